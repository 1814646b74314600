/*
 * Persists sales detail rows in the XS_CKCBTemp table through DbUtils: saveItem maps each
 * SalesDetail2 field onto a column and inserts one row, deleteItem removes a row by its id, and
 * queryItems reads back the rows for one parent id and bill type, ordered by the px column. A
 * field must be written in saveItem to the same column that queryItems reads it from. Adding a
 * field therefore means changing saveItem, the SELECT list and the cursor mapping together. Values
 * are stored as strings: UUIDs via toString, decimals via toPlainString, ints via String.valueOf
 * and dates via DateUtils.formatDate.
 */
package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.sales.SalesDetail2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// 缓存单据明细 - 临时出库
public class CheckoutTempDao {

    /**
     * Callback contract with one method per kind of change to a stored detail row (save, update,
     * delete); each method receives the SalesDetail2 concerned.
     */
    public interface CheckoutTempListener {
        void onSave(SalesDetail2 entity);

        void onUpdate(SalesDetail2 entity);

        void onDelete(SalesDetail2 entity);
    }

    /**
     * Deletes by primary key only, so an id with no matching row deletes nothing, and entity.id
     * must be non-null because toString is called on it. The lowercase table name still reaches
     * XS_CKCBTemp because SQLite table names are case-insensitive.
     */
    public void deleteItem(SalesDetail2 entity) {
        String sql = "delete from xs_ckcbtemp where id = ?";
        DbUtils.executeStatement(sql, new String[]{entity.id.toString()});
    }

    public void saveItem(SalesDetail2 entity) {
        // notes is the only field checked before the insert and is written to djdymk; a null notes
        // throws a NullPointerException here instead of the RuntimeException.
        if (entity.notes.isEmpty()) {
            throw new RuntimeException("单据对应模板不能为空！");
        }
        // Every UUID and BigDecimal field is dereferenced below, so each must be set before the
        // call; a null one throws NullPointerException and no row is inserted. Plain String fields
        // such as memo, remark and the unit names are put as they are.
        ContentValues map = new ContentValues();
        map.put("id", entity.id.toString());
        map.put("Khid", entity.parentId.toString());
        // memo goes to Djlx, which queryItems filters on through its billTemplate argument, so a
        // saved row is returned only for the template equal to its memo.
        map.put("Djlx", entity.memo);
        map.put("CKZBID", entity.salesBillId.toString());
        map.put("DDZBID", entity.orderBillId.toString());
        map.put("CPID", entity.productId.toString());
        map.put("PPID", entity.brandId.toString());
        map.put("SCRQ", DateUtils.formatDate(entity.productionDate));
        map.put("SL", entity.quantity.toPlainString());
        map.put("DJ", entity.unitPrice.toPlainString());
        map.put("JE", entity.amount.toPlainString());
        map.put("XSLX", String.valueOf(entity.salesType));
        map.put("CXZBID", entity.reverseBillId.toString());
        map.put("PromotionGroup", String.valueOf(entity.promotionGroup));
        map.put("SLJFXS", entity.quantityPointRatio.toPlainString());
        map.put("JEJFXS", entity.amountPointRatio.toPlainString());
        map.put("JF", entity.points.toPlainString());
        map.put("XTDJ", entity.systemPrice.toPlainString());
        map.put("CKCKID", entity.warehouseId.toString());
        map.put("SaleType", String.valueOf(entity.saleType));
        map.put("BJLX", entity.quoteType.toString());
        map.put("IsNew", ConvertUtils.boolToString(entity.isNew));
        map.put("Ddcbid", entity.orderDetailId.toString());
        map.put("BZ", entity.remark);
        map.put("Jgjb", String.valueOf(entity.priceLevel));
        map.put("Hrscrq", DateUtils.formatDate(entity.hrDate));
        map.put("XTDJJGJB", String.valueOf(entity.systemPriceLevel));
        map.put("SCCJDJ", entity.factoryPrice.toPlainString());
        map.put("SCCJJGJB", String.valueOf(entity.factoryPriceLevel));
        map.put("Dyyscrq", DateUtils.formatDate(entity.printDate));
        map.put("DHCBID", entity.exchangeId.toString());
        map.put("XSDWLX", String.valueOf(entity.unitType));
        map.put("DSL", entity.baseQuantity.toPlainString());
        map.put("ZSL", entity.mainQuantity.toPlainString());
        map.put("XSL", entity.salesQuantity.toPlainString());
        map.put("DDW", entity.baseUnit);
        map.put("ZDW", entity.mainUnit);
        map.put("XDW", entity.salesUnit);
        map.put("StockSequence", String.valueOf(entity.stockSequence));
        map.put("Cxzh", String.valueOf(entity.reverseNo));
        map.put("YWYCBJ", entity.salesmanCost.toPlainString());
        map.put("FHJHID", entity.deliveryPlanId.toString());
        // rowId goes to Px, the sort key of queryItems; rows saved with rowId 3, 1 and 2 come back
        // in the order 1, 2, 3.
        map.put("Px", String.valueOf(entity.rowId));
        map.put("cxcbid", entity.extraId.toString());
        map.put("cxType", entity.extraCount);
        map.put("hhbh", entity.extraText);
        map.put("djdymk", entity.notes);
        DbUtils.insert("XS_CKCBTemp", map);
    }

