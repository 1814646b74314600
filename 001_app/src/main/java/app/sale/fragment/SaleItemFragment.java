/*
 * Drives a single-product sale screen in which quantities are entered in up to three units (big,
 * middle and smallest), converted to one smallest-unit total, checked against stock and remaining
 * order quantity, and written into a sale-table row. Plus/minus clicks and delayed text-change
 * events both go through checkQuantity; accepted changes refresh the amount and statistics and
 * call saveRow, which fills the row through fillSaleRecord and reports it to updateListener. The
 * fields bigUnitCount, smallUnitCount, xUnitCount and totalQuantity hold the last accepted values,
 * so a rejected entry can be rolled back. templateRow, product, saleType, priceInfo, stockManager
 * and the input views must be set before any handler runs.
 */
package app.sale.fragment;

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
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.customer.ui.ProductImageFragment2;
import app.sale.fragment2.EntryHandler;
import app.sales.CustomerStock;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.SalesDetail;
import app.sales.query.SalesQueries;
import app.ui.list.SaleDetailView;
import app.ui.list.SaleItemView8;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.UUID;

/**
 * 单个单品销售页
 */
public class SaleItemFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    public LinearLayout stockLayout;
    public TextView produceDateText;
    public TextView stockErrorText;
    /**
     * Copied into the row's ConsignmentType column by fillSaleRecord.
     */
    public int consignmentType;
    public LinearLayout bigUnitLayout;
    public TextView xdwPriceUnitText;
    public TextView xUnitLabel;
    public TextView saleTypeText;
    public Button bigUnitAddButton;
    public Button zdwAddButton;
    public Button bigUnitSubButton;
    public TextView bigUnitPriceLabel;
    /**
     * Which unit field is locked in: 0 means none, 1 big, 2 middle, 3 smallest; written to the
     * row's xsdwlx column and used by updateEnabledFields.
     */
    public int activeField;
    public Button zdwSubButton;
    public Button xdwSubButton;
    public TextView zdwPriceUnitText;
    public TextView priceText;
    public TextView quantityLabel;
    public Animation slideOutAnimation;
    public Animation slideInAnimation;
    public TextView stockText;
    public LinearLayout zdwLayout;
    public TextView amountText;
    public TextView bigUnitLabel;
    public TextView frozenText;
    public Button xdwAddButton;
    public TextView middleUnitLabel;
    public EditText remarkInput;
    public EditText produceDateEdit;
    public StatisticsQuantityView statisticsView;
    public StatisticsQuantityView statisticsViewCopy;
    public ImageView toggleIcon;
    public EditTextDelayOnChanged amountInput;
    /**
     * Price per smallest unit; every amount is this times the smallest-unit quantity.
     */
    public BigDecimal unitPrice;
    public LinearLayout detailPanel;
    public LinearLayout summaryPanel;
    public ConstraintLayout expandedPanel;
    public ConstraintLayout collapsedPanel;
    /**
     * Last accepted big-unit value; restored into the input when a new entry is rejected.
     */
    public BigDecimal bigUnitCount;
    public BigDecimal smallUnitCount;
    public BigDecimal xUnitCount;
    /**
     * Smallest-unit total from the last accepted entry; checkQuantity applies the zero-price rule
     * only when a new total is not below it.
     */
    public int totalQuantity;
    public TextView amountLabel;
    public EntryHandler stockManager;
    /**
     * New GUID per instance; checkQuantity adds up only the sale rows whose dhcbid equals it, and
     * getStockQuantity uses it to look up remaining quantity while the session is paused.
     */
    public UUID orderId;
    /**
     * Index of the template row; rows made by createNewRow carry rowIndex + 1 as their RowIndex
     * extra, which is how saveRow tells them apart.
     */
    public int rowIndex;
    public ProductInfo product;
    public Customer warehouse;
    /**
     * Row this page is editing, or null until a nonzero quantity is first saved or checkQuantity
     * creates one.
     */
    public Row currentRow;
    public Row templateRow;
    public boolean readOnly;
    public SaleType saleType;
    public PriceInfo priceInfo;
    public SaleDetailView.AddNewRowListener updateListener;
    /**
     * Held weakly; when the table has been released, checkQuantity skips the order-remaining check
     * and returns false.
     */
    public WeakReference<SaleItemView8> saleTableRef;
    public EditTextDelayOnChanged bigUnitPriceInput;
    public EditTextDelayOnChanged smallUnitInput;
    public EditTextDelayOnChanged middleUnitPriceInput;
    public EditTextDelayOnChanged xUnitInput;
    public EditTextDelayOnChanged bigUnitInput;
    public EditTextDelayOnChanged basePriceInput;

    /**
     * Counters start at zero so the unchanged-value comparisons in onDelayedTextChanged work
     * before the first entry.
     */
    public SaleItemFragment() {
        unitPrice = BigDecimal.ZERO;
        bigUnitCount = BigDecimal.ZERO;
        smallUnitCount = BigDecimal.ZERO;
        xUnitCount = BigDecimal.ZERO;
        orderId = GuidHelper.newGuid();
    }

    /**
     * 创建销售页实例
     */
    public static SaleItemFragment newInstance5(MainActivity activity, EntryHandler stockManager) {
        // The returned object is a ProductSaleFragment, which the declared return type requires to
        // be assignable to SaleItemFragment; callers get the activity and stock handler already
        // set.
        ProductSaleFragment fragment = new ProductSaleFragment();
        fragment.activity = activity;
        fragment.stockManager = stockManager;
        return fragment;
    }

    public final void setTextSafely(EditText editText, String text) {
        // Routes the text through ValueHelper with selection argument 0 rather than calling
        // setText directly.
        ValueHelper.setTextWithSelection(editText, text, 0);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String imagePath) {
        // Hands the new image path to ValueHelper together with remarkInput as both source and
        // target view.
        ValueHelper.copyBuilderToEdit(remarkInput, new StringBuilder(), imagePath, remarkInput);
    }

    public void onDdwClick(View v) {
        BigDecimal count;
        // When unit fields are locked (readOnly) and this field is disabled, pressing plus only
        // shows a message.
        if (v.getId() == bigUnitAddButton.getId() && !bigUnitInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal quantity = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
        BigDecimal newQty;
        newQty = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
        // Focus is moved here because onDelayedTextChanged ignores changes to a field that does
        // not have focus.
        bigUnitInput.requestFocus();
        if (ValueHelper.editIsBlank(bigUnitInput)) {
            count = BigDecimal.ZERO;
        } else {
            count = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
        }
        int id = v.getId();
        if (id == R.id.ddwAdd) {
            count = count.add(BigDecimal.ONE);
        } else if (id == R.id.ddwSub) {
            // BigDecimal.compareTo returns only -1, 0 or 1, so this subtracts only for values
            // above one; at one or below the result is zero.
            if (count.compareTo(BigDecimal.ONE) >= 1) {
                count = count.subtract(BigDecimal.ONE);
            } else {
                count = BigDecimal.ZERO;
            }
        }
        // Zero clears the field without a stock check; any other value is written only if the
        // combined total passes checkQuantity, otherwise the field keeps its old text.
        if (count.compareTo(BigDecimal.ZERO) == 0) {
            bigUnitInput.setText("");
        } else if (checkQuantity(calcSmallUnitTotal(count, quantity, newQty))) {
            setTextSafely(bigUnitInput, ConvertUtils.formatDecimal(count));
        }
    }

    /**
     * 检查当前数量是否可以购买
     *
     * @return 成功
     */
    @Override
    public boolean isPageReady() {
        return checkQuantity(getTotalQuantity());
    }

    public void onXdwClick(View v) {
        BigDecimal count;
        // Same locked-field rule as onDdwClick, applied to the smallest-unit field.
        if (v.getId() == xdwAddButton.getId() && !xUnitInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal bigUnit = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
        BigDecimal smallUnit = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
        xUnitInput.requestFocus();
        if (ValueHelper.editIsBlank(xUnitInput)) {
            count = BigDecimal.ZERO;
        } else {
            count = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
        }
        int id = v.getId();
        if (id == R.id.xdwAdd) {
            count = count.add(BigDecimal.ONE);
        } else if (id == R.id.xdwSub) {
            // A count of exactly one passes this test and becomes zero, which then clears the
            // field below.
            if (count.compareTo(BigDecimal.ONE) >= 0) {
                count = count.subtract(BigDecimal.ONE);
            } else {
                count = BigDecimal.ZERO;
            }
        }
        if (count.compareTo(BigDecimal.ZERO) == 0) {
            xUnitInput.setText("");
        } else if (checkQuantity(calcSmallUnitTotal(bigUnit, smallUnit, count))) {
            setTextSafely(xUnitInput, ConvertUtils.formatDecimal(count));
        }
    }

    public void onZdwClick(View v) {
        BigDecimal count;
        // Same locked-field rule, applied to the middle-unit field.
        if (v.getId() == zdwAddButton.getId() && !smallUnitInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal bigUnit = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
        BigDecimal xUnit = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
        smallUnitInput.requestFocus();
        if (ValueHelper.editIsBlank(smallUnitInput)) {
            count = BigDecimal.ZERO;
        } else {
            count = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
        }
        int id = v.getId();
        if (id == R.id.zdwAdd) {
            count = count.add(BigDecimal.ONE);
        } else if (id == R.id.zdwSub) {
            if (count.compareTo(BigDecimal.ONE) >= 0) {
                count = count.subtract(BigDecimal.ONE);
            } else {
                count = BigDecimal.ZERO;
            }
        }
        if (count.compareTo(BigDecimal.ZERO) == 0) {
            smallUnitInput.setText("");
        } else if (checkQuantity(calcSmallUnitTotal(bigUnit, count, xUnit))) {
            setTextSafely(smallUnitInput, ConvertUtils.formatDecimal(count));
        }
    }

    /**
     * Computes quantity and amount the same way as refreshAmount, so a change to the formula
     * belongs in both. Example: conversionRate 12, midUnitRatio 6, entries 2 big, 1 middle, 3
     * smallest give 24 + 6 + 3 = 33; at unitPrice 1.5 the amount is 49.50.
     */
    public final void fillSaleRecord(Row row) {
        row.setInt("saleType", saleType.id);
        BigDecimal ddw = ValueHelper.parseChangedDecimal(bigUnitInput);
        BigDecimal xdw = ValueHelper.parseChangedDecimal(smallUnitInput);
        // zsl receives the middle-unit input; xsl receives the value storeDecimalField returns for
        // the smallest-unit input.
        BigDecimal zdw = ValueHelper.storeDecimalField(xUnitInput, row, "dsl", ddw);
        row.setDecimal("zsl", xdw);
        row.setDecimal("xsl", zdw);
        BigDecimal mainFix = ddw.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));
        // The middle-unit term is added only for a positive middle count, so zero or negative
        // middle entries contribute nothing.
        if (xdw.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal zdwFix = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));
            mainFix = mainFix.add(xdw.multiply(zdwFix));
        }
        mainFix = mainFix.add(zdw);
        BigDecimal amount = unitPrice.multiply(mainFix);
        // Amount is rounded half-up to two decimals, matching the amount shown by refreshAmount.
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        row.setDecimal("quantity", mainFix);
        row.setInt("jgjb", priceInfo.priceType);
        row.setDecimal("price", unitPrice);
        row.setDecimal("amount", amount);
        BigDecimal jf;
        // jf is computed only inside the session's date range and for a nonzero price; otherwise
        // zero is stored.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0)
            jf = ValueHelper.roundDecimalSum(
                    product.amountRate,
                    amount,
                    mainFix.multiply(product.salesRate));
        else jf = BigDecimal.ZERO;
        row.values[row.table.getFieldIndex("jf")] = jf.toPlainString();
        produceDateEdit.getText().toString().isEmpty();
        row.values[row.table.getFieldIndex("dyyscrq")] = produceDateEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = remarkInput.getText().toString();
        row.setInt("ConsignmentType", consignmentType);
        row.setInt("xsdwlx", activeField);
        // Reports the row with the template row's position in its table, so the listener can place
        // it next to the template.
        updateListener.onRowAdded(row, templateRow.table.rows.indexOf(templateRow));
    }

    /**
     * Returns true when the smallest-unit quantity may be sold. Products with a nonzero sortOrder
     * skip every check, and zero always passes and clears any error. Otherwise the order is:
     * zero-price rule, stock entry through stockManager, then remaining order quantity.
     */
    public final boolean checkQuantity(int quantity) {
        if (product.sortOrder != 0)
            return true;
        if (quantity == 0) {
            if (stockErrorText.getVisibility() != View.GONE) {
                stockErrorText.setVisibility(View.GONE);
                stockErrorText.setError(null);
                stockErrorText.setText("");
            }
            return true;
        }
        // The zero-price rule applies only when the quantity is not below the last accepted total,
        // so a user can still reduce a line.
        if (quantity >= this.totalQuantity) {
            if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
        }
        // recordEntry is passed the current row, product id, template production date and
        // quantity; a false result marks the line as short of stock.
        if (!stockManager.recordEntry(currentRow, product.productId,
                templateRow.getDate(templateRow.table.getFieldIndex("producedate")), quantity)) {
            UiHelper.showToast("出库超出库存数量！");
            stockErrorText.setVisibility(View.VISIBLE);
            stockErrorText.setError("");
            stockErrorText.setText("库存不足！");
            return false;
        }
        if (saleTableRef.get() != null) {
            // Adds up the quantity column of every sale row belonging to this order id.
            int totalOrdered = 0;
            for (Row saleRow : saleTableRef.get().getSaleTable().rows)
                if (ValueHelper.uuidColumnEquals(saleRow.table, "dhcbid", saleRow, orderId))
                    totalOrdered = ValueHelper.addIntColumn(saleRow.table, "quantity", saleRow, totalOrdered);
            // Creating the row here assigns currentRow as a side effect, so a later saveRow fills
            // this row instead of making another one.
            if (currentRow == null)
                currentRow = createNewRow();
            // The current row's own quantity is swapped for the new one so it is not counted
            // twice. Example: order rows total 10, this row holds 4, new quantity 6: 10 - 4 + 6 =
            // 12, which passes only if remaining stock is at least 12.
            totalOrdered = totalOrdered - currentRow.getInt(currentRow.table.getFieldIndex("quantity")) + quantity;
            if (getStockQuantity() >= totalOrdered)
                return true;
            stockErrorText.setVisibility(View.VISIBLE);
            stockErrorText.setError("");
            stockErrorText.setText("订货剩余不足！");
        }
        return false;
    }

    /**
     * With no current row, an all-zero entry does nothing and a nonzero one creates and fills a
     * new row. With a current row, a nonzero entry rewrites it.
     */
    public final void saveRow() {
        BigDecimal bigUnitValue = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
        BigDecimal smallUnitValue = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
        BigDecimal xUnitValue = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
        boolean isEmptyQuantity = bigUnitValue.compareTo(BigDecimal.ZERO) == 0
                && smallUnitValue.compareTo(BigDecimal.ZERO) == 0
                && xUnitValue.compareTo(BigDecimal.ZERO) == 0;
        if (currentRow != null) {
            // An all-zero entry marks the row with rowid 0 before deciding whether to discard it.
            if (isEmptyQuantity) {
                currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                Integer rowIndex = (Integer) currentRow.getExtra("RowIndex");
                // Rows made by createNewRow carry rowIndex + 1, so they pass this test and are
                // cleared, passed to stockManager.applyBoth and dropped; a row at or below
                // rowIndex is kept and rewritten with zero quantities by fillSaleRecord.
                if (rowIndex > this.rowIndex) {
                    Row row = currentRow;
                    clearRow(row);
                    clearRow(null);
                    stockManager.applyBoth(row, null);
                    currentRow = null;
                    return;
                }
            }
            fillSaleRecord(currentRow);
            return;
        }
        if (isEmptyQuantity)
            return;
        Row newRow = createNewRow();
        fillSaleRecord(newRow);
        currentRow = newRow;
    }

    /**
     * 刷新统计数量
     */
    public final void refreshStatistics() {
        String bigUnitStr = "";
        String middleUnitStr = "";
        String xUnitStr = "";

        // A unit without a name on the product shows an empty string, while a named unit with an
        // empty entry shows 0.
        if (!product.bigUnitName.isEmpty()) {
            bigUnitStr = ValueHelper.formatChangedDecimal(bigUnitInput);
            if (bigUnitStr.isEmpty()) {
                bigUnitStr = "0";
            }
        }
        if (!product.midUnitName.isEmpty()) {
            middleUnitStr = ValueHelper.formatChangedDecimal(smallUnitInput);
            if (middleUnitStr.isEmpty()) {
                middleUnitStr = "0";
            }
        }

        if (!product.smallUnit.isEmpty()) {
            xUnitStr = ValueHelper.formatChangedDecimal(xUnitInput);
            if (xUnitStr.isEmpty()) {
                xUnitStr = "0";
            }
        }
        // Both statistics views get identical values so they stay in step.
        statisticsView.bigView.setText(bigUnitStr);
        statisticsView.smallView.setText(middleUnitStr);
        statisticsView.xView.setText(xUnitStr);
        statisticsViewCopy.bigView.setText(bigUnitStr);
        statisticsViewCopy.smallView.setText(middleUnitStr);
        statisticsViewCopy.xView.setText(xUnitStr);
        amountText.setText(ValueHelper.editIsBlank(amountInput) ? "0元" : ValueHelper.appendEditText(amountInput, new StringBuilder(), "元"));
    }

    /**
     * 获取库存数
     */
    public final int getStockQuantity() {
        // While the session is paused, the remaining quantity comes from the sales detail for this
        // order id rather than from stock.
        if (UserSession.isPaused)
            return SalesDetail.findById(orderId).remainQty;
        UUID stockTypeId = templateRow.getUuid(templateRow.table.getFieldIndex("zcpid"));
        // Stock is looked up by warehouse, product display id, the template row's zcpid and sale
        // type; no matching record counts as zero.
        CustomerStock c = CustomerStock.findByCustomerProductType(warehouse.id, product.getDisplayId(), stockTypeId, saleType.id);
        if (c == null)
            return 0;
        return c.quantity;
    }

    /**
     * 获取总数量
     */
    public final int getTotalQuantity() {
        // Blank or unparsable inputs count as zero, so an empty page totals 0 and passes
        // checkQuantity.
        BigDecimal bigUnitValue = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
        BigDecimal smallUnitValue = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
        BigDecimal xUnitValue = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
        return calcSmallUnitTotal(bigUnitValue, smallUnitValue, xUnitValue);
    }

    /**
     * 切换面板显示
     */
    public void toggleDetailPanel() {
        // Collapsing also calls activity.exitSearchMode; expanding does not.
        if (expandedPanel.getVisibility() == View.VISIBLE) {
            toggleIcon.startAnimation(slideInAnimation);
            expandedPanel.setVisibility(View.GONE);
            detailPanel.setVisibility(View.INVISIBLE);
            summaryPanel.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();
            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            toggleIcon.startAnimation(slideOutAnimation);
            expandedPanel.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.VISIBLE);
            collapsedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 创建新行
     */
    public final Row createNewRow() {
        Row template = templateRow;
        // The copy comes from the template's own table; the RowIndex extra is what saveRow
        // compares with rowIndex.
        Row row = template.table.copyRow(template);
        row.extras.put("RowIndex", rowIndex + 1);
        return row;
    }

    /**
     * 刷新金额显示
     */
    public final void refreshAmount() {
        // Uses the same quantity formula as fillSaleRecord but writes only the amount input, not
        // the row.
        BigDecimal bigUnitValue = ValueHelper.parseChangedDecimal(bigUnitInput);
        BigDecimal smallUnitValue = ValueHelper.parseChangedDecimal(smallUnitInput);
        BigDecimal xUnitValue = ValueHelper.parseChangedDecimal(xUnitInput);
        BigDecimal quantity = bigUnitValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));
        if (smallUnitValue.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal smallUnitRatio = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));
            quantity = quantity.add(smallUnitValue.multiply(smallUnitRatio));
        }
        quantity = quantity.add(xUnitValue);
        BigDecimal amount = unitPrice.multiply(quantity);
        amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        amountInput.setText(ConvertUtils.formatDecimal(amount));
    }

    /**
     * A null row is ignored. Clears the quantity, amount, jf, date, remark and unit-type columns
     * and sets rowid to 0.
     */
    public final void clearRow(Row row) {
        if (row == null)
            return;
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

    /**
     * EditText 文本变化监听
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Each branch acts only while its field has focus; rollbacks clear focus before setting
        // the old text, so the rollback's own change event is ignored.
        int viewId = view.getId();
        BigDecimal newValue;
        if (viewId == R.id.txtXDWSL) {
            if (xUnitInput.hasFocus()) {
                // The check runs on the new total first; on failure focus is cleared and the last
                // accepted smallest-unit count is restored.
                if (checkQuantity(getTotalQuantity())) {
                    newValue = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
                    // An unchanged value skips the refresh and save steps.
                    if (newValue.compareTo(xUnitCount) == 0) {
                        return;
                    }
                    // The active field and enabled state are updated before the cached value, and
                    // saveRow runs last, after totalQuantity, amount and statistics reflect the
                    // new entry.
                    activeField = getActiveField();
                    updateEnabledFields();
                    xUnitCount = newValue;
                    totalQuantity = getTotalQuantity();
                    refreshAmount();
                    refreshStatistics();
                    saveRow();
                } else {
                    xUnitInput.clearFocus();
                    xUnitInput.setText(ConvertUtils.formatDecimal(xUnitCount));
                }
            }
            return;
        }
        if (viewId == R.id.txtDDWSL) {
            if (bigUnitInput.hasFocus()) {
                if (!checkQuantity(getTotalQuantity())) {
                    bigUnitInput.clearFocus();
                    bigUnitInput.setText(ConvertUtils.formatDecimal(bigUnitCount));
                    return;
                }
                newValue = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
                // The big count is converted to smallest units to test for a whole number.
                // Example: conversionRate 12 accepts 0.5 (6 units) but rejects 0.1 (1.2 units) and
                // restores bigUnitCount.
                BigDecimal smallUnitValue = newValue.multiply(product.conversionRate);
                double doubleValue = smallUnitValue.doubleValue();
                double intValue = smallUnitValue.intValue();
                // 换算后带小数则不能转换成小单位
                if (ValueHelper.decimalRemainder(intValue, intValue, doubleValue, intValue) > 0.0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    bigUnitInput.setText(ConvertUtils.formatDecimal(bigUnitCount));
                    return;
                }
                activeField = getActiveField();
                updateEnabledFields();
                bigUnitCount = newValue;
                totalQuantity = getTotalQuantity();
                refreshAmount();
                refreshStatistics();
                saveRow();
            }
        } else if (viewId == R.id.txtZDWSL) {
            if (smallUnitInput.hasFocus()) {
                if (checkQuantity(getTotalQuantity())) {
                    newValue = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
                    // Same whole-number test for the middle unit using midUnitRatio; with ratio 6,
                    // 0.5 gives 3 and is accepted.
                    BigDecimal convertedValue = newValue.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                    double doubleValue = convertedValue.doubleValue();
                    double intValue = convertedValue.intValue();
                    if (ValueHelper.decimalRemainder(intValue, intValue, doubleValue, intValue) > 0.0) {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                        smallUnitInput.setText(ConvertUtils.formatDecimal(smallUnitCount));
                        return;
                    }
                    if (newValue.compareTo(smallUnitCount) == 0) {
                        return;
                    }
                    activeField = getActiveField();
                    updateEnabledFields();
                    smallUnitCount = newValue;
                    totalQuantity = getTotalQuantity();
                    refreshAmount();
                    refreshStatistics();
                    saveRow();
                } else {
                    smallUnitInput.clearFocus();
                    smallUnitInput.setText(ConvertUtils.formatDecimal(smallUnitCount));
                }
            }
        }
    }

    /**
     * 更新价格相关输入框
     */
    public final void updatePriceFields(BigDecimal price, int excludeId) {
        // unitPrice is always updated; the input whose id equals excludeId is left alone, so the
        // field the user is typing in is not overwritten.
        unitPrice = price;
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            if (basePriceInput.getId() != excludeId) {
                ValueHelper.setChangedScaled(price, 8, 4, basePriceInput);
            }
            if (middleUnitPriceInput.getId() != excludeId) {
                // Middle-unit price is the unit price times midUnitRatio, rounded to eight
                // decimals; with price 1.25 and ratio 6 it shows 7.5.
                middleUnitPriceInput.setText(ConvertUtils.formatDecimal(price.multiply(new BigDecimal(product.midUnitRatio)).setScale(8, BigDecimal.ROUND_HALF_UP)));
            }
            if (bigUnitPriceInput.getId() != excludeId) {
                // Big-unit price is the unit price times conversionRate, rounded to two decimals;
                // with price 1.25 and rate 12 it shows 15.00.
                bigUnitPriceInput.setText(ConvertUtils.formatDecimal(price.multiply(product.conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        } else {
            // A zero price empties the non-excluded price fields instead of showing zeros.
            if (basePriceInput.getId() != excludeId) {
                basePriceInput.setText("");
            }
            if (middleUnitPriceInput.getId() != excludeId) {
                middleUnitPriceInput.setText("");
            }
            if (bigUnitPriceInput.getId() != excludeId) {
                bigUnitPriceInput.setText("");
            }
        }
    }

    /**
     * 显示库存数
     */
    public final void showStock(ProductInfo productInfo, int stockQuantity) {
        // The stock count in smallest units is split across the product's three unit names and
        // ratios, with conversionRate cut to an int, and written after the label into stockText.
        ValueHelper.setViewConcat("   库存：",
                SalesQueries.formatLongQuantityThreeUnits(stockQuantity, productInfo.conversionRate.intValue(), productInfo.bigUnitName, productInfo.midUnitName, productInfo.midUnitRatio, productInfo.smallUnit),
                stockText);
    }

    /**
     * 计算小单位总数
     */
    public final int calcSmallUnitTotal(BigDecimal bigUnit, BigDecimal smallUnit, BigDecimal xUnit) {
        // The big count is scaled by conversionRate and combined with the middle count,
        // midUnitRatio and smallest count into the int total that checkQuantity and totalQuantity
        // use.
        BigDecimal bigRatio = bigUnit.multiply(product.conversionRate);
        BigDecimal middleRatio = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));
        return ValueHelper.sumDecimalsToInt(smallUnit, middleRatio, bigRatio, xUnit);
    }

    /**
     * 确定当前录入的是哪个单位的输入框
     */
    public final int getActiveField() {
        int active = 0;
        // Only when readOnly is set is a field chosen: the first positive one among big, middle
        // and smallest gives 1, 2 or 3; otherwise 0.
        if (readOnly) {
            if (ValueHelper.parseChangedDouble(bigUnitInput) > 0) {
                active = 1;
            } else if (ValueHelper.parseChangedDouble(smallUnitInput) > 0) {
                active = 2;
            } else if (ValueHelper.parseEditInt(xUnitInput) > 0) {
                active = 3;
            }
        }
        return active;
    }

    /**
     * 更新可编辑输入框
     */
    public final void updateEnabledFields() {
        // With activeField 0 all three inputs are enabled; otherwise only the matching one is, so
        // with readOnly set one unit is locked in once it holds a value.
        bigUnitInput.setEnabled(activeField == 1 || activeField == 0);
        smallUnitInput.setEnabled(activeField == 2 || activeField == 0);
        xUnitInput.setEnabled(activeField == 3 || activeField == 0);
    }

    /**
     * 加载销售类型
     */
    public final void loadSaleType(int saleTypeId) {
        try {
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception ex) {
            // Any failure to load falls back to a fixed default sale type with price 1, so
            // saleType is not left unset.
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

}
