/*
 * A product row view that inflates list_item_dhxx_sub, binds its text views and wires two buttons
 * that start using the promotion of the clicked row. Both buttons read the promotion id from the
 * row's CXZBID column and run the same checks. A ChunPeisong sale type, or a promotion not allowed
 * for the current customer, only shows a message. Past those checks, a pending record
 * (paymentRecord for the order button, stockRecord for the sale button) raises a three-button
 * dialog whose choice is passed on together with the id. Without a pending record, the order
 * button opens a delivery order page and the sale button calls submitPromotion.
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

import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.sales.Customer;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.SelectWarehouseFragment;
import app.sales.query.SalesRepository;
import app.ui.dialog.ThreeButtonDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.util.UUID;


public final class DhxxSubItemView extends ProductRowView2 implements HasViews, OnViewChangedListener {
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    public DhxxSubItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时替换当前通知器，注册本视图的视图变化监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Restoring the previous notifier keeps this listener registered on viewNotifier alone.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        selectBox = (TextView) views.internalFindViewById(R.id.tvRowId);
        productName = (TextView) views.internalFindViewById(R.id.tvProductName);
        unitText = (TextView) views.internalFindViewById(R.id.tvDHSL);
        priceText = (TextView) views.internalFindViewById(R.id.tvDHJE);
        modelText = (TextView) views.internalFindViewById(R.id.tvGGXH);
        discountLabel = (TextView) views.internalFindViewById(R.id.tvBZ);
        tagView = (TextView) views.internalFindViewById(R.id.tvTag);
        actionBar = (LinearLayout) views.internalFindViewById(R.id.linear_customer_info);
        // Both buttons may be absent from the layout, and each listener is attached only when its
        // view is found.
        View orderButton = views.internalFindViewById(R.id.button_DHFPC_dingdan);
        View saleButton = views.internalFindViewById(R.id.button_DHFPC_xiaoshou);
        if (orderButton != null) {
            orderButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // A click with no row bound does nothing.
                    if (rowData == null)
                        return;
                    UUID id = rowData.getUuid(rowData.table.getFieldIndex("CXZBID"));
                    DeliveryMode type = UserSession.currentSaleType;
                    // The checks run in this order. The sale type message takes precedence over
                    // the customer check, and both come before any pending record is looked at.
                    if (type == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(host, R.string.psyhwsqtz);
                    } else if (!SalesRepository.isPromotionAllowed(AppConfig.getCustomerId(), id)) {
                        // 不允许，提示
                        String message = String.format("促销【%s】未指定当前客户，不能使用。",
                                SalesRepository.getPromotionName(id));
                        UiHelper.showMessage(host, message);
                    } else if (AppConfig.paymentRecord != null) {
                        ThreeButtonDialog dialog = new ThreeButtonDialog(host);
                        dialog.titleText = "询问";
                        dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                        dialog.leftText = "去完成";
                        dialog.middleText = "新销售";
                        dialog.rightText = "取消";
                        dialog.listener = (which) -> {
                            handleOption(id, which);
                        };
                        dialog.show();
                    } else {
                        // Otherwise a new delivery order page is opened for the current customer.
                        // Its pendingData is the prefix 2|0| followed by the promotion id.
                        SelectWarehouseFragment page = DeliveryOrderFragment.newInstance();
                        page.salesOrder = Customer.findById(AppConfig.getCustomerId());
                        // The loading dialog covers only the page setup and push, and it is
                        // dismissed right after pushFragment returns.
                        UiHelper.showLoading(host, "执行促销", "页面加载中,请稍候...");
                        // 加入UUID参数
                        page.pendingData = ValueHelper.appendUuidString(id, new StringBuilder().append("2|0|"));
                        host.pushFragment(page, false);
                        UiHelper.dismissProgress();
                    }
                }
            });
        }
        if (saleButton != null) {
            saleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    if (rowData == null)
                        return;
                    UUID id = rowData.getUuid(rowData.table.getFieldIndex("CXZBID"));
                    DeliveryMode type = UserSession.currentSaleType;
                    if (type == DeliveryMode.ChunPeisong) {
                        UiHelper.showMessageRes(host, R.string.psyhwsqtz);
                    } else if (!SalesRepository.isPromotionAllowed(AppConfig.getCustomerId(), id)) {
                        // 不允许，提示
                        String message = String.format("促销【%s】未指定当前客户，不能使用。",
                                SalesRepository.getPromotionName(id));
                        UiHelper.showMessage(host, message);
                    } else if (AppConfig.stockRecord != null) {
                        ThreeButtonDialog dialog = new ThreeButtonDialog(host);
                        dialog.titleText = "询问";
                        dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                        dialog.leftText = "去完成";
                        dialog.middleText = "新销售";
                        dialog.rightText = "取消";
                        dialog.listener = (which) -> {
                            handleChoice(id, which);
                        };
                        dialog.show();
                    } else {
                        // With no pending stock record, the promotion is submitted directly and no
                        // page is opened.
                        submitPromotion(id);
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard stops a repeated onFinishInflate from adding the row's children a second time.
        if (!alreadyInflated) {
            alreadyInflated = true;
            // The layout must be inflated before notifying, because onViewChanged finds every
            // view, including both buttons, with findViewById.
            LinearLayout.inflate(getContext(), R.layout.list_item_dhxx_sub, this);
            viewNotifier.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
