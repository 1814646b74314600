package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Stock-check row: the layout is inflated once in onFinishInflate and then the name, number and
 * tip views are looked up.
 */
public final class StockCheckItemView extends PromotionItemView2 implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public StockCheckItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The global c_2.b is swapped to this view's binder for registration and restored
        // afterwards, so other views' binders are left as they were.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        productNameText = finder.b(R.id.textProductName);
        productNumberText = finder.b(R.id.textProductNumber);
        tipText = finder.b(R.id.tv_tip);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice when onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_kcpd, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
