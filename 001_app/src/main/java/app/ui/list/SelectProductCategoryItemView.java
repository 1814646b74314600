/*
 * A category row that inflates its own layout once and fills the inherited child view fields
 * through an AndroidAnnotations notifier. The constructor registers the view with its own
 * notifier. onFinishInflate inflates the layout into the view and then notifies, which calls
 * onViewChanged to look up the name, count, tip and expand views by id.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;


public final class SelectProductCategoryItemView
extends CategoryItemRow
implements HasViews, OnViewChangedListener {

    public SelectProductCategoryItemView(Context context) {
        super(context);
        // 临时替换当前通知器，注册本视图后恢复
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewInjector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();
    public boolean inflated = false;

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) this.findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        nameView = viewFinder.internalFindViewById(R.id.textProductName);
        countView = viewFinder.internalFindViewById(R.id.textProductNumber);
        tipView = viewFinder.internalFindViewById(R.id.tv_tip);
        clickView = viewFinder.internalFindViewById(R.id.tv_Expandable);
    }

    @Override
    public void onFinishInflate() {

        // The flag keeps the layout from being inflated twice if onFinishInflate is called more
        // than once.
        if(!this.inflated){
            this.inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_kcpd, this);
            viewInjector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
