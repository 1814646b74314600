/*
 * Edits one sale line: quantities in up to three units (big, middle and small), a unit price, a
 * date text and a note. It keeps the shown amount, two summary views and a working Row in step
 * with that input. Control enters through the plus/minus button handlers and the delayed
 * text-change callback. Each path checks stock with checkStock, stores the accepted quantity,
 * recomputes the amount, refreshes the summaries and calls syncRecord, which creates, fills or
 * clears editingRecord and passes it to callback. product, saleType, unitInfo, sourceRecord,
 * warehouse, callback and onChangeListener must be set before any quantity handler runs, because
 * these paths dereference them without null checks.
 */
package app.sale.fragment2;

import android.annotation.SuppressLint;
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

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Row;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.util2.GuidHelper;
import app.customer.ui.ProductImageFragment2;
import app.config.UserSession;
import app.config.ProductInfo;
import app.config.SaleType;
import app.sales.Customer;
import app.sales.CustomerStock;
import app.sales.PriceInfo;
import app.sales.SalesDetail;
import app.sales.query.SalesQueries;
import app.main.MainActivity;
import app.ui.list.SaleItemView2;
import app.ui.list.SaleItemView6;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * The fragment receives delayed text changes from its quantity inputs through
 * onDelayedTextChanged, and image-path changes from ProductImageFragment2 through onImageChanged.
 */
