/*
 * Fragment that lists the child customer types of the customer held in customerId, filling the
 * detail list through a replaceable adapter.
 */
package app.customer.ui;

import android.widget.ListView;

import app.adapter.ReplaceableListAdapter;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;

import java.util.UUID;

public class CustomerListFragment3 extends BaseFragment {

    public ListView orderListView;
    public ListView detailListView;
    public ReplaceableListAdapter cardAdapter;
    public ReplaceableListAdapter adapter;
    /**
     * Starts as the empty GUID until a caller assigns it, and loadItems queries with whatever
     * value it holds at that time.
     */
    public UUID customerId = GuidHelper.emptyGuid();

    public CustomerListFragment3() {
        GuidHelper.emptyGuid();
    }

	public static SelectCustomerFragment newInstance() {
		return new SelectCustomerFragment();
	}

    @Override
    public void reloadData() {
        // Reloading pops this fragment off the activity's stack rather than querying again.
        activity.popFragment(false, null, true);
    }

    public void loadItems() {
        // The selection is reset to the first row before the new items replace the old ones.
        this.adapter.selectedPosition = 0;
        Table customerTable = SalesQueries.getChildCustomerTypes(customerId);
        this.adapter.replaceItems(customerTable);
        // The adapter is assigned again after the replacement, which rebinds the detail list to
        // the refreshed rows.
        this.detailListView.setAdapter(this.adapter);
        UUID category;
        if (adapter.getCount() > 0) {
            Row categoryRow = (Row) this.adapter.getItem(0);
            category = categoryRow.getUuid(categoryRow.table.getFieldIndex("ID"));
        } else {
            category = GuidHelper.emptyGuid();
        }
    }
}
