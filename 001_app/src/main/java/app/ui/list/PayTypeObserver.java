/*
 * Shows up to two hint entries from a loaded list on a SaleRowView2. Each entry is a SparseArray
 * whose key 1 holds the text and key 2 the tag. The first entry fills hintView, the second fills
 * subHintView, and any further entries are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.util.SparseArray;
import android.view.View;


import java.util.List;

public class PayTypeObserver implements Observer {
    public final SaleRowView2 owner;

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Object result) {
        List list = (List) result;
        // Nothing changes when infoLayout is null; an empty list hides both the info layout and
        // the secondary hint.
        if (this.owner.infoLayout != null) {
            if (list.size() <= 0) {
                this.owner.infoLayout.setVisibility(View.GONE);
                this.owner.subHintView.setVisibility(View.GONE);
                return;
            }
            this.owner.infoLayout.setVisibility(View.VISIBLE);
            this.owner.hintView.setText(((SparseArray) list.get(0)).get(1).toString());
            this.owner.hintView.setTag(((SparseArray) list.get(0)).get(2));
            // The secondary hint is shown for a second entry; with exactly one entry it is hidden.
            if (list.size() > 1) {
                this.owner.subHintView.setVisibility(View.VISIBLE);
                this.owner.subHintView.setText(((SparseArray) list.get(1)).get(1).toString());
                this.owner.subHintView.setTag(((SparseArray) list.get(1)).get(2));
            } else {
                this.owner.subHintView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Errors and completion are ignored, so the views keep whatever the last result set.
     */
    @Override
    public void onError(Throwable throwable) {
    }

    @Override
    public void onComplete() {
    }

    public PayTypeObserver(SaleRowView2 saleRowView) {
        this.owner = saleRowView;
    }
}
