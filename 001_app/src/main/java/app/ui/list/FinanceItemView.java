/*
 * Turns an UploadItemView into a finance line of an order by inflating its layout and filling the
 * inherited name, order number, amount and remark text fields. Construction registers the view on
 * its own notifier. The first onFinishInflate inflates and notifies, which runs onViewChanged to
 * find each view by id.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FinanceItemView extends UploadItemView
        implements HasViews, OnViewChangedListener {

    public boolean initialized = false;

    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    /**
     * Registration must happen before onFinishInflate, because notifyViewChanged only reaches
     * listeners already added to viewBinder.
     */
    public FinanceItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        OnViewChangedNotifier $viewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier($viewBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.nameView =
                (TextView) finder.internalFindViewById(R.id.tv_mc);
        this.orderNoView =
                (TextView) finder.internalFindViewById(R.id.tv_zbid);
        this.amountView =
                (TextView) finder.internalFindViewById(R.id.tv_je);
        this.remarkView =
                (TextView) finder.internalFindViewById(R.id.tv_bz);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Only the first call inflates; later calls go straight to the parent's onFinishInflate.
        if (!this.initialized) {
            this.initialized = true;
            LinearLayout.inflate(getContext(), R.layout.view_order_auxiliary_finance_item, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
