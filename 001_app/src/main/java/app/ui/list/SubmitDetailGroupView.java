/*
 * Builds a payment-record group row. On the first finish-inflate it inflates the submit-detail
 * layout into itself and fires its own notifier, and onViewChanged then binds the type label,
 * amount and detail views into the inherited fields. Registration in the constructor must precede
 * that notification.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SubmitDetailGroupView extends PaymentRecordView implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public SubmitDetailGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Making this view's notifier current only while registering, then restoring the previous
		// one, keeps the listener off any other notifier.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		typeLabel = hasViews.internalFindViewById(R.id.tv_mc);
		amountView = hasViews.internalFindViewById(R.id.tv_je);
		detailView = hasViews.internalFindViewById(R.id.tv_je_info);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// Inflation and binding run once per instance, while super.onFinishInflate runs on every
		// call.
		if (!alreadyInflated) {
			alreadyInflated = true;
			LinearLayout.inflate(getContext(), R.layout.sfk_submit_detail_group, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
