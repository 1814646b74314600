/*
 * Shows a paged list of orders for a date range and keyword, optionally grouped by day, and lets a
 * long press red-flush an order or red-flush and edit it. The date listeners, the search listener
 * and a successful red-flush set pageIndex to 1 and call loadOrderRows. That method queries the
 * remote API on an IO thread, merges pages into cachedRows and rebuilds the adapter on the main
 * thread. Calendar range callbacks go through loadMarkedDates, which marks the days that hold
 * records in the open calendar dialog. A red-flush cancel goes through RedFlushHandler on the main
 * looper, while a red-flush edit checks the order's status first.
 */
package app.inventory.stocktake;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.application.CurrentApplication;


import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.adapter.MixedItemAdapter;
import app.sales.query.RedFlushOrder;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.config.AppConfig;
import app.config.UserSession;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import com.google.gson.JsonObject;

/**
 * 按日期查询单据列表，长按可红冲撤单或红冲改单
 */
public class RedFlushOrderFragment extends BaseFragment {
    /**
     * Builds a CustomerQueryFragment, not an instance of this class; the `replace` flag becomes
     * its groupByDay setting.
     */
    public static CustomerQueryFragment newFragment(MainActivity mainActivity, boolean replace){
        CustomerQueryFragment fragment = new CustomerQueryFragment();
        fragment.activity = mainActivity;
        fragment.groupByDay = replace;
        return fragment;
    }

    //控件
    public LinearLayout headerLayout;
    /**
     * Both date fields hold "yyyy-MM-dd" text, and loadOrderRows and the date listeners parse that
     * text back into dates.
     */
    public TextView startDateText;
    public TextView endDateText;
    public Button queryButton;


    public HotKeyView searchBar;
    public ConstraintLayout filterPanel;

    //自定义控件
    public BackButton backButton;
    public MixedItemAdapter orderAdapter;
    public ListView orderList;
    public ScrollView emptyView;

    //其他字段
    public String queryText = ""; //关健字查询条件
    /**
     * When true, onNext inserts one header row per day and the adapter's showFlag is turned off.
     */
    public boolean groupByDay = true; //按日期分组
    public UUID customerId = GuidHelper.emptyGuid(); //客户GUID


    public ImageView searchIcon;
    public EditTextDelayOnChanged searchEdit;
    public ImageView clearSearchIcon;

    public SuperSwipeRefreshLayout refreshLayout;

    /**
     * One-based page number. Any new filter resets it to 1, and onError steps it back after a
     * failed later page.
     */
    public int pageIndex = 1;
    /**
     * Holds every remote page fetched since the last page-1 load; loadOrderRows replaces it on
     * page 1 and appends to it on later pages.
     */
    public Table cachedRows = null;

    public boolean loading = false;
    /**
     * Must be set and have a calendarView for loadMarkedDates to show its marks; otherwise the
     * query results are dropped.
     */
    public CalendarPickerDialog calendarDialog = null;

    /**
     * Created with this fragment, so red-flush messages are handled on the main thread.
     */
    public RedFlushHandler redFlushHandler = new RedFlushHandler(this);
    /**
     * Handle to the latest marked-dates query, kept so the next call can cancel it while it is
     * still running.
     */
    public Future loadTask = null;

