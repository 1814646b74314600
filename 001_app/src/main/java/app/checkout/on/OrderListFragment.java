/*
 * Turns PendingSplitFragment into a working screen. onCreate registers the fragment on its own
 * OnViewChangedNotifier, creates the two adapters and registers a connectivity receiver, and
 * onCreateView keeps the root view. onViewCreated then fires the notifier, which calls
 * onViewChanged to look up each control and attach the date picker, action button, list clicks,
 * refresh and load-more handlers. The action button packs the checked rows, plus capacity and
 * selected totals, into a ShipOrderFragment. onDestroyView drops the view references and onDestroy
 * unregisters the receiver.
 */
package app.checkout.on;

import app.util.bind.ValueHelper;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.PinnedSectionListView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.DetailListAdapter2;
import app.adapter.TaggedRowAdapter2;
import app.customer.ui.ShipOrderFragment;

import app.ui.dialog.CalendarPickerDialog;
import app.ui.list.ProgressStatsView;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;
import app.util2.GuidHelper;

import java.util.ArrayList;
import java.util.UUID;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Fields such as hasLoaded, rowAdapter and the capacity totals are inherited from
 * PendingSplitFragment; this class binds them to views and events.
 */
@SuppressLint("SetTextI18n")
public final class OrderListFragment extends PendingSplitFragment implements HasViews, OnViewChangedListener {

    /**
     * 根布局view
     */
    public View rootView;

    /**
     * 视图就绪通知器，视图创建后回调绑定控件
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    /**
     * 网络事件广播的过滤器
     */
    public final IntentFilter connectivityFilter = ValueHelper.newEmptyIntentFilter();

