/*
 * On a successful void, shows a success toast and reloads StockOutChildFragment with
 * loadOnlineData(false); the progress value is ignored.
 */
package app.customer.ui;

import app.sales.query.SaleOrderService;
import app.util2.UiHelper;

public class VoidResultListener implements SaleOrderService.IntCallback {

        public final StockOutChildFragment StockOutChildFragment;

        @Override
        public void onProgress(final int progress) {
            String report = "作废成功。";
            UiHelper.showToast(report);
            StockOutChildFragment None = StockOutChildFragment;
            None.loadOnlineData(false);
        }

        public VoidResultListener(final StockOutChildFragment sender) {
            this.StockOutChildFragment = sender;
        }
}
