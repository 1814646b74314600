/*
 * Drives the edit panel for one product line of a sale. Typed quantities and prices arrive through
 * the delayed text-change callback, which recomputes all unit prices and the amount, then writes
 * an order row that rowSaver places at the template row's position. Sale quantities go to
 * currentRow and gift quantities to currentSecondRow; both rows are copied from templateRow and
 * tagged with a RowIndex. The committed quantity fields, the last* gift values and qtyLimitState
 * hold the state shared by the handler, the plus/minus buttons and the price checks. Most methods
 * dereference unitConfig, saleType, priceInfo, templateRow, rowSaver and the view fields, so these
 * must be set before use.
 */
package app.order.ui2;

import android.annotation.SuppressLint;
import android.os.Bundle;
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
import app.ui.dialog.ListPickerDialog;
import app.ui.list.ProductRowLayout;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.customer.ui.ProductImageFragment2;
import app.sale.fragment2.EntryHandler;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;

/**
 * Implements the delayed text listener, which handles every price and quantity edit, and the image
 * listener, which feeds the remark field.
 */
public class SaleEditFragment extends BaseFragment implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {

    /**
     * 销售接口
     */
    public EntryHandler listener = null;

    /**
     * 销售类型
     */
    public Table roleStore = null;

    /**
     * 单位配置
     */
    public ProductInfo unitConfig = null;

    /**
     * 销售上下文
     */
    public Customer saleContext = null;

    /**
     * 销售行1
     */
    public Row currentRow = null;

    /**
     * 销售行2
     */
    public Row currentSecondRow = null;

    /**
     * 模板行
     */
    public Row templateRow = null;

    /**
     * 销售类型
     */
    public SaleType saleType = null;

    /**
     * 价格信息
     */
    public PriceInfo priceInfo = null;

    /**
     * 商品行数
     */
    public int rowCount = 0;

    //region 控件
    public TextView tvProductName;
    public LinearLayout panelUnitRow;
    public LinearLayout panelQtyDetail;
    public LinearLayout panelFooter;
    public LinearLayout panelPrice;
    public LinearLayout panelPriceDetail;
    public TextView tvPriceDetail;
    public LinearLayout panelAmount;
    public ConstraintLayout panelDetail;
    public ConstraintLayout panelSummary;
    public LinearLayout panelHeader;
    public TextView tvError;
    public TextView tvQtyDetail;

    public TextView tvPriceLabel;
    public TextView tvAmountLabel;
    public TextView tvBoxLabel;
    public TextView tvCaseLabel;
    public TextView tvSecondLabel;
    public TextView tvDetailLabel;

    public TextView tvSummaryAmount;
    public TextView tvUnitLabel;
    public ImageView ivPriceArrow;
    public ImageView ivDetailArrow;
    public ImageView ivDecimalArrow;
    public EditTextDelayOnChanged etTotalAmount;
    /**
     * By the arithmetic in setPriceFields, etUnitPrice shows the big-unit price, etCaseUnitPrice
     * the middle-unit price and etCasePrice the small-unit price.
     */
    public EditTextDelayOnChanged etUnitPrice;
    public EditTextDelayOnChanged etCaseUnitPrice;
    public EditTextDelayOnChanged etCasePrice;
    public EditText etRemark;

    public StatisticsQuantityView qtyViewSummary;
    public StatisticsQuantityView qtyViewMain;

    public Button btnPriceAdd;
    public Button btnPriceSub;
    public Button btnBoxAdd;
    public Button btnBoxSub;
    public Button btnSecondAdd;
    public Button btnSecondSub;

    public Button btnDecimalUp;
    public Button btnDecimalDown;

    /**
     * Gift quantities are split the same way as sale quantities: etGiftQty counts big units
     * (scaled by conversionRate), etSecondGiftQty middle units (scaled by midUnitRatio) and
     * etThirdGiftQty small units.
     */
    public EditTextDelayOnChanged etGiftQty;
    public TextView tvGiftUnit;

    public Button btnGiftAdd;
    public Button btnGiftSub;

    public EditTextDelayOnChanged etSecondGiftQty;
    /**
     * Sale quantities: etBoxQty counts big units, etSecondQty middle units and etCaseQty small
     * units; the plus/minus methods and the delayed handler both read them.
     */
    public EditTextDelayOnChanged etBoxQty;
    public EditTextDelayOnChanged etSecondQty;
    public EditTextDelayOnChanged etCaseQty;

    public TextView tvSecondGiftUnit;

    public Button btnSecondGiftAdd;
    public Button btnSecondGiftSub;

    public EditTextDelayOnChanged etThirdGiftQty;
    public TextView tvThirdGiftUnit;

    public LinearLayout panelGiftMain;
    public LinearLayout panelSecond;
    public LinearLayout panelSecondGift;
    public LinearLayout panelThirdGift;



    //endregion

    public ProductRowLayout.OnAddNewRowListener rowSaver = null;

    /**
     * Price of one small unit; every amount is this value times the total small-unit quantity,
     * rounded half-up to 2 decimals.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;

    /**
     * Hold the big-unit and middle-unit prices from the last setPriceFields call, so the handler
     * can skip an edit that leaves the price unchanged.
     */
    public BigDecimal minUnitPrice = BigDecimal.ZERO;
    public BigDecimal minCasePrice = BigDecimal.ZERO;

