/*
 * Row view for a customer list item that shows a title, a last-return text and a status. The
 * constructor registers it with its own notifier and reads three background colors from resources.
 * onFinishInflate inflates the item layout once and triggers onViewChanged, which binds the three
 * text views for the parent class to fill.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class CustomerClxyItemView extends CustomerReturnItemView
    implements HasViews, OnViewChangedListener {

  public boolean inflated;
  public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

  public CustomerClxyItemView(Context context) {
    super(context);
    this.inflated = false;
    OnViewChangedNotifier callback = OnViewChangedNotifier.replaceNotifier(this.notifier);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    // The colors are read once per view, at construction, so the binding code can use the stored
    // ints without further resource lookups.
    this.uncheckedColor = androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.history_backgroundColor2);
    this.completedColor = androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.history_backgroundColor1);
    this.checkedColor = androidx.core.content.ContextCompat.getColor(this.getContext(), R.color.history_backgroundColor4);
    OnViewChangedNotifier.replaceNotifier(callback);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.titleView = (TextView) hasViews.internalFindViewById(R.id.item_customerClxy_name_text);
    this.lastReturnView = (TextView) hasViews.internalFindViewById(R.id.item_customerClxy_back_text);
    this.statusView = (TextView) hasViews.internalFindViewById(R.id.item_customerClxy_status_text);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return this.findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The flag means a second call skips inflation and binding, and only the parent's
    // onFinishInflate runs.
    if (!this.inflated) {
      this.inflated = true;
      inflate(this.getContext(), R.layout.list_item_customer_clxy, this);
      this.notifier.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
