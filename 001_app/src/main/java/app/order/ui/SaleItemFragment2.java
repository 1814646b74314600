/*
 * A sales line-entry screen where the user sets a product quantity in big, middle and small units,
 * by typing or with +/- buttons, and the code turns it into one priced detail row. Each typed
 * change goes through onDelayedTextChanged. There it is checked against stock and the agreement's
 * remaining quantity in checkStock, and it must convert to a whole number of small units. After
 * that it refreshes the amount (refreshAmount), the summary (refreshSummary) and the row
 * (refreshRow → fillSaleParams → listener). The price comes from buildPrice, is scaled by the sale
 * type's coefficient in applyPrice, and is shown per unit by setPrice. Both paths share unitPrice,
 * the last accepted quantities and currentRow. So saleConfig, saleMode, priceInfo, stockInfo,
 * sourceRow, uuidHolder and listener must be set before any handler runs.
 */
package app.order.ui;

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

import app.dialog.BaseFragment;
import app.sale.fragment2.EntryHandler;
import app.customer.ui.ProductImageFragment2;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.ReturnPlan;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.OrderItemHelper;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * 销售条目 Fragment：大/中/小单位数量输入、单价与金额计算、
 * 库存与协议剩余数量校验，并把结果写入明细行。
 */
public class SaleItemFragment2 extends BaseFragment  implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {



    /** 表格适配器回调 */
    public EntryHandler adapter = null;

    /**
     * 把大、中、小单位数量折算成小单位总数
     * @param ddw 大单位数量
     * @param zdw 中单位数量
     * @param xdw 小单位数量
     * @return 小单位总数
     */
    public final int calcQuantity(BigDecimal ddw, BigDecimal zdw, BigDecimal xdw){
        // 大单位的数量乘上换算因子得到对应的小单位数量
        BigDecimal sl = ddw.multiply(saleConfig.conversionRate);
        // The middle-unit ratio is turned into a BigDecimal through a string builder. The helper
        // then combines it with zdw, the big quantity already expressed in small units, and xdw
        // into one int total. The button handlers pass that total to checkStock.
        return ValueHelper.sumDecimalsToInt(zdw, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")), sl, xdw);
    }
    /** 为 true 时只允许在一个单位上填写数量 */
    public boolean locked = false;
    /**
     * 数量输入模式（1:大单位 2:中单位 3:小单位 0:不限），
     * 决定了哪些输入框可编辑
     */
    public int editMode = 0;
    /** 明细行序号，新建的行取其加一 */
    public int rowIndex = 0;
    /** 当前正在编辑的明细行 */
    public Row currentRow = null;
    /** 销售类型 */
    public SaleType saleMode = null;
    /** 当前行的价格信息（价格标识 + 价格值） */
    public PriceInfo priceInfo = null;
    /** 协议剩余数量信息 */
    public ReturnPlan stockInfo = null;
    /**
     * 查询库存时使用的仓库 id，默认空 GUID
     */
    public UUID defaultUuid = GuidHelper.emptyGuid();

    /**
     * Copied into each new row's "type" extra by newRow.
     */
    public int typeId = 0;


    /**
     * refreshAmount writes the computed amount here, and refreshSummary reads it back for
     * totalAmountText.
     */
    public EditTextDelayOnChanged amountEdit;
    public TextView tv_kc;
    public TextView comType;
    public TextView tv_jgjb_name;
    public ImageView arrowImage;
    /**
     * checkStock makes this visible with a message, and hideError hides and empties it.
     */
    public TextView errorText;
    public TextView totalAmountText;
    /**
     * toggleExpand decides between collapsing and expanding by whether this panel is visible.
     */
    public ConstraintLayout expandPanel;
    public LinearLayout ll_xslx_layout;
    public TextView hintText;


    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String fileName) {
        // The remark field, an empty builder and the new image file name are handed to the helper.
        // Whatever ends up in remarkEdit is later written to the row's bz field by fillSaleParams.
        EditText text = remarkEdit;
        StringBuilder builder = new StringBuilder();
        ValueHelper.copyBuilderToEdit(remarkEdit, builder, fileName, text);
    }


