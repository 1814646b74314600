package app.sales.query;

import android.content.ContentValues;
import android.content.Context;
import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.config.BillType;
import app.config.OrderState;
import app.config.OrderType2;
import app.config.UserSession;
import app.json.JsonUtil;
import app.sales.Bill;
import app.sales.Warehouse;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.HttpUploader;
import io.reactivex.internal.functions.ObjectHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class SalesQueries {
    public static String[] columnNames;

    public static String sendCompanyInfo(Context context, String compnayName) {
        String ret;
        Map<String, Object> map = new HashMap<String, Object>(1);
        map.put("zd", compnayName);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(map);

        String param = JsonUtil.toJson(list);
        String url = context.getString(R.string.DataUploadService);

        HttpUploader http = new HttpUploader(url);
        http.textParams.put("c", "gsxx");
        param = DesUtils.encrypt(param, "YOUR_KEY");
        http.textParams.put("data", param);

        String result = new String(http.upload());
        ret = DesUtils.decrypt(result, "YOUR_KEY");

        return ret;
    }

    public static void insertDjnrRecord(UUID customerId, String customerName, String billContent, String billType, int printCount, String signature, UUID printId) {
        UUID uuid = GuidHelper.generateGuidNow();

        DbUtils.executeStatement(
                "INSERT INTO XS_DJNR(ID, RQ, KHID, KHMC, DJNR, DJLX, DYCS, QM, PRINTID, mobileId, yhid, sfsc) " +
                        "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0')",
                new String[]{
                        uuid.toString(),
                        DateUtils.getNowDateTime(),
                        customerId.toString(),
                        customerName,
                        billContent,
                        billType,
                        ValueHelper.concatIntString(printCount, ""),
                        signature,
                        printId.toString(),
                        DeviceUtils.getDeviceId2(),
                        UserSession.userId.toString()
                }
        );

        ObjectHelper.requireNonNull(new DjnrUploadCallable(uuid), "supplier is null");
    }

    public static void insertWxxpRecord(UUID customerId, String content, String billType, UUID salesmanId, BigDecimal totalAmount) {
        String value = "";
        Row customerInfo = SalesQueries.loadCustomerInfo(customerId).getRow(0);

        try {
            JSONStringer wxxp = new JSONStringer();
            wxxp.object();
            wxxp.key("first").value(new JSONObject().put("value", AppConfig.getTicketHeader() + " " + billType).put("color", ""));
            wxxp.key("tradeDateTime").value(new JSONObject().put("value", DateUtils.getNowDateTime()).put("color", ""));
            wxxp.key("orderType").value(new JSONObject().put("value", "销售、处理、还货、换货、退货").put("color", ""));
            wxxp.key("customerInfo").value(new JSONObject().put("value", customerInfo == null
                    ? AppConfig.getCustomerName()
                    : customerInfo.getString(customerInfo.table.getFieldIndex("khmc"))).put("color", ""));
            wxxp.key("orderItemName").value(new JSONObject().put("value", "合计金额").put("color", ""));
            wxxp.key("orderItemData").value(new JSONObject().put("value", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).put("color", ""));
            wxxp.key("remark").value(new JSONObject().put("value", "").put("color", ""));
            wxxp.endObject();
            value = wxxp.toString();
        } catch (JSONException e) {
            // the record is stored with an empty template payload
        }

        DbUtils.executeStatement("INSERT INTO XS_WXXP (ID,RQ,COMPANYGUID,KHID,PTXX,XPNR,DJLX,SFSC,YWYID) VALUES " +
                "(?,?,?,?,?,?,?,?,?)",
                new String[]{
                        GuidHelper.generateGuidNow().toString(),
                        DateUtils.getNowDateTime(),
                        UserSession.currentGuid.toString(),
                        customerId.toString(),
                        value,
                        content,
                        billType,
                        ("0"),
                        salesmanId.toString()   }
                );

    }

    public static Table querySalesmanSummary(OrderState orderState, Date start, Date end, String keyword, UUID khid) {
        ArrayList<String> params = new ArrayList<String>();

        String startDateString = "2000-01-01";
        String endDateString = "2000-01-01";
        if (start != null && end != null ) {
            startDateString = DateUtils.format2(start,"yyyy-MM-dd");
            String endDateString2 = DateUtils.format2(DateUtils.addDays(end,1),"yyyy-MM-dd");
            endDateString =endDateString2;
        }

        String sql = ValueHelper.appendTwo(ValueHelper.newBuilder("select ddzb.ywyid,ddzb.ywyxm,2 px,count(distinct ddzb.khid) hj ,")
                        .append(orderState == OrderState.FH
                                ? "sum(case when ddlx in ('1401', '1407') then CKZB.HJJE when ddlx = '1403' then -CKZB.HJJE else 0 end) as hjje "
                                : "sum(case when ddlx in ('1401', '1407') then zje when ddlx = '1403' then -zje else 0 end) as hjje ")
                        .append("from xs_ddzb ddzb inner join xs_khda khda on ddzb.khid = khda.id "),
                orderState == OrderState.FH ? " left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id " : " ",
                "where zt = ? and (? = '%' or (khbh like ? or khmc like ? or zjm like ? or " +
                "xxdz like ? or dh like ? or spkh like ? or lxr like ? or ddzb.ddbh like ?)) and " +
                "(ddzb.khid = ? or ? = ? ) and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000') "
        );

        keyword = ValueHelper.concatThree("%", keyword, "%");
        params.add("" + orderState.code);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);
        params.add(keyword);

        params.add(khid.toString());
        params.add(khid.toString());
        params.add(GuidHelper.emptyGuid().toString());
        params.add(UserSession.loginUserId.toString());

        boolean dateEnabled = start.compareTo(DateUtils.parseDate("1900-01-01")) != 0;
        if (dateEnabled) {
            sql = ValueHelper.newBuilder(sql)
                    .append(
                            orderState == OrderState.FH ? " and ('2000-01-01' = ? or (ckzb.rq >= ? and ckzb.rq < ?)) " : " and ('2000-01-01' = ? or (ddzb.rq >= ? and ddzb.rq < ?)) "
                    ).toString();
            params.add(startDateString);
            params.add(startDateString);
            params.add(endDateString);
        }

        sql = ValueHelper.concatStrings(sql, "group by ddzb.ywyid ");

        ResultSet resultSet = DbUtils.queryHelper(sql, (params.toArray(new String[0])));
        return resultSet.getTable(0);
    }

    public static Boolean saveAgreementPhotos(Bill bill, String now) {
        Boolean result = true;
        DbUtils.beginTransaction2();

        for(int i = 1; i < bill.attachments.rows.size(); i++) {
            Row row = bill.attachments.getRow(i);
            ContentValues backupAttachment = new ContentValues();
            backupAttachment.put("ID", row.getUuid(
            row.table.getFieldIndex("ID")).toString()
            );
            backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
            backupAttachment.put("ZBID", bill.row.getUuid(
            bill.row.table.getFieldIndex("ID")
            ).toString());
            backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

            backupAttachment.put("AttachmentTypeId", BillType.XYZP.code);
            ValueHelper.putFieldContent(row.table, "FileName", row, backupAttachment, "FileName");
            ValueHelper.putFieldContent(row.table, "FileAddress", row, backupAttachment, "FileAddress");
            ValueHelper.putFieldContent(row.table, "FileExtension", row, backupAttachment, "FileExtension");
            backupAttachment.put("WebUrl", "");
            ValueHelper.putFieldContent(row.table, "FileSize", row, backupAttachment, "FileSize");
            backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                    row.getLong("FileSize")
            ));
            backupAttachment.put("Description", "协议照片");
            backupAttachment.put("OperatorId", bill.row.getUuid(
                    bill.row.table.getFieldIndex("XYQDYWYID")
            ).toString());
            backupAttachment.put("OperatorDate", now);
            backupAttachment.put("GXSJ", now);
            backupAttachment.put("SFZF", "0");
            backupAttachment.put("SFSC", "0");
            backupAttachment.put("SFXZ", "0");
            backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

            long id = DbUtils.insert("Attachment", backupAttachment);
            if(id <= 0) {
                DbUtils.commitTransaction();
                throw new RuntimeException("未能正常保存协议照片数据");
            }
        }
        for(Map.Entry<String, Table> entry : bill.assetTables.entrySet()) {
            for(Row assetRow : entry.getValue().rows) {
                saveFixedAssetPhoto(assetRow, entry.getKey(), BillType.XYGDZC.code);
            }
        }

        DbUtils.commitTransaction();
        return result;
    }

    public static Boolean saveFixedAssetPhoto(Row row, String customerId, int agreementFixedAssetType) {
        if (row.getBoolean("SFSC")){
            return false;
        }

        Boolean result = true;
        String now = DateUtils.getNowDateTime();
        ContentValues backupAttachment = new ContentValues();
        backupAttachment.put("ID", row.getUuid(
                row.table.getFieldIndex("ID")).toString()
        );
        backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
        backupAttachment.put("ZBID", customerId);
        backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

        backupAttachment.put("AttachmentTypeId", agreementFixedAssetType);
        ValueHelper.putFieldContent(row.table, "FileName", row, backupAttachment, "FileName");
        ValueHelper.putFieldContent(row.table, "FileAddress", row, backupAttachment, "FileAddress");
        ValueHelper.putFieldContent(row.table, "FileExtension", row, backupAttachment, "FileExtension");
        backupAttachment.put("WebUrl", "");
        ValueHelper.putFieldContent(row.table, "FileSize", row, backupAttachment, "FileSize");
        backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                row.getLong("FileSize")
        ));
        backupAttachment.put("Description", "固定资产");
        ValueHelper.putUuidValues(
                UserSession.salesmanGuid, backupAttachment, "OperatorId", "OperatorDate", now
        );
        backupAttachment.put("GXSJ", now);
        backupAttachment.put("SFZF", "0");
        backupAttachment.put("SFSC", "0");
        backupAttachment.put("SFXZ", "0");
        backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

        long id = DbUtils.insert("Attachment", backupAttachment);
        if(id <= 0) {
            throw new RuntimeException("未能正常保存固定资产照片数据");
        }
        return result;
    }

    public static void saveOrderDetails(UUID orderId, boolean shouldDeductStock, OrderType2 orderType2, Warehouse warehouse, UUID customerId, List<Row> orderDetails) {
        for (Row row : orderDetails) {
            int amount = row.getInt(row.table.getFieldIndex("sl"));

            ContentValues backupDdcb = new ContentValues();
            backupDdcb.put("ID", row.getString(row.table.getFieldIndex("id")));
            backupDdcb.put("DDZBID", orderId.toString());
            backupDdcb.put("CPID", row.getString(row.table.getFieldIndex("cpid")));
            backupDdcb.put("SL", row.getString(row.table.getFieldIndex("sl")));
            backupDdcb.put("DJ", row.getString(row.table.getFieldIndex("dj")));
            backupDdcb.put("JE", row.getString(row.table.getFieldIndex("je")));
            backupDdcb.put("PPID", row.getString(row.table.getFieldIndex("ppid")));
            backupDdcb.put("CXZBID", row.getString(row.table.getFieldIndex("cxzbid")));
            backupDdcb.put("PromotionGroup", row.getString(row.table.getFieldIndex("PromotionGroup")));
            backupDdcb.put("IsModel", row.getString(row.table.getFieldIndex("IsModel")));
            backupDdcb.put("JGJB", row.getString(row.table.getFieldIndex("jgjb")));
            backupDdcb.put("XSLX", row.getString(row.table.getFieldIndex("XSLX")));
            backupDdcb.put("SCRQ", row.getString(row.table.getFieldIndex("SCRQ")));
            backupDdcb.put("CXZH", row.getString(row.table.getFieldIndex("CXZH")));
            backupDdcb.put("CXCBID", row.getString(row.table.getFieldIndex("cxcbid")));
            backupDdcb.put("XTDJ", row.getString(row.table.getFieldIndex("xtdj")));
            backupDdcb.put("BJLX", row.getString(row.table.getFieldIndex("bjlx")));
            backupDdcb.put("rkckid", row.getString(row.table.getFieldIndex("rkckid")));
            backupDdcb.put("bz", row.getString(row.table.getFieldIndex("bz")));
            backupDdcb.put("hrscrq", row.getString(row.table.getFieldIndex("hrscrq")));
            backupDdcb.put("dhcbid", row.getUuid(row.table.getFieldIndex("dhcbid")).toString());
            backupDdcb.put("DSL", row.getString(row.table.getFieldIndex("DSL")));
            backupDdcb.put("ZSL", row.getString(row.table.getFieldIndex("ZSL")));
            backupDdcb.put("XSL", row.getString(row.table.getFieldIndex("XSL")));
            backupDdcb.put("ddw", row.getString(row.table.getFieldIndex("ddw")));
            backupDdcb.put("zdw", row.getString(row.table.getFieldIndex("zdw")));
            backupDdcb.put("xdw", row.getString(row.table.getFieldIndex("xdw")));
            backupDdcb.put("xsdwlx", row.getString(row.table.getFieldIndex("xsdwlx")));
            backupDdcb.put("ywycbj", row.getString(row.table.getFieldIndex("ywycbj")));
            backupDdcb.put("fhjhid", row.getString(row.table.getFieldIndex("fhjhid")));
            backupDdcb.put("czrq", row.getString(row.table.getFieldIndex("czrq")));

            long rowId = DbUtils.insert("XS_DDCB", backupDdcb);
            if (rowId <= 0){
                throw new RuntimeException("未能正常保存订单明细数据。");
            }

            if(shouldDeductStock && !(orderType2 == OrderType2.ZDTHDD || warehouse.paymentEnabled) ) {
                SalesQueries.deductStock(
                customerId,
                row.getUuid(row.table.getFieldIndex("cpid")),
                amount
                );
            }
        }
    }

    public static boolean saveInspectionPhotos(UUID customerId, Table inspectionPhotos) {
        String now = DateUtils.getNowDateTime();

        DbUtils.beginTransaction2();

        for(int i = 1; i < inspectionPhotos.rows.size(); i++) {
            Row row = inspectionPhotos.getRow(i);
            // rows whose id was already cleared have been saved before
            if (row.getUuid(row.table.getFieldIndex("ID")).equals(GuidHelper.emptyGuid())) {
                continue;
            }

            Row inspectPhotoRow = inspectionPhotos.getRow(i);
            ContentValues backupAttachment = new ContentValues();
            backupAttachment.put("ID", inspectPhotoRow.getUuid(
                    inspectPhotoRow.table.getFieldIndex("ID")).toString()
            );
            backupAttachment.put("parentid", GuidHelper.emptyGuid().toString());
            backupAttachment.put("ZBID", customerId.toString());
            backupAttachment.put("WJLX", GuidHelper.emptyGuid().toString());

            backupAttachment.put("AttachmentTypeId", BillType.XYJC.code);
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileName", inspectPhotoRow, backupAttachment, "FileName");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileAddress", inspectPhotoRow, backupAttachment, "FileAddress");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileExtension", inspectPhotoRow, backupAttachment, "FileExtension");
            backupAttachment.put("WebUrl", "");
            ValueHelper.putFieldContent(inspectPhotoRow.table, "FileSize", inspectPhotoRow, backupAttachment, "FileSize");
            backupAttachment.put("FileDisplaySize", FileUtils.formatFileSize(
                    inspectPhotoRow.getLong("FileSize")
            ));
            backupAttachment.put("Description", "协议检查");
            backupAttachment.put("OperatorDate", now);
            ValueHelper.putUuidValues(
                    UserSession.salesmanGuid, backupAttachment, "OperatorId", "GXSJ", now
            );
            backupAttachment.put("SFZF", "0");
            backupAttachment.put("SFSC", "0");
            backupAttachment.put("SFXZ", "0");
            backupAttachment.put("KHID", GuidHelper.emptyGuid().toString());

            long id = DbUtils.insert("Attachment", backupAttachment);
            if(id <= 0) {
                DbUtils.commitTransaction();
                throw new RuntimeException("未能正常保存协议检查照片、视频数据");
            }
            inspectionPhotos.getRow(i).setValue("ID", GuidHelper.emptyGuid());
        }

        DbUtils.commitTransaction();
        return true;
    }

    /** 客户明细 */
    public static Table queryVisitedCustomers(Date start, Date end, int pageIndex) {
        String salesmanId = UserSession.salesmanGuid.toString();

        StringBuilder sqlBuilder = ValueHelper.newBuilder(
        "select a.id,a.khmc,a.khbh,a.xxdz,a.bfzq," +
        "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = a.id ),'2000-01-01') zhbfsj, " +
        "a.AliLat,a.AliLng," +
        "0 distance,a.khlbid,a.BMQYID,a.dh,a.KHJFXS,a.SPKH,a.lxr from xs_khda a where a.id in ( " +
                "select distinct khid from xs_ywykqcb where ddsj >= ? and ddsj < ? and kqzbid = ?  ) and a.id in "
        );
        String subquery = buildCustomerIdSubquery();
        sqlBuilder.append(subquery);
        String sql = sqlBuilder.toString() + " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc limit 20 offset " + (pageIndex*20);
        ResultSet resultSet = DbUtils.queryHelper(
                sql,
                new String[] {
                        DateUtils.format2(start, "yyyy-MM-dd"),
                        DateUtils.format2(end, "yyyy-MM-dd"),
                        salesmanId
                }
        );
        if (resultSet.getTableCount() <= 0) {
            return null;
        }

        return resultSet.getTable(0);
    }

    /** 客户订单 */
    public static Table queryOrderHeaders(UUID customerId, Date start, Date end, int orderType, String keyword) {
        String sql = "select 0 ROWID, khid, ddzb.ddbh ddbh, case DDLX when 1401 then '订单' when 1405 then '换货单' when 1403 then '退货单' when 1407 then '处理单' when 1406 then '还货单' END DDLX,DDLX as DDLX1,ddzb.ID,ZJE HJJE,khmc,DDZB.RQ,DDZB.SFSC,ddzb.zt, ddzb.sfyzp, ddzb.sfycx, ddzb.sfytj, sfbj, printid,khda.BMQYID,ddzb.bz bz, ddzb.clid clid, 0 type,'' ch," +
        "sum(case when ZLHSBL = 1 then 0 else sl/zlhsbl end) as dsl, " + // 多 sl/zlhsbl
        "sum(case when zjhsbl <> 0 then (sl - sl/zlhsbl*zlhsbl)/zjhsbl else 0 end) as zsl, " + // 中 (sl - sl/zlhsbl*zlhsbl)/zjhsbl
        "sum(case when ZLHSBL = 1 then sl when zjhsbl = 0 then sl-sl/zlhsbl*zlhsbl else " +
        "(sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl) end) as xsl, " + // 小 sl-sl/zlhsbl*zlhsbl 或 sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl
        "0 sfzf,ddzb.ywycbje ywycbje, ddzb.sfyxy, ddzb.sfdhbd " +
        " from xs_ddzb ddzb inner join xs_khda khda on ddzb.khid=khda.id " +
        "inner join xs_ddcb ddcb on ddcb.ddzbid = ddzb.id " +
        "left join xs_cpda cpda on cpda.id = ddcb.cpid " +
        "where (ddzb.rq >= ? and ddzb.rq <= ?) and (? = '00000000-0000-0000-0000-000000000000' OR ddzb.khid = ?) and ddzb.ywyid = ? ";
        
        if(orderType != 0){
            sql = ValueHelper.concatStrings(sql, " and ddzb.ddlx = ? ");
        }
        
        if (!keyword.isEmpty()) {
            sql = sql + " and (khda.khmc like ? or khda.zjm like ?)";
        } 

        sql = ValueHelper.concatStrings(sql, "group by ddzb.id ORDER BY DDZB.RQ DESC ");

        String[] params = null;
        if(orderType != 0){
            params = new String[]{
                    DateUtils.formatDate(start),
                    DateUtils.formatDate(DateUtils.addDays(end, 1)),
                    customerId.toString(),
                    customerId.toString(),
                    UserSession.salesmanGuid.toString(),
                    "" + getCodeForType(orderType)
            };
        } else{
            params = new String[]{
                    DateUtils.formatDate(start),
                    DateUtils.formatDate(DateUtils.addDays(end, 1)),
                    customerId.toString(),
                    customerId.toString(),
                    UserSession.salesmanGuid.toString()
            };
        }

        if (!keyword.isEmpty()) {
            String keywordPattern = "%" + keyword + "%";
            params = Arrays.copyOf(params, params.length + 2);
            params[params.length - 2] = keywordPattern;
            params[params.length - 1] = keywordPattern;
        }

        ResultSet resultSet = DbUtils.queryHelper(sql, params);
        return resultSet.getTable(0);
    }

}
