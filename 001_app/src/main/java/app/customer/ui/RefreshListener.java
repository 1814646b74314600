/*
 * Pull-to-refresh listener for VisitReportFragment: a refresh resets the host's pageIndex to 1 and
 * queryDate to today's date string, then calls queryVisitRecords(2); pull-distance and enable
 * changes are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import app.util2.DateUtils;

public class RefreshListener implements SuperSwipeRefreshLayout.OnPullRefreshListener {
  public final VisitReportFragment host;

  public RefreshListener(final VisitReportFragment host) {
    this.host = host;
  }

  @Override
  public void onPullDistance(final int totalDistance) {
  }

  @Override
  public void onRefresh() {
    this.host.pageIndex = 1;
    this.host.queryDate = DateUtils.getTodayString();
    this.host.queryVisitRecords(2);
  }

  @Override
  public void onPullEnable(final boolean enable) {
  }
}
