/*
 * Column types a field may have; Field2 starts with String.
 */
package app.data;

public enum ColumnType {
    Int, Double, Float, UUID, String,Boolean, BigDecimal,Date;
}
