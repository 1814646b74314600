/*
 * Row view with four text fields for a visit time entry: user name, name, sign time and address.
 * The constructor registers it with its own notifier. onFinishInflate inflates the clock layout
 * once and triggers onViewChanged to bind the fields.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class VisitTimeItemView extends CustomerInfoItem
    implements HasViews, OnViewChangedListener {

  public boolean inflated;
  public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

  public VisitTimeItemView(Context context, AttributeSet attributeSet, int n) {
    super(context, attributeSet, n);

    this.inflated = false;
    // The current notifier is swapped only for the registration call and then restored.
    OnViewChangedNotifier callback = OnViewChangedNotifier.replaceNotifier(this.notifier);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(callback);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    this.nameText = (TextView) hasViews.internalFindViewById(R.id.text_visitTime_userName);
    this.contactNameText = (TextView) hasViews.internalFindViewById(R.id.text_visitTime_name);
    this.timeText = (TextView) hasViews.internalFindViewById(R.id.text_visitTime_signTime);
    this.addressText = (TextView) hasViews.internalFindViewById(R.id.text_visitTime_address);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return this.findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // Inflation happens here, not in the constructor, and the flag stops a repeated call from
    // adding the layout a second time; super.onFinishInflate still runs every time.
    if (!this.inflated) {
      this.inflated = true;
      inflate(this.getContext(), R.layout.list_item_bfrb_clock, this);
      this.notifier.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
