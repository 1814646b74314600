/*
 * Drives one line of a sales-entry list, where a product's quantity is entered in up to three
 * units (big, middle, small) and priced against the customer's remaining order balance. bindItem
 * stores the row, and load fills the labels, picks the price unit and starts a background read of
 * the remaining quantity. Main-looper handler messages then refresh the sale-type label, the unit
 * price, the amount and the product name. When the user taps a plus or minus button or edits a
 * quantity, checkQuantities tests the new total against the remaining balance. recalcAmounts then
 * writes quantities, amount and points back to the row and keeps a linked row in the sale table in
 * step.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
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

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.UserSession;
import app.main.MainActivity;
import app.sales.CustomerStock;
import app.sales.SalesDetail;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements the lazy-item contract of DelayBindRecyclerView: bindItem can defer load, and
 * isLoaded reports whether load has run for the current binding.
 */
public class SaleItemView8 extends SaleDetailView implements DelayBindRecyclerView.LazyItem {
    public TextView lastSalePriceView;
    public TextView produceDateView;
    public TextView remarkView;
    public TextView unitSpinnerText;
    public TextView bigUnitName;
    public TextView middleUnitName;
    public TextView smallUnitName;
    public EditText priceEdit;
    public EditText bigQuantityEdit;
    public EditText middleQuantityEdit;
    public EditText smallQuantityEdit;
    public EditText amountEdit;
    public TextView nameView;
    public ImageView productIcon;
    public TextView stockView;
    public TextView indexLabel;
    public ImageView stockIcon;
    public TextView comTypeView;
    public TextView frozenStockView;
    public LinearLayout unitRow;
    public LinearLayout middleUnitRow;
    public LinearLayout smallUnitRow;
    public TextView unitLabel;
    public TextView messageView;
    /**
     * Position of the bound row in the list; -1 until bindItem runs.
     */
    public int rowIndex = -1;
    public Row currentRow;
    /**
     * Number of small units in one middle unit, read from zjhsbl; zero means the product has no
     * usable middle unit, which hides the middle row and disables middle-unit entry.
     */
    public BigDecimal middleConvertRate = BigDecimal.ZERO;
    public BigDecimal bigConvertRate = BigDecimal.ZERO;
    /**
     * Index of the unit the price is shown in, matching the entries of showUnitDialog: 0 is the
     * big unit, 1 the middle unit (or the small unit when there is no middle unit), and 2 the
     * small unit when a middle unit exists.
     */
    public int unitMode = 0;
    // 销售类型
    public int saleType = 0;
    /**
     * Last accepted quantities per unit; checks that reject input put these values back into the
     * edit fields.
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;
    public BigDecimal middleQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * The date "2000-01-01" marks a row with no production date, and load then shows an empty date
     * label.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitNameText = "";
    public String middleUnitNameText = "";
    public String smallUnitNameText = "";
    public String productName = "";
    public String productModel = "";
    public Button bigPlusButton, bigMinusButton, smallPlusButton, smallMinusButton, middlePlusButton, middleMinusButton;
    /**
     * Set at the end of load and cleared by bindItem when it defers loading; isLoaded returns it.
     */
    public boolean loaded = false;


    @SuppressLint("HandlerLeak")
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1: // 库存显示
                    stockView.setText((String) msg.obj);
                    break;

                // Sent by setXSLX with the sale-type name: shows the name, then looks up the unit
                // price for that sale type, which in turn posts message 5.
                case 2:
                    applyComTypeName(SaleItemView8.this, (String) msg.obj);
                    loadUnitPriceAsync(SaleItemView8.this, SaleItemView8.this.saleType);
                    break;

                // Re-renders the price in the current unit and recomputes the amount from the unit
                // price, which is per small unit. Example: price 2.5, big 2 at rate 12, middle 1
                // at rate 6, small 3 gives 24+3+6=33 small units and an amount of 82.50.
                case 5:
                    // Focus is cleared before the text is replaced, so the new price is written
                    // while the field is not being edited.
                    SaleItemView8.this.priceEdit.clearFocus();
                    SaleItemView8.this.priceEdit.setText(formatAmount(SaleItemView8.this.unitPrice, SaleItemView8.this.unitMode, SaleItemView8.this.bigConvertRate, SaleItemView8.this.middleConvertRate));
                    BigDecimal price = SaleItemView8.this.unitPrice;
                    BigDecimal quantityAsSmall = SaleItemView8.this.bigQuantity.multiply(SaleItemView8.this.bigConvertRate).add(SaleItemView8.this.smallQuantity);
                    BigDecimal quantityAsSmall2 = quantityAsSmall.add(SaleItemView8.this.middleQuantity.multiply(SaleItemView8.this.middleConvertRate));
                    BigDecimal currAmount = price.multiply(quantityAsSmall2).setScale(2, RoundingMode.HALF_UP);
                    SaleItemView8.this.amountEdit.setText(formatDecimal(currAmount));
                    // row is null while load is still filling the fields, and the row values are
                    // then left unchanged.
                    if (row != null) {
                        row.values[row.table.getFieldIndex("price")] = SaleItemView8.this.unitPrice.toPlainString();
                        row.values[row.table.getFieldIndex("amount")] = currAmount.toPlainString();
                    }


                    // After the row holds the new price and amount, it is handed to
                    // setEditRowValue and the change is broadcast through sendPtcpUpdate.
                    setEditRowValue(row);
                    sendPtcpUpdate();
                    break;

