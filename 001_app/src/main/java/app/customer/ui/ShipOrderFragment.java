/*
 * Runs the shipping step for a batch of orders on one screen. A main-looper handler turns message
 * codes into UI actions. startShipping(true) posts code 6, which sets submitPending and walks the
 * orders through checkNextOrder. Each order still without an outbound warehouse, apart from ZDTHDD
 * orders, opens a picker through code 3 after a 500 ms delay. When the walk ends, queryTotals
 * loads two summary texts (code 4 shows them, code 5 shows an error) and the pending submit calls
 * requestServer. Server results come back as codes 0 or 1, and a success goes to printOrders.
 * printOrders stores and optionally prints the two returned documents, then closes the screen.
 */
package app.customer.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;

import androidx.fragment.app.FragmentManager;
import d.t.JsonUtil;

import app.checkout.on.DeliveryOrderFragment;
import app.config.AppConfig;
import app.config.OrderType2;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.CustomerPickerFragment;
import app.ui.dialog.SelectListFragment;
import app.ui.list.ProgressStatsView;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ShipOrderFragment extends BaseFragment {
    public TextView hintTextView;
    public boolean submitting;


    /**
     * Warehouse records used as the picker's data source when an order needs an outbound
     * warehouse.
     */
    public Table orderData;//仓库档案
    public TextView headerText;//头


    public TextView infoText;
    public RadioGroup typeGroup;
    public RadioGroup countGroup;
    public TextView hintText;
    public ProgressStatsView progressStatsFirst, progressStatsSecond;
    public TextView footerText;
    public TextView amountText;
    public StatisticsQuantityView quantityView;
    public TextView errorView;
    public Button submitButton;
    public FrameLayout contentLayout;
    public TextView contentView;
    public TextView contentViewB;
    /**
     * The orders being shipped; row values for fhckid are filled in place by assignWarehouse and
     * read by requestServer.
     */
    public List<Row> orderList = null;
    public double totalAmount = 0, totalWeight = 0, totalVolume = 0, totalQuantity = 0, totalPrice = 0, totalDiscount = 0;
    /**
     * Cached summary texts; queryTotals skips its two server calls once both are non-empty.
     */
    public String contentTextA = "", contentTextB = "";
    public boolean busy = false;
    /**
     * Every UI update from the flow goes through this main-looper handler. Messages that arrive
     * while the fragment is not visible are dropped, so a picker or dialog never opens over
     * another screen.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (!ShipOrderFragment.this.isVisible()) {
                return;
            }
            switch (msg.what) {
                // Result of the first submit, which uses action ps_check_ddph_jckc. Code 0 prints;
                // code 1 asks to continue and resubmits with ps_ddph_ph so its reply comes back as
                // message 1; code 2 only allows closing the screen; anything else shows the server
                // text.
                case 0: {
                    final Settings2 result = (Settings2) msg.obj;
                    if (result.code == 0) {
                        UiHelper.showToast("配货成功！");
                        printOrders(result.source);
                    } else if (result.code == 1) {
                        // Re-enabled here because the user may cancel the dialog and needs to be
                        // able to submit again.
                        submitButton.setEnabled(true);
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        builder.title = "提示";
                        builder.message = result.name;
                        builder.positiveText = "继续";
                        builder.negativeText = "取消";
                        builder.cancelable = false;
                        builder.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean okPressed) {
                                if (okPressed) {
                                    UiHelper.showLoading(activity, "提示", "正在提交...");
                                    requestServer("ps_ddph_ph", 1);
                                }
                            }
                        };
                        builder.show();
                    } else if (result.code == 2) {
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        builder.title = "提示";
                        builder.message = result.name;
                        builder.positiveText = "确定";
                        builder.negativeText = null;
                        builder.cancelable = false;
                        builder.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean okPressed) {
                                activity.popFragment(true, null, true);
                            }
                        };
                        builder.show();
                    } else {
                        UiHelper.showMessage(activity, result.name);
                    }
                    break;
                }
                // Result of the second submit. Code 2 shows the server text but still prints once
                // the dialog is closed, since the listener ignores which button was pressed.
                case 1: {
                    final Settings2 result = (Settings2) msg.obj;
                    if (result.code == 0) {
                        UiHelper.showToast("配货成功！");
                        printOrders(result.source);
                    } else if (result.code == 2) {
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                        builder.title = "提示";
                        builder.cancelable = false;
                        builder.message = result.name;
                        builder.positiveText = "确定";
                        builder.listener = new ConfirmDialog.ConfirmListener() {
                            @Override
                            public void onConfirm(boolean okPressed) {
                                printOrders(result.source);
                            }
                        };
                        builder.show();
                    } else {
                        UiHelper.showMessage(activity, result.name);
                    }
                    break;
                }
                // Network failure from requestServer: the submit button is enabled again and the
                // exception message is shown.
                case 2: {
                    submitButton.setEnabled(true);
                    UiHelper.showMessage(activity, msg.obj.toString());
                    break;
                }
                case 3: {
                    // msg.obj carries the order index posted by checkNextOrder. The picker
                    // callback closes over both the row and that index, so the walk resumes at
                    // index + 1.
                    final int index = (int) msg.obj;
                    final Row row = orderList.get(index);
                    final SelectListFragment chooser = CustomerPickerFragment.newInstance();
                    chooser.dataSource = orderData;
                    chooser.setCancelable(true);
                    final FragmentManager fragmentManager = getFragmentManager();

                    StringBuilder titleBuilder = new StringBuilder(128);
                    titleBuilder.append("请选择 ");
                    titleBuilder.append(row.getString(row.table.getFieldIndex("ddbh")));
                    titleBuilder.append(" 订单出库仓库");
                    final String title = titleBuilder.toString();
                    chooser.callback = new CustomerPickerFragment.ResultCallback() {
                        @Override
                        public void onResult(final Row result) {
                            assignWarehouse(row, index, result);
                        }
                    };
                    chooser.cancelListener = new CustomerPickerFragment.CancelListener() {
                        @Override
                        public void onCancel() {
                            onWarehouseCancelled();
                        }
                    };
                    chooser.title = title;
                    chooser.show(fragmentManager, null);
                    break;
                }
                case 4: {

                    // Shows the loaded summaries; the {打印次数} placeholder becomes a plain line
                    // break for on-screen display.
                    contentLayout.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.GONE);
                    contentView.setText(contentTextA.replace("{打印次数}", "\r\n"));
                    contentViewB.setText(contentTextB.replace("{打印次数}", "\r\n"));
                    break;
                }
                case 5: {

                    errorView.setVisibility(View.VISIBLE);

                    errorView.setText("加载出错，点击重新加载");
                    break;
                }
                case 6: {
                    // Marks that a submit must follow once every order has a warehouse, then
                    // starts the walk from the first order.
                    submitPending = true;
                    checkNextOrder(0);
                    break;
                }
            }
        }
    };
    public int requestCount = 0;
    /**
     * Set only by message 6 and cleared once used, so walks that are not followed by a submit
     * never send one.
     */
    private boolean submitPending = false;


    /**
     * Recursive walk over orderList. Orders with a non-empty fhckid, or whose ddlx equals
     * OrderType2.ZDTHDD.code, are skipped. The first other order posts message 3 and the walk
     * stops until the picker answers. For example, with three orders where only the second lacks a
     * warehouse, index 0 skips to 1, which posts 3, and the picker result resumes at 2 and then 3.
     * At the end it loads the totals and, if requested, submits.
     */
    public void checkNextOrder(int index) {
        if (index >= orderList.size()) {
            queryTotals(orderList);
            if (submitPending) {
                submitPending = false;
                UiHelper.showLoading(activity, "提示", "正在提交...");
                requestServer("ps_check_ddph_jckc", 0);
            }
            return;
        }
        Row row = orderList.get(index);
        UUID warehouseId = row.getUuid(row.table.getFieldIndex("fhckid"));
        if (!warehouseId.equals(GuidHelper.emptyGuid())) {
            // 已设置过出库仓库
            checkNextOrder(index + 1);
        } else if (row.getInt(row.table.getFieldIndex("ddlx")) == OrderType2.ZDTHDD.code) {
            checkNextOrder(index + 1);
        } else {
            handler.sendMessageDelayed(handler.obtainMessage(3, index), 500);
        }
    }

    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }


    /**
     * A null result ends the walk without moving on, leaving the screen waiting. Otherwise the
     * picked record's id is written into the order's fhckid value and a toast names the order and
     * the warehouse.
     */
    public void assignWarehouse(Row orderRow, int index, Row result) {
        if (result != null) {
            String warehouseId = result.getString(result.table.getFieldIndex("id"));
            orderRow.values[orderRow.table.getFieldIndex("fhckid")] = warehouseId;
            StringBuilder message = new StringBuilder(256);
            message.append(orderRow.getString(orderRow.table.getFieldIndex("ddbh")));
            message.append(" 设置订单出库仓库为：");
            message.append(result.getString(result.table.getFieldIndex("bjmc")));
            UiHelper.showToast(message.toString());
            checkNextOrder(index + 1);
        }
    }


    /**
     * Cancelling any single picker drops all queued handler messages and leaves the screen, so the
     * batch is never part-assigned and submitted.
     */
    public void onWarehouseCancelled() {
        UiHelper.showToast("设置仓库已取消");
        handler.removeCallbacksAndMessages(null);
        activity.popFragment(false, null, true);
    }


    /**
     * Builds one JSON entry per order with its id, its chosen warehouse and the session's user
     * ids, encrypts it with DesUtils, and calls two summary actions in turn. A non-zero code from
     * either call raises an exception, so message 5 is sent and message 4 is never sent. Both
     * texts are stored before message 4 is posted.
     */
    public void queryTotals(List<Row> orders) {
        if (!contentTextA.isEmpty() && !contentTextB.isEmpty()) {
            return;
        }
        List<Map<String, String>> ids = new ArrayList<Map<String, String>>();
        for (Row orderRow : orders) {
            Map<String, String> idEntry = new HashMap<String, String>();
            idEntry.put("ddzbid", orderRow.getString(orderRow.table.getFieldIndex("id")));
            idEntry.put("ckckid", orderRow.getString(orderRow.table.getFieldIndex("fhckid")));
            idEntry.put("clid", UserSession.loginUserId.toString());
            idEntry.put("yhid", UserSession.userId.toString());
            idEntry.put("psywyid", UserSession.salesmanGuid.toString());
            ids.add(idEntry);
        }
        String json = JsonUtil.toJson(ids);
        try {
            Settings2 result = new ArchiveDownloader()
                    .requestWithTimeout("ps_query_zhuangchedan_cangkuhuizong",
                            DesUtils.encrypt(json, DesUtils.KEY));
            if (result.code != 0) {
                throw new Exception(result.name);
            }
            contentTextA = result.name;
            result = new ArchiveDownloader()
                    .requestWithTimeout("ps_query_zhuangchedan_kehuhuizong",
                            DesUtils.encrypt(json, DesUtils.KEY));
            if (result.code != 0) {
                throw new Exception(result.name);
            }
            contentTextB = result.name;
            handler.sendEmptyMessage(4);
        } catch (Exception e) {
            handler.sendEmptyMessage(5);//查询失败
        }
    }

    public void printOrders(ResultSet resultSet) {
        DeliveryOrderFragment.needsReload = true;
        // An empty or missing result set still sets needsReload, then shows a message and closes
        // the screen.
        if (resultSet == null || resultSet.getTableCount() <= 0) {
            UiHelper.showMessage(activity, "没有装车单可供打印。");
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.popFragment(true, null, true);
                }
            });
            return;
        }
        Table allTable = resultSet.getTable(0);
        // The checked position in countGroup is used directly as the copy count, so position 0
        // stores the records with flag 1 and prints nothing.
        final int printNum = JsonUtil.getCheckedIndex(countGroup);
        UUID djid = GuidHelper.generateGuidNow();
        // Row 0 holds the first document and row 1 the second; both are read from the first table
        // of the result set.
        Row oneTable = allTable.getRow(0);
        Row TwoTable = allTable.getRow(1);
        String content = oneTable.getString(oneTable.table.getFieldIndex("message"));
        String contentB = TwoTable.getString(TwoTable.table.getFieldIndex("message"));
        //统一换行符为\r\n
        if (!content.contains("\r\n")) {
            content = content.replaceAll("\n", "\r\n");
        }
        if (!contentB.contains("\r\n")) {
            contentB = contentB.replaceAll("\n", "\r\n");
        }
        // Both documents are saved under the same new djid with type 装车单, and the flag is 2 when
        // copies will be printed, otherwise 1.
        SalesQueries.insertDjnrRecord(
                GuidHelper.emptyGuid(), oneTable.getString(oneTable.table.getFieldIndex("title")),
                content, "装车单", (printNum > 0 ? 2 : 1), "", djid);
        SalesQueries.insertDjnrRecord(
                GuidHelper.emptyGuid(), TwoTable.getString(TwoTable.table.getFieldIndex("title")),
                contentB, "装车单", (printNum > 0 ? 2 : 1), "", djid);
        //记录打印份数
        if (!String.valueOf(printNum).equals(AppConfig.getPrintNum())) {
            AppConfig.setPrintNum(String.valueOf(printNum));
        }
        if (printNum > 0) {
            UiHelper.showLoading(activity, "提示", "正在打印...");
            String printContent = "";
            // Prints the first document when typeGroup's first option is checked, otherwise the
            // second. The placeholder is replaced by the current time and a first-print note, and
            // the whole printout is sent printNum times.
            if (JsonUtil.getCheckedIndex(typeGroup) == 0) {
                printContent = content;
            } else {
                printContent = contentB;
            }
            try {
                PrintQueue.reset();
                UiHelper.showPrintJob(activity, printContent.replace("{打印次数}", "打印时间：" + DateUtils.getNowDateTime() + "  第1次打印\r\n"), AppConfig.getPrinterMac(), true, printNum, false);
            } catch (Exception error) {
                UiHelper.showMessage(activity, "打印失败！" + error.getMessage());
            } finally {
                UiHelper.dismissProgress();
            }
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The screen closes with result 1 whether or not printing succeeded, since print
                // errors are caught above.
                activity.popFragment(true, 1, true);
            }
        });
    }


    /**
     * requestCount works as a re-entry guard: while one call is running, a second call increments
     * the counter and returns at once, and the first call's finally resets it to 0. The payload is
     * built the same way as in queryTotals, except the order id is read from field ID. The reply
     * goes back through the handler as successWhat, or as code 2 with the exception message.
     */
    public void requestServer(final String action, final int successWhat) {
        ++this.requestCount;
        if (this.requestCount > 1) {
            return;
        }

        List<Map<String, String>> ds = new ArrayList<Map<String, String>>();
        for (Row orderRow : orderList) {
            Map<String, String> idEntry = new HashMap<String, String>();
            idEntry.put("ddzbid", orderRow.getString(orderRow.table.getFieldIndex("ID")));
            idEntry.put("ckckid", orderRow.getString(orderRow.table.getFieldIndex("fhckid")));
            idEntry.put("clid", UserSession.loginUserId.toString());
            idEntry.put("yhid", UserSession.userId.toString());
            idEntry.put("psywyid", UserSession.salesmanGuid.toString());
            ds.add(idEntry);
        }
        String json = JsonUtil.toJson(ds);
        final Message message = this.handler.obtainMessage();

        try {
            Settings2 result = new ArchiveDownloader()
                    .requestWithTimeout(action, DesUtils.encrypt(json, DesUtils.KEY));
            message.what = successWhat;
            message.obj = result;

            message.sendToTarget();
        } catch (Exception e) {
            message.what = 2;
            message.obj = e.getMessage();

            message.sendToTarget();
        } finally {
            // Runs on success and failure alike, so the guard, the busy flag and the loading
            // dialog are always cleared.
            this.busy = false;
            this.requestCount = 0;
            UiHelper.dismissProgress();
        }
    }

    public static OrderAllocateFragment newInstance() {
        return new OrderAllocateFragment();
    }


    public void onTypeChanged(RadioGroup group, int checkedId) {

        // The two content views are mutually exclusive and follow typeGroup's first option,
        // matching which document printOrders will send.
        if (JsonUtil.getCheckedIndex(typeGroup) == 0) {
            contentView.setVisibility(View.VISIBLE);
            contentViewB.setVisibility(View.GONE);
        } else {
            contentView.setVisibility(View.GONE);
            contentViewB.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A declined confirmation only clears busy; nothing is submitted.
     */
    public void startShipping(boolean confirmed) {
        if (confirmed) {
            handler.sendEmptyMessage(6);
        } else {
            busy = false;
        }
    }
}
