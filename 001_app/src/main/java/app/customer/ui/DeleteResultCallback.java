/*
 * Handles the callback after a sale order is voided. It shows a success toast, reloads the host's
 * list from page one, then opens an edit fragment for the voided record. That fragment receives a
 * pipe-separated string made of a mode prefix, the record id and a trailing 1. The prefix depends
 * on the host's order type, the session's isDownloadBusy flag, and whether the bill's creator or
 * owner matches the session company or salesman.
 */
package app.customer.ui;

import app.dialog.BaseFragment;
import app.util2.UiHelper;
import app.sales.Bill2;
import app.sales.query.SaleOrderService;
import app.cargo.ui.BaseWarehouseFragment;
import app.refund.OrderEditFragment;
import app.config.UserSession;

import java.util.UUID;

public class DeleteResultCallback implements SaleOrderService.IntCallback {
    public final StockOutChildFragment host;
    public final UUID recordId;

    public DeleteResultCallback(StockOutChildFragment host, UUID recordId) {
        this.host = host;
        this.recordId = recordId;
    }

    @Override
    public void onProgress(int i) {
        String str;
        UiHelper.showToast("作废成功。");
        // Setting pageIndex back to 1 before loadOnlineData(false) makes the list reload from its
        // first page, so the voided record shows its new state.
        host.pageIndex = 1; host.loadOnlineData(false);
        Bill2 bill = Bill2.findById(recordId);
        BaseFragment barCodeListFragment;
        String format;
        // Order type 5 opens the warehouse fragment with prefix 0 or 1. Every other type opens the
        // order edit fragment with prefix 1, 2 or 3.
        if (host.orderType == 5) {
            barCodeListFragment = BaseWarehouseFragment.newInstance();
            if (!UserSession.isDownloadBusy) {
                str = "0|";
            } else if (bill.creatorId.equals(UserSession.companyId)) {
                str = "0|";
            } else {
                str = "1|";
            }
            // Example: prefix "0|" and record id X give "0|X|1".
            format = String.format("%s%s%s", str, recordId.toString(), "|1");
        } else {
            barCodeListFragment = OrderEditFragment.newInstance();
            if (!UserSession.isDownloadBusy) {
                str = "1|";
            } else if (bill.ownerId.equals(UserSession.companyId)) {
                str = "1|";
            } else if (bill.ownerId.equals(UserSession.salesmanId)) {
                str = "2|";
            } else {
                str = "3|";
            }
            format = String.format("%s%s%s", str, recordId.toString(), "|1");
        }
        // The string is stored on the new fragment before it is handed to showFragment.
        barCodeListFragment.pendingData = format;
        host.activity.showFragment(barCodeListFragment, false);
    }
}
