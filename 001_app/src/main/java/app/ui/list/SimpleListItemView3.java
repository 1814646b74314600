/*
 * Inflates list_item_simple into a SelectProductItemView2 and points its nameView at tvListItem.
 * The constructor registers this view with its own notifier and restores whichever notifier was
 * current. onFinishInflate inflates the layout once, then notifies, so onViewChanged runs only
 * after the views exist.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SimpleListItemView3 extends SelectProductItemView2 implements HasViews, OnViewChangedListener {
  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public SimpleListItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public void onViewChanged(HasViews target) {
    super.nameView = (TextView) target.internalFindViewById(R.id.tvListItem);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag keeps a repeated onFinishInflate from adding the layout twice, while
    // super.onFinishInflate still runs on every call.
    if (!inflated) {
      inflated = true;
      LinearLayout.inflate(getContext(), com.ixrilor.fenxiao.R.layout.list_item_simple, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
