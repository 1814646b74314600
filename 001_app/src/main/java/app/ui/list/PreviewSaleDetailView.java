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
 * Sale detail preview row. It binds item number, name, sale type, spec, amount, quantity, price,
 * production date and barcode.
 */
public final class PreviewSaleDetailView extends ProductItemView4 implements a, b {
    public boolean inited = false;
    public final c_2 injector = new c_2();
    {
        // register this view as listener while its own notifier is the current one
        c_2 top = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = top;
    }
    @Override
    public void a(a vf) {
        hhText = (TextView)vf.b(R.id.tvHH);
        productNameText = (TextView)vf.b(R.id.tvCPMC);
        saleTypeText = (TextView)vf.b(R.id.tvSaleTypeName);
        specText = (TextView)vf.b(R.id.tvGGXH);
        amountText = (TextView)vf.b(R.id.tvJE);
        quantityText = (TextView)vf.b(R.id.tvSL);
        priceText = (TextView)vf.b(R.id.tvDJ);
        productionDateText = (TextView)vf.b(R.id.tvSCRQ);
        barcodeText = (TextView)vf.b(R.id.tvTM);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // Inflate once, then let the injector fill the fields. Reversing the order leaves every
        // field null.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_preview_sale_detail, this);
            this.injector.a((a) this);
        }
        super.onFinishInflate();
    }

    public PreviewSaleDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
