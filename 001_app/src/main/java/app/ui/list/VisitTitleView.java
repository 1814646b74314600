/*
 * Makes a VisitItemView show the visit title row. Inflating list_item_bfrb_title fills its
 * inherited date, visit count, total amount, user name, sign time, customer name and address
 * fields. The constructor registers the view with its own notifier. The first onFinishInflate
 * inflates the layout and fires that notifier, so onViewChanged looks up each field by id.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class VisitTitleView extends VisitItemView
        implements HasViews, OnViewChangedListener {

    public boolean initialized = false;

    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public VisitTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // replaceNotifier returns the notifier active before the swap. Restoring it keeps this
        // registration limited to viewBinder.
        OnViewChangedNotifier $viewBinder = OnViewChangedNotifier.replaceNotifier(this.viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier($viewBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        this.dateView =
                (TextView) finder.internalFindViewById(R.id.tvRQ);
        this.visitCountView =
                (TextView) finder.internalFindViewById(R.id.tvVisit);
        this.amountView =
                (TextView) finder.internalFindViewById(R.id.tvTotalAmount);
        this.nameView =
                (TextView) finder.internalFindViewById(R.id.text_visitTime_userName);
        this.timeView =
                (TextView) finder.internalFindViewById(R.id.text_visitTime_signTime);
        this.customerNameView =
                (TextView) finder.internalFindViewById(R.id.text_visitTime_name);
        this.addressView =
                (TextView) finder.internalFindViewById(R.id.text_visitTime_address);
    }

    /**
     * The cast is unchecked, so a wrong requested type fails only where the result is assigned,
     * with a ClassCastException.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Later calls skip inflation, so the children are added only once.
        if (!this.initialized) {
            this.initialized = true;
            RelativeLayout.inflate(getContext(), R.layout.list_item_bfrb_title, this);
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

}
