/*
 * Loads and shows a customer's sales counts for a date range and sale type in a paged list with a
 * totals strip. onPreLoad takes the customer and calls refresh, which resets paging and calls
 * loadSaleCount. That method sends an encrypted JSON request on an IO thread. It stores the row
 * table and summary table in fields, then hands them to the main thread, where the adapter and
 * statistics views are updated. The date picker and the tab group both change the query inputs and
 * then call refresh again.
 */
package app.customer.salequery;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.main.MainActivity;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.ui.dialog.DatePickerDialog2;
import app.ui.dialog.ShortcutDateDialog;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.util.Date;
import java.util.UUID;

/**
 * Holds the query inputs (customer, dates, sale type, page) and the last response tables, which
 * the loader and the UI callbacks share.
 */
public class SaleCountBaseFragment extends BaseFragment {
    /**
     * An empty GUID means no customer has been chosen yet, and refresh does nothing while it stays
     * that way.
     */
    public UUID customerId;
    /**
     * Stops showDatePicker from running again while it is already running.
     */
    public boolean isLoading;
    public TextView nameView;
    public DelayBindRecyclerView recyclerView;
    public StatisticsQuantityView statisticsView;
    public SingleLineZoomTextView totalInfoView;
    public TextView startDateView;
    public TextView endDateView;
    public RadioGroup tabGroup;
    public SuperSwipeRefreshLayout refreshLayout;
    public ProductRowAdapter adapter;
    /**
     * When true, a loaded page is appended to saleCounts; when false, it replaces saleCounts. An
     * empty appended page or a failed request while true moves pageIndex back by one.
     */
    public boolean isRefreshing;
    /**
     * One-based page number, sent with a fixed page size of 20; refresh resets it to 1.
     */
    public int pageIndex;
    /**
     * Rows built up across pages, taken from table 1 of the response.
     */
    public Table saleCounts;
    /**
     * Table 0 of the last response; its first row supplies the totals.
     */
    public Table summaryPage;

    public SaleCountBaseFragment() {
        this.customerId = GuidHelper.emptyGuid();
        this.adapter = null;
        this.isRefreshing = false;
        this.pageIndex = 1;
        this.saleCounts = null;
        this.summaryPage = null;
        this.saleTypeId = 0;
        this.isLoading = false;
    }

    /**
     * Builds the SaleCountFragment subclass through its builder and returns it as this base type.
     */
    public static SaleCountBaseFragment newInstance() {
        SaleCountFragment.SaleCountFragmentBuilder builder = SaleCountFragment.newBuilder();
        return (SaleCountFragment) builder.build();
    }

    /**
     * Only a Customer in pendingData sets the customer, shows its name and starts a load; any
     * other value leaves the fragment unchanged.
     */
    @Override
    public void onPreLoad() {
        if (this.pendingData instanceof Customer) {
            Customer customer = (Customer) this.pendingData;
            this.customerId = customer.id;
            this.nameView.setText(customer.name);
            this.refresh();
        }
    }

