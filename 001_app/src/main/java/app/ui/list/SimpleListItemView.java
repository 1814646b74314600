package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class SimpleListItemView extends SalesmanItemView implements a, b {

    // Init by constructor
    public final c_2 binder;

    public SimpleListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.binder = new c_2();

        // Register with this view's own notifier, then restore the previous one
        c_2 lastBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = lastBinder;
    }

    @Override
    public void a(a v) {
        this.salesmanView = (TextView) v.b(R.id.tvListItem);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    public boolean inflated = false;

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(this.getContext(), R.layout.list_item_simple, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
