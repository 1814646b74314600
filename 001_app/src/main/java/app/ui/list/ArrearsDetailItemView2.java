/*
 * Builds a list row view that inflates the arrears date detail layout into itself and then points
 * the inherited dateText field at that layout's date text view. The constructor subscribes the
 * view to its own notifier. onFinishInflate inflates the layout once and fires the notifier, and
 * onViewChanged then looks the child up through internalFindViewById, so dateText stays unset
 * until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class ArrearsDetailItemView2 extends ProduceDateView implements HasViews, OnViewChangedListener {

  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public ArrearsDetailItemView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // register this view as listener while its own notifier is the current one
    OnViewChangedNotifier temp = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(temp);
  }

  @Override
  public void onViewChanged(HasViews finder) {
    this.dateText = (TextView) finder.internalFindViewById(R.id.textView_arrearsDetail_date);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag stops a second onFinishInflate call from inflating the layout again and
    // adding duplicate children.
    if (!this.inflated) {
      this.inflated = true;
      LinearLayout.inflate(getContext(), R.layout.list_item_arrears_date_detail, this);
      binder.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
