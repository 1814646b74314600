/*
 * Paged list screen with a date range, a search box, a filter panel and a showRedCheck box.
 * RefreshListener and LoadMoreListener set pageIndex and call loadPage. loadPage reads the filter
 * views on the calling thread, posts an encrypted request on an io thread, merges the returned
 * table into pageData, and rebinds the adapter on the main thread. Separately, the calendar
 * callbacks call queryMarkDates, which queries the local database on the application thread pool
 * for dates that have records and marks them on the calendar view. The view fields must be bound
 * before loadPage or the panel and search methods run.
 */
package app.receipt.ui;

import app.util.bind.ValueHelper;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.application.CurrentApplication;


import app.adapter.MixedItemAdapter2;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.list.HotKeyView;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;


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

public class SfkListFragment extends BaseFragment {
    /**
     * Shown when the search box gains focus while empty, and hidden when the box loses focus.
     */
    public ConstraintLayout filterPanel;

    /**
     * The text of this view and of endDateView is sent as-is as ksrq and jsrq by loadPage.
     */
    public TextView startDateView;

    public TextView endDateView;

    public SuperSwipeRefreshLayout refreshLayout;

    public ListView listView;

    public EditTextDelayOnChanged searchEdit;

    public ImageView searchIcon;

    public ImageView closeIcon;

    public ScrollView emptyLayout;

    public MixedItemAdapter2 adapter;

    /**
     * Its checked state is sent as xshc with each page request.
     */
    public CheckBox showRedCheck;

    /**
     * One-based page number. RefreshListener sets it to 1, LoadMoreListener adds one, and loadPage
     * steps it back when a later page comes back empty.
     */
    public int pageIndex;
    /**
     * All rows loaded so far: page 1 replaces this table and later pages append to it.
     */
    public Table pageData;
    public String queryText;
    public boolean loading;
    public HotKeyView dataHelper;
    /**
     * Sent as khid in every page request; it starts as GuidHelper.emptyGuid().
     */
    public UUID requestId = GuidHelper.emptyGuid();

    /**
     * Calendar dialog whose calendarView receives the marked dates. queryMarkDates skips the
     * marking while this field or its calendarView is null.
     */
    public CalendarPickerDialog calendarHolder = null;

    /**
     * True when the permission lookup for the current user returns no row; otherwise the value of
     * the row's Field1. isFlag2Set does the same with Field2.
     */
    public static boolean isFlag1Set() {
        UUID fieldEntityId = UUID.fromString("D4519789-5CB9-48FE-B6C9-1E85AE05DBA7");
        Row permission = SalesQueries.fetchUserCdPermission(UserSession.userId, fieldEntityId);
        return permission == null || permission.getBoolean("Field1");
    }

    public static boolean isFlag2Set() {
        UUID fieldEntityId = UUID.fromString("D4519789-5CB9-48FE-B6C9-1E85AE05DBA7");
        Row permission = SalesQueries.fetchUserCdPermission(UserSession.userId, fieldEntityId);
        return permission == null || permission.getBoolean("Field2");
    }

    /**
     * Future of the latest queryMarkDates task, kept so that a newer call can cancel an unfinished
     * one.
     */
    public Future pendingQuery = null;

    public SfkListFragment() {
        pageIndex = 1;
        pageData = null;
        queryText = "";
        loading = false;
        calendarHolder = null;
        pendingQuery = null;
    }

    /**
     * Returns a ReceiptSearchFragment whose activity is set to the given MainActivity.
     */
    public static ReceiptSearchFragment newInstance(MainActivity mainActivity) {
        ReceiptSearchFragment frag = new ReceiptSearchFragment();
        frag.activity = mainActivity;
        return frag;
    }

