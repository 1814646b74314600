package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

//装车信息列表项
public final class LoadInformationView extends UploadDataItem implements a, b {

  /**
   * c_2.b is swapped to this view's binder only around c_2.a and then put back, so other views see
   * the value it had before.
   */
  public LoadInformationView(Context context, AttributeSet attributeSet, int defStyle) {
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
    // The three quantity and three price fields read the big, middle and small ids of the layout,
    // in that order.
    productNameText = finder.b(R.id.textView_listItem_name);
    specText = finder.b(R.id.textView_listItem_amount);
    dateText = finder.b(R.id.textView_listItem_date);
    quantityText = finder.b(R.id.textView_listItem_bigAmount);
    auxQuantityText = finder.b(R.id.textView_listItem_middleAmount);
    remainQuantityText = finder.b(R.id.textView_listItem_smallAmount);
    baseAmountText = finder.b(R.id.textView_listItem_bigPrice);
    auxAmountText = finder.b(R.id.textView_listItem_middlePrice);
    unitAmountText = finder.b(R.id.textView_listItem_smallPrice);
    amountText = finder.b(R.id.textView_listItem_money);
    remarkText = finder.b(R.id.textView_listItem_remarks);
  }

  @Override
  public <T extends View> T b(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag stops a second inflation when onFinishInflate is called both by hand and
    // by the framework.
    if (!inflated) {
      inflated = true;
      LoadInformationView.inflate(getContext(), R.layout.list_item_load_information, this);
      binder.a((a) this);
    }
    super.onFinishInflate();
  }

}
