package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Category list row for orders, showing name, count and tip.
 */
public final class CategoryTwoOrderView extends PromotionItemView4 implements a, b {
    public boolean inflated = false;
    public final c_2 inflater = new c_2();

    /**
     * The static c_2.b is swapped only around the c_2.a call and then restored to its previous
     * value.
     */
    public CategoryTwoOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        c_2 oldBus = c_2.b;
        c_2.b = inflater;
        c_2.a((b) this);
        c_2.b = oldBus;
    }

    @Override
    public void a(a viewFinder) {
        this.categoryNameText = (TextView) viewFinder.b(R.id.textProductName);
        this.countText = (TextView) viewFinder.b(R.id.textProductNumber);
        this.tipIcon = (TextView) viewFinder.b(R.id.tv_tip);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_order, this);
            this.inflater.a((a) this);
        }
        super.onFinishInflate();
    }
}
