/*
 * Shows locally stored sales records that still need uploading, and uploads them, on a screen with
 * two tabs switched by a radio group. The data tab lists one group per record category with its
 * pending count and can upload every category in one pass. The file tab starts or stops the shared
 * UploadManager. loadSummary fills the expandable list: group i is row i of the summary table and
 * its children are table i of a parallel list, and the total pending count goes on badge 0.
 * Long-press keys and the mode set in onCheckedChanged decide whether uploadFiles and stopUpload
 * act on records or on files. UploadHandler messages refresh the file list, whose size goes on
 * badge 1.
 */
package app.customer.ui;

import app.util2.DeviceUtils;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import app.adapter.ProductItemAdapter;
import app.adapter.UploadListAdapter;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.SyncManager;
import app.scanner.KeyCodeMap;
import app.sales.query.UploadManager;
import app.ui.dialog.ListDialogFragment;
import app.ui.list.BadgeView;
import app.util.Logger2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;
import com.ixrilor.fenxiao.application.CurrentApplication;

import java.util.ArrayList;
import java.util.List;

public class ListFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener {
    /**
     * Holds the group table and child tables that loadSummary assigns; collapseOthers and
     * onGroupClick both read them.
     */
    public UploadListAdapter adapter;
    public LinearLayout syncLayout, uploadLayout;
    public TextView primaryText, secondaryText;
    public Button primaryButton, secondaryButton;
    public RadioGroup tabGroup;
    /**
     * 0 means the data tab and 1 the file tab. The initial -1, before any tab is picked, takes the
     * file branch in uploadFiles and stopUpload because they only test for 0.
     */
    public int mode = -1;
    /**
     * Index 0 shows the pending record total and index 1 the pending file count. Both entries must
     * be assigned before setBadgeCount runs, since it dereferences them without a check.
     */
    public BadgeView[] badges = new BadgeView[2];

    @Override
    public void onKeyLongPress(int keyCode, KeyEvent event) {
        // When an application config exists, the raw key code is translated through it first;
        // otherwise the raw code is used unchanged.
        int key = CurrentApplication.config == null ? keyCode : CurrentApplication.config.translateKey(keyCode, event);
        // 按键在 KeyCodeMap 中的序号
        switch (KeyCodeMap.fromCode(key).ordinal()) {
            case 33:
                activity.navigate(false, null, true);
                break;
            case 37: {
                // 上传文件
                uploadFiles();
                break;
            }
            case 38: {
                stopUpload();
                break;
            }
        }
    }

    /**
     * Collapses every expanded group except the given one, leaving at most that one open. It loops
     * over adapter.groupData, so loadSummary must have set that table first.
     */
    public void collapseOthers(int groupPosition) {
        for (int i = 0; i < adapter.groupData.getRowCount(); i++) {
            if (i == groupPosition) {
                continue;
            }
            if (expandableList.isGroupExpanded(i)) {
                expandableList.collapseGroup(i);
            }
        }
    }

    /**
     * 现金日报加载标识
     */
    public String loadFlag = "";

    @Override
    public void reloadData() {
        // The progress dialog is dismissed right after the refresh fragment is shown, so the
        // loading message appears only briefly.
        activity.navigate(true, null, true);
        if (loadFlag.equals("false")) {
            //现金日报加载中
            UiHelper.showLoading(activity,
                    "现金日报", "现金日报加载中,请稍候...");
            RefreshFragment refreshFragment = RefreshFragment.newInstance();
            activity.showFragment(refreshFragment, false);
            UiHelper.dismissProgress();
        }
    }

    public ListView resultList;
    public ProductItemAdapter resultAdapter;
    public ScrollView scrollView;

    public ExpandableListView expandableList;
    public UploadHandler handler = null;

