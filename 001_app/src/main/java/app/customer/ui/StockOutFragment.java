/*
 * Drives a stock-out listing made of several parts: a date range chosen through two calendar
 * dialogs, a search box with history and voice input, and a preference-backed option. Each status
 * label gets one StockOutChildFragment, paged under a tab layout. onViewChanged binds the views,
 * wires every listener and then builds the pager. It copies the start date, end date and option
 * into static fields of StockOutChildFragment that all pages share. The inherited isLoading flag
 * stops a second calendar dialog from opening until the dialog's dismiss listener runs
 * clearLoading or resetLoading.
 */
package app.customer.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.fragment.app.FragmentManager;

import com.ixrilor.fenxiao.R;

import app.adapter.ProductPagerAdapter;
import app.config.AppConfig;
import app.sales.SearchHistory;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.VoiceInputDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.PrefsUtils;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class StockOutFragment extends CalendarQueryFragment implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering for view binding
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        // Registration goes to binder because it was just made the current notifier; the previous
        // notifier is restored after super.onCreate.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public StockOutFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null outside the window between onCreateView and onDestroyView.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            // fragment_stock_out_detail is inflated only when the superclass returns no view.
            rootView = inflater.inflate(R.layout.fragment_stock_out_detail, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing every bound view reference after the view is destroyed lets the hierarchy be
        // freed while the fragment is kept.
        rootView = null;
        titleView = null;
        tabLayout = null;
        summaryView = null;
        countView = null;
        viewPager = null;
        filterCheckBox = null;
        arrowImage = null;
        searchEdit = null;
        iconImage = null;
        loadingHelper = null;
        calendarContainer = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Names do not match the layout ids: summaryView and countView are the start- and end-date
        // texts, arrowImage opens the search, iconImage clears or closes it, loadingHelper is the
        // hot-key view and calendarContainer is the search layout.
        titleView = finder.internalFindViewById(R.id.textView_title_back);
        tabLayout = finder.internalFindViewById(R.id.tab_layout);
        summaryView = finder.internalFindViewById(R.id.textView_date_start);
        countView = finder.internalFindViewById(R.id.textView_date_end);
        viewPager = finder.internalFindViewById(R.id.main_vp);
        filterCheckBox = finder.internalFindViewById(R.id.chbHongChong);
        arrowImage = finder.internalFindViewById(R.id.iv_search);

        searchEdit = finder.internalFindViewById(R.id.search_et_input);
        iconImage = finder.internalFindViewById(R.id.search_iv_delete);
        loadingHelper = finder.internalFindViewById(R.id.searchHotKeyView);
        calendarContainer = finder.internalFindViewById(R.id.ll_search_layout);
        View calendarBackgroundContainer = finder.internalFindViewById(R.id.ll_search_background_layout);
        View voiceView = finder.internalFindViewById(R.id.tv_speech);
        if (summaryView != null) {
            summaryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // isLoading is set before the dialog opens and cleared through the dismiss
                    // listener, so taps made while a dialog is up are ignored.
                    if (!isLoading) {
                        isLoading = true;
                        calendarPanel = CalendarPickerDialog.newInstance();
                        // The start-date dialog reports through onCalendarDatesChanged,
                        // onDatesChanged and DateRangeListener2; the end-date dialog below uses
                        // the Selected variants, DatePickListener and resetLoading instead.
                        calendarPanel.rangeListener = (first, second, third) -> onCalendarDatesChanged(first, second, third);
                        calendarPanel.multiDateListener = dates -> onDatesChanged(dates);
                        calendarPanel.dateListener = new DateRangeListener2(StockOutFragment.this);
                        calendarPanel.dismissListener = () -> clearLoading();
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            calendarPanel.show(fragmentManager, null);
                        }
                    }
                }
            });
        }
        if (countView != null) {
            countView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isLoading) {
                        isLoading = true;
                        calendarPanel = CalendarPickerDialog.newInstance();
                        calendarPanel.rangeListener = (first, second, third) -> onCalendarDatesSelected(first, second, third);
                        calendarPanel.multiDateListener = dates -> onDatesSelected(dates);
                        calendarPanel.dateListener = new DatePickListener(StockOutFragment.this);
                        calendarPanel.dismissListener = () -> resetLoading();
                        FragmentManager fragmentManager = getFragmentManager();
                        if (fragmentManager != null) {
                            calendarPanel.show(fragmentManager, null);
                        }
                    }
                }
            });
        }
        if (titleView != null) {
            titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        if (arrowImage != null) {
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening search reveals and focuses the edit field, swaps the search icon for
                    // the clear icon, shows the keyboard and calls showCalendar.
                    searchEdit.setVisibility(View.VISIBLE);
                    searchEdit.requestFocus();
                    arrowImage.setVisibility(View.GONE);
                    iconImage.setVisibility(View.VISIBLE);
                    showSoftKeyboard(searchEdit);
                    showCalendar();
                }
            });
        }
        if (calendarBackgroundContainer != null) {
            calendarBackgroundContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideCalendar();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCalendar();
                }
            });
        }
        if (iconImage != null) {
            iconImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the field holds text, the clear icon records it in search history and
                    // reruns the query with an empty keyword. When the field is empty, it
                    // collapses the search box back to the icon.
                    if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                        // If createCounter returns an existing entry, its useCount is passed to
                        // setCounterSum with 1. If it returns null, a new xs_searchHistory row is
                        // inserted with a fresh id, the lx key "khcx_dd", the trimmed keyword
                        // under gjz, the time under gxsj and sypl "1".
                        SearchHistory history = ValueHelper.createCounter(searchEdit, "khcx_dd");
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
                        searchEdit.setText("");
                        // requestId is the same object handed to every child page in the loop
                        // below.
                        sendDelayedQuery(requestId.toString(), "");
                    } else {
                        searchEdit.setVisibility(View.GONE);
                        arrowImage.setVisibility(View.VISIBLE);
                        iconImage.setVisibility(View.GONE);
                        hideCalendar();
                    }
                }
            });
        }
        if (voiceView != null) {
            voiceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Voice input opens only when requestAudioPermission returns true; the dialog
                    // shows fixed prompt and example strings, and its result goes to
                    // PopupDismissCallback.
                    if (activity.requestAudioPermission()) {
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        dialog.labels = new String[]{"我在倾听..."};
                        dialog.items = new String[]{"我在听，试着说...", "请说出门店的名称，如..."};
                        dialog.values = new String[]{"某某超市", "某某批发超市"};
                        dialog.resultCallback = new PopupDismissCallback(StockOutFragment.this);
                        dialog.show(getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        if (filterCheckBox != null) {
            filterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The new state is saved under "ckShowHC" and copied into the static
                    // includeXsHc shared by the pages, and then the pager adapter is told its data
                    // changed.
                    boolean newValue = filterCheckBox.isChecked();
                    PrefsUtils.putBoolean2("ckShowHC", newValue);
                    StockOutChildFragment.includeXsHc = newValue;
                    listAdapter.notifyDataSetChanged();
                }
            });
        }
        // Both dates start at today, and the pages' static startDate and endDate are read back
        // from these texts below, so the initial range covers a single day.
        summaryView.setText(DateUtils.getTodayString());
        countView.setText(DateUtils.getTodayString());
        listAdapter = new ProductPagerAdapter(getChildFragmentManager());
        // One child page is created per entry of AppConfig.statusLabels, with the loop index as
        // its orderType; all pages share requestId and start with an empty keyword.
        for (int i = 0; i < AppConfig.statusLabels.length; ++i) {
            StockOutChildFragment fragment = StockOutChildFragment.newInstance(activity);
            fragment.requestId = requestId;
            fragment.keyword = "";
            fragment.orderType = i;
            listAdapter.fragments.add(fragment);
        }
        boolean isHcVisible = PrefsUtils.getBooleanOrFalse("ckShowHC");
        // When the stored value is true, setChecked fires the listener above, which writes the
        // same value back and notifies listAdapter; listAdapter has already been created at that
        // point.
        filterCheckBox.setChecked(isHcVisible);
        StockOutChildFragment.startDate = summaryView.getText().toString();
        StockOutChildFragment.endDate = countView.getText().toString();
        StockOutChildFragment.includeXsHc = isHcVisible;
        viewPager.setAdapter(listAdapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(selectedTab);
        // The offscreen limit equals the page count, so every page stays alive once it has been
        // created.
        viewPager.setOffscreenPageLimit(listAdapter.getCount());
        // The search field gets the focus listeners, and the hot-key view uses the same "khcx_dd"
        // key as the history writes. Typed text goes to KeywordTextWatcher, with delayMillis set
        // to 0.
        attachFocusListeners(new EditText[]{searchEdit});
        loadingHelper.setCommandKey("khcx_dd");
        loadingHelper.setHotKeyClickListener(new LabelUpdateListener(this));
        KeywordTextWatcher textWatcher = new KeywordTextWatcher(this);
        searchEdit.delayMillis = 0;
        searchEdit.delayListener = textWatcher;
        searchEdit.setOnFocusChangeListener(this::onSearchFocusChange);
    }
}
