/*
 * Binds an asset-category list row. The constructor registers this view as a listener on its
 * private notifier, and onFinishInflate inflates list_item_asset_category into the view the first
 * time it runs, then notifies. onViewChanged fills the inherited categoryName, countView, tipView
 * and clickTarget fields from the inflated children, so those fields stay unset by this class
 * until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class CategoryItemView9 extends CategoryItemView8 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public CategoryItemView9(Context context){
        super(context);
        OnViewChangedNotifier ori = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(ori);
    }

    @Override
    public void onViewChanged(HasViews holder) {
        categoryName = (TextView)holder.internalFindViewById(R.id.item_category_name);
        countView = (TextView)holder.internalFindViewById(R.id.item_category_number);
        tipView = (TextView)holder.internalFindViewById(R.id.item_category_tip);
        clickTarget = (TextView)holder.internalFindViewById(R.id.item_category_arrow);
    }

    @Override
    public <T extends View> T internalFindViewById(int holder) {
        return this.findViewById(holder);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second call, whether from the framework or from code, from inflating
        // the layout again and adding a duplicate set of children.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(this.getContext(), R.layout.list_item_asset_category, this);
            this.bus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
