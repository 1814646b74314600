/*
 * Handles push-to-load-more for the owner: each load raises pageIndex by one and queries visit
 * records with argument 1, while push distance and enable changes are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

 class RefreshListener2 implements SuperSwipeRefreshLayout.OnPushLoadMoreListener {
		private final VisitReportFragment owner;

		@Override
		public void onLoadMore() {
			owner.pageIndex++;
			owner.queryVisitRecords(1);
		}

		@Override
		public void onPushDistance(int dy) {
            
		}


        @Override
        public void onPushEnable(boolean enable) {
        }

        RefreshListener2(VisitReportFragment visitReportFragment) {
			this.owner = visitReportFragment;
		}
	}
