package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * 选择商品分类列表项
 */
public final class SelectProductCategoryItemView2 extends CategoryRowView implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Only the context constructor exists, so the static binder slot is swapped around
     * registration and put back afterwards.
     */
    public SelectProductCategoryItemView2(Context context) {
        super(context);
        c_2 previousBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previousBinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void a(a v) {
        this.productNameText = (TextView) v.b(R.id.textProductName);
        this.countText = (TextView) v.b(R.id.textProductNumber);
        this.tipText = (TextView) v.b(R.id.tv_tip);
        this.actionButton = (TextView) v.b(R.id.tv_Expandable);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // Inflates the layout a single time, then resolves the field views. Binding before
        // inflation would leave them null.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_add_order, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
