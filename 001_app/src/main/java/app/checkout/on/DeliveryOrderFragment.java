/*
 * Drives the delivery task screen: three tabs (0 for vehicle splitting, 1 for orders waiting for
 * delivery, 2 for delivered orders) share one date group, one search key and one customer list
 * adapter. A tab or date change calls reloadOrderList, which fills the salesman summary and then
 * calls loadOrders to build a flat table where each customer header row (rowType 2) is followed by
 * its order rows (rowType 3). Row actions such as cancelling or rescheduling first pass the
 * server's answer through checkOrderStatus, then rewrite the order state in the local database,
 * reload the list and start a sync. Scans, navigation, printing, the calendar date marks and the
 * permission checks all read the same selectedDate, tabIndex and adapter data.
 */
package app.checkout.on;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.DeliveryTask;
import app.util2.AppUtils;
import app.util2.DimenUtil;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;
import app.main.MainActivity;
import app.adapter.ItemActions;
import app.adapter.DetailListAdapter2;
import app.net.Settings2;
import app.sales.BillReference;
import app.sales.query.OrderRepository;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.sales.query.SyncManager;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.OrderDetailFragment;
import app.customer.ui.OrderDetailFragment4;
import app.sales.order.OrderListFragment;
import app.config.DeliveryController;
import app.config.OrderState;
import app.config.SalesOrder;
import app.config.AppConfig;
import app.config.UserSession;
import app.location.LocationInfo;
import app.ui.list.ChoiceRowView;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.ui.list.ProgressStatsView;


import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * 配送任务界面：分车、待配送和已配送订单列表。
 */
public class DeliveryOrderFragment extends BaseFragment implements RadioGroup.OnCheckedChangeListener, DeliveryTask.ProcessListener {

    /**
     * Static, so it outlives a single instance; while it is true, switching to tab 1 or 2 runs
     * checkAndReload, which clears it only after a successful data sync.
     */
    public static boolean needsReload;
    public Button actionButton;
    public TextView amountLabel;
    public ImageView searchIcon;
    public EditTextDelayOnChanged searchInput;
    public ImageView clearIcon;
    public HotKeyView listHelper;
    public ConstraintLayout contentLayout;
    public RadioButton sortRadio;
    public String keyword;
    /**
     * The day the lists are filtered to; the sentinel 1900-01-01 (the "全部" choice) makes
     * loadOrders drop the date filter and group pending orders by day instead.
     */
    public Date selectedDate;
    public ItemActions.OnSubmitListener selectedCallback;
    /**
     * Current position used for customer distances and as the navigation start point; when it is
     * null both are treated as latitude and longitude 0.
     */
    public LocationInfo location;
    public ChoiceRowView filterHolder;
    public ListView orderList;
    public ListView detailList;
    public RadioGroup tabGroup;
    public RadioButton todayRadio;
    public RadioGroup dateGroup;
    public TextView dateLabel;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Holds the flat header/detail table built by loadOrders; printOrderList and onPreLoad read or
     * clear its data directly.
     */
    public ItemActions adapter;
    /**
     * Shows the salesman summary table from SalesQueries.querySalesmanSummary in orderList.
     */
    public DetailListAdapter2 listAdapter;
    public FrameLayout container;
    public LinearLayout contentView;
    public RelativeLayout emptyView;
    public TextView emptyText;
    public ProgressStatsView weightSummary;
    public ProgressStatsView volumeSummary;
    public TextView orderCountText;
    public TextView totalAmountText;
    public StatisticsQuantityView quantityView;
    public TextView statusLabel;
    /**
     * reloadOrderList resets this to the empty GUID before passing it to loadOrders, where the
     * empty value disables the salesman filter; loadMarkedDates also passes it to the date query.
     */
    public UUID currentRequestId = GuidHelper.emptyGuid();//载入的明细表编号
    /**
     * The empty GUID means all customers; any other value adds a khda.id filter to the loadOrders
     * queries.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    /**
     * Set around each programmatic clearCheck of dateGroup so onDateRangeChanged returns at once
     * and no reload runs.
     */
    public boolean suppressCheckEvents = false;//一些UI相应事件不触发
    /**
     * Wrapped as "%text%" for every LIKE placeholder in loadOrders and handed to the detail panel
     * in onPreLoad.
     */
    public String searchKey = "";
    /**
     * Index of the checked child of tabGroup: 0 splitting, 1 waiting for delivery (state 104
     * queries), 2 delivered (state 105 queries).
     */
    public int tabIndex = 0;

    /**
     * Maps an order's ddlx value to the label inserted into the showDeliveryCheck message; a
     * missing key yields null in the formatted text.
     */
    public SparseArray<String> statusNames = new SparseArray<>();
    public BadgeView badge = null;
    /**
     * Child fragment for tab 0; shown or hidden by onCheckedChanged and used for scanned orders in
     * onMessage.
     */
    public PendingSplitFragment detailPanel = null;

    /**
     * Guard so onResult opens only one calendar dialog at a time; the dialog's dismiss listener
     * clears it.
     */
    public boolean dialogShowing = false;
    public CalendarPickerDialog calendarDialog = null;

    /**
     * The latest date-mark query submitted by loadMarkedDates, kept so the next call can cancel it
     * if it is still running.
     */
    public Future loadTask = null;

    /**
     * Clears the customer rows and reloads the summary first, so the screen never shows stale
     * detail rows while the new data arrives.
     */
    @Override
    public void onPreLoad() {
        // pendingData set means this fragment was opened with data to load, so the detail panel is
        // told to reload by message instead of its own onPreLoad.
        boolean loading = pendingData != null;
        Table table = adapter.data;
        if (table != null)
            table.getRows().clear();//客户明细数据
        adapter.notifyDataSetChanged();//客户明细适配器
        reloadOrderList();
        if(detailPanel != null) {
            detailPanel.searchText = searchKey;
            if (loading) {
                detailPanel.pendingTable = null;
                // Message 8 is sent after 200 ms to the panel's handler, which clears pendingTable
                // first so that reload starts from empty.
                detailPanel.uiHandler.sendEmptyMessageDelayed(8, 200);
            } else {
                detailPanel.onPreLoad();
            }
        }
        // Runs last so the weight and volume cards use the session values as they are after the
        // reload.
        updateSummaryCards();
    }

    @Override
    public void reloadData() {
        // Reload here means popping back through the activity rather than querying again.
        activity.popFragment(true,"",true);
    }

    /**
     * Undoes the dispatch of an order: the server status must pass checkOrderStatus and the user
     * must confirm, then the customer's orders for that day go back to state 101 with today's date
     * and a log line is written.
     */
    @Override
    public void onRetry(Settings2 ret, final Row row) {

        if (!this.checkOrderStatus(ret, row))
            return;
        if (!UiHelper.showConfirmDialog(activity, "提示", "确认撤销配货？"))
            return;
        Date today = DateUtils.now();
        // 101 makes changeOrderDate show the "cancel succeeded" message with the note that stock
        // stays on the vehicle.
        changeOrderDate(row, today, 101);
        SalesQueries.writeLog("撤销配送", UserSession.sessionKey + "，订单单号：" + row.getString("ddbh") + "，终端配送撤销配货");
    }

