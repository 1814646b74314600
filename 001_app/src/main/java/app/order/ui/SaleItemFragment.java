/*
 * Drives the screen for entering one sale line: quantities in three units, a unit price and a
 * total amount, kept consistent with each other and written into an order Row. Quantity and price
 * fields report edits through onDelayedTextChanged, which validates the change, stores it in the
 * BigDecimal fields, recomputes prices through applyUnitPrice and the total through updateAmount,
 * and then calls refreshRow. refreshRow either creates a copy of templateRow, updates the row
 * already being edited, or clears it, and updateRow writes every field before handing the row to
 * rowSaver. The sale-type and price-scheme dialogs feed back through loadSaleItem and the
 * main-thread handler, and both paths end in refreshPrice and refreshRow.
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.sale.fragment2.EntryHandler;
import app.customer.ui.ProductImageFragment2;
import app.config.UserSession;
import app.config.ProductInfo;
import app.config.SaleType;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.main.MainActivity;
import app.ui.list.OrderItemHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;

/**
 * The fields saleConfig, saleType, priceInfo, templateRow, cashierId, rowSaver and adapter are
 * dereferenced without null checks, so they must be assigned before any click, dialog or text
 * callback runs.
 */
public class SaleItemFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    /**
     * Total in base units at the last accepted quantity edit. checkQuantity only blocks a
     * zero-price sale when the new total is at or above this value.
     */
    public int quantityThreshold = 0;
    /**
     * Set by resolveEditMode: 0 enables all three quantity fields, and 1, 2 or 3 enables only the
     * box, middle or large field (see updateEnabledStates).
     */
    public int editMode;


    /*
     * UI控件
     */
    public ConstraintLayout detailPanel, summaryPanel;

    public Animation expandAnimation, collapseAnimation;

    public LinearLayout priceLayout, quantityLayout, rowLayout, boxLayout;

    public EditTextDelayOnChanged boxQuantityEdit, middleQuantityEdit, largeQuantityEdit;

    public TextView saleTypeText, boxLabel, middleLabel, largeLabel, amountText, priceText;
    public TextView middleUnitLabel, largeUnitLabel, boxUnitLabel;
    public EditText remarkEdit;
    public EditText produceDateEdit;
    public Button boxAddButton;
    public Button boxQuantityButton;
    public Button zdwSubButton;
    public Button zdwAddButton;

    public Button xdwSubButton;
    public Button xdwAddButton;
    public ImageView expandArrow;

    public StatisticsQuantityView quantityView, summaryQuantityView;

    public EditTextDelayOnChanged boxPriceEdit, middlePriceEdit, largePriceEdit, amountEdit;

    @Override
    public boolean isPageReady() {
        // Revalidates the total currently typed in the three quantity fields, so a zero-price line
        // can block leaving the page.
        if (!checkQuantity(currentTotalUnits())) return false;
        return true;
    }

    /*
     *根据单位价格重新计算“大单位”、“中单位”的单价
     */
    public final void applyUnitPrice(@NonNull BigDecimal price, int exceptId) {
        // The large fields hold the base unit (factor 1), the middle unit is midUnitRatio base
        // units and the box is conversionRate base units. Example: price 0.5, conversionRate 12
        // and midUnitRatio 6 give a box price of 6.0 and a middle price of 3.0.
        BigDecimal newBoxPrice = price.multiply(saleConfig.conversionRate);
        BigDecimal newMiddlePrice = price.multiply(new BigDecimal(saleConfig.midUnitRatio));
        boxPrice = newBoxPrice;
        middlePrice = newMiddlePrice;
        unitPrice = price;
        // exceptId skips the field the user is typing in, so its text is not overwritten mid-edit.
        // Callers pass 0 to refresh all three fields. A zero price blanks the fields instead of
        // showing 0.
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            if (largePriceEdit.getId() != exceptId)
                ValueHelper.setScaledText(price, 8, 4, largePriceEdit);
            if (middlePriceEdit.getId() != exceptId)
                ValueHelper.setScaledText(newMiddlePrice, 8, 4, middlePriceEdit);
            if (boxPriceEdit.getId() != exceptId)
                ValueHelper.setScaledText(newBoxPrice, 2, 4, boxPriceEdit);
        } else {
            if (largePriceEdit.getId() != exceptId)
                largePriceEdit.setText("");
            if (middlePriceEdit.getId() != exceptId)
                middlePriceEdit.setText("");
            if (boxPriceEdit.getId() != exceptId) boxPriceEdit.setText("");
        }
    }

    //价格方案对象
    public PriceInfo priceInfo = null;
    public SaleType saleType = null;

    /*
     *价格标签
     */
    public final void showPriceText(@NonNull PriceInfo p) {
        priceText.setText(p.getPriceTypeName());
    }

    public void setProduceDate(Calendar calendar, DatePicker datePicker, int year, int month, int day) {
        calendar.set(year, month, day);
        produceDateEdit.setText(DateUtils.formatDate(calendar.getTime()));
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(String s) {
        // Appends the given text to the remark field through the helper.
        ValueHelper.appendToText(remarkEdit, new StringBuilder(), s, remarkEdit);
    }

    public void onBoxClick(View view) {
        // When the quantity field is disabled by an edit mode and input is locked, the button only
        // shows a toast.
        if (view.getId() == boxQuantityButton.getId() && !boxQuantityEdit.isEnabled() && inputLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        // Focus first: onDelayedTextChanged ignores any quantity field that lacks focus.
        boxQuantityEdit.requestFocus();
        BigDecimal val = BigDecimal.ZERO;
        if (!ValueHelper.isEmpty(boxQuantityEdit))
            val = ConvertUtils.toBigDecimalOrZero(boxQuantityEdit.getText());
        switch (view.getId()) {
            case R.id.ddwAdd:
                val = val.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // Decrement clamps at zero: a value of one or less becomes zero, which then clears
                // the field below.
                if (val.compareTo(BigDecimal.ONE) >= 1) val = val.subtract(BigDecimal.ONE);
                else val = BigDecimal.ZERO;
                break;
        }
        if (val.compareTo(BigDecimal.ZERO) == 0) {
            boxQuantityEdit.setText("");
        } else {
            // Validates the total built from the new box count and the stored middle and large
            // counts. On failure checkQuantity has already shown its toast and the field keeps its
            // old text.
            if (checkQuantity(calcTotalUnits(val, middleQuantity, largeQuantity)))
                setTextSafely(boxQuantityEdit, ConvertUtils.toText(val));
        }
    }

    public void onLargeClick(View view) {
        // The guard tests the add button's id, so the lock toast appears only for increments.
        if (view.getId() == xdwAddButton.getId() && !largeQuantityEdit.isEnabled() && inputLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        largeQuantityEdit.requestFocus();
        BigDecimal val = BigDecimal.ZERO;
        if (!ValueHelper.isEmpty(largeQuantityEdit))
            val = ConvertUtils.toBigDecimalOrZero(largeQuantityEdit.getText());
        switch (view.getId()) {
            case R.id.xdwAdd:
                val = val.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                // Subtracts one from any value of one or more; anything below one becomes zero.
                if (val.compareTo(BigDecimal.ONE) >= 0) val = val.subtract(BigDecimal.ONE);
                else val = BigDecimal.ZERO;
                break;
        }
        if (val.compareTo(BigDecimal.ZERO) == 0) {
            largeQuantityEdit.setText("");
        } else {
            if (checkQuantity(calcTotalUnits(boxQuantity, middleQuantity, val)))
                setTextSafely(largeQuantityEdit, ConvertUtils.toText(val));
        }
    }

    public final void loadSaleType(int index) {
        try {
            // If the lookup throws, it falls back to sale type 1201 with price ratio 1, so the
            // price stays unscaled.
            saleType = SaleType.loadById(index);
        } catch (Exception ex) {
            saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    public void onMiddleClick(View view) {
        if (view.getId() == zdwAddButton.getId() && !middleQuantityEdit.isEnabled() && inputLocked) {
            UiHelper.showToastById(R.string.msg_ddw);
            return;
        }
        middleQuantityEdit.requestFocus();
        BigDecimal val = BigDecimal.ZERO;
        if (!ValueHelper.isEmpty(middleQuantityEdit))
            val = ConvertUtils.toBigDecimalOrZero(middleQuantityEdit.getText());
        switch (view.getId()) {
            case R.id.zdwAdd:
                val = val.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (val.compareTo(BigDecimal.ONE) >= 0) val = val.subtract(BigDecimal.ONE);
                else val = BigDecimal.ZERO;
                break;
        }
        if (val.compareTo(BigDecimal.ZERO) == 0) {
            middleQuantityEdit.setText("");
        } else {
            // Checks the total with the new middle count in place of the stored one.
            if (checkQuantity(calcTotalUnits(boxQuantity, val, largeQuantity)))
                setTextSafely(middleQuantityEdit, ConvertUtils.toText(val));
        }
    }

    /**
     * Price per base unit that amounts and the row use. boxPrice and middlePrice are derived from
     * it in applyUnitPrice.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public BigDecimal boxPrice = BigDecimal.ZERO;
    public BigDecimal middlePrice = BigDecimal.ZERO;
    /**
     * Last accepted quantities per unit. The quantity cases in onDelayedTextChanged restore these
     * when an edit is rejected.
     */
    public BigDecimal boxQuantity = BigDecimal.ZERO;
    public BigDecimal middleQuantity = BigDecimal.ZERO;
    public BigDecimal largeQuantity = BigDecimal.ZERO;

    public final void refreshPrice(@NonNull PriceInfo priceInfo) {
        // Focus is cleared first so that the text rewrites in applyUnitPrice do not pass the focus
        // checks in onDelayedTextChanged and loop back as user edits.
        clearAllFocus();
        // The scheme price is scaled by the sale type's ratio. Example: priceValue 2.00 with ratio
        // 0.5 gives a unit price of 1.00 and, with conversionRate 12, a box price of 12.00.
        applyUnitPrice(priceInfo.priceValue.multiply(saleType.price), 0);
        updateAmount();
    }

    @NonNull
    public final PriceInfo buildPriceInfo() {
        // The object returned by resolvePrice is modified in place.
        PriceInfo priceInfo = saleConfig.resolvePrice(productParam);
        // Sale types 1202 to 1209, and any type whose price ratio is zero, force the price to zero
        // with price type 6.
        if (saleType.id == 1202 ||
                saleType.id == 1203 ||
                saleType.id == 1204 ||
                saleType.id == 1205 ||
                saleType.id == 1206 ||
                saleType.id == 1207 ||
                saleType.id == 1208 ||
                saleType.id == 1209 ||
                saleType.price.compareTo(BigDecimal.ZERO) == 0) {
            priceInfo.priceValue = BigDecimal.ZERO;
            priceInfo.priceType = 6;
        }
        return priceInfo;
    }

    public void togglePanel() {
        if (detailPanel.getVisibility() == View.VISIBLE) {
            expandArrow.startAnimation(expandAnimation);
            detailPanel.setVisibility(View.GONE);
            quantityLayout.setVisibility(View.INVISIBLE);
            priceLayout.setVisibility(View.INVISIBLE);
            // The keyboard is hidden only when collapsing, because the editable fields become
            // hidden.
            this.activity.hideSoftInput();
            summaryPanel.setVisibility(View.VISIBLE);
        } else {
            expandArrow.startAnimation(collapseAnimation);
            detailPanel.setVisibility(View.VISIBLE);
            quantityLayout.setVisibility(View.VISIBLE);
            priceLayout.setVisibility(View.VISIBLE);
            summaryPanel.setVisibility(View.GONE);
        }
    }

    /*
     *选择销售类型
     */
    public void showSaleTypeDialog() {
        // With one row or none there is nothing to choose, so no dialog opens.
        if (unitSelector.getRowCount() <= 1) {
            return;
        }
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
        PriceInfo priceInfo = saleConfig.resolvePrice(productParam);
        // The dialog header shows the big unit name and its price, taken as the scheme price times
        // conversionRate before the sale type ratio is applied.
        ValueHelper.putUnitPrice(args, "unitName", saleConfig.bigUnitName, priceInfo.priceValue.multiply(new BigDecimal(String.valueOf(saleConfig.conversionRate))), "price");
        ListPickerDialog d = ListPickerDialog.newInstance(args);
        d.itemData = unitSelector;
        d.showWithCallback(this.activity.fragmentManager(), row -> loadSaleItem(row));
    }

    /*
     *显示价格对话框
     */
    public void showPriceDialog() {
        BasePriceDialog adDialog = BasePriceDialog.newInstance(this.saleConfig, productParam);
        adDialog.currentPrice = priceInfo;
        adDialog.listener = new BasePriceDialog.OnSelectListener() {
            @Override
            public void onSelect(Row row) {
                // Without the permission flag from UserSession, no scheme can be picked and a
                // message is shown.
                if (!UserSession.isPrintEnabled) {
                    UiHelper.showMessage(SaleItemFragment.this.activity, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                    return;
                }
                String message = "";
                if (row.getBoolean("isReadOnly")) {
                    message = "此价格方案无法使用。";
                } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                    if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
                        message = "加载更多的历史单价。";
                    } else {
                        message = "该客户此价格方案未设置，无法使用。";
                    }
                } else if (saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                    ValueHelper.appendStrings(new StringBuilder(), saleType.name, "价格比为0，只能使用赠品价。");
                    return;
                } else {
                    // A usable scheme is sent as message 0 through the main-looper handler, which
                    // updates priceInfo and reprices the line. The bundle carries the "jgjb" value
                    // and the price.
                    Message msgMain = new Message();
                    msgMain.what = 0;
                    Bundle bundle = new Bundle();
                    ValueHelper.putFieldIntBundle(row.table, "jgjb", row, bundle, "jgjb");
                    bundle.putDouble("price", row.getDouble(row.table.getFieldIndex("price"), -1));
                    msgMain.setData(bundle);
                    handler.sendMessage(msgMain);
                    return;
                }
                // Reached only by the three rejection branches, which set a message and fall
                // through to this toast.
                UiHelper.showToast(message);
            }
        };
        adDialog.showDialog(this.activity.fragmentManager(), "priceDialog");
    }

    public final void updateAmount() {
        // Reads the quantities from the fields rather than from the stored fields, so text typed
        // but not yet accepted is included.
        BigDecimal boxQty = ValueHelper.decimalOf(boxQuantityEdit);
        BigDecimal middleQty = ValueHelper.decimalOf(middleQuantityEdit);
        BigDecimal largeQty = ValueHelper.decimalOf(largeQuantityEdit);
        BigDecimal boxBase = boxQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), saleConfig.conversionRate, "")));
        // Total base units: box times conversionRate, plus middle times midUnitRatio when middle
        // is positive, plus large. Example: 2 boxes at 12, 1 middle at 6 and 3 large give 33
        // units. At unit price 1.5 that is 49.50 after HALF_UP rounding to 2 places.
        BigDecimal totalQty = (middleQty.compareTo(BigDecimal.ZERO) > 0 ? boxBase.add(middleQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")))) : boxBase).add(largeQty);
        BigDecimal amount = unitPrice.multiply(totalQty).setScale(2, RoundingMode.HALF_UP);
        amountEdit.setText(ConvertUtils.formatDecimal(amount));
        // Remembered so that the amount case in onDelayedTextChanged can restore it when zero is
        // entered.
        lastAmount = amount;
    }

    public BigDecimal lastAmount = BigDecimal.ZERO;

    public final void updateRow(Row row) {
        row.setInt("saleType", saleType.id);
        BigDecimal boxQty = ValueHelper.decimalOf(boxQuantityEdit);
        BigDecimal middleQty = ValueHelper.decimalOf(middleQuantityEdit);
        // The helper receives the row, the key "dsl" and the box count. Its result is used as the
        // large-unit count.
        BigDecimal largeQty = ValueHelper.putDecimalAndRead(largeQuantityEdit, row, "dsl", boxQty);

        row.setDecimal("zsl", middleQty);
        row.setDecimal("xsl", largeQty);
        // Same base-unit total as updateAmount, stored in "quantity" together with the amount
        // rounded to 2 places.
        BigDecimal bigNumBigQty = boxQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), saleConfig.conversionRate, "")));
        BigDecimal mediumQty = bigNumBigQty;
        if (middleQty.compareTo(BigDecimal.ZERO) > 0) {
            mediumQty = mediumQty.add(middleQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, ""))));
        }

        mediumQty = mediumQty.add(largeQty);
        BigDecimal big = unitPrice.multiply(mediumQty).setScale(2, RoundingMode.HALF_UP);
        row.setDecimal("quantity", mediumQty);
        row.setInt("jgjb", priceInfo.priceType);

        row.setDecimal("price", unitPrice);
        row.setDecimal("amount", big);
        // Points in "jf" are computed only inside the UserSession date range and for a nonzero
        // unit price, from salesRate times quantity, amountRate and the amount. Otherwise they are
        // written as "0".
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            BigDecimal pointBase = saleConfig.salesRate.multiply(mediumQty);
            BigDecimal points = ValueHelper.roundDecimalSum(saleConfig.amountRate, big, pointBase);
            row.values[row.table.getFieldIndex("jf")] = points.toPlainString();
        } else {
            row.values[row.table.getFieldIndex("jf")] = (BigDecimal.ZERO.toPlainString());
        }

        String produceDate = produceDateEdit.getText().toString();
        // An empty produce date is stored as "2000-01-01", the same default that clearRow writes.
        if (produceDate.isEmpty()) {
            produceDate = "2000-01-01";
        }

        row.values[row.table.getFieldIndex("ProduceDate")] = produceDate;
        String remark = remarkEdit.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = remark;
        row.setInt("xsdwlx", editMode);
        // The row is handed over with the template row's position in its table.
        rowSaver.onAddNewRow(row, this.templateRow.table.rows.indexOf(this.templateRow));
    }

    /*
     *显示销售详情
     */
    public void loadSaleItem(Row rowParam) {
        try {
            // Steps run in order: sale type, its label, a price scheme built for that type,
            // repricing, the scheme label, then the row. An exception is only printed, so the
            // steps that ran before it stay applied.
            saleType = SaleType.loadById(rowParam.getInt(rowParam.table.getFieldIndex("id")));
            saleTypeText.setText(saleType.name);
            priceInfo = buildPriceInfo();
            refreshPrice(priceInfo);
            showPriceText(priceInfo);
            refreshRow();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final boolean checkQuantity(int totalQuantity) {
        // The zero-price rule applies only when saleConfig.sortOrder is 0. A zero total always
        // passes.
        if (saleConfig.sortOrder != 0) return true;
        if (totalQuantity == 0) return true;
        // Blocks only when the total reaches quantityThreshold, the unit price is zero and the
        // sale type's ratio is nonzero. Example: with threshold 10, a new total of 8 passes even
        // at zero price.
        if (totalQuantity >= quantityThreshold && unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }
        return true;
    }

    /**
     * Sale type choices shown by showSaleTypeDialog. A row is passed back to loadSaleItem, which
     * reads its "id" field.
     */
    public Table unitSelector = null;

    /**
     * refreshRow gives a new row a "RowIndex" of this value plus one, and clears an emptied row
     * only when its "RowIndex" exceeds this value.
     */
    public int rowIndex = 0;

    public ProductInfo saleConfig = null;

    public Customer productParam = null;

    public Warehouse cashierId = null;

    /**
     * Row created or updated by refreshRow, or null when none exists yet. Later edits update this
     * same row instead of making a copy.
     */
    public Row editingRow = null;

    public Row templateRow = null;

    /**
     * Only when this is set does resolveEditMode pick a single unit, which disables the other
     * quantity fields.
     */
    public boolean inputLocked = false;

    public OrderItemHelper.OnAddNewRowListener rowSaver = null;
    public EntryHandler adapter = null;
    public int typeCode = 0;

    /**
     * Posts to the main looper, so price picks from the dialog are applied on the UI thread.
     */
    public Handler handler = new MainThreadHandler(this);

    public final void setTextSafely(@NonNull EditText view, String value) {
        // Sets the text through the helper, passing 0 for the selection position.
        ValueHelper.setTextAndSelection(view, value, 0);
    }

    public static SaleItemFragment newInstance8(@NonNull MainActivity activity, @NonNull EntryHandler adapter) {
        // Builds a ProductSaleFragment, which the return type requires to be a SaleItemFragment,
        // and sets only the activity and adapter.
        ProductSaleFragment fragment = new ProductSaleFragment();
        fragment.activity = activity;
        fragment.adapter = adapter;
        return fragment;
    }

    public static class MainThreadHandler extends Handler {
        /**
         * A weak reference, so a pending message does not keep the fragment alive. Messages that
         * arrive after it is collected are dropped.
         */
        public WeakReference<SaleItemFragment> activityRef = null;

        @Override
        public void handleMessage(Message msg) {
            if (activityRef == null) return;
            SaleItemFragment activity = activityRef.get();
            if (activity == null) return;
            super.handleMessage(msg);
            if (msg.what == 0) {
                Bundle bundle = msg.getData();
                activity.priceInfo.priceType = bundle.getInt("jgjb");
                // Converting through the double's string keeps its short form: 1.1 becomes 1.1
                // rather than the long binary expansion that new BigDecimal(1.1) would give.
                activity.priceInfo.priceValue = new BigDecimal(bundle.getDouble("price") + "");
                activity.refreshPrice(activity.priceInfo);
                activity.priceText.setText(activity.priceInfo.getPriceTypeName());
                activity.refreshRow();
            }
        }

        public MainThreadHandler(SaleItemFragment activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }
    }

    /*
     *清空所有焦点
     */
    public final void clearAllFocus() {
        boxPriceEdit.clearFocus();
        middlePriceEdit.clearFocus();
        largePriceEdit.clearFocus();
        amountEdit.clearFocus();
        boxQuantityEdit.clearFocus();
        middleQuantityEdit.clearFocus();
        largeQuantityEdit.clearFocus();
    }

    @Override
    public void onDelayedTextChanged(AppCompatEditText editText, Editable difference) {
        // Every case returns early when its field lacks focus. This filters out the programmatic
        // rewrites from applyUnitPrice and the restore paths, which would otherwise loop back
        // here.
        int id = editText.getId();
        BigDecimal quantity;
        switch (id) {
            //箱单位数量
            case R.id.txtDDWSL:
                if (!boxQuantityEdit.hasFocus()) break;
                quantity = ConvertUtils.toDecimal(boxQuantityEdit.getText());
                // The field's text already holds the new value. When the check fails, the field
                // loses focus and is reset to the last accepted boxQuantity.
                if (!checkQuantity(currentTotalUnits())) {
                    boxQuantityEdit.clearFocus();
                    boxQuantityEdit.setText(ConvertUtils.toText(boxQuantity));
                    break;
                }
                BigDecimal smallUnitQty = quantity.multiply(saleConfig.conversionRate);
                // When the helper reports a nonzero remainder for the box count converted to base
                // units, the edit is rejected and the old value restored.
                if (ValueHelper.remainder(smallUnitQty.intValue(), smallUnitQty.intValue(), smallUnitQty.doubleValue(), smallUnitQty.intValue()) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    boxQuantityEdit.setText(ConvertUtils.toText(boxQuantity));
                    break;
                }
                // The edit mode is recomputed from the new text and may disable the other quantity
                // fields.
                editMode = resolveEditMode();
                updateEnabledStates();

                boxQuantity = quantity;
                // The accepted total becomes the new threshold, so lowering quantities afterwards
                // is never blocked by checkQuantity.
                quantityThreshold = currentTotalUnits();
                updateAmount();
                refreshQuantityViews();
                refreshRow();
                break;
            //箱单位价格
            case R.id.txtddj:
                if (!boxPriceEdit.hasFocus()) break;
                quantity = ConvertUtils.toDecimal(boxPriceEdit.getText());
                // Price per base unit, kept to 8 decimals with HALF_UP. Example: 12.00 per box at
                // conversionRate 12 gives 1.00000000.
                BigDecimal newPrice = quantity.divide(saleConfig.conversionRate, 8, RoundingMode.HALF_UP);
                if (boxPrice.compareTo(quantity) == 0) break;
                applyUnitPrice(newPrice, R.id.txtddj);
                updateAmount();
                priceInfo.priceValue = newPrice;
                // Price type 7 marks a price entered by hand, and it replaces the scheme's value.
                priceInfo.priceType = 7;
                showPriceText(priceInfo);
                refreshRow();
                break;
            //中单位数量
            case R.id.txtZDWSL:
                if (!middleQuantityEdit.hasFocus()) break;
                quantity = ConvertUtils.toDecimal(middleQuantityEdit.getText());
                if (!checkQuantity(currentTotalUnits())) {
                    middleQuantityEdit.clearFocus();
                    middleQuantityEdit.setText(ConvertUtils.toText(middleQuantity));
                    break;
                }
                BigDecimal smallQty = quantity.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")));
                if (ValueHelper.remainder(smallQty.intValue(), smallQty.intValue(), smallQty.doubleValue(), smallQty.intValue()) > 0) {
                    UiHelper.showToast("中单位数量无法转换成小单位");
                    middleQuantityEdit.setText(ConvertUtils.toText(middleQuantity));
                    break;
                }
                // Unlike the box case, an unchanged middle count exits here without touching the
                // row.
                if (quantity.compareTo(middleQuantity) == 0) break;
                editMode = resolveEditMode();
                updateEnabledStates();

                middleQuantity = quantity;
                quantityThreshold = currentTotalUnits();
                updateAmount();
                refreshQuantityViews();
                refreshRow();
                break;
            //中单位价格
            case R.id.txtzdj:
                if (!middlePriceEdit.hasFocus()) break;
                quantity = ConvertUtils.toDecimal(middlePriceEdit.getText());
                BigDecimal pricePerSmall = quantity.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, "")), 8, RoundingMode.HALF_UP);
                if (middlePrice.compareTo(quantity) == 0) break;
                applyUnitPrice(pricePerSmall, R.id.txtzdj);
                updateAmount();
                priceInfo.priceValue = pricePerSmall;
                priceInfo.priceType = 7;
                showPriceText(priceInfo);
                refreshRow();
                break;
            //小单位数量
            case R.id.txtXDWSL:
                if (!largeQuantityEdit.hasFocus()) break;
                quantity = ConvertUtils.toDecimal(largeQuantityEdit.getText());
                if (!checkQuantity(currentTotalUnits())) {
                    largeQuantityEdit.clearFocus();
                    largeQuantityEdit.setText(ConvertUtils.toText(largeQuantity));
                    break;
                }
                if (quantity.compareTo(largeQuantity) == 0) break;
                editMode = resolveEditMode();
                updateEnabledStates();

                largeQuantity = quantity;
                quantityThreshold = currentTotalUnits();
                updateAmount();
                refreshQuantityViews();
                refreshRow();
                break;
            //小单位价格
            case R.id.txtxdj:
                if (!largePriceEdit.hasFocus()) break;
                // Read through the helper with the same 8 and 4 arguments applyUnitPrice uses to
                // write this field.
                BigDecimal price = ValueHelper.scaledDecimalOf(largePriceEdit, 8, 4);
                if (unitPrice.compareTo(price) == 0) break;
                applyUnitPrice(price, R.id.txtxdj);
                updateAmount();
                priceInfo.priceValue = price;
                priceInfo.priceType = 7;
                showPriceText(priceInfo);
                refreshRow();
                break;
            //使用总金额反算单价
            case R.id.txtzje:
                if (!amountEdit.hasFocus()) break;
                // The first test uses the stored quantities and clears the amount when none has
                // been entered.
                if (boxQuantity.compareTo(BigDecimal.ZERO) == 0 && middleQuantity.compareTo(BigDecimal.ZERO) == 0 && largeQuantity.compareTo(BigDecimal.ZERO) == 0) {
                    lastAmount = BigDecimal.ZERO;
                    amountEdit.setText("");
                    UiHelper.showToast("请先输入产品数量。");
                    break;
                } else {
                    BigDecimal amount = ValueHelper.parseChangedDecimal(amountEdit);
                    // A zero amount is allowed only when the sale type ratio is zero. Otherwise
                    // the field is restored from lastAmount.
                    if (saleType.price.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
                        amountEdit.setText(UiHelper.formatAmount(lastAmount));
                        UiHelper.showToast("金额不能为0。");
                        break;
                    }

                    // The second test uses the text in the quantity fields, converted to base
                    // units as in updateAmount.
                    quantity = ValueHelper.parseChangedDecimal(boxQuantityEdit).multiply(saleConfig.conversionRate);
                    BigDecimal middleQty = ValueHelper.decimalOf(middleQuantityEdit);
                    BigDecimal largeQty = ValueHelper.decimalOf(largeQuantityEdit);
                    quantity = quantity.add(middleQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), saleConfig.midUnitRatio, ""))))
                            .add(largeQty);
                    if (quantity.compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("请先输入产品数量。");
                        break;
                    }
                    // Unit price is the amount divided by base units to 8 places. Example: 100
                    // over 33 units gives 3.03030303. updateAmount is not called, so the typed
                    // total stays as entered.
                    BigDecimal amountPerUnit = amount.divide(quantity, 8, RoundingMode.HALF_UP);
                    applyUnitPrice(amountPerUnit, 0);

                    priceInfo.priceValue = amountPerUnit;
                    priceInfo.priceType = 7;
                    showPriceText(priceInfo);
                    lastAmount = amount;
                    refreshRow();
                    break;
                }
        }

    }

    public final void updateEnabledStates() {
        // Mode 0 enables all three fields. Example: with inputLocked and only the middle field
        // above zero, resolveEditMode returns 2 and only the middle field stays editable.
        boxQuantityEdit.setEnabled(this.editMode == 1 || this.editMode == 0);
        middleQuantityEdit.setEnabled(this.editMode == 2 || this.editMode == 0);
        largeQuantityEdit.setEnabled(this.editMode == 3 || this.editMode == 0);
    }

    public final int currentTotalUnits() {
        BigDecimal boxVal = ConvertUtils.toDecimal(boxQuantityEdit.getText());
        BigDecimal middleVal = ConvertUtils.toDecimal(middleQuantityEdit.getText());
        BigDecimal largeVal = ConvertUtils.toDecimal(largeQuantityEdit.getText());
        BigDecimal boxBase = boxVal.multiply(this.saleConfig.conversionRate);
        // Passes the middle count, its ratio, the box count already in base units and the large
        // count to the helper, which returns the total as an int.
        return ValueHelper.sumDecimalsToInt(middleVal, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, "")), boxBase, largeVal);
    }

    /**
     * Same as currentTotalUnits, but for given counts instead of the field text, so a click
     * handler can test a value before writing it.
     */
    public final int calcTotalUnits(BigDecimal boxVal, BigDecimal middleVal, BigDecimal largeVal) {
        BigDecimal boxBase = boxVal.multiply(this.saleConfig.conversionRate);
        return ValueHelper.sumDecimalsToInt(middleVal, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.saleConfig.midUnitRatio, "")), boxBase, largeVal);
    }

    public final void clearRow(Row row) {
        // A null row is ignored. Otherwise fields are reset to blank or zero defaults and "rowid"
        // to "0".
        if (row == null) return;

        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("jf")] = "0.00";
        row.values[row.table.getFieldIndex("ProduceDate")] = "2000-01-01";
        row.values[row.table.getFieldIndex("bz")] = "";
        row.values[row.table.getFieldIndex("xsdwlx")] = "";
    }

    public final void refreshQuantityViews() {
        String largeText = "";
        String middleText = "";
        String boxText = "";

        // Quantities are shown only for units with a configured name. An empty field shows "0",
        // and an unnamed unit stays blank.
        if (!this.saleConfig.bigUnitName.isEmpty()) {
            boxText = ValueHelper.textOf(this.boxQuantityEdit);
            if (boxText.isEmpty()) boxText = "0";
        }
        if (!this.saleConfig.midUnitName.isEmpty()) {
            middleText = ValueHelper.textOf(this.middleQuantityEdit);
            if (middleText.isEmpty()) middleText = "0";
        }
        if (!this.saleConfig.smallUnit.isEmpty()) {
            largeText = ValueHelper.textOf(this.largeQuantityEdit);
            if (largeText.isEmpty()) largeText = "0";
        }
        // Both quantity views get the same texts, so the collapsed summary matches the detail
        // panel.
        this.quantityView.bigQuantityText.setText(boxText);
        this.quantityView.middleQuantityText.setText(middleText);
        this.quantityView.smallQuantityText.setText(largeText);

        this.summaryQuantityView.bigQuantityText.setText(boxText);
        this.summaryQuantityView.middleQuantityText.setText(middleText);
        this.summaryQuantityView.smallQuantityText.setText(largeText);
        this.amountText.setText(ValueHelper.isEmpty(this.amountEdit) ? "0元" : ValueHelper.appendText(this.amountEdit, new StringBuilder(), "元"));
    }

    public final int resolveEditMode() {
        int mode = 0;
        // Without inputLocked the mode is always 0. With it, the first field above zero in box,
        // middle, large order decides the mode.
        if (this.inputLocked) {
            if (ValueHelper.doubleOf(this.boxQuantityEdit) > 0) {
                mode = 1;
            } else if (ValueHelper.doubleOf(this.middleQuantityEdit) > 0) {
                mode = 2;
            } else if (ValueHelper.intOf(this.largeQuantityEdit) > 0) {
                mode = 3;
            }
        }
        return mode;
    }

    public final void refreshRow() {
        BigDecimal boxQty = ConvertUtils.toDecimal(this.boxQuantityEdit.getText());
        BigDecimal middleQty = ConvertUtils.toDecimal(this.middleQuantityEdit.getText());
        BigDecimal largeQty = ConvertUtils.toDecimal(this.largeQuantityEdit.getText());
        boolean allZero = boxQty.compareTo(BigDecimal.ZERO) == 0 && middleQty.compareTo(BigDecimal.ZERO) == 0 && largeQty.compareTo(BigDecimal.ZERO) == 0;

        if (this.editingRow != null) {
            // When every quantity is zero, the edited row's "rowid" becomes "0".
            if (allZero) {
                this.editingRow.values[editingRow.table.getFieldIndex("rowid")] = "0";
                // Rows created here carry "RowIndex" rowIndex + 1, so an emptied row of this
                // fragment is cleared, handed to the adapter and forgotten. Any other emptied row
                // falls through and is still written with zero quantities.
                if (((Integer) this.editingRow.getExtra("RowIndex")) > rowIndex) {
                    Row requeryRow = editingRow;
                    this.clearRow(requeryRow);
                    this.clearRow(null);
                    adapter.applyBoth(requeryRow, null);
                    this.editingRow = null;
                    return;
                }
            }
            this.updateRow(this.editingRow);
            return;
        }
        // With no row yet and no quantity, nothing is created.
        if (allZero) {//无数量
            return;
        }
        // First nonzero quantity: the template is copied and tagged with "RowIndex", "type" and
        // the warehouse id as "ckid". The copy becomes editingRow for later edits.
        Row clone = this.templateRow.table.copyRow(this.templateRow);
        clone.extras.put("RowIndex", this.rowIndex + 1);
        clone.extras.put("type", this.typeCode);
        clone.extras.put("ckid", this.cashierId.warehouseId.toString());
        this.updateRow(clone);
        editingRow = clone;
    }
}
