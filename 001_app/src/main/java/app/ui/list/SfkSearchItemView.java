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
 * 收款记录表
 */
public final class SfkSearchItemView extends CustomerRowView implements a, b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Installs this view's binder in the static c_2.b slot only for the duration of registration,
     * then restores the previous one so other views keep their own binder.
     */
    public SfkSearchItemView(Context context, AttributeSet attrs, int defStyle) {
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
        this.indexText = (TextView) v.b(R.id.tvHH);
        this.customerNameText = (TextView) v.b(R.id.tvKHMC);
        this.amountText = (TextView) v.b(R.id.tvJE);
        this.discountText = (TextView) v.b(R.id.tvYHJE);
    }
    //endregion

    @Override
    public void onFinishInflate() {
        // Inflates list_item_sfk_search once and binds only afterwards. The fields are looked up
        // in the inflated children, so the order matters.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_sfk_search, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
