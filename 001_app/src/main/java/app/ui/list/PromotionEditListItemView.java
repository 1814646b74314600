/*
 * Binds one promotion row of a list to an editable item view and writes the group count the user
 * enters into a sale table. bindItem or load calls bindRow. bindRow runs fillRow to copy row
 * fields into widgets and view fields, computes stock text on a background executor and posts it
 * back through the handler, and then links the row on the main thread to a matching sale-table row
 * kept under the "editrow" extra. The plus and minus buttons rewrite the quantity box and call
 * submitSale. submitSale checks stock for the main product and the non-main child items, builds
 * gift rows, and then either adds new sale-table rows or updates the linked ones. currentRow is
 * null while bindRow or refresh fills widgets and is set again afterwards; a broadcast carrying
 * the promotion id follows each fill and each successful submit.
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
import android.util.Log;
import android.view.View;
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
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiUtils;
import app.main.MainActivity;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * List item for one promotion row; as a lazy item, binding can wait until load runs, and the bound
 * flag records whether it has happened.
 */
public class PromotionEditListItemView extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    public PromotionItem promotionItem;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Bound to the main looper so results from the background stock lookup reach widgets on the UI
     * thread. Message 0 rebinds the row in obj at index arg1, message 1 shows the stock text in
     * obj, and message 8 refills the current row after bindRow has linked it to a sale-table row.
     */
    public
    Handler handler= new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Row row = (Row)msg.obj;
                    rebindRow(PromotionEditListItemView.this, row, msg.arg1);
                    break;
                case 1:
                    String stockText = (String)msg.obj;
                    statusView.setText(stockText);
                    break;
                case 8:
                    refresh(PromotionEditListItemView.this);
                    break;
            }
        }
    };

    /**
     * Row and index stored by bindItem; load rebinds from these two fields.
     */
    public Row boundRow;
    public int rowIndex = -1;
    public TextView rowNumberView;
    public TextView productNameView;
    public TextView subtitleView;
    public TextView statusView;
    public TextView memberPriceView;
    public Button plusButton;
    public EditText quantityEdit;
    public Button minusButton;
    public EditText priceEdit;
    public TextView unitView;
    public EditText remarkEdit;
    public EditText amountEdit;
    public ImageView productImage;
    public EditText produceDateEdit;
    /**
     * Set to true by bindItem and load; isLoaded reports it to the lazy list.
     */
    public boolean bound = false;

    public    LinearLayout  priceLayout;


    /**
     * Filled from the zjhsbl column by fillRow; submitSale uses its integer part to split the
     * remainder into ZSL, and only when that part is above zero.
     */
    public BigDecimal bigUnitRate=BigDecimal.ZERO;

    /**
     * Filled from ProductConvertRate; its integer part divides the total quantity into DSL, and a
     * value of 1 makes submitSale put everything into XSL.
     */
    public BigDecimal convertRate=BigDecimal.ZERO;
    public String bigUnitName = "";
    public String bigUnitLabel = "";
    public String smallUnitName = "";
    public int productAttr = 0;
    public String productModel = "";
    /**
     * Starts as the empty guid and is replaced in fillRow; submitSale uses it to find sibling rows
     * of the same promotion, and broadcasts send it as cxzbid.
     */
    public UUID promotionItemId = GuidHelper.emptyGuid();
    public ProductInfo product = null;
    /**
     * Number of promotion sets taken. It is read from the PromotionGroup column and shown in the
     * quantity box, where 0 shows as empty; a successful submit replaces it with the entered
     * count.
     */
    public int promotionGroup = 0;

    /**
     * Static entry point used by handler message 0.
     */
    public static void rebindRow(PromotionEditListItemView view, Row row, int rowIndex) {
        view.bindRow(row, rowIndex);
    }

    /**
     * Refills widgets for the row already bound, with currentRow null while fillRow runs (as
     * bindRow also does), then restores the same row.
     */
    public static void refresh(PromotionEditListItemView view) {
        Row row = view.currentRow;
        view.currentRow = null;
        view.fillRow(row);
        view.currentRow = row;
    }

    /**
     * Copies one row into the view fields and widgets. It builds a ProductInfo and a PromotionItem
     * from the row's ids, writes the per-piece price back into the row's price column, stamps
     * ckckid with stockId on rows whose rowId is 0, styles the product name, and ends with a
     * broadcast, so refresh also broadcasts.
     */
    public final void fillRow(Row dataRow){
        dataRow.getString(dataRow.table.getFieldIndex("productName"));
        UUID productId = dataRow.getUuid(dataRow.table.getFieldIndex("productId"));
        setProduct(new ProductInfo(productId));
        bigUnitName = dataRow.getString(dataRow.table.getFieldIndex("ProductBigUnitName"));
        bigUnitLabel = dataRow.getString(dataRow.table.getFieldIndex("ZJLDW"));
        smallUnitName = dataRow.getString(dataRow.table.getFieldIndex("ProductSmallUnitName"));
        bigUnitRate = dataRow.getDecimal(dataRow.table.getFieldIndex("zjhsbl"),-1);
        convertRate  = dataRow.getDecimal(dataRow.table.getFieldIndex("ProductConvertRate"),-1);
        UUID promotionId = dataRow.getUuid(dataRow.table.getFieldIndex("promotionItemId"));
        promotionItem = new PromotionItem(promotionId);
        promotionItemId = promotionItem.promotionId;
        productModel = dataRow.getString(dataRow.table.getFieldIndex("ProductModel"));
        remarkEdit.setText(dataRow.getString(dataRow.table.getFieldIndex("bz")));
        // The lsxs flag alone decides whether the member price view takes space.
        boolean lsxs = dataRow.getBoolean("lsxs");
        if (lsxs) {
            memberPriceView.setVisibility(View.VISIBLE);
        } else {
            memberPriceView.setVisibility(View.GONE);
        }
        subtitleView.setText("");
        productAttr = dataRow.getInt(dataRow.table.getFieldIndex("spsx"));
        // With company info, the produce date box shows dyyscrq, and an empty value or the fixed
        // placeholder literal shows as blank. Without company info, the box holds that placeholder
        // and is hidden.
        if (UserSession.hasCompanyInfo) {
            produceDateEdit.setVisibility(View.VISIBLE);
            String produceDate = dataRow.getString(dataRow.table.getFieldIndex("dyyscrq"));
            if (produceDate.isEmpty() || produceDate.equals("2000-01-01")) {
                produceDateEdit.setText("");
            } else {
                produceDateEdit.setText(produceDate);
            }
        } else {
            produceDateEdit.setText("2000-01-01");
            produceDateEdit.setVisibility(View.GONE);
        }




        // The promotion's price for one whole set, shown in the price box with two decimals.
        unitPrice =  promotionItem.unitPrice;

        {  priceLayout.setVisibility(View.VISIBLE);
            priceEdit.setText(formatScale(unitPrice, 2, "0"));
            // The set price is spread over the pieces in a set, at eight decimals. For example,
            // 30.00 over a quantity of 12 gives 2.50000000 in the row's price column.
            BigDecimal avgprice=unitPrice.divide(promotionItem.quantity, 8, RoundingMode.HALF_UP);
            dataRow.setDecimal("price", avgprice);

        }
        promotionGroup = dataRow.getInt(dataRow.table.getFieldIndex("PromotionGroup"));
        quantityEdit.setText(promotionGroup == 0 ? "" : String.valueOf(promotionGroup));
        BigDecimal amount = dataRow.getDecimal(dataRow.table.getFieldIndex("Amount"), -1);
        amountEdit.setText(formatDecimal(amount));
        // Only rows with rowId 0 get the view's stockId in ckckid; other rows keep their stored
        // value.
        if(dataRow.getInt(dataRow.table.getFieldIndex("rowId"))==0) {
            dataRow.setUuid("ckckid", stockId);
        }
        // The name prefix depends on deliveryType: 2201 uses the plain name, 2202 and 2203 append
        // a suffix, and any other value leaves the prefix empty, so only the model shows.
        String realName = "";
        if (getProduct().deliveryType == 2201 ) {
            realName = (getProduct().productName);
        }
        if (getProduct().deliveryType == 2202 ) {
            realName = (getProduct().productName+"(主)");
        }
        if (getProduct().deliveryType == 2203 ) {
            realName = (getProduct().productName+"(子)");
        }

        String pb = realName + " " + productModel;

        // The spans cover from the end of the prefix to the end of the text, which is the space
        // plus the model. For example, "Tea(主) 500g" with a prefix of length 6 styles indices 6 to
        // 11 in the dialog color at 80% size.
        SpannableString spannableString = new SpannableString(pb);
        ForegroundColorSpan foregroundSpan1 = new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                R.color.date_dialog_textColor));
        spannableString.setSpan(foregroundSpan1, realName.length() , pb.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // 追加修饰：设置字体大小为原字体的 80%
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f); // 0.8 表示 80% 的原字体大小
        spannableString.setSpan(sizeSpan, realName.length(), pb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        productNameView.setText(spannableString);


        // The whole name takes a color chosen by deliveryType; the span set above still overrides
        // the color of the model part.
        if (getProduct().deliveryType == 2201 ) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        }
        if (getProduct().deliveryType == 2202 ) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        }
        if (getProduct().deliveryType == 2203 ) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }






        // The broadcast is limited to the app's own package and carries the promotion id string
        // under cxzbid.
        Intent intent = new Intent("com.ixrilor.action.cx_update");
        intent.setPackage(AppUtils.packageName); // Ensure the intent is associated with your app's package
        intent.putExtra("cxzbid", promotionItemId.toString());
        context.sendBroadcast(intent);   //发广播


    }

    /**
     * Binds a row to this view. The number shown comes from the row's position in its own table,
     * while rowIndex keeps the adapter index passed in. currentRow is null until the end, so
     * anything that reads it during fillRow sees no row.
     */
    public final void bindRow(Row row, int index) {
        this.currentRow = null;

        setRowNumber(row.table.rows.indexOf(row));
        this.rowIndex = index;
        fillRow(row);
        // Fields are copied into locals before the task is queued, so the background stock text
        // uses this binding's values even if the view is bound to another row before the task
        // runs. bigUnitRate is truncated to an int here.
        UUID productId = getProduct().getDisplayId();
        BigDecimal convertRate = this.convertRate;
        String bigUnitName = this.bigUnitName;
        String bigUnitLabel = this.bigUnitLabel;
        String unitName = this.smallUnitName;
        int bigUnitRate = this.bigUnitRate.intValue();
        // The single-thread executor runs stock lookups one at a time off the main thread; each
        // result comes back as handler message 1.
        CurrentApplication.singleThreadExecutor.execute(()->{
            final String stockText = stockText(stockId, productId, convertRate, bigUnitName, bigUnitLabel, unitName, bigUnitRate);
            handler.sendMessage(handler.obtainMessage(1, stockText));
        });
        loadProductImage(row,productImage );
        // New rows, which have rowid 0, get customer-dependent fields from the current customer's
        // id.
        if(row.getInt(row.table.getFieldIndex("rowid"))==0) {
            fillFromCustomer(row,getKhda().id);
        }
        // A match is searched for only when the row is not yet linked and carries a non-empty
        // PromotionID.
        if (row.getExtra("editrow")==null &&!row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {

            if (getSaleTable()!= null) {
                handler.post(()-> {
                    // This runs on the main thread, like the edits of the sale table and of this
                    // row's editrow link. The refresh goes through the handler as message 8.
                    int count = getSaleTable().getRowCount();
                    List<Row> saleRows = getSaleTable().rows;

                    // The first sale row wins if it matches on ProductId, SaleType and ProduceDate
                    // and its PromotionID equals this row's promotionId. That match gives its
                    // rowid and product fields to this row, becomes the editrow link, and triggers
                    // a refill.
                    for (int r = 0; r < count; r++) {
                        Row saleRow = saleRows.get(r);
                        if (saleRow.getUuid(saleRow.table.getFieldIndex("ProductId")).equals(
                                row.getUuid(row.table.getFieldIndex("ProductId"))) &&
                                saleRow.getInt(saleRow.table.getFieldIndex("SaleType")) ==
                                        row.getInt(row.table.getFieldIndex("SaleType")) &&
                                saleRow.getString(saleRow.table.getFieldIndex("ProduceDate")).equals
                                        (row.getString(row.table.getFieldIndex("ProduceDate"))) && saleRow.getUuid(
                                saleRow.table.getFieldIndex("PromotionID")).equals(
                                row.getUuid(row.table.getFieldIndex("promotionId")))) {
                            row.setInt("rowid", saleRow.getInt(saleRow.table.getFieldIndex("rowid")));
                            row.extras.put("editrow", saleRow);
                            copyProductFields(saleRow, row);
                            handler.sendEmptyMessage(8);//刷新
                            break;
                        }
                    }
                }
                );
            }
        }
        // Set last, so currentRow only points at the row once its widgets are filled.
        this.currentRow = row;
        highlightStock(rowNumberView, row);
    }


    @Override
    public void bindItem(int index, Row row, boolean selected) {
        rowIndex = index;
        boundRow = row;
        row.extras.put("RowIndex", rowIndex);
        bindRow(boundRow, rowIndex);
        bound = true;
    }

    /**
     * Builds a ready item. The context must be a MainActivity because of the cast. The quantity
     * box is registered with the activity for input and focus handling, the remark length is
     * limited, and the activity receives feedback.
     */
    public static PromotionEditListItemView create(Context context) {
        PreviewEditItem v = new PreviewEditItem(context, null, R.attr.list_item_upload_data);
        v.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(v.quantityEdit);
        activity.setFocusListeners(new EditText[]{v.quantityEdit});
        v.remarkEdit.setFilters(UiUtils.createLengthFilters());
        v.feedback=activity;
        return v;
    }


    @Override
    public void setRowNumber(int rowNumber) {
        // Does nothing until the number view exists.
        if (rowNumberView != null) {
            ValueHelper.setTextSum(rowNumber, 1, rowNumberView);
        }
    }

    @SuppressLint("LongLogTag")
    public final boolean submitSale(){
        int quantity = ConvertUtils.toInt(quantityEdit.getText().toString().trim());
        int  rowQuantity = this.promotionItem.quantity.intValue()*quantity;
        // Splits the total into units, largest first. For example, a set of 6 times a count of 5
        // gives 30; with convertRate 24 and bigUnitRate 6 that is DSL 1, a remainder of 6 giving
        // ZSL 1, and XSL 0.
        int dsl = rowQuantity / convertRate.intValue();
        int zsl = 0;
        if (bigUnitRate.intValue() > 0) {
            zsl = (rowQuantity - (dsl * convertRate.intValue())) / bigUnitRate.intValue();
        }
        int xsl = (rowQuantity - (dsl * convertRate.intValue())) - (zsl * bigUnitRate.intValue());

        if (convertRate.intValue() == 1) {
            dsl = 0;
            zsl = 0;
            xsl = rowQuantity;
        }
        int xsdwlx = 0;
        // When enabled, a split is kept only if the whole quantity fits in DSL alone (type 1) or
        // ZSL alone (type 2). For example, 48 with rate 24 gives type 1, while the mixed 30 above
        // becomes XSL 30 with type 3.
        if (enabled) {
            if (dsl > 0 && zsl == 0 && xsl == 0) {
                xsdwlx = 1;
            } else if (dsl == 0 && zsl > 0 && xsl == 0) {
                xsdwlx = 2;
            } else {
                dsl = 0;
                zsl = 0;
                xsl = rowQuantity;
                xsdwlx = 3;
            }
        }
        Table saleTable = getSaleTable();
        if (saleTable == null) {
            return false;
        }

        Table saleProductTable = getSaleTable();
        List<Row> giftRows = null;
        if (saleProductTable != null) {
            giftRows = new ArrayList<>();
            int giftTotalQty = this.promotionItem.quantity.intValue() * quantity;
            // 检查主卖商品是否有库存
            if (productAttr == 0 && !hasStock(stockId, getProduct().getDisplayId(), giftTotalQty)) {
                UiUtils.showToast(UserSession.isCustomerMode ? "库存不足！" : "不能完成销售！");
                quantityEdit.setText(promotionGroup == 0 ? "" : String.valueOf(promotionGroup));
                giftRows = null;
            } else {
                // Each non-main child item is scaled by the count. Its stock is checked only when
                // its product's sortOrder is 0, and the first shortage stops the loop and fails
                // the whole submit.
                List<PromotionItem> promotionItemList = this.promotionItem.loadChildren(this.promotionItem.promotionId);
                if (promotionItemList != null) {
                    boolean hasGiftProduct = true;
                    for (int j = 0; j < promotionItemList.size(); j++) {
                        PromotionItem giftItem = promotionItemList.get(j);
                        // 遍历包含促销商品,判断赠品出库商品是否能满足，否则整体不满足
                        if (giftItem.isMainProduct) continue;
                        int rowGiftQty = giftItem.quantity.intValue() * quantity;
                        if (giftItem.product.sortOrder == 0) {
                            // 检查赠品是否有库存
                            ProductInfo giftProduct = new ProductInfo(giftItem.productId);
                            if (!hasStock(stockId, giftProduct.getDisplayId(), rowGiftQty)) {
                                UiUtils.showToast(UserSession.isCustomerMode ? "赠品【" + giftItem.productName + "】，库存不足！" : "赠品库存不足，不能满足出库需要！");
                                quantityEdit.setText(promotionGroup == 0 ? "" : String.valueOf(promotionGroup));
                                hasGiftProduct = false;
                                break;
                            }
                        }
                        // Same unit split as the main product, using the child product's
                        // conversion rate. ZSL is computed only when midUnitRatio is nonzero and
                        // the mid unit name is not empty.
                        int rowGiftDsl = rowGiftQty / giftItem.product.conversionRate.intValue();
                        int rowGiftZsl = 0;
                        if (giftItem.product.midUnitRatio != 0 && !giftItem.product.midUnitName.isEmpty()) {
                            int remainder = (rowGiftQty - (rowGiftDsl * giftItem.product.conversionRate.intValue()));
                            rowGiftZsl = remainder / giftItem.product.midUnitRatio;
                        }
                        int rowGiftXsl = (rowGiftQty - (rowGiftDsl * giftItem.product.conversionRate.intValue())) - (rowGiftZsl * giftItem.product.midUnitRatio);

                        int rowGiftXsdwLx = 0;
                        if (enabled) {
                            if (rowGiftDsl > 0 && rowGiftZsl == 0 && rowGiftXsl == 0) {
                                rowGiftXsdwLx = 1;
                            } else if (rowGiftDsl == 0 && rowGiftZsl > 0 && rowGiftXsl == 0) {
                                rowGiftXsdwLx = 2;
                            } else {
                                rowGiftDsl = 0;
                                rowGiftZsl = 0;
                                rowGiftXsl = rowGiftQty;
                                rowGiftXsdwLx = 3;
                            }
                        }
                        // The row is kept in giftRows and serves below as the source of quantities
                        // for matching sibling rows; saleType is written as the raw value 1202.
                        Row giftRow = saleProductTable.newRow();
                        giftRow.setUuid("productId", giftItem.productId);
                        giftRow.values[giftRow.table.getFieldIndex("saleType")] = "1202";
                        giftRow.setInt("quantity", rowGiftQty);
                        giftRow.setInt("DSL", rowGiftDsl);
                        giftRow.setInt("ZSL", rowGiftZsl);
                        giftRow.setInt("XSL", rowGiftXsl);
                        giftRow.setInt("xsdwlx", rowGiftXsdwLx);
                        fillFromCustomer(giftRow,getKhda().id);
                        giftRows.add(giftRow);
                    }
                    if (!hasGiftProduct) {
                        giftRows = null;
                    }
                } else {
                    giftRows = null;
                }
            }
        }
        if (giftRows == null) {
            return false;
        } else {
            this.promotionGroup = quantity;
            // For example, a set price of 30.00 times a count of 5 gives 150.00, rounded half up
            // to two places.
            BigDecimal newAmount = this.unitPrice.multiply(new BigDecimal(promotionGroup + "")).setScale(2, BigDecimal.ROUND_HALF_UP);
            UUID empryGuid = GuidHelper.emptyGuid();


                Row dataRow = this.currentRow;
                    BigDecimal minusAmount = BigDecimal.ZERO;
                    BigDecimal bigDecimal = new BigDecimal(rowQuantity + "");
                    // Points are computed only inside the date range and for a nonzero set price.
                    // The multiplyFieldDecimal results for sljfxs with the total quantity and for
                    // jejfxs with the amount are summed and rounded by round2; otherwise jf gets
                    // 0.
                    if (UserSession.isInDateRange()
                            && this.unitPrice.compareTo(BigDecimal.ZERO) != 0) {//如果不在返利日期范围内,不执行以下语句
                        minusAmount =  ValueHelper.multiplyFieldDecimal(dataRow.table, "sljfxs", dataRow, -1, bigDecimal);
                        minusAmount = minusAmount.add(ValueHelper.multiplyFieldDecimal(dataRow.table, "jejfxs", dataRow, -1, newAmount));
                        minusAmount = NumberUtils.round2(minusAmount);
                    }
                    String teamNumStr = minusAmount.toPlainString();
                dataRow.values[dataRow.table.getFieldIndex("jf")] = teamNumStr;
            // First submit for this row: one more than getMaxLength on rowid becomes the rowid of
            // both the list row and a new sale row, which is linked under editrow and added to the
            // sale table.
            if (this.currentRow.getExtra("editrow")==null) {
                int teamNum = this.currentRow.getInt(this.currentRow.table.getFieldIndex("teamNum"));
                Log.d("PreviewProductEditListItemPTCXView", "writeData: " + teamNum);
                Row dataRow2 = saleTable.newRow();

                int maxRowId = saleTable.getMaxLength("rowid");

                this.currentRow.setInt("rowid", maxRowId + 1);

                this.currentRow.setInt("quantity", rowQuantity);
                this.currentRow.setDouble("Amount", newAmount.doubleValue());

                this.currentRow.setInt("DSL", dsl);
                this.currentRow.setInt("ZSL", zsl);
                this.currentRow.setInt("XSL", xsl);
                this.currentRow.setInt("xsdwlx", xsdwlx);

                this.currentRow.setInt("PromotionGroup", this.promotionGroup);
                copyProductFields(this.currentRow, dataRow2);
                dataRow2.setInt("rowid", maxRowId + 1);
                this.currentRow.extras.put("editrow", dataRow2);
                saleTable.addRow(dataRow2);

                // Siblings are other list rows whose non-empty promotionID equals this promotion
                // and whose produceDate and teamNum match. Each takes its quantity, unit split and
                // xtdj from the first gift row with the same productid and saleType, gets a zero
                // amount, and receives its own new linked sale row.
                for (int i = 0; i < this.currentRow.table.rows.size(); i++) {
                    Row dataRow3 = this.currentRow.table.rows.get(i);
                    if (this.currentRow==dataRow3) continue;
                    UUID promotionItemParentId = dataRow3.getUuid(dataRow3.table.getFieldIndex("promotionID"));
                    Log.d("PreviewProductEditListItemPTCXView", "writeData dataRow.getInt(\"teamNum\"): " + dataRow3.getInt(dataRow3.table.getFieldIndex("teamNum")));
                    if (!promotionItemParentId.equals(empryGuid) && promotionItemParentId.equals(promotionItemId)) {
                        String produceDate = dataRow3.getString(dataRow3.table.getFieldIndex("produceDate"));
                        if (this.currentRow.getString(this.currentRow.table.getFieldIndex("produceDate")).equals(produceDate)
                                && teamNum == dataRow3.getInt(dataRow3.table.getFieldIndex("teamNum"))){

                            // 同组赠品行随主商品数量联动
                            UUID giftProductId = dataRow3.getUuid(dataRow3.table.getFieldIndex("productid"));
                            int saleType = dataRow3.getInt(dataRow3.table.getFieldIndex("saleType"));
                            for (int j = 0; j < giftRows.size(); j++) {
                                Row dataRow4 = giftRows.get(j);
                                if (ValueHelper.uuidFieldEquals(dataRow4.table, "productid", dataRow4,giftProductId) && saleType == dataRow4.getInt(dataRow4.table.getFieldIndex("saleType"))) {

                                    int itemQuantity = dataRow4.getInt(dataRow4.table.getFieldIndex("quantity"));

                                    int rowid = ValueHelper.addAndStoreField(saleTable, "rowid", 1, dataRow3, "rowid");

                                    dataRow3.setInt("quantity", itemQuantity);
                                    dataRow3.values[dataRow3.table.getFieldIndex("Amount")] = "0.00";
                                    Object val = dataRow4.getValue(dataRow4.table.getFieldIndex("dsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("DSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("zsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("ZSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("XSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xsdwlx"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("xsdwlx"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xtdj"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("xtdj"), val);
                                    dataRow3.setInt("PromotionGroup", this.promotionGroup);
                                    Row dataRow5 = saleTable.newRow();
                                    copyProductFields(dataRow3, dataRow5);
                                    dataRow5.setInt("rowid", rowid);
                                    dataRow3.extras.put("editrow", dataRow5);
                                    saleTable.addRow(dataRow5);

                                    break;
                                }
                            }
                        }
                    }
                }

            } else {                                                                    //说明编辑商品时不需要插入数据
                // Already linked: no rows are added and rowids stay as they are. The list row and
                // its sale row are overwritten, and matching siblings update their own linked sale
                // rows the same way.
                Row dataRow2 = ((Row) this.currentRow.getExtra("editrow"));

                this.currentRow.setInt("quantity", rowQuantity);
                this.currentRow.setDouble("Amount", newAmount.doubleValue());

                this.currentRow.setInt("DSL", dsl);
                this.currentRow.setInt("ZSL", zsl);
                this.currentRow.setInt("XSL", xsl);
                this.currentRow.setInt("xsdwlx", xsdwlx);

                this.currentRow.setInt("PromotionGroup", this.promotionGroup);

                copyProductFields(this.currentRow, dataRow2);

                for (int i = 0; i < this.currentRow.table.rows.size(); i++) {
                    Row dataRow3 = this.currentRow.table.rows.get(i);
                    if (this.currentRow==dataRow3) continue;
                    UUID promotionItemParentId = dataRow3.getUuid(dataRow3.table.getFieldIndex("promotionID"));
                    if (!promotionItemParentId.equals(empryGuid) && promotionItemParentId.equals(promotionItemId)) {
                        String produceDate = dataRow3.getString(dataRow3.table.getFieldIndex("produceDate"));
                        if (this.currentRow.getString(this.currentRow.table.getFieldIndex("produceDate")).equals(produceDate)
                                && this.currentRow.getInt(this.currentRow.table.getFieldIndex("teamNum")) == dataRow3.getInt
                                (dataRow3.table.getFieldIndex("teamNum"))){

                            // 同组赠品行随主商品数量联动
                            UUID giftProductId = dataRow3.getUuid(dataRow3.table.getFieldIndex("productid"));
                            int saleType = dataRow3.getInt(dataRow3.table.getFieldIndex("saleType"));
                            for (int j = 0; j < giftRows.size(); j++) {
                                Row dataRow4 = giftRows.get(j);
                                if (ValueHelper.uuidFieldEquals(dataRow4.table, "productid", dataRow4,giftProductId) && saleType == dataRow4.getInt(dataRow4.table.getFieldIndex("saleType"))) {

                                    int itemQuantity = dataRow4.getInt(dataRow4.table.getFieldIndex("quantity"));


                                    dataRow3.setInt("quantity", itemQuantity);
                                    dataRow3.values[dataRow3.table.getFieldIndex("Amount")] = "0.00";
                                    Object val = dataRow4.getValue(dataRow4.table.getFieldIndex("dsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("DSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("zsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("ZSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xsl"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("XSL"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xsdwlx"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("xsdwlx"), val);
                                    val = dataRow4.getValue(dataRow4.table.getFieldIndex("xtdj"));
                                    dataRow3.setValue(dataRow3.table.getFieldIndex("xtdj"), val);
                                    dataRow3.setInt("PromotionGroup", this.promotionGroup);
                                    copyProductFields(dataRow3, (Row) dataRow3.getExtra("editrow"));

                                    break;
                                }
                            }
                        }
                    }
                }
            }
        // The amount box, the broadcast and the stock highlight follow only a successful write.
        amountEdit.setText(formatDecimal(newAmount));
        Intent intent = new Intent("com.ixrilor.action.cx_update");
        intent.setPackage(AppUtils.packageName); // Ensure the intent is associated with your app's package
        intent.putExtra("cxzbid", promotionItemId.toString());
        context.sendBroadcast(intent);   //发广播


            highlightStock(rowNumberView, this.currentRow);
        }
        return true;
    }

    /**
     * Plus adds one and minus subtracts one. Minus stops without change when the result would be
     * negative, so a box showing 0 stays as it is. Focus is cleared before the text change and set
     * again after submitSale, whose result is ignored here; only plus notifies newShopClick.
     */
    public void onClick3(View view) {
        if (view.getId() == plusButton.getId()) {
            BigDecimal quantity = ValueHelper.parseEditDecimal( quantityEdit);
            quantity = quantity.add(BigDecimal.ONE);
            quantityEdit.clearFocus();
            quantityEdit.setText(formatDecimal(quantity));
            submitSale();
           UiUtils.focusEditText( quantityEdit, false);

            if (newShopClick !=  null){
                newShopClick.onArrived(view);
            }
        } else if (view.getId() == minusButton.getId()) {
            BigDecimal quantity = ValueHelper.parseEditDecimal( quantityEdit);
            quantity = quantity.subtract(BigDecimal.ONE);
            if (quantity.compareTo(BigDecimal.ZERO) < 0) return;
            quantityEdit.clearFocus();
            quantityEdit.setText(formatScale(quantity, 8, ""));
            submitSale();
            UiUtils.focusEditText( quantityEdit, false);
        }

    }

    public ProductInfo getProduct() {
        return product;
    }

    @Override
    public void load() {
        bindRow(this.boundRow,this.rowIndex);
        bound= true;
    }


    @Override
    public boolean isLoaded() {
        return bound;
    }

    @Override
    public void init2() {
         orderSaleType = 0;
    }

    public PromotionEditListItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProduct(ProductInfo productInfo) {
        this.product = productInfo;
    }

    /** First-commit name of onClick3 (PreviewEditItem calls it so). */
    public void onQuantityButtonClick(View v) {
        onClick3(v);
    }
}
