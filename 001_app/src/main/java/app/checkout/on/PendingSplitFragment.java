/*
 * Shows the pending orders for one selected date. First it loads a list keyed by ywyid. Then it
 * pages in the detail rows of the selected entry, and the user can check those rows to total their
 * volume, weight and quantities against vehicle capacity charts. The list, detail and calendar
 * loaders run on CurrentApplication.threadPool and share the loadTask field, and each one cancels
 * the task held there before it submits its own. Results come back to uiHandler by message code,
 * so table and view changes happen on the main thread. Search filters baseTable into filteredTable
 * through a debounced message, and the destroyed flag makes the handler drop results that arrive
 * after onDestroy.
 */
package app.checkout.on;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.PinnedSectionListView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.adapter.DetailListAdapter2;
import app.adapter.ItemActions;
import app.customer.ui.OrderEditFragment;
import app.config.OrderType2;
import app.config.SalesOrder;
import app.config.UserSession;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.list.ProgressStatsView;
import app.sales.query.ArchiveDownloader;
import app.sales.query.OrderDetailLoader;
import app.sales.query.OrderLoadCallback;
import app.sales.query.SaleOrderService;

import d.t.JsonUtil;


import java.math.BigDecimal;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

@SuppressLint("SetTextI18n")
public class PendingSplitFragment extends BaseFragment {

