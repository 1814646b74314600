/*
 * Converts loosely typed values, mostly texts or boxed numbers, into dates, UUIDs, numbers,
 * booleans and display strings, returning a fallback for null or empty input instead of failing.
 * Dates go through DateUtils, so an empty date input yields the current, possibly server-adjusted,
 * time. The alias block at the end only forwards to the earlier methods, so changing a base method
 * changes its aliases too.
 */
package app.util2;

import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * 转换工具类
 */
public class ConvertUtils {

    /**
     * Returned by toUuid for null or empty text, and treated by parseUuid as a missing id.
     */
    public static final UUID emptyUuid;
    /**
     * Fallback for toBigDecimalOrZero; it is not final, so reassigning it changes every caller's
     * default.
     */
    public static BigDecimal zero;

    static {
        Pattern.compile("^[0-9]+$");
        Pattern.compile("^[+-]?[0-9]+$");
        Pattern.compile("^[0-9]+[.]?[0-9]*$");
        Pattern.compile("^[+-]?[0-9]+[.]?[0-9]*$");
        Pattern.compile("^[\\w-]+@[\\w-]+\\.(com|net|org|edu|mil|tv|biz|info|cn)$");
        Pattern.compile("[\u4e00-\u9fa5]");
        emptyUuid = UUID.fromString("00000000-0000-0000-0000-000000000000");
        UUID.fromString("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
        new Date(1900, 1, 1);
        new Date(1753, 1, 1);
        new Date(9999, 1, 1);
        zero = new BigDecimal("0");
    }

    /**
     * Null or an object with empty text yields now(), and a Date comes back unchanged. Anything
     * else is parsed from its toString, and DateUtils.parseDate maps unreadable text to its fixed
     * fallback date.
     */
    public static Date parseDate(Object o) {
        Date defaultDate = DateUtils.now();
        if (o == null || o.toString().length() == 0)
            return defaultDate;
        if (o instanceof Date) {
            return (Date) o;
        }

        return DateUtils.parseDate(o.toString());
    }

    public static UUID toUuid(String guid) {
        UUID defaultGuid = emptyUuid;
        if (guid == null || guid.length() == 0)
            return defaultGuid;
        // Any non-empty text must be a valid UUID, or UUID.fromString throws
        // IllegalArgumentException.
        return UUID.fromString(guid);
    }

    public static int toInt(Object o) {
        int defaultNum = 0;
        if (o == null || o.toString().length() == 0)
            return defaultNum;
        if (o instanceof Integer) {
            return (Integer) o;
        } else {
            // Cutting from the first dot truncates toward zero: "12.9" gives 12 and "-3.7" gives
            // -3. ".5" leaves an empty string, which returns 0; non-numeric text still throws
            // NumberFormatException.
            String iNum = o.toString().replaceAll("\\..*", "");
            if (iNum.equals(""))
                return defaultNum;
            else
                return Integer.parseInt(iNum);
        }
    }

    public static long toLong(Object o) {
        long defaultNum = 0;
        if (o == null || o.toString().length() == 0)
            return defaultNum;
        // Only Integer takes the direct path; a Long or Double goes through its text, so 7.9d
        // becomes "7.9" and then 7.
        if (o instanceof Integer) {
            return ((Integer) o).longValue();
        } else {
            String iNum = o.toString().replaceAll("\\..*", "");
            if (iNum.equals(""))
                return defaultNum;
            else
                return Long.parseLong(iNum);
        }
    }

    public static Integer toInteger(String value) {
        // value must not be null; empty text gives 0.
        if (value.isEmpty())
            return 0;
        return Integer.valueOf(value);
    }

    public static String formatDecimal(java.math.BigDecimal dec) {
        return ConvertUtils.formatDecimalOr(dec, "");
    }

    /**
     * 格式化 Decimal
     */
    public static String formatDecimal(java.math.BigDecimal dec, int scale,
                                       String defaultStr) {

        // compareTo ignores scale, unlike equals, so 0.00 also counts as zero and returns
        // defaultStr.
        if (dec.compareTo(BigDecimal.ZERO) != 0) {
            return ValueHelper.formatScaledStripped(dec, scale, 4);
        }

        return defaultStr;
    }

    /**
     * 格式化 Decimal
     */
    public static String formatDecimalOr(java.math.BigDecimal dec,
                                         String defaultStr) {
        // The scale is fixed at 8; formatDecimal(dec) passes "" as defaultStr, so a zero value
        // displays as empty.
        int scale = 8;
        if (dec.compareTo(BigDecimal.ZERO) != 0) {
            return ValueHelper.formatScaledStripped(dec, scale, 4);
        }

        return defaultStr;
    }

    public static String boolToString(boolean b) {

        return b ? "1" : "0";

    }

    public static BigDecimal toBigDecimal(Object o, BigDecimal defaultNum) {

        if (o == null || o.toString().length() == 0)
            return defaultNum;
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }

        // A lone "." or "-" would make the BigDecimal constructor throw, so both map to zero;
        // other non-numeric text still throws NumberFormatException.
        if (".".equals(o.toString())) {
            return BigDecimal.ZERO;
        }
        if ("-".equals(o.toString())) {
            return BigDecimal.ZERO;
        }
        // Other numbers go through their text, so a Double 0.1 becomes new BigDecimal("0.1")
        // rather than the exact binary value of the double.
        return new BigDecimal(o.toString());
    }

