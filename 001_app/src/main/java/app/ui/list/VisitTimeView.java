/*
 * Builds a list row for a visit's times and amounts. The first onFinishInflate inflates the row
 * layout into this view and fires the notifier, which calls onViewChanged to bind ten TextViews
 * the class inherits. The constructor must register the view before that first inflate.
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

/**
 * Custom view for displaying visit time items in the list
 */
public final class VisitTimeView extends TripRowView implements HasViews, OnViewChangedListener
{
    /**
     * Guards onFinishInflate so the layout is added only once, even if the method runs again.
     */
    public boolean inflated;
    public final OnViewChangedNotifier binder;

    public VisitTimeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.inflated = false;
        this.binder = new OnViewChangedNotifier();

        // Register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // replaceNotifier returns the notifier it displaced; putting it back leaves registrations
        // made by other views untouched.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Looks up the child views once the layout has been inflated
     */
    @Override
    public void onViewChanged(HasViews finder)
    {
        // The finder is this view, so each id is searched among its inflated children; an id that
        // is not found gives null, and a view of another type makes its cast throw.
        this.startTimeView = (TextView) finder.internalFindViewById(R.id.text_visitTime_instoreTime);
        this.durationView = (TextView) finder.internalFindViewById(R.id.text_visitTime_stayStoreTime);
        this.endTimeView = (TextView) finder.internalFindViewById(R.id.text_visitTime_outstoreTime);
        this.customerNameView = (TextView) finder.internalFindViewById(R.id.text_visitTime_customerName);
        this.addressView = (TextView) finder.internalFindViewById(R.id.text_visitTime_instoreAddress);
        this.orderAmountView = (TextView) finder.internalFindViewById(R.id.text_visitTime_DH);
        this.outboundAmountView = (TextView) finder.internalFindViewById(R.id.text_visitTime_XS);
        this.returnAmountView = (TextView) finder.internalFindViewById(R.id.text_visitTime_DD);
        this.settlementAmountView = (TextView) finder.internalFindViewById(R.id.text_visitTime_SFK);
        this.inTransitView = (TextView) finder.internalFindViewById(R.id.text_visitTime_routeTime);
    }

    @Override
    public <T extends View> T internalFindViewById(int id)
    {
        // Delegates to View.findViewById, which searches this view and its descendants.
        return this.findViewById(id);
    }

    /**
     * Inflates the layout once and notifies the registered listener
     */
    @Override
    public void onFinishInflate()
    {
        if (!this.inflated)
        {
            this.inflated = true;
            // Passing this view as the root attaches the layout's views as its children.
            RelativeLayout.inflate(this.getContext(), R.layout.list_item_bfrb_search, this);
            // Triggers onViewChanged, which binds the child views just inflated.
            this.binder.notifyViewChanged((HasViews) this);
        }
        // The superclass method runs on every call, whether or not the layout was inflated this
        // time.
        super.onFinishInflate();
    }
}
