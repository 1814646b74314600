/*
 * Hosts the sales dashboard: a ViewPager of tab pages kept in step with a RadioGroup, a start-edge
 * user-centre drawer, and cards and charts filled from local database tables. Tab clicks
 * (onTabChanged) and page swipes (PageChangeListener) both write the static selectedTabIndex, and
 * key, shake, message and preload events are forwarded to the page at that index. loadSalesTrend
 * downloads salesman data, then loadSalesData fills the trend line chart, the top-five rank column
 * chart and, through loadTargetProgress and bindStatCards, the four progress cards.
 * checkLocationAndSync syncs archives, revalidates the saved route and may start attachment
 * downloads. A main-looper Handler carries sign-in results from onSyncFinished back to the UI.
 */
package app.customer.ui;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Space;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.ixrilor.android.control.CustomColumnChartView;
import com.ixrilor.android.control.MapViewPager;
import com.ixrilor.android.control.RedTipRadioButton;
import com.ixrilor.android.control.ScrollDrawerLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.adapter.ProductPagerAdapter;
import app.config.DeliveryController;
import app.config.SummaryStats;
import app.config.AppConfig;
import app.config.UserSession;
import app.sales.query.ArchiveDownloader;
import app.sales.query.FileDownloader;
import app.sales.query.SalesQueries;
import app.ui.list.ProgressStatsView;
import app.util.bind.ValueHelper;

import com.umeng.analytics.MobclickAgent;

import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import lecho.lib.hellocharts.view.LineChartView;

/**
 * Dashboard host: a ViewPager of tab pages kept in step with DrawerLayout RadioGroup, plus a start-edge
 * user-centre drawer. Key, shake, message and preload events go to the page at selectedTabIndex,
 * so that index must always be a valid position in both fragments and fragmentAdapter.
 */
public class SalesDashboardFragment extends BaseFragment {
    /**
     * Static, so the index is shared by every instance and survives this fragment; onTabChanged,
     * PageChangeListener and the forwarding methods all read or write it.
     */
    public static int selectedTabIndex;
    /**
     * Used by onMessage, onKeyDown, onKeyUp and onShake to resolve the current page, while
     * onPreLoad and onPageSelected use fragments, so both must hold the same pages in the same
     * order.
     */
    public ProductPagerAdapter fragmentAdapter;
    /**
     * Time in milliseconds of the previous back press, compared in reloadData; it starts at 0, so
     * the first press never counts as a double press.
     */
    public long lastBackPressTime;
    public List<BaseFragment> fragments;
    public RadioGroup tabGroup;
    public ScrollDrawerLayout drawerLayout;
    public MapViewPager viewPager;
    public CustomColumnChartView rankChartView;
    public ProgressStatsView todayVisitCard;
    public ProgressStatsView todaySalesCard;
    public ProgressStatsView todayNewCard;
    public ProgressStatsView monthSalesCard;
    public LineChartView trendChartView;
    public ImageView photoView;
    public LinearLayout rankLayout;
    public Button signInButton;
    public Space signInSpacer;
    public Button signOutButton;
    public SwipeRefreshLayout swipeRefresh;
    public TextView nameText;
    public TextView rankText;
    public Button refreshButton;
    public Timer timer = null;
    /**
     * Bound to the main looper, so onSyncFinished can post to it from any thread and the view work
     * in handleMessage still runs on the UI thread.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            int what = message.what;
            switch(what) {
                // Message 1 means today's attendance data was found; the sign-in and sign-out
                // buttons are refreshed.
                case 1:
                    refreshSignStatus();
                    break;
                // Message 2 means no attendance rows; a toast asks the user to sign in and the
                // clock-in page is pushed.
                case 2:
                    UiHelper.showToast("您还没有签到，请签到后再返回进行操作！");
                    ClockingInFragment clockInFragment = ClockingInFragment.newInstance();
                    activity.pushFragment(clockInFragment, false);
                    break;
            }
        }
    };
    /**
     * Set to true in onTabChanged whenever a radio id matches.
     */
    public boolean tabChangedByUser = false;

