/*
 * Edits one order line in big, mid and small units, keeping each unit's quantity and price fields,
 * the total amount and two statistics views in step. onDelayedTextChanged routes each settled text
 * change by view id. Quantity edits run recalculateAmount, updateQuantityViews and saveRecord.
 * Price edits run setUnitPrices, recalculateAmount and saveRecord, and a typed total is divided
 * back into a small-unit price. All arithmetic works in small units: big converts via
 * product.conversionRate, mid via product.midUnitRatio, and the small-unit price is the rate that
 * gets saved. Most handlers act only on the focused field, so text the code writes elsewhere does
 * not re-trigger them; saveRecord then writes orderRecord and reports it to listCallback.
 */
package app.order.detail;

import android.annotation.SuppressLint;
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

import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.PriceInfo;
import app.ui.list.SaleItemView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;

/**
 * 产品录入页面：按大、中、小单位录入数量和单价，并同步金额
 */
public class ProductEntryFragment extends BaseFragment
        implements EditTextDelayOnChanged.OnTextChangedDelayListener,   
        ProductImageFragment2.ImageChangeListener {

    public ImageView arrowImage;
    public ConstraintLayout expandPanel;
    public TextView headerTitleText;
    public LinearLayout bigUnitPanel;
    public LinearLayout headerPanel;
    public TextView headerSubtitleText;

    public TextView bigUnitLabelText;
    public TextView bigUnitUnitText;
    public EditTextDelayOnChanged bigUnitQtyEdit;
    public EditTextDelayOnChanged bigUnitPriceEdit;
    public Button bigUnitSubButton;
    public Button bigUnitAddButton;


    public LinearLayout midUnitPanel;
    public TextView midUnitLabelText;
    public TextView midUnitUnitText;
    public EditTextDelayOnChanged midUnitQtyEdit;
    public EditTextDelayOnChanged midUnitPriceEdit;
    public Button midUnitSubButton;
    public Button midUnitAddButton;


    public LinearLayout smallUnitPanel;
    public TextView expandTitleText;
    public TextView smallUnitUnitText;
    public Button addButtonSmall;
    public Button subButtonSmall;


    public LinearLayout footerPanel;

    public Animation slideOutAnim;
    public Animation slideInAnim;


    public StatisticsQuantityView statsViewSecond;
    public EditTextDelayOnChanged smallUnitPriceEdit;
    public EditTextDelayOnChanged smallUnitQtyEdit;

    public TextView totalAmountText;

    public StatisticsQuantityView statsView;
    public EditTextDelayOnChanged totalAmountEdit;
    public EditText remarkEdit;
    public EditText produceDateEdit;
    public EditTextDelayOnChanged pdZtEdit;
    public EditTextDelayOnChanged pdClmEdit;
    public ConstraintLayout collapsePanel;

    public BigDecimal unitPrice = BigDecimal.ZERO; // 小单位价格
    /**
     * setUnitPrices derives the big and mid prices from the small-unit price; the price handlers
     * compare new input against these last applied values.
     */
    public BigDecimal bigUnitPrice = BigDecimal.ZERO;
    public BigDecimal midUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted quantity per unit. It restores a rejected big or mid entry and lets unchanged
     * mid and small entries be skipped; totals are computed from the field texts instead.
     */
    public BigDecimal bigUnitQty = BigDecimal.ZERO;
    public BigDecimal midUnitQty = BigDecimal.ZERO;
    public BigDecimal smallUnitQty = BigDecimal.ZERO;


    /**
     * 创建实例
     */
    public static ProductEntryFragment newInstance(MainActivity activity, EntryHandler presenters) {
        // Builds a SaleItemFragment and returns it as this type; activity and presenter are
        // assigned directly on the instance.
        ProductEntryFragment orderFragment = new SaleItemFragment();
        orderFragment.activity=activity;
        orderFragment.presenter = presenters;
        return orderFragment;
    }
    public ProductEntryFragment() {
        super();
    }

   /**
    * These must be set before input arrives, since they are used without null checks. product
    * supplies unit names and conversion factors, and orderRecord is the row saveRecord fills.
    * listCallback receives currentRecord's position in its table, and pricePresenter takes each
    * new small-unit price.
    */
   public EntryHandler   presenter = null;
   public ProductInfo product = null;
    public Row orderRecord = null;
    public Row currentRecord = null;
    public PriceInfo pricePresenter = null;
   public SaleItemView.OnAddNewRowListener listCallback = null;


    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String serverImagePath) {
        // Hands the new server image path to ValueHelper along with the remark field, whose text
        // saveRecord later stores under bz.
        ValueHelper.copyBuilderToEdit(remarkEdit, new StringBuilder(), serverImagePath, remarkEdit);
    }


    @Override
    public boolean isPageReady() {

        return true;
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Ids not listed below match no case, so their changes do nothing.
        int viewId = view.getId();


        switch (viewId) {
            case R.id.txtZDWSL:
                // Only a change in the focused field is handled. Text that setUnitPrices or
                // recalculateAmount writes into unfocused fields returns here, so the handlers do
                // not re-enter one another.
                if (!midUnitQtyEdit.hasFocus()) {
                    return;
                }

                BigDecimal midqty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
                // The mid quantity is scaled to small units by the mid ratio, read through its
                // string form (0.5 at a ratio of 6 gives 3). The converted value's double and
                // truncated int forms go to subtractDoubles, and a positive result rejects the
                // entry.
                BigDecimal calculatedMidQty = midqty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
                double midDoubleValue = calculatedMidQty.doubleValue();
                double midIntValue = calculatedMidQty.intValue();
                double midSub = ValueHelper.subtractDoubles(midIntValue, midIntValue, midDoubleValue, midIntValue);

                if (midSub > 0) {//换算成小单位后不是整数
                    UiHelper.showToast("中单位数量无法转换成小单位");
                    // Rejection is checked before the unchanged test, so midUnitQty keeps its last
                    // accepted value.
                    midUnitQtyEdit.setText(ConvertUtils.formatDecimal(midUnitQty));
                    break;
                }
                if (midqty.compareTo(midUnitQty) == 0) { //数量没有变化不触发
                    break;
                }

                //保存新值
                midUnitQty = midqty;

                // recalculateAmount must run first, because updateQuantityViews copies the total
                // field's text into the amount label.
                recalculateAmount();

                updateQuantityViews();

                saveRecord();
                break;

            case R.id.txtDDWSL:
                if (!bigUnitQtyEdit.hasFocus()) {
                    return;
                }

                BigDecimal bigqty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
                // Big quantities convert by product.conversionRate, e.g. 0.5 at a rate of 24 gives
                // 12 small units, and then go through the same double/int check as mid.
                BigDecimal calculatedSmallQty = bigqty.multiply(product.conversionRate);
                double intValue = calculatedSmallQty.doubleValue();
                double intValue1 = calculatedSmallQty.intValue();
                double sub = ValueHelper.subtractDoubles(intValue1,intValue1,intValue,intValue1);

                if (sub > 0) {//换算成小单位后不是整数
                    UiHelper.showToast("大数量无法转换成小单位");
                    bigUnitQtyEdit.setText(ConvertUtils.formatDecimal(bigUnitQty));
                } else {//修改大数量
                    //保存新值
                    bigUnitQty = bigqty;

                    recalculateAmount();

                    updateQuantityViews();

                    saveRecord();
                }
                break;
            case R.id.txtXDWSL:
                if (!smallUnitQtyEdit.hasFocus()) {
                    return;
                }
                // Small quantities need no conversion check, so only the unchanged test guards the
                // save.
                BigDecimal qty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());
                if (qty.compareTo(smallUnitQty) == 0) { //数量没有变化不触发
                    break;
                }


                //保存
                smallUnitQty = qty;

                //统计输入 总数目
                recalculateAmount();

                updateQuantityViews();

                saveRecord();

                break;
            // These two cases have no focus check and no amount work; any change just triggers
            // saveRecord, which copies the texts into PdClm and PdZt.
            case R.id.et_clsl:

                saveRecord();
                break;
            case R.id.et_ztsl:

                saveRecord();
                break;

            case R.id.txtddj:
                if (!bigUnitPriceEdit.hasFocus()) {
                    return;
                }
                BigDecimal newBigPrice = ConvertUtils.toBigDecimalOrZero(bigUnitPriceEdit.getText());
                // The small-unit price is the big price divided by conversionRate at 8 decimals,
                // half up: 12 at a rate of 24 gives 0.50000000. A zero conversionRate makes this
                // divide throw ArithmeticException.
                BigDecimal newSmallPrice = newBigPrice.divide(product.conversionRate, 8, BigDecimal.ROUND_HALF_UP);

                // compareTo ignores scale, so 12 and 12.00 count as unchanged.
                if (bigUnitPrice.compareTo(newBigPrice) == 0) {
                    break;
                }

                //各单位值修改
                setUnitPrices(newSmallPrice, R.id.txtddj);
                //金额同步统计
                recalculateAmount();

                // pricePresenter gets the derived small-unit price, not the big price that was
                // typed.
                pricePresenter.priceValue = (newSmallPrice);
                pricePresenter.priceType = 7;
                //储存记录
                saveRecord();

                break;
            case R.id.txtzdj:

                if (!midUnitPriceEdit.hasFocus()) {
                    return;
                }
                newBigPrice = ConvertUtils.toBigDecimalOrZero(midUnitPriceEdit.getText());
                // The mid price divides by the mid ratio the same way: 3 at a ratio of 6 gives
                // 0.50000000.
                newSmallPrice = newBigPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);

                if (midUnitPrice.compareTo(newBigPrice) == 0) {
                    break;
                }

                setUnitPrices(newSmallPrice, R.id.txtzdj);

                recalculateAmount();


                pricePresenter.priceValue = (newSmallPrice);
                pricePresenter.priceType = 7;
                //储存记录
                saveRecord();

                break;
            case R.id.txtxdj:        // 小单位单价改变


                if (!smallUnitPriceEdit.hasFocus()) {
                    return;
                }
                BigDecimal newPrice = ValueHelper.parseEditDecimalScaled(smallUnitPriceEdit, 8, 4);

                if (unitPrice.compareTo(newPrice) == 0) {
                    break;
                }

                // Passing this field's id stops setUnitPrices from overwriting the text being
                // typed while it rewrites the big and mid prices.
                setUnitPrices(newPrice, R.id.txtxdj);

                //统计金额
                recalculateAmount();


                pricePresenter.priceValue = (newPrice);
                pricePresenter.priceType = 7;
                //储存记录
                saveRecord();
                break;

            case R.id.txtzje:        // 总金额改变


                if (!totalAmountEdit.hasFocus()) {
                    return;
                }
                // The cached quantities are checked first. With none entered there is nothing to
                // divide by, so the typed total is cleared.
                if (bigUnitQty.compareTo(BigDecimal.ZERO) == 0 && midUnitQty.compareTo(BigDecimal.ZERO) == 0 && smallUnitQty.compareTo(BigDecimal.ZERO) == 0) {

                    BigDecimal newTotal = BigDecimal.ZERO;
                    totalAmountEdit.setText("");
                    UiHelper.showToast("请先输入产品数量。");

                    break;
                }

                // The typed amount is spread evenly over all small units to get the per-unit
                // price.
                BigDecimal newTotal = ValueHelper.parseChangedDecimal(totalAmountEdit);

                // 将各单位数量换算成小单位
                BigDecimal bigQuantity1 = ValueHelper.parseChangedDecimal(bigUnitQtyEdit);
                // Each unit is converted to small units before summing, e.g. 1 big at rate 24 plus
                // 2 mid at ratio 6 plus 3 small gives 39 units.
                BigDecimal converted1 = bigQuantity1.multiply(product.conversionRate);

                BigDecimal midQuantity1 = ValueHelper.parseChangedDecimal(midUnitQtyEdit);
                BigDecimal converted2 = midQuantity1.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));

                // The divisor comes from the field texts, not the cached quantities, so it is
                // checked for zero again.
                BigDecimal smallQuantity1 = ValueHelper.parseChangedDecimal(smallUnitQtyEdit);
                if (converted1.add(converted2).add(smallQuantity1).compareTo(BigDecimal.ZERO) == 0) {
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                }

                // 计算新的单价和各单位价格
                BigDecimal newunitPrice = newTotal.divide(converted1.add(converted2).add(smallQuantity1), 8, BigDecimal.ROUND_HALF_UP);

                // viewId 0 matches no field, so all three price edits are rewritten; the amount
                // field is left as typed.
                setUnitPrices(newunitPrice, 0);

                // Example: a total of 10 over 3 small units gives 3.33333333. saveRecord stores
                // price × quantity rounded to 2 decimals, here 10.00, so the saved amount can
                // differ from the typed one by rounding.
                pricePresenter.priceValue = (newunitPrice);
                pricePresenter.priceType = 7;
                //储存记录
                saveRecord();
                break;
        }

    }

    /**
     * 设置各单位的单价
     *
     * @param smallUnitPrice 小单位的单价
     * @param viewId         已经处理过的视图ID，不应该再更新
     */

    public final void setUnitPrices(BigDecimal smallUnitPrice, int viewId) {
        // 计算各单位价格
        BigDecimal bigrate = smallUnitPrice.multiply(this.product.conversionRate);
        // Both higher-unit prices are multiples of the small price: 0.5 gives a big price of 12 at
        // rate 24 and a mid price of 3 at ratio 6.
        BigDecimal midrate = smallUnitPrice.multiply(new BigDecimal(this.product.midUnitRatio));

        // The three cached prices change regardless of viewId; only the edit fields are filtered
        // by it.
        this.bigUnitPrice = bigrate;
        this.midUnitPrice = midrate;
        this.unitPrice = smallUnitPrice;

        // 更新各单位输入框
        if (smallUnitPrice.compareTo(BigDecimal.ZERO) != 0) {
            // A non-zero price is written to every field except viewId's; a zero price blanks
            // those fields instead of showing 0.
            if (smallUnitPriceEdit.getId() != viewId) {
                ValueHelper.setChangedScaled(smallUnitPrice, 8, 4, smallUnitPriceEdit);
            }

            if (midUnitPriceEdit.getId() != viewId) {
                ValueHelper.setChangedScaled(midrate, 8, 4, midUnitPriceEdit);
            }

            if (bigUnitPriceEdit.getId() != viewId) {
                ValueHelper.setChangedScaled(bigrate, 2, 4, bigUnitPriceEdit);
            }
        } else {
            if (smallUnitPriceEdit.getId() != viewId) {
                smallUnitPriceEdit.setText("");
            }

            if (midUnitPriceEdit.getId() != viewId) {
                midUnitPriceEdit.setText("");
            }

            if (bigUnitPriceEdit.getId() != viewId) {
                bigUnitPriceEdit.setText("");
            }
        }
    }

    /**
     * Rebuilds the total from the quantity field texts rather than the cached quantities, then
     * multiplies by the small-unit price and rounds half up to 2 decimals. Example: price 0.5 with
     * 2 big at rate 24, 1 mid at ratio 6 and 3 small gives 57 units and 28.50. The total field is
     * written while another field holds focus, so its own handler returns early.
     */
    public final void recalculateAmount() {
        // 获取大单位数量并转换为小单位
        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(bigUnitQtyEdit);
        BigDecimal divide1 = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));

        // 处理中单位转换
        BigDecimal midConverted = BigDecimal.ZERO;
        BigDecimal midQuantity = ValueHelper.parseChangedDecimal(midUnitQtyEdit);
        // Mid quantities of zero or below add nothing, while big and small quantities are added
        // whatever their sign.
        if (midQuantity.compareTo(BigDecimal.ZERO) > 0) {
            midConverted = midQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
        }

        // 处理小单位数量显示
        BigDecimal smallQuantity = ValueHelper.parseChangedDecimal(smallUnitQtyEdit);


        // 总数量（小单位）
        BigDecimal totalUnits = divide1.add(midConverted).add(smallQuantity);

        // 计算总金额（以小单位为基准）
        BigDecimal totalBigUnitAmount = unitPrice.multiply(totalUnits).setScale(2, BigDecimal.ROUND_HALF_UP);
        totalAmountEdit.setText(ConvertUtils.formatDecimal(totalBigUnitAmount));
    }

    /**
     * Recomputes quantity and amount the same way as recalculateAmount and stores them with
     * unitPrice in orderRecord. It then copies the date, remark and the two extra fields as text.
     */
    public final void saveRecord() {

        Row r = orderRecord;

        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(bigUnitQtyEdit);

        BigDecimal midQuantity = ValueHelper.parseChangedDecimal(midUnitQtyEdit);

        BigDecimal smallQuantity = ValueHelper.parseChangedDecimal(smallUnitQtyEdit);

        BigDecimal bigConverted = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));

        // 处理中单位转换
        BigDecimal midConverted = BigDecimal.ZERO;
        if (midQuantity.compareTo(BigDecimal.ZERO) > 0) {
            midConverted = midQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));
        }

        BigDecimal totalQuantity = bigConverted.add(midConverted).add(smallQuantity); // 使用转换后的大单位数量

        BigDecimal totalAmount = unitPrice.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        r.setDecimal("quantity", totalQuantity);
        r.setDecimal("price", unitPrice);
        r.setDecimal("amount", totalAmount);


        String value = produceDateEdit.getText().toString();
        // A blank production date is stored as 2000-01-01.
        if (value.isEmpty()) {
            value = "2000-01-01";
        }
        r.values[r.table.getFieldIndex("ProduceDate")] = value;
        r.values[r.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
        r.values[r.table.getFieldIndex("PdZt")] = pdZtEdit.getText().toString();
        r.values[r.table.getFieldIndex("PdClm")] = pdClmEdit.getText().toString();
        // orderRecord is reported at currentRecord's position in its own table's rows; indexOf
        // yields -1 if currentRecord is not in that list.
        listCallback.onNewRowAdded(r, currentRecord.table.rows.indexOf(currentRecord));


    }

    /**
     * Builds one text per unit from the quantity fields and copies it into both statistics views.
     * A unit with an empty name shows an empty string, while a named unit with a blank field shows
     * 0. The amount label appends 元 to the total field's text, or reads 0元 when it is blank.
     */
    public final void updateQuantityViews() {
        String bigQtyText = "";
        String midQtyText = "";
        String smallQtyText = "";
        boolean bigUnitEmpty = product.bigUnit.isEmpty();
        if (!bigUnitEmpty) {
            String bigQty = ValueHelper.formatChangedDecimal(bigUnitQtyEdit);
            bigQtyText = bigQty.isEmpty() ? "0" : bigQty;

        }
        boolean midUnitEmpty = product.midUnitName.isEmpty();
        if (!midUnitEmpty) {
            String midQty = ValueHelper.formatChangedDecimal(midUnitQtyEdit);
            midQtyText = midQty.isEmpty() ? "0" : midQty;
        }
        boolean smallUnitEmpty = product.smallUnit.isEmpty();
        if (!smallUnitEmpty) {
            smallQtyText = ValueHelper.formatChangedDecimal(smallUnitQtyEdit);

            if (smallQtyText.isEmpty()) {
                smallQtyText = "0";
            }
        }
        StatisticsQuantityView statusView = statsView;
        statusView.bigValueView.setText(bigQtyText);
        statusView.midValueView.setText(midQtyText);
        statusView.smallValueView.setText(smallQtyText);
        StatisticsQuantityView statusView1 = statsViewSecond;
        statusView1.bigValueView.setText(bigQtyText);
        statusView1.midValueView.setText(midQtyText);
        statusView1.smallValueView.setText(smallQtyText);
        if (ValueHelper.editIsBlank(totalAmountEdit)) {
            totalAmountText.setText("0元");
        } else {
            StringBuilder builder = new StringBuilder();
            totalAmountText.setText(ValueHelper.appendEditText(totalAmountEdit, builder, "元"));

        }
    }


    /**
     * Removes focus from every price, quantity and total field. Because their handlers in
     * onDelayedTextChanged return unless the field is focused, later delayed changes for these
     * fields are ignored.
     */
    public final void clearAllFocus() {

        bigUnitPriceEdit.clearFocus();
        midUnitPriceEdit.clearFocus();
        smallUnitPriceEdit.clearFocus();
        totalAmountEdit.clearFocus();


        bigUnitQtyEdit.clearFocus();
        midUnitQtyEdit.clearFocus();
        smallUnitQtyEdit.clearFocus();
        totalAmountEdit.clearFocus();
    }

    public void toggleDetailPanel() {
        // Swaps the expand and collapse panels, which hold opposite visibility after either
        // branch, and plays the matching arrow animation; collapsing also leaves the activity's
        // search mode.
        if (expandPanel.getVisibility() == View.VISIBLE) {
            arrowImage.startAnimation(slideInAnim);
            expandPanel.setVisibility(View.GONE);

            activity.exitSearchMode();
            collapsePanel.setVisibility(View.VISIBLE);
        } else {
            arrowImage.startAnimation(slideOutAnim);
            expandPanel.setVisibility(View.VISIBLE);
            collapsePanel.setVisibility(View.GONE);
        }


    }


    public final void setEditText(EditText edit, String text) {
        ValueHelper.setTextWithSelection(edit,text,0);
    }

    // 大单位数量加减
    public void onBigUnitStep(View v) {

        // Focus is taken first so the resulting text change passes the focus check in
        // onDelayedTextChanged and is converted, recalculated and saved there.
        bigUnitQtyEdit.requestFocus();
        BigDecimal current = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(bigUnitQtyEdit)) {
            // A lone "." or "-" reads as zero; other non-numeric text throws
            // NumberFormatException.
            current = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
        }

        // Any other view id leaves the value unchanged but still rewrites the field.
        switch (v.getId()) {
            case R.id.ddwAdd:
                current = current.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns at most 1, so this runs only for values above one. Anything up
                // to and including one drops to zero: 2.5 becomes 1.5, 0.5 becomes 0, so the
                // quantity never goes negative.
                if (current.compareTo(BigDecimal.ONE) >= 1) {
                    current = current.subtract(BigDecimal.ONE);
                } else {
                    current = BigDecimal.ZERO;
                }
                break;
        }
        // A zero result empties the field rather than showing 0, in the same way zero prices are
        // shown.
        if (current.compareTo(BigDecimal.ZERO) == 0) {
            bigUnitQtyEdit.setText("");
        } else {
            String stringValue = ConvertUtils.formatDecimal(current);
            setEditText(bigUnitQtyEdit, stringValue);
        }
    }


    // 小单位数量加减
    public void onSmallUnitStep(View v) {

        // The same focus rule as the big step lets the small-quantity handler pick up the change.
        smallUnitQtyEdit.requestFocus();
        BigDecimal current = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallUnitQtyEdit)) {
            current = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());
        }

        switch (v.getId()) {
            case R.id.xdwAdd:
                current = current.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                // Values of at least one drop by one; anything below one becomes zero.
                if (current.compareTo(BigDecimal.ONE) >= 0) {
                    current = current.subtract(BigDecimal.ONE);
                } else {
                    current = BigDecimal.ZERO;
                }
                break;
        }

        if (current.compareTo(BigDecimal.ZERO) == 0) {
            smallUnitQtyEdit.setText("");
        } else {
            String s = ConvertUtils.formatDecimal(current);
            setEditText(smallUnitQtyEdit, s);
        }
    }

    // 中单位数量加减
    public void onMidUnitStep(View v) {
        // Focus lets the mid handler run, including its check that the stepped value converts to
        // whole small units.
        midUnitQtyEdit.requestFocus();
        BigDecimal current = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(midUnitQtyEdit)) {
            current = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
        }

        switch (v.getId()) {
            case R.id.zdwAdd:
                current = current.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (current.compareTo(BigDecimal.ONE) >= 0) {
                    current = current.subtract(BigDecimal.ONE);
                } else {
                    current = BigDecimal.ZERO;
                }
                break;
        }

        if (current.compareTo(BigDecimal.ZERO) == 0) {
            midUnitQtyEdit.setText("");
        } else {
            String converted = ConvertUtils.formatDecimal(current);
            setEditText(midUnitQtyEdit, converted);
        }
    }

}
