/*
 * Builds an arrears-detail list row on top of ProductSelectItemView3. The constructor subscribes
 * the view to a private OnViewChangedNotifier, and the first onFinishInflate inflates the row
 * layout into the view and fires that notifier. The resulting onViewChanged call fills the six
 * inherited TextView fields by id, from row number to status. Until then those fields are null.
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


public final class ArrearsDetailItemView extends ProductSelectItemView3 implements HasViews, OnViewChangedListener {
    /**
     * Set before inflating, so a second onFinishInflate call skips straight to
     * super.onFinishInflate without inflating the layout again.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier eventBus;

    public ArrearsDetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eventBus = new OnViewChangedNotifier();
        OnViewChangedNotifier previousBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBus);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.rowIdView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_row));
        this.nameView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_name));
        this.amountView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_money));
        this.balanceView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_surplus));
        this.remarkView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_remark));
        this.statusView = ((TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_overdue));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            // Inflates with this view as the root, so the layout's children are attached directly
            // to the row itself.
            inflate(getContext(), R.layout.list_item_khye_detail, this);
            this.eventBus.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
