/*
 * Sets up a promotion-group list item on ProductItem with the AndroidAnnotations pattern: the
 * constructor ties this view to its own binder, the first onFinishInflate inflates
 * list_item_frmpromotion_group and notifies the binder, and onViewChanged stores the name label
 * and the two type labels in inherited fields. Those fields are null until that first
 * onFinishInflate.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixrilor.fenxiao.R;


//[分销] List_Item_View_frm活动分组
public final class PromotionGroupView extends ProductItem implements HasViews, OnViewChangedListener {

  /**
   * The static current notifier points at this view's binder only during registerOnViewChangedListener and is then restored.
   */
  public PromotionGroupView(Context context, AttributeSet attributeSet, int defStyle) {
    super(context, attributeSet, defStyle);
    // binder is set by now, since field initialisers run right after super.
    OnViewChangedNotifier lastEventBus_ = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(lastEventBus_);
  }

  /**
   * Stops a repeated onFinishInflate from inflating the layout again.
   */
  public boolean inflated = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews finder) {
    // lblptcx goes to typeLabelB and lblzhcx to typeLabelA, so the layout order and the field
    // letters do not match.
    nameText = finder.internalFindViewById(R.id.lblcxmc);
    typeLabelB = finder.internalFindViewById(R.id.lblptcx);
    typeLabelA = finder.internalFindViewById(R.id.lblzhcx);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    if (!inflated) {
      inflated = true;
      PromotionGroupView.inflate(getContext(), R.layout.list_item_frmpromotion_group, this);
      // Comes after inflate so the three labels can be found.
      binder.notifyViewChanged((HasViews) this);
    }
    // super runs on every call, inflated or not.
    super.onFinishInflate();
  }

}
