/*
 * Edits one product line of a sales document inside a list item, and keeps the bound Row and a
 * linked row of the sale table in step with the screen. bindItem stores the row and either runs
 * load at once or defers it. load fills the views and calls setXSLX, which posts message 2 to
 * uiHandler; that message fetches prices and chains to message 5, which writes price and amount.
 * Quantity edits are checked by validateQuantities and applied by recalculate. Price edits and
 * amount edits each derive the other. unitPrice is kept per small unit, and priceMode picks the
 * unit the price field shows.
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
import android.text.TextUtils;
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

import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.dialog.ListDialog;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements LazyItem so a list can hand over data first and load later: bindItem with pending set
 * leaves initialized false, and isLoaded reports it until load runs.
 */
public class SaleRowEditor extends SaleDetailView implements DelayBindRecyclerView.LazyItem {

    /**
     * The row last given to bindItem. load reads it and assigns it to the inherited row field only
     * after the views are filled.
     */
    public Row rowData;
    public TextView rowNumberLabel, productNameLabel, bigUnitLabel, middleUnitLabel, smallUnitNameLabel;
    public LinearLayout smallUnitRow, bigUnitRow, middleUnitRow;
    public EditText bigQtyEdit, smallQtyEdit, middleQtyEdit, priceEdit, amountEdit;
    public Button bigIncButton, bigDecButton, middleIncButton, middleDecButton, smallIncButton, smallDecButton;
    /**
     * Mirrors the row's "jgjb" field through setPriceLevel, which never stores less than 1.
     */
    public int priceLevel;
    /**
     * Stays -1 until bindItem runs. It is shown one-based in rowNumberLabel, so position 0
     * displays "1".
     */
    public int rowIndex = -1;
    /**
     * Small units per middle unit, read from "zjhsbl". A value of zero or less, or an empty middle
     * unit name, hides the middle row and keeps the middle unit out of the price units.
     */
    public BigDecimal middleConvertRate = BigDecimal.ZERO;
    /**
     * Small units per big unit, read from "ProductConvertRate". Quantities are summed in small
     * units, so 2 big units at rate 12 count as 24.
     */
    public BigDecimal bigConvertRate = BigDecimal.ZERO;
    /**
     * Position of the displayed price unit in the showUnitPicker list: 0 big, then middle when
     * present, then small. With no middle unit, 1 means small.
     */
    public int priceMode = 0;
    /**
     * Price taken from the price info before the sale-type factor is applied. It is passed to
     * setXTDJ and read back from "xtdj" when a saved row is loaded.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * Last accepted quantities per unit. unitPrice is per small unit, so amount = unitPrice ×
     * total small units.
     */
    public BigDecimal bigQty = BigDecimal.ZERO, middleQty = BigDecimal.ZERO, smallQty = BigDecimal.ZERO, unitPrice = BigDecimal.ZERO;
    /**
     * Set only by setXSLX. Its price is a factor multiplied into looked-up prices, and a zero
     * factor turns off price and amount editing in updateDjEnable.
     */
    public SaleType saleType = null;
    /**
     * "2000-01-01" acts as a marker: load replaces it with the sale date and writes that date back
     * into the row.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "", middleUnitName = "", smallUnitName = "", productModel = "";
    /**
     * Runs on the main looper. Code 2 refreshes price from the sale type, 5 shows price and
     * amount, 10 loads barcode text and 11 shows or hides the hint.
     */
    public Handler uiHandler;
    /**
     * Shared by the five numeric fields. On finger release it hides the soft keyboard, shows the
     * activity's own input panel and focuses the touched field.
     */
    public View.OnTouchListener touchListener;
    public TextView saleTypeLabel, priceUnitLabel, priceLevelLabel, totalLabel, returnWarehouseLabel, hintLabel;
    public EditText produceDateEdit;
    public ImageView saleTypeIcon, warehouseIcon;
    /**
     * Set true at the end of load. Cleared by bindItem when loading is deferred and by the
     * constructor.
     */
    public boolean initialized;
    /**
     * Holds the history price dialog so that the item-click callback can dismiss it.
     */
    public AlertDialog priceDialog;

