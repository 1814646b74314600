/*
 * Builds stock-in bills from the per-tab order tables and submits them, emitting 1 on success.
 * Each non-empty table becomes one bill in presenter.selectedItemTag.goodsLines: up to four tables
 * in download-busy mode, each with its own party and target warehouse, otherwise up to two tables
 * into the normal warehouse. Offline the bills go to returnItems; online they go through
 * saveClyhsqOrder.
 */
package app.refund;

import app.config.UserSession;
import app.data.ResultSet;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.query.SaleOrderService;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;


import java.util.UUID;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

/**
 * 提交入库单
 */
public class SubmitStockOnSubscribe implements ObservableOnSubscribe<Integer> {
    public final ReturnOrderFragment presenter;
    public final ResultSet dbHelper;

    public SubmitStockOnSubscribe(ReturnOrderFragment presenter, ResultSet dbHelper) {
        this.presenter = presenter;
        this.dbHelper = dbHelper;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> subscriber) throws Exception {

        SaleOrderService saleService = new SaleOrderService();
        final UUID supplierId;
        UUID userId = GuidHelper.emptyGuid();
        /*入库*/
        UUID stockCangKuId = GuidHelper.emptyGuid();
        // Without this clear, every resubmission would append its bills to those from earlier
        // attempts.
        presenter.selectedItemTag.goodsLines.clear();
        if (UserSession.isDownloadBusy) {

            Bill2 thisModel;

            for (int i = 0; i < 4; i++) {

                switch (i) {
                    case 0:
                        // Table 0 takes its party and target from the ckid and rkckid extras of
                        // the first row of cartGroups table 0. If that table is empty, it falls
                        // back to the current and normal warehouses.
                        if (presenter.cartGroups.getTable(0).getRowCount() > 0) {
                            userId = (UUID)presenter.cartGroups.getTable(0).getRow(0).getExtra("ckid");
                            stockCangKuId = (UUID)presenter.cartGroups.getTable(0).getRow(0).getExtra("rkckid");
                        } else {
                            userId = presenter.currentWarehouseId;
                            stockCangKuId = presenter.normalWarehouseId;
                        }
                        break;
                    // Tables 1 to 3 use fixed session ids as the party: the company id into the
                    // normal warehouse, the salesman id into the handling warehouse, and the
                    // division id into the return warehouse.
                    case 1:
                        userId = UserSession.companyId;
                        stockCangKuId = presenter.normalWarehouseId;
                        break;
                    case 2:
                        userId = UserSession.salesmanId;
                        stockCangKuId = presenter.handleWarehouseId;
                        break;
                    case 3:
                        userId = UserSession.divisionId;
                        stockCangKuId = presenter.returnWarehouseId;
                        break;
                }
                final int orderIndex = i;
                // Empty tables produce no bill, so goodsLines may hold fewer entries than there
                // are tables, and its positions need not match the table indexes.
                if(dbHelper.getTable(orderIndex).getRowCount() > 0){
                // The note index i == 0 ? 1 : i makes tables 0 and 1 share tabNotes[1]: i=0 gives
                // 1, i=1 gives 1, i=2 gives 2. tabNotes[0] is never read.
                thisModel = saleService.buildTerminalOrder(
                        presenter.selectedItemTag.slotIds[i],
                        UserSession.currentAccountId,
                        stockCangKuId,
                            userId,
                            UserSession.warehouseId,
                            UserSession.salesmanGuid,
                            UserSession.userId,
                            UserSession.sessionKey,
                            dbHelper.getTable(orderIndex),
                        310,
                        presenter.tabNotes[i == 0 ? 1 : i],
                        presenter.selectedItemTag.id);
                presenter.selectedItemTag.goodsLines.add(thisModel);
                }

            }
        } else {
            // Outside busy mode only tables 0 and 1 are billed, both to the normal warehouse with
            // the company id as the party.
            supplierId = UserSession.companyId;
            Bill2 thisModel;
            for (int i = 0; i < 2; i++) {

                final int orderIndex = i;
                if(dbHelper.getTable(orderIndex).getRowCount() > 0) {
                    thisModel = saleService.buildTerminalOrder(
                            presenter.selectedItemTag.slotIds[i],
                            UserSession.currentAccountId,
                            presenter.normalWarehouseId,
                            supplierId,
                            UserSession.warehouseId,
                            UserSession.salesmanGuid,
                            UserSession.userId,
                            UserSession.sessionKey,
                            dbHelper.getTable(orderIndex),
                            310,
                            presenter.tabNotes[i == 0 ? 1 : i],
                            presenter.selectedItemTag.id);
                    // Only this branch records each bill's id in its table's extras under ckzbid.
                    dbHelper.getTable(orderIndex).extras.put("ckzbid", thisModel.id);
                    presenter.selectedItemTag.goodsLines.add(thisModel);
                }
            }
        }
        // Offline, success is reported as soon as returnItems returns, with no server response
        // involved.
        if (!DeviceUtils.isNetworkAvailable()) {
            saleService.returnItems( presenter.selectedItemTag);
            subscriber.onNext(1);
            subscriber.onComplete();
        } else {
            Settings2 response = saleService.saveClyhsqOrder(
                    presenter.selectedItemTag);
            // Only code 0 emits 1 and completes; any other code fails the stream with the response
            // name as the message.
            if(response.code ==0){
            subscriber.onNext(1);
            subscriber.onComplete();
            }
            else{
                subscriber.onError(new Exception(response.name));
            }
        }
    }
}
