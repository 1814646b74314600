/*
 * Shows a price hint on a selectable product item when a BigDecimal arrives; subscription, errors
 * and completion are ignored.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import android.view.View;


import java.math.BigDecimal;

/**
 * 显示价格提示的观察者
 */
public class PriceObserver implements Observer {

    public final SelectableProductItem host;

    public PriceObserver(SelectableProductItem item) {
        host = item;
    }

    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onNext(Object value) {
        // A non-BigDecimal value fails this cast.
        BigDecimal value1 = (BigDecimal) value;
        // A zero price or a missing hintView leaves the hint as it was; it is not hidden here.
        if (host.hintView != null&&value1.compareTo(BigDecimal.ZERO)!=0) {
            host.hintView.setVisibility(View.VISIBLE);
            host.hintView.setText(value1.toPlainString());
        }
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onComplete() {
    }
}