    /**
     * 根据选中的价格方案行设置单价；行为“更多...”时弹出价格列表对话框。
     *
     * @param editor  当前编辑器
     * @param ptcpRow 选中的价格方案行
     */
    public static void showPriceScheme(SaleRowEditor editor, Row ptcpRow) {
        // 检查修改价格权限，无权限时提示
        boolean hasPermission = (editor.getAllowModifyPrice() || editor.saleIndex == 4)
                && (editor.getAllowModifyPrice_Return() || editor.saleIndex != 4);
        // The modify-price right covers every saleIndex except 4, and the return-price right
        // covers saleIndex 4. For example, with saleIndex 4 only getAllowModifyPrice_Return
        // matters.
        if (!hasPermission) {
            UiHelper.showMessage(editor.detailRow, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }
        // 非正常销售类型时提示无法指定价格
        switch (editor.saleType.id) {
            // Sale type ids 1202 to 1208 always refuse a chosen price. 1209 refuses it unless
            // saleIndex is 1. Any other id, such as the 1201 set by resetRow, goes on.
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
                UiHelper.showMessage(editor.detailRow, "非正常销售时，不能给产品指定单价。");
                return;
            case 1209:
                if (editor.saleIndex != 1) {
                    UiHelper.showMessage(editor.detailRow, "非正常销售时，不能给产品指定单价。");
                    return;
                }
                break;
        }
        // A null or read-only scheme row is ignored without a message, and only after the
        // permission and sale-type checks have had their say.
        if (ptcpRow == null || ptcpRow.getBoolean("isReadOnly")) return;
        // 根据价格方案行的内容决定处理方式
        if (ValueHelper.fieldEquals(ptcpRow.table, "smallPrice", ptcpRow, "更多...")) {
            // The "更多..." row opens the history price list for the current product and customer.
            // The picked row's "dj" value is applied with level 10.
            AlertDialog.Builder builder = new AlertDialog.Builder(editor.detailRow);
            ProductInfo productInfo = new ProductInfo(editor.getProduct().productId);
            Customer customerData = Customer.findById(editor.getKhda().id);
            PriceOption option = new PriceOption();
            // The PriceOption carries the logged-in user id and nothing else is set on it here.
            option.id = UserSession.userId;
            // 加载价格列表视图
            PriceListView pricePromotionListView = HistoryPriceListView.create(editor.detailRow, productInfo, customerData, option,
                    304);
            // The dialog is dismissed before anything else, so a null selection simply closes it
            // without changing the price.
            pricePromotionListView.setOnPriceItemClickedListener(selected -> {
                editor.priceDialog.dismiss();
                if (selected != null) {
                    // 从选中行的 "dj" 字段取价格
                    BigDecimal price = selected.getDecimal(selected.table.getFieldIndex("dj"), -1);
                    editor.applyPrice(price, 10);
                }
            });
            builder.setView(pricePromotionListView);
            editor.priceDialog = builder.create();
            editor.priceDialog.show();
            // The size is set after show(), once the dialog window exists, to 300 × 400 dp
            // converted to pixels.
            editor.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
        } else if (ValueHelper.fieldEquals(ptcpRow.table, "bigPrice", ptcpRow, "--")) {
            // A "--" in the scheme's "bigPrice" marks a scheme this customer may not use.
            UiHelper.showMessage(editor.detailRow, "客户不能使用此价格方案。");
        } else {
            // Any other scheme row supplies its "price" and its own "jgjb" level to applyPrice.
            editor.applyPrice(ptcpRow.getDecimal(ptcpRow.table.getFieldIndex("price"), -1),
                    ptcpRow.getInt(ptcpRow.table.getFieldIndex("jgjb")));
        }
    }

    // 获取客户对当前产品的价格信息
    private Map<String, Object> getJgMap() {
        // resetRow and message 2 cast the "price" entry to BigDecimal and the "jgjb" entry to
        // Integer, so the map must hold those types under those keys.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    // 设置价格级别
    private void setPriceLevel(int value) {
        // Clamps values below 1, so 0 or -3 becomes level 1.
        if (value < 1) {
            value = 1;
        }
        priceLevel = value;
        String name = AppConfig.getPrinterName(value);
        // The label is only rewritten when the printer name for this level differs from what it
        // shows.
        if (!name.equals(priceLevelLabel.getText().toString())) {
            priceLevelLabel.setText(name);
        }
        // row is null while load is running, so then only the label changes. Otherwise "jgjb" is
        // written, and the linked edit row is synced, only when the level actually changes.
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != value) {
            row.setInt("jgjb", value);
            setEditRowValue(row);
        }
    }

    // 按id设置销售类型，找不到时使用第一条，并通知界面刷新价格
    private void setXSLX(int id) {
        // With no sale types a placeholder with factor zero is used, which turns off price
        // editing. The method returns without posting message 2, so no price refresh happens. The
        // alert is skipped if one is already showing.
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(detailRow, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        // Looks up the requested id. If it is absent, the first sale type and its id are used
        // instead: asking for 1201 when only 1202 exists gives 1202, and the row's "saleType"
        // becomes 1202.
        ArrayList<Row> saleTypes = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(id));
        int initId = id;
        BigDecimal price;
        String value;
        if (saleTypes.size() > 0) {
            Row row = saleTypes.get(0);
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            row = saleTypes.get(0);
            value = row.getString(row.table.getFieldIndex("mc"));
        } else {
            Row row = getXSLX().getRow(0);
            initId = row.getInt(row.table.getFieldIndex("id"));
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            value = row.getString(row.table.getFieldIndex("mc"));
        }
        saleType = new SaleType(initId, value, price);
        // Writes the resolved id into the row only when it differs, and only once load has set
        // row.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != initId) {
            row.setInt("saleType", initId);
        }
        // Any pending message 2 is dropped first, so quick repeated calls lead to one price
        // refresh. The message carries the sale type name.
        uiHandler.removeMessages(2);
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;
        msg.obj = value;
        msg.sendToTarget();
    }

