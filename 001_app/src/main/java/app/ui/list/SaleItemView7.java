/*
 * Displays and edits one promotion line of a sales order as a list item. It binds a sale-table Row
 * into the quantity, price, amount, date and remark inputs, then loads price, stock and tip text.
 * When the quantity changes, it writes quantity, amount and points back into the row and keeps a
 * linked row in the sale table in step. It also recomputes the gift rows of the same promotion. A
 * main-looper Handler (uiHandler) runs UI steps by message code, and bindRow and commitQuantity
 * chain these steps by posting codes 1, 2, 3, 5, 7, 8 and 10. isPackMode, set from the promotion's
 * soldQuantity, decides whether the quantity input counts small units or big units converted by
 * convertRate.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.PriceSchemeFlowLayout;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.ItemAdapter2;
import app.config.AppConfig;
import app.config.PromotionItem;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Lazy list item: bindItem and load bind a row and set rowEditing, which isLoaded reports.
 */
@SuppressLint("SetTextI18n")
public class SaleItemView7 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    /**
     * Row kept for deferred binding; bindItem stores it and load rebinds it at rowIndex. The
     * inherited currentRow is the one edited and is briefly null during binding.
     */
    public Row currentRow7;
    public EditText dateInput;
    public Button minusButton;
    public Button plusButton;
    public TextView hintView;
    public TextView tipView;
    public TextView unitView;
    public TextView unitLabel;
    public TextView productNameView;
    /**
     * Price level code: taken from getPriceInfo "jgjb" or from a clicked price scheme, and forced
     * to 3 when a brand-product "dj" price overrides the base price.
     */
    public int priceLevel7;
    /**
     * Selects how prices are shown and labelled: bindRow sets 2 (small unit) in pack mode and 0
     * (big unit) otherwise; showPriceWarning also handles 1, the middle unit via packRatio.
     */
    public int priceMode;
    public ImageView imageView;
    public TextView priceLevelView;
    public TextView lsxsView;
    public ImageView vipIcon;
    public PromotionItem promotion;
    public UUID promotionId;
    public EditText quantityInput;
    public EditText priceInput;
    public EditText amountInput;
    public PriceSchemeFlowLayout schemeLayout;
    public BigDecimal basePrice;
    public String bigUnit;
    public String midUnit;
    /**
     * Small units per big unit, from "ProductConvertRate". For example, convertRate 12 with
     * cartonQty 2 and pieceQty 3 gives a total quantity of 2 × 12 + 3 = 27.
     */
    public BigDecimal convertRate;
    public int rowIndex;
    public SaleType saleTypeInfo;
    /**
     * Read from "spsx"; commitQuantity checks main-product stock only when this is 0.
     */
    public int stockCheckMode;
    public UUID productId;
    public UUID brandId;
    public TextView totalView;
    public String productName;
    public String productModel;
    public String smallUnit;
    /**
     * Read from "zjhsbl"; its int value is passed to the stock text and quantity formatter, and
     * showPriceWarning divides by it in priceMode 1 when it is positive.
     */
    public BigDecimal packRatio;
    @Override
    public void sendUpdateBroadcast() {
        Intent intent=new Intent("com.ixrilor.action.cx_update");
                intent.setPackage(AppUtils.packageName);
        intent.putExtra("cxzbid", promotionId.toString());
        context.sendBroadcast(intent);
    }
    /**
     * True when the promotion's soldQuantity is above zero. The input then counts small units and
     * promotion multiples divide by soldQuantity; otherwise it counts big units and multiples
     * divide by orderedQuantity.
     */
    public boolean isPackMode;
    public EditText remarkInput;
    /**
     * Last committed big-unit and small-unit quantities; they restore the quantity input whenever
     * validation or a stock check fails.
     */
    public BigDecimal cartonQty;
    public BigDecimal pieceQty;
    /**
     * Shared by the price, amount and quantity inputs through build.
     */
    public View.OnTouchListener touchListener;

    public SaleItemView7(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Numeric fields start at zero and ids at the empty GUID, so arithmetic and comparisons
        // made before the first bind do not meet null.
        packRatio = convertRate = cartonQty = pieceQty = price = BigDecimal.ZERO;
        productId = brandId = GuidHelper.emptyGuid();
        saleTypeInfo = null;
        bigUnit = midUnit = "";
        smallUnit = productName = productModel = "";
        rowIndex = -1;
        stockCheckMode = orderSaleType = 0;
        cachedSaleTypes = null;
        sameProductRows = new ArrayList<>();
        promotionId = GuidHelper.emptyGuid();
        isPackMode = false;
        // Message codes: 0 binds a row, 1 shows stock text, 2 loads price schemes, 3 applies the
        // sale-type price, 5 refreshes price and amount, 7 sets the tip, 8 applies linked-row
        // values, 10 checks the price range.
        uiHandler=new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 7:
                        // Code 7 carries the formatted same-product quantity, or "" to hide the
                        // tip.
                        setTipText(SaleItemView7.this,(String) msg.obj);
                        break;
                    case 1:
                        SaleItemView7.this.messageView.setText((String) msg.obj);
                        break;
                    case 0:
                        bindRow((Row) msg.obj, msg.arg1);
                        break;
                    case 8:
                        applyRowValues(SaleItemView7.this);
                        break;
                    case 2: {
                        SaleItemView7 v=SaleItemView7.this;
                        // Code 2 reveals the scheme layout on first use, then fills it with a
                        // fresh adapter over the price table for this customer, product, brand,
                        // sale type and promotion.
                        if (v.schemeLayout.getVisibility() == View.GONE) {
                            v.schemeLayout.setVisibility(View.VISIBLE);
                        }
                        Table table1 = SalesQueries.loadPriceTable(
                                getKhda().id,
                                productId, brandId, orderSaleType, promotion, 0);
                        ArrayAdapter<Row> adapter = new ItemAdapter2(feedback);
                        adapter.clear();
                        adapter.addAll(table1.rows);
                        schemeLayout.setAdapter(adapter);
                        break;
                    }
                    case 3: {
                        updateDjEnable();
                        // Code 3 is posted by setXSLX and needs saleTypeInfo set. The price is
                        // basePrice times the sale-type ratio, for example 10 × 1.0 = 10.
                        HashMap<String, Object> priceMap=SalesQueries.getPriceInfo(getKhda().id,productId,brandId);
                        basePrice=(BigDecimal) priceMap.get("price");
                        priceLevel7 =(Integer)priceMap.get("jgjb");

                        price = basePrice.multiply(saleTypeInfo.price);
                        setXTDJ(basePrice);
                        setXtdjJgjb(priceLevel7);
                        BigDecimal temp = BigDecimal.ZERO;
                        // When both session flags are on, a nonzero "dj" on the first
                        // brand-product row replaces the base price and sets level 3. For example,
                        // dj 8 with ratio 0.5 gives a price of 4.
                        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                            Table table = SalesQueries.findBrandProducts(productId, getKhda().id);
                            if (table != null && table.getRowCount() > 0) {
                                Row row = table.getRow(0);
                                temp = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                            }
                        }
                        if (temp.compareTo(BigDecimal.ZERO) != 0) {
                            price = temp.multiply(saleTypeInfo.price);
                            priceLevel7 = 3;
                        }
                        // Stores the chosen price and level in the row's sccjdj and sccjjgjb
                        // fields before code 5 displays them.
                        currentRow.values[currentRow.table.getFieldIndex("sccjdj")] = price.toPlainString();
                        currentRow.values[currentRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel7);
                        uiHandler.sendEmptyMessage(5);
                        break;
                    }
                    case 5: {
                        priceInput.clearFocus();
                        // Code 5 shows the price in the unit chosen by priceMode. The amount is
                        // price × (cartonQty × convertRate + pieceQty), rounded half up to 2
                        // places. For example, 2.5 × (2 × 12 + 3) = 67.50.
                        priceInput.setText(multiplyAmount(price, priceMode, convertRate, packRatio));
                        setPriceLevel(priceLevel7);
                        BigDecimal quantity = cartonQty.multiply(convertRate).add(pieceQty);
                        BigDecimal amount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                        amountInput.setText(formatDecimal( amount));
                        // Price, amount and points go into the row only when it is bound; the
                        // linked row is then synced and listeners are notified.
                        if (currentRow != null) {
                            currentRow.values[currentRow.table.getFieldIndex("price")] = price.toPlainString();
                            currentRow.values[currentRow.table.getFieldIndex("amount")] = amount.toPlainString();
                            BigDecimal jf = calcJf(amount, quantity);
                            currentRow.values[currentRow.table.getFieldIndex("jf")] = jf.toPlainString();
                        }
                        setEditRowValue(currentRow);
                        sendUpdateBroadcast();
                        break;
                    }
                    case 10:
                        // Code 10 arrives through postRefreshMessage.
                        checkPriceRange(SaleItemView7.this);
                        break;
                }
            }
        };
        // Reacts only to ACTION_UP. It hides the keyboard, notifies the activity, queues the
        // price-scheme load and focuses the touched input. Returning true consumes the up event.
        touchListener = (v, event) -> {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            feedback.hideKeyboard();
            feedback.onInputTouched();
            uiHandler.sendEmptyMessage(2);
            v.requestFocus();
            return true;
        };
        // Stays false until bindItem or load has bound a row.
        rowEditing = false;
    }

    public boolean rowEditing;
    @Override
    public boolean isLoaded() {
        return rowEditing;
    }

    /**
     * Queried on first use with the orderSaleType current at that moment, then reused for this
     * view.
     */
    public Table cachedSaleTypes;

    /**
     * 销售类型查询
     */
    private Table getXSLX() {
        if (cachedSaleTypes == null) {
            cachedSaleTypes = querySaleTable(orderSaleType);
        }
        return cachedSaleTypes;
    }

    /**
     * An empty text hides the tip. Otherwise the tip is shown and its text is replaced only when
     * it differs; a null text would throw.
     */
    public static void setTipText(SaleItemView7 v, String text) {
        if (text.equals("")) {
            v.tipView.setVisibility(View.GONE);
        } else {
            v.tipView.setVisibility(View.VISIBLE);
            if (!ValueHelper.textEquals(v.tipView, text)) {
                v.tipView.setText(text);
            }
        }
    }

    /**
     * Compares the row's Price with its minimum zdsj and maximum zgsj. The maximum is checked only
     * when it is positive, so 0 means no ceiling. For example, price 5 with zdsj 6 warns with
     * compare 0. The error view is cleared only if it is showing.
     */
    public static void checkPriceRange(SaleItemView7 v) {
        if (v.currentRow == null) return;
        BigDecimal price = v.currentRow.getDecimal(v.currentRow.table.getFieldIndex("Price"), -1);
        BigDecimal zdsj = v.currentRow.getDecimal(v.currentRow.table.getFieldIndex("zdsj"), -1);
        BigDecimal zgsj = v.currentRow.getDecimal(v.currentRow.table.getFieldIndex("zgsj"), -1);
        if (price.compareTo(zdsj) < 0) {
            v.showPriceWarning(zdsj, 0);
        } else if (zgsj.doubleValue() > 0 && price.compareTo(zgsj) > 0) {
            v.showPriceWarning(zgsj, 1);
        } else if (v.errorView.getVisibility() != View.GONE) {
            v.errorView.setVisibility(View.GONE);
            v.errorView.setError(null);
            v.errorView.setText("");
        }
    }

    public TextView errorView;
    public TextView messageView;
    /**
     * Price and amount are enabled or disabled together, since either one edits the line's value.
     */
    private void setDJEnable(boolean z) {
        this.priceInput.setEnabled(z);
        this.amountInput.setEnabled(z);

    }
    @Override
    public void load() {
        bindRow(currentRow7, rowIndex);
        rowEditing = true;
    }

    @SuppressLint("HandlerLeak")
    public Handler uiHandler;

    /**
     * Creates SaleItemView7_ with the list_item_upload_data style attribute and calls
     * onFinishInflate directly so the child views exist. It then registers the three numeric
     * inputs with the activity. The context must be a MainActivity, or the cast throws
     * ClassCastException.
     */
    public static SaleItemView7 build(Context context) {
        SaleItemView7_ view = new SaleItemView7_(context, null, com.ixrilor.fenxiao.R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.registerInput(view.quantityInput);
        activity.registerInput(view.priceInput);
        activity.registerInput(view.amountInput);
        view.feedback = activity;
        view.priceInput.setOnTouchListener(view.touchListener);
        view.amountInput.setOnTouchListener(view.touchListener);
        view.quantityInput.setOnTouchListener(view.touchListener);
        view.remarkInput.setFilters(UiUtils.getInputFilters());
        return view;
    }

    /**
     * currentRow is cleared while the inputs are filled, so code that checks it for null, such as
     * setPriceLevel, leaves the row alone. It is restored before highlightStock.
     */
    public void bindRow(Row row, int position) {
        currentRow = null;
        setRowNumber(row.table.rows.indexOf(row));
        boolean isLsxs = row.getBoolean("lsxs");
        if (isLsxs) {
            lsxsView.setVisibility(View.VISIBLE);
        } else {
            lsxsView.setVisibility(View.GONE);
        }
        priceLevelView.setText("促销价");
        promotionId = row.getUuid(row.table.getFieldIndex("PromotionID"));
        UUID promotionItemId = row.getUuid(row.table.getFieldIndex("promotionItemId"));
        productName = row.getString(row.table.getFieldIndex("productName"));

        productId = row.getUuid(row.table.getFieldIndex("productId"));
        brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        // The VIP icon follows the product's pendingReview flag.
        boolean hasImage = (new ProductInfo(productId)).pendingReview;
        if (hasImage) vipIcon.setVisibility(View.VISIBLE);
        else vipIcon.setVisibility(View.GONE);

        bigUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnit = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        packRatio = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        promotion = new PromotionItem(promotionItemId);
        // Pack mode is decided per bound row from its promotion item.
        isPackMode = promotion.soldQuantity.compareTo(BigDecimal.ZERO) > 0;
        productModel = row.getString(row.table.getFieldIndex("ProductModel"));

        // The model part is drawn smaller and in another colour. For example, name "Tea" and model
        // "500ml" give spans from index 3 to 9.
        String productInfo = productName + " " + productModel;
        SpannableString ss = new SpannableString(productInfo);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), com.ixrilor.fenxiao.R.color.date_dialog_textColor)), productName.length(), productInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), productName.length(), productInfo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(ss);
        ValueHelper.setFieldText(row.table, "bz", row, remarkInput);
        hintView.setVisibility(View.INVISIBLE);
        stockCheckMode = row.getInt(row.table.getFieldIndex("spsx"));
        String date = row.getString(row.table.getFieldIndex("dyyscrq"));
        // An empty date or 2000-01-01 counts as no production date and leaves the input blank.
        if (date.isEmpty() || date.equals("2000-01-01")) {
            dateInput.setText("");
        } else {
            dateInput.setText(date);
        }
        rowIndex = position;
        currentRow = row;
        highlightStock(totalView, row);
        String b = bigUnit;
        String s = smallUnit;
        // Pack mode shows and prices the small unit (priceMode 2); otherwise it uses the big unit
        // (priceMode 0).
        if (isPackMode) {
            unitView.setText(s);
            ValueHelper.setConcatText("元/", s, unitLabel);
            priceMode = 2;
        } else {
            unitView.setText(b);
            ValueHelper.setConcatText("元/", b, unitLabel);
            priceMode = 0;
        }
        basePrice=(BigDecimal) SalesQueries.getPriceInfo(getKhda().id,productId,brandId).get("price");
        setXTDJ(basePrice);
        price = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        // A zero stored price triggers a sale-type lookup, which ends in message 3 recomputing the
        // price from basePrice.
        if (price.compareTo(BigDecimal.ZERO) == 0) {
            setXSLX(AppConfig.getLineCount());
        }
        // Outside pack mode the stored per-small-unit price is shown per big unit. For example,
        // 2.5 with convertRate 12 displays 30 at two decimals.
        priceInput.setText(isPackMode ? formatDecimalWithDefault(price,  "0"):formatScale(price.multiply(convertRate), 2,  "0"));
        postRefreshMessage();
        // Field values are copied into locals so the background stock query uses this bind's
        // values even if the view is rebound before it runs.
        UUID productId = this.productId;
        BigDecimal convertRate = this.convertRate;
        String b1 = this.bigUnit;
        String m = this.midUnit;
        String s1 = this.smallUnit;
        int packRatio = this.packRatio.intValue();
        // The stock text is built on the single-thread executor and handed back to the main thread
        // as message 1.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String stockText = stockText(stockId, productId, convertRate, b1, m, s1, packRatio);
            uiHandler.sendMessage(uiHandler.obtainMessage(1, stockText));
        });
        showQuantities(row);
        row.setValue("ckckid", stockId);
        loadProductImage(row, imageView);
        updateDjEnable();
        sameProductRows.clear();
        // Sums Quantity over normal-sale (1201) rows of the same product and promotion in the
        // order's table, and collects those rows. After 200 ms it shows the formatted total as the
        // tip, or hides the tip when the total is 0. It returns without posting when the converted
        // rate is 0.
        uiHandler.post(() -> {
            if(this.convertRate.intValue()==0) {
                ValueHelper.appendPair(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            int a=0;
            for (Row row1:saleDataSet.getTable(orderSaleType).rows){
                if(row1.getUuid(row1.table.getFieldIndex("productId")).equals(this.productId)&&
                        row1.getInt(row1.table.getFieldIndex("saleType"))==1201&&
                        row1.getUuid(row1.table.getFieldIndex("PromotionID")).equals(promotionId)
                ){
                    a=ValueHelper.addInt(row1.table,"Quantity",row1,a);
                    sameProductRows.add(row1);
                }
            }
            Message msg1 = uiHandler.obtainMessage();
            msg1.what = 7;
            msg1.obj = "";
            if (a != 0) {
                msg1.obj = SalesQueries.formatQuantity(a, this.convertRate.intValue(), this.packRatio.intValue(), bigUnit, midUnit, smallUnit);
            }
            uiHandler.sendMessageDelayed(msg1, 200);
        });
        Row row2=currentRow;
        // Links the bound row to the first sale-table row with the same product, sale type,
        // promotion and production date. It copies that row's rowid and fields, then posts 8 to
        // redisplay them. Rows without a promotion are skipped.
        uiHandler.post(() -> {
            if (row2.getUuid(row2.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                return;
            }
            int rowCount=getSaleTable().getRowCount();
            List<Row> rows = getSaleTable().rows;
            for (int i = 0; i < rowCount; i++) {
                Row srow = rows.get(i);
                if (srow.getUuid(srow.table.getFieldIndex("ProductId")).equals(row2.getUuid(row2.table.getFieldIndex("ProductId")))
                        && srow.getInt(srow.table.getFieldIndex("SaleType"))== row2.getInt(row2.table.getFieldIndex("SaleType"))
                        && srow.getUuid(srow.table.getFieldIndex("PromotionID")).equals(row2.getUuid(row2.table.getFieldIndex("promotionId")))
                        && srow.getString(srow.table.getFieldIndex("produceDate")).equals(row2.getString(row2.table.getFieldIndex("produceDate")))) {
                    row2.extras.put("editrow", srow);
                    row2.setInt("rowid",srow.getInt(srow.table.getFieldIndex("rowid")));
                    copyProductFields(srow, row2);
                    uiHandler.sendMessage(uiHandler.obtainMessage(8));
                    break;
                }
            }
        });
        // Applies a price scheme only when the isPrintEnabled flag is set. It ignores read-only
        // rows, rejects rows whose bigPrice is "--", and rejects level 3.
        schemeLayout.setOnPriceSchemeItemClickListener((view1, position1) -> {
            if (!UserSession.isPrintEnabled) {
                UiHelper.showMessage(feedback, "没有修改单价的权限，不能选择指定价格方案。",new Object[0]);
                return;
            }
            Row priceRow = (Row) schemeLayout.getAdapter().getItem(position1);
            if (priceRow == null) return;
            else if (priceRow.getBoolean("isReadOnly")) {
                return;
            } else if (ValueHelper.fieldEquals(priceRow.table,"bigPrice",priceRow,"--")) {
                UiHelper.showToast("客户不能使用此价格方案。");
                return;
            } else {
                this.priceLevel7=priceRow.getInt(priceRow.table.getFieldIndex("jgjb"));
                if (priceLevel7 == 3) {
                    UiHelper.showToast("促销不能使用最近价。");
                    return;
                }

                BigDecimal temp_price = priceRow.getDecimal(priceRow.table.getFieldIndex("price"), -1);
                priceInput.clearFocus();
                amountInput.clearFocus();
                priceInput.setText(isPackMode? formatDecimalWithDefault(temp_price, "0"):formatScale(temp_price.multiply(this.convertRate), 2, "0"));
                price = temp_price;
                setXTDJ(temp_price);
                this.currentRow.setValue("price", temp_price);
                this.currentRow.setInt("jgjb", priceLevel7);
                // The quantity is converted to small units outside pack mode before pricing. For
                // example, input 2 with convertRate 12 gives 24, and at price 1.5 the amount is
                // 36.00. Zero quantity leaves the amount unchanged.
                BigDecimal quantity = isPackMode ? ValueHelper.decimalOf(quantityInput) : ValueHelper.decimalOf(quantityInput).multiply(this.convertRate);
                if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal amount = temp_price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                    ValueHelper.setDecimalText(amount, amountInput);
                    // The stored amount drops trailing zeros, and the linked row gets the new
                    // price and amount.
                    currentRow.values[currentRow.table.getFieldIndex("amount")]=amount.stripTrailingZeros().toPlainString();
                    if(currentRow.getExtra("editrow")!=null){
                        copyProductFields(currentRow,(Row) currentRow.getExtra("editrow"));
                    }
                    sendUpdateBroadcast();
                }
            }
        });
    }
    /**
     * Defers the price-range check to the handler so it runs after the current binding work.
     */
    public void postRefreshMessage() {
        uiHandler.sendEmptyMessage(10);
    }
    //销售类型，正常销售为1201
    private void setXSLX(int lineCount) {
        int xslxId = lineCount;
        BigDecimal xssl;
        String xslxname = "正常销售";
        saleTypeInfo = new SaleType(1201, "正常销售", new BigDecimal("1.0"));
        if (getXSLX().getRowCount() <= 0) {
            return;
        }
        ArrayList<Row> findedRows = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(lineCount));
        if (findedRows.size() > 0) {
            xslxname = findedRows.get(0).getString(findedRows.get(0).table.getFieldIndex("mc"));
            xssl = findedRows.get(0).getDecimal(findedRows.get(0).table.getFieldIndex("jgb"), -1);
        } else if (orderSaleType == 1) {
            Row first = getXSLX().getRow(0);
            xslxId = first.getInt(first.table.getFieldIndex("id"));
            xslxname = first.getString(first.table.getFieldIndex("mc"));
            xssl = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
        } else {
            xssl = new BigDecimal("1");
            xslxId = 1201;//默认为正常销售类型
        }
        saleTypeInfo = new SaleType(xslxId, xslxname, xssl);
        if (currentRow != null) {
            if (currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != xslxId) {
                currentRow.setInt("saleType",xslxId);
            }
        }
        // Removing pending code 3 first collapses repeated calls into one price recompute.
        uiHandler.removeMessages(3);
        uiHandler.sendEmptyMessage(3);
    }

    /**
     * Pack mode shows the small-unit count xsl; otherwise it shows the big-unit count dsl.
     */
    public final void showQuantities(Row row) {
        cartonQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        pieceQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        BigDecimal quantity = isPackMode ? pieceQty : cartonQty;
        quantityInput.setText(formatDecimal(quantity));
        amountInput.setText(formatDecimal(row.getDecimal(row.table.getFieldIndex("Amount"), -1)));
    }

    /**
     * Flag SFXSNXGJG equal to 1 always enables price editing, and 0 enables it only when
     * isPrintEnabled is set; any other value disables it. currentRow must be bound.
     */
    public final void updateDjEnable() {
        int i = this.currentRow.getInt(this.currentRow.table.getFieldIndex("SFXSNXGJG"));
        boolean a=false;
        if ((i == 0 && UserSession.isPrintEnabled) || (i == 1)) {
            a=true;
        }
        setDJEnable(a);
    }

    /**
     * Plus adds one, commits and, if set, notifies newShopClick. Minus ignores an empty input and
     * clamps at zero, so 0 stays 0. A failed check restores the last committed quantity without
     * committing.
     */
    public void onClick8(View view) {
        BigDecimal value;
        if (view.getId() == plusButton.getId()) {
            if (checkQuantityValid()) {
                quantityInput.clearFocus();
                value = ValueHelper.decimalOf(quantityInput);
                value = value.add(BigDecimal.ONE);
                quantityInput.setText(formatDecimal(value));
                commitQuantity();
                UiUtils.focusEditText(quantityInput, false);
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                quantityInput.clearFocus();
                quantityInput.setText(formatDecimal(isPackMode ? pieceQty : cartonQty));
            }
        } else if (view.getId() == minusButton.getId()) {
            boolean a=ValueHelper.isEmpty(quantityInput);
            if (a) {
                return;
            }
            if (!checkQuantityValid()) {
                quantityInput.clearFocus();
                value = isPackMode ? pieceQty : cartonQty;
                quantityInput.setText(formatDecimal(value));
            } else {
                quantityInput.clearFocus();
                value = ValueHelper.decimalOf(quantityInput);
                value = value.subtract(BigDecimal.ONE);
                value = value.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : value;
                quantityInput.setText(formatDecimal(value));
                commitQuantity();
                UiUtils.focusEditText(quantityInput, false);
            }
        }
    }

    /**
     * The upper bound keeps the value inside the int range that commitQuantity parses, and a zero
     * unit price blocks the sale; each rejection shows a toast.
     */
    public boolean checkQuantityValid() {
        BigDecimal value = ValueHelper.decimalOf(quantityInput);
        String msg;
        if (value.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            msg = "输入的数量过大，请重新输入！";
        } else if (price.compareTo(BigDecimal.ZERO) == 0) {
            msg = "该产品的单价为0，不允许正常销售!";
        } else {
            return true;
        }
        UiHelper.showToast(msg);
        return false;
    }

    public List<Row> sameProductRows;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            uiHandler.sendEmptyMessage(2);
        }
        return true;
    }

    /**
     * Checks run inside do/while(false) so a break jumps past the remaining checks with pass
     * false. On success it writes quantities, amount and points into currentRow. It then updates
     * or creates the linked sale-table row, recomputes this promotion's gift rows, refreshes the
     * tip and broadcasts.
     */
    public final boolean commitQuantity() {
        int quantity = ConvertUtils.toInt(quantityInput.getText().toString().trim());
        // Converted to small units outside pack mode; for example, 3 big units with convertRate 12
        // give 36.
        int realQuantity = isPackMode ? quantity : convertRate.intValue() * quantity;
        boolean pass = true;
        do {
            if (stockCheckMode == 0) {
                ProductInfo product = new ProductInfo(productId);
                //检查是否有足够库存可完成新增现货销售
                if (!hasStock(stockId, product.getDisplayId(), realQuantity)) {
                    pass = false;
                    String msg = UserSession.isCustomerMode ? "库存不足！" : "无法完成销售！";
                    UiHelper.showToast(msg);
                    break;
                }
            }
            BigDecimal productQuantity = BigDecimal.valueOf(realQuantity);
            BigDecimal cxbs;
            BigDecimal productSumQuantity=BigDecimal.ZERO;
            // Adds the new quantity to the dsl or xsl already on normal-sale rows for this
            // promotion and product. For example, outside pack mode, existing 2 plus 36 / 12 = 3
            // gives 5; with orderedQuantity 2 the multiple is 2.50.
            for(Row row1:getSaleTable().rows){
                UUID id = row1.getUuid(row1.table.getFieldIndex("promotionid"));
                if (id.equals(GuidHelper.emptyGuid()) || !id.equals(promotionId)
                        || row1.getInt(row1.table.getFieldIndex("saleType")) != 1201
                        || !ValueHelper.uuidFieldEquals(row1.table, "productid", row1, productId)) {
                    continue;
                }
                productSumQuantity = ValueHelper.addDecimal(row1.table, isPackMode ? "xsl" : "dsl", row1, -1, productSumQuantity);
            }
            if (isPackMode) {
                productSumQuantity = productSumQuantity.add(productQuantity);
                cxbs = productSumQuantity.divide(promotion.soldQuantity, 2, BigDecimal.ROUND_HALF_UP);
            } else {
                productSumQuantity = productSumQuantity.add(productQuantity.divide(convertRate, 2, BigDecimal.ROUND_HALF_UP));
                cxbs = productSumQuantity.divide(promotion.orderedQuantity, 2, BigDecimal.ROUND_HALF_UP);
            }
            // intValue truncates, so 2.50 yields 2 gift sets and a partial set earns none.
            int cxbs2 = cxbs.intValue();
            //检查是否有足够库存可完成新增赠品销售
            List<PromotionItem> list = promotion.loadChildren(promotionId);
            if (list != null) {
                for (PromotionItem item : list) {
                    if (item.isMainProduct) {
                        continue;
                    }
                    // Each gift needs its item quantity times the multiple, and stock is checked
                    // only for gift products whose sortOrder is 0.
                    int intQuantity = item.quantity.intValue() * cxbs2;
                    if (item.product.sortOrder == 0) {
                        ProductInfo product = new ProductInfo(item.productId);
                        if (!hasStock(stockId, product.getDisplayId(), intQuantity)) {
                            pass = false;
                            String msg = UserSession.isCustomerMode ? ValueHelper.appendToString(ValueHelper.builderOf("赠品【"),item.productName,"】库存不能满足出库需要！") : "赠品库存不足，不能满足出库需要！";
                            UiHelper.showToast(msg);
                            break;
                        }
                    }
                }
            } else {
                // A null child list fails the commit.
                pass = false;
            }
        } while (false);
        if (!pass) {
            quantityInput.clearFocus();
            quantityInput.setText(formatDecimal(isPackMode ? pieceQty : cartonQty));
            return false;
        }
        Table saleTable = getSaleTable();
        if (saleTable == null) return false;
        // unitType stays 0 unless enabled is set; it is then 3 for small-unit entry and 1 for
        // big-unit entry.
        unitType = 0;
        if (isPackMode) {
            pieceQty = BigDecimal.valueOf(quantity);
            cartonQty = BigDecimal.ZERO;
            if (enabled) {
                unitType = 3;
            }
        } else {
            cartonQty = BigDecimal.valueOf(quantity);
            pieceQty = BigDecimal.ZERO;
            if (enabled) {
                unitType = 1;
            }
        }
        // The amount is rounded half up to 2 places. For example, 3 big units × 12 at price 1.5
        // give 54.00.
        BigDecimal totalQuantity = cartonQty.multiply(convertRate).add(pieceQty);
        currentRow.values[currentRow.table.getFieldIndex("quantity")] = totalQuantity.toPlainString();
        currentRow.values[currentRow.table.getFieldIndex("dsl")] = cartonQty.toPlainString();
        currentRow.values[currentRow.table.getFieldIndex("xsl")] = pieceQty.toPlainString();
        currentRow.setInt("xsdwlx",unitType);
        BigDecimal amount = totalQuantity.multiply(price).setScale(2, BigDecimal.ROUND_HALF_UP);
        currentRow.values[currentRow.table.getFieldIndex("amount")] = amount.toPlainString();
        amountInput.clearFocus();
        amountInput.setText(formatScale(amount, 8, ""));
        BigDecimal jf = calcJf(amount, totalQuantity);
        currentRow.values[currentRow.table.getFieldIndex("jf")] = jf.toPlainString();
        highlightStock(totalView, currentRow);
        //添加和编辑时候判断销售类型的行
        int teamNum = -1;
        int row2add = -1;
        boolean isanycxData=false;
        if (currentRow.getExtra("editrow") != null) {
            row2add = -1;
            isanycxData=true;
            teamNum = currentRow.getInt(currentRow.table.getFieldIndex("TeamNum"));
        } else {
            int i = 0;
            for (int cnt = saleTable.rows.size(); i < cnt; i++) {
                Row row = saleTable.rows.get(i);
                UUID id = row.getUuid(row.table.getFieldIndex("promotionid"));
                if (id.equals(GuidHelper.emptyGuid()))
                    continue;
                if (id.equals(promotionId)) {
                    int type = row.getInt(row.table.getFieldIndex("saleType"));
                    //找到“正常销售”类型的行
                    if (type == 1201 || row2add == -1) {//正常销售
                        teamNum = row.getInt(row.table.getFieldIndex("TeamNum"));
                        // row2add ends at the last normal-sale row of this promotion, or with none
                        // at its first gift row. The new row is inserted at that index and reuses
                        // its TeamNum.
                        row2add = i;
                    }
                    isanycxData=true;
                }
            }
        }
        //获取赠品
        List<PromotionItem> items = promotion.loadChildren(promotionId);
        //复制列表
        List<PromotionItem> items1 = new ArrayList<>();
        if (items != null) {
            for (PromotionItem item : items) {
                if (!item.isMainProduct) {
                    items1.add(item);
                }
            }
        }
        //存在促销数据
        if (isanycxData) {
            //获取编辑行数据
            if (row2add == -1) {
                Row row = (Row) currentRow.getExtra("editrow");
                copyProductFields(currentRow,row);
            } else {
                // The new row and currentRow share rowid max + 1, and the new row becomes
                // currentRow's linked "editrow".
                Row newRow = saleTable.newRow();
                int maxRowId = saleTable.getMaxLength("rowid");
                int rowid=maxRowId + 1;
                currentRow.setInt("teamNum",teamNum);
                currentRow.setInt("rowid",rowid);
                newRow.setInt("rowid",rowid);
                copyProductFields( currentRow, newRow);
                currentRow.extras.put("editrow", newRow);
                saleTable.insertRow(newRow, row2add);
            }
            List<Row> list=currentRow.table.rows;
            // getCXBS reads the table after the insert, so the multiple covers every normal-sale
            // row of this promotion, the new one included.
            BigDecimal cxbs = getCXBS();
            for (Row row1 : list) {
                // Only gift rows (1202) of this promotion are recomputed.
                if (row1.getInt(row1.table.getFieldIndex("saleType"))!=1202) {
                    continue;
                }
                UUID promotionid = row1.getUuid(row1.table.getFieldIndex("promotionId"));
                if (promotionid.equals(GuidHelper.emptyGuid()) || !promotionid.equals(promotionId)) {
                    continue;
                }

                UUID productid = row1.getUuid(row1.table.getFieldIndex("productid"));
                PromotionItem findItem = null;
                for (PromotionItem item : items1) {
                    if (!item.productId.equals(productid)) {
                        continue;
                    }
                    findItem = item;
                    items1.remove(findItem);
                    break;
                }
                if (findItem != null) {
                    int multipleQuantity = cxbs.intValue() * findItem.quantity.intValue();
                    //获取编辑行数据,判断是否为被编辑的模式
                    Row row = (Row) row1.getExtra("editrow");
                    // When inserting, a linked gift row whose quantity goes from zero to positive
                    // gets a fresh rowid.
                    if (row2add != -1&&row!=null&&row1.getInt(row1.table.getFieldIndex("quantity"))==0
                            &&multipleQuantity>0) {
                        int rowid = saleTable.getMaxLength("rowid");
                        rowid=rowid + 1;
                        row.setInt("rowid",rowid);
                    }
                    row1.setInt("quantity",multipleQuantity);
                    int bigRatio = findItem.product.conversionRate.intValue();
                    int color2time = findItem.product.midUnitRatio;
                    // Splits the gift quantity into big, middle and small units. For example, 30
                    // with bigRatio 12 and no middle unit gives cartonCount 2 and leftCount 6.
                    int cartonCount = multipleQuantity / bigRatio;
                    int color2Count;
                    if (color2time > 0) {
                        color2Count = ValueHelper.middleUnitCount(cartonCount, bigRatio, multipleQuantity, color2time);
                    } else {
                        color2Count = 0;
                    }
                    int leftCount = multipleQuantity - bigRatio * cartonCount - color2time * color2Count;
                    unitType = 0;
                    if (enabled) {
                        // With enabled set, an exact big-unit or exact middle-unit count keeps
                        // only that unit, types 1 and 2. Any mix falls to type 3: for 30 above,
                        // dsl 0 and xsl 30. Without it, xsl holds only the remainder, 6.
                        if (cartonCount > 0 && color2Count == 0 && leftCount == 0) {
                            unitType = 1;
                            multipleQuantity = leftCount;
                        } else if (cartonCount == 0 && color2Count > 0 && leftCount == 0) {
                            unitType = 2;
                            multipleQuantity = leftCount;
                        } else {
                            unitType = 3;
                            cartonCount = 0;
                            color2Count = 0;
                        }
                    } else {
                        multipleQuantity = leftCount;
                    }
                    row1.setInt("dsl",cartonCount);
                    row1.setInt("zsl",color2Count);
                    row1.setInt("xsl",multipleQuantity);
                    row1.setInt("xsdwlx",unitType);
                    // Gift rows carry no amount.
                    row1.values[row1.table.getFieldIndex("amount")]="0";
                    if (row != null) {
                        copyProductFields(row1, row);
                    }

                }
            }
        }
        //没有搜索到任何行
        else {
            //添加一组新的行内容
            Row newRow = saleTable.newRow();
            int maxRowId =saleTable.getMaxLength("rowid");
            int maxTeamNum = saleTable.getMaxLength("teamNum");
            int rowid=maxRowId + 1;
            teamNum=maxTeamNum + 1;
            currentRow.setInt("teamNum",teamNum);
            currentRow.setInt("rowid",rowid);
            newRow.setInt("rowid",rowid);
            copyProductFields(currentRow, newRow);
            currentRow.extras.put("editrow", newRow);
            saleTable.addRow(newRow);
            List<Row> list=  currentRow.table.rows;
            BigDecimal cxbs = getCXBS();
            for (Row row1 : list) {
                int saletype = row1.getInt(row1.table.getFieldIndex("saleType"));
                if (saletype!=1202) {
                    continue;
                }
                UUID promotionid = row1.getUuid(row1.table.getFieldIndex("promotionId"));
                if (promotionid.equals(GuidHelper.emptyGuid()) || !promotionid.equals(promotionId)) {
                    continue;
                }

                UUID productid = row1.getUuid(row1.table.getFieldIndex("productid"));
                PromotionItem findItem = null;
                for (PromotionItem item : items1) {
                    if (!item.productId.equals(productid)) {
                        continue;
                    }
                    findItem = item;
                    items1.remove(findItem);
                    break;
                }
                if (findItem != null) {
                    int multipleQuantity = cxbs.intValue() * findItem.quantity.intValue();
                    row1.setInt("quantity",multipleQuantity);
                    int bigRatio = findItem.product.conversionRate.intValue();
                    int color2time = findItem.product.midUnitRatio;
                    int cartonCount = multipleQuantity / bigRatio;
                    int color2Count;
                    if (color2time > 0) {
                        color2Count = ValueHelper.middleUnitCount(cartonCount, bigRatio, multipleQuantity, color2time);
                    } else {
                        color2Count = 0;
                    }
                    int leftCount = multipleQuantity - bigRatio * cartonCount - color2time * color2Count;
                    unitType = 0;
                    if (enabled) {
                        if (cartonCount > 0 && color2Count == 0 && leftCount == 0) {
                            unitType = 1;
                            multipleQuantity = leftCount;
                        } else if (cartonCount == 0 && color2Count > 0 && leftCount == 0) {
                            unitType = 2;
                            multipleQuantity = leftCount;
                        } else {
                            unitType = 3;
                            cartonCount = 0;
                            color2Count = 0;
                        }
                    } else {
                        multipleQuantity = leftCount;
                    }
                    row1.setInt("dsl",cartonCount);
                    row1.setInt("zsl",color2Count);
                    row1.setInt("xsl",multipleQuantity);
                    row1.setInt("xsdwlx",unitType);
                    row1.values[row1.table.getFieldIndex("amount")]="0";
                    // Each gift row joins the new group, is filled from the customer record and
                    // gets its own appended linked row with a new rowid.
                    row1.setInt("teamNum",teamNum);
                    fillFromCustomer(row1,getKhda().id);
                    Row row = saleTable.newRow();
                    row.setInt("rowid",ValueHelper.nextRowValue(saleTable, "rowid", 1, row1, "rowid"));

                    copyProductFields(row1,row);
                    saleTable.addRow(row);
                    row1.extras.put("editrow", row);

                }
            }

        }

        sameProductRows.clear();
        // Same tip refresh as in bindRow, now counting the updated quantities.
        uiHandler.post(() -> {
            if(convertRate.intValue()==0) {
                ValueHelper.appendPair(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            int a=0;
            for (Row row1:saleDataSet.getTable(orderSaleType).rows){
                if(row1.getUuid(row1.table.getFieldIndex("productId")).equals(productId)&&
                        row1.getInt(row1.table.getFieldIndex("saleType"))==1201&&
                        row1.getUuid(row1.table.getFieldIndex("PromotionID")).equals(promotionId)
                ){
                    a=ValueHelper.addInt(row1.table,"Quantity",row1,a);
                    sameProductRows.add(row1);
                }
            }
            Message msg1 = uiHandler.obtainMessage();
            msg1.what = 7;
            msg1.obj = "";
            if (a != 0) {
                msg1.obj = SalesQueries.formatQuantity(a, convertRate.intValue(), packRatio.intValue(), bigUnit, midUnit, smallUnit);
            }
            uiHandler.sendMessageDelayed(msg1, 200);
        });

        sendUpdateBroadcast();
        return true;
    }

    /**
     * Unlike the check in commitQuantity, the sum covers normal-sale rows of this promotion for
     * every product. It uses xsl in pack mode and dsl otherwise, then divides by soldQuantity or
     * orderedQuantity to 2 places.
     */
    private BigDecimal getCXBS() {
        BigDecimal total = BigDecimal.ZERO;
        for(Row row1:getSaleTable().rows){
            UUID prid = row1.getUuid(row1.table.getFieldIndex("promotionid"));
            if(prid.equals(GuidHelper.emptyGuid())) {// 已有的普通销售项
                continue;
            } else if (prid.equals(promotionId)) {// 是本次促销
                int ts = row1.getInt(row1.table.getFieldIndex("saleType"));
                if (ts == 1201) {// 正常销售
                    if (isPackMode) {
                        total = total.add(row1.getDecimal(row1.table.getFieldIndex("xsl"), -1));
                    } else {
                        total = total.add(row1.getDecimal(row1.table.getFieldIndex("dsl"), -1));
                    }
                }
            }
        }
        if (isPackMode) {
            total = total.divide(promotion.soldQuantity, 2, BigDecimal.ROUND_HALF_UP);// 用于开赠品的倍数
        } else {
            total = total.divide(promotion.orderedQuantity, 2, BigDecimal.ROUND_HALF_UP);// 用于开赠品的倍数
        }
        return total;
    }

    /**
     * Points are zero outside the session date range or at a zero price. Otherwise they are
     * quantity × sljfxs plus amount × jejfxs, rounded with round2. For example, 24 × 0.1 + 60 ×
     * 0.05 = 5.4.
     */
    public final BigDecimal calcJf(BigDecimal amount, BigDecimal quantity) {
        if (!UserSession.isInDateRange() || price.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        } else {
            BigDecimal jf = ValueHelper.multiplyField(currentRow.table, "sljfxs", currentRow, -1, quantity);
            jf = jf.add(ValueHelper.multiplyField(currentRow.table, "jejfxs", currentRow, -1, amount));
            return NumberUtils.round2(jf);
        }
    }

    @Override
    public void init2() {
        orderSaleType = orderSaleType;
    }

    /**
     * setError("") marks the view as in error while the message goes in its text.
     */
    public final void showError(String msg) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setError("");
        errorView.setText(msg);
    }

    public BigDecimal price;

    /**
     * Labels price p in the unit chosen by priceMode: modes 1 and 0 divide it by packRatio or
     * convertRate first. compare 0 means below the minimum, anything else above the maximum. The
     * wording asks for a change only when isSaleAllowed or isMonthlyCollectionAllowed is false;
     * otherwise it is a notice.
     */
    public void showPriceWarning(BigDecimal p, int compare) {
        StringBuilder builder = new StringBuilder();
        String unitName;
        switch (priceMode) {
            case 1:
                if (packRatio.compareTo(BigDecimal.ZERO) > 0) {
                    ValueHelper.appendDivided(p, packRatio, 2, 4, builder);
                    builder.append("/");
                    unitName = midUnit;
                } else {
                    ValueHelper.appendWithSuffix(p, builder, "/");
                    unitName = smallUnit;
                }
                break;
            case 2:
                ValueHelper.appendWithSuffix(p, builder, "/");
                unitName = smallUnit;
                break;
            default:
                ValueHelper.appendDivided(p, convertRate, 2, 4, builder);
                builder.append("/");
                unitName = bigUnit;
                break;
        }
        String priceUnitName = builder.append(unitName).toString();
        StringBuilder s = new StringBuilder();
        if (compare == 0) {
            if (!UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(s,"低于最低价(", priceUnitName, ")，请调整");
            } else {
                ValueHelper.appendThree(s,"提示！产品最低售价(", priceUnitName, ")");
            }
        } else {
            if (!UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(s,"高于最高价(", priceUnitName, ")，请调整");
            } else {
                ValueHelper.appendThree(s,"提示！产品最高售价(", priceUnitName, ")");
            }
        }
        showError(s.toString());
    }

    @Override
    public void bindItem(int position, Row itemRow, boolean align) {
        rowIndex = position;
        currentRow7 = itemRow;

        currentRow7.extras.put("RowIndex", rowIndex);
        bindRow(currentRow7, rowIndex);
        rowEditing = true;
    }

    /**
     * The level name shown comes from AppConfig.getPrinterName. jgjb is rewritten, and the linked
     * row synced, only when the level differs and a row is bound.
     */
    public void setPriceLevel(int priceLevel) {
        String levelName = AppConfig.getPrinterName(priceLevel);
        priceLevelView.setText(levelName);
        if (currentRow != null) {
            if (currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != priceLevel) {
                currentRow.setInt("jgjb",priceLevel);
                setEditRowValue(currentRow);
            }
        }
    }

    @Override
    public void setRowNumber(int position) {
        // Does nothing when the total view has not been set.
        if (totalView != null) ValueHelper.setIndexText(position, 1, totalView);
    }

    /**
     * Handles message 8 after a linked row is found. currentRow is cleared while inputs refill, as
     * in bindRow. The price is kept at scale 8, and 2000-01-01 shows as a blank date. Text is set
     * only when it differs.
     */
    public static void applyRowValues(SaleItemView7 v) {
        Row row = v.currentRow;
        v.currentRow = null;
        v.showQuantities(row);
        BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
        String salePrice = v.multiplyAmount(price, v.priceMode, v.convertRate, v.packRatio);
        v.priceInput.setText(salePrice);
        v.price = price.setScale(8, BigDecimal.ROUND_HALF_UP);

        v.postRefreshMessage();
        {
            EditText editText = v.remarkInput;
            ValueHelper.setFieldText(row.table,"bz",row,editText);
        }
        {
            EditText edit8 = v.dateInput;
            String date = row.getString(row.table.getFieldIndex("dyyscrq"));
            if (date.equals("2000-01-01")) {
                if (!ValueHelper.textEquals(edit8,"")) {
                    edit8.setText("");
                }
            } else {
                if (!ValueHelper.textEquals(edit8,date)) {
                    edit8.setText(date);
                }
            }
        }
        v.currentRow = row;
    }


}