    public static boolean toBoolean(Object object) {

        if (object == null)
            return false;

        // "1" and "true" in any letter case are true.
        if (object.toString().equals("1")
                || object.toString().toLowerCase().equals("true")) {
            return true;
        }
        boolean result = false;
        try {
            // A non-String object throws ClassCastException here, which is swallowed, so for
            // example Integer 2 yields false.
            result = Boolean.parseBoolean((String) object);
        } catch (Exception e) {
        }
        return result;
    }

    public static UUID parseUuid(String guid) {
        // Null, empty or emptyUuid text all produce a freshly generated UUID, unlike toUuid, which
        // returns emptyUuid.
        if (guid == null || guid.length() == 0 || emptyUuid.toString().equals(guid))
            return GuidHelper.generateGuidNow();
        return UUID.fromString(guid);
    }

    public static BigDecimal toBigDecimalOrZero(Object o) {

        return ConvertUtils.toBigDecimal(o, zero);
    }

    public static double toDouble(Object o) {
        // Whitespace is trimmed before parsing, so "  2.5 " gives 2.5 and blank text gives 0.
        if (o == null || o.toString().trim().length() == 0)
            return 0;
        return Double.parseDouble(o.toString().trim());
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link ConvertUtils#parseDate}. */
    public static Date toDate(Object o) {
        return parseDate(o);
    }

    /** Same as {@link ConvertUtils#boolToString}. */
    public static String toDbBool(boolean b) {
        return boolToString(b);
    }

    /** Same as {@link ConvertUtils#toBigDecimalOrZero}. */
    public static BigDecimal toDecimal(Object o) {
        return toBigDecimalOrZero(o);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String toDisplayString(java.math.BigDecimal dec) {
        return formatDecimal(dec);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String toDisplayString(java.math.BigDecimal dec, int scale, String defaultStr) {
        return formatDecimal(dec, scale, defaultStr);
    }

    /** Same as {@link ConvertUtils#toUuid}. */
    public static UUID toGuid(String guid) {
        return toUuid(guid);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String toText(java.math.BigDecimal dec) {
        return formatDecimal(dec);
    }

    /** Same as {@link ConvertUtils#formatDecimal}. */
    public static String toText(java.math.BigDecimal dec, int scale, String defaultStr) {
        return formatDecimal(dec, scale, defaultStr);
    }

    /** Same as {@link ConvertUtils#toBigDecimalOrZero}. */
    public static BigDecimal toBigDecimal(Object o) {
        return toBigDecimalOrZero(o);
    }

    /** Same as {@link ConvertUtils#emptyUuid}. */
    public static final UUID DEFAULT_UUID = emptyUuid;
}
