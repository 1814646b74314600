/*
 * Edits one sales line for a product: sold quantities in large, mid and small units, gift
 * quantities in the same three units, three unit prices and a total amount. Delayed text changes
 * arrive in onDelayedTextChanged, which checks the input, records the last accepted quantities and
 * recomputes prices and the amount. syncCurrentLine or syncGiftLine then writes the values into
 * Row copies of baseOrderLine and reports each row through rowAddListener. Stock is checked
 * through entryHandler.recordEntry before a quantity is accepted. Prices are held as one
 * per-small-unit value and spread to the other units by updatePriceFields. Prices picked in the
 * price dialog reach the main thread through PriceHandler.
 */
package app.layout;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleItemView9;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.customer.ui.ProductImageFragment2;
import app.sale.fragment2.EntryHandler;
import app.util.bind.ValueHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Fragment that owns the line editor. currentOrderLine and giftOrderLine start null and are
 * created on demand from baseOrderLine. activity, productInfo, saleType, priceInfo, customer,
 * mainWarehouse, baseOrderLine, saleTypeTable, entryHandler and rowAddListener are dereferenced
 * without null checks, so they must be set before any handler runs.
 */
public class SaleOrderActivity extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    /**
     * Receives every row filled by fillLineDetails or fillOrderLine, together with the position of
     * baseOrderLine in its table.
     */
    public SaleItemView9.RowAddListener rowAddListener = null;
    /**
     * Runs the stock check through recordEntry and removes rows through applyBoth.
     */
    public EntryHandler entryHandler = null;

    // 保存行索引
    public int rowIndex;

    public LinearLayout bigUnitLayoutWrap, midUnitLayout, smallUnitLayout, bigUnitLayout;
    public EditText remarkEdit;
    public TextView smallUnitText2, bigUnitText2, mainStockText, bigUnitText, midUnitText, smallUnitText, stockText;
    /**
     * Quantity inputs for the sold line; the gift inputs below mirror them.
     */
    public EditTextDelayOnChanged largeQtyEdit, midQtyEdit, smallQtyEdit;
    public EditTextDelayOnChanged largePriceEdit, midPriceEdit, smallPriceEdit;
    public EditTextDelayOnChanged amountEdit;//总金额
    // 赠品layout控件
    public EditTextDelayOnChanged giftBigUnitEdit, giftMidUnitEdit, giftSmallUnitEdit;
    public TextView giftBigUnitText, giftMidUnitText, giftSmallUnitText;
    public TextView quantityErrorText, giftErrorText;
    public LinearLayout priceLevelLayout;
    public TextView priceLabel;
    /**
     * largeUnitPrice holds the price per small unit: updatePriceFields stores pricexsl in it, and
     * amounts multiply it by a total counted in small units. priceForLargeEdit and priceForMidEdit
     * keep the last derived large and mid prices so that retyping the same price is ignored.
     */
    public BigDecimal largeUnitPrice = BigDecimal.ZERO, priceForLargeEdit = BigDecimal.ZERO, priceForMidEdit = BigDecimal.ZERO;
    public TextView midUnitText2, warehouseDateText;

    //同时用于检测状态的变更情况
    public BigDecimal lastLargeQty = BigDecimal.ZERO, lastMidQty = BigDecimal.ZERO, lastSmallQty = BigDecimal.ZERO;
    /**
     * Total in small units at the last accepted sold-quantity change; checkStock compares new
     * totals against it.
     */
    public int lastTotalQuantity = 0;

    public TextView saleTypeText;
    public StatisticsQuantityView summaryView, collapsedSummaryView;
    public TextView amountLabel;
    public ConstraintLayout expandPanel, collapsePanel;
    public LinearLayout saleTypeLayout, productionDateLayout, giftBigUnitLayout, giftMidUnitLayout, giftSmallUnitLayout;
    public Animation expandRotation, collapseRotation;
    public ImageView arrowIcon;
    /**
     * Bound to the main looper when it is created, so dialog callbacks update views on the UI
     * thread.
     */
    public Handler priceHandler = new PriceHandler(this);
    /**
     * Sale types the user may choose. The gift steppers require a row with id 1202, and the picker
     * only opens when there is more than one row.
     */
    public Table saleTypeTable = null;

    public Warehouse mainWarehouse = null, carWarehouse = null;
    public ProductInfo productInfo = null;
    public Customer customer = null;
    /**
     * currentOrderLine is the sold row, giftOrderLine is the gift row, and baseOrderLine is the
     * template both are copied from and the anchor whose index is reported to the list.
     */
    public Row currentOrderLine = null, giftOrderLine = null, baseOrderLine = null;
    public SaleType saleType = null;
    public PriceInfo priceInfo = null;
    /**
     * Copied into the "type" extra of every row made by newOrderLine.
     */
    public int saleTypeId = 0;
    // 上一个赠品数量，输入无效时用于恢复
    public BigDecimal lastGiftLargeQty = BigDecimal.ZERO, lastGiftMidQty = BigDecimal.ZERO,
            lastGiftSmallQty = BigDecimal.ZERO;
    // 带入金额
    public BigDecimal totalAmount = BigDecimal.ZERO;

    /**
     * Returns true without checking when productInfo.sortOrder is nonzero. Otherwise a price
     * outside minPrice or maxPrice is rejected only while priceInfo.priceType is 1, 3 or 7. For
     * example, with minPrice 2.5, a price of 2.4 and type 7 shows the minimum-price warning and
     * returns false. The same price under type 6 passes.
     */
    public boolean isPriceValid(BigDecimal price) {

        if (productInfo.sortOrder != 0) {
            return true;
        }

        // 价格在最大最小值之间，允许
        BigDecimal minPrice = productInfo.minPrice;
        BigDecimal maxPrice = productInfo.maxPrice;
        // A minimum or maximum of zero or less turns that bound's check off.
        if (minPrice.doubleValue() > 0 && price.compareTo(minPrice) < 0) {
            if (priceInfo.priceType == 1 || priceInfo.priceType == 3 || priceInfo.priceType == 7) {
                // 低于最低价，弹出提示
                showPriceWarning(minPrice, 0);
                return false;
            }
        }

        if (maxPrice.doubleValue() > 0 && price.compareTo(maxPrice) > 0) {
            if (priceInfo.priceType == 1 || priceInfo.priceType == 3|| priceInfo.priceType == 7) {
                // 高于最高价，弹出提示
                showPriceWarning(maxPrice, 1);
                return false;
            }
        }

        // quantityErrorText also carries the stock message, so a passing price clears a stock
        // error shown there as well.
        hideQuantityError();

        return true;
    }

    /**
     * 记录赠品实体信息，包括产品，数量等
     *
     * @param orderLine
     */
    public final void fillOrderLine(Row orderLine) {
        // Builds the gift row from the gift inputs; blank or unparsable text counts as zero.
        final BigDecimal largeUnitQty = ConvertUtils.toBigDecimalOrZero(giftBigUnitEdit.getText());
        final BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(giftMidUnitEdit.getText());
        final BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(giftSmallUnitEdit.getText());

        // Sale type is forced to 1202, written as a raw string into the value array.
        orderLine.values[orderLine.table.getFieldIndex("saleType")] = String.valueOf(1202);
        orderLine.setDecimal("dsl", largeUnitQty);
        orderLine.setDecimal("zsl", midUnitQty);
        orderLine.setDecimal("xsl", smallUnitQty);

        // 中数量是否大于0，然后决定是否计算中数量
        final BigDecimal midQty =
                midUnitQty.multiply(new BigDecimal(productInfo.midUnitRatio));

        // Total in small units = large × conversionRate + mid × midUnitRatio + small. With a rate
        // of 12, a ratio of 6 and quantities 1, 2 and 3, that is 12 + 12 + 3 = 27.
        BigDecimal totalQuantity =
                largeUnitQty.multiply(productInfo.conversionRate);
        // The mid term is added only when it is positive.
        if (midUnitQty.compareTo(BigDecimal.ZERO) > 0) {
            // 计算中数量
            totalQuantity = totalQuantity.add(midQty);
        }

        totalQuantity = totalQuantity.add(smallUnitQty);

        orderLine.setDecimal("quantity", totalQuantity);
        // 赠品价格级别固定为6，单价和金额为0
        orderLine.setInt("jgjb", 6);
        // Price and amount are stored as the literal text "0.00", not through setDecimal.
        orderLine.values[orderLine.table.getFieldIndex("price")] = "0.00";
        orderLine.values[orderLine.table.getFieldIndex("amount")] = "0.00";
        orderLine.values[orderLine.table.getFieldIndex("bz")] = remarkEdit.getText().toString();

        // 通知列表刷新记录
        rowAddListener.onAddRow(orderLine, baseOrderLine.table.rows.indexOf(baseOrderLine));
    }

    @Override
    public boolean isPageReady() {

        // Both stock checks run before either result is tested, so the sold and the gift error
        // texts are both refreshed in a single pass.
        final int qty = totalQuantity();
        boolean check1 = checkStock(qty);
        boolean check2 = checkGiftStock();

        if (!check1 || !check2) return false;

        Row item;
        if ((item = currentOrderLine) != null) {
            BigDecimal unitPrice = item.getDecimal(item.table.getFieldIndex("price"), -1);
            // isPriceValid is evaluated first and may show its warning even when the quantity is
            // zero; the page is only blocked when a quantity is present.
            if (!isPriceValid(unitPrice) && totalQuantity() > 0) {
                UiHelper.showToast("单价不正确请调整！");
                return false;
            }
        }

        return true;
    }

    /**
     * 检查赠品存库，条件不足时给出提示
     *
     * @return
     */
    public final boolean checkGiftStock() {

        // Products with a nonzero sortOrder skip the gift stock check, as they do in checkStock
        // and isPriceValid.
        if (productInfo.sortOrder != 0) {
            return true;
        }

        final BigDecimal dsl = ValueHelper.parseChangedDecimal(giftBigUnitEdit);
        final BigDecimal sxl = ValueHelper.parseChangedDecimal(giftMidUnitEdit);
        final BigDecimal xsl = ValueHelper.parseChangedDecimal(giftSmallUnitEdit);

        // The gift total in small units is built from the mid quantity, midUnitRatio (converted to
        // BigDecimal through a string), the large quantity already multiplied by conversionRate,
        // and the small quantity.
        final int qty = ValueHelper.sumDecimalsToInt(sxl, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), dsl.multiply(productInfo.conversionRate), xsl);
        if (qty == 0) {
            hideGiftError();
            return true;
        }

        // Created here if needed so recordEntry has a row to book against; the new row stays in
        // giftOrderLine even when the check fails.
        if (giftOrderLine == null)
            giftOrderLine = newOrderLine();

        // Stock is matched on the product's display id and the production date of the base row.
        if (entryHandler.recordEntry(giftOrderLine, productInfo.getDisplayId(), baseOrderLine.getDate(baseOrderLine.table.getFieldIndex("producedate")), qty)) {
            // 库存足够，隐藏错误提示
            hideGiftError();
            return true;
        }

        UiHelper.showToast("出库超出库存数量！");
        // setError("") sets the view's error state so the field is flagged, and the text beneath
        // says the stock is short.
        giftErrorText.setVisibility(View.VISIBLE);
        giftErrorText.setError("");
        giftErrorText.setText("库存不足！");

        return false;
    }

    /**
     * qty is in small units. It returns true at once for products with a nonzero sortOrder or for
     * a zero quantity.
     */
    public final boolean checkStock(int qty) {

        if (productInfo.sortOrder != 0) return true;

        if (qty == 0) {
            // 当数量为0时隐藏错误提示层
            hideQuantityError();
            return true;
        }

        // Creating the row here means a later syncCurrentLine finds it non-null and fills it,
        // rather than making a second copy.
        if (currentOrderLine == null)
            currentOrderLine = newOrderLine();

        // 单价为0且销售类型价格比不为0时，不允许增加数量
        if (qty >= lastTotalQuantity && largeUnitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        // A true result from recordEntry means the stock covers qty.
        if (entryHandler.recordEntry(currentOrderLine, productInfo.getDisplayId(), baseOrderLine.getDate(baseOrderLine.table.getFieldIndex("producedate")), qty)) {
            // 库存足够，隐藏错误提示
            hideQuantityError();
            return true;
        }

        UiHelper.showToast("出库超出库存数量！");
        showQuantityError("库存不足！");

        return false;
    }

    /**
     * 同步赠品实体信息
     */
    public final void syncGiftLine(){
        // Keeps giftOrderLine in step with the gift inputs: it removes, refills or creates the
        // row.
        final BigDecimal dsl = ValueHelper.parseChangedDecimal(giftBigUnitEdit);
        final BigDecimal sxl = ValueHelper.parseChangedDecimal(giftMidUnitEdit);
        final BigDecimal xsl = ValueHelper.parseChangedDecimal(giftSmallUnitEdit);

        // recordChecked is true only when all three gift quantities are zero.
        final boolean recordChecked = BigDecimal.ZERO.compareTo(dsl) == 0
                && BigDecimal.ZERO.compareTo(sxl) == 0
                && BigDecimal.ZERO.compareTo(xsl) == 0;

        if(recordChecked) {
            if (giftOrderLine != null) {
                // 数量清零，原有记录需要删除
                giftOrderLine.values[giftOrderLine.table.getFieldIndex("rowid")] = "0";
                // newOrderLine sets RowIndex to rowIndex + 1, so a value above rowIndex marks a
                // row created in this editor. Such a row is cleared and removed. An older row
                // keeps rowid "0" and falls through, to be refilled with zeros.
                Integer val = (Integer) giftOrderLine.getExtra("RowIndex");
                if (val > rowIndex) {
                    // 新增的记录直接清除并移除
                    clearAndApply(giftOrderLine, null);
                    giftOrderLine = null;
                    return;
                }
            } else {
                return;
            }
        }

        if(giftOrderLine != null) {
            fillOrderLine(giftOrderLine);
            return;
        }

        // The row is filled before it is stored, so rowAddListener sees it already complete.
        Row newLine = newOrderLine();
        fillOrderLine(newLine);
        giftOrderLine = newLine;
    }

    public final void hideGiftError() {
        // Returns early when already hidden, so repeated calls do not reset the view.
        if (giftErrorText.getVisibility() == View.GONE) return;

        giftErrorText.setVisibility(View.GONE);
        giftErrorText.setError(null);
        giftErrorText.setText("");
    }

    /**
     * 将每条记录的信息填入Row
     *
     * @param newRow
     */
    public final void fillLineDetails(Row newRow){
        // Fills the sold row from the quantity inputs and the current price, then notifies the
        // list.
        newRow.setInt("saleType", saleType.id);

        final BigDecimal dsl = ValueHelper.parseChangedDecimal(largeQtyEdit);
        final BigDecimal sxl = ValueHelper.parseChangedDecimal(midQtyEdit);
        // The helper receives the small-quantity input, the row, the field name "dsl" and the
        // large quantity. Its return value is used as the small quantity.
        final BigDecimal xsl = ValueHelper.storeDecimalField(smallQtyEdit, newRow, "dsl", dsl);

        newRow.setDecimal("zsl", sxl);
        newRow.setDecimal("xsl", xsl);

        // 中数量是否大于0，然后决定是否计算中数量
        BigDecimal midQty = sxl.multiply(new BigDecimal(productInfo.midUnitRatio));
        BigDecimal totalQuantity = dsl.multiply(productInfo.conversionRate);
        if (sxl.compareTo(BigDecimal.ZERO) > 0) totalQuantity = totalQuantity.add(midQty);
        totalQuantity = totalQuantity.add(xsl);

        // 使用数量计算金额。当数量有变化时，金额也随之变化
        final BigDecimal totalPrice =
                largeUnitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        newRow.setDecimal("quantity", totalQuantity);

        // jgjb records the price level in force; it is 7 after any manual price or amount edit.
        newRow.setInt("jgjb", priceInfo.priceType);

        newRow.setDecimal("price", largeUnitPrice);
        newRow.setDecimal("amount", totalPrice);
        newRow.values[newRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();

        // 通知列表刷新记录
        rowAddListener.onAddRow(newRow, baseOrderLine.table.rows.indexOf(baseOrderLine));
    }

    /**
     * 以baseOrderLine为模板创建新记录
     */
    public final Row newOrderLine() {
        // Copying baseOrderLine carries over its other fields, such as producedate, into the new
        // row.
        Row orderLine = baseOrderLine.table.copyRow(baseOrderLine);

        // A RowIndex above rowIndex is what both sync methods use to tell a row created here from
        // an existing one.
        orderLine.extras.put("RowIndex", rowIndex + 1);
        orderLine.extras.put("type", saleTypeId);
        // Every new row is booked against the main warehouse, so mainWarehouse must be set first.
        orderLine.extras.put("ckid", mainWarehouse.warehouseId.toString());

        return orderLine;
    }

    public final void hideQuantityError() {

        // Returns early when already hidden, so repeated calls do not reset the view.
        if (quantityErrorText.getVisibility() == View.GONE) return;

        quantityErrorText.setVisibility(View.GONE);
        quantityErrorText.setError(null);
        quantityErrorText.setText("");
    }

    /**
     * 中单位加减事件
     *
     * @param view
     */
    public void onMidUnitStep(View view) {

        // Taking focus lets the text change from setEditText pass the hasFocus guard in
        // onDelayedTextChanged, so it is processed as the user's input.
        midQtyEdit.requestFocus();

        BigDecimal sxl = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(midQtyEdit)) {
            sxl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        }

        // A view id other than the two buttons leaves the current value unchanged.
        switch (view.getId()) {
            case R.id.zdwAdd:
                sxl = sxl.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                // A decrement never goes below zero: 0.5 becomes 0 rather than -0.5.
                if (sxl.compareTo(BigDecimal.ONE) >= 0) {
                    sxl = sxl.subtract(BigDecimal.ONE);
                } else {
                    sxl = BigDecimal.ZERO;
                }
        }

        // 数量为0重置edit为空
        if (sxl.compareTo(BigDecimal.ZERO) == 0) midQtyEdit.setText("");
        else {
            // The stock check uses the new mid value with the last accepted large and small
            // values, not their current text. If the check fails, the input is left as it was.
            final int newQty = calcQuantity(lastLargeQty, sxl, lastSmallQty);
            if (checkStock(newQty)) {
                setEditText(midQtyEdit, ConvertUtils.formatDecimal(sxl));
            }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String noImg) {
        // The helper is given the remark input, a fresh builder and noImg, and sets the remark
        // text from them.
        ValueHelper.appendAndSetText(remarkEdit, new StringBuilder(), noImg, remarkEdit);
    }

    /**
     * Small-unit stepper; it follows the same focus, floor-at-zero and stock-check steps as
     * onMidUnitStep.
     */
    public void onSmallUnitStep(View view) {

        smallQtyEdit.requestFocus();

        BigDecimal xsl = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallQtyEdit))
            xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        switch (view.getId()) {
            case R.id.xdwAdd:
                xsl = xsl.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (xsl.compareTo(BigDecimal.ONE) >= 0) {
                    xsl = xsl.subtract(BigDecimal.ONE);
                } else {
                    xsl = BigDecimal.ZERO;
                }
        }

        if (xsl.compareTo(BigDecimal.ZERO) == 0) {
            smallQtyEdit.setText("");
        } else {
            final int newQty = calcQuantity(lastLargeQty, lastMidQty, xsl);
            if (checkStock(newQty)) {
                setEditText(smallQtyEdit, ConvertUtils.formatDecimal(xsl));
            }
        }
    }

    /**
     * Large-unit stepper; it follows the same steps as onMidUnitStep.
     */
    public void onBigUnitStep(View view) {
        largeQtyEdit.requestFocus();

        BigDecimal dsl = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(largeQtyEdit)) {
            dsl = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        }

        switch (view.getId()) {
            case R.id.ddwAdd:
                dsl = dsl.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns only -1, 0 or 1, so this branch runs only when dsl is above 1.
                // At exactly 1 the else branch also yields 0, and 1.5 still steps down to 0.5.
                if (dsl.compareTo(BigDecimal.ONE) >= 1) {
                    dsl = dsl.subtract(BigDecimal.ONE);
                } else {
                    dsl = BigDecimal.ZERO;
                }
        }

        // Zero is shown as an empty field, with no stock check.
        if (dsl.compareTo(BigDecimal.ZERO) == 0) {
            largeQtyEdit.setText("");
        } else {
            final int newQty = calcQuantity(dsl, lastMidQty, lastSmallQty);
            if (checkStock(newQty)) {
                setEditText(largeQtyEdit, ConvertUtils.formatDecimal(dsl));
            }
        }

    }

    /**
     * 小单位赠品加减事件
     *
     * @param view
     */
    public void onGiftSmallUnitStep(View view) {

        // Gift entry is allowed only when the sale type table has a row whose id is 1202.
        if (saleTypeTable.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        giftSmallUnitEdit.requestFocus();

        BigDecimal xsl = BigDecimal.ZERO;
        // The gift steppers read through parseChangedDecimal, while the sold steppers use
        // ConvertUtils.
        if (!ValueHelper.editIsBlank(giftSmallUnitEdit))
            xsl = ValueHelper.parseChangedDecimal(giftSmallUnitEdit);

        // 赠品不做最低价控制，也不做存库控制
        switch (view.getId()) {
            case R.id.xdw_zp_add:
                xsl = xsl.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if (xsl.compareTo(BigDecimal.ONE) >= 0) {
                    xsl = xsl.subtract(BigDecimal.ONE);
                } else {
                    xsl = BigDecimal.ZERO;
                }
        }

        if (xsl.compareTo(BigDecimal.ZERO) == 0) {
            giftSmallUnitEdit.setText("");

        } else {

            setEditText(giftSmallUnitEdit, ConvertUtils.formatDecimal(xsl));

        }
    }

    /**
     * Mid-unit gift stepper; it has the same permission check and floor at zero as
     * onGiftSmallUnitStep.
     */
    public void onGiftMidUnitStep(View view) {

        if (saleTypeTable.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        giftMidUnitEdit.requestFocus();

        BigDecimal sxl = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftMidUnitEdit))
            sxl = ValueHelper.parseChangedDecimal(giftMidUnitEdit);

        switch (view.getId()) {
            case R.id.zdw_zp_add:
                sxl = sxl.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if (sxl.compareTo(BigDecimal.ONE) >= 0) {
                    sxl = sxl.subtract(BigDecimal.ONE);
                } else {
                    sxl = BigDecimal.ZERO;
                }
        }

        if (sxl.compareTo(BigDecimal.ZERO) == 0) {
            giftMidUnitEdit.setText("");
        } else {

            setEditText(giftMidUnitEdit, ConvertUtils.formatDecimal(sxl));
        }
    }

    /**
     * Large-unit gift stepper; it has the same permission check and floor at zero as
     * onGiftSmallUnitStep.
     */
    public void onGiftBigUnitStep(View view) {

        if (saleTypeTable.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        giftBigUnitEdit.requestFocus();

        BigDecimal dsl = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftBigUnitEdit))
            dsl = ValueHelper.parseChangedDecimal(giftBigUnitEdit);

        switch (view.getId()) {
            case R.id.ddw_zp_add:
                dsl = dsl.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if (dsl.compareTo(BigDecimal.ONE) >= 0) {
                    dsl = dsl.subtract(BigDecimal.ONE);
                } else {
                    dsl = BigDecimal.ZERO;
                }
        }

        if (dsl.compareTo(BigDecimal.ZERO) == 0) {
            giftBigUnitEdit.setText("");
        } else {

            setEditText(giftBigUnitEdit, ConvertUtils.formatDecimal(dsl));
        }
    }

    /**
     * 同步当前记录：数量全部为0时移除新增记录，否则更新或新建记录
     */
    public final void syncCurrentLine() {
        // Blank or unparsable inputs count as zero.
        final BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        final BigDecimal sxl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        final BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        final boolean recordChecked = BigDecimal.ZERO.compareTo(dsl) == 0
                &&  BigDecimal.ZERO.compareTo(sxl) == 0
                && BigDecimal.ZERO.compareTo(xsl) == 0;

        if (currentOrderLine == null) {
            // With no row and every quantity zero there is nothing to record.
            if(recordChecked) return;

            Row newLine = newOrderLine();
            fillLineDetails(newLine);
            currentOrderLine = newLine;
            return;
        }

        if (recordChecked) {
            // 数量清零，原有记录需要删除
            currentOrderLine.values[currentOrderLine.table.getFieldIndex("rowid")] = "0";
            Integer val = (Integer) currentOrderLine.getExtra("RowIndex");
            if (val > rowIndex) {
                // 新增的记录直接清除并移除
                clearAndApply(currentOrderLine, null);
                currentOrderLine = null;
                return;
            }
        }

        // Reached for a nonzero quantity, or for an older row that was zeroed; both are refilled
        // with the current values.
        fillLineDetails(currentOrderLine);
    }

    public final void showQuantityError(String message) {
        quantityErrorText.setVisibility(View.VISIBLE);
        quantityErrorText.setError("");
        quantityErrorText.setText(message);
    }

    /**
     * Gives a total in small units from explicit quantities, whereas totalQuantity reads the
     * inputs. The helper gets the mid quantity, the mid ratio, the large quantity already
     * converted, and the small quantity.
     */
    public final int calcQuantity(BigDecimal dsl, BigDecimal sxl, BigDecimal xsl) {

        BigDecimal totalQuantity = dsl.multiply(productInfo.conversionRate);

        return ValueHelper.multiplyAddToInt(sxl, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), totalQuantity, xsl);
    }

    public final void setEditText(EditText edit, String text) {
        ValueHelper.setTextWithSelection(edit, text, 0);
    }

    /**
     * 输入框内容延时变更处理；数量需能换算为整数个小单位
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        // These locals are reused with different meanings in each case. In the mid-price case, xsl
        // holds the typed mid price and dsl the derived small price.
        final BigDecimal dsl, sxl, xsl;
        final double totalQty;
        final int val;

        // Each case first checks that its own field has focus. Text set by code while another
        // field is focused, as updatePriceFields and refreshAmount do, is therefore ignored.
        switch (editText.getId()) {

            case R.id.txtxdj: // 修改小单位单价

                if (!smallPriceEdit.hasFocus()) break;

                // The small price is read to eight places and compared with largeUnitPrice, which
                // holds the small-unit price, so unchanged input does nothing.
                dsl = ValueHelper.parseEditDecimalScaled(smallPriceEdit, 8, BigDecimal.ROUND_HALF_UP);

                // 如果价格没有实际变动，不做任何响应
                if (largeUnitPrice.compareTo(dsl) == 0) break;

                // Passing the edited field's id keeps updatePriceFields from rewriting the text
                // the user is typing.
                updatePriceFields(dsl, R.id.txtxdj);
                refreshAmount();

                priceInfo.priceValue = dsl;
                // Level 7 marks a manual price; isPriceValid enforces the min and max bounds for
                // it.
                priceInfo.priceType = 7;
                setPriceLabel(priceInfo);

                // The result is not used here: a price out of range only shows the warning, the
                // row is still synced, and isPageReady blocks later.
                isPriceValid(dsl);
                syncCurrentLine();
                break;
            case R.id.txtzdj: // 修改中单位单价

                if (!midPriceEdit.hasFocus()) break;

                xsl = ConvertUtils.toBigDecimalOrZero(midPriceEdit.getText());

                // Mid price ÷ midUnitRatio to eight places, half-up; for example, 15 with a ratio
                // of 6 gives 2.50000000.
                dsl = xsl.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);

                // Unchanged input is detected against the last derived mid price.
                if (priceForMidEdit.compareTo(xsl) == 0) break;

                updatePriceFields(dsl, R.id.txtzdj);
                refreshAmount();

                priceInfo.priceValue = dsl;
                priceInfo.priceType = 7;
                setPriceLabel(priceInfo);

                isPriceValid(dsl);
                syncCurrentLine();
                break;
            case R.id.txtddj: // 修改大单位单价

                if (!largePriceEdit.hasFocus()) break;

                // This local shadows the field of the same name; the field is updated only through
                // updatePriceFields.
                BigDecimal largeUnitPrice = ConvertUtils.toBigDecimalOrZero(largePriceEdit.getText());

                // Large price ÷ conversionRate, so 30 with a rate of 12 gives 2.5. The rate must
                // be nonzero, or divide throws ArithmeticException.
                xsl = largeUnitPrice.divide(productInfo.conversionRate, 8, BigDecimal.ROUND_HALF_UP);

                if (priceForLargeEdit.compareTo(largeUnitPrice) == 0) break;

                updatePriceFields(xsl, R.id.txtddj);
                refreshAmount();

                priceInfo.priceValue = xsl;
                priceInfo.priceType = 7;
                setPriceLabel(priceInfo);

                isPriceValid(xsl);
                syncCurrentLine();
                break;
            case R.id.txtzje: { // 修改金额，反算单价

                if (!amountEdit.hasFocus()) break;

                // The last accepted quantities, not the current text, decide whether an amount may
                // be entered.
                if (lastLargeQty.compareTo(BigDecimal.ZERO) == 0
                        && lastMidQty.compareTo(BigDecimal.ZERO) == 0
                        && lastSmallQty.compareTo(BigDecimal.ZERO) == 0) {
                    // 数量未输入时，不开放金额输入
                    totalAmount = BigDecimal.ZERO;
                    amountEdit.setText("");
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                }

                final BigDecimal amount = ValueHelper.parseChangedDecimal(amountEdit);

                // A zero amount is refused when the sale type's price ratio is nonzero, and the
                // last amount is written back.
                if (saleType.price.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
                    amountEdit.setText(UiHelper.formatDecimal(totalAmount));
                    UiHelper.showToast("金额不能为0。");
                    break;
                }

                dsl = ValueHelper.parseChangedDecimal(largeQtyEdit)
                        .multiply(productInfo.conversionRate);
                sxl = ValueHelper.parseChangedDecimal(midQtyEdit)
                        .multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
                xsl = ValueHelper.parseChangedDecimal(smallQtyEdit);
                if (dsl.add(sxl).add(xsl).compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                }

                // 直接用金额除以小单位总数即为小单位的单价
                final BigDecimal unitPrice = amount.divide(dsl.add(sxl).add(xsl), 8, BigDecimal.ROUND_HALF_UP);

                // Id 0 matches no field, so all three price inputs are rewritten. refreshAmount is
                // not called, so the typed amount stays as entered.
                updatePriceFields(unitPrice,0);

                // 修改记录价格信息priceInfo，更新价格提示
                priceInfo.priceValue = unitPrice;
                priceInfo.priceType = 7;
                setPriceLabel(priceInfo);

                isPriceValid(unitPrice);
                totalAmount = amount;
                syncCurrentLine();
            }
                break;
            case R.id.txtDDWSL:
                if(!largeQtyEdit.hasFocus()) break;

                // On a failed check, focus is cleared before the last value is written back, so
                // the restoring setText does not re-enter this case through the focus guard.
                if (!checkStock(totalQuantity())){
                    largeQtyEdit.clearFocus();
                    largeQtyEdit.setText(ConvertUtils.formatDecimal(lastLargeQty));
                    break;
                }

                dsl = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());

                // 使用double有丢失精度的可能
                totalQty = dsl.multiply(productInfo.conversionRate).doubleValue();
                val = (int) totalQty;
                //小数不为0，报错！
                if (totalQty - val > 0 || val - totalQty > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    largeQtyEdit.setText(ConvertUtils.formatDecimal(lastLargeQty));
                    break;
                }

                // The last value is stored before totalQuantity is read. Unlike the mid and small
                // cases, an unchanged value is not skipped.
                lastLargeQty = dsl;
                // 保存最新总数量
                lastTotalQuantity = totalQuantity();

                refreshAmount();
                refreshSummary();

                // 更新实体信息，如果实体信息不存在，创建一条
                syncCurrentLine();
                break;
            case R.id.txtZDWSL:

                if(!midQtyEdit.hasFocus()) break;

                if (!checkStock(totalQuantity())){
                    midQtyEdit.clearFocus();
                    midQtyEdit.setText(ConvertUtils.formatDecimal(lastMidQty));
                    break;
                }

                dsl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());

                // 使用double有丢失精度的可能
                totalQty = dsl.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))).doubleValue();
                val = (int) totalQty;
                //小数不为0，报错！
                if (totalQty - val > 0 || val - totalQty > 0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                    midQtyEdit.setText(ConvertUtils.formatDecimal(lastMidQty));
                    break;
                }

                // An unchanged mid quantity stops here, without a refresh or sync.
                if(dsl.compareTo(lastMidQty) == 0) break;

                lastMidQty = dsl;
                // 保存最新总数量
                lastTotalQuantity = totalQuantity();

                refreshAmount();
                refreshSummary();
                // 更新实体信息，如果实体信息不存在，创建一条
                syncCurrentLine();
                break;
            case R.id.txtXDWSL:

                if(!smallQtyEdit.hasFocus()) break;

                if (!checkStock(totalQuantity())){
                    smallQtyEdit.clearFocus();
                    smallQtyEdit.setText(ConvertUtils.formatDecimal(lastSmallQty));
                    break;
                }

                // The sold small quantity is not checked for a fraction here, unlike the gift
                // small quantity.
                dsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());
                if(dsl.compareTo(lastSmallQty) == 0) break;

                lastSmallQty = dsl;
                // 保存最新总数量
                lastTotalQuantity = totalQuantity();

                refreshAmount();
                refreshSummary();
                // 更新实体信息，如果实体信息不存在，创建一条
                syncCurrentLine();
                break;
            // The gift cases have no stock check before syncing: syncGiftLine updates the row
            // first, and checkGiftStock then only flags a shortage. The last value is saved after
            // the sync.
            case R.id.et_zp_ddwsl:
                if(!giftBigUnitEdit.hasFocus()) break;

                dsl = ConvertUtils.toBigDecimalOrZero(giftBigUnitEdit.getText());
                // 使用double有丢失精度的可能
                totalQty = dsl.multiply(productInfo.conversionRate).doubleValue();
                val = (int) totalQty;
                //小数不为0，报错！
                if (totalQty - val > 0 || val - totalQty > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    giftBigUnitEdit.setText(ConvertUtils.formatDecimal(lastGiftLargeQty));
                    break;
                }

                syncGiftLine();
                checkGiftStock();
                lastGiftLargeQty = dsl;
                refreshSummary();
                break;
            case R.id.et_zp_zdwsl:
                if(!giftMidUnitEdit.hasFocus()) break;

                dsl = ConvertUtils.toBigDecimalOrZero(giftMidUnitEdit.getText());

                // 使用double有丢失精度的可能
                totalQty = dsl.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))).doubleValue();
                val = (int) totalQty;
                //小数不为0，报错！
                if (totalQty - val > 0 || val - totalQty > 0) {
                    UiHelper.showToast("中数量无法转换成小单位");
                    giftMidUnitEdit.setText(ConvertUtils.formatDecimal(lastGiftMidQty));
                    break;
                }

                syncGiftLine();
                checkGiftStock();
                lastGiftMidQty = dsl;
                refreshSummary();

                break;
            case R.id.et_zp_xdwsl:
                if(!giftSmallUnitEdit.hasFocus()) break;

                dsl = ConvertUtils.toBigDecimalOrZero(giftSmallUnitEdit.getText());

                // intValue truncates, so 2.5 gives 2, leaves a difference of 0.5 and is rejected.
                val = dsl.intValue();

                //小数不为0，报错！
                if (dsl.doubleValue() - val > 0 || val - dsl.doubleValue() > 0) {
                    UiHelper.showToast("小单位不能有小数。");
                    giftSmallUnitEdit.setText(ConvertUtils.formatDecimal(lastGiftSmallQty));
                    break;
                }

                syncGiftLine();
                checkGiftStock();
                lastGiftSmallQty = dsl;
                refreshSummary();
                break;
            default:
                break;
        }
    }

    /**
     * 清零
     *
     * @param row
     */
    public final void clearLineFields(Row row) {

        // A null row is allowed, since clearAndApply passes null for the row it is not clearing.
        if (row == null) return;

        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("bz")] = "";
    }

    /**
     * 计算总数量
     */
    public final int totalQuantity() {

        // Reads the current text of all three quantity inputs, so it can include a value the
        // handler has not yet accepted.
        final BigDecimal sxl,dsl,xsl;
        dsl = ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText());
        sxl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        return ValueHelper.sumDecimalsToInt(sxl, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), dsl.multiply(productInfo.conversionRate), xsl);
    }

    public final PriceInfo buildPriceInfo() {
        // Starts from the customer's resolved price. Sale type ids 1202 to 1209, or a type whose
        // price ratio is zero, override it with a zero price at level 6.
        final PriceInfo priceInfo = productInfo.resolvePrice(customer);
        if (saleType.id == 1202 || saleType.id == 1203 ||
                saleType.id == 1204 || saleType.id == 1205 ||
                saleType.id == 1206 || saleType.id == 1207
                || saleType.id == 1208 || saleType.id == 1209
                 || saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            // 赠品类销售类型或价格比为0时，单价为0，价格级别为6
            priceInfo.priceValue = BigDecimal.ZERO;
            priceInfo.priceType = 6;
        }
        return priceInfo;
    }

    /**
     * Callback for the sale type picker. Its order matters: load the type, show its name, rebuild
     * and apply the price, update the label, and only then sync so the row gets the new price. Any
     * exception is printed and swallowed, which can leave saleType changed while the price is not.
     */
    public void onProductLoaded(Row saleTypeInfo) {
        try {
            saleType = SaleType.loadById(saleTypeInfo.getInt(saleTypeInfo.table.getFieldIndex("id")));
            saleTypeText.setText(saleType.name);
            priceInfo = buildPriceInfo();
            applyPriceInfo(priceInfo);
            // 更新价格文本信息
            setPriceLabel(priceInfo);
            // 刷新单价后再更新实体
            syncCurrentLine();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass one row and null for the other. Both are zeroed before entryHandler.applyBoth
     * receives them.
     */
    public final void clearAndApply(Row currentOrderLine, Row giftOrderLine){
        clearLineFields(currentOrderLine);
        clearLineFields(giftOrderLine);
        entryHandler.applyBoth(currentOrderLine, giftOrderLine);
    }

    /**
     * Shows the gift and sold quantities combined per unit. A unit with an empty name shows an
     * empty string, and a unit whose combined string is empty shows "0".
     */
    public final void refreshSummary() {
        String largeQty="", midQty="", smallQty="0";

        if (!productInfo.bigUnitName.isEmpty()) {
            largeQty = ValueHelper.addEditToDecimalString(giftBigUnitEdit, ConvertUtils.toBigDecimalOrZero(largeQtyEdit.getText()));
            if (largeQty.isEmpty()) largeQty = "0";
        }

        if (!productInfo.midUnitName.isEmpty()) {
            midQty = ValueHelper.addEditToDecimalString(giftMidUnitEdit, ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText()));
            if (midQty.isEmpty()) midQty = "0";
        }

        // The small unit is tested on smallUnit, not on a unit-name field like the other two.
        if (productInfo.smallUnit.isEmpty()) {
            smallQty = "";
        } else {
            smallQty = ValueHelper.addEditToDecimalString(giftSmallUnitEdit, ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText()));
            if (smallQty.isEmpty()) smallQty = "0";
        }

        summaryView.largeText.setText(largeQty);
        summaryView.midText.setText(midQty);
        summaryView.smallText.setText(smallQty);
        collapsedSummaryView.largeText.setText(largeQty);
        collapsedSummaryView.midText.setText(midQty);
        collapsedSummaryView.smallText.setText(smallQty);

        // A blank amount input shows 0元.
        amountLabel.setText(ValueHelper.editIsBlank(amountEdit) ? "0元" : (new StringBuilder().append(amountEdit.getText()).append("元")).toString());
    }

    public void togglePanel() {
        // Collapsing also tells the activity to leave search mode. INVISIBLE, rather than GONE,
        // keeps the sale type and price level rows taking up their space.
        if (expandPanel.getVisibility() == View.VISIBLE) {
            arrowIcon.startAnimation(collapseRotation);
            expandPanel.setVisibility(View.GONE);

            saleTypeLayout.setVisibility(View.INVISIBLE);
            priceLevelLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            collapsePanel.setVisibility(View.VISIBLE);
        } else {
            arrowIcon.startAnimation(expandRotation);
            expandPanel.setVisibility(View.VISIBLE);

            saleTypeLayout.setVisibility(View.VISIBLE);
            priceLevelLayout.setVisibility(View.VISIBLE);
            collapsePanel.setVisibility(View.GONE);
        }
    }

    public void showSaleTypeDialog() {

        // With zero or one sale type there is nothing to choose, so the picker is not opened.
        if (saleTypeTable.getRowCount() <= 1) return;

        Bundle parameters = ValueHelper.singleStringBundle("title", "选择销售类型");

        PriceInfo price = productInfo.resolvePrice(customer);

        // The price shown in the picker is the resolved small-unit price × conversionRate, with
        // the rate passed through a string to BigDecimal.
        BigDecimal largeUnitPrice = price.priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        ValueHelper.putBundleDecimal(parameters, "unitName", productInfo.bigUnitName, largeUnitPrice, "price");

        ListPickerDialog pickerDialog = ListPickerDialog.newInstance(parameters);
        pickerDialog.itemData = saleTypeTable;

        // The chosen row is delivered to onProductLoaded.
        pickerDialog.showWithCallback(activity.getDialogFragmentManager(), this::onProductLoaded);
    }

    public void showPriceDialog() {
        BasePriceDialog priceDialog = BasePriceDialog.newInstance(productInfo, customer);
        priceDialog.priceInfo = priceInfo;
        // Handles a picked price row. Read-only rows, rows whose bigPrice is "--", and a
        // zero-ratio sale type end without any change to the price.
        priceDialog.listener = new BasePriceDialog.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(Row priceRow) {
                // The flag UserSession.isPrintEnabled decides whether a price may be picked at
                // all.
                if (!UserSession.isPrintEnabled) {
                    UiHelper.showMessage(SaleOrderActivity.this.activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }
                String tip;
                if (!priceRow.getBoolean("isReadOnly")) {
                    if (!ValueHelper.fieldEquals(priceRow.table, "bigPrice", priceRow, "--")) {
                        // With a price ratio of zero, the pick is dropped and the method returns.
                        if (SaleOrderActivity.this.saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                            // 价格比为0时不应用所选价格
                            new StringBuilder().append(SaleOrderActivity.this.saleType.name)
                                    .append("价格比为0，只能使用赠品价。").toString();
                            return;
                        }
                        // 交由主线程处理价格更新
                        Message message = new Message();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        ValueHelper.putRowIntToBundle(priceRow.table, "jgjb", priceRow, bundle, "jgjb");
                        bundle.putDouble("price", priceRow.getDouble(priceRow.table.getFieldIndex("price"), -1));
                        message.setData(bundle);
                        SaleOrderActivity.this.priceHandler.sendMessage(message);
                        return;
                    }
                    // For a row whose bigPrice is "--", the toast depends on whether smallPrice
                    // holds the "更多..." entry.
                    tip = ValueHelper.fieldEquals(priceRow.table, "smallPrice", priceRow, "更多...")
                            ? "加载更多的历史单价。"
                            : "该客户此价格方案未设置，无法使用。";
                } else {
                    tip = "此价格方案无法使用。";
                }
                UiHelper.showToast(tip);
            }
        };
        priceDialog.showDialog(activity.getDialogFragmentManager(), "priceDialog");
    }

    // 更新价格级别名称
    public final void setPriceLabel(PriceInfo price) {
        priceLabel.setText(price.getPriceTypeName());
    }

    public final void applyProductionDate(Date stockDate) {
        // When the formatted date matches the literal compared here, only the label is shown.
        if (DateUtils.formatDate(stockDate).equalsIgnoreCase("2000-01-01")) {
            showMainStock();
        } else {
            mainStockText.setText(new StringBuilder("主库：").append(DateUtils.formatDate(stockDate)).toString());
        }
    }

    public final void showMainStock() {
        mainStockText.setText("主库：");
    }

    // 按销售类型价格比应用价格
    public final void applyPriceInfo(PriceInfo price) {

        // Clears focus first, so the setText calls that follow pass no focus guard and are not
        // handled as user edits.
        clearFocusAll();

        // The resolved small-unit price is scaled by the sale type's price ratio; for example, 2.5
        // × 0.5 = 1.25.
        BigDecimal unitPrice = price.priceValue.multiply(saleType.price);
        updatePriceFields(unitPrice, 0);

        refreshAmount();
    }

    // 按当前单价和数量刷新金额
    public final void refreshAmount() {
        // Uses the same small-unit total as fillLineDetails, so the amount shown matches the
        // amount stored in the row.
        final BigDecimal dsl = ValueHelper.parseChangedDecimal(largeQtyEdit);
        final BigDecimal sxl = ValueHelper.parseChangedDecimal(midQtyEdit);
        final BigDecimal xsl = ValueHelper.parseChangedDecimal(smallQtyEdit);

        BigDecimal totalQuantity = dsl.multiply(productInfo.conversionRate);
        if (sxl.compareTo(BigDecimal.ZERO) > 0)
            totalQuantity = totalQuantity.add(sxl.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        totalQuantity = totalQuantity.add(xsl);

        // The amount is rounded half-up to two places. The shown text and totalAmount are updated
        // together, so a rejected zero amount can be written back from totalAmount.
        final BigDecimal amount = largeUnitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        totalAmount = amount;
    }

    public final void clearFocusAll() {

        largePriceEdit.clearFocus();
        midPriceEdit.clearFocus();
        smallPriceEdit.clearFocus();

        amountEdit.clearFocus();

        giftBigUnitEdit.clearFocus();
        giftMidUnitEdit.clearFocus();
        giftSmallUnitEdit.clearFocus();

        largeQtyEdit.clearFocus();
        midQtyEdit.clearFocus();
        smallQtyEdit.clearFocus();

        amountEdit.clearFocus();
    }

    /**
     * pricexsl is the price per small unit. The large price is pricexsl × conversionRate and the
     * mid price is pricexsl × midUnitRatio; for example, 2.5 with 12 and 6 gives 30 and 15.
     */
    public final void updatePriceFields(BigDecimal pricexsl, int id) {
        final BigDecimal dsl, sxl;
        //计算各单位单价

        dsl = pricexsl.multiply(productInfo.conversionRate);
        sxl = pricexsl.multiply(new BigDecimal(productInfo.midUnitRatio));

        // These derived prices are stored even when the matching input is skipped, so the
        // unchanged-input checks compare against them.
        priceForLargeEdit = dsl;
        priceForMidEdit = sxl;

        largeUnitPrice = pricexsl;

        // A zero price empties the inputs instead of showing 0. The input whose id equals id is
        // never written.
        if (pricexsl.compareTo(BigDecimal.ZERO) != 0) {
            if (smallPriceEdit.getId() != id)
                ValueHelper.setChangedScaled(pricexsl, 8, 4, smallPriceEdit);
            if (midPriceEdit.getId() != id)
                ValueHelper.setChangedScaled(sxl, 8, 4, midPriceEdit);
            if (largePriceEdit.getId() != id)
                ValueHelper.setChangedScaled(dsl, 2, 4, largePriceEdit);
        } else {
            if (smallPriceEdit.getId() != id) smallPriceEdit.setText("");
            if (midPriceEdit.getId() != id) midPriceEdit.setText("");
            if (largePriceEdit.getId() != id) largePriceEdit.setText("");
        }
    }

    /**
     * The object built here is returned as SaleOrderActivity, so SaleItemEditFragment must be a
     * subtype. Only activity and entryHandler are set; the other required fields are left to the
     * caller.
     */
    public static SaleOrderActivity newInstance(MainActivity activity, EntryHandler entryHandler) {
        SaleItemEditFragment fragment = new SaleItemEditFragment();
        fragment.activity = activity;
        fragment.entryHandler = entryHandler;
        return fragment;
    }

    /**
     * If loading the type throws, it falls back to type 1201 with a price ratio of 1.
     */
    public final void applySaleType(int id) {
        try {
            saleType = SaleType.loadById(id);
        } catch (Exception e) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    // 有提示权限时仅提示价格，否则要求调整
    public void showPriceWarning(BigDecimal price, int type) {
        // The unit text is the price followed by "/" and the small-unit name, for example 2.5/
        // followed by that name.
        final String unit = new StringBuilder().append(price).append("/").append(productInfo.smallUnit).toString();
        StringBuilder sb = new StringBuilder();

        // Type 0 reports the minimum price, and any other value the maximum. A session permission
        // picks a plain hint or a request to adjust. In both cases isPriceValid returns false.
        if (type == 0) {
            final boolean hintOnly = UserSession.isSaleAllowed();
            sb.append(hintOnly ? "提示！产品最低售价(" : "低于最低价(").append(unit)
                    .append(hintOnly ? ")" : ")，请调整。");
        } else {
            final boolean hintOnly = UserSession.isMonthlyCollectionAllowed();
            sb.append(hintOnly ? "提示！产品最高售价(" : "高于最高价(").append(unit)
                    .append(hintOnly ? ")" : ")，请调整。");
        }

        // The warning shares quantityErrorText with the stock messages, so whichever is shown last
        // is the one left visible.
        showQuantityError(sb.toString());
    }

    /**
     * The weak reference keeps queued messages from holding the fragment alive; once the fragment
     * is collected, messages are dropped.
     */
    public static class PriceHandler extends Handler {
        public WeakReference<SaleOrderActivity> fragmentRef = null;

        public PriceHandler(SaleOrderActivity fragment) {
            super(Looper.getMainLooper());
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            WeakReference<SaleOrderActivity> ref = fragmentRef;
            if (ref == null) {
                return;
            }
            SaleOrderActivity fragment = ref.get();
            if (fragment == null) {
                return;
            }
            super.handleMessage(message);
            if (message.what == 0) {
                // 应用价格方案中选择的价格
                Bundle data = message.getData();
                fragment.priceInfo.priceType = data.getInt("jgjb");
                // The double goes through its string form, so 2.5 becomes BigDecimal "2.5" rather
                // than its exact binary expansion.
                fragment.priceInfo.priceValue = new BigDecimal("" + data.getDouble("price"));
                // applyPriceInfo clears focus and refreshes the price inputs and amount; the sync
                // afterwards writes the new price and level into the sold row.
                fragment.applyPriceInfo(fragment.priceInfo);
                fragment.priceLabel.setText(fragment.priceInfo.getPriceTypeName());
                fragment.syncCurrentLine();
            }
        }
    }

}
