/*
 * Category row view for a stock-management list. On its first onFinishInflate it inflates
 * list_item_category_stock_manage into itself and then binds the name and expand text views
 * through its own androidannotations view-changed notifier.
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


public final class CategoryStockManageItemView extends CategoryItemView4 implements HasViews, OnViewChangedListener {

    // Init by constructor
    public final OnViewChangedNotifier binder;

    public CategoryStockManageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.binder = new OnViewChangedNotifier();

        // Register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier lastBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back makes listeners that other views register later go to
        // that notifier, not into this view's binder.
        OnViewChangedNotifier.replaceNotifier(lastBinder);
    }

    @Override
    public void onViewChanged(HasViews v) {
        this.categoryNameText = (TextView) v.internalFindViewById(R.id.tv_name);
        this.selectButton = (TextView) v.internalFindViewById(R.id.tv_expand);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // The flag makes inflation happen once, even if onFinishInflate is reached both by a
        // direct call and by the framework. The lookups in onViewChanged need the layout to be
        // inflated already.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_category_stock_manage, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
