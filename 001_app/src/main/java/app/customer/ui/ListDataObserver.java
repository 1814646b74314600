/*
 * Feeds Table results from an Rx stream into ProductImageFragment2. A table with rows replaces the
 * holder adapter's data and refreshes it, an empty table hides the image layout, and an error is
 * shown as a toast.
 */
package app.customer.ui;

import android.view.View;

import app.data.Table;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ListDataObserver implements Observer {
    public final ProductImageFragment2 owner;

    public ListDataObserver(ProductImageFragment2 owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onNext(Object data) {
        Table table = (Table)data;

        // A zero-row table hides imageLayout but does not clear the adapter's previous contents.
        if (table.getRowCount() > 0) {
            owner.holderAdapter.data = table;
            owner.holderAdapter.setItems(table.rows);
            owner.holderAdapter.notifyDataSetChanged();
        }else {
            owner.imageLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable throwable) {
        UiHelper.showToast(throwable.getMessage());
    }
}
