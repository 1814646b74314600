/*
 * Binds a delivery list row to its inflated child views and sets up its two action buttons. The
 * constructor registers the view with its own OnViewChangedNotifier. onFinishInflate inflates the
 * layout once and fires that notifier, which calls onViewChanged to look up the children through
 * internalFindViewById. Each button reads ProductId, hhbh and saleType from the bound row and
 * opens a fragment carrying a pipe-delimited pendingData string. Both buttons stop with a message
 * when the session sale type is DeliveryMode.ChunPeisong. The second button also needs available
 * stock or salesman mode before it opens the sales cart.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util2.UiHelper;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.config.AppConfig;
import app.sales.query.SalesQueries;
import app.checkout.en.SalesCartFragment;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.SelectWarehouseFragment;
import app.sales.Customer;
import app.dialog.BaseFragment;

import java.util.UUID;


public final class DeliveryOrderItem extends ProductItemView implements HasViews, OnViewChangedListener {

    /**
     * The listener must be registered while notifier is the current static notifier, so that
     * registerOnViewChangedListener attaches this view to its own notifier; putting the previous
     * notifier back leaves the surrounding registration context as it was.
     */
    public DeliveryOrderItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }


    /**
     * Set before inflating, so a repeated onFinishInflate call does not add a second copy of the
     * layout's children to this view.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier notifier = new OnViewChangedNotifier();

    /**
     * Inflation runs before super.onFinishInflate, so the children exist and the fields are bound
     * by the time the superclass hook runs.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated) {
            alreadyInflated = true;
            LinearLayout.inflate(getContext(), R.layout.list_item_dhxx_sub, this);
            notifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }


    /**
     * The cast is unchecked, so the caller picks the view type; a mismatch surfaces as a
     * ClassCastException where the result is assigned.
     */
    @Override
    public <T extends View> T internalFindViewById(int i) {
        return (T) findViewById(i);
    }

    /**
     * Assigns the inherited text and layout fields, then attaches a click handler only to each
     * button the layout contains; a layout without either button simply gets no handler for it.
     */
    @Override
    public void onViewChanged(HasViews view) {
        indexText = ((TextView) view.internalFindViewById(R.id.tvRowId));
        productNameText = ((TextView) view.internalFindViewById(R.id.tvProductName));
        amountText = ((TextView) view.internalFindViewById(R.id.tvDHSL));
        specText = ((TextView) view.internalFindViewById(R.id.tvDHJE));
        modelText = ((TextView) view.internalFindViewById(R.id.tvGGXH));
        remarkText = ((TextView) view.internalFindViewById(R.id.tvBZ));
        detailLayout = ((LinearLayout) view.internalFindViewById(R.id.linear_customer_info));
        View button_DHFPC_dingdan = view.internalFindViewById(R.id.button_DHFPC_dingdan);
        View button_DHFPC_xiaoshou = view.internalFindViewById(R.id.button_DHFPC_xiaoshou);
        if (button_DHFPC_dingdan != null) {
            button_DHFPC_dingdan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click that arrives before a row is bound does nothing.
                    if (row == null) {
                        return;
                    }

                    UUID id = row.getUuid(row.table.getFieldIndex("ProductId"));
                    String code = row.getString(row.table.getFieldIndex("hhbh"));
                    int saleType = row.getInt(row.table.getFieldIndex("saleType"));
                    // In ChunPeisong mode the user gets the psyhwsqtz message and no fragment is
                    // opened.
                    if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(host, R.string.psyhwsqtz);
                    } else {
                        SelectWarehouseFragment fragment = DeliveryOrderFragment.newInstance();
                        fragment.salesOrder = Customer.findById(AppConfig.getCustomerId());
                        // The loading indicator is shown and dismissed synchronously around
                        // showFragment, so it covers only that call.
                        UiHelper.showLoading(host, "进行还货", "页面加载中,请稍候...");
                        // Example: with hhbh A01 and saleType 1 the payload reads
                        // 3|2|<ProductId>|A01|1; the leading 3 separates this path from the
                        // sales-cart button, which sends 1.
                        fragment.pendingData = "3" + "|" + "2" + "|" + id.toString() + "|" + code + "|" + saleType;
                        host.showFragment(fragment, false);
                        UiHelper.dismissProgress();
                    }

                }
            });
        }
        if (button_DHFPC_xiaoshou != null) {
            button_DHFPC_xiaoshou.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (row == null) {
                        return;
                    }
                    UUID id = row.getUuid(row.table.getFieldIndex("ProductId"));
                    String productName = row.getString(row.table.getFieldIndex("ProductName"));
                    String code = row.getString(row.table.getFieldIndex("hhbh"));
                    int saleType = row.getInt(row.table.getFieldIndex("saleType"));

                    if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(host, R.string.psyhwsqtz);
                    } else {
                        // Available stock is the product's own figure, plus the sum from
                        // UserSession.extraStockSourceId when DKWLX equals 2202. Example: 0 local
                        // and 5 extra gives 5, so the cart opens; 0 without the 2202 flag shows
                        // the toast unless salesman mode is on.
                        int availableStock = SalesQueries.getAvailableStock(id);
                        boolean dfkc = row.getInt(row.table.getFieldIndex("DKWLX")) == 2202;
                        if (dfkc) {
                            availableStock += SalesQueries.sumAvailableStock(id, UserSession.extraStockSourceId);
                        }
                        if (availableStock > 0 || UserSession.isSalesmanMode) {
                            BaseFragment fragment = SalesCartFragment.newInstance();
                            UiHelper.showLoading(host, "进行还货", "页面加载中,请稍候...");
                            // Same five-part payload layout as the other button, but with a
                            // leading 1.
                            fragment.pendingData = "1" + "|" + "2" + "|" + id.toString() + "|" + code + "|" + saleType;
                            host.showFragment(fragment, false);
                            UiHelper.dismissProgress();
                        } else {
                            UiHelper.showToast(productName + "库存不足");
                        }
                    }
                }
            });
        }
    }
}
