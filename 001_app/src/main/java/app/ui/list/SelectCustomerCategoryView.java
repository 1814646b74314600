package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SelectCustomerCategoryView extends ProductCategoryItemView implements
a, b
{
	
	public boolean inflated;

	/**
	 * The static c_2.b is swapped to this view's binder only while registering, then restored, so
	 * other views keep their binder.
	 */
	public SelectCustomerCategoryView(Context context)
	{
		super(context);
		inflated = false;
		binder = new c_2();
		c_2 previous = c_2.b;
		c_2.b = binder;
		c_2.a((b) this);
		c_2.b = previous;
	}
	public final c_2 binder;
	
	@Override
	public void onFinishInflate()
	{
		// The inflated flag stops a second inflate, because bind code calls onFinishInflate by
		// hand and it may also be called again later.
		if (!inflated)
		{
			inflated = true;
			// Inflate layout
			LinearLayout.inflate(getContext(), R.layout.list_item_select_customer_category, this);
			
			// Bind views
			binder.a((a) this);
		}
		super.onFinishInflate();
	}

	@Override
	public void a(a finder)
	{
		productName = (TextView) finder.b(R.id.tvName);
		visitCountText = (TextView) finder.b(R.id.tvVisitCount);
		tipText = (TextView) finder.b(R.id.tv_Expandable);
	}
	
	@Override
	public <T extends View> T b(int viewId) {
		return findViewById(viewId);
	}

}
