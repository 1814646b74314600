/*
 * Edits one product line of a sale: quantities in big, middle and small units for the sold part
 * and for a gift part, a unit price shown at all three unit levels, and the line amount. Step
 * buttons and the delayed text callback are the entry points. Each change is turned into a
 * base-unit count, checked against stock through stockChecker and cached in the quantity and price
 * fields, then copied by syncBigRow or syncGiftRow into a Row cloned from orderRowTemplate and
 * passed to orderCallback. A price picked in BasePriceDialog is posted through MessageHandler and
 * applied on the main looper. newInstance sets activity and stockChecker; the other fields read
 * here without null checks must be assigned before any handler runs.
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

import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleItemView2;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.customer.ui.ProductImageFragment2;
import app.util.bind.ValueHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 某个销售时候的编辑界面
 */
//赠品销售
public class GiftSaleEditFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    /**
     * Relays a price choice from the price dialog back to the fragment. Message code 0 carries a
     * Bundle with "jgjb" and "price", and handling it rewrites priceInfo, every price edit, the
     * amount and the sold order row.
     */
    public static class MessageHandler extends Handler {

        public MessageHandler(GiftSaleEditFragment activity) {

            // Bound to the main looper, so handleMessage runs on the UI thread whichever thread
            // sends, and it may touch views.
            super(Looper.getMainLooper());

            // Only a weak reference is held, so a queued message does not keep the fragment alive;
            // once it has been collected, handleMessage returns at the null check below.
            this.activityRef = new WeakReference<GiftSaleEditFragment>(activity);

        }

        @Override

        public void handleMessage(Message msg) {
            if (activityRef == null) return;
            GiftSaleEditFragment activity = activityRef.get();
            if (activity == null) return;
            super.handleMessage(msg);

            // Code 0 is the only one handled; any other what value is ignored.
            switch (msg.what) {

                case 0:

                    Bundle bundle = msg.getData();

                    // The keys must match the ones written in showPriceDialog. priceInfo is
                    // changed in place, so the dialog, which was given the same object, sees the
                    // new values too.
                    activity.priceInfo.priceType = bundle.getInt("jgjb");
                    // Going through the string form keeps the decimal digits of the double (2.35
                    // stays 2.35 rather than its binary expansion). A missing key reads as 0.0.
                    activity.priceInfo.priceValue = new BigDecimal("" + bundle.getDouble("price"));

                    // applyPriceInfo multiplies the price by the sale type ratio, rewrites the
                    // price edits and the amount; syncBigRow then copies the result into the sold
                    // row.
                    activity.applyPriceInfo(activity.priceInfo);

                    activity.priceTypeText.setText(activity.priceInfo.getPriceTypeName());

                    activity.syncBigRow();

                    break;

            }

        }

        public WeakReference<GiftSaleEditFragment> activityRef = null;

    }//MessageHandler
    /**
     * Stock ledger shared with the caller: checkStock and checkGiftStock record quantities through
     * recordEntry, and replaceRow hands cleared rows to applyBoth. Only newInstance assigns it.
     */
    public EntryHandler stockChecker = null;

    //更多价格
    public void showPriceDialog() {

        // The chosen row is not applied inside onSelect; it is packed into a message for
        // messageHandler, so the update runs on the main looper after the dialog callback returns.
        BasePriceDialog priceDlg = BasePriceDialog.newInstance(product, customerInfo);

        // The dialog receives the live priceInfo object, not a copy.
        priceDlg.priceParams = priceInfo;

        priceDlg.listener = new BasePriceDialog.OnSelectListener() {

            @Override

            public void onSelect(Row price) {
                // Without the discount permission no price plan can be chosen, so this check comes
                // before the row is examined.
                if (!UserSession.isDiscountAllowed()) {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。");
                    return;
                }

                String sPrompt;

                // Rows flagged isReadOnly are refused with a toast. Other rows are applied unless
                // their "bigPrice" field holds the "--" marker.
                if (!price.getBoolean("isReadOnly")) {

                    if (!ValueHelper.fieldEquals(price.table, "bigPrice", price, "--")) {

                        // With a sale type ratio of zero, any chosen price would be multiplied
                        // down to zero in applyPriceInfo, so the choice is dropped here.
                        if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {

                            ValueHelper.appendAndLog(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");

                            return;
                        }

                        // what = 0 matches the only case MessageHandler handles.
                        Message msg = new Message();

                        msg.what = 0;

                        //把消息推送到messageHandler
                        Bundle bundle = new Bundle();

                        // The price level is copied under "jgjb", the key MessageHandler reads
                        // into priceInfo.priceType.
                        ValueHelper.putFieldIntBundle(price.table, "jgjb", price, bundle, "jgjb");

                        bundle.putDouble("price", price.getDouble(price.table.getFieldIndex("price"), -1));

                        msg.setData(bundle);

                        messageHandler.sendMessage(msg);

                        return;
                    }

                    // Reached only for a "--" row; the toast wording depends on whether its
                    // "smallPrice" field holds the more-entries marker.
                    sPrompt = ValueHelper.fieldEquals(price.table, "smallPrice", price, "更多...")
                            ? "加载更多的历史单价。"
                            : "该客户此价格方案未设置，无法使用。";

                } else {

                    sPrompt = "此价格方案无法使用。";

                }

                UiHelper.showToast(sPrompt);

            }

        };

        // Shown through the activity's fragment manager, so activity must already be set by
        // newInstance.
        priceDlg.showDialog(activity.getSupportFragmentManager(), "priceDialog");

    }//showPriceDialog

    //根据数量和单价更新金额
    public final void updateAmount() {

        // Converts the three sold quantities to small units and multiplies by unitPrice. Example:
        // 2 big at conversionRate 12, 1 middle at midUnitRatio 6 and 3 small give 24 + 6 + 3 = 33;
        // at unitPrice 1.5 the amount is 49.50.
        BigDecimal bigQty = ValueHelper.parseChangedDecimal(bigQtyEdit);
        BigDecimal midQty = ValueHelper.parseChangedDecimal(midQtyEdit);
        BigDecimal smallQty = ValueHelper.parseChangedDecimal(smallQtyEdit);

        // The big-unit factor is built from conversionRate through a ValueHelper string and parsed
        // back into a BigDecimal.
        BigDecimal qtySmall = bigQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));

        // The middle term is added only when positive, so a zero or negative middle quantity adds
        // nothing.
        if (midQty.compareTo(BigDecimal.ZERO) > 0) {
            qtySmall = qtySmall.add(midQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))));
        }

        qtySmall = qtySmall.add(smallQty);

        // Rounded to two places half-up: 33 × 0.125 = 4.125 becomes 4.13.
        BigDecimal amount = unitPrice.multiply(qtySmall).setScale(2, RoundingMode.HALF_UP);

        amountEdit.setText(ConvertUtils.formatDecimal(amount));

        // amountValue is the last computed or accepted amount; the amount edit restores it when a
        // zero amount is refused.
        amountValue = amount;

    }//updateAmount

    //合并更改赠品
    public final void syncGiftRow() {
        // Keeps giftOrderRow in step with the gift edits, following the same rules as syncBigRow:
        // a row is created only for a non-zero quantity, refilled when one exists, and removed
        // when the quantity drops to zero and the row was made here.
        BigDecimal gBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        BigDecimal gMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        BigDecimal gSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        boolean bzero = gBigQty.compareTo(BigDecimal.ZERO) == 0;

        bzero &= gMidQty.compareTo(BigDecimal.ZERO) == 0;

        bzero &= gSmallQty.compareTo(BigDecimal.ZERO) == 0;

        if (giftOrderRow != null) {

            if (bzero) {
                // rowid is reset to "0" before deciding whether the row is removed or refilled.
                giftOrderRow.values[giftOrderRow.table.getFieldIndex("rowid")] = "0";

                // newOrderRow stamps RowIndex as rowCount + 1, so while rowCount is unchanged,
                // rows made here take this branch and are removed. Rows with a lower index stay
                // and are refilled with zero quantities.
                int nRowIndex = (Integer) giftOrderRow.getExtra("RowIndex");

                if (nRowIndex > rowCount) {

                    // replaceRow clears the row and hands it, with a null old row, to
                    // stockChecker.applyBoth; the field is then dropped so the next non-zero
                    // quantity builds a new row.
                    this.replaceRow(giftOrderRow, null);

                    giftOrderRow = null;

                    return;

                }

            }

            // fillOrderRow also reports the row through orderCallback, so every refill is passed
            // on.
            this.fillOrderRow(giftOrderRow);

        } else {

            // Nothing to create for an all-zero gift quantity.
            if (bzero) return;

            Row row = this.newOrderRow();

            this.fillOrderRow(row);

            giftOrderRow = row;

        }

    }//syncGiftRow

    //检验价格合法性
    public boolean checkPriceValid(BigDecimal pi) {
        // Only products with sortOrder 0 are checked; the rest pass at once. A bound of zero or
        // below is treated as unset.
        if (product.sortOrder != 0) return true;

        BigDecimal minPrice = product.minPrice;

        BigDecimal maxPrice = product.maxPrice;

        // Breaking a bound blocks only price levels 1, 3 and 7; level 7 is the one set when the
        // user types a price or an amount. Example: minPrice 2.00, typed price 1.80 at level 7
        // shows the minimum warning and returns false.
        if (minPrice.doubleValue() > 0d && pi.compareTo(minPrice) < 0) {
            switch (priceInfo.priceType) {

                case 1:

                case 3:

                case 7:

                    // Type 0 selects the minimum-price wording in showWarningDetail; type 1 below
                    // selects the maximum wording.
                    showWarningDetail(minPrice, 0);

                    return false;

                default:

                    break;

            }

        }

        if (maxPrice.doubleValue() > 0d && pi.compareTo(maxPrice) > 0) {
            switch (priceInfo.priceType) {

                case 1:

                case 3:

                case 7:

                    showWarningDetail(maxPrice, 1);

                    return false;

                default:

                    break;

            }

        }

        // A valid price hides bigQtyErrorText, the same label the stock check writes, so a stock
        // message shown there is cleared too.
        hideQtyError();

        return true;

    }//checkPriceValid

    //计算数量
    public final int calcBaseQty(BigDecimal dsl, BigDecimal zsl, BigDecimal xsl) {
        // Converts a big, middle and small quantity into one int base count for the stock checks.
        // The big part is multiplied by conversionRate, and the middle ratio is passed separately
        // to sumDecimalsToInt along with the middle and small quantities.
        BigDecimal bds = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));

        BigDecimal qty = dsl.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(zsl, bds, qty, xsl);

    }//calcBaseQty

    //清除值
    public final void clearGiftRow(Row row) {
        // Tolerates null so that replaceRow can pass a missing old row. Quantity fields become
        // blank, amount and "jf" become "0.00", and the date field gets a fixed default;
        // "saleType", "jgjb" and "price" are left as they were.
        if (row == null) return;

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

    }//clearGiftRow

    /**
     * 应用单价
     * @param price 输入的单价
     * @param evId 编辑框的ID
     */
    public final void applyUnitPrice(BigDecimal price, int evId) {
        // Takes a small-unit price and derives the other two. Example: 1.5 with conversionRate 12
        // and midUnitRatio 6 gives 18 for big and 9 for middle. All three cached price fields are
        // updated before any edit is written.
        BigDecimal bigPrice = price.multiply(product.conversionRate);

        BigDecimal middlePrice = price.multiply(new BigDecimal(product.midUnitRatio));

        this.bigUnitPrice = bigPrice;

        this.midUnitPrice = middlePrice;

        this.unitPrice = price;

        // A zero price blanks the other price edits instead of showing 0.
        if (price.compareTo(BigDecimal.ZERO) != 0) {

            // The edit whose id equals evId is skipped, so the field the user is typing in is not
            // overwritten. Callers pass 0 when all three should be rewritten, since resource ids
            // are never 0.
            if (smallPriceEdit.getId() != evId) {
                ValueHelper.setChangedScaled(price, 8, 4, smallPriceEdit);
            }

            if (midPriceEdit.getId() != evId) {
                ValueHelper.setChangedScaled(middlePrice, 8, 4, midPriceEdit);
            }

            if (bigPriceEdit.getId() != evId) {
                // The big price edit is written with different scale arguments from the other two
                // edits.
                ValueHelper.setChangedScaled(bigPrice, 2, 4, bigPriceEdit);
            }

        } else {

            if (smallPriceEdit.getId() != evId) {
                smallPriceEdit.setText("");
            }

            if (midPriceEdit.getId() != evId) {
                midPriceEdit.setText("");
            }

            if (bigPriceEdit.getId() != evId) {
                bigPriceEdit.setText("");
            }

        }//if

    }//applyUnitPrice

    public final void showStockWarning(ProductInfo product, int baseQty) {
        // conversionRate is cut to an int with intValue before formatting, so any fraction in the
        // rate is dropped from the three-unit text.
        String sqty = SalesQueries.formatLongQuantityThreeUnits(baseQty, product.conversionRate.intValue(), product.bigUnitName,
                product.smallUnit, product.midUnitRatio, product.midUnitName);

        // Only stockText changes; the stock label and layout are untouched.
        ValueHelper.setViewConcat("   库存：", sqty, stockText);

    }//showStockInfo

    /**
     * Builds the generated SaleCountFragment subclass and fills activity and stockChecker
     * before it is shown; other methods read these fields without null checks.
     */
    public static GiftSaleEditFragment newInstance(MainActivity parentActivity, EntryHandler stockChecker) {

        SaleCountFragment fragment = new SaleCountFragment();

        fragment.activity = parentActivity;

        fragment.stockChecker = stockChecker;

        return fragment;

    }//newInstance

    public final void setEditText(EditText editText, String s) {
        // The caret is passed 0 for the helper's selection argument.
        ValueHelper.setTextWithSelection(editText, s, 0);
    }

    /**
     * Both rows are cleared before stockChecker.applyBoth receives them; syncBigRow and
     * syncGiftRow pass the removed row with a null old row, which clearGiftRow skips.
     */
    public final void replaceRow(Row newVal, Row oldVal) {
        this.clearGiftRow(newVal);

        this.clearGiftRow(oldVal);

        stockChecker.applyBoth(newVal, oldVal);

    }//replaceRow

    public final void showPriceType(PriceInfo priceInfo) {
        priceTypeText.setText(priceInfo.getPriceTypeName());

    }//showPriceType

    /**
     * View references for the sold quantity and price rows, one group per unit level. They are
     * used without null checks, so they must be bound before any callback.
     */
    public LinearLayout bigUnitLayout;

    public TextView bigUnitText;

    public TextView bigPriceUnitText;

    public EditTextDelayOnChanged bigQtyEdit;

    public EditTextDelayOnChanged bigPriceEdit;

    public Button bigQtySubButton;

    public Button bigQtyButton;

    public LinearLayout midUnitLayout;

    public TextView midUnitText;

    public TextView midPriceUnitText;

    public EditTextDelayOnChanged midQtyEdit;

    public EditTextDelayOnChanged midPriceEdit;

    public Button midQtySubButton;

    public Button midQtyButton;

    public TextView smallUnitText;

    public TextView smallPriceUnitText;

    public EditTextDelayOnChanged smallQtyEdit;

    public EditTextDelayOnChanged smallPriceEdit;

    public Button smallQtySubButton;

    public Button smallQtyButton;

    public LinearLayout saleTypeLayout;

    public TextView saleTypeText;

    public EditTextDelayOnChanged amountEdit;

    public LinearLayout priceTypeLayout;

    public TextView priceTypeText;

    public LinearLayout stockLayout;

    public TextView stockLabelText;

    public TextView stockText;

    public EditText deliveryDateEdit;

    public EditText remarkEdit;

    public StatisticsQuantityView topSummaryView;

    /**
     * Gift quantity rows, one per unit level; these carry no price because gift rows are written
     * with price 0.
     */
    public LinearLayout giftBigLayout;

    public EditTextDelayOnChanged giftBigQtyEdit;

    public TextView giftBigUnitText;

    public Button giftBigSubButton;

    public Button giftBigAddButton;

    public LinearLayout giftMidLayout;

    public EditTextDelayOnChanged giftMidQtyEdit;

    public TextView giftMidUnitText;

    public Button giftMidSubButton;

    public Button giftMidAddButton;

    public LinearLayout giftSmallLayout;

    public EditTextDelayOnChanged giftSmallQtyEdit;

    public TextView giftSmallUnitText;

    public Button giftSmallSubButton;

    public Button giftSmallAddButton;

    public ImageView expandIcon;

    public ConstraintLayout detailPanel;

    public ConstraintLayout summaryPanel;

    public StatisticsQuantityView bottomSummaryView;

    public TextView totalAmountText;

    public LinearLayout giftLayout;

    public TextView quantityErrorText;

    public TextView bigQtyErrorText;

    public Animation collapseAnimation;

    public Animation expandAnimation;

    /**
     * Created during field initialization, so each instance has its own handler bound to itself.
     */
    public Handler messageHandler = new MessageHandler(this);

    /**
     * Permission rows keyed by "id". A row with id "1202" enables the gift step buttons, and the
     * same table lists the sale types shown by showSaleTypeDialog.
     */
    public Table permissionList = null;

    public ProductInfo product = null;

    public Customer customerInfo = null;

    /**
     * Order row for the sold quantity; null until a non-zero quantity or a stock check creates it
     * through newOrderRow.
     */
    public Row bigQtyOrderRow = null;

    /**
     * Order row for the gift quantity; managed by syncGiftRow and checkGiftStock in the same way.
     */
    public Row giftOrderRow = null;

    /**
     * Template copied by newOrderRow. Its "producedate" goes to every stock check, and its
     * position in its table is passed to orderCallback.
     */
    public Row orderRowTemplate = null;

    /**
     * When true, only the unit that already holds a quantity stays editable, and the add buttons
     * refuse to act on a disabled edit.
     */
    public boolean editLocked = false;

    /**
     * 0 leaves all three sold edits enabled; 1, 2 or 3 leaves only big, middle or small. It is
     * also written to "xsdwlx" in the sold row.
     */
    public int editableBigIndex = 0;

    public int editableGiftIndex = 0;

    public SaleType saleType = null;

    public PriceInfo priceInfo = null;

    /**
     * Written to the row extras as "type" and to the sold row as "ConsignmentType".
     */
    public int orderType = 0;

    /**
     * Rows whose RowIndex is above this count were created here and are removed when their
     * quantity returns to zero.
     */
    public int rowCount = 0;

    /**
     * Last accepted gift quantities per unit; a rejected edit is reset to these values.
     */
    public BigDecimal giftBigQty = BigDecimal.ZERO;

    public BigDecimal giftMidQty = BigDecimal.ZERO;

    public BigDecimal giftSmallQty = BigDecimal.ZERO;

    public BigDecimal amountValue = BigDecimal.ZERO;

    /**
     * Called each time a sold or gift row is filled, with the row and the template's index in its
     * table.
     */
    public SaleItemView2.OnAddNewRowListener orderCallback = null;

    //用户选择图片变化
    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String img) {
        // The chosen image string goes to ValueHelper together with remarkEdit and a fresh
        // builder; the remark text is the only field touched.
        StringBuilder sb = new StringBuilder();
        ValueHelper.copyBuilderToEdit(remarkEdit, sb, img, remarkEdit);
    }//onImageChanged

    //更改大单位
    public void onDdwStep(View view) {

        // When editing is locked and the big edit is disabled, only the add button is refused
        // here; the subtract button still runs.
        if (view.getId() == (bigQtyButton.getId()) && !bigQtyEdit.isEnabled()
		&& editLocked) {
		UiHelper.showToastById(R.string.msg_ddw);
		return;
        }

        BigDecimal mqty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        // Focus is requested before the text is written because the delayed text callback ignores
        // edits without focus; the new value then runs through the same stock and sync path as
        // typed input.
        bigQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(bigQtyEdit)) {
            String curQty = bigQtyEdit.getText().toString();

            // Text that is not a number makes the BigDecimal constructor throw
            // NumberFormatException.
            qty = new BigDecimal(curQty);

        }

	    switch (view.getId()) {
	        case R.id.ddwSub:

                // compareTo returns -1, 0 or 1, so this holds only above one. A value of exactly
                // one falls to the else branch and also becomes zero, the same result a
                // subtraction would give.
                if (qty.compareTo(BigDecimal.ONE) >= 1) {

                    qty = qty.subtract(BigDecimal.ONE);

                } else {

                    qty = BigDecimal.ZERO;

                }

		        break;

	        case R.id.ddwAdd:

                qty = qty.add(BigDecimal.ONE);

                break;

	        default:

		        break;

        }

        // Zero blanks the edit with no stock check, since checkStock passes a zero count anyway.
        if (qty.compareTo(BigDecimal.ZERO) == 0) {

            bigQtyEdit.setText("");

        } else {

            int baseQty = calcBaseQty(qty, mqty, smallQty);

            // A quantity refused by checkStock leaves the edit as it was; checkStock has already
            // shown the toast and error text.
            if (checkStock(baseQty)) {

                setEditText(bigQtyEdit, ConvertUtils.formatDecimal(qty));

            }

        }

    }//onBigStepClick

    //更改小单位
    public void onXdwStep(View view) {
        // Same flow as onDdwStep for the small unit: a locked, disabled edit refuses the add
        // button, the other two units are read as they stand, and the new value is written only if
        // stock accepts it.
        if (view.getId() == smallQtyButton.getId() && !smallQtyEdit.isEnabled() && editLocked) {

            UiHelper.showToastById(R.string.msg_ddw);

            return;

        }

        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());

        smallQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(smallQtyEdit)) {

            String curQty = smallQtyEdit.getText().toString();

            qty = new BigDecimal(curQty);

        }

        switch (view.getId()) {

            case R.id.xdwSub:
                // Values below one, including fractions, become zero instead of going negative.
                if (qty.compareTo(BigDecimal.ONE) >= 0) {
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;

            case R.id.xdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;

            default:
                break;

        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            smallQtyEdit.setText("");
        } else {
            int baseQty = calcBaseQty(bigQty, midQty, qty);

            if (checkStock(baseQty)) {
                setEditText(smallQtyEdit, ConvertUtils.formatDecimal(qty));
            }
        }

    }//onSmallStepClick

    //更改中单位
    public void onZdwStep(View view) {
        // Same flow for the middle unit; the middle value is the one stepped, and the big and
        // small values are read as they stand.
        if (view.getId() == midQtyButton.getId() && !midQtyEdit.isEnabled() && editLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        midQtyEdit.requestFocus();

        BigDecimal qty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(midQtyEdit)) {

            String curQty = midQtyEdit.getText().toString();

            qty = new BigDecimal(curQty);

        }

        switch (view.getId()) {

            case R.id.zdwAdd:
                qty = qty.add(BigDecimal.ONE);
                break;

            case R.id.zdwSub:
                if (qty.compareTo(BigDecimal.ONE) >= 0){
                    qty = qty.subtract(BigDecimal.ONE);
                } else {
                    qty = BigDecimal.ZERO;
                }
                break;

            default:
                break;

        }

        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            midQtyEdit.setText("");
        } else {
            int baseQty = calcBaseQty(bigQty, qty, smallQty);

            if (checkStock(baseQty)) {
                setEditText(midQtyEdit, ConvertUtils.formatDecimal(qty));
            }
        }

    }//onMidStepClick

    //显示数量错误
    public final void showQtyError(String sMsg) {
        // Shows sMsg on the error label and sets the error state; hideQtyError undoes all three
        // changes.
        bigQtyErrorText.setVisibility(View.VISIBLE);
        bigQtyErrorText.setError("");
        bigQtyErrorText.setText(sMsg);

    }//showQtyError

    //检查销售的库存变化
    public final boolean checkStock(int baseQty) {
        // Products with a non-zero sortOrder skip stock checks entirely, and a zero count always
        // passes after clearing any error.
        if (product.sortOrder != 0) return true;

        if (baseQty == 0) {
            this.hideQtyError();
            return true;
        }

        // recordEntry needs a row to key the entry, so the sold row is created here if it does not
        // exist yet.
        if (bigQtyOrderRow == null) {
            bigQtyOrderRow = this.newOrderRow();
        }

        // totalBaseQty holds the last accepted count. A count at or above it with a zero unit
        // price is refused unless the sale type ratio is zero. Example: last 10, new 12, price 0,
        // ratio 1 is refused; lowering to 8 passes this rule.
        if (baseQty >= totalBaseQty && unitPrice.compareTo(BigDecimal.ZERO) == 0
                && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }

        // recordEntry receives the row, the product id, the template's production date and the new
        // count; true means the ledger accepted the quantity.
        boolean bok = stockChecker.recordEntry(bigQtyOrderRow, product.productId,
                orderRowTemplate.getDate(orderRowTemplate.table.getFieldIndex("producedate")), baseQty);

        if (bok) {
            hideQtyError();
            return true;
        }

        UiHelper.showToast("出库超出库存数量！");
        showQtyError("库存不足！");
        return false;

    }//checkStock

    //检查赠品的库存变化
    public final boolean checkGiftStock(int baseQty) {
        // Gift version of checkStock. There is no zero-price rule because gift rows carry price 0,
        // and the error goes to quantityErrorText rather than bigQtyErrorText.
        if (product.sortOrder != 0) return true;

        if (baseQty == 0) {
            this.hideStockError();
            return true;
        }

        if (giftOrderRow == null) {
            giftOrderRow = this.newOrderRow();
        }

        boolean bok = stockChecker.recordEntry(giftOrderRow, product.productId,
                orderRowTemplate.getDate(orderRowTemplate.table.getFieldIndex("producedate")), baseQty);

        if (bok) {
            hideStockError();
            return true;
        } else {
            UiHelper.showToast("出库超出库存数量！");
            quantityErrorText.setVisibility(View.VISIBLE);
            quantityErrorText.setError("");
            quantityErrorText.setText("库存不足！");
            return false;
        }

    }//checkGiftStock

    public final void loadSaleType(int stid) {
        try {
            // Any failure while loading falls back to type 1201 with ratio 1, so saleType is set
            // whenever this returns.
            saleType = SaleType.loadById(stid);
        } catch (Exception e) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    //增加赠品(大)
    public void onGiftDdwStep(View view){
        // Here the lock test runs before the permission test; the two other gift step handlers
        // check permission first.
        if (view.getId()==(giftBigAddButton.getId())&&!giftBigQtyEdit.isEnabled() && editLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        //未添加权限则不进行增加
        Row securityRow = permissionList.findRow("id", "1202");
        if(securityRow ==null){
            UiHelper.showMessage(activity,"您还没有添加销售赠品的权限");
            return;
        }

        BigDecimal gMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);

        BigDecimal gSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        giftBigQtyEdit.requestFocus();

        BigDecimal gBigQty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(giftBigQtyEdit)) {
            gBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
        }

        switch (view.getId()) {

            case R.id.ddw_zp_sub:
                if (gBigQty.compareTo(BigDecimal.ONE) >= 0) {
                    gBigQty = gBigQty.subtract(BigDecimal.ONE);
                } else {
                    gBigQty = BigDecimal.ZERO;
                }
                break;

            case R.id.ddw_zp_add:
                gBigQty = gBigQty.add(BigDecimal.ONE);
                break;

            default: break;

        }

        if (gBigQty.compareTo(BigDecimal.ZERO) == 0) {
            giftBigQtyEdit.setText("");
        } else {
            // The gift count combines the stepped big value with the current middle and small gift
            // edits, and only the gift ledger entry is checked.
            int baseQty = calcBaseQty(gBigQty, gMidQty, gSmallQty);

            if (checkGiftStock(baseQty)) {
                setEditText(giftBigQtyEdit, ConvertUtils.formatDecimal(gBigQty));
            }

        }

    }//onGiftBigClick

    //增加赠品(小)
    public void onGiftXdwStep(View view) {
        //未添加权限则不进行增加
        Row securityRow = permissionList.findRow("id", "1202");

        if(securityRow == null){
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        // Same flow as onGiftDdwStep for the small gift unit, after the permission check.
        if (view.getId() == giftSmallAddButton.getId() && !giftSmallQtyEdit.isEnabled() && editLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal gBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);

        BigDecimal gMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);

        giftSmallQtyEdit.requestFocus();

        BigDecimal gSmallQty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(giftSmallQtyEdit)) {

            gSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        }

        switch (view.getId()) {

            case R.id.xdw_zp_sub:
                if (gSmallQty.compareTo(BigDecimal.ONE) >= 0) {
                    gSmallQty = gSmallQty.subtract(BigDecimal.ONE);
                } else {
                    gSmallQty = BigDecimal.ZERO;
                }
                break;

            case R.id.xdw_zp_add:
                gSmallQty = gSmallQty.add(BigDecimal.ONE);
                break;

            default:
                break;

        }

        if (gSmallQty.compareTo(BigDecimal.ZERO) == 0) {
            giftSmallQtyEdit.setText("");
        } else {
            int baseQty = calcBaseQty(gBigQty, gMidQty, gSmallQty);

            if (checkGiftStock(baseQty)) {
                setEditText(giftSmallQtyEdit, ConvertUtils.formatDecimal(gSmallQty));
            }
        }

    }//onGiftSmallClick

    //增加赠品中
    public void onGiftZdwStep(View view) {
        //未添加权限则不进行增加
        Row securityRow = permissionList.findRow("id", "1202");
        if (securityRow == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        // Same flow for the middle gift unit, after the permission check.
        if (view.getId() == giftMidAddButton.getId() && !giftMidQtyEdit.isEnabled() && editLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }

        BigDecimal gBigQty = ValueHelper.parseChangedDecimal(giftBigQtyEdit);

        BigDecimal gSmallQty = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        giftMidQtyEdit.requestFocus();

        BigDecimal gMidQty = BigDecimal.ZERO;

        if (!ValueHelper.editIsBlank(giftMidQtyEdit)) {
            gMidQty = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
        }

        switch (view.getId()) {

            case R.id.zdw_zp_add:
                gMidQty = gMidQty.add(BigDecimal.ONE);
                break;

            case R.id.zdw_zp_sub:
                if (gMidQty.compareTo(BigDecimal.ONE) >= 0) {
                    gMidQty = gMidQty.subtract(BigDecimal.ONE);
                } else {
                    gMidQty = BigDecimal.ZERO;
                }
                break;

            default:
                break;

        }

        if (gMidQty.compareTo(BigDecimal.ZERO) == 0) {

            giftMidQtyEdit.setText("");

        } else {

            int baseQty = calcBaseQty(gBigQty, gMidQty, gSmallQty);

            if (checkGiftStock(baseQty)) {

                setEditText(giftMidQtyEdit, ConvertUtils.formatDecimal(gMidQty));

            }

        }

    }//onGiftMidClick

    //取消所有焦点
    public final void clearAllFocus() {

        // Every quantity, price and amount edit loses focus, so text written by code afterwards is
        // ignored by onDelayedTextChanged instead of being handled as user input.
        bigPriceEdit.clearFocus();

        midPriceEdit.clearFocus();

        smallPriceEdit.clearFocus();

        amountEdit.clearFocus();

        giftBigQtyEdit.clearFocus();

        giftMidQtyEdit.clearFocus();

        giftSmallQtyEdit.clearFocus();

        bigQtyEdit.clearFocus();

        midQtyEdit.clearFocus();

        smallQtyEdit.clearFocus();

        amountEdit.clearFocus();

    }//clearAllFocus

    //计算销售数量中可编辑的单位
    public final int computeBigEditIndex() {

        // Unlocked gives 0, leaving all units editable. Locked gives the first unit with a
        // positive quantity, checked big, then middle, then small. Example: big blank and middle 2
        // give 2, so only the middle edit stays enabled; all zero gives 0.
        int nResult = 0;

        if (editLocked) {

            if (ValueHelper.parseChangedDouble(bigQtyEdit) > 0d) {
                nResult = 1;
            } else if (ValueHelper.parseChangedDouble(midQtyEdit) > 0d) {
                nResult = 2;
            } else if (ValueHelper.parseEditInt(smallQtyEdit) > 0) {
                nResult = 3;
            }

        }//if

        return nResult;

    }//computeBigEditIndex

    //计算赠品数量中可编辑的单位
    public final int computeGiftEditIndex() {

        // Same rule as computeBigEditIndex, applied to the gift edits.
        int nResult = 0;

        if (editLocked) {

            if (ValueHelper.parseChangedDouble(giftBigQtyEdit) > 0d) {
                nResult = 1;
            } else if (ValueHelper.parseChangedDouble(giftMidQtyEdit) > 0d) {
                nResult = 2;
            } else if (ValueHelper.parseEditInt(giftSmallQtyEdit) > 0) {
                nResult = 3;
            }

        }//if

        return nResult;

    }//computeGiftEditIndex

    //刷新汇总信息
    public final void refreshSummary() {

        // For each unit the product has, the sold quantity is combined with the gift edit into one
        // text, shown as "0" when empty. A unit without a name shows an empty text. The top and
        // bottom summaries get the same three texts.
        String bigText = "";

        if (!product.bigUnitName.isEmpty()) {

            BigDecimal bigqty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());

            bigText = ValueHelper.addEditToDecimalString(giftBigQtyEdit, bigqty);

            if (bigText.isEmpty()) bigText = "0";

        }

        String midText = "";

        if (!product.midUnitName.isEmpty()) {

            BigDecimal midqty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());

            midText = ValueHelper.addEditToDecimalString(giftMidQtyEdit, midqty);

            if (midText.isEmpty()) midText = "0";

        }

        String smallText = "";

        if (!product.smallUnit.isEmpty()) {

            BigDecimal smallqty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

            smallText = ValueHelper.addEditToDecimalString(giftSmallQtyEdit, smallqty);

            if (smallText.isEmpty()) smallText = "0";

        }

        topSummaryView.primaryText.setText(bigText);
        topSummaryView.secondaryText.setText(midText);
        topSummaryView.tertiaryText.setText(smallText);

        bottomSummaryView.primaryText.setText(bigText);
        bottomSummaryView.secondaryText.setText(midText);
        bottomSummaryView.tertiaryText.setText(smallText);

        // The total shows the amount edit's text with the currency suffix, or zero when the edit
        // is blank.
        totalAmountText.setText(ValueHelper.editIsBlank(amountEdit) ?
                "0元" : ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元"));

    }//refreshSummary

    /**
     * 计算销售数量折合的基本单位数量
     * @return 基本单位的数量
     */
    public final int calcBigBaseQty() {

        // Same conversion as calcBaseQty, but read straight from the three sold edits; used by the
        // text callback and isPageReady.
        BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());

        BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());

        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        BigDecimal bds = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));

        BigDecimal qty = dsl.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(zsl, bds, qty, xsl);

    }//calcBigBaseQty

    //计算赠品基本单位
    public final int calcGiftBaseQty() {

        // Gift counterpart of calcBigBaseQty, read from the three gift edits.
        BigDecimal dsl = ValueHelper.parseChangedDecimal(giftBigQtyEdit);

        BigDecimal zsl = ValueHelper.parseChangedDecimal(giftMidQtyEdit);

        BigDecimal xsl = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

        BigDecimal bds = new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""));

        BigDecimal qty = dsl.multiply(product.conversionRate);

        return ValueHelper.sumDecimalsToInt(zsl, bds, qty, xsl);

    }//calcGiftBaseQty




