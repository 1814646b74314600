package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

//[分销] List_Item_View_店访查头部
public final class HeadStatisticsView extends StatisticsQuantityItem implements a, b {

  /**
   * c_2.b is swapped to this view's binder only for the c_2.a call and then restored to its
   * earlier value.
   */
  public HeadStatisticsView(Context context) {
    super(context);
    c_2 lastEventBus_ = c_2.b;
    c_2.b = binder;
    c_2.a((b) this);
    c_2.b = lastEventBus_;
  }

  public boolean inflated = false;

  public final c_2 binder = new c_2();

  @Override
  public void a(a finder) {
    quantityView = finder.b(R.id.statisticsQuantity);
    operatorText = finder.b(R.id.tv_ywy);
    totalAmountText = finder.b(R.id.tv_je);
    weightText = finder.b(R.id.tv_zl);
    volumeText = finder.b(R.id.tv_tj);
    checkBox = finder.b(R.id.chk_state);
  }

  @Override
  public <T extends View> T b(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag keeps the layout from being inflated twice when onFinishInflate is called
    // both by hand and by the framework.
    if (!inflated) {
      inflated = true;
      HeadStatisticsView.inflate(getContext(), R.layout.list_item_dfc_head, this);
      binder.a((a) this);
    }
    super.onFinishInflate();
  }

}
