/*
 * Turns a HorizontalItemView into a list row filled from the list_item_easy layout. The
 * constructor registers the row as the listener of its own notifier. The first onFinishInflate
 * inflates the layout into the row and fires that notifier, so onViewChanged binds the four label
 * fields before the parent's onFinishInflate runs.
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


public final class EasyListItemView extends HorizontalItemView
        implements HasViews, OnViewChangedListener {

    public EasyListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The injector field is already set here, because field initializers run as soon as super
        // returns. Making it the current notifier only for the registration call, then putting the
        // previous one back, ties this row's onViewChanged to its own notifier.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * Binds the row's label views once the layout is inflated.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        this.nameText = ((TextView) finder.internalFindViewById(R.id.lblDate));
        this.amountText = ((TextView) finder.internalFindViewById(R.id.lblWeek));
        this.totalText = ((TextView) finder.internalFindViewById(R.id.lblHJJE));
        this.discountText = ((TextView) finder.internalFindViewById(R.id.lblJE));
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_easy, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
