/*
 * Models one line of the XS_CKCB table and loads such lines from the database. findByBillId passes
 * a fixed column list and the bill id as a bound argument to queryBills. queryBills walks the
 * cursor, copies each named column into a new object and returns the objects in cursor order.
 * Fields that queryBills does not read keep their defaults: empty GUIDs, zero decimals and ints,
 * and empty strings.
 */
package app.sales;

import android.database.Cursor;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesDetail2 {
    public UUID id = GuidHelper.emptyGuid();
    public UUID parentId = GuidHelper.emptyGuid();
    public String memo = "";
    public String notes = "";
    public UUID salesBillId = GuidHelper.emptyGuid();
    public UUID orderBillId = GuidHelper.emptyGuid();
    public UUID productId = GuidHelper.emptyGuid();
    public UUID brandId = GuidHelper.emptyGuid();
    /**
     * Unlike the other dates, which default to DateUtils.defaultDate(), this one defaults to the
     * time the object is created. queryBills overwrites it.
     */
    public Date productionDate = DateUtils.now();

    public BigDecimal quantity = BigDecimal.ZERO;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public BigDecimal amount = BigDecimal.ZERO;
    public int salesType = 0;
    /**
     * flagged and isNew have no initializer, so they start false.
     */
    public boolean flagged;
    public UUID reverseBillId = GuidHelper.emptyGuid();
    public int promotionGroup = 0;

    public BigDecimal quantityPointRatio = BigDecimal.ZERO;
    public BigDecimal amountPointRatio = BigDecimal.ZERO;
    public BigDecimal points = BigDecimal.ZERO;

    public BigDecimal systemPrice = BigDecimal.ZERO;

    public UUID warehouseId = GuidHelper.emptyGuid();
    public int saleType = 0;
    public UUID quoteType = GuidHelper.emptyGuid();
    public boolean isNew;
    public UUID orderDetailId = GuidHelper.emptyGuid();
    public String remark = "";

    public int priceLevel = 0;
    public Date hrDate = DateUtils.defaultDate();

    public int systemPriceLevel = 0;
    public BigDecimal factoryPrice = BigDecimal.ZERO;
    public int factoryPriceLevel = 0;

    public Date printDate = DateUtils.defaultDate();
    public UUID exchangeId = GuidHelper.emptyGuid();
    public int unitType = 0;
    public BigDecimal baseQuantity = BigDecimal.ZERO;
    public BigDecimal mainQuantity = BigDecimal.ZERO;
    public BigDecimal salesQuantity = BigDecimal.ZERO;

    public String baseUnit = "";
    public String mainUnit = "";
    public String salesUnit = "";

    public int stockSequence = 0;
    public int rowId; // list position, stored in the temp table's Px column
    public int reverseNo = 0;

    public BigDecimal salesmanCost = BigDecimal.ZERO;
    public UUID deliveryPlanId = GuidHelper.emptyGuid();
    public int extraCount = 0;
    public UUID extraId = GuidHelper.emptyGuid();
    public String extraText = "";
    public int extraIndex = 0;
    public UUID extraRef = GuidHelper.emptyGuid();

    /**
     * Runs any SQL with positional ? arguments and maps rows by column name, so the query must
     * return every column read below. It returns an empty list when no row matches.
     */
    public static List<SalesDetail2> queryBills(String sql, String[] args) {
        List<SalesDetail2> result = new ArrayList<>();

        // The cursor is closed only after the loop completes.
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, args);

        while (cursor.moveToNext()) {
            SalesDetail2 bill = new SalesDetail2();

            // Columns are looked up by name, so their order in the SELECT does not matter to this
            // mapping.
            bill.id = ValueHelper.readCursorUuid(cursor, "Id");
            bill.salesBillId = ValueHelper.readCursorUuid(cursor, "CKZBID");

            bill.orderBillId = ValueHelper.readCursorUuid(cursor, "DDZBID");
            bill.productId = ValueHelper.readCursorUuid(cursor, "CPID");
            bill.brandId = ValueHelper.readCursorUuid(cursor, "PPID");
            bill.productionDate = ValueHelper.readCursorDate(cursor, "SCRQ");
            bill.quantity = ValueHelper.readCursorDecimal(cursor, "SL");

            bill.unitPrice = ValueHelper.readCursorDecimal(cursor, "DJ");
            bill.amount = ValueHelper.readCursorDecimal(cursor, "JE");
            bill.salesType = ValueHelper.readCursorInt(cursor, "XSLX");

            bill.flagged = ValueHelper.readCursorBoolean(cursor, "SFSC");
            bill.reverseBillId = ValueHelper.readCursorUuid(cursor, "CXZBID");
            bill.promotionGroup = ValueHelper.readCursorInt(cursor, "PromotionGroup");

            bill.quantityPointRatio = ValueHelper.readCursorDecimal(cursor, "SLJFXS");
            bill.amountPointRatio = ValueHelper.readCursorDecimal(cursor, "JEJFXS");
            bill.points = ValueHelper.readCursorDecimal(cursor, "JF");

            bill.systemPrice = ValueHelper.readCursorDecimal(cursor, "XTDJ");
            bill.warehouseId = ValueHelper.readCursorUuid(cursor, "CKCKID");

            bill.saleType = ValueHelper.readCursorInt(cursor, "SaleType");
            bill.quoteType = ValueHelper.readCursorUuid(cursor, "BJLX");
            bill.isNew = ValueHelper.readCursorBoolean(cursor, "isNew");
            bill.orderDetailId = ValueHelper.readCursorUuid(cursor, "ddcbid");
            // BZ is read with getColumnIndex and getString directly. Android returns -1 from
            // getColumnIndex for a column absent from the result, so BZ must be selected, and a
            // NULL value gives null instead of the empty-string default.
            bill.remark = cursor.getString(cursor.getColumnIndex("BZ"));

            bill.priceLevel = ValueHelper.readCursorInt(cursor, "jgjb");
            bill.hrDate = ValueHelper.readCursorDate(cursor, "hrscrq");
            bill.systemPriceLevel = ValueHelper.readCursorInt(cursor, "XTDJJGJB");
            bill.factoryPrice = ValueHelper.readCursorDecimal(cursor, "SCCJDJ");
            bill.factoryPriceLevel = ValueHelper.readCursorInt(cursor, "SCCJJGJB");

            bill.printDate = ValueHelper.readCursorDate(cursor, "dyyscrq");
            bill.exchangeId = ValueHelper.readCursorUuid(cursor, "DHCBID");
            bill.unitType = ValueHelper.readCursorInt(cursor, "XSDWLX");
            bill.baseQuantity = ValueHelper.readCursorDecimal(cursor, "DSL");
            bill.mainQuantity = ValueHelper.readCursorDecimal(cursor, "ZSL");
            bill.salesQuantity = ValueHelper.readCursorDecimal(cursor, "XSL");

            // The three unit names are read the same way as BZ, so they must be selected, and they
            // can be null when their columns hold NULL.
            bill.baseUnit = cursor.getString(cursor.getColumnIndex("DDW"));
            bill.mainUnit = cursor.getString(cursor.getColumnIndex("ZDW"));
            bill.salesUnit = cursor.getString(cursor.getColumnIndex("XDW"));

            bill.stockSequence = ValueHelper.readCursorInt(cursor, "stockSequence");
            bill.reverseNo = ValueHelper.readCursorInt(cursor, "cxzh");

            bill.salesmanCost = ValueHelper.readCursorDecimal(cursor, "YWYCBJ");
            bill.deliveryPlanId = ValueHelper.readCursorUuid(cursor, "FHJHID");

            result.add(bill);
        }

        cursor.close();

        return result;
    }

    public static List<SalesDetail2> findByBillId(UUID billId) {
        // Square brackets around identifiers are accepted by SQLite. The bill id's toString form
        // is bound to the ckzbid filter, so it must match how ids are stored. With no ORDER BY,
        // lines come back in whatever order the database returns them.
        return queryBills("SELECT [Id],[CKZBID],[DDZBID],[CPID],[PPID],[SCRQ],[SL],[DJ],[JE],[XSLX],[SFSC],[CXZBID],[PromotionGroup],\n"
                      + "[SFZF],[SLJFXS],[JEJFXS],[JF],[XTDJ],[CKCKID],[SaleType],[BJLX],[isNew],[ddcbid],[BZ],[jgjb],[hrscrq],[XTDJJGJB],\n"
                        + "[SCCJDJ],[SCCJJGJB],[dyyscrq],[DHCBID],[XSDWLX],[DSL],[ZSL],[XSL],[DDW],[ZDW],[XDW],[stockSequence],[cxzh],\n"
                        + "[YWYCBJ],[FHJHID]\n"
                        + "FROM [XS_CKCB] where ckzbid = ?",
            new String[] { billId.toString() });
    }
}
