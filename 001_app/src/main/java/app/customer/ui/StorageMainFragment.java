/*
 * Builds the warehouse-side home grid, once, the first time the fragment is visible while ready.
 * It fills each tile's subtitle from sales queries and routes tile clicks by their code key to
 * feature pages after permission, upload and data-age checks. Pull-to-refresh runs a blocking data
 * sync that then refreshes the subtitles. gridNames, gridCodes, the color array and
 * gridAdapter.items share the same position order, and the subtitle switch and click keys depend
 * on it. isReady and dataLoaded gate grid creation, while isRefreshing keeps syncs from
 * overlapping.
 */
package app.customer.ui;

import java.util.UUID;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.content.res.TypedArray;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.dialog.ItemAdapter;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.query.FileDownloader;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.config.DeliveryController;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.sales.BillReference;
import app.location.GridItem;
import app.main.MainActivity;
import app.refund.OrderEditFragment;
import app.refund.ReturnWarehouseSelectFragment;
import app.refund.WarehouseCheckObserver;
import app.cargo.ui.BaseWarehouseFragment;
import app.cargo.ui.ResultObserver;
import app.cargo.ui.SelectWarehouseFragment;
import app.stocktake.StockCountFragment;
import app.stocktake.StocktakeProductFragment;
import app.stocktake.StocktakeRecordFragment;
import app.ui.dialog.ConfirmDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * 库管端首页框架
 */
public class StorageMainFragment extends BaseFragment implements GridItem.OnItemClickListener,SuperSwipeRefreshLayout.OnPullRefreshListener {
    //控件
    public GridView gridView = null;
    /**
     * onRefresh calls setRefreshing(false) on this, so it must be assigned before a pull can
     * finish.
     */
    public SuperSwipeRefreshLayout refreshLayout = null;
    //数据
    public String[] gridNames;//表格标题数组
    /**
     * Picked by position modulo six, so a seventh tile would reuse the first color.
     */
    public int[] gridColors = {//表格背景色
            R.color.main_grid_item0,
            R.color.main_grid_item1,
            R.color.main_grid_item2,
            R.color.main_grid_item3,
            R.color.main_grid_item4,
            R.color.main_grid_item5
    };
    /**
     * Indexed by position without a modulo, so the grid-text array must not have more than six
     * entries. onClick2 switches on these keys.
     */
    public String[] gridCodes = {//表格对象键
            "YHSQ","THSQ","KCGL",//
            "KCPD","CPZT","CPPC"//
    };
    /**
     * Created on first visible display. Its items list is what updateGridSubtitles indexes by
     * position.
     */
    public ItemAdapter gridAdapter = null;//表格适配器
    //是否就绪
    public boolean isReady = false;
    /**
     * Set before the grid is built so later visibility changes skip rebuilding. It also tells
     * updateGridSubtitles whether gridNames and gridAdapter exist yet.
     */
    public boolean dataLoaded = false;

