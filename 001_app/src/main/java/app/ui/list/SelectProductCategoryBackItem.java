/*
 * List row built on ProductCountItemView that fills itself from
 * list_item_select_product_category_back and binds four text fields. The Context-only constructor
 * registers the row with its own notifier. onFinishInflate is the only place the layout is
 * inflated and that notifier is fired, so the fields stay unbound until it is called.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SelectProductCategoryBackItem extends ProductCountItemView
        implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public boolean inflated = false;
    public SelectProductCategoryBackItem(Context context) {
        super(context);
        registerViewListener();
    }

    private void registerViewListener() {
        // Making injector the current notifier only for the registration call ties onViewChanged
        // to this row's notifier, and the previous notifier is put back afterwards.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameText = ((TextView) finder.internalFindViewById(R.id.textProductName));
        this.countText = ((TextView) finder.internalFindViewById(R.id.textProductNumber));
        this.actionView = ((TextView) finder.internalFindViewById(R.id.tv_tip));
        this.tipText = ((TextView) finder.internalFindViewById(R.id.tv_Expandable));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_back, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
