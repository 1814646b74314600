/*
 * Binds one sale-detail Row to a list item that has three quantity fields (big, mid and small
 * unit), a unit price field and an amount field, and keeps the fields and the row in step.
 * bindItem records the row and draws the product header, then load (unless refreshing) reads unit
 * names, conversion rates, price, warehouse and dates from the row, picks the display unit and
 * starts a background stock lookup. Quantity buttons and text handlers validate through
 * checkQuantities and then call commitRow, which converts everything to small units, computes the
 * amount, writes the row and links or unlinks a matching row in the sale table through the
 * "editrow" extra. Pricing runs on the main looper through uiHandler: message 2 reprices from the
 * sale type and chains to message 5, which redisplays price and amount. unitPrice is always held
 * per small unit, and the fields smallPerBigRate, smallPerMidRate and unitMode convert it for
 * display.
 */
package app.ui.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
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

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.DateUtils;
import app.util2.ConvertUtils;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ListDialog;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.config.AppConfig;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Serves as a lazily bound recycler item: bindItem may defer load by clearing loaded, and isLoaded
 * reports whether load has run for the current row.
 */
public class SaleRowEditor4 extends SaleDetailView implements DelayBindRecyclerView.LazyItem {

    /**
     * Main-looper handler created in the constructor; it handles codes 1 (status text), 11
     * (message text), 2 (reprice from sale type), 5 (redisplay price and amount) and 10 (barcode
     * lookup), so views can be updated from background work.
     */
    public Handler uiHandler;
    public ImageView secondImageView;
    public TextView produceDateView;
    public EditText dateEdit;
    public TextView frozenStockView;
    public EditText dslEdit;
    public Button dslMinusButton;
    public Button dslPlusButton;
    public EditText zslEdit;
    public Button zslMinusButton;
    public Button zslPlusButton;
    public LinearLayout smallUnitLayout;
    /**
     * 显示小单位销售数量
     */
    public EditText xslEdit;
    public Button xslMinusButton;
    public Button xslPlusButton;
    public TextView unitView;
    public EditText priceEdit;
    public EditText amountEdit;
    public TextView bigUnitNameView;
    public TextView midUnitNameView;
    public TextView smallUnitView;
    public TextView productNameView;
    public TextView saleTypeView;
    public TextView priceLevelView;
    public TextView warehouseView;
    public TextView statusView;
    public TextView messageView;
    public TextView rowNumberView;
    public LinearLayout bigUnitLayout;
    public LinearLayout conversionLayout;
    public ImageView productImageView;
    /**
     * Row handed in by bindItem; load copies it into row only after all display state has been
     * rebuilt.
     */
    public Row currentRow;
    /**
     * Price level shown in priceLevelView and stored in the row's jgjb column; 7 marks a
     * hand-typed price or amount, 3 a history or last-sale price, and 6 a zero-priced sale type.
     */
    public int priceLevel;
    /**
     * Stays -1 until bindItem supplies the adapter position; it is passed to addRowListener by
     * resetEditRow.
     */
    public int rowIndex = -1;
    /**
     * 大单位最小单位换算比率
     */
    public BigDecimal smallPerBigRate = BigDecimal.ZERO;
    /**
     * 中单位最小单位换算比率
     */
    public BigDecimal smallPerMidRate = BigDecimal.ZERO;
    /**
     * 单价显示单位
     * <p>
     * 0. 大单位
     * <p>
     * 1. 中单位（无中单位时为小单位）
     * <p>
     * 2. 小单位
     */
    public int unitMode = 0;
    /**
     * 系统定价
     */
    public BigDecimal xtdjPrice = BigDecimal.ZERO;
    /**
     * Last committed quantity in dslEdit; the minus buttons compare these committed values, not
     * the field text, so a minus press on a field whose committed value is zero does nothing.
     */
    public BigDecimal dslQuantity = BigDecimal.ZERO;
    public BigDecimal zslQuantity = BigDecimal.ZERO;
    public BigDecimal xslQuantity = BigDecimal.ZERO;
    /**
     * Price per small unit, held at up to 8 decimals; the price field shows it multiplied by
     * smallPerBigRate or smallPerMidRate according to unitMode, and amounts are always unitPrice
     * times the total small-unit count.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public SaleType saleType = null;
    /**
     * "2000-01-01" acts as the no-date marker: load blanks produceDateView when it sees this
     * value.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";
    public String productModel = "";
    /**
     * Copied from the row's spsx column; zero makes the price field accept only unsigned decimals,
     * and checkQuantities enforces the stock limit only when the row's spsx is zero.
     */
    public int spsxFlag = 0;

    /**
     * Resolves the sale type by id in the getXSLX table. An empty table gives a placeholder type
     * with id 0 and price factor zero, and a user message unless an alert is already up. An id
     * that is not found falls back to the first row of the table. The jgb column becomes
     * saleType.price, a factor that message 2 multiplies into the system price.
     */
    private void setXSLX(int saleTypeId) {
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing())
                UiHelper.showMessage(detailRow, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            return;
        }
        ArrayList<Row> iter = (ArrayList<Row>) getXSLX().findRows("id", saleTypeId);
        BigDecimal price;
        String name;
        if (iter.size() > 0) {
            price = iter.get(0).getDecimal(iter.get(0).table.getFieldIndex("jgb"), -1);
            name = iter.get(0).getString(iter.get(0).table.getFieldIndex("mc"));
        } else {
            Row pagesiterator = getXSLX().getRow(0);
            saleTypeId = pagesiterator.getInt(pagesiterator.table.getFieldIndex("id"));
            price = pagesiterator.getDecimal(pagesiterator.table.getFieldIndex("jgb"), -1);
            name = pagesiterator.getString(pagesiterator.table.getFieldIndex("mc"));
        }

        saleType = new SaleType(saleTypeId, name, price);

