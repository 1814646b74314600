/*
 * Presents customer channel types in two lists: a header list of top types and a detail list
 * filled for the selected one. onCreate swaps in this class's view-change notifier while the base
 * initializes, then onViewCreated triggers onViewChanged. That method binds the views, wires
 * clicks and loads the types. The header adapter and detail adapter are also handed to the
 * base-class fields cardAdapter and adapter, so both classes drive the same lists. Picking a
 * detail row closes the fragment with the chosen type.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.R;

import app.adapter.ReplaceableListAdapter;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

public final class SelectCustomerFragment extends CustomerListFragment3
        implements HasViews, OnViewChangedListener {
    public java.util.UUID mCustomerId;
    public ReplaceableListAdapter mDetailAdapter;
    public ReplaceableListAdapter mHeaderAdapter;
    public android.widget.ListView mOrderDetailView;
    public android.widget.ListView mOrderHeaderView;

    public View rootView;
    public final OnViewChangedNotifier _plugins = new OnViewChangedNotifier();

    public SelectCustomerFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null once the view is destroyed, which is why onViewChanged null-checks each
        // view.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class's view is used when it supplies one. Otherwise this fragment's own layout
        // is inflated.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_customer_form, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are cleared so the fragment holds no destroyed views.
        rootView = null;
        mOrderHeaderView = null;
        mOrderDetailView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        _plugins.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews views) {
        mOrderHeaderView = views.internalFindViewById(R.id.lvCustomerCategory1);
        mOrderDetailView = views.internalFindViewById(R.id.lvCustomerCategory2);
        // the base class lists the types through its own names
        orderListView = mOrderHeaderView;
        detailListView = mOrderDetailView;
        View ks = views.internalFindViewById(R.id.textView_title_back);
        if (ks != null) {
            ks.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
        if (mOrderHeaderView != null) {
            mOrderHeaderView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Row item = (Row) mHeaderAdapter.getItem(position);
                    mCustomerId = item.getUuid(item.table.getFieldIndex("ID"));
                    mHeaderAdapter.selectedPosition = position;
                    // Invalidating the data set redraws every row, so the highlight moves to the
                    // new selection.
                    mHeaderAdapter.notifyDataSetInvalidated();

                    // The chosen type is copied into the base-class customerId before loadItems,
                    // which fills the detail list.
                    customerId = mCustomerId;
                    loadItems();
                }
            });
        }

        if (mOrderDetailView != null) {
            mOrderDetailView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (position >= 0) {
                        Row tempRow = (Row) mDetailAdapter.getItem(position);

                        mCustomerId = GuidHelper.emptyGuid();
                        GuidHelper.emptyGuid();

                        if (activity.getCurrentFocus() != null) {
                            UiHelper.hideKeyboardView(activity.getCurrentFocus());
                        }
                        // The builder gets "1|", then the row's id followed by "|", and then its
                        // lxmc. finishFragment receives the value appendFieldReturn gives.
                        StringBuilder builder = ValueHelper.newBuilder("1|");
                        ValueHelper.appendFieldWithSuffix(tempRow.table, "id", tempRow, builder, "|");
                        String customerType = ValueHelper.appendFieldReturn(tempRow.table, "lxmc", tempRow, builder);

                        activity.finishFragment(true, customerType, true);
                    }
                }
            });
        }

        title = "选择客户渠道类型";

        mCustomerId = GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();

        // Loads the child customer types of the empty GUID.
        Table tableMaster = SalesQueries.getChildCustomerTypes(GuidHelper.emptyGuid());

        Iterator<Row> it = tableMaster.rows.iterator();
        while (it.hasNext()) {
            Row temp = it.next();
            // Only the first row whose lxmc is "业务员" (salesperson) is removed, and the loop stops
            // there.
            if (ValueHelper.fieldEquals(temp.table, "lxmc", temp, "业务员")) {
                it.remove();
                break;
            }
        }
        // Selection is set to the first row before the rows are added. An empty table leaves
        // firstId as the empty GUID, which is then passed to loadItems.
        mHeaderAdapter.selectedPosition = 0;
        mHeaderAdapter.clear();
        mHeaderAdapter.addAll(tableMaster.rows);
        mOrderHeaderView.setAdapter(mHeaderAdapter);
        UUID firstId;
        if (mHeaderAdapter.getCount() > 0) {
            Row firstRow = (Row) mHeaderAdapter.getItem(0);
            firstId = firstRow.getUuid(firstRow.table.getFieldIndex("ID"));
        } else {
            firstId = GuidHelper.emptyGuid();
        }
        mCustomerId = firstId;

        customerId = mCustomerId;
        loadItems();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // While this notifier is current, registerOnViewChangedListener adds this fragment to
        // _plugins, so notifyViewChanged in onViewCreated reaches onViewChanged. The previous
        // notifier is restored at the end.
        OnViewChangedNotifier _parentPlugins = OnViewChangedNotifier.replaceNotifier(_plugins);

        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are created before super.onCreate, so the base class already sees them in
        // its adapter fields.
        mHeaderAdapter = new ReplaceableListAdapter(getActivity(),this);
        mDetailAdapter = new ReplaceableListAdapter(getActivity(),this);
        cardAdapter = mHeaderAdapter;
        adapter = mDetailAdapter;

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(_parentPlugins);
    }
}
