/*
 * Builds a category list row that inflates its distributor layout into itself on the first
 * finish-inflate, then binds the name, count, tip and action views through an annotations
 * notifier. The constructor registers the view on its own notifier. onFinishInflate fires that
 * notifier, so onViewChanged runs only once the child views exist.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DistributorCategoryItemView extends CategoryItemView10 implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public DistributorCategoryItemView(Context context) {
		super(context);
		// The view's own notifier is made current just for registration and the previous one is
		// restored right after, so this listener is added only to its own notifier.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		nameView = hasViews.internalFindViewById(R.id.textProductName);
		countView = hasViews.internalFindViewById(R.id.textProductNumber);
		tipView = hasViews.internalFindViewById(R.id.tv_tip);
		actionView = hasViews.internalFindViewById(R.id.tv_Expandable);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// The flag keeps a repeated onFinishInflate from inflating the layout a second time, while
		// super still runs on every call.
		if (!alreadyInflated) {
			alreadyInflated = true;
			LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_distributor, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
