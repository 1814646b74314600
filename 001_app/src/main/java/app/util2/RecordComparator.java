/*
 * Orders Row objects by a list of sort fields taken in turn: the first field that compares
 * non-zero decides, and its result is negated for DESC. Rows that match on every field, or an
 * empty field list, give 0. Numeric column types compare as BigDecimal. Other types compare as
 * text, first ranking the first differing character by kind and then falling back to a locale
 * collator.
 */
package app.util2;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;

import java.math.BigDecimal;
import java.text.CollationKey;
import java.text.Collator;
import java.util.Comparator;

public class RecordComparator implements Comparator {
    public Field2[] sortFields = null;
    /**
     * Comes from Collator.getInstance, so text order follows the device's default locale.
     */
    public Collator collator;

    public RecordComparator(Field2... fields) {
        this.collator = Collator.getInstance();
        this.sortFields = fields;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        Row record1 = (Row) obj1;
        Row record2 = (Row) obj2;
        int result = 0;
        for (int i = 0; i < this.sortFields.length; i++) {
            Field2 sortField = this.sortFields[i];
            String fieldName = sortField.name;
            if (sortField.type == ColumnType.BigDecimal ||
                    sortField.type == ColumnType.Double ||
                    sortField.type == ColumnType.Float ||
                    sortField.type == ColumnType.Int) {
                BigDecimal value1 = record1.getDecimal(fieldName);
                BigDecimal value2 = record2.getDecimal(fieldName);
                // BigDecimal.compareTo ignores scale, so 2.0 and 2.00 compare as equal.
                result = value1.compareTo(value2);
            } else {
                String value1 = record1.getString(fieldName);
                String value2 = record2.getString(fieldName);
                char[] compareChars = new char[]{0, 0};
                // Finds the first position where the strings differ; if one string is a prefix of
                // the other, the last equal pair stays in compareChars, and two empty strings
                // leave {0, 0}.
                int minLen = Math.min(value1.length(), value2.length());
                for (int j = 0; j < minLen; j++) {
                    compareChars[0] = value1.charAt(j);
                    compareChars[1] = value2.charAt(j);
                    if (compareChars[0] != compareChars[1]) {
                        break;
                    }
                }
                // 字的种类「汉字、字母、数字、其他」
                int[] types = new int[]{1, 1};
                for (int k = 0; k < 2; k++) {
                    // Assigns ranks: characters in this numeric range get 4, ASCII letters 3,
                    // digits 2 and everything else 1.
                    if (compareChars[k] >= 19968 && compareChars[k] <= 40891) {
                        types[k] = 4;
                    } else if ((compareChars[k] >= 'a' && compareChars[k] <= 'z') ||
                            (compareChars[k] >= 'A' && compareChars[k] <= 'Z')) {
                        types[k] = 3;
                    } else if (compareChars[k] >= '0' && compareChars[k] <= '9') {
                        types[k] = 2;
                    } else {
                        types[k] = 1;
                    }
                }
                // When both characters are of the same kind, as with "ab" against "abc", the whole
                // lower-cased strings are compared by collation key.
                if (types[0] == types[1]) {
                    CollationKey key1 = this.collator.getCollationKey(value1.toLowerCase());
                    CollationKey key2 = this.collator.getCollationKey(value2.toLowerCase());
                    result = key1.compareTo(key2);
                } else {
                    // Characters of different kinds decide by rank alone: "1abc" against "abc"
                    // gives 2 - 3 = -1, so the string that starts with a digit sorts first.
                    result = types[0] - types[1];
                }
            }
            if (result != 0) {
                if (sortField.order == Field2.SortOrder.DESC) {
                    result *= -1;
                }
                break;
            }
        }
        return result;
    }
}
