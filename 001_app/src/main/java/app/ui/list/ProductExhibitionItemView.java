/*
 * Category row for the product exhibition list. It inflates list_item_product_exhibition_category
 * once in onFinishInflate, after which the injector registered in the constructor calls
 * onViewChanged to fill nameText and tagText from the layout.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class ProductExhibitionItemView
        extends PromotionItemView5
        implements HasViews, OnViewChangedListener {
    /**
     * Keeps a second onFinishInflate from inflating the layout again.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductExhibitionItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        OnViewChangedNotifier tmpInjector = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(tmpInjector);
    }

    @Override
    public void onViewChanged(HasViews source) {
        nameText = (TextView) source.internalFindViewById(R.id.tvName);
        // tagText comes from the ivPhoto id, so that view must be a TextView for the cast to
        // succeed. A missing id leaves tagText null.
        tagText = (TextView) source.internalFindViewById(R.id.ivPhoto);
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_product_exhibition_category, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
