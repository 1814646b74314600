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
    public UUID supplierId = GuidHelper.emptyGuid();       // PPID
    public BigDecimal amount = BigDecimal.ZERO;            // HJJE
    public BigDecimal balance = BigDecimal.ZERO;           // SYKHYE
    public BigDecimal paid = BigDecimal.ZERO;              // SJK
    public BigDecimal due = BigDecimal.ZERO;               // YSK
    public BigDecimal profit = BigDecimal.ZERO;            // ML
    public boolean printed = false;                          // SFSC
    public boolean pending = false;                          // ZWYS
    public BigDecimal posAmount = BigDecimal.ZERO;      // SwipeAmount
    public BigDecimal posFee = BigDecimal.ZERO;         // SwipeFee
    public int posCardType;                            // SwipeType
    public UUID salesmanStockRecId = GuidHelper.emptyGuid();// yskcbid
    public UUID brandId = GuidHelper.emptyGuid();  // XSPPID
    public UUID receiptBatchId = GuidHelper.emptyGuid();   // XSSKZPC
    public int discountRate;                                // mjid

    public static List<SettlementRecord> findByWarehouseId(UUID warehouseId) {
        String query = "SELECT [Id],[CKZBID],[PPID],[HJJE],[SYKHYE],[SJK],[YSK],[ML]\n" +
                ",[SFSC],[ZWYS],[SwipeAmount],[SwipeFee],[SwipeType],[yskcbid]\n" +
                ",[XSPPID],[XSSKZPC],[mjid]\n" +
                "\tFROM [XS_CKCWB]where ckzbid = ?";
        String[] args = new String[] { warehouseId.toString() };
        ArrayList<SettlementRecord> results = new ArrayList<SettlementRecord>();

        Cursor cursor = DbUtils.rawQueryWithArgs(query, args);
        while (cursor.moveToNext()) {
            SettlementRecord record = new SettlementRecord();
            record.recordId = ValueHelper.readCursorUuid(cursor, "Id");
            record.warehouseId = ValueHelper.readCursorUuid(cursor, "CKZBID");
            record.supplierId = ValueHelper.readCursorUuid(cursor, "PPID");
            record.amount = ValueHelper.readCursorDecimal(cursor, "HJJE");
            record.balance = ValueHelper.readCursorDecimal(cursor, "SYKHYE");
            record.paid = ValueHelper.readCursorDecimal(cursor, "SJK");
            record.due = ValueHelper.readCursorDecimal(cursor, "YSK");
            record.profit = ValueHelper.readCursorDecimal(cursor, "ML");
            record.printed = ValueHelper.readCursorBoolean(cursor, "SFSC");
            record.pending = ValueHelper.readCursorBoolean(cursor, "ZWYS");
            record.posAmount = ValueHelper.readCursorDecimal(cursor, "SwipeAmount");
            record.posFee = ValueHelper.readCursorDecimal(cursor, "SwipeFee");
            record.posCardType = ValueHelper.readCursorInt(cursor, "SwipeType");
            record.salesmanStockRecId = ValueHelper.readCursorUuid(cursor, "yskcbid");
            record.brandId = ValueHelper.readCursorUuid(cursor, "XSPPID");
            record.receiptBatchId = ValueHelper.readCursorUuid(cursor, "XSSKZPC");
            record.discountRate = ValueHelper.readCursorInt(cursor, "mjid");
            results.add(record);
        }
        return results;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("ID", recordId.toString());
        json.addProperty("CKZBID", warehouseId.toString());
        json.addProperty("PPID", supplierId.toString());
        json.addProperty("HJJE", amount.toPlainString());
        json.addProperty("SYKHYE", balance.toPlainString());
        json.addProperty("SJK", paid.toPlainString());
        json.addProperty("YSK", due.toPlainString());
        json.addProperty("ML", profit.toPlainString());
        json.addProperty("ZWYS", ConvertUtils.boolToString(pending));
        json.addProperty("SwipeAmount", posAmount.toPlainString());
        json.addProperty("SwipeFee", posFee.toPlainString());
        json.addProperty("SwipeType", posCardType);
        json.addProperty("yskcbid", salesmanStockRecId.toString());
        json.addProperty("XSPPID", brandId.toString());
        json.addProperty("XSSKZPC", receiptBatchId.toString());
        json.addProperty("mjid", discountRate);
        json.addProperty("SFSC", ConvertUtils.boolToString(printed));
        return json;
    }
}
