/*
 * Keeps the owner's radio group in step with the recycler: each scroll sets scrolling, and each
 * scroll-state change clears it and checks the radio button for the first visible item.
 */
package app.customer.ui;

import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

 class RecyclerPageListener extends RecyclerView.OnScrollListener {
		private final RedFlushFragment owner;

		@Override
		public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			owner.scrolling = false;
			int index = owner.layoutManager.findFirstVisibleItemPosition();
			// Position 1 is skipped; a position p above 1 checks child p - 1 and position 0 checks
			// child 0, so position 3 checks the third button.
			if(index == 1){
				return;
			}
			if(owner.radioGroup != null) {
				RadioButton button = (RadioButton) owner.radioGroup.getChildAt(index > 0 ? index - 1 : index);
				if(owner.selectedRadioId != button.getId()){
					owner.selectedRadioId = button.getId();
					button.setChecked(true);
				}
			}
		}

		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			owner.scrolling = true;
		}

		RecyclerPageListener(RedFlushFragment redFlushFragment) {
			this.owner = redFlushFragment;
		}
	}
