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

/**
 * Row view built from list_item_view_offline_add_order_detail. It binds its own child views
 * through the a/b callbacks, after inflation rather than in the constructor.
 */
public final class OfflineAddOrderDetailView extends UploadDataItemView7 implements a, b {


    public OfflineAddOrderDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean inflated = false;
    public final c_2 injector = new c_2();
    {
        // register this view as listener while its own notifier is the current one
        c_2 top = c_2.b;
        // Instance initializers run before the constructor body, so this swap happens during
        // construction. c_2.b is restored right after, so whatever was current before is kept.
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = top;
    }
    @Override
    public void a(a vf) {
        productName = (TextView)vf.b(R.id.lblCPMC);
        specText = (TextView)vf.b(R.id.lblGGXH);
        quantityLarge = (TextView)vf.b(R.id.lblSLD);
        quantityMiddle = (TextView)vf.b(R.id.lblSLZ);
        quantitySmall = (TextView)vf.b(R.id.lblSLX);
        productionDate = (TextView)vf.b(R.id.lblSCRQ);
        priceLarge = (TextView)vf.b(R.id.lblDJD);
        priceMiddle = (TextView)vf.b(R.id.lblDJZ);
        priceSmall = (TextView)vf.b(R.id.lblDJX);
        rowId = (TextView)vf.b(R.id.tvRowId);
        middleLayout = (LinearLayout)vf.b(R.id.llMid);
        smallLayout = (LinearLayout)vf.b(R.id.llSmall);
        remarkText = (TextView)vf.b(R.id.tvBZ);
        costLarge = (TextView)vf.b(R.id.lblCBDJD);
        costMiddle = (TextView)vf.b(R.id.lblCBDJZ);
        costSmall = (TextView)vf.b(R.id.lblCBDJX);
        bottomLayout = (LinearLayout)vf.b(R.id.llBottom);
        barcodeLabel = (TextView)vf.b(R.id.labTM);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // onFinishInflate can run more than once, for example when a create method calls it
        // directly. The flag keeps the layout from being inflated twice into this view.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_view_offline_add_order_detail, this);
            this.injector.a((a) this);
        }
        super.onFinishInflate();
    }


}
