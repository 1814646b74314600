/*
 * Edits one product line of a sale order in up to three units (big, middle, small), keeping
 * quantities, unit prices, the line amount and a backing Row in step. User edits arrive through
 * onDelayedTextChanged or the step-button handlers. Each quantity edit is checked against stock by
 * checkStock and stockChecker, then recomputes the total small-unit quantity, refreshes the amount
 * and labels, and ends in syncRecord. syncRecord creates, fills or clears currentRecord from
 * templateRecord and hands it to recordListener. Prices come from buildPriceScheme, the picker
 * dialogs, or a MessageHandler message, and pass through applyPriceScheme and applyPrice, which
 * derive all three unit prices from one small-unit price. orderParams, saleType, priceScheme,
 * templateRecord, stockChecker and recordListener are dereferenced without null checks, so they
 * must be set before any of these paths runs.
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
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleItemView2;
import app.ui.list.SaleRowView10;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

public class SaleOrderEditor extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    public TextView xdwLabel;
    public ConstraintLayout expandLayout;
    public LinearLayout bottomLayout;
    public TextView gradeView;
    public EditText dateEdit;
    public TextView errorView;
    public StatisticsQuantityView secondaryQuantityView;
    public StatisticsQuantityView primaryQuantityView;
    public EditTextDelayOnChanged amountEdit;
    public LinearLayout summaryLayout;
    public EditText remarkEdit;
    public TextView amountTextView;
    public Button bigUnitAddButton;
    public EditTextDelayOnChanged bigUnitQuantityEdit;
    public TextView bigUnitLabel;
    public Button bigUnitSubButton;
    public EditTextDelayOnChanged bigUnitPriceEdit;
    public EditTextDelayOnChanged smallUnitPriceEdit;
    public Animation showAnimation;
    public Animation hideAnimation;
    public Button zdwPlusButton;
    public EditTextDelayOnChanged middleUnitQuantityEdit;
    public TextView zdwLabel;
    public Button zdwMinusButton;
    public EditTextDelayOnChanged middleUnitPriceEdit;
    public EditText thhckInput;
    public EditTextDelayOnChanged smallUnitQuantityEdit;
    public Button smallUnitAddButton;
    public Button smallUnitSubButton;
    /**
     * Small-unit price last set by applyPrice; every amount is this value times the total
     * small-unit quantity.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * basePrice times conversionRate, kept so an edit of the big-unit price field that leaves it
     * unchanged is ignored.
     */
    public BigDecimal derivedBigPrice = BigDecimal.ZERO;
    /**
     * basePrice times midUnitRatio, compared against the typed middle-unit price to skip unchanged
     * edits.
     */
    public BigDecimal middleUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted quantity for the big unit; written back into the field when checkStock rejects
     * a new entry.
     */
    public BigDecimal bigUnitQuantity = BigDecimal.ZERO;
    /**
     * Last accepted middle-unit quantity; restored on a stock failure and used to skip repeated
     * identical edits.
     */
    public BigDecimal middleUnitQuantity = BigDecimal.ZERO;
    /**
     * Last accepted small-unit quantity; restored on a stock failure and used to skip repeated
     * identical edits.
     */
    public BigDecimal smallUnitQuantity = BigDecimal.ZERO;
    /**
     * Total in small units after the last accepted edit; checkStock treats an entry at or above it
     * as an increase and applies the zero-price rule only then.
     */
    public int baseQuantity = 0;
    public EntryHandler stockChecker = null;  //检查库存的回调函数
    /**
     * Receives the price chosen in showPriceSchemeDialog as a what=0 message and applies it on the
     * main thread.
     */
    public Handler messageHandler = new MessageHandler(this);
    public Table saleTypeList = null; //可选择的销售类型
    public ProductInfo orderParams = null;
    public Customer productInfo = null;
    /**
     * Order row for this line. It is created lazily by checkStock or syncRecord and reset to null
     * when syncRecord discards an all-zero row.
     */
    public Row currentRecord = null;
    public Row draftRecord = null;
    public Row templateRecord = null;  //复制的模板记录
    public TextView saleTypeView;
    public LinearLayout ddwLayout;
    public ImageView toggleIcon;
    /**
     * When true, activeUnitIndex derives the active unit from whichever quantity field holds a
     * value, so updateEnabledFields can lock the other units; when false it returns 0 and all
     * fields stay enabled.
     */
    public boolean isLocked = false;
    public int activeUnit = 0; //最近(将)操作的单位. 0 全开,1 大,2 中,3小
    public SaleType saleType = null;
    public PriceInfo priceScheme = null;
    /**
     * createRecord stores rowIndex + 1 as the row's RowIndex extra, and syncRecord compares that
     * extra with rowIndex before discarding an empty row.
     */
    public int rowIndex = 0;
    /**
     * Copied into each new row's "type" extra and into the ConsignmentType field by fillRecord.
     */
    public int consignmentType = 0;
    public TextView xdwUnitLabel;
    public TextView ddwUnitLabel;
    public TextView priceLabel;
    public LinearLayout priceLayout;
    public ConstraintLayout collapseLayout;
    public WeakReference<SaleRowView10> cachedRow = null;
    /**
     * Amount last shown by updateAmountDisplay or accepted from the amount field; shown again when
     * a typed amount of zero is refused.
     */
    public BigDecimal amountValue = BigDecimal.ZERO;
    /**
     * Receives every row filled by fillRecord, together with the template row's position in its
     * table.
     */
    public SaleItemView2.OnAddNewRowListener recordListener = null;

    /**
     * Holds the editor only through a WeakReference, so a queued message neither keeps a discarded
     * editor alive nor touches it after it has been collected.
     */
    public static class MessageHandler extends Handler {
        public WeakReference<SaleOrderEditor> activityRef = null;

        public MessageHandler(SaleOrderEditor activity) {
            // Bound to the main looper so handleMessage runs on the UI thread, where the price and
            // amount views may be changed.
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            // Both checks make a message that arrives after the editor is gone a no-op.
            WeakReference<SaleOrderEditor> ref = activityRef;
            if (ref == null) return;
            SaleOrderEditor activity = ref.get();
            if (activity == null) return;
            super.handleMessage(msg);

            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                activity.priceScheme.priceType = bundle.getInt("jgjb");
                // The double is turned into a string before building the BigDecimal, so 2.5
                // becomes exactly 2.5 rather than the long binary expansion that new
                // BigDecimal(double) produces.
                activity.priceScheme.priceValue = new BigDecimal("" + bundle.getDouble("price"));
                // Order matters: the price is applied and the amount recomputed first, then the
                // grade label is updated, and only then is the row synced, so the row receives the
                // new price.
                activity.applyPriceScheme(activity.priceScheme);
                activity.setPriceText(activity.priceScheme);
                activity.syncRecord();
            }
        }
    }

    /**
     * stockChecker must be non-null, because checkStock calls it without a null check on every
     * nonzero quantity.
     */
    public static SaleOrderEditor newInstance(MainActivity context, EntryHandler stockCheck) {

        SaleOrderEditor instance = new SwapFragment();
        instance.activity = context;
        instance.stockChecker = stockCheck;
        return instance;

    }

    /**
     * Builds the limit followed by "/" and the small unit name, then shows it in errorView.
     * limitType 0 selects the minimum-price wording and any other value the maximum. A UserSession
     * flag chooses between a hint and a request to adjust the price.
     */
    public void showMinMaxWarning(BigDecimal priceLimit, int limitType) {
        StringBuilder nameBuilder = new StringBuilder();
        ValueHelper.appendDecimalAndText(priceLimit, nameBuilder, "/");
        String name = nameBuilder.append(orderParams.smallUnit).toString();
        StringBuilder warning = new StringBuilder();

        if (limitType == 0) {
            if (UserSession.isSaleAllowed())
                ValueHelper.appendTexts(warning, "提示！产品最低售价(", name, ")");
            else
                ValueHelper.appendTexts(warning, "低于最低价(", name, ")，请调整。");
        } else {
            if (UserSession.isMonthlyCollectionAllowed())
                ValueHelper.appendTexts(warning, "提示！产品最高售价(", name, ")");
            else
                ValueHelper.appendTexts(warning, "高于最高价(", name, ")，请调整。");
        }
        showError(warning.toString());
    }

    /**
     * Validates a small-unit price against orderParams limits and returns false after showing a
     * warning. A nonzero sortOrder skips the check. A limit of 0 or less disables that side. Only
     * price types 1, 3 and 7 are refused; 7 is the type set when a price is typed by hand.
     * Example: min 2.00, price 1.80, type 7 gives the minimum warning and false; the same price
     * with type 6 passes and clears the error.
     */
    public boolean checkPrice(BigDecimal price) {

        if (orderParams.sortOrder != 0) return true;
        BigDecimal priceMin = orderParams.minPrice;
        BigDecimal priceMax = orderParams.maxPrice;
        if ((priceMin.doubleValue() > 0) && price.compareTo(priceMin) < 0) {
            if ((priceScheme.priceType == 1) || (priceScheme.priceType == 3) || (priceScheme.priceType == 7)) {
                showMinMaxWarning(priceMin, 0);
                return false;
            }
        }
        if ((priceMax.doubleValue() > 0) && price.compareTo(priceMax) > 0) {
            if ((priceScheme.priceType == 1) || (priceScheme.priceType == 3) || (priceScheme.priceType == 7)) {
                showMinMaxWarning(priceMax, 1);
                return false;
            }
        }
        hideError();
        return true;
    }

    /**
     * Reads the three quantity fields (blank counts as 0) and combines them into one whole
     * small-unit count: big quantity times conversionRate, plus the middle quantity with
     * midUnitRatio, plus the small quantity, through sumDecimalsToInt.
     */
    public final int totalBaseQuantity() {
        BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());

        BigDecimal midQuantity = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());

        BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());


        BigDecimal bigBase = bigQuantity.multiply(orderParams.conversionRate);
        return ValueHelper.sumDecimalsToInt(midQuantity, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.orderParams.midUnitRatio, "")), bigBase, smallQuantity);
    }

    /**
     * Decides whether a total small-unit quantity may be entered. A nonzero sortOrder and a zero
     * quantity are always accepted, and the zero case also clears any error. On failure the caller
     * restores the field's previous value.
     */
    public final boolean checkStock(int qtyEntered) {

        //检查是否超过库存并显示信息
        if (orderParams.sortOrder != 0) return true;
        if (qtyEntered == 0) {
            hideError();
            return true;
        }
        // The stock checker records entries against a row, so one is created here if no edit has
        // produced it yet.
        if (currentRecord == null)
            this.currentRecord = createRecord();

        // Only an increase (at or above baseQuantity) is refused when the unit price is 0 but the
        // sale type price ratio is not, so a user can still lower the quantity of a zero-priced
        // line.
        if (qtyEntered >= baseQuantity) {
            //增加数量

            if (basePrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
        }

        // stockChecker receives the row, the product id, the template row's producedate and the
        // new total. A false result means too little stock: a toast and the error text are shown
        // and false is returned.
        if (stockChecker.recordEntry(currentRecord, orderParams.productId, templateRecord.getDate(templateRecord.table.getFieldIndex("producedate")), qtyEntered)) {
            hideError();
            return true;
        } else {
            //失败，库存不足
            UiHelper.showToast("出库超出库存数量！");
            showError("库存不足！");

            return false;
        }
    }

    /**
     * Keeps currentRecord in line with the quantity fields. With no row and all quantities zero it
     * does nothing; with no row it creates and fills one. With a row it is filled again, except in
     * the all-zero case described below.
     */
    public final void syncRecord() {

        BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
        BigDecimal midQuantity = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
        BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());

        boolean isZeroRecord = bigQuantity.compareTo(BigDecimal.ZERO) == 0 && midQuantity.compareTo(BigDecimal.ZERO) == 0 && smallQuantity.compareTo(BigDecimal.ZERO) == 0;
        if (currentRecord != null) {

            if (isZeroRecord) {
                // An all-zero line always gets rowid "0", even when the row is then kept and
                // refilled below.
                currentRecord.values[currentRecord.table.getFieldIndex("rowid")] = "0";

                // RowIndex is the extra set by createRecord, so a row created here normally passes
                // the test (rowIndex 4 stores 5, and 5 > 4). Such a row has its values cleared, is
                // passed to applyBoth, and is dropped so the next entry starts a fresh row.
                int rowIdx = (int) currentRecord.getExtra("RowIndex");
                if (rowIdx > rowIndex) {
                    Row emptyRow = currentRecord;                                          //记录空记录
                    clearRecordValues(emptyRow);                                        //清空当前记录
                    clearRecordValues(null);
                    stockChecker.applyBoth(emptyRow, null);

                    currentRecord = null;
                    return;
                }
            }
            fillRecord(currentRecord);
        } else {
            if (isZeroRecord) return;

            Row row = createRecord();
            fillRecord(row);
            currentRecord = row;
        }
    }

    /**
     * Writes the editor state into a row and passes it to recordListener. Example: conversionRate
     * 12, midUnitRatio 6, quantities 1 big, 2 middle, 3 small, at basePrice 1.5: quantity 12 + 12
     * + 3 = 27, and amount 40.5 is stored as 40.50.
     */
    public final void fillRecord(Row row) {
        row.setInt("saleType", saleType.id);

        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit);
        BigDecimal midQuantity = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit);

        // storeDecimalField is given the small field, the row, the dsl key and the big quantity;
        // its result is used as the small quantity.
        BigDecimal smallQuantity = ValueHelper.storeDecimalField(smallUnitQuantityEdit, row, "dsl", bigQuantity);
        row.setDecimal("zsl", midQuantity);

        row.setDecimal("xsl", smallQuantity);
        BigDecimal bigBase = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), orderParams.conversionRate, "")));

        // The middle quantity is only added when it is positive.
        BigDecimal qty = midQuantity.compareTo(BigDecimal.ZERO) > 0 ? bigBase.add(midQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")))) : bigBase;
        qty = qty.add(smallQuantity);
        // Rounded half-up to 2 decimals, so 0.333 times 10 gives 3.33.
        BigDecimal amount = basePrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);

        row.setDecimal("quantity", qty);

        row.setInt("jgjb", priceScheme.priceType);
        row.setDecimal("price", basePrice);
        row.setDecimal("amount", amount);

        BigDecimal profit = BigDecimal.ZERO;
        // Profit is computed only when UserSession.isInDateRange is true and the price is nonzero;
        // otherwise "0" is stored in jf.
        if (UserSession.isInDateRange() && basePrice.compareTo(BigDecimal.ZERO) != 0) {

            // Costs are salesRate per small unit times the total quantity; they are combined with
            // amountRate and the amount by roundDecimalSum.
            BigDecimal costs = orderParams.salesRate.multiply(qty);
            profit = ValueHelper.roundDecimalSum(orderParams.amountRate, amount, costs);

        }
        String profitAmount = profit.toPlainString();
        row.values[row.table.getFieldIndex("jf")] = profitAmount;

        // The remark and the date text are copied as typed; an empty date field stores an empty
        // string.
        dateEdit.getText().toString().isEmpty();
        String date = dateEdit.getText().toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = date;

        String remark = remarkEdit.getText().toString();

        row.values[row.table.getFieldIndex("bz")] = remark;
        row.setInt("ConsignmentType", consignmentType);
        row.setInt("xsdwlx", activeUnit);
        // Called on every fill, so each synced edit is pushed to the listener immediately, not
        // only when the page is saved.
        recordListener.onAddNewRow(row, templateRecord.table.rows.indexOf(templateRecord));
    }

    /**
     * Runs the stock check on the current total first. The price is then read back from the row,
     * where fillRecord stored basePrice. A bad price blocks the page only while the total quantity
     * is above zero.
     */
    @Override
    public boolean isPageReady() {
        if (!checkStock(totalBaseQuantity())) return false;
        if (currentRecord != null) {
            Row row = currentRecord;
            BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
            if (!checkPrice(price)) {
                if (totalBaseQuantity() > 0) {
                    UiHelper.showToast("单价不正确请调整！");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Copies templateRecord within its own table and tags the copy with the consignment type,
     * rowIndex + 1 as RowIndex, and the session company id as ckid.
     */
    public final Row createRecord() {

        Row row = this.templateRecord.table.copyRow(this.templateRecord);

        row.extras.put("type", Integer.valueOf(consignmentType));
        row.extras.put("RowIndex", Integer.valueOf(rowIndex + 1));
        String ckid = UserSession.companyId.toString();
        row.extras.put("ckid", ckid);
        return row;
    }

    /**
     * Passes the image key, a new builder and the remark field to copyBuilderToEdit, which updates
     * the remark text.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String imageKey) {

        EditText target = remarkEdit;
        StringBuilder builder = new StringBuilder();
        ValueHelper.copyBuilderToEdit(remarkEdit, builder, imageKey, target);
    }

    /**
     * Shows the exchange warehouse as a fixed prefix followed by its name.
     */
    public final void showExchange(Warehouse warehouse) { thhckInput.setText(ValueHelper.newBuilder("换入").append(warehouse.warehouseName).toString()); }

    /**
     * Used as the pick callback in showSaleTypeDialog, so the row holds a sale type id. It reloads
     * the sale type, rebuilds and reapplies the price scheme, and syncs the row. Any exception is
     * only printed, so a failed load can leave the label and price partly updated.
     */
    public void onProductLoaded(Row row) {     //选中销售类型

        try {
            saleType = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));
            saleTypeView.setText(saleType.name);
            priceScheme = buildPriceScheme();

            applyPriceScheme(priceScheme);
            setPriceText(priceScheme);
            syncRecord();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //锁定时，按已输入数量的单位确定当前单位
    public final int activeUnitIndex() { return isLocked ? ((ValueHelper.parseChangedDouble(bigUnitQuantityEdit) > 0) ? 1 : (ValueHelper.parseChangedDouble(middleUnitQuantityEdit) > 0) ? 2 : (ValueHelper.parseEditInt(smallUnitQuantityEdit) > 0) ? 3 : 0) : 0; }

    /**
     * Computes the same total as fillRecord and shows basePrice times it, rounded half-up to 2
     * decimals, in amountEdit, then remembers it in amountValue. The row is not touched here.
     */
    public final void updateAmountDisplay() {

        BigDecimal bigQuantity = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit);
        BigDecimal midQuantity = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit);

        BigDecimal smallQuantity = ValueHelper.parseChangedDecimal(smallUnitQuantityEdit);
        bigQuantity = bigQuantity.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), orderParams.conversionRate, "")));
        BigDecimal qty = midQuantity.compareTo(BigDecimal.ZERO) > 0 ? bigQuantity.add(midQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")))) : bigQuantity;
        qty = qty.add(smallQuantity);
        BigDecimal amount = basePrice.multiply(qty).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        this.amountValue = amount;
    }

    /**
     * Blanks a row's quantity fields and resets amount and jf to 0.00, the date to a fixed
     * placeholder, and the remark and unit type to empty. A null row is ignored.
     */
    public final void clearRecordValues(Row row) {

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
    }

    public final void hideError() {

        // Returning early when already hidden skips redundant view updates on every valid edit.
        if (errorView.getVisibility() == View.GONE) return;
        errorView.setVisibility(View.GONE);

        errorView.setError(null);

        errorView.setText("");
    }

    public final void showError(String message) {

        errorView.setVisibility(View.VISIBLE);

        // An empty error message still makes the TextView show its error indicator next to the
        // text.
        errorView.setError("");

        errorView.setText(message);
    }

    /**
     * Same combination as totalBaseQuantity, but on candidate values, so the step buttons can
     * check stock before writing the field.
     */
    public final int calcTotalQuantity(BigDecimal bigQuantity, BigDecimal midQuantity, BigDecimal smallQuantity) {
        BigDecimal bigBase = bigQuantity.multiply(orderParams.conversionRate);
        return ValueHelper.sumDecimalsToInt(midQuantity, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")), bigBase, smallQuantity);
    }

    /**
     * Takes a small-unit price and derives big = price times conversionRate and middle = price
     * times midUnitRatio; for example 1.5 with 12 and 6 gives 18 and 9. All three are stored in
     * fields. Each price field is rewritten except the one whose id equals viewId, so the field
     * being typed keeps its text; viewId 0 refreshes all three. A zero price blanks the fields
     * instead.
     */
    public final void applyPrice(BigDecimal price, int viewId) {

        BigDecimal bigUnitPrice = price.multiply(orderParams.conversionRate);
        BigDecimal midUnitPrice = price.multiply(new BigDecimal(orderParams.midUnitRatio));
        derivedBigPrice = bigUnitPrice;
        middleUnitPrice = midUnitPrice;
        basePrice = price;
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            if (smallUnitPriceEdit.getId() != viewId)
                ValueHelper.setChangedScaled(price, 8, 4, smallUnitPriceEdit);

            if (middleUnitPriceEdit.getId() != viewId)
                ValueHelper.setChangedScaled(midUnitPrice, 8, 4, middleUnitPriceEdit);

            if (bigUnitPriceEdit.getId() != viewId)
                ValueHelper.setChangedScaled(bigUnitPrice, 2, 4, bigUnitPriceEdit);
        } else {
            if (smallUnitPriceEdit.getId() != viewId) smallUnitPriceEdit.setText("");
            if (middleUnitPriceEdit.getId() != viewId) middleUnitPriceEdit.setText("");
            if (bigUnitPriceEdit.getId() != viewId) bigUnitPriceEdit.setText("");
        }
    }

    /**
     * Collapsing also calls activity.exitSearchMode. The bottom and summary layouts become
     * INVISIBLE, not GONE, so they keep their space while the collapsed layout is shown.
     */
    public void toggleDetailPanel() {
        boolean visible = expandLayout.getVisibility() == View.VISIBLE;
        if (visible) {
            toggleIcon.startAnimation(hideAnimation);
            expandLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.INVISIBLE);
            summaryLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            collapseLayout.setVisibility(View.VISIBLE);
        } else {
            toggleIcon.startAnimation(showAnimation);
            expandLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            summaryLayout.setVisibility(View.VISIBLE);
            collapseLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The delayed text handlers act only on a focused field, so clearing focus before prices are
     * written by code keeps those writes from being handled as user edits.
     */
    public final void clearAllFocus() {
        bigUnitPriceEdit.clearFocus();
        middleUnitPriceEdit.clearFocus();
        smallUnitPriceEdit.clearFocus();
        amountEdit.clearFocus();
        bigUnitQuantityEdit.clearFocus();
        middleUnitQuantityEdit.clearFocus();
        smallUnitQuantityEdit.clearFocus();
    }

    public final void setPriceText(PriceInfo priceInfo) {
        gradeView.setText(priceInfo.getPriceTypeName());
    }

    /**
     * The result is stored by callers as priceScheme and later changed in place by manual price
     * edits and the price dialog message.
     */
    public final PriceInfo buildPriceScheme() {

        PriceInfo params = this.orderParams.resolvePrice(this.productInfo);
        int id = saleType.id;
        //特殊销售类型或价格比为0时使用赠品价
        if (id == 1202 || id == 1203 || id == 1204 || id == 1205 || id == 1206 || id == 1207 || id == 1208 || id == 1209) {
            params.priceValue = BigDecimal.ZERO;
            params.priceType = 6;
        } else if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            params.priceValue = BigDecimal.ZERO;
            params.priceType = 6;
        }
        return params;
    }

    /**
     * Opens the price scheme list preset to the current scheme. Without UserSession.isPrintEnabled
     * any pick only shows a message. Read-only rows and rows whose bigPrice is "--" are refused
     * with a toast; for the "--" rows the text depends on whether smallPrice shows the load-more
     * entry. With a zero sale type price ratio the pick returns without applying.
     */
    public void showPriceSchemeDialog() {

        BasePriceDialog priceSchemeList = BasePriceDialog.newInstance(this.orderParams, this.productInfo);
        priceSchemeList.priceInfo = this.priceScheme;
        priceSchemeList.onSelectListener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                if (UserSession.isPrintEnabled) {
                    String warning = null;
                    if (!row.getBoolean("isReadOnly")) {
                        if (!ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                            if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                                ValueHelper.appendAndLog(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");
                                return;
                            }
                            // The chosen price type and price go through messageHandler, so they
                            // are applied on the main looper after this dialog callback has
                            // returned.
                            Message message = new Message();
                            //设置标志位
                            message.what = 0;
                            //存入Bundle对象
                            Bundle bundle = new Bundle();
                            ValueHelper.putFieldIntBundle(row.table, "jgjb", row, bundle, "jgjb");
                            bundle.putDouble("price", row.getDouble(row.table.getFieldIndex("price"), -1));
                            //Bundle数据存入消息
                            message.setData(bundle);
                            //发送消息
                            messageHandler.sendMessage(message);
                            return;
                        } else {
                            warning = ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...") ? "加载更多的历史单价。" : "该客户此价格方案未设置，无法使用。";
                        }
                    } else {
                        warning = "此价格方案无法使用。";
                    }
                    UiHelper.showToast(warning);
                } else {
                    UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                }
            }
        };

        priceSchemeList.showDialog(activity.getDialogFragmentManager(), "priceDialog");
    }

    /**
     * With one sale type or none there is nothing to choose. The dialog shows the big unit name
     * and a big-unit price: the resolved price times conversionRate, without the sale type ratio.
     * The picked row goes to onProductLoaded.
     */
    public void showSaleTypeDialog() {
        //只有一种销售类型时无需选择
        if (this.saleTypeList.getRowCount() <= 1) return;

        Bundle params = ValueHelper.singleStringBundle("title", "选择销售类型");

        BigDecimal subPrice = orderParams.resolvePrice(productInfo).priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), orderParams.conversionRate, "")));
        ValueHelper.putBundleDecimal(params, "unitName", orderParams.bigUnitName, subPrice, "price");
        ListPickerDialog listPicker = ListPickerDialog.newInstance(params);
        listPicker.itemData = this.saleTypeList;
        listPicker.showWithCallback(activity.getDialogFragmentManager(), this::onProductLoaded);
    }

    /**
     * When the editor is locked and the big field is disabled, pressing add only shows a toast.
     * Otherwise the new big quantity is computed from the field, with blank read as 0.
     */
    public void onDdwStepClick(View view) {
        if (view.getId() == this.bigUnitAddButton.getId() && !this.bigUnitQuantityEdit.isEnabled() && this.isLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        } else {
            BigDecimal midUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.middleUnitQuantityEdit.getText());
            BigDecimal smallUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.smallUnitQuantityEdit.getText());
            // Focus moves to the big field, the state onDelayedTextChanged checks before it
            // handles an edit of that field.
            this.bigUnitQuantityEdit.requestFocus();
            BigDecimal newQuantity = BigDecimal.ZERO;
            if (!ValueHelper.editIsEmpty(this.bigUnitQuantityEdit)) newQuantity = ConvertUtils.toBigDecimalOrZero(this.bigUnitQuantityEdit.getText());

            switch (view.getId()) {
                case R.id.ddwAdd:
                    newQuantity = newQuantity.add(BigDecimal.ONE);
                    break;
                case R.id.ddwSub:

                    if (newQuantity.compareTo(BigDecimal.ONE) >= 1)
                        newQuantity = newQuantity.subtract(BigDecimal.ONE);

                    else newQuantity = BigDecimal.ZERO;


            }
            // A result of zero blanks the field without a stock check. Any other value is checked
            // as a candidate total and written only when accepted; for example 2 to 3 big units
            // with conversionRate 12 is checked with a big share of 36.
            if (newQuantity.compareTo(BigDecimal.ZERO) == 0) this.bigUnitQuantityEdit.setText("");
             else if (this.checkStock(this.calcTotalQuantity(newQuantity, midUnitQuantity, smallUnitQuantity))) {
                setEditTextValue(this.bigUnitQuantityEdit, ConvertUtils.formatDecimal(newQuantity));
            }
        }
    }

    /**
     * Same flow for the middle unit. Subtracting from a value below 1, such as 0.5, gives 0 and so
     * blanks the field.
     */
    public void onZdwStepClick(View view) {
        if (view.getId() == this.zdwPlusButton.getId() && !this.middleUnitQuantityEdit.isEnabled() && this.isLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;

        }
        BigDecimal bigUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.bigUnitQuantityEdit.getText());
        BigDecimal smallUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.smallUnitQuantityEdit.getText());

        this.middleUnitQuantityEdit.requestFocus();
        BigDecimal newQuantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsEmpty(this.middleUnitQuantityEdit))
            newQuantity = ConvertUtils.toBigDecimalOrZero(this.middleUnitQuantityEdit.getText());

        switch (view.getId()) {
            case R.id.zdwAdd:

                newQuantity = newQuantity.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:

                if (newQuantity.compareTo(BigDecimal.ONE) >= 0)
                    newQuantity = newQuantity.subtract(BigDecimal.ONE);
                else newQuantity = BigDecimal.ZERO;


        }
        // Only a stock-approved nonzero middle quantity reaches the field; a rejected step leaves
        // the old value and the error shown by checkStock.
        if (newQuantity.compareTo(BigDecimal.ZERO) == 0) this.middleUnitQuantityEdit.setText("");
        else if (this.checkStock(this.calcTotalQuantity(bigUnitQuantity, newQuantity, smallUnitQuantity))) {
            setEditTextValue(this.middleUnitQuantityEdit, ConvertUtils.formatDecimal(newQuantity));
        }
    }

    /**
     * Same flow for the small unit. Here the locked-field toast is tied to the subtract button.
     */
    public void onXdwStepClick(View view) {
        if (view.getId() == this.smallUnitSubButton.getId() && !this.smallUnitQuantityEdit.isEnabled() && this.isLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;

        } else {
            BigDecimal bigUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.bigUnitQuantityEdit.getText());
            BigDecimal midUnitQuantity = ConvertUtils.toBigDecimalOrZero(this.middleUnitQuantityEdit.getText());

            this.smallUnitQuantityEdit.requestFocus();
            BigDecimal newQuantity = BigDecimal.ZERO;
            if (!ValueHelper.editIsEmpty(this.smallUnitQuantityEdit))
                newQuantity = ConvertUtils.toBigDecimalOrZero(this.smallUnitQuantityEdit.getText());

            switch (view.getId()) {
                case R.id.xdwAdd:

                    newQuantity = newQuantity.add(BigDecimal.ONE);
                    break;
                case R.id.xdwSub:

                    if (newQuantity.compareTo(BigDecimal.ONE) >= 0)
                        newQuantity = newQuantity.subtract(BigDecimal.ONE);
                    else newQuantity = BigDecimal.ZERO;



            }
            // Zero blanks the small field; other values must pass the stock check on the combined
            // candidate total before they are written.
            if (newQuantity.compareTo(BigDecimal.ZERO) == 0) this.smallUnitQuantityEdit.setText("");
            else if (this.checkStock(this.calcTotalQuantity(bigUnitQuantity, midUnitQuantity, newQuantity))) {
                setEditTextValue(this.smallUnitQuantityEdit, ConvertUtils.formatDecimal(newQuantity));
            }
        }
    }

    public final void setEditTextValue(EditText edit, String text) {
        ValueHelper.createCounter(edit, text, 0);
    }

    /**
     * If loading fails, a sale type with id 1201 and price ratio 1 is built locally; a ratio of 1
     * makes applyPriceScheme use the resolved price unchanged.
     */
    public final void loadSaleType(int defaultSaleTypeId) {
        try {
            this.saleType = SaleType.loadById(defaultSaleTypeId);
        } catch (Exception ex) {
            // 加载失败时使用正常销售类型
            this.saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * The applied small-unit price is the scheme price times the sale type ratio, for example 2.00
     * times 0.9 gives 1.800. viewId 0 refreshes all three price fields, then the amount is
     * recomputed.
     */
    public final void applyPriceScheme(PriceInfo params) {
        clearAllFocus();

        this.applyPrice(params.priceValue.multiply(this.saleType.price), 0);
        updateAmountDisplay();
    }

    /**
     * A unit whose name is empty shows blank, and a named unit with an empty field shows "0". Both
     * statistics views get the same texts. The amount label is the amount field with a currency
     * suffix, or 0 with that suffix when the field is empty.
     */
    public final void refreshDisplayTexts() {

        String bigQuantityText = orderParams.bigUnitName.isEmpty() ? "" : ValueHelper.formatChangedDecimal(bigUnitQuantityEdit);
        if (!orderParams.bigUnitName.isEmpty() && bigQuantityText.isEmpty())
            bigQuantityText = "0";
        String midQuantityText = orderParams.midUnitName.isEmpty() ? "" : ValueHelper.formatChangedDecimal(middleUnitQuantityEdit);
        if (!orderParams.midUnitName.isEmpty() && midQuantityText.isEmpty()) midQuantityText = "0";
        String smallQuantityText = orderParams.smallUnit.isEmpty() ? "" : ValueHelper.formatChangedDecimal(smallUnitQuantityEdit);

        if (!orderParams.smallUnit.isEmpty() && smallQuantityText.isEmpty())
            smallQuantityText = "0";
        primaryQuantityView.bigUnitText.setText(bigQuantityText);
        primaryQuantityView.middleUnitText.setText(midQuantityText);
        primaryQuantityView.smallUnitText.setText(smallQuantityText);
        secondaryQuantityView.bigUnitText.setText(bigQuantityText);
        secondaryQuantityView.middleUnitText.setText(midQuantityText);
        secondaryQuantityView.smallUnitText.setText(smallQuantityText);
        String amountLabel = ValueHelper.editIsEmpty(amountEdit) ? "0元" : ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元");
        amountTextView.setText(amountLabel);
    }

    /**
     * activeUnit 0 enables all three quantity fields; 1, 2 or 3 enables only the big, middle or
     * small field.
     */
    public final void updateEnabledFields() {

        this.bigUnitQuantityEdit.setEnabled(this.activeUnit == 1 || this.activeUnit == 0);
        this.middleUnitQuantityEdit.setEnabled(this.activeUnit == 2 || this.activeUnit == 0);
        this.smallUnitQuantityEdit.setEnabled(this.activeUnit == 3 || this.activeUnit == 0);
    }

    /**
     * The warehouse id is written into ckckid only if a row already exists; a row created later
     * does not get it from this call.
     */
    public void onWarehouseChanged(UUID warehouseId) {

        showExchange(Warehouse.loadById(warehouseId));
        Row target = currentRecord;
        if (target != null) {
            String data = warehouseId.toString();
            target.values[target.table.getFieldIndex("ckckid")] = data;
        }
    }

    /**
     * Mutates the Calendar passed in. month is zero-based, as DatePicker and Calendar both use it.
     * fillRecord later copies the formatted text into the row.
     */
    public void onDateSet(Calendar date, DatePicker picker, int year, int month, int day) {
        date.set(year, month, day);
        dateEdit.setText(DateUtils.formatDate(date.getTime()));
    }

    /**
     * Every case acts only when its field has focus, so text written by code into an unfocused
     * field is not handled again. Quantity cases check stock on the new total first. On failure
     * they clear focus before restoring the last accepted value, so the restore is not handled as
     * an edit.
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        switch (view.getId()) {
            case R.id.txtDDWSL:
                if (bigUnitQuantityEdit.hasFocus()) {
                    if (!checkStock(this.totalBaseQuantity())) {

                        bigUnitQuantityEdit.clearFocus();
                        bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(bigUnitQuantity));

                    } else {
                        BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
                        // The big quantity must convert to whole small units. bigBase and its
                        // truncated int value go to subtractDoubles, and a positive result rejects
                        // the entry. For example 0.1 big at conversionRate 12 gives 1.2 against 1.
                        BigDecimal bigBase = bigQuantity.multiply(orderParams.conversionRate);
                        double bigBaseValue = bigBase.doubleValue();
                        double bigBaseInteger = bigBase.intValue();

                        if (ValueHelper.subtractDoubles(bigBaseInteger, bigBaseInteger, bigBaseValue, bigBaseInteger) > 0) {

                            UiHelper.showToast("大数量无法转换成小单位");

                            bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(bigUnitQuantity));
                            return;
                        }
                        // On success the active unit, the enabled fields, the remembered quantity
                        // and baseQuantity are updated before the amount, labels and row, so
                        // syncRecord sees the new state.
                        activeUnit = activeUnitIndex();
                        this.updateEnabledFields();

                        this.bigUnitQuantity = bigQuantity;
                        baseQuantity = totalBaseQuantity();


                        this.updateAmountDisplay();
                        refreshDisplayTexts();
                        this.syncRecord();
                    }
                }
                break;
            case R.id.txtZDWSL:


                if (middleUnitQuantityEdit.hasFocus()) {

                    if (!this.checkStock(this.totalBaseQuantity())) {
                        middleUnitQuantityEdit.clearFocus();

                        middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(middleUnitQuantity));
                    } else {
                        BigDecimal midQuantity = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());

                        // The middle quantity times midUnitRatio must also be a whole number of
                        // small units, checked the same way as the big unit.
                        BigDecimal midBase = midQuantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")));
                        double midBaseValue = midBase.doubleValue();
                        double midBaseInteger = midBase.intValue();
                        if (ValueHelper.subtractDoubles(midBaseInteger, midBaseInteger, midBaseValue, midBaseInteger) > 0D) {
                            UiHelper.showToast("中单位数量无法转换成小单位");

                            middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(middleUnitQuantity));

                            return;
                        }

                        // An unchanged middle quantity stops here, so repeated events do not
                        // resync the row.
                        if (midQuantity.compareTo(this.middleUnitQuantity) == 0) return;

                        activeUnit = activeUnitIndex();
                        this.updateEnabledFields();
                        this.middleUnitQuantity = midQuantity;
                        baseQuantity = totalBaseQuantity();

                        this.updateAmountDisplay();
                        refreshDisplayTexts();
                        this.syncRecord();
                    }
                }
                break;
            case R.id.txtXDWSL:
                if (smallUnitQuantityEdit.hasFocus()) {
                    // The small unit needs no whole-number check; an unchanged value stops before
                    // any state is updated.
                    if (this.checkStock(totalBaseQuantity())) {
                        BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());

                        if (smallQuantity.compareTo(this.smallUnitQuantity) == 0) return;
                        activeUnit = this.activeUnitIndex();
                        this.updateEnabledFields();
                        this.smallUnitQuantity = smallQuantity;
                        baseQuantity = totalBaseQuantity();

                        this.updateAmountDisplay();
                        refreshDisplayTexts();
                        this.syncRecord();
                    } else {
                        smallUnitQuantityEdit.clearFocus();
                        smallUnitQuantityEdit.setText(ConvertUtils.formatDecimal(smallUnitQuantity));
                    }


                }
                break;
            case R.id.txtddj:
                if (bigUnitPriceEdit.hasFocus()) {
                    BigDecimal bigPrice0 = ConvertUtils.toBigDecimalOrZero(bigUnitPriceEdit.getText());
                    // The typed big-unit price is turned into a small-unit price with 8 decimals,
                    // half-up; for example 25 with conversionRate 12 gives 2.08333333.
                    BigDecimal price0 = bigPrice0.divide(orderParams.conversionRate, 8, BigDecimal.ROUND_HALF_UP);

                    if (this.derivedBigPrice.compareTo(bigPrice0) == 0) return;
                    // Passing this field's id keeps the typed big price as entered while the other
                    // two fields are rewritten.
                    applyPrice(price0, R.id.txtddj);
                    updateAmountDisplay();
                    priceScheme.priceValue = price0;
                    // Type 7 marks a hand-typed price. checkPrice below only shows a warning; the
                    // page is blocked later by isPageReady.
                    priceScheme.priceType = 7;
                    setPriceText(priceScheme);

                    checkPrice(price0);
                    syncRecord();
                }
                break;
            case R.id.txtxdj:
                if (this.smallUnitPriceEdit.hasFocus()) {


                    // The typed small-unit price is kept to 8 decimals, half-up, and ignored when
                    // it equals basePrice.
                    BigDecimal price = ValueHelper.parseEditDecimalScaled(smallUnitPriceEdit, 8, BigDecimal.ROUND_HALF_UP);
                    if (this.basePrice.compareTo(price) == 0) return;
                    applyPrice(price, R.id.txtxdj);
                    updateAmountDisplay();
                    priceScheme.priceValue = price;
                    priceScheme.priceType = 7;
                    setPriceText(priceScheme);
                    checkPrice(price);
                    syncRecord();

                } else return;
                break;
            case R.id.txtzdj:
                if (middleUnitPriceEdit.hasFocus()) {
                    BigDecimal midPrice = ConvertUtils.toBigDecimalOrZero(middleUnitPriceEdit.getText());
                    // The middle price is divided by midUnitRatio to 8 decimals, half-up; for
                    // example 10 with ratio 6 gives 1.66666667.
                    BigDecimal price1 = midPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);

                    if (this.middleUnitPrice.compareTo(midPrice) == 0) return;
                    applyPrice(price1, R.id.txtzdj);
                    updateAmountDisplay();

                    priceScheme.priceValue = price1;
                    priceScheme.priceType = 7;
                    setPriceText(priceScheme);
                    checkPrice(price1);
                    syncRecord();
                }
                break;
            case R.id.txtzje:

                if (amountEdit.hasFocus()) {
                    // The remembered quantities are zero until a quantity edit has been accepted,
                    // so an amount cannot be typed first.
                    if (bigUnitQuantity.compareTo(BigDecimal.ZERO) == 0 && middleUnitQuantity.compareTo(BigDecimal.ZERO) == 0 && smallUnitQuantity.compareTo(BigDecimal.ZERO) == 0) {

                        amountValue = BigDecimal.ZERO;
                        amountEdit.setText("");
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }


                    BigDecimal amount = ValueHelper.parseChangedDecimal(amountEdit);

                    // A zero amount is refused unless the sale type price ratio is itself zero,
                    // and the previous amountValue is shown again.
                    if (saleType.price.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
                        amountEdit.setText(UiHelper.formatDecimal(amountValue));
                        UiHelper.showToast("金额不能为0。");
                        return;
                    }
                    BigDecimal bigBase = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit).multiply(orderParams.conversionRate);
                    BigDecimal midBase = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), orderParams.midUnitRatio, "")));


                    BigDecimal smallQuantity1 = ValueHelper.parseChangedDecimal(smallUnitQuantityEdit);

                    // Derives the small-unit price back from a typed total, to 8 decimals,
                    // half-up. Example: amount 100, 2 big units at rate 12 plus 0 middle and 0
                    // small gives 100 / 24 = 4.16666667. The line above returns early when all
                    // three remembered quantities are zero, but these are re-read from the fields,
                    // so their total is checked for zero again.
                    if (bigBase.add(midBase).add(smallQuantity1).compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }
                    BigDecimal price = amount.divide(bigBase.add(midBase).add(smallQuantity1), 8, BigDecimal.ROUND_HALF_UP);
                    // View id 0 refreshes all three price fields. amountEdit is left as typed,
                    // while the row stores basePrice times quantity rounded to 2 decimals:
                    // 4.16666667 times 24 is 100.00000008, stored as 100.00.
                    applyPrice(price, 0);
                    priceScheme.priceValue = price;
                    priceScheme.priceType = 7;
                    setPriceText(priceScheme);
                    checkPrice(price);
                    amountValue = amount;
                    syncRecord();
                }
        }
    }
}
