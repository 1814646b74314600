/*
 * Sale-type list item that inflates item_view_saletype into itself once and binds the inherited
 * name, amount and formula text fields from it. The constructor registers the view with a per-view
 * notifier. onFinishInflate inflates the layout before firing that notifier, so onViewChanged can
 * find the children.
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
 *
 * 销售类型列表项
 */
public final class SaleTypeItemView extends SelectProductItemView3 implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SaleTypeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The previous current notifier is restored right after registering, so only this view's
        // binder holds the listener.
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
        this.nameView = (TextView) v.internalFindViewById(R.id.tv_sale_type_name);
        this.amountView = (TextView) v.internalFindViewById(R.id.tv_price);
        this.formulaView = (TextView) v.internalFindViewById(R.id.tv_price_info);
    }

    //endregion
    @Override
    public void onFinishInflate() {
        // The flag stops a second inflation if onFinishInflate runs again; super.onFinishInflate
        // is still called every time.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.item_view_saletype, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
