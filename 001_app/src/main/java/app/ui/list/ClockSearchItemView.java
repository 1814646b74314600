/*
 * Clock-in search list item: on the first onFinishInflate it attaches list_item_clocksearch to
 * itself, and the bus then calls onViewChanged, which assigns the inherited date, weekday,
 * duration, sign-in, sign-out and sign-out container views.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ClockSearchItemView extends SignInRecordItemView implements HasViews, OnViewChangedListener {
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();
    public boolean inflated = false;

    public ClockSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Registration goes through the static current notifier, so it is pointed at this view's bus and then
        // restored for other views.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);

    }

    @Override
    public void onViewChanged(HasViews finder) {
        // finder is this view, so each id is looked up in the layout just attached; an id the
        // layout lacks leaves its field null.
        monthDayView = finder.internalFindViewById(R.id.text_search_date);
        weekdayView = finder.internalFindViewById(R.id.text_search_week);
        durationView = finder.internalFindViewById(R.id.text_search_whattime);

        signInTimeView = finder.internalFindViewById(R.id.text_signclocksearch_time);
        signInAddressView = finder.internalFindViewById(R.id.text_signclocksearch_address);

        signOutTimeView = finder.internalFindViewById(R.id.text_signoutclocksearch_time);
        signOutAddressView = finder.internalFindViewById(R.id.text_signoutclocksearch_address);

        signOutContainer = finder.internalFindViewById(R.id.relative_signOut_clockSearch);

    }

    /**
     * The generic return type is unchecked, so an id bound to a field of the wrong view type fails
     * with a ClassCastException at assignment.
     */
    @Override
    public  <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Guarded by inflated so a repeated onFinishInflate, such as a framework call after an
        // explicit one, does not attach the layout twice; fields are bound before
        // super.onFinishInflate runs.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_clocksearch, this);
            this.bus.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }


}
