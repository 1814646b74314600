package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SelectProductCategoryView extends PromotionListItemView implements a, b {
	public boolean initialized = false;
	public final c_2 injector = new c_2();

	public SelectProductCategoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The shared c_2.b slot is swapped to this view's injector only for the registration call
		// and then restored, so other views keep their own injector.
		c_2 previousInjector = c_2.b;
		c_2.b = injector;
		c_2.a((b) this);
		c_2.b = previousInjector;
	}

	@Override
	public void a(a finder) {
		this.typeView = ((TextView) finder.b(R.id.textProductName));
	}

	@Override
	public void onFinishInflate() {
		// The guard makes inflation run once, because create methods call onFinishInflate by hand
		// as well as through the framework.
		if (!initialized) {
			initialized = true;
			inflate(getContext(), R.layout.list_item_select_product_category, this);
			injector.a((a) this);
		}
		super.onFinishInflate();
	}

	@Override
	public <T extends View> T b(int id) {
		return (T) findViewById(id);
	}
}
