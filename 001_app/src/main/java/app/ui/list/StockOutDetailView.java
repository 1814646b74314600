package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Stock-out detail row; fields declared in the superclass are bound from
 * list_item_stock_out_detail.
 */
public final class StockOutDetailView extends AccountSummaryRow
        implements a, b {
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    public StockOutDetailView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The static bus is borrowed only for registration and restored afterwards, so other
        // instances are not affected.
        c_2 old = c_2.b;
        c_2.b = this.bus;
        c_2.a((b) this);
        c_2.b = old;

    }

    @Override
    public void a(a finder) {

        rowIdView = finder.b(R.id.textView_stockOut_rowID); //id
        nameView = finder.b(R.id.textView_stockOut_name);
        totalView = finder.b(R.id.textView_stockOut_totalMoney);
        handOnView = finder.b(R.id.textView_stockOut_handOnMoney);
        arrearsView = finder.b(R.id.textView_stockOut_arrears);
        balanceView = finder.b(R.id.textView_stockOut_balance);
        payCardView = finder.b(R.id.textView_stockOut_payCard);
        preferentialView = finder.b(R.id.text_stockOut_preferential);
        remarksView = finder.b(R.id.textView_stockOut_remarks);
        salesAmountView = finder.b(R.id.tv_ywycbje);
        refNoView = finder.b(R.id.tv_ckdh);  // 用refNoView作为出库单号
        flagIcon = finder.b(R.id.iv_pzt_flag);

        flagStatusView = finder.b(R.id.tv_pzt_status);

    }

    @Override
    public  <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflates only once; the flag stops a second inflate from duplicating the child views.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_stock_out_detail, this);
            // Field binding must come after inflate, otherwise every lookup returns null.
            this.bus.a((a) this);
        }

        super.onFinishInflate();
    }


}
