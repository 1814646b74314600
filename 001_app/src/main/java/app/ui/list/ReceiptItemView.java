package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ReceiptItemView extends AmountRow implements a, b
{
  public final c_2 busHelper;
  public boolean initialized;
  
  public ReceiptItemView(final Context context, final AttributeSet set, final int n) {
    super(context, set, n);
    this.initialized = false;
    this.busHelper = new c_2();
    final c_2 current = c_2.b;
    c_2.b = this.busHelper;
    c_2.a((b)this);
    c_2.b = current;
  }
  
  @Override
  public void a(final a view) {
    brandNameText = (TextView) view.b(R.id.labPPMC);
    amountText = (TextView) view.b(R.id.labJE);
    discountAmountText = (TextView) view.b(R.id.labYHJE);
    rowIdText = (TextView) view.b(R.id.tvRowId);
    collectText = (TextView) view.b(R.id.labSK);
    collectMoneyText = (TextView) view.b(R.id.textView_collectMoney);
  }
  
  @Override
  public <T extends View> T b(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    if (!this.initialized) {
      this.initialized = true;
      LinearLayout.inflate(this.getContext(), R.layout.fragment_sfk_sk_listitem, this);
      this.busHelper.a((a)this);
    }
    super.onFinishInflate();
  }
}
