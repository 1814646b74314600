/*
 * Relays balance-allocation view events to a CardPayment host. A settled row's syppye amount is
 * allocated to its ppid, any amount change refreshes the swipe total, and an updated row reloads
 * that ppid's receivable history for the root customer.
 */
package app.checkout.on;

import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.ui.list.BalanceAllocationView;

import java.math.BigDecimal;
import java.util.UUID;
import app.checkout.en.CardPayment;

public class ProductActionListener implements BalanceAllocationView.RefreshListener {
    public final CardPayment host;

    public ProductActionListener(CardPayment host) {
        this.host = host;
    }

    @Override
    public void onAmountSettled(Row item) {
        BigDecimal newValue = item.getDecimal(item.table.getFieldIndex("syppye"), -1);
        host.allocateAmount(item.getUuid(item.table.getFieldIndex("ppid")), newValue);
    }

    @Override
    public void onAmountChanged(Row item, boolean isPointAdd) {
        host.refreshSwipeTotal();
    }

    @Override
    public void onItemUpdated(Row item, BalanceAllocationView view) {
        UUID ppid = item.getUuid(item.table.getFieldIndex("ppid"));
        Table batches = SalesQueries.getReceivableHistory(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()), ppid);
        // The fresh table replaces the cached entry in batchesById and is also given to the view,
        // so both hold the same table.
        host.batchesById.remove(ppid);
        host.batchesById.put(ppid, batches);
        view.batchInfo = batches;
    }
}
