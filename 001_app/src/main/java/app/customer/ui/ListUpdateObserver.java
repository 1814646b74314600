/*
 * RxJava observer that replaces the nearby list contents of CustomerListFragment2 with each
 * emitted Table's rows and redraws the list. Subscribe, complete and error events are ignored, so
 * a failed load leaves the previous rows shown.
 */
package app.customer.ui;

import android.widget.ArrayAdapter;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ListUpdateObserver implements Observer {
    public final CustomerListFragment2 customerListFragment2;

    @Override
    public void onNext(Object o) {
        // Every emission must be a Table; anything else throws ClassCastException here.
        Table table = (Table) o;
        ArrayAdapter adapter = this.customerListFragment2.nearbyAdapter;
        adapter.clear();
        adapter.addAll(table.rows);
        this.customerListFragment2.nearbyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(Throwable th) {
    }

    public ListUpdateObserver(CustomerListFragment2 customerListFragment2) {
        this.customerListFragment2 = customerListFragment2;
    }
}
