/*
 * Builds a list item that inflates its layout and binds one name text view into a field inherited
 * from ProductNameItemView. The constructor registers the view with its own notifier.
 * onFinishInflate inflates the layout once and then fires the notifier, which runs onViewChanged.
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


public final class CategoryTwoStockView extends ProductNameItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier inflater = new OnViewChangedNotifier();

    /**
     * The static current notifier is replaced only for the registerOnViewChangedListener call and is restored immediately afterwards.
     */
    public CategoryTwoStockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        OnViewChangedNotifier oldBus = OnViewChangedNotifier.replaceNotifier(inflater);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(oldBus);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // The lookup searches the layout added by onFinishInflate.
        this.nameText = (TextView) viewFinder.internalFindViewById(R.id.tv_name);
    }

    @Override // HasViews
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // The flag stops a second inflate. The notify must follow the inflate so the name view
        // exists when onViewChanged runs.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_category_two_stock_manage, this);
            this.inflater.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
