/*
 * Shows the customer list with a review status added to each name, plus a summary count.
 * loadCustomerList fetches rows and rewrites each SPKH value in place according to ZT. It then
 * binds the rows to the list through the shared adapter and sets the summary text, so the view
 * fields and adapter must be assigned before it is called. Checking the matching radio button
 * opens a new fragment, and any hide or show change pops this one.
 */
package app.customer.ui;

import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.adapter.FormItemAdapter;
import app.sales.query.SalesQueries;


public class CustomerListFragment4 extends BaseFragment {

    public RadioGroup radioGroup;
    public ListView listView;
    public ScrollView emptyView;
    public TextView summaryText;

    public FormItemAdapter adapter;

    @Override
    public void onHiddenChanged(boolean hidden) {
        activity.popFragment(false, null, true);
    }

    public void loadCustomerList() {
        try {
            Table rows = SalesQueries.searchCustomers("");

            int pendingNum = 0;
            for (Row row : rows.rows) {
                // ZT values 0, 1 and 2 append pending, approved and rejected markers to the name,
                // and any other value leaves the name unchanged; for example ZT 1 with SPKH "A"
                // becomes "A(已审核)".
                switch (row.getInt(row.table.getFieldIndex("ZT"))) {
                    case 0:
                        String customerA = row.getString(row.table.getFieldIndex("SPKH"));
                        customerA += ("(待审核)");
                        row.values[row.table.getFieldIndex("SPKH")] = customerA;
                        break;
                    case 1:
                        String customer = row.getString(row.table.getFieldIndex("SPKH"));
                        customer += ("(已审核)");
                        // pendingNum counts only status-1 rows, which the summary reports as
                        // reviewed.
                        ++pendingNum;
                        row.values[row.table.getFieldIndex("SPKH")] = customer;
                        break;
                    case 2:
                        String customerC = row.getString(row.table.getFieldIndex("SPKH"));
                        customerC += ("(不通过)");
                        row.values[row.table.getFieldIndex("SPKH")] = customerC;
                        break;
                }
            }
            // load customer list
            adapter.clear();
            // The adapter is cleared first so rows from an earlier load are not shown twice.
            adapter.addAll(rows.rows);
            listView.setAdapter(adapter);
            // The empty view stands in for the list when no rows come back.
            listView.setEmptyView(emptyView);
            // set summary about customer list
            summaryText.setText("共计"+rows.getRowCount()+"条新增客户档案"+",已审核"+pendingNum+"条");
        } catch (RuntimeException ex) {
            // Only the text of the original exception is carried into the new one.
            throw new RuntimeException(ex.toString());
        }
    }

    public void onCategoryChecked(RadioGroup group, int checkedId) {
        if (checkedId == R.id.radio_add_yunkehu) {
            AddYunCustomerFragment frg=MapLocationFragment.newInstance();
            activity.showFragment(frg,true);
        }
    }
    public static AddCustomerFragment newInstance() {
        return new AddCustomerFragment();
    }

}
