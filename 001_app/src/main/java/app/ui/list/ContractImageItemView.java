/*
 * A PhotoItemView for one contract image tile. The constructor registers this view on its own
 * notifier only, then restores the previous global one. onFinishInflate inflates the layout a
 * single time and fires that notifier, so onViewChanged binds the three image views and attaches a
 * delete confirmation to one of them.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilor.fenxiao.R;

import app.ui.dialog.ConfirmDialog;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ContractImageItemView extends PhotoItemView
  implements HasViews, OnViewChangedListener
{
  /**
   * Guards against inflating the layout twice if onFinishInflate runs again.
   */
  public boolean inflated = false;
  public final OnViewChangedNotifier bindings = new OnViewChangedNotifier();

  public ContractImageItemView(Context context)
  {
    super(context);
    // register with this view's own notifier, then restore the previous one
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(bindings);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  @Override
  public void onViewChanged(HasViews hasViews)
  {
    placeholderImage = (ImageView)hasViews.internalFindViewById(R.id.item_contract_image);
    fileTypeIcon = (ImageView)hasViews.internalFindViewById(R.id.item_contract_video_image);
    thumbnailView = (ImageView)hasViews.internalFindViewById(R.id.item_contract_delete_image);
    // The tap opens a confirmation dialog, and the user's answer, yes or no, is passed to
    // notifyDelete.
    if (thumbnailView != null)
      thumbnailView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          final PhotoItemView itemView = ContractImageItemView.this;
          ConfirmDialog dialog = new ConfirmDialog(itemView.host);
          dialog.confirmText = "删除";
          dialog.cancelText = "再想想";
          dialog.title = "询问?";
          dialog.message = "您确定要删除这张图片?";
          dialog.confirmListener = (confirmed -> itemView.notifyDelete(confirmed));
          dialog.show();
        }
      });
  }

  @Override
  public <T extends View> T internalFindViewById(int id)
  {
    return (T)ContractImageItemView.this.findViewById(id);
  }

  @Override
  public void onFinishInflate()
  {
    if (!inflated) {
      inflated = true;
      // Passing this as the root attaches the inflated layout directly under this view.
      LinearLayout.inflate(getContext(), R.layout.list_item_customer_promotion_wqjc, this);
      bindings.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
