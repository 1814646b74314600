/*
 * Receives Table results from an Rx stream and puts each non-null table into the owning
 * AgreementCheckFragment's imageData, setting both its data reference and its item rows.
 */
package app.customer.ui;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class CustomerDataObserver implements Observer {
    public final AgreementCheckFragment owner;

    public CustomerDataObserver(AgreementCheckFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object data) {
        Table table = (Table)data;

        // A null emission leaves the current items unchanged; completion and errors are ignored.
        if (table != null) {
            owner.imageData.data = table;
            owner.imageData.setItems(table.rows);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable throwable) {

    }
}
