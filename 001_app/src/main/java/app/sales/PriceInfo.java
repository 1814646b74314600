/*
 * Pairs a numeric price type code with a price value, and maps codes to fixed display labels.
 */
package app.sales;

import java.math.BigDecimal;

public class PriceInfo {
    public int priceType = 0;
    public BigDecimal priceValue = BigDecimal.ZERO;

    /**
     * A label exists only for codes 1 to 7, 10 and 12. Any other code, including 0, falls through
     * the default branch to an empty string.
     */
    public static String priceTypeName(int priceType) {
        switch (priceType) {
            case 1:
                return "\u6807\u51c6\u4ef7";
            case 2:
                return "\u4ef7\u683c\u65b9\u6848";
            case 3:
                return "\u6700\u8fd1\u4ef7";
            case 4:
                return "\u7279\u4ef7";
            case 5:
                return "\u4fc3\u9500\u4ef7";
            case 6:
                return "\u8d60\u54c1\u4ef7";
            case 7:
                return "\u6539\u4ef7";
            case 10:
                return "\u9000\u8d27\u6700\u8fd1\u4ef7";
            case 12:
                return "\u627f\u5305\u4ef7";
            default:
                break;
        }
        return "";
    }

    /**
     * Instance shortcut over the static lookup, so a new PriceInfo with its default priceType of 0
     * yields an empty name.
     */
    public String getPriceTypeName() {
        return priceTypeName(priceType);
    }
}
