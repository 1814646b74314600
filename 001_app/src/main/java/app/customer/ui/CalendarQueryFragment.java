package app.customer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.calendarview.CalendarView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.net.Settings2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.adapter.ProductPagerAdapter;
import app.ui.list.HotKeyView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Future;

public class CalendarQueryFragment extends BaseFragment {
    public android.widget.TextView mSearchText;


    public UUID requestId = GuidHelper.emptyGuid();
    public boolean isLoading = false;
    public Future<Void> queryTask;
    public int selectedTab = 0;
    public CalendarPickerDialog calendarPanel = null;
    public HotKeyView loadingHelper;
    public ProductPagerAdapter listAdapter;

    public EditTextDelayOnChanged searchEdit;
    public CheckBox filterCheckBox;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    public TextView countView;
    public TextView summaryView;
    public ConstraintLayout calendarContainer;
    public ImageView arrowImage;
    public ImageView iconImage;
    public TextView titleView;

    public final void queryByDateRange(final Date startDate, final Date endDate) {
        if (queryTask != null && !queryTask.isDone() && !queryTask.isCancelled()) {
            queryTask.cancel(true);
        }
        queryTask = CurrentApplication.threadPool.submit(() -> {
            ArrayList array = new ArrayList();
            HashMap map = new HashMap();
            map.put("khid", AppConfig.getCustomerId().toString());
            map.put("yhid", UserSession.userId.toString());
            map.put("ksrq", DateUtils.formatDate(startDate));
            map.put("jsrq", DateUtils.formatDate(endDate));
            map.put("djlx", String.valueOf(AppConfig.statusCodes[viewPager.getCurrentItem()]));
            map.put("isXSHC", filterCheckBox.isChecked() ? "1" : "0");
            map.put("search", "");
            array.add(map);
            String data = d.t.JsonUtil.toJson(array);
            try {
                ArchiveDownloader api = new ArchiveDownloader();
                String encrypted = DesUtils.encrypt(data, DesUtils.KEY);
                Settings2 response = api.requestWithTimeout("query_xs_ckzb_rq_list", encrypted);
                ResultSet result;
                if (response.code == 0) {
                    result = response.source;
                } else {
                    result = SalesRepository.getDeliveryDates(
                            UserSession.salesmanGuid,
                            AppConfig.getCustomerId(),
                            AppConfig.statusCodes[viewPager.getCurrentItem()],
                            startDate,
                            endDate
                    );
                }
                if (result.getTableCount() > 0 && result.getTable(0).getRowCount() > 0) {
                    ResultSet fallback = result;
                    activity.runOnUiThread(() -> markCalendarDates(fallback.getTable(0)));
                }
            } catch (Exception e) {
                ResultSet fallback = SalesRepository.getDeliveryDates(
                        UserSession.salesmanGuid,
                        AppConfig.getCustomerId(),
                        AppConfig.statusCodes[viewPager.getCurrentItem()],
                        startDate,
                        endDate
                );
                if (fallback.getTableCount() > 0 && fallback.getTable(0).getRowCount() > 0) {
                    activity.runOnUiThread(() -> markCalendarDates(fallback.getTable(0)));
                }
            }
            return null;
        });
    }

    public static CalendarQueryFragment newInstance() {
        return new StockOutFragment();
    }

    public void onDatesSelected(List datesResultList) {
        this.queryByDateRange((Date) datesResultList.get(0), (Date) datesResultList.get(1));
    }

    public void onCalendarDatesSelected(CalendarView view, Date startDate, Date endDate) {
        this.queryByDateRange(startDate, endDate);
    }

    @Override
    public void onPreLoad() {
        Object pending = this.pendingData;
        if (!(pending instanceof Message) || ((Message) pending).what == 2) {
            ((StockOutChildFragment) this.listAdapter.getItem(this.selectedTab)).refreshListener.onRefresh();
        }
        this.pendingData = null;
    }

    public final void markCalendarDates(Table table) {
        ArrayList<Date> dates = new ArrayList<>();
        for (Row row : table.rows) {
            dates.add(row.getDate(row.table.getFieldIndex("rq")));
        }
        if (this.calendarPanel != null && this.calendarPanel.calendarView != null) {
            this.calendarPanel.calendarView.setMarkDates(dates);
        }
    }

    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 9) {
                Bundle data = msg.getData();
                CalendarQueryFragment host = CalendarQueryFragment.this;
                String customerId = data.getString("id");
                String customerName = data.getString("khmc");
                for (int i = 0; i < host.listAdapter.getCount(); i++) {
                    StockOutChildFragment child = (StockOutDetailFragment) host.listAdapter.getItem(i);
                    child.customerId = UUID.fromString(customerId);
                    child.customerName = customerName;
                }
                host.listAdapter.notifyDataSetChanged();
            }
        }
    };

    public final void sendDelayedQuery(String customerId, String customerName) {
        messageHandler.removeMessages(9);
        Message message = messageHandler.obtainMessage();
        message.what = 9;
        Bundle data = new Bundle();
        data.putString("id", customerId);
        data.putString("khmc", customerName);
        message.setData(data);
        messageHandler.sendMessageDelayed(message, 500L);
    }

    public void onDatesChanged(List datesResultList) {
        this.queryByDateRange((Date) datesResultList.get(0), (Date) datesResultList.get(1));
    }

    public void onCalendarDatesChanged(CalendarView view, Date startDate, Date endDate) {
        this.queryByDateRange(startDate, endDate);
    }

    public final void showCalendar() {
        this.loadingHelper.loadHotKeys();
        this.calendarContainer.setVisibility(View.VISIBLE);
    }

    public final void hideCalendar() {
        this.calendarContainer.setVisibility(View.GONE);
    }

    public void resetLoading() {
        this.isLoading = false;
    }

    public void clearLoading() {
        this.isLoading = false;
    }

    public void onSearchFocusChange(View view, boolean hasFocus) {
        if (this.searchEdit == null) {
            return;
        }
        if (hasFocus) {
            this.activity.onSearchFocused();
            if (ValueHelper.editTrimmedLength(this.searchEdit) <= 0) {
                showCalendar();
            }
        } else {
            hideCalendar();
        }
    }
}
