/*
 * Describes one table column: its name, type, index in a row's value array, sort direction, and a
 * default value that Row.getValue returns when a row's own slot is null. Table assigns the index
 * when the field is added. The type decides how setValue here and in Row converts incoming values.
 */
package app.data;

import java.io.Serializable;

public class Field2 implements Cloneable, Serializable {
    public String name = "";
    public Object value = null;
    public ColumnType type = ColumnType.String;
    public int index = 0;
    public SortOrder order = SortOrder.ASC;

    @Override
    public Object clone() {
        Field2 field2 = null;
        try {
            field2 = (Field2) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return field2;
    }

    public enum SortOrder {
        ASC, DESC
    }

    public Field2() {
        super();
    }

    public Field2(Table table) {
        super();
    }

    public Field2(String name) {
        this.name = name.trim();
    }

    public Field2(String name, int index) {
        this.name = name.trim();
        this.index = index;
    }

    public Field2(String name, ColumnType type) {
        this.name = name.trim();
        this.type = type;
    }

    public Field2(String name, ColumnType type, SortOrder order) {
        this.name = name.trim();
        this.type = type;
        this.order = order;
    }

    public Field2(String name, SortOrder order) {
        this.name = name.trim();
        this.order = order;
    }

    public void setValue(int value) {
        this.value = value;
    }

    /**
     * For Boolean fields, "0", "false" in any case and "" become Integer 0, and anything else
     * becomes Integer 1; a null value throws. Other types keep the object as given.
     */
    public void setValue(Object value) {
        switch (type) {
            case Boolean:
                this.value = !value.toString().equals("0") && !value.toString().toLowerCase().equals("false") && !value.toString().equals("") ? 1 : 0;
                break;
            default:this.value=value; break;
        }
    }

    public void setValue(boolean value){
        setValue(value?"1":"0");
    }

    public String toString() {
        return this.name;
    }
}
