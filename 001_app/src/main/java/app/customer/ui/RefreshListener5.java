/*
 * Pull-to-refresh listener that reloads its host fragment's report on each refresh. Pull-enable
 * and pull-distance events are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

     public class RefreshListener5 implements SuperSwipeRefreshLayout.OnPullRefreshListener {
        public final RefreshFragment host;

        public RefreshListener5(RefreshFragment host) {
            this.host = host;
        }


        //刷新时重新加载报表
        @Override
        public void onRefresh() {
            host.loadReport();
        }

        /**
         * Empty handlers, so enable changes and pull distance do not affect the report.
         */
        @Override
        public void onPullEnable(boolean enabled) {
        }

        @Override
        public void onPullDistance(int i) {

        }

    }