    /**
     * 数量统计显示控件
     */
    public StatisticsQuantityView bigQuantityView, smallQuantityView;
    /** 创建 Fragment 实例 */
    public static SaleItemFragment2 newInstance10(MainActivity activity, EntryHandler adapter) {
        // The instance is created as SaleEntryFragment2 and returned under this type. The activity
        // and adapter are set here because later code uses them: toggleExpand, the sale-type
        // picker and refreshRow.
        SaleItemFragment2 fragment = new SaleEntryFragment2();
        fragment.activity = activity;
        fragment.adapter = adapter;
        return fragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText dateEdit, Editable editable) {
        // Dispatches on the id of the field that changed. Each branch returns early unless its
        // field still has focus. This way the code's own setText calls, made after clearFocus, do
        // not trigger validation again.
        int id = dateEdit.getId();
        if (id == R.id.txtDDWSL) {
            if (!this.bigQuantityEdit.hasFocus()) {
                return;
            }
            // 先校验输入后的数量是否超出库存
            int snl = currentQuantity();

            // currentQuantity reads all three fields, including the new text, so the whole order
            // is checked. Focus is cleared before the old value is restored, so that the restore
            // does not come back into this handler.
            if (!this.checkStock(snl)) {
                this.bigQuantityEdit.clearFocus();
                this.bigQuantityEdit.setText(ConvertUtils.formatDecimal(this.bigQuantity)); //原值
                return;
            }
            // d3 is the exact small-unit amount and d2 is its truncated int. A helper result above
            // zero is treated as a fraction left over. For example, with a rate of 12, typing 0.25
            // gives 3 and passes, while 0.1 gives 1.2 and is rejected.
            BigDecimal tempBdd = ConvertUtils.toBigDecimalOrZero(this.bigQuantityEdit.getText());
            BigDecimal temp2 = tempBdd.multiply(saleConfig.conversionRate);
            double d3 = temp2.doubleValue();
            double d2 = temp2.intValue();
            double pressure_ddw = ValueHelper.subtractDoubles(d2, d2, d3, d2);
            // 换算成小单位后不是整数时不允许
            if (pressure_ddw > 0.0) {
                UiHelper.showToast("大数量无法转换成小单位");
                this.bigQuantityEdit.setText(ConvertUtils.formatDecimal(this.bigQuantity)); //原值
                return;
            }
            // 根据已填写的单位更新可编辑状态
            this.editMode = this.focusedIndex();
            this.updateEditableFields();
            // bigQuantity is updated only after the value passes. It is the value restored on the
            // next failed entry and the one the other units' buttons use for their stock check.
            this.bigQuantity = tempBdd;
            // refreshAmount runs before refreshSummary because the summary reads the amount field
            // that refreshAmount has just filled.
            this.refreshAmount();
            this.refreshSummary();
            this.refreshRow();

        } else if (id == R.id.txtZDWSL) {
            if (!this.zdwQuantityEdit.hasFocus()) {
                return;
            }
            // 先校验输入后的数量是否超出库存
            if (!this.checkStock(currentQuantity())) {
                this.zdwQuantityEdit.clearFocus();
            } else {
                BigDecimal tempZdd = ConvertUtils.toBigDecimalOrZero(this.zdwQuantityEdit.getText());
                // Same whole-number test for the middle unit, using midUnitRatio. With a ratio of
                // 6, an entry of 0.5 gives 3 and passes, while 0.1 gives 0.6 and is rejected.
                BigDecimal temp2 = tempZdd.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")));
                double d3 = temp2.doubleValue();
                double d2 = temp2.intValue();
                double pressure_zdw = ValueHelper.subtractDoubles(d2, d2, d3, d2);
                // 换算成小单位后不是整数时不允许
                if (pressure_zdw > 0.0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                } else {
                    // smallQuantity holds the last accepted middle-unit value. When the value is
                    // unchanged, the refresh is skipped.
                    if (tempZdd.compareTo(this.smallQuantity) != 0) {
                        // 根据已填写的单位更新可编辑状态
                        this.editMode = this.focusedIndex();
                        this.updateEditableFields();
                        this.smallQuantity = tempZdd;
                        this.refreshAmount();
                        this.refreshSummary();
                        this.refreshRow();
                    }
                    // Returning here leaves the restore below only for a failed stock check or a
                    // fractional conversion.
                    return;
                }
            }
            // 修改回原值
            this.zdwQuantityEdit.setText(ConvertUtils.formatDecimal(this.smallQuantity));

        } else if (id == R.id.txtXDWSL) {

            if (!this.xdwQuantityEdit.hasFocus()) {
                return;
            }
            // 先校验输入后的数量是否超出库存
            if (!this.checkStock(currentQuantity())) {
                this.xdwQuantityEdit.clearFocus();
                // No conversion test is needed for the small unit. A stock failure restores
                // xdwQuantity, the last accepted small-unit value.
                this.xdwQuantityEdit.setText(ConvertUtils.formatDecimal(this.xdwQuantity));
            } else {
                BigDecimal tempXdd = ConvertUtils.toBigDecimalOrZero(this.xdwQuantityEdit.getText());
                if (tempXdd.compareTo(this.xdwQuantity) != 0) {
                    // 根据已填写的单位更新可编辑状态
                    this.editMode = this.focusedIndex();
                    this.updateEditableFields();
                    this.xdwQuantity = tempXdd;
                    this.refreshAmount();
                    this.refreshSummary();
                    this.refreshRow();

                }
            }
        }
    }

