package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Sign-in search row showing the date, weekday, time slot and sign-in and sign-out details from
 * list_item_clocksearch.
 */
public final class ClockSearchItemView extends SignInRecordItemView implements a, b {
    public final c_2 bus = new c_2();
    public boolean inflated = false;

    public ClockSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Registration goes through the static c_2.b, so it is pointed at this view's bus and then
        // restored for other views.
        c_2 old = c_2.b;
        c_2.b = this.bus;
        c_2.a((b) this);
        c_2.b = old;

    }

    @Override
    public void a(a finder) {
        dateView = finder.b(R.id.text_search_date);
        weekView = finder.b(R.id.text_search_week);
        whatTimeView = finder.b(R.id.text_search_whattime);

        signInTimeView = finder.b(R.id.text_signclocksearch_time);
        signInAddressView = finder.b(R.id.text_signclocksearch_address);

        signOutTimeView = finder.b(R.id.text_signoutclocksearch_time);
        signOutAddressView = finder.b(R.id.text_signoutclocksearch_address);

        // Views absent from the layout stay null, so the superclass has to tolerate that.
        clockSearchLayout = finder.b(R.id.relative_signOut_clockSearch);

    }

    @Override
    public  <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag makes this safe to call both by hand and by the framework without
        // adding children twice.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_clocksearch, this);
            // Binds fields only after the children exist.
            this.bus.a((a) this);
        }

        super.onFinishInflate();
    }


}
