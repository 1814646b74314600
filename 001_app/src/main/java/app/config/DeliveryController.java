/*
 * Routes scanned or listed sales documents to the main activity's screens. handleScanResult
 * switches on the scanned table name. Outbound-stock records are loaded on the shared thread pool,
 * built into a Bill2 and shown by openRecordDetail. Orders are fetched and go either to
 * confirmReceipt (delivery mode with state 104) or to routeToDetail. Both detail paths open at
 * once for the current salesman's own documents and otherwise wait for a permission callback.
 * fetchShortLink resolves a URL into a BillReference off the main thread and hands it to a
 * callback on the main thread.
 */
package app.config;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.checkout.on.SalesFragment;
import app.customer.ui.OrderDetailFragment;
import app.customer.ui.OrderDetailFragment4;
import app.customer.ui.RedFlushFragment2;
import app.customer.ui.SaleDetailFragment;
import app.customer.ui.StockOutChildFragment;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.dialog.BillDetailPresenter;
import app.sales.BillReference;
import app.sales.Bill2;
import app.sales.order.OrderListFragment;
import app.sales.query.CkzbInfoLoader;
import app.sales.query.OrderRepository;
import app.sales.query.SaleOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SalesmanPermissionService;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class DeliveryController {
    /**
     * The activity used for messages and for pushing every fragment this controller opens. It is
     * set once by the constructor.
     */
    public MainActivity view = null;


    public DeliveryController(MainActivity displayView){
        view = displayView;
    }
    //处理确认收货明细
    public final void confirmReceipt(SalesOrder order){
        // The checks run in order, and each failure shows a message and returns. The order must be
        // assigned to the logged-in user, exist locally, and belong to the current customer when
        // one is set. The customer must also pass the arrears check and the overdue-debt check.
        if (!order.sourceId.equals(UserSession.loginUserId)){
            UiHelper.showMessage(view, "您无法权配送此单据，此单据分配的车辆不是您的车辆，请确认后再试。");
            return;
        }
        //判品本盘是否存在单据记录
        SalesOrder o = SalesOrder.load(order.recordId);
        if (o == null) {
            UiHelper.showMessage(view, "抱歉，在您的终端上无法找到该配送单据，请数据下载后再试！");
            return;
        }else {
            //判断当前登录的客户是否非空客户
            if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                if (!AppConfig.getCustomerId().equals(order.customerId)) {
                    UiHelper.showMessage(view, "抱歉，该单不是当前客户的订单无法完成发货收款，请先从当前客户离店之后再试！");
                    return;
                }
            }
            // A true result from either check stops the flow here; the string passed names the
            // delivery operation.
            if (SalesQueries.checkCustomerArrears(view, order.customerId, "配送")) return;

            //检查客户是否有逾期应收款，如果有则返回，否则继续。
            if (SalesQueries.checkOverdueDebt(view, order.customerId, "配送")) return;

            SalesFragment sf = SalesFragment.newInstance();
            sf.createTime = order.orderDate;
            //生成临时登陆客户的RowResultSet
            Table t = new Table();
            t.addField("id");
            t.addField("ddzbid");
            t.addField("rowType");
            Row r = t.newRow();
            r.values[r.table.getFieldIndex("id")] = order.customerId.toString();
            r.values[r.table.getFieldIndex("ddzbid")] = order.recordId.toString();
            r.values[r.table.getFieldIndex("rowType")] = "3";
            t.addRow(r);
            // An exception from setCustomerRow or the salesman check is only printed. The sales
            // screen is then not pushed and the user sees no message.
            try {
                sf.setCustomerRow(r);
                //判断salesman如果是空，则抛出异常
                if(order.salesmanId != null && !order.salesmanId.equals(GuidHelper.emptyGuid()))
                    sf.ownerId = order.salesmanId;
                else
                    throw new Exception("业务员不能为空！");
                view.pushFragment(sf, false);
            }catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The user's own order opens immediately. Someone else's order opens only if the permission
     * callback reports true; otherwise a toast is shown instead.
     */
    public void routeToDetail(Settings2 cr, SalesOrder order) {
        if(order.salesmanId.equals(UserSession.salesmanGuid))
            openDetail(cr, order);
        else {//非本人单据，先检查权限
            SalesmanPermissionService se = new SalesmanPermissionService();
            se.checkSalesmanPermission(UserSession.userId, order.salesmanId, new SalesmanPermissionService.PermissionCallback() {
                @Override
                public void onResult(boolean canSeeOrMofidyRecord) {
                    if (canSeeOrMofidyRecord) {
                        openDetail(cr, order);
                    } else {
                        UiHelper.showToast("您无权限查看此单据。");
                    }
                }
            });
        }
    }
    public final void openDetail(Settings2 cr, SalesOrder order){
        OrderDetailFragment orderDetailFragment = OrderDetailFragment4.newInstance();
        orderDetailFragment.dataSet = cr.source;
        // The list screen's type id is derived from orderType.code rather than from the code
        // itself.
        int orderTypeValue = OrderListFragment.getOrderIdForType(order.orderType.code);
        StringBuilder builder = new StringBuilder().append(order.recordId.toString()).append("|").append(orderTypeValue).append("|");
        // pendingData reads as record id, "|", type id, "|", then the customer id appended by
        // ValueHelper.
        orderDetailFragment.pendingData = ValueHelper.appendUuidString(order.customerId, builder);
        orderDetailFragment.printId = order.printId;
        view.pushFragment(orderDetailFragment, false);
    }

    public void handleScanResult(BillReference br) {
        // Lowercasing lets "XS_CKZB" and "xs_ckzb" match alike; any other table name does nothing.
        switch (br.tableName.toLowerCase()) {
            case "xs_ckzb":
                UUID outStockId = ConvertUtils.toUuid(br.billId);
                SaleOrderService s = new SaleOrderService();
                try {
                    // The load runs on the shared pool, but the caller blocks for up to 4 seconds.
                    // A timeout or loader exception falls into the catch below and shows a toast.
                    Future<Settings2> ft = CurrentApplication.threadPool.submit(new CkzbInfoLoader(s, outStockId));
                    Settings2 cr = ft.get(4, TimeUnit.SECONDS); //阻塞
                    Bill2 order = null;
                    // Code 0 means success. Table 0 holds the header row, and tables 1 and 2 are
                    // passed to assembleOrder. An empty table 0 leaves order null and shows the
                    // instantiation error.
                    if (cr.code == 0) {
                        Table dt = cr.source.getTable(0);
                        if(dt.getRowCount() > 0)
                         order = s.assembleOrder(dt.getRow(0),cr.source.getTable(1),cr.source.getTable(2));
                        if (order != null) {
                            if (order.salesmanId.equals(UserSession.salesmanGuid))
                                openRecordDetail(cr, order);
                            else {
                                // order is reassigned after its null start, so it is not
                                // effectively final. This copy lets the anonymous callback capture
                                // it.
                                Bill2 target = order;
                                SalesmanPermissionService se = new SalesmanPermissionService();
                                se.checkSalesmanPermission(UserSession.userId, order.salesmanId, new SalesmanPermissionService.PermissionCallback() {
                                    @Override
                                    public void onResult(boolean canSeeOrMofidyRecord) {
                                        if (canSeeOrMofidyRecord) {
                                            openRecordDetail(cr, target);
                                        } else {
                                            UiHelper.showToast("您无权限查看此单据。");
                                        }
                                    }
                                });
                            }
                        } else {
                            UiHelper.showToast("实例化数据时出错");
                        }
                    } else {
                        UiHelper.showToast("获取单据数据失败！" + cr.name);
                    }
                } catch (Exception ex) {
                    UiHelper.showToast("获取单据数据失败！" + ex.getMessage());
                }

                break;
            case "xs_ddzb":

                //请求展示订单明细
                UUID orderId = ConvertUtils.toUuid(br.billId);
                OrderRepository o2 = new OrderRepository();
                try {
                    // Unlike the xs_ckzb branch, the order is fetched by a direct call with no
                    // thread pool or timeout.
                    Settings2 cr = o2.fetchOrderInfo(orderId);
                    SalesOrder order = o2.parseSalesOrder(cr.source);
                    // In either delivery sale mode, an order in state 104 goes to receipt
                    // confirmation. Any other state or mode opens the order detail.
                    if ((UserSession.currentSaleType == DeliveryMode.ChunPeisong ||  UserSession.currentSaleType == DeliveryMode.PeiSong) && order.orderState.code == 104)
                        confirmReceipt(order);
                    else
                        routeToDetail(cr, order);

                } catch (Exception ex) {
                    UiHelper.showToast("获取单据数据失败！" + ex.getMessage());
                }

                break;
        }
    }

    /**
     * Receives the resolved reference on the Android main thread.
     */
    public interface ShortLinkCallback {
        void onResult(BillReference billReference);
    }

    public static void fetchShortLink(final String url, final ShortLinkCallback callback) {
        // The request runs on a new thread and results are observed on the main thread, so the
        // callback and error toasts touch the UI safely.
        Observable.create(new ObservableOnSubscribe<BillReference>() {
            @Override
            public void subscribe(final ObservableEmitter<BillReference> emitter) {
                // A new OkHttp client is created for each call.
                OkHttpClient c = new OkHttpClient();
                Request.Builder reqBuilder = new Request.Builder();
                reqBuilder.addHeader(
                        "LK_Authorization", "AUTH_PLACEHOLDER");
                reqBuilder.url(url);
                try {
                    Call call = c.newCall(reqBuilder.build());
                    // The response body is decrypted with DesUtils.KEY and then parsed as a JSON
                    // array, of which only the first element is used.
                    String result = DesUtils.decrypt(call.execute().body().string(), DesUtils.KEY);
                    BillReference[] brs = new Gson().fromJson(result, BillReference[].class);
                    if (brs[0] != null) {
                        emitter.onNext(brs[0]);
                        emitter.onComplete();
                    } else {
                        emitter.onError(new Throwable("shortLink is null"));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // The IO error is rewrapped with its message, so onError shows that message in
                    // the toast.
                    Throwable outerThr = new Throwable(e.getMessage());
                    emitter.onError(outerThr);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
            @Override
            public void onNext(Object o) {
                BillReference billReference = (BillReference) o;
                // With a null callback the resolved reference is dropped.
                if (callback != null) {
                    callback.onResult(billReference);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onError(Throwable e) {
                // Both a null first element and an IO failure end here as a toast.
                UiHelper.showToast("error:" + e.getMessage());
            }
        });
    }

    public final void openRecordDetail(Settings2 cr, Bill2 order){

        SaleDetailFragment saleD = RedFlushFragment2.newInstance();
        // The cases use the same numbers as OrderType: 303 sale, 304 return, 308 request, 309
        // return of goods, 310 return application, 316 exchange, 317 processed sale. For example,
        // 304 gives mode 4 with the return-detail title. Any other type keeps the fragment's
        // default mode and title.
        switch (order.billType) {
            case 303:
                saleD.mode = 0;
                saleD.title = "销售明细";
                break;
            case 304://退货
                saleD.mode = 4;
                saleD.title = "退货明细";
                break;
            case 308://要货
                saleD.mode = 5;
                saleD.title = "要货明细";
                break;
            case 309:
                saleD.mode = 2;
                saleD.title = "还货明细";
                break;
            case 310:
                saleD.mode = 6;
                saleD.title = "退货申请明细";
                break;
            case 316:
                saleD.mode = 3;
                saleD.title = "换货明细";
                break;
            case 317:// 处理销售
                saleD.mode = 1;
                saleD.title = "处理销售明细";
                break;
        }
        saleD.source = cr.source;
        // The detail list merges table 1 of the loaded source with the stock lines read locally
        // for this order id.
        Table backTable = SalesQueries.getStockLines(order.id);
        Table settlementT = new BillDetailPresenter(view).buildDetailList(cr.source.getTable(1), backTable);
        saleD.details = settlementT;
        saleD.orderId = order.id;
        view.pushFragment(saleD, false);
    }
}
