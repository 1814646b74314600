package app.checkout.on;

import app.data.Row;
import app.net.Settings2;
import app.util2.DeliveryTask;

import java.util.Date;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

/**
 * Background part of "择日配送": asks the server for the current state of the order (whether it
 * was re-assigned, cancelled or already delivered) before its delivery date is changed.
 */
public class RouteLoadCallable implements ObservableOnSubscribe<Settings2> {
    public final DeliveryOrderFragment fragment;
    public final Row row;
    public final Date date;

    public RouteLoadCallable(DeliveryOrderFragment fragment, Row row, Date date) {
        this.fragment = fragment;
        this.row = row;
        this.date = date;
    }

    @Override
    public void subscribe(ObservableEmitter<Settings2> emitter) {
        Settings2 result = new DeliveryTask().buildSubmitResult(row);
        emitter.onNext(result);
        emitter.onComplete();
    }
}
