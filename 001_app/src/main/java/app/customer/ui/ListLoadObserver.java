/*
 * Receives a loaded table from an RxJava stream and updates the image fragment: a null or empty
 * table keeps the loading layout visible and sets imagesReady, otherwise the layout is hidden, the
 * table stored and the slideshow started; errors show their message.
 */
package app.customer.ui;

import android.view.View;
import app.data.Table;
import app.util2.UiUtils;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ListLoadObserver implements Observer {
    public final GdzcImageFragment presenter;

    public ListLoadObserver(GdzcImageFragment gdzcImageFragment) {
        this.presenter = gdzcImageFragment;
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(Object obj) {
        Table table = (Table) obj;
        // Null and zero-row tables take the same path, so initSlideshow only runs with at least
        // one row.
        if (table == null || table.rows.size() < 1) {
            this.presenter.loadingLayout.setVisibility(View.VISIBLE);
            this.presenter.imagesReady = true;
            return;
        }
        this.presenter.loadingLayout.setVisibility(View.GONE);
        this.presenter.dataTable = table;
        this.presenter.initSlideshow();
    }

    @Override
    public void onError(Throwable th) {
        UiUtils.showMessage(this.presenter.activity, th.getMessage(), new Object[0]);
    }
}
