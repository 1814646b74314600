/*
 * Brand list item that inflates list_item_select_brand_category into itself once, then binds the
 * inherited name, quantity and received text fields and the quantity layout. A per-view notifier
 * links the steps: the constructor registers the view with it, and onFinishInflate inflates the
 * layout and then notifies, which runs onViewChanged.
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


/**
 * 品牌列表项
 */
public final class SelectBrandCategoryItemView extends PromotionRowView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SelectBrandCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Only the swapped-in binder receives the registration, and restoring the old value leaves
        // the static slot as other views left it.
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void onViewChanged(HasViews v) {
        this.nameText = (TextView) v.internalFindViewById(R.id.textView_brandName);
        // The quantity fields bind to the tv_debt_amount and ll_debt ids, and receivedText binds
        // to tv_debt_charge.
        this.quantityText = (TextView) v.internalFindViewById(R.id.tv_debt_amount);
        this.quantityLayout = (LinearLayout) v.internalFindViewById(R.id.ll_debt);
        this.receivedText = (TextView) v.internalFindViewById(R.id.tv_debt_charge);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_brand_category, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