    /**
     * Finds which child of tabGroup has id i, stores its position as tabIndex, and shows or hides
     * the splitting panel inside one child fragment transaction.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (int j = 0; j < tabGroup.getChildCount(); j++) {
            RadioButton button = (RadioButton) tabGroup.getChildAt(j);
            if (button.getId() == i) {
                sortRadio.setVisibility(View.GONE);

                tabIndex = j;

                // Pull-to-refresh works only on tab 1, because only the pending list is refreshed
                // from a download.
                refreshLayout.setEnabled(tabIndex == 1);

                if (tabIndex == 0) {
                    // Without splitting permission the method returns before commit, so the
                    // panel's show/hide state is left as it was.
                    if (!checkPermission()) {
                        return;
                    }
                    if (detailPanel != null)
                        ft.show(detailPanel);
                } else {
                    if (detailPanel != null)
                        ft.hide(detailPanel);

                    // The sort option and the large/medium/small quantity view belong to tab 1
                    // only; the status label switches between pending and delivered.
                    if (tabIndex == 1)
                        sortRadio.setVisibility(View.VISIBLE);
                    statusLabel.setText(tabIndex == 1 ? "待配：" : "已配：");
                    quantityView.setVisibility(tabIndex == 1 ? View.VISIBLE : View.GONE);
                    // The group is cleared with events suppressed, then child 1 (today in
                    // onDateRangeChanged) is checked, so the date resets to today and the list
                    // reloads.
                    suppressCheckEvents = true;
                    dateGroup.clearCheck();
                    suppressCheckEvents = false;
                    JsonUtil.checkRadio(dateGroup, 1);
                    // A pending download request from an earlier failed sync is retried when the
                    // user enters tab 1 or 2.
                    if (needsReload) {
                        checkAndReload();
                    }

                }
                // checkPermission runs again after commit so the content or empty view matches the
                // new tab.
                ft.commit();
                checkPermission();
                break;
            }
        }
    }

    /**
     * 检测配送权限，如果没有权限，提示不能进行配送，界面不可操作
     */
    public final boolean checkPermission() {
        // Tab 0 needs the splitting record's Field1, other tabs need hasDeliveryPermission; when
        // denied the content is hidden and the empty view shows the reason, and the result is
        // false.
        boolean canLoad = true;
        //判断是否设置了配送权限
        if (tabIndex == 0) {
            Row record = getSettingRecord(0);
            // A missing permission record counts as allowed, the same rule as the static
            // permission helpers below.
            if ((record == null || record.getBoolean("Field1"))) {//有添加分车的权限
                canLoad = true;
            } else {
                canLoad = false;
            }

            if (!canLoad) {//没有
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyText.setText(String.format("您还没有添加分车的权限%s", this.getString(R.string.no_permissions)));
                return false;
            }
        }

        // Reached for tab 0 only after its splitting check passed, so tab 0 shows content here.
        if (tabIndex != 0) {
            if (!hasDeliveryPermission()) {//没有
                contentView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyText.setText(String.format("您还没有添加配送的权限%s", this.getString(R.string.no_permissions)));
                return false;
            }
            else
                contentView.setVisibility(View.VISIBLE);
                // Runs for tabs 1 and 2 only when delivery permission was granted, since the
                // denied branch returned.
                emptyView.setVisibility(View.GONE);
        } else
            contentView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        return true;
    }

    /**
     * Fills the two progress cards from session values: the tonnage card compares vehicle tonnage
     * with stock weight in tons, the volume card compares vehicle volume with stock volume.
     */
    public final void updateSummaryCards() {
        // Despite its name, fillVolumePercent holds the vehicle's total volume, the capacity shown
        // on the volume card.
        BigDecimal fillWeightPercent, fillVolumePercent = UserSession.getVehicleVolume();
        BigDecimal currentIndex;
        BigDecimal totalQuantity;

        BigDecimal totalAmount = UserSession.getVehicleTonnage();
        currentIndex = UserSession.getStockVolume();
        totalQuantity = UserSession.getStockWeight();
        // Stock weight is divided by 1000 and rounded half up to 3 places before display in 吨; for
        // example 2500 becomes 2.500.
        fillWeightPercent = totalQuantity.divide(BigDecimal.valueOf(1000), 3, RoundingMode.HALF_UP);

        // Arguments are the label, the capacity (vehicle tonnage), the current load, two colour
        // resources and the unit text.
        weightSummary.setDataWithDefaultFooter("吨位", totalAmount.doubleValue(), fillWeightPercent.doubleValue(), getResources().getColor(R.color.color_a1a1a1), getResources().getColor(R.color.text_orangeList_background), "吨");
        weightSummary.titleView.setTextColor(getResources().getColor(R.color.text_color));
        weightSummary.noteView.setTextColor(getResources().getColor(R.color.text_color));
        weightSummary.setTextColors(getResources().getColor(R.color.white));
        // Capacity is the vehicle volume and the current load is the stock volume, shown in 立方.
        volumeSummary.setDataWithDefaultFooter("容积", fillVolumePercent.doubleValue(), currentIndex.doubleValue(), getResources().getColor(R.color.color_a1a1a1), getResources().getColor(R.color.text_orangeList_background), "立方");

        volumeSummary.titleView.setTextColor(getResources().getColor(R.color.text_color));
        volumeSummary.noteView.setTextColor(getResources().getColor(R.color.text_color));
        volumeSummary.setTextColors(getResources().getColor(R.color.white));

    }

    /**
     * Reschedules an order's delivery date: after the server status passes, a calendar dialog
     * opens and a chosen date moves the customer's orders for that day to that date with state
     * 104.
     */
    @Override
    public void onResult(final Settings2 settings2, final Row row) {
        if (!this.checkOrderStatus(settings2, row))
            return;
        // The flag stays set until the dialog's dismiss listener runs, so repeated taps don't
        // stack dialogs.
        if (dialogShowing)
            return;
        dialogShowing = true;
        calendarDialog = CalendarPickerDialog.newInstance();
        calendarDialog.dismissHandled = true;
        // When the visible range changes, marks are loaded for the new range so days that already
        // have orders are highlighted.
        calendarDialog.rangeListener = (view, start, end) -> loadMarkedDates(start, end);

        calendarDialog.multiDateListener = dates -> loadMarkedDates(dates.get(0), dates.get(1));
        calendarDialog.dateListener = new CalendarPickerDialog.DateSelectListener() {
            @Override
            public void onDateSelected(final Date selectedDate) {
                // Dates before today are rejected with a message and nothing changes; today itself
                // is allowed.
                if (selectedDate.before(DateUtils.getToday())) {
                    UiHelper.showMessage(activity, "选择日期不能早于当前！");
                    return;
                }
                changeOrderDate(row, selectedDate, 104);
            }

            @Override
            public void onRangeSelected(final Date start, final Date end) {
                if (start.before(DateUtils.getToday())) {
                    UiHelper.showMessage(activity, "选择日期不能早于当前！");
                    return;
                }
                // For a range only the start day is used as the new delivery date.
                changeOrderDate(row, start, 104);
            }

        };

        // Clearing the flag here lets the next onResult open a new dialog.
        calendarDialog.dismissListener = () -> dialogShowing = false;
        calendarDialog.show(activity.getSupportFragmentManager(), null);
    }

    /**
     * Shows the failure text from the online delivery check in a dialog with one button.
     */
    @Override
    public void onFailed(final String message) {
        final ConfirmDialog.ConfirmDialogBuilder b = new ConfirmDialog.ConfirmDialogBuilder(activity);
        b.title = "配送在线检测提示";
        b.message = message;
        b.positiveText = "确定";
        b.show();
    }

