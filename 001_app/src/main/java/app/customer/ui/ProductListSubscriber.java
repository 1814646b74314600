/*
 * Turns an emitted value into a new list adapter for the RedFlushFragment it holds. onNext builds
 * a fresh adapter using the fragment's agreement config, fills it from a small one-column table,
 * attaches it to the fragment's recycler view and sets a listener that selects the second tab.
 * onSubscribe, onError and onComplete do nothing.
 */
package app.customer.ui;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Row;
import app.data.Table;
import app.adapter.MultiTypeRecyclerAdapter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ProductListSubscriber implements Observer {

    public final RedFlushFragment presenter;

    public ProductListSubscriber(RedFlushFragment presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(Object response) {
        // The value must be a Long, or this cast throws ClassCastException; the count is not used
        // after this line.
        Long count = (Long) response;
        presenter.adapter = new MultiTypeRecyclerAdapter();
        // A new adapter is made on every emission, so each value replaces the list shown.
        presenter.adapter.config = presenter.agreement;
        {
            // Builds a one-column "id" table whose four rows serve as both the adapter's data and
            // its item list.
            Table table = new Table();
            table.addField("id");
            Row row3 = table.newRow();
            row3.setInt("id", 1);
            table.addRow(row3);
            row3 = table.newRow();
            row3.setInt("id", 2);
            table.addRow(row3);
            row3 = table.newRow();
            row3.setInt("id", 2);
            table.addRow(row3);
            row3 = table.newRow();
            row3.setInt("id", 4);
            table.addRow(row3);
            DelayBindRecyclerView.RecyclerAdapter adapter = presenter.adapter;
            adapter.data = table;
            adapter.setItems(table.rows);
        }
        presenter.recyclerView.setAdapter(presenter.adapter);
        // The listener is set after the adapter is attached; when it fires, the fragment switches
        // to its second tab.
        presenter.adapter.listener = () -> presenter.selectSecondTab();
    }

    @Override
    public void onError(Throwable throwable) {

    }

    @Override
    public void onComplete() {

    }

}
