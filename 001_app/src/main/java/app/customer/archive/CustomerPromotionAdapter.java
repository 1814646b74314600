/*
 * Shows the lines of a promotion as list rows for one customer, and lets the user start an order
 * or a sale from the row's promotion. When a row is bound, its item view reads the XS_CXCB line by
 * the row's id, then the XS_CXZB header by that line's promotion id, and fills in product name,
 * spec, tag, quantity and price. The two buttons run the same checks on the sale mode, the
 * checked-in customer and promotion permission. They then push a delivery-order fragment or a
 * sales-cart fragment whose pending data is "2|0|" followed by the promotion id. A three-button
 * dialog comes first if a payment or stock record is still open.
 */
package app.customer.archive;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.ProductInfo;
import app.config.UserSession;
import app.checkout.en.SalesCartFragment;
import app.data.Row;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.Promotion;
import app.sales.PromotionOrderItem;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.SelectWarehouseFragment;
import app.sales.query.SalesRepository;
import app.ui.binding.CustomerPromotionBinding;
import app.ui.dialog.ThreeButtonDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Builds one item view per holder and hands the adapter's customer to it; the per-row data arrives
 * later through bindItem.
 */
public class CustomerPromotionAdapter extends DelayBindRecyclerView.RecyclerAdapter {
    /**
     * Copied into each item view only when that view is created, so reassigning it later does not
     * reach views that already exist; isValid reads customer.id from the view's copy.
     */
    public Customer customer = null;

    /**
     * One list row; its fields are overwritten on every bind, and the click handlers read them at
     * click time, so they always act on the row that was bound last.
     */
    public static class CustomerPromotionItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
        public CustomerPromotionBinding binding = null;
        public Row item = null;
        public Customer customer = null;
        /**
         * Filled by load from XS_CXCB and read by the display code; promotion below is filled from
         * XS_CXZB and used by isValid and both request methods.
         */
        public PromotionOrderItem orderItem = null;
        public Promotion promotion = null;