    /**
     * OrderDateUpdater is subscribed on the IO scheduler, so its work runs off the main thread;
     * RouteLoadObserver receives the result on the main thread.
     */
    public static void loadRouteAsync(final DeliveryOrderFragment r, final Row row, final Date date) {
        Observable.create(new OrderDateUpdater(r, row, date))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RouteLoadObserver(r));
    }

    /**
     * Interprets the server's check result: code below 0 fails silently; code 1 means the order
     * was re-dispatched and offers a download; code 0 carries the current state in remark, and
     * only exactly 104 passes; any other code passes.
     */
    public final boolean checkOrderStatus(final Settings2 ret, final Row row) {
        // A negative code returns false without a message.
        if (ret.code < 0)
            return false;
        if (ret.code == 1) {
            showDeliveryCheck(1, row, "订单，后台重新进行了配货，本次无法完成配货，重新数据下载后再试！");
            return false;
        }
        if (ret.code == 0) {
            // remark is parsed as the order state; for example "101" is below 104 (cancelled in
            // the back office) and "105" is above it (already shipped and paid), and both stop the
            // action.
            int status = ConvertUtils.toInt(ret.remark);
            if (status < 104) {
                showDeliveryCheck(2, row, "订单，后台已经撤销了配送，不能进行配送");
                return false;
            }
            if (status > 104) {
                showDeliveryCheck(2, row, "订单，后台已经发货收款，不能重复进行配送");
                return false;
            }
        }
        // Reached for state 104 or for a code other than 0, 1 and negative.
        return true;
    }

    /**
     * Handles scanned text: a URL is resolved to a bill reference and routed by table name,
     * anything else is shown as a message.
     */
    @Override
    public void onMessage(String string) {
        // Only URLs go to the short-link lookup; the callback below runs with the bill's table
        // name and id.
        if (UiHelper.isUrl(string)) {

            DeliveryController.fetchShortLink(string, new DeliveryController.ShortLinkCallback() {
                @Override
                public void onResult(BillReference reference) {
                    // handle the reference data
                    if (tabIndex == 0) {
                        // Table names are compared in lower case, so the server's casing doesn't
                        // matter; names other than the two cases are ignored on tab 0.
                        switch (reference.tableName.toLowerCase()) {
                            case "xs_ckzb":
                                new DeliveryController(activity).handleScanResult(reference);
                                break;

                            case "xs_ddzb":
                                DeliveryOrderFragment self = DeliveryOrderFragment.this;
                                OrderRepository repo = new OrderRepository();

                                // The order is fetched and parsed inside the callback; any
                                // exception from the three steps is caught below and shown as a
                                // toast.
                                try {
                                    // 1. Fetch details.
                                    Settings2 orderResult = repo.fetchOrderInfo(ConvertUtils.toUuid(reference.billId));

                                    // 2. Parse the source data.
                                    SalesOrder order = repo.parseSalesOrder(orderResult.source);

                                    // 3. Validation & Routing.
                                    if (order.orderState.code <= 103) {
                                        // An order in state 103 or below that has no vehicle yet,
                                        // or is already assigned to this vehicle, is located in
                                        // the splitting panel instead of opening details.
                                        if (order.sourceId.equals(GuidHelper.emptyGuid()) || order.sourceId.equals(UserSession.vehicleId)) {
                                            self.detailPanel.onLocateItem(order);
                                            return;
                                        }
                                        // Any other non-empty source id means another vehicle owns
                                        // the order, so splitting is refused with a toast.
                                        if (!order.sourceId.equals(GuidHelper.emptyGuid())) {
                                            String title = "订单已分配到其它车辆，您无法进行配货，如需要进行配货，请联系后台文员，或者库管进行调度。";
                                            UiHelper.showToast(title);
                                            return;
                                        }
                                        DeliveryController deliveryController = new DeliveryController(self.activity);
                                        deliveryController.routeToDetail(orderResult, order);
                                    } else if (order.orderState.code == 104) {
                                        UiHelper.showToast("订单已配货，无需重复配货。");
                                    } else if (order.orderState.code == 105) {
                                        UiHelper.showToast("订单已发货收款，无需重复配货。");
                                    } else {
                                        DeliveryController deliveryController = new DeliveryController(self.activity);
                                        deliveryController.routeToDetail(orderResult, order);
                                        return;
                                    }

                                } catch (Exception e) {
                                    // Shown as a toast rather than a dialog, and the scan is then
                                    // ignored.
                                    UiHelper.showToast("加载单据错：" + e.getMessage());
                                }
                                break;
                        }
                    } else {
                        // On tabs 1 and 2 every scanned bill goes to
                        // DeliveryController.handleScanResult regardless of its table.
                        DeliveryController deliveryController = new DeliveryController(activity);
                        deliveryController.handleScanResult(reference);
                    }
                }
            });
        } else {
            // Non-URL scan text is shown to the user unchanged.
            UiHelper.showMessage(activity, string);
        }
    }

    /**
     * A shake gives haptic feedback and asks for camera permission, presumably to start scanning
     * through the activity.
     */
    @Override
    public void onShake() {
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /**
     * Loads, on the shared thread pool, the dates in [startTime, endTime] that have orders for the
     * current tab, and marks them in the open calendar dialog; a newer call cancels an unfinished
     * earlier one.
     */
    public final void loadMarkedDates(Date startTime, Date endTime) {

        // Cancelling with interrupt stops an older range query from overwriting the marks of the
        // range now shown.
        if (loadTask != null && !loadTask.isDone() && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = CurrentApplication.threadPool.submit(() -> {
            // 这部分代码在后台线程中运行
            try {
                // Tab 2 queries the delivered state (FH), all other tabs the pending state (PH),
                // matching reloadOrderList.
                OrderState orderState = tabIndex == 2 ? OrderState.FH : OrderState.PH;
                ResultSet resultSet = SalesRepository.getOrderDates(orderState, startTime, endTime, currentRequestId);

                // 如果有结果，切回主线程更新 UI
                if (resultSet.getTableCount() > 0 && resultSet.getTable(0).getRowCount() > 0) {
                    // The marks are set on the UI thread; when the query returns no rows nothing
                    // is updated and the previous marks stay.
                    activity.runOnUiThread(() -> {
                        Table table = resultSet.getTable(0);
                        ArrayList<Date> list = new ArrayList<>();
                        for (Row row : table.getRows()) {
                            list.add(row.getDate("rq"));
                        }

                        // The dialog may have been dismissed while the query ran, so both
                        // references are checked before use.
                        if (calendarDialog != null && calendarDialog.calendarView != null) {
                            calendarDialog.calendarView.setMarkDates(list);
                        }
                    });
                }
            } catch (Exception e) {
                // Failures, including the interrupt from cancellation, are only printed; the
                // calendar keeps its current marks.
                e.printStackTrace();
            }
        });
    }

    /**
     * Moves every not-voided state-104 order of the row's customer on the row's day to the chosen
     * date and state in one local transaction, then reloads the list and starts a sync.
     */
    public void changeOrderDate(final Row row, Date selected, int orderState) {
        Date orderDate = row.getDate("rq");
        String orderId = row.getString("ID");
        // The row's "ID" is the customer id here (header rows select khda.ID), and the day is the
        // half-open range [rq, rq + 1 day) using formatted dates.
        ResultSet resultSet = DbUtils.queryHelper("SELECT * FROM XS_DDZB WHERE KHID = ? AND ZT = 104 AND SFZF = 0 and rq >= ? and rq < ? ", new String[]{
                orderId,
                DateUtils.formatDate(orderDate),
                DateUtils.formatDate(DateUtils.addDays(orderDate, 1))});
        final Table orders = resultSet.getTable(0);
        // No matching local order means the local copy is out of date, so the user is asked to
        // download again and nothing is written.
        if (orders.getRowCount() == 0) {
            UiHelper.showMessage(activity, "请重新数据下载后再修改订单！");
            return;
        }
        // All updates share one transaction, so they are committed together by the next call.
        DbUtils.beginTransaction2();
        for (Row r : orders.getRows()) {
            final UUID orderId2 = r.getUuid("ID");
            SalesQueries.updateOrderStatus(orderId2, selected, orderState, false);
        }
        DbUtils.commitTransaction();

        // Reloading before the sync shows the local change at once; SyncManager.start then sends
        // it.
        reloadOrderList();
        SyncManager.start();

        // State 101 is the cancel path from onRetry; any other state is the reschedule path from
        // onResult.
        if (orderState == 101) {
            UiHelper.showMessage(activity, "撤销配送成功！\r\n注意：单据撤销后库存仍保留在车辆库存中，需要通过退货申请，退还到主仓库中。");
        } else {
            UiHelper.showMessage(activity, "当前订单已修改!");
        }
    }

    /**
     * The lift's undelivered orders (state 104, not voided) of one customer on the day of orderDate.
     */
    public final Table queryCustomerOrders(UUID customerId, Date orderDate) {
        // Same filter and day range as changeOrderDate, but keyed by an explicit customer id.
        ResultSet resultSet = DbUtils.queryHelper("SELECT * FROM XS_DDZB WHERE KHID = ? AND ZT = 104 AND SFZF = 0 and rq >= ? and rq < ? ", new String[]{
                customerId.toString(),
                DateUtils.formatDate(orderDate),
                DateUtils.formatDate(DateUtils.addDays(orderDate, 1))});
        return resultSet.getTable(0);
    }

    /**
     * syncData returning false leaves needsReload set, so the next switch to tab 1 or 2 tries
     * again; the reload is posted to the UI thread.
     */
    public void checkAndReload() {
        ArchiveDownloader archiveDownloader = new ArchiveDownloader(activity);
        if (archiveDownloader.syncData()) {
            activity.runOnUiThread(this::reloadOrderList);
            needsReload = false;
        }
    }

    /**
     * Called when pull-to-refresh ends: the spinner is stopped first, then a download and reload
     * are attempted.
     */
    public void onRefreshFinished() {
        refreshLayout.setRefreshing(false);
        checkAndReload();
    }

    /**
     * Shows the outcome of a failed online check and removes the order from the local database
     * whatever the user answers.
     */
    @SuppressLint("DefaultLocale")
    public final void showDeliveryCheck(int type, final Row row, final String message) {
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.title = "配送在线检测提示";
        // The message is the order number, the label for its ddlx from statusNames, then the
        // reason; for example order 123 with a missing label reads "123null" followed by the
        // reason.
        builder.message = String.format("%d%s%s", row.getInt("ddbh"), statusNames.get(row.getInt("ddlx")), message);
        // Type 1 offers a data download through checkAndReload, type 2 is informational with one
        // button, any other type shows no dialog.
        switch (type) {
            case 1:
                builder.positiveText = "数据下载";
                builder.negativeText = "取消";
                builder.listener = result -> {
                    if (result) {
                        checkAndReload();
                    }
                };
                builder.show();
                break;
            case 2:
                builder.positiveText = "确定";
                builder.show();
                break;
            default:
                break;
        }

        // The delete of the order and its items is queued on the thread pool right away, without
        // waiting for the dialog, using the row's ddzbid.
        CurrentApplication.threadPool.submit(() -> {
            SalesQueries.deleteOrderAndItems(row.getUuid("ddzbid"));
        });
    }

    /**
     * Hides the hot-key help panel.
     */
    public final void hideContentPanel() {
        contentLayout.setVisibility(View.GONE);
    }

    /**
     * 导航到客户位置
     */
    public void navigateToCustomer(final Row row, boolean isGaode) {
        // Only the isGaode case is handled; with false nothing happens. Missing coordinates are
        // read as -1.
        if (isGaode) {
            double toLat = row.getDouble("AliLat", -1);
            double toLon = row.getDouble("AliLng", -1);

            // When the external map app's package is installed, three URI forms are tried in
            // order, and each failure falls through to the next; startActivity throws when no
            // activity handles a URI.
            if (AppUtils.isPackageInstalled("com.autonavi.minimap")) {
                //高德地图APP可以打开
                try {
                    StringBuilder builder = new StringBuilder();
                    builder.append("amapuri://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=")
                            .append(toLat)
                            .append("&dlon=")
                            .append(toLon)
                            .append("&dname=")
                            .append(row.getString("KHMC"))
                            .append("&dev=0&t=0");
                    Uri uri = Uri.parse(builder.toString());
                    Intent intent = new Intent("android.intent.action.VIEW",
                            uri);
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivity(intent);
                    return;

                } catch (Exception e) {

                }

                // Second attempt with the androidamap route scheme, reached only when the first
                // startActivity threw.
                try {
                    StringBuilder builder = new StringBuilder();
                    builder.append("androidamap://route/plan/?sid=&slat=&slon=&sname=我的位置&did=&dlat=")
                            .append(toLat)
                            .append("&dlon=")
                            .append(toLon)
                            .append("&dname=")
                            .append(row.getString("KHMC"))
                            .append("&dev=0&t=0");
                    Uri uri = Uri.parse(builder.toString());
                    Intent intent = new Intent("android.intent.action.VIEW",
                            uri);
                    intent.addCategory("android.intent.category.DEFAULT");
                    startActivity(intent);
                } catch (Exception e) {
                    // Third attempt asks the map app to navigate straight to the point, naming
                    // this app as the source.
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.setData(Uri.parse("androidamap://navi?sourceApplication="
                                + AppUtils.getAppLabel() + "&poiname=" + row.getString("KHMC")
                                + "&lat=" + toLat + "&lon=" + toLon + "&dev=0&style=2"));
                        startActivity(intent);
                    } catch (Exception e2) {
                        // Last resort is the in-app NaviActivity; without a known location the
                        // start point is (0, 0).
                        double fromLat, fromLng;
                        if (location != null) {
                            fromLat = location.latitude;
                            fromLng = location.longitude;
                        } else {
                            fromLat = 0;
                            fromLng = 0;
                        }
                        Intent intent = new Intent(activity, NaviActivity.class);
                        intent.putExtra("start", new NaviLatLng(fromLat, fromLng));
                        intent.putExtra("end", new NaviLatLng(toLat, toLon));
                        activity.startActivity(intent);
                    }
                }
            } else {
                // Without the external app the in-app navigation is used directly, with the same
                // (0, 0) start fallback.
                double fromLat, fromLng;
                if (location != null) {
                    fromLat = location.latitude;
                    fromLng = location.longitude;
                } else {
                    fromLat = 0;
                    fromLng = 0;
                }
                Intent intent = new Intent(activity, NaviActivity.class);
                intent.putExtra("start", new NaviLatLng(fromLat, fromLng));
                intent.putExtra("end", new NaviLatLng(toLat, toLon));
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Gaining focus leaves the activity's search mode and shows the hot-key help only while the
     * box is empty; losing focus hides the help.
     */
    public void onSearchFocusChange(View view, boolean b) {
        if (searchInput == null) {
            return;
        }
        if (b) {
            activity.exitSearchMode();
            if (ValueHelper.editTrimmedLength(searchInput) <= 0)
                showContentPanel();
        } else {
            hideContentPanel();
        }
    }

    /**
     * 显示帮助信息
     */
    public final void showContentPanel() {
        // Hot keys are reloaded each time the help is shown so the list reflects current data.
        listHelper.loadHotKeys();
        contentLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds both lists for the current tab and date: the salesman summary into orderList, then
     * the customer/order table through loadOrders, or zeroed totals when the summary is empty.
     */
    @SuppressLint("SetTextI18n")
    public final void reloadOrderList() {
        //查找符合查找条件的订单列表
        OrderState state = tabIndex == 2 ? OrderState.FH : OrderState.PH;//待处理
        Date startDate = selectedDate;
        Date endDate = selectedDate;
        // The empty GUID is then passed to loadOrders, which turns off the salesman filter so
        // orders of every salesman are listed.
        currentRequestId = GuidHelper.emptyGuid();
        // The summary uses the selected day as both start and end, with the same search key and
        // customer filter as the detail table.
        Table table = SalesQueries.querySalesmanSummary(state, startDate, endDate, searchKey, customerId);
        listAdapter.setRowSet(table);//客户列表
        orderList.setAdapter(listAdapter);
        // Selects the holder's radio button programmatically each time the list is rebuilt.
        filterHolder.radioButton.setChecked(true);
        // The badge is cleared first; for tab 1 loadOrders sets it again from the real detail row
        // count.
        if (tabIndex == 1) {
            updateBadge(0);
        }
        //确定客户列表
        if (table == null || table.getRowCount() <= 0) {
            // With no summary rows, the counters and quantities are zeroed and the customer list
            // is cleared instead of querying details.
            orderCountText.setText("0");
            totalAmountText.setText("0.00");
            StatisticsQuantityView quantityView = this.quantityView;
            quantityView.largeCountView.setText("0");
            quantityView.mediumCountView.setText("0");
            quantityView.smallCountView.setText("0");
            adapter.clear();//客户明细
        } else {
            //装入客户列表
            loadOrders(currentRequestId);
        }
    }

    /**
     * 加载销售订单的主表数据,带有搜索条件 ，查找对象为客户列表
     */
    public final void loadOrders(UUID orderId) {
        // Builds the flat list in two passes: one query for customer header rows (rowType 2), then
        // one query per header for its order rows (rowType 3), inserted right after that header.
        try {
            //查询条件
            String text = searchKey;
            //开始日期～结束日期（查询条件）
            String start = DateUtils.formatDate(selectedDate);
            // Dates are formatted strings, and the range is [selected day, next day); the SQL
            // compares rq against them as text.
            String end = DateUtils.formatDate(DateUtils.addDays(selectedDate, 1));
            //查询语句
            String sql;
            String[] args;
            Table appendData;//明细数据
            // Tab 1 queries pending orders (zt = 104) on this vehicle or unassigned; other tabs
            // query delivered orders (zt = 105) through their outbound bills.
            if (tabIndex == 1) {
                //待配送,包括历史
                ArrayList<String> list = new ArrayList() {{
                    // Parameter order must follow the placeholders: the salesman id twice, the
                    // login user id for clid, then the pattern nine times (one for the "? = '%'"
                    // test, eight for the LIKE columns). An empty search key gives "%%", which is
                    // not '%', so the LIKE branch runs and matches any non-null value.
                    add(orderId.toString());
                    add(orderId.toString());
                    add(UserSession.getLoginUserId().toString());
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                    add("%" + text + "%");
                }};

                // The 1900-01-01 sentinel means all dates: no date filter, and headers are grouped
                // by the first 10 characters of rq, so each customer gets one header per day.
                if (selectedDate.compareTo(DateUtils.parseDate("1900-01-01")) == 0) {//查找历史数据

                    // With a customer chosen, only that customer's days are grouped, and its id is
                    // appended as the last parameter.
                    if (customerId.compareTo(GuidHelper.emptyGuid()) != 0) {
                        sql = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm zjm, khda.spkh," +
                                "khda.AliLat, khda.AliLng, 99999 jl," +

                                "'00000000-0000-0000-0000-000000000000' ywyid," +
                                "'' ywyxm," +
                                "count(distinct ddzb.id) orderCount," +
                                "ddzb.rq,'' ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,2 rowType,ddzb.ddlx," +
                                "0 hjje, 0 tj, 0 dw, '' bz, " +
                                "0 dsl, 0 zsl, 0 xsl " +
                                "from xs_ddzb ddzb " +
                                "inner join xs_khda khda on ddzb.khid = khda.id " +
                                "left join xs_ckcb ckcb on ckcb.ddzbid = ddzb.id " +
                                "left join xs_cpda cpda on cpda.id = ckcb.cpid " +
                                "where zt= 104 " +
                                "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +
                                " and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000')" +
                                "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?)) " +
                                "and khda.id = ? group by SUBSTR(ddzb.rq,1,10)" +
                                "order by ddzb.rq asc";
                        // Added after the nine patterns, matching the final "khda.id = ?"
                        // placeholder.
                        list.add(customerId.toString());
                    } else {
                        sql = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm zjm, khda.spkh," +
                                "khda.AliLat, khda.AliLng, 99999 jl," +
                                "'00000000-0000-0000-0000-000000000000' ywyid," +
                                "'' ywyxm," +
                                "count(distinct ddzb.id) orderCount," +
                                "ddzb.rq,'' ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,2 rowType,ddzb.ddlx," +
                                "0 hjje, 0 tj, 0 dw, '' bz, " +
                                "0 dsl, 0 zsl, 0 xsl " +
                                "from xs_ddzb ddzb " +
                                "inner join xs_khda khda on ddzb.khid = khda.id " +
                                "left join xs_ckcb ckcb on ckcb.ddzbid = ddzb.id " +
                                "left join xs_cpda cpda on cpda.id = ckcb.cpid " +
                                "where zt= 104 " +
                                "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +
                                " and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000')" +
                                "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?)) " +
                                "group by khda.id,SUBSTR(ddzb.rq,1,10)" +
                                "order by ddzb.rq asc";
                    }
                } else {
                    // For a specific day the query adds a date range, and further clauses are
                    // appended below depending on the customer filter.
                    sql = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm zjm, khda.spkh," +
                            "khda.AliLat, khda.AliLng, 99999 jl," +
                            "'00000000-0000-0000-0000-000000000000' ywyid," +
                            "'' ywyxm," +
                            "count(distinct ddzb.id) orderCount," +
                            "ddzb.rq,'' ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,2 rowType,ddzb.ddlx," +
                            "0 hjje, 0 tj, 0 dw, '' bz, " +
                            "0 dsl, 0 zsl, 0 xsl " +
                            "from xs_ddzb ddzb " +
                            "inner join xs_khda khda on ddzb.khid = khda.id " +
                            "left join xs_ckcb ckcb on ckcb.ddzbid = ddzb.id " +
                            "left join xs_cpda cpda on cpda.id = ckcb.cpid " +
                            "where zt= 104 " +
                            "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +
                            " and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000')" +
                            "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?)) " +

                            "and (ddzb.rq >= ? AND ddzb.rq < ? ) ";

                    // Start and end go after the patterns, matching the date placeholders at the
                    // end of the WHERE clause.
                    list.add(start);
                    list.add(end);

                    // With a customer the SQL gets "khda.id = ?" and no GROUP BY; without one,
                    // headers are grouped per customer.
                    if (customerId.compareTo(GuidHelper.emptyGuid()) != 0) {
                        sql += "and khda.id = ? order by ddzb.rq asc";
                        list.add(customerId.toString());
                    } else {
                        sql += "group by khda.id order by ddzb.rq asc";
                    }
                }

                // The list now holds exactly as many values as the chosen SQL has placeholders:
                // 12, plus 1 for the customer, plus 2 for a dated query.
                args = list.toArray(new String[0]);

                appendData = DbUtils.queryHelper(sql, args).getTable(0);


                // Per-customer order rows: hjje is zje, negated for ddlx 1403 and zero for types
                // other than 1401, 1403 and 1407; tj sums sl*dwtj and dw sums sl*dwzl/1000. When
                // xsdwlx is 0, sl is split by zlhsbl and zjhsbl; with integer columns, sl=25,
                // zlhsbl=12, zjhsbl=4 gives dsl 2, zsl 0 and xsl 1.
                String sql2 = "SELECT khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm, khda.spkh," +
                        "khda.AliLat, khda.AliLng, 99999 jl," +
                        "ddzb.ywyid," +
                        "ddzb.ywyxm," +
                        "1 orderCount," +
                        "ddzb.rq,ddzb.ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,3 rowType,ddzb.ddlx, " +
                        "case when ddlx in ('1401', '1407') then zje when ddlx = '1403' then -zje else 0 end as hjje, " +
                        "sum(sl*dwtj) tj, sum(sl*dwzl*1.0/1000) dw , ddzb.bz bz," +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.dsl when ZLHSBL = 1 then 0 else sl/zlhsbl end) as dsl, " +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.zsl when zjhsbl <> 0 then (sl - sl/zlhsbl*zlhsbl)/zjhsbl else 0 end) as zsl, " +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.xsl when ZLHSBL = 1 then sl when zjhsbl = 0 then sl-sl/zlhsbl*zlhsbl else (sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl) end) as xsl " +
                        "from xs_ddzb ddzb " +
                        "inner join xs_khda khda on ddzb.khid = khda.id " +
                        "left join xs_ckcb ckcb on ckcb.ddzbid = ddzb.id " +
                        "left join xs_cpda cpda on cpda.id = ckcb.cpid " +
                        "where zt= 104 " +
                        "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +
                        " and (ddzb.clid = ? or ddzb.clid = '00000000-0000-0000-0000-000000000000')" +

                        "and ddzb.khid = ? " +
                        "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?)) " +
                        "and (ddzb.rq >= ? AND ddzb.rq < ? ) "
                        + "group by ddzb.id order by ddzb.rq desc";


                //遍历所有的客户id
                Table rows = appendData.clone();
                // index tracks where the next row goes in appendData; the loop walks a clone so
                // the inserted rows don't shift the headers it reads.
                int index = 0;
                // Example: headers A and B, where A has two orders: index becomes 1, A's orders go
                // to 1 and 2, index is 3 and passes B, and B's first order goes to 4, giving A,
                // a1, a2, B, b1.
                for (int a = 0; a < rows.getRowCount(); a++) {
                    Row customerRow = rows.getRow(a);
                    {

                        ArrayList<String> list2 = new ArrayList() {{
                            add(orderId.toString());
                            add(orderId.toString());
                            add(UserSession.getLoginUserId().toString());
                            add(customerRow.getString("id"));
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            add("%" + text + "%");
                            // Each header's own rq gives the day range, so in the all-dates view
                            // each per-day header gets only that day's orders.
                            add(DateUtils.formatDate(customerRow.getDate("rq")));
                            add(DateUtils.formatDate(DateUtils.addDays(customerRow.getDate("rq"), 1)));
                        }};

                        String[] args2 = list2.toArray(new String[0]);

                        Table table = DbUtils.queryHelper(sql2, args2).getTable(0);

                        // Steps past the current header before its orders are inserted.
                        index += 1;
                        for (Row row : table.getRows()) {
                            // copyRow adapts the query row to appendData's columns before
                            // insertRow places it at index.
                            Row newRow = appendData.copyRow(row);
                            appendData.insertRow(newRow, index);
                            index += 1;
                        }
                    }

                }


                // The large/medium/small totals are shown only for tab 1, where the quantity view
                // is visible.
                updateTotals(appendData);
                // Every detail row has orderCount 1, so this sum is the number of order rows
                // shown.
                updateBadge(appendData.sumWhere("orderCount", "rowType", "3").intValue());
            } else {
                //查找明细条件
                if (customerId.compareTo(GuidHelper.emptyGuid()) == 0) {
                    //完整SQL语句计算客户订单总数量

                    sql = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm, khda.spkh,khda.AliLat, khda.AliLng, 99999 jl," +
                            "'00000000-0000-0000-0000-000000000000' ywyid, " +
                            "'' ywyxm," +
                            "count(*) orderCount, " +
                            "ddzb.rq, '' ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,2 rowType,ddzb.ddlx, 0 hjje, '' bz," +
                            "'' printID, " +
                            "0 tj, 0 dw, 0 dsl, 0 zsl, 0 xsl " +
                            "from xs_ddzb ddzb " +
                            "inner join xs_khda khda on ddzb.khid = khda.id " +
                            "left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id and ckzb.HCDID = '00000000-0000-0000-0000-000000000000' " +

                            "where zt= 105 " +
                            "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +

                            " and (ckzb.rq >= ? AND ckzb.rq < ? ) " +

                            "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?))" +
                            "group by khda.id order by ddzb.rq asc";

                    // Delivered headers filter by the outbound bill date (ckzb.rq) rather than the
                    // order date; parameters are the salesman id twice, start, end and the pattern
                    // nine times.
                    args = new String[]{
                            orderId.toString(),
                            orderId.toString(),
                            start,
                            end,
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                    };
                } else {
                    //完整SQL语句

                    sql = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh, khda.khbh, khda.zjm, khda.spkh,khda.AliLat, khda.AliLng, 99999 jl," +
                            "'00000000-0000-0000-0000-000000000000' ywyid, " +
                            "'' ywyxm," +
                            "count(*) orderCount, " +
                            "ddzb.rq, '' ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,2 rowType,ddzb.ddlx, 0 hjje, '' bz," +
                            "'' printID, " +
                            "0 tj, 0 dw, 0 dsl, 0 zsl, 0 xsl " +
                            "from xs_ddzb ddzb " +
                            "inner join xs_khda khda on ddzb.khid = khda.id " +
                            "left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id and ckzb.HCDID = '00000000-0000-0000-0000-000000000000' " +

                            "where zt= 105 " +
                            "and ((ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000')) " +

                            " and (ckzb.rq >= ? AND ckzb.rq < ? ) " +

                            "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ?))" +
                            "and khda.id = ? order by ddzb.rq asc";
                    // Same order as above with the customer id last, matching the trailing
                    // "khda.id = ?".
                    args = new String[]{
                            orderId.toString(),
                            orderId.toString(),
                            start,
                            end,
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            "%" + text + "%",
                            customerId.toString()
                    };
                }

                // Delivered headers are always grouped per customer, so the all-dates view has one
                // header per customer, not per day.
                appendData = DbUtils.queryHelper(sql, args).getTable(0);//获取主表的数据

                // Delivered order rows sign hjje by outbound type (cklxid 304 negated) and also
                // return printid for the detail screen; quantities are split as in the pending
                // query.
                String sql2 = "select khda.ID, khda.khmc, khda.XXDZ,khda.LXR, khda.dh,khda.khbh, khda.zjm, khda.spkh,khda.AliLat," +
                        " khda.AliLng, 99999 jl," +
                        "ddzb.ywyid, " +
                        "ddzb.ywyxm," +
                        "1 orderCount, " +
                        "ddzb.rq,ddzb.ddbh,ddzb.djly,ddzb.zt zt,ddzb.id ddzbid,3 rowType,ddzb.ddlx," +
                        "case when ckzb.cklxid in ('303', '317') then hjje when ckzb.CKLXID = '304' then -hjje else 0 end as hjje, ddzb.bz, " +
                        "ddzb.printid, " +
                        "sum(sl*dwtj) tj, sum(sl*dwzl*1.0/1000) dw ," +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.dsl when ZLHSBL = 1 then 0 else sl/zlhsbl end) as dsl, " +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.zsl when zjhsbl <> 0 then (sl - sl/zlhsbl*zlhsbl)/zjhsbl else 0 end) as zsl, " +
                        "sum(case when ckcb.xsdwlx <> 0 then ckcb.xsl when ZLHSBL = 1 then sl when zjhsbl = 0 then sl-sl/zlhsbl*zlhsbl else (sl-sl/zlhsbl*zlhsbl-(sl-sl/zlhsbl*zlhsbl)/zjhsbl*zjhsbl) end) as xsl " +
                        "from xs_ddzb ddzb " +
                        "inner join xs_khda khda on ddzb.khid = khda.id " +
                        "left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id and ckzb.HCDID = '00000000-0000-0000-0000-000000000000'" +
                        "left join xs_ckcb ckcb on ckcb.ckzbid = ckzb.id " +
                        "left join xs_cpda cpda on cpda.id = ckcb.cpid " +
                        "where zt = 105 " +
                        "and (ddzb.ywyid = ? or ? = '00000000-0000-0000-0000-000000000000') " +
                        "and (ckzb.rq >= ? AND ckzb.rq < ? ) " +
                        "and ddzb.khid = ? " +
                        "and (? = '%' or (khda.khbh like ? or khda.khmc like ? or khda.zjm like ? or khda.xxdz like ? or khda.dh like ? or khda.spkh like ? or khda.lxr like ? or ddzb.ddbh like ? ))" +
                        "group by ddzb.id order by ddzb.rq desc";


                //遍历所有的客户id
                Table rows = appendData.clone();
                int index = 0;
                for (int a = 0; a < rows.getRowCount(); a++) {
                    Row customerRow = rows.getRow(a);
                    {

                        // Unlike the pending pass, every customer uses the selected day range, not
                        // the header's own rq.
                        String[] args2 = new String[]{
                                orderId.toString(),
                                orderId.toString(),
                                start,
                                end,
                                customerRow.getString("id"),
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                                "%" + text + "%",
                        };

                        Table table = DbUtils.queryHelper(sql2, args2).getTable(0);

                        index += 1;
                        for (Row row : table.getRows()) {
                            Row newRow = appendData.copyRow(row);
                            appendData.insertRow(newRow, index);
                            index += 1;
                        }
                    }

                }


            }
            // Header rows get their list number and distance before the table reaches the adapter.
            calculateDistances(appendData);
            appendData.setName("Customer");

            // Checked and highlighted positions are reset because the old positions would point at
            // different rows.
            adapter.setCheckedPosition(-1);
            adapter.setHighlightedPosition(-1);
            adapter.replaceData(appendData);

            // Headers carry rowType 2, so only order rows are counted; header hjje is 0, so the
            // amount total below equals the sum of the orders.
            int displayOrderCount = appendData.sumWhere("orderCount", "rowType", "3").intValue();

            orderCountText.setText(String.valueOf(displayOrderCount));
            // The total is rounded half up to 2 places; for example 12.345 is shown as 12.35.
            totalAmountText.setText(appendData.sumField("hjje").setScale(2, RoundingMode.HALF_UP).toPlainString());
        } catch (RuntimeException e) {
            // Only runtime exceptions are caught; the message is shown with a fixed prefix.
            UiHelper.showMessage(activity, "1111  " + e.getMessage());
        }
    }

    /**
     * 汇总明细行的大、中、小数量
     */
    @SuppressLint("SetTextI18n")
    public final void updateTotals(Table table) {
        // Adds dsl, zsl and xsl over every row, headers included, where the header queries set
        // them to 0.
        double largeCount = 0.0;
        double mediumCount = 0.0;
        double smallCount = 0.0;
        for (int i = 0; i < table.getRowCount(); i++) {
            Row row = table.getRow(i);
            // A missing value is read as -1 and so lowers the total by 1.
            largeCount += row.getDouble("dsl", -1);
            mediumCount += row.getDouble("zsl", -1);
            smallCount += row.getDouble("xsl", -1);
        }
        // "#.##" keeps at most two decimals and drops trailing zeros: 3.456 prints "3.46" and 4.0
        // prints "4".
        DecimalFormat format = new DecimalFormat("#.##");
        quantityView.setCounts(format.format(largeCount), format.format(mediumCount), format.format(smallCount));
    }

    /**
     * 加载订单明细
     *
     * @param orderRow
     */
    public void loadOrderDetail(final Row orderRow) {
        // Loads an order's details from the server and opens the detail fragment; when the request
        // fails, the local order lines are used instead.
        UiHelper.showLoading(activity, "提示", "正在加载订单明细...");

        ResultSet resultSet = new ResultSet();
        HashMap map = new HashMap<>();
        ArrayList<Map<String, String>> list = new ArrayList<>();
        UUID orderId = orderRow.getUuid("DDZBID");
        // The order id is put under the key "ddzbid" into a map that goes into the list serialized
        // as the request body.
        ValueHelper.putUuidMapAndList(orderId, map, "ddzbid",  list, map);

        String json = JsonUtil.toJson(list);
        OrderDetailFragment fragment = OrderDetailFragment4.newInstance();
        boolean downSuccess = false;
        //请求后台的订单数据，不能连接或网络不好时提示
        try {
            ArchiveDownloader archiveDownloader = new ArchiveDownloader();
            // The JSON is DES-encrypted with the shared key before the timed request for the order
            // info.
            Settings2 ret = archiveDownloader.requestWithTimeout("get_xs_ddzb_info", DesUtils.encrypt(json, DesUtils.KEY));

            // A non-zero code is reported with the server's name text, and the local fallback is
            // used.
            if (ret.code != 0) {
                UiHelper.showToast("在线加载订单失败：" + ret.name);
            } else {

                downSuccess = true;
                resultSet = ret.source;
            }

        } catch (UnknownHostException | ConnectException | ExecutionException e) {
            // Unknown host, refused connection and execution failures are all reported as a poor
            // network.
            UiHelper.showToast("加载订单失败：网络状态差，请检查您的网络或稍后再试。");
        } catch (Exception e) {

            UiHelper.showToast("加载订单失败：" + e.getMessage());
        } finally {
            // The progress dialog is closed whether the request succeeded, failed or threw.
            UiHelper.dismissProgress();
        }


        // Fallback: the local lines are added to the still-empty result set so the detail screen
        // still gets a table.
        if (!downSuccess) {
            Table productTable = SalesQueries.loadOrderLines(orderId);
            resultSet.addTable(productTable);
        }

        fragment.dataSet = resultSet;
        // The detail screen is given the order type mapped from DDLX, not the raw DDLX value.
        int orderType = OrderListFragment.getOrderIdForType(orderRow.getInt("DDLX"));
        StringBuilder orderNo = new StringBuilder();
        // pendingData is built as the DDZBID field with a "|" suffix, then the mapped type and
        // "|", then the row's id.
        ValueHelper.appendFieldWithSuffix(orderRow.table, "DDZBID", orderRow, orderNo, "|");
        orderNo.append(orderType).append("|");
        orderNo.append(orderRow.getUuid("id"));
        fragment.pendingData = orderNo.toString();
        fragment.printId = orderRow.getUuid("printid");
        // The detail fragment is pushed, so going back returns to this screen.
        activity.pushFragment(fragment, false);
    }

    /**
     * Runs CancelShipmentTask on the IO scheduler and delivers its result to CancelOrderObserver
     * on the main thread.
     */
    public static void loadOrderItems(final DeliveryOrderFragment fragment, final Row row) {
        Observable.create(new CancelShipmentTask(fragment, row))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new CancelOrderObserver(fragment));
    }

    /**
     * 查询客户在指定日期已配货的订单编号
     */
    public static Table queryOrderIds(DeliveryOrderFragment fragment, UUID customerId, Date date) {
        // Returns only the id column for the customer's not-voided state-104 orders in [date, date
        // + 1 day).
        return DbUtils.queryHelper("SELECT id FROM XS_DDZB WHERE KHID = ? AND ZT = 104 AND SFZF = 0 and rq >= ? and rq < ? ",
                new String[]{customerId.toString(), DateUtils.formatDate(date), DateUtils.formatDate(DateUtils.addDays(date, 1))}).getTable(0);
    }

    /**
     * 打印订单
     */
    public void printOrderList() {
        //通过存在状态，判断是否数据的状态
        if (contentView.getVisibility() != View.VISIBLE)
            return;

        // Printing uses the adapter's current table, so it prints exactly the tab and date on
        // screen.
        Table table = this.adapter.data;
        if (table.getRowCount() == 0) {
            UiHelper.showMessage(activity, "没有明细需要打印！");
            return;
        }
        UiHelper.showLoading(activity, "配送任务打印", "正在打印...");

        // A LinkedHashMap keeps customers in list order; in the all-dates view one customer may
        // have several day headers, and they are grouped together.
        Map<UUID, Table> customerRows = new LinkedHashMap<>();
        for (Row row : table.getRows()) {
            // Only header rows are grouped; order rows are summed from the full table by customer
            // id below.
            if (row.getInt("rowType") == 3)
                continue;//明细行

            //按客户ID分组
            UUID keyValue = row.getUuid("ID");

            if (customerRows.containsKey(keyValue)) {
                Table table1 = customerRows.get(keyValue);
                table1.addRow(row);
            } else {
                // The clone supplies the same columns; its rows are cleared so it starts with only
                // this header.
                Table table1 = table.clone();
                table1.getRows().clear();
                table1.addRow(row);
                customerRows.put(keyValue, table1);
            }
        }

        try {
            StringBuilder builder = new StringBuilder();


            // The print text is built as: a centered title, a divider, one block per customer,
            // then the grand totals and the customer count.
            int totalDsl = 0;
            int totalZsl = 0;
            int totalXsl = 0;
            // The title follows the tab group's checked index: 1 prints "待配送", anything else
            // "已配送".
            String headerTitle = JsonUtil.getCheckedIndex(tabGroup) == 1 ? "待配送" : "已配送";
            builder.append(String.format("%1$s\r\n" + UiHelper.centerTextWith("", "-") + "\r\n", UiHelper.centerTextDefault(DateUtils.getTodayString() + " " + headerTitle + "任务")));
            int index = 0;
            for (UUID customerId : customerRows.keySet()) {
                Table customerTable = customerRows.get(customerId);
                // The first header supplies the name, phone and address for the whole group.
                Row customerRow = customerTable.getRow(0);

                String customerName = customerRow.getString("KHMC");
                String orderNumber = customerRow.getString("DH");
                customerTable.getFieldIndex("orderCount");
                // Summed over the customer's headers, so a customer with two day headers of 3 and
                // 2 orders prints 5.
                String orderCount = "" + customerTable.sumField("orderCount", -1).intValue();
                // Amounts and quantities come from the order rows (rowType 3) whose id is this
                // customer; quantities are truncated to int.
                String totalAmount = table.sumWhere("hjje", "rowType", 3, "id", customerId).toPlainString();
                String address = customerRow.getString("XXDZ");
                int dslCount = table.sumWhere("dsl", "rowType", 3, "id", customerId).intValue();
                int zslCount = table.sumWhere("zsl", "rowType", 3, "id", customerId).intValue();
                int xslCount = table.sumWhere("xsl", "rowType", 3, "id", customerId).intValue();

                totalDsl += dslCount;
                totalZsl += zslCount;
                totalXsl += xslCount;

                // The customer number increments before formatting, so the first customer prints
                // as 1.
                builder.append(String.format("%1$s %2$s,", index += 1, customerName));
                if (!orderNumber.equals("")) {
                    builder.append(orderNumber);
                    builder.append(",");
                }
                builder.append(orderCount);
                builder.append("条");
                builder.append("\r\n");
                builder.append(String.format("  %1$s大%2$s中%3$s小 %4$s\r\n", dslCount, zslCount, xslCount, totalAmount));
                if (!address.equals("")) {
                    builder.append(String.format("  %1$s\r\n", address));
                }


            }
            builder.append(UiHelper.centerTextWith("", "-")).append("\r\n");
            // The total amount is taken from the on-screen label, which loadOrders filled with the
            // same rounded sum.
            builder.append(String.format("数量合计：%1$s大%2$s中%3$s小,%4$s元\r\n", totalDsl, totalZsl, totalXsl, totalAmountText.getText().toString()));
            String suffix = JsonUtil.getCheckedIndex(tabGroup) == 1 ? "待配送" : "已配送";
            builder.append(String.format("共%1$s家客户%2$s。 %3$s打印\r\n", customerRows.size(), suffix, DateUtils.getNowDateTime()));

            // Sent to the printer whose MAC address is in the app settings.
            UiHelper.showPrintJob(activity, builder.toString(), AppConfig.getPrinterMac(), true, 1, false);

        } catch (Exception e) {
            // Any exception while building or sending is reported as a printer problem; the
            // progress dialog is closed afterwards either way.
            UiHelper.showMessage(activity, "打印失败！打印机是否正常连接。");
        }
        UiHelper.dismissProgress();
    }

    /**
     * 让日期单选按钮与当前选中的日期保持一致
     */
    public static void updateDateTabSelection(DeliveryOrderFragment fragment) {
        // Date group children are 0 yesterday, 1 today, 2 tomorrow; another date clears the group
        // with events suppressed. A button already checked is left alone so no reload is triggered
        // again.
        boolean isToday = DateUtils.isSameDay(fragment.selectedDate, DateUtils.now());
        int index = 1;
        if (isToday) {
            if (((RadioButton) fragment.dateGroup.getChildAt(1)).isChecked()) {
                return;
            }
        } else {
            // Yesterday returns here whether or not child 0 needed checking.
            if (DateUtils.isSameDay(fragment.selectedDate, DateUtils.addDays(DateUtils.now(), -1))) {
                if (!((RadioButton) fragment.dateGroup.getChildAt(0)).isChecked()) {
                    JsonUtil.checkRadio(fragment.dateGroup, 0);
                }
                return;
            }
            // Neither yesterday, today nor tomorrow, e.g. a calendar pick three days ahead, so no
            // button matches.
            if (!DateUtils.isSameDay(fragment.selectedDate, DateUtils.addDays(DateUtils.now(), 1))) {
                fragment.suppressCheckEvents = true;
                fragment.dateGroup.clearCheck();
                fragment.suppressCheckEvents = false;
                return;
            }
            // Only tomorrow reaches this point, so child 2 is checked unless it already is.
            index = 2;
            if (((RadioButton) fragment.dateGroup.getChildAt(2)).isChecked()) {
                return;
            }
        }
        JsonUtil.checkRadio(fragment.dateGroup, index);
    }

    /**
     * 读取权限设置记录，0 为分车权限，其它为配送权限
     */
    public static Row getSettingRecord(int type) {

        // Type 0 reads the record for one fixed identifier and any other type reads the record for
        // a second one, both for the session user.
        String code = "C63D9DFC-42F8-4FDA-9D07-8A7A3C101D71";
        if (type != 0) {
            code = "F00877DE-2A6D-4AE9-AE61-3A594209FDBB";
        }
        return SalesQueries.fetchUserCdPermission(UserSession.userId, UUID.fromString(code));
    }

    public static boolean canScheduleDelivery() {

        // Field3 of the delivery record; a missing record allows scheduling.
        Row row = getSettingRecord(1);
        return row == null || row.getBoolean("Field3");
    }

    public static boolean canCancelDelivery() {

        // Field2 of the delivery record; a missing record allows cancelling.
        Row row = getSettingRecord(1);
        return row == null || row.getBoolean("Field2");
    }

    /**
     * true 添加未启用，或存在加载权限
     *
     * @return
     */
    public static boolean hasDeliveryPermission() {

        // Field1 of the delivery record; checkPermission uses this for tabs 1 and 2.
        Row row = getSettingRecord(1);
        return row == null || row.getBoolean("Field1");
    }

    /**
     * Maps the checked date button to selectedDate, updates the label and reloads; ignored while
     * suppressCheckEvents is set.
     */
    public void onDateRangeChanged(RadioGroup radioGroup, int i) {
        if (suppressCheckEvents) {
            return;
        }
        // If no child has id i, e.g. after clearCheck, the previous date is kept and the list
        // still reloads.
        Date startDate = selectedDate;
        for (int j = 0; j < dateGroup.getChildCount(); j++) {
            if (i != dateGroup.getChildAt(j).getId()) {
                continue;
            }
            switch (j) {
                case 0:
                    startDate = DateUtils.addDays(DateUtils.now(), -1);
                    break;
                case 1:
                    startDate = DateUtils.now();
                    break;
                case 2:
                    startDate = DateUtils.addDays(DateUtils.now(), 1);
                    break;
                case 3:
                    // Child 3 stores the 1900-01-01 sentinel that loadOrders treats as all dates.
                    startDate = DateUtils.parseDate("1900-01-01");
                    break;
                default:
                    break;
            }
            selectedDate = startDate;
            break;
        }

        // The sentinel shows as "全部"; any other date shows formatted.
        dateLabel.setText(DateUtils.formatDate(selectedDate).equals("1900-01-01") ? "全部" : DateUtils.formatDate(selectedDate));
        reloadOrderList();
    }

    /**
     * The list holds the start date at index 0 and the end date at index 1; both are cast to Date.
     */
    public void onRangeList(List startSelectedDate) {
        Date startDate = (Date) startSelectedDate.get(0);
        Date endDate = (Date) startSelectedDate.get(1);
        loadMarkedDates(startDate, endDate);
    }

    /**
     * The badge is created once, attached to the action button, and reused; zero or a negative
     * number hides it.
     */
    public final void updateBadge(int number) {
        if (badge == null) {
            badge = new BadgeView(getActivity(), actionButton);
            badge.setBadgeBackgroundColor(Color.parseColor("#ff7d4a"));
            badge.setTextSize(DimenUtil.getDimenSize(getActivity(), R.dimen.badge_size));
            badge.setBadgePosition(6);
        }
        if (number > 0) {
            badge.setText(String.valueOf(number));
            badge.show();
        } else {
            badge.hide();
        }
    }

    /**
     * Same two-element list as onRangeList; the marks are loaded for that range.
     */
    public void onRangeListChanged(List selectedDate) {
        Date startDate = (Date) selectedDate.get(0);
        Date endDate = (Date) selectedDate.get(1);
        loadMarkedDates(startDate, endDate);
    }

    /**
     * Range callbacks from the calendar view reload the date marks for the new range.
     */
    public void onCalendarRangeSelected(CalendarView view, Date startDate, Date endDate) {
        loadMarkedDates(startDate, endDate);
    }

    public void onCalendarRangeChanged(CalendarView view, Date startDate, Date endDate) {
        loadMarkedDates(startDate, endDate);
    }

    /**
     * Shows the search box with the keyboard, and swaps the search icon for the clear icon.
     */
    public final void showSearchInput() {
        searchInput.setVisibility(View.VISIBLE);
        searchInput.requestFocus();
        searchIcon.setVisibility(View.GONE);
        clearIcon.setVisibility(View.VISIBLE);
        showSoftKeyboard(searchInput);
    }

    /**
     * Both this and clearDialogFlag let the next onResult open the calendar again.
     */
    public void resetDialogFlag() {
        dialogShowing = false;
    }

    public void clearDialogFlag() {
        dialogShowing = false;
    }

    /**
     * 为客户行重新编号，并计算到当前位置的距离
     */
    public final void calculateDistances(Table table) {
        // Numbers the header rows 1, 2, 3… in ddbh and stores the rounded distance to the current
        // location in jl; order rows keep their own values.
        LocationInfo info;
        double startLat = 0, startLon = 0;
        info = location;
        if (info != null) {
            startLat = info.latitude;
            startLon = info.longitude;
        }
        int i = 1;
        for (Row row : table.getRows()) {
            // Order rows are skipped, so numbering counts customers (or customer-days) only.
            if (row.getInt("rowType") == 3) continue;
            String newNo = "" + i++;
            row.setString("ddbh", newNo);
            double orderLat = row.getDouble("AliLat", -1);
            double orderLon = row.getDouble("AliLng", -1);
            // A zero coordinate on either side or a null location leaves jl at its query default
            // 99999.
            if (orderLat == 0 || orderLon == 0 || startLat == 0 || startLon == 0 || location == null) continue;
            double distance = SalesQueries.calculateDistance(startLon, startLat, orderLon, orderLat);
            // Rounded to 2 decimals before storing.
            distance = NumberUtils.scaleDouble(distance, 2).doubleValue();
            row.setDouble("jl", distance);
        }
    }

    /**
     * Returns a DistributionTaskFragment and sets the activity field directly instead of passing
     * arguments.
     */
    public static DeliveryOrderFragment newInstance(MainActivity activity) {
        DeliveryOrderFragment fragment = new DistributionTaskFragment();
        fragment.activity = activity;
        return fragment;
    }
}
