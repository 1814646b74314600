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
 * Store picker row for list_item_dialog_select_store. It binds only the store name label.
 */
public final class StoreSelectItemView extends SelectProductItemView4
        implements a, b {
    public final c_2 injector = new c_2();
    public boolean inflated = false;

    public StoreSelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Registers through this view's injector, restoring the previous static slot afterwards.
        c_2 old = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = old;
    }

    @Override
    public void a(a finder) {
        this.tvCKMC = ((TextView) finder.b(R.id.tv_ckmc));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_dialog_select_store, this);
            injector.a((a) this);
        }
        super.onFinishInflate();
    }
}
