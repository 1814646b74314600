/*
 * An RxJava observer that shows up to two promotion entries in a SaleRowEditor2 panel. Each
 * emission is a list of SparseArray entries, where key 1 holds the label text and key 2 the value
 * kept as the view's tag. The first entry fills priceTipView inside priceRow, and the second fills
 * stockInfoView. Any further entries are not shown.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.util.SparseArray;
import android.view.View;


import java.util.List;

public class PromotionListObserver implements Observer {
    
    public final SaleRowEditor2 panel;
    
    public PromotionListObserver(SaleRowEditor2 panel) {
        this.panel = panel;
    }
    
    @Override
    public void onSubscribe(Disposable disposable) {
    
    }
    
    @Override
    public void onNext(Object o) {
        // The unchecked cast means every emission must be a list of this shape.
        List<SparseArray<Object>> promotionList = (List<SparseArray<Object>>) o;
        // If the panel has no priceRow, an emission changes nothing.
        if (panel.priceRow != null) {
            // An empty list hides the panel. With one item, the second label is hidden.
            if (promotionList.size() > 0) {
                panel.priceRow.setVisibility(View.VISIBLE);
                panel.priceTipView.setText(promotionList.get(0).get(1).toString());
                panel.priceTipView.setTag(promotionList.get(0).get(2));
                if (promotionList.size() > 1) {
                    panel.stockInfoView.setVisibility(View.VISIBLE);
                    panel.stockInfoView.setText(promotionList.get(1).get(1).toString());
                    panel.stockInfoView.setTag(promotionList.get(1).get(2));
                } else {
                    panel.stockInfoView.setVisibility(View.GONE);
                }
            } else {
                panel.priceRow.setVisibility(View.GONE);
                panel.stockInfoView.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * An error leaves the panel showing whatever it last displayed.
     */
    @Override
    public void onError(Throwable e) {
    
    }
    
    @Override
    public void onComplete() {
    
    }
}
