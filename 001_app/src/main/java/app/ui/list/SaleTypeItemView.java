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
 *
 * 销售类型列表项
 */
public final class SaleTypeItemView extends SelectProductItemView3 implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Makes this view's binder the current static binder only while registering, then puts the
     * previous binder back.
     */
    public SaleTypeItemView(Context context, AttributeSet attrs, int defStyle) {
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
    public void a(a v) {
        this.nameView = (TextView) v.b(R.id.tv_sale_type_name);
        this.amountView = (TextView) v.b(R.id.tv_price);
        this.formulaView = (TextView) v.b(R.id.tv_price_info);
    }

    //endregion
    @Override
    public void onFinishInflate() {
        // The guard prevents double inflation. Binding follows inflation so that the name, amount
        // and formula views resolve to real children.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.item_view_saletype, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
