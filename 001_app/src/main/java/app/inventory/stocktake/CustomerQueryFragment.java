/*
 * Shows the customer stocktake query list: it binds the order list, the date range fields, the
 * search box with history and voice input, and pull-to-refresh, then loads page 1 of order rows
 * through the inherited loadOrderRows. The groupByDay flag picks one of two setups: one starts
 * from today with the header shown, the other starts one month back with the query button shown. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, reloads the list after a
 * stocktake is submitted. View binding runs in onViewChanged, which the notifier fires from
 * onViewCreated once the layout has been inflated in onCreateView.
 */
package app.inventory.stocktake;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;

import app.adapter.MixedItemAdapter;
import app.config.AppConfig;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.SearchHistory;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class CustomerQueryFragment extends RedFlushOrderFragment implements HasViews, OnViewChangedListener {

    /**
     * Delivers the onViewChanged callback. onCreate installs it as the current notifier, and
     * onViewCreated fires it.
     */
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    /**
     * The root view from onCreateView. It is null before creation and after onDestroyView, and
     * internalFindViewById then returns null.
     */
    public View contentView;

    /**
     * Starts empty. onCreate adds the submit action before the receiver is registered with it.
     */
    public final IntentFilter submitFilter = ValueHelper.newEmptyIntentFilter();

    // After a stocktake has been submitted, close the entry screens and refresh the list.
    public final BroadcastReceiver submitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver acts only when groupByDay is false. It pops two fragments off the
            // activity, then resets pageIndex to 1 so the reload starts from the first page, not
            // the page reached by load-more.
            RedFlushOrderFragment fragment = CustomerQueryFragment.this;
            if (!fragment.groupByDay) {
                fragment.activity.popFragment(false, null, true);
                fragment.activity.popFragment(false, null, true);
                fragment.pageIndex = 1;
                fragment.loadOrderRows();
            }
        }
    };

    // Binds the views and listeners once the layout is available.
    @Override
    public void onViewChanged(HasViews views) {
        // Each lookup goes through internalFindViewById, so the fields stay null if contentView is
        // not set; the listener wiring below checks each view for null first.
        this.orderList = (ListView) views.internalFindViewById(R.id.grid);
        this.emptyView = (ScrollView) views.internalFindViewById(R.id.llEmpty);
        this.headerLayout = (LinearLayout) views.internalFindViewById(R.id.head);
        this.queryButton = (Button) views.internalFindViewById(R.id.btn_pd);
        this.startDateText = (TextView) views.internalFindViewById(R.id.tvStart);
        this.endDateText = (TextView) views.internalFindViewById(R.id.tvEnd);
        this.searchIcon = (ImageView) views.internalFindViewById(R.id.iv_search);
        this.searchEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.search_et_input);
        this.clearSearchIcon = (ImageView) views.internalFindViewById(R.id.search_iv_delete);
        this.searchBar = (HotKeyView) views.internalFindViewById(R.id.searchHotKeyView);
        this.filterPanel = (ConstraintLayout) views.internalFindViewById(R.id.ll_search_layout);
        this.backButton = (BackButton) views.internalFindViewById(R.id.textView_title_back);
        this.refreshLayout = (SuperSwipeRefreshLayout) views.internalFindViewById(R.id.ssr);
        View searchBackground = views.internalFindViewById(R.id.ll_search_background_layout);
        View speechView = views.internalFindViewById(R.id.tv_speech);
        if (this.queryButton != null) {
            this.queryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The query button opens the stocktake entry screen.
                    CustomerQueryFragment.this.openStocktakeEntry();
                }
            });
        }
        if (this.searchIcon != null) {
            this.searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the search icon opens the text input and then the filter panel.
                    CustomerQueryFragment.this.showSearchInput();
                    CustomerQueryFragment.this.showFilterPanel();
                }
            });
        }
        if (searchBackground != null) {
            searchBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the dimmed background outside the panel closes the filter panel.
                    CustomerQueryFragment.this.hideFilterPanel();
                }
            });
        }
        if (this.searchEdit != null) {
            this.searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerQueryFragment.this.showFilterPanel();
                }
            });
        }
        if (this.clearSearchIcon != null) {
            this.clearSearchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedFlushOrderFragment fragment = CustomerQueryFragment.this;
                    // The clear icon has two roles. With non-blank text it records the text in
                    // search history and clears the query; with blank text it collapses the search
                    // UI back to the icon.
                    if (ValueHelper.editTrimmedLength(fragment.searchEdit) > 0) {
                        // Remember the search text before clearing it.
                        SearchHistory history = ValueHelper.createCounter(fragment.searchEdit, "khcx_pd");
                        // A null result means the text has no history record under the key
                        // khcx_pd, so a new xs_searchHistory row is inserted with sypl set to 1.
                        // Otherwise the returned record's useCount is passed to setCounterSum with
                        // 1.
                        if (history == null) {
                            UUID uuid = ValueHelper.currentUuid();
                            String trim = ValueHelper.trimmedChangedText(fragment.searchEdit);
                            ContentValues contentValues = new ContentValues();
                            ValueHelper.putUuidValues(uuid, contentValues, "id", "lx", "khcx_pd");
                            ValueHelper.putValuesWithTime(contentValues, "gjz", trim, "gxsj");
                            contentValues.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", contentValues);
                        } else {
                            ValueHelper.setCounterSum(history.useCount, 1, history);
                        }
                        // The field and queryText are both emptied, and pageIndex is reset, so the
                        // reload lists all rows from page 1.
                        fragment.searchEdit.setText("");
                        fragment.queryText = "";
                        fragment.pageIndex = 1;
                        fragment.loadOrderRows();
                    } else {
                        // With nothing typed, the edit field and clear icon are hidden and the
                        // search icon is shown again.
                        fragment.searchEdit.setVisibility(View.GONE);
                        fragment.searchIcon.setVisibility(View.VISIBLE);
                        fragment.clearSearchIcon.setVisibility(View.GONE);
                        fragment.hideFilterPanel();
                    }
                }
            });
        }
        if (speechView != null) {
            speechView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog opens only when requestAudioPermission returns true. Recognised
                    // text is passed back through SelectionDialogListener on this fragment.
                    if (CustomerQueryFragment.this.activity.requestAudioPermission()) {
                        VoiceInputDialog voiceDialog = VoiceInputDialog.newInstance();
                        SelectionDialogListener voiceListener = new SelectionDialogListener(CustomerQueryFragment.this);
                        voiceDialog.labels = new String[]{"我在倾听..."};
                        voiceDialog.items = new String[]{"我在听，试着说...", "请说出门店的名称，如..."};
                        voiceDialog.values = new String[]{"某某超市", "某某批发超市"};
                        voiceDialog.resultCallback = voiceListener;
                        voiceDialog.show(CustomerQueryFragment.this.getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (this.startDateText != null) {
            this.startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedFlushOrderFragment fragment = CustomerQueryFragment.this;
                    // The loading flag blocks a second calendar dialog from repeated taps while
                    // one is open. This dialog's dismiss listener calls clearRefreshFlag.
                    if (!fragment.loading) {
                        fragment.loading = true;
                        fragment.calendarDialog = CalendarPickerDialog.newInstance();
                        fragment.calendarDialog.rangeListener = (picker, start, end) -> fragment.onCalendarRangeChanged(picker, start, end);
                        fragment.calendarDialog.multiDateListener = selected -> fragment.onRangePicked(selected);
                        fragment.calendarDialog.dateListener = new StartDateRangeListener(fragment);
                        fragment.calendarDialog.dismissListener = () -> fragment.clearRefreshFlag();
                        fragment.calendarDialog.show(fragment.getFragmentManager(), null);
                    }
                }
            });
        }
        if (this.endDateText != null) {
            this.endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    RedFlushOrderFragment fragment = CustomerQueryFragment.this;
                    if (!fragment.loading) {
                        fragment.loading = true;
                        fragment.calendarDialog = CalendarPickerDialog.newInstance();
                        // The end-date dialog mirrors the start-date one but uses the confirm
                        // callbacks, EndDateRangeListener and clearLoadingFlag on dismiss.
                        fragment.calendarDialog.rangeListener = (picker, start, end) -> fragment.onCalendarRangeConfirmed(picker, start, end);
                        fragment.calendarDialog.multiDateListener = selected -> fragment.onRangeConfirmed(selected);
                        fragment.calendarDialog.dateListener = new EndDateRangeListener(fragment);
                        fragment.calendarDialog.dismissListener = () -> fragment.clearLoadingFlag();
                        fragment.calendarDialog.show(fragment.getFragmentManager(), null);
                    }
                }
            });
        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerQueryFragment.this.reloadData();
                }
            });
        }
        if (this.orderList != null) {
            this.orderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    CustomerQueryFragment fragment = CustomerQueryFragment.this;
                    // Selecting a different row moves selectedIndex and invalidates the adapter so
                    // the highlight redraws. Re-tapping the selected row skips this step but still
                    // opens the detail.
                    if (position != fragment.orderAdapter.selectedIndex) {
                        MixedItemAdapter mixedItemAdapter = fragment.orderAdapter;
                        mixedItemAdapter.selectedIndex = position;
                        mixedItemAdapter.notifyDataSetInvalidated();
                    }
                    MixedItemAdapter selectedAdapter = fragment.orderAdapter;
                    if (selectedAdapter.selectedIndex >= 0) {
                        Row row = selectedAdapter.rows.getRow(selectedAdapter.selectedIndex);
                        // Rows whose type field is 1 open nothing. Any other row pushes the screen
                        // from PickerFragment.newInstance with the row's ID UUID as pendingData.
                        if (row.getInt(row.table.getFieldIndex("type")) != 1) {
                            BaseFragment detailFragment = PickerFragment.newInstance();
                            detailFragment.pendingData = row.getUuid(row.table.getFieldIndex("ID"));
                            fragment.activity.pushFragment(detailFragment, false);
                        }
                    }
                }
            });
        }
        // Pull-down refresh and push-up load-more each get a listener bound to this fragment.
        this.refreshLayout.setOnPullRefreshListener(new RefreshListener(this));
        this.refreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(this));
        this.backButton.title.setText("客户盘点查询");
        // The end date always starts as today; only the start date depends on groupByDay.
        this.endDateText.setText(DateUtils.getTodayString());
        if (this.groupByDay) {
            this.startDateText.setText(DateUtils.getTodayString());
            this.headerLayout.setVisibility(View.VISIBLE);
            this.queryButton.setVisibility(View.GONE);
            // If the configured customer is the empty GUID, customerId stays empty and the
            // subtitle is blanked but kept visible; otherwise the configured customer's id and
            // name are used.
            if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                this.customerId = GuidHelper.emptyGuid();
                this.backButton.subtitle.setText("");
                this.backButton.subtitle.setVisibility(View.VISIBLE);
            } else {
                this.customerId = AppConfig.getCustomerId();
                this.backButton.setSubtitle(AppConfig.getCustomerName());
            }
        } else {
            TextView textView = this.startDateText;
            Date now = DateUtils.now();
            // The start date is one calendar month before now. Calendar clamps the day, so the
            // 31st following a 30-day month becomes the 30th of that month.
            Calendar instance = Calendar.getInstance();
            instance.setTime(now);
            instance.add(Calendar.MONTH, -1);
            textView.setText(DateUtils.formatDate(instance.getTime()));
            this.headerLayout.setVisibility(View.GONE);
            this.queryButton.setVisibility(View.VISIBLE);
            this.customerId = AppConfig.getCustomerId();
            this.backButton.setSubtitle(AppConfig.getCustomerName());
        }
        // This first load runs during view binding, so the list fills as soon as the screen
        // appears.
        this.pageIndex = 1;
        loadOrderRows();
        this.orderList.setOnItemLongClickListener(this::onOrderLongClick);
        attachFocusListeners(new EditText[]{this.searchEdit});
        // The hot-key view uses the same khcx_pd key that the clear icon writes into search
        // history.
        this.searchBar.setCommandKey("khcx_pd");
        this.searchBar.setHotKeyClickListener(new SearchTextListener(this));
        EditTextDelayOnChanged editTextDelayOnChanged = this.searchEdit;
        SearchDelayListener delayListener = new SearchDelayListener(this);
        // delayMillis sets the wait, in milliseconds, that this control applies before calling
        // SearchDelayListener after the text changes.
        editTextDelayOnChanged.delayMillis = 500;
        editTextDelayOnChanged.delayListener = delayListener;
        this.searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = this.contentView;
        // Returns null before onCreateView or after onDestroyView instead of failing.
        if (view == null) {
            return null;
        }
        return view.findViewById(id);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Make this fragment's notifier current while the base class is created.
        OnViewChangedNotifier notifier = this.viewChangedNotifier;
        // replaceNotifier returns the notifier that was current, and the last line restores it, so
        // the swap lasts only through this onCreate. The adapter is created before super.onCreate;
        // the receiver is registered after it.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        this.orderAdapter = new MixedItemAdapter(activity, this);
        // Must match the action that KhpdSaveFragment broadcasts after a save, or the list never
        // refreshes.
        this.submitFilter.addAction("action.ixrilor.khpd.submit");
        super.onCreate(bundle);
        getActivity().registerReceiver(this.submitReceiver, this.submitFilter);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A view supplied by the superclass takes precedence; fragment_order_list is inflated only
        // when it returns null.
        this.contentView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.contentView == null) {
            this.contentView = layoutInflater.inflate(R.layout.fragment_order_list, viewGroup, false);
        }
        return this.contentView;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives for the whole fragment,
        // not just its view.
        getActivity().unregisterReceiver(this.submitReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All view references are dropped with the view so they are not held past its lifetime.
        // They are rebound on the next onViewChanged.
        this.contentView = null;
        this.orderList = null;
        this.emptyView = null;
        this.headerLayout = null;
        this.queryButton = null;
        this.startDateText = null;
        this.endDateText = null;
        this.searchIcon = null;
        this.searchEdit = null;
        this.clearSearchIcon = null;
        this.searchBar = null;
        this.filterPanel = null;
        this.backButton = null;
        this.refreshLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fires onViewChanged, which binds views and starts the first load, only after the base
        // class has finished its own view setup.
        this.viewChangedNotifier.notifyViewChanged(this);
    }
}
