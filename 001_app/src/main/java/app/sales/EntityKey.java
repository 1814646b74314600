/*
 * Wraps a single UUID id that starts as the empty GUID from GuidHelper.
 */
package app.sales;

import app.util2.GuidHelper;

import java.util.UUID;

public class EntityKey {
    public UUID id;

    public EntityKey() {
        id = GuidHelper.emptyGuid();
    }
}
