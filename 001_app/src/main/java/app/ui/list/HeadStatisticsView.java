/*
 * Sets up a header list item on top of StatisticsQuantityItem with the AndroidAnnotations view
 * pattern: the constructor registers this view with its own binder, onFinishInflate inflates
 * list_item_dfc_head into it once and fires the binder, and the binder calls onViewChanged, which
 * fills the inherited view fields. Those fields stay null until onFinishInflate has run.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;


//[分销] List_Item_View_店访查头部
public final class HeadStatisticsView extends StatisticsQuantityItem implements HasViews, OnViewChangedListener {

  /**
   * the current notifier is swapped to this view's binder only for the registerOnViewChangedListener call and then restored to its
   * earlier value.
   */
  public HeadStatisticsView(Context context) {
    super(context);
    // binder is already non-null here, because field initialisers run as soon as super returns.
    OnViewChangedNotifier lastEventBus_ = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(lastEventBus_);
  }

  /**
   * Keeps the layout from being inflated twice when onFinishInflate is called both by hand and by
   * the framework.
   */
  public boolean inflated = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews finder) {
    // Each id from the inflated layout goes into a field declared in StatisticsQuantityItem.
    quantityView = finder.internalFindViewById(R.id.statisticsQuantity);
    operatorText = finder.internalFindViewById(R.id.tv_ywy);
    totalAmountText = finder.internalFindViewById(R.id.tv_je);
    weightText = finder.internalFindViewById(R.id.tv_zl);
    volumeText = finder.internalFindViewById(R.id.tv_tj);
    checkBox = finder.internalFindViewById(R.id.chk_state);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // The lookup that onViewChanged goes through; T is taken from the field being assigned.
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      HeadStatisticsView.inflate(getContext(), R.layout.list_item_dfc_head, this);
      // Fired only after inflation, so onViewChanged finds the new children.
      binder.notifyViewChanged((HasViews) this);
    }
    // super runs on every call, even when the layout was inflated earlier.
    super.onFinishInflate();
  }

}
