/*
 * Inflates the agreement detail item layout into this header view and assigns five of its child
 * views to fields inherited from AgreementCheckView. The constructor registers the view with its
 * own OnViewChangedNotifier. onFinishInflate then inflates the layout once and fires that
 * notifier, and onViewChanged looks up each child by id through internalFindViewById.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlanDateHeaderView extends AgreementCheckView implements HasViews, OnViewChangedListener {
  public boolean bound = false;

  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public PlanDateHeaderView(Context context) {
    super(context);
    // The private notifier is made current only while this view registers, and the previous
    // notifier is restored straight after, so the registration lands on this instance's binder
    // alone.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    headerLayout = hasViews.internalFindViewById(R.id.ll_current_date_layout);
    tipView       = hasViews.internalFindViewById(R.id.tv_date);
    statusView    = hasViews.internalFindViewById(R.id.tv_date_info);
    recyclerView  = hasViews.internalFindViewById(R.id.info_plan_recyclerview);
    titleView     = hasViews.internalFindViewById(R.id.view_title_text);
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    return findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // The flag makes sure the layout is inflated only once, even when onFinishInflate is reached
    // more than once for the same view.
    if (!bound) {
      bound = true;
      LinearLayout.inflate(getContext(), R.layout.agreement_detail_xy_gdzcjc_item_layout, this);
      // Firing the notifier runs onViewChanged, so the child fields stay null until this point.
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
