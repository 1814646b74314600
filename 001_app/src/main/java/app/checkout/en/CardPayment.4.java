package app.checkout.en;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.client.base.net.ServerState;
import app.dialog.BaseFragment;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.ImageUtil2;
import app.client.base.util.UiUtils;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.PaymentType;
import app.config.SettlementType;
import app.config.UserSession;
import app.sales.Bill2;
import app.sales.Customer;
import app.sales.ReceivableBill;
import app.sales.SalesBillDraft;
import app.sales.SalesRecord;
import app.sales.query.SaleOrderService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CardPayment extends BaseFragment {

    public RadioButton cashRadio;
    public RadioButton cardRadio;
    public RadioButton otherRadio;
    public LinearLayout cardPanel;
    public EditText remarkInput;
    public TextView amountView;
    public EditText amountInput;
    public TextView changeLabel;
    public Button confirmButton;
    public LinearLayout bottomLayout;
    public Spinner paymentSpinner;
    public LinearLayout cardListLayout;
    public TextView discountLabel;
    public UUID orderId;
    public UUID customerId;
    public UUID cashBrandId;
    public UUID cashBatchId;
    public UUID accountId;
    public UUID detailId;
    public UUID vanSaleBrandId;
    public UUID vanSaleBatchId;
    public UUID batchId2;
    public UUID groupId;
    public UUID couponId;
    public UUID backStockBatchId;
    public ResultSet saleGroups;
    public Customer order;
    public int payMode;
    public String fieldKey;
    public String cardFieldKey;
    public String discountCode;
    public Bitmap qrBitmap;
    public Row cardRow;
    public SettlementType payMode2;
    public Table activeTable;
    public UUID activeId;
    public SalesBillDraft loadingDialog;
    public HashMap<UUID, Table> batchesById;
    public Row selectedCard;
    public boolean submitting;
    public boolean hasCash;
    public final String logTag;

    /**
     * 提交销售单（分批次）
     */
    public void submitSale() {
        // Table 0 (sale) and table 1 (van sale) are always read further down, so an empty result
        // set cannot be submitted. Every early return here clears submitting so the button can be
        // pressed again.
        if (saleGroups.getTableCount() == 0) {
            UiUtils.showMessage(activity, "不能重复进行发货确认！");
            UiUtils.dismissProgress();
            submitting = false;
            return;
        }
        // An all-empty account, warehouse or customer id would be written into every bill header,
        // so each one stops the submit before any bill is built.
        if (UserSession.currentAccountId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiUtils.showMessage(activity, "公司对应错误，请核实！");
            UiUtils.dismissProgress();
            submitting = false;
            return;
        }
        if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiUtils.showMessage(activity, "仓库对应错误，请核实！");
            UiUtils.dismissProgress();
            submitting = false;
            return;
        }
        if (order.id.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiUtils.showMessage(activity, "客户信息异常，请核实！");
            UiUtils.dismissProgress();
            submitting = false;
            return;
        }
        // With batch-based prepayment on, sale or van-sale rows need an explicit batch choice; an
        // empty batchesById means none was loaded, so submitting is refused.
        if (batchesById.size() <= 0 && UserSession.isSyncing && UserSession.isFirstLoad && (saleGroups.getTable(0).getRowCount() > 0 || saleGroups.getTable(1).getRowCount() > 0)) {
            UiUtils.showMessage(activity, "启用分批次使用预收款，没有指定使用的预收款批次。请点击批次重新加载后再试。");
            UiUtils.dismissProgress();
            submitting = false;
            return;
        }
        Table clxs = null;
        // The payment and cash tables are cloned before distributeAmounts writes to them, so a
        // failed or cancelled submit leaves the on-screen tables unchanged.
        if (getPaymentTable() != null) {
            Table yse3 = this.getPaymentTable();
            clxs = yse3.clone();
        }
        Table yse2 = null;
        if (activeTable != null) {
            Table xjje2 = this.activeTable;
            yse2 = xjje2.clone();
        }

        this.distributeAmounts(clxs, yse2);

        final Table finalClxs = clxs;
        final Table finalXjje2 = yse2;

        // finalClxs is dereferenced with no null check, so getPaymentTable() must return a table
        // here. Under batch mode each brand's used balance (syppye) must equal the sum of fpje
        // over its batch rows. For example, syppye 100 with batches 60 and 40 passes, while 60 and
        // 30 stops the submit and names the brand.
        for (Row yse5 : finalClxs.rows) {
            BigDecimal paye = yse5.getDecimal(yse5.table.getFieldIndex("syppye"), -1);
            if (batchesById.size() > 0 && UserSession.isSyncing && UserSession.isFirstLoad) {
                UUID ppid2 = yse5.getUuid(yse5.table.getFieldIndex("ppid"));
                // Every ppid in the payment table needs an entry in batchesById; a missing one
                // gives null and the loop below throws.
                Table pzb2 = batchesById.get(ppid2);
                BigDecimal payye = BigDecimal.ZERO;
                for (Row yalpt7 : pzb2.rows) {
                    payye = payye.add(yalpt7.getDecimal(yalpt7.table.getFieldIndex("fpje"), -1));
                }
                if (paye.compareTo(payye) != 0) {
                    UiUtils.dismissProgress();
                    UiUtils.showMessage(activity, new StringBuilder("【").append(yse5.values[yse5.table.getFieldIndex("ppmc")]).append("】使用的客户余额，与批次余额不相等，请重新设置。").toString());
                    submitting = false;
                    return;
                }
            }
        }
        Observable.create(new ObservableOnSubscribe<Integer>() {
            @Override
            public void subscribe(ObservableEmitter<Integer> e) {
                SaleOrderService saleSrv = new SaleOrderService();
                //退货商品
                BigDecimal backTotal = BigDecimal.ZERO;
                // The bill builders get their own copies of the batch map and the payment table,
                // so changes they make do not reach the fields reused on a later submit.
                HashMap<UUID, Table> pzb = (HashMap<UUID, Table>) batchesById.clone();
                Table yse = finalClxs.clone();
                if (UserSession.isPriceVisible()) {
                    if (qrBitmap != null) {
                        final Bitmap paymentDialog = qrBitmap;
                        loadingDialog.imageData = ImageUtil2.encode(d.t.b0.b(paymentDialog));
                    }
                }
                loadingDialog.hasCash = hasCash;
                loadingDialog.userId = UserSession.userId;
                final String trim = remarkInput.getText().toString().trim();
                String beizhu = UiUtils.sanitizeFileName(trim);
                // 2401 is the pay method used when no card is selected; otherwise the card row's
                // skskfsid takes its place.
                int paytype = 2401;
                if (selectedCard != null) {
                    paytype = selectedCard.getInt(selectedCard.table.getFieldIndex("skskfsid"));
                }
                UiUtils.showProgress("正在保存数据......");
                // The draft is emptied first so a second submit on the same draft does not add
                // bills twice.
                loadingDialog.clearLists();
                if (finalXjje2 != null) {
                    // Each cash row becomes one receivable bill. It gets up to three records, one
                    // each for a non-zero cash (xjje), transfer (cardFieldKey) and received (skje)
                    // amount, and only the transfer record has the flag set. The extras xjje, skje
                    // and cardFieldKey must be non-null or compareTo throws.
                    for (Row yalpt1 : finalXjje2.rows) {
                        //现金金额
                        BigDecimal xjje3 = (BigDecimal) yalpt1.getExtra("xjje");
                        BigDecimal zrje = (BigDecimal) yalpt1.getExtra(cardFieldKey);
                        UUID _new_guid_ = GuidHelper.generateGuidNow();

                        ReceivableBill item = new ReceivableBill();
                        item.recordId = _new_guid_;

                        item.type = PaymentType.YBFYD;
                        item.customerId = order.id;
                        if (UserSession.isSyncWifiOnly) {
                            item.brandId = yalpt1.getUuid(yalpt1.table.getFieldIndex("brandid"));
                        } else {
                            item.brandId = activeId;
                        }
                        item.amount = yalpt1.getDecimal(yalpt1.table.getFieldIndex("amount"), -1);
                        item.shippedAmount = (BigDecimal) yalpt1.getExtra("xjje");
                        item.balanceAmount = yalpt1.getDecimal(yalpt1.table.getFieldIndex("amount"), -1);
                        BigDecimal skje = (BigDecimal) yalpt1.getExtra("skje");
                        // The pay method is only set when money was actually received on this row.
                        if (skje.compareTo(BigDecimal.ZERO) != 0) {
                            item.payMethod = paytype;
                        }
                        item.receivedAmount = skje;
                        item.setNote(beizhu);
                        item.operator = UserSession.sessionKey;
                        item.operateDate = DateUtils.now();
                        item.salesmanId = UserSession.salesmanGuid;
                        item.mobileId = DeviceUtils.getDeviceId2();
                        item.warehouseId = UserSession.companyId;
                        item.printId = loadingDialog.id;
                        item.accountId = yalpt1.getUuid(yalpt1.table.getFieldIndex("zcpid"));
                        item.receivable = zrje;
                        item.deliveryPlanId = yalpt1.getUuid(yalpt1.table.getFieldIndex("fhjhid"));
                        item.discountCode = (BigDecimal) yalpt1.getExtra(discountCode);
                        if (xjje3.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, xjje3, false);
                            item.items.add(itemNew);
                        }
                        if (zrje.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, zrje, true);
                            item.items.add(itemNew);
                        }
                        if (skje.compareTo(BigDecimal.ZERO) != 0) {
                            SalesRecord itemNew = buildRecord(item, yalpt1, skje, false);
                            item.items.add(itemNew);
                        }
                        loadingDialog.visitRecords.add(item);
                    }
                }
                // The swipe fee is the total swipe amount times the card rate skfl, capped at
                // skfde when skfde is non-zero. For example, 1000 × 0.006 = 6 with a cap of 5
                // gives 5; a cap of 0 means no cap. The fee is stored as a positive string on both
                // the selected card and cardRow.
                if (selectedCard != null) {
                    yse.getFieldIndex("swipeAmount");
                    BigDecimal paked4acc = yse.sumField("swipeAmount", -1);
                    BigDecimal sxf = paked4acc.multiply(selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfl"), -1));
                    BigDecimal skfee = selectedCard.getDecimal(selectedCard.table.getFieldIndex("skfde"), -1);
                    if (sxf.compareTo(skfee) > 0 && skfee.compareTo(BigDecimal.ZERO) != 0) {
                        sxf = skfee;
                    }
                    selectedCard.values[selectedCard.table.getFieldIndex("swipeFee")] = sxf.abs().toPlainString();
                    if (cardRow != null) {
                        cardRow.values[cardRow.table.getFieldIndex("swipeFee")] = sxf.abs().toPlainString();
                    }
                }
                //销售商品
                BigDecimal price1 = BigDecimal.ZERO;
                // Points (jf) on each group are only converted into money inside the active date
                // range; otherwise the amount stays zero.
                if (saleGroups.getTable(0).getRowCount() > 0) {
                    if (UserSession.isInDateRange()) {
                        price1 = saleGroups.getTable(0).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                    }
                    // Each bill type asks resolveId for its own batch id with its own code: 303
                    // for sale, 317 for van sale, 309 for swap return, 312 for exchange and 304
                    // for return.
                    UUID batchID = resolveId(cashBatchId, cashBrandId, 303, saleGroups.getTable(0));
                    Bill2 order = saleSrv.buildSaleBill(loadingDialog.saleHeader, OrderType.XS, UserSession.currentAccountId, UserSession.companyId, CardPayment.this.order.id, orderId, UserSession.userId,
                            UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(0), price1, beizhu, batchID, pzb, customerId,
                            payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                    loadingDialog.saleBills.add(order);
                }
                //车销商品
                BigDecimal price2 = BigDecimal.ZERO;
                if (saleGroups.getTable(1).getRowCount() > 0) {
                    if (UserSession.isInDateRange()) {
                        price2 = saleGroups.getTable(1).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                    }
                    UUID batchID = resolveId(vanSaleBatchId, vanSaleBrandId, 317, saleGroups.getTable(1));
                    UUID targetWarehouse = UserSession.companyId;
                    // A van sale ships from the salesman's own warehouse when that option is on
                    // and an id is set; otherwise it uses the company warehouse.
                    if (UserSession.useSalesmanWarehouse && !UserSession.salesmanId.equals(GuidHelper.emptyGuid())) {
                        targetWarehouse = UserSession.salesmanId;
                    }
                    Bill2 order = saleSrv.buildSaleBill(loadingDialog.vanSaleHeader, OrderType.CLXS, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId,
                            UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(1), price2, beizhu, batchID, pzb, customerId,
                            payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                    loadingDialog.vanSaleBills.add(order);
                }
                //串货还货
                BigDecimal price4 = BigDecimal.ZERO;
                // Tables 2 to 4 are only turned into bills when their name matches the expected
                // group, so a result set with a different layout skips them.
                if (saleGroups.getTable(3).name.equals("Also")) {
                    if (saleGroups.getTable(3).getRowCount() > 0) {
                        UUID chid = resolveId(groupId, batchId2, 309, saleGroups.getTable(3));
                        if (UserSession.isInDateRange()) {
                            price4 = saleGroups.getTable(3).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                        }
                        Bill2 rh = saleSrv.buildSaleBill(loadingDialog.swapHeader, OrderType.ZDCXHH, UserSession.currentAccountId, UserSession.companyId, CardPayment.this.order.id, orderId, UserSession.userId,
                                UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(3), price4, beizhu, chid, pzb,
                                customerId, payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                        loadingDialog.swapBills.add(rh);
                    }
                }
                //兑换商品
                if (saleGroups.getTable(4).name.equals("Exchange")) {
                    if (saleGroups.getTable(4).getRowCount() > 0) {
                        UUID chid = resolveId(backStockBatchId, couponId, 312, saleGroups.getTable(4));
                        UUID targetWarehouse = UserSession.companyId;
                        // Exchange bills go through createOrder with no payment table or points
                        // amount, so they add nothing to the receivable total.
                        Bill2 dhdemo = saleSrv.createOrder(loadingDialog.exchangeHeader, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId, UserSession.loginUserId,
                                UserSession.sessionKey, saleGroups.getTable(4), beizhu, chid, customerId, payMode, loadingDialog.id, false, false);
                        loadingDialog.exchangeBills.add(dhdemo);
                    }
                }
                //退货商品
                if (saleGroups.getTable(2).name.equals("BackStock")) {
                    if (saleGroups.getTable(2).getRowCount() > 0) {
                        UUID chid = resolveId(detailId, accountId, 304, saleGroups.getTable(2));
                        if (UserSession.isInDateRange()) {
                            backTotal = saleGroups.getTable(2).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
                        }
                        UUID targetWarehouse = UserSession.companyId;
                        Bill2 th = saleSrv.buildSaleBill(loadingDialog.returnHeader, OrderType.TH, UserSession.currentAccountId, targetWarehouse, CardPayment.this.order.id, orderId, UserSession.userId,
                                UserSession.loginUserId, UserSession.sessionKey, yse, saleGroups.getTable(2), backTotal, beizhu, chid, pzb, customerId,
                                payMode, loadingDialog.id, selectedCard, payMode2, false, false, null);
                        loadingDialog.returnBills.add(th);
                    }
                }
                // Receivable = sale + van sale − return + swap return, rounded half-up to 2
                // places. For example, 120.005 + 30 − 50 + 0 = 100.01.
                BigDecimal ysje = BigDecimal.ZERO;
                if (UserSession.isInDateRange()) {
                    ysje = price1.add(price2).subtract(backTotal).add(price4).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    ysje = BigDecimal.ZERO;
                }
                loadingDialog.receivableTotal = ysje;
                //保存订单
                if (!DeviceUtils.isNetworkAvailable()) {
                    saleSrv.saveWithStockUpdate(loadingDialog);
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(1);
                    e.onComplete();
                    Log.d(logTag, "subscribe: 离线保存。");
                    return;
                }
                try {
                    ServerState state = saleSrv.saveSaleOrder(loadingDialog);
                    // A negative server code is passed on as an error carrying the server's
                    // message, and nothing is saved locally in that case.
                    if (state.code < 0) {
                        e.onError(new Throwable(state.name));
                        return;
                    }
                    // Code 0 means the server accepted the sale with extra data, which
                    // prepareItems applies to the draft before it is saved.
                    if (state.code == 0) {
                        prepareItems(CardPayment.this, loadingDialog, state);
                    }
                    saleSrv.saveBill(loadingDialog);
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(2);
                    e.onComplete();
                } catch (Exception ee) {
                    // Fall back to saving the sale locally
                    saleSrv.saveWithStockUpdate(loadingDialog);
                    completeSale(CardPayment.this, finalClxs, finalXjje2, loadingDialog);
                    e.onNext(1);
                    e.onComplete();
                }
            }
        }).subscribeOn(g.a.n.a.b_3).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Integer>() {
            @Override
            public void onError(Throwable e) {
                // An error leaves the draft unsaved, so submitting is cleared to allow a retry.
                submitting = false;
                UiUtils.dismissProgress();
                UiUtils.showMessage(activity, e.getMessage());
            }

            @Override
            public void onComplete() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The menu is closed and reopened on tab "1" once the save is done.
                        // Completion is also broadcast as sale_finished after a one-second delay.
                        activity.switchMenu(false, null, true);
                        activity.switchMenu(true, "1", true);
                    }
                });
                postDelayedAction("action.ixrilor.sale_finished", null, 0x01, TimeUnit.SECONDS);
                UiUtils.dismissProgress();
            }

            @Override
            public void onSubscribe(Disposable d) {
                UiUtils.showLoading(activity, "结账打印", "正在提交,请稍候...");
            }

            @Override
            public void onNext(Integer status) {
            }
        });
    }

}
