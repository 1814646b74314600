package app.returnorder.ui;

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
import app.ui.list.OrderEditView;
import app.ui.list.SaleItemView10;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

public class SaleDetailFragment extends BaseFragment
        implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    /**
     * Price per small unit, the base value that setUnitPrice and every amount calculation work
     * from.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * unitPrice times saleConfig.conversionRate, compared against priceEdit to skip unchanged
     * input.
     */
    public BigDecimal boxPrice = BigDecimal.ZERO;
    /**
     * unitPrice times saleConfig.midUnitRatio, compared against bigPriceEdit to skip unchanged
     * input.
     */
    public BigDecimal bigPrice = BigDecimal.ZERO;
    /**
     * Last accepted values of boxEdit, pieceEdit and returnEdit; rejected input is restored from
     * them, and the +/- buttons use them for the two levels they do not change.
     */
    public BigDecimal boxCount = BigDecimal.ZERO;
    public BigDecimal pieceCount = BigDecimal.ZERO;
    public BigDecimal returnCount = BigDecimal.ZERO;
    /**
     * Set to the converted total after each accepted quantity edit; checkQuantity rejects a
     * zero-price sale only when the total is at least this value.
     */
    public int minQuantity = 0;
    public EntryHandler orderContext = null;
    public Handler messageHandler = new MessageHandler(this);
    public Table saleTypeList = null;
    public ProductInfo saleConfig = null;
    public Customer customerInfo = null;
    /**
     * Order row for this product, null until a non-zero quantity is entered and set back to null
     * when syncCurrentRow clears a row it created.
     */
    public Row currentRecord = null;
    public Row draftRecord = null;
    /**
     * Template row; syncCurrentRow copies it from its own table to create currentRecord, and
     * fillRecord reports its position in that table to orderSaver.
     */
    public Row recordList = null;
    public boolean readOnly = false;
    /**
     * 0 leaves all three quantity fields enabled; 1, 2 or 3 leaves only the box, piece or loose
     * field enabled (see calcEditMode and updateEnabledFields).
     */
    public int editMode = 0;
    public SaleType currentSaleType = null;
    public PriceInfo priceInfo = null;
    /**
     * Compared with the "RowIndex" extra of currentRecord; a row created here stores rowIndex + 1.
     */
    public int rowIndex = 0;
    public WeakReference<SaleItemView10> ownerRef = null;
    /**
     * Last line total, written by refreshAmount and the amount handler and restored into
     * amountEdit when the user enters 0.
     */
    public BigDecimal totalAmount = BigDecimal.ZERO;
    public OrderEditView.OnAddNewRowListener orderSaver = null;

    /** 计算包装换算后的总小单位数 */
    public final int computePackageQty(BigDecimal boxNum, BigDecimal pieceNum, BigDecimal looseNum) {
        // 大单位数量 × 大单位所含小单位数  +  中单位数量 × 中单位所含小单位数  +  小单位数量
        BigDecimal boxSummed = boxNum.multiply(this.saleConfig.conversionRate);
        // The middle-unit ratio goes through its string form so the int becomes an exact
        // BigDecimal before ValueHelper combines the three levels.
        return ValueHelper.sumDecimalsToInt(pieceNum,
                                                    new BigDecimal(this.saleConfig.midUnitRatio + ""),
                                                    boxSummed,
                                                    looseNum);
    }

    /** 将当前编辑数据填入订单行记录对象 */
    public final void fillRecord(Row draft) {
        // currentSaleType must already be loaded; its id is written first.
        draft.setInt("saleType", this.currentSaleType.id);

        // 各级别的数量数值，方便运算
        BigDecimal boxNum = ValueHelper.parseChangedDecimal(boxEdit);
        // The middle and small levels are written as "zsl" and "xsl"; the large level goes into
        // "dsl" through storeDecimalField, whose return value is used as the loose quantity.
        BigDecimal pieceNum = ValueHelper.parseChangedDecimal(pieceEdit);
        BigDecimal looseNum = ValueHelper.storeDecimalField(returnEdit, draft, "dsl", boxNum);
        draft.setDecimal("zsl", pieceNum);
        draft.setDecimal("xsl", looseNum);

        // 换算后的小单位真实总数量
        BigDecimal totalQty = boxNum.multiply(this.saleConfig.conversionRate);
        // The middle-unit term is added only for positive piece counts, so a zero or negative
        // piece value contributes nothing.
        if (pieceNum.compareTo(BigDecimal.ZERO) > 0)
            totalQty = totalQty.add(pieceNum.multiply(new BigDecimal(this.saleConfig.midUnitRatio + "")));
        // Example: 2 boxes with conversionRate 12, 3 pieces with midUnitRatio 6 and 5 loose units
        // give 24 + 18 + 5 = 47 small units.
        totalQty = totalQty.add(looseNum);

        // 计算订单行
        int updateLevel = this.priceInfo.priceType;
        // Amount is unitPrice times the small-unit total, rounded half-up to 2 decimals; at 1.25
        // per unit, 47 units give 58.75.
        BigDecimal amount = this.unitPrice.multiply(totalQty).setScale(2, BigDecimal.ROUND_HALF_UP);
        draft.setDecimal("quantity", totalQty);
        // priceInfo.priceType is stored with the row as "jgjb", so the row records which price
        // scheme produced the price.
        draft.setInt("jgjb", updateLevel);
        draft.setDecimal("price", this.unitPrice);
        draft.setDecimal("amount", amount);

        BigDecimal jifen = BigDecimal.ZERO; // 积分.
        // 单价为0的不计积分。
        if (UserSession.isInDateRange() && this.unitPrice.compareTo(BigDecimal.ZERO)!=0) {
            // salesRate scales the quantity, and ValueHelper combines it with amountRate and the
            // rounded amount into the points value.
            BigDecimal totalQtyFen = this.saleConfig.salesRate.multiply(totalQty);
            jifen = ValueHelper.roundDecimalSum(this.saleConfig.amountRate, amount, totalQtyFen);
        }
        int jifenIndex = draft.table.getFieldIndex("jf");
        // Written straight into values as plain text, avoiding the exponent notation that toString
        // could produce.
        draft.values[jifenIndex] = jifen.toPlainString();
        String produceDate = this.produceDateEdit.getText().toString();
        if (produceDate.isEmpty())
            produceDate = "2000-01-01";
        int productDateIndex = draft.table.getFieldIndex("ProduceDate");
        draft.values[productDateIndex] = produceDate;

        String bz = this.remarkEdit.getText().toString();
        draft.values[draft.table.getFieldIndex("bz")] = bz;

        // Each call hands the filled row to orderSaver together with the template row's position
        // in its table, so every sync reaches the order.
        this.orderSaver.onAddNewRow(draft, this.recordList.table.rows.indexOf(recordList));
    }

    /**
     * 应用所选的销售类型
     */
    public void loadRecord(Row record) {
        try {
            // The picked list row carries the sale type id in its "id" field; the sale type is
            // replaced first because buildPriceInfo and applyPriceInfo both read currentSaleType.
            this.currentSaleType = SaleType.loadById(record.getInt(record.table.getFieldIndex("id")));
            this.saleTypeText.setText(currentSaleType.name);
            // The price is rebuilt from the customer's base price for the new type, scaled by its
            // ratio, shown, and then written into the row.
            this.priceInfo = this.buildPriceInfo();
            this.applyPriceInfo(this.priceInfo);
            this.showPriceText(priceInfo);
            this.syncCurrentRow();
        } catch (Exception ex) {
            // Any exception is printed and swallowed, so the steps before the failing one stay
            // applied.
            ex.printStackTrace();
        }
    }

    /**
     * 检查销售数量
     */
    public final boolean checkQuantity(int quantity) {
        // A non-zero saleConfig.sortOrder turns the check off entirely.
        if (this.saleConfig.sortOrder != 0)
            return true;

        if (quantity == 0)//销售数量为0，不校验
            return true;

        // Rejects when the total is at or above minQuantity while the unit price is 0 and the sale
        // type's price ratio is not 0, meaning a normal sale has no price.
        if (quantity >= this.minQuantity && this.unitPrice.compareTo(BigDecimal.ZERO) == 0
            && this.currentSaleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }

        return true;
    }

    /**
     * 同步正在展示的数据
     */
    public final void syncCurrentRow() {
        // Reads the live field text rather than the cached counts, so the row follows exactly what
        // is on screen.
        BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(boxEdit.getText());
        BigDecimal pieceQty = ConvertUtils.toBigDecimalOrZero(pieceEdit.getText());
        BigDecimal looseQty = ConvertUtils.toBigDecimalOrZero(returnEdit.getText());

        boolean allEmpty = (boxQty.compareTo(BigDecimal.ZERO) == 0 && pieceQty.compareTo(BigDecimal.ZERO) == 0
                                    && looseQty.compareTo(BigDecimal.ZERO) == 0);
        if (this.currentRecord != null) {
            // When every quantity is zero, "rowid" is reset to "0" first, whichever branch
            // follows.
            if (allEmpty) {
                int rowIdIndex = this.currentRecord.table.getFieldIndex("rowid");
                this.currentRecord.values[rowIdIndex] = "0";
                int preRow = (int) this.currentRecord.getExtra("RowIndex");
                // Rows created by this fragment store RowIndex = rowIndex + 1, so this branch
                // clears and detaches them; a row with RowIndex at or below rowIndex falls through
                // and is refilled with zero quantities.
                if (preRow > this.rowIndex) {
                    this.clearRecordValues(this.currentRecord);
                    this.clearRecordValues(null);
                    // The cleared row is passed to orderContext before the reference is dropped,
                    // so the next non-zero entry creates a fresh copy.
                    this.orderContext.applyBoth(this.currentRecord, null);
                    this.currentRecord = null;
                    return;
                }
            }
            this.fillRecord(this.currentRecord);
        } else {
            // No row is created while all three quantities are zero.
            if (allEmpty) return;
            // 新增行
            this.currentRecord = this.recordList.table.copyRow(this.recordList);
            // The RowIndex extra is set before fillRecord so a later clear can tell this row was
            // created here.
            this.currentRecord.extras.put("RowIndex", this.rowIndex + 1);
            this.fillRecord(this.currentRecord);
        }
    }

    /**
     * 将当前编辑的数据与汇总面板同步
     */
    public final void refreshQuantityViews() {
        String boxText = "",
                pieceText = "",
                looseText = "";
        // A level whose unit name is empty shows an empty string; a named level with a blank field
        // shows "0".
        if (!this.saleConfig.bigUnitName.isEmpty()) {
            boxText = ValueHelper.formatChangedDecimal(boxEdit);
            if (boxText.isEmpty())
                boxText = "0";
        }

        if (!this.saleConfig.midUnitName.isEmpty()) {
            pieceText = ValueHelper.formatChangedDecimal(pieceEdit);
            if (pieceText.isEmpty())
                pieceText = "0";
        }

        if (!this.saleConfig.smallUnit.isEmpty()) {
            looseText = ValueHelper.formatChangedDecimal(returnEdit);
            if (looseText.isEmpty())
                looseText = "0";
        }

        // 底部汇总部分
        this.boxQuantityView.boxValueView.setText(boxText);
        this.boxQuantityView.pieceValueView.setText(pieceText);
        this.boxQuantityView.returnValueView.setText(looseText);
        // 汇总部分
        this.summaryQuantityView.boxValueView.setText(boxText);
        this.summaryQuantityView.pieceValueView.setText(pieceText);
        this.summaryQuantityView.returnValueView.setText(looseText);
        // 总金额部分
        this.totalText.setText(ValueHelper.editIsBlank(amountEdit)
                                       ? "0元"
                                       : ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元"));
    }

    /**
     * 计算当前的销售数量
     * @returns 计算总数量
     */
    public final int calcQuantity() {
        // 数量
        BigDecimal boxNum = ConvertUtils.toBigDecimalOrZero(boxEdit.getText());
        BigDecimal pieceNum = ConvertUtils.toBigDecimalOrZero(pieceEdit.getText());
        BigDecimal looseNum = ConvertUtils.toBigDecimalOrZero(returnEdit.getText());
        // Uses the field text, not the cached counts, so it reflects input that has not been
        // accepted yet.
        return computePackageQty(boxNum, pieceNum, looseNum);
    }

    /**
     * 构建Price类,
     * 如果销售类型为赠品类或价格比为0，则单价按0处理。
     */
    public final PriceInfo buildPriceInfo() {
        // Starts from the customer's base price scheme as resolved by saleConfig.
        PriceInfo priceInfo = this.saleConfig.resolvePrice(this.customerInfo);
        // Any of the eight ids 1202 to 1209, or a sale type whose price ratio is 0, forces the
        // price to 0 with priceType 6, whatever the customer's scheme.
        if ((this.currentSaleType.id == 1202 || this.currentSaleType.id == 1203 ||
                     this.currentSaleType.id == 1204 || this.currentSaleType.id == 1205 ||
                     this.currentSaleType.id == 1206 ||
                     this.currentSaleType.id == 1207 ||
                     this.currentSaleType.id == 1208 ||
                     this.currentSaleType.id == 1209 ||
                     this.currentSaleType.price.compareTo(BigDecimal.ZERO) == 0)) {
            priceInfo.priceValue = BigDecimal.ZERO;
            priceInfo.priceType = 6;
        }

        return priceInfo;
    }

    /** 展开/折叠明细面板通用动画 */
    public Animation expandAnimation = null;
    public Animation collapseAnimation = null;
    /** 展开/折叠明细面板 */
    public void toggleDetailPanel() {
        // Collapsing hides the detail panel, makes the piece and price rows INVISIBLE so they keep
        // their layout space, leaves search mode and shows the summary panel; expanding reverses
        // this without touching search mode.
        if (this.detailPanel.getVisibility() == View.VISIBLE) {
            this.expandIcon.startAnimation(collapseAnimation);
            detailPanel.setVisibility(View.GONE);
            this.pieceLayout.setVisibility(View.INVISIBLE);
            this.priceLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            this.summaryPanel.setVisibility(View.VISIBLE);
        } else {
            this.expandIcon.startAnimation(expandAnimation);
            detailPanel.setVisibility(View.VISIBLE);
            this.pieceLayout.setVisibility(View.VISIBLE);
            this.priceLayout.setVisibility(View.VISIBLE);
            this.summaryPanel.setVisibility(View.GONE);
        }
    }

    /** 显示销售类型选择对话框 */
    public void showSaleTypeDialog() {
        // With one sale type or none there is nothing to choose, so no dialog opens.
        if (this.saleTypeList.getRowCount() <= 1) {
            return;
        }
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        // The dialog shows the price per large unit: the base price times conversionRate, so 1.25
        // per small unit with rate 12 is shown as 15.
        BigDecimal unitPrice = this.saleConfig.resolvePrice(customerInfo).priceValue
                                       .multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(),
                                                                                          this.saleConfig.conversionRate, "")));
        ValueHelper.putBundleDecimal(args, "unitName", this.saleConfig.bigUnitName, unitPrice, "price");
        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = this.saleTypeList;
        // The chosen list row is handed to loadRecord, which applies the sale type and resyncs the
        // row.
        dialog.showWithCallback(activity.getCurrentFragment(), this::loadRecord);
    }

    /** 显示价格选择对话框 */
    public void showPriceDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(this.saleConfig, this.customerInfo);
        dialog.priceParams = this.priceInfo;
        dialog.onSelectListener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                // The price scheme is applied only when UserSession.isLocked is true; otherwise a
                // message is shown and nothing changes.
                if (!UserSession.isLocked) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                    return;
                }

                String message = "";
                // Read-only schemes show a toast; a scheme whose "bigPrice" is not "--" is
                // applied; one whose "smallPrice" is "更多..." or that matches neither shows a
                // different toast.
                if (row.getBoolean("isReadOnly")) {
                    message = "此价格方案无法使用。";
                } else {
                    if (!ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                        if (currentSaleType.price.compareTo(BigDecimal.ZERO) == 0) {
                            message = ValueHelper.appendStrings(new StringBuilder(), currentSaleType.name, "价格比为0，只能使用赠品价。");
                            return;
                        }

                        // The chosen scheme's "jgjb" level and "price" (-1 when it cannot be read)
                        // go to MessageHandler as message 0, which applies them on the main
                        // looper.
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle bundle = new Bundle();
                        ValueHelper.putFieldIntBundle(row.table, "jgjb", row, bundle, "jgjb");
                        bundle.putDouble("price", row.getDouble(row.table.getFieldIndex("price"), -1));
                        msg.setData(bundle);
                        messageHandler.sendMessage(msg);
                        return;
                    } else if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
                        message = "加载更多的历史单价。";
                    } else {
                        message = "该客户此价格方案未设置，无法使用。";
                    }
                }

                UiHelper.showToast(message);
            }
        };
        dialog.show(activity.getCurrentFragment(), "priceDialog");
    }

    /** 按当前单价和数量重算订单行金额 */
    public final void refreshAmount() {
        // Same conversion as fillRecord: large units times conversionRate, positive middle units
        // times midUnitRatio, plus loose units.
        BigDecimal boxNum = ValueHelper.parseChangedDecimal(boxEdit);
        BigDecimal pieceNum = ValueHelper.parseChangedDecimal(pieceEdit);
        BigDecimal looseNum = ValueHelper.parseChangedDecimal(returnEdit);
        BigDecimal totalQty = boxNum.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.saleConfig.conversionRate, "")));
        if (pieceNum.compareTo(BigDecimal.ZERO) > 0)
            totalQty = totalQty.add(pieceNum.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, ""))));
        totalQty = totalQty.add(looseNum);
        // Rounded half-up to 2 decimals, so the total shown and totalAmount match the amount
        // fillRecord stores.
        BigDecimal lineTotal = this.unitPrice.multiply(totalQty).setScale(2, BigDecimal.ROUND_HALF_UP);

        this.amountEdit.setText(ConvertUtils.formatDecimal(lineTotal));
        this.totalAmount = lineTotal;
    }

    /**
     * 清空当前记录所有值
     */
    public final void clearRecordValues(Row data) {
        // A null row is ignored, so clearRecordValues(null) does nothing.
        if (data == null)
            return;
        // Quantities become empty strings while amount and points become "0.00"; the production
        // date returns to the default fillRecord uses.
        data.values[data.table.getFieldIndex("rowid")] = "0";
        data.values[data.table.getFieldIndex("dsl")] = "";
        data.values[data.table.getFieldIndex("zsl")] = "";
        data.values[data.table.getFieldIndex("xsl")] = "";
        data.values[data.table.getFieldIndex("quantity")] = "";
        data.values[data.table.getFieldIndex("amount")] = "0.00";
        data.values[data.table.getFieldIndex("jf")] = "0.00";
        data.values[data.table.getFieldIndex("ProduceDate")] = "2000-01-01";
        data.values[data.table.getFieldIndex("bz")] = "";
    }

    /** 切换退回仓库 */
    public void setWarehouseId(UUID id) {
        // 页面显示
        Warehouse warehouse = Warehouse.loadById(id);
        // The warehouse name is always shown; the id is written to "ckckid" only when a row
        // already exists.
        this.showReturnInfo(warehouse);

        // 数据Row保存
        if (this.currentRecord != null)
            this.currentRecord.values[this.currentRecord.table.getFieldIndex("ckckid")] = id.toString();
    }

    /** 数量、单价、金额输入框的延时变化回调 */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable result) {
        // Every branch first requires the field to have focus, so text set elsewhere while the
        // field is unfocused, such as in setUnitPrice after clearAllFocus, does not loop back into
        // these handlers.
        switch (view.getId()) {
        case R.id.txtXDWSL://Single unit quantity
            // 确保只响应直接的用户操作
            if (!this.returnEdit.hasFocus()) return;

            // A rejected total clears focus and puts the last accepted loose count back into the
            // field.
            if (!this.checkQuantity(this.calcQuantity())) {
                this.returnEdit.clearFocus();
                this.returnEdit.setText(ConvertUtils.formatDecimal(this.returnCount));
                break;
            }

            BigDecimal newQty = ConvertUtils.toBigDecimalOrZero(this.returnEdit.getText());
            // An unchanged value stops here, so nothing is recomputed or resynced.
            if (newQty.compareTo(this.returnCount) == 0) break;
            // The edit mode is computed from the current field values before the count is cached;
            // after that minQuantity becomes the new total.
            this.editMode = this.calcEditMode();
            this.updateEnabledFields();
            this.returnCount = newQty;
            this.minQuantity = this.calcQuantity();

            // refreshAmount runs before refreshQuantityViews because the total text reads
            // amountEdit, and syncCurrentRow runs last so the row receives the updated price and
            // amount.
            this.refreshAmount();
            this.refreshQuantityViews();
            this.syncCurrentRow();
            break;
        case R.id.txtZDWSL://Middle unit quantity
            // 确保只响应直接的用户操作
            if (!this.pieceEdit.hasFocus()) return;

            if (!this.checkQuantity(this.calcQuantity())) {
                this.pieceEdit.clearFocus();
            } else {
                BigDecimal pieceQty = ConvertUtils.toBigDecimalOrZero(this.pieceEdit.getText());
                // Converts the middle-unit entry to small units with midUnitRatio and compares it
                // with its int-truncated value; a positive result from ValueHelper.subtractDoubles
                // shows the toast.
                BigDecimal smallQtyValue = pieceQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, "")));
                double smallQty = smallQtyValue.doubleValue();
                double flooredSmallQty = smallQtyValue.intValue();
                if (ValueHelper.subtractDoubles(flooredSmallQty, flooredSmallQty, smallQty, flooredSmallQty) > 0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                } else {
                    if (pieceQty.compareTo(this.pieceCount) == 0) break;
                    this.editMode = this.calcEditMode();
                    this.updateEnabledFields();
                    this.pieceCount = pieceQty;
                    this.minQuantity = this.calcQuantity();

                    this.refreshAmount();
                    this.refreshQuantityViews();
                    this.syncCurrentRow();
                    // Only the accepted path leaves the switch here; a failed quantity check or a
                    // failed conversion falls through to restore pieceCount.
                    break;
                }
            }

            this.pieceEdit.setText(ConvertUtils.formatDecimal(this.pieceCount));
            break;
        case R.id.txtDDWSL://Large unit quantity
            // 确保只响应直接的用户操作
            if (!this.boxEdit.hasFocus()) return;

            if (!this.checkQuantity(this.calcQuantity())) {
                this.boxEdit.clearFocus();
            } else {
                BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(this.boxEdit.getText());
                // Same conversion test as the middle level, using conversionRate for large units.
                BigDecimal boxSmallQty = boxQty.multiply(this.saleConfig.conversionRate);
                double explicitBoxQty = boxSmallQty.doubleValue();
                double flooredBoxQty = boxSmallQty.intValue();
                if (ValueHelper.subtractDoubles(flooredBoxQty, flooredBoxQty, explicitBoxQty, flooredBoxQty) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                } else {
                    // Unlike the other two quantity levels, there is no unchanged-value check, so
                    // accepting the same box value still recomputes and resyncs.
                    this.editMode = this.calcEditMode();
                    this.updateEnabledFields();
                    this.boxCount = boxQty;
                    this.minQuantity = this.calcQuantity();

                    this.refreshAmount();
                    this.refreshQuantityViews();
                    this.syncCurrentRow();
                    break;
                }
            }

            // Reached by both rejection paths, restoring the last accepted box count.
            this.boxEdit.setText(ConvertUtils.formatDecimal(this.boxCount));
            break;
        case R.id.txtzje://总金额
            // 确保只响应直接的用户操作
            if (!this.amountEdit.hasFocus()) return;

            String errorMessage = null;
            // Uses the cached counts: with nothing accepted yet, the amount is cleared and the
            // user is asked for a quantity first.
            if (this.boxCount.compareTo(BigDecimal.ZERO) == 0 &&
                        this.pieceCount.compareTo(BigDecimal.ZERO) == 0 &&
                        this.returnCount.compareTo(BigDecimal.ZERO) == 0) {
                this.totalAmount = BigDecimal.ZERO;
                this.amountEdit.setText("");
                errorMessage = "请先输入产品数量。";
            } else {
                BigDecimal currentTotal = ValueHelper.parseChangedDecimal(this.amountEdit);
                // A zero total is refused when the sale type has a non-zero price ratio, and the
                // previous totalAmount is shown again.
                if (this.currentSaleType.price.compareTo(BigDecimal.ZERO) != 0 &&
                            currentTotal.compareTo(BigDecimal.ZERO) == 0) {
                    this.amountEdit.setText(UiHelper.formatDecimal(this.totalAmount));
                    errorMessage = "金额不能为0。";
                } else {
                    // 总数量
                    BigDecimal totalBoxQty = ValueHelper.parseChangedDecimal(this.boxEdit)
                                                     .multiply(this.saleConfig.conversionRate);
                    BigDecimal totalPieceQty = ValueHelper.parseChangedDecimal(this.pieceEdit)
                                                       .multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, "")));
                    BigDecimal totalReturnQty = ValueHelper.parseChangedDecimal(this.returnEdit);
                    BigDecimal overallQty = totalBoxQty.add(totalPieceQty).add(totalReturnQty);
                    // Checks the quantities converted from the live fields, since cached counts
                    // can be non-zero while the fields convert to nothing.
                    if (overallQty.compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("请先输入产品数量。");
                        break;
                    }

                    // 更新单价
                    BigDecimal newUnitPrice = currentTotal.divide(overallQty, 8, BigDecimal.ROUND_HALF_UP);
                    // excludeId 0 matches no generated view id, so all three price fields are
                    // rewritten; amountEdit is left as typed.
                    this.setUnitPrice(newUnitPrice, 0);
                    this.priceInfo.priceValue = newUnitPrice;
                    // priceType 7 marks a manually entered price for showPriceText and for the
                    // "jgjb" field of the row.
                    this.priceInfo.priceType = 7;
                    this.showPriceText(this.priceInfo);
                    this.totalAmount = currentTotal;
                    this.syncCurrentRow();
                    break;
                }
            }

            UiHelper.showToast(errorMessage);
            break;
        case R.id.txtzdj://中单位单价
            // 确保只响应直接的用户操作
            if (!this.bigPriceEdit.hasFocus()) return;

            // This branch reads bigPriceEdit, the middle-unit price, and divides by midUnitRatio
            // for the small-unit price: 6.00 with ratio 6 gives 1.
            BigDecimal smallPrice = ConvertUtils.toBigDecimalOrZero(this.bigPriceEdit.getText());
            BigDecimal converted = smallPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, "")), 8,
                                                                    BigDecimal.ROUND_HALF_UP);
            if (this.bigPrice.compareTo(smallPrice) == 0) return;
            // The field being typed in is excluded so its text is not overwritten while the user
            // edits it.
            this.setUnitPrice(converted, R.id.txtzdj);

            this.refreshAmount();
            this.priceInfo.priceValue = converted;
            this.priceInfo.priceType = 7;
            this.showPriceText(this.priceInfo);
            this.syncCurrentRow();
            break;
        case R.id.txtddj://大单位单价
            // 确保只响应直接的用户操作
            if (!this.priceEdit.hasFocus()) return;

            BigDecimal bigPrice = ConvertUtils.toBigDecimalOrZero(this.priceEdit.getText());
            // The large-unit price is divided by conversionRate at 8 decimals: 15 with rate 12
            // gives 1.25.
            BigDecimal boxPrice = bigPrice.divide(this.saleConfig.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
            if (this.boxPrice.compareTo(bigPrice) == 0) return;
            this.setUnitPrice(boxPrice, R.id.txtddj);

            this.refreshAmount();
            this.priceInfo.priceValue = boxPrice;
            this.priceInfo.priceType = 7;
            this.showPriceText(this.priceInfo);
            this.syncCurrentRow();
            break;
        case R.id.txtxdj://Single unit price
        {
            // 确保只响应直接的用户操作
            if (!this.smallPriceEdit.hasFocus()) return;

            // The small-unit price is taken directly, scaled to 8 decimals, and compared with
            // unitPrice so unchanged input does nothing.
            BigDecimal newUnitPrice = ValueHelper.parseEditDecimalScaled(this.smallPriceEdit, 8, BigDecimal.ROUND_HALF_UP);
            if (this.unitPrice.compareTo(newUnitPrice) == 0) return;
            this.setUnitPrice(newUnitPrice, R.id.txtxdj);

            this.refreshAmount();
            this.priceInfo.priceValue = newUnitPrice;
            this.priceInfo.priceType = 7;
            this.showPriceText(this.priceInfo);
            this.syncCurrentRow();
            break;
        }
        }
    }

    /** 应用到界面更改价格 */
    public final void applyPriceInfo(PriceInfo priceInfo) {
        // Focus is cleared first so the setText calls in setUnitPrice and refreshAmount fall
        // outside the focus-gated handlers.
        this.clearAllFocus();

        // 乘以售价比
        BigDecimal realPrice = priceInfo.priceValue.multiply(this.currentSaleType.price);
        this.setUnitPrice(realPrice, 0);
        this.refreshAmount();
    }

    public final void showReturnInfo(Warehouse model) {
        this.returnText.setText(new StringBuilder("退入").append(model.warehouseName).toString());
    }

    public final void setUnitPrice(BigDecimal newUnitPrice, int excludeId) {
        // The large and middle prices are recomputed and cached on every call, even for the field
        // named by excludeId.
        BigDecimal boxNumUnitPrice = newUnitPrice.multiply(this.saleConfig.conversionRate);
        BigDecimal pieceNumUnitPrice = newUnitPrice.multiply(new BigDecimal(this.saleConfig.midUnitRatio));

        this.boxPrice = boxNumUnitPrice;
        this.bigPrice = pieceNumUnitPrice;
        this.unitPrice = newUnitPrice;
        // A zero price blanks the price fields instead of showing zeros.
        if (newUnitPrice.compareTo(BigDecimal.ZERO) != 0) {
            if (this.smallPriceEdit.getId() != excludeId) {
                // Small and middle prices are shown with 8 decimals, the large-unit price with 2.
                ValueHelper.setChangedScaled(newUnitPrice, 8, BigDecimal.ROUND_HALF_UP, this.smallPriceEdit);
            }
            if (this.bigPriceEdit.getId() != excludeId) {
                ValueHelper.setChangedScaled(pieceNumUnitPrice, 8, BigDecimal.ROUND_HALF_UP, this.bigPriceEdit);
            }
            if (this.priceEdit.getId() != excludeId) {
                ValueHelper.setChangedScaled(boxNumUnitPrice, 2, BigDecimal.ROUND_HALF_UP, this.priceEdit);}
        } else {
            if (this.smallPriceEdit.getId() != excludeId) {
                this.smallPriceEdit.setText("");
            }
            if (this.bigPriceEdit.getId() != excludeId) {
                this.bigPriceEdit.setText("");
            }
            if (this.priceEdit.getId() != excludeId) {
                this.priceEdit.setText("");
            }
        }
    }

    // ==================== 静态工厂 ====================
    public static SaleDetailFragment newInstance15(MainActivity activity, EntryHandler orderContext) {
        // Returns a ReturnOrderFragment; only activity and orderContext are set, so the
        // configuration, rows and views have to be assigned before the other methods are used.
        SaleDetailFragment f = new ReturnOrderFragment();
        f.activity = activity;
        f.orderContext = orderContext;
        return f;
    }

    // ==================== EditText 赋值 ====================
    public final void setTextQuietly(EditText editText, String text) {
        // Passes selection position 0 along with the text to ValueHelper.setTextWithSelection.
        ValueHelper.setTextWithSelection(editText, text, 0);
    }

    // ==================== UI 辅助显示 ====================
    public final void showPriceText(PriceInfo priceInfo) {
        // The label comes from the PriceInfo's own price type name, so it follows priceType,
        // including 6 and 7 set in this file.
        priceText.setText(priceInfo.getPriceTypeName());
    }

    public ImageView expandIcon = null;
    public ConstraintLayout summaryPanel=null;
    public ConstraintLayout detailPanel=null;
    public LinearLayout pieceLayout=null;
    public LinearLayout priceLayout=null;

    public Button addButton=null;
    public EditText returnText=null;
    public TextView totalText=null;
    public TextView saleTypeText=null;

    public StatisticsQuantityView boxQuantityView = null;
    public StatisticsQuantityView summaryQuantityView = null;

    public LinearLayout boxRow = null;
    public TextView pieceLabelText = null;
    public Button boxAddButton = null;
    public Button boxSubButton = null;
    public LinearLayout pieceRow = null;
    public TextView pieceUnitText = null;
    public Button pieceAddButton = null;
    public Button pieceSubButton = null;
    public TextView returnLabel = null;
    public TextView returnUnitText = null;
    public Button returnAddButton = null;

    public final int calcEditMode() {
        int nRet = 0;
        // Locking applies only when readOnly is set; the first level with a positive value wins,
        // checked box, then piece, then loose.
        if (this.readOnly) {
            if (ValueHelper.parseChangedDouble(this.boxEdit) > 0) {
                nRet = 1;
            } else if (ValueHelper.parseChangedDouble(this.pieceEdit) > 0) {
                nRet = 2;
            } else if (ValueHelper.parseEditInt(this.returnEdit) > 0) {
                nRet = 3;
            }
        }

        return nRet;
    }

    public final void updateEnabledFields() {
        // Example: readOnly with 2 boxes gives mode 1, so only boxEdit stays enabled; mode 0
        // enables all three.
        this.boxEdit.setEnabled(this.editMode == 1 || this.editMode == 0);
        this.pieceEdit.setEnabled(this.editMode == 2 || this.editMode == 0);
        this.returnEdit.setEnabled(this.editMode == 3 || this.editMode == 0);
    }

    @Override
    public boolean isPageReady() {
        // 检查录入的数量满足要求
        if (!this.checkQuantity(this.calcQuantity())) {
            return false;
        }
        return true;
    }

    /**
     * 上下调整相关数量
     */
    public void onBoxButtonClick(View v) {
        // In readOnly mode, the minus button on a disabled box field only shows the msg_ddw toast.
        if (v.getId() == this.boxSubButton.getId() &&
                    !this.boxEdit.isEnabled() && this.readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // Focus is requested first so the delayed-change handler for boxEdit accepts the new text
        // and runs its update chain.
        this.boxEdit.requestFocus();

        BigDecimal boxQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.boxEdit)) {
            boxQty = ConvertUtils.toBigDecimalOrZero(this.boxEdit.getText());
        }

        switch (v.getId()) {
        case R.id.ddwAdd:
            boxQty = boxQty.add(BigDecimal.ONE);
            break;
        case R.id.ddwSub:
            // Values above 1 drop by one; anything at or below 1 becomes 0.
            if (boxQty.compareTo(BigDecimal.ONE) >= 1) {
                boxQty = boxQty.subtract(BigDecimal.ONE);
            } else {
                boxQty = BigDecimal.ZERO;
            }
            break;
        }

        // A zero result empties the field; otherwise the value is written only if the total, built
        // with the cached piece and loose counts, passes checkQuantity.
        if (boxQty.compareTo(BigDecimal.ZERO) == 0) {
            this.boxEdit.setText("");
        } else {
            int quantity = this.computePackageQty(boxQty, this.pieceCount, this.returnCount);
            if (this.checkQuantity(quantity)) {
                this.setTextQuietly(this.boxEdit, ConvertUtils.formatDecimal(boxQty));
            }
        }
    }

    /**
     * 上下调整相关数量
     */
    public void onPieceButtonClick(View v) {
        // In readOnly mode, the minus button on a disabled piece field only shows the msg_ddw
        // toast.
        if (v.getId() == this.pieceSubButton.getId() &&
                    !this.pieceEdit.isEnabled() && this.readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        this.pieceEdit.requestFocus();

        BigDecimal pieceQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.pieceEdit)) {
            pieceQty = ConvertUtils.toBigDecimalOrZero(this.pieceEdit.getText());
        }

        switch (v.getId()) {
        case R.id.zdwAdd:
            pieceQty = pieceQty.add(BigDecimal.ONE);
            break;
        case R.id.zdwSub:
            // Values of 1 or more drop by one; smaller values become 0.
            if (pieceQty.compareTo(BigDecimal.ONE) >= 0) {
                pieceQty = pieceQty.subtract(BigDecimal.ONE);
            } else {
                pieceQty = BigDecimal.ZERO;
            }
            break;
        }

        if (pieceQty.compareTo(BigDecimal.ZERO) == 0) {
            this.pieceEdit.setText("");
        } else {
            // Uses the cached box and loose counts with the new piece value to test the total
            // before writing.
            int quantity = this.computePackageQty(this.boxCount, pieceQty, this.returnCount);
            if (this.checkQuantity(quantity)) {
                this.setTextQuietly(this.pieceEdit, ConvertUtils.formatDecimal(pieceQty));
            }
        }
    }

    /**
     * 上下调整相关数量
     */
    public void onReturnButtonClick(View v) {
        // Here the guard compares the clicked view with addButton, not with the minus button for
        // loose units.
        if (v.getId() == this.addButton.getId() &&
                    !this.returnEdit.isEnabled() && this.readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        this.returnEdit.requestFocus();

        BigDecimal looseQty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(this.returnEdit)) {
            looseQty = ConvertUtils.toBigDecimalOrZero(this.returnEdit.getText());
        }

        switch (v.getId()) {
        case R.id.xdwAdd:
            looseQty = looseQty.add(BigDecimal.ONE);
            break;
        case R.id.xdwSub:
            // Values of 1 or more drop by one; smaller values become 0.
            if (looseQty.compareTo(BigDecimal.ONE) >= 0) {
                looseQty = looseQty.subtract(BigDecimal.ONE);
            } else {
                looseQty = BigDecimal.ZERO;
            }
            break;
        }

        if (looseQty.compareTo(BigDecimal.ZERO) == 0) {
            this.returnEdit.setText("");
        } else {
            // Uses the cached box and piece counts with the new loose value to test the total
            // before writing.
            int quantity = this.computePackageQty(this.boxCount, this.pieceCount, looseQty);
            if (this.checkQuantity(quantity)) {
                this.setTextQuietly(this.returnEdit, ConvertUtils.formatDecimal(looseQty));
            }
        }
    }

    public final void loadSaleType(int saleTypeId) {
        try {
            this.currentSaleType = SaleType.loadById(saleTypeId);
        } catch (Exception e) {
            // If loading fails, a type with id 1201 and price ratio 1 is used, so applyPriceInfo
            // leaves the base price unchanged.
            this.currentSaleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    public EditTextDelayOnChanged priceEdit = null;
    public EditTextDelayOnChanged smallPriceEdit = null;
    public EditTextDelayOnChanged bigPriceEdit = null;
    public EditTextDelayOnChanged returnEdit = null;
    public EditTextDelayOnChanged pieceEdit = null;
    public EditTextDelayOnChanged boxEdit = null;
    public EditTextDelayOnChanged amountEdit = null;
    public EditText remarkEdit = null;
    public EditText produceDateEdit = null;
    public TextView priceText = null;

    public void onDateSet(Calendar cal, DatePicker view, int year, int month, int day) {
        // DatePicker and Calendar both count months from 0, so the month passes through unchanged;
        // fillRecord then reads the formatted date from produceDateEdit.
        cal.set(year, month, day);
        this.produceDateEdit.setText(DateUtils.formatDate(cal.getTime()));
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String imageName) {
        EditText editText = this.remarkEdit;
        // The image name and remarkEdit are handed to ValueHelper.copyBuilderToEdit, which fills
        // remarkEdit, the field fillRecord saves as "bz".
        ValueHelper.copyBuilderToEdit(this.remarkEdit, new StringBuilder(), imageName, editText);
    }

    public final void clearAllFocus() {
        // Clears all seven number fields, so any later setText on them is ignored by
        // onDelayedTextChanged.
        this.priceEdit.clearFocus();
        this.smallPriceEdit.clearFocus();
        this.bigPriceEdit.clearFocus();
        this.amountEdit.clearFocus();
        this.boxEdit.clearFocus();
        this.pieceEdit.clearFocus();
        this.returnEdit.clearFocus();
    }

    public final SaleItemView10 getOwner() {
        // Returns null both when no owner was set and when the owner has been garbage-collected.
        return this.ownerRef == null ? null : this.ownerRef.get();
    }

    public TextView boxLabel = null;
    public TextView pieceLabel = null;

    /**
     * Holds the fragment through a WeakReference, so a pending message does not keep the fragment
     * alive and is dropped once it is gone.
     */
    public static class MessageHandler extends Handler {
        public WeakReference<SaleDetailFragment> fragmentRef = null;

        public MessageHandler(SaleDetailFragment fragment) {
            // Bound to the main looper, so handleMessage can touch the views even when the message
            // is sent from another thread.
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (this.fragmentRef == null) return;
            SaleDetailFragment fragment = this.fragmentRef.get();
            if (fragment == null) return;

            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                // 刷新界面参数
                Bundle bundle = msg.getData();
                fragment.priceInfo.priceType = bundle.getInt("jgjb");
                // The double goes through its string form, so 1.1 becomes exactly 1.1 instead of
                // the binary expansion new BigDecimal(double) would give.
                fragment.priceInfo.priceValue = new BigDecimal(bundle.getDouble("price") + "");
                // 换算
                fragment.applyPriceInfo(fragment.priceInfo);
                fragment.priceText.setText(fragment.priceInfo.getPriceTypeName());
                // 同步当前行
                fragment.syncCurrentRow();
                break;
            default:
                break;
            }
        }
    }
}
