package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SaleDetailChildView extends PaymentSummaryView
        implements a, b
{
    public final c_2 eventBus = new c_2();

    public SaleDetailChildView(Context context) {
        super(context);
        // register this view with its own notifier, then restore the previous one
        c_2 previousNotifier = c_2.b;
        c_2.b = eventBus;
        c_2.a((b) this);
        c_2.b = previousNotifier;
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout twice if onFinishInflate runs again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.sfk_submit_detail_child, this);
            // Binding runs after inflation so the view lookups in a(...) find the inflated
            // children.
            eventBus.a((a) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void a(a finder) {
        productName = finder.b(R.id.tv_ppmc);
        paidAmount = finder.b(R.id.tv_je);
        discountInfo = finder.b(R.id.tv_je_info);
        index = finder.b(R.id.tv_hh);
        separator = finder.b( R.id.line);
    }

    @Override
    public <T extends View> T b(int resId) {
        return findViewById(resId);
    }

}