    public final void queryMarkDates(final Date startDate, final Date endDate) {
        // Interrupts an earlier marks query that has not finished before submitting one for the
        // new range.
        if (pendingQuery != null && !pendingQuery.isDone() && !pendingQuery.isCancelled()) {
            pendingQuery.cancel(true);
        }
        pendingQuery = CurrentApplication.threadPool.submit(() -> {
            try {
                final UUID ywyId = UserSession.salesmanGuid;
                final UUID kh = AppConfig.getCustomerId();
                // Combines the dates from CW_CQKDZB and CW_SFKZB, filtered by salesman, by the
                // customer id (bound to both customer placeholders) and by the date range.
                String sql = "select distinct khid, date(rq) rq,ywyid from (select WLDWID as khid,czrq rq,ywyid from CW_CQKDZB " +
                        " union all select khid,rq,ywyid from CW_SFKZB ) " +
                        " where  ywyid=? and  (? = '00000000-0000-0000-0000-000000000000' or khid = ?)   and rq >= ? and rq < ? ";
                String ywyString = ywyId.toString();
                String khString = kh.toString();
                // The upper bound is endDate plus one day with a strict less-than, so records on
                // endDate itself are included: for an end day D the filter becomes rq < D+1.
                final ResultSet resultSet = DbUtils.queryHelper(sql, new String[]{ywyString, khString, khString, DateUtils.formatDate(startDate), DateUtils.formatDate(DateUtils.addDays(endDate, 1))});
                boolean checkDateToday = false;
                // Marks are posted only when the first table has at least one row; otherwise the
                // calendar keeps its current marks.
                if (resultSet.getTableCount() > 0 && resultSet.getTable(0).getRowCount() > 0)
                    checkDateToday = true;
                // mark the dates that have records in the calendar
                if (checkDateToday) {
                    // The calendar is updated through runOnUiThread because this code runs on a
                    // thread-pool thread.
                    activity.runOnUiThread(() -> {
                        final Table today = resultSet.getTable(0);
                        final ArrayList<Date> dates = new ArrayList<>();
                        for (Row row : today.rows) {
                            // Each row adds one date. DISTINCT keeps one row per customer, day and
                            // salesman, so the same day can appear more than once.
                            dates.add(row.getDate(row.table.getFieldIndex("rq")));
                        }
                        if (calendarHolder != null) {
                            if (calendarHolder.calendarView != null)
                                calendarHolder.calendarView.setMarkDates(dates);
                        }
                    });
                }
            }
            catch (Exception ex) {
                // Failures are only printed, and the calendar is left unchanged.
                ex.printStackTrace();
            }
        });
    }

    public final void showFilterPanel() {
        // The hot keys are reloaded each time the panel is shown.
        dataHelper.loadHotKeys();
        filterPanel.setVisibility(View.VISIBLE);
    }

    public final void hideFilterPanel() {
        filterPanel.setVisibility(View.GONE);
    }

