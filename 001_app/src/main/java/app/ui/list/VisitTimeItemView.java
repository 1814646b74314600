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
 * List item showing a visit time record's user name, contact name, sign time and address.
 */
public final class VisitTimeItemView extends CustomerInfoItem
    implements a, b {

  public boolean inflated;
  public final c_2 notifier = new c_2();

  public VisitTimeItemView(Context context, AttributeSet attributeSet, int n) {
    super(context, attributeSet, n);

    this.inflated = false;
    // The static notifier is swapped for this view's own during registration and then restored.
    c_2 callback = c_2.b;
    c_2.b = this.notifier;
    c_2.a((b) this);
    c_2.b = callback;
  }

  @Override
  public void a(a hasViews) {
    this.nameText = (TextView) hasViews.b(R.id.text_visitTime_userName);
    this.contactNameText = (TextView) hasViews.b(R.id.text_visitTime_name);
    this.timeText = (TextView) hasViews.b(R.id.text_visitTime_signTime);
    this.addressText = (TextView) hasViews.b(R.id.text_visitTime_address);
  }

  @Override
  public <T extends View> T b(int id) {
    return this.findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The guard makes the layout inflate and bind only once per instance.
    if (!this.inflated) {
      this.inflated = true;
      inflate(this.getContext(), R.layout.list_item_bfrb_clock, this);
      this.notifier.a((a) this);
    }
    super.onFinishInflate();
  }
}
