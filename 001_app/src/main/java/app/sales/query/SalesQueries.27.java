package app.sales.query;

import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util.bind.ValueHelper;
import app.sales.ReturnPlan;
import app.sales.Customer;
import app.sales.Agreement;
import app.sales.SalesmanInfo;
import app.config.UserSession;
import app.config.OrderType;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class SalesQueries {


    /**
     * Sums available stock over every store with SFZCK = 1 for one production date; the join
     * supplies that flag.
     */
    public static int getStockQuantity(UUID productId, java.util.Date start) {
        return DbUtils.queryInt(
                " SELECT SUM(zrkc - cksl + rksl + tzsl - ycksl) KYKC " +
                " FROM  XS_KC A " +
                " LEFT JOIN XS_CK B ON B.ID = A.CKID " +
                " WHERE CPID = ? AND SFZCK = 1 " +
                " AND SCRQ = ?" ,
                new String[] { productId.toString(), DateUtils.formatDate(start) });
    }






    /**
     * Counts visit rows for the salesman within the inclusive date range, only for customers that
     * exist in XS_KHDA.
     */
    public static int countVisitsInRange(UUID userId, Date startDate, Date endDate) {

        return DbUtils.queryInt(
                " select count(*) a from XS_KHPDZB a inner join XS_KHDA b on a.khid=b.id " +
                        "where a.ywyid=? and (a.rq >= ? and a.rq <=?) ",
                new String[] { userId.toString(),
                        DateUtils.formatDate(startDate),
                        DateUtils.formatDate(endDate)});
    }



    public static int getStockBalance(UUID productId , UUID store, Date stockDate) {

        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- ycksl) KYKC " +
                " FROM  XS_KC " +
                " WHERE CPID = ? AND CKID = ? AND SCRQ = ? GROUP BY CPID,SCRQ ";

        return DbUtils.queryInt(sql,
                new String[]{productId.toString(), store.toString(),DateUtils.formatDate(stockDate)});
    }

    /**
     * 可用库存，再加上指定数量
     * @param productId 产品ID
     * @param store 仓库ID
     * @param stockDate 生产日期
     * @param qty 附加数量
     * @return 可用库存
     */
    public static int getAdjustedStockBalance(UUID productId , UUID store, Date stockDate,int qty) {
        // qty is added inside SUM once per matching row, so with two rows qty 5 adds 10 to the
        // result.
        String sql = " SELECT SUM(ZRKC+RKSL-CKSL+TZSL- YCKSL + ?) KYKC " +
                " FROM  XS_KC " +
                "WHERE CPID = ? AND CKID = ? AND SCRQ = ? GROUP BY CPID,SCRQ ";
        return DbUtils.queryInt(sql, new String[]{String.valueOf(qty),productId.toString(), store.toString(),DateUtils.formatDate(stockDate)});
    }


    /**
     * 红冲出库单
     * - orderID  原单据ID
     * - companyId 当前公司ID
     * - storeId 原单出仓库
     * - customerId 门店ID
     * - orderType 单据类型
     * - isParentTransaction 是否在父事务中
     * 返回：0 已红冲，1 非当天单据，3 无收款记录，2 红冲成功
     */
    public static int reverseOutboundDocument(UUID orderID,UUID companyId,UUID storeId,UUID customerId,int orderType,boolean isParentTransaction) throws Exception {
        // 找到顶级门店
        UUID rootCustomerId = getRootCustomerId(customerId);

        // Any reversal id other than the all-zero GUID marks the order as already reversed; a
        // query with no match is expected to yield something other than 1 and fall through.
        if (DbUtils.queryInt(" SELECT 1 " +
                                    " FROM XS_CKZB " +
                                    " WHERE  HCDID <> '00000000-0000-0000-0000-000000000000' " +
                                    " AND ID = ? ",
                                            new String[] { orderID.toString() }) == 1) { return 0; }

        // Only orders dated today can be reversed; RQ is compared to today's date string, so an
        // order from an earlier day returns 1.
        if (DbUtils.queryInt(" SELECT 1 " +
                                    " FROM XS_CKZB " +
                                    " WHERE ID = ? AND RQ < ?",
                                            new String[] { orderID.toString(), DateUtils.getTodayString() }) == 1) { return 1; }

        // Types 309 and 312 may be reversed without payment rows; every other type needs at least
        // one XS_CKCWB row or returns 3.
        if (orderType != 309 && orderType != 312) {
            if (DbUtils.queryInt(
                    "select 1 from xs_ckcwb where ckzbid = ? "
                    , new String[]{orderID.toString()}) == 0){
                return 3;
            }
        }

        // 本次整单所有收款流水的PRINTID
        UUID originPrintId = DbUtils.queryUuid("select printid from xs_ckzb where id = ?", new String[]{orderID.toString()});

        try {
            // 如果在父事务中，由父事务决定是否提交，这里只处理子事务
            if(!isParentTransaction){ DbUtils.beginTransaction2(); }

            UUID logId = GuidHelper.generateGuidNow(); // 红冲单ID

            BigDecimal sumPoint = BigDecimal.ZERO;

            // The order's JF is put back on the customer with its sign flipped, except for type
            // 304 where it is added as stored.
            BigDecimal jf = DbUtils.queryDecimal(" SELECT JF FROM XS_CKZB WHERE ID = ?", new String[]{orderID.toString()});

            // ==================================================
            // 回退门店积分
            // ==================================================
            DbUtils.executeStatement(" UPDATE XS_KHDA SET KHJF = KHJF + ?" + "WHERE ID = ?",
                    new String[]{ String.valueOf(orderType != 304 ? jf.negate() : jf), customerId.toString() });

            // ==================================================
            // 1.生成红冲新记录
            // ==================================================
            DbUtils.executeStatement(
                    " INSERT INTO XS_CKZB(ID,GSID,DDZBID, RKCKID, CKCKID, KHID, YWYID, CKLXID, RQ, BZ, CZRID, CZR, CKLXMC, SFSC,PRINTID,HJJE,KHYE,SJK,YSK,ML,KHJFXS,JF,HCDID, CLID,SKJE, SKFY,SKSKFS,PSYWYID,DJLX,mobileid,GCYWYID,JSKHID,djly,skfs,sfyzp,sfycx,sfytj,sfbj,ywycbje, sfyxy) "
                            + "SELECT  ?,GSID,DDZBID, RKCKID, CKCKID, KHID, YWYID, CKLXID, ?, '红冲', CZRID, CZR, CKLXMC, 0,PRINTID, "
                            + "-HJJE,-KHYE,-SJK,-YSK,-ML,KHJFXS,-JF, ?, ?,-SKJE,-SKFY,SKSKFS,PSYWYID,DJLX,mobileid,GCYWYID,JSKHID,djly,skfs,sfyzp,sfycx,sfytj,sfbj,-ywycbje, sfyxy "
                            + "FROM XS_CKZB WHERE ID = ? ", new String[]{logId.toString(), DateUtils.getNowDateTime(),orderID.toString(),
                            UserSession.getLoginUserId().toString(), orderID.toString()});

            // 2.修改原单
            // ==================================================
            DbUtils.executeStatement(" UPDATE XS_CKZB SET HCDID = ? WHERE ID = ? ", new String[]{orderID.toString(), orderID.toString()});

            // 4.找到出库单明细
            // ==================================================
            final ResultSet orderDetails = DbUtils.queryHelper(" SELECT * FROM XS_CKCB  WHERE CKZBID = ? ", new String[]{orderID.toString()});
            List<Row> orderDetailRows = orderDetails.getTable(0).getRows();
            writeLog("红冲", orderID.toString()+"，需红冲明细"+orderDetailRows.size()+"条",true);
            // Return values are discarded; these lookups run only for their side effects, if any.
            SalesmanInfo.findBySalesmanId(UserSession.getSalesmanGuid()); // 当前业务员
            Customer.findById(customerId);

            // ==================================================
            // 循环产品信息
            // ==================================================
            for(Row row : orderDetailRows){

                double detailsQty = row.getDouble("SL"); // 数量
                double detailsAmount = row.getDouble("JE"); // 金额
                UUID productBrandId = row.getUuid("PPID"); // 品牌
                UUID productId = row.getUuid("CPID"); // 明细产品
                UUID currentOrderDetailId = row.getUuid("ID"); // 明细ID
                UUID storeItemId = row.getUuid("CKCKID"); // 出库仓库
                UUID dhcbid = row.getUuid("dhcbid"); // 订货明细
                // Stock is adjusted below only when spsx is 0; other products skip the XS_KC
                // updates but still get a reversal line.
                int spsx = getSpsx(productId);

                UUID fhjhid = row.getUuid("fhjhid"); // 发货计划
                int sl = row.getInt("sl");

                String productName = DbUtils.queryStringArgs("select cpmc || ' ' || ggxh a from xs_cpda where id = ? "
                        , new String[]{productId.toString()});

                // 5.原单插入红冲
                // ==================================================
                DbUtils.executeStatement("INSERT INTO XS_CKCB (ID, CKZBID, DDZBID,DDCBID, CPID, SCRQ, SL, DJ, JE, XSLX, PPID,CXZBID,PromotionGroup,SLJFXS,JEJFXS,JF,CKCKID,XTDJ,isnew,jgjb,dyyscrq,hrscrq,dhcbid,dsl,zsl,xsl,ddw,zdw,xdw,xsdwlx,bz,ywycbj, fhjhid) "
                                + " SELECT ?, ?, DDZBID,DDCBID, CPID, SCRQ, -SL, DJ, -JE, XSLX, PPID,CXZBID,PromotionGroup,SLJFXS,JEJFXS,-JF,CKCKID,XTDJ,isnew,jgjb,dyyscrq,hrscrq,dhcbid,-dsl,-zsl,-xsl,ddw,zdw,xdw,xsdwlx,bz,ywycbj, fhjhid"
                                + " FROM XS_CKCB WHERE ID = ? "
                                , new String[]{GuidHelper.generateGuidNow().toString(), logId.toString(), currentOrderDetailId.toString()});

                // ---------------------
                if(!fhjhid.equals(GuidHelper.emptyGuid())){
                    ReturnPlan returnPlan = ReturnPlan.findById(fhjhid);
                    returnPlan.setRemainingQuantity(returnPlan.getRemainingQuantity().add(new BigDecimal(sl)));
                    returnPlan.saveRemainingChanges();

                    // 刷新协议统计
                    Agreement.refreshStatistics(returnPlan.getXyId());
                }
                // ---------------------

                // ==================================================
                // 3.1 按照当前销售日期数量
                // ==================================================
                if (spsx == 0) {
                    // Today's available stock for this product in the line's store, summed over
                    // all production dates, using the same formula as getStockBalance.
                    int saleDateQty = DbUtils.queryInt(" SELECT SUM(ZRKC + RKSL - CKSL + TZSL - ycksl) SL FROM XS_KC"
                                    + " WHERE CPID = ? AND CKID = ? AND RQ = ? ",
                            new String[]{productId.toString(), storeItemId.toString(), DateUtils.getTodayString()});

                    if (orderType == OrderType.TH.getCode()) {
                        // For TH and HH reversals the shortfall is only enforced outside salesman
                        // mode; the thrown exception rolls back the whole reversal.
                        if (saleDateQty < detailsQty && !UserSession.isSalesmanMode()) {
                            throw new RuntimeException("【" + productName + "】退货红冲库存不足，不能红冲！");
                        }
                    } else if (orderType == OrderType.HH.getCode()) {
                        if (saleDateQty < detailsQty && !UserSession.isSalesmanMode()) {
                            throw new RuntimeException("【" + productName + "】换货红冲库存不足，不能红冲！");
                        }
                    }

                    // 6.查询当天库存
                    Table stockTable= DbUtils.queryHelper("select id,scrq,cksl,rksl from xs_kc"+
                            " where CPID = ? AND CKID = ? AND RQ = ?", new String[] {productId.toString(), storeItemId.toString(),
                            DateUtils.getTodayString()}).getTable(0);

                    // No stock row dated today for the store aborts the reversal; lines are not
                    // created here.
                    if (stockTable.getRows().size() <= 0) {
                        throw new RuntimeException("【" + productName + "】在库存中没有发现，所需的产品。");
                    } else {
                        // HH reversal takes the swapped quantity out of the row whose production
                        // date matches hrscrq, falling back to the first row of the day when none
                        // matches.
                        if (orderType == OrderType.HH.getCode()) {
                            Row scrq = null;
                            for(Row item:stockTable.getRows()){
                                Date stDate = item.getDate("scrq");
                                Date hrscrq = row.getDate("hrscrq");
                                if(DateUtils.isSameDate(stDate, hrscrq)){
                                    scrq = item;break;
                                }
                            }

                            double rksl;
                            UUID scrkcid;
                            if(scrq != null){
                                rksl = scrq.getDouble("rksl");
                                scrkcid = scrq.getUuid("ID");
                            }else{
                                rksl = stockTable.getRows().get(0).getDouble("rksl");
                                scrkcid = stockTable.getRows().get(0).getUuid("ID");
                            }

                            // 把换出的数量从原来的入库里去除
                            DbUtils.executeStatement("UPDATE XS_KC SET rksl = ? WHERE ID = ?", new String[]{String.valueOf(rksl - detailsQty), scrkcid.toString()});

                            // 7.更新 --  目标库存添加
                            // -------------------------------------------------
                            if (storeId.equals(GuidHelper.emptyGuid())) {
                                throw new RuntimeException("换货单出库仓库id为空，不能红冲！");
                            } else {


                                Table stockTable2= DbUtils.queryHelper("select id,scrq,cksl from xs_kc"+
                                        " where CPID = ? AND CKID = ? AND RQ = ?", new String[] {productId.toString(), storeId.toString(),
                                        DateUtils.getTodayString()}).getTable(0);
                                // With no row for today a new one is inserted with CKSL = -qty,
                                // e.g. qty 5 gives CKSL -5, so available stock rises by 5.
                                if (stockTable2.getRows().size() <= 0) {
                                    DbUtils.executeStatement("insert into xs_kc(id,scrq,cksl,cpid,ckid,gsid,rq) values(?, ?, ?, ?, ?, ?,?)", new String[] {GuidHelper.generateGuidNow().toString(), row.getString("scrq"), "" + -detailsQty, productId.toString(),
                                            storeId.toString(), companyId.toString(), DateUtils.getTodayString()});
                                }else {
                                    // Matches the line's own scrq; if none matches the first row
                                    // of today is used, so the quantity may land on a different
                                    // production date.
                                    Row scrq2 = null;
                                    for (Row item : stockTable2.getRows()) {
                                        Date stDate = item.getDate("scrq");
                                        Date scrqdate = row.getDate("scrq");
                                        if (DateUtils.isSameDate(stDate, scrqdate)) {
                                            scrq2 = item;
                                            break;
                                        }
                                    }

                                    double cksl;
                                    UUID cksl2;
                                    if (scrq2 != null) {
                                        cksl  = scrq2.getDouble("cksl");
                                        cksl2 = scrq2.getUuid("ID");
                                    } else {
                                        cksl  = stockTable2.getRows().get(0).getDouble("cksl");
                                        cksl2 = stockTable2.getRows().get(0).getUuid("ID");
                                    }

                                    DbUtils.executeStatement("UPDATE XS_KC SET cksl = ? WHERE ID = ?",
                                            new String[]{String.valueOf(cksl - detailsQty), cksl2.toString()});
                                }
                            }
                            // --------------------------------------------

                        } else {
                            Row scrq = null;
                            for(Row item:stockTable.getRows()){
                                Date stDate = item.getDate("scrq");
                                Date scrqdate = row.getDate("scrq");
                                if(DateUtils.isSameDate(stDate, scrqdate)){
                                    scrq = item;break;
                                }
                            }
                            double cksl;
                            UUID cksl2;
                            if(scrq != null){
                                cksl = scrq.getDouble("CKSL");
                                cksl2 = scrq.getUuid("ID");
                            }else{
                                cksl  = stockTable.getRows().get(0).getDouble("CKSL");
                                cksl2 = stockTable.getRows().get(0).getUuid("ID");
                            }

                            // Type 304 adds the quantity to CKSL, all other types subtract it;
                            // e.g. CKSL 10 and qty 3 gives 13 for 304, 7 otherwise.
                            DbUtils.executeStatement("UPDATE XS_KC SET CKSL = ? WHERE ID = ?", new String[]{String.valueOf(cksl + (orderType == 304 ? detailsQty : -detailsQty)), cksl2.toString()});
                        }

                    }
                }

                // -----------------------------
                // 更新門店的导客库存
                // -----------------------------
                if (orderType == OrderType.ZDCXHH.getCode()) {
                    int xslx = row.getInt("xslx");

                    Row prd= queryProductById(productId).getRow(0);
                    int count = DbUtils.queryInt("SELECT COUNT(*) FROM XS_KHDHKC WHERE KHID= ? AND CPID = ? AND XSLX = ? "
                            , new String[]{customerId.toString(), productId.toString(),String.valueOf(xslx)});
                    // When the customer has no stock row for the product and its dkwlx is 2203,
                    // the update goes to the zcpid product instead.
                    if(count <= 0 && prd.getInt("dkwlx") == 2203){
                        productId = prd.getUuid("zcpid");
                    }

                    DbUtils.executeStatement(" UPDATE XS_KHDHKC SET SL= SL+ ?,JE =JE + ? WHERE KHID = ? AND PPID = ? AND CPID = ? AND XSLX = ? ",
                            new String[]{String.valueOf(detailsQty),String.valueOf(detailsAmount),customerId.toString(),productBrandId.toString(),productId.toString(),xslx + ""});

                    // 有订货明细时回退订单数量和金额
                    if(!dhcbid.equals(GuidHelper.emptyGuid()) && UserSession.isPaused){
                        // 减去订单金额
                        deductOrderBalance(getOrderDetailRootId(dhcbid,new BigDecimal(""+(-detailsQty)),new BigDecimal(""+(-detailsAmount))).getUuid("hhzbid"),new BigDecimal(""+(-detailsQty)),new BigDecimal(""+(-detailsAmount)));
                    }
                }
            }

            // Counts the reversal lines actually written; an empty original or any mismatch throws
            // so the transaction rolls back.
            int count = DbUtils.queryInt("select count(*) a from xs_ckcb where ckzbid = ? ", new String[]{logId.toString()});
            writeLog("红冲", "ckzbid:"+orderID.toString()+"，红冲明细："+count,true);
            if (orderDetailRows.size() <= 0 || count != orderDetailRows.size()) {
                throw new RuntimeException("红冲失败，红冲明细与原单明细不符，红冲失败！请重新进行红冲！或退出该模块再重试！");
            }

            // 更新客户报备单进行中数量
            updateReportCount(customerId, -1);

            // ==================================================
            // 7.插入收款明细、更新预收、更新品牌门店每日余额
            // ==================================================

            // 红冲下原订单收款的信息
            final ResultSet orderPayments = DbUtils.queryHelper(" SELECT * FROM XS_CKCWB WHERE CKZBID = ?", new String[] { orderID.toString() });
            final List<Row> payments = orderPayments.getTable(0).getRows();

            for (Row payment : payments) {

                DbUtils.executeStatement(" INSERT INTO XS_CKCWB (ID, CKZBID, PPID, HJJE, SJK, YSK, SYKHYE, ML, SFSC,SwipeAmount,SwipeFee, ZWYS, SwipeType,yskcbid, XSSKZPC,MJID ) "
                        + "SELECT  ?, ?, PPID, -HJJE, -SJK, -YSK, -SYKHYE, -ML, 0, -SwipeAmount,-SwipeFee, ZWYS, SwipeType,yskcbid, ?, MJID FROM XS_CKCWB WHERE ID = ? "
                        , new String[]{GuidHelper.generateGuidNow().toString(), logId.toString(), GuidHelper.emptyGuid().toString(), payment.getValue("ID").toString()});
                // ==================================================
                // 7.1 更新预收帐
                // ==================================================
                UUID ysId = payment.getUuid("yskcbid");
                // Payments tied to a prepayment give back their SYKHYE; unless ZWYS is 1 they then
                // skip the daily brand balance update.
                if (!ysId.equals(GuidHelper.emptyGuid())) {
                    updatePrepayBalance(ysId, payment.getDecimal("sykhye").negate());

                    if (payment.getInt("zwys") != 1) {
                        continue;
                    }
                }


                // ==================================================
                // 7.2 更新门店应款，根据品牌进行更新
                // ==================================================
                UUID productBrandId = payment.getUuid("ppId");
                double csSykhye = payment.getDouble("SYKHYE");
                double csYsk = payment.getDouble("YSK");

                String[] params = new String[]{ rootCustomerId.toString(), productBrandId.toString(), DateUtils.getTodayString() };
                double saleSk = 0;
                double saleIsk = 0;
                double saleJrye = 0;

                // The daily balance row for root customer, brand and today is read, deleted and
                // reinserted with adjusted totals; missing rows start from zero.
                ResultSet resultSet = DbUtils.queryHelper(" SELECT JRYE,JRYSK, JRYISK FROM XS_PPKHYE WHERE KHID = ? AND PPID = ?"
                        + "AND RQ = ?", params);
                Table table = resultSet.getTable(0);

                if (table.getRows().size() > 0) {
                    Row rs = table.getRows().get(0);
                    saleSk=rs.getDouble("JRYSK");
                    saleIsk=rs.getDouble("JRYISK");
                    saleJrye=rs.getDouble("JRYE");
                }

                DbUtils.executeStatement(" DELETE FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? AND RQ = ? ", params);

                // When ZWYS is set, the YSK amount is treated as customer balance and YSK is
                // cleared.
                if (payment.getBoolean("ZWYS")) {
                    csSykhye += csYsk;
                    csYsk = 0;
                }

                // For XS and CLXS orders the sign of both amounts is flipped; e.g. YSK 100, SYKHYE
                // 20 on an XS order gives ymoney -120, so JRYE rises by 120.
                double hjje = orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csYsk : csYsk;
                double ymoney = (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csSykhye : csSykhye) + hjje;
                BigDecimal newYe = NumberUtils.scaleDouble(saleJrye - ymoney, 2); // 累加ye
                String id = GuidHelper.generateGuidNow().toString();

                params = new String[]{ id, DateUtils.getTodayString(), companyId.toString(), rootCustomerId.toString(), productBrandId.toString(),newYe.toString() ,
                        String.valueOf(saleSk - (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? -csSykhye : csSykhye)),
                        String.valueOf(saleIsk - (orderType == OrderType.XS.getCode() || orderType == OrderType.CLXS.getCode() ? csYsk : -csYsk)) };

                DbUtils.executeStatement(" INSERT INTO XS_PPKHYE(ID, RQ , GSID, KHID, PPID, JRYE,JRYSK,JRYISK) VALUES (?, ? , ?, ?, ?, ?,?, ?) ", params);
            }

            // Resets SYJE on the prepayment tied to a ZWYS payment with nonzero YSK; only the
            // first such row is taken.
            DbUtils.executeStatement("update cw_cqkdzbhis set syje = 0 where id = ? ", new String[] { DbUtils.queryUuid("select yskcbid from xs_ckcwb " +
                    "where ckzbid = ? and ysk <> 0 and zwys = 1 ", new String[]{orderID.toString()}).toString() });


            // 9.红冲同一打印单号下未红冲的欠款单
            // ==================================================
            List<Row> cqrows = DbUtils.queryHelper("select id from cw_cqkdzb where printid = ? and hcdid = '00000000-0000-0000-0000-000000000000'",new String[]{originPrintId.toString()}).getTable(0).getRows();
            for (Row cqrow : cqrows) {
                // Each open debt row is reversed with its nested flag false.
                reversePayment(cqrow.getUuid("id"),false);
            }

            // 不为父事务时独自提交事务，否则让父事务决定是否提交。
            if(!isParentTransaction){
                DbUtils.commitTransaction();
            }
            return 2;
        } catch (Exception e) {
            // A nested call leaves rollback to the caller and only rethrows.
            if(!isParentTransaction){
                DbUtils.rollbackTransaction();
            }
            throw e;
        }

    }



    /**
     * 根据条件获取发货计划列表
     *
     * @param year 计划年份
     * @param month 计划月份
     * @param xyId 协议ID
     * @return 发货计划表
     */
    public static Table getDeliveryPlans(int year, int month, UUID xyId)
    {
        String sql = "SELECT * FROM XY_FHJH WHERE XYID = ? AND year = ? AND month = ? and sfzf = '0'  ORDER BY LX ASC ";
        ResultSet resultSet = DbUtils.queryHelper(sql,
                new String[]{ xyId.toString(), String.valueOf(year), String.valueOf(month) });

        return resultSet.getTable(0);
    }

    /**
     * 根据ID和类型获取配置
     *
     * @return 配置表
     */
    public static Table getConfigByIds(String ids,int type)
    {
        // Each comma-separated id becomes its own bind parameter; surrounding single quotes are
        // stripped so quoted and bare lists give the same query.
        String[] parts = ids.split(",");
        String[] args = new String[parts.length + 1];
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1);
            }
            args[i] = part;
            marks.append(i == 0 ? "?" : ",?");
        }
        // The type is bound last, after the id placeholders, matching the order of the generated
        // SQL.
        args[parts.length] = String.valueOf(type);
        String sql = ValueHelper.concatThree("SELECT * FROM XT_MJCS WHERE id in (",marks.toString(),
                ") AND LX = ? and sfzf = 0 ");
        ResultSet resultSet = DbUtils.queryHelper(sql, args);

        return resultSet.getTable(0);
    }



}
