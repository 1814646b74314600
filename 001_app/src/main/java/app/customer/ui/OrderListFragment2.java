/*
 * Binds the view fields of ReturnOrderFragment for the order list and wires up its interactions.
 * onCreate registers this fragment with binder and builds the adapter before super.onCreate.
 * onViewCreated fires binder, which calls onViewChanged. onViewChanged looks up the views and
 * attaches handlers for the two date fields, back, search, delete, voice input and row taps. It
 * then sets both dates to today, sets up the list footer, empty view and both refresh layouts,
 * runs the first search and hooks the delayed search-box listener. loadPage and revokeOrder run
 * their inherited work on a background executor, and onDestroyView clears the view fields.
 */
package app.customer.ui;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SingleLineZoomTextView;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.util2.DbUtils;
import app.util2.DateUtils;
import app.adapter.TypedRowAdapter2;
import app.sales.SearchHistory;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;
import app.data.Row;
import app.ui.list.HotKeyView;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderListFragment2 extends ReturnOrderFragment implements HasViews, OnViewChangedListener {
    /**
     * Holds this fragment as its listener from onCreate and is fired from onViewCreated.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each lookup goes through internalFindViewById and yields null when the id is not under
        // rootView.
        this.listView = (ListView) viewFinder.internalFindViewById(R.id.grid);
        this.scrollView = (ScrollView) viewFinder.internalFindViewById(R.id.llEmpty);
        this.refreshLayout = (SuperSwipeRefreshLayout) viewFinder.internalFindViewById(R.id.refreshLayout);
        this.emptyRefreshLayout = (SuperSwipeRefreshLayout) viewFinder.internalFindViewById(R.id.refreshLayoutEmpty);
        this.progressBar = (ProgressBar) viewFinder.internalFindViewById(R.id.pb);
        this.startDateText = (TextView) viewFinder.internalFindViewById(R.id.tvStart);
        this.endDateText = (TextView) viewFinder.internalFindViewById(R.id.tvEnd);
        this.countText = (SingleLineZoomTextView) viewFinder.internalFindViewById(R.id.bottom_info_order);
        this.totalText = (SingleLineZoomTextView) viewFinder.internalFindViewById(R.id.bottom_info_total);
        this.searchIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_search);
        this.searchEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.search_et_input);
        this.closeIcon = (ImageView) viewFinder.internalFindViewById(R.id.search_iv_delete);
        this.bottomController = (HotKeyView) viewFinder.internalFindViewById(R.id.searchHotKeyView);
        this.bottomLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.ll_search_layout);
        View backView = viewFinder.internalFindViewById(R.id.textView_title_back);
        View searchBackgroundView = viewFinder.internalFindViewById(R.id.ll_search_background_layout);
        View speechView = viewFinder.internalFindViewById(R.id.tv_speech);

        //开始日期选择
        if (startDateText != null) {
            // busy ignores taps while a picker is already open. It is set here and cleared through
            // the dialog's dismissListener.
            startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy) {
                        return;
                    }
                    busy = true;

                    // Each tap creates a new picker and stores it in calendarPanel, replacing the
                    // previous reference. The range, multi-date and single-date results go to the
                    // start-date handlers.
                    calendarPanel = CalendarPickerDialog.newInstance();
                    calendarPanel.rangeListener = (view1, start, end) -> onDateRangeSelected(view1, start, end);
                    calendarPanel.multiDateListener = dates -> onDateListSelected(dates);
                    calendarPanel.dateListener = new DateRangePickerListener(OrderListFragment2.this);
                    calendarPanel.dismissListener = () -> clearBusyState();

                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        // Without a FragmentManager the picker is not shown.
                        calendarPanel.show(fragmentManager, null);
                    }
                }
            });
        }
        //结束日期弹出选择框
        if (endDateText != null) {
            // Same flow as the start date, but with a separate set of range, multi-date,
            // single-date and dismiss callbacks.
            endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (busy){
                        return;
                    }
                    busy = true;

                    calendarPanel = CalendarPickerDialog.newInstance();
                    calendarPanel.rangeListener = (view1, start, end) -> onDateRangeChanged(view1, start, end);
                    calendarPanel.multiDateListener = dates -> onDateListChanged(dates);
                    calendarPanel.dateListener = new DateRangeListener(OrderListFragment2.this);
                    calendarPanel.dismissListener = () -> clearBusy();

                    FragmentManager fragmentManager = getFragmentManager();
                    if (fragmentManager != null) {
                        calendarPanel.show(fragmentManager, null);
                    }
                }
            });
        }
        //返回按钮
        if (backView != null) {
            // The back view calls the inherited reloadData.
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
        if (searchIcon != null) {
            // Expands the search box and shows the bottom bar in one tap.
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    expandSearch();
                    showBottomBar();
                }
            });
        }
        //重新隐藏底部的搜索按钮
        if (searchBackgroundView != null) {
            searchBackgroundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    hideBottomBar();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showBottomBar();
                }
            });
        }
        if (closeIcon != null) {
            // With non-blank text, the keyword is recorded in the search history under type
            // "khcx_dd", the box is cleared and search runs again. With blank text, the search box
            // collapses back to the icon and the bottom bar hides.
            closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The trimmed length is used, so text of only spaces takes the collapse
                    // branch.
                    if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                        SearchHistory history = ValueHelper.createCounter(searchEdit,"khcx_dd");
                        // A null history leads to a new xs_searchHistory row with id, type,
                        // keyword, time and a use count of "1"; otherwise the existing record's
                        // useCount goes up by 1.
                        if (history == null) {
                            UUID uuid = ValueHelper.currentUuid();
                            String text = ValueHelper.trimmedChangedText(searchEdit);
                            ContentValues values = new ContentValues();
                            ValueHelper.putUuidValues(uuid, values, "id", "lx", "khcx_dd");
                            ValueHelper.putValuesWithTime(values, "gjz", text, "gxsj");
                            values.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", values);
                        } else {
                            ValueHelper.setCounterSum(history.useCount, 1, history);
                        }
                        // The text is cleared before search() runs.
                        searchEdit.setText("");
                        search();
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        closeIcon.setVisibility(View.GONE);
                        hideBottomBar();
                    }
                }
            });
        }
        if (speechView != null) {
            speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    // The voice dialog opens only when requestAudioPermission returns true.
                    if (activity.requestAudioPermission()) {
                        VoiceInputDialog dlg = VoiceInputDialog.newInstance();
                        String[] listeningTexts = new String[]{"我在倾听..."};
                        String[] hintTexts = new String[]{"我在听，试着说...", "请说出门店的名称，如..."};
                        String[] exampleTexts = new String[]{"某某超市", "某某批发超市"};
                        // Three string arrays fill the dialog. The result goes to a
                        // StatusDialogListener, and the dialog is shown in the child
                        // FragmentManager under the tag "voice".
                        dlg.labels = listeningTexts;
                        dlg.items = hintTexts;
                        dlg.values = exampleTexts;
                        dlg.resultCallback = new StatusDialogListener(OrderListFragment2.this);
                        FragmentManager childManager = getChildFragmentManager();
                        dlg.show(childManager, "voice");
                    }
                }
            });
        }

        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The adapter is invalidated only when the tapped row differs from the current
                    // selection.
                    if (position != adapter.selectedPosition) {
                        adapter.selectedPosition = position;
                        adapter.notifyDataSetInvalidated();
                    }
                    int index = adapter.selectedPosition;
                    if (index >= 0) {
                        Row row = (Row) adapter.getItem(index);
                        if (row != null) {
                            // Rows whose "type" field is 1 do not open a detail page.
                            if (row.getInt(row.table.getFieldIndex("type")) == 1) {
                                return;
                            }
                            // The detail page gets the row's id and the adapter's table row at
                            // selectedPosition, which is the tapped row.
                            OrderReversalFragment detail = OrderReversalFragment.newInstance();
                            detail.orderId = row.getUuid(row.table.getFieldIndex("id"));
                            TypedRowAdapter2 listAdapter = adapter;
                            detail.orderRow = listAdapter.table.getRow(listAdapter.selectedPosition);
                            activity.pushFragment(detail, false);
                        }
                    }
                }
            });
        }

        //默认的日期为当日
        startDateText.setText(DateUtils.getTodayString());
        // Both dates start as today before the first search runs.
        endDateText.setText(DateUtils.getTodayString());

        //展示列表
        View inflate = LayoutInflater.from(activity).inflate(R.layout.no_more_data_footer_view, listView, false);
        // The footer is added before setAdapter, which makes ListView wrap the adapter for
        // footers. It is then removed straight away, so no footer shows at first.
        footerView = inflate;
        listView.addFooterView(inflate, null, false);
        listView.setAdapter(adapter);
        // scrollView is shown instead of the list while the adapter is empty.
        listView.setEmptyView(scrollView);
        listView.removeFooterView(footerView);
        // This fragment also handles long clicks on rows.
        listView.setOnItemLongClickListener(this);

        refreshLayout.setTargetScrollWithLayout(false);
        refreshLayout.setDefaultCircleProgressColor(Color.RED);
        emptyRefreshLayout.setTargetScrollWithLayout(false);
        emptyRefreshLayout.setDefaultCircleProgressColor(Color.RED);


        // One pull listener serves both layouts, so pulling from the empty state or from the list
        // triggers the same refresh. Load-more is attached to refreshLayout only.
        pullRefreshListener = new PullRefreshListener(this);
        refreshLayout.setOnPullRefreshListener(pullRefreshListener);
        emptyRefreshLayout.setOnPullRefreshListener(pullRefreshListener);
        View loadMoreView = ValueHelper.inflateLayoutFor(refreshLayout, R.layout.system_information_load_more, null);
        refreshLayout.setFooterView(loadMoreView);
        refreshLayout.setOnPushLoadMoreListener(new SearchRefreshListener(this));

        // The first search runs only after the dates, list and refresh layouts are set up.
        search();

        //搜索框关注事件
        attachFocusListeners(new EditText[]{searchEdit});

        //历史搜索关键字key
        bottomController.setCommandKey("khcx_dd");
        //热搜索key点击事件
        bottomController.setHotKeyClickListener(new HotKeyTextListener(OrderListFragment2.this));
        //搜索框数据变化时间结束后的监听
        EditTextDelayOnChanged delayEdit = this.searchEdit;
        // changeHandler fires 500 ms after the last edit instead of on every keystroke.
        EditTextChangeHandler changeHandler = new EditTextChangeHandler(this);
        delayEdit.delayMillis = 500;
        delayEdit.delayListener = changeHandler;
        //搜索框显示关键字列表的时候
        this.searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
    }

    /**
     * 重写了onCreate方法，在此方法中构造了adapter对象（TypedRowAdapter2 类型，列表存放对象）
     */
    @Override
    public void onCreate(Bundle bundle) {
        // 临时替换当前通知器，以便注册视图回调
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // The adapter exists before super.onCreate and before any view binding, since
        // onViewChanged hands it to the list.
        this.adapter = new TypedRowAdapter2(activity,this);
        super.onCreate(bundle);
        // Restores the previous notifier so registrations made by other classes go to it and not
        // to binder.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public OrderListFragment2() {
        new HashMap<>();
    }

    @Override
    public void loadPage(final boolean flag, final String text) {
        // Runs the inherited loadPage on a background thread with flag and text unchanged. Any
        // Throwable goes to the default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderListFragment2.super.loadPage(flag, text);
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(i);
    }

    @Override
    public void revokeOrder() {
        // Runs the inherited revokeOrder on a background thread, and any Throwable goes to the
        // default uncaught handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderListFragment2.super.revokeOrder();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // Uses the view from the superclass if it returns one; otherwise fragment_uc_order_list is
        // inflated.
        this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_uc_order_list, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These fields are assigned again by the next onViewChanged.
        this.rootView = null;
        this.listView = null;
        this.scrollView = null;
        this.refreshLayout = null;
        this.emptyRefreshLayout = null;
        this.progressBar = null;
        this.startDateText = null;
        this.endDateText = null;
        this.countText = null;
        this.totalText = null;
        this.searchIcon = null;
        this.searchEdit = null;
        this.closeIcon = null;
        this.bottomController = null;
        this.bottomLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after rootView is set, so every lookup in onViewChanged searches the new view.
        binder.notifyViewChanged((HasViews) this);
    }
}
