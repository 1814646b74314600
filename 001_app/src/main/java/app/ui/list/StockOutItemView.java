/*
 * Stock-out list row that inflates its detail layout once and binds its text and icon views into
 * the fields of SaleOrderItemView2. The constructor registers the row on its own notifier, with
 * the previous static notifier restored afterwards. The first onFinishInflate inflates the layout
 * and fires the notifier, and onViewChanged then looks up each child by id through
 * internalFindViewById.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class StockOutItemView extends SaleOrderItemView2 implements HasViews, OnViewChangedListener {

    /**
     * Starts false, so the first onFinishInflate does the inflation and any later call skips it.
     */
    public boolean inflated = false;

    public StockOutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register this view with the binder while it is the current notifier
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Restoring the previous notifier limits the registration to this instance's binder.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_stock_out_detail, this);
            // Binding has to follow inflation, because the ids looked up in onViewChanged exist
            // only once the layout has been added.
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews finder) {
        // Each field takes the view with the matching id. An id missing from the layout leaves its
        // field null.
        orderNoView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_rowID);
        customerNameView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_name);
        totalAmountView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_totalMoney);
        submittedAmountView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_handOnMoney);
        receivableAmountView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_arrears);
        balanceUsedView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_balance);
        cardAmountView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_payCard);
        discountView = (TextView) finder.internalFindViewById(R.id.text_stockOut_preferential);
        operatorView = (TextView) finder.internalFindViewById(R.id.textView_stockOut_remarks);
        contractAmountView = (TextView) finder.internalFindViewById(R.id.tv_ywycbje);
        orderTypeView = (TextView) finder.internalFindViewById(R.id.tv_ckdh);
        // The icon lookup is an ImageView, while the status next to it is a TextView, so the cast
        // types follow the layout's widgets.
        vipIconView = (ImageView) finder.internalFindViewById(R.id.iv_pzt_flag);
        voucherIconView = (TextView) finder.internalFindViewById(R.id.tv_pzt_status);

        // The audit status is looked up last, from its own id.
        auditStatusView = (TextView) finder.internalFindViewById(R.id.tvAudit);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

}