    /**
     * Cancels any unfinished earlier query first, so rapid range changes do not let an older
     * result overwrite newer marks.
     */
    public final void loadMarkedDates(Date start, Date end){
        if (loadTask != null && !loadTask.isDone() && !loadTask.isCancelled()){
            loadTask.cancel(true);
        }

        loadTask = CurrentApplication.threadPool.submit(()->{
            try
            {
                UUID salesmanId = UserSession.salesmanGuid;
                UUID customerId_ = AppConfig.getCustomerId();

                // Returns distinct record days for the current salesman. When the configured
                // customer id equals the GUID literal, the khid condition is skipped. The upper
                // bound is end plus one day with `<`, so every record on the end day is included.
                ResultSet ret = DbUtils.queryHelper("select distinct date(rq) rq from XS_KHPDZB where  ywyid=?  and (? = '00000000-0000-0000-0000-000000000000' or khid = ?) " +
                        " and rq >= ? and rq < ? ", new String[] { salesmanId.toString(), customerId_.toString(), customerId_.toString(),
                        DateUtils.formatDate(start),
                        DateUtils.formatDate(DateUtils.addDays(end, 1))});

                // On an empty result the method returns early, so marks from a previous range stay
                // in the calendar.
                if (ret.getTableCount() <= 0 || ret.getTable(0).getRowCount() <= 0)
                    return;

                // Calendar views may only be touched on the UI thread, so the marks are built and
                // applied there.
                activity.runOnUiThread(()->{
                    Table data = ret.getTable(0);
                    List<Date> markedDates = new ArrayList<Date>();
                    for (Row r : data.rows){
                        markedDates.add(r.getDate(r.table.getFieldIndex("rq")));
                    }
                    if (calendarDialog != null && calendarDialog.calendarView != null){
                        calendarDialog.calendarView.setMarkDates(markedDates);
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        });
    }

    /**
     * Captures the date texts before going off the main thread, then fetches one page for the
     * current filters. Code 0 uses the remote table and merges it into cachedRows; code 1 becomes
     * an error carrying ret.name; any other code runs a local query over the whole range without
     * paging.
     */
    public final void loadOrderRows() {
        final String fromDate = startDateText.getText().toString();
        final String endDate = endDateText.getText().toString();
        Observable.create(new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> callback) {
                JsonObject params = new JsonObject();

                ValueHelper.putUuidParam(UserSession.salesmanGuid, params, "ywyid");
                ValueHelper.putUuidParam(customerId, params, "khid");

                params.addProperty("ksrq", fromDate);
                params.addProperty("jsrq", endDate);
                params.addProperty("queryStr", queryText);

                // The page size is sent as a string while the page index is sent as a number.
                params.addProperty("pageIndex", Integer.valueOf(pageIndex));
                params.addProperty("pageSize", "20");

                String sPostValue = DesUtils.encrypt(params.toString(), DesUtils.KEY);
                final Settings2 ret = ValueHelper.createQuery("api_XSDD_queryKhpdRowsList", sPostValue);
                Table table = null;
                if (ret.code == 0)
                {
                    // Page 1 replaces the cache, so a new filter never keeps rows from the
                    // previous one.
                    if (pageIndex == 1)
                    {
                        table = ret.source.getTable(0);
                        cachedRows = table;
                    }
                    else
                    {
                        table = ret.source.getTable(0);
                        if (cachedRows != null)
                            cachedRows.addRows(table.rows);
                        else
                            cachedRows = table;
                    }
                    // The UI receives a clone, so the header rows that onNext inserts never enter
                    // cachedRows and later pages append to clean data.
                    table = cachedRows.clone();
                }else if (ret.code == 1)
                {
                    // Returning here keeps onNext and onComplete from firing, so only onError
                    // clears the loading state.
                    callback.onError(new Throwable(ret.name));
                    return;
                } else //local database
                {
                    UUID salesman = UserSession.salesmanGuid;
                    Date startDate;
                    Date endDatetime;

                    startDate = DateUtils.parseDate(fromDate);
                    // Adds one day to the end date so the local query's range covers the whole end
                    // day.
                    endDatetime = DateUtils.addDays(DateUtils.parseDate(endDate), 1);
                    table = SalesQueries.queryCustomerPlanList(salesman, startDate, endDatetime, queryText, customerId);
                }

                callback.onNext(table);
                callback.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable disposable) {
                // Shows the loading dialog on the current activity as soon as the subscription
                // starts; onComplete and onError both dismiss it.
                UiHelper.showLoading((MainActivity)UiHelper.currentActivity, "查询", "正在查询请稍等...");
            }

            @Override
            public void onComplete() {
                UiHelper.dismissProgress();
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadMore(false);
            }

            @Override
            public void onNext(Object o) {
                Table table = (Table)o;
                MixedItemAdapter adapter = orderAdapter;

                // currentDay starts at -1 and cannot equal any yyyyMMdd value, so the first row
                // always starts a group when grouping is on.
                int currentDay = -1;
                int id = 0;
                // The row count is read on every pass, so rows inserted inside the loop extend it.
                // When a header goes in at i, the current row moves to i+1 and the next pass
                // numbers it again with id restarted. For example, rows A and B on day D1 and C on
                // day D2 become header, A=1, B=2, header, C=1, and headers get rowId 0.
                for (int i = 0; i < table.getRowCount(); i++) {
                    id += 1;
                    Row row = table.getRow(i);
                    row.setInt("rowId", id);
                    int day = ConvertUtils.toInt(DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "yyyyMMdd"));
                    // With grouping off no headers are inserted, and rowId simply runs 1, 2, 3
                    // over all rows.
                    if (day != currentDay && groupByDay) {
                        currentDay = day;
                        id = 0;
                        Row headerRow = table.newRow();
                        String dayText = DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "yyyy-MM-dd");
                        // The header row stores the day text in the KHMC column and is marked as
                        // type 2.
                        headerRow.values[headerRow.table.getFieldIndex("KHMC")] = dayText;
                        headerRow.setInt("type", 2);
                        headerRow.setInt("rowId", 0);
                        table.rows.add(i, headerRow);
                    }
                }

                adapter.rows = table;
                adapter.clear();
                adapter.addAll(table.rows); // 刷新列表
                // The adapter shows its flag only when the list is not grouped by day.
                adapter.showFlag = !groupByDay;
                orderList.setAdapter(adapter);
                orderList.setEmptyView(emptyView);
            }

            @Override
            public void onError(Throwable throwable) {
                // Stepping back means the next load-more asks for the same page again instead of
                // skipping it.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                UiHelper.dismissProgress();
                UiHelper.showToast(throwable.getMessage());
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadMore(false);
            }
        });
    }

