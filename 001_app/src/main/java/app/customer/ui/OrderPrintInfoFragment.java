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

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class OrderPrintInfoFragment extends DailyReportFragment implements a, b {
    public View rootView;

    public OrderPrintInfoFragment() {
        new HashMap<>();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T b(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_order_print_info, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        busRegistry.a((a) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.reportList = null;
        this.dateInput = null;
    }

    public final c_2 busRegistry = new c_2();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment's notifier is the current one while the base class is created
        c_2 defaultBus = c_2.b;
        c_2.b = this.busRegistry;

        c_2.a((b) this);

        super.onCreate(savedInstanceState);

        c_2.b = defaultBus;
    }

    @Override
    public void a(a rootContainer) {

        this.reportList = rootContainer.b(R.id.grid);
        this.dateInput = rootContainer.b(R.id.dtpDate);
        View prev = rootContainer.b(R.id.btnLeft);
        View next = rootContainer.b(R.id.btnRight);

        View v = rootContainer.b(R.id.textView_title_back);

        if (this.dateInput != null) {
            this.dateInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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
                    // The date steps back one day; Calendar rolls over month and year boundaries.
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
                    reloadData();
                }
            });
        }

        if (this.reportList != null) {
            this.reportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Marks the row before the preview opens, so the list shows which record is
                    // being reprinted.
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetInvalidated();
                    UiHelper.showPrintPreview(getActivity(), adapter.getItem(position));
                }
            });
        }

        // Without reprint permission, the listeners are attached but no adapter is ever set, so
        // the list stays empty.
        if (!shouldShowNotice()) {
            UiHelper.showNoPermission("您没有单据补打的权限！", activity);
            return;
        }

        adapter = new DateRecordAdapter(getActivity());
        this.reportList.setAdapter(adapter);
        // The date field restarts at today, while calendar keeps whatever value the base class
        // gave it.
        this.dateInput.setText(DateUtils.getTodayString());
        loadReports();
    }
}
