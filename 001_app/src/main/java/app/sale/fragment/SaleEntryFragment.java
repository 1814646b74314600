/*
 * Drives one product line of a sale entry screen: three unit quantity inputs (large, medium,
 * small), a price per small unit and a row in a data Table. Typed changes arrive through
 * onDelayedTextChanged and button clicks through the on*UnitClick handlers; both check stock with
 * checkStock before accepting a value. Accepted values go through refreshAmount, refreshSummary
 * and saveRow, which fills the row and hands it to saver. The fields largeQty, mediumQty and
 * smallQty hold the last accepted quantities and are written back into an input when a change is
 * rejected. buildPrice and applyPrice set unitPrice from the chosen sale type, and loadRow reruns
 * both after a sale type is picked.
 */
package app.sale.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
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

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.sales.ReturnPlan;
import app.sales.PriceInfo;
import app.sales.Customer;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.sale.fragment2.EntryHandler;
import app.customer.ui.ProductImageFragment2;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.list.SaleDetailView;
import app.main.MainActivity;

import java.math.BigDecimal;
import java.util.UUID;

public class SaleEntryFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener,   
        ProductImageFragment2.ImageChangeListener {

    public TextView bigUnitLabel;
    public TextView mediumUnitText;
    public TextView smallUnitText;
    public EditTextDelayOnChanged smallQtyInput;
    public EditTextDelayOnChanged mediumQtyInput;
    public EditTextDelayOnChanged largeQtyInput;
    public Button smallUnitMinus;
    public Button smallUnitButton;
    public Button mediumUnitMinus;
    public Button mediumUnitButton;
    public Button bigUnitMinus;
    public Button largeUnitButton;
    public TextView smallUnitPriceLabel;
    public TextView mediumUnitPriceLabel;
    public TextView bigUnitPriceLabel;
    public TextView totalAmountText;
    //展开区域隐藏图标
    public ImageView expandIcon;
    //可展开的框
    public ConstraintLayout expandedPanel;
    //收缩框(不可展开)
    public ConstraintLayout collapsedPanel;
    //显示错误行
    public TextView errorText;

    public TextView stockDetailText;

    public EditTextDelayOnChanged basePriceInput;
    public EditText deliveryDateInput;
    public EditText remarkInput;
    public TextView stockText;

    public TextView saleTypeText;
    public TextView priceText;
    public LinearLayout saleTypeLayout;
    public LinearLayout priceRowLayout;
    public LinearLayout stockRowLayout;
    public LinearLayout mediumUnitLayout;
    public LinearLayout bigUnitLayout;
    public EditTextDelayOnChanged amountInput;
    public EditTextDelayOnChanged largePriceInput;
    public EditTextDelayOnChanged mediumPriceInput;
    public StatisticsQuantityView statisticsViewTop;
    public StatisticsQuantityView statisticsViewBottom;

    /**
     * Price per small unit; applyUnitPrice scales it by midUnitRatio and conversionRate for the
     * medium and large price inputs.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;

    /**
     * Last accepted large-unit quantity; a rejected edit is replaced with this value.
     */
    public BigDecimal largeQty = BigDecimal.ZERO;
    public BigDecimal mediumQty = BigDecimal.ZERO;
    public BigDecimal smallQty = BigDecimal.ZERO;
    /**
     * Price source from buildPrice; its priceType is written to the row's "jgjb" field by
     * fillRowData.
     */
    public PriceInfo priceResult;


    public SaleType saleType;

    /**
     * Supplies remainingQuantity, the order limit that checkStock compares every needed quantity
     * against.
     */
    public ReturnPlan stock;

    public Animation expandAnimation;
    public Animation collapseAnimation;

    public EntryHandler saleListener;
    public int consignmentType;

    /**
     * Rows offered by showSaleTypePicker; with one row or fewer the picker does not open.
     */
    public Table dataTable;
    //行数
    public int rowIndex;

    /**
     * Template row: createRow copies it, buildPrice reads its ids, and fillRowData reports its
     * index in its table to saver.
     */
    public Row currentRow;
    //商品配置信息
    public ProductInfo config;
    //销售对象
    public Customer product;
    public Warehouse operator;
    //修改行
    public Row editingRow;
    public boolean readOnly = false;
    //0 全部可编辑, 1 只能编辑大单位, 2 只能编辑中单位, 3 只能编辑小单位
    public int editableUnit = 0;

    public SaleDetailView.AddNewRowListener saver;

    /**
     * Product id passed to the stock query in checkStock.
     */
    public UUID currentUuid = GuidHelper.emptyGuid();

    /**
     * 折算成小单位的总数量
     */
    public final int computeAvailable(BigDecimal large, BigDecimal medium, BigDecimal small) {
        // Passes medium with midUnitRatio, large already scaled by conversionRate, and small to
        // ValueHelper.sumDecimalsToInt. Callers pass a candidate quantity for one unit and the
        // stored fields for the others, so a value can be checked before it is shown.
        return ValueHelper.sumDecimalsToInt(
                medium,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), config.midUnitRatio, "")),
                large.multiply(config.conversionRate), small
        );
    }

    /**
     * 把输入的数量、金额等写入行
     */
    public final void fillRowData(Row row) {
        // Saves the sale type before the quantities, so the row matches the type that set
        // unitPrice.
        row.setInt("saleType", saleType.id);

        BigDecimal large = ValueHelper.parseDecimal(largeQtyInput);
        BigDecimal medium = ValueHelper.parseDecimal(mediumQtyInput);
        // The helper receives the row, the "dsl" field name and the large quantity; the medium and
        // small values go to "zsl" and "xsl" below.
        BigDecimal small = ValueHelper.storeDecimalField(smallQtyInput, row, "dsl", large);
        row.setDecimal("zsl", medium);
        row.setDecimal("xsl", small);
        // Everything is converted to small units. With conversionRate 12, midUnitRatio 6 and
        // inputs 2, 1, 3, quantity is 24 + 6 + 3 = 33.
        BigDecimal quantity = large.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), config.conversionRate, "")));
        // The medium part is added only when it is positive; zero or negative medium input adds
        // nothing.
        if (medium.compareTo(BigDecimal.ZERO) > 0) {
            quantity = quantity.add(medium.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), config.midUnitRatio, ""))));
        }
        quantity = quantity.add(small);
        // Rounded half-up to 2 places: unitPrice 1.5 times 33 gives 49.50.
        BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        row.setDecimal("quantity", quantity);
        row.setInt("jgjb", priceResult.priceType);
        row.setDecimal("price", unitPrice);
        row.setDecimal("amount", amount);
        final BigDecimal basePoint;
        // Points are computed only inside the session's date range and for a nonzero price;
        // otherwise the row stores zero.
        if (UserSession.isInDateRange() && BigDecimal.ZERO.compareTo(unitPrice) != 0) {
            BigDecimal quantityPoints = config.salesRate.multiply(quantity);
            // Combines amountRate, the amount and salesRate × quantity through the helper; the
            // result is stored as plain text so no exponent form reaches the row.
            basePoint = ValueHelper.roundDecimalSum(config.amountRate, amount, quantityPoints);
        } else {
            basePoint = BigDecimal.ZERO;
        }
        row.values[row.table.getFieldIndex("jf")] = basePoint.toPlainString();
        String deliveryDate = deliveryDateInput.getText().toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = deliveryDate;
        //描述
        String remark = remarkInput.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = remark;
        row.setInt("ConsignmentType", consignmentType);
        row.setInt("xsdwlx", editableUnit);
        // Every fill is reported at once with the index of currentRow in its table, so saver sees
        // each saved change.
        saver.onRowAdded(row, currentRow.table.rows.indexOf(currentRow));
    }

    /**
     * Callback of the sale type picker: the type id is read from the chosen row's "id" field, then
     * the price is rebuilt, applied and the row saved again. Any exception is printed and
     * swallowed, so a failure partway leaves the fields already updated as they are.
     */
    public void loadRow(Row row) {
        try {
            //--> 加载销售类型文本
            int saleTypeId = row.getInt(row.table.getFieldIndex("id"));
            saleType = SaleType.loadById(saleTypeId);
            saleTypeText.setText(saleType.name);
            priceResult = buildPrice();
            applyPrice(priceResult);
            priceText.setText(priceResult.getPriceTypeName());
            saveRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 库存检测
     */
    public final boolean checkStock(int neededQty) {
        // A nonzero sortOrder turns stock checking off for this product.
        if (config.sortOrder != 0) {
            //不用检测
            return true;
        }
        // Zero needed means nothing to check, and any earlier error line is cleared.
        if (neededQty == 0) {
            hideError();
            return true;
        }
        // Side effect: checking stock can create editingRow from currentRow when none exists yet.
        if (editingRow == null) {
            editingRow = createRow();
        }
        Row row = editingRow;
        // Warehouse stock is queried only when the row's "spsx" value is 0, and only outside
        // salesman mode.
        boolean isQuotaStock = row.getInt(row.table.getFieldIndex("spsx")) == 0;
        if (isQuotaStock) {
            UUID productId = currentUuid;
            UUID warehouseId = config.getDisplayId();
            // The warehouse comes from config.getDisplayId() and the product from currentUuid; a
            // shortage shows a toast and the error line, and returns false before the order limit
            // is checked.
            if (!UserSession.isSalesmanMode && SalesQueries.getStockQuantity(warehouseId, productId) < neededQty) {
                UiHelper.showToast("出库超出库存数量！");
                this.errorText.setVisibility(View.VISIBLE);
                this.errorText.setError("");
                this.errorText.setText("库存不足！");
                return false;
            }
        }
        // The needed quantity must also fit within the plan's remaining quantity; e.g. remaining
        // 10 allows 10 but rejects 11.
        if (stock.remainingQuantity.intValue() >= neededQty) {
            hideError();
        } else {
            this.errorText.setVisibility(View.VISIBLE);
            this.errorText.setError("");
            this.errorText.setText("订货剩余不足！");
            return false;
        }
        return true;
    }

    /**
     * 按输入更新修改行: 数量全为0时清除新增行, 否则写入数据
     */
    public final void saveRow() {
        // Empty or unparsable input counts as zero.
        BigDecimal large = ConvertUtils.toBigDecimalOrZero(largeQtyInput.getText());
        BigDecimal medium = ConvertUtils.toBigDecimalOrZero(mediumQtyInput.getText());
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(smallQtyInput.getText());
        boolean allZero = large.compareTo(BigDecimal.ZERO) == 0 && medium.compareTo(BigDecimal.ZERO) == 0
                && small.compareTo(BigDecimal.ZERO) == 0;
        if (editingRow != null) {
            if (allZero) {
                // With all three quantities zero the row's "rowid" becomes "0" whether it is then
                // removed or kept.
                editingRow.values[editingRow.table.getFieldIndex("rowid")] = "0";
                // Rows from createRow carry RowIndex = rowIndex + 1, so a value above rowIndex
                // marks a row added here; with rowIndex 4 a new row has 5 and is removed. Rows
                // whose index is not greater are kept and filled with zero quantities. The extra
                // must be an Integer.
                if (((Integer) editingRow.getExtra("RowIndex")).intValue() > rowIndex) {
                    Row removedRow = editingRow;
                    clearRow(removedRow);
                    // Passing null returns at once in clearRow.
                    clearRow(null);
                    saleListener.applyBoth(removedRow, null);
                    // Dropped so the next nonzero input creates a fresh row.
                    editingRow = null;
                    return;
                }
            }
            fillRowData(editingRow);
        } else {
            // No row exists and nothing was entered, so no row is created.
            if (allZero) {
                return;
            }
            Row row = createRow();
            fillRowData(row);
            // Kept so later edits update this row instead of adding another.
            editingRow = row;
        }
    }

    /**
     * 简单显示
     */
    public final void refreshSummary() {
        // A unit whose name is empty keeps an empty string, so its count is blank in both
        // summaries.
        String largeText = "", mediumText = "", smallText = "";
        if (!config.bigUnitName.isEmpty()) {//判断大单位
            largeText = ValueHelper.formatChangedDecimal(largeQtyInput);
            // An input with no text is shown as "0" for a unit that exists.
            if (largeText.isEmpty()) {
                largeText = "0";
            }
        }
        if (!config.midUnitName.isEmpty()) {//判断中单位
            mediumText = ValueHelper.formatChangedDecimal(mediumQtyInput);
            if (mediumText.isEmpty()) {
                mediumText = "0";
            }
        }
        if (!config.smallUnit.isEmpty()) {//判断小单位
            smallText = ValueHelper.formatChangedDecimal(smallQtyInput);
            if (smallText.isEmpty()) {
                smallText = "0";
            }
        }
        // The top and bottom summary views always receive the same three texts.
        statisticsViewTop.largeQuantityText.setText(largeText);
        statisticsViewTop.mediumQuantityText.setText(mediumText);
        statisticsViewTop.smallQuantityText.setText(smallText);
        statisticsViewBottom.largeQuantityText.setText(largeText);
        statisticsViewBottom.mediumQuantityText.setText(mediumText);
        statisticsViewBottom.smallQuantityText.setText(smallText);

        // The total is read from amountInput, so refreshAmount must run first for it to be
        // current.
        if (ValueHelper.isEmptyText(amountInput)) {
            totalAmountText.setText("0元");
        } else {
            StringBuilder builder = new StringBuilder();
            totalAmountText.setText(ValueHelper.appendEditText(amountInput, builder, "元"));
        }
    }

    /**
     * Same sum as computeAvailable, but reads all three units from the input texts and not from
     * the stored fields.
     */
    public final int currentAvailable() {
        BigDecimal large = ConvertUtils.toBigDecimalOrZero(largeQtyInput.getText());
        BigDecimal medium = ConvertUtils.toBigDecimalOrZero(mediumQtyInput.getText());
        BigDecimal small = ConvertUtils.toBigDecimalOrZero(smallQtyInput.getText());
        return ValueHelper.sumDecimalsToInt(
                medium,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), config.midUnitRatio, "")),
                large.multiply(config.conversionRate), small
        );
    }

    /**
     * Builds the price per small unit; priceType is always 1.
     */
    public final PriceInfo buildPrice() {
        final BigDecimal basePrice;
        // In paused mode the price is the remaining amount over the remaining quantity of the
        // history row found by the row's "dhcbid"; syje 100 and sysl 8 give 12.50000000.
        if (UserSession.isPaused) {
            BigDecimal syje = BigDecimal.ZERO;
            BigDecimal sysl = BigDecimal.ZERO;
            Row row = SalesQueries.loadExchangeHistoryRow(currentRow.getUuid(currentRow.table.getFieldIndex("dhcbid")));
            if (row != null) {
                syje = row.getDecimal(row.table.getFieldIndex("syje"), -1);
                sysl = row.getDecimal(row.table.getFieldIndex("sysl"), -1);
            }
            // No history row leaves sysl at zero, and a zero sysl gives a zero price instead of a
            // division by zero.
            if (sysl.doubleValue() != 0) {
                basePrice = syje.divide(sysl, 8, BigDecimal.ROUND_HALF_UP);
            } else {
                basePrice = BigDecimal.ZERO;
            }
        } else {
            //默认地址uuid
            final UUID defaultAddress = this.config.zcpId;
            UUID currentAddress = currentRow.getUuid(currentRow.table.getFieldIndex("zcpid"));
            // An empty "zcpid" falls back to the configured zcpId.
            if (currentAddress.equals(GuidHelper.emptyGuid())) {
                currentAddress = defaultAddress;
            }
            // Looks up the customer price from the product id, the row's "BrandId", the resolved
            // id and the sale type id.
            basePrice =
                    SalesQueries.queryCustomerPrice(
                            product.id,
                            currentRow.getUuid(currentRow.table.getFieldIndex("BrandId")),
                            currentAddress,
                            saleType.id
                    );
        }
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = 1;
        priceInfo.priceValue = basePrice;
        return priceInfo;
    }

    /**
     * Swaps the expanded and collapsed panels; the price and stock rows are made invisible, not
     * gone, so they keep their space.
     */
    public void toggleDetails() {
        if (expandedPanel.getVisibility() == View.VISIBLE) {
            expandIcon.startAnimation(expandAnimation);
            expandedPanel.setVisibility(View.GONE);
            priceRowLayout.setVisibility(View.INVISIBLE);
            stockRowLayout.setVisibility(View.INVISIBLE);
            // The activity leaves search mode only on collapse.
            activity.exitSearchMode();
            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            expandIcon.startAnimation(collapseAnimation);
            expandedPanel.setVisibility(View.VISIBLE);
            priceRowLayout.setVisibility(View.VISIBLE);
            stockRowLayout.setVisibility(View.VISIBLE);
            collapsedPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 创建新行row
     */
    public final Row createRow() {
        // The copy takes currentRow's values; the extras below mark it as new (see saveRow) and
        // record the consignment type and the warehouse id.
        final Row row = currentRow.table.copyRow(currentRow);
        row.extras.put("RowIndex", (this.rowIndex + 1));
        row.extras.put("type", consignmentType);
        row.extras.put("ckid", operator.warehouseId.toString());
        return row;
    }

    public void showSaleTypePicker() {
        if (dataTable.getRowCount() <= 1) {
            return;
        }
        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
        PriceInfo p = config.resolvePrice(this.product);
        // The picker shows the large-unit price: the resolved price times conversionRate, e.g. 2.5
        // × 12 = 30.
        BigDecimal price = p.priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), config.conversionRate, "")));
        ValueHelper.putBundleDecimal(bundle, "unitName", config.bigUnitName, price, "price");
        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
        dialog.itemData = dataTable;
        // The choice comes back through loadRow.
        dialog.showWithCallback(activity.getCurrentFragment(), this::loadRow);
    }

    //刷新金额
    public final void refreshAmount() {
        // Same conversion as fillRowData; the result only goes to amountInput, not into a row.
        BigDecimal large = ValueHelper.parseDecimal(largeQtyInput);
        BigDecimal medium = ValueHelper.parseDecimal(mediumQtyInput);
        BigDecimal small = ValueHelper.parseDecimal(smallQtyInput);
        BigDecimal quantity = large.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), config.conversionRate, "")));
        //中单位大于0时,乘以中单位比例后累加
        if (medium.compareTo(BigDecimal.ZERO) > 0) {
            medium = medium.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), config.midUnitRatio, "")));
            quantity = quantity.add(medium);
        }
        quantity = quantity.add(small);
        BigDecimal value = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        // Writing amountInput here is what refreshSummary later reads for the total.
        amountInput.setText(ConvertUtils.formatDecimal(value));
    }

    /**
     * 清除数据
     *
     * @param row
     *     清除行
     */
    public final void clearRow(Row row) {
        // Null is ignored, so callers may pass a row that may not exist.
        if (row == null) {
            return;
        }
        // Resets the row's quantity and amount fields to empty or zero text, and its "dyyscrq"
        // field to a fixed default date.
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
     * 数量输入
     *
     * @param editText
     *     小,中,大
     * @param editable
     *     输入监控
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable editable) {
        // Each branch runs only while its input has focus, so text set by code after clearFocus
        // does not pass through the checks again.
        switch (editText.getId()) {
            case R.id.txtDDWSL:
                if (largeQtyInput.hasFocus()) {
                    // The check uses all three current texts, including the value just typed.
                    int availableCh = currentAvailable();//处理库存(小单位)
                    if (!checkStock(availableCh)) {//判断当前库存
                        // On a stock failure focus is cleared and the text is reset to largeQty
                        // below.
                        largeQtyInput.clearFocus();
                    } else {
                        //处理大单位
                        BigDecimal largeQuantity = ConvertUtils.toBigDecimalOrZero(largeQtyInput.getText());
                        //大单位*大单位比例
                        BigDecimal totalXsl = largeQuantity.multiply(config.conversionRate);
                        double doubleValue = totalXsl.doubleValue();
                        int intValue = totalXsl.intValue();
                        // When the helper reports a positive value a toast is shown and the input
                        // is reset to largeQty; the value is not accepted.
                        if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                            UiHelper.showToast("大数量无法转换成小单位");
                        } else {
                            // Only after a value is accepted are the unit lock, amount, summary
                            // and row updated, in that order; saveRow reads the amount inputs
                            // refreshAmount has just set.
                            editableUnit = findEditableUnit();
                            updateEditableFields();
                            largeQty = largeQuantity;
                            //刷新实体金额
                            refreshAmount();
                            //刷新统计界面
                            refreshSummary();
                            //刷新实体当前
                            saveRow();
                            // Skips the reset below, so the accepted text stays.
                            break;
                        }
                    }
                    largeQtyInput.setText(ConvertUtils.formatDecimal(largeQty));
                    break;
                }
                break;
            case R.id.txtXDWSL:
                if (smallQtyInput.hasFocus()) {
                    int availableCh = currentAvailable();//处理库存
                    if (!checkStock(availableCh)) {//判断当前库存
                        smallQtyInput.clearFocus();
                        smallQtyInput.setText(ConvertUtils.formatDecimal(smallQty));
                        break;
                    }
                    //小单位
                    BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallQtyInput.getText());
                    // An unchanged value causes no refresh or save.
                    if (smallQuantity.compareTo(smallQty) != 0) {
                        editableUnit = findEditableUnit();
                        updateEditableFields();
                        smallQty = smallQuantity;
                        //刷新实体金额
                        refreshAmount();
                        //刷新统计界面
                        refreshSummary();
                        //刷新实体当前
                        saveRow();
                        break;
                    }
                }
                break;
            case R.id.txtZDWSL:
                if (mediumQtyInput.hasFocus()) {
                    int availableCh = currentAvailable();//处理库存(小单位)
                    if (!checkStock(availableCh)) {//判断当前库存
                        mediumQtyInput.clearFocus();
                    } else {
                        //处理中单位
                        BigDecimal mediumQuantity = ConvertUtils.toBigDecimalOrZero(mediumQtyInput.getText());
                        //中单位*中单位比例
                        BigDecimal totalXsl = mediumQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), config.midUnitRatio, "")));
                        double doubleValue = totalXsl.doubleValue();
                        int intValue = totalXsl.intValue();
                        if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                            UiHelper.showToast("中单位数量无法转换成小单位");
                        } else {
                            // An unchanged medium value returns at once and skips the reset.
                            if (mediumQuantity.compareTo(mediumQty) == 0) {
                                //没有改变,不需要刷新
                                return;
                            }
                            editableUnit = findEditableUnit();
                            updateEditableFields();
                            mediumQty = mediumQuantity;
                            //刷新实体金额
                            refreshAmount();
                            //刷新统计界面
                            refreshSummary();
                            saveRow();
                            break;
                        }
                    }
                    mediumQtyInput.setText(ConvertUtils.formatDecimal(mediumQty));
                }
                break;
        }
    }

    /**
     * txtId names the price input being edited; that one is left untouched so the user's typing is
     * not overwritten. For unitPrice 2.5, midUnitRatio 6 and conversionRate 12 the others become
     * 2.5, 15 and 30.00.
     */
    public final void applyUnitPrice(BigDecimal unitPrice, int txtId) {
        this.unitPrice = unitPrice;
        if (unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            if (basePriceInput.getId() != txtId) {
                ValueHelper.setChangedScaled(unitPrice, 8, BigDecimal.ROUND_HALF_UP, basePriceInput);
            }
            if (mediumPriceInput.getId() != txtId) {
                BigDecimal multiply = unitPrice.multiply(new BigDecimal(config.midUnitRatio));
                // Medium price keeps 8 decimals, while the large price is rounded to 2.
                mediumPriceInput.setText(ConvertUtils.formatDecimal(multiply.setScale(8, BigDecimal.ROUND_HALF_UP)));
            }
            if (largePriceInput.getId() != txtId) {
                BigDecimal multiply = unitPrice.multiply(config.conversionRate);
                largePriceInput.setText(ConvertUtils.formatDecimal(multiply.setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
        } else {
            // A zero price blanks the other price inputs instead of showing zeros.
            if (basePriceInput.getId() != txtId) {
                basePriceInput.setText("");
            }
            if (mediumPriceInput.getId() != txtId) {
                mediumPriceInput.setText("");
            }
            if (largePriceInput.getId() != txtId) {
                largePriceInput.setText("");
            }
        }
    }

    public final void applyPrice(PriceInfo priceInfo) {
        // Focus is cleared first, so the quantity branches of onDelayedTextChanged do not run on
        // text changes that follow.
        largeQtyInput.clearFocus();
        mediumQtyInput.clearFocus();
        smallQtyInput.clearFocus();
        // The base price is multiplied by the sale type's price factor; 0 is passed as txtId so no
        // price input is skipped.
        applyUnitPrice(priceInfo.priceValue.multiply(saleType.price), 0);
        refreshAmount();
    }

    public final void setEditText(EditText text, String string) {
        ValueHelper.setTextWithSelection(text, string, 0);
    }

    /**
     * Resets every field to its empty default; config, currentRow, stock, saleType and saver must
     * be set before the entry methods run.
     */
    public SaleEntryFragment() {
        dataTable = null;
        rowIndex = 0;
        config = null;
        product = null;
        operator = null;
        editingRow = null;

        currentRow = null;
        readOnly = false;
        editableUnit = 0;
        saleType = null;
        priceResult = null;
        stock = null;
        currentUuid = GuidHelper.emptyGuid();
        unitPrice = BigDecimal.ZERO;
        largeQty = BigDecimal.ZERO;
        mediumQty = BigDecimal.ZERO;
        smallQty = BigDecimal.ZERO;
        saleListener = null;
        consignmentType = 0;
        saver = null;
    }

    /**
     * Builds a SalesOrderEditFragment and sets only the activity and the listener; the rest is set
     * later by the caller.
     */
    public static SaleEntryFragment newInstance(MainActivity activity, EntryHandler saleListener) {
        SalesOrderEditFragment fragment = new SalesOrderEditFragment();
        fragment.activity = activity;
        fragment.saleListener = saleListener;
        return fragment;
    }

    /**
     * 把文本追加到备注
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String imagePath) {
        // The helper receives the remark input, a new builder and the image path, and its result
        // goes back into the same remark input.
        ValueHelper.copyBuilderToEdit(remarkInput, new StringBuilder(), imagePath, remarkInput);
    }

    /**
     * Plus and minus handler for the large unit. A click on the large unit button while the input
     * is disabled in readOnly mode only shows a message.
     */
    public void onLargeUnitClick(View view) {
        if (view.getId() == largeUnitButton.getId() && !largeQtyInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // Focus goes to the input first, so the text set below passes through
        // onDelayedTextChanged.
        largeQtyInput.requestFocus();
        BigDecimal currentQuantity = BigDecimal.ZERO;
        if (!ValueHelper.isEmptyText(largeQtyInput)) {
            currentQuantity = ConvertUtils.toBigDecimalOrZero(largeQtyInput.getText());
        }
        switch (view.getId()) {
            case R.id.ddwAdd:
                currentQuantity = currentQuantity.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                if (currentQuantity.compareTo(BigDecimal.ONE) >= 1) {
                    currentQuantity = currentQuantity.subtract(BigDecimal.ONE);
                } else {
                    currentQuantity = BigDecimal.ZERO;
                }
                break;
        }
        // A zero result empties the input without a stock check.
        if (currentQuantity.compareTo(BigDecimal.ZERO) == 0) {
            largeQtyInput.setText("");
        } else {
            // The candidate large quantity is checked against the last accepted medium and small
            // values; on failure the text stays as it was.
            int availableQuantity = computeAvailable(currentQuantity, mediumQty, smallQty);
            if (!checkStock(availableQuantity)) {
                return;
            }
            // setEditText sets the text with the selection at position 0.
            setEditText(largeQtyInput, ConvertUtils.formatDecimal(currentQuantity));
        }
    }

    @Override
    public boolean isPageReady() {
        // The page counts as ready only while the current input totals pass checkStock.
        if (!checkStock(this.currentAvailable())) {
            return false;
        }
        return true;
    }

    /**
     * Same flow as onLargeUnitClick for the small unit; minus never goes below zero.
     */
    public void onSmallUnitClick(View view) {
        if (view.getId() == smallUnitButton.getId() && !smallQtyInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        smallQtyInput.requestFocus();
        BigDecimal currentQuantity = BigDecimal.ZERO;
        if (!ValueHelper.isEmptyText(smallQtyInput)) {
            currentQuantity = ConvertUtils.toBigDecimalOrZero(smallQtyInput.getText());
        }
        switch (view.getId()) {
            case R.id.xdwAdd:
                currentQuantity = currentQuantity.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (currentQuantity.compareTo(BigDecimal.ONE) >= 0) {
                    currentQuantity = currentQuantity.subtract(BigDecimal.ONE);
                } else {
                    currentQuantity = BigDecimal.ZERO;
                }
                break;
        }
        if (currentQuantity.compareTo(BigDecimal.ZERO) == 0) {
            smallQtyInput.setText("");
        } else {
            int availableQuantity = computeAvailable(largeQty, mediumQty, currentQuantity);
            if (!checkStock(availableQuantity)) {
                return;
            }
            setEditText(smallQtyInput, ConvertUtils.formatDecimal(currentQuantity));
        }
    }

    /**
     * A load failure falls back to a fixed default sale type, so saleType is not left null.
     */
    public final void loadSaleType(int id) {
        try {
            saleType = SaleType.loadById(id);
        } catch (Exception e) {
            //--> 出错时使用正常销售
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * Same flow as onLargeUnitClick for the medium unit.
     */
    public void onMediumUnitClick(View view) {
        if (view.getId() == mediumUnitButton.getId() && !mediumQtyInput.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        mediumQtyInput.requestFocus();
        BigDecimal currentQuantity = BigDecimal.ZERO;
        if (!ValueHelper.isEmptyText(mediumQtyInput)) {
            currentQuantity = ConvertUtils.toBigDecimalOrZero(mediumQtyInput.getText());
        }
        switch (view.getId()) {
            case R.id.zdwAdd:
                currentQuantity = currentQuantity.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (currentQuantity.compareTo(BigDecimal.ONE) >= 0) {
                    currentQuantity = currentQuantity.subtract(BigDecimal.ONE);
                } else {
                    currentQuantity = BigDecimal.ZERO;
                }
                break;
        }
        if (currentQuantity.compareTo(BigDecimal.ZERO) == 0) {
            mediumQtyInput.setText("");
        } else {
            int availableQuantity = computeAvailable(largeQty, currentQuantity, smallQty);
            if (!checkStock(availableQuantity)) {
                return;
            }
            setEditText(mediumQtyInput, ConvertUtils.formatDecimal(currentQuantity));
        }
    }

    /**
     * Only in readOnly mode is editing locked to one unit: the first with a positive quantity,
     * checked large, medium, small. With large empty and medium 2 the result is 2; with none
     * positive or not readOnly it is 0.
     */
    public final int findEditableUnit() {
        if (readOnly) {
            if (ValueHelper.toDouble(largeQtyInput) > 0) {
                return 1;
            } else if (ValueHelper.toDouble(mediumQtyInput) > 0) {
                return 2;
            } else if (ValueHelper.toInt(smallQtyInput) > 0) {
                return 3;
            }
        }
        return 0;
    }

    public final void hideError() {
        // Returns early when the line is already hidden, so repeated calls do no view work.
        if (this.errorText.getVisibility() == View.GONE) {
            return;
        }
        this.errorText.setVisibility(View.GONE);
        this.errorText.setError(null);
        this.errorText.setText("");
    }

    /**
     * Applies editableUnit: 0 enables all three inputs, and 1, 2 or 3 enables only the large,
     * medium or small input.
     */
    public final void updateEditableFields() {
        largeQtyInput.setEnabled(editableUnit == 1 || editableUnit == 0);
        mediumQtyInput.setEnabled(editableUnit == 2 || editableUnit == 0);
        smallQtyInput.setEnabled(editableUnit == 3 || editableUnit == 0);
    }

}
