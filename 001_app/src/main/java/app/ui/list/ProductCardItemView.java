/*
 * Inflates list_item_select_product_category_three_cxzp_add_order into a SaleRowView5, binds seven
 * views by id, and makes iv_image open a product image fragment. The constructor registers this
 * view on its own notifier and then restores the previous one. onFinishInflate inflates the layout
 * and notifies, which runs onViewChanged. The click handler builds a ProductImageFragment2 for the
 * current productId and shows it through inputPanel.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductCardItemView extends SaleRowView5 implements HasViews, OnViewChangedListener {
  public boolean inflated = false;
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public ProductCardItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    final OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  @Override
  public void onViewChanged(HasViews target) {
    super.remarkView = (TextView) target.internalFindViewById(R.id.tv_product_sale_count);
    super.rowNumberView = (TextView) target.internalFindViewById(R.id.tvRowId);
    super.productNameView = (TextView) target.internalFindViewById(R.id.tvProductName);
    super.messageView = (TextView) target.internalFindViewById(R.id.tvKC);
    super.arrowView = (ImageView) target.internalFindViewById(R.id.iv_image);
    super.produceDateView = (TextView) target.internalFindViewById(R.id.tv_scrq);
    super.promotionView = (TextView) target.internalFindViewById(R.id.tv_lsxs);
    // The click listener is attached only when iv_image exists in the layout, so a layout without
    // it gets no image click handling.
    ImageView view = this.arrowView;
    if(view!=null){
      view.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            ProductCardItemView item = ProductCardItemView.this;
            ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
            // productId and inputPanel are read at click time, so they must be set by then, not
            // when binding.
            fragment.product = new ProductInfo(item.productId);
            item.inputPanel.showFragment(fragment, false);
          }
      });
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends View> T internalFindViewById(int id) {
    return (T) findViewById(id);
  }

  @Override
  public void onFinishInflate() {
    // Prevents a second inflation and a second listener setup when onFinishInflate runs again.
    if (!inflated) {
      inflated = true;
      ViewGroup.inflate(getContext(),
            com.ixrilor.fenxiao.R.layout.list_item_select_product_category_three_cxzp_add_order, this);
      binder.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }
}
