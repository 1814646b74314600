package app.sales.query;

import android.database.Cursor;
import app.util.bind.ValueHelper;
import app.config.AppConfig;
import app.config.OrderState;
import app.config.OrderType2;
import app.config.SalesOrder;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.json.JsonUtil;
import app.util2.DbUtils;
import app.util2.ConvertUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.CreditCheck;
import app.sales.Customer;
import app.sales.Agreement;
import java.util.UUID;
import org.json.JSONObject;

public class SalesQueries {

    public static void uploadDzqmtp() {
        String msg;

        ApiRequest req;
        app.net.Settings2 rst;

        Table tb;

        tb = DbUtils.query(
                "select * from XS_DZQMTP where SFSC=0" +
                        " order by RQ").getTable(0);

        if (tb.getRowCount() == 0) {
            return;
        }

        req = new ApiRequest();

        msg = "";

        for (Row r : tb.rows) {
            try {
                msg = DesUtils.encrypt("[" + JsonUtil.toJson(r) + "]",
                        "CHANGEME");

                rst = req.requestWithTimeout("upload_dzqmtp", msg);

                if (rst.code != 0) {
                    throw new RuntimeException(rst.name);
                }

                DbUtils.executeStatement("UPDATE XS_DZQMTP SET SFSC = '1' " +
                        "WHERE ZBID = ?", new String[]{
                        r.getUuid(r.table.getFieldIndex("ZBID")).toString()});

            } catch (Exception e) {
                // 在线上传失败时改用套接字通道上传
                try {
                    app.net.tcp.SocketClient server = UiHelper.getServerConfig();

                    if (!server.isConnected()) {
                        server.connect();
                    }

                    comm.packet.Packet rsp = server.sendQuery(11015, msg);

                    if (rsp.type != 0) {
                        rst = JsonUtil.fromJson(rsp.text);
                        throw new RuntimeException(rst.name);
                    }

                    DbUtils.executeStatement("UPDATE XS_DZQMTP SET SFSC = '1' " +
                            "WHERE ZBID = ?", new String[]{
                            r.getUuid(r.table.getFieldIndex("ZBID")).toString()});
                } catch (Exception ex) {
                    throw new RuntimeException(ex.getMessage());
                }
            }

        }

    }


    public static void uploadXyjc() throws Exception {

        Cursor csr;

        ResultSet data;

        CreditCheck order = null;

        UUID xyid;

        data = DbUtils.query("select id from xy_xyjc where sfsc = '0'");

        if (data.getTableCount() <= 0 || data.getTable(0).getRowCount() <= 0) {
            return;
        }


        for (Row row : data.getTable(0).rows) {
            xyid = row.getUuid(row.table.getFieldIndex("id"));

            if (xyid == null) {
                throw new Exception("xyid 不能为null。");
            }
            if (xyid.equals(GuidHelper.emptyGuid())) {
                throw new Exception(ValueHelper.newBuilder("xyid 不能为").append(GuidHelper.emptyGuid().toString()).toString());
            }
            order = new CreditCheck();
            order.creditId = xyid;
            if (!xyid.equals(app.util2.GuidHelper.emptyGuid())) {
                csr = DbUtils.rawQueryWithArgs("select " +
                                "id, xyid, ywykqcbid, khid, sfyc, yhbz, jcrq, czr, czrid, mobileid, companyguid, sfsc" +
                                " from xy_xyjc  where id = ? ",
                        new String[]{order.creditId.toString()});


                if (!csr.moveToNext()) {
                    csr.close();
                    throw new Exception("未找到指定id的，陈列协议检查。");
                }
                order.fillFromCursor(csr);
                csr.close();
            } else {
                throw new Exception("id 不能为空。");
            }

            app.net.Settings2 rst = order.save();
            if (rst == null) {
                continue;
            }
            if (rst.code < 0) {
                throw new Exception(rst.name);
            }
            DbUtils.executeWithArgs("update xy_xyjc set sfsc = ? where id = ? ", new String[]{ConvertUtils.boolToString(true), order.creditId.toString()});
        }

    }

