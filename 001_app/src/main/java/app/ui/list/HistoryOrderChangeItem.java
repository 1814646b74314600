/*
 * Row view for a history order change list. It inflates its layout once when inflation finishes,
 * and its own OnViewChangedNotifier then assigns five inherited TextView fields from that layout.
 * It binds views only and attaches no listeners.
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


public final class HistoryOrderChangeItem extends ReturnItemView implements HasViews, OnViewChangedListener {

    /**
     * Set before inflating, so a second onFinishInflate call does not add the layout again.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_history_order_change_details, this);
            notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    /**
     * Makes notifier the current notifier for a moment, so registerOnViewChangedListener attaches
     * this view to it, then puts the prior notifier back.
     */
    public HistoryOrderChangeItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    @Override
    public <T extends View> T internalFindViewById(int i) {
        return (T) findViewById(i);
    }

    /**
     * The view IDs and field names do not line up one to one: remarkText takes the backGoods view,
     * statusText takes the remark view, and statusIcon is a TextView bound to the tip view.
     */
    @Override
    public void onViewChanged(HasViews view) {
        indexText = ((TextView) view.internalFindViewById(R.id.textView_history_order_change_number));
        dateText = ((TextView) view.internalFindViewById(R.id.textView_history_oder_change_date));
        remarkText = ((TextView) view.internalFindViewById(R.id.textView_history_order_change_backGoods));
        statusText = ((TextView) view.internalFindViewById(R.id.textView_history_order_change_remark));
        statusIcon = ((TextView) view.internalFindViewById(R.id.textView_history_order_change_tip));
    }
}
