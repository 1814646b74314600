/*
 * Parses text as a double, keeps its exact binary value rounded half-up to eight decimals, and
 * prints it without an exponent.
 */
package app.data;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RoundedDecimal {
    public BigDecimal value;

    public RoundedDecimal(String v) {
        double i = Double.valueOf(v);
        value = new BigDecimal(0);
        this.value = new BigDecimal(i);
        this.value = this.value.setScale(8, RoundingMode.HALF_UP);
    }
    public String toString(){
        return this.value.toPlainString();
    }

}