    public static void uploadClxy() throws Exception {

        ResultSet data = DbUtils.query("select id from xy_clxy where sfsc = '0'");

        if (data.getTableCount() <= 0 || data.getTable(0).getRowCount() <= 0) {
            return;
        }

        Agreement order;

        for (Row r : data.getTable(0).rows) {
            UUID orderId = r.getUuid(r.table.getFieldIndex("id"));
            order = Agreement.load(orderId);

            app.net.Settings2 rst = order.submit(order.toJson());
            if (rst == null) {
                continue;
            }
            if (rst.code < 0) {
                throw new Exception(rst.name);
            }
            order.setSynced(true);
        }
    }



    public static Table loadCategories(UUID parentId, int type) {

        ResultSet rs;
        Table tb;
        int totalCount;

        if (type == 0) {
            if (parentId.equals(app.util2.GuidHelper.emptyGuid())) {

                // 近30天历史销售商品数
                int xiCount = DbUtils.queryInt("SELECT COUNT(DISTINCT A.CPID) id " +
                        "FROM (SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A " +
                        "INNER JOIN (SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                        "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 WHERE B.KHID = ? AND B.RQ > ? AND CKLXID = '303'",
                        new String[]{AppConfig.getCustomerId().toString(),
                                app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});
                // 盘点记录数
                int pdCount = DbUtils.queryInt("SELECT COUNT(distinct a.id) " +
                                "FROM XS_CPDA A " +
                                "INNER JOIN XS_KHPDCB B ON A.ID = B.CPID " +
                                "WHERE B.PDLX = 0 AND B.CZRQ > ?  ",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});

                // 新品重点记录数
                int xpzdCount = DbUtils.queryIntValue("select count(*) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0 where a.spsx = 0 and (a.sfxp = 1 or a.sfzd = 1 ) ");
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidXi).append("' ID, ").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID, '历史销售' CPLBMC, 0 PX, 0 TIP, ").append(xiCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidKeyTwo).append("' ID,").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'历史盘点' CPLBMC,1 PX,0 tip, ").append(pdCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidKeyOne).append("' ID,").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'新品/重点' CPLBMC,2 PX,0 tip, ").append(xpzdCount).
                        append(" COUNT UNION ALL SELECT '").append(AppConfig.uuidEpsilon).append("' ID, ").append("'00000000-0000-0000-0000-000000000000'").append(" FLBID,'扫码/查询' CPLBMC, 3 PX, 0 TIP, 0 COUNT ").
                        append("UNION ALL SELECT FLB.ID, FLB.FLBID, FLB.CPLBMC, 4 PX, 0 TIP, COUNT(DISTINCT CPDA.ID) COUNT ").
                        append("FROM XS_CPLB FLB ").
                        append("INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID ").
                        append("INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID AND CPDA.SPSX = 0 ").
                        append("INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 ").
                        append("GROUP BY FLB.ID ").
                        append("ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ").toString());


                return rs.getTable(0);
            }
            // 历史销售
            else if (parentId.equals(AppConfig.uuidXi)) {
                return queryCategorySales(303, AppConfig.getCustomerId());
            }
            // 历史盘点
            else if (parentId.equals(AppConfig.uuidKeyTwo)) {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC cplbmc, 0 PX, 0 TIP, COUNT(DISTINCT B.ID ) COUNT " +
                                "FROM XS_CPLB A " +
                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_KHPDCB C ON C.CPID = B.ID " +
                                "WHERE CZRQ > ? and C.PDLX = 0 GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});

                tb = rs.getTable(0);
                tb.getFieldIndex("count");
                totalCount = tb.sumField("count", -1).intValue();
            }
            else if (parentId.equals(AppConfig.uuidKeyOne)) {
                tb = DbUtils.query(
                                ValueHelper.newBuilder("SELECT A.ID id, '").append(AppConfig.uuidKeyThree).
                                        append("' FLBID, A.CPLBMC cplbmc, 0 PX,0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                                "FROM XS_CPLB A " +
                                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SFXP = 1 " +
                                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                                " GROUP BY A.ID " +
                                                " UNION ALL SELECT A.ID, '").append(AppConfig.uuidKeyFour).
                                        append("' FLBID, A.CPLBMC cplbmc, 1 PX,0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                                "FROM XS_CPLB A " +
                                                "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SFZD = 1 " +
                                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                                " GROUP BY A.ID " +
                                                " ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ").toString()).getTable(0);

                Integer zdCount = tb.sumWhere("count", "FLBID", AppConfig.uuidKeyFour.toString());
                fillCategorySummaryRow(tb, AppConfig.uuidKeyFour, zdCount.intValue(), "重点");

                Integer xpCount = tb.sumWhere("count", "FLBID", AppConfig.uuidKeyThree.toString());
                fillCategorySummaryRow(tb, AppConfig.uuidKeyThree, xpCount.intValue(), "新品");
                totalCount = DbUtils.queryIntValue("select count(*) from xs_cpda a inner join xs_ppcpdy b on a.id = b.cpid AND B.SFZF = 0  where a.spsx = 0 and (a.sfxp = 1 or a.sfzd = 1 ) ");

            }
            else if (parentId.equals(AppConfig.uuidEpsilon)) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidEpsilon).
                        append("' ID, ").append("'").append(AppConfig.uuidEpsilon).append("' FLBID, '查询结果' CPLBMC, 0 PX, 0 TIP, 0 COUNT ").
                        toString());
                return rs.getTable(0);
            } else {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC cplbmc, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT " +
                                "FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID AND B.SPSX = 0 " +
                                "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 " +
                                "WHERE A.FLBID = ? GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC ",
                        new String[]{parentId.toString()});
                tb = rs.getTable(0);
                tb.getFieldIndex("count");
                totalCount = tb.sumField("count", -1).intValue();
            }
        } else {
            if (parentId.equals(app.util2.GuidHelper.emptyGuid())) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidKeyTwo).append("' ID,'").append(AppConfig.uuidKeyTwo).append("'").append(" FLBID, '历史盘点' CPLBMC,0 PX,0 tip, 0 COUNT UNION ALL " + " SELECT '").append(AppConfig.uuidEpsilon).append("' ID, '").append(AppConfig.uuidEpsilon).
                        append("' FLBID, '扫码/查询' CPLBMC, 1 PX, 0 TIP, 0 COUNT UNION ALL SELECT FLB.ID, FLB.FLBID, FLB.CPLBMC, 2 PX, 0 TIP, COUNT(DISTINCT CPDA.ID ) COUNT " +
                                "FROM XS_JPCPLB FLB " +
                                "INNER JOIN XS_JPCPLB XLB ON FLB.ID = XLB.FLBID " +
                                "INNER JOIN XS_JPCPDA CPDA ON CPDA.JPCPLBID = XLB.ID " +
                                "INNER JOIN XS_JLDW C ON C.ID = CPDA.ZJJLDWID  \n" +
                                "INNER JOIN XS_JLDW D ON D.ID = CPDA.LSJLDWID GROUP BY FLB.ID ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC   ").toString());

                return rs.getTable(0);
            }
            // 历史盘点
            else if (parentId.equals(AppConfig.uuidKeyTwo)) {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID,A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID ) COUNT " +
                                "FROM XS_JPCPLB A " +
                                "INNER JOIN XS_JPCPDA B ON A.ID = B.JPCPLBID INNER JOIN XS_KHPDCB C ON C.CPID = B.ID " +
                                "WHERE CZRQ > ? and C.PDLX = 1 GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC",
                        new String[]{app.util2.DateUtils.formatDate(app.util2.DateUtils.addDays(app.util2.DateUtils.now(), -30))});
            } else if (parentId.equals(AppConfig.uuidEpsilon)) {
                rs = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(AppConfig.uuidEpsilon).
                        append("' ID, ").append("'").append(AppConfig.uuidEpsilon).append("' FLBID, '查询结果' CPLBMC, 0 PX, 0 TIP, 0 COUNT ").
                        toString());
                return rs.getTable(0);
            } else {
                rs = DbUtils.query("SELECT A.ID id, A.FLBID, A.CPLBMC, 0 PX, 0 TIP, COUNT(DISTINCT B.ID) COUNT FROM XS_JPCPLB A " +
                                "INNER JOIN XS_JPCPDA B ON A.ID = B.JPCPLBID " +
                                "WHERE A.FLBID = ? " +
                                "GROUP BY A.ID ORDER BY A.CPLBMC COLLATE LOCALIZED ASC ",
                        new String[]{parentId.toString()});
            }
            tb = rs.getTable(0);
            tb.getFieldIndex("count");
            totalCount = tb.sumField("count", -1).intValue();

        }

        fillCategorySummaryRow(tb, parentId, totalCount, "全部");

        return tb;
    }




    public static boolean uploadOrders(boolean silent, Table tb) throws Exception {


        if (tb.getRowCount() <= 0) {
            return true;
        }

        ApiRequest req = new ApiRequest();

        for (Row r : tb.rows) {

            JSONObject xmlObj = new JSONObject();

            UUID ddzbid = r.getUuid(r.table.getFieldIndex("ID"));

            Table orderItems = SalesRepository.getOrderItems(ddzbid);

            SalesOrder order = new SalesOrder();

            order.recordId = r.getUuid(r.table.getFieldIndex("id"));
            order.gsId = r.getUuid(r.table.getFieldIndex("gsid"));
            order.customerId = r.getUuid(r.table.getFieldIndex("khid"));
            order.salesmanId = r.getUuid(r.table.getFieldIndex("ywyid"));
            order.operatorId = r.getUuid(r.table.getFieldIndex("czrid"));
            order.operator = r.getString(r.table.getFieldIndex("czr"));
            order.setTotalAmount(r.getDecimal(r.table.getFieldIndex("zje"), -1));
            order.setSubtotal(r.getDecimal(r.table.getFieldIndex("ywycbje"), -1));
            order.setSubmitted(false);
            order.orderType = OrderType2.fromCode(r.getInt(
                    r.table.getFieldIndex("ddlx")));
            order.setRemark(r.getString(r.table.getFieldIndex("bz")));
            order.setDeliveryDate(r.getDate(r.table.getFieldIndex("fhrq")));
            order.setDeliveryWarehouseId(r.getUuid(r.table.getFieldIndex("fhckid")));
            order.reservedStock = r.getBoolean("ysxddjkc");
            order.orderState = OrderState.fromCode(
                    r.getInt(r.table.getFieldIndex("zt")));
            order.setPrintId(r.getUuid(r.table.getFieldIndex("printid")));
            order.setSourceId(r.getUuid(r.table.getFieldIndex("clid")));
            order.mobileId =
                    r.getString(r.table.getFieldIndex("mobileid"));
            order.bindDetails(orderItems, false);

            Table orderTb = order.toValues();
            Table orderDetailTb = order.toDetailValues();

            ResultSet rs = new ResultSet();
            rs.addTable(orderTb);
            rs.addTable(orderDetailTb);

            // 按订单类型的序号选择上传时的键
            switch (order.orderType.ordinal()) {
                case 0:
                    xmlObj.put("dd", JsonUtil.toJson(rs));
                    break;

                case 2:
                    xmlObj.put("th", JsonUtil.toJson(rs));
                    break;

                case 4:
                    xmlObj.put("hhd", JsonUtil.toJson(rs));
                    break;

                case 5:
                    xmlObj.put("hh", JsonUtil.toJson(rs));
                    break;
                case 6:
                    xmlObj.put("cl", JsonUtil.toJson(rs));
                    break;
            }

            app.net.Settings2 rst;

            try {
                rst = req.requestWithTimeout("save_order",
                        DesUtils.encrypt(xmlObj.toString(), "CHANGEME"));
            } catch (Exception ex) {
                writeLog("终端在线保存订单失败！",
                        ValueHelper.newBuilder("在线上传订单失败！").
                                append(ex.getMessage()).
                                append("，ddzbid:").
                                append(ddzbid).toString());
                throw ex;
            }
            if (rst == null) {
                continue;
            }

            if (rst.code != 0) {
                setDdzbSfsc(ddzbid, 0);

                String msg = "";

                if (rst.code == 200) {
                    msg = rst.name.replace("如按实际库存提交，直接点击继续！", "");
                } else if (rst.code == 100) {
                    setDdzbSfsc(ddzbid, 1);
                    Customer customer = Customer.findById(order.customerId);
                    appendAndLog(new StringBuilder(),
                            customer.name, "客户订单已上传完成。");
                } else {
                    msg = rst.name;
                }

                if (!silent) {
                    throw new RuntimeException(rst.code + "，" + msg);
                }
            } else {
                setDdzbSfsc(ddzbid, 1);
                Customer customer = Customer.findById(order.customerId);
                appendAndLog(new StringBuilder(),
                        customer.name, "客户订单已上传完成。");
            }
        }

        return true;
    }
}
