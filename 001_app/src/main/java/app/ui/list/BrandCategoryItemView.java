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
 * Row view for a brand category. It uses the same scoped bus registration and one-time inflate
 * pattern as the other item views.
 */
public final class BrandCategoryItemView extends SubjectItemView implements a, b {

    public boolean inflated = false;
    public final c_2 eventBus;

    public BrandCategoryItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        eventBus = new c_2();
        c_2 previousBus = c_2.b;
        c_2.b = eventBus;
        c_2.a((b) this);
        c_2.b = previousBus;
    }

    @Override
    public void a(a finder) {
        this.brandNameView = ((TextView) finder.b(R.id.textView_brandName));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Guarded so that repeated onFinishInflate calls inflate the layout only once.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_brand_category, this);
            this.eventBus.a((a) this);
        }
        super.onFinishInflate();
    }

}
