/*
 * Drives one editable sale line in a list. It binds a Row's product, unit names, conversion rates,
 * counts and prices into three quantity edits (big, middle and small unit), a price edit and an
 * amount edit. It writes user changes back into that row and into a linked "editrow" in the sale
 * table. Prices are held per smallest unit in unitPrice and shown scaled to the chosen display
 * unit, and totals are big*bigConvertRate + mid*midConvertRate + small. A main-looper Handler runs
 * the UI steps: message 2 recomputes the price after a sale type is chosen, 5 pushes price and
 * amount into the views and row, 10 re-checks price limits and 1 shows stock text. Background
 * executors compute stock text and accumulated quantities and post their results back through that
 * handler.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import org.androidannotations.api.BackgroundExecutor;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.sales.PriceOption;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.main.MainActivity;
import app.sale.fragment2.GiftSaleEditFragment;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * As a DelayBindRecyclerView.LazyItem, bindItem may skip the heavy bindRow work while scrolling;
 * isLoaded then reports false until load performs it.
 */
public class SaleRowView2 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    public final String logTag = SaleRowView2.class.getSimpleName();
    /**
     * Price level of the current unit price, mirrored into the row's jgjb by setPriceLevel. Levels
     * 1, 3 and 7 are the ones range-checked, 3 skips the sale-type ratio in setUnitPrice, 6 is set
     * for zero-priced sale types and 7 marks a manual edit.
     */
    public int priceLevel4;
    /**
     * Adapter position of the bound row; stays -1 until bindItem or bindRow runs.
     */
    public int rowIndex = -1;
    /**
     * A rate that is not above zero, or an empty middle unit name, makes bindRow hide the
     * middle-unit layout.
     */
    public BigDecimal midConvertRate; // 中单位换算率
    /**
     * Number of smallest units in one big unit. Counts and per-unit prices are multiplied by it,
     * e.g. 2 big units at rate 12 are 24 small units.
     */
    public BigDecimal bigConvertRate; // 大单位换算率
    /**
     * 0 shows prices per big unit, 1 per middle unit (or per small unit when there is no middle
     * unit), 2 per small unit when a middle unit exists. It equals the index picked in
     * showUnitDialog.
     */
    public int unitMode; // 记录销售时，UnitSpinner中选中的那一项。
    public BigDecimal listPrice; // 记录此产品的正常销售价，当销售价改变时，此值不变。
    /**
     * Last accepted counts per unit. saveSaleRow refreshes them, and the minus buttons and the
     * reverts in onBigQtyChanged and its siblings read them.
     */
    public BigDecimal bigQty;
    public BigDecimal midQty;
    public BigDecimal smallQty;
    /**
     * Price per smallest unit, which is what amounts multiply; the price edit shows it scaled by
     * the rate of the unit selected by unitMode.
     */
    public BigDecimal unitPrice;
    /**
     * saleType.price is a ratio applied to list prices; a zero ratio disables price editing and
     * makes the line sell at 0.
     */
    public SaleType saleType;
    public ProductInfo product;
    public UUID brandId;
    public String produceDate;
    public String bigUnitName;
    public String midUnitName;
    public String smallUnitName;
    public String productName;
    public String productModel;
    /**
     * Rows of the sale table that match this product and production date, refilled by the
     * background counting task when gwcShow is false.
     */
    public List<Row> matchedRows;
    // 指定批次标志，是否允许库存不足还可以销售（0：不允许批次外销售（库存不足不能销售），1：允许批次外销售）
    public int specFlag;
    // 代销欠货单标志
    public int consignType;
    /**
     * Filled by getXSLX on first use for the consignType current at that time; later consignType
     * changes do not reload it.
     */
    public Table saleTable; // 销售类型表格
    public TextView rowNumberView;
    public LinearLayout detailLayout;
    public TextView tagView;
    public TextView productNameView;
    public TextView errorView;
    public ImageView flagView;
    public TextView saleTypeView;
    public TextView priceLevelView;
    public TextView produceDateView;
    public TextView bigUnitView;
    public TextView midUnitView;
    public TextView stockInfoView;
    public TextView smallUnitView;
    public Button smallQtyPlus; // 数量加减
    public Button smallQtyMinus;
    public EditText smallQtyEdit;
    public Button bigQtyPlus; // 数量加减
    public Button bigQtyMinus;
    public EditText bigQtyEdit;
    public Button midQtyPlus; // 数量加减
    public Button midQtyMinus;
    public EditText midQtyEdit;
    public LinearLayout bigUnitLayout;
    public LinearLayout smallQtyLayout;
    public LinearLayout midUnitLayout;
    public TextView unitSpinnerView;
    public EditText priceEdit;
    public EditText amountEdit;
    public ImageView thumbView; // 产品缩略图
    public LinearLayout extraLayout;
    public LinearLayout infoLayout;
    public TextView hintView;
    public TextView subHintView;
    /**
     * Row last given to bindItem; bindRow copies it into the inherited currentRow, which all the
     * editing code writes to.
     */
    public Row rowData;
    /**
     * Set once bindRow has run for the current item; bindItem clears it while scrolling so that
     * load can bind later.
     */
    public boolean pendingRefresh;
    /**
     * Read from the row's SFXSNXGJG field in refreshPriceEnable: 1 always allows price edits, 2
     * never does, and any other value defers to UserSession.isPrintEnabled.
     */
    public int priceMode;
    /**
     * Bound to the main looper so background tasks can hand results to the views; the switch below
     * handles message codes 1, 2, 5 and 10.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Stock text produced on the single-thread executor started in bindRow.
                case 1:
                    stockInfoView.setText((String) msg.obj);
                    break;
                // Recalculates the price after setXSLX picked a sale type: it looks up the
                // customer's list price and level, applies the type ratio, then hands off to
                // message 5 for display. Example: list price 3.00 and ratio 0.8 give unitPrice
                // 2.40.
                case 2: {
                    saleTypeView.setText(saleType.name);
                    saleTypeView.setVisibility(View.VISIBLE);
                    refreshPriceEnable();
                    int typeId = saleType.id; // 产品销售类型
                    HashMap<String, Object> info = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
                    listPrice = (BigDecimal) info.get("price"); // 正常销售价格
                    priceLevel4 = (Integer) info.get("jgjb");
                    unitPrice = listPrice.multiply(saleType.price);
                    // Types 1202 to 1209, and any type with a zero ratio, take the else branch and
                    // are sold at price 0.
                    if (typeId != 1202 && typeId != 1203 && typeId != 1204 && typeId != 1205 && typeId != 1206
                            && typeId != 1207 && typeId != 1208 && typeId != 1209
                            && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                        setXTDJ(listPrice);
                        setXtdjJgjb(priceLevel4);
                        BigDecimal price = BigDecimal.ZERO;
                        // When the user may edit prices and has discount permission, a nonzero
                        // brand price (dj) replaces the list price as the base and the level
                        // becomes 3.
                        if (UserSession.isPriceEditable && UserSession.isDiscountAllowed()) {
                            Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                            if (table != null && table.getRowCount() > 0) {
                                Row r = table.getRow(0);
                                price = r.getDecimal(r.table.getFieldIndex("dj"), -1);
                            }
                        }
                        if (price.compareTo(BigDecimal.ZERO) != 0) {
                            unitPrice = price.multiply(saleType.price);
                            priceLevel4 = 3;
                        }
                        // The chosen price and level are both stored on the row, as sccjdj and
                        // sccjjgjb.
                        currentRow.values[currentRow.table.getFieldIndex("sccjdj")] = unitPrice.toPlainString();
                        currentRow.values[currentRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel4);
                    } else { // 赠品、费用品等非正常销售类型，单价为 0
                        unitPrice = BigDecimal.ZERO;
                        priceLevel4 = 6;
                        // The list price is still recorded as the reference price, although the
                        // line sells at zero.
                        setXTDJ(listPrice);
                        setXtdjJgjb(6);
                    }
                    // Display and row updates happen in message 5, so they also run when bindRow
                    // restores a saved row without going through this case.
                    handler.sendEmptyMessage(5);
                    break;
                }
                // Pushes unitPrice into the price edit in the current display unit and recomputes
                // the amount from the total smallest-unit count. Example: 2 big at rate 12, 1
                // middle at rate 6 and 3 small give 33 units; at 0.5 that is 16.50.
                case 5: {
                    // Focus is cleared first, so onUnitPriceEdited, which only acts while the
                    // price edit has focus, ignores this programmatic change.
                    priceEdit.clearFocus();
                    priceEdit.setText(multiplyAmount(unitPrice, unitMode, bigConvertRate, midConvertRate));
                    applyPriceLevel(SaleRowView2.this, priceLevel4);
                    BigDecimal quantity = bigQty.multiply(bigConvertRate).add(smallQty).add(midQty.multiply(midConvertRate));
                    BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                    amountEdit.setText(formatDecimal(amount));
                    // currentRow is null while bindRow or saveSaleRow rebinds, so the row writes
                    // are guarded.
                    if (currentRow != null) {
                        currentRow.values[currentRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        currentRow.values[currentRow.table.getFieldIndex("amount")] = amount.toPlainString();
                        currentRow.values[currentRow.table.getFieldIndex("jf")] = calcPoints(amount, quantity).toPlainString();
                    }
                    setEditRowValue(currentRow);
                    sendUpdateBroadcast();
                    // The sale record is synced only when some quantity has been entered.
                    if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                        syncEditRow();
                    }
                    break;
                }
                // Posted by reloadPrice; checks the row price against its limits.
                case 10:
                    checkPriceRange(SaleRowView2.this);
                    break;
            }
        }
    };
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            feedback.exitSearchMode();
            feedback.enterSearchMode();
            v.requestFocus();
            return true;
        }
        return false;
    };
    /**
     * Dialog for the history price list. Its item listener dismisses it, so it must be assigned
     * before the dialog is shown.
     */
    public AlertDialog priceDialog = null;

    {
        // Defaults for a view not yet bound; the BigDecimal fields start at zero so arithmetic
        // before bindRow has values to work with.
        midConvertRate = BigDecimal.ZERO;
        bigConvertRate = BigDecimal.ZERO;
        unitMode = 0; // 大单位
        listPrice = BigDecimal.ZERO;
        bigQty = BigDecimal.ZERO;
        midQty = BigDecimal.ZERO;
        smallQty = BigDecimal.ZERO;
        unitPrice = BigDecimal.ZERO;
        saleType = null;
        product = null;
        brandId = GuidHelper.emptyGuid();
        // Sentinel for "no production date"; bindRow clears the date label when it sees this
        // value.
        produceDate = "2000-01-01";
        bigUnitName = "";
        midUnitName = "";
        smallUnitName = "";
        productName = "";
        productModel = "";
        matchedRows = new ArrayList<>();
        specFlag = 0;
        consignType = 1;
        saleTable = null;
        pendingRefresh = false;
        priceMode = 0;
    }

    public SaleRowView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 检查单价范围
     */
    public static void checkPriceRange(SaleRowView2 view) {
        // Compares the row's per-smallest-unit Price with limits, and only for levels 1, 3 and 7.
        // The first violated limit shows a warning and returns; if none is violated, any old error
        // is hidden.
        if (view.currentRow == null) {
            return;
        }
        BigDecimal price = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("Price"), -1);
        // Rows with consignType 1 and specFlag 0 use the clzdsj/clzgsj limits. Example: Price
        // 2.00, clzdsj 2.50 and level 7 warn with 2.50 and code 0.
        if (view.consignType == 1 && view.specFlag == 0) {
            BigDecimal zgsj = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("clzgsj"), -1);
            BigDecimal zdsj = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("clzdsj"), -1);
            if (price.compareTo(zdsj) < 0 &&
                    (view.priceLevel4 == 1 || view.priceLevel4 == 3 || view.priceLevel4 == 7)) {
                view.setUnitPriceWarning(zdsj, 0);
                return;
            } else if (zgsj.doubleValue() > 0 && price.compareTo(zgsj) > 0
                    && (view.priceLevel4 == 1 || view.priceLevel4 == 3 || view.priceLevel4 == 7)) {
                // A maximum of zero or less counts as having no upper limit.
                view.setUnitPriceWarning(zgsj, 1);
                return;
            }
        }
        // consignType 0 or 3 use the zdsj/zgsj limits, and only when the user has discount
        // permission.
        if ((view.consignType == 0 || view.consignType == 3)
                && UserSession.isDiscountAllowed() && view.specFlag == 0) {
            BigDecimal zdsj = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("zdsj"), -1); // 最低限价
            BigDecimal zgsj = view.currentRow.getDecimal(view.currentRow.table.getFieldIndex("zgsj"), -1);
            if (price.compareTo(zdsj) < 0 &&
                    (view.priceLevel4 == 1 || view.priceLevel4 == 3 || view.priceLevel4 == 7)) {
                view.setUnitPriceWarning(zdsj, 0);
                return;
            } else if (zgsj.doubleValue() > 0 && price.compareTo(zgsj) > 0
                    && (view.priceLevel4 == 1 || view.priceLevel4 == 3 || view.priceLevel4 == 7)) {
                view.setUnitPriceWarning(zgsj, 1);
                return;
            }
        }

        view.hideError();  // 隐藏错误提示
    }

    /**
     * Static forwarder to setPriceLevel, which clamps and stores the level.
     */
    public static void applyPriceLevel(SaleRowView2 view, int priceLevel) {
        view.setPriceLevel(priceLevel);
    }

    /**
     * Static forwarder to selectPriceScheme.
     */
    public static void applyPriceScheme(SaleRowView2 view, Row currentRow) {
        view.selectPriceScheme(currentRow);
    }

    /**
     * Resolves priceMode: 1 allows price edits, 2 blocks them, and other values follow
     * UserSession.isPrintEnabled.
     */
    private boolean getAllowModifyPrice() {
        switch (priceMode) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return UserSession.isPrintEnabled;
        }
    }

    /**
     * Price info for the current customer and product; bindEmptyRow reads its "price" and "jgjb"
     * entries.
     */
    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * 设置价格级别，并同步到当前行
     *
     * @param jgjb 价格级别，小于 1 时按 1 处理
     */
    private void setPriceLevel(int jgjb) {
        // Levels below 1 are stored as 1, so 0 and negative values show as level 1.
        if (jgjb < 1) {
            jgjb = 1;
        }
        priceLevel4 = jgjb;
        String newText = AppConfig.getPrinterName(jgjb);
        // The label is only reset when its text differs, avoiding redundant setText calls.
        if (!newText.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(newText);
        }
        // The row is only touched when its jgjb differs, and setEditRowValue then copies it so
        // broadcasts carry the same level.
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != jgjb) {
            currentRow.setInt("jgjb", jgjb);
            setEditRowValue(currentRow); // 为确保广播内容也一致
        }
    }

    /**
     * Picks sale type typeId from the cached type table and falls back to the first row when the
     * id is absent. It stores the type on the row and queues message 2 to recalculate the price.
     */
    private void setXSLX(int typeId) {
        // No sale types at all: a placeholder type with ratio 0 is set and no price recalculation
        // is queued.
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) { // 当提示还没显示时提示，防止使用滚动时提示过多
                UiHelper.showMessage(feedback, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        // Only the first row whose id matches is used.
        ArrayList<Row> rows = (ArrayList) getXSLX().findRows("id", Integer.valueOf(typeId));
        BigDecimal price;
        String name;
        if (rows.size() > 0) {
            Row typeRow = rows.get(0);
            price = typeRow.getDecimal(typeRow.table.getFieldIndex("jgb"), -1);
            Row nameRow = rows.get(0);
            name = nameRow.getString(nameRow.table.getFieldIndex("mc"));
        } else { // 没有找到预设的销售类型，使用列表中的第一项
            // typeId is replaced here so the row is stamped with the type actually used.
            Row first = getXSLX().getRow(0);
            typeId = first.getInt(first.table.getFieldIndex("id"));
            price = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
            name = first.getString(first.table.getFieldIndex("mc"));
        }
        saleType = new SaleType(typeId, name, price);
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != typeId) {
            currentRow.setInt("saleType", typeId);
        }
        // Removing any pending message 2 first collapses repeated calls into one recalculation.
        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * Handles the six plus and minus buttons. Each computes the new count from its edit's text,
     * validates or clamps it, writes the text and saves the line.
     */
    public void onQtyClick(View view) {
        // Reads the current text of all three edits, so validation of a plus click checks the
        // whole combination with only one count bumped.
        BigDecimal bigQty = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQty = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal smallQty = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        if (view.getId() == bigQtyPlus.getId()) {
            // Plus is allowed when this unit's edit is enabled or the inherited enabled flag is
            // false; otherwise the msg_ddw toast is shown.
            if (bigQtyEdit.isEnabled() || !enabled) {
                // Focus is cleared before setText so the focus checks in onBigQtyChanged skip
                // validation and saving; saving then happens once, through saveSaleRow below.
                bigQtyEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditDecimal(bigQtyEdit); // 获取当前编辑框中的值
                value = value.add(BigDecimal.ONE); // 加一
                // The new count is only written when validateQuantities accepts it; the stock,
                // price or size rules can reject it.
                if (validateQuantities(value, midQty, smallQty)) {
                    bigQtyEdit.setText(formatDecimal(value));
                    UiHelper.focusEditText(bigQtyEdit, false);
                    saveSaleRow();
                }
                // newShopClick is notified after every permitted plus click, even when validation
                // rejected the new count.
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (view.getId() == bigQtyMinus.getId()) {
            // Minus does nothing when the last saved big count is zero, whatever the edit
            // currently shows.
            if (this.bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            bigQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(bigQtyEdit); // 获取当前编辑框中的值
            value = value.subtract(BigDecimal.ONE); // 减一
            // Counts are clamped at zero, so 0.5 minus 1 becomes 0.
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                value = BigDecimal.ZERO;
            }
            bigQtyEdit.setText(formatDecimal(value));
            UiHelper.focusEditText(bigQtyEdit, false);
            saveSaleRow();
        } else if (view.getId() == midQtyPlus.getId()) {
            if (midQtyEdit.isEnabled() || !enabled) {
                midQtyEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditDecimal(midQtyEdit);
                value = value.add(BigDecimal.ONE);
                if (validateQuantities(bigQty, value, smallQty)) {
                    midQtyEdit.setText(formatDecimal(value));
                    UiHelper.focusEditText(midQtyEdit, false);
                    saveSaleRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (view.getId() == midQtyMinus.getId()) {
            if (this.midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            midQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(midQtyEdit);
            value = value.subtract(BigDecimal.ONE);
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                value = BigDecimal.ZERO; // 输入负数时为 0
            }
            midQtyEdit.setText(formatDecimal(value));
            UiHelper.focusEditText(midQtyEdit, false);
            saveSaleRow();
        } else if (view.getId() == smallQtyPlus.getId()) {
            if (smallQtyEdit.isEnabled() || !enabled) {
                smallQtyEdit.clearFocus();
                BigDecimal value = ValueHelper.parseEditDecimal(smallQtyEdit);
                value = value.add(BigDecimal.ONE);
                if (validateQuantities(bigQty, midQty, value)) {
                    smallQtyEdit.setText(formatDecimal(value));
                    UiHelper.focusEditText(smallQtyEdit, false);
                    saveSaleRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (view.getId() == smallQtyMinus.getId()) {
            if (this.smallQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            smallQtyEdit.clearFocus();
            BigDecimal value = ValueHelper.parseEditDecimal(smallQtyEdit);
            value = value.subtract(BigDecimal.ONE);
            if (value.compareTo(BigDecimal.ZERO) < 0) {
                value = BigDecimal.ZERO;
            }
            smallQtyEdit.setText(formatDecimal(value));
            UiHelper.focusEditText(smallQtyEdit, false);
            saveSaleRow();
        }
    }

    /**
     * 选择价格方案
     */
    public final void selectPriceScheme(final Row rowData) {
        // 没有修改单价的权限，且不是代销入库单
        if (!UserSession.isDiscountAllowed() && consignType != 1) {
            // Blocked when the user cannot change prices, unless consignType is 1.
            UiHelper.showMessage(feedback, "没有修改单价的权限，不能选择指定价格方案。");
        }
        // 非常规销售，不给设置指定价格
        else if (saleType.id == 1202 || saleType.id == 1203 || saleType.id == 1204
                || saleType.id == 1205 || saleType.id == 1206 || saleType.id == 1207
                || saleType.id == 1208 || saleType.id == 1209 && consignType != 1) {
            // Reached for ids 1202 to 1208 whatever the consignType, and for 1209 only when
            // consignType is not 1, because && binds tighter than || in the condition above.
            UiHelper.showMessage(feedback, "非正常销售时，不能给产品指定单价。");
        } else {
            // A null or read-only scheme row is ignored.
            if (rowData == null) {
                return;
            }
            if (rowData.getBoolean("isReadOnly")) {
                return;
            }
            // 更多
            if (ValueHelper.fieldEquals(rowData.table, "smallPrice", rowData, "更多...")) {
                // The 更多... entry opens the history price list. Picking a price applies it with
                // level 3 under code 303, or with level 10 under code 304 when consignType is 4.
                int priceLevel4 = 3;
                int saleType = 303;
                if (consignType == 4) {
                    priceLevel4 = 10;
                    saleType = 304;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(feedback);
                PriceOption option = new PriceOption();
                option.id = UserSession.userId;
                PriceListView priceListView = HistoryPriceListView.create(feedback, getProduct(), getKhda(), option, saleType);
                int finalPriceLevel4 = priceLevel4;
                priceListView.setOnPriceItemClickedListener(priceRow -> {
                    // The dialog closes on any item click, even when no price row is passed.
                    priceDialog.dismiss();
                    if (priceRow != null) {
                        BigDecimal price = priceRow.getDecimal(priceRow.table.getFieldIndex("dj"), -1);
                        setUnitPrice(price, finalPriceLevel4);
                        StringBuilder sb = new StringBuilder();
                        sb.append("调用更多单价，选择历史价。 ");
                        sb.append(productName);
                        sb.append("，");
                        ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：", price, "，价格级别：");
                        ValueHelper.appendLevel(sb, finalPriceLevel4, "修改单价");
                    }
                });
                builder.setView(priceListView);
                priceDialog = builder.create();
                priceDialog.show();
                // The size, 300 by 400 dp, is applied after show.
                priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
                return;
            }
            // A -- big price marks a scheme the customer cannot use. Levels 2 and 4 get an
            // explanation, and in every case nothing is applied.
            if (ValueHelper.fieldEquals(rowData.table, "bigPrice", rowData, "--")) {
                int priceLevel = rowData.getInt(rowData.table.getFieldIndex("jgjb"));
                if (priceLevel == 2) {
                    UiHelper.showMessage(feedback, "客户不能使用此价格方案。");
                } else if (priceLevel == 4) {
                    UiHelper.showMessage(feedback, "客户不能使用此特价方案。");
                }
                return;
            }
            // 设置价格级别、单价等其它信息
            BigDecimal price = rowData.getDecimal(rowData.table.getFieldIndex("price"), -1);
            // A normal scheme applies its price and level through setUnitPrice, which also applies
            // the sale-type ratio unless the level is 3.
            int priceLevel = rowData.getInt(rowData.table.getFieldIndex("jgjb"));
            setUnitPrice(price, priceLevel);
            StringBuilder sb = ValueHelper.newBuilder("从价格方案中选择单价。 ");
            sb.append(productName);
            sb.append("，");
            ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：", price, "，价格级别：");
            ValueHelper.appendLevel(sb, priceLevel, "修改单价");
        }

    }

    /**
     * 清空行数据，恢复默认销售类型和价格
     */
    public final void bindEmptyRow(Row row) {
        // Resets a row to sale type 1201 with empty counts and amount, rowid 0, and the default
        // list price and level from getJgMap stored as both price and xtdj.
        Map<String, Object> priceInfoMap = getJgMap();
        int priceLevel = (Integer) priceInfoMap.get("jgjb");
        BigDecimal price = (BigDecimal) priceInfoMap.get("price");
        row.setInt("saleType", 1201); // 销售类型
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        // rowid 0 marks the row as unsaved; bindRow stamps the stock id on such rows.
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.values[row.table.getFieldIndex("XSDWLX")] = "";
        row.setInt("jgjb", priceLevel);
        row.setDecimal("price", price);
        row.setDecimal("xtdj", price);
    }

    /**
     * Enables the price and amount edits. A zero sale-type ratio always disables them, order sale
     * type 1 follows discount permission, and otherwise the row's SFXSNXGJG value decides through
     * getAllowModifyPrice.
     */
    public final void refreshPriceEnable() {
        boolean enabled;
        if (saleType != null && saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            enabled = false;
        } else if (getOrderSaleType() == 1) {
            enabled = UserSession.isDiscountAllowed();
        } else {
            // priceMode is re-read from the row on each call so getAllowModifyPrice uses the
            // current row's setting.
            priceMode = currentRow.getInt(currentRow.table.getFieldIndex("SFXSNXGJG"));
            enabled = getAllowModifyPrice();
        }
        setDJEnable(enabled);
    }

    /**
     * Works out which unit the user is entering: 1 when the big edit is above zero, else 2 for the
     * middle edit, else 3 for the small edit, else 0. It is 0 whenever the inherited enabled flag
     * is false, and the small edit is parsed as an int.
     */
    private int getXSDWLX() {
        int type = 0;
        if (enabled) {
            if (ValueHelper.parseEditDouble(bigQtyEdit) > 0.0) {
                type = 1;
            } else if (ValueHelper.parseEditDouble(midQtyEdit) > 0.0) {
                type = 2;
            } else if (ValueHelper.parseEditInt(smallQtyEdit) > 0) {
                type = 3;
            }
        }
        return type;
    }

    private Table getXSLX() {
        // Loaded on first access only.
        if (saleTable == null) {
            saleTable = querySaleTable(consignType);
        }
        return saleTable;
    }

    /**
     * Price and amount are toggled together because editing either one changes the unit price.
     */
    private void setDJEnable(boolean enable) {
        priceEdit.setEnabled(enable);
        amountEdit.setEnabled(enable);
    }

    @Override
    public void load() {
        // Performs the bindRow call that bindItem skipped while scrolling.
        bindRow(rowData, rowIndex);
        pendingRefresh = true;
    }

    public final void showError(String error) {
        errorView.setVisibility(View.VISIBLE);
        // A non-null error makes the TextView show its error marker next to the message.
        errorView.setError("");
        errorView.setText(error);
    }

    /**
     * @param price 超出范围时的限价
     * @param priceLevel 0：低于最低价，其它：高于最高价
     */
    public void setUnitPriceWarning(BigDecimal price, int priceLevel) {
        // Formats the limit in the current display unit and shows it. The limit is per smallest
        // unit, so it is multiplied by the big or middle rate for unitMode 0 or 1.
        StringBuilder builder = new StringBuilder();
        String unitName;
        switch (unitMode) {
            // Mode 1 without a middle rate means small units, so the limit is shown unscaled with
            // the small unit name.
            case 1:
                if (midConvertRate.compareTo(BigDecimal.ZERO) > 0) {
                    ValueHelper.appendMultiplied(price, midConvertRate, 2, 4, builder);
                    builder.append("/");
                    unitName = midUnitName;
                } else {
                    ValueHelper.appendDecimal(price, builder, "/");
                    unitName = smallUnitName;
                }
                break;
            case 2:
                ValueHelper.appendDecimal(price, builder, "/");
                unitName = smallUnitName;
                break;
            case 0:
            default:
                ValueHelper.appendMultiplied(price, bigConvertRate, 2, 4, builder);
                builder.append("/");
                unitName = bigUnitName;
                break;
        }
        String priceText = builder.append(unitName).toString();
        StringBuilder message = new StringBuilder();
        // Code 0 is the lower limit. The firm wording ending in 请调整 is used when the permission
        // check fails or consignType is 1; otherwise the text is only a hint.
        if (priceLevel == 0) {
            if (!UserSession.isSaleAllowed() || consignType == 1) {
                ValueHelper.appendThree(message, "低于最低价(", priceText, ")，请调整");
            } else {
                ValueHelper.appendThree(message, "提示！产品最低售价(", priceText, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed() || consignType == 1) {
                ValueHelper.appendThree(message, "高于最高价(", priceText, ")，请调整");
            } else {
                ValueHelper.appendThree(message, "提示！产品最高售价(", priceText, ")");
            }
        }
        showError(message.toString());
    }

    @Override
    public boolean isLoaded() {
        // True once bindRow has run for the current item.
        return pendingRefresh;
    }

    @Override
    public void init2() {
        // Copies consignType into the inherited orderSaleType.
        orderSaleType = consignType;
    }

    public void onUnitPriceEdited() { // 用户自己修改单价，选用第7种价格级别
        // Converts the typed price back to a per-smallest-unit price and stores it with level 7.
        // When any quantity is entered, it also recomputes amount and points and syncs the record.
        if (currentRow == null) {
            return;
        }
        // Only user typing counts; text set by code runs without focus and is ignored.
        if (!priceEdit.hasFocus()) {
            return;
        }
        BigDecimal price = ValueHelper.parseEditDecimal(priceEdit);
        // Example: 30 typed per big unit at rate 12 becomes 2.50000000 per small unit. In
        // small-unit mode the value is kept unchanged.
        if (unitMode == 0) {
            price = price.divide(bigConvertRate, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midConvertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price = price.divide(midConvertRate, 8, RoundingMode.HALF_UP);
        }
        priceLevel4 = 7;
        unitPrice = price;
        currentRow.setDecimal("Price", price);
        setPriceLevel(priceLevel4);
        StringBuilder sb = ValueHelper.newBuilder("手动修改单价。 ");
        sb.append(productName);
        sb.append("，");
        ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：", price, "，价格级别：");
        ValueHelper.appendLevel(sb, priceLevel4, "修改单价");
        double qBigQty = bigQty.doubleValue(); // 大数量
        double qSmallQty = smallQty.doubleValue(); // 小数量
        double qZQty = midQty.doubleValue();    // 中数量
        // Amount is only recomputed when at least one count is positive.
        if (qBigQty + qSmallQty + qZQty > 0) {
            // 总数 = 大*大换算率 + 小 + 中*中单位换算率
            BigDecimal quantity = bigQty.multiply(bigConvertRate).add(smallQty).add(midQty.multiply(midConvertRate));
            BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            currentRow.setDecimal("Amount", amount);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = calcPoints(amount, quantity).toPlainString();
            setEditRowValue(currentRow); // 为确保广播内容也一致
            sendUpdateBroadcast();
            syncEditRow();
        }
        notifyPriceChanged();
    }

    public void onAmountEdited() {
        // Derives the unit price from a typed amount: price = amount / total smallest units, at 8
        // decimals, with level 7.
        if (currentRow == null) {
            return;
        }
        // Only user typing in the amount edit counts.
        if (!amountEdit.hasFocus()) {
            return;
        }
        double quantityBig = bigQty.doubleValue();
        double quantitySmall = smallQty.doubleValue();
        double quantityZ = midQty.doubleValue();
        if (quantityBig + quantitySmall + quantityZ > 0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
            BigDecimal quantity = bigQty.multiply(bigConvertRate).add(midQty.multiply(midConvertRate)).add(smallQty);
            // Example: amount 99 over 33 units gives 3.00000000, which the price edit then shows
            // scaled to the display unit.
            BigDecimal price = amount.divide(quantity, 8, BigDecimal.ROUND_HALF_UP);
            priceLevel4 = 7;
            StringBuilder sb = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            sb.append(productName);
            sb.append("，");
            ValueHelper.appendDecimalPart(sb, productModel, "，修改单价为：", price, "，价格级别：");
            ValueHelper.appendLevel(sb, priceLevel4, "修改单价");
            unitPrice = price;
            priceEdit.setText(multiplyAmount(price, unitMode, bigConvertRate, midConvertRate));
            currentRow.setDecimal("Amount", amount);
            currentRow.setDecimal("price", unitPrice);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = calcPoints(amount, quantity).toPlainString();
            setPriceLevel(priceLevel4);
            setEditRowValue(currentRow); // 为确保广播内容也一致
            sendUpdateBroadcast();
            notifyPriceChanged();
            syncEditRow();
        }
    }

    @Override
    public void bindItem(int position, Row data, boolean scrolling) {
        // The cheap part of binding: product identity, name, tag and title styling always run,
        // while the row detail work in bindRow is skipped while scrolling.
        rowIndex = position;
        this.rowData = data;
        // RowIndex is kept in the row's extras so that showProductDetail can read it back.
        data.extras.put("RowIndex", rowIndex);
        this.setProduct(new ProductInfo(rowData.getUuid(rowData.table.getFieldIndex("productId"))));
        productName = rowData.getString(rowData.table.getFieldIndex("productName"));
        productModel = rowData.getString(rowData.table.getFieldIndex("ProductModel"));
        detailLayout.setVisibility(View.GONE);
        setRowNumber(rowData.table.indexOfRow(rowData));
        tagView.setVisibility(rowData.getBoolean("lsxs") ? View.VISIBLE : View.GONE); // 临时销售产品
        String prefix;
        // Delivery types 2201, 2202 and 2203 prefix the title with the product name, the latter
        // two tagged (主) and (子); other types get no prefix.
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
        String suffix = ValueHelper.newBuilderPair(prefix, " ").append(productModel).toString();
        SpannableString ss = new SpannableString(suffix);
        // The text after the prefix, which holds the separator and model, is drawn in a secondary
        // color at 80% size.
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), prefix.length(), suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), prefix.length(), suffix.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(ss);
        // The title color follows the same delivery types; other types keep the current color.
        if (getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        hideError();

        // While scrolling, pendingRefresh stays false so isLoaded reports the row as not yet
        // bound.
        if (!scrolling) {
            bindRow(rowData, rowIndex);
            pendingRefresh = true;
        } else {
            pendingRefresh = false;
        }
    }

    public final void bindRow(Row currentRow, int rowIndex) {
        // currentRow is null during binding, so the quantity and price change handlers, which
        // return on null, ignore the setText calls below; it is set again once the views are
        // filled.
        this.currentRow = null;
        if (product.pendingReview) {
            flagView.setVisibility(View.VISIBLE);
        } else {
            flagView.setVisibility(View.GONE);
        }
        brandId = currentRow.getUuid(currentRow.table.getFieldIndex("BrandId"));
        produceDate = currentRow.getString(currentRow.table.getFieldIndex("ProduceDate"));
        bigUnitName = currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = currentRow.getString(currentRow.table.getFieldIndex("ZJLDW"));
        smallUnitName = currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName"));
        midConvertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("zjhsbl"), -1);
        bigConvertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        // unitType is the row's default sale unit (mrxsdw). The inherited priceLevel here holds
        // the entry unit (xsdwlx) that updateQtyEnabled uses, not a price level.
        unitType = currentRow.getInt(currentRow.table.getFieldIndex("mrxsdw"));
        priceLevel = currentRow.getInt(currentRow.table.getFieldIndex("xsdwlx"));
        // specFlag 0 keeps the price keyboard non-negative; other values also allow a minus sign.
        specFlag = currentRow.getInt(currentRow.table.getFieldIndex("spsx"));
        // 8194：数字+小数；12290：数字+小数+负号
        priceEdit.setInputType(specFlag == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Stored row prices are per smallest unit, like unitPrice.
        unitPrice = currentRow.getDecimal(currentRow.table.getFieldIndex("Price"), -1);
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateView.getText().equals("")) {
                produceDateView.setText("");
            }
        } else if (!produceDateView.getText().equals(produceDate)) {
            produceDateView.setText(produceDate);
        }
        bigUnitView.setText(bigUnitName);
        midUnitView.setText(midUnitName);
        smallUnitView.setText(smallUnitName);
        // When the big and small unit names match, the big-unit block is hidden but keeps its
        // space (INVISIBLE).
        if (!bigUnitName.equals(smallUnitName)) {
            bigUnitLayout.setVisibility(View.VISIBLE);
        } else {
            bigUnitLayout.setVisibility(View.INVISIBLE);
        }
        if (midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) {
            midUnitLayout.setVisibility(View.VISIBLE);
        } else {
            midUnitLayout.setVisibility(View.GONE);
        }
        // 默认销售单位
        if (unitType == 1 && AppConfig.isBigPriceSales() || unitType == 2) { // 大单位销售
            ValueHelper.appendViewConcat("元/", bigUnitName, unitSpinnerView);
            unitMode = 0;
        } else if (unitType == 3 && midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midUnitName)) { // 中单位销售
            ValueHelper.appendViewConcat("元/", midUnitName, unitSpinnerView);
            unitMode = 1;
        } else {
            ValueHelper.appendViewConcat("元/", smallUnitName, unitSpinnerView);
            // Small-unit display uses mode 2 when a middle unit exists and mode 1 otherwise, so
            // the mode equals the unit's position in showUnitDialog.
            unitMode = (midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) ? 2 : 1;
        }
        bigQty = currentRow.getDecimal(currentRow.table.getFieldIndex("dsl"), -1);
        midQty = currentRow.getDecimal(currentRow.table.getFieldIndex("zsl"), -1);
        smallQty = currentRow.getDecimal(currentRow.table.getFieldIndex("xsl"), -1);
        bigQtyEdit.setText(formatDecimal(bigQty));
        midQtyEdit.setText(formatDecimal(midQty));
        smallQtyEdit.setText(formatDecimal(smallQty));
        // Enables only the edit of the saved entry unit, or all three when none was saved.
        updateQtyEnabled();
        highlightStock(rowNumberView, currentRow);
        // A rowid of 0 marks a line not yet saved; it gets the current stock id and keeps its
        // production date in dyyscrq.
        if (currentRow.getInt(currentRow.table.getFieldIndex("rowid")) == 0) {
            currentRow.setValue("ckckid", getStockID());
            // 保存生产日期
            Object oldDate = currentRow.getValue(currentRow.table.getFieldIndex("producedate"));
            currentRow.setValue(currentRow.table.getFieldIndex("dyyscrq"), oldDate);
        }
        this.currentRow = currentRow;
        this.rowIndex = rowIndex;
        // A fresh line, not in cart view (gwcShow) and without an editrow, gets the default sale
        // type and a full recalculation through message 2.
        if (!gwcShow && currentRow.getExtra("editrow") == null) {
            setXSLX(AppConfig.getCopyCount());
        } else {
            // 读取被保存的销售类型
            setXSLX(currentRow.getInt(currentRow.table.getFieldIndex("saleType")));
            // A saved line keeps its stored prices. The message 2 queued by setXSLX is still
            // pending on the main thread, so removing it here stops it from running, and the
            // stored xtdj and jgjb are restored instead.
            handler.removeMessages(2);
            saleTypeView.setText(saleType.name);
            saleTypeView.setVisibility(View.VISIBLE);
            listPrice = currentRow.getDecimal(currentRow.table.getFieldIndex("xtdj"), -1);
            int level = currentRow.getInt(currentRow.table.getFieldIndex("jgjb"));
            priceLevel4 = level;
            // Only levels 1, 3 and 7 are range-checked, so only they re-check the limits.
            if (level == 1 || level == 3 || level == 7) {
                reloadPrice();
            }
            refreshPriceEnable();
            // Message 5 redisplays the restored unitPrice and the amount.
            handler.sendEmptyMessage(5);
        }
        // 显示库存
        UUID productId = getProduct().getDisplayId();
        // These values are read on the main thread before the task starts, so the background
        // thread works on its own copies.
        Date date = DateUtils.parseDate(produceDate);
        BigDecimal convertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        String unitNameBig = currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName"));
        String unitNameMid = currentRow.getString(currentRow.table.getFieldIndex("zjldw"));
        String unitNameSmall = currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName"));
        int convertRateMid = currentRow.getInt(currentRow.table.getFieldIndex("zjhsbl"));
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String quantityStr = stockTextOnDate(stockId, productId, date, convertRate, unitNameBig, unitNameMid, unitNameSmall, convertRateMid);
            // The stock text is handed back to the main thread as message 1.
            handler.sendMessage(handler.obtainMessage(1, quantityStr));
        });
        // 统计单据中同一产品的累计数量
        matchedRows.clear();
        // Sums Quantity over sale-table rows with the same product and production date and empty
        // PromotionID and fhjhid. In cart view the sale type must also match; otherwise matches
        // are collected into matchedRows. The result, or an empty string when the sum is 0, is
        // posted as message 7.
        CurrentApplication.threadPool.execute(() -> {
            // A big rate that is zero as an int only logs and skips the count.
            if (bigConvertRate.intValue() == 0) {
                ValueHelper.appendAndLog(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            Table table = getSaleTable();
            if (table == null) return;
            int count = 0;
            if (gwcShow) {
                for (Row r : table.rows) {
                    if (r.getUuid(r.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && r.getString(r.table.getFieldIndex("ProduceDate")).equals(produceDate)
                            && r.getInt(r.table.getFieldIndex("saleType")) == saleType.id
                            && r.getUuid(r.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()) &&
                            r.getUuid(r.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        count = ValueHelper.readFieldPlus(r.table, "Quantity", r, count);
                    }
                }
            } else {
                for (Row r : table.rows) {
                    if (r.getUuid(r.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && r.getString(r.table.getFieldIndex("ProduceDate")).equals(produceDate)
                            && r.getUuid(r.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()) &&
                            r.getUuid(r.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                        count = ValueHelper.readFieldPlus(r.table, "Quantity", r, count);
                        matchedRows.add(r);
                    }
                }
            }
            Message message = handler.obtainMessage();
            message.what = 7;
            message.obj = ""; // 没有累计的数量也要显示清空
            if (count != 0) {
                message.obj = SalesQueries.formatQuantityThreeUnits(count, bigConvertRate.intValue(), midConvertRate.intValue(),
                        bigUnitName, midUnitName, smallUnitName);
            }
            handler.sendMessage(message);
        });
        loadProductImage(currentRow, thumbView);
        if (getKhda() != null) {
            // Subscribes on the io scheduler and delivers to PayTypeObserver on the main thread;
            // it only runs when a customer is set.
            Observable.create(new ReceiptLinesSource(this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new PayTypeObserver(this));
        }
    }

    /**
     * 同步销售明细数据
     */
    public final void syncEditRow() {
        // Creates the linked editrow on first sync from a new sale-table row, copies product
        // fields and the id extra, then reports an update to the change listener.
        Row row = (Row) currentRow.getExtra("editrow");
        if (row == null) {
            row = getSaleTable().newRow();
            currentRow.extras.put("editrow", row);
            copyProductFields(currentRow, row);
            if (currentRow.getExtra("id") != null) {
                Object id = currentRow.getExtra("id");
                row.extras.put("id", id);
            }
        }
        getDataRowChangeListener().onUpdate(buildSaleRecord(row, getKhda(), consignType));
        if (gwcShow) {
            // In cart view the product operator also gets the row.
            getProductOperator().applyFirst(currentRow);
        }
    }

    /**
     * 保存当前数量到 editrow 对象
     */
    public final boolean saveSaleRow() {
        // Reads the three edits and writes quantity, amount and points onto currentRow, then
        // updates, deletes or creates the linked editrow and notifies the listener; finally it
        // restarts the accumulated-count task. It returns false only when no sale types exist.
        if (!checkSaleType()) {
            return false;
        }
        BigDecimal bigQty = ValueHelper.parseTrimmedDecimal(bigQtyEdit);
        BigDecimal midQty = ValueHelper.parseTrimmedDecimal(midQtyEdit);
        BigDecimal smallQty = ValueHelper.parseTrimmedDecimal(smallQtyEdit);
        BigDecimal s1 = bigQty.multiply(bigConvertRate);
        BigDecimal quantity = ValueHelper.sumDecimalProduct(midQty, midConvertRate, s1, smallQty);
        // Amount is rounded half-up to 2 places, e.g. 33 units at 0.515 give 16.995, stored as
        // 17.00.
        BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
        this.bigQty = bigQty;
        this.midQty = midQty;
        this.smallQty = smallQty;
        // The price field is rewritten only when it differs from unitPrice.
        if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, unitPrice) != 0) {
            currentRow.values[currentRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountEdit.setText(formatDecimal(amount));
        currentRow.setDecimal("quantity", quantity);
        currentRow.setDouble("Amount", amount.doubleValue());
        currentRow.setDecimal("DSL", this.bigQty);
        currentRow.setDecimal("ZSL", this.midQty);
        currentRow.setDecimal("XSL", this.smallQty);
        // priceLevel here is the entry unit from getXSDWLX, saved as XSDWLX.
        currentRow.setInt("XSDWLX", priceLevel);
        currentRow.values[currentRow.table.getFieldIndex("JF")] = calcPoints(amount, quantity).toPlainString();
        Table table = getSaleTable();
        if (table != null) {
            if (currentRow.getExtra("editrow") != null) { // 编辑已经保存过的行
                Row row = (Row) currentRow.getExtra("editrow");
                copyProductFields(currentRow, row);
                // A quantity of 0 or less removes the editrow from the table, resets rowid to 0
                // and reports onDelete; otherwise onUpdate is reported.
                int rowNum = currentRow.getInt(currentRow.table.getFieldIndex("quantity"));
                if (rowNum <= 0) {
                    currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                    table.rows.remove(row);
                    currentRow.extras.put("editrow", null);
                    getDataRowChangeListener().onDelete(buildSaleRecord(row, getKhda(), consignType)); // 删除
                } else {
                    getDataRowChangeListener().onUpdate(buildSaleRecord(row, getKhda(), consignType)); // 更新
                }
                if (gwcShow) {
                    getProductOperator().applyFirst(currentRow);
                }
            } else if (gwcShow) {
                // Cart view without an editrow: a new row with the next rowid is linked and
                // reported as an update.
                Row row = table.newRow();
                int rowId = ValueHelper.addAndStoreField(table, "rowid", 1, row, "rowid");
                currentRow.setInt("rowid", rowId);
                currentRow.extras.put("editrow", row);
                copyProductFields(currentRow, row);
                if (currentRow.getExtra("id") != null) {
                    Object id = currentRow.getExtra("id");
                    row.extras.put("id", id);
                }
                getProductOperator().applyFirst(currentRow);
                getDataRowChangeListener().onUpdate(buildSaleRecord(row, getKhda(), consignType));
            } else {
                // 新增一条数据
                table = getSaleTable();
                if (table != null) {
                    // AppConfig.getRowLimit caps the number of sale-table rows.
                    final int maxCount = AppConfig.getRowLimit();
                    if (table.getRowCount() >= maxCount) {
                        // 超过单据明细上限，清空当前行
                        ValueHelper.logConcat("单据明细最大允许", maxCount, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        // At the limit the line is reset. currentRow is nulled while the edits are
                        // cleared so the change handlers ignore those setText calls, the edits are
                        // re-enabled, and bindRow reloads the blanked row.
                        Row row = currentRow;
                        currentRow = null;
                        bindEmptyRow(row);
                        amountEdit.setText("");
                        priceEdit.setText("");
                        bigQtyEdit.setText("");
                        smallQtyEdit.setText("");
                        midQtyEdit.setText("");
                        bigQtyEdit.clearFocus();
                        midQtyEdit.clearFocus();
                        smallQtyEdit.clearFocus();
                        bigQtyEdit.setEnabled(true);
                        smallQtyEdit.setEnabled(true);
                        midQtyEdit.setEnabled(true);
                        currentRow = row;
                        bindRow(row, rowIndex);
                    } else {
                        // Below the limit a new row is linked, tagged with consignType, added to
                        // the table, given a fresh GUID id and reported through onSave.
                        Row row = table.newRow();
                        int rowId = ValueHelper.addAndStoreField(table, "rowid", 1, row, "rowid");
                        currentRow.setInt("rowid", rowId);
                        currentRow.setInt("ConsignmentType", consignType);
                        currentRow.setInt("XSLX", consignType);
                        currentRow.setInt("isNew", 1); // 标记为新增
                        currentRow.extras.put("editrow", row);
                        copyProductFields(currentRow, row);
                        table.addRow(row);
                        UUID id = GuidHelper.generateGuidNow();
                        row.extras.put("id", id);
                        getDataRowChangeListener().onSave(buildSaleRecord(row, getKhda(), consignType));
                    }
                }
            }
        }
        // 统计单据中同一产品的累计数量
        matchedRows.clear();
        // The same accumulated-count task as in bindRow, rerun because the counts just changed.
        CurrentApplication.threadPool.execute(() -> {
            if (bigConvertRate.intValue() == 0) {
                ValueHelper.appendAndLog(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            Table saleTable = getSaleTable();
            if (saleTable == null) return;
            int count = 0;
            if (gwcShow) {
                for (Row r : saleTable.rows) {
                    if (r.getUuid(r.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && r.getString(r.table.getFieldIndex("ProduceDate")).equals(produceDate)
                            && r.getInt(r.table.getFieldIndex("saleType")) == saleType.id
                            && r.getUuid(r.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            && r.getUuid(r.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                    ) {
                        count = ValueHelper.readFieldPlus(r.table, "Quantity", r, count);
                    }
                }
            } else {
                for (Row r : saleTable.rows) {
                    if (r.getUuid(r.table.getFieldIndex("productId")).equals(getProduct().productId)
                            && r.getString(r.table.getFieldIndex("ProduceDate")).equals(produceDate)
                            && r.getUuid(r.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()) &&
                            r.getUuid(r.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())
                    ) {
                        count = ValueHelper.readFieldPlus(r.table, "Quantity", r, count);
                        matchedRows.add(r);
                    }
                }
            }
            Message message = handler.obtainMessage();
            message.what = 7;
            message.obj = ""; // 没有累计的数量也要显示清空
            if (count != 0) {
                message.obj = SalesQueries.formatQuantityThreeUnits(count, bigConvertRate.intValue(), midConvertRate.intValue(),
                        bigUnitName, midUnitName, smallUnitName);
            }
            handler.sendMessage(message);
        });
        // The broadcast and the stock highlight run after every save, deletes included.
        sendUpdateBroadcast();
        highlightStock(rowNumberView, currentRow);
        return true;
    }

    public final void hideError() {
        // Returns early when the error is already hidden.
        if (errorView.getVisibility() == View.GONE) {
            return; // 无错误，不需要隐藏
        }
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setProduct(ProductInfo p) {
        this.product = p;
    }

    public void onBigQtyChanged() {
        // Handles big-count text changes. A focused invalid entry is reverted to the last saved
        // count; otherwise the entry unit is recomputed, the edits are toggled and a focused edit
        // saves.
        if (currentRow == null) {
            return;
        }
        // Validity is only checked while the user is typing in this edit.
        if (bigQtyEdit.hasFocus() && !isQtyValid()) {
            bigQtyEdit.clearFocus();
            bigQtyEdit.setText(formatDecimal(bigQty));
            return;
        }
        // Example: with the enabled flag set, typing 2 here makes priceLevel 1, so
        // updateQtyEnabled disables the middle and small edits.
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (bigQtyEdit.hasFocus()) {
            saveSaleRow();
        }
    }

    public void onMidQtyChanged() {
        // Same flow as onBigQtyChanged, for the middle-unit edit.
        if (currentRow == null) {
            return;
        }
        if (midQtyEdit.hasFocus() && !isQtyValid()) {
            midQtyEdit.clearFocus();
            midQtyEdit.setText(formatDecimal(midQty));
            return;
        }
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (midQtyEdit.hasFocus()) {
            saveSaleRow();
        }
    }

    public void onSmallQtyChanged() {
        // Same flow as onBigQtyChanged, for the small-unit edit.
        if (currentRow == null) {
            return;
        }
        if (smallQtyEdit.hasFocus() && !isQtyValid()) {
            smallQtyEdit.clearFocus();
            smallQtyEdit.setText(formatDecimal(smallQty));
            return;
        }
        priceLevel = getXSDWLX();
        updateQtyEnabled();
        if (smallQtyEdit.hasFocus()) {
            saveSaleRow();
        }
    }

    public final void setUnitPrice(BigDecimal price, int priceLevel) {
        // Applies a per-smallest-unit base price with a level. Both edits lose focus first, so
        // their change handlers, which need focus, ignore the text set here.
        priceEdit.clearFocus();
        amountEdit.clearFocus();
        EditText text;
        BigDecimal price0;
        // Big units, example: base 2.5 at rate 12 and ratio 0.8 shows 24.00; with level 3 it shows
        // 30.00.
        if (unitMode == 0) {
            text = priceEdit;
            price0 = price.multiply(bigConvertRate);
            if (priceLevel != 3) {
                price0 = price0.multiply(saleType.price);
            }
            price0 = price0.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && midConvertRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            text = priceEdit;
            price0 = price.multiply(midConvertRate);
            if (priceLevel != 3) {
                price0 = price0.multiply(saleType.price);
            } else {
                price0 = price0.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            text = priceEdit;
            // Small units: level 3 shows the base price as it is, other levels apply the ratio,
            // and both round to 2 places.
            if (priceLevel == 3) {
                price0 = price.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                price0 = price.multiply(saleType.price);
                price0 = price0.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        ValueHelper.setEditStripped(price0, text);
        // 价格级别 3 使用原价，其它级别按销售类型的价格比例计算
        unitPrice = (priceLevel != 3 ? price.multiply(saleType.price) : price).setScale(8, BigDecimal.ROUND_HALF_UP);
        double qBigQty = bigQty.doubleValue();
        double qSmallQty = smallQty.doubleValue();
        double qZQty = midQty.doubleValue();
        // Row price and amount are only written when a count is positive; the level is stored
        // either way.
        if (qBigQty + qSmallQty + qZQty > 0) {
            BigDecimal quantity = bigQty.multiply(bigConvertRate).add(smallQty).add(midQty.multiply(midConvertRate));
            BigDecimal amount = unitPrice.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));
            currentRow.setDecimal("Price", this.unitPrice);
            currentRow.setDecimal("Amount", amount);
            setEditRowValue(currentRow); // 为确保广播内容也一致
            sendUpdateBroadcast();
        }
        setPriceLevel(priceLevel);
        notifyPriceChanged();
    }

    /**
     * 重新检查价格范围
     */
    public void reloadPrice() {
        // Posting message 10 defers the range check to the main looper.
        handler.sendEmptyMessage(10);
        Log.d(logTag, "loadPriceChagne: ");
    }

    public final void updateQtyEnabled() {
        // Entry unit 0 enables all three edits; 1, 2 or 3 leave only the big, middle or small edit
        // enabled.
        bigQtyEdit.setEnabled(priceLevel == 1 || priceLevel == 0);
        midQtyEdit.setEnabled(priceLevel == 2 || priceLevel == 0);
        smallQtyEdit.setEnabled(priceLevel == 3 || priceLevel == 0);
    }

    public boolean isQtyValid() {
        // Checks the edits' current text; the small count is converted with
        // ConvertUtils.toBigDecimalOrZero.
        BigDecimal bigQty = ValueHelper.parseEditDecimal(bigQtyEdit);
        BigDecimal midQty = ValueHelper.parseEditDecimal(midQtyEdit);
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero((Object) smallQtyEdit.getText().toString());
        return validateQuantities(bigQty, midQty, smallQty);
    }

    public final void notifyPriceChanged() {
        // Cancels background tasks with id priceValueChange, interrupting them, before re-checking
        // the limits.
        BackgroundExecutor.cancelAll("priceValueChange", true);
        reloadPrice();
    }

    public final boolean checkSaleType() {
        // Also guards saving: without sale types the line cannot be sold.
        if (getXSLX().getRowCount() <= 0) {
            UiHelper.showMessage(feedback, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
            return false;
        }
        return true;
    }

    /**
     * 检查输入的数量、单价，以及库存是否足够
     */
    public boolean validateQuantities(BigDecimal bigQty, BigDecimal midQty, BigDecimal smallQty) {
        // Returns false with a message on the first failed rule; on success any stock error is
        // hidden.
        if (!checkSaleType()) {
            return false;
        }
        // Each count must be at most Integer.MAX_VALUE (2147483647); larger input gets the 数量过大
        // toast.
        if (bigQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && midQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && smallQty.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            if (bigQty.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(bigQty.multiply(bigConvertRate)) > 0.0) {
                UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
            if (midQty.compareTo(BigDecimal.ZERO) > 0) {
                if (midConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                    return false;
                }
                if (NumberUtils.toDouble(midQty.multiply(midConvertRate)) > 0.0) {
                    UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                    return false;
                }
            }
            // A zero unit price is rejected unless the sale type's ratio is also zero.
            if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
            // specFlag 0 forbids selling beyond stock, so the stock on the production date must
            // cover the total smallest units; other values skip the check.
            if (specFlag == 0) {
                UUID stock = stockId;
                UUID productId = getProduct().getDisplayId();
                Date date = DateUtils.parseDate(produceDate);
                BigDecimal bn0 = bigQty.multiply(bigConvertRate);
                if (!hasStockOnDate(stock, productId, date, ValueHelper.sumDecimalsToInt(midQty, midConvertRate, bn0, smallQty)) && specFlag == 0) {
                    showError("库存不足！");
                    return false;
                }
                hideError();
            }
            return true;
        }
        UiHelper.showToast("输入的数量过大，请重新输入！");
        return false;
    }

    public final BigDecimal calcPoints(BigDecimal amount, BigDecimal quantity) {
        // Points are granted only inside the session's date range and for a nonzero unit price:
        // quantity scaled by the row's sljfxs plus amount scaled by jejfxs, rounded through
        // round2. Otherwise the result is 0.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal q1 = ValueHelper.multiplyFieldDecimal(currentRow.table, "sljfxs", currentRow, -1, quantity); // 数量积分
            BigDecimal a1 = ValueHelper.multiplyFieldDecimal(currentRow.table, "jejfxs", currentRow, -1, amount); // 金额积分
            return NumberUtils.round2(q1.add(a1));
        } else {
            return BigDecimal.ZERO;
        }
    }

    public void showProductDetail() {
        // Opens the product image page with an embedded GiftSaleEditFragment set up from this row.
        ProductImageFragment2 f = ProductImageFragment2.newInstance();
        f.product = getProduct();
        // Loads the cached sale-type table before the fragments are wired.
        getXSLX();
        f.dataManager = getKhda();
        GiftSaleEditFragment f1 = GiftSaleEditFragment.newInstance(feedback, getProductOperator());
        f1.product = getProduct();
        f1.customerInfo = getKhda();
        f1.permissionList = getXSLX();
        f1.orderRowTemplate = rowData; // 模板行
        // RowIndex comes from the extras set in bindItem, so bindItem must have run for rowData.
        f1.rowCount = (Integer) rowData.getExtra("RowIndex");
        f1.orderType = consignType;
        f1.orderCallback = onAddNewRowListener;
        // editLocked receives the inherited enabled flag.
        f1.editLocked = enabled;
        f.salesFragment = f1;
        f.imageListener = f1;
        feedback.pushFragment(f, false);
    }

    public void showSaleTypeDialog() {
        // With at most one sale type there is nothing to choose.
        if (getXSLX().getRowCount() <= 1) {
            return; // 只有一种销售类型时不弹出
        }
        BigDecimal price = BigDecimal.ZERO;
        // Preview price: a nonzero brand price when the user may edit prices and has discount
        // permission, otherwise the customer's list price.
        if (UserSession.isPriceEditable && UserSession.isDiscountAllowed()) {
            Table table = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (table != null && table.getRowCount() > 0) {
                Row row = table.getRow(0);
                BigDecimal dj = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                if (dj.compareTo(BigDecimal.ZERO) != 0) {
                    price = dj;
                }
            }
        }
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            price = (BigDecimal) SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId).get("price");
        }
        // 选择销售类型，根据单位计算单价
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        // Scaled to the current display unit, e.g. 2.5 per small unit shows as 30 per big unit at
        // rate 12.
        if (unitMode == 0) {
            price = price.multiply(bigConvertRate);
        } else if (unitMode == 1 && midConvertRate.compareTo(BigDecimal.ZERO) > 0) {
            price = price.multiply(midConvertRate);
        }

        args.putString("unitName", unitSpinnerView.getText().toString());
        args.putString("price", price.toPlainString());
        ListPickerDialog d = ListPickerDialog.newInstance(args);
        d.itemData = getXSLX();
        // Choosing a type calls setXSLX, which recalculates the price through message 2.
        d.showWithCallback(feedback.getSupportFragmentManager(), typeRow -> setXSLX(typeRow.getInt(typeRow.table.getFieldIndex("id"))));
    }

    public void showUnitDialog() {
        // Lets the user switch the unit that prices are shown in; unitPrice itself stays per
        // smallest unit.
        List<String> units = new ArrayList<>();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, units);

        // Only the big unit is offered when the big and small names match; the middle unit is
        // added when it has a name.
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, units);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, units);
        }

        List<String> items = new ArrayList<>();
        // Each entry shows unitPrice in that unit: index 0 times the big rate, index 1 times the
        // middle rate when three units exist, and otherwise unitPrice itself. Example: 0.5 at
        // rates 12 and 6 lists 6, 3 and 0.5 before formatting.
        for (int i = 0; i < units.size(); i++) {
            String t;
            if (i == 0) {
                t = formatScale(unitPrice.multiply(bigConvertRate), 2, "0");
            } else if (i != 1 || units.size() != 3) {
                t = formatDecimalWithDefault(unitPrice, "0");
            } else {
                t = formatScale(unitPrice.multiply(midConvertRate), 2, "0");
            }
            items.add(ValueHelper.newBuilder(t).append(units.get(i)).toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, items);
        Context context = getContext();
        DialogInterface.OnClickListener listener = (dialog1, which) -> {
            // Picking the unit already shown does nothing.
            if (!unitSpinnerView.getText().toString().equals(units.get(which))) {
                String show = units.get(which);
                boolean focusPrice = false;
                // If the price edit had focus, focus moves to the amount edit while the text is
                // replaced, so onUnitPriceEdited ignores the change, and it returns afterwards.
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    focusPrice = true;
                }

                priceEdit.setText(multiplyAmount(unitPrice, which, bigConvertRate, midConvertRate));
                if (focusPrice) {
                    priceEdit.requestFocus();
                }

                unitSpinnerView.setText(show);
                // The picked index becomes unitMode, matching the numbering used in bindRow.
                unitMode = which;
            }
        };
        ListDialog dialog = new ListDialog(context);
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.clickListener = listener;
        dialog.adapter = adapter;
        dialog.show();
    }

    @Override
    public void setRowNumber(int n) {
        TextView view = rowNumberView;
        // Skipped when there is no row number view.
        if (view != null) {
            ValueHelper.setTextSum(n, 1, view);
        }
    }

    public static SaleRowView2 create(Context context) {
        // Builds a PreviewEditRow; context must be a MainActivity, which gets the five edits
        // registered, becomes the feedback target, and each edit gets touchListener.
        PreviewEditRow view = new PreviewEditRow(context, null, R.attr.list_item_upload_data);
        // onFinishInflate is called directly because the view is constructed in code.
        view.onFinishInflate();
        MainActivity controller = (MainActivity) context;
        controller.attachInputField(view.bigQtyEdit);
        controller.attachInputField(view.smallQtyEdit);
        controller.attachInputField(view.midQtyEdit);
        controller.attachInputField(view.priceEdit);
        controller.attachInputField(view.amountEdit);
        view.feedback = controller;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.bigQtyEdit.setOnTouchListener(view.touchListener);
        view.midQtyEdit.setOnTouchListener(view.touchListener);
        view.smallQtyEdit.setOnTouchListener(view.touchListener);
        // Clears any thumbnail before the first bind.
        view.thumbView.setImageBitmap(null);
        return view;
    }
}
