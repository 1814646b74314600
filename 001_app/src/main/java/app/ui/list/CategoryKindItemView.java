/*
 * Inflates the list_item_select_product_kind layout into a ProductSelectItemView and points
 * nameView at tvName, using the AndroidAnnotations notifier pattern. The constructor swaps in this
 * view's own notifier just long enough to register itself as a listener, then restores the
 * previous one. onFinishInflate inflates the layout and then notifies, which runs onViewChanged to
 * look up the view after it exists.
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

public final class CategoryKindItemView extends ProductSelectItemView implements HasViews, OnViewChangedListener {
  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public CategoryKindItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public void onViewChanged(HasViews target) {
    super.nameView = (TextView) target.internalFindViewById(R.id.tvName);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The inflated flag makes repeated calls inflate and bind only once, while
    // super.onFinishInflate still runs on every call.
    if (!inflated) {
      inflated = true;
      LinearLayout.inflate(getContext(), com.ixrilor.fenxiao.R.layout.list_item_select_product_kind, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