        public CustomerPromotionItemView(Context context) {
            super(context);

            this.setLayoutParams(new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with attachToRoot false and added by hand, so the row layout is wrapped in
            // this LinearLayout with the layout params set above.
            View root = inflater.inflate(R.layout.list_item_customer_info_cx_detail, this, false);
            this.addView(root);

            // Each required view is looked up and checked at once, so a layout missing an id fails
            // here in the constructor rather than later during bind.
            Button buttonDHFPCDingdan = root.findViewById(R.id.button_DHFPC_dingdan);
            if (buttonDHFPCDingdan == null) {
                throw new NullPointerException("Missing required view with ID: " + "buttonDHFPCDingdan");
            }
            Button buttonDHFPCXiaoshou = root.findViewById(R.id.button_DHFPC_xiaoshou);
            if (buttonDHFPCXiaoshou == null) {
                throw new NullPointerException("Missing required view with ID: " + "buttonDHFPCXiaoshou");
            }
                LinearLayout linearCustomerInfo = root.findViewById(R.id.linear_customer_info);
            if (linearCustomerInfo == null) {
                throw new NullPointerException("Missing required view with ID: " + "linearCustomerInfo");
            }
            TextView tvDHJE = root.findViewById(R.id.tvDHJE);
            if (tvDHJE == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvDHJE");
            }
            TextView tvDHSL = root.findViewById(R.id.tvDHSL);
            if (tvDHSL == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvDHSL");
            }
            TextView tvGGXH = root.findViewById(R.id.tvGGXH);
            if (tvGGXH == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvGGXH");
            }
            TextView tvProductName = root.findViewById(R.id.tvProductName);
            if (tvProductName == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvProductName");
            }
            TextView tvRowId = root.findViewById(R.id.tvRowId);
            if (tvRowId == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvRowId");
            }
            TextView tvTag = root.findViewById(R.id.tvTag);
            if (tvTag == null) {
                throw new NullPointerException("Missing required view with ID: " + "tvTag");
            }
            // Arguments are positional and must keep the order the binding constructor expects;
            // the click listeners below reach the two buttons through this binding.
            binding = new CustomerPromotionBinding((LinearLayout) root, buttonDHFPCDingdan, buttonDHFPCXiaoshou, linearCustomerInfo, tvDHJE, tvDHSL, tvGGXH, tvProductName, tvRowId, tvTag);

            binding.buttonOrder.setOnClickListener(this::onOrderClick);
            binding.buttonSales.setOnClickListener(this::onSalesClick);
        }

        @Override
        public void load() {
            Row data = this.item;

            // The bound row's "id" field is read as a UUID and passed as a bound argument, not
            // concatenated into the SQL.
            Cursor cursor1 = DbUtils.rawQueryWithArgs("SELECT [Id], [CXZBID], [CPID], [SL], [DJ], [SFZCP], [PPID], [SFZF]\n" +
                    "FROM [XS_CXCB] \n" +
                    "where id = ?", new String[] {
                    data.getUuid(data.table.getFieldIndex("id")).toString()});
            PromotionOrderItem tempDto = null;
            // Only the first matching row is read; if none matches, tempDto stays null and becomes
            // orderItem.
            boolean readOk = cursor1.moveToNext();
            if (readOk)
            {
                tempDto = new PromotionOrderItem();

                ConvertUtils.toUuid(cursor1.getString(cursor1.getColumnIndex("Id")));
                tempDto.promotionId = ConvertUtils.toUuid(cursor1.getString(cursor1.getColumnIndex("CXZBID")));
                tempDto.productId = ValueHelper.readCursorUuid(cursor1, "CPID");
                tempDto.quantity = ValueHelper.readCursorDecimal(cursor1, "SL");
                tempDto.unitPrice = ValueHelper.readCursorDecimal(cursor1, "DJ");
                tempDto.gift = ValueHelper.readCursorBoolean(cursor1, "SFZCP");
                ConvertUtils.toUuid(cursor1.getString(cursor1.getColumnIndex("PPID")));
                // the SFZF flag replaces the SFZCP value read above
                tempDto.gift = ConvertUtils.toBoolean((Object) cursor1.getString(cursor1.getColumnIndex("SFZF")));
            }

            cursor1.close();
            this.orderItem = tempDto;

            // Depends on the first query: the promotion id comes from the orderItem just stored,
            // so this query must run after it.
            cursor1 = DbUtils.rawQueryWithArgs("SELECT [ID], [KHID], [KHLBID], [CXMC], [KSRQ], [JSRQ], [DDWSL], [XDWSL], [LX],[SFZF]\n" +
                    "FROM [XS_CXZB] \n" +
                    "Where id = ? ", new String[]{this.orderItem.promotionId.toString()});
            Promotion tempDtoZB = null;
            readOk = cursor1.moveToNext();
            if (readOk) {
                tempDtoZB = new Promotion();

                tempDtoZB.id = ValueHelper.readCursorUuid(cursor1, "ID");
                ConvertUtils.toUuid(cursor1.getString(cursor1.getColumnIndex("KHID")));
                ConvertUtils.toUuid(cursor1.getString(cursor1.getColumnIndex("KHLBID")));
                tempDtoZB.name = cursor1.getString(cursor1.getColumnIndex("CXMC"));
                ConvertUtils.toDate((Object) cursor1.getString(cursor1.getColumnIndex("KSRQ")));
                ConvertUtils.toDate((Object) cursor1.getString(cursor1.getColumnIndex("JSRQ")));
                ConvertUtils.toInt(cursor1.getString(cursor1.getColumnIndex("DDWSL")));
                ConvertUtils.toInt(cursor1.getString(cursor1.getColumnIndex("XDWSL")));
                // The promotion type chosen here drives both the quantity suffix and the price
                // format below (types 0 and 1).
                tempDtoZB.type = ValueHelper.readCursorInt(cursor1, "LX");
                ConvertUtils.toBoolean((Object) cursor1.getString(cursor1.getColumnIndex("SFZF")));
            }

            cursor1.close();

            this.promotion = tempDtoZB;

            // ProductInfo is looked up from the product id and supplies the name, spec, units and
            // conversion rate used in the rest of this method.
            ProductInfo pim = new ProductInfo(this.orderItem.productId);
            binding.tvProductName.setText(pim.productName);
            binding.tvGGXH.setText(pim.spec);
            // When the gift flag is true the tag reads "主" on orange, and otherwise "赠" on gray.
            if (this.orderItem.gift) {
                binding.tvTag.setText("主");
                binding.tvTag.setBackgroundColor(getResources().getColor(R.color.orange_main));
            } else {
                binding.tvTag.setText("赠");
                binding.tvTag.setBackgroundColor(getResources().getColor(R.color.edit_bg_gray));
            }
            // intValue truncates the quantity before formatting, so 3.7 is shown as the format of
            // 3; a quantity whose int part is zero is then blanked.
            String orderSl = pim.formatQuantity(this.orderItem.quantity.intValue());
            if (this.orderItem.quantity.intValue() == 0) {
                orderSl = "";
            }
            // Type 0 always gets the per-group suffix, even after a zero quantity was blanked, so
            // it then shows just "/组".
            if (this.promotion.type == 0) {
                orderSl = orderSl + "/组";
            }

            //价格
            String price = "";

            // Type 0 shows one per-group price rounded half-up to two places; for example 12.345
            // becomes "12.35/组". Any other combination of type and flag leaves the price empty.
            if (this.promotion.type == 0 && this.orderItem.gift) {
                price = this.orderItem.unitPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/组";
            } else if (this.promotion.type == 1 && this.orderItem.gift) {
                // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero and leave the
                // price blank.
                if (this.orderItem.unitPrice.compareTo(BigDecimal.ZERO) != 0) {
                    // intValue truncates the rate, so a rate of 1.5 also takes this single-unit
                    // branch and shows the price in the small unit only.
                    if (pim.conversionRate.intValue() == 1) {
                        price = this.orderItem.unitPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/" + pim.smallUnit;
                    } else {
                        // The first line scales the price by unitFactor and rounds it half-up to
                        // two places, while the second shows the stored price unrounded. For
                        // example, unitPrice 2.5 with unitFactor 12 displays "30.00/<bigUnit>" above
                        // "2.5/<unit>".
                        price = this.orderItem.unitPrice.multiply(pim.conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "/" + pim.bigUnit +
                                "\n" +
                                this.orderItem.unitPrice.toPlainString() + "/" + pim.smallUnit;
                    }
                }
            }
            binding.tvDHJE.setText(price);
            binding.tvDHSL.setText(orderSl);
        }

        /**
         * Runs the checks in order and stops at the first failure, which shows its own message and
         * returns false; both button handlers call it first.
         */
        public final boolean isValid() {
            // In the ChunPeisong delivery mode neither action is allowed, whatever the customer or
            // promotion.
            if (UserSession.currentSaleType == DeliveryMode.ChunPeisong) {
                UiHelper.showMessageRes((MainActivity)UiHelper.currentActivity, R.string.psyhwsqtz);
                return false;
            }
            //判断是否进店及进店客户是否相同
            if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                UiHelper.showMessage((MainActivity)UiHelper.currentActivity, "请进店之后在操作！");
                return false;
            } else if (!AppConfig.getCustomerId().equals(this.customer.id)) {
                UiHelper.showMessage((MainActivity)UiHelper.currentActivity, "当前进度的客户不是该客户，请先从上一家客户离店！");
                return false;
            }
            // Permission is asked of SalesRepository for this customer and this row's promotion;
            // the message names the promotion.
            if (!SalesRepository.isPromotionAllowed(this.customer.id, this.promotion.id)) {
                UiHelper.showMessage((MainActivity)UiHelper.currentActivity, String.format("促销【%s】未指定当前客户，不能使用。", this.promotion.name));
                return false;
            }
            return true;
        }

        /**
         * The fragment from DeliveryOrderFragment.newInstance is held as a
         * SelectWarehouseFragment, and its salesOrder is the customer looked up from the
         * checked-in id. The loading indicator is shown and dismissed around the push.
         */
        public void requestOrder() {
            SelectWarehouseFragment pof = DeliveryOrderFragment.newInstance();
            pof.salesOrder = Customer.findById(AppConfig.getCustomerId());
            UiHelper.showLoading((MainActivity)UiHelper.currentActivity, "执行促销", "页面加载中,请稍候...");
            StringBuilder sb = new StringBuilder();
            sb.append("2|0|");
            // The promotion id is appended after the fixed "2|0|" prefix, and the result of
            // appendUuidString becomes the fragment's pending data.
            pof.pendingData = ValueHelper.appendUuidString(this.promotion.id, sb);
            ((MainActivity)UiHelper.currentActivity).pushFragment(pof, false);
            UiHelper.dismissProgress();
        }

        /**
         * If a stock record is open, a dialog offers three choices. Index 0 returns to that
         * record's fragment, index 1 starts a new sale, and any other index, such as cancel, does
         * nothing.
         */
        public final void onSalesClick(View view) {
            if (!this.isValid()) {
                return;
            }
            if (AppConfig.stockRecord != null) {
                ThreeButtonDialog dialog = new ThreeButtonDialog((MainActivity) UiHelper.currentActivity);
                dialog.titleText = "询问";
                dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                dialog.leftText = "去完成";
                dialog.middleText = "新销售";
                dialog.rightText = "取消";
                dialog.listener = index -> {
                    switch (index) {
                        case 0:
                            ((MainActivity) UiHelper.currentActivity).pushFragment(AppConfig.stockRecord, false);
                            break;
                        case 1:
                            this.requestSales(this.promotion.id);
                            break;
                    }
                };
                dialog.show();
            } else {
                this.requestSales(this.promotion.id);
            }
        }

        /**
         * Builds the same "2|0|" plus id string as requestOrder, but from the id passed in, and
         * pushes a sales cart instead of a delivery order.
         */
        public final void requestSales(UUID id) {
            UiHelper.showLoading((MainActivity) UiHelper.currentActivity, "执行促销", "页面加载中,请稍候...");
            BaseFragment sdf = SalesCartFragment.newInstance();
            String tempCode = "2|0|";
            String data = ValueHelper.appendUuidString(id, new StringBuilder(tempCode)).toString();
            sdf.pendingData = data;
            ((MainActivity) UiHelper.currentActivity).pushFragment(sdf, false);
            UiHelper.dismissProgress();
        }

        /**
         * Works like onSalesClick but checks the open payment record and starts an order through
         * requestOrder.
         */
        public final void onOrderClick(View view) {
            if (!this.isValid()) {
                return;
            }
            if (AppConfig.paymentRecord != null) {
                ThreeButtonDialog dialog = new ThreeButtonDialog((MainActivity)UiHelper.currentActivity);
                dialog.titleText = "询问";
                dialog.contentText = getContext().getString(R.string.clear_shopping_car_new_sale);
                dialog.leftText = "去完成";
                dialog.middleText = "新销售";
                dialog.rightText = "取消";
                dialog.listener = index -> {
                    switch (index) {
                        case 0:
                            ((MainActivity)UiHelper.currentActivity).pushFragment(AppConfig.paymentRecord, false);
                            break;
                        case 1:
                            this.requestOrder();
                            break;
                    }
                };
                dialog.show();
            } else {
                this.requestOrder();
            }
        }

        /**
         * Stores the row before calling load, because load reads this.item; the row number label
         * comes from setTextSum with the position and 1.
         */
        @Override
        public void bindItem(int position, Row data, boolean selected) {
            ValueHelper.setTextSum(position, 1, binding.tvRowId);
            this.item = data;
            this.load();
        }

        /**
         * Returns true unconditionally, whatever has been bound.
         */
        @Override
        public boolean isLoaded() {
            return true;
        }

    }

    /**
     * viewType is ignored, since every row uses the same item view; the customer is set before the
     * holder is returned.
     */
    @Override
    public DelayBindRecyclerView.RecyclerAdapter.DelayBindViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        CustomerPromotionItemView view = new CustomerPromotionItemView(viewGroup.getContext());
        view.customer = this.customer;
        return new DelayBindViewHolder(view);
    }
}
