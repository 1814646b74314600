/*
 * Binds the product batch list-item layout to the title, spec and image fields of
 * ProductItemView2. The constructor registers the view on its own notifier. The first
 * onFinishInflate inflates list_item_product_batch_number_product_item into the view and fires the
 * notifier, which runs onViewChanged to look up the three children. No listeners are attached
 * here.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


public final class ProductBatchItemView extends ProductItemView2 implements HasViews, OnViewChangedListener {
	
	public boolean inflated = false;
	
	public final OnViewChangedNotifier bindings = new OnViewChangedNotifier();
	
	public ProductBatchItemView(Context context) {
		super(context);
		
		// register this view on its own notifier, then restore the previous one
		OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(bindings);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(prev);
	}
	
	@Override
	public void onFinishInflate() {
		// Inflation happens once; later calls go straight to the base onFinishInflate.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_product_batch_number_product_item, this);
			bindings.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}
	
	@Override
	public void onViewChanged(HasViews obj) {
		// A missing id leaves the field null.
		titleText = obj.internalFindViewById(R.id.tv_product_name);
		specText = obj.internalFindViewById(R.id.tv_product_mode);
		imageView = obj.internalFindViewById(R.id.iv_product_photo);
	}
	
}
