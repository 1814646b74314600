/*
 * Shows a searchable list for a date range, with voice input, a persisted checkbox filter and a
 * detail screen for tapped rows. onCreate makes viewBinder the current notifier and registers this
 * object, so the notifyViewChanged call in onViewCreated runs onViewChanged. onViewChanged looks
 * up the views, wires the listeners and starts the first loadPage. The calendar and voice dialogs
 * report back through separate listener classes that write into this fragment's date fields and
 * search box.
 */
package app.receipt.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;


import app.adapter.MixedItemAdapter2;
import app.dialog.BaseFragment;
import app.data.Row;
import app.sales.SearchHistory;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.HotKeyView;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.PrefsUtils;

import java.util.HashMap;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class ReceiptSearchFragment extends SfkListFragment implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    public View rootView;

    /**
     * Binds the layout's views to fields, then wires click handlers, restores the saved state and
     * starts the first load.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {
        this.listView = (ListView) viewFinder.internalFindViewById(R.id.grid);
        this.emptyLayout = (ScrollView) viewFinder.internalFindViewById(R.id.llEmpty);
        this.startDateView = (TextView) viewFinder.internalFindViewById(R.id.startDate);
        this.endDateView = (TextView) viewFinder.internalFindViewById(R.id.overDate);
        this.showRedCheck = (CheckBox) viewFinder.internalFindViewById(R.id.chbHongChong);
        this.searchIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_search);
        this.searchEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.search_et_input);
        this.closeIcon = (ImageView) viewFinder.internalFindViewById(R.id.search_iv_delete);
        this.dataHelper = (HotKeyView) viewFinder.internalFindViewById(R.id.searchHotKeyView);
        this.filterPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.ll_search_layout);
        this.refreshLayout = (SuperSwipeRefreshLayout) viewFinder.internalFindViewById(R.id.ssr);

        final View searchBackgroundLayout = viewFinder.internalFindViewById(R.id.ll_search_background_layout);
        final View tv_speech = viewFinder.internalFindViewById(R.id.tv_speech);
        final View textView_title_back = viewFinder.internalFindViewById(R.id.textView_title_back);
        // The search icon opens both the search box and the filter panel; tapping the background
        // only closes the panel.
        if (this.searchIcon != null) {
            this.searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearchBox();
                    showFilterPanel();
                }
            });
        }
        if (searchBackgroundLayout != null) {
            searchBackgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideFilterPanel();
                }
            });
        }
        if (this.searchEdit != null) {
            this.searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterPanel();
                }
            });
        }

        if (this.closeIcon != null) {
            this.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A non-blank query is recorded in search history under the key khcx_sfk
                    // before clearing. When no record exists, a new row is inserted with use count
                    // 1; otherwise setCounterSum is applied with the existing count and 1. The box
                    // is then emptied and the list reloaded. A blank query instead collapses the
                    // search box back to the icon.
                    if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                        // 更新历史记录
                        SearchHistory history = ValueHelper.createCounter(searchEdit, "khcx_sfk");
                        if (history == null) {
                            UUID id = ValueHelper.currentUuid();
                            String name = ValueHelper.trimmedChangedText(searchEdit);
                            ContentValues rows = new ContentValues();
                            ValueHelper.putUuidValues(id, rows, "id", "lx", "khcx_sfk");
                            ValueHelper.putValuesWithTime(rows, "gjz", name, "gxsj");
                            rows.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", rows);
                        } else {
                            ValueHelper.setCounterSum(history.useCount, 1, history);
                        }
                        searchEdit.setText("");
                        queryText = "";
                        // 提交查询
                        loadPage();
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                        closeIcon.setVisibility(View.GONE);
                        hideFilterPanel();
                    }
                }
            });
        }
        if (tv_speech != null) {
            // 语音搜索入口
            tv_speech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The voice dialog opens only when requestAudioPermission returns true;
                    // recognised text is routed through VoiceResultListener into the search box.
                    if (activity.requestAudioPermission()) {
                        VoiceInputDialog fragment = VoiceInputDialog.newInstance();
                        String[] labels = new String[]{"\u6211\u5728\u503e\u542c..."};
                        String[] hints = new String[]{"\u6211\u5728\u542c\uff0c\u8bd5\u7740\u8bf4...", "\u8bf7\u8bf4\u51fa\u95e8\u5e97\u7684\u540d\u79f0\uff0c\u5982..."};
                        String[] samples = new String[]{"\u67d0\u67d0\u8d85\u5e02", "\u67d0\u67d0\u6279\u53d1\u8d85\u5e02"};
                        fragment.labels = labels;
                        fragment.items = hints;
                        fragment.values = samples;
                        fragment.resultListener = new VoiceResultListener(ReceiptSearchFragment.this);
                        fragment.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (this.startDateView != null) {
            this.startDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // loading is set here, and while it stays true no second picker opens; this
                    // picker's dismiss callback is wired to onRefreshComplete.
                    if (!loading) {
                        loading = true;
                        calendarHolder = CalendarPickerDialog.newInstance();
                        calendarHolder.rangeListener = (calendarView, startTime, endTime) -> onCalendarRangeChanged(calendarView, startTime, endTime);
                        calendarHolder.multiDateSelectListener = dates -> onCalendarRangeChangedList(dates);
                        // Single-date picks go through StartDatePickerListener, which checks the
                        // date against the end field.
                        calendarHolder.dateSelectListener = new StartDatePickerListener(ReceiptSearchFragment.this);
                        calendarHolder.dismissListener = () -> onRefreshComplete();
                        calendarHolder.show(activity.getSupportFragmentManager(), null);
                    }
                }
            });
        }
        if (this.endDateView != null) {
            this.endDateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same guard as the start picker, but dismissal calls clearLoading
                    // and single picks go through EndDatePickerListener.
                    if (!loading) {
                        loading = true;
                        calendarHolder = CalendarPickerDialog.newInstance();
                        calendarHolder.rangeListener = (calendarView, startTime, endTime) -> onCalendarRangeSelected(calendarView, startTime, endTime);
                        calendarHolder.multiDateSelectListener = dates -> onCalendarRangeSelectedList(dates);
                        calendarHolder.dateSelectListener = new EndDatePickerListener(ReceiptSearchFragment.this);
                        calendarHolder.dismissListener = () -> clearLoading();
                        calendarHolder.show(activity.getSupportFragmentManager(), null);
                    }
                }
            });
        }
        if (textView_title_back != null) {
            textView_title_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }

        if (this.showRedCheck != null) {
            this.showRedCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Persists the checkbox state under sfkShowHC, which is read back with a
                    // default of true further down.
                    PrefsUtils.putBoolean2("sfkShowHC", showRedCheck.isChecked());
                }
            });
        }

        if (this.listView != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    MixedItemAdapter2 adapter = ReceiptSearchFragment.this.adapter;
                    // Only a change of position invalidates the adapter, so tapping the selected
                    // row again does not redraw.
                    if (position != adapter.selectedPosition) {
                        adapter.selectedPosition = position;
                        adapter.notifyDataSetInvalidated();
                    }
                    adapter = ReceiptSearchFragment.this.adapter;
                    if (adapter.selectedPosition >= 0) {
                        Row row = adapter.dataSet.getRow(adapter.selectedPosition);
                        int type = row.getInt(row.table.getFieldIndex("type"));
                        // Rows whose type field is 1 are only selected. Any other type opens
                        // RedReverseFragment, passing the row's KHID, both date strings and the
                        // checkbox state in a Message set as pendingData.
                        if (type != 1) {
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("customerID", row.getString(row.table.getFieldIndex("KHID")));
                            bundle.putString("startDate", startDateView.getText().toString());
                            bundle.putString("endDate", endDateView.getText().toString());
                            bundle.putBoolean("isShowRed", showRedCheck.isChecked());
                            msg.setData(bundle);

                            BaseFragment fragment = RedReverseFragment.newInstance();
                            fragment.pendingData = msg;
                            activity.showFragment(fragment, false);
                        }
                    }
                }
            });
        }
        // From here the list shows or hides emptyLayout according to whether the adapter is empty;
        // it starts out visible.
        this.listView.setAdapter(this.adapter);
        this.listView.setEmptyView(this.emptyLayout);
        this.emptyLayout.setVisibility(View.VISIBLE);

        // Pull-down and push-up gestures go to RefreshListener and LoadMoreListener, both holding
        // this fragment.
        this.refreshLayout.setOnPullRefreshListener(new RefreshListener(ReceiptSearchFragment.this));
        this.refreshLayout.setOnPushLoadMoreListener(new LoadMoreListener(ReceiptSearchFragment.this));

        // Both fields start at today, giving a single-day range for the first load.
        this.startDateView.setText(DateUtils.getTodayString());
        this.endDateView.setText(DateUtils.getTodayString());

        // Restored before loadPage; if this changes the box, the listener above writes the same
        // value back to the preferences.
        this.showRedCheck.setChecked(PrefsUtils.getBoolean2("sfkShowHC", true));

        this.loadPage();

        attachFocusListeners(new EditText[]{this.searchEdit});

        // The hot-key view shares the khcx_sfk key with the history rows written by the close
        // icon.
        dataHelper.setCommandKey("khcx_sfk");
        dataHelper.setHotKeyClickListener(new StatusTextListener(this));
        EditTextDelayOnChanged delayEdit = this.searchEdit;
        DelayedTextWatcher textListener = new DelayedTextWatcher(this);
        // Text edits reach DelayedTextWatcher through the edit field's delay listener, with a 500
        // ms delay.
        delayEdit.delayMillis = 500;
        delayEdit.delayListener = textListener;
        searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // rootView is null before onCreateView and after onDestroyView, so lookups at those times
        // return null instead of throwing.
        if (rootView == null) {
            return null;
        }
        View val = rootView.findViewById(resId);
        return (T) val;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fires the notification after the base class has handled the view, which runs
        // onViewChanged on this fragment.
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view supplied by the base class is kept; fragment_sfk_search is inflated only when it
        // returns none.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sfk_search, container, false);
        }
        return rootView;
    }

    // 释放资源
    @Override
    public void onDestroyView() {
        // Drops every view reference so the fragment keeps nothing from the destroyed hierarchy;
        // the next onViewChanged binds them again.
        super.onDestroyView();
        this.rootView = null;
        this.listView = null;
        this.emptyLayout = null;
        this.startDateView = null;
        this.endDateView = null;
        this.showRedCheck = null;
        this.searchIcon = null;
        this.searchEdit = null;
        this.closeIcon = null;
        this.dataHelper = null;
        this.filterPanel = null;
        this.refreshLayout = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，以便注册视图绑定回调
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity host = getActivity();
        // The adapter exists before any view is created, so onViewChanged can attach it to the
        // list.
        this.adapter = new MixedItemAdapter2(host, ReceiptSearchFragment.this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public ReceiptSearchFragment() {
        new HashMap<>();
    }
}
