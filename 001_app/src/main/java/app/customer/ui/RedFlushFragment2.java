/*
 * Shows one saved sales, request or return document and runs the follow-up actions on it:
 * reversal-and-edit, reversal-and-revoke, copy and discard. refreshOrderInfo fills the header
 * views and quantity totals from cursorList when it is set, or otherwise from the local XS_CKZB
 * and XS_KHDA tables. It also derives orderType and storeId, which the copy and reversal paths
 * read afterwards, so it must run before them. Background work and network checks post Message
 * objects to the main-thread handler, which shows results and switches fragments. Each reversal
 * path tries SaleOrderService.fetchAsync first and falls back to SalesQueries.verifyVoucherBatch
 * when that call does not continue.
 */
package app.customer.ui;

import androidx.appcompat.widget.PopupMenu;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.adapter.OrderListAdapter;
import app.sales.Customer;
import app.sales.Bill2;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.SyncManager;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SaleOrderService;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ThreeButtonDialog;
import app.checkout.en.SalesCartFragment;
import app.checkout.on.SalesFragment;
import app.refund.OrderEditFragment;
import app.cargo.ui.BaseWarehouseFragment;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.config.AppConfig;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class RedFlushFragment2 extends BaseFragment {


    public final String logTag = RedFlushFragment2.class.getSimpleName();
    /**
     * Document shown and acted on; every query, reversal, copy and discard path keys on it,
     * starting from the empty GUID.
     */
    public UUID orderId = GuidHelper.emptyGuid();
    /**
     * Preloaded result set for the document. When non-null, refreshOrderInfo reads the header from
     * its first table instead of querying XS_CKZB, and the copy paths pass it to
     * SalesRepository.saveWarehouseDoc when the document is not stored locally.
     */
    public ResultSet cursorList;
    /**
     * Detail rows bound to the adapter by refreshOrderInfo; the quantity totals are summed over
     * these rows.
     */
    public Table resultSet;
    /**
     * Polling timer owned by startCheckUpload; any earlier timer is cancelled before a new one is
     * created, so at most one poll runs per fragment.
     */
    public Timer checkTimer;
    /**
     * Document kind derived from cklxid in refreshOrderInfo: 5 and 6 select the request and return
     * copy branches, and 4 is exempt from the pure-delivery block. Values up to 4, including -1
     * for an unlisted code, take the sales branch.
     */
    public int orderType = 0;
    /**
     * Raw document remark; redFlushModify strips a prefix from it before passing it on to the new
     * edit screen.
     */
    public String remark = "";
    /**
     * Screen mode; 5 and 6 enable the missing-customer warning, 5 picks the request-document
     * editor in discardOrder, and the value is also passed through in the pendingData of the sales
     * cart after a reversal.
     */
    public int mode = 0;
    public OrderListAdapter adapter;
    /**
     * Warehouse of a request (rkckid) or return (ckckid) document, set only for orderType 5 or 6;
     * the copy methods compare it to the salesman and division IDs to pick the editor variant.
     */
    public UUID storeId = GuidHelper.emptyGuid();

    public LinearLayout infoLayout;
    public TextView titleBackView;
    public TextView customerNameView;
    public TextView warehouseCodeView;
    public TextView addressView;
    public TextView totalAmountView;
    public TextView paymentView;
    public TextView paymentInfoView;
    public TextView remarkView;
    public TextView mapLocationView;
    public ListView listView;
    public LinearLayout orderInfoLayout;
    public LinearLayout addressLayout;
    public StatisticsQuantityView quantityView;
    /**
     * Customer of the shown document, loaded by refreshOrderInfo; the copy and reversal paths stop
     * with a snackbar while it is null.
     */
    public Customer customer = null;
    /**
     * Header row of the shown document; its field lookups go by column name through
     * order.table.getFieldIndex.
     */
    public Row order = null;
    public PopupMenu popupMenu = null;

    public ImageView pztFlagView;
    public ImageView menuView;
    public LinearLayout pztLayout;
    public TextView pztPhoneView;

    public android.app.AlertDialog dialog;
    public Button cancelButton;
    /**
     * Seconds left on the countdown run by case 4 of the handler; each tick lowers it by one
     * before it is checked.
     */
    public int countdown = 5;

    /**
     * Bound to the main looper, so messages posted from a background thread, including those from
     * checkRedFlushState, are handled on the UI thread where the views and dialogs can be touched.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // Drops messages that arrive after the fragment is detached, since every case uses
            // activity or views that are gone by then.
            if (!isAdded()) {
                return;
            }
            super.handleMessage(message);
            switch (message.what) {
                // Ends the progress indicator and shows the text in message.obj;
                // checkRedFlushState reports both its failures and its refusals this way.
                case 1:
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, (String) message.obj);
                    break;
                // Reversal-and-revoke request: reads the document and print IDs from the bundle
                // and runs redRevoke; any failure is logged and shown instead of escaping the
                // handler.
                case 2:
                    try {
                        Bundle data = message.getData();
                        UUID orderId = ConvertUtils.toUuid(data.getString("ckzbid"));
                        UUID printId = ConvertUtils.toUuid(data.getString("printId"));
                        redRevoke(orderId, printId);
                    } catch (Exception e) {
                        Log.e(logTag, "handleMessage: KEY_RED_ORDER:" + e.getMessage());
                        SalesQueries.writeLog("StockOutChildFragment:KEY_RED_ORDER:", e.getMessage());
                        UiHelper.showMessage(activity, "红冲单据出错：KEY_RED_ORDER：" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                // Reversal-and-edit request posted by redFlushModify: unpacks the bundle it built
                // (result is 1 when a linked XS_DDZB row was found) and passes it to redModify.
                case 3:
                    try {
                        Bundle data = message.getData();
                        UUID orderId = ConvertUtils.toUuid(data.getString("ckzbid"));
                        UUID printId = ConvertUtils.toUuid(data.getString("printId"));
                        UUID customerId = ConvertUtils.toUuid(data.getString("customerId"));
                        String remark = data.getString("remark");
                        int result = data.getInt("result");
                        redModify(orderId, printId, customerId, remark, result);
                    } catch (Exception e) {
                        Log.e(logTag, "handleMessage: KEY_RED_MODIFY_ORDER:" + e.getMessage());
                        SalesQueries.writeLog("StockOutChildFragment:KEY_RED_MODIFY_ORDER:", e.getMessage());
                        UiHelper.showMessage(activity, "红冲改单单据出错：KEY_RED_MODIFY_ORDER：" + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    // 取消按钮倒计时，结束后关闭对话框
                    if (--countdown <= 0) {
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        return;
                    }
                    if (cancelButton != null) {
                        cancelButton.setText("(" + countdown + "s)取消");
                    }
                    // Re-posts itself one second later, so each tick relabels the button once;
                    // starting from 5 the label reads 4s, 3s, 2s, 1s, and the tick that brings the
                    // count to 0 dismisses the dialog and stops.
                    handler.sendEmptyMessageDelayed(4, 1000L);
                    break;
                // Posted by redModify once fetchAsync reports that it can continue: logs the
                // reversal, shows any card amount reversed, starts a sync, then opens the editor
                // for the replacement document.
                case 5: {
                    Bundle data = message.getData();
                    int result = data.getInt("result");
                    UUID customerId = ConvertUtils.toUuid(data.getString("khid"));
                    UUID printId = ConvertUtils.toUuid(data.getString("printid"));
                    UUID orderId = ConvertUtils.toUuid(data.getString("ckzbid"));

                    SalesQueries.writeLog("红冲", orderId.toString() + "，红冲改单", true);
                    String printContent = buildRedMessage(orderId, printId);
                    if (!printContent.isEmpty()) {
                        UiHelper.showMessage(activity, printContent);
                    }
                    SyncManager.start();

                    BaseFragment fragment;
                    // result 1 opens SalesFragment with "1|printId|customerId|name", where name is
                    // khmc or empty when the customer detail has no row; otherwise the cart gets
                    // "3|mode|printId|orderId|0|remark". redFlush builds the same two strings.
                    if (result == 1) {
                        String name;
                        Table table = SalesQueries.loadCustomerDetail(customerId);
                        if (table != null && table.getRowCount() > 0) {
                            Row row = table.getRow(0);
                            name = row.getString(row.table.getFieldIndex("khmc"));
                        } else {
                            name = "";
                        }
                        fragment = SalesFragment.newInstance();
                        fragment.pendingData = "1|" + printId.toString() + "|" + customerId + "|" + name;
                    } else {
                        fragment = SalesCartFragment.newInstance();
                        fragment.pendingData = "3|" + mode + "|" + printId.toString() + "|"
                                + orderId.toString() + "|0|" + data.getString("remark");
                    }
                    // false is passed here, while the copy paths pass true when switching.
                    activity.switchFragment(fragment, false);
                    break;
                }
            }
        }
    };

    /**
     * Entry point of reverse-and-edit after the caller's checks: asks for confirmation, then
     * checks eligibility through SalesQueries.checkCanDelete and, for a document that can be
     * reversed, posts message 3 so that redModify runs on the handler.
     */
    public void redFlushModify() {

        // Read before the dialog, so the dialog and its callback use the print ID the document had
        // when the action started.
        final UUID printId = getPrintId(this.orderId);

        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.title = "警告！";
        dialog.positiveText = "红冲改单";
        dialog.negativeText = "取消";

        Spanned spanned = Html.fromHtml(
                "<font color='red'>红冲改单，先红冲原单，再进行新单编辑，如新单放弃保存，原单已经红冲不能撤销！！！</font><br/>"
       + "同此单一起提交的单据，也将一并红冲。\n"
       + "您确认要操作红冲改单么？");

        dialog.message = spanned;

        dialog.listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm(boolean isOk) {
                if (isOk) {

                    // Used as a flag: 1 when the printed batch has a matching XS_DDZB row joined
                    // through DDZBID, and treated as 0 otherwise.
                    int result = DbUtils.queryInt("SELECT 1 FROM XS_DDZB A INNER JOIN XS_CKZB B ON A.ID = B.DDZBID WHERE B.PRINTID = ? ",
                            new String[]{printId.toString()});
                    // In pure-delivery mode, any document except orderType 4 may be reversed only
                    // when that linked row exists.
                    if (orderType != 4 && UserSession.saleType == DeliveryMode.ChunPeisong) {
                        if(result==0)
                        {
                            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
                            return;
                        }
                    }

                    try {

                        ArrayList<HashMap> ids = new ArrayList<>();
                        // ids is filled by checkCanDelete and is read only in case 3, where it
                        // lists the sales documents that block the reversal.
                        int productState = SalesQueries.checkCanDelete(orderId, orderType, ids);

                        switch (productState) {
                            // -1实时 0已经红冲过，1非当天订单，2历史订单，3退货金额不能被使用
                            case -1:

                                // While a customer visit is open (non-empty customer ID) and the
                                // document has a linked row, the document's bill must belong to
                                // that same customer; when the bill cannot be found, the check is
                                // skipped.
                                if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid()) && result == 1) {

                                    Bill2 bill = Bill2.findById(orderId);

                                    if (bill != null) {

                                        if (!bill.customerId.equals(AppConfig.getCustomerId())) {

                                            UiHelper.showMessage(activity, "该单的客户与正在拜访的客户不一致，请先从当前客户离店之后再进行红冲改单！");
                                            return;

                                        }

                                    }

                                }

                                // Queries the server when the document has already been uploaded;
                                // on refusal or error it posts its own message through case 1, so
                                // a false result needs no further message here.
                                if (checkRedFlushState(RedFlushFragment2.this)) {
                                    UiHelper.dismissProgress();
                                    if (customer == null) {
                                        UiHelper.showSnackbarRes(R.string.no_load_khda_info);
                                        return;
                                    }

                                    // Keeps only the text before the first "|" and blanks the
                                    // default "车销:销售" remark. For example, "A-12:note|x" becomes
                                    // "A-12:note", and the regex then removes the leading word,
                                    // non-word, digits, non-word run, which leaves "note".
                                    String cxzbRemark = remark;
                                    if (cxzbRemark.contains("|")) {
                                        cxzbRemark = cxzbRemark.split("\\|", -1)[0];
                                    } else if (cxzbRemark.contains("车销:销售")) {
                                        cxzbRemark = "";
                                    }
                                    cxzbRemark = cxzbRemark.replaceAll("^\\w*\\W\\d*\\W", "");

                                    // Posting instead of calling redModify directly lets the
                                    // handler's catch block log and report any failure.
                                    Message message = handler.obtainMessage();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("ckzbid", orderId.toString());

                                    bundle.putString("printId", printId.toString());
                                    bundle.putString("customerId", customer.id.toString());
                                    bundle.putString("remark", cxzbRemark);

                                    bundle.putInt("result", result);

                                    message.setData(bundle);
                                    message.what = 3;
                                    message.sendToTarget();
                                }

                                break;
                            case 0:
                                UiHelper.showMessage(activity, "该单已经红冲过！");
                                break;
                            case 1:
                                UiHelper.showMessage(activity, "非当天单据不能红冲！");
                                break;
                            case 2:
                                UiHelper.showMessage(activity, "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
                                break;
                            // Lists each blocking sale as khmc, hjje and rq from ids, one bracket
                            // per entry, appended to the refusal text.
                            case 3:
                                String msg = "";
                                for (HashMap map : ids) {

                                    msg += String.format("【客户名称：%1s 合计金额：%2s 日期：%3s】", map.get("khmc"), map.get("hjje"), map.get("rq"));

                                }
                                UiHelper.showMessage(activity, "该退货单应收转预收金额已被使用，终端暂不能对其进行红冲，需红冲销售单:" + msg + "后才能进行红冲！");
                        }
                    } catch (Exception e) {
                        // Exceptions from the queries above end the action with the error text,
                        // and nothing is posted to the handler.
                        UiHelper.showMessage(
                                activity,
                                "红冲失败，错误信息：" + e.getMessage());
                    }

                }
            }
        };

        dialog.show();

    }

    /**
     * Returns true when the document may be reversed. A document whose SFSC is 0 always passes; an
     * uploaded one is checked on the server through the "sjsc_sfhc" request. It passes only when
     * code 0 carries an empty reversal ID, or when code 1 carries a status other than 1. Every
     * other outcome, including an exception, posts a case-1 message and returns false.
     */
    public static boolean checkRedFlushState(RedFlushFragment2 fragment) {

        boolean flag = true;

        // SFSC non-zero is taken as "already uploaded"; only then is the network consulted.
        int logisticsState = DbUtils.queryInt("SELECT SFSC FROM XS_CKZB WHERE ID = ? ", new String[]{fragment.orderId.toString()});
        if (logisticsState != 0) {

            // 已上传的单据，联网查询后台的红冲状态
            try {
                ArchiveDownloader request = new ArchiveDownloader();
                HashMap<String, String> node = new HashMap<>();
                node.put("ckzbid", fragment.orderId.toString());

                ArrayList<HashMap<String, String>> list = new ArrayList<>();
                list.add(node);

                // The request body is a one-element JSON list holding ckzbid, DES-encrypted with
                // DesUtils.KEY before it is sent.
                String data = d.t.JsonUtil.toJson(list);
                data = DesUtils.encrypt(data, DesUtils.KEY);

                Settings2 queue = request.requestWithTimeout("sjsc_sfhc", data);

                switch (queue.code) {

                    case 0:

                        // Code 0 returns the server-side reversal ID in remark; a non-empty ID is
                        // stored in hcdid so the local copy also records the reversal, and the
                        // action is refused.
                        UUID hcId = ConvertUtils.toUuid(queue.remark);
                        if (hcId.equals(GuidHelper.emptyGuid())) {
                            return flag;
                        }

                        ContentValues value = new ContentValues(1);
                        value.put("hcdid", hcId.toString());

                        SalesQueries.updateRecordById("xs_ckzb", value, fragment.orderId);

                        Message message = fragment.handler.obtainMessage();
                        message.what = 1;
                        message.obj = "该单据后台已经红冲，终端不允许再次红冲。";
                        message.sendToTarget();

                        break;

                    case 1:

                        // Code 1 returns a status in remark; status 1 refuses the reversal with
                        // the payment-confirmation message.
                        int status = ConvertUtils.toInt(queue.remark);
                        if (status != 1) {
                            return flag;
                        }

                        Message fail = fragment.handler.obtainMessage();
                        fail.what = 1;
                        fail.obj = "该单据已操作上交款确认，终端不能进行红冲；确实要红冲，请联系后台管理人员操作。";
                        fail.sendToTarget();

                        break;

                    // Any other code shows queue.name as the message.
                    default:

                        Message msg = fragment.handler.obtainMessage();
                        msg.what = 1;
                        msg.obj = queue.name;
                        msg.sendToTarget();
                }

            } catch (Exception e) {

                // Network failures whose message mentions UnknownHostException get a fixed
                // no-network text; other errors show their own message.
                Message message = fragment.handler.obtainMessage();
                message.what = 1;
                message.obj = e.getMessage().contains("UnknownHostException") ?
                        "获取单据状态异常：网络状态不可用或网络差，无法获得单据状态，单据不允许红冲" :
                        "获取单据状态异常：" + e.getMessage();

                message.sendToTarget();
            }

            // Reached after every refusal or error in the uploaded branch, since each success path
            // has already returned true.
            flag = false;
        }

        return flag;

    }

    /**
     * Runs OrderSyncSubscriber on the io scheduler and delivers its results to UploadObserver on
     * the Android main thread.
     */
    public static void loadDataAsync(RedFlushFragment2 fragment) {

        Observable.create(new OrderSyncSubscriber(fragment))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new UploadObserver(fragment));

    }

    /**
     * Copies the document into a new editable one; the branch is chosen by orderType: values up to
     * 4 go to the sales cart, 5 to the request editor and 6 to the return editor. The state value
     * is passed through into the pendingData of the new screen.
     */
    public void copyOrder(final int state) {

        if (customer == null) {
            UiHelper.showSnackbarRes(R.string.no_load_khda_info);
            return;
        }

        // Sales copies require a loaded customer, a non-delivery mode (except orderType 4), an
        // open visit to this same customer and no arrears or overdue debt; each check returns
        // early with its own message.
        if (orderType <= 4) {

            if (UserSession.saleType == DeliveryMode.ChunPeisong && orderType != 4) {
                UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
                return;
            }

            if (0 != AppConfig.getCustomerId().compareTo(customer.id)) {
                UiHelper.showMessage(activity, "无法离店后复制单据，请先进店！");
                return;
            }

            if (SalesQueries.checkCustomerArrears(activity, AppConfig.getCustomerId(), "单据复制")) {
                return;
            }

            if (SalesQueries.checkOverdueDebt(activity, AppConfig.getCustomerId(), "单据复制")) {
                return;
            }

            //如果订单正在销售，提醒客户取消本次现售，否则继续复制操作
            if (AppConfig.stockRecord != null) {

                // A pending sales draft in AppConfig.stockRecord must be resolved first: the copy
                // choice runs submitCopy, the complete choice reopens that draft, and any other
                // choice does nothing.
                ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.title = state == 0 ? "复制单据" : "复制单据带数量";
                Spanned spanned = Html.fromHtml("<font color='red'>有正在编辑未提交的销售单，需取消之后才能复制单据！</font><br/>" +
                        "取消：取消当前操作。" +
                        "<br/><font color='#3cbff3'>完成销售单</font>：放弃复制单据，去完成正在编辑还未提交的销售单。" +
                        "<br/><font color='red'>复制单据</font>：还未提交的销售单内容将被取消，复制当前单据。");
                dialog.message = spanned;

                dialog.negativeText = "取消";
                dialog.positiveText = "复制单据";
                dialog.neutralText = "完成销售单";

                dialog.listener = new ThreeButtonDialog.SelectListener() {

                    @Override
                    public void onHandleSelect(int which) {

                        switch (which) {
                            case 0:
                                submitCopy(state);
                                break;
                            case 1:
                                BaseFragment fragment = AppConfig.stockRecord;
                                activity.switchFragment(fragment, true);
                                break;
                        }

                    }
                };

                dialog.show();
            }
            else {
                submitCopy(state);
            }
        }

        else if (orderType == 5)//要货单复制
        {
            // Request documents cannot be copied in pure-delivery mode; a pending request draft in
            // AppConfig.reportRecord is resolved by the same three-choice dialog.
            if (UserSession.saleType == DeliveryMode.ChunPeisong) {
                UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
                return;
            }

            if (AppConfig.reportRecord != null) {

                ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.title = "复制单据";
                String str = "要货单", promptHtml = "<font color='red'>有正在编辑未提交的"+str+"，需取消之后才能复制单据！</font><br/>"
                        + "取消：取消当前操作。" + "<br/><font color='#3cbff3'>完成"+str+"</font>：放弃复制单据，去完成正在编辑还未提交的"+str+"。"
                        + "<br/><font color='red'>复制单据</font>：还未提交的"+str+"内容将被取消，复制当前单据。";

                Spanned spanned = Html.fromHtml(promptHtml);
                dialog.message = spanned;

                dialog.negativeText = "取消";
                dialog.positiveText = "复制单据";
                dialog.neutralText = "完成"+str;

                dialog.listener = new ThreeButtonDialog.SelectListener() {

                    @Override
                    public void onHandleSelect(int which) {

                        switch (which) {
                            case 0:
                                sendOutCopy(state);
                                break;
                            case 1:
                                BaseFragment fragment = AppConfig.reportRecord;
                                activity.switchFragment(fragment, true);
                                break;
                        }

                    }
                };

                dialog.show();

            } else {
                sendOutCopy(state);
            }

        }
        else if (orderType == 6)//退货单复制
        {
            // Return copies have no mode check; only a pending return draft in
            // AppConfig.inventoryRecord triggers the prompt.
            if (AppConfig.inventoryRecord != null) {

                ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
                dialog.title = "复制单据";
                String str = "退货单", promptHtml = "<font color='red'>有正在编辑未提交的" + str + "，需取消之后才能复制单据！</font><br/>"
                        + "取消：取消当前操作。" + "<br/><font color='#3cbff3'>完成" + str + "</font>：放弃复制单据，去完成正在编辑还未提交的" + str + "。"
                        + "<br/><font color='red'>复制单据</font>：还未提交的" + str + "内容将被取消，复制当前单据。";

                Spanned spanned = Html.fromHtml(promptHtml);
                dialog.message = spanned;

                dialog.negativeText = "取消";
                dialog.positiveText = "复制单据";
                dialog.neutralText = "完成" + str;

                dialog.listener = new ThreeButtonDialog.SelectListener() {

                    @Override
                    public void onHandleSelect(int which) {

                        switch (which) {
                            case 0:
                                sendReturnCopy(state);
                                break;
                            case 1:
                                BaseFragment fragment = AppConfig.inventoryRecord;
                                activity.switchFragment(fragment, true);
                                break;
                        }

                    }
                };

                dialog.show();

            } else {
                sendReturnCopy(state);
            }

        }
    }

    /**
     * Opens the sales cart with pendingData "4|orderType|orderId|customerId|state", for example
     * "4|0|<id>|<khid>|1" for a state-1 copy.
     */
    public void submitCopy(int state) {

        BaseFragment fragment;

        UiHelper.showMessageRes(activity, R.string.msg_djfz);
        fragment = SalesCartFragment.newInstance();
        fragment.pendingData = "4|" + orderType + "|" + orderId + "|" + customer.id + "|" + state;

        // The document must be stored locally before the cart can load it. When it is not in
        // XS_CKZB, it is first saved from cursorList, and the switch happens only if that save
        // succeeds; the save is never attempted for a document that is already stored.
        if (DbUtils.queryBoolean("SELECT 1 FROM XS_CKZB WHERE ID = ? ",
                new String[]{orderId.toString()}) || SalesRepository.saveWarehouseDoc(cursorList)) {

            activity.switchFragment(fragment, true);

        }
    }

    /**
     * Opens the return editor with "type|orderId|state", after the same store-locally rule as
     * submitCopy.
     */
    public void sendReturnCopy(int state) {

        BaseFragment fragment = OrderEditFragment.newInstance();

        // Type is 2 when storeId is the salesman's, 3 when it is the division's and 1 for any
        // other warehouse.
        int fragmentType = storeId.compareTo(UserSession.salesmanId) == 0 ? 2
                : storeId.compareTo(UserSession.divisionId) == 0 ? 3 : 1;

        fragment.pendingData = fragmentType + "|" + orderId + "|" + state;

        if (DbUtils.queryBoolean("SELECT 1 FROM XS_CKZB WHERE ID = ? ",
                new String[]{orderId.toString()}) || SalesRepository.saveWarehouseDoc(cursorList)) {

            activity.switchFragment(fragment, true);

        }

    }

    /**
     * Opens the request editor with "type|orderId|state", after the same store-locally rule as
     * submitCopy.
     */
    public void sendOutCopy(int state) {

        BaseFragment fragment = BaseWarehouseFragment.newInstance();
        // Type is 1 when storeId is the salesman's and 0 otherwise.
        int fragmentType = storeId.compareTo(UserSession.salesmanId) == 0 ? 1 : 0;
        fragment.pendingData = fragmentType + "|" + orderId + "|" + state;

        if (DbUtils.queryBoolean("SELECT 1 FROM XS_CKZB WHERE ID = ? ",
                new String[]{orderId.toString()}) || SalesRepository.saveWarehouseDoc(cursorList)) {

            activity.switchFragment(fragment, true);

        }

    }

    /**
     * Asks for confirmation, then cancels the document through SaleOrderService.cancelBill. State
     * 0 just goes back after success, and state 1 reopens the cancelled document in an editor as a
     * copy.
     */
    public void discardOrder(final int state) {

        ConfirmDialog.ConfirmDialogBuilder dialog = new ConfirmDialog.ConfirmDialogBuilder(activity);
        dialog.title = "询问";
        dialog.message = "您确定要作废该单据吗？";
        dialog.positiveText = "作废";
        dialog.negativeText = "取消";

        dialog.listener = isOk -> {
            if (isOk) {
                // The ID is captured before the async call, so the callback acts on the document
                // that was shown when the user confirmed.
                if (state == 0) {
                    final UUID tid = orderId;
                    SaleOrderService deleteService = new SaleOrderService();
                    deleteService.cancelBill(tid, success -> {
                        UiHelper.showToast("作废成功。");
                        activity.goBack(true, null, true);
                    });
                }

                if (state == 1) {
                    final UUID id = orderId;
                    final SaleOrderService service = new SaleOrderService();
                    service.cancelBill(id, success -> {
                        UiHelper.showToast("作废成功。");
                        // The bill is reloaded after cancellation to read its warehouse fields for
                        // the editor prefix.
                        Bill2 bill = Bill2.findById(id);
                        BaseFragment fragment ;
                        // mode 5 opens the request editor with prefix "1" only while
                        // UserSession.isDownloadBusy is set and inWarehouseId is not the
                        // company's, and "0" otherwise.
                        if(mode == 5) {
                            fragment = BaseWarehouseFragment.newInstance();
                            fragment.pendingData = (UserSession.isDownloadBusy?
                                    (bill.inWarehouseId.equals(UserSession.companyId)?"0":"1"):"0")
                                    + "|" + id + "|1";
                        }else {
                            fragment  = OrderEditFragment.newInstance();
                            // For the return editor, while isDownloadBusy is set the prefix is "1"
                            // for the company warehouse, "2" for the salesman's and "3" for any
                            // other; when it is not set, the prefix is always "1".
                            fragment.pendingData = (UserSession.isDownloadBusy?
                                    (bill.warehouseId.equals(UserSession.companyId)?"1":
                                            (bill.warehouseId.equals(UserSession.salesmanId)?"2":"3")):"1")
                                    + "|" + id + "|1";
                        }
                        activity.switchFragment(fragment, true);
                    });
                }
            }
        };

        dialog.show();
    }

    /**
     * Reloads the header, totals and detail list. Besides updating the views, it sets order,
     * customer, orderType and storeId, which the other actions read afterwards.
     */
    public final void refreshOrderInfo() {
        // With a preloaded result set, an empty first table hides the info block and returns
        // before any field is touched.
        if (cursorList != null) {
            if (cursorList.getTable(0) == null
                    || cursorList.getTable(0).getRowCount() <= 0 ) {

                orderInfoLayout.setVisibility(View.GONE);
                return;
            }

            order = cursorList.getTable(0).getRow(0);
        }
        else {
            // Without cursorList, the header comes from XS_CKZB joined to XS_KHDA for khmc,
            // coordinates and address; a missing row hides the info block the same way.
            Table table = DbUtils.queryHelper("SELECT A.*, B.KHMC,B.BaiDuLat,B.BaiDuLng,B.XXDZ XXDZ FROM XS_CKZB A LEFT JOIN XS_KHDA B ON A.KHID = B.ID " +
                    "WHERE A.ID = ? ", new String[]{orderId.toString()}).getTable(0);

            order = table != null && table.getRowCount() > 0 ? table.getRow(0) : null;

            if(order == null) {
                orderInfoLayout.setVisibility(View.GONE);
                return;
            }
        }

        // A customer that cannot be found leaves the rest of the views unfilled, and customer
        // stays null, which blocks the copy and reversal paths.
        customer = Customer.findById(order.getUuid(order.table.getFieldIndex("khid")));
        if (customer == null) {
            UiHelper.showSnackbarRes(R.string.no_load_khda_info);
            return;
        } else {
            if (customer.pztTaxFree) {
                pztFlagView.setVisibility(View.VISIBLE);
            } else {
                pztFlagView.setVisibility(View.GONE);
            }
        }
        // The two branches differ only in where the balance comes from: the preloaded row's ysk
        // and yisk, or a fresh sum of brand balances for the root customer.
        if( cursorList!=null )
        {
            // In modes 5 and 6 a khmc read back as the text "null" means the salesman has no
            // linked customer record, and a warning dialog is shown.
            if (5 == mode || 6 == mode) {
                String investmentKhmc =order.getString(order.table.getFieldIndex("khmc")) ;
                if ( investmentKhmc.toLowerCase().equals("null")) {

                    ConfirmDialog.ConfirmDialogBuilder dialog = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    dialog.title = "提醒";
                    dialog.message =  "  未找到业务员对应的业务员客户，请联系后台管理员，在员工档案模块重新保存业务员档案或联系服务商处理4000-000-000。";
                    dialog.show();
                }
            }
            warehouseCodeView.setText(order.getString(order.table.getFieldIndex("ckdh")));
            customerNameView.setText(order.getString(order.table.getFieldIndex("khmc")));
            addressView.setText(order.getString(order.table.getFieldIndex("xxdz")));
            // Each amount is rounded half-up to two places before it is shown. For example, ysk
            // 100.005 becomes 100.01, yisk 30 becomes 30.00, and the balance line reads 70.01.
            BigDecimal ysk = order.getDecimal(order.table.getFieldIndex("ysk"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            BigDecimal yisk = order.getDecimal(order.table.getFieldIndex("yisk"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            paymentView.setText("客户余额:"
                    + ysk.subtract(yisk).toPlainString()
                    + "（预收："
                    + ysk
                    + "，应收："
                    + yisk
                    + "）");
            paymentInfoView.setText(buildPaymentText(order));
            String bz = order.getString(order.table.getFieldIndex("bz"));
            if (!bz.isEmpty()) {
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText("备注："+bz);
            }
        }else{
            // JRYSK and JRYISK are summed over every row of the first table, with -1 passed to
            // sumField as in the other decimal reads of this file.
            ResultSet rst = SalesQueries.getBrandBalances(
                    SalesQueries.getRootCustomerId(customer.id));
            Table table = rst.getTable(0);
            table.getFieldIndex("JRYSK");
            BigDecimal sumYsk = table.sumField("JRYSK", -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            table.getFieldIndex("JRYISK");
            BigDecimal sumYisk = table.sumField("JRYISK", -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            paymentView.setText("客户余额:"
                    + sumYsk.subtract(sumYisk).toPlainString()
                    + "（预收："
                    + sumYsk
                    + "，应收："
                    + sumYisk
                    + "）");
            paymentInfoView.setText(buildPaymentText(order));
            customerNameView.setText(order.getString(order.table.getFieldIndex("khmc")));
            addressView.setText(order.getString(order.table.getFieldIndex("xxdz")));
            String bz = order.getString(order.table.getFieldIndex("bz"));
            if (!bz.isEmpty()) {
                remarkView.setVisibility(View.VISIBLE);
                remarkView.setText("备注："+bz);
            }
        }

        // The total amount is hjje rounded half-up to two places.
        totalAmountView.setText(order.getDecimal(order.table.getFieldIndex("hjje"), -1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        String typeCode = order.getString(order.table.getFieldIndex("cklxid"));// 单据类型
        // Code 301 maps to 5 and 316 to 3; every other code takes its index in the list below.
        if (typeCode.equals("301")) {
            this.orderType = 5;
        } else if (typeCode.equals("316")) {
            this.orderType = 3;
        } else {
            // For example, "303" gives 0, "304" gives 4, "308" gives 5 and "310" gives 6; a code
            // not in the list gives -1, which copyOrder still treats as a sales document.
            this.orderType = new ArrayList<>(Arrays.asList("303", "317", "309", "312", "304", "308", "310")).indexOf(typeCode);
        }
        // An empty or "0" pztdh hides the number row; any other value is shown after the label
        // resource.
        String bx_pztdh = order.getString(order.table.getFieldIndex("pztdh"));
        if (bx_pztdh.isEmpty() || bx_pztdh.equals("0")) {
            pztPhoneView.setText("");
            pztLayout.setVisibility(View.GONE);
        } else {
            String pztNumberLabel = getResources().getString(R.string.pzt_order_number_label);
            pztPhoneView.setText(pztNumberLabel + "：" + order.getString(order.table.getFieldIndex("pztdh")));
            pztLayout.setVisibility(View.VISIBLE);
        }
        // The adapter's view mode follows orderType, and its table is replaced by resultSet before
        // the rows are re-added.
        adapter.viewMode = orderType;
        Table data = adapter.table = resultSet;
        adapter.clear();
        adapter.addAll(data.rows);
        // storeId is updated only for request and return documents; for others it keeps its
        // previous value.
        if(orderType==5)
            storeId = order.getUuid(order.table.getFieldIndex("rkckid"));
        else if(orderType==6)
            storeId = order.getUuid(order.table.getFieldIndex("ckckid"));

        if (orderType == 5 || orderType == 6){
            addressLayout.setVisibility(View.GONE);
            paymentView.setVisibility(View.GONE);
        }
        // The map label is set only when both coordinates are non-zero; otherwise the view keeps
        // its existing text.
        if(order != null
                && order.getDouble(order.table.getFieldIndex("BaiDuLat"), -1) != 0.0
                && order.getDouble(order.table.getFieldIndex("BaiDuLng"), -1) != 0.0
        ) {
            mapLocationView.setText("查看地图");
        }

        // cs, py and sl accumulate the large, middle and small unit counts across all detail rows.
        double cs = 0;
        double py = 0;
        double sl = 0;

        // 按换算比例把数量拆成大、中、小单位
        for (Row row : adapter.table.rows) {

            int slCount = row.getInt(row.table.getFieldIndex("sl"));
            int xsdwlx = row.getInt(row.table.getFieldIndex("xsdwlx"));
            int zlhsbl = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));

            double xsl;
            // Rows with a non-zero xsdwlx already store their split in dsl, zsl and xsl, and those
            // values are summed directly.
            if (xsdwlx != 0) {
                cs = cs + row.getDouble(row.table.getFieldIndex("dsl"), -1);
                py = py + row.getDouble(row.table.getFieldIndex("zsl"), -1);
                xsl = row.getDouble(row.table.getFieldIndex("xsl"), -1);
            } else {
                // Otherwise sl is split by the conversion ratios. With sl 20, zlhsbl 12 and zjhsbl
                // 4 the split is 1 large and 8/4 = 2 middle, leaving 0 small; with sl 25, zlhsbl
                // 12 and zjhsbl 6 it is 2 large, 0 middle and 1 small.
                int csA = slCount / zlhsbl;
                int pyA = zjhsbl > 0 ? (slCount - csA * zlhsbl) / zjhsbl : 0;
                xsl = slCount - csA * zlhsbl - pyA * zjhsbl;
                // A large-unit ratio of 1 means no larger unit, so the whole count is shown as
                // small units.
                if (zlhsbl == 1) {
                    xsl = slCount;
                    csA = 0;
                    pyA = 0;
                }
                cs += csA;
                py += pyA;
            }
            sl += xsl;
        }

        // "#.##" drops trailing zeros, so a total of 3.0 is shown as "3".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");

        quantityView.setQuantity( decimalFormat.format(cs) ,
                decimalFormat.format(py),
                decimalFormat.format(sl));
    }

    /**
     * Joins each non-zero amount among sjk, skje, ml, khye and zbyiysk with "，", rounded half-up
     * to two places. For example, sjk 50, skje 0 and ml 2 give "现金：50.00，优惠：2.00"; when all five
     * are zero, the text is empty.
     */
    public final String buildPaymentText(Row order) {
        String balanceText = "";
        if(order.getDecimal(order.table.getFieldIndex("sjk"),-1).compareTo(BigDecimal.ZERO)!=0)
            balanceText = "现金：" + order.getDecimal(order.table.getFieldIndex("sjk"),-1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        if(order.getDecimal(order.table.getFieldIndex("skje"),-1).compareTo(BigDecimal.ZERO)!=0) {
            if (balanceText.length() > 0)
                balanceText +="，";
            balanceText = balanceText + "刷卡：" + order.getDecimal(order.table.getFieldIndex("skje"),-1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        if(order.getDecimal(order.table.getFieldIndex("ml"),-1).compareTo(BigDecimal.ZERO)!=0) {
            if (balanceText.length() > 0)
                balanceText +="，";
            balanceText = balanceText + "优惠：" + order.getDecimal(order.table.getFieldIndex("ml"),-1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        if(order.getDecimal(order.table.getFieldIndex("khye"),-1).compareTo(BigDecimal.ZERO)!=0) {
            if (balanceText.length() > 0)
                balanceText +="，";
            balanceText = balanceText + "使用预收款：" + order.getDecimal(order.table.getFieldIndex("khye"),-1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        if(order.getDecimal(order.table.getFieldIndex("zbyiysk"),-1).compareTo(BigDecimal.ZERO)!=0) {
            if (balanceText.length() > 0)
                balanceText +="，";
            balanceText = balanceText + "应收款：" + order.getDecimal(order.table.getFieldIndex("zbyiysk"),-1).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        }
        return balanceText;
    }

    public static SaleDetailFragment newInstance() {
        return new SaleDetailFragment();
    }

    /**
     * Reads PRINTID of the given XS_CKZB row; checkRedFlushModify treats an empty GUID as "cannot
     * be reversed on the device".
     */
    public final UUID getPrintId(UUID orderId) {
        return DbUtils.queryUuid("SELECT PRINTID FROM XS_CKZB WHERE ID = ? ", new String[]{orderId.toString()});
    }

    /**
     * Fallback for redModify when fetchAsync does not continue: marks the printed batch reversed
     * through verifyVoucherBatch and, on success, shows any card amount, starts a sync and opens
     * the same editor that handler case 5 opens.
     */
    public void redFlush(final UUID orderId, final UUID printId, final UUID customerId, final String remark, final int state) throws Exception {

        SalesQueries.writeLog("红冲", orderId.toString() + "，红冲改单", true);

        // The card amount is computed before verifyVoucherBatch runs, from the rows as they stood
        // before the reversal.
        String printContent = this.buildRedMessage(orderId, printId);

        if (SalesQueries.verifyVoucherBatch(printId, orderId, true)) {

            if (!printContent.isEmpty()) {
                UiHelper.showMessage(activity, printContent);
            }

            SyncManager.start();

            BaseFragment fragment;

            // state is the linked-order flag from redFlushModify: 1 opens SalesFragment with the
            // customer's khmc, and any other value opens the cart with mode, IDs and remark.
            if (state == 1) {

                String name = "";
                Table table = SalesQueries.loadCustomerDetail(customerId);
                if (table != null && table.getRowCount() > 0) {
                    Row row = table.getRow(0);
                    name = row.getString(row.table.getFieldIndex("khmc"));
                }

                fragment = SalesFragment.newInstance();

                fragment.pendingData = "1|" + printId.toString() + "|" + customerId + "|" + name;

            } else {
                fragment = SalesCartFragment.newInstance();
                fragment.pendingData = "3|" + mode + "|" + printId.toString() + "|" +
                        orderId.toString() + "|" + 0 + "|" + remark;
            }

            activity.switchFragment(fragment, false);
        }
        else{
            UiHelper.showMessage(activity, "红冲单据失败！");
        }

    }

    /**
     * Gatekeeper for reverse-and-edit: permission, overdue debt, a non-empty print ID and no
     * pending sales draft, in that order, before redFlushModify runs.
     */
    public void checkRedFlushModify() {
        Row tempRow = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
        // Denies only when a permission row exists and its Field9 is false; when no row is found,
        // the action is allowed.
        boolean result = tempRow != null && !tempRow.getBoolean("Field9") ? false : true;

        if (!result) {
            UiHelper.showNoPermission("您没有红冲改单的权限！", activity);
            return;
        }

        if (SalesQueries.checkOverdueDebt(activity, AppConfig.getCustomerId(), "改单")) {
            return;
        }

        final UUID printId = getPrintId(orderId);

        // An empty print ID means the document has no print batch on the device, so the reversal
        // is left to the back office.
        if (0 == printId.compareTo(GuidHelper.emptyGuid())) {
            UiHelper.showMessage(activity, "该单无法在终端完成红冲操作，请联系文员在后台红冲。");
            return;
        }

        // With a pending sales draft, the reverse-and-edit choice continues into redFlushModify,
        // the complete choice reopens the draft, and the early return keeps redFlushModify from
        // running twice.
        if (AppConfig.stockRecord != null) {

            ThreeButtonDialog dialog = new ThreeButtonDialog(activity);
            dialog.title = "红冲改单";

            Spanned spanned = Html.fromHtml("<font color='red'>有正在编辑未提交的销售单，需取消之后才能修改当前销售单！</font><br/>" +
                    "取消：取消当前操作。" +
                    "<br/><font color='#3cbff3'>完成销售单</font>：放弃红冲改单，去完成正在编辑还未提交的销售单。" +
                    "<br/><font color='red'>红冲改单</font>：还未提交的销售单内容将被取消，并对当前的销售单红冲改单。");
            dialog.message = spanned;

            dialog.negativeText = "取消";
            dialog.positiveText = "红冲改单";
            dialog.neutralText = "完成销售单";

            dialog.listener = new ThreeButtonDialog.SelectListener() {

                @Override
                public void onHandleSelect(int which) {

                    switch (which) {
                        case 0:
                            redFlushModify();
                            break;
                        case 1:
                            BaseFragment fragment = AppConfig.stockRecord;
                            activity.switchFragment(fragment, true);
                            break;
                    }

                }
            };
            dialog.show();
            return;

        }

        redFlushModify();

    }

    /**
     * Runs for handler message 3. For documents without a linked order it first checks the
     * promotions, then calls fetchAsync on the print batch: continuing posts message 5, and
     * failing falls back to redFlush.
     */
    public void redModify(final UUID orderId, final UUID printId, final UUID customerId, final String remark, final int result) {

        // Only result 0 (no linked XS_DDZB row) checks its promotions; documents with a linked
        // order skip straight to the fetch.
        if (result == 0) {
            // 检查单据中的促销是否已作废或过期
            String[] args = new String[2];
            args[0] = printId.toString();
            args[1] = GuidHelper.emptyGuid().toString();
            // Collects each distinct non-empty cxzbid used by any row of the printed batch; the
            // loop stops at the first one that isValid rejects.
            Iterator<Row> iterator = DbUtils.queryHelper("Select distinct cxzbid from XS_CKCB A INNER JOIN XS_CKZB B ON A.CKZBID = B.ID where B.printid = ? and A.cxzbid <> ? ",
                    args).getTable(0).rows.iterator();
            boolean hasInvalidPromotion = false;
            while (iterator.hasNext()) {
                Row row = iterator.next();
                if (!SalesQueries.isCxzbValid(row.getUuid(row.table.getFieldIndex("cxzbid")))) {
                    hasInvalidPromotion = true;
                    break;
                }
            }
            // When an expired promotion is found, the user must agree to convert those products to
            // ordinary ones; declining ends the action with nothing reversed.
            if (hasInvalidPromotion && !UiHelper.showConfirm(getActivity(), "提示",
                    "该单据包含已经作废或过期的促销产品，是否要转为普通产品？")) {
                return;
            }
        }

        // On success the continuation is posted to the handler instead of run here, so the
        // navigation runs on the main thread with the isAdded guard.
        new SaleOrderService().fetchAsync(printId, (isContinue, error) -> {
            if (isContinue) {
                Message message = new Message();
                Bundle bundle = new Bundle();
                bundle.putInt("result", result);
                bundle.putString("khid", customerId.toString());
                bundle.putString("printid", printId.toString());
                bundle.putString("remark", remark);
                bundle.putString("ckzbid", orderId.toString());
                message.setData(bundle);
                message.what = 5;
                handler.sendMessage(message);
            } else {
                // Failures of the fallback are reported with their message and not rethrown.
                try {
                    redFlush(orderId, printId, customerId, remark, result);
                } catch (Exception e) {
                    UiHelper.showMessage(activity, "红冲失败，错误信息：" + e.getMessage());
                }
            }
        });
    }

    /**
     * Reverses the printed batch without opening an editor: it tries fetchAsync first and falls
     * back to verifyVoucherBatch. After either succeeds, it reports the card amount, syncs, starts
     * polling for the upload and broadcasts "action_new_order".
     */
    public void redRevoke(final UUID orderId, UUID printId) {

        SalesQueries.writeLog("红冲", orderId.toString() + "，红冲撤单", true);
        // Computed before the reversal so the sum still covers the original rows.
        final String message = this.buildRedMessage(orderId, printId);

        SaleOrderService deleteService = new SaleOrderService();
        deleteService.fetchAsync(printId, (isContinue, error) -> {
            if (isContinue) {
                if (message.isEmpty()) {
                    UiHelper.showMessage(activity, "红冲成功！");
                } else {
                    UiHelper.showMessage(activity, "红冲成功！\n" + message);
                }

                SyncManager.start();
                // The document ID is passed as the poll key, so the poll watches for a row whose
                // HCDID equals this document.
                startCheckUpload(orderId);
                sendBroadcastAction("action_new_order", null);

            }
            else {
                // In the fallback the success text always adds a line break, even when the
                // card-amount text is empty.
                try {
                    if (SalesQueries.verifyVoucherBatch(printId, orderId, true)) {

                        UiHelper.showMessage(activity, "红冲成功！\n" + message);

                        SyncManager.start();

                        startCheckUpload(orderId);

                        sendBroadcastAction("action_new_order", null);

                    }
                    else {
                        UiHelper.showMessage(activity, "红冲失败！");
                    }
                } catch (Exception e) {
                    SalesQueries.writeLog("StockOutChildFragment:KEY_RED_ORDER:", error.getMessage());
                    UiHelper.showMessage(
                            activity,
                            "红冲单据出错：KEY_RED_ORDER：" + error.getMessage());
                    error.printStackTrace();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sums the card amounts of the printed batch, or of the single document when printId is empty,
     * counting types 304 and 315 as negative and only rows with a positive hjje. For example, SKJE
     * 30 on a sale and 20 on a 304 document give 10 and "刷卡金额10已红冲。"; a zero sum gives an empty
     * string.
     */
    public final String buildRedMessage(UUID orderId, UUID printId) {
        String sql = "SELECT SUM(CASE WHEN CKLXID = 304 OR CKLXID = 315 THEN -SKJE ELSE SKJE END) FROM XS_CKZB WHERE ";

        String[] args;
        if (printId.equals(GuidHelper.emptyGuid())) {
            sql += "ID = ? ";
            args = new String[]{orderId.toString()};
        } else {
            sql += "PRINTID = ? ";
            args = new String[]{printId.toString()};
        }

        BigDecimal money = DbUtils.queryDecimal(sql + "AND HJJE > 0 ", args);

        return money.compareTo(BigDecimal.ZERO) != 0 ? String.format("刷卡金额%s已红冲。", money.toPlainString()) : "";
    }

    /**
     * Polls every 500 ms, starting after 500 ms, until a reversal row for the given ID reports
     * SFSC true, then cancels itself and refreshes the view on the UI thread. Until that happens,
     * the timer keeps running.
     */
    public final void startCheckUpload(final UUID printId) {

        // Cancelling first means a second reversal replaces the earlier poll and does not run
        // alongside it.
        if (checkTimer != null) {
            checkTimer.cancel();
        }

        // 轮询红冲单是否已上传，上传后刷新界面
        checkTimer = new Timer("checkUpload");
        checkTimer.schedule(new TimerTask() {

            @Override
            public void run() {

                // The match is on HCDID equal to the key but ID different from it, so the reversal
                // row is matched and the row whose own ID equals the key is excluded.
                boolean result = DbUtils.queryBoolean("SELECT SFSC FROM XS_CKZB WHERE HCDID = ? AND ID <> HCDID ",
                        new String[]{printId.toString()});

                if (result) {

                    checkTimer.cancel();

                    // The TimerTask runs on the timer's own thread, so the view refresh is handed
                    // to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshOrderInfo();
                        }
                    });

                }

            }
        }, 500L, 500L);

    }

    /**
     * Reloading just navigates back; the second and third arguments are passed through to goBack
     * unchanged.
     */
    @Override
    public void reloadData() {
        activity.goBack(false, "", true);
    }

    /**
     * Gatekeeper for discard, static because it receives the fragment explicitly. It checks
     * permission, then resolves a pending draft of the same kind before calling discardOrder.
     */
    public static void checkDiscardPermission(final RedFlushFragment2 frag, final int state) {

        Row tempRow = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("4BA18C12-4007-4C47-86D8-E9F666D7D682"));
        // As in checkRedFlushModify, denies only when a permission row exists and its Field10 is
        // false.
        boolean result = tempRow != null && !tempRow.getBoolean("Field10") ? false : true;

        if (!result) {
            UiHelper.showNoPermission("您没有作废要货退货申请单的权限！", frag.activity);
            return;
        }

        BaseFragment fragment;
        String typeName;
        // mode 5 checks the pending request draft and any other mode checks the pending return
        // draft, with typeName used in the prompt text.
        if (frag.mode == 5) {
            fragment = AppConfig.reportRecord;
            typeName = "要货单";
        } else {
            fragment = AppConfig.inventoryRecord;
            typeName = "退货单";
        }

        // The prompt appears only for discard-and-copy (state 1) with a pending draft; a plain
        // discard, or one with no draft, goes straight to discardOrder.
        if (fragment != null && state == 1) {

            final BaseFragment tempFragment = fragment;

            ThreeButtonDialog dialog = new ThreeButtonDialog(frag.activity);
            dialog.title = "作废并复制单据";

            Spanned spanned = Html.fromHtml("<font color='red'>有正在编辑未提交的" + typeName + "，需取消之后才能复制单据！</font><br/>"
                    + "取消：取消当前操作。" + "<br/><font color='#3cbff3'>完成" + typeName + "</font>：放弃作废并复制单据，去完成正在编辑还未提交的" + typeName + "。"
                    + "<br/><font color='red'>作废并复制</font>：还未提交的" + typeName + "内容将被取消，作废并复制当前单据。");
            dialog.message = spanned;

            dialog.negativeText = "取消";
            dialog.positiveText = "作废并复制";
            dialog.neutralText = "完成" + typeName;

            dialog.listener = new ThreeButtonDialog.SelectListener() {

                @Override
                public void onHandleSelect(int which) {

                    switch (which) {
                        case 0:
                            frag.discardOrder(state);
                            break;
                        case 1:
                            frag.activity.switchFragment(tempFragment, true);
                            break;
                    }

                }
            };

            dialog.show();

        } else {
            frag.discardOrder(state);
        }


    }

}
