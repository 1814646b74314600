package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import f.g.b.t;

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

    public t toJson() {
        t json = new t();
        json.a("ID", json.a((Object) recordId.toString()));
        json.a("CKZBID", json.a((Object) warehouseId.toString()));
        json.a("PPID", json.a((Object) supplierId.toString()));
        json.a("HJJE", json.a((Object) amount.toPlainString()));
        json.a("SYKHYE", json.a((Object) balance.toPlainString()));
        json.a("SJK", json.a((Object) paid.toPlainString()));
        json.a("YSK", json.a((Object) due.toPlainString()));
        json.a("ML", json.a((Object) profit.toPlainString()));
        json.a("ZWYS", json.a((Object) ConvertUtils.boolToString(pending)));
        json.a("SwipeAmount", json.a((Object) posAmount.toPlainString()));
        json.a("SwipeFee", json.a((Object) posFee.toPlainString()));
        json.a("SwipeType", json.a(posCardType));
        json.a("yskcbid", json.a((Object) salesmanStockRecId.toString()));
        json.a("XSPPID", json.a((Object) brandId.toString()));
        json.a("XSSKZPC", json.a((Object) receiptBatchId.toString()));
        json.a("mjid", json.a(discountRate));
        json.a("SFSC", json.a((Object) ConvertUtils.boolToString(printed)));
        return json;
    }
}