    /**
     * Handles the six plus and minus buttons by view id. A plus step is checked together with the
     * current values of the other two fields. A minus step stops at zero and is not checked.
     */
    public void onClick4(final View v) {
        // Current text of all three fields, so that each plus step can be checked against the
        // other two.
        BigDecimal buVal = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal zuVal = ValueHelper.parseTrimmedDecimal(middleQtyEdit);
        BigDecimal xuVal = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        if (v.getId() == bigIncButton.getId()) {
            // A plus step is refused with a toast when the field is disabled and priceLocked is
            // set, that is, when another unit is locked in by state.
            if (!bigQtyEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            } else {
                // Focus is cleared before the text changes because onBigQtyChanged and its
                // siblings recalculate only for a focused field. recalculate is called directly
                // here instead.
                bigQtyEdit.clearFocus();

                BigDecimal nv = ValueHelper.parseEditDecimal(bigQtyEdit).add(BigDecimal.ONE);

                if (validateQuantities(nv, zuVal, xuVal)) {
                    bigQtyEdit.setText(formatNonZeroDecimal(nv, ""));
                    recalculate();
                }

                // Focus returns to the field afterwards. Only plus steps notify newShopClick.
                UiHelper.focusEditText(bigQtyEdit, false);
                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }
            }
        } else if (v.getId() == bigDecButton.getId()) {
            // Skipped when the stored big quantity is already zero. The new value is clamped, so
            // 0.5 minus 1 becomes 0.
            if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                bigQtyEdit.clearFocus();

                BigDecimal nv = ValueHelper.parseEditDecimal(bigQtyEdit).subtract(BigDecimal.ONE);

                if (nv.compareTo(BigDecimal.ZERO) < 0) {
                    nv = BigDecimal.ZERO;
                }
                bigQtyEdit.setText(formatAmountText(nv));
                recalculate();
                UiHelper.focusEditText(bigQtyEdit, false);
            }
        } else if (v.getId() == middleIncButton.getId()) {
            if (!middleQtyEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            } else {
                // Same flow as the big plus button, checked with the entered big and small values.
                middleQtyEdit.clearFocus();

                BigDecimal nv = ValueHelper.parseEditDecimal(middleQtyEdit).add(BigDecimal.ONE);

                if (validateQuantities(buVal, nv, xuVal)) {
                    middleQtyEdit.setText(formatAmountText(nv));
                    recalculate();
                }

                UiHelper.focusEditText(middleQtyEdit, false);
                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }
            }
        } else if (v.getId() == middleDecButton.getId()) {
            // Same as the big minus step, based on the stored middle quantity.
            if (middleQty.compareTo(BigDecimal.ZERO) != 0) {
                middleQtyEdit.clearFocus();
                BigDecimal nv = ValueHelper.parseEditDecimal(middleQtyEdit).subtract(BigDecimal.ONE);
                if (nv.compareTo(BigDecimal.ZERO) < 0) {
                    nv = BigDecimal.ZERO;
                }
                middleQtyEdit.setText(formatAmountText(nv));
                recalculate();
                UiHelper.focusEditText(middleQtyEdit, false);
            }
        } else if (v.getId() == smallIncButton.getId()) {
            if (!smallQtyEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
            } else {
                // Same flow as the big plus button, checked with the entered big and middle
                // values.
                smallQtyEdit.clearFocus();

                BigDecimal nv = ValueHelper.parseEditDecimal(smallQtyEdit).add(BigDecimal.ONE);

                if (validateQuantities(buVal, zuVal, nv)) {
                    smallQtyEdit.setText(formatAmountText(nv));
                    recalculate();
                }

                UiHelper.focusEditText(smallQtyEdit, false);
                if (newShopClick != null) {
                    newShopClick.onArrived(v);
                }
            }
        } else if (v.getId() == smallDecButton.getId()) {
            // Same as the big minus step, based on the stored small quantity.
            if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                smallQtyEdit.clearFocus();
                BigDecimal nv = ValueHelper.parseEditDecimal(smallQtyEdit).subtract(BigDecimal.ONE);
                if (nv.compareTo(BigDecimal.ZERO) < 0) {
                    nv = BigDecimal.ZERO;
                }
                smallQtyEdit.setText(formatAmountText(nv));
                recalculate();
                UiHelper.focusEditText(smallQtyEdit, false);
            }
        }
    }

    // 单价调整:如果修改了产品单价，金额应该相应发生变化，数量不变
    public void onPriceChanged() {
        // Does nothing before load has set row. It reacts only to a focused price field, so text
        // written by code, for example in message 5 after clearing focus, is not treated as user
        // input.
        if (row == null) {
            return;
        }
        if (!priceEdit.hasFocus()) {
            return;
        }
        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);
        // Turns the typed price into a per-small-unit price. For example, 24 per big unit at rate
        // 12 gives 2.00000000. priceMode 1 divides by the middle rate only when a middle unit
        // exists, and otherwise the typed price is already per small unit.
        if (priceMode == 0) { //以大单位销售
            price = price.divide(bigConvertRate, 8, RoundingMode.HALF_UP);
        } else {
            if (!middleUnitName.equals("") && middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && priceMode == 1) {//以中单位销售（算中单位的价格）
                price = price.divide(middleConvertRate, 8, RoundingMode.HALF_UP);
            }
        }
        unitPrice = price;
        row.setDecimal("Price", unitPrice);
        // A price typed by hand always sets level 7, even if no amount is recomputed below.
        setPriceLevel(7);
        BigDecimal thisAmount;
        BigDecimal qty;
        // 判断数量是否为零，不为零才允许修改单价
        if (bigQty.doubleValue() + smallQty.doubleValue() + middleQty.doubleValue() > 0d) {
            qty = bigQty.multiply(bigConvertRate).add(smallQty).add(middleQty.multiply(middleConvertRate));
            thisAmount = unitPrice.multiply(qty);
            thisAmount = thisAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmountText(thisAmount));
            row.setDecimal("Amount", thisAmount);
            // "jf" takes the computeFee result for the new amount and quantity, written as plain
            // text.
            row.values[row.table.getFieldIndex("jf")] = computeFee(thisAmount, qty).toPlainString();
            setEditRowValue(row);
            //
            sendPtcpUpdate();
        }
    }

    // 取换货入库仓库
    public Warehouse getTHHCKDA() {
        // When warehouse choice is enabled, the division id is used if it is bound, then the
        // salesman id if bound, and otherwise the company id. When it is disabled, the company id
        // is used directly.
        UUID thrkckid;
        if (UserSession.warehouseChoiceEnabled) {
            if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
                thrkckid = UserSession.divisionId;
            } else {
                if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
                    thrkckid = UserSession.salesmanId;
                } else {
                    thrkckid = UserSession.companyId;
                }
            }
        } else {
            thrkckid = UserSession.companyId;
        }
        Warehouse returnWarehouse = Warehouse.loadById(thrkckid);
        // 取到空仓库时改用 companyId 对应的仓库
        if (returnWarehouse.warehouseId.equals(GuidHelper.getEmptyGuid())) {
            returnWarehouse = Warehouse.loadById(UserSession.companyId);
        }
        return returnWarehouse;
    }

    /**
     * 销售金额调整:如果修改了销售金额，价格应该相应发生变化，数量不变
     */
    public void onAmountChanged() {
        // Inverse of onPriceChanged. It acts only once row is set and only on a focused amount
        // field, so amounts written by code do not feed back.
        if (row == null) {
            return;
        }
        if (!amountEdit.hasFocus()) {
            return;
        }
        double tzl = bigQty.doubleValue() + smallQty.doubleValue() + middleQty.doubleValue();
        if (tzl > 0d) {// 判断数量是否为零，不为零才允许修改单价
            // The typed amount is rounded to 2 places, then divided by the small-unit total at
            // scale 8. For example, 100 over 33 units gives a unit price of 3.03030303, and the
            // price field shows it in the current unit.
            BigDecimal thisAmount = ValueHelper.parseEditScaled(amountEdit, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal qty = bigQty.multiply(bigConvertRate).add(middleQty.multiply(middleConvertRate)).add(smallQty);
            unitPrice = thisAmount.divide(qty, 8, BigDecimal.ROUND_HALF_UP);
            priceEdit.setText(formatPriceForUnit(unitPrice, priceMode, bigConvertRate, middleConvertRate));
            row.setDecimal("Amount", thisAmount);
            row.setDecimal("price", unitPrice);
            row.values[row.table.getFieldIndex("jf")] = computeFee(thisAmount, qty).toPlainString();
            // Like a typed price, a typed amount always sets level 7.
            setPriceLevel(7);
            setEditRowValue(row);
            //
            sendPtcpUpdate();
        }
    }

    /**
     * 根据销售类型和 SFTHNXGJG 设置单价、金额是否可编辑
     */
    public final void updateDjEnable() {
        // A sale type with factor zero disables both fields. Otherwise "SFTHNXGJG" decides: 0
        // follows UserSession.isLocked, 1 enables, and any other value disables. That branch needs
        // row to be set.
        boolean enabledDj;
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            enabledDj = false;
        } else {
            int crossType = row.getInt(row.table.getFieldIndex("SFTHNXGJG"));
            if (crossType == 0) {
                enabledDj = UserSession.isLocked;
            } else if (crossType == 1) {
                enabledDj = true;
            } else {
                enabledDj = false;
            }
        }
        // Price and amount are enabled or disabled together, because each one is derived from the
        // other.
        setDJEnable(enabledDj);
    }

    // 新建一行并带入当前产品的默认价格，然后通知监听器
    public void resetRow() {
        // Builds a blank row in rowData's table with the current product's fields. Quantities,
        // amount and unit type are cleared, RowId is "0" and sale type is 1201. "price" and "xtdj"
        // both get the looked-up price.
        Row newRow = rowData.table.newRow();
        SaleDetailView.copyProductFields(row, newRow);
        Map<String, Object> jgmap = getJgMap();
        int jgjb = (Integer) jgmap.get("jgjb");
        BigDecimal defDj = (BigDecimal) jgmap.get("price");
        newRow.setInt("saleType", 1201);
        newRow.values[newRow.table.getFieldIndex("DSL")] = "";
        newRow.values[newRow.table.getFieldIndex("ZSL")] = "";
        newRow.values[newRow.table.getFieldIndex("XSL")] = "";
        newRow.values[newRow.table.getFieldIndex("RowId")] = "0";
        newRow.values[newRow.table.getFieldIndex("quantity")] = "";
        newRow.values[newRow.table.getFieldIndex("Amount")] = "";
        newRow.values[newRow.table.getFieldIndex("XSDWLX")] = "";
        newRow.setInt("jgjb", jgjb);
        newRow.setDecimal("price", defDj);
        newRow.setDecimal("xtdj", defDj);
        int index = rowIndex;
        // The new row is not added here; only addRowListener receives it, together with this
        // item's index. Without a listener the row is dropped.
        if (addRowListener != null) {
            addRowListener.onRowAdded(newRow, index);
        }
    }

    public void showUnitPicker() {

        // The big unit is always listed. Middle and small are added only when big and small names
        // differ, and middle only when its name is not empty, so positions match priceMode.
        final ArrayList<String> values = new ArrayList<>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, values);
        if (!bigUnitName.equals(smallUnitName)) {
            if (!middleUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), middleUnitName, values);
            }
            // 元/小单位
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, values);
        }
        List<String> names = new ArrayList<>();
        // Each entry starts with the price in that unit. With unitPrice 2, big rate 12 and middle
        // rate 6 the entries read 24.00, 12.00 and 2.
        for (int i = 0; i < values.size(); i++) {
            String value;
            if (i == 0) {
                value = formatDecimalWithScale(unitPrice.multiply(bigConvertRate), 2, "0");
            } else if (i != 1 || values.size() != 3) {
                value = formatNonZeroDecimal(unitPrice, "0");
            } else {
                value = formatDecimalWithScale(unitPrice.multiply(middleConvertRate), 2, "0");
            }
            names.add(ValueHelper.newBuilder(value).append(values.get(i)).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, names);
        // The chosen position becomes priceMode. Picking the unit already shown changes nothing.
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            String value = priceUnitLabel.getText().toString();
            if (!value.equals(values.get(which))) {
                String unitText = values.get(which);
                boolean isPriceFocus = false;
                // While the text is replaced, focus moves to the amount field, so onPriceChanged
                // does not read the converted text as a typed price. Focus then returns to the
                // price field.
                if (priceEdit.hasFocus()) {
                    isPriceFocus = true;
                    amountEdit.requestFocus();
                }
                priceEdit.setText(formatPriceForUnit(unitPrice, which, bigConvertRate, middleConvertRate));
                if (isPriceFocus) {
                    priceEdit.requestFocus();
                }
                priceUnitLabel.setText(unitText);
                priceMode = which;
            }
        };
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择销售单位";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.clickListener = listener;
        listDialog.adapter = adapter;
        listDialog.show();
    }

    /**
     * 根据大、中、小单位数量重新计算数量和金额，并同步到明细表
     */
    public final boolean recalculate() {
        // Reads the three fields and sums them into small units using the two rates. The amount is
        // unitPrice × that total, rounded half-up to 2 places, for example 2 × 33 = 66.00. It
        // always returns true.
        BigDecimal bu = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal zu = ValueHelper.parseTrimmedDecimal(middleQtyEdit);
        BigDecimal xu = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        BigDecimal bu_zu_xu = bu.multiply(bigConvertRate);
        BigDecimal qty = ValueHelper.sumDecimalProduct(zu, middleConvertRate, bu_zu_xu, xu);
        BigDecimal nbh = unitPrice.multiply(qty);
        BigDecimal amount = nbh.setScale(2, BigDecimal.ROUND_HALF_UP);
        bigQty = bu;
        middleQty = zu;
        smallQty = xu;
        // "price" is rewritten only when the stored value differs from unitPrice.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, unitPrice) != 0) {
            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountEdit.setText(formatAmountText(amount));
        row.setDecimal("quantity", qty);
        row.setDouble("Amount", amount.doubleValue());

        row.setDecimal("DSL", bigQty);
        row.setDecimal("ZSL", middleQty);
        row.setDecimal("XSL", smallQty);
        // XSDWLX stores state, the unit-lock value last set by getXSDWLX or by load.
        row.setInt("XSDWLX", state);
        row.values[row.table.getFieldIndex("jf")] = computeFee(amount, qty).toPlainString();

        Table xsmx = getSaleTable();
        if (xsmx != null) {
            // A row already linked through the "editrow" extra gets the product fields copied
            // again. If its whole "quantity" is zero or less, the link is removed: rowid goes back
            // to "0" and the linked row leaves the sale table.
            if (row.getExtra("editrow") != null) {
                Row editRow = (Row) row.getExtra("editrow");
                SaleDetailView.copyProductFields(row, editRow);
                //
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    xsmx.rows.remove(editRow);
                    row.extras.put("editrow", null);
                }
            } else {
                // With no link yet, a new sale-table row gets a rowid from addAndStoreField, and
                // the link is stored in "editrow". In the enabled branch the row is created from
                // xsmx but not added to it here.
                if (enabled){
                    Row newRow = xsmx.newRow();
                    int rowid = ValueHelper.addAndStoreField(xsmx, "rowid", 1, newRow, "rowid");
                    row.setInt("rowid", rowid);
                    //
                    row.extras.put("editrow", newRow);
                    SaleDetailView.copyProductFields(row, newRow);
                } else {
                    // In the other branch the new row is also added to the table, and the source
                    // row is marked with ConsignmentType = saleIndex, "isNew" = "1" and the
                    // defaults from fillDefaultDdzbid.
                    Table table = getSaleTable();
                    if (table!=null) {
                        Row newRow = table.newRow();
                        int rowid = ValueHelper.addAndStoreField(table, "rowid", 1, newRow, "rowid");
                        row.setInt("rowid", rowid);
                        row.setInt("ConsignmentType", saleIndex);
                        //
                        row.values[row.table.getFieldIndex("isNew")] = "1";
                        fillDefaultDdzbid(row);
                        //
                        row.extras.put("editrow", newRow);
                        SaleDetailView.copyProductFields(row, newRow);
                        table.addRow(newRow);
                    }
                }
            }
        }
        sendPtcpUpdate();
        // Refreshes how rowNumberLabel shows the quantities of the updated row.
        highlightQuantities(rowNumberLabel, row);
        return true;
    }

    public void onSaleTypeSelected(Row ptcpRow) {
        // Applies the picked sale type through setXSLX, which then refreshes price through message
        // 2.
        setXSLX(ptcpRow.getInt(ptcpRow.table.getFieldIndex("id")));
    }

    // 把 rowData 的内容加载到界面
    @Override
    public void load() {

        // row is cleared first so that the quantity, price and amount handlers, which all return
        // while row is null, ignore the text set during loading. It is restored further down.
        Row pr = rowData;
        int index = rowIndex;
        row = null;
        sendProductMessage(pr, uiHandler);
        produceDate = pr.getString(pr.table.getFieldIndex("ProduceDate"));
        bigUnitName = pr.getString(pr.table.getFieldIndex("ProductBigUnitName"));
        middleUnitName = pr.getString(pr.table.getFieldIndex("ZJLDW"));
        smallUnitName = pr.getString(pr.table.getFieldIndex("ProductSmallUnitName"));
        middleConvertRate = pr.getDecimal(pr.table.getFieldIndex("zjhsbl"), -1);
        bigConvertRate = pr.getDecimal(pr.table.getFieldIndex("ProductConvertRate"), -1);

        // mode ("mrxsdw") picks the default price unit, and state ("xsdwlx") picks which quantity
        // fields stay enabled.
        mode = pr.getInt(pr.table.getFieldIndex("mrxsdw"));
        state = pr.getInt(pr.table.getFieldIndex("xsdwlx"));
        unitPrice = pr.getDecimal(pr.table.getFieldIndex("Price"), -1);

        // Return warehouse, tried in order: the row's saved "ckckid", then the warehouse for the
        // current customer id, then getTHHCKDA. The label shows "退入" plus the name, and "ckckid"
        // is rewritten whenever a fallback is used.
        UUID thkdz = pr.getUuid(pr.table.getFieldIndex("ckckid"));
        Row theWarehouse;
        if (thkdz.equals(GuidHelper.getEmptyGuid())) {
            UUID customerthkdz = UserSession.currentCustomerId;
            if (!customerthkdz.equals(GuidHelper.getEmptyGuid())) {
                theWarehouse = SalesQueries.findWarehouse(customerthkdz);
                if (theWarehouse != null) {
                    ValueHelper.appendFieldToView(theWarehouse.table, "CKMC", theWarehouse,
                            ValueHelper.newBuilder("退入"), returnWarehouseLabel);
                    if (!thkdz.equals(customerthkdz)) {
                        pr.values[pr.table.getFieldIndex("ckckid")] = customerthkdz.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendToView(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, returnWarehouseLabel);
                    pr.values[pr.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            } else {
                Warehouse returnWarehouse = getTHHCKDA();
                ValueHelper.appendToView(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, returnWarehouseLabel);
                pr.values[pr.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
            }
        } else {
            // 如果当前编辑的栏已经保存了退货ID了，就用保存的
            theWarehouse = SalesQueries.findWarehouse(thkdz);
            if (theWarehouse != null) {
                ValueHelper.appendFieldToView(theWarehouse.table, "CKMC", theWarehouse,
                        ValueHelper.newBuilder("退入"), returnWarehouseLabel);
            } else {
                UUID customerthkdz = UserSession.currentCustomerId;
                if (!customerthkdz.equals(GuidHelper.getEmptyGuid())) {
                    theWarehouse = SalesQueries.findWarehouse(customerthkdz);
                    if (theWarehouse != null) {
                        ValueHelper.appendFieldToView(theWarehouse.table, "CKMC", theWarehouse,
                                ValueHelper.newBuilder("退入"), returnWarehouseLabel);
                        pr.values[pr.table.getFieldIndex("ckckid")] = customerthkdz.toString();
                    } else {
                        Warehouse returnWarehouse = getTHHCKDA();
                        ValueHelper.appendToView(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, returnWarehouseLabel);
                        pr.values[pr.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendToView(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, returnWarehouseLabel);
                    pr.values[pr.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            }
        }

        // The date field is shown only when showProduceDate is set. Otherwise a visible field is
        // hidden.
        if (!UserSession.showProduceDate) {
            if (produceDateEdit.getVisibility() == View.VISIBLE)
                produceDateEdit.setVisibility(View.GONE);
        } else {
            produceDateEdit.setVisibility(View.VISIBLE);
        }
        // The marker date is replaced by the sale date in the view, the row and produceDate.
        if (produceDate.equals("2000-01-01")) {
            String saleDate = UserSession.getSaleDateText();
            produceDateEdit.setText(saleDate);
            pr.values[pr.table.getFieldIndex("ProduceDate")] = saleDate;
            produceDate = saleDate;
        } else {
            if (!produceDateEdit.getText().toString().equals(produceDate)) {
                produceDateEdit.setText(produceDate);
            }
        }
        // Day index 2 locks the date field against changes.
        if (UserSession.getDefaultDayIndex() == 2) {
            produceDateEdit.setEnabled(false);
        } else {
            produceDateEdit.setEnabled(true);
        }
        String val_bu = bigUnitName;
        String val_zu = middleUnitName;
        String val_xu = smallUnitName;
        // 显示销售数量单位名称
        bigUnitLabel.setText(val_bu);
        middleUnitLabel.setText(val_zu);
        smallUnitNameLabel.setText(val_xu);
        // 如果大单位名称和小单位名称相同，一律隐藏大单位区域
        if (!val_bu.equals(val_xu)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }
        // 如果中单位换算比率不大于零或者中单位为空，一律隐藏中单位
        if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !val_zu.equals("")) {
            middleUnitRow.setVisibility(View.VISIBLE);
        } else {
            middleUnitRow.setVisibility(View.GONE);
        }
        // 按默认销售单位设置单价的显示单位
        if ((mode == 1 && AppConfig.isBigPriceSales()) || mode == 2) {
            ValueHelper.setViewConcat("元/", val_bu, priceUnitLabel);
            // 单价以大单位显示
            priceMode = 0;
        } else if (mode == 3 && middleConvertRate.compareTo(BigDecimal.ZERO) > 0
                && !"".equals(val_zu)) {
            ValueHelper.setViewConcat("元/", val_zu, priceUnitLabel);
            // 单价以中单位显示
            priceMode = 1;
        } else {
            ValueHelper.setViewConcat("元/", val_xu, priceUnitLabel);
            // 单价以小单位显示
            if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !val_zu.equals("")) {
                priceMode = 2;
            } else {
                priceMode = 1;
            }
        }
        // The return warehouse label and icon stay only when warehouse choice is enabled and there
        // is no current customer id. Those are the same conditions under which fillDefaultDdzbid
        // opens its picker.
        if (!(UserSession.warehouseChoiceEnabled && UserSession.currentCustomerId.equals(GuidHelper.emptyGuid()))) {
            returnWarehouseLabel.setVisibility(View.GONE);
            warehouseIcon.setVisibility(View.GONE);
        }
        // From here on the handlers act on the row again.
        row = pr;
        rowIndex = index;
        bigQty = pr.getDecimal(pr.table.getFieldIndex("dsl"), -1);
        middleQty = pr.getDecimal(pr.table.getFieldIndex("zsl"), -1);
        smallQty = pr.getDecimal(pr.table.getFieldIndex("xsl"), -1);

        // Quantities are shown while row is already set, but no field has focus, so the change
        // handlers do not recalculate.
        bigQtyEdit.setText(formatAmountText(bigQty));
        middleQtyEdit.setText(formatAmountText(middleQty));
        smallQtyEdit.setText(formatAmountText(smallQty));
        updateEditableByXsdwlx();

        highlightQuantities(rowNumberLabel, row);

        // 已有编辑行时沿用行中保存的销售类型和价格
        if (enabled || pr.getExtra("editrow") != null) {
            // 加载xslx
            int saleTypeId = pr.getInt(pr.table.getFieldIndex("saleType"));
            setXSLX(saleTypeId);
            uiHandler.removeMessages(2);
            saleTypeLabel.setText(saleType.name);
            saleTypeLabel.setVisibility(View.VISIBLE);
            basePrice = pr.getDecimal(pr.table.getFieldIndex("xtdj"), -1);
            priceLevel = pr.getInt(pr.table.getFieldIndex("jgjb"));
            updateDjEnable();
            uiHandler.sendEmptyMessage(5);
        } else {
            // A row that has not been edited takes the sale type whose id is
            // AppConfig.getPageCount(). Its message 2 then looks up a fresh price.
            setXSLX(AppConfig.getPageCount());
        }

        loadProductImage(pr, saleTypeIcon);
        // Marks the item loaded for isLoaded.
        initialized = true;
    }

    public boolean validateQuantities(BigDecimal bu, BigDecimal zu, BigDecimal xu) {
        String error;
        // Each quantity must be at most 2147483647 (Integer.MAX_VALUE). A larger value gets the
        // "too large" toast.
        if (bu.compareTo(BigDecimal.valueOf(2147483647L)) <= 0 && zu.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && xu.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            // A unit price of zero is refused unless the sale-type factor is also zero, as it is
            // for the non-priced sale types.
            if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                error = "该产品的单价为0，不允许正常销售!";
            } else if (bu.compareTo(BigDecimal.ZERO) > 0
                    && NumberUtils.toDouble((bu.multiply(bigConvertRate))) > 0.0) {
                error = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else if (zu.compareTo(BigDecimal.ZERO) <= 0) {
                return true;
            } else if (middleConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                error = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
            } else if (NumberUtils.toDouble((zu.multiply(middleConvertRate))) > 0.0) {
                error = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else {
                return true;
            }
        } else {
            error = "输入的数量过大，请重新输入！";
        }
        // A failed check always shows its message as a toast and returns false.
        UiHelper.showToast(error);
        return false;
    }

    public final BigDecimal computeFee(BigDecimal thisAmount, BigDecimal qty) {
        // A fee is computed only when UserSession.isInDateRange and unitPrice is not zero:
        // "sljfxs" × qty + "jejfxs" × amount, rounded by round2. For example, 0.1 × 33 + 0.01 × 66
        // = 3.96. Otherwise the fee is zero.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal slPart = ValueHelper.multiplyFieldDecimal(row.table, "sljfxs", row, -1, qty);
            return NumberUtils.round2(slPart.add(ValueHelper.multiplyFieldDecimal(row.table, "jejfxs", row, -1, thisAmount)));
        }
        return BigDecimal.ZERO;
    }

    @Override
    public void bindItem(int position, Row item, boolean pending) {
        // The position is also stored in the row's "RowIndex" extra, and the product is rebuilt
        // from the row's "productId".
        rowIndex = position;
        rowData = item;
        item.extras.put("RowIndex", position);
        setProduct(new ProductInfo(rowData.getUuid(rowData.table.getFieldIndex("productId"))));
        rowData.getString(rowData.table.getFieldIndex("productName"));
        productModel = rowData.getString(rowData.table.getFieldIndex("ProductModel"));
        rowNumberLabel.setText(String.valueOf(rowIndex + 1));
        String prefix;
        // deliveryType 2201 uses the bare product name as prefix, 2202 appends "(主)", 2203 appends
        // "(子)", and any other type has no prefix.
        if (getProduct().deliveryType == 2201) {
            prefix = getProduct().productName;
        } else {
            prefix = "";
        }
        if (getProduct().deliveryType == 2202) {
            prefix = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        }
        if (getProduct().deliveryType == 2203) {
            prefix = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        }
        String displayValueProduct = ValueHelper.newBuilderPair(prefix, " ").append(productModel).toString();
        // Both spans start at the prefix length, so only the space and model are recoloured and
        // shrunk to 0.8 size.
        SpannableString modelSpan = new SpannableString(displayValueProduct);
        modelSpan.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)),
                prefix.length(), displayValueProduct.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        modelSpan.setSpan(new RelativeSizeSpan(0.8f),
                prefix.length(), displayValueProduct.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameLabel.setText(modelSpan);
        // The name colour follows the same three delivery types. Other types keep the current
        // colour.
        if (getProduct().deliveryType == 2201) {
            productNameLabel.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameLabel.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameLabel.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        // A pending bind defers load and marks the item not loaded.
        if (!pending) {
            load();
        } else {
            initialized = false;
        }
    }

    public static SaleRowEditor create(Context context) {
        // Builds a ThreeTierDistributorItem in code and calls onFinishInflate by hand, since no
        // layout inflater runs here.
        ThreeTierDistributorItem view = new ThreeTierDistributorItem(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();

        // The context must be a MainActivity, or the cast throws. The activity then takes charge
        // of input and focus for the five numeric fields.
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(view.bigQtyEdit);
        activity.attachInputField(view.smallQtyEdit);
        activity.attachInputField(view.middleQtyEdit);
        activity.attachInputField(view.priceEdit);

        activity.attachInputField(view.amountEdit);
        activity.setFocusListeners(view.bigQtyEdit, view.smallQtyEdit, view.middleQtyEdit, view.amountEdit,
                view.priceEdit);

        // detailRow is the activity used for messages, dialogs, the keyboard and the input panel.
        view.detailRow = activity;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQtyEdit.setOnTouchListener(view.touchListener);
        view.middleQtyEdit.setOnTouchListener(view.touchListener);
        view.smallQtyEdit.setOnTouchListener(view.touchListener);
        return view;
    }

    public void onDateSet(Calendar mycal, DatePicker datePicker, int year, int month, int day) {
        // month is the zero-based Calendar month from the picker. The formatted date goes to the
        // field, the row and produceDate, and the linked edit row is then synced.
        mycal.set(year, month, day);
        produceDateEdit.setText(DateUtils.formatDate(mycal.getTime()));
        row.values[row.table.getFieldIndex("ProduceDate")] = produceDateEdit.getText().toString();
        produceDate = produceDateEdit.getText().toString();
        //
        setEditRowValue(row);
    }

    // 选择换货入库仓库，选中后回调仓库id
    public void fillDefaultDdzbid(WarehouseCallback callback) {
        // Offered only when warehouse choice is enabled and there is no current customer id. In
        // any other case a toast explains why and nothing opens.
        if (!UserSession.warehouseChoiceEnabled) {
            UiHelper.showToastById(R.string.qyxnkthrkts);
            return;
        }
        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiHelper.showToastById(R.string.htzdthrkckts);
            return;
        }
        // "正常库" is always listed. "处理库" and "退货库" are added when the salesman id or the division
        // id is bound.
        ArrayList<String> offlineWarehouses = new ArrayList<>();
        offlineWarehouses.add("正常库");
        if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
            offlineWarehouses.add("处理库");
        }
        if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
            offlineWarehouses.add("退货库");
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, offlineWarehouses);
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            dialog.dismiss();
            String value = adapter.getItem(which);
            if (value == null) {
                return;
            }
            UUID warehouseId;
            // "处理库" maps to the salesman id and "退货库" to the division id. Anything else maps to
            // the company id. A null callback just closes the dialog.
            switch (value) {
                case "处理库":
                    warehouseId = UserSession.salesmanId;
                    break;
                case "退货库":
                    warehouseId = UserSession.divisionId;
                    break;
                case "正常库":
                default:
                    warehouseId = UserSession.companyId;
                    break;
            }
            if (callback != null) {
                callback.onSelected(warehouseId);
            }
        };
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择换货入库仓库";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.clickListener = listener;
        listDialog.adapter = adapter;
        listDialog.show();
        if (!UserSession.warehouseChoiceEnabled) {
            UiHelper.showToastById(R.string.qyxnkthrkts);
            return;
        }
        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiHelper.showToastById(R.string.htzdthrkckts);
        }
    }

    public final void applyPrice(final BigDecimal price, final int jgjb) {
        BigDecimal thisAmount;
        // price is per small unit. Any level except 3 multiplies it by the sale-type factor. For
        // example, 2 with factor 0.9 at big rate 12 shows 21.60 in big-unit mode, and unitPrice
        // becomes 1.80000000.
        if (priceMode == 0) {
            thisAmount = price.multiply(bigConvertRate);
            if (jgjb != 3) {
                thisAmount = thisAmount.multiply(saleType.price);
            }
            thisAmount = thisAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            ValueHelper.setEditStripped(thisAmount, priceEdit);
        } else if (!middleUnitName.equals("") && middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && priceMode == 1) {
            thisAmount = price.multiply(middleConvertRate);
            if (jgjb != 3) {
                thisAmount = thisAmount.multiply(saleType.price);
            } else {
                thisAmount = thisAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setEditStripped(thisAmount, priceEdit);
        } else {
            if (jgjb != 3) {
                thisAmount = price.multiply(saleType.price);
                thisAmount = thisAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                thisAmount = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            ValueHelper.setEditStripped(thisAmount, priceEdit);
        }
        // Level 3 prices are taken as final. Message 2 sets level 3 only after it has already
        // applied the factor itself.
        unitPrice = jgjb != 3 ? price.multiply(saleType.price) : price;
        unitPrice = unitPrice.setScale(8, BigDecimal.ROUND_HALF_UP);
        // 判断数量是否为零，不为零才允许修改单价
        if (bigQty.doubleValue() + smallQty.doubleValue() + middleQty.doubleValue() > 0d) {
            BigDecimal qty = bigQty.multiply(bigConvertRate).add(smallQty)
                    .add(middleQty.multiply(middleConvertRate));
            thisAmount = unitPrice.multiply(qty);
            thisAmount = thisAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatAmountText(thisAmount));
            row.setDecimal("Price", unitPrice);
            row.setDecimal("Amount", thisAmount);
            setEditRowValue(row);
            //
            sendPtcpUpdate();
        }
        setPriceLevel(jgjb);
    }

    public SaleRowEditor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new ArrayList<>();
        // Message 2 runs after setXSLX, and then, or directly from load, message 5 shows the
        // result.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 2: {
                        saleTypeLabel.setText(saleType.name);
                        saleTypeLabel.setVisibility(View.VISIBLE);
                        updateDjEnable();
                        int type = saleType.id;
                        // Starts from the customer's looked-up price times the sale-type factor.
                        Map<String, Object> jgm = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
                        basePrice = (BigDecimal) jgm.get("price");
                        priceLevel = (Integer) jgm.get("jgjb");
                        unitPrice = basePrice.multiply(saleType.price);
                        switch (type) {
                            // Sale types 1202 to 1209 have price zero and level 6, with the
                            // looked-up price kept as the base price.
                            case 1202:
                            case 1203:
                            case 1204:
                            case 1205:
                            case 1206:
                            case 1207:
                            case 1208:
                            case 1209:
                                unitPrice = BigDecimal.ZERO;
                                priceLevel = 6;
                                setXTDJ(basePrice);
                                setXtdjJgjb(6);
                                break;
                            default:
                                if (saleType != null) {
                                    // A zero sale-type factor is treated the same way: price zero,
                                    // level 6.
                                    if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                                        unitPrice = BigDecimal.ZERO;
                                        priceLevel = 6;
                                        setXTDJ(basePrice);
                                        setXtdjJgjb(6);
                                        break;
                                    }
                                }
                                setXTDJ(basePrice);
                                setXtdjJgjb(priceLevel);
                                BigDecimal brandPrice = BigDecimal.ZERO;
                                // When both customer-price flags are set, a non-zero "dj" from the
                                // first matching row replaces the price, multiplied by the factor,
                                // with level 3.
                                if (UserSession.customerPriceEnabled && UserSession.customerPriceAllowed) {
                                    Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                                    if (table != null) {
                                        if (table.getRowCount() > 0) {
                                            Row pr = table.getRow(0);
                                            brandPrice = pr.getDecimal(pr.table.getFieldIndex("dj"), -1);
                                        }
                                    }
                                }
                                if (brandPrice.compareTo(BigDecimal.ZERO) != 0) {
                                    unitPrice = brandPrice.multiply(saleType.price);
                                    priceLevel = 3;
                                }
                                // The computed price and level are also kept in "sccjdj" and
                                // "sccjjgjb".
                                row.values[row.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
                                row.values[row.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel);
                                break;
                        }
                        uiHandler.sendEmptyMessage(5);
                        break;
                    }
                    case 5: {
                        // Clearing focus first stops onPriceChanged from treating the new text as
                        // typed input.
                        priceEdit.clearFocus();
                        priceEdit.setText(formatPriceForUnit(unitPrice, priceMode, bigConvertRate, middleConvertRate));
                        setPriceLevel(priceLevel);
                        // Amount uses the same small-unit total as recalculate, rounded half-up to
                        // 2 places.
                        BigDecimal nbh = unitPrice.multiply(bigQty.multiply(bigConvertRate).add(smallQty)
                                .add(middleQty.multiply(middleConvertRate)));
                        BigDecimal amount = nbh.setScale(2, BigDecimal.ROUND_HALF_UP);
                        amountEdit.setText(formatAmountText(amount));

                        // The row is written only once load has set it.
                        if (row != null) {
                            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                            row.values[row.table.getFieldIndex("amount")] = amount.toPlainString();
                        }
                        setEditRowValue(row);
                        //
                        sendPtcpUpdate();
                        break;
                    }
                    case 10: {
                        // Passes the product id, the "zjtm", "zdwtm" and "barcode" values and the
                        // customer id to loadBarcodeText, with uiHandler for its reply.
                        Bundle bundle = msg.getData();
                        String productId = bundle.getString("productId");
                        String zjtm = bundle.getString("zjtm");
                        String zdwtm = bundle.getString("zdwtm");
                        String barcode = bundle.getString("barcode");
                        loadBarcodeText(ConvertUtils.toUuid(productId), zjtm, zdwtm, barcode, getKhda().id, uiHandler);
                        break;
                    }
                    case 11: {
                        // An empty text hides the hint. Any other text shows it.
                        String value = msg.obj.toString();
                        if (TextUtils.isEmpty(value)) {
                            hintLabel.setVisibility(View.GONE);
                        } else {
                            hintLabel.setVisibility(View.VISIBLE);
                            hintLabel.setText(value);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        initialized = false;
        priceDialog = null;
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Only the finger release is handled. Returning true consumes it, so the field's
                // own touch handling does not run.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                detailRow.hideSoftKeyboard();
                detailRow.showInputPanel();
                view.requestFocus();
                return true;
            }
        };
    }

    private int getXSDWLX() {
        int unitType = 0;
        // Only applies when priceLocked is set. The first field with a positive value, checked
        // big, then middle, then small, gives 1, 2 or 3. With big 0 and middle 2 the result is 2.
        // Otherwise it is 0.
        if (priceLocked) {
            if (ValueHelper.parseEditDouble(bigQtyEdit) > 0.0) {
                unitType = 1;
            } else if (ValueHelper.parseEditDouble(middleQtyEdit) > 0.0) {
                unitType = 2;
            } else if (ValueHelper.parseEditIntValue(smallQtyEdit) > 0) {
                unitType = 3;
            }
        }
        return unitType;
    }

    private void setDJEnable(boolean djEnable) {
        priceEdit.setEnabled(djEnable);
        amountEdit.setEnabled(djEnable);
    }

    @Override
    public boolean isLoaded() {
        return initialized;
    }

    public void onBigQtyChanged() {
        if (row == null) {
            return;
        }
        // An invalid entry in the focused field loses focus and returns to the last accepted big
        // quantity.
        if (bigQtyEdit.hasFocus() && !checkQuantities()) {
            bigQtyEdit.clearFocus();
            bigQtyEdit.setText(formatAmountText(bigQty));
            return;
        }
        // The unit lock is worked out again on each change. With priceLocked, typing 2 here sets
        // state 1 and disables the middle and small fields.
        state = getXSDWLX();
        updateEditableByXsdwlx();
        // Only a change the user makes in the focused field updates the row.
        if (bigQtyEdit.hasFocus()) {
            recalculate();
        }
    }

    public void onMiddleQtyChanged() {
        if (row == null) {
            return;
        }
        // Same rule as for the big field, reverting to the last accepted middle quantity.
        if (middleQtyEdit.hasFocus() && !checkQuantities()) {
            middleQtyEdit.clearFocus();
            middleQtyEdit.setText(formatAmountText(middleQty));
            return;
        }
        state = getXSDWLX();
        updateEditableByXsdwlx();
        if (middleQtyEdit.hasFocus()) {
            recalculate();
        }
    }

    public void onSmallQtyChanged() {
        if (row == null) {
            return;
        }
        // Same rule as for the big field, reverting to the last accepted small quantity.
        if (smallQtyEdit.hasFocus() && !checkQuantities()) {
            smallQtyEdit.clearFocus();
            smallQtyEdit.setText(formatAmountText(smallQty));
            return;
        }
        state = getXSDWLX();
        updateEditableByXsdwlx();
        if (smallQtyEdit.hasFocus()) {
            recalculate();
        }
    }

    public boolean checkQuantities() {
        BigDecimal bu = ValueHelper.parseEditDecimal(bigQtyEdit);
        BigDecimal zu = ValueHelper.parseEditDecimal(middleQtyEdit);
        // The small field is parsed with toBigDecimalOrZero, and the other two with
        // parseEditDecimal.
        BigDecimal xu = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText().toString());
        return validateQuantities(bu, zu, xu);
    }

    public final void updateEditableByXsdwlx() {
        // 1,2,3 只允许对应单位输入，0 不锁定
        bigQtyEdit.setEnabled((state == 1 || state == 0));
        middleQtyEdit.setEnabled((state == 2 || state == 0));
        smallQtyEdit.setEnabled((state == 3 || state == 0));
    }

    /**
     * Receives the warehouse id picked in fillDefaultDdzbid.
     */
    public interface WarehouseCallback {
        void onSelected(UUID warehouseId);
    }


    /** First-commit name of onClick4 (ThreeTierDistributorItem calls it so). */
    public void onQuantityButtonClick(View v) {
        // Passes the view on unchanged, so both names handle the six quantity buttons.
        onClick4(v);
    }
}