/**
 * Small-unit price from which bigUnitPrice and midUnitPrice are derived in applyUnitPrice;
 * fillBigOrderRow writes it to the row as "price".
 */
public BigDecimal unitPrice = BigDecimal.ZERO;//单价的基数(默认是小的)

public BigDecimal bigUnitPrice = BigDecimal.ZERO;//单价的大单位

public BigDecimal midUnitPrice = BigDecimal.ZERO;//单价的中单位

/**
 * bigQty, midQty and smallQty hold the last accepted sold quantities. The amount handler tests
 * them and rejected edits are reset to them.
 */
public BigDecimal bigQty = BigDecimal.ZERO;//数量的大单位

public BigDecimal midQty = BigDecimal.ZERO;//数量的中单位

public BigDecimal smallQty = BigDecimal.ZERO;//数量的小单位

/**
 * Base count last accepted for the sold quantity; checkStock compares new counts against it for
 * the zero-price rule.
 */
public int totalBaseQty = 0;//总数量

    /**
     * Runs both stock checks before deciding; &= on booleans evaluates both sides, so both error
     * labels are updated even when the first check fails. A price outside its bounds blocks only
     * when a sold quantity exists.
     */
    @Override
    public boolean isPageReady() {
        //检查库存
        boolean bok = true;

        int baseQty = this.calcBigBaseQty();

        bok = this.checkStock(baseQty);

        int baseGiftQty = calcGiftBaseQty();

        bok &= checkGiftStock(baseGiftQty);

        if (!bok) return false;

        if (bigQtyOrderRow != null) {
            // The price is read from the sold row, which holds unitPrice as of the last
            // syncBigRow, not from the price edits.
            BigDecimal price = bigQtyOrderRow.getDecimal(
                bigQtyOrderRow.table.getFieldIndex("price"), -1);

            bok = checkPriceValid(price);

            if (!bok && this.calcBigBaseQty() > 0) {
                UiHelper.showToast("单价不正确请调整！");
                return false;
            }

        }

        return true;

    }//isPageReady

    /**
     * Builds the bound text from warnPrice, a slash and the small unit name, then picks the
     * wording. Type 0 is the minimum and anything else the maximum; the session permission decides
     * between a must-adjust message and a plain hint. checkPriceValid returns false in both cases.
     */
    public void showWarningDetail(BigDecimal warnPrice, int type) {
        StringBuilder dc = new StringBuilder();

        ValueHelper.appendStripped(warnPrice, dc, "/");

        String su = dc.append(product.smallUnit).toString();

        StringBuilder sb = new StringBuilder();

        if (type == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(sb,
                        "低于最低价(", su, ")，请调整。");
            } else {
                ValueHelper.appendThree(sb,
                        "提示！产品最低售价(", su, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(sb, "高于最高价(",
                        su, ")，请调整。");
            } else {
                ValueHelper.appendThree(sb, "提示！产品最高售价(",
                        su, ")");
            }
        }

        showQtyError(sb.toString());

    }//showWarningDetail

    public final void applyPriceInfo(PriceInfo priceInfo) {
        // Focus is cleared first so the price and amount texts written below do not loop back
        // through onDelayedTextChanged.
        this.clearAllFocus();

        // The plan price is scaled by the sale type ratio: 2.00 at ratio 0.5 gives a unit price of
        // 1.00. evId 0 rewrites all three price edits.
        this.applyUnitPrice(priceInfo.priceValue.multiply(saleType.price), 0);

        this.updateAmount();

    }//applyPriceInfo

    //按当前销售类型取价格，赠品类销售类型或价格比为0时使用赠品价
    public final PriceInfo createPriceInfo() {
        // Sale type ids 1202 to 1209, or a ratio of zero, turn the resolved price into a zero
        // price at level 6, the level fillOrderRow writes for gift rows. All other types keep the
        // customer's price.
        PriceInfo info = product.resolvePrice(customerInfo);

        int typeId = saleType.id;

        if (typeId != 1202 && typeId != 1203 && typeId != 1204 && typeId != 1205 && typeId != 1206
                && typeId != 1207 && typeId != 1208 && typeId != 1209
                && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            return info;
        }

        info.priceValue = BigDecimal.ZERO;

        info.priceType = 6;

        return info;

    }//createPriceInfo

    //展开或收起明细
    public void toggleDetailPanel() {
        // Collapsing hides the detail panel and the keyboard and shows the summary; the sale type
        // and price rows become INVISIBLE, so they keep their space. Expanding reverses this but
        // does not reopen the keyboard.
        if (detailPanel.getVisibility() == View.VISIBLE) {
            expandIcon.startAnimation(collapseAnimation);
            detailPanel.setVisibility(View.GONE);
            saleTypeLayout.setVisibility(View.INVISIBLE);
            priceTypeLayout.setVisibility(View.INVISIBLE);
            activity.hideSoftInput();
            summaryPanel.setVisibility(View.VISIBLE);
        } else {
            expandIcon.startAnimation(expandAnimation);
            detailPanel.setVisibility(View.VISIBLE);
            saleTypeLayout.setVisibility(View.VISIBLE);
            priceTypeLayout.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.GONE);
        }

    }//toggleDetailPanel

    public final Row newOrderRow() {
        // Each new row starts as a copy of the template. RowIndex rowCount + 1 is what lets the
        // sync methods tell new rows from existing ones, and "ckid" carries the session warehouse
        // id.
        Row row = orderRowTemplate.table.copyRow(orderRowTemplate);

        row.extras.put("type", orderType);

        row.extras.put("RowIndex", rowCount + 1);

        row.extras.put("ckid", UserSession.warehouseId.toString());

        return row;

    }//newOrderRow

    //选择销售类型
    public void showSaleTypeDialog() {
        // With one or no permission rows there is nothing to choose, so no dialog opens.
        if (permissionList.getRowCount() <= 1) {
            return;
        }

        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");

        // The header price is the customer's price times conversionRate, not scaled by the sale
        // type ratio.
        BigDecimal bigPrice = product.resolvePrice(customerInfo).priceValue.multiply(
                new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), product.conversionRate, "")));

        ValueHelper.putStringAndDecimal(bundle, "unitName", product.bigUnitName, bigPrice, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);

        dialog.itemData = permissionList;

        // The picked row goes to onSaleTypeSelected.
        dialog.showWithCallback(activity.getSupportFragmentManager(), this::onSaleTypeSelected);

    }//showSaleTypeDialog

    //合并更改销售行
    public final void syncBigRow() {
        // Keeps bigQtyOrderRow in step with the sold edits: it creates the row on the first
        // non-zero quantity, refills it on later changes, and removes a row made here once all
        // three quantities are zero.
        BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
        BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

        boolean bzero = dsl.compareTo(BigDecimal.ZERO) == 0;

        bzero &= zsl.compareTo(BigDecimal.ZERO) == 0;

        bzero &= xsl.compareTo(BigDecimal.ZERO) == 0;

        if (bigQtyOrderRow != null) {

            if (bzero) {
                bigQtyOrderRow.values[bigQtyOrderRow.table.getFieldIndex("rowid")] = "0";

                // Rows created through newOrderRow carry rowCount + 1 here; a row with a lower
                // index is kept and refilled with zero quantities instead of removed.
                int nRowIndex = (Integer) bigQtyOrderRow.getExtra("RowIndex");

                if (nRowIndex > rowCount) {

                    this.replaceRow(bigQtyOrderRow, null);

                    bigQtyOrderRow = null;

                    return;

                }

            }

            // Refilling also reports the row again through orderCallback.
            this.fillBigOrderRow(bigQtyOrderRow);

        } else {

            if (bzero) return;

            Row row = this.newOrderRow();

            this.fillBigOrderRow(row);

            bigQtyOrderRow = row;

        }

    }//syncBigRow

    public final void fillBigOrderRow(Row row) {

        // Writes the current sale type, quantities, price level, unitPrice, amount, points, date,
        // remark and editable unit into the row, then reports it.
        row.setInt("saleType", saleType.id);

        BigDecimal dsl = ValueHelper.parseChangedDecimal(bigQtyEdit);

        BigDecimal zsl = ValueHelper.parseChangedDecimal(midQtyEdit);

        // dsl is only passed to this helper here, while "zsl" and "xsl" are set on the next two
        // lines.
        BigDecimal xsl = ValueHelper.putDecimalAndParse(smallQtyEdit, row, "dsl", dsl);

        row.setDecimal("zsl", zsl);

        row.setDecimal("xsl", xsl);

        BigDecimal smallQty = dsl.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(),
                product.conversionRate, "")));

        if (zsl.compareTo(BigDecimal.ZERO) > 0) {

            smallQty = smallQty.add(zsl.multiply(new BigDecimal(
                    ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))));

        }

        smallQty = smallQty.add(xsl);

        // The amount is recomputed from unitPrice, so the row follows price × quantity even after
        // a typed amount. Example: 50 typed over 33 units gives 1.51515152, and 33 × that rounds
        // back to 50.00.
        BigDecimal amount = unitPrice.multiply(smallQty).setScale(2, RoundingMode.HALF_UP);

        row.setDecimal("quantity", smallQty);

        row.setInt("jgjb", priceInfo.priceType);

        row.setDecimal("price", unitPrice);

        row.setDecimal("amount", amount);

        //积分
        BigDecimal points;

        // Points are earned only within the session's date range and at a non-zero price;
        // otherwise "jf" becomes 0.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {

            // The quantity part is salesRate per small unit; multiplyAndAdd combines it with
            // amountRate and the amount.
            BigDecimal qtyPoints = product.salesRate.multiply(smallQty);

            points = ValueHelper.multiplyAndAdd(product.amountRate, amount, qtyPoints);

        } else {

            points = BigDecimal.ZERO;

        }

        row.values[row.table.getFieldIndex("jf")] = points.toPlainString();

        deliveryDateEdit.getText().toString().isEmpty();

        String dyysrq = deliveryDateEdit.getText().toString();

        row.values[row.table.getFieldIndex("dyyscrq")] = dyysrq;

        String bz = remarkEdit.getText().toString();

        row.values[row.table.getFieldIndex("bz")] = bz;

        row.setInt("ConsignmentType", orderType);

        row.setInt("xsdwlx", editableBigIndex);

        // The row is reported on every fill, not only when it is first created.
        orderCallback.onAddNewRow(row, orderRowTemplate.table.rows.indexOf(orderRowTemplate));

    }//fillBigOrderRow

    public void onSaleTypeSelected(Row row) {
        try {
            // saleType is assigned before anything else, so an exception later in this block
            // leaves the new type in place with the old price; an exception from loadById itself
            // leaves saleType unchanged.
            SaleType type = saleType = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));

            saleTypeText.setText(type.name);

            // Any chosen price plan is replaced by the default for the new type, then applied and
            // written to the sold row.
            applyPriceInfo(priceInfo = createPriceInfo());

            showPriceType(priceInfo);

            syncBigRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//onSaleTypeSelected


    /**
     * Gift row: sale type 1202, price level 6, and "price", "amount" and "jf" fixed at zero.
     * Quantities follow the same small-unit sum as the sold row. Example: 1 big at rate 12 plus 2
     * small gives 14.
     */
    public final void fillOrderRow(Row row) {

        BigDecimal dsl = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());

        BigDecimal zsl = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());

        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());

        row.values[row.table.getFieldIndex("saleType")] = "1202";

        row.setDecimal("dsl", dsl);

        row.setDecimal("zsl", zsl);

        row.setDecimal("xsl", xsl);

        BigDecimal smallQty = dsl.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(),
                product.conversionRate, "")));

        if (zsl.compareTo(BigDecimal.ZERO) > 0) {

            smallQty = smallQty.add(zsl.multiply(new BigDecimal(
                    ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, ""))));

        }

        smallQty = smallQty.add(xsl);

        row.setDecimal("quantity", smallQty);

        row.setInt("jgjb", 6);

        row.values[row.table.getFieldIndex("price")] = "0.00";

        row.values[row.table.getFieldIndex("amount")] = "0.00";

        row.values[row.table.getFieldIndex("jf")] = "0.00";

        deliveryDateEdit.getText().toString().isEmpty();

        String dyysrq = deliveryDateEdit.getText().toString();

        row.values[row.table.getFieldIndex("dyyscrq")] = dyysrq;

        String bz = remarkEdit.getText().toString();

        row.values[row.table.getFieldIndex("bz")] = bz;

        // Only the gift edit index is written; the gift row gets no "ConsignmentType".
        row.setInt("xsdwlx", editableGiftIndex);

        orderCallback.onAddNewRow(row, orderRowTemplate.table.rows.indexOf(orderRowTemplate));

    }//fillOrderRow

    //锁定时只允许编辑已有数量的那个单位
    public final void updateBigEditable() {
        // Index 0 enables all three sold edits; 1, 2 or 3 enables only the matching one.
        bigQtyEdit.setEnabled(editableBigIndex == 1 || editableBigIndex == 0);

        midQtyEdit.setEnabled(editableBigIndex == 2 || editableBigIndex == 0);

        smallQtyEdit.setEnabled(editableBigIndex == 3 || editableBigIndex == 0);

    }//updateBigEditable

    public final void updateGiftEditable() {
        giftBigQtyEdit.setEnabled(editableGiftIndex == 1 || editableGiftIndex == 0);

        giftMidQtyEdit.setEnabled(editableGiftIndex == 2 || editableGiftIndex == 0);

        giftSmallQtyEdit.setEnabled(editableGiftIndex == 3 || editableGiftIndex == 0);

    }//updateGiftEditable

    public final void hideQtyError() {
        // An already hidden label is left alone, so repeated passing checks do no view work.
        if (bigQtyErrorText.getVisibility() == View.GONE) {
            return;
        }

        bigQtyErrorText.setVisibility(View.GONE);
        bigQtyErrorText.setError(null);
        bigQtyErrorText.setText("");

    }//hideQtyError

    public final void hideStockError() {
        if (quantityErrorText.getVisibility() == View.GONE) {
            return;
        }

        quantityErrorText.setVisibility(View.GONE);
        quantityErrorText.setError(null);
        quantityErrorText.setText("");

    }//hideStockError

    @Override
    public void onDelayedTextChanged(AppCompatEditText ev, Editable s) {

        // Each listed case returns when its edit lacks focus, so text written by code after
        // clearAllFocus, or while another edit is focused, is not handled as user input.
        switch (ev.getId()) {

            case R.id.txtddj: { // big price
                if (!bigPriceEdit.hasFocus()) {
                    return;
                }

                BigDecimal newPrice = ConvertUtils.toBigDecimalOrZero(bigPriceEdit.getText());

                // 18.00 at conversionRate 12 gives 1.50000000. A conversionRate of zero makes
                // divide throw ArithmeticException.
                BigDecimal unitPrice = newPrice.divide(product.conversionRate, 8,	RoundingMode.HALF_UP);

                // An unchanged big price does nothing; otherwise the two other price edits are
                // rewritten while this one keeps the typed text.
                if (bigUnitPrice.compareTo(newPrice) != 0) {

                    this.applyUnitPrice(unitPrice, R.id.txtddj);

                    this.updateAmount();

                    priceInfo.priceValue = unitPrice;
                    priceInfo.priceType = 7;

                    showPriceType(priceInfo);

                    // The result is not used here; an out-of-range price only shows its warning,
                    // and syncBigRow still writes it.
                    checkPriceValid(unitPrice);

                    syncBigRow();

                }

                break;
            }

            case R.id.txtzdj: { // middle price

                if (!midPriceEdit.hasFocus()) {
                    return;
                }

                BigDecimal newPrice = ConvertUtils.toBigDecimalOrZero(midPriceEdit.getText());

                // The middle price is divided by midUnitRatio: 9 at ratio 6 gives 1.50000000.
                BigDecimal unitPrice = newPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")),
                        8,
                        RoundingMode.HALF_UP
                );

                if (midUnitPrice.compareTo(newPrice) != 0) {
                    this.applyUnitPrice(unitPrice, R.id.txtzdj);

                    this.updateAmount();

                    priceInfo.priceValue = unitPrice;
                    priceInfo.priceType = 7;

                    showPriceType(priceInfo);

                    checkPriceValid(unitPrice);

                    syncBigRow();

                }

                break;
            }

            case R.id.txtxdj: { // small price

                if (!smallPriceEdit.hasFocus()) {
                    return;
                }

                BigDecimal unitPrice = ValueHelper.parseEditDecimalScaled(smallPriceEdit, 8, 4);

                // The field this.unitPrice is compared with the local of the same name that holds
                // the parsed edit.
                if (this.unitPrice.compareTo(unitPrice) != 0) {//有变化

                    this.applyUnitPrice(unitPrice, R.id.txtxdj);

                    this.updateAmount();

                    priceInfo.priceValue = unitPrice;
                    priceInfo.priceType = 7;

                    showPriceType(priceInfo);

                    checkPriceValid(unitPrice);

                    syncBigRow();

                }

                break;
            }

            case R.id.txtDDWSL: { // big qty

                if (!bigQtyEdit.hasFocus()) {
                    return;
                }

                // The stock check uses the quantities in the edits. When it is refused, focus is
                // cleared before the edit is reset below, so that reset is not handled as new
                // input.
                if (!this.checkStock(calcBigBaseQty())) {

                    bigQtyEdit.clearFocus();

                } else {

                    BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());

                    BigDecimal smallQty = bigQty.multiply(product.conversionRate);

                    double whole = smallQty.intValue();

                    // The big quantity must be a whole number of small units: 0.5 big at rate 12
                    // is 6 and passes; 0.1 is 1.2 and is refused.
                    if (ValueHelper.subtractDoubles(whole, whole, smallQty.doubleValue(), whole) > 0d) {

                        UiHelper.showToast("大数量无法转换成小单位");

                    } else {

                        // The editable unit is recomputed from the edits before the value is
                        // stored; totalBaseQty is updated before syncBigRow, so the next stock
                        // check compares against this count.
                        this.editableBigIndex = this.computeBigEditIndex();

                        this.updateBigEditable();

                        this.bigQty = bigQty;

                        this.totalBaseQty = calcBigBaseQty();

                        this.updateAmount();

                        this.refreshSummary();

                        this.syncBigRow();

                        // An accepted value leaves the switch here and skips the reset below.
                        break;

                    }

                }

                // Reached after either refusal; the edit is reset to the last accepted big
                // quantity.
                bigQtyEdit.setText(ConvertUtils.formatDecimal(this.bigQty));

                break;
            }

            case R.id.txtZDWSL: { // middle qty

                if (!midQtyEdit.hasFocus()) {

                    return;

                }

                if (!this.checkStock(calcBigBaseQty())) {

                    midQtyEdit.clearFocus();

                } else {

                    BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());

                    BigDecimal baseQty = midQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(),
                            product.midUnitRatio, "")));

                    double whole = baseQty.intValue();

                    if (ValueHelper.subtractDoubles(whole, whole, baseQty.doubleValue(), whole) > 0d) {

                        UiHelper.showToast("中单位数量无法转换成小单位");

                    } else {

                        // An unchanged middle quantity returns before anything is recomputed.
                        if (midQty.compareTo(this.midQty) == 0) {

                            return;

                        }

                        this.editableBigIndex = this.computeBigEditIndex();

                        this.updateBigEditable();

                        this.midQty = midQty;

                        this.totalBaseQty = calcBigBaseQty();

                        this.updateAmount();

                        this.refreshSummary();

                        this.syncBigRow();

                        break;

                    }

                }

                midQtyEdit.setText(ConvertUtils.formatDecimal(this.midQty));

                break;
            }

            case R.id.txtXDWSL: { // small qty

                if (!smallQtyEdit.hasFocus()) {

                    return;

                }

                // The small sold quantity has no whole-unit check; after stock accepts it, an
                // unchanged value returns early.
                if (this.checkStock(calcBigBaseQty())) {

                    BigDecimal smQty = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

                    if (smQty.compareTo(this.smallQty) == 0) {

                        return;

                    }

                    this.editableBigIndex = this.computeBigEditIndex();

                    this.updateBigEditable();

                    this.smallQty = smQty;

                    this.totalBaseQty = calcBigBaseQty();

                    this.updateAmount();

                    this.refreshSummary();

                    this.syncBigRow();

                } else {

                    smallQtyEdit.clearFocus();

                    // On refusal the edit loses focus and is reset to the last accepted small
                    // quantity.
                    smallQtyEdit.setText(ConvertUtils.formatDecimal(this.smallQty));

                }

                break;
            }

            case R.id.txtzje: { // amount

                if (!amountEdit.hasFocus()) {

                    return;

                }

                String sPrompt;

                // Tests the cached quantities, not the edits, so an amount is refused until a
                // quantity has been accepted.
                if (bigQty.compareTo(BigDecimal.ZERO) == 0 &&
                        midQty.compareTo(BigDecimal.ZERO) == 0 &&
                        smallQty.compareTo(BigDecimal.ZERO) == 0) {

                    this.amountValue = BigDecimal.ZERO;

                    amountEdit.setText("");

                    sPrompt = "请先输入产品数量。";

                } else {

                    BigDecimal newAmount = ValueHelper.parseChangedDecimal(amountEdit);

                    // A zero amount is allowed only for ratio 0 types. Otherwise the unit price is
                    // set so amount ÷ small units matches. Example: 49.50 over 33 units gives
                    // 1.50000000. The divisor comes from the edits, so it is checked for zero again.
                    if (saleType.price.compareTo(BigDecimal.ZERO) == 0 || newAmount.compareTo(BigDecimal.ZERO) != 0) {

                        BigDecimal bigCount = ValueHelper.parseChangedDecimal(bigQtyEdit).multiply(product.conversionRate);

                        BigDecimal midCount = ValueHelper.parseChangedDecimal(midQtyEdit).multiply(new BigDecimal(
                                ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));

                        BigDecimal smallCount = ValueHelper.parseChangedDecimal(smallQtyEdit);

                        if (bigCount.add(midCount).add(smallCount).compareTo(BigDecimal.ZERO) == 0) {
                            UiHelper.showToast("请先输入产品数量。");
                            break;
                        }

                        //修改了小单位单价。
                        BigDecimal unitPrice = newAmount.divide(bigCount.add(midCount).add(smallCount), 8, RoundingMode.HALF_UP);

                        // evId 0 rewrites all three price edits. The amount edit keeps the typed
                        // text because updateAmount is not called on this path.
                        this.applyUnitPrice(unitPrice, 0);

                        priceInfo.priceValue = unitPrice;

                        priceInfo.priceType = 7;

                        showPriceType(priceInfo);

                        checkPriceValid(unitPrice);

                        amountValue = newAmount;

                        // syncBigRow recomputes the stored amount from the derived unit price,
                        // rounded to two places.
                        syncBigRow();

                        break;

                    }

                    // A zero amount on a sale type with a non-zero ratio is refused and the edit
                    // is reset to amountValue.
                    amountEdit.setText(UiHelper.formatDecimal(amountValue));

                    sPrompt = "金额不能为0。";

                }

                UiHelper.showToast(sPrompt);

                break;
            }

            case R.id.et_zp_ddwsl: { //gift big qty

                if (!giftBigQtyEdit.hasFocus()) {
                    return;
                }

                // Gift big quantity: the gift ledger is checked with the counts from the gift
                // edits, and a refusal clears focus and falls through to the reset.
                if (!checkGiftStock(calcGiftBaseQty())) {
                    giftBigQtyEdit.clearFocus();
                } else {

                    BigDecimal gBigQty = ConvertUtils.toBigDecimalOrZero(giftBigQtyEdit.getText());

                    BigDecimal bigQtyOfSmall = gBigQty.multiply(product.conversionRate);

                    double whole = bigQtyOfSmall.intValue();

                    // 0.5 big at rate 12 is 6 small units and passes; 0.1 is 1.2 and is refused.
                    if(ValueHelper.subtractDoubles(whole, whole, bigQtyOfSmall.doubleValue(), whole) > 0d){

                        UiHelper.showToast("大数量无法转换成小单位");

                    }else {

                        // Gift changes refresh only the editable unit, the summary and the gift
                        // row; the amount and totalBaseQty are not touched.
                        this.editableGiftIndex = this.computeGiftEditIndex();

                        this.updateGiftEditable();

                        this.giftBigQty = gBigQty;

                        this.refreshSummary();

                        this.syncGiftRow();

                        break;
                    }
                }

                // Reached after either refusal; the edit is reset to the last accepted gift big
                // quantity.
                giftBigQtyEdit.setText(ConvertUtils.formatDecimal(giftBigQty));

                break;
            }

            case R.id.et_zp_zdwsl: { //gift middle qty

                if (!giftMidQtyEdit.hasFocus()) {
                    return;
                }

                if (!checkGiftStock(calcGiftBaseQty())) {

                    giftMidQtyEdit.clearFocus();

                } else {

                    BigDecimal gMidQty = ConvertUtils.toBigDecimalOrZero(giftMidQtyEdit.getText());

                    BigDecimal midQtyOfSmall = gMidQty.multiply(new BigDecimal(
                            ValueHelper.appendIntReturn(new StringBuilder(), product.midUnitRatio, "")));

                    double whole = midQtyOfSmall.intValue();

                    // The middle gift quantity must also be a whole number of small units: 0.5 at
                    // midUnitRatio 6 gives 3 and passes.
                    if(ValueHelper.subtractDoubles(whole, whole, midQtyOfSmall.doubleValue(), whole) > 0d){

                        UiHelper.showToast("中数量无法转换成小单位");

                    }else{

                        this.editableGiftIndex = this.computeGiftEditIndex();

                        this.updateGiftEditable();

                        this.giftMidQty = gMidQty;

                        this.refreshSummary();

                        this.syncGiftRow();

                        break;

                    }

                }

                giftMidQtyEdit.setText(ConvertUtils.formatDecimal(giftMidQty));

                break;
            }

            case R.id.et_zp_xdwsl: { //gift small qty

                if (!giftSmallQtyEdit.hasFocus()) {
                    return;
                }

                if (!checkGiftStock(calcGiftBaseQty())) {
                    giftSmallQtyEdit.clearFocus();
                } else {
                    BigDecimal gSmallQty = ConvertUtils.toBigDecimalOrZero(giftSmallQtyEdit.getText());

                    double whole = gSmallQty.intValue();

                    // The gift small quantity must be whole: 2.5 is refused and reset to
                    // giftSmallQty.
                    if(ValueHelper.subtractDoubles(whole, whole, gSmallQty.doubleValue(), whole) > 0d){
                        UiHelper.showToast("小单位不能有小数。");
                    }else{
                        this.editableGiftIndex = this.computeGiftEditIndex();

                        this.updateGiftEditable();

                        this.giftSmallQty = gSmallQty;

                        this.refreshSummary();

                        this.syncGiftRow();

                        break;
                    }

                }

                giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(giftSmallQty));

                break;
            }

            // Edits without a case here are ignored.
            default:
                break;

        }//switch

    }//onDelayedTextChanged

}
