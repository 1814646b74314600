/*
 * Receives a bill reference from the short-link lookup and passes it to a new DeliveryController
 * built on the owning dashboard fragment's activity, showing a toast first when it is null.
 */
package app.customer.ui;

import app.config.DeliveryController;
import app.sales.BillReference;
import app.util2.UiHelper;

public class DashboardShortLinkCallback implements DeliveryController.ShortLinkCallback{

    public final SalesDashboardFragment owner;

    /**
     * 处理结果
     */
    @Override
    public void onResult(BillReference shortLink) {
        if (shortLink == null) {
            UiHelper.showToast("shortLink is null");
        }
        new DeliveryController(owner.activity).handleScanResult(shortLink);
    }

    public DashboardShortLinkCallback(SalesDashboardFragment owner) {
        this.owner = owner;
    }
}