    /**
     * 按编号载入销售类型，失败时使用正常销售
     * @param typeId
     */
    public final void loadSaleType(int typeId) {
        // Any failure while loading, whatever the cause, falls back to a built-in sale type.
        try {

            SaleType typeConfig = SaleType.loadById(typeId);
            this.saleMode = typeConfig;

        } catch (Exception ex) {
            // The fallback's coefficient is 1, so applyPrice leaves the queried price unchanged.
            SaleType st = new SaleType(1201, "正常销售", BigDecimal.ONE);
            this.saleMode = st;
        }
    }

    /** 判断数量是否超出库存及协议剩余数量，返回 true 允许输入 */
    public final boolean checkStock(int sl) {
        // 此参数不为 0 时不做校验
        if (saleConfig.sortOrder != 0) {
            return true;
        }
        // An empty order is always allowed and removes any earlier error.
        if (0 == sl) {
            // 如果数量为零，无需校验
            this.hideError();
            return true;
        }
        // This step has a side effect. A check can create currentRow from sourceRow through
        // newRow, even when no row has been written yet.
        if (currentRow == null) {
            currentRow = newRow();
        }
        // The stock check runs only when the row's spsx field is 0.
        int spsx = currentRow.getInt(currentRow.table.getFieldIndex("spsx"));
        if (0 == spsx) {
            UUID ckid = defaultUuid;
            UUID spid = saleConfig.getDisplayId();
            // In salesman mode the stock check is skipped, but the agreement check below still
            // applies.
            if (!UserSession.isSalesmanMode) {
                // Stock is looked up for the product id from saleConfig in the warehouse held by
                // defaultUuid. For example, 10 on hand against a request of 12 fails.
                int kc = SalesQueries.getStockOnHand(spid, ckid);
                if (kc < sl) {
                    UiHelper.showToast("出库超出库存数量！");
                    this.errorText.setVisibility(View.VISIBLE);
                    this.errorText.setError("");
                    this.errorText.setText("库存不足！");
                    return false;
                }
            }
        }

        // 不能超过协议剩余数量
        if (this.stockInfo.remainingQuantity.intValue() >= sl) {
            this.hideError();
        } else {
            this.errorText.setVisibility(View.VISIBLE);
            this.errorText.setError("");
            this.errorText.setText("数量大于协议剩余数量！");
            return false;
        }
        return true;
    }

