/*
 * Drives entry of one product line in a sale: quantities in big, mid and small units, the unit
 * price in three forms, the line amount, and a separate set of gift quantities. Typed edits arrive
 * through onDelayedTextChanged and button taps through the step-click methods. Each path checks
 * stock through stockValidator, updates the cached quantities and prices, and then writes a main
 * record and a gift record that are both copied from templateRecord and passed to rowEditor. Every
 * quantity is reduced to small units with productInfo.conversionRate for big units and
 * midUnitRatio for mid units. A chosen price scheme comes back through priceHandler on the main
 * looper, and a chosen sale type comes back through onProductLoaded. productInfo, saleType,
 * priceInfo, templateRecord, permissions, stockValidator, rowEditor and the views must all be set
 * before any of these run.
 */
package app.sale.fragment2;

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

import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.customer.ui.ProductImageFragment2;
import app.config.UserSession;
import app.config.ProductInfo;
import app.config.SaleType;
import app.sales.PriceInfo;
import app.sales.Customer;
import app.main.MainActivity;
import app.ui.list.SaleItemView2;
import app.sales.query.SalesQueries;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

/**
 * Receives delayed text changes from its EditTextDelayOnChanged boxes, and receives image paths
 * through onImageChanged, which appends each path to the remark.
 */
