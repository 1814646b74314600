package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

//在线订货明细列表项
public final class OnlineAddOrderDetailView extends ProductItemView5 implements a, b {

  /**
   * The static c_2.b is swapped to this view's binder only around the c_2.a call and then
   * restored, so the value it held before is left as it was for other views.
   */
  public OnlineAddOrderDetailView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    c_2 lastEventBus_ = c_2.b;
    c_2.b = binder;
    c_2.a((b) this);
    c_2.b = lastEventBus_;
  }

  public boolean inflated = false;

  public final c_2 binder = new c_2();

  @Override
  public void a(a finder) {
    // Every field is looked up by id in the inflated layout; an id that is not in the layout
    // leaves its field null.
    nameView = finder.b(R.id.tv_hh);
    specView = finder.b(R.id.tv_cpmc);
    priceView = finder.b(R.id.tv_je);
    productionDateView = finder.b(R.id.tv_scrq);
    ratePriceView = finder.b(R.id.tv_dj);
    quantityView = finder.b(R.id.tv_sl);
    fhslView = finder.b(R.id.tv_fhsl);
    remarkView = finder.b(R.id.tv_bz);
    barcodeView = finder.b(R.id.tv_tm);
    contractPriceView = finder.b(R.id.tv_ywycbj);
    sellPriceHighlightView = finder.b(R.id.tvBJ);
  }

  @Override
  public <T extends View> T b(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag makes inflation and the lookup pass run only once, even when
    // onFinishInflate is called both by hand and by the framework.
    if (!inflated) {
      inflated = true;
      OnlineAddOrderDetailView.inflate(getContext(), R.layout.list_item_view_online_add_order_detail, this);
      binder.a((a) this);
    }
    super.onFinishInflate();
  }

}
