/*
 * Shows a customer's visit history for a chosen date, one page at a time. queryVisitRecords builds
 * a request from the customer id, date, page index and salesman id, encrypts it and downloads it
 * on an IO thread. Back on the main thread it replaces, appends to or diffs the adapter's table,
 * depending on mode. Picking a date resets the page to 1, shows the progress dialog and runs a
 * diffed query. Both completion and error close the dialog and stop the refresh and load-more
 * indicators.
 */
package app.customer.ui;

import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.net.Settings2;
import app.util2.GuidHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.data.Table;
import app.adapter.CustomerHistoryAdapter;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DatePickerDialog2;
import app.ui.dialog.ProgressDialog2;
import app.sales.query.ArchiveDownloader;
import app.config.UserSession;

import app.util.bind.ValueHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// 按日期分页查询历史拜访记录
public class VisitReportFragment extends BaseFragment {
    public TextView hintText;
    public SuperSwipeRefreshLayout refreshLayout;
    public LinearLayoutManager layoutManager;
    public RecyclerView recyclerView;
    public RelativeLayout emptyView;
    public CustomerHistoryAdapter listAdapter;
    public ProgressDialog2 progressDialog;
    /**
     * 1-based page number, sent as pageIndex; picking a new date resets it to 1.
     */
    public int pageIndex = 1;
    /**
     * Date sent as ksrq. It starts as today and is replaced by the picked date.
     */
    public String queryDate = DateUtils.getTodayString();
    /**
     * Sent as khid. It stays the empty GUID until something assigns a customer.
     */
    public UUID customerId = GuidHelper.emptyGuid();

    /**
     * 查询界面
     */
    public static CustomerHistoryFragment newInstance() {
        return new CustomerHistoryFragment();
    }

    /**
     * 查询历史记录
     */
    public final void queryVisitRecords(final int mode) {
        // 使用RxJava框架发起异步请求.
        Observable.<Table>create(emitter -> {
            ArrayList<Map<String, String>> paramList = new ArrayList<>();
            HashMap<String, String> params = new HashMap<>();
            params.put("khid", customerId.toString());
            params.put("ksrq", queryDate);
            params.put("pageIndex", String.valueOf(pageIndex));
            // The salesman GUID and the params map go through ValueHelper together with paramList,
            // and paramList is then serialised to JSON as the request body.
            ValueHelper.putUuidMapAndList(UserSession.salesmanGuid, params, "ywyid", paramList, params);
            String json = JsonUtil.toJson(paramList);
            // The JSON is encrypted with DesUtils.KEY before it is sent under the operation name
            // query_jylc_page_list.
            String request = DesUtils.encrypt(json, DesUtils.KEY);
            // 调用下载器，下载查询结果。
            ArchiveDownloader downloader = new ArchiveDownloader();
            Settings2 output = downloader.requestWithTimeout("query_jylc_page_list", request);
            // A code of 0 means success, and only the first table of the result is emitted. Any
            // other code becomes an error whose message is output.name.
            if (output.code == 0) {
                Table results = output.source.getTable(0);
                if (mode == 1) {
                    emitter.onNext(results);
                    emitter.onComplete();
                } else {
                    emitter.onNext(results);
                    emitter.onComplete();
                }
            } else {
                String message = output.name;
                Throwable throwable = new Throwable(message);
                emitter.onError(throwable);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Table>() {
            @Override
            public void onComplete() {
                // On success onComplete follows onNext, and onError does the same cleanup on
                // failure, so the dialog and indicators are reset either way.
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadMore(false);
            }

            @Override
            public void onSubscribe(Disposable disposable) {
            }

            @Override
            public void onNext(Table results) {
                if (mode == 0) {
                    // 显示列表
                    listAdapter.history = results;
                    listAdapter.notifyDataSetChanged();
                } else if (mode == 1) {
                    // 显示列表
                    listAdapter.history.addRows(results.rows);
                    // 隐藏空视图
                    emptyView.setVisibility(View.GONE);
                    listAdapter.notifyDataSetChanged();
                } else {
                    // 显示列表
                    Table table = listAdapter.history;
                    RowDiffCallback diffCb = new RowDiffCallback(VisitReportFragment.this, table, results);
                    // RowDiffCallback compares the old and new tables with move detection turned
                    // off. The adapter's table is swapped before dispatch, so the adapter reads
                    // the new rows when it is notified.
                    DiffUtil.DiffResult diffRes = DiffUtil.calculateDiff(diffCb, false);
                    listAdapter.history = results;
                    // 隐藏空视图
                    emptyView.setVisibility(View.GONE);
                    diffRes.dispatchUpdatesTo(listAdapter);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                progressDialog.dismiss();
                refreshLayout.setRefreshing(false);
                refreshLayout.setLoadMore(false);
                // 显示出错信息
                String message = throwable.getMessage();
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.positiveText = "确定";
                builder.title = "历史下载";
                builder.message = String.format("下载出错，错误信息：%s", message);
                builder.show();
            }
        });
    }

    public void onDateSelected(final Calendar calendar, DatePicker picker, int year, int month, int day) {
        // DatePicker months are zero-based like Calendar months, so the values go straight into
        // set.
        calendar.set(year, month, day);
        queryDate = DateUtils.formatDate(calendar.getTime());
        pageIndex = 1;
        // 显示进度条
        progressDialog.show();
        queryVisitRecords(3);
    }

    // 选择日期后立即进行查询
    public final void showDatePicker() {
        // The picker always opens on today's date, not on the current queryDate.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(
                getActivity(), android.app.DatePickerDialog.THEME_HOLO_LIGHT, (picker, year1, month1, day1)
                -> onDateSelected(calendar, picker, year1, month1, day1), year, month, day);
        datePickerDialog.show();
    }
}