public class SaleEntryFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    /**
     * Builds the generated subclass SaleItemFragment rather than this class. The owner activity
     * and the stock validator are set before any handler runs; checkMainStock, checkGiftStock and
     * saveRecords use stockValidator without a null check.
     */
    public static SaleEntryFragment newInstance17(MainActivity owner, EntryHandler stockValidator) {
        SaleEntryFragment fragment = new SaleItemFragment();
        fragment.activity = owner;
        fragment.stockValidator = stockValidator;
        return fragment;
    }


    public SaleEntryFragment() {

    }


    /**
     * checkMainStock and checkGiftStock ask recordEntry whether a record's small-unit total passes
     * the stock check, and saveRecords hands emptied records to applyBoth.
     */
    public EntryHandler stockValidator = null;
    // 价格方案选择后的消息处理
    public Handler priceHandler = new PriceUpdateHandler(this);
    // 静态类不持有外部类的对象，从而降低内存泄漏的概率
    public static class PriceUpdateHandler extends Handler {
        // 外部类的弱引用
        public WeakReference<SaleEntryFragment> activityRef = null;

        /**
         * The main looper runs handleMessage on the UI thread, so it may touch the fragment's
         * views. The weak reference lets the fragment be collected while a message is still
         * pending, and a cleared reference drops that message.
         */
        public PriceUpdateHandler(SaleEntryFragment activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) {
                return;
            }
            SaleEntryFragment activity = activityRef.get();
            if (activity == null) {
                return;
            }
            super.handleMessage(msg);
            // Only what 0 is handled. It is posted by the price-scheme dialog callback, with the
            // scheme's level under jgjb and its small-unit price under price.
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                activity.priceInfo.priceType = bundle.getInt("jgjb");
                // The double goes through its string form, so 3.5 becomes the decimal 3.5 rather
                // than the long binary expansion that new BigDecimal(double) would give.
                activity.priceInfo.priceValue = new BigDecimal("" + bundle.getDouble("price"));
                // applyPriceInfo scales the price by the sale type's ratio and recomputes the
                // amount first, so the label and the record that follow pick up the new unitPrice.
                activity.applyPriceInfo(activity.priceInfo);
                activity.showPriceLabel(activity.priceInfo);
                activity.refreshMainRecord();
            }
        }
    }


    // 可用的销售类型
    public Table permissions = null;
    // 寄售类型
    public int saleTypeCode = 0;
    // 当前显示的产品
    public ProductInfo productInfo = null;
    // 当前选择的客户
    public Customer hostSelection = null;
    // 当前产品明细的销售业务记录
    public Row mainRecord = null, giftRecord = null;
    // 模板
    public Row templateRecord = null;
    // 为 true 时只允许在一个单位上录入数量
    public boolean readOnly = false;
    // 录入数量的单位 1.大 2.中 3.小，0 为不限
    public int mainStockIndex = 0, giftStockIndex = 0;
    // 当前的销售类型
    public SaleType saleType = null;
    // 当前的价格方案
    public PriceInfo priceInfo = null;
    // 已存在的明细行数
    public int rowCount;
    // 明细行变化的回调
    public SaleItemView2.OnAddNewRowListener rowEditor = null;
    // 计算表单的变量 //////////////////////////////////////////////////////////////////////////////
    // 当前的商品单价(小单位)
    public BigDecimal unitPrice = BigDecimal.ZERO;
    // 大单位单价 中单位单价
    public BigDecimal unitQuantityBase = BigDecimal.ZERO, zdwBaseQuantity = BigDecimal.ZERO;
    // 当前的销售数量
    public BigDecimal ddwQuantity = BigDecimal.ZERO, zdwQuantity = BigDecimal.ZERO, xdwQuantity = BigDecimal.ZERO;
    // 当前的总数量原始数据
    public int mainQuantityCache = 0;
    // 赠品数量的原始数据 与 销售金额
    public BigDecimal amountCache = BigDecimal.ZERO, zdwAmountCache = BigDecimal.ZERO, xdwAmountCache = BigDecimal.ZERO,
            totalAmount = BigDecimal.ZERO;

    /**
     * UI相关的控件
     */
    // 大单位
    public LinearLayout ddwRow;
    public TextView ddwTitle, ddwLabel;
    /**
     * ddjEdit, zdjEdit and xdjEdit hold the big, mid and small unit prices, and applyUnitPrice
     * keeps the three of them in step.
     */
    public EditTextDelayOnChanged ddwEdit, ddjEdit;
    public Button ddwSubBtn, ddwAddBtn;
    // 中单位
    public LinearLayout zdwRow;
    public TextView xdwLabelAlt, zdwLabel;
    public EditTextDelayOnChanged zdwEdit, zdjEdit;
    public Button ddwInfoBtn, zdwAddBtn;
    // 小单位
    public LinearLayout xdwRow;
    public TextView xdwTitle, xdwLabel;
    public EditTextDelayOnChanged xdwEdit, xdjEdit;
    public Button xdwSubBtn, xdwAddBtn;
    // 销售类型 价格方案 金额
    public LinearLayout saleTypeRow, priceTypeRow;
    public TextView productNameText, priceLabel;
    public ImageView ddwArrowIcon, xdwArrowIcon;
    /**
     * Line amount. Typing into it back-computes the small unit price instead of being computed
     * from it.
     */
    public EditTextDelayOnChanged amountEdit;
    // 库存
    public LinearLayout stockRow;
    public TextView stockTitleText, stockInfoText;
    // 生产日期 备注
    public EditText produceDateEdit, remarkEdit;
    // 赠品
    public LinearLayout zpRow, zpZdwRow, zpXdwRow;
    public TextView zpDdwUnitText, zpZdwLabel, zpXdwLabel;
    /**
     * The gift quantity boxes mirror the main ones, but they feed the gift record and
     * checkGiftStock.
     */
    public EditTextDelayOnChanged zpDdwEdit, zpZdwEdit, zpXdwEdit;
    public Button zpDdwSubBtn, zpDdwAddBtn, zpZdwSubBtn, zpZdwAddBtn, zpXdwSubBtn, zpXdwAddBtn;
    public ImageView zpArrowIcon;
    // 面板
    public ConstraintLayout stockPanel, detailPanel;
    public TextView deleteText;
    public LinearLayout zdwHeaderRow, ddwHeaderRow, detailRow, zenpinLayout;
    /**
     * Both summary views show the same per-unit totals, written by refreshQuantityViews.
     */
    public StatisticsQuantityView summaryView, secondarySummaryView;
    public TextView totalAmountText;
    /**
     * ddwErrorText shows both stock errors and price-limit errors for the main line, while
     * zpErrorText shows only gift stock errors.
     */
    public TextView zpErrorText, ddwErrorText;
    public Animation hideAnim, showAnim;



    /**
     * Dispatches on the id of the box that changed. Every branch first stops unless that box has
     * focus, so text that code writes into unfocused boxes, as applyUnitPrice and recalcAmount do,
     * does not run this logic again.
     */
    @Override // 文字变化 的多种处理 数量 单价 金额
    public void onDelayedTextChanged(AppCompatEditText editText, Editable s) {
        switch (editText.getId()) {
            case R.id.txtzje: {
                // 按金额反算小单位单价
                if (!amountEdit.hasFocus()) {
                    break;
                }
                // This reads the stored quantities, not the boxes. With no quantity there is
                // nothing to divide by, so the amount is cleared.
                if (ddwQuantity.compareTo(BigDecimal.ZERO) == 0 && zdwQuantity.compareTo(BigDecimal.ZERO)==0 && xdwQuantity.compareTo(BigDecimal.ZERO)==0) {
                    totalAmount = BigDecimal.ZERO;
                    amountEdit.setText("");
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                }
                BigDecimal newAmount =  ValueHelper.parseChangedDecimal(amountEdit); // 输入框的金额
                // A zero amount is refused only when the sale type's price ratio is non-zero. For
                // a zero-ratio type a zero amount is let through.
                if (saleType.price.compareTo(BigDecimal.ZERO) != 0 && newAmount.compareTo(BigDecimal.ZERO) == 0) {
                    amountEdit.setText(UiHelper.formatDecimal(totalAmount));
                    UiHelper.showToast("金额不能为0。");
                    break;
                }
                // Unit price = amount / total small units, at 8 decimal places. Example: amount
                // 120, 2 big at ratio 12 plus 0 mid plus 0 small gives 24 small units and a price
                // of 5.00000000. The check above reads the stored quantities, so the total of
                // the boxes is checked for zero again.
                BigDecimal totalQty = ValueHelper.parseChangedDecimal(ddwEdit).multiply(productInfo.conversionRate).add(ValueHelper.parseChangedDecimal(zdwEdit).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))))
                                .add(ValueHelper.parseChangedDecimal(xdwEdit));
                if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                }
                BigDecimal newPrice = newAmount.divide(totalQty, 8, BigDecimal.ROUND_HALF_UP);
                // Source id 0 matches none of the price boxes, so all three are rewritten from the
                // new unit price. Type 7 is written for every hand-typed price, and checkUnitPrice
                // tests that type against the limits.
                applyUnitPrice(newPrice, 0);
                priceInfo.priceValue = newPrice;
                priceInfo.priceType = 7;
                showPriceLabel(priceInfo);
                checkUnitPrice(newPrice);
                // recalcAmount is not called in this branch, so the typed amount stays as entered
                // instead of being re-rounded from the 8-place price.
                totalAmount = newAmount;
                refreshMainRecord();
                break;
            }
            case R.id.txtxdj: {
                // 散件单价
                if (!xdjEdit.hasFocus()) {
                    break;
                }
                // If the parsed price equals the cached unitPrice, the branch ends and re-reading
                // the same value does no work.
                BigDecimal newUnitPrice = ValueHelper.parseEditDecimalScaled(xdjEdit, 8, 4);
                if (unitPrice.compareTo(newUnitPrice) == 0) {
                    break;
                }
                // Passing this box's id leaves the text the user is typing untouched, while the
                // mid and big price boxes follow it.
                applyUnitPrice(newUnitPrice, R.id.txtxdj);
                recalcAmount();
                priceInfo.priceValue = newUnitPrice;
                priceInfo.priceType = 7;
                showPriceLabel(priceInfo);
                checkUnitPrice(newUnitPrice);
                refreshMainRecord();
                break;
            }
            case R.id.txtzdj: {
                // 中包单价
                if (!zdjEdit.hasFocus()) {
                    break;
                }
                // A mid price becomes a small-unit price by dividing by the mid ratio at 8 places,
                // so 6 per mid at a ratio of 4 gives 1.50000000. The unchanged test compares
                // against the cached mid price set by applyUnitPrice.
                BigDecimal midPrice = ConvertUtils.toBigDecimalOrZero(zdjEdit.getText());
                BigDecimal tempBig = midPrice.divide(
                        new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                if (zdwBaseQuantity.compareTo(midPrice) == 0) {
                    break;
                }
                applyUnitPrice(tempBig, R.id.txtzdj);
                recalcAmount();
                priceInfo.priceValue = tempBig;
                priceInfo.priceType = 7;
                showPriceLabel(priceInfo);
                checkUnitPrice(tempBig);
                refreshMainRecord();
                break;
            }
            case R.id.txtddj: {
                // 大单位单价
                if (!ddjEdit.hasFocus()) {
                    break;
                }
                BigDecimal bigPrice = ConvertUtils.toBigDecimalOrZero(ddjEdit.getText());
                // The big unit works the same way: a big price of 36 at a conversion rate of 24
                // gives 1.50000000 per small unit. It is compared against the cached big price in
                // unitQuantityBase.
                BigDecimal tempBig = bigPrice.divide(productInfo.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                if (unitQuantityBase.compareTo(bigPrice) == 0) {
                    break;
                }
                applyUnitPrice(tempBig, R.id.txtddj);
                recalcAmount();
                priceInfo.priceValue = tempBig;
                priceInfo.priceType = 7;
                showPriceLabel(priceInfo);
                checkUnitPrice(tempBig);
                refreshMainRecord();
                break;
            }
            case R.id.txtXDWSL: {
                // 散件数量
                if (!xdwEdit.hasFocus()) {
                    break;
                }
                // computeMainQuantity reads all three boxes, so the stock check already sees the
                // new text. On failure the box loses focus and is reset to the last accepted
                // quantity, so the reset is not handled as a new edit.
                if (!checkMainStock(computeMainQuantity())) {
                    xdwEdit.clearFocus();
                    xdwEdit.setText(ConvertUtils.formatDecimal(xdwQuantity));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
                if (tempBig.compareTo(xdwQuantity) == 0) {
                    break;
                }
                // The unit index is taken from the boxes before the cached value changes. In
                // readOnly mode it locks the boxes of the other units.
                mainStockIndex = computeMainStockIndex();
                updateMainEnabled();

                xdwQuantity = tempBig;
                // mainQuantityCache holds the accepted small-unit total. checkMainStock compares
                // against it to tell a decrease from an increase.
                mainQuantityCache = computeMainQuantity();
                recalcAmount();
                refreshQuantityViews();
                refreshMainRecord();
                break;
            }
            case R.id.txtDDWSL: {
                // 大单位数量必须能换算成整数的小单位，且需通过库存检测
                if (!ddwEdit.hasFocus()) {
                    break;
                }
                if (!checkMainStock(computeMainQuantity())) {
                    ddwEdit.clearFocus();
                    ddwEdit.setText(ConvertUtils.formatDecimal(ddwQuantity));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
                // xiaodw is the entry in small units, for example 0.5 big at a rate of 24 gives
                // 12. Its int part and double value go to the helper, and a positive result
                // refuses the entry and resets the box to ddwQuantity.
                BigDecimal xiaodw = tempBig.multiply(productInfo.conversionRate);
                double whole = xiaodw.intValue();
                if (ValueHelper.subtractDoubles(whole, whole, xiaodw.doubleValue(), whole) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    ddwEdit.setText(ConvertUtils.formatDecimal(ddwQuantity));
                    break;
                }
                mainStockIndex = computeMainStockIndex();
                updateMainEnabled();
                // Unlike the small and mid branches, this branch does not skip an unchanged value,
                // so the amount and the record are refreshed again.
                ddwQuantity = tempBig;
                mainQuantityCache = computeMainQuantity();
                recalcAmount();
                refreshQuantityViews();
                refreshMainRecord();
                break;
            }
            case R.id.txtZDWSL: {
                if (!zdwEdit.hasFocus()) {
                    break;
                }
                if (!checkMainStock(computeMainQuantity())) {
                    zdwEdit.clearFocus();
                    zdwEdit.setText(ConvertUtils.formatDecimal(zdwQuantity));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
                BigDecimal zhongdw = tempBig.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
                double whole = zhongdw.intValue();
                if (ValueHelper.subtractDoubles(whole, whole, zhongdw.doubleValue(), whole) > 0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                    zdwEdit.setText(ConvertUtils.formatDecimal(zdwQuantity));
                    break;
                }
                // Here the unchanged test comes after the whole-unit check, while the small branch
                // makes it before any update.
                if (tempBig.compareTo(zdwQuantity) == 0) {
                    break;
                }
                mainStockIndex = computeMainStockIndex();
                updateMainEnabled();

                zdwQuantity = tempBig;
                mainQuantityCache = computeMainQuantity();
                recalcAmount();
                refreshQuantityViews();
                refreshMainRecord();
                break;
            }
            case R.id.et_zp_ddwsl: {
                if (!zpDdwEdit.hasFocus()) {
                    break;
                }
                // The gift branches follow the same stock, whole-unit and index steps. They keep
                // their accepted values in amountCache, zdwAmountCache and xdwAmountCache and
                // refresh the gift record instead of the amount.
                if (!checkGiftStock(computeGiftQuantity())) {
                    zpDdwEdit.clearFocus();
                    zpDdwEdit.setText(ConvertUtils.formatDecimal(amountCache));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(zpDdwEdit.getText());
                BigDecimal smallQty = tempBig.multiply(productInfo.conversionRate);
                double whole = smallQty.intValue();
                if (ValueHelper.subtractDoubles(whole, whole, smallQty.doubleValue(), whole) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    zpDdwEdit.setText(ConvertUtils.formatDecimal(amountCache));
                    break;
                }
                giftStockIndex = computeGiftStockIndex();
                updateZpEnabled();
                amountCache = tempBig;
                refreshQuantityViews();
                // No price or amount work is done for gifts, because fillSaleLine writes a zero
                // price and amount.
                refreshGiftRecord();
                break;
            }
            case R.id.et_zp_zdwsl: {
                if (!zpZdwEdit.hasFocus()) {
                    break;
                }
                if (!checkGiftStock(computeGiftQuantity())) {
                    zpZdwEdit.clearFocus();
                    zpZdwEdit.setText(ConvertUtils.formatDecimal(zdwAmountCache));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(zpZdwEdit.getText());
                BigDecimal smallQty = tempBig.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
                double whole = smallQty.intValue();
                if (ValueHelper.subtractDoubles(whole, whole, smallQty.doubleValue(), whole) > 0) {
                    UiHelper.showToast("中数量无法转换成小单位");
                    zpZdwEdit.setText(ConvertUtils.formatDecimal(zdwAmountCache));
                    break;
                }
                giftStockIndex = computeGiftStockIndex();
                updateZpEnabled();
                zdwAmountCache = tempBig;
                refreshQuantityViews();
                refreshGiftRecord();
                break;
            }
            case R.id.et_zp_xdwsl: {
                if (!zpXdwEdit.hasFocus()) {
                    break;
                }
                if (!checkGiftStock(computeGiftQuantity())) {
                    zpXdwEdit.clearFocus();
                    zpXdwEdit.setText(ConvertUtils.formatDecimal(xdwAmountCache));
                    break;
                }
                BigDecimal tempBig = ConvertUtils.toBigDecimalOrZero(zpXdwEdit.getText());
                // Small gift quantities must be whole. The entry is tested against its own int
                // part in the same way as the unit conversions.
                double whole = tempBig.intValue();
                if (ValueHelper.subtractDoubles(whole, whole, tempBig.doubleValue(), whole) > 0) {
                    UiHelper.showToast("小单位不能有小数。");
                    zpXdwEdit.setText(ConvertUtils.formatDecimal(xdwAmountCache));
                    break;
                }
                giftStockIndex = computeGiftStockIndex();
                updateZpEnabled();
                xdwAmountCache = tempBig;
                refreshQuantityViews();
                refreshGiftRecord();
                break;
            }
            default:
                break;
        }
    }


    // 提示用户选择价格方案
    public void showPriceSchemeDialog() {
        // The dialog is given the current scheme so it can show it, and the user's pick comes back
        // through onSelect.
        BasePriceDialog dialog = BasePriceDialog.newInstance(productInfo, hostSelection);
        dialog.priceParams = priceInfo;
        dialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row price) {
                // 先检查修改单价的权限，再检查所选方案是否可用
                if (!UserSession.isPrintEnabled) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }
                String expr;
                // isReadOnly marks a scheme that cannot be used at all. A bigPrice of -- marks a
                // scheme that has no price set for this customer.
                if (!price.getBoolean("isReadOnly")) {
                    if (!ValueHelper.fieldEquals(price.table, "bigPrice", price, "--")) {
                        // Zero-ratio sale types stay on the gift price, so picking a scheme is
                        // refused for them.
                        if (saleType.price.compareTo(BigDecimal.ZERO)==0) {
                            ValueHelper.appendAndLog(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");
                            return;
                        }
                        // The pick is posted to priceHandler instead of being applied here, so it
                        // takes the same what 0 path on the main looper.
                        Message message = new Message();
                        message.what = 0;
                        Bundle bundle = new Bundle();
                        ValueHelper.putFieldIntBundle(price.table, "jgjb", price, bundle, "jgjb");
                        bundle.putDouble("price", price.getDouble(price.table.getFieldIndex("price"), -1));
                        message.setData(bundle);
                        priceHandler.sendMessage(message);
                        return;
                    }
                    // A smallPrice of 更多... marks the load-more entry, and here it only produces a
                    // toast.
                    expr = ValueHelper.fieldEquals(price.table, "smallPrice", price, "更多...")
                            ? "加载更多的历史单价。"
                            : "该客户此价格方案未设置，无法使用。";
                } else {
                    expr = "此价格方案无法使用。";
                }
                UiHelper.showToast(expr);
            }
        };
        dialog.showDialog(activity.obtainFragmentManager(), "priceDialog");
    }

    // 重算金额
    public final void recalcAmount() {
        // Reads the boxes rather than the cached quantities, so it sees text that is still being
        // typed. Example: price 1.25, 1 big at rate 12, 2 mid at ratio 3 and 4 small give 22 small
        // units and an amount of 27.50.
        BigDecimal bigUnitQty = ValueHelper.parseChangedDecimal(ddwEdit);
        BigDecimal midUnitQty = ValueHelper.parseChangedDecimal(zdwEdit);
        BigDecimal smallUnitQty = ValueHelper.parseChangedDecimal(xdwEdit);
        BigDecimal totalSmallQty = bigUnitQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        // The mid term is added only for a positive mid count.
        if (midUnitQty.compareTo(BigDecimal.ZERO) > 0) {
            totalSmallQty = totalSmallQty.add(midUnitQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        }
        totalSmallQty = totalSmallQty.add(smallUnitQty);
        // Rounded half up to 2 places, and both the amount box and totalAmount take this value.
        BigDecimal totalAmt = unitPrice.multiply(totalSmallQty).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(totalAmt));
        totalAmount = totalAmt;
    }


    // 赠品记录更新
    public final void refreshGiftRecord()
    {
        BigDecimal bigUnitQty = ValueHelper.parseChangedDecimal(zpDdwEdit);
        BigDecimal midUnitQty = ValueHelper.parseChangedDecimal(zpZdwEdit);
        BigDecimal smallUnitQty = ValueHelper.parseChangedDecimal(zpXdwEdit);
        // flag is true when every gift box reads zero.
        boolean flag = bigUnitQty.compareTo(BigDecimal.ZERO)==0 && midUnitQty.compareTo(BigDecimal.ZERO)==0 && smallUnitQty.compareTo(BigDecimal.ZERO) == 0;
        if (giftRecord != null) {
            if (flag) {
                giftRecord.values[giftRecord.table.getFieldIndex("rowid")] = "0";
                // A RowIndex above rowCount marks a record made by newSaleRecord during this
                // entry. Once emptied it goes to saveRecords and is dropped, while an older row is
                // kept with rowid 0 and rewritten with zero quantities.
                if ((Integer) giftRecord.getExtra("RowIndex") > rowCount) { // 新增的记录清空后不再保留
                    saveRecords(giftRecord, null);
                    giftRecord = null;
                    return;
                }
            }
            fillSaleLine(giftRecord);
        } else {
            // No gift record is made while all gift boxes are empty.
            if (flag) {
                return;
            }
            Row rn = newSaleRecord();
            fillSaleLine(rn);
            giftRecord = rn;
        }
    }


    // 检查单价是否正确
    public boolean checkUnitPrice(BigDecimal unitPrice) {
        // A non-zero sortOrder bypasses the price limits, just as it bypasses both stock checks.
        if (productInfo.sortOrder != 0) {
            return true;
        }
        BigDecimal minPrice = productInfo.minPrice, maxPrice = productInfo.maxPrice;
        do {
            // A limit of zero or less turns that side off, and the limits apply only to price
            // types 1, 3 and 7. Example: with a minimum of 2.50, a typed price of 2 (type 7) shows
            // the low-limit error and returns false.
            int lt = minPrice.doubleValue() > 0 ? unitPrice.compareTo(minPrice) : 0;
            int gt = maxPrice.doubleValue() > 0 ? unitPrice.compareTo(maxPrice) : 0;
            if (lt < 0 && (priceInfo.priceType == 1 || priceInfo.priceType == 3 || priceInfo.priceType == 7)) {
                showUnitPriceError(minPrice, 0);
                return false;
            } else if (gt > 0 && (priceInfo.priceType == 1 || priceInfo.priceType == 3 || priceInfo.priceType == 7)) {
                showUnitPriceError(maxPrice, 1);
                return false;
            }
            // Passing both limits clears the shared main error label, which also hides any stock
            // error shown on it.
            hideMainError();
        } while(false);
        return true;
    }

    // 填充赠品记录并通知明细变化
    public final void fillSaleLine(Row record) {
        // 销售类型就是赠品
        BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(zpDdwEdit.getText());
        BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(zpZdwEdit.getText());
        BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(zpXdwEdit.getText());
        // The gift line always carries sale type 1202, price level 6 and a zero price, amount and
        // jf, whatever the main line's sale type is.
        record.values[record.table.getFieldIndex("saleType")] = "1202";
        record.setDecimal("dsl", bigUnitQty);
        record.setDecimal("zsl", midUnitQty);
        record.setDecimal("xsl", smallUnitQty);
        // The small-unit total is worked out as in recalcAmount: big times the conversion rate,
        // plus mid times its ratio when positive, plus small.
        BigDecimal countNum = bigUnitQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        if (midUnitQty.compareTo(BigDecimal.ZERO) > 0) {
            countNum = countNum.add(midUnitQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        }
        countNum = countNum.add(smallUnitQty);
        record.setDecimal("quantity", countNum);
        record.setInt("jgjb", 6);
        record.values[record.table.getFieldIndex("price")] = "0.00";
        record.values[record.table.getFieldIndex("amount")] = "0.00";
        record.values[record.table.getFieldIndex("jf")] = "0.00";
        produceDateEdit.getText().toString().isEmpty();
        String produceDate = produceDateEdit.getText().toString();
        // Unlike fillMainRecord, this stores an empty produce date as empty text.
        record.values[record.table.getFieldIndex("dyyscrq")] = produceDate;
        String remark = remarkEdit.getText().toString();
        record.values[record.table.getFieldIndex("bz")] = remark;
        record.setInt("xsdwlx", giftStockIndex);
        // The listener gets the template's position in its table, which is the same index used for
        // the main line.
        rowEditor.onAddNewRow(record, templateRecord.table.rows.indexOf(templateRecord));
    }


    @Override
    public boolean isPageReady() {
        // Both checks run before the test, so each error label is updated even when the other
        // check fails.
        boolean mainOk = checkMainStock(computeMainQuantity());
        boolean giftOk = checkGiftStock(computeGiftQuantity());
        if (mainOk && giftOk) {
            Row record = mainRecord;
            // A stored price outside the limits blocks the page only when there is a main
            // quantity. checkUnitPrice still runs first and may show its error.
            if (record != null && !checkUnitPrice(record.getDecimal(record.table.getFieldIndex("price"), -1)) && computeMainQuantity() > 0) {
                UiHelper.showToast("单价不正确请调整！");
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * 检查销售数量的库存，并显示提示
     * @param totalQuantity 小单位总数量
     * @return 是否通过
     */
    public final boolean checkMainStock(int totalQuantity)
    {
        if (productInfo.sortOrder != 0) {
            return true;
        }
        // A zero total always passes and clears the error, so emptying the boxes is never blocked.
        if (totalQuantity == 0) {
            hideMainError();
            return true;
        }
        // recordEntry needs a record, so one is copied from the template here, even before
        // refreshMainRecord would create it.
        if (mainRecord == null) {
            mainRecord = newSaleRecord();
        }
        // The validator is asked only when the total drops below the last accepted one, the unit
        // price is non-zero, or the sale type's ratio is zero. Example: with price 0 and ratio 1,
        // going from 0 to 5 fails with the zero-price toast, while going from 5 to 3 reaches the
        // validator.
        if (totalQuantity < mainQuantityCache || unitPrice.compareTo(BigDecimal.ZERO)!=0 ||
                saleType.price.compareTo(BigDecimal.ZERO)==0){
            // The template's producedate is passed along with the product id and the small-unit
            // total.
            if (stockValidator.recordEntry(mainRecord, productInfo.productId, templateRecord.getDate(templateRecord.table.getFieldIndex("producedate")), totalQuantity)) {
                hideMainError();
                return true;
            }else{
                UiHelper.showToast("出库超出库存数量！");
                showStockError("库存不足！");
                return false;
            }
        }else{
            // This path returns false without setting the error label.
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
        }
        return false;
    }

    /**
     * Checks gift stock with the same sortOrder and zero rules as checkMainStock, but with no
     * price condition and using giftRecord. A failure shows its message on zpErrorText.
     */
    public final boolean checkGiftStock(int totalQuantity)
    {
        if (productInfo.sortOrder != 0) {
            return true;
        }
        if (totalQuantity == 0) {
            hideGiftError();
            return true;
        }
        if (giftRecord == null) {
            giftRecord = newSaleRecord();
        }
        if (stockValidator.recordEntry(giftRecord, productInfo.productId, templateRecord.getDate(templateRecord.table.getFieldIndex("producedate")), totalQuantity)) {
            hideGiftError();
            return true;
        } else {
            UiHelper.showToast("出库超出库存数量！");
            zpErrorText.setVisibility(View.VISIBLE);
            zpErrorText.setError("");
            zpErrorText.setText("库存不足！");
            return false;
        }
    }


    /**
     * Keeps mainRecord in step with the quantity boxes. When the boxes are emptied, a record made
     * during this entry is removed; otherwise the record is filled, and created first if there is
     * none.
     */
    public final void refreshMainRecord()
    {
        BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        boolean flag = bigUnitQty.compareTo(BigDecimal.ZERO)==0 && midUnitQty.compareTo(BigDecimal.ZERO)==0 && smallUnitQty.compareTo(BigDecimal.ZERO) == 0;
        if (mainRecord != null) {
            // Here an existing row stays in place with rowid 0 and is refilled with zero
            // quantities.
            if (flag) { // 清空 无有效数据
                mainRecord.values[mainRecord.table.getFieldIndex("rowid")] = "0";
                if ((Integer)mainRecord.getExtra("RowIndex") > rowCount) { // 新增的记录清空后不再保留
                    saveRecords(mainRecord, null);
                    mainRecord = null;
                    return;
                }
            }
            fillMainRecord(mainRecord);
        } else {
            if (flag) {// 无数据时不新建记录
                return;
            }
            Row rn = newSaleRecord();
            fillMainRecord(rn);
            mainRecord = rn;
        }
    }

    /**
     * For each unit that has a name, the main box value and the gift box go through the helper,
     * and the resulting string is shown in both summary views. A blank result shows 0, and a unit
     * without a name shows blank. The amount label shows the amount box text with 元 appended, or
     * 0元.
     */
    public final void refreshQuantityViews()
    {
        String bigQtyStr = "";
        if (!productInfo.bigUnitName.isEmpty()) {
            BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
            bigQtyStr = ValueHelper.addEditToDecimalString(zpDdwEdit, bigUnitQty);
            if (bigQtyStr.isEmpty()) {
                bigQtyStr = "0";
            }
        }
        String midQtyStr = "";
        if (!productInfo.midUnitName.isEmpty()) {
            BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
            midQtyStr = ValueHelper.addEditToDecimalString(zpZdwEdit, midUnitQty);
            if (midQtyStr.isEmpty()) {
                midQtyStr = "0";
            }
        }
        String smallQtyStr = "";
        if (!productInfo.smallUnit.isEmpty()) {
            BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
            smallQtyStr = ValueHelper.addEditToDecimalString(zpXdwEdit, smallUnitQty);
            if (smallQtyStr.isEmpty()) {
                smallQtyStr = "0";
            }
        }
        summaryView.bigQuantityText.setText(bigQtyStr);
        summaryView.midQuantityText.setText(midQtyStr);
        summaryView.smallQuantityText.setText(smallQtyStr);
        secondarySummaryView.bigQuantityText.setText(bigQtyStr);
        secondarySummaryView.midQuantityText.setText(midQtyStr);
        secondarySummaryView.smallQuantityText.setText(smallQtyStr);
        String totalAmountStr = "0元";
        if (!ValueHelper.editIsBlank(amountEdit)) {
            totalAmountStr = ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元");
        }
        totalAmountText.setText(totalAmountStr);


    }

    /**
     * Gives the small-unit total of the main boxes as an int. The helper combines big times the
     * conversion rate, mid with its ratio, and small, and both the stock checks and isPageReady
     * take this value.
     */
    public final int computeMainQuantity()
    {
        BigDecimal bigUnitQty = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal midUnitQty = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal smallUnitQty = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        BigDecimal smallTotal = bigUnitQty.multiply(productInfo.conversionRate);
        return ValueHelper.sumDecimalsToInt(midUnitQty,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")),
                smallTotal, smallUnitQty);
    }


    /**
     * Gives the same total for the gift boxes, read through parseChangedDecimal.
     */
    public final int computeGiftQuantity()
    {
        BigDecimal bigUnitQty = ValueHelper.parseChangedDecimal(zpDdwEdit);
        BigDecimal midUnitQty = ValueHelper.parseChangedDecimal(zpZdwEdit);
        BigDecimal smallUnitQty = ValueHelper.parseChangedDecimal(zpXdwEdit);
        BigDecimal smallTotal = bigUnitQty.multiply(productInfo.conversionRate);
        return ValueHelper.sumDecimalsToInt(midUnitQty,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")),
                smallTotal, smallUnitQty);
    }

    /**
     * 以模板复制出新的销售业务记录
     * @return 新记录
     */
    public final Row newSaleRecord() {
        // RowIndex rowCount + 1 is what marks the copy as new for refreshMainRecord and
        // refreshGiftRecord. type comes from saleTypeCode and ckid from the session company id.
        Row rn = templateRecord.table.copyRow(templateRecord);
        rn.extras.put("RowIndex", rowCount + 1);
        rn.extras.put("type", saleTypeCode);
        rn.extras.put("ckid", UserSession.companyId.toString());
        return rn;
    }

    /**
     * 根据客户及销售类型构建价格方案
     * @return 价格方案
     */
    public final PriceInfo buildPriceInfo()
    {
        PriceInfo result = productInfo.resolvePrice(hostSelection);
        // Sale types 1202 to 1209 always fall to the gift price. Any other type keeps the
        // customer's resolved price unless its ratio is zero, so a type with ratio 1 returns the
        // resolved price unchanged.
        switch (saleType.id) {
            case 1202:
            case 1203:
            case 1204:
            case 1205:
            case 1206:
            case 1207:
            case 1208:
            case 1209:
                break;
            default:
                if (saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                    return result;
                }
        }
        // 这些销售类型及价格比为0时使用赠品价
        result.priceValue = BigDecimal.ZERO;
        result.priceType = 6;
        return result;
    }

    /**
     * 应用当前价格方案
     * @param priceInfo 价格方案
     */
    public final void applyPriceInfo(PriceInfo priceInfo) {
        // Focus is cleared first, so the focus-guarded handler branches ignore the price and
        // amount text written below. Example: a scheme price of 4.00 at a ratio of 0.8 gives a
        // unit price of 3.200.
        clearAllFocus();
        applyUnitPrice(priceInfo.priceValue.multiply(saleType.price), 0);
        recalcAmount();
    }

    /**
     * 清除所有控件焦点
     */
    public final void clearAllFocus()
    {
        ddjEdit.clearFocus();
        zdjEdit.clearFocus();
        xdjEdit.clearFocus();
        amountEdit.clearFocus();
        zpDdwEdit.clearFocus();
        zpZdwEdit.clearFocus();
        zpXdwEdit.clearFocus();
        ddwEdit.clearFocus();
        zdwEdit.clearFocus();
        xdwEdit.clearFocus();
        amountEdit.clearFocus();
    }

    /**
     * lowLimit 0 means the minimum was broken, and any other value means the maximum. The session
     * flags only choose between a must-adjust message and a plain notice; either way the text goes
     * on the main error label.
     */
    public void showUnitPriceError(BigDecimal limitPrice, int lowLimit) {
        StringBuilder buf = new StringBuilder();
        // The limit text is built by the helper from the price and a slash, and then the small
        // unit name is appended.
        ValueHelper.appendStripped(limitPrice, buf, "/");
        String tips = buf.append(productInfo.smallUnit).toString();  // 限制价格
        buf = new StringBuilder();
        if (lowLimit == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(buf, "低于最低价(", tips, ")，请调整。");
            } else {
                ValueHelper.appendThree(buf, "提示！产品最低售价(", tips, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(buf, "高于最高价(", tips, ")，请调整。");
            } else {
                ValueHelper.appendThree(buf, "提示！产品最高售价(", tips, ")");
            }
        }
        showStockError(buf.toString());
    }


    /**
     * 更新单价的控件 UI
     * @param unitPrice 小单位单价
     * @param sourceId 正在输入的控件，不覆盖其文本
     */
    public final void applyUnitPrice(BigDecimal unitPrice, int sourceId) {
        // Caches the big and mid prices in unitQuantityBase and zdwBaseQuantity, which the big and
        // mid price branches compare against to skip unchanged input. Example: 0.5 per small unit
        // at rate 24 and mid ratio 6 gives 12 and 3.
        BigDecimal bigPrice = unitPrice.multiply(productInfo.conversionRate);
        BigDecimal midPrice = unitPrice.multiply(new BigDecimal(productInfo.midUnitRatio));
        unitQuantityBase = bigPrice;
        zdwBaseQuantity = midPrice;
        this.unitPrice = unitPrice;
        // Small and mid prices show 8 places and the big price shows 2. A zero price blanks every
        // box except the source.
        if (unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            if (xdjEdit.getId() != sourceId) {
                ValueHelper.setScaledText(unitPrice, 8, BigDecimal.ROUND_HALF_UP, xdjEdit);
            }
            if (zdjEdit.getId() != sourceId) {
                ValueHelper.setScaledText(midPrice, 8, BigDecimal.ROUND_HALF_UP, zdjEdit);
            }
            if (ddjEdit.getId() != sourceId) {
                ValueHelper.setScaledText(bigPrice, 2, BigDecimal.ROUND_HALF_UP, ddjEdit);
            }
        } else {
            if (xdjEdit.getId() != sourceId) {
                xdjEdit.setText("");
            }
            if (zdjEdit.getId() != sourceId) {
                zdjEdit.setText("");
            }
            if (ddjEdit.getId() != sourceId) {
                ddjEdit.setText("");
            }
        }
    }

    /**
     * 显示库存数量
     * @param obj 产品
     * @param stock 小单位库存数量
     */
    public final void showStock(ProductInfo obj, int stock)
    {
        // The conversion rate is cut to an int for the three-unit stock text.
        ValueHelper.setViewConcat("   库存：", SalesQueries.formatLongQuantityThreeUnits(stock, obj.conversionRate.intValue(), obj.bigUnitName, obj.smallUnit, obj.midUnitRatio, obj.midUnitName), stockInfoText);
    }


    // 隐藏主库存错误
    public final void hideMainError()
    {
        // If the label is already hidden there is nothing to reset.
        if (ddwErrorText.getVisibility() == View.GONE) {
            return;
        }
        ddwErrorText.setVisibility(View.GONE);
        ddwErrorText.setError(null);
        ddwErrorText.setText("");
    }

    public final void hideGiftError() {
        if (zpErrorText.getVisibility() == View.GONE) {
            return;
        }
        zpErrorText.setVisibility(View.GONE);
        zpErrorText.setError(null);
        zpErrorText.setText("");
    }

    /**
     * Index 0 enables all three boxes, and 1, 2 or 3 enables only the big, mid or small box.
     * Example: in readOnly mode with 2 in the big box, the index is 1 and the mid and small boxes
     * are disabled.
     */
    public final void updateMainEnabled() {
        ddwEdit.setEnabled(mainStockIndex == 1 || mainStockIndex == 0);
        zdwEdit.setEnabled(mainStockIndex == 2 || mainStockIndex == 0);
        xdwEdit.setEnabled(mainStockIndex == 3 || mainStockIndex == 0);
    }

    /**
     * The gift boxes follow the same rule, using giftStockIndex.
     */
    public final void updateZpEnabled() {
        zpDdwEdit.setEnabled(giftStockIndex == 1 || giftStockIndex == 0);
        zpZdwEdit.setEnabled(giftStockIndex == 2 || giftStockIndex == 0);
        zpXdwEdit.setEnabled(giftStockIndex == 3 || giftStockIndex == 0);
    }

    /**
     * 设置文本
     * @param text 输入框
     * @param value 文本
     */
    public final void setTextSilently(EditText text, String value) {
        ValueHelper.setTextWithSelection(text, value, 0);
    }


    // 选择销售类型
    public void showSaleTypePopupMenu() {
        // With one permitted sale type or none there is nothing to choose.
        if (permissions.getRowCount() <= 1) {
            return;
        }
        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
        // The picker shows the big-unit price, which is the resolved small price times the
        // conversion rate, before any sale-type ratio is applied.
        BigDecimal unitPrice = productInfo.resolvePrice(hostSelection).priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate,"")));
        ValueHelper.putBundleDecimal(bundle, "unitName", productInfo.bigUnitName, unitPrice, "price");
        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
        dialog.itemData = permissions;
        // The chosen row goes to onProductLoaded.
        dialog.showWithCallback(activity.obtainFragmentManager(), this::onProductLoaded);
    }

    // 当用户选中某种销售类型时
    public void onProductLoaded(Row selected) {
        try {
            // A new sale type leads to a fresh price scheme, then the unit price and amount, the
            // label and the record, in that order. Any exception is printed and not rethrown.
            saleType = SaleType.loadById(selected.getInt(selected.table.getFieldIndex("id")));
            productNameText.setText(saleType.name);
            priceInfo = buildPriceInfo();
            applyPriceInfo(priceInfo);
            showPriceLabel(priceInfo);
            refreshMainRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public final void showPriceLabel(PriceInfo priceInfo)
    {
        priceLabel.setText(priceInfo.getPriceTypeName());
    }

    // 把文本追加到备注
    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String absPath) {
        ValueHelper.appendTextAndSet(remarkEdit, new StringBuilder(), absPath, remarkEdit);
    }




    /**
     * 清空两条记录并交给 stockValidator 处理
     */
    public final void saveRecords(Row r1, Row r2) {
        // Both rows are cleared, with null skipped, before the validator receives them. The
        // callers here pass the emptied record and null.
        clearGiftFields(r1);
        clearGiftFields(r2);
        stockValidator.applyBoth(r1, r2);
    }

    // 清空记录的数量等字段
    public final void clearGiftFields(Row giftRow)
    {
        if (giftRow == null) {
            return;
        }
        // Resets rowid, the quantities, the unit type and the remark to blank or zero, and sets
        // the produce date to 2000-01-01. saleType, price and jgjb are left as they were.
        giftRow.values[giftRow.table.getFieldIndex("rowid")] = "0";
        giftRow.values[giftRow.table.getFieldIndex("dsl")] = "";
        giftRow.values[giftRow.table.getFieldIndex("zsl")] = "";
        giftRow.values[giftRow.table.getFieldIndex("xsl")] = "";
        giftRow.values[giftRow.table.getFieldIndex("quantity")] = "";
        giftRow.values[giftRow.table.getFieldIndex("amount")] = "0.00";
        giftRow.values[giftRow.table.getFieldIndex("jf")] = "0.00";
        giftRow.values[giftRow.table.getFieldIndex("dyyscrq")] = "2000-01-01";
        giftRow.values[giftRow.table.getFieldIndex("bz")] = "";
        giftRow.values[giftRow.table.getFieldIndex("xsdwlx")] = "";
    }

    /**
     * 切换面板可见性
     */
    public void togglePanel() {
        // Closing the stock panel makes the big and small rows INVISIBLE so they keep their space,
        // leaves search mode and shows the detail panel. Opening it reverses all of this except
        // search mode.
        if (stockPanel.getVisibility() == View.VISIBLE) {
            zpArrowIcon.startAnimation(hideAnim);
            stockPanel.setVisibility(View.GONE);
            ddwRow.setVisibility(View.INVISIBLE);
            xdwRow.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            detailPanel.setVisibility(View.VISIBLE);

        } else {
            zpArrowIcon.startAnimation(showAnim);
            stockPanel.setVisibility(View.VISIBLE);
            ddwRow.setVisibility(View.VISIBLE);
            xdwRow.setVisibility(View.VISIBLE);
            detailPanel.setVisibility(View.GONE);
        }
    }


    /**
     * 填充销售记录并通知明细变化
     */
    public final void fillMainRecord(Row record) {
        // The main line takes the current sale type, price level and unitPrice. Its amount is the
        // price times the small-unit total, rounded to 2 places as in recalcAmount.
        record.setInt("saleType", saleType.id);
        BigDecimal bigQty = ValueHelper.parseChangedDecimal(ddwEdit);
        BigDecimal midQty = ValueHelper.parseChangedDecimal(zdwEdit);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(xdwEdit);
        record.setDecimal("dsl", bigQty);
        record.setDecimal("zsl", midQty);
        record.setDecimal("xsl", smallQty);
        BigDecimal countNum = bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        if (midQty.compareTo(BigDecimal.ZERO) > 0) {
            countNum = countNum.add(midQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, ""))));
        }
        countNum = countNum.add(smallQty);
        BigDecimal amount = unitPrice.multiply(countNum).setScale(2, BigDecimal.ROUND_HALF_UP);
        record.setDecimal("quantity", countNum);
        record.setInt("jgjb", priceInfo.priceType);
        record.setDecimal("price", unitPrice);
        record.setDecimal("amount", amount);
        BigDecimal jf = BigDecimal.ZERO;
        // jf stays 0 outside the session's date range or when the price is zero. Otherwise the
        // helper combines amountRate, the amount, and salesRate times the quantity.
        if (UserSession.isInDateRange()) {
            if (unitPrice.compareTo(BigDecimal.ZERO)!= 0) {
                jf = ValueHelper.roundDecimalSum(productInfo.amountRate, amount, productInfo.salesRate.multiply(countNum));
            }
        }
        record.values[record.table.getFieldIndex("jf")] = jf.toPlainString();
        String produceDate = produceDateEdit.getText().toString();
        // An empty produce date becomes 2000-01-01, the same value that clearGiftFields writes.
        if (produceDate.isEmpty()) {
            produceDate = "2000-01-01";
        }
        record.values[record.table.getFieldIndex("dyyscrq")] = produceDate;
        String remark = remarkEdit.getText().toString();
        record.values[record.table.getFieldIndex("bz")] = remark;
        // ConsignmentType takes saleTypeCode, and xsdwlx takes the main unit index.
        record.setInt("ConsignmentType", saleTypeCode);
        record.setInt("xsdwlx", mainStockIndex);
        rowEditor.onAddNewRow(record, templateRecord.table.rows.indexOf(templateRecord));
    }


    /**
     * Gives the small-unit total for the quantities passed in rather than the boxes, so a step
     * button can test a proposed value before it is shown.
     */
    public final int computeTotalQuantity(BigDecimal bigQty, BigDecimal midQty, BigDecimal smallQty) {
        BigDecimal smallTotal = bigQty.multiply(productInfo.conversionRate);
        return ValueHelper.sumDecimalsToInt(midQty,
                new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), productInfo.midUnitRatio, "")),
                smallTotal, smallQty);
    }



    // 第一个有数量的单位 1.大 2.中 3.小
    public final int computeMainStockIndex() {
        int stockMain = 0;
        // Outside readOnly the index stays 0, which leaves every unit open. Otherwise the first
        // unit with a positive count wins: 1 for big, 2 for mid, 3 for small, with the small box
        // read as an int.
        if (readOnly) {
            if (ValueHelper.parseChangedDouble(ddwEdit) > 0) {
                stockMain = 1;
            } else if (ValueHelper.parseChangedDouble(zdwEdit) > 0) {
                stockMain = 2;
            } else if (ValueHelper.parseEditInt(xdwEdit) > 0) {
                stockMain = 3;
            }
        }
        return stockMain;
    }

    /**
     * Works like computeMainStockIndex, but on the gift boxes.
     */
    public final int computeGiftStockIndex() {
        int stockGift = 0;
        if (readOnly) {
            if (ValueHelper.parseChangedDouble(zpDdwEdit) > 0) {
                stockGift = 1;
            } else if (ValueHelper.parseChangedDouble(zpZdwEdit) > 0) {
                stockGift = 2;
            } else if (ValueHelper.parseEditInt(zpXdwEdit) > 0) {
                stockGift = 3;
            }
        }
        return stockGift;
    }


    // 大单位数量 增 减
    public void onMainStepClick(View view)
    {
        // In readOnly mode, an add on a locked box shows a message instead of changing it.
        if (view.getId() == ddwAddBtn.getId() && !ddwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // The other boxes are read first, so the total with the stepped value can go to
        // checkMainStock before this box changes.
        BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        // Focus comes first, so the change to this box passes the focus guard in
        // onDelayedTextChanged.
        ddwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(ddwEdit)) {
            // A lone "." or "-" in the box reads as zero.
            value = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        }
        switch (view.getId()) {
            case R.id.ddwAdd:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // Values of one or less drop to zero, so the count never goes below zero.
                if (value.compareTo(BigDecimal.ONE) >= 1) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        // Zero blanks the box without a stock check. A failing check leaves the old text, and
        // checkMainStock shows the error.
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            ddwEdit.setText("");
        } else if (checkMainStock(computeTotalQuantity(value, zdwQty, xdwQty))) {
            setTextSilently(ddwEdit, ConvertUtils.formatDecimal(value));
        }
    }

    // 中单位数量 增 减
    public void onZdwStepClick(View view)
    {
        // The mid step follows the same steps as onMainStepClick, using zdwEdit and the mid slot
        // of computeTotalQuantity.
        if (view.getId() == zdwAddBtn.getId() && !zdwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal ddwQty = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        zdwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zdwEdit)) {
            value = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        }
        switch (view.getId()) {
            case R.id.zdwAdd:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                // Values below one drop to zero, and a value of one subtracts to zero.
                if (value.compareTo(BigDecimal.ONE) >= 0) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            zdwEdit.setText("");
        } else if (checkMainStock(computeTotalQuantity(ddwQty, value, xdwQty))) {
            setTextSilently(zdwEdit, ConvertUtils.formatDecimal(value));
        }
    }

    // 小单位数量 增 减
    public void onXdwStepClick(View view)
    {
        // The small step follows the same steps, stepping xdwEdit by whole units.
        if (view.getId() == xdwAddBtn.getId() && !xdwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal ddwQty = ConvertUtils.toBigDecimalOrZero(ddwEdit.getText());
        BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(zdwEdit.getText());
        xdwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(xdwEdit)) {
            value = ConvertUtils.toBigDecimalOrZero(xdwEdit.getText());
        }
        switch (view.getId()) {
            case R.id.xdwAdd:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (value.compareTo(BigDecimal.ONE) >= 0) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            xdwEdit.setText("");
        } else if (checkMainStock(computeTotalQuantity(ddwQty, zdwQty, value))) {
            setTextSilently(xdwEdit, ConvertUtils.formatDecimal(value));
        }
    }



    /**
     * Shared by stock errors and price-limit errors, and hidden again by hideMainError.
     */
    public final void showStockError(String expr) {
        ddwErrorText.setVisibility(View.VISIBLE);
        ddwErrorText.setError("");
        ddwErrorText.setText(expr);
    }


    /**
     * 按 id 加载销售类型，失败时使用正常销售
     * @param saleTypeId 销售类型 id
     */
    public final void loadSaleType(int saleTypeId) {
        // Any load failure falls back to type 1201 with a ratio of 1.
        try {
            saleType = SaleType.loadById(saleTypeId);
        } catch (Exception e) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }


    public void onZpStepClick(View view)
    {
        // Gift steps need a permitted sale type with id 1202 in permissions.
        Row permission = permissions.findRow("id", "1202");
        if (permission == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }
        if (view.getId() == zpDdwAddBtn.getId() && !zpDdwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // The proposed gift total is tested with checkGiftStock before the box changes.
        BigDecimal zdwQty = ValueHelper.parseChangedDecimal(zpZdwEdit);
        BigDecimal xdwQty = ValueHelper.parseChangedDecimal(zpXdwEdit);
        zpDdwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zpDdwEdit)) {
            value = ValueHelper.parseChangedDecimal(zpDdwEdit);
        }
        switch (view.getId()) {
            case R.id.ddw_zp_add:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if (value.compareTo(BigDecimal.ONE) >= 0) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            zpDdwEdit.setText("");
        } else if (checkGiftStock(computeTotalQuantity(value, zdwQty, xdwQty))) {
            setTextSilently(zpDdwEdit, ConvertUtils.formatDecimal(value));
        }
    }

    /**
     * The mid gift step has the same permission, lock, focus and stock rules as the big gift step.
     */
    public void onZdwZpStepClick(View view)
    {
        Row permission = permissions.findRow("id", "1202");
        if (permission == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }
        if (view.getId() == zpZdwAddBtn.getId() && !zpZdwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal ddwQty = ValueHelper.parseChangedDecimal(zpDdwEdit);
        BigDecimal xdwQty = ValueHelper.parseChangedDecimal(zpXdwEdit);
        zpZdwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zpZdwEdit)) {
            value = ValueHelper.parseChangedDecimal(zpZdwEdit);
        }
        switch (view.getId()) {
            case R.id.zdw_zp_add:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if (value.compareTo(BigDecimal.ONE) >= 0) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            zpZdwEdit.setText("");
        } else if (checkGiftStock(computeTotalQuantity(ddwQty, value, xdwQty))) {
            setTextSilently(zpZdwEdit, ConvertUtils.formatDecimal(value));
        }
    }

    /**
     * The small gift step has the same rules, stepping zpXdwEdit.
     */
    public void onXdwZpStepClick(View view)
    {
        Row permission = permissions.findRow("id", "1202");
        if (permission == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }
        if (view.getId() == zpXdwAddBtn.getId() && !zpXdwEdit.isEnabled() && readOnly) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        BigDecimal ddwQty = ValueHelper.parseChangedDecimal(zpDdwEdit);
        BigDecimal zdwQty = ValueHelper.parseChangedDecimal(zpZdwEdit);
        zpXdwEdit.requestFocus();
        BigDecimal value = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(zpXdwEdit)) {
            value = ValueHelper.parseChangedDecimal(zpXdwEdit);
        }
        switch (view.getId()) {
            case R.id.xdw_zp_add:
                value = value.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if (value.compareTo(BigDecimal.ONE) >= 0) {
                    value = value.subtract(BigDecimal.ONE);
                } else {
                    value = BigDecimal.ZERO;
                }
                break;
        }
        if (value.compareTo(BigDecimal.ZERO) == 0) {
            zpXdwEdit.setText("");
        } else if (checkGiftStock(computeTotalQuantity(ddwQty, zdwQty, value))) {
            setTextSilently(zpXdwEdit, ConvertUtils.formatDecimal(value));
        }
    }
}
