/*
 * Binds a cash-search list row that is built in code. The constructor registers the view on its
 * own notifier. onFinishInflate inflates list_item_cash_search into the view once and fires that
 * notifier. onViewChanged then looks up the name and price text views and stores them in inherited
 * fields, so those fields are only set after onFinishInflate has run.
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


public final class CashSearchItemView2 extends PaymentItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public CashSearchItemView2(final Context context){
        super(context);
        // Swaps in this instance's notifier so the static register call below lands on bus, then
        // puts the previous notifier back.
        OnViewChangedNotifier ori = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(ori);
    }

    @Override
    public void onViewChanged(HasViews holder) {
        nameView = (TextView)holder.internalFindViewById(R.id.item_cashSearch_name_text);
        amountView = (TextView)holder.internalFindViewById(R.id.item_cashSearch_price);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // 填充布局.
            LinearLayout.inflate(this.getContext(), R.layout.list_item_cash_search, this);
            this.bus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
