/*
 * Groups Tables loaded either from a JSON object of row arrays or from an Android Cursor, and
 * answers row and table counts across them. Each table added through addTable gets a
 * back-reference to this set. JSON loading stores every value as text in String fields. Cursor
 * loading types the columns from the first row and closes the cursor when done.
 */
package app.data;

import android.database.Cursor;

import app.util.bind.ValueHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResultSet implements Serializable {
    public List<Table> tables = new ArrayList<>();

    public void clear() {
        for (Table table : this.tables) {
            table.getRows().clear();
        }
        this.tables.clear();
    }

    public ResultSet() {}

    @SneakyThrows
    public ResultSet(String jsonSting) {
        // The table names ("Table", "Table1" ...) are read lowercased; the fields' names go lowercased
        // into each Table (addField), and their values keep their case.
        JSONObject source = new JSONObject(jsonSting), jsonObject = new JSONObject();
        for (Iterator<String> names = source.keys(); names.hasNext(); ) {
            String name = names.next();
            jsonObject.put(name.toLowerCase(), source.get(name));
        }
        JSONArray jsonArray;
        // There is one table per top-level key: key j is "table" for j == 0 and is otherwise built
        // from "table" and j. The keys must therefore form an unbroken sequence, or getJSONArray
        // throws, rethrown unchecked through SneakyThrows.
        for (int j = 0; j < jsonObject.length(); j++) {
            Table table = new Table();
            String key = "table";
            if (j != 0) {
                key = ValueHelper.concatStringInt(key,j);
            }
            jsonArray = jsonObject.getJSONArray(key);
            // An empty array still adds a table, without fields or rows, so table indexes keep
            // matching key positions.
            if (jsonArray.length() == 0) {
                addTable(table);
                continue;
            }
            // Field names come from the first row's keys only. A later row that lacks one of them
            // makes getString throw, and extra keys are ignored.
            JSONObject jo = jsonArray.getJSONObject(0);
            Iterator iterator = jo.keys();
            List<String> fieldNames = new ArrayList<>();
            String fieldName;
            while (iterator.hasNext()) {
                fieldName = (String) iterator.next();
                table.addField(fieldName);
                fieldNames.add(fieldName);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                Row row = table.newRow();
                jo = jsonArray.getJSONObject(i);
                for (int k = 0; k < fieldNames.size(); k++) {
                    // getString coerces numbers and booleans to text, and the fields have the
                    // default String type, so every value is stored as a string.
                    row.setString(fieldNames.get(k), jo.getString(fieldNames.get(k)));
                }
                table.addRow(row);
            }
            addTable(table);
        }
    }

    /**
     * Takes ownership of the cursor: it is closed in finally whether reading succeeds or fails,
     * and any exception is rethrown wrapped in a RuntimeException.
     */
    public ResultSet(Cursor cursor) {
        try {
            if (cursor == null) {
                throw new NullPointerException("cursor为空引用！");
            }

            Table table = new Table();
            addTable(table);
            Row row;
            int columnCount = cursor.getColumnCount();
            int i, k;
            Object value;
            int typeId;

            // With no rows there is no current row to read types from, so every column is added as
            // a String field.
            if (cursor.getCount() <= 0) {
                for (k = 0; k < columnCount; k++) {
                    table.addField(cursor.getColumnName(k));
                }
                return;
            }
            cursor.moveToFirst();
            // Column types are decided from the first row only: INTEGER gives Int, FLOAT gives
            // BigDecimal, and anything else, including a null cell, gives String.
            for (i = 0; i < columnCount; i++) {
                switch (cursor.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        table.addField(cursor.getColumnName(i), ColumnType.Int);
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        table.addField(cursor.getColumnName(i), ColumnType.BigDecimal);
                        break;
                    default:
                        table.addField(cursor.getColumnName(i));
                        break;
                }
            }
            do {
                row = table.newRow();
                // The row is added before it is filled; addRow keeps this same object because the
                // row already belongs to this table.
                table.addRow(row);
                for (k = 0; k < columnCount; k++) {
                    typeId = cursor.getType(k);
                    // A null cell is stored as an empty string, which getInt, getDouble and
                    // getBoolean read as 0 or false.
                    if (cursor.isNull(k)) {
                        value = "";
                        row.setValue(k, value);
                    } else {
                        switch (typeId) {
                            case Cursor.FIELD_TYPE_STRING:
                                value = cursor.getString(k);
                                row.setValue(k, value);
                                break;
                            case Cursor.FIELD_TYPE_INTEGER:
                                // Integers are kept as their decimal text, e.g. 42 becomes "42".
                                row.setLong(k, cursor.getLong(k));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                double d = cursor.getDouble(k);
                                // BigDecimal.valueOf goes through Double.toString, and
                                // toPlainString drops the exponent, so 1.5E7 is stored as
                                // "15000000".
                                row.values[k] = BigDecimal.valueOf(d).toPlainString();
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                // Written straight into values, as setValue would keep only the
                                // array's identity text.
                                row.values[k] = cursor.getBlob(k);
                                break;
                            default:
                                value = cursor.getString(k);
                                row.setValue(k, value);
                                break;
                        }
                    }
                }
            }
            while (cursor.moveToNext());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
    }

    /**
     * 在当前结果集最后添加指定表。
     *
     * @param table 表对象。
     */
    public boolean addTable(Table table) {
        table.resultSet = this;
        return this.tables.add(table);
    }

    /**
     * 获取指定索引位置上的表。
     *
     * @param tableIndex 表索引。
     * @return 返回指定索引位置上的表。
     */
    public Table getTable(int tableIndex) {
        return this.tables.get(tableIndex);
    }

    /**
     * 当前结果集包含的总记录数，即所有表中记录之和。
     *
     * @return 返回结果集包含的总记录数。
     */
    public int getTotalRows() {
        // Sums the rows of every table; a set with no tables gives 0.
        int result = 0;
        for (Table table : this.tables) {
            if (table.getRowCount() > 0) {
                result = result + table.getRowCount();
            }
        }
        return result;
    }

    /**
     * 返回表数量。
     *
     * @return 返回结果集中表数量。
     */
    public int getTableCount() {
        return this.tables.size();
    }

    /**
     * 判断表是否为空。
     *
     * @return 当前结果集中任一表包含记录将返回false, 否则返回true。
     */
    public boolean isEmpty() {
        // Also true when the set holds no tables.
        for (Table table : this.tables) {
            if (table.getRowCount() > 0) {
                return false;
            }
        }
        return true;
    }
}
