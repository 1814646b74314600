package app.sales.query;

import app.config.OrderType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.Agreement;
import app.sales.ReturnPlan;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

// Stock return handling and SQL query helpers for sales, customers, products and attachments.
public class SalesQueries {
    /**
     * Lowers the plan's remaining amount or quantity after a return and clamps it at zero instead
     * of going negative. An empty-guid id is a no-op, and no record is loaded or saved in that
     * case.
     */
    public static void returnStock(UUID id, int quantity, BigDecimal returnAmount) {
        if(id.equals(GuidHelper.emptyGuid()))return;
        ReturnPlan plan = ReturnPlan.findById(id);
        BigDecimal remainingAmount;
        // Type 1 plans track money only. Every other type tracks quantity and derives the money
        // from it.
        if(plan.type == 1){
            // A zero return amount leaves remainingAmount untouched, but the plan is still saved
            // and the statistics are still refreshed.
            if(returnAmount.compareTo(BigDecimal.ZERO) != 0){
                // The amount is reduced only when the return is strictly smaller than what
                // remains. Returning 100 against 80 remaining, or exactly 80 against 80, leaves
                // zero.
                if(plan.remainingAmount.compareTo(BigDecimal.ZERO) > 0 && plan.remainingAmount.compareTo(returnAmount) > 0){
                    remainingAmount = plan.remainingAmount.subtract(returnAmount);
                }else{
                    remainingAmount = BigDecimal.ZERO;
                }
                plan.setRemainingAmount(remainingAmount);
            }
        }else{
            // A zero quantity skips all changes for quantity plans, but the save and refresh still
            // run.
            if(quantity != 0){
                // A quantity equal to or above the remainder, or a remainder already at zero,
                // takes the else branch. That branch zeroes both quantity and amount.
                if(plan.remainingQuantity.compareTo(BigDecimal.ZERO) > 0 && plan.remainingQuantity.compareTo(new BigDecimal(quantity)) > 0){
                    plan.setRemainingQuantity(plan.remainingQuantity.subtract(new BigDecimal(quantity)));
                    BigDecimal unit = BigDecimal.ZERO;
                    if(plan.quantity.compareTo(BigDecimal.ZERO) > 0){
                        // The unit price is amount divided by quantity at scale 8. Rounding mode 4
                        // is HALF_UP. For example, 100.00 over 3 gives 33.33333333.
                        unit = plan.amount.divide(plan.quantity ,8,4);
                    }
                    // The line value is rounded to cents. With a unit price of 33.33333333 and a
                    // return of 2, the value is 66.67.
                    BigDecimal amount = unit.multiply(new BigDecimal(quantity)).setScale(2,4);
                    // Once the quantity reaches zero, the amount is zeroed too. This stops
                    // rounding leftovers, such as 0.01, from staying on a fully returned plan.
                    if(plan.remainingQuantity.compareTo(BigDecimal.ZERO) == 0 || plan.remainingAmount.compareTo(amount)<=0){
                        remainingAmount = BigDecimal.ZERO;
                    }else{
                        remainingAmount = plan.remainingAmount.subtract(amount);
                    }
                }else{
                    plan.setRemainingQuantity(BigDecimal.ZERO);
                    remainingAmount = BigDecimal.ZERO;
                }
                plan.setRemainingAmount(remainingAmount);
            }
        }
        // The plan must be saved before the agreement statistics are refreshed, because the
        // refresh reads the updated remainders of agreement xyId.
        plan.saveRemainingChanges();
        Agreement.refreshStatistics(plan.xyId);
    }


