/*
 * Holds a table name and bill id, both starting as empty strings, and renders itself as JSON
 * through Gson with the keys TableName and BillId from the SerializedName annotations.
 */
package app.sales;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import app.util2.DateUtils;
import app.util2.GuidHelper;

public class BillReference {
    @SerializedName("TableName")
    public String tableName;
    @SerializedName("BillId")
    public String billId;

    public BillReference() {
        GuidHelper.emptyGuid().toString();
        GuidHelper.emptyGuid().toString();
        this.tableName = "";
        this.billId = "";
        DateUtils.defaultDate();
    }

    @Override
    public String toString() {
        // A new Gson is built on each call, and both public fields appear in the output.
        return new Gson().toJson(this);
    }
}
