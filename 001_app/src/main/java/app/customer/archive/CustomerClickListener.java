/*
 * Handles a tap on a customer row. It gets the Customer for the tapped row, looking it up by id
 * only when the row's "khda" extra is empty and caching it there, and passes it to the hosting
 * activity's popFragment.
 */
package app.customer.archive;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;
import app.sales.Customer;

import java.util.UUID;

public class CustomerClickListener implements DelayBindRecyclerView.RecyclerAdapter.OnItemClickListener {

	@Override
	public void onItemClick(RecyclerView.ViewHolder holder) {
		Row row = ((CustomerChooseBaseFragment.CustomerItemView) holder.itemView).getDataRow();
		Customer customer = null;
		if (row.getExtra("khda") != null) {
			customer = (Customer) row.getExtra("khda");
		} else {
			UUID id = row.getUuid(row.table.getFieldIndex("id"));
			customer = Customer.findById(id);
			row.extras.put("khda", customer);
		}
		fragment.activity.popFragment(true, customer, true);
	}

	public CustomerClickListener(CustomerChooseBaseFragment fragment) {
		this.fragment = fragment;
	}

	public final CustomerChooseBaseFragment fragment;

}
