package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class StockOutItemView extends SaleOrderItemView2 implements a, b {

    public boolean inflated = false;

    public StockOutItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register this view with the binder while it is the current notifier
        c_2 previous = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = previous;
    }

    @Override
    public void onFinishInflate() {
        // The flag guards against inflating the stock-out layout twice when onFinishInflate runs
        // more than once.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_stock_out_detail, this);
            // Fields are bound after inflate, since the ids only exist in the inflated children.
            binder.a((a) this);
        }

        super.onFinishInflate();
    }

    public final c_2 binder = new c_2();

    @Override
    public void a(a finder) {
        // These lookups give null for any id missing from list_item_stock_out_detail.
        orderNoView = (TextView) finder.b(R.id.textView_stockOut_rowID);
        customerNameView = (TextView) finder.b(R.id.textView_stockOut_name);
        totalAmountView = (TextView) finder.b(R.id.textView_stockOut_totalMoney);
        submittedAmountView = (TextView) finder.b(R.id.textView_stockOut_handOnMoney);
        receivableAmountView = (TextView) finder.b(R.id.textView_stockOut_arrears);
        balanceUsedView = (TextView) finder.b(R.id.textView_stockOut_balance);
        cardAmountView = (TextView) finder.b(R.id.textView_stockOut_payCard);
        discountView = (TextView) finder.b(R.id.text_stockOut_preferential);
        operatorView = (TextView) finder.b(R.id.textView_stockOut_remarks);
        contractAmountView = (TextView) finder.b(R.id.tv_ywycbje);
        orderTypeView = (TextView) finder.b(R.id.tv_ckdh);
        vipIconView = (ImageView) finder.b(R.id.iv_pzt_flag);
        voucherIconView = (TextView) finder.b(R.id.tv_pzt_status);

        auditStatusView = (TextView) finder.b(R.id.tvAudit);
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

}
