/*
 * Drives a two-level customer browser. Picking a category loads its sub-lists into customerAdapter
 * and makes the first one currentListId. A message posted to uiHandler then pages that sub-list's
 * customers into nearbyAdapter. The refreshing and loadingMore flags are raised only by uiHandler
 * and lowered by finishLoading. A scanned card code looks up a customer and opens it. When online
 * and the customer has coordinates, the device must first be within 500 m, so a cancelable dialog
 * waits while locationListener updates currentLocation and retries through checkAndOpenCustomer. A
 * pull refresh syncs data, recomputes the 500 m bounds and reloads the list.
 */
package app.customer.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.SelectableListAdapter3;
import app.adapter.StockItemAdapter;
import app.adapter.ValueItemAdapter;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.LocateMode;
import app.config.UserSession;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.location.LocationInfo;
import app.main.MainActivity;
import app.sales.query.ArchiveDownloader;
import app.sales.query.FileDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.LocationUtils;
import app.util2.NumberUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class CustomerListFragment2 extends BaseFragment {
    /**
     * 停止高德定位
     */
    public static void stopLocationClient(CustomerListFragment2 fragment) {
        // Unregisters the listener before stopping so no late fix reaches it, then nulls the field
        // so a second call does nothing; called when the location dialog is cancelled and once a
        // fix is close enough.
        if (fragment.locationClient != null) {
            fragment.locationClient.unRegisterLocationListener(fragment.locationListener);
            fragment.locationClient.stopAssistantLocation();
            fragment.locationClient.stopLocation();
            fragment.locationClient = null;
        }
    }

    /**
     * 类别列表控件
     */
    public DelayBindListView categoryListView;

    /**
     * Holds the category rows; its dataSet table is also what updateCounts writes the count column
     * into.
     */
    public SelectableListAdapter3 categoryAdapter;

    public SuperSwipeRefreshLayout categoryRefreshLayout;

    /**
     * 客户列表控件
     */
    public DelayBindListView customerListView;

    /**
     * Lists the sub-lists of the selected category; its selectedPosition picks the dated row for
     * the uuidIota list, and its group table receives counts.
     */
    public StockItemAdapter customerAdapter;

    public SuperSwipeRefreshLayout customerRefreshLayout;

    public LinearLayout outOfStoreLayout;

    public TextView headerText;

    public DelayBindListView nearbyListView;

    /**
     * Receives the customers of currentListId page by page; this is the list uiHandler loads.
     */
    public ValueItemAdapter nearbyAdapter;

    public SuperSwipeRefreshLayout refreshLayout;

    /**
     * Customer id passed in by a what-1 message; only the uuidOmega category reads it, to show
     * that single customer.
     */
    public String selectedId;

    /**
     * Category shown in the left list; loadCustomers and loadCurrentList both branch on it.
     */
    public UUID selectedCategoryId = GuidHelper.emptyGuid();

    /**
     * Sub-list whose customers fill nearbyAdapter; set to the first sub-list row, or to the empty
     * GUID when there is none.
     */
    public UUID currentListId = GuidHelper.emptyGuid();

    /**
     * updateCounts writes this into the uuidDelta row and, added to otherCount, into the uuidBeta
     * row.
     */
    public int categoryCount = 0;

    public int otherCount = 0;

    public String searchText = "";

    public final void hideOutOfStore() {
        outOfStoreLayout.setVisibility(View.GONE);
    }

    /**
     * Refused while a customer is open; otherwise the code is looked up by SPKH and the first
     * match becomes targetCustomer. When online and the row has positive coordinates, a missing
     * fix or one over 500 m away opens the location dialog and leaves the retry to
     * locationListener; otherwise the customer opens at once.
     */
    @Override
    public void onMessage(String barcode) {
        if (!AppConfig.getCustomerName().equals("")) {
            UiHelper.showSnackbar(activity.coordinatorLayout, "请先离店！", 0);
            return;
        }

        // 隐藏锁定的界面覆盖层
        hideOutOfStore();

        // 检测当前是否已经在店
        if (!AppConfig.getCustomerName().equals("")) {
            UiHelper.showMessage(activity, "请先操作离店。");
            return;
        }

        Table customers = SalesQueries.getCustomersBySpkh(barcode);
        if (customers.getRowCount() == 0) {
            UiHelper.playSound(R.raw.error);
            UiHelper.showMessage(activity,
                    "未找到编码【" + barcode + "】的客户。\r\n请确认卡号与该客户系统卡号一致。");
            return;
        }
        targetCustomer = customers.getRow(0);

        // A -1 or other non-positive coordinate fails the test below, so such customers open
        // without any location check.
        double curLng = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLng"), -1);
        double curLat = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLat"), -1);
        if (UserSession.isOnline && curLat > 0 && curLng > 0) {
            // 没有当前位置或者距离客户超过500时需要先定位
            LocationInfo location = currentLocation;
            if (location == null
                    || SalesQueries.getDistance(curLng, curLat, location.longitude, location.latitude) > 500) {
                showLocationDialog();
                return;
            }
        }

        checkAndOpenCustomer();
    }

    /**
     * Hides the overlay, schedules the choice to be saved, and reloads sub-lists unless the route
     * screen has to come first.
     */
    public void selectCategory(int position) {
        // 隐藏锁定的界面覆盖层
        hideOutOfStore();

        Row selectedRow = categoryAdapter.getItem(position);
        selectedCategoryId = selectedRow.getUuid(selectedRow.table.getFieldIndex("ID"));

        // Debounces the save: each tap cancels the pending timer, so only the last choice is
        // written, one second after it, on the timer's thread, also updating
        // AppConfig.customerCategoryId.
        if (saveTimer != null) {
            saveTimer.cancel();
        }
        saveTimer = new Timer("save_selected_category");
        saveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                PrefsUtils.putString("default_customer_category_id",
                        (AppConfig.customerCategoryId = selectedCategoryId).toString());
            }
        }, 1000);

        // 如果选择的是线路类别且还没有选择线路就跳转到线路选择界面
        if (selectedCategoryId.equals(AppConfig.uuidKappa)
                && AppConfig.getRouteId().equals(GuidHelper.emptyGuid())) {
            // The route category needs a chosen route unless the sale type is ChunPeisong or
            // PeiSong; otherwise the route screen is requested and the list keeps its old
            // highlight and contents.
            if (UserSession.currentSaleType != DeliveryMode.ChunPeisong) {
                if (UserSession.currentSaleType != DeliveryMode.PeiSong) {
                    sendBroadcastAction("action.ixrilor.selectLineRoute", null);
                    return;
                }
            }
        }

        // 高亮显示所选的列表项
        categoryAdapter.selectedPosition = position;
        categoryListView.setSelectedPosition(position);

        loadCustomers();
    }

    /**
     * Consumes pendingData once: a what-1 message selects the given customer through category
     * position 1 without reloading categories; anything else rebuilds the categories. Clearing
     * pendingData keeps a later call from replaying it.
     */
    @Override
    public void onPreLoad() {
        if (pendingData instanceof Message) {
            Message message = (Message) pendingData;
            Bundle bundle = message.getData();
            if (message.what == 1) {
                selectedId = bundle.getString("id");
                selectCategory(1);
            }
        } else {
            loadCategories();
        }
        pendingData = null;
    }

    /**
     * Leaves the screen only when no load is running; cancelling saveTimer here means a category
     * picked in the last second is not written.
     */
    @Override
    public void reloadData() {
        if (refreshing || loadingMore) {
            UiHelper.showToast("请等数据加载完成之后再退出。");
        } else {
            if (saveTimer != null) {
                saveTimer.cancel();
            }
            activity.popFragment(true, null, true);
        }
    }

    /**
     * Selects the remembered category, taking AppConfig.customerCategoryId and falling back to the
     * saved preference only when it is null; if no row matches, position 0 is used. The sub-lists
     * of that category then load.
     */
    public void loadCategories() {
        if (categoryAdapter != null) {
            Table customerGroups = SalesRepository.getCustomerGroups(GuidHelper.emptyGuid());

            UUID defaultCategoryId = AppConfig.customerCategoryId;
            if (defaultCategoryId == null) {
                defaultCategoryId = ConvertUtils.toUuid(PrefsUtils.getString("default_customer_category_id", ""));
            }
            // 如果默认类别为空就选择第一项
            int selectedPosition = 0;

            // 默认类别
            if (!defaultCategoryId.equals(GuidHelper.emptyGuid())) {
                for (int i = 0; i < customerGroups.getRowCount(); i++) {
                    Row customerGroupRow = customerGroups.getRow(i);
                    UUID rowId = customerGroupRow.getUuid(customerGroupRow.table.getFieldIndex("ID"));
                    if (rowId.equals(defaultCategoryId)) {
                        selectedPosition = i;
                        break;
                    }
                }
            }

            categoryAdapter.selectedPosition = selectedPosition;
            categoryAdapter.clear();
            categoryAdapter.addAll(customerGroups.rows);
            // The table must be stored as well as the items, because updateCounts reads the count
            // rows from dataSet.
            categoryAdapter.dataSet = customerGroups;

            if (categoryListView != null) {
                categoryListView.setAdapter(categoryAdapter);
            }

            Row selectedRow = categoryAdapter.getItem(categoryAdapter.selectedPosition);
            // 记载所选行的ID,用于加载数据
            selectedCategoryId = selectedRow.getUuid(selectedRow.table.getFieldIndex("ID"));

            loadCustomers();
        }
    }

    /**
     * Fills customerAdapter with the sub-lists of selectedCategoryId, makes the first current,
     * refreshes its counts and posts a full reload to uiHandler.
     */
    public void loadCustomers() {
        Table customerGroups;
        // uuidIota and uuidBeta use the visit groups alone; every other category except
        // uuidLambda, uuidKappa included, reads its stored sub-groups; uuidLambda builds overdue
        // groups with SQL.
        if (selectedCategoryId.equals(AppConfig.uuidIota)
                || selectedCategoryId.equals(AppConfig.uuidBeta)) {
            customerGroups = SalesRepository.addVisitGroups(null, selectedCategoryId);
        } else if (selectedCategoryId.equals(AppConfig.uuidKappa)
                || !selectedCategoryId.equals(AppConfig.uuidLambda)) {
            // 获取该类别所有小类别(一行显示一个小类别)
            customerGroups = SalesRepository.getCustomerGroups(selectedCategoryId);
        } else {
            // 获取超期客户类别列表
            // 上次拜访日期+拜访周期<今天,说明已经超期
            String customerIdSql = SalesQueries.buildCustomerIdSubquery();
            // A customer is overdue when the days since zhbfsj exceed bfzq: last visited 10 days
            // ago with bfzq 7 gives 10 > 7. Only ids from buildCustomerIdSubquery and groups with
            // sfzf 0 count; each group row carries uuidLambda as flbid and its overdue count as
            // gs.
            String sql = new StringBuilder("select a.id,a.khlbmc, '")
                    .append(AppConfig.uuidLambda)
                    .append("' flbid,count(*) gs,0 px from xs_khlb a left join xs_khda b on a.id = b.khlbid where (julianday('now') - julianday(b.zhbfsj)) > b.bfzq and a.sfzf = 0 and b.id in ")
                    .append(customerIdSql).append(" group by a.id,a.khlbmc,a.flbid ").toString();
            // Sorted by group name before addVisitGroups adds the uuidLambda rows.
            Table customerGroupRows = DbUtils.query(sql).getTable(0)
                    .sort(new Field2[]{new Field2("khlbmc")});
            customerGroups = SalesRepository.addVisitGroups(customerGroupRows, AppConfig.uuidLambda);
        }

        StockItemAdapter adapter = customerAdapter;
        // Nothing is loaded until both the adapter and its view exist.
        if (adapter != null && customerListView != null) {
            adapter.selectedPosition = 0;
            adapter.clear();
            adapter.addAll(customerGroups.rows);
            adapter.group = customerGroups;
            customerListView.setAdapter(customerAdapter);

            // 默认选中第一个小类别
            UUID firstId;
            if (customerAdapter.getCount() > 0) {
                Row row = (Row) customerAdapter.getItem(0);
                firstId = row.getUuid(row.table.getFieldIndex("ID"));
            } else {
                firstId = GuidHelper.emptyGuid();
            }
            currentListId = firstId;
            // Start 1 updates only the uuidDelta and uuidTheta sub-list rows, not the category
            // table.
            updateCounts(1);
            requestRefresh();
        }
    }

    /**
     * Box for the 500 m search; all zero until computeBounds gets a location, which
     * loadCurrentList reads as no fix.
     */
    public double minLat = 0., maxLat = 0., minLng = 0., maxLng = 0.;
    /**
     * Last valid fix from locationListener; null until the first one arrives.
     */
    public LocationInfo currentLocation = null;

    /**
     * 计算当前位置周围500米的经纬度范围
     */
    public final void computeBounds() {
        // Without a location the previous bounds are kept unchanged.
        if (currentLocation == null) {
            return;
        }
        double radius = 500;
        double lat = currentLocation.latitude;
        double lon = currentLocation.longitude;

        double pi = Math.PI;
        double r = 6371000;
        // Converts 500 m on a sphere of radius 6371000 m to degrees, with longitude widened by
        // 1/cos(latitude). At latitude 30: dlat = 500/6371000 rad ≈ 0.0045°, dlng =
        // 2·asin(sin(500/12742000)/0.866) rad ≈ 0.0052°.
        double dlng = 2 * Math.asin(Math.sin(radius / (2 * r)) / Math.cos(lat * pi / 180));
        dlng = dlng * 180 / pi;
        double dlat = radius / r;
        dlat = dlat * 180 / pi;
        minLat = lat - dlat;
        maxLat = lat + dlat;
        minLng = lon - dlng;
        maxLng = lon + dlng;
    }

    /**
     * Zero-based page of the current list; uiHandler sets it and loadCurrentList rolls it back
     * when a further page is empty.
     */
    public int pageIndex = 0;
    /**
     * uiHandler refuses new loads while either is true, so each exit of loadCurrentList calls
     * finishLoading.
     */
    public boolean refreshing = false, loadingMore = false;
    public View footerView = null;
    public boolean loadingCancelled;

    public ProgressDialog progressDialog = null;
    /**
     * Customer waiting to be opened once the device is within 500 m; cleared when it opens or when
     * the dialog is cancelled.
     */
    public Row targetCustomer = null;

    /**
     * Picks the query from currentListId and selectedCategoryId, fills in distances, then replaces
     * the list or, on load-more, appends to it.
     */
    public void loadCurrentList() {
        // Each early return still calls finishLoading so the spinners stop and the flags clear.
        if (nearbyAdapter == null
                || nearbyListView == null
                || !isVisible()) {
            finishLoading();
            return;
        }

        // 附近客户列表需要先取得定位权限
        if (currentListId.equals(AppConfig.uuidDelta) && !activity.requestLocationPermission()) {
            finishLoading();
            return;
        }

        // 清除选择位置
        nearbyAdapter.selectedPosition = -1;

        Table table;
        boolean isNearby = false;
        // uuidIota shows customers visited on the date in the selected sub-list row, from that day
        // up to the next.
        if (currentListId.equals(AppConfig.uuidIota)) {
            StockItemAdapter adapter = customerAdapter;
            // 获取小类别
            Row row = (Row) adapter.getItem(adapter.selectedPosition);
            if (row == null) {
                finishLoading();
                UiHelper.showSnackbar(activity.coordinatorLayout, "没有指定的小类别。", 0);
                return;
            }

            Date date = row.getDate(row.table.getFieldIndex("rq"));
            Date endOfDate = DateUtils.addDays(date, 1);
            table = SalesQueries.queryVisitedCustomers(date, endOfDate, pageIndex);
        } else if (!selectedCategoryId.equals(AppConfig.uuidMu)) {
            if (selectedCategoryId.equals(AppConfig.uuidKappa)) {
                table = SalesQueries.getCustomerPage(currentListId, pageIndex);
            } else {
                // 附近客户
                if (currentListId.equals(AppConfig.uuidDelta)) {
                    // The nearby list is one bounded query rather than paged, so the page is
                    // forced to 0 and the no-more footer is shown afterwards.
                    pageIndex = 0;
                    // 重新计算范围
                    computeBounds();
                    // Bounds still at zero mean no fix yet, so an empty table is shown instead of
                    // querying.
                    if (minLng <= 0. && maxLng <= 0.) {
                        table = new Table();
                        UiHelper.showToast("没有获取到定位点，无法加载附近客户，请下拉刷新重新加载。");
                    } else {
                        table = SalesQueries
                                .queryProductsWithDiscount("", AppConfig.uuidDelta, minLng, maxLng,
                                        minLat, maxLat, -1);
                        isNearby = true;
                    }
                } else if (currentListId.equals(AppConfig.uuidTheta)) {
                    table = SalesQueries.queryProductsWithDiscount("", AppConfig.uuidTheta, 0.,
                            0., 0., 0., pageIndex);
                } else if (selectedCategoryId.equals(AppConfig.uuidLambda)) {
                    // 超期客户
                    if (currentListId.equals(AppConfig.uuidLambda)) {
                        table = SalesRepository.getOverdueCustomers(GuidHelper.emptyGuid(), pageIndex);
                    } else {
                        table = SalesRepository.getOverdueCustomers(currentListId, pageIndex);
                    }
                } else if (selectedCategoryId.equals(AppConfig.uuidOmega)) {
                    // 指定的客户
                    if (selectedId != null && !selectedId.equals(GuidHelper.emptyGuid())) {
                        // Fetches the one customer by id with a bound parameter; its distance
                        // starts at 999999.99 and is replaced only if both coordinates are
                        // non-zero.
                        UUID customerId = ConvertUtils.toUuid(selectedId);
                        String sql = " SELECT DISTINCT KHDA.id, KHDA.khmc, KHDA.khbh, KHDA.xxdz, KHDA.bfzq,ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = KHDA.id ),'2000-01-01') zhbfsj, KHDA.AliLat, KHDA.AliLng, KHDA.khlbid, KHDA.BMQYID, KHDA.dh, KHDA.KHJFXS, KHDA.SPKH, KHDA.lxr,  KHLB.KHLBMC, 999999.99 distance,'' picpath FROM [XS_KHDA] KHDA LEFT JOIN XS_KHLB KHLB ON KHDA.KHLBID = KHLB.ID WHERE  khda.id =  ? ORDER BY UPPER(ZJM), khmc COLLATE LOCALIZED asc ";

                        List<String> sqlArgs = new ArrayList<>();
                        sqlArgs.add(customerId.toString());

                        table = DbUtils.queryHelper(sql, sqlArgs.toArray(new String[0])).getTable(0);
                    } else {
                        table = new Table();
                    }
                } else {
                    // 客户类别
                    table = SalesQueries.queryCustomersNearby("", selectedCategoryId, currentListId,
                            minLng, maxLng, minLat, maxLat, pageIndex);
                }
            }
        } else {
            // 新增客户的话需要取当天拜访的
            Date date = DateUtils.getToday();
            Date endOfDate = DateUtils.addDays(date, 1);
            table = SalesQueries.queryVisitedCustomers(date, endOfDate, pageIndex);
        }

        // uuidTheta rows get no distance; others get the distance to currentLocation, or to 0,0
        // when there is none, rounded to 2 places.
        if (!currentListId.equals(AppConfig.uuidTheta)) {
            double curLat = 0, curLng = 0;
            if (currentLocation != null) {
                curLat = currentLocation.latitude;
                curLng = currentLocation.longitude;
            }

            // 计算每个客户的距离
            for (int i = table.getRowCount() - 1; i >= 0; i--) {
                // Walks backward so removing a row does not shift rows still to visit; the nearby
                // list drops rows over 500 m, trimming the square box to a circle.
                Row row = table.getRow(i);
                double lat = row.getDouble(row.table.getFieldIndex("AliLat"), -1);
                double lng = row.getDouble(row.table.getFieldIndex("AliLng"), -1);
                if (lat != 0 && lng != 0) {
                    double distance = NumberUtils.scaleDouble(
                            SalesQueries.getDistance(curLng, curLat, lng, lat), 2).doubleValue();
                    row.setDouble("distance", distance);

                    if (currentListId.equals(AppConfig.uuidDelta) && distance > 500) {
                        table.removeRow(i);
                    }
                }
            }

            // 按照从近到远的顺序进行排序
            if (currentListId.equals(AppConfig.uuidDelta)) {
                // Ascending by distance, e.g. 120, 80, 300 become 80, 120, 300.
                Collections.sort(table.rows, (l, r) -> {
                    Row row1 = l;
                    double distance1 = row1.getDouble(row1.table.getFieldIndex("distance"), -1);
                    Row row2 = r;
                    double distance2 = row2.getDouble(row2.table.getFieldIndex("distance"), -1);
                    return distance1 > distance2 ? 1 : distance1 < distance2 ? -1 : 0;
                });
            }
        }

        if (currentListId.equals(AppConfig.uuidDelta)) {
            if (table.getRowCount() == 0
                    && UserSession.positioningMode == LocateMode.GPS) {
                UiHelper.showMessage(getActivity(), "当前定位方式为纯GPS定位,请到户外再次尝试.");
            }
        }

        // An empty further page undoes uiHandler's increment, so the next load-more asks for the
        // same page, and shows the no-more footer.
        if (loadingMore) {
            if (table.getRowCount() > 0) {
                nearbyAdapter.addAll(table.rows);
                nearbyAdapter.notifyDataSetChanged();
            } else {
                pageIndex -= 1;
                refreshLayout.showNoMoreFooter(footerView);
            }
        } else {
            nearbyAdapter.clear();
            nearbyAdapter.addAll(table.rows);
            if (nearbyListView != null) {
                nearbyListView.smoothScrollToPosition(0);
            }
            if (isNearby) {
                refreshLayout.showNoMoreFooter(footerView);
            }
        }

        // 加载数据之后停止刷新和收起底部控件
        finishLoading();
    }

    /**
     * Stops both spinners and clears the flags that make uiHandler reject new loads.
     */
    public void finishLoading() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setLoadMore(false);
        refreshing = false;
        loadingMore = false;
    }

    /**
     * Empties the customer list and starts again from the first page, before a keyword search
     * fills it.
     */
    public void resetList() {
        pageIndex = 0;
        nearbyAdapter.clear();
        nearbyAdapter.notifyDataSetChanged();
    }

    /**
     * Blocks overlapping pull refreshes; set by the refresh listener and cleared in refreshData's
     * finally block even when syncing throws.
     */
    public boolean refreshRunning = false;

    /**
     * Syncs on the calling thread with downloads stopped and shaking disabled; balances reload
     * only when syncData returns true, while onRefreshDone runs either way.
     */
    public void refreshData() {
        try {
            FileDownloader.stopDownload();
            shakeEnabled = false;

            // 同步服务端与客户端数据
            ArchiveDownloader syncManager = new ArchiveDownloader(activity);
            if (syncManager.syncData()) {
                SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
            }

            onRefreshDone();

            // 刷新的时候顺带隐藏进度条
            UiHelper.dismissProgress();

            shakeEnabled = true;
        } finally {
            refreshRunning = false;
        }
    }

    /**
     * Last gate before opening targetCustomer: when online and the customer has positive
     * coordinates, a currentLocation over 500 m away returns without opening, leaving the dialog
     * and target in place. Otherwise it opens with both flags true and clears the dialog and
     * target.
     */
    public final void checkAndOpenCustomer() {
        double curLng = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLng"), -1);
        double curLat = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLat"), -1);
        if (UserSession.isOnline && curLng > 0 && curLat > 0) {
            LocationInfo location = currentLocation;
            // 距离客户超过500时不能进店
            if (SalesQueries.getDistance(curLng, curLat, location.longitude, location.latitude) > 500) {
                return;
            }
        }

        openCustomer(targetCustomer, true, true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        targetCustomer = null;
    }

    /**
     * Serialises list loads: what 3 restarts from page 0, what 2 asks for the next page, each
     * refused with a toast while either load runs; other codes are ignored.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //重新加载全部列表
                case 3: {
                    if (refreshing) {
                        UiHelper.showToast("请等刷新任务完成之后再执行。");
                        return;
                    }
                    if (loadingMore) {
                        UiHelper.showToast("请等加载更多任务完成之后再执行。");
                        return;
                    }
                    // 防止重复加载列表
                    if (refreshing) {
                        return;
                    }
                    refreshing = true;
                    pageIndex = 0;
                    refreshLayout.resetFooter();
                    break;
                }
                //加载更多
                case 2: {
                    if (refreshing) {
                        UiHelper.showToast("请等刷新任务完成之后再执行。");
                        return;
                    }
                    if (loadingMore) {
                        UiHelper.showToast("请等加载更多任务完成之后再执行。");
                        return;
                    }
                    // 防止重复加载列表
                    if (loadingMore) {
                        return;
                    }
                    loadingMore = true;
                    pageIndex += 1;
                    break;
                }
                default:
                    return;
            }

            loadCurrentList();
        }
    };

    /**
     * Posted after the sub-list changes and after a pull refresh.
     */
    public void requestRefresh() {
        uiHandler.sendEmptyMessage(3);
    }

    //region 下拉框异步数据加载

    public TextView pullText = null, releaseText = null;
    public ImageView pullArrow = null, releaseArrow = null;

    /**
     * Drives the pull header: both arrows turn 180 degrees once releasing would start, and a
     * release runs a data sync rather than a page reload.
     */
    public SuperSwipeRefreshLayout.OnPullRefreshListener refreshListener = new SuperSwipeRefreshLayout.OnPullRefreshListener() {
        @Override
        public void onPullEnable(boolean enable) {
            pullText.setText(enable ? "松开下载" : "下拉数据下载");
            pullArrow.setVisibility(View.VISIBLE);
            pullArrow.setRotation(enable ? 180 : 0);
            releaseText.setText(!enable ? "下拉数据下载" : "松开下载");
            releaseArrow.setVisibility(View.VISIBLE);
            releaseArrow.setRotation(enable ? 180 : 0);
        }

        @Override
        public void onPullDistance(int headerHeight) {
        }

        /**
         * 刷新数据
         */
        @Override
        public void onRefresh() {
            // Both side lists stop spinning at once, and only one sync may run at a time.
            categoryRefreshLayout.setRefreshing(false);
            customerRefreshLayout.setRefreshing(false);

            if (refreshRunning) {
                return;
            }

            refreshRunning = true;
            refreshData();
        }
    };

    //endregion

    public void onRefreshDone() {
        // Recomputes the 500 m box from the latest fix before the counts and the reload, so the
        // nearby list uses it.
        computeBounds();
        updateCounts(0);
        requestRefresh();
        UiHelper.showToast("客户列表刷新完毕！");
    }

    /**
     * Reopens the existing jeHandler when the row is the customer already open; otherwise
     * publishes the row and its table through AppConfig and pushes a new HomeFragment2 with flagV
     * and flagW from the arguments.
     */
    public void openCustomer(Row row, boolean showAdvance, boolean showStock) {
        if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())
                && row.getUuid(row.table.getFieldIndex("id")).equals(AppConfig.getCustomerId())
                && AppConfig.jeHandler != null) {
            activity.pushFragment(AppConfig.jeHandler, false);
            return;
        }

        AppConfig.customerList = row.table;
        AppConfig.currentCustomer = row;
        HomeFragment2 handler = HomeFragment2.newInstance(activity);
        handler.flagV = showAdvance;
        handler.flagW = showStock;
        activity.pushFragment(handler, false);
    }

    /**
     * Delayed save of the chosen category; cancelled on re-selection, on leaving and on destroy.
     */
    public Timer saveTimer;

    /**
     * Start 0 also writes the sum into the uuidBeta category row; start 0 or 1 writes
     * categoryCount into the uuidDelta sub-list row and otherCount into the uuidTheta one. Any
     * other value changes nothing.
     */
    public final void updateCounts(int start) {
        Table customerGroups = categoryAdapter.dataSet;
        if (customerGroups != null && start == 0) {
            int rowCount = customerGroups.getRowCount();
            for (int i = 0; i < rowCount; i += 1) {
                Row customerGroupRow = customerGroups.getRow(i);
                UUID rowId = customerGroupRow.getUuid(customerGroupRow.table.getFieldIndex("id"));
                if (rowId.equals(AppConfig.uuidBeta)) {
                    customerGroupRow.setInt("gs", categoryCount + otherCount);
                    break;
                }
            }
        }

        Table dataTable = customerAdapter.group;
        if (dataTable != null && (start == 0 || start == 1)) {
            int rowCount = dataTable.getRowCount();
            int foundCount = 0;
            for (int i = 0; i < rowCount; i += 1) {
                Row customerGroupRow = dataTable.getRow(i);
                UUID rowId = customerGroupRow.getUuid(customerGroupRow.table.getFieldIndex("id"));
                if (rowId.equals(AppConfig.uuidDelta)) {
                    customerGroupRow.setInt("gs", categoryCount);
                    foundCount = foundCount + 1;
                }
                if (rowId.equals(AppConfig.uuidTheta)) {
                    customerGroupRow.setInt("gs", otherCount);
                    foundCount = foundCount + 1;
                }
                // Stops as soon as both rows have been written.
                if (foundCount >= 2) {
                    return;
                }
            }
        }
    }

    /** The customer page of the customer tab (its binding subclass). */
    public static CustomerSelectFragment createPageFragment(MainActivity activity) {
        CustomerSelectFragment fragment = new CustomerSelectFragment();
        fragment.activity = activity;
        return fragment;
    }

    public static CustomerListFragment newCustomerListFragment(MainActivity activity) {
        CustomerListFragment fragment = new CustomerListFragment();
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Only hides the keyboard and restores the title; no data reloads here.
     */
    @Override
    public void onRefresh() {
        UiHelper.hideSoftInput();
        activity.setTitle(title);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the pending preference write from running after the fragment is
        // destroyed.
        if (saveTimer != null) {
            saveTimer.cancel();
            saveTimer = null;
        }
    }

    /**
     * Shows an indeterminate, cancelable wait; locationListener replaces its message with the
     * remaining distance on each fix.
     */
    public void showLocationDialog() {
        progressDialog = ProgressDialog.show(activity,
                "需要检测客户位置！",
                "正在获取位置信息...\r\n如果长时间未获取到客户位置，请尝试移动到室外开阔地并开启GPS和网络。",
                false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling abandons the pending open: the target and dialog are cleared
                        // and locating stops, so no later fix opens the customer.
                        loadingCancelled = false;
                        progressDialog = null;
                        targetCustomer = null;
                        dialog.dismiss();
                        stopLocationClient(CustomerListFragment2.this);
                    }
                });
    }

    //region 定位

    public AMapLocationClient locationClient = null;

    /**
     * Each valid fix becomes currentLocation, is cached in AppConfig.cachedSettingsB and
     * broadcast; with a customer pending it reports the remaining distance or, within 500 m, saves
     * the trace, stops locating and opens the customer.
     */
    public AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation == null) {
                return;
            }
            if (!LocationUtils.isValidLocation(amapLocation)) {
                return;
            }

            currentLocation = new LocationInfo(amapLocation);
            // 同时缓存到系统内，以便系统其它功能使用
            AppConfig.cachedSettingsB = currentLocation;
            Bundle bundle = new Bundle();
            bundle.putSerializable("location", currentLocation);
            sendBroadcastAction("com.ixrilor.fenxiao.new_gps_location", bundle);

            if (targetCustomer != null) {
                double curLng = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLng"), -1);
                double curLat = targetCustomer.getDouble(targetCustomer.table.getFieldIndex("AliLat"), -1);
                double distance = SalesQueries.getDistance(curLng, curLat,
                        amapLocation.getLongitude(), amapLocation.getLatitude());
                // Under 1000 m the distance is shown in li of 500 m, otherwise in km: 800 m gives
                // 1.6里 and 2300 m gives 2.3公里.
                if (distance > 500) {
                    // 距离太远时提示剩余距离
                    String distanceString = distance < 1000
                            ? NumberUtils.scaleDouble(distance / 500., 2).doubleValue() + "里"
                            : NumberUtils.scaleDouble(distance / 1000., 2).doubleValue() + "公里";
                    String newMessage = "您距该客户还有" + distanceString + ",请移步至客户位置进店销售。";
                    if (progressDialog != null) {
                        progressDialog.setMessage(newMessage);
                    }
                } else {
                    // The trace is saved, then locating stops before the open so no further fix
                    // repeats it.
                    SalesQueries.saveGpsTrace(currentLocation);
                    stopLocationClient(CustomerListFragment2.this);
                    checkAndOpenCustomer();
                }
            }
        }
    };

    //endregion
}
