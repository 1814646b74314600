/*
 * Binds one sales-order line (a Row) to a list item that has quantity inputs in up to three units
 * (big, middle, small), a unit price, an amount, a production date and a warehouse, and it writes
 * edits back to that row and to a linked row in the sale table. bindRow fills the views and picks
 * a sale type. setXSLX then posts handler message 2, which runs loadPriceInfo, and that posts
 * message 5 to show the price and amount. All prices go through the small unit: currentPrice is
 * per small unit, and the amount is currentPrice times big*bigRatio + mid*midRatio + small. Edits
 * reach the table through updateRowFromInputs or updateRowInTable, which call the checkout
 * listener, and sendPriceUpdateBroadcast tells broadcast receivers that a price changed.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.PriceInfo;
import app.sales.PriceOption;
import app.sales.SalesDetail2;
import app.sales.Warehouse;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.customer.ui.ProductImageFragment2;
import app.returnorder.ui.SaleDetailFragment;
import app.config.BillType;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.config.AppConfig;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SaleItemView10 extends OrderEditView implements DelayBindRecyclerView.LazyItem {

    /**
     * Price level code for the current price. It is written to the row's jgjb field by
     * setPriceLevel and set by loadPriceInfo, by the price pickers, and to 7 by manual price or
     * amount edits.
     */
    public int priceLevel;
    public Row boundRow;

    /**
     * Number of small units in one middle unit. Zero means there is no middle unit, and then the
     * middle row is hidden and middle quantities are rejected.
     */
    public BigDecimal midRatio = BigDecimal.ZERO;
    /**
     * Number of small units in one big unit, read from ProductConvertRate. Amounts and big-unit
     * prices multiply by it, and onUnitPriceChanged divides by it.
     */
    public BigDecimal bigRatio = BigDecimal.ZERO;
    
    /**
     * Position of the chosen price unit in the list built by showUnitPicker: 0 is big, 1 is middle
     * when one exists, otherwise small, and 2 is small when there is a middle unit.
     */
    public int unitIndex = 0;
    /**
     * Default sale unit code from the row's mrxsdw field. In bindRow, 2 (or 1 when
     * AppConfig.isBigPriceSales) picks the big unit, 3 picks the middle unit when there is one,
     * and anything else picks the small unit.
     */
    public int defaultSaleUnit = 0;
    /**
     * Price from the price lookup before the sale type ratio is applied. It is stored as xtdj
     * through setXTDJ.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * Last accepted quantities for each unit. The minus buttons use them for the zero check, and
     * an invalid entry in a focused field is reset to them.
     */
    public BigDecimal bigQty = BigDecimal.ZERO;
    public BigDecimal midQty = BigDecimal.ZERO;
    public BigDecimal smallQty = BigDecimal.ZERO;
    /**
     * Price per small unit, kept at up to 8 decimal places so that converting to big or middle
     * units doesn't lose cents. Example: 21.60 per box of 12 stored as 1.80000000.
     */
    public BigDecimal currentPrice = BigDecimal.ZERO;
    /**
     * Current sale type. Its price field is a ratio applied to the base price, and a zero ratio
     * disables price editing.
     */
    public SaleType saleType = null;
    public ProductInfo product = null;
    /**
     * Starts at the same fixed value that bindRow treats as "no date set". bindRow replaces that
     * value with the sale date when production dates are enabled.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";

    public TextView rowNumberView;
    public TextView productNameView;
    public TextView saleTypeView;
    public TextView modelView;
    public TextView priceLevelView;
    public LinearLayout bigUnitRow;
    public Button bigMinusButton;
    public EditText bigQtyEdit;
    public Button bigPlusButton;
    public TextView bigUnitText;
    public LinearLayout midUnitRow;
    public Button midMinusButton;
    public EditText midQtyEdit;
    public Button midPlusButton;
    public TextView midUnitText;
    public Button smallMinusButton;
    public EditText smallQtyEdit;
    public Button smallPlusButton;
    public TextView smallUnitText;
    public EditText unitPriceEdit;
    public TextView unitSelectView;
    public EditText amountEdit;
    public ImageView productImageView;
    public TextView warehouseTipView;
    public ImageView warehouseIcon;
    public EditText produceDateEdit;
    public LinearLayout produceDateRow;
    public TextView lsxsLabel;
    /**
     * Dialog opened by handlePriceSelected for the history price list. onPriceItemPicked dismisses
     * it, so it must have been shown first.
     */
    public AlertDialog priceDialog = null;

    /**
     * Adapter position of the bound row. It is -1 until bindItem runs.
     */
    public int rowPosition = -1;

    /**
     * Tells DelayBindRecyclerView whether the heavy bindRow step has run. bindItem clears it when
     * binding is deferred, and load sets it.
     */
    public boolean loaded = false;

    public String productName = "";


    public SaleItemView10(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Applies a price scheme picked in BasePriceDialog. A user with no price-edit rights may still
     * pick one when UserSession.isLocked is set or orderSaleType is 1. Read-only rows and null
     * rows are ignored. A sentinel text in smallPrice opens the history price list instead, a
     * sentinel text in bigPrice means the customer may not use the scheme, and any other row
     * applies its price and jgjb through setEditQuantityByUnit.
     */
    public static void handlePriceSelected(SaleItemView10 itemView, Row row) {
        if (!UserSession.isLocked && itemView.orderSaleType != 1) {
            UiUtils.showMessage(itemView.teamBinding,
                    "\u6ca1\u6709\u4fee\u6539\u5355\u4ef7\u7684\u6743\u9650\uff0c\u4e0d\u80fd\u9009\u62e9\u6307\u5b9a\u4ef7\u683c\u65b9\u6848\u3002",
                    new Object[0]);
        } else {
            int xslx = itemView.saleType.id;
            // Sale types 1202-1209 are non-regular sales; 1209 is allowed for consignment type 1
            if (xslx != 1202 && xslx != 1203 && xslx != 1204 && xslx != 1205 && xslx != 1206 && xslx != 1207 && xslx != 1208
                    && (xslx != 1209 || itemView.orderSaleType == 1)) {
                if (row != null && !row.getBoolean("isReadOnly")) {
                    if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "\u66f4\u591a...")) {
                        // The history list reports picks through onPriceItemPicked with level 10,
                        // and that method dismisses this dialog. The window is sized to 300x400 dp
                        // after show().
                        AlertDialog.Builder builder = new AlertDialog.Builder(itemView.teamBinding);
                        PriceOption option = new PriceOption();
                        option.id = UserSession.userId;
                        PriceListView priceView = HistoryPriceListView.create(itemView.teamBinding, itemView.product, itemView.getKhda(), option, 304);
                        priceView.setOnPriceItemClickedListener(picked -> itemView.onPriceItemPicked(10, picked));
                        builder.setView(priceView);
                        (itemView.priceDialog = builder.create()).show();
                        itemView.priceDialog.getWindow().setLayout(UiUtils.dp(300.0F), UiUtils.dp(400.0F));
                    } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                        UiUtils.showMessage(itemView.teamBinding, "\u5ba2\u6237\u4e0d\u80fd\u4f7f\u7528\u6b64\u4ef7\u683c\u65b9\u6848\u3002",
                                new Object[0]);
                    } else {
                        itemView.setEditQuantityByUnit(row.getDecimal(row.table.getFieldIndex("price"), -1),
                                row.getInt(row.table.getFieldIndex("jgjb")));
                    }
                }
            } else {
                UiUtils.showMessage(itemView.teamBinding,
                        "\u975e\u6b63\u5e38\u9500\u552e\u65f6\uff0c\u4e0d\u80fd\u7ed9\u4ea7\u54c1\u6307\u5b9a\u5355\u4ef7\u3002",
                        new Object[0]);
            }
        }
    }

    /**
     * Builds an item and wires it to the hosting activity, so context must be a MainActivity or
     * the cast throws. onFinishInflate is called by hand here because the view is created in code,
     * not inflated, and the edit fields are only looked up there.
     */
    public static SaleItemView10 create(Context context) {
        ReturnOrderEditItemView si = new ReturnOrderEditItemView(context, null, com.ixrilor.fenxiao.R.attr.list_item_upload_data);
        si.onFinishInflate();
        MainActivity act = (MainActivity) context;

        // Registers every numeric input with the activity and gives each the shared touch
        // listener. That listener resets the activity's search mode before the field takes focus.
        act.attachInputField(si.bigQtyEdit);
        act.attachInputField(si.smallQtyEdit);
        act.attachInputField(si.midQtyEdit);

        act.attachInputField(si.unitPriceEdit);
        act.attachInputField(si.amountEdit);

        si.teamBinding = act;

        si.unitPriceEdit.setOnTouchListener(si.touchListener);
        si.amountEdit.setOnTouchListener(si.touchListener);
        si.bigQtyEdit.setOnTouchListener(si.touchListener);
        si.midQtyEdit.setOnTouchListener(si.touchListener);
        si.smallQtyEdit.setOnTouchListener(si.touchListener);

        return si;
    }

    /**
     * Tells which unit holds the quantity, checking big, then middle, then small: 1 if the big
     * field is above zero, otherwise 2 for middle, otherwise 3 for small, and 0 when all are empty
     * or the view is not editable. Example: big 0 and middle 2 gives 2, whatever the small field
     * holds.
     */
    private int getXSDWLX() {
        int result = 0;
        if (editable) {
            if (ValueHelper.parseEditDouble(bigQtyEdit) > 0.0) {
                result = 1;
            } else if (ValueHelper.parseEditDouble(midQtyEdit) > 0.0) {
                result = 2;
            } else {
                if (ValueHelper.parseEditIntValue(smallQtyEdit) > 0) {
                    result = 3;
                }
            }
        }
        return result;
    }
    private void setDJEnable(boolean enable)
    {
        unitPriceEdit.setEnabled(enable);
        amountEdit.setEnabled(enable);
    }
	/**
	 * Turns price and amount editing on or off. A sale type with a zero price ratio disables them.
	 * Otherwise the row's SFTHNXGJG field decides: 0 follows UserSession.isLocked, 1 enables, and
	 * any other value disables. Requires currentRow to be set when the ratio is nonzero.
	 */
	public final void updateEditEnabled()
    {
    	if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0)
    	{
    		setDJEnable(false);
    	}
    	else
    	{
    		int sfthnxgjg = currentRow.getInt(currentRow.table.getFieldIndex("SFTHNXGJG"));
    		if (sfthnxgjg == 0)
    		{
    			setDJEnable(UserSession.isLocked);
    		}
    		else if (sfthnxgjg == 1)
    		{
    			setDJEnable(true);
    		}
    		else
    		{
    			setDJEnable(false);
    		}
    	}
    }

    /**
     * Runs on unit price text changes, but only while the field has focus. That way text set by
     * code (bindRow, the handler, the unit picker) is not taken as user input.
     */
    public void onUnitPriceChanged() {
        if (currentRow == null) {
            return;
        }

        EditText w = unitPriceEdit;
        if (w.hasFocus() == false) {
            return;
        }

        BigDecimal editValue = ValueHelper.parseEditDecimal(w);

        // Converts the displayed per-unit price back to a per-small-unit price at 8 places.
        // Example: 24.00 per box with bigRatio 12 gives 2.00000000. For unitIndex 0, bigRatio must
        // be nonzero or divide throws ArithmeticException.
        if (unitIndex == 0) {
            editValue = editValue.divide(bigRatio, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midRatio.compareTo(BigDecimal.ZERO) > 0 && unitIndex == 1) {
            editValue = editValue.divide(midRatio, 8, RoundingMode.HALF_UP);
        }

        currentPrice = editValue;
        currentRow.setDecimal("Price", currentPrice);

        // A typed price marks the line with level 7.
        setPriceLevel(7);

        // With no quantity the amount is left alone. Example: big 2 (ratio 12), middle 1 (ratio 6)
        // and small 3 make 33 small units, and at 1.50 the amount is 49.50.
        if ((bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue()) > 0) {
            BigDecimal calc = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));

            BigDecimal amount = currentPrice.multiply(calc).setScale(2, BigDecimal.ROUND_HALF_UP);

            amountEdit.setText(formatAmount(amount));

            currentRow.setDecimal("Amount", amount);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = computeDiscountAmount(amount, calc).toPlainString();

            setEditRowValue(currentRow);

            sendPriceUpdateBroadcast();
            updateRowInTable();
        }
    }


    /**
     * Inverse of onUnitPriceChanged: a typed amount sets the price. The amount is divided by the
     * total in small units, and the result is shown in the chosen unit through formatSubtotal.
     * Example: 49.50 over 33 small units gives 1.50000000 per small unit, or 18.00 shown per box
     * of 12. It runs only while the amount field has focus and a quantity exists.
     */
    public void onAmountChanged() {
        if (currentRow == null) {
            return;
        }
        if (amountEdit.hasFocus() == false) {
            return;
        }

        double dtalQuantity = bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue();
        if (dtalQuantity > 0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal bigNum = bigQty.multiply(bigRatio).add(midQty.multiply(midRatio)).add(smallQty);
            currentPrice = amount.divide(bigNum, 8, BigDecimal.ROUND_HALF_UP);


            unitPriceEdit.setText(formatSubtotal(currentPrice, unitIndex, bigRatio, midRatio));

            currentRow.setDecimal("Amount", amount);
            currentRow.setDecimal("price", currentPrice);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = computeDiscountAmount(amount, bigNum).toPlainString();
            setPriceLevel(7);

            setEditRowValue(currentRow);

            sendPriceUpdateBroadcast();
            updateRowInTable();
        }
    }

    /**
     * Clamps the level to at least 1, updates the label only when its text differs, and writes
     * jgjb back to the row only on a real change. This avoids extra setEditRowValue calls.
     */
    private void setPriceLevel(int level) {
        if (level < 1) {
            level = 1;
        }

        priceLevel = level;
        String name = AppConfig.getPrinterName(level);
        if (name.equals(priceLevelView.getText().toString()) == false) {
            priceLevelView.setText(name);
        }

        if (currentRow != null) {
            if (currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != level) {
                currentRow.setInt("jgjb", level);
                setEditRowValue(currentRow);
            }
        }
    }

    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * Picks the sale type by id and falls back to the first row of the sale-type table when the id
     * is not found. For example, an id not in the table ends up as the first row's id, and that id
     * is stored in the row. An empty table gives a placeholder with id 0 and ratio zero, and a
     * message is shown only if no alert is already up.
     */
    private void setXSLX(int id) {
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (UiUtils.isAlertShowing() == false) {
                UiUtils.showMessage(teamBinding, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据", new Object[0]);
            }
        } else {
            BigDecimal prefer;
            String xslxName;
            ArrayList<Row> tmp = (ArrayList<Row>) getXSLX().findRows("id", id);
            if (tmp.size() > 0) {
                prefer = tmp.get(0).getDecimal(tmp.get(0).table.getFieldIndex("jgb"), -1);
                xslxName = tmp.get(0).getString(tmp.get(0).table.getFieldIndex("mc"));
            } else {
                Row first = getXSLX().getRow(0);
                id = first.getInt(first.table.getFieldIndex("id"));
                prefer = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
                xslxName = first.getString(first.table.getFieldIndex("mc"));
            }

            saleType = new SaleType(id, xslxName, prefer);

            if (currentRow != null) {
                if (currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != id) {
                    currentRow.setInt("saleType", id);
                }
            }

            // Removing pending message 2 before sending leaves one queued price reload, even when
            // setXSLX is called several times in a row.
            uiHandler.removeMessages(2);
            uiHandler.sendEmptyMessage(2);
        }

    }

    /**
     * Computes the JF value: sljfxs times the small-unit quantity plus jejfxs times the amount,
     * rounded to 2 places by NumberUtils.round2. Example: sljfxs 0.1, quantity 33, jejfxs 0.02 and
     * amount 49.50 give 3.3 + 0.99 = 4.29. It is zero when offline or when the price is zero.
     */
    public final BigDecimal computeDiscountAmount(BigDecimal amount, BigDecimal bigNum) {
        if (!UserSession.isOnline || currentPrice.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal jfBigNum = ValueHelper.multiplyFieldDecimal(currentRow.table, "sljfxs", currentRow, -1, bigNum);
        BigDecimal jfAmount = ValueHelper.multiplyFieldDecimal(currentRow.table, "jejfxs", currentRow, -1, amount);

        BigDecimal jf = NumberUtils.round2(jfBigNum.add(jfAmount));

        return jf;
    }


    /**
     * Applies a per-small-unit price from a price list. The sale type ratio is applied unless jgjb
     * is 3, which uses the price as given. The price field shows it in the chosen unit, and
     * currentPrice stores it per small unit at 8 places. Example: value 2.00, bigRatio 12, ratio
     * 0.9 and the big unit show 21.60 and store 1.80000000. The amount is recomputed only when a
     * quantity exists, and the level is set last.
     */
    public final void setEditQuantityByUnit(BigDecimal value, int jgjb) {
        BigDecimal unitPrice;
        if (unitIndex == 0) {
            BigDecimal converted = value.multiply(bigRatio);
            if (jgjb != 3) {
                converted = converted.multiply(saleType.price);
            }
            unitPrice = converted.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && midRatio.compareTo(BigDecimal.ZERO) > 0 && unitIndex == 1) {
            BigDecimal converted = value.multiply(midRatio);
            if (jgjb != 3) {
                unitPrice = converted.multiply(saleType.price);
            } else {
                unitPrice = converted.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            if (jgjb == 3) {
                unitPrice = value.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                unitPrice = value.multiply(saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }

        ValueHelper.setDecimalText(unitPrice, unitPriceEdit);

        // currentPrice never includes a unit ratio, so amounts can multiply it by the small-unit
        // total directly.
        BigDecimal calcPrice = jgjb != 3 ? value.multiply(saleType.price) : value;
        currentPrice = calcPrice.setScale(8, BigDecimal.ROUND_HALF_UP);


        if ((bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue()) > 0) {
            BigDecimal calc = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));

            BigDecimal amount = currentPrice.multiply(calc).setScale(2, BigDecimal.ROUND_HALF_UP);

            amountEdit.setText(formatAmount(amount));

            currentRow.setDecimal("Price", currentPrice);
            currentRow.setDecimal("Amount", amount);
            setEditRowValue(currentRow);

            sendPriceUpdateBroadcast();
        }

        setPriceLevel(jgjb);
    }

    /**
     * LazyItem hook that DelayBindRecyclerView calls for items whose bindItem skipped bindRow.
     */
    @Override
    public void load() {
        bindRow(boundRow, rowPosition);
        loaded = true;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Focus handler for the big quantity field. When the field gains focus with invalid inputs,
     * the text goes back to the last accepted bigQty and the field loses focus. Otherwise the unit
     * state and field enables are refreshed, and the quantities are saved while the field has
     * focus.
     */
    public void onBigQtyFocusChanged() {
        if (currentRow == null) {
            return;
        }
        if (bigQtyEdit.hasFocus() && !validateCurrentInputs()) {
            bigQtyEdit.clearFocus();
            bigQtyEdit.setText(formatAmount(bigQty));
            return;
        }
        // Once a unit has a quantity, updateEditableFields locks the other two fields, so one line
        // has quantities in only one unit.
        rowState = getXSDWLX();
        updateEditableFields();
        if (bigQtyEdit.hasFocus()) {
            updateRowFromInputs();
        }
    }

    /**
     * Same flow as onBigQtyFocusChanged, for the middle unit field.
     */
    public void onMidQtyFocusChanged() {
        if (currentRow == null) {
            return;
        }
        if (midQtyEdit.hasFocus() && !validateCurrentInputs()) {
            midQtyEdit.clearFocus();
            midQtyEdit.setText(formatAmount(midQty));
            return;
        }
        rowState = getXSDWLX();
        updateEditableFields();
        if (midQtyEdit.hasFocus()) {
            updateRowFromInputs();
        }
    }

    private ProductInfo getProduct() {
        return product;
    }

    /**
     * Checks the three fields as typed. The small field goes through
     * ConvertUtils.toBigDecimalOrZero, so an empty small field counts as zero.
     */
    public boolean validateCurrentInputs() {

        return validateQuantities(
            ValueHelper.parseEditDecimal(bigQtyEdit),
            ValueHelper.parseEditDecimal(midQtyEdit),
            ConvertUtils.toBigDecimalOrZero((Object) smallQtyEdit.getText().toString()));
    }

    /**
     * rowState 0 enables all three fields, and 1, 2 or 3 enables only the big, middle or small
     * field. Example: a big quantity of 2 gives rowState 1, which disables middle and small.
     */
    public final void updateEditableFields() {

        bigQtyEdit.setEnabled(rowState == 1 || rowState == 0);
        midQtyEdit.setEnabled(rowState == 2 || rowState == 0);
        smallQtyEdit.setEnabled(rowState == 3 || rowState == 0);
    }

    /**
     * Returns true only when the quantities can be sold. Each must be at most Integer.MAX_VALUE. A
     * zero price is refused unless the sale type ratio is also zero. Big and middle quantities
     * must convert to a whole number of small units: 0.5 boxes of 12 makes 6 and passes, but 0.1
     * makes 1.2 and is refused. A middle quantity is refused when midRatio is zero. Each failure
     * shows a toast and returns false.
     */
    public boolean validateQuantities(BigDecimal bigQuantity, BigDecimal midQuantity, BigDecimal smallQuantity) {
        String message;
        if (bigQuantity.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && midQuantity.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && smallQuantity.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            if (currentPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                message = "\u8be5\u4ea7\u54c1\u7684\u5355\u4ef7\u4e3a0\uff0c\u4e0d\u5141\u8bb8\u6b63\u5e38\u9500\u552e!";
            } else if (bigQuantity.compareTo(BigDecimal.ZERO) <= 0
                    || !(NumberUtils.fractionalPart(bigQuantity.multiply(bigRatio)) > 0.0)) {
                if (midQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                    return true;
                }
                if (midRatio.compareTo(BigDecimal.ZERO) == 0) {
                    message = "\u4e2d\u5355\u4f4d\u6362\u7b97\u6bd4\u7387\u6ca1\u6709\u8bbe\u7f6e\uff0c\u65e0\u6cd5\u8f93\u5165\u4e2d\u5355\u4f4d\u6570\u91cf\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01";
                } else {
                    if (!(NumberUtils.fractionalPart(midQuantity.multiply(midRatio)) > 0.0)) {
                        return true;
                    }
                    message = "\u8f93\u5165\u7684\u4e2d\u5355\u4f4d\u6570\u91cf\u65e0\u6cd5\u6839\u636e\u6362\u7b97\u6bd4\u7387\u8f6c\u6362\u6210\u5c0f\u5355\u4f4d\u6570\u91cf\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01";
                }
            } else {
                message = "\u8f93\u5165\u7684\u5927\u5355\u4f4d\u6570\u91cf\u65e0\u6cd5\u6839\u636e\u6362\u7b97\u6bd4\u7387\u8f6c\u6362\u6210\u5c0f\u5355\u4f4d\u6570\u91cf\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01";
            }
        } else {
            message = "\u8f93\u5165\u7684\u6570\u91cf\u8fc7\u5927\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff01";
        }
        UiHelper.showToast(message);
        return false;
    }

    /**
     * Writes the typed quantities into the row and keeps the sale table in step. It stores the
     * small-unit total, amount, per-unit quantities, unit state, display quantity and JF. It then
     * updates the linked edit row (removing it when the quantity drops to zero or below), creates
     * and adds one when under the row limit, or creates one in gwcShow mode. The checkout listener
     * is notified in each case.
     */
    public final boolean updateRowFromInputs() {
        BigDecimal zsl = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal zgyzh = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(smallQtyEdit);

        BigDecimal smallTotal = zsl.multiply(bigRatio);

        // Total in small units, built from middle quantity times midRatio, big quantity already
        // converted to small units, and the small quantity.
        BigDecimal total = ValueHelper.sumDecimalProduct(zgyzh, midRatio, smallTotal, xsl);

        BigDecimal amount = currentPrice.multiply(total).setScale(2, BigDecimal.ROUND_HALF_UP);


        // Cached quantities are updated before the row writes, so the minus buttons and the focus
        // handlers see the new values.
        bigQty = zsl;
        midQty = zgyzh;
        smallQty = xsl;

        if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, currentPrice) != 0) {
            currentRow.values[currentRow.table.getFieldIndex("price")] = currentPrice.toPlainString();
        }

        amountEdit.setText(formatAmount(amount));

        currentRow.setDecimal("quantity", total);
        currentRow.setDecimal("Amount", amount);
        currentRow.setDecimal("DSL", bigQty);
        currentRow.setDecimal("ZSL", midQty);
        currentRow.setDecimal("XSL", smallQty);
        currentRow.setInt("XSDWLX", rowState);
        // XSQuantity uses the integer part of the total. validateQuantities keeps accepted totals
        // whole.
        currentRow.values[currentRow.table.getFieldIndex("XSQuantity")] = product.formatQuantity(total.intValue());

        currentRow.values[currentRow.table.getFieldIndex("JF")] = computeDiscountAmount(amount, total).toPlainString();
        {
            Table table = getSaleTable();
            Row hrow;
            CheckoutTempDao.CheckoutTempListener listener;
            SalesDetail2 item;
            if (table != null) {
                // An existing link to a table row means this line is already in the order, so only
                // its values are copied.
                if (currentRow.getExtra("editrow") != null) {
                    hrow = (Row) currentRow.getExtra("editrow");

                    copyRowFields(currentRow, hrow);

                    // A quantity of zero or less takes the line out of the order. The row id goes
                    // back to "0" and the link is cleared, so a later quantity creates a new table
                    // row.
                    if (currentRow.getInt(currentRow.table.getFieldIndex("quantity")) <= 0) {
                        currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                        table.rows.remove(hrow);
                        currentRow.extras.put("editrow", null);


                        listener = getDataRowChangeListener();
                        item = buildReturnOrder(hrow, getKhda());
                        listener.onUpdate(item);
                    } else {

                        listener = getDataRowChangeListener();
                        item = buildReturnOrder(hrow, getKhda());
                        listener.onSave(item);
                    }
                } else if (!gwcShow) {
                    Table targetTable = getSaleTable();
                    if (targetTable != null) {
                        // At the row limit the line is reset, not added. currentRow is nulled
                        // during the reset so the change handlers triggered by setText return
                        // early, and the row is then rebound to refresh the views.
                        int rowLimit = AppConfig.getRowLimit();
                        if (targetTable.getRowCount() >= rowLimit) {
                            ValueHelper.concat("单据明细最大允许", rowLimit,
                                    "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");

                            Row mode = currentRow;
                            currentRow = null;
                            resetRowValues(mode);


                            amountEdit.setText("");
                            unitPriceEdit.setText("");
                            bigQtyEdit.setText("");
                            smallQtyEdit.setText("");
                            midQtyEdit.setText("");
                            bigQtyEdit.clearFocus();
                            midQtyEdit.clearFocus();
                            smallQtyEdit.clearFocus();
                            bigQtyEdit.setEnabled(true);
                            smallQtyEdit.setEnabled(true);
                            midQtyEdit.setEnabled(true);

                            currentRow = mode;
                            bindRow(mode, rowPosition);
                        } else {

                            // New table row: it takes the next rowid from the table and gets the
                            // order's sale type, a new-row flag, a link from the item row and a
                            // fresh GUID in its extras before the listener is told.
                            hrow = targetTable.newRow();

                            int rowid = ValueHelper.addAndStoreField(targetTable, "rowid", 1, hrow, "rowid");
                            currentRow.setInt("rowid", rowid);
                            currentRow.setInt("ConsignmentType", orderSaleType);
                            currentRow.setInt("XSLX", orderSaleType);
                            currentRow.setInt("isNew", 1);

                            currentRow.extras.put("editrow", hrow);

                            copyRowFields(currentRow, hrow);

                            targetTable.addRow(hrow);

                            UUID id = GuidHelper.generateGuidNow();
                            hrow.extras.put("id", id);


                            listener = getDataRowChangeListener();
                            item = buildReturnOrder(hrow, getKhda());
                            listener.onDelete(item);
                        }
                    }

                } else {

                    // gwcShow mode: the linked row keeps any id already held in the item row's
                    // extras.
                    hrow = table.newRow();

                    int rowid = ValueHelper.addAndStoreField(table, "rowid", 1, hrow, "rowid");
                    currentRow.setInt("rowid", rowid);
                    currentRow.extras.put("editrow", hrow);

                    copyRowFields(currentRow, hrow);

                    if (currentRow.getExtra("id") != null) {
                        Object id = currentRow.getExtra("id");
                        hrow.extras.put("id", id);
                    }

                    listener = getDataRowChangeListener();
                    item = buildReturnOrder(hrow, getKhda());
                    listener.onSave(item);
                }
            }
        }

        // Other screens are told about the change after the table update, whatever branch ran.
        sendPriceUpdateBroadcast();

        applyQuantityStyle(rowNumberView, currentRow);

        return true;
    }

    /**
     * Returns a row to its unsold state. It sets sale type 1201, clears quantities, amount and row
     * id, and restores price, xtdj and jgjb from the price lookup. It requires the lookup map to
     * hold jgjb and price, because both are unboxed directly.
     */
    public final void resetRowValues(Row row) {

        Map<String, Object> jgMap = getJgMap();

        int jgjb = (Integer) jgMap.get("jgjb");
        BigDecimal xtdj = (BigDecimal) jgMap.get("price");

        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";

        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.values[row.table.getFieldIndex("XSQuantity")] = "";

        row.setInt("jgjb", jgjb);
        row.setDecimal("price", xtdj);
        row.setDecimal("xtdj", xtdj);
    }

    /**
     * The intent is limited to this app's package, so only its own receivers get the update.
     */
    public final void sendPriceUpdateBroadcast() {
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
    }

    /**
     * Picks the default return warehouse. When UserSession.isDownloadBusy is set it tries the
     * division's bound warehouse, then the salesman's, then the company's. Otherwise it uses the
     * company's. A lookup that comes back with an empty id also falls back to the company
     * warehouse.
     */
    public Warehouse getTHHCKDA() {

        UUID warehouseId;
        if (UserSession.isDownloadBusy) {
            if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                warehouseId = UserSession.divisionId;
            } else if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                warehouseId = UserSession.salesmanId;
            } else {
                warehouseId = UserSession.companyId;
            }
        } else {
            warehouseId = UserSession.companyId;
        }

        Warehouse warehouse = Warehouse.loadById(warehouseId);
        if (warehouse.warehouseId.equals(GuidHelper.emptyGuid())) {
            warehouse = Warehouse.loadById(UserSession.companyId);
        }

        return warehouse;
    }

    /**
     * Same flow as onBigQtyFocusChanged, for the small unit field.
     */
    public void onSmallQtyFocusChanged() {
        if (currentRow == null) {
            return;
        }
        if (smallQtyEdit.hasFocus() && !validateCurrentInputs()) {
            smallQtyEdit.clearFocus();
            smallQtyEdit.setText(formatAmount(smallQty));
            return;
        }
        rowState = getXSDWLX();
        updateEditableFields();
        if (smallQtyEdit.hasFocus()) {
            updateRowFromInputs();
        }
    }

    public interface WarehouseChoiceListener {
        public void onWarehouseChosen(UUID warehouseId);
    }

    /**
     * Opens the product image screen with a sale detail fragment for this line. RowIndex must
     * already be in boundRow's extras, which bindItem puts there, or the Integer unboxing fails.
     * The fragment gets a weak reference to this view and the add-row listener.
     */
    public void openImageFragment() {
        ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
        fragment.product = getProduct();
        getXSLX();
        fragment.dataManager = getKhda();
        SaleDetailFragment saleFragment = SaleDetailFragment.newInstance15(teamBinding, getProductOperator());
        saleFragment.saleConfig = getProduct();
        saleFragment.customerInfo = getKhda();
        saleFragment.saleTypeList = getXSLX();
        saleFragment.recordList = boundRow;
        saleFragment.rowIndex = (Integer) saleFragment.recordList.getExtra("RowIndex");
        saleFragment.ownerRef = new WeakReference<>(this);
        saleFragment.orderSaver = onAddNewRowListener;
        fragment.salesFragment = saleFragment;
        fragment.imageListener = saleFragment;
        teamBinding.pushFragment(fragment, false);
    }

    /**
     * Plus and minus buttons for the three units. A plus works when its field is enabled or the
     * view is not editable. It validates the new value before saving and then calls newShopClick.
     * A plus on a disabled field in an editable view skips to the toast at the end. A minus does
     * nothing when the cached quantity is zero and stops at zero, so 0.5 minus 1 becomes 0.
     */
    public void onButtonClick(View v) {
        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQuantity = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQtyEdit);

        int vid = v.getId();
        if (vid == bigPlusButton.getId()) {
            if (bigQtyEdit.isEnabled() || editable == false) {
                // Focus is cleared before the text changes so that the focus handlers, which save
                // only with focus, don't run on the intermediate text. updateRowFromInputs is then
                // called directly.
                bigQtyEdit.clearFocus();

                BigDecimal intValue = ValueHelper.parseEditDecimal(bigQtyEdit);
                intValue = intValue.add(BigDecimal.ONE);

                if (validateQuantities(intValue, midQuantity, smallQuantity)) {
                    bigQtyEdit.setText(formatAmountScaled(intValue, 8, ""));
                    UiHelper.focusEditText(bigQtyEdit, false);

                    updateRowFromInputs();
                }

                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }

                return;
            }
        } else if (vid == bigMinusButton.getId()) {
            if (bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQtyEdit.clearFocus();
            BigDecimal intValue = ValueHelper.parseEditDecimal(bigQtyEdit);
            intValue = intValue.subtract(BigDecimal.ONE);
            if (intValue.compareTo(BigDecimal.ZERO) < 0) {
                intValue = BigDecimal.ZERO;
            }
            bigQtyEdit.setText(formatAmount(intValue));
            UiHelper.focusEditText(bigQtyEdit, false);

            updateRowFromInputs();

            return;
        } else if (vid == midPlusButton.getId()) {
            if (midQtyEdit.isEnabled() || editable == false) {
                midQtyEdit.clearFocus();

                BigDecimal intValue = ValueHelper.parseEditDecimal(midQtyEdit);
                intValue = intValue.add(BigDecimal.ONE);

                if (validateQuantities(bigQuantity, intValue, smallQuantity)) {
                    midQtyEdit.setText(formatAmount(intValue));
                    UiHelper.focusEditText(midQtyEdit, false);

                    updateRowFromInputs();
                }

                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }

                return;
            }
        } else if (vid == midMinusButton.getId()) {
            if (midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }

            midQtyEdit.clearFocus();

            BigDecimal intValue = ValueHelper.parseEditDecimal(midQtyEdit);
            intValue = intValue.subtract(BigDecimal.ONE);
            if (intValue.compareTo(BigDecimal.ZERO) < 0) {
                intValue = BigDecimal.ZERO;
            }
            midQtyEdit.setText(formatAmount(intValue));
            UiHelper.focusEditText(midQtyEdit, false);

            updateRowFromInputs();

            return;
        } else if (vid == smallPlusButton.getId()) {
            if (smallQtyEdit.isEnabled() || editable == false) {
                smallQtyEdit.clearFocus();

                BigDecimal intValue = ValueHelper.parseEditDecimal(smallQtyEdit);
                intValue = intValue.add(BigDecimal.ONE);

                if (validateQuantities(bigQuantity, midQuantity, intValue)) {
                    smallQtyEdit.setText(formatAmount(intValue));
                    UiHelper.focusEditText(smallQtyEdit, false);

                    updateRowFromInputs();
                }

                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }

                return;
            }
        } else if (vid == smallMinusButton.getId()) {
            if (smallQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            smallQtyEdit.clearFocus();
            BigDecimal intValue = ValueHelper.parseEditDecimal(smallQtyEdit);
            intValue = intValue.subtract(BigDecimal.ONE);
            if (intValue.compareTo(BigDecimal.ZERO) < 0) {
                intValue = BigDecimal.ZERO;
            }
            smallQtyEdit.setText(formatAmount(intValue));
            UiHelper.focusEditText(smallQtyEdit, false);

            updateRowFromInputs();
            return;
        } else {
            return;
        }

        UiUtils.showToastRes(teamBinding, com.ixrilor.fenxiao.R.string.msg_ddw);
    }

    /**
     * Fills every view from a row. currentRow is nulled first so change handlers ignore the text
     * set here, and it is restored near the end. The steps are units and ratios, warehouse,
     * production date, unit row visibility, default price unit, quantities, sale type and price,
     * and last the product image.
     */
    public final void bindRow(Row row, int position) {
        currentRow = null;
        setProduct(new ProductInfo(row.getUuid(row.table.getFieldIndex("productId"))));
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        midRatio = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        bigRatio = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        defaultSaleUnit = row.getInt(row.table.getFieldIndex("mrxsdw"));
        rowState = row.getInt(row.table.getFieldIndex("xsdwlx"));
        currentPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        // With no warehouse on the row, it uses the customer's warehouse when one is set and
        // found, or else the default return warehouse, and writes the chosen id back into the row.
        // With a warehouse id that is not found, it falls back the same way.
        UUID warehouseId = row.getUuid(row.table.getFieldIndex("ckckid"));
        if (warehouseId.equals(GuidHelper.emptyGuid())) {
            UUID customerWarehouseId = UserSession.currentCustomerId;
            if (!customerWarehouseId.equals(GuidHelper.emptyGuid())) {
                Row warehouse = SalesQueries.findWarehouse(customerWarehouseId);
                if (warehouse != null) {
                    ValueHelper.appendFieldAndShow(warehouse.table, "CKMC", warehouse,
                            ValueHelper.newBuilder("\u9000\u5165"), warehouseTipView);
                    if (!warehouseId.equals(customerWarehouseId)) {
                        row.values[row.table.getFieldIndex("ckckid")] = customerWarehouseId.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("\u9000\u5165"), returnWarehouse.warehouseName, warehouseTipView);
                    row.values[row.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            } else {
                Warehouse returnWarehouse = getTHHCKDA();
                ValueHelper.appendAndShow(ValueHelper.newBuilder("\u9000\u5165"), returnWarehouse.warehouseName, warehouseTipView);
                row.values[row.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
            }
        } else {
            Row warehouse = SalesQueries.findWarehouse(warehouseId);
            if (warehouse != null) {
                ValueHelper.appendFieldAndShow(warehouse.table, "CKMC", warehouse,
                        ValueHelper.newBuilder("\u9000\u5165"), warehouseTipView);
            } else {
                UUID customerWarehouseId = UserSession.currentCustomerId;
                if (!customerWarehouseId.equals(GuidHelper.emptyGuid())) {
                    Row customerWarehouse = SalesQueries.findWarehouse(customerWarehouseId);
                    if (customerWarehouse != null) {
                        ValueHelper.appendFieldAndShow(customerWarehouse.table, "CKMC", customerWarehouse,
                                ValueHelper.newBuilder("\u9000\u5165"), warehouseTipView);
                        row.values[row.table.getFieldIndex("ckckid")] = customerWarehouseId.toString();
                    } else {
                        Warehouse returnWarehouse = getTHHCKDA();
                        ValueHelper.appendAndShow(ValueHelper.newBuilder("\u9000\u5165"), returnWarehouse.warehouseName, warehouseTipView);
                        row.values[row.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("\u9000\u5165"), returnWarehouse.warehouseName, warehouseTipView);
                    row.values[row.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            }
        }

        if (!UserSession.produceDateEnabled) {
            if (produceDateEdit.getVisibility() == View.VISIBLE) {
                produceDateEdit.setVisibility(View.GONE);
            }
        } else {
            produceDateEdit.setVisibility(View.VISIBLE);
        }
        // The default date value means no date was entered. When production dates are enabled the
        // sale date replaces it in both the field and the row. Otherwise the field is updated only
        // when its text differs.
        if (produceDate.equals("2000-01-01") && UserSession.produceDateEnabled) {
            String date = UserSession.getSaleDateText();
            produceDateEdit.setText(date);
            row.values[row.table.getFieldIndex("ProduceDate")] = date;
            produceDate = date;
        } else if (!produceDateEdit.getText().toString().equals(produceDate)) {
            produceDateEdit.setText(produceDate);
        }
        if (UserSession.getDefaultDayIndex() == 2) {
            produceDateEdit.setEnabled(false);
        } else {
            produceDateEdit.setEnabled(true);
        }

        String bigName = bigUnitName;
        String midName = midUnitName;
        String smallName = smallUnitName;
        bigUnitText.setText(bigName);
        midUnitText.setText(midName);
        smallUnitText.setText(smallName);
        // The big unit row is hidden but keeps its space when big and small units share a name.
        // The middle row is removed when there is no middle ratio or name.
        if (!bigName.equals(smallName)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }
        String imageUrl = "";
        if (midRatio.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("")) {
            midUnitRow.setVisibility(View.VISIBLE);
        } else {
            midUnitRow.setVisibility(View.GONE);
        }
        // Picks the unit the price is shown in and sets unitIndex to that unit's position in the
        // showUnitPicker list. Example: a product with a middle unit and default code 0 shows per
        // small unit with unitIndex 2.
        if ((defaultSaleUnit != 1 || !AppConfig.isBigPriceSales()) && defaultSaleUnit != 2) {
            if (defaultSaleUnit == 3 && midRatio.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midName)) {
                ValueHelper.setTextConcat("\u5143/", midName, unitSelectView);
                unitIndex = 1;
            } else {
                ValueHelper.setTextConcat("\u5143/", smallName, unitSelectView);
                if (midRatio.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("")) {
                    unitIndex = 2;
                } else {
                    unitIndex = 1;
                }
            }
        } else {
            ValueHelper.setTextConcat("\u5143/", bigName, unitSelectView);
            unitIndex = 0;
        }

        bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        bigQtyEdit.setText(formatAmount(bigQty));
        midQtyEdit.setText(formatAmount(midQty));
        smallQtyEdit.setText(formatAmount(smallQty));
        updateEditableFields();
        // The warehouse tip and icon stay visible only when UserSession.isDownloadBusy is set and
        // no customer warehouse is set, which is the case where showWarehousePicker allows a
        // choice.
        if (!UserSession.isDownloadBusy || !UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            warehouseTipView.setVisibility(View.GONE);
            warehouseIcon.setVisibility(View.GONE);
        }
        currentRow = row;
        rowPosition = position;
        applyQuantityStyle(rowNumberView, row);
        // A line not yet in the order gets the default sale type and a fresh price through message
        // 2. A line already in the order keeps its saved sale type, xtdj and jgjb. The message 2
        // queued by setXSLX is removed so loadPriceInfo doesn't overwrite the saved price, and
        // message 5 redraws it.
        if (!gwcShow && row.getExtra("editrow") == null) {
            setXSLX(AppConfig.getCopyCount());
        } else {
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            saleTypeView.setText(saleType.name);
            saleTypeView.setVisibility(View.VISIBLE);
            basePrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            updateEditEnabled();
            uiHandler.sendEmptyMessage(5);
        }

        ImageView imageView = productImageView;
        // The image URL is cached in the row's extras after the first lookup. With a blank
        // fileAddress the URL is an https address on the configured server plus the weburl field.
        // Otherwise it is fileAddress plus fileName.
        if (row.getExtra("imgUrl") != null) {
            imageUrl = row.getExtra("imgUrl").toString();
        } else {
            Table images = SalesQueries.getAttachments(row.getUuid(row.table.getFieldIndex("productId")), BillType.CPZP);
            if (images.getRowCount() > 0) {
                Row image = images.getRow(0);
                String fileAddress = image.getString(image.table.getFieldIndex("fileAddress"));
                StringBuilder builder;
                String fieldName;
                if (fileAddress.trim().isEmpty()) {
                    builder = ValueHelper.newBuilder("https://");
                    builder.append(AppConfig.getServerAddress());
                    fieldName = "weburl";
                } else {
                    builder = ValueHelper.newBuilder(fileAddress);
                    fieldName = "fileName";
                }
                String url = ValueHelper.appendFieldToString(image.table, fieldName, image, builder);
                row.extras.put("imgUrl", url);
                loadImage(url, imageView);
                return;
            }
        }
        loadImage(imageUrl, imageView);
    }

    /**
     * Cheap binding for the list: row number, name, model and the lsxs label. The rest of bindRow
     * is deferred to load() when forRecycle is true. RowIndex is saved in the row's extras for
     * openImageFragment.
     */
    @Override
    public void bindItem(int pos, Row row, boolean forRecycle) {
        rowPosition = pos;
        boundRow = row;
        row.extras.put("RowIndex", rowPosition);
        productName = boundRow.getString(boundRow.table.getFieldIndex("productName"));
        productNameView.setText(productName);

        ValueHelper.setViewFromField(boundRow.table, "ProductModel", boundRow, modelView);
        setRowNumber(rowPosition);

        int vis = boundRow.getBoolean("lsxs") ? View.VISIBLE : View.GONE;
        lsxsLabel.setVisibility(vis);

        if (!forRecycle) {
            bindRow(boundRow, rowPosition);
            loaded = true;
        } else {
            loaded = false;
        }
    }

    /**
     * Shows the sale type picker when there is more than one type. The price shown is the brand
     * price for this customer when allowed and nonzero, otherwise the lookup price, converted to
     * the chosen unit. Picking a type runs setXSLX, which reloads the price.
     */
    public void showSaleTypeDialog() {
        if (xslx.getRowCount() <= 1) {
            return;
        }

        BigDecimal unitPrice = BigDecimal.ZERO;


        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table sourceTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (sourceTable != null && sourceTable.getRowCount() > 0) {
                BigDecimal newPrice = sourceTable.getRow(0).getDecimal(sourceTable.getRow(0).table.getFieldIndex("dj"), -1);
                if (newPrice.compareTo(BigDecimal.ZERO) != 0) {
                    unitPrice = newPrice;
                }
            }
        }

        if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            Map<String, Object> jgMap = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());

            unitPrice = (BigDecimal) jgMap.get("price");
        }

        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        args.putString("unitName", unitSelectView.getText().toString());

        if (unitIndex == 0) {
            unitPrice = unitPrice.multiply(bigRatio);
        } else if (unitIndex == 1) {
            if (midRatio.compareTo(BigDecimal.ZERO) > 0) {
                unitPrice = unitPrice.multiply(midRatio);
            }
        }

        args.putString("price", unitPrice.toPlainString());

        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = xslx;
        dialog.showWithCallback(teamBinding.getSupportFragmentManager(), new ListPickerDialog.ItemSelectedCallback() {
            @Override
            public void onItemSelected(final Row row) {
                int id = row.getInt(row.table.getFieldIndex("id"));
                setXSLX(id);
            }
        });
    }


    /**
     * Makes sure the line has a linked table row, creating one from the item row and its id extra
     * if needed, then saves it through the checkout listener. Requires currentRow to be set.
     */
    public final void updateRowInTable() {

        Row editRow = (Row) this.currentRow.getExtra("editrow");
        if (editRow == null) {
            Table table = this.getSaleTable();
            editRow = table.newRow();
            currentRow.extras.put("editrow", editRow);
            copyRowFields(currentRow, editRow);

            if (this.currentRow.getExtra("id") != null) {
                editRow.extras.put("id", currentRow.getExtra("id"));
            }
        }

        CheckoutTempDao.CheckoutTempListener listener = getDataRowChangeListener();
        SalesDetail2 row = buildReturnOrder(editRow, getKhda());
        listener.onSave(row);
    }

    /**
     * Shows the position plus one, so position 0 displays as 1.
     */
    public void setRowNumber(int rowNo) {
        if (rowNumberView != null) {
            ValueHelper.setTextSum(rowNo, 1, rowNumberView);
        }
    }

    private void setProduct(ProductInfo value) {
        product = value;
    }

    /**
     * Stores the picked date in both the item row and its linked edit row through copyEditFields.
     */
    public void onDateSet(Calendar calendar, DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        calendar.set(year, monthOfYear, dayOfMonth);
        produceDateEdit.setText(DateUtils.formatDate(calendar.getTime()));

        currentRow.values[currentRow.table.getFieldIndex("ProduceDate")] = produceDateEdit.getText().toString();
        copyEditFields(currentRow, new String[]{"ProduceDate"});

    }

    /**
     * Callback from the history price list. The level passed in becomes jgjb, so a level of 3
     * would skip the sale type ratio in setEditQuantityByUnit.
     */
    public void onPriceItemPicked(int level, Row row) {
        priceDialog.dismiss();
        if (row != null) {
            setEditQuantityByUnit(row.getDecimal(row.table.getFieldIndex("dj"), -1), level);
        }
    }

    /**
     * Lists each unit with its price: the big unit at currentPrice times bigRatio, the middle unit
     * (when the list has three entries) at currentPrice times midRatio, and the small unit at
     * currentPrice. Example: 1.50 per small unit with ratios 12 and 6 gives 18.00, 9.00 and 1.50.
     * A product whose big and small names match gets a single entry.
     */
    public void showUnitPicker() {
        final List<String> values = new ArrayList<String>();

        CharSequence pieceOneSale = ValueHelper.newBuilder("元/").append(bigUnitName).toString();
        values.add((String)pieceOneSale);

        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                CharSequence bigOneSale = ValueHelper.newBuilder("元/").append(midUnitName).toString();
                values.add((String)bigOneSale);
            }

            CharSequence smallOneSale = ValueHelper.newBuilder("元/").append(smallUnitName).toString();
            values.add((String)smallOneSale);
        }

        final List<String> units = new ArrayList<String>();
        for (int i = 0; i < values.size(); i++) {
            String price;
            if (i == 0) {
                price = formatAmountScaled(currentPrice.multiply(bigRatio), 2, "0");
            } else if (i == 1 && values.size() == 3) {
                price = formatAmountScaled(currentPrice.multiply(midRatio), 2, "0");
            } else {
                price = formatAmountDefault(currentPrice, "0");
            }

            CharSequence item = ValueHelper.newBuilder(price).append(values.get(i)).toString();
            units.add((String)item);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            getContext(),
            com.ixrilor.fenxiao.R.layout.simple_spinner_item2,
            units);

        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!unitSelectView.getText().toString().equals(values.get(which))) {
                    String unitName = values.get(which);

                    // Focus leaves the price field while its text is rewritten for the new unit,
                    // so onUnitPriceChanged doesn't read the converted text as a new price. Focus
                    // is restored afterwards.
                    boolean hasFocus = unitPriceEdit.hasFocus();
                    if (hasFocus) {
                        amountEdit.requestFocus();
                    }

                    unitPriceEdit.setText(formatSubtotal(currentPrice, which, bigRatio, midRatio));

                    if (hasFocus) {
                        unitPriceEdit.requestFocus();
                    }

                    unitSelectView.setText(unitName);
                    unitIndex = which;
                }
            }
        };

        ListDialog dialog = new ListDialog(getContext());

        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.itemListener = itemListener;
        dialog.adapter = adapter;
        dialog.show();
    }

    /**
     * Opens the base price scheme dialog with the current level. A pick goes through
     * handlePriceSelected, which checks rights and the sale type.
     */
    public void showPriceDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
        PriceInfo info = new PriceInfo();
        info.priceType = priceLevel;
        dialog.priceParams = info;


        dialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                SaleItemView10.handlePriceSelected(SaleItemView10.this, row);
            }
        };

        dialog.showDialog(teamBinding.getSupportFragmentManager(), "priceDialog");
    }

    /**
     * Lets the user pick a return warehouse only when UserSession.isDownloadBusy is set and no
     * customer warehouse is set. The normal store is listed every time, and the other two only
     * when bound to the salesman or division. The picked text maps back to the company, salesman
     * or division id.
     */
    public void showWarehousePicker(final WarehouseChoiceListener listener) {
        if (!UserSession.isDownloadBusy) {
            UiUtils.showMessageRes(com.ixrilor.fenxiao.R.string.qyxnkthrkts);
            return;
        }

        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiUtils.showMessageRes(com.ixrilor.fenxiao.R.string.htzdthrkckts);
            return;
        }

        final List<String> txtList = new ArrayList<String>();
        txtList.add("正常库");
        if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
            txtList.add("处理库");
        }
        if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
            txtList.add("退货库");
        }


        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
            getContext(),
            com.ixrilor.fenxiao.R.layout.simple_spinner_item2,
            txtList);

        DialogInterface.OnClickListener itemListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                dialog.dismiss();
                String text = adapter.getItem(index);
                if (text == null) {
                    return;
                }

                UUID sid = UserSession.companyId;
                if (text.equals("处理库")) {
                    sid = UserSession.salesmanId;
                } else if (text.equals("退货库")) {
                    sid = UserSession.divisionId;
                }

                if (listener != null) {
                    listener.onWarehouseChosen(sid);
                }
            }
        };

        ListDialog dialog = new ListDialog(getContext());
        dialog.title = "选择退货入库仓库";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.itemListener = itemListener;
        dialog.adapter = adapter;
        dialog.show();
    }

    /**
     * Stores the warehouse in the item row and its linked edit row, then shows its name.
     */
    public void setWarehouseId(UUID warehouseId) {

        currentRow.values[currentRow.table.getFieldIndex("ckckid")] = warehouseId.toString();
        copyEditFields(currentRow, new String[]{"ckckid"});

        Warehouse theHCK = Warehouse.loadById(warehouseId);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("换入"), theHCK.warehouseName, warehouseTipView);
    }


    /**
     * Runs on the main thread. Message 2 shows the sale type name and reloads prices. Message 5
     * redraws price and amount from currentPrice and the cached quantities, writes both to the
     * row, broadcasts, and saves the line when the total is above zero.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    saleTypeView.setText(saleType.name);
                    saleTypeView.setVisibility(View.VISIBLE);
                    loadPriceInfo();
                    break;

                case 5:
                    unitPriceEdit.clearFocus();
                    unitPriceEdit.setText(formatSubtotal(currentPrice, unitIndex, bigRatio, midRatio));
                    setPriceLevel(priceLevel);
                    BigDecimal total = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));
                    BigDecimal totalAmount = currentPrice.multiply(total).setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatAmount(totalAmount));
                    if (currentRow != null) {
                        currentRow.values[currentRow.table.getFieldIndex("price")] = currentPrice.toPlainString();
                        currentRow.values[currentRow.table.getFieldIndex("amount")] = totalAmount.toPlainString();
                    }
                    setEditRowValue(currentRow);

                    sendPriceUpdateBroadcast();
                    if (total.compareTo(BigDecimal.ZERO) > 0) {
                        updateRowInTable();
                    }

                    break;
            }
        }
    };


    /**
     * Computes the price for the current sale type: lookup price times the type's ratio. Normal
     * types with a nonzero ratio store xtdj and level, and a nonzero brand price for this customer
     * replaces the price with level 3. The sccj fields get the result. Other types get price zero
     * and level 6. Each path ends by posting message 5 to redraw.
     */
    public void loadPriceInfo()
    {
        updateEditEnabled();
        int xslx = saleType.id;
        Map<String, Object> jgMap = getJgMap();

        basePrice = (BigDecimal) jgMap.get("price");
        priceLevel = (Integer) jgMap.get("jgjb");

        currentPrice = basePrice.multiply(saleType.price);

        // Sale types 1202-1209 and a zero price ratio sell without a price
        if (xslx != 1202 && xslx != 1203 && xslx != 1204 && xslx != 1205 && xslx != 1206 && xslx != 1207 && xslx != 1208 && xslx != 1209) {
            if (saleType == null || saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                setXTDJ(basePrice);
                setXtdjJgjb(priceLevel);

                BigDecimal unitPrice = BigDecimal.ZERO;
                if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                    Table sourceTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                    if (sourceTable != null && sourceTable.getRowCount() > 0) {
                        unitPrice = sourceTable.getRow(0).getDecimal(sourceTable.getRow(0).table.getFieldIndex("dj"), -1);
                    }
                }

                if (unitPrice.compareTo(BigDecimal.ZERO) != 0)
                {
                    currentPrice = unitPrice.multiply(saleType.price);
                    priceLevel = 3;
                }

                currentRow.values[currentRow.table.getFieldIndex("sccjdj")] = currentPrice.toPlainString();
                currentRow.values[currentRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel);
                uiHandler.sendEmptyMessage(5);
                return;
            }
        }

        currentPrice = BigDecimal.ZERO;
        priceLevel = 6;
        setXTDJ(basePrice);
        setXtdjJgjb(6);
        uiHandler.sendEmptyMessage(5);
    }

    /**
     * On finger up only, resets the activity's search mode and moves focus to the touched field,
     * consuming the event. Other touch actions pass through.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            teamBinding.exitSearchMode();
            teamBinding.enterSearchMode();

            v.requestFocus();

            return true;
        }
    };

    /** First-commit name of onButtonClick (ReturnOrderEditItemView calls it so). */
    public void adjustQuantity(View v) {
        onButtonClick(v);
    }
}
