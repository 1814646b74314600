package app.customer.ui;

import java.util.UUID;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import org.androidannotations.api.BackgroundExecutor;

import android.content.Intent;
import android.content.res.TypedArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.DeliveryController;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.sales.order.OrderListFragment;
import app.receipt.ui.ReceiptSearchFragment;
import app.receipt.ui.SfkListFragment;
import app.customer.salequery.SaleCountBaseFragment;
import app.inventory.stocktake.CustomerQueryFragment;
import app.inventory.stocktake.RedFlushOrderFragment;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.dialog.ItemAdapter;
import app.location.GridItem;
import app.main.MainActivity;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.BillReference;
import app.sales.SalesDocument;
import app.sales.SalesOrder;
import app.sales.query.ArchiveDownloader;
import app.sales.query.FileDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 首页菜单Fragment
 */
public class HomeFragment extends BaseFragment implements GridItem.OnItemClickListener,
        SuperSwipeRefreshLayout.OnPullRefreshListener {
    public GridView gridView;
    public ItemAdapter adapter;
    public List<GridItem> items;
    public BigDecimal[] values = new BigDecimal[9];

    public int prCount = 0;

    // 未读消息数量，我的消息标题索引
    public int unreadCount = 0, myMessageIndex = 0;

    // 菜单图标颜色
    public int[] itemColors = new int[] { R.color.main_grid_item0, R.color.main_grid_item1,
            R.color.main_grid_item2, R.color.main_grid_item3, R.color.main_grid_item4, R.color.main_grid_item5, R.color.main_grid_item6  };

    public String[] itemKeys = new String[] { "XJRB", "BFRB", "XSHZ", "DHCX", "SFKCX", "CKCX", "DDCX",
            "KHPDCX", "DJBD", "WDXX", "YWYDAK", "KHXSHZ"}; // GridItem.key存储

    public boolean viewReady = false;
    // 是否已加载标题、图标资源并显示为菜单
    public boolean dataLoaded = false;

    public int titlesResId, iconsResId, subtitlesResId;

    @Override
    public void onPreLoad() {
        HomeFragment2 f = AppConfig.jeHandler;
        if (f != null && f.getUserVisibleHint()) {
            loadTotals();
        }
    }

    @Override
    public void onClick2(GridItem item, int position) {
        BaseFragment f = null;

        switch (item.key) {
            case "XJRB":
                if(RefreshFragment.isConfigEnabled()){
                    f = new SubmitCashSearchFragment();
                } else {
                    UiHelper.showNoPermission("您没有查看现金日报的权限！", activity);
                }
                break;
            case "BFRB":
                if(VisitPathFragment.isAllowed()){
                    f = new VisitReportFragment2();
                } else {
                    UiHelper.showNoPermission("您没有查看拜访日报的权限！", activity);
                }
                break;
            case "XSHZ":
                if(SalesSummaryFragment.hasFlag()){
                    f = new SaleSummaryFragment();
                }else {
                    UiHelper.showNoPermission("您没有查看销售汇总的权限！", activity);
                }
                break;
            case "DHCX":
                if(ReturnOrderFragment.isLocked()){
                    f = new OrderListFragment2();
                }else{
                    UiHelper.showNoPermission("您没有订还货查询的权限！", activity);
                }
                break;
            case "SFKCX":
                if(SfkListFragment.isFlag1Set()){
                    f = new ReceiptSearchFragment(); // 收付款单查询
                    f.activity = this.activity;
                }else {
                    UiHelper.showNoPermission("您没有收付款查询的权限！", activity);
                }
                break;
            case "CKCX":
                f = CalendarQueryFragment.newInstance();
                break;
            case "DDCX":
                if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                    UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);
                } else {
                    f = OrderListFragment.createSearchFragment(activity);
                }
                break;
            case "KHPDCX":
                if(RedFlushOrderFragment.isRedFlushAllowed()){
                    CustomerQueryFragment queryFragment = new CustomerQueryFragment();
                    f = queryFragment;
                    f.activity = this.activity;
                    queryFragment.groupByDay = true;
                }else {
                    UiHelper.showNoPermission("您没有盘点查询的权限！", activity);
                }
                break;
            case "DJBD":
                if(DailyReportFragment.shouldShowNotice()){
                    f = new OrderPrintInfoFragment();
                }else {
                    UiHelper.showNoPermission("您没有单据补打的权限！", activity);
                }
                break;
            case "WDXX":
                f = MessageListFragment2.newInstance();
                break;
            case "YWYDAK":
                WebViewFragment4 webFragment = new WebViewFragment4();
                f = webFragment;
                // 访问业务员档案卡
                webFragment.url = AppConfig.buildWebsiteUrl();
                webFragment.title = "业务员档案卡";
                break;
            case "KHXSHZ":
                f = SaleCountBaseFragment.newInstance();
                break;
        }
        if (f != null) {
            activity.pushFragment(f, false);
        }
    }

    // 同步数据的标记
    public boolean refreshing = false;

    /**
     * 同步APP缓存数据
     */
    public void syncData() {
        try {
            FileDownloader.stopDownload();
            shakeEnabled = false;
            // 下载资料
            ArchiveDownloader downloader = new ArchiveDownloader(activity);
            if (downloader.syncData()) {
                UUID customerId = AppConfig.getCustomerId();
                UUID rootcustomerId = SalesQueries.getRootCustomerId(customerId);
                SalesQueries.loadCustomerBalance(rootcustomerId);
            }
        } finally {
            shakeEnabled = true;
            sendRefreshTip();
            refreshing = false;
            UiHelper.dismissProgress();
        }
    }

    public void loadTotals() {
        BigDecimal todayCash;
        TotalValueTask task = new TotalValueTask(this);
        Future<BigDecimal> query = CurrentApplication.submitPool.submit(task);
        try {
            todayCash = query.get(4, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            todayCash = SalesQueries.sumTodayPayments();
        }
        values[0] = todayCash;
        // 今日销售汇总
        values[2] = SalesQueries.loadTodaySales();
        values[3] = SalesOrder.queryCountSummary(GuidHelper.emptyGuid(), UserSession.salesmanGuid, false).amount;
        values[5] = Bill2.loadSalesSummary(GuidHelper.emptyGuid(), UserSession.salesmanGuid, false).amount;
        values[6] = app.config.SalesOrder.loadSummary(GuidHelper.emptyGuid(), UserSession.salesmanGuid).amount;

        Callable<Integer> countJob = new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                int count;
                JSONObject json = new JSONObject();
                json.put("yhid", UserSession.userId.toString());
                json.put("ksrq", DateUtils.formatDate(DateUtils.now()));
                json.put("type", "1");
                Settings2 result = new ArchiveDownloader().requestWithTimeout("list_djnr",
                        DesUtils.encrypt(json.toString(), DesUtils.KEY));
                Table table;
                if (result.code == 0 && (table = result.source.getTable(0)).getRowCount() > 0) {
                    Row record = table.getRow(0);
                    count = record.getInt(record.table.getFieldIndex("djsl"));
                }else {
                    // 服务不可用时按本地单据统计
                    count = SalesDocument.countByDate(DateUtils.now());
                }
                return count;
            }
        };
        Future<Integer> countQuery = CurrentApplication.threadPool.submit(countJob);
        int countValue = 0;
        try {
            countValue = countQuery.get(3000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            countValue = SalesDocument.countByDate(DateUtils.now());
        }
        values[8] = BigDecimal.valueOf(countValue);

        refreshItemCounts();
    }

    public void refreshItemCounts() {
        for (int i = 0; i < 9; i++) {
            items.get(i).amount = values[i];
            switch (i) {
            	//拜访日报
                case 1:
                    items.get(i).subtitle = "今日拜访：0家";
                    GridItem g0 = items.get(i);
                    Observable.create(new OrderCountSource(this)).subscribeOn(Schedulers.io())
		            .observeOn(AndroidSchedulers.mainThread())
		            .subscribe(new VisitCountSubscriber(this,g0));
                    break;
                //收付款查询
                case 4:
                    prCount = 0;
                    items.get(i).subtitle = "今日收付款：0 ";
                    GridItem g1 = items.get(i);
                    Observable.create(new ReceivableSumFetcher(this)).subscribeOn(Schedulers.io())
				            .observeOn(AndroidSchedulers.mainThread())
				            .subscribe(new TodayReceiptObserver(this, g1));
                    break;
                case 7:
                    prCount = 0;
                    items.get(i).subtitle = "今日盘点：0 单";
                    GridItem g2 = items.get(i);
                    Date xsrq = DateUtils.getToday();
                     Date xsrq2 = DateUtils.addDays(DateUtils.getToday(), 1);
                     Observable.create(new RowCountSubscriber(this, xsrq, xsrq2)).subscribeOn(Schedulers.io())
				             .observeOn(AndroidSchedulers.mainThread())
				             .subscribe(new CountCallback(this, g2));
                    break;
            }
            if (values[i] != null) {
                items.get(i).showIcon = values[i].intValue() != 0;
            } else if (prCount > 0) {
                items.get(i).showIcon = true;
            }
        }
        ((ArrayAdapter<GridItem>) gridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * 未读消息数量
     */
    public void countUnreadMessages() {
        if (!dataLoaded) return;
        final String url = "download_jpush_message_list";

        int pageIndex = 1;
        boolean hasRecord = true;
        try {
            while (hasRecord) {
                Map<String, String> params = new HashMap<String, String>();
                List<Map<String,String>> postParams = new ArrayList<Map<String,String>>();
                params.put("yhid", UserSession.userId.toString());
                params.put("isAll", "1"); // 所有消息
                params.put("pageIndex", pageIndex+"");
                params.put("pageSize", "20"); // 每页20条
                postParams.add(params);

                String json = d.t.JsonUtil.toJson(postParams);
                Settings2 result = new ArchiveDownloader().requestWithTimeout(url, json);
                Table list = result.source.getTable(0);
                if (list.getRowCount() > 0) {
                    unreadCount += list.getRowCount();
                    pageIndex++;
                } else {
                    hasRecord = false;
                }
            }
        } catch (Exception e) {
        } finally {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    items.get(myMessageIndex).subtitle = String.format("未读消息：%s", String.valueOf(unreadCount));
                    items.get(myMessageIndex).showIcon = unreadCount > 0;
                    adapter.notifyDataSetChanged();
                    unreadCount = 0;
                }
            });
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && viewReady && !dataLoaded) {
            dataLoaded = true;
            adapter = new ItemAdapter(getActivity());

            String[] titles = getResources().getStringArray(titlesResId);
            TypedArray icons = getResources().obtainTypedArray(iconsResId);
            String[] subtitles = getResources().getStringArray(subtitlesResId);

            items = new ArrayList<GridItem>();
            for (int i = 0, j = titles.length; i < j; i++) {
                String subtitle = subtitles[i];
                //获取"我的消息"位置
                if (titles[i].equals("我的消息")) {
                    myMessageIndex = i;
                }

                GridItem item = new GridItem(
                        icons.getResourceId(i % icons.length(), 0), itemColors[i % itemColors.length], titles[i],
                        subtitle, itemKeys[i]);
                item.clickListener = this;
                items.add(item);
            }
            adapter.addAll(items);
            gridView.setAdapter(adapter);
            icons.recycle();

            sendRefreshTip();
            // 请求个人信息
            Intent intent = new Intent("action.ixrilor.myInformation");
            activity.sendBroadcast(intent);
        }
    }

    public static ReportMainFragment createFor(MainActivity activity) {
        ReportMainFragment f = new ReportMainFragment();
        f.activity = activity;
        return f;
    }

    // 下拉刷新布局
    public SuperSwipeRefreshLayout refreshLayout;
    public TextView refreshText = null;
    public ImageView refreshArrow = null;

    @Override
    public void onPullEnable(boolean canRefresh) {
        refreshText.setText(canRefresh ? "松开下载" : "下拉数据下载");
        refreshArrow.setVisibility(View.VISIBLE);
        refreshArrow.setRotation(canRefresh ? 180 : 0);
    }

    @Override
    public void onRefresh() {
        if (!refreshing) {
            refreshing = true;
            refreshLayout.setRefreshing(false); // 停止刷新
            syncData();
        }
    }

    @Override
    public void onPullDistance(int progress) {
    }

    @Override
    public void onMessage(String text) {
        if (UiHelper.isUrl(text)) {
            DeliveryController.ShortLinkCallback callback = new DeliveryController.ShortLinkCallback() {
                @Override
                public void onResult(BillReference record) {
                    DeliveryController withActivity = new DeliveryController(activity);
                    withActivity.handleScanResult(record);
                }
            };
            DeliveryController.fetchShortLink(text, callback);
        } else {
            // 显示提示
            UiHelper.showMessage(activity, text);
        }
    }

    @Override
    public void onShake() {
        UiHelper.vibrate();
        activity.requestCameraPermission();
    }

    /**
     * 发送刷新提示信号并刷新统计数据
     */
    public final void sendRefreshTip() {
        BackgroundExecutor.cancelAll("refreshTipInfo", true);

        loadTotals();
    }
}
