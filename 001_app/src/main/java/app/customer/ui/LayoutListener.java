/*
 * Once layout has real sizes, subtracts the map, panel and status heights from the owner's
 * retryCount and adds half the remainder to the locate icon's bottom padding.
 */
package app.customer.ui;

import android.view.ViewTreeObserver;

class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private final LocateFragment owner;

		@Override
		public void onGlobalLayout() {
			// Returning early keeps the listener registered until both views exist.
			if(owner.mapView == null||owner.locateIcon==null){
				return;
			}
			// Removed first so the padding is added only once; a remainder of 200 px adds 100 px.
			owner.mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			// 剩余高度，单位已是像素
			int businessHeightDp = (owner.retryCount - owner.mapView.getHeight()
					- owner.panel.getHeight() - owner.statusView.getHeight());

			// 设置mark的padding
			owner.locateIcon.setPadding(owner.locateIcon.getPaddingLeft(),
					owner.locateIcon.getPaddingTop(),
					owner.locateIcon.getPaddingRight(),
					owner.locateIcon.getPaddingBottom() + businessHeightDp / 2);
		}


		LayoutListener(LocateFragment locateFragment) {
			this.owner = locateFragment;
		}
	}
