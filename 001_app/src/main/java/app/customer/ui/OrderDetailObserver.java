/*
 * Handles a Table emitted on an RxJava stream for a GdzcImageFragment. An empty or null table
 * shows the owner's loading layout and marks imagesReady. A table with rows hides that layout,
 * stores the table and starts the slideshow. An error is shown as a message.
 */
package app.customer.ui;

import android.view.View;

import app.data.Table;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class OrderDetailObserver implements Observer {
    public final GdzcImageFragment owner;

    public OrderDetailObserver(GdzcImageFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onError(Throwable throwable) {
        UiHelper.showMessage(owner.activity, throwable.getMessage(), new Object[0]);
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(Object argument) {
        // Any emitted item other than a Table makes this cast throw.
        Table table = (Table) argument;
        if (table == null || table.rows.size() < 1) {
            owner.loadingLayout.setVisibility(View.VISIBLE);
            owner.imagesReady = true;
        } else {
            owner.loadingLayout.setVisibility(View.GONE);
            GdzcImageFragment fragment = owner;
            fragment.dataTable = table;
            fragment.initSlideshow();
        }
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }
}
