package app.ui.list;

import app.data.Row;

/**
 * Copies a cart row into a list row: every column that both rows' tables have is copied by name.
 * Columns the target table lacks are skipped, and target columns the source lacks keep their value.
 */
public class RowMerger {

    public static void copy(Row source, Row target) {
        // Walks the target's fields, so the target's columns decide what is copied. A null row on
        // either side throws.
        for (String fieldName : target.table.fieldMap.keySet()) {
            if (source.table.hasField(fieldName)) {
                target.setValue(target.table.getFieldIndex(fieldName),
                        source.getValue(source.table.getFieldIndex(fieldName)));
            }
        }
    }
}
