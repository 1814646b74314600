/*
 * Edits one order line for a single product: a sale row and a separate gift row, each holding
 * large, middle and small unit quantities, with the sale row also holding a price and amount. User
 * edits reach onDelayedTextChanged, which acts only when the edited field has focus. Each edit is
 * checked against stock through the EntryHandler and against price limits, then recomputes the
 * amount. The rows are then rebuilt by fillProductRow or fillGiftRow and handed to rowEditor.
 * Shared state is currentPrice (price per smallest unit), priceParams, saleType (whose price acts
 * as a multiplier) and the lazily created productRow and giftRow. product, customer, saleType,
 * priceParams, templateRow, sessionInfo, rowEditor and the views must all be set before any
 * handler runs.
 */
package app.order.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.OrderItemHelper;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class SaleOrderEditFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    public ConstraintLayout collapsedPanel;
    public ConstraintLayout expandedPanel;
    public Animation expandAnim;
    public Animation collapseAnim;
    public TextView priceErrorText;
    public TextView giftStockErrorText;
    public TextView productNameText;
    public TextView priceText;
    public LinearLayout summaryLayout;
    public LinearLayout priceLayout;
    public ImageView expandIcon;

    public TextView productLabel;
    public LinearLayout unitsLayout;
    public LinearLayout productLayout;
    public TextView largeUnitLabel;
    public LinearLayout largeUnitLayout;
    public TextView middleLabel;
    public TextView smallUnitLabel;

    public EditTextDelayOnChanged largePriceEdit;
    public EditTextDelayOnChanged smallPriceEdit;
    public EditTextDelayOnChanged middlePriceEdit;
    public Button xdwAddButton;
    public EditTextDelayOnChanged largeQtyEdit;
    public EditTextDelayOnChanged smallQtyEdit;
    public EditTextDelayOnChanged middleQtyEdit;
    public TextView unitText;
    public TextView unitLabel;
    public EditTextDelayOnChanged amountEdit;
    public TextView totalText;
    public EditText deliveryDateEdit;
    public EditText remarkEdit;
    public StatisticsQuantityView productQuantityView;
    public StatisticsQuantityView giftQuantityView;
    public Button largeSubButton;
    public Button largeAddButton;
    public Button middleSubButton;
    public Button middleAddButton;
    public Button smallSubButton;
    public TextView productUnitLabel;
    public TextView productStockText;

    public LinearLayout giftLayout;
    public TextView giftLargeLabel;
    public LinearLayout footerLayout;
    public LinearLayout giftMiddleLayout;
    public TextView giftMiddleLabel;
    public LinearLayout giftSmallLayout;
    public TextView giftSmallLabel;
    public EditTextDelayOnChanged giftLargeEdit;
    public EditTextDelayOnChanged giftSmallEdit;
    public EditTextDelayOnChanged giftMiddleEdit;
    public Button giftLargeSubButton;
    public Button giftLargeAddButton;
    public Button giftMiddleSubButton;
    public Button giftMiddleAddButton;
    public Button giftSmallSubButton;
    public Button giftSmallAddButton;

    /**
     * Price per smallest unit. updatePrice derives the large and middle unit prices from it, and
     * every amount is this value times the base quantity.
     */
    public BigDecimal currentPrice = BigDecimal.ZERO;
    /**
     * Large-unit and middle-unit prices last set by updatePrice. The price handlers compare typed
     * values with these to skip edits that change nothing.
     */
    public BigDecimal largeUnitPrice = BigDecimal.ZERO;
    public BigDecimal middleUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted sale quantities per unit. A rejected entry is restored from these, and the
     * amount handler treats all three being zero as "no quantity yet".
     */
    public BigDecimal largeQty = BigDecimal.ZERO;
    public BigDecimal middleQty = BigDecimal.ZERO;
    public BigDecimal smallQty = BigDecimal.ZERO;
    /**
     * Base-unit sale quantity after the last accepted edit. checkProductStock only applies its
     * zero-price block once a quantity reaches this figure.
     */
    public int totalQuantity = 0;
    /**
     * Stock bookkeeping service. When it is null, both stock checks pass at once, and replaceRow
     * would fail because it calls this service directly.
     */
    public EntryHandler stockService = null;
    /**
     * Posts price choices from the price dialog back onto the main thread.
     */
    public Handler priceHandler = new PriceHandler(this);
    public Table saleTypeList = null;
    public ProductInfo product = null;
    public Customer customer = null;
    /**
     * Sale and gift rows for this product. They stay null until a non-zero quantity or a stock
     * check creates them through newRow, and are set back to null when a row created here is
     * emptied again.
     */
    public Row productRow = null;
    public Row giftRow = null;
    /**
     * Row copied by newRow. Its position in its table is passed to rowEditor as the insert
     * position, and its "producedate" field is sent with every stock check.
     */
    public Row templateRow = null;
    /**
     * When true, each row may hold a quantity in only one unit (see activeProductUnit). The
     * stepper add buttons also refuse to act on a disabled field.
     */
    public boolean rowLocked = false;

    /**
     * Which unit field stays enabled: 0 means all, 1 large, 2 middle, 3 small. The mode is written
     * to the row as "xsdwlx".
     */
    public int productEditMode = 0;
    public int giftEditMode = 0;
    public SaleType saleType = null;
    public PriceInfo priceParams = null;
    public int rowType = 0;
    public Warehouse sessionInfo = null;

    /**
     * Last accepted gift quantities per unit, used to restore a gift field after a rejected entry.
     */
    public BigDecimal lastLargeInput = BigDecimal.ZERO;
    public BigDecimal lastMiddleInput = BigDecimal.ZERO;
    public BigDecimal lastSmallInput = BigDecimal.ZERO;

    /**
     * Amount last shown or accepted. The amount handler restores it when a zero amount is refused.
     */
    public BigDecimal amountValue = BigDecimal.ZERO;

    /**
     * Receives every filled row together with the template row's index, so each save goes through
     * this listener.
     */
    public OrderItemHelper.OnAddNewRowListener rowEditor = null;

    public SaleOrderEditFragment() {
        super();

        amountValue = BigDecimal.ZERO;
    }

    /**
     * Returns a ProductSaleFragment2 with the activity and stock service assigned; every other
     * field still has to be set by the caller.
     */
    public static SaleOrderEditFragment newInstance(MainActivity activity, EntryHandler service) {
        ProductSaleFragment2 fragment = new ProductSaleFragment2();
        fragment.activity = activity;
        fragment.stockService = service;

        return fragment;
    }

    /**
     * Handler on the main looper that keeps only a weak reference to its fragment. A message that
     * arrives after the fragment has been collected is dropped.
     */
    public static class PriceHandler extends Handler {
        public WeakReference<SaleOrderEditFragment> ownerRef = null;

        public PriceHandler(SaleOrderEditFragment owner) {
            super(Looper.getMainLooper());

            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (ownerRef == null) {
                return;
            }

            SaleOrderEditFragment owner = ownerRef.get();
            if (owner == null) {
                return;
            }

            super.handleMessage(msg);

            // Message 0 carries the chosen price level as the int "jgjb" and the price as the
            // double "price". The double goes through its decimal string, so 12.5 becomes
            // BigDecimal 12.5 rather than a binary expansion.
            if (msg.what == 0) {
                Bundle data = msg.getData();
                owner.priceParams.priceType = data.getInt("jgjb");
                owner.priceParams.priceValue = new BigDecimal("" + data.getDouble("price"));

                // Applies the saleType multiplier and recomputes the amount, then shows the price
                // type and saves the sale row. The row is saved last so it gets the new price.
                owner.applyPrice(owner.priceParams);

                owner.priceText.setText(owner.priceParams.getPriceTypeName());

                owner.saveProductRow();
            }
        }

    }

    /**
     * Opens the price picker with the current priceParams. A row that passes every check is posted
     * to priceHandler as message 0 and is not applied inline.
     */
    public void showPriceDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(product, customer);

        dialog.priceParams = this.priceParams;
        dialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                // The checks run in order: price-change permission, a read-only row, a row whose
                // "bigPrice" is "--" (the message then depends on whether "smallPrice" holds the
                // more-entries marker), and finally a sale type with a zero multiplier. Any
                // failure leaves the price unchanged.
                if (!UserSession.isDiscountAllowed()) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }

                if (row.getBoolean("isReadOnly")) {
                    UiHelper.showToast("此价格方案无法使用。");
                    return;
                }

                if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                    String msg = ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...") ? "加载更多的历史单价。" : "该客户此价格方案未设置，无法使用。";
                    UiHelper.showToast(msg);
                    return;
                }

                // A zero saleType multiplier would turn any chosen price into zero, so selection
                // stops here.
                if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                    ValueHelper.appendStrings(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");

                    return;
                }

                Message msg = new Message();
                msg.what = 0;

                Bundle data = new Bundle();
                ValueHelper.putIntField(row.table, "jgjb", row, data, "jgjb");
                data.putDouble("price", row.getDouble(row.table.getFieldIndex("price"), -1));

                msg.setData(data);

                priceHandler.sendMessage(msg);
            }
        };

        dialog.show(activity.getCurrentFragment(), "priceDialog");
    }

    /**
     * Recomputes the amount from the three sale fields. The factors come from the strings
     * ValueHelper builds from conversionRate and midUnitRatio. For example, with factors 12 and 6,
     * quantities 2, 1 and 3 give 33 base units, and at a currentPrice of 1.5 the amount is 49.50.
     */
    public final void recalcAmount() {
        BigDecimal large = ValueHelper.parseChangedDecimal(largeQtyEdit);
        BigDecimal middle = ValueHelper.parseChangedDecimal(middleQtyEdit);
        BigDecimal small = ValueHelper.parseChangedDecimal(smallQtyEdit);

        BigDecimal quotient = new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, ""));
        BigDecimal qty = large.multiply(quotient);
        // The middle factor is only parsed and added when a middle quantity is positive.
        if (middle.compareTo(BigDecimal.ZERO) > 0) {
            quotient = new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, ""));
            qty = qty.add(middle.multiply(quotient));
        }
        qty = qty.add(small);

        quotient = currentPrice.multiply(qty);
        // The amount is rounded half-up to two decimals, and the same value is shown and kept in
        // amountValue.
        quotient = quotient.setScale(2, BigDecimal.ROUND_HALF_UP);

        amountEdit.setText(ConvertUtils.formatDecimal(quotient));

        amountValue = quotient;
    }

    /**
     * Keeps giftRow in step with the three gift fields, following the same rules as
     * saveProductRow.
     */
    public final void updateGiftRow() {
        BigDecimal largeQty = ValueHelper.parseChangedDecimal(giftLargeEdit);
        BigDecimal middleQty = ValueHelper.parseChangedDecimal(giftMiddleEdit);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(giftSmallEdit);

        boolean tempData = largeQty.compareTo(BigDecimal.ZERO) == 0
            && middleQty.compareTo(BigDecimal.ZERO) == 0
            && smallQty.compareTo(BigDecimal.ZERO) == 0;

        // With all gift quantities zero, the row's "rowid" is set to "0". A row numbered above
        // rowCount was created by newRow in this session, so it is cleared through replaceRow and
        // dropped. Any other row is still filled with the zeros and passed on.
        if (giftRow != null) {
            if (tempData) {
                giftRow.values[giftRow.table.getFieldIndex("rowid")] = "0";

                // Every row reaching here must carry an Integer "RowIndex" extra, as newRow gives
                // one. Otherwise the cast fails.
                int rowIndex = ((Integer) giftRow.getExtra("RowIndex")).intValue();
                boolean bRows = rowIndex > rowCount;
                if (bRows) {
                    replaceRow(giftRow, null);
                    giftRow = null;
                    return;
                }
            }

            fillGiftRow(giftRow);
        } else {
            // Zero quantities with no gift row yet need no row at all.
            if (tempData) {
                return;
            }

            Row row = newRow();
            fillGiftRow(row);
            giftRow = row;
        }
    }

    /**
     * Returns true when the price is allowed. Items whose sortOrder is non-zero always pass. A
     * limit only applies when it is above zero, and only for price types 1, 3 and 7. Any other
     * price type passes and clears the shared error text.
     */
    public boolean checkPriceRange(BigDecimal price) {
        if (product.sortOrder != 0) {
            return true;
        }

        BigDecimal theMinPrice = product.minPrice;
        BigDecimal theMaxPrice = product.maxPrice;
        // Example: with minPrice 2.00 and a typed 1.80 under price type 7, the below-minimum
        // warning is shown and false is returned. The same 1.80 under price type 6 passes.
        if (theMinPrice.doubleValue() > 0 && price.compareTo(theMinPrice) < 0) {
            int priceType = priceParams.priceType;
            if (priceType == 1 || priceType == 3 || priceType == 7) {
                showPriceLimitWarning(theMinPrice, 0);
                return false;
            }
        }

        if (theMaxPrice.doubleValue() > 0 && price.compareTo(theMaxPrice) > 0) {
            int priceType = priceParams.priceType;
            if (priceType == 1 || priceType == 3 || priceType == 7) {
                showPriceLimitWarning(theMaxPrice, 1);
                return false;
            }
        }

        // The error line is shared with stock messages, so a passing price also clears a stock
        // warning shown there.
        hidePriceError();

        return true;
    }

    /**
     * Fills a gift row: sale type "1202", price level 6, and zero price, amount and "jf". The
     * quantities come from the gift fields and are scaled to base units the same way as
     * recalcAmount.
     */
    public final void fillGiftRow(Row data) {
        BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(giftLargeEdit.getText());
        BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(giftMiddleEdit.getText());
        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(giftSmallEdit.getText());

        data.values[data.table.getFieldIndex("saleType")] = "1202";

        data.setDecimal("dsl", dsl);
        data.setDecimal("zsl", zsl);

        data.setDecimal("xsl", xsl);

        BigDecimal quotient = new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, ""));
        BigDecimal qty = dsl.multiply(quotient);
        if (zsl.compareTo(BigDecimal.ZERO) > 0) {
            quotient = new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, ""));
            qty = qty.add(zsl.multiply(quotient));
        }
        qty = qty.add(xsl);

        data.setDecimal("quantity", qty);

        // Gift rows always carry price level 6 and zero money fields, whatever price the sale row
        // uses.
        data.setInt("jgjb", 6);
        data.values[data.table.getFieldIndex("price")] = "0.00";

        data.values[data.table.getFieldIndex("amount")] = "0.00";
        data.values[data.table.getFieldIndex("jf")] = "0.00";

        deliveryDateEdit.getText().toString().isEmpty();
        data.values[data.table.getFieldIndex("dyyscrq")] = deliveryDateEdit.getText().toString();
        data.values[data.table.getFieldIndex("bz")] = remarkEdit.getText().toString();

        // Stores which gift unit field was left editable, then hands the row to rowEditor at the
        // template row's position.
        data.setInt("xsdwlx", giftEditMode);

        rowEditor.onAddNewRow(data, templateRow.table.rows.indexOf(templateRow));
    }

    /**
     * Both stock checks run before the result is looked at, so each can show its own error. A
     * price outside the limits only blocks the page when the sale quantity is above zero.
     */
    @Override
    public boolean isPageReady() {
        int qty1 = totalProductQuantity();
        int qty2 = totalGiftQuantity();

        boolean bFlag = checkProductStock(qty1);
        boolean bFlag2 = checkGiftStock(qty2);
        if (!(bFlag && bFlag2)) {
            return false;
        }

        if (productRow != null) {
            BigDecimal theUnitPrice = productRow.getDecimal(productRow.table.getFieldIndex("price"), -1);
            if (!checkPriceRange(theUnitPrice)) {
                if (totalProductQuantity() > 0) {
                    UiHelper.showToast("单价不正确请调整！");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns false when the product quantity cannot be booked. Items with a non-zero sortOrder, a
     * null stock service and a zero quantity all pass, and the zero case also clears the error
     * line.
     */
    public final boolean checkProductStock(int qty) {
        if (product.sortOrder != 0) {
            return true;
        }

        if (stockService == null) {
            return true;
        }

        if (qty == 0) {
            hidePriceError();
            return true;
        }

        // Creates the sale row on demand, so that recordEntry always has a row to book against.
        if (productRow == null) {
            productRow = newRow();
        }

        // Blocks a zero unit price once the quantity has reached the last accepted total, unless
        // the sale type's multiplier is itself zero (a free sale type).
        if (qty >= totalQuantity && this.currentPrice.compareTo(BigDecimal.ZERO) == 0) {
            if (saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
        }

        // The stock service books qty base units of this product for the template row's
        // "producedate". A false result means stock is short.
        boolean result = stockService.recordEntry(productRow, product.productId, templateRow.getDate(templateRow.table.getFieldIndex("producedate")), qty);

        if (!result) {
            UiHelper.showToast("出库超出库存数量！");
            showStockError("库存不足！");
            return false;
        }

        hidePriceError();

        return true;
    }

    /**
     * Gift counterpart of checkProductStock. It books against giftRow and reports shortage in
     * giftStockErrorText rather than the shared price and stock error line.
     */
    public final boolean checkGiftStock(int qty) {
        if (product.sortOrder != 0) {
            return true;
        }

        if (stockService == null) {
            return true;
        }

        if (qty == 0) {
            hideStockError();
            return true;
        }

        if (giftRow == null) {
            giftRow = newRow();
        }

        boolean result = stockService.recordEntry(giftRow, product.productId, templateRow.getDate(templateRow.table.getFieldIndex("producedate")), qty);
        if (!result) {
            UiHelper.showToast("出库超出库存数量！");
            giftStockErrorText.setVisibility(View.VISIBLE);
            giftStockErrorText.setError("");
            giftStockErrorText.setText("库存不足！");
            return false;
        }

        hideStockError();

        return true;
    }

    /**
     * Keeps productRow in step with the three sale fields. All-zero input sets "rowid" to "0" and
     * drops a row that newRow created (RowIndex above rowCount). Otherwise it fills the existing
     * row or creates one.
     */
    public final void saveProductRow() {
        BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(middleQtyEdit.getText());
        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        boolean tempData = dsl.compareTo(BigDecimal.ZERO) == 0
            && zsl.compareTo(BigDecimal.ZERO) == 0
            && xsl.compareTo(BigDecimal.ZERO) == 0;

        if (productRow != null) {
            if (tempData) {
                productRow.values[productRow.table.getFieldIndex("rowid")] = "0";

                int rowIndex = ((Integer) productRow.getExtra("RowIndex")).intValue();
                boolean bRows = rowIndex > rowCount;
                if (bRows) {
                    replaceRow(productRow, null);
                    productRow = null;
                    return;
                }
            }

            fillProductRow(productRow);
        } else {
            if (tempData) {
                return;
            }

            Row row = newRow();

            fillProductRow(row);

            productRow = row;
        }
    }

    /**
     * Total sale quantity in base units as an int. The large quantity is scaled by conversionRate
     * here, and ValueHelper.sumDecimalsToInt is given the middle quantity, its ratio factor, the
     * scaled large quantity and the small quantity.
     */
    public final int totalProductQuantity() {
        BigDecimal qty1 = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        BigDecimal qty2 = ConvertUtils.toBigDecimalOrZero(middleQtyEdit.getText());
        BigDecimal qty3 = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        BigDecimal qty = qty1.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(qty2, new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")), qty, qty3);
    }

    /**
     * Same total for the gift fields, read through ValueHelper.parseChangedDecimal.
     */
    public final int totalGiftQuantity() {
        BigDecimal qty1 = ValueHelper.parseChangedDecimal(giftLargeEdit);
        BigDecimal qty2 = ValueHelper.parseChangedDecimal(giftMiddleEdit);
        BigDecimal qty3 = ValueHelper.parseChangedDecimal(giftSmallEdit);

        qty1 = qty1.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(qty2, new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")), qty1, qty3);
    }

    /**
     * Starts from the price the product resolves for this customer. Sale types 1202 to 1209, and
     * any sale type whose multiplier is zero, get price 0 with price type 6. Any other sale type
     * keeps the resolved price.
     */
    public final PriceInfo buildPriceParams() {
        PriceInfo params = product.resolvePrice(customer);

        switch (saleType.id) {
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
                params.priceValue = BigDecimal.ZERO;
                params.priceType = 6;
                return params;
        }

        if (saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            return params;
        }

        params.priceValue = BigDecimal.ZERO;
        params.priceType = 6;

        return params;
    }

    /**
     * Switches between the expanded and collapsed panels. Collapsing also ends the activity's
     * search mode and keeps the summary and price rows taking up space (INVISIBLE rather than
     * GONE).
     */
    public void togglePanel() {
        if (expandedPanel.getVisibility() == View.VISIBLE) {
            expandIcon.startAnimation(expandAnim);

            expandedPanel.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();

            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            expandIcon.startAnimation(collapseAnim);

            expandedPanel.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);

            collapsedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Count of rows that existed before this editor. newRow numbers its rows from rowCount + 1,
     * and the save methods use that to tell new rows from existing ones.
     */
    public int rowCount;

    /**
     * Copies the template row and tags it with its RowIndex, the row type and the warehouse id as
     * a string in "ckid".
     */
    public final Row newRow() {
        Row row = templateRow.table.copyRow(templateRow);
        row.extras.put("RowIndex", rowCount + 1);
        row.extras.put("type", rowType);

        String s = sessionInfo.warehouseId.toString();
        row.extras.put("ckid", s);

        return row;
    }

    /**
     * Does nothing unless there are at least two sale types. The dialog title and the large-unit
     * price (resolved price times the conversion factor) go in as arguments, and the selected row
     * is passed to onSaleTypeSelected.
     */
    public void showSaleTypeDialog() {
        if (saleTypeList.getRowCount() <= 1) {
            return;
        }

        Bundle arguments = ValueHelper.singleStringBundle("title", "选择销售类型");

        BigDecimal value = this.product.resolvePrice(customer).priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));
        ValueHelper.putUnitPrice(arguments, "unitName", product.bigUnitName, value, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(arguments);

        dialog.itemData = saleTypeList;

        dialog.showWithCallback(activity.getCurrentFragment(), this::onSaleTypeSelected);
    }

    /**
     * Fills a sale row from the fields and current price. The row gets the sale type id, the three
     * unit quantities, the base quantity, the price level, currentPrice, the two-decimal amount,
     * "jf", the delivery date, the remark and the edit mode.
     */
    public final void fillProductRow(Row data) {
        data.setInt("saleType", saleType.id);

        BigDecimal dsl = ValueHelper.parseChangedDecimal(largeQtyEdit);
        BigDecimal zsl = ValueHelper.parseChangedDecimal(middleQtyEdit);
        // xsl comes back from ValueHelper.storeDecimalField, which is also given the row, the
        // "dsl" name and dsl. No other line in this method writes "dsl".
        BigDecimal xsl = ValueHelper.storeDecimalField(smallQtyEdit, data, "dsl", dsl);
        data.setDecimal("zsl", zsl);

        data.setDecimal("xsl", xsl);

        BigDecimal quotient = new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, ""));
        BigDecimal qty = dsl.multiply(quotient);
        if (zsl.compareTo(BigDecimal.ZERO) > 0) {
            quotient = new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, ""));
            qty = qty.add(zsl.multiply(quotient));
        }
        qty = qty.add(xsl);

        // Same rounding as recalcAmount, so the saved amount matches the amount shown.
        quotient = this.currentPrice.multiply(qty);
        quotient = quotient.setScale(2, BigDecimal.ROUND_HALF_UP);

        data.setDecimal("quantity", qty);

        data.setInt("jgjb", this.priceParams.priceType);

        data.setDecimal("price", this.currentPrice);
        data.setDecimal("amount", quotient);

        BigDecimal jf;
        // "jf" is only computed inside UserSession.isInDateRange() and for a non-zero price. It
        // starts as salesRate times the base quantity and is combined with amountRate and the
        // amount by ValueHelper.roundDecimalSum. Otherwise it is zero.
        if (UserSession.isInDateRange() && currentPrice.compareTo(BigDecimal.ZERO) != 0) {
            jf = product.salesRate.multiply(qty);
            jf = ValueHelper.roundDecimalSum(product.amountRate, quotient, jf);
        } else {
            jf = BigDecimal.ZERO;
        }

        data.values[data.table.getFieldIndex("jf")] = jf.toPlainString();

        deliveryDateEdit.getText().toString().isEmpty();
        data.values[data.table.getFieldIndex("dyyscrq")] = deliveryDateEdit.getText().toString();
        data.values[data.table.getFieldIndex("bz")] = remarkEdit.getText().toString();

        data.setInt("xsdwlx", productEditMode);

        rowEditor.onAddNewRow(data, templateRow.table.rows.indexOf(templateRow));
    }

    /**
     * Base-unit total for given large, middle and small quantities. The steppers use it to check
     * stock for a value before it is written to a field.
     */
    public final int calcBaseQuantity(BigDecimal qty1, BigDecimal qty2, BigDecimal qty3) {
        BigDecimal qty = qty1.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(qty2, new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")), qty, qty3);
    }

    /**
     * Switches the sale type from the picked row. It then rebuilds and applies the price, shows
     * the price type and saves the sale row. An exception is only printed, so fields set before
     * the failure keep their new values.
     */
    public void onSaleTypeSelected(Row data) {
        try {
            int it = data.getInt(data.table.getFieldIndex("id"));

            saleType = SaleType.loadById(it);

            this.productNameText.setText(saleType.name);

            priceParams = this.buildPriceParams();
            applyPrice(this.priceParams);

            this.showPrice(this.priceParams);

            saveProductRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets a row's "rowid", quantities, money fields, date, remark and unit mode before it is
     * handed to the stock service. A null row is ignored, which lets replaceRow take a single row.
     */
    public final void clearRow(Row data) {
        if (data == null) {
            return;
        }

        data.values[data.table.getFieldIndex("rowid")] = "0";
        data.values[data.table.getFieldIndex("dsl")] = "";
        data.values[data.table.getFieldIndex("zsl")] = "";
        data.values[data.table.getFieldIndex("xsl")] = "";

        data.values[data.table.getFieldIndex("quantity")] = "";

        data.values[data.table.getFieldIndex("amount")] = "0.00";
        data.values[data.table.getFieldIndex("jf")] = "0.00";

        // The delivery date is reset to a fixed default date string rather than left empty.
        data.values[data.table.getFieldIndex("dyyscrq")] = "2000-01-01";
        data.values[data.table.getFieldIndex("bz")] = "";

        data.values[data.table.getFieldIndex("xsdwlx")] = "";
    }

    /**
     * Central handler for delayed edits. Each case returns at once unless its field has focus, so
     * text set by code (after clearAllFocus, or from the steppers' requestFocus flow) only counts
     * when the field is focused. Quantity cases check stock, then either accept the value and
     * save, or restore the last accepted value.
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText control,
                                     Editable s) {
        switch (control.getId()) {
            case R.id.txtDDWSL:
                // Large sale quantity. A stock failure drops focus and falls through to restore
                // largeQty.
                if (largeQtyEdit.hasFocus() == false) {
                    return;
                }

                boolean bFlag = checkProductStock(totalProductQuantity());
                if (!bFlag) {
                    this.largeQtyEdit.clearFocus();
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.largeQtyEdit.getText());
                    BigDecimal dsl2 = sl.multiply(product.conversionRate);
                    double dsl0 = dsl2.doubleValue();
                    double dsl1 = dsl2.intValue();
                    // The large quantity times conversionRate is compared with its int truncation
                    // through ValueHelper.subtractDoubles. A positive result is refused with a
                    // toast because the large quantity cannot be expressed in whole small units.
                    if (!(ValueHelper.subtractDoubles(dsl1, dsl1, dsl0, dsl1) > 0)) {
                        // On acceptance the editable unit is recomputed first, so that with
                        // rowLocked the other unit fields are disabled before the row is saved.
                        productEditMode = activeProductUnit();
                        setProductEditable();

                        this.largeQty = sl;
                        this.totalQuantity = totalProductQuantity();

                        recalcAmount();

                        refreshQuantityViews();

                        saveProductRow();

                        return;
                    } else {
                        UiHelper.showToast("大数量无法转换成小单位");
                    }
                }

                // Reached on any rejection. It puts back the last accepted large quantity.
                largeQtyEdit.setText(ConvertUtils.formatDecimal(largeQty));

                break;
            case R.id.et_zp_ddwsl:
                if (this.giftLargeEdit.hasFocus() == false) {
                    return;
                }

                bFlag = checkGiftStock(totalGiftQuantity());
                if (!bFlag) {
                    this.giftLargeEdit.clearFocus();
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.giftLargeEdit.getText());
                    BigDecimal dsl2 = sl.multiply(product.conversionRate);
                    double dsl0 = dsl2.doubleValue();
                    double dsl1 = dsl2.intValue();
                    // Gift large quantity follows the same rules, but keeps its value in
                    // lastLargeInput and saves through updateGiftRow.
                    double dslRest = ValueHelper.subtractDoubles(dsl1, dsl1, dsl0, dsl1);
                    if (!(dslRest > 0)) {
                        giftEditMode = activeGiftUnit();
                        setGiftEditable();

                        this.lastLargeInput = sl;

                        this.refreshQuantityViews();

                        updateGiftRow();

                        return;
                    } else {
                        UiHelper.showToast("大数量无法转换成小单位");
                    }
                }

                this.giftLargeEdit.setText(ConvertUtils.formatDecimal(this.lastLargeInput));

                break;
            case R.id.txtZDWSL:
                if (middleQtyEdit.hasFocus() == false) {
                    return;
                }

                bFlag = checkProductStock(totalProductQuantity());
                if (!bFlag) {
                    this.middleQtyEdit.clearFocus();
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.middleQtyEdit.getText());
                    BigDecimal dsl = sl.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")));
                    double dsl1 = dsl.intValue();
                    double restValue = ValueHelper.subtractDoubles(dsl1, dsl1, dsl.doubleValue(), dsl1);
                    if (!(restValue > 0)) {
                        // An unchanged middle quantity returns without any save or restore.
                        if (sl.compareTo(middleQty) == 0) {
                            return;
                        }

                        productEditMode = activeProductUnit();
                        setProductEditable();

                        this.middleQty = sl;
                        this.totalQuantity = totalProductQuantity();

                        recalcAmount();

                        refreshQuantityViews();

                        saveProductRow();

                        return;
                    } else {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                    }
                }

                middleQtyEdit.setText(ConvertUtils.formatDecimal(this.middleQty));

                break;
            case R.id.et_zp_zdwsl:
                if (giftMiddleEdit.hasFocus() == false) {
                    return;
                }

                bFlag = checkGiftStock(totalGiftQuantity());
                if (!bFlag) {
                    this.giftMiddleEdit.clearFocus();
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.giftMiddleEdit.getText());
                    BigDecimal dsl2 = sl.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")));
                    double dsl0 = dsl2.doubleValue();
                    double dsl1 = dsl2.intValue();
                    double dslRest = ValueHelper.subtractDoubles(dsl1, dsl1, dsl0, dsl1);
                    if (!(dslRest > 0)) {
                        giftEditMode = activeGiftUnit();
                        setGiftEditable();

                        this.lastMiddleInput = sl;

                        this.refreshQuantityViews();

                        updateGiftRow();

                        return;
                    } else {
                        UiHelper.showToast("中数量无法转换成小单位");
                    }
                }

                this.giftMiddleEdit.setText(ConvertUtils.formatDecimal(this.lastMiddleInput));

                break;
            case R.id.txtXDWSL:
                if (smallQtyEdit.hasFocus() == false) {
                    return;
                }

                bFlag = checkProductStock(totalProductQuantity());
                if (!bFlag) {
                    this.smallQtyEdit.clearFocus();

                    // The small sale quantity restores only on a stock failure. It has no
                    // fractional check and returns early when the value is unchanged.
                    smallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

                    if (sl.compareTo(smallQty) == 0) {
                        return;
                    }

                    productEditMode = activeProductUnit();
                    setProductEditable();

                    smallQty = sl;
                    this.totalQuantity = totalProductQuantity();

                    recalcAmount();

                    refreshQuantityViews();

                    saveProductRow();
                }

                break;
            case R.id.et_zp_xdwsl:
                if (giftSmallEdit.hasFocus() == false) {
                    return;
                }

                bFlag = checkGiftStock(totalGiftQuantity());
                if (!bFlag) {
                    this.giftSmallEdit.clearFocus();
                } else {
                    BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.giftSmallEdit.getText());
                    double dsl0 = sl.doubleValue();
                    double dsl1 = sl.intValue();
                    // Gift small quantities must be whole. For example, 2.5 fails the check and
                    // the field goes back to lastSmallInput.
                    double dslRest = ValueHelper.subtractDoubles(dsl1, dsl1, dsl0, dsl1);
                    if (!(dslRest > 0)) {
                        giftEditMode = activeGiftUnit();
                        setGiftEditable();

                        this.lastSmallInput = sl;

                        this.refreshQuantityViews();

                        updateGiftRow();
                        return;
                    } else {
                        UiHelper.showToast("小单位不能有小数。");
                    }
                }

                this.giftSmallEdit.setText(ConvertUtils.formatDecimal(this.lastSmallInput));

                break;
            // Large-unit price typed by the user. It is turned into a per-small-unit price with 8
            // decimals, so 24 at a conversion rate of 12 gives 2.00000000. The price type becomes
            // 7 and the limits are checked, but the save still happens when the check fails.
            case R.id.txtddj:
                if (this.largePriceEdit.hasFocus() == false) {
                    return;
                }

                BigDecimal ddj = ConvertUtils.toBigDecimalOrZero(this.largePriceEdit.getText());
                BigDecimal ddjUnit = ddj.divide(this.product.conversionRate, 8, BigDecimal.ROUND_HALF_UP);

                // The comparison is with the stored large price, not the converted one, so
                // retyping the same value does nothing.
                if (largeUnitPrice.compareTo(ddj) == 0) {
                    return;
                }

                // Passing this field's id stops updatePrice from rewriting the text the user is
                // typing.
                this.updatePrice(ddjUnit, R.id.txtddj);

                recalcAmount();

                priceParams.priceValue = ddjUnit;
                priceParams.priceType = 7;
                showPrice(priceParams);
                checkPriceRange(ddjUnit);

                saveProductRow();

                break;
            // Small-unit price is already per base unit. It is scaled to 8 decimals and compared
            // with currentPrice.
            case R.id.txtxdj:
                if (smallPriceEdit.hasFocus() == false) {
                    return;
                }

                BigDecimal xdj = ValueHelper.parseEditDecimalScaled(smallPriceEdit, 8, BigDecimal.ROUND_HALF_UP);
                if (this.currentPrice.compareTo(xdj) == 0) {
                    return;
                }

                this.updatePrice(xdj, R.id.txtxdj);

                recalcAmount();

                priceParams.priceValue = xdj;
                priceParams.priceType = 7;
                showPrice(priceParams);
                checkPriceRange(xdj);

                saveProductRow();

                break;
            // Middle-unit price is divided by the middle factor in the same way. For example, 12
            // at a factor of 6 gives 2.00000000 per small unit.
            case R.id.txtzdj:
                if (this.middlePriceEdit.hasFocus() == false) {
                    return;
                }

                BigDecimal zdj = ConvertUtils.toBigDecimalOrZero(this.middlePriceEdit.getText());
                BigDecimal zdjUnit = zdj.divide(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);

                if (middleUnitPrice.compareTo(zdj) == 0) {
                    return;
                }

                this.updatePrice(zdjUnit, R.id.txtzdj);

                recalcAmount();

                priceParams.priceValue = zdjUnit;
                priceParams.priceType = 7;
                showPrice(priceParams);
                checkPriceRange(zdjUnit);

                saveProductRow();

                break;
            // A typed amount sets the unit price to amount divided by base quantity, at 8
            // decimals: 100 over 33 units gives 3.03030303. updatePrice is given 0, so all three
            // price fields are rewritten.
            case R.id.txtzje:
                if (amountEdit.hasFocus() == false) {
                    return;
                }

                // The stored quantities are tested first and the live field totals after. Either
                // being zero clears or refuses the amount.
                if (largeQty.compareTo(BigDecimal.ZERO) == 0 && middleQty.compareTo(BigDecimal.ZERO) == 0 && smallQty.compareTo(BigDecimal.ZERO) == 0) {
                    this.amountValue = BigDecimal.ZERO;
                    amountEdit.setText("");

                    UiHelper.showToast("请先输入产品数量。");
                    return;
                }

                BigDecimal zje = ValueHelper.parseChangedDecimal(amountEdit);

                // A zero amount is refused unless the sale type's multiplier is itself zero, and
                // the previous amount is restored.
                if (this.saleType.price.compareTo(BigDecimal.ZERO) != 0 && zje.compareTo(BigDecimal.ZERO) == 0) {
                    amountEdit.setText(UiHelper.formatDecimal(this.amountValue));

                    UiHelper.showToast("金额不能为0。");

                    return;
                }

                BigDecimal sl1 = ValueHelper.parseChangedDecimal(largeQtyEdit).multiply(product.conversionRate);
                BigDecimal sl2 = ValueHelper.parseChangedDecimal(middleQtyEdit).multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")));
                BigDecimal sl3 = ValueHelper.parseChangedDecimal(smallQtyEdit);
                BigDecimal zsl = sl1.add(sl2).add(sl3);
                if (zsl.compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showToast("请先输入产品数量。");
                    return;
                }

                BigDecimal unitPrice = zje.divide(zsl, 8, BigDecimal.ROUND_HALF_UP);
                updatePrice(unitPrice, 0);

                priceParams.priceValue = unitPrice;
                priceParams.priceType = 7;
                showPrice(priceParams);
                checkPriceRange(unitPrice);

                this.amountValue = zje;

                saveProductRow();

                break;
            default:
                break;
        }
    }

    /**
     * Applies a resolved price. Focus is cleared first so the rewritten price fields are not taken
     * as user edits. The price is multiplied by the sale type's multiplier: 10 at a multiplier of
     * 0.8 becomes 8, and the amount is then recomputed.
     */
    public final void applyPrice(PriceInfo priceInfo) {
        this.clearAllFocus();

        this.updatePrice(priceInfo.priceValue.multiply(this.saleType.price), 0);

        recalcAmount();
    }

    /**
     * Builds the "limit/small unit" text and a message whose wording depends on session
     * permissions. A priceType of 0 means below the minimum and any other value means above the
     * maximum. The message is shown in the shared error line.
     */
    public void showPriceLimitWarning(BigDecimal price, int priceType) {
        StringBuilder limit = new StringBuilder();
        ValueHelper.appendDecimalTo(price, limit, "/");
        String limitText = limit.append(product.smallUnit).toString();

        StringBuilder msg = new StringBuilder();
        if (priceType == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendWrapped(msg, "低于最低价(", limitText, ")，请调整。");
            } else {
                ValueHelper.appendWrapped(msg, "提示！产品最低售价(", limitText, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendWrapped(msg, "高于最高价(", limitText, ")，请调整。");
            } else {
                ValueHelper.appendWrapped(msg, "提示！产品最高售价(", limitText, ")");
            }
        }

        showStockError(msg.toString());
    }

    /**
     * Stores value as currentPrice and derives the large price (times conversionRate) and middle
     * price (times midUnitRatio). Each price field except the one whose id equals fromId is then
     * written: small and middle at 8 decimals, large at 2. Because view ids are non-zero, a fromId
     * of 0 rewrites all three.
     */
    public final void updatePrice(BigDecimal value, int fromId) {
        BigDecimal largeUnitPrice = value.multiply(this.product.conversionRate);
        BigDecimal middleUnitPrice = value.multiply(new BigDecimal(this.product.midUnitRatio));

        this.largeUnitPrice = largeUnitPrice;
        this.middleUnitPrice = middleUnitPrice;
        currentPrice = value;

        // A zero price blanks the fields instead of showing zeros.
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            if (this.smallPriceEdit.getId() != fromId) {
                ValueHelper.setChangedScaled(value, 8, BigDecimal.ROUND_HALF_UP, this.smallPriceEdit);
            }

            if (this.middlePriceEdit.getId() != fromId) {
                ValueHelper.setChangedScaled(middleUnitPrice, 8, BigDecimal.ROUND_HALF_UP, this.middlePriceEdit);
            }

            if (this.largePriceEdit.getId() != fromId) {
                ValueHelper.setChangedScaled(largeUnitPrice, 2, BigDecimal.ROUND_HALF_UP, this.largePriceEdit);
            }
        } else {
            if (this.smallPriceEdit.getId() != fromId) {
                this.smallPriceEdit.setText("");
            }

            if (this.middlePriceEdit.getId() != fromId) {
                this.middlePriceEdit.setText("");
            }

            if (this.largePriceEdit.getId() != fromId) {
                this.largePriceEdit.setText("");
            }
        }
    }

    /**
     * Writes the text through ValueHelper.setTextWithSelection with 0 as its last argument.
     */
    public final void setTextQuietly(EditText targetEdit, String text) {
        ValueHelper.setTextWithSelection(targetEdit, text, 0);
    }

    /**
     * Clears one or two rows and passes both, even a null, to the stock service's applyBoth.
     */
    public final void replaceRow(Row data1, Row data2) {
        clearRow(data1);
        clearRow(data2);

        stockService.applyBoth(data1, data2);
    }

    /**
     * Shows only the price type's name; the price value itself is not displayed here.
     */
    public final void showPrice(PriceInfo priceInfo) {
        String name = priceInfo.getPriceTypeName();
        this.priceText.setText(name);
    }

    /**
     * Passes the image path and remarkEdit to ValueHelper.copyBuilderToEdit, which works on the
     * remark field.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String path) {
        ValueHelper.copyBuilderToEdit(remarkEdit, new StringBuilder(), path, remarkEdit);
    }

    /**
     * Plus and minus stepper for the large sale quantity. With rowLocked, the add button refuses
     * to act when the field is disabled. The field takes focus so the delayed handler accepts the
     * written value. A zero result blanks the field, and a new value is written only when it
     * passes the stock check.
     */
    public void onLargeUnitStep(View control) {
        if (control.getId() == largeAddButton.getId() && !this.largeQtyEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal otherQty = ConvertUtils.toBigDecimalOrZero(this.middleQtyEdit.getText());
        BigDecimal thirdQty = ConvertUtils.toBigDecimalOrZero(this.smallQtyEdit.getText());

        largeQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(largeQtyEdit)) {
            qty = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        }

        switch (control.getId()) {
            case R.id.ddwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // Subtracting only happens when the value is strictly above one; one or less
                // becomes zero. For example, 3 becomes 2, and 1 becomes 0 and blanks the field.
                if (qty.compareTo(BigDecimal.ONE) >= 1) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            largeQtyEdit.setText("");

            return;
        }

        // Stock is checked with the other two units as typed plus the new large value, before that
        // value reaches the field.
        boolean bFlag = checkProductStock(calcBaseQuantity(qty, otherQty, thirdQty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(largeQtyEdit, ConvertUtils.formatDecimal(qty));
    }

    /**
     * Small sale stepper, following the same steps. Here subtraction happens at one or above, so 1
     * steps to 0 and blanks the field.
     */
    public void onSmallUnitStep(View control) {
        if (control.getId() == xdwAddButton.getId() && !this.smallQtyEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal firstQty = ConvertUtils.toBigDecimalOrZero(this.largeQtyEdit.getText());
        BigDecimal otherQty = ConvertUtils.toBigDecimalOrZero(this.middleQtyEdit.getText());

        smallQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallQtyEdit)) {
            qty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());
        }

        switch (control.getId()) {
            case R.id.xdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            smallQtyEdit.setText("");

            return;
        }

        boolean bFlag = checkProductStock(calcBaseQuantity(firstQty, otherQty, qty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(smallQtyEdit, ConvertUtils.formatDecimal(qty));
    }

    /**
     * Middle sale stepper, same steps as the small one.
     */
    public void onMiddleUnitStep(View control) {
        if (control.getId() == middleAddButton.getId() && !this.middleQtyEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal firstQty = ConvertUtils.toBigDecimalOrZero(this.largeQtyEdit.getText());
        BigDecimal thirdQty = ConvertUtils.toBigDecimalOrZero(this.smallQtyEdit.getText());

        middleQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(middleQtyEdit)) {
            qty = ConvertUtils.toBigDecimalOrZero(middleQtyEdit.getText());
        }

        switch (control.getId()) {
            case R.id.zdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            this.middleQtyEdit.setText("");

            return;
        }

        boolean bFlag = checkProductStock(calcBaseQuantity(firstQty, qty, thirdQty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(this.middleQtyEdit, ConvertUtils.formatDecimal(qty));
    }

    /**
     * Shows a message in the error line that price and stock problems share.
     */
    public final void showStockError(String msg) {
        priceErrorText.setVisibility(View.VISIBLE);
        priceErrorText.setError("");
        priceErrorText.setText(msg);
    }

    /**
     * Loads the sale type by id. If loading throws, it falls back to id 1201 with a multiplier of
     * 1.
     */
    public final void loadSaleType(int saleTypeId) {
        try {
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception e) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * Gift steppers need a sale type row with id "1202" in saleTypeList; otherwise they only show
     * a message. The rest matches the sale steppers but checks gift stock.
     */
    public void onGiftLargeStep(View control) {
        if (this.saleTypeList.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        if (control.getId() == giftLargeAddButton.getId() && !this.giftLargeEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal otherQty = ValueHelper.parseChangedDecimal(this.giftMiddleEdit);
        BigDecimal thirdQty = ValueHelper.parseChangedDecimal(this.giftSmallEdit);

        this.giftLargeEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.giftLargeEdit)) {
            qty = ValueHelper.parseChangedDecimal(this.giftLargeEdit);
        }

        switch (control.getId()) {
            case R.id.ddw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            this.giftLargeEdit.setText("");

            return;
        }

        boolean bFlag = checkGiftStock(calcBaseQuantity(qty, otherQty, thirdQty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(this.giftLargeEdit, ConvertUtils.formatDecimal(qty));
    }

    public void onGiftSmallStep(View control) {
        if (this.saleTypeList.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        if (control.getId() == giftSmallAddButton.getId() && !this.giftSmallEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal firstQty = ValueHelper.parseChangedDecimal(this.giftLargeEdit);
        BigDecimal otherQty = ValueHelper.parseChangedDecimal(this.giftMiddleEdit);

        this.giftSmallEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.giftSmallEdit)) {
            qty = ValueHelper.parseChangedDecimal(this.giftSmallEdit);
        }

        switch (control.getId()) {
            case R.id.xdw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            this.giftSmallEdit.setText("");

            return;
        }

        boolean bFlag = checkGiftStock(calcBaseQuantity(firstQty, otherQty, qty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(this.giftSmallEdit, ConvertUtils.formatDecimal(qty));
    }

    public void onGiftMiddleStep(View control) {
        if (this.saleTypeList.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        if (control.getId() == giftMiddleAddButton.getId() && !this.giftMiddleEdit.isEnabled() && this.rowLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal firstQty = ValueHelper.parseChangedDecimal(this.giftLargeEdit);
        BigDecimal thirdQty = ValueHelper.parseChangedDecimal(this.giftSmallEdit);

        this.giftMiddleEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.giftMiddleEdit)) {
            qty = ValueHelper.parseChangedDecimal(this.giftMiddleEdit);
        }

        switch (control.getId()) {
            case R.id.zdw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
            default:
                break;
        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            this.giftMiddleEdit.setText("");

            return;
        }

        boolean bFlag = checkGiftStock(calcBaseQuantity(firstQty, qty, thirdQty));
        if (!bFlag) {
            return;
        }

        setTextQuietly(this.giftMiddleEdit, ConvertUtils.formatDecimal(qty));
    }

    /**
     * Drops focus from every editable field, so that the focus gate in onDelayedTextChanged
     * ignores text written by code next.
     */
    public final void clearAllFocus() {
        largePriceEdit.clearFocus();
        middlePriceEdit.clearFocus();
        smallPriceEdit.clearFocus();
        amountEdit.clearFocus();

        giftLargeEdit.clearFocus();
        giftMiddleEdit.clearFocus();
        giftSmallEdit.clearFocus();

        largeQtyEdit.clearFocus();
        middleQtyEdit.clearFocus();
        smallQtyEdit.clearFocus();
        amountEdit.clearFocus();
    }

    /**
     * Returns 0 when rows are not locked. Otherwise it returns the first unit holding a positive
     * quantity, checking large (1), then middle (2), then small (3), and 0 when none does.
     */
    public final int activeProductUnit() {
        if (!this.rowLocked) {
            return 0;
        }

        double dsl2 = ValueHelper.parseChangedDouble(this.largeQtyEdit);
        if (dsl2 > 0) {
            return 1;
        }

        dsl2 = ValueHelper.parseChangedDouble(this.middleQtyEdit);
        if (dsl2 > 0) {
            return 2;
        }

        int xsl2 = ValueHelper.parseEditInt(this.smallQtyEdit);
        return xsl2 > 0 ? 3 : 0;
    }

    /**
     * Same choice for the gift fields.
     */
    public final int activeGiftUnit() {
        if (!this.rowLocked) {
            return 0;
        }

        double ddw = ValueHelper.parseChangedDouble(this.giftLargeEdit);
        if (ddw > 0) {
            return 1;
        }

        ddw = ValueHelper.parseChangedDouble(this.giftMiddleEdit);
        if (ddw > 0) {
            return 2;
        }

        int xdw = ValueHelper.parseEditInt(this.giftSmallEdit);
        return xdw > 0 ? 3 : 0;
    }

    /**
     * Does nothing when the error line is already gone. Otherwise it hides the line and clears its
     * error and text.
     */
    public final void hidePriceError() {
        if (priceErrorText.getVisibility() == View.GONE) {
            return;
        }

        priceErrorText.setVisibility(View.GONE);
        priceErrorText.setError(null);
        priceErrorText.setText("");
    }

    /**
     * Same for the gift stock error line.
     */
    public final void hideStockError() {
        if (giftStockErrorText.getVisibility() == View.GONE) {
            return;
        }

        giftStockErrorText.setVisibility(View.GONE);
        giftStockErrorText.setError(null);
        giftStockErrorText.setText("");
    }

    /**
     * Mode 0 enables all three sale quantity fields. Any other mode enables only its own field.
     */
    public final void setProductEditable() {
        largeQtyEdit.setEnabled(productEditMode == 0 || productEditMode == 1);
        middleQtyEdit.setEnabled(productEditMode == 0 || productEditMode == 2);
        smallQtyEdit.setEnabled(productEditMode == 0 || productEditMode == 3);
    }

    public final void setGiftEditable() {
        giftLargeEdit.setEnabled(giftEditMode == 0 || giftEditMode == 1);
        giftMiddleEdit.setEnabled(giftEditMode == 0 || giftEditMode == 2);
        giftSmallEdit.setEnabled(giftEditMode == 0 || giftEditMode == 3);
    }

    /**
     * Builds the per-unit totals, sale plus gift, through ValueHelper.addEditToDecimalString. A
     * unit without a name stays blank, and an empty total shows "0". The same strings go to both
     * statistics views.
     */
    public final void refreshQuantityViews() {
        String qty1 = "";
        if (!product.bigUnitName.isEmpty()) {
            BigDecimal sl = ConvertUtils.toBigDecimalOrZero(this.largeQtyEdit.getText());
            qty1 = ValueHelper.addEditToDecimalString(this.giftLargeEdit, sl);

            if (qty1.isEmpty()) {
                qty1 = "0";
            }
        }

        String qty2 = "";
        if (!product.midUnitName.isEmpty()) {
            BigDecimal sl2 = ConvertUtils.toBigDecimalOrZero(this.middleQtyEdit.getText());
            qty2 = ValueHelper.addEditToDecimalString(this.giftMiddleEdit, sl2);

            if (qty2.isEmpty()) {
                qty2 = "0";
            }
        }

        String qty3 = "";
        if (!product.smallUnit.isEmpty()) {
            BigDecimal sl3 = ConvertUtils.toBigDecimalOrZero(this.smallQtyEdit.getText());
            qty3 = ValueHelper.addEditToDecimalString(this.giftSmallEdit, sl3);

            if (qty3.isEmpty()) {
                qty3 = "0";
            }
        }

        StatisticsQuantityView control = this.productQuantityView;

        control.largeText.setText(qty1);
        control.middleText.setText(qty2);
        control.smallText.setText(qty3);

        control = this.giftQuantityView;
        control.largeText.setText(qty1);
        control.middleText.setText(qty2);
        control.smallText.setText(qty3);

        // A blank amount field shows zero in the total line. Otherwise the amount text is shown
        // followed by the currency suffix.
        if (ValueHelper.editIsBlank(amountEdit)) {
            totalText.setText("0元");
        } else {
            StringBuilder sb = new StringBuilder();

            totalText.setText(ValueHelper.appendEditText(this.amountEdit, sb, "元"));
        }
    }

}