    /**
     * Queries every category up front, including the ones that KuGuan mode leaves out of the list.
     */
    public void loadSummary() {
        ArrayList<Table> arrayList = new ArrayList<>();
        //销售数据
        Table dt = SalesQueries.queryCheckoutRecords(UserSession.salesmanGuid);
        //换货数据
        Table dt1 = SalesQueries.getShipmentOrders(UserSession.salesmanGuid);
        //订单数据
        Table dt2 = SalesQueries.getOrderSummary(UserSession.salesmanGuid);
        //考勤数据
        Table dt3 = SalesQueries.getSalesmanRecords(UserSession.salesmanGuid);
        //拜访数据
        Table dt4 = SalesQueries.getSalesmanOrders(UserSession.salesmanGuid);
        //要货单汇总信息
        Table dt5 = SalesQueries.getMoveSummary(UserSession.salesmanGuid);
        //日志信息
        Table dt6 = SalesQueries.queryPendingSysLogs(0);
        //GPS信息
        Table dt7 = SalesQueries.getUnuploadedGps(UserSession.salesmanGuid, 0);
        //定位数据
        Table dt8 = SalesQueries.getPendingUploadPositions();
        //新增客户资料
        Table dt9 = DbUtils.query("SELECT khmc, spkh as CKLXMC, '' HJJE FROM XS_KHDATemp WHERE SFSC = 0").getTable(0);
        //收款单数据总数
        Table dt10 = SalesQueries.getReceivableSummaries();
        //订还货数据
        Table dt11 = DbUtils.query("select B.KHMC, '订还货' CKLXMC, A.ZJE HJJE from xs_hhdd A left JOIN XS_KHDA B ON A.KHID = B.ID  where A.sfsc <> 1").getTable(0);
        //库存盘点单
        Table dt12 = SalesQueries.getStocktakeSummary(UserSession.salesmanGuid);
        //客户盘点单
        Table dt13 = SalesQueries.getKhpdSummary(UserSession.salesmanGuid);

        // Builds the group table with three string columns, read by position in buildRow and by
        // name in the badge total.
        ResultSet resultSet = new ResultSet();
        Table table = new Table();
        table.name = "dt1";
        resultSet.addTable(table);
        table.addField("Name", ColumnType.String);
        table.addField("UploadNum", ColumnType.String);
        table.addField("SuccessNum", ColumnType.String);
        // Outside KuGuan delivery mode, seven sales-side categories come first. In KuGuan mode the
        // list starts at the stocktake group. Every addRow here has a matching arrayList.add,
        // which keeps group i paired with child table i.
        if (UserSession.currentSaleType != DeliveryMode.KuGuan) {
            arrayList.add(dt);//销售数据
            table.addRow(buildRow("销售数据", String.valueOf(dt.getRowCount()), "2", table));
            arrayList.add(dt2);//订单数据
            table.addRow(buildRow("订单数据", String.valueOf(dt2.getRowCount()), "2", table));

            arrayList.add(dt11);//订还货数据
            table.addRow(buildRow("订还货数据", String.valueOf(dt11.getRowCount()), "2", table));

            arrayList.add(dt10);//收款单数据
            table.addRow(buildRow("收付款数据", String.valueOf(dt10.getRowCount()), "2", table));
            arrayList.add(dt1);//换货数据
            table.addRow(buildRow("换货数据", String.valueOf(dt1.getRowCount()), "2", table));
            arrayList.add(dt9);//新增客户数据
            table.addRow(buildRow("新增客户数据",
                    String.valueOf(dt9.getRowCount()), "2", table));
            arrayList.add(dt5);//要货数据
            table.addRow(buildRow("要货数据",
                    String.valueOf(dt5.getRowCount()), "2", table));

        }
        arrayList.add(dt12);//库盘点数据
        table.addRow(buildRow("库存盘点单",
                String.valueOf(dt12.getRowCount()), "2", table));

        arrayList.add(dt13);//客盘点数据
        table.addRow(buildRow("客户盘点单",
                String.valueOf(dt13.getRowCount()), "2", table));

        // For agreements, signatures, receipt content and ticket numbers, the count comes from a
        // direct count(*) query and the child table is new and empty. These groups therefore show
        // a number but no child rows.
        Table dt14 = new Table();
        arrayList.add(dt14);
        table.addRow(buildRow("陈列协议", String.valueOf(DbUtils.queryIntValue(
                "select count(*) a from xy_clxy where sfsc = '0'")), "2", table));//协议数据
        Table dt15 = new Table();
        arrayList.add(dt15);
        table.addRow(buildRow("协议检查", String.valueOf(DbUtils.queryIntValue(
                "select count(*) a from xy_xyjc where sfsc = '0'")), "2", table));//协议数据
        Table dt16 = new Table();
        arrayList.add(dt16);
        table.addRow(buildRow("协议返还计划执行", String.valueOf(DbUtils.queryIntValue(
                "select count(*) a from xy_fhjhzx where sfsc = '0'")), "2", table));//协议数据
        //查询所有未上传的电子签名数据
        Table dt17 = new Table();
        arrayList.add(dt17);
        table.addRow(buildRow("电子签名数据", String.valueOf(DbUtils.queryIntValue(
                "select count(*) as A from XS_DZQMTP where SFSC=0")), "2", table));
        //单据内容（小票）
        Table dt18 = new Table();
        arrayList.add(dt18);
        table.addRow(buildRow("单据内容", String.valueOf(DbUtils.queryIntValue(
                "select count(*) a from xs_djnr where sfsc = '0'")), "2", table));
        // The attendance, visit, location, log and GPS groups also get empty child tables, even
        // though their counts come from the tables queried above.
        arrayList.add(new Table());//考勤数据
        table.addRow(buildRow("考勤数据", String.valueOf(dt3.getRowCount()), "2", table));
        arrayList.add(new Table());//拜访数据
        table.addRow(buildRow("拜访数据", String.valueOf(dt4.getRowCount()), "2", table));
        //定位数据
        arrayList.add(new Table());
        table.addRow(buildRow("位置定位", String.valueOf(dt8.getRowCount()), "2", table));
        //票证通单号
        Table dt19 = new Table();
        arrayList.add(dt19);
        table.addRow(buildRow("票证通单号", String.valueOf(DbUtils.queryIntValue(
                "select count(*) from xs_pztdh where sfsc = '0'")), "2", table));

        arrayList.add(new Table());//日志数据
        table.addRow(buildRow("日志数据", String.valueOf(dt6.getRowCount()), "2", table));

        arrayList.add(new Table());//GPS数据
        table.addRow(buildRow("GPS数据", String.valueOf(dt7.getRowCount()), "2", table));
        adapter.groupData = resultSet.getTable(0);
        adapter.childDataList = arrayList;

        //计算总共的未提交数
        int count = 0;
        // Sums the UploadNum strings after parsing. For example, counts "3", "0" and "2" give a
        // total of 5 on badge 0.
        for (Row item : table.rows) {
            count += ConvertUtils.toInt(item.getString(item.table.getFieldIndex("UploadNum")));
        }
        setBadgeCount(count, 0);
        // The adapter is set only after groupData and childDataList are both assigned, so the list
        // is rebuilt from the new data.
        expandableList.setAdapter(adapter);
    }

