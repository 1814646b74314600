package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.ProductImageFragment2;

import k.a.a.e.c_2;

/**
 * 查看编辑订单界面，RecycleView
 */
public final class PreviewEditItemView3 extends SaleRowView8 implements k.a.a.e.a, k.a.a.e.b {
    public boolean inflated = false;
    public final c_2 binder = new c_2();

    /**
     * Registers this view with its own binder by swapping it into the shared static c_2.b slot and
     * then restoring the previous value. Construction of another view could otherwise register
     * into the wrong binder.
     */
    public PreviewEditItemView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        c_2 previousBinder = c_2.b;
        c_2.b = binder;
        c_2.a((k.a.a.e.b) this);
        c_2.b = previousBinder;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T b(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void a(k.a.a.e.a v) {
        this.saleCountText = (TextView) v.b(R.id.tv_product_sale_count);
        this.rowIdText = (TextView) v.b(R.id.tvRowId);
        this.productNameText = (TextView) v.b(R.id.tvProductName);
        this.stockText = (TextView) v.b(R.id.tvKC);
        this.productImage = (ImageView) v.b(R.id.iv_image);
        this.produceDateText = (TextView) v.b(R.id.tv_scrq);
        this.lsxsText = (TextView) v.b(R.id.tv_lsxs);
        this.pztFlagImage = (ImageView) v.b(R.id.iv_pzt_flag);
        // The image view is absent from some layouts. Without the null check the click setup would
        // throw.
        if (this.productImage != null) {
            this.productImage.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击商品图片时打开商品图片页面
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    fragment.product = PreviewEditItemView3.this.getProduct();
                    // Reads newShopClick at click time. If no listener has been set, the click
                    // throws.
                    PreviewEditItemView3.this.newShopClick.open(fragment, false);
                }
            });
        }
    }

    //endregion
    @Override
    public void onFinishInflate() {
        // The guard makes the layout inflate and the view lookup run once, even if onFinishInflate
        // is called again.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_cxzp, this);
            // Fields can only be looked up after the layout has been inflated into this view, so
            // this call must follow inflate.
            binder.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }

}
