/*
 * Runs the entry panel for one sale line: big, middle and small unit quantities, the matching unit
 * prices and a total amount, kept in step and written into a table Row. User edits reach
 * onDelayedTextChanged, which acts only on the focused field, recomputes prices and amount through
 * setUnitPrice and updateAmount, then calls saveCurrentRow. saveCurrentRow creates a row from
 * recordTemplate on the first nonzero quantity, refills it through fillRecord on later edits, and
 * drops it when every quantity returns to zero. A price scheme picked in BasePriceDialog arrives
 * as a Message on UiHandler, and a sale type picked in ListPickerDialog arrives through
 * loadRecord; both end in applyPriceScheme and saveCurrentRow.
 */
package app.sale.fragment;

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
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.ui.list.SaleDetailView;
import app.ui.list.SaleRowEditor;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.UUID;

/**
 * Fields are public and are filled in by the code that shows this fragment; settings, product,
 * priceType, salePrice, recordTemplate, itemChangeListener and the views must be set before any
 * edit handler runs, since none of them checks for null.
 */
public class SaleItemFragment2 extends BaseFragment implements
        EditTextDelayOnChanged.OnTextChangedDelayListener,
        ProductImageFragment2.ImageChangeListener {

    // === Views ===
    public Button smallUnitButton;
    public LinearLayout bottomLeftLayout;
    public TextView saleTypeText;
    public EditTextDelayOnChanged amountEdit;
    public LinearLayout bottomRightLayout;
    public TextView priceSchemeText;
    public EditText dateEdit;
    public EditText remarkEdit;
    public StatisticsQuantityView upperQuantityView;
    public ImageView expandArrow;
    public ConstraintLayout expandedPanel;
    public ConstraintLayout collapsedPanel;
    public StatisticsQuantityView lowerQuantityView;
    public TextView amountText;
    public EditText returnReasonEdit;
    public Animation hideAnimation;
    public Animation showAnimation;
    public LinearLayout rootLayout;
    public TextView bigUnitLabel;
    public TextView middleUnitLabel;

    public EditTextDelayOnChanged bigUnitQuantityEdit;
    public EditTextDelayOnChanged bigUnitPriceEdit;
    public Button bigUnitPlusButton;
    public Button bigUnitButton;
    public LinearLayout middleLayout;
    public TextView smallUnitLabel;
    public TextView amountLabel;
    public EditTextDelayOnChanged middleUnitQuantityEdit;
    public EditTextDelayOnChanged middleUnitPriceEdit;
    public Button middleUnitPlusButton;
    public Button middleUnitButton;
    public TextView priceLabel;
    public TextView quantityLabel;
    public EditTextDelayOnChanged smallUnitQuantityEdit;
    public EditTextDelayOnChanged smallUnitPriceEdit;
    public Button smallUnitPlusButton;

    // === 业务字段 ===
    public BigDecimal smallUnitPrice = BigDecimal.ZERO;
    /**
     * Unit prices derived by setUnitPrice from the small-unit price; smallUnitPrice is the base
     * for every amount computed here.
     */
    public BigDecimal bigUnitPrice = BigDecimal.ZERO;
    public BigDecimal middleUnitPrice = BigDecimal.ZERO;
    /**
     * Last accepted quantity per unit. A rejected entry restores the edit from these, and the
     * middle and small handlers compare against them to skip unchanged input.
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;
    public BigDecimal middleQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;
    /**
     * Base quantity recorded after the last accepted quantity change; checkQuantityAllowed blocks
     * a zero-price entry only at or above this level.
     */
    public int lastPriceLevel = 0;
    /**
     * Receives applyBoth when a newly created row is emptied and discarded in saveCurrentRow.
     */
    public EntryHandler saleTypeData = null;
    /**
     * Bound to the main looper, so the price message posted from the dialog listener is handled on
     * the UI thread.
     */
    public Handler uiHandler = new UiHandler(this);
    public Table itemList = null;
    public ProductInfo settings = null;
    public Customer product = null;
    /**
     * Row being edited. It stays null until the first nonzero quantity and is cleared again when a
     * newly created row is emptied.
     */
    public Row currentRecord = null;
    public Row pendingRecord = null;
    /**
     * Copied for each new row; its position in its own table is passed to itemChangeListener from
     * fillRecord.
     */
    public Row recordTemplate = null;
    public boolean readOnlyMode = false;
    /**
     * 0 leaves all three quantity edits enabled; 1, 2 or 3 enables only the big, middle or small
     * edit (see updateEditEnabled).
     */
    public int quantityMode = 0;
    public SaleType priceType = null;
    public PriceInfo salePrice = null;
    /**
     * A row whose RowIndex extra is above this value was created by saveCurrentRow, so it is
     * discarded rather than kept when emptied.
     */
    public int maxRowIndex = 0;
    public int consignmentType = 0;
    public WeakReference<SaleRowEditor> orderHostRef = null;
    /**
     * Amount last shown or accepted; the amount handler puts it back when a zero amount is typed.
     */
    public BigDecimal lastAmount = BigDecimal.ZERO;
    public SaleDetailView.AddNewRowListener itemChangeListener = null;

    /**
     * Creates the SaleDetailFragment subclass with its activity and entry handler set. Other
     * fields such as settings, priceType and recordTemplate must be set before use.
     */
    public static SaleItemFragment2 newInstance(MainActivity mainActivity, EntryHandler saleDialogFragment) {
        SaleDetailFragment fragment = new SaleDetailFragment();
        fragment.activity = mainActivity;
        fragment.saleTypeData = saleDialogFragment;
        return fragment;
    }

    /**
     * Holds the fragment only weakly, so a queued message does not keep it alive; messages for a
     * fragment that is gone are dropped.
     */
    public static class UiHandler extends Handler {
        public UiHandler(SaleItemFragment2 activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) return;

            SaleItemFragment2 activity = activityRef.get();
            if (activity == null) return;

            super.handleMessage(msg);
            switch (msg.what) {
                // Message 0 carries the chosen price scheme. The double goes through its string
                // form, so 2.5 becomes BigDecimal 2.5 rather than the binary expansion new
                // BigDecimal(double) would give.
                case 0: {
                    Bundle bundle = msg.getData();
                    activity.salePrice.priceType = bundle.getInt("jgjb");
                    activity.salePrice.priceValue = new BigDecimal("" + bundle.getDouble("price"));
                    activity.applyPriceScheme(activity.salePrice);
                    activity.priceSchemeText.setText(activity.salePrice.getPriceTypeName());
                    // Saving after the price is applied rewrites the current row with the new
                    // price, amount and scheme type.
                    activity.saveCurrentRow();
                }
            }
        }

        public WeakReference<SaleItemFragment2> activityRef = null;
    }

    /**
     * Validates a row picked in the price dialog and, when it is usable, posts its scheme id and
     * price to uiHandler instead of applying them directly.
     */
    class OnSelectListener implements BasePriceDialog.OnSelectListener {
        @Override
        public void onSelect(Row current) {
            if (!UserSession.isLocked) {
                UiHelper.showMessage(activity, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                return;
            } else if (current.getBoolean("isReadOnly")) {
                UiHelper.showToast("此价格方案无法使用。");
                return;
            } else {
                String msg = "";

                // A row whose bigPrice cell matches "--" has no price for this customer; if its
                // smallPrice cell holds the "more" marker, the toast text changes to the loading
                // message instead.
                if (ValueHelper.fieldEquals(current.table, "bigPrice", current, "--")) {
                    msg = "该客户此价格方案未设置，无法使用。";
                    if (ValueHelper.fieldEquals(current.table, "smallPrice", current, "更多...")) {
                        msg = "加载更多的历史单价。";
                    }

                    UiHelper.showToast(msg);
                } else if (priceType.price.compareTo(BigDecimal.ZERO) == 0) {
                    ValueHelper.appendAndLog(new StringBuilder(), priceType.name, "价格比为0，只能使用赠品价。");
                } else {
                    Message msg2 = new Message();
                    msg2.what = 0;

                    Bundle bundle = new Bundle();
                    ValueHelper.putFieldIntBundle(current.table, "jgjb", current, bundle, "jgjb");
                    // A missing or unreadable price cell falls back to -1 through the default
                    // argument.
                    bundle.putDouble("price", current.getDouble(current.table.getFieldIndex("price"), -1));
                    msg2.setData(bundle);
                    uiHandler.sendMessage(msg2);
                }
            }
        }
    }

    /**
     * month is zero-based, as DatePicker reports it and Calendar.set expects it, so no adjustment
     * is made before formatting.
     */
    public void onDateSet(Calendar cal, DatePicker datePicker, int year, int month, int day) {
        cal.set(year, month, day);
        dateEdit.setText(DateUtils.formatDate(cal.getTime()));
    }

    @Override
    public void onImageChanged(String path) {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onMessage(String msg) {
        if (msg.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }

        EditText editView = remarkEdit;
        StringBuilder sb = new StringBuilder();
        ValueHelper.copyBuilderToEdit(editView, sb, msg, editView);
    }

    /**
     * Starts from the price settings resolve for the product and overrides it only for special
     * sale types. For example, type 1205 gives price 0 with scheme type 6, while type 1201 with
     * ratio 1 returns the resolved price untouched.
     */
    public final PriceInfo buildSalePrice() {
        PriceInfo price = settings.resolvePrice(product);
        int typeId = priceType.id;

        // Sale types 1202-1209 and a zero price ratio always use a zero price
        if (typeId != 1202 && typeId != 1203 && typeId != 1204 && typeId != 1205 && typeId != 1206
                && typeId != 1207 && typeId != 1208 && typeId != 1209
                && priceType.price.compareTo(BigDecimal.ZERO) != 0) {
            return price;
        }
        price.priceValue = BigDecimal.ZERO;
        price.priceType = 6;

        return price;
    }

    /**
     * A nonzero settings.sortOrder and a zero base quantity both pass without checks. Otherwise,
     * with lastPriceLevel 5, a new base quantity of 6, smallUnitPrice 0 and a nonzero ratio, the
     * toast is shown and false is returned.
     */
    public final boolean checkQuantityAllowed(int baseQty) {
        if (settings.sortOrder != 0) return true;
        if (baseQty == 0) return true;
        if (baseQty >= lastPriceLevel && smallUnitPrice.compareTo(BigDecimal.ZERO) == 0 && priceType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        return true;
    }

    /**
     * Reads the three quantity edits (blank counts as zero) and lets the helper combine the middle
     * count with its midUnitRatio factor, the big count times conversionRate, and the small count
     * into one integer base quantity.
     */
    public final int currentBaseQuantity() {
        BigDecimal n1 = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
        BigDecimal n2 = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
        BigDecimal n3 = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());
        return ValueHelper.sumDecimalsToInt(n2, new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, "")), n1.multiply(settings.conversionRate), n3);
    }

    /**
     * Quantities are read from the edits, not from bigQuantity and its siblings, so a row is saved
     * with what is on screen even before those fields are updated.
     */
    public final void saveCurrentRow() {
        BigDecimal bigVal = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
        BigDecimal medVal = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
        BigDecimal smallVal = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());
        boolean isEmpty = bigVal.compareTo(BigDecimal.ZERO) == 0 &&
                medVal.compareTo(BigDecimal.ZERO) == 0 &&
                smallVal.compareTo(BigDecimal.ZERO) == 0;
        if (currentRecord != null) {
            // Clearing every quantity marks the row's rowid as "0"; a row created here (RowIndex
            // above maxRowIndex) is also blanked, passed to saleTypeData and forgotten, so the
            // next nonzero quantity starts a fresh copy.
            if (isEmpty) {
                currentRecord.values[currentRecord.table.getFieldIndex("rowid")] = "0";
                if ((int) currentRecord.getExtra("RowIndex") > maxRowIndex) {
                    Row staleRow = currentRecord;
                    resetRecord(staleRow);
                    // resetRecord returns at once on null, so this call changes nothing.
                    resetRecord(null);
                    saleTypeData.applyBoth(staleRow, null);
                    currentRecord = null;
                    return;
                }
            }
            fillRecord(currentRecord);
        } else {
            // No row is created while all quantities are zero.
            if (isEmpty) return;
            Row newRow = recordTemplate.table.copyRow(recordTemplate);
            // New rows are numbered one above maxRowIndex, which is what lets the empty check
            // above tell them apart from rows that already existed.
            newRow.extras.put("RowIndex", maxRowIndex + 1);
            fillRecord(newRow);
            currentRecord = newRow;
        }
    }

    /**
     * Writes the sale type, the three unit counts, the combined quantity, scheme type, small-unit
     * price, amount, the jf value, date, remark, consignment type and unit mode into the row, then
     * notifies itemChangeListener.
     */
    public final void fillRecord(Row row) {
        row.setInt("saleType", priceType.id);
        BigDecimal bigU = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit);
        BigDecimal midU = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit);
        BigDecimal smallU = ValueHelper.storeDecimalField(smallUnitQuantityEdit, row, "dsl", bigU);
        row.setDecimal("zsl", midU);
        row.setDecimal("xsl", smallU);
        // Combined quantity is the big count times the helper's midUnitRatio factor, plus the
        // middle count times its factor when positive, plus the small count.
        BigDecimal totalQty = bigU.multiply(new BigDecimal(ValueHelper.appendAndLog(new StringBuilder(), settings.midUnitRatio, "")));
        if (midU.compareTo(BigDecimal.ZERO) > 0) {
            totalQty = totalQty.add(midU.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, ""))));
        }
        BigDecimal totalQty2 = totalQty.add(smallU);
        // With price 2.5 and combined quantity 3 the amount is 7.50; HALF_UP at two places turns
        // 3.333 into 3.33 and 3.335 into 3.34.
        BigDecimal amount = smallUnitPrice.multiply(totalQty2).setScale(2, BigDecimal.ROUND_HALF_UP);

        row.setDecimal("quantity", totalQty2);
        row.setInt("jgjb", salePrice.priceType);
        row.setDecimal("price", smallUnitPrice);
        row.setDecimal("amount", amount);

        BigDecimal jf = BigDecimal.ZERO;
        // jf stays zero outside the session's date range or when the unit price is zero; otherwise
        // the helper derives it from salesRate, the amount and salesRate times quantity.
        if (UserSession.isInDateRange() && smallUnitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal rate = settings.salesRate.multiply(totalQty2);
            jf = ValueHelper.roundDecimalSum(settings.salesRate, amount, rate);
        }
        String jfStr = jf.toPlainString();
        row.values[row.table.getFieldIndex("jf")] = jfStr;

        Editable dateText = dateEdit.getText();
        String dateString = "";
        // An empty date edit is stored as an empty string.
        if (!dateText.toString().isEmpty()) dateString = dateEdit.getText().toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = dateString;
        row.values[row.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
        row.setInt("ConsignmentType", consignmentType);
        row.setInt("xsdwlx", quantityMode);
        // indexOf returns -1 when recordTemplate is not among its table's rows.
        itemChangeListener.onRowAdded(row, recordTemplate.table.rows.indexOf(recordTemplate));
    }

    /**
     * Blanks the quantity, amount, jf, date, remark and unit-mode cells and sets rowid to "0"; a
     * null row is ignored.
     */
    public final void resetRecord(Row row) {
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

    /**
     * A unit with an empty name shows empty text; a named unit with a blank edit shows "0". The
     * upper and lower quantity views always receive the same three strings.
     */
    public final void refreshSummary() {
        String bigText = "";
        String midText = "";
        String smallText = "";
        if (!settings.bigUnitName.isEmpty()) {
            bigText = ValueHelper.formatChangedDecimal(bigUnitQuantityEdit);
            if (bigText.isEmpty()) bigText = "0";
        }
        if (!settings.midUnitName.isEmpty()) {
            midText = ValueHelper.formatChangedDecimal(middleUnitQuantityEdit);
            if (midText.isEmpty()) midText = "0";
        }
        if (!settings.smallUnit.isEmpty()) {
            smallText = ValueHelper.formatChangedDecimal(smallUnitQuantityEdit);
            if (smallText.isEmpty()) smallText = "0";
        }

        upperQuantityView.bigQuantityText.setText(bigText);
        upperQuantityView.middleQuantityText.setText(midText);
        upperQuantityView.smallQuantityText.setText(smallText);
        lowerQuantityView.bigQuantityText.setText(bigText);
        lowerQuantityView.middleQuantityText.setText(midText);
        lowerQuantityView.smallQuantityText.setText(smallText);

        if (ValueHelper.editIsBlank(amountEdit)) {
            amountText.setText("0元");
        } else {
            amountText.setText(ValueHelper.appendEditText(amountEdit, new StringBuilder(), "元"));
        }
    }

    /**
     * Uses the same quantity formula as fillRecord, without writing a row; lastAmount follows the
     * displayed amount so a rejected zero amount can be restored.
     */
    public final void updateAmount() {
        BigDecimal bigU = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit);
        BigDecimal midU = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit);
        BigDecimal smallU = ValueHelper.parseChangedDecimal(smallUnitQuantityEdit);
        BigDecimal totalQty = bigU.multiply(new BigDecimal(ValueHelper.appendAndLog(new StringBuilder(), settings.midUnitRatio, "")));
        if (midU.compareTo(BigDecimal.ZERO) > 0) {
            totalQty = totalQty.add(midU.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, ""))));
        }
        BigDecimal totalQty2 = totalQty.add(smallU);
        BigDecimal amount = smallUnitPrice.multiply(totalQty2).setScale(2, BigDecimal.ROUND_HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        lastAmount = amount;
    }

    /**
     * Any failure to load the type falls back to sale type 1201 with price ratio 1.
     */
    public final void loadPriceType(int typeId) {
        try {
            priceType = SaleType.loadById(typeId);
        } catch (Exception e) {
            priceType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * Collapsing also calls exitSearchMode on the activity and hides the bottom layouts with
     * INVISIBLE, so they keep their space; expanding shows them again.
     */
    public void togglePanel() {
        if (expandedPanel.getVisibility() == View.VISIBLE) {
            expandArrow.startAnimation(hideAnimation);
            expandedPanel.setVisibility(View.GONE);
            bottomLeftLayout.setVisibility(View.INVISIBLE);
            bottomRightLayout.setVisibility(View.INVISIBLE);
            activity.exitSearchMode();
            collapsedPanel.setVisibility(View.VISIBLE);
        } else {
            expandArrow.startAnimation(showAnimation);
            expandedPanel.setVisibility(View.VISIBLE);
            bottomLeftLayout.setVisibility(View.VISIBLE);
            bottomRightLayout.setVisibility(View.VISIBLE);
            collapsedPanel.setVisibility(View.GONE);
        }
    }

    public void showSaleTypeDialog() {
        // With one row or none there is nothing to choose, so no dialog opens.
        if (itemList.getRowCount() <= 1) return;

        Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
        // The dialog shows the big-unit name with the resolved price scaled by the helper's
        // midUnitRatio factor; the chosen row goes to loadRecord.
        BigDecimal convertedPrice = settings.resolvePrice(product).priceValue.multiply(new BigDecimal(ValueHelper.appendAndLog(new StringBuilder(), settings.midUnitRatio, "")));
        ValueHelper.putBundleDecimal(bundle, "unitName", settings.bigUnitName, convertedPrice, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
        dialog.itemData = itemList;
        dialog.showWithCallback(activity.getDialogFragmentManager(), this::loadRecord);
    }

    public void showPriceSchemeDialog() {
        BasePriceDialog dialog = BasePriceDialog.newInstance(settings, product);
        // The dialog receives the current salePrice; a selection comes back through
        // OnSelectListener and then uiHandler.
        dialog.priceParams = salePrice;
        dialog.listener = new OnSelectListener();
        dialog.showDialog(activity.getDialogFragmentManager(), "priceDialog");
    }

    public final void setTextValue(EditText editText, String value) {
        ValueHelper.setTextWithSelection(editText, value, 0);
    }

    /**
     * All three prices derive from the small-unit price: with small price 2, midUnitRatio 6 and
     * conversionRate 12 the middle price is 12 and the big price 24. The edit whose id equals
     * sourceViewId is left alone so the user's typing is not overwritten; 0 matches no view id, so
     * every price edit is refreshed.
     */
    public final void setUnitPrice(BigDecimal smallPrice, int sourceViewId) {
        BigDecimal midPrice = smallPrice.multiply(new BigDecimal(settings.midUnitRatio));
        BigDecimal bigPrice = smallPrice.multiply(settings.conversionRate);

        bigUnitPrice = bigPrice;
        middleUnitPrice = midPrice;
        smallUnitPrice = smallPrice;

        if (smallPrice.compareTo(BigDecimal.ZERO) != 0) {
            if (smallUnitPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(smallPrice, 8, 4, smallUnitPriceEdit);
            }
            if (middleUnitPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(midPrice, 8, 4, middleUnitPriceEdit);
            }
            if (bigUnitPriceEdit.getId() != sourceViewId) {
                ValueHelper.setChangedScaled(bigPrice, 2, 4, bigUnitPriceEdit);
            }
        } else {
            if (smallUnitPriceEdit.getId() != sourceViewId) smallUnitPriceEdit.setText("");
            if (middleUnitPriceEdit.getId() != sourceViewId) middleUnitPriceEdit.setText("");
            if (bigUnitPriceEdit.getId() != sourceViewId) bigUnitPriceEdit.setText("");
        }
    }

    public final SaleRowEditor getOrderHost() {
        if (orderHostRef == null) return null;
        return orderHostRef.get();
    }

    /**
     * Every branch first checks that its own edit has focus, so text set from code into unfocused
     * fields is not handled again here. Price branches mark salePrice with scheme type 7 and show
     * its name; each accepted change ends in saveCurrentRow.
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable editable) {
        BigDecimal oldValue;
        BigDecimal newValue;
        BigDecimal newMid;

        switch (view.getId()) {
            case R.id.txtxdj:
                if (!smallUnitPriceEdit.hasFocus()) return;
                newValue = ValueHelper.parseEditDecimalScaled(smallUnitPriceEdit, 8, 4);
                // An unchanged price stops here, so the row is not rewritten.
                if (smallUnitPrice.compareTo(newValue) == 0) {
                    return;
                }
                setUnitPrice(newValue, R.id.txtxdj);
                updateAmount();
                salePrice.priceValue = newValue;
                salePrice.priceType = 7;
                showSalePriceText(salePrice);
                saveCurrentRow();
                break;

            case R.id.txtddj:
                if (!bigUnitPriceEdit.hasFocus()) return;
                newValue = ConvertUtils.toBigDecimalOrZero(bigUnitPriceEdit.getText());
                // The big price is turned back into a small price: 24 divided by conversionRate 12
                // gives 2.00000000.
                newMid = newValue.divide(settings.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                if (bigUnitPrice.compareTo(newValue) == 0) {
                    return;
                }
                setUnitPrice(newMid, R.id.txtddj);
                updateAmount();
                salePrice.priceValue = newMid;
                salePrice.priceType = 7;
                showSalePriceText(salePrice);
                saveCurrentRow();
                break;

            case R.id.txtzdj:
                if (!middleUnitPriceEdit.hasFocus()) return;
                newValue = ConvertUtils.toBigDecimalOrZero(middleUnitPriceEdit.getText());
                newMid = newValue.divide(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                if (middleUnitPrice.compareTo(newValue) == 0) {
                    return;
                }
                setUnitPrice(newMid, R.id.txtzdj);
                updateAmount();
                salePrice.priceValue = newMid;
                salePrice.priceType = 7;
                showSalePriceText(salePrice);
                saveCurrentRow();
                break;

            case R.id.txtzje:
                if (!amountEdit.hasFocus()) return;
                // The stored quantities are checked first; with none, the amount is cleared and
                // the user is asked for a quantity.
                if (bigQuantity.compareTo(BigDecimal.ZERO) == 0 &&
                        middleQuantity.compareTo(BigDecimal.ZERO) == 0 &&
                        smallQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    lastAmount = BigDecimal.ZERO;
                    amountEdit.setText("");
                    UiHelper.showToast("请先输入产品数量。");
                } else {
                    BigDecimal newAmount = ValueHelper.parseChangedDecimal(amountEdit);
                    // A zero amount is refused unless the sale type's ratio is zero, and the last
                    // amount is restored.
                    if (priceType.price.compareTo(BigDecimal.ZERO) != 0 && newAmount.compareTo(BigDecimal.ZERO) == 0) {
                        amountEdit.setText(UiHelper.formatAmount(lastAmount));
                        UiHelper.showToast("金额不能为0。");
                    } else {
                        BigDecimal totalQty = ValueHelper.parseChangedDecimal(bigUnitQuantityEdit).multiply(settings.conversionRate);
                        BigDecimal subMid = ValueHelper.parseChangedDecimal(middleUnitQuantityEdit).multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, "")));
                        totalQty = totalQty.add(subMid);
                        BigDecimal subSmall = ValueHelper.parseChangedDecimal(smallUnitQuantityEdit);
                        totalQty = totalQty.add(subSmall);
                        if (totalQty.compareTo(BigDecimal.ZERO) == 0) {
                            UiHelper.showToast("请先输入产品数量。");
                            break;
                        }
                        // The unit price comes from amount over base quantity: an amount of 10 for
                        // 3 base units gives 3.33333333. sourceViewId 0 then refreshes all three
                        // price edits.
                        BigDecimal newPrice = newAmount.divide(totalQty, 8, BigDecimal.ROUND_HALF_UP);
                        setUnitPrice(newPrice, 0);
                        salePrice.priceValue = newPrice;
                        salePrice.priceType = 7;
                        showSalePriceText(salePrice);
                        lastAmount = newAmount;
                        saveCurrentRow();
                    }
                }
                break;

            case R.id.txtDDWSL:
                if (!bigUnitQuantityEdit.hasFocus()) return;
                // A rejected quantity clears focus before restoring the text, so the restore is
                // not handled as a new user edit.
                if (!checkQuantityAllowed(currentBaseQuantity())) {
                    bigUnitQuantityEdit.clearFocus();
                    bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
                } else {
                    oldValue = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
                    newValue = oldValue.multiply(settings.conversionRate);
                    // The helper result decides whether the entry converts exactly to small units;
                    // above zero, it is refused and bigQuantity is put back.
                    if (ValueHelper.subtractDoubles((double) newValue.intValue(), (double) newValue.intValue(), newValue.doubleValue(), (double) newValue.intValue()) > 0.0) {
                        UiHelper.showToast("大数量无法转换成小单位");
                        bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
                    } else {
                        // Unlike the middle and small branches, the big branch does not skip a
                        // value equal to bigQuantity.
                        quantityMode = activeUnitIndex();
                        updateEditEnabled();
                        bigQuantity = oldValue;
                        lastPriceLevel = currentBaseQuantity();
                        updateAmount();
                        refreshSummary();
                        saveCurrentRow();
                    }
                }
                break;

            case R.id.txtZDWSL:
                if (!middleUnitQuantityEdit.hasFocus()) return;
                if (!checkQuantityAllowed(currentBaseQuantity())) {
                    middleUnitQuantityEdit.clearFocus();
                    middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(middleQuantity));
                } else {
                    BigDecimal midVal = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
                    BigDecimal bdVal = new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, ""));
                    oldValue = midVal.multiply(bdVal);
                    if (ValueHelper.subtractDoubles((double) oldValue.intValue(), (double) oldValue.intValue(), oldValue.doubleValue(), (double) oldValue.intValue()) > 0.0) {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                        middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(middleQuantity));
                    } else if (midVal.compareTo(middleQuantity) != 0) {
                        quantityMode = activeUnitIndex();
                        updateEditEnabled();
                        middleQuantity = midVal;
                        lastPriceLevel = currentBaseQuantity();
                        updateAmount();
                        refreshSummary();
                        saveCurrentRow();
                    }
                }
                break;

            case R.id.txtXDWSL:
                if (!smallUnitQuantityEdit.hasFocus()) return;
                if (!checkQuantityAllowed(currentBaseQuantity())) {
                    smallUnitQuantityEdit.clearFocus();
                    smallUnitQuantityEdit.setText(ConvertUtils.formatDecimal(smallQuantity));
                } else {
                    newValue = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());
                    if (newValue.compareTo(smallQuantity) != 0) {
                        quantityMode = activeUnitIndex();
                        updateEditEnabled();
                        smallQuantity = newValue;
                        lastPriceLevel = currentBaseQuantity();
                        updateAmount();
                        refreshSummary();
                        saveCurrentRow();
                    }
                }
                break;
        }
    }

    /**
     * The small price is the scheme price times the sale type's ratio; focus is cleared first so
     * the price and amount written from code are not read back as user edits.
     */
    public final void applyPriceScheme(PriceInfo priceInfo) {
        clearAllFocus();
        BigDecimal smallP = priceInfo.priceValue.multiply(priceType.price);
        setUnitPrice(smallP, 0);
        updateAmount();
    }

    public final void clearAllFocus() {
        bigUnitPriceEdit.clearFocus();
        middleUnitPriceEdit.clearFocus();
        smallUnitPriceEdit.clearFocus();
        amountEdit.clearFocus();
        bigUnitQuantityEdit.clearFocus();
        middleUnitQuantityEdit.clearFocus();
        smallUnitQuantityEdit.clearFocus();
    }

    /**
     * Focus is requested before the text changes so onDelayedTextChanged, which acts only on the
     * focused edit, picks up the new count.
     */
    public void onBigUnitClick(View view) {
        // A disabled big edit in readOnlyMode means another unit is already in use, so a tap on
        // the unit button shows a message and stops.
        if (view.getId() == bigUnitButton.getId() && !bigUnitQuantityEdit.isEnabled() && readOnlyMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        bigUnitQuantityEdit.requestFocus();
        BigDecimal newVal = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(bigUnitQuantityEdit)) {
            newVal = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
        }
        switch (view.getId()) {
            case R.id.ddwSub:
                // Here a count of 1 or less drops to zero; any other view id leaves the count
                // unchanged.
                if (newVal.compareTo(BigDecimal.ONE) < 1) {
                    newVal = BigDecimal.ZERO;
                } else {
                    newVal = newVal.subtract(BigDecimal.ONE);
                }
                break;
            case R.id.ddwAdd:
                newVal = newVal.add(BigDecimal.ONE);
                break;
        }
        // Zero blanks the edit; a count that checkQuantityAllowed rejects leaves the text as it
        // was.
        if (newVal.compareTo(BigDecimal.ZERO) == 0) {
            bigUnitQuantityEdit.setText("");
        } else if (checkQuantityAllowed(calcBaseQuantity(newVal, middleQuantity, smallQuantity))) {
            setTextValue(bigUnitQuantityEdit, ConvertUtils.formatDecimal(newVal));
        }
    }

    public void onMiddleUnitClick(View view) {
        if (view.getId() == middleUnitButton.getId() && !middleUnitQuantityEdit.isEnabled() && readOnlyMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        middleUnitQuantityEdit.requestFocus();
        BigDecimal newVal = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(middleUnitQuantityEdit)) {
            newVal = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
        }
        switch (view.getId()) {
            case R.id.zdwSub:
                // A count below 1 drops to zero, so 0.5 becomes 0 rather than -0.5.
                if (newVal.compareTo(BigDecimal.ONE) < 0) {
                    newVal = BigDecimal.ZERO;
                } else {
                    newVal = newVal.subtract(BigDecimal.ONE);
                }
                break;
            case R.id.zdwAdd:
                newVal = newVal.add(BigDecimal.ONE);
                break;
        }
        if (newVal.compareTo(BigDecimal.ZERO) == 0) {
            middleUnitQuantityEdit.setText("");
        } else if (checkQuantityAllowed(calcBaseQuantity(bigQuantity, newVal, smallQuantity))) {
            setTextValue(middleUnitQuantityEdit, ConvertUtils.formatDecimal(newVal));
        }
    }

    public void onSmallUnitClick(View view) {
        if (view.getId() == smallUnitButton.getId() && !smallUnitQuantityEdit.isEnabled() && readOnlyMode) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        smallUnitQuantityEdit.requestFocus();
        BigDecimal newVal = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(smallUnitQuantityEdit)) {
            newVal = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());
        }
        switch (view.getId()) {
            case R.id.xdwSub:
                // As in the middle handler, a count below 1 drops to zero.
                if (newVal.compareTo(BigDecimal.ONE) < 0) {
                    newVal = BigDecimal.ZERO;
                } else {
                    newVal = newVal.subtract(BigDecimal.ONE);
                }
                break;
            case R.id.xdwAdd:
                newVal = newVal.add(BigDecimal.ONE);
                break;
        }
        if (newVal.compareTo(BigDecimal.ZERO) == 0) {
            smallUnitQuantityEdit.setText("");
        } else if (checkQuantityAllowed(calcBaseQuantity(bigQuantity, middleQuantity, newVal))) {
            setTextValue(smallUnitQuantityEdit, ConvertUtils.formatDecimal(newVal));
        }
    }

    /**
     * Same helper sum as currentBaseQuantity, but on given values, so a candidate count can be
     * checked before it is written into its edit.
     */
    public final int calcBaseQuantity(BigDecimal bigVal, BigDecimal midVal, BigDecimal smallVal) {
        BigDecimal totalBig = bigVal.multiply(settings.conversionRate);
        return ValueHelper.sumDecimalsToInt(midVal, new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), settings.midUnitRatio, "")), totalBig, smallVal);
    }

    /**
     * Only in readOnlyMode: the first of big, middle and small with a positive count wins (1, 2 or
     * 3). The small count is read as an int, so 0.5 small units does not select mode 3.
     */
    public final int activeUnitIndex() {
        if (readOnlyMode) {
            if (ValueHelper.parseChangedDouble(bigUnitQuantityEdit) > 0.0) {
                return 1;
            }
            if (ValueHelper.parseChangedDouble(middleUnitQuantityEdit) > 0.0) {
                return 2;
            }
            if (ValueHelper.parseEditInt(smallUnitQuantityEdit) > 0) {
                return 3;
            }
        }
        return 0;
    }

    public final void updateEditEnabled() {
        bigUnitQuantityEdit.setEnabled(quantityMode == 1 || quantityMode == 0);
        middleUnitQuantityEdit.setEnabled(quantityMode == 2 || quantityMode == 0);
        smallUnitQuantityEdit.setEnabled(quantityMode == 3 || quantityMode == 0);
    }

    public final void showSalePriceText(PriceInfo priceInfo) {
        priceSchemeText.setText(priceInfo.getPriceTypeName());
    }

    /**
     * Sets the return-reason text to a fixed prefix followed by the warehouse name.
     */
    public final void showReturnReason(Warehouse warehouse) {
        returnReasonEdit.setText(ValueHelper.newBuilder("退入").append(warehouse.warehouseName).toString());
    }

    @Override
    public boolean isPageReady() {
        if (!checkQuantityAllowed(currentBaseQuantity())) {
            return false;
        }
        return true;
    }

    /**
     * Called with the row picked in the sale-type dialog. A failure is printed and the remaining
     * steps are skipped, so a partly applied type stays shown.
     */
    public void loadRecord(Row row) {
        try {
            priceType = SaleType.loadById(row.getInt(row.table.getFieldIndex("id")));
            saleTypeText.setText(priceType.name);
            salePrice = buildSalePrice();
            applyPriceScheme(salePrice);
            showSalePriceText(salePrice);
            saveCurrentRow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The id is written into the ckckid cell only when a current row exists.
     */
    public void setCustomerId(UUID customerId) {
        showReturnReason(Warehouse.loadById(customerId));
        if (currentRecord != null) {
            currentRecord.values[currentRecord.table.getFieldIndex("ckckid")] = customerId.toString();
        }
    }
}
