/*
 * Holds one record of a Table as an array of values indexed like the table's fields, plus a map of
 * extra data. Typed getters convert whatever is stored (mostly text) on read. They fall back to
 * the field's default value for a null slot, and to zero, false, empty or a fixed date for empty
 * input. Setters mostly store text. A row must be created by Table.newRow so its table and array
 * size are set; by-name access resolves names through that table.
 */
package app.data;

import android.text.TextUtils;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Row implements Cloneable, Serializable {
    /**
     * Same length as the table's field count when the row was made; a field added later has no
     * slot here.
     */
    public Object[] values = null;
    public Map<String, Object> extras = new HashMap<>(1);
    public Table table = null;

    public Row() {}

    public Object clone() {
        // Makes a copy through the table: values are copied as text through setValue, and extras
        // share their objects. The copy is not added to the table.
        return this.copy();
    }

    public Row copy() {
        return this.table.copyRow(this);
    }

    public Object getValue(int fieldIndex) {
        // A null slot yields the field's default value, which is itself null unless set.
        return this.values[fieldIndex] == null ? this.table.getField(fieldIndex).value : this.values[fieldIndex];
    }

    public Date getDate(int fieldIndex) {
        Object value = this.getValue(fieldIndex);
        if (value == null || value.toString().isEmpty()) {
            // Empty or missing values read as the fixed default date parsed here.
            return DateUtils.parseDate("2000-01-01");
        }
        if (value instanceof Date) {
            return (Date) this.getValue(fieldIndex);
        }
        // The "T" of an ISO date (as a .NET server sends it) is replaced, so its time is read too.
        return DateUtils.parseDate((value instanceof String ? ((String) value).replace("T", " ") : value.toString()));
    }

    public Date getDate(String fieldName) {
        return this.getDate(this.table.getFieldIndex(fieldName));
    }

    public UUID getUuid(int fieldIndex) {
        Object value = this.getValue(fieldIndex);
        if(value == null) {
            return GuidHelper.emptyGuid();
        }
        return value instanceof UUID ? (UUID)getValue(fieldIndex) : ConvertUtils.toUuid(value.toString());
    }

    public UUID getUuid(String fieldName) {
        return this.getUuid(this.table.getFieldIndex(fieldName));
    }

    public String getString(int fieldIndex) {
        Object value = this.getValue(fieldIndex);
        return value == null ? "" : value instanceof String ? (String)value : value.toString();
    }

    public String getString(String fieldName) {
        return this.getString(this.table.getFieldIndex(fieldName));
    }

    public double getDouble(int fieldIndex, int digits) {
        Object value = this.getValue(fieldIndex);
        // null, "" and the text "null" give 0. With digits below 0 the text is parsed as is;
        // otherwise it is rounded half-up, e.g. "2.345" with digits 2 gives 2.35. Non-numeric text
        // throws NumberFormatException.
        return value != null && !value.toString().isEmpty() && !("null").equals(value.toString()) ? (digits < 0 ? Double.parseDouble(value.toString()) : new BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP).doubleValue()) : 0D;
    }

    public double getDouble(String fieldName) {
        return this.getDouble(this.table.getFieldIndex(fieldName), -1);
    }

    public double getDouble(String fieldName, int digits) {
        return this.getDouble(this.table.getFieldIndex(fieldName), digits);
    }

    public long getLong(String fieldName) {
        Object value = this.getValue(this.table.getFieldIndex(fieldName));
        if (value == null) {
            return 0L;
        }
        // Everything from the first dot on is cut, so the value is truncated: "12.9" gives 12, and
        // "-0.5" gives "-0", i.e. 0.
        value = value.toString().replaceAll("\\..*", "");
        return value.toString().equals("") ? 0L : Long.parseLong(value.toString());
    }


    public int getInt(String fieldName) {
        return this.getInt(this.table.getFieldIndex(fieldName));
    }

    public boolean getBoolean(String fieldName) {
        return this.getBoolean(this.table.getFieldIndex(fieldName));
    }

    public boolean getBoolean(int fieldIndex) {
        Object value = this.getValue(fieldIndex);
        if (value == null) {
            return false;
        }
        value = value.toString().toLowerCase();
        // Only "0", "false" in any case and "" read as false.
        return !value.toString().equals("0") && !value.toString().equals("false") && !value.toString().equals("") ? true : false;
    }

    public int getInt(int fieldIndex) {
        Object value = this.getValue(fieldIndex);
        if (value == null || value.toString().trim().isEmpty() || "null".equals(value.toString())) {
            return 0;
        }
        // Rounds to two decimals first and then cuts the fraction: "12.999" becomes "13.00" and
        // gives 13, while "12.994" becomes "12.99" and gives 12. Locale.US keeps the dot the
        // pattern cuts at; values beyond int range throw.
        value = String.format(Locale.US, "%.2f", Double.parseDouble(value.toString())).replaceAll("\\..*", "");
        if (value.toString().equals("")) {
            return 0;
        }
        return Integer.parseInt(value.toString());
    }

    public BigDecimal getDecimal(int fieldIndex, int digits) {
        Object value = this.getValue(fieldIndex);
        if (value == null || value.toString().isEmpty() || "null".equals(value)) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            // A BigDecimal value is rescaled directly; with digits below 0 it is returned as is.
            return digits < 0 ? (BigDecimal) value : ((BigDecimal) value).setScale(digits, BigDecimal.ROUND_HALF_UP);
        }
        // Other values go through getDouble and BigDecimal.valueOf, e.g. "1.005" with digits 2
        // gives 1.01. The result's scale follows the double's shortest text, not digits: "1.10"
        // with digits 2 gives 1.1.
        return BigDecimal.valueOf(this.getDouble(fieldIndex, digits));
    }

    public BigDecimal getDecimal(String fieldName) {
        return this.getDecimal(this.table.getFieldIndex(fieldName), -1);
    }

    public BigDecimal getDecimal(String fieldName, int scale) {
        return this.getDecimal(this.table.getFieldIndex(fieldName), scale);
    }

    public void setBoolean(String fieldName, boolean value) {
        // The by-name setters store text directly and skip the type conversion of setValue.
        this.values[this.table.getFieldIndex(fieldName)] = value ? "1" : "0";
    }

    public void setLong(int fieldIndex, long value) {
        this.values[fieldIndex] = "" + value;
    }

    public void setLong(String fieldName, long value) {
        this.values[this.table.getFieldIndex(fieldName)] = value + "";
    }

    public void setDouble(String fieldName, double value) {
        this.values[this.table.getFieldIndex(fieldName)] = value + "";
    }

    public void setInt(String fieldName, int value) {
        this.values[this.table.getFieldIndex(fieldName)] = ValueHelper.concatIntString(value,"");
    }

    public void setString(String fieldName, String value) {
        this.values[this.table.getFieldIndex(fieldName)] = value;
    }

    public void setUuid(String fieldName, UUID value) {
        this.values[this.table.getFieldIndex(fieldName)] = value.toString();
    }

    public void setDecimal(String fieldName, BigDecimal value) {
        this.values[this.table.getFieldIndex(fieldName)] = value.toPlainString();
    }

    public void setValue(int fieldIndex, Object value) {
        // Converts by field type: Boolean becomes "1" or "0" (null, "0", "false" in any case and
        // "" give "0"), Date goes through formatValue, and anything else becomes its text, with
        // null as "".
        switch (table.getField(fieldIndex).type) {
            case Boolean:
                if (value != null) {
                    value = value.toString().toLowerCase();
                    value = !value.toString().equals("0") && !value.equals("") && !value.equals("false") ? "1" : "0";
                } else {
                    value = "0";
                }
                break;
            case Date:
                value = formatValue(value);
                break;
            default:
                value = value != null ? value.toString() : "";
                break;
        }
        this.values[fieldIndex] = value;
    }

    public void setValue(String fieldName, Object value) {
        this.setValue(this.table.getFieldIndex(fieldName), value);
    }

    public Object getValue(String fieldName) {
        return this.getValue(this.table.getFieldIndex(fieldName));
    }

    public Object getExtra(String key) {
        if (this.extras.containsKey(key)) {
            return this.extras.get(key);
        }
        return null;
    }

    public boolean equalsValue(int index, Object fieldValue) {
        // UUID, Date and BigDecimal arguments compare through the typed getters. BigDecimal.equals
        // also compares scale, so a stored "1.50", read as 1.5, does not match new
        // BigDecimal("1.50").
        if (fieldValue instanceof UUID) {
            return true ? getUuid(index).equals(fieldValue) : false;
        }
        if (fieldValue instanceof Date) {
            return true ? this.getDate(index).equals(fieldValue) : false;
        }
        if (fieldValue instanceof BigDecimal) {
            return true ? this.getDecimal(index, -1).equals(fieldValue) : false;
        }
        // Both sides are lowercased, so text matches whatever its case. A null stored value throws.
        return this.getValue(index).toString().toLowerCase().equals(fieldValue.toString().toLowerCase());
    }

    public final String formatValue(Object value) {
        if (value == null) {
            return "";
        }
        String result;
        if (value instanceof Date) {
            // A time of exactly midnight is dropped, leaving only the date part.
            return (result = DateUtils.formatDateTime((Date) value)).matches("\\d{4}-\\d{2}-\\d{2} 00:00:00") ? result.replace(" 00:00:00", "") : result;
        } else {
            if (TextUtils.isEmpty(value.toString())) {
                return "";
            }
            value = value.toString();
            // Text is normalized by replacing the ISO "T" and removing a "+08:00" offset before
            // parsing, then reformatted the same way.
            result = DateUtils.formatDateTime(DateUtils.parseDate(value.toString().replace("T", " ").replace("+08:00", "")));
            return result.matches("\\d{4}-\\d{2}-\\d{2} 00:00:00") ? result.replace(" 00:00:00", "") : result;
        }
    }

    public Table getTable() {
        return this.table;
    }
}
