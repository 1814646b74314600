/*
 * Builds a take-picture list row. On the first finish-inflate it inflates its layout into itself
 * and fires its own notifier, and onViewChanged then binds the name and second-label views into
 * the inherited fields. The constructor must register the listener before that notification.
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

public final class TakePicItemView extends PromotionItemView10 implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public TakePicItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The view's own notifier is made current only for registration, and the previous notifier
		// is restored right after.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		nameView = hasViews.internalFindViewById(R.id.tvName);
		labelView = hasViews.internalFindViewById(R.id.tvSecond);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// Guarded by the flag, repeated onFinishInflate calls neither re-inflate nor rebind,
		// though super still runs.
		if (!alreadyInflated) {
			alreadyInflated = true;
			LinearLayout.inflate(getContext(), R.layout.list_item_select_take_pic, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
