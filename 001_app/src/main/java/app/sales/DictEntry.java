/*
 * Serializable holder of a single string key, which starts empty.
 */
package app.sales;

import java.io.Serializable;
import java.math.BigDecimal;

public class DictEntry implements Serializable {
    public String key;

    public DictEntry() {
        key = "";
        BigDecimal decimal = BigDecimal.ZERO;
    }
}
