/*
 * Binds a payment detail row on top of PpmcItemView: the constructor registers the view with its
 * own OnViewChangedNotifier. The first onFinishInflate inflates list_item_payment_detail and
 * notifies, so onViewChanged stores the brand name, balance and index TextViews in the inherited
 * fields.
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

public final class PaymentDetailItemView extends PpmcItemView implements HasViews, OnViewChangedListener {
	public PaymentDetailItemView(Context context, AttributeSet attrs, int defStyle) {
		// The static notifier is swapped only for the registration call and then restored, so the
		// previously current notifier is left as it was.
		super(context, attrs, defStyle);
		// register this view with its own notifier while it is being constructed
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.bus);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

    @Override
    public void onViewChanged(HasViews viewFinder) {
        ppmcText = (TextView) viewFinder.internalFindViewById(R.id.lblPPMC);
        balanceText = (TextView) viewFinder.internalFindViewById(R.id.lblYSK);
        indexText = (TextView) viewFinder.internalFindViewById(R.id.lblHH);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // Prevents a second inflation when onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_payment_detail, this);
            bus.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
