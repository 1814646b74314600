/*
 * Binds a queried table to the fragment's price list. A table with rows is handed to the adapter
 * and the content group is shown; an empty table hides the group. Errors and completion do
 * nothing.
 */
package app.customer.ui;

import android.view.View;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class RecyclerBindObserver implements Observer<Table> {
    public final ProductImageFragment2 f;

    public RecyclerBindObserver(ProductImageFragment2 dialog) {
        f = dialog;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Table table) {
        // Zero rows only hides the group; the adapter keeps whatever data it held before.
        if (table.getRowCount()>0){
            DelayBindRecyclerView.RecyclerAdapter adapter = f.priceAdapter;
            adapter.data = table;
            adapter.setItems(table.rows);
            f.contentGroup.setVisibility(View.VISIBLE);
        }else
            f.contentGroup.setVisibility(View.GONE);
    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onComplete() {

    }
}
