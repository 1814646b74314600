/*
 * Gives ProductRowView a simple one-line layout, assigning the inflated text view to nameView. The
 * constructor registers this view on its own OnViewChangedNotifier. onFinishInflate inflates the
 * layout once and fires the notifier, which calls onViewChanged to find the child.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimpleListItemView2 extends ProductRowView implements HasViews, OnViewChangedListener {
  public boolean inflated = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public SimpleListItemView2(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // The current notifier is replaced only while registering and then restored, so the
    // registration goes to this instance's binder and nowhere else.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    nameView = hasViews.internalFindViewById(R.id.tvListItem);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The flag makes sure the layout is inflated only once, even if onFinishInflate runs more than
    // once for the view.
    if (!inflated) {
      inflated = true;
      LinearLayout.inflate(getContext(), R.layout.list_item_simple, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
