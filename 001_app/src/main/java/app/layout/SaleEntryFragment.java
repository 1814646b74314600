/*
 * Drives the entry of one product line in a sale: quantities and unit prices at three unit levels
 * (big, mid, small), a total amount, and gift quantities, each typed in or stepped by buttons.
 * Edits arrive through onDelayedTextChanged, which acts only for the field that has focus. It
 * checks stock through stockValidator, recomputes prices or the amount, refreshes the quantity
 * summaries and then calls syncPriceRow or syncGiftRow. Those fill two rows cloned from
 * templateRow, priceDataRow for the sale and qtyDataRow for the gift, and pass them to
 * saveCallback, or drop a newly created row once all its quantities are zero. Price-scheme picks
 * come back through PriceHandler on the main thread, and applyPriceInfo clears focus first so its
 * own field updates are ignored by the delayed listener.
 */
package app.layout;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.view.View;
import android.view.animation.Animation;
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
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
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
import app.ui.list.BaseSaleItemView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class SaleEntryFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    public LinearLayout saleTypeLayout;
    public TextView scrqText;
    public TextView kcText;
    public EditText remarkEdit;
    public StatisticsQuantityView qtyStats;
    public LinearLayout giftBigRow;
    public EditTextDelayOnChanged giftBigQtyEdit;
    public TextView zpDdwText;
    public LinearLayout zpZdwLayout;
    public EditTextDelayOnChanged giftMidQtyEdit;
    public TextView giftMidQtyLabel;
    public LinearLayout giftSmallRow;
    public EditTextDelayOnChanged giftSmallQtyEdit;
    public TextView zpXdwText;
    public ImageView expandIcon;
    public ConstraintLayout detailPanel;
    public ConstraintLayout summaryPanel;
    public StatisticsQuantityView summaryQtyStats;
    public TextView amountLabel;
    public LinearLayout amountRow;
    public TextView stockErrorText;
    public TextView errorText;
    public Animation collapseAnim;
    public Animation expandAnim;
    public LinearLayout ddwLayout;
    public TextView bigUnitLabel;
    public TextView ddwText2;
    public EditTextDelayOnChanged bigQtyEdit;
    public EditTextDelayOnChanged bigPriceEdit;
    public LinearLayout midRow;
    public TextView midUnitLabel;
    public TextView midPriceLabel;
    public EditTextDelayOnChanged midQtyEdit;
    public EditTextDelayOnChanged midPriceEdit;
    public TextView smallUnitLabel;
    public int rowIndex;
    public TextView xdwText2;
    public EditTextDelayOnChanged smallQtyEdit;
    public EditTextDelayOnChanged smallPriceEdit;
    public LinearLayout smallRow;
    public TextView comType;
    public EditTextDelayOnChanged amountEdit;
    public LinearLayout panelRow;
    public TextView priceLabel;
    /**
     * Current prices per small, big and mid unit, kept consistent by applyUnitPrice. Amounts are
     * always computed from smallUnitPrice times the total quantity in small units.
     */
    public BigDecimal smallUnitPrice= BigDecimal.ZERO;
    public BigDecimal bigUnitPrice = BigDecimal.ZERO;
    public BigDecimal midUnitPrice=BigDecimal.ZERO;
    /**
     * Last accepted sale quantities per unit. The step buttons read the two units they do not
     * change from here rather than from the edit texts.
     */
    public BigDecimal bigQty=BigDecimal.ZERO;
    public BigDecimal midQty=BigDecimal.ZERO;
    public BigDecimal smallQty=BigDecimal.ZERO;
    /**
     * Total sale quantity in small units at the last accepted quantity edit. checkStock compares
     * against it so that lowering a quantity skips the zero-price guard.
     */
    public int lastTotalQty = 0;
    /**
     * Receives each candidate row and quantity in recordEntry to decide whether stock suffices,
     * and receives rows to remove in applyBoth.
     */
    public EntryHandler stockValidator = null;
    /**
     * Bound to the main looper, so the price-scheme selection posted from the dialog callback is
     * applied on the UI thread.
     */
    public Handler uiHandler=new PriceHandler(this);
    /**
     * Table of selectable sale types. It feeds the sale-type picker and is searched for id "1202"
     * before gift quantities may be stepped.
     */
    public Table dataSource = null;
    public Warehouse clientInfo = null;
    public ProductInfo product = null;
    public Customer priceScheme = null;

    /**
     * Sale row, filled by fillPriceRow. It is created lazily, either by checkStock before a stock
     * query or by syncPriceRow once a quantity is nonzero.
     */
    public Row priceDataRow = null;
    /**
     * Gift row, filled by fillGiftRow through syncGiftRow and created lazily by checkGiftStock or
     * syncGiftRow.
     */
    public Row qtyDataRow = null;
    /**
     * Source row copied by createRow. It also supplies the production date for stock checks and
     * its own position in the table for saveCallback.
     */
    public Row templateRow = null;
    public SaleType saleType = null;
    /**
     * Price currently in force. Manual edits of a price or the amount overwrite its value with the
     * small-unit price and set its type to 7.
     */
    public PriceInfo currentPrice = null;
    public int consignmentType = 0;
    /**
     * Last accepted gift quantities per unit. A gift edit whose value does not convert to whole
     * small units is reset to these.
     */
    public BigDecimal lastBigQty=BigDecimal.ZERO;
    public BigDecimal lastMidQty=BigDecimal.ZERO;
    public BigDecimal lastSmallQty=BigDecimal.ZERO;
    /**
     * Amount restored into amountEdit when a zero amount is rejected. updateAmountText and
     * accepted amount edits keep it current.
     */
    public BigDecimal lastAmount= BigDecimal.ZERO;

    public BaseSaleItemView.OnAddNewRowListener saveCallback=null;

    public final boolean checkGiftStock()  //检查赠品的库存
    {
        // Gift quantities are converted to small units the same way calcSmallQty converts sale
        // quantities. A zero total clears the gift stock error without asking stockValidator.
        if (product.sortOrder!=0)//商品库存不够不受控
            return true;
        BigDecimal ddwsl = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal zdwsl = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal xdwsl = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);
        BigDecimal xsl = (ddwsl.multiply(product.conversionRate));
        int zsl = ValueHelper.sumDecimalsToInt(zdwsl, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), xsl, xdwsl);
        if (zsl==0){
            hideStockError();
            return true;
        }
        // stockValidator needs a row to record against, so the gift row is created here even
        // before syncGiftRow would create it.
        if (qtyDataRow==null)
            qtyDataRow=createRow();
        if (stockValidator.recordEntry(qtyDataRow,product.productId,
                templateRow.getDate(templateRow.table.getFieldIndex("producedate")), zsl)) {
            //有库存
            hideStockError();
            return true;
        } else {
            UiHelper.showToast("出库超出库存数量！");
            stockErrorText.setVisibility(View.VISIBLE);
            stockErrorText.setError("");
            stockErrorText.setText("库存不足！");
            return false;
        }
    }
    /**
     * The quantity passed in is in small units and is normally taken from the edit texts before
     * the fields are updated, so it is checked before being accepted.
     */
    public final boolean checkStock(int currenntQty) {//检查销售是否超出库存
        if (product.sortOrder!=0)//商品库存不够不受控
            return true;
        // A zero quantity always passes and clears the error, which lets a field be emptied even
        // when stock is short.
        if (currenntQty == 0) {
            hideErrorText();
            return true;
        }
        if (this.priceDataRow == null)
            this.priceDataRow = createRow();
        BigDecimal jgsl = smallUnitPrice;
        // Rejects a zero unit price only when the ratio of the sale type is nonzero and the
        // quantity is not shrinking. For example, lowering a total from 10 to 4 while the price is
        // zero still passes this guard.
        if ((currenntQty >= lastTotalQty) && (jgsl.compareTo(BigDecimal.ZERO) == 0) && (saleType.price.compareTo(BigDecimal.ZERO) != 0)) { //只有出库的数量不少于上次的数量才需要判断

            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        // Stock is checked per product and production date from templateRow. A false result shows
        // the shared errorText, which hideErrorText clears again on a later pass.
        if (stockValidator.recordEntry(this.priceDataRow, this.product.productId,
                this.templateRow.getDate(templateRow.table.getFieldIndex("producedate")), currenntQty)) {
            //有库存
            hideErrorText();
            return true;
        } else {
            UiHelper.showToast("出库超出库存数量！");
            showError("库存不足！");
            return false;
        }

    }
    public final void showError(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setError("");
        errorText.setText(message);
    }
    /**
     * Bounds apply only when they are positive and only while the current price type is 1, 3 or 7,
     * the last being what manual edits set. Any other type passes, and passing also hides
     * errorText, including a stock message shown there.
     */
    public boolean checkPriceRange(BigDecimal price) {
        if (this.product.sortOrder!=0)//产品无库存不受控,直接返回true
            return true;
        BigDecimal minPrice = this.product.minPrice;
        BigDecimal maxPrice = this.product.maxPrice;

        if (minPrice.doubleValue() > 0) {
            if (price.compareTo(minPrice) < 0) {
                if ((currentPrice.priceType == 1) || (currentPrice.priceType == 3)
                        || (currentPrice.priceType == 7)) {
                    showPriceBoundError(minPrice, 0);
                    return false;
                }
            }
        }
        if (maxPrice.doubleValue() > 0) {
            if (price.compareTo(maxPrice) > 0) {
                if ((currentPrice.priceType == 1) || (currentPrice.priceType == 3)
                        || (currentPrice.priceType == 7)) {
                    showPriceBoundError(maxPrice, 1);
                    return false;
                }
            }
        }
        hideErrorText();
        return true;
    }

    /**
     * The message shows the bound followed by the small unit name. The UserSession flag chosen by
     * the side of the bound decides between an adjust-the-price wording and a plain hint wording.
     */
    public void showPriceBoundError(BigDecimal boundPrice, int flag) { //flag 0-lowprice，1-highprice
        StringBuilder priceBuilder = new StringBuilder();
        ValueHelper.appendDecimalTo(boundPrice, priceBuilder, "/");
        String strPrice = priceBuilder.append(product.smallUnit).toString();
        StringBuilder message = new StringBuilder();
        if (flag == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message,"低于最低价(",strPrice,")，请调整。");
            } else {
                ValueHelper.appendThree(message,"提示！产品最低售价(",strPrice,")");
            }
        } else {  //highPrice
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message,"高于最高价(",strPrice,")，请调整。");
            } else {
                ValueHelper.appendThree(message,"提示！产品最高售价(",strPrice,")");
            }
        }
        showError(message.toString());
    }

    /**
     * Uses the same conversion as calcTotalSmallQty but takes its quantities as arguments, so the
     * step buttons can test a value before writing it into the field.
     */
    public final int calcSmallQty(BigDecimal bigWorkQty, BigDecimal midWorkQty, BigDecimal smallWorkQty) { //根据大中小获取转成小单位数量
        BigDecimal oneU = (bigWorkQty.multiply(product.conversionRate));
        return ValueHelper.sumDecimalsToInt(midWorkQty, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), oneU, smallWorkQty);
    }

    /**
     * Builds a SaleEditFragment rather than this class itself, wiring in the activity and the
     * stock validator before it is shown.
     */
    public static SaleEntryFragment newInstance2(MainActivity activity, final EntryHandler saleStockValidator) {
        SaleEditFragment saleEditFragment = new SaleEditFragment();
        saleEditFragment.activity = activity;
        saleEditFragment.stockValidator = saleStockValidator;
        return saleEditFragment;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Each case returns at once unless its field has focus. Text set by code after
        // clearAllFocus therefore never triggers these recalculations.
        switch (view.getId()) {
            case R.id.txtDDWSL:
                if (!bigQtyEdit.hasFocus())
                    break;
                // Stock is checked against the new text of all three edits, before bigQty changes.
                // On failure focus is cleared and the field is reset to bigQty at the bottom of
                // the case.
                if (checkStock(calcTotalSmallQty())) {
                    BigDecimal ddwsl = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
                    BigDecimal bl =  product.conversionRate;
                    BigDecimal xdwsl = (ddwsl.multiply(bl));
                    // When the helper reports a fractional small-unit result, the toast is shown
                    // and control falls through to the reset below. Only a whole conversion leaves
                    // the new value in place and breaks out early.
                    if (ValueHelper.subtractDoubles(xdwsl.intValue(), xdwsl.intValue(), xdwsl.doubleValue(), xdwsl.intValue()) > 0) {
                        UiHelper.showToast("大数量无法转换成小单位");
                    } else  //没有小数量可以转换
                    {
                        bigQty = ddwsl;
                        lastTotalQty = calcTotalSmallQty();
                        updateAmountText();
                        updateQtyStats();
                        syncPriceRow();
                        break;
                    }
                } else {
                    bigQtyEdit.clearFocus();
                }
                // Reached only when the stock check fails or the conversion is not whole, and puts
                // back the last accepted big quantity.
                bigQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
                break;
            case R.id.txtZDWSL:
                if (!midQtyEdit.hasFocus())
                    break;

                if (checkStock(calcTotalSmallQty())) {
                    BigDecimal zdwsl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
                    BigDecimal bl = (new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                    BigDecimal xdwsl = (zdwsl.multiply(bl));
                    if (ValueHelper.subtractDoubles(xdwsl.intValue(), xdwsl.intValue(), xdwsl.doubleValue(), xdwsl.intValue()) > 0) {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                    } else  //没有小数量可以转换
                    {
                        // An unchanged value skips the recalculation, so refocusing or retyping
                        // the same number does not resync the row.
                        if (zdwsl.compareTo(midQty) == 0)
                            break;
                        midQty = zdwsl;
                        lastTotalQty = calcTotalSmallQty();
                        updateAmountText();
                        updateQtyStats();
                        syncPriceRow();
                        break;
                    }
                } else {
                    midQtyEdit.clearFocus();
                }
                midQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
                break;
            case R.id.txtXDWSL:
                if (!smallQtyEdit.hasFocus())
                    break;

                // Small quantities get no fractional check here. Only stock decides, and a failure
                // resets the field to smallQty.
                if (checkStock(calcTotalSmallQty())) {
                    BigDecimal xdwsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());
                    if (xdwsl.compareTo(smallQty) == 0)
                        break;
                    smallQty = xdwsl;
                    lastTotalQty = calcTotalSmallQty();
                    updateAmountText();
                    updateQtyStats();
                    syncPriceRow();
                } else {
                    smallQtyEdit.clearFocus();
                    smallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));
                }
                break;
            case R.id.txtzdj: { //用户修改中单位单价时，重新计算金额和单位单价
                if (!midPriceEdit.hasFocus()) break;
                BigDecimal midPrice = ConvertUtils.toBigDecimalOrZero(midPriceEdit.getText());
                // The mid price is turned back into a small-unit price with 8 decimals, half-up.
                // For example, a mid price of 9 with a mid ratio of 6 gives 1.5.
                BigDecimal smallPrice = midPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                if (midUnitPrice.compareTo(midPrice) == 0)//这个表示单价没有变化
                    break;
                // The edited field is excluded, so the user's text is not rewritten while they
                // type. The other two price edits and the fields are updated from the small-unit
                // price.
                applyUnitPrice(smallPrice, R.id.txtzdj);
                updateAmountText();

                currentPrice.priceValue = smallPrice;
                currentPrice.priceType = 7;
                showPriceText(currentPrice);
                checkPriceRange(smallPrice);
                syncPriceRow();
                break;
            }
            case R.id.txtddj: {
                if (!bigPriceEdit.hasFocus()) break;
                BigDecimal price = ConvertUtils.toBigDecimalOrZero(bigPriceEdit.getText());
                // Divides by conversionRate, which must be nonzero. For example, a big price of 18
                // with a rate of 12 gives a small-unit price of 1.5.
                BigDecimal smallPrice = price.divide(product.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                if (bigUnitPrice.compareTo(price) == 0)
                    break; //这个表示价格没有变化
                applyUnitPrice(smallPrice, R.id.txtddj);
                updateAmountText();
                currentPrice.priceValue = smallPrice;
                currentPrice.priceType = 7;
                showPriceText(currentPrice);
                checkPriceRange(smallPrice);
                syncPriceRow();
                break;
            }
            case R.id.txtxdj: { //用户修改小单位单价时，重新计算金额和单位单价
                if (!smallPriceEdit.hasFocus()) break;
                // The small price is read straight from the edit, scaled to 8 decimals half-up,
                // before it is compared with the current value.
                BigDecimal price = ValueHelper.parseEditDecimalScaled(smallPriceEdit, 8, BigDecimal.ROUND_HALF_UP);
                if (smallUnitPrice.compareTo(price) == 0)
                    break; //这个表示单价没有变化
                applyUnitPrice(price, R.id.txtxdj);
                updateAmountText();
                currentPrice.priceValue = price;
                currentPrice.priceType = 7;
                showPriceText(currentPrice);
                checkPriceRange(price);
                syncPriceRow();
                break;
            }
            case R.id.txtzje:
                if (!amountEdit.hasFocus()) break;
                // Tests the accepted quantity fields, not the edit texts. With no accepted
                // quantity, an amount cannot be turned into a price, so it is cleared.
                if (bigQty.compareTo(BigDecimal.ZERO) == 0 &&
                        midQty.compareTo(BigDecimal.ZERO) == 0
                        && smallQty.compareTo(BigDecimal.ZERO) == 0) {
                    amountEdit.setText("");
                    lastAmount = BigDecimal.ZERO;
                    UiHelper.showToast("请先输入产品数量。");
                } else {
                    BigDecimal zje = ValueHelper.parseChangedDecimal(amountEdit);
                    // A zero amount is accepted only when the ratio of the sale type is zero.
                    // Otherwise the previous amount is restored.
                    if (saleType.price.compareTo(BigDecimal.ZERO) == 0 || zje.compareTo(BigDecimal.ZERO) != 0) {
                        BigDecimal zljsl=ValueHelper.parseChangedDecimal(bigQtyEdit).multiply(product.conversionRate);
                        BigDecimal zzyldsl= ValueHelper.parseChangedDecimal(midQtyEdit).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                        BigDecimal zxsl= ValueHelper.parseChangedDecimal(smallQtyEdit);
                        BigDecimal zxsl2=zljsl.add(zzyldsl).add(zxsl);
                        if (zxsl2.compareTo(BigDecimal.ZERO) == 0) {
                            UiHelper.showToast("请先输入产品数量。");
                            break;
                        }
                        // Derives the unit price from the typed amount. For example, 100 over 33
                        // small units gives 3.03030303, and excluding id 0 refreshes all three
                        // price edits while the amount keeps the user's text.
                        BigDecimal price2 = zje.divide(zxsl2,8, BigDecimal.ROUND_HALF_UP);
                        applyUnitPrice(price2, 0);
                        currentPrice.priceValue = price2;
                        currentPrice.priceType = 7;
                        showPriceText(currentPrice);
                        checkPriceRange(price2);
                        lastAmount = zje;
                        syncPriceRow();
                    } else {
                        amountEdit.setText(UiHelper.formatAmount(lastAmount));
                        UiHelper.showToast("金额不能为0。");
                    }
                }
                break;
            case R.id.et_zp_ddwsl: {
                if (!giftBigQtyEdit.hasFocus())
                    break;

                // Gift quantities are checked for whole small units like sale quantities. A
                // passing value then updates the gift row before its stock is checked, and is
                // remembered for later resets.
                BigDecimal giftQty = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());
                BigDecimal biger =  product.conversionRate;
                BigDecimal smallNumber = (giftQty.multiply(biger));
                if (ValueHelper.subtractDoubles(smallNumber.intValue(), smallNumber.intValue(), smallNumber.doubleValue(), smallNumber.intValue()) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    giftBigQtyEdit.setText(ConvertUtils.formatDecimal(lastBigQty));
                } else {
                    syncGiftRow();
                    checkGiftStock();
                    lastBigQty = giftQty;
                    updateQtyStats();
                }
                break;
            }
            case R.id.et_zp_zdwsl: {
                if (!giftMidQtyEdit.hasFocus())
                    break;
                BigDecimal giftQty = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());
                BigDecimal biger = (new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                BigDecimal smallNumber = (giftQty.multiply(biger));
                if (ValueHelper.subtractDoubles(smallNumber.intValue(), smallNumber.intValue(), smallNumber.doubleValue(), smallNumber.intValue()) > 0) {
                    UiHelper.showToast("中数量无法转换成小单位");
                    giftMidQtyEdit.setText(ConvertUtils.formatDecimal(lastMidQty));
                } else {
                    syncGiftRow();
                    checkGiftStock();
                    lastMidQty = giftQty;
                    updateQtyStats();
                }
                break;
            }
            case R.id.et_zp_xdwsl: {
                if (!giftSmallQtyEdit.hasFocus())
                    break;
                BigDecimal giftQty = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());
                // A small gift quantity must itself be whole. Otherwise it is reset to
                // lastSmallQty.
                if (ValueHelper.subtractDoubles(giftQty.intValue(), giftQty.intValue(), giftQty.doubleValue(), giftQty.intValue()) > 0) {
                    UiHelper.showToast("小单位不能有小数。");
                    giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(lastSmallQty));
                } else {
                    syncGiftRow();
                    checkGiftStock();
                    lastSmallQty = giftQty;
                    updateQtyStats();
                }
                break;
            }
            default:
                break;
        }
    }
    /**
     * Worked example: 2 big at a rate of 12, 1 mid at a ratio of 6 and 3 small give 24 + 6 + 3 =
     * 33 small units, and at 1.5 each the amount is 49.50. A mid quantity is added only when it is
     * above zero.
     */
    public final void updateAmountText() {  //当用户数量发生变化或单位单价发生变化时调用，根据数量和单位单价计算当前金额，更新金额显示内容
        BigDecimal bigQty = ValueHelper.parseChangedDecimal(bigQtyEdit);
        BigDecimal midQty =ValueHelper.parseChangedDecimal(midQtyEdit);
        BigDecimal smallQty =ValueHelper.parseChangedDecimal(smallQtyEdit);
        BigDecimal oneU = bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate,"")));
        BigDecimal u1 = (midQty.compareTo(BigDecimal.ZERO) > 0) ? (oneU.add(midQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))))) : oneU;
        BigDecimal qty = u1.add(smallQty);
        BigDecimal amount = smallUnitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        lastAmount=amount;
    }

    /**
     * Derives the big and mid prices from the small-unit price. For example, 1.5 with a rate of 12
     * and a mid ratio of 6 gives 18 and 9. The big price is shown with 2 decimals and the others
     * with 8, and a zero price empties the edits instead of showing 0.
     */
    public final void applyUnitPrice(BigDecimal price, int excludeSource) { //excludeSource表示不需要更新的输入控件id
        BigDecimal big= price.multiply(product.conversionRate);
        BigDecimal mid=price.multiply(new BigDecimal(product.midUnitRatio));
        bigUnitPrice =big;
        midUnitPrice=mid;
        smallUnitPrice=price;
        if (price.compareTo(BigDecimal.ZERO)!=0) {
            if (smallPriceEdit.getId() != excludeSource)
                ValueHelper.setChangedScaled(price, 8, BigDecimal.ROUND_HALF_UP, smallPriceEdit);
            if (midPriceEdit.getId() != excludeSource)
                ValueHelper.setChangedScaled(mid, 8, BigDecimal.ROUND_HALF_UP, midPriceEdit);
            if (bigPriceEdit.getId() != excludeSource)
                ValueHelper.setChangedScaled(big, 2, BigDecimal.ROUND_HALF_UP, bigPriceEdit);
        }else
        {
            if (smallPriceEdit.getId() != excludeSource)
                smallPriceEdit.setText("");
            if (midPriceEdit.getId() != excludeSource)
                midPriceEdit.setText("");
            if (bigPriceEdit.getId() != excludeSource)
                bigPriceEdit.setText("");
        }
    }

    public final void showPriceText(PriceInfo price) {
        String strtype = price.getPriceTypeName();
        priceLabel.setText(strtype);
    }

    /**
     * Focus is cleared before any field is written, so the delayed listener skips these
     * programmatic changes. The ratio of the sale type is applied here: a value of 10 with a ratio
     * of 0.5 sets a small-unit price of 5, while currentPrice keeps 10.
     */
    public final void applyPriceInfo(PriceInfo price) {
        clearAllFocus();
        BigDecimal b = price.priceValue;
        b = b.multiply(saleType.price);//将价格乘以价格比
        applyUnitPrice(b, 0);
        updateAmountText();
    }


    /**
     * Reads the current edit texts, so it reflects typed values that have not yet been accepted
     * into bigQty, midQty and smallQty.
     */
    public final int calcTotalSmallQty() {
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());
        BigDecimal oneU = (bigQty.multiply(product.conversionRate));
        return  ValueHelper.sumDecimalsToInt(midQty, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), oneU, smallQty);
    }

    public final void updateQtyStats() {
        String bigText;
        // Each unit with a name shows its sale and gift quantities combined by the helper, falling
        // back to "0". A unit with no name shows nothing, and both the detail and summary stats
        // views get the same text.
        if (!product.bigUnitName.isEmpty()) {
            bigText = ValueHelper.joinQtyText(giftBigQtyEdit, ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText()));
            if (bigText.isEmpty())
                bigText = "0";
        } else {
            bigText = "";
        }
        String midText;
        if (!product.midUnitName.isEmpty()) {
            midText = ValueHelper.joinQtyText(giftMidQtyEdit, ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText()));
            if (midText.isEmpty())
                midText = "0";
        } else {
            midText = "";
        }
        String smallText;
        if (!product.smallUnit.isEmpty()) {
            smallText = ValueHelper.joinQtyText(giftSmallQtyEdit, ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText()));
            if (smallText.isEmpty())
                smallText = "0";
        } else {
            smallText = "";
        }
        qtyStats.bigQtyText.setText(bigText);
        qtyStats.midQtyText.setText(midText);
        qtyStats.smallQtyText.setText(smallText);
        summaryQtyStats.bigQtyText.setText(bigText);
        summaryQtyStats.midQtyText.setText(midText);
        summaryQtyStats.smallQtyText.setText(smallText);
        if (ValueHelper.editIsBlank(amountEdit)) {
            amountLabel.setText("0元");
        } else {
            amountLabel.setText(ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元"));
        }
    }

    /**
     * Requesting focus first lets the text change produced here pass the focus test in
     * onDelayedTextChanged, which then recomputes the amount and the row.
     */
    public void onBigQtyStep(View v) {
        bigQtyEdit.requestFocus();
        BigDecimal qtyDDW = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(bigQtyEdit)) {
            qtyDDW = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        }
        switch (v.getId()) {
            case R.id.ddwAdd:
                qtyDDW = qtyDDW.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo only returns -1, 0 or 1, so this means strictly greater than one.
                // Exactly one, like any value below it, drops to zero, which is also what the
                // other step methods produce.
                if (qtyDDW.compareTo(BigDecimal.ONE) >= 1) {
                    qtyDDW = qtyDDW.subtract(BigDecimal.ONE);
                } else {
                    qtyDDW = BigDecimal.ZERO;
                }
                break;
        }
        // Zero empties the field without a stock check. A nonzero value is written only if stock
        // covers it together with the accepted mid and small quantities.
        if (qtyDDW.compareTo(BigDecimal.ZERO) == 0) {
            bigQtyEdit.setText("");
        } else if (checkStock(calcSmallQty( qtyDDW, midQty, smallQty))  ) {
            setTextSafe(bigQtyEdit, ConvertUtils.formatDecimal(qtyDDW));
        }
    }

    /**
     * Same pattern as onBigQtyStep for the mid unit, pairing the candidate value with the accepted
     * big and small quantities.
     */
    public void onMidQtyStep(View v) {
        midQtyEdit.requestFocus();
        BigDecimal qtyZDW = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(midQtyEdit)) {
            qtyZDW = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        }
        switch (v.getId()) {
            case R.id.zdwAdd:
                qtyZDW = qtyZDW.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (qtyZDW.compareTo(BigDecimal.ONE) >= 0) {
                    qtyZDW = qtyZDW.subtract(BigDecimal.ONE);
                } else {
                    qtyZDW = BigDecimal.ZERO;
                }
                break;
        }
        if (qtyZDW.compareTo(BigDecimal.ZERO) == 0) {
            midQtyEdit.setText("");
        } else if (checkStock(calcSmallQty(bigQty, qtyZDW, smallQty))) {
            setTextSafe(midQtyEdit, ConvertUtils.formatDecimal(qtyZDW));
        }
    }

    /**
     * Same pattern for the small unit, pairing the candidate value with the accepted big and mid
     * quantities.
     */
    public void onSmallQtyStep(View v) {
        smallQtyEdit.requestFocus();
        BigDecimal qtyXDW = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallQtyEdit)) {
            qtyXDW = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());
        }
        switch (v.getId()) {
            case R.id.xdwAdd:
                qtyXDW = qtyXDW.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (qtyXDW.compareTo(BigDecimal.ONE) >= 0) {
                    qtyXDW = qtyXDW.subtract(BigDecimal.ONE);
                } else {
                    qtyXDW = BigDecimal.ZERO;
                }
                break;
        }
        if (qtyXDW.compareTo(BigDecimal.ZERO) == 0) {
            smallQtyEdit.setText("");
        } else if (checkStock(calcSmallQty(bigQty, midQty,qtyXDW))) {
            setTextSafe(smallQtyEdit, ConvertUtils.formatDecimal(qtyXDW));
        }
    }

    /**
     * Switches between the full editor and the compact summary, and on collapse also leaves search
     * mode in the activity.
     */
    public void toggleDetailPanel() {
        if (detailPanel.getVisibility() == View.VISIBLE) {
            expandIcon.startAnimation(collapseAnim);
            detailPanel.setVisibility(View.GONE);
            smallRow.setVisibility(View.INVISIBLE);
            panelRow.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            summaryPanel.setVisibility(View.VISIBLE);
        } else {
            expandIcon.startAnimation(expandAnim);
            detailPanel.setVisibility(View.VISIBLE);
            smallRow.setVisibility(View.VISIBLE);
            panelRow.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.GONE);
        }
    }
    public final void hideErrorText() {
        if (errorText.getVisibility() == View.GONE)
            return;
        errorText.setVisibility(View.GONE);
        errorText.setError(null);
        errorText.setText("");
    }

    public final void hideStockError() {
        if (stockErrorText.getVisibility() == View.GONE)
            return;
        stockErrorText.setVisibility(View.GONE);
        stockErrorText.setError(null);
        stockErrorText.setText("");
    }

    /**
     * The copy gets a RowIndex one past rowIndex. The sync methods rely on this mark to recognise
     * rows created here and drop them when emptied, rather than keeping them with rowid "0".
     */
    public final Row createRow()
    {
        Row cloneRow = this.templateRow.table.copyRow(this.templateRow);
        cloneRow.extras.put("RowIndex", this.rowIndex + 1);
        cloneRow.extras.put("type", this.consignmentType);
        cloneRow.extras.put("ckid", this.clientInfo.warehouseId.toString());
        return cloneRow;
    }
    public final void clearRowValues(Row row)  //将行中非默认数据清空
    {
        // A null row is ignored, which lets saveRows be called with only one row.
        if (row==null)
            return;
        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("bz")] = "";
    }
    /**
     * Both rows are blanked before being handed to stockValidator.applyBoth. The sync methods pass
     * null for the second row when removing just one.
     */
    public final void saveRows(Row priceRow, Row qtyRow) {
        clearRowValues(priceRow);
        clearRowValues(qtyRow);
        stockValidator.applyBoth(priceRow, qtyRow);
    }

    public final void syncPriceRow() {
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        // The decision is based on the edit texts, so clearing every quantity field is what
        // removes or zeroes the sale row.
        boolean isNullPriceRow =bigQty.compareTo(BigDecimal.ZERO) == 0 &&
                midQty.compareTo(BigDecimal.ZERO) == 0
                && smallQty.compareTo(BigDecimal.ZERO) == 0;
        if (this.priceDataRow != null) {
            // A row of earlier origin keeps its place with rowid "0" and is refilled with zero
            // quantities, while a row made by createRow is handed to saveRows and forgotten.
            if (isNullPriceRow) {
                this.priceDataRow.values[this.priceDataRow.table.getFieldIndex("rowid")] = "0";
                // 新增的行数量清空后直接移除
                if ((Integer) this.priceDataRow.getExtra("RowIndex") > this.rowIndex) {
                    this.saveRows(this.priceDataRow, null);
                    this.priceDataRow = null;
                    return;
                }
            }
            fillPriceRow(this.priceDataRow);
        } else {
            // No row is created while every quantity is zero, so an untouched line adds nothing.
            if (isNullPriceRow)
                return;
            Row row = createRow();
            fillPriceRow(row);
            this.priceDataRow = row;
        }
    }

    /**
     * Mirrors syncPriceRow for the gift row, keyed on the three gift edits.
     */
    public final void syncGiftRow() {
        BigDecimal giftBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal giftMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal giftSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        boolean isNullQtyRow =  giftBigQty.compareTo(BigDecimal.ZERO) == 0 &&
                giftMidQty.compareTo(BigDecimal.ZERO) == 0
                && giftSmallQty.compareTo(BigDecimal.ZERO) == 0;
        if (this.qtyDataRow != null) {
            if (isNullQtyRow) {
                this.qtyDataRow.values[this.qtyDataRow.table.getFieldIndex("rowid")] = "0";
                // 新增的行数量清空后直接移除
                if ((Integer) this.qtyDataRow.getExtra("RowIndex") > this.rowIndex) {
                    this.saveRows(this.qtyDataRow, null);
                    this.qtyDataRow = null;
                    return;
                }
            }
            fillGiftRow(this.qtyDataRow);
        } else {
            if (isNullQtyRow)
                return;
            Row row = createRow();
            fillGiftRow(row);
            this.qtyDataRow = row;
        }
    }

    public final void fillPriceRow(Row priceRow)
    {
        // Records the sale type, the three unit quantities, the total in small units, the price
        // type and the small-unit price. The amount is recomputed exactly as in updateAmountText,
        // then saveCallback receives the row with the position of templateRow, so saveCallback
        // must be set before any quantity is synced.
        priceRow.setInt("saleType",saleType.id);

        BigDecimal bigQty = ValueHelper.parseChangedDecimal(bigQtyEdit);
        BigDecimal midQty =ValueHelper.parseChangedDecimal(midQtyEdit);
        // The helper is given the small edit, the row, the field "dsl" and bigQty, and its return
        // value is used as the small quantity.
        BigDecimal smallQty = ValueHelper.storeDecimalField(smallQtyEdit, priceRow, "dsl", bigQty);

        priceRow.setDecimal("zsl", midQty);
        priceRow.setDecimal("xsl", smallQty);

        BigDecimal oneU = (bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate,""))));
        BigDecimal u1 = (midQty.compareTo(BigDecimal.ZERO) > 0) ? ((oneU.add(midQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio,""))))))
                :oneU;
        BigDecimal qty = u1.add(smallQty);
        BigDecimal amount = smallUnitPrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        priceRow.setDecimal("quantity",qty);
        priceRow.setInt("jgjb",currentPrice.priceType);
        priceRow.setDecimal("price",smallUnitPrice);
        priceRow.setDecimal("amount",amount);
        String strRemark = remarkEdit.getText().toString();
        priceRow.values[priceRow.table.getFieldIndex("bz")]  =strRemark;
        priceRow.setInt("ConsignmentType",this.consignmentType);
        saveCallback.onRowAdded(priceRow,templateRow.table.rows.indexOf(templateRow));

    }
    public final void fillGiftRow(Row zpRow){
        BigDecimal ddwsl = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());
        BigDecimal giftMidQ = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());
        BigDecimal xdwsl = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());

        // Gift rows always carry sale type "1202" and price type 6, with price and amount fixed at
        // "0.00". Only the quantities and the remark vary.
        zpRow.values[zpRow.table.getFieldIndex("saleType")] = "1202";
        zpRow.setDecimal("dsl",ddwsl);
        zpRow.setDecimal("zsl",giftMidQ);
        zpRow.setDecimal("xsl",xdwsl);

        BigDecimal oneU = (ddwsl.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate,""))));
        BigDecimal u1 = (giftMidQ.compareTo(BigDecimal.ZERO) > 0) ? ((oneU.add(giftMidQ.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio,""))))))
                :oneU;
        BigDecimal qty = u1.add(xdwsl);
        zpRow.setDecimal("quantity",qty);
        zpRow.setInt("jgjb",6);
        zpRow.values[zpRow.table.getFieldIndex("price")] = "0.00";
        zpRow.values[zpRow.table.getFieldIndex("amount")] = "0.00";
        String strRemark = remarkEdit.getText().toString();
        zpRow.values[zpRow.table.getFieldIndex("bz")]  =strRemark;

        saveCallback.onRowAdded(zpRow,templateRow.table.rows.indexOf(templateRow));
    }

    @Override
    public boolean isPageReady() {
        // Both checks always run, without short-circuiting, so the sale and gift error views are
        // both refreshed before the page is judged.
        boolean result = checkStock(calcTotalSmallQty());
        boolean zsRes = checkGiftStock(); //检测赠送与是否超出
        if (result&&zsRes) {
            if (this.priceDataRow != null) //只有价格行不为空时才检查价格
            {

                // The price is read back from the stored row. An out-of-range price blocks the
                // page only while the total sale quantity is positive.
                BigDecimal price = this.priceDataRow.getDecimal(priceDataRow.table.getFieldIndex("price"), -1);
                if (!checkPriceRange(price)) //价格错误,提示在checkPriceRange()中显示
                {
                    if (calcTotalSmallQty() > 0) {
                        UiHelper.showToast("单价不正确请调整！");
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }


    public void showSaleTypeDialog() {
        // With one sale type or none there is nothing to choose, so no dialog opens.
        if (dataSource.getRowCount() <= 1) {
            return;
        }
        Bundle args = ValueHelper.singleStringBundle("title","选择销售类型");
        PriceInfo pi = product.resolvePrice(priceScheme);
        // The dialog shows the resolved price for the big unit, its small-unit value times
        // conversionRate. The chosen row is handed to loadSaleRow.
        BigDecimal du = pi.priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate,"")));
        ValueHelper.putBundleDecimal(args, "unitName", product.bigUnitName, du, "price");
        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = dataSource;
        dialog.showWithCallback(activity.getDialogFragmentManager(), this::loadSaleRow);
    }
    public void showPriceSchemeDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(product, priceScheme);
        dialog.priceInfo = currentPrice;
        dialog.selectListener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                // Checks run in order: permission, read-only scheme, a placeholder "--" big price
                // (either a load-more entry or an unset scheme), then a zero sale-type ratio. Only
                // a row passing all of them is applied.
                if (!UserSession.isPrintEnabled) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                    return;
                }
                boolean readOnly = row.getBoolean("isReadOnly");
                String message;
                if (readOnly) {
                    message = "此价格方案无法使用。";
                } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                    if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) { //显示更多
                        message = "加载更多的历史单价。";
                    } else { //该客户此价格方案未设置
                        message = "该客户此价格方案未设置，无法使用。";
                    }
                } else if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                    // With a zero ratio the note only goes to the logging helper and the method
                    // returns, so no toast appears.
                    ValueHelper.appendAndLog(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");
                    return;
                } else {
                    // The price type and price are sent as message 0 through uiHandler, and
                    // PriceHandler applies them to the fragment.
                    Message msg = new Message();
                    msg.what = 0;
                    Bundle bundle = new Bundle();
                    ValueHelper.putFieldIntBundle(row.table, "jgjb", row, bundle, "jgjb");
                    bundle.putDouble("price",row.getDouble(row.table.getFieldIndex("price"),-1));
                    msg.setData(bundle);
                    uiHandler.sendMessage(msg);
                    return;
                }
                UiHelper.showToast(message);
            }
        };
        dialog.showDialog(activity.getDialogFragmentManager(), "priceDialog");
    }
    public final void setTextSafe(EditText editText, String text) {
        ValueHelper.setTextWithSelection(editText, text, 0);
    }

    public void onGiftBigQtyStep(View view) {

        // Gift quantities may be stepped only when the sale-type table has a row with id "1202".
        // Without it a message is shown and nothing changes.
        Row row = dataSource.findRow("id", "1202");  //寻找赠送的销售类型
        if (row == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限", new Object[0]);
            return;
        }
        // Focus is requested so the delayed listener handles the new text, running the whole-unit
        // check, the gift row sync and the gift stock check. No stock check is done here.
        giftBigQtyEdit.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftBigQtyEdit)) {
            qty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        }
        switch (view.getId()) {
            case R.id.ddw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            giftBigQtyEdit.setText("");
        } else {
            setTextSafe(giftBigQtyEdit, ConvertUtils.formatDecimal(qty));
        }
    }

    /**
     * Same rules as onGiftBigQtyStep for the mid gift quantity.
     */
    public void onGiftMidQtyStep(View view) {
        Row row = dataSource.findRow("id", "1202");  //寻找赠送的销售类型
        if (row == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限", new Object[0]);
            return;
        }
        giftMidQtyEdit.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftMidQtyEdit)) {
            qty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        }
        switch (view.getId()) {
            case R.id.zdw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            giftMidQtyEdit.setText("");
        } else {
            setTextSafe(giftMidQtyEdit, ConvertUtils.formatDecimal(qty));
        }
    }

    /**
     * Same rules as onGiftBigQtyStep for the small gift quantity.
     */
    public void onGiftSmallQtyStep(View view) {
        Row row = dataSource.findRow("id", "1202");  //寻找赠送的销售类型
        if (row == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限", new Object[0]);
            return;
        }

        giftSmallQtyEdit.requestFocus();
        BigDecimal qty = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(giftSmallQtyEdit)) {
            qty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);
        }
        switch (view.getId()) {
            case R.id.xdw_zp_add:
                qty = qty.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;
        }
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            giftSmallQtyEdit.setText("");
        } else {
            setTextSafe(giftSmallQtyEdit, ConvertUtils.formatDecimal(qty));
        }
    }
    public final void clearAllFocus() {  //清空所有输入控件的焦点，使程序修改内容时不触发延时的文本变化处理
        smallPriceEdit.clearFocus();
        midPriceEdit.clearFocus();
        bigPriceEdit.clearFocus();
        amountEdit.clearFocus();
        giftBigQtyEdit.clearFocus();
        giftMidQtyEdit.clearFocus();
        giftSmallQtyEdit.clearFocus();
        bigQtyEdit.clearFocus();
        midQtyEdit.clearFocus();
        smallQtyEdit.clearFocus();
        amountEdit.clearFocus();
    }
    /**
     * The stock figure is given in small units and formatted across big, mid and small units using
     * the product's conversion rate and mid ratio.
     */
    public final void showStockText(ProductInfo product, int amount) {
        ValueHelper.setViewConcat("   库存：", SalesQueries.formatLongQuantityThreeUnits(amount,product.conversionRate.intValue(), product.bigUnitName, product.smallUnit, product.midUnitRatio,product.midUnitName),kcText);
    }

    /**
     * Any failure to load the sale type falls back to id 1201 with a ratio of 1, so saleType is
     * never left null by this method.
     */
    public final void loadSaleType(int saleTypeId) {
        try {
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception ex) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * For sale types 1202 to 1209, or any type with a zero ratio, the resolved price is replaced
     * by zero with price type 6. Otherwise the price from the customer's scheme is kept.
     */
    public final PriceInfo buildPriceInfo() {
        PriceInfo pi = product.resolvePrice(priceScheme);
        if (saleType.id == 1202 || saleType.id == 1203 ||
                saleType.id == 1204 || saleType.id == 1205
                || saleType.id == 1206 || saleType.id == 1207
                || saleType.id == 1208 || saleType.id == 1209
                || saleType.price.compareTo(BigDecimal.ZERO) == 0) { //如果是赠品类销售类型或价格比为0
            pi.priceValue = BigDecimal.ZERO;
            pi.priceType = 6;
        }
        return pi;
    }

    /**
     * saleType must be set first, because buildPriceInfo and applyPriceInfo both read it. The row
     * is synced last so it stores the new type and price, and any exception is only printed,
     * leaving the fields as far as they got.
     */
    public void loadSaleRow(Row row) {
        try {
            saleType = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));
            comType.setText(saleType.name);
            currentPrice = buildPriceInfo();
            applyPriceInfo(currentPrice);
            showPriceText(currentPrice);
            syncPriceRow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String url) {
        // The url reported by the image fragment is written into the remark through the helper,
        // and the remark is copied into the sale and gift rows when they are next filled.
        ValueHelper.copyBuilderToEdit(remarkEdit, new StringBuilder(), url, remarkEdit);
    }

    /**
     * The WeakReference lets the fragment be collected while messages are still queued. Messages
     * that arrive after that are dropped.
     */
    public static class PriceHandler extends Handler {
        public WeakReference<SaleEntryFragment> activityRef = null;

        public PriceHandler(SaleEntryFragment activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null )
                return;
            SaleEntryFragment subActivity = activityRef.get();
            if (subActivity==null)
                return;
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                subActivity.currentPrice.priceType = bundle.getInt("jgjb");
                // The double is turned into a BigDecimal through its decimal string, so for
                // example 2.5 becomes exactly 2.5. applyPriceInfo then multiplies it by the ratio
                // of the sale type before the row is synced.
                subActivity.currentPrice.priceValue = new BigDecimal("" + bundle.getDouble("price"));
                subActivity.applyPriceInfo(subActivity.currentPrice);
                subActivity.showPriceText(subActivity.currentPrice);
                subActivity.syncPriceRow();
            }
        }
    }
}
