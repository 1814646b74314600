/*
 * Builds a map screen of delivery tasks with a slide-out order list, and binds its views and
 * listeners once the view exists. onCreate registers this fragment on its own notifier and creates
 * the adapter. onCreateView takes the parent's view or inflates the layout. onViewCreated then
 * fires the notifier, which calls onViewChanged with this fragment as the finder, so every lookup
 * goes through internalFindViewById on rootView. onViewChanged wires the list toggle, location
 * restart and reload clicks, then the map listeners and order-type labels, and onDestroyView drops
 * the view references it filled.
 */
package app.checkout.on;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;


import app.adapter.BaseAdapter2;
import app.adapter.DistributionTaskAdapter;
import app.data.Table;

import java.util.HashMap;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.recyclerview.widget.DiffUtil;
import androidx.transition.Fade;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;


public final class DistributionTaskMapFragment extends DistributionMapFragment
        implements HasViews, OnViewChangedListener {

    // 根视图
    public View rootView;

    // 视图变化通知器
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    public DistributionTaskMapFragment() {
        new HashMap<>();
    }

    // 返回根视图
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // The parent's view wins, and the task layout is inflated only when super returns null;
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        if ((rootView = super.onCreateView(inflater, viewGroup, bundle)) == null) {
            rootView = inflater.inflate(R.layout.fragment_distribution_task_map, viewGroup, false);
        }

        return rootView;
    }

    // 视图已创建
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.eventBus.notifyViewChanged(this);
    }

    // 创建
    public void onCreate(Bundle bundle) {
        // Swaps this fragment's notifier into the static the current notifier slot only for the length of setup,
        // so registration and super.onCreate see it; the previous value is put back afterwards, so
        // a caller's notifier is never left replaced.
        OnViewChangedNotifier previousEventBus = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        final androidx.fragment.app.FragmentActivity activity = getActivity();
        // The adapter must exist before super.onCreate and before onViewChanged, which sets its
        // context, its selection callback and its data.
        this.orderSource = new DistributionTaskAdapter(activity, this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousEventBus);
    }

    // 按id在根视图中查找视图
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, which is why each listener
        // below is guarded by a null check.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    // 绑定视图并设置监听
    @Override
    public void onViewChanged(HasViews finder) {
        mapContainer = (PercentRelativeLayout) finder.internalFindViewById(R.id.percentRelativeLayout_distributionTaskMap);
        listStub = (ViewStub) finder.internalFindViewById(R.id.viewStub_distribution_task);
        this.naviIcon = (ImageView) finder.internalFindViewById(R.id.imageView_drawerScroll_selectCustomer);
        startView = finder.internalFindViewById(R.id.customer_map_left);
        endView = finder.internalFindViewById(R.id.customer_map_right);
        View locationView = finder.internalFindViewById(R.id.imageView_clock_returnLocation);
        View reloadView = finder.internalFindViewById(R.id.textView_title_back);

        if (this.naviIcon != null) {
            this.naviIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DistributionTaskMapFragment mapFragment =
                            DistributionTaskMapFragment.this;
                    // On the first tap the list is built here, because a ViewStub can be inflated
                    // only once; after that, orderList is non-null and every later tap goes to the
                    // toggle branch. Records already loaded are handed to the adapter before it is
                    // attached.
                    if (mapFragment.orderList == null) {
                        View stubInflated = mapFragment.listStub.inflate();
                        mapFragment.orderList = (RecyclerView) stubInflated
                                .findViewById(R.id.recyclerView_distribution_task_list);
                        Table table = mapFragment.orderRecords;
                        if (table != null) {
                            BaseAdapter2 adapter = mapFragment.orderSource;
                            adapter.data = table;
                        }
                        mapFragment.getActivity();
                        LinearLayoutManager layoutManager = new LinearLayoutManager(mapFragment.getActivity(), LinearLayoutManager.VERTICAL, false);
                        mapFragment.orderList.setLayoutManager(layoutManager);
                        mapFragment.orderList.setAdapter(mapFragment.orderSource);
                    } else {
                        // The 200 ms slide-and-fade on the list and icon is begun on mapContainer
                        // before the visibility change, so TransitionManager captures both states
                        // and animates between them.
                        final TransitionSet transitionSet = new TransitionSet();
                        transitionSet.addTransition(new Slide(8388611)).addTransition(new Fade())
                                .addTarget(mapFragment.orderList)
                                .addTarget(mapFragment.naviIcon).setDuration(200L);

                        // 动画
                        TransitionManager.beginDelayedTransition(mapFragment.mapContainer, transitionSet);

                        // When the list reopens, the diff runs between the rows the adapter still
                        // shows and the current orderRecords. The data is swapped before
                        // dispatching, so the adapter reports only the rows that changed. Moves
                        // are not detected, so a reordered row appears as a removal and an
                        // insertion.
                        if (mapFragment.orderList.getVisibility() == View.GONE) {
                            mapFragment.orderList.setVisibility(View.VISIBLE);
                            Table table2 = mapFragment.orderSource.data;
                            if (mapFragment.orderRecords != null) {
                                DiffUtil.DiffResult differResult =
                                        DiffUtil.calculateDiff(new OrderDiffCallback(mapFragment, table2), false);
                                BaseAdapter2 adapter2 = mapFragment.orderSource;
                                adapter2.data = mapFragment.orderRecords;
                                differResult.dispatchUpdatesTo(adapter2);
                            }
                        } else {
                            mapFragment.orderList.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }

        if (locationView != null) {
            locationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stopping before starting makes the client request a fresh fix instead of
                    // continuing a running one.
                    DistributionTaskMapFragment.this.locationClient.stopLocation();
                    DistributionTaskMapFragment.this.locationClient.startLocation();
                }
            });
        }

        if (reloadView != null) {
            reloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DistributionTaskMapFragment.this.reloadData();
                }
            });
        }

        // 读取传入的类型参数
        if (this.pendingData != null) {
            // pendingData must hold an Integer; any other type throws ClassCastException here.
            this.orderType = (Integer) this.pendingData;
        }

        // The map must be fetched before the listeners below are attached to it.
        this.aMap = this.mapView.getMap();
        this.orderSource.context = this.getActivity();
        // Order-type codes 1401 to 1407 map to their display names.
        this.orderNumbers.put(1401, "普通单");
        this.orderNumbers.put(1402, "手机退货单");
        this.orderNumbers.put(1403, "终端退货单");
        this.orderNumbers.put(1404, "移库单");
        this.orderNumbers.put(1405, "终端换货单");
        this.orderNumbers.put(1406, "还货单");
        this.orderNumbers.put(1407, "处理单");

        // 绑定相关事件
        this.aMap.setOnMapLoadedListener(this::startLocation);
        this.aMap.setOnCameraChangeListener(new MapCameraListener(this));
        this.aMap.setOnMapClickListener(this::onMapClick);
        // Tapping a list item opens the order dialog for that item.
        this.orderSource.selectedItem = this::showOrderDialog;
    }

    // 通过执行器调用父类实现
    @Override public void reloadOnPermission() {
        // Runs the parent reload off the calling thread, and hands any throwable to the default
        // uncaught-exception handler rather than letting it be lost inside the executor.
        BackgroundExecutor.execute(
                new BackgroundExecutor.Task("", 0L, "") {
                    @Override
                    public void execute() {
                        try {
                            DistributionTaskMapFragment.super.reloadOnPermission();
                        } catch (Throwable error) {
                            Thread.getDefaultUncaughtExceptionHandler()
                                    .uncaughtException(Thread.currentThread(), error);
                        }
                    }
                });
    }

    // 视图销毁
    @Override
    public void onDestroyView() {
        // References are cleared after super so stale views are not kept, and internalFindViewById
        // returns null until the view is created again.
        super.onDestroyView();
        rootView = null;
        mapContainer = null;
        listStub = null;
        naviIcon = null;
        startView = null;
        endView = null;
    }
}
