/*
 * Handles a tap on the second-level category list. It marks the tapped adapter position as
 * selected, redraws the list, and reloads customers through loadCustomers, which also records that
 * category as selected.
 */
package app.customer.archive;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;

public class SmallCategoryClickListener implements DelayBindRecyclerView.RecyclerAdapter.OnItemClickListener {

	@Override
	public void onItemClick(RecyclerView.ViewHolder holder) {
		Row row = ((CustomerChooseBaseFragment.CategoryItemView) holder.itemView).getDataRow();
		fragment.smallCategoryAdapter.selectedPosition = holder.getAdapterPosition();
		fragment.smallCategoryAdapter.notifyDataSetChanged();
        fragment.loadCustomers(row);
	}

	public SmallCategoryClickListener(CustomerChooseBaseFragment fragment) {
		this.fragment = fragment;
	}

	public final CustomerChooseBaseFragment fragment;
}
