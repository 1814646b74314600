/*
 * AndroidAnnotations-style view that inflates a product layout into itself once and binds seven
 * text fields of ProductItemView3. The constructor registers the view with its own notifier.
 * onFinishInflate inflates and then fires that notifier, which calls onViewChanged with this view
 * as finder. The fields are therefore bound before the superclass's onFinishInflate runs.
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


/**
 * 商品展示
 *
 */
public final class ProductExhibitionView extends ProductItemView3
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    /**
     * Guards the inflate so the layout is added only once, even when onFinishInflate is called
     * more than once.
     */
    public boolean inflated = false;

    public ProductExhibitionView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // An id missing from the layout leaves its field null, because findViewById returns null.
        productNameView = finder.internalFindViewById(R.id.tvCPMC);
        productModelView = finder.internalFindViewById(R.id.tvGGXH);
        unitView = finder.internalFindViewById(R.id.tvDJ);
        conversionView = finder.internalFindViewById(R.id.tvCD);
        productionDateView = finder.internalFindViewById(R.id.tvSCRQ);
        shelfLifeView = finder.internalFindViewById(R.id.tvBZQ);
        stockView = finder.internalFindViewById(R.id.tvKC);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the type the caller assigns to must match the view with that id, or a
        // ClassCastException occurs at the assignment.
        return (T) this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_product_exhibition, this);
            injector.notifyViewChanged((HasViews) this);
        }
        // Runs on every call, after the fields are bound.
        super.onFinishInflate();
    }
}
