package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Product entry in the category selection list; it inflates its own layout and binds its views on
 * first finish-inflate.
 */
public final class ProductCategoryItem extends CategoryItemView7 implements k.a.a.e.a, b {

    public boolean inflated = false;
    public final c_2 injector = new c_2();

    public ProductCategoryItem(final Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);

        // Keeps the global injector slot unchanged after this row registers, as in the other
        // generated rows.
        c_2 previous = c_2.b;
        c_2.b = this.injector;

        c_2.a((b) this);

        c_2.b = previous;
    }

    @Override
    public void a(k.a.a.e.a viewFinder) {

        this.productNameView = viewFinder.b(R.id.textProductName);
        this.productNumberView = viewFinder.b(R.id.textProductNumber);
        this.secondUnitView = viewFinder.b(R.id.tvSecond);
        this.photoView = viewFinder.b(R.id.ivPhoto);
        this.remarkView = viewFinder.b(R.id.tvBZ);
        this.tipView = viewFinder.b(R.id.tv_tip);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    /**
     * The guard stops a second call from inflating the layout twice into this view.
     */
    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category, this);
            this.injector.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }
}
