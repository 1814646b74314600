/*
 * A plan-item row under an agreement detail, built in code. It uses the same notifier registration
 * and single inflation as the other generated rows, and fills the inherited name, quantity and
 * amount text fields and the hint image. Two click handlers read the inherited row and host when
 * clicked, so they act on whatever record is bound at that moment. Tapping the product name opens
 * the product image page only when LX is "3", and tapping the whole item opens the order detail
 * page for the row.
 */
package app.ui.list;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.customer.ui.OrderDetailFragment3;
import app.customer.ui.ProductImageFragment2;
import app.util.bind.ValueHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PlanItemView extends ProductSummaryView implements HasViews, OnViewChangedListener {
    /**
     * Prevents a second inflate and view binding when onFinishInflate runs more than once.
     */
    public boolean inflated;
    public final OnViewChangedNotifier presenter;

    public PlanItemView(Context context) {
        super(context);
        inflated = false;
        presenter = new OnViewChangedNotifier();
        // The returned notifier is restored right after registration, so only this view's
        // presenter holds the listener.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(presenter);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(final HasViews v) {
        primaryText = (TextView) v.internalFindViewById(R.id.item_detail_planItem_cpmc_text);
        differenceText = (TextView) v.internalFindViewById(R.id.item_detail_planItem_yfh_sl_text);
        unitText = (TextView) v.internalFindViewById(R.id.item_detail_planItem_yfh_je_text);
        totalText = (TextView) v.internalFindViewById(R.id.item_detail_planItem_ze_sl_text);
        priceText = (TextView) v.internalFindViewById(R.id.item_detail_planItem_ze_je_text);
        hintImage = (ImageView) v.internalFindViewById(R.id.item_detail_planItem_finish);
        View planItem = v.internalFindViewById(R.id.item_detail_planItem_item);

        // Each handler is attached only if its view exists in the inflated layout.
        if (primaryText != null) {
            // 商品名称跳转到产品信息（仅 LX 为 "3" 时）
            primaryText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is compared with the string "3". Any other LX value makes the tap
                    // do nothing.
                    if (ValueHelper.fieldEquals(row.table,"LX", row, "3")) {
                        ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
                        // The product is identified by the row's CPID UUID.
                        imageFragment.product = new ProductInfo(row.getUuid(row.table.getFieldIndex("CPID")));
                        host.showFragment(imageFragment, false);
                    }
                }
            });
        }

        // The whole item area opens the detail page regardless of LX.
        if (planItem != null) {
            // 点击订单时，直接跳转至订单详情页
            planItem.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderDetailFragment3 detail = OrderDetailFragment3.newInstance();
                    // The detail page receives the row object itself.
                    detail.recordItem = row;
                    host.showFragment(detail, false);
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override
    public void onFinishInflate() {
        // Inflation and view lookup happen only on the first call.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_agreement_detail_info_plan_item, this);
            presenter.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
