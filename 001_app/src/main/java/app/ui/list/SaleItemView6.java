/*
 * Backs one editable sale line in a list, with quantities in up to three units (big, mid, small)
 * kept in step with a bound Row. bindItem records the row and, unless the list is scrolling, calls
 * bindRow; bindRow reads unit names, conversion rates, price and stock from the row, fills the
 * views and posts work to uiHandler. Quantity edits come from the focus callbacks or the plus and
 * minus buttons in onClick7. They are checked by validateQuantities, then commitQuantities writes
 * totals, amount and points to the row and creates, saves or removes the linked "editrow" through
 * the data-row change listener. uiHandler runs on the main looper and re-queries the price after a
 * sale-type change, then recomputes the amount.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.sale.fragment2.SaleItemEditor;
import app.sales.SalesDetail;
import app.sales.CustomerStock;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.customer.ui.ProductImageFragment2;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements DelayBindRecyclerView.LazyItem so the heavy bind can be deferred: isLoaded reports
 * rowCommitted and load runs bindRow later. Two row references are kept. currentRow5 is the row
 * last handed to bindItem. currentRow is the row being edited, and it is set to null while views
 * are refilled so that the focus callbacks, which return early on null, do not commit half-bound
 * values.
 */
public class SaleItemView6 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    public TextView stockLabelView;
    public TextView comTypeNameView;
    /**
     * Acts only on ACTION_UP: it hides the system soft keyboard, shows the activity's own input
     * panel and focuses the touched field. Returning true there keeps the view's default release
     * handling from running, while returning false for DOWN and MOVE leaves those events to the
     * view.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (view, event) -> {
        if (event.getAction() != MotionEvent.ACTION_UP) {
            return false;
        }
        feedback.hideSoftKeyboard();
        feedback.showInputPanel();
        view.requestFocus();
        return true;
    };
    public TextView produceDateView;
    public TextView messageView;
    public TextView unitSelectView;
    public TextView bigUnitNameView;
    public TextView midUnitNameView;
    public TextView smallUnitNameView;
    public LinearLayout bigUnitLayout;
    public LinearLayout conversionLayout;
    public LinearLayout smallUnitLayout;
    public EditText bigQuantityInput;
    public Button increaseBigButton;
    public Button decreaseBigButton;
    public EditText midQuantityInput;
    public Button increaseMidButton;
    public Button decreaseMidButton;
    public EditText smallQuantityInput;
    public Button increaseSmallButton;
    public Button decreaseSmallButton;
    public EditText convertedQuantityInput;
    public EditText amountInput;
    public TextView lastPriceView;
    public ImageView promotionImageView;
    public ImageView productImageView;
    public TextView productNameView;
    public TextView salesHintView;
    public TextView rowNumberView;
    public TextView remarkView;
    public TextView errorView;

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Parses the three inputs and runs the full validation, so it may show toasts or the inline
     * error as a side effect. The small field is read from its raw text with
     * ConvertUtils.toBigDecimalOrZero, unlike the other two.
     */
    public boolean hasValidInput() {
        return validateQuantities(ValueHelper.parseEditDecimal(bigQuantityInput), ValueHelper.parseEditDecimal(midQuantityInput), ConvertUtils.toBigDecimalOrZero((Object) smallQuantityInput.getText().toString()));
    }

    /**
     * Builds the concrete item view and inflates its children by calling onFinishInflate directly.
     * The context must be a MainActivity, or the cast throws ClassCastException. The three
     * quantity fields join that activity's numeric keypad focus list, and feedback is assigned
     * before touchListener is attached, since the listener calls into it.
     */
    public static SaleItemView6 create(Context context) {
        PreviewEditItemView productListItem = new PreviewEditItemView(context, null, R.attr.list_item_upload_data);
        productListItem.onFinishInflate();
        //加入到数字键盘控制焦点列表中
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(productListItem.bigQuantityInput);
        activity.attachInputField(productListItem.smallQuantityInput);
        activity.attachInputField(productListItem.midQuantityInput);

        productListItem.feedback = activity;
        //输入框的触摸处理
        productListItem.convertedQuantityInput.setOnTouchListener(productListItem.touchListener);
        productListItem.amountInput.setOnTouchListener(productListItem.touchListener);
        productListItem.bigQuantityInput.setOnTouchListener(productListItem.touchListener);
        productListItem.midQuantityInput.setOnTouchListener(productListItem.touchListener);
        productListItem.smallQuantityInput.setOnTouchListener(productListItem.touchListener);

        return productListItem;
    }

    public SaleItemView6(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * While the mid field still has focus and the inputs fail validation, the field loses focus
     * and its text reverts to midQuantity, the last committed value, so nothing reaches the row.
     * Otherwise priceLevel is recomputed from whichever field is non-zero and the enabled state
     * follows. The row is committed only while the mid field holds focus.
     */
    public void onMidFocusLost() {
        if (this.currentRow == null)
            return;

        if (midQuantityInput.hasFocus() && !hasValidInput()) {
            midQuantityInput.clearFocus();
            midQuantityInput.setText(formatDecimal(midQuantity));
            return;
        }
        this.priceLevel = getSaleUnitType();
        updateInputEnabled();

        if (midQuantityInput.hasFocus()) {
            this.commitQuantities();
        }
    }

    /**
     * Same flow as onMidFocusLost, for the big field. A failed check restores bigQuantity, which
     * was last set by commitQuantities or bindQuantities.
     */
    public void onBigFocusLost() {
        if (this.currentRow == null) {
            return;
        }
        if (bigQuantityInput.hasFocus() && !hasValidInput()) {
            bigQuantityInput.clearFocus();
            bigQuantityInput.setText(formatDecimal(bigQuantity));
            return;
        }

        this.priceLevel = getSaleUnitType();
        updateInputEnabled();

        if (bigQuantityInput.hasFocus())
            this.commitQuantities();
    }


    /**
     * Same flow as onMidFocusLost, for the small field, reverting to smallQuantity on failure.
     */
    public void onSmallFocusLost() {
        if (this.currentRow == null) {
            return;
        }

        if (smallQuantityInput.hasFocus() && !hasValidInput()) {
            smallQuantityInput.clearFocus();
            smallQuantityInput.setText(formatDecimal(smallQuantity));
            return;
        }

        this.priceLevel = getSaleUnitType();
        updateInputEnabled();

        if (smallQuantityInput.hasFocus())
            this.commitQuantities();
    }

    /**
     * priceLevel 0 enables all three fields, while 1, 2 or 3 leaves only the big, mid or small
     * field editable. Example: after 2 is typed in big, getSaleUnitType returns 1, so mid and
     * small stay disabled until big is back to zero.
     */
    public final void updateInputEnabled() {
        this.bigQuantityInput.setEnabled(this.priceLevel == 1 || this.priceLevel == 0);
        this.midQuantityInput.setEnabled(this.priceLevel == 2 || this.priceLevel == 0);
        this.smallQuantityInput.setEnabled(this.priceLevel == 3 || this.priceLevel == 0);

    }

    /**
     * Returns at once when the error line is already gone; otherwise it hides the line and clears
     * both its error marker and its text.
     */
    public final void hideError() {
        if (errorView.getVisibility() == View.GONE)
            return;
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    /**
     * A non-null empty message makes TextView.setError show its error icon without popup text; the
     * prompt itself goes into the visible text.
     */
    public final void showError(String prompt) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setError("");
        errorView.setText(prompt);
    }


    //校验输入的数量，失败时给出提示
    public boolean validateQuantities(BigDecimal d, BigDecimal m, BigDecimal s) {
        // Later totals are held as int values, so any quantity above Integer.MAX_VALUE is rejected
        // with a toast before other checks run.
        if (d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                m.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                s.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return false;
        }
        if (d.compareTo(BigDecimal.ZERO) > 0) {
            // This rejects a converted value that is not a whole number of small units. With
            // smallConvertRate 12 and d = 1, the product is 12 and the check passes.
            if (NumberUtils.toDouble(d.multiply(smallConvertRate)) > 0) {
                UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }

        // bigConvertRate is the mid-to-small factor in every total here (m × bigConvertRate), so a
        // positive mid quantity with a zero rate is refused outright.
        if (m.compareTo(BigDecimal.ZERO) > 0) {
            if (bigConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                return false;
            }
            if (NumberUtils.toDouble(m.multiply(bigConvertRate)) > 0) {
                UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }

        // A zero price blocks only saleType 1201; other sale types pass this check with a zero
        // price.
        if (this.price.compareTo(BigDecimal.ZERO) == 0 && this.saleType == 1201) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }

        // When spsx is 0, the total in small units must be in stock for this stock id, product and
        // produce date. Example: d = 1, m = 0, s = 3 with smallConvertRate 12 checks 15 units. A
        // shortfall uses the inline error line rather than a toast.
        if (this.spsx == 0) {
            if (hasStockOnDate(
                    stockId,
                    this.getProduct().getDisplayId(),
                    DateUtils.parseDate(this.produceDate),
                    ValueHelper.sumDecimalsToInt(m, bigConvertRate, d.multiply(smallConvertRate), s)) == false) {
                showError("库存不足！");
                return false;
            }
        }


        // availableQuantity first collects the quantity already claimed against the same source.
        // In a paused session that is this row's quantity, but only when its dhcbid equals dhcbId.
        // When fhlx is 1 it is the sum over sale-table rows sharing zcpid and saleType with fhlx
        // 1. Otherwise it is this row's quantity alone.
        int availableQuantity = 0;
        int inputSmallQuantity = ValueHelper.sumDecimalsToInt(m, this.bigConvertRate, d.multiply(smallConvertRate), s);
        if (UserSession.isPaused) {
            if (ValueHelper.fieldEqualsUuid(this.currentRow.table, "dhcbid", this.currentRow, this.dhcbId))
                availableQuantity = this.currentRow.getInt(this.currentRow.table.getFieldIndex("quantity"));
        } else if (currentRow5.getInt(currentRow5.table.getFieldIndex("fhlx")) == 1) {
            for (Row row : getSaleTable().rows) {
                if (ValueHelper.fieldEqualsUuid(currentRow5.table, "zcpid", currentRow5, row.getUuid(row.table.getFieldIndex("zcpid")))) {
                    if (row.getInt(row.table.getFieldIndex("saleType")) == currentRow5.getInt(currentRow5.table.getFieldIndex("saleType"))) {
                        if (row.getInt(row.table.getFieldIndex("fhlx")) == 1)
                            availableQuantity = ValueHelper.readFieldPlus(row.table, "quantity", row, availableQuantity);
                    }
                }
            }
        } else {
            availableQuantity = this.currentRow.getInt(this.currentRow.table.getFieldIndex("quantity"));
        }
        // Swapping the row's stored quantity for the new input gives the would-be total after this
        // edit. Example on the last path: stored 10 gives 10 − 10 + 15 = 15 for a new input of 15,
        // and that is compared with the remaining limit.
        availableQuantity -= currentRow.getInt(currentRow.table.getFieldIndex("quantity"));
        availableQuantity += inputSmallQuantity;

        boolean isSuccessful = false;

        // A paused session limits by the SalesDetail remainQty found for dhcbId. Otherwise the
        // limit is the CustomerStock quantity matched by customer, product, zcpid and saleType,
        // and a missing stock record counts as not enough.
        if (UserSession.isPaused) {
            SalesDetail salesDetail = SalesDetail.findById(this.dhcbId);

            if (salesDetail.remainQty < availableQuantity) {
                showError("订货剩余不足！");
            } else {
                isSuccessful = true;
            }
        } else {
            CustomerStock stock = CustomerStock.findByCustomerProductType(
                    this.getKhda().id,
                    this.getProduct().getDisplayId(),
                    this.currentRow.getUuid(this.currentRow.table.getFieldIndex("zcpid")),
                    this.saleType);

            if (stock == null || stock.quantity < availableQuantity) {
                showError("订货剩余不足！");
            } else {
                isSuccessful = true;
            }
        }

        // The error line is cleared only on success; each failing branch above has already
        // replaced its text.
        if (isSuccessful) {
            hideError();
        }

        return isSuccessful;
    }

    /**
     * Returns 1, 2 or 3 for the first non-zero field, checked in big, mid, small order. It returns
     * 0 when all are zero or when enabled is false, so a disabled item leaves every field editable
     * through updateInputEnabled.
     */
    private int getSaleUnitType() {
        int result = 0;
        if (enabled) {
            if (ValueHelper.parseEditDouble(bigQuantityInput) > 0)
                result = 1;
            else if (ValueHelper.parseEditDouble(midQuantityInput) > 0)
                result = 2;
            else if (ValueHelper.parseEditIntValue(smallQuantityInput) > 0)
                result = 3;
        }
        return result;
    }

    /**
     * Opens the product gallery with a SaleItemEditor for currentRow5. The editor serves as both
     * the gallery's sales fragment and its image listener. It reads the RowIndex extra that
     * bindItem stores, so bindItem must have run for currentRow5 first. The getXslxTable calls
     * here only fill the cached xslxTable.
     */
    public void openDetailDialog() {

        ProductImageFragment2 galleryDialog = ProductImageFragment2.newInstance();

        galleryDialog.product = this.getProduct();
        this.getXslxTable();
        galleryDialog.dataManager = this.getKhda();

        SaleItemEditor orderListFragment = SaleItemEditor.newInstance20(
                this.feedback,
                this.getProductOperator()
        );

        orderListFragment.product = this.getProduct();
        orderListFragment.warehouse = this.getKhda();
        this.getXslxTable();
        orderListFragment.sourceRecord = this.currentRow5;
        orderListFragment.customerId = this.currentRow5.getUuid(this.currentRow5.table.getFieldIndex("dhcbid"));
        orderListFragment.rowIndex = (Integer) orderListFragment.sourceRecord.getExtra("RowIndex");
        // A WeakReference does not keep this list item reachable, so the editor's back-link does
        // not hold a recycled view in memory.
        orderListFragment.saleTableRef = new WeakReference<>(this);
        orderListFragment.consignmentType = this.consignmentType;
        orderListFragment.callback = this.onAddNewRowListener;

        galleryDialog.salesFragment = orderListFragment;
        galleryDialog.imageListener = orderListFragment;
        this.feedback.
                pushFragment(galleryDialog, false);

    }

    /**
     * Lists the big unit first. When big and small names differ, it adds the mid unit if its name
     * is non-empty, then the small unit, giving one, two or three entries, each prefixed "元/".
     */
    public void showUnitPicker() {
        final List<String> unitNames = new ArrayList<>();

        ValueHelper.appendToList(
                ValueHelper.
                        newBuilder("元/"),
                this.bigUnitName,
                unitNames);

        if (!this.bigUnitName.equals(this.smallUnitName)) {
            if (!this.midUnitName.isEmpty()) {
                ValueHelper.appendToList(
                        ValueHelper.
                                newBuilder("元/"),
                        this.midUnitName,
                        unitNames);
            }

            ValueHelper.appendToList(
                    ValueHelper.
                            newBuilder("元/"),
                    this.smallUnitName,
                    unitNames);
        }

        // Index 0 is priced per big unit as price × smallConvertRate; index 1 uses price ×
        // bigConvertRate only when three entries exist; any other index shows the plain
        // per-small-unit price. Example: price 2.5 with smallConvertRate 12 gives 30 for the big
        // entry before two-place formatting.
        final List<String> captions = new ArrayList<>();
        for (int i = 0; i < unitNames.size(); i++) {
            String priceText;
            if (i == 0) {
                priceText =
                        formatScale(
                                this
                                        .price
                                        .multiply(this.smallConvertRate),
                                2,
                                "0"
                        );
            } else if (i == 1 && unitNames.size() == 3) {
                priceText = formatScale(
                        this
                                .price
                                .multiply(this.bigConvertRate),
                        2,
                        "0"
                );
            } else {
                priceText = formatDecimalWithDefault(this.price, "0");
            }

            captions.add(
                    ValueHelper.
                            newBuilder(priceText)
                            .append(unitNames.get(i))
                            .toString()
            );
        }

        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(
                        getContext(),
                        R.layout.simple_spinner_item2,
                        captions
                );

        final Context context = getContext();
        // The picked index becomes unitMode and goes to multiplyAmount, so its meaning (0 big, 1
        // mid or small, 2 small) must match bindRow's choice. Picking the unit already shown does
        // nothing.
        final DialogInterface.OnClickListener listener = (dialog, which) -> {
            CharSequence old = unitSelectView.getText();

            if (!old.toString().equals(unitNames.get(which))) {
                String newValue = unitNames.get(which);
                boolean revertFocus = false;
                // 切换单位的时候，不改变原有数量，仅仅变更价格
                // 单价输入框有焦点时先移开，设置完后再还回去
                if (convertedQuantityInput.hasFocus()) {
                    amountInput.requestFocus();
                    revertFocus = true;
                }

                convertedQuantityInput
                        .setText(
                                multiplyAmount(
                                        this.price,
                                        which,
                                        this.smallConvertRate,
                                        this.bigConvertRate)
                        );
                if (revertFocus) {
                    convertedQuantityInput.requestFocus();
                }
                unitSelectView.setText(newValue);

                this.unitMode = which;
            }
        };

        // Cancelling simply closes the list: the cancel listener is cleared and only a tap on an
        // entry reaches the click listener.
        ListDialog dialog = new ListDialog(context);
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.onItemClickListener = listener;
        dialog.adapter = adapter;
        dialog.show();
    }


    /**
     * Index of the unit the price box shows: 0 for big, 1 for mid when a mid unit exists and for
     * small otherwise, 2 for small when a mid unit exists. It is set by bindRow and showUnitPicker
     * and read by message 5.
     */
    public int unitMode = 0;
    public int saleType = 0;

    /**
     * bigConvertRate holds zjhsbl (mid to small) and smallConvertRate holds ProductConvertRate
     * (big to small). A total in small units is big × smallConvertRate + mid × bigConvertRate +
     * small. Example: 1 big, 2 mid and 3 small with rates 24 and 6 give 24 + 12 + 3 = 39.
     */
    public BigDecimal bigConvertRate = BigDecimal.ZERO;
    public BigDecimal smallConvertRate = BigDecimal.ZERO;

    /**
     * Last committed or bound quantities. The focus callbacks revert to them on failed input, and
     * the minus buttons return early when the matching one is zero.
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;
    public BigDecimal midQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;


    /**
     * Recomputes the line from the three inputs and pushes it into the row and the sale table,
     * then broadcasts the update. Amount is price × total small units, rounded half-up to two
     * places. Example: price 2.5 and a total of 39 give 97.50.
     */
    public final boolean commitQuantities() {
        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityInput);
        BigDecimal midQuantity = ValueHelper.parseTrimmedDecimal(midQuantityInput);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityInput);

        BigDecimal quantity = ValueHelper.sumDecimalProduct(
                midQuantity,
                this.bigConvertRate,
                bigQuantity.multiply(this.smallConvertRate),
                smallQuantity
        );

        BigDecimal saleAmount = this.price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        this.bigQuantity = bigQuantity;
        this.midQuantity = midQuantity;
        this.smallQuantity = smallQuantity;

        // The price field is rewritten only when it differs from the current price, and it is
        // stored as a plain string to avoid exponent notation.
        if (ValueHelper.compareFieldDecimal(this.currentRow.table, "price", this.currentRow, -1, this.price) != 0) {
            this.currentRow.values[this.currentRow.table.getFieldIndex("price")] = this.price.toPlainString();
        }

        this.amountInput.setText(formatDecimal(saleAmount));
        this.currentRow.setDecimal("quantity", quantity);
        this.currentRow.setDouble("Amount", saleAmount.doubleValue());
        this.currentRow.setDecimal("DSL", this.bigQuantity);
        this.currentRow.setDecimal("ZSL", this.midQuantity);
        this.currentRow.setDecimal("XSL", this.smallQuantity);
        // priceLevel records which unit field drove this entry, so a later bind can restore the
        // same enabled state.
        this.currentRow.setInt("XSDWLX", priceLevel);
        // 积分 = 数量 * 数量积分系数 + 金额 * 金额积分系数
        this.currentRow.values[this.currentRow.table.getFieldIndex("JF")] = (!UserSession.isInDateRange() || this.price.compareTo(BigDecimal.ZERO) == 0 ?
                BigDecimal.ZERO :
                NumberUtils.round2(
                        ValueHelper.multiplyFieldDecimal(this.currentRow.table, "sljfxs", this.currentRow, -1, quantity)
                                .add(ValueHelper.multiplyFieldDecimal(this.currentRow.table, "jejfxs", this.currentRow, -1, saleAmount))
                )).toPlainString();

        Table orderTable = this.getSaleTable();
        if (orderTable != null) {
            // With a linked editrow, the product fields are copied across first. A quantity of
            // zero or less then resets rowid to "0", removes editrow from the sale table, drops
            // the link and reports onUpdate. A positive quantity reports onSave.
            if (this.currentRow.getExtra("editrow") != null) {
                Row editrow = (Row) this.currentRow.getExtra("editrow");
                SaleItemView2.copyProductFields(this.currentRow, editrow);
                if (this.currentRow.getInt(this.currentRow.table.getFieldIndex("quantity")) <= 0) {
                    this.currentRow.values[this.currentRow.table.getFieldIndex("rowid")] = "0";
                    orderTable.rows.remove(editrow);
                    this.currentRow.extras.put("editrow", null);

                    this.getDataRowChangeListener().onUpdate(
                            buildSaleRecord(
                                    editrow,
                                    this.getKhda(),
                                    this.consignmentType
                            )
                    );
                } else {
                    this.getDataRowChangeListener().onSave(
                            buildSaleRecord(
                                    editrow,
                                    this.getKhda(),
                                    this.consignmentType
                            )
                    );
                }
            } else {
                // With no linked editrow and gwcShow false, a new sale-table row is made unless
                // the table already holds AppConfig.getRowLimit() rows.
                if (!gwcShow) {
                    Table saleTable = this.getSaleTable();
                    if (saleTable != null) {
                        int rowLimit = AppConfig.getRowLimit();
                        if (saleTable.getRowCount() >= rowLimit) {
                            ValueHelper.showConcatToast("单据明细最大允许", rowLimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                            // currentRow is set to null before the fields are cleared so that the
                            // focus callbacks, which return on null, do not commit the blank
                            // values. bindRow then sets it back to row and redraws the emptied
                            // line with saleType 1201.
                            Row row = this.currentRow;

                            this.currentRow = null;

                            // 超出上限时清空本行的输入
                            row.setInt("saleType", 1201);
                            row.values[row.table.getFieldIndex("DSL")] = "";
                            row.values[row.table.getFieldIndex("ZSL")] = "";
                            row.values[row.table.getFieldIndex("XSL")] = "";
                            row.values[row.table.getFieldIndex("RowId")] = "0";
                            row.values[row.table.getFieldIndex("quantity")] = "";
                            row.values[row.table.getFieldIndex("Amount")] = "";

                            amountInput.setText("");
                            convertedQuantityInput.setText("");

                            bigQuantityInput.setText("");
                            smallQuantityInput.setText("");
                            midQuantityInput.setText("");

                            this.bindRow(row, this.rowIndex);

                            // bindRow left the fields enabled according to the row's stored
                            // xsdwlx, so they are explicitly re-enabled here after focus is
                            // dropped.
                            bigQuantityInput.clearFocus();
                            midQuantityInput.clearFocus();
                            smallQuantityInput.clearFocus();

                            bigQuantityInput.setEnabled(true);
                            smallQuantityInput.setEnabled(true);
                            midQuantityInput.setEnabled(true);
                        } else {
                            // ValueHelper.addAndStoreField with step 1 yields the next rowid for
                            // newrow, and that id is mirrored onto currentRow.
                            Row newrow = saleTable.newRow();

                            int id = ValueHelper.addAndStoreField(
                                    saleTable,
                                    "rowid",
                                    1,
                                    newrow,
                                    "rowid"
                            );

                            this.currentRow.setInt("rowid", id);
                            this.currentRow.setInt("ConsignmentType", this.consignmentType);
                            this.currentRow.values[this.currentRow.table.getFieldIndex("XSLX")] = "2";
                            this.currentRow.setInt("isNew", 1);
                            // Linking newrow as editrow before the copy means the next commit on
                            // this line takes the editrow branch instead of adding another row.
                            this.currentRow.extras.put("editrow", newrow);
                            SaleItemView2.copyProductFields(this.currentRow, newrow);

                            saleTable.addRow(newrow);


                            this.getDataRowChangeListener()
                                    .onDelete(
                                            buildSaleRecord(
                                                    newrow,
                                                    this.getKhda(),
                                                    this.consignmentType
                                            )
                                    );
                        }
                    }
                } else {
                    // With gwcShow true, a row from orderTable.newRow() is linked as editrow,
                    // given the next rowid, filled and reported through onSave. There is no
                    // row-limit check and no addRow call in this branch.
                    Row editrow = orderTable.newRow();
                    int id = ValueHelper.addAndStoreField(
                            orderTable,
                            "rowid",
                            1,
                            editrow,
                            "rowid"
                    );

                    this.currentRow.setInt("rowid", id);
                    this.currentRow.extras.put("editrow", editrow);

                    SaleItemView2.copyProductFields(this.currentRow, editrow);

                    this.getDataRowChangeListener()
                            .onSave(
                                    buildSaleRecord(
                                            editrow,
                                            this.getKhda(),
                                            this.consignmentType
                                    )
                            );
                }
            }
        }

        // Both steps run after every commit, including the row-limit case, where currentRow was
        // restored by bindRow.
        sendUpdateBroadcast();

        highlightStock(rowNumberView, this.currentRow);

        return true;
    }

    /**
     * Fills every view from row and sets the fields the rest of the class relies on: product,
     * rates, unit names, price, saleType and priceLevel. currentRow stays null until late in the
     * method so that text changes made here trigger no commits. After that it queues the
     * sale-type, stock-text and image work and may start a background search of the cart.
     */
    public final void bindRow(Row row, int i) {
        this.currentRow = null;
        this.product = new ProductInfo(row.getUuid(row.table.getFieldIndex("productId")));
        if (this.product.pendingReview) {
            promotionImageView.setVisibility(View.VISIBLE);
        } else {
            promotionImageView.setVisibility(View.GONE);

        }

        this.dhcbId = row.getUuid(row.table.getFieldIndex("dhcbid"));
        this.spsx = row.getInt(row.table.getFieldIndex("spsx"));
        this.produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        this.bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        this.midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        this.smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        this.bigConvertRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        smallConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        saleType = row.getInt(row.table.getFieldIndex("saleType"));
        unitType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        priceLevel = row.getInt(row.table.getFieldIndex("xsdwlx"));
        this.price = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        int stock = row.getInt(row.table.getFieldIndex("XSQuantity"));

        // An XSQuantity of 0 is treated as not yet loaded. The value comes from exchange-history
        // "sl" in a paused session and from CustomerStock otherwise, and it is written back so
        // later binds skip the query. If nothing is found, it stays 0 and is queried again on the
        // next bind.
        if (stock == 0) {
            // 收集库存
            if (UserSession.isPaused) {
                Row salesItemRecord = SalesQueries.loadExchangeHistoryRow(row.getUuid(row.table.getFieldIndex("dhcbid")));
                stock = (salesItemRecord == null ? 0 : salesItemRecord.getInt(salesItemRecord.table.getFieldIndex("sl")));
            } else {
                CustomerStock customerStock = CustomerStock.findById(row.getUuid(row.table.getFieldIndex("dhcbid")));

                if (customerStock != null) {
                    stock = customerStock.quantity;
                }
            }

            row.setInt("XSQuantity", stock);
        }


        // deliveryType 2202 appends "(主)" and 2203 appends "(子)" to the shown name; other types
        // show the name unchanged.
        String productNameText = this
                .productName;
        if (this.getProduct().deliveryType == 2202) {
            productNameText = ValueHelper.newBuilder(productNameText).append("(主)").toString();
        } else if (this.getProduct().deliveryType == 2203) {
            productNameText = ValueHelper.newBuilder(productNameText).append("(子)").toString();
        }

        final String fullText = ValueHelper
                .newBuilderPair(
                        productNameText, // 产品名称
                        " ")
                .append(this.productModel) // 规格型号
                .append(" 剩余")// 剩余库存
                .append(
                        SalesQueries.formatLongQuantityThreeUnits(
                                row.getInt(row.table.getFieldIndex("XSQuantity")),
                                this.smallConvertRate.intValue(),
                                this.bigUnitName,
                                this.smallUnitName,
                                this.bigConvertRate.intValue(),
                                this.midUnitName
                        )
                )
                .toString();

        // 规格型号结束的位置，之后是剩余库存
        int familliarEnd = this.productModel.length() + productNameText.length() + 1;

        // Example: name "Tea" (3) and model "500g" (4) give familliarEnd 8. The span [3, 8)
        // covering " 500g" takes the grey tone, and from 8 to the end the stock text is blue at
        // 80% size.
        SpannableString spannablePrice = new SpannableString(fullText);
        ForegroundColorSpan span = new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));

        ForegroundColorSpan priceSpan = new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.blue_main));

        spannablePrice.setSpan(span, productNameText.length(), familliarEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannablePrice.setSpan(priceSpan, familliarEnd, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        RelativeSizeSpan sp = new RelativeSizeSpan(0.80F);
        spannablePrice.setSpan(sp, familliarEnd, fullText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        productNameView.setText(spannablePrice);
        // Only types 2201 to 2203 set a colour, so for other types a recycled view keeps whatever
        // colour it last had.
        if (this.getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (this.getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (this.getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }


        // The last sale price is queried once per row and cached in the "jylsj" extra, which
        // bindItem shows on later binds, or "--" before the first full bind. A price of zero or
        // less goes to the formatter as null.
        Object jyj = row.getExtra("jylsj");

        if (jyj == null) {
            final BigDecimal lastPrice = SalesQueries.getLastSalePrice(
                    this.getKhda().id,
                    this.getProduct().productId,
                    row.getUuid(row.table.getFieldIndex("BrandId"))
            );


            String lastPriceString = SalesQueries.formatAmountPerPackage(
                    lastPrice.compareTo(BigDecimal.ZERO) <= 0 ? null : lastPrice,
                    row.getInt(row.table.getFieldIndex("ProductConvertRate")),
                    row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                    row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
            );
            this.lastPriceView.setText(lastPriceString);

            row.extras.put("jylsj", lastPriceString);
        }

        // The remark shows only when the table has a djbz column and the value is non-empty.
        // Visibility is changed only when it differs, so rebinding does not request a layout
        // needlessly.
        if (row.table.fieldNames.contains("djbz")) {

            String remark = row.getString(row.table.getFieldIndex("djbz"));
            if (remark.equals("")) {
                if (this.remarkView.getVisibility() == View.VISIBLE) {
                    this.remarkView.setVisibility(View.GONE);
                }
            } else {
                this.remarkView.setText(remark);
                if (this.remarkView.getVisibility() == View.GONE) {
                    this.remarkView.setVisibility(View.VISIBLE);
                }
            }

        } else {
            if (this.remarkView.getVisibility() == View.VISIBLE) {
                this.remarkView.setVisibility(View.GONE);
            }
        }

        // "2000-01-01" is also this class's default produceDate and is shown as blank. The text is
        // replaced only when it actually differs.
        if (this.produceDate.equals("2000-01-01")) {
            if (!produceDateView.getText().equals(""))
                produceDateView.setText("");
        } else if (!produceDateView.getText().equals(this.produceDate))
            produceDateView.setText(this.produceDate);

        String bigUnit = this.bigUnitName;
        String midUnit = this.midUnitName;
        String smallUnit = this.smallUnitName;


        this.bigUnitNameView.setText(bigUnit);
        this.midUnitNameView.setText(midUnit);
        this.smallUnitNameView.setText(smallUnit);
        // INVISIBLE keeps the big-unit row's space when big equals small. The mid row is GONE
        // unless bigConvertRate > 0 and a mid name exists.
        this.bigUnitLayout.setVisibility(
                bigUnit.equals(smallUnit) ? View.INVISIBLE : View.VISIBLE);

        this.conversionLayout.setVisibility(
                this.bigConvertRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals("") ?
                        View.VISIBLE :
                        View.GONE
        );


        // The starting unit follows mrxsdw. Value 1 with big-price sales enabled, or value 2,
        // selects big (mode 0). Value 3 with a usable mid unit selects mid (mode 1). Anything else
        // selects small, which is mode 2 when a mid unit exists and 1 otherwise.
        if (
                (this.unitType == 1 && AppConfig.isBigPriceSales())
                        || this.unitType == 2
        ) {
            ValueHelper.setViewConcat(
                    "元/",
                    bigUnit,
                    this.unitSelectView
            );
            unitMode = 0;
        } else if (this.unitType == 3 && this.bigConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midUnit)) {
            ValueHelper.setViewConcat(
                    "元/",
                    midUnit,
                    this.unitSelectView
            );

            unitMode = 1;
        } else {

            ValueHelper.setViewConcat(
                    "元/",
                    smallUnit,
                    this.unitSelectView
            );

            unitMode = this.bigConvertRate.compareTo(BigDecimal.ZERO) > 0 && !midUnit.equals("") ?
                    2 : 1;
        }
        // Runs while currentRow is still null, so setting the three texts cannot reach
        // commitQuantities.
        this.bindQuantities(row);

        // A rowid of 0 marks a line not yet saved. It picks up the current stock id, and dyyscrq
        // is given the produce date.
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {

            row.setUuid("ckckid", this.stockId);

            final Object produceDate = row.getValue(row.table.getFieldIndex("producedate"));
            row.setValue(row.table.getFieldIndex("dyyscrq"), produceDate);
        }


        this.currentRow = row;
        this.rowIndex = i;

        highlightStock(rowNumberView, row);

        // setXSLX always queues message 2, which re-queries the price. For cart-backed or linked
        // rows, removeMessages(2) cancels it, the name is set directly, and message 5 only
        // recomputes from the stored price.
        if (gwcShow || row.getExtra("editrow") != null) {
            setXSLX(this.saleType);
            uiHandler.removeMessages(2);

            String comTypeName;
            ArrayList<Row> rows = (ArrayList<Row>) getXslxTable().findRows("id", saleType);
            if (rows.size() > 0) {
                Row first = rows.get(0);
                comTypeName = first.getString(first.table.getFieldIndex("mc"));
            } else {
                comTypeName = "正常销售";
            }
            setComTypeName(comTypeName);
            uiHandler.sendEmptyMessage(5);
        } else {
            setXSLX(this.saleType);
        }

        // These locals shadow the fields: bigConvertRate here holds ProductConvertRate, the field
        // smallConvertRate's source, while midConvertRate holds zjhsbl.
        UUID productId = this.getProduct().getDisplayId();
        Date produceDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
        BigDecimal bigConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        bigUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnit = row.getString(row.table.getFieldIndex("zjldw"));
        smallUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int midConvertRate = row.getInt(row.table.getFieldIndex("zjhsbl"));

        String txt = "";
        // Outside customer mode, the message shows unit labels such as "**box**bottle", or just
        // "**box" when big equals small. In customer mode it shows the stock balance: by produce
        // date when hasCompanyInfo is set, otherwise on hand. A zero balance leaves the message
        // empty, and an empty formatted result becomes "无库存".
        if (!UserSession.isCustomerMode) {
            String unitText = ValueHelper.concatStrings(
                    "**",
                    bigUnit);
            txt = !bigUnit.equals(smallUnit) ?
                    ValueHelper.concatThree(
                            unitText,
                            "**",
                            smallUnit
                    ) :
                    unitText;
        } else {
            int stockBalance;

            if (UserSession.hasCompanyInfo)
                stockBalance = SalesQueries.getStockBalance(
                        productId,
                        stockId,
                        produceDate
                );

            else
                stockBalance = SalesQueries.getStockOnHand(
                        productId,
                        stockId
                );

            if (stockBalance != 0) {
                txt = SalesQueries.formatLongQuantityThreeUnits(
                        stockBalance,
                        bigConvertRate.intValue(),
                        bigUnit,
                        smallUnit,
                        midConvertRate,
                        midUnit);
                if (txt.equals(""))
                    txt = "无库存";
            }
        }


        // Message 1 sets the text on the main thread in order after the sale-type messages queued
        // above.
        uiHandler.sendMessage(
                uiHandler.obtainMessage(1, txt)
        );


        loadProductImage(row, productImageView);


        // Cart lookup is skipped for rows already linked to an editrow or when gwcShow is set.
        if (row.getExtra("editrow") != null || gwcShow) return;
        // 在后台查找购物车中相同的明细，找到则复用
        CurrentApplication.singleThreadExecutor.execute(() -> {
                    Row item = null;
                    for (Row cartItem : shoppingCartList
                    ) {
                        if (
                                row.getUuid(row.table.getFieldIndex("productId")).equals(cartItem.getUuid(cartItem.table.getFieldIndex("productId")))
                                        &&
                                        row.getString(row.table.getFieldIndex("ProduceDate")).equals(cartItem.getString(cartItem.table.getFieldIndex("ProduceDate")))
                                        &&
                                        row.getString(row.table.getFieldIndex("dhcbid")).equals(cartItem.getString(cartItem.table.getFieldIndex("dhcbid")))
                                        &&
                                        row.getInt(row.table.getFieldIndex("saleType")) == cartItem.getInt(cartItem.table.getFieldIndex("saleType"))
                        ) {
                            item = cartItem;
                            break;
                        }
                    }
                    if (item != null) {
                        removeFromCart(item);
                        SaleItemView2.copyProductFields(item, row);
                        row.setValue(row.table.getFieldIndex("rowid"), item.getValue(item.table.getFieldIndex("rowid")));
                        row.extras.put("editrow", item);
                        uiHandler.sendEmptyMessage(8);
                    }
                }
        );

    }

    /**
     * Redraws quantities and amount from the row with currentRow detached, so the text changes
     * commit nothing, then reattaches it. The stored Amount is rounded half-up to two places; for
     * example, 97.456 shows as 97.46.
     */
    public static void refreshAmount(SaleItemView6 itemView) {
        Row row = itemView.currentRow;
        itemView.currentRow = null;

        itemView.bindQuantities(row);
        itemView.amountInput.setText(
                itemView.formatDecimal(
                        row.getDecimal(
                                row
                                        .table
                                        .getFieldIndex("Amount"),
                                -1)
                                .setScale(2, BigDecimal.ROUND_HALF_UP)
                ));

        itemView.currentRow = row;
    }

    /**
     * Loads dsl, zsl and xsl into the tracked quantities and their fields, then reapplies the
     * enabled state from the current priceLevel, which bindRow has already read from the row.
     */
    public final void bindQuantities(Row row) {
        this.bigQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        this.midQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        this.smallQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        this.bigQuantityInput.setText(formatDecimal(bigQuantity));
        this.midQuantityInput.setText(formatDecimal(midQuantity));
        this.smallQuantityInput.setText(formatDecimal(smallQuantity));

        updateInputEnabled();
    }


    /**
     * Called for each bound position. The cheap views are always filled, and the RowIndex extra is
     * stored for openDetailDialog. The full bindRow runs only when the list is not scrolling;
     * otherwise rowCommitted stays false so the list calls load later. The row number comes from
     * the row's index in its table.
     */
    @Override
    public void bindItem(int i, Row row, boolean isScrolling) {
        this.rowIndex = i;
        this.currentRow5 = row;
        row.extras.put("RowIndex", i);

        hideError();
        this.productName = this.currentRow5.getString(this.currentRow5.table.getFieldIndex("productName"));
        this.productModel = this.currentRow5.getString(this.currentRow5.table.getFieldIndex("ProductModel"));
        this.setRowNumber(this.currentRow5.table.indexOfRow(this.currentRow5));

        this.lastPriceView.setText(this.currentRow5.getExtra("jylsj") != null ? this.currentRow5.getExtra("jylsj").toString() : "--");

        this.salesHintView.setVisibility(this.currentRow5.getBoolean("lsxs") ? View.VISIBLE : View.GONE);

        if (!isScrolling) {
            this.bindRow(this.currentRow5, this.rowIndex);
            this.rowCommitted = true;
        } else {
            this.rowCommitted = false;
        }
    }

    /**
     * -1 until the first bind. xslxTable caches the sale-type list loaded by getXslxTable.
     */
    public int rowIndex = -1;
    public Table xslxTable = null;

    /**
     * Deferred half of bindItem: binds the row stored there and marks the item loaded.
     */
    @Override
    public void load() {
        this.bindRow(this.currentRow5, rowIndex);
        rowCommitted = true;
    }

    @Override
    public boolean isLoaded() {
        return rowCommitted;
    }

    /**
     * orderSaleType mirrors consignmentType.
     */
    @Override
    public void init2() {
        this.orderSaleType = this.consignmentType;
    }

    /**
     * Shows a 1-based number, so index 0 displays 1; does nothing before the row number view
     * exists.
     */
    @Override
    public void setRowNumber(int number) {

        if (rowNumberView != null)
            ValueHelper.setTextSum(
                    number,
                    1,
                    rowNumberView);
    }

    /**
     * Price per small unit. It is read from the row's Price field and replaced when message 2
     * re-queries it.
     */
    public BigDecimal price = BigDecimal.ZERO;
    public ProductInfo product = null;

    public Row currentRow5;

    /**
     * dhcbId starts as the empty GUID. produceDate "2000-01-01" is treated as no date by bindRow.
     * spsx 0 turns on the stock-on-date check in validateQuantities.
     */
    public UUID dhcbId = GuidHelper.emptyGuid();
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";
    public String productName = "";
    public String productModel = "";
    public int spsx = 0;

    /**
     * Picks which sale-type table getXslxTable loads and is passed into every buildSaleRecord
     * call.
     */
    public int consignmentType = 2;


    /**
     * An id missing from the sale-type table falls back to 1201 with the default name. The row's
     * saleType is written only when it changes. Any pending message 2 is dropped before a new one
     * is sent, so only the latest name and price refresh runs.
     */
    private void setXSLX(int i) {
        String str;
        ArrayList<Row> rows = (ArrayList<Row>) getXslxTable().findRows("id", i);
        if (rows.size() > 0) {
            Row first = rows.get(0);
            str = first.getString(first.table.getFieldIndex("mc"));
        } else {
            str = "正常销售";
            i = 1201;
        }

        if (this.currentRow != null && this.currentRow.getInt(this.currentRow.table.getFieldIndex("saleType")) != i) {
            this.currentRow.setInt("saleType", i);
        }

        this.saleType = i;
        uiHandler.removeMessages(2);
        Message newMessage = uiHandler.obtainMessage();
        newMessage.what = 2;
        newMessage.obj = str;
        newMessage.sendToTarget();
    }


    /**
     * Loaded on first use and kept, so a later change to consignmentType does not reload it.
     */
    private Table getXslxTable() {
        if (xslxTable == null) {
            xslxTable = querySaleTable(consignmentType);
        }
        return xslxTable;
    }

    /**
     * Handles all six plus and minus buttons, matched by view id. An oversized value in any field
     * stops every button. A plus acts only when its field is enabled or the item-wide enabled flag
     * is false; otherwise it shows the msg_ddw toast. It validates the incremented value before
     * writing and committing it. A minus needs no validation and floors at zero.
     */
    public void onClick7(View os) {
        BigDecimal d = ValueHelper.parseTrimmedDecimal(bigQuantityInput);
        BigDecimal m = ValueHelper.parseTrimmedDecimal(midQuantityInput);
        BigDecimal s = ValueHelper.parseTrimmedDecimal(smallQuantityInput);

        if (
                d.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                        m.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                        s.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return;
        }

        if (os.getId() == this.increaseBigButton.getId()) {
            if ((this.bigQuantityInput.isEnabled() == true || !enabled)) {
                this.bigQuantityInput.clearFocus();

                BigDecimal d2 = ValueHelper.parseEditDecimal(bigQuantityInput).add(BigDecimal.ONE);
                if (validateQuantities(
                        d2,
                        m,
                        s
                )) {
                    this.bigQuantityInput.setText(
                            formatScale(d2, 8, ""));
                    UiHelper.focusEditText(bigQuantityInput, false);

                    this.commitQuantities();
                }


                // The arrival listener runs whether or not validation passed, so the animation
                // still plays for a refused increment.
                FlyAnimator.ArrivalListener arrivalTask = newShopClick;
                if (arrivalTask != null) {
                    arrivalTask.onArrived(os);
                }
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (os.getId() == this.decreaseBigButton.getId()) {
            // The early return checks the committed bigQuantity, while the new value comes from
            // the field text. Example: text 0.5 gives −0.5, which is floored to 0.
            if (BigDecimal.ZERO.compareTo(bigQuantity) == 0)
                return;

            this.bigQuantityInput.clearFocus();

            BigDecimal result = ValueHelper.parseEditDecimal(bigQuantityInput).subtract(BigDecimal.ONE);
            if (BigDecimal.ZERO.compareTo(result) > 0) {
                result = BigDecimal.ZERO;
            }

            this.bigQuantityInput.setText(formatDecimal(result));
            UiHelper.focusEditText(bigQuantityInput, false);
            this.commitQuantities();
        } else if (os.getId() == this.increaseMidButton.getId()) {
            if ((this.midQuantityInput.isEnabled() == true || !enabled)) {
                this.midQuantityInput.clearFocus();

                BigDecimal m2 = ValueHelper.parseEditDecimal(midQuantityInput).add(BigDecimal.ONE);

                if (validateQuantities(d, m2, s)) {
                    this.midQuantityInput.setText(formatDecimal(m2));
                    UiHelper.focusEditText(midQuantityInput, false);
                    this.commitQuantities();
                }


                FlyAnimator.ArrivalListener arrivalTask = newShopClick;
                if (arrivalTask != null) {
                    arrivalTask.onArrived(os);
                }

            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (os.getId() == this.decreaseMidButton.getId()) {
            if (BigDecimal.ZERO.compareTo(midQuantity) == 0)
                return;

            this.midQuantityInput.clearFocus();
            BigDecimal result = ValueHelper.parseEditDecimal(midQuantityInput).subtract(BigDecimal.ONE);
            if (BigDecimal.ZERO.compareTo(result) > 0) {
                result = BigDecimal.ZERO;
            }
            this.midQuantityInput.setText(formatDecimal(result));
            UiHelper.focusEditText(midQuantityInput, false);

            this.commitQuantities();
        } else if (os.getId() == this.increaseSmallButton.getId()) {
            if ((smallQuantityInput.isEnabled() == true || !enabled)) {
                smallQuantityInput.clearFocus();
                BigDecimal s2 = ValueHelper.parseEditDecimal(smallQuantityInput).add(BigDecimal.ONE);

                if (validateQuantities(d, m, s2)) {
                    smallQuantityInput.setText(formatDecimal(s2));
                    UiHelper.focusEditText(smallQuantityInput, false);
                    this.commitQuantities();
                }


                FlyAnimator.ArrivalListener arrivalTask = newShopClick;
                if (arrivalTask != null) {
                    arrivalTask.onArrived(os);
                }

            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
            }
        } else if (os.getId() == this.decreaseSmallButton.getId()) {
            if (BigDecimal.ZERO.compareTo(smallQuantity) == 0)
                return;

            smallQuantityInput.clearFocus();
            BigDecimal result = ValueHelper.parseEditDecimal(smallQuantityInput).subtract(BigDecimal.ONE);
            if (BigDecimal.ZERO.compareTo(result) > 0) {
                result = BigDecimal.ZERO;
            }
            smallQuantityInput.setText(formatDecimal(result));
            UiHelper.focusEditText(smallQuantityInput, false);

            this.commitQuantities();
        }
    }

    /**
     * Main-thread handler. Message 1 sets the stock text; 2 applies a sale-type name and
     * re-queries the price; 5 recomputes the price box and amount; 8 refreshes the inputs after a
     * cart match found by the executor.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    messageView.setText((String) msg.obj);
                    break;


                case 2: {
                    String str = (String) msg.obj;
                    setComTypeName(str);

                    // 销售类型变化后重新取单价
                    SaleItemView6 item = SaleItemView6.this;
                    // In a paused session, price is syje / sysl at 8 places, half-up. Example: 100
                    // / 40 gives 2.50000000. A missing record or a zero sysl leaves the price
                    // unchanged.
                    if (UserSession.isPaused) {
                        BigDecimal remainQuantity = BigDecimal.ZERO;
                        Row record = SalesQueries.loadExchangeHistoryRow(item.currentRow.getUuid(item.currentRow.table.getFieldIndex("dhcbid")));
                        BigDecimal remainAmount;
                        if (record != null) {
                            remainAmount = record.getDecimal(record.table.getFieldIndex("syje"), -1);
                            remainQuantity = record.getDecimal(record.table.getFieldIndex("sysl"), -1);
                        } else {
                            remainAmount = remainQuantity;
                        }
                        if (remainQuantity.doubleValue() != 0.0) {
                            item.price = remainAmount.divide(remainQuantity, 8, BigDecimal.ROUND_HALF_UP);
                        }
                    } else {
                        // A non-empty zcpid replaces the product id in the customer price lookup,
                        // which is also keyed by customer, BrandId and saleType.
                        UUID productId = item.getProduct().productId;
                        UUID zcpid = item.currentRow.getUuid(item.currentRow.table.getFieldIndex("zcpid"));
                        UUID priceProductId = !zcpid.equals(GuidHelper.emptyGuid()) ? zcpid : productId;
                        item.price = SalesQueries.queryCustomerPrice(
                                item.getKhda().id,
                                item.currentRow.getUuid(item.currentRow.table.getFieldIndex("BrandId")),
                                priceProductId,
                                item.saleType);
                    }
                    // The new price is recorded as the system price at level 1, and message 5 then
                    // redraws the price box and amount from it.
                    item.setXTDJ(item.price);
                    item.setXtdjJgjb(1);
                    item.uiHandler.sendEmptyMessage(5);

                    // A non-zero total is saved straight away with the new price. It uses the
                    // linked editrow if there is one, otherwise a fresh copy of the row that is
                    // not added to the table.
                    if (
                            item.bigQuantity
                                    .multiply(item.smallConvertRate)
                                    .add(item.smallQuantity)
                                    .add(item.midQuantity.multiply(item.bigConvertRate))
                                    .compareTo(BigDecimal.ZERO) > 0
                    ) {
                        Row editrow = (Row) item.currentRow.getExtra("editrow");
                        if (editrow == null) {
                            editrow = item.currentRow.table.newRow();
                            SaleItemView2.copyProductFields(item.currentRow, editrow);
                        }

                        item.getDataRowChangeListener().onSave(
                                buildSaleRecord(editrow, item.getKhda(), item.consignmentType)
                        );
                    }
                    break;
                }
                // The price box loses focus before its text is replaced so the change is not
                // treated as typing. Example: price 2.5 with 1 big × 12 + 3 small + 0 mid gives 15
                // × 2.5 = 37.50. Price and amount reach the row only when currentRow is set.
                case 5: {
                    SaleItemView6 item = SaleItemView6.this;
                    item.convertedQuantityInput.clearFocus();
                    item.convertedQuantityInput.setText(item.multiplyAmount(item.price, item.unitMode, item.smallConvertRate, item.bigConvertRate));

                    BigDecimal newAmount
                            = item.price
                            // 总小数量*单价
                            .multiply(
                                    item.bigQuantity
                                            // 大数量转小数量
                                            .multiply(item.smallConvertRate)
                                            // 加上小数量
                                            .add(item.smallQuantity)
                                            // 加上中数量转小数量
                                            .add(item.midQuantity.multiply(item.bigConvertRate)))
                            .setScale(2, BigDecimal.ROUND_HALF_UP);
                    item.amountInput
                            .setText(
                                    item.formatDecimal(newAmount)
                            );

                    if (item.currentRow != null) {
                        item.currentRow.values[item.currentRow.table.getFieldIndex("price")] = item.price.toPlainString();
                        item.currentRow.values[item.currentRow.table.getFieldIndex("amount")] = newAmount.toPlainString();
                    }

                    item.setEditRowValue(item.currentRow);
                    item.sendUpdateBroadcast();
                    break;

                }

                case 8: {
                    refreshAmount(SaleItemView6.this);
                    break;

                }
                default:
                    break;
            }
        }
    };

    /**
     * Always makes the label visible, whatever its previous state.
     */
    private void setComTypeName(String str) {
        this.comTypeNameView.setText(str);
        comTypeNameView.setVisibility(View.VISIBLE);
    }

    /**
     * True once bindRow has run for the current position; isLoaded reports it to the lazy-binding
     * list.
     */
    public boolean rowCommitted = false;
}
