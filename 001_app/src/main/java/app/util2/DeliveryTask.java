/*
 * Submits delivered orders one by one to a remote function and decides from each reply whether the
 * order must be removed locally. startDelivery stores its arguments in fields, then an Observable
 * on the io scheduler walks every table and row of the ResultSet, calls buildSubmitResult and
 * emits one warning text per row. After table index 4 it prunes the completed orders and
 * completes. NetworkCheckObserver forwards all of this to the StatusCallback. buildSubmitResult
 * fills the shared rowMap and rowList, so every caller clears them afterwards; buildResultAsync is
 * the single-order variant.
 */
package app.util2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import lombok.SneakyThrows;

import android.annotation.SuppressLint;
import android.util.SparseArray;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DeliveryTask {

    /**
     * 销售远程函调
     */
    public ArchiveDownloader dbHelper = new ArchiveDownloader();
    /**
     * 行列表
     */
    public List<Map<String, String>> rowList = new ArrayList<Map<String, String>>();

    /**
     * buildSubmitResult puts both IDs into this one map and adds the same map object to rowList;
     * callers clear both after every submission, otherwise the next payload would carry repeated
     * references.
     */
    public Map<String, String> rowMap = new HashMap<String, String>();

    /**
     * Maps the ddlx order-type codes 1401–1407 to the names shown in warning messages; any other
     * code yields null, which String.format prints as "null".
     */
    public SparseArray<String> statusNames = new SparseArray<>();

    /** 是否忽略警告标志 */
    public boolean forceFlag = false;
    public ResultSet orderList = null;
    public Row currentOrder = null;
    /**
     * DeliveryLoadObserver treats 0 as success and any other value, including this initial -1, as
     * a retry.
     */
    public int resultCode = -1;


    public int delayMs;
    public TimeUnit timeUnit;
    public StatusCallback callback= null;
    public ProcessListener listener = null;

    public DeliveryTask() {

        statusNames.put(1401,"普通");
        statusNames.put(1402,"手机退货");
        statusNames.put(1403,"终端退货");
        statusNames.put(1404,"移库");
        statusNames.put(1405,"终端换货");
        statusNames.put(1406,"还货");
        statusNames.put(1407,"处理");

        this.delayMs = 0;
        this.timeUnit = TimeUnit.MILLISECONDS;
    }

    /**
     * IDs recorded by completeDelivery; after table index 4 is walked, rows whose ID column
     * matches one of them are taken out of orderList.
     */
    public List<UUID> orderIds = new ArrayList<>();

    /** 记录已完成订单的标识并删除该订单 */
    @SuppressLint("DefaultLocale")
    public final void completeDelivery(Row order) {

        // 将订单删除
        orderIds.add(order.getUuid(order.table.getFieldIndex("ID")));
        SalesQueries.deleteOrderAndItems(order.getUuid(order.table.getFieldIndex("ID")));
    }

    /** 最近一次提交得到的处理结果 */
    public Settings2 result = null;

    /**
     * 提交订单并获取处理结果
     * @param order 订单行
     */
    @SneakyThrows
    public final Settings2 buildSubmitResult(Row order) {

        // The ddzbid column is preferred when the table's field map has that key; if reading it
        // throws, the ID column is used.
        UUID ID;
        try {
            ID = order.getUuid(
                    order.table.fieldMap.containsKey("ddzbid".toLowerCase()) ? order.table.getFieldIndex("ddzbid")
                            : order.table.getFieldIndex("ID"));
        } catch (Exception e) {
            // 出错时以当前记录 ID 作为订单标识
            ID = order.getUuid(order.table.getFieldIndex("ID"));
        }

        // Finds a ckzbid in xs_ckcb for this order whose xs_ckzb header row does not exist,
        // through the left join with b.id is null; limit 1 takes the first match.
        UUID orderId2 = DbUtils.queryUuid(
                "select ckzbid from xs_ckcb a left join xs_ckzb b on a.ckzbid = b.id where b.id is null and a.ddzbid = ? limit 1 ",
                new String[] { ID.toString() });

        rowMap.put("ddzbid", ID.toString());
        rowMap.put("ckzbid", orderId2.toString());

        rowList.add(rowMap);

        // The payload is rowList as JSON, DES-encrypted with DesUtils.KEY and sent as remote
        // function sjsc_sffhsk. The reply is a Settings2 or null, and @SneakyThrows lets checked
        // exceptions from these calls escape without being declared.
        return dbHelper.requestWithTimeout("sjsc_sffhsk",
                DesUtils.encrypt(d.t.JsonUtil.toJson(rowList), DesUtils.KEY));
    }

    public interface StatusCallback {

        void onComplete();

        void onSuccess(Object value);

        /**
         *
         * @param message 执行结果信息
         */
        void onMessage(String message);

        /**
         *
         * @param message 执行结果信息
         */
        void onWarning(String message);

    }

    public interface ProcessListener {

        /**
         * 订单配送成功回调
         * @param result 执行结果
         * @param order 当前处理的订单
         */
        void onResult(Settings2 result, Row order);

        /**
         * 订单可重试回调
         * @param result 执行结果
         * @param order 当前处理的订单
         */
        void onRetry(Settings2 result, Row order);

        /**
         * 订单处理失败回调
         * @param message 执行失败信息
         */
        void onFailed(String message);
    }

    /**
     * 执行配送处理函调
     * @param orderSet 待处理的订单列表
     * @param flag 是否不判断警告
     * @param callback 回调接口
     */
    public void startDelivery(ResultSet orderSet, boolean flag, StatusCallback callback,
            int delayMs, TimeUnit delayType) {
        // The fields are set before the Observable is built because its body reads orderList and
        // forceFlag only when it later runs on the io thread.
        forceFlag = flag;
        this.callback = callback;
        this.orderList = orderSet;
        this.delayMs = delayMs;
        this.timeUnit = delayType;

        Observable<Object> observable = Observable.create(emitter -> {

            for (int i = 0; i < orderList.getTableCount(); i++) {
                Table deliveredOrders = orderList.getTable(i);

                for (int j = 0; j < deliveredOrders.getRowCount(); j++) {
                    Row deliveredOrder = deliveredOrders.getRow(j);
                    // 跳过 ddbh 为 0000 的行
                    if (deliveredOrder.getString(deliveredOrder.table.getFieldIndex("ddbh"))
                            .equals("0000")) {
                        continue;
                    }

                    Settings2 submitResult = buildSubmitResult(deliveredOrder);

                    rowList.clear();
                    rowMap.clear();

                    if (submitResult != null) {
                        String message = "";

                        // The reply decides whether the order is dropped. Code 1 means it was
                        // re-allocated. Code 0 parses remark as an int: below 104 means delivery
                        // was cancelled, and above 104 means already shipped and paid, which is
                        // ignored when forceFlag is set. Example: remark "105" drops the order
                        // unless forceFlag is true, while "104" or any other code keeps it with an
                        // empty message.
                        if (submitResult.code == 1) {
                            // 订单已重新配货
                            completeDelivery(deliveredOrder);

                            message = String.format(
                                    "%d%s订单，后台重新进行了配货，本次无法完成配货，本次配送将移除该订单",
                                    deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddbh")),
                                    statusNames.get(deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddlx"))));
                        } else if (submitResult.code == 0) {
                            int result = ConvertUtils.toInt(submitResult.remark);
                            if (result < 104) {
                                // 订单已撤销配送
                                completeDelivery(deliveredOrder);

                                message = String.format(
                                        "%d%s订单，后台已经撤销了配送，不能进行配送，本次配送将移除该订单",
                                        deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddbh")),
                                        statusNames.get(deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddlx"))));
                            } else {
                                if (!forceFlag && result > 104) {
                                    // 订单已发货收款
                                    completeDelivery(deliveredOrder);

                                    message = String.format(
                                            "%d%s订单，后台已经发货收款，不能重复进行配送，本次配送将移除该订单",
                                            deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddbh")),
                                            statusNames.get(deliveredOrder.getInt(deliveredOrder.table.getFieldIndex("ddlx"))));
                                }
                            }
                        }
                        // Each submitted row emits one message, empty when the order is kept, and
                        // NetworkCheckObserver passes it to onWarning.
                        emitter.onNext(message);
                    } else {
                        // A null reply ends the walk with an error, so no pruning runs and
                        // onComplete is never reached.
                        Exception exception = new Exception();
                        emitter.onError(exception);
                        return;
                    }
                }

                // onComplete is emitted only when the outer loop reaches table index 4, the fifth
                // table, so orderList needs at least five tables for the callback's onSuccess to
                // run.
                if (i == 4) {
                    // 处理完第 5 张表后移除已完成的订单
                    for (UUID orderId : orderIds) {
                        for (int k = 0; k < orderList.getTableCount(); k++) {
                            Table table = orderList.getTable(k);

                            for (int j = 0; j < table.getRowCount(); j++) {
                                Row row = table.getRow(j);
                                // 如果 ID 存在在已完成的列表中
                                if (row.getUuid(row.table.getFieldIndex("ID")).compareTo(orderId) == 0) {
                                    table.rows.remove(row);
                                }
                            }
                        }
                    }

                    emitter.onComplete();
                }
            }
        });

        if (delayMs > 0) {
            observable = observable.delay(delayMs, this.timeUnit);
        }
        // The work runs on the io scheduler and the observer on the Android main thread, so the
        // callbacks may touch views.
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new NetworkCheckObserver(this));
    }

    /**
     * 异步生成订单的处理结果
     * @param emitter 结果发射器
     */
    public void buildResultAsync(ObservableEmitter<Object> emitter) {
        // currentOrder must be set before this runs. Its reply is kept in result for
        // DeliveryLoadObserver, and only completion or an error is signalled, never an item.
        result = buildSubmitResult(currentOrder);

        rowList.clear();
        rowMap.clear();

        if (result != null) {
            emitter.onComplete();
        } else {
            Exception exception = new Exception();
            emitter.onError(exception);
        }
    }
}