    /**
     * forced 是否是强制退货
     * 非强制退货---需要剩余金额或数量足够才能退货
     * */
    public static void returnStockForced(UUID id, int quantity, BigDecimal returnAmount, boolean forced) {
        try {
            if (id.equals(GuidHelper.emptyGuid())) {
                return;
            }
            ReturnPlan plan = ReturnPlan.findById(id);
            BigDecimal remainingAmount;
            if (plan.type == 1) {
                if (returnAmount.compareTo(BigDecimal.ZERO) != 0) {
                    // Without forced, an empty or too-small remainder aborts before anything is
                    // changed or saved. With forced, the subtraction runs anyway and may go
                    // negative.
                    if (!forced && plan.remainingAmount.compareTo(BigDecimal.ZERO) <=0) {
                        throw new Exception("无剩余金额，无法完成返还。");
                    } else if (!forced && plan.remainingAmount.compareTo(returnAmount) < 0) {
                        throw new Exception("无剩余金额，无法完成返还。");
                    }
                    // There is no clamping here, unlike in returnStock. The remainder becomes
                    // exactly the old value minus returnAmount, so a forced return can leave it
                    // below zero.
                    remainingAmount = plan.remainingAmount.subtract(returnAmount);
                    plan.setRemainingAmount(remainingAmount);
                }
            } else {
                if (quantity != 0) {
                    if (!forced && plan.remainingQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                        throw new Exception("无剩余产品数量，无法完成返还。");
                    } else if (!forced && plan.remainingQuantity.compareTo(new BigDecimal(quantity)) < 0) {
                        throw new Exception("无剩余产品数量，无法完成返还。");
                    }
                    // The quantity is subtracted without clamping. A forced return of 5 against 3
                    // remaining leaves -2, and the amount check below then zeroes the money.
                    plan.setRemainingQuantity(plan.remainingQuantity.subtract(new BigDecimal(quantity)));
                    BigDecimal unit = BigDecimal.ZERO;
                    if (plan.quantity.compareTo(BigDecimal.ZERO) > 0) {
                        unit = plan.amount.divide(plan.quantity, 8, BigDecimal.ROUND_HALF_UP);
                    }
                    BigDecimal amount = unit.multiply(new BigDecimal(quantity)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    // If the derived amount is at least the remaining money, the money is set to
                    // zero instead of negative. The quantity itself can still be negative.
                    if (plan.remainingQuantity.compareTo(BigDecimal.ZERO) == 0 || plan.remainingAmount.compareTo(amount) <= 0) {
                        remainingAmount = BigDecimal.ZERO;
                    } else {
                        remainingAmount = plan.remainingAmount.subtract(amount);
                    }

                    plan.setRemainingAmount(remainingAmount);
                }
            }
            plan.saveRemainingChanges();
            Agreement.refreshStatistics(plan.xyId);
        }catch (Throwable t){
            // Any failure, including the checked Exceptions above, is passed to rethrow so the
            // method needs no throws clause. Nothing is saved when an exception is thrown before
            // line 103.
            throw rethrow(t);
        }
    }



    public static Table getPaymentMethods() {
        return DbUtils.query("select *,SKFSMC BJMC, 0 swipeFee from (SELECT a.ID, a.SKSKFSID,a.SKFL, 0 SKFDE,a.EWMLJ, " +
                    "case when b.mc is null or b.mc = '' then a.SKSKFSMC else b.mc end as SKFSMC " +
                    "FROM XS_SKFLB a left join xt_mjcs b on a.skskfsid = b.id " +
                    "WHERE a.SFZF = '0' and skskfsid <> '2401') ").tableAt(0);
    }

    public static Table getAgreementAssets(UUID agreementId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , A.XYID , A.SL XZSL , A.JE XZJE , B.ID GDZCID , B.SL , B.DJ , B.ZCMC , B.ZCBM , B.CD , B.ZZS , B.GGXH , B.YHBZ , C.JLDWMC FROM XY_KHGDZC A LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID WHERE A.XYID = ? AND A.SFZF = '0' AND B.SFZF = '0'",new String[]{agreementId.toString()}).tableAt(0);
    }

    public static String getBrandName(UUID id) {
        return DbUtils.queryStringArgs("SELECT PPMC FROM XS_PP WHERE ID = ?", new String[]{id.toString() });
    }

    public static void noOp() {
    }

    public static Table getCustomerAgreementAssets(UUID customerId) {
        return DbUtils.queryHelper("SELECT A.XYID  , A.SL XZSL , A.JE XZJE , B.ID GDZCID , B.SL , B.DJ , B.ZCMC , B.ZCBM , B.CD , B.ZZS , B.GGXH , B.YHBZ , C.JLDWMC FROM XY_KHGDZC A LEFT JOIN XY_CLXY D ON A.XYID = D.ID LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID WHERE D.KHID = ? AND D.SFZF = '0' AND A.SFZF = '0' AND B.SFZF = '0' and d.hcdid = '00000000-0000-0000-0000-000000000000' ",new String[]{customerId.toString()}).tableAt(0);
    }

    public static Table getFileTypes() {
        return DbUtils.queryHelper("SELECT ID,LXMC,GXSJ,PX,SFZF FROM XS_WJLX WHERE SFZF = '0' ",null).tableAt(0);
    }

    public static Table getDeliveryPlanMonths(UUID xyId) {
        return DbUtils.queryHelper("select distinct year, month from xy_fhjh where xyid = ? and sfzf = '0' order by year, month",new String[]{xyId.toString()}).tableAt(0);
    }

    public static Table getOrphanAttachments() {
        // Lists attachments whose owning record no longer exists, grouped by attachment type. Most
        // branches only include files flagged SFSC = 1 that are older than seven days.
        return DbUtils.queryHelper("SELECT A.ID,A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2501 AND A.ZBID NOT IN (SELECT ID FROM XS_KHDA) AND A.ZBID NOT IN (SELECT ID FROM XS_KHDATEMP) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2502 AND A.ZBID NOT IN (SELECT ID FROM XS_KHPDZB) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2504 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XS_CPDA) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2511 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_CLXY) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2512 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM ZC_GDZC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2513 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_KHGDZC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE A.AttachmentTypeId = 2514 AND SFSC = 1 AND A.ZBID NOT IN (SELECT ID FROM XY_XYJC) AND A.OperatorDate < ? " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE (A.AttachmentTypeId = 2508 OR A.AttachmentTypeId = 2509) AND SFSC = 1 AND A.OperatorDate < ? AND A.ZBID NOT IN (SELECT ID FROM XS_YWYKQCB) " +
                "UNION ALL SELECT A.ID, A.FileName,A.FileAddress,0 result FROM attachment A WHERE (A.AttachmentTypeId = 2508 OR A.attachmentTypeId = 2509 OR A.AttachmentTypeId = 2502) AND SFSC = 1 AND A.OperatorDate < ? ",new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7)),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.now(),-7))
        }).tableAt(0);
    }

    public static Table getAssetsByParentCategory(UUID categoryId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , '1' XZSL , A.DJ XZJE , A.ZCLBID , A.SL , A.DJ , A.ID GDZCID , A.ZCMC , A.ZCBM , A.CD , A.ZZS , A.GGXH , A.YHBZ , B.JLDWMC , C.FLBID FROM ZC_GDZC A INNER JOIN XS_JLDW B ON A.JLDWID = B.ID INNER JOIN ZC_GDZCLB C ON A.ZCLBID = C.ID WHERE A.ZCLBID IN (SELECT ID FROM ZC_GDZCLB WHERE FLBID = ?) AND A.SFZF = '0'",new String[]{categoryId.toString()}).tableAt(0);
    }

    public static Table getDefaultProductsWithDiscount() {
        // An empty keyword, the empty guid, zero numeric filters and -1 are passed, which
        // queryProductsWithDiscount treats as its defaults.
        return queryProductsWithDiscount("",GuidHelper.emptyGuid(),0.0d,0.0d,0.0d,0.0d,-1);
    }

    public static Table getPromotion(UUID id) {
        return DbUtils.queryHelper(" SELECT * FROM XS_CXZB WHERE ID = ? ", new String[]{id.toString()}).tableAt(0);
    }

    public static Table getAssetsByCategory(UUID categoryId) {
        return DbUtils.queryHelper("SELECT '' as KHGDZCID , '1' XZSL , A.DJ XZJE , A.ZCLBID , A.SL , A.DJ , A.ID GDZCID , A.ZCMC , A.ZCBM , A.CD , A.ZZS , A.GGXH , A.YHBZ , B.JLDWMC , C.FLBID FROM ZC_GDZC A INNER JOIN XS_JLDW B ON A.JLDWID = B.ID INNER JOIN ZC_GDZCLB C ON A.ZCLBID = C.ID WHERE A.ZCLBID = ? AND A.SFZF = '0' ",new String[]{categoryId.toString()}).tableAt(0);
    }

    public static Table getPendingDownloadAttachments() {
        return DbUtils.query("SELECT *, 0 progress FROM Attachment WHERE SFXZ = 0 AND SFZF = 0").tableAt(0);
    }

    public static Table getPromotionItems(UUID orderId) {
        return DbUtils.queryHelper(" SELECT A.*,C.JLDWMC  DDWMC, B.CPMC, B.GGXH, D.JLDWMC XDWMC,b.zlhsbl FROM XS_CXCB A inner join xs_cpda B ON A.CPID = B.ID LEFT JOIN XS_JLDW C ON B.ZJJLDWID = C.ID LEFT JOIN XS_JLDW D ON B.LSJLDWID = D.ID WHERE A.CXZBID = ?   ORDER BY SFZCP  DESC ",new String[]{orderId.toString()}).tableAt(0);
    }

    public static Row getExchangeHistorySummary(UUID orderId) {
        Table orders = DbUtils.queryHelper("select b.hhbh,a.sysl from xs_hhddcbhis a inner join xs_hhddhis b on a.hhzbid = b.id where a.id = ?",new String[]{orderId.toString()}).tableAt(0);
        // Returns null, not an empty row, when no history record matches, so callers must
        // null-check.
        if(orders == null || orders.rowCount() <= 0)
            return null;
        Row order = orders.rowAt(0);
        return order;
    }

    public static Table getPendingUploadPositions() {
        return DbUtils.query(" SELECT * FROM XS_Position WHERE IsUpLoad = 0 ").tableAt(0);
    }

    public static UUID getPaymentBrandId(UUID id) {
        UUID skdypp = DbUtils.queryUuid("SELECT SKDYPP FROM XS_PP WHERE ID = ?",new String[]{id.toString()});
        // A brand whose payment brand is unset or the empty guid falls back to itself, so callers
        // always get a usable id.
        if(skdypp == null || skdypp.compareTo(GuidHelper.emptyGuid()) == 0)
            return id;
        return skdypp;
    }

    public static Row getExchangeHistoryItem(UUID hhcbId) {
        Table records = DbUtils.queryHelper("select * from xs_hhddcbhis where id = ?",new String[]{hhcbId.toString()}).tableAt(0);
        // Unlike getExchangeHistorySummary, this does not check for a null table before reading
        // the row count.
        if(records.rowCount() <= 0)
            return null;
        Row hhcb = records.rowAt(0);
        return hhcb;
    }

    // 0 when finance records exist for the outbound order, otherwise 1
    public static int getOutboundFinanceFlag(UUID id) {
        // Only zero versus non-zero matters here. Any existing finance row yields the flag value
        // 0.
        int count = DbUtils.queryInt("SELECT 1 FROM XS_CKCWB WHERE CKZBID = ? ",new String[]{id.toString()});
        if(count != 0)
            return 0;
        return 1;
    }

    public static Table getReceivedPayments(UUID xsId) {
        return DbUtils.queryHelper("select a.id, a.ckzbid, a.rq czrq, a.yhid, a.zbid, a.je, a.ml, a.ye," +
                "0 type, 0 rowId, a.sfsr, a.bz,b.ppmc ppmc " +
                "from cw_yisk a  inner join xs_pp b on b.id=a.ppid " +
                "where  a.khid = ? and a.sfzf = 0 order by a.rq asc",new String[]{xsId.toString()}).tableAt(0);
    }

    public static Table getOrderItems(UUID id) {
        return DbUtils.queryHelper(" SELECT CPDA.ID AS CPID, CPDA.CPMC,CPDA.GGXH, CPDA.BZQ, CPDA.LSJLDWID, CPDA.ZJJLDWID, CPDA.DHBS, " +
                "JLDW.JLDWMC ZJJLDWMC,LSJLDW.JLDWMC LSJLDWMC,CPDA.ZJLDWID,IFNULL(ZJLDW.JLDWMC, '') ZJLDW,CPDA.ZLHSBL,CPDA.ZJHSBL, " +
                "CPDA.PJZL, CPDA.DWZL, CKCB.DJ, CKCB.SL, CKCB.SCRQ, CKCB.Id CKCBID,MJ.MC,CKCB.XSLX,CKCB.JE Amount, " +
                "cxzbid,CPDA.TM,CPDA.ZJTM,CPDA.ZDWTM,ckcb.dsl,ckcb.zsl, ckcb.xsl,ckcb.ddw,ckcb.zdw,ckcb.xdw,ckcb.xsdwlx,ckcb.bz bz, " +
                "cpda.dwtj,CKCB.YWYCBJ YWYCBJ " +
                "FROM XS_DDCB CKCB inner join xs_cpda CPDA ON CKCB.CPID = CPDA.ID " +
                "LEFT JOIN XS_JLDW JLDW ON CPDA.ZJJLDWID = JLDW.ID " +
                "LEFT JOIN XS_JLDW LSJLDW ON CPDA.LSJLDWID = LSJLDW.ID " +
                "LEFT JOIN XS_JLDW ZJLDW ON CPDA.ZJLDWID = ZJLDW.ID " +
                "LEFT JOIN XS_DDZB ddzb ON ddzb.ID = CKCB.DDZBID " +
                "LEFT JOIN XT_MJCS MJ ON MJ.ID = CKCB.XSLX " +
                "WHERE ddzb.ID = ? order by ckcb.czrq asc, ckcb.id asc",new String[]{id.toString()}).tableAt(0);
    }

    public static boolean getOrderStockFlag(UUID orderId) {
        return DbUtils.queryBoolean("select sfdjclkc from xs_ddzb where id = ? ", new String[]{orderId.toString()});
    }

    public static Table getProductParentCategories() {
        return DbUtils.query("select flb.id id, flb.CPLBMC cplbmc, count(distinct a.id) count, 0 tip, 99 px " +
                "from xs_cpda a " +
                "inner join xs_cplb b on a.cplbid = b.id " +
                "inner join xs_cplb flb on b.flbid = flb.id " +
                "inner join xs_ppcpdy d on d.cpid = a.id AND D.SFZF = 0  where A.DKWLX <> '2202' " +
                "group by flb.id " +
                "ORDER BY PX , CPLBMC COLLATE LOCALIZED asc ").tableAt(0);
    }

    public static Table getCustomerContact(UUID customerId) {
        return DbUtils.queryHelper("select khmc,dh,xxdz from xs_khda where id = ?",new String[]{customerId.toString()}).tableAt(0);
    }

    public static BigDecimal getCustomerBalanceToday(UUID customerId) {
        return DbUtils.queryDecimal("SELECT SUM(JRYSK - JRYISK) FROM XS_PPKHYE  A INNER JOIN XS_PP B ON B.ID = A.PPID WHERE KHID = ? AND RQ = ? ",new String[]{customerId.toString(),DateUtils.getTodayString()});
    }

    public static void purgeOldDocumentContents() {
        Date now = new Date(System.currentTimeMillis());
        // The session timeout value is used as a number of days to subtract from now, not seconds.
        // A value of zero or less falls back to 30, so content older than 30 days is deleted.
        int intervalSeconds = UserSession.timeoutSeconds;
        if(intervalSeconds <= 0){
            intervalSeconds = 30;
        }
        // Rows are compared by date string in yyyy-MM-dd form, so the cutoff is at day precision.
        DbUtils.delete2("xs_djnr","rq < ?",new String[]{DateUtils.format2(DateUtils.addDays(now, -intervalSeconds),"yyyy-MM-dd")});
    }

    public static int countRouteCustomers(UUID routeId) {
        // The customer id filter is appended last and must come after "a.id in", because the
        // builder output is expected to be a parenthesised subquery.
        return DbUtils.queryInt(ValueHelper.newBuilder("SELECT count(*) gs from XS_KHDA a " +
                "LEFT JOIN XS_XLDY b ON b.KHID = a.ID " +
                "WHERE  b.XLID = ? AND b.SFZF = '0' and a.sfzf = '0'  and  a.id in  ")
                .append(buildCustomerIdSubquery()).toString(),new String[]{routeId.toString()});
    }

    public static int countOverdueVisitCustomers() {
        // A customer counts as overdue when the days since their last visit exceed their visit
        // cycle. Customers with no last-visit time give a NULL difference and are not counted.
        String query = ValueHelper.newBuilder("select count(*) gs from xs_khda a " +
                                        "where (julianday('now') - julianday(a.zhbfsj)) > a.bfzq " +
                                        "and a.sfzf = 0 and a.id in ")
                                        .append(buildCustomerIdSubquery()).append("-- and a.zhbfsj > '2000-01-01' -- and a.bfzq > 0 ")
                                        .toString();
        return DbUtils.queryIntValue(query);
    }

    public static  Table getCustomerWithReminder(UUID customerId) {
        return DbUtils.queryHelper("SELECT KHDA.*,TXXX.TXXX,TXXX.KSSJ, TXXX.JSSJ FROM [XS_KHDA] KHDA LEFT JOIN XS_TXXX TXXX ON TXXX.KHID = KHDA.ID WHERE KHDA.ID = ? ",new String[]{ customerId.toString()}).tableAt(0);
    }

    public static String getOrderRemark(UUID id) {
       String bz = DbUtils.queryStringArgs("select bz from xs_ddzb where id = ?",new String[]{ id.toString()});
        // A non-empty remark gets a full-width full stop appended. An empty remark is returned as
        // is.
        if(bz.isEmpty())
            return "";
        return ValueHelper.concatStrings(bz, "。");
    }

    public static Table getChildCustomerTypes(UUID custId) {
        ArrayList<String> params = new ArrayList<String>();
        params.add(custId.toString());
        return DbUtils.queryHelper("SELECT A.ID,A.LXMC,A.FLXID FROM XS_KHLX A WHERE A.FLXID = ? and sfzf = 0 ORDER BY A.LXMC",(String[]) params.toArray(new String[params.size()])).tableAt(0);
    }

    public static String getZdthsqMasterPrice() {
        return queryMasterPrice(OrderType.ZDTHSQ);
    }

    public static int countActiveProducts() {
        return DbUtils.queryIntValue("SELECT COUNT(DISTINCT A.ID) FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID WHERE A.SFZF = 0 AND B.SFZF = 0 AND A.SPSX = 0 ");
    }

    public static Table getOrder(UUID id) {
        return DbUtils.queryHelper("SELECT * FROM XS_DDZB WHERE ID = ?",new String[]{ id.toString()}).tableAt(0);
    }

    public static Table getCompetitorProduct(UUID cpId) {
        return DbUtils.queryHelper("select a.*,b.jldwmc zjjldw,c.jldwmc lsjldw,d.jldwmc zjldw,e.cplbmc xlbmc,f.cplbmc flbmc,f.id flbid, "
                + "0 spsx, 0 sfpztsp, 0 sfxsnxgjg, 0 zgsj,0 clzdsj, 0 clzgsj, '' cpcd, '' sccpxq, a.jpcplbid cplbid, "
                + "0 mrxsdw, 0 mrdydw, 0 sfthnxgjg,0 sffkwglkc, '' cfwz from xs_jpcpda a "
                + "left join xs_jldw b on a.zjjldwid = b.id "
                + "left join xs_jldw c on a.lsjldwid = c.id "
                + "left join xs_jldw d on a.zjldwid = d.id "
                + "left join xs_jpcplb e on a.jpcplbid = e.id "
                + "left join xs_jpcplb f on e.flbid = f.id "
                + "where a.id = ? ",new String[]{cpId.toString()}).tableAt(0);
    }

    public static Table getCustomerPromotions(UUID customerId) {

        // Relies on the customer row existing. A missing category would fail when
        // khlbId.toString() is called below.
        UUID khlbId = DbUtils.queryUuid("select khlbid from xs_khda where id = ?",new String[]{ customerId.toString()});
        // A promotion applies when it is assigned to everyone (both customer id and customer
        // category are the empty guid), to this customer, or to this customer's category. It must
        // also be active on today's date.
        return DbUtils.queryHelper("SELECT DISTINCT ID,'' FLBID, CXMC CPLBMC, DDWSL QTBM, XDWSL PX, 0 count,0 tip \n" +
                "FROM XS_CXZB a inner join (select distinct cxzbid from xs_cxfp a\n" +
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
                "WHERE a.JSRQ >= ? \n" +
                "AND a.KSRQ <= ? \n" +
                "AND a.SFZF = 0 \n" +
                "ORDER BY a.LX, a.KSRQ ",new String[]{customerId.toString(),khlbId.toString(),DateUtils.getTodayString(),DateUtils.getTodayString()}).tableAt(0);
    }

    public static String getZdykMasterPrice() {
        return queryMasterPrice(OrderType.ZDYK);

    }
}
