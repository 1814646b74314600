package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Product item for the batch-number list. It binds only the name, model and photo views from its
 * layout.
 */
public final class ProductBatchItemView extends ProductItemView2 implements k.a.a.e.a, b {
	
	public boolean inflated = false;
	
	public final c_2 bindings = new c_2();
	
	public ProductBatchItemView(Context context) {
		super(context);
		
		// register this view on its own notifier, then restore the previous one
		c_2 prev = c_2.b;
		c_2.b = bindings;
		c_2.a((b) this);
		c_2.b = prev;
	}
	
	@Override
	public void onFinishInflate() {
		// Inflate and bind only once, and only after the layout exists, so the lookups in a()
		// resolve.
		if (!inflated) {
			inflated = true;
			inflate(getContext(), R.layout.list_item_product_batch_number_product_item, this);
			bindings.a((k.a.a.e.a) this);
		}
		super.onFinishInflate();
	}
	
	@Override
	public <T extends View> T b(int id) {
		// Returns null for ids that are not in this layout.
		return findViewById(id);
	}
	
	@Override
	public void a(k.a.a.e.a obj) {
		titleText = obj.b(R.id.tv_product_name);
		specText = obj.b(R.id.tv_product_mode);
		imageView = obj.b(R.id.iv_product_photo);
	}
	
}
