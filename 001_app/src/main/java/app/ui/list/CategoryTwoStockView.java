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
 * Category list row for stock management, showing only a name.
 */
public final class CategoryTwoStockView extends ProductNameItemView implements a, b {
    public boolean inflated = false;
    public final c_2 inflater = new c_2();

    /**
     * The static c_2.b is replaced only for the c_2.a call and is restored immediately afterwards.
     */
    public CategoryTwoStockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        c_2 oldBus = c_2.b;
        c_2.b = inflater;
        c_2.a((b) this);
        c_2.b = oldBus;
    }

    @Override
    public void a(a viewFinder) {
        this.nameText = (TextView) viewFinder.b(R.id.tv_name);
    }

    @Override // k.a.a.e.a
    public <T extends View> T b(int i) {
        return findViewById(i);
    }

    @Override // android.view.View
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_category_two_stock_manage, this);
            this.inflater.a((a) this);
        }
        super.onFinishInflate();
    }
}