    public final void showSearchBox() {
        searchEdit.setVisibility(View.VISIBLE);
        searchEdit.requestFocus();
        searchIcon.setVisibility(View.GONE);
        closeIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchEdit);
    }

    public void clearLoading() {
        loading = false;
    }

    /**
     * Gaining focus makes the activity leave search mode, and shows the filter panel only if the
     * box is empty after trimming. Losing focus always hides the panel.
     */
    public void onSearchFocusChanged(View view, boolean hasFocus) {
        if (searchEdit == null) return;
        if (hasFocus) {
            activity.exitSearchMode();
            if (ValueHelper.editTrimmedLength(searchEdit) <= 0) {
                showFilterPanel();
            }
        }
        else {
            hideFilterPanel();
        }
    }

    //region load page

    public void onRefreshComplete() {
        loading = false;
    }

    public final void loadPage() {
        // The filters are read here on the calling thread, before subscribeOn moves the request
        // onto an io thread, because Android views must not be read from background threads.
        final String startDate = startDateView.getText().toString();
        final String endDate = endDateView.getText().toString();
        final boolean finalShowRed = showRedCheck.isChecked();
        Observable.create(new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> emitter) {
                try {
                    JsonObject payload = new JsonObject();
                    payload.addProperty("ywyid", UserSession.salesmanGuid.toString());
                    payload.addProperty("khid", requestId.toString());
                    payload.addProperty("queryStr", queryText);
                    payload.addProperty("ksrq", startDate);
                    payload.addProperty("jsrq", endDate);
                    // The page size is fixed at 20 and sent as a string, while pageIndex goes as a
                    // number and xshc as a boolean.
                    payload.addProperty("pageSize", "20");
                    payload.addProperty("pageIndex", Integer.valueOf(pageIndex));
                    payload.addProperty("xshc", Boolean.valueOf(finalShowRed));
                    // The whole JSON payload is encrypted with DesUtils.KEY before it is sent.
                    String encryptedBody = DesUtils.encrypt(payload.toString(), DesUtils.KEY);
                    // request page data
                    ArchiveDownloader downloader = new ArchiveDownloader();
                    Settings2 response = downloader.fetchPartitionedFile("api_XSDD_queryCQKDRowList", encryptedBody);
                    // A non-zero code fails the stream with response.name as the message, which
                    // onError shows as a toast.
                    if (response.code != 0) {
                        emitter.onError(new Throwable(response.name));
                    }
                    else {
                        // Example: if page 3 comes back with no rows, pageIndex drops to 2, so the
                        // next load-more asks for page 3 again. The clamp keeps pageIndex at 1 or
                        // more.
                        if (pageIndex == 1) pageData = response.source.getTable(0);
                        else if (pageIndex > 1) {
                            if (response.source.getTable(0).getRowCount() > 0)
                                pageData.addRows(response.source.getTable(0).rows);
                            else {
                                // no more rows: stay on the previous page
                                pageIndex -= 1;
                                if (pageIndex <= 0) pageIndex = 1;
                            }
                        }
                        // notify list adapter
                        emitter.onNext(pageData);
                        emitter.onComplete();
                    }
                }
                catch (Exception ex) {
                    emitter.onError(new Throwable(ex.getMessage()));
                }
            }
        })
                // run the request in the background, deliver results on the main thread
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer() {
                    @Override
                    public void onComplete() {
                        // hide progress UI
                        refreshLayout.setLoadMore(false);
                        refreshLayout.setRefreshing(false);
                        UiHelper.dismissProgress();
                    }

                    @Override
                    public void onNext(Object result) {
                        Table data = (Table) result;
                        // The adapter is refilled from every row on each load, so the list always
                        // shows all pages loaded so far.
                        adapter.dataSet = data;
                        adapter.clear();
                        adapter.addAll(data.rows);
                        adapter.notifyDataSetChanged();
                        // show no data hint
                        emptyLayout.setVisibility(data.getRowCount() > 0 ? View.GONE : View.VISIBLE);
                    }

                    @Override
                    public void onError(Throwable ex) {
                        // hide progress UI
                        refreshLayout.setLoadMore(false);
                        refreshLayout.setRefreshing(false);
                        UiHelper.dismissProgress();
                        // show error message
                        UiHelper.showToast(ex.getMessage());
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Shows the loading dialog on subscribe. onComplete and onError both
                        // dismiss it and stop the refresh and load-more indicators.
                        UiHelper.showLoading((MainActivity)UiHelper.currentActivity, "加载", "正在加载请稍等...");
                    }
                });
    }

    //endregion

    @Override
    public void reloadData() {
        // Reloading pops this fragment off the activity stack instead of fetching the data again.
        activity.popFragment(true, 1, true);
    }

    //region 回调

    public void onCalendarRangeChanged(CalendarView view, Date start, Date end) {
        // Each range change or selection queries the marked dates again for that range.
        queryMarkDates(start, end);
    }

    public void onCalendarRangeSelected(CalendarView view, Date start, Date end) {
        queryMarkDates(start, end);
    }

    public void onCalendarRangeSelectedList(List dateList) {
        // The list variants read index 0 as the start and index 1 as the end, so the list must
        // hold at least two dates.
        queryMarkDates((Date)dateList.get(0), (Date)dateList.get(1));
    }

    public void onCalendarRangeChangedList(List dateList) {
        queryMarkDates((Date)dateList.get(0), (Date)dateList.get(1));
    }

    //endregion
}
