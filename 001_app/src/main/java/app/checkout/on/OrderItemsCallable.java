package app.checkout.on;

import app.data.Row;
import app.net.Settings2;
import app.util2.DeliveryTask;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Background part of "撤销配送": asks the server for the current state of the order before its
 * delivery is cancelled.
 */
public class OrderItemsCallable implements ObservableOnSubscribe<Settings2> {
    public final DeliveryOrderFragment fragment;
    public final Row row;

    public OrderItemsCallable(DeliveryOrderFragment fragment, Row row) {
        this.fragment = fragment;
        this.row = row;
    }

    @Override
    public void subscribe(ObservableEmitter<Settings2> emitter) {
        Settings2 result = new DeliveryTask().buildSubmitResult(row);
        emitter.onNext(result);
        emitter.onComplete();
    }
}
