/*
 * Inflates a row layout into this view once and binds five inherited text fields, for depart time,
 * customer, address, en-route time and type, by id. Binding runs through the notifier this view
 * registers on in its constructor, and onFinishInflate fires it only after inflation, so every
 * lookup finds its child.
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

public final class TdListItemView extends TravelTimeItemView implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public TdListItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		departTimeText = (TextView) hasViews.internalFindViewById(R.id.tv_tdsj);
		customerText = (TextView) hasViews.internalFindViewById(R.id.tv_khmc);
		addressText = (TextView) hasViews.internalFindViewById(R.id.tv_attr);
		enRouteText = (TextView) hasViews.internalFindViewById(R.id.tv_route_time);
		baseModeText = (TextView) hasViews.internalFindViewById(R.id.tv_tdlx);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// The flag keeps a second call, from the framework or a direct caller, from inflating the
		// layout twice or rebinding; the superclass hook still runs each time.
		if (!alreadyInflated) {
			alreadyInflated = true;
			RelativeLayout.inflate(getContext(), R.layout.list_item_bfrb_td, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