    /**
     * Committed sale quantities, updated only when the handler accepts an edit; the plus/minus
     * buttons pass them for the units they do not change.
     */
    public BigDecimal boxQty = BigDecimal.ZERO;
    public BigDecimal secondQty = BigDecimal.ZERO;
    public BigDecimal caseQty = BigDecimal.ZERO;

    /**
     * Last accepted gift quantities, written back into a gift field when a new entry is refused.
     */
    public BigDecimal lastBoxQty = BigDecimal.ZERO;
    public BigDecimal lastSecondQty = BigDecimal.ZERO;
    public BigDecimal lastCaseQty = BigDecimal.ZERO;

    /**
     * Amount last written or accepted, restored into etTotalAmount when a zero amount is refused.
     */
    public BigDecimal lastAmount = BigDecimal.ZERO;

    /**
     * Small-unit count at the last accepted quantity edit; checkQtyLimit runs its zero-price check
     * only for counts at or above it, so a line can always be reduced.
     */
    public int qtyLimitState = 0;

    /**
     * slideOutAnim runs on the arrow when the detail panel collapses, slideInAnim when it expands.
     */
    public Animation slideInAnim;
    public Animation slideOutAnim;

    /**
     * Builds a CustomerOrderFragment, which must extend this class for the return to compile, and
     * sets only activity and listener; the caller must fill in the configuration, rows and
     * controls before the panel is used.
     */
    public static SaleEditFragment newInstance13(MainActivity activity, EntryHandler listener) {
        CustomerOrderFragment fragment = new CustomerOrderFragment();

        fragment.activity = activity;
        fragment.listener = listener;

        return fragment;
    }


