/*
 * Edits the quantities, price, date and remark of one product line in a sale order and writes them
 * into a Row copied from rowTemplate. Quantities come from three inputs (big, middle and loose
 * units), which are combined into one loose-unit count using product.conversionRate and
 * product.midUnitRatio. Each delayed text change or plus/minus click first passes checkStock,
 * which consults stockChecker and the remaining order quantity. The accepted value is then stored,
 * totals are recomputed and updateRow saves, creates or discards currentRow. Once one unit holds a
 * quantity, findFocusedField and updateEnabledFields lock the other two inputs.
 */
package app.order.ui;

import android.annotation.SuppressLint;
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

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.CustomerStock;
import app.sales.PriceInfo;
import app.sales.SalesDetail;
import app.sales.Warehouse;
import app.ui.list.OrderItemHelper;
import app.ui.list.SaleRowView6;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

public class SaleItemFragment3 extends BaseFragment implements
        EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    // UI 控件
    public Button xAddButton;
    public LinearLayout summaryLayout;
    public TextView priceLabel;
    public EditTextDelayOnChanged totalEdit;
    public LinearLayout detailLayout;
    public TextView stockLabel;
    public LinearLayout rowLayout;
    public TextView headerText;
    public TextView hintText;
    public EditText dateEdit;
    public EditText remarkEdit;
    public StatisticsQuantityView bigQuantityView;
    public ImageView toggleArrow;
    public ConstraintLayout mainPanel;
    public ConstraintLayout altPanel;
    public StatisticsQuantityView smallQuantityView;
    public TextView totalText;
    public TextView unitLabel;
    public TextView errorText;
    public TextView quantityHintText;
    public Animation showAnimation;
    public Animation hideAnimation;
    public LinearLayout bigUnitLayout;
    public TextView bigUnitNameText;
    public TextView bigUnitLabel;
    public EditTextDelayOnChanged bigQuantityEdit;
    public EditTextDelayOnChanged priceEdit;
    public Button bigSubButton;
    public Button bigAddButton;
    public LinearLayout smallUnitLayout;
    public TextView smallUnitNameText;
    public TextView smallUnitLabel;
    public EditTextDelayOnChanged smallQuantityEdit;
    public EditTextDelayOnChanged smallPriceEdit;
    public Button smallSubButton;
    public Button smallAddButton;
    public TextView smallDescText;
    public TextView xDescText;
    public EditTextDelayOnChanged xQuantityEdit;
    public EditTextDelayOnChanged bigPriceEdit;
    public Button xSubButton;

    // 单价
    public BigDecimal unitPrice = BigDecimal.ZERO;
    // 各种数量
    public BigDecimal bigQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;
    public BigDecimal xQuantity = BigDecimal.ZERO;
    // 小单位合计数量
    public int totalQuantity = 0;
    // 检查库存模块
    public EntryHandler stockChecker = null;

    /**
     * Compared with each sale row's dhcbid in checkStock to total the quantity already taken
     * against it. Also used as the SalesDetail lookup key when the session is paused.
     */
    public UUID tempId = GuidHelper.emptyGuid();
    public int saleType = 0;
    /**
     * newRow stores rowIndex + 1 as RowIndex. updateRow treats a current row whose RowIndex is
     * above this value as one created here, and discards it when it is emptied.
     */
    public int rowIndex = 0;
    public ProductInfo product = null;
    public Customer warehouse = null;
    public Warehouse storeInfo = null;
    /**
     * Row being edited. It is null until a nonzero quantity is saved or checkStock creates one,
     * and is reset to null when an added row is emptied.
     */
    public Row currentRow = null;
    /**
     * Source row copied by newRow. It also supplies producedate and zcpid, and its position in its
     * table is the index passed to rowSaver.
     */
    public Row rowTemplate = null;
    /**
     * When false, findFocusedField always returns 0, so all quantity inputs stay enabled and the
     * add buttons never show the locked-unit message.
     */
    public boolean editEnabled = false;
    /**
     * 0 means no unit is locked. 1, 2 and 3 mark the big, middle and loose input as the only one
     * left enabled.
     */
    public int focusedField = 0;
    public SaleType saleTypeInfo = null;
    public PriceInfo unitInfo = null;
    /**
     * Weak link to the sale list. When its target is gone, checkStock skips the remaining-order
     * check and returns false.
     */
    public WeakReference<SaleRowView6> saleOrderRef = null;
    /**
     * Receives every row that saveRow fills.
     */
    public OrderItemHelper.OnAddNewRowListener rowSaver = null;

    /**
     * Converts the three unit counts to one int count. The big count is multiplied by
     * conversionRate, and midUnitRatio is passed as a BigDecimal built from its text. The
     * combining is done by ValueHelper.sumDecimalsToInt.
     */
    public final int calcQuantity(BigDecimal big, BigDecimal small, BigDecimal x) {
        BigDecimal value = big.multiply(product.conversionRate);
        BigDecimal middleRate = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));
        return ValueHelper.sumDecimalsToInt(small, middleRate, value, x);
    }

    /**
     * Copies the current inputs into row and hands it to rowSaver. The loose-unit quantity is big
     * × conversionRate, plus middle × midUnitRatio when the middle count is positive, plus the
     * loose count. Example: 2 big at rate 12, 1 middle at ratio 6 and 3 loose give 33.
     */
    public final void saveRow(Row row) {
        row.setInt("saleType", this.saleTypeInfo.id);
        BigDecimal dv = ValueHelper.parseChangedDecimal(this.bigQuantityEdit);
        BigDecimal small = ValueHelper.parseChangedDecimal(this.smallQuantityEdit);
        // The helper receives the row, the field name dsl and the big count. Its result is stored
        // as xsl and used as the loose count below.
        BigDecimal amount = ValueHelper.storeDecimalField(this.xQuantityEdit, row, "dsl", dv);
        row.setDecimal("zsl", small);
        row.setDecimal("xsl", amount);

        BigDecimal value = dv.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.product.conversionRate, "")));
        if (small.compareTo(BigDecimal.ZERO) > 0) {
            value = value.add(small.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.product.midUnitRatio, ""))));
        }
        BigDecimal quantity = value.add(amount);
        // Rounded half-up to two decimals. Example: a price of 2.345 × 3 = 7.035 is stored as
        // 7.04.
        BigDecimal total = this.unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        row.setDecimal("quantity", quantity);
        row.setInt("jgjb", this.unitInfo.priceType);
        row.setDecimal("price", this.unitPrice);
        row.setDecimal("amount", total);

        BigDecimal jf;
        // jf is computed only inside UserSession's date range and only when the unit price is
        // nonzero; otherwise it is zero.
        if (UserSession.isInDateRange() && this.unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal cost = this.product.salesRate.multiply(quantity);
            jf = ValueHelper.roundDecimalSum(this.product.amountRate, total, cost);
        } else {
            jf = BigDecimal.ZERO;
        }
        String s = jf.toPlainString();
        row.values[row.table.getFieldIndex("jf")] = s;
        this.dateEdit.getText().toString().isEmpty();
        s = this.dateEdit.getText().toString();
        // The date and remark are copied as typed, so an empty field stores an empty string.
        row.values[row.table.getFieldIndex("dyyscrq")] = s;
        s = this.remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = s;
        row.setInt("xsdwlx", this.focusedField);
        // The index passed is rowTemplate's position in its table, not the new row's, so every row
        // saved from this fragment reports the same position.
        this.rowSaver.onAddNewRow(row, this.rowTemplate.table.rows.indexOf(this.rowTemplate));
    }

    /** 检查库存和订货剩余数量 */
    public final boolean checkStock(int quantity) {
        // A nonzero sortOrder skips all checks and accepts any quantity.
        if (product.sortOrder != 0) return true;

        if (quantity == 0) {
            // 数量为0时隐藏提示
            if (errorText.getVisibility() != View.GONE) {
                errorText.setVisibility(View.GONE);
                errorText.setError(null);
                errorText.setText("");
            }
            return true;
        }
        // Ensures recordEntry and the remaining-order sum have a row to work with. This may create
        // currentRow before any value is saved.
        if (currentRow == null) {
            currentRow = newRow();
        }
        // totalQuantity still holds the last accepted total here, because callers update it only
        // after this check passes. So a total at or above that value is refused when the unit
        // price is zero but the sale type's price is not.
        if (quantity >= totalQuantity && unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleTypeInfo.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        // stockChecker records this row's quantity against the product and the template's
        // producedate. A false result means stock is short, and the error label is shown.
        if (!stockChecker.recordEntry(currentRow, product.productId, rowTemplate.getDate(rowTemplate.table.getFieldIndex("producedate")), quantity)) {
            UiHelper.showToast("出库超出库存数量！");
            errorText.setVisibility(View.VISIBLE);
            errorText.setError("");
            errorText.setText("库存不足！");
            return false;
        }
        if (saleOrderRef.get() != null) {
            // Sums the quantity of every sale row whose dhcbid equals tempId, which may include
            // currentRow itself.
            int sum = 0;
            for (Row row : saleOrderRef.get().getSaleTable().rows) {
                if (ValueHelper.uuidFieldEquals(row.table, "dhcbid", row, this.tempId)) {
                    sum = ValueHelper.readFieldPlus(row.table, "quantity", row, sum);
                }
            }
            if (currentRow == null) {
                currentRow = newRow();
            }
            // Replaces this row's saved quantity with the proposed one. Example: a sum of 10 that
            // includes this row's 4, with a new quantity of 6, needs 12.
            int needQuantity = sum - currentRow.getInt(currentRow.table.getFieldIndex("quantity")) + quantity;
            if (availableQuantity() >= needQuantity) {
                return true;
            }
            errorText.setVisibility(View.VISIBLE);
            errorText.setError("");
            errorText.setText("订货剩余不足！");
        }
        return false;
    }

    /**
     * Saves the inputs into currentRow, creating the row on first use. When all three counts are
     * zero, nothing is created, and a row created by newRow is cleared and dropped instead of
     * saved.
     */
    public final void updateRow() {
        BigDecimal big = ConvertUtils.toBigDecimalOrZero(this.bigQuantityEdit.getText());
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(this.smallQuantityEdit.getText());
        BigDecimal x = ConvertUtils.toBigDecimalOrZero(this.xQuantityEdit.getText());
        // 三个输入框都没有数量，则清空当前行
        boolean hasChanged = big.compareTo(BigDecimal.ZERO) == 0 && small.compareTo(BigDecimal.ZERO) == 0
                && x.compareTo(BigDecimal.ZERO) == 0;
        if (this.currentRow != null) {
            if (hasChanged) {
                // 行id清0
                this.currentRow.values[this.currentRow.table.getFieldIndex("rowid")] = "0";
                // Rows from newRow carry RowIndex = rowIndex + 1, so this branch catches rows
                // added here. Any other row is saved with rowid "0" and zero counts, not removed.
                if (((Integer) this.currentRow.getExtra("RowIndex")).intValue() > this.rowIndex) {
                    Row row = this.currentRow;
                    this.clearRow(row);
                    this.clearRow(null);
                    // Lets stockChecker release what the cleared row had recorded before the
                    // reference is dropped.
                    this.stockChecker.applyBoth(row, null);
                    this.currentRow = null;
                    return;
                }
            }
            this.saveRow(this.currentRow);
        } else {
            // All counts are zero and no row exists, so nothing needs saving.
            if (hasChanged) return;
            Row row = newRow();
            this.saveRow(row);
            this.currentRow = row;
        }
    }

    /** 更新数量合计和金额显示 */
    public final void refreshTotals() {
        String big = "";
        String small = "";
        String x = "";
        if (!this.product.bigUnitName.isEmpty()) {
            big = ValueHelper.formatChangedDecimal(this.bigQuantityEdit);
            if (big.isEmpty()) {
                big = "0";
            }
        }
        if (!this.product.midUnitName.isEmpty()) {
            small = ValueHelper.formatChangedDecimal(this.smallQuantityEdit);
            if (small.isEmpty()) {
                small = "0";
            }
        }
        if (!this.product.smallUnit.isEmpty()) {
            x = ValueHelper.formatChangedDecimal(this.xQuantityEdit);
            if (x.isEmpty()) {
                x = "0";
            }
        }

        this.bigQuantityView.bigLabelView.setText(big);
        this.bigQuantityView.smallLabelView.setText(small);
        this.bigQuantityView.xLabelView.setText(x);

        this.smallQuantityView.bigLabelView.setText(big);
        this.smallQuantityView.smallLabelView.setText(small);
        this.smallQuantityView.xLabelView.setText(x);

        // A blank total field shows "0元"; otherwise its text is shown with 元 appended.
        this.totalText.setText(ValueHelper.editIsBlank(this.totalEdit) ? "0元" : ValueHelper.appendEditText(this.totalEdit, new StringBuilder(), "元"));
    }

    /** 订货剩余可用数量 */
    public final int availableQuantity() {
        if (UserSession.isPaused) {
            SalesDetail detail = SalesDetail.findById(this.tempId);
            return detail.remainQty;
        }
        UUID dhcbmxid = rowTemplate.getUuid(rowTemplate.table.getFieldIndex("zcpid"));
        CustomerStock stock = CustomerStock.findByCustomerProductType(warehouse.id, product.getDisplayId(), dhcbmxid, saleTypeInfo.id);
        return stock == null ? 0 : stock.quantity;
    }

    /**
     * Combined loose-unit count of the three current inputs. Empty or unparsable text counts as
     * zero.
     */
    public final int calcSmallQuantity() {
        BigDecimal dv = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
        BigDecimal x = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
        return calcQuantity(dv, small, x);
    }

    /**
     * Swaps between the main and the alternate panel and animates the arrow. Collapsing hides the
     * summary and detail as INVISIBLE, so they keep their layout space, and leaves search mode.
     */
    public void togglePanel() {
        if (mainPanel.getVisibility() == View.VISIBLE) {
            toggleArrow.startAnimation(showAnimation);
            mainPanel.setVisibility(View.GONE);
            summaryLayout.setVisibility(View.INVISIBLE);
            detailLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            altPanel.setVisibility(View.VISIBLE);
        } else {
            toggleArrow.startAnimation(hideAnimation);
            mainPanel.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            altPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Copies rowTemplate into a new row. RowIndex, type and ckid are stored in the row's extras,
     * not its values; RowIndex is the marker updateRow checks.
     */
    public final Row newRow() {
        Row row = rowTemplate.table.copyRow(rowTemplate);
        row.extras.put("RowIndex", this.rowIndex + 1);
        row.extras.put("type", this.saleType);
        String idStr = this.storeInfo.warehouseId.toString();
        row.extras.put("ckid", idStr);
        return row;
    }

    /**
     * Same quantity formula as saveRow. The rounded amount is written into totalEdit, which
     * refreshTotals then reads, so this must run first.
     */
    public final void refreshAmount() {
        BigDecimal gst = ValueHelper.parseChangedDecimal(this.bigQuantityEdit);
        BigDecimal big = ValueHelper.parseChangedDecimal(this.smallQuantityEdit);
        BigDecimal sl = ValueHelper.parseChangedDecimal(this.xQuantityEdit);
        BigDecimal subtotal = gst.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.product.conversionRate, "")));
        if (big.compareTo(BigDecimal.ZERO) > 0) {
            subtotal = subtotal.add(big.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.product.midUnitRatio, ""))));
        }
        BigDecimal fullQuantity = subtotal.add(sl);
        BigDecimal total = this.unitPrice.multiply(fullQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        this.totalEdit.setText(ConvertUtils.formatDecimal(total));
    }

    /** 清空行的数量和金额 */
    public final void clearRow(Row row) {
        // Null is ignored.
        if (row == null) return;

        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        // Amounts reset to "0.00", counts and the remark to empty, and the date field to a fixed
        // date.
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("jf")] = "0.00";
        row.values[row.table.getFieldIndex("dyyscrq")] = "2000-01-01";
        row.values[row.table.getFieldIndex("bz")] = "";
        row.values[row.table.getFieldIndex("xsdwlx")] = "";
    }

    /** 需要在销售过程中检测是否充足 */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Each case acts only while its input has focus. Text set on an unfocused input is
        // therefore not checked or saved again.
        switch (view.getId()) {
            case com.ixrilor.fenxiao.R.id.txtDDWSL://大单位数量
                if (bigQuantityEdit.hasFocus()) {
                    // On failure the input loses focus and falls through to the restore below,
                    // which puts back the last accepted big count.
                    if (!checkStock(calcSmallQuantity())) {
                        bigQuantityEdit.clearFocus();
                    } else {
                        BigDecimal value = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
                        BigDecimal temp = value.multiply(product.conversionRate);
                        double doubleValue = temp.doubleValue();
                        double intPart = temp.intValue();
                        // 换算后的小单位数量须为整数
                        if (!(ValueHelper.calcDoubleDiff(intPart, intPart, doubleValue, intPart) > 0.0)) {
                            // Locks the other inputs before the value is accepted. The total must
                            // be computed before refreshAmount, and refreshAmount must run before
                            // refreshTotals.
                            focusedField = findFocusedField();
                            updateEnabledFields();
                            bigQuantity = value;
                            // 计算总数
                            totalQuantity = calcSmallQuantity();
                            // 计算总价
                            refreshAmount();
                            refreshTotals();
                            // 保存
                            updateRow();
                            break;
                        }
                        UiHelper.showToast("大数量无法转换成小单位");
                    }
                    bigQuantityEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
                }
                break;
            case com.ixrilor.fenxiao.R.id.txtXDWSL:
                if (xQuantityEdit.hasFocus()) {
                    // The loose unit needs no whole-number check, because it is already the
                    // smallest unit.
                    if (!checkStock(calcSmallQuantity())) {
                        xQuantityEdit.clearFocus();
                        xQuantityEdit.setText(ConvertUtils.formatDecimal(xQuantity));
                    } else {
                        BigDecimal value = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
                        // An unchanged value is not saved again.
                        if (value.compareTo(xQuantity) != 0) {
                            // 自动设置剩下的文本框不可编辑
                            focusedField = findFocusedField();
                            updateEnabledFields();
                            xQuantity = value;
                            // 计算总数
                            totalQuantity = calcSmallQuantity();
                            // 计算总价
                            refreshAmount();
                            refreshTotals();
                            // 保存
                            updateRow();
                        }
                    }
                }

                break;
            case com.ixrilor.fenxiao.R.id.txtZDWSL://中单位数量
                if (smallQuantityEdit.hasFocus()) {
                    if (!checkStock(calcSmallQuantity())) {
                        smallQuantityEdit.clearFocus();
                    } else {
                        BigDecimal value = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
                        BigDecimal temp = value.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                        double doubleValue = temp.doubleValue();
                        double intPart = temp.intValue();
                        // 换算后的小单位数量须为整数
                        if (!(ValueHelper.calcDoubleDiff(intPart, intPart, doubleValue, intPart) > 0.0)) {
                            // An unchanged middle count leaves early, without saving or restoring.
                            if (value.compareTo(smallQuantity) == 0) {
                                break;
                            }
                            focusedField = findFocusedField();
                            updateEnabledFields();
                            smallQuantity = value;
                            // 计算总数
                            totalQuantity = calcSmallQuantity();
                            // 计算总价
                            refreshAmount();
                            refreshTotals();
                            // 保存
                            updateRow();
                            break;
                        }
                        UiHelper.showToast("中单位数量无法转换成小单位");
                    }
                    smallQuantityEdit.setText(ConvertUtils.formatDecimal(smallQuantity));
                }

                break;
            default:
                break;
        }
    }

    /**
     * 设置单价，并更新其他单位的单价
     */
    public final void setUnitPrice(BigDecimal value, int id) {
        this.unitPrice = value;
        // A zero price blanks the other inputs instead of showing zeros.
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            if (bigPriceEdit.getId() != id) {
                bigPriceEdit.setText("");
            }
            if (smallPriceEdit.getId() != id) {
                smallPriceEdit.setText("");
            }
            if (priceEdit.getId() != id) {
                priceEdit.setText("");
            }
        } else {
            if (bigPriceEdit.getId() != id) {
                // The scaling with 8 and 4 is done by ValueHelper.setChangedScaled.
                ValueHelper.setChangedScaled(value, 8, 4, bigPriceEdit);
            }
            if (smallPriceEdit.getId() != id) {
                // Multiplied by midUnitRatio at 8 decimals. Example: 0.5 × 6 = 3.00000000 before
                // formatting.
                smallPriceEdit.setText(ConvertUtils.formatDecimal(value.multiply(new BigDecimal(product.midUnitRatio)).setScale(8, BigDecimal.ROUND_HALF_UP)));
            }
            if (priceEdit.getId() != id) {
                // Multiplied by conversionRate and rounded to 2 decimals. Example: 0.5 × 12 =
                // 6.00.
                priceEdit.setText(ConvertUtils.formatDecimal(value.multiply(product.conversionRate).setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        }
    }

    /**
     * Returns a SaleDetailFragment with only activity and stockChecker set. product, rowTemplate,
     * saleTypeInfo and the views must be assigned before the quantity methods run, because they
     * dereference them.
     */
    public static SaleItemFragment3 newInstance12(MainActivity activity, EntryHandler stock) {
        SaleDetailFragment view = new SaleDetailFragment();
        view.activity = activity;
        view.stockChecker = stock;
        return view;
    }

    public final void setTextNoFocus(EditText edit, String text) {
        ValueHelper.setTextWithSelection(edit, text, 0);
    }

    /**
     * The formatted date goes into dateEdit, which saveRow stores as dyyscrq.
     */
    public void onDateSelected(Calendar calendar, DatePicker picker, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        dateEdit.setText(DateUtils.formatDate(calendar.getTime()));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String uri) {
        EditText edit = remarkEdit;
        StringBuilder builder = new StringBuilder();
        ValueHelper.appendToEditText(remarkEdit, builder, uri, edit);
    }

    /**
     * Plus/minus handler for the big unit. Pressing plus while the input is disabled by another
     * unit's lock shows msg_ddw. A nonzero result is written only if checkStock accepts the
     * combined count.
     */
    public void onBigUnitClick(View v) {
        if (v.getId() == bigAddButton.getId() && !bigQuantityEdit.isEnabled() && editEnabled) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
        BigDecimal x = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
        // Focus is taken first because onDelayedTextChanged only handles a focused input.
        bigQuantityEdit.requestFocus();
        BigDecimal newQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(bigQuantityEdit)) {
            newQty = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
        }
        switch (v.getId()) {
            case com.ixrilor.fenxiao.R.id.ddwAdd:
                newQty = newQty.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.ddwSub:
                // Any count of one or less becomes zero. Example: 0.5 minus gives 0, which clears
                // the input.
                if (newQty.compareTo(BigDecimal.ONE) < 1) {
                    newQty = BigDecimal.ZERO;
                } else {
                    newQty = newQty.subtract(BigDecimal.ONE);
                }
                break;
            default:
                break;
        }
        if (newQty.compareTo(BigDecimal.ZERO) == 0) {
            bigQuantityEdit.setText("");
        } else if (checkStock(calcQuantity(newQty, small, x))) {
            setTextNoFocus(bigQuantityEdit, ConvertUtils.formatDecimal(newQty));
        }
    }

    @Override
    public boolean isPageReady() {
        // Readiness is checkStock on the current combined count, which also shows or hides the
        // error label.
        return checkStock(calcSmallQuantity());
    }

    /**
     * Loose-unit counterpart of onBigUnitClick: the same lock message, then a stock check on the
     * proposed count before the text is written.
     */
    public void onXUnitClick(View v) {
        if (v.getId() == xAddButton.getId() && !xQuantityEdit.isEnabled() && editEnabled) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal big = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
        xQuantityEdit.requestFocus();
        BigDecimal newQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(xQuantityEdit)) {
            newQty = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
        }
        switch (v.getId()) {
            case com.ixrilor.fenxiao.R.id.xdwAdd:
                newQty = newQty.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.xdwSub:
                if (newQty.compareTo(BigDecimal.ONE) < 0) {
                    newQty = BigDecimal.ZERO;
                } else {
                    newQty = newQty.subtract(BigDecimal.ONE);
                }
                break;
            default:
                break;
        }
        if (newQty.compareTo(BigDecimal.ZERO) == 0) {
            xQuantityEdit.setText("");
        } else if (checkStock(calcQuantity(big, small, newQty))) {
            setTextNoFocus(xQuantityEdit, ConvertUtils.formatDecimal(newQty));
        }
    }

    public final void loadSaleType(final int typeId) {
        try {
            // Any failure while loading falls back to a fixed sale type with price 1. Because that
            // price is nonzero, the zero-price guard in checkStock stays active.
            this.saleTypeInfo = SaleType.loadById(typeId);
        } catch (Exception ex) {
            this.saleTypeInfo = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * Middle-unit counterpart of onBigUnitClick, checking the proposed middle count with the
     * current big and loose counts.
     */
    public void onSmallUnitClick(View v) {
        if (v.getId() == smallAddButton.getId() && !smallQuantityEdit.isEnabled() && editEnabled) {
            UiHelper.showToastById(com.ixrilor.fenxiao.R.string.msg_ddw);
            return;
        }
        BigDecimal big = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
        BigDecimal x = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
        smallQuantityEdit.requestFocus();
        BigDecimal newQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallQuantityEdit)) {
            newQty = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
        }
        switch (v.getId()) {
            case com.ixrilor.fenxiao.R.id.zdwAdd:
                newQty = newQty.add(BigDecimal.ONE);
                break;
            case com.ixrilor.fenxiao.R.id.zdwSub:
                if (newQty.compareTo(BigDecimal.ONE) < 0) {
                    newQty = BigDecimal.ZERO;
                } else {
                    newQty = newQty.subtract(BigDecimal.ONE);
                }
                break;
            default:
                break;
        }
        if (newQty.compareTo(BigDecimal.ZERO) == 0) {
            smallQuantityEdit.setText("");
        } else if (checkStock(calcQuantity(big, newQty, x))) {
            setTextNoFocus(smallQuantityEdit, ConvertUtils.formatDecimal(newQty));
        }
    }

    /**
     * Returns the first unit holding a positive count, checked in the order big (1), middle (2),
     * loose (3). Example: big 0 and middle 2 gives 2. It returns 0 when all are zero or editing is
     * disabled.
     */
    public final int findFocusedField() {
        if (!this.editEnabled) return 0;

        if (ValueHelper.parseChangedDouble(this.bigQuantityEdit) > 0.0) return 1;
        if (ValueHelper.parseChangedDouble(this.smallQuantityEdit) > 0.0) return 2;
        if (ValueHelper.parseEditInt(this.xQuantityEdit) > 0) return 3;
        return 0;
    }

    /**
     * Code 0 enables all three inputs; any other code leaves only the matching input enabled.
     * Clearing every count therefore unlocks all inputs at the next change.
     */
    public final void updateEnabledFields() {
        this.bigQuantityEdit.setEnabled(this.focusedField == 1 || this.focusedField == 0);
        this.smallQuantityEdit.setEnabled(this.focusedField == 2 || this.focusedField == 0);
        this.xQuantityEdit.setEnabled(this.focusedField == 3 || this.focusedField == 0);
    }

}