                // Barcode lookup request: the product id and barcode strings come from the message
                // bundle, and the result is reported back through this same handler.
                case 10:
                    Bundle data = msg.getData();
                    String productId = data.getString("productId");
                    String zjtm = data.getString("zjtm");
                    String zdwtm = data.getString("zdwtm");
                    String barcode = data.getString("barcode");
                    loadBarcodeText(ConvertUtils.toUuid(productId), zjtm, zdwtm, barcode, getKhda().id, uiHandler);
                    break;
                // Shows a status text under the item, or hides the view entirely when the text is
                // empty.
                case 11:
                    String message = msg.obj.toString();

                    if (TextUtils.isEmpty(message)) {
                        messageView.setVisibility(GONE);
                    } else {
                        messageView.setVisibility(VISIBLE);
                        messageView.setText(message);
                    }
                    break;
                // Posted by the background task in load after XSQuantity has been written into
                // currentRow; builds the name line from name, model and remaining quantity.
                case 12:
                    applyNameColor(SaleItemView8.this);
                    String productNames = productName;
                    // Delivery types 2202 and 2203 get a suffix, matching the orange and green
                    // name colours set by applyNameColor.
                    if (getProduct().deliveryType == 2202) {
                        productNames = ValueHelper.newBuilder(productName).append("(主)").toString();
                    } else if (getProduct().deliveryType == 2203) {
                        productNames = ValueHelper.newBuilder(productName).append("(子)").toString();
                    }
                    String textName = ValueHelper.newBuilderPair(productNames, " ").append(productModel).append(" 剩余").append(SalesQueries.formatLongQuantityThreeUnits(currentRow.getInt(currentRow.table.getFieldIndex("XSQuantity")), bigConvertRate.intValue(), bigUnitNameText, smallUnitNameText, middleConvertRate.intValue(), middleUnitNameText)).toString();
                    // Span bounds come from the string lengths. Example: a name of length 6 with a
                    // model of length 4 gives a grey span over 6..11, then a blue, 0.8-size span
                    // from 11 to the end covering the remaining-quantity text.
                    int startIndex = productNames.length();
                    int endIndex = startIndex + productModel.length() + 1;
                    SpannableString spannableString = new SpannableString(textName);
                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));
                    spannableString.setSpan(colorSpan, productNames.length(), endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    colorSpan = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.blue_main));
                    spannableString.setSpan(colorSpan, endIndex, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
                    spannableString.setSpan(sizeSpan, endIndex, textName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    nameView.setText(spannableString);
                    break;
            }
        }
    };

    /**
     * Colours the name by delivery type: 2201 default, 2202 orange, 2203 green; any other type
     * leaves the current colour in place.
     */
    public static void applyNameColor(SaleItemView8 v) {
        if (v.getProduct().deliveryType == 2201) {
            v.nameView.setTextColor(v.getResources().getColor(R.color.text_color));
        } else if (v.getProduct().deliveryType == 2202) {
            v.nameView.setTextColor(v.getResources().getColor(R.color.ics_swatch_orange16));
        } else if (v.getProduct().deliveryType == 2203) {
            v.nameView.setTextColor(v.getResources().getColor(R.color.ics_swatch_green16));
        }
    }

    public static void applyComTypeName(SaleItemView8 v, String name) {
        v.setComTypeName(name);
    }

    /**
     * Runs from handler message 2, so it executes on the main looper. When the session is paused
     * the price is taken from exchange history; otherwise it comes from the customer's price for
     * the brand, product and sale type.
     */
    private static void loadUnitPriceAsync(SaleItemView8 v, int saleType) {
        if (UserSession.isPaused) {
            BigDecimal jyje = BigDecimal.ZERO;
            BigDecimal jysl = BigDecimal.ZERO;
            // History price is syje divided by sysl at 8 decimal places. Example: 120 / 48 =
            // 2.50000000; a missing row or a zero sysl keeps the current unitPrice.
            Row row = SalesQueries.loadExchangeHistoryRow(v.row.getUuid(v.row.table.getFieldIndex("dhcbid")));

            if (row != null) {
                jyje = row.getDecimal(row.table.getFieldIndex("syje"), -1);
                jysl = row.getDecimal(row.table.getFieldIndex("sysl"), -1);
            }

            if (jysl.doubleValue() != 0) {
                v.unitPrice = jyje.divide(jysl, 8, RoundingMode.HALF_UP);
            }
        } else {
            UUID pid = v.getProduct().productId;
            UUID zcpid = v.row.getUuid(v.row.table.getFieldIndex("zcpid"));

            // A non-empty zcpid takes the place of the product id in the price lookup.
            if (!zcpid.equals(GuidHelper.emptyGuid())) {
                pid = zcpid;
            }

            v.unitPrice = SalesQueries.queryCustomerPrice(v.getKhda().id, v.row.getUuid(v.row.table.getFieldIndex("BrandId")), pid, saleType);
        }

        // The looked-up price is recorded with price level 1 before message 5 redraws the price
        // and amount.
        v.setXTDJ(v.unitPrice);
        v.setXtdjJgjb(1);
        v.uiHandler.sendEmptyMessage(5);
    }


    /**
     * Fills every label and field from currentRow, picks the price unit, starts the background
     * read of the remaining quantity and syncs the sale type; bindItem calls it directly unless
     * the bind is an update.
     */
    @Override
    public void load() {
        // Local copies pin the row and index for the background task, since bindItem can replace
        // the fields before that task runs.
        final Row currentRow = this.currentRow;
        final int rowIndex = this.rowIndex;
        // Clearing row makes the quantity-edit callbacks and handler message 5 skip row writes
        // while the fields are being filled; row is restored further down.
        row = null;

        saleType = currentRow.getInt(currentRow.table.getFieldIndex("SaleType"));
        if (getProduct().pendingReview) {
            productIcon.setVisibility(VISIBLE);
        } else {
            productIcon.setVisibility(GONE);
        }
        sendProductMessage(currentRow, uiHandler);
        produceDate = currentRow.getString(currentRow.table.getFieldIndex("ProduceDate"));
        bigUnitNameText = currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName"));
        middleUnitNameText = currentRow.getString(currentRow.table.getFieldIndex("ZJLDW"));
        smallUnitNameText = currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName"));
        middleConvertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("zjhsbl"), -1);
        bigConvertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        this.mode = currentRow.getInt(currentRow.table.getFieldIndex("mrxsdw"));
        this.state = currentRow.getInt(currentRow.table.getFieldIndex("xsdwlx"));
        this.unitPrice = currentRow.getDecimal(currentRow.table.getFieldIndex("Price"), -1);
        this.saleType = currentRow.getInt(currentRow.table.getFieldIndex("saleType"));

        // Remaining order quantity is read off the UI thread. It comes from exchange-history sysl
        // when paused, otherwise from the customer stock record, and defaults to 0 when neither
        // exists.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            int xsQuantity = 0;

            if (UserSession.isPaused) {
                Row row = SalesQueries.loadExchangeHistoryRow(currentRow.getUuid(currentRow.table.getFieldIndex("dhcbid")));
                if (row != null)
                    xsQuantity = row.getInt(row.table.getFieldIndex("sysl"));
            } else {
                CustomerStock customerStock = CustomerStock.findById(currentRow.getUuid(currentRow.table.getFieldIndex("dhcbid")));
                if (null != customerStock) {
                    xsQuantity = customerStock.quantity;
                }
            }

            // Stored on the row, because handler message 12 reads XSQuantity back from currentRow
            // rather than from the message.
            currentRow.setInt("XSQuantity", xsQuantity);
            Message message = uiHandler.obtainMessage();
            message.what = 12;
            message.arg1 = xsQuantity;
            uiHandler.sendMessage(message);
        });

        // The last-sale-price text is computed once per row and cached in extras under jylsj;
        // bindItem shows the cached text, or "--" until it exists.
        if (currentRow.getExtra("jylsj") == null) {
            final BigDecimal lastSalePrice = SalesQueries.getLastSalePrice(getKhda().id, getProduct().productId, currentRow.getUuid(currentRow.table.getFieldIndex("BrandId")));
            // A price of zero or below is passed as null to the formatter.
            String jylsj = SalesQueries.formatAmountPerPackage(lastSalePrice.compareTo(BigDecimal.ZERO) <= 0 ? null : lastSalePrice, currentRow.getInt(currentRow.table.getFieldIndex("ProductConvertRate")), currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName")), currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName")));
            lastSalePriceView.setText(jylsj);
            currentRow.extras.put("jylsj", jylsj);
        }
        if (currentRow.table.fieldNames.contains("djbz")) {
            String remark = currentRow.getString(currentRow.table.getFieldIndex("djbz"));
            if (!remark.equals("")) {
                remarkView.setText(remark);
                if (remarkView.getVisibility() == GONE) {
                    remarkView.setVisibility(VISIBLE);
                }
            } else {
                if (remarkView.getVisibility() == VISIBLE) {
                    remarkView.setVisibility(GONE);
                }
            }
        } else {
            if (remarkView.getVisibility() == VISIBLE) {
                remarkView.setVisibility(GONE);
            }
        }
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateView.getText().equals("")) {
                produceDateView.setText("");
            }
        } else {
            if (!produceDateView.getText().equals(produceDate)) {
                produceDateView.setText(produceDate);
            }
        }
        String unitName1 = bigUnitNameText;
        String unitName2 = middleUnitNameText;
        String unitName3 = smallUnitNameText;
        bigUnitName.setText(unitName1);
        middleUnitName.setText(unitName2);
        smallUnitName.setText(unitName3);

        // The unit row is made INVISIBLE rather than GONE when the big and small names match, so
        // the item keeps its height.
        if (!unitName1.equals(unitName3)) {
            unitRow.setVisibility(VISIBLE);
        } else {
            unitRow.setVisibility(View.INVISIBLE);
        }
        if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !unitName2.equals("")) {
            middleUnitRow.setVisibility(View.VISIBLE);
        } else {
            middleUnitRow.setVisibility(GONE);
        }
        // Chooses the unit the price is shown in from mrxsdw. Mode 1 (only when big-unit pricing
        // is on) and mode 2 use the big unit, and mode 3 uses the middle unit if one exists.
        // Anything else uses the small unit, whose index is 2 with a middle unit and 1 without.
        if (this.mode == 1 && AppConfig.isBigPriceSales())
        {
            ValueHelper.setViewConcat("元/", unitName1, unitSpinnerText);
            this.unitMode = 0;
        } else if (this.mode == 2)
        {
            ValueHelper.setViewConcat("元/", unitName1, unitSpinnerText);
            this.unitMode = 0;
        } else if (this.mode == 3 && middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(unitName2))
        {
            ValueHelper.setViewConcat("元/", unitName2, unitSpinnerText);
            this.unitMode = 1;
        } else {
            ValueHelper.setViewConcat("元/", unitName3, unitSpinnerText);
            if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0 && !unitName2.equals("")) {
                this.unitMode = 2;
            } else {
                this.unitMode = 1;
            }
        }
        // 尚未分配行号的行
        if (currentRow.getInt(currentRow.table.getFieldIndex("rowid")) == 0) {
            // Rows not yet saved are tied to the current sale id, and their production date is
            // copied into dyyscrq.
            currentRow.setUuid("ckckid", saleId);
            Object producedate = currentRow.getValue(currentRow.table.getFieldIndex("producedate"));
            currentRow.setValue(currentRow.table.getFieldIndex("dyyscrq"), producedate);
        }
        // From here on row is set, so edit callbacks and recalcAmounts may write to it.
        row = currentRow;
        this.rowIndex = rowIndex;

        // Quantities come from dsl, zsl and xsl and become the last accepted values that checks
        // restore.
        bigQuantity = currentRow.getDecimal(currentRow.table.getFieldIndex("dsl"), -1);
        middleQuantity = currentRow.getDecimal(currentRow.table.getFieldIndex("zsl"), -1);
        smallQuantity = currentRow.getDecimal(currentRow.table.getFieldIndex("xsl"), -1);
        bigQuantityEdit.setText(formatDecimal(bigQuantity));
        middleQuantityEdit.setText(formatDecimal(middleQuantity));
        smallQuantityEdit.setText(formatDecimal(smallQuantity));

        // The editable state comes from xsdwlx, read into state above; highlightQuantities then
        // marks the index label from the row.
        updateEditableState();
        highlightQuantities(indexLabel, row);

        // setXSLX posts message 2, and removeMessages(2) then drops it before it runs, so the
        // customer price lookup is skipped and the row's stored Price is kept; message 5 only
        // redraws price and amount. In the else branch message 2 stays queued and the price is
        // looked up again.
        if (enabled || currentRow.getExtra("editrow") != null) {
            setXSLX(saleType);
            uiHandler.removeMessages(2);
            ArrayList<Row> xslx = (ArrayList<Row>) getXSLX().findRows("id", saleType);
            String xslxName = "正常销售";
            if (xslx.size() > 0) {
                Row xslxRow = xslx.get(0);
                xslxName = xslxRow.getString(xslxRow.table.getFieldIndex("mc"));
            }
            setComTypeName(xslxName);
            uiHandler.sendEmptyMessage(5);
        } else {
            setXSLX(saleType);
        }
        // Frozen stock is shown only for rows of a stock-checked order that are not new, using
        // oldQuantity formatted in three units.
        if (!SalesQueries.isOrderStockChecked(currentRow.getUuid(currentRow.table.getFieldIndex("ddzbid"))) || currentRow.getBoolean("isNew")) {
            frozenStockView.setVisibility(GONE);
        } else {
            frozenStockView.setVisibility(VISIBLE);
            int qty = currentRow.getInt(currentRow.table.getFieldIndex("oldQuantity"));
            String qtyText = SalesQueries.formatLongQuantityThreeUnits(qty, bigConvertRate.intValue(), bigUnitNameText, smallUnitNameText, middleConvertRate.intValue(), middleUnitNameText);
            qtyText = "冻结库存：" + qtyText;
            frozenStockView.setText(qtyText);
        }

        UUID productId = getProduct().getDisplayId();
        Date productionDate = currentRow.getDate(currentRow.table.getFieldIndex("ProduceDate"));
        BigDecimal convertRate = currentRow.getDecimal(currentRow.table.getFieldIndex("ProductConvertRate"), -1);
        String bigUnitName = currentRow.getString(currentRow.table.getFieldIndex("ProductBigUnitName"));
        String middleUnitName = currentRow.getString(currentRow.table.getFieldIndex("zjldw"));
        String smallUnitName = currentRow.getString(currentRow.table.getFieldIndex("ProductSmallUnitName"));
        int middleConvertRateValue = currentRow.getInt(currentRow.table.getFieldIndex("zjhsbl"));
        String unitText = "";

        // Outside customer mode the stock label shows only the unit names after "**". In customer
        // mode it shows the stock quantity, by production date when company info is present, or
        // "无库存" when the formatted text is empty.
        if (!UserSession.isCustomerMode) {
            unitText = ValueHelper.concatStrings("**", bigUnitName);
            if (!bigUnitName.equals(smallUnitName)) {
                unitText = ValueHelper.concatThree(unitText, "**", smallUnitName);
            }
        } else {
            long stockQuantity = 0;

            if (UserSession.hasCompanyInfo) {
                stockQuantity = SalesQueries.getStockBalance(productId, saleId, productionDate);
            } else {
                stockQuantity = SalesQueries.getStockOnHand(productId, saleId);
            }

            unitText = SalesQueries.formatLongQuantityThreeUnits(stockQuantity, convertRate.intValue(), bigUnitName, smallUnitName, middleConvertRateValue, middleUnitName);

            if (unitText.equals("")) {
                unitText = "无库存";
            }
        }

        // Stock text reaches the view through handler message 1.
        uiHandler.sendMessage(uiHandler.obtainMessage(1, unitText));
        loadProductImage(currentRow, stockIcon);
        loaded = true;
    }

    /**
     * While the price is locked, returns the first unit that has a positive quantity (1 big, 2
     * middle, 3 small); otherwise, or when all are zero, it returns 0.
     */
    private int getXSDWLX() {
        int xsdwlx = 0;

        if (priceLocked) {
            if (ValueHelper.parseEditDouble(bigQuantityEdit) > 0) {
                xsdwlx = 1;
            } else if (ValueHelper.parseEditDouble(middleQuantityEdit) > 0) {
                xsdwlx = 2;
            } else if (ValueHelper.parseEditIntValue(smallQuantityEdit) > 0) {
                xsdwlx = 3;
            }
        }
        return xsdwlx;
    }

    /**
     * Sale type 1201 hides the label with INVISIBLE, so its space is kept.
     */
    private void setComTypeName(String name) {
        if (saleType == 1201) {
            comTypeView.setText("");
            comTypeView.setVisibility(INVISIBLE);
        } else {
            comTypeView.setText(name);
            comTypeView.setVisibility(VISIBLE);
        }
    }

    /**
     * Builds a row view for a MainActivity context; any other context fails the cast. The three
     * quantity fields are registered with the activity, and touchListener goes on the price,
     * amount and quantity fields.
     */
    public static SaleItemView8 create(Context ctx) {
        ProductSelectRow layout = new ProductSelectRow(ctx, null, R.attr.list_item_upload_data);
        // onFinishInflate is called by hand because the view is built in code instead of inflated,
        // and the child view fields are used right after.
        layout.onFinishInflate();
        MainActivity activity = (MainActivity) ctx;
        activity.attachInputField(layout.bigQuantityEdit);
        activity.attachInputField(layout.smallQuantityEdit);
        activity.attachInputField(layout.middleQuantityEdit);
        layout.detailRow = activity;
        layout.priceEdit.setOnTouchListener(layout.touchListener);
        layout.amountEdit.setOnTouchListener(layout.touchListener);
        layout.bigQuantityEdit.setOnTouchListener(layout.touchListener);
        layout.middleQuantityEdit.setOnTouchListener(layout.touchListener);
        layout.smallQuantityEdit.setOnTouchListener(layout.touchListener);
        return layout;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public SaleItemView8(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Plus buttons add one to that unit's field and accept it only if checkQuantities passes. A
     * plus on a disabled field while the price is locked shows a toast instead. Minus buttons
     * subtract one, floor at zero and skip the check.
     */
    public void onQuantityClick(final View view) {

        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal middleQuantity = ValueHelper.parseTrimmedDecimal(middleQuantityEdit);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);

        if (view.getId() == bigPlusButton.getId()) {
            if (!bigQuantityEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
                return;
            }
            bigQuantityEdit.clearFocus();

            // The increment starts from the edit text, not the stored value, while the other two
            // units come from their trimmed field text.
            bigQuantity = ValueHelper.parseEditDecimal(bigQuantityEdit).add(BigDecimal.ONE);

            // setText runs before recalcAmounts because recalcAmounts reads all three quantities
            // back from the edit fields.
            if (checkQuantities(bigQuantity, middleQuantity, smallQuantity)) {
                bigQuantityEdit.setText(formatNonZeroDecimal(bigQuantity, ""));
                recalcAmounts();
            }
            UiHelper.focusEditText(bigQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(view);
            }
        } else if (view.getId() == bigMinusButton.getId()) {
            // Does nothing when the last accepted big quantity is already zero.
            if (this.bigQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            bigQuantityEdit.clearFocus();
            BigDecimal larv = ValueHelper.parseEditDecimal(bigQuantityEdit).subtract(BigDecimal.ONE);
            if (larv.compareTo(BigDecimal.ZERO) < 0) {
                larv = BigDecimal.ZERO;
            }
            bigQuantityEdit.setText(formatDecimal(larv));
            recalcAmounts();
            UiHelper.focusEditText(bigQuantityEdit, false);
        } else if (view.getId() == middlePlusButton.getId()) {
            if (!middleQuantityEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
                return;
            }
            middleQuantityEdit.clearFocus();

            middleQuantity = ValueHelper.parseEditDecimal(middleQuantityEdit).add(BigDecimal.ONE);

            if (checkQuantities(bigQuantity, middleQuantity, smallQuantity)) {
                middleQuantityEdit.setText(formatNonZeroDecimal(middleQuantity, ""));
                recalcAmounts();
            }
            UiHelper.focusEditText(middleQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(view);
            }
        } else if (view.getId() == middleMinusButton.getId()) {
            if (this.middleQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            middleQuantityEdit.clearFocus();
            BigDecimal larv = ValueHelper.parseEditDecimal(middleQuantityEdit).subtract(BigDecimal.ONE);
            if (larv.compareTo(BigDecimal.ZERO) < 0) {
                larv = BigDecimal.ZERO;
            }
            middleQuantityEdit.setText(formatDecimal(larv));
            recalcAmounts();
            UiHelper.focusEditText(middleQuantityEdit, false);
        } else if (view.getId() == smallPlusButton.getId()) {
            if (!smallQuantityEdit.isEnabled() && priceLocked) {
                UiHelper.showToastRes(detailRow, R.string.msg_ddw);
                return;
            }
            smallQuantityEdit.clearFocus();
            smallQuantity = ValueHelper.parseEditDecimal(smallQuantityEdit).add(BigDecimal.ONE);

            if (checkQuantities(bigQuantity, middleQuantity, smallQuantity)) {
                smallQuantityEdit.setText(formatDecimal(smallQuantity));
                recalcAmounts();
            }
            UiHelper.focusEditText(smallQuantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(view);
            }
        } else if (view.getId() == smallMinusButton.getId()) {
            if (this.smallQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            smallQuantityEdit.clearFocus();
            BigDecimal larv = ValueHelper.parseEditDecimal(smallQuantityEdit).subtract(BigDecimal.ONE);
            if (larv.compareTo(BigDecimal.ZERO) < 0) {
                larv = BigDecimal.ZERO;
            }
            smallQuantityEdit.setText(formatDecimal(larv));
            recalcAmounts();
            UiHelper.focusEditText(smallQuantityEdit, false);
        }
    }

    /**
     * Reads the three fields and stores them as accepted, then writes quantity, amount, unit type
     * and points to the row and syncs the linked sale-table row. It returns false and restores the
     * previous values when any field exceeds Integer.MAX_VALUE.
     */
    public final boolean recalcAmounts() {
        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal middleQuantity = ValueHelper.parseTrimmedDecimal(middleQuantityEdit);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);

        if (bigQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || middleQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || smallQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            bigQuantityEdit.setText(formatDecimal(this.bigQuantity));
            middleQuantityEdit.setText(formatDecimal(this.middleQuantity));
            smallQuantityEdit.setText(formatDecimal(this.smallQuantity));
            return false;
        }

        // The total is in small units: the big quantity times its rate, plus the middle quantity
        // times its rate, plus the small quantity; the amount is price times total, rounded
        // HALF_UP to 2 places.
        BigDecimal bigSmallQuantity = bigQuantity.multiply(bigConvertRate);
        BigDecimal quantity = ValueHelper.sumDecimalProduct(middleQuantity, middleConvertRate, bigSmallQuantity, smallQuantity);

        BigDecimal currAmount = unitPrice.multiply(quantity).setScale(2, RoundingMode.HALF_UP);
        this.bigQuantity = bigQuantity;
        this.middleQuantity = middleQuantity;
        this.smallQuantity = smallQuantity;

        // Price is written into the row only when it differs from the stored value.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, unitPrice) != 0) {
            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }

        amountEdit.setText(formatDecimal(currAmount));

        row.setDecimal("quantity", quantity);
        row.setDouble("Amount", currAmount.doubleValue());
        row.setDecimal("DSL", this.bigQuantity);
        row.setDecimal("ZSL", this.middleQuantity);
        row.setDecimal("XSL", this.smallQuantity);
        row.setInt("XSDWLX", state);
        BigDecimal jf = BigDecimal.ZERO;
        // Points (jf) are sljfxs times quantity plus jejfxs times amount, rounded by round2. They
        // are earned only within the session's date range and at a non-zero price, and are
        // otherwise 0.
        if (UserSession.isInDateRange() && unitPrice.compareTo(BigDecimal.ZERO) != 0) {
            jf = NumberUtils.round2(ValueHelper.multiplyFieldDecimal(row.table, "sljfxs", row, -1, quantity).add(ValueHelper.multiplyFieldDecimal(row.table, "jejfxs", row, -1, currAmount)));
        }
        row.values[row.table.getFieldIndex("jf")] = jf.toPlainString();

        Table table = getSaleTable();

        if (table != null) {
            // An existing linked row is updated; if the quantity falls to zero or below, it is
            // removed from the sale table, this row's rowid goes back to 0 and the link is
            // cleared.
            if (row.getExtra("editrow") != null) {
                Row editRow = (Row) row.getExtra("editrow");
                copyProductFields(row, editRow);

                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    table.rows.remove(editRow);
                    row.extras.put("editrow", null);
                }
            } else if (enabled) {
                Row editRow = table.newRow();
                int rowid = ValueHelper.addAndStoreField(table, "rowid", 1, editRow, "rowid");
                row.setInt("rowid", rowid);
                row.extras.put("editrow", editRow);
                copyProductFields(row, editRow);
                table.addRow(editRow);
            } else {
                Table saleTable = getSaleTable();
                if (saleTable != null) {
                    Row saleRow = saleTable.newRow();
                    int rowid = ValueHelper.addAndStoreField(saleTable, "rowid", 1, saleRow, "rowid");
                    row.setInt("rowid", rowid);
                    row.setInt("ConsignmentType", saleIndex);
                    row.values[row.table.getFieldIndex("isNew")] = "1";
                    fillDefaultDdzbid(row);
                    row.extras.put("editrow", saleRow);
                    copyProductFields(row, saleRow);
                    saleTable.addRow(saleRow);
                }
            }
        }
        sendPtcpUpdate();
        highlightQuantities(indexLabel, row);
        return true;
    }

    /**
     * Binds a list row: stores index and row, builds the product info, and shows the index label
     * and cached last sale price. A bind with update true leaves load to a later call and marks
     * the view unloaded.
     */
    @Override
    public void bindItem(int index, Row row, boolean update) {
        rowIndex = index;
        this.currentRow = row;
        // The index is also stored in the row's extras under RowIndex.
        row.extras.put("RowIndex", rowIndex);
        setProduct(new ProductInfo(this.currentRow.getUuid(currentRow.table.getFieldIndex("productId"))));
        productName = this.currentRow.getString(currentRow.table.getFieldIndex("productName"));
        productModel = this.currentRow.getString(currentRow.table.getFieldIndex("ProductModel"));

        ValueHelper.setTextSum(rowIndex, 1, indexLabel);

        if (this.currentRow.getExtra("jylsj") != null) {
            lastSalePriceView.setText(this.currentRow.getExtra("jylsj").toString());
        } else {
            lastSalePriceView.setText("--");
        }
        if (!update) {
            load();
        } else {
            loaded = false;
        }
    }

    /**
     * Resolves a sale type against the XSLX table, falling back to the table's first entry when
     * the id is unknown. It writes the result to the bound row and posts message 2 with the type
     * name. An empty table shows a one-time alert and leaves saleType unchanged.
     */
    private void setXSLX(final int type) {
        Table xslx = getXSLX();
        if (xslx.getRowCount() < 1) {
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(detailRow, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", type);
        int newType = type;
        String mc = "";
        if (rows.size() > 0) {
            Row row = rows.get(0);
            row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            row = rows.get(0);
            mc = row.getString(row.table.getFieldIndex("mc"));

        } else {
            Row row = getXSLX().getRow(0);
            newType = row.getInt(row.table.getFieldIndex("id"));
            row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            mc = row.getString(row.table.getFieldIndex("mc"));
        }

        // Here row is the bound field, since the local rows went out of scope; it is null while
        // load is running, and the write is then skipped.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != newType) {
            row.setInt("saleType", newType);
        }

        this.saleType = newType;
        // Any earlier pending message 2 is dropped, so only the latest sale type triggers a name
        // update and price lookup.
        uiHandler.removeMessages(2);
        Message msg = uiHandler.obtainMessage();
        msg.what = 2;
        msg.obj = mc;
        msg.sendToTarget();
    }

    /**
     * Validates and recalculates only while the field has focus, so text set by code is not
     * checked. It still recomputes the unit type and which fields are editable.
     */
    public void onBigQuantityEdited() {
        if (row == null) {
            return;
        }
        if (bigQuantityEdit.hasFocus()) {
            if (!checkInputs()) {
                // Focus is cleared before the old value is restored, so restoring the text is not
                // itself validated or recalculated.
                bigQuantityEdit.clearFocus();
                bigQuantityEdit.setText(formatDecimal(bigQuantity));
                return;
            }
        }

        state = getXSDWLX();
        updateEditableState();

        if (bigQuantityEdit.hasFocus()) {
            recalcAmounts();
        }
    }

    public void onMiddleQuantityEdited() {
        if (row == null) {
            return;
        }
        if (middleQuantityEdit.hasFocus()) {
            if (!checkInputs()) {
                middleQuantityEdit.clearFocus();
                middleQuantityEdit.setText(formatDecimal(middleQuantity));
                return;
            }
        }

        state = getXSDWLX();
        updateEditableState();

        if (middleQuantityEdit.hasFocus()) {
            recalcAmounts();
        }
    }

    public void onSmallQuantityEdited() {
        if (row == null) {
            return;
        }
        if (smallQuantityEdit.hasFocus()) {
            if (!checkInputs()) {
                smallQuantityEdit.clearFocus();
                smallQuantityEdit.setText(formatDecimal(smallQuantity));
                return;
            }
        }
        state = getXSDWLX();
        updateEditableState();

        if (smallQuantityEdit.hasFocus()) {
            recalcAmounts();
        }
    }

    // 弹出销售单位选择对话框，切换单价显示的单位
    public void showUnitDialog() {
        // Labels run big, middle, small. The middle label needs distinct big and small names and a
        // middle name; the small label needs distinct names. Their positions match unitMode.
        ArrayList<String> xmc = new ArrayList<String>();

        final List<String> spinnerItems = xmc;

        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitNameText, xmc);

        if (!bigUnitNameText.equals(smallUnitNameText)) {
            if (!middleUnitNameText.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), middleUnitNameText, xmc);
            }

            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitNameText, xmc);
        }

        ArrayList<String> destItems = new ArrayList<String>();

        // Each entry shows the per-small-unit price scaled to that unit. Example: price 2.5 with
        // big rate 12 and middle rate 6 gives 30.00/big, 15.00/middle and 2.5/small.
        for (int i = 0; i < spinnerItems.size(); i++) {
            BigDecimal price;
            if (i == 0) {
                price = unitPrice.multiply(bigConvertRate);
                destItems.add(ValueHelper.newBuilder(formatDecimalWithScale(price, 2, "0")).append(spinnerItems.get(i)).toString());
            } else if (i == 1 && spinnerItems.size() == 3) {
                price = unitPrice.multiply(middleConvertRate);
                destItems.add(ValueHelper.newBuilder(formatDecimalWithScale(price, 2, "0")).append(spinnerItems.get(i)).toString());
            } else {
                destItems.add(ValueHelper.newBuilder(formatNonZeroDecimal(unitPrice, "0")).append(spinnerItems.get(i)).toString());
            }
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.simple_spinner_item2, destItems);
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择销售单位";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.onClickListener = (dialog, which) -> {
            // Picking the unit already shown does nothing.
            if (unitSpinnerText.getText().toString().equals(spinnerItems.get(which))) {
                return;
            }
            String text = spinnerItems.get(which);
            boolean reopen = false;
            // If the price field has focus, focus moves to the amount field while the price text
            // is replaced and is then returned.
            if (priceEdit.hasFocus()) {
                amountEdit.requestFocus();
                reopen = true;
            }
            priceEdit.setText(formatAmount(unitPrice, which, bigConvertRate, middleConvertRate));
            if (reopen) {
                priceEdit.requestFocus();
            }
            unitSpinnerText.setText(text);
            // The chosen position becomes unitMode, which message 5 uses when it redraws the
            // price.
            unitMode = which;
        };
        listDialog.adapter = adapter;
        listDialog.show();
    }

    /**
     * Acts only on ACTION_UP. It resets the activity's search mode by leaving and re-entering it,
     * focuses the touched field and consumes the event; other actions pass through.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }

            detailRow.exitSearchMode();
            detailRow.enterSearchMode();

            v.requestFocus();
            return true;
        }
    };

    /**
     * Parses all three quantity fields, treating unparsable small text as zero, and runs
     * checkQuantities on them.
     */
    public boolean checkInputs() {
        BigDecimal bigQuantity = ValueHelper.parseEditDecimal(bigQuantityEdit);
        BigDecimal middleQuantity = ValueHelper.parseEditDecimal(middleQuantityEdit);
        BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText().toString());

        return checkQuantities(bigQuantity, middleQuantity, smallQuantity);
    }

    /**
     * Rejects totals above Integer.MAX_VALUE, a zero price on sale type 1201, a unit with no rate
     * set, and totals that go over the remaining order quantity. Note the two conversion checks
     * reject when the converted small-unit quantity has a fractional part.
     */
    public boolean checkQuantities(BigDecimal bigTotalQuantity, BigDecimal middleTotalQuantity, BigDecimal currentTotalQuantity)
    {
        BigDecimal smallTotalQuantity = bigTotalQuantity.multiply(bigConvertRate);
        BigDecimal totalQuantity = ValueHelper.sumDecimalProduct(middleTotalQuantity, middleConvertRate, smallTotalQuantity, currentTotalQuantity);
        if (totalQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
            return false;
        }

        if (unitPrice.compareTo(BigDecimal.ZERO) == 0 && saleType == 1201) {
            UiHelper.showToast("该产品的单价为0，不允许正常销售!");
            return false;
        }

        // 大单位数量无法换算成小单位数量时提示
        if (bigTotalQuantity.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(bigTotalQuantity.multiply(bigConvertRate)) > 0) {
            UiHelper.showToast("输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！");
            return false;
        }

        if (middleTotalQuantity.compareTo(BigDecimal.ZERO) > 0) {
            if (middleConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                return false;
            } else if (NumberUtils.toDouble(middleTotalQuantity.multiply(middleConvertRate)) > 0) {
                UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                return false;
            }
        }


        // Already-booked quantity. When not paused and this line has fhlx 1, it is the sum of
        // quantity over every sale-table row with the same zcpid, sale type and fhlx 1; otherwise
        // it is this row's quantity alone.
        int dhyskc = 0;
        BigDecimal bigSmallQuantity = bigTotalQuantity.multiply(bigConvertRate);
        int checkQuantity = ValueHelper.sumDecimalsToInt(middleTotalQuantity, middleConvertRate, bigSmallQuantity, currentTotalQuantity);
        int rowQuantity = row.getInt(row.table.getFieldIndex("quantity"));

        if (!UserSession.isPaused && currentRow.getInt(currentRow.table.getFieldIndex("fhlx")) == 1) {
            dhyskc = 0;
            for (Row itemRow : getSaleTable().rows) {
                if (ValueHelper.uuidFieldEquals(currentRow.table, "zcpid", currentRow, itemRow.getUuid(itemRow.table.getFieldIndex("zcpid"))) && itemRow.getInt(itemRow.table.getFieldIndex("saleType")) == currentRow.getInt(currentRow.table.getFieldIndex("saleType")) && itemRow.getInt(itemRow.table.getFieldIndex("fhlx")) == 1) {
                    dhyskc = ValueHelper.readFieldPlus(itemRow.table, "quantity", itemRow, dhyskc);
                }
            }
        } else {
            dhyskc = rowQuantity;
        }

        // Swaps this row's current quantity for the proposed total. Example: rows of 10 and 5
        // booked, this row holds 5, proposed 8 gives 10 - 5 + 8 + 5 = 18, which must not exceed
        // the remaining balance.
        int newQuantity = dhyskc - rowQuantity + checkQuantity;

        // The limit is the order detail's remainQty when paused, otherwise the customer stock for
        // customer, product, zcpid and sale type; a missing stock record fails the check.
        if (UserSession.isPaused) {
            SalesDetail byId = SalesDetail.findById(currentRow.getUuid(currentRow.table.getFieldIndex("dhcbid")));
            if (byId.remainQty >= newQuantity)
            {
                return true;
            }
        } else {
            UUID zcpid = row.getUuid(row.table.getFieldIndex("zcpid"));

            CustomerStock stock = CustomerStock.findByCustomerProductType(getKhda().id, getProduct().getDisplayId(), zcpid, saleType);

            if (stock != null && stock.quantity >= newQuantity) {
                return true;
            }
        }

        UiHelper.showToast("订货剩余不足！");
        return false;
    }

    /**
     * State 0 enables all three quantity fields; states 1, 2 and 3 leave only the big, middle or
     * small field enabled.
     */
    public final void updateEditableState() {
        bigQuantityEdit.setEnabled(state == 1 || state == 0);
        middleQuantityEdit.setEnabled(state == 2 || state == 0);
        smallQuantityEdit.setEnabled(state == 3 || state == 0);
    }
}