    //销售数据
    public final void loadSaleCount() {
        // The dates are read here on the calling thread, before the work moves to the IO thread,
        // and the subscriber captures them.
        String startDate = startDateView.getText().toString();
        String endDate = endDateView.getText().toString();
        // Runs on the IO thread: it builds the request, fetches it and writes saleCounts and
        // summaryPage before it emits.
        ObservableOnSubscribe<Table> callback = new ObservableOnSubscribe<Table>() {
            @Override
            public void subscribe(ObservableEmitter<Table> e) throws UnsupportedEncodingException, MalformedURLException {
                JsonObject json = new JsonObject();
                json.addProperty("yhid", UserSession.userId.toString());
                json.addProperty("khid", customerId.toString());
                json.addProperty("ywyid", UserSession.salesmanGuid.toString());
                json.addProperty("ksrq", startDate);
                json.addProperty("jsrq", endDate);
                json.addProperty("cklxid", Integer.valueOf(saleTypeId));
                json.addProperty("pageIndex", Integer.valueOf(pageIndex));
                // Page size goes as the string "20", while the other numbers go as integers.
                json.addProperty("pageSize", "20");

                String jsString = json.toString();
                // The JSON text is encrypted with DesUtils.KEY before it is passed as the request
                // parameter.
                String param = DesUtils.encrypt(jsString, DesUtils.KEY);
                ArchiveDownloader fetch = new ArchiveDownloader();
                Settings2 result = fetch.fetchFileByName("queryCustomerSaleCount", param);
                // Code 0 means success; any other code turns result.name into the error message
                // shown in onError.
                if (result.code == 0) {
                    if (isRefreshing) {
                        Table rows = result.source.getTable(1);
                        // If an appended page has no rows, pageIndex is moved back so the next
                        // load asks for the same page again.
                        if (rows.getRowCount() > 0) {
                            saleCounts.addRows(result.source.getTable(1).rows);
                        } else {
                            pageIndex--;
                        }
                    } else {
                        saleCounts = result.source.getTable(1);
                    }
                    // The summary is replaced on every successful load, even when rows are
                    // appended.
                    summaryPage = result.source.getTable(0);
                    e.onNext(saleCounts);
                    e.onComplete();
                } else {
                    Throwable error = new Throwable(result.name);
                    e.onError(error);
                }
            }
        };

        // Runs on the main thread because of observeOn; onNext receives the whole accumulated
        // table, not just the new page.
        Observer onLoad = new Observer() {
            @Override
            public void onNext(Object value) {
                Table source = (Table) value;
                adapter.data = source;
                adapter.setItems(source.rows);
                // summaryPage stays null until a load succeeds, so the totals are only written
                // once there is a response.
                if (summaryPage != null) {
                    Row summary = summaryPage.getRow(0);
                    statisticsView.setBigValue(summary.getString(summary.table.getFieldIndex("dsl")));
                    statisticsView.setBigUnitName("大");
                    statisticsView.setMiddleValue(summary.getString(summary.table.getFieldIndex("zsl")));
                    statisticsView.setMiddleUnitName("中");
                    // The small quantity is read as an int and turned into text, while the large
                    // and middle quantities are read as strings.
                    statisticsView.setSmallValue("" + summary.getInt(summary.table.getFieldIndex("xsl")));
                    statisticsView.setSmallUnitName("小");
                    // Rounds the total half-up to two places, so 12.345 is shown as 12.35.
                    BigDecimal je = summary.getDecimal(summary.table.getFieldIndex("je"), -1).setScale(2, RoundingMode.HALF_UP);
                    totalInfoView.setText("合计金额：" + je);
                }
            }

            @Override
            public void onSubscribe(Disposable disposable) {
                // The loading dialog opens on subscription and is closed in onError or onComplete,
                // whichever ends the stream.
                UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "加载", "正在加载...请稍等!");
            }

            @Override
            public void onError(Throwable e) {
                // Undoes the page step of a failed append, so a retry asks for the same page.
                if (isRefreshing) {
                    pageIndex--;
                }
                UiHelper.dismissProgress();
                // Stops both the load-more and pull-to-refresh indicators, so the list accepts
                // gestures again.
                refreshLayout.setLoadMore(false);
                refreshLayout.setRefreshing(false);
                UiHelper.showToast(e.getMessage());
            }

            @Override
            public void onComplete() {
                UiHelper.dismissProgress();
                refreshLayout.setLoadMore(false);
                refreshLayout.setRefreshing(false);
            }
        };