    /** 大/中/小单位数量变化后更新明细行 */
    public final void refreshRow() {
        BigDecimal ddw = ConvertUtils.toBigDecimalOrZero(this.bigQuantityEdit.getText());
        BigDecimal zdw = ConvertUtils.toBigDecimalOrZero(this.zdwQuantityEdit.getText());
        BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(this.xdwQuantityEdit.getText());
        // Blank or unparsable fields count as zero through toBigDecimalOrZero.
        boolean isZero = (ddw.compareTo(BigDecimal.ZERO) == 0 && zdw.compareTo(BigDecimal.ZERO) == 0 && xdw.compareTo(BigDecimal.ZERO) == 0);

        if (this.currentRow != null) {

            if (isZero) {
                // 数量全为零
                Row check_row = this.currentRow;
                // Setting rowid to "0" marks the row as emptied before it is either removed or
                // rewritten.
                check_row.values[check_row.table.getFieldIndex("rowid")] = "0";

                // 新增的行则清空并移除
                int check_ridx = (Integer) this.currentRow.getExtra("RowIndex");
                if (check_ridx > this.rowIndex) {
                    Row temp3 = this.currentRow;
                    clearRow(temp3);

                    Row temp_extram = null;
                    clearRow(temp_extram);

                    // The adapter is told about the cleared row, with null as its second argument.
                    this.adapter.applyBoth(temp3, null);
                    this.currentRow = null;
                    return;
                }
            }
            // Existing rows, including emptied rows that came from elsewhere, are rewritten with
            // the current quantities and price.
            this.fillSaleParams(this.currentRow);
        } else {
            // 还没有明细行，数量不为零时新建
            if (isZero) {

                return;
            }
            Row check_row = this.newRow();
            this.fillSaleParams(check_row);
            this.currentRow =  check_row;
        }
    }
    /**
     * 按各单位数量计算总数量、金额和 jf，写入明细行并通知列表
     */
    public final void fillSaleParams(Row row) {
        // The order of steps matters. The unit fields are written first, then the small-unit
        // total, price and amount, then jf, date, remark and unit mode. Last, the listener gets
        // the row together with the position of sourceRow in its table.
        row.setInt("saleType", saleMode.id);
        BigDecimal ddw = ValueHelper.parseChangedDecimal(bigQuantityEdit);
        BigDecimal zdw = ValueHelper.parseChangedDecimal(zdwQuantityEdit);
        // The helper's return value is used as the small-unit count. The "dsl" field is handled
        // inside that helper, together with ddw.
        BigDecimal xdw = ValueHelper.storeDecimalField(xdwQuantityEdit, row, "dsl", ddw);
        row.setDecimal("zsl", zdw);
        row.setDecimal("xsl", xdw);
        // 大单位
        BigDecimal temp = ddw.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), saleConfig.conversionRate, "")));
        //中单位
        if (zdw.compareTo(BigDecimal.ZERO) > 0) {
            temp = temp.add(zdw.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, ""))));
        }

        xdw = temp.add(xdw);

        // With a unit price of 0.5, 33 units give 16.50. The amount is rounded half-up to 2
        // decimals.
        BigDecimal amount = this.unitPrice.multiply(xdw).setScale(2, RoundingMode.HALF_UP);


        row.setDecimal("quantity", xdw);
        row.setInt("jgjb", this.priceInfo.priceType);
        row.setDecimal("price", this.unitPrice);
        row.setDecimal("amount", amount);
        // 计算 jf
        BigDecimal v, jfjs;

        // jf is computed only when the session reports it is in its date range and the price is
        // non-zero. Otherwise "0" is written. The helper combines salesRate, the amount and
        // salesRate × quantity.
        if (UserSession.isInDateRange()) {
            if (unitPrice.compareTo(BigDecimal.ZERO) != 0) {
                jfjs = saleConfig.salesRate.multiply(xdw);
                v = ValueHelper.roundDecimalSum(saleConfig.salesRate, amount, jfjs);
                jfjs = v;
            } else {
                jfjs = BigDecimal.ZERO;
            }
        } else {
            jfjs = BigDecimal.ZERO;
        }

        String csfy = jfjs.toPlainString();
        row.values[row.table.getFieldIndex("jf")] = csfy;
        arrivalDateEdit.getText().toString().isEmpty();

        String dateText = arrivalDateEdit.getText().toString();
        // The arrival date is copied as raw text, with no parsing.
        row.values[row.table.getFieldIndex("dyyscrq")] = dateText;

        String val = remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = val;
        // The current editMode (0 to 3) is recorded as the row's unit mode.
        row.setInt("xsdwlx", this.editMode);



        // Row and position go to the listener. This requires sourceRow to belong to a table.
        this.listener.onAddNewRow(row, this.sourceRow.table.rows.indexOf(this.sourceRow));
    }

    /** 选中销售类型后的回调 */
    public void onSaleTypeSelected(Row row) {
        try {
            // The id comes from the picked list row. A failure at any step is only printed, so
            // saleMode may already be updated while the price and row are not.
            int _id = row.getInt(row.table.getFieldIndex("id"));
            SaleType typeConfig = SaleType.loadById(_id);
            this.saleMode = typeConfig;

            // 显示销售类型名称
            TextView txtOrderType = this.comType;
            txtOrderType.setText(typeConfig.name);
            //载入价格
            this.priceInfo = buildPrice();
            this.applyPrice(this.priceInfo);

            TextView pricetxt = this.tv_jgjb_name;

            PriceInfo priceInfo = this.priceInfo;
            pricetxt.setText(priceInfo.getPriceTypeName());

            // The row is refreshed so that the new saleType, price and amount are written
            // immediately.
            refreshRow();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /** 按当前模式查询单价 */
    public final PriceInfo buildPrice() {
        // There are two pricing sources. While the session is paused, the price is the remaining
        // amount divided by the remaining quantity from the exchange history row found by the
        // source row's dhcbid. Otherwise the customer price query is used. Either way the result
        // is tagged as priceType 1.
        BigDecimal zero1 = BigDecimal.ZERO;
        int id;
        PriceInfo info;

        if (UserSession.isPaused) {
            BigDecimal sl = BigDecimal.ZERO, je = BigDecimal.ZERO, aSl;

            id = sourceRow.table.getFieldIndex("dhcbid");
            UUID uv = sourceRow.getUuid(id);
            // With no history row, aSl stays zero and the price becomes zero.
            Row  temp  = SalesQueries.loadExchangeHistoryRow(uv);

            if (temp != null) {
                id = temp.table.getFieldIndex("syje");
                je = temp.getDecimal(id, -1);
                id = temp.table.getFieldIndex("sysl");
                sl = temp.getDecimal(id, -1);
                aSl = sl;
            }
            else {
                aSl = BigDecimal.ZERO;
            }

            // 单价 = 剩余金额 / 剩余数量
            if (aSl.doubleValue() != 0D) {
                zero1 = je.divide (aSl, 8, RoundingMode.HALF_UP);
            } else {
                zero1 = BigDecimal.ZERO;
            }
        } else {

            // The row's own zcpid wins over saleConfig.zcpId unless the row holds the empty GUID.
            UUID noPriceId = saleConfig.zcpId;
            id = sourceRow.table.getFieldIndex("zcpid");
            UUID priceId = sourceRow.getUuid(id);
            if (!priceId.equals(GuidHelper.emptyGuid())) {
                noPriceId = priceId;
            }
            UUID customerId = productInfo.id;
            id = sourceRow.table.getFieldIndex("BrandId");
            UUID brandId = sourceRow.getUuid(id);


            int complair = saleMode.id;

            // The query uses the customer id, the row's BrandId, the chosen id and the current
            // sale type id.
            zero1 = SalesQueries.queryCustomerPrice(
                    customerId, brandId, noPriceId,
                    complair);
        }
        info = new PriceInfo();
        info.priceType = 1;
        info.priceValue = zero1;
        return info;
    }


    /** 切换输入区显示/隐藏 */
    public void toggleExpand() {
        // Collapsing sets the input and summary panels to INVISIBLE, so they keep their space, and
        // it also leaves the activity's search mode. Expanding shows them again and hides
        // collapsePanel. Neither direction re-enters search mode.
        if (expandPanel.getVisibility() == View.VISIBLE) {
            this.arrowImage.startAnimation(this.showAnimation);

            this.expandPanel.setVisibility(View.GONE);
            this.inputPanel.setVisibility(View.INVISIBLE);
            this.summaryPanel.setVisibility(View.INVISIBLE);

            this.activity.exitSearchMode();

            this.collapsePanel.setVisibility(View.VISIBLE);
        } else {
            this.arrowImage.startAnimation(this.hideAnimation);

            this.expandPanel.setVisibility(View.VISIBLE);

            this.inputPanel.setVisibility(View.VISIBLE);
            this.summaryPanel.setVisibility(View.VISIBLE);
            this.collapsePanel.setVisibility(View.GONE);
        }
    }

    /** 复制原始行创建一个新的明细行 */
    public final Row newRow() {
        // The new row is a copy of sourceRow, so it starts with the source's product fields.
        Row row = this.sourceRow.table.copyRow(this.sourceRow);
        //赋值相关成员变量
        row.extras.put("RowIndex", this.rowIndex+1);
        row.extras.put("type", this.typeId);

        Warehouse child = this.uuidHolder;
        // uuidHolder must be set. Its warehouse id is stored as text in the "ckid" extra.
        String temp_str = child.warehouseId.toString();
        row.extras.put("ckid", temp_str);
        return row;
    }


    /** 弹出销售类型选择框 */
    public void showSaleTypePicker() {
        // With one type or none there is nothing to choose, so the picker is not shown.
        if (this.typeList.getRowCount() <= 1) {
            return;
        }
        Customer khzt = productInfo;
        String title = "选择销售类型";
        Bundle args = ValueHelper.singleStringBundle("title", title);

        // The dialog shows the price per big unit. For example, a resolved price of 0.5 and a rate
        // of 12 show 6 next to bigUnitName.
        PriceInfo info = saleConfig.resolvePrice(khzt);
        BigDecimal pc = info.priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), saleConfig.conversionRate, "")));
        String unitName = saleConfig.bigUnitName;
        ValueHelper.putBundleDecimal(args, "unitName", unitName, pc, "price");
        ListPickerDialog df = ListPickerDialog.newInstance(args);
        df.itemData = this.typeList;
        // The selected row comes back through onSaleTypeSelected.
        df.showWithCallback(this.activity.getSupportFragmentManager(), this::onSaleTypeSelected);


    }

    /** 按各单位数量和单价重新计算金额 */
    public final void refreshAmount() {
        // This uses the same unit arithmetic as fillSaleParams but only updates the amount field
        // and touches no row.
        BigDecimal ddw = ValueHelper.parseChangedDecimal(this.bigQuantityEdit);
        BigDecimal zdw = ValueHelper.parseChangedDecimal(this.zdwQuantityEdit);
        BigDecimal xdw = ValueHelper.parseChangedDecimal(this.xdwQuantityEdit);

        // 大单位
        BigDecimal temp = ddw.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), saleConfig.conversionRate, "")));

        //中单位
        if (zdw.compareTo(BigDecimal.ZERO) > 0) {
            temp = temp.add(zdw.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, ""))));
        }
        xdw = temp.add(xdw);
        // Example: 33 small units at 0.5 display 16.50.
        BigDecimal amount = this.unitPrice.multiply(xdw).setScale(2, RoundingMode.HALF_UP);
        this.amountEdit.setText(ConvertUtils.formatDecimal(amount));
    }

    /** 清空明细行中的数量、金额等字段 */
    public final void clearRow(Row row) {
        // A null row is ignored. All other rows are reset to empty quantities, zero amount and jf,
        // a fixed default date and an empty remark.
        if (row == null) {
            return;
        }
        int spid = row.table.getFieldIndex("rowid");
        row.values[spid] = "0";
        spid = row.table.getFieldIndex("dsl");
        row.values[spid] = "";
        spid = row.table.getFieldIndex("zsl");
        row.values[spid] = "";
        spid = row.table.getFieldIndex("xsl");
        row.values[spid] = "";

        spid = row.table.getFieldIndex("quantity");
        row.values[spid] = "";

        spid = row.table.getFieldIndex("amount");
        row.values[spid] = "0.00";

        spid = row.table.getFieldIndex("jf");
        row.values[spid] = "0.00";

        spid = row.table.getFieldIndex("dyyscrq");
        row.values[spid] = "2000-01-01";

        spid = row.table.getFieldIndex("bz");
        row.values[spid] = "";

        // 销售单位类别
        spid = row.table.getFieldIndex("xsdwlx");
        row.values[spid] = "";
    }

    /** 箭头动画 */
    public Animation showAnimation, hideAnimation;
    /** 收起后显示的面板 */
    public ConstraintLayout collapsePanel;
    /** 输入区域 */
    public LinearLayout inputPanel;
    /** 摘要区域 */
    public LinearLayout summaryPanel;
    /** 备注输入框 */
    public EditText remarkEdit;
    public EditText arrivalDateEdit;

    /** 各单位面板 */
    public LinearLayout llddw_layout, llzdw_layout;
    /** 销售类型列表 */
    public Table typeList = null;
    /** 仓库 */
    public Warehouse uuidHolder = null;
    /** 大中小单位价格输入框 */
    public EditTextDelayOnChanged zdwPriceEdit, xdwPriceEdit;
    /** 销售大中小单位名称 */
    public TextView tvDDW, tvZDW, tvXDW;
    /** 大中小价格显示 */
    public TextView tvDDW2, tvZDW2, tvXDW2;
    /**
     * 点击确认按钮执行本操作
     * @return 数量校验是否通过
     */
    @Override
    public boolean isPageReady() {
        // Runs the same stock and agreement check as typing, using the current contents of the
        // fields.
        int id = currentQuantity();
        if (!checkStock(id)) {
            return false;
        }
        return true;
    }

    /** 按输入框中的数量计算小单位总数 */
    public final int currentQuantity() {
        // This is the same arithmetic as calcQuantity but reads the three fields directly, not the
        // last accepted values.
        BigDecimal ddw = ConvertUtils.toBigDecimalOrZero(this.bigQuantityEdit.getText());
        BigDecimal zdw = ConvertUtils.toBigDecimalOrZero(this.zdwQuantityEdit.getText());
        BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(this.xdwQuantityEdit.getText());
        BigDecimal sl = ddw.multiply(saleConfig.conversionRate);
        return ValueHelper.sumDecimalsToInt(zdw, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")), sl, xdw);
    }

    /** 设置小单位单价，并同步显示大/中/小三个单位的价格（existCtrlId 对应的输入框不改） */
    public final void setPrice(BigDecimal unitPrice, int existCtrlId) {
        // unitPrice is always per small unit. existCtrlId names the field the user is editing, so
        // that its text is left alone. A zero price blanks the other fields.
        this.unitPrice = unitPrice;
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            // 单价为零，显示为空
            if (this.xdwPriceEdit.getId() != existCtrlId) {
                this.xdwPriceEdit.setText("");
            }
            if (this.zdwPriceEdit.getId() != existCtrlId) {
                this.zdwPriceEdit.setText("");
            }
            if (this.priceEdit.getId() != existCtrlId) {
                this.priceEdit.setText("");
            }
        } else {
            if (this.xdwPriceEdit.getId() != existCtrlId) {
                // The small-unit price goes through the helper with scales 8 and 4.
                ValueHelper.setChangedScaled(unitPrice, 8, 4, this.xdwPriceEdit);
            }
            if (this.zdwPriceEdit.getId() != existCtrlId) {
                // Example: a price of 0.5 with a ratio of 6 shows a middle-unit price of 3.
                this.zdwPriceEdit.setText(ConvertUtils.formatDecimal(unitPrice.multiply(new BigDecimal(saleConfig.midUnitRatio)).setScale(8, RoundingMode.HALF_UP)));
            }
            if (this.priceEdit.getId() != existCtrlId) {
                // priceEdit holds the big-unit price. With a price of 0.5 and a rate of 12 it
                // shows 6.00, rounded to 2 decimals.
                this.priceEdit.setText(ConvertUtils.formatDecimal(unitPrice.multiply(saleConfig.conversionRate).setScale(2, RoundingMode.HALF_UP)));
            }
        }
    }
    /**
     * 按销售类型的系数应用价格并重新计算金额
     */
    public final void applyPrice(PriceInfo priceInfo) {
        // Focus is cleared so that the delayed text listener, which needs focus, does not treat
        // later field updates as user input.
        bigQuantityEdit.clearFocus();
        zdwQuantityEdit.clearFocus();
        xdwQuantityEdit.clearFocus();
        BigDecimal price = priceInfo.priceValue;
        // Example: a queried price of 0.5 and a coefficient of 0.9 give 0.45. Passing 0 as
        // existCtrlId lets every price field whose id is not 0 be rewritten.
        price = price.multiply(saleMode.price);
        this.setPrice(price, 0);

        refreshAmount();
    }

    /** 刷新汇总区域的数量统计显示 */
    public final void refreshSummary() {
        String ddw = "", zdw = "", xdw = "";
        // A unit with an empty name shows blank. A unit with a name but an empty field shows "0".
        // Both summary views get the same three texts.
        if (!saleConfig.bigUnitName.isEmpty()) {
            ddw = ValueHelper.formatChangedDecimal(this.bigQuantityEdit);
            if (ddw.isEmpty()) {
                ddw = "0";
            }
        }
        if (!saleConfig.midUnitName.isEmpty()) {
            zdw = ValueHelper.formatChangedDecimal(this.zdwQuantityEdit);
            if (zdw.isEmpty()) {
                zdw = "0";
            }
        }
        if (!saleConfig.smallUnit.isEmpty()) {
            xdw = ValueHelper.formatChangedDecimal(this.xdwQuantityEdit);
            if (xdw.isEmpty()) {
                xdw = "0";
            }
        }

        StatisticsQuantityView a1QuantityView = this.bigQuantityView;
        a1QuantityView.ddwText.setText(ddw);
        a1QuantityView.zdwText.setText(zdw);
        a1QuantityView.xdwText.setText(xdw);
        StatisticsQuantityView a2QuantityView = this.smallQuantityView;
        a2QuantityView.ddwText.setText(ddw);
        a2QuantityView.zdwText.setText(zdw);
        a2QuantityView.xdwText.setText(xdw);

        TextView statAmount = this.totalAmountText;
        String text;
        // The amount gets the currency suffix, and an empty amount field shows "0元".
        if (ValueHelper.editIsBlank(this.amountEdit)) {
            text = "0元";
        } else {
            StringBuilder builder = new StringBuilder();
            text = ValueHelper.appendEditText(this.amountEdit, builder, "元");
        }

        statAmount.setText(text);
    }

    /** 查找第一个已填写的单位索引（0/1/2/3），仅在 locked 时生效 */
    public final int focusedIndex() {

        // When unlocked this always returns 0. When locked it returns the first unit with a
        // positive value, checked big to small. For example, middle 2 and small 5 give 2.
        int temp = 0;
        if (this.locked == true) {
            if (ValueHelper.parseChangedDouble(this.bigQuantityEdit) > 0D) {
                temp = 1;
            } else if (ValueHelper.parseChangedDouble(this.zdwQuantityEdit) > 0D) {
                temp = 2;
            } else if (ValueHelper.parseEditInt(this.xdwQuantityEdit) > 0) {
                temp = 3;
            }
        }
        return temp;
    }

    /** 隐藏错误提示框 */
    public final void hideError() {
        // Returns early when the error is already hidden, so repeated calls cost nothing.
        if (this.errorText.getVisibility() == View.GONE) {
            return;
        }
        this.errorText.setVisibility(View.GONE);
        this.errorText.setError(null);
        this.errorText.setText("");
    }

    /** 根据 editMode 更新三个数量输入框的可编辑状态 */
    public final void updateEditableFields() {
        // 大数量：editMode 为 1 或 0
        this.bigQuantityEdit.setEnabled(this.editMode == 1 || this.editMode == 0);
        // 中数量：editMode 为 2 或 0
        this.zdwQuantityEdit.setEnabled(this.editMode == 2 || this.editMode == 0);
        // 小数量：editMode 为 3 或 0
        this.xdwQuantityEdit.setEnabled(this.editMode == 3 || this.editMode == 0);
    }


    /**
     * These are the three delayed quantity fields handled by onDelayedTextChanged, plus priceEdit,
     * which shows the big-unit price.
     */
    public EditTextDelayOnChanged bigQuantityEdit, zdwQuantityEdit, xdwQuantityEdit, priceEdit;

    /**
     * ddwAdd, zdwButton and xdwAdd are the buttons whose clicks check the lock before changing a
     * field.
     */
    public Button bigAddButton, ddwAdd, zdwAddButton, zdwButton, xdwAddButton, xdwAdd;

    /** 产品的单位换算、单位名称等参数 */
    public ProductInfo saleConfig = null;
    /** 客户 */
    public Customer productInfo = null;
    /** 单价及各单位上次接受的数量 */
    public BigDecimal unitPrice = BigDecimal.ZERO, bigQuantity = BigDecimal.ZERO, smallQuantity = BigDecimal.ZERO, xdwQuantity = BigDecimal.ZERO;
    /** 明细行变化的回调 */
    public OrderItemHelper.OnAddNewRowListener listener = null;
    /** 当前行的原始 Row 引用 */
    public Row sourceRow = null;


    /**
     * 设置EditText的文本，并把光标移到末尾。
     * @param editText 要设置文本的EditText实例
     * @param text 要设置的文本内容
     */
    public final void setTextSafely(EditText editText, String text) {
        // Passes offset 0 to the helper.
        ValueHelper.setTextWithSelection(editText, text, 0);
    }

    /** 大数量 +/- 按钮点击处理 */
    public void onBigQuantityClick(View view) {
        // Only a click on ddwAdd is blocked while locked with the field disabled. Other views go
        // on to change the value.
        if (view.getId() == this.ddwAdd.getId()) {
            if (bigQuantityEdit.isEnabled() == false && this.locked == true) {
                // 输入框不可用时不允许操作
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        // Focus is requested so that the delayed listener's focus check passes for the text set
        // below, and that listener then updates the stored quantity and row.
        this.bigQuantityEdit.requestFocus();
        BigDecimal a = BigDecimal.ZERO;

        // 首先找到当前大单位数量
        if (!ValueHelper.editIsBlank(this.bigQuantityEdit)) {
            a = ConvertUtils.toBigDecimalOrZero(this.bigQuantityEdit.getText());
        }

        switch (view.getId()) {
            case R.id.ddwAdd:
                a = a.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns at most 1, so this branch means "greater than one". Both 1 and
                // 0.5 drop to 0, and 3 becomes 2.
                if (a.compareTo(BigDecimal.ONE) >= 1) {
                    a = a.subtract(BigDecimal.ONE);
                } else {
                    a = BigDecimal.ZERO;
                }
                break;
        }
        // 数量改变,检验是否超出库存
        if (a.compareTo(BigDecimal.ZERO) == 0) {
            this.bigQuantityEdit.setText("");
        } else {
            int LSl = calcQuantity(a, this.smallQuantity, this.xdwQuantity);
            if (checkStock(LSl)) {
                setTextSafely(this.bigQuantityEdit, ConvertUtils.formatDecimal(a));
            }
        }

    }
    /** 中单位 +/- 按钮点击处理 */
    public void onZdwClick(View view) {
        // The lock check applies only when the clicked view is zdwButton.
        if (view.getId() == this.zdwButton.getId()) {
            if (zdwQuantityEdit.isEnabled() == false && this.locked == true) {
                // 输入框不可用时不允许操作
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        this.zdwQuantityEdit.requestFocus();
        BigDecimal a = BigDecimal.ZERO;

        // 首先找到当前中单位数量
        if (!ValueHelper.editIsBlank(this.zdwQuantityEdit)) {
            a = ConvertUtils.toBigDecimalOrZero(this.zdwQuantityEdit.getText());
        }

        switch (view.getId()) {
            case R.id.zdwAdd:
                a = a.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                // Any value of at least 1 goes down by one, so 1 becomes 0. Values below 1, such
                // as 0.5, become 0.
                if (a.compareTo(BigDecimal.ONE) >= 0) {
                    a = a.subtract(BigDecimal.ONE);
                } else {
                    a = BigDecimal.ZERO;
                }
                break;
        }
        // 数量改变,检验是否超出库存
        if (a.compareTo(BigDecimal.ZERO) == 0) {
            this.zdwQuantityEdit.setText("");
        } else {
            // The new middle value is checked together with the last accepted big and small
            // values.
            int LSl = calcQuantity(this.bigQuantity, a, this.xdwQuantity);
            if (checkStock(LSl)) {
                setTextSafely(this.zdwQuantityEdit, ConvertUtils.formatDecimal(a));
            }
        }

    }


    /** 小数量 +/- 按钮点击处理 */
    public void onXdwClick(View view) {
        // The lock check applies only when the clicked view is xdwAdd.
        if (view.getId() == this.xdwAdd.getId()) {
            if (xdwQuantityEdit.isEnabled() == false && this.locked == true) {
                // 输入框不可用时不允许操作
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        this.xdwQuantityEdit.requestFocus();
        BigDecimal a = BigDecimal.ZERO;

        // 首先找到当前小数量原始值
        if (!ValueHelper.editIsBlank(this.xdwQuantityEdit)) {
            a = ConvertUtils.toBigDecimalOrZero(this.xdwQuantityEdit.getText());
        }

        switch (view.getId()) {
            case R.id.xdwAdd:
                a = a.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (a.compareTo(BigDecimal.ONE) >= 0) {
                    a = a.subtract(BigDecimal.ONE);
                } else {
                    a = BigDecimal.ZERO;
                }
                break;
        }
        // 数量改变,检验是否超出库存
        if (a.compareTo(BigDecimal.ZERO) == 0) {
            this.xdwQuantityEdit.setText("");
        } else {
            // The new small value is checked with the last accepted big and middle values. The
            // field is set only when the check passes.
            int LSl = calcQuantity(this.bigQuantity, this.smallQuantity, a);
            if (checkStock(LSl)) {
                setTextSafely(this.xdwQuantityEdit, ConvertUtils.formatDecimal(a));
            }
        }

    }

}
