/*
 * Loads the customer types for uuid, sorted by lxmc, into emptyListView through emptyAdapter with
 * the first position selected. reloadData navigates back, and newInstance returns a
 * SelectCustomerTypeFragment.
 */
package app.customer.ui;

import android.widget.ListView;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.adapter.ReplaceableListAdapter;
import app.sales.query.SalesRepository;
import app.util2.GuidHelper;

import java.util.UUID;

public class ShopSelectFragment extends BaseFragment {
    public ListView listView;
    public ReplaceableListAdapter adapter;
    public ListView emptyListView;
    public ReplaceableListAdapter emptyAdapter;
    /**
     * Starts as the empty GUID, and the customer-type query uses it as its key.
     */
    public UUID uuid = GuidHelper.emptyGuid();

    @Override
    public void reloadData() {
        activity.goBack(false, null, true);
    }

    public ShopSelectFragment() {
        GuidHelper.emptyGuid();
    }

    /**
     * Returns a SelectCustomerTypeFragment, not a ShopSelectFragment.
     */
    public static SelectCustomerTypeFragment newInstance() {
        return new SelectCustomerTypeFragment();
    }


    public void loadStoreList() {
        Table  customerTypes = SalesRepository.getCustomerTypes(uuid);
        Table orderBy = customerTypes.orderBy("lxmc");
        // The selection is set to 0 before the items are replaced, so the first row is selected in
        // the new list.
        emptyAdapter.selectedPosition = 0;
        emptyAdapter.replaceItems(orderBy);
        emptyListView.setAdapter(emptyAdapter);
        if (emptyAdapter.getCount() > 0){
            Row firstRow = (Row) emptyAdapter.getItem(0);
            firstRow.getUuid(firstRow.table.getFieldIndex("ID"));
        } else {
            GuidHelper.emptyGuid();
        }
    }
}