    /**
     * Refuses when the configured customer id equals GuidHelper.emptyGuid(). Otherwise it offers
     * two actions: red-flush cancel and red-flush edit. It returns true in both cases, so the long
     * press is consumed.
     */
    public boolean onOrderLongClick(AdapterView<?> parent, View view,
                                    final int position, long id) {
        if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0){
            UiHelper.showMessage(getActivity(), "不能离店状态下操作红冲！");
            return true;
        }

        final List<String> items = new ArrayList<String>();
        items.add("红冲撤单");
        items.add("红冲改单");


        final ArrayAdapter<String> adpter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_expandable_list_item_1,
                items);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                getActivity());
        alertDialog.setAdapter(adpter,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Marks the pressed row as selected and redraws the list only when the
                        // selection actually changes.
                        if (position != orderAdapter.selectedIndex) {
                            orderAdapter.selectedIndex = position;
                            orderAdapter.notifyDataSetInvalidated();
                        }

                        // The position indexes adapter.rows, which includes any inserted day
                        // headers, so it matches the list positions.
                        Row row = orderAdapter.rows.rows.get(position);

                        if (which == 0){
                            final UUID plan = row.getUuid(row.table.getFieldIndex("ID"));

                            if (UiHelper.showConfirmDialog(activity, "提示", "您确认要操作红冲撤单么？")) {
                                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "红冲", "正在红冲请稍等...");
                                // The handler runs on the main looper, so the red-flush itself
                                // runs on the UI thread. The 200 ms delay lets it start after the
                                // loading dialog has been posted.
                                Message msg = redFlushHandler.obtainMessage();
                                msg.what = 1;
                                msg.obj = plan;
                                redFlushHandler.sendMessageDelayed(msg, 200);
                            }
                        } else if (which == 1) {
                            final UUID plan = row.getUuid(row.table.getFieldIndex("ID"));
                            final String remark = row.getString(row.table.getFieldIndex("bz"));

                            if (UiHelper.showConfirmDialog(activity, "提示", "您确认要操作红冲改单么？")) {
                                try {
                                    // A status of -1 means the order may be changed, and
                                    // StocktakeFragment receives "id|remark" as pendingData.
                                    // Status 0 and 1 only show a message, and any other value does
                                    // nothing.
                                    switch (SalesQueries.getCheckStatus(plan)){
                                        case -1:
                                            BaseFragment stocktake = StocktakeFragment.newInstance();
                                            stocktake.pendingData = plan + "|" + remark;
                                            activity.pushFragment(stocktake, false);
                                            break;
                                        case 0:
                                            UiHelper.showMessage(activity, "该单已经红冲过！");
                                            break;
                                        case 1:
                                            UiHelper.showMessage(activity, "非当天单据不能红冲！");
                                            break;

                                        default:
                                            break;
                                    }
                                } catch (RuntimeException e) {
                                    // Any runtime failure from the status check is shown to the
                                    // user and is not rethrown.
                                    UiHelper.showMessage(activity, "红冲失败，错误信息：" + e.getMessage());
                                }
                            }
                        }

                    }
                });
        alertDialog.show();
        return true;
    }

    /**
     * Needs the photo-task permission. It reuses the fragment cached in AppConfig.visitRecord when
     * one exists; otherwise it creates a new CustomerStocktakeFragment.
     */
    public void openStocktakeEntry() {
        if (StocktakeFragment.isPhotoTaskEnabled()) {
            StocktakeFragment cached = AppConfig.visitRecord;
            StocktakeFragment fragment = cached == null ? new CustomerStocktakeFragment() : cached;
            activity.pushFragment(fragment, false);
        } else {
            UiHelper.showAlert("您没有盘点录单的权限！", activity);
        }
    }

    //无权限记录时默认允许
    public static boolean isRedFlushAllowed(){
        Row result = SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString("EAA99C18-6DFF-451F-AF23-F2FF17457A65"));
        // A missing permission row counts as allowed; otherwise the Field1 column decides.
        boolean red = result == null || result.getBoolean("Field1");

        return red;
    }

    /**
     * Keeps only a weak reference, so a delayed message does not keep a closed fragment alive. If
     * the fragment is gone, the handler just dismisses the progress dialog.
     */
    public static class RedFlushHandler extends Handler
    {
        public WeakReference<RedFlushOrderFragment> fragmentRef;

        public RedFlushHandler(RedFlushOrderFragment fragment)
        {
            super(Looper.getMainLooper());
            fragmentRef = null;
            fragmentRef = new WeakReference<RedFlushOrderFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            RedFlushOrderFragment fragment = fragmentRef.get();
            if (fragment == null)
            {
                UiHelper.dismissProgress();
                return;
            }

            switch(msg.what)
            {
                case 1:

                    UUID id = (UUID)msg.obj;
                    try {
                        // Result codes: -1 means failure, 0 means already red-flushed, 1 means the
                        // order is not from today, and 2 means success. Any other value shows
                        // nothing.
                        int ret = new RedFlushOrder().submitRedFlush(id);
                        switch (ret) {
                            case -1:
                                UiHelper.showMessage(fragment.activity, "红冲失败！");
                                break;
                            case 0:
                                UiHelper.showMessage(fragment.activity, "该单已经红冲过！");
                                break;
                            case 1:
                                UiHelper.showMessage(fragment.activity, "非当天单据不能红冲！");
                                break;

                            case 2:
                                UiHelper.showMessage(fragment.activity, "红冲成功！");
                                // On success, the list reloads from page 1 to show the reversed
                                // order, and a sync is started.
                                fragment.pageIndex = 1;
                                fragment.loadOrderRows();
                                SyncManager.start();
                                break;

                            default:
                                break;
                            }
                        // The progress dialog is dismissed on every path, including unknown result
                        // codes and the exception branch below.
                        UiHelper.dismissProgress();

                    } catch (RuntimeException e) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(fragment.activity, "红冲失败，错误信息：" + e.getMessage());
                    }


                    break;

                default:
                    break;


                }
        }
    }

    /**
     * Does nothing until searchEdit is bound. Gaining focus shows the hot-key panel only while the
     * trimmed search text is empty; losing focus always hides it.
     */
    public void onSearchFocusChanged(View view, boolean focused) {
        if (searchEdit == null)
        {
            return;
        }

        if (focused){
            activity.exitSearchMode();
            //获取焦点
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showFilterPanel();
            }
        } else
        {
            hideFilterPanel();
        }
    }

    public void onCalendarRangeChanged(CalendarView calendarView, Date start, Date end) {
        loadMarkedDates(start, end);
    }

    public void onCalendarRangeConfirmed(CalendarView calendarView, Date start, Date end) {
        loadMarkedDates(start, end);
    }

    /**
     * Both range callbacks expect a list with at least two dates, the start at index 0 and the end
     * at index 1.
     */
    public void onRangePicked(List<Date> dates) {
        loadMarkedDates(dates.get(0), dates.get(1));
    }

    public void onRangeConfirmed(List<Date> dates) {
        loadMarkedDates(dates.get(0), dates.get(1));
    }

    public final void showFilterPanel() {
        // Hot keys are reloaded each time before the panel becomes visible.
        searchBar.loadHotKeys();
        filterPanel.setVisibility(View.VISIBLE);
    }

    public final void hideFilterPanel() {

        filterPanel.setVisibility(View.GONE);

    }

    /**
     * Swaps the search icon for the clear icon, focuses the input and opens the soft keyboard.
     */
    public final void showSearchInput() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();

        searchIcon.setVisibility(View.GONE);
        clearSearchIcon.setVisibility(View.VISIBLE);

        showSoftKeyboard(searchEdit);
    }

    public void clearRefreshFlag() {
        loading = false;
    }

    public void clearLoadingFlag() {
        loading = false;
    }
}
