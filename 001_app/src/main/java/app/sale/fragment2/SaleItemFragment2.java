/*
 * Edits one sale line item: quantities in big, middle and small units (ddw, zdw, xdw), per-unit
 * prices, a remark and a delivery date. Typed text reaches onDelayedTextChanged and the +/-
 * buttons reach the onXxxClick methods; both run checkQuantity against stock and the return plan,
 * then refreshAmount, refreshQuantityViews and refreshRecord. refreshRecord creates, fills or
 * drops a draft row copied from templateRecord and reports it through addRowListener or
 * entryHandler. Prices come from createPriceInfo, are scaled by the sale type's factor in
 * refreshPrice and are spread over the three price boxes by applyPrice. productInfo,
 * templateRecord, customer, saleType, priceInfo, returnPlan and the views must be assigned before
 * any callback runs.
 */
package app.sale.fragment2;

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

import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.ui.list.SaleItemView2;
import app.main.MainActivity;
import app.customer.ui.ProductImageFragment2;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.ReturnPlan;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * Receives delayed text changes from the quantity boxes through onDelayedTextChanged and remark
 * text from the image fragment through onImageChanged.
 */
public class SaleItemFragment2 extends BaseFragment
implements EditTextDelayOnChanged.OnTextChangedDelayListener, ProductImageFragment2.ImageChangeListener {
    ////////////////////////////////////////////
    public static SaleItemFragment2 newInstance19(final MainActivity activity,
                                                final EntryHandler entryHandler) {

        // Builds a SaleEntryFragment2, which the return type requires to be a subclass of this
        // class, and sets only activity and entryHandler; the caller must assign every other field
        // before the fragment is used.
        final SaleEntryFragment2 fragment = new SaleEntryFragment2();
        fragment.activity = activity;
        fragment.entryHandler = entryHandler;
        return fragment;
    }
    /////////////////////////////////////////
    public EditTextDelayOnChanged amountText;
    /**
     * Shows the amount from amountText with a currency suffix, or a zero amount when amountText is
     * blank.
     */
    public TextView amountTotalText;
    /**
     * Shared by checkQuantity, which shows it with a message, and hideError, which hides and
     * empties it.
     */
    public TextView errorText;
    public ConstraintLayout panelExpand;
    public LinearLayout panelDetail;
    public LinearLayout panelFooter;
    public ConstraintLayout saleCountLayout;
    public TextView typeView;
    public TextView dhStockView;
    public EntryHandler entryHandler = null;
    public ImageView arrowView;
    public Animation slideOutAnim;
    public Animation slideInAnim;

    //
    public TextView priceText;
    public LinearLayout typeLayout;
    public TextView stockView;
    public StatisticsQuantityView quantityViewBig;
    public StatisticsQuantityView quantityViewSmall;
    //
    public LinearLayout ddwRow;
    public TextView ddwLabel;
    public TextView ddwUnitLabel;
    public EditTextDelayOnChanged ddwQuantityEdit;
    public EditTextDelayOnChanged ddwPriceEdit;

    public Button ddwSubButton;
    public Button ddwAddButton;

    public LinearLayout zdwRow;
    public TextView zdwLabel;
    public TextView zdwUnitView2;
    public EditTextDelayOnChanged zdwQuantityEdit;
    public EditTextDelayOnChanged zdwPriceEdit;

    public Button zdwSubButton;
    public Button zdwAddButton;

    public TextView xdwLabel;
    public TextView xdwUnitLabel;
    public EditTextDelayOnChanged xdwQuantityEdit;
    public EditTextDelayOnChanged xdwPriceEdit;
    public Button xdwSubButton, xdwAddButton;
    public EditText remarkEdit;
    public EditText deliveryDateEdit;
    //
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Last accepted big-unit quantity; the big box is reset to it when an entry is rejected.
     */
    public BigDecimal bigCount = BigDecimal.ZERO;
    /**
     * Last accepted middle-unit (zdw) quantity, despite the name; the zdw box is reset to it on
     * rejection, and it is passed as the middle count to computeQuantity.
     */
    public BigDecimal smallCount = BigDecimal.ZERO;
    /**
     * Last accepted small-unit (xdw) quantity, used the same way for the xdw box.
     */
    public BigDecimal otherCount = BigDecimal.ZERO;

    public Table unitTable = null;
    public ProductInfo productInfo = null;
    public Customer customer = null;
    /**
     * Row being edited; null until the first non-zero quantity or the first stock check, and reset
     * to null when refreshRecord drops a row it created.
     */
    public Row draftRecord = null;
    /**
     * Source row that newRecord copies; fillRecord also uses its position in its table when
     * notifying the listener.
     */
    public Row templateRecord = null;
    public boolean readOnly = false;

    /**
     * 0 leaves all three quantity boxes enabled; 1, 2 or 3 leaves only the big, middle or small
     * box enabled (see updateEditableFields).
     */
    public int activeUnit = 0;
    public SaleType saleType = null;
    public int consignmentType = 0;
    /**
     * newRecord stores rowIndex + 1 in each new row, and refreshRecord compares against it to tell
     * rows it created from other rows.
     */
    public int rowIndex = 0;
    public ReturnPlan returnPlan = null;
    /**
     * Warehouse passed to the stock-on-hand lookup in checkQuantity.
     */
    public UUID warehouseId = GuidHelper.emptyGuid();

    public PriceInfo priceInfo = null;

    // 按大、中、小单位数量换算为总数量
    public final int computeQuantity(final BigDecimal bigCount,
                                     final BigDecimal ddwSmallCount,
                                     final BigDecimal xdwSumCount) {
        // Big quantity converted to small units with conversionRate; the middle ratio goes through
        // ValueHelper as text and is parsed back into a BigDecimal, which throws
        // NumberFormatException if that text is not numeric.
        final BigDecimal x = bigCount.multiply(productInfo.conversionRate);
        final BigDecimal y = ddwSmallCount;
        final String middleFactorString = ValueHelper.appendTwoReturn(new StringBuilder(), productInfo.midUnitRatio, "");
        final BigDecimal z = new BigDecimal(middleFactorString);
        // Arguments go in the same order as in currentQuantity (middle count, middle ratio, big
        // total, small count), so both methods give the same result for the same numbers.
        return ValueHelper.sumDecimalsToInt(y, z, x, xdwSumCount);
    }

    // 将当前输入写入行记录并通知添加
    public final void fillRecord(final Row row) {

        // Uses the unitPrice last set by applyPrice, so a price must be applied before the row is
        // filled.
        final BigDecimal priceValue = this.unitPrice;


        // saleType must be non-null here; loadRecord or setSaleStatus sets it.
        row.setInt("saleType", saleType.id);
        final BigDecimal bigValue = ValueHelper.parseChangedDecimal(ddwQuantityEdit);
        final BigDecimal middleValueDec = ValueHelper.parseChangedDecimal(zdwQuantityEdit);
        // The small-unit value comes from ValueHelper, which is also given the row, the "dsl"
        // field and the big value; zsl and xsl are then set directly.
        final BigDecimal smallValueDec = ValueHelper.storeDecimalField(xdwQuantityEdit, row, "dsl", bigValue);

        row.setDecimal("zsl", middleValueDec);
        row.setDecimal("xsl", smallValueDec);

        // Total in small units is big × conversionRate, plus middle × midUnitRatio when middle is
        // positive, plus small; for example big 2 at rate 12, middle 0 and small 3 gives 27.
        final BigDecimal x = bigValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        final BigDecimal sum ;
        // A zero or negative middle quantity adds nothing to the total.
        if(middleValueDec.compareTo(BigDecimal.ZERO) >0){
           sum= x.add(middleValueDec.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), productInfo.midUnitRatio, "")))) ;
        }
        else sum=x;

        final BigDecimal quantity =    sum.add(smallValueDec);

        // Amount is rounded half-up to two decimals; for example a unit price of 0.125 × 27 =
        // 3.375 becomes 3.38.
        final BigDecimal amountDouble = priceValue.multiply(quantity)
                .setScale(2, RoundingMode.HALF_UP) ;


        row.setDecimal("quantity", quantity);
        // priceInfo must be non-null; createPriceInfo always sets its priceType to 1.
        final int jgjbValue =this.priceInfo.priceType;
        row.setInt("jgjb", jgjbValue);
        row.setDecimal("price", priceValue);
        row.setDecimal("amount", amountDouble);

        BigDecimal jf=BigDecimal.ZERO;

        // jf is computed only while the session date check passes and the price is non-zero;
        // otherwise it is written as "0".
        if(UserSession.isInDateRange() &&priceValue.compareTo(BigDecimal.ZERO) !=0) {
            final BigDecimal totalCostPrice = productInfo.salesRate.multiply(quantity);

           jf = ValueHelper.roundDecimalSum(productInfo.salesRate,amountDouble,totalCostPrice);
        }
        final String jfValue = jf.toPlainString();

        // jf, dyyscrq and bz are written as raw strings straight into the values array instead of
        // through the typed setters.
        row.values[row.table.getFieldIndex("jf")] = jfValue;

        final CharSequence charSequence= deliveryDateEdit.getText();
        final String dyyscrqValue = charSequence.toString();
        row.values[row.table.getFieldIndex("dyyscrq")] = dyyscrqValue;

        final CharSequence remarkText=remarkEdit.getText();
        final String bzValue=remarkText.toString();
        row.values[row.table.getFieldIndex("bz")] =bzValue;
        row.setInt("ConsignmentType", consignmentType);
        row.setInt("xsdwlx", activeUnit);
        // Notifies the listener with the template's index in its own table; addRowListener must be
        // non-null, and indexOf gives -1 if the template is no longer in that table.
        addRowListener.onAddNewRow(row,
                templateRecord.table.rows.indexOf(templateRecord));
    }

    /**
     * Callback from the sale type picker: loads the chosen type from the picked row's id, rebuilds
     * the price for it, reprices the boxes and rewrites the draft row.
     */
    public  void  loadRecord(Row row )
    {
        // Any exception is printed and swallowed, so a failure partway through leaves some fields
        // updated and others not (for example a new saleType with the old price).
        try {
            this.saleType = SaleType.loadById(
                    row.getInt(row.table.getFieldIndex("id")));
            this.typeView.setText(saleType.name);
            // createPriceInfo reads the newly loaded saleType id, so the type must be set before
            // this call.
            final PriceInfo newPrice = createPriceInfo();
            priceInfo=newPrice;
            // refreshPrice applies the new type's price factor and recomputes the amount before
            // refreshRecord copies them into the draft.
            refreshPrice(newPrice);
            this.priceText.setText(priceInfo.getPriceTypeName());
            this.refreshRecord();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public SaleItemView2.OnAddNewRowListener addRowListener = null;

    ////////////////////////////////////////////
    // 校验库存数量与协议剩余数量
    public final boolean checkQuantity(final int quantityValue) {
        // Products with a non-zero sortOrder skip both the stock check and the return-plan check.
        if (productInfo.sortOrder != 0) {
            return true;
        }

        // Text for the toast shown when stock is short.
        final String title ="\u51fa\u5e93\u8d85\u51fa\u5e93\u5b58\u6570\u91cf" +
                "\uff01";
        // A zero quantity always passes and clears any shown error, without a stock or plan
        // lookup.
        if (quantityValue == 0) {
            hideError();
            return true;
        }

        // Creates the draft row early only to read its spsx flag; the row stays in draftRecord
        // unfilled until refreshRecord fills it.
        if (draftRecord == null) {
            draftRecord = newRecord();
        }
        final Row rowData = draftRecord;

        // Stock is checked only when spsx is 0 and the session is not in salesman mode; for
        // example, 10 on hand and a quantity of 12 shows the toast and the error and returns
        // false.
        if (rowData.getInt(rowData.table.getFieldIndex("spsx")) == 0) {
            final UUID stockHouseUUID = warehouseId;
            final UUID product = productInfo.productId;
            if (!(UserSession.isSalesmanMode
                    || SalesQueries.getStockOnHand(product, stockHouseUUID) >= quantityValue)) {
                UiHelper.showToast(title);
                errorText.setVisibility(View.VISIBLE);

                errorText.setError("");
                errorText.setText("库存不足！");
                return false;

            }
        }

        // returnPlan must be non-null whenever the product's sortOrder is 0 and the quantity is
        // non-zero. Otherwise this line throws.
        final boolean isValid = returnPlan.remainingQuantity.intValue() >= quantityValue;

        // The plan's remaining quantity is truncated by intValue, so a remaining 5.9 accepts 5 and
        // rejects 6.
        if (isValid) {
            hideError();

        } else {
            errorText.setVisibility(View.VISIBLE);
            errorText.setError("");
            errorText.setText("数量大于协议剩余数量！");

        }
        return isValid;
    }

    public final void hideError() {
        // Returns early when the error is already hidden, which avoids needless view updates.
        if (errorText.getVisibility() == View.GONE) {
            return;
        }
        errorText.setVisibility(View.GONE);
        errorText.setError(null);
        errorText.setText("");
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onImageChanged(final String remark) {
        final StringBuilder stringBuilder= new StringBuilder();
        // Passes the remark from the image fragment to ValueHelper together with remarkEdit as the
        // target box.
        ValueHelper.copyBuilderToEdit(this.remarkEdit, stringBuilder, remark, remarkEdit);
    }


    @Override
    public boolean isPageReady() {
        // The page counts as ready only when the quantity now typed passes checkQuantity; a
        // failure also shows the error or toast as a side effect.
        final boolean result = checkQuantity(currentQuantity());
        if (!result) {
            return false;
        }
        return true;
    }

    public final int currentQuantity() {
        // Reads the text in the boxes, not the accepted counts, so the result reflects what is
        // typed right now.
        final BigDecimal x = ConvertUtils.toBigDecimalOrZero(ddwQuantityEdit.getText());
        final BigDecimal y = ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText()) ;
        final BigDecimal z = ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
        final BigDecimal x2 = x.multiply(productInfo.conversionRate);
        final String middleFactorString = ValueHelper.appendTwoReturn(new StringBuilder(), productInfo.midUnitRatio, "");
        final BigDecimal y2 = new BigDecimal(middleFactorString);

        return ValueHelper.sumDecimalsToInt( y, y2, x2, z);

    }

    ////////////////////////////////////////
    public final void clearRecord(Row row) {
        // A null row is a no-op.
        if (row == null) {
            return;
        }
        // Resets rowid, the quantity fields, amount, jf, the date, the remark and the unit type;
        // saleType, price and jgjb keep their values.
        row.values[row.table.getFieldIndex("rowid")]="0";
        row.values[row.table.getFieldIndex("dsl")]="";
        row.values[row.table.getFieldIndex("zsl")]="";
        row.values[row.table.getFieldIndex("xsl")]="";
        row.values[row.table.getFieldIndex("quantity")]="";

        row.values[row.table.getFieldIndex("amount")]="0.00";
        row.values[row.table.getFieldIndex("jf")]="0.00";
        row.values[row.table.getFieldIndex("dyyscrq")]="2000-01-01";
        row.values[row.table.getFieldIndex("bz")]="";

        row.values[row.table.getFieldIndex("xsdwlx")]="";
    }

    // 数量全为零时移除新增的草稿行，否则写入草稿行
    public final void refreshRecord() {
        // Three cases: an existing draft is dropped or refilled, no draft with all-zero quantities
        // does nothing, and no draft with any quantity creates one.
        boolean isZero= false;
        final BigDecimal x =  ConvertUtils.toBigDecimalOrZero(ddwQuantityEdit.getText());
        final BigDecimal y =  ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText());
        final BigDecimal z =  ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
        boolean editIsZreo =    (x.compareTo(BigDecimal.ZERO) == 0
                &&
                y.compareTo(BigDecimal.ZERO) == 0
                &&
                z.compareTo(BigDecimal.ZERO) == 0
        );
        isZero = editIsZreo ;

        if (draftRecord != null) {
            if (isZero  ) {

                // rowid is set to "0" before the row is either handed back or refilled.
                draftRecord.values[draftRecord.table.getFieldIndex("rowid")] = "0";
                // The RowIndex extra is unboxed, so a draft without it throws here; rows from
                // newRecord always carry it.
                final Integer rowIndexValue = (Integer) draftRecord.getExtra("RowIndex");
                // A draft made by newRecord has RowIndex = rowIndex + 1, so it is cleared, passed
                // to entryHandler.applyBoth and dropped; other rows are refilled with zero
                // quantities and kept.
                if (rowIndexValue > rowIndex) {
                    final Row tmpRow = draftRecord;
                    clearRecord(tmpRow);
                    clearRecord(null);
                    this.entryHandler.applyBoth(tmpRow, null);
                    draftRecord = null;

                } else {
                    fillRecord(draftRecord);
                }
            } else {
                fillRecord(draftRecord);
            }
        } else if (isZero) {
            //do nothing
        } else {
            // The first non-zero entry creates the draft; fillRecord also notifies addRowListener,
            // and only then is the row kept in draftRecord.
            final Row tmpRow = newRecord();
           fillRecord(tmpRow);
            draftRecord =tmpRow;

        }

    }

    public final void refreshQuantityViews(
    ) {
        // A unit with an empty name shows an empty string; a named unit with a blank box shows
        // "0".
        String bigValue = "";
        String middleValue = "";
        String smallValue = "";
        if (!productInfo.bigUnitName.isEmpty()) {
            bigValue = ValueHelper.formatChangedDecimal( ddwQuantityEdit);
             if(bigValue.isEmpty()){
                 bigValue="0";
             }
        }
        if (!productInfo.midUnitName.isEmpty()) {
            middleValue = ValueHelper.formatChangedDecimal( zdwQuantityEdit);
            if(middleValue.isEmpty()){
                middleValue="0";
            }
        }
        if (!productInfo.smallUnit.isEmpty()) {
            smallValue = ValueHelper.formatChangedDecimal( xdwQuantityEdit);
            if(smallValue.isEmpty()){
                smallValue="0";
            }
        }
        // Both summary views get the same three values.
        quantityViewBig.ddwText.setText(bigValue);
        quantityViewBig.zdwText.setText(middleValue);
        quantityViewBig.xdwText.setText(smallValue);

        quantityViewSmall.ddwText.setText(bigValue);
        quantityViewSmall.zdwText.setText(middleValue);
        quantityViewSmall.xdwText.setText(smallValue);
       // Reads amountText, so refreshAmount must run before this method for the total to be
       // current.
       final  String amountValue =ValueHelper.editIsBlank( amountText) ?"0元":
               ValueHelper.appendEditText( amountText, new StringBuilder(),"元");
        amountTotalText.setText(amountValue);
    }

    // 数量无法按单位换算时提示并恢复原值
    @Override
    public void onDelayedTextChanged(AppCompatEditText view, Editable s) {
        // Each branch acts only while its box has focus, so text set after clearFocus does not
        // trigger a check or a refresh.
        switch (view.getId()) {
            case R.id.txtDDWSL:
                if(ddwQuantityEdit.hasFocus()){
                    final int displayValue = currentQuantity();
                    // A rejected quantity takes focus away and puts back the last accepted big
                    // count.
                    final boolean result = checkQuantity(displayValue);
                    if (!result) {
                        ddwQuantityEdit.clearFocus();
                        ddwQuantityEdit.setText(ConvertUtils.formatDecimal(bigCount));
                        return;
                    }
                    final BigDecimal value = ConvertUtils.toBigDecimalOrZero(ddwQuantityEdit.getText());
                    final BigDecimal calcValue = value.multiply(productInfo.conversionRate);
                    final double dTotal = calcValue.doubleValue();
                    final double dzsl = calcValue.intValue();
                    // The integer part and the exact value of big × conversionRate go through
                    // ValueHelper.combineDoubles; a positive result counts as a failed conversion,
                    // and the old big count is restored.
                    final double dValue = ValueHelper.combineDoubles(dzsl, dzsl, dTotal, dzsl);
                    if (dValue > 0) {
                        UiHelper.showToast("大数量无法转换成小单位");

                        ddwQuantityEdit.setText(ConvertUtils.formatDecimal(bigCount));
                        return;
                    }
                    // The unit lock is worked out and applied before the counts change, then the
                    // amount is refreshed before the summary views that display it, and the draft
                    // row last.
                    activeUnit = currentQuantityType();
                    updateEditableFields();
                    bigCount = value;
                    refreshAmount();
                    refreshQuantityViews();
                    refreshRecord();
                }
                break;
            case R.id.txtZDWSL:

              if(zdwQuantityEdit.hasFocus()) {
                  final int displayValue = currentQuantity();
                  final boolean result = checkQuantity(displayValue);

                  // A rejected check and a failed conversion both fall through to restore the box
                  // from smallCount.
                  if (!result) {
                      zdwQuantityEdit.clearFocus();
                  } else {
                      final BigDecimal value = ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText());
                      final BigDecimal calcValue = value.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), productInfo.midUnitRatio, "")));
                      final double calVale = calcValue.doubleValue();
                      final double zsl = calcValue.intValue();

                      final double dValue = ValueHelper.combineDoubles(zsl, zsl, calVale, zsl);
                      if (dValue > 0) {
                          UiHelper.showToast("中单位数量无法转换成小单位");
                      } else {
                          // An unchanged middle count returns without a refresh, which skips
                          // redundant work when the same text is reported twice.
                          if(value.compareTo(smallCount)==0){
                              return;
                          }
                          activeUnit = currentQuantityType();
                          updateEditableFields();

                          smallCount = value;
                          refreshAmount();
                          refreshQuantityViews();
                          refreshRecord();
                          return;
                      }
                  }
                  zdwQuantityEdit.setText(ConvertUtils.formatDecimal(smallCount));
              }
                break;
            case R.id.txtXDWSL:

                // The small unit needs no conversion check; it refreshes only when the value
                // differs from otherCount.
                if(xdwQuantityEdit.hasFocus()) {
                final int displayValue = currentQuantity();
                final boolean result = checkQuantity(displayValue);

                if (!result) {
                    xdwQuantityEdit.clearFocus();
                    xdwQuantityEdit.setText(ConvertUtils.formatDecimal(otherCount));
                    return;
                }
                else {
                    final BigDecimal value = ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
                    if (value.compareTo(otherCount) != 0) {
                        activeUnit = currentQuantityType();
                        updateEditableFields();
                        otherCount = value;
                        refreshAmount();
                        refreshQuantityViews();
                        refreshRecord();
                    }
                }
            }
                break;
        }
    }

    ///////////////////////////
    public final void refreshAmount() {
        // Uses the same small-unit total as fillRecord; for example big 1 at rate 24 plus middle 2
        // at ratio 6 gives 36, and at a unit price of 0.5 the amount is 18.00.
        final BigDecimal bigValue = ValueHelper.parseChangedDecimal( ddwQuantityEdit);
        final BigDecimal middleUnitValue = ValueHelper.parseChangedDecimal( zdwQuantityEdit);
        final BigDecimal xdwValue = ValueHelper.parseChangedDecimal( xdwQuantityEdit);
        final BigDecimal total =    bigValue.multiply(new BigDecimal(ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "")));
        final BigDecimal middleTotal ;
        if(middleUnitValue.compareTo(BigDecimal.ZERO) >0) {
            middleTotal = total.add(middleUnitValue.multiply(new BigDecimal(ValueHelper.appendTwoReturn(new StringBuilder(), this.productInfo.midUnitRatio, ""))));
        }
        else middleTotal =total;
        final BigDecimal sum =  middleTotal  .add(xdwValue);
        final BigDecimal amount12 = unitPrice.multiply(sum)
                .setScale(2, RoundingMode.HALF_UP);
        amountText.setText(ConvertUtils.formatDecimal(amount12));
    }

    public final int currentQuantityType() {
        // Only in readOnly mode is the first non-zero unit chosen, checked big, then middle, then
        // small; otherwise 0 keeps all boxes editable.
        if (this.readOnly) {
            if (ValueHelper.parseChangedDouble( ddwQuantityEdit) > 0) {
                return 1;
            } else if (ValueHelper.parseChangedDouble( zdwQuantityEdit) > 0) {
                return 2;
            } else if (ValueHelper.parseEditInt( xdwQuantityEdit) > 0) {
                return 3;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public final void updateEditableFields() {
        // With activeUnit 0 all three boxes are enabled; with 1, 2 or 3 only the matching box
        // stays enabled.
        this.ddwQuantityEdit.setEnabled(activeUnit == 1 || activeUnit == 0);
        this.zdwQuantityEdit.setEnabled(activeUnit == 2 || activeUnit == 0);
        this.xdwQuantityEdit.setEnabled(activeUnit == 3 || activeUnit == 0);
    }

    /////////////////////////////////////////
    public void toggleDetailPanel() {


        // Collapsing hides the detail panels while keeping their space (INVISIBLE), leaves the
        // activity's search mode and shows the count summary; expanding does the reverse.
        if (panelExpand.getVisibility() == View.VISIBLE) {
            arrowView.startAnimation(slideOutAnim);
            panelExpand.setVisibility(View.GONE);


            panelDetail.setVisibility(View.INVISIBLE);
            panelFooter.setVisibility(View.INVISIBLE);
            this.activity.exitSearchMode();
            saleCountLayout.setVisibility(View.VISIBLE);
        } else {
            arrowView.startAnimation(slideInAnim);
            panelExpand.setVisibility(View.VISIBLE);
            panelDetail.setVisibility(View.VISIBLE);
            panelFooter.setVisibility(View.VISIBLE);
            saleCountLayout.setVisibility(View.GONE);
        }
    }

    public final Row newRecord() {
        // Copies the template, tags the copy with the consignment type and rowIndex + 1, which
        // refreshRecord uses to recognise rows made here, and adds the company id as a string.
        final Row nRow = templateRecord.table.copyRow(templateRecord);
        nRow.extras.put("type",this.consignmentType);
        nRow.extras.put("RowIndex",this.rowIndex + 1);
        final String companyIdNumber = UserSession.companyId.toString();
        nRow.extras.put("ckid",companyIdNumber);
       return  nRow;
    }

    ////////////////////////////
    public void showSaleTypeDialog() {
        // With zero or one sale type there is nothing to pick, so no dialog opens.
        boolean showAsSingle = unitTable.getRowCount() <= 1;
        if (showAsSingle) {
            return;
        }
        final Bundle bundle = ValueHelper.singleStringBundle("title","选择销售类型");
        // The dialog header shows the big-unit price: the resolved customer price ×
        // conversionRate, for example 0.5 × 24 = 12.
        final BigDecimal priceValue =productInfo.resolvePrice(customer).priceValue;
        final String factor1=  ValueHelper.appendDecimal(new StringBuilder(), productInfo.conversionRate, "");
        final BigDecimal mul= priceValue.multiply(new BigDecimal(factor1));


         ValueHelper.putBundleDecimal(bundle,"unitName",productInfo.bigUnitName,mul,"price");

        final ListPickerDialog dialog =ListPickerDialog.newInstance(bundle);
        dialog.itemData=unitTable;

        // The picked row is handed to loadRecord.
        dialog.showWithCallback(activity.getSupportFragmentManager(), this::loadRecord);

    }

    public final void setTextSilently(EditText editText, String text) {
        // Sets the text through ValueHelper with a selection position of 0.
        ValueHelper.setTextWithSelection( editText, text,0);
    }

    public void onDdwClick(final View view) {
        // The add button is refused, with a message, only when the box is disabled and the
        // fragment is readOnly.
        if (view.getId() == this.ddwAddButton.getId()) {
            if (ddwQuantityEdit.isEnabled() || (!readOnly)) {
            } else {
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        // Focus is requested first so that the delayed text listener, which acts only on a focused
        // box, handles the value set below.
        ddwQuantityEdit.requestFocus();

        // A lone "." or "-" in the box reads as zero.
        BigDecimal quantityDec   = BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(ddwQuantityEdit)){
            quantityDec = ConvertUtils.toBigDecimalOrZero(ddwQuantityEdit.getText());
        }
        switch (view.getId()) {
            case R.id.ddwAdd:
                quantityDec = quantityDec.add(BigDecimal.ONE);
                break;
            case R.id.ddwSub:
                // Values above 1 drop by one; anything up to 1 becomes zero, so the count never
                // goes negative (for example 0.5 becomes 0).
                if(quantityDec.compareTo(BigDecimal.ONE) >=1){
                    quantityDec = quantityDec.subtract(BigDecimal.ONE);
                }
                else  quantityDec=BigDecimal.ZERO;
                break;
            default:
                break;
        }

        // Zero empties the box without a stock check, since checkQuantity would pass it anyway.
        if (quantityDec .compareTo(BigDecimal.ZERO) ==0) {
            ddwQuantityEdit.setText("");
        }
        else {
            // The candidate big count is combined with the accepted middle and small counts, not
            // the box text; if the check fails the box is left unchanged and checkQuantity shows
            // the error.
            final int quantityInt = computeQuantity(quantityDec, smallCount, otherCount);
            if (checkQuantity(quantityInt)) {
               setTextSilently(ddwQuantityEdit,ConvertUtils.formatDecimal(quantityDec));
            }
        }
    }

    public void onZdwClick(final View view) {
        if (view.getId() == this.zdwAddButton.getId()) {
            if (zdwQuantityEdit.isEnabled() || (!readOnly)) {
            } else {
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        zdwQuantityEdit.requestFocus();

        BigDecimal quantityValue  = BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(zdwQuantityEdit)){
            quantityValue = ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText());
        }
        switch (view.getId()) {
            case R.id.zdwAdd:
                quantityValue = quantityValue.add(BigDecimal.ONE);
                break;
            case R.id.zdwSub:
                // Values of 1 or more drop by one; values below 1 become zero.
                if (quantityValue.compareTo(BigDecimal.ONE) >=0) {
                    quantityValue = quantityValue.subtract(BigDecimal.ONE);
                }
                else quantityValue=BigDecimal.ZERO;
                break;
            default:
                break;
        }

        if (quantityValue .compareTo(BigDecimal.ZERO) ==0) {
            zdwQuantityEdit.setText("");
        }
        else {
            // The candidate middle count is checked together with the accepted big and small
            // counts.
            final int quantityInt = computeQuantity(bigCount, quantityValue, otherCount);
            if (checkQuantity(quantityInt)) {
                setTextSilently(zdwQuantityEdit,ConvertUtils.formatDecimal(quantityValue));
            }
        }
    }

    public void onXdwClick(final View view) {

        if (view.getId() == this.xdwAddButton.getId()) {
            if(this.xdwQuantityEdit.isEnabled() || (!this.readOnly) ){

            }else {
                UiHelper.showToastById(R.string.msg_ddw);
                return;
            }
        }
        xdwQuantityEdit.requestFocus();

        BigDecimal quantityValue  = BigDecimal.ZERO;
        if(!ValueHelper.editIsBlank(xdwQuantityEdit)){
            quantityValue = ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
        }
        switch (view.getId()) {
            // The small unit steps by one like the others, and the total is checked with the
            // accepted big and middle counts.
            case R.id.xdwAdd:
                quantityValue = quantityValue.add(BigDecimal.ONE);
                break;
            case R.id.xdwSub:
                if (quantityValue.compareTo(BigDecimal.ONE) >=0) {
                    quantityValue = quantityValue.subtract(BigDecimal.ONE);
                }
                else quantityValue=BigDecimal.ZERO;
                break;
            default:
                break;
        }
        if (quantityValue .compareTo(BigDecimal.ZERO) ==0) {
            xdwQuantityEdit.setText("");
        }
        else {
            final int quantityInt = computeQuantity(bigCount, smallCount, quantityValue);
            if (checkQuantity(quantityInt)) {
                setTextSilently(xdwQuantityEdit,ConvertUtils.formatDecimal(quantityValue));
            }
        }
    }


    public final void setSaleStatus(final int saleStatusValue) {

        try {
            // If loading fails for any reason, a built-in sale type with a price factor of 1 is
            // used, so prices are not scaled.
            this.saleType = SaleType.loadById(saleStatusValue);
        } catch (final Exception e) {
            this.saleType = new SaleType(1201, "正常销售", new BigDecimal("1"));
        }
    }

    // 价格记录;
    public final PriceInfo createPriceInfo() {
        BigDecimal price = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal quantity = BigDecimal.ZERO;
        // When the session is paused the price comes from the exchange history row for the
        // template's dhcbid; otherwise it comes from the customer price query.
        if (UserSession.isPaused) {

            final Row exchangeRow = SalesQueries.loadExchangeHistoryRow(
                    this.templateRecord.getUuid(templateRecord.table.getFieldIndex("dhcbid")) );
            if (exchangeRow != null) {
                amount =exchangeRow.getDecimal(
                                exchangeRow.table.getFieldIndex("syje"),-1);
                quantity = exchangeRow.getDecimal(
                                exchangeRow.table.getFieldIndex("sysl"),-1);
            }
            // Price = remaining amount ÷ remaining quantity at 8 decimals, rounded half-up; for
            // example 100 ÷ 3 = 33.33333333. A missing row or a zero quantity leaves the price at
            // zero.
            if (quantity.doubleValue() != 0) {
                price = amount.divide(quantity, 8, BigDecimal.ROUND_HALF_UP);
            }
        } else {

            final UUID queryId = productInfo.productId;
            final UUID associationId = this.templateRecord.getUuid(templateRecord.table.getFieldIndex("zcpid"));
            // The zcpid product from the template is used when it is set; otherwise the item's own
            // productId is used.
            final UUID otherId = !associationId.equals(GuidHelper.emptyGuid()) ? associationId : queryId;
            final UUID customerId = customer.id;
            final UUID brandId= this.templateRecord.getUuid(templateRecord.table.getFieldIndex("BrandId"));
            final int salesTypeValue = saleType.id;
            price = SalesQueries.queryCustomerPrice(customerId, brandId, otherId,salesTypeValue);
        }
        final PriceInfo info = new PriceInfo( );
         // The price type is always 1, and fillRecord stores it as jgjb.
         info.priceType=1;
         info.priceValue=price;


        return info;
    }

    public final void refreshPrice(final PriceInfo priceRec) {
        // Clearing focus first makes any pending delayed callbacks from these boxes skip their
        // focus-guarded branches.
        ddwQuantityEdit.clearFocus();
        zdwQuantityEdit.clearFocus();
        xdwQuantityEdit.clearFocus();

        // The base price is scaled by the sale type's factor, for example 0.5 × 1.1 = 0.55; an
        // ignoreId of 0 matches no box id, so all three price boxes are updated.
        final BigDecimal value =priceRec.priceValue.multiply(saleType.price);
        applyPrice(value, 0);
        refreshAmount();
    }

    //
    public SaleItemFragment2() {
    }

    // 按单价刷新各单位价格，跳过 ignoreId 对应的输入框
    public final void applyPrice(
            final BigDecimal unitPriceValue,
            final int ignoreId) {
        // unitPrice is stored even when it is zero, so later amounts become 0.00.
        this.unitPrice = unitPriceValue;
        if(unitPriceValue.compareTo(BigDecimal.ZERO) !=0) {
            if (this.xdwPriceEdit.getId() != ignoreId) {
                // Non-zero prices fill every box except ignoreId: small gets the unit price
                // itself, middle gets price × midUnitRatio at 8 decimals, and big gets price ×
                // conversionRate at 2 decimals; for example 0.125 at ratio 6 and rate 24 gives
                // 0.75000000 and 3.00.
                ValueHelper.setChangedScaled(unitPriceValue,8,4,this.xdwPriceEdit);
            }
            if (this.zdwPriceEdit.getId() != ignoreId) {
               final BigDecimal value =  unitPriceValue.multiply(new BigDecimal(this.productInfo.midUnitRatio))
                       .setScale(8, RoundingMode.HALF_UP);
                this.zdwPriceEdit.setText(
                       ConvertUtils.formatDecimal( value)
                );
            }
            if (this.ddwPriceEdit.getId() != ignoreId) {
                final BigDecimal value =unitPriceValue.multiply(this.productInfo.conversionRate)
                        .setScale(2, RoundingMode.HALF_UP);
                this.ddwPriceEdit.setText(ConvertUtils.formatDecimal(value));
            }
        }
        else {
            // A zero price empties every price box except the one named by ignoreId.
            if (this.xdwPriceEdit.getId() != ignoreId) {
                this.xdwPriceEdit.setText("");
            }
            if (this.zdwPriceEdit.getId() != ignoreId) {

                this.zdwPriceEdit.setText(
                        ""
                );
            }
            if (this.ddwPriceEdit.getId() != ignoreId) {
                this.ddwPriceEdit.setText("");
            }
        }
    }
}
