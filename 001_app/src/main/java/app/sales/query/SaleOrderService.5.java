package app.sales.query;

import app.config.BillType;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.Settlement2;
import app.sales.SettlementRecord;
import app.main.MainActivity;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UuidUtils;

import g.a.f_2;
import g.a.i.b;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class SaleOrderService {

    public interface Marker2 {}

    /**
     * 回调接口
     * */
    public interface ResultCallback {
        void onResult(boolean success, Exception e);
    }

    /**
     * 更新客户品牌当日余额
     */
    public final void updateBrandCustomerBalance(Bill2 bill, SettlementRecord record) {

        if (!record.sourceId.equals(UuidUtils.empty()) && !record.applyToBalance) {

            return;
        }
        if (bill.billType != BillType.ZDCXHH.value
                && (record.receivableAmount.compareTo(BigDecimal.ZERO) != 0 || record.receivedAmount.compareTo(BigDecimal.ZERO) != 0)) {

            UUID customerId;

            if (bill.settleCustomerId.equals(UuidUtils.empty())) {

                customerId = bill.customerId;
            } else {

                customerId = bill.settleCustomerId;
            }

            boolean isReturn = bill.billType == BillType.TH.value;

            // 退货单按已收金额冲减
            double returnedReceived;

            if (isReturn && record.applyToBalance) {

                returnedReceived = record.receivedAmount.doubleValue();
            } else {

                returnedReceived = 0.0;
            }

            double balanceChange = 0.0;

            switch (BillType.fromValue(bill.billType).ordinal()) {
                case 2:
                case 8:
                case 15:
                    balanceChange = record.receivableAmount.doubleValue() + record.receivedAmount.doubleValue();
                    break;
                case 3:
                    balanceChange = -(record.receivedAmount.doubleValue() + record.receivableAmount.doubleValue());
                    break;
                default:
                    break;
            }

            BigDecimal balance = DbUtils.queryDecimal("SELECT JRYE FROM XS_PPKHYE WHERE KHID = ? AND PPID = ? AND RQ = ? ",
                    new String[]{customerId.toString(), record.brandId.toString(), DateUtils.today()});

            String receivable = String.valueOf(isReturn ? -record.receivableAmount.doubleValue() - returnedReceived : record.receivableAmount.doubleValue());

            String received = String.valueOf(isReturn ? -record.receivedAmount.doubleValue() + returnedReceived : record.receivedAmount.doubleValue());

            String[] params;

            String sql;

            // 已有当日记录则累加，否则新增
            if (balance != null) {

                params = new String[6];
                params[0] = String.valueOf(NumberUtils.normalize(balance).doubleValue() - balanceChange);
                params[1] = receivable;
                params[2] = received;
                params[3] = customerId.toString();
                params[4] = record.brandId.toString();
                params[5] = DateUtils.today();
                sql = " UPDATE XS_PPKHYE SET JRYE = ?,JRYSK = JRYSK - ?,JRYISK = JRYISK + ? WHERE KHID = ? AND PPID = ? AND RQ = ? ";
            } else {

                params = new String[8];
                params[0] = UuidUtils.newId().toString();
                params[1] = DateUtils.today();
                params[2] = UserSession.companyId.toString();
                params[3] = customerId.toString();
                params[4] = record.brandId.toString();
                params[5] = String.valueOf(-balanceChange);
                params[6] = receivable;
                params[7] = received;
                sql = " INSERT INTO XS_PPKHYE(ID, RQ , GSID, KHID, PPID, JRYE,JRYSK,JRYISK) VALUES (?, ? , ?, ?, ?, ?,?,?) ";
            }
            DbUtils.execute(sql, params);
        }
    }

    //作废单据
    public void cancelBill(final UUID billId, final IntCallback callback) {
        g.a.b.a(new g.a.d_2<Integer>() {
            @Override
            public void a(g.a.c_2<Integer> emitter) {

                f.g.b.t request = new f.g.b.t();

                request.a("ckzbid", request.a((Object) billId.toString()));
                request.a("yhid", request.a((Object) UserSession.userId.toString()));
                request.a("ywyid", request.a((Object) UserSession.salesmanGuid.toString()));

                String json = DesUtils.encrypt(request.toString(), "CHANGEME");

                ApiRequest client = new ApiRequest();

                Settings2 settings = client.post("clyh_clth_zf", json);

                if (settings.code == 0) {

                    saveCancelledBill(billId, settings.remark.equals("1"), settings.source);

                    g.a.l.e.a.b.a<Integer> createEmitter = (g.a.l.e.a.b.a<Integer>) emitter;
                    createEmitter.a(1);
                    createEmitter.c();
                } else {
                    ((g.a.l.e.a.b.a<Integer>) emitter).a(new Throwable(settings.name));
                }
            }
        }).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new f_2() {
            @Override
            public void a(Throwable e) {

                UiHelper.dismissProgress();

                UiHelper.showMessage((MainActivity) UiHelper.currentActivity, e.getMessage(), new Object[0]);
            }

            @Override
            public void b(Object value) {

                if (((Integer) value).intValue() == 1) {

                    if (callback != null) {

                        callback.onProgress(1);
                    }
                }
            }

            @Override
            public void a(b d) {

                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "作废单据", "正在作废单据请稍等......");

            }

            @Override
            public void a() {

                UiHelper.dismissProgress();
            }
        });
    }

    /**
     * 保存作废单据数据
     */
    private void saveCancelledBill(UUID billId, boolean cancelSuccess, ResultSet resultSet) {

        Bill2 bill = Bill2.findById(billId);

        if (bill == null) {

            Table table = resultSet.getTable(0); // 主表数据

            Table detailTable = resultSet.getTable(1);  // 明细数据

            for (Row z : table.rows) {

                bill = parseStockOrder(z);

                insertBillHeader(bill);

                for (Row r : detailTable.rows) {

                    saveSale(mapSale(r));
                }
            }
        }
        bill.cancelled = true;
        bill.reversed = true;
        bill.save();

        if (cancelSuccess) {

            List<SalesDetail2> sales = SalesDetail2.findByBillId(bill.id);

            SettlementDao dao = new SettlementDao();

            for (SalesDetail2 item : sales) {

                ProductInfo product = new ProductInfo(item.productId);

                if (product.type == 1) {

                    continue;
                }

                //已结算单据
                Settlement2 settlement = dao.findSettlement(bill.parentId, product.getCode(), item.productionDate);

                if (settlement != null) {

                    settlement.totalAmount = settlement.totalAmount.subtract(item.quantity);

                    settlement.paidAmount = settlement.paidAmount.add(item.quantity);

                    settlement.remark = product.getUnitName(settlement.paidAmount.intValue());

                    dao.saveSettlement(settlement);
                }
            }
        }
    }

    public Settings2 loadBill(SalesBillDraft draft) throws Exception {

        Settings2 settings = saveClyhsqOrder(draft);

        if (settings.code == 0) {

            ResultSet resultSet = settings.source;

            Table table = resultSet.getTable(2); // 主表数据

            Table detailTable = resultSet.getTable(3);  // 明细数据

            if (table.getRowCount() > 0) {

                for (Row z : table.rows) {

                    Bill2 bill = parseStockOrder(z);

                    Iterator<Row> i = detailTable.rows.iterator();

                    while (i.hasNext()) {

                        Row r = i.next();

                        if (r.getUuid(r.table.getFieldIndex("ckzbid")).equals(bill.id)) {

                            SalesDetail2 sale = mapSale(r);

                            bill.details.add(sale);

                            i.remove();
                        }
                    }
                    //将库存消耗掉
                    try {
                        consumeLots(bill);
                    } catch (Exception e) {

                        e.printStackTrace();
                    }
                }
            }
        } else {
            throw new Exception(settings.name);
        }
        return settings;
    }

    /**
     * 作废单据回调接口
     * */
    public interface IntCallback {
        void onProgress(int cancelResult);
    }
}
