package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Customer agreement list item whose status colors are resolved once, while it is being
 * constructed.
 */
public final class CustomerClxyItemView extends CustomerReturnItemView
    implements a, b {

  public boolean inflated;
  public final c_2 notifier = new c_2();

  public CustomerClxyItemView(Context context) {
    super(context);
    this.inflated = false;
    c_2 callback = c_2.b;
    c_2.b = this.notifier;
    c_2.a((b) this);
    // The colors are read while this view's notifier is still installed, before the previous one
    // is restored.
    this.uncheckedColor = d.g.e.a.a(this.getContext(), R.color.history_backgroundColor2);
    this.completedColor = d.g.e.a.a(this.getContext(), R.color.history_backgroundColor1);
    this.checkedColor = d.g.e.a.a(this.getContext(), R.color.history_backgroundColor4);
    c_2.b = callback;
  }

  @Override
  public void a(a hasViews) {
    this.titleView = (TextView) hasViews.b(R.id.item_customerClxy_name_text);
    this.lastReturnView = (TextView) hasViews.b(R.id.item_customerClxy_back_text);
    this.statusView = (TextView) hasViews.b(R.id.item_customerClxy_status_text);
  }

  @Override
  public <T extends View> T b(int id) {
    return this.findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The guard keeps the layout from being inflated twice, which would add duplicate children.
    if (!this.inflated) {
      this.inflated = true;
      inflate(this.getContext(), R.layout.list_item_customer_clxy, this);
      this.notifier.a((a) this);
    }
    super.onFinishInflate();
  }
}
