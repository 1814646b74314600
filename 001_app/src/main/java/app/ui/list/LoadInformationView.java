/*
 * Fills a load-information list item built on UploadDataItem, following the AndroidAnnotations
 * pattern: construction hooks this view to its own binder, onFinishInflate inflates
 * list_item_load_information once and then notifies the binder, and onViewChanged copies the
 * eleven child views into the text fields inherited from UploadDataItem. Code that binds data into
 * those fields must run after onFinishInflate, since they are null before it.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


//装车信息列表项
public final class LoadInformationView extends UploadDataItem implements HasViews, OnViewChangedListener {

  /**
   * the current notifier is swapped to this view's binder only around registerOnViewChangedListener and then put back, so other views see
   * the value it had before.
   */
  public LoadInformationView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    // Reading binder here is fine because instance field initialisers have already run once super
    // returns.
    OnViewChangedNotifier lastEventBus_ = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(lastEventBus_);
  }

  /**
   * Set on the first onFinishInflate so a second call, manual or from the framework, skips
   * inflation.
   */
  public boolean inflated = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews finder) {
    // Layout ids and fields are paired by position in this list, not by matching names, so a new
    // field needs its own line here.
    productNameText = finder.internalFindViewById(R.id.textView_listItem_name);
    specText = finder.internalFindViewById(R.id.textView_listItem_amount);
    dateText = finder.internalFindViewById(R.id.textView_listItem_date);
    quantityText = finder.internalFindViewById(R.id.textView_listItem_bigAmount);
    auxQuantityText = finder.internalFindViewById(R.id.textView_listItem_middleAmount);
    remainQuantityText = finder.internalFindViewById(R.id.textView_listItem_smallAmount);
    baseAmountText = finder.internalFindViewById(R.id.textView_listItem_bigPrice);
    auxAmountText = finder.internalFindViewById(R.id.textView_listItem_middlePrice);
    unitAmountText = finder.internalFindViewById(R.id.textView_listItem_smallPrice);
    amountText = finder.internalFindViewById(R.id.textView_listItem_money);
    remarkText = finder.internalFindViewById(R.id.textView_listItem_remarks);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    // Generic lookup used by onViewChanged; the element type comes from the assigned field.
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      LoadInformationView.inflate(getContext(), R.layout.list_item_load_information, this);
      // Notifying after inflate is what makes the lookups in onViewChanged find real views.
      binder.notifyViewChanged((HasViews) this);
    }
    // The parent's onFinishInflate runs on every call, whether or not inflation happened this
    // time.
    super.onFinishInflate();
  }

}
