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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers that read fields from Row/Table, EditText or Cursor values, do small numeric
 * steps and build strings. None of them keep state. Each helper works only on the objects passed
 * in, so callers decide which builder, map or view is changed.
 */
public class ValueHelper {

    public static String appendRowText(Row row, String field, StringBuilder builder, String first, String second) {
        String fieldValue = row.getString(row.table.getFieldIndex(field));
        builder.append(UiHelper.sanitizeFileName(fieldValue));
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    public static BigDecimal readRecordDecimal(ResultSet resultSet, int tableIndex, String field, String sumField, int scale) {
        Table table = resultSet.tables.get(tableIndex);
        table.getFieldIndex(field);
        return table.sumField(sumField, scale);
    }

    public static Iterator tableRowIterator(ResultSet resultSet, int tableIndex) {
        return resultSet.tables.get(tableIndex).rows.iterator();
    }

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
     * Maps value linearly: subtract the origin, scale by the factor, then shift by the offset. For
     * example, value 5, origin 2, factor 3 and offset 1 give 10.
     */
    public static float scaleOffset(float value, float origin, float factor, float offset) {
        return (value - origin) * factor + offset;
    }

    public static Object lookupMapEntry(Table table, String field, Row row, HashMap map) {
        UUID keyGuid = row.getUuid(table.getFieldIndex(field));
        return map.get(keyGuid);
    }

    /**
     * Computes c + a*b + d, then intValue drops the fraction toward zero. For example, a=2.5, b=3,
     * c=1, d=0.4 gives 8.9, returned as 8. A sum beyond the int range keeps only the low-order
     * bits, so the result can change sign.
     */
    public static int sumDecimalsToInt(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return c.add(a.multiply(b))
            .add(d)
            .intValue();
    }

    /**
     * Same sum as sumDecimalsToInt but without truncation. The product's scale is the sum of the
     * scales of a and b, so 1.25 * 1.5 gives 1.875.
     */
    public static BigDecimal sumDecimalProduct(BigDecimal a, BigDecimal b, BigDecimal c, BigDecimal d) {
        return c.add(a.multiply(b))
            .add(d);
    }

    public static int parseEditIntValue(EditText editText) {
        // The text is handed to ConvertUtils.toInt unchanged, without trimming.
        return ConvertUtils.toInt(editText.getText().toString());
    }

    public static int parseEditInt(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toInt(editTextDelayOnChanged.getText().toString());
    }

    public static double parseEditDouble(EditText editText) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString())
            .doubleValue();
    }

    public static double parseChangedDouble(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString())
            .doubleValue();
    }

    public static BigDecimal parseChangedDecimal(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString());
    }

    public static String trimmedChangedText(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().trim();
    }

    public static BigDecimal parseTrimmedDecimal(EditText editText) {
        // Trims first, so surrounding spaces do not reach the parser.
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString().trim());
    }

    public static BigDecimal parseEditDecimal(EditText editText) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString());
    }

    /**
     * Empty or unparsable text becomes zero before setScale. The rounding argument is an int
     * BigDecimal rounding constant.
     */
    public static BigDecimal parseEditScaled(EditText editText, int scale, int rounding) {
        return ConvertUtils.toBigDecimalOrZero(editText.getText().toString())
            .setScale(scale, rounding);
    }

    public static BigDecimal parseEditDecimalScaled(EditTextDelayOnChanged editTextDelayOnChanged, int scale, int rounding) {
        return ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText())
            .setScale(scale, rounding);
    }

    public static BigDecimal storeDecimalField(EditTextDelayOnChanged editTextDelayOnChanged, Row row, String field, BigDecimal value) {
        BigDecimal editValue = ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText().toString());
        row.setDecimal(field, value);
        return editValue;
    }

    public static String formatChangedDecimal(EditTextDelayOnChanged editTextDelayOnChanged) {
        return ConvertUtils.formatDecimal(ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText()));
    }

    public static Date parseEditDate(EditText editText) {
        return DateUtils.parseDate(editText.getText().toString());
    }

    /**
     * Result is value minus the field. For example, value 10 and a field of 3.5 give 6.5.
     */
    public static BigDecimal subtractFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.subtract(decimal);
    }

    public static BigDecimal addFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return decimal.add(value);
    }

    public static BigDecimal multiplyFieldDecimal(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return decimal.multiply(value);
    }

    public static BigDecimal multiplyByField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.multiply(decimal);
    }

    public static BigDecimal sumDecimalWithField(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.add(decimal);
    }

    /**
     * The sum value3 + value1*value2 is passed whole to NumberUtils.round2. For example, 1.5 * 2 +
     * 0.25 gives 3.25 before rounding. Rounding happens once on the total, not on the product
     * alone.
     */
    public static BigDecimal roundDecimalSum(BigDecimal value1, BigDecimal value2, BigDecimal value3) {
        BigDecimal decimal = value3.add(value1.multiply(value2));
        return NumberUtils.round2(decimal);
    }

    /**
     * Trailing zeros are kept here: a cell holding 3 at scale 2 prints as "3.00". The rounding
     * argument is an int BigDecimal rounding constant. With the "unnecessary" mode, setScale
     * throws ArithmeticException whenever digits would be lost.
     */
    public static String formatScaledPlain(Row row, int left, int top, int scale, int rounding) {
        return row.getDecimal(left, top)
            .setScale(scale, rounding)
            .toPlainString();
    }

    /**
     * Rounds first, then strips zeros, then prints in plain form. For example, 2.504 at scale 2
     * with half-up rounding gives 2.50, then 2.5, shown as "2.5". A value of 100 strips to 1E+2,
     * so toPlainString is what keeps the output "100" rather than exponent form.
     */
    public static String formatScaledStripped(BigDecimal value, int scale, int rounding) {
        return value.setScale(scale, rounding)
            .stripTrailingZeros()
            .toPlainString();
    }

    /**
     * intValue truncates before multiplying. For example, value 2.9, multiplier 10 and minus 50
     * give 50 - 2*10 = 30, not 21.
     */
    public static int subtractScaledInt(BigDecimal value, int multiplier, int minus) {
        return minus - value.intValue() * multiplier;
    }

    /**
     * The same sum is stored in the row and returned. For example, a max length of 12 plus 1
     * stores 13.
     */
    public static int addAndStoreField(Table table, String field, int addOne, Row row, String resultField) {
        int maxLength = table.getMaxLength(field) + addOne;
        row.setInt(resultField, maxLength);
        return maxLength;
    }

    public static int readFieldPlus(Table table, String field, Row row, int delta) {
        int intField = row.getInt(table.getFieldIndex(field));
        return intField + delta;
    }

    /**
     * Positive when value is greater than the field, negative when smaller. compareTo ignores
     * scale, so 2.0 and 2.00 compare as 0.
     */
    public static int compareFieldTo(Table table, String field, Row row, int rowIndex, BigDecimal value) {
        BigDecimal decimal = row.getDecimal(table.getFieldIndex(field), rowIndex);
        return value.compareTo(decimal);
    }

    /**
     * The sign follows the field's UUID relative to the target. A null field value throws.
     */
    public static int compareUuidField(Table table, String field, Row row, UUID targetUuid) {
        UUID uuid = row.getUuid(table.getFieldIndex(field));
        return uuid.compareTo(targetUuid);
    }

    /**
     * For example, a=3, b=7 and base 1 give |-4| + 1 = 5. The order of a and b does not change the
     * result.
     */
    public static int absDiffPlus(int a, int b, int base) {
        int sum = a - b;
        return Math.abs(sum) + base;
    }

    /**
     * Integer division truncates toward zero. For example, multiplier 3, a=4, b=20 and divisor 5
     * give (20 - 12) / 5 = 1. A divisor of 0 throws ArithmeticException.
     */
    public static int differenceQuotient(int multiplier, int a, int b, int divisor) {
        int product = multiplier * a;
        return (b - product) / divisor;
    }

    /**
     * Multiplying before dividing keeps the remainder's share. For example, total 10, used 3, step
     * 5 and divisor 2 give 35 / 2 = 17, while dividing first would give 3 * 5 = 15. A divisor of 0
     * throws.
     */
    public static int scaledDifference(int total, int used, int step, int divisor) {
        int diff = total - used;
        return diff * step / divisor;
    }

    public static int addItemAndSum(String item, List list, int base, int delta) {
        list.add(new Field2(item));
        return base + delta;
    }

    public static int appendFormatAndAdd(String format, Object[] args, StringBuilder builder, int base, int delta) {
        builder.append(String.format(format, args));
        return base + delta;
    }

    public static int appendPairSum(StringBuilder builder, String first, String second, int base, int delta) {
        builder.append(first);
        builder.append(second);
        return base + delta;
    }

    /**
     * The length is counted after trimming, so text made only of spaces counts as 0.
     */
    public static int editTrimmedLength(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().trim().length();
    }

    /**
     * Also false when the path exists but cannot be accessed.
     */
    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static Settings2 createQuery(String left, String right) {
        ArchiveDownloader query = new ArchiveDownloader();
        return query.fetchPartitionedFile(left, right);
    }

    /**
     * The source is trimmed before the replace. For example, "  -  " with target "-" and
     * replacement "" gives "", which is blank. A null source throws.
     */
    public static boolean isBlankAfterReplace(String source, String target, String replacement) {
        String replaced = source.trim().replace(target, replacement);
        return TextUtils.isEmpty(replaced);
    }

    public static String concatWithFragment(String prefix, Fragment fragment, String suffix) {
        return prefix + fragment + suffix;
    }

    /**
     * The text of first is written into second twice, once before a and once before b. first
     * itself is never changed.
     */
    public static String appendDoubleBuilder(StringBuilder first, StringBuilder second, String a, String b) {
        second.append(first.toString());
        second.append(a);
        second.append(first.toString());
        second.append(b);
        return second.toString();
    }

    public static String appendDecimal(StringBuilder builder, BigDecimal value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendUuid(StringBuilder builder, UUID value, String suffix) {
        builder.append(value);
        builder.append(suffix);
        return builder.toString();
    }

    public static String appendPlainDecimal(BigDecimal value, StringBuilder builder) {
        builder.append(value.toPlainString());
        return builder.toString();
    }

    public static String putAndSerializeList(Map map, String key, String value, Map entry) {
        map.put(key, value);
        ArrayList list = new ArrayList();
        list.add(entry);
        return JsonUtil.toJson(list);
    }

    public static String appendUuidString(UUID value, StringBuilder builder) {
        builder.append(value.toString());
        return builder.toString();
    }

    public static String appendParserPosition(XmlPullParser parser, StringBuilder builder, String suffix) {
        builder.append(parser.getPositionDescription());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuilder buildMixedString(String prefix, int value, String middle, int other, String suffix) {
        return new StringBuilder().append(prefix)
            .append(value)
            .append(middle)
            .append(other)
            .append(suffix);
    }

    public static StringBuilder newBuilder(String value) {
        return new StringBuilder().append(value);
    }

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
     * The filled builder's text goes into output, and a fresh, empty builder is returned. Callers
     * must continue with the returned builder; the old one still holds the flushed text.
     */
    public static StringBuilder flushAndReset(StringBuilder builder, String prefix, String middle, String suffix, ArrayList output) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(suffix);
        output.add(builder.toString());
        return new StringBuilder();
    }

    /**
     * The finished line goes into output. The returned builder already starts with prefix +
     * suffix, so it is ready for the next line.
     */
    public static StringBuilder flushToListAndNew(StringBuilder builder, String value, ArrayList output, String prefix, String suffix) {
        builder.append(value);
        output.add(builder.toString());
        return new StringBuilder().append(prefix)
            .append(suffix);
    }

    public static HashMap mapOf(String keyA, String valueA, String keyB, String valueB) {
        HashMap map = new HashMap();
        map.put(keyA, valueA);
        map.put(keyB, valueB);
        return map;
    }

    public static HashMap newLoggedMap(String message) {
        UiHelper.showProgress(message);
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
     * getColumnIndex returns -1 for an unknown column, and getString then throws. The cursor must
     * already be on a row. The other cursor readers below follow the same rule.
     */
    public static Date readCursorDate(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.parseDate(value);
    }

    public static BigDecimal readCursorDecimal(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        // A missing or unparsable value becomes zero through toBigDecimalOrZero rather than
        // throwing.
        return ConvertUtils.toBigDecimalOrZero(value);
    }

    public static int readCursorInt(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toInt(value);
    }

    public static UUID readCursorUuid(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toUuid(value);
    }

    public static boolean readCursorBoolean(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndex(column));
        return ConvertUtils.toBoolean(value);
    }

    public static boolean editEquals(EditText editText, String value) {
        return editText.getText().toString().equals(value);
    }

    public static boolean viewEquals(TextView textView, String value) {
        return textView.getText().toString().equals(value);
    }

    /**
     * Not trimmed: a single space counts as not empty.
     */
    public static boolean editIsBlank(EditTextDelayOnChanged editTextDelayOnChanged) {
        return editTextDelayOnChanged.getText().toString().isEmpty();
    }

    public static boolean editIsEmpty(EditText editText) {
        return editText.getText().toString().isEmpty();
    }

    /**
     * Calls equals on the field value, so a null field value throws NullPointerException.
     * fieldEqualsReversed returns false instead.
     */
    public static boolean fieldEquals(Table table, String field, Row row, String value) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        return fieldValue.equals(value);
    }

    /**
     * The expected value is the receiver, so a null field value gives false. A null expected value
     * throws.
     */
    public static boolean fieldEqualsReversed(Table table, String field, Row row, String expected) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        return expected.equals(fieldValue);
    }

    /**
     * A null UUID in the field throws here. uuidFieldEquals puts the argument first instead.
     */
    public static boolean fieldUuidEquals(Table table, String field, Row row, UUID uuid) {
        UUID fieldUuid = row.getUuid(table.getFieldIndex(field));
        return fieldUuid.equals(uuid);
    }

    /**
     * The argument is the receiver, so a null field value gives false, but a null uuid argument
     * throws.
     */
    public static boolean uuidFieldEquals(Table table, String field, Row row, UUID uuid) {
        UUID fieldUuid = row.getUuid(table.getFieldIndex(field));
        return uuid.equals(fieldUuid);
    }

    public static String concatIntString(int value, String suffix) {
        return value + suffix;
    }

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

    public static String concatPair(String first, String second) {
        return new StringBuilder(first).append(second)
            .toString();
    }

    public static String appendViewTextAndStrings(TextView textView, StringBuilder builder, String first, String second, String third) {
        builder.append(textView.getText().toString());
        builder.append(first);
        builder.append(second);
        builder.append(third);
        return builder.toString();
    }

    public static String appendViewSummary(RecyclerView recyclerView, StringBuilder builder) {
        builder.append(recyclerView);
        return builder.toString();
    }

    public static String appendEditText(EditTextDelayOnChanged editTextDelayOnChanged, StringBuilder builder, String suffix) {
        builder.append(editTextDelayOnChanged.getText().toString());
        builder.append(suffix);
        return builder.toString();
    }

    public static String addEditToDecimalString(EditTextDelayOnChanged editTextDelayOnChanged, BigDecimal value) {
        // Empty or unparsable edit text counts as zero, so the result is then just value.
        BigDecimal editValue = ConvertUtils.toBigDecimalOrZero(editTextDelayOnChanged.getText());
        BigDecimal sum = value.add(editValue);
        return ConvertUtils.formatDecimal(sum);
    }

    /**
     * A null message is appended as the text "null".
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
     * Same rounding, stripping and plain printing as formatScaledStripped, written into the
     * builder followed by the suffix.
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
     * intValue drops the fraction, so 12.9 is written as "12".
     */
    public static String appendIntValue(BigDecimal value, StringBuilder builder, String suffix) {
        builder.append(value.intValue());
        builder.append(suffix);
        return builder.toString();
    }

    public static StringBuffer newStringBuffer(String value) {
        return new StringBuffer().append(value);
    }

    public static IntentFilter newEmptyIntentFilter() {
        Object intentFilter = new HashMap();
        return new IntentFilter();
    }

    public static Bundle singleStringBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    /**
     * The inflater takes the parent's context, so the inflated view gets the parent's theme. The
     * container may be a different group than the parent. With attachToRoot true, the result is
     * the container, not the new view.
     */
    public static View inflateLayout(ViewGroup parent, int layoutId, ViewGroup container, boolean attachToRoot) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return inflater.inflate(layoutId, container, attachToRoot);
    }

    /**
     * The two-argument inflate attaches to the container whenever the container is not null, and
     * then returns the container rather than the inflated view.
     */
    public static View inflateLayoutFor(SuperSwipeRefreshLayout layout, int layoutId, ViewGroup container) {
        LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        return inflater.inflate(layoutId, container);
    }

    /**
     * The identifier is looked up in the system resources only, so names from the app's own
     * resources are not found. getIdentifier returns 0 when nothing matches, and the lookup in the
     * picker then finds no view.
     */
    public static View findViewByResourceName(String name, String type, String packageName, DatePicker datePicker) {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier(name, type, packageName);
        return datePicker.findViewById(id);
    }

    public static RuntimeRemoteException wrapRemoteException(RemoteException base, String type, String action, RemoteException cause) {
        cm.a(base, type, action);
        return new RuntimeRemoteException(cause);
    }

    public static SearchHistory createCounter(EditTextDelayOnChanged editTextDelayOnChanged, String source) {
        // The keyword is trimmed before the lookup, so spaces around it do not change the match.
        String keyword = editTextDelayOnChanged.getText().toString().trim();
        return SearchHistory.findByKeyword(keyword, source);
    }

    /**
     * Unboxing a null base throws NullPointerException.
     */
    public static Integer addBoxed(Integer base, int delta) {
        int total = base.intValue() + delta;
        return Integer.valueOf(total);
    }

    /**
     * Counts from the end: reverseIndex 1 is the last item. A reverseIndex of 0 or one larger than
     * the list size gives an index outside the list, and get throws IndexOutOfBoundsException.
     */
    public static Object fromEnd(List items, int reverseIndex) {
        int index = items.size() - reverseIndex;
        return items.get(index);
    }

    public static void setTextSum(int base, int delta, TextView textView) {
        int total = base + delta;
        textView.setText(String.valueOf(total));
    }

    /**
     * The use count is set before save, so the saved record holds the new total.
     */
    public static void setCounterSum(int base, int delta, SearchHistory counter) {
        int total = base + delta;
        counter.setUseCount(total);
        counter.save();
    }

    public static void putIntParam(int value, JsonObject params, String key) {
        params.addProperty(key, Integer.valueOf(value));
    }

    public static void setLinearLayout(int orientation, boolean reverse, DelayBindRecyclerView recyclerView) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), orientation, reverse);
        recyclerView.setLayoutManager(layoutManager);
    }

    /**
     * The timestamp is read at call time and stored under timeKey next to the value.
     */
    public static void putValuesWithTime(ContentValues values, String key, String value, String timeKey) {
        values.put(key, value);
        values.put(timeKey, DateUtils.getNowDateTime());
    }

    public static void setTextColorRes(Context context, int colorRes, TextView textView) {
        int color = context.getResources().getColor(colorRes);
        textView.setTextColor(color);
    }

    /**
     * toPlainString keeps the bundle text free of exponents: a value of 1E+3 is stored as "1000".
     */
    public static void putBundleDecimal(Bundle bundle, String firstKey, String firstValue, BigDecimal value, String valueKey) {
        bundle.putString(firstKey, firstValue);
        bundle.putString(valueKey, value.toPlainString());
    }

    /**
     * Selects from start to the end of the new text. A start greater than the text length is
     * outside the text, and setSelection throws IndexOutOfBoundsException.
     */
    public static void setTextWithSelection(EditText editText, String text, int start) {
        editText.setText(text);
        editText.setSelection(start, text.length());
    }

    public static void copyBuilderToEdit(EditText editText, StringBuilder builder, String suffix, EditText target) {
        builder.append(editText.getText().toString());
        builder.append(suffix);
        target.setText(builder.toString());
    }

    public static void appendFieldText(Table table, String field, Row row, StringBuilder builder) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
    }

    public static void appendFieldAndShow(Table table, String field, Row row, StringBuilder builder, TextView textView) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        textView.setText(builder.toString());
    }

    public static void appendFieldWithSuffix(Table table, String field, Row row, StringBuilder builder, String suffix) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        builder.append(fieldValue);
        builder.append(suffix);
    }

    /**
     * Only configures the given option object. The settings take effect when that option is handed
     * to a location client.
     */
    public static void configureLocationOption(AMapLocationClientOption option, AMapLocationClientOption.AMapLocationMode mode, boolean needAddress, boolean wifiActiveScan, boolean sensorEnable) {
        option.setLocationMode(mode);
        option.setNeedAddress(needAddress);
        option.setWifiActiveScan(wifiActiveScan);
        option.setSensorEnable(sensorEnable);
    }

    public static void commitFragment(FragmentManager manager, int container, PopupCategoryFragment fragment) {
        manager.beginTransaction().add(container, fragment).commitAllowingStateLoss();
    }

    public static void setViewFromField(Table table, String field, Row row, TextView textView) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        textView.setText(fieldValue);
    }

    public static void setEditFromField(Table table, String field, Row row, EditText editText) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        editText.setText(fieldValue);
    }

    public static void setUnitFromField(Table table, String field, Row row, StatisticsQuantityView view) {
        String unitValue = row.getString(table.getFieldIndex(field));
        view.setSmallUnitName(unitValue);
    }

    public static void setValueFromField(Table table, String field, Row row, StatisticsQuantityView view) {
        String value = row.getString(table.getFieldIndex(field));
        view.setSmallValue(value);
    }

    public static void setProgressFromField(Table table, String field, Row row, SalesSummaryFragment fragment, int tag) {
        int value = row.getInt(table.getFieldIndex(field));
        fragment.updateSection(value, tag);
    }

    public static void putFieldContent(Table table, String field, Row row, ContentValues values, String key) {
        String fieldValue = row.getString(table.getFieldIndex(field));
        values.put(key, fieldValue);
    }

    public static void putFieldIntBundle(Table table, String field, Row row, Bundle bundle, String key) {
        int fieldValue = row.getInt(table.getFieldIndex(field));
        bundle.putInt(key, fieldValue);
    }

    public static void putDecimalParam(BigDecimal value, JsonObject params, String key) {
        String stringValue = value.toPlainString();
        params.addProperty(key, stringValue);
    }

    public static void appendLogged(String message, String action, StringBuilder builder, String suffix) {
        String finalMessage = UiUtils.centerTextWith(message, action);
        builder.append(finalMessage);
        builder.append(suffix);
    }

    public static void appendLoggedAndCopy(String message, String action, StringBuilder builder, String suffix, StringBuilder target) {
        String finalMessage = UiUtils.centerTextWith(message, action);
        builder.append(finalMessage);
        builder.append(suffix);
        target.append(builder.toString());
    }

    public static void appendStripped(BigDecimal value, StringBuilder builder, String suffix) {
        BigDecimal stripped = value.stripTrailingZeros();
        builder.append(stripped.toPlainString());
        builder.append(suffix);
    }

    public static void logInfoWithError(String message, Throwable throwable, String tag) {
        StringBuilder buffer = new StringBuilder(message);
        // Appending a Throwable writes its toString, which is the class name and message, with no
        // stack trace.
        buffer.append(throwable);
        Logger.ii(tag, buffer.toString());
    }

    public static void logWarning(String message, Throwable throwable, String tag) {
        StringBuilder buffer = new StringBuilder(message);
        buffer.append(throwable);
        Logger.w(tag, buffer.toString());
    }

    public static void markFourFields(Table table, String first, String second, String third, String fourth) {
        table.addField(first);
        table.addField(second);
        table.addField(third);
        table.addField(fourth);
    }

    public static void putUuidValues(UUID value, ContentValues values, String key, String field, String suffix) {
        values.put(key, value.toString());
        values.put(field, suffix);
    }

    /**
     * Trailing zeros are kept: 5 at scale 2 shows as "5.00".
     */
    public static void setEditScaled(BigDecimal value, int scale, int rounding, EditText editText) {
        String formatted = value.setScale(scale, rounding)
            .toPlainString();
        editText.setText(formatted);
    }

    public static void setChangedScaled(BigDecimal value, int scale, int rounding, EditTextDelayOnChanged editTextDelayOnChanged) {
        String stringValue = ConvertUtils.formatDecimal(value.setScale(scale, rounding));
        editTextDelayOnChanged.setText(stringValue);
    }

    public static void appendScaled(BigDecimal value, int scale, int rounding, StringBuilder builder, String suffix) {
        builder.append(value.setScale(scale, rounding)
            .toPlainString());
        builder.append(suffix);
    }

    public static void putUuidParam(UUID value, JsonObject params, String key) {
        String stringValue = value.toString();
        params.addProperty(key, stringValue);
    }

    public static void setTextColorFromContext(StockCheckItemView2 itemView, int colorRes, TextView textView) {
        int color = itemView.getResources().getColor(colorRes);
        textView.setTextColor(color);
    }

    public static void appendWithChar(StringBuilder builder, String prefix, char middle, String suffix) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(suffix);
    }

    public static void appendAndShow(StringBuilder builder, String suffix, TextView textView) {
        builder.append(suffix);
        textView.setText(builder.toString());
    }

    public static void appendAndLog(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        UiUtils.showToast(builder.toString());
    }

    public static void logConcat(String prefix, int value, String suffix) {
        UiUtils.showToast(prefix + value + suffix);
    }

    public static void setViewConcat(String first, String second, TextView textView) {
        textView.setText(first + second);
    }

    public static void appendThree(StringBuilder builder, String first, String second, String third) {
        builder.append(first);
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
        builder.append(first + second + third);
    }

    public static void appendToBuilder(StringBuilder builder, String suffix, String followup, StringBuilder target) {
        builder.append(suffix);
        builder.append(followup);
        target.append(builder.toString());
    }

    public static void putUuidMapAndList(UUID uuid, Map map, String key, List list, Map entry) {
        String stringValue = uuid.toString();
        map.put(key, stringValue);
        list.add(entry);
    }

    public static void appendDecimalPart(StringBuilder builder, String prefix, String middle, BigDecimal value, String suffix) {
        builder.append(prefix);
        builder.append(middle);
        builder.append(value.toPlainString());
        builder.append(suffix);
    }

    public static void reportAppend(StringBuilder builder, int value, String destination) {
        builder.append(value);
        String report = builder.toString();
        SalesQueries.writeLog(destination, report);
    }

    public static void putBoolParam(boolean value, JsonObject params, String key) {
        params.addProperty(key, ConvertUtils.boolToString(value));
    }

    public static void appendBoolean(boolean value, StringBuilder builder, String first, String second) {
        builder.append(String.valueOf(value));
        builder.append(first);
        builder.append(second);
    }

    public static void appendIntStrings(StringBuilder builder, int value, String first, String second) {
        builder.append(value);
        builder.append(first);
        builder.append(second);
    }

    public static void appendToList(StringBuilder builder, String suffix, ArrayList list) {
        builder.append(suffix);
        list.add(builder.toString());
    }

    /**
     * getMessage can be null, in which case the text "null" is appended.
     */
    public static void logErrorMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ee(tag, builder.toString());
    }

    public static void logWarningMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ww(tag, builder.toString());
    }

    public static void logInfoMessage(Throwable throwable, StringBuilder builder, String tag) {
        String message = throwable.getMessage();
        builder.append(message);
        Logger.ii(tag, builder.toString());
    }

    /**
     * Stripping trailing zeros shows 1.500 as "1.5". toPlainString keeps a value such as 100 from
     * appearing as 1E+2.
     */
    public static void setEditStripped(BigDecimal value, EditText editText) {
        String normalized = value.stripTrailingZeros()
            .toPlainString();
        editText.setText(normalized);
    }

    public static void setEditRounded(BigDecimal value, int places, RoundingMode mode, EditText editText) {
        String rounded = value.setScale(places, mode)
            .toPlainString();
        editText.setText(rounded);
    }

    public static void setViewRounded(BigDecimal value, int places, RoundingMode mode, TextView textView) {
        String rounded = value.setScale(places, mode)
            .toPlainString();
        textView.setText(rounded);
    }

    /**
     * Uses toString, not toPlainString, so negative places give exponent form. For example, 1234
     * at places -2 prints as "1.2E+3".
     */
    public static void appendRounded(BigDecimal value, int places, RoundingMode mode, StringBuilder builder, String suffix) {
        builder.append(value.setScale(places, mode)
            .toString());
        builder.append(suffix);
    }

    /**
     * The product's scale is the sum of the inputs' scales before it is rounded to places. For
     * example, 1.25 * 4.0 = 5.000 rounds and strips to "5".
     */
    public static void appendMultiplied(BigDecimal left, BigDecimal right, int places, int mode, StringBuilder builder) {
        BigDecimal product = left.multiply(right);
        String normalized = product.setScale(places, mode)
            .stripTrailingZeros()
            .toPlainString();
        builder.append(normalized);
    }

    public static void putDateParam(Date value, JsonObject params, String key) {
        String formatted = DateUtils.formatDateTime(value);
        params.addProperty(key, formatted);
    }

    public static double getDouble(Cursor cursor, String column) {
        return cursor.getDouble(cursor.getColumnIndex(column));
    }

    public static String getViewText(TextView textView) {
        return textView.getText().toString();
    }

    /** A toast of the text with the number in the middle. */
    public static void showConcatToast(String prefix, int value, String suffix) {
        UiUtils.showToast(prefix + value + suffix);
    }
}
