/*
 * Price row view that inflates view_price_level_item into itself and binds four text views to the
 * inherited fields. Binding happens only through the notifier registered in the constructor, which
 * onFinishInflate fires once after inflation, so those fields stay unset until onFinishInflate has
 * been called.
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


public final class PriceLevelItemView extends ProductPriceRow implements HasViews, OnViewChangedListener
{
  public final OnViewChangedNotifier busHelper;
  public boolean initialized;
  
  public PriceLevelItemView(final Context context, final AttributeSet set, final int n) {
    super(context, set, n);
    this.initialized = false;
    this.busHelper = new OnViewChangedNotifier();
    // Registration goes onto busHelper by swapping it in as the current static notifier and
    // restoring the previous one straight after.
    final OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.busHelper);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(current);
  }
  
  @Override
  public void onViewChanged(final HasViews view) {
    nameView = (TextView) view.internalFindViewById(R.id.tvPriceScheme);
    bigPriceView = (TextView) view.internalFindViewById(R.id.tvBigPrice);
    smallPriceView = (TextView) view.internalFindViewById(R.id.tvSmallPrice);
    countView = (TextView) view.internalFindViewById(R.id.tvQuantity);
  }
  
  @Override
  public <T extends View> T internalFindViewById(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    // initialized makes repeated calls inflate and bind only once.
    if (!this.initialized) {
      this.initialized = true;
      LinearLayout.inflate(this.getContext(), R.layout.view_price_level_item, this);
      this.busHelper.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
