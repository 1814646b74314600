/*
 * On subscription, emits the ReturnPlan whose id is the host's splitId and then completes.
 * getAgreement is called on the plan before it is emitted.
 */
package app.ui.list;

import app.sales.ReturnPlan;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

public class SalesRecordSubscriber implements ObservableOnSubscribe<ReturnPlan> {

    public final SaleRowEditor3 host;

    public SalesRecordSubscriber(SaleRowEditor3 host) {
        this.host = host;
    }

    @Override
    public void subscribe(ObservableEmitter<ReturnPlan> subscriber) {
        // 输出方法数据
        ReturnPlan data = ReturnPlan.findById(host.splitId);
        data.getAgreement();
        subscriber.onNext(data);
        subscriber.onComplete();
    }
}
