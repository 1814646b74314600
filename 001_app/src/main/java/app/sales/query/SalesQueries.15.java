package app.sales.query;

import android.content.ContentValues;
import android.graphics.Bitmap;
import com.ixrilor.fenxiao.application.CurrentApplication;
import app.config.AppConfig;
import app.config.PaymentType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.Customer;
import app.sales.ReceivableBill;
import app.sales.SalesRecord;
import app.sales.VisitRecord;
import app.support.JsonUtil;
import app.util2.CacheCleaner;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.ImageUtil2;
import g.a.f_2;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class SalesQueries {
    public static void updateLocation(final UUID customerId, double latitude, double longitude, final String addr) throws Exception {
        try {
            if (customerId.compareTo(ConvertUtils.emptyUuid) == 0) {
                throw new Exception("客户id，不能为空！");
            }
            final VisitRecord vr = new VisitRecord();
            vr.id = GuidHelper.generateGuidNow();
            vr.customerId = customerId;
            vr.companyId = UserSession.currentGuid;
            vr.latitude = BigDecimal.valueOf(latitude);
            vr.longitude = BigDecimal.valueOf(longitude);
            vr.isUpload = false;
            vr.locationType = 1;
            vr.address = addr;
            vr.visitTime = DateUtils.now();
            vr.salesmanId = UserSession.salesmanGuid;
            vr.mobileId = DeviceUtils.getDeviceId2();

            final Callable<Settings2> call = new Callable<Settings2>() {
                @Override
                public Settings2 call() {
                    return new ArchiveDownloader().fetchPartitionedFile("api_Customer_updateLocation", DesUtils.encrypt(vr.toJson().toString(), "CHANGEME"));
                }
            };
            Future<Settings2> future = CurrentApplication.threadPool.submit(call);

            try {
                Settings2 ro = future.get(4, TimeUnit.SECONDS);
                if (ro.code != 0) {
                    throw new Exception(ro.name);
                }
                vr.isUpload = true;
            } catch (Exception e) {
                writeLog("在线更新客户定位错误,终端内容" + vr.toJson().toString(), e.getMessage());
            }

            Row customer = findCustomer(customerId);
            String xxdz = "";
            if (customer != null) {
                xxdz = customer.getString(customer.table.getFieldIndex("xxdz"));
            }
            if (xxdz.equals("")) { //如果数据库数据为空，则写默认的值
                xxdz = addr;
            }
            DbUtils.beginTransaction2();
            String update_sql_customer = " " +
                    " UPDATE [XS_KHDA] " +
                    " SET Latitude = ?, Longitude = ?, AliLat = ?, AliLng = ?, khdwdz = ?, xxdz = ? " +
                    " WHERE ID = ? ";
            DbUtils.executeStatement(update_sql_customer, new String[]{
                    String.valueOf(latitude), String.valueOf(longitude),
                    String.valueOf(latitude), String.valueOf(longitude),
                    addr, xxdz, customerId.toString()});

            String count_sql = "Select 1 FROM XS_Position WHERE CustomerId = ?";
            int count = DbUtils.queryInt(count_sql, new String[]{customerId.toString()});

            if (1 == count) {
                String update_sql_position = "Update XS_Position SET " +
                        "id = ?, Latitude = ?, Longitude = ?, jwdlx = 1, addr = ?, ywyid = ?, rq = ?, " +
                        "IsUpload = ? WHERE CustomerId = ?";
                DbUtils.executeStatement(update_sql_position, new String[]{vr.id.toString(),
                        String.valueOf(latitude), String.valueOf(longitude), addr,
                        UserSession.salesmanGuid.toString(), DateUtils.getNowDateTime(),
                        ConvertUtils.boolToString(vr.isUpload), customerId.toString()});
            } else {
                String insert_sql = "INSERT INTO XS_Position(id, CustomerId, CompanyId, " +
                        "Latitude, Longitude, jwdlx, addr, ywyid, rq, IsUpload) " +
                        "VALUES (?, ?, ?, ?, ?, 1, ?, ?, ?, ?)";
                DbUtils.executeStatement(insert_sql, new String[]{vr.id.toString(), customerId.toString(),
                        GuidHelper.emptyGuid().toString(), String.valueOf(latitude),
                        String.valueOf(longitude), addr, UserSession.salesmanGuid.toString(),
                        DateUtils.getNowDateTime(), ConvertUtils.boolToString(vr.isUpload)});
            }
            DbUtils.commitTransaction();
        } catch (RuntimeException e1) {
            DbUtils.rollbackTransaction();
            throw e1;
        }
    }

    public static void fillPriceRows(Table source, Row row, Table dest, int bigOut, int middle,
                                     String bigUnit, String middleUnit, String smallUnit,
                                     String prefix, int jgjb) {
        int i = 0;
        for (Row dr : source.rows) {
            BigDecimal dj = dr.getDecimal(dr.table.getFieldIndex("dj"), -1);
            final Row tr = dest.newRow();
            String price_name_format = AppConfig.getPrinterName(dr.getInt(dr.table.getFieldIndex("jgjb")));
            if (!price_name_format.equals("")) {
                price_name_format = "(" + price_name_format + ")";
            }
            String priceName = prefix + (++i) + "" + price_name_format;
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            String dateString = DateUtils.formatDate(dr.getDate(dr.table.getFieldIndex("rq")));
            tr.values[tr.table.getFieldIndex("rq")] = dateString;
            int total = dr.getInt(dr.table.getFieldIndex("sl"));
            String sl = formatQuantityThreeUnits(total, bigOut, middle, bigUnit, middleUnit, smallUnit);
            tr.values[tr.table.getFieldIndex("sl")] = sl;

            int bigCount = total / bigOut;
            int count = 0;
            if (0 != middle)
                count = (total - bigCount * bigOut) / middle;
            int smallCount = total - bigCount * bigOut - count * middle;
            tr.setInt("ddwsl", bigCount); //大单位数量
            tr.setInt("zdwsl", count); //中单位数量
            tr.setInt("xdwsl", smallCount); //小单位数量
            fillPriceFields(tr, dj, bigOut, bigUnit, middleUnit, smallUnit);
            dest.addRow(tr);
            if (i == 2) {
                break;
            }
        }
        if (i == 0) {
            String priceName = "最近价";
            if (prefix.equals("退货")) {
                priceName = "退货" + priceName;
            }

            final Row tr = dest.newRow();
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            tr.values[tr.table.getFieldIndex("rq")] = "";
            tr.values[tr.table.getFieldIndex("bigPrice")] = "--";
            tr.values[tr.table.getFieldIndex("smallPrice")] = "更多...";
            dest.addRow(tr);
        } else if (i == 1) {
            final Row tr = dest.newRow();
            String priceName = prefix + "2";
            tr.values[tr.table.getFieldIndex("priceName")] = priceName;
            tr.setInt("jgjb", jgjb);
            tr.values[tr.table.getFieldIndex("rq")] = "";
            fillPriceFields(tr, null, bigOut, bigUnit, middleUnit, smallUnit);
            dest.addRow(tr);
        }
    }

    public static boolean verifyVoucherBatch(UUID printId, UUID ckzbid, boolean useTransTaction) throws Exception {
        ArrayList<UUID> ids = new ArrayList<>();
        if (printId.compareTo(GuidHelper.emptyGuid()) == 0) {
            ids.add(ckzbid);
        } else {
            String sql_ckzb = "SELECT ID FROM XS_CKZB WHERE PRINTID = ? ";
            ResultSet rs_ckzb = DbUtils.queryHelper(sql_ckzb, new String[]{printId.toString()});
            ids = new ArrayList<>();
            for (Row ckzb_r : rs_ckzb.getTable(0).rows) {
                ids.add(ckzb_r.getUuid(ckzb_r.table.getFieldIndex("ID")));
            }
        }
        boolean b = true;
        try {
            if (useTransTaction) {
                DbUtils.beginTransaction2();
            }
            for (UUID ckzbId : ids) {
                Row lastVoucher = SalesQueries.findLastCheckoutRecord(ckzbId);
                UUID dealid = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("GSID"));
                UUID warehouseId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("CKCKID"));
                if (warehouseId.compareTo(GuidHelper.emptyGuid()) == 0) {
                    warehouseId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("RKCKID"));
                }
                UUID customId = lastVoucher.getUuid(lastVoucher.table.getFieldIndex("KHID"));
                int lxid = lastVoucher.getInt(lastVoucher.table.getFieldIndex("CKLXID"));
                if (SalesQueries.reverseOutboundDocument(ckzbId, dealid, warehouseId, customId, lxid, true) != 2) {
                    b = false;
                }
            }
            if (useTransTaction) {
                DbUtils.commitTransaction();
            }
        } catch (Exception ex) {
            if (useTransTaction) {
                DbUtils.rollbackTransaction();
            }
            throw ex;
        }
        return b;
    }

    public static int checkCanDelete(UUID ckzbid, int lxid, List<HashMap> errorMessage) {
        int result = -1;

        int count = DbUtils.queryInt(" SELECT 1 FROM XS_CKZB  WHERE ( HCDID <> '00000000-0000-0000-0000-000000000000' AND ID = ? ) OR (? in (select hcdid from xs_ckzb where hcdid <> '00000000-0000-0000-0000-000000000000')) ", new String[]{ckzbid.toString(), ckzbid.toString()});
        if (count == 1) {
            result = 0;
        } else {
            String rq_sql = " SELECT 1 FROM XS_CKZB  WHERE ID = ?  AND RQ < ? ";
            count = DbUtils.queryInt(rq_sql, new String[]{ckzbid.toString(), DateUtils.getTodayString()});
            if (count == 1) {
                result = 1;
            } else {
                String sql1 = "select yskcbid from xs_ckcwb where ckzbid = ? and ysk <> 0 and zwys = 1 ";
                ResultSet rs1 = DbUtils.queryHelper(sql1, new String[]{ckzbid.toString()});
                for (Row r1 : rs1.getTable(0).rows) {
                    UUID yskcbid = r1.getUuid(r1.table.getFieldIndex("yskcbid"));
                    if (!yskcbid.equals(GuidHelper.emptyGuid())) {
                        String[] yskcbidArgs = {yskcbid.toString()};
                        String sql2 = "select * from cw_cqkdzbhis where id = ? ";
                        ResultSet rs2 = DbUtils.queryHelper(sql2, yskcbidArgs);
                        Row r2 = rs2.getTable(0).getRow(0);
                        BigDecimal je = r2.getDecimal(r2.table.getFieldIndex("je"), -1);
                        BigDecimal syje = r2.getDecimal(r2.table.getFieldIndex("syje"), -1);
                        if (je.compareTo(syje) != 0) {
                            String sql3 = "select a.ckzbid from xs_ckcwb a inner join xs_ckzb b on a.ckzbid = b.id where yskcbid = ? and zwys = 0 and b.hcdid == '00000000-0000-0000-0000-000000000000' ";
                            ResultSet rs3 = DbUtils.queryHelper(sql3, yskcbidArgs);
                            for (Row r3 : rs3.getTable(0).rows) {
                                UUID ckzbid2 = r3.getUuid(r3.table.getFieldIndex("ckzbid"));
                                String sql4 = "select b.khmc,a.hjje,a.rq from xs_ckzb a inner join xs_khda b on a.khid = b.id where a.id = ? ";
                                ResultSet rs4 = DbUtils.queryHelper(sql4, new String[]{ckzbid2.toString()});
                                Row r4 = rs4.getTable(0).getRow(0);
                                HashMap map = new HashMap();

                                map.put("khmc", r4.getString(r4.table.getFieldIndex("khmc")));
                                map.put("hjje", r4.getDecimal(r4.table.getFieldIndex("hjje"), -1));
                                map.put("rq", r4.getString(r4.table.getFieldIndex("rq")));

                                errorMessage.add(map);
                            }
                        }
                    }
                }
                if (errorMessage.size() > 0) {
                    result = 3;
                } else {
                    if (lxid == 309 || lxid == 312 || lxid == 316) {
                        result = -1;
                    } else {
                        count = DbUtils.queryInt("select 1 from xs_ckcwb where ckzbid = ? ", new String[]{ckzbid.toString()});
                        if (count == 0) {
                            result = 2;
                        }
                    }
                }
            }
        }

        return result;
    }

    public static void saveCashReceipt(Customer customer, Bitmap signatureBitmap, ResultSet resultSet,
                                       String skbzString, Row row, Map<UUID, Table> sqkCQKDBrandDetails,
                                       UUID recordId) {
        int paymentMethod = 2401;

        BigDecimal discountRate = BigDecimal.ZERO;
        if (row != null) {
            paymentMethod = row.getInt(row.table.getFieldIndex("skskfsid"));
            discountRate = row.getDecimal(row.table.getFieldIndex("skfl"), -1);
        }
        ArrayList<ReceivableBill> receiveDocuments = new ArrayList<>();

        if (resultSet.getTable(0).rows.size() > 0) {
            ;
        } else {
            if (resultSet.getTable(1).rows.size() > 0) {
                ;
            } else {
                if (resultSet.getTable(2).rows.size() > 0) {
                    ;
                } else {
                    throw new RuntimeException("没有要保存的数据");
                }
            }
        }
        ArchiveDownloader saveTask = new ArchiveDownloader();
        for (int tableIndex = 0; tableIndex < resultSet.getTableCount(); tableIndex++) {
            Table table = resultSet.getTable(tableIndex);
            if (table.rows.size() > 0) {
                int realTableIndex = (tableIndex + 1) % 3;

                for (Row row1 : table.rows) {
                    BigDecimal je = row1.getDecimal(row1.table.getFieldIndex("je"), -1);
                    BigDecimal yhje = row1.getDecimal(row1.table.getFieldIndex("yhje"), -1);
                    BigDecimal skje = row1.getDecimal(row1.table.getFieldIndex("skje"), -1);
                    BigDecimal yisk = row1.getDecimal(row1.table.getFieldIndex("yisk"), -1);
                    UUID id = GuidHelper.generateGuidNow();
                    PaymentType ptype;
                    if (realTableIndex == 0) {
                        ptype = PaymentType.YBFYD;
                    } else if (realTableIndex == 1) {
                        ptype = PaymentType.YSK;
                    } else {
                        ptype = PaymentType.SQK;
                    }
                    BigDecimal hjje = je.add(yhje).add(skje);
                    ReceivableBill bill = new ReceivableBill();
                    bill.recordId = id;//主键
                    bill.operatorId = UserSession.salesmanGuid;//操作员
                    bill.customerId = customer.id;//客户ID
                    bill.brandId = row1.getUuid(row1.table.getFieldIndex("brandId"));//品牌
                    bill.totalAmount = hjje.add(yisk);
                    bill.shippedAmount = je;//发货金额
                    bill.discountAmount = yhje;//优惠金额

                    bill.receivedAmount = skje;//收款金额
                    bill.paymentMethod = paymentMethod;//付款方式
                    bill.rebateAmount = skje.multiply(discountRate).setScale(2, BigDecimal.ROUND_HALF_UP);//收款分量
                    bill.balanceAmount = hjje.add(yisk); //应收款
                    bill.setNote(skbzString);//备注
                    bill.sessionKey = UserSession.sessionKey;//SESSIONKEY
                    bill.operateDate = DateUtils.now();//操作日期
                    bill.companyId = UserSession.companyId;//公司id
                    bill.paymentType = ptype;//收款方式
                    bill.subjectId = row1.getUuid(row1.table.getFieldIndex("KMID"));//科目ID
                    bill.groupId = recordId;
                    bill.receivable = row1.getDecimal(row1.table.getFieldIndex("yisk"), -1);//核减应收款
                    bill.deviceId = DeviceUtils.getDeviceId2();//移动设备标识
                    bill.uploaded = false;//上传标识
                    bill.buyerCompanyId = UserSession.currentGuid;//接收买家公司ID
                    bill.voucherBatchId = GuidHelper.emptyGuid();//凭证批次
                    bill.shippingPlanId = row1.getUuid(row1.table.getFieldIndex("fhjhid"));//发货计划ID
                    receiveDocuments.add(bill);

                    if (ptype == PaymentType.SQK) {
                        Table brandTable = sqkCQKDBrandDetails.get(row1.getUuid(row1.table.getFieldIndex("brandId")));
                        for (Row ybfr : brandTable.rows) {
                            BigDecimal ssje = ybfr.getDecimal(ybfr.table.getFieldIndex("ssje"), -1);
                            if (ssje.compareTo(BigDecimal.ZERO) == 0) {
                                continue;
                            }
                            SalesRecord rec = new SalesRecord();
                            rec.id = GuidHelper.generateGuidNow();
                            rec.billId = id;
                            rec.amount = ybfr.getDecimal(ybfr.table.getFieldIndex("ssje"), -1);
                            rec.createDate = DateUtils.now();
                            rec.remainingAmount = rec.amount;
                            rec.remark = "";
                            rec.updateDate = DateUtils.now();
                            rec.deleted = false;
                            rec.uploaded = false;
                            rec.usesPrepayment = false;
                            UUID ybfid = ybfr.getUuid(ybfr.table.getFieldIndex("ID"));
                            rec.sourceDetailId = ybfid;
                            bill.getItems().add(rec);
                        }
                    } else {
                        UUID ybfid = GuidHelper.emptyGuid();
                        if (ptype == PaymentType.YBFYD && row1.getBoolean("sfzwysk")) {
                            ybfid = GuidHelper.generateGuidNow();
                        }

                        //添加一条明细
                        SalesRecord rec = new SalesRecord();
                        rec.id = GuidHelper.generateGuidNow();
                        rec.billId = id;
                        rec.amount = hjje.add(yisk);
                        rec.createDate = DateUtils.now();
                        rec.remainingAmount = rec.amount;
                        rec.remark = "";
                        rec.updateDate = DateUtils.now();
                        rec.deleted = false;
                        rec.uploaded = false;
                        rec.usesPrepayment = row1.getBoolean("sfzwysk");
                        rec.advanceBillId = ybfid;
                        rec.subjectId = row1.getUuid(row1.table.getFieldIndex("kmid"));
                        rec.shippingPlanId = row1.getUuid(row1.table.getFieldIndex("fhjhid"));

                        bill.getItems().add(rec);
                    }
                }
            }
        }


        String base64Signature = "";
        if (UserSession.isPriceVisible() && signatureBitmap != null) {
            base64Signature = ImageUtil2.toBase64(JsonUtil.bitmapToBytes(signatureBitmap));
        }
        f.g.b.t json = new f.g.b.t();
        json.a("qmtpStr", json.a((Object) base64Signature));
        f.g.b.n jarray = new f.g.b.n();
        for (ReceivableBill bill : receiveDocuments) {
            jarray.a(bill.toJson());
        }
        json.a("cqkdzbs", jarray);
        Settings2 ro = saveTask.fetchPartitionedFile("api_XSDD_saveCWCQKD", DesUtils.encrypt(json.toString(), "CHANGEME"));
        boolean uploaded = ro.code == 0;

        try {
            DbUtils.beginTransaction2();
            for (ReceivableBill bill : receiveDocuments) {
                bill.uploaded = uploaded;
                for (SalesRecord record : bill.getItems()) {
                    record.uploaded = uploaded;
                }
                bill.save();
                try {
                    if (UserSession.isPriceVisible() && signatureBitmap != null) {
                        saveSignatureImage(bill.recordId, signatureBitmap, uploaded);
                    }
                } catch (Exception ignored) {
                }
            }
            DbUtils.commitTransaction();
        } catch (Exception ex) {
            DbUtils.rollbackTransaction();
            if (!uploaded) {
                throw ex;
            }
        }
    }


    public static void writeLog(String msg, String exception) {
        writeLog(msg, exception, DateUtils.now(), false);
    }

    public synchronized static void writeLog(final String msg, final String exception, final Date d, final boolean is_upload) {
        g.a.b.a(new g.a.d_2<Integer>() {
            @Override
            public void a(g.a.c_2<Integer> emitter) {
                GuidHelper.emptyGuid();
                DateUtils.now();
                UUID newGuid = GuidHelper.generateGuidNow();
                boolean b = is_upload;
                String _msg = "";
                if (msg != null) {
                    _msg = msg;
                }
                String logger = UserSession.lastErrorMessage;
                String _exception = "";
                if (exception != null) {
                    _exception = exception;
                }
                Date date = d;
                if (date == null) {
                    date = DateUtils.now();
                }
                if (!is_upload) {
                    String api_url = "api_User_saveSysLog";
                    f.g.b.n jarray = new f.g.b.n();
                    f.g.b.t sysLog = new f.g.b.t();
                    sysLog.a("Id", sysLog.a((Object) newGuid.toString()));
                    sysLog.a("Date", sysLog.a((Object) DateUtils.formatDateTime(date)));
                    sysLog.a("Logger", sysLog.a((Object) logger));
                    sysLog.a("Message", sysLog.a((Object) _msg));
                    sysLog.a("Exception", sysLog.a((Object) _exception));
                    sysLog.a("IsUpLoad", sysLog.a(Boolean.valueOf(is_upload)));

                    jarray.a(sysLog);
                    Settings2 ro = new ArchiveDownloader().fetchPartitionedFile(api_url, DesUtils.encrypt(jarray.toString(), "CHANGEME"));
                    if (ro.code == 0) {
                        b = true;
                    }
                }
                ContentValues cv = new ContentValues();

                cv.put("id", newGuid.toString());
                cv.put("Exception", _exception);
                cv.put("Message", _msg);
                cv.put("Logger", logger);
                String formatDateTime = DateUtils.formatDateTime(date);
                cv.put("Date", formatDateTime);
                cv.put("isUpload", ConvertUtils.boolToString(b));
                CacheCleaner.insert("syslog", cv);
                Integer i = 1;
                emitter.a(i);
                emitter.c();
            }
        }).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new f_2<Integer>() {
            @Override
            public void a() {

            }

            @Override
            public void a(g.a.i.b disposable) {

            }

            @Override
            public void a(Throwable e) {

            }

            @Override
            public void b(Integer integer) {

            }
        });
    }

    public static void writeLog(String msg, String exception, boolean is_upload) {
        writeLog(msg, exception, DateUtils.now(), is_upload);
    }
}
