/*
 * Two-list picker built on ShopSelectFragment: the first list shows customer types and the second
 * shows the store entries loaded for the selected type. Binding follows the AndroidAnnotations
 * order: onCreate creates both adapters and registers on busRegistry, onViewCreated triggers
 * onViewChanged, and onViewChanged attaches listeners, loads the types and calls loadStoreList for
 * the first one. Tapping a type stores its ID in uuid and reloads the stores. Tapping a store
 * builds a relation string from the store and the selected type and passes it to
 * activity.navigate.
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
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.util.HashMap;
import java.util.Iterator;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 选择客户类别列表
 */
public final class SelectCustomerTypeFragment extends ShopSelectFragment implements HasViews, OnViewChangedListener {
    public View rootView;

    public SelectCustomerTypeFragment() {
        new HashMap<>();
    }

    /**
     * Returns null while rootView is unset, so the lookups in onViewChanged are null-checked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // fragment_select_customer_type is inflated only when the base class returns no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_select_customer_type, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged(this) through busRegistry now that rootView exists.
        busRegistry.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        // Clears only the view references; the adapters created in onCreate remain and are reused
        // when the view is recreated.
        super.onDestroyView();
        this.rootView = null;
        this.listView = null;
        this.emptyListView = null;
    }

    public final OnViewChangedNotifier busRegistry = new OnViewChangedNotifier();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // this fragment's notifier is the current one while the base class is created
        // Swapped in only for the duration of base creation; the previous value is restored
        // afterwards so other fragments keep their own notifier.
        OnViewChangedNotifier defaultBus = OnViewChangedNotifier.replaceNotifier(this.busRegistry);

        // Registration goes to the current notifier, so it has to happen while busRegistry is
        // swapped in.
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Both adapters exist before super.onCreate runs, and so before onViewChanged uses them.
        this.adapter = new ReplaceableListAdapter(getActivity(), this);
        this.emptyAdapter = new ReplaceableListAdapter(getActivity(), this);

        super.onCreate(savedInstanceState);

        OnViewChangedNotifier.replaceNotifier(defaultBus);
    }

    @Override
    public void onViewChanged(HasViews rootContainer) {
        this.listView = rootContainer.internalFindViewById(R.id.lvCustomerCategory1);
        this.emptyListView = rootContainer.internalFindViewById(R.id.lvCustomerCategory2);

        View v = rootContainer.internalFindViewById(R.id.textView_title_back);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }

        if (this.listView != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped type's ID becomes uuid, and loadStoreList then fills the second
                    // list for that type.
                    Row row = (Row) adapter.getItem(position);
                    uuid = row.getUuid(row.table.getFieldIndex("ID"));

                    adapter.selectedPosition = position;
                    // Invalidating the adapter redraws the selection highlight at the new
                    // position.
                    adapter.notifyDataSetInvalidated();

                    loadStoreList();
                }
            });
        }

        if (this.emptyListView != null) {
            this.emptyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Negative positions are ignored before any adapter lookup.
                    if (position < 0) {
                        return;
                    }

                    Row storeRow = (Row) emptyAdapter.getItem(position);
                    // uuid is reset to the empty guid before the relation is built and navigation
                    // happens.
                    uuid = GuidHelper.emptyGuid();
                    GuidHelper.emptyGuid();

                    if (activity.getCurrentFocus() != null) {
                        UiHelper.hideKeyboardView(activity.getCurrentFocus());
                    }

                    // Navigation happens only when selectedPosition indexes an existing type row;
                    // for example, with 3 rows a selectedPosition of 3 skips it.
                    if (adapter.getCount() > adapter.selectedPosition) {
                        // The relation text starts with "0|" and is extended with the store row's
                        // id, the selected type's lxmc and the store row's lxmc, with "|" and "_"
                        // passed as suffixes; the finished string goes to navigate.
                        StringBuilder relationBuilder = ValueHelper.newBuilder("0|");
                        ValueHelper.appendFieldWithSuffix(storeRow.table, "id", storeRow, relationBuilder, "|");

                        Row customerRow = (Row) adapter.getItem(adapter.selectedPosition);
                        ValueHelper.appendFieldWithSuffix(customerRow.table, "lxmc", customerRow, relationBuilder, "_");
                        String relation = ValueHelper.appendFieldReturn(storeRow.table, "lxmc", storeRow, relationBuilder);

                        activity.navigate(true, relation, true);
                    }
                }
            });
        }

        title = "选择客户类别";
        uuid = GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();

        // The customer types are queried with the empty guid as argument.
        Table customerTypes = SalesRepository.getCustomerTypes(GuidHelper.emptyGuid());
        Iterator<Row> it = customerTypes.rows.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            // Only the first row whose lxmc equals "业务员" (salesman) is removed, because the loop
            // breaks after that removal.
            if (ValueHelper.fieldEquals(row.table, "lxmc", row, "业务员")) {
                it.remove();
                break;
            }
        }

        // The rows are sorted by lxmc and the selection reset to 0, so the highlighted row is the
        // same one that supplies uuid below.
        customerTypes = customerTypes.orderBy("lxmc");
        adapter.selectedPosition = 0;
        adapter.replaceItems(customerTypes);
        this.listView.setAdapter(adapter);
        // With no types, uuid stays the empty guid and loadStoreList still runs for it.
        if (adapter.getCount() > 0) {
            Row firstRow = (Row) adapter.getItem(0);
            this.uuid = firstRow.getUuid(firstRow.table.getFieldIndex("ID"));
        } else {
            this.uuid = GuidHelper.emptyGuid();
        }
        loadStoreList();
    }
}