    /**
     * Fills the row's values in field order (Name, UploadNum, SuccessNum) but does not add the
     * row; the caller passes it to addRow. In loadSummary, SuccessNum is always "2".
     */
    public final Row buildRow(String name, String uploadNum, String successNum, Table table) {
        Row row = table.newRow();
        row.setValue(0, name);
        row.setValue(1, uploadNum);
        row.setValue(2, successNum);
        return row;
    }

    /**
     * A count of zero or less hides the badge instead of showing "0".
     */
    public final void setBadgeCount(int count, int index) {
        if (count > 0) {
            badges[index].setText(count + "");
            badges[index].show();
        } else {
            badges[index].hide();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // WJSC shows the upload layout and sets mode 1. XSSC shows the sync layout and sets mode
        // 0. Any other id only shows a toast and leaves mode unchanged.
        switch (checkedId) {
            case R.id.rbtnWJSC:
                syncLayout.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.VISIBLE);
                mode = 1;
                primaryText.setText("开始");
                secondaryText.setText("停止");
                break;
            case R.id.rbtnXSSC:
                syncLayout.setVisibility(View.VISIBLE);
                uploadLayout.setVisibility(View.GONE);
                primaryText.setText("刷新");
                secondaryText.setText("上传");
                mode = 0;
                break;
            default:
                UiHelper.showToast("other");
                break;
        }
    }

