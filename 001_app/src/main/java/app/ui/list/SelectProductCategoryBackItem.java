package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Row view for the list_item_select_product_category_back layout.
 */
public final class SelectProductCategoryBackItem extends ProductCountItemView
        implements a, b {
    public final c_2 injector = new c_2();
    public boolean inflated = false;
    public SelectProductCategoryBackItem(Context context) {
        super(context);
        registerViewListener();
    }

    /**
     * Registers this view with its own injector. The static slot is swapped in and then restored,
     * so other views keep their injector.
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
        this.tvTip = ((TextView) finder.b(R.id.tv_tip));
        this.tvExpandable = ((TextView) finder.b(R.id.tv_Expandable));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    /**
     * The inflated flag makes the layout inflate only once. Views are bound only after inflation,
     * because lookups before it would find nothing.
     */
    @Override public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_back, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
