/*
 * Item view that inflates list_item_select_product_category into itself once and binds typeView to
 * its textProductName text through an OnViewChangedNotifier. The constructor registers the view
 * with its own injector, and onFinishInflate triggers the lookup.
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


public final class SelectProductCategoryView extends PromotionListItemView implements HasViews, OnViewChangedListener {
	public boolean initialized = false;
	public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

	public SelectProductCategoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The shared the current notifier slot is swapped to this view's injector only for the registration call
		// and then restored, so other views keep their own injector.
		OnViewChangedNotifier previousInjector = OnViewChangedNotifier.replaceNotifier(injector);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previousInjector);
	}

	@Override
	public void onViewChanged(HasViews finder) {
		this.typeView = ((TextView) finder.internalFindViewById(R.id.textProductName));
	}

	@Override
	public void onFinishInflate() {
		// The flag keeps a later call from inflating the layout a second time; super still runs on
		// every call.
		if (!initialized) {
			initialized = true;
			inflate(getContext(), R.layout.list_item_select_product_category, this);
			injector.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Unchecked cast: the caller's expected type is not verified here, so a wrong type fails
		// only where the result is used.
		return (T) findViewById(id);
	}
}