    /**
     * 网络事件广播器，接到信号后若尚未加载则重新加载数据
     */
    public final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads only while nothing has loaded yet, so connectivity changes after a
            // successful load do not refetch.
            if (!OrderListFragment.this.hasLoaded)
                OrderListFragment.this.reloadData();
        }
    };

    @Override
    public void onViewChanged(HasViews finder) {
        // With this fragment as the finder, each lookup yields null while rootView is null, and
        // the null checks below then skip wiring for that control.
        this.listView = (ListView) finder.internalFindViewById(R.id.salseIdCategory);
        this.pinnedListView = ((PinnedSectionListView) finder.internalFindViewById(R.id.grid));
        this.refreshLayout = ((SuperSwipeRefreshLayout) finder.internalFindViewById(R.id.superSwipeRefreshLayout_loadData));
        this.totalAmountText = ((TextView) finder.internalFindViewById(R.id.tv_yx_rj));
        this.totalWeightText = ((TextView) finder.internalFindViewById(R.id.tv_yx_dw));
        this.statisticsView = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
        this.dateRadioGroup = (RadioGroup) finder.internalFindViewById(R.id.rg_date);
        this.dateText = ((TextView) finder.internalFindViewById(R.id.tv_date));
        this.progressBar = ((ProgressBar) finder.internalFindViewById(R.id.pb));
        this.weightChart = (ProgressStatsView) finder.internalFindViewById(R.id.taskDW);
        this.volumeChart = (ProgressStatsView) finder.internalFindViewById(R.id.taskRJ);
        this.actionButton = ((Button) finder.internalFindViewById(R.id.btn_fc));

        if (this.dateText != null) {
            this.dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The refreshPending flag works as a guard against opening a second dialog. It is
                    // set before the dialog shows, so repeat taps do nothing until it is cleared
                    // elsewhere.
                    if (!refreshPending) {
                        refreshPending = true;
                        // A fresh dialog is built for each accepted tap, with all its listeners
                        // set before show.
                        calendarPanel = CalendarPickerDialog.newInstance();
                        calendarPanel.dismissHandled = true;
                        calendarPanel.rangeListener = (first, second, third) -> OrderListFragment.this.onCalendarRangeChanged(first, second, third);
                        calendarPanel.multiDateListener = dates -> OrderListFragment.this.onRangeSelected(dates);
                        // Single dates and ranges go through DatePickerCallback, which updates
                        // dateText, stores the date and refreshes the list.
                        calendarPanel.dateListener = new DatePickerCallback(OrderListFragment.this);
                        calendarPanel.dismissListener = () -> OrderListFragment.this.resetRefreshFlag();
                        calendarPanel.show(getFragmentManager(), null);
                    }
                }
            });
        }

        if (this.actionButton != null) {
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Settings record 0 holds the permission flags; only an existing record with
                    // Field2 false blocks the action, and a missing record lets it through.
                    Row permission = DeliveryOrderFragment.getSettingRecord(0);
                    if (permission != null && !permission.getBoolean("Field2")) {
                        UiHelper.showMessage("您没有加入待分配的权限！", activity);
                    } else {
                        // The handler runs synchronously and re-enables the button after both
                        // outcomes below, so the button is disabled only while the selection is
                        // built.
                        actionButton.setEnabled(false);

                        // 获取选择的待分车
                        Table selectionTable = rowAdapter.data.clone();
                        // Selection works on a clone of the adapter table; a row qualifies only if
                        // isChecked is true and its ID is not the empty GUID, so a checked row
                        // with an empty ID is skipped.
                        ArrayList<Row> selectionRows = new ArrayList<Row>();
                        for (Row row : selectionTable.rows)
                            if (row.getBoolean("isChecked") && !row.getUuid(row.table.getFieldIndex("ID")).equals(GuidHelper.emptyGuid()))
                                selectionRows.add(row);

                        if (selectionRows.size() <= 0) {
                            OrderListFragment.this.showError("未选择待分车单据！");
                        } else {
                            /* 显示分车编辑界面 */
                            ShipOrderFragment request = ShipOrderFragment.newInstance();
                            request.orderList = selectionRows;

                            Bundle bundle = new Bundle();
                            // Capacities travel as clrj/cldw (volume, weight) and base values as
                            // clcprj/clcpdw. Selected totals go as yxrj/yxdw, and the big, middle
                            // and small selected quantities go as the strings yxdsl/yxzsl/yxxsl.
                            bundle.putDouble("clrj", OrderListFragment.this.volumeCapacity.doubleValue());
                            bundle.putDouble("cldw", OrderListFragment.this.weightCapacity.doubleValue());
                            bundle.putDouble("clcprj", OrderListFragment.this.volumeBase.doubleValue());
                            bundle.putDouble("clcpdw", OrderListFragment.this.weightBase.doubleValue());
                            bundle.putDouble("yxrj", OrderListFragment.this.selectedVolume.doubleValue());
                            bundle.putDouble("yxdw", OrderListFragment.this.selectedWeight.doubleValue());
                            bundle.putString("yxdsl", OrderListFragment.this.statisticsView.getBigAmount());
                            bundle.putString("yxzsl", OrderListFragment.this.statisticsView.getMiddleAmount());
                            bundle.putString("yxxsl", OrderListFragment.this.statisticsView.getSmallAmount());
                            request.pendingData = bundle;
                            activity.pushFragment(request, false);
                        }

                        actionButton.setEnabled(true);
                    }
                }
            });
        }

        if (this.listView != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectRow(position);
                }
            });
        }

        if (this.pinnedListView != null) {
            this.pinnedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // getItem may return null, and such clicks are ignored.
                    Row row = rowAdapter.getItem(position);
                    if (row != null) {
                        // rowType 0 rows toggle a check mark stored as text: a checked row becomes
                        // "0" and an unchecked one "1", then updateCheckedState receives the row.
                        // Other rows open their details by ID under the Field3 permission, using
                        // the same missing-record rule as the action button.
                        if (row.getInt(row.table.getFieldIndex("rowType")) == 0) {
                            String value = row.getBoolean("isChecked")
                                    ? "0" : "1";
                            row.values[row.table.getFieldIndex("isChecked")] = value;
                            updateCheckedState(row);
                        } else {
                            Row permission = DeliveryOrderFragment.getSettingRecord(0);
                            if (permission != null && !permission.getBoolean("Field3")) {
                                UiHelper.showMessage("您没有查看明细的权限！", OrderListFragment.this.activity);
                            } else {
                                loadOrderDetail(row.getUuid(row.table.getFieldIndex("ID")));
                            }
                        }
                    }
                }
            });
        }

        // Inflated with pinnedListView as parent only for layout parameters; it is not attached
        // here.
        this.loadMoreView = LayoutInflater.from(this.activity).inflate(R.layout.no_more_data_footer_view, this.pinnedListView, false);

        this.listView.setAdapter(this.itemAdapter);
        // Adding a footer before setAdapter makes ListView wrap the adapter so that footers can be
        // added later; the removal right after keeps loadMoreView hidden until then.
        this.pinnedListView.addFooterView(this.loadMoreView, null, false);
        this.pinnedListView.setAdapter(this.rowAdapter);
        this.pinnedListView.removeFooterView(this.loadMoreView);
        this.dateRadioGroup.setOnCheckedChangeListener(this::onDateRangeChanged);

        // 隐藏列表阴影
        this.pinnedListView.setShadowVisible(false);

        this.rowAdapter.selectionListener = this::onRowCheckChanged;

        this.refreshLayout.setTargetScrollWithLayout(false);
        this.refreshLayout.setDefaultCircleProgressColor(getResources().getColor(R.color.orange_main));
        // The listener is kept in the refreshListener field as well as being installed on the
        // layout.
        RefreshListener refreshListener = (RefreshListener) (this.refreshListener = new RefreshListener(this));
        refreshLayout.setOnPullRefreshListener(refreshListener);

        /* 自定义加载更多控件 */
        View header = ValueHelper.inflateLayoutFor(refreshLayout, R.layout.system_information_load_more, null);
        refreshLayout.setFooterView(header);
        refreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(this));
        // Runs last, after the radio listener is attached, so any change event raised here reaches
        // onDateRangeChanged.
        d.t.JsonUtil.checkRadio(this.dateRadioGroup, 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier makes eventBus the current notifier and returns the previous one.
        // registerOnViewChangedListener then attaches this fragment to eventBus, and the previous
        // notifier is restored at the end of onCreate.
        OnViewChangedNotifier backup = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Adapters are created here, before any view exists; onViewChanged later sets them on the
        // two lists.
        this.itemAdapter = new DetailListAdapter2(this.getActivity(), this);
        this.rowAdapter = new TaggedRowAdapter2(this.getActivity(), this);
        this.connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        super.onCreate(savedInstanceState);
        // Registered on the activity here and unregistered in onDestroy. These two calls must stay
        // paired, since unregistering a receiver that was never registered throws
        // IllegalArgumentException.
        this.getActivity().registerReceiver(this.connectivityReceiver, this.connectivityFilter);
        OnViewChangedNotifier.replaceNotifier(backup);
    }

    @Override
    public void loadOrderDetail(final UUID recordId) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                // The parent's loadOrderDetail runs on the BackgroundExecutor rather than on the
                // calling thread; any Throwable is passed to the default uncaught exception
                // handler instead of being lost inside the task.
                try {
                    OrderListFragment.super.loadOrderDetail(recordId);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(viewId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 父类未提供视图时加载布局
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's view takes precedence; fragment_dfc_tab is inflated only when super returns
        // null.
        if (this.rootView == null)
            this.rootView = inflater.inflate(R.layout.fragment_dfc_tab, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // 注销网络事件广播
        this.getActivity().unregisterReceiver(this.connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dropping every bound view lets the old view tree be collected; onViewChanged rebinds
        // them when a new view is created.
        this.rootView = null;
        this.listView = null;
        this.pinnedListView = null;
        this.refreshLayout = null;
        this.totalAmountText = null;
        this.totalWeightText = null;
        this.statisticsView = null;
        this.dateRadioGroup = null;
        this.dateText = null;
        this.progressBar = null;
        this.weightChart = null;
        this.volumeChart = null;
        this.actionButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // super runs first, then eventBus fires onViewChanged with this fragment as the view
        // finder.
        super.onViewCreated(view, savedInstanceState);
        // 通知视图已就绪，绑定控件
        this.eventBus.notifyViewChanged(this);
    }
}
