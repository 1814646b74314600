/*
 * Handles a tap on the top-level category list: it marks the tapped position as selected, redraws
 * the list, and reloads the second-level categories, which in turn loads the customers of the
 * first one.
 */
package app.customer.archive;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;

public class BigCategoryClickListener implements DelayBindRecyclerView.RecyclerAdapter.OnItemClickListener {

	@Override
	public void onItemClick(RecyclerView.ViewHolder holder) {
		// The cast holds because CategoryAdapter builds every holder around a CategoryItemView.
		Row row = ((CustomerChooseBaseFragment.CategoryItemView) holder.itemView).getDataRow();
		fragment.bigCategoryAdapter.selectedPosition = holder.getAdapterPosition();
        fragment.bigCategoryAdapter.notifyDataSetChanged();
		fragment.loadSmallCategories(row);
	}

	public BigCategoryClickListener(CustomerChooseBaseFragment fragment) {
		this.fragment = fragment;
	}

	public final CustomerChooseBaseFragment fragment;
}
