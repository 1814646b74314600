package app.sales.query;

import android.app.Activity;
import android.content.ContentValues;

import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SalesQueries  {
    public static String[] columnNames2 = null;
    /**
     * Returns the products this customer has bought under the given sale type within the date
     * range, as rows of a sale-entry grid. The literal columns are placeholders that the entry
     * screen fills in later.
     */
    public static Table getSaleProductList(UUID customer_id, UUID stockId, int SaleType, UUID categoryId, Date beginDate, Date endDate) {
        // Detail and header rows come from both the live tables and the history tables. History
        // rows whose header is still live are excluded, so the same line is not listed twice. The
        // date bounds are exclusive on both ends.
        String sql = "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, "
                + " C.ZLHSBL ProductConvertRate, ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType,"
                + "0 Quantity,? XSQuantity,0 Price, C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType, "
                + " DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,"
                + "c.zjhsbl,c.zdsj,c.zgsj,'' bz ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,c.zcpid zcpid,"
                + "0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , " + "'' hhbh,  0 zsl,  E.JLDWMC ddw, " + "ifnull(H.jldwmc, '') zdw, "
                + "F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,"
                + "C.YWYCBJ YWYCBJ, 1 lsxs, \n" + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq, c.dkwlx \n"
                + "  FROM (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A "
                + " INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID "
                + " inner join xs_cpda C ON A.CPID = C.ID "
                + " INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0  "
                + " INNER JOIN XS_PP D ON D.ID = DY.PPID "
                + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid left join xs_cplb g on g.id = c.cplbid left join xs_kc kc on a.cpid = kc.cpid\n"
                + " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n"
                + "and ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR c.SPSX = '1') "
                + " order by  g.cplbmc COLLATE LOCALIZED asc , zcpid, dkwlx, productName COLLATE LOCALIZED asc ";
        // The argument order follows the placeholders in the SQL text. The first SaleType fills
        // the XSQuantity column. The next values fill customer, sale type and the two date bounds.
        // The category goes in twice, because passing the all-zero GUID disables the category
        // filter. The warehouse id comes last.
        return DbUtils.queryHelper(sql,
                new String[]{SaleType + "", customer_id.toString(), SaleType + "", DateUtils.formatDate(beginDate),
                        DateUtils.formatDate(endDate), categoryId.toString(),categoryId.toString(), stockId.toString()}).getField(0);
    }

    /**
     * Passes all-zero GUIDs for the two leading filters, which the overload takes as "no filter".
     */
    public static Table queryProductsWithDefaults(UUID firstId, UUID secondId, String text) {
        return queryProducts(GuidHelper.emptyGuid(), GuidHelper.emptyGuid(), firstId, secondId, text);
    }

    public static Table queryProductsWithDefaults(UUID firstId, UUID secondId, UUID thirdId, UUID fourthId) {
        return queryProducts(firstId, secondId, GuidHelper.emptyGuid(), thirdId, fourthId, "");
    }

    /**
     * The category group filter is always applied. The category filter is skipped when categoryId
     * is the all-zero GUID.
     */
    public static Table getProductsByCategory(UUID categoryGroupId, UUID categoryId, UUID stockId, boolean inStockOnly) {
        ArrayList<String> args = new ArrayList<>();
        StringBuilder builder;
        String stockJoin;
        // Stock rows are joined for the given warehouse only when one is given
        if (!stockId.equals(GuidHelper.emptyGuid())) {
            // The warehouse id is written into the join condition, so the ON clause only matches
            // stock rows of that warehouse. The closing quote is appended as stockJoin.
            builder = ValueHelper.builderOf("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , ifnull(kc.scrq, '2000-01-01') producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx  FROM XS_CPDA a left join xs_cpda zcp on (zcp.id = a.zcpid or (a.sffkwglkc = '1' and zcp.id = a.id)) INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ",
                    "LEFT JOIN XS_KC KC ON KC.CPID = zcp.ID and kc.ckid = '");
            builder.append(stockId.toString());
            stockJoin = "'";
        } else {
            builder = ValueHelper.newBuilder("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , ifnull(kc.scrq, '2000-01-01') producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX spsx  FROM XS_CPDA a left join xs_cpda zcp on (zcp.id = a.zcpid or (a.sffkwglkc = '1' and zcp.id = a.id)) INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ");
            // With no warehouse given, stock rows of every warehouse are joined. That can repeat a
            // product per warehouse, and DISTINCT only merges rows whose values match.
            stockJoin = "LEFT JOIN XS_KC KC ON KC.CPID = zcp.ID ";
        }
        // Stock is joined through zcp, the parent product. A product flagged sffkwglkc = '1' uses
        // its own row instead, so child products share their parent's stock.
        String sql = ValueHelper.concatStrings(builder.append(stockJoin).toString(),
                "WHERE A.SFZF = 0 and not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')  and cplb.flbid = ? ");
        args.add(categoryId.toString());
        args.add(categoryId.toString());
        args.add(categoryGroupId.toString());
        // inStockOnly keeps products with positive computed stock in the warehouse, or those with
        // spsx = '1'. Otherwise products with no stock row are kept as well.
        if (!stockId.equals(GuidHelper.emptyGuid())) {
            sql = new StringBuilder().append(sql)
                    .append(inStockOnly
                    ? " and (((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL- KC.ycksl) > 0 AND KC.CKID = ?) or a.spsx = '1') \n"
                    : " and (kc.ckid = ? or kc.id is null) \n").toString();
            args.add(stockId.toString());
        }
        return DbUtils.queryHelper(ValueHelper.concatStrings(sql,
                " ORDER BY CPLB.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc, a.zcpid, a.dkwlx"),
                args.toArray(new String[0])).getField(0);
    }

    public static String getSystemConfigRemark(int id) {
        return DbUtils.queryString(" SELECT bz FROM XT_MJCS WHERE ID = ? ", new String[]{String.valueOf(id)});
    }

    /**
     * Splits a quantity counted in the smallest unit into big, middle and small parts. For
     * example, quantity 25 with bigToMid 12 and midToSmall 0 gives 2 big and 1 small.
     */
    public static String formatQuantityWithUnits(int quantity, int bigToMid, int midToSmall, String bigUnit,
                                                 String midUnit, String smallUnit) {
        // Throws only when both rates are zero. A zero bigToMid on its own still reaches the
        // division below.
        if (bigToMid == 0 && midToSmall == 0) {
        throw new ArithmeticException("整零换算比率不能为0。");
    }
        // A middle rate without a middle unit name is ignored, so that remainder goes to the small
        // unit.
        if (midToSmall > 0 && midUnit.isEmpty()) {
            midToSmall = 0;
        }
        int bigAmount = quantity / bigToMid;
        int midAmount = midToSmall > 0 ? ValueHelper.differenceQuotient(bigAmount, bigToMid, quantity, midToSmall) : 0;
        int smallAmount = quantity - bigAmount * bigToMid - midAmount * midToSmall;
        String result = (bigAmount != 0) ? formatOrDash(bigAmount) + bigUnit : "";
        if (midAmount != 0 && !midUnit.isEmpty()) {
        result = ValueHelper.newBuilder(result).append(formatOrDash(midAmount)).append(midUnit).toString();
    }
        if (smallAmount != 0) {
        result = ValueHelper.newBuilder(result).append(formatOrDash(smallAmount)).append(smallUnit).toString();
    }
        // A zero quantity yields dashes, such as "--box--bottle", or a single "--box" when the big
        // and small units share a name.
        if (result.isEmpty()) {
        result = ValueHelper.concatStrings("--", bigUnit);
        if (!bigUnit.equals(smallUnit)) {
            result = ValueHelper.concatThree(result, "--", smallUnit);
        }
    }

        return result;
}

    /**
     * Looks up the customer's area price. It first matches by the given brand, then by the
     * product's own brand. Unlike the first lookup, the second one does not filter on SFZF.
     */
    public static BigDecimal getLastSalePrice(UUID customerId, UUID productId, UUID unit_ppid) {
        UUID qyidid = DbUtils.queryUuid("SELECT QYID FROM XS_QYKHHF WHERE KHID = ? AND SFZF = '0' AND PPID = ?",
                new String[]{customerId.toString(), unit_ppid.toString()});
        if(qyidid == null){
            UUID ppid = DbUtils.queryUuid("SELECT PPID FROM XS_PPCPDY WHERE CPID = ? AND SFZF = 0 ",
                    new String[]{productId.toString()});
            qyidid = DbUtils.queryUuid("SELECT QYID FROM XS_QYKHHF WHERE KHID = ? AND PPID = ?",
                    new String[]{customerId.toString(), ppid.toString()});
        }
        BigDecimal price = DbUtils.queryDecimal("SELECT JYLSJ FROM XS_QYJG WHERE QYID = ? AND CPID = ?",
                new String[]{qyidid.toString(), productId.toString()});
        // A zero area price means no usable price was found, so the product's default price is
        // used.
        if(price.compareTo(BigDecimal.ZERO) == 0){
            price = DbUtils.queryDecimal("SELECT JYLSJ FROM XS_CPDA WHERE ID = ?", new String[]{productId.toString()});

        }
        return price;
    }

    public static void updateCustomerVisitTime(UUID customerId, Date date){
        DbUtils.executeStatement("update xs_khda set zhbfsj = ? where id = ?",
                new String[]{DateUtils.formatDateTime(date), customerId.toString()});
    }

    /**
     * Returns true after showing a blocking message when the balance exceeds the customer's credit
     * limit. The caller should then stop the operation. Both amounts are shown rounded half-up to
     * 2 decimals.
     */
    public static boolean checkCustomerArrears(Activity context, UUID customerId, String customerName){
        BigDecimal folwAmount = getCustomerBalance(customerId);
        if(isOverCreditLimit(customerId, folwAmount))
        {
            BigDecimal zeroAmount = getSafetyCreditAmount(customerId);
            String text = ValueHelper.concatThree("当前客户欠款金额为【%1$s】超过了后台设定的安全欠款限额【%2$s】，不允许进行",
                    customerName, "！请先收欠款。");
            UiHelper.showMessage(context, String.format(text, folwAmount.setScale(2, BigDecimal.ROUND_HALF_UP), zeroAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));
            return true;
        }
        else
            return false;
    }

    /**
     * Sets the sfsc flag on the row with the given id. Returns true if at least one row was
     * updated.
     */
    public static boolean setRecordDeleteFlag(String tablename, UUID id, int recordStatus) {
        ContentValues update = new ContentValues();
        update.put("sfsc", recordStatus);
        return DbUtils.update2(tablename, update, " id = ? ", new String[] {id.toString()}) >= 1;
    }

    /**
     * Lists active promotions assigned to everyone, to this customer, or to the customer's
     * category. Only promotions whose date range covers today are included.
     */
    public static Table getCustomerPromotions(UUID customerId) {
        UUID customerTypeId = DbUtils.queryUuid("select khlbid from xs_khda where id = ?", new String[] {customerId.toString()});
        String sql = "select DISTINCT a.ID, CXMC, DDWSL, XDWSL, KSRQ, JSRQ, LX\n" +
                "from XS_CXZB a\n" +
                "inner join (select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.khlbid = '00000000-0000-0000-0000-000000000000'\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where a.khid = ?\n" +
                "and a.sfzf = 0\n" +
                "union\n" +
                "select distinct cxzbid from xs_cxfp a\n" +
                "where  a.khlbid = ?\n" +
                "and a.sfzf = 0\n" +
                ") b on a.id = b.cxzbid\n" +
                "WHERE a.JSRQ >= ? AND a.KSRQ <= ? \n" +
                "AND a.SFZF = 0 ORDER BY a.LX, a.KSRQ ";
        return DbUtils.queryHelper(sql, new String[] {customerId.toString(), customerTypeId.toString(), DateUtils.getTodayString(), DateUtils.getTodayString()}).getField(0);
    }

    /**
     * Sums customer-held stock for the product and brand. A SaleType of 0 matches every sale type.
     * The query groups by name, model and xslx, so it can return several rows.
     */
    public static int getCustomerStockSum(UUID customerId, UUID productId, UUID unit_ppid, int SaleType) {
        String sql = " SELECT SUM(A.SL) FROM XS_KHDHKC A INNER JOIN XS_CPDA B ON A.CPID = B.ID"
                + " INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID" + " INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID"
                + " WHERE A.KHID = ? AND A.CPID = ? AND PPID = ? AND (A.XSLX = ? OR ? = '0')" +
                "GROUP BY B.CPMC,B.GGXH, A.xslx  ";
        return DbUtils.queryInt(sql, new String[]{customerId.toString(), productId.toString(), unit_ppid.toString(), SaleType + "", SaleType + ""});
    }
    public static Table getSystemConfig(int cspzid) {
        String sql = " SELECT * FROM XT_MJCS WHERE ID = ? ";
        return DbUtils.queryHelper(sql, new String[]{cspzid + ""}).getField(0);
    }

}
