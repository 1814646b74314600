package app.sales.query;

import app.config.OrderState;
import app.config.OrderType;
import app.config.OrderType2;
import app.config.PaymentType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.Agreement;
import app.sales.ReturnPlan;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class SalesQueries {
    public static String[] columnNames2;

    public static int updateOrderStatus(UUID orderId, Date shipDate, int state, boolean isLocal)
    {

        // The ship date is written to both fhrq and rq, and czr gets the session key. The method
        // returns 1 whether or not any row matched.
        DbUtils.executeStatement("update xs_ddzb set zt = ? ,sfzf = 1 ,sfsc = ? ,fhrq = ? ,rq = ? ,czr = ? where id = ?",
                new String[]{ValueHelper.concatStringInt("", state),
                        ConvertUtils.boolToString(isLocal),
                        DateUtils.formatDateTime(shipDate),
                        DateUtils.formatDateTime(shipDate),
                        UserSession.sessionKey,
                        orderId.toString()});
        return 1;
    }

    public static int countOutboundOrders(UUID deliveryTypeId, OrderType cklx)
    {
        // An empty delivery type id means no warehouse filter. Otherwise an order counts when the
        // id matches either the outbound or the inbound warehouse.
        int i = deliveryTypeId.compareTo(ConvertUtils.emptyUuid);

        String str1 = ConvertUtils.boolToString(false);
        String sql = "";
        String[] args;
        if (i == 0){
            args = new String[]{str1, String.valueOf(cklx.code)};
            sql = "SELECT  COUNT(*) AS A FROM XS_CKZB WHERE SFSC = ? AND (CKLXID = ?)";
        }else {
            args = new String[]{str1, deliveryTypeId.toString(), deliveryTypeId.toString(), String.valueOf(cklx.code)};
            sql = "SELECT  COUNT(*) AS A FROM XS_CKZB WHERE  SFSC = ? AND (CKCKID = ? OR RKCKID = ?) AND (CKLXID = ?)";
        }
        return DbUtils.queryInt(sql, args);
    }

    public static int countOrdersByType(OrderType2 ddlx, OrderState zt)
    {
        int i = 0;
        String[] args = { ConvertUtils.boolToString(false), String.valueOf(ddlx.code), String.valueOf(zt.code) };
        // The ORDER BY has no effect on a single COUNT result.
        i = DbUtils.queryInt("SELECT COUNT(*) AS A FROM XS_DDZB WHERE SFSC = ? AND DDLX = ? AND ZT = ? ORDER BY DDLX  DESC", args);
        return i;
    }

    public static Table queryStockProducts(UUID warehouseId, UUID categoryId)
    {
        if (!UserSession.hasCompanyInfo) {
            // Without company info, rows are grouped by product only and the produce date is a
            // fixed placeholder. Otherwise they are grouped by product and produce date, giving
            // one row per batch.
            return DbUtils.queryHelper("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - A.YCKSL)) Quantity,B.JG Price, '' XSQuantity, '' bz, '2000-01-01' ProduceDate, 0 Amount,F.PPID BrandId,E.PPMC BrandName,0 saletype,'' promotionID,B.CPMC ProductNameold,b.zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl,b.zdsj, 0 jgjb,0 xtdj,B.CPLBID CPLBID,CPLB.FLBID FLBID,b.tm barcode,b.zjtm,b.zdwtm zdwtm,b.zjm,B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.zgsj zgsj,0 DSL, 0 XSL,0 ZSL,B.ywycbj ywycbj,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, B.SPSX spsx  , 0 isjrthh, 0 ConsignmentType  FROM XS_KC A inner JOIN XS_CPDA B ON A.CPID = B.ID inner JOIN XS_JLDW C ON B.ZJJLDWID = C.ID inner JOIN XS_JLDW D ON B.LSJLDWID = D.ID LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID inner JOIN XS_PPCPDY F ON A.CPID = F.CPID AND F.SFZF = 0 inner JOIN XS_PP E ON F.PPID = E.ID WHERE A.CKID = ? and b.spsx = 0 AND (B.CPLBID = ? OR ? = ? ) \n group by a.cpid\nhaving sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - a.YCKSL)) > 0 ORDER BY ProductName collate localized asc  ", new String[] { warehouseId.toString(), categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
        }
        // Only products with positive computed stock (ZRKC + RKSL - CKSL + TZSL - YCKSL) are
        // returned. An empty categoryId disables the category filter.
        return DbUtils.queryHelper("SELECT 0 RowId,A.CPID ProductId,B.CPMC ProductName,B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId,C.JLDWMC ProductBigUnitName, B.LSJLDWID ProductSmallUnitId,D.JLDWMC ProductSmallUnitName,B.ZLHSBL ProductConvertRate,sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - A.YCKSL)) Quantity,B.JG Price, '' XSQuantity, '' bz, A.scrq ProduceDate, 0 Amount,F.PPID BrandId,E.PPMC BrandName,0 saletype,'' promotionID,B.CPMC ProductNameold,b.zjldwid,ifnull(h.jldwmc,'') zjldw,b.zjhsbl,b.zdsj, 0 jgjb,0 xtdj,B.CPLBID CPLBID,CPLB.FLBID FLBID,b.tm barcode,b.zjtm,b.zdwtm zdwtm,b.zjm,B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG,B.zgsj zgsj,0 DSL, 0 XSL,0 ZSL,B.ywycbj ywycbj,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, B.SPSX spsx , 0 isjrthh, 0 ConsignmentType FROM XS_KC A inner JOIN XS_CPDA B ON A.CPID = B.ID inner JOIN XS_JLDW C ON B.ZJJLDWID = C.ID inner JOIN XS_JLDW D ON B.LSJLDWID = D.ID LEFT JOIN  XS_JLDW h ON H.ID = b.zjldwid LEFT JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID inner JOIN XS_PPCPDY F ON A.CPID = F.CPID AND F.SFZF = 0 inner JOIN XS_PP E ON F.PPID = E.ID WHERE A.CKID = ? and b.spsx = 0 AND (B.CPLBID = ? OR ? = ? )\n group by a.cpid, a.scrq\nhaving sum((A.ZRKC + A.RKSL - A.CKSL + A.TZSL - a.YCKSL)) > 0 ORDER BY ProductName collate localized asc  ", new String[] { warehouseId.toString(), categoryId.toString(), categoryId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
    }

    // "jgjb" tells where the price came from: 4 customer price, 2 unit price, 1 product price, 0 none
    public static HashMap<String,Object> getPriceInfo(UUID productId, UUID customerId, UUID priceTypeId)
    {
        HashMap<String,Object> map;
        map = new HashMap();
        int i = 0;
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal customerPrice = getCustomerPrice(productId, customerId);
        if (customerPrice == null) {
            customerPrice = BigDecimal.ZERO;
        }
        // The customer price wins when it is non-zero. A zero or null price falls through to the
        // unit price, then the product price.
        if ((customerPrice != null) && (customerPrice.compareTo(BigDecimal.ZERO) != 0))
        {
            price = customerPrice;
            i = 4;
        }
        else
        {
            BigDecimal unitPrice = getUnitPrice(productId, customerId, priceTypeId);
            if ((unitPrice != null) && (unitPrice.compareTo(BigDecimal.ZERO) != 0))
            {
                price = unitPrice;
                i = 2;
            }
            else
            {
                // The product price is looked up by customerId alone. The price may be null here,
                // and it is replaced by zero when stored.
                BigDecimal productPrice = getProductPrice(customerId);
                price = productPrice;
                if ((productPrice != null) && (productPrice.compareTo(BigDecimal.ZERO) != 0))
                {
                    i = 1;
                }
            }
        }
        map.put("price", price == null ? BigDecimal.ZERO : price);
        map.put("jgjb", Integer.valueOf(i));

        return map;
    }

    public static BigDecimal sumAmountByDate(Date date, int type, UUID customerId){
        // The window is [midnight, next midnight), so only the given date's rows are summed, using
        // the time zone of the DateUtils formatting.
        Date dayStart = DateUtils.parseDate(DateUtils.formatDate(date) + " 00:00:00");
        Date dayEnd = DateUtils.addDays(dayStart, 1);
        // Types 304 and 315 count negatively, 309 and 312 count as zero, and 308 and 310 are
        // excluded. A type of 0 matches every type, and an empty customer id matches every
        // customer.
        return DbUtils.queryDecimal("SELECT SUM(CASE WHEN CKLXID = 304 OR CKLXID = 315 THEN -HJJE WHEN CKLXID = 309 OR CKLXID = 312 THEN 0  ELSE HJJE END) AS HJJE FROM XS_CKZB WHERE (CKLXID = ? OR ? = '0') AND YWYID = ? AND RQ >= ? AND RQ < ? AND (KHID = ? OR ? = ? ) and cklxid not in (308, 310)", new String[]{
                String.valueOf(type),
                String.valueOf(type),
                UserSession.salesmanGuid.toString(), DateUtils.formatDateTime(dayStart),
                DateUtils.formatDateTime(dayEnd), customerId.toString(),
                customerId.toString(), GuidHelper.emptyGuid().toString() })
                .setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    // Writes a negating copy of the document and its lines and rolls back the dependent balances; 0 on success, -1 on failure
    public static int reversePayment(UUID zbid, boolean isLocal) {

        try{
            Table cqkdzb = DbUtils.queryHelper("select A.ID ID,A.LX DJLX,A.WLDWID KHID,A.PPID PPID,A.JE JE, A.SJJE SJJE,A.SKJE SKJE, A.YHJE YHJE, A.YSK YSK,A.SYJE SYJE, B.SFZWYSK SFZWYSK, B.CQKDZBID CQKDZBID,b.yiskID yiskid, B.ID CBID, B.fhjhid fhjhid, B.JE CBJE from cw_cqkdzb a inner join cw_cqkdcb b on a.id = b.zbid where a.id = ? ", new String[] { zbid.toString() }).getTable(0);
            // This throws if the document has no lines, because the query is an inner join on
            // cw_cqkdcb. The catch turns that into -1.
            Row headRow = cqkdzb.rows.get(0);
            int i = headRow.getInt(headRow.table.getFieldIndex("djlx"));
            UUID customerId = headRow.getUuid(headRow.table.getFieldIndex("KHID"));


            UUID zbid2 = GuidHelper.generateGuidNow();
            // The negating copy gets a new id. Every amount is flipped, the remark gains a prefix,
            // and HCDID points to the source head.
            DbUtils.executeStatement("insert into cw_cqkdzb (ID,DJBH,LX,WLDWID,PPID,ZYID,KMID,JE,SJJE,SKFS,SKJE,SKFY,SHR,SHRQ,BZ,CZR,CZRQ,BMID,CKID,YWYID,IsExamine,SYJE,gxsj,CompanyGuid,sfzf,HCDID,sfsc,mobileID,ysk,yhje) select ?,DJBH,LX,WLDWID,PPID,ZYID,KMID,-JE,-SJJE,SKFS,-SKJE,-SKFY,SHR,SHRQ,'红冲;' || bz,CZR,?,BMID,CKID,YWYID,IsExamine,SYJE,?,CompanyGuid,0,?,?,?,-ysk,-yhje from cw_cqkdzb where id = ?", new String[] { zbid2.toString(), DateUtils.getNowDateTime(), DateUtils.getNowDateTime(), zbid.toString(), ConvertUtils.boolToString(isLocal), DeviceUtils.getDeviceId2(), zbid.toString() });

            // The source head's HCDID is set to its own id, which flags it as reversed.
            DbUtils.executeStatement("update cw_cqkdzb set hcdid = ? where id = ? ", new String[] { zbid.toString(), zbid.toString() });

            if (i == PaymentType.YSK.code){

                // For YSK documents, the remaining amount in the history tables is cleared for the
                // head and all its lines.
                DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ?", new String[] { zbid.toString() });
                DbUtils.executeStatement("update cw_cqkdcbhis set syje = 0 where zbid = ? ", new String[] { zbid.toString() });
            }
            for (Row detailRow : cqkdzb.rows) {
                UUID cbid2 = GuidHelper.generateGuidNow();
                UUID detailId = detailRow.getUuid(detailRow.table.getFieldIndex("CBID"));
                UUID planId = detailRow.getUuid(detailRow.table.getFieldIndex("fhjhid"));

                // Each detail line is copied under the new head zbid2 with JE and SYJE negated.
                // The copy's HCDID points back at the original line.
                DbUtils.executeStatement("insert into cw_cqkdcb ( ID,ZBID,JDFX,KMID,JE,CZRQ,HCDID,ZY,TZJE,SYJE,gxsj,CompanyGuid,sfzf,YISKYDID,YISKID,SHRQ,SFSC,SFZWYSK,CQKDZBID, fhjhid) select ?,?,JDFX,KMID,-JE,?,?,ZY,TZJE,-SYJE,?,CompanyGuid,0,YISKYDID,YISKID,SHRQ,?,SFZWYSK,CQKDZBID, fhjhid from cw_cqkdcb where id = ? ", new String[] { cbid2.toString(), zbid2.toString(), DateUtils.getNowDateTime(), detailId.toString(), DateUtils.getNowDateTime(), ConvertUtils.boolToString(isLocal), detailRow.getString(detailRow.table.getFieldIndex("CBID")) });

                // -- Update plan amount
                if (!planId.equals(GuidHelper.emptyGuid())){
                    ReturnPlan plan = ReturnPlan.findById(planId);
                    // Adding CBJE back to the plan's remaining amount undoes what this line had
                    // consumed. The agreement statistics are then recomputed from the plan.
                    plan.setRemainingAmount(plan.remainingAmount.add(detailRow.getDecimal(detailRow.table.getFieldIndex("cbje"), -1)));
                    plan.saveRemainingChanges();
                    Agreement.refreshStatistics(plan.xyId);
                }

                DbUtils.executeStatement("update cw_cqkdcb set hcdid = ? where id = ? ", new String[] { detailId.toString(), detailId.toString() });

                if (i == PaymentType.SQK.code)
                {
                    // yiskid is read from the head row, which is the first joined row. Every
                    // detail line therefore uses the same yiskid.
                    UUID yiskid = headRow.getUuid(headRow.table.getFieldIndex("yiskid"));
                    boolean sfsr = DbUtils.queryBoolean("select sfsr from cw_yisk where id = ? ", new String[] { yiskid.toString() });
                    if (DbUtils.queryBoolean("SELECT 1 FROM CW_YISK WHERE ID = ? ", new String[] { yiskid.toString() })){
                        // The stored sfsr flag decides the sign: YE is reduced when it is set and
                        // raised otherwise, by the head's JE.
                        DbUtils.executeStatement(sfsr ? "UPDATE CW_YISK SET YE = YE - ? WHERE ID = ? " : "UPDATE CW_YISK SET YE = YE + ? WHERE ID = ? ", new String[] { headRow.getString(headRow.table.getFieldIndex("je")), yiskid.toString() });
                    }else{
                        // With no CW_YISK row, one is created under the same id. It stores |JE| as
                        // both JE and YE, and SFSR is "0" when JE is positive and "1" otherwise.
                        BigDecimal je = headRow.getDecimal(headRow.table.getFieldIndex("je"), -1);
                        DbUtils.executeStatement("INSERT INTO CW_YISK (ID,GSID,RQ,CKZBID,SKDID,KHID,PPID,YHID,KXLX,JE,ML,YE,SFSR,BZ,SFFK,SFSK,CompanyGuid,ZBID,SFZF) VALUES ( ?,?,?,?,?,?,?,?,'2103',?,0,?,?,'',0,0,?,?,0)", new String[] { yiskid.toString(), GuidHelper.emptyGuid().toString(), DateUtils.getNowDateTime(), GuidHelper.emptyGuid().toString(), GuidHelper.emptyGuid().toString(), customerId.toString(), headRow.getString(headRow.table.getFieldIndex("ppid")), UserSession.userId.toString(), je.abs().toPlainString(), je.abs().toPlainString(), (je.compareTo(BigDecimal.ZERO) > 0) ? "0" : "1", UserSession.currentAccountId.toString(), GuidHelper.emptyGuid().toString() });
                    }
                }

            }

            // Balance rollback runs for every type except 1913, and for 1913 only when the head
            // row's sfzwysk flag is set. Type 1933 moves the reversed amount into JRYISK instead
            // of JRYSK.
            if (i != 1913 || headRow.getBoolean("sfzwysk")){
                double amount = headRow.getDouble(headRow.table.getFieldIndex("JE"), -1);
                BigDecimal jrye = DbUtils.queryBigDecimal("select JRYE from XS_PPKHYE WHERE KHID = ? and PPID = ? and rq = ?", new String[] { headRow.getString(headRow.table.getFieldIndex("khid")), headRow.getString(headRow.table.getFieldIndex("ppid")), DateUtils.getTodayString() });

                if (jrye != null){
                    // JRYE drops by JE and rises by YSK, using double arithmetic. For example,
                    // JRYE 500, JE 120 and YSK 20 give a new JRYE of 400.
                    DbUtils.executeStatement("update XS_PPKHYE set JRYE = ?,JRYSK = JRYSK + ?,JRYISK = JRYISK + ? WHERE KHID = ? and PPID = ? and rq = ?", new String[] { String.valueOf(jrye.doubleValue() - amount + headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1)), String.valueOf((i != 1933) ? -amount : 0), String.valueOf((i != 1933) ? -headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1) : amount), headRow.getString(headRow.table.getFieldIndex("khid")), headRow.getString(headRow.table.getFieldIndex("ppid")), DateUtils.getTodayString() });

                }else{
                    // With no balance row for today, a new row is started from zero with the same
                    // deltas the update would have applied.
                    DbUtils.executeStatement("insert into xs_ppkhye(Id,RQ,Gsid,KHID,PPID,PPMC,JRYE,SFZF,JRYSK,JRYISK) values(?,?,?,?,?,?,?,0,?,?)", new String[] { GuidHelper.generateGuidNow().toString(), DateUtils.getTodayString(), UserSession.currentAccountId.toString(), headRow.getString(headRow.table.getFieldIndex("KHID")), headRow.getString(headRow.table.getFieldIndex("PPID")), "", String.valueOf(-amount + headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1)), String.valueOf((i != 1933) ? -amount : 0), String.valueOf((i != 1933) ? -headRow.getDouble(headRow.table.getFieldIndex("ysk"), -1) : amount) });
                }

            }

            if (i == PaymentType.YBFYD.code){
                if (headRow.getBoolean("sfzwysk")){
                    DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ? ", new String[] { headRow.getString(headRow.table.getFieldIndex("cqkdzbid")) });
                }
            }
            return 0;
        }catch (RuntimeException ex){
            writeLog("收付款红冲异常", ex.toString(), true);
        }

        return -1;
    }

    public static int countCustomersInPeriod(Date startDate, Date endDate)
    {
        int i = 0;

        // The bounds are formatted as dates only, so the end date itself is excluded by "<".
        String[] args =
                { DateUtils.format2(startDate, "yyyy-MM-dd"),
                        DateUtils.format2(endDate, "yyyy-MM-dd"),
                        UserSession.salesmanGuid.toString()};
        // Customers are counted distinctly, scoped to the current salesman's guid matched against
        // kqzbid.
        i = DbUtils.queryInt("select count(distinct khid) a from xs_ywykqcb where (ddsj >= ? and ddsj < ?)and kqzbid = ?", args);
        return i;
    }
}
