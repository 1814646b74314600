/*
 * Date-based reprint screen built on DailyReportFragment and bound through an AndroidAnnotations
 * notifier in the same order as the other generated fragments: onCreate registers on busRegistry,
 * onCreateView supplies rootView, and onViewCreated triggers onViewChanged. onViewChanged finds
 * the report list and date field and attaches a date picker, previous-day and next-day buttons, a
 * back title and item clicks that open a print preview. After a permission check it creates the
 * adapter, sets the date text to today and calls loadReports. Each date change moves the shared
 * calendar, rewrites the date text and reloads the reports.
 */
package app.customer.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;

import com.ixrilor.fenxiao.R;

import app.adapter.DateRecordAdapter;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.util.Calendar;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OrderPrintInfoFragment extends DailyReportFragment implements HasViews, OnViewChangedListener {
    public View rootView;

    public OrderPrintInfoFragment() {
        new HashMap<>();
    }

    /**
     * Returns null whenever rootView is unset, so every lookup in onViewChanged is guarded before
     * use.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_order_print_info is inflated only when the base class returns no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_print_info, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Invokes onViewChanged(this) through busRegistry once rootView exists.
        busRegistry.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        // Drops the view references after base teardown; onViewChanged assigns them again for the
        // next view.
        super.onDestroyView();
        this.rootView = null;
        this.reportList = null;
        this.dateInput = null;
    }

    public final OnViewChangedNotifier busRegistry = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment's notifier is the current one while the base class is created
        OnViewChangedNotifier defaultBus = OnViewChangedNotifier.replaceNotifier(this.busRegistry);

        // The listener must be registered while busRegistry is the current notifier, or
        // notifyViewChanged would not reach onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        super.onCreate(savedInstanceState);

        // Restores the notifier that was current before the swap.
        OnViewChangedNotifier.replaceNotifier(defaultBus);
    }

    @Override
    public void onViewChanged(HasViews rootContainer) {

        this.reportList = rootContainer.internalFindViewById(R.id.grid);
        this.dateInput = rootContainer.internalFindViewById(R.id.dtpDate);
        View prev = rootContainer.internalFindViewById(R.id.btnLeft);
        View next = rootContainer.internalFindViewById(R.id.btnRight);

        View v = rootContainer.internalFindViewById(R.id.textView_title_back);

        if (this.dateInput != null) {
            this.dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the calendar's current year, month and day;
                    // Calendar.MONTH and the picker's month are both zero-based, so onDateChanged
                    // gets a value it can use directly.
                    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            onDateChanged(view, year, month, dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            });
        }

        if (prev != null) {
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calendar.add carries across month and year boundaries, so stepping back from
                    // the first of a month lands on the last day of the previous month.
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    dateInput.setText(DateUtils.formatDate(calendar.getTime()));
                    loadReports();
                }
            });
        }
        if (next != null) {
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mirrors the previous-day button with +1, then rewrites the field and
                    // reloads.
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    dateInput.setText(DateUtils.formatDate(calendar.getTime()));
                    loadReports();
                }
            });
        }

        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The back title calls reloadData.
                    reloadData();
                }
            });
        }

        if (this.reportList != null) {
            this.reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Stores the tapped position and invalidates the adapter so the selection
                    // highlight is redrawn before the preview opens.
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetInvalidated();
                    UiHelper.showPrintPreview(getActivity(), adapter.getItem(position));
                }
            });
        }

        // The listeners above are attached first; without permission the function shows the
        // no-permission notice ("You do not have permission to reprint documents!") and returns
        // before any adapter exists or any reports load.
        if (!shouldShowNotice()) {
            UiHelper.showNoPermission("您没有单据补打的权限！", activity);
            return;
        }

        // A new adapter is created each time the view is bound.
        adapter = new DateRecordAdapter(getActivity());
        this.reportList.setAdapter(adapter);
        // The date text is set to today's string; the calendar itself is not reset here.
        this.dateInput.setText(DateUtils.getTodayString());
        loadReports();
    }
}
