package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

//[分销] List_Item_View_frm活动分组
public final class PromotionGroupView extends ProductItem implements a, b {

  /**
   * The static c_2.b points at this view's binder only during c_2.a and is then restored.
   */
  public PromotionGroupView(Context context, AttributeSet attributeSet, int defStyle) {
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
    nameText = finder.b(R.id.lblcxmc);
    typeLabelB = finder.b(R.id.lblptcx);
    typeLabelA = finder.b(R.id.lblzhcx);
  }

  @Override
  public <T extends View> T b(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The guard makes inflation and view lookup happen once, however many times onFinishInflate
    // runs.
    if (!inflated) {
      inflated = true;
      PromotionGroupView.inflate(getContext(), R.layout.list_item_frmpromotion_group, this);
      binder.a((a) this);
    }
    super.onFinishInflate();
  }

}
