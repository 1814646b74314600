/*
 * Builds a facility list row. On the first finish-inflate it inflates its layout into itself and
 * fires its own notifier, and onViewChanged then binds the thumbnail, title, subtitle, amount and
 * play-icon views into the inherited fields. Registration in the constructor must come before that
 * notification, or the views stay unbound.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FacilityItemView extends GdzcImageItemView implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public FacilityItemView(Context context) {
		super(context);
		// Swapping in this view's notifier only while registering keeps the listener off whatever
		// notifier was current, which is then restored.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		thumbnail = hasViews.internalFindViewById(R.id.item_facility_image);
		titleView = hasViews.internalFindViewById(R.id.item_facility_name);
		subtitleView = hasViews.internalFindViewById(R.id.item_facility_num);
		amountView = hasViews.internalFindViewById(R.id.item_facility_price);
		playIcon = hasViews.internalFindViewById(R.id.item_facility_video_image);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// Inflation and binding happen once per instance, even if onFinishInflate is called again.
		if (!alreadyInflated) {
			alreadyInflated = true;
			ViewGroup.inflate(getContext(), R.layout.list_item_facility, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
