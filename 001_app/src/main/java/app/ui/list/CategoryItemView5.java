package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class CategoryItemView5 extends SelectableProductItem implements a, b {
    
    public boolean inflated = false;
    public final c_2 binder2 = new c_2();
    
    public CategoryItemView5(Context context, AttributeSet attrs, int defStyleAttr) {
        // Swaps in this view's binder as the static current binder while registering, then
        // restores the previous one.
        super(context, attrs, defStyleAttr);
        c_2 old = c_2.b;
        c_2.b = binder2;
        c_2.a((b) this);
        c_2.b = old;
    }
    
    @Override
    public void a(a views) {
        titleText = (TextView) views.b(R.id.tvName);
        countText = (TextView) views.b(R.id.tvVisitCount);
        hintView = (TextView) views.b(R.id.tvJeCount);
    }
    
    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }
    
    @Override
    public void onFinishInflate() {
        // Guarded so the layout is inflated and its views bound only once, even if this is called
        // again after create.
        if (!inflated) {
            inflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_select_product_category_two, this);
            binder2.a((a) this);
        }
        super.onFinishInflate();
    }
}
