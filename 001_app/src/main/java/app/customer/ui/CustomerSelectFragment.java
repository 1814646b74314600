/*
 * Runs a customer picker with three lists, pull-to-refresh layouts and a location feed. onCreate
 * builds the three adapters, fills two intent filters and registers two broadcast receivers that
 * reload categories. onViewChanged, run from onViewCreated through the injector, binds views,
 * wires clicks, installs refresh headers and footers, loads categories and starts location
 * updates. The receivers stay registered from onCreate until onDestroy, across any number of view
 * recreations, while the view fields are cleared in onDestroyView. refreshData and onRefreshDone
 * move the inherited refresh work onto a background thread and its completion onto the UI thread.
 */
package app.customer.ui;

import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.BoundRowView;
import app.adapter.StockItemAdapter;
import app.adapter.ValueItemAdapter;
import app.config.AppConfig;
import app.data.Row;
import app.location.LocationInfo;
import app.ui.list.ProductCategoryItemView;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomerSelectFragment
        extends CustomerListFragment2
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public final IntentFilter refreshFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * refreshReceiver answers the period, route and base-data actions added in onCreate,
     * outStoreReceiver answers the out-store action, and both simply call loadCategories.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCategories();
        }
    };

    public final IntentFilter outStoreFilter = new IntentFilter();
    public final BroadcastReceiver outStoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCategories();
        }
    };

    @Override
    public void onViewChanged(HasViews finder) {
        categoryListView = (DelayBindListView) finder.internalFindViewById(R.id.lvCustomerCategory1);
        customerListView = (DelayBindListView) finder.internalFindViewById(R.id.lvCustomerCategory2);
        nearbyListView = (DelayBindListView) finder.internalFindViewById(R.id.lvCustomer); //顾客列表

        SuperSwipeRefreshLayout swipelayout0 = finder.internalFindViewById(R.id.swipeLayout);
        refreshLayout = swipelayout0;
        SuperSwipeRefreshLayout swipelayout1 = finder.internalFindViewById(R.id.ssrl1);
        categoryRefreshLayout = swipelayout1;
        SuperSwipeRefreshLayout swipelayout2 = finder.internalFindViewById(R.id.ssrl2);
        customerRefreshLayout = swipelayout2;

        headerText = finder.internalFindViewById(R.id.tvHeader);

        outOfStoreLayout = finder.internalFindViewById(R.id.ll_second_category);
        if (outOfStoreLayout != null) {
            outOfStoreLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    hideOutOfStore();
                }
            });
        }

        if (categoryListView != null) {
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectCategory(position);
                }
            });
        }

        if (customerListView != null) {
            customerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The clicked row's "ID" value becomes currentListId, and the selection is
                    // recorded in both the adapter and the list before requestRefresh runs.
                    Row item = (Row) customerAdapter.getItem(position);
                    currentListId = item.getUuid(item.table.getFieldIndex("ID"));
                    customerAdapter.selectedPosition = position;
                    customerListView.setSelectedPosition(position);
                    requestRefresh();
                    hideOutOfStore();

                    // Any exception thrown by the label update is caught and dropped, so the click
                    // still completes.
                    try {

                        // getChildAt indexes only the rows currently on screen, so the adapter
                        // position is shifted by the first visible position. For example, selected
                        // category 7 with first visible row 5 gives child 2.
                        ProductCategoryItemView selectedView
                                = (ProductCategoryItemView) categoryListView.getChildAt(
                                categoryAdapter.selectedPosition - categoryListView.getFirstVisiblePosition());

                        // A selected category scrolled off screen has no child view; the label
                        // update is skipped, but the selection and refresh above have already
                        // happened.
                        if (selectedView == null) {
                            return;
                        }

                        // When flbid equals AppConfig.uuidIota, only the KHLBMC text before the
                        // first "/" is shown, so "A/B" gives "A". Otherwise the whole khlbmc value
                        // is used.
                        if (item.getUuid(item.table.getFieldIndex("flbid")).equals(AppConfig.uuidIota)) {

                            selectedView.setVisitCount(item.getString(item.table.getFieldIndex("KHLBMC")).split("/")[0]);

                        } else {

                            selectedView.setVisitCount(item.getString(item.table.getFieldIndex("khlbmc")));

                        }

                    } catch (Exception e) {

                    }
                }
            });
        }

        if (nearbyListView != null) {
            nearbyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Negative positions are ignored; any other row is passed to openCustomer with
                    // both flags false.
                    if (position >= 0) {
                        openCustomer((Row) nearbyAdapter.getItem(position), false, false);
                    }
                }
            });
        }

        LocationInfo cachedLocation = AppConfig.cachedSettingsA;

        // A cached location is adopted only when its accuracy value is below 500.0. For example,
        // 120.0 is used, while 800.0 leaves currentLocation as it was.
        if (cachedLocation != null && cachedLocation.accuracy < 500.0) {
            currentLocation = cachedLocation;
        }

        // Pull and push on the main layout go to separate listener objects; the same
        // RefreshListener4 type also serves the nearby list's load-more callback.
        refreshLayout.setOnPullRefreshListener(new PullRefreshListener2(this));
        refreshLayout.setOnPushLoadMoreListener(new RefreshListener4(this));

        View footer = activity.getLayoutInflater().inflate(
                R.layout.system_information_load_more, null);
        refreshLayout.setFooterView(footer);

        footerView = activity.getLayoutInflater().inflate(
                R.layout.no_more_data_footer_view, null);
        // The footer is added before setAdapter, so the list wraps the adapter in a footer-aware
        // one and a footer can be added later on older platform versions. It is then removed, so
        // the list starts without it.
        nearbyListView.addFooterView(footerView, null, false);
        nearbyListView.setAdapter(nearbyAdapter);
        nearbyListView.removeFooterView(footerView);
        nearbyListView.setOnLoadMore(new RefreshListener4(this));

        // The category and customer refresh layouts share one pull listener.
        categoryRefreshLayout.setOnPullRefreshListener(refreshListener);
        customerRefreshLayout.setOnPullRefreshListener(refreshListener);

        // Each refresh layout needs its own header, because one view can have only one parent;
        // both start with the down arrow shown and the progress view hidden.
        View headView = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        View pb_view = headView.findViewById(R.id.pb_view);
        pullText = (TextView) headView.findViewById(R.id.text_view);
        pullText.setText("下拉数据下载");
        pullArrow = (ImageView) headView.findViewById(R.id.image_view);
        pullArrow.setVisibility(View.VISIBLE);
        pullArrow.setImageResource(R.drawable.down_arrow);
        pb_view.setVisibility(View.GONE);

        View headView2 = LayoutInflater.from(getContext()).inflate(R.layout.customer_list_company_head, null);
        View pb_view2 = headView2.findViewById(R.id.pb_view);
        releaseText = (TextView) headView2.findViewById(R.id.text_view);
        releaseText.setText("下拉数据下载");
        releaseArrow = (ImageView) headView2.findViewById(R.id.image_view);
        releaseArrow.setVisibility(View.VISIBLE);
        releaseArrow.setImageResource(R.drawable.down_arrow);
        pb_view2.setVisibility(View.GONE);

        categoryRefreshLayout.setHeaderView(headView);
        customerRefreshLayout.setHeaderView(headView2);

        // Both ids are reset to the empty GUID each time the view is bound, ahead of computeBounds
        // and the first category load.
        selectedCategoryId = GuidHelper.emptyGuid();
        currentListId = GuidHelper.emptyGuid();

        computeBounds();
        loadCategories();

        // Location is requested in high-accuracy mode every 2000 ms, without address lookup, with
        // active Wi-Fi scanning and with mock locations refused. Updates go to the inherited
        // locationListener once startLocation runs.
        locationClient = new AMapLocationClient(activity);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setInterval(2000L);
        option.setNeedAddress(false);
        option.setWifiActiveScan(true);
        option.setKillProcess(false);
        option.setMockEnable(false);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(locationListener);

        locationClient.startLocation();

        // The category adapter's click listener is set last, after categories have started
        // loading.
        categoryAdapter.clickListener = new ItemClickListener(this);

    }

    @Override
    public void onCreate(Bundle x) {

        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The adapters are created and the filters filled before super.onCreate, and the receivers
        // are registered after it. OnViewChangedNotifier.b is swapped for the duration, as in the other fragments.
        FragmentActivity activity = getActivity();
        categoryAdapter = new BoundRowView(activity, this);
        FragmentActivity activity1 = getActivity();
        customerAdapter = new StockItemAdapter(activity1, this);
        FragmentActivity activity2 = getActivity();
        nearbyAdapter = new ValueItemAdapter(activity2, this);

        // refreshFilter receives three actions and outStoreFilter one, so each filled filter has a
        // receiver of its own.
        refreshFilter.addAction("action.ixrilor.visit.period_changed");
        refreshFilter.addAction("action.ixrilor.lineRouteChanged");
        refreshFilter.addAction("action.ixrilor.basedataDownloadFinish");
        outStoreFilter.addAction("action.ixrilor.outStore");
        super.onCreate(x);
        // Both receivers are registered on the activity after super.onCreate and must be
        // unregistered from it in onDestroy.
        getActivity().registerReceiver(refreshReceiver, refreshFilter);
        getActivity().registerReceiver(outStoreReceiver, outStoreFilter);
        OnViewChangedNotifier.replaceNotifier(previous);

    }

    public CustomerSelectFragment() {
    }

    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int rId) {

        return rootView == null ? null : (T) rootView.findViewById(rId);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        if (rootView == null) {

            rootView = inflater.inflate(R.layout.fragment_select_customer, container, false);

        }

        return rootView;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        injector.notifyViewChanged(this);

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before super.onDestroy, while getActivity still returns
        // the host that registered them.
        getActivity().unregisterReceiver(refreshReceiver);
        getActivity().unregisterReceiver(outStoreReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Only the view references are cleared here; adapters, receivers and the location client
        // are kept with the fragment instance.
        rootView = null;
        categoryListView = null;
        customerListView = null;
        nearbyListView = null;
        refreshLayout = null;
        categoryRefreshLayout = null;
        customerRefreshLayout = null;
        headerText = null;
        outOfStoreLayout = null;
    }

    @Override
    public void refreshData() {

        // runs the inherited refresh on a background thread
        class BackgroundRefresh extends BackgroundExecutor.Task {

            BackgroundRefresh(String owner, long duration, String hint) {

                super(owner, duration, hint);

            }

            @Override
            public void execute() {

                try {

                    CustomerSelectFragment.super.refreshData();

                } catch (Throwable error) {

                    // A Throwable from the inherited refresh goes to the default
                    // uncaught-exception handler, so a failure on the executor thread is reported
                    // like a crash instead of staying inside the task.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);

                }

            }

        }

        // The task is queued with zero delay.
        BackgroundExecutor.Task task = new BackgroundRefresh("", 0L, "");
        BackgroundExecutor.execute(task);

    }

    @Override
    public void onRefreshDone() {

        // runs the inherited completion handler on the UI thread
        class RefreshDoneRunnable implements Runnable {

            @Override
            public void run() {

                CustomerSelectFragment.super.onRefreshDone();

            }

        }

        Runnable runnable = new RefreshDoneRunnable();
        // Posting with zero delay runs the inherited completion handler on the UI thread as soon
        // as possible, whichever thread called onRefreshDone.
        UiThreadExecutor.runTask("", runnable, 0L);

    }
}
