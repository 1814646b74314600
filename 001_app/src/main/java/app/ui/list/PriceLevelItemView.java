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

public final class PriceLevelItemView extends ProductPriceRow implements a, b
{
  public final c_2 busHelper;
  public boolean initialized;
  
  public PriceLevelItemView(final Context context, final AttributeSet set, final int n) {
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
    priceSchemeText = (TextView) view.b(R.id.tvPriceScheme);
    bigPriceText = (TextView) view.b(R.id.tvBigPrice);
    smallPriceText = (TextView) view.b(R.id.tvSmallPrice);
    quantityText = (TextView) view.b(R.id.tvQuantity);
  }
  
  @Override
  public <T extends View> T b(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    if (!this.initialized) {
      this.initialized = true;
      LinearLayout.inflate(this.getContext(), R.layout.view_price_level_item, this);
      this.busHelper.a((a)this);
    }
    super.onFinishInflate();
  }
}
