/*
 * Receipt record list item that inflates list_item_sfk_search into itself once and binds the
 * inherited index, customer name, amount and discount text fields. A per-view notifier ties the
 * steps together: the constructor registers the view with it. onFinishInflate inflates the layout
 * and then fires the notifier, so onViewChanged runs against the new children.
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
 * 收款记录表
 */
public final class SfkSearchItemView extends CustomerRowView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Installs this view's binder in the static current notifier slot only for the duration of registration,
     * then restores the previous one so other views keep their own binder.
     */
    public SfkSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
        // Every lookup goes through internalFindViewById, which searches this view's own children;
        // an id missing from the layout leaves its field null.
        this.indexText = (TextView) v.internalFindViewById(R.id.tvHH);
        this.customerNameText = (TextView) v.internalFindViewById(R.id.tvKHMC);
        this.amountText = (TextView) v.internalFindViewById(R.id.tvJE);
        this.discountText = (TextView) v.internalFindViewById(R.id.tvYHJE);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // The flag prevents a second inflation; super.onFinishInflate runs after binding on every
        // call.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_sfk_search, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
