package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ProductSearchItemView extends StockCheckItemView2 implements a, b {  public boolean inflated = false;
    public final c_2 injector = new c_2();

    public ProductSearchItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers this view with its own notifier, then restores the previous one
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }

    @Override
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void a(a finder) {
        seqView = finder.b(R.id.tvHH);
        nameView = finder.b(R.id.tvCPMC);
        specView = finder.b(R.id.tvGGXH);
        systemQtyView = finder.b(R.id.tvZMSL);
        actualQtyView = finder.b(R.id.tvPDSL);
        amountView = finder.b(R.id.tvZM);
        unitView = finder.b(R.id.tvPD);
        statusView = finder.b(R.id.tvPDLable);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(),R.layout.list_item_kcpd_search_detail, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
