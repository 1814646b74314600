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
 * Header row for load information. It binds name, amount, date, three unit amounts, three unit
 * prices, money and remarks.
 */
public final class LoadInformationHeadView extends ProductPriceItemView2 implements a, b {
    public boolean inited = false;
    public final c_2 injector = new c_2();
    {
        // register this view as listener while its own notifier is the current one
        c_2 top = c_2.b;
        c_2.b = injector;
        c_2.a((b) this);
        c_2.b = top;
    }
    @Override
    public void a(a vf) {
        nameText = (TextView)vf.b(R.id.textView_listItem_name);
        amountText2 = (TextView)vf.b(R.id.textView_listItem_amount);
        dateText = (TextView)vf.b(R.id.textView_listItem_date);
        bigAmountText = (TextView)vf.b(R.id.textView_listItem_bigAmount);
        middleAmountText = (TextView)vf.b(R.id.textView_listItem_middleAmount);
        smallAmountText = (TextView)vf.b(R.id.textView_listItem_smallAmount);
        bigPriceText = (TextView)vf.b(R.id.textView_listItem_bigPrice);
        middlePriceText = (TextView)vf.b(R.id.textView_listItem_middlePrice);
        smallPriceText = (TextView)vf.b(R.id.textView_listItem_smallPrice);
        moneyText = (TextView)vf.b(R.id.textView_listItem_money);
        remarksText = (TextView)vf.b(R.id.textView_listItem_remarks);
    }

    @Override
    public <T extends View> T b(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The inflation guard keeps children from being added twice. The injector call must follow
        // inflate so the lookups find the views.
        if (!this.inited) {
            this.inited = true;
            inflate(getContext(), R.layout.list_item_load_information_head, this);
            this.injector.a((a) this);
        }
        super.onFinishInflate();
    }

    public LoadInformationHeadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
