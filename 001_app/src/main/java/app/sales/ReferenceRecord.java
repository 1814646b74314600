/*
 * Pairs two ids with a text label. Both ids start as the empty GUID and the label starts empty.
 */
package app.sales;

import app.util2.GuidHelper;

import java.util.UUID;

public class ReferenceRecord {
    public UUID firstId;
    public UUID secondId;
    public String label;


    public ReferenceRecord() {
        firstId = secondId = GuidHelper.emptyGuid();
        label = "";
    }
}
