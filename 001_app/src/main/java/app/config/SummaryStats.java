/*
 * Holds six counters and decimal totals that all start at zero and are set by callers.
 */
package app.config;

import java.math.BigDecimal;

public class SummaryStats {
    public int onlineCount = 0;
    public int offlineCount = 0;
    public BigDecimal amount = BigDecimal.ZERO;
    public BigDecimal discount = BigDecimal.ZERO;
    public int pendingCount = 0;
    public int doneCount = 0;
}
