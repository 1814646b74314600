package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * History order row binding number, product, model, gift, money, repayment, count, percent bar,
 * container and change tip; views missing from the layout stay null.
 */
public final class HistoryOrderItemView extends OrderLineItemView2 implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public HistoryOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static c_2.b is borrowed for registration and then restored.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        orderNumberText = finder.b(R.id.textView_history_order_number);
        productNameText = finder.b(R.id.textView_history_order_productName);
        modelText = finder.b(R.id.textView_history_order_model);
        complimentaryText = finder.b(R.id.textView_history_order_complimentary);
        moneyText = finder.b(R.id.textView_history_order_money);
        repayText = finder.b(R.id.textView_history_order_repay);
        orderCountText = finder.b(R.id.textView_history_order_orderCount);
        percentView = finder.b(R.id.view_history_order_percent);
        contentLayout = finder.b(R.id.relativeLayout_history_order);
        changeTipView = finder.b(R.id.textView_history_order_change_tip);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and binding run once per instance.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_history_order_detalis, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
