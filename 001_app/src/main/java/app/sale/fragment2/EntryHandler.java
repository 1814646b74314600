/*
 * Callback contract for applying one or two rows, or recording a dated entry for a client.
 */
package app.sale.fragment2;

import app.data.Row;

import java.util.Date;
import java.util.UUID;

public interface EntryHandler {
    void applyFirst(Row record);

    void applyBoth(Row record, Row row);

    boolean recordEntry(Row entry, UUID clientId, Date orderDate, int lineType);
}
