package app.text;

import java.math.BigDecimal;

import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;

/**
 * Small text builders used by the order receipt (OrderSubmitFragment): string joins, field lines,
 * divider lines and formatted detail lines.
 */
public final class StringHelper {

    private StringHelper() {
    }

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String concat3(String first, String second, String third) {
        return first + second + third;
    }

    /** Adds the decimal value of the field (rounded as Row.getDecimal does for the given digits) to total. */
    public static BigDecimal sumDecimal(Table table, String field, Row row, int digits, BigDecimal total) {
        // total must be non-null; BigDecimal is immutable, so the sum is returned and total itself
        // is unchanged.
        return total.add(row.getDecimal(table.getFieldIndex(field), digits));
    }

    /** Appends the field's text and the suffix to builder and returns the whole text. */
    public static String appendFieldLine(Table table, String field, Row row, StringBuilder builder, String suffix) {
        // builder is changed in place, and the returned text includes everything it held before.
        return builder.append(row.getString(table.getFieldIndex(field))).append(suffix).toString();
    }

    /** Appends a full-width line of fill characters around text, then suffix, to target. */
    public static void appendDivider(String text, String fill, StringBuilder line, String suffix, StringBuilder target) {
        // line is changed too, so the divider ends up both in line and in target.
        target.append(line.append(UiHelper.centerTextWith(text, fill)).append(suffix).toString());
    }

    public static void appendDividerLine(String text, String fill, StringBuilder target, String suffix) {
        target.append(UiHelper.centerTextWith(text, fill)).append(suffix);
    }

    public static void appendText(String label, String text, String suffix, StringBuilder target) {
        target.append(label).append(text).append(suffix);
    }

    /** Returns head followed by a full-width line of fill characters and then tail. */
    public static String formatWithSeparator(String text, String fill, StringBuilder head, String tail) {
        // head is changed in place as well as returned.
        return head.append(UiHelper.centerTextWith(text, fill)).append(tail).toString();
    }

    public static String appendUnit(BigDecimal quantity, StringBuilder builder, String unitName) {
        // Trailing zeros are stripped but no exponent is used: 12.500 gives "12.5" and 100.00
        // gives "100", not "1E+2".
        return builder.append(quantity.stripTrailingZeros().toPlainString()).append(unitName).toString();
    }

    /** Appends one formatted line to target and returns the next line number. */
    public static int appendFormatted(String format, Object[] args, StringBuilder target, int number, int step) {
        // number never appears in the text; it is only advanced, so 3 with step 1 returns 4.
        // String.format uses the default locale.
        target.append(String.format(format, args));
        return number + step;
    }
}
