package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Binds only the product name view from the small batch-number layout.
 */
public final class BatchNumberItemView2 extends CategoryItemView6 implements a, b {
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    public BatchNumberItemView2(Context context) {
        super( context );

        // This view's bus stands in for the static one only while registering, then the previous
        // one is put back.
        c_2 old = c_2.b;
        c_2.b = this.bus;
        c_2.a( (b) this );
        c_2.b = old;
    }

    @Override
    public void a(a finder) {
        productNameView = finder.b( R.id.textProductName );
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById( id );
    }

    @Override
    public void onFinishInflate() {
        // Guards against a second inflate when the framework also calls this method.
        if (!this.inflated) {
            this.inflated = true;
            inflate( getContext(), R.layout.list_item_product_batch_number_small_category, this );
            // Runs after inflate so that the lookups below can find the child views.
            this.bus.a( (a) this );
        }

        super.onFinishInflate();
    }


}
