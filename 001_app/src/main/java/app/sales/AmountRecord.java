/*
 * Mutable pair of a count and a BigDecimal amount, both starting at zero.
 */
package app.sales;

import java.math.BigDecimal;

public class AmountRecord {
    public int count = 0;
    public BigDecimal amount = BigDecimal.ZERO;

}
