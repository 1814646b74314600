package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * 选择商品分类列表项
 */
public final class SelectProductTwoItemView extends PromotionItemView7 implements k.a.a.e.a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Registers into this view's own binder through the shared static slot and then restores the
     * slot, so interleaved view creation does not mix up binders.
     */
    public SelectProductTwoItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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
    public void a(k.a.a.e.a v) {
        this.nameView = (TextView) v.b(R.id.textProductName);
        this.countView = (TextView) v.b(R.id.textProductNumber);
        this.dateView = (TextView) v.b(R.id.tvSecond);
        this.tagView = (TextView) v.b(R.id.ivPhoto);
        this.remarkView = (TextView) v.b(R.id.tvBZ);
        this.tipView = (TextView) v.b(R.id.tv_tip);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // Inflates the two-line category layout once. The view fields are assigned only after
        // inflation, because they are found among the inflated children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_add_order, this);
            binder.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }

}
