/*
 * Drives one product line of a sales entry form. It keeps three quantity fields (ddw, zdw, xdw)
 * and three price fields in step: a ddw amount is scaled by productInfo.conversionRate and a zdw
 * amount by productInfo.midUnitRatio, giving one count that is checked against stock and
 * multiplied by unitPrice. Edits arrive through onDelayedTextChanged and the plus/minus click
 * handlers. A quantity edit that passes its checks runs recalcAmount, refreshDisplay and then
 * syncRow, which copies the form into currentRow through fillRow and hands it to rowAdapter. Price
 * changes go through setPrice, and a price picked in the dialog comes back through UiHandler on
 * the main looper. productInfo, templateRow, priceItem, saleTypeInfo, stockChecker, rowAdapter,
 * customer and userInfo must be set before these paths run.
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
import android.widget.DatePicker;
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
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;

public class SaleEntryFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener,   
        ProductImageFragment2.ImageChangeListener {
    public Animation expandAnim;
    public Animation collapseAnim;
    public TextView productNameView;
    public StatisticsQuantityView statsView;
    public StatisticsQuantityView secondStatsView;
    public LinearLayout rowLayout;
    public TextView label1;
    public TextView label2;
    public EditTextDelayOnChanged priceEdit;
    public EditText dateEdit;
    public EditText remarkEdit;
    public TextView amountView;
    public LinearLayout stockPanelLayout;
    public LinearLayout rowLayout2;
    public TextView label3;
    public TextView label4;
    public EditTextDelayOnChanged zdjEdit;
    public TextView label5;
    public TextView label6;
    public EditTextDelayOnChanged xdjEdit;
    public LinearLayout bottomLayout;
    public ImageView arrowImage;
    public ConstraintLayout expandLayout;
    public ConstraintLayout collapseLayout;
    public TextView priceInfoView;
    public EditTextDelayOnChanged amountEdit;
    public Button ddwButton;
    public Button xUnitButton;
    public Button zdwButton;
    public Button zdjButton;
    public Button xdjButton;
    public Button ddjButton;
    public TextView errorView;
    public EditTextDelayOnChanged ddwEdit;
    public EditTextDelayOnChanged zdwEdit;
    public EditTextDelayOnChanged xdwEdit;
    /**
     * Price of one counted unit after all scaling; every amount is this value times the combined
     * count, rounded to 2 places.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Written only by setPrice as unitPrice × conversionRate; the txtddj branch compares typed
     * text against it to skip unchanged input.
     */
    public BigDecimal smallUnitPrice = BigDecimal.ZERO;
    /**
     * Written only by setPrice as unitPrice × midUnitRatio; the txtzdj branch compares against it
     * the same way.
     */
    public BigDecimal middleUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted ddw value, restored into the field when a change fails the stock or conversion
     * check; the txtzje branch also uses these three values to tell whether any quantity exists.
     */
    public BigDecimal ddwQuantity = BigDecimal.ZERO;
    public BigDecimal zdwQuantity = BigDecimal.ZERO;
    public BigDecimal xdwQuantity = BigDecimal.ZERO;
    /**
     * Combined count saved at the last accepted quantity edit; checkStock compares new counts
     * against it for its zero-price rule.
     */
    public int totalQuantityCount = 0;
    /**
     * Decides through recordEntry whether a count fits stock, and receives applyBoth when syncRow
     * drops a row.
     */
    public EntryHandler stockChecker = null;
    public int saleType = 0;
    /**
     * Receives the price chosen in the price dialog and applies it on the main thread.
     */
    public Handler uiHandler = new SaleEntryFragment.UiHandler(this);
    public Table unitList = null;
    public ProductInfo productInfo = null;
    public Customer customer = null;
    public Warehouse userInfo = null;
    /**
     * Row this form writes into; it stays null until a nonzero quantity is entered or checkStock
     * creates one.
     */
    public Row currentRow = null;
    public Row tempRow = null;
    /**
     * Source copied by createRow; its producedate is sent to the stock check and its position in
     * its table goes to rowAdapter.
     */
    public Row templateRow = null;
    /**
     * When true, getQuantityType reports the single field that holds a value, and updateEnabled
     * disables the other two.
     */
    public boolean quantityLocked = false;
    public int quantityType = 0;
    public SaleType saleTypeInfo = null;
    /**
     * Active price scheme; manual price edits set its priceType to 7, and buildPriceItem sets 6
     * for zero-priced sale types.
     */
    public PriceInfo priceItem = null;
    /**
     * Compared with each row's RowIndex extra; createRow stores rowIndex + 1 there.
     */
    public int rowIndex = 0;
    public BigDecimal amount = BigDecimal.ZERO;
    public OrderItemHelper.OnAddNewRowListener rowAdapter = null;

    /**
     * Returns true at once when productInfo.sortOrder is nonzero. Otherwise the minimum is tested
     * before the maximum, and a limit of zero or less is off. Breaking a limit fails only when
     * priceItem.priceType is 1, 3 or 7. Example: minPrice 2.5, price 2.4, priceType 7 shows the
     * minimum warning and returns false; the same price under priceType 6 passes and clears the
     * error.
     */
    public boolean checkPrice(BigDecimal unitPrice) {
        if (productInfo.sortOrder != 0) {
            return true;
        } else {
            BigDecimal minPrice = productInfo.minPrice;
            BigDecimal maxPrice = productInfo.maxPrice;
            if (minPrice.doubleValue() > 0 && unitPrice.compareTo(minPrice) < 0 &&
                    (priceItem.priceType == 1 || priceItem.priceType == 3 || priceItem.priceType == 7)) {
                showPriceWarning(minPrice, 0);
                return false;
            } else if (maxPrice.doubleValue() > 0 && unitPrice.compareTo(maxPrice) > 0 &&
                    (priceItem.priceType == 1 || priceItem.priceType == 3 || priceItem.priceType == 7)) {
                showPriceWarning(maxPrice, 1);
                return false;
            } else {
                hideError();
                return true;
            }
        }
    }

    /**
     * Writes the form into row, then passes the row to rowAdapter with templateRow's index in its
     * table. The count is ddw × conversionRate, plus zdw × midUnitRatio only when zdw is positive,
     * plus xdw. Amount is unitPrice times that count, rounded half-up to 2 places. Example:
     * conversionRate 12, midUnitRatio 6 and quantities 1, 2, 3 give 12 + 12 + 3 = 27, and a price
     * of 0.5 gives 13.50.
     */
    public final void fillRow(Row row) {
        row.setInt("saleType", saleTypeInfo.id);

        BigDecimal ddwQuantity = ValueHelper.parseChangedDecimal(ddwEdit);
        BigDecimal zdwQuantity = ValueHelper.parseChangedDecimal(zdwEdit);
        // The value this helper returns is used as the xdw quantity for the row and the count.
        BigDecimal xdwQuantity = ValueHelper.storeDecimalField(xdwEdit, row, "dsl", ddwQuantity);

        row.setDecimal("zsl", zdwQuantity);
        row.setDecimal("xsl", xdwQuantity);

        BigDecimal totalQuantity = ddwQuantity.multiply(new BigDecimal(
                ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        if (zdwQuantity.compareTo(BigDecimal.ZERO) > 0) {
            totalQuantity = totalQuantity.add(zdwQuantity.multiply(
                    new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        }
        totalQuantity = totalQuantity.add(xdwQuantity);

        BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, java.math.BigDecimal.ROUND_HALF_UP);

        row.setDecimal("quantity", totalQuantity);
        row.setInt("jgjb", priceItem.priceType);
        row.setDecimal("price", unitPrice);
        row.setDecimal("amount", amount);

        BigDecimal profit;
        // jf is worked out only inside UserSession's date range and for a nonzero price: cost is
        // salesRate times the count, combined with amount and amountRate by
        // ValueHelper.roundDecimalSum. In every other case jf is zero.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal cost = productInfo.salesRate.multiply(totalQuantity);
            profit = ValueHelper.roundDecimalSum(productInfo.amountRate, amount, cost);
        } else {
            profit = BigDecimal.ZERO;
        }
        String profitStr = profit.toPlainString();
        // jf, dyyscrq and bz go into row.values as raw strings by field index, not through the
        // typed setters.
        row.values[row.table.getFieldIndex("jf")] = profitStr;

        String productionDate;
        if (dateEdit.getText().toString().isEmpty()) {
            productionDate = dateEdit.getText().toString();
        } else {
            productionDate = dateEdit.getText().toString();
        }
        row.values[row.table.getFieldIndex("dyyscrq")] = productionDate;

        String remark = remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = remark;

        row.setInt("xsdwlx", quantityType);
        // templateRow must still be in its table's rows; List.indexOf gives -1 otherwise.
        rowAdapter.onAddNewRow(row, templateRow.table.rows.indexOf(templateRow));
    }

    @Override
    public boolean isPageReady() {
        int totalQty = totalQuantity();
        if (!checkStock(totalQty)) {
            return false;
        } else {
            if (currentRow != null) {
                BigDecimal price = currentRow.getDecimal(currentRow.table.getFieldIndex("price"), -1);
                if (!checkPrice(price) && totalQty > 0) {
                    UiHelper.showToast("单价不正确请调整！");
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
    }

    /**
     * A nonzero productInfo.sortOrder or a zero quantity passes. Otherwise a quantity at or above
     * totalQuantityCount is refused when unitPrice is zero and the sale type's price ratio is
     * nonzero, so a zero price goes through only for zero-ratio types. The final answer comes from
     * stockChecker.recordEntry, given the row, product id, templateRow's producedate and the
     * count.
     */
    public final boolean checkStock(int quantity) {
        if (productInfo.sortOrder != 0) {
            return true;
        } else {
            if (quantity == 0) {
                hideError();
                return true;
            } else {
                // The row is created here so recordEntry has one to record against; it stays as
                // currentRow even if the count is then refused.
                if (currentRow == null) currentRow = createRow();
                if (quantity >= totalQuantityCount &&
                        unitPrice.compareTo(BigDecimal.ZERO) == 0 &&
                        saleTypeInfo.price.compareTo(BigDecimal.ZERO) != 0) {
                    UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                    return false;
                } else {
                    boolean isValid = stockChecker.recordEntry(
                            currentRow,
                            productInfo.productId,
                            templateRow.getDate(templateRow.table.getFieldIndex("producedate")),
                            quantity
                    );
                    if (isValid) {
                        hideError();
                        return true;
                    } else {
                        UiHelper.showToast("出库超出库存数量！");
                        showError("库存不足！");
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Keeps currentRow in step with the three quantity fields. When a row exists and every field
     * is zero, rowid is reset to "0". If the row's RowIndex is also above rowIndex, the row is
     * cleared, passed to stockChecker.applyBoth and dropped without fillRow. Otherwise the row is
     * refilled. With no row, an all-zero form does nothing and any nonzero field creates and fills
     * one.
     */
    public final void syncRow() {
        BigDecimal ddwVal = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal zdwVal = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal xdwVal = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        boolean isEmpty = ddwVal.compareTo(BigDecimal.ZERO) == 0 &&
                zdwVal.compareTo(BigDecimal.ZERO) == 0 &&
                xdwVal.compareTo(BigDecimal.ZERO) == 0;
        if (currentRow != null) {
            if (isEmpty) {
                currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                // RowIndex must be present as an Integer, which createRow guarantees for the rows
                // it makes; rowIndex 4 gives RowIndex 5, which passes this test.
                if ((int) currentRow.getExtra("RowIndex") > rowIndex) {
                    Row tempRow = currentRow;
                    clearRow(tempRow);
                    clearRow(null);
                    stockChecker.applyBoth(tempRow, null);
                    currentRow = null;
                    return;
                }
            }
            fillRow(currentRow);
        } else {
            if (isEmpty) {
                return;
            }
            Row newRow = createRow();
            fillRow(newRow);
            currentRow = newRow;
        }
    }

    /**
     * Shows the three quantities in both stats views. A unit with an empty name shows blank, while
     * a blank field under a named unit shows 0. The amount view shows the amount field's text
     * followed by 元, or 0元 when the field is blank.
     */
    public final void refreshDisplay() {
        String bigQty = productInfo.bigUnitName.isEmpty() ? "" :
                (ValueHelper.formatChangedDecimal(ddwEdit).isEmpty() ? "0" : ValueHelper.formatChangedDecimal(ddwEdit));
        String midQty = productInfo.midUnitName.isEmpty() ? "" :
                (ValueHelper.formatChangedDecimal(zdwEdit).isEmpty() ? "0" : ValueHelper.formatChangedDecimal(zdwEdit));
        String smallQty = productInfo.smallUnit.isEmpty() ? "" :
                (ValueHelper.formatChangedDecimal(xdwEdit).isEmpty() ? "0" : ValueHelper.formatChangedDecimal(xdwEdit));

        statsView.bigText.setText(bigQty);
        statsView.midText.setText(midQty);
        statsView.smallText.setText(smallQty);
        secondStatsView.bigText.setText(bigQty);
        secondStatsView.midText.setText(midQty);
        secondStatsView.smallText.setText(smallQty);

        String amountText = ValueHelper.editIsBlank(amountEdit) ? "0元" :
                ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元");
        amountView.setText(amountText);
    }

    /**
     * Reads the three fields (blank counts as zero) and returns the int that
     * ValueHelper.sumDecimalsToInt builds from zdw, midUnitRatio, ddw × conversionRate and xdw;
     * this is the count passed to checkStock.
     */
    public final int totalQuantity() {
        BigDecimal ddwVal = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal zdwVal = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal xdwVal = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        BigDecimal ddwTotal = ddwVal.multiply(productInfo.conversionRate);
        return ValueHelper.sumDecimalsToInt(zdwVal,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")),
                ddwTotal, xdwVal);
    }

    /**
     * Starts from the product's price for this customer. For sale type ids 1202 through 1209, or
     * any type whose price ratio is zero, it forces price 0 with priceType 6; every other type
     * keeps the resolved price.
     */
    public final PriceInfo buildPriceItem() {
        PriceInfo item = productInfo.resolvePrice(customer);
        int saleTypeId = saleTypeInfo.id;
        if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204 || saleTypeId == 1205 ||
                saleTypeId == 1206 || saleTypeId == 1207 || saleTypeId == 1208 || saleTypeId == 1209 ||
                saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0) {
            item.priceValue = BigDecimal.ZERO;
            item.priceType = 6;
        }
        return item;
    }

    /**
     * Collapsing hides the stock and bottom panels as INVISIBLE, so they keep their space, and
     * calls activity.exitSearchMode; expanding does not call it.
     */
    public void toggleDetails() {
        if (expandLayout.getVisibility() == View.VISIBLE) {
            arrowImage.startAnimation(collapseAnim);
            expandLayout.setVisibility(View.GONE);
            stockPanelLayout.setVisibility(View.INVISIBLE);
            bottomLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            collapseLayout.setVisibility(View.VISIBLE);
        } else {
            arrowImage.startAnimation(expandAnim);
            expandLayout.setVisibility(View.VISIBLE);
            stockPanelLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            collapseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * New rows are copies of templateRow tagged with RowIndex (rowIndex + 1), the sale type and
     * the warehouse id as ckid, so syncRow can later tell which rows it may drop.
     */
    public final Row createRow() {
        Row row = templateRow.table.copyRow(templateRow);
        row.extras.put("RowIndex", rowIndex + 1);
        row.extras.put("type", saleType);
        String ckid = userInfo.warehouseId.toString();
        row.extras.put("ckid", ckid);

        return row;
    }

    /**
     * Returns without showing anything when unitList has one entry or none. The title bundle
     * carries the big unit name and a price equal to the customer price times conversionRate. The
     * picked row goes to loadRow.
     */
    public void showSaleTypeDialog() {
        if (unitList.getRowCount() <= 1) return;

        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
        BigDecimal price = productInfo.resolvePrice(customer).priceValue.multiply(
                new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        ValueHelper.putBundleDecimal(bundle, "unitName", productInfo.bigUnitName, price, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
        dialog.itemData = unitList;
        dialog.showWithCallback(this.activity.getDialogManager(), this::loadRow);
    }

    /**
     * The listener rejects a choice when UserSession.isPrintEnabled is false, when the scheme is
     * read-only, or when bigPrice is "--" (with a separate message when smallPrice is the
     * load-more entry). It also rejects it when the sale type's price ratio is zero, which passes
     * its text only to ValueHelper.appendAndLog. An accepted choice is posted as message 0
     * carrying jgjb and price.
     */
    public void showPriceDialog() {
        BasePriceDialog fragment = BasePriceDialog.newInstance(productInfo, customer);
        fragment.priceParams = priceItem;
        fragment.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row strArray) {
                String message;

                if (!UserSession.isPrintEnabled) {
                    message = "没有修改单价的权限，不能选择指定价格方案。";
                    UiHelper.showMessage(activity, message);
                    return;
                }

                if (strArray.getBoolean("isReadOnly")) {
                    message = "此价格方案无法使用。";
                    UiHelper.showToast(message);
                    return;
                }

                if (ValueHelper.fieldEquals(strArray.table, "bigPrice", strArray, "--")) {
                    if (ValueHelper.fieldEquals(strArray.table, "smallPrice", strArray, "更多...")) {
                        message = "加载更多的历史单价。";
                    } else {
                        message = "该客户此价格方案未设置，无法使用。";
                    }
                    UiHelper.showToast(message);
                    return;
                }

                if (saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0) {
                    message = ValueHelper.appendAndLog(new StringBuilder(), saleTypeInfo.name,
                            "价格比为0，只能使用赠品价。");
                    return;
                }

                Message the_msg = new Message();
                the_msg.what = 0;
                Bundle data = new Bundle();
                ValueHelper.putFieldIntBundle(strArray.table, "jgjb", strArray, data, "jgjb");
                // The price travels as a double; UiHandler rebuilds a BigDecimal from its string
                // form.
                data.putDouble("price", strArray.getDouble(strArray.table.getFieldIndex("price"), -1));
                the_msg.setData(data);
                uiHandler.sendMessage(the_msg);
            }
        };
        fragment.showDialog(this.activity.getDialogManager(), "priceDialog");
    }

    /**
     * Uses the same count and rounding as fillRow, then writes the result to amountEdit and the
     * amount field; call it after any change to unitPrice or a quantity.
     */
    public final void recalcAmount() {
        BigDecimal ddwVal = ValueHelper.parseChangedDecimal(ddwEdit);
        BigDecimal zdwVal = ValueHelper.parseChangedDecimal(zdwEdit);
        BigDecimal xdwVal = ValueHelper.parseChangedDecimal(xdwEdit);
        BigDecimal totalQuantity = ddwVal.multiply(new BigDecimal(
                ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        if (zdwVal.compareTo(BigDecimal.ZERO) > 0) {
            totalQuantity = totalQuantity.add(zdwVal.multiply(new BigDecimal(
                    ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        }
        totalQuantity = totalQuantity.add(xdwVal);
        BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, java.math.BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        this.amount = amount;
    }

    /**
     * Order matters: saleTypeInfo is replaced first because buildPriceItem reads its id and ratio,
     * applyPriceItem scales by it, and syncRow writes the new id into the row. A failure at any
     * step is printed and leaves in place whatever was already set.
     */
    public void loadRow(Row row) {
        try {
            saleTypeInfo = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));
            productNameView.setText(saleTypeInfo.name);
            priceItem = buildPriceItem();
            applyPriceItem(priceItem);
            showPriceText(priceItem);
            syncRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the same count as totalQuantity but takes values not yet in the fields, so the
     * plus/minus handlers can check stock before writing.
     */
    public final int computeQuantity(BigDecimal ddwVal, BigDecimal zdwVal,
                                     BigDecimal xdwVal) {
        BigDecimal ddwTotal = ddwVal.multiply(productInfo.conversionRate);
        BigDecimal midFactor = new BigDecimal(
                ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""));
        return ValueHelper.sumDecimalsToInt(zdwVal, midFactor, ddwTotal,
                xdwVal);
    }

    /**
     * A null row does nothing. Otherwise the row is reset to blank quantities, 0.00 for amount and
     * jf, date 2000-01-01 and rowid "0".
     */
    public final void clearRow(Row row) {
        if (row == null) return;
        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("jf")] = "0.00";
        row.values[row.table.getFieldIndex("dyyscrq")] = "2000-01-01";
        row.values[row.table.getFieldIndex("bz")] = "";
        row.values[row.table.getFieldIndex("xsdwlx")] = "";
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        int id = view.getId();
        switch (id) {
            case R.id.txtddj:
                if (priceEdit.hasFocus()) {
                    BigDecimal parsedPrice = ConvertUtils.toBigDecimalOrZero(priceEdit.getText());
                    // priceEdit shows the price of conversionRate counted units, so dividing by
                    // conversionRate to 8 places gives unitPrice. Example: 60 with conversionRate
                    // 12 gives 5.00000000. Passing this field's id to setPrice leaves the typed
                    // text alone.
                    BigDecimal adjustedPrice = parsedPrice.divide(productInfo.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                    if (smallUnitPrice.compareTo(parsedPrice) != 0) {
                        setPrice(adjustedPrice, R.id.txtddj);
                        recalcAmount();
                        PriceInfo priceItem = this.priceItem;
                        priceItem.priceValue = adjustedPrice;
                        priceItem.priceType = 7;
                        showPriceText(priceItem);
                        checkPrice(adjustedPrice);
                        syncRow();
                    }
                }
                break;
            case R.id.txtDDWSL:
                if (ddwEdit.hasFocus()) {
                    // A stock failure clears focus and puts back the last accepted ddwQuantity, so
                    // the cached values always hold the last good state.
                    if (!checkStock(totalQuantity())) {
                        this.ddwEdit.clearFocus();
                        this.ddwEdit.setText(ConvertUtils.formatDecimal(this.ddwQuantity));
                    } else {
                        BigDecimal newQuant = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
                        BigDecimal check = newQuant.multiply(productInfo.conversionRate);
                        // ValueHelper.subtractDoubles gets the int and double forms of ddw ×
                        // conversionRate; a positive result refuses the value with a toast and
                        // restores ddwQuantity.
                        if (ValueHelper.subtractDoubles(check.intValue(), check.intValue(), check.doubleValue(),
                                check.intValue()) > 0) {
                            UiHelper.showToast("大数量无法转换成小单位");
                            this.ddwEdit.setText(ConvertUtils.formatDecimal(this.ddwQuantity));
                        } else {
                            // quantityType is recomputed before updateEnabled so a locked unit
                            // disables the other fields as soon as this one holds a value. Unlike
                            // the zdw and xdw branches, this branch has no early return for an
                            // unchanged value.
                            this.quantityType = getQuantityType();
                            updateEnabled();
                            this.ddwQuantity = newQuant;
                            this.totalQuantityCount = totalQuantity();
                            recalcAmount();
                            refreshDisplay();
                            syncRow();
                        }
                    }
                }
                break;
            case R.id.txtZDWSL:
                if (zdwEdit.hasFocus()) {
                    if (!checkStock(totalQuantity())) {
                        this.zdwEdit.clearFocus();
                        this.zdwEdit.setText(ConvertUtils.formatDecimal(this.zdwQuantity));
                    } else {
                        BigDecimal newQuant = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
                        // Same conversion test as the ddw branch, using midUnitRatio.
                        BigDecimal adjustQuant = newQuant.multiply(new BigDecimal(
                                ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
                        if (ValueHelper.subtractDoubles(adjustQuant.intValue(), adjustQuant.intValue(),
                                adjustQuant.doubleValue(), adjustQuant.intValue()) > 0) {
                            UiHelper.showToast("中单位数量无法转换成小单位");
                            this.zdwEdit.setText(ConvertUtils.formatDecimal(this.zdwQuantity));
                        } else {
                            if (newQuant.compareTo(this.zdwQuantity) == 0) return;
                            this.quantityType = getQuantityType();
                            updateEnabled();
                            this.zdwQuantity = newQuant;
                            totalQuantityCount = totalQuantity();
                            recalcAmount();
                            refreshDisplay();
                            syncRow();
                        }
                    }
                }
                break;
            case R.id.txtXDWSL:
                if (xdwEdit.hasFocus()) {
                    if (!checkStock(totalQuantity())) {
                        this.xdwEdit.clearFocus();
                        this.xdwEdit.setText(ConvertUtils.formatDecimal(this.xdwQuantity));
                    } else {
                        // xdw needs no conversion test because it is counted directly; an
                        // unchanged value returns before any recalculation.
                        BigDecimal newQuant = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
                        if (newQuant.compareTo(this.xdwQuantity) == 0) return;
                        this.quantityType = getQuantityType();
                        updateEnabled();
                        this.xdwQuantity = newQuant;
                        totalQuantityCount = totalQuantity();
                        recalcAmount();
                        refreshDisplay();
                        syncRow();
                    }
                }
                break;
            case R.id.txtzdj:
                if (zdjEdit.hasFocus()) {
                    BigDecimal newPrice = ConvertUtils.toBigDecimalOrZero(zdjEdit.getText());
                    // zdjEdit shows the price of midUnitRatio counted units; dividing gives
                    // unitPrice. Example: 30 with midUnitRatio 6 gives 5.00000000.
                    BigDecimal adjustedPrice = newPrice.divide(
                            new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                    if (middleUnitPrice.compareTo(newPrice) != 0) {
                        setPrice(adjustedPrice, R.id.txtzdj);
                        recalcAmount();
                        PriceInfo priceItem = this.priceItem;
                        priceItem.priceValue = adjustedPrice;
                        priceItem.priceType = 7;
                        showPriceText(priceItem);
                        checkPrice(adjustedPrice);
                        syncRow();
                    }
                }
                break;
            case R.id.txtxdj:
                if (xdjEdit.hasFocus()) {
                    // xdjEdit holds unitPrice itself, read at scale 8 with rounding mode 4.
                    BigDecimal newPrice = ValueHelper.parseEditDecimalScaled(xdjEdit, 8, 4);
                    if (unitPrice.compareTo(newPrice) != 0) {
                        setPrice(newPrice, R.id.txtxdj);
                        recalcAmount();
                        PriceInfo priceItem = this.priceItem;
                        priceItem.priceValue = newPrice;
                        priceItem.priceType = 7;
                        showPriceText(priceItem);
                        checkPrice(newPrice);
                        syncRow();
                    }
                }
                break;
            case R.id.txtzje:
                if (amountEdit.hasFocus()) {
                    String message;
                    // An amount cannot be typed while all three cached quantities are zero; the
                    // field is blanked and amount reset.
                    if (ddwQuantity.compareTo(BigDecimal.ZERO) == 0 &&
                            zdwQuantity.compareTo(BigDecimal.ZERO) == 0 &&
                            xdwQuantity.compareTo(BigDecimal.ZERO) == 0) {
                        this.amount = BigDecimal.ZERO;
                        this.amountEdit.setText("");
                        message = "请先输入产品数量。";
                        UiHelper.showToast(message);
                        return;
                    }

                    BigDecimal newAmount = ValueHelper.parseChangedDecimal(amountEdit);
                    // A zero amount is accepted only for sale types whose price ratio is zero; any
                    // other type gets the last amount back with a toast.
                    if (saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0 ||
                            newAmount.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal ddwVal = ValueHelper.parseChangedDecimal(ddwEdit).multiply(
                                productInfo.conversionRate);
                        BigDecimal zdwVal = ValueHelper.parseChangedDecimal(zdwEdit).multiply(
                                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(),
                                        productInfo.midUnitRatio, "")));
                        BigDecimal xdwVal = ValueHelper.parseChangedDecimal(xdwEdit);
                        BigDecimal totalQuantity = ddwVal.add(zdwVal).add(xdwVal);
                        if (totalQuantity.compareTo(BigDecimal.ZERO) == 0) {
                            UiHelper.showToast("请先输入产品数量。");
                            return;
                        }
                        // Works backwards from the typed amount to a per-small-unit price, rounded
                        // half-up to 8 places (mode 4 is ROUND_HALF_UP). Example: amount 120 over
                        // 2 big units with bigFactor 12 gives a total of 24, so the price is
                        // 5.00000000. The checks above keep the total from being zero.
                        BigDecimal newPrice = newAmount.divide(totalQuantity, 8, BigDecimal.ROUND_HALF_UP);
                        setPrice(newPrice, 0);
                        PriceInfo priceItem = this.priceItem;
                        priceItem.priceValue = newPrice;
                        priceItem.priceType = 7;
                        showPriceText(priceItem);
                        checkPrice(newPrice);
                        this.amount = newAmount;
                        syncRow();
                    } else {
                        amountEdit.setText(UiHelper.formatDecimal(this.amount));
                        message = "金额不能为0。";
                        UiHelper.showToast(message);
                    }
                }
                break;
        }
    }

    /**
     * Clears focus first so setPrice can rewrite all three price fields without any focus-gated
     * branch reacting. The shown price is priceValue × saleTypeInfo.price; for example, 5 with
     * ratio 0.5 gives 2.5.
     */
    public final void applyPriceItem(PriceInfo item) {
        clearAllFocus();
        BigDecimal price = item.priceValue.multiply(saleTypeInfo.price);
        setPrice(price, 0);
        recalcAmount();
    }

    /**
     * Builds the limit text with ValueHelper.appendStripped, a slash and productInfo.smallUnit.
     * Type 0 is the minimum case and any other value the maximum. The wording asks for an
     * adjustment unless UserSession.isSaleAllowed (minimum) or isMonthlyCollectionAllowed
     * (maximum) is true, in which case it is only a notice.
     */
    public void showPriceWarning(BigDecimal price, int type) {
        StringBuilder msg = new StringBuilder();
        ValueHelper.appendStripped(price, msg, "/");
        String priceText = msg.append(productInfo.smallUnit).toString();
        StringBuilder message = new StringBuilder();
        if (type == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message, "低于最低价(", priceText, ")，请调整。");
            } else {
                ValueHelper.appendThree(message, "提示！产品最低售价(", priceText, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message, "高于最高价(", priceText, ")，请调整。");
            } else {
                ValueHelper.appendThree(message, "提示！产品最高售价(", priceText, ")");
            }
        }
        showError(message.toString());
    }

    // Updates the three unit price fields, skipping the one the user is editing.
    public final void setPrice(BigDecimal price, int excludeId) {
        // Example: price 5, conversionRate 12 and midUnitRatio 6 store smallUnitPrice 60 and
        // middleUnitPrice 30. xdj and zdj show 8 places and priceEdit 2. A zero price blanks the
        // shown fields instead of writing 0.
        BigDecimal small = price.multiply(productInfo.conversionRate);
        BigDecimal middle = price.multiply(new BigDecimal(productInfo.midUnitRatio));
        smallUnitPrice = small;
        middleUnitPrice = middle;
        unitPrice = price;
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            if (xdjEdit.getId() != excludeId) {
                ValueHelper.setChangedScaled(price, 8, 4, xdjEdit);
            }
            if (zdjEdit.getId() != excludeId) {
                ValueHelper.setChangedScaled(middle, 8, 4, zdjEdit);
            }
            if (priceEdit.getId() != excludeId) {
                ValueHelper.setChangedScaled(small, 2, 4, priceEdit);
            }
        } else {
            if (xdjEdit.getId() != excludeId) {
                xdjEdit.setText("");
            }
            if (zdjEdit.getId() != excludeId) {
                zdjEdit.setText("");
            }
            if (priceEdit.getId() != excludeId) {
                priceEdit.setText("");
            }
        }
    }

    /**
     * The object built and returned is an EditSaleFragment; only activity and stockChecker are set
     * here, and the other fields listed above still need setting.
     */
    public static SaleEntryFragment newInstance(MainActivity activity, EntryHandler stockChecker) {
        EditSaleFragment fragment = new EditSaleFragment();
        fragment.activity = activity;
        fragment.stockChecker = stockChecker;
        return fragment;
    }

    /**
     * Any failure falls back to sale type 1201 with ratio 1, so saleTypeInfo is never null after
     * this call.
     */
    public final void loadSaleType(int typeId) {
        try {
            saleTypeInfo = SaleType.loadById(typeId);
        } catch (Exception e) {
            saleTypeInfo = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    public final void setEditText(EditText view, String text) {
        ValueHelper.setTextWithSelection(view, text, 0);
    }

    public final void showPriceText(PriceInfo item) {
        priceInfoView.setText(item.getPriceTypeName());
    }

    /**
     * setError("") puts the TextView's error icon beside the message; hideError removes it with
     * setError(null).
     */
    public final void showError(String errorMessage) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setError("");
        errorView.setText(errorMessage);
    }

    public final void hideError() {
        // Returns early when the view is already GONE, so calling it on every passing check costs
        // little.
        if (errorView.getVisibility() == View.GONE) return;
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    public final void clearAllFocus() {
        priceEdit.clearFocus();
        zdjEdit.clearFocus();
        xdjEdit.clearFocus();
        amountEdit.clearFocus();
        ddwEdit.clearFocus();
        zdwEdit.clearFocus();
        xdwEdit.clearFocus();
    }

    /**
     * quantityType 0 enables all three fields; any other value enables only its own field, so 2
     * leaves just zdwEdit editable.
     */
    public final void updateEnabled() {
        ddwEdit.setEnabled(quantityType == 1 || quantityType == 0 ? true : false);
        zdwEdit.setEnabled(quantityType == 2 || quantityType == 0 ? true : false);
        xdwEdit.setEnabled(quantityType == 3 || quantityType == 0 ? true : false);
    }

    // When units are locked: 1 = big, 2 = middle, 3 = small unit holds the quantity; 0 = none.
    public final int getQuantityType() {
        // The first field with a positive value wins, checked in the order ddw, zdw, xdw.
        if (!quantityLocked) {
            return 0;
        } else if (ValueHelper.parseChangedDouble(ddwEdit) > 0) {
            return 1;
        } else if (ValueHelper.parseChangedDouble(zdwEdit) > 0) {
            return 2;
        } else {
            return ValueHelper.parseEditInt(xdwEdit) > 0 ? 3 : 0;
        }
    }

    /**
     * month is zero-based, as Calendar.set expects, and the picked date is shown in the format
     * DateUtils.formatDate uses.
     */
    public void onDateSet(Calendar calendar, DatePicker view, int year, int month, int day) {
        calendar.set(year, month, day);
        dateEdit.setText(DateUtils.formatDate(calendar.getTime()));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String filePath) {
        EditText editText = remarkEdit;
        StringBuilder sb = new StringBuilder();
        ValueHelper.copyBuilderToEdit(remarkEdit, sb, filePath, editText);
    }

    /**
     * Serves the ddw label button and its plus/minus buttons. The locked-unit toast fires only for
     * ddwButton itself, when the field is disabled and quantityLocked is set. A zero result blanks
     * the field. A nonzero one is written only if checkStock accepts the new count: with
     * conversionRate 12, going from 1 to 2 ddw with the other fields empty checks 24.
     */
    public void onDdwClick(View view) {
        if (view.getId() == ddwButton.getId()) {
            if (!ddwEdit.isEnabled()) {
                if (quantityLocked) {
                    UiHelper.showToastById(R.string.msg_ddw);
                    return;
                }
            }
        }

        BigDecimal zdwVal = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal xdwVal = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        // Focus is requested before the text changes so that the delayed text listener, which acts
        // only on the focused field, handles the new value.
        ddwEdit.requestFocus();
        BigDecimal ddwVal = BigDecimal.ZERO;
        // Read like the other two fields: blank, a lone "." or "-" count as zero.
        if (!ValueHelper.editIsBlank(ddwEdit)) ddwVal = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        switch (view.getId()){
            case  R.id.ddwAdd:
                ddwVal = ddwVal.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo never returns more than 1, so this holds only above 1. Exactly 1 takes
                // the else branch and still ends at 0, and values between 0 and 1 also become 0.
                if(ddwVal.compareTo(BigDecimal.ONE) >= 1) {
                    ddwVal = ddwVal.subtract(BigDecimal.ONE);
                }else{
                    ddwVal = BigDecimal.ZERO;
                }
                break;
        }
        if(ddwVal.compareTo(BigDecimal.ZERO) == 0){
            ddwEdit.setText("");
        }else {
            if(checkStock(computeQuantity(ddwVal, zdwVal, xdwVal))) {
                setEditText(ddwEdit, ConvertUtils.formatDecimal(ddwVal));
            }
        }
    }

    /**
     * Same flow as onDdwClick for xdw, with the xUnitButton lock check. The new xdw is counted
     * directly in the stock check.
     */
    public void onXdwClick(View view) {
        if (view.getId() == xUnitButton.getId()) {
            if (!xdwEdit.isEnabled()) {
                if (quantityLocked) {
                    UiHelper.showToastById(R.string.msg_ddw);
                    return;
                }
            }
        }
        BigDecimal ddwVal = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal zdwVal = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        xdwEdit.requestFocus();
        BigDecimal xdwVal = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(xdwEdit)) xdwVal = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        switch (view.getId()){
            case  R.id.xdwAdd:
                xdwVal = xdwVal.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                // Values of 1 or more drop by one; anything below 1 becomes 0, which blanks the
                // field.
                if(xdwVal.compareTo(BigDecimal.ONE) >= 0) {
                    xdwVal = xdwVal.subtract(BigDecimal.ONE);
                }else{
                    xdwVal = BigDecimal.ZERO;
                }
                break;
        }
        if(xdwVal.compareTo(BigDecimal.ZERO) == 0){
            xdwEdit.setText("");
        }else {
            if(checkStock(computeQuantity(ddwVal, zdwVal, xdwVal))) {
                setEditText(xdwEdit, ConvertUtils.formatDecimal(xdwVal));
            }
        }
    }

    /**
     * Same flow as onDdwClick for zdw. The stock check scales the new value by midUnitRatio
     * through computeQuantity.
     */
    public void onZdwClick(View view) {
        if (view.getId() == zdwButton.getId()) {
            if (!zdwEdit.isEnabled()) {
                if (quantityLocked) {
                    UiHelper.showToastById(R.string.msg_ddw);
                    return;
                }
            }
        }
        BigDecimal ddwVal = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal xdwVal = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        zdwEdit.requestFocus();
        BigDecimal zdwVal = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zdwEdit)) zdwVal = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        switch (view.getId()){
            case  R.id.zdwAdd:
                zdwVal = zdwVal.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if(zdwVal.compareTo(BigDecimal.ONE) >= 0) {
                    zdwVal = zdwVal.subtract(BigDecimal.ONE);
                }else{
                    zdwVal = BigDecimal.ZERO;
                }
                break;
        }
        if(zdwVal.compareTo(BigDecimal.ZERO) == 0){
            zdwEdit.setText("");
        }else {
            if(checkStock(computeQuantity(ddwVal, zdwVal, xdwVal))) {
                setEditText(zdwEdit, ConvertUtils.formatDecimal(zdwVal));
            }
        }
    }

    /**
     * Bound to the main looper so the dialog result is applied on the UI thread. The fragment is
     * held through a WeakReference, so a pending message does not keep it alive and is dropped
     * once it is gone.
     */
    public static class UiHandler extends Handler {
        public WeakReference<SaleEntryFragment> activityRef = null;

        public UiHandler(SaleEntryFragment frag) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<SaleEntryFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            SaleEntryFragment activity = null;
            if (activityRef == null) return;
            activity = activityRef.get();
            if (activity == null) return;
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bundle data = msg.getData();
                activity.priceItem.priceType = data.getInt("jgjb");
                activity.priceItem.priceValue = new BigDecimal("" + data.getDouble("price"));

                activity.applyPriceItem(activity.priceItem);

                activity.priceInfoView.setText(activity.priceItem.getPriceTypeName());
                activity.syncRow();
            }
        }

    }
}
