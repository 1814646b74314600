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
 * 商品展示
 *
 */
public final class ProductExhibitionView extends ProductItemView3
        implements a, b {

    /**
     * Per-instance notifier; constructor and inflate follow the same register-then-bind order as
     * the other list item views.
     */
    public final c_2 injector = new c_2();
    public boolean inflated = false;

    public ProductExhibitionView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // register this view with its own notifier, then restore the previous one
        c_2 previous = c_2.b;
        // Install this view's injector only for the registration call, then restore the previous
        // notifier for the views that follow.
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = previous;
    }

    @Override
    public void a(a finder) {
        productNameView = finder.b(R.id.tvCPMC);
        productModelView = finder.b(R.id.tvGGXH);
        unitView = finder.b(R.id.tvDJ);
        conversionView = finder.b(R.id.tvCD);
        productionDateView = finder.b(R.id.tvSCRQ);
        shelfLifeView = finder.b(R.id.tvBZQ);
        stockView = finder.b(R.id.tvKC);
    }

    @Override
    public <T extends View> T b(int id) {
        return (T) this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps the layout from being inflated twice when onFinishInflate is called
        // again, which would duplicate children and rebind the fields.
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_product_exhibition, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
