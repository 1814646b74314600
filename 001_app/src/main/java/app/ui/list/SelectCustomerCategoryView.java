/*
 * List item built on ProductCategoryItemView that inflates list_item_select_customer_category. The
 * constructor registers the view with its own notifier, and onFinishInflate inflates the layout
 * and notifies that binder once. onViewChanged then assigns the name, visit count and expandable
 * tip views to the inherited fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SelectCustomerCategoryView extends ProductCategoryItemView implements
HasViews, OnViewChangedListener
{
	
	public boolean inflated;

	/**
	 * The static current notifier is swapped to this view's binder only while registering, then restored, so
	 * other views keep their binder.
	 */
	public SelectCustomerCategoryView(Context context)
	{
		super(context);
		inflated = false;
		binder = new OnViewChangedNotifier();
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previous);
	}
	public final OnViewChangedNotifier binder;
	
	@Override
	public void onFinishInflate()
	{
		// inflated makes the inflate-and-bind step run only once, even when onFinishInflate is
		// called more than once. super.onFinishInflate still runs on each call.
		if (!inflated)
		{
			inflated = true;
			// Inflate layout
			LinearLayout.inflate(getContext(), R.layout.list_item_select_customer_category, this);
			
			// Bind views
			binder.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	@Override
	public void onViewChanged(HasViews finder)
	{
		productName = (TextView) finder.internalFindViewById(R.id.tvName);
		visitCountText = (TextView) finder.internalFindViewById(R.id.tvVisitCount);
		tipText = (TextView) finder.internalFindViewById(R.id.tv_Expandable);
	}
	
	@Override
	public <T extends View> T internalFindViewById(int viewId) {
		return findViewById(viewId);
	}

}
