/*
 * Edits one line of a promotion bundle in an order list and writes the result both into the list
 * row and into a linked row of the table that getSaleTable returns. bindItem or load call bindRow,
 * which fills the widgets through loadRow, fetches stock text on a background executor and, for a
 * row not yet linked, looks for a matching sale row on the main thread. The plus and minus buttons
 * change the quantity text and call commitQuantity. commitQuantity checks stock, splits the total
 * into DSL, ZSL and XSL, creates or updates the linked sale rows for the main product and its gift
 * rows, and broadcasts an update. The inherited row field is set to null while widgets are filled
 * and restored afterwards, and each row's "editrow" extra holds its linked sale-table row.
 */
package app.ui.list;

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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.config.PromotionItem;
import app.config.UserSession;
import app.main.MainActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PromotionSaleRowView extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    public TextView tvGroup, tvStatus;
    public TextView tvLabel, tvProductTitle, tvSpecialTag;
    public TextView txtRowNumber;
    public TextView  tvProduceDate;
    public ImageView ivPhoto;
    public EditText etQuantity, etPrice, etAmount, etExpiryDate, etRemark;
    public Button btnPlus, btnMinus;
    /**
     * Built in loadRow from the row's promotionItemId; commitQuantity reads its quantity, children
     * and promotionId from it.
     */
    public PromotionItem promotionItem;
    /**
     * Set in loadRow from the row's "zjhsbl" column; it is used as the size of the middle unit
     * when commitQuantity splits a quantity.
     */
    public BigDecimal bigUnitRate = BigDecimal.ZERO;
    /**
     * Set in loadRow from "ProductConvertRate"; commitQuantity divides by it to get DSL, and a
     * value of 1 puts the whole quantity into XSL.
     */
    public BigDecimal smallUnitRate = BigDecimal.ZERO;
    public BigDecimal unitPrice = BigDecimal.ZERO;
    public UUID productId = GuidHelper.emptyGuid();
    /**
     * loadRow treats this date as "no produce date" and shows an empty field for it.
     */
    public Date produceDate = DateUtils.parseDate("2000-01-01");
    public int rowIndex = -1;
    /**
     * commitQuantity overwrites this for each gift child, so after a commit it holds the last
     * child's unit type.
     */
    public int saleUnitType = 0;
    public String bigUnitName = "", zjUnitName = "", smallUnitName = "", productName = "", productModel = "";
    public UUID promotionId = GuidHelper.emptyGuid();
    /**
     * Holds the number of bundle groups: loadRow reads it from the row and commitQuantity sets it
     * from the entered quantity; 0 means none and shows an empty quantity and no group label.
     */
    public int promotionGroup = 0;
    public int productAttribute = 0;
    /**
     * Stored by bindItem so that load can bind the same row later.
     */
    public Row currentRow;

    public PromotionSaleRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void onButtonClick(View v) {
        // 加按钮
        if (v.getId() == this.btnPlus.getId()) {
            // Plus: adds one to the current text, commits the new value, then calls newShopClick
            // if a listener was set.
            BigDecimal quantity = ValueHelper.parseEditDecimal(this.etQuantity);
            quantity = quantity.add(BigDecimal.ONE);
            // Focus is cleared before the text is written and restored with focusEditText after
            // the commit.
            etQuantity.clearFocus();
            etQuantity.setText(formatAmount(quantity));
            commitQuantity();
            UiHelper.focusEditText(etQuantity, false);
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
        }
        // 减按钮
        else if (v.getId() == this.btnMinus.getId()) {
            BigDecimal quantity = ValueHelper.parseEditDecimal(this.etQuantity);
            // Minus: stops at zero, so a quantity of 0 can be committed but not -1.
            quantity = quantity.subtract(BigDecimal.ONE);

            if (quantity.compareTo(BigDecimal.ZERO) < 0) {
                return;
            }

            etQuantity.clearFocus();
            etQuantity.setText(formatQuantity(quantity, ""));
            commitQuantity();
            UiHelper.focusEditText(etQuantity, false);
        }
    }

    /**
     * Turns the entered group count into stored quantities and returns false, leaving the tables
     * unchanged, if the stock check fails, the sale table is missing or the promotion's children
     * cannot be loaded. The text is parsed with ConvertUtils.toInt, so the value is a whole number
     * of bundle groups.
     */
    public final boolean commitQuantity() {

        String strQuantity = etQuantity.getText().toString().trim();
        int quantity = ConvertUtils.toInt(strQuantity);


        //判断库存是否充足。
        if (this.productAttribute == 0) {
            // Stock is checked only for rows with productAttribute 0 and only when
            // UserSession.isMultiUser is set; do { } while (false) lets the main-product failure
            // skip the gift checks with break.
            boolean yesNo = true;
            do {
                if (UserSession.isMultiUser) {
                    //判断主商品
                    int totalQuantity = quantity * promotionItem.quantity.intValue();
                    String msg = "";
                    // productAttribute is already 0 inside this block, so this fails only when
                    // isAllowed rejects the main product's total, which is groups times the
                    // promotion item's quantity.
                    if (!(this.productAttribute != 0 || isAllowed(tempId, productId, totalQuantity))) {
                        msg = UserSession.isCustomerMode ? "库存不足！" : "不能完成销售！";
                        yesNo = false;
                        UiHelper.showToast(msg);
                        break;
                    }
                    //判断子项
                    List<PromotionItem> promoItems2 = promotionItem.loadChildren(promotionItem.promotionId);

                    // Gift children are checked the same way, but main-product children and
                    // children whose product sortOrder is non-zero are skipped; the first shortage
                    // ends the loop, and its message is shown once after the loop.
                    for (int j = 0; j < promoItems2.size(); j++) {
                        PromotionItem pi = promoItems2.get(j);
                        if (pi.isMainProduct) {
                            continue;
                        }
                        int totalQuantity2 = quantity * pi.quantity.intValue();
                        if (pi.product.sortOrder == 0) {
                            if (!isAllowed(tempId, pi.productId, totalQuantity2)) {
                                msg = UserSession.isCustomerMode ? "赠品【" + pi.productName + "】，库存不足！" : "赠品库存不足，不能满足出库需要！";
                                yesNo = false;
                                break;
                            }
                        }
                    }
                    if (!yesNo) {
                        UiHelper.showToast(msg);
                    }
                }
            } while (false);
            if (!yesNo) {
                // The text is put back to the last committed group count, or left empty when none
                // was committed, with row detached while the field is written; bindRow and
                // rebindRow use the same pattern.
                Row savedRow = row;
                row = null;
                if (promotionGroup == 0) {
                    etQuantity.setText("");
                } else {
                    etQuantity.setText("" + promotionGroup);
                }
                UiHelper.focusEditText(etQuantity, false);
                row = savedRow;
                return false;
            }

        }


        int DSL = 0, ZSL = 0, XSL = 0, saleType = 0;

        // Example: 3 groups of a promotion item with quantity 4 give quantity2 = 12.
        int quantity2 = quantity * promotionItem.quantity.intValue();

        // DSL counts whole big units by integer division; with smallUnitRate 10 and quantity2 12,
        // DSL = 1. What remains is split into ZSL middle units, only when bigUnitRate is positive,
        // and what is left after that goes to XSL.
        DSL = quantity2 / smallUnitRate.intValue();
        if (bigUnitRate.intValue() > 0) {
            int remain = ValueHelper.subtractScaledInt(smallUnitRate, DSL, quantity2);
            ZSL = remain / bigUnitRate.intValue();
        }
        XSL = ValueHelper.subtractScaledInt(bigUnitRate, ZSL, ValueHelper.subtractScaledInt(smallUnitRate, DSL, quantity2));
        // A conversion rate of 1 means there are no larger units, so everything is stored as XSL.
        if (smallUnitRate.intValue() == 1) {
            DSL = ZSL = 0;
            XSL = quantity2;
        }

        // In edit mode a single-unit result keeps its unit (1 = only DSL, 2 = only ZSL); any mix
        // is stored as type 3 with the full quantity in XSL. Outside edit mode the type stays 0.
        if (editing) {
            if (DSL > 0 && ZSL == 0 && XSL == 0) {
                saleType = 1;
            } else {
                if (DSL == 0 && ZSL > 0 && XSL == 0) {
                    saleType = 2;
                } else {
                    saleType = 3;
                    DSL = ZSL = 0;
                    XSL = quantity2;
                }
            }
        }


        Table storeStockTable = getSaleTable();
        if (storeStockTable == null) {
            return false;
        }
        // Gift rows use the same sale table; each gift row built here is used only as a lookup
        // source when the matching list rows are updated below.
        Table zpSaleTable = getSaleTable();
        List<Row> zpSalerows = null;
        if (zpSaleTable != null) {
            zpSalerows = new ArrayList<>();
            List<PromotionItem> zpListItem = promotionItem.loadChildren(promotionItem.promotionId);
            if (zpListItem != null) {
                for (int j = 0; j < zpListItem.size(); j++) {
                    PromotionItem pi2 = zpListItem.get(j);
                    if (pi2.isMainProduct) {
                        continue;
                    }

                    // Gift quantities scale with the same group count, each by the child's own
                    // quantity per bundle.
                    int totalQuantity = quantity * pi2.quantity.intValue();

                    int dsl2 = 0, zsl2 = 0, xsl2 = 0;

                    dsl2 = totalQuantity / pi2.product.conversionRate.intValue();
                    // ZSL is filled only when the gift product has both a middle-unit ratio and a
                    // middle-unit name.
                    if (pi2.product.midUnitRatio != 0 && !pi2.product.midUnitName.isEmpty()) {
                        zsl2 = ValueHelper.subtractScaledInt(pi2.product.conversionRate, dsl2, totalQuantity) / pi2.product.midUnitRatio;
                    }
                    xsl2 = ValueHelper.subtractScaledInt(pi2.product.conversionRate, dsl2, totalQuantity) - pi2.product.midUnitRatio * zsl2;

                    saleUnitType = 0;
                    if (editing) {
                        if (dsl2 > 0 && zsl2 == 0 && xsl2 == 0) {
                            saleUnitType = 1;
                        } else if (dsl2 == 0 && zsl2 > 0 && xsl2 == 0) {
                            saleUnitType = 2;
                        } else {
                            dsl2 = zsl2 = 0;
                            xsl2 = totalQuantity;
                            saleUnitType = 3;
                        }
                    }

                    Row rowZPSale = zpSaleTable.newRow();

                    rowZPSale.setUuid("productId", pi2.productId);
                    // The saleType column is written directly as a raw string instead of through a
                    // setter.
                    rowZPSale.values[rowZPSale.table.getFieldIndex("saleType")] = "1202";
                    rowZPSale.setInt("quantity", totalQuantity);
                    rowZPSale.setInt("DSL", dsl2);
                    rowZPSale.setInt("ZSL", zsl2);
                    rowZPSale.setInt("XSL", xsl2);
                    rowZPSale.setInt("xsdwlx", saleUnitType);

                    copyCustomerInfo(rowZPSale, getKhda().id);

                    zpSalerows.add(rowZPSale);
                }
            } else {
                zpSalerows = null;
            }
        }
        // A null child list from loadChildren ends the commit here, before promotionGroup or any
        // row changes.
        if (zpSalerows == null) return false;

        promotionGroup = quantity;
        // Amount is unit price times groups, rounded half-up to 2 places: 12.345 × 3 = 37.035
        // gives 37.04.
        BigDecimal bigDecimal = unitPrice.multiply((new BigDecimal("" + promotionGroup))).setScale(2, RoundingMode.HALF_UP);

        UUID emptyGuid = GuidHelper.emptyGuid();

        int rowId = 0;
        int packId = 0;


        // No "editrow" extra means this row has never been committed, so new sale rows are
        // appended; otherwise the linked rows are updated in place.
        if (row.getExtra("editrow") == null) {
            // The new teamNum is one more than getMaxLength reports for the column; every gift row
            // updated below gets the same packId, which groups them with the main row.
            packId = storeStockTable.getMaxLength("teamNum") + 1;

            Row appendRow = storeStockTable.newRow();

            rowId = storeStockTable.getMaxLength("rowid") + 1;

            row.setInt("rowid", rowId);
            row.setInt("teamNum", packId);
            row.setInt("quantity", quantity2);

            row.setDouble("Amount", bigDecimal.doubleValue());
            row.setInt("DSL", DSL);
            row.setInt("ZSL", ZSL);
            row.setInt("XSL", XSL);
            row.setInt("xsdwlx", saleType);


            row.setInt("PromotionGroup", promotionGroup);

            // The list row's product fields are copied into the new sale row, which is then linked
            // through "editrow" so later commits update it instead of appending another.
            copyProductFields(row, appendRow);

            appendRow.setInt("rowid", rowId);

            row.extras.put("editrow", appendRow);
            storeStockTable.addRow(appendRow);

            // Other list rows of the same promotion with the same produce date are treated as this
            // bundle's gift lines; rows with an empty promotion id are skipped.
            for (Row rowii : row.table.rows) {
                if (row == rowii) {
                    continue;
                }
                UUID promotionID = rowii.getUuid(rowii.table.getFieldIndex("promotionID"));
                if (promotionID.equals(emptyGuid)) {
                    continue;
                }
                if (promotionID.equals(promotionId)) {
                    String produceDateStr = rowii.getString(rowii.table.getFieldIndex("produceDate"));
                    if (!ValueHelper.fieldEqualsReversed(row.table, "produceDate", row, produceDateStr))
                        continue;

                    UUID productid = rowii.getUuid(rowii.table.getFieldIndex("productid"));
                    int saleType2 = rowii.getInt(rowii.table.getFieldIndex("saleType"));
                    boolean yesNo = false;
                    Row rowGroup = null;
                    // A gift list row is paired with the generated gift row that has the same
                    // product id and sale type; a row with no match is left unchanged.
                    for (Row candidate : zpSalerows) {
                        yesNo = ValueHelper.uuidFieldEquals(candidate.table, "productid", candidate, productid) && saleType2 == candidate.getInt(candidate.table.getFieldIndex("saleType"));
                        if (yesNo) {
                            rowGroup = candidate;
                            break;
                        }
                    }
                    if (!yesNo) {
                        continue;
                    }

                    // quantity is reused for the gift's quantity; promotionGroup already holds the
                    // group count used for the rows and the amount.
                    quantity = rowGroup.getInt(rowGroup.table.getFieldIndex("quantity"));

                    // The gift row gets a new rowid through the helper, which also writes it into
                    // the row's own "rowid" column; the same value goes to its appended sale row.
                    int rowid2 = ValueHelper.addAndStoreField(storeStockTable, "rowid", 1, rowii, "rowid");

                    rowii.setInt("teamNum", packId);
                    rowii.setInt("quantity", quantity);
                    // Gifts are stored at zero price and amount; only their quantities and unit
                    // split come from the paired gift row.
                    rowii.values[rowii.table.getFieldIndex("Amount")] = "0.00";
                    rowii.values[rowii.table.getFieldIndex("price")] = "0.00";

                    Object value = rowGroup.getValue(rowGroup.table.getFieldIndex("dsl"));
                    rowii.setValue(rowii.table.getFieldIndex("DSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("zsl"));
                    rowii.setValue(rowii.table.getFieldIndex("ZSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xsl"));
                    rowii.setValue(rowii.table.getFieldIndex("XSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xtdj"));
                    rowii.setValue(rowii.table.getFieldIndex("xtdj"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xsdwlx"));
                    rowii.setValue(rowii.table.getFieldIndex("xsdwlx"), value);

                    rowii.setInt("PromotionGroup", promotionGroup);

                    Row appendRow2 = storeStockTable.newRow();
                    copyProductFields(rowii, appendRow2);
                    appendRow2.setInt("rowid", rowid2);
                    rowii.extras.put("editrow", appendRow2);
                    storeStockTable.addRow(appendRow2);
                }
            }
        } else {
            // On a repeat commit the sale rows linked through "editrow" are overwritten; rowid and
            // teamNum keep the values from the first commit.
            Row editRow = (Row) row.getExtra("editrow");

            row.setInt("quantity", quantity2);

            row.setDouble("Amount", bigDecimal.doubleValue());
            row.setInt("DSL", DSL);
            row.setInt("ZSL", ZSL);
            row.setInt("XSL", XSL);

            row.setInt("xsdwlx", saleType);

            row.setInt("PromotionGroup", promotionGroup);

            copyProductFields(row, editRow);

            for (Row rowii : row.table.rows) {
                if (row == rowii) {
                    continue;
                }

                UUID promotionID = rowii.getUuid(rowii.table.getFieldIndex("promotionID"));
                if (promotionID.equals(emptyGuid)) {
                    continue;
                }
                if (promotionID.equals(promotionId)) {

                    String produceDateStr = rowii.getString(rowii.table.getFieldIndex("produceDate"));
                    if (!ValueHelper.fieldEqualsReversed(row.table, "produceDate", row, produceDateStr))
                        continue;

                    UUID productid = rowii.getUuid(rowii.table.getFieldIndex("productid"));
                    int saleType2 = rowii.getInt(rowii.table.getFieldIndex("saleType"));
                    boolean yesNo = false;
                    Row rowGroup = null;
                    for (Row candidate : zpSalerows) {
                        yesNo = ValueHelper.uuidFieldEquals(candidate.table, "productid", candidate, productid) && saleType2 == candidate.getInt(candidate.table.getFieldIndex("saleType"));
                        if (yesNo) {
                            rowGroup = candidate;
                            break;
                        }
                    }

                    if (!yesNo) {
                        continue;
                    }

                    rowii.setInt("quantity", rowGroup.getInt(rowGroup.table.getFieldIndex("quantity")));

                    rowii.values[rowii.table.getFieldIndex("Amount")] = "0.00";
                    rowii.values[rowii.table.getFieldIndex("price")] = "0.00";

                    Object value = rowGroup.getValue(rowGroup.table.getFieldIndex("dsl"));
                    rowii.setValue(rowii.table.getFieldIndex("DSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("zsl"));
                    rowii.setValue(rowii.table.getFieldIndex("ZSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xsl"));
                    rowii.setValue(rowii.table.getFieldIndex("XSL"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xtdj"));
                    rowii.setValue(rowii.table.getFieldIndex("xtdj"), value);

                    value = rowGroup.getValue(rowGroup.table.getFieldIndex("xsdwlx"));
                    rowii.setValue(rowii.table.getFieldIndex("xsdwlx"), value);

                    rowii.setInt("PromotionGroup", promotionGroup);
                    // Each gift row's own linked sale row is refreshed; this relies on the first
                    // commit having stored it.
                    Row appendRow2 = (Row) rowii.getExtra("editrow");
                    copyProductFields(rowii, appendRow2);
                }
            }

        }

        etAmount.setText(formatAmount(bigDecimal));
        refreshGroupLabel();
        // The broadcast carries the promotion id under "cxzbid" and is limited to the app's own
        // package, so only receivers in this app get it.
        Intent intent = new Intent("com.ixrilor.action.cx_update");
        intent.setPackage(AppUtils.packageName);
        intent.putExtra("cxzbid", promotionId.toString());
        context.sendBroadcast(intent);
        applyQuantityStyle(this.txtRowNumber, row);
        return true;
    }


    /**
     * Fills the widgets and the view's product fields from a list row. It also writes the per-unit
     * "price" column back into the row.
     */
    public final void loadRow(Row row) {
        productName = row.getString(row.table.getFieldIndex("productName"));
        productId = row.getUuid(row.table.getFieldIndex("productId"));
        produceDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        zjUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        bigUnitRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        smallUnitRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        productAttribute = row.getInt(row.table.getFieldIndex("spsx"));
        // The promotion id is taken from the loaded promotion item, not from the row's own column.
        UUID promotionItemId = row.getUuid(row.table.getFieldIndex("promotionItemId"));
        promotionItem = new PromotionItem(promotionItemId);
        promotionId = promotionItem.promotionId;
        productModel = row.getString(row.table.getFieldIndex("ProductModel"));
        // The model part of the title, after the name and a space, is drawn in another color at
        // 80% size.
        String text = this.productName + " " + this.productModel;
        SpannableString spanString = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor));
        spanString.setSpan(span, this.productName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan span2 = new RelativeSizeSpan(0.8f);
        spanString.setSpan(span2, this.productName.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        this.tvProductTitle.setText(spanString);

        ValueHelper.setEditFromField(row.table, "bz", row, etRemark);
        // The 2000-01-01 default stands for "no date" and is shown as empty; any other date is
        // written only when the text differs.
        if (DateUtils.formatDate(this.produceDate).equals("2000-01-01")) {
            tvProduceDate.setText("");
        } else {
            String produceDate = DateUtils.format2(this.produceDate, "yyyy-MM-dd");
            if (!ValueHelper.viewEquals(this.tvProduceDate, produceDate)) {
                this.tvProduceDate.setText(produceDate);
            }
        }
        // The expiry field is blank both for an empty value and for the 2000-01-01 default.
        String dyyscrq = row.getString(row.table.getFieldIndex("dyyscrq"));
        if (dyyscrq.isEmpty() || dyyscrq.equals("2000-01-01")) {
            etExpiryDate.setText("");
        } else {
            etExpiryDate.setText(dyyscrq);
        }

        //单价
        this.unitPrice = promotionItem.unitPrice;
        this.etPrice.setText(formatAmountOr(this.unitPrice, 2, "0"));
        // Per-unit price is the bundle price divided by the item's quantity, to 8 places half-up:
        // 10 / 3 = 3.33333333.
        row.setDecimal("price", unitPrice.divide(promotionItem.quantity,8,RoundingMode.HALF_UP));

        // The quantity field shows the group count, or stays empty for 0.
        promotionGroup = row.getInt(row.table.getFieldIndex("PromotionGroup"));
        etQuantity.setText(promotionGroup != 0 ? String.valueOf(promotionGroup) : "");
        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1);
        etAmount.setText(formatAmount(amount));


        refreshGroupLabel();
    }

    public final void bindRow(final Row row, int rowIndex) {

        // row stays null until binding finishes, so the loaded values are in place before the view
        // is tied to a row again.
        this.row = null;

        // indexOf gives a zero-based position in the row's own table.
        setRowNumber(row.table.rows.indexOf(row));
        this.rowIndex = rowIndex;
        this.tvSpecialTag.setVisibility(row.getBoolean("lsxs") ? View.VISIBLE : View.GONE);

        loadRow(row);

        // The values are copied now so that the background task uses this row's data even if the
        // view is bound to another row before the task runs.
        UUID productIdCopy = this.productId;
        final BigDecimal smallUnitRateCopy = this.smallUnitRate;
        final String bigUnitNameCopy = this.bigUnitName;
        final String zjUnitNameCopy = this.zjUnitName;
        final String smallUnitNameCopy = this.smallUnitName;
        final int bigUnitRateValue = this.bigUnitRate.intValue();

        // The stock text is built on the shared single-thread executor and sent back as message 1,
        // which writes it into tvStatus on the main thread.
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String str = getStockText(tempId, productIdCopy, smallUnitRateCopy, bigUnitNameCopy, zjUnitNameCopy, smallUnitNameCopy, bigUnitRateValue);
            uiHandler.sendMessage(uiHandler.obtainMessage(1, str));
        });

        loadProductImage(row, ivPhoto);
        // A rowid of 0 marks a row that has not been committed yet, so the customer fields are
        // filled in now.
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {
            copyCustomerInfo(row, getKhda().id);
        }

        // 查找已存在的同一促销行并与之关联
        if (row.getExtra("editrow") == null && !row.getUuid(row.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid()) && getSaleTable() != null) {
            // The search runs later on the main thread. A sale row matches when its ProductId,
            // SaleType, ProduceDate and PromotionID all equal this row's values; the first match
            // found is used.
            uiHandler.post(() -> {
                int rowCount = getSaleTable().getRowCount();
                List<Row> rows = getSaleTable().rows;
                for (int i = 0; i < rowCount; i++) {
                    Row rowii = rows.get(i);
                    if (!rowii.getUuid(rowii.table.getFieldIndex("ProductId")).equals(row.getUuid(row.table.getFieldIndex("ProductId")))) {
                        continue;
                    }
                    if (rowii.getInt(rowii.table.getFieldIndex("SaleType")) != row.getInt(row.table.getFieldIndex("SaleType"))) {
                        continue;
                    }
                    if (!rowii.getString(rowii.table.getFieldIndex("ProduceDate")).equals(row.getString(row.table.getFieldIndex("ProduceDate")))) {
                        continue;
                    }
                    if (!rowii.getUuid(rowii.table.getFieldIndex("PromotionID")).equals(row.getUuid(row.table.getFieldIndex("promotionId")))) {
                        continue;
                    }
                    row.setInt("rowid", rowii.getInt(rowii.table.getFieldIndex("rowid")));
                    row.extras.put("editrow", rowii);
                    // Here data flows the other way from commitQuantity: the sale row's product
                    // fields are copied into the list row.
                    copyProductFields(rowii, row);
                    // Message 8 reloads the widgets from the linked data through rebindRow.
                    uiHandler.sendEmptyMessage(8);
                    break;
                }
            });
        }
        this.row = row;
        applyQuantityStyle(this.txtRowNumber, row);
    }


    /**
     * Handles messages on the main thread: 0 binds the row in obj at index arg1, 1 shows stock
     * text, and 8 reloads the current row.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: {
                    Row row = (Row) msg.obj;
                    int rowIndex = msg.arg1;
                    bindRow(row, rowIndex);
                    break;
                }
                case 1: {
                    String str = (String) msg.obj;
                    tvStatus.setText(str);
                    break;
                }
                case 8: {
                    rebindRow(PromotionSaleRowView.this);
                }
            }
        }
    };


    /**
     * Binds straight away and records the position in the row's "RowIndex" extra; load covers the
     * deferred case for the stored row.
     */
    @Override
    public void bindItem(int position, Row item, boolean isFast) {
        rowIndex = position;
        currentRow = item;
        item.extras.put("RowIndex", rowIndex);
        bindRow(currentRow, rowIndex);
        rowBound = true;
    }

    /**
     * context must be a MainActivity; the cast fails otherwise. onFinishInflate is called by hand
     * so that the child widgets exist before they are set up here.
     */
    public static PromotionSaleRowView createView(Context context) {
        ProductCategoryItemView3 view = new ProductCategoryItemView3(context, null, R.attr.list_item_upload_data);/// 首先创建容器view。
        view.onFinishInflate();//初始化view
        final MainActivity mainActivity = (MainActivity) context;
        mainActivity.attachInputField(view.etQuantity);
        mainActivity.setFocusListeners(new EditText[]{view.etQuantity});
        view.inputPanel = mainActivity;
        view.etRemark.setFilters(UiHelper.createLengthFilters());
        return view;
    }

    /**
     * Reloads the widgets for the view's current row, with row detached while loadRow writes into
     * them.
     */
    public static void rebindRow(PromotionSaleRowView itemView) {
        Row row = itemView.row;
        itemView.row = null;
        itemView.loadRow(row);
        itemView.row = row;
    }

    public static void bindRowFromHandler(PromotionSaleRowView itemView, Row row, int rowIndex) {
        itemView.bindRow(row, rowIndex);
    }

    /**
     * Becomes true after bindItem or load; isLoaded reports it.
     */
    public boolean rowBound;

    @Override
    public void load() {// 数据正式加载
        bindRow(this.currentRow, this.rowIndex);
        this.rowBound = true;
    }

    @Override
    public boolean isLoaded() {
        return this.rowBound;
    }

    /**
     * Passes the row number with an offset of 1 to setTextSum, and does nothing before
     * txtRowNumber is bound.
     */
    @Override
    public void setRowNumber(int rowNumder) {
        if (txtRowNumber != null) {
            ValueHelper.setTextSum(rowNumder, 1, txtRowNumber);
        }
    }

    /**
     * A group count of 3 shows "3组"; the text is written only when it changes, and the label is
     * hidden for 0.
     */
    public final void refreshGroupLabel() {
        if (this.promotionGroup != 0) {
            this.tvGroup.setVisibility(View.VISIBLE);
            if (!this.tvGroup.getText().toString().equals((this.promotionGroup + "组"))) {
                this.tvGroup.setText((this.promotionGroup + "组"));
            }
        } else {
            this.tvGroup.setVisibility(View.GONE);
        }

    }
}