public class SaleItemEditor extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    public StatisticsQuantityView statisticsView;//数据统计（编辑的）
    public StatisticsQuantityView summaryStatisticsView;//数据统计（汇总的）
    public ConstraintLayout summaryPanel;

    public TextView zdwLabel;

    public TextView stockLabel;
    public LinearLayout xdwRow;
    public LinearLayout zdwRow;
    public LinearLayout ddwRowLayout;
    public TextView ddwLabel;
    public TextView xdwLabel;
    public TextView summaryTotalText;


    public LinearLayout ddwRow;
    public TextView ddwPriceText;
    public TextView ddwUnitText;

    public EditTextDelayOnChanged ddwInput;
    public EditTextDelayOnChanged totalAmountInput;
    public EditTextDelayOnChanged ddwAmountInput;
    public LinearLayout zdwRowLayout;

    public TextView xdwPriceText;
    public TextView xdwUnitText;
    public EditTextDelayOnChanged unitPriceInput;
    public EditTextDelayOnChanged zdwAmountInput;
    public EditTextDelayOnChanged zdwInput;
    public EditTextDelayOnChanged xdwInput;

    public EditText remarkInput;
    public EditText consignmentInput;

    public Button ddwButton;
    public Button zdwButton;
    public Button xdwButton;

    public TextView zdwUnitText;
    public TextView zdwPriceText;
    public Button ddwPlusButton;
    public Button zdwPlusButton;
    public Button xdwPlusButton;
    /**
     * Price per smallest unit: amounts multiply it by the quantity counted in smallest units, and
     * the big-unit price field shows it times conversionRate.
     */
    public BigDecimal unitPrice;

    /**
     * The last accepted quantity of each unit. When a typed change is rejected, the handlers
     * restore the text from these values.
     */
    public BigDecimal ddwQuantity;
    public BigDecimal zdwQuantity;
    public BigDecimal xdwQuantity;

    public Animation expandAnimation;
    public Animation collapseAnimation;
    public ImageView expandIcon;

    /**
     * Compared in syncRecord against the "RowIndex" extra, which createRecord sets to rowIndex +
     * 1.
     */
    public int rowIndex;//输入界面是第几行

    public EntryHandler onChangeListener;

    public UUID customerId;
    public ProductInfo product;

    public Customer warehouse; //订货仓

    /**
     * Working row for this line. It stays null until checkStock or syncRecord first needs it, and
     * syncRecord sets it back to null when all quantities return to zero.
     */
    public Row editingRecord;

    /**
     * Template row: its table supplies field indices and copyRow for new records, and its position
     * in table.rows is the insert index passed to callback.
     */
    public Row sourceRecord;

    /**
     * When false, getEditingField returns 0, so updateEnabledFields enables all three quantity
     * inputs.
     */
    public boolean editable;
    /**
     * Which unit may be edited: 1 big, 2 middle, 3 small, 0 any. Also written to the row as
     * "xsdwlx".
     */
    public int editingField;

    public SaleType saleType;
    public PriceInfo unitInfo;

    public TextView totalAmountText;


    public int consignmentType;//寄售类型

    public TextView txtErrorHint; //库存提示

    /**
     * Held weakly. checkStock returns false once the referenced view is gone.
     */
    public WeakReference<SaleItemView6> saleTableRef;

    public SaleItemView2.OnAddNewRowListener callback;

    /**
     * Writes the text through ValueHelper with selection argument 0; used by the button handlers
     * after a stock check passes.
     */
    public final void setTextSafe(EditText editText, String value) {
        ValueHelper.setTextWithSelection(editText, value, 0);
    }

    /**
     * While UserSession.isPaused, the remaining quantity of the SalesDetail found by customerId is
     * used. Otherwise stock is looked up by warehouse id, product display id, the batch id in the
     * source row's "zcpid" field and the sale type id. A missing record counts as 0.
     */
    public final int getStockQuantity() {
        if (UserSession.isPaused) {
            SalesDetail detail = SalesDetail.findById(customerId);
            return detail == null ? 0 : detail.remainQty;
        }
        UUID batchId = sourceRecord.getUuid(sourceRecord.table.getFieldIndex("zcpid"));
        CustomerStock stock = CustomerStock.findByCustomerProductType(
                warehouse.id,
                product.getDisplayId(),
                batchId,
                saleType.id
        );
        return stock == null ? 0 : stock.quantity;
    }

    /**
     * Total in smallest units is big × conversionRate + middle × midUnitRatio + small. For
     * example, rate 24, ratio 6 and input 2/1/3 give 48 + 6 + 3 = 57; at price 1.5 the amount is
     * 85.50.
     */
    public final void updateAmountText() {
        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(ddwInput);
        BigDecimal mediumQuantity = ValueHelper.parseChangedDecimal(zdwInput);
        BigDecimal smallQuantity = ValueHelper.parseChangedDecimal(xdwInput);
        BigDecimal bigUnits = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));
        // The middle-unit term is added only when the middle quantity is positive; otherwise only
        // big units plus small units are summed.
        BigDecimal totalQuantity = (mediumQuantity.compareTo(BigDecimal.ZERO) > 0 ? bigUnits.add(mediumQuantity.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")))) : bigUnits).add(smallQuantity);
        // HALF_UP at scale 2 matches the amount written by fillRecord, so the field and the row
        // agree.
        BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        totalAmountInput.setText(ConvertUtils.formatDecimal(amount));
    }

    /**
     * Same sum as computeUnits but from given values, so a button handler can check stock for a
     * quantity before writing it into the input.
     */
    public final int calcTotalUnits(BigDecimal big, BigDecimal mid, BigDecimal small) {
        return ValueHelper.sumDecimalsToInt(
                mid,
                new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")),
                big.multiply(product.conversionRate),
                small
        );
    }

    /**
     * A unit the product lacks (empty name) shows as blank; a unit it has but left empty shows
     * "0". The same three strings go to both the editing and the summary statistics views.
     */
    public final void refreshTotals() {
        String ddwValue = "";
        if (!product.bigUnitName.isEmpty()) {
            ddwValue = ValueHelper.formatChangedDecimal(ddwInput);
            if (ddwValue.isEmpty()) {
                ddwValue = "0";
            }
        }

        String zddwValue = "";
        if (!product.midUnitName.isEmpty()) {
            zddwValue = ValueHelper.formatChangedDecimal(zdwInput);
            if (zddwValue.isEmpty()) {
                zddwValue = "0";
            }
        }

        String xdwValue = "";
        if (!product.smallUnit.isEmpty()) {
            xdwValue = ValueHelper.formatChangedDecimal(xdwInput);
            if (xdwValue.isEmpty()) {
                xdwValue = "0";
            }
        }
        statisticsView.bigValue.setText(ddwValue);
        statisticsView.midValue.setText(zddwValue);
        statisticsView.smallValue.setText(xdwValue);

        summaryStatisticsView.bigValue.setText(ddwValue);
        summaryStatisticsView.midValue.setText(zddwValue);
        summaryStatisticsView.smallValue.setText(xdwValue);
        // Reads totalAmountInput, so updateAmountText must run first for the label to show the
        // current amount.
        totalAmountText.setText(ValueHelper.editIsBlank(totalAmountInput) ? "0元" : ValueHelper.appendEditText(totalAmountInput, new StringBuilder(), "元"));
    }

    /**
     * The copy gets extras for the consignment type, a one-based row index and the session company
     * id as "ckid".
     */
    public final Row createRecord() {
        Row record = sourceRecord.table.copyRow(sourceRecord);

        record.extras.put("type", consignmentType);
        record.extras.put("RowIndex", rowIndex + 1);
        record.extras.put("ckid", UserSession.companyId.toString());
        return record;
    }

    /**
     * A null row is ignored. Otherwise the quantity, amount, jf, date, note and unit-type fields
     * are reset, with amount and jf set to "0.00" and the date set to a fixed default.
     */
    public final void clearRecord(Row record) {
        if (record == null) {
            return;
        }
        record.values[record.table.getFieldIndex("rowid")] = "0";
        record.values[record.table.getFieldIndex("dsl")] = "";
        record.values[record.table.getFieldIndex("zsl")] = "";
        record.values[record.table.getFieldIndex("xsl")] = "";
        record.values[record.table.getFieldIndex("quantity")] = "";
        record.values[record.table.getFieldIndex("amount")] = "0.00";
        record.values[record.table.getFieldIndex("jf")] = "0.00";
        record.values[record.table.getFieldIndex("dyyscrq")] = "2000-01-01";
        record.values[record.table.getFieldIndex("bz")] = "";
        record.values[record.table.getFieldIndex("xsdwlx")] = "";
    }

    /**
     * Writes the sale type, the three quantities, the smallest-unit total, price level, price,
     * amount, jf, date text, note, consignment type and editing unit into the row. It then hands
     * the row to callback together with the source row's index.
     */
    public final void fillRecord(Row record) {
        record.setInt("saleType", saleType.id);
        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(ddwInput);
        BigDecimal mediumQuantity = ValueHelper.parseChangedDecimal(zdwInput);
        // The big quantity is passed for the "dsl" field, and the value this call returns is what
        // gets stored as "xsl".
        BigDecimal smallQuantity = ValueHelper.storeDecimalField(xdwInput, record, "dsl", bigQuantity);
        record.setDecimal("zsl", mediumQuantity);
        record.setDecimal("xsl", smallQuantity);

        BigDecimal bigUnits = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));
        BigDecimal totalQuantity = (mediumQuantity.compareTo(BigDecimal.ZERO) > 0 ? bigUnits.add(mediumQuantity.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")))) : bigUnits).add(smallQuantity);

        BigDecimal amount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        record.setDecimal("quantity", totalQuantity);
        record.setInt("jgjb", unitInfo.priceType);
        record.setDecimal("price", unitPrice);
        record.setDecimal("amount", amount);

        BigDecimal profit;
        // jf is computed only inside the session's date range and for a non-zero price. It
        // combines amountRate, the amount and salesRate × total quantity; otherwise it is 0.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal costAmount = product.salesRate.multiply(totalQuantity);
            profit = ValueHelper.roundDecimalSum(product.amountRate, amount, costAmount);
        } else {
            profit = BigDecimal.ZERO;
        }
        String profitText = profit.toPlainString();
        record.values[record.table.getFieldIndex("jf")] = profitText;

        String productionDate = remarkInput.getText().toString().isEmpty() ? remarkInput.getText().toString() : remarkInput.getText().toString();
        record.values[record.table.getFieldIndex("dyyscrq")] = productionDate;
        String remark = consignmentInput.getText().toString();
        record.values[record.table.getFieldIndex("bz")] = remark;
        record.setInt("ConsignmentType", consignmentType);
        record.setInt("xsdwlx", editingField);

        SaleItemView2.OnAddNewRowListener orderCallback = this.callback;
        orderCallback.onAddNewRow(record, sourceRecord.table.rows.indexOf(sourceRecord));//insertIndex
    }

    /**
     * Returns true at once for products with non-zero sortOrder, and for zero quantity, which also
     * hides the hint. Otherwise it rejects a zero-priced line, then asks onChangeListener to
     * record the entry, then compares the line's total against getStockQuantity.
     */
    public final boolean checkStock(int quantity) {
        if (product.sortOrder != 0) {
            return true;
        }
        if (quantity == 0) {
            if (txtErrorHint.getVisibility() != View.GONE) {
                txtErrorHint.setVisibility(View.GONE);
                txtErrorHint.setError(null);
                txtErrorHint.setText("");
            }
            return true;
        }
        if (editingRecord == null) {
            editingRecord = createRecord();
        }
        // stockCheckValue starts at 0, so before any accepted change every positive quantity meets
        // this first condition. The rejection then applies only when the unit price is 0 and the
        // sale type's price is not.
        if (quantity >= stockCheckValue && unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        // The listener receives the working row, product id, the source row's "producedate" and
        // the quantity. A false result marks stock as insufficient.
        if (!onChangeListener.recordEntry(editingRecord, product.productId, sourceRecord.getDate(sourceRecord.table.getFieldIndex("producedate")), quantity)) {
            UiHelper.showToast("出库超出库存数量！");
            txtErrorHint.setVisibility(View.VISIBLE);
            txtErrorHint.setError("");
            txtErrorHint.setText("库存不足！");
            return false;
        }

        // Sums "quantity" over the sale table rows whose "dhcbid" equals customerId, then swaps
        // this row's stored quantity for the new one. For example, rows of 10 and 5 (this row)
        // with a new value of 8 give 10 − 5 + 8 = 13; against a stock of 12 the hint is shown and
        // false is returned.
        if (saleTableRef.get() != null) {
            int totalQuantity = 0;
            for (Row item : saleTableRef.get().getSaleTable().rows) {
                if (ValueHelper.uuidFieldEquals(item.table, "dhcbid", item, customerId)) {
                    totalQuantity = ValueHelper.readFieldPlus(item.table, "quantity", item, totalQuantity);
                }
            }
            if (editingRecord == null) {
                editingRecord = createRecord();
            }
            totalQuantity = totalQuantity - editingRecord.getInt(editingRecord.table.getFieldIndex("quantity")) + quantity;

            if (getStockQuantity() < totalQuantity) {
                txtErrorHint.setVisibility(View.VISIBLE);
                txtErrorHint.setError("");
                txtErrorHint.setText("订货剩余不足！");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isPageReady() {
        // The page counts as ready only when the quantity now in the inputs passes checkStock.
        if (!checkStock(computeUnits())) {
            return false;
        }
        return true;
    }

    /**
     * Mode 0 enables every input; modes 1–3 enable only the matching unit.
     */
    public final void updateEnabledFields() {
        ddwInput.setEnabled(editingField == 1 || editingField == 0);
        zdwInput.setEnabled(editingField == 2 || editingField == 0);
        xdwInput.setEnabled(editingField == 3 || editingField == 0);
    }

    // 只允许编辑第一个有数量的单位：1 大，2 中，3 小，0 不限
    public final int getEditingField() {
        // Big is tested before middle and middle before small, so big 1 with small 5 yields 1. The
        // small field is parsed as an int, so a small value below 1 does not count.
        return !editable ? 0 : ValueHelper.parseChangedDouble(ddwInput) > 0.0
                ? 1
                : ValueHelper.parseChangedDouble(zdwInput) > (double) 0 ? 2 : ValueHelper.parseEditInt(xdwInput) > 0 ? 3 : 0;
    }

    /**
     * With no row yet, all-zero input does nothing; otherwise a new row is built, filled and kept.
     * With an existing row, all-zero input sets "rowid" to "0" and may remove the row; any other
     * input refills it.
     */
    public final void syncRecord() {
        BigDecimal ddwValue = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());
        BigDecimal zdwValue = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());
        BigDecimal xdwValue = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
        boolean isAllZero = ddwValue.compareTo(BigDecimal.ZERO) == 0
                && zdwValue.compareTo(BigDecimal.ZERO) == 0
                && xdwValue.compareTo(BigDecimal.ZERO) == 0;

        if (editingRecord != null) {
            if (isAllZero) {
                editingRecord.values[editingRecord.table.getFieldIndex("rowid")] = "0";
                // A row created by createRecord while rowIndex is unchanged has RowIndex =
                // rowIndex + 1, so it is cleared here. The listener receives it and the reference
                // is dropped, so the next non-zero entry builds a fresh row.
                if ((int) editingRecord.getExtra("RowIndex") > rowIndex) {
                    Row removed = editingRecord;
                    clearRecord(removed);
                    clearRecord(null);
                    onChangeListener.applyBoth(removed, null);
                    editingRecord = null;
                    return;
                }
            }
            fillRecord(editingRecord);
        } else {
            if (isAllZero) {
                return;
            }
            Row record = createRecord();
            fillRecord(record);
            editingRecord = record;
        }
    }

    /**
     * Updates the derived price fields, skipping the view whose id is sourceViewId so the field
     * being typed into is not overwritten. A zero price blanks them instead.
     */
    public final void setUnitPrice(BigDecimal price, int sourceViewId) {
        unitPrice = price;
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            if (unitPriceInput.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(price, 8, 4, unitPriceInput);
            }

            if (zdwAmountInput.getId() != sourceViewId) {
                // Middle price is price × midUnitRatio at scale 8; the big price below uses
                // conversionRate at scale 2. For example, 1.5 × 24 gives 36.00.
                zdwAmountInput.setText(ConvertUtils.formatDecimal(price.multiply(new BigDecimal(product.midUnitRatio)).setScale(8, BigDecimal.ROUND_HALF_UP)));
            }

            if (ddwAmountInput.getId() != sourceViewId) {
                ddwAmountInput.setText(ConvertUtils.formatDecimal(price.multiply(product.conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        } else {
            if (unitPriceInput.getId() != sourceViewId) {
                unitPriceInput.setText("");
            }

            if (zdwAmountInput.getId() != sourceViewId) {
                zdwAmountInput.setText("");
            }

            if (ddwAmountInput.getId() != sourceViewId) {
                ddwAmountInput.setText("");
            }
        }
    }

    /**
     * Smallest-unit count of the current input texts, using the same terms as calcTotalUnits;
     * empty or unparsable text counts as zero through toBigDecimalOrZero.
     */
    public final int computeUnits() {
        BigDecimal ddwValue = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());
        BigDecimal zdwValue = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());
        BigDecimal xdwValue = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
        return ValueHelper.sumDecimalsToInt(
                zdwValue,
                new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")),
                ddwValue.multiply(product.conversionRate),
                xdwValue
        );
    }

    /**
     * Formats the quantity with the product's three unit names and ratios, and shows it after a "
     * 库存：" prefix.
     */
    public final void showStock(ProductInfo product, int quantity) {
        String stockText = SalesQueries.formatLongQuantityThreeUnits(
                quantity,
                product.conversionRate.intValue(),
                product.bigUnitName,
                product.smallUnit,
                product.midUnitRatio,
                product.midUnitName
        );
        ValueHelper.setViewConcat("   库存：", stockText, stockLabel);
    }

    /**
     * Any failure while loading falls back to sale type 1201 named 正常销售 with price 1, so saleType
     * is not left null by this method.
     */
    public final void loadSaleType(int saleTypeId) {
        try {
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception ex) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    public int stockCheckValue;

    public ConstraintLayout detailPanel; // 详情控件
    public TextView zpPriceErrorText;

    /**
     * Each new editor generates its own customerId GUID; every quantity and the price start at
     * BigDecimal.ZERO.
     */
    public SaleItemEditor() {
        BigDecimal zero = BigDecimal.ZERO;
        unitPrice = zero;
        ddwQuantity = zero;
        zdwQuantity = zero;
        xdwQuantity = zero;
        stockCheckValue = 0;
        onChangeListener = null;
        customerId = GuidHelper.generateGuidNow();
        product = null;
        warehouse = null;
        editingRecord = null;
        sourceRecord = null;
        editable = false;
        editingField = 0;
        saleType = null;
        unitInfo = null;
        consignmentType = 0;
        saleTableRef = null;
        callback = null;
    }

    /**
     * Returns a SalesItemFragment with only the activity and listener set; every other dependency
     * keeps its constructor default until the caller assigns it.
     */
    public static SaleItemEditor newInstance20(MainActivity activity, EntryHandler onChangeListener) {
        SalesItemFragment fragment = new SalesItemFragment();
        fragment.activity = activity;
        fragment.onChangeListener = onChangeListener;
        return fragment;
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String imagePath) {
        // The image path goes into consignmentInput through ValueHelper.copyBuilderToEdit.
        ValueHelper.copyBuilderToEdit(consignmentInput, new StringBuilder(), imagePath, consignmentInput);
    }

    /**
     * A tap on the plus button while this input is locked by editingField only shows a toast.
     * Otherwise the current value is stepped and the new total is stock-checked before it is
     * written.
     */
    public void onDdwClicked(View view) {
        if (view.getId() == ddwPlusButton.getId() && !ddwInput.isEnabled() && editable) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal zdwValue = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());
        BigDecimal xdwValue = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
        // Focus is moved here because onDelayedTextChanged ignores changes to an input that does
        // not have focus.
        ddwInput.requestFocus();
        BigDecimal newQuantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(ddwInput)) {
            newQuantity = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());
        }
        switch (view.getId()) {
            case com.ixrilor.fenxiao.R.id.ddwAdd:
                newQuantity = newQuantity.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.ddwSub:
                // Values above 1 drop by one. Anything else, including exactly 1 or 0.5, becomes
                // zero, which clears the field.
                if (newQuantity.compareTo(BigDecimal.ONE) >= 1) {
                    newQuantity = newQuantity.subtract(BigDecimal.ONE);
                    break;
                }
                newQuantity = BigDecimal.ZERO;
                break;
            default:
                break;
        }
        // Clearing to zero needs no stock check; a positive value is written only when checkStock
        // accepts the total computed with the other two inputs.
        if (newQuantity.compareTo(BigDecimal.ZERO) == 0) {
            ddwInput.setText("");
        } else if (checkStock(calcTotalUnits(newQuantity, zdwValue, xdwValue))) {
            setTextSafe(ddwInput, ConvertUtils.formatDecimal(newQuantity));
        }
    }

    /**
     * Same flow as onDdwClicked for the small unit. Here a value of 1 or more drops by one, and
     * anything below 1 becomes zero.
     */
    public void onXdwClicked(View view) {
        if (view.getId() == xdwPlusButton.getId() && !xdwInput.isEnabled() && editable) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal ddwValue = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());
        BigDecimal zdwValue = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());
        xdwInput.requestFocus();
        BigDecimal newQuantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(xdwInput)) {
            newQuantity = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
        }
        switch (view.getId()) {
            case com.ixrilor.fenxiao.R.id.xdwAdd:
                newQuantity = newQuantity.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.xdwSub:
                if (newQuantity.compareTo(BigDecimal.ONE) >= 0) {
                    newQuantity = newQuantity.subtract(BigDecimal.ONE);
                    break;
                }
                newQuantity = BigDecimal.ZERO;
                break;
            default:
                break;
        }
        if (newQuantity.compareTo(BigDecimal.ZERO) == 0) {
            xdwInput.setText("");
        } else if (checkStock(calcTotalUnits(ddwValue, zdwValue, newQuantity))) {
            setTextSafe(xdwInput, ConvertUtils.formatDecimal(newQuantity));
        }
    }

    /**
     * Same flow for the middle unit: the new middle value is checked together with the current big
     * and small inputs before it is written.
     */
    public void onZdwClicked(View view) {
        if (view.getId() == zdwPlusButton.getId() && !zdwInput.isEnabled() && editable) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal ddwValue = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());
        BigDecimal xdwValue = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
        zdwInput.requestFocus();
        BigDecimal newQuantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zdwInput)) {
            newQuantity = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());
        }
        switch (view.getId()) {
            case com.ixrilor.fenxiao.R.id.zdwAdd:
                newQuantity = newQuantity.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.zdwSub:
                if (newQuantity.compareTo(BigDecimal.ONE) >= 0) {
                    newQuantity = newQuantity.subtract(BigDecimal.ONE);
                    break;
                }
                newQuantity = BigDecimal.ZERO;
                break;
            default:
                break;
        }
        if (newQuantity.compareTo(BigDecimal.ZERO) == 0) {
            zdwInput.setText("");
        } else if (checkStock(calcTotalUnits(ddwValue, newQuantity, xdwValue))) {
            setTextSafe(zdwInput, ConvertUtils.formatDecimal(newQuantity));
        }
    }


    /**
     * Collapsing hides the detail panel, makes the middle and small rows invisible while keeping
     * their layout space, leaves search mode on the activity and shows the summary. Expanding
     * reverses these steps, except that search mode is not re-entered.
     */
    public void toggleDetails() {
        if (detailPanel.getVisibility() == View.VISIBLE) {

            expandIcon.startAnimation(expandAnimation);
            detailPanel.setVisibility(View.GONE);

            xdwRow.setVisibility(View.INVISIBLE);
            zdwRow.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();
            summaryPanel.setVisibility(View.VISIBLE);

        } else {

            expandIcon.startAnimation(collapseAnimation);
            detailPanel.setVisibility(View.VISIBLE);
            xdwRow.setVisibility(View.VISIBLE);
            zdwRow.setVisibility(View.VISIBLE);

            summaryPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 数量输入变化后校验库存并保存数据
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        BigDecimal newQuantity;
        switch (editText.getId()) {
            default:
                return;
            case com.ixrilor.fenxiao.R.id.txtDDWSL: { //大单位
                // Only the focused input is handled, so texts set by code on an unfocused input,
                // such as the restores below after clearFocus, do not re-run this logic.
                if (!ddwInput.hasFocus()) {
                    return;
                }
                // A failed stock check restores the last accepted big quantity.
                if (!checkStock(computeUnits())) {
                    ddwInput.clearFocus();
                    ddwInput.setText(ConvertUtils.formatDecimal(ddwQuantity));
                    return;
                }
                newQuantity = ConvertUtils.toBigDecimalOrZero(ddwInput.getText());

                BigDecimal bigUnitQuantity = newQuantity.multiply(product.conversionRate);
                double bigQuanityValue = bigUnitQuantity.doubleValue();
                int intBigUnitQuantity = bigUnitQuantity.intValue();
                // The check compares big × conversionRate with its int truncation through
                // subtractDoubles; a positive result means the big quantity does not map to whole
                // small units, so the previous value is restored.
                if (ValueHelper.subtractDoubles(intBigUnitQuantity, intBigUnitQuantity, bigQuanityValue, intBigUnitQuantity) > 0.0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    ddwInput.setText(ConvertUtils.formatDecimal(ddwQuantity));
                    return;
                }
                // The order matters: the editable unit is updated first, then the accepted value
                // and stockCheckValue are saved, then the amount is written, which refreshTotals
                // reads, then the row is synced.
                editingField = getEditingField();
                updateEnabledFields();

                ddwQuantity = newQuantity;
                stockCheckValue = computeUnits();
                updateAmountText();
                refreshTotals();
                syncRecord();
                return;
            }

            case com.ixrilor.fenxiao.R.id.txtXDWSL://小单位
                if (!xdwInput.hasFocus()) {
                    return;
                }
                if (!checkStock(computeUnits())) {
                    xdwInput.clearFocus();
                    xdwInput.setText(ConvertUtils.formatDecimal(xdwQuantity));
                    return;
                }
                newQuantity = ConvertUtils.toBigDecimalOrZero(xdwInput.getText());
                // The small unit is processed only when its value actually differs from the last
                // accepted one.
                if (newQuantity.compareTo(xdwQuantity) != 0) {
                    editingField = getEditingField();
                    updateEnabledFields();

                    xdwQuantity = newQuantity;
                    stockCheckValue = computeUnits();
                    updateAmountText();
                    refreshTotals();
                    syncRecord();
                }
                return;

            case com.ixrilor.fenxiao.R.id.txtZDWSL: {
                if (!zdwInput.hasFocus()) {
                    return;
                }
                // A failed stock check or a non-whole conversion breaks out of the switch to the
                // restore after it; an unchanged value returns without touching the row.
                if (!checkStock(computeUnits())) {
                    zdwInput.clearFocus();
                    break;
                }
                newQuantity = ConvertUtils.toBigDecimalOrZero(zdwInput.getText());

                // The middle quantity is multiplied by midUnitRatio and checked the same way as
                // the big unit, so it must map to whole small units.
                BigDecimal intBigUnitQuantity = newQuantity.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), product.midUnitRatio, "")));
                double bigQuanityValue = intBigUnitQuantity.doubleValue();
                int bigUnitQuantity = intBigUnitQuantity.intValue();

                if (ValueHelper.subtractDoubles(bigUnitQuantity, bigUnitQuantity, bigQuanityValue, bigUnitQuantity) > 0.0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                    break;
                } else if (newQuantity.compareTo(zdwQuantity) == 0) {
                    return;
                } else {
                    editingField = getEditingField();
                    updateEnabledFields();

                    zdwQuantity = newQuantity;
                    stockCheckValue = computeUnits();
                    updateAmountText();
                    refreshTotals();
                    syncRecord();

                    return;
                }
            }
        }
        // Reached only from the middle-unit failure paths; it puts back the last accepted middle
        // quantity.
        zdwInput.setText(ConvertUtils.formatDecimal(zdwQuantity));
    }

}
