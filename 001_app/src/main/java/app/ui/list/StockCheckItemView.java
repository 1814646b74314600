/*
 * Stock-check list row that inflates its layout into itself once and binds the inherited product
 * name, count and tip fields by id. The constructor registers this view with its own notifier. The
 * first onFinishInflate inflates the layout and fires that notifier, which runs onViewChanged to
 * set the fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class StockCheckItemView extends PromotionItemView2 implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public StockCheckItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The global the current notifier is swapped to this view's binder for registration and restored
        // afterwards, so other views' binders are left as they were.
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Each field stays null if its id is absent from the inflated layout, so callers must
        // expect null.
        tvName = finder.internalFindViewById(R.id.textProductName);
        tvCount = finder.internalFindViewById(R.id.textProductNumber);
        // ivTip is bound to the tv_tip id; its type comes from the parent class's field
        // declaration.
        ivTip = finder.internalFindViewById(R.id.tv_tip);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run only on the first call. A repeated call would otherwise add a
        // second copy of the layout to this view.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_kcpd, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
