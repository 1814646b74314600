/*
 * Keeps one sale-order line item on screen in step with its backing Row and the shared sale table.
 * A quantity entered in big, middle or small units is turned into a small-unit total and priced as
 * unit price times that total, rounded to two places. Price, price level and sale type are
 * reloaded through a main-thread Handler. Message 2 reloads pricing and message 5 pushes the price
 * into the edits, row and temp store, so callers cancel pending messages when they want the stored
 * values kept. loadRow or bindItem must run before any edit handler, since every handler works on
 * the current row.
 */
package app.ui.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.adapter.SaleRowAdapter2;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.order.ui.SaleItemFragment;
import app.sales.PriceInfo;
import app.sales.PriceOption;
import app.sales.Settlement;
import app.sales.Warehouse;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.UUID;

public class SaleItemView3 extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    /**
     * Forwards to the private setPriceLevel, so the clamp to at least 1 and the row write-back
     * also apply when the Handler calls it.
     */
    public static void setPriceLevelFor(SaleItemView3 view, int level) {
        view.setPriceLevel(level);
    }

    public Button bigMinusButton;

    public Button bigPlusButton;

    public EditText bigQtyEdit;

    public TextView bigUnitView;

    public Button midMinusButton;

    public Button midPlusButton;

    public EditText midQtyEdit;

    public LinearLayout midPriceLayout;

    public TextView midUnitView;

    public Button otherMinusButton;

    public Button otherPlusButton;

    public EditText otherQtyEdit;

    public TextView smallUnitView;

    public TextView unitSpinnerView;

    public TextView priceLevelView;

    public LinearLayout unitRowLayout;

    public TextView productNameView;

    public TextView rowNumberView;

    public EditText priceEdit;

    public EditText amountEdit;

    public TextView saleTypeView;

    public LinearLayout produceDateLayout;

    public EditText produceDateEdit;

    public ImageView dropdownIcon;

    public TextView promoView;

    public LinearLayout otherRowLayout;

    /**
     * The Row handed to bindItem; loadRow later copies it into the inherited row field, which the
     * change handlers check for null.
     */
    public Row rowData;
    /**
     * Position in the list; stays -1 until bindItem runs, and is passed back to loadRow when the
     * row-limit reset reloads the item.
     */
    public int rowIndex = -1;
    /**
     * Current price level code, clamped to at least 1 by setPriceLevel; this class writes 3, 6 and
     * 7 itself, and the picked scheme's jgjb otherwise.
     */
    public int priceLevel;
    /**
     * Quantities are kept in their own units and converted by the rates: small-unit total =
     * bigQty*bigRate + midQty*midRate + otherQty.
     */
    public BigDecimal midQty = BigDecimal.ZERO;
    public BigDecimal midRate = BigDecimal.ZERO;
    public BigDecimal bigQty = BigDecimal.ZERO;
    public BigDecimal bigRate = BigDecimal.ZERO;
    public BigDecimal otherQty = BigDecimal.ZERO;
    /**
     * Price per small unit, held at up to 8 decimals; the price edit shows it scaled to the chosen
     * display unit.
     */
    public BigDecimal price = BigDecimal.ZERO;
    /**
     * Price from SalesQueries.getPriceInfo before the sale type multiplier is applied; passed to
     * setXTDJ.
     */
    public BigDecimal systemPrice = BigDecimal.ZERO;
    public SaleType saleType = null;
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";
    public String productModel = "";
    public ProductInfo product = null;
    public String produceDate;
    /**
     * Display unit index: 0 is the big unit; 1 is the middle unit when a middle unit name and a
     * positive midRate exist, otherwise the small unit; 2 is the small unit when a middle unit
     * exists. This matches the list order built by showUnitPicker.
     */
    public int unitType = 0;

    /**
     * Bound to the main looper so the posted pricing work runs on the UI thread; remove-then-send
     * on what 2 makes repeated setXSLX calls collapse into a single reload.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message s) {
            super.handleMessage(s);
            switch (s.what) {
                case 2:
                    showSaleTypeLabel();
                    reloadPricing();
                    break;
                case 5:
                    priceEdit.clearFocus();
                    // Focus is cleared first so onPriceChanged, which acts only while priceEdit
                    // has focus, does not treat this programmatic text as user input.
                    priceEdit.setText(calcAmountText(price, unitType, bigRate, midRate));
                    setPriceLevelFor(SaleItemView3.this, priceLevel);
                    // Example: bigQty 2 at bigRate 12, midQty 1 at midRate 6, otherQty 3 gives 33
                    // small units; at price 1.25 the amount is 41.25.
                    BigDecimal quantity = bigQty.multiply(bigRate)
                            .add(otherQty).add(midQty.multiply(midRate));

                    BigDecimal tempAmount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatAmount(tempAmount));
                    if (row != null) {
                        row.values[row.table.getFieldIndex("price")] = price.toPlainString();
                        row.values[row.table.getFieldIndex("amount")] = tempAmount.toPlainString();
                    }
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    // The edit row is saved only for a positive quantity, so a price reload on an
                    // empty line does not create a temp record.
                    if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                        saveEditRow();
                    }
                    break;
                case 8:
                    refreshFromRow(SaleItemView3.this);
                    break;

            }
        }
    };

    /**
     * Rebuilds the view from its current row without firing the edit handlers, which all return
     * early while row is null. Pending message 5 is dropped so a queued price push cannot
     * overwrite the stored price. If the stored sale type differs, setXSLX updates it and its
     * queued reload is cancelled, so the row's own price and level stay in effect.
     */
    public static void refreshFromRow(SaleItemView3 view) {
        Row oldrow = view.row;
        view.row = null;
        view.fillRowPrices(oldrow);
        int saleTypeId = oldrow.getInt(oldrow.table.getFieldIndex("saleType"));
        view.handler.removeMessages(5);
        if (saleTypeId != view.saleType.id) {
            view.setXSLX(saleTypeId);
            view.handler.removeMessages(2);
        }
        BigDecimal priceValue = oldrow.getDecimal(oldrow.table.getFieldIndex("price"), -1);
        int pricelevelValue = oldrow.getInt(oldrow.table.getFieldIndex("jgjb"));
        view.priceEdit.setText(view.calcAmountText(priceValue, view.unitType, view.bigRate, view.midRate));
        view.price = priceValue.setScale(8, BigDecimal.ROUND_HALF_UP);
        view.setPriceLevel(pricelevelValue);
        view.setXTDJ(view.price);
        view.showSaleTypeLabel();
        BigDecimal text = oldrow.getDecimal(oldrow.table.getFieldIndex("Amount"), -1)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        view.amountEdit.setText(view.formatAmount(text));
        String strproduceDate = oldrow.getString(oldrow.table.getFieldIndex("ProduceDate"));
        // A stored date of 2000-01-01 is shown as an empty field; the text is set only when it
        // differs, to avoid needless change events.
        if (strproduceDate.equals("2000-01-01")) {
            if (!ValueHelper.editEquals(view.produceDateEdit, "")) {
                view.produceDateEdit.setText("");
            }
        } else if (!ValueHelper.editEquals(view.produceDateEdit, strproduceDate)) {
            view.produceDateEdit.setText(strproduceDate);
        }
        // The row is restored before refreshPriceEditable, which reads SFTHNXGJG from it and would
        // fail while row is null.
        view.row = oldrow;
        view.refreshPriceEditable();
    }

    /**
     * Answers isLoaded: false after a delayed bindItem until load fills in the quantities and
     * prices.
     */
    public boolean dataReady = false;
    public AlertDialog priceDialog = null;

    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id,
                getProduct().productId, getProduct().getPpid());
    }

    /**
     * Values below 1, including 0 from an empty jgjb field, become 1. The label and the row's jgjb
     * are written only when they change, so repeated calls do not mark the edit row dirty.
     */
    private void setPriceLevel(int value) {
        if (value < 1) {
            value = 1;
        }
        priceLevel = value;
        String pricename = AppConfig.getPrinterName(value);
        if (!pricename.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(pricename);
        }
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != value) {
            row.setInt("jgjb", value);
            setEditRowValue(row);
        }
    }

    /**
     * Builds saleType from the row of getXSLX() whose id matches value, reading jgb as the price
     * multiplier and mc as the name. An unknown id falls back to the table's first row and takes
     * that row's id. An empty table yields a placeholder id 0 with a zero multiplier, shows a
     * message unless an alert is already up, and returns without queueing a price reload.
     */
    private void setXSLX(int value) {
        int rowcount = getXSLX().getRowCount();
        if (rowcount < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(
                        inputPanel,
                        "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据",
                        new Object[0]);
            }
            return;
        }
        BigDecimal price;
        String saleTypeName;
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", value);
        if (rows.size() > 0) {
            Row row = rows.get(0);
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            Row row1 = rows.get(0);
            saleTypeName = row1.getString(row1.table.getFieldIndex("mc"));
        } else {
            Row row2 = getXSLX().getRow(0);
            value = row2.getInt(row2.table.getFieldIndex("id"));
            price = row2.getDecimal(row2.table.getFieldIndex("jgb"), -1);
            saleTypeName = row2.getString(row2.table.getFieldIndex("mc"));
        }
        saleType = new SaleType(value, saleTypeName, price);
        // The chosen id, which may be the fallback, is written to the row so a later
        // refreshFromRow compares against it.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != value) {
            row.setInt("saleType", value);
        }
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * Parses the three quantity fields as they stand. The small field is parsed through
     * ConvertUtils, so non-numeric text counts as zero, and the values are passed to
     * validateQuantities.
     */
    public boolean isQuantityValid() {
        BigDecimal bigQtyValue = ValueHelper.parseEditDecimal(bigQtyEdit);
        BigDecimal midQtyValue = ValueHelper.parseEditDecimal(midQtyEdit);
        BigDecimal otherQtyValue = ConvertUtils.toBigDecimalOrZero((Object) otherQtyEdit.getText().toString());
        return validateQuantities(bigQtyValue, midQtyValue, otherQtyValue);
    }

    /**
     * rowNumber 0 enables all three quantity fields; 1, 2 or 3 leaves only the big, middle or
     * small field enabled.
     */
    public final void updateQtyEnabled() {
        bigQtyEdit.setEnabled(rowNumber == 1 || rowNumber == 0);
        midQtyEdit.setEnabled(rowNumber == 2 || rowNumber == 0);
        otherQtyEdit.setEnabled(rowNumber == 3 || rowNumber == 0);
    }

    public SaleItemView3(Context s, AttributeSet attrs, int defStyleAttr) {
        super(s, attrs, defStyleAttr);
    }

    @Override
    public void setRowNumber(int value) {
        if (rowNumberView != null) {
            ValueHelper.setTextSum(value, 1, rowNumberView);
        }
    }

    /**
     * While editing, returns 1, 2 or 3 for the first of big, middle and small that holds a
     * positive quantity, checked in that order, and 0 when none do or when not editing. Together
     * with updateQtyEnabled this keeps an edited line to one unit.
     */
    private int getXSDWLX() {
        int result = 0;
        if (editing) {
            if (ValueHelper.parseEditDouble(bigQtyEdit) > 0) {
                result = 1;
            } else if (ValueHelper.parseEditDouble(midQtyEdit) > 0) {
                result = 2;
            } else if (ValueHelper.parseEditIntValue(otherQtyEdit) > 0) {
                result = 3;
            }
        }
        return result;
    }

    private void setDJEnable(boolean value) {
        priceEdit.setEnabled(value);
        amountEdit.setEnabled(value);
    }

    /**
     * Copies DSL/ZSL/XSL from the row into both the cached quantities and the edits, then
     * reapplies the field enabling for the current rowNumber.
     */
    public final void fillRowPrices(Row oldrow) {
        bigQty = oldrow.getDecimal(oldrow.table.getFieldIndex("dsl"), -1);
        midQty = oldrow.getDecimal(oldrow.table.getFieldIndex("zsl"), -1);
        otherQty = oldrow.getDecimal(oldrow.table.getFieldIndex("xsl"), -1);
        bigQtyEdit.setText(formatAmount(bigQty));
        midQtyEdit.setText(formatAmount(midQty));
        otherQtyEdit.setText(formatAmount(otherQty));
        updateQtyEnabled();

    }

    /**
     * The field lacking focus means the text was set by code, so it is accepted and only the
     * enabling is updated. Focused input is committed when valid. Invalid focused input is rolled
     * back to the cached bigQty, and focus is cleared first so the rollback counts as a code
     * change.
     */
    public void onBigQtyChanged() {
        if (row == null) {
            return;
        }
        if (!bigQtyEdit.hasFocus() || isQuantityValid()) {
            rowNumber = getXSDWLX();
            updateQtyEnabled();
            if (bigQtyEdit.hasFocus()) {
                commitQuantity();
            }
        } else {
            bigQtyEdit.clearFocus();
            bigQtyEdit.setText(formatAmount(bigQty));
        }

    }

    /**
     * A sale type with a zero multiplier always locks price and amount. Otherwise the row's
     * SFTHNXGJG decides: 0 follows UserSession.isLocked, 1 enables, and any other value disables.
     * The row must be non-null here.
     */
    public final void refreshPriceEditable() {
        if (saleType == null || saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            int sfekwxgj = row.getInt(row.table.getFieldIndex("SFTHNXGJG"));
            setDJEnable(sfekwxgj == 0 ? UserSession.isLocked : sfekwxgj == 1);
        } else {
            setDJEnable(false);
        }
    }

    /**
     * Price is systemPrice times the sale type multiplier. The zero-price sale types and any
     * zero-multiplier type force price 0 and level 6. Otherwise, when both session flags are set
     * and findBrandProducts has a nonzero dj, that dj times the multiplier wins with level 3.
     * Either way message 5 then pushes the result to the screen and row.
     */
    public void reloadPricing() {
        refreshPriceEditable();
        BigDecimal systemPriceValue;
        int saleTypeId = saleType.id;
        Map<String, Object> priceValues = SalesQueries.getPriceInfo(getKhda().id,
                getProduct().productId, getProduct().getPpid());
        systemPrice = (BigDecimal) priceValues.get("price");
        priceLevel = (int) priceValues.get("jgjb");
        price = (systemPrice.multiply(saleType.price));
        // sale types 1202-1209 are priced at zero
        if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204
                || saleTypeId == 1205 || saleTypeId == 1206 || saleTypeId == 1207
                || saleTypeId == 1208 || saleTypeId == 1209) {
            price = BigDecimal.ZERO;
            priceLevel = 6;
            setXTDJ(systemPrice);
        } else if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            price = BigDecimal.ZERO;
            priceLevel = 6;
            setXTDJ(systemPrice);
        } else {
            setXTDJ(systemPrice);
            // Zero here means no brand price was found, so the system price times multiplier
            // computed above is kept.
            systemPriceValue = BigDecimal.ZERO;
            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                Table brandPrice = SalesQueries.findBrandProducts(getProduct().productId,
                        getKhda().id);
                if (brandPrice != null && brandPrice.getRowCount() > 0) {
                    Row onerow = brandPrice.getRow(0);
                    systemPriceValue = onerow.getDecimal(onerow.table.getFieldIndex("dj"), -1);
                }
            }
            if (systemPriceValue.compareTo(BigDecimal.ZERO) != 0) {
                price = (systemPriceValue.multiply(saleType.price));
                priceLevel = 3;
            }
        }
        handler.sendEmptyMessage(5);
    }

    /**
     * Plus buttons add one to the field, validate it against the other two current values, then
     * commit. Pressing plus on a disabled field while editing only shows a toast. newShopClick is
     * notified even when validation rejects the new value. Minus buttons do nothing when the
     * cached quantity is already zero, floor the result at zero, and commit without validation.
     */
    public void onAdjustClick(View view) {
        BigDecimal bigQtyValue = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQtyValue = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal otherQtyValue = ValueHelper.parseTrimmedDecimal(otherQtyEdit);
        if (view.getId() == bigPlusButton.getId()) {
            if (!bigQtyEdit.isEnabled() && editing) {
                UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
            } else {
                bigQtyEdit.clearFocus();
                // Focus is cleared before reading so the text set next is taken by onBigQtyChanged
                // as a code change and not validated twice.
                BigDecimal newValue = ValueHelper.parseEditDecimal(bigQtyEdit).add(BigDecimal.ONE);
                if (validateQuantities(newValue, midQtyValue, otherQtyValue)) {
                    bigQtyEdit.setText(formatQuantity(newValue, ""));
                    UiHelper.focusEditText(bigQtyEdit, false);
                    commitQuantity();
                }
                if (newShopClick != null)
                    newShopClick.onArrived(view);
            }
        } else if (view.getId() == bigMinusButton.getId()) {
            if (bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQtyEdit.clearFocus();
            BigDecimal newValue = ValueHelper.parseEditDecimal(bigQtyEdit).subtract(BigDecimal.ONE);
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            bigQtyEdit.setText(formatAmount(newValue));
            UiHelper.focusEditText(bigQtyEdit, false);
            commitQuantity();
        } else if (view.getId() == midPlusButton.getId()) {
            if (!midQtyEdit.isEnabled() && editing) {
                UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
            } else {
                midQtyEdit.clearFocus();
                BigDecimal newValue = ValueHelper.parseEditDecimal(midQtyEdit).add(BigDecimal.ONE);
                if (validateQuantities(bigQtyValue, newValue, otherQtyValue)) {
                    midQtyEdit.setText(formatAmount(newValue));
                    UiHelper.focusEditText(midQtyEdit, false);
                    commitQuantity();
                }
                if (newShopClick != null)
                    newShopClick.onArrived(view);
            }
        } else if (view.getId() == midMinusButton.getId()) {
            if (midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            midQtyEdit.clearFocus();
            BigDecimal newValue = ValueHelper.parseEditDecimal(midQtyEdit).subtract(BigDecimal.ONE);
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            midQtyEdit.setText(formatAmount(newValue));
            UiHelper.focusEditText(midQtyEdit, false);
            commitQuantity();
        } else if (view.getId() == otherPlusButton.getId()) {
            if (!otherQtyEdit.isEnabled() && editing) {
                UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
            } else {
                otherQtyEdit.clearFocus();
                BigDecimal newValue = ValueHelper.parseEditDecimal(otherQtyEdit).add(BigDecimal.ONE);
                if (validateQuantities(bigQtyValue, midQtyValue, newValue)) {
                    otherQtyEdit.setText(formatAmount(newValue));
                    UiHelper.focusEditText(otherQtyEdit, false);
                    commitQuantity();
                }
                if (newShopClick != null)
                    newShopClick.onArrived(view);
            }
        } else if (view.getId() == otherMinusButton.getId()) {
            if (otherQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            otherQtyEdit.clearFocus();
            BigDecimal newValue = ValueHelper.parseEditDecimal(otherQtyEdit)
                    .subtract(BigDecimal.ONE);
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            otherQtyEdit.setText(formatAmount(newValue));
            UiHelper.focusEditText(otherQtyEdit, false);
            commitQuantity();
        }

    }

    /**
     * Same accept/commit/rollback rule as onBigQtyChanged, for the middle-unit field.
     */
    public void onMidQtyChanged() {
        if (row == null) {
            return;
        }
        if (!midQtyEdit.hasFocus() || isQuantityValid()) {
            rowNumber = getXSDWLX();
            updateQtyEnabled();
            if (midQtyEdit.hasFocus()) {
                commitQuantity();
            }
        } else {
            midQtyEdit.clearFocus();
            midQtyEdit.setText(formatAmount(midQty));
        }
    }

    /**
     * Same accept/commit/rollback rule as onBigQtyChanged, for the small-unit field.
     */
    public void onOtherQtyChanged() {
        if (row == null) {
            return;
        }
        if (!otherQtyEdit.hasFocus() || isQuantityValid()) {
            rowNumber = getXSDWLX();
            updateQtyEnabled();
            if (otherQtyEdit.hasFocus()) {
                commitQuantity();
            }
        } else {
            otherQtyEdit.clearFocus();
            otherQtyEdit.setText(formatAmount(otherQty));
        }
    }

    /**
     * Works backwards from a typed amount to a unit price, and only when the field has focus and
     * some quantity is positive, which also keeps the divisor nonzero. Example: amount 41.25 over
     * 33 small units gives price 1.25000000. The level becomes 7, the same code onPriceChanged
     * uses for a typed price.
     */
    public void onAmountChanged() {
        if (row == null) {
            return;
        }
        if (!amountEdit.hasFocus()) {
            return;
        }
        if (bigQty.doubleValue() + otherQty.doubleValue() + midQty.doubleValue() > 0) {
            BigDecimal priceValue = ValueHelper.parseEditScaled(amountEdit, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal totalQty = bigQty.multiply(bigRate).add(midQty.multiply(midRate))
                    .add(otherQty);
            price = priceValue.divide(totalQty, 8, BigDecimal.ROUND_HALF_UP);
            priceEdit.setText(calcAmountText(price, unitType, bigRate, midRate));
            row.setDecimal("Amount", priceValue);
            row.setDecimal("price", price);
            setPriceLevel(7);
            setEditRowValue(row);
            sendPtcpUpdate();
            saveEditRow();
        }
    }

    /**
     * Checks run in order and the first that matches chooses the toast text. Any value above
     * Integer.MAX_VALUE is rejected first. Next comes a zero price under a sale type with a
     * nonzero multiplier. The big and middle quantities are then checked against their rates, and
     * a positive middle quantity with midRate 0 is refused. Only the branches that return true
     * skip the toast.
     */
    public boolean validateQuantities(BigDecimal bigQtyValue, BigDecimal midQtyValue,
                                      BigDecimal otherQtyValue) {
        String alertText = null;

        if (bigQtyValue.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
                || midQtyValue.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0
                || otherQtyValue.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            alertText = "输入的数量过大，请重新输入！";
        } else if (price.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            alertText = "该产品的单价为0，不允许正常销售!";
        } else if (bigQtyValue.compareTo(BigDecimal.ZERO) > 0
                && NumberUtils.toDouble(bigQtyValue.multiply(bigRate)) > 0) {
            alertText = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
        } else if (midQtyValue.compareTo(BigDecimal.ZERO) > 0) {
            if (midRate.compareTo(BigDecimal.ZERO) == 0) {
                alertText = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
            } else if (NumberUtils.toDouble(midQtyValue.multiply(midRate)) > 0) {
                alertText = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else {
                return true;
            }
        } else {
            return true;
        }
        UiHelper.showToast(alertText);
        return false;
    }

    /**
     * Creates the linked edit row on first use and copies the product fields and the id extra into
     * it. It then hands a record built from it to the adapter through deleteTempItem. When locked,
     * the row is also passed to applyFirst.
     */
    public final void saveEditRow() {
        Row addrow = (Row) row.getExtra("editrow");
        if (addrow == null) {
            addrow = getSaleTable().newRow();
            row.extras.put("editrow", addrow);
            OrderItemHelper.copyProductFields(row, addrow);
            if (row.getExtra("id") != null) {
                Object guid = row.getExtra("id");
                addrow.extras.put("id", guid);
            }
        }
        OrderDetailTempDao.OrderDetailTempMarker saveset = getDataRowChangeListener();
        Settlement item = OrderItemHelper.createSaleRecord(addrow, getKhda(), mode);
        ((SaleRowAdapter2) saveset).deleteTempItem(item);
        if (locked) {
            getProductOperator().applyFirst(row);
        }
    }

    /**
     * Reads the three fields, stores them as the cached quantities, and recomputes the small-unit
     * total and the amount (price × total, 2 places). The results are written to the row, then the
     * linked row in the sale table is updated, removed or created. Always returns true, including
     * after the row-limit reset below.
     */
    public final boolean commitQuantity() {
        BigDecimal bigQtyValue = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQtyValue = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal otherQtyValue = ValueHelper.parseTrimmedDecimal(otherQtyEdit);
        BigDecimal bigQuantity = bigQtyValue.multiply(bigRate);
        BigDecimal totalQty = ValueHelper.sumDecimalProduct(midQtyValue, midRate, bigQuantity, otherQtyValue);
        BigDecimal v1 = price.multiply(totalQty).setScale(2, BigDecimal.ROUND_HALF_UP);
        bigQty = bigQtyValue;
        midQty = midQtyValue;
        otherQty = otherQtyValue;
        // The price field is rewritten only when it differs from the cached price, so an unchanged
        // price leaves the stored text as it is.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, price) != 0) {
            row.values[row.table.getFieldIndex("price")] = price.toPlainString();
        }
        amountEdit.setText(formatAmount(v1));
        row.setDecimal("quantity", totalQty);
        row.setDouble("Amount", v1.doubleValue());
        row.setDecimal("DSL", bigQty);
        row.setDecimal("ZSL", midQty);
        row.setDecimal("XSL", otherQty);
        row.setInt("XSDWLX", rowNumber);
        Table tableSale = getSaleTable();
        if (tableSale != null) {
            if (row.getExtra("editrow") != null) {
                Row linkRow = (Row) row.getExtra("editrow");
                OrderItemHelper.copyProductFields(row, linkRow);
                // A total of zero or less detaches the line: rowid goes back to "0", the linked
                // row leaves the sale table, and its temp record is dropped through
                // deleteTempRecord.
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    tableSale.rows.remove(linkRow);
                    row.extras.put("editrow", null);
                    OrderDetailTempDao.OrderDetailTempMarker saveset = getDataRowChangeListener();
                    Settlement item = OrderItemHelper
                            .createSaleRecord(linkRow, getKhda(), mode);
                    ((SaleRowAdapter2) saveset).deleteTempRecord(item);
                } else {
                    OrderDetailTempDao.OrderDetailTempMarker saveset = getDataRowChangeListener();
                    Settlement item = OrderItemHelper
                            .createSaleRecord(linkRow, getKhda(), mode);
                    ((SaleRowAdapter2) saveset).deleteTempItem(item);
                }
                if (locked) {
                    getProductOperator().applyFirst(row);
                }
            } else {
                // Locked lines take their rowid from addAndStoreField on the sale table, mirror it
                // into the row, and carry over the id extra before the record is handed to the
                // adapter.
                if (locked) {
                    Row linkRow2 = tableSale.newRow();
                    int rowidValue = ValueHelper.addAndStoreField(tableSale,
                            "rowid", 1, linkRow2, "rowid");
                    row.setInt("rowid", rowidValue);
                    row.extras.put("editrow", linkRow2);
                    OrderItemHelper.copyProductFields(row, linkRow2);
                    if (row.getExtra("id") != null) {
                        Object guid2 = row.getExtra("id");
                        linkRow2.extras.put("id", guid2);
                    }
                    getProductOperator().applyFirst(row);
                    OrderDetailTempDao.OrderDetailTempMarker saveset = getDataRowChangeListener();
                    Settlement item = OrderItemHelper
                            .createSaleRecord(linkRow2, getKhda(), mode);
                    ((SaleRowAdapter2) saveset).deleteTempItem(item);
                } else {
                    Table tempTable = getSaleTable();
                    if (tempTable != null) {
                        int resultAdd = AppConfig.getRowLimit();
                        // At the row limit the line is reset instead of added. row is set to null
                        // while defaults are written and the edits are cleared, so the change
                        // handlers return early and cannot re-enter this method. Then loadRow
                        // rebuilds the item from the reset row.
                        if (tempTable.getRowCount() >= resultAdd) {
                            ValueHelper.logConcat("单据明细最大允许", resultAdd, "条，" +
                                    "当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                            Row safeRow = row;
                            row = null;
                            fillDefaults(safeRow);
                            amountEdit.setText("");
                            priceEdit.setText("");
                            bigQtyEdit.setText("");
                            otherQtyEdit.setText("");
                            midQtyEdit.setText("");
                            bigQtyEdit.clearFocus();
                            midQtyEdit.clearFocus();
                            otherQtyEdit.clearFocus();
                            bigQtyEdit.setEnabled(true);
                            otherQtyEdit.setEnabled(true);
                            midQtyEdit.setEnabled(true);
                            row = safeRow;
                            loadRow(row, rowIndex);
                        } else {
                            Row linkRow3 = tempTable.newRow();
                            Integer tempValue = mode;
                            linkRow3.extras.put("type", tempValue);
                            // New lines get rowid = getMaxLength("rowid") + 1 on both the linked
                            // and the source row, plus a fresh GUID in the id extra. This is the
                            // only branch that calls saveTempItem.
                            int rowidValue2 = tempTable.getMaxLength("rowid") + 1;
                            linkRow3.setInt("rowid", rowidValue2);
                            row.setInt("rowid", rowidValue2);
                            row.extras.put("editrow", linkRow3);
                            OrderItemHelper.copyProductFields(row, linkRow3);
                            tempTable.addRow(linkRow3);
                            UUID guid3 = GuidHelper.generateGuidNow();
                            linkRow3.extras.put("id", guid3);
                            OrderDetailTempDao.OrderDetailTempMarker saveset = getDataRowChangeListener();
                            Settlement item = OrderItemHelper
                                    .createSaleRecord(linkRow3, getKhda(), mode);
                            ((SaleRowAdapter2) saveset).saveTempItem(item);
                        }
                    }
                }
            }
        }
        sendPtcpUpdate();
        applyQuantityStyle(rowNumberView, row);
        return true;
    }

    /**
     * Opens the price scheme dialog seeded with the current level; the picked row comes back
     * through applyPriceScheme.
     */
    public void showPriceDialog() {
        BasePriceDialog priceDialog = BasePriceDialog.newInstance(getProduct(), getKhda());
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = priceLevel;
        priceDialog.priceParams = priceInfo;
        priceDialog.onSelectListener = r -> applyPriceScheme(SaleItemView3.this, r);
        priceDialog.show(inputPanel.getSupportFragmentManager(), "priceDialog");
    }

    /**
     * Refuses without price-edit permission and for the listed non-normal sale types, then acts on
     * the chosen row unless it is read-only. A smallPrice of "更多..." opens a history price list,
     * using codes 304/10 for the "退货最近价" row and 310/3 otherwise. A bigPrice of "--" only shows a
     * message for jgjb 2 or 4. Any other row applies its price and jgjb.
     */
    public static void applyPriceScheme(final SaleItemView3 view,
                                        final Row priceRow) {
        if (!UserSession.isLocked) {
            UiHelper.showMessage(view.inputPanel,
                    "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
            return;
        }
        int saleType = view.saleType.id;
        if (saleType == 1202 || saleType == 1203
                || saleType == 1204 || saleType == 1205
                || saleType == 1206 || saleType == 1207
                || saleType == 1208
                || saleType == 1209
                && view.mode != 1) {
            UiHelper.showMessage(view.inputPanel,
                    "非正常销售时，不能给产品指定单价。", new Object[0]);
            return;
        }
        if (priceRow != null && !priceRow.getBoolean("isReadOnly")) {
            if (ValueHelper.fieldEquals(priceRow.table, "smallPrice", priceRow, "更多...")) {
                int historyCode = 310;
                int priceLevelCode = 3;
                if (ValueHelper.fieldEquals(priceRow.table, "priceName", priceRow, "退货最近价")) {
                    historyCode = 304;
                    priceLevelCode = 10;
                }
                int finalPriceLevelCode = priceLevelCode;
                AlertDialog.Builder builder = new AlertDialog.Builder(view.inputPanel);
                PriceOption historyOption = new PriceOption();
                historyOption.id = UserSession.userId;
                PriceListView listView = HistoryPriceListView.create(view.inputPanel, view.product,
                        view.getKhda(), historyOption, historyCode);
                // The dialog is closed before applying; dismissing with no selection leaves the
                // price unchanged.
                listView.setOnPriceItemClickedListener(selected -> {
                    view.priceDialog.dismiss();
                    if (selected != null) {
                        view.applyPrice(selected.getDecimal(selected.table.getFieldIndex("dj"), -1), finalPriceLevelCode);
                    }

                });
                builder.setView(listView);
                view.priceDialog = builder.create();
                view.priceDialog.show();
                view.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0f), UiHelper.dpToPx(400.0f));
            } else if (ValueHelper.fieldEquals(priceRow.table, "bigPrice", priceRow, "--")) {
                int priceLevelCode = priceRow.getInt(priceRow.table.getFieldIndex("jgjb"));
                if (priceLevelCode == 2) {
                    UiHelper.showMessage(view.inputPanel, "客户不能使用此价格方案。", new Object[0]);
                } else if (priceLevelCode == 4) {
                    UiHelper.showMessage(view.inputPanel, "客户不能使用此特价方案。", new Object[0]);
                }
            } else {
                int priceLevelCode = priceRow.getInt(
                        priceRow.table.getFieldIndex("jgjb"));
                view.applyPrice(priceRow.getDecimal(
                        priceRow.table.getFieldIndex("price"), -1), priceLevelCode);
            }
        }
    }

    /**
     * priceValue is per small unit. The edit shows it scaled to the display unit, and price is
     * stored at 8 places. Level 3 uses the value as given; every other level applies the sale type
     * multiplier. Example: priceValue 2, multiplier 0.5, bigRate 10, unitType 0 shows 10.00 and
     * stores 1.00000000. The amount and row are updated only when some quantity is positive; the
     * level is always set.
     */
    public final void applyPrice(final BigDecimal priceValue,
                                 final int priceLevelCode) {
        if (unitType == 0) {
            BigDecimal orderPrice;
            if (priceLevelCode == 3) {
                orderPrice = priceValue.multiply(bigRate).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                orderPrice = priceValue.multiply(bigRate).multiply(saleType.price)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setEditStripped(orderPrice, priceEdit);
        } else if (!midUnitName.equals("") && midRate.compareTo(BigDecimal.ZERO) > 0 && unitType == 1) {
            // The middle-unit branch rounds only for level 3, so other levels can show more than
            // two decimals.
            BigDecimal orderPrice = priceValue.multiply(midRate);
            if (priceLevelCode == 3) {
                orderPrice = orderPrice.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                orderPrice = orderPrice.multiply(saleType.price);
            }
            ValueHelper.setEditStripped(orderPrice, priceEdit);
        } else {
            BigDecimal orderPrice;
            if (priceLevelCode == 3) {
                orderPrice = priceValue.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                orderPrice = priceValue.multiply(saleType.price)
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setEditStripped(orderPrice, priceEdit);
        }

        price = (priceLevelCode == 3 ? priceValue
                : priceValue.multiply(saleType.price)).setScale(8, BigDecimal.ROUND_HALF_UP);
        if (bigQty.doubleValue() + otherQty.doubleValue() + midQty.doubleValue() > 0) {
            BigDecimal totalQty2 = bigQty.multiply(bigRate).add(otherQty)
                    .add(midQty.multiply(midRate));
            BigDecimal amountValue = price.multiply(totalQty2).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmount(amountValue));
            row.setDecimal("Price", price);
            row.setDecimal("Amount", amountValue);
            setEditRowValue(row);
            sendPtcpUpdate();
        }
        setPriceLevel(priceLevelCode);
    }

    /**
     * Requires saleType to be set, which setXSLX does even when the table is empty.
     */
    public void showSaleTypeLabel() {
        saleTypeView.setText(saleType.name);
        saleTypeView.setVisibility(View.VISIBLE);
    }

    private ProductInfo getProduct() {
        return this.product;
    }

    private void setProduct(ProductInfo prod) {
        this.product = prod;
    }

    /**
     * Does nothing when the table has at most one sale type. The dialog shows a reference price: a
     * nonzero brand price when both session flags allow it, otherwise the getPriceInfo price. It
     * is scaled to the current display unit. Picking an entry calls setXSLX, which queues a full
     * price reload.
     */
    public void showSaleTypePicker() {
        if (getXSLX().getRowCount() <= 1) {
            return;
        }
        BigDecimal priceValue = BigDecimal.ZERO;
        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table brandPrice = SalesQueries.findBrandProducts(getProduct().productId,
                    getKhda().id);
            if (brandPrice != null && brandPrice.getRowCount() > 0) {
                Row onerow = brandPrice.getRow(0);
                BigDecimal customerPrice = onerow.getDecimal(onerow.table.getFieldIndex("dj"), -1);
                if (customerPrice.compareTo(BigDecimal.ZERO) != 0) {
                    priceValue = customerPrice;
                }
            }
        }
        if (priceValue.compareTo(BigDecimal.ZERO) == 0) {
            Map<String, Object> priceMap = SalesQueries.getPriceInfo(getKhda().id,
                    getProduct().productId,
                    getProduct().getPpid());
            priceValue = (BigDecimal) priceMap.get("price");
        }
        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
        bundle.putString("unitName", unitSpinnerView.getText().toString());
        if (unitType == 0) {
            priceValue = priceValue.multiply(bigRate);
        } else if (unitType == 1 && midRate.compareTo(BigDecimal.ZERO) > 0) {
            priceValue = priceValue.multiply(midRate);
        }
        bundle.putString("price", priceValue.toPlainString());
        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
        dialog.itemData = this.getXSLX();
        dialog.showWithCallback(inputPanel.getSupportFragmentManager(), r -> {
            int saleTypeValue = r.getInt(r.table.getFieldIndex("id"));
            setXSLX(saleTypeValue);
        });
    }

    /**
     * Reverse of applyPrice for typed input: the shown per-unit price is divided down to a
     * small-unit price at 8 places. Example: 15 per big unit with bigRate 12 becomes 1.25000000.
     * The level becomes 7, and the amount is recomputed and saved only while some quantity is
     * positive.
     */
    public void onPriceChanged() {
        if (row == null) {
           return;
        }
        if (!priceEdit.hasFocus()) {
            return;
        }
        BigDecimal priceValue = ValueHelper.parseEditDecimal(priceEdit);
        if (unitType == 0) {
            priceValue = priceValue.divide(bigRate, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midRate.compareTo(BigDecimal.ZERO) > 0 && unitType == 1) {
            priceValue = priceValue.divide(midRate, 8, RoundingMode.HALF_UP);
        }
        price = (priceValue);
        row.setDecimal("Price", price);
        setPriceLevel(7);
        if (bigQty.doubleValue() + otherQty.doubleValue() + midQty.doubleValue() > 0) {
            BigDecimal totalQty = bigQty.multiply(bigRate).add(otherQty)
                    .add(midQty.multiply(midRate));
            BigDecimal amountValue = price.multiply(totalQty).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmount(amountValue));
            row.setDecimal("Amount", amountValue);
            setEditRowValue(row);
            sendPtcpUpdate();
            saveEditRow();
        }
    }

    /**
     * Passes the bound row and its RowIndex extra to the editor fragment, so bindItem must have
     * run first for that extra to be set.
     */
    public void openItemEditor() {
        ProductImageFragment2 dialog = ProductImageFragment2.newInstance();
        dialog.product = this.getProduct();
        getXSLX();
        dialog.dataManager = getKhda();
        SaleItemFragment saleDialog = SaleItemFragment
                .newInstance8(inputPanel, getProductOperator());
        ProductInfo prod = getProduct();
        saleDialog.saleConfig = (prod);
        saleDialog.productParam = (getKhda());
        saleDialog.unitSelector = (getXSLX());
        saleDialog.templateRow = (rowData);
        Object rowindexObj = rowData.getExtra("RowIndex");
        saleDialog.rowIndex = ((Integer) rowindexObj);
        saleDialog.cashierId = (Warehouse.loadById(tempId));
        saleDialog.typeCode = (mode);
        saleDialog.rowSaver = (onAddNewRowListener);
        saleDialog.inputLocked = (editing);
        dialog.salesFragment = (saleDialog);
        dialog.imageListener = (saleDialog);
        inputPanel.pushFragment(dialog, false);
    }

    /**
     * Lists "元/" plus the big unit, and when big and small differ, the middle unit if named and
     * then the small unit. The list index becomes unitType, so a two-entry list maps index 1 to
     * the small unit. Each entry is prefixed by the cached price scaled to that unit.
     */
    public void showUnitPicker() {
        final ArrayList<String> selectvalues = new ArrayList<String>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, selectvalues);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, selectvalues);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, selectvalues);
        }
        ArrayList<String> sXSDW = new ArrayList<>();
        for (int j = 0; j < selectvalues.size(); j++) {
            String strPrice;
            if (j == 0) {
                strPrice = formatAmountOr(price.multiply(bigRate), 2, "0");
            } else if (j == 1 && selectvalues.size() == 3) {
                strPrice = formatAmountOr(price.multiply(midRate), 2, "0");
            } else {
                strPrice = formatQuantity(price, "0");
            }
            sXSDW.add(ValueHelper.newBuilder(strPrice).append(selectvalues.get(j))
                    .toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter(getContext(),
                R.layout.simple_spinner_item2, sXSDW);
        ListDialog dialog = new ListDialog(getContext());
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        // Picking the current unit does nothing. Otherwise focus briefly moves to the amount field
        // while the price text is rewritten, so onPriceChanged, which needs focus, does not
        // reprice from the converted text.
        DialogInterface.OnClickListener listener = (dialog1, which) -> {
            if (!unitSpinnerView.getText().toString().equals(selectvalues.get(which))) {
                String newunit = selectvalues.get(which);
                boolean moveFocus = false;
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    moveFocus = true;
                }
                priceEdit.setText(calcAmountText(price, which, bigRate, midRate));
                if (moveFocus) {
                    priceEdit.requestFocus();
                }
                unitSpinnerView.setText(newunit);
                unitType = which;
            }
        };
        dialog.listener = listener;
        dialog.adapter = adapter;
        dialog.show();
    }

    /**
     * row is null during the refill so the edit handlers ignore the text changes. Unit names,
     * rates, default unit and price come from the row, and the produce date follows the session's
     * default-day mode. A locked line or one with an edit row keeps its stored sale type, price
     * and level, replayed through message 5. Any other line loads the sale type from
     * AppConfig.getPageCount(), and the queued reload prices it fresh.
     */
    public final void loadRow(Row oldrow, final int position) {
        row = null;
        bigUnitName = oldrow.getString(oldrow.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = oldrow.getString(oldrow.table.getFieldIndex("ZJLDW"));
        smallUnitName = oldrow
                .getString(oldrow.table.getFieldIndex("ProductSmallUnitName"));
        midRate = oldrow.getDecimal(oldrow.table.getFieldIndex("zjhsbl"), -1);
        bigRate = oldrow.getDecimal(oldrow.table.getFieldIndex("ProductConvertRate"), -1);
        viewType = oldrow.getInt(oldrow.table.getFieldIndex("mrxsdw"));
        rowNumber = oldrow.getInt(oldrow.table.getFieldIndex("xsdwlx"));
        price = oldrow.getDecimal(oldrow.table.getFieldIndex("Price"), -1);
        if (!UserSession.hasCompanyInfo && !UserSession.isUploading) {
            produceDateLayout.setVisibility(View.GONE);
        } else {
            produceDateLayout.setVisibility(View.VISIBLE);
            // Mode 2 locks the date to the sale date and writes it back to the row when they
            // differ; mode 1 sets today's month with getSaleDayOffset as the day of month.
            if (UserSession.getDefaultDayIndex() == 2) {
                produceDateEdit.setEnabled(false);
                produceDate = oldrow.getString(oldrow.table.getFieldIndex("ProduceDate"));
                String saleDate = UserSession.getSaleDateText();
                if (!produceDate.equals(saleDate)) {
                    produceDateEdit.setText(saleDate);
                    oldrow.values[oldrow.table.getFieldIndex("ProduceDate")] = produceDate = saleDate;
                } else if (!produceDateEdit.getText().toString().equals(produceDate)) {
                    produceDateEdit.setText(produceDate);
                }
            } else {
                if (UserSession.getDefaultDayIndex() == 1) {
                    int day = UserSession.getSaleDayOffset();
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    produceDateEdit.setText(produceDate = DateUtils.formatDate(calendar.getTime()));
                    oldrow.values[oldrow.table.getFieldIndex("ProduceDate")] = produceDate;
                }
                produceDateEdit.setEnabled(true);
            }
        }
        String strBigUnitName = bigUnitName;
        String strMidUnitName = midUnitName;
        String strSmallUnitName = smallUnitName;
        bigUnitView.setText(strBigUnitName);
        midUnitView.setText(strMidUnitName);
        smallUnitView.setText(strSmallUnitName);
        if (!strBigUnitName.equals(strSmallUnitName)) {
            unitRowLayout.setVisibility(View.VISIBLE);
        } else {
            unitRowLayout.setVisibility(View.INVISIBLE);
        }
        if (midRate.compareTo(BigDecimal.ZERO) > 0 && !strMidUnitName.equals("")) {
            midPriceLayout.setVisibility(View.VISIBLE);
        } else {
            midPriceLayout.setVisibility(View.GONE);
        }

        // viewType 2, or 1 when big-unit pricing is on, shows the big unit. 3 shows the middle
        // unit if one exists, and anything else shows the small unit.
        if (viewType == 1 && AppConfig.isBigPriceSales() || viewType == 2) {
            ValueHelper.setViewConcat("元/", strBigUnitName, unitSpinnerView);
            unitType = 0;
        } else if (viewType == 3 && midRate.compareTo(BigDecimal.ZERO) > 0
                && !"".equals(strMidUnitName)) {
            ValueHelper.setViewConcat("元/", strMidUnitName, unitSpinnerView);
            unitType = 1;
        } else {
            ValueHelper.setViewConcat("元/", strSmallUnitName, unitSpinnerView);
            if (midRate.compareTo(BigDecimal.ZERO) > 0 && !strMidUnitName.equals("")) {
                unitType = 2;
            } else {
                unitType = 1;
            }
        }
        fillRowPrices(oldrow);
        row = oldrow;
        rowIndex = position;
        applyQuantityStyle(rowNumberView, oldrow);
        if (locked || oldrow.getExtra("editrow") != null) {
            setXSLX(oldrow.getInt(oldrow.table.getFieldIndex("saleType")));
            // The reload queued by setXSLX is cancelled so the saved price and level are not
            // replaced by freshly computed ones.
            handler.removeMessages(2);
            showSaleTypeLabel();
            systemPrice = (oldrow.getDecimal(oldrow.table.getFieldIndex("xtdj"), -1));
            priceLevel = (oldrow.getInt(oldrow.table.getFieldIndex("jgjb")));
            refreshPriceEditable();
            handler.sendEmptyMessage(5);
        } else {
            setXSLX(AppConfig.getPageCount());
        }
        loadProductImage(oldrow, dropdownIcon);
    }

    /**
     * The date goes into the row and, through putEditRowValues, into the linked edit row, so a
     * saved line keeps the picked date.
     */
    public void onDateSet(Calendar viewcal, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        viewcal.set(year, monthOfYear, dayOfMonth);
        produceDateEdit.setText(DateUtils.formatDate(viewcal.getTime()));
        row.values[row.table.getFieldIndex("ProduceDate")] = produceDateEdit
                .getText().toString();
        produceDate = produceDateEdit.getText().toString();
        putEditRowValues(row, new String[] {
                "ProduceDate"
        });
    }

    /**
     * Resets a row to unpriced defaults: sale type 1201, quantity, amount and unit fields blank,
     * rowid "0", oldid set to GuidHelper.emptyGuid(). jgjb, price and xtdj come fresh from
     * getPriceInfo.
     */
    public final void fillDefaults(Row row) {
        Map<String, Object> value = getJgMap();
        int jgjbValue = (int) value.get("jgjb");
        BigDecimal priceValue = (BigDecimal) value.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.values[row.table.getFieldIndex("XSDWLX")] = "";
        String oldid = GuidHelper.emptyGuid().toString();
        row.values[row.table.getFieldIndex("oldid")] = oldid;

        row.setInt("jgjb", jgjbValue);
        row.setDecimal("price", priceValue);
        row.setDecimal("xtdj", priceValue);

    }

    /**
     * With delayed binding only the header is bound now; load fills the rest later, and
     * isLoaded reports which state the item is in.
     */
    @Override
    public void bindItem(final int position, final Row row, final boolean delayed) {
        // RowIndex is stored on the row itself because openItemEditor reads it from there.
        this.rowIndex = position;
        rowData = row;
        row.extras.put("RowIndex", (Integer) position);
        bindRow();
        if (!delayed) {
            loadRow(rowData, rowIndex);
            dataReady = true;
        } else {
            dataReady = false;
        }
    }

    /**
     * Sets the product and row-number label and shows promoView when lsxs is true. The name colour
     * and suffix follow deliveryType 2201, 2202 or 2203; other codes leave the colour unchanged
     * and the name empty. The model text after the name is drawn at 0.8 size in a second colour,
     * spanning from the end of the shown name to the end of the text.
     */
    public final void bindRow() {
        setProduct(new ProductInfo(rowData.getUuid(rowData.table.getFieldIndex("productId"))));
        rowData.getString(rowData.table.getFieldIndex("productName"));
        productModel = rowData.getString(rowData.table.getFieldIndex("ProductModel"));
        setRowNumber(rowData.table.indexOfRow(rowData));
        promoView.setVisibility(rowData.getBoolean("lsxs") ? View.VISIBLE : View.GONE);
        if (getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        String shownName = getProduct().deliveryType == 2201 ? getProduct().productName : "";
        if (getProduct().deliveryType == 2202) {
            shownName = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        }
        if (getProduct().deliveryType == 2203) {
            shownName = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        }
        String description = ValueHelper.newBuilderPair2(shownName, " ").append(productModel).toString();
        SpannableString span = new SpannableString(description);
        span.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)),
                shownName.length(), description.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        span.setSpan(new RelativeSizeSpan(0.8f), shownName.length(), description.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        productNameView.setText(span);
    }

    /**
     * The context must be the MainActivity, since it is cast to register each numeric edit as an
     * input field and is kept as inputPanel. Every edit gets the shared touch listener.
     */
    public static SaleItemView3 inflate(final Context context) {
        ProductCategoryRowView view = new ProductCategoryRowView(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity panel = (MainActivity) context;
        panel.attachInputField(view.bigQtyEdit);
        panel.attachInputField(view.otherQtyEdit);
        panel.attachInputField(view.midQtyEdit);
        panel.attachInputField(view.priceEdit);
        panel.attachInputField(view.amountEdit);
        view.inputPanel = panel;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQtyEdit.setOnTouchListener(view.touchListener);
        view.midQtyEdit.setOnTouchListener(view.touchListener);
        view.otherQtyEdit.setOnTouchListener(view.touchListener);
        return view;
    }

    @Override
    public void load() {
        loadRow(rowData, rowIndex);
        dataReady = true;
    }

    @Override
    public boolean isLoaded() {
        return dataReady;
    }

    /**
     * Only ACTION_UP is consumed. It restarts search mode on the panel and then focuses the
     * touched field; other actions return false and continue to normal handling.
     */
    public android.view.View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            inputPanel.exitSearchMode();
            inputPanel.enterSearchMode();
            v.requestFocus();
            return true;
        }
    };

}
