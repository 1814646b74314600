/*
 * Forwards a view click to the holder's item click listener, passing the holder along, and ignores
 * the click if no listener is set. The field is read at click time, so a listener assigned later
 * still applies.
 */
package app.dialog;

import android.view.View;

import com.ixrilor.android.control.DelayBindRecyclerView;

public class ItemClickListener implements View.OnClickListener {
	public final DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder item;

	public ItemClickListener(DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder item) {
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		if (this.item.clickListener != null) {
			this.item.clickListener.onItemClick(this.item);
		}
	}
}
