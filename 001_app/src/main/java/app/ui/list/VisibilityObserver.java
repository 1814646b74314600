package app.ui.list;

import android.view.View;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Receives the background promotion check of a SaleRowView7 row and shows the promotion tag when
 * the row's product takes part in a promotion.
 */
public class VisibilityObserver implements Observer {
    public final SaleRowView7 owner;

    public VisibilityObserver(SaleRowView7 owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object value) {
        // Only Boolean.TRUE shows the tag; false, null or any other value hides it.
        owner.promoTagText.setVisibility(Boolean.TRUE.equals(value) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
