/*
 * Product category list item that inflates its own layout and finds its text views through the
 * AndroidAnnotations view-change notifier. The constructor registers this view with the private
 * notifier binder2. onFinishInflate inflates the layout and then fires binder2, which calls back
 * onViewChanged. That callback looks up titleText, countText and hintView by id. The view fields
 * are therefore usable only after onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class CategoryItemView5 extends SelectableProductItem implements HasViews, OnViewChangedListener {
    
    public boolean inflated = false;
    public final OnViewChangedNotifier binder2 = new OnViewChangedNotifier();
    
    public CategoryItemView5(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // binder2 is made the current notifier for a moment, so the registration below lands on
        // binder2 alone. The previous notifier is then restored for any other views being built.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(binder2);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }
    
    @Override
    public void onViewChanged(HasViews views) {
        titleText = (TextView) views.internalFindViewById(R.id.tvName);
        countText = (TextView) views.internalFindViewById(R.id.tvVisitCount);
        hintView = (TextView) views.internalFindViewById(R.id.tvJeCount);
    }
    
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }
    
    @Override
    public void onFinishInflate() {
        // The inflated flag stops a second call from adding the layout again.
        // super.onFinishInflate still runs on every call.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_two, this);
            binder2.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
