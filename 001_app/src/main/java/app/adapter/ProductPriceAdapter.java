/*
 * Lists a product's price levels. Each item inflates list_item_product_price_product_detail, and a
 * ProductPriceViewHolder looks up its text views once. On bind, the holder writes the level name
 * and the big-unit and small-unit price texts from the Row's fields. Both onCreateViewHolder and
 * createItemViewHolder return this holder.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Row;
import app.util.bind.ValueHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

public class ProductPriceAdapter extends DelayBindRecyclerView.RecyclerAdapter {

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return this.createItemViewHolder(parent, viewType);
  }

  @Override
  public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
    // Inflating with a null parent means the layout's root layout params are not resolved against
    // the RecyclerView.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_product_price_product_detail, (ViewGroup)null);
    return new ProductPriceViewHolder(view);
  }

  public static class ProductPriceViewHolder extends DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder {
    public TextView levelText;
    public TextView priceUnitText;
    public TextView bigPriceText;
    public TextView middlePriceText;
    public TextView smallPriceText;

    public ProductPriceViewHolder(View view) {
      super(view);
      // The views are found once per holder, so each bind writes to them without searching the
      // view tree again.
      this.levelText = (TextView)view.findViewById(R.id.tv_jgjb);
      this.priceUnitText = (TextView) view.findViewById(R.id.textView_detailDisplay_priceUnit);
      this.bigPriceText = (TextView) view.findViewById(R.id.tvBigPrice);
      this.middlePriceText = (TextView) view.findViewById(R.id.tv_MiddlePrice);
      this.smallPriceText = (TextView) view.findViewById(R.id.tvSmallPrice);


    }

    @Override
    public void bind(int position, Row product, boolean isFocused, boolean isSelected) {
      // item is the inherited field; when it is set, the row goes to it first, and its selected
      // state is updated if it is a SelectableItem.
      if (item != null) {
        item.bindItem(position, product, isFocused);
        if (item instanceof DelayBindRecyclerView.SelectableItem) {
          ((DelayBindRecyclerView.SelectableItem) item).setSelectedStatus(isSelected);
        }
      }

      ValueHelper.setViewFromField(product.getTable(), "jgjbmc", product, levelText);
      // The big price text is built in its own builder from the ddj field with a "/" suffix, then
      // the ddw field, and the result is shown in bigPriceText.
      StringBuilder sb = new StringBuilder();
      ValueHelper.appendFieldWithSuffix(product.getTable(), "ddj", product, sb, "/");
      ValueHelper.appendFieldAndShow(product.getTable(), "ddw", product, sb, bigPriceText);

      // A separate builder keeps the small price text, made from xdj and xdw, from including the
      // big price text.
      StringBuilder smallPriceBuilder = new StringBuilder();
      ValueHelper.appendFieldWithSuffix(product.getTable(), "xdj", product, smallPriceBuilder, "/");
      ValueHelper.appendFieldAndShow(product.getTable(), "xdw", product, smallPriceBuilder, smallPriceText);
    }
  }
}
