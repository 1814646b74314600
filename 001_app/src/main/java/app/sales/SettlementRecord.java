/*
 * Maps rows of the local table XS_CKCWB to SettlementRecord objects and turns a record into a Gson
 * JsonObject keyed by the same column names. findByWarehouseId loads every row for one CKZBID,
 * reading each column by name through the ValueHelper cursor readers. toJson writes the values
 * back with decimals as plain strings, booleans through ConvertUtils.boolToString, and ints as
 * JSON numbers. Fields default to the empty GUID, zero or false, so a record built in code still
 * serializes without nulls.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SettlementRecord {
    public UUID recordId = GuidHelper.emptyGuid();         // ID
    public UUID warehouseId = GuidHelper.emptyGuid();       // CKZBID
    public UUID batchId = GuidHelper.emptyGuid();       // PPID
    public BigDecimal totalAmount = BigDecimal.ZERO;            // HJJE
    public BigDecimal creditBalance = BigDecimal.ZERO;           // SYKHYE
    public BigDecimal paid = BigDecimal.ZERO;              // SJK
    public BigDecimal receivable = BigDecimal.ZERO;               // YSK
    public BigDecimal profit = BigDecimal.ZERO;            // ML
    public boolean settled = false;                          // SFSC
    public boolean pending = false;                          // ZWYS
    public BigDecimal swipeAmount = BigDecimal.ZERO;      // SwipeAmount
    public BigDecimal swipeFee = BigDecimal.ZERO;         // SwipeFee
    public int swipeType;                            // SwipeType
    public UUID receivableBatchId = GuidHelper.emptyGuid();// yskcbid
    public UUID brandId = GuidHelper.emptyGuid();  // XSPPID
    public UUID receiptBatchId = GuidHelper.emptyGuid();   // XSSKZPC
    public int discountRate;                                // mjid

    /**
     * Returns an empty list, not null, when no row has this CKZBID.
     */
    public static List<SettlementRecord> findByWarehouseId(UUID warehouseId) {
        // The column names listed here are the names the readCursor calls below look up, so
        // renaming one needs both places changed.
        String query = "SELECT [Id],[CKZBID],[PPID],[HJJE],[SYKHYE],[SJK],[YSK],[ML]\n" +
                ",[SFSC],[ZWYS],[SwipeAmount],[SwipeFee],[SwipeType],[yskcbid]\n" +
                ",[XSPPID],[XSSKZPC],[mjid]\n" +
                "\tFROM [XS_CKCWB]where ckzbid = ?";
        String[] args = new String[] { warehouseId.toString() };
        ArrayList<SettlementRecord> results = new ArrayList<SettlementRecord>();

        Cursor cursor = DbUtils.rawQueryWithArgs(query, args);
        // The finally block closes the cursor even if a reader throws partway through a row.
        try {
        while (cursor.moveToNext()) {
            // A new record for each row, so records in the list never share state.
            SettlementRecord record = new SettlementRecord();
            record.recordId = ValueHelper.readCursorUuid(cursor, "Id");
            record.warehouseId = ValueHelper.readCursorUuid(cursor, "CKZBID");
            record.batchId = ValueHelper.readCursorUuid(cursor, "PPID");
            record.totalAmount = ValueHelper.readCursorDecimal(cursor, "HJJE");
            record.creditBalance = ValueHelper.readCursorDecimal(cursor, "SYKHYE");
            record.paid = ValueHelper.readCursorDecimal(cursor, "SJK");
            record.receivable = ValueHelper.readCursorDecimal(cursor, "YSK");
            record.profit = ValueHelper.readCursorDecimal(cursor, "ML");
            record.settled = ValueHelper.readCursorBoolean(cursor, "SFSC");
            record.pending = ValueHelper.readCursorBoolean(cursor, "ZWYS");
            record.swipeAmount = ValueHelper.readCursorDecimal(cursor, "SwipeAmount");
            record.swipeFee = ValueHelper.readCursorDecimal(cursor, "SwipeFee");
            record.swipeType = ValueHelper.readCursorInt(cursor, "SwipeType");
            record.receivableBatchId = ValueHelper.readCursorUuid(cursor, "yskcbid");
            record.brandId = ValueHelper.readCursorUuid(cursor, "XSPPID");
            record.receiptBatchId = ValueHelper.readCursorUuid(cursor, "XSSKZPC");
            record.discountRate = ValueHelper.readCursorInt(cursor, "mjid");
            results.add(record);
        }
        } finally {
            cursor.close();
        }
        return results;
    }

    /**
     * The ID key differs in case from the Id column the query reads.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ID", recordId.toString());
        json.addProperty("CKZBID", warehouseId.toString());
        json.addProperty("PPID", batchId.toString());
        // toPlainString avoids exponent notation, so a value stored as 1E+3 is sent as "1000".
        json.addProperty("HJJE", totalAmount.toPlainString());
        json.addProperty("SYKHYE", creditBalance.toPlainString());
        json.addProperty("SJK", paid.toPlainString());
        json.addProperty("YSK", receivable.toPlainString());
        json.addProperty("ML", profit.toPlainString());
        // Booleans go through ConvertUtils.boolToString rather than as JSON booleans.
        json.addProperty("ZWYS", ConvertUtils.boolToString(pending));
        json.addProperty("SwipeAmount", swipeAmount.toPlainString());
        json.addProperty("SwipeFee", swipeFee.toPlainString());
        // Unlike the decimals, swipeType and mjid are added as JSON numbers.
        json.addProperty("SwipeType", swipeType);
        json.addProperty("yskcbid", receivableBatchId.toString());
        json.addProperty("XSPPID", brandId.toString());
        json.addProperty("XSSKZPC", receiptBatchId.toString());
        json.addProperty("mjid", discountRate);
        json.addProperty("SFSC", ConvertUtils.boolToString(settled));
        return json;
    }
}
