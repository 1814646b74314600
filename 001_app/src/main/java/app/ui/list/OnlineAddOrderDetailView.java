/*
 * Sets up an online-order detail list item on ProductItemView5 through the AndroidAnnotations
 * pattern: the constructor registers this view with its own binder, the first onFinishInflate
 * inflates list_item_view_online_add_order_detail and notifies the binder, and onViewChanged then
 * fills the inherited view fields. Until that first onFinishInflate every one of those fields is
 * null, so binding must wait for it.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


//在线订货明细列表项
public final class OnlineAddOrderDetailView extends ProductItemView5 implements HasViews, OnViewChangedListener {

  /**
   * The static current notifier is swapped to this view's binder only around the registerOnViewChangedListener call and then
   * restored, so the value it held before is left as it was for other views.
   */
  public OnlineAddOrderDetailView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    // binder is usable at this point since field initialisers finish before the constructor body
    // continues.
    OnViewChangedNotifier lastEventBus_ = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(lastEventBus_);
  }

  /**
   * Makes inflation happen once even if onFinishInflate is called more than once.
   */
  public boolean inflated = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews finder) {
    // Each layout id fills one field inherited from ProductItemView5; layout ids and field names
    // differ, so the mapping lives only here.
    nameView = finder.internalFindViewById(R.id.tv_hh);
    specView = finder.internalFindViewById(R.id.tv_cpmc);
    priceView = finder.internalFindViewById(R.id.tv_je);
    productionDateView = finder.internalFindViewById(R.id.tv_scrq);
    ratePriceView = finder.internalFindViewById(R.id.tv_dj);
    quantityView = finder.internalFindViewById(R.id.tv_sl);
    fhslView = finder.internalFindViewById(R.id.tv_fhsl);
    remarkView = finder.internalFindViewById(R.id.tv_bz);
    barcodeView = finder.internalFindViewById(R.id.tv_tm);
    contractPriceView = finder.internalFindViewById(R.id.tv_ywycbj);
    sellPriceHighlightView = finder.internalFindViewById(R.id.tvBJ);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Lookup that onViewChanged uses, with T taken from the assigned field.
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      OnlineAddOrderDetailView.inflate(getContext(), R.layout.list_item_view_online_add_order_detail, this);
      // Must follow the inflate call, or onViewChanged would look up views that do not exist yet.
      binder.notifyViewChanged((HasViews) this);
    }
    // The parent's onFinishInflate is called on every invocation.
    super.onFinishInflate();
  }

}
