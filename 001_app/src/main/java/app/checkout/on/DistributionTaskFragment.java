/*
 * Delivery-task screen built on DeliveryOrderFragment. It inflates its layout, binds its views and
 * click handlers once the view exists, and moves inherited order-detail loading, reload checks and
 * printing onto BackgroundExecutor threads. onCreate installs its own OnViewChangedNotifier so
 * that onViewCreated can fire onViewChanged. That method wires the listeners, fills the order-type
 * labels, adds a filter header, sets up calendar, search and voice input, and attaches a
 * PendingSplitFragment to the fl container. A broadcast receiver updates location from GPS intents
 * between onCreate and onDestroy.
 */
package app.checkout.on;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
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

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;


import app.adapter.DetailListAdapter2;
import app.adapter.TaggedRowAdapter2;
import app.config.AppConfig;
import app.data.Row;
import app.location.LocationInfo;
import app.sales.SearchHistory;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.ChoiceRowView;
import app.ui.list.HotKeyView;
import app.ui.list.ProgressStatsView;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;

import java.util.UUID;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;


/**
* 配送任务界面
*/
public final class DistributionTaskFragment extends DeliveryOrderFragment implements HasViews, OnViewChangedListener {
    /**
     * Collects the listener registered in onCreate while it is the current notifier; onViewCreated
     * fires it with this fragment as the view finder.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * Layout root used by internalFindViewById; it is null before onCreateView and again after
     * onDestroyView.
     */
    public View rootView;
    /** Set once onViewChanged has bound the views and wired their listeners. */
    public boolean viewsBound = false;
    /**
     * Each broadcast first resets location to the cached AppConfig value and then replaces it with
     * the intent's serializable location extra when present. An intent without the extra therefore
     * falls back to the cached value rather than keeping the last GPS fix.
     */
    public final BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            location = AppConfig.cachedSettingsA;
            if (intent != null && intent.hasExtra("location")) {
                location = (LocationInfo) intent.getSerializableExtra("location");
            }
        }
    };

    /**
     * Starts empty; onCreate adds the GPS action before the receiver is registered with it.
     */
    public final IntentFilter locationFilter = ValueHelper.newEmptyIntentFilter();

    @Override
    public void onCreate(Bundle savedState) {
        OnViewChangedNotifier local = eventBus;
        // 注册视图回调期间临时替换当前通知器，结束后恢复
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(local);
        // Registration goes to whichever notifier is current, which is eventBus after the swap
        // above, so onViewChanged is called from eventBus.notifyViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters exist before super.onCreate runs and before any view is bound, so the
        // click handlers in onViewChanged can rely on them.
        adapter = new TaggedRowAdapter2(getActivity(), this);
        listAdapter = new DetailListAdapter2(getActivity(), this);
        locationFilter.addAction("com.ixrilor.fenxiao.new_gps_location");
        super.onCreate(savedState);
        // The receiver is registered on the host activity, and onDestroy unregisters it from the
        // same activity.
        getActivity().registerReceiver(locationReceiver, locationFilter);
        // Restoring the previous notifier ends the window in which registrations land in this
        // fragment's eventBus.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void loadOrderDetail(final Row order) {
        // The base implementation runs on a BackgroundExecutor thread under the id
        // loadOrderDetailData. Any throwable is handed to the default uncaught-exception handler
        // so it is not lost inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadOrderDetailData", 0L, "") {
            @Override
            public void execute() {
                try {
                    DistributionTaskFragment.super.loadOrderDetail(order);
                } catch (Throwable uncaughtThrowable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaughtThrowable);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Lookups before onCreateView or after onDestroyView return null, which is why
        // onViewChanged null-checks the views that get click handlers.
        return rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public void checkAndReload() {
        // Same wrapping as loadOrderDetail: the base reload check runs off the calling thread, and
        // failures go to the default uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DistributionTaskFragment.super.checkAndReload();
                } catch (Throwable uncaughtThrowable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaughtThrowable);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // The base class may supply its own view; the distribution layout is inflated only when it
        // returns null, and it is not attached to container because the fragment manager adds the
        // returned view.
        rootView = super.onCreateView(inflater, container, savedState);

        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_distribution_task, container,false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate on the same activity.
        getActivity().unregisterReceiver(locationReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops references to the destroyed view hierarchy; onViewChanged reassigns them when a
        // new view is created.
        super.onDestroyView();
        rootView = null;
        orderList = null;
        detailList = null;

        tabGroup = null;
        dateGroup = null;
        dateLabel = null;
        refreshLayout = null;
        contentView = null;
        emptyView = null;
        emptyText = null;
        weightSummary = null;
        volumeSummary = null;
        orderCountText = null;
        totalAmountText = null;
        quantityView = null;
        statusLabel = null;
        actionButton = null;
        searchIcon = null;
        searchInput = null;
        clearIcon = null;
        listHelper = null;
        contentLayout = null;
        sortRadio = null;
    }

    @Override
    public void onViewCreated(View root, Bundle savedState) {
        super.onViewCreated(root, savedState);
        // Fires after super so that onViewChanged binds against the rootView already set by
        // onCreateView.
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void printOrderList() {
        // Printing also runs in the background, with throwables routed to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    DistributionTaskFragment.super.printOrderList();
                } catch (Throwable uncaughtThrowable) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), uncaughtThrowable);
                }
            }
        });
    }

    /**
     * Runs once per created view. It binds fields by resource id, attaches click handlers to the
     * views found, and then initialises data. The later set-up calls on orderList, refreshLayout,
     * detailList, tabGroup, dateLabel, dateGroup, listHelper and searchInput are not null-checked,
     * so the layout must contain those views.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        /* ###### Bind View ###### */
        orderList = (ListView) finder.internalFindViewById(R.id.salseIdCategory);
        detailList = (ListView) finder.internalFindViewById(R.id.grid);

        tabGroup = (RadioGroup) finder.internalFindViewById(R.id.rgTab);
        todayRadio = (RadioButton) finder.internalFindViewById(R.id.rbtnDFC);
        dateGroup = (RadioGroup) finder.internalFindViewById(R.id.rg_date);
        dateLabel = (TextView) finder.internalFindViewById(R.id.tv_date);
        refreshLayout = (SwipeRefreshLayout) finder.internalFindViewById(R.id.swipeLayout);
        container = (FrameLayout) finder.internalFindViewById(R.id.fl);
        contentView = (LinearLayout) finder.internalFindViewById(R.id.linearLayout_distribution_task);
        emptyView = (RelativeLayout) finder.internalFindViewById(R.id.relative_distribution_permissions);
        emptyText = (TextView) finder.internalFindViewById(R.id.text_distribution_loading);
        weightSummary = (ProgressStatsView) finder.internalFindViewById(R.id.taskDW);
        volumeSummary = (ProgressStatsView) finder.internalFindViewById(R.id.taskRJ);
        orderCountText = (TextView) finder.internalFindViewById(R.id.tv_dps_count);
        totalAmountText = (TextView) finder.internalFindViewById(R.id.tv_hjje);
        quantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
        statusLabel = (TextView) finder.internalFindViewById(R.id.textView_distribution_name);
        actionButton = (Button) finder.internalFindViewById(R.id.tab2);
        amountLabel = (TextView) finder.internalFindViewById(R.id.tv_ps_count);

        /* 搜索组件 */
        searchIcon = (ImageView) finder.internalFindViewById(R.id.iv_search);
        searchInput = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.search_et_input);
        clearIcon = (ImageView) finder.internalFindViewById(R.id.search_iv_delete);
        listHelper = (HotKeyView) finder.internalFindViewById(R.id.searchHotKeyView);
        contentLayout = (ConstraintLayout) finder.internalFindViewById(R.id.ll_search_layout);
        sortRadio = (RadioButton) finder.internalFindViewById(R.id.all_date);

        // These views only receive click handlers, so they stay local instead of becoming fields.
        View headerBar = finder.internalFindViewById(R.id.tvScaner);
        View printer = finder.internalFindViewById(R.id.miPrint);
        View searchBackground = finder.internalFindViewById(R.id.ll_search_background_layout);
        View voiceInput = finder.internalFindViewById(R.id.tv_speech);
        View backButton = finder.internalFindViewById(R.id.textView_title_back);

        /* ###### Bind Events ###### */
        if (headerBar != null) {
            headerBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShake();
                }
            });
        }
        if (printer != null) {
            printer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    printOrderList();
                }
            });
        }

        /* 搜索组件 */
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the search icon opens both the input and the content panel; tapping
                    // the background behind it closes the panel again.
                    showSearchInput();
                    showContentPanel();
                }
            });
        }
        if (searchBackground != null) {
            searchBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideContentPanel();
                }
            });
        }
        if (searchInput != null) {
            searchInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showContentPanel();
                }
            });
        }

        if (clearIcon != null) {
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With text present, the clear icon records the keyword in search history,
                    // empties the input and reloads. With an empty input it collapses the search
                    // UI back to the icon and hides the panel.
                    if (ValueHelper.editTrimmedLength(searchInput) > 0) {
                        SearchHistory item = ValueHelper.createCounter(searchInput, "khcx_ps");
                        // A null item leads to a new xs_searchHistory row with type khcx_ps, the
                        // trimmed keyword, a timestamp and sypl 1. Otherwise the existing item's
                        // useCount and 1 are passed to setCounterSum.
                        if (item == null) {
                            UUID id = ValueHelper.currentUuid();
                            String keyword = ValueHelper.trimmedChangedText(searchInput);
                            ContentValues values = new ContentValues();
                            ValueHelper.setUuidValues(id, values, "id", "lx", "khcx_ps");
                            ValueHelper.setValuesWithTime(values, "gjz", keyword, "gxsj");
                            values.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", values);
                        } else {
                            ValueHelper.setCounterSum(item.useCount, 1, item);
                        }
                        searchInput.setText("");
                        // searchKey is cleared together with the visible text before onPreLoad
                        // runs.
                        searchKey = "";
                        onPreLoad();
                    } else {
                        searchInput.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        clearIcon.setVisibility(View.GONE);
                        hideContentPanel();
                    }
                }
            });
        }

        if (voiceInput != null) {
            voiceInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only when the activity allows voice input; its result goes
                    // to a PickerResultListener bound to this fragment.
                    if (activity.canStartVoiceInput()) {
                        VoiceInputDialog voiceDialog = VoiceInputDialog.newInstance();
                        String[] listeningTexts = {"我在倾听..."};
                        String[] hintTexts = {"我在听，试着说...",
                                "请说出门店的名称，如..."};
                        String[] exampleTexts = {"某某超市", "某某批发超市"};
                        voiceDialog.listeningTexts = listeningTexts;
                        voiceDialog.hintTexts = hintTexts;
                        voiceDialog.exampleTexts = exampleTexts;
                        voiceDialog.resultListener = new PickerResultListener(DistributionTaskFragment.this);
                        voiceDialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (dateLabel != null) {
            dateLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // dialogShowing blocks a second calendar while one is open; the
                    // dismissListener calls resetDialogFlag.
                    if (!dialogShowing) {
                        dialogShowing = true;
                        calendarDialog = CalendarPickerDialog.newInstance();
                        (calendarDialog).dismissHandled = true;

                        // Range, multi-date and single-date selections are routed to three
                        // separate handlers.
                        calendarDialog.rangeListener = (CalendarPickerDialog.DateRangeSelectListener)(data, begin, end) -> onCalendarRangeSelected(data, begin, end);

                        calendarDialog.multiDateListener = (CalendarPickerDialog.MultiDateSelectListener)(data) -> onRangeList(data);

                        calendarDialog.dateListener = new DateSelectListener2(DistributionTaskFragment.this);
                        calendarDialog.dismissListener = () -> resetDialogFlag();

                        (calendarDialog).show(activity.getSupportFragmentManager(), null);
                    }
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.goBack(true, "1", true);
                }
            });
        }
        if (orderList != null) {
            orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a row unchecks the radio button in the filter header added below.
                    filterHolder.radioButton.setChecked(false);
                    // Positions include the header view added to orderList, so position - 1
                    // indexes the row set; for example, tapping the first data row at position 1
                    // selects row 0.
                    listAdapter.selectedIndex = position - 1;
                    listAdapter.notifyDataSetChanged();
                    Row selectedRow = listAdapter.rowSet.getRow(position - 1);
                    // The row's ywyid becomes currentRequestId, which loadOrders then uses.
                    currentRequestId = selectedRow.getUuid(selectedRow.table.getFieldIndex("ywyid"));
                    selectedRow.getString(selectedRow.table.getFieldIndex("ywyxm"));
                    loadOrders(currentRequestId);
                }
            });
        }
        if (detailList != null) {
            detailList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    int targetPosition = position;
                    adapter.highlightedPosition = position;
                    Row element = adapter.getItem(position);
                    int viewType = adapter.getItemViewType(position);
                    // Rows of view type 3 trigger an action: on tab 1 they are submitted through
                    // selectedCallback, and otherwise their detail loads in the background.
                    if (viewType == 3) {
                        if (tabIndex == 1) {
                            if (selectedCallback != null) {
                                ((DeliveryOrderSubmitter)selectedCallback).submitOrder(element);
                            }
                        } else {
                            loadOrderDetail(element);
                        }
                    } else {
                        // Other rows toggle: tapping the checked row again sets checkedPosition to
                        // -1. For example, tapping row 4 twice sets it to 4 and then to -1, and
                        // the list scrolls to the tapped row each time.
                        if (targetPosition == adapter.checkedPosition) {
                            targetPosition = -1;
                        }
                        adapter.checkedPosition = targetPosition;
                        adapter.notifyDataSetChanged();
                        detailList.smoothScrollToPosition(position);
                    }
                }
            });
        }
        // Set once the click handlers are wired and before data set-up begins.
        viewsBound = true;

        /* 初始化一些数据 */
        adapter.clear();
        // Maps order type codes 1401 to 1407 to their display labels.
        statusNames.put(1401, "普通单");
        statusNames.put(1402, "手机退货单");
        statusNames.put(1403, "终端退货单");
        statusNames.put(1404, "移库单");
        statusNames.put(1405, "终端换货单");
        statusNames.put(1406, "还货单");
        statusNames.put(1407, "处理单");

        // The header row is kept as filterHolder so item clicks can uncheck its radio button; it
        // also shifts orderList positions by one.
        ChoiceRowView headerView = ChoiceRowView.create(getActivity(), new ParentHolder(this));
        filterHolder = headerView;
        orderList.addHeaderView(headerView);

        location = AppConfig.cachedSettingsA;
        // A single DeliveryOrderSubmitter serves both as selectedCallback for type-3 clicks on tab
        // 1 and as the adapter's callback.
        selectedCallback = new DeliveryOrderSubmitter(this);
        adapter.callback = selectedCallback;

        refreshLayout.setOnRefreshListener(this::onRefreshFinished);
        detailList.setAdapter(adapter);
        tabGroup.setOnCheckedChangeListener(this);
        
        // The date label starts at today's date.
        dateLabel.setText(DateUtils.getTodayString());

        dateGroup.setOnCheckedChangeListener(this::onDateRangeChanged);

        updateSummaryCards();

        FragmentManager manager = getChildFragmentManager();
        // Reusing the fragment tagged dfcTab after recreation keeps a second PendingSplitFragment
        // out of fl. A new one is added, given the activity and committed only when none is found.
        detailPanel = (PendingSplitFragment) manager.findFragmentByTag("dfcTab");

        FragmentTransaction transaction = manager.beginTransaction();
        if (detailPanel == null) {
            detailPanel = (PendingSplitFragment)PendingSplitFragment.newInstance();
            transaction.add(R.id.fl, detailPanel, "dfcTab");
            detailPanel.activity = activity;

            transaction.commit();
        }

        d.t.JsonUtil.checkRadio(tabGroup, 1);

        /* [搜索控件 Responder ] */
        attachFocusListeners(new EditText[] {searchInput});
        /* [热搜入口 Responder ] */
        listHelper.setCommandKey("khcx_ps");

        // Hot-key taps go to DisplayTextListener; listHelper uses the same khcx_ps key as the
        // search-history writes above.
        listHelper.setHotKeyClickListener(new DisplayTextListener(this));

        EditTextDelayOnChanged delayInput = searchInput;
        InputChangedListener inputListener = new InputChangedListener(this);
        // searchInput passes text changes to InputChangedListener with its delay set to 500 ms.
        delayInput.delayMillis = 500;
        delayInput.delayListener = inputListener;

        // The focus handler is attached last, after the delayed-change listener is in place.
        searchInput.setOnFocusChangeListener(this::onSearchFocusChange);
    }
}
