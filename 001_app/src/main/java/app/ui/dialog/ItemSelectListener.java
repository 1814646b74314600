/*
 * Handles a tap on a promotion row. It closes the owning ChooseCxDialog, then passes the Row held
 * by the tapped ChooseCxItemView to the dialog's listener, if one is set.
 */
package app.ui.dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

public class ItemSelectListener implements DelayBindRecyclerView.RecyclerAdapter.OnItemClickListener {

	public final ChooseCxDialog owner;

	public ItemSelectListener(ChooseCxDialog dlg) {
		this.owner = dlg;
	}

	@Override
	public void onItemClick(RecyclerView.ViewHolder holder) {
		ChooseCxDialog dlg = this.owner;
		dlg.dismiss();

		// itemView is always a ChooseCxItemView, because ChooseCxAdapter creates every holder with
		// one.
		ChooseCxDialog.ChooseCxItemView view = (ChooseCxDialog.ChooseCxItemView) holder.itemView;
		ChooseCxDialog.OnItemSelectedListener selectedListener = dlg.listener;
		if (selectedListener != null) {
			selectedListener.onItemSelected(view.item);
		}
	}
}