    /**
     * Five tab drawables, one per tab position; position 4 is the one subscribe selects.
     */
    public int[] tabIconResIds = new int[]{
            R.drawable.rbtn_storage_bg,
            R.drawable.rbtn_report_bg,
            R.drawable.rbtn_visit_bg,
            R.drawable.rbtn_contacts_bg,
            R.drawable.rbtn_setting_bg};

    @Override
    public void onMessage(String message) {
        // A message of digits only goes to the current page; a URL is resolved as a short link;
        // anything else is shown to the user.
        if (Pattern.matches("^\\d+$", message)) {
            BaseFragment fragment = (BaseFragment) fragmentAdapter.getItem(selectedTabIndex);
            fragment.onMessage(message);
        } else if (UiHelper.isUrl(message)) {
            DeliveryController.fetchShortLink(message, new DashboardShortLinkCallback(this));
        } else {
            UiHelper.showMessage(activity, message);
        }
    }

    /**
     * Closes the start drawer first so the snackbar is not covered, then offers an action that
     * broadcasts a jump request carrying JumpFlag 5.
     */
    public final void showCompleteVisitPrompt(String message) {
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        }
        UiHelper.showSnackbarAction(activity.coordinatorLayout, message, 0,
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("JumpFlag", 5);
                        sendBroadcastAction("action.ixrilor.JumpToInStoreCustomerInformation", bundle);
                    }
                }, "完成拜访");
    }

    @Override
    @SuppressLint("WrongConstant")
    public void showUserCenter() {
        // Toggles the start-edge drawer: closes it if open, otherwise opens it animated.
        if (drawerLayout.isDrawerOpen(8388611)) {
            drawerLayout.closeDrawer(8388611);
        } else {
            drawerLayout.openDrawer(8388611, true);
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event) {
        // Key events are not handled here; they go to the page at selectedTabIndex.
        BaseFragment fragment = (BaseFragment) fragmentAdapter.getItem(selectedTabIndex);
        fragment.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyUp(int keyCode, KeyEvent event) {
        BaseFragment fragment = (BaseFragment) fragmentAdapter.getItem(selectedTabIndex);
        fragment.onKeyUp(keyCode, event);
    }

    /**
     * Finds the position of the checked radio among tabGroup's children; every child is cast to
     * RedTipRadioButton, so the group may contain only those.
     */
    public void onTabChanged(RadioGroup group, int checkedId) {
        for(int index = 0; index < tabGroup.getChildCount(); ++index) {
            RedTipRadioButton tab = (RedTipRadioButton) tabGroup.getChildAt(index);
            if (tab.getId() == checkedId) {
                // If no child has checkedId, the index stays as it was and the pager is set to the
                // unchanged page.
                selectedTabIndex = index;
                tabChangedByUser = true;
            }
        }
        // Moving the pager fires onPageSelected with the same position, which then skips
        // re-checking the radio because selectedTabIndex already matches.
        viewPager.setCurrentItem(selectedTabIndex);
    }

    /**
     * A null or empty table is treated the same as an empty one: message 2 (not signed in); any
     * row gives message 1.
     */
    public void onSyncFinished(Table table) {
        Handler handler;
        int msgType;
        if (table != null && table.getRowCount() > 0) {
            msgType = 1;
            handler = messageHandler;
            handler.sendEmptyMessage(msgType);
        } else {
            msgType = 2;
            handler = messageHandler;
            handler.sendEmptyMessage(msgType);
        }
    }

    /**
     * Only the tab at index 1 carries this red tip; intValue truncates, so a value of 0.5 becomes
     * 0 and hides the tip.
     */
    public final void updateTipVisibility(BigDecimal tipValue) {
        ((RedTipRadioButton)tabGroup.getChildAt(1))
                .setTipVisibility(tipValue.intValue() != 0);
    }

    /**
     * Opens the customer detail page, passing the selected column's id as pendingData for that
     * page to read.
     */
    public void onColumnValueSelected(UUID customerId) {
        BaseFragment fragment = CustomerDetailFragment.newInstance();
        fragment.pendingData = customerId;
        activity.pushFragment(fragment, false);
    }

    /**
     * Item 0 opens clock-in with forceExit set; item 1 starts the application services; any other
     * index does nothing.
     */
    public void onDrawerItemSelected(int itemIndex) {
        if (itemIndex != 0) {
            if (itemIndex == 1) {
                CurrentApplication.startServices();
            }
        } else {
            ClockingInFragment fragment = ClockingInFragment.newInstance();
            fragment.forceExit = true;
            activity.pushFragment(fragment, false);
        }
    }

    @Override
    public void onPreLoad() {
        // Reads from fragments, not fragmentAdapter; a non-BaseFragment page is skipped.
        Fragment current = fragments.get(selectedTabIndex);
        if (current instanceof BaseFragment) {
            Object data = pendingData;
            // pendingData is passed on only when set, so a null here leaves any data the page
            // already holds.
            if (data != null) {
                ((BaseFragment) current).pendingData = data;
            }
            ((BaseFragment) current).onPreLoad();
        }
    }

    @Override
    public void reloadData() {
        // A second back press within 3 seconds exits
        boolean exitRequested = System.currentTimeMillis() - lastBackPressTime <= 3000L;
        // Updated before acting, so each press is measured against the one just before it.
        lastBackPressTime = System.currentTimeMillis();
        if (exitRequested) {
            // Exit is allowed only when the current customer is the default one; otherwise a
            // warning prompts the user to finish the visit.
            if (!AppConfig.isDefaultCustomer()) {
                showUnfinishedVisitWarning();
            } else {
                UiHelper.exitOnDoubleBack();
            }
            return;
        }
        showUserCenter();
    }

    @Override
    public void onShake() {
        // Shake events are forwarded to the page at selectedTabIndex.
        BaseFragment fragment = (BaseFragment) fragmentAdapter.getItem(selectedTabIndex);
        fragment.onShake();
    }

    public void checkLocationAndSync() {
        // Any running file download is stopped and shaking disabled before the sync.
        FileDownloader.stopDownload();
        shakeEnabled = false;
        boolean synced = (new ArchiveDownloader(activity)).syncData();
        // The balance is loaded for the root of the configured customer, whether or not the sync
        // succeeded.
        SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
        // On a failed sync the method returns here; preload, route check, progress dismissal,
        // re-enabling shake and the download check run only after success.
        if (!synced) {
            return;
        }

        // onPreLoad touches the pages, so it is posted to the UI thread; this method may run
        // elsewhere.
        activity.runOnUiThread(this::onPreLoad);

        // Skipped when no route is saved (the empty GUID).
        if (AppConfig.getRouteId().compareTo(GuidHelper.emptyGuid()) != 0) {
            String routeId = AppConfig.getRouteId().toString();
            // The saved route counts as valid only when a row with that ID and SFZF = 0 exists.
            int routeCount = DbUtils.queryInt(
                            "SELECT 1 FROM XS_XLDA WHERE ID = ? AND SFZF = 0", new String[]{routeId}) == 1
                    ? 1 : 0;
            if (routeCount == 0) {
                // An invalid route is cleared and a broadcast limited to this app's package asks
                // for a new route.
                AppConfig.setRouteId(GuidHelper.emptyGuid());
                Intent routeIntent = new Intent("action.ixrilor.selectLineRoute");
                routeIntent.setPackage(AppUtils.packageName);
                getActivity().sendBroadcast(routeIntent);
            }
        }

        UiHelper.dismissProgress();
        shakeEnabled = true;
        startDownloadIfNeeded();
    }

    public void startDownloadIfNeeded() {
        // Nothing happens when the network type code is 2.
        if (DeviceUtils.getNetworkType().code != 2) {
            // 文件下载，加载未同步的附件
            Table table = SalesQueries.loadUnsyncedAttachments();
            // A download starts only when UserSession.pageSize equals the current network type
            // code or is 1, and at least one unsynced attachment exists.
            if ((UserSession.pageSize == DeviceUtils.getNetworkType().code || UserSession.pageSize == 1)
                    && table.getRowCount() > 0) {
                FileDownloader.startDownload();
                getActivity();
                UiHelper.showToast("开始进行文件下载！文件下载页面可查看下载进度。");
            }
        }
    }

    /**
     * Runs database queries and sets views directly, so it is expected on the UI thread; it also
     * calls loadTargetProgress, which posts its own UI update.
     */
    public void loadSalesData() {
        nameText.setText(UserSession.salesmanCode);
        loadTargetProgress();

        //销售趋势
        ArrayList<Line> salesMen = new ArrayList<>();
        ArrayList<AxisValue> axisXValues = new ArrayList<>();
        ArrayList<AxisValue> axisYValues = new ArrayList<>();
        int[] lineColors = new int[]{
                R.color.black_color_7,
                R.color.progress_background_xiaoshou,
                R.color.ics_orange_dark};
        // Distinct year-month prefixes (the first seven characters of rq), oldest first.
        Table monthItems = DbUtils.query("select distinct substr(rq,1,7) rq from XS_YWYYDXSQS order by rq asc ").getTable(0);

        if (monthItems != null && monthItems.getRowCount() > 0) {
            // At most the first three months become lines; month i takes colour lineColors[i], and
            // a month with no rows adds no line.
            for(int i = 0; i < 3 && i < monthItems.getRowCount(); ++i) {
                ArrayList<PointValue> values = new ArrayList<>();
                Row monthData = monthItems.getRow(i);
                Table salesData = DbUtils.queryHelper(
                        "select je from XS_YWYYDXSQS where RQ like ? order by RQ asc ",
                        new String[]{ValueHelper.concatStrings(monthData.getString(monthData.table.getFieldIndex("rq")), "%")}
                ).getTable(0);

                if (salesData != null && salesData.getRowCount() > 0) {
                    for(int j = 0; j < salesData.getRowCount(); ++j) {
                        Row salesRow = salesData.getRow(j);
                        // X is the row's position within its month, not a day number: the third
                        // row of a month is plotted at x = 2.
                        values.add(new PointValue(j, salesRow.getDecimal(salesRow.table.getFieldIndex("je"), -1).floatValue()));
                    }

                    Line series = new Line(values);
                    int lineColor = getResources().getColor(lineColors[i]);
                    series.setColor(lineColor);

                    series.setHasPoints(false);
                    salesMen.add(series);
                }
            }

            // The X axis always has 30 ticks, 0 to 29, whatever the month length.
            for(int i = 0; i < 30; ++i) {
                axisXValues.add(new AxisValue(i));
            }

            // Minimum and maximum are taken over all months in the table, not only the three
            // plotted.
            Row minMaxData = DbUtils.query("select min(je) minMoney,max(je) maxMoney from XS_YWYYDXSQS").getTable(0).getRow(0);
            float minMoney = minMaxData.getDecimal(minMaxData.table.getFieldIndex("minMoney"), -1).floatValue();
            if (minMoney < 0.0F) {
                minMoney = 0.0F;
            }

            float maxMoney = minMaxData.getDecimal(minMaxData.table.getFieldIndex("maxMoney"), -1).floatValue();
            if (maxMoney < 0.0F) {
                maxMoney = 0.0F;
            }

            // Negative bounds are clamped to 0 above. Example: min 200 and max 1200 give step 200
            // and labels 200, 400, 600, 800, 1000, 1200; equal bounds give step 0 and six equal
            // labels.
            float step = (maxMoney - minMoney) / 5.0F;

            for(int i = 0; i < 6; ++i) {
                axisYValues.add(new AxisValue(i * step + minMoney));
            }

            LineChartData chartData = new LineChartData(salesMen);
            Axis axisX = new Axis(axisXValues);
            Axis axisY = new Axis(axisYValues);
            axisY.setHasLines(true);
            axisY.setMaxLabelChars(7);
            chartData.setAxisXBottom(axisX);
            chartData.setAxisYLeft(axisY);
            trendChartView.setLineChartData(chartData);
        }

        UUID moduleId = UUID.fromString("04979DCC-8A86-4CBC-A59D-C6B1D54EA2EF");
        Row salePerm = SalesQueries.fetchUserCdPermission(UserSession.userId, moduleId);
        // Permission defaults to granted; only an existing row with Field1 false removes it.
        boolean salePermitted = true;
        if (salePerm != null && !salePerm.getBoolean("Field1")) {
            salePermitted = false;
        }

        UUID rankModuleId = UUID.fromString("04979DCC-8A86-4CBC-A59D-C6B1D54EA2EF");
        Row rankPerm = SalesQueries.fetchUserCdPermission(UserSession.userId, rankModuleId);
        // Field2 of the same row decides rank permission in the same way.
        boolean rankPermitted = true;
        if (rankPerm != null && !rankPerm.getBoolean("Field2")) {
            rankPermitted = false;
        }

        // The rank section is hidden only when both flags are false.
        if (!salePermitted && !rankPermitted) {
            rankLayout.setVisibility(View.GONE);
        } else {
            // 自己月销售排名
            Table rankTable = DbUtils.query("select * from xs_ydxsph order by byxs desc").getTable(0);
            if (rankTable != null && rankTable.getRowCount() > 0) {
                Iterator<Row> iterator = rankTable.rows.iterator();

                int myRank;
                // Scans for the current salesman's row and takes its stored bypm rank; myRank
                // stays 0 when the salesman is not in the table.
                while(true) {
                    if (!iterator.hasNext()) {
                        myRank = 0;
                        break;
                    }

                    Row row = iterator.next();
                    if (row.getUuid(row.table.getFieldIndex("ywyid")).equals(UserSession.salesmanGuid)) {
                        myRank = row.getInt(row.table.getFieldIndex("bypm"));
                        break;
                    }
                }

                int columnCount;
                // Up to five columns are drawn, fewer when the table is shorter.
                if (rankTable.getRowCount() > 5) {
                    columnCount = 5;
                } else {
                    columnCount = rankTable.getRowCount();
                }

                // Without rank permission a single column is drawn, holding only the salesman's
                // own row.
                if (!rankPermitted) {
                    columnCount = 1;
                }

                ArrayList<Column> columns = new ArrayList<>();
                // Seed colour so the first column also differs from a previous pick.
                int lastColor = ChartUtils.nextColor();
                rankChartView.salesManIds.clear();

                int color;
                for(int i = 0; i < columnCount; ++i) {
                    ArrayList<SubcolumnValue> values = new ArrayList<>();
                    Row rankData = null;
                    if (!rankPermitted) {
                        Iterator<Row> rows = rankTable.rows.iterator();

                        while(rows.hasNext()) {
                            Row row = rows.next();
                            if (row.getUuid(row.table.getFieldIndex("ywyid")).equals(UserSession.salesmanGuid)) {
                                rankData = row;
                                break;
                            }
                        }

                        if (rankData == null) {
                            // When the salesman's own row is absent, no column is added and the
                            // chart ends up empty.
                            continue;
                        }
                    } else {
                        rankData = rankTable.getRow(i);
                    }

                    // Pick a color different from the previous column
                    while(true) {
                        // Draws colours until one differs from the previous column's, so
                        // neighbouring columns never share a colour.
                        color = ChartUtils.nextColor();
                        if (lastColor != color) {
                            lastColor = color;
                            break;
                        }
                    }
                    // 第一个参数为柱体数据，第二个是显示颜色

                    SubcolumnValue subcolumn = new SubcolumnValue(rankData.getDecimal(rankData.table.getFieldIndex("byxs"), -1).floatValue(), color);
                    float monthSales = rankData.getDecimal(rankData.table.getFieldIndex("byxs"), -1).floatValue();
                    subcolumn.setTarget(monthSales);
                    subcolumn.setLabel(rankData.getString(rankData.table.getFieldIndex("ywyxm")).toCharArray());
                    values.add(subcolumn);
                    Column column = new Column(values);
                    column.setHasLabels(true);
                    column.setHasLabelsOnlyForSelected(false);
                    columns.add(column);
                    // Called once per column, in column order, after salesManIds was cleared
                    // above.
                    rankChartView.setSalesManID(rankData.getUuid(rankData.table.getFieldIndex("ywyid")));
                }

                ColumnChartData columnData = new ColumnChartData(columns);
                // Both axes are removed; each column shows its name label instead.
                columnData.setAxisXBottom(null);
                columnData.setAxisYLeft(null);
                rankChartView.setColumnChartData(columnData);
                // When the salesman was not found, the row count is shown as both rank and total:
                // with 8 rows the text reads rank 8 of 8.
                if (myRank > 0) {
                    rankText.setText(String.format("月度销售前五名，我排第%s名/共%s人", String.valueOf(myRank), String.valueOf(rankTable.getRowCount())));
                } else {
                    rankText.setText(String.format("月度销售前五名，我排第%s名/共%s人", String.valueOf(rankTable.getRowCount()), String.valueOf(rankTable.getRowCount())));
                }
            }
        }

        // The salesman's photo is loaded last, whether or not the rank section was shown.
        AppConfig.loadCustomerPhoto(activity, UserSession.salesmanGuid, photoView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Analytics page-end reporting.
        MainActivity currentActivity = this.activity;
        if (currentActivity != null) {
            // Errors are ignored so that pausing is never interrupted
            try {
                MobclickAgent.onPause(currentActivity);
            } catch (Throwable ignored) {}
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity currentActivity = this.activity;
        if (currentActivity != null) {
            // Errors are ignored so that resuming is never interrupted
            try {
                MobclickAgent.onResume(currentActivity);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Shows a loading dialog, then runs three downloads on the calling thread before redrawing.
     */
    public void loadSalesTrend() {
        UiHelper.showLoading(activity, "正在加载", "正在加载销售信息...");
        ArchiveDownloader downloader = new ArchiveDownloader(activity);
        try {
            // A failure of the first download is only logged; loading continues.
            downloader.downloadYwySalesInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A failure in the trend or task download closes the dialog, shows the error and skips
        // loadSalesData.
        try {
            downloader.downloadYwySalesTendency();
            downloader.downloadYwyTask();
        } catch (Exception e) {
            e.printStackTrace();
            UiHelper.dismissProgress();
            UiHelper.showMessage(this.activity, ValueHelper.appendExceptionMessage(e, ValueHelper.newBuilder("加载业务员月度销售趋势数据时出错！")));
            return;
        }
        UiHelper.dismissProgress();
        loadSalesData();
    }

    public static PreSellDesktopFragment newInstance() {
        return new PreSellDesktopFragment();
    }

    public void loadTargetProgress() {
        // Task row for the current year, month and salesman, limited to rows with sfzf = 0.
        ResultSet taskResult = DbUtils.queryHelper("select * from xs_ywyrw where nf = ? and yf = ? and sfzf = 0 and ywyid = ? ", new String[]{DateUtils.format2(DateUtils.now(), "yyyy"), DateUtils.format2(DateUtils.now(), "MM"), UserSession.salesmanGuid.toString()});
        String todayText = DateUtils.format2(DateUtils.now(), "yyyy-MM-dd");
        Date today = DateUtils.getToday();
        // Customers counted in the half-open day from today to tomorrow.
        int visitedCount = SalesQueries.countCustomersInPeriod(today, DateUtils.addDays(today, 1));
        // New customers are those whose zcsj begins with today's yyyy-MM-dd text.
        ResultSet newCustomers = DbUtils.queryHelper("select * from XS_KHDATemp where zcsj like ?", new String[]{ValueHelper.concatStrings(todayText, "%")});
        SummaryStats stats = (new ArchiveDownloader(activity)).fetchSalesmanSales(UserSession.salesmanGuid);
        BigDecimal zero = BigDecimal.ZERO;
        BigDecimal amount = stats.amount;
        BigDecimal discount = stats.discount;
        int newCount = 0;
        if (newCustomers.getTableCount() > 0 && newCustomers.getTable(0).getRowCount() > 0) {
            newCount = newCustomers.getTable(0).getRowCount();
        }

        BigDecimal monthSalesTarget = BigDecimal.ZERO;
        int daysInMonth = DateUtils.daysInMonth(DateUtils.now());
        // Example: a monthly target of 31000 in a 31-day month gives 1000.00 a day; 10000 over 30
        // days gives 333.33 after rounding half-up to two places.
        BigDecimal days = new BigDecimal(Double.toString(daysInMonth));
        double dailySalesTarget = 0.0D;
        int newTarget;
        int visitTarget;
        // Without a task row every target stays 0.
        if (taskResult.getTableCount() > 0 && taskResult.getTable(0).getRowCount() > 0) {
            Row taskRow = taskResult.getTable(0).getRow(0);
            newTarget = taskRow.getInt(taskRow.table.getFieldIndex("ydxzkh"));
            visitTarget = taskRow.getInt(taskRow.table.getFieldIndex("ydbfkh"));
            monthSalesTarget = taskRow.getDecimal(taskRow.table.getFieldIndex("ydxsje"), -1);
            dailySalesTarget = monthSalesTarget.divide(days, 2, BigDecimal.ROUND_HALF_UP).doubleValue();
        } else {
            visitTarget = 0;
            newTarget = 0;
        }

        // The values are posted to the UI thread as a StatsUpdateTask; the queries above run on
        // the calling thread.
        activity.runOnUiThread(new StatsUpdateTask(this, visitTarget, daysInMonth, visitedCount, dailySalesTarget, discount, newTarget, newCount, monthSalesTarget, amount));
    }

    /**
     * Daily visit and new-customer targets are the monthly counts spread over the month. Example:
     * 60 visits in a 30-day month give 2.0 a day. The monthly sales card uses the month target
     * directly.
     */
    public void bindStatCards(int visitTarget, int daysInMonth, int visitedCount, double dailySalesTarget, BigDecimal todaySales, int newTarget, int newCount, BigDecimal monthSalesTarget, BigDecimal monthSales) {
        int trackColor = getResources().getColor(R.color.title_bg_gray);
        int progressColor = getResources().getColor(R.color.task_main_progress);

        this.todayVisitCard.setTextColors(getResources().getColor(R.color.color_666666));
        ProgressStatsView visitCard = this.todayVisitCard;
        double visitTargetValue = visitTarget;
        Double.isNaN(visitTargetValue);
        double days = daysInMonth;
        Double.isNaN(days);
        visitCard.setData("今日拜访", visitTargetValue * 1.0D / days, visitedCount, trackColor, progressColor, "家", "今日任务");
        this.todaySalesCard.setTextColors(getResources().getColor(R.color.color_666666));
        this.todaySalesCard.setData("今日销售", dailySalesTarget, todaySales.doubleValue(), trackColor, progressColor, "元", "今日任务");
        this.todayNewCard.setTextColors(getResources().getColor(R.color.color_666666));
        ProgressStatsView newCard = this.todayNewCard;
        double newTargetValue = newTarget;
        Double.isNaN(newTargetValue);
        Double.isNaN(days);
        newCard.setData("今日新增", newTargetValue * 1.0D / days, newCount, trackColor, progressColor, "家", "今日任务");
        this.monthSalesCard.setTextColors(getResources().getColor(R.color.color_666666));
        this.monthSalesCard.setData("本月销售", monthSalesTarget.doubleValue(), monthSales.doubleValue(), trackColor, progressColor, "元", "本月任务");
    }

    public void refreshSignStatus() {
        UUID emptyId = GuidHelper.emptyGuid();
        emptyId = GuidHelper.emptyGuid();
        Date signInTime = DateUtils.defaultDate();
        signInTime = DateUtils.defaultDate();
        signInTime = DateUtils.defaultDate();
        BigDecimal zero = BigDecimal.ZERO;
        Row signRow = null;

        try {
            // Looks up today's attendance row for the salesman; any error is logged and leaves
            // signRow null, so neither button changes.
            ResultSet result = DbUtils.queryHelper("select * from XS_YWYKQZB where YWYID= ? and  RQ= ?", new String[]{UserSession.salesmanGuid.toString(), DateUtils.getTodayString()});
            Table table = result.getTable(0);
            if (table.getRowCount() > 0) {
                signRow = table.getRow(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (signRow != null) {
            signInTime = signRow.getDate(signRow.table.getFieldIndex("QDSJ"));
            Date signOutTime = signRow.getDate(signRow.table.getFieldIndex("QTSJ"));
            String signInText = DateUtils.format2(signInTime, "HH:mm");
            String signOutText = DateUtils.format2(signOutTime, "HH:mm");
            Calendar startOfToday = Calendar.getInstance();
            // Local midnight today; the milliseconds of the current time are kept because only the
            // date and time fields are set.
            startOfToday.set(startOfToday.get(Calendar.YEAR), startOfToday.get(Calendar.MONTH), startOfToday.get(Calendar.DATE), 0, 0, 0);
            // A sign-in time after today's midnight marks the user signed in: the button shows the
            // time, turns white on the signed colour, and the spacer is removed.
            if (signInTime.compareTo(startOfToday.getTime()) > 0) {
                this.signInButton.setText(String.format("已签到  %s", signInText));
                UserSession.isCheckedOut = true;
                this.signInButton.setTextColor(this.getResources().getColor(R.color.white));
                this.signInButton.setBackgroundColor(this.getResources().getColor(R.color.button_sign_background));
                this.signInSpacer.setVisibility(View.GONE);
            }

            // The sign-out button is updated on its own test, so it can show a time even when the
            // sign-in test fails.
            if (signOutTime.compareTo(startOfToday.getTime()) > 0) {
                this.signOutButton.setText(String.format("已签退  %s", signOutText));
                this.signOutButton.setTextColor(this.getResources().getColor(R.color.white));
                this.signOutButton.setBackgroundColor(this.getResources().getColor(R.color.blue_main));
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters only when registered, so destroying a fragment that never registered is
        // handled.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    @Subscribe
    public void subscribe(Intent intent) {
        // The action is compared ignoring case; a match checks the radio at position 4.
        if (intent.getAction().equalsIgnoreCase("event.ixrilor.action_load_set_fragment")) {
            JsonUtil.checkRadio(this.tabGroup, 4);
        }
    }

    public void showSettingsPage() {
        PersonalFragment personalFragment = StatsFragment.newInstance();
        activity.pushFragment(personalFragment, false);
    }

    /**
     * loadSalesTrend runs synchronously, so the refresh spinner stops only after all data has been
     * redrawn or an error shown.
     */
    public void refreshAll() {
        loadSalesTrend();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Fills the customer's name into the snackbar shown by showCompleteVisitPrompt.
     */
    public final void showUnfinishedVisitWarning() {
        showCompleteVisitPrompt(String.format("还未完成【%s】客户的拜访，不能退出系统！", AppConfig.getCustomerName()));
    }

    /**
     * Keeps the radio group and selectedTabIndex in step with swipes and preloads each page as it
     * is shown.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The radio is checked only when the position is new, so a page change caused by a tab
            // click does not check the radio again.
            if (selectedTabIndex != position) {
                JsonUtil.checkRadio(tabGroup, position);
            }
            // Set after the radio check and before the preload, so the page's onPreLoad sees the
            // new index.
            selectedTabIndex = position;
            Fragment page = fragments.get(position);
            if (page instanceof BaseFragment) {
                ((BaseFragment) page).onPreLoad();
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
