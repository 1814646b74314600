/*
 * Holds rows of values against an ordered set of named, typed fields, and offers lookup,
 * filtering, summing, copying and sorting over them. Fields live in two maps kept in step, by
 * lowercase name and by index. Each row's value array is indexed the same way, so all fields
 * should be added before rows are created with newRow. Rows from another table are copied into
 * this one's layout by name on addRow and insertRow. Text compares use one shared Chinese-locale
 * collator.
 */
package app.data;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.RecordComparator;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Table implements Cloneable, Serializable {
    public List<Row> rows = new ArrayList<>();
    public Map<String, Field2> fieldMap = new LinkedHashMap<>();
    /**
     * Maps index to field and is filled together with fieldMap; Row.getValue and setValue read it.
     */
    public Map<Integer, Field2> fieldIndexMap = new LinkedHashMap<>();
    public ResultSet resultSet = null;
    public String name;
    public Map<String, Object> extras = new HashMap<>(1);
    /**
     * Cache for getFields, reset to null whenever a field is added.
     */
    public List<Field2> sortedFields = null;
    public List<String> fieldNames = new ArrayList<>();
    /**
     * Static, so it is shared by every table.
     */
    public static Collator collator = Collator.getInstance(Locale.CHINA); //比较中文字符;

    public Field2 getField(int fieldIndex) {
        return this.fieldIndexMap.get(fieldIndex);
    }

    public void addFields(List<String> fieldNames) {
        for (String fieldName : fieldNames) {
            this.addField(fieldName);
        }
    }

    public Field2 getField(String fieldName) {
        // Lookup lowercases the name, so only lowercase keys are reachable. An unknown name throws
        // a RuntimeException rather than returning null.
        Field2 field = this.fieldMap.get(fieldName.toLowerCase());
        if (field == null) {
            throw new RuntimeException(ValueHelper.concatThree("未找到字段 ",fieldName,"   的定义"));
        }
        return field;
    }

    public Row getRow(int rowIndex) {
        return this.rows.get(rowIndex);
    }

    public List<String> getFieldNames() {
        return this.fieldNames;
    }

    public final int compareText(String p1, String p2) {
        // Both sides are lowercased and trimmed first; a null string throws.
        return collator.compare(p1.toLowerCase().trim(), p2.toLowerCase().trim());
    }

    public Field2 addField(Field2 field) {
        // The duplicate check and the stored key use the name exactly as given, unlike the String
        // overloads, which lowercase it first.
        if (this.fieldMap.containsKey(field.name)) {
            throw new RuntimeException(ValueHelper.appendAndBuild(ValueHelper.newBuilder("字段名【"),field.name,"】在表结构中重复。"));
        }
        // The new field's index is the field count before it, so indexes run 0, 1, 2 ... in
        // insertion order.
        field.index = this.fieldMap.size();
        this.fieldMap.put(field.name, field);
        this.fieldIndexMap.put(field.index, field);
        fieldNames.add(field.name);
        this.sortedFields = null;
        return field;
    }

    public void addRows(List<Row> rows) {
        for (Row row : rows) {
            this.addRow(row);
        }
    }

    public Row copyRow(Row row) {
        // Fields are read from the source row by name, so the source must have every field of this
        // table or getField throws. Values pass through getString and setValue, so they arrive as
        // text converted by this table's field types, e.g. a Boolean "true" becomes "1".
        Row newRow = this.newRow();
        for (Field2 f : newRow.getTable().getFields()) {
            newRow.setValue(f.index, row.getString(f.name));
        }

        // 复制附加数据
        for (String k : row.extras.keySet()) {
            // Extra values are shared with the source row, not copied.
            Object o = row.getExtra(k);
            newRow.extras.put(k, o);
        }
        // The new row is not added to rows; addRow or insertRow does that.
        return newRow;
    }

    public int getFieldIndex(String fieldName) {
        return this.getField(fieldName.toLowerCase()).index;
    }

    public List<Field2> getFields() {
        // Cached on first call; the cache is rebuilt after a field is added.
        if (this.sortedFields == null) {
            this.sortedFields = new ArrayList<>();
            this.sortedFields.addAll(fieldMap.values());
        }
        return this.sortedFields;
    }

    public List<Row> getRows() {
        return rows;
    }

    public Table clone() {
        // Field defaults, extras and the resultSet link are not carried over; each row is copied
        // as text through copyRow.
        Table copy = new Table();
        copy.setName(this.name);
        for (Field2 f : this.getFields()) {
            copy.addField(new Field2(f.name, f.type, f.order));
        }

        for (Row r : this.rows) {
            Row _r = copy.copyRow(r);
            copy.addRow(_r);
        }
        return copy;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the largest getInt value among the rows, not a text length; it gives 0 for no rows
     * or when all values are negative.
     */
    public int getMaxLength(String fieldName) {
        int fareIdx = this.getFieldIndex(fieldName);
        int max = 0;

        for (Row r : this.rows) {
            int len = r.getInt(fareIdx);
            if (len > max) {
                max = len;
            }
        }
        return max;
    }

    public Row newRow() {
        Row newRow = new Row();
        newRow.table = this;
        // Sized to the current field count; fields added afterwards have no slot in this row.
        newRow.values = new Object[this.getFieldCount()];
        return newRow;
    }

    public int getFieldCount() {
        return this.fieldMap.size();
    }

    public boolean hasField(String fieldName) {
        return this.fieldMap.containsKey(fieldName.toLowerCase());
    }

    public BigDecimal sumField(String fieldName) {
        int fareIdx = this.getFieldIndex(fieldName);
        return this.sumField(fieldName, -1);
    }

    /**
     * An empty table returns zero before the field is looked up. Each row is rounded before
     * summing: two rows of "1.005" with digits 2 give 1.01 + 1.01 = 2.02, where rounding the total
     * would give 2.01.
     */
    public BigDecimal sumField(String fieldName, int digits) {
        if (this.rows.size() <= 0) {
            return BigDecimal.ZERO;
        }
        int fareIdx = this.getFieldIndex(fieldName);
        BigDecimal sum = BigDecimal.ZERO;

        for (Row r : this.rows) {
            sum = sum.add(r.getDecimal(fareIdx, digits));
        }
        return sum;
    }

    public BigDecimal sumWhere(String fieldName, String queryFieldName, Object fieldValue) {
        int fareIdx = this.getFieldIndex(fieldName);
        int queryIdx = this.getFieldIndex(queryFieldName);

        BigDecimal amount = new BigDecimal(0);
        for (Row r : this.rows) {
            // equalsValue compares text without regard to case, and compares by type for UUID,
            // Date and BigDecimal arguments.
            if (r.equalsValue(queryIdx, fieldValue)) {
                amount = amount.add(r.getDecimal(fareIdx, -1));
            }
        }
        return amount;
    }

    public BigDecimal sumWhere(String fieldName, String queryFieldName, Object fieldValue, String queryFieldName2, Object fieldValue2) {
        int amountFieldIndex = this.getFieldIndex(fieldName);
        int queryIndex = this.getFieldIndex(queryFieldName);
        int queryIndex2 = this.getFieldIndex(queryFieldName2);


        BigDecimal amount = new BigDecimal(0);
        for (Row r : this.rows) {
            // A row counts only if both conditions hold.
            if (r.equalsValue(queryIndex, fieldValue) && r.equalsValue(queryIndex2, fieldValue2)) {
                amount = amount.add(r.getDecimal(amountFieldIndex, -1));
            }
        }
        return amount;
    }

    public Field2 addField(String fieldName) {
        Field2 field = new Field2(this);
        field.name = fieldName.toLowerCase();
        this.addField(field);
        return field;
    }

    public Field2 addField(String fieldName, ColumnType columnType) {
        Field2 field = new Field2(this);
        field.name = fieldName.toLowerCase();
        field.type = columnType;
        this.addField(field);
        return field;
    }

    public List<Row> findRows(String fieldName, Object fieldValue) {
        int fieldIndex = this.getFieldIndex(fieldName);
        List<Row> finds = new ArrayList<Row>();

        for (Row r : this.rows) {
            // Exact, case-sensitive text match against fieldValue.toString(); a null fieldValue
            // throws.
            if (r.getString(fieldIndex).equals(fieldValue.toString())) {
                finds.add(r);
            }
        }
        return finds;
    }

    public List<Row> excludeRows(String fieldName, Object excludeValue) {
        int fieldIndex = this.getFieldIndex(fieldName);
        List<Row> finds = new ArrayList<>();

        for (Row r : this.rows) {
            // Keeps the rows that findRows would leave out.
            if (!r.getString(fieldIndex).equals(excludeValue.toString())) {
                finds.add(r);
            }
        }
        return finds;
    }

    public Row findRow(String fieldName, String fieldValue) {
        for (int ri = 0; ri < this.rows.size(); ri++) {
            Row r = this.rows.get(ri);
            // Case-insensitive; the first match wins, and null is returned when none matches.
            if (r.getString(r.table.getFieldIndex(fieldName)).toLowerCase().equals(fieldValue.toLowerCase())) {
                return r;
            }
        }
        return null;
    }

    public int indexOfRow(Row row) {
        return this.rows.indexOf(row);
    }

    public int getRowCount() {
        return this.rows.size();
    }

    public Row addRow(Row row) {
        // A row of another table is copied by field name into this table's layout; the returned
        // row is the one actually stored.
        if (row.getTable() != this) {
            row = copyRow(row);
        }
        this.rows.add(row);
        return row;
    }

    public Row removeRow(int index) {
        return this.rows.remove(index);
    }

    public Row insertRow(Row row, int index) {
        // A foreign row is stored as a copy, but the argument, not the stored copy, is returned.
        if (row.getTable() != this) {
            this.rows.add(index, copyRow(row));
        } else {
            this.rows.add(index, row);
        }
        return row;
    }

    public Table orderBy(String expression) {
        try {
            // Any exception, such as an unknown field name, is printed and turns the result into
            // null.
            this.sortRows(expression);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }

    public final List<Row> sortRows(String expression) {
        Row fr, nr;
        int ret;
        // E.g. "t.Amount desc, name" is lowercased and split at commas, and each part is split at
        // whitespace into a field name and an optional direction.
        expression = expression == null ? "" : expression;
        expression = expression.trim().toLowerCase();
        if (!expression.isEmpty()) {
            String[] fields = expression.split(",");
            // Exchange sort: each position is compared with every later one and rows are swapped
            // in place, so comparisons grow with the square of the row count.
            for (int firstItem = 0; firstItem < this.rows.size() - 1; firstItem++) {
                fr = this.rows.get(firstItem);
                for (int nextItem = firstItem + 1; nextItem < this.rows.size(); nextItem++) {
                    nr = this.rows.get(nextItem);
                    boolean negative = false;
                    for (String field : fields) {
                        ret = 0;
                        String[] sortSegments = field.trim().split("\\s+");

                        // 去掉表名前缀
                        String fieldName = sortSegments[0];
                        // A table prefix is cut at the first dot, so "t.amount" reads the field
                        // amount; a leading dot is kept as part of the name.
                        if (fieldName.indexOf(".") > 0) {
                            fieldName = fieldName.substring(fieldName.indexOf(".") + 1);
                        }
                        sortSegments[0] = fieldName;

                        fieldName = sortSegments[0];
                        // Int, Double and Float compare as numbers. String, UUID and every other
                        // type except Date compare as collated text, so BigDecimal values (as
                        // Cursor FLOAT columns get) order "10" before "9".
                        switch (this.getField(fieldName).type) {
                            case Int:
                            case Double:
                            case Float:
                                double fv = fr.getDouble(
                                        fr.getTable().getFieldIndex(fieldName), -1
                                );
                                double nv = nr.getDouble(
                                        nr.getTable().getFieldIndex(fieldName), -1
                                );
                                ret = fv > nv ? 1 : fv < nv ? -1 : 0;
                                break;
                            case String:
                            case UUID:
                                ret = this.compareText(
                                        fr.getString(fr.getTable().getFieldIndex(fieldName)),
                                        nr.getString(nr.getTable().getFieldIndex(fieldName))
                                );
                                break;
                            case Date:
                                Date fv2 = fr.getDate(fr.getTable().getFieldIndex(fieldName));
                                Date nv2 = nr.getDate(nr.getTable().getFieldIndex(fieldName));
                                ret = DateUtils.compareDateTime(fv2, nv2);
                                break;
                            default:
                                ret = this.compareText(
                                        fr.getString(fr.getTable().getFieldIndex(fieldName)),
                                        nr.getString(nr.getTable().getFieldIndex(fieldName))
                                );
                                break;
                        }
                        // Equal values fall through to the next sort field.
                        if (ret == 0) {
                            continue;
                        }

                        // With no direction or "asc", a pair is swapped when the first is greater;
                        // any other word, such as "desc", swaps it when the first is smaller.
                        negative = sortSegments.length == 1 || sortSegments[1].toLowerCase().equals("asc") ? ret > 0 : ret < 0;
                        break;
                    }
                    if (negative) {
                        this.rows.set(firstItem, nr);
                        this.rows.set(nextItem, fr);
                        // fr must follow the swap so that later comparisons use the row now at
                        // firstItem.
                        fr = nr;
                    }
                }
            }
        }
        return this.rows;
    }

    public Table sort(Field2... fields) {
        try {
            // Collections.sort keeps rows that compare equal in their order; any exception is
            // printed and makes the result null.
            Collections.sort(this.rows, new RecordComparator(fields));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }
}
