/*
 * Renders and edits one product line of a sales order: quantities in big, middle and loose units,
 * a unit price, an amount, a sale type, a produce date and a return warehouse. bindItem fills the
 * static labels and, now or later through the LazyItem load call, bindRow copies the row's unit
 * names, rates, price and quantities into fields and inputs. Edits flow through the on…Changed and
 * button handlers into commitQuantities, which writes the row, keeps a linked "editrow" in the
 * sale table and reports saves, updates and deletes to the data-row listener. Prices are stored
 * per loose unit and converted for display using unitMode and the two rates. Work that must reach
 * the UI thread, such as a reprice or a cart row found on the background executor, goes through
 * the main-looper handler as message 2, 5 or 8.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sale.fragment2.SaleEntryFragment3;
import app.sales.PriceInfo;
import app.sales.PriceOption;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A list row that can defer its heavy binding: bindItem may leave the work to load(), and
 * isLoaded() reports whether bindRow has run.
 */
public class SaleItemRowView extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    /**
     * The row last handed to bindItem; unlike currentRow it is not cleared while binding, so
     * load() and openDetailDialog can still reach it.
     */
    public Row currentRow3;
    public LinearLayout unitRowLayout;
    public LinearLayout smallRowLayout;
    public LinearLayout convertRowLayout;
    public TextView bigUnitNameView;
    public EditText bigQtyInput;
    public TextView bigQtyMinus;
    public Button bigQtyPlus;
    public TextView smallUnitNameView;
    public EditText smallQtyInput;
    public Button smallQtyMinus;
    public Button smallQtyPlus;
    public TextView middleUnitNameView;
    public EditText looseQtyInput;
    public Button looseQtyMinus;
    public Button looseQtyPlus;
    public TextView saleTypeView;
    public TextView priceLevelView;
    public TextView promoView;
    public ImageView rowIcon;
    public TextView productNameView;
    public TextView rowNumberView;
    public EditText priceInput;
    public TextView unitSelectView;
    public EditText amountInput;
    public EditText produceDateInput;
    public ImageView warehouseIcon;
    public TextView warehouseView;

    /**
     * Stays -1 until bindItem or bindRow assigns the list position.
     */
    public int rowIndex = -1;



    /**
     * Loaded from the row's "zjhsbl" field; middle quantities are multiplied by it to get loose
     * units, and a value of zero or less hides the middle row and disables middle entry.
     */
    public BigDecimal convertRate;

    public BigDecimal bigToSmallRate;//比大单位转换真为小单位的转换率
    /**
     * Index of the display unit for priceInput: 0 is the big unit; with a middle unit, 1 is middle
     * and 2 is small; without one, 1 is small. It matches the item order built in showUnitDialog.
     */
    public int unitMode;
    public BigDecimal basePrice;//基础价格
    public int priceLevel3;//基础价格的等级
    /**
     * The three stored quantities. Their loose-unit total is bigQty × bigToSmallRate + smallQty ×
     * convertRate + looseQty, e.g. 2 × 12 + 1 × 6 + 3 = 33.
     */
    public BigDecimal bigQty;
    public BigDecimal smallQty;
    public BigDecimal looseQty;
    /**
     * Price per loose unit, held at scale 8 after most updates; the amount is this times the loose
     * total, rounded half-up to 2 places.
     */
    public BigDecimal unitPrice;
    public SaleType saleType;
    public ProductInfo product;
    /**
     * "2000-01-01" serves as the no-date value; refreshRow shows it as an empty field.
     */
    public String produceDate;
    public String bigUnitName;
    public String middleUnitName;
    public String smallUnitName;
    public String productModel;
    /**
     * Filled on first use by getXSLX from querySaleTable(orderSaleType) and reused afterwards.
     */
    public Table saleTypeTable;
    public Handler handler;
    /**
     * True once bindRow has run for the current item; isLoaded returns it.
     */
    public boolean dirty;
    /**
     * Holds the history-price dialog so onHistoryPriceClicked can dismiss it.
     */
    public AlertDialog priceDialog;
    /**
     * Attached by create to all five inputs.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener;


    public SaleItemRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        convertRate = BigDecimal.ZERO;
        bigToSmallRate = BigDecimal.ZERO;
        unitMode = 0;
        basePrice = BigDecimal.ZERO;
        bigQty = BigDecimal.ZERO;
        smallQty = BigDecimal.ZERO;
        looseQty = BigDecimal.ZERO;
        unitPrice = BigDecimal.ZERO;
        saleType = null;
        product = null;
        produceDate = "2000-01-01";
        bigUnitName = "";
        middleUnitName = "";
        smallUnitName = "";
        productModel = "";
        saleTypeTable = null;
        // 2：刷新销售类型并重新取价；5：刷新单价和金额；8：载入购物车中的同品行
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2:
                        refreshDisplay(SaleItemRowView.this);
                        reloadPrice();
                        break;
                    case 5:
                        // Focus is cleared first because onPriceChanged acts only while priceInput
                        // has focus, so setting the text here does not feed back into it.
                        priceInput.clearFocus();
                        priceInput.setText(multiplyAmount(unitPrice, unitMode, bigToSmallRate, convertRate));
                        applyPriceLevel(SaleItemRowView.this, priceLevel3);
                        // Loose-unit total; with rates 12 and 6, bigQty 2, smallQty 1, looseQty 3
                        // gives 33, and unitPrice 1.5 then yields amount 49.50.
                        BigDecimal looseQty4 = bigQty.multiply(bigToSmallRate).add(looseQty);
                        looseQty4 = looseQty4.add(smallQty.multiply(convertRate));
                        BigDecimal amount =unitPrice.multiply(looseQty4).setScale(2, RoundingMode.HALF_UP);
                        amountInput.setText(formatDecimal(amount));
                        // currentRow is null while bindRow or refreshRow is filling the inputs; in
                        // that case only the display is updated.
                        if (currentRow != null) {
                            currentRow.values[currentRow.table.getFieldIndex("price")]= unitPrice.toPlainString();
                            currentRow.values[currentRow.table.getFieldIndex("amount")]=amount.toPlainString();
                        }
                        setEditRowValue(currentRow);
                        sendUpdateBroadcast();
                        // The edit row is synced only when a positive quantity exists, so a line
                        // with no quantity gets no sale-table entry here.
                        if (looseQty4.compareTo(BigDecimal.ZERO) > 0) {
                            syncEditRow();
                        }
                        break;
                    case 8:
                        // Runs on the main thread after the background cart lookup in bindRow has
                        // attached a cart row as "editrow".
                        refreshRow(SaleItemRowView.this);
                        break;
                }
            }
        };
        dirty = false;
        priceDialog = null;
        // Acts only on ACTION_UP; returning true consumes the event, so the view's own touch
        // handling does not run for that release, while other actions pass through.
        touchListener = (v, event) -> {
            int e = event.getAction();
            if (e != MotionEvent.ACTION_UP) {
                return false;
            }
            // Leaves and re-enters search mode on the host before giving this input focus.
            feedback.exitSearchMode();
            feedback.enterSearchMode();
            v.requestFocus();
            return true;
        };
    }


    /**
     * Static entry points used by the handler and dialog callbacks to reach instance methods of a
     * given row view.
     */
    public static void refreshDisplay(SaleItemRowView view) {
        view.updateSaleTypeLabel();
    }


    public static void applyPriceLevel(SaleItemRowView view, int jgjb) {
        view.setPriceLevel(jgjb);
    }


    public static void refreshRow(SaleItemRowView view) {
        // Clearing currentRow makes the on…Changed methods and setPriceLevel skip row writes while
        // the inputs are refilled; it is restored only at the end.
        Row row = view.currentRow;
        view.currentRow = null;
        view.loadQuantities(row);
        int saleType = row.getInt(row.table.getFieldIndex("saleType"));
        // Drops any queued message 5 so a redisplay based on the earlier unitPrice cannot run
        // after the stored price and amount are shown.
        view.handler.removeMessages(5);
        if (saleType != view.saleType.id) {
            view.setXSLX(saleType);
            // Cancels the reprice that setXSLX just queued, so the price loaded below is kept.
            view.handler.removeMessages(2);
        }
        int jgjb;
        // The stored price is per loose unit; it is shown converted for unitMode and kept at scale
        // 8 as unitPrice.
        BigDecimal price  = row.getDecimal(row.table.getFieldIndex("price"), -1);
        jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
        view.priceInput.setText(view.multiplyAmount(price, view.unitMode, view.bigToSmallRate, view.convertRate));
        view.unitPrice = price.setScale(8, RoundingMode.HALF_UP);
        view.setPriceLevel(jgjb);
        view.setXTDJ(view.unitPrice);
        view.updateSaleTypeLabel();
        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP);

        view.amountInput.setText(view.formatDecimal(amount));
        String produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        // The no-date value clears the input; setText is skipped when the text already matches, to
        // avoid needless change events.
        if (produceDate.equals("2000-01-01")) {
            if (!ValueHelper.editEquals(view.produceDateInput, "")) {
                view.produceDateInput.setText("");
            }
        } else if (!ValueHelper.editEquals(view.produceDateInput, produceDate)) {
            view.produceDateInput.setText(produceDate);
        }
        // Row is reattached before updatePriceEnabled, which reads the SFTHNXGJG field from
        // currentRow.
        view.currentRow = row;
        view.updatePriceEnabled();
    }

    private Map<String, Object> getJgMap() {
        // Returns a map whose "price" and "jgjb" entries are read as BigDecimal and Integer by
        // initNewRow.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    private ProductInfo getProduct() {
        return product;
    }

    private Table getXSLX() {
        // Lazy cache; orderSaleType must be set (init2) before the first call, since the query is
        // keyed by it.
        if (saleTypeTable == null) {
            saleTypeTable = querySaleTable(orderSaleType);
        }
        return saleTypeTable;
    }

    @Override
    public void load() {
        // Deferred half of bindItem when it was called with delayed set.
        bindRow(currentRow3, rowIndex);
        dirty = true;
    }

    @Override
    public boolean isLoaded() {
        return dirty;
    }

    @Override
    public void init2() {
        // Fixes orderSaleType at 4; it keys the sale-type query and buildSaleRecord, and is
        // written as ConsignmentType and XSLX on new lines.
        orderSaleType = 4;
    }


    @Override
    public void setRowNumber(int rowNumber) {
        // The row number view is optional in the layout.
        if (rowNumberView != null)
            ValueHelper.setNumberText(rowNumber, 1,rowNumberView);
    }

    private int getXSDWLX() {
        // Returns which quantity input is in use, checked in order big (1), small (2), loose (3),
        // or 0 when none is positive or the view is not enabled. updateQtyEnabled then disables
        // the other two inputs.
        if (!enabled) {
            return 0;
        }
        if (ValueHelper.readDouble(bigQtyInput) > 0.0) {
            return 1;
        }
        if (ValueHelper.readDouble(smallQtyInput) > 0.0) {
            return 2;
        }
        if (ValueHelper.readInt(looseQtyInput) > 0) {
            return 3;
        }
        return 0;
    }

    private void setPriceLevel(int priceLevel) {
        // Levels below 1 are raised to 1 before being stored and shown.
        if (priceLevel < 1) {
            priceLevel = 1;
        }
        priceLevel3 = priceLevel;
        String priceLevelName = AppConfig.getPrinterName(priceLevel);
        if (!priceLevelName.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(priceLevelName);
        }
        // Writes the level to the row only when it differs, and then pushes the row to the edit
        // copy with setEditRowValue.
        if (currentRow != null) {
            int priceLevel2 = currentRow.getInt(currentRow.table.getFieldIndex("jgjb"));
            if (priceLevel2 != priceLevel) {
                currentRow.setInt("jgjb", priceLevel);
                setEditRowValue(currentRow);
            }
        }
    }

    private void setXSLX(int saleType) {
        // With no sale types a placeholder with id 0 and a zero price factor is used, and no
        // reprice is queued; the message is skipped while another alert is up.
        if (getXSLX().getRowCount() < 1) {
            this.saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(feedback, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据", new Object[0]);
            }
            return;
        }
        // Looks up the requested id; when it is absent the first sale type in the table is used
        // instead and its id replaces the argument.
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id",saleType);
        BigDecimal jgb;
        String jmc;
        if (rows.size() > 0) {
            jgb = rows.get(0).getDecimal(rows.get(0).table.getFieldIndex("jgb"), -1);
            jmc = rows.get(0).getString(rows.get(0).table.getFieldIndex("mc"));
        } else {
            Row first = getXSLX().getRow(0);
            saleType = first.getInt(first.table.getFieldIndex("id"));
            jgb = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
            jmc = first.getString(first.table.getFieldIndex("mc"));
        }
        this.saleType = new SaleType(saleType, jmc, jgb);
        if (currentRow != null && currentRow.getInt( currentRow.table.getFieldIndex("saleType")) != saleType) {
            currentRow.setInt("saleType", saleType);
        }
        // Removing before sending keeps at most one pending reprice, so several calls in a row
        // reprice once.
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    private void setDJEnable(boolean enabled2) {
        priceInput.setEnabled(enabled2);
        amountInput.setEnabled(enabled2);
    }


    public Warehouse getTHHCKDA() {
        UUID get;
        // While isDownloadBusy, the first bound warehouse among division, salesman and company is
        // chosen; otherwise the company warehouse is used. A result with an empty id falls back to
        // the company warehouse.
        if (UserSession.isDownloadBusy) {
            if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                get = UserSession.divisionId;
            } else if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                get = UserSession.salesmanId;
            } else {
                get = UserSession.companyId;
            }
        } else {
            get = UserSession.companyId;
        }
        Warehouse result = Warehouse.loadById(get);
        if (result.warehouseId.equals(GuidHelper.emptyGuid())) {
            result = Warehouse.loadById(UserSession.companyId);
        }
        return result;
    }

    public final void loadQuantities(Row row) {
        // Reads "dsl", "zsl" and "xsl" into bigQty, smallQty and looseQty, shows them, then
        // re-applies the input locks from priceLevel.
        bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        smallQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        looseQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        bigQtyInput.setText(formatDecimal(bigQty));
        smallQtyInput.setText(formatDecimal(smallQty));
        looseQtyInput.setText(formatDecimal(looseQty));
        updateQtyEnabled();
    }

    public void onPriceChanged() {
        if (currentRow == null) {
            return;
        }
        // Only edits typed into a focused priceInput are handled; text set by code while the field
        // is unfocused is ignored.
        if (!priceInput.hasFocus()) {
            return;
        }
        BigDecimal small = ValueHelper.parseDecimal(priceInput);
        // The typed price is per display unit and is turned into a per-loose-unit price: in big
        // mode 18 with a rate of 12 becomes 1.50000000; in middle mode it is divided by
        // convertRate.
        if (unitMode == 0) {
            small = small.divide(bigToSmallRate, 8, RoundingMode.HALF_UP);
        } else if (!middleUnitName.equals("") && convertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            small = small.divide(convertRate, 8, RoundingMode.HALF_UP);
        }
        unitPrice = small;
        currentRow.setDecimal("Price", unitPrice);
        // A typed price is recorded as level 7.
        setPriceLevel(7);
        // Amount, fee and sync happen only when some quantity is positive; otherwise only the
        // price is stored.
        if (bigQty.doubleValue() + looseQty.doubleValue() + smallQty.doubleValue() > 0) {
            BigDecimal looseQty2 = bigQty.multiply(bigToSmallRate).add(looseQty);
            looseQty2 = looseQty2.add(smallQty.multiply(convertRate));
            BigDecimal amount = unitPrice.multiply(looseQty2).setScale(2, RoundingMode.HALF_UP);
            amountInput.setText(formatDecimal(amount));
            currentRow.setDecimal("Amount", amount);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = calcFeeAmount(amount, looseQty2).toPlainString();
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            syncEditRow();
        }
    }

    public void onAmountChanged() {
        BigDecimal small2;
        if (currentRow == null) {
            return;
        }
        if (!amountInput.hasFocus()) {
            return;
        }
        if (bigQty.doubleValue() + looseQty.doubleValue() + smallQty.doubleValue() > 0) {
            // Works backwards from a typed amount: with a loose total of 33 and an amount of 49.50
            // the unit price becomes 1.50000000, and priceInput is redrawn in the current unit.
            BigDecimal amount = ValueHelper.parseEditScaled(amountInput, 2, 4);
            BigDecimal looseQty2 = bigQty.multiply(bigToSmallRate).add(smallQty.multiply(convertRate));
            small2 = looseQty2.add(looseQty);
            // Guarded by the positive-quantity check above, but a total that is still zero would
            // make this division throw.
            unitPrice = amount.divide(small2, 8, RoundingMode.HALF_UP);
            priceInput.setText(multiplyAmount(unitPrice, unitMode, bigToSmallRate, convertRate));
            currentRow.setDecimal("Amount", amount);
            currentRow.setDecimal("price", unitPrice);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = calcFeeAmount(amount, small2).toPlainString();
            setPriceLevel(7);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            syncEditRow();
        }
    }

    public void onBigQtyChanged() {
        if (currentRow == null) {
            return;
        }
        // An invalid value typed while focused is rejected by putting the stored bigQty back;
        // focus is cleared first so that restoring the text is not treated as a new edit.
        if (bigQtyInput.hasFocus() && !checkQuantities()) {
            bigQtyInput.clearFocus();
            bigQtyInput.setText(formatDecimal(bigQty));
            return;
        }

        // Recomputes which unit is in use so the other quantity inputs lock or unlock, and commits
        // only for edits made in this input.
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (bigQtyInput.hasFocus())
            commitQuantities();
    }

    public void onSmallQtyChanged() {
        if (currentRow == null) {
            return;
        }
        if (smallQtyInput.hasFocus() && !checkQuantities()) {
            // Same flow as onBigQtyChanged for the smallQty input.
            smallQtyInput.clearFocus();
            smallQtyInput.setText(formatDecimal(smallQty));
            return;
        }
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (smallQtyInput.hasFocus())
            commitQuantities();
    }

    public void onLooseQtyChanged() {
        if (currentRow == null) {
            return;
        }
        if (looseQtyInput.hasFocus() && !checkQuantities()) {
            // Same flow as onBigQtyChanged for the loose quantity input.
            looseQtyInput.clearFocus();
            looseQtyInput.setText(formatDecimal(looseQty));
            return;
        }
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (looseQtyInput.hasFocus())
            commitQuantities();
    }

    /**
     * Validates the current input text rather than the stored quantities; the loose field is read
     * with a zero default.
     */
    public boolean checkQuantities() {
        BigDecimal large = ValueHelper.parseDecimal(bigQtyInput);
        BigDecimal mid = ValueHelper.parseDecimal(smallQtyInput);
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(looseQtyInput.getText().toString());
        return validateQuantities(large, mid, small);
    }

    public void reloadPrice() {
        updatePriceEnabled();
        // Gets the customer's base price and level, then scales by the sale type's price factor,
        // e.g. base 10 × factor 1 = 10. The ids listed below and a zero factor force a zero price
        // at level 6.
        int saleTypeId = saleType.id;
        HashMap<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
        basePrice = (BigDecimal) map.get("price");
        priceLevel3 = (Integer) map.get("jgjb");
        unitPrice = basePrice.multiply(saleType.price);
        // Normal-pricing branch: the base price and level are recorded with setXTDJ and
        // setXtdjJgjb before any override.
        if (!(saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204 || saleTypeId == 1205 || saleTypeId == 1206 || saleTypeId == 1207 || saleTypeId == 1208 || saleTypeId == 1209) && (saleType == null || saleType.price.compareTo(BigDecimal.ZERO) != 0)) {
            setXTDJ(basePrice);
            setXtdjJgjb(priceLevel3);
            BigDecimal djPrice = BigDecimal.ZERO;
            // When both session flags are set, a nonzero "dj" from the brand product lookup
            // replaces the price, e.g. dj 8 × factor 1 = 8, and the level becomes 3.
            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                Table del = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                if (del != null && del.getRowCount() > 0) {
                    djPrice = del.getRow(0).getDecimal(del.getRow(0).table.getFieldIndex("dj"), -1);
                }
            }
            if (djPrice.compareTo(BigDecimal.ZERO) != 0) {
                unitPrice = djPrice.multiply(saleType.price);
                priceLevel3 = 3;
            }
            // The chosen price and level are stored in sccjdj and sccjjgjb, then message 5 redraws
            // price and amount on the main thread.
            currentRow.values[currentRow.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
            currentRow.values[currentRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel3);
            handler.sendEmptyMessage(5);
            return;
        }
        // Zero price at level 6; the base price is still recorded.
        unitPrice = BigDecimal.ZERO;
        priceLevel3 = 6;
        setXTDJ(basePrice);
        setXtdjJgjb(6);
        handler.sendEmptyMessage(5);
    }

    public final BigDecimal calcFeeAmount(BigDecimal amount, BigDecimal qty) {
        // Returns zero unless the session date check passes and the unit price is nonzero;
        // otherwise combines the row's sljfxs field with the quantity and jejfxs with the amount,
        // adds them and rounds with NumberUtils.round2.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal jf2 = ValueHelper.multiplyField(currentRow.table, "sljfxs", currentRow, -1, qty);
            jf2 = jf2.add(ValueHelper.multiplyField(currentRow.table,"jejfxs",currentRow,-1,amount));
            return NumberUtils.round2(jf2);
        }
        return BigDecimal.ZERO;
    }

    public boolean validateQuantities(BigDecimal large, BigDecimal mid, BigDecimal small) {
        String message;
        // Returns true when every check passes, otherwise shows the first matching message as a
        // toast and returns false. The first check rejects any of the three values above
        // Integer.MAX_VALUE.
        if (large.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || mid.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || small.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            message = "输入的数量过大，请重新输入！";
        } else if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            message = "该产品的单价为0，不允许正常销售!";
        } else if (large.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(large.multiply(bigToSmallRate)) > 0.0) {
            message = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
        } else if (mid.compareTo(BigDecimal.ZERO) > 0) {
            if (convertRate.compareTo(BigDecimal.ZERO) == 0) {
                message = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
            } else if (NumberUtils.toDouble(mid.multiply(convertRate)) > 0.0) {
                message = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else {
                return true;
            }
        } else {
            return true;
        }
        UiHelper.showToast(message);
        return false;
    }

    public final void initNewRow(Row row) {
        Map<String, Object> map = getJgMap();
        // Resets a row to an empty line: quantities, amount, unit type and quantity are cleared,
        // RowId becomes "0", saleType 1201, and price, xtdj and jgjb come from the customer price
        // lookup.
        int jgjb = (Integer) map.get("jgjb");
        BigDecimal price = (BigDecimal) map.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")]="";
        row.values[row.table.getFieldIndex("ZSL")]="";
        row.values[row.table.getFieldIndex("XSL")]="";
        row.values[row.table.getFieldIndex("RowId")]="0";
        row.values[row.table.getFieldIndex("quantity")]="";
        row.values[row.table.getFieldIndex("Amount")]="";
        row.values[row.table.getFieldIndex("XSDWLX")]="";
        row.setInt("jgjb", jgjb);
        row.setDecimal("price", price);
        row.setDecimal("xtdj", price);
    }

    @Override
    public void bindItem(int rowIndex, Row row, boolean delayed) {
        // Stores the index both on the view and in the row's extras, where openDetailDialog reads
        // "RowIndex" back.
        this.rowIndex = rowIndex;
        currentRow3 = row;
        row.extras.put("RowIndex", rowIndex);
        setProduct(new ProductInfo(currentRow3.getUuid(currentRow3.table.getFieldIndex("productId"))));
        currentRow3.getString(currentRow3.table.getFieldIndex("productName"));
        productModel = currentRow3.getString(currentRow3.table.getFieldIndex("ProductModel"));
        setRowNumber(currentRow3.table.indexOfRow(currentRow3));
        // The promo label shows only when the row's lsxs flag is set.
        if (currentRow3.getBoolean("lsxs")) {
            promoView.setVisibility(View.VISIBLE);
        } else {
            promoView.setVisibility(View.GONE);
        }
        String name;
        // The title is the product name only for delivery types 2201, 2202 and 2203, with "(主)" or
        // "(子)" appended for the latter two; any other type shows only the model.
        if (getProduct().deliveryType == 2201) {
            name = getProduct().productName;
        } else {
            name = "";
        }
        if (getProduct().deliveryType == 2202) {
            name = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        }
        if (getProduct().deliveryType == 2203) {
            name = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        }
        // The model part, from the end of the name to the end of the text, is drawn at 0.8 size in
        // a separate colour.
        String text = ValueHelper.concatBuilder(name, " ").append(productModel).toString();
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                R.color.date_dialog_textColor)), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new RelativeSizeSpan(0.8F), name.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(spannable);
        if (getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        // With delayed set, bindRow is left for load() and isLoaded reports false until then.
        if (!delayed) {
            bindRow(currentRow3, this.rowIndex);
            dirty = true;
        } else {
            dirty = false;
        }
    }

    public final void bindRow(Row row, int rowIndex) {
        // currentRow stays null until the inputs are filled, so change handlers and setPriceLevel
        // do not write into the row during binding.
        currentRow = null;
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        middleUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        convertRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        bigToSmallRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        unitType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        priceLevel = row.getInt(row.table.getFieldIndex("xsdwlx"));
        unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        // Resolves the return warehouse: the row's ckckid if it names a known warehouse, else the
        // current customer's warehouse, else getTHHCKDA; a replacement id is written back into
        // ckckid and the name is shown with a "退入" prefix.
        UUID ckckid = row.getUuid(row.table.getFieldIndex("ckckid"));
        Row zzd;
        if (ckckid.equals(GuidHelper.emptyGuid())) {
            UUID customer = UserSession.currentCustomerId;
            if (!customer.equals(GuidHelper.emptyGuid())) {
                zzd = SalesQueries.findWarehouse(customer);
                if (zzd != null) {
                    ValueHelper.appendFieldAndShow(zzd.table,"CKMC",zzd, ValueHelper.newBuilder("退入"), warehouseView);
                    if (!ckckid.equals(customer)) {
                        row.values[row.table.getFieldIndex("ckckid")] = customer.toString();
                    }
                } else {
                    Warehouse zzd2 = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), zzd2.warehouseName, warehouseView);
                    row.values[row.table.getFieldIndex("ckckid")] = zzd2.warehouseId.toString();
                }
            } else {
                Warehouse zzd2 = getTHHCKDA();
                ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), zzd2.warehouseName, warehouseView);
                row.values[row.table.getFieldIndex("ckckid")] = zzd2.warehouseId.toString();
            }
        } else {
            zzd = SalesQueries.findWarehouse(ckckid);
            if (zzd != null) {
                ValueHelper.appendFieldAndShow(zzd.table,"CKMC",zzd, ValueHelper.newBuilder("退入"), warehouseView);
            } else {
                UUID customer = UserSession.currentCustomerId;
                if (!customer.equals(GuidHelper.emptyGuid())) {
                    zzd = SalesQueries.findWarehouse(customer);
                    if (zzd != null) {
                        ValueHelper.appendFieldAndShow(zzd.table,"CKMC",zzd, ValueHelper.newBuilder("退入"), warehouseView);
                        row.values[row.table.getFieldIndex("ckckid")] = customer.toString();
                    } else {
                        Warehouse zzd2 = getTHHCKDA();
                        ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), zzd2.warehouseName, warehouseView);
                        row.values[row.table.getFieldIndex("ckckid")] = zzd2.warehouseId.toString();
                    }
                } else {
                    Warehouse zzd2 = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), zzd2.warehouseName, warehouseView);
                    row.values[row.table.getFieldIndex("ckckid")] = zzd2.warehouseId.toString();
                }
            }
        }
        // Without company info the date field is hidden; mode 2 forces and locks the sale date,
        // mode 1 sets the current month's day from getSaleDayOffset, and other modes leave the
        // stored date editable.
        if (!UserSession.hasCompanyInfo) {
            if (produceDateInput.getVisibility() == View.VISIBLE) {
                produceDateInput.setVisibility(View.GONE);
            }
        } else {
            produceDateInput.setVisibility(View.VISIBLE);
            if (UserSession.getDefaultDayIndex() == 2) {
                produceDateInput.setEnabled(false);
                String today = UserSession.getSaleDateText();
                if (!produceDate.equals(today) && UserSession.hasCompanyInfo) {
                    produceDateInput.setText(today);
                    row.values[row.table.getFieldIndex("ProduceDate")] = today;
                    produceDate = today;
                } else if (!produceDateInput.getText().toString().equals(produceDate)) {
                    produceDateInput.setText(produceDate);
                }
            } else {
                if (UserSession.getDefaultDayIndex() == 1) {
                    int day = UserSession.getSaleDayOffset();
                    Calendar c = Calendar.getInstance();
                    // Calendar is lenient by default, so a day past the month's end rolls into the
                    // next month, e.g. day 31 in a 30-day month becomes the 1st.
                    c.set(Calendar.DAY_OF_MONTH, day);
                    produceDate = DateUtils.formatDate(c.getTime());
                    produceDateInput.setText(produceDate);
                    row.values[row.table.getFieldIndex("ProduceDate")] = produceDate;
                }
                produceDateInput.setEnabled(true);
            }
        }
        String bigName = bigUnitName;
        String midName = middleUnitName;
        String smallName = smallUnitName;
        bigUnitNameView.setText(bigName);
        middleUnitNameView.setText(midName);
        smallUnitNameView.setText(smallName);
        // INVISIBLE keeps the conversion row's space when big and small unit names are equal; the
        // middle row below uses GONE.
        if (!bigName.equals(smallName)) {
            convertRowLayout.setVisibility(View.VISIBLE);
        } else {
            convertRowLayout.setVisibility(View.INVISIBLE);
        }
        if (convertRate.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("")) {
            smallRowLayout.setVisibility(View.VISIBLE);
        } else {
            smallRowLayout.setVisibility(View.GONE);
        }

        // Picks the display unit: big when unitType is 2 or is 1 with big-unit pricing enabled,
        // middle when unitType is 3 and a middle unit exists, small otherwise; small's index is 2
        // only when a middle unit exists.
        if ((unitType == 1 && AppConfig.isBigPriceSales()) || unitType == 2) {
            ValueHelper.setViewConcat("元/",bigName,unitSelectView);
            unitMode = 0;
        } else if (unitType == 3 && convertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midName)) {
            ValueHelper.setViewConcat("元/",midName,unitSelectView);
            unitMode = 1;
        } else {
            ValueHelper.setViewConcat("元/",smallName,unitSelectView);
            if (convertRate.compareTo(BigDecimal.ZERO) > 0 && !midName.equals("")) {
                unitMode = 2;
            } else {
                unitMode = 1;
            }
        }
        // Quantities load after the unit rates above, since the enabled inputs and later amounts
        // depend on them.
        loadQuantities(row);
        // The warehouse label shows only while isDownloadBusy with no current customer, the same
        // conditions under which showWarehouseDialog opens.
        if (!UserSession.isDownloadBusy || !UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            warehouseView.setVisibility(View.GONE);
            warehouseIcon.setVisibility(View.GONE);
        }
        currentRow = row;
        this.rowIndex = rowIndex;
        highlightStock(rowNumberView, row);
        // A fresh line outside the cart view takes the configured default sale type, and setXSLX
        // queues a reprice; a cart or edit line keeps its stored sale type, cancels that reprice
        // and redraws from the stored xtdj and jgjb through message 5.
        if (!gwcShow && row.getExtra("editrow") == null) {
            setXSLX(AppConfig.getPageCount());
        } else {
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            handler.removeMessages(2);
            updateSaleTypeLabel();
            basePrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel3 = row.getInt(row.table.getFieldIndex("jgjb"));
            updatePriceEnabled();
            handler.sendEmptyMessage(5);
        }
        loadProductImage(row,rowIcon);
        // For a fresh line outside the cart view, looks on the single-thread executor for a cart
        // entry of the same product to take over; rows with a PromotionID never match.
        if (row.getExtra("editrow") == null && !gwcShow) {
            CurrentApplication.singleThreadExecutor.execute(() -> {
                Row gwcRow = null;
                ArrayList<Row> sylist = new ArrayList<>();
                for (Row gwcRow2 : shoppingCartList) {
                    // An entry with the same sale type wins at once; otherwise the first
                    // same-product entry with another sale type is used.
                    if (!row.getUuid(row.table.getFieldIndex("productId")).equals(gwcRow2.getUuid(gwcRow2.table.getFieldIndex("productId"))) || !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        continue;
                    } else {
                        if (row.getInt(row.table.getFieldIndex("saleType")) == gwcRow2.getInt(gwcRow2.table.getFieldIndex("saleType"))) {
                            gwcRow = gwcRow2;
                            break;
                        }
                        //同一产品但销售类型不同，作为备选
                        sylist.add(gwcRow2);
                    }
                }
                if (gwcRow == null) {
                    if (sylist.size() == 0) {
                        return;
                    }
                    gwcRow = sylist.get(0);
                }
                // The cart entry is removed, its fields copied into this row together with its
                // rowid, and it becomes the "editrow"; message 8 then redraws on the main thread.
                removeFromCart(gwcRow);
                copyProductFields(gwcRow, row);
                Object rowid = gwcRow.getValue(gwcRow.table.getFieldIndex("rowid"));
                row.setValue(row.table.getFieldIndex("rowid"), rowid);
                row.extras.put("editrow", gwcRow);
                handler.sendEmptyMessage(8);
            });
        }
    }

    private void setProduct(ProductInfo product) {
        this.product = product;
    }

    public final void syncEditRow() {
        // Creates the linked sale-table row on first use, copying product fields and the "id"
        // extra, then reports it to the data-row listener as an update.
        Row row = (Row) currentRow.getExtra("editrow");
        if (row == null) {
            Table filldg = getSaleTable();
            row = filldg.newRow();
            currentRow.extras.put("editrow", row);
            copyProductFields(currentRow, row);
            if (currentRow.getExtra("id") != null) {
                Object rec_id = currentRow.getExtra("id");
                row.extras.put("id", rec_id);
            }
        }
        // Requires currentRow to be set; callers reach this only after a row is bound.
        getDataRowChangeListener().onUpdate(SaleItemView2.buildSaleRecord(row, getKhda(), orderSaleType));
        if (gwcShow)
            getProductOperator().applyFirst(currentRow);
    }

    public final boolean commitQuantities() {
        // Reads the three inputs, stores them as the quantities and writes quantity, amount, unit
        // type and fee into the row, e.g. rates 12 and 6 with 2, 1, 3 give quantity 33 and, at
        // 1.5, amount 49.50.
        BigDecimal newBigQty = ValueHelper.readDecimal(bigQtyInput);
        BigDecimal newSmallQty = ValueHelper.readDecimal(smallQtyInput);
        BigDecimal newLooseQty = ValueHelper.readDecimal(looseQtyInput);
        BigDecimal totalBig = newBigQty.multiply(bigToSmallRate);
        BigDecimal totalLoose = ValueHelper.multiplyAndAdd(newSmallQty, convertRate, totalBig, newLooseQty);
        BigDecimal newAmount = unitPrice.multiply(totalLoose).setScale(2, RoundingMode.HALF_UP);
        bigQty = newBigQty;
        smallQty = newSmallQty;
        looseQty = newLooseQty;
        // The price field is rewritten only when it differs from unitPrice.
        if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, unitPrice) != 0) {
            currentRow.values[currentRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountInput.setText(formatDecimal(newAmount));
        currentRow.setDecimal("quantity", totalLoose);
        currentRow.setDouble("Amount", newAmount.doubleValue());
        currentRow.setDecimal("DSL", bigQty);
        currentRow.setDecimal("ZSL", smallQty);
        currentRow.setDecimal("XSL", looseQty);
        currentRow.setInt("XSDWLX", priceLevel);
        currentRow.values[currentRow.table.getFieldIndex("JF")] = calcFeeAmount(newAmount, totalLoose).toPlainString();
        // Three paths follow: update or delete an existing linked row, create one in the cart
        // view, or add a new sale line subject to the row limit.
        Table table = getSaleTable();
        if (table != null) {
            if (currentRow.getExtra("editrow") != null) {
                Row row2 = (Row) currentRow.getExtra("editrow");
                copyProductFields(currentRow, row2);
                // A zero total quantity unlinks the line: rowid goes back to "0", the linked row
                // leaves the table and a delete is reported.
                if (currentRow.getInt(currentRow.table.getFieldIndex("quantity")) <= 0) {
                    currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                    table.rows.remove(row2);
                    currentRow.extras.put("editrow", null);
                    getDataRowChangeListener().onDelete(buildSaleRecord(row2, getKhda(), orderSaleType));
                } else {
                    getDataRowChangeListener().onUpdate(buildSaleRecord(row2, getKhda(), orderSaleType));
                }
                if (gwcShow)
                    getProductOperator().applyFirst(currentRow);
            } else if (gwcShow) {
                Row row3 = table.newRow();
                int rowid = ValueHelper.assignNextId(table,"rowid",1,row3,"rowid");
                currentRow.setInt("rowid", rowid);
                currentRow.extras.put("editrow", row3);
                copyProductFields(currentRow, row3);
                if (currentRow.getExtra("id") != null) {
                    Object rec_id = currentRow.getExtra("id");
                    row3.extras.put("id", rec_id);
                }
                getProductOperator().applyFirst(currentRow);
                getDataRowChangeListener().onUpdate(buildSaleRecord(row3, getKhda(), orderSaleType));
            } else {
                Table saleTable = getSaleTable();
                if (saleTable != null) {
                    int i1 = AppConfig.getRowLimit();
                    // At or above the configured row limit the line is reset instead of added:
                    // currentRow is cleared so the text resets do not write back, the row is reset
                    // with initNewRow, and bindRow redraws it.
                    if (saleTable.getRowCount() >= i1) {
                        ValueHelper.showJoinedMessage("单据明细最大允许",i1,"条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        Row cureditrow1 = currentRow;
                        currentRow = null;
                        initNewRow(cureditrow1);
                        amountInput.setText("");
                        priceInput.setText("");
                        bigQtyInput.setText("");
                        looseQtyInput.setText("");
                        smallQtyInput.setText("");
                        bigQtyInput.clearFocus();
                        smallQtyInput.clearFocus();
                        looseQtyInput.clearFocus();
                        bigQtyInput.setEnabled(true);
                        looseQtyInput.setEnabled(true);
                        smallQtyInput.setEnabled(true);
                        currentRow = cureditrow1;
                        bindRow(cureditrow1, rowIndex);
                    } else {
                        // A new sale line gets the next rowid, the order's sale type, isNew 1, a
                        // fresh id in its extras, and is reported with onSave after being added to
                        // the table.
                        Row rowz = saleTable.newRow();
                        int rowid = ValueHelper.assignNextId(saleTable,"rowid",1,rowz,"rowid");
                        currentRow.setInt("rowid", rowid);
                        currentRow.setInt("ConsignmentType", orderSaleType);
                        currentRow.setInt("XSLX", orderSaleType);
                        currentRow.setInt("isNew", 1);
                        currentRow.extras.put("editrow", rowz);
                        copyProductFields(currentRow, rowz);
                        saleTable.addRow(rowz);
                        UUID rec_id = GuidHelper.generateGuidNow();
                        rowz.extras.put("id", rec_id);
                        getDataRowChangeListener().onSave(buildSaleRecord(rowz, getKhda(), orderSaleType));
                    }
                }
            }
        }
        // Always returns true; the broadcast and stock highlight run on every path.
        sendUpdateBroadcast();
        highlightStock(rowNumberView, currentRow);
        return true;
    }

    public void onQuantityButtonClick(View view) {
        // Plus and minus change the value by one and commit directly; focus is cleared first so
        // the change handlers, which commit only for focused input, do not commit a second time.
        BigDecimal big = ValueHelper.readDecimal(bigQtyInput);
        BigDecimal mid = ValueHelper.parseDecimal(smallQtyInput);
        BigDecimal small = ValueHelper.readDecimal(looseQtyInput);
        if (view.getId() == bigQtyPlus.getId()) {
            // Plus works when the input is enabled or the view is not enabled; otherwise the unit
            // is locked by another quantity and a toast is shown.
            if (bigQtyInput.isEnabled() || !enabled) {
                bigQtyInput.clearFocus();
                BigDecimal baseNum = ValueHelper.parseDecimal(bigQtyInput).add(BigDecimal.ONE);
                if (validateQuantities(baseNum, mid, small)) {
                    bigQtyInput.setText(formatScale(baseNum, 8, ""));
                    UiHelper.focusEditText(bigQtyInput,false);
                    commitQuantities();
                }
                // newShopClick is notified even when validation rejected the increase.
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        }
        // Minus acts only when the stored quantity is nonzero and never goes below zero.
        if (view.getId() == bigQtyMinus.getId()) {
            if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                bigQtyInput.clearFocus();
                BigDecimal newQty = ValueHelper.parseDecimal(bigQtyInput).subtract(BigDecimal.ONE);
                BigDecimal clamped = newQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newQty;
                bigQtyInput.setText(formatDecimal(clamped));
                UiHelper.focusEditText(bigQtyInput,false);
                commitQuantities();
                return;
            } else {
                return;
            }
        }
        if (view.getId() == smallQtyPlus.getId()) {
            if (smallQtyInput.isEnabled() || !enabled) {
                smallQtyInput.clearFocus();
                BigDecimal baseNum = ValueHelper.parseDecimal(smallQtyInput).add(BigDecimal.ONE);
                if (validateQuantities(big, baseNum, small)) {
                    smallQtyInput.setText(formatDecimal(baseNum));
                    UiHelper.focusEditText(smallQtyInput,false);
                    commitQuantities();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        }
        if (view.getId() == smallQtyMinus.getId()) {
            if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                smallQtyInput.clearFocus();
                BigDecimal newQty = ValueHelper.parseDecimal(smallQtyInput).subtract(BigDecimal.ONE);
                BigDecimal clamped = newQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newQty;
                smallQtyInput.setText(formatDecimal(clamped));
                UiHelper.focusEditText(smallQtyInput,false);
                commitQuantities();
                return;
            } else {
                return;
            }
        }
        if (view.getId() == looseQtyPlus.getId()) {
            if (looseQtyInput.isEnabled() || !enabled) {
                looseQtyInput.clearFocus();
                BigDecimal baseNum = ValueHelper.parseDecimal(looseQtyInput).add(BigDecimal.ONE);
                if (validateQuantities(big, mid, baseNum)) {
                    looseQtyInput.setText(formatDecimal(baseNum));
                    UiHelper.focusEditText(looseQtyInput,false);
                    commitQuantities();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
                return;
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        }
        if (view.getId() == looseQtyMinus.getId()) {
            if (looseQty.compareTo(BigDecimal.ZERO) != 0) {
                looseQtyInput.clearFocus();
                BigDecimal newQty = ValueHelper.parseDecimal(looseQtyInput).subtract(BigDecimal.ONE);
                BigDecimal clamped = newQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : newQty;
                looseQtyInput.setText(formatDecimal(clamped));
                UiHelper.focusEditText(looseQtyInput,false);
                commitQuantities();
            }
        }
    }

    public final void updatePriceEnabled() {
        // A zero price factor always locks price and amount; otherwise SFTHNXGJG 0 follows
        // UserSession.isLocked, 1 unlocks, and any other value locks.
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            setDJEnable(false);
            return;
        }
        boolean clearPriceEnabled = false;
        // Requires currentRow, so this runs only after a row has been attached.
        int sfthnxgj = currentRow.getInt(currentRow.table.getFieldIndex("SFTHNXGJG"));
        switch (sfthnxgj) {
            case 0:
                clearPriceEnabled = UserSession.isLocked;
                break;
            case 1:
                clearPriceEnabled = true;
                break;
            default:
                break;
        }
        setDJEnable(clearPriceEnabled);
    }

    public void openDetailDialog() {
        // Opens the product image page with an embedded sales entry fragment that shares this
        // row's product, customer, sale types and template row, and holds this view through a
        // WeakReference.
        final ProductImageFragment2 pif = ProductImageFragment2.newInstance();
        pif.product = getProduct();
        getXSLX();
        pif.dataManager = getKhda();
        final SaleEntryFragment3 wcf = SaleEntryFragment3.newInstance2(feedback, getProductOperator());
        wcf.product = getProduct();
        wcf.customerInfo = getKhda();
        wcf.priceSchemeList = getXSLX();
        wcf.templateRecord = currentRow3;
        // Unboxes the "RowIndex" extra set by bindItem; calling this before bindItem has run would
        // fail on a null value.
        wcf.rowIndex = (Integer) wcf.templateRecord.getExtra("RowIndex");
        wcf.parentRef = new WeakReference<>(this);
        wcf.consignmentType = orderSaleType;
        wcf.saveCallback = onAddNewRowListener;
        wcf.readOnly = enabled;
        pif.salesFragment = wcf;
        pif.imageListener = wcf;
        feedback.pushFragment(pif, false);
    }

    public void showPriceDialog() {
        // Seeds the dialog with the current level; a selection is handed to applyPriceScheme.
        final BasePriceDialog dialog = BasePriceDialog.newInstance(getProduct(), getKhda());
        PriceInfo info = new PriceInfo();
        info.priceType = priceLevel3;
        dialog.priceParams = info;
        dialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                applyPriceScheme(SaleItemRowView.this, row);
            }
        };
        dialog.show(feedback.getSupportFragmentManager(), "priceDialog");
    }

    public static void applyPriceScheme(SaleItemRowView view, Row row) {
        // Without the isLocked flag only orders with orderSaleType 1 may pick a price scheme.
        if (!UserSession.isLocked) {
            if (view.orderSaleType != 1) {
                UiHelper.showMessage(view.feedback, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                return;
            }
        }
        // Sale types 1202 to 1208 always refuse a chosen price; 1209 refuses it except when
        // orderSaleType is 1.
        if (view.saleType.id == 1202
                || view.saleType.id == 1203
                || view.saleType.id == 1204
                ||view.saleType.id == 1205
                || view.saleType.id == 1206
                || view.saleType.id == 1207
                || view.saleType.id == 1208
                || (view.saleType.id == 1209 && view.orderSaleType != 1)) {
            UiHelper.showMessage(view.feedback, "非正常销售时，不能给产品指定单价。", new Object[0]);
            return;
        }
        if (row != null && !row.getBoolean("isReadOnly")) {
            // A "更多..." entry opens a 300×400 dp list of history prices; a pick there applies its
            // "dj" at level 10.
            if (ValueHelper.fieldEquals(row.table,"smallPrice", row, "更多...")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(view.feedback);
                PriceOption option = new PriceOption();
                option.id = UserSession.userId;
                final PriceListView priceList = HistoryPriceListView.create(view.feedback, view.product, view.getKhda(), option, 304);
                priceList.setOnPriceItemClickedListener(item -> view.onHistoryPriceClicked(10, item));
                builder.setView(priceList);
                view.priceDialog = builder.create();
                view.priceDialog.show();
                view.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
            } else if (ValueHelper.fieldEquals(row.table,"bigPrice",row,"--")) {
                int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
                if (jgjb == 2) {
                    UiHelper.showMessage(view.feedback, "客户不能使用此价格方案。", new Object[0]);
                } else if (jgjb == 4) {
                    UiHelper.showMessage(view.feedback, "客户不能使用此特价方案。", new Object[0]);
                }
            } else {
                // A normal entry applies its price and level directly.
                BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
                int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
                view.applyUnitPrice(price,jgjb);
            }
        }
    }

    public void onHistoryPriceClicked(int jgjb, Row item) {
        // Dismisses the dialog before applying the picked price; a null pick only closes it.
        priceDialog.dismiss();
        if (item != null) {
            applyUnitPrice(item.getDecimal(item.table.getFieldIndex("dj"), -1), jgjb);
        }
    }

    public void setReturnWarehouse(UUID warehouseId) {
        // Stores the chosen warehouse in ckckid, copies that field to the edit copy and relabels
        // it with the "换入" prefix.
        Row row = currentRow;
        String warehouseIdString = warehouseId.toString();
        row.values[row.table.getFieldIndex("ckckid")] = warehouseIdString;
        copyEditFields(currentRow, new String[]{"ckckid"});
        Warehouse warehouse = Warehouse.loadById(warehouseId);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("换入"), warehouse.warehouseName, warehouseView);
    }

    public void onProduceDateSet(Calendar calendar, DatePicker picker, int year, int month, int day) {
        // Writes the picked date into the input and into the row's ProduceDate, then copies that
        // field to the edit copy.
        calendar.set(year, month, day);
        produceDateInput.setText(DateUtils.formatDate(calendar.getTime()));
        Row row = currentRow;
        String produceDate = produceDateInput.getText().toString();
        row.values[row.table.getFieldIndex("ProduceDate")] = produceDate;
        copyEditFields(currentRow, new String[]{"ProduceDate"});
    }

    public void showWarehouseDialog(WarehouseListener listener) {
        // Only opens while isDownloadBusy and no customer is selected; otherwise a toast explains
        // why.
        if (!UserSession.isDownloadBusy) {
            UiHelper.showToastById(R.string.qyxnkthrkts);
            return;
        }
        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiHelper.showToastById(R.string.htzdthrkckts);
            return;
        }
        // "正常库" is always offered; the other two appear only when the salesman or division has a
        // bound warehouse.
        final ArrayList<String> inWarehouseList = new ArrayList<>();
        inWarehouseList.add("正常库");
        if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
            inWarehouseList.add("处理库");
        }
        if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
            inWarehouseList.add("退货库");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item2, inWarehouseList);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            dialog.dismiss();
            String warehouseName = adapter.getItem(which);
            if (warehouseName == null) {
                return;
            }
            UUID warehouseId;
            // Names map to session ids the same way as in getTHHCKDA: salesman, division, and
            // company for anything else.
            switch (warehouseName) {
                case "处理库":
                    warehouseId = UserSession.salesmanId;
                    break;
                case "退货库":
                    warehouseId = UserSession.divisionId;
                    break;
                default:
                    warehouseId = UserSession.companyId;
                    break;
            }
            if (listener != null) {
                listener.onWarehouseSelected(warehouseId);
            }
        };
        ListDialog dialog = new ListDialog(getContext());
        dialog.titleText = "选择退货入库仓库";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.clickListener = dialogClickListener;
        dialog.listAdapter = adapter;
        dialog.show();
    }

    public final void updateSaleTypeLabel() {
        // Requires saleType to be set, which setXSLX always does, including its placeholder.
        saleTypeView.setText(saleType.name);
        saleTypeView.setVisibility(View.VISIBLE);
    }

    public void showUnitSelector() {
        // With one sale type or none there is nothing to choose, so no dialog opens.
        if (getXSLX().getRowCount() <= 1) {
            return;
        }
        BigDecimal price = BigDecimal.ZERO;
        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table del = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (del != null && del.getRowCount() > 0) {
                price = del.getRow(0).getDecimal(del.getRow(0).table.getFieldIndex("dj"), -1);
            }
        }
        // The reference price is the brand "dj" when enabled and nonzero, else the customer base
        // price, then scaled to the displayed unit before being passed to the picker.
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            HashMap<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
            price = (BigDecimal) map.get("price");
        }
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        args.putString("unitName",unitSelectView.getText().toString());
        if (unitMode == 0) {
            price = price.multiply(bigToSmallRate);
        } else if (unitMode == 1 && convertRate.compareTo(BigDecimal.ZERO) > 0) {
            price = price.multiply(convertRate);
        }
        args.putString("price", price.toPlainString());
        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = getXSLX();
        // Choosing an entry calls setXSLX, which queues a reprice for the new sale type.
        dialog.showWithCallback(feedback.getSupportFragmentManager(), row -> setXSLX(row.getInt(row.table.getFieldIndex("id"))));
    }

    public void showUnitDialog() {
        // Builds one entry per unit, big first, then middle if named, then small; the list
        // collapses to the big unit when big and small names match, and the chosen index becomes
        // unitMode.
        List<String> titles = new ArrayList<>();
        List<String> unitNames = titles;
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"),bigUnitName,titles);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!middleUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"),middleUnitName,titles);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"),smallUnitName,titles);
        }
        List<String> descriptions = new ArrayList<>();
        // Each entry shows the unit price converted to that unit: index 0 times bigToSmallRate,
        // the middle entry times convertRate, the small entry unchanged.
        for (int i = 0; i < titles.size(); i++) {
            String price = "0";
            BigDecimal unitPrice = this.unitPrice;
            if (i == 0) {
                price = formatScale(unitPrice.multiply(bigToSmallRate),2, price);
            } else if (i != 1 || titles.size() != 3) {
                price = formatDecimalWithDefault(unitPrice,price);
            } else {
                price = formatScale(unitPrice.multiply(convertRate),2, price);
            }
            String text = ValueHelper.newBuilder(price).append(titles.get(i)).toString();
            descriptions.add(text);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                R.layout.simple_spinner_item2, descriptions);
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            // unitNames is the same list as titles, so `which` selects the "元/" label that is
            // shown.
            String currentUnit = unitSelectView.getText().toString();
            if (!currentUnit.equals(unitNames.get(which))) {
                String newUnit = unitNames.get(which);
                // If priceInput has focus, focus moves to amountInput while the price text is
                // replaced, so onPriceChanged does not reread the converted text as a new price;
                // focus is then returned.
                boolean selected = priceInput.hasFocus();
                if (selected) {
                    amountInput.requestFocus();
                }
                priceInput.setText(multiplyAmount(unitPrice, which, bigToSmallRate, convertRate));
                if (selected) {
                    priceInput.requestFocus();
                }
                unitSelectView.setText(newUnit);
                unitMode = which;
            }
        };
        ListDialog dialog = new ListDialog(getContext());
        dialog.titleText = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.clickListener = dialogClickListener;
        dialog.listAdapter = adapter;
        dialog.show();
    }

    public final void updateQtyEnabled() {
        // With priceLevel 0 all three inputs are open; otherwise only the input for the unit in
        // use stays enabled.
        bigQtyInput.setEnabled(priceLevel == 1 || priceLevel == 0);
        smallQtyInput.setEnabled(priceLevel == 2 || priceLevel == 0);
        looseQtyInput.setEnabled(priceLevel == 3 || priceLevel == 0);
    }

    public final void applyUnitPrice(BigDecimal price,int jgjb) {
        EditText priceEdit;
        BigDecimal amount;
        // Shows the picked price in the current unit: level 3 uses the price as given, any other
        // level multiplies by the sale type's price factor, e.g. price 2, factor 0.5, big rate 12
        // shows 12.00.
        if (unitMode == 0) {
            priceEdit = priceInput;
            BigDecimal unitPrice = price.multiply(bigToSmallRate);
            if(jgjb!=3){
                unitPrice=unitPrice.multiply(saleType.price);
            }
            amount = unitPrice.setScale(2, RoundingMode.HALF_UP);
        } else if (!middleUnitName.equals("") && convertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            priceEdit = priceInput;
            BigDecimal unitPrice = price.multiply(convertRate);
            if(jgjb!=3){
                amount=unitPrice.multiply(saleType.price);
            }
            else{
                amount = unitPrice.setScale(2, RoundingMode.HALF_UP);
            }
        } else {
            priceEdit = priceInput;
            if(jgjb==3){
                amount = price.setScale(2, RoundingMode.HALF_UP);
            }
            else {
                BigDecimal unitPrice = price.multiply(saleType.price);
                amount = unitPrice.setScale(2, RoundingMode.HALF_UP);
            }
        }
        ValueHelper.setDecimalText(amount, priceEdit);
        //根据新单价重新计算合计金额
        if(jgjb!=3) {
            unitPrice = price.multiply(saleType.price);
        }
        else{
            unitPrice = price ;

        }
        unitPrice=unitPrice.setScale(8,RoundingMode.HALF_UP);
        // Amount and row values update only when some quantity is positive; e.g. unit price 1.00
        // over 10 loose units gives 10.00.
        if (bigQty.doubleValue() + looseQty.doubleValue() + smallQty.doubleValue() > 0) {
            BigDecimal looseQty2 = bigQty.multiply(bigToSmallRate).add(looseQty);
            looseQty2 = looseQty2.add(smallQty.multiply(convertRate));
            BigDecimal total = unitPrice.multiply(looseQty2).setScale(2, RoundingMode.HALF_UP);
            amountInput.setText(formatDecimal(total));
            currentRow.setDecimal("Price", unitPrice);
            currentRow.setDecimal("Amount", total);
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
        }
        // The level is recorded last, so it is written to the row even when no amount was
        // recalculated.
        setPriceLevel(jgjb);
    }

    public static SaleItemRowView create(Context context) {
        // The context must be a MainActivity, since it is cast to one; the new view is set up by
        // calling onFinishInflate directly.
        SaleItemRowView result = new EditableProductRow(context, null, R.attr.list_item_upload_data);
        // The inputs must be bound by onFinishInflate before they are registered with the activity
        // and given the touch listener below.
        result.onFinishInflate();
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.attachInputField(result.bigQtyInput);
        mainActivity.attachInputField(result.looseQtyInput);
        mainActivity.attachInputField(result.smallQtyInput);
        mainActivity.attachInputField(result.priceInput);
        mainActivity.attachInputField(result.amountInput);
        result.feedback = mainActivity;
        result.priceInput.setOnTouchListener(result.touchListener);
        result.amountInput.setOnTouchListener(result.touchListener);
        result.bigQtyInput.setOnTouchListener(result.touchListener);
        result.smallQtyInput.setOnTouchListener(result.touchListener);
        result.looseQtyInput.setOnTouchListener(result.touchListener);
        return result;
    }


    /**
     * Receives the warehouse id chosen in showWarehouseDialog.
     */
    public interface WarehouseListener {
        void onWarehouseSelected(UUID warehouseId);
    }
}
