package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.GdzcImageFragment;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class ProductInfoItemView extends AssetItemView implements a, b
{
  public final c_2 busHelper;
  public boolean bound;
  
  public ProductInfoItemView(final Context context) {
    super(context);
    this.bound = false;
    this.busHelper = new c_2();
    final c_2 current = c_2.b;
    c_2.b = this.busHelper;
    c_2.a((b)this);
    c_2.b = current;
  }
  
  @Override
  public void a(final a view) {
    this.imageView = (ImageView) view.b(R.id.item_info_image);
    videoImage = (ImageView) view.b(R.id.item_info_video_image);
    nameText = (TextView) view.b(R.id.item_info_name_text);
    modelText = (TextView) view.b(R.id.item_info_model_text);
    priceText = (TextView) view.b(R.id.item_info_price_text);
    priceHintText = (TextView) view.b(R.id.item_info_price_hint);
    numText = (TextView) view.b(R.id.item_info_num_text);
    checkBox = (CheckBox) view.b(R.id.item_info_check);
    View layoutView = view.b(R.id.item_info_layout2);
    if (layoutView != null) {
      layoutView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          ProductInfoItemView.this.onItemClicked();
        }
      });
    }
    ImageView imageView = this.imageView;
    if (imageView != null) {
      imageView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          GdzcImageFragment fragment = GdzcImageFragment.newInstance();
          fragment.images = images;
          fragment.mode = 1;
          fragment.asset = asset;
          host.showFragment(fragment, false);
        }
      });
    }
  }
  
  @Override
  public <T extends View> T b(final int id) {
    return (T)this.findViewById(id);
  }
  
  @Override
  public void onFinishInflate() {
    if (!this.bound) {
      this.bound = true;
      RelativeLayout.inflate(this.getContext(), R.layout.asset_info_item_layout, this);
      this.busHelper.a((a)this);
    }
    super.onFinishInflate();
  }
}