    /**
     * Handles message 1 by notifying resultAdapter and message 2 by rebuilding the file list from
     * UploadManager.pendingUploads; other values are ignored.
     */
    public class UploadHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    resultAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    // 用待上传文件刷新列表
                    updateItemWithMessage();
                    break;
            }
        }
    }

    /**
     * 手动上传数据
     */
    public void uploadAll() {
        //数据上传
        UiHelper.showLoading(activity, "数据上传", "数据正在上传中...");
        try {
            try {
                // portFetched serves as a busy flag shared with SyncManager; if it is already set,
                // the automatic run is stopped before this manual one takes over.
                if (AppConfig.portFetched) {
                    UiHelper.showProgress("正在等待自动上传结束...");
                    SyncManager.stop();
                }
                AppConfig.portFetched = true;
                UiHelper.showProgress("正在创建网络连接...");
                try {
                    // Any failure here is ignored, so the upload goes ahead regardless.
                    SalesQueries.clearDeletedFlags();
                } catch (Exception ex) {
                }
                Table errorTable = new Table();
                errorTable.addField("type", ColumnType.String);
                errorTable.addField("message", ColumnType.String);
                try {
                    UiHelper.showProgress("正在上传新增客户数据...");
                    SalesQueries.uploadCustomerArchives();
                } catch (Exception e) {
                    addRecord(errorTable, "新增客户", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传订还货数据...");
                    SalesQueries.uploadDeliveryOrders(false);
                } catch (Exception e) {
                    addRecord(errorTable, "订还货", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传电子签名数据...");
                    SalesQueries.uploadDzqmtp();
                } catch (Exception e) {
                    addRecord(errorTable, "电子签名", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传销售数据...");
                    SalesQueries.processStockDocuments();
                } catch (Exception e) {
                    addRecord(errorTable, "销售", e.getMessage());
                }
                UiHelper.showProgress("正在上传订单数据...");
                try {
                    SalesQueries.uploadOrders(false);
                } catch (Exception e) {
                    addRecord(errorTable, "订单", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传考勤数据...");
                    SalesQueries.uploadAttendance();
                } catch (Exception e) {
                    addRecord(errorTable, "考勤", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传拜访数据...");
                    SalesQueries.syncPendingOrders(false);
                } catch (Exception e) {
                    addRecord(errorTable, "拜访", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传收付款数据...");
                    // This step and the next are both labelled 收付款, so errors from either one
                    // appear under the same type in the dialog.
                    SalesQueries.uploadDeletedReceipts(false);
                } catch (Exception e) {
                    addRecord(errorTable, "收付款", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传收付款数据...");
                    SalesQueries.uploadCollectionRecords(false);
                } catch (Exception e) {
                    addRecord(errorTable, "收付款", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传定位数据...");
                    SalesRepository.syncPendingPositions();
                } catch (Exception e) {
                    addRecord(errorTable, "定位", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传库存盘点数据...");
                    SalesQueries.uploadStockChecks(false);
                } catch (Exception e) {
                    addRecord(errorTable, "库存盘点", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传客户盘点数据...");
                    SalesQueries.uploadCustomerCheckRecords(false);
                } catch (Exception e) {
                    addRecord(errorTable, "客户盘点", e.getMessage());
                }
                // The next five steps also write a log entry on failure and set no progress text,
                // so the previous message stays on screen while they run.
                try {
                    SalesQueries.uploadClxy();
                } catch (Exception e) {
                    SalesQueries.writeLog("上传陈列数据出错", e.toString());
                    addRecord(errorTable, "陈列", e.getMessage());
                }
                try {
                    SalesQueries.uploadXyjc();
                } catch (Exception e) {
                    SalesQueries.writeLog("上传协议检查数据出错", e.toString());
                    addRecord(errorTable, "协议检查", e.getMessage());
                }
                try {
                    SalesQueries.uploadFhjhzxRecords(false);
                } catch (Exception e) {
                    SalesQueries.writeLog("上传协议返还执行记录出错", e.toString());
                    addRecord(errorTable, "协议返还记录", e.getMessage());
                }
                //上传单据内容（小票）
                try {
                    SalesQueries.uploadDocumentContents(false);
                } catch (Exception e) {
                    SalesQueries.writeLog("上传单据内容（小票）出错", e.toString());
                    addRecord(errorTable, "单据内容（小票）", e.getMessage());
                }
                try {
                    SalesQueries.uploadPztdhRecords(false);
                } catch (Exception e) {
                    SalesQueries.writeLog("上传票证通单号出错", e.toString());
                    addRecord(errorTable, "票证通单号", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传日志数据...");
                    SalesQueries.uploadSysLogs();
                } catch (Exception e) {
                    addRecord(errorTable, "日志", e.getMessage());
                }
                try {
                    UiHelper.showProgress("正在上传Gps数据...");
                    SalesQueries.uploadGpsData();
                } catch (Exception e) {
                    addRecord(errorTable, "GPS", e.getMessage());
                }
                // The completion toast appears even when errorTable has rows; showUploadError then
                // lists those rows.
                UiHelper.showToast("数据上传完成。");
                showUploadError(errorTable);
            } catch (Exception e) {
                try {
                    UiHelper.showProgress("上传失败！");
                    // 写错误日志
                    SalesQueries.writeLog("手工上传失败", UserSession.lastErrorMessage + "于" + DateUtils.now() + "手动上传数据异常,异常信息：" + e.toString());
                    UiHelper.showMessage(activity, "上传失败，错误信息：" + e.getMessage());
                } catch (Exception ex) {
                }
            }
        } finally {
            // The finally block resets portFetched even after a failure, so a later automatic or
            // manual upload is not treated as still busy.
            UiHelper.dismissProgress();
            AppConfig.portFetched = false;
        }
        try {
            SalesQueries.clearDeletedFlags();
        } catch (Exception ex) {
        }
        loadSummary();
        UiHelper.dismissProgress();
    }

    /**
     * Looks up the columns by name, so it works with any table that has "type" and "message"
     * fields.
     */
    public final void addRecord(Table table, String type, String message) {
        Row row = table.newRow();
        row.values[row.table.getFieldIndex("type")] = type;
        row.values[row.table.getFieldIndex("message")] = message;
        table.addRow(row);
    }

    /**
     * 刷新数据或开始文件上传
     */
    public void uploadFiles() {
        // Mode 0 re-queries the counts behind a loading dialog. Any other mode creates the
        // UploadManager instance on first use and starts it, but only when files are pending.
        if (mode == 0) {
            //查询中...
            UiHelper.showLoading(activity, "数据上传", "正在查询，请稍后...");
            loadSummary();
            UiHelper.dismissProgress();
        } else {
            if (UploadManager.pendingUploads.size() > 0) {
                if (UploadManager.instance == null) {
                    UploadManager.instance = new UploadManager();
                }
                UploadManager.instance.startUpload(false);
                getActivity();
                UiHelper.showToast("文件开始通过加密方式进行上传。");
            } else {
                getActivity();
                UiHelper.showToast("没有需要上传的文件信息。");
            }
        }
    }

    /**
     * 上传数据或停止文件上传
     */
    public void stopUpload() {
        // Mode 0 checks the network first and returns with a message if it is unavailable, before
        // uploading everything. Any other mode sets the stop flag only when an upload thread
        // exists, yet shows the "ended" toast either way.
        if (mode == 0) {
            //网络状态是否可用
            if (!DeviceUtils.isNetworkAvailable()) {
                UiHelper.showMessage(activity, "网络状态差，请稍候再试。");
                return;
            }
            uploadAll();
        } else {
            if (UploadManager.uploadThread != null) {
                UploadManager.stopped = true;
            }
            getActivity();
            UiHelper.showToast("文件上传结束。");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static listener so that UploadManager no longer refers to this fragment after
        // it is destroyed.
        UploadManager.listener = null;
    }

    /**
     * 上传错误显示
     */
    public void showUploadError(Table table) {
        try {
            if (table.getRowCount() > 0) {
                ListDialogFragment dialogFragment = ListDialogFragment.newInstance();
                dialogFragment.dataSet = table;
                dialogFragment.showNow(getFragmentManager(), "UpLoadErroeDialog");

                dialogFragment.getDialog().setCanceledOnTouchOutside(true);// 点击对话框外可关闭
            }
        } catch (Exception ex) {
            Logger2.errorWithTag("UploadErrorWindow", ex.getMessage());
        }
    }


    /**
     * Replaces the file list's contents with the pending uploads, or leaves it empty when there
     * are none, then shows their count on badge 1.
     */
    private void updateItemWithMessage() {
        ArrayAdapter<Row> adapter = resultAdapter;

        List<Row> items = UploadManager.pendingUploads;
        adapter.clear();
        if (items != null && items.size() > 0) {
            adapter.addAll(items);
        }

        setBadgeCount(UploadManager.pendingUploads.size(), 1);
    }

    /**
     * Returns true for a group whose child table has no rows, which marks the click as handled
     * when used as the group click listener, so the group does not expand. This applies, for
     * example, to every count-only category built with a new empty table.
     */
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return adapter.childDataList.get(groupPosition).getRowCount() <= 0;
    }

    /**
     * 创建上传页面实例
     */
    public static UploadDataFragment newInstance() {
        return new UploadDataFragment();
    }
}
