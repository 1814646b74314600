/*
 * Shows up to two search remarks on a SaleRowView7 panel. Each item is a list of SparseArrays
 * whose key 1 holds display text and key 2 a tag. The first entry fills remarkText and the second
 * fills stockTipText. An empty list hides the whole extra area.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.util.SparseArray;
import android.view.View;


import java.util.List;

public class SearchResultObserver implements Observer {

    public final SaleRowView7 panel;

    public SearchResultObserver(SaleRowView7 panel) {
        this.panel = panel;
    }

    @Override
    public void onSubscribe(Disposable disposable) {

    }

    @Override
    public void onError(Throwable th) {

    }


    

    @Override
    public void onNext(Object T) {
        // The raw Observer means each item must be this list type, and each used entry must hold a
        // non-null value at key 1.
        List<SparseArray<Object>> remarkInfoList = (List<SparseArray<Object>>)T;
        // A panel without an extra layout ignores the results entirely.
        if (panel.extraLayout != null) {
            if (remarkInfoList.size() > 0) {
                panel.extraLayout.setVisibility(View.VISIBLE);
                panel.remarkText.setText(remarkInfoList.get(0).get(1).toString());
                panel.remarkText.setTag(remarkInfoList.get(0).get(2));


                // With only one entry, stockTipText keeps whatever visibility it had before.
                if (remarkInfoList.size() > 1) {
                    panel.stockTipText.setVisibility(View.VISIBLE);
                    panel.stockTipText.setText(remarkInfoList.get(1).get(1).toString());
                    panel.stockTipText.setTag(remarkInfoList.get(1).get(2));
                }
            }
            else {
                panel.extraLayout.setVisibility(View.GONE);
                panel.stockTipText.setVisibility(View.GONE);
            }
        }
    }

    

    

    @Override
    public void onComplete() {
    }
}