    /**
     * Returns the rows whose khid equals parentId and whose djlx equals billTemplate, in px order;
     * when nothing matches, the result is an empty list rather than null.
     */
    public List<SalesDetail2> queryItems(UUID parentId, String billTemplate) {
        // The select list leaves out djdymk, so entities built here do not get notes back from the
        // table. The names passed to getColumnIndex and to the ValueHelper readers below use this
        // list's spellings, such as Id and isNew.
        String sql = "SELECT Id ,khid, djlx, CKZBID ,DDZBID ,CPID ,PPID ,SCRQ ,SL ,DJ \n" +
                ",JE ,XSLX ,CXZBID ,PromotionGroup ,SLJFXS ,JEJFXS ,JF ,XTDJ ,CKCKID ,SaleType \n" +
                ",BJLX ,isNew ,ddcbid ,BZ ,jgjb ,hrscrq ,XTDJJGJB ,SCCJDJ ,SCCJJGJB ,dyyscrq \n" +
                ",DHCBID ,XSDWLX ,DSL ,ZSL ,XSL ,DDW ,ZDW ,XDW ,stockSequence ,cxzh \n" +
                ",YWYCBJ ,FHJHID ,px, cxcbid, cxType, hhbh \n" +
                "FROM XS_CKCBTemp \n" +
                "where khid = ?\n" +
                " and djlx = ?\n" +
                "ORDER BY px";
        String[] args = new String[]{parentId.toString(), billTemplate};
        List<SalesDetail2> result = new ArrayList<>();
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, args);
        // Each cursor row becomes a new SalesDetail2, filled column by column in SELECT order.
        while (cursor.moveToNext()) {
            SalesDetail2 entity = new SalesDetail2();
            entity.id = ValueHelper.readCursorUuid(cursor, "Id");
            entity.parentId = ValueHelper.readCursorUuid(cursor, "khid");
            entity.memo = cursor.getString(cursor.getColumnIndex("djlx"));
            entity.salesBillId = ValueHelper.readCursorUuid(cursor, "CKZBID");
            entity.orderBillId = ValueHelper.readCursorUuid(cursor, "DDZBID");
            entity.productId = ValueHelper.readCursorUuid(cursor, "CPID");
            entity.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
            entity.productionDate = ValueHelper.readCursorDate(cursor, "SCRQ");
            entity.quantity = ValueHelper.readCursorDecimal(cursor, "SL");
            // DJ, XTDJ and SCCJDJ are read through cursor.getDouble and
            // ConvertUtils.toBigDecimalOrZero instead of readCursorDecimal, so these prices pass
            // through a double on the way back.
            entity.unitPrice = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("DJ")));
            entity.amount = ValueHelper.readCursorDecimal(cursor, "JE");
            entity.salesType = ValueHelper.readCursorInt(cursor, "XSLX");
            entity.reverseBillId = ValueHelper.readCursorUuid(cursor, "CXZBID");
            entity.promotionGroup = ValueHelper.readCursorInt(cursor, "PromotionGroup");
            entity.quantityPointRatio = ValueHelper.readCursorDecimal(cursor, "SLJFXS");
            entity.amountPointRatio = ValueHelper.readCursorDecimal(cursor, "JEJFXS");
            entity.points = ValueHelper.readCursorDecimal(cursor, "JF");
            entity.systemPrice = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("XTDJ")));
            entity.warehouseId = ValueHelper.readCursorUuid(cursor, "CKCKID");
            entity.saleType = ValueHelper.readCursorInt(cursor, "SaleType");
            entity.quoteType = ValueHelper.readCursorUuid(cursor, "BJLX");
            // isNew was stored via ConvertUtils.boolToString and is parsed back by
            // readCursorBoolean, so the two must agree on the stored form.
            entity.isNew = ValueHelper.readCursorBoolean(cursor, "isNew");
            entity.orderDetailId = ValueHelper.readCursorUuid(cursor, "ddcbid");
            entity.remark = cursor.getString(cursor.getColumnIndex("BZ"));
            entity.priceLevel = ValueHelper.readCursorInt(cursor, "jgjb");
            entity.hrDate = ValueHelper.readCursorDate(cursor, "hrscrq");
            entity.systemPriceLevel = ValueHelper.readCursorInt(cursor, "XTDJJGJB");
            entity.factoryPrice = ConvertUtils.toBigDecimalOrZero(cursor.getDouble(cursor.getColumnIndex("SCCJDJ")));
            entity.factoryPriceLevel = ValueHelper.readCursorInt(cursor, "SCCJJGJB");
            entity.printDate = ValueHelper.readCursorDate(cursor, "dyyscrq");
            entity.exchangeId = ValueHelper.readCursorUuid(cursor, "DHCBID");
            entity.unitType = ValueHelper.readCursorInt(cursor, "XSDWLX");
            entity.baseQuantity = ValueHelper.readCursorDecimal(cursor, "DSL");
            entity.mainQuantity = ValueHelper.readCursorDecimal(cursor, "ZSL");
            entity.salesQuantity = ValueHelper.readCursorDecimal(cursor, "XSL");
            entity.baseUnit = cursor.getString(cursor.getColumnIndex("DDW"));
            entity.mainUnit = cursor.getString(cursor.getColumnIndex("ZDW"));
            entity.salesUnit = cursor.getString(cursor.getColumnIndex("XDW"));
            entity.stockSequence = ValueHelper.readCursorInt(cursor, "stockSequence");
            entity.reverseNo = ValueHelper.readCursorInt(cursor, "cxzh");
            entity.salesmanCost = ValueHelper.readCursorDecimal(cursor, "YWYCBJ");
            entity.deliveryPlanId = ValueHelper.readCursorUuid(cursor, "FHJHID");
            entity.rowId = ValueHelper.readCursorInt(cursor, "px");
            entity.extraId = ValueHelper.readCursorUuid(cursor, "cxcbid");
            // cxType is written from extraCount in saveItem and read back here as an int.
            entity.extraCount = ValueHelper.readCursorInt(cursor, "cxType");
            entity.extraText = cursor.getString(cursor.getColumnIndex("hhbh"));
            result.add(entity);
        }
        cursor.close();
        return result;
    }
}
