package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * List item showing a batch number and its date.
 */
public final class BatchNumberItemView extends BatchItemView
        implements k.a.a.e.a, b {
    public boolean inflated;
    public final c_2 notifier = new c_2();

    public BatchNumberItemView(Context context) {
        super(context);
        this.inflated = false;
        // The shared static notifier is swapped for this view's own during registration and
        // restored afterwards, so other views are unaffected.
        c_2 binder = c_2.b;
        c_2.b = this.notifier;
        c_2.a((b) this);
        c_2.b = binder;
    }

    @Override
    public void a(k.a.a.e.a viewFinder) {
        this.batchNumberText = (TextView) viewFinder.b(R.id.tv_batchNumber);
        this.dateText = (TextView) viewFinder.b(R.id.tv_rq);
    }

    @Override
    public <T extends View> T b(int n) {
        return findViewById(n);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run once; later onFinishInflate calls only reach the superclass.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_product_batch_number_item, this);
            this.notifier.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }
}
