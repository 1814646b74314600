package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ProductCategoryMoveItemView extends CategoryHeaderView implements a, b {

    // Init by constructor
    public final c_2 binder;

    public ProductCategoryMoveItemView(Context context) {
        super(context);

        this.binder = new c_2();

        // Register with this view's own notifier, then restore the previous one
        c_2 lastBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = lastBinder;
    }

    @Override
    public void a(a v) {
        this.categoryNameText = (TextView) v.b(R.id.textProductName);
        this.countText = (TextView) v.b(R.id.textProductNumber);
        this.tipText = (TextView) v.b(R.id.tv_tip);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_select_product_category_two_move, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
