package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class CashSearchItemView2 extends PaymentItemView implements a, b {
    /**
     * Prevents a second inflation if onFinishInflate is called again.
     */
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    public CashSearchItemView2(final Context context){
        super(context);
        // Temporarily points the shared notifier at this instance's bus for registration, then
        // restores it.
        c_2 ori = c_2.b;
        c_2.b = this.bus;
        c_2.a((b) this);
        c_2.b = ori;
    }

    /**
     * Binds the name and amount views from the inflated layout.
     */
    @Override
    public void a(a holder) {
        nameView = (TextView)holder.b(R.id.item_cashSearch_name_text);
        amountView = (TextView)holder.b(R.id.item_cashSearch_price);
    }

    @Override
    public <T extends View> T b(int id) {
        return this.findViewById(id);
    }

    /**
     * Inflation and binding happen once; the superclass callback runs every time.
     */
    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // 填充布局.
            LinearLayout.inflate(this.getContext(), R.layout.list_item_cash_search, this);
            this.bus.a((a)this);
        }
        super.onFinishInflate();
    }
}