    /**
     * List table built by message 0. A null value makes refreshFromCache fetch the list again
     * instead of reusing it.
     */
    public Table pendingTable;
    /**
     * All detail rows loaded so far for the selected entry. It is the source that search filters,
     * and message 5 restores it.
     */
    public Table baseTable;
    /**
     * Sent as both ksrq and jsrq by the list and detail queries, so each request covers a single
     * day.
     */
    public Date selectedDate;
    public SuperSwipeRefreshLayout.OnPullRefreshListener refreshListener;
    /**
     * Shared by loadSalesmen, loadPendingPage and loadCalendarMarks. cancel(true) on a running
     * task may interrupt it, so starting any of these loaders can stop another.
     */
    public Future<Void> loadTask;
    public Button actionButton;
    /**
     * Gets true only when the list has more than one row.
     */
    public CountChangeListener countListener;
    public ListView listView;
    public PinnedSectionListView pinnedListView;
    public DetailListAdapter2 itemAdapter;
    public ItemActions rowAdapter;
    public SuperSwipeRefreshLayout refreshLayout;
    public TextView totalAmountText;
    public TextView totalWeightText;
    public StatisticsQuantityView statisticsView;
    public RadioGroup dateRadioGroup;
    public TextView dateText;
    public ProgressBar progressBar;
    public ProgressStatsView weightChart;
    public ProgressStatsView volumeChart;
    public View loadMoreView = null;
    public BigDecimal volumeCapacity = UserSession.getVehicleVolume();
    public BigDecimal weightCapacity = UserSession.getVehicleTonnage();
    public BigDecimal volumeBase = UserSession.getStockVolume();
    /**
     * Divided by 1000 at three decimal places, half up, the same way updateTotals scales each
     * cpzl, so both are added on one scale; for example, 2500 becomes 2.500.
     */
    public BigDecimal weightBase = UserSession.getStockWeight().divide(BigDecimal.valueOf(1000L), 3, BigDecimal.ROUND_HALF_UP);
    /**
     * Page last applied to the detail list. Load-more requests pageIndex + 1, and message 2
     * advances this field only when that page returned rows.
     */
    public int pageIndex = 1;
    public boolean hasLoaded = false;
    public String searchText = "";
    /**
     * Created by the first buildPendingRows call as an empty table with the same columns, then
     * refilled by filterBySearchText.
     */
    public Table filteredTable = null;
    public BigDecimal selectedVolume;
    /**
     * The chained assignment starts both totals at zero; updateTotals recomputes them from checked
     * rows.
     */
    public BigDecimal selectedWeight = selectedVolume = BigDecimal.ZERO;
    /**
     * When true, onLocateItem first looks for the order among rows already loaded before asking
     * the server.
     */
    public boolean locateOnSelect = false;
    // 使用handler更新页面
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // After onDestroy, late results from tasks still running are dropped without touching
            // the views.
            if (destroyed) {
                return;
            }
            switch (msg.what) {
                case 0: // 加载业务员完成
                    Settings2 response = (Settings2) msg.obj;
                    if (response.code == 0) {
                        Table resultTable = response.source.getTable(0);
                        // Copies the result into a new table and renames ddsl to hj and zje to
                        // hjje; ywyid, ywyxm and px keep their names.
                        Table pendingSalesmanTable = new Table();
                        pendingSalesmanTable.addField("ywyid");
                        pendingSalesmanTable.addField("ywyxm");
                        pendingSalesmanTable.addField("px");
                        pendingSalesmanTable.addField("hj");
                        pendingSalesmanTable.addField("hjje");
                        for (Row row : resultTable.rows) {
                            Row row2 = pendingSalesmanTable.newRow();
                            Object val = row.getValue(row.table.getFieldIndex("ywyid"));
                            row2.setValue(row2.table.getFieldIndex("ywyid"), val);

                            val = row.getValue(row.table.getFieldIndex("ywyxm"));
                            row2.setValue(row2.table.getFieldIndex("ywyxm"), val);

                            val = row.getValue(row.table.getFieldIndex("px"));
                            row2.setValue(row2.table.getFieldIndex("px"), val);

                            val = row.getValue(row.table.getFieldIndex("ddsl"));
                            row2.setValue(row2.table.getFieldIndex("hj"), val);

                            val = row.getValue(row.table.getFieldIndex("zje"));
                            row2.setValue(row2.table.getFieldIndex("hjje"), val);

                            pendingSalesmanTable.addRow(row2);
                        }
                        pendingTable = pendingSalesmanTable;
                        itemAdapter.setRowSet(pendingTable);
                        if (countListener != null) {
                            countListener.onCountChanged(pendingTable.getRowCount() > 1);
                        }
                        // Selecting row 0 starts the first detail page for that entry; an empty
                        // list clears the detail rows instead.
                        if (pendingTable != null && pendingTable.getRowCount() > 0) {
                            selectRow(0);
                        } else {
                            rowAdapter.clear();
                        }
                    } else {
                        String err = ValueHelper.builder("在线获取待分车数据异常：").append(response.name).toString();
                        showError(err);
                    }
                    break;
                case 1:    // 加载失败
                    // A null error text ends handling here, before the refresh indicators at the
                    // bottom are reset.
                    if (msg.obj == null) return;
                    String tmp = ValueHelper.builder("在线获取待分车数据异常：").append(msg.obj).toString();
                    showError(tmp);
                    break;
                case 2:    // 加载明细完成
                    Settings2 sresponse = (Settings2) msg.obj;
                    if (sresponse.code == 0) {
                        Table table = sresponse.source.getTable(0);
                        Bundle b = msg.getData();
                        boolean loadMore = b.getBoolean("loadMore");
                        // Decides between appending and replacing, using the flag that
                        // loadPendingPage put in the message bundle.
                        if (loadMore) {
                            // An empty extra page shows the footer and leaves pageIndex unchanged.
                            if (table.getRowCount() <= 0) {
                                UiHelper.showToast("没有更多数据了");
                                refreshLayout.showFooter(loadMoreView);
                            } else {
                                // For example, on page 1 the load-more request asks for page 2,
                                // and pageIndex becomes 2 only now that rows arrived; rowIds
                                // continue after the largest one present.
                                pageIndex++;
                                int startIdx = rowAdapter.data.getMaxLength("rowId") + 1;
                                Table appendTable = buildPendingRows(PendingSplitFragment.this, table, startIdx);
                                rowAdapter.setData(appendTable, true);
                            }
                        } else {
                            // A first page numbers its rowIds from 1 and replaces the current
                            // rows.
                            Table initialTable = buildPendingRows(PendingSplitFragment.this, table, 1);
                            rowAdapter.setData(initialTable, false);
                        }
                        // 更新基础表格
                        baseTable = rowAdapter.data;
                        updateTotals();
                        hasLoaded = true;
                    } else {
                        String err = ValueHelper.builder("在线获取待分车数据异常：").append(sresponse.name).toString();
                        showError(err);
                    }
                    break;
                case 3:
                    // Pull refresh stays off while a filter is shown and is turned back on by
                    // message 5.
                    refreshLayout.setEnabled(false);
                    String queryText = (String) msg.obj;
                    filterBySearchText(queryText);
                    if (filteredTable != null)
                        rowAdapter.setData(filteredTable, false);
                    break;
                case 5:
                    searchText = "";
                    rowAdapter.setData(baseTable, false);
                    refreshLayout.setEnabled(true);
                    break;
                case 7:
                    // Message 7 is posted from every loader's finally block. The bar is hidden
                    // only if no newer task has set isLoading again in the meantime.
                    if (!isLoading)
                        progressBar.setVisibility(View.GONE);
                    break;
                case 8:
                    loadSalesmen();
                    break;
            }
            // Reached by every case except a null error text and a destroyed fragment, so the
            // indicators stop after each other result.
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoadMore(false);
        }
    };
    public boolean refreshPending = false;
    /**
     * Keeps its last value when no button matches the checked id, so the date does not change
     * then.
     */
    public int selectedRadioIndex = -1;
    public CalendarPickerDialog calendarPanel = null;
    /**
     * Set around clearCheck in syncDateRadio so that onDateRangeChanged ignores the change event
     * it triggers.
     */
    public boolean ignoreRadioChange = false;
    public UUID selectedSalesmanId = GuidHelper.empty();
    /**
     * Written on a pool thread by the loaders and read on the main thread by message 7.
     */
    public boolean isLoading = false;
    public boolean destroyed = false;

    public interface CountChangeListener {
        void onCountChanged(boolean hasItems);
    }

    /**
     * 按选中日期同步单选按钮；日期不匹配任何按钮时取消所有选中。
     */
    public static void syncDateRadio(PendingSplitFragment fragment) {
        // Child indexes 0, 1 and 2 stand for yesterday, today and tomorrow, the same order
        // onDateRangeChanged uses. Each button is checked only if it is not already checked.
        boolean isToday = DateUtils.isSameDay(fragment.selectedDate, DateUtils.today());
        if (isToday) {
            RadioButton todayBtn = (RadioButton) fragment.dateRadioGroup.getChildAt(1);
            if (!todayBtn.isChecked()) JsonUtil.checkRadio(fragment.dateRadioGroup, 1);
        } else if (DateUtils.isSameDay(fragment.selectedDate, DateUtils.addDays(DateUtils.today(), -1))) {
            RadioButton yesterdayBtn = (RadioButton) fragment.dateRadioGroup.getChildAt(0);
            if (!yesterdayBtn.isChecked()) JsonUtil.checkRadio(fragment.dateRadioGroup, 0);
        } else if (DateUtils.isSameDay(fragment.selectedDate, DateUtils.addDays(DateUtils.today(), 1))) {
            RadioButton tomorrowBtn = (RadioButton) fragment.dateRadioGroup.getChildAt(2);
            if (!tomorrowBtn.isChecked()) JsonUtil.checkRadio(fragment.dateRadioGroup, 2);
        } else {
            // 日期不匹配，取消所有选中
            fragment.ignoreRadioChange = true;
            fragment.dateRadioGroup.clearCheck();
            fragment.ignoreRadioChange = false;
        }
    }

    /**
     * 选中指定行，更新适配器状态，并触发加载该业务员的明细数据
     */
    public void selectRow(int rowIndex) {
        // A negative index is ignored, so nothing is highlighted or loaded.
        if (rowIndex < 0) {
            return;
        }
        itemAdapter.selectedIndex = rowIndex;
        itemAdapter.notifyDataSetChanged();
        Row selectedRow = (Row) itemAdapter.getItem(rowIndex);
        // A missing row ends the method after the highlight, without starting a detail load.
        if (selectedRow == null)
            return;
        // This id becomes the key of every later page request, including load-more.
        selectedSalesmanId = selectedRow.getUuid(selectedRow.table.getFieldIndex("ywyid"));
        refreshLayout.reset();
        // A newly selected entry always starts again from the first page.
        pageIndex = 1;
        // 加载第一页明细
        loadPendingPage(selectedSalesmanId, false);
    }

    // 使用缓存更新适配器
    public final void refreshFromCache() {
        // With a cached list, the adapter is rebound and row 0 is selected again, which fetches
        // that row's first detail page again. Without a cache, both lists are cleared and the list
        // itself is fetched.
        if (pendingTable != null) {
            itemAdapter.rowSet = pendingTable;
            itemAdapter.clear();
            itemAdapter.addAll(pendingTable.rows);
            selectRow(0);
        } else {
            rowAdapter.clear();
            itemAdapter.clear();
            refreshLayout.setRefreshing(false);
            refreshLayout.setLoadMore(false);
            loadSalesmen();
        }
    }

    // 汇总已选中订单的体积、重量和数量，并更新图表
    public void updateTotals() {
        // No detail rows yet means nothing to total, and the labels keep their old text.
        Table table = rowAdapter.data;
        if (table == null) {
            return;
        }
        selectedVolume = BigDecimal.ZERO;
        selectedWeight = BigDecimal.ZERO;
        double ctnCount = 0.0;
        double packCount = 0.0;
        int unitCount = 0;
        for (Row row : table.rows) {
            // Skips rows whose ddlx equals OrderType2.ZDTHDD.code and rows that are not checked.
            if (row.getInt(row.table.getFieldIndex("ddlx")) == OrderType2.ZDTHDD.code
                    || !row.getBoolean("isChecked"))
                continue;
            // Rows whose ID is GuidHelper.emptyGuid() add nothing to the totals.
            if (row.getUuid(row.table.getFieldIndex("ID")).equals(GuidHelper.emptyGuid()))
                continue;
            selectedVolume = selectedVolume.add(row.getDecimal(row.table.getFieldIndex("cprj"), -1));    // 总体积
            // Each cpzl is divided by 1000 to three places before adding; for example, rows of
            // 1234 and 500 give 1.234 + 0.500 = 1.734.
            selectedWeight = selectedWeight.add(row.getDecimal(row.table.getFieldIndex("cpzl"), -1).divide(BigDecimal.valueOf(1000), 3, BigDecimal.ROUND_HALF_UP));   // 总重量
            ctnCount += row.getDouble(row.table.getFieldIndex("dsl"), -1);
            packCount += row.getDouble(row.table.getFieldIndex("zsl"), -1);
            unitCount += row.getInt(row.table.getFieldIndex("xsl"));
        }
        // 更新选中订单信息
        totalAmountText.setText(formatDecimal(selectedVolume));
        totalWeightText.setText(formatDecimal(selectedWeight));
        statisticsView.setQuantities(ctnCount, packCount, unitCount);
        // 吨位图表
        weightChart.bind("吨位", weightCapacity.doubleValue(), weightBase.add(selectedWeight).doubleValue()
                , getResources().getColor(R.color.color_a1a1a1)
                , getResources().getColor(R.color.text_orangeList_background), "吨");
        weightChart.titleView.setTextColor(getResources().getColor(R.color.text_color));
        weightChart.amountView.setTextColor(getResources().getColor(R.color.text_color));
        weightChart.setPanelColor(getResources().getColor(R.color.white));
        // 容积图表
        volumeChart.bind("容积", volumeCapacity.doubleValue(), volumeBase.add(selectedVolume).doubleValue()
                , getResources().getColor(R.color.color_a1a1a1)
                , getResources().getColor(R.color.text_orangeList_background), "立方");
        volumeChart.titleView.setTextColor(getResources().getColor(R.color.text_color));
        volumeChart.amountView.setTextColor(getResources().getColor(R.color.text_color));
        volumeChart.setPanelColor(getResources().getColor(R.color.white));
    }

    /**
     * Fetches the list for selectedDate with request ps_query_pdywy_list and delivers it as
     * message 0, or message 1 on failure.
     */
    public final void loadSalesmen() {
        // 取消尚未结束的加载任务
        if (loadTask != null && !loadTask.isCancelled())
            loadTask.cancel(true);
        // The progress bar is shown only when neither the pull-refresh nor the load-more indicator
        // is already visible.
        if (!refreshLayout.refreshing && !refreshLayout.loadingMore)
            progressBar.setVisibility(View.VISIBLE);
        Callable<Void> task = () -> {
            isLoading = true;
            List<Map<String, String>> itemParams = new ArrayList<>();
            Map<String, String> item = new HashMap<>();
            item.put("ksrq", DateUtils.format(selectedDate));
            item.put("jsrq", DateUtils.format(selectedDate));
            item.put("yhid", UserSession.userId.toString());
            ValueHelper.putUuidAndAdd(UserSession.loginUserId, item, "clid", itemParams, item);
            String jsonStr = JsonUtil.toJson(itemParams);
            Message msg = uiHandler.obtainMessage();
            // The inner try sorts failures into messages, and the outer finally always clears
            // isLoading and posts message 7, even after the early return on success.
            try {
                try {
                    ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                    Settings2 sresponse = archiveDownloader.requestWithTimeout("ps_query_pdywy_list", DesUtils.encrypt(jsonStr, DesUtils.KEY));
                    msg.what = 0;
                    msg.obj = sresponse;
                    // Returning here keeps the Message from being sent a second time below, since
                    // a Message can be sent only once.
                    msg.sendToTarget();
                    return null;
                } catch (UnknownHostException | ConnectException | ExecutionException e) {
                    msg.what = 1;
                    msg.obj = "网络状态差，请检查您的网络或稍后再试。";
                } catch (Exception e) {
                    msg.what = 1;
                    msg.obj = e.getMessage();
                }
                msg.sendToTarget();
            } finally {
                isLoading = false;
                uiHandler.sendEmptyMessage(7);
            }
            return null;
        };
        loadTask = CurrentApplication.threadPool.submit(task);
    }

    /**
     * 复制明细表并加上 rowId、isChecked 列，为 rowType 为 1 的行生成递增 rowId
     */
    public static Table buildPendingRows(PendingSplitFragment fragment, Table source, int startRowId) {
        // Every source column is copied by name, isChecked starts as "0", and only rows whose
        // rowType is 1 get a rowId. For example, startRowId 5 with rowTypes 1, 2, 1 gives rowIds
        // 5, none, 6.
        int index = startRowId;
        Table result = new Table();
        List<String> columnNames = source.fieldNames;
        result.addFields(columnNames);
        result.addField("rowId");
        result.addField("isChecked");
        for (Row row : source.rows) {
            Row row2 = result.newRow();
            for (String columnName : columnNames) {
                Object val = row.getExtra(columnName);
                row2.setValue(columnName, val);
            }
            row2.values[row2.table.getFieldIndex("isChecked")] = "0";
            if (row.getInt(row.table.getFieldIndex("rowType")) == 1) {
                row2.values[row2.table.getFieldIndex("rowId")] = "" + index;
                index++;
            }
            result.addRow(row2);
        }
        // Only the first call creates filteredTable, as an empty clone with the same columns;
        // later calls leave its rows alone.
        if (fragment.filteredTable == null) {
            fragment.filteredTable = result.clone();
            fragment.filteredTable.rows.clear();
        }
        return result;
    }

    // 查询业务员订单明细表
    public final void loadPendingPage(UUID ywyid, boolean isLoadMore) {
        // 取消尚未结束的加载任务
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        if (!refreshLayout.refreshing && !refreshLayout.loadingMore)
            progressBar.setVisibility(View.VISIBLE);
        Callable<Void> task = () -> {
            isLoading = true;
            List<Map<String, String>> itemParams = new ArrayList<>();
            Map<String, String> item = new HashMap<>();
            item.put("ksrq", DateUtils.format(selectedDate));
            item.put("jsrq", DateUtils.format(selectedDate));
            item.put("ywyid", ywyid.toString());
            item.put("yhid", UserSession.userId.toString());
            item.put("clid", UserSession.loginUserId.toString());
            // Load-more asks for the next page without changing pageIndex. Because message 2
            // advances the index only after rows arrive, a failed request leaves the same page to
            // be asked for again.
            item.put("pageIndex", "" + (isLoadMore ? pageIndex + 1 : pageIndex));
            // The current search text is also sent as queryStr, so paging stays inside the active
            // filter.
            item.put("queryStr", searchText);
            itemParams.add(item);
            String jsonStr = JsonUtil.toJson(itemParams);
            Message msg = uiHandler.obtainMessage();
            try {
                try {
                    ArchiveDownloader archiveDownloader = new ArchiveDownloader();
                    Settings2 sresponse = archiveDownloader.requestWithTimeout("ps_query_dfpdd_page_list", DesUtils.encrypt(jsonStr, DesUtils.KEY));
                    msg.what = 2;
                    msg.obj = sresponse;
                    Bundle bundle = new Bundle();
                    bundle.putString("ywyid", ywyid.toString());
                    // Read back by message 2 to choose between appending and replacing.
                    bundle.putBoolean("loadMore", isLoadMore);
                    msg.setData(bundle);
                    msg.sendToTarget();
                    return null;
                } catch (UnknownHostException | ConnectException | ExecutionException e) {
                    msg.what = 1;
                    msg.obj = "网络状态差，请检查您的网络或稍后再试。";
                } catch (Exception e) {
                    msg.what = 1;
                    msg.obj = e.getMessage();
                }
                msg.sendToTarget();
            } finally {
                isLoading = false;
                uiHandler.sendEmptyMessage(7);
            }
            return null;
        };
        loadTask = CurrentApplication.threadPool.submit(task);
    }

    public void onLocateItem(SalesOrder item) {
        if (locateOnSelect) {
            // 本地表中已有该单时直接滚动到其第一行
            ArrayList<Row> hits = (ArrayList) rowAdapter.data.findRows("ddbh", Integer.valueOf(item.orderNo));
            if (hits.size() > 0) {
                int idx = rowAdapter.data.rows.indexOf(hits.get(0));
                pinnedListView.smoothScrollToPosition(idx);
                return;
            }
        }
        // 否则从服务端拉取订单明细
        SaleOrderService api = new SaleOrderService();
        UUID id = item.recordId;
        SaleOrderService.Marker2 callback = new SaleOrderService.Marker2() {
            @Override
            public void mark(Table table) {
                // The order fetched from the server joins the list, which scrolls to its first row.
                int idx = rowAdapter.data.getRowCount();
                // Continues the rowId numbering after the largest value already present, as
                // message 2 does for extra pages.
                int startIdx = rowAdapter.data.getMaxLength("rowId") + 1;
                rowAdapter.setData(buildPendingRows(PendingSplitFragment.this, table, startIdx), true);
                baseTable = rowAdapter.data;
                updateTotals();
                pinnedListView.smoothScrollToPosition(idx);
            }
        };
        // The loader runs on the io scheduler and the callback is observed on the main thread,
        // where mark changes the adapter and the views.
        Observable.create(new OrderDetailLoader(api, id)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new OrderLoadCallback(api, callback));
    }

    /**
     * 加载指定日期范围内所有待分车订单的日期列表，
     * 在日历上标记有订单的日期。
     */
    public final void loadCalendarMarks(Date fromDate, Date toDate) {
        // Unlike the other loaders, this one also checks isDone. Because it shares loadTask, it
        // can cancel a list or detail load that is still running.
        if (loadTask != null && !loadTask.isDone() && !loadTask.isCancelled())
            loadTask.cancel(true);
        Callable<Void> task = () -> {
            ArchiveDownloader archiveDownloader = new ArchiveDownloader();
            List<Map<String, String>> params = new ArrayList<>();
            Map<String, String> item = new HashMap<>();
            item.put("ksrq", DateUtils.format(fromDate));
            item.put("jsrq", DateUtils.format(toDate));
            item.put("yhid", UserSession.userId.toString());
            item.put("clid", UserSession.loginUserId.toString());
            params.add(item);
            String jsonStr = JsonUtil.toJson(params);
            String en = DesUtils.encrypt(jsonStr, DesUtils.KEY);
            // Failures are only printed; no error message reaches the screen, and the calendar
            // marks stay as they were.
            try {
                Settings2 response = archiveDownloader.post("ps_query_dfcdd_rq_list", en);
                if (response.code == 0) {
                    ResultSet dataSet = response.source;
                    if (dataSet.getTableCount() > 0 && dataSet.getTable(0).getRowCount() > 0) {
                        // Each date comes from the rq column of the first table and is applied on
                        // the UI thread.
                        activity.runOnUiThread(() -> {
                            Table table = dataSet.getTable(0);
                            ArrayList<Date> dates = new ArrayList<>();
                            for (Row row : table.rows)
                                dates.add(row.getDate(row.table.getFieldIndex("rq")));
                            // The response may arrive after the dialog closed or the fragment was
                            // hidden, so marks are set only when all three are present.
                            if (calendarPanel != null && isVisible() && calendarPanel.calendarView != null)
                                calendarPanel.calendarView.setMarkDates(dates);
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        };
        loadTask = CurrentApplication.threadPool.submit(task);
    }

    public final void updateCheckedState(Row row) {
        UUID ordId = row.getUuid(row.table.getFieldIndex("ID"));
        Table table = rowAdapter.data;
        boolean checked = row.getBoolean("isChecked");
        // A row with an empty ID acts as select-all. Its checked state is copied to every row that
        // shares its ywyid.
        if (ordId.equals(GuidHelper.empty())) {
            // 更新同一业务员下所有行的选中状态
            for (Row row2 : table.rows) {
                if (!row2.getUuid(row2.table.getFieldIndex("ywyid")).equals(row.getUuid(row.table.getFieldIndex("ywyid"))))
                    continue;
                // Rows already in the wanted state are left alone, which includes the select-all
                // row itself.
                if (row2.getBoolean("isChecked") == checked)
                    continue;
                String checkVal = checked ? "1" : "0";
                row2.values[row2.table.getFieldIndex("isChecked")] = checkVal;
            }
        } else {
            // 更新同一业务员内子行与父全选的关系
            UUID salesmanId = row.getUuid(row.table.getFieldIndex("ywyid"));
            boolean hasSelf = false; // 合计行是否已选中
            boolean checkAll = true;
            Row parent = null;
            for (Row row2 : table.rows) {
                if (!row2.getUuid(row2.table.getFieldIndex("ywyid")).equals(salesmanId))
                    continue;
                UUID ordId2 = row2.getUuid(row2.table.getFieldIndex("ID"));
                if (ordId2.equals(GuidHelper.empty())) {
                    hasSelf = row2.getBoolean("isChecked");
                    parent = row2;
                    continue;
                }
                if (!row2.getBoolean("isChecked")) {
                    checkAll = false;
                    break;
                }
            }
            // The select-all row follows its orders. For example, with three orders where two are
            // checked and the select-all row is checked, the select-all row becomes "0".
            if (parent != null && checkAll && !hasSelf) {
                parent.values[parent.table.getFieldIndex("isChecked")] = "1";
            }
            if (parent != null && !checkAll && hasSelf) {
                parent.values[parent.table.getFieldIndex("isChecked")] = "0";
            }
        }
        // Totals and the list are refreshed after every change, whichever branch ran.
        updateTotals();
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches the order by ddzbid and opens OrderEditFragment with the response source. The
     * request runs on the thread that calls this method.
     */
    public void loadOrderDetail(UUID ordId) {
        UiHelper.showLoading(activity, "提示", "正在加载订单明细...");
        Map<String, String> paramMap = new HashMap<>();
        List<Map<String, String>> requests = new ArrayList<>();
        ValueHelper.putUuidAndAdd(ordId, paramMap, "ddzbid", requests, paramMap);
        String rawJson = JsonUtil.toJson(requests);
        try {
            ArchiveDownloader downloader = new ArchiveDownloader();
            Settings2 response = downloader.requestWithTimeout("get_xs_ddzb_info", DesUtils.encrypt(rawJson, DesUtils.KEY));
            if (response.code == 0) {
                OrderEditFragment editFragment = OrderEditFragment.newInstance();
                editFragment.dialogHelper = response.source;
                activity.pushFragment(editFragment, false);
            } else {
                showError("在线加载订单失败：" + response.name);
            }
        } catch (UnknownHostException | ConnectException | ExecutionException ex) {
            showError("加载订单失败：网络状态差，请检查您的网络或稍后再试。");
        } catch (Exception e) {
            showError("加载订单失败：" + e.getMessage());
        } finally {
            // The loading dialog is dismissed after success and after every kind of failure.
            UiHelper.dismissProgress();
        }
    }

    public static OrderListFragment newInstance() {
        return new OrderListFragment();
    }

    public final String formatDecimal(BigDecimal val) {
        // Zero is always shown as "0". Other values drop trailing zeros in plain notation; for
        // example, 1.500 becomes "1.5", and 10.000 becomes "10" rather than "1E+1".
        if (val.compareTo(BigDecimal.ZERO) == 0)
            return "0";
        else
            return val.stripTrailingZeros().toPlainString();
    }

    public void onDateRangeChanged(RadioGroup group, int checkedId) {
        // Skips the event fired by syncDateRadio's clearCheck.
        if (ignoreRadioChange) return;
        // 找出选中按钮的序号
        for (int i = 0; i < dateRadioGroup.getChildCount(); i++) {
            if (checkedId == dateRadioGroup.getChildAt(i).getId()) {
                selectedRadioIndex = i;
                break;
            }
        }
        switch (selectedRadioIndex) {
            case 0:
                // 昨天
                selectedDate = DateUtils.addDays(DateUtils.today(), -1);
                break;
            case 1:
                // 今天
                selectedDate = DateUtils.getToday();
                break;
            case 2:
                // 明天
                selectedDate = DateUtils.addDays(DateUtils.today(), 1);
                break;
        }
        dateText.setText(DateUtils.format(selectedDate));
        // Dropping the cached list makes refreshFromCache fetch the list for the new date instead
        // of reusing the old day's rows.
        pendingTable = null;
        refreshFromCache();
    }

    public void onCalendarRangeChanged(CalendarView cv, Date start, Date end) {
        loadCalendarMarks(start, end);
    }

    public void onRowCheckChanged(Row row, boolean checked) {
        updateCheckedState(row);
    }

    public void search(String value, boolean immediate) {
        // Immediate mode ignores value and sends message 5, which shows the full table again.
        if (immediate)
            uiHandler.sendEmptyMessage(5);
        else {
            // Debounce: each call replaces the queued filter, so only text that is left unchanged
            // for 200 ms gets filtered.
            uiHandler.removeMessages(3);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(3, value), 200L);
        }
    }

    public void onRangeSelected(List ranges) {
        // The list must hold the start date at index 0 and the end date at index 1.
        loadCalendarMarks((Date) ranges.get(0), (Date) ranges.get(1));
    }

    @Override
    public void onPreLoad() {
        // Applies a remembered search again; otherwise the full table is shown again.
        if (!searchText.isEmpty()) {
            search(searchText, false);
            return;
        }
        search("", true);
    }

    public final void showError(String text) {
        // Errors are not shown while the fragment is not visible.
        if (isVisible()) {
            UiHelper.showMessage(activity, text, new Object[0]);
        }
    }

    /**
     * 重置刷新标志
     */
    public void resetRefreshFlag() {
        refreshPending = false;
    }

    // 按客户名称、订单编号或助记码过滤基础表
    private void filterBySearchText(String searchText1) {
        // Stores the lowercased, trimmed text, which later page requests also send as queryStr.
        this.searchText = searchText1.toLowerCase().trim();
        // Before the first detail page arrives there is nothing to filter, and the text is only
        // remembered.
        if (filteredTable == null || baseTable == null)
            return;
        filteredTable.rows.clear();
        for (Row row : baseTable.rows) {
            // khmc and zjm are compared in lower case and ddbh as it is, by substring. An empty
            // text matches every row, and "ab" matches a khmc of "ABC".
            String customerName = row.getString(row.table.getFieldIndex("khmc")).toLowerCase();
            String orderCode = row.getString(row.table.getFieldIndex("ddbh"));
            String brief = row.getString(row.table.getFieldIndex("zjm")).toLowerCase();
            if (customerName.contains(this.searchText) || orderCode.contains(this.searchText)
                    || brief.contains(this.searchText)) {
                filteredTable.addRow(row);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The flag is set first so that messages posted after the removal are also ignored.
        // Removing queued messages drops any pending debounced filter.
        destroyed = true;
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
