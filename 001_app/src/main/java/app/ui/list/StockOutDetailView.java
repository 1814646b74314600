/*
 * Stock-out detail list item that attaches list_item_stock_out_detail to itself on the first
 * onFinishInflate and then binds the text and icon fields inherited from AccountSummaryRow.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class StockOutDetailView extends AccountSummaryRow
        implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public StockOutDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The static current notifier is swapped for this view's bus only while registering, so
        // onViewChanged is tied to this bus and other views keep theirs.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);

    }

    @Override
    public void onViewChanged(HasViews finder) {

        rowIdView = finder.internalFindViewById(R.id.textView_stockOut_rowID); //id
        customerNameView = finder.internalFindViewById(R.id.textView_stockOut_name);
        totalAmountView = finder.internalFindViewById(R.id.textView_stockOut_totalMoney);
        uploadedAmountView = finder.internalFindViewById(R.id.textView_stockOut_handOnMoney);
        receivableView = finder.internalFindViewById(R.id.textView_stockOut_arrears);
        availableBalanceView = finder.internalFindViewById(R.id.textView_stockOut_balance);
        cardAmountView = finder.internalFindViewById(R.id.textView_stockOut_payCard);
        discountView = finder.internalFindViewById(R.id.text_stockOut_preferential);
        remarkView = finder.internalFindViewById(R.id.textView_stockOut_remarks);
        // Field names here do not follow the ids, so match fields to views by id when editing,
        // e.g. hiddenView takes tv_ywycbje.
        hiddenView = finder.internalFindViewById(R.id.tv_ywycbje);
        hiddenView2 = finder.internalFindViewById(R.id.tv_ckdh);  // 用refNoView作为出库单号
        vipIcon = finder.internalFindViewById(R.id.iv_pzt_flag);

        // vipIcon and hiddenIcon come from iv_pzt_flag and tv_pzt_status; an id the layout lacks
        // leaves its field null.
        hiddenIcon = finder.internalFindViewById(R.id.tv_pzt_status);

    }

    @Override
    public  <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // inflated stops a second onFinishInflate from attaching the layout again; all fields are
        // set before super.onFinishInflate runs.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_stock_out_detail, this);
            this.bus.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }


}