    public StorageMainFragment() {

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The grid is built only when visible, ready and not yet built.
        if (isVisibleToUser && isReady && !dataLoaded) {
            dataLoaded = true;
            //绘制表格
            gridAdapter = new ItemAdapter(getActivity());
            gridNames = getResources().getStringArray(R.array.storage_main_grid_text);
            TypedArray ta = getResources().obtainTypedArray(R.array.storage_main_grid_icon);
            int len = gridNames.length;
            ArrayList<GridItem> dataList = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                // Icons cycle by position. With four icons, position 5 gets icon 1. An empty icon
                // array would make the modulo throw.
                int icon = ta.getResourceId(i % ta.length(), 0);
                final GridItem item = new GridItem(icon, gridColors[i % gridColors.length], gridNames[i], "", gridCodes[i]);
                // The first three tiles (YHSQ, THSQ, KCGL) carry a badge of 1.
                if (i == 0 || i == 1 || i == 2) {
                    item.badgeCount = 1;
                }
                item.clickListener = this;
                dataList.add(item);
            }
            // The same list is kept in items for positional subtitle updates and also added to the
            // adapter for display.
            gridAdapter.items = dataList;
            gridAdapter.addAll(dataList);
            gridView.setAdapter(gridAdapter);
            // The TypedArray is released once every icon id has been read.
            ta.recycle();
            updateGridSubtitles();
        }
    }

    /**
     * Rewrites each tile's subtitle by position, so the case numbers must match the gridCodes
     * order: 0 YHSQ, 1 THSQ, 2 KCGL, 3 KCPD, 4 CPZT, 5 CPPC. Positions past 5 fall back to the
     * tile's own name. A product total of 0 or below shows the no-archive text instead of a count.
     */
    public void updateGridSubtitles() {
        // syncData may call this before the grid exists, when gridNames and gridAdapter are still
        // null.
        if (!dataLoaded)
            return;
        int len = gridNames.length;
        for (int i = 0; i < len; i++) {
            String value = null;
            switch (i) {
                case 0:
                    value = SalesQueries.getZdykMasterPrice();
                    break;
                case 1:
                    value = SalesQueries.getZdthsqMasterPrice();
                    break;
                case 2:
                    value = "0 0 0";
                    break;
                case 3:
                    int count = SalesQueries.countDistinctProducts();
                    value = ValueHelper.concatStringIntString("今日已盘：", count, "种");
                    break;
                case 4:
                    int total = SalesQueries.countActiveProducts();
                    if (total <= 0) {
                        value = "无产品档案";
                    } else {
                        value = ValueHelper.concatStringIntString("产品共计：", total, "种");
                    }
                    break;
                case 5:
                    value = "防窜货码查询";
                    break;
                default:
                    value = gridNames[i];
                    break;
            }
            // Writes into the item at the same position the grid shows.
            gridAdapter.items.get(i).subtitle = value;
        }
        gridAdapter.notifyDataSetChanged();
    }

    //---------------------------------------------------------------------------------------------------
    /**
     * 同步（拉取）数据。
     */
    public boolean isRefreshing = false;
    /**
     * Stops any file download and pauses shake handling while the archive sync runs. The visited
     * customer's root company balance is reloaded only when the sync reports success. Subtitles
     * are refreshed and the progress dialog is dismissed in both cases.
     */
    public void syncData() {
        try {
            FileDownloader.stopDownload();
            shakeEnabled = false;
            ArchiveDownloader helper = new ArchiveDownloader(activity);
            if (helper.syncData()) {
                UUID custid = AppConfig.getCustomerId();
                UUID companyId = SalesQueries.getRootCustomerId(custid);
                SalesQueries.loadCustomerBalance(companyId);
            }
            updateGridSubtitles();
            UiHelper.dismissProgress();
            shakeEnabled = true;
        } finally {
            isRefreshing = false;
        }
    }
    /**
     * 检查距离上次数据下载时间是否超过10分钟
     */
    public final boolean isDataFresh() {
        // Data counts as stale when the last update lies strictly before now minus 10 minutes. A
        // download 15 minutes ago is stale, while one exactly 10 minutes ago is not.
        Date ts1 = DateUtils.parseDate(AppConfig.getLastUpdate());
        Date ts2 = DateUtils.now();
        Calendar ca = Calendar.getInstance();
        ca.setTime(ts2);
        ca.add(Calendar.MINUTE, -10);
        ts2 = ca.getTime();
        if (ts1.before(ts2)) {
            // If the user chooses to download, onRefresh starts the sync. A stale result returns
            // false either way, so the caller does not open its page.
            if (UiHelper.showConfirm(activity, "提示"
                , "距离上次数据下载时间超过10分钟，需进行数据下载，请下载完成之后再次进入。", "数据下载", "取消"))
                onRefresh();
            return false;
        }
        return true;
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onShake() {
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }
    @Override
    public void onMessage(String msg) {
        // A URL is resolved as a short link, and the resulting bill reference is handed to a new
        // DeliveryController. Any other text is only shown.
        if (UiHelper.isUrl(msg)) {
            DeliveryController.fetchShortLink(msg
                , new DeliveryController.ShortLinkCallback() {
                    @Override
                    public void onResult(BillReference billRef) {
                        DeliveryController controller = new DeliveryController(activity);
                        controller.handleScanResult(billRef);
                    }
                });
        } else {
            UiHelper.showMessage(activity, msg);
        }
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onClick2(GridItem p1, int idx) {
        String code = p1.key;
        BaseFragment fragment = null;
        switch (code) {
            case "YHSQ":
                if (idx == 0) {//要货申请
                    // Pure delivery mode cannot submit requests, so the tile only shows a notice.
                    if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
                        return;
                    }
                    // The result gates the next step as a permission check; false shows the
                    // no-permission message.
                    boolean ok = BaseWarehouseFragment.hasNoCachedWarehouse();
                    if (!ok) {
                        UiHelper.showNoPermission("您没有车辆要货添加单据的权限！", activity);
                        return;
                    }
                    // A stale check may already have started a sync, and the page is not opened.
                    ok = isDataFresh();
                    if (ok) {
                        //异步操作，需将当前页面引用暂存下来
                        UiHelper.showLoading(activity
                            , "要货申请"
                            , "页面加载中,请稍候...");
                        // A cached page in AppConfig is reused if present; otherwise a new
                        // selection page is created.
                        BaseWarehouseFragment host = AppConfig.reportRecord;
                        if (host == null) {
                            host = new SelectWarehouseFragment();
                        }
                        // A final copy lets the anonymous listener push the chosen page.
                        final BaseWarehouseFragment t = host;
                        // A positive result opens the page directly. A negative one means
                        // unreviewed requests exist, and the user must confirm before the page
                        // opens. The loading dialog is dismissed in both cases.
                        t.resultListener = new BaseWarehouseFragment.OnResultListener() {
                            @Override
                            public void onResult(Boolean hasResult) {
                                if (hasResult) {
                                    activity.pushFragment(t, false);
                                } else {//显示提示信息
                                    ConfirmDialog.ConfirmDialogBuilder b = new ConfirmDialog.ConfirmDialogBuilder(activity);
                                    b.title = "要货申请监测";
                                    b.message = "后台还有未审核的要货申请单，是否还要继续要货申请？";
                                    b.positiveText = "继续申请";
                                    b.negativeText = "取消申请";
                                    b.callback = new ConfirmDialog.Callback() {
                                        @Override
                                        public void callback(boolean ok) {
                                            if (ok) {
                                                activity.pushFragment(t, false);
                                            }
                                        }
                                    };
                                    b.show();
                                }
                                UiHelper.dismissProgress();
                            }
                        };
                        // fetchData runs on the IO scheduler, its emission is delayed 3 seconds,
                        // and it reaches a ResultObserver for host on the main thread. The
                        // listener is set before subscribing here.
                        Observable.create(BaseWarehouseFragment::fetchData)
                            .delay(3000L, TimeUnit.MILLISECONDS)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ResultObserver(host));
                    }
                } else {
                    CalendarQueryFragment calendarFragment = CalendarQueryFragment.newInstance();
                    calendarFragment.selectedTab = 5;
                    activity.pushFragment(calendarFragment, false);
                }
                break;
            case "THSQ":
                if (idx == 0) {//退货申请
                    // Mirrors the YHSQ flow, with its own permission check and cached page, but
                    // skips the delivery-mode and data-age checks.
                    boolean ok = OrderEditFragment.isWarehouseFlagSet();
                    if (!ok) {
                        UiHelper.showNoPermission("您没有车辆退货添加单据的权限！", activity);
                        return;
                    }
                    //异步操作，需将当前页面引用暂存下来
                    UiHelper.showLoading(activity
                        , "退货申请"
                        , "页面加载中,请稍候...");
                    OrderEditFragment host = AppConfig.inventoryRecord;
                    if (host == null) {
                        host = new ReturnWarehouseSelectFragment();
                    }
                    final OrderEditFragment t = host;
                    OrderEditFragment.ResultCallback p = new OrderEditFragment.ResultCallback() {
                        @Override
                        public void onResult(Boolean hasResult) {
                            if (hasResult) {
                                activity.pushFragment(t, false);
                            } else {//显示提示信息
                                ConfirmDialog.ConfirmDialogBuilder b = new ConfirmDialog.ConfirmDialogBuilder(activity);
                                b.title = "退货申请监测";
                                b.message = "后台还有未审核的退货申请单，是否还要继续退货申请？";
                                b.positiveText = "继续申请";
                                b.negativeText = "取消申请";
                                b.callback = new ConfirmDialog.Callback() {
                                    @Override
                                    public void callback(boolean ok) {
                                        if (ok) {
                                            activity.pushFragment(t, false);
                                        }
                                    }
                                };
                                b.show();
                            }
                            UiHelper.dismissProgress();
                        }
                    };
                    // Here the listener is assigned just after subscribing. The emission is
                    // delayed 3 seconds and observed on the main thread.
                    Observable.create(OrderEditFragment::fetchData)
                        .delay(3000L, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new WarehouseCheckObserver(host));
                    host.resultListener = p;
                } else {
                    CalendarQueryFragment calendarFragment = CalendarQueryFragment.newInstance();
                    calendarFragment.selectedTab = 6;
                    activity.pushFragment(calendarFragment, false);
                }
                break;
            case "KCGL":
                // The stock page also gets this fragment's activity assigned before it is pushed.
                if (!StockFragment.isAuthorized()) {
                    UiHelper.showNoPermission("您没有查看车辆库存的权限！", activity);
                    return;
                }
                fragment = new StockManageFragment();
                fragment.activity = activity;
                break;
            case "KCPD":
                // A non-zero idx opens the stocktake records. idx 0 checks, in order, the count
                // config, the user's warehouse, pending uploads and data age before opening the
                // count page.
                if (idx != 0) {
                    fragment = StocktakeRecordFragment.newInstance();
                } else {
                    boolean ok = StockCountFragment.hasValidConfig();
                    if (!ok) {
                        UiHelper.showNoPermission("您没有库存盘点盘点录单的权限！", activity);
                        return;
                    }
                    // ok is false only for a user whose sale type is not KuGuan and whose company
                    // id is the empty GUID. A KuGuan user with an empty company id still passes.
                    ok = !(UserSession.currentSaleType != DeliveryMode.KuGuan && UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0);
                    if (!ok) {
                        getActivity();
                        UiHelper.showToast("用户没有对应仓库不能进行盘点。");
                    } else if (SalesQueries.hasPendingStockDocs(UserSession.salesmanGuid)) {
                        UiHelper.showMessage(activity, "终端有待上传数据，请先到数据上传模块进行手动上传");
                        ok = false;
                    } else {
                        ok = isDataFresh();
                    }
                    if (ok) {
                        // A cached count page in AppConfig is reused; otherwise a new product
                        // count page is created.
                        fragment = AppConfig.routeRecord;
                        if (fragment == null)
                            fragment = new StocktakeProductFragment();
                    }
                }
                break;
            case "CPZT":
                // The showroom opens only when the saved flag is present.
                boolean ok = SyncListFragment.hasSavedFlag();
                if (!ok) {
                    UiHelper.showNoPermission("您没有产品展厅查看产品详情的权限！", activity);
                    return;
                }
                fragment = new ProductExhibitionFragment();
                break;
            case "CPPC":
                fragment = ProductSearchFragment.newInstance();
                break;
        }
        // Only branches that chose a page without pushing it reach this push.
        if (fragment != null) {
            activity.pushFragment(fragment, false);
        }
    }
    /**
     * Returns a StorageFragment, not this class, with the given activity already attached.
     */
    public static StorageFragment newInstance(MainActivity activity) {
        StorageFragment fragment = new StorageFragment();
        fragment.activity = activity;
        return fragment;
    }
    //---------------------------------------------------------------------------------------------------
    @Override
    public void onPullEnable(boolean loading) {
        headerTextView.setText(loading ? "松开下载" : "下拉数据下载");
        headerImageView.setVisibility(View.VISIBLE);
        headerImageView.setRotation(loading ? 180f : 0f);
    }

    @Override
    public void onRefresh() {//下拉刷新结束
        // A pull during a running sync is ignored.
        if (isRefreshing)
            return;
        isRefreshing = true;
        // The spinner is hidden at once because syncData runs to completion inside this call and
        // shows its own progress.
        refreshLayout.setRefreshing(false);
        syncData();
    }

    @Override
    public void onPullDistance(int p1) {

    }

    public TextView headerTextView = null;
    public ImageView headerImageView = null;
}
