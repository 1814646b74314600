/*
 * Edits one product line of a sales order inside a lazily bound list: it shows the product's big,
 * middle and small units, lets the user type or step quantities, and mirrors the result into a
 * sale table. bindItem or load bind a Row; bindRow reads unit names, conversion rates and price,
 * picks a price display mode, then setXSLX chooses the sale type and queues message 2 on
 * messageHandler. Message 2 prices the product for the current customer and chains to message 5,
 * which shows the price and restores quantities from any sale-table row for the same product
 * through saveRow. saveRow turns the three quantities into a total and an amount, then adds,
 * updates or removes the linked copy, kept in the row's "editrow" extra, in the sale table.
 */
package app.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.config.AppConfig;
import app.config.SaleType;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.util.Logger2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class SaleItemEditRow extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    public TextView rowNumberText;
    public TextView productNameText;
    public ImageView productImage;
    public TextView modelText;
    public TextView priceUnitText;
    public EditText bigQuantityEdit;
    public TextView bigUnitText;
    public LinearLayout bigUnitRow;
    public Button bigPlusButton;
    public Button bigMinusButton;
    public EditText midQuantityEdit;
    public TextView midUnitText;
    public LinearLayout midUnitRow;
    public Button midPlusButton;
    public Button midMinusButton;
    public EditText smallQuantityEdit;
    public TextView smallUnitText;
    public LinearLayout smallUnitRow;
    public Button smallPlusButton;
    public Button smallMinusButton;
    public TextView priceText;
    public String bigUnitName = "";
    public String midUnitName = "";
    /**
     * Small units per big unit, read from ProductConvertRate; saveRow multiplies the big quantity
     * by it, and a value whose integer part is 0 stops the background pendingRows scan.
     */
    public BigDecimal bigToSmallRate = BigDecimal.ZERO;
    /**
     * Middle-unit factor read from zjhsbl; only a value above zero together with a non-empty
     * middle unit name shows the middle row and allows the price modes that use the middle unit.
     */
    public BigDecimal bigToMidRate = BigDecimal.ZERO;
    public String smallUnitName = "";
    /**
     * 行号
     */
    public int rowNumber2 = -1;
    /**
     * 产品ID
     */
    public UUID productId = GuidHelper.emptyGuid();
    /**
     * 销售类型
     */
    public SaleType saleType;
    /**
     * 产品品牌ID
     */
    public UUID brandId = GuidHelper.emptyGuid();
    /**
     * 产品价格
     */
    public BigDecimal price = BigDecimal.ZERO;
    /**
     * Customer price before the sale-type ratio; message 2 sets it and multiplies it by
     * saleType.price to get price.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * Level written to the row's jgjb field; message 2 sets 3 for a brand-product price and 6 for
     * zero-priced sale types, and setPriceLevel raises anything below 1 to 1.
     */
    public int priceLevel;
    public String productName = "";

    /**
     * 大单位数量
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;

    /**
     * 中单位数量
     */
    public BigDecimal midQuantity = BigDecimal.ZERO;

    /**
     * 小单位数量
     */
    public BigDecimal smallQuantity = BigDecimal.ZERO;

    /**
     * 金额显示方式
     */
    public int priceMode = 0;

    /**
     * Row last passed to bindItem; load binds it later when bindItem deferred the full binding.
     */
    public Row currentRow;
    /**
     * Set once bindRow has run for currentRow; isLoaded reports it so the list knows whether load
     * still has to be called.
     */
    public boolean inEditMode = false;
    /**
     * This list is cleared on the UI thread in saveRow and refilled on the UI thread once a pool
     * thread has scanned the sale table.
     */
    public List<Row> pendingRows = new ArrayList<>();


    public SaleItemEditRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Completes a binding that bindItem deferred, using the row and number it stored.
     */
    @Override
    public void load() {
        bindRow(currentRow, rowNumber2);
        inEditMode = true;
    }

    @Override
    public boolean isLoaded() {
        return inEditMode;
    }

    /**
     * 绑定行数据并刷新单位、价格显示
     */
    public final void bindRow(Row row, int rowNum) {
        this.row = null;
        this.row = row;
        rowNumber2 = rowNum;
        int index = row.table.getFieldIndex("ProductBigUnitName");
        bigUnitName = row.getString(index);
        midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        bigToSmallRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        bigToMidRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        productId = row.getUuid(row.table.getFieldIndex("productId"));
        brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        price = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        String largeUnitName = bigUnitName;
        String mediumUnitName = midUnitName;
        String smallUnitName = this.smallUnitName;

        bigUnitText.setText(largeUnitName);
        midUnitText.setText(mediumUnitName);
        smallUnitText.setText(smallUnitName);

        // Equal names mean the product has a single unit, so the big row is hidden but keeps its
        // space (INVISIBLE), whereas a missing middle unit removes its row entirely (GONE).
        if (!largeUnitName.equals(smallUnitName)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }
        if (bigToMidRate.compareTo(BigDecimal.ZERO) > 0 && !mediumUnitName.equals("")) {
            midUnitRow.setVisibility(View.VISIBLE);
        } else {
            midUnitRow.setVisibility(View.GONE);
        }

        // Mode 0 prices per big unit; view type 3 with a middle unit prices per middle unit as
        // mode 1; otherwise the label is the small unit with mode 2 when a middle unit exists and
        // 1 when not. For example view type 3, factor 6 and a named middle unit give mode 1 with
        // the middle label, while view type 3 without a middle unit falls through to the small
        // label, also mode 1.
        boolean viewType1 = viewType == 1 && AppConfig.isBigPriceSales();
        if (viewType1 || viewType == 2) {
            priceMode = 0;
            ValueHelper.setViewConcat("元/", largeUnitName, priceUnitText);
        } else {
            if (viewType == 3 && bigToMidRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(mediumUnitName)) {
                priceMode = 1;
                ValueHelper.setViewConcat("元/", mediumUnitName, priceUnitText);
            } else {
                ValueHelper.setViewConcat("元/", smallUnitName, priceUnitText);
                if (bigToMidRate.compareTo(BigDecimal.ZERO) > 0 && !mediumUnitName.equals("")) {
                    priceMode = 2;
                } else {
                    priceMode = 1;
                }
            }
        }
        // Runs after the unit and rate fields are set because it queues message 2, whose pricing
        // and display in message 5 read them.
        setXSLX(AppConfig.getLineCount());
        loadProductImage(row, productImage);
    }

    /**
     * Steps one quantity by one: the other two are read from their edits, the new value is
     * validated together with them, and only a valid value is written back and saved; an unknown
     * view id returns without moving focus.
     */
    public void onQuantityClick(View view) {
        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal midQuantity = ValueHelper.parseTrimmedDecimal(midQuantityEdit);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);
        EditText focusEdit = null;
        if (view.getId() == bigPlusButton.getId()) {
            bigQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(bigQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(val, midQuantity, smallQuantity)) {
                bigQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = bigQuantityEdit;
        } else if (view.getId() == bigMinusButton.getId()) {
            // Minus is ignored when the last saved quantity (the field, not the edit text) is
            // zero, so a typed but unsaved value does not enable it.
            if (this.bigQuantity.compareTo(BigDecimal.ZERO) == 0)
                return;
            bigQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(bigQuantityEdit).subtract(BigDecimal.ONE);
            // Decrements stop at zero, e.g. an edit holding 0.5 gives -0.5, which is stored as 0.
            if (val.compareTo(BigDecimal.ZERO) < 0) val = BigDecimal.ZERO;
            if (validateQuantities(val, midQuantity, smallQuantity)) {
                bigQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = bigQuantityEdit;
        } else if (view.getId() == midPlusButton.getId()) {
            midQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(midQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(bigQuantity, val, smallQuantity)) {
                midQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = midQuantityEdit;
        } else if (view.getId() == midMinusButton.getId()) {
            if (this.midQuantity.compareTo(BigDecimal.ZERO) == 0)
                return;
            midQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(midQuantityEdit).subtract(BigDecimal.ONE);
            if (val.compareTo(BigDecimal.ZERO) < 0) val = BigDecimal.ZERO;
            if (validateQuantities(bigQuantity, val, smallQuantity)) {
                midQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = midQuantityEdit;
        } else if (view.getId() == smallPlusButton.getId()) {
            smallQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(smallQuantityEdit).add(BigDecimal.ONE);
            if (validateQuantities(bigQuantity, midQuantity, val)) {
                smallQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = smallQuantityEdit;
        } else if (view.getId() == smallMinusButton.getId()) {
            if (this.smallQuantity.compareTo(BigDecimal.ZERO) == 0)
                return;
            smallQuantityEdit.clearFocus();
            BigDecimal val = ValueHelper.parseEditDecimal(smallQuantityEdit).subtract(BigDecimal.ONE);
            if (val.compareTo(BigDecimal.ZERO) < 0) val = BigDecimal.ZERO;
            if (validateQuantities(bigQuantity, midQuantity, val)) {
                smallQuantityEdit.setText(formatAmount(val));
                saveRow();
            }
            focusEdit = smallQuantityEdit;
        } else return;
        UiHelper.focusEditText(focusEdit, false);
    }

    /**
     * Fills the cheap header parts from currentRow only; bindItem calls it on every bind, before
     * the heavier bindRow.
     */
    public final void refreshHeader() {
        String productName = this.productName = currentRow.getString(currentRow.table.getFieldIndex("productName"));
        this.productNameText.setText(productName);
        ValueHelper.setViewFromField(currentRow.table, "ProductModel", currentRow, modelText);
        ValueHelper.appendFieldAndShow(currentRow.table, "ProductBigUnitName", currentRow, ValueHelper.newBuilder("元/"), priceUnitText);
        setRowNumber(rowNumber2);
    }

    /**
     * Returns false only when no sale type exists; in every other path, including a rejected
     * row-limit entry, it returns true.
     */
    public final boolean saveRow() {
        if (!hasSaleType()) {
            return false;
        }

        BigDecimal bigQuantity = ValueHelper.parseTrimmedDecimal(bigQuantityEdit);
        BigDecimal midQuantity = ValueHelper.parseTrimmedDecimal(midQuantityEdit);
        BigDecimal smallQuantity = ValueHelper.parseTrimmedDecimal(smallQuantityEdit);
        // The big quantity is converted by its rate and combined with the middle quantity, its
        // factor and the small quantity into totalQuantity; the amount is price times that total
        // rounded half up to 2 places, e.g. 1.333 × 3 = 3.999 becomes 4.00.
        BigDecimal fromLarge = bigQuantity.multiply(bigToSmallRate);
        BigDecimal totalQuantity = ValueHelper.sumDecimalProduct(midQuantity, bigToMidRate, fromLarge, smallQuantity);
        BigDecimal amount = this.price.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);

        // Stored only after parsing so the minus guards in onQuantityClick compare against the
        // last saved values.
        this.bigQuantity = bigQuantity;
        this.midQuantity = midQuantity;
        this.smallQuantity = smallQuantity;

        // 当前价格和商品价格不一样，需要更新价格
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, this.price) != 0) {
            row.values[row.table.getFieldIndex("price")] = this.price.toPlainString();
        }
        // 设置行中的相关数据
        row.setDecimal("quantity", totalQuantity);
        row.setDouble("Amount", amount.doubleValue());
        row.setDecimal("DSL", this.bigQuantity);
        row.setDecimal("ZSL", this.midQuantity);
        row.setDecimal("XSL", this.smallQuantity);

        // 把当前行数据保存到目标数据表中
        Table table = getSaleTable();
        if (table != null) {
            // The editrow extra links this list row to its copy in the sale table; when present
            // the copy is updated in place.
            if (row.getExtra("editrow") != null) {
                // 把数据保存到editRow中
                Row editRow = (Row) row.getExtra("editrow");

                copyProductFields(row, editRow);

                // 如果数据小于等于0，需要从table中删除
                if (row.getInt(row.table.getFieldIndex("quantity"))  <= 0) {
                    table.rows.remove(editRow);
                    row.extras.put("editrow", null);
                }
            }
            else {
                // Without a link, the first row found for the same product is removed before a new
                // one is added.
                Row checkRow = table.findRow("ProductId", row.getUuid(row.table.getFieldIndex("ProductId")).toString());
                // 表中已有同一产品时先移除
                if (checkRow != null) {
                    Logger2.error("添加产品已经存在 " + checkRow.getUuid(checkRow.table.getFieldIndex("ProductId")).toString());
                    table.rows.remove(checkRow);
                }

                // 添加数据到带销售单的Table中
                Table table2 = getSaleTable();
                if (table2 != null) {
                    //--------------单据明细行数限制---------------------------------------------------------------
                    // 当带销售单的单据明细行数达到设定的值时提示，且不能录入新的明细行信息！
                    int maxNum1 = AppConfig.getRowLimit();
                    // The duplicate was removed before this count, so re-entering a product
                    // already in a full table still passes. A rejected entry resets the row to
                    // sale type 1201 with empty quantities and amount, RowId 0 and an empty-guid
                    // oldid, clears the edits, and reruns bindRow, which re-queues pricing.
                    if (table2.getRowCount() >= maxNum1) {
                        ValueHelper.logConcat("单据明细最大允许", maxNum1,  "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        //------清空内容------------
                        Row selRow = this.row;
                        this.row = null;
                        selRow.setInt("saleType", 1201);
                        selRow.values[selRow.table.getFieldIndex("DSL")] = "";
                        selRow.values[selRow.table.getFieldIndex("ZSL")] = "";
                        selRow.values[selRow.table.getFieldIndex("XSL")] = "";
                        selRow.values[selRow.table.getFieldIndex("RowId")] = "0";
                        selRow.values[selRow.table.getFieldIndex("quantity")] = "";
                        selRow.values[selRow.table.getFieldIndex("Amount")] = "";
                        String guid = GuidHelper.emptyGuid().toString();
                        selRow.values[selRow.table.getFieldIndex("oldid")] = guid;

                        priceText.setText("");
                        bigQuantityEdit.setText("");
                        smallQuantityEdit.setText("");
                        midQuantityEdit.setText("");
                        bigQuantityEdit.clearFocus();
                        midQuantityEdit.clearFocus();
                        smallQuantityEdit.clearFocus();
                        bigQuantityEdit.setEnabled(true);
                        smallQuantityEdit.setEnabled(true);
                        midQuantityEdit.setEnabled(true);
                        //------清空内容------------

                        this.row = selRow;
                        bindRow(selRow, rowNumber2);
                    } else {
                        Row newRow = table2.newRow();
                        // Links the new copy so later saves of this row update it instead of
                        // adding another.
                        row.extras.put("editrow", newRow);

                        copyProductFields(row, newRow);

                        table2.addRow(newRow);
                    }
                }
            }
        }

        pendingRows.clear();
        // The pool thread scans a copy of the row list taken here, so later changes to table.rows
        // do not affect the scan.
        final List<Row> tableRows = table == null ? null : new ArrayList<>(table.rows);

        CurrentApplication.threadPool.execute(() -> {
            // intValue truncates, so a rate of 0.5 counts as 0: the message is logged, the scan is
            // skipped and pendingRows stays empty.
            if (bigToSmallRate.intValue() == 0) {
                ValueHelper.appendAndLog(new StringBuilder(), productName, "整理换算比率为0！");
                return;
            }

            if (tableRows == null)
                return;

            List<Row> found = new ArrayList<>();
            // Collects rows for this product whose PromotionID is the empty guid.
            for (Row eachRow : tableRows) {
                if (eachRow.getUuid(eachRow.table.getFieldIndex("productId")).equals(productId)
                        && eachRow.getUuid(eachRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                    eachRow.getInt(eachRow.table.getFieldIndex("Quantity"));
                    found.add(eachRow);
                }
            }
            // Results are handed back through messageHandler's main looper instead of being
            // written from the pool thread.
            messageHandler.post(() -> {
                pendingRows.clear();
                pendingRows.addAll(found);
            });
        });

        sendPtcpUpdate();
        return true;
    }


    @Override
    public void bindItem(int number, Row row2, boolean inEditMode) {
        rowNumber2 = number;
        this.currentRow = row2;
        refreshHeader();
        if (!inEditMode) {
            bindRow(currentRow, rowNumber2);
            this.inEditMode = true;
        } else {
            this.inEditMode = false;
        }
    }


    /**
     * The context has to be a MainActivity: it is cast to one, takes the three quantity edits, and
     * becomes inputPanel for the touch handling.
     */
    public static SaleItemEditRow createView(Context context) {
        SelectAgreementProductView view = new SelectAgreementProductView(context, null, R.attr.list_item_upload_data);
        // The view is constructed with new rather than inflated, so onFinishInflate is called
        // directly before its edit fields are used.
        view.onFinishInflate();
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.attachInputField(view.bigQuantityEdit);
        mainActivity.attachInputField(view.smallQuantityEdit);
        mainActivity.attachInputField(view.midQuantityEdit);
        view.bigQuantityEdit.setOnTouchListener(view.touchListener);
        view.midQuantityEdit.setOnTouchListener(view.touchListener);
        view.smallQuantityEdit.setOnTouchListener(view.touchListener);
        view.inputPanel = mainActivity;
        view.productImage.setImageBitmap(null);
        return view;
    }

    /**
     * 校验输入的购买数量
     */
    public boolean validateInput() {
        BigDecimal bigQuantity = ValueHelper.parseEditDecimal(bigQuantityEdit);
        BigDecimal midQuantity = ValueHelper.parseEditDecimal(midQuantityEdit);
        BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero((Object) smallQuantityEdit.getText().toString());
        return validateQuantities(bigQuantity, midQuantity, smallQuantity);
    }

    /**
     * Returns true only when no message was chosen; otherwise the message is shown as a toast and
     * false is returned. A missing sale type fails before any check.
     */
    public boolean validateQuantities(BigDecimal bigQuantity, BigDecimal midQuantity, BigDecimal smallQuantity) {
        if (!hasSaleType()) {
            return false;
        }

        String message = null;
        // Any of the three quantities above Integer.MAX_VALUE (2147483647) is rejected before the
        // conversion checks.
        if (bigQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || midQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 || smallQuantity.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            message = "输入的数量过大，请重新输入！";
        } else {
            if (bigQuantity.compareTo(BigDecimal.ZERO) <= 0 || !(NumberUtils.toDouble(bigQuantity.multiply(bigToSmallRate)) > 0.0D)) {
                if (midQuantity.compareTo(BigDecimal.ZERO) > 0) {
                    if (bigToMidRate.compareTo(BigDecimal.ZERO) == 0) {
                        message = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                    } else if (NumberUtils.toDouble(midQuantity.multiply(bigToMidRate)) > 0.0D) {
                        message = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                    }
                }
            } else {
                message = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            }
        }
        if (message == null) {
            return true;
        }
        UiHelper.showToast(message);
        return false;
    }

    /**
     * On finger up it takes the input panel out of search mode and back in, focuses the touched
     * edit and consumes the event; other actions return false and get default handling.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                inputPanel.exitSearchMode();
                inputPanel.enterSearchMode();
                view.requestFocus();
                return true;
            }
            return false;
        }
    };

    @Override
    public void setRowNumber(int rowNum) {
        // The row number is written only when the number view is present.
        if (rowNumberText != null)
            ValueHelper.setTextSum(rowNum, 1, rowNumberText);
    }

    /**
     * Runs on the main looper; message 2 works out the price and always ends by sending message 5,
     * which displays it and restores quantities.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {    // 接受到消息
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    int id = saleType.id;
                    // Looks up the price for the current customer, product and brand; basePrice
                    // comes from the "price" entry and the level from "jgjb".
                    HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(getKhda().id, productId, brandId);
                    basePrice = (BigDecimal) priceInfo.get("price");
                    priceLevel = (Integer) priceInfo.get("jgjb");
                    price = basePrice.multiply(saleType.price);
                    // Sale types 1202 to 1209, or a zero ratio, get price zero and level 6. Others
                    // keep the customer price times the ratio, e.g. base 10 and ratio 0.9 give
                    // 9.0.
                    if (id != 1202 && id != 1203 && id != 1204 && id != 1205 && id != 1206 && id != 1207 && id != 1208 && id != 1209 && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                        setXTDJ(basePrice);
                        BigDecimal price = BigDecimal.ZERO;
                        // With both session flags set, a non-zero dj from the first brand-product
                        // row replaces that price, still multiplied by the ratio, and sets level
                        // 3.
                        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                            Table table = SalesQueries.findBrandProducts(productId, getKhda().id);
                            if (table != null && table.getRowCount() > 0) {
                                Row row = table.getRow(0);
                                price = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                            }
                        }
                        if (price.compareTo(BigDecimal.ZERO) != 0) {
                            SaleItemEditRow.this.price = price.multiply(saleType.price);
                            priceLevel = 3;
                        }
                    } else {
                        SaleItemEditRow.this.price = BigDecimal.ZERO;
                        priceLevel = 6;
                        setXTDJ(basePrice);
                    }
                    messageHandler.sendEmptyMessage(5);
                    break;
                case 5:
                    priceText.clearFocus();
                    priceText.setText(calcAmountText(price, priceMode, bigToSmallRate, bigToMidRate));
                    setPriceLevel(priceLevel);
                    if (row != null) {
                        row.values[row.table.getFieldIndex("price")] = price.toPlainString();
                    }
                    setEditRowValue(row);
                    // The edits are cleared, then refilled from the sale-table row for this
                    // product if one exists; that row is linked as editrow and saveRow recomputes
                    // its quantity and amount at the new price.
                    bigQuantityEdit.setText("");
                    midQuantityEdit.setText("");
                    smallQuantityEdit.setText("");
                    String productId1 = row.getUuid(row.table.getFieldIndex("ProductId")).toString();
                    Table table2 = getSaleTable();
                    if (table2 == null || table2.rows.size() < 1) {
                    } else {
                        Row editrow = table2.findRow("ProductId", productId1);
                        if (editrow != null) {
                            SaleItemEditRow.this.row.extras.put("editrow", editrow);
                            String big = ConvertUtils.formatDecimal(editrow.getDecimal(editrow.table.getFieldIndex("DSL"), -1));
                            bigQuantityEdit.setText(big);

                            String middle = ConvertUtils.formatDecimal(editrow.getDecimal(editrow.table.getFieldIndex("ZSL"), -1));
                            midQuantityEdit.setText(middle);

                            String small = ConvertUtils.formatDecimal(editrow.getDecimal(editrow.table.getFieldIndex("XSL"), -1));
                            smallQuantityEdit.setText(small);
                            saveRow();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Checks that the sale type table from getXSLX has rows; an empty table shows the setup
     * message through inputPanel and returns false, which makes saveRow and validateQuantities
     * refuse.
     */
    public final boolean hasSaleType() {
        boolean rs = true;
        if (getXSLX().getRowCount() <= 0) {
            UiHelper.showMessage(inputPanel, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
            rs = false;
        }
        return rs;
    }


    /**
     * 设置价格等级
     */
    private void setPriceLevel(int priceLevel2) {
        priceLevel = priceLevel2;
        if (priceLevel < 1) priceLevel = 1;
        if (row != null) {
            int index = row.table.getFieldIndex("jgjb");
            if (row.getInt(index) != priceLevel) {
                row.setInt("jgjb", priceLevel);
                setEditRowValue(row);
            }
        }
    }

    /**
     * 设置销售类型、进销比
     */
    private void setXSLX(int XSLX2) {
        String name = "正常销售";
        BigDecimal price = BigDecimal.valueOf(1.0);
        int id = 1201;
        saleType = new SaleType(id, name, price);
        // 没有销售类型记录时不处理
        if (getXSLX().getRowCount() <= 0) {
            return;
        }
        ArrayList<Row> rows = (ArrayList<Row>) getXSLX().findRows("id", XSLX2);
        if (rows.size() > 0) {
            id = XSLX2;
            Row row2 = rows.get(0);
            name = row2.getString(row2.table.getFieldIndex("mc"));
            Row row3 = rows.get(0);
            price = row3.getDecimal(row3.table.getFieldIndex("jgb"), -1);
        } else {
            if (mode == 1) {
                // 取销售类型表中的第一个
                Row row2 = getXSLX().getRow(0);
                id = row2.getInt(row2.table.getFieldIndex("id"));
                name = row2.getString(row2.table.getFieldIndex("mc"));
                price = row2.getDecimal(row2.table.getFieldIndex("jgb"), -1);
            } else {
                id = 1201;
            }
        }
        saleType = new SaleType(id, name, price);
        if (row != null) {
            if (row.getInt(row.table.getFieldIndex("saleType")) != id) {
                row.setInt("saleType", id);
            }
        }
        // Removing a pending message 2 first keeps one pricing request queued when rows are
        // rebound quickly.
        messageHandler.removeMessages(2);
        messageHandler.sendEmptyMessage(2);
    }


}