        // The row is written only when its saleType differs; during load row is still null at this
        // point, so only the field is set.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != saleTypeId) {
            row.setInt("saleType", saleTypeId);
        }
        // Removing pending code-2 messages before sending one means repeated calls collapse into a
        // single reprice on the main looper.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * All three fields are read first so that the total checked by checkQuantities uses the
     * incremented field plus the current text of the other two.
     */
    public void onQuantityButtonClick(View v) {

        BigDecimal sxt1 = ValueHelper.parseTrimmedDecimal(this.dslEdit);
        BigDecimal sxt3 = ValueHelper.parseTrimmedDecimal(this.zslEdit);
        BigDecimal xslBigDecimal = ValueHelper.parseTrimmedDecimal(this.xslEdit);

        if (v.getId() == this.dslPlusButton.getId()) {
            // A plus press applies only while the field is enabled or no price lock is active;
            // otherwise control falls past the chain to the R.string.msg_ddw message at the end.
            if (dslEdit.isEnabled() || !priceLocked) {
                // The quantity change handlers validate and commit only while their field has
                // focus, so clearing focus before setText leaves the single commit to this method.
                dslEdit.clearFocus();
                // Example: dslEdit shows "2", so sxt1 becomes 3; when checkQuantities accepts it
                // the field shows "3" and commitRow recomputes quantity and amount.
                sxt1 = ValueHelper.parseEditDecimal(this.dslEdit).add(BigDecimal.ONE);
                if (checkQuantities(sxt1, sxt3, xslBigDecimal)) {
                    dslEdit.setText(formatNonZeroDecimal(sxt1, ""));
                    commitRow();
                }
                UiHelper.focusEditText(dslEdit, false);
                // newShopClick is notified after every handled plus press, whether or not the new
                // value passed the check.
                if (newShopClick != null) newShopClick.onArrived(v);
                return;
            }

        } else if (v.getId() == this.dslMinusButton.getId()) {
            if (this.dslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            dslEdit.clearFocus();
            // Decrements are clamped at zero and skip checkQuantities, since lowering a count
            // cannot push the total over stock or the integer limit.
            sxt1 = ValueHelper.parseEditDecimal(this.dslEdit).subtract(BigDecimal.ONE);
            if (sxt1.compareTo(BigDecimal.ZERO) < 0) {
                sxt1 = BigDecimal.ZERO;
            }
            dslEdit.setText(formatDecimal(sxt1));

            commitRow();
            UiHelper.focusEditText(dslEdit, false);
            return;
        } else if (v.getId() == this.zslPlusButton.getId()) {
            if (zslEdit.isEnabled() || !priceLocked) {
                zslEdit.clearFocus();
                sxt3 = ValueHelper.parseEditDecimal(this.zslEdit).add(BigDecimal.ONE);
                if (checkQuantities(sxt1, sxt3, xslBigDecimal)) {
                    zslEdit.setText(formatNonZeroDecimal(sxt3, ""));
                    commitRow();
                }
                UiHelper.focusEditText(zslEdit, false);
                if (newShopClick != null) newShopClick.onArrived(v);
                return;
            }
        } else if (v.getId() == this.zslMinusButton.getId()) {
            if (this.zslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            zslEdit.clearFocus();
            sxt3 = ValueHelper.parseEditDecimal(this.zslEdit).subtract(BigDecimal.ONE);
            if (sxt3.compareTo(BigDecimal.ZERO) < 0) {
                sxt3 = BigDecimal.ZERO;
            }
            zslEdit.setText(formatDecimal(sxt3));

            commitRow();
            UiHelper.focusEditText(zslEdit, false);
            return;
        } else if (v.getId() == this.xslPlusButton.getId()) {
            if (xslEdit.isEnabled() || !priceLocked) {
                xslEdit.clearFocus();
                xslBigDecimal = ValueHelper.parseEditDecimal(this.xslEdit).add(BigDecimal.ONE);
                if (checkQuantities(sxt1, sxt3, xslBigDecimal)) {
                    xslEdit.setText(formatDecimal(xslBigDecimal));
                    commitRow();
                }
                UiHelper.focusEditText(xslEdit, false);
                if (newShopClick != null) newShopClick.onArrived(v);
                return;
            }
        } else if (v.getId() == this.xslMinusButton.getId()) {
            if (this.xslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            xslEdit.clearFocus();
            xslBigDecimal = ValueHelper.parseEditDecimal(this.xslEdit).subtract(BigDecimal.ONE);
            if (xslBigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                xslBigDecimal = BigDecimal.ZERO;
            }
            xslEdit.setText(formatDecimal(xslBigDecimal));

            commitRow();
            UiHelper.focusEditText(xslEdit, false);
            return;
        } else return;
        UiHelper.showMessageRes(detailRow, R.string.msg_ddw);
    }

    /**
     * 返回换货入库仓库，找不到时返回默认仓库
     *
     * @return
     */
    public Warehouse getTHHCKDA() {

        // While isDownloadBusy is set, the division warehouse is tried first, then the salesman
        // warehouse, each only if SalesRepository reports it bound; every other case uses the
        // company id.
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

        // A warehouse that loads with the empty GUID as its id counts as not found, and the
        // company warehouse is loaded instead.
        if (warehouse.warehouseId.equals(GuidHelper.emptyGuid())) {
            UUID companyId = UserSession.companyId;
            warehouse = Warehouse.loadById(companyId);
        }
        return warehouse;
    }

    /**
     * 根据销售类型和改价权限设置单价、金额是否可编辑
     */
    public final void refreshPriceEnabled() {
        // A sale type whose price factor is zero always locks price and amount, since any entered
        // price would be multiplied to zero.
        SaleType saleType = this.saleType;
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            setDJEnable(false);
        } else {
            boolean priceEditable;
            // For saleIndex 1 the session discount permission decides. Otherwise the row's
            // SFXSNXGJG flag decides: 0 defers to UserSession.isPrintEnabled, 1 allows editing and
            // any other value forbids it.
            if (saleIndex == 1) {
                priceEditable = UserSession.isDiscountAllowed();
            } else {
                int flag = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
                priceEditable = flag == 0 ? UserSession.isPrintEnabled : flag == 1;
            }
            setDJEnable(priceEditable);
        }
    }

    /**
     * Yields a map whose "price" and "jgjb" entries hold the customer's current price and price
     * level for this product, keyed by customer id, product id and getPpid.
     */
    private Map<String, Object> getJgMap() {
        // 获取商品最新价格
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * Levels below 1 are raised to 1, so 0 or -2 are stored and shown as 1; the label text is
     * resolved through AppConfig.getPrinterName.
     */
    private void setPriceLevel(int jgb) {
        if (jgb < 1) jgb = 1;
        priceLevel = jgb;
        String priceTierName = AppConfig.getPrinterName(jgb);
        // The label is set only when its text differs, and the row is rewritten and mirrored
        // through setEditRowValue only when jgjb changes, so repeated calls with the same level
        // cost nothing.
        if (!priceTierName.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(priceTierName);
        }
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != jgb) {
            row.setInt("jgjb", jgb);
            setEditRowValue(row);
        }
    }

    /**
     * With priceLocked, the first positive field decides the mode: dslEdit gives 1, zslEdit 2 and
     * xslEdit 3, with none giving 0. Without the lock the mode is always 0. Example: locked with
     * dsl "2" and zsl "5" gives 1, and updateEditableFields then leaves only dslEdit enabled.
     */
    private int getXSDWLX() {
        int computedUnitMode = 0;
        if (priceLocked) {
            if (ValueHelper.parseEditDouble(dslEdit) > 0D) {
                computedUnitMode = 1;
            } else if (ValueHelper.parseEditDouble(zslEdit) > 0D) {
                computedUnitMode = 2;
            } else if (ValueHelper.parseEditIntValue(xslEdit) > 0) {
                computedUnitMode = 3;
            }
        }
        return computedUnitMode;
    }

    /**
     * Price and amount are always locked or unlocked together, because editing either one rewrites
     * the other.
     */
    private void setDJEnable(boolean enabled) {
        priceEdit.setEnabled(enabled);
        amountEdit.setEnabled(enabled);
    }

    /**
     * The formatted stock text travels to the main thread as message 1, which sets statusView, so
     * this may be called from a worker thread.
     */
    public void postProductInfo(UUID productId, Date date, BigDecimal bigDecimal, String zoomRate, String bigRate, String barcode, int clientType) {
        String text = formatStock(saleId, productId, date, bigDecimal, zoomRate, bigRate, barcode, clientType);
        uiHandler.sendMessage(uiHandler.obtainMessage(1, text));
    }

    @Override
    public boolean isLoaded() {
        // True once load has finished for the current row; bindItem clears it when binding with
        // refreshing set.
        return loaded;
    }

    /**
     * 大单位输入框变化事件
     */
    public void onBigQuantityChanged() {
        // Nothing happens while no row is bound. Validation and commit run only while dslEdit has
        // focus, so text set by code (load, or a button after clearFocus) only recomputes the
        // editable-field state.
        if (row == null)
            return;
        if (dslEdit.hasFocus()) {
            if (!this.validateInputs()) {
                // Invalid input restores the last committed dslQuantity; clearing focus first
                // keeps that restore from being validated again as user input.
                dslEdit.clearFocus();// 转化为小数不合法，重新输入
                dslEdit.setText(formatDecimal(dslQuantity));
                return;
            }
        }
        // state is recomputed before any commit so that typing into one unit can disable the other
        // quantity fields under the price lock.
        state = getXSDWLX();
        this.updateEditableFields();
        if (dslEdit.hasFocus()) {
            this.commitRow();
        }
    }


    /**
     * Runs only for edits typed while priceEdit has focus, which lets code such as message 5 and
     * showUnitDialog rewrite the field without it counting as a manual price.
     */
    public void onPriceEdited() {
        if (row == null)
            return;
        if (!priceEdit.hasFocus())
            return;

        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);

        // The typed price is per display unit and is converted to per small unit at 8 decimals.
        // Example: 24 typed in big-unit mode with smallPerBigRate 12 gives 2.00000000. Mid-unit
        // mode divides only when a mid unit name and a positive rate exist; otherwise the price is
        // taken as typed.
        if (unitMode == 0) {
            price = price.divide(smallPerBigRate, 8, RoundingMode.HALF_UP);
        } else if (!this.midUnitName.equals("") && smallPerMidRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price = price.divide(smallPerMidRate, 8, RoundingMode.HALF_UP);
        }
        unitPrice = price;


        row.setDecimal("Price", unitPrice);
        // Level 7 marks the price as hand-entered.
        setPriceLevel(7);
        // The amount is recomputed only when some quantity is positive. Example: dsl 2 at rate 12
        // plus xsl 3 is 27 small units, and at 2 per unit that gives 54.00.
        if (xslQuantity.doubleValue() + dslQuantity.doubleValue() + zslQuantity.doubleValue() > 0) {
            BigDecimal smallUnitAmount = dslQuantity.multiply(smallPerBigRate).add(xslQuantity).add(zslQuantity.multiply(smallPerMidRate));
            BigDecimal totalAmount = unitPrice.multiply(smallUnitAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(totalAmount));
            row.setDecimal("Amount", totalAmount);
            setEditRowValue(row);
            this.refreshTotal();
        }
    }

    /**
     * 中单位销售数量文本改变事件
     */
    public void onSmallQuantityChanged() {
        // Same flow as onBigQuantityChanged for the mid-unit field: focus-gated validation,
        // restore of zslQuantity on failure, then state refresh and commit.
        if (row == null)
            return;

        if (zslEdit.hasFocus()) {
            if (!this.validateInputs()) {
                zslEdit.clearFocus();// 转化为小数不合法，重新输入
                zslEdit.setText(formatDecimal(zslQuantity));
                return;
            }
        }

        state = getXSDWLX();
        this.updateEditableFields();

        if (zslEdit.hasFocus()) this.commitRow();

    }

    /**
     * Works back from a typed amount to the unit price, only while amountEdit has focus and some
     * quantity is positive.
     */
    public void onAmountEdited() {
        if (row == null)
            return;
        if (!amountEdit.hasFocus())
            return;

        if (xslQuantity.doubleValue() + dslQuantity.doubleValue() + zslQuantity.doubleValue() > 0) {
            // The amount is parsed at 2 decimals and divided by the total small-unit count at 8
            // decimals. Example: 54.00 over 27 small units gives 2.00000000, which is then shown
            // in the current display unit through formatAmount.
            BigDecimal totalAmount = ValueHelper.parseEditScaled(amountEdit, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal smallUnitAmount = dslQuantity
                    .multiply(smallPerBigRate)
                    .add(zslQuantity.multiply(smallPerMidRate))
                    .add(xslQuantity);
            BigDecimal smallUnitUnitPrice = totalAmount.divide(smallUnitAmount, 8, BigDecimal.ROUND_HALF_UP);
            unitPrice = smallUnitUnitPrice;
            priceEdit.setText(formatAmount(unitPrice, unitMode, smallPerBigRate, smallPerMidRate));

            row.setDecimal("Amount", totalAmount);
            row.setDecimal("price", unitPrice);
            // An amount typed by hand also marks the price level as 7.
            setPriceLevel(7);
            setEditRowValue(row);
            this.refreshTotal();
        }
    }

    /**
     * 小单位销售数量文本改变事件
     */
    public void onXslQuantityChanged() {

        // Same flow as the other quantity handlers, for xslEdit: focus-gated validation, restore
        // of xslQuantity on failure, state refresh, then commit.
        if (row == null)
            return;

        if (xslEdit.hasFocus()) {
            if (!this.validateInputs()) {
                xslEdit.clearFocus();// 转化为小数不合法，重新输入
                xslEdit.setText(formatDecimal(xslQuantity));
                return;
            }
        }

        state = getXSDWLX();
        this.updateEditableFields();

        if (xslEdit.hasFocus()) this.commitRow();

    }

    /**
     * 确定输入的数量是否超过最大值或者超出实际库存
     */
    public boolean validateInputs() {
        // Reads the current field texts and runs the same limit, price and stock checks that the
        // plus buttons use.
        BigDecimal sxt1 = ValueHelper.parseEditDecimal(this.dslEdit);
        BigDecimal sxt3 = ValueHelper.parseEditDecimal(this.zslEdit);
        // The small-unit text is converted with ConvertUtils rather than
        // ValueHelper.parseEditDecimal, unlike the other two fields.
        BigDecimal xsl = ConvertUtils.toBigDecimal((Object) this.xslEdit.getText().toString());

        return this.checkQuantities(sxt1, sxt3, xsl);

    }

    /**
     * Builds a fresh row in the same table as currentRow, carrying over the product fields and
     * clearing quantities, amount and unit mode. The row gets sale type 1201, RowId "0", and the
     * customer's current price as both price and xtdj. It is not added here; addRowListener
     * receives it with the current rowIndex and decides what to do with it.
     */
    public void resetEditRow() {
        Row newRow = this.currentRow.table.newRow();

        SaleDetailView.copyProductFields(row, newRow);
        Map<String, Object> map = this.getJgMap();
        // The casts assume getJgMap returns an Integer under "jgjb" and a BigDecimal under
        // "price".
        int jgjb = (Integer) map.get("jgjb");
        BigDecimal jg = (BigDecimal) map.get("price");
        newRow.setInt("saleType", 1201);
        newRow.values[newRow.table.getFieldIndex("DSL")] = "";
        newRow.values[newRow.table.getFieldIndex("ZSL")] = "";
        newRow.values[newRow.table.getFieldIndex("XSL")] = "";
        newRow.values[newRow.table.getFieldIndex("RowId")] = "0";
        newRow.values[newRow.table.getFieldIndex("quantity")] = "";
        newRow.values[newRow.table.getFieldIndex("Amount")] = "";
        newRow.values[newRow.table.getFieldIndex("XSDWLX")] = "";
        newRow.setInt("jgjb", jgjb);
        newRow.setDecimal("price", jg);
        newRow.setDecimal("xtdj", jg);
        int i = this.rowIndex;
        if (addRowListener != null) this.addRowListener.onRowAdded(newRow, i);
    }

    /**
     * 选择单价的显示单位（大、中、小单位）
     */
    public void showUnitDialog() {
        // Builds the "元/" unit labels: only the big unit when its name matches the small unit,
        // otherwise big, then mid (if named), then small. So the list holds one, two or three
        // entries.
        ArrayList<String> unitNameList = new ArrayList<>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.bigUnitName, unitNameList);
        // 大单位与小单位不同
        if (!this.bigUnitName.equals(this.smallUnitName)) {
            if (!this.midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.midUnitName, unitNameList);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.smallUnitName, unitNameList);
        }

        String unitDialogEntry;
        ArrayList<String> unitPriceStrings = new ArrayList<>();
        for (int i = 0; i < unitNameList.size(); i++) {

            // Each label is prefixed with the price converted to that unit. Example: unitPrice 2
            // with rates 12 and 6 shows 24.00, 12.00 and 2 for big, mid and small. The mid rate is
            // used only when three entries exist, so with two entries index 1 is the small unit.
            if (i == 0) {
                unitDialogEntry = this.formatDecimalWithScale(unitPrice.multiply(smallPerBigRate), 2, "0");
            } else if (i == 1 && unitNameList.size() == 3) {
                unitDialogEntry = this.formatDecimalWithScale(unitPrice.multiply(smallPerMidRate), 2, "0");
            } else {
                unitDialogEntry = this.formatNonZeroDecimal(unitPrice, "0");
            }
            unitPriceStrings.add(ValueHelper.newBuilder(unitDialogEntry).append(unitNameList.get(i)).toString());
        }
        ArrayAdapter dialogAdapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item2, unitPriceStrings);

        DialogInterface.OnClickListener selectListener = (dialog, which) -> {
            String selectedString;
            boolean priceWasFocused;

            // Picking the unit already shown closes with no change.
            if (unitView.getText().toString().equals(unitNameList.get(which))) {
                return;
            } else {
                selectedString = unitNameList.get(which);
                priceWasFocused = false;
            }
            // Focus moves to amountEdit while the price text is rewritten, because onPriceEdited
            // acts only while priceEdit is focused; this keeps the reformatted text from being
            // read as a new manual price. Focus then returns to priceEdit.
            if (priceEdit.hasFocus()) {
                priceWasFocused = true;
                amountEdit.requestFocus();
            }
            priceEdit.setText(this.formatAmount(unitPrice, which, smallPerBigRate, smallPerMidRate));
            if (priceWasFocused) {
                priceEdit.requestFocus();
            }

            unitView.setText(selectedString);
            // The list index becomes unitMode directly; this matches the unitMode scale, where 1
            // means mid unit or small unit when there is no mid unit.
            unitMode = which;

        };
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择销售单位";

        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.itemClickListener = selectListener;
        listDialog.adapter = dialogAdapter;
        listDialog.show();
    }

    /**
     * 提交行数据
     *
     * @return 总是 true
     */
    public final boolean commitRow() {
        // Reads all three fields again, so the committed values always match what is shown.
        BigDecimal sxt1 = ValueHelper.parseTrimmedDecimal(this.dslEdit);

        BigDecimal sxt3 = ValueHelper.parseTrimmedDecimal(this.zslEdit);

        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(this.xslEdit);

        BigDecimal change3 = smallPerMidRate;
        BigDecimal change1 = smallPerBigRate;

        BigDecimal quantity;
        BigDecimal amount;

        // 换算成小单位数量
        quantity = sxt1.multiply(change1);
        quantity = ValueHelper.sumDecimalProduct(sxt3, change3, quantity, xsl);

        amount = this.unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        this.dslQuantity = sxt1;
        this.zslQuantity = sxt3;
        this.xslQuantity = xsl;

        // 更新数据库对应的列
        BigDecimal unitPrice = this.unitPrice;
        // The price column is written only when it differs from unitPrice, and as plain text so no
        // exponent notation reaches the row.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, unitPrice) != 0) {
            row.values[row.table.getFieldIndex("price")] = this.unitPrice.toPlainString();
        }
        amountEdit.setText(formatDecimal(amount));
        row.setDecimal("quantity", quantity);
        row.setDouble("Amount", amount.doubleValue());
        row.setDecimal("DSL", this.dslQuantity);
        row.setDecimal("ZSL", this.zslQuantity);
        row.setDecimal("XSL", this.xslQuantity);
        Table dataTable = this.getSaleTable();

        if (dataTable != null) {
            // A row that is already linked gets the product fields copied across. Once its
            // quantity is zero or less, the linked row is taken out of the sale table, the extra
            // is cleared and rowid goes back to "0", so the next positive commit creates a new
            // link.
            if (row.getExtra("editrow") != null) {
                Row r = (Row) row.getExtra("editrow");
                SaleDetailView.copyProductFields(row, r);
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    dataTable.rows.remove(r);
                    row.extras.put("editrow", null);
                }
            } else {
                // With no linked row yet, a new sale-table row takes the next rowid from
                // addAndStoreField, and this row records the same rowid and keeps the new row
                // under "editrow".
                if (enabled) {
                    Row r = dataTable.newRow();
                    int i = ValueHelper.addAndStoreField(dataTable, "rowid", 1, r, "rowid");
                    row.setInt("rowid", i);
                    row.extras.put("editrow", r);
                    SaleDetailView.copyProductFields(row, r);
                } else {
                    // When not enabled, the new linked row also gets ConsignmentType and XSLX from
                    // saleIndex, the isNew flag and a default ddzbid, and it is added to the sale
                    // table explicitly.
                    Table saleTable = this.getSaleTable();
                    if (saleTable != null) {
                        Row newRow = saleTable.newRow();
                        int rowidValue = ValueHelper.addAndStoreField(saleTable, "rowid", 1, newRow, "rowid");
                        row.setInt("rowid", rowidValue);
                        row.setInt("ConsignmentType", this.saleIndex);
                        row.setInt("XSLX", this.saleIndex);
                        row.setInt("isNew", 1);
                        this.fillDefaultDdzbid(row);
                        row.extras.put("editrow", newRow);
                        SaleDetailView.copyProductFields(row, newRow);
                        saleTable.addRow(newRow);
                    }
                }
            }
        }
        // Totals and the row-number highlight refresh on every commit, including the unlinking
        // case.
        this.refreshTotal();
        highlightQuantities(this.rowNumberView, this.row);
        return true;
    }

    /**
     * The chosen row's id column selects the sale type, which also queues a reprice through
     * message 2.
     */
    public void onSaleTypeSelected(Row view) {
        int checkedId = view.getInt(view.table.getFieldIndex("id"));
        setXSLX(checkedId);
    }

    public void showWarehouseDialog(WarehouseSelectListener listener) {
        // The picker is offered only while isDownloadBusy is set and no current customer is
        // selected; otherwise a toast explains and the method returns.
        if (!UserSession.isDownloadBusy) {
            UiHelper.showToastById(R.string.qyxnkthrkts);
            return;
        }
        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiHelper.showToastById(R.string.htzdthrkckts);
            return;
        }

        // "正常库" is always listed; "处理库" and "退货库" are added only when the salesman or division
        // warehouse is bound, so the list holds one to three entries.
        ArrayList<String> warehouseNames = new ArrayList<>();
        warehouseNames.add("正常库");
        if (SalesRepository.isWarehouseBound(UserSession.salesmanId)) {
            warehouseNames.add("处理库");
        }
        if (SalesRepository.isWarehouseBound(UserSession.divisionId)) {
            warehouseNames.add("退货库");
        }
        ArrayAdapter adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item2, warehouseNames);
        DialogInterface.OnClickListener selectListener = (dialog, which) -> {
            UUID warehouseId;
            dialog.dismiss();
            String str = (String) adapter.getItem(which);
            if (str == null) {
                return;
            }
            // Labels map back to ids: "处理库" gives the salesman id, "退货库" the division id, and
            // "正常库" or any other label the company id. The dialog is dismissed before the listener
            // is called.
            switch (str) {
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
            if (listener != null) {
                listener.onWarehouseSelected(warehouseId);
            }
        };
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择换货入库仓库";

        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.itemClickListener = selectListener;
        listDialog.adapter = adapter;
        listDialog.show();

        if (!UserSession.isDownloadBusy) {
            UiHelper.showToastById(R.string.qyxnkthrkts);
            return;
        }

        if (!UserSession.currentCustomerId.equals(GuidHelper.emptyGuid())) {
            UiHelper.showToastById(R.string.htzdthrkckts);
        }
    }


    /**
     * month arrives zero-based from DatePicker, which is what Calendar.set expects. The formatted
     * text is stored in the row's hrscrq column and copyToEditRow mirrors it into the linked row.
     */
    public void onDateSet(Calendar calendar, DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(year, month, dayOfMonth);
        dateEdit.setText(DateUtils.formatDate(calendar.getTime()));
        row.values[row.table.getFieldIndex("hrscrq")] = dateEdit.getText().toString();
        this.copyToEditRow(row, "hrscrq");

    }

    /**
     * Callback for showWarehouseDialog; it receives the id of the warehouse the chosen label maps
     * to.
     */
    public interface WarehouseSelectListener {
        void onWarehouseSelected(UUID warehouseId);
    }

    /// <summary>
    /// 加载所有数据
    /// </summary>
    @Override
    public void load() {
        // rowIndex is captured on entry and restored once row is reassigned further down.
        final Row detailrow1 = currentRow;
        int oldRowIndex = rowIndex;

        // row stays null while the display state is rebuilt, so the handlers and setPriceLevel,
        // which check row, do not write to it partway through.
        row = null;
        this.sendProductMessage(detailrow1, uiHandler);
        this.produceDate = detailrow1.getString(detailrow1.table.getFieldIndex("ProduceDate"));
        this.bigUnitName = detailrow1.getString(detailrow1.table.getFieldIndex("ProductBigUnitName"));
        this.midUnitName = detailrow1.getString(detailrow1.table.getFieldIndex("ZJLDW"));
        this.smallUnitName = detailrow1.getString(detailrow1.table.getFieldIndex("ProductSmallUnitName"));
        // Both conversion rates come from the row; every small-unit total and price conversion in
        // this class uses them.
        this.smallPerMidRate = detailrow1.getDecimal(detailrow1.table.getFieldIndex("zjhsbl"), -1);
        this.smallPerBigRate = detailrow1.getDecimal(detailrow1.table.getFieldIndex("ProductConvertRate"), -1);
        // mode (the default display unit) and state (which quantity field is editable) come from
        // the row's mrxsdw and xsdwlx columns.
        this.mode = detailrow1.getInt(detailrow1.table.getFieldIndex("mrxsdw"));
        this.state = detailrow1.getInt(detailrow1.table.getFieldIndex("xsdwlx"));
        spsxFlag = detailrow1.getInt(detailrow1.table.getFieldIndex("spsx"));
        if (spsxFlag == 0) {
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            priceEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        }
        this.unitPrice = detailrow1.getDecimal(detailrow1.table.getFieldIndex("Price"), -1);
        UUID ddzbidGuid = detailrow1.getUuid(detailrow1.table.getFieldIndex("ddzbid"));
        // Frozen stock is shown only for rows of a stock-checked order that are not new, expressed
        // in big, mid and small units with the rates truncated to int.
        if (SalesQueries.isOrderStockChecked(ddzbidGuid) && !detailrow1.getBoolean("isNew")) {
            frozenStockView.setVisibility(VISIBLE);
            int oldQuantity = detailrow1.getInt(detailrow1.table.getFieldIndex("oldQuantity"));
            String str = SalesQueries.formatQuantity(oldQuantity, smallPerBigRate.intValue(), bigUnitName, smallUnitName, smallPerMidRate.intValue(), midUnitName);
            frozenStockView.setText("冻结库存：" + str);
        } else {
            frozenStockView.setVisibility(GONE);
        }
        // Resolves the warehouse shown with the "退入" prefix. A row with no ckckid uses the current
        // customer's warehouse when one is found, otherwise getTHHCKDA. A row with a ckckid that
        // cannot be found falls back the same way. Each fallback writes the chosen id back into
        // ckckid.
        UUID ckckid = detailrow1.getUuid(detailrow1.table.getFieldIndex("ckckid"));
        if (ckckid.equals(GuidHelper.emptyGuid())) {
            UUID customerId = UserSession.currentCustomerId;
            if (!customerId.equals(GuidHelper.emptyGuid())) {
                Row warehouse = SalesQueries.findWarehouse(customerId);
                if (warehouse != null) {
                    ValueHelper.appendFieldAndShow(warehouse.table, "CKMC", warehouse, ValueHelper.newBuilder("退入"), warehouseView);
                    if (!ckckid.equals(customerId)) {
                        detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = customerId.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, warehouseView);
                    detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            } else {
                Warehouse returnWarehouse = getTHHCKDA();
                ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, warehouseView);
                detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
            }
        } else {
            Row warehouse = SalesQueries.findWarehouse(ckckid);
            if (warehouse != null) {
                ValueHelper.appendFieldAndShow(warehouse.table, "CKMC", warehouse, ValueHelper.newBuilder("退入"), warehouseView);
            } else {
                UUID customerId = UserSession.currentCustomerId;
                if (!customerId.equals(GuidHelper.emptyGuid())) {
                    Row customerWarehouse = SalesQueries.findWarehouse(customerId);
                    if (customerWarehouse != null) {
                        ValueHelper.appendFieldAndShow(customerWarehouse.table, "CKMC", customerWarehouse, ValueHelper.newBuilder("退入"), warehouseView);
                        detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = customerId.toString();
                    } else {
                        Warehouse returnWarehouse = getTHHCKDA();
                        ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, warehouseView);
                        detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                    }
                } else {
                    Warehouse returnWarehouse = getTHHCKDA();
                    ValueHelper.appendAndShow(ValueHelper.newBuilder("退入"), returnWarehouse.warehouseName, warehouseView);
                    detailrow1.values[detailrow1.table.getFieldIndex("ckckid")] = returnWarehouse.warehouseId.toString();
                }
            }
        }

        // The date field shows only when the session has company info.
        if (!UserSession.hasCompanyInfo) {
            if (dateEdit.getVisibility() == VISIBLE) {
                dateEdit.setVisibility(GONE);
            }
        } else {
            dateEdit.setVisibility(VISIBLE);
        }

        if (produceDate.equals("2000-01-01")) {
            produceDateView.setText("");
        } else {
            if (!produceDateView.getText().toString().equals(produceDate))
                produceDateView.setText(produceDate);
        }
        // Default day index 2 locks the date field.
        if (UserSession.getDefaultDayIndex() == 2) {
            //不允许修改
            dateEdit.setEnabled(false);
        } else {
            dateEdit.setEnabled(true);
        }
        String hrscrq = detailrow1.getString(detailrow1.table.getFieldIndex("hrscrq"));
        // An hrscrq of "2000-01-01" is replaced by the session sale date, both on screen and in
        // the row.
        if (hrscrq.equals("2000-01-01")) {
            String saleDateText = UserSession.getSaleDateText();
            dateEdit.setText(saleDateText);
            detailrow1.values[detailrow1.table.getFieldIndex("hrscrq")] = saleDateText;
        } else {
            dateEdit.setText(hrscrq);
        }
        String bigName = this.bigUnitName;
        String zoomName = this.midUnitName;
        String smallName = this.smallUnitName;

        // 大单位只在大单位名称不同于小单位情况下显示
        bigUnitNameView.setText(bigName);
        midUnitNameView.setText(zoomName);
        smallUnitView.setText(smallName);
        // INVISIBLE rather than GONE keeps the big-unit block's space when big and small units
        // share a name.
        bigUnitLayout.setVisibility(bigName.equals(smallName) ? INVISIBLE : VISIBLE);
        // 有中单位换算比率和名称时显示中单位
        if (smallPerMidRate.compareTo(BigDecimal.ZERO) > 0
                && !zoomName.equals("")) {
            conversionLayout.setVisibility(VISIBLE);
        } else {
            conversionLayout.setVisibility(GONE);
        }
        // Display unit choice: mode 2, or mode 1 with big-unit pricing enabled, gives big (0).
        // Mode 3 with a valid mid unit gives mid (1). Anything else shows the small unit, which is
        // unitMode 2 when a mid unit exists and 1 when it does not, matching the index order used
        // by showUnitDialog.
        int mode1 = this.mode;
        if ((mode1 == 1 && AppConfig.isBigPriceSales()) || mode1 == 2) {
            unitMode = 0;
            ValueHelper.setViewConcat("元/", bigName, unitView);
        } else if (mode1 == 3 && smallPerMidRate.compareTo(BigDecimal.ZERO) > 0
                && !"".equals(zoomName)) {
            unitMode = 1;
            ValueHelper.setViewConcat("元/", zoomName, unitView);
        } else {
            ValueHelper.setViewConcat("元/", smallName, unitView);
            if (smallPerMidRate.compareTo(BigDecimal.ZERO) > 0
                    && !zoomName.equals("")) {
                unitMode = 2;
            } else {
                unitMode = 1;
            }
        }
        this.row = detailrow1;
        this.rowIndex = oldRowIndex;
        // Quantities are read after row is set; the field setText calls that follow do not commit,
        // because the quantity fields are not focused by load.
        dslQuantity = detailrow1.getDecimal(detailrow1.table.getFieldIndex("dsl"), -1);
        zslQuantity = detailrow1.getDecimal(detailrow1.table.getFieldIndex("zsl"), -1);
        xslQuantity = detailrow1.getDecimal(detailrow1.table.getFieldIndex("xsl"), -1);
        dslEdit.setText(formatDecimal(this.dslQuantity));
        zslEdit.setText(formatDecimal(this.zslQuantity));
        xslEdit.setText(formatDecimal(this.xslQuantity));
        // 更新显示
        this.updateEditableFields();
        highlightQuantities(rowNumberView, row);
        // A fresh unlinked row in disabled mode takes the default sale type, and the code-2
        // reprice queued by setXSLX sets its price. Otherwise the stored sale type is applied but
        // the queued reprice is removed at once, so the stored xtdj, jgjb and price are kept and
        // message 5 only redisplays them.
        if (!this.enabled && null == detailrow1.getExtra("editrow")) {

            this.setXSLX(AppConfig.getDefaultPageSize());
        } else {
            this.setXSLX(detailrow1.getInt(detailrow1.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            saleTypeView.setText(saleType.name);
            saleTypeView.setVisibility(VISIBLE);
            this.xtdjPrice = detailrow1.getDecimal(detailrow1.table.getFieldIndex("xtdj"), -1);
            this.priceLevel = detailrow1.getInt(detailrow1.table.getFieldIndex("jgjb"));
            this.refreshPriceEnabled();
            uiHandler.sendEmptyMessage(5);
        }
        // The stock lookup runs on the application's single-thread executor with the row's
        // conversion rate and unit names; the zjhsbl value is passed as an int.
        UUID productId = this.getProduct().getDisplayId();
        Date producedate = DateUtils.parseDate(this.produceDate);

        BigDecimal roundToPlaces = detailrow1.getDecimal(detailrow1.table.getFieldIndex("ProductConvertRate"), -1);
        String bigRate = detailrow1.getString(detailrow1.table.getFieldIndex("ProductBigUnitName"));
        String zoomRate = detailrow1.getString(detailrow1.table.getFieldIndex("zjldw"));
        String smallRate = detailrow1.getString(detailrow1.table.getFieldIndex("ProductSmallUnitName"));
        int clientType = detailrow1.getInt(detailrow1.table.getFieldIndex("zjhsbl"));
        ProductStockTask task = new ProductStockTask(this, productId, producedate, roundToPlaces, bigRate, zoomRate, smallRate, clientType);
        CurrentApplication.singleThreadExecutor.execute(task);

        //申明要加载图片
        this.loadProductImage(detailrow1, productImageView);
        // Marks load as done so isLoaded reports true.
        this.loaded = true;
    }

    /**
     * The three arguments are the big, mid and small counts in that order. Example: 2 big at rate
     * 12 plus 3 small is 27 small units. A total above Integer.MAX_VALUE is rejected first, so the
     * later intValue comparison against stock stays in range.
     */
    public boolean checkQuantities(BigDecimal totalKg, BigDecimal zjhsbl, BigDecimal smallBigRate) {
        BigDecimal bigger = totalKg.multiply(smallPerBigRate);
        BigDecimal totalSmall = ValueHelper.sumDecimalProduct(zjhsbl, smallPerMidRate, bigger, smallBigRate);
        if (totalSmall.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return false;
        }

        // A zero unit price is refused unless the sale type's own factor is zero, which covers the
        // non-priced types set up by message 2.
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        } else if (totalKg.compareTo(BigDecimal.ZERO) > 0
                && NumberUtils.toDouble(totalKg.multiply(smallPerBigRate)) > 0) {
            UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
            return false;
        } else if (zjhsbl.compareTo(BigDecimal.ZERO) > 0) {
            if (smallPerMidRate.compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                return false;
            } else if (NumberUtils.toDouble(zjhsbl.multiply(smallPerMidRate)) > 0) {
                UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }
        //否则，检查库存

        //如果有冻结库存，检查冻结库存
        int currentStock;
        // Stock-checked order rows that are not new are compared with stock that includes their
        // old quantity; other rows use plain stock for the product, xslx and production date.
        if (SalesQueries.isOrderStockChecked(row.getUuid(row.table.getFieldIndex("ddzbid"))) && !row.getBoolean("isNew")) {
            UUID productId = this.getProduct().getDisplayId();
            int xslx = row.getInt(row.table.getFieldIndex("xslx"));
            Date produceDate = row.getDate(row.table.getFieldIndex("producedate"));
            int oldquantity = row.getInt(row.table.getFieldIndex("oldquantity"));
            currentStock = queryStock(productId, xslx, produceDate, true, oldquantity);
        } else {
            UUID productId = this.getProduct().getDisplayId();
            int xslx = row.getInt(row.table.getFieldIndex("xslx"));
            Date date = row.getDate(row.table.getFieldIndex("producedate"));
            currentStock = queryStock(productId, xslx, date, false, 0);
        }

        // The stock limit is skipped in salesman mode and for rows whose spsx is non-zero.
        if (currentStock < totalSmall.intValue() && !UserSession.isSalesmanMode) {
            if (row.getInt(row.table.getFieldIndex("spsx")) == 0) {
                UiHelper.showToast(row.getString(row.table.getFieldIndex("productName")) + "库存不足！");
                return false;
            }
        }
        return true;
    }

    /**
     * For xslx 1 the stock comes from the salesman warehouse while isDownloadBusy is set,
     * otherwise from the company warehouse. For xslx 4 it is always 0, with no query. Every other
     * value uses the company warehouse.
     */
    public static int queryStock(UUID productId, int xslx, Date producedate, boolean useFrozenStock, int oldQuantity) {
        UUID ckckid;

        switch (xslx) {
            case 1:
                if (UserSession.isDownloadBusy) {
                    ckckid = UserSession.salesmanId;
                } else {
                    ckckid = UserSession.companyId;
                }
                break;
            case 4:
                return 0;
            default:
                ckckid = UserSession.companyId;
                break;
        }
        // Company info selects the dated, per-production-date queries, and useFrozenStock selects
        // the variants that take oldQuantity into account; this gives four query paths in all.
        if (useFrozenStock) {
            if (UserSession.hasCompanyInfo) {
                return SalesQueries.getDatedStockWithFrozen(productId, ckckid, producedate, oldQuantity);
            } else {
                return SalesQueries.queryAvailableStock(productId, ckckid, oldQuantity);
            }
        } else {
            if (UserSession.hasCompanyInfo) {
                return SalesQueries.queryDailyStock(productId, ckckid, producedate);
            } else {
                return SalesQueries.getStockOnHand(productId, ckckid);
            }
        }
    }

    public boolean loaded;

    /**
     * Created and shown by applySalePrice; its price-list click handler dismisses it.
     */
    public AlertDialog priceDialog = null;

    /**
     * Consumes only ACTION_UP, hiding the system keyboard, showing the activity's input panel and
     * focusing the touched field; other actions return false so the view still handles them.
     * create attaches it to all five edit fields.
     */
    public OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            detailRow.hideSoftInput();
            detailRow.showInputPanel();
            v.requestFocus();
            return true;
        }
    };

    @Override
    public void bindItem(int position, Row item, boolean refreshing) {
        // The position is also stored in the row's "RowIndex" extra, and the displayed row number
        // is one-based.
        this.rowIndex = position;
        this.currentRow = item;

        item.extras.put("RowIndex", position);
        this.setProduct(new ProductInfo(item.getUuid(item.table.getFieldIndex("productId"))));
        item.getString(item.table.getFieldIndex("productName"));
        this.productModel = item.getString(item.table.getFieldIndex("ProductModel"));
        rowNumberView.setText(String.valueOf(rowIndex + 1));

        SpannableString spanStr;
        String strMain = "";
        // Delivery type 2201 shows the plain product name, 2202 adds "(主)" and 2203 adds "(子)";
        // any other type leaves the main text empty.
        if (this.getProduct().deliveryType == 2201) {
            strMain = this.getProduct().productName;
        }

        if (this.getProduct().deliveryType == 2202) {
            strMain = ValueHelper.appendTwoReturn(new StringBuilder(), this.getProduct().productName, "(主)");
        }
        if (this.getProduct().deliveryType == 2203) {

            strMain = ValueHelper.appendTwoReturn(new StringBuilder(), this.getProduct().productName, "(子)");
        }
        // The model follows a space, and both spans start at the end of the main text. Example:
        // "A(主)" has length 4, so for "A(主) M" the smaller, recoloured text covers " M".
        String fullText = ValueHelper.newBuilderPair(strMain, " ").append(productModel).toString();
        spanStr = new SpannableString(fullText);
        int mainLen = strMain.length();
        int typeLength = fullText.length();
        spanStr.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), mainLen, typeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanStr.setSpan(new RelativeSizeSpan(0.8f), mainLen, typeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        productNameView.setText(spanStr);

        if (this.getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (this.getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (this.getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }

        // During a refresh load is skipped and loaded is cleared, so isLoaded reports that the row
        // still needs a full load.
        if (!refreshing) {
            this.load();
        } else {
            loaded = false;
        }

    }

    public SaleRowEditor4(Context context, AttributeSet is, int ds) {
        super(context, is, ds);


        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        statusView.setText((String) msg.obj);
                        break;

                    case 11:
                        // An empty message hides messageView rather than showing a blank line.
                        String message = msg.obj.toString();
                        if (TextUtils.isEmpty(message)) {
                            messageView.setVisibility(GONE);
                            break;
                        }
                        messageView.setVisibility(VISIBLE);
                        messageView.setText(message);
                        break;
                    case 2: {
                        saleTypeView.setText(saleType.name);
                        saleTypeView.setVisibility(VISIBLE);
                        refreshPriceEnabled();
                        int saleTypeId = saleType.id;
                        // Reprices from the current sale type: the system price and level come
                        // from SalesQueries, and unitPrice is set to the system price times the
                        // sale type factor.
                        HashMap<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
                        xtdjPrice = (BigDecimal) map.get("price");
                        priceLevel = (Integer) map.get("jgjb");
                        unitPrice = xtdjPrice.multiply(saleType.price);
                        // Sale types 1202 to 1209, and any type with a zero factor, are priced at
                        // zero with level 6. For the others, when the session uses last sale
                        // prices and allows price changes, a non-zero "dj" from the first matching
                        // row replaces the base price with level 3. Example: system 10 with factor
                        // 0.9 gives 9; a last price of 8 gives 7.2.
                        if (saleTypeId != 1202 && saleTypeId != 1203 && saleTypeId != 1204 && saleTypeId != 1205
                                && saleTypeId != 1206 && saleTypeId != 1207 && saleTypeId != 1208 && saleTypeId != 1209
                                && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                            setXTDJ(xtdjPrice);
                            setXtdjJgjb(priceLevel);
                            BigDecimal lastPrice = BigDecimal.ZERO;
                            if (UserSession.useLastSalePrice && UserSession.isPrintEnabled) {
                                Table priceTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                                if (priceTable != null && priceTable.getRowCount() > 0) {
                                    Row priceRow = priceTable.getRow(0);
                                    lastPrice = priceRow.getDecimal(priceRow.table.getFieldIndex("dj"), -1);
                                }
                            }
                            if (lastPrice.compareTo(BigDecimal.ZERO) != 0) {
                                unitPrice = lastPrice.multiply(saleType.price);
                                priceLevel = 3;
                            }
                            // The computed price and level are also saved in sccjdj and sccjjgjb,
                            // apart from the editable price.
                            row.values[row.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
                            row.values[row.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel);
                        } else {
                            unitPrice = BigDecimal.ZERO;
                            priceLevel = 6;
                            setXTDJ(xtdjPrice);
                            setXtdjJgjb(6);
                        }
                        // The redisplay runs as a separate message 5, so the same step serves both
                        // a reprice and load's keep-the-stored-price path.
                        uiHandler.sendEmptyMessage(5);
                        break;
                    }

                    case 5: {
                        // Clearing focus first keeps onPriceEdited from treating the reformatted
                        // text as a manual price.
                        priceEdit.clearFocus();
                        priceEdit.setText(formatAmount(unitPrice, unitMode, smallPerBigRate, smallPerMidRate));
                        setPriceLevel(priceLevel);
                        BigDecimal xsdj = unitPrice;
                        // Amount is the total small-unit count times unitPrice, rounded HALF_UP to
                        // 2 places. Example: 1 big at rate 12 plus 3 small at 1.5 gives 22.50.
                        BigDecimal count = dslQuantity.multiply(smallPerBigRate).add(xslQuantity).add(zslQuantity.multiply(smallPerMidRate));
                        BigDecimal amount = xsdj.multiply(count).setScale(2, BigDecimal.ROUND_HALF_UP);

                        amountEdit.setText(formatDecimal(amount));
                        if (row != null) {
                            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                            row.values[row.table.getFieldIndex("amount")] = amount.toPlainString();

                        }
                        setEditRowValue(row);
                        refreshTotal();
                        break;
                    }

                    case 10: {
                        // The product id and the three barcode strings arrive in the message
                        // bundle and are looked up for the current customer.
                        Bundle data = msg.getData();
                        String productId = data.getString("productId");
                        String zjtm = data.getString("zjtm");
                        String zdwtm = data.getString("zdwtm");
                        String barcode = data.getString("barcode");
                        loadBarcodeText(ConvertUtils.toUuid(productId), zjtm, zdwtm, barcode, getKhda().id, uiHandler);
                        break;
                    }
                }
            }
        };

    }

    public static void applySalePrice(SaleRowEditor4 listItem, Row row) {
        // Choosing a price scheme needs price-change permission unless saleIndex is 1.
        if (!UserSession.isPrintEnabled && listItem.saleIndex != 1) {
            UiHelper.showMessage(listItem.detailRow, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }

        int saleTypeId = listItem.saleType.id;
        // Sale types 1202 to 1208 are always refused; 1209 is refused unless saleIndex is 1.
        if (saleTypeId == 1202 ||
                saleTypeId == 1203 ||
                saleTypeId == 1204 ||
                saleTypeId == 1205 ||
                saleTypeId == 1206 ||
                saleTypeId == 1207 ||
                saleTypeId == 1208 ||
                (saleTypeId == 1209 && listItem.saleIndex != 1)) {
            UiHelper.showMessage(listItem.detailRow, "非正常销售时，不能给产品指定单价。");
            return;
        }
        if (row == null || row.getBoolean("isReadOnly")) {
            return;
        }
        // A row whose smallPrice is not "更多..." is a concrete scheme: "--" in bigPrice means the
        // customer cannot use it, and any other value applies its price and jgjb directly.
        if (!ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
            if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                UiHelper.showMessage(listItem.detailRow, "客户不能使用此价格方案。");
                return;
            } else {
                listItem.applyUnitPrice(row.getDecimal(row.table.getFieldIndex("price"), -1), row.getInt(row.table.getFieldIndex("jgjb")));
                return;
            }
        }
        // The history list opens with list code 303 and level 3, or with 304 and level 10 when
        // saleIndex is 4; the chosen row's dj is applied with that level.
        int i, g;
        g = 3;
        i = 303;
        if (listItem.saleIndex == 4) {
            g = 10;
            i = 304;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(listItem.detailRow);
        ProductInfo product = new ProductInfo(listItem.getProduct().productId);
        Customer customer = Customer.findById(listItem.getKhda().id);
        PriceOption priceOption = new PriceOption();
        priceOption.id = UserSession.userId;
        PriceListView listView = HistoryPriceListView.create(listItem.detailRow, product, customer, priceOption, i);
        int finalG = g;
        listView.setOnPriceItemClickedListener(item -> {
            listItem.priceDialog.dismiss();
            if (item != null) {
                listItem.applyUnitPrice(item.getDecimal(item.table.getFieldIndex("dj"), -1), finalG);
            }
        });
        builder.setView(listView);
        listItem.priceDialog = builder.create();
        listItem.priceDialog.show();
        // The dialog window is sized to 300 by 400 dp after show.
        listItem.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
    }

    /**
     * price is per small unit. Level 3 prices are applied as given; any other level is first
     * multiplied by the sale type factor.
     */
    public final void applyUnitPrice(BigDecimal price, int priceLevel) {
        BigDecimal price1;
        BigDecimal displayPrice;
        // The displayed price is converted to the current unit. Example: price 2, factor 0.9,
        // level 5, big unit with rate 12 shows 21.60, while unitPrice is stored as 1.80000000 per
        // small unit.
        if (unitMode == 0) {
            price1 = price.multiply(smallPerBigRate);
            if (priceLevel != 3)
                price1 = price1.multiply(saleType.price);
            displayPrice = price1.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!this.midUnitName.equals("") && smallPerMidRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price1 = price.multiply(smallPerMidRate);
            if (priceLevel != 3) {
                displayPrice = price1.multiply(saleType.price);
            } else {
                displayPrice = price1.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            if (priceLevel == 3) {
                displayPrice = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                displayPrice = price.multiply(saleType.price).setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        ValueHelper.setEditStripped(displayPrice, priceEdit);

        unitPrice = (priceLevel != 3 ? price.multiply(saleType.price) : price).setScale(8, BigDecimal.ROUND_HALF_UP);
        // The row and totals are updated only when some quantity is positive, but the price level
        // is always applied at the end.
        if (xslQuantity.doubleValue() + dslQuantity.doubleValue() + zslQuantity.doubleValue() > 0) {
            BigDecimal smallUnitAmount = dslQuantity.multiply(smallPerBigRate).add(xslQuantity).add(zslQuantity.multiply(smallPerMidRate));
            BigDecimal totalAmount = unitPrice.multiply(smallUnitAmount).setScale(2, BigDecimal.ROUND_HALF_UP);

            amountEdit.setText(formatDecimal(totalAmount));

            row.setDecimal("Price", unitPrice);
            row.setDecimal("Amount", totalAmount);

            setEditRowValue(row);
            this.refreshTotal();
        }
        setPriceLevel(priceLevel);
    }

    public final void updateEditableFields() {
        // State 0 leaves all three quantity fields editable; states 1, 2 and 3 leave only the big,
        // mid or small field editable, matching getXSDWLX.
        dslEdit.setEnabled(this.state == 1 || this.state == 0);
        zslEdit.setEnabled(this.state == 2 || this.state == 0);
        xslEdit.setEnabled(this.state == 3 || this.state == 0);
    }

    public static SaleRowEditor4 create(Context context) {
        SaleProductItemView v = new SaleProductItemView(context, null, R.attr.list_item_upload_data);
        // onFinishInflate is called directly, before any child view field below is read.
        v.onFinishInflate();

        // The context must be a MainActivity. It registers the five edit fields as input targets
        // and becomes detailRow, which the touch listener and message dialogs use.
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(v.dslEdit);
        activity.attachInputField(v.xslEdit);
        activity.attachInputField(v.zslEdit);
        activity.attachInputField(v.priceEdit);
        activity.attachInputField(v.amountEdit);
        v.detailRow = activity;
        v.priceEdit.setOnTouchListener(v.touchListener);
        v.amountEdit.setOnTouchListener(v.touchListener);
        v.dslEdit.setOnTouchListener(v.touchListener);
        v.zslEdit.setOnTouchListener(v.touchListener);
        v.xslEdit.setOnTouchListener(v.touchListener);

        return v;
    }

}
