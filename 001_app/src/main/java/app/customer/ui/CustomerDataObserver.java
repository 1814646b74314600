package app.customer.ui;

import app.data.Table;

import g.a.f_2;
import g.a.i.Disposable;

/**
 * Receives the table for the agreement check images and hands its rows to imageData.
 */
public class CustomerDataObserver implements f_2 {
    public final AgreementCheckFragment owner;

    public CustomerDataObserver(AgreementCheckFragment owner) {
        this.owner = owner;
    }

    @Override
    public void a(Disposable disposable) {

    }

    @Override
    public void b(Object data) {
        Table table = (Table)data;

        // A null result leaves the current images unchanged; completion and errors are ignored.
        if (table != null) {
            owner.imageData.data = table;
            owner.imageData.setItems(table.rows);
        }
    }

    @Override
    public void a() {

    }

    @Override
    public void a(Throwable throwable) {

    }
}
