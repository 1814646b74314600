/*
 * Detail list screen that wires its views through an AndroidAnnotations-style notifier. onCreate
 * makes this fragment's injector the current notifier, registers the fragment with it, creates the
 * selectable adapter, and then restores the previous notifier. onCreateView keeps the view
 * returned by the superclass, or else inflates fragment_sfk_detail. onViewCreated then fires the
 * injector, which calls onViewChanged. onViewChanged looks up the views, attaches the search,
 * print, close and list handlers, copies filters from a pendingData Message into inherited fields,
 * and calls loadList. onDestroyView clears the view references, so lookups return null until the
 * view is created again.
 */
package app.receipt.ui;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixrilor.fenxiao.R;

import app.adapter.SelectableArrayAdapter;
import app.customer.ui.PrinterFragment;
import app.customer.ui.SearchFragment;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;


import java.util.HashMap;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class SfkDetailFragment extends RedReverseFragment implements HasViews, OnViewChangedListener {
    /**
     * Holds the listeners registered while onCreate runs, and calls their onViewChanged when
     * notifyViewChanged fires in onViewCreated.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    /**
     * Root of this fragment's layout. It is null before onCreateView and after onDestroyView, and
     * internalFindViewById returns null while it is null.
     */
    public View rootView;


    /**
     * Runs on each view creation through the injector. Any lookup can return null, so each click
     * listener is attached only when its view was found.
     */
    @Override // OnViewChangedListener
    public void onViewChanged(HasViews hasViews) {
        this.listView = (ListView) hasViews.internalFindViewById(R.id.listView_collectMoney_detail);
        View searchTrigger = hasViews.internalFindViewById(R.id.btnSearch);
        View displayTrigger = hasViews.internalFindViewById(R.id.btnPrint);
        View closeTrigger = hasViews.internalFindViewById(R.id.textView_title_back);
        if (searchTrigger != null) {
            searchTrigger.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    SfkDetailFragment detailFragment = SfkDetailFragment.this;
                    detailFragment.activity.pushFragment(SearchFragment.newInstance(detailFragment.activity, "ppcx", detailFragment, 1), false);
                }
            });
        }
        if (displayTrigger != null) {
            displayTrigger.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    SfkDetailFragment detailFragment = SfkDetailFragment.this;
                    // isFastClick drops rapid repeat taps, so a burst of taps does not start
                    // several prints.
                    if (!UiHelper.isFastClick()) {
                        SelectableArrayAdapter listAdapter = detailFragment.adapter;
                        Row item = (Row) listAdapter.getItem(listAdapter.selectedPosition);
                        // Reads the printID field of the selected row by name and loads the
                        // printed-document rows stored for that id. Only the first of those rows
                        // is printed.
                        Table printTemplates = SalesQueries.loadPrintedDocument(item.getUuid(item.table.getFieldIndex("printID")));
                        if (printTemplates.getRowCount() > 0) {
                            UiHelper.startPrint(detailFragment.getActivity(), printTemplates.getRow(0));
                        } else {
                            // no print template yet: open the template screen
                            detailFragment.activity.pushFragment(PrinterFragment.newInstance(), true);
                        }
                    }
                }
            });
        }
        if (closeTrigger != null) {
            closeTrigger.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    SfkDetailFragment.this.activity.popFragment(true, "", true);
                }
            });
        }
        if (this.listView != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override // android.widget.AdapterView.OnItemClickListener
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only a change of selection invalidates the list, so tapping the already
                    // selected row again causes no redraw.
                    if (position != adapter.selectedPosition) {
                        adapter.selectedPosition = position;
                        adapter.notifyDataSetInvalidated();
                    }
                }
            });
        }
        // When pendingData is a Message, its bundle supplies the customer, the date range, the
        // isShowRed flag and, optionally, cqkdzbid. For any other pendingData these fields keep
        // their current values.
        if (pendingData instanceof Message) {
            Message msg = (Message) pendingData;
            Bundle data = msg.getData();
            this.customerId = ConvertUtils.parseUuid(data.getString("customerID"));
            this.startDate = DateUtils.parseDate(data.getString("startDate"));
            // endDate is stored one day after the date given in the bundle.
            this.endDate = DateUtils.addDays(DateUtils.parseDate(data.getString("endDate")), 1);
            this.includeSales = data.getBoolean("isShowRed");
            // Without the cqkdzbid key, reverseBillId keeps whatever value it already had.
            if (data.containsKey("cqkdzbid")) {
                this.reverseBillId = ConvertUtils.toUuid(data.getString("cqkdzbid"));
            }
        }
        // loadList is called on every view creation, whether or not pendingData held a Message.
        loadList();
        // Long press and tap go, by method reference, to the inherited showRedReverseMenu and
        // openDetail.
        this.listView.setOnItemLongClickListener(this::showRedReverseMenu);
        this.listView.setOnItemClickListener(this::openDetail);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The injector must become the current notifier before registerOnViewChangedListener, so
        // that this fragment registers with its own injector. The superclass onCreate also runs
        // while it is current.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity fragmentActivity = getActivity();
        this.adapter = new SelectableArrayAdapter(fragmentActivity, this);
        super.onCreate(savedInstanceState);
        // Puts the previous notifier back, so registrations made elsewhere afterwards do not land
        // in this fragment's injector.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public SfkDetailFragment() {
        new HashMap<>();
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int id) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return (T) view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass takes precedence, and fragment_sfk_detail is inflated
        // only when that view is null.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_sfk_detail, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these references makes internalFindViewById return null until the next
        // onCreateView.
        this.rootView = null;
        this.listView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged only now, after rootView is set, so its view lookups can succeed.
        this.injector.notifyViewChanged(this);
    }
}
