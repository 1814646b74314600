/*
 * Represents one xy_fhjh row and keeps its remaining quantity and amount in step with the
 * database. The static queries build plans by passing each cursor row to loadFromCursor, which
 * fills the fields and clears the dirty flags. Callers then change remaining values through the
 * setters and call saveRemainingChanges, which writes back only what changed. getAgreement lazily
 * loads and caches the related Agreement, and querySalesProducts returns a Table of product rows
 * for an xyid, year and month.
 */
package app.sales;

import android.content.ContentValues;
import android.database.Cursor;

import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ReturnPlan implements Serializable {


    public UUID recordId = GuidHelper.emptyGuid();
    public UUID xyId = GuidHelper.emptyGuid();
    public UUID brandId = GuidHelper.emptyGuid();
    public UUID accountId = GuidHelper.emptyGuid();
    public Date updateDate = DateUtils.defaultDate();
    /**
     * Cached by getAgreement; it stays null until that method loads it successfully.
     */
    public Agreement agreement = null;
    public UUID productId = GuidHelper.emptyGuid();
    public BigDecimal quantity;
    public BigDecimal amount;
    public int year = 0;
    public int month = 0;
    public Date createdTime = DateUtils.now();
    public boolean voided = false;
    /**
     * Each remaining value is paired with a dirty flag. The setter raises the flag and
     * saveRemainingChanges clears it, and only flagged values are written back.
     */
    public BigDecimal remainingQuantity;
    public boolean remainingQuantityDirty = false;
    public BigDecimal remainingAmount;
    public boolean remainingAmountDirty = false;
    public int type = 0;

    /**
     * Reads columns by position. Every query that feeds this method must keep the select order id,
     * cpid, sl, je, cjsj, sfzf, year, month, lx, sysl, syje, xyid, ppid, kmid, or fields receive
     * the wrong columns.
     */
    public final void loadFromCursor(Cursor cursor) {
        recordId = ConvertUtils.toUuid(cursor.getString(0));
        productId = ConvertUtils.toUuid(cursor.getString(1));
        quantity = ConvertUtils.toBigDecimalOrZero(cursor.getString(2));
        // The amount is rounded half up to two places, so 99.995 becomes 100.00; quantity is kept
        // as read, without rounding.
        amount = ConvertUtils.toBigDecimalOrZero(cursor.getString(3)).setScale(2, BigDecimal.ROUND_HALF_UP);
        createdTime = ConvertUtils.toDate(cursor.getString(4));
        voided = ConvertUtils.toBoolean(cursor.getString(5));
        year = ConvertUtils.toInt(cursor.getString(6));
        month = ConvertUtils.toInt(cursor.getString(7));
        type = ConvertUtils.toInt(cursor.getString(8));
        // These setters mark the remaining values dirty, which is why both flags are cleared at
        // the end. Without that, a freshly loaded plan would be written back by the next save even
        // though nothing changed.
        this.setRemainingQuantity(ConvertUtils.toBigDecimalOrZero(cursor.getString(9)));
        this.setRemainingAmount(ConvertUtils.toBigDecimalOrZero(cursor.getString(10)));
        xyId = ConvertUtils.toUuid(cursor.getString(11));
        brandId = ConvertUtils.toUuid(cursor.getString(12));
        accountId = ConvertUtils.toUuid(cursor.getString(13));
        remainingAmountDirty = false;
        remainingQuantityDirty = false;
    }

    /**
     * Builds an update from the dirty remaining values only and applies it to the xy_fhjh row
     * whose id is recordId.
     */
    public void saveRemainingChanges() {
        ContentValues values = new ContentValues();
        if (remainingAmountDirty) {
            values.put("syje", remainingAmount.toPlainString());
        }
        if (remainingQuantityDirty) {

            // The quantity is stored as an integer string, so any fraction is dropped: 3.7 is
            // written as "3".
            values.put("sysl", ""+ remainingQuantity.intValue() + "");
        }
        // When neither value is dirty, the method returns without touching the database.
        if (values.size() <= 0) {
            return;
        }
        DbUtils.update2("xy_fhjh", values, " id = ?", new String[]{recordId.toString()});
        // The flags are cleared only after update2 returns. If update2 throws, they stay set, so a
        // later call writes both values again.
        remainingAmountDirty = false;
        remainingQuantityDirty = false;

    }


    /**
     * Starts every BigDecimal at zero and both flags false, so a new plan has nothing pending to
     * save.
     */
    public ReturnPlan() {
        quantity = BigDecimal.ZERO;
        amount = BigDecimal.ZERO;
        remainingQuantity = BigDecimal.ZERO;
        remainingQuantityDirty = false;
        remainingAmount = BigDecimal.ZERO;
        remainingAmountDirty = false;
        type = 0;
    }

    /**
     * Throws a checked Exception for a null or empty xyid. Otherwise it returns every plan for
     * that xyid with sfzf '0', which may be an empty list.
     */
    public static List<ReturnPlan> listValidByXyId(UUID xyid) throws Exception {
        if (xyid == null) {
            throw new Exception("xyid 不能为null。");
        }
        if (xyid.equals(GuidHelper.emptyGuid())) {
            throw new Exception("xyid 不能为空。");
        }
        String condition = "";
        condition = ValueHelper.concatStrings(condition,
                "select [id], [cpid], [sl], [je], [cjsj], [sfzf], [year], [month], [lx], [sysl], [syje], xyid, ppid, kmid from xy_fhjh " +
                " where xyid = ? and sfzf = '0'");
        List<ReturnPlan> result = new ArrayList<ReturnPlan>();
        Cursor cursor = DbUtils.rawQueryWithArgs(condition, new String[]{xyid.toString()});
        while (cursor.moveToNext()) {
            ReturnPlan item = new ReturnPlan();
            item.loadFromCursor(cursor);
            result.add(item);
        }
        cursor.close();
        return result;
    }

    // recordId
    public static ReturnPlan findById(UUID id) {
        // Looks up the plan by id without filtering on sfzf, so voided plans are found too.
        // Returns null when no row matches, and a null id throws NullPointerException at
        // id.toString().
        String sql = "select [id], [cpid], [sl], [je], [cjsj], [sfzf], [year], [month], [lx], [sysl], [syje], xyid, ppid, kmid from xy_fhjh " +
                " where id = ?";
        ReturnPlan item = new ReturnPlan();
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{id.toString()});
        if (cursor.moveToNext()) {
            item.loadFromCursor(cursor);
        } else {
            // The cursor is closed on both the miss path and the hit path.
            cursor.close();
            return null;
        }
        cursor.close();
        return item;
    }


    /**
     * Applies the same xyid checks as listValidByXyId, then narrows the result to one year and
     * month.
     */
    public static List<ReturnPlan> listByXyIdAndYearMonth(UUID xyId, int year, int month) throws Exception {
        if (xyId == null) {
            throw new Exception("xyid 不能为null。");
        }
        if (xyId.equals(GuidHelper.emptyGuid())) {
            throw new Exception("xyid 不能为空。");
        }
        String sql = "";
        sql = ValueHelper.concatStrings(sql,
                "select [id], [cpid], [sl], [je], [cjsj], [sfzf], [year], [month], [lx], [sysl], [syje], xyid, ppid, kmid from xy_fhjh " +
                " where xyid = ? and sfzf = '0' " +
                " and year = ? " +
                "\nand month = ? ");
        List<ReturnPlan> list = new ArrayList<ReturnPlan>();
        // The arguments bind to the placeholders in order: xyid, then year and month as strings.
        Cursor cursor = DbUtils.rawQueryWithArgs(sql, new String[]{xyId.toString(), ValueHelper.concatIntString(year, ""), ValueHelper.concatIntString(month, "")});
        while (cursor.moveToNext()) {
            ReturnPlan item = new ReturnPlan();
            item.loadFromCursor(cursor);
            list.add(item);
        }
        cursor.close();
        return list;
    }


    /**
     * Reads no fields of this object; all input comes from the arguments. Returns the first table
     * of a query made of three SELECTs joined by UNION ALL. The third SELECT emits one row per
     * plan with lx '1' and nonzero syje: it has a fixed product name, takes its brand from ppid
     * and carries kmid in the zcpid column. Its px is 0, against 1 in the other two, so ORDER BY
     * px places these rows first.
     */
    public Table querySalesProducts(UUID xyId, int year, int month) {
        // The first branch covers plans with lx 3 and nonzero sysl whose cpid product has DKWLX
        // other than 2202, and lists that product with its units, brand and category. The second
        // branch covers plans whose cpid product has DKWLX 2202 and instead lists the products
        // whose zcpid points at it. Inner joins drop products without both units or an active
        // brand mapping. UNION ALL matches columns by position, so every branch must keep the same
        // column count and order; constant columns fill the slots a branch has no source for.
        String sql =
                "SELECT distinct 0 RowID,B.ID ProductId, B.CPMC ProductName, B.GGXH ProductModel,  \n" +
                "B.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,  \n" +
                "D.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,  \n" +
                "1204 SaleType,0 Quantity,'' XSQuantity, 0 Price, B.BZQ ShelfLife, 0 jgjb, 0 Amount,  \n" +
                "B.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,B.TM barcode,  \n" +
                "'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType,  \n" +
                "B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX, \n" +
                "'' ddzbid,'' ddcbid,0 isNew,B.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,B.zjhsbl zjhsbl, \n" +
                "B.zdsj zdsj,B.zgsj zgsj,B.ZJM ZJM, '' bz ,0 OldQuantity  ,B.clzdsj clzdsj ,B.clzgsj clzgsj, \n" +
                "xy.id as cplbid,cplb.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,B.zjtm zjtm, \n" +
                "B.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, \n" +
                "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,B.SFXSNXGJG SFXSNXGJG,  \n" +
                "B.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.SPSX SPSX,B.YWYCBJ YWYCBJ, \n" +
                "0 lsxs, 1 px, a.id fhjhid, a.lx fhlx, B.dybzq dybzq\n" +
                "FROM xy_fhjh a \n" +
                "left join XS_CPDA B on a.cpid = b.id\n" +
                "INNER JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  \n" +
                "INNER JOIN XS_JLDW D ON D.ID = B.LSJLDWID  \n" +
                "LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid  \n" +
                "INNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0   \n" +
                "INNER JOIN XS_PP F ON F.ID = E.PPID  \n" +
                "left join xs_cplb cplb on cplb.id = B.cplbid  \n" +
                " left join xy_clxy xy on a.xyid = xy.id \n" +
                "WHERE B.SFZF = 0  \n" +
                "and a.sfzf = '0'\n" +
                "and a.sysl <> 0\n" +
                "AND B.DKWLX <> 2202  \n" +
                " and a.xyid = ? \n" +
                "and year = ? \n" +
                " and month = ? \n" +
                " and a.lx = 3 \n" +
                " and xy.hcdid ='00000000-0000-0000-0000-000000000000'\n" +
                "and xy.xysfwc = '0' union all\n" +
                "SELECT distinct 0 RowID,B.ID ProductId, B.CPMC ProductName, B.GGXH ProductModel,  \n" +
                "B.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,  \n" +
                "D.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,  \n" +
                "1204 SaleType,0 Quantity,'' XSQuantity, 0 Price, B.BZQ ShelfLife, 0 jgjb, 0 Amount,  \n" +
                "B.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,B.TM barcode,  \n" +
                "'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType,  \n" +
                "B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX, \n" +
                "'' ddzbid,'' ddcbid,0 isNew,B.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,B.zjhsbl zjhsbl, \n" +
                "B.zdsj zdsj,B.zgsj zgsj,B.ZJM ZJM, '' bz ,0 OldQuantity  ,B.clzdsj clzdsj ,B.clzgsj clzgsj, \n" +
                "xy.id as cplbid,cplb.flbid as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,B.zjtm zjtm, \n" +
                "B.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, \n" +
                "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,B.SFXSNXGJG SFXSNXGJG,  \n" +
                "B.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW, B.SPSX SPSX,B.YWYCBJ YWYCBJ, \n" +
                "0 lsxs, 1 px, a.id fhjhid, a.lx fhlx, B.dybzq dybzq\n" +
                "FROM xy_fhjh a \n" +
                "left join XS_CPDA dkwzcp on a.cpid = dkwzcp.id\n" +
                "left join XS_CPDA B on dkwzcp.id = b.zcpid\n" +
                "INNER JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  \n" +
                "INNER JOIN XS_JLDW D ON D.ID = B.LSJLDWID  \n" +
                "LEFT JOIN  XS_JLDW h ON H.ID = B.zjldwid  \n" +
                "INNER JOIN XS_PPCPDY E ON E.CPID = B.ID AND E.SFZF = 0   \n" +
                "INNER JOIN XS_PP F ON F.ID = E.PPID  \n" +
                "left join xs_cplb cplb on cplb.id = B.cplbid  \n" +
                "left  join xy_clxy xy on a.xyid = xy.id \n" +
                "WHERE B.SFZF = 0  \n" +
                "and a.sfzf = '0'\n" +
                "and a.sysl <> 0\n" +
                "AND dkwzcp.DKWLX = 2202  \n" +
                "and a.xyid = ? \n" +
                "and year = ? \n" +
                " and month = ? \n" +
                " and a.lx = 3 \n" +
                "and xy.hcdid ='00000000-0000-0000-0000-000000000000'\n" +
                "and xy.xysfwc = '0' union all\n" +
                "SELECT distinct 0 RowID,A.CPID ProductId, '现金' ProductName, '' ProductModel,  \n" +
                "'00000000-0000-0000-0000-000000000000' ProductBigUnitId, '' ProductBigUnitName, '00000000-0000-0000-0000-000000000000' ProductSmallUnitId,  \n" +
                "'' ProductSmallUnitName, 0 ProductConvertRate,'2000-01-01' ProduceDate,  \n" +
                "0 SaleType,0 Quantity,'' XSQuantity, 0 Price, '' ShelfLife, 0 jgjb, 0 Amount,  \n" +
                "'' ProductNameOld,0 ConsignmentType, a.ppid BrandId, pp.ppmc BrandName,'' barcode,  \n" +
                "'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId,0 PromotionType,  \n" +
                "0 SLJFXS, 0 JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX, \n" +
                "'' ddzbid,'' ddcbid,0 isNew,'00000000-0000-0000-0000-000000000000' zjldwid,'' zjldw,0 zjhsbl, \n" +
                "0 zdsj,0 zgsj,'' ZJM, '' bz ,0 OldQuantity  ,'' clzdsj ,'' clzgsj, \n" +
                "xy.id as cplbid,'00000000-0000-0000-0000-000000000000' as flbid,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,'' zjtm, \n" +
                "'' zdwtm,a.kmid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, \n" +
                "'' ddw, '' zdw, '' xdw, 0 xsdwlx,0 SFXSNXGJG,  \n" +
                "0 SFTHNXGJG, '' MRXSDW, '' MRDYDW, 0 SPSX,0 YWYCBJ, \n" +
                "0 lsxs, 0 px, a.id fhjhid, a.lx fhlx, '' dybzq\n" +
                "FROM xy_fhjh a \n" +
                " left join xs_pp pp on a.ppid = pp.id \n" +
                "left  join xy_clxy xy on a.xyid = xy.id \n" +
                "where a.sfzf = '0'\n" +
                "and a.syje <> 0 \n" +
                "and a.xyid = ? \n" +
                "and year = ? \n" +
                " and month = ? \n" +
                " and a.lx = '1' \n" +
                " and pp.id is not null\n" +
                " and a.kmid <> '00000000-0000-0000-0000-000000000000' \n" +
                " and xy.hcdid ='00000000-0000-0000-0000-000000000000'\n" +
                "and xy.xysfwc = '0' order by px ";

        // The array repeats the xyid, year, month triple three times because each branch has its
        // own three placeholders in that order. Adding a placeholder to one branch means inserting
        // its value at the matching position.
        return DbUtils.queryHelper(sql,
                new String[]{
                        xyId.toString(),
                        ValueHelper.concatIntString(year, ""),
                        ValueHelper.concatIntString(month, ""),
                        xyId.toString(),
                        ValueHelper.concatIntString(year, ""),
                        ValueHelper.concatIntString(month, ""),
                        xyId.toString(),
                        ValueHelper.concatIntString(year, ""),
                        ValueHelper.concatIntString(month, "")
                }).getTable(0);
    }

    /**
     * Loads the agreement once and caches it, and skips loading when xyId is empty. If
     * Agreement.load throws, the error is logged, any failure while logging is swallowed and null
     * is returned. Because the cache is still null, the next call tries the load again.
     */
    public Agreement getAgreement() {
        if (agreement == null && !xyId.equals(GuidHelper.emptyGuid())) {
            try {
                agreement = Agreement.load(xyId);
            } catch (Exception e) {
                try {
                    SalesQueries.writeLog("获取陈列协议时异常：xyid:" + xyId.toString(), e.getMessage());
                } catch (Exception ignored) {
                }
            }
        }
        return agreement;
    }

    /**
     * Every call marks the amount dirty, even when the value is unchanged, so the next
     * saveRemainingChanges writes it.
     */
    public void setRemainingAmount(BigDecimal remainingAmount) {
        this.remainingAmount = remainingAmount;
        this.remainingAmountDirty = true;
    }

    public BigDecimal getRemainingQuantity() {
        return remainingQuantity;
    }

    /**
     * Like setRemainingAmount, this always raises the flag, so the quantity is written on the next
     * save.
     */
    public void setRemainingQuantity(BigDecimal remainingQuantity) {
        this.remainingQuantity = remainingQuantity;
        this.remainingQuantityDirty = true;
    }

    public UUID getXyId() {
        return xyId;
    }
}
