package app.util.bind;

import android.content.ContentValues;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.jpush.android.helper.Logger;

import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.mapcore2d.cm;
import com.amap.api.maps2d.model.RuntimeRemoteException;
import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonObject;

import d.t.JsonUtil;
import app.data.Field2;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.util2.DateUtils;
import app.util2.ConvertUtils;
import app.sales.SearchHistory;
import app.sales.query.SalesQueries;
import app.sales.query.ArchiveDownloader;
import app.customer.ui.SalesSummaryFragment;
import app.customer.ui.PopupCategoryFragment;
import app.ui.list.StockCheckItemView2;
import app.net.Settings2;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public class ValueHelper {

    /**
     * The column is looked up by name on the row's own table rather than on a separately passed
     * table. The text goes through UiUtils.formatText, then first and second follow it. The return
     * is the builder's entire text, including whatever it held before the call.
     */
    public static String appendRowText(Row row, String field, StringBuilder builder, String first, String second) {
        String fieldValue = row.getString(row.table.getFieldIndex(field));
        builder.append(UiUtils.formatText(fieldValue));
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Picks the table at position tableIndex in the result set and returns whatever table.sumField
     * gives for sumField at the given scale.
     */
    public static BigDecimal readRecordDecimal(ResultSet resultSet, int tableIndex, String field, String sumField, int scale) {
        Table table = resultSet.tables.get(tableIndex);
        table.getFieldIndex(field);
        return table.sumField(sumField, scale);
    }

    /**
     * Returns a raw Iterator over the rows of the chosen table, so elements come out typed as
     * Object and callers cast each one themselves.
     */
    public static Iterator tableRowIterator(ResultSet resultSet, int tableIndex) {
        return resultSet.tables.get(tableIndex).rows.iterator();
    }

    /**
     * Reads the double at the named column and rowIndex, then adds value: a stored 2.5 and value
     * 1.25 give 3.75. Binary floating point applies, so 0.1 plus 0.2 gives 0.30000000000000004.
     */
    public static double sumFieldWithDouble(Table table, String field, Row row, int rowIndex, double value) {
        double doubleValue = row.getDouble(table.getFieldIndex(field), rowIndex);
        return doubleValue + value;
    }

    // The NaN checks do not affect the result.
    public static double subtractDoubles(double f2, double f3, double f4, double f5) {
        Double.isNaN(f2);
        Double.isNaN(f3);
        return f4 - f5;
    }

    /**
     * Maps value from a scale anchored at origin to one anchored at offset by subtracting origin,
     * stretching by factor and adding offset. Value 10, origin 4, factor 2 and offset 1 give (10 −
     * 4) × 2 + 1 = 13. A factor of 0 always returns offset.
     */
    public static float scaleOffset(float value, float origin, float factor, float offset) {
        return (value - origin) * factor + offset;
    }

    /**
     * Uses the UUID read from the named column as the key into map, so the map must be keyed by
     * UUID objects. A String key with the same text never matches, because UUID.equals is false
     * for a String. A key not in the map gives null.
     */
    public static Object lookupMapEntry(Table table, String field, Row row, HashMap map) {
        UUID keyGuid = row.getUuid(table.getFieldIndex(field));
        return map.get(keyGuid);
    }

    /**
     * Computes c + a × b + d in exact decimal, then truncates toward zero with intValue. a = 2, b
     * = 3.5, c = 1 and d = 0.6 sum to 8.6 and return 8; a total of −8.6 returns −8. intValue keeps
     * only the low 32 bits, so totals beyond the int range wrap.
     */
    public static int sumDecimalsToInt(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return c.add(a.multiply(b))
            .add(d)
            .intValue();
    }

    /**
     * Same arithmetic as sumDecimalsToInt, but the exact BigDecimal is kept. The product's scale
     * is the sum of the factors' scales and each addition keeps the larger scale, so 2 × 3.5 + 1 +
     * 0.60 gives 8.60.
     */
    public static BigDecimal sumDecimalProduct(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return c.add(a.multiply(b))
            .add(d);
    }

    /**
     * The raw box text, untrimmed, goes to ConvertUtils.toInt. The result for empty or non-numeric
     * text is whatever that converter returns.
     */
    public static int parseEditIntValue(EditText editText) {
        return ConvertUtils.toInt(editText.getText().toString());
    }

    /**
     * Same conversion as parseEditIntValue, taken from the delayed-change box.
     */
    public static int parseEditInt(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toInt(editTextDelayOnChanged.getText().toString());
    }

    /**
     * Parses through BigDecimal first and only then narrows to double, so text like 0.1 becomes
     * the nearest double, which is not exactly one tenth. Empty or bad text yields whatever
     * toBigDecimalOrZero returns for it.
     */
    public static double parseEditDouble(EditText editText) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString())
            .doubleValue();
    }

    /**
     * Same BigDecimal-then-double path as parseEditDouble, read from the delayed-change box.
     */
    public static double parseChangedDouble(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString())
            .doubleValue();
    }

    /**
     * The decimal keeps the scale the user typed: "2.50" has scale 2. By equals it differs from
     * 2.5, though compareTo gives 0.
     */
    public static BigDecimal parseChangedDecimal(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString());
    }

    /**
     * String.trim removes characters up to U+0020, which includes tabs and newlines but not the
     * full-width space U+3000.
     */
    public static String trimmedChangedText(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().trim();
    }

    /**
     * The text is trimmed before conversion, so " 12.5 " reaches the converter as "12.5".
     */
    public static BigDecimal parseTrimmedDecimal(EditText editText) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString().trim());
    }

    /**
     * Passes the untrimmed text; parseTrimmedDecimal is the trimming variant.
     */
    public static BigDecimal parseEditDecimal(EditText editText) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString());
    }

    /**
     * Converts, then forces the scale with the int rounding mode. Text 2.345 at scale 2 with
     * ROUND_HALF_UP gives 2.35. ROUND_UNNECESSARY throws ArithmeticException whenever digits would
     * be lost.
     */
    public static BigDecimal parseEditScaled(EditText editText, int scale, int rounding) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString())
            .setScale(scale, rounding);
    }

    public static BigDecimal parseEditDecimalScaled(EditTextDelayOnChanged editTextDelayOnChanged, int scale, int rounding) {
        // Hands the Editable itself to the converter's CharSequence overload instead of a String
        // copy. The scale and rounding rules are those of parseEditScaled.
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText())
            .setScale(scale, rounding);
    }

    /**
     * Reads and converts the box first, then writes the separate value argument into the named row
     * field. The returned number is the box's content, while the row receives value.
     */
    public static BigDecimal storeDecimalField(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        BigDecimal editValue = ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString());
        row.setDecimal(field, value);
        return editValue;
    }

    public static String formatChangedDecimal(EditTextDelayOnChanged editTextDelayOnChanged) {
        // Round-trips the box text through BigDecimal and ConvertUtils.formatDecimal, so the shown
        // form comes from that formatter, not from what was typed.
        return ConvertUtils.formatDecimal(ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText()));
    }

    /**
     * Untrimmed text goes to DateUtils.parseDate. The accepted pattern and the result for empty
     * text are whatever that parser defines.
     */
    public static Date parseEditDate(EditText editText) {
        return DateUtils.parseDate(editText.getText().toString());
    }

    /**
     * Returns value minus the field, not field minus value: a stored 3 and value 10 give 7.
     */
    public static BigDecimal subtractFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.subtract(decimal);
    }

    /**
     * Field plus value, keeping the larger scale of the two: a stored 1.5 and value 2 give 3.5.
     */
    public static BigDecimal addFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return decimal.add(value);
    }

    /**
     * Field times value. The product's scale is the sum of both scales, so 1.5 × 2.25 gives 3.375
     * with scale 3.
     */
    public static BigDecimal multiplyFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return decimal.multiply(value);
    }

    /**
     * Same product as multiplyFieldDecimal with the operands swapped. Multiplication is
     * commutative, so only the receiver differs.
     */
    public static BigDecimal multiplyByField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.multiply(decimal);
    }

    /**
     * value plus the field; this mirrors addFieldDecimal with the receiver swapped.
     */
    public static BigDecimal sumDecimalWithField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.add(decimal);
    }

    /**
     * Forms value3 + value1 × value2 exactly, then leaves all rounding to NumberUtils.round2. For
     * 3 × 1.333 + 0.5 the exact sum handed over is 4.499.
     */
    public static BigDecimal roundDecimalSum(BigDecimal value1, BigDecimal value2, BigDecimal value3) {
        BigDecimal decimal = value3.add(value1.multiply(value2));
        return NumberUtils.round2(decimal);
    }

    /**
     * left and top go straight to Row.getDecimal as its two int arguments, the same positions
     * other helpers fill with a column index and a row index. The decimal is rescaled and printed
     * without exponent, so 1E+2 at scale 2 becomes "100.00".
     */
    public static String formatScaledPlain(Row row, int left, int top, int scale, int rounding) {
        return row.getDecimal(left, top)
            .setScale(scale, rounding)
            .toPlainString();
    }

    /**
     * Rescales, then drops trailing zeros before printing plain. 12.5 at scale 2 becomes 12.50 and
     * then "12.5". 100 becomes 100.00, then 1E+2 inside, and prints "100" because toPlainString
     * never uses an exponent.
     */
    public static String formatScaledStripped(BigDecimal value, int scale, int rounding) {
        return value.setScale(scale, rounding)
            .stripTrailingZeros()
            .toPlainString();
    }

    /**
     * intValue truncates value before the multiply, so the fraction is lost first. 3.7, multiplier
     * 12 and minus 50 give 50 − 3 × 12 = 14, not 50 − 44.4.
     */
    public static int subtractScaledInt(BigDecimal value, int multiplier, int minus) {
        return minus - value.intValue() * multiplier;
    }

    /**
     * Adds addOne to what table.getMaxLength reports for field, stores that int in resultField of
     * the row, and returns the same number, so caller and row agree. A max of 41 with addOne 1
     * stores and returns 42. The int addition wraps past Integer.MAX_VALUE.
     */
    public static int addAndStoreField(Table table, String field, int addOne, Row row, String resultField) {
        int maxLength = table.getMaxLength(field) + addOne;
        row.setInt(resultField, maxLength);
        return maxLength;
    }

    /**
     * Reads the named int column with no row index and adds delta: 7 with delta −2 gives 5.
     */
    public static int readFieldPlus(Table table, String field, Row row, int delta) {
        int intField = row.getInt(table.getFieldIndex(field));
        return intField + delta;
    }

    /**
     * The comparison runs from value to the field, so a positive result means value is larger.
     * compareTo ignores scale, so 2.0 against a stored 2.00 gives 0.
     */
    public static int compareFieldTo(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.compareTo(decimal);
    }

    /**
     * Java's UUID ordering compares the two 64-bit halves as signed longs, so the result need not
     * follow the order of the hex text. A null field value throws NullPointerException.
     */
    public static int compareUuidField(Table table, String field, Row row, UUID targetUuid) {
        UUID uuid = row.getUuid(table.getFieldIndex(field));
        return uuid.compareTo(targetUuid);
    }

    /**
     * Returns |a − b| + base: a 3, b 8 and base 1 give 6. If a − b overflows to Integer.MIN_VALUE,
     * Math.abs returns it unchanged and negative.
     */
    public static int absDiffPlus(int a, int b, int base) {
        int sum = a - b;
        return Math.abs(sum) + base;
    }

    /**
     * Subtracts multiplier × a from b, then divides with integer division, which truncates toward
     * zero. 12, 2, 30, 3 give (30 − 24) / 3 = 2, while 12, 3, 31, 3 give (31 − 36) / 3 = −1. A
     * zero divisor throws ArithmeticException.
     */
    public static int differenceQuotient(int multiplier, int a, int b, int divisor) {
        int product = multiplier * a;
        return (b - product) / divisor;
    }

    /**
     * Multiplies before dividing, so truncation happens once. Total 10, used 3, step 5 and divisor
     * 2 give 35 / 2 = 17, where dividing first would give 3 × 5 = 15. The product can overflow int
     * before the division.
     */
    public static int scaledDifference(int total, int used, int step, int divisor) {
        int diff = total - used;
        return diff * step / divisor;
    }

    /**
     * Wraps item in a new Field2 and appends it to list, then returns base + delta, a number that
     * does not depend on the list. Adding to an unmodifiable list throws
     * UnsupportedOperationException before the sum is returned.
     */
    public static int addItemAndSum(String item, List list, int base, int delta) {
        list.add(new Field2(item));
        return base + delta;
    }

    /**
     * String.format uses the default locale, so separators and digits follow the device setting. A
     * format that does not fit args throws an IllegalFormatException before anything is appended.
     */
    public static int appendFormatAndAdd(String format, Object[] args, StringBuilder builder, int base, int delta) {
        builder.append(String.format(format, args));
        return base + delta;
    }

    /**
     * Appends first then second, and returns only base + delta; the builder's text is not part of
     * the return.
     */
    public static int appendPairSum(StringBuilder builder, String first, String second, int base, int delta) {
        builder.append(first);
        builder.append(second);
        return base + delta;
    }

    /**
     * Counts the trimmed text, so a box of only spaces gives 0. length counts UTF-16 units, so one
     * emoji outside the basic plane counts as 2.
     */
    public static int editTrimmedLength(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().trim().length();
    }

    /**
     * A relative path is resolved against the process working directory.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * Builds a new ArchiveDownloader for every call and returns what its fetchPartitionedFile
     * gives for left and right. Any blocking behaviour of that call is felt by the caller's
     * thread.
     */
    public static Settings2 createQuery(String left, String right) {
        ArchiveDownloader query = new ArchiveDownloader();
        return query.fetchPartitionedFile(left, right);
    }

    /**
     * Trims the ends, replaces every literal occurrence of target (no regex), and is true only
     * when nothing is left or the result is null. " - - " with target "-" and replacement "" trims
     * to "- -", becomes " ", and returns false because the inner space survives.
     */
    public static boolean isBlankAfterReplace(String source, String target, String replacement) {
        String replaced = source.trim().replace(target, replacement);
        return TextUtils.isEmpty(replaced);
    }

    /**
     * Concatenation calls the fragment's toString, and a null fragment yields the text "null".
     */
    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    /**
     * Writes first's text twice into second, each copy followed by one of the strings: first "x",
     * a "1" and b "2" append "x1x2". first is read again for the second copy, so when both
     * arguments are the same builder the second copy already contains the first append.
     */
    public static String appendDoubleBuilder(StringBuilder first, StringBuilder second, String a, String b) {
        second.append(first.toString());
        second.append(a);
        second.append(first.toString());
        second.append(b);
        return second.toString();
    }

    /**
     * append(Object) uses BigDecimal.toString, which can print exponent form such as 1E+3;
     * appendPlainDecimal avoids that.
     */
    public static String appendDecimal(StringBuilder builder, BigDecimal value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Appends the UUID's 36-character canonical text, or "null" for a null value, then the suffix.
     */
    public static String appendUuid(StringBuilder builder, UUID value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * toPlainString prints 1E+3 as "1000" and keeps trailing zeros, so 2.50 stays "2.50".
     */
    public static String appendPlainDecimal(BigDecimal value, StringBuilder builder) {
        builder.append(value.toPlainString());
        return builder.toString();
    }

    /**
     * The put happens before serialization, so when entry is the same map object, the serialized
     * text already has the new key. The list exists only to hand JsonUtil.toJson a one-element
     * list holding entry.
     */
    public static String putAndSerializeList(Map map, String key, String value, Map entry) {
        map.put(key, value);
        ArrayList list = new ArrayList();
        list.add(entry);
        return JsonUtil.toJson(list);
    }

    /**
     * The explicit toString makes a null value throw NullPointerException here instead of
     * appending "null".
     */
    public static String appendUuidString(UUID value, StringBuilder builder) {
        builder.append(value.toString());
        return builder.toString();
    }

    /**
     * getPositionDescription reports where the parser is at this moment, so the text reflects the
     * parser state when this is called, not when the problem arose.
     */
    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * A fresh builder holding prefix, value, middle, other and suffix in that order: "Page ", 2, "
     * of ", 5 and "" give "Page 2 of 5".
     */
    public static StringBuilder buildMixedString(String prefix, int value, String middle, int other, String suffix) {
        return new StringBuilder().append(prefix)
            .append(value)
            .append(middle)
            .append(other)
            .append(suffix);
    }

    /**
     * A null value becomes the text "null" in the new builder.
     */
    public static StringBuilder newBuilder(String value) {
        return new StringBuilder().append(value);
    }

    /**
     * The int is appended in decimal, with a leading minus sign when negative.
     */
    public static StringBuilder newBuilderWithInt(String prefix, int value, String suffix) {
        return new StringBuilder().append(prefix)
            .append(value)
            .append(suffix);
    }

    public static StringBuilder newBuilderThree(String first, String second, String third) {
        return new StringBuilder().append(first)
            .append(second)
            .append(third);
    }

    public static StringBuilder newBuilderPair(String first, String second) {
        return new StringBuilder().append(first)
            .append(second);
    }

    /**
     * Completes the current line, copies it into output, and returns a new empty builder. The
     * passed builder keeps its text, so the caller must continue with the returned one or the next
     * line repeats the old text.
     */
    public static StringBuilder flushAndReset(StringBuilder builder, String prefix, String middle, String suffix, ArrayList output) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(suffix);
        output.add(builder.toString());
        return new StringBuilder();
    }

    /**
     * Like flushAndReset, but the returned builder already starts with prefix followed by suffix,
     * ready for the next entry.
     */
    public static StringBuilder flushToListAndNew(StringBuilder builder, String value, ArrayList output, String prefix, String suffix) {
        builder.append(value);
        output.add(builder.toString());
        return new StringBuilder().append(prefix)
            .append(suffix);
    }

    /**
     * When keyA equals keyB the second put overwrites the first, leaving a one-entry map holding
     * valueB.
     */
    public static HashMap mapOf(String keyA, String valueA, String keyB, String valueB) {
        HashMap map = new HashMap();
        map.put(keyA, valueA);
        map.put(keyB, valueB);
        return map;
    }

    /**
     * UiUtils.showProgress is called with message before the new empty map is made; the map does
     * not depend on that call.
     */
    public static HashMap newLoggedMap(String message) {
        UiUtils.showProgress(message);
        return new HashMap();
    }

    public static UUID currentUuid() {
        GuidHelper.emptyGuid();
        DateUtils.now();
        UUID uuid = GuidHelper.generateGuidNow();
        DateUtils.now();
        return uuid;
    }

    /**
     * Cursor.getColumnIndex returns −1 when the column name is absent, and that −1 goes straight
     * into getString. The text read is then converted by ConvertUtils.toDate.
     */
    public static Date readCursorDate(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toDate(value);
    }

    /**
     * The column is read as text and converted by toBigDecimalOrZero, so the exact decimal digits
     * stored are kept.
     */
    public static BigDecimal readCursorDecimal(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toBigDecimalOrZero(value);
    }

    /**
     * Reads the column as text and converts it with ConvertUtils.toInt rather than Cursor.getInt.
     */
    public static int readCursorInt(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toInt(value);
    }

    /**
     * The column's text goes through ConvertUtils.toUuid.
     */
    public static UUID readCursorUuid(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toUuid(value);
    }

    /**
     * The column's text, not an int, goes through ConvertUtils.toBoolean.
     */
    public static boolean readCursorBoolean(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toBoolean(value);
    }

    /**
     * String.equals is case- and space-sensitive, and a null value returns false instead of
     * throwing.
     */
    public static boolean editEquals(TextView editText, String value) {
        return editText.getText().toString().equals(value);
    }

    public static boolean viewEquals(TextView textView, String value) {
        return textView.getText().toString().equals(value);
    }

    /**
     * Checks for zero length without trimming, so a box holding only spaces returns false.
     */
    public static boolean editIsBlank(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().isEmpty();
    }

    /**
     * Zero length on the untrimmed text; spaces count as content.
     */
    public static boolean editIsEmpty(EditText editText) {
        return editText.getText().toString().isEmpty();
    }

    /**
     * The field text is the receiver, so a null field throws NullPointerException;
     * fieldEqualsReversed returns false in that case instead.
     */
    public static boolean fieldEquals(Table table, String field, Row row, String value) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        return fieldValue.equals(value);
    }

    /**
     * expected is the receiver: a null field value gives false, but a null expected throws
     * NullPointerException.
     */
    public static boolean fieldEqualsReversed(Table table, String field, Row row, String expected) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        return expected.equals(fieldValue);
    }

    /**
     * The field UUID is the receiver, so a null field throws, while a null uuid argument returns
     * false.
     */
    public static boolean fieldUuidEquals(Table table, String field, Row row, UUID uuid) {
        UUID fieldUuid = row.getUuid(table.getFieldIndex(field));
        return fieldUuid.equals(uuid);
    }

    /**
     * The argument is the receiver, so a null field value gives false, while a null uuid throws
     * NullPointerException.
     */
    public static boolean uuidFieldEquals(Table table, String field, Row row, UUID uuid) {
        UUID fieldUuid = row.getUuid(table.getFieldIndex(field));
        return uuid.equals(fieldUuid);
    }

    /**
     * value 3 and suffix " items" give "3 items".
     */
    public static String concatIntString(int value, String suffix) {
        return value + suffix;
    }

    /**
     * "No. ", 7 and "." give "No. 7."; a null part becomes "null".
     */
    public static String concatStringIntString(String prefix, int value, String suffix) {
        return prefix + value + suffix;
    }

    public static String concatStringInt(String prefix, int value) {
        return prefix + value;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    public static String concatFour(String first, String second, String third, String fourth) {
        return first + second + third + fourth;
    }

    public static String concatStrings(String first, String second) {
        return first + second;
    }

    /**
     * new StringBuilder(String) throws NullPointerException for a null first, unlike
     * concatStrings, which turns it into "null".
     */
    public static String concatPair(String first, String second) {
        return new StringBuilder(first).append(second)
            .toString();
    }

    /**
     * Appends the view's current text, then the three strings, and returns the builder's full
     * contents.
     */
    public static String appendViewTextAndStrings(TextView textView, StringBuilder builder, String first, String second, String third) {
        builder.append(textView.getText().toString());
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    /**
     * Appends the RecyclerView's toString, a description of the view object rather than any item
     * text.
     */
    public static String appendViewSummary(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(recyclerView);
        return builder.toString();
    }

    public static String appendEditText(EditTextDelayOnChanged editTextDelayOnChanged, StringBuilder builder, String suffix) {
        builder.append(editTextDelayOnChanged.getText().toString());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * Adds the box's number to value and formats the sum through ConvertUtils.formatDecimal: box
     * "1.5" and value 2 give the formatted form of 3.5.
     */
    public static String addEditToDecimalString(EditTextDelayOnChanged editTextDelayOnChanged, BigDecimal value) {
        BigDecimal editValue = ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText());
        BigDecimal sum = value.add(editValue);
        return ConvertUtils.formatDecimal(sum);
    }

    /**
     * getMessage may be null, which appends the text "null".
     */
    public static String appendExceptionMessage(Exception exception, StringBuilder builder) {
        builder.append(exception.getMessage());
        return builder.toString();
    }

    public static String appendFieldReturn(Table table, String field, Row row, StringBuilder builder) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        return builder.toString();
    }

    public static String appendFieldSuffixReturn(Table table, String field, Row row, StringBuilder builder, String suffix) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * The line comes from UiUtils.centerTextWith(message, action); the suffix follows it, and the
     * whole builder is returned.
     */
    public static String appendTitleLine(String message, String action, StringBuilder builder, String suffix) {
        String finalMessage = UiUtils.centerTextWith(message, action);
        builder.append(finalMessage);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendIntReturn(StringBuilder builder, int value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendTwoReturn(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * Same formatting as formatScaledStripped, then the suffix: 3.456 at scale 2 with
     * ROUND_HALF_UP and " kg" append "3.46 kg".
     */
    public static String appendScaledStripped(BigDecimal value, int scale, int rounding, StringBuilder builder, String suffix) {
        String formatted = value.setScale(scale, rounding)
            .stripTrailingZeros()
            .toPlainString();
        builder.append(formatted);
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * intValue drops the fraction toward zero, so 2.9 appends 2 and −2.9 appends −2.
     */
    public static String appendIntValue(BigDecimal value, StringBuilder builder, String suffix) {
        builder.append(value.intValue());
        builder.append(suffix);
        return builder.toString();
    }

    /**
     * StringBuffer is the synchronized builder type; a null value is appended as "null" just as
     * with StringBuilder.
     */
    public static StringBuffer newStringBuffer(String value) {
        return new StringBuffer().append(value);
    }

    public static IntentFilter newEmptyIntentFilter() {
        Object intentFilter = new HashMap();
        // The returned filter has no actions yet; the caller adds the ones it needs.
        return new IntentFilter();
    }

    /**
     * A new Bundle on every call, so one caller's changes never reach another.
     */
    public static Bundle singleStringBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * The inflater comes from parent's context, so theming follows parent. container supplies
     * layout parameters, and when attachToRoot is true the view is added to it and container is
     * returned instead of the new view.
     */
    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup container, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutId, container, attachToRoot);
    }

    /**
     * Two-argument inflate attaches to container whenever container is not null, and then returns
     * container rather than the inflated view.
     */
    public static View inflateLayoutFor(SuperSwipeRefreshLayout layout, int layoutId, ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        return inflater.inflate(layoutId, container);
    }

    /**
     * Resources.getSystem only knows framework resources, so name must be a platform resource.
     * getIdentifier returns 0 when nothing matches, and the lookup then runs over the date
     * picker's own view tree.
     */
    public static View findViewByResourceName(String name, String type, String packageName, DatePicker datePicker) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, type, packageName);
        return datePicker.findViewById(id);
    }

    /**
     * The returned RuntimeRemoteException wraps cause, not base. It is returned, so the caller
     * must throw it.
     */
    public static RuntimeRemoteException wrapRemoteException(RemoteException base, String type, String action, RemoteException cause) {
        cm.a(base, type, action);
        return new RuntimeRemoteException(cause);
    }

    /**
     * Trims the box text before the lookup, so leading or trailing spaces typed by the user do not
     * reach SearchHistory.findByKeyword, whose result is returned as is.
     */
    public static SearchHistory createCounter(EditTextDelayOnChanged editTextDelayOnChanged, String source) {
        String keyword = editTextDelayOnChanged.getText().toString().trim();
        return SearchHistory.findByKeyword(keyword, source);
    }

    /**
     * Unboxing makes a null base throw NullPointerException. Integer.valueOf returns cached
     * objects for −128 to 127, so callers must compare results with equals, not ==.
     */
    public static Integer addBoxed(Integer base, int delta) {
        int total = base.intValue() + delta;
        return Integer.valueOf(total);
    }

    /**
     * Counts back from the end: size 5 and reverseIndex 1 give index 4, the last item.
     * reverseIndex 0 gives index 5 and throws IndexOutOfBoundsException, and a reverseIndex larger
     * than the size gives a negative index, which also throws.
     */
    public static Object fromEnd(List items, int reverseIndex) {
        int index = items.size() - reverseIndex;
        return items.get(index);
    }

    /**
     * Shows base + delta as decimal text: 9 and 1 show "10".
     */
    public static void setTextSum(int base, int delta, TextView textView) {
        int total = base + delta;
        textView.setText(String.valueOf(total));
    }

    /**
     * The new count is set before save, so the stored record carries it. counter is changed in
     * place, so the caller's object also holds the new count.
     */
    public static void setCounterSum(int base, int delta, SearchHistory counter) {
        int total = base + delta;
        counter.setUseCount(total);
        counter.save();
    }

    /**
     * Adds the int as a JSON number, not a string; an existing property under the same key is
     * replaced.
     */
    public static void putIntParam(int value, JsonObject params, String key) {
        params.addProperty(key, Integer.valueOf(value));
    }

    /**
     * Replaces any layout manager already set. With reverse true, items are laid out from the end
     * first.
     */
    public static void setLinearLayout(int orientation, boolean reverse, DelayBindRecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), orientation, reverse);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The timestamp is taken at call time from DateUtils.getNowDateTime. ContentValues.put
     * replaces an earlier value under the same key, so key and timeKey must differ for both to be
     * kept.
     */
    public static void putValuesWithTime(ContentValues values, String key, String value, String timeKey) {
        values.put(key, value);
        values.put(timeKey, DateUtils.getNowDateTime());
    }

    /**
     * getColor throws Resources.NotFoundException when colorRes does not exist; the resolved ARGB
     * int becomes the text colour.
     */
    public static void setTextColorRes(Context context, int colorRes, TextView textView) {
        int color = context.getResources().getColor(colorRes);
        textView.setTextColor(color);
    }

    /**
     * The decimal is stored as plain text, so the reader uses getString and rebuilds a BigDecimal.
     * 1E+2 is stored as "100".
     */
    public static void putBundleDecimal(Bundle bundle, String firstKey, String firstValue, BigDecimal value, String valueKey) {
        bundle.putString(firstKey, firstValue);
        bundle.putString(valueKey, value.toPlainString());
    }

    /**
     * Sets the text, then selects from start to the end of text: "12.50" with start 3 selects
     * "50", and start 0 selects everything so the next keystroke replaces it.
     */
    public static void setTextWithSelection(EditText editText, String text, int start) {
        editText.setText(text);
        editText.setSelection(start, text.length());
    }

    /**
     * The source box's text and suffix go into builder. The whole builder text, including earlier
     * content, then replaces target's text.
     */
    public static void copyBuilderToEdit(EditText editText, StringBuilder builder, String suffix, EditText target) {
        builder.append(editText.getText().toString());
        builder.append(suffix);
        target.setText(builder.toString());
    }

    /**
     * Appends the raw field text with no suffix; a null field value appends "null".
     */
    public static String appendFieldText(Table table, String field, Row row, StringBuilder builder) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        return builder.toString();
    }

    /**
     * The view shows the builder's full text after the field is appended, not just the field.
     */
    public static void appendFieldAndShow(Table table, String field, Row row, StringBuilder builder, TextView textView) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        textView.setText(builder.toString());
    }

    /**
     * Appends the field text and suffix; nothing is returned, so the caller reads the builder
     * afterwards.
     */
    public static void appendFieldWithSuffix(Table table, String field, Row row, StringBuilder builder, String suffix) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        builder.append(suffix);
    }

    /**
     * All four settings are made on the same option object in place, and they take effect only
     * where that object is later handed to a location client.
     */
    public static void configureLocationOption(AMapLocationClientOption option, AMapLocationClientOption.AMapLocationMode mode, boolean needAddress, boolean wifiActiveScan, boolean sensorEnable) {
        option.setLocationMode(mode);
        option.setNeedAddress(needAddress);
        option.setWifiActiveScan(wifiActiveScan);
        option.setSensorEnable(sensorEnable);
    }

    /**
     * commitAllowingStateLoss lets the add run even after the host's state was saved, at the cost
     * that it may be lost when the state is restored. The commit is queued, so the fragment is not
     * attached yet when this returns.
     */
    public static void commitFragment(FragmentManager manager, int container, Fragment fragment) {
        manager.beginTransaction().add(container, fragment).commitAllowingStateLoss();
    }

    /**
     * Shows the named field's text as is; a null value clears the view.
     */
    public static void setViewFromField(Table table, String field, Row row, TextView textView) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        textView.setText(fieldValue);
    }

    /**
     * The box receives the field's text as is; a null value gives an empty box.
     */
    public static void setEditFromField(Table table, String field, Row row, EditText editText) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        editText.setText(fieldValue);
    }

    /**
     * The field text is handed to the view as its small unit name.
     */
    public static void setUnitFromField(Table table, String field, Row row, StatisticsQuantityView view) {
        String unitValue = row.getString(table.getFieldIndex(field));
        view.setSmallUnitName(unitValue);
    }

    /**
     * The field text, unconverted, is handed to the view as its small value.
     */
    public static void setValueFromField(Table table, String field, Row row, StatisticsQuantityView view) {
        String value = row.getString(table.getFieldIndex(field));
        view.setSmallValue(value);
    }

    /**
     * Reads the int field and passes it, with tag, to fragment.updateSection.
     */
    public static void setProgressFromField(Table table, String field, Row row, SalesSummaryFragment fragment, int tag) {
        int value = row.getInt(table.getFieldIndex(field));
        fragment.updateSection(value, tag);
    }

    /**
     * ContentValues.put(String, String) stores a null field value as a null entry under key.
     */
    public static void putFieldContent(Table table, String field, Row row, ContentValues values, String key) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        values.put(key, fieldValue);
    }

    /**
     * Bundle.putInt replaces any earlier value stored under key.
     */
    public static void putFieldIntBundle(Table table, String field, Row row, Bundle bundle, String key) {
        int fieldValue = row.getInt(table.getFieldIndex(field));
        bundle.putInt(key, fieldValue);
    }

    /**
     * Stored as a JSON string, not a number, so trailing zeros such as 2.50 survive; putIntParam
     * stores a number instead.
     */
    public static void putDecimalParam(BigDecimal value, JsonObject params, String key) {
        String stringValue = value.toPlainString();
        params.addProperty(key, stringValue);
    }

    /**
     * Same steps as appendTitleLine, but the builder text is not returned.
     */
    public static void appendLogged(String message, String action, StringBuilder builder, String suffix) {
        String finalMessage = UiUtils.centerTextWith(message, action);
        builder.append(finalMessage);
        builder.append(suffix);
    }

    /**
     * After the line is built in builder, the full builder text, earlier content included, is
     * appended to target, so both builders hold it.
     */
    public static void appendLoggedAndCopy(String message, String action, StringBuilder builder, String suffix, StringBuilder target) {
        String finalMessage = UiUtils.centerTextWith(message, action);
        builder.append(finalMessage);
        builder.append(suffix);
        target.append(builder.toString());
    }

    /**
     * stripTrailingZeros before toPlainString: 2.500 appends "2.5" and 100.00 appends "100".
     */
    public static void appendStripped(BigDecimal value, StringBuilder builder, String suffix) {
        BigDecimal stripped = value.stripTrailingZeros();
        builder.append(stripped.toPlainString());
        builder.append(suffix);
    }

    /**
     * append(Throwable) adds the throwable's toString, its class name and message, straight after
     * message with no separator. A null throwable adds "null". The text goes to Logger.ii with
     * tag.
     */
    public static void logInfoWithError(String message, Throwable throwable, String tag) {
        StringBuilder buffer = new StringBuilder(message);
        buffer.append(throwable);
        Logger.ii(tag, buffer.toString());
    }

    /**
     * Same text as logInfoWithError, but sent through Logger.w.
     */
    public static void logWarning(String message, Throwable throwable, String tag) {
        StringBuilder buffer = new StringBuilder(message);
        buffer.append(throwable);
        Logger.w(tag, buffer.toString());
    }

    /**
     * The four fields are added in argument order.
     */
    public static void markFourFields(Table table, String first, String second, String third, String fourth) {
        table.addField(first);
        table.addField(second);
        table.addField(third);
        table.addField(fourth);
    }

    /**
     * The UUID is stored as its canonical text; a null value throws before anything is put.
     */
    public static void putUuidValues(UUID value, ContentValues values, String key, String field, String suffix) {
        values.put(key, value.toString());
        values.put(field, suffix);
    }

    /**
     * Rescales and prints plain, keeping trailing zeros: 2.5 at scale 2 shows "2.50".
     */
    public static void setEditScaled(BigDecimal value, int scale, int rounding, EditText editText) {
        String formatted = value.setScale(scale, rounding)
            .toPlainString();
        editText.setText(formatted);
    }

    public static void setChangedScaled(BigDecimal value, int scale, int rounding, EditTextDelayOnChanged editTextDelayOnChanged) {
        // Rescales first, then lets ConvertUtils.formatDecimal choose the shown text, so the
        // result can differ from setEditScaled's plain print.
        String stringValue = ConvertUtils.formatDecimal(value.setScale(scale, rounding));
        editTextDelayOnChanged.setText(stringValue);
    }

    public static void appendScaled(BigDecimal value, int scale, int rounding, StringBuilder builder, String suffix) {
        // The rescaled value is printed plain with its trailing zeros, then the suffix follows.
        builder.append(value.setScale(scale, rounding)
            .toPlainString());
        builder.append(suffix);
    }

    /**
     * The UUID goes in as a JSON string of its canonical text.
     */
    public static void putUuidParam(UUID value, JsonObject params, String key) {
        String stringValue = value.toString();
        params.addProperty(key, stringValue);
    }

    public static void setTextColorFromContext(View itemView, int colorRes, TextView textView) {
        // The colour is resolved through the item view's resources, so a list row uses its own
        // context's configuration.
        int color = itemView.getResources().getColor(colorRes);
        textView.setTextColor(color);
    }

    /**
     * append(char) adds one character: "A", '-' and "B" append "A-B".
     */
    public static void appendWithChar(StringBuilder builder, String prefix, char middle, String suffix) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(suffix);
    }

    /**
     * The whole builder text, not only suffix, becomes the view text.
     */
    public static void appendAndShow(StringBuilder builder, String suffix, TextView textView) {
        builder.append(suffix);
        textView.setText(builder.toString());
    }

    /**
     * UiUtils.showToast receives the builder's full text before the same text is returned.
     */
    public static String appendAndLog(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        UiUtils.showToast(builder.toString());
        return builder.toString();
    }

    /**
     * The parts are joined before the toast call: "Saved ", 3 and " rows" show "Saved 3 rows".
     */
    public static void logConcat(String prefix, int value, String suffix) {
        UiUtils.showToast(prefix + value + suffix);
    }

    public static void setViewConcat(String first, String second, TextView textView) {
        // The two strings are joined before setText; a null part shows as "null".
        textView.setText(first + second);
    }

    public static void appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
        // The three strings are appended in argument order; nothing is returned.
        builder.append(second);
        builder.append(third);
    }

    public static void appendFour(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
    }

    public static void appendConcatThree(String first, String second, String third, StringBuilder builder) {
        // The three parts are joined into one string first, so null parts still appear as "null".
        builder.append(first + second + third);
    }

    public static void appendToBuilder(StringBuilder builder, String suffix, String followup, StringBuilder target) {
        // builder gains suffix and followup, then target receives builder's entire text.
        builder.append(suffix);
        builder.append(followup);
        target.append(builder.toString());
    }

    /**
     * Writes the UUID text into map under key, then adds entry to list. When entry is map itself,
     * the list holds the updated map object.
     */
    public static void putUuidMapAndList(UUID uuid, Map map, String key, List list, Map entry) {
        String stringValue = uuid.toString();
        map.put(key, stringValue);
        list.add(entry);
    }

    /**
     * The plain print keeps trailing zeros: "Qty", ": ", 2.50 and " kg" append "Qty: 2.50 kg".
     */
    public static void appendDecimalPart(StringBuilder builder, String prefix, String middle, BigDecimal value, String suffix) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(value.toPlainString());
        builder.append(suffix);
    }

    /**
     * SalesQueries.writeLog receives destination and the builder's full text after value is
     * appended.
     */
    public static void reportAppend(StringBuilder builder, int value, String destination) {
        builder.append(value);
        String report = builder.toString();
        SalesQueries.writeLog(destination, report);
    }

    /**
     * The boolean goes in as the string made by ConvertUtils.boolToString, not as a JSON boolean.
     */
    public static void putBoolParam(boolean value, JsonObject params, String key) {
        params.addProperty(key, ConvertUtils.boolToString(value));
    }

    /**
     * String.valueOf gives "true" or "false", then the two strings follow.
     */
    public static void appendBoolean(boolean value, StringBuilder builder, String first, String second) {
        builder.append(String.valueOf(value));
        builder.append(first);
        builder.append(second);
    }

    /**
     * The int is appended in decimal before the two strings.
     */
    public static void appendIntStrings(StringBuilder builder, int value, String first, String second) {
        builder.append(value);
        builder.append(first);
        builder.append(second);
    }

    public static void appendToList(StringBuilder builder, String suffix, List list) {
        // toString takes a copy, so later appends to builder do not change the entry already in
        // list.
        builder.append(suffix);
        list.add(builder.toString());
    }

    /**
     * getMessage may be null, which appends "null"; the builder's full text goes to Logger.ee with
     * tag.
     */
    public static void logErrorMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ee(tag, builder.toString());
    }

    /**
     * Same text building as logErrorMessage, sent through Logger.ww.
     */
    public static void logWarningMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ww(tag, builder.toString());
    }

    /**
     * Same text building as logErrorMessage, sent through Logger.ii.
     */
    public static void logInfoMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ii(tag, builder.toString());
    }

    /**
     * 100.00 shows "100" and 0.50 shows "0.5".
     */
    public static void setEditStripped(BigDecimal value, EditText editText) {
        String normalized = value.stripTrailingZeros()
            .toPlainString();
        editText.setText(normalized);
    }

    /**
     * RoundingMode form: 2.345 at 2 places shows "2.34" with HALF_EVEN and "2.35" with HALF_UP.
     */
    public static void setEditRounded(BigDecimal value, int places, RoundingMode mode, EditText editText) {
        String rounded = value.setScale(places, mode)
            .toPlainString();
        editText.setText(rounded);
    }

    /**
     * Same rounding and plain print as setEditRounded, written to any TextView.
     */
    public static void setViewRounded(BigDecimal value, int places, RoundingMode mode, TextView textView) {
        String rounded = value.setScale(places, mode)
            .toPlainString();
        textView.setText(rounded);
    }

    /**
     * Uses toString, not toPlainString, so a negative scale can print exponent form: 1234 at −2
     * places with HALF_UP prints "1.2E+3".
     */
    public static void appendRounded(BigDecimal value, int places, RoundingMode mode, StringBuilder builder, String suffix) {
        builder.append(value.setScale(places, mode)
            .toString());
        builder.append(suffix);
    }

    /**
     * Multiplies exactly, rescales with the int rounding mode, strips trailing zeros and prints
     * plain: 2.5 × 4 at 2 places gives 10.00, then "10".
     */
    public static void appendMultiplied(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        BigDecimal product = left.multiply(right);
        String normalized = product.setScale(places, mode)
            .stripTrailingZeros()
            .toPlainString();
        builder.append(normalized);
    }

    /**
     * DateUtils.formatDateTime decides the text form, and the property is a JSON string.
     */
    public static void putDateParam(Date value, JsonObject params, String key) {
        String formatted = DateUtils.formatDateTime(value);
        params.addProperty(key, formatted);
    }

    /**
     * Returns the exact BigDecimal from readCursorDecimal.
     */
    public static BigDecimal getDouble(Cursor cursor, String column) {
        return readCursorDecimal(cursor, column);
    }

    /**
     * A String copy of the view's current text, so later edits to the view do not change it.
     */
    public static String getViewText(TextView textView) {
        return textView.getText().toString();
    }

    /** A toast of the text with the number in the middle. */
    public static void showConcatToast(String prefix, int value, String suffix) {
        UiUtils.showToast(prefix + value + suffix);
    }

    // ---- the same functions under the names other callers use ----

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal addColumn(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal addColumnDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#sumFieldWithDouble}. */
    public static double addColumnDouble(Table table, String field, Row row, int rowIndex, double value) {
        // Double addition, so binary rounding applies: a stored 0.1 plus 0.2 gives
        // 0.30000000000000004.
        return sumFieldWithDouble(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#readFieldPlus}. */
    public static int addColumnInt(Table table, String field, Row row, int delta) {
        return readFieldPlus(table, field, row, delta);
    }

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal addColumnValue(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal addDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#sumFieldWithDouble}. */
    public static double addDouble(Table table, String field, Row row, int rowIndex, double value) {
        return sumFieldWithDouble(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#addItemAndSum}. */
    public static int addFieldAndNext(String item, List list, int base, int delta) {
        // The list gains a Field2 wrapping item; the int returned is just base + delta.
        return addItemAndSum(item, list, base, delta);
    }

    /** Same as {@link ValueHelper#sumFieldWithDouble}. */
    public static double addFieldValue(Table table, String field, Row row, int rowIndex, double value) {
        return sumFieldWithDouble(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#commitFragment}. */
    public static void addFragment(FragmentManager manager, int container, PopupCategoryFragment fragment) {
        // Accepts only a PopupCategoryFragment; the commit still uses commitAllowingStateLoss and
        // is queued.
        commitFragment(manager, container, fragment);
    }

    /** Same as {@link ValueHelper#addBoxed}. */
    public static Integer addInt(Integer base, int delta) {
        // Chosen when the first argument is an Integer; the addInt that reads a table column takes
        // four parameters.
        return addBoxed(base, delta);
    }

    /** Same as {@link ValueHelper#readFieldPlus}. */
    public static int addInt(Table table, String field, Row row, int delta) {
        return readFieldPlus(table, field, row, delta);
    }

    /** Same as {@link ValueHelper#readFieldPlus}. */
    public static int addIntColumn(Table table, String field, Row row, int delta) {
        return readFieldPlus(table, field, row, delta);
    }

    /** Same as {@link ValueHelper#readFieldPlus}. */
    public static int addIntField(Table table, String field, Row row, int delta) {
        return readFieldPlus(table, field, row, delta);
    }

    /** Same as {@link ValueHelper#putDecimalParam}. */
    public static void addJsonProperty(BigDecimal value, JsonObject params, String key) {
        // The value's type picks the overload: decimals, dates and UUIDs become JSON strings,
        // while the int overload adds a number.
        putDecimalParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putDateParam}. */
    public static void addJsonProperty(Date value, JsonObject params, String key) {
        putDateParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putUuidParam}. */
    public static void addJsonProperty(UUID value, JsonObject params, String key) {
        putUuidParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putIntParam}. */
    public static void addJsonProperty(int value, JsonObject params, String key) {
        putIntParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putDecimalParam}. */
    public static void addJsonValue(BigDecimal value, JsonObject params, String key) {
        putDecimalParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putDateParam}. */
    public static void addJsonValue(Date value, JsonObject params, String key) {
        putDateParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putUuidParam}. */
    public static void addJsonValue(UUID value, JsonObject params, String key) {
        putUuidParam(value, params, key);
    }

    /** Same as {@link ValueHelper#putBoolParam}. */
    public static void addJsonValue(boolean value, JsonObject params, String key) {
        // The boolean is stored as the text ConvertUtils.boolToString gives.
        putBoolParam(value, params, key);
    }

    /** Same as {@link ValueHelper#sumDecimalProduct}. */
    public static BigDecimal addScaledSum(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return sumDecimalProduct(a, b, c, d);
    }

    /** Same as {@link ValueHelper#flushToListAndNew}. */
    public static StringBuilder addThenStartNext(StringBuilder builder, String value, ArrayList output, String prefix, String suffix) {
        // Continue with the returned builder; the passed one keeps the text that was just added to
        // output.
        return flushToListAndNew(builder, value, output, prefix, suffix);
    }

    /** Same as {@link ValueHelper#addBoxed}. */
    public static Integer addToInteger(Integer base, int delta) {
        return addBoxed(base, delta);
    }

    /** Same as {@link ValueHelper#addBoxed}. */
    public static Integer addToTableIntegerValue(Integer base, int delta) {
        return addBoxed(base, delta);
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static void append3(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static void appendAll(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendFour}. */
    public static void appendAll(StringBuilder builder, String first, String second, String third, String fourth) {
        appendFour(builder, first, second, third, fourth);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendAndSetText(EditText editText, StringBuilder builder, String suffix, EditText target) {
        // target ends up with the builder's whole text, including what it held before.
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendAndShow}. */
    public static void appendAndSetText(StringBuilder builder, String suffix, TextView textView) {
        appendAndShow(builder, suffix, textView);
    }

    /** Same as {@link ValueHelper#appendToBuilder}. */
    public static void appendBuiltTo(StringBuilder builder, String suffix, String followup, StringBuilder target) {
        appendToBuilder(builder, suffix, followup, target);
    }

    /** Same as {@link ValueHelper#appendFieldReturn}. */
    public static String appendColumn(Table table, String field, Row row, StringBuilder builder) {
        return appendFieldReturn(table, field, row, builder);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendColumn(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendColumnAnd(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendColumnAndBuild(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static void appendDecimalAndText(BigDecimal value, StringBuilder builder, String suffix) {
        // Trailing zeros are stripped: 3.10 appends "3.1".
        appendStripped(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static void appendDecimalTo(BigDecimal value, StringBuilder builder, String suffix) {
        appendStripped(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendPlainDecimal}. */
    public static String appendDecimalToString(BigDecimal value, StringBuilder builder) {
        // Plain print: 1E+3 appends "1000".
        return appendPlainDecimal(value, builder);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendDecodedField(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendMultiplied}. */
    public static void appendDivided(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        // The number written is the product left × right: 6 and 0.5 at 2 places give 3.00, then
        // "3".
        appendMultiplied(left, right, places, mode, builder);
    }

    /** Same as {@link ValueHelper#appendFieldReturn}. */
    public static String appendField(Table table, String field, Row row, StringBuilder builder) {
        return appendFieldReturn(table, field, row, builder);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendField(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldAndShow}. */
    public static void appendFieldAndSetText(Table table, String field, Row row, StringBuilder builder, TextView textView) {
        appendFieldAndShow(table, field, row, builder, textView);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendFieldAndText(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendFieldSuffix(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendFieldThen(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldReturn}. */
    public static String appendFieldToString(Table table, String field, Row row, StringBuilder builder) {
        return appendFieldReturn(table, field, row, builder);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendFieldToString(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendFieldAndShow}. */
    public static void appendFieldToView(Table table, String field, Row row, StringBuilder builder, TextView textView) {
        appendFieldAndShow(table, field, row, builder, textView);
    }

    /** Same as {@link ValueHelper#appendFormatAndAdd}. */
    public static int appendFormat(String format, Object[] args, StringBuilder builder, int base, int delta) {
        return appendFormatAndAdd(format, args, builder, base, delta);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String appendHeading(String message, String action, StringBuilder builder, String suffix) {
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendLoggedAndCopy}. */
    public static void appendHeadingTo(String message, String action, StringBuilder builder, String suffix, StringBuilder target) {
        appendLoggedAndCopy(message, action, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendDoubleBuilder}. */
    public static String appendIdsTwice(StringBuilder first, StringBuilder second, String a, String b) {
        // first's text appears twice in second, once before a and once before b.
        return appendDoubleBuilder(first, second, a, b);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String appendLevel(StringBuilder builder, int value, String suffix) {
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendPairSum}. */
    public static int appendLineAndSum(StringBuilder builder, String first, String second, int base, int delta) {
        // Appends two strings and returns base + delta, not the builder text.
        return appendPairSum(builder, first, second, base, delta);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String appendLineToString(String message, String action, StringBuilder builder, String suffix) {
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendExceptionMessage}. */
    public static String appendMessage(Exception exception, StringBuilder builder) {
        return appendExceptionMessage(exception, builder);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendPair(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendPairToString(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static void appendQuantity(BigDecimal value, StringBuilder builder, String suffix) {
        appendStripped(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String appendRule(String message, String action, StringBuilder builder, String suffix) {
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String appendRuleToString(String message, String action, StringBuilder builder, String suffix) {
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendScaledStripped}. */
    public static String appendScaledDecimal(BigDecimal value, int scale, int rounding, StringBuilder builder, String suffix) {
        return appendScaledStripped(value, scale, rounding, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendMultiplied}. */
    public static void appendScaledProduct(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        appendMultiplied(left, right, places, mode, builder);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendStrings(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendText(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendEditText}. */
    public static String appendText(EditTextDelayOnChanged editTextDelayOnChanged, StringBuilder builder, String suffix) {
        // Among the appendText overloads, this one takes the delayed box and returns the builder
        // text; the EditText overload writes into a target box instead.
        return appendEditText(editTextDelayOnChanged, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String appendTextAndJoin(TextView textView, StringBuilder builder, String first, String second, String third) {
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendTextAndSet(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static void appendTexts(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendConcatThree}. */
    public static void appendThreeTo(String first, String second, String third, StringBuilder builder) {
        appendConcatThree(first, second, third, builder);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendToEdit(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendToEditText(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendToString(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendUuid}. */
    public static String appendToString(StringBuilder builder, UUID value, String suffix) {
        return appendUuid(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String appendToString(StringBuilder builder, int value, String suffix) {
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void appendToText(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#appendAndShow}. */
    public static void appendToView(StringBuilder builder, String suffix, TextView textView) {
        appendAndShow(builder, suffix, textView);
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static void appendTriple(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendDoubleBuilder}. */
    public static String appendTwice(StringBuilder first, StringBuilder second, String a, String b) {
        return appendDoubleBuilder(first, second, a, b);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendTwo(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendDecimalPart}. */
    public static void appendUnitLine(StringBuilder builder, String prefix, String middle, BigDecimal value, String suffix) {
        appendDecimalPart(builder, prefix, middle, value, suffix);
    }

    /** Same as {@link ValueHelper#appendMultiplied}. */
    public static void appendUnitPrice(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        appendMultiplied(left, right, places, mode, builder);
    }

    /** Same as {@link ValueHelper#appendIntValue}. */
    public static String appendValueToString(BigDecimal value, StringBuilder builder, String suffix) {
        // Appends the truncated int part: 5.99 appends 5.
        return appendIntValue(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void appendViewConcat(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String appendViewText(TextView textView, StringBuilder builder, String first, String second, String third) {
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static void appendWithSeparator(BigDecimal value, StringBuilder builder, String suffix) {
        appendStripped(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static void appendWithSuffix(BigDecimal value, StringBuilder builder, String suffix) {
        appendStripped(value, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static void appendWrapped(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
    }

    /** Same as {@link ValueHelper#addAndStoreField}. */
    public static int assignNextId(Table table, String field, int addOne, Row row, String resultField) {
        // A max of 41 and addOne 1 store and return 42.
        return addAndStoreField(table, field, addOne, row, resultField);
    }

    /** Same as {@link ValueHelper#setViewFromField}. */
    public static void bindValue(Table table, String field, Row row, TextView textView) {
        setViewFromField(table, field, row, textView);
    }

    /** Same as {@link ValueHelper#appendDoubleBuilder}. */
    public static String buildInQuery(StringBuilder first, StringBuilder second, String a, String b) {
        // first's text is written twice into second, split by a and closed by b.
        return appendDoubleBuilder(first, second, a, b);
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String buildTextLine(TextView textView, StringBuilder builder, String first, String second, String third) {
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendFieldReturn}. */
    public static String buildWithColumn(Table table, String field, Row row, StringBuilder builder) {
        return appendFieldReturn(table, field, row, builder);
    }

    /** Same as {@link ValueHelper#newBuilder}. */
    public static StringBuilder builder(String value) {
        return newBuilder(value);
    }

    /** Same as {@link ValueHelper#newBuilder}. */
    public static StringBuilder builderOf(String value) {
        return newBuilder(value);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder builderOf(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder builderWithSuffix(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#singleStringBundle}. */
    public static Bundle bundleOf(String key, String value) {
        return singleStringBundle(key, value);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double calcDoubleDiff(double f2, double f3, double f4, double f5) {
        // The result is f4 − f5: 7.5 and 2 give 5.5.
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#createQuery}. */
    public static Settings2 callService(String left, String right) {
        return createQuery(left, right);
    }

    /** Same as {@link ValueHelper#subtractFieldDecimal}. */
    public static BigDecimal cellMinus(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return subtractFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal cellPlus(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#fieldEquals}. */
    public static boolean columnEquals(Table table, String field, Row row, String value) {
        return fieldEquals(table, field, row, value);
    }

    /** Same as {@link ValueHelper#uuidFieldEquals}. */
    public static boolean columnIdEquals(Table table, String field, Row row, UUID uuid) {
        return uuidFieldEquals(table, field, row, uuid);
    }

    /** Same as {@link ValueHelper#uuidFieldEquals}. */
    public static boolean columnIdMatches(Table table, String field, Row row, UUID uuid) {
        return uuidFieldEquals(table, field, row, uuid);
    }

    /** Same as {@link ValueHelper#fieldEquals}. */
    public static boolean columnMatches(Table table, String field, Row row, String value) {
        return fieldEquals(table, field, row, value);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double combineDoubles(double f2, double f3, double f4, double f5) {
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#compareUuidField}. */
    public static int compareColumn(Table table, String field, Row row, UUID targetUuid) {
        return compareUuidField(table, field, row, targetUuid);
    }

    /** Same as {@link ValueHelper#compareFieldTo}. */
    public static int compareDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        // Positive when value exceeds the field; scale is ignored, so 1.0 and 1.00 give 0.
        return compareFieldTo(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#compareFieldTo}. */
    public static int compareFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return compareFieldTo(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#concatStrings}. */
    public static String concat(String first, String second) {
        return concatStrings(first, second);
    }

    /** Same as {@link ValueHelper#concatStringIntString}. */
    public static String concat(String prefix, int value, String suffix) {
        return concatStringIntString(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#appendDecimal}. */
    public static String concat(StringBuilder builder, BigDecimal value, String suffix) {
        // Appends the decimal's toString, which may use exponent form such as 1E+3.
        return appendDecimal(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String concat(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#concatThree}. */
    public static String concat3(String first, String second, String third) {
        return concatThree(first, second, third);
    }

    /** Same as {@link ValueHelper#concatFour}. */
    public static String concat4(String first, String second, String third, String fourth) {
        return concatFour(first, second, third, fourth);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder concatBuilder(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#appendEditText}. */
    public static String concatEditText(EditTextDelayOnChanged editTextDelayOnChanged, StringBuilder builder, String suffix) {
        return appendEditText(editTextDelayOnChanged, builder, suffix);
    }

    /** Same as {@link ValueHelper#concatStringInt}. */
    public static String concatInt(String prefix, int value) {
        return concatStringInt(prefix, value);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String concatInt(StringBuilder builder, int value, String suffix) {
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#concatStrings}. */
    public static String concatTwo(String first, String second) {
        return concatStrings(first, second);
    }

    /** Same as {@link ValueHelper#putFieldIntBundle}. */
    public static void copyIntToBundle(Table table, String field, Row row, Bundle bundle, String key) {
        putFieldIntBundle(table, field, row, bundle, key);
    }

    /** Same as {@link ValueHelper#readCursorUuid}. */
    public static UUID cursorUuid(Cursor cursor, String column) {
        return readCursorUuid(cursor, column);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal decimalOf(EditText editText) {
        // The static type of the argument picks the overload: EditText goes to parseEditDecimal,
        // the delayed box to parseChangedDecimal.
        return parseEditDecimal(editText);
    }

    /** Same as {@link ValueHelper#parseChangedDecimal}. */
    public static BigDecimal decimalOf(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseChangedDecimal(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double decimalRemainder(double f2, double f3, double f4, double f5) {
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link JsonUtil#decompress}. */
    public static byte[] decompress(byte[] data) {
        return JsonUtil.decompress(data);
    }

    /** Same as {@link ValueHelper#parseEditDouble}. */
    public static double doubleOf(EditText editText) {
        return parseEditDouble(editText);
    }

    /** Same as {@link ValueHelper#parseChangedDouble}. */
    public static double doubleOf(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseChangedDouble(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#uuidFieldEquals}. */
    public static boolean fieldEqualsUuid(Table table, String field, Row row, UUID uuid) {
        return uuidFieldEquals(table, field, row, uuid);
    }

    /** Same as {@link ValueHelper#createCounter}. */
    public static SearchHistory findHistory(EditTextDelayOnChanged editTextDelayOnChanged, String source) {
        return createCounter(editTextDelayOnChanged, source);
    }

    /** Same as {@link ValueHelper#createCounter}. */
    public static SearchHistory findSearchHistory(EditTextDelayOnChanged editTextDelayOnChanged, String source) {
        return createCounter(editTextDelayOnChanged, source);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String finish(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendFieldReturn}. */
    public static String finishWithColumn(Table table, String field, Row row, StringBuilder builder) {
        return appendFieldReturn(table, field, row, builder);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String finishWithColumnAnd(Table table, String field, Row row, StringBuilder builder, String suffix) {
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** Same as {@link ValueHelper#formatScaledPlain}. */
    public static String formatDecimal(Row row, int left, int top, int scale, int rounding) {
        return formatScaledPlain(row, left, top, scale, rounding);
    }

    /** Same as {@link ValueHelper#formatScaledPlain}. */
    public static String formatFieldDecimal(Row row, int left, int top, int scale, int rounding) {
        return formatScaledPlain(row, left, top, scale, rounding);
    }

    /** Same as {@link ValueHelper#formatScaledStripped}. */
    public static String formatString(BigDecimal value, int scale, int rounding) {
        return formatScaledStripped(value, scale, rounding);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double fractionPart(double f2, double f3, double f4, double f5) {
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double fractionRemainder(double f2, double f3, double f4, double f5) {
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double fractionalRemainder(double f2, double f3, double f4, double f5) {
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#readCursorBoolean}. */
    public static boolean getBoolean(Cursor cursor, String column) {
        return readCursorBoolean(cursor, column);
    }

    /** Same as {@link ValueHelper#readCursorDate}. */
    public static Date getDate(Cursor cursor, String column) {
        return readCursorDate(cursor, column);
    }

    /** Same as {@link ValueHelper#readCursorUuid}. */
    public static UUID getGuid(Cursor cursor, String column) {
        return readCursorUuid(cursor, column);
    }

    /** Same as {@link ValueHelper#readCursorInt}. */
    public static int getInt(Cursor cursor, String column) {
        return readCursorInt(cursor, column);
    }

    /** Same as {@link ValueHelper#parseEditIntValue}. */
    public static int intOf(EditText editText) {
        // The untrimmed text goes to ConvertUtils.toInt.
        return parseEditIntValue(editText);
    }

    /** Same as {@link ValueHelper#parseEditInt}. */
    public static int intOf(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseEditInt(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#editIsEmpty}. */
    public static boolean isEmpty(EditText editText) {
        return editIsEmpty(editText);
    }

    /** Same as {@link ValueHelper#editIsBlank}. */
    public static boolean isEmpty(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editIsBlank(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#editIsBlank}. */
    public static boolean isEmptyText(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editIsBlank(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#concatThree}. */
    public static String join(String first, String second, String third) {
        return concatThree(first, second, third);
    }

    /** Same as {@link ValueHelper#concatFour}. */
    public static String join(String first, String second, String third, String fourth) {
        return concatFour(first, second, third, fourth);
    }

    /** Same as {@link ValueHelper#concatIntString}. */
    public static String join(int value, String suffix) {
        // Decimal digits of value, then suffix: 5 and "%" give "5%".
        return concatIntString(value, suffix);
    }

    /** Same as {@link ValueHelper#concatFour}. */
    public static String joinAll(String first, String second, String third, String fourth) {
        return concatFour(first, second, third, fourth);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder joinBuilder(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String joinBuilder(String message, String action, StringBuilder builder, String suffix) {
        // This four-argument joinBuilder returns a String; the two-string joinBuilder returns a
        // new StringBuilder.
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#concatStringIntString}. */
    public static String joinInt(String prefix, int value, String suffix) {
        return concatStringIntString(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String joinInt(StringBuilder builder, int value, String suffix) {
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#concatIntString}. */
    public static String joinInt(int value, String suffix) {
        return concatIntString(value, suffix);
    }

    /** Same as {@link ValueHelper#addEditToDecimalString}. */
    public static String joinQtyText(EditTextDelayOnChanged editTextDelayOnChanged, BigDecimal value) {
        // The box number plus value, formatted: box "2" and value 1.5 give the formatted form of
        // 3.5.
        return addEditToDecimalString(editTextDelayOnChanged, value);
    }

    /** Same as {@link ValueHelper#concatFour}. */
    public static String joinStrings(String first, String second, String third, String fourth) {
        return concatFour(first, second, third, fourth);
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String joinWithViewText(TextView textView, StringBuilder builder, String first, String second, String third) {
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** Same as {@link ValueHelper#logConcat}. */
    public static void log(String prefix, int value, String suffix) {
        // Shows a toast of prefix, value and suffix joined.
        logConcat(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#reportAppend}. */
    public static void logPriceChange(StringBuilder builder, int value, String destination) {
        // The builder's text after value is appended goes to SalesQueries.writeLog.
        reportAppend(builder, value, destination);
    }

    /** Same as {@link ValueHelper#lookupMapEntry}. */
    public static Object lookupByColumn(Table table, String field, Row row, HashMap map) {
        // The map must be keyed by UUID objects read from the named column.
        return lookupMapEntry(table, field, row, map);
    }

    /** Same as {@link ValueHelper#differenceQuotient}. */
    public static int midUnits(int multiplier, int a, int b, int divisor) {
        // 4, 2, 20, 3 give (20 − 8) / 3 = 4.
        return differenceQuotient(multiplier, a, b, divisor);
    }

    /** Same as {@link ValueHelper#differenceQuotient}. */
    public static int middleQuantity(int multiplier, int a, int b, int divisor) {
        return differenceQuotient(multiplier, a, b, divisor);
    }

    /** Same as {@link ValueHelper#differenceQuotient}. */
    public static int middleUnitCount(int multiplier, int a, int b, int divisor) {
        return differenceQuotient(multiplier, a, b, divisor);
    }

    /** Same as {@link ValueHelper#subtractFieldDecimal}. */
    public static BigDecimal minusCell(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return subtractFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#sumDecimalProduct}. */
    public static BigDecimal mulAdd(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return sumDecimalProduct(a, b, c, d);
    }

    /** Same as {@link ValueHelper#sumDecimalsToInt}. */
    public static int multiplyAddToInt(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        // Truncated toward zero: a total of 8.6 gives 8.
        return sumDecimalsToInt(a, b, c, d);
    }

    /** Same as {@link ValueHelper#sumDecimalProduct}. */
    public static BigDecimal multiplyAndAdd(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return sumDecimalProduct(a, b, c, d);
    }

    /** Same as {@link ValueHelper#multiplyByField}. */
    public static BigDecimal multiplyByColumn(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return multiplyByField(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#multiplyFieldDecimal}. */
    public static BigDecimal multiplyColumn(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return multiplyFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#multiplyFieldDecimal}. */
    public static BigDecimal multiplyField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return multiplyFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder newBuilderWith(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#buildMixedString}. */
    public static StringBuilder newBuilderWithCounts(String prefix, int value, String middle, int other, String suffix) {
        // "x", 3, "/", 4 and "" give a builder holding "x3/4".
        return buildMixedString(prefix, value, middle, other, suffix);
    }

    /** Same as {@link ValueHelper#newBuilder}. */
    public static StringBuilder newInstance(String value) {
        return newBuilder(value);
    }

    /** Same as {@link ValueHelper#newEmptyIntentFilter}. */
    public static IntentFilter newIntentFilter() {
        return newEmptyIntentFilter();
    }

    /** Same as {@link ValueHelper#addAndStoreField}. */
    public static int nextId(Table table, String field, int addOne, Row row, String resultField) {
        // Stores and returns max + addOne for the row.
        return addAndStoreField(table, field, addOne, row, resultField);
    }

    /** Same as {@link ValueHelper#addAndStoreField}. */
    public static int nextMax(Table table, String field, int addOne, Row row, String resultField) {
        return addAndStoreField(table, field, addOne, row, resultField);
    }

    /** Same as {@link ValueHelper#addAndStoreField}. */
    public static int nextRowValue(Table table, String field, int addOne, Row row, String resultField) {
        return addAndStoreField(table, field, addOne, row, resultField);
    }

    /** Same as {@link ValueHelper#parseEditDate}. */
    public static Date parseDate(EditText editText) {
        return parseEditDate(editText);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal parseDecimal(EditText editText) {
        return parseEditDecimal(editText);
    }

    /** Same as {@link ValueHelper#parseChangedDecimal}. */
    public static BigDecimal parseDecimal(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseChangedDecimal(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#storeDecimalField}. */
    public static BigDecimal parseEditAndSetDecimal(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        // Returns the box value; the row receives value.
        return storeDecimalField(editTextDelayOnChanged, row, field, value);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal parseEditQuantity(EditText editText) {
        return parseEditDecimal(editText);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal parseEditValue(EditText editText) {
        return parseEditDecimal(editText);
    }

    /** Same as {@link JsonUtil#parseResult}. */
    public static Settings2 parseResult(String text) {
        return JsonUtil.parseResult(text);
    }

    /** Same as {@link ValueHelper#addBoxed}. */
    public static Integer plus(Integer base, int delta) {
        // A null base throws NullPointerException on unboxing.
        return addBoxed(base, delta);
    }

    /** Same as {@link ValueHelper#concatStringInt}. */
    public static String prefixInt(String prefix, int value) {
        return concatStringInt(prefix, value);
    }

    /** Same as {@link ValueHelper#appendRowText}. */
    public static String prependField(Row row, String field, StringBuilder builder, String first, String second) {
        // The field text goes after whatever builder already holds, followed by first and second.
        return appendRowText(row, field, builder, first, second);
    }

    /** Same as {@link ValueHelper#putFieldIntBundle}. */
    public static void putColumnInt(Table table, String field, Row row, Bundle bundle, String key) {
        putFieldIntBundle(table, field, row, bundle, key);
    }

    /** Same as {@link ValueHelper#storeDecimalField}. */
    public static BigDecimal putDecimalAndParse(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        return storeDecimalField(editTextDelayOnChanged, row, field, value);
    }

    /** Same as {@link ValueHelper#storeDecimalField}. */
    public static BigDecimal putDecimalAndRead(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        return storeDecimalField(editTextDelayOnChanged, row, field, value);
    }

    /** Same as {@link ValueHelper#putFieldIntBundle}. */
    public static void putFieldInt(Table table, String field, Row row, Bundle bundle, String key) {
        putFieldIntBundle(table, field, row, bundle, key);
    }

    /** Same as {@link ValueHelper#putUuidMapAndList}. */
    public static void putId(UUID uuid, Map map, String key, List list, Map entry) {
        putUuidMapAndList(uuid, map, key, list, entry);
    }

    /** Same as {@link ValueHelper#putUuidValues}. */
    public static void putIdAndType(UUID value, ContentValues values, String key, String field, String suffix) {
        putUuidValues(value, values, key, field, suffix);
    }

    /** Same as {@link ValueHelper#putFieldIntBundle}. */
    public static void putIntField(Table table, String field, Row row, Bundle bundle, String key) {
        putFieldIntBundle(table, field, row, bundle, key);
    }

    /** Same as {@link ValueHelper#putValuesWithTime}. */
    public static void putKeywordAndTime(ContentValues values, String key, String value, String timeKey) {
        putValuesWithTime(values, key, value, timeKey);
    }

    /** Same as {@link ValueHelper#putFieldIntBundle}. */
    public static void putRowIntToBundle(Table table, String field, Row row, Bundle bundle, String key) {
        putFieldIntBundle(table, field, row, bundle, key);
    }

    /** Same as {@link ValueHelper#putBundleDecimal}. */
    public static void putStringAndDecimal(Bundle bundle, String firstKey, String firstValue, BigDecimal value, String valueKey) {
        putBundleDecimal(bundle, firstKey, firstValue, value, valueKey);
    }

    /** Same as {@link ValueHelper#putBundleDecimal}. */
    public static void putUnitPrice(Bundle bundle, String firstKey, String firstValue, BigDecimal value, String valueKey) {
        putBundleDecimal(bundle, firstKey, firstValue, value, valueKey);
    }

    /** Same as {@link ValueHelper#putUuidMapAndList}. */
    public static void putUuidAndAdd(UUID uuid, Map map, String key, List list, Map entry) {
        putUuidMapAndList(uuid, map, key, list, entry);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal quantityOf(EditText editText) {
        // Untrimmed box text converted to an exact decimal.
        return parseEditDecimal(editText);
    }

    /** Same as {@link ValueHelper#readCursorBoolean}. */
    public static boolean readBoolean(Cursor cursor, String column) {
        return readCursorBoolean(cursor, column);
    }

    /** Same as {@link ValueHelper#readCursorDecimal}. */
    public static BigDecimal readDecimal(Cursor cursor, String column) {
        return readCursorDecimal(cursor, column);
    }

    /** Same as {@link ValueHelper#parseEditDecimal}. */
    public static BigDecimal readDecimal(EditText editText) {
        return parseEditDecimal(editText);
    }

    /** Same as {@link ValueHelper#parseEditDouble}. */
    public static double readDouble(EditText editText) {
        return parseEditDouble(editText);
    }

    /** Same as {@link ValueHelper#readCursorInt}. */
    public static int readInt(Cursor cursor, String column) {
        return readCursorInt(cursor, column);
    }

    /** Same as {@link ValueHelper#parseEditIntValue}. */
    public static int readInt(EditText editText) {
        return parseEditIntValue(editText);
    }

    /** Same as {@link ValueHelper#readCursorUuid}. */
    public static UUID readUuid(Cursor cursor, String column) {
        return readCursorUuid(cursor, column);
    }

    /** Same as {@link ValueHelper#differenceQuotient}. */
    public static int remainderDiv(int multiplier, int a, int b, int divisor) {
        // The result is the truncated quotient (b − multiplier × a) / divisor: 2, 3, 10, 4 give
        // (10 − 6) / 4 = 1.
        return differenceQuotient(multiplier, a, b, divisor);
    }

    /** Same as {@link ValueHelper#createQuery}. */
    public static Settings2 requestApi(String left, String right) {
        return createQuery(left, right);
    }

    /** Same as {@link ValueHelper#tableRowIterator}. */
    public static Iterator rowIterator(ResultSet resultSet, int tableIndex) {
        // Raw iterator; elements must be cast to the row type by the caller.
        return tableRowIterator(resultSet, tableIndex);
    }

    /** Same as {@link ValueHelper#parseEditScaled}. */
    public static BigDecimal scaledDecimalOf(EditText editText, int scale, int rounding) {
        // Text 1.005 at scale 2 with ROUND_HALF_UP gives 1.01.
        return parseEditScaled(editText, scale, rounding);
    }

    /** Same as {@link ValueHelper#parseEditDecimalScaled}. */
    public static BigDecimal scaledDecimalOf(EditTextDelayOnChanged editTextDelayOnChanged, int scale, int rounding) {
        return parseEditDecimalScaled(editTextDelayOnChanged, scale, rounding);
    }

    /** Same as {@link JsonUtil#toJson}. */
    public static String serializeData(Object value) {
        return JsonUtil.toJson(value);
    }

    /** Same as {@link ValueHelper#copyBuilderToEdit}. */
    public static void setAppendedText(EditText editText, StringBuilder builder, String suffix, EditText target) {
        copyBuilderToEdit(editText, builder, suffix, target);
    }

    /** Same as {@link ValueHelper#setViewFromField}. */
    public static void setColumnText(Table table, String field, Row row, TextView textView) {
        setViewFromField(table, field, row, textView);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void setConcatText(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#setEditStripped}. */
    public static void setDecimalText(BigDecimal value, EditText editText) {
        setEditStripped(value, editText);
    }

    /** Same as {@link ValueHelper#setEditFromField}. */
    public static void setFieldText(Table table, String field, Row row, EditText editText) {
        setEditFromField(table, field, row, editText);
    }

    /** Same as {@link ValueHelper#setTextSum}. */
    public static void setIndexText(int base, int delta, TextView textView) {
        // Base 0 and delta 1 show "1".
        setTextSum(base, delta, textView);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void setJoinedText(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#setLinearLayout}. */
    public static void setLinearLayoutManager(int orientation, boolean reverse, DelayBindRecyclerView recyclerView) {
        // Any existing layout manager on the view is replaced.
        setLinearLayout(orientation, reverse, recyclerView);
    }

    /** Same as {@link ValueHelper#setTextSum}. */
    public static void setNumberText(int base, int delta, TextView textView) {
        setTextSum(base, delta, textView);
    }

    /** Same as {@link ValueHelper#setTextSum}. */
    public static void setOffsetText(int base, int delta, TextView textView) {
        setTextSum(base, delta, textView);
    }

    /** Same as {@link ValueHelper#setEditStripped}. */
    public static void setPlainText(BigDecimal value, EditText editText) {
        setEditStripped(value, editText);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void setPrefixedText(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#setEditRounded}. */
    public static void setScaledText(BigDecimal value, int places, RoundingMode mode, EditText editText) {
        // A RoundingMode argument picks setEditRounded, an int mode with an EditText picks
        // setEditScaled, and the delayed box goes through formatDecimal.
        setEditRounded(value, places, mode, editText);
    }

    /** Same as {@link ValueHelper#setEditScaled}. */
    public static void setScaledText(BigDecimal value, int scale, int rounding, EditText editText) {
        setEditScaled(value, scale, rounding, editText);
    }

    /** Same as {@link ValueHelper#setChangedScaled}. */
    public static void setScaledText(BigDecimal value, int scale, int rounding, EditTextDelayOnChanged editTextDelayOnChanged) {
        setChangedScaled(value, scale, rounding, editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#setTextWithSelection}. */
    public static void setTextAndSelection(EditText editText, String text, int start) {
        setTextWithSelection(editText, text, start);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void setTextConcat(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#putUuidValues}. */
    public static void setUuidValues(UUID value, ContentValues values, String key, String field, String suffix) {
        // The UUID text goes under key and the suffix under field.
        putUuidValues(value, values, key, field, suffix);
    }

    /** Same as {@link ValueHelper#putValuesWithTime}. */
    public static void setValuesWithTime(ContentValues values, String key, String value, String timeKey) {
        putValuesWithTime(values, key, value, timeKey);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void setViewJoined(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#showConcatToast}. */
    public static void showJoined(String prefix, int value, String suffix) {
        // Shows a toast of prefix, value and suffix joined.
        showConcatToast(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#showConcatToast}. */
    public static void showJoinedMessage(String prefix, int value, String suffix) {
        showConcatToast(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder startBuilder(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#fieldEquals}. */
    public static boolean stringFieldEquals(Table table, String field, Row row, String value) {
        return fieldEquals(table, field, row, value);
    }

    /** Same as {@link ValueHelper#subtractFieldDecimal}. */
    public static BigDecimal subtractColumnValue(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return subtractFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#subtractFieldDecimal}. */
    public static BigDecimal subtractField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return subtractFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#subtractScaledInt}. */
    public static int subtractProduct(BigDecimal value, int multiplier, int minus) {
        // 2.5, multiplier 4 and minus 20 give 20 − 2 × 4 = 12.
        return subtractScaledInt(value, multiplier, minus);
    }

    /** Same as {@link ValueHelper#sumDecimalWithField}. */
    public static BigDecimal sumColumnValue(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        return sumDecimalWithField(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#sumFieldWithDouble}. */
    public static double sumDouble(Table table, String field, Row row, int rowIndex, double value) {
        return sumFieldWithDouble(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#readFieldPlus}. */
    public static int sumInt(Table table, String field, Row row, int delta) {
        return readFieldPlus(table, field, row, delta);
    }

    /** Same as {@link ValueHelper#editEquals}. */
    public static boolean textEquals(EditText editText, String value) {
        // A null value gives false; a difference in case or spaces also gives false.
        return editEquals(editText, value);
    }

    /** Same as {@link ValueHelper#viewEquals}. */
    public static boolean textEquals(TextView textView, String value) {
        return viewEquals(textView, value);
    }

    /** Same as {@link ValueHelper#fieldEquals}. */
    public static boolean textFieldEquals(Table table, String field, Row row, String value) {
        return fieldEquals(table, field, row, value);
    }

    /** Same as {@link ValueHelper#editTrimmedLength}. */
    public static int textLength(EditTextDelayOnChanged editTextDelayOnChanged) {
        // Counts the trimmed text, so surrounding spaces are not counted.
        return editTrimmedLength(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#trimmedChangedText}. */
    public static String textOf(EditTextDelayOnChanged editTextDelayOnChanged) {
        // Surrounding spaces are removed before the text is returned.
        return trimmedChangedText(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#parseChangedDouble}. */
    public static double toDouble(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseChangedDouble(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#parseEditInt}. */
    public static int toInt(EditTextDelayOnChanged editTextDelayOnChanged) {
        return parseEditInt(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#showConcatToast}. */
    public static void toastConcat(String prefix, int value, String suffix) {
        showConcatToast(prefix, value, suffix);
    }

    /** Same as {@link ValueHelper#uuidFieldEquals}. */
    public static boolean uuidColumnEquals(Table table, String field, Row row, UUID uuid) {
        return uuidFieldEquals(table, field, row, uuid);
    }

    /** Same as {@link ValueHelper#concatStringInt}. */
    public static String withNumber(String prefix, int value) {
        return concatStringInt(prefix, value);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String withSeparator(String message, String action, StringBuilder builder, String suffix) {
        // The line from UiUtils.centerTextWith is followed by suffix, and the whole builder text
        // is returned.
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendStripped}. */
    public static String withUnit(BigDecimal value, StringBuilder builder, String suffix) {
        appendStripped(value, builder, suffix);
        // Besides appending, this returns the whole builder text, which includes anything appended
        // before the call.
        return builder.toString();
    }

    /** Same as {@link ValueHelper#appendThree}. */
    public static String wrapTwice(StringBuilder builder, String first, String second, String third) {
        appendThree(builder, first, second, third);
        // Returns the builder's full text after the three strings are appended.
        return builder.toString();
    }

    /** Same as {@link ValueHelper#appendUuid}. */
    public static String appendIdAndBuild(StringBuilder builder, UUID value, String suffix) {
        // A null value appends "null", then the suffix follows.
        return appendUuid(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String appendIntToString(StringBuilder builder, int value, String suffix) {
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String appendStringReturn(StringBuilder builder, String first, String second) {
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String appendTextTo(TextView textView, StringBuilder builder, String first, String second, String third) {
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** Same as {@link ValueHelper#appendToBuilder}. */
    public static void appendTo(StringBuilder builder, String suffix, String followup, StringBuilder target) {
        appendToBuilder(builder, suffix, followup, target);
    }

    /** Same as {@link ValueHelper#fieldEquals}. */
    public static boolean fieldEqualsText(Table table, String field, Row row, String value) {
        return fieldEquals(table, field, row, value);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder newBuilderPair2(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double remainder(int f2, int f3, double f4, int f5) {
        // The int arguments widen to double exactly; f4 7.0 and f5 2 give 5.0.
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#subtractDoubles}. */
    public static double fractionRemainder(int f2, int f3, double f4, int f5) {
        // The int and double arguments pick this overload over the all-double fractionRemainder;
        // the result is still f4 − f5.
        return subtractDoubles(f2, f3, f4, f5);
    }

    /** Same as {@link ValueHelper#sumFieldWithDouble}. */
    public static double sumFieldDouble(Table table, String field, Row row, int rowIndex, double value) {
        return sumFieldWithDouble(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#differenceQuotient}. */
    public static int appendPairSum(int multiplier, int a, int b, int divisor) {
        // This four-int appendPairSum appends nothing and returns the integer quotient, while the
        // builder overload appends two strings.
        return differenceQuotient(multiplier, a, b, divisor);
    }

    /** Same as {@link ValueHelper#addFieldDecimal}. */
    public static BigDecimal appendDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        // This five-argument appendDecimal returns field + value and writes to no builder.
        return addFieldDecimal(table, field, row, rowIndex, value);
    }

    /** Same as {@link ValueHelper#newBuilder}. */
    public static StringBuilder startBuilder(String value) {
        return newBuilder(value);
    }

    /** Same as {@link ValueHelper#parseEditDecimalScaled}. */
    public static BigDecimal parseEditDecimal(EditTextDelayOnChanged editTextDelayOnChanged, int scale, int rounding) {
        // The scale and rounding arguments pick this overload over the unscaled parseEditDecimal.
        return parseEditDecimalScaled(editTextDelayOnChanged, scale, rounding);
    }

    /** Same as {@link ValueHelper#setTextWithSelection}. */
    public static void createCounter(EditText editText, String text, int start) {
        // Unlike the two-argument createCounter, this overload only sets text and selection and
        // returns nothing.
        setTextWithSelection(editText, text, start);
    }

    /** Same as {@link ValueHelper#appendTwoReturn}. */
    public static String concatStrings(StringBuilder builder, String first, String second) {
        // This overload changes builder and returns its whole text, unlike the String-only
        // concatStrings.
        return appendTwoReturn(builder, first, second);
    }

    /** Same as {@link ValueHelper#appendFieldSuffixReturn}. */
    public static String appendFieldReturn(Table table, String field, Row row, StringBuilder builder, String suffix) {
        // The five-argument form adds suffix after the field text.
        return appendFieldSuffixReturn(table, field, row, builder, suffix);
    }

    /** c + a * b. */
    public static BigDecimal multiplyAndAdd(BigDecimal a, BigDecimal b, BigDecimal c) {
        // a 2, b 3 and c 1 give 7; the four-argument multiplyAndAdd also adds d.
        return c.add(a.multiply(b));
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String appendTwoReturn(StringBuilder builder, int value, String suffix) {
        // The int overload of appendTwoReturn appends the number, then suffix.
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String appendAndLog(StringBuilder builder, int value, String suffix) {
        // No toast is shown, unlike appendAndLog with two strings.
        return appendIntReturn(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendIntReturn}. */
    public static String concatStringIntString(StringBuilder builder, int value, String suffix) {
        // This overload changes builder and returns its whole text, unlike the String-building
        // concatStringIntString.
        return appendIntReturn(builder, value, suffix);
    }

    /** The value and then the suffix. */
    public static String appendDecimal(BigDecimal value, StringBuilder builder, String suffix) {
        // Argument order picks the overload: value first lands here, builder first lands in the
        // original, and both append the toString form.
        return appendDecimal(builder, value, suffix);
    }

    /** Same as {@link ValueHelper#appendMultiplied}. */
    public static void appendScaled(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        // The product left × right is rescaled, stripped and printed plain.
        appendMultiplied(left, right, places, mode, builder);
    }

    /** Same as {@link ValueHelper#concatIntString}. */
    public static String concatInt(int value, String suffix) {
        return concatIntString(value, suffix);
    }

    /** Same as {@link ValueHelper#uuidFieldEquals}. */
    public static boolean fieldEquals(Table table, String field, Row row, UUID uuid) {
        // A null uuid throws NullPointerException; a null field value gives false.
        return uuidFieldEquals(table, field, row, uuid);
    }

    /** Same as {@link ValueHelper#parseEditIntValue}. */
    public static int parseEditInt(EditText editText) {
        // The untrimmed box text is converted with ConvertUtils.toInt.
        return parseEditIntValue(editText);
    }

    /** The builder's text and the value on the view. */
    public static void setViewConcat(StringBuilder builder, String second, TextView textView) {
        // builder keeps the appended second afterwards, so a later use of it includes second.
        textView.setText(builder.append(second).toString());
    }

    /** Same as {@link ValueHelper#putIntParam}. */
    public static void putUuidParam(int value, JsonObject params, String key) {
        // This int overload adds a JSON number, not a string.
        putIntParam(value, params, key);
    }

    /**
     * Colour comes from context's resources and throws Resources.NotFoundException when colorRes
     * does not exist; a View argument picks the other overload.
     */
    public static void setTextColorFromContext(Context context, int colorRes, TextView textView) {
        textView.setTextColor(context.getResources().getColor(colorRes));
    }

    /** Same as {@link ValueHelper#appendViewTextAndStrings}. */
    public static String appendText(TextView textView, StringBuilder builder, String first, String second, String third) {
        // Appends the view's text and the three strings, then returns the builder's full text.
        return appendViewTextAndStrings(textView, builder, first, second, third);
    }

    /** The layout inflated into the container's parameters, not attached. */
    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup container) {
        return inflateLayout(parent, layoutId, container, false);
    }

    /** Same as {@link ValueHelper#setViewFromField}. */
    public static void bindText(Table table, String field, Row row, TextView textView) {
        setViewFromField(table, field, row, textView);
    }

    /** Same as {@link ValueHelper#setViewConcat}. */
    public static void concatAndSetText(String first, String second, TextView textView) {
        setViewConcat(first, second, textView);
    }

    /** Same as {@link ValueHelper#setCounterSum}. */
    public static void increaseUsage(int base, int delta, SearchHistory counter) {
        // The count is set and then saved on the same counter object.
        setCounterSum(base, delta, counter);
    }

    /** Same as {@link ValueHelper#concatStrings(String, String)} for any text. */
    public static String concatStrings(CharSequence first, String second) {
        // String.valueOf turns a null first into "null". A call with two String arguments still
        // picks the String, String version as the more specific one.
        return concatStrings(String.valueOf(first), second);
    }

    /** Same as {@link ValueHelper#newBuilderThree}. */
    public static StringBuilder newBuilder(String first, String second, String third) {
        return newBuilderThree(first, second, third);
    }

    /** Same as {@link ValueHelper#appendTitleLine}. */
    public static String appendLoggedReturn(String message, String action, StringBuilder builder, String suffix) {
        return appendTitleLine(message, action, builder, suffix);
    }

    /** Same as {@link ValueHelper#appendMultiplied}. */
    public static void appendProductScaled(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        appendMultiplied(left, right, places, mode, builder);
    }

    /** Same as {@link ValueHelper#mapOf}. */
    public static HashMap buildMapPair(String keyA, String valueA, String keyB, String valueB) {
        // If keyA equals keyB, the map keeps only valueB.
        return mapOf(keyA, valueA, keyB, valueB);
    }

    /** Same as {@link ValueHelper#trimmedChangedText}. */
    public static String editTrimmedText(EditTextDelayOnChanged editTextDelayOnChanged) {
        return trimmedChangedText(editTextDelayOnChanged);
    }

    /** Same as {@link ValueHelper#appendFormatAndAdd}. */
    public static int formatAndSum(String format, Object[] args, StringBuilder builder, int base, int delta) {
        return appendFormatAndAdd(format, args, builder, base, delta);
    }

    /** Same as {@link ValueHelper#newBuilderThree}. */
    public static StringBuilder newBuilderOfThree(String first, String second, String third) {
        return newBuilderThree(first, second, third);
    }

    /** Same as {@link ValueHelper#newBuilderPair}. */
    public static StringBuilder newBuilderOfTwo(String first, String second) {
        return newBuilderPair(first, second);
    }

    /** Same as {@link ValueHelper#storeDecimalField}. */
    public static BigDecimal parseEditAndStoreDecimal(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        return storeDecimalField(editTextDelayOnChanged, row, field, value);
    }

    /** Same as {@link ValueHelper#putAndSerializeList}. */
    public static String putAndSerialize(Map map, String key, String value, Map entry) {
        return putAndSerializeList(map, key, value, entry);
    }

    /** Same as {@link ValueHelper#getDouble}. */
    public static BigDecimal readCursorDouble(Cursor cursor, String column) {
        // The result type is BigDecimal, read through readCursorDecimal.
        return getDouble(cursor, column);
    }

    /** Same as {@link ValueHelper#sumDecimalProduct}. */
    public static BigDecimal sumDecimals(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return sumDecimalProduct(a, b, c, d);
    }

    /** Same as {@link ValueHelper#readRecordDecimal}. */
    public static BigDecimal sumTableDecimal(ResultSet resultSet, int tableIndex, String field, String sumField, int scale) {
        // The sum comes from the table at tableIndex via its sumField.
        return readRecordDecimal(resultSet, tableIndex, field, sumField, scale);
    }

    /** Same as {@link ValueHelper#viewEquals}. */
    public static boolean viewTextEquals(TextView textView, String value) {
        return viewEquals(textView, value);
    }

    /** Same as {@link ValueHelper#concatStrings(String, String)} for any text. */
    public static String concatStrings(String first, CharSequence second) {
        // A StringBuilder second argument picks this overload, and its current text is copied; a
        // null second becomes "null".
        return concatStrings(first, String.valueOf(second));
    }
}
