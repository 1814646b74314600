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

public final class ArrearsDetailItemView2 extends ProduceDateView implements a, b {

  public boolean inflated = false;
  public final c_2 binder = new c_2();

  public ArrearsDetailItemView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // register this view as listener while its own notifier is the current one
    c_2 temp = c_2.b;
    c_2.b = binder;
    c_2.a((b) this);
    c_2.b = temp;
  }

  @Override
  public void a(a finder) {
    // The id must exist in list_item_arrears_date_detail.
    this.dateView = (TextView) finder.b(R.id.textView_arrearsDetail_date);
  }

  @Override
  public <T extends View> T b(int id) {
    return findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag makes a second onFinishInflate call skip inflation and binding.
    if (!this.inflated) {
      this.inflated = true;
      LinearLayout.inflate(getContext(), R.layout.list_item_arrears_date_detail, this);
      binder.a((a) this);
    }
    super.onFinishInflate();
  }
}
