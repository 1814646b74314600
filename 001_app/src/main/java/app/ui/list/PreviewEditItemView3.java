/*
 * Order preview and edit row that inflates its own layout once and binds the inherited text and
 * image fields from it through an androidannotations notifier. The constructor registers the view
 * with its private binder. onFinishInflate inflates the layout and fires that binder, which calls
 * onViewChanged to look up the children and attach the thumbnail click handler. That handler opens
 * the product image page for this row's product.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.customer.ui.ProductImageFragment2;


/**
 * 查看编辑订单界面，RecycleView
 */
public final class PreviewEditItemView3 extends SaleRowView8 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and bound once per instance, even if the
     * framework calls it again.
     */
    public boolean inflated = false;
    /**
     * Per-view notifier; firing it in onFinishInflate runs onViewChanged for this view only.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Registers this view with its own binder by swapping it into the shared static current notifier slot and
     * then restoring the previous value. Construction of another view could otherwise register
     * into the wrong binder.
     */
    public PreviewEditItemView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier previousBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousBinder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    //region Binding
    @Override
    public void onViewChanged(HasViews v) {
        // Runs only after the layout has been inflated into this view, so the lookups find its
        // children. An id the layout lacks leaves its field null.
        this.saleFlagText = (TextView) v.internalFindViewById(R.id.tv_product_sale_count);
        this.rowNumberText = (TextView) v.internalFindViewById(R.id.tvRowId);
        this.productNameText = (TextView) v.internalFindViewById(R.id.tvProductName);
        this.tipText = (TextView) v.internalFindViewById(R.id.tvKC);
        this.thumbnail = (ImageView) v.internalFindViewById(R.id.iv_image);
        this.progressText = (TextView) v.internalFindViewById(R.id.tv_scrq);
        this.remarkText = (TextView) v.internalFindViewById(R.id.tv_lsxs);
        this.promotionIcon = (ImageView) v.internalFindViewById(R.id.iv_pzt_flag);
        // The click handler is attached only when the layout contains the image view.
        if (this.thumbnail != null) {
            this.thumbnail.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 点击商品图片时打开商品图片页面
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    // The product is read when the image is clicked, not at binding time, so the
                    // page shows whatever product the row holds at that moment.
                    fragment.product = PreviewEditItemView3.this.getProduct();
                    // The image page is pushed on the row's activity (feedback).
                    PreviewEditItemView3.this.feedback.pushFragment(fragment, false);
                }
            });
        }
    }

    //endregion
    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_cxzp, this);
            // Binding must follow inflation; notifying first would make every lookup return null.
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

}
