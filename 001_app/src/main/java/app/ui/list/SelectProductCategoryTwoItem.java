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
 * Row view for the list_item_select_product_category_two_back layout. It binds the name, number,
 * add and tip labels.
 */
public final class SelectProductCategoryTwoItem extends PromotionItemView8
        implements a, b {
    public final c_2 injector = new c_2();
    public boolean inflated = false;
    public SelectProductCategoryTwoItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        registerViewListener();
    }

    /**
     * Swaps this view's injector into the static slot for registration, then restores the previous
     * one so other views are unaffected.
     */
    private void registerViewListener() {
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }

    @Override
    public void a(a finder) {
        this.textProductName = ((TextView) finder.b(R.id.textProductName));
        this.textProductNumber = ((TextView) finder.b(R.id.textProductNumber));
        this.tvAdd = ((TextView) finder.b(R.id.tvAdd));
        this.tvTip = ((TextView) finder.b(R.id.tv_tip));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * Inflates and binds once, guarded by the flag, before the superclass finishes its own
     * inflation. Repeat calls skip straight to the superclass.
     */
    @Override public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_two_back, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