        // Subscribing starts the request; the emitter runs on the IO scheduler and the observer on
        // the main thread.
        Observable.create(callback).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(onLoad);
    }

    //日期选择
    public void showDatePicker() {
        // Ignores the call while isLoading is set.
        if (this.isLoading) {
            return;
        }
        this.isLoading = true;
        // The dialog starts with the dates currently shown, parsed from the two text views.
        ShortcutDateDialog dialog = DatePickerDialog2.newInstance();
        dialog.startDate = DateUtils.parseDate(this.startDateView.getText().toString());
        dialog.endDate = DateUtils.parseDate(this.endDateView.getText().toString());
        // When a range is picked, the formatted dates are written back to the views, and refresh
        // reads them from there.
        dialog.listener = (Date start, Date end) -> {
            this.startDateView.setText(DateUtils.formatDate(start));
            this.endDateView.setText(DateUtils.formatDate(end));
            this.refresh();
        };
        dialog.show(getFragmentManager(), null);
        // Cleared as soon as show returns, so the guard covers only this method body, not the time
        // the dialog is open.
        this.isLoading = false;
    }

    /**
     * Sale type sent as cklxid; it is 0 until a tab is chosen, then one of the four values set in
     * onTabChanged.
     */
    public int saleTypeId;

    /**
     * Takes the checked index from tabGroup and ignores both parameters; an index outside 0 to 3
     * keeps the previous type, but refresh still runs.
     */
    public void onTabChanged(RadioGroup group, int checkedId) {
        switch (JsonUtil.getCheckedIndex(this.tabGroup)) {
            case 0:
                this.saleTypeId = 303;
                break;
            case 1:
                this.saleTypeId = 309;
                break;
            case 2:
                this.saleTypeId = 316;
                break;
            case 3:
                this.saleTypeId = 304;
        }
        refresh();
    }

    /**
     * Does nothing without a customer; otherwise it reloads page 1 in replace mode.
     */
    public final void refresh() {
        if (this.customerId.equals(GuidHelper.emptyGuid())) {
            return;
        }
        this.pageIndex = 1; //重置
        this.isRefreshing = false;
        this.loadSaleCount();
    }

    //行显示
    public static class ProductRowView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
        public TextView rowNumView;
        public TextView productNameView;
        public TextView saleTypeView;
        public TextView quantityView;
        public TextView moneyView;

        /**
         * Zero-based list position; the row number shown is position + 1.
         */
        public int position = 0;
        public Row rowData = null;

        /**
         * Fills every child view from the named fields of rowData, so rowData must be set before
         * this runs.
         */
        @Override
        public void load() {
            this.rowNumView.setText(String.valueOf(this.position + 1));
            this.productNameView.setText(this.rowData.getString(this.rowData.table.getFieldIndex("cpmc")) + " "
                    + this.rowData.getString(this.rowData.table.getFieldIndex("ggxh")));
            this.saleTypeView.setText(this.rowData.getString(this.rowData.table.getFieldIndex("xslxmc")));
            UUID product = GuidHelper.emptyGuid();
            UUID batch = GuidHelper.emptyGuid();
            UUID store = GuidHelper.emptyGuid();
            BigDecimal amount = BigDecimal.ZERO;
            Date produce = DateUtils.getToday();
            UUID foundry = GuidHelper.emptyGuid();
            UUID orderId = GuidHelper.emptyGuid();
            UUID orderLine = GuidHelper.emptyGuid();
            UUID promotionId = GuidHelper.emptyGuid();
            BigDecimal price = BigDecimal.ZERO;
            UUID groupId = GuidHelper.emptyGuid();
            UUID batchLine = GuidHelper.emptyGuid();
            BigDecimal count = BigDecimal.ZERO;

            // The two conversion values and the three unit names go to
            // SalesQueries.formatQuantityWithUnits together with the quantity.
            BigDecimal factor = this.rowData.getDecimal(this.rowData.table.getFieldIndex("zlhsbl"), -1);
            int units = this.rowData.getInt(this.rowData.table.getFieldIndex("zjhsbl"));
            String textBig = this.rowData.getString(this.rowData.table.getFieldIndex("ddw"));
            String textMedian = this.rowData.getString(this.rowData.table.getFieldIndex("zdw"));
            // A missing middle unit name becomes an empty string before formatting.
            if (textMedian == null) {
                textMedian = "";
            }
            String textSmall = this.rowData.getString(this.rowData.table.getFieldIndex("xdw"));
            // The quantity is read as an int; the decimal conversion factor is cut to an int when
            // it is passed on.
            count = BigDecimal.valueOf(this.rowData.getInt(this.rowData.table.getFieldIndex("sl")));
            String text = SalesQueries.formatQuantityWithUnits(count.intValue(), factor.intValue(), units,
                    textBig, textMedian, textSmall);
            this.quantityView.setText(text);
            // Rounded half-up to two places; toPlainString avoids scientific notation in the
            // display.
            amount = this.rowData.getDecimal(this.rowData.table.getFieldIndex("je"), -1).setScale(2, RoundingMode.HALF_UP);
            this.moneyView.setText(amount.toPlainString());
        }

        /**
         * Builds the inflated subclass in code and calls onFinishInflate directly, because no
         * layout inflater is involved to call it.
         */
        public static ProductRowView create(Context context) {
            SaleCountFragment.InflatedProductRowView result = new SaleCountFragment.InflatedProductRowView(context);
            result.onFinishInflate();
            return result;
        }

        /**
         * Rows fill the parent's width and size their height to their content.
         */
        public ProductRowView(Context context) {
            super(context);
            this.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

        }

        /**
         * Stores the position and row, then loads them at once; the boolean argument is not used.
         */
        @Override
        public void bindItem(int position, Row row, boolean whatever) {
            this.position = position;
            this.rowData = row;
            this.load();
        }

        /**
         * Always true, because bindItem loads the row as soon as it is bound.
         */
        @Override
        public boolean isLoaded() {
            return true;
        }
    }

    /**
     * Creates ProductRowView holders for the list; ProductRowView.bindItem fills each row.
     */
    public static class ProductRowAdapter extends DelayBindRecyclerView.RecyclerAdapter {
        @NonNull
        @Override
        public DelayBindViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each holder gets a new row view and the adapter's itemClickListener.
            ProductRowView view = ProductRowView.create(parent.getContext());
            return new DelayBindViewHolder(view, itemClickListener);
        }
    }
}
