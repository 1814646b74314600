/*
 * Handles entry of one product on an order as up to two detail rows: a priced main row and a
 * zero-price gift row with sale type "1202", each with big, mid and small unit quantities. Typed
 * values arrive through onDelayedTextChanged and the add and subtract buttons. Each quantity
 * change is checked against stock through the EntryHandler, converted to small units with the
 * product's conversion rate and mid ratio, and then written by syncMainRow or syncGiftRow. Those
 * methods create rows lazily from templateRow, refill them through fillMainRow or fillGiftRow,
 * which pass every row to lineWriter, and remove rows made in this session once emptied. Prices
 * are held as a small-unit currentPrice from which updatePrices derives the big and mid prices,
 * and schemes picked in dialogs reach it through applyPriceScheme. Writes made by code reach the
 * text handler only when the written box holds focus: the unit buttons request focus for that
 * reason, and applyPriceScheme clears focus first.
 */
package app.order.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.OrderItemHelper;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Implements the delayed-text callback that drives the quantity, price and amount edits, and the
 * image callback that adds to the remark.
 */
public class OrderEditFragment extends BaseFragment
    implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    /**
     * Builds an OrderEntryFragment, which the return type shows is a subclass of this class, and
     * sets its activity and EntryHandler. A null stockChecker makes both stock checks return true
     * without recording anything.
     */
    public static OrderEditFragment newInstance11(MainActivity activity, EntryHandler stockChecker) {
        OrderEntryFragment fragment = new OrderEntryFragment();
        fragment.activity = activity;
        fragment.stockChecker = stockChecker;
        return fragment;
    }

    @SuppressLint("SetTextI18n")
    @Override public void onImageChanged(String imageName) {
        // Appends the image name to the remark box through ValueHelper.appendToEdit. The remark
        // reaches a row's "bz" field only on the next fillMainRow or fillGiftRow.
        ValueHelper.appendToEdit(remarkEdit, new StringBuilder(), imageName, remarkEdit);
    }

    /**
     * Stock checker used by checkMainStock, checkGiftStock and replaceRow; while it is null both
     * stock checks pass without recording.
     */
    public EntryHandler stockChecker = null;
    /**
     * Current price per small unit. updatePrices derives bigUnitPrice and midUnitPrice from it,
     * and fillMainRow and refreshMainTotal multiply it by the total small-unit quantity.
     */
    public BigDecimal currentPrice = BigDecimal.ZERO;
    /**
     * Big and mid unit prices derived by updatePrices; the big and mid price cases compare a typed
     * value with them to skip unchanged input.
     */
    public BigDecimal bigUnitPrice = BigDecimal.ZERO;
    public BigDecimal midUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted main-row quantities per unit. onDelayedTextChanged writes them back into a box
     * when a typed value fails the stock or conversion check.
     */
    public BigDecimal bigUnitQty = BigDecimal.ZERO;
    public BigDecimal midUnitQty = BigDecimal.ZERO;
    public BigDecimal smallUnitQty = BigDecimal.ZERO;

    public ConstraintLayout collapsedPanel;
    public ImageView expandArrow;
    public ConstraintLayout detailPanel;

    public Animation expandAnimation;
    public Animation collapseAnimation;

    public LinearLayout headerLayout;
    public LinearLayout quantityLayout;
    public LinearLayout detailLayout;
    public LinearLayout priceLayout;
    public TextView headerText;
    public TextView saleTypeText;
    public TextView priceText;

    public EditText remarkEdit;
    public TextView totalMoneyText;
    public TextView quantityLabel;
    public TextView mainUnitLabel;

    public LinearLayout mainUnitLayout;
    public Button bigUnitButton;
    public Button priceLevelButton;
    public EditTextDelayOnChanged bigUnitQtyEdit;
    public Button midUnitButton;
    public Button bigUnitAddButton;
    public EditTextDelayOnChanged midUnitQtyEdit;
    public Button smallUnitButton;
    public Button smallUnitAddButton;
    public EditTextDelayOnChanged smallUnitQtyEdit;
    // 赠品行
    public LinearLayout giftBigLayout;
    public TextView giftBigLabel;
    public Button giftBigButton;
    public EditTextDelayOnChanged giftBigQtyEdit;
    public Button giftBigAddButton;

    public LinearLayout giftMidLayout;
    public TextView giftMidLabel;
    public Button giftMidButton;
    public EditTextDelayOnChanged giftMidQtyEdit;
    public Button giftMidAddButton;

    public LinearLayout giftSmallLayout;
    public TextView giftSmallLabel;
    public Button giftSmallButton;
    public EditTextDelayOnChanged giftSmallQtyEdit;
    public Button giftSmallAddButton;

    public LinearLayout footerLayout;
    public StatisticsQuantityView footerSummaryView;

    public EditText deliveryDateEdit;
    public TextView priceLabel;
    public EditTextDelayOnChanged bigPriceEdit;
    public EditTextDelayOnChanged midPriceEdit;
    public EditTextDelayOnChanged smallPriceEdit;

    public TextView remainderLabel;
    public EditTextDelayOnChanged totalAmountEdit;

    public TextView summaryLabel;
    public StatisticsQuantityView summaryView;

    public TextView stockErrorText;
    public TextView priceErrorText;
    public TextView hintText;

    public TextView statusText;

    /**
     * Sale types offered by the picker. The gift buttons look up id "1202" here and refuse gift
     * entry without it, and the picker opens only when the table has more than one row.
     */
    public Table userRights = null;
    public ProductInfo product = null;
    public Customer customer = null;
    public Warehouse warehouse = null;
    /**
     * Rows now being edited for this product. Either stays null until a quantity is entered or a
     * stock check creates it through newRow, and the sync methods set it back to null when a row
     * made in this session is emptied.
     */
    public Row mainRow = null;
    public Row giftRow = null;
    /**
     * Copied by newRow for every new line. Its "producedate" goes with each stock entry, and its
     * position in its table is passed to lineWriter.
     */
    public Row templateRow = null;
    public boolean restrictedMode = false;  // 是否不可随意变更商品数量的限制模式

    /**
     * Set by findMainEditField and findGiftEditField after each accepted quantity, applied by
     * updateMainEditable and updateGiftEditable, and stored in the row's "xsdwlx" field.
     */
    public int mainEditMode = 0; // 0=自由;1=大单位;2=中单位;3=小单位
    public int giftEditMode = 0; // 0=自由;1=大单位;2=中单位;3=小单位

    /**
     * Its price acts as a ratio: applyPriceScheme multiplies scheme prices by it, and a zero ratio
     * makes buildPriceScheme force a zero price.
     */
    public SaleType saleType = null;
    /**
     * Scheme shown in priceText. Its priceType goes into the main row's "jgjb" field and decides
     * in checkPriceRange whether an out-of-range price is refused.
     */
    public PriceInfo priceScheme = null;

    /**
     * newRow stamps each row with RowIndex rowCount+1, and the sync methods remove an emptied row
     * only when its RowIndex exceeds rowCount.
     */
    public int rowCount; // 已有明细行数，新行序号为 rowCount+1
    /**
     * Stored as the "type" extra of each row made by newRow.
     */
    public int rowType = 0;
    /**
     * Main small-unit total as of the last accepted quantity edit. checkMainStock refuses a zero
     * price only when the requested total reaches this value. Example: after 5 units are accepted,
     * a change to 3 gives 3 < 5 and skips that refusal.
     */
    public int freeMinQty = 0;
    /**
     * Receives every row filled by fillMainRow or fillGiftRow, together with templateRow's index
     * in its table.
     */
    public OrderItemHelper.OnAddNewRowListener lineWriter = null;

    // ============================================================
    // 【辅助：Delay 输入】
    // ============================================================
    @Override
    public void onDelayedTextChanged(AppCompatEditText et, Editable s) {
        // Each case acts only while its own box has focus. Values that code writes into unfocused
        // boxes, such as the price boxes rewritten by updatePrices, therefore pass without being
        // handled again.
        switch(et.getId()) {
            case R.id.et_zp_ddwsl://赠品-大单位
                if(giftBigQtyEdit.hasFocus()) {
                    // Gift big-unit quantity. The whole gift total is checked against stock first.
                    // On failure the box loses focus and control falls through to restore the last
                    // accepted value.
                    final int freeQty = sumGiftBaseQty();
                    boolean isStockOK = checkGiftStock(freeQty);
                    if(!isStockOK) {
                        giftBigQtyEdit.clearFocus();
                    }else{
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());
                        // Example: 1.5 big units at a conversion rate of 3 give 4.5 small units
                        // with an int part of 4, and both go to ValueHelper.fractionPart. A
                        // positive result rejects the entry with a toast, and the previous value
                        // is restored below.
                        BigDecimal bc2 = bc.multiply(product.conversionRate);
                        double value = bc2.doubleValue();
                        double whole = bc2.intValue();
                        if(ValueHelper.fractionPart(whole, whole, value, whole) > 0.0){
                            final String msg = "大数量无法转换成小单位";
                            UiHelper.showToast(msg);
                        }else{
                            giftEditMode = findGiftEditField();
                            updateGiftEditable();

                            // The accepted value is recorded, the edit lock is refreshed and the
                            // gift row is rewritten. Returning here skips the restore after the
                            // branch.
                            prevGiftBigQty = bc;
                            refreshSummaryViews();
                            syncGiftRow();
                            return;
                        }
                    }
                    // Reached after a failed stock check or a rejected conversion. It writes back
                    // the last accepted gift big quantity.
                    giftBigQtyEdit.setText(ConvertUtils.formatDecimal(prevGiftBigQty));
                }
                break;
            case R.id.et_zp_xdwsl://赠品-小单位
                // Gift small-unit quantity. It follows the big-unit flow, but the typed value
                // itself goes to ValueHelper.fractionPart with its int part, because small units
                // need no conversion.
                if(giftSmallQtyEdit.hasFocus()) {
                    final int freeQty = sumGiftBaseQty();
                    boolean isStockOK = checkGiftStock(freeQty);
                    if(!isStockOK) {
                        giftSmallQtyEdit.clearFocus();
                    }else{
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());
                        double value = bc.doubleValue();
                        double whole = bc.intValue();
                        if(ValueHelper.fractionPart(whole, whole, value, whole) > 0.0){
                            final String msg = "小单位不能有小数。";
                            UiHelper.showToast(msg);
                        }else{
                            giftEditMode = findGiftEditField();
                            updateGiftEditable();

                            prevGiftSmallQty = bc;
                            refreshSummaryViews();
                            syncGiftRow();
                            return;
                        }
                    }
                    giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(prevGiftSmallQty));
                }

                break;
            case R.id.et_zp_zdwsl://赠品-中单位
                // Gift mid-unit quantity, converted with the product's mid ratio instead of the
                // conversion rate before the same fraction check.
                if(giftMidQtyEdit.hasFocus()) {
                    final int freeQty = sumGiftBaseQty();
                    boolean isStockOK = checkGiftStock(freeQty);
                    if(!isStockOK) {
                        giftMidQtyEdit.clearFocus();
                    }else{
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());
                        BigDecimal bc2 = bc.multiply(new BigDecimal(product.midUnitRatio));
                        double value = bc2.doubleValue();
                        double whole = bc2.intValue();
                        if(ValueHelper.fractionPart(whole, whole, value, whole) > 0.0){
                            final String msg = "中数量无法转换成小单位";
                            UiHelper.showToast(msg);
                        }else{
                            giftEditMode = findGiftEditField();
                            updateGiftEditable();

                            prevGiftMidQty = bc;
                            refreshSummaryViews();
                            syncGiftRow();
                            return;
                        }
                    }
                    giftMidQtyEdit.setText(ConvertUtils.formatDecimal(prevGiftMidQty));
                }
                break;
            case R.id.txtddj:
                // Typed big-unit price. It is divided by the conversion rate at 8 decimals to give
                // the small-unit price; for example, 12 at a rate of 24 gives 0.5. A zero rate
                // makes divide throw ArithmeticException.
                if (bigPriceEdit.hasFocus()) {
                    BigDecimal bdStoredPrice = ConvertUtils.toBigDecimalOrZero(bigPriceEdit.getText());
                    BigDecimal bdPrice2 = bdStoredPrice.divide(product.conversionRate,8, BigDecimal.ROUND_HALF_UP);

                    // The comparison uses the typed big price against the stored bigUnitPrice, so
                    // an unchanged value returns before anything is rewritten.
                    if(bigUnitPrice.compareTo(bdStoredPrice) == 0) return;
                    // Passing this box's id as source makes updatePrices keep the typed text and
                    // rewrite only the mid and small boxes. The scheme type then becomes 7, and
                    // the label and range warning follow.
                    updatePrices(bdPrice2, R.id.txtddj);
                    refreshMainTotal();
                    priceScheme.priceType = 7;
                    priceScheme.priceValue = bdPrice2;
                    showPriceScheme(priceScheme);
                    // Here the range check only shows or clears the price error label. isPageReady
                    // checks the price stored in the row again before the page counts as ready.
                    checkPriceRange(bdPrice2);
                    syncMainRow();
                }
                break;
            case R.id.txtzdj:
                // Typed mid-unit price. Dividing by the mid ratio gives the small-unit price,
                // which is then handled like the big-unit price.
                if (midPriceEdit.hasFocus()) {
                    BigDecimal bdStoredPrice2 = ConvertUtils.toBigDecimalOrZero(midPriceEdit.getText());
                    BigDecimal bdPrice3 = bdStoredPrice2.divide(new BigDecimal(product.midUnitRatio),8, BigDecimal.ROUND_HALF_UP);

                    if(midUnitPrice.compareTo(bdStoredPrice2) == 0) return;
                    updatePrices(bdPrice3, R.id.txtzdj);
                    refreshMainTotal();
                    priceScheme.priceType = 7;
                    priceScheme.priceValue = bdPrice3;
                    showPriceScheme(priceScheme);
                    checkPriceRange(bdPrice3);
                    syncMainRow();
                }
                break;
            case R.id.txtxdj:
                if (smallPriceEdit.hasFocus()) {
                    // Typed small-unit price, read at 8 decimals. It is compared with currentPrice
                    // directly because no conversion is needed.
                    BigDecimal bdPrice4 = ValueHelper.parseEditDecimalScaled(smallPriceEdit,8,BigDecimal.ROUND_HALF_UP);

                    if (currentPrice.compareTo(bdPrice4) == 0)
                        return;

                    updatePrices(bdPrice4, R.id.txtxdj);
                    refreshMainTotal();
                    priceScheme.priceType = 7;
                    priceScheme.priceValue = bdPrice4;
                    showPriceScheme(priceScheme);
                    checkPriceRange(bdPrice4);
                    syncMainRow();
                }
                break;
            case R.id.txtDDWSL:
                // 大单位数量（大单位）
                if (bigUnitQtyEdit.hasFocus()) {
                    // Main big-unit quantity. The stock check runs first on the total of all three
                    // boxes, new text included. On failure focus is dropped and the stored value
                    // is restored after the branch.
                    final int freeQty = sumMainBaseQty();
                    boolean isStockOK = checkMainStock(freeQty);
                    if(!isStockOK) {
                        bigUnitQtyEdit.clearFocus();
                    }else {
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
                        BigDecimal bc2 = bc.multiply(product.conversionRate);
                        double value = bc2.doubleValue();
                        double whole = bc2.intValue();
                        if (ValueHelper.fractionPart(whole, whole, value, whole) > 0.0) {
                            final String msg = "大数量无法转换成小单位";
                            UiHelper.showToast(msg);
                        }else{
                            // The order matters. The edit mode is taken from the boxes before the
                            // stored quantity changes, freeMinQty then records the new total, and
                            // the amount and summaries are refreshed before syncMainRow writes the
                            // row.
                            mainEditMode = findMainEditField();
                            updateMainEditable();

                            bigUnitQty = bc;
                            freeMinQty = sumMainBaseQty();
                            refreshMainTotal();
                            refreshSummaryViews();
                            syncMainRow();
                            return;
                        }
                    }
                    bigUnitQtyEdit.setText(ConvertUtils.formatDecimal(bigUnitQty));
                }
                break;
            case R.id.txtZDWSL:
                // 中单位数量（中单位）
                if (midUnitQtyEdit.hasFocus()) {
                    final int freeQty = sumMainBaseQty();
                    boolean isStockOK = checkMainStock(freeQty);
                    if(!isStockOK) {
                        midUnitQtyEdit.clearFocus();
                    }else {
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
                        BigDecimal bc2 = bc.multiply(new BigDecimal(product.midUnitRatio));
                        double value = bc2.doubleValue();
                        double whole = bc2.intValue();
                        if(ValueHelper.fractionPart(whole, whole, value, whole) > 0.0){
                            final String msg = "中单位数量无法转换成小单位";
                            UiHelper.showToast(msg);
                        }else {
                            // An unchanged mid quantity returns here, after the stock check has
                            // already run, so no row is rewritten.
                            if(bc.compareTo(midUnitQty)==0) return;

                            mainEditMode = findMainEditField();
                            updateMainEditable();

                            midUnitQty = bc;
                            freeMinQty = sumMainBaseQty();
                            refreshMainTotal();
                            refreshSummaryViews();
                            syncMainRow();
                            return;
                        }
                    }
                    midUnitQtyEdit.setText(ConvertUtils.formatDecimal(midUnitQty));
                }
                break;
            case R.id.txtXDWSL:
                // 小单位数量（小单位）
                if (smallUnitQtyEdit.hasFocus()) {
                    // Main small-unit quantity. No conversion check applies, and a stock failure
                    // restores the stored value inside the branch rather than after it.
                    final int freeQty = sumMainBaseQty();
                    boolean isStockOK = checkMainStock(freeQty);
                    if(!isStockOK) {
                        smallUnitQtyEdit.clearFocus();
                        smallUnitQtyEdit.setText(ConvertUtils.formatDecimal(smallUnitQty));
                    }else {
                        BigDecimal bc = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());
                        // An unchanged small quantity returns before the edit lock, totals or row
                        // are touched.
                        if(bc.compareTo(smallUnitQty)==0) return;

                        mainEditMode = findMainEditField();
                        updateMainEditable();

                        smallUnitQty = bc;
                        freeMinQty = sumMainBaseQty();
                        refreshMainTotal();
                        refreshSummaryViews();
                        syncMainRow();
                        return;
                    }
                }
                break;
            case R.id.txtzje:
                // 金额字段更改（按总数量折算小单位单价）
                if (totalAmountEdit.hasFocus()) {
                    // These are the stored quantities from the last accepted edits. With all three
                    // at zero the amount is cleared and nothing else changes.
                    if (bigUnitQty.compareTo(BigDecimal.ZERO) == 0 && midUnitQty.compareTo(BigDecimal.ZERO) == 0 && smallUnitQty.compareTo(BigDecimal.ZERO) == 0) {
                        totalMoney = BigDecimal.ZERO;
                        totalAmountEdit.setText("");
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }
                    BigDecimal bdAmount = ValueHelper.parseChangedDecimal(totalAmountEdit);
                    // The amount is applied when it is nonzero, or when the sale type's ratio is
                    // zero. In the zero-ratio case an amount of 0 is allowed and yields a zero
                    // price.
                    if (saleType.price.compareTo(BigDecimal.ZERO) == 0 || bdAmount.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal tempBdBigUnitQty = ValueHelper.parseChangedDecimal(bigUnitQtyEdit).multiply(product.conversionRate);
                        BigDecimal tempBdMidUnitQty = ValueHelper.parseChangedDecimal(midUnitQtyEdit).multiply(new BigDecimal(product.midUnitRatio));

                        BigDecimal tempBdSmallUnitQty = ValueHelper.parseChangedDecimal(smallUnitQtyEdit);
                        BigDecimal bdTotalQty = tempBdBigUnitQty.add(tempBdMidUnitQty).add(tempBdSmallUnitQty);
                        if (bdTotalQty.compareTo(BigDecimal.ZERO) == 0) {
                            UiHelper.showToast("请先输入产品数量。");
                            return;
                        }
                        // The typed amount becomes a new small-unit price with 8 decimals.
                        // Example: an amount of 100 over 33 small units gives 3.03030303. The
                        // guard above reads the stored fields, so the total of the edit boxes
                        // read here is checked for zero separately.
                        BigDecimal bdNewPrice = bdAmount.divide(bdTotalQty, 8, BigDecimal.ROUND_HALF_UP);
                        // Source 0 lets updatePrices rewrite all three price boxes.
                        // refreshMainTotal is not called, so the typed amount stays as entered and
                        // becomes totalMoney.
                        updatePrices(bdNewPrice, 0);
                        priceScheme.priceValue = bdNewPrice;
                        priceScheme.priceType = 7;
                        showPriceScheme(priceScheme);
                        checkPriceRange(bdNewPrice);
                        totalMoney = bdAmount;
                        syncMainRow();
                    } else {
                        // A zero amount with a nonzero ratio is refused, and the box is restored
                        // from totalMoney.
                        totalAmountEdit.setText(UiHelper.formatDecimal(totalMoney));
                        UiHelper.showToast("金额不能为0。");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Decides from the gift boxes whether the gift row should exist. An emptied row gets rowid
     * "0". If its RowIndex exceeds rowCount, newRow made it in this session, so it is cleared,
     * passed to replaceRow as the new row and dropped. An older row is kept and refilled with zero
     * quantities. A missing row is created only when some quantity is nonzero.
     */
    public final void syncGiftRow() {
        BigDecimal bdBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal bdMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal bdSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        boolean isEmpty = bdBigQty.compareTo(BigDecimal.ZERO) == 0 &&
            bdMidQty.compareTo(BigDecimal.ZERO) == 0 &&
            bdSmallQty.compareTo(BigDecimal.ZERO) == 0;

        if (giftRow != null) {
            if (isEmpty) {
                giftRow.values[giftRow.table.getFieldIndex("rowid")] = "0";
                // newRow sets this extra, and the cast needs it to hold an Integer.
                int rowIndex = (Integer) giftRow.getExtra("RowIndex");
                if(rowIndex>rowCount){
                    replaceRow(null,giftRow);
                    giftRow = null;
                    return;
                }
            }
            fillGiftRow(giftRow);
        } else {
            if (isEmpty) return;
            Row row = newRow();
            fillGiftRow(row);
            giftRow = row;
        }
    }
    /**
     * Handler on the main looper that applies a scheme picked in the price dialog. It holds the
     * fragment only weakly, so a message arriving after the fragment is gone is dropped.
     */
    public static class PriceUpdateHandler extends Handler {

        public WeakReference<OrderEditFragment> activityRef = null;

        public PriceUpdateHandler(OrderEditFragment activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if(activityRef == null) return;
            OrderEditFragment activity = activityRef.get();
            if(activity == null) return;
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Bundle data = msg.getData();
                    // Message 0 carries the scheme's "jgjb" type and price. The double is turned
                    // into text before the BigDecimal is built, so 0.1 stays 0.1 instead of the
                    // long binary expansion new BigDecimal(double) gives.
                    activity.priceScheme.priceType = data.getInt("jgjb");
                    activity.priceScheme.priceValue = new BigDecimal("" + data.getDouble("price"));
                    // 用选定的价格方案覆盖当前单价
                    activity.applyPriceScheme(activity.priceScheme); // 更新价格基准与UI
                    // 显示当前生效方案名称
                    PriceInfo ps = activity.priceScheme;

                    activity.priceText.setText(ps.getPriceTypeName());
                    // 重新汇总并自动建立/更新当前行
                    activity.syncMainRow();
                    break;
            }
        }
    }

    /**
     * Last accepted gift quantities per unit, written back into the gift boxes when a typed value
     * is rejected.
     */
    public BigDecimal prevGiftBigQty = BigDecimal.ZERO;
    public BigDecimal prevGiftMidQty = BigDecimal.ZERO;
    public BigDecimal prevGiftSmallQty = BigDecimal.ZERO;

    /**
     * Main-row amount at 2 decimals, set by refreshMainTotal and by an accepted typed amount. It
     * is used to restore the amount box when a zero amount is refused.
     */
    public BigDecimal totalMoney = BigDecimal.ZERO;

    /**
     * Created with the fragment. Messages posted from the scheme dialog listener run through it on
     * the main thread.
     */
    public Handler uiHandler = new PriceUpdateHandler(this);

    /**
     * Writes the gift boxes into row as a zero-price line with sale type "1202" and price type 6,
     * then passes it to lineWriter.
     */
    public final void fillGiftRow(Row row) {
        BigDecimal giftBigQty = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());
        BigDecimal giftMidQty = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());
        BigDecimal giftSmallQty = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());
        row.values[row.table.getFieldIndex("saleType")] = "1202";
        row.setDecimal("dsl",giftBigQty);
        row.setDecimal("zsl",giftMidQty);
        row.setDecimal("xsl",giftSmallQty);

        // Total small units are big times the conversion rate, plus mid times the mid ratio only
        // when mid is positive, plus small. Example: 2 big at rate 24, 1 mid at ratio 6 and 3
        // small give 48 + 6 + 3 = 57.
        BigDecimal bdBigQty = giftBigQty.multiply(product.conversionRate);
        BigDecimal totalQty = (giftMidQty.compareTo(BigDecimal.ZERO) > 0
            ? bdBigQty.add(giftMidQty.multiply(new BigDecimal(product.midUnitRatio)))
            : bdBigQty).add(giftSmallQty);
        row.setDecimal("quantity", totalQty);
        row.setInt("jgjb", 6);
        // Price, amount and points are stored as fixed "0.00" text, whatever the current scheme
        // is.
        row.values[row.table.getFieldIndex("price")] = "0.00";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("jf")] = "0.00";

        // An empty delivery date box is stored as an empty string.
        String dyyscrq = "";
        if(!deliveryDateEdit.getText().toString().isEmpty()) {
            dyyscrq = deliveryDateEdit.getText().toString();
        }
        row.values[row.table.getFieldIndex("dyyscrq")] = dyyscrq;
        String rem = remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = rem;
        row.setInt("xsdwlx", giftEditMode);
        // Called on every sync, for new and existing rows alike, so lineWriter sees each refill.
        lineWriter.onAddNewRow(row, templateRow.table.rows.indexOf(templateRow));
    }

    @Override
    public boolean isPageReady() {
        // Both stock checks run even if the first fails. Each may create its row through newRow
        // and update the error labels along the way.
        final int freeQty=sumMainBaseQty();
        boolean mainReady = checkMainStock(freeQty);
        final int freeGiftQty=sumGiftBaseQty();
        boolean giftReady = checkGiftStock(freeGiftQty);
        if (!(mainReady && giftReady)) return false;

        // An existing main row must carry an in-range price unless the main quantity is zero.
        // getDecimal is given -1 for the price field.
        if(mainRow != null) {
            int priceFieldIx = mainRow.table.getFieldIndex("price");
            BigDecimal price = mainRow.getDecimal(priceFieldIx, -1);
            boolean isPriceOK = checkPriceRange(price);
            if(!isPriceOK) {
                if(sumMainBaseQty() > 0) {
                    UiHelper.showToast("单价不正确请调整！");
                    return false;
                }
            }
        }
        return true;
    }
    /**
     * Returns true without checking when product.sortOrder is nonzero or no stock checker is set.
     * A zero quantity clears the stock error and passes.
     */
    public final boolean checkGiftStock(int freeQty) {
        boolean ready = true;
        if(product.sortOrder != 0){
            return ready;
        }
        if(stockChecker == null){
            return ready;
        }

        if(freeQty == 0 )
        {
            hideStockError();
            return ready;
        }

        // The gift row is created here if needed so recordEntry has a row to record against. It is
        // not filled here, so the next syncGiftRow takes the existing-row branch and fills it.
        if(giftRow == null){
            giftRow = newRow();
        }
        // Sends the row, the product id, the template's production date and the small-unit
        // quantity to the stock checker. A false result marks the entry as over stock.
        boolean isRecord = stockChecker.recordEntry(
            giftRow,
            product.productId,
            templateRow.getDate(templateRow.table.getFieldIndex("producedate")),
            freeQty);
        if (isRecord) {
            hideStockError();
        } else {
            final String msg = "出库超出库存数量！";
            UiHelper.showToast(msg);
            stockErrorText.setVisibility(View.VISIBLE);
            stockErrorText.setError("");
            stockErrorText.setText("库存不足！");
            ready = false;
        }

        return ready;
    }
    /**
     * Uses the same gates as checkGiftStock, but reports stock errors in the price error label.
     * hidePriceError and a passing checkPriceRange can therefore clear them.
     */
    public final boolean checkMainStock(int freeQty) {
        boolean ready = true;
        if(product.sortOrder != 0){
            return ready;
        }
        if(stockChecker == null){
            return ready;
        }
        if(freeQty == 0 )
        {
            hidePriceError();
            return ready;
        }
        if(mainRow == null){
            mainRow = newRow();
        }
        // Zero-price refusal. When the sale type's ratio is nonzero and currentPrice is zero, a
        // total at or above freeMinQty is rejected before stock is asked. Example: with freeMinQty
        // 0, any positive total fails while the price is 0.
        if(freeQty >= freeMinQty && currentPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0){
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        boolean isRecord = stockChecker.recordEntry(
            mainRow,
            product.productId,
            templateRow.getDate(templateRow.table.getFieldIndex("producedate")),
            freeQty);
        if (isRecord) {
            hidePriceError();
        } else {
            final String msg = "出库超出库存数量！";
            UiHelper.showToast(msg);
            showPriceError("库存不足！");
            ready = false;
        }

        return ready;
    }
    /**
     * Returns early when already hidden; otherwise it hides the label and clears its error mark
     * and text. Stock messages and price messages share this label.
     */
    public final void hidePriceError() {
        if(priceErrorText.getVisibility() == View.GONE) return;
        priceErrorText.setVisibility(View.GONE);
        priceErrorText.setError(null);
        priceErrorText.setText("");
    }
    /**
     * Gift-side counterpart for the stock error label, with the same early return when already
     * hidden.
     */
    public final void hideStockError() {
        if(stockErrorText.getVisibility() == View.GONE) return;
        stockErrorText.setVisibility(View.GONE);
        stockErrorText.setError(null);
        stockErrorText.setText("");
    }
    /**
     * Main-row counterpart of syncGiftRow. It reads the main boxes and refills or creates mainRow.
     * A row made in this session is removed once all three quantities are zero, and is passed to
     * replaceRow as the old row.
     */
    public final void syncMainRow() {
        BigDecimal bdBigQty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        BigDecimal bdMidQty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
        BigDecimal bdSmallQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());

        boolean isEmpty = bdBigQty.compareTo(BigDecimal.ZERO) == 0 &&
            bdMidQty.compareTo(BigDecimal.ZERO) == 0 &&
            bdSmallQty.compareTo(BigDecimal.ZERO) == 0;

        if (mainRow != null) {
            if (isEmpty) {
                mainRow.values[mainRow.table.getFieldIndex("rowid")] = "0";
                int rowIndex = (Integer) mainRow.getExtra("RowIndex");
                if(rowIndex>rowCount){
                    replaceRow(mainRow,null);
                    mainRow = null;
                    return;
                }
            }
            fillMainRow(mainRow);
        } else {
            if (isEmpty) return;
            Row row = newRow();
            fillMainRow(row);
            mainRow = row;
        }
    }

    public final Row newRow() {
        // Copies templateRow through its table, then tags the copy with RowIndex rowCount+1, the
        // row type and the warehouse id as text.
        Row row = templateRow.table.copyRow(templateRow);
        row.extras.put("RowIndex", rowCount + 1);
        row.extras.put("type", rowType);
        String ckId = warehouse.warehouseId.toString();
        row.extras.put("ckid", ckId);
        return row;
    }

    // ============================================================
    // 【数量汇总（换算成小单位）】
    // ============================================================

    public final int sumMainBaseQty() {
        // Reads the main boxes and scales big to small units. It then passes mid, the mid ratio,
        // the scaled big value and small to ValueHelper.sumDecimalsToInt; the stock checks and
        // freeMinQty use the int result.
        BigDecimal bdBigQty   = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        BigDecimal bdMidQty   = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
        BigDecimal bdSmallQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());
        BigDecimal bdBigBaseQty = bdBigQty.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(
            bdMidQty,
            new BigDecimal(product.midUnitRatio),
            bdBigBaseQty,
            bdSmallQty
        );
    }

    public final int sumGiftBaseQty() {
        // Gift counterpart of sumMainBaseQty; it reads the boxes through
        // ValueHelper.parseChangedDecimal.
        BigDecimal bdBigQty   = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal bdMidQty   = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal bdSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);
        BigDecimal bdBigBaseQty = bdBigQty.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(
            bdMidQty,
            new BigDecimal(product.midUnitRatio),
            bdBigBaseQty,
            bdSmallQty
        );
    }

    // ==================== 统计数量更新函数 ====================
    public final void refreshSummaryViews() {
        // Each unit's text comes from ValueHelper.addEditToDecimalString, given that unit's gift
        // box and main quantity, and becomes "0" when empty. A unit with an empty name keeps ""
        // and shows blank.
        String bigText = "";
        String midText = "";
        String smallText = "";

        // 大单位统计
        if (!product.bigUnitName.isEmpty()) {
            BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
            String bigUnitSmallText = ValueHelper.addEditToDecimalString(giftBigQtyEdit, bigUnitQty);
            bigText = bigUnitSmallText.isEmpty() ? "0" : bigUnitSmallText;
        }

        // 中单位统计
        if (!product.midUnitName.isEmpty()) {
            BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
            String midUnitSmallText = ValueHelper.addEditToDecimalString(giftMidQtyEdit, midUnitQty);
            midText = midUnitSmallText.isEmpty() ? "0" : midUnitSmallText;
        }

        // 小单位统计
        if (!product.smallUnit.isEmpty()) {
            BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());
            String smallUnitSmallText = ValueHelper.addEditToDecimalString(giftSmallQtyEdit, smallUnitQty);
            smallText = smallUnitSmallText.isEmpty() ? "0" : smallUnitSmallText;
        }

        // Both summary views receive the same three texts.
        StatisticsQuantityView view = summaryView;
        view.bigQtyText.setText(bigText);
        view.midQtyText.setText(midText);
        view.smallQtyText.setText(smallText);

        StatisticsQuantityView footer = footerSummaryView;
        footer.bigQtyText.setText(bigText);
        footer.midQtyText.setText(midText);
        footer.smallQtyText.setText(smallText);

        // 更新总金额显示
        String moneyText = ValueHelper.editIsBlank(totalAmountEdit) ? "0元" : ValueHelper.appendEditText(totalAmountEdit,new StringBuilder(),"元");
        // The money line shows the amount box text with the currency sign appended, or the zero
        // text when the box is blank.
        totalMoneyText.setText(moneyText);
    }

    /**
     * 刷新主行总金额（大/中/小单位 → 总量 → 金额）
     */
    public final void refreshMainTotal() {
        BigDecimal bigQty   = ValueHelper.parseChangedDecimal(bigUnitQtyEdit);
        BigDecimal midQty   = ValueHelper.parseChangedDecimal(midUnitQtyEdit);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(smallUnitQtyEdit);

        BigDecimal big2small = product.conversionRate;
        BigDecimal middle2small = new BigDecimal(product.midUnitRatio);

        BigDecimal bdBigUnitQty = bigQty.multiply(big2small);
        BigDecimal bdMidUnitQty = midQty.multiply(middle2small);
        BigDecimal bdSmallUnitQty = smallQty;

        // Mid units join the total only when positive, as in fillMainRow and fillGiftRow.
        if(midQty.compareTo(BigDecimal.ZERO) > 0)
            bdBigUnitQty = bdBigUnitQty.add(bdMidUnitQty);
        BigDecimal amount = bdBigUnitQty.add(bdSmallUnitQty);

        // Example: 57 small units at 0.5 give 28.50, which is written to the amount box and kept
        // in totalMoney.
        BigDecimal bigDecimal = currentPrice.multiply(amount).setScale( 2, BigDecimal.ROUND_HALF_UP);
        totalAmountEdit.setText(ConvertUtils.formatDecimal(bigDecimal));
        totalMoney = bigDecimal;
    }

    // ============================================================
    // 【展开/收起】
    // ============================================================

    public void toggleDetailPanel() {
        // The choice follows the detail panel's visibility. Collapsing also calls exitSearchMode
        // on the activity; expanding does not.
        boolean isCurrentlyExpanded = detailPanel.getVisibility() == View.VISIBLE;
        if (isCurrentlyExpanded) {
            // 收起动作
            expandArrow.startAnimation(collapseAnimation);
            detailPanel.setVisibility(View.GONE);
            detailLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();
            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            // 展开动作
            expandArrow.startAnimation(expandAnimation);
            detailPanel.setVisibility(View.VISIBLE);
            detailLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            collapsedPanel.setVisibility(View.GONE);
        }
    }

    // ============================================================
    // 【单价转换（大/中/小）】
    // ============================================================

    public final void applyPriceScheme(PriceInfo scheme) {
        // Focus is cleared first, so onDelayedTextChanged does not handle the price and amount
        // boxes rewritten below as user edits. The scheme price is multiplied by the sale type
        // ratio; for example, 0.5 at ratio 1 stays 0.5.
        clearAllFocus();
        BigDecimal bdNewPrice = scheme.priceValue.multiply(saleType.price);
        updatePrices(bdNewPrice, 0);
        refreshMainTotal();
    }

    public final void clearAllFocus() {
        bigPriceEdit.clearFocus();
        midPriceEdit.clearFocus();
        smallPriceEdit.clearFocus();
        totalAmountEdit.clearFocus();

        giftBigQtyEdit.clearFocus();
        giftMidQtyEdit.clearFocus();
        giftSmallQtyEdit.clearFocus();

        bigUnitQtyEdit.clearFocus();
        midUnitQtyEdit.clearFocus();
        smallUnitQtyEdit.clearFocus();
        totalAmountEdit.clearFocus();
    }

    /**
     * 统一更新大/中/小三级单价显示
     *
     * @param bdNewPrice 以“小单位”为基准的单价
     * @param source     触发变更的控件ID，该控件不回写
     */
    public final void updatePrices(BigDecimal bdNewPrice, int source) {
        // Derives big and mid prices from the small-unit price; for example, 0.5 at a rate of 24
        // and a mid ratio of 6 gives 12 and 3. The big box is written at 2 decimals and the mid
        // and small boxes at 8. The box whose id equals source is skipped so text being typed is
        // not overwritten, and a zero price blanks the other boxes instead.
        BigDecimal bigDecimal =  bdNewPrice.multiply(product.conversionRate);
        BigDecimal middPrice = bdNewPrice.multiply(new BigDecimal(product.midUnitRatio));
        bigUnitPrice = bigDecimal;
        midUnitPrice = middPrice;

        currentPrice = bdNewPrice;

        if (bdNewPrice.compareTo(BigDecimal.ZERO) != 0) {
            // 若来源等于控件ID，则跳过回写；否则按层级精度格式化后回填
            if (smallPriceEdit.getId() != source)
                ValueHelper.setChangedScaled(bdNewPrice,8,BigDecimal.ROUND_HALF_UP, smallPriceEdit);
            if (midPriceEdit.getId() != source)
                ValueHelper.setChangedScaled(middPrice,8,BigDecimal.ROUND_HALF_UP, midPriceEdit);
            if (bigPriceEdit.getId() != source)
                ValueHelper.setChangedScaled(bigDecimal,2,BigDecimal.ROUND_HALF_UP, bigPriceEdit);
        } else {
            if (smallPriceEdit.getId() != source)
                smallPriceEdit.setText("");
            if (midPriceEdit.getId() != source)
                midPriceEdit.setText("");
            if (bigPriceEdit.getId() != source)
                bigPriceEdit.setText("");
        }
    }

    /**
     * Passes whenever product.sortOrder is nonzero. A bound is used only when it is above zero,
     * and a price beyond it is refused only for price types 1, 3 and 7. Otherwise the check falls
     * through, clears the price error and passes. Example: with minimum 2, price 1.8 and type 7,
     * the minimum warning shows and false is returned.
     */
    public boolean checkPriceRange(BigDecimal bdPrice) {
        ProductInfo pd = product;

        if (pd.sortOrder!=(0)) {
            return true;
        }
        final BigDecimal bdMinPrice = pd.minPrice;
        final BigDecimal bdMaxPrice = pd.maxPrice;
        if (bdMinPrice.doubleValue() > 0 && bdPrice.compareTo(bdMinPrice) < 0) {
            int priceType = priceScheme.priceType;
            if(priceType ==1 || priceType ==3 || priceType ==7){
                warnPriceOutOfRange(bdMinPrice, 0);
                return false;
            }
        }
        if (bdMaxPrice.doubleValue() > 0 && bdPrice.compareTo(bdMaxPrice) > 0) {
            int priceType = priceScheme.priceType;
            if(priceType ==1 || priceType ==3 || priceType ==7){
                warnPriceOutOfRange(bdMaxPrice, 1);
                return false;
            }
        }
        hidePriceError();
        return true;
    }

    public void warnPriceOutOfRange(BigDecimal price, int mode) {
        // Builds the price text from the stripped price, "/" and the small unit name. Mode 0 means
        // the minimum and any other value the maximum. When UserSession denies the matching
        // permission the message asks for an adjustment; otherwise it is only a notice. Either way
        // it appears in the price error label.
        StringBuilder builder = new StringBuilder();
        ValueHelper.appendStripped(price, builder, "/");
        String s = builder.append(product.smallUnit).toString();
        StringBuilder message;
        if (mode == 0) {
            message = new StringBuilder();
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message,"低于最低价(", s,")，请调整。");
            } else {
                ValueHelper.appendThree(message,"提示！产品最低售价(",s,")");
            }
        } else {
            message = new StringBuilder();
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message,"高于最高价(",s,")，请调整。");
            }else {
                ValueHelper.appendThree(message,"提示！产品最高售价(",s,")");
            }
        }
        showPriceError(message.toString());
    }

    /**
     * Shows s in the price error label with an empty error mark.
     */
    public final void showPriceError(String s) {
        priceErrorText.setVisibility(View.VISIBLE);
        priceErrorText.setError("");
        priceErrorText.setText(s);
    }

    public void showPriceSchemeDialog() {
        // Opens the scheme dialog for this product and customer, with the current scheme
        // preselected. A pick is applied only when UserSession.isPrintEnabled, the record is not
        // read-only, its "bigPrice" is not "--" and the sale type's ratio is nonzero. The pick is
        // posted to uiHandler rather than applied here, and other picks show a message.
        BasePriceDialog dialog = BasePriceDialog.newInstance(product, customer);
        dialog.priceInfo = priceScheme;
        dialog.listener = new BasePriceDialog.OnPriceSelectedListener() {
            @Override
            public void onPriceSelected(Row record) {
                if (!UserSession.isPrintEnabled) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }
                String msg;
                if (!record.getBoolean("isReadOnly")) {
                    if (!ValueHelper.fieldEquals(record.table, "bigPrice", record, "--")) {
                        if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                            ValueHelper.appendStrings(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");
                            return;
                        }
                        Message message = new Message();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        ValueHelper.putFieldInt(record.table, "jgjb", record, bundle, "jgjb");
                        bundle.putDouble("price", record.getDouble(record.table.getFieldIndex("price"), -1));
                        message.setData(bundle);
                        uiHandler.sendMessage(message);
                        return;
                    }
                    // A record whose "smallPrice" holds the more-entries marker gets a hint about
                    // loading more history prices; any other record gets the not-set message.
                    msg = ValueHelper.fieldEquals(record.table, "smallPrice", record, "更多...")
                            ? "加载更多的历史单价。"
                            : "该客户此价格方案未设置，无法使用。";
                } else {
                    msg = "此价格方案无法使用。";
                }
                UiHelper.showToast(msg);
            }
        };
        dialog.showDialog(activity.fragmentManager(), "priceDialog");
    }

    public void openSaleTypePicker() {

        // With one sale type or none there is nothing to pick.
        if (userRights.getRowCount() <= 1) {
            return;
        }
        ProductInfo row = product;

        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");

        // The dialog header shows the customer's resolved price scaled to one big unit, with the
        // big unit name.
        BigDecimal bdPrice3 = row.resolvePrice(customer).priceValue;
        BigDecimal val = bdPrice3.multiply(row.conversionRate);
        ValueHelper.putBundleDecimal(bundle, "unitName", row.bigUnitName, val, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);

        dialog.itemData = userRights;
        dialog.showWithCallback(activity.fragmentManager(), this::onSaleTypePicked);
    }

    public void onSaleTypePicked(Row record) {
        try {
            // Any exception is printed and stops the steps after it, while the steps already taken
            // stay applied.
            int saleTypeId = record.getInt(record.table.getFieldIndex("id"));
            saleType = SaleType.loadById(saleTypeId);
            saleTypeText.setText(saleType.name);
            // The scheme is rebuilt for the new sale type, applied to prices and amount, shown,
            // and then written into the main row.
            priceScheme = buildPriceScheme();
            applyPriceScheme(priceScheme);
            showPriceScheme(priceScheme);
            syncMainRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 价格方案初始化：赠品类销售类型或价格比为0时，单价为0
     */
    public final PriceInfo buildPriceScheme() {
        // Resolves the customer's price for this product, then forces price 0 and type 6 for sale
        // types 1202 to 1209 or when the sale type's ratio is zero.
        PriceInfo priceScheme = product.resolvePrice(customer);
        switch (saleType.id) {
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
                priceScheme.priceValue = BigDecimal.ZERO;
                priceScheme.priceType = 6;
                return priceScheme;
            default:
                break;
        }
        if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            priceScheme.priceValue = BigDecimal.ZERO;
            priceScheme.priceType = 6;
            return priceScheme;
        }
        return priceScheme;
    }

    public final void showPriceScheme(PriceInfo ps) {
        // Shows the scheme's type name in priceText.
        priceText.setText(ps.getPriceTypeName());
    }

    public void onBigUnitClick(View v) {
        // Only a tap on the unit button itself is stopped while its box is disabled in restricted
        // mode; the add and subtract buttons pass this check.
        if (v.getId() == bigUnitButton.getId() && !bigUnitQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // 大单位
        BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
        BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());

        // Focus moves to the box before it is written, so the delayed handler treats the new text
        // as a user edit and runs the full acceptance path.
        bigUnitQtyEdit.requestFocus();
        BigDecimal bigUnitQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(bigUnitQtyEdit))
            bigUnitQty2 = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        switch (v.getId()) {
            case R.id.ddwAdd:
                bigUnitQty2 = bigUnitQty2.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns at most 1, so this holds only above one. Exactly 1 takes the
                // else branch and becomes 0, the same result as subtracting, and 0.5 also becomes
                // 0.
                if ((bigUnitQty2.compareTo(BigDecimal.ONE)) >= 1)
                    bigUnitQty2 = bigUnitQty2.subtract(BigDecimal.ONE);
                else
                    bigUnitQty2 = BigDecimal.ZERO;

                break;
        }
        // Zero clears the box without a stock check. Otherwise the box is written only when the
        // planned total passes checkMainStock, and it keeps its old text if not.
        if (bigUnitQty2.compareTo(BigDecimal.ZERO) == 0) {
            bigUnitQtyEdit.setText("");
        } else if (checkMainStock(sumBaseQty(bigUnitQty2,midUnitQty,smallUnitQty))) {
            setTextQuietly(bigUnitQtyEdit, ConvertUtils.formatDecimal(bigUnitQty2));
        }
    }

    /** 小单位*/
    public void onSmallUnitClick(View v) {
        if (v.getId()==smallUnitButton.getId() && !smallUnitQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());

        smallUnitQtyEdit.requestFocus();
        BigDecimal smallUnitQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallUnitQtyEdit))
            smallUnitQty2 = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());

        switch (v.getId()) {
            case R.id.xdwAdd:
                smallUnitQty2 = smallUnitQty2.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                // A value of at least one drops by one; anything below one becomes 0.
                if ((smallUnitQty2.compareTo(BigDecimal.ONE)) >= 0)
                    smallUnitQty2 = smallUnitQty2.subtract(BigDecimal.ONE);
                else
                    smallUnitQty2 = BigDecimal.ZERO;

                break;
        }
        if (smallUnitQty2.compareTo(BigDecimal.ZERO) == 0) {
            smallUnitQtyEdit.setText("");
        }else if (checkMainStock(sumBaseQty(bigUnitQty,midUnitQty,smallUnitQty2))) {
            setTextQuietly(smallUnitQtyEdit, ConvertUtils.formatDecimal(smallUnitQty2));
        }
    }

    /**
     * Computes the same sum as sumMainBaseQty, but from given quantities, so a planned change can
     * be checked before it is written.
     */
    public final int sumBaseQty(BigDecimal bigUnitQty, BigDecimal midUnitQty, BigDecimal smallUnitQty) {
        BigDecimal bdBigQty   = bigUnitQty.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(
            midUnitQty,
            new BigDecimal(product.midUnitRatio),
            bdBigQty,
            smallUnitQty
        );
    }
    /** 中单位*/
    public void onMidUnitClick(View v) {
        if (v.getId()==midUnitButton.getId() && !midUnitQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());

        midUnitQtyEdit.requestFocus();
        BigDecimal midUnitQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(midUnitQtyEdit))
            midUnitQty2 = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
        switch (v.getId()) {
            case R.id.zdwAdd:
                midUnitQty2 = midUnitQty2.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if ((midUnitQty2.compareTo(BigDecimal.ONE)) >= 0)
                    midUnitQty2 = midUnitQty2.subtract(BigDecimal.ONE);
                else
                    midUnitQty2 = BigDecimal.ZERO;

                break;
        }
        if (midUnitQty2.compareTo(BigDecimal.ZERO) == 0) {
            midUnitQtyEdit.setText("");
        }else if (checkMainStock(sumBaseQty(bigUnitQty,midUnitQty2,smallUnitQty))) {
            setTextQuietly(midUnitQtyEdit, ConvertUtils.formatDecimal(midUnitQty2));
        }
    }

    // ============================================================
    // 主行写入
    // ============================================================

    /**
     * 将主行的当前输入写入 row
     */
    public final void fillMainRow(Row row) {
        // 1) 销售类型
        row.setInt("saleType", saleType.id);

        // 2) 数量计算
        BigDecimal bigUnitQty = ValueHelper.parseChangedDecimal(bigUnitQtyEdit);
        BigDecimal midUnitQty = ValueHelper.parseChangedDecimal(midUnitQtyEdit);
        // The small quantity is read through ValueHelper.parseEditAndSetDecimal, which is also
        // given the row, the "dsl" field and the big quantity. No other line in this method writes
        // "dsl".
        BigDecimal smallUnitQty = ValueHelper.parseEditAndSetDecimal(smallUnitQtyEdit, row, "dsl", bigUnitQty);
        row.setDecimal("zsl", midUnitQty);
        row.setDecimal("xsl", smallUnitQty);

        BigDecimal big2small = product.conversionRate;
        BigDecimal middle2small = new BigDecimal(product.midUnitRatio);
        BigDecimal bdBigQty = bigUnitQty. multiply(big2small  );
        BigDecimal bdTotalQty = (midUnitQty.compareTo(BigDecimal.ZERO) > 0
            ? bdBigQty.add(midUnitQty.multiply(middle2small))
            : bdBigQty).add(smallUnitQty);

        // Example: 10 small units at 3.03030303 give an amount of 30.30.
        BigDecimal bdAmount = currentPrice.multiply(bdTotalQty).setScale( 2, BigDecimal.ROUND_HALF_UP); //两位小数 输出

        // 3) 将计算结果写入
        row.setDecimal("quantity", bdTotalQty);
        // The scheme type is stored as "jgjb", and the unrounded small-unit price is stored as
        // "price".
        row.setInt("jgjb", priceScheme.priceType);
        row.setDecimal("price", currentPrice);
        row.setDecimal("amount", bdAmount);

        // 4) 积分
        BigDecimal bdJf;
        // Points are computed only when UserSession.isInDateRange and the price is nonzero. They
        // come from the amount rate, the amount and salesRate times quantity through
        // ValueHelper.roundDecimalSum; otherwise they are 0.
        if(UserSession.isInDateRange() && currentPrice.compareTo(BigDecimal.ZERO)!=0) {
            BigDecimal td = product.salesRate.multiply(bdTotalQty);
            bdJf = ValueHelper.roundDecimalSum(product.amountRate, bdAmount, td);
        } else {
            bdJf = BigDecimal.ZERO;
        }
        String strJf = bdJf.toPlainString();
        row.values[row.table.getFieldIndex("jf")] = strJf;

        String dyyscrq = "";
        if(!deliveryDateEdit.getText().toString().isEmpty()) {
            dyyscrq = deliveryDateEdit.getText().toString();
        }
        row.values[row.table.getFieldIndex("dyyscrq")] = dyyscrq;
        String rem = remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = rem;
        // mainEditMode is stored so the row keeps which unit box was locked in.
        row.setInt("xsdwlx", mainEditMode);
        lineWriter.onAddNewRow(row, templateRow.table.rows.indexOf(templateRow));
    }

    public final void setTextQuietly(EditText edit, String value) {
        // Writes through ValueHelper.setTextWithSelection with 0.
        ValueHelper.setTextWithSelection(edit,value,0);
    }

    public final void replaceRow(Row oldRow, Row newRow) {
        // Each non-null row is cleared before stockChecker.applyBoth receives the pair.
        clearRowValues(oldRow);
        clearRowValues(newRow);
        stockChecker.applyBoth(oldRow, newRow);
    }
    public final void clearRowValues(Row row){
        if (row == null) return;
        // Resets quantities, amount, points, remark and edit mode to empty or zero values, and
        // puts a fixed placeholder date in "dyyscrq". Price, sale type and "jgjb" keep their
        // values.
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

    public void onGiftBigClick(View v) {
        // Gift entry needs a "1202" row in userRights. Otherwise the flow matches onBigUnitClick,
        // with checkGiftStock applied to the planned gift total.
        Table records = userRights;
        Row record = records.findRow("id","1202");
        if(record == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }
        if (v.getId()==giftBigButton.getId() && !giftBigQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal giftMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal giftSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        giftBigQtyEdit.requestFocus();
        BigDecimal giftBigQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftBigQtyEdit))
            giftBigQty2 = ValueHelper.parseChangedDecimal(giftBigQtyEdit);

        switch (v.getId()) {
            case R.id.ddw_zp_add:
                giftBigQty2 = giftBigQty2.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if ((giftBigQty2.compareTo(BigDecimal.ONE)) >= 0)
                    giftBigQty2 = giftBigQty2.subtract(BigDecimal.ONE);
                else
                    giftBigQty2 = BigDecimal.ZERO;

                break;
        }
        if (giftBigQty2.compareTo(BigDecimal.ZERO) == 0) {
            giftBigQtyEdit.setText("");
        } else if(checkGiftStock(sumBaseQty(giftBigQty2,giftMidQty,giftSmallQty))) {
            setTextQuietly(giftBigQtyEdit, ConvertUtils.formatDecimal(giftBigQty2));
        }
    }

    public void onGiftSmallClick(View v) {
        // Same permission and lock checks as the other gift buttons, applied to the gift
        // small-unit box.
        Row record = userRights.findRow("id","1202");
        if(record == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }
        if (v.getId()==giftSmallButton.getId() && !giftSmallQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal giftBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal giftMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);

        giftSmallQtyEdit.requestFocus();
        BigDecimal giftSmallQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftSmallQtyEdit))
            giftSmallQty2 = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        switch (v.getId()) {
            case R.id.xdw_zp_add:
                giftSmallQty2 = giftSmallQty2.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if ((giftSmallQty2.compareTo(BigDecimal.ONE)) >= 0)
                    giftSmallQty2 = giftSmallQty2.subtract(BigDecimal.ONE);
                else
                    giftSmallQty2 = BigDecimal.ZERO;

                break;
        }
        if (giftSmallQty2.compareTo(BigDecimal.ZERO) == 0) {
            giftSmallQtyEdit.setText("");
        } else if (checkGiftStock(sumBaseQty(giftBigQty,giftMidQty,giftSmallQty2))) {
            setTextQuietly(giftSmallQtyEdit, ConvertUtils.formatDecimal(giftSmallQty2));
        }
    }

    public void onGiftMidClick(View v) {
        // Gift mid-unit button, with the same permission, lock and stock steps as the other gift
        // buttons.
        Row record = userRights.findRow("id","1202");
        if(record == null) {
            UiHelper.showMessage(activity,"您还没有添加销售赠品的权限");
            return;
        }
        if (v.getId()==giftMidButton.getId() && !giftMidQtyEdit.isEnabled() && restrictedMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal giftBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal giftSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        giftMidQtyEdit.requestFocus();
        BigDecimal giftMidQty2 = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftMidQtyEdit))
            giftMidQty2 = ValueHelper.parseChangedDecimal(giftMidQtyEdit);

        switch (v.getId()) {
            case R.id.zdw_zp_add:
                giftMidQty2 = giftMidQty2.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if ((giftMidQty2.compareTo(BigDecimal.ONE)) >= 0)
                    giftMidQty2 = giftMidQty2.subtract(BigDecimal.ONE);
                else
                    giftMidQty2 = BigDecimal.ZERO;

                break;
        }
        if (giftMidQty2.compareTo(BigDecimal.ZERO) == 0) {
            giftMidQtyEdit.setText("");
        } else if (checkGiftStock(sumBaseQty(giftBigQty,giftMidQty2,giftSmallQty))) {
            setTextQuietly(giftMidQtyEdit, ConvertUtils.formatDecimal(giftMidQty2));
        }
    }

    public final void loadSaleType(int saleTypeId) {
        try {
            // If loading fails for any reason, the code falls back to sale type 1201 with a ratio
            // of 1.
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception e) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    public final int findMainEditField() {
        // Outside restricted mode the result is always 0. In restricted mode the first box holding
        // a positive value wins, checked in the order big, mid, small. Example: big 0 and mid 2
        // give mode 2.
        int mode = 0;
        if(restrictedMode){
            if(ValueHelper.parseChangedDouble(bigUnitQtyEdit) > 0.0) {
                mode = 1;
            }else if(ValueHelper.parseChangedDouble(midUnitQtyEdit) > 0.0) {
                mode = 2;
            }else if(ValueHelper.parseEditInt(smallUnitQtyEdit) > 0) {
                mode = 3;
            }
        }
        return mode;
    }
    public final int findGiftEditField() {
        int mode = 0;
        if(restrictedMode){
            if(ValueHelper.parseChangedDouble(giftBigQtyEdit) > 0.0) {
                mode = 1;
            }else if(ValueHelper.parseChangedDouble(giftMidQtyEdit) > 0.0) {
                mode = 2;
            }else if(ValueHelper.parseEditInt(giftSmallQtyEdit) > 0) {
                mode = 3;
            }
        }
        return mode;
    }
    public final void updateMainEditable() {
        // Mode 0 enables all three boxes; any other mode enables only its own box. The others stay
        // locked until the chosen box is emptied, because findMainEditField then returns 0.
        bigUnitQtyEdit.setEnabled(mainEditMode == 1 || mainEditMode == 0);
        midUnitQtyEdit.setEnabled(mainEditMode == 2 || mainEditMode == 0);
        smallUnitQtyEdit.setEnabled(mainEditMode == 3 || mainEditMode == 0);
    }

    public final void updateGiftEditable() {
        // Applies the same enable rule to the gift boxes using giftEditMode.
        giftBigQtyEdit.setEnabled(giftEditMode == 1 || giftEditMode == 0);
        giftMidQtyEdit.setEnabled(giftEditMode == 2 || giftEditMode == 0);
        giftSmallQtyEdit.setEnabled(giftEditMode == 3 || giftEditMode == 0);
    }

}
