/*
 * Edits one product line of a sale order, keeping three unit quantity fields, three per-unit price
 * fields and a total amount field in step, checking them against stock and price limits, and
 * writing them into a Row. Input arrives through onDelayedTextChanged or the step buttons. Each
 * accepted change updates the cached prices or quantities, recomputes the amount with
 * recalcAmount, refreshes the summaries and ends in syncCurrentRow, which copies the values into
 * currentRow through fillOrderParams or clears it. Price scheme and sale type choices come from
 * dialogs, and a chosen price is posted to MainThreadHandler, which applies it on the main looper.
 * stockItem, productInfo, priceInfo, templateRow and the view fields are dereferenced throughout,
 * so they must be set before these methods run.
 */
package app.sale.fragment;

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

import app.customer.ui.ProductImageFragment2;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sale.fragment2.EntryHandler;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleDetailView;
import app.ui.list.SaleRowEditor4;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

/**
 * Quantities are converted to the smallest unit throughout: a big unit counts as
 * stockItem.conversionRate of them and a middle unit as stockItem.midUnitRatio, as the totals in
 * fillOrderParams and recalcAmount show.
 */
public class SaleItemEditor extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    public TextView productNameText;
    public TextView stockText;
    public LinearLayout bigUnitLayout, smallUnitLayout;
    public TextView bigUnitText, smallUnitText, xUnitText;
    public TextView bigUnitLabel, smallUnitLabel, xUnitLabel;
    public TextView bigPriceLabel, smallPriceLabel;
    public EditTextDelayOnChanged bigPriceField, smallPriceField, xPriceField, amountField;
    public EditTextDelayOnChanged bigQuantityField, smallQuantityField, xQuantityField;
    public Button ddwAddButton, ddwSubButton, zdwAddButton, smallSubButton, xAddButton, xSubButton;
    public TextView priceSchemeText;
    public TextView totalAmountText;
    public LinearLayout dateLayout;
    public LinearLayout detailLayout;
    public ConstraintLayout detailPanel;
    public ImageView expandArrow;
    public ConstraintLayout collapsedPanel;
    public EditText produceDateField;
    public EditText remarkField;
    public TextView errorText;
    public Animation expandAnim;
    public Animation collapseAnim;
    public StatisticsQuantityView bigUnitSummary;
    public StatisticsQuantityView smallUnitSummary;
    public EditText exchangeField;
    /**
     * bigUnitPrice holds the price per smallest unit: setUnitPrices writes it to xPriceField and
     * fillOrderParams multiplies it by the smallest-unit total. bigUnitPriceBase and
     * smallUnitPrice are that price scaled to a big unit and a middle unit, and the price handlers
     * compare typed text against them to ignore unchanged entries.
     */
    public BigDecimal bigUnitPrice = BigDecimal.ZERO, bigUnitPriceBase= BigDecimal.ZERO,  smallUnitPrice= BigDecimal.ZERO;
    /**
     * Last accepted quantity per unit; the quantity handlers restore a field from these when stock
     * refuses an entry, and the middle and smallest handlers stop early when the parsed value
     * equals them.
     */
    public BigDecimal bigUnitQuantity = BigDecimal.ZERO, smallUnitQuantity= BigDecimal.ZERO, xUnitQuantity= BigDecimal.ZERO;
    
    /**
     * Page gate: the stock check runs first, then the price stored on the row is checked against
     * the limits, but a price outside them blocks only when the line has a positive unit count.
     * With no current row only the stock check applies.
     */
    @Override
    public boolean isPageReady() {
        if(!checkStockAvailable(calcTotalUnits())){
            return false;
        }
        if(currentRow!=null){
            BigDecimal uPrice = currentRow.getDecimal(currentRow.table.getFieldIndex("price"),-1);
            if(!isPriceValid(uPrice)){
                if(calcTotalUnits()> 0){
                    UiHelper.showToast("单价不正确请调整！");
                    return false;
                }
            }
        }
        return  true;
    }
    /**
     * Products with a non-zero sortOrder skip the limits. A limit applies only when it is above
     * zero, and a price beyond it fails only for price types 1, 3 and 7 (7 is the type this editor
     * sets whenever a price is typed); other types pass and clear the error text. Example:
     * minPrice 2.00, price 1.80 and type 7 show the minimum warning and return false.
     */
    public boolean isPriceValid(BigDecimal price) {
        ProductInfo product = stockItem;
        if(product.sortOrder != 0 )
        {
            return true;
        }
        BigDecimal minPrice = product.minPrice;
        BigDecimal maxPrice = product.maxPrice;
        if(minPrice.doubleValue() > 0 && price.compareTo(minPrice) < 0) {
            if(priceInfo.priceType == 1
                    || priceInfo.priceType == 3
                    || priceInfo.priceType == 7
            ) {
                showPriceWarning(minPrice, 0);
                return false;
            }
        }
        if(maxPrice.doubleValue() > 0) {
            if(price.compareTo(maxPrice) > 0) {
                if(priceInfo.priceType == 1
                        || priceInfo.priceType == 3
                        || priceInfo.priceType == 7
                ) {
                    showPriceWarning(maxPrice, 1);
                    return false;
                }
            }
        }
        hideError();
        return true;
    }
    /**
     * qua is a count of smallest units. Items with a non-zero sortOrder skip every check, and zero
     * only clears the error. The zero-price rule blocks a count that reaches maxUnitCount while
     * the unit price is zero, unless the sale type's price ratio is also zero; because
     * maxUnitCount starts at 0, any positive count qualifies until a quantity is first accepted.
     * The final decision comes from stockValidator.recordEntry, given the row, product id, the
     * template's produce date and the count.
     */
    public final boolean checkStockAvailable(int qua){
        if(stockItem.sortOrder != 0 )
        {
            return  true;
        }
        if(qua == 0){
            hideError();
            return true;
        }
        if(qua >= maxUnitCount && bigUnitPrice.compareTo(BigDecimal.ZERO)==0 ){
            if(productInfo.price.compareTo(BigDecimal.ZERO)!=0){
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
        }
        if(stockValidator.recordEntry(currentRow, stockItem.productId, templateRow.getDate(templateRow.table.getFieldIndex("producedate")), qua)) {
            hideError();
            return true;
        }
        // A refusal shows both a toast and the inline error; callers then keep or restore the
        // previous field text.
        UiHelper.showToast("出库超出库存数量！");
        showError("库存不足！");
        return false;
    }

    /**
     * When true, entering a quantity in one unit locks the other quantity fields through
     * currentEditingIndex and updateFieldEnable.
     */
    public boolean readOnlyMode = false;
    /**
     * 0 leaves all three quantity fields editable, while 1, 2 or 3 leaves only the big, middle or
     * smallest unit field editable; fillOrderParams also stores it as xsdwlx.
     */
    public int editableUnit = 0;
    /**
     * With all three quantities zero the line counts as deleted, and an existing row gets rowid
     * "0". If that row's RowIndex is above rowCount, it is also blanked by clearRow and handed to
     * stockValidator.applyBoth before returning. Otherwise an existing row is refilled. An empty
     * editor with no row does nothing, while a non-empty one clones templateRow, numbers it
     * rowCount + 1 and becomes currentRow. Example: with rowCount 4 a new line gets RowIndex 5, so
     * zeroing it later takes the clearing branch.
     */
    public final void syncCurrentRow() {

        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
        BigDecimal xQty = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
        boolean isDeleted = (bigQty.compareTo(BigDecimal.ZERO) == 0
                && smallQty.compareTo(BigDecimal.ZERO) == 0
                && xQty.compareTo(BigDecimal.ZERO) == 0);
        if(currentRow != null) {
            if (isDeleted) {
                currentRow.values[currentRow.table.getFieldIndex("rowid")]="0";
                if ((int) currentRow.getExtra("RowIndex") > rowCount) {
                    Row tmp = currentRow;
                    clearRow(tmp);
                    clearRow(null);
                    stockValidator.applyBoth(tmp, null);
                    return;
                }
            }
            fillOrderParams(currentRow);
        } else  {
            if (isDeleted){
                return;
            }
            Row tmp = templateRow.table.copyRow(templateRow);
            tmp.extras.put("RowIndex", rowCount + 1);
            fillOrderParams(tmp);
            currentRow=tmp;
        }
    }

    /**
     * Outside readOnlyMode this always returns 0. In readOnlyMode it returns 1, 2 or 3 for the
     * first of the big, middle and smallest quantities that is above zero, checked in that order,
     * or 0 when none is; the result feeds editableUnit.
     */
    public final int currentEditingIndex() {
        int alter = 0;
        if (this.readOnlyMode) {
            if (ValueHelper.parseChangedDouble(this.bigQuantityField) > 0.0D) {
                alter = 1;
            } else if (ValueHelper.parseChangedDouble(this.smallQuantityField) > 0.0D) {
                alter = 2;
            } else if (ValueHelper.parseEditInt(this.xQuantityField) > 0) {
                alter = 3;
            }
        }

        return alter;
    }

    /**
     * Example: editableUnit 2 enables only smallQuantityField, and 0 enables all three.
     */
    public final void updateFieldEnable() {
        this.bigQuantityField.setEnabled(this.editableUnit == 1 || this.editableUnit == 0);
        this.smallQuantityField.setEnabled(this.editableUnit == 2 || this.editableUnit == 0);
        this.xQuantityField.setEnabled(this.editableUnit == 3 || this.editableUnit == 0);
    }
    /**
     * Gives the same count as calcTotalUnits but from quantities passed in, so the step buttons
     * can test a proposed value before writing it. The big quantity is scaled by conversionRate,
     * then ValueHelper.sumDecimalsToInt combines it with the middle quantity, midUnitRatio and the
     * smallest quantity into an int.
     */
    public final int calcUnits(BigDecimal bigQty, BigDecimal smallQty, BigDecimal xQty) {
        BigDecimal bigBase = bigQty.multiply(stockItem.conversionRate);
        return ValueHelper.sumDecimalsToInt(smallQty,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, "")),
                bigBase, xQty);
    }
    /**
     * Writes the editor into order: the sale type id, the per-unit quantities (dsl through
     * storeDecimalField, then zsl and xsl), the smallest-unit total as quantity, price type, unit
     * price, rounded amount, jf, produce date, remark, consignment type and editableUnit. It then
     * reports the row to rowUpdater with the template's index in its table.
     */
    public final void fillOrderParams(Row order) {
        order.setInt("saleType", productInfo.id);
        BigDecimal bigQty = ValueHelper.parseChangedDecimal(this.bigQuantityField);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(this.smallQuantityField);
        BigDecimal xQty = ValueHelper.storeDecimalField(this.xQuantityField, order, "dsl", bigQty);
        order.setDecimal("zsl", smallQty);
        order.setDecimal("xsl", xQty);
        // Base total = big × conversionRate + middle × midUnitRatio (added only when middle is
        // positive) + smallest. With rate 12, ratio 6 and quantities 2, 1 and 3 this is 24 + 6 + 3
        // = 33.
        BigDecimal total = bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), stockItem.conversionRate, "")));
        if (smallQty.compareTo(BigDecimal.ZERO) > 0) {
            total = total.add(smallQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, ""))));
        }

        total = total.add(xQty);
        // The amount is the per-unit price times the base total, rounded half-up to cents: 1.5 ×
        // 33 = 49.50.
        BigDecimal totalF = bigUnitPrice.multiply(total);
        totalF = totalF.setScale(2, BigDecimal.ROUND_HALF_UP);
        order.setDecimal("quantity", total);
        order.setInt("jgjb", priceInfo.priceType);
        order.setDecimal("price", bigUnitPrice);
        order.setDecimal("amount", totalF);
        BigDecimal jfDecimal = BigDecimal.ZERO;
        //只在时间范围内且单价不为0时计积分
        if (UserSession.isInDateRange() && bigUnitPrice.compareTo(BigDecimal.ZERO) != 0) {
            // jf comes from ValueHelper.roundDecimalSum, given amountRate, the rounded amount and
            // salesRate scaled by the base total.
            BigDecimal costDecimal = stockItem.salesRate.multiply(total);
            jfDecimal = ValueHelper.roundDecimalSum(
                    stockItem.amountRate,
                    totalF,
                    costDecimal);
        }
        // toPlainString keeps exponent notation out of the stored text.
        order.values[order.table.getFieldIndex("jf")] = jfDecimal.toPlainString();
        boolean dateIsDefault = this.produceDateField.getText().toString().isEmpty( );
        String produceDateStr = this.produceDateField.getText().toString();
        // The produce date goes in as typed, so an empty field stores an empty string.
        order.values[order.table.getFieldIndex("dyyscrq")] = produceDateStr;
        String orderRemark = remarkField.getText().toString();
        order.values[order.table.getFieldIndex("bz")] = orderRemark;
        order.setInt("ConsignmentType",consignmentType);
        order.setInt("xsdwlx",editableUnit);
        rowUpdater.onRowAdded(order, templateRow.table.rows.indexOf(templateRow));
    }

    /**
     * value is the price per smallest unit. It is scaled to a middle unit (midUnitRatio) and a big
     * unit (conversionRate) and written to the three price fields, except the field whose view id
     * equals alter, so the field being typed in is not overwritten. Example: 0.5 with ratio 6 and
     * rate 12 gives 3 and 6. Passing 0 as alter refreshes all three, and a zero value blanks them
     * instead of showing 0.
     */
    public final void setUnitPrices(BigDecimal value, int alter) {
        BigDecimal newValue1 = value.multiply(stockItem.conversionRate);
        BigDecimal newValue0 = value.multiply(new BigDecimal(stockItem.midUnitRatio));
        bigUnitPriceBase = newValue1;
        smallUnitPrice = newValue0;
        bigUnitPrice = value;
        if (value.compareTo(BigDecimal.ZERO) != 0) {
            if (xPriceField.getId() != alter) {
                ValueHelper.setChangedScaled(value, 8, 4, xPriceField);
            }
            if (smallPriceField.getId() != alter) {
                ValueHelper.setChangedScaled(newValue0, 8, 4, smallPriceField);
            }
            if (bigPriceField.getId() != alter) {
                ValueHelper.setChangedScaled(newValue1, 2, 4, bigPriceField);
            }
        } else {
            if (xPriceField.getId() != alter) {
                xPriceField.setText("");
            }
            if (smallPriceField.getId() != alter) {
                smallPriceField.setText("");
            }
            if (bigPriceField.getId() != alter) {
                bigPriceField.setText("");
            }
        }
    }

    /**
     * Smallest-unit count saved by the last accepted quantity edit; checkStockAvailable compares
     * against it for the zero-price rule.
     */
    public int maxUnitCount = 0;
    /**
     * Copies the three quantities into both summary views. A unit with an empty name shows blank,
     * and a named unit whose field is empty shows 0. The total label falls back to 0元 when the
     * amount field is blank.
     */
    public final void refreshQuantityViews() {
        String bq = "", mq = "", xq = "";
        if (!stockItem.bigUnitName.isEmpty()) {
            bq = ValueHelper.formatChangedDecimal(bigQuantityField);
            if (bq.isEmpty()) {
                bq = "0";
            }
        }
        if (!stockItem.midUnitName.isEmpty()) {
            mq = ValueHelper.formatChangedDecimal(smallQuantityField);
            if (mq.isEmpty()) {
                mq = "0";
            }
        }
        if (!stockItem.smallUnit.isEmpty()) {
            xq = ValueHelper.formatChangedDecimal(xQuantityField);
            if (xq.isEmpty()) {
                xq = "0";
            }
        }
        bigUnitSummary.bigQuantityText.setText(bq);
        bigUnitSummary.midQuantityText.setText(mq);
        bigUnitSummary.smallQuantityText.setText(xq);

        smallUnitSummary.bigQuantityText.setText(bq);
        smallUnitSummary.midQuantityText.setText(mq);
        smallUnitSummary.smallQuantityText.setText(xq);
        totalAmountText.setText(ValueHelper.editIsBlank(amountField) ? "0元" : ValueHelper.appendEditText(amountField, new StringBuilder(), "元"));
    }

    /**
     * Bound to the main looper and holding the editor weakly, so a queued price choice runs on the
     * UI thread and is dropped once the editor is gone. Message 0 carries jgjb and price; it sets
     * priceInfo, runs applyPriceInfo, updates the scheme label and syncs the row.
     */
    public static class MainThreadHandler extends android.os.Handler {
        public WeakReference<SaleItemEditor> activityRef = null;
        public MainThreadHandler(SaleItemEditor a) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<SaleItemEditor>(a);
        }

        @Override
        public void handleMessage(Message msg) {
            if(activityRef == null) {
                return;
            }
            SaleItemEditor activity = activityRef.get();
            if(activity == null) {
                return;
            }

            super.handleMessage(msg);
            if(msg.what == 0){
                Bundle bd=msg.getData();
                activity.priceInfo.priceType = bd.getInt("jgjb");
                // The double passes through its string form, so 1.5 becomes exactly 1.5 rather
                // than the binary expansion that new BigDecimal(double) would keep.
                activity.priceInfo.priceValue = new BigDecimal(""+bd.getDouble("price"));
                activity.applyPriceInfo(activity.priceInfo);
                activity.priceSchemeText.setText(activity.priceInfo.getPriceTypeName());

                activity.syncCurrentRow();
            }

        }
    }

    /**
     * Current sale type: its id is stored as saleType on the row, and its price is a ratio applied
     * to the scheme price in applyPriceInfo.
     */
    public SaleType productInfo;
    /**
     * Number of rows already in the order; a new line gets RowIndex rowCount + 1, and
     * syncCurrentRow compares against it to choose the clearing branch.
     */
    public int rowCount = 0;
    public int consignmentType = 0;
    /**
     * Created with the fragment, so price picks posted from the dialog always have a handler.
     */
    public Handler mainHandler = new MainThreadHandler(this);
    public WeakReference<SaleRowEditor4> orderHostRef = null;
    
    /**
     * Records each proposed quantity and decides whether stock covers it; newInstance7 sets it.
     */
    public EntryHandler stockValidator = null;

    public LinearLayout stockLayout;


    /**
     * Last amount written by recalcAmount or accepted from the amount field; it is restored when a
     * zero amount is refused.
     */
    public BigDecimal lastAmount = BigDecimal.ZERO;


    /**
     * Notified by fillOrderParams each time a row is filled.
     */
    public SaleDetailView.AddNewRowListener rowUpdater = null;

    /**
     * Sale types offered by showSaleTypePicker.
     */
    public Table saleTypeList = null;

    
    /**
     * Product being sold, which supplies unit names, conversion factors, price limits and rates;
     * priceSchemeSource is the customer passed to resolvePrice.
     */
    public ProductInfo stockItem = null;
    public Customer priceSchemeSource = null;

    /**
     * currentRow is the order row being edited and stays null until a non-zero quantity creates it
     * from templateRow. templateRow supplies the table, the produce date for the stock check and
     * the index passed to rowUpdater.
     */
    public Row currentRow = null;
    public Row previousRow = null;
    public Row templateRow = null;

    /**
     * Current price type and per-unit scheme value; manual price or amount edits set the type to
     * 7.
     */
    public PriceInfo priceInfo = null;

    /**
     * Returns a SaleOrderItemFragment typed as this class, with the host activity and stock
     * validator set.
     */
    public static SaleItemEditor newInstance7(MainActivity activity, EntryHandler stockValidator) {
        SaleItemEditor fragment = new SaleOrderItemFragment();
        fragment.activity = activity;
        fragment.stockValidator = stockValidator;
        return fragment;
    }

   
    
    public final void showExchangeLabel(Warehouse warehouse) {
        String text = ValueHelper.newBuilder("换入").append(warehouse.warehouseName).toString();
        exchangeField.setText(text);
    }
    
    /**
     * Loads the warehouse and shows its label. When a row exists, the warehouse id also goes into
     * its ckckid field; with no current row only the label changes.
     */
    public void onWarehouseChanged(UUID id) {
        Warehouse warehouse = Warehouse.loadById(id);
        
        showExchangeLabel(warehouse);
        if(currentRow != null) {
            currentRow.values[currentRow.table.getFieldIndex("ckckid")] = id.toString();
        }
    }
    
    /**
     * Dispatches delayed text changes by view id. Each branch first checks hasFocus, so text
     * written by code into fields without focus is ignored. Price branches turn the entry into a
     * smallest-unit price, refresh the other fields, set price type 7 and sync. Quantity branches
     * check stock first and restore the previous value on failure.
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        BigDecimal ddwQuantity, ddwUnitPrice;
        switch (editText.getId()) {
            // Big price typed: divided by conversionRate to 8 places, so 6 at rate 12 gives 0.5.
            // Equality with bigUnitPriceBase means nothing changed.
            case R.id.txtddj:
                if(bigPriceField.hasFocus()) {
                    BigDecimal changedPrice = ConvertUtils.toBigDecimalOrZero(bigPriceField.getText());
                    BigDecimal priceFCQ = changedPrice.divide(stockItem.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                    if(bigUnitPriceBase.compareTo(changedPrice) != 0) {
                        setUnitPrices(priceFCQ, R.id.txtddj);
                        recalcAmount();
                        priceInfo.priceValue=priceFCQ;
                        priceInfo.priceType=7;
                        showPriceScheme(priceInfo);
                        isPriceValid(priceFCQ);
                        syncCurrentRow();
                    }
                }
                break;
            // Smallest-unit price typed: parsed by parseEditDecimalScaled, used directly and
            // compared with bigUnitPrice.
            case R.id.txtxdj:

                if(xPriceField.hasFocus()) {
                    BigDecimal changedPrice = ValueHelper.parseEditDecimalScaled(xPriceField, 8, 4);
                    if(bigUnitPrice.compareTo(changedPrice) != 0) {
                        setUnitPrices(changedPrice, R.id.txtxdj);
                        recalcAmount();
                        priceInfo.priceValue=changedPrice;
                        priceInfo.priceType=7;
                        showPriceScheme(priceInfo);
                        isPriceValid(changedPrice);
                        syncCurrentRow();
                    }
                }
                break;
            // Middle price typed: divided by midUnitRatio, so 3 at ratio 6 gives 0.5, and compared
            // with smallUnitPrice.
            case R.id.txtzdj:
                BigDecimal changedPrice = null;
                if(smallPriceField.hasFocus()) {
                    changedPrice = ConvertUtils.toBigDecimalOrZero(smallPriceField.getText());
                    BigDecimal priceFCZ = changedPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                    if(smallUnitPrice.compareTo(changedPrice) != 0) {
                        setUnitPrices(priceFCZ, R.id.txtzdj);
                        recalcAmount();
                        priceInfo.priceValue=priceFCZ;
                        priceInfo.priceType=7;
                        showPriceScheme(priceInfo);
                        isPriceValid(priceFCZ);
                        syncCurrentRow();
                    }
                }
                break;
            // Amount typed: the unit price is derived backwards from it. Entry is refused while
            // all cached quantities are zero, and a zero amount is refused, with lastAmount
            // restored, unless the sale type ratio is zero.
            case R.id.txtzje:
                BigDecimal totalF= null;
                if(amountField.hasFocus()) {
                    if (bigUnitQuantity.compareTo(BigDecimal.ZERO) == 0
                            && smallUnitQuantity.compareTo(BigDecimal.ZERO) == 0
                            && xUnitQuantity.compareTo(BigDecimal.ZERO) == 0 ) {
                        lastAmount= BigDecimal.ZERO;
                        amountField.setText("");
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }
                    totalF= ValueHelper.parseChangedDecimal(amountField);

                    if(productInfo.price.compareTo(BigDecimal.ZERO)!=0 &&  totalF.compareTo(BigDecimal.ZERO)==0)
                    {
                        amountField.setText(UiHelper.formatAmount(lastAmount));
                        UiHelper.showToast("金额不能为0。");
                        return;
                    }
                    BigDecimal bigQty = ValueHelper.parseChangedDecimal(bigQuantityField).multiply(stockItem.conversionRate);
                    BigDecimal quantity = ValueHelper.parseChangedDecimal(smallQuantityField).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, "")));
                    BigDecimal xQty = ValueHelper.parseChangedDecimal(xQuantityField);
                    // This second zero check reads the field text rather than the cached
                    // quantities and guards the division below.
                    if (bigQty.add(quantity).add(xQty).compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }
                    // Example: 49.50 over 33 base units gives 1.50000000 per unit. alter 0
                    // refreshes all three price fields, and recalcAmount is not called, so the
                    // typed amount stays as entered.
                    BigDecimal priceFCZ = totalF.divide(bigQty.add(quantity).add(xQty), 8, BigDecimal.ROUND_HALF_UP);
                    setUnitPrices(priceFCZ, 0);
                    priceInfo.priceValue=priceFCZ;
                    priceInfo.priceType=7;
                    showPriceScheme(priceInfo);
                    isPriceValid(priceFCZ);
                    lastAmount=totalF;
                    syncCurrentRow();
                }
                break;
            // Big quantity typed: the stock check reads the field text, which already holds the
            // new value. On failure, focus is dropped before the cached value is restored, so the
            // restored text fails the hasFocus guard and is not handled again.
            case R.id.txtDDWSL:
                if(bigQuantityField.hasFocus()){
                    if(!checkStockAvailable(calcTotalUnits())){
                        bigQuantityField.clearFocus();
                        bigQuantityField.setText(ConvertUtils.formatDecimal(bigUnitQuantity));
                    }else {
                        ddwQuantity = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
                        BigDecimal originalBigQuanty = ddwQuantity.multiply(stockItem.conversionRate);
                        double jz = originalBigQuanty.doubleValue();
                        int jzint = originalBigQuanty.intValue();
                        // A positive result from ValueHelper.fractionRemainder on the converted
                        // smallest-unit count refuses the entry and restores the previous big
                        // quantity.
                        double subjz = ValueHelper.fractionRemainder(jzint, jzint, jz, jzint);
                        if(subjz>0){
                            UiHelper.showToast("大数量无法转换成小单位");
                            bigQuantityField.setText(ConvertUtils.formatDecimal(bigUnitQuantity));
                            break;
                        }
                        // Accepted: the unit lock, cached quantity, maxUnitCount, amount,
                        // summaries and row are updated in this order. recalcAmount must run
                        // before refreshQuantityViews, because the total label reads amountField.
                        editableUnit = currentEditingIndex();
                        updateFieldEnable();
                        bigUnitQuantity = ddwQuantity;
                        maxUnitCount = calcTotalUnits();
                        recalcAmount();
                        refreshQuantityViews();
                        syncCurrentRow();
                    }

                }
                break;
            // Middle quantity typed: same flow as the big branch, with midUnitRatio as the factor.
            case R.id.txtZDWSL:
                if(smallQuantityField.hasFocus()){
                    if(!checkStockAvailable(calcTotalUnits())){
                        smallQuantityField.clearFocus();
                        smallQuantityField.setText(ConvertUtils.formatDecimal(smallUnitQuantity));
                    }else {
                        ddwQuantity = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
                        BigDecimal originalBigQuanty = ddwQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, "")));
                        double jz = originalBigQuanty.doubleValue();
                        int jzint = originalBigQuanty.intValue();
                        double subjz = ValueHelper.fractionRemainder(jzint, jzint, jz, jzint);
                        if(subjz>0){
                            UiHelper.showToast("中单位数量无法转换成小单位");
                            smallQuantityField.setText(ConvertUtils.formatDecimal(smallUnitQuantity));
                            break;
                        }
                        // An unchanged value stops here, before the lock, the cache and the row
                        // are touched.
                        if (ddwQuantity.compareTo(smallUnitQuantity) == 0) {
                            break;
                        }
                        editableUnit = currentEditingIndex();
                        updateFieldEnable();
                        smallUnitQuantity = ddwQuantity;
                        maxUnitCount = calcTotalUnits();
                        recalcAmount();
                        refreshQuantityViews();
                        syncCurrentRow();
                    }

                }
                break;
            // Smallest quantity typed: there is no conversion check because it is already in base
            // units, and an unchanged value stops early.
            case R.id.txtXDWSL:
                if(xQuantityField.hasFocus()){
                    if(!checkStockAvailable(calcTotalUnits())){
                        xQuantityField.clearFocus();
                        xQuantityField.setText(ConvertUtils.formatDecimal(xUnitQuantity));
                    }else {
                        ddwQuantity = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
                        if (ddwQuantity.compareTo(xUnitQuantity) == 0) {
                            break;
                        }
                        editableUnit = currentEditingIndex();
                        updateFieldEnable();
                        xUnitQuantity = ddwQuantity;
                        maxUnitCount = calcTotalUnits();
                        recalcAmount();
                        refreshQuantityViews();
                        syncCurrentRow();


                    }
                }
                break;
        }
    }




    /**
     * Focus is cleared first so that the text setUnitPrices and recalcAmount write fails the
     * hasFocus guards and is not read back as a manual price. The per-unit price is the scheme
     * value times the sale type's price ratio, so 2.00 × 0.5 gives 1.00, and a ratio of 0 blanks
     * the price fields.
     */
    public final void applyPriceInfo(PriceInfo find) {
        clearAllFocus();
        setUnitPrices(find.priceValue.multiply(productInfo.price), 0);

        recalcAmount();
    }


    /**
     * Builds the inline limit message from the limit, a slash and the smallest unit name. desc 0
     * means the minimum and any other value the maximum. The wording depends on
     * UserSession.isSaleAllowed for the minimum and UserSession.isMonthlyCollectionAllowed for the
     * maximum, and the message is shown through showError in every case.
     */
    public void showPriceWarning(BigDecimal originalStr, int desc) {
        final StringBuilder sb = new StringBuilder();
        ValueHelper.appendStripped(originalStr, sb, "/");
        String price = sb.append(stockItem.smallUnit).toString();

        final StringBuilder message = new StringBuilder();
        if(desc == 0) {
            if(UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message, "提示！产品最低售价(", price, ")");
            }else {
                ValueHelper.appendThree(message, "低于最低价(", price, ")，请调整。");
            }
        } else {
            if(UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message, "提示！产品最高售价(", price, ")");
            }else {
                ValueHelper.appendThree(message, "高于最高价(", price, ")，请调整。");
            }
        }
        showError(message.toString());

    }

    public final void clearAllFocus() {
        bigPriceField.clearFocus();
        smallPriceField.clearFocus();
        xPriceField.clearFocus();

        amountField.clearFocus();
        bigQuantityField.clearFocus();
        smallQuantityField.clearFocus();
        xQuantityField.clearFocus();
    }

    /**
     * Uses detailPanel's visibility as the state. Collapsing plays the collapse animation, shows
     * the collapsed panel and takes the activity out of search mode. The detail and date layouts
     * become INVISIBLE rather than GONE, so they keep their space.
     */
    public void toggleDetailPanel() {

        if(detailPanel.getVisibility() == View.VISIBLE) {
            expandArrow.startAnimation(collapseAnim);
            detailPanel.setVisibility(View.GONE);
            detailLayout.setVisibility(View.INVISIBLE);
            dateLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            expandArrow.startAnimation(expandAnim);
            detailPanel.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            dateLayout.setVisibility(View.VISIBLE);
            collapsedPanel.setVisibility(View.GONE);
        }

    }

    /**
     * Returns at once when there is one sale type or none. The dialog shows the customer's
     * resolved price scaled to a big unit (priceValue × conversionRate) with the big unit name,
     * and the chosen row goes to loadOrderData.
     */
    public void showSaleTypePicker() {
        if(saleTypeList.getRowCount() <= 1) {
            return;
        }
        Bundle param = ValueHelper.singleStringBundle("title", "选择销售类型");
        BigDecimal price = stockItem.resolvePrice(priceSchemeSource).priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), stockItem.conversionRate, "")));
        ValueHelper.putBundleDecimal(param, "unitName", stockItem.bigUnitName, price,  "price");
        ListPickerDialog productTypePickerDialog = ListPickerDialog.newInstance(param);
        productTypePickerDialog.itemData = saleTypeList;

        productTypePickerDialog.showWithCallback(activity.getCurrentFragment(), this::loadOrderData);
    }
    /**
     * Opens the price scheme list with the current priceInfo. A pick is refused without
     * UserSession.isPrintEnabled, for read-only rows, and for rows whose bigPrice is --; such a
     * row with smallPrice 更多... only shows a load-more toast. With a zero sale-type ratio the pick
     * is only logged. Otherwise jgjb and price are posted as message 0 to mainHandler, which
     * applies them.
     */
    public void showPriceSchemeDialog() {
        BasePriceDialog priceDialog = BasePriceDialog.newInstance(stockItem, priceSchemeSource);
        priceDialog.priceParams = priceInfo;
        priceDialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row price) {
                if(!UserSession.isPrintEnabled){
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }
                if(price.getBoolean("isReadOnly")){
                    UiHelper.showToast("此价格方案无法使用。");
                    return;
                }
                if(ValueHelper.fieldEquals(price.table, "bigPrice", price, "--")){
                    if (ValueHelper.fieldEquals(price.table,  "smallPrice",price,"更多...")) {
                        UiHelper.showToast("加载更多的历史单价。");
                    }else {
                        UiHelper.showToast("该客户此价格方案未设置，无法使用。");
                    }
                }else {
                    if(productInfo.price.compareTo(BigDecimal.ZERO) == 0 ){
                        ValueHelper.appendAndLog(new StringBuilder(),productInfo.name,"价格比为0，只能使用赠品价。");
                    }else {
                        Message msg=new Message();
                        msg.what=0;
                        Bundle data = new Bundle();
                        ValueHelper.putFieldIntBundle(price.table, "jgjb",price,data,"jgjb");
                        data.putDouble("price", price.getDouble(price.table.getFieldIndex("price"),-1));
                        msg.setData(data);
                        mainHandler.sendMessage(msg);
                    }
                }
            }
        };
        priceDialog.show(activity.getCurrentFragment(), "priceDialog");
    }

    /**
     * Writes the text through ValueHelper.setTextWithSelection with 0 as its last argument; used
     * by the step buttons.
     */
    public final void setTextSafe(EditText targetView, String value) {
        ValueHelper.setTextWithSelection(targetView, value, 0);
    }

    /**
     * Returns early when already hidden; otherwise hides the view and clears both its error state
     * and its text.
     */
    public final void hideError() {
        if(errorText.getVisibility() == View.GONE) {
            return;
        }
        errorText.setVisibility(View.GONE);
        errorText.setError(null);
        errorText.setText("");
    }

    /**
     * A non-null setError puts the view in its error state, and the message itself goes into the
     * text.
     */
    public final void showError(String error) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setError("");
        errorText.setText(error);
    }

    /**
     * Recomputes the amount from the field quantities and bigUnitPrice, using the same base total
     * as fillOrderParams, writes it to amountField and keeps it in lastAmount. Example: 10 base
     * units at 0.333 give 3.33.
     */
    public final void recalcAmount() {
        BigDecimal bigQty = ValueHelper.parseChangedDecimal(bigQuantityField);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(smallQuantityField);
        BigDecimal xQty = ValueHelper.parseChangedDecimal(xQuantityField);
        BigDecimal total = bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), stockItem.conversionRate, "")));
        if (smallQty.compareTo(BigDecimal.ZERO) > 0) {
            total = total.add(smallQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, ""))));
        }

        total = total.add(xQty);


        BigDecimal totalF = bigUnitPrice.multiply(total);
        totalF = totalF.setScale(2, BigDecimal.ROUND_HALF_UP);

        amountField.setText(ConvertUtils.formatDecimal(totalF));
        lastAmount=totalF;
    }

    /**
     * Counts the current field text rather than the cached quantities, so during a quantity edit
     * it already includes the new value.
     */
    public final int calcTotalUnits() {
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
        BigDecimal xQty = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
        BigDecimal bigBase = bigQty.multiply(stockItem.conversionRate);
        return ValueHelper.sumDecimalsToInt(smallQty,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), stockItem.midUnitRatio, "")),
                bigBase, xQty);
    }

    /**
     * Ignores null. Otherwise sets rowid to "0", empties the quantity, remark and xsdwlx fields,
     * sets amount and jf to 0.00 and sets the produce date to a fixed date instead of leaving it
     * blank.
     */
    public final void clearRow(Row order) {
        if(order==null){
            return;
        }
        order.values[order.table.getFieldIndex("rowid")]  = "0";
        order.values[order.table.getFieldIndex("dsl")]  = "";
        order.values[order.table.getFieldIndex("zsl")]  = "";
        order.values[order.table.getFieldIndex("xsl")]  = "";
        order.values[order.table.getFieldIndex("quantity")]  = "";
        order.values[order.table.getFieldIndex("amount")]  = "0.00";
        order.values[order.table.getFieldIndex("jf")]  = "0.00";
        order.values[order.table.getFieldIndex("dyyscrq")] ="2000-01-01";
        order.values[order.table.getFieldIndex("bz")] = "";
        order.values[order.table.getFieldIndex("xsdwlx")] ="";
    }


    /**
     * Callback for the sale type picker: loads the picked type by id, shows its name, rebuilds and
     * applies the price, updates the scheme label and syncs the row. Any exception is printed, and
     * the steps after it are skipped.
     */
    public void loadOrderData(Row product) {
        try{
            productInfo = SaleType.loadById(product.getInt(product.table.getFieldIndex("id")));
            productNameText.setText(productInfo.name);
            priceInfo=buildPriceInfo();
            applyPriceInfo(priceInfo);
            showPriceScheme(priceInfo);

            syncCurrentRow();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Starts from the customer's resolved price. Sale type ids 1202 through 1209, or any type
     * whose price ratio is zero, force price value 0 and price type 6.
     */
    public final PriceInfo buildPriceInfo() {
        PriceInfo priceInfo = stockItem.resolvePrice(priceSchemeSource);
        if(productInfo.id==1202
                ||productInfo.id==1203
                ||productInfo.id==1204
                ||productInfo.id==1205
                ||productInfo.id==1206
                ||productInfo.id==1207
                ||productInfo.id==1208
                ||productInfo.id==1209
                ||productInfo.price.compareTo(BigDecimal.ZERO)==0) {
            priceInfo.priceValue =BigDecimal.ZERO;
            priceInfo.priceType =6;
        }
        return priceInfo;
    }

    /**
     * Loads the sale type by id; on any exception it falls back to a type with id 1201 and ratio
     * 1.
     */
    public final void loadPriceInfo(int id) {
        try{
            productInfo =SaleType.loadById(id);
        }catch (Exception e){
            productInfo =new SaleType(1201,"正常销售",new BigDecimal("1"));
        }
    }

    public final void showPriceScheme(PriceInfo find) {
        priceSchemeText.setText(find.getPriceTypeName());
    }
    /**
     * Formats the int passed as consignmentType with SalesQueries.formatLongQuantityThreeUnits,
     * using the product's conversion rate truncated to int, its unit names and midUnitRatio, and
     * shows it after a stock prefix.
     */
    public final void showStock(ProductInfo product, int consignmentType) {
        ValueHelper.setViewConcat("   库存：", SalesQueries.formatLongQuantityThreeUnits(consignmentType, product.conversionRate.intValue(), product.bigUnitName, product.smallUnit, product.midUnitRatio, product.midUnitName), stockText);
    }

    /**
     * Big-unit + and − buttons. In readOnlyMode a disabled field refuses +, while − still runs.
     * Focus moves to the field first so the resulting text change passes the hasFocus guard in
     * onDelayedTextChanged and is handled like typed input. − subtracts one above one and
     * otherwise drops to zero, so 2.5 becomes 1.5 and 0.5 becomes 0. Zero blanks the field; any
     * other value is written only if calcUnits with the proposed value passes the stock check.
     */
    public void onBigUnitStep(View sender) {
        if(sender.getId()==ddwAddButton.getId() && !bigQuantityField.isEnabled() && readOnlyMode){
            UiHelper.showToastById(R.string.msg_ddw);
            return ;
        }
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
        BigDecimal xQty = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
        bigQuantityField.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        // Blank text, a lone "." or "-" count as zero. Any other text must parse as a decimal, or
        // it throws.
        if(!ValueHelper.editIsBlank(bigQuantityField)) {
            qty = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
        }
        switch (sender.getId()) {
            case R.id.ddwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                if(qty.compareTo(BigDecimal.ONE) >= 1) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if(qty.compareTo(BigDecimal.ZERO) == 0) {
            bigQuantityField.setText("");
        }else{
            if(checkStockAvailable(calcUnits(qty, smallQty, xQty))){
                setTextSafe(bigQuantityField, ConvertUtils.formatDecimal(qty));
            }
        }

    }
    
    /**
     * Middle-unit + and −, with the same flow as onBigUnitStep: − subtracts one from values of at
     * least one, otherwise sets zero, and the proposed middle quantity is tested with calcUnits
     * before it is written.
     */
    public void onZUnitStep(View sender) {
        if(sender.getId()==zdwAddButton.getId() && !smallQuantityField.isEnabled() && readOnlyMode){
            UiHelper.showToastById(R.string.msg_ddw);
            return ;
        }
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
        BigDecimal xQty = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
        smallQuantityField.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(smallQuantityField)) {
            qty = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
        }
        switch (sender.getId()) {
            case R.id.zdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if(qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                }else{
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if(qty.compareTo(BigDecimal.ZERO) == 0) {
            smallQuantityField.setText("");
        }else {
            if(checkStockAvailable(calcUnits(bigQty, qty, xQty))){
                setTextSafe(smallQuantityField, ConvertUtils.formatDecimal(qty));
            }
        }
    }
    
    /**
     * Smallest-unit + and −, with the same flow: the proposed count is tested against stock
     * together with the current big and middle text before the field changes.
     */
    public void onXUnitStep(View sender) {
        if(sender.getId()==xAddButton.getId() && !xQuantityField.isEnabled() && readOnlyMode){
            UiHelper.showToastById(R.string.msg_ddw);
            return ;
        }
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
        xQuantityField.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(xQuantityField)) {
            qty = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
        }
        switch (sender.getId()) {
            case R.id.xdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if(qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if(qty.compareTo(BigDecimal.ZERO) == 0) {
            xQuantityField.setText("");
        }else {
            if(checkStockAvailable(calcUnits(bigQty, smallQty, qty))) {
                setTextSafe(xQuantityField, ConvertUtils.formatDecimal(qty));
            }
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String url) {
        // Passes the new image url and the remark field to ValueHelper.copyBuilderToEdit.
        EditText targetText = remarkField;
        StringBuilder sb = new StringBuilder();
        ValueHelper.copyBuilderToEdit(remarkField, sb, url, targetText);
    }

    /**
     * Month is zero-based in both DatePicker and Calendar.set. The formatted date goes into
     * produceDateField, which fillOrderParams copies into dyyscrq.
     */
    public void onDateSet(Calendar calendar,DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        produceDateField.setText(DateUtils.formatDate(calendar.getTime()));
    }
}
