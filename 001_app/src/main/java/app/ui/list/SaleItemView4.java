/*
 * A list row view for one line of a sale document: it shows a Row from the sale table in its text,
 * quantity, price and amount fields, and writes quantity and price edits back into that row.
 * bindRow reads the row and schedules follow-up work on uiHandler, a main-looper Handler whose
 * message codes update the stock notice (1), the price scheme list (2), the running-total title
 * (7), fields copied from a linked row (8) and the price hint (10). saveQuantity runs from the
 * plus and minus buttons. It checks stock when UserSession.isMultiUser is set, writes the dsl,
 * xsl, quantity and amount values, and creates or updates a linked copy of the row kept under the
 * "editrow" extra. It then rescales the promotion's sale type 1202 rows and broadcasts a promotion
 * update. Several methods set row to null while they fill fields and restore it afterwards, so the
 * row null checks in updatePriceHint and setPriceLevel see no bound row during those updates.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.PriceSchemeFlowLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.adapter.ItemAdapter2;
import app.config.PromotionItem;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Implements LazyItem, so a DelayBindRecyclerView can bind it through bindItem or load and ask
 * isLoaded, which returns rowBound.
 */
public class SaleItemView4 extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    /**
     * Row passed to bindItem and bound again by load.
     */
    public Row currentRow;
    public TextView titleView;
    public TextView rowNumberView;
    public TextView productNameView;
    public TextView noticeView;
    public Button minusButton;
    public EditText quantityEdit;
    public Button plusButton;
    public TextView unitView;
    public EditText priceEdit;
    public TextView priceUnitView;
    public EditText amountEdit;
    public ImageView productImage;
    public EditText productionDateEdit;
    public EditText remarkEdit;
    public PriceSchemeFlowLayout priceSchemeLayout;
    public TextView priceLevelView;
    public TextView productionDateView;
    public TextView priceLabelView;
    public TextView errorView;
    /**
     * Set by bindRow to 2 in wholesale mode and 0 otherwise; updatePriceTip uses it to pick the
     * unit of the price in its message.
     */
    public int priceMode;
    public PromotionItem productPriceInfo;
    /**
     * Read from the zjhsbl field; updatePriceTip multiplies by it in mode 1, and the running-total
     * text uses it as the middle unit factor.
     */
    public BigDecimal unitConvertRatio;
    /**
     * Read from ProductConvertRate; saveQuantity computes quantity = dsl * convertRate + xsl, so
     * with 12 small units per big unit, 3 big units store a quantity of 36.
     */
    public BigDecimal convertRate;
    /**
     * Last saved big-unit and small-unit quantities; rejected input puts one of them back in
     * quantityEdit.
     */
    public BigDecimal dslQuantity;
    public BigDecimal xslQuantity;
    /**
     * Price per small unit: amount is quantity in small units times this, and outside wholesale
     * mode priceEdit shows it times convertRate.
     */
    public BigDecimal unitPrice;
    public UUID productId;
    public UUID brandId;
    public Date productionDate;
    public String bigUnitName;
    public String zjUnitName;
    public String smallUnitName;
    public String productName;
    public String productModel;
    public int rowIndex;
    /**
     * Rows of the same product, promotion, sale type 1201 and production date, refilled by the
     * tasks posted from bindRow and saveQuantity.
     */
    public List<Row> matchedRows;
    public UUID promotionId;
    /**
     * True when the promotion item's soldQuantity is above zero. Quantities are then entered in
     * small units (xsl) and prices per small unit; otherwise they are in big units (dsl).
     */
    public boolean wholesaleMode;
    /**
     * From the spsx field; saveQuantity checks the main product's stock only when this is 0.
     */
    public int priceSpec;
    public Handler uiHandler;
    public View.OnTouchListener touchListener;
    /**
     * Set after a row is bound through bindItem or load, and reported by isLoaded.
     */
    public boolean rowBound;

    /**
     * s must not be null, since s.equals is called on it. Text is only set when it differs from
     * the current text.
     */
    public static void setTitleText(SaleItemView4 view, String s) {
        if (s.equals("")) {
            view.titleView.setVisibility(View.GONE);
        } else {
            view.titleView.setVisibility(View.VISIBLE);
            if (!ValueHelper.viewEquals(view.titleView, s)) {
                view.titleView.setText(s);
            }
        }
    }

    // 单价超出最低价或最高价时显示提示
    public static void updatePriceHint(SaleItemView4 view) {
        // Compares the row's Price with zdsj (minimum) and zgsj (maximum). Price 4.5 with zdsj 5
        // shows a type 0 tip with 5. Price 12 with zgsj 10 shows a type 1 tip with 10. A zgsj of 0
        // or less disables the upper check. Otherwise a visible error is hidden and cleared.
        Row temp = view.row;
        if (temp != null) {
            BigDecimal price = temp.getDecimal(temp.table.getFieldIndex("Price"), -1);
            BigDecimal minPrice = temp.getDecimal(temp.table.getFieldIndex("zdsj"), -1);
            BigDecimal maxPrice = temp.getDecimal(temp.table.getFieldIndex("zgsj"), -1);
            if (price.compareTo(minPrice) < 0) {
                view.updatePriceTip(minPrice, 0);
            } else if (maxPrice.doubleValue() > 0.0 && price.compareTo(maxPrice) > 0) {
                view.updatePriceTip(maxPrice, 1);
            } else if (view.errorView.getVisibility() != View.GONE) {
                view.errorView.setVisibility(View.GONE);
                view.errorView.setError(null);
                view.errorView.setText("");
            }
        }
    }

    /**
     * Sums xsl in wholesale mode, or dsl otherwise, over all sale type 1201 rows of this
     * promotion. The sum is divided by soldQuantity or orderedQuantity to give the promotion
     * multiple, for example dsl 3 + 3 = 6 over orderedQuantity 2 gives 3.00. The division throws
     * ArithmeticException on a zero divisor; in wholesale mode soldQuantity is above zero by how
     * bindRow sets wholesaleMode.
     */
    private BigDecimal getCXBS() {
        BigDecimal cxbs = BigDecimal.ZERO;
        Table saleTable = getSaleTable();
        for (Row temp : saleTable.rows) {
            UUID pId = temp.getUuid(temp.table.getFieldIndex("promotionid"));
            if (pId.equals(GuidHelper.emptyGuid())) continue;
            if (pId.equals(promotionId) && temp.getInt(temp.table.getFieldIndex("saleType")) == 1201) {
                cxbs = cxbs.add(wholesaleMode ? temp.getDecimal(temp.table.getFieldIndex("xsl"), -1) :
                        temp.getDecimal(temp.table.getFieldIndex("dsl"), -1));
            }
        }
        return cxbs.divide(wholesaleMode ? productPriceInfo.soldQuantity : productPriceInfo.orderedQuantity, 2, BigDecimal.ROUND_HALF_UP);
    }

    @Override
    public void sendPtcpUpdate() {
        // Broadcast limited to the app's own package, carrying the promotion id as the "cxzbid"
        // extra.
        Intent intent = new Intent("com.ixrilor.action.cx_update");
        intent.setPackage(AppUtils.packageName);
        intent.putExtra("cxzbid", promotionId.toString());
        context.sendBroadcast(intent);
    }

    /**
     * Returns false and restores the previous quantity text when a stock check fails or there is
     * no sale table; otherwise it writes the row and returns true. The text is read as an int, so
     * quantities are whole numbers.
     */
    public final boolean saveQuantity() {
        int quality = ConvertUtils.toInt(quantityEdit.getText().toString().trim());
        boolean exceedStock = false;
        if (UserSession.isMultiUser) {
            int totalQuality;
            // Converts to small units for the stock check: 3 big units with convertRate 12 gives
            // 36.
            if (wholesaleMode) totalQuality = quality;
            else totalQuality = quality * convertRate.intValue();
            // The main product's stock is checked only when priceSpec is 0; if the check passes,
            // the gift items are checked against the new promotion multiple.
            if (priceSpec == 0 && !isAllowed(tempId, productId, totalQuality)) {
                exceedStock = true;
                String msg = UserSession.isCustomerMode ? "库存不足！" : "无法完成销售！";
                UiHelper.showToast(msg);
            } else {
                BigDecimal quantity = new BigDecimal(totalQuality);
                UUID productId = this.productId;
                BigDecimal quantityTemp = BigDecimal.ZERO;
                Table saleTable = getSaleTable();
                // Adds the quantities of the promotion's other main products, sale type 1201 rows
                // whose productid differs from this one, so the multiple covers the whole
                // promotion.
                for (Row temp : saleTable.rows) {
                    UUID pId = temp.getUuid(temp.table.getFieldIndex("promotionid"));
                    if (pId.equals(GuidHelper.emptyGuid())) continue;
                    if (pId.equals(promotionId) && temp.getInt(temp.table.getFieldIndex("saleType")) == 1201
                            && !ValueHelper.fieldUuidEquals(temp.table, "productid", temp, productId)) {
                        quantityTemp = ValueHelper.sumDecimalWithField(temp.table,
                                wholesaleMode ? "xsl" : "dsl", temp, -1, quantityTemp);
                    }
                }
                // This entry is converted back to big units outside wholesale mode. Others
                // totalling 2 plus 36 / 12 = 3 gives 5; with orderedQuantity 2, cx is 2.50 and
                // intValue uses 2.
                BigDecimal dsl = quantityTemp.add(wholesaleMode ? quantity : quantity.divide(convertRate, 2, BigDecimal.ROUND_HALF_UP));
                BigDecimal bs = wholesaleMode ? productPriceInfo.soldQuantity : productPriceInfo.orderedQuantity;
                BigDecimal cx = dsl.divide(bs, 2, BigDecimal.ROUND_HALF_UP);
                // 促销品参与折算
                List<PromotionItem> itemList = productPriceInfo.loadChildren(promotionId);
                if (itemList != null) {
                    for (PromotionItem temp : itemList) {
                        // 主品
                        if (temp.isMainProduct) continue;
                        // Gifts whose product sortOrder is 0 are checked; the first shortage shows
                        // a message and ends the loop.
                        if (temp.product.sortOrder == 0 && !isAllowed(tempId, temp.productId,
                                temp.quantity.intValue() * cx.intValue())) {
                            // 库存不足！
                            exceedStock = true;
                            String msg = UserSession.isCustomerMode ? ValueHelper.appendTwoReturn(
                                    ValueHelper.newBuilder("赠品【"),
                                    temp.productName, "】库存不能满足出库需要！") :
                                    "无法完成销售！";
                            UiHelper.showToast(msg);
                            break;
                        }
                    }
                } else {
                    // A promotion with no child items also rejects the quantity.
                    exceedStock = true;
                }
            }
            if (exceedStock) {
                // row is nulled while the old quantity is written back, then restored, so the text
                // change is made with no bound row.
                Row rowTemp = this.row;
                this.row = null;
                quantityEdit.clearFocus();
                quantityEdit.setText(formatAmount(wholesaleMode ? xslQuantity : dslQuantity));
                this.row = rowTemp;
                return false;
            }
        }
        // Outside multi-user mode no stock check runs and execution starts here.
        Table saleTable = getSaleTable();
        if (saleTable == null) return false;
        {
            this.xslQuantity = wholesaleMode ? new BigDecimal(quality) : BigDecimal.ZERO;
            this.dslQuantity = wholesaleMode ? BigDecimal.ZERO : new BigDecimal(quality);
            // xsdwlx is 3 in wholesale mode and 1 otherwise, but 0 whenever editing is false.
            mode = wholesaleMode ?
                    3 : 1;
            if (!editing) mode = 0;
            // Total in small units: dsl 3 with convertRate 12 and xsl 0 gives 36; with unitPrice
            // 2.5 the amount is 90.00.
            BigDecimal quantity = dslQuantity.multiply(convertRate).add(xslQuantity);
            this.row.values[this.row.table.getFieldIndex("quantity")] = quantity.toPlainString();
            this.row.values[this.row.table.getFieldIndex("dsl")] = dslQuantity.toPlainString();
            this.row.values[this.row.table.getFieldIndex("xsl")] = xslQuantity.toPlainString();
            this.row.setInt("xsdwlx", mode);
            BigDecimal amount = quantity.multiply(unitPrice).setScale(2, BigDecimal.ROUND_HALF_UP);
            this.row.values[this.row.table.getFieldIndex("amount")] = amount.toPlainString();
            // Focus is cleared before the text is set, both here and in the other programmatic
            // updates.
            amountEdit.clearFocus();
            amountEdit.setText(formatQuantity(amount, ""));

            // 以下代码主要针对单据【重复录入相同产品,相同活动编号】的处理
            int teamNum = -1;
            boolean reference = false;
            int matchedIndex = -1;
            // A row that already has an editrow link reuses its team number. Otherwise the loop
            // takes the last main-product row, sale type 1201, of the same promotion as the
            // insertion point, or with none the promotion's first gift row.
            if (this.row.getExtra("editrow") != null) {
                teamNum = this.row.getInt(this.row.table.getFieldIndex("TeamNum"));
                reference = true;
            } else {
                for (int i = 0; i < saleTable.rows.size(); i++) {
                    Row row = saleTable.rows.get(i);
                    UUID pId = row.getUuid(row.table.getFieldIndex("promotionid"));
                    if (pId.equals(GuidHelper.emptyGuid())) continue;
                    if (pId.equals(promotionId)) {
                        // 判断表体类型
                        if (row.getInt(row.table.getFieldIndex("saleType")) == 1201 || matchedIndex == -1) {
                            teamNum = row.getInt(row.table.getFieldIndex("TeamNum"));
                            matchedIndex = i;
                        }
                        // reference is set for any row of this promotion, including gift rows, so
                        // matchedIndex is set whenever reference is.
                        reference = true;
                    }
                }
            }
            // Only non-main items can match gift rows. Each item is removed once matched, so it
            // updates at most one sale type 1202 row.
            List<PromotionItem> itemList = productPriceInfo.loadChildren(promotionId);
            List<PromotionItem> filteredItemList = new ArrayList<>();
            if (itemList != null) {
                for (final PromotionItem item : itemList) {
                    if (!item.isMainProduct) {
                        filteredItemList.add(item);
                    }
                }
            }
            if (reference) {
                // With no row matched, only the linked editrow is updated. This branch is reached
                // only when editrow was set above.
                if (matchedIndex == -1) {
                    Row row = (Row) this.row.getExtra("editrow");
                    OrderItemHelper.copyRow(this.row, row);
                } else {
                    // A new linked row gets rowid one above the value saleTable.getMaxLength
                    // reports for rowid, and the promotion's team number. It is inserted at
                    // matchedIndex and stored as this row's editrow.
                    Row newRow = saleTable.newRow();
                    int rowid = saleTable.getMaxLength("rowid") + 1;
                    this.row.setInt("teamNum", teamNum);
                    this.row.setInt("rowid", rowid);
                    newRow.setInt("rowid", rowid);
                    OrderItemHelper.copyRow(this.row, newRow);
                    this.row.extras.put("editrow", newRow);
                    saleTable.insertRow(newRow, matchedIndex);
                }
                List<Row> saleRows = this.row.table.rows;
                // Computed after the copy is written, so the multiple includes this entry's new
                // quantity.
                BigDecimal cxbs = getCXBS();
                for (Row temp : saleRows) {
                    if (temp.getInt(temp.table.getFieldIndex("saleType"))
                            != 1202) {
                        continue;
                    }
                    UUID pId = temp.getUuid(temp.table.getFieldIndex("promotionId"));
                    if (pId.equals(GuidHelper.emptyGuid())) continue;
                    if (pId.equals(promotionId)) {
                        PromotionItem targetItem = null;
                        // 匹配到相同产品ID的组合项，并移除
                        UUID productid = temp.getUuid(temp.table.getFieldIndex("productid"));
                        for (PromotionItem item : filteredItemList) {
                            if (item.productId.equals(productid)) {
                                targetItem = item;
                                filteredItemList.remove(item);
                                break;
                            }
                        }
                        // 判断是否在组合项中删除
                        if (targetItem != null) {
                            // Gift quantity is item quantity times the truncated multiple: 2 per
                            // set with cxbs 3.00 gives 6, and 2.50 would give 4.
                            int count = targetItem.quantity.intValue() * cxbs.intValue();
                            temp.setInt("quantity", count);
                            // Splits count into big units (per conversionRate), middle units (per
                            // packSize, only when above zero) and a small remainder: count 30 with
                            // conversionRate 12 and packSize 0 gives dA 2, zA 0, xA 6.
                            int dFrom = targetItem.product.conversionRate.intValue();
                            int zFrom = targetItem.product.packSize;
                            int dA = count / dFrom;
                            int zA = 0;
                            if (zFrom > 0) {
                                zA = ValueHelper.differenceQuotient(dA, dFrom, count, zFrom);
                            }
                            int xA = count - dFrom * dA - zFrom * zA;
                            int unitType;
                            int xsl = count;
                            // While editing, a count of whole big units (24 gives type 1) or of
                            // whole middle units (type 2) is stored in that unit only. Any other
                            // count is type 3, with the whole count in xsl and dsl and zsl zeroed.
                            // Not editing stores all three parts with type 0.
                            if (editing) {
                                if (dA > 0 && zA == 0 && xA == 0) {
                                    unitType = 1;
                                    xsl = xA;
                                } else if (dA == 0 && zA > 0 && xA == 0) {
                                    unitType = 2;
                                    xsl = xA;
                                } else {
                                    unitType = 3;
                                    dA = 0;
                                    zA = 0;
                                }
                            } else {
                                unitType = 0;
                                xsl = xA;
                            }
                            temp.setInt("dsl", dA);
                            temp.setInt("zsl", zA);
                            temp.setInt("xsl", xsl);
                            temp.setInt("xsdwlx", unitType);
                            // Gift rows carry no amount.
                            temp.values[temp.table.getFieldIndex("amount")] = "0";
                            // Keeps the gift's linked copy in step with the recalculated values.
                            if (temp.getExtra("editrow") != null) {
                                Row row = (Row) temp.getExtra("editrow");
                                OrderItemHelper.copyRow(temp, row);
                            }
                        }
                    }
                }
            } else {
                // No row of this promotion exists yet: this entry starts a new team, one above the
                // value getMaxLength reports for teamNum, and its copy is appended.
                Row newRow = saleTable.newRow();
                int rowid = saleTable.getMaxLength("rowid") + 1;
                teamNum = saleTable.getMaxLength("teamNum") + 1;
                this.row.setInt("teamNum", teamNum);
                this.row.setInt("rowid", rowid);
                newRow.setInt("rowid", rowid);
                OrderItemHelper.copyRow(this.row, newRow);
                this.row.extras.put("editrow", newRow);
                saleTable.addRow(newRow);
                List<Row> saleRows = this.row.table.rows;
                BigDecimal cxbs = getCXBS();
                for (Row temp : saleRows) {
                    if (temp.getInt(temp.table.getFieldIndex("saleType"))
                            != 1202) {
                        continue;
                    }
                    UUID pId = temp.getUuid(temp.table.getFieldIndex("promotionId"));
                    if (pId.equals(GuidHelper.emptyGuid())) continue;
                    if (pId.equals(promotionId)) {
                        PromotionItem targetItem = null;
                        // 匹配到相同产品ID的组合项，并移除
                        UUID productid = temp.getUuid(temp.table.getFieldIndex("productid"));
                        for (PromotionItem item : filteredItemList) {
                            if (item.productId.equals(productid)) {
                                targetItem = item;
                                filteredItemList.remove(item);
                                break;
                            }
                        }
                        // 判断是否在组合项中删除
                        if (targetItem != null) {
                            int count = targetItem.quantity.intValue() * cxbs.intValue();
                            temp.setInt("quantity", count);
                            int dFrom = targetItem.product.conversionRate.intValue();
                            int zFrom = targetItem.product.packSize;
                            int dA = count / dFrom;
                            int zA = 0;
                            if (zFrom > 0) {
                                zA = ValueHelper.differenceQuotient(dA, dFrom, count, zFrom);
                            }
                            int xA = count - dFrom * dA - zFrom * zA;
                            int unitType;
                            int xsl = count;
                            if (editing) {
                                if (dA > 0 && zA == 0 && xA == 0) {
                                    unitType = 1;
                                    xsl = xA;
                                } else if (dA != 0 || zA <= 0 || xA != 0) {
                                    unitType = 3;
                                    dA = 0;
                                    zA = 0;
                                } else {
                                    unitType = 2;
                                    xsl = xA;
                                }
                            } else {
                                unitType = 0;
                                xsl = xA;
                            }
                            temp.setInt("dsl", dA);
                            temp.setInt("zsl", zA);
                            temp.setInt("xsl", xsl);
                            temp.setInt("xsdwlx", unitType);
                            temp.values[temp.table.getFieldIndex("amount")] = "0";
                            // Gift rows join the new team and receive customer details before they
                            // are copied.
                            temp.setInt("teamNum", teamNum);
                            // 复制明细信息
                            copyCustomerInfo(temp, getKhda().id);
                            // 复制促销品
                            Row newRowTemp = saleTable.newRow();
                            temp.setInt("rowid", saleTable.getMaxLength("rowid") + 1);
                            OrderItemHelper.copyRow(temp, newRowTemp);
                            saleTable.addRow(newRowTemp);
                            temp.extras.put("editrow", newRowTemp);
                        }
                    }
                }
            }
            // 计算累计销售量
            matchedRows.clear();
            uiHandler.post(() -> {
                // A zero convertRate only logs the product name and leaves the title unchanged.
                if (convertRate.intValue() == 0) {
                    ValueHelper.appendAndLog(new StringBuilder(), productName, "整理换算比率为0！");
                    return;
                }
                int cj = 0;
                Table table = getSaleTable();
                // Sums Quantity over rows matching product, sale type 1201, promotion and
                // production date. The result is sent 200 ms later as message 7 in three-unit
                // form, or as an empty string, which hides the title.
                for (Row temp : table.rows) {
                    if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(productId)
                            && temp.getInt(temp.table.getFieldIndex("saleType")) == 1201
                            && temp.getUuid(temp.table.getFieldIndex("PromotionID")).equals(promotionId)
                            && temp.getString(temp.table.getFieldIndex("produceDate")).equals(DateUtils.formatDate(productionDate))) {
                        cj = ValueHelper.readFieldPlus(temp.table, "Quantity", temp, cj);
                        matchedRows.add(temp);
                    }
                }
                Message message = uiHandler.obtainMessage();
                message.what = 7;
                message.obj = "";
                if (cj != 0) {
                    message.obj = SalesQueries.formatQuantityThreeUnits(cj, convertRate.intValue(), unitConvertRatio.intValue(), bigUnitName, zjUnitName, smallUnitName);
                }
                uiHandler.sendMessageDelayed(message, 200);
            });
        }
        // Broadcast after every successful save so the promotion's listeners can update.
        sendPtcpUpdate();
        applyQuantityStyle(rowNumberView, row);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any finger lift on the row loads the price scheme list through message 2; every event is
        // consumed.
        if (event.getAction() == MotionEvent.ACTION_UP)
            uiHandler.sendEmptyMessage(2);
        return true;
    }

    /**
     * The label comes from AppConfig.getPrinterName for the level. The row's jgjb and its linked
     * row change only when a row is bound and the level differs.
     */
    public void setPriceLevel(int type) {
        String priceLevel = AppConfig.getPrinterName(type);
        priceLevelView.setText(priceLevel);
        if (row != null && row.getInt(row.table.getFieldIndex("jgjb")) != type) {
            row.setInt("jgjb", type);
            setEditRowValue(row);
        }
    }

    /**
     * Reloads the fields from the row with row nulled during the updates. Price is shown through
     * calcAmountText in the current priceMode, and unitPrice is kept at scale 8. A dyyscrq of
     * 2000-01-01 is shown as an empty field.
     */
    public static void refreshFields(SaleItemView4 p) {
        Row temp = p.row;
        p.row = null;
        p.loadQuantities(temp);
        BigDecimal price = temp.getDecimal(temp.table.getFieldIndex("price"), -1);
        p.priceEdit.setText(p.calcAmountText(price, p.priceMode, p.convertRate, p.unitConvertRatio));
        p.unitPrice = price.setScale(8, BigDecimal.ROUND_HALF_UP);
        p.requestRefresh();
        ValueHelper.setEditFromField(temp.table, "bz", temp, p.remarkEdit);
        String dyyscrq = temp.getString(temp.table.getFieldIndex("dyyscrq"));
        if (dyyscrq.equals("2000-01-01")) {
            if (!ValueHelper.viewEquals(p.productionDateEdit, "")) p.productionDateEdit.setText("");
        } else {
            if (!ValueHelper.viewEquals(p.productionDateEdit, dyyscrq))
                p.productionDateEdit.setText(dyyscrq);
        }
        p.row = temp;
    }

    /**
     * Fills every field from p and schedules the stock text, the running total and the lookup of a
     * matching sale table row. row stays null until the text fields are filled.
     */
    public void bindRow(Row p, int position) {
        this.row = null;
        // The number comes from p's index in its own table, not from position.
        this.setRowNumber(p.table.rows.indexOf(p));
        promotionId = p.getUuid(p.table.getFieldIndex("PromotionID"));
        UUID promotionItemId = p.getUuid(p.table.getFieldIndex("promotionItemId"));
        productName = p.getString(p.table.getFieldIndex("productName"));
        productId = p.getUuid(p.table.getFieldIndex("productId"));
        brandId = p.getUuid(p.table.getFieldIndex("BrandId"));
        bigUnitName = p.getString(p.table.getFieldIndex("ProductBigUnitName"));
        zjUnitName = p.getString(p.table.getFieldIndex("ZJLDW"));
        smallUnitName = p.getString(p.table.getFieldIndex("ProductSmallUnitName"));
        unitConvertRatio = p.getDecimal(p.table.getFieldIndex("zjhsbl"), -1);
        convertRate = p.getDecimal(p.table.getFieldIndex("ProductConvertRate"), -1);
        productPriceInfo = new PromotionItem(promotionItemId);
        priceSpec = p.getInt(p.table.getFieldIndex("spsx"));
        wholesaleMode = productPriceInfo.soldQuantity.compareTo(BigDecimal.ZERO) > 0;
        productModel = p.getString(p.table.getFieldIndex("ProductModel"));
        // The model follows the name in a separate color at 0.8 size. For name "Tea" and model
        // "500g", the span covers characters 3 to 8, starting at the space.
        String text = productName + " " + productModel;
        SpannableString ss = new SpannableString(text);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                R.color.date_dialog_textColor)), productName.length(), text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), productName.length(),
                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(ss);
        remarkEdit.setText(p.getString(p.table.getFieldIndex("bz")));
        priceLabelView.setVisibility(p.getBoolean("lsxs") ? VISIBLE : GONE);
        productionDate = p.getDate(p.table.getFieldIndex("produceDate"));
        // 2000-01-01 is treated as no production date and shown as empty text.
        if (DateUtils.formatDate(productionDate).equals("2000-01-01"))
            productionDateView.setText("");
        else {
            String s = DateUtils.formatDate(productionDate);
            if (!ValueHelper.viewEquals(productionDateView, s)) productionDateView.setText(s);
        }
        String dyyscrq = p.getString(p.table.getFieldIndex("dyyscrq"));
        if (!dyyscrq.isEmpty() && !dyyscrq.equals("2000-01-01")) {
            productionDateEdit.setText(dyyscrq);
        } else {
            productionDateEdit.setText("");
        }
        this.rowIndex = position;
        this.row = p;

        applyQuantityStyle(rowNumberView, p);

        String unit1 = bigUnitName;
        String unit2 = zjUnitName;
        String unit3 = smallUnitName;
        // Wholesale mode shows quantity and price in the small unit; otherwise both use the big
        // unit.
        int mode = 0;
        if (wholesaleMode) {
            unitView.setText(unit3);
            ValueHelper.setViewConcat("元/", unit3, priceUnitView);
            mode = 2;
        } else {
            unitView.setText(unit1);
            ValueHelper.setViewConcat("元/", unit1, priceUnitView);
        }
        this.priceMode = mode;

        unitPrice = p.getDecimal(p.table.getFieldIndex("Price"), -1);
        // A zero stored price is replaced by the customer's price from SalesQueries.getPriceInfo
        // and written back into the row.
        if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            unitPrice = (BigDecimal) SalesQueries.getPriceInfo(getKhda().id, productId, brandId).get("price");
            p.values[p.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        BigDecimal xtdj = (BigDecimal) SalesQueries.getPriceInfo(dataId, productId, brandId).get("price");
        setXTDJ(xtdj);
        // A rowid of 0 gets the customer details copied in.
        if (p.getInt(p.table.getFieldIndex("rowid")) == 0) {
            copyCustomerInfo(p, getKhda().id);
        }

        // Outside wholesale mode the price is shown per big unit: 2.5 with convertRate 12 shows
        // 30.
        priceEdit.setText(wholesaleMode ? formatQuantity(unitPrice, "0") :
                formatAmountOr(unitPrice.multiply(convertRate), 2, "0"));
        requestRefresh();

        // Values are captured in locals so the background task uses this binding's product and
        // units; the text returns to the main thread as message 1.
        UUID pId = this.productId;
        BigDecimal rate = this.convertRate;
        int mode_ = unitConvertRatio.intValue();
        CurrentApplication.taskExecutor.execute(() -> {
            String time = getStockText(tempId, pId, rate, unit1, unit2, unit3, mode_);
            uiHandler.sendMessage(uiHandler.obtainMessage(1, time));
        });

        this.loadQuantities(p);
        this.loadProductImage(p, productImage);
        // Price and amount can be edited when SFXSNXGJG is 1, or when it is 0 and
        // UserSession.isPrintEnabled is set.
        this.setDJEnable(this.row.getInt(this.row.table.getFieldIndex("SFXSNXGJG")) == 0 && UserSession.isPrintEnabled ||
                this.row.getInt(this.row.table.getFieldIndex("SFXSNXGJG")) == 1);


        matchedRows.clear();

        uiHandler.post(() -> {
            if (convertRate.intValue() == 0) {
                ValueHelper.appendAndLog(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }
            int cj = 0;
            Table table = getSaleTable();
            for (Row temp : table.rows) {
                if (temp.getUuid(temp.table.getFieldIndex("productId")).equals(this.productId)
                        && temp.getInt(temp.table.getFieldIndex("saleType")) == 1201
                        && temp.getUuid(temp.table.getFieldIndex("PromotionID")).equals(promotionId)
                        && temp.getString(temp.table.getFieldIndex("produceDate")).equals(DateUtils.formatDate(productionDate))) {
                    cj = ValueHelper.readFieldPlus(temp.table, "Quantity", temp, cj);
                    matchedRows.add(temp);
                }
            }
            Message message = uiHandler.obtainMessage();
            message.what = 7;
            message.obj = "";
            if (cj != 0)
                message.obj = SalesQueries.formatQuantityThreeUnits(cj, convertRate.intValue(), unitConvertRatio.intValue(), bigUnitName, zjUnitName, smallUnitName);
            uiHandler.sendMessageDelayed(message, 200);
        });
        // 关联销售表中相同的明细行
        Row row = this.row;
        uiHandler.post(() -> {
            UUID pId_ = row.getUuid(row.table.getFieldIndex("PromotionID"));
            if (pId_.equals(GuidHelper.emptyGuid())) return;
            int count = getSaleTable().getRowCount();
            List<Row> rows = getSaleTable().rows;
            for (int i = 0; i < count; i++) {
                Row p_ = rows.get(i);
                if (p_.getUuid(p_.table.getFieldIndex("ProductId")).equals(row.getUuid(row.table.getFieldIndex("ProductId")))
                        && p_.getInt(p_.table.getFieldIndex("SaleType")) == row.getInt(row.table.getFieldIndex("SaleType"))
                        && p_.getUuid(p_.table.getFieldIndex("PromotionID"))
                        .equals(row.getUuid(row.table.getFieldIndex("promotionId")))
                        && p_.getString(p_.table.getFieldIndex("produceDate"))
                        .equals(row.getString(row.table.getFieldIndex("produceDate")))

                ) {
                    row.extras.put("editrow", p_);
                    row.setInt("rowid", p_.getInt(p_.table.getFieldIndex("rowid")));
                    OrderItemHelper.copyRow(p_, row);
                    uiHandler.sendMessage(uiHandler.obtainMessage(8));
                    break;
                }
            }
        });
        priceSchemeLayout.setOnPriceSchemeItemClickListener((v_, priceSchemeIndex) -> {

            // Choosing a scheme needs UserSession.isPrintEnabled. Read-only items, items whose
            // bigPrice is "--" and price level 3 are refused.
            if (!UserSession.isPrintEnabled) {
                UiHelper.showMessage(inputPanel, "没有修改单价的权限，不能选择指定价格方案。", new Object[0]);
                return;
            }
            Row item = (Row) priceSchemeLayout.getAdapter().getItem(priceSchemeIndex);
            if (item == null) return;
            if (item.getBoolean("isReadOnly")) return;
            if (ValueHelper.fieldEquals(item.table, "bigPrice", item, "--")) {
                UiHelper.showToast("客户不能使用此价格方案。");
                return;
            }
            int priceType = item.getInt(item.table.getFieldIndex("jgjb"));
            if (priceType == 3) {
                UiHelper.showToast("促销不能使用最近价。");
                return;
            }
            BigDecimal price_ = item.getDecimal(item.table.getFieldIndex("price"), -1);
            priceEdit.clearFocus();
            amountEdit.clearFocus();
            priceEdit.setText(wholesaleMode ? formatQuantity(price_, "0") :
                    formatAmountOr(price_.multiply(convertRate), 2, "0"));
            unitPrice = price_;
            setXTDJ(unitPrice);
            this.row.setDecimal("price", unitPrice);
            this.row.setInt("jgjb", priceType);
            // Quantity in small units; the amount is recomputed only when it is above zero. Price
            // 2.5 with 3 big units at rate 12 gives 90.00.
            BigDecimal quantity = wholesaleMode ? ValueHelper.parseEditDecimal(quantityEdit) : ValueHelper.parseEditDecimal(quantityEdit).multiply(convertRate);
            if (quantity.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal amount = price_.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
                ValueHelper.setEditStripped(amount, amountEdit);
                // Trailing zeros are stripped, so 90.00 is stored as "90".
                this.row.values[this.row.table.getFieldIndex("amount")] = amount.stripTrailingZeros().toPlainString();
                if (this.row.getExtra("editrow") != null) {
                    Row p_ = (Row) this.row.getExtra("editrow");
                    OrderItemHelper.copyRow(this.row, p_);
                }
                sendPtcpUpdate();
            }

        });
    }

    /**
     * Plus adds 1 and minus subtracts 1 with a floor of 0, each followed by saveQuantity. Input
     * that fails checkQuantityValid is replaced by the saved quantity. An empty field makes minus
     * do nothing. Only plus calls newShopClick.
     */
    public void onQuantityButtonClick(View v) {
        if (v.getId() == plusButton.getId()) {
            if (!checkQuantityValid()) {
                quantityEdit.clearFocus();
                quantityEdit.setText(formatAmount(wholesaleMode ? xslQuantity : dslQuantity));
                return;
            }
            quantityEdit.clearFocus();
            quantityEdit.setText(formatAmount(ValueHelper.parseEditDecimal(quantityEdit)
                    .add(BigDecimal.ONE)));
            saveQuantity();
            UiHelper.focusEditText(quantityEdit, false);
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
        } else if (v.getId() == minusButton.getId()) {
            if (ValueHelper.editIsEmpty(quantityEdit)) return;
            if (!checkQuantityValid()) {
                quantityEdit.clearFocus();
                quantityEdit.setText(formatAmount(wholesaleMode ? xslQuantity : dslQuantity));
                return;
            }
            quantityEdit.clearFocus();
            BigDecimal quantity = ValueHelper.parseEditDecimal(quantityEdit).subtract(BigDecimal.ONE);
            if (quantity.compareTo(BigDecimal.ZERO) < 0) quantity = BigDecimal.ZERO;
            quantityEdit.setText(formatAmount(quantity));
            saveQuantity();
            UiHelper.focusEditText(quantityEdit, false);
        }
    }

    /**
     * Shows xsl in wholesale mode and dsl otherwise, plus the stored Amount. Callers that must not
     * trigger writes null row first.
     */
    public final void loadQuantities(Row p) {
        this.dslQuantity = p.getDecimal(p.table.getFieldIndex("dsl"), -1);
        this.xslQuantity = p.getDecimal(p.table.getFieldIndex("xsl"), -1);
        BigDecimal quantity = wholesaleMode ? xslQuantity : dslQuantity;
        quantityEdit.setText(formatAmount(quantity));
        amountEdit.setText(formatAmount(p.getDecimal(p.table.getFieldIndex("Amount"), -1)));
    }

    @Override
    public void bindItem(int position, Row p, boolean isScrolling) {
        rowIndex = position;
        currentRow = p;
        // The position is also stored on the row under the RowIndex extra.
        p.extras.put("RowIndex", rowIndex);
        bindRow(currentRow, rowIndex);
        rowBound = true;
    }

    /**
     * context must be a MainActivity, since it is cast to one. The three numeric edits are
     * registered with it, and the activity becomes the input panel.
     */
    public static SaleItemView4 build(Context context) {
        AddOrderProductView view = new AddOrderProductView(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.registerEditText(view.quantityEdit);
        activity.registerEditText(view.priceEdit);
        activity.registerEditText(view.amountEdit);
        view.inputPanel = activity;
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.quantityEdit.setOnTouchListener(view.touchListener);
        view.remarkEdit.setFilters(UiHelper.getInputFilters());
        return view;
    }

    /**
     * Defaults give empty ids, zero quantities and rates, and the 2000-01-01 placeholder date
     * until a row is bound.
     */
    public SaleItemView4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        BigDecimal zero = BigDecimal.ZERO;
        unitConvertRatio = zero;
        convertRate = zero;
        dslQuantity = zero;
        xslQuantity = zero;
        unitPrice = zero;
        productId = GuidHelper.emptyGuid();
        brandId = GuidHelper.emptyGuid();
        productionDate = DateUtils.parseDate("2000-01-01");
        bigUnitName = "";
        zjUnitName = "";
        smallUnitName = "";
        productName = "";
        productModel = "";
        rowIndex = -1;
        matchedRows = new ArrayList<>();
        promotionId = GuidHelper.emptyGuid();
        wholesaleMode = false;
        priceSpec = 0;
        // Runs on the main looper, so messages posted from the background stock task update views
        // on the UI thread.
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 0:
                        bindRow((Row) msg.obj, msg.arg1);
                        break;
                    case 1:
                        noticeView.setText((String) msg.obj);
                        break;
                    case 2:
                        if (priceSchemeLayout.getVisibility() == GONE) {
                            priceSchemeLayout.setVisibility(VISIBLE);
                        }
                        // Loads price schemes for the customer, product and brand in the current
                        // mode into a new adapter; the layout is made visible first.
                        Table temp = SalesQueries.loadPriceTable(getKhda().id, productId, brandId, mode, productPriceInfo, 0);
                        ItemAdapter2 adapter = new ItemAdapter2(inputPanel);
                        adapter.clear();
                        adapter.addAll(temp.rows);
                        priceSchemeLayout.setAdapter(adapter); //设置适配器
                        break;
                    case 7:
                        String s = (String) msg.obj;
                        setTitleText(SaleItemView4.this, s);
                        break;
                    case 8:
                        refreshFields(SaleItemView4.this);
                        break;
                    case 10:
                        updatePriceHint(SaleItemView4.this);
                        break;
                }
            }
        };
        // Shared by the price, amount and quantity edits. On finger lift it restarts search mode,
        // loads price schemes, focuses the touched view and consumes the event; other actions pass
        // through.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                inputPanel.exitSearchMode();
                inputPanel.enterSearchMode();
                uiHandler.sendEmptyMessage(2);
                view.requestFocus();
                return true;
            }
        };
        rowBound = false;
    }

    private void setDJEnable(boolean enable) {
        priceEdit.setEnabled(enable);
        amountEdit.setEnabled(enable);
    }

    @Override
    public void load() {
        bindRow(currentRow, rowIndex);
        rowBound = true;
    }

    /**
     * setError with an empty message still shows the error indicator next to the text.
     */
    public final void showError(String string) {
        errorView.setVisibility(VISIBLE);
        errorView.setError("");
        errorView.setText(string);
    }

    /**
     * type 0 builds the minimum-price message and any other value the maximum. priceMode 1 shows
     * the price times unitConvertRatio per middle unit if that ratio is above zero, else per small
     * unit. Mode 2 uses the small unit. Other modes multiply by convertRate: 2.5 with rate 12
     * shows 30 per big unit.
     */
    public void updatePriceTip(BigDecimal price, int type) {
        StringBuilder builder = new StringBuilder();
        String unitName;
        switch (priceMode) {
            case 1:
                if (unitConvertRatio.compareTo(BigDecimal.ZERO) > 0) {
                    ValueHelper.appendMultiplied(price, unitConvertRatio, 2, BigDecimal.ROUND_HALF_UP, builder);
                    builder.append("/");
                    unitName = zjUnitName;
                } else {
                    ValueHelper.appendStripped(price, builder, "/");
                    unitName = smallUnitName;
                }
                break;
            case 2:
                ValueHelper.appendStripped(price, builder, "/");
                unitName = smallUnitName;
                break;
            default:
                ValueHelper.appendMultiplied(price, convertRate, 2, BigDecimal.ROUND_HALF_UP, builder);
                builder.append("/");
                unitName = bigUnitName;
        }
        String uint = builder.append(unitName).toString();
        StringBuilder message = new StringBuilder();
        if (type == 0) {
            // The wording changes with the UserSession checks: one form is a plain notice, the
            // other asks for the price to be adjusted.
            if (UserSession.isSaleAllowed()) {
                ValueHelper.appendThree(message, "提示！产品最低售价(", uint, ")");
            } else {
                ValueHelper.appendThree(message, "低于最低价(", uint, ")，请调整");
            }
        } else {
            if (UserSession.isMonthlyCollectionAllowed()) {
                ValueHelper.appendThree(message, "提示！产品最高售价(", uint, ")");
            } else {
                ValueHelper.appendThree(message, "高于最高价(", uint, ")，请调整");
            }
        }
        showError(message.toString());
    }

    @Override
    public boolean isLoaded() {
        return rowBound;
    }

    /**
     * Rejects quantities above Integer.MAX_VALUE, since saveQuantity reads the text as an int, and
     * any unit price of zero, showing a toast for either.
     */
    public boolean checkQuantityValid() {
        String msg;
        if (ValueHelper.parseEditDecimal(quantityEdit).compareTo(new BigDecimal(Integer.MAX_VALUE)) > 0) {
            msg = "输入的数量过大，请重新输入！";
        } else if (unitPrice.compareTo(BigDecimal.ZERO) == 0) {
            msg = "该产品的单价为0，不允许正常销售!";
        } else return true;
        UiHelper.showToast(msg);
        return false;
    }

    /**
     * The hint is updated through message 10 on uiHandler, after the current work on the main
     * thread ends.
     */
    public void requestRefresh() {
        uiHandler.sendEmptyMessage(10);
    }

    @Override
    public void setRowNumber(int position) {
        TextView view = rowNumberView;
        // Skipped when rowNumberView is null.
        if (view != null) {
            ValueHelper.setTextSum(position, 1, view);
        }
    }

}
