/*
 * Builds and saves the order for a vehicle goods request on a background subscription. Each of the
 * two tables in the data source that has rows becomes a Bill2 via SaleOrderService and is
 * collected in the fragment's draft bill; without a network the draft goes to returnItems,
 * otherwise it is sent with saveClyhsqOrder, whose result code decides between emitting 1 and
 * raising an error that SubmitObserver reports.
 */
package app.cargo.ui;

import app.config.UserSession;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.sales.Bill2;
import app.sales.query.SaleOrderService;
import app.util2.DeviceUtils;


import java.util.UUID;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

public class SubmitOrderSubscriber implements ObservableOnSubscribe<Integer> {

    public final CarOrderFragment activity;
    public final ResultSet dataSource;

    public SubmitOrderSubscriber(CarOrderFragment activity, ResultSet dataSource){
        this.activity = activity;
        this.dataSource = dataSource;
    }

    @Override
    public void subscribe(ObservableEmitter<Integer> emitter) throws Exception {
        SaleOrderService service = new SaleOrderService();
        // Clearing first means a repeated submission rebuilds the lines instead of adding to those
        // of an earlier attempt.
        activity.billDraft.goodsLines.clear();
        UUID salesman;
        UUID order;
        for (int i = 0; i < 2; i++) {
            // Table 0 is booked for the company id against orderUuid.
            salesman = UserSession.companyId;
            order = activity.orderUuid;
            // the second table is booked for the salesman against the deal order
            if (i == 1) {
                salesman = UserSession.salesmanId;
                order = activity.dealOrderUuid;
            }

            // An empty table is skipped, so the draft may end up with zero, one or two bills.
            final boolean withData = dataSource.getTable(i).getRowCount() > 0;
            if (withData) {
                final UUID warehouse = activity.billDraft.slotIds[i];
                final UUID currentAccountId = UserSession.currentAccountId;
                final UUID branchId = UserSession.warehouseId;
                final UUID salesmanId = UserSession.salesmanGuid;
                final UUID sessionId = UserSession.userId;
                final String token = UserSession.sessionKey;
                final Table table = dataSource.getTable(i);
                final int kind = 308;
                // The company argument is the current account id, not UserSession.companyId, which
                // goes in as the salesman for table 0.
                final UUID companyId = currentAccountId;
                final UUID param6Uuid = salesman;
                final UUID param67Uuid = order;
                final UUID param7Uuid = salesmanId;
                final String remarks = activity.remarks[i];
                final UUID sessionUuid = activity.billDraft.id;
                Bill2 saleForm = service.buildTerminalOrder(
                        warehouse,
                        companyId,
                        param6Uuid,
                        param67Uuid,
                        branchId,
                        param7Uuid,
                        sessionId,
                        token,
                        table,
                        kind,
                        remarks,
                        sessionUuid
                );
                Table dataTable = dataSource.getTable(i);
                // The table keeps the new bill's id under "ckzbid", recording which bill it
                // produced.
                dataTable.extras.put("ckzbid", saleForm.id);
                activity.billDraft.goodsLines.add(saleForm);
            }
        }
        if (!DeviceUtils.isNetworkAvailable()) {
            service.returnItems(activity.billDraft);
            emitter.onNext(1);
            emitter.onComplete();
        } else {
            Settings2 response = service.saveClyhsqOrder(activity.billDraft);
            // A code of 0 counts as success; any other code fails the submission with
            // response.name as the message, which SubmitObserver shows.
            if (response.code == 0) {
                int noError = 1;
                emitter.onNext(noError);
                emitter.onComplete();
            } else {
                Exception exception = new Exception(response.name);
                emitter.onError(exception);
            }
        }
    }
}
