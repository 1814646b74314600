/*
 * Builds an account balance list row: the constructor registers the view as a listener on its own
 * OnViewChangedNotifier. The first onFinishInflate call inflates list_item_khye_sub into the view
 * and fires that notifier. The notifier then calls onViewChanged, which looks up the five
 * TextViews through internalFindViewById and stores them in the inherited fields. Those fields
 * stay unset until onFinishInflate has run.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AccountBalanceItemView extends DataItemView implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // The inflated flag makes repeated onFinishInflate calls inflate the layout only once, so
        // children are never added twice.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_khye_sub, this);
            bus.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    public AccountBalanceItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier while it is being constructed
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        indexText = (TextView) viewFinder.internalFindViewById(R.id.lblHH);
        dateText = (TextView) viewFinder.internalFindViewById(R.id.lblRQ);
        amountText = (TextView) viewFinder.internalFindViewById(R.id.lblZYE);
        remainText = (TextView) viewFinder.internalFindViewById(R.id.lblKYYE);
        remarkText = (TextView) viewFinder.internalFindViewById(R.id.lblBZ);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only this view's own subtree, so each id must exist in the inflated layout; a
        // missing id leaves its field null.
        return findViewById(id);
    }
}