    /**
     * Writes the sale type, the three unit quantities, the total small-unit quantity, the price
     * level, the unit price, the amount and the remark into row, then passes it to rowSaver with
     * the index of templateRow in its table. Example: 2 big units at conversion rate 12, 1 middle
     * unit at ratio 6 and 3 small units give 2*12 + 1*6 + 3 = 33; at unit price 1.5 the amount is
     * 49.50.
     */
    public final void fillRow(Row row) {

        row.setInt("saleType", saleType.id);

        BigDecimal boxQty = ValueHelper.parseChangedDecimal(etBoxQty);
        BigDecimal secondQty = ValueHelper.parseChangedDecimal(etSecondQty);
        // ValueHelper.storeDecimalField receives the small-unit field, the row, the dsl key and
        // the big-unit count, and its result is used as the small-unit count for the rest of this
        // method.
        BigDecimal caseQty = ValueHelper.storeDecimalField(etCaseQty, row, "dsl", boxQty);
        row.setDecimal("zsl", secondQty);
        row.setDecimal("xsl", caseQty);


        BigDecimal boxRatio = boxQty.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.unitConfig.conversionRate, "")));
        // The middle-unit term is added only when positive, so a zero or negative middle count
        // adds nothing to the total.
        if (secondQty.compareTo(BigDecimal.ZERO) > 0) {
            boxRatio = boxRatio.add(secondQty.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, ""))));
        }
        BigDecimal totalQty = boxRatio.add(caseQty);

        BigDecimal totalAmount = unitPrice.multiply(totalQty).setScale(2, BigDecimal.ROUND_HALF_UP);

        row.setDecimal("quantity", totalQty);
        row.setInt("jgjb", priceInfo.priceType);
        row.setDecimal("price", unitPrice);
        row.setDecimal("amount", totalAmount);

        String remark = etRemark.getText().toString();
        row.values[row.table.getFieldIndex("bz")] = remark;

        this.rowSaver.onAddNewRow(row, templateRow.table.rows.indexOf(templateRow));
    }

    /**
     * Returns false only for sortOrder 0 when caseCount is nonzero, at or above qtyLimitState, the
     * unit price is zero and the sale type's price factor is nonzero; a toast then explains the
     * refusal. Example: with qtyLimitState 10, lowering to 8 passes at once, while raising to 12
     * at a zero unit price is refused.
     */
    public final boolean checkQtyLimit(int caseCount) {
        if (this.unitConfig.sortOrder != 0) {
            return true;
        }
        if (caseCount == 0) {
            return true;
        }
        if (caseCount >= this.qtyLimitState) {
            if (this.unitPrice.compareTo(BigDecimal.ZERO) == 0 && this.saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the row's id, quantities, amount and remark to their empty values so that
     * listener.applyBoth can treat it as blank; a null row is ignored, so either argument of
     * clearAndNotify may be null.
     */
    public final void clearRow(Row row) {

        if (row == null) {
            return;
        }

        row.values[row.table.getFieldIndex("rowid")] = "0";
        row.values[row.table.getFieldIndex("dsl")] = "";
        row.values[row.table.getFieldIndex("zsl")] = "";
        row.values[row.table.getFieldIndex("xsl")] = "";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("amount")] = "0.00";
        row.values[row.table.getFieldIndex("bz")] = "";
    }

    /**
     * Callback of the sale-type picker: it loads the picked type, resolves the price, and sets the
     * unit price to the resolved price times the type's price factor before recomputing the amount
     * and the row. Any exception is printed and swallowed, so the fields set before the failure
     * keep their new values.
     */
    public void loadRow(Row saleTypeRow) {

        try {

            this.saleType = SaleType.loadById(saleTypeRow.getInt(saleTypeRow.table.getFieldIndex("id")));

            this.tvProductName.setText(this.saleType.name);

            this.priceInfo = resolvePriceInfo();

            // Focus is cleared first so the price and amount fields written below are not taken as
            // user edits, because the delayed handler ignores fields that have no focus.
            clearAllFocus();

            // The source id 0 matches none of the price fields, so all three are rewritten.
            this.setPriceFields(this.priceInfo.priceValue.multiply(this.saleType.price), 0);
            this.recalcAmount();
            this.syncRow();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If the lookup throws, falls back to type 1201 with price factor 1, so saleType is never left
     * as it was after an error.
     */
    public final void loadSaleType(int id) {
        try {
            this.saleType = SaleType.loadById(id);
        } catch (Exception e) {
            this.saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    /**
     * Keeps currentRow in step with the sale quantity fields. With no row yet, empty quantities do
     * nothing and nonzero ones create and fill a new row. With a row, nonzero quantities refill
     * it; when all three are zero, the rowid is set to "0", and a row created in this session is
     * cleared, reported to the listener and dropped, while an older row is refilled with zero
     * quantities.
     */
    public final void syncRow() {

        BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());
        BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());
        BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());

        boolean isEmpty = boxQty.compareTo(BigDecimal.ZERO) == 0 && zdwQty.compareTo(BigDecimal.ZERO) == 0 && xdwQty.compareTo(BigDecimal.ZERO) == 0;


        if (currentRow != null) {

            if (isEmpty) {

                currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";

                // Every row here must carry an Integer RowIndex extra; newRow sets it to rowCount
                // + 1, so an index above rowCount marks a row added during this edit.
                int rowIndex = (Integer) currentRow.getExtra("RowIndex");
                if (rowIndex > this.rowCount) {
                    clearAndNotify(currentRow, null);

                    currentRow = null;
                    return;
                }
            }
            fillRow(currentRow);
            return;
        }

        if (isEmpty) {
            return;
        }

        Row row = newRow();
        fillRow(row);

        currentRow = row;
    }

    /**
     * Clears both rows and hands them to listener.applyBoth; callers here always pass null as the
     * second row.
     */
    public final void clearAndNotify(Row first, Row second) {
        this.clearRow(first);
        this.clearRow(second);
        listener.applyBoth(first, second);
    }

    /**
     * Copies templateRow through its own table and tags the copy with RowIndex rowCount + 1.
     * syncRow and syncSecondRow use that index to tell such rows from rows that existed before the
     * edit.
     */
    public final Row newRow() {
        Row row = this.templateRow.table.copyRow(this.templateRow);
        row.extras.put("RowIndex", this.rowCount + 1);
        return row;
    }


    /**
     * Switches between the full detail view and the summary strip. Collapsing also leaves the
     * activity's search mode; expanding does not re-enter it.
     */
    public void toggleDetailPanel() {
        if (panelDetail.getVisibility() == View.VISIBLE) {
            // 向下折叠

            ivDetailArrow.startAnimation(slideOutAnim);

            panelDetail.setVisibility(View.GONE);
            // INVISIBLE, unlike GONE, keeps the space these panels take in the layout while they
            // are hidden.
            panelQtyDetail.setVisibility(View.INVISIBLE);
            panelPrice.setVisibility(View.INVISIBLE);

            activity.exitSearchMode();

            panelSummary.setVisibility(View.VISIBLE);

        } else {

            ivDetailArrow.startAnimation(slideInAnim);

            panelDetail.setVisibility(View.VISIBLE);
            panelQtyDetail.setVisibility(View.VISIBLE);
            panelPrice.setVisibility(View.VISIBLE);

            panelSummary.setVisibility(View.GONE);

        }
    }
    /**
     * With one or no rows in roleStore there is nothing to pick, so no dialog opens. The dialog
     * receives a title plus the big-unit name and a big-unit price (resolved price times
     * conversion rate); the chosen row comes back through loadRow.
     */
    public void showSaleTypePicker() {
        if (roleStore.getRowCount() <= 1) {
            return;
        }
        Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");

        BigDecimal boxPrice = this.unitConfig.resolvePrice(saleContext).priceValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.unitConfig.conversionRate, "")));
        ValueHelper.putBundleDecimal(args, "unitName", this.unitConfig.bigUnitName, boxPrice, "price");

        ListPickerDialog dialog = ListPickerDialog.newInstance(args);
        dialog.itemData = roleStore;

        dialog.showWithCallback(this.activity.getCurrentFragment(), this::loadRow);
    }
    /**
     * Combines a candidate quantity into an integer count through ValueHelper.sumDecimalsToInt;
     * big units are first scaled by the conversion rate, and the middle count is passed along with
     * midUnitRatio. The plus/minus handlers use it to test a value before writing it.
     */
    public final int calcQtyLimit(BigDecimal boxQty, BigDecimal zdwQty, BigDecimal xdwQty) {

        BigDecimal totalQty = boxQty.multiply(unitConfig.conversionRate);
        return ValueHelper.sumDecimalsToInt(zdwQty, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")), totalQty, xdwQty);

    }
    /**
     * Same count as calcQtyLimit, but read from the text now in the three sale fields; empty or
     * unparsable text counts as zero.
     */
    public final int calcUnitCount() {

        BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());
        BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());
        BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());

        return ValueHelper.sumDecimalsToInt(zdwQty, new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")), boxQty.multiply(this.unitConfig.conversionRate), xdwQty);
    }
    /**
     * Shows, for each unit, the sale quantity combined with the matching gift field by
     * ValueHelper.addEditToDecimalString in both quantity views. A unit with no unit name shows
     * empty text, and an empty combined result shows "0". The summary amount is the amount text
     * with a 元 suffix, or "0元" when blank.
     */
    public final void refreshQtyViews() {
        String boxQtyStr = "";
        if (!this.unitConfig.bigUnitName.isEmpty()) {
            BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());
            boxQtyStr = ValueHelper.addEditToDecimalString(etGiftQty, boxQty);
            if (boxQtyStr.isEmpty()) {
                boxQtyStr = "0";
            }
        }
        String secondQtyStr = "";
        if (!this.unitConfig.midUnitName.isEmpty()) {
            BigDecimal zdwQty = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());
            secondQtyStr = ValueHelper.addEditToDecimalString(etSecondGiftQty, zdwQty);
            if (secondQtyStr.isEmpty()) {
                secondQtyStr = "0";
            }
        }
        String caseQtyStr = "";
        if (!this.unitConfig.bigUnitName.isEmpty()) {
            BigDecimal xdwQty = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());
            caseQtyStr = ValueHelper.addEditToDecimalString(etThirdGiftQty, xdwQty);
            if (caseQtyStr.isEmpty()) {
                caseQtyStr = "0";
            }
        }

        String qtyStr = caseQtyStr;
        qtyViewMain.boxView.setText(boxQtyStr);
        qtyViewMain.secondView.setText(secondQtyStr);
        qtyViewMain.caseView.setText(qtyStr);

        qtyViewSummary.boxView.setText(boxQtyStr);
        qtyViewSummary.secondView.setText(secondQtyStr);
        qtyViewSummary.caseView.setText(qtyStr);

        String amountStr = "0元";
        if (!ValueHelper.editIsBlank(etTotalAmount)) {
            amountStr = ValueHelper.appendEditText(this.etTotalAmount, new StringBuilder(), "元");
        }
        tvSummaryAmount.setText(amountStr);
    }

    /**
     * Plus/minus handler for big units. Focus moves to etBoxQty first because the delayed handler
     * only processes the focused field. Subtracting from a value of 1 or less gives 0, which
     * empties the field without a limit check; other values are checked with the committed middle
     * and small counts before being written.
     */
    public void adjustBoxQty(View view) {

        etBoxQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etBoxQty)) {
            quantity = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());
        }

        switch (view.getId()) {
            case R.id.ddwAdd:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // compareTo returns only -1, 0 or 1, so this branch runs only for values above 1;
                // at exactly 1 the else branch yields the same 0.
                if (quantity.compareTo(BigDecimal.ONE) >= 1) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;

                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etBoxQty.setText("");
            return;
        }

        int qtySum = calcQtyLimit(quantity, secondQty, caseQty);

        if (checkQtyLimit(qtySum)) {
            setEditText(etBoxQty, ConvertUtils.formatDecimal(quantity));
        }

    }

    //加销售赠品
    public void adjustGiftQty(View view) {

        // Gift buttons work only when roleStore has a row with id 1202, the type syncSecondRow
        // writes on gift rows.
        if (roleStore.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        etGiftQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etGiftQty)) {
            quantity = ValueHelper.parseChangedDecimal(etGiftQty);
        }


        // Gift counts pass no limit check: plus adds one, minus removes one down to a floor of 0,
        // and 0 empties the field.
        switch (view.getId()) {
            case R.id.ddw_zp_add:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.ddw_zp_sub:
                if (quantity.compareTo(BigDecimal.ONE) >= 0) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etGiftQty.setText("");
        } else {
            setEditText(etGiftQty, ConvertUtils.formatDecimal(quantity));
        }
    }

    //加销售赠品
    public void adjustSecondGiftQty(View view) {

        if (roleStore.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        etThirdGiftQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etThirdGiftQty)) {
            quantity = ValueHelper.parseChangedDecimal(etThirdGiftQty);
        }


        switch (view.getId()) {
            case R.id.xdw_zp_add:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.xdw_zp_sub:
                if (quantity.compareTo(BigDecimal.ONE) >= 0) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etThirdGiftQty.setText("");
        } else {
            setEditText(etThirdGiftQty, ConvertUtils.formatDecimal(quantity));
        }

    }

    //加销售赠品
    public void adjustThirdGiftQty(View view) {

        if (roleStore.findRow("id", "1202") == null) {
            UiHelper.showMessage(activity, "您还没有添加销售赠品的权限");
            return;
        }

        etSecondGiftQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etSecondGiftQty)) {
            quantity = ValueHelper.parseChangedDecimal(etSecondGiftQty);
        }
        switch (view.getId()) {
            case R.id.zdw_zp_add:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.zdw_zp_sub:
                if (quantity.compareTo(BigDecimal.ONE) >= 0) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etSecondGiftQty.setText("");
        } else {
            setEditText(etSecondGiftQty, ConvertUtils.formatDecimal(quantity));
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onImageChanged(String text) {
        EditText remarkEdit = this.etRemark;
        StringBuilder builder = new StringBuilder();
        ValueHelper.copyBuilderToEdit(this.etRemark, builder, text, remarkEdit);
    }

    /**
     * Despite its name, this method steps etCaseQty, the small-unit field, for the xdw buttons,
     * and tests the new value with the committed big and middle counts.
     */
    public void adjustSecondQty(View view) {

        etCaseQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etCaseQty)) {
            quantity = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());
        }
        switch (view.getId()) {
            case R.id.xdwAdd:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (quantity.compareTo(BigDecimal.ONE) >= 0) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etCaseQty.setText("");
            return;
        }

        int qtySum = calcQtyLimit(boxQty, secondQty, quantity);
        if (checkQtyLimit(qtySum)) {

            setEditText(etCaseQty, ConvertUtils.formatDecimal(quantity));
        }
    }

    /**
     * Despite its name, this method steps etSecondQty, the middle-unit field, for the zdw buttons,
     * and tests the new value with the committed big and small counts.
     */
    public void adjustCaseQty(View view) {

        etSecondQty.requestFocus();
        BigDecimal quantity = BigDecimal.ZERO;
        if (!ValueHelper.editIsBlank(etSecondQty)) {
            quantity = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());
        }

        switch (view.getId()) {
            case R.id.zdwAdd:
                quantity = quantity.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                if (quantity.compareTo(BigDecimal.ONE) >= 0) {
                    quantity = quantity.subtract(BigDecimal.ONE);
                } else {
                    quantity = BigDecimal.ZERO;
                }
                break;
        }

        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            etSecondQty.setText("");
            return;
        }

        int qtySum = calcQtyLimit(boxQty, quantity, caseQty);

        if (checkQtyLimit(qtySum)) {
            setEditText(etSecondQty, ConvertUtils.formatDecimal(quantity));
        }
    }

    /**
     * Clearing focus from every input makes the delayed handler ignore later writes from code, as
     * each of its cases first checks that its field has focus.
     */
    public final void clearAllFocus() {

        etUnitPrice.clearFocus();
        etCaseUnitPrice.clearFocus();
        etCasePrice.clearFocus();
        etTotalAmount.clearFocus();

        etGiftQty.clearFocus();
        etSecondGiftQty.clearFocus();
        etThirdGiftQty.clearFocus();
        etBoxQty.clearFocus();
        etSecondQty.clearFocus();
        etCaseQty.clearFocus();
        etTotalAmount.clearFocus();

    }

    /**
     * Takes a small-unit price and derives the big-unit price (times conversionRate) and the
     * middle-unit price (times midUnitRatio), stores all three, and rewrites every price field
     * except the one whose id equals srcId, so the field being typed in keeps its text. Example:
     * 1.5 at rate 12 and ratio 6 gives 18 and 9. A zero price empties those fields instead.
     */
    public final void setPriceFields(BigDecimal xdwj, int srcId) {

        BigDecimal ddwj = xdwj.multiply(this.unitConfig.conversionRate);
        BigDecimal zdwj = xdwj.multiply(new BigDecimal(this.unitConfig.midUnitRatio));

        minUnitPrice = ddwj;
        minCasePrice = zdwj;
        unitPrice = xdwj;

        if (unitPrice.compareTo(BigDecimal.ZERO) != 0) {

            if (etCasePrice.getId() != srcId) {
                ValueHelper.setChangedScaled(xdwj, 8, 4, etCasePrice);
            }
            if (etCaseUnitPrice.getId() != srcId) {
                ValueHelper.setChangedScaled(zdwj, 8, 4, etCaseUnitPrice);
            }
            if (etUnitPrice.getId() != srcId) {
                ValueHelper.setChangedScaled(ddwj, 2, 4, etUnitPrice);
            }

        } else {
            if (etCasePrice.getId() != srcId) {
                etCasePrice.setText("");
            }
            if (etCaseUnitPrice.getId() != srcId) {
                etCaseUnitPrice.setText("");
            }
            if (etUnitPrice.getId() != srcId) {
                etUnitPrice.setText("");
            }
        }
    }

    /**
     * Starts from unitConfig's price for saleContext and forces price 0 and price level 6 for sale
     * types 1202 to 1209 or any type whose price factor is zero. The returned object is changed in
     * place.
     */
    public final PriceInfo resolvePriceInfo() {
        PriceInfo priceInfo = this.unitConfig.resolvePrice(this.saleContext);
        int typeId = this.saleType.id;

        if ((typeId == 1202 || typeId == 1203 || typeId == 1204) ||

                (typeId == 1205 || typeId == 1206 || typeId == 1207 || typeId == 1208) ||

                (typeId == 1209 || this.saleType.price.compareTo(BigDecimal.ZERO) == 0)) {

            priceInfo.priceValue = BigDecimal.ZERO;
            priceInfo.priceType = 6;
        }
        return priceInfo;
    }


    /**
     * Recomputes the amount from the current field text with the same formula as fillRow and
     * writes it to etTotalAmount. The amount field has no focus at this point, so the write does
     * not trigger the amount case of the handler.
     */
    public final void recalcAmount() {

        BigDecimal caseCount = ValueHelper.parseChangedDecimal(etBoxQty);
        BigDecimal secondCount = ValueHelper.parseChangedDecimal(etSecondQty);
        BigDecimal boxCount = ValueHelper.parseChangedDecimal(etCaseQty);

        BigDecimal caseQty = caseCount.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.unitConfig.conversionRate, "")));
        if (secondCount.compareTo(BigDecimal.ZERO) > 0) {
            caseQty = caseQty.add(secondCount.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, ""))));
        }
        caseQty = caseQty.add(boxCount);

        BigDecimal amount = unitPrice.multiply(caseQty).setScale(2, BigDecimal.ROUND_HALF_UP);

        etTotalAmount.setText(ConvertUtils.formatDecimal(amount));

        lastAmount = amount;

    }
    /**
     * Runs after typing in any price or quantity field pauses. Each case first returns unless its
     * field has focus, so text set by code is skipped. Price cases turn the typed value into a
     * small-unit price, update the other fields, the amount, priceInfo and the row. Quantity cases
     * check the limit, then commit the value and refresh totals; gift cases commit and rewrite the
     * gift row.
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable text) {
        switch (view.getId()) {
            case R.id.txtddj: {
                if (!etUnitPrice.hasFocus()) {
                    return;
                }
                BigDecimal ddwPrice = ConvertUtils.toBigDecimalOrZero(etUnitPrice.getText());
                // Big-unit price back to a small-unit price, rounded half-up to 8 decimals; 18 at
                // rate 12 gives 1.5. A zero conversion rate would make divide throw
                // ArithmeticException.
                BigDecimal caseJxc = ddwPrice.divide(unitConfig.conversionRate, 8, BigDecimal.ROUND_HALF_UP);
                // Compares against the big-unit price last stored, so retyping the same value
                // changes nothing.
                if (minUnitPrice.compareTo(ddwPrice) == 0) {
                    return;
                }
                setPriceFields(caseJxc, R.id.txtddj);
                recalcAmount();
                applyPrice(caseJxc);
                syncRow();
                break;
            }
            case R.id.txtxdj: {
                if (!etCasePrice.hasFocus()) {
                    return;
                }
                BigDecimal priceValue = ValueHelper.parseEditDecimalScaled(this.etCasePrice, 8, 4);
                if (unitPrice.compareTo(priceValue) == 0) {
                    return;
                }
                setPriceFields(priceValue, R.id.txtxdj);
                recalcAmount();
                applyPrice(priceValue);
                syncRow();
                break;
            }
            case R.id.txtzdj: {
                if (!etCaseUnitPrice.hasFocus()) {
                    return;
                }
                BigDecimal xdwPrice = ConvertUtils.toBigDecimalOrZero(etCaseUnitPrice.getText());
                // Middle-unit price divided by midUnitRatio to 8 decimals; 9 at ratio 6 gives 1.5.
                BigDecimal caseJxc = xdwPrice.divide(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")), 8, BigDecimal.ROUND_HALF_UP);
                if (minCasePrice.compareTo(xdwPrice) == 0) {
                    return;
                }
                setPriceFields(caseJxc, R.id.txtzdj);
                recalcAmount();
                applyPrice(caseJxc);
                syncRow();
                break;
            }
            case R.id.txtzje: {
                if (!etTotalAmount.hasFocus()) {
                    return;
                }

                // Checks the committed quantities; with none, the amount is cleared and the user
                // is asked for a quantity first.
                if (boxQty.compareTo(BigDecimal.ZERO) == 0 && secondQty.compareTo(BigDecimal.ZERO) == 0 && caseQty.compareTo(BigDecimal.ZERO) == 0) {
                    lastAmount = BigDecimal.ZERO;
                    etTotalAmount.setText("");
                    UiHelper.showToast("请先输入产品数量。");
                    return;
                }

                BigDecimal amount = ValueHelper.parseChangedDecimal(etTotalAmount);

                // A zero amount is accepted only when the sale type's price factor is zero;
                // otherwise the last amount is restored and a toast refuses it.
                if ((saleType.price.compareTo(BigDecimal.ZERO) == 0) || (amount.compareTo(BigDecimal.ZERO) != 0)) {
                    BigDecimal ddwQty = ValueHelper.parseChangedDecimal(etBoxQty).multiply(this.unitConfig.conversionRate);
                    BigDecimal zdwQty = ValueHelper.parseChangedDecimal(etSecondQty).multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")));
                    BigDecimal xdwQty = ValueHelper.parseChangedDecimal(etCaseQty);
                    if (ddwQty.add(zdwQty).add(xdwQty).compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("请先输入产品数量。");
                        return;
                    }
                    // Price is derived backwards from the amount: 49.50 over 33 small units gives
                    // 1.5. The amount field keeps what was typed, since recalcAmount is not called
                    // here.
                    BigDecimal price = amount.divide(ddwQty.add(zdwQty).add(xdwQty), 8, BigDecimal.ROUND_HALF_UP);
                    setPriceFields(price, 0);
                    applyPrice(price);
                    syncRow();

                    lastAmount = amount;
                } else {
                    etTotalAmount.setText(UiHelper.formatDecimal(lastAmount));
                    UiHelper.showToast("金额不能为0。");
                }

                break;
            }
            case R.id.txtDDWSL: {

                if (!etBoxQty.hasFocus()) {
                    return;
                }

                // When the limit check fails, focus is cleared before the text is reset, so the
                // reset below does not re-enter this case.
                if (!checkQtyLimit(calcUnitCount())) {
                    etBoxQty.clearFocus();
                } else {
                    BigDecimal result = ConvertUtils.toBigDecimalOrZero(etBoxQty.getText());

                    BigDecimal mod = result.multiply(unitConfig.conversionRate);
                    double doubleValue = mod.doubleValue();
                    double intValue = mod.intValue();

                    // ValueHelper.subtractDoubles is given the double and int forms of the
                    // converted small-unit amount; a positive result refuses the entry, puts back
                    // the committed boxQty and leaves all state as it was.
                    if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                        UiHelper.showToast("大数量无法转换成小单位");
                        etBoxQty.setText(ConvertUtils.formatDecimal(boxQty));
                        return;
                    }

                    boxQty = result;
                    // Raises or lowers the threshold for checkQtyLimit to the count just accepted.
                    qtyLimitState = calcUnitCount();

                    recalcAmount();

                    refreshQtyViews();

                    syncRow();
                    break;
                }
                // Reached only when the limit check failed, restoring the last committed big-unit
                // count.
                etBoxQty.setText(ConvertUtils.formatDecimal(boxQty));
                break;
            }
            case R.id.txtZDWSL: {
                if (!etSecondQty.hasFocus()) {
                    return;
                }

                if (!checkQtyLimit(calcUnitCount())) {
                    etSecondQty.clearFocus();
                } else {

                    BigDecimal number = ConvertUtils.toBigDecimalOrZero(etSecondQty.getText());

                    BigDecimal mod = number.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")));
                    double doubleValue = mod.doubleValue();
                    double intValue = mod.intValue();

                    if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                        UiHelper.showToast("中单位数量无法转换成小单位");
                        etSecondQty.setText(ConvertUtils.formatDecimal(secondQty));
                        return;
                    }

                    // An unchanged middle count returns early, so totals and the row are not
                    // rewritten.
                    if (number.compareTo(secondQty) == 0) {
                        return;
                    }

                    secondQty = number;
                    qtyLimitState = calcUnitCount();

                    recalcAmount();

                    refreshQtyViews();

                    syncRow();
                    break;
                }
                // Reached only after a failed limit check; focus was cleared first, so this reset
                // is not processed as an edit.
                etSecondQty.setText(ConvertUtils.formatDecimal(secondQty));
            }
            break;

            case R.id.txtXDWSL: {

                if (!etCaseQty.hasFocus()) {
                    return;
                }

                // Small units get no whole-unit conversion check here; only the limit check can
                // refuse the value, and then the committed count is put back.
                if (!checkQtyLimit(calcUnitCount())) {
                    etCaseQty.clearFocus();
                    etCaseQty.setText(ConvertUtils.formatDecimal(caseQty));
                } else {
                    BigDecimal caseQtyValue = ConvertUtils.toBigDecimalOrZero(etCaseQty.getText());
                    if (caseQtyValue.compareTo(caseQty) == 0) {
                        return;
                    }

                    caseQty = caseQtyValue;
                    qtyLimitState = calcUnitCount();

                    recalcAmount();

                    refreshQtyViews();

                    syncRow();
                }
            }
            break;

            case R.id.et_zp_ddwsl: {

                if (!etGiftQty.hasFocus()) {
                    return;
                }

                // Gift quantities skip the limit check but must pass the same whole-unit test as
                // sale quantities; a refused value is replaced by the last accepted one.
                BigDecimal result = ConvertUtils.toBigDecimalOrZero(etGiftQty.getText());

                BigDecimal mod = result.multiply(unitConfig.conversionRate);
                double doubleValue = mod.doubleValue();
                double intValue = mod.intValue();

                if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                    UiHelper.showToast("大数量无法转换成小单位");
                    etGiftQty.setText(ConvertUtils.formatDecimal(lastBoxQty));
                    return;
                }

                lastBoxQty = result;

                refreshQtyViews();
                this.syncSecondRow();

            }
            break;

            case R.id.et_zp_zdwsl: {
                if (!etSecondGiftQty.hasFocus()) {
                    return;
                }

                BigDecimal number = ConvertUtils.toBigDecimalOrZero(etSecondGiftQty.getText());

                BigDecimal mod = number.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, "")));
                double doubleValue = mod.doubleValue();
                double intValue = mod.intValue();

                if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                    UiHelper.showToast("中数量无法转换成小单位");
                    etSecondGiftQty.setText(ConvertUtils.formatDecimal(lastSecondQty));
                    return;
                }

                lastSecondQty = number;

                refreshQtyViews();

                this.syncSecondRow();

            }
            break;

            case R.id.et_zp_xdwsl: {

                if (!etThirdGiftQty.hasFocus()) {
                    return;
                }

                BigDecimal result = ConvertUtils.toBigDecimalOrZero(etThirdGiftQty.getText());

                // The small-unit gift count itself is tested, since small units are not converted
                // further.
                double doubleValue = result.doubleValue();
                double intValue = result.intValue();

                if (ValueHelper.subtractDoubles(intValue, intValue, doubleValue, intValue) > 0) {
                    UiHelper.showToast("小单位不能有小数。");
                    etThirdGiftQty.setText(ConvertUtils.formatDecimal(lastCaseQty));
                    return;
                }

                lastCaseQty = result;
                refreshQtyViews();
                this.syncSecondRow();

            }
            break;
        }
    }

    /**
     * Same lifecycle as syncRow, applied to the gift row. The gift row is always written with sale
     * type 1202, price level 6 and price and amount of 0.00. Once the row exists it is
     * rewritten in place.
     */
    public final void syncSecondRow() {

        // These values only decide whether the gift row is empty; the values written to the row
        // are read again below.
        BigDecimal boxQty = ValueHelper.parseChangedDecimal(etGiftQty);
        BigDecimal zdwQty = ValueHelper.parseChangedDecimal(etSecondGiftQty);
        BigDecimal xdwQty = ValueHelper.parseChangedDecimal(etThirdGiftQty);

        boolean isEmpty = boxQty.compareTo(BigDecimal.ZERO) == 0 && zdwQty.compareTo(BigDecimal.ZERO) == 0 && xdwQty.compareTo(BigDecimal.ZERO) == 0;

        if (currentSecondRow != null) {
            if (isEmpty) {
                this.currentSecondRow.values[this.currentSecondRow.table.getFieldIndex("rowid")] = "0";

                // As in syncRow, RowIndex must be an Integer extra; a gift row added in this
                // session is cleared and dropped once all gift counts are zero.
                int rowIndex = (Integer) this.currentSecondRow.getExtra("RowIndex");
                if (rowIndex > this.rowCount) {
                    clearAndNotify(this.currentSecondRow, null);
                    this.currentSecondRow = null;
                    return;
                }
            }

            // After creation, later gift quantities are written to the existing gift row.
        }

        if (isEmpty && currentSecondRow == null) {
            return;
        }

        // The same row object is reused for later gift edits, and rowSaver receives it on every
        // call.
        Row newRow = currentSecondRow != null ? currentSecondRow : newRow();

        BigDecimal boxQty2 = ConvertUtils.toBigDecimalOrZero(etGiftQty.getText());
        BigDecimal secondQty2 = ConvertUtils.toBigDecimalOrZero(etSecondGiftQty.getText());
        BigDecimal caseQty2 = ConvertUtils.toBigDecimalOrZero(etThirdGiftQty.getText());

        newRow.values[newRow.table.getFieldIndex("saleType")] = "1202";
        newRow.setDecimal("dsl", boxQty2);
        newRow.setDecimal("zsl", secondQty2);
        newRow.setDecimal("xsl", caseQty2);


        BigDecimal boxRatio = boxQty2.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), this.unitConfig.conversionRate, "")));
        if (secondQty2.compareTo(BigDecimal.ZERO) > 0) {
            boxRatio = boxRatio.add(secondQty2.multiply(new BigDecimal(ValueHelper.appendIntReturn(new StringBuilder(), this.unitConfig.midUnitRatio, ""))));
        }
        BigDecimal totalQty = boxRatio.add(caseQty2);

        newRow.setDecimal("quantity", totalQty);
        newRow.setInt("jgjb", 6);
        newRow.values[newRow.table.getFieldIndex("price")] = "0.00";
        newRow.values[newRow.table.getFieldIndex("amount")] = "0.00";

        String remark = this.etRemark.getText().toString();
        newRow.values[newRow.table.getFieldIndex("bz")] = remark;

        this.rowSaver.onAddNewRow(newRow, this.templateRow.table.rows.indexOf(this.templateRow));
        this.currentSecondRow = newRow;
    }

    /**
     * All plus/minus handlers write through this helper, which sets the text via
     * ValueHelper.setTextWithSelection with 0 as its last argument.
     */
    public final void setEditText(EditText editText, String text) {
        ValueHelper.setTextWithSelection(editText, text, 0);
    }

    /**
     * Records a typed price in priceInfo at level 7, then, for sortOrder 0 only, compares it with
     * the product's positive min and max limits. A price outside a limit shows a warning and keeps
     * any old error; a price within them hides the error line. A limit of zero or less is not
     * checked.
     */
    public final void applyPrice(BigDecimal unitPrice) {

        this.priceInfo.priceValue = unitPrice;
        this.priceInfo.priceType = 7;

        if (this.unitConfig.sortOrder != 0) {
            return;
        }

        BigDecimal minAllow = this.unitConfig.minPrice;
        BigDecimal maxAllow = this.unitConfig.maxPrice;
        if (minAllow.doubleValue() > 0.0d) {
            if (unitPrice.compareTo(minAllow) < 0) {
                // priceType was set to 7 above, so this test holds whenever the price is below a
                // positive minimum.
                if (priceInfo.priceType == 1 || priceInfo.priceType == 3 || priceInfo.priceType == 7) {
                    showPriceWarning(minAllow, 0);
                    return;
                }
            }
        }
        if (maxAllow.doubleValue() > 0.0d && unitPrice.compareTo(maxAllow) > 0) {
            if (priceInfo.priceType == 1 || priceInfo.priceType == 3 || priceInfo.priceType == 7) {
                showPriceWarning(maxAllow, 1);
                return;
            }
        }
        if (tvError.getVisibility() != View.GONE) {
            tvError.setVisibility(View.GONE);
            tvError.setError(null);
            tvError.setText("");
        }
    }

    /**
     * Builds the text "limit/bigUnitName" and wraps it in a warning. direction 0 means below the
     * minimum and any other value above the maximum. For each direction, one UserSession flag
     * chooses between the "please adjust" wording and the notice-only wording.
     */
    public void showPriceWarning(BigDecimal priceLimit, int direction) {
        StringBuilder unitBuilder = new StringBuilder();
        ValueHelper.appendStripped(priceLimit, unitBuilder, "/");
        String unitName = unitBuilder.append(unitConfig.bigUnitName).toString();
        StringBuilder message = new StringBuilder();
        if (direction == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message, "低于最低价(", unitName, ")，请调整。");
            } else {
                ValueHelper.appendThree(message, "提示！产品最低售价(", unitName, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message, "高于最高价(", unitName, ")，请调整。");
            } else {
                ValueHelper.appendThree(message, "提示！产品最高售价(", unitName, ")");
            }
        }
        showError(message.toString());
    }

    /**
     * setError with empty text puts the view in its error state with no message; applyPrice clears
     * it with setError(null).
     */
    public final void showError(String message) {
        tvError.setVisibility(View.VISIBLE);
        tvError.setError("");
        tvError.setText(message);
    }

    /**
     * The page counts as ready unless checkQtyLimit refuses the current small-unit count, which
     * also shows its toast.
     */
    @Override
    public boolean isPageReady() {

        if (!checkQtyLimit(this.calcUnitCount())) {
            return false;
        }
        return true;
    }

}
