/*
 * Shows a tabbed list whose rows carry warehouse ids; tapping a row opens
 * StocktakeWarehouseFragment for that warehouse. onViewChanged binds the tab group, list and empty
 * view, and wires the date-range dialog, reload button and item click. It then attaches the
 * adapter and tab listener and applies selectedTabIndex. Binding depends on the lifecycle order:
 * onCreate registers with binder, onCreateView sets rootView, onViewCreated fires the binding, and
 * onDestroyView releases the views.
 */
package app.stocktake;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;

import com.ixrilor.fenxiao.R;

import app.adapter.SimpleItemAdapter2;
import app.config.UserSession;
import app.data.Row;
import app.ui.dialog.DatePickerDialog2;
import app.ui.dialog.ShortcutDateDialog;
import app.util2.DateUtils;

import d.t.JsonUtil;

import java.util.HashMap;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class KcpdSearchFragment extends StocktakeRecordFragment implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    //可为null
    public View rootView;
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView sets rootView and after onDestroyView clears it.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，注册完成后恢复原来的
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        // The registration below reaches the notifier through the current notifier, so binder must be current
        // while it runs; the old value is put back afterwards.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity ctx = getActivity();
        // The adapter outlives views: it is made once per instance and re-attached to each new
        // list.
        adapter = new SimpleItemAdapter2(ctx, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public KcpdSearchFragment() {
        new HashMap<>();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releasing the view references means none outlives the destroyed layout; onViewChanged
        // rebinds them for the next view.
        rootView = null;
        super.tabGroup = null;
        super.listView = null;
        super.emptyView = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated here only if the inherited onCreateView returns null.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_kcpd_search, container, false);
        }
        return rootView;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs here because internalFindViewById(int) needs rootView, which is only set once onCreateView
        // returns.
        binder.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews binder) {// View Binding

        super.tabGroup = binder.internalFindViewById(R.id.rgTab);
        super.listView = binder.internalFindViewById(R.id.grid);
        super.emptyView = binder.internalFindViewById(R.id.llEmpty);

        View btnCalendar = binder.internalFindViewById(R.id.btnCalendar);
        // The view with id textView_title_back acts as the reload button.
        View btnSearch = binder.internalFindViewById(R.id.textView_title_back);
        if (btnCalendar != null) {
            btnCalendar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutDateDialog dialog = DatePickerDialog2.newInstance();
                    dialog.startDate = startDate;
                    // The dialog is given the day before the stored endDate, e.g. a stored end of
                    // the 11th is shown as the 10th; the dialog's picks go to setDateRange
                    // unchanged.
                    dialog.endDate = DateUtils.addDays(endDate, -1);
                    dialog.listener = (start, end) -> setDateRange(start, end);
                    dialog.show(getFragmentManager(), null);
                }
            });
        }
        if (btnSearch != null) {
            btnSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        if (super.listView != null) {
            super.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // selectedPosition follows the tap, so the row read below is always the tapped
                    // one.
                    if (position != adapter.selectedPosition) {
                        adapter.selectedPosition = position;
                    }

                    Row row = (Row) adapter.getItem(adapter.selectedPosition);
                    // The row's ID column is the warehouse id, and the checked tab's label becomes
                    // the warehouse name handed to the next screen.
                    UUID wayId = row.getUuid(row.table.getFieldIndex("ID"));
                    RadioButton radio2 = (RadioButton) activity.findViewById(tabGroup.getCheckedRadioButtonId());

                    StocktakeWarehouseFragment ft = StocktakeWarehouseFragment.newInstance();
                    ft.warehouseId = wayId;
                    String defaultWarehouseName = radio2.getText().toString();
                    ft.defaultWarehouseName = defaultWarehouseName;

                    activity.showFragment(ft, false);

                }
            });
        }

        // When UserSession.isDownloadBusy is false, the tabs are hidden and the first tab is
        // forced.
        if (UserSession.isDownloadBusy == false) {
            tabGroup.setVisibility(View.GONE);
            selectedTabIndex = 0;
        }

        // The empty view shows whenever the adapter has no rows.
        super.listView.setEmptyView(super.emptyView);
        super.listView.setAdapter(adapter);

        // The listener is attached before checkRadio applies selectedTabIndex, so any selection
        // change made there already reaches onTabChanged.
        tabGroup.setOnCheckedChangeListener(this::onTabChanged);
        JsonUtil.checkRadio(super.tabGroup, selectedTabIndex);


    }


}
