/*
 * Inflates list_item_khpd_search into a ProductNameItemView2 and assigns six of its inherited
 * fields from the inflated layout by id. The constructor briefly installs this view's own notifier
 * to register itself as a listener, then restores the earlier notifier. onFinishInflate inflates
 * the layout and then notifies, which calls onViewChanged.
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

public final class KhpdSearchItemView extends ProductNameItemView2 implements HasViews, OnViewChangedListener {
  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public KhpdSearchItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public void onViewChanged(HasViews target) {
    // These lookups only find views once the layout has been inflated into this view, so they
    // depend on running from onFinishInflate. An id that is absent from the layout leaves its
    // field null.
    super.numberView = (TextView) target.internalFindViewById(R.id.tvRowId);
    super.customerView = (TextView) target.internalFindViewById(R.id.tvKHMC);
    super.amountView = (TextView) target.internalFindViewById(R.id.lblBJE);
    super.priceView = (TextView) target.internalFindViewById(R.id.lblJJE);
    super.container = (LinearLayout) target.internalFindViewById(R.id.llType);
    super.dateView = (TextView) target.internalFindViewById(R.id.tvDate);
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // Keeps the layout from being inflated and bound a second time when onFinishInflate is called
    // more than once.
    if (!inflated) {
      inflated = true;
      LinearLayout.inflate(getContext(), com.ixrilor.fenxiao.R.layout.list_item_khpd_search, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
