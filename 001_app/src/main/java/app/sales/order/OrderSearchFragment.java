/*
 * Order search screen that binds its inherited view fields and listeners once the layout exists,
 * then drives keyword search, date picking, search history and order detail loading through the
 * base list fragment. onCreate makes this fragment's notifier current and registers it,
 * onCreateView keeps the root view, and onViewCreated fires the notifier, which calls
 * onViewChanged. Every view lookup goes through rootView, so these steps must run in that order.
 * onDestroyView clears the view fields, and the text and voice listeners check for those nulls
 * before acting. Order editing and detail loading run on a background executor.
 */
package app.sales.order;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.OrderListAdapter2;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.sales.SearchHistory;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiUtils;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class OrderSearchFragment extends OrderListFragment implements HasViews, OnViewChangedListener {
    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null while it
     * is null.
     */
    public View rootView;
    /**
     * Notifier that onCreate makes current during setup and onViewCreated later fires to run
     * onViewChanged.
     */
    public final OnViewChangedNotifier presenter = new OnViewChangedNotifier();


    public OrderSearchFragment() {
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews v) {

        // Each view field is resolved from the inflated layout; the two locals below are needed
        // only to attach click handlers.
        orderTypeGroup = v.internalFindViewById(R.id.rgTab);
        listView = v.internalFindViewById(R.id.grid);
        headerText = v.internalFindViewById(R.id.lblCustomer);
        startDateText = v.internalFindViewById(R.id.startDate);
        endDateText = v.internalFindViewById(R.id.overDate);
        statisticsView = v.internalFindViewById(R.id.statisticsQuantity);
        orderCountText = v.internalFindViewById(R.id.bottom_info_order);
        totalText = v.internalFindViewById(R.id.bottom_info_total);
        emptyRefresh = v.internalFindViewById(R.id.superSwipeRefreshLayout_llEmpty);
        listRefresh = v.internalFindViewById(R.id.superSwipeRefreshLayout_loadData);
        progressBar = v.internalFindViewById(R.id.pb);
        backText = v.internalFindViewById(R.id.textView_title_back);
        contentLayout = v.internalFindViewById(R.id.linear_orderSearch_content);
        noPermissionLayout = v.internalFindViewById(R.id.relative_stock_out_permissions);
        noPermissionText = v.internalFindViewById(R.id.text_stock_out_loading);
        totalLabel = v.internalFindViewById(R.id.txtOfflineDataInfo);
        searchIcon = v.internalFindViewById(R.id.iv_search);
        searchInput = v.internalFindViewById(R.id.search_et_input);
        clearIcon = v.internalFindViewById(R.id.search_iv_delete);
        hotKeyView = v.internalFindViewById(R.id.searchHotKeyView);
        hotKeyLayout = v.internalFindViewById(R.id.ll_search_layout);
        View back_layout = v.internalFindViewById(R.id.ll_search_background_layout);
        View tv_speech = v.internalFindViewById(R.id.tv_speech);

        // Tapping the search icon opens the input and the hot-key panel together.
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchInput();
                    showHotKeyPanel();
                }
            });
        }

        // Tapping the background area closes the hot-key panel and leaves the input text as it is.
        if (back_layout != null) {
            back_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideHotKeyPanel();
                }
            });
        }

        if (searchInput != null) {
            searchInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showHotKeyPanel();
                }
            });
        }

        if (clearIcon != null) {
            clearIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With text present, the clear icon saves the keyword to history and reloads
                    // the customer's orders with an empty keyword; with no text it collapses the
                    // search box back to the icon.
                    if (ValueHelper.editTrimmedLength(searchInput) > 0) {
                        // remember the keyword in the search history before clearing it
                        SearchHistory dto = ValueHelper.createCounter(searchInput, "khcx_dd");
                        // No history entry exists for this keyword under the same type key the
                        // hot-key view uses: insert a row with the id from currentUuid, the
                        // trimmed keyword, a time value and a usage count of 1. Otherwise the
                        // existing entry's useCount is passed to setCounterSum with 1.
                        if (dto == null) {
                            UUID id = ValueHelper.currentUuid();
                            String gjz = ValueHelper.trimmedChangedText(searchInput);
                            ContentValues values = new ContentValues();
                            ValueHelper.putUuidValues(id, values, "id", "lx", "khcx_dd");
                            ValueHelper.putValuesWithTime(values, "gjz", gjz, "gxsj");
                            values.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", values);
                        } else
                            ValueHelper.setCounterSum(dto.useCount, 1, dto);

                        // The text is cleared first, and the reload is then requested with an
                        // empty keyword for the same customer.
                        searchInput.setText("");
                        scheduleOrderDetail(customerId.toString(), "");
                    } else {
                        searchInput.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        clearIcon.setVisibility(View.GONE);
                        hideHotKeyPanel();
                    }
                }
            });
        }

        if (tv_speech != null) {
            tv_speech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The voice dialog opens only when requestAudioPermission returns true; its
                    // label, prompt and example strings are fixed, and the recognized text goes to
                    // VoiceResultListener.
                    if (activity.requestAudioPermission()) {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        dialog.labels = new String[]{"我在倾听..."};
                        dialog.items = new String[]{"我在听，试着说...", "请说出门店的名称，如..."};
                        dialog.values = new String[]{"某某超市", "某某批发超市"};
                        dialog.resultCallback = new VoiceResultListener(OrderSearchFragment.this);
                        dialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }

        if (startDateText != null)
            startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // calendarShowing stops a second picker from opening while one is up, and the
                    // dismiss listener resets it. The start-date picker sends range and multi-date
                    // results to onRangeSelected and onDatesSelected, and single dates to
                    // StartDateListener.
                    if (!calendarShowing) {
                        calendarShowing = true;
                        calendarDialog = CalendarPickerDialog.newInstance();
                        calendarDialog.rangeListener = (picker, start, end) -> onRangeSelected(picker, start, end);
                        calendarDialog.multiDateListener = dates -> onDatesSelected(dates);
                        calendarDialog.dateListener = new StartDateListener(OrderSearchFragment.this);
                        calendarDialog.dismissListener = () -> calendarShowing = false;
                        if (getFragmentManager() != null)
                            calendarDialog.show(getFragmentManager(), null);
                    }
                }
            });

        if (endDateText != null)
            endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same guard as the start date, but results go to the multi-range handlers and
                    // EndDateListener, so the two date fields feed different callbacks.
                    if (!calendarShowing) {
                        calendarShowing = true;
                        calendarDialog = CalendarPickerDialog.newInstance();
                        calendarDialog.rangeListener = (picker, start, end) -> onMultiRangeSelected(picker, start, end);
                        calendarDialog.multiDateListener = dates -> onMultiDatesSelected(dates);
                        calendarDialog.dateListener = new EndDateListener(OrderSearchFragment.this);
                        calendarDialog.dismissListener = () -> calendarShowing = false;
                        if (getFragmentManager() != null)
                            calendarDialog.show(getFragmentManager(), null);
                    }
                }
            });

        if (backText != null)
            backText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });

        if (listView != null)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row makes it the adapter's selected position, then opens its
                    // detail unless the row's type field equals 1; a negative position skips both
                    // the lookup and the detail.
                    if (position != adapter.selectedPosition)
                        adapter.selectedPosition = position;

                    if (adapter.selectedPosition >= 0)
                        try {
                            Row row = (Row) adapter.getItem(adapter.selectedPosition);
                            if (row != null) {
                                int index = row.table.getFieldIndex("type");
                                if (row.getInt(index) != 1)
                                    showOrderDetail(row);
                            }
                        } catch (RuntimeException ex) {
                            // A failure is logged together with the current sale type and shown to
                            // the user with the exception message.
                            SalesQueries.writeLog("双击订单明细出错", UserSession.currentSaleType.toString() + " 错误：" + ex.toString());
                            UiUtils.showMessage(activity, ValueHelper.newBuilder("对不起!出错了!").append(ex.getMessage()).toString(), new Object[0]);
                        }
                }
            });

        // Both date fields start as today's date.
        startDateText.setText(DateUtils.getTodayString());
        endDateText.setText(DateUtils.getTodayString());

        // Adding the footer before setAdapter makes ListView wrap the adapter, so a footer can be
        // added again later; it is removed right away so the list starts without it.
        footerView = LayoutInflater.from(activity).inflate(R.layout.no_more_data_footer_view, listView, false);
        listView.addFooterView(footerView, null, false);
        listView.setAdapter(adapter);
        listView.removeFooterView(footerView);
        listView.setOnItemLongClickListener(this::onItemLongClick);
        orderTypeGroup.setOnCheckedChangeListener(this::onOrderTypeChanged);

        // Both refresh layouts get the same settings and share one RefreshListener, so a pull on
        // the empty state is handled exactly like a pull on the list.
        listRefresh.setTargetScrollWithLayout(false);
        listRefresh.setDefaultCircleProgressColor(Color.RED);

        emptyRefresh.setTargetScrollWithLayout(false);
        emptyRefresh.setDefaultCircleProgressColor(Color.RED);

        RefreshListener pullRefreshListener = new RefreshListener(this);
        listRefresh.setOnPullRefreshListener(pullRefreshListener);
        emptyRefresh.setOnPullRefreshListener(pullRefreshListener);

        // Only the list layout gets a load-more footer and a push listener; the empty layout
        // supports pull only.
        View loadView = ValueHelper.inflateLayoutFor(listRefresh, R.layout.system_information_load_more, null);
        listRefresh.setFooterView(loadView);
        listRefresh.setOnPushLoadMoreListener(new LoadMoreListener(this));

        // The customer name is shown only when customerId differs from the empty guid.
        if (customerId.compareTo(GuidHelper.emptyGuid()) != 0) {
            headerText.setText(AppConfig.getCustomerName());
        }

        d.t.JsonUtil.checkRadio(orderTypeGroup, 0);
        attachFocusListeners(new EditText[]{searchInput});

        // The hot-key view uses the same history type key that the clear handler writes, and a
        // tapped hot key goes to SearchResultListener.
        hotKeyView.setCommandKey("khcx_dd");
        hotKeyView.setHotKeyClickListener(new SearchResultListener(this));

        // Typed text reaches SearchTextWatcher with delayMillis set to 0; for non-empty text the
        // watcher reloads orders and hides the hot-key panel.
        SearchTextWatcher watcher = new SearchTextWatcher(this);
        searchInput.delayMillis = 0;
        searchInput.delayListener = watcher;
        searchInput.setOnFocusChangeListener(this::onSearchFocusChanged);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // install this fragment's notifier while the views are being set up, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(presenter);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // The adapter is created before super.onCreate, so it already exists while the base class
        // runs its creation step.
        adapter = new OrderListAdapter2(activity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void editOrder(final Row obj) {
        // Runs the inherited editOrder on a background thread; any throwable is passed to the
        // thread's default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderSearchFragment.super.editOrder(obj);
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    @Override
    @Nullable
    public <T extends View> T internalFindViewById(@IdRes int id) {
        // Returns null before onCreateView and after onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void showOrderDetail(final Row row) {
        // Detail loading is moved to the background in the same way, under the task id
        // loadOrderDetailData.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("loadOrderDetailData", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderSearchFragment.super.showOrderDetail(row);
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the base class's view if it returns one and inflates fragment_order_search only
        // otherwise; in either case rootView must be set before onViewCreated fires the notifier.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_order_search, container, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops every view reference; listeners that outlive the view check clearIcon or
        // searchInput for null before touching them.
        super.onDestroyView();
        rootView = null;
        orderTypeGroup = null;
        listView = null;
        headerText = null;
        startDateText = null;
        endDateText = null;
        statisticsView = null;
        orderCountText = null;
        totalText = null;
        emptyRefresh = null;
        listRefresh = null;
        progressBar = null;
        backText = null;
        contentLayout = null;
        noPermissionLayout = null;
        noPermissionText = null;
        totalLabel = null;
        searchIcon = null;
        searchInput = null;
        clearIcon = null;
        hotKeyView = null;
        hotKeyLayout = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged now that rootView is set, which binds the views and listeners for
        // this view instance.
        presenter.notifyViewChanged(this);
    }
}
