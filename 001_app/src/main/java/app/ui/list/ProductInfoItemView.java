/*
 * Asset list row that inflates asset_info_item_layout into itself, binds its image, text and
 * checkbox views, and attaches two click handlers. The second layout toggles the row's selection,
 * and the photo opens an image fragment for the current item. The constructor registers the view
 * on a private notifier, and onFinishInflate, run once, inflates the layout and fires that
 * notifier to do the binding.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.GdzcImageFragment;


public final class ProductInfoItemView extends AssetItemView implements HasViews, OnViewChangedListener
{
  public final OnViewChangedNotifier busHelper;
  public boolean bound;
  
  public ProductInfoItemView(final Context context) {
    super(context);
    this.bound = false;
    this.busHelper = new OnViewChangedNotifier();
    final OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.busHelper);
    OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
    OnViewChangedNotifier.replaceNotifier(current);
  }
  
  @Override
  public void onViewChanged(final HasViews view) {
    this.photoView = (ImageView) view.internalFindViewById(R.id.item_info_image);
    fileIcon = (ImageView) view.internalFindViewById(R.id.item_info_video_image);
    nameText = (TextView) view.internalFindViewById(R.id.item_info_name_text);
    specText = (TextView) view.internalFindViewById(R.id.item_info_model_text);
    priceText = (TextView) view.internalFindViewById(R.id.item_info_price_text);
    unitText = (TextView) view.internalFindViewById(R.id.item_info_price_hint);
    quantityText = (TextView) view.internalFindViewById(R.id.item_info_num_text);
    checkBox = (CheckBox) view.internalFindViewById(R.id.item_info_check);
    View layoutView = view.internalFindViewById(R.id.item_info_layout2);
    // Both lookups are null-checked, so a layout without one of these views simply gets no handler
    // for it.
    if (layoutView != null) {
      layoutView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProductInfoItemView.this.toggleSelected();
        }
      });
    }
    ImageView imageView = this.photoView;
    if (imageView != null) {
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The fragment is built at click time, so it receives whatever item the row holds at
          // that moment, with loadMode 1.
          GdzcImageFragment fragment = GdzcImageFragment.newInstance();
          fragment.loadMode = 1;
          fragment.requestParams = item;
          activity.showFragment(fragment, false);
        }
      });
    }
  }
  
  @Override
  public <T extends View> T internalFindViewById(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    // bound guards against a second inflation and a second set of listeners.
    if (!this.bound) {
      this.bound = true;
      RelativeLayout.inflate(this.getContext(), R.layout.asset_info_item_layout, this);
      this.busHelper.notifyViewChanged((HasViews) this);
    }
    super.onFinishInflate();
  }
}
