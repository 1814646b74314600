/*
 * Shows one sales order fetched from the server and runs the "red flush" reversal of it.
 * loadOrderDetail emits the server ResultSet, and bindOrderData fills the views and caches a
 * seven-field orderRow. confirmRedFlush runs a chain of local checks, then checkServerStatus, and
 * only then reverses the order and opens product selection with "1|orderId|customerId|remark".
 * submitRedFlush saves the order locally if it is missing and opens product selection with
 * "2|orderId". onSaveChoice and onRetryChoice send choice 0 to those flows and choice 1 back to
 * AppConfig.orderRecord.
 */
package app.customer.ui;

import io.reactivex.ObservableEmitter;

import android.content.ContentValues;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.util.bind.ValueHelper;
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
import app.util2.DateUtils;
import app.adapter.CheckableRowAdapter;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ProgressDialog2;
import app.order.calculate.ProductSelectionFragment;
import app.config.UserSession;
import app.config.AppConfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OrderReversalFragment extends BaseFragment {
    public TextView orderNoView;//单号
    public TextView customerView;//客户名称
    public TextView amountView;//总金额
    public TextView addressView;//客户地址
    public TextView receivableView;//应收款
    public TextView unpaidView;//已收款
    public TextView remarkView;//备注
    public ListView listView;

    public CheckableRowAdapter adapter;

    public ResultSet mMasterTableSet;

    public ProgressDialog2 progressView;

    public boolean redFlushed = false;

    /**
     * Starts as the empty GUID and is read by loadOrderDetail and submitRedFlush, so it must be
     * set before either runs.
     */
    public UUID orderId = GuidHelper.emptyGuid();
    public Table mMasterTable = null;
    /**
     * Built once by bindOrderData and reused by onRetryChoice, so a retry before any data is bound
     * passes null.
     */
    public Row orderRow = null;

    /**
     * 消息确认对话框
     */
    public void confirmRedFlush(Row mHuiCanRow) {
        // Nothing below runs until the user presses the confirm button, and every refusal path
        // shows a message and leaves the order untouched.
        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
        confirmDialog.title = "警告！";
        confirmDialog.confirmText = "红冲改单";
        confirmDialog.cancelText = "取消";
        confirmDialog.message = Html.fromHtml("<font color='red'>红冲改单，先红冲原单，再进行新单编辑，如新单放弃保存，原单已经红冲不能撤销！！！</font><br/>\r\r您确认要操作红冲改单么？");
        confirmDialog.listener = okPressed -> {
            if (okPressed) {
                try {
                    mHuiCanRow.getInt(mHuiCanRow.table.getFieldIndex("HCBZ"));
                    UUID hhdID = mHuiCanRow.getUuid(mHuiCanRow.table.getFieldIndex("ID"));
                    UUID khID = mHuiCanRow.getUuid(mHuiCanRow.table.getFieldIndex("KHID"));
                    String BZ = mHuiCanRow.getString(mHuiCanRow.table.getFieldIndex("bz"));
                    UUID hcdid = mHuiCanRow.getUuid(mHuiCanRow.table.getFieldIndex("ID"));
                    UUID ywyid = mHuiCanRow.getUuid(mHuiCanRow.table.getFieldIndex("ywyid"));
                    UUID hcdRealid = mHuiCanRow.getUuid(mHuiCanRow.table.getFieldIndex("HCDID"));

                    Date rq = mHuiCanRow.getDate(mHuiCanRow.table.getFieldIndex("rq"));
                    // A result other than 0 means the order date is not today, so only same-day
                    // orders can be reversed.
                    int cpMoreThanDays = DateUtils.compareDateOnly(rq, new Date(System.currentTimeMillis()));
                    if (cpMoreThanDays != 0) {
                        UiHelper.showMessage(getActivity(), "只能红冲当日的单据。");
                        return;
                    }
                    // The order's customer must be the one currently entered, per
                    // AppConfig.getCustomerId.
                    if (!AppConfig.getCustomerId().equals(khID)) {
                        UiHelper.showMessage(activity, "请先进店！");
                    } else if (!hcdRealid.equals(GuidHelper.emptyGuid()) && !hcdRealid.equals(hcdid)) { // 红冲单
                        UiHelper.showMessage(getActivity(), "该单是红冲单，不能进行红冲。");
                    } else if (hcdRealid.equals(hcdid)) {
                        UiHelper.showMessage(getActivity(), "该单已被红冲，不能再进行红冲。");
                    } else if (SalesQueries.isNotCheckedOut(hcdid) == 1) {
                        UiHelper.showMessage(getActivity(), "该单是历史记录，终端系统不能对其进行红冲，要红冲请联系后台文员在后台主系统进行红冲操作。");
                    } else if (UserSession.isPaused && SalesQueries.checkOrderHistoryQuantities(hcdid) < 0) {
                        UiHelper.showMessage(getActivity(), "该订还货已被使用不允许红冲。");
                    } else {
                        // A non-empty shortage message blocks the reversal and is shown as is.
                        String strShortageMessage = SalesQueries.getShortageMessage(hhdID);
                        if (!strShortageMessage.equals("")) {
                            UiHelper.showMessage(getActivity(), strShortageMessage);
                        } else {
                            // 预检查获取服务端状态
                            if (checkServerStatus(mHuiCanRow)) {
                                // The card-payment message is read before reverseSale runs, so it
                                // reflects the SKJE value stored before the reversal.
                                final String huiChaResult = getRedFlushMessage(hhdID);

                                SalesOrderService service = new SalesOrderService();
                                service.reverseSale(hhdID);

                                if (!huiChaResult.isEmpty()) {
                                    UiHelper.showMessage(activity, huiChaResult);
                                }
                                // The view work is posted to the UI thread. This fragment is
                                // closed first, then product selection opens carrying the reversed
                                // order's ID, customer and remark.
                                activity.runOnUiThread(() -> {
                                    activity.finishFragment(false, null, true);
                                    BaseFragment baseFragment = ProductSelectionFragment.newInstance();

                                    // 红冲: 1|hhddID|khID|bz
                                    baseFragment.pendingData = ValueHelper.newBuilder("1|")
                                            .append(hhdID.toString())
                                            .append("|")
                                            .append(khID.toString())
                                            .append("|")
                                            .append(BZ)
                                            .toString();
                                    activity.showFragment(baseFragment, false);
                                });
                                sendBroadcastAction("action_new_order", null);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // 事务回滚，以免产生垃圾数据
                    if (DbUtils.inTransaction2()) {
                        // Only an open transaction is rolled back, so a failure outside a
                        // transaction just shows the message.
                        DbUtils.rollbackTransaction();
                    }

                    String errMsg = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("红冲失败，错误信息："));

                    UiHelper.showMessage(getActivity(), errMsg);
                }
            }
        };
        confirmDialog.show();
    }

    /**
     * 获取订单状态
     */
    public boolean checkServerStatus(Row mRow) {
        // 预检查：无上传标志则直接执行
        int sfsc = DbUtils.queryInt("SELECT SFSC FROM XS_HHDD WHERE ID = ? ", new String[]{mRow.getUuid(mRow.table.getFieldIndex("ID")).toString()});
        // SFSC 0 means the order was never uploaded, so no server check is needed and the reversal
        // may go ahead.
        if (sfsc == 0) {
            return true;
        }

        UiHelper.showProgress(activity, "提示", "正在获取服务端状态......");
        //生成JSON字符串
        Map<String, String> sourceGuidMap = new HashMap<String, String>();
        sourceGuidMap.put("hhdid", mRow.getUuid(mRow.table.getFieldIndex("ID")).toString());
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        params.add(sourceGuidMap);
        // The request body is a one-element JSON array holding {"hhdid": id}. It is DES-encrypted
        // with DesUtils.KEY before sending.
        String paramsJson = JsonUtil.toJson(params);
        try {
            ArchiveDownloader archiveDownloader = new ArchiveDownloader();
            Settings2 mSettings2 = archiveDownloader.requestWithTimeout("sjsc_sfhc_dinghuo", DesUtils.encrypt(paramsJson, DesUtils.KEY));
            // The progress dialog is closed before the result is inspected, and the catch block
            // closes it too, so each path dismisses it.
            UiHelper.dismissProgress();
            switch (mSettings2.code) {
                case 0:
                    // For code 0, remark carries the server's reversal document ID. The empty GUID
                    // means the server has not reversed it, so the method returns true.
                    UUID uuid = ConvertUtils.toUuid(mSettings2.remark);
                    if (uuid.equals(GuidHelper.emptyGuid())) {
                        return true;
                    } else {
                        ContentValues cv = new ContentValues(1);
                        // A server-side reversal is copied into the local hcdid column, so later
                        // local checks see the order as already reversed.
                        cv.put("hcdid", uuid.toString());
                        SalesQueries.updateRecordById("xs_hhdd", cv, mRow.getUuid(mRow.table.getFieldIndex("ID")));
                        UiHelper.showMessage(activity, "该单据后台已经红冲，终端不允许再次红冲。");
                    }
                    return false;
                case 1:
                    // For code 1, remark 1 means payment handover was already confirmed, which
                    // blocks the reversal. Any other remark allows it.
                    if (ConvertUtils.toInt(mSettings2.remark) == 1) {
                        UiHelper.showMessage(activity, "该单据已操作上交款确认，终端不能进行红冲；确实要红冲，请联系后台管理人员操作。");
                        return false;
                    }
                    return true;
                default:
                    // Any other code refuses and shows the server's name text as the message.
                    UiHelper.showMessage(activity, mSettings2.name);
                    return false;
            }

        } catch (Exception e) {
            String strMess = e.getMessage();
            // A host-lookup failure gets a fixed no-network message. Any other exception has its
            // own message appended instead, and both cases refuse the reversal.
            if (strMess != null && strMess.contains("UnknownHostException")) {
                strMess = "获取单据状态异常：网络状态不可用或网络差，无法获得单据状态，单据不允许红冲";
            } else {
                strMess = ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("获取单据状态异常："));
            }
            UiHelper.dismissProgress();
            UiHelper.showMessage(activity, strMess);
            return false;
        }
    }

    /**
     * Choice 0 submits, choice 1 returns to the stored order record fragment, and any other value
     * does nothing.
     */
    public void onSaveChoice(int saveChoice) {
        switch (saveChoice) {
            case 0:
                submitRedFlush();
                break;
            case 1:
                BaseFragment baseFragment = AppConfig.orderRecord;
                activity.showFragment(baseFragment, true);
                break;
        }
    }

    /**
     * Choice 0 reruns the whole confirm-and-check flow on the cached orderRow.
     */
    public void onRetryChoice(int retryChoice) {
        switch (retryChoice) {
            case 0:
                confirmRedFlush(orderRow);
                break;
            case 1:
                BaseFragment baseFragment = AppConfig.orderRecord;
                activity.showFragment(baseFragment, true);
                break;
        }
    }

    /**
     * 红冲完成后的提示信息
     */
    public final String getRedFlushMessage(UUID hhdid) {
        String ret = "";
        String sql = "SELECT SKJE FROM XS_HHDD WHERE ID = '" + hhdid.toString() + "'";

        BigDecimal skje = DbUtils.queryDecimal(sql, null);
        // Only a positive card amount yields text. For example, SKJE 12.50 gives "刷卡金额12.50已经红冲。"
        // (card amount 12.50 reversed). Zero or below returns "", which callers treat as nothing
        // to show.
        if (skje.compareTo(BigDecimal.ZERO) > 0) {
            ret = String.format("刷卡金额%s已经红冲。", skje.toPlainString());
        }
        return ret;
    }

    /**
     * 获取订单信息
     */
    public void loadOrderDetail(final ObservableEmitter source) throws Exception {
        List<Map<String, String>> params = new ArrayList<Map<String, String>>();
        Map<String, String> sourceGuidMap = new HashMap<>();
        // ValueHelper.putUuidMapAndList fills params with orderId under the key hhddzbid.
        ValueHelper.putUuidMapAndList(orderId, sourceGuidMap, "hhddzbid", params, sourceGuidMap);
        String paramsJson = JsonUtil.toJson(params);
        ArchiveDownloader archiveDownloader = new ArchiveDownloader();

        Settings2 mSettings2 = archiveDownloader.requestWithTimeout("get_xs_hhdd_info", DesUtils.encrypt(paramsJson, DesUtils.KEY));
        // On code 0 the ResultSet is emitted and the stream completed. Otherwise one error
        // carrying the server's name text is sent, and network exceptions propagate to the caller
        // through throws.
        if (mSettings2.code == 0) {
            ResultSet resultSet = mSettings2.source;
            ObservableEmitter emitter = source;
            emitter.onNext(resultSet);
            emitter.onComplete();
        } else {
            Throwable e = new Throwable(mSettings2.name);
            source.onError(e);
        }
    }

    public final void bindOrderData(Table data) {
        // Null or empty data leaves everything as is, and only the first row is read.
        if (data != null && data.getRowCount() > 0) {
            Row mRow = data.getRow(0);
            // orderRow and its table are built only on the first bind. Later binds refresh the
            // views but keep the cached identity fields.
            if (orderRow == null) {
                if (mMasterTable == null) {
                    mMasterTable = new Table();
                    mMasterTable.addField("ID");
                    mMasterTable.addField("HCDID");
                    mMasterTable.addField("KHID");
                    mMasterTable.addField("YWYID");
                    mMasterTable.addField("BZ");
                    mMasterTable.addField("HCBZ");
                    mMasterTable.addField("RQ"); // 订单日期，用于判断是否当天单据
                }

                orderRow = mMasterTable.newRow();
                orderRow.setUuid("ID", mRow.getUuid(mRow.table.getFieldIndex("ID")));
                orderRow.setUuid("HCDID", mRow.getUuid(mRow.table.getFieldIndex("HCDID")));

                orderRow.setUuid("KHID", mRow.getUuid(mRow.table.getFieldIndex("KHID")));
                orderRow.setUuid("YWYID", mRow.getUuid(mRow.table.getFieldIndex("YWYID")));
                orderRow.values[orderRow.table.getFieldIndex("BZ")] = mRow.getString(mRow.table.getFieldIndex("BZ"));
                // HCBZ is stored as an empty string, and RQ is copied as text so confirmRedFlush
                // can compare the date.
                orderRow.values[orderRow.table.getFieldIndex("HCBZ")] = "";

                String rq = mRow.getString(mRow.table.getFieldIndex("RQ"));
                orderRow.values[orderRow.table.getFieldIndex("RQ")] = rq;
            }

            final String khms = mRow.getString(mRow.table.getFieldIndex("hhbh"));
            if (TextUtils.isEmpty(khms)) {
                // Views hidden here are not made visible again by this method, so a later bind
                // with a value still leaves them hidden.
                orderNoView.setVisibility(View.GONE);
            } else {
                orderNoView.setText(khms);
            }

            ValueHelper.setViewFromField(mRow.table, "khmc", mRow, customerView);
            // The three money fields share the same formatScaledPlain arguments.
            amountView.setText(ValueHelper.formatScaledPlain(mRow, mRow.table.getFieldIndex("zje"), -1, 2, 4));

            receivableView.setText(ValueHelper.formatScaledPlain(mRow, mRow.table.getFieldIndex("ysk"), -1, 2, 4));
            unpaidView.setText(ValueHelper.formatScaledPlain(mRow, mRow.table.getFieldIndex("yisk"), -1, 2, 4));

            String bz = mRow.getString(mRow.table.getFieldIndex("bz"));
            if (TextUtils.isEmpty(bz)) {
                remarkView.setVisibility(View.GONE);
            } else {
                remarkView.setText(bz);
            }

            String mSBillAddress = mRow.getString(mRow.table.getFieldIndex("xxdz"));
            String mAddressStr;
            if (TextUtils.isEmpty(mSBillAddress)) {
                // A missing address shows a fixed placeholder ("no customer address information")
                // instead of blank text.
                mAddressStr = "没有客户地址信息";
            } else {
                mAddressStr = mSBillAddress;
            }
            addressView.setText(mAddressStr);
        }
    }

    public static HistoryOrderDetailsFragment2 newInstance() {
        return new HistoryOrderDetailsFragment2();
    }

    public void submitRedFlush() {
        UiHelper.showMessageRes(activity, R.string.msg_djfz);

        final BaseFragment baseFragment = ProductSelectionFragment.newInstance();
        // The "2|orderId" form tells product selection to edit an existing order, unlike the
        // "1|..." form built after a reversal.
        baseFragment.pendingData = ValueHelper.newBuilder("2|").append(orderId).toString(); //2|hhid

        String queryOrderInfoSql = "SELECT 1 FROM XS_HHDD WHERE ID = ? ";

        boolean ret = DbUtils.queryBoolean(queryOrderInfoSql, new String[]{orderId.toString()});

        // The order is saved from mMasterTableSet only when no local XS_HHDD row has this ID. If
        // the save fails, the message is shown and navigation is skipped.
        if (!ret) {
            try {
                SalesRepository.saveReturnOrder(mMasterTableSet);
            } catch (Exception e) {
                UiHelper.showMessage(activity, e.getMessage());
                return;
            }
        }

        activity.showFragment(baseFragment, true);
    }

}
