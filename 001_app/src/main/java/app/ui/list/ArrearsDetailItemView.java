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
 * Row view for a customer balance or arrears detail, reusing ProductSelectItemView3's fields.
 */
public final class ArrearsDetailItemView extends ProductSelectItemView3 implements a, b {
    public boolean inflated = false;
    public final c_2 eventBus;

    public ArrearsDetailItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The static bus is set to this view's bus only for registration, then the previous bus is
        // restored.
        eventBus = new c_2();
        c_2 previousBus = c_2.b;
        c_2.b = eventBus;
        c_2.a((b) this);
        c_2.b = previousBus;
    }

    @Override
    public void a(a finder) {
        this.rowView = ((TextView) finder.b(R.id.textView_arrearsDetail_row));
        this.nameView = ((TextView) finder.b(R.id.textView_arrearsDetail_name));
        this.moneyView = ((TextView) finder.b(R.id.textView_arrearsDetail_money));
        this.surplusView = ((TextView) finder.b(R.id.textView_arrearsDetail_surplus));
        this.remarkView = ((TextView) finder.b(R.id.textView_arrearsDetail_remark));
        this.overdueView = ((TextView) finder.b(R.id.textView_arrearsDetail_overdue));
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and view lookup run only on the first call. Later calls go straight to super.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_khye_detail, this);
            this.eventBus.a((a) this);
        }
        super.onFinishInflate();
    }
}
