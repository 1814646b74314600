/*
 * Customer arrears screen. reloadList fills the list from local data in one of two forms:
 * received-payment rows grouped under inserted date rows through customAdapter, or per-brand
 * balances through listAdapter. It then switches between the list and empty refresh layouts and
 * can start a download when the list is empty. loadArrears runs ArchiveDownloader on a new thread
 * and calls reloadList(false) on the main thread when it completes, so a finished download never
 * starts another. Pull-to-refresh starts that download and sets loaded, which makes reloadData
 * broadcast a request to refresh the online balance.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import app.adapter.ProductCellAdapter;
import app.adapter.TypedItemAdapter;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.UUID;

/**
 * 客户欠款
 */
public class ArrearsFragment extends BaseFragment implements
    SuperSwipeRefreshLayout.OnPullRefreshListener {
    public ListView listView;
    public ScrollView emptyView;
    public SuperSwipeRefreshLayout refreshLayout, emptyRefreshLayout;
    /**
     * 原始自定义适配器
     */
    public TypedItemAdapter customAdapter;
    /**
     * 新版列表适配器
     */
    public ProductCellAdapter listAdapter;
    /**
     * Customer key passed to each query and to the download.
     */
    public UUID requestId;
    /**
     * 下拉刷新标记
     */
    public TextView titleText, footerText;
    public ImageView titleArrow, footerArrow;
    /**
     * Set once a pull-to-refresh has started a download, whether or not that download succeeds.
     */
    public boolean loaded = false;

    /**
     * 重新加载列表
     *
     * @param query 列表为空时是否下载欠款明细
     */
    public final void reloadList(boolean query) {
        // Nothing is done until a list view is bound.
        if (this.listView == null) return;
        Table table2 = null;
        // With the user's ZDHC setting (isFirstRun) the payable detail rows show, grouped by date;
        // without it the per-brand balances.
        if (UserSession.isFirstRun) {
            table2 = SalesQueries.getReceivedPayments(this.requestId);
            // 判断是否是新的一天
            TypedItemAdapter adapter = this.customAdapter;
            int itemType = 0, // 当天内的行号
                day0 = -1; // 记录上一行的欠款日期
            // Trace with rows A and B on one day and C on the next. At i=0 A is read, a date row
            // is inserted at 0 and the counter resets. At i=1 A is read again and gets rowId 1,
            // then B gets 2. At i=3 C inserts another date row, and at i=4 C is read again with
            // rowId 1. Date rows are never visited themselves.
            for (int i = 0; i < table2.getRowCount(); i++) {
                itemType++;
                Row row = table2.getRow(i);
                row.setInt("rowId", itemType);
                // 按天分割, 每天插入一日期行
                int day2 = ConvertUtils.toInt(DateUtils.format2(row.getDate(row.table.getFieldIndex("czrq")), "yyyyMMdd"));
                if (day2 != day0) { // 不是相同一天
                    Row row2 = table2.newRow();
                    String text = DateUtils.format2(row.getDate(row.table.getFieldIndex("czrq")), "yyyy-MM-dd");
                    // The date row carries the yyyy-MM-dd text in czrq and is marked with type 1.
                    row2.values[row2.table.getFieldIndex("czrq")] = text;
                    row2.setInt("type", 1);
                    table2.rows.add(i, row2);
                    itemType = 0;
                    day0 = day2;
                }
            }
            // The adapter keeps the table, and its item list is replaced with the table's rows.
            adapter.rows = table2;
            adapter.clear();
            adapter.addAll(table2.rows);
            this.listView.setAdapter(this.customAdapter);
        } else {
            table2 = SalesRepository.getBrandBalances(requestId, false);
            // Without brand balances the method returns here, leaving visibility unchanged and not
            // downloading; the empty checks below therefore only see an empty table from the
            // payment branch.
            if (table2 == null || table2.getRowCount() <= 0) return;
            ArrayAdapter adapter = this.listAdapter;
            adapter.clear();
            adapter.addAll(table2.rows);
            this.listView.setAdapter(this.listAdapter);
        }
        // Exactly one of the two refresh layouts stays visible: the empty one for no rows, the
        // list one otherwise.
        if (table2.getRowCount() <= 0) {
            refreshLayout.setVisibility(View.GONE);
            emptyRefreshLayout.setVisibility(View.VISIBLE);
        } else {
            emptyRefreshLayout.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
        // 列表为空时下载欠款明细
        if (query && table2.getRowCount() <= 0) {
            loadArrears();
        }
    }

    @Override
    public void reloadData() {
        // 下载过欠款明细时通知刷新在线余额
        if (loaded) {
            // Sent before the base reload so listeners can refresh the online balance.
            sendBroadcastAction("com.ixrilor.fenxiao.loadonlinebalance", null);
        }
        super.reloadData();
    }

    public final void loadArrears() {
        // The source emits no items: it completes after the download, or errors with a new
        // Throwable carrying only the exception's message.
        Observable.create(new ObservableOnSubscribe<Void>() {
            @Override
            public void subscribe(ObservableEmitter<Void> emitter) {
                try {
                    ArchiveDownloader helper = new ArchiveDownloader();
                    helper.downloadCustomerReceivable(ArrearsFragment.this.requestId);
                    emitter.onComplete();
                } catch (Exception e) {
                    Throwable error = new Throwable(e.getMessage());
                    emitter.onError(error);
                }
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {
                // The loading dialog appears at subscribe time and is dismissed in both onError
                // and onComplete.
                UiHelper.showLoading(ArrearsFragment.this.activity,
                    "加载客户欠款明细", "正在加载请稍等...");
            }

            @Override
            public void onNext(Object obj) {
                // 结果无需处理, 完成时重新加载列表
            }

            @Override
            public void onError(Throwable t) {
                UiHelper.dismissProgress();
                // An error ends with a toast of its message and no reload.
                if (t != null) UiHelper.showToast(t.getMessage());
            }

            @Override
            public void onComplete() {
                UiHelper.dismissProgress();
                reloadList(false);
            }
        });
    }

    public static ArrearsDetailFragment newInstance() {
        return new ArrearsDetailFragment();
    }

    // ----------------------------------------------------------------------------------------------
    // 下拉刷新回调
    @Override
    public void onPullEnable(boolean refreshingUp) {
        // refreshingUp true means the pull is far enough: the text asks to release and the arrow
        // turns 180 degrees; header and footer always show the same state.
        this.titleText.setText(refreshingUp ? "松开下载" : "下拉下载欠款明细");
        this.titleArrow.setVisibility(View.VISIBLE);
        this.titleArrow.setRotation(refreshingUp ? 180f : 0f);

        this.footerText.setText(!refreshingUp ? "下拉下载欠款明细" : "松开下载");
        this.footerArrow.setVisibility(View.VISIBLE);
        this.footerArrow.setRotation(!refreshingUp ? 0f : 180f);
    }

    @Override
    public void onRefresh() {
        // 恢复下拉状态
        refreshLayout.setRefreshing(false);
        // Both spinners stop at once; the loading dialog from loadArrears shows the progress
        // instead.
        emptyRefreshLayout.setRefreshing(false);
        loadArrears();
        // loaded is set as the download starts, before its outcome is known.
        this.loaded = true;
    }

    @Override
    public void onPullDistance(int moveY) {
    }
}
