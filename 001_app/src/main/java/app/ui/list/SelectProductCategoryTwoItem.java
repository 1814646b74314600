/*
 * List row built on PromotionItemView8 that inflates list_item_select_product_category_two_back
 * into itself and binds four text fields. The constructor registers the row with its own notifier
 * through registerViewListener. The first onFinishInflate inflates the layout and fires that
 * notifier so onViewChanged binds the fields, and the parent's onFinishInflate then runs with the
 * fields set.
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


public final class SelectProductCategoryTwoItem extends PromotionItemView8
        implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public boolean inflated = false;
    public SelectProductCategoryTwoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerViewListener();
    }

    private void registerViewListener() {
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // internalFindViewById passes straight through to findViewById, so an id missing from the
        // layout leaves its field null.
        this.nameText = ((TextView) finder.internalFindViewById(R.id.textProductName));
        this.countText = ((TextView) finder.internalFindViewById(R.id.textProductNumber));
        this.tipView = ((TextView) finder.internalFindViewById(R.id.tvAdd));
        this.extraText = ((TextView) finder.internalFindViewById(R.id.tv_tip));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override public void onFinishInflate() {
        // The inflated flag stops a repeated call from inflating a second copy of the layout and
        // binding again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_back, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
