/*
 * Renders and edits one sales line in a list: the product header, the big, middle and small unit
 * quantities, the unit price, the amount, the sale type, a product image and a stock label, all
 * kept in step with a backing Row. bindItem sets currentRow and always draws the header. load()
 * then fills the inputs, attaches the row as dataRow and calls setXSLX, which posts message 2 to
 * uiHandler to resolve the sale-type price; message 5 then displays that price and writes it back.
 * unitPrice is held per small unit, and quantities are converted to small units through bigRatio
 * and midRatio before an amount is computed. Stepper, price and amount edits update dataRow,
 * mirror it into an "editrow" copy that is reported to the data-row change listener, and announce
 * the change through sendPriceUpdateBroadcast.
 */
package app.ui.list;

import org.greenrobot.eventbus.EventBus;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.ixrilor.android.control.PriceSchemeFlowLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.PriceOption;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.BillType;
import app.config.UserSession;
import app.config.AppConfig;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements DelayBindRecyclerView.LazyItem: when bindItem runs with bindOnly set, it leaves
 * dataLoaded false, so isLoaded reports that load() has not yet run for the current row.
 */
public class SaleRowView4 extends BaseSaleItemView implements DelayBindRecyclerView.LazyItem {

    /**
     * Position of currentRow in its list, or -1 until bindItem sets it; prepareNewRow stores
     * rowIndex + 1 in the new row's extras.
     */
    public int rowIndex = -1;
    /**
     * Number of small units in one middle unit and in one big unit, both read in load(). A zero
     * midRatio hides the middle row. The small-unit total is bigQty*bigRatio + midQty*midRatio +
     * smallQty.
     */
    public BigDecimal midRatio = BigDecimal.ZERO, bigRatio = BigDecimal.ZERO;
    public TextView rowNoView, nameView, unitView, levelView, lastSaleView, messageView;
    public LinearLayout bigUnitRow;
    public TextView bigUnitLabel;
    public EditText bigQtyInput;
    public Button bigIncBtn, bigDecBtn;
    public LinearLayout midRow;
    public TextView midUnitLabel;
    public EditText midQtyInput;
    public Button midIncBtn, midDecBtn;
    public LinearLayout smallRow;
    public TextView smallUnitLabel;
    public EditText smallQtyInput;
    public Button smallIncBtn, smallDecBtn;
    public EditText priceInput;
    public TextView unitSelectText;
    public EditText amountInput;
    /**
     * Unit the price field is shown in: 0 is big, 1 is middle when a middle unit exists, and any
     * other value is the small unit. load sets 2 when a middle unit is shown and 1 when it is not,
     * which matches the entry order in showUnitDialog.
     */
    public int unitMode = 0;
    /**
     * Id of the resolved sale type. Ids 1202 to 1209 force a zero price in message 2 and block
     * price schemes in showPriceScheme.
     */
    public int saleTypeId = 0;
    public String saleTypeName = "";
    /**
     * Price source written to the row's jgjb: 3 after a recent or history price, 6 when the price
     * is forced to zero, 7 after a typed price or amount, 10 for the return history list, and
     * otherwise the level from the price lookup. setPriceLevel raises any value below 1 to 1.
     */
    public int priceLevel;
    public String productModel = "";
    /**
     * Looked-up price before the sale-type coefficient is applied; recalculateRow stores it in
     * xtdj.
     */
    public BigDecimal systemPrice = BigDecimal.ZERO;
    /**
     * Quantities as last committed by load or recalculateRow, which can differ from the current
     * input text. unitPrice is per small unit and carries up to 8 decimals after edits.
     */
    public BigDecimal bigQty = BigDecimal.ZERO,midQty= BigDecimal.ZERO, smallQty = BigDecimal.ZERO, unitPrice = BigDecimal.ZERO;
    /**
     * Resolved sale type. Its price is a coefficient multiplied into looked-up prices, and a zero
     * coefficient forces a zero price and disables the price inputs.
     */
    public SaleType saleTypeInfo = null;
    public ImageView imageView;
    public TextView dateText;
    public boolean dataLoaded = false;
    public LinearLayout priceSchemeLayout;
    public PriceSchemeFlowLayout priceSchemeFlow;
    /**
     * Built by bindProductHeader from the row's productId; load() and the price lookups read it,
     * so the header must be bound first.
     */
    public ProductInfo productInfo = null;
    /**
     * Formatted produce date; the value 2000-01-01 is treated as no date and leaves dateText
     * blank.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "", midUnitName = "", smallUnitName = "";
    /**
     * Kept as a field so the click callback of the history price list can dismiss the dialog that
     * contains that list.
     */
    public AlertDialog priceDialog = null;
    /**
     * Row bound by bindItem; the base class's dataRow is set to it only at the end of load().
     */
    public Row currentRow;
    /**
     * Selects the new-row branch in recalculateRow, and makes load() keep the row's stored price
     * instead of looking it up again.
     */
    public boolean isNewRow = false;
    /**
     * Notified with the pressed view on every increment button press, whether or not the new
     * quantity passes validation.
     */
    public FlyAnimator.ArrivalListener arrivalListener = null;
    public Customer customerInfo = null;
    /**
     * Handler on the main looper, so a message posted from any thread updates views on the UI
     * thread. what=1 sets the stock text, 2 resolves the price for the sale type, and 5 displays
     * price and amount and writes them back.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    messageView.setText((String) msg.obj);
                    break;
                case 2:    //设置销售类型名称
                    setComTypeName((String) msg.obj);
                    updateInputEnabled();
                    // Ids 1202 to 1209 get a zero price at level 6 and skip the price lookup
                    // entirely.
                    if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204 || saleTypeId == 1205 ||
                            saleTypeId == 1206 || saleTypeId == 1207 || saleTypeId == 1208 || saleTypeId == 1209) {
                        systemPrice = BigDecimal.ZERO;
                        unitPrice = BigDecimal.ZERO;
                        priceLevel = 6;
                        uiHandler.sendEmptyMessage(5);
                        return;
                    }

                    if (saleTypeInfo != null)
                        if (saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0) { //销售类型价格系数为0，单价为0
                            systemPrice = BigDecimal.ZERO;
                            unitPrice = BigDecimal.ZERO;
                            priceLevel = 6;
                            uiHandler.sendEmptyMessage(5);
                            return;
                        }

                    // Otherwise the product is priced from the warehouse lookup and the sale-type
                    // coefficient is applied; for example, a system price of 10 with coefficient
                    // 0.9 gives a unitPrice of 9.
                    HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(UserSession.warehouseId, productInfo.productId, productInfo.getPpid());
                    systemPrice = (BigDecimal) priceInfo.get("price");
                    priceLevel = (int) priceInfo.get("jgjb");
                    unitPrice = systemPrice.multiply(saleTypeInfo.price);

                    //尝试读取最近销售单价
                    BigDecimal recentPrice = BigDecimal.ZERO;
                    // A recent sale price replaces the looked-up one only when both session
                    // permissions are on and the first row of the type-310 query has a non-zero
                    // dj. The coefficient is still applied, and the level becomes 3.
                    if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                        //启用最近销售单价
                        Table dtRecent = SalesQueries.queryRecentSalePrices(productInfo.productId, UserSession.warehouseId, 310);
                        if (dtRecent != null && dtRecent.getRowCount() > 0) {
                            Row rowRecent = dtRecent.getRow(0);
                            recentPrice = rowRecent.getDecimal(rowRecent.table.getFieldIndex("dj"), -1);
                        }
                    }

                    if (recentPrice.compareTo(BigDecimal.ZERO) != 0) {
                        //最近销售价格
                        unitPrice = recentPrice.multiply(saleTypeInfo.price);
                        priceLevel = 3;
                    }
                    uiHandler.sendEmptyMessage(5);
                    break;
                case 5:
                    // onPriceInputChanged acts only while priceInput has focus, so clearing focus
                    // first keeps this programmatic setText from being read back as a typed price.
                    priceInput.clearFocus();
                    priceInput.setText(calculateAmount(unitPrice, unitMode, bigRatio, midRatio));

                    setPriceLevel(priceLevel);
                    // The amount is unitPrice times the small-unit total, rounded half-up to
                    // cents. For example, bigQty 2, bigRatio 12, midQty 0 and smallQty 3 give 27
                    // units, and a unitPrice of 1.5 gives 40.50.
                    BigDecimal bigTotal = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));
                    BigDecimal bigAmount = unitPrice.multiply(bigTotal)
                            .setScale(2, BigDecimal.ROUND_HALF_UP);

                    amountInput.setText(formatDecimal(bigAmount));
                    if (dataRow != null) {
                        dataRow.values[dataRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
                        dataRow.values[dataRow.table.getFieldIndex("amount")] = bigAmount.toPlainString();
                    }
                    setEditRowValue(dataRow);
                    sendPriceUpdateBroadcast();
                    // Only a row with a positive small-unit total is pushed to the edit copy and
                    // the listener.
                    if (bigTotal.compareTo(BigDecimal.ZERO) > 0) saveEditRow();
                    break;
            }
        }
    };

    /**
     * Handles only ACTION_UP: it exits and re-enters the owner's search mode, focuses the touched
     * field and consumes the event. Other actions return false and keep their default handling.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            owner.exitSearchMode();
            owner.enterSearchMode();
            view.requestFocus();
            return true;
        }
    };

    public SaleRowView4(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setDJEnable(boolean enable) {
        priceInput.setEnabled(enable);
        amountInput.setEnabled(enable);
    }

    /*
     *  更新输入框是否可用
     */
    public final void updateInputEnabled() {
        // Price and amount are editable only when the session flag allows it and the sale-type
        // coefficient is not zero; with no resolved sale type, only the session flag counts.
        boolean printEnabled;
        if (saleTypeInfo != null&&saleTypeInfo.price.compareTo(BigDecimal.ZERO)==0)
        {
            printEnabled=false;
        }else
        {
            printEnabled=UserSession.isPrintEnabled;
        }
        setDJEnable(printEnabled);
    }

    /**
     * Clamps the level to at least 1 and sets the label from AppConfig.getPrinterName only when
     * that text changes. It writes jgjb and the edit copy only when a row is attached and holds a
     * different level.
     */
    private void setPriceLevel(int level) {
        if (level < 1) level = 1;
        this.priceLevel = level;

        String printerName = AppConfig.getPrinterName(level);
        if (!printerName.equals(levelView.getText().toString()))
            levelView.setText(printerName);

        if (dataRow == null || dataRow.getInt(dataRow.table.getFieldIndex("jgjb")) == level)
            return;
        dataRow.setInt("jgjb", level);
        setEditRowValue(dataRow);
    }

    /**
     * Resolves a sale type id against the sale type table, using the matching row or, failing
     * that, the first row. The coefficient comes from jgb and the name from mc, and the id is
     * written into dataRow only when it differs.
     */
    private void setXSLX(int id) {
        // With an empty table, a zero-coefficient placeholder is used and no price message is
        // posted; the alert appears only if no other alert is already showing.
        if (getXSlx().getRowCount() < 1) {
            saleTypeInfo = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing())
                UiHelper.showMessage(owner, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            return;
        }
        List<Row> lstTask = getXSlx().findRows("id", id);
        int dsId;
        String mc;
        BigDecimal price;
        if (lstTask.size() > 0) {
            Row r = lstTask.get(0);
            dsId = id;
            price = r.getDecimal(r.table.getFieldIndex("jgb"), -1);
            Row r1 = lstTask.get(0);
            mc = r1.getString(r1.table.getFieldIndex("mc"));
            saleTypeName = mc;
        } else {
            Row dr = getXSlx().getRow(0);
            dsId = dr.getInt(dr.table.getFieldIndex("id"));
            price = dr.getDecimal(dr.table.getFieldIndex("jgb"), -1);
            mc = dr.getString(dr.table.getFieldIndex("mc"));
            saleTypeName = mc;
        }
        saleTypeInfo = new SaleType(dsId, mc, price);
        if (dataRow != null) {
            if (dataRow.getInt(dataRow.table.getFieldIndex("saleType")) != dsId) {
                dataRow.setInt("saleType", dsId);
            }
        }
        this.saleTypeId = dsId;
        // Any pending message 2 is dropped before a new one is posted, so only the latest
        // selection runs the price lookup.
        uiHandler.removeMessages(2);
        Message message = uiHandler.obtainMessage();
        message.what = 2;
        message.obj = mc;
        message.sendToTarget();
    }

    /**
     * Price lookup keyed by the current customer's id, whereas message 2 keys it by the session
     * warehouse; prepareNewRow uses this one.
     */
    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id, productInfo.productId, productInfo.getPpid());
    }

    /**
     * Rebuilds productInfo from the row's productId before anything else reads it. bindItem calls
     * this before load(), which needs productInfo for the last-sale and stock queries.
     */
    public final void bindProductHeader() {
        productInfo = new ProductInfo(currentRow.getUuid(currentRow.table.getFieldIndex("productId")));
        currentRow.getString(currentRow.table.getFieldIndex("productName"));
        productModel = currentRow.getString(currentRow.table.getFieldIndex("ProductModel"));
        priceSchemeLayout.setVisibility(GONE);
        setRowNumber(currentRow.table.indexOfRow(currentRow));
        // load() caches the last-sale text in the row's jylsj extra; until then "--" is shown.
        if (currentRow.getExtra("jylsj") != null) {
            lastSaleView.setText(currentRow.getExtra("jylsj").toString());
        } else {
            lastSaleView.setText("--");
        }

        // deliveryType 2202 and 2203 add the 主 and 子 suffixes. Any value other than the three
        // codes leaves productName empty, so only the model text remains.
        String productName = productInfo.deliveryType == 2201 ? productInfo.productName : "";
        if (productInfo.deliveryType == 2202) productName = productInfo.productName + "(主)";
        if (productInfo.deliveryType == 2203) productName = productInfo.productName + "(子)";
        String toastText = ValueHelper.newBuilderPair(productName, " ").append(productModel).toString();

        SpannableString spannableString = new SpannableString(toastText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(
                getContext(), R.color.date_dialog_textColor
        ));
        // Both spans start at the name's length, so the model part is drawn at 0.8 size in the
        // date dialog colour; with an empty name, the whole text is styled.
        spannableString.setSpan(colorSpan, productName.length(), toastText.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        spannableString.setSpan(sizeSpan, productName.length(), toastText.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        nameView.setText(spannableString);
        if (productInfo.deliveryType == 2201)
            nameView.setTextColor(getResources().getColor(R.color.text_color));
        if (productInfo.deliveryType == 2202)
            nameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        if (productInfo.deliveryType == 2203)
            nameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
    }

    /**
     * 发送ptcp_update广播
     */
    public final void sendPriceUpdateBroadcast() {
        // Announces the change twice, with a broadcast limited to the app's package and an
        // EventBus post of the same action string, so both kinds of listener hear it.
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
        EventBus.getDefault().post("com.ixrilor.action.ptcp_update");
    }

    /**
     * Builds a blank line for the same product. Values are copied from dataRow, then quantities,
     * amount and RowId are cleared, the sale type is set to 1201, and price, xtdj and jgjb come
     * from the customer price lookup. The row is not added to the table here: onAddNewRowListener
     * receives it with the current row's index, and nothing more happens when no listener is set.
     */
    public void prepareNewRow() {
        Row row = currentRow.table.newRow();
        row.extras.put("type", rowNumber);
        row.extras.put("RowIndex", rowIndex + 1);
        row.extras.put("ckid", uuid.toString());
        BaseSaleItemView.copyRowValues(dataRow, row);
        Map<String, Object> priceInfo = getJgMap();
        int level = (int) priceInfo.get("jgjb");
        BigDecimal price = (BigDecimal) priceInfo.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.setInt("jgjb", level);
        row.setDecimal("price", price);
        row.setDecimal("xtdj", price);
        int rowIndex = currentRow.table.indexOfRow(currentRow);
        if (onAddNewRowListener != null)
            onAddNewRowListener.onRowAdded(row, rowIndex);
    }

    /**
     * Offers the unit choices as price plus label. The big unit is always listed; the middle unit
     * (when it has a name) and the small unit are listed only when the big and small names differ.
     */
    public void showUnitDialog() {
        final ArrayList<String> unitList = new ArrayList<>();
        List<String> units = unitList;
        StringBuilder builder = ValueHelper.newBuilder("元/");
        ValueHelper.appendToList(builder, bigUnitName, units);

        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                builder = ValueHelper.newBuilder("元/");
                ValueHelper.appendToList(builder, midUnitName, units);
            }
            builder = ValueHelper.newBuilder("元/");
            ValueHelper.appendToList(builder, smallUnitName, units);
        }
        ArrayList<String> list = new ArrayList<>();
        // Entry 0 shows unitPrice*bigRatio, entry 1 of a three-entry list shows
        // unitPrice*midRatio, and every other entry shows unitPrice itself; for example, unitPrice
        // 1.5 with bigRatio 12 gives 18 for the big entry.
        for (int i = 0; i < unitList.size(); i++) {
            String s;
            if (i == 0) {
                s = formatDecimal(unitPrice.multiply(bigRatio), 2, "0");
            } else if (i == 1 && unitList.size() == 3) {
                s = formatDecimal(unitPrice.multiply(midRatio), 2, "0");
            } else {
                s = formatDecimal(unitPrice, "0");
            }
            builder = ValueHelper.newBuilder(s);
            list.add(builder.append(unitList.get(i)).toString());
        }
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, list);
        DialogInterface.OnClickListener listener = (dialog1, which) -> {

            // Picking the entry already shown does nothing; otherwise the chosen index becomes
            // unitMode.
            if (!unitSelectText.getText().toString().equals(unitList.get(which))) {
                String text = unitList.get(which);
                boolean reBack=false;
                // Focus moves to amountInput while the price text is replaced, so
                // onPriceInputChanged, which requires priceInput focus, does not treat the new
                // text as typed; focus is then given back.
                if (priceInput.hasFocus())
                {
                    amountInput.requestFocus();
                    reBack=true;
                }
                priceInput.setText(calculateAmount(unitPrice, which, bigRatio,midRatio));
                if (reBack) priceInput.requestFocus();
                unitSelectText.setText(text);
                unitMode = which;
            }
        };
        // The dialog can be cancelled and has no cancel action, so closing it keeps the current
        // unit.
        ListDialog dialog = new ListDialog(getContext());
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.onItemClickListener = listener;
        dialog.adapter = adapter;
        dialog.show();
    }

    /**
     * Creates the editrow copy on first use from dataRow's values and its id extra; later calls
     * reuse the existing copy without copying again here. The listener's onSave receives that copy
     * built with the customer and the row number.
     */
    public final void saveEditRow() {
        Row coyRow = (Row) dataRow.getExtra("editrow");
        if (coyRow == null) {
            coyRow = getSaleTable().newRow();
            dataRow.extras.put("editrow", coyRow);
            BaseSaleItemView.copyRowValues(dataRow, coyRow);
            if (dataRow.getExtra("id") != null) coyRow.extras.put("id", dataRow.getExtra("id"));
        }
        getDataRowChangeListener().onSave(BaseSaleItemView.buildReturnItem(coyRow, getKhda(), rowNumber));
    }

    /**
     * Commits the three quantity inputs. It totals them in small units, recomputes the amount
     * rounded to cents, and stores quantities, price, amount and xtdj in dataRow. It then syncs
     * the edit copy with the sale table and the listener, and always returns true.
     */
    public final boolean recalculateRow() {
        BigDecimal midQtyNew = ValueHelper.readDecimal(midQtyInput);
        BigDecimal bigQtyPreview = ValueHelper.parseDecimal(bigQtyInput);
        BigDecimal smallQtyPreview = ValueHelper.readDecimal(smallQtyInput);
        // totalQty starts as bigQty*bigRatio, and ValueHelper.sumDecimalProduct combines it with
        // the middle input, midRatio and the small input.
        BigDecimal totalQty = bigQtyPreview.multiply(bigRatio);
        totalQty = ValueHelper.sumDecimalProduct(midQtyNew, midRatio, totalQty, smallQtyPreview);
        BigDecimal amount = unitPrice.multiply(totalQty)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        bigQty = bigQtyPreview;
        midQty = midQtyNew;
        smallQty = smallQtyPreview;
        // price is rewritten only when the stored value differs from unitPrice.
        if (ValueHelper.compareFieldTo(dataRow.table, "price", dataRow, -1, unitPrice) == 0) ;
        else dataRow.values[dataRow.table.getFieldIndex("price")] = unitPrice.toPlainString();
        //只是显示
        amountInput.setText(formatDecimal(amount));

        dataRow.setDecimal("quantity", totalQty);
        dataRow.setDouble("Amount", amount.doubleValue());
        dataRow.setDecimal("DSL", bigQty);
        dataRow.setDecimal("ZSL", midQty);
        dataRow.setDecimal("XSL", smallQty);
        dataRow.values[dataRow.table.getFieldIndex("xtdj")] = systemPrice.toPlainString();

        Table dt_xsdDetails = getSaleTable();
        if (dt_xsdDetails != null) {

            // An existing copy is refreshed. A whole quantity of 0 or less removes the copy from
            // the table, resets rowid to 0, clears the extra and reports onUpdate; otherwise the
            // copy is reported through onSave.
            if (dataRow.getExtra("editrow") != null) {
                Row coyRow = (Row) dataRow.getExtra("editrow");
                BaseSaleItemView.copyRowValues(dataRow, coyRow);
                if (dataRow.getInt(dataRow.table.getFieldIndex("quantity")) <= 0) {
                    dataRow.values[dataRow.table.getFieldIndex("rowid")] = "0";
                    dt_xsdDetails.rows.remove(coyRow);
                    dataRow.extras.put("editrow", null);
                    getDataRowChangeListener().onUpdate(BaseSaleItemView.buildReturnItem(coyRow, getKhda(), rowNumber));
                } else {
                    getDataRowChangeListener().onSave(BaseSaleItemView.buildReturnItem(coyRow, getKhda(), rowNumber));
                }
            } else if (!isNewRow) {
                Table dt = getSaleTable();
                if (dt != null) {
                    Row row = dt.newRow();
                    int rowid = ValueHelper.addAndStoreField(dt, "rowid", 1, row, "rowid");
                    dataRow.setInt("rowid", rowid);
                    dataRow.extras.put("editrow", row);
                    BaseSaleItemView.copyRowValues(dataRow, row);
                    dt.addRow(row);
                    UUID id = GuidHelper.generateGuidNow();
                    row.extras.put("id", id);
                    getDataRowChangeListener().onDelete(BaseSaleItemView.buildReturnItem(row, getKhda(), rowNumber));
                }
            } else {
                Row row = dt_xsdDetails.newRow();
                int rowid = ValueHelper.addAndStoreField(dt_xsdDetails, "rowid", 1, row, "rowid");
                dataRow.setInt("rowid", rowid);
                dataRow.extras.put("editrow", row);
                BaseSaleItemView.copyRowValues(dataRow, row);
                if (dataRow.getExtra("id") != null) row.extras.put("id", dataRow.getExtra("id"));
                getDataRowChangeListener().onSave(BaseSaleItemView.buildReturnItem(row, getKhda(), rowNumber));
            }
        }
        sendPriceUpdateBroadcast();
        updateQtyColors(rowNoView,dataRow);

        return true;
    }

    /**
     * Fills the view from currentRow: units, ratios and price, the last-sale text, the produce
     * date, the split quantities, the sale type, the stock task and the image. dataLoaded is set
     * true at the end.
     */
    @Override
    public void load() {

        Row row = currentRow;
        int _rowIndex = rowIndex;

        // dataRow is cleared first and attached only after every input is set. While it is null,
        // onPriceInputChanged, onAmountInputChanged and setPriceLevel skip their row writes, so
        // the loading text is not written back into a row.
        this.dataRow = null;
        saleTypeId = row.getInt(row.table.getFieldIndex("SaleType"));
        this.produceDate = DateUtils.formatDate(row.getDate(row.table.getFieldIndex("ProduceDate")));
        this.bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        this.midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        this.smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        midRatio = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        bigRatio = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        // The last-sale text is computed once per row and cached in the jylsj extra; a price of
        // zero or less is passed to the formatter as null.
        if (row.getExtra("jylsj") == null) {
            BigDecimal price = SalesQueries.getLastSalePrice(UserSession.warehouseId, productInfo.productId, productInfo.getPpid());
            if (price.compareTo(BigDecimal.ZERO) <= 0) {
                price = null;
            }

            String priceText = SalesQueries.formatAmountPerPackage(
                    price,
                    row.getInt(row.table.getFieldIndex("ProductConvertRate")),
                    row.getString(row.table.getFieldIndex("ProductBigUnitName")),
                    row.getString(row.table.getFieldIndex("ProductSmallUnitName"))
            );
            lastSaleView.setText(priceText);
            row.extras.put("jylsj", priceText);

        }
        // 2000-01-01 means no produce date. Either text is set only when it differs from what is
        // shown.
        if (produceDate.equals("2000-01-01")) {
            if (!dateText.getText().equals("")) dateText.setText("");
        } else {
            if (!dateText.getText().equals(produceDate)) dateText.setText(produceDate);
        }

        String bigUnitName = this.bigUnitName;
        String midUnitName = this.midUnitName;
        String smallUnitName = this.smallUnitName;

        bigUnitLabel.setText(bigUnitName);
        midUnitLabel.setText(midUnitName);
        smallUnitLabel.setText(smallUnitName);
        // The big row stays in the layout but is hidden when the big and small units share a name.
        // The middle row is removed unless it has a positive ratio and a name.
        if (!bigUnitName.equals(smallUnitName)) bigUnitRow.setVisibility(VISIBLE);
        else bigUnitRow.setVisibility(View.INVISIBLE);
        if (midRatio.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) midRow.setVisibility(VISIBLE);
        else midRow.setVisibility(GONE);
        // The price unit starts as big when AppConfig.isBigPriceSales() is true. Otherwise it
        // starts as small: unitMode 2 when a middle unit is shown, 1 when not, matching the entry
        // order in showUnitDialog.
        if (AppConfig.isBigPriceSales()) {
            ValueHelper.setViewConcat("元/", bigUnitName, unitSelectText);
            unitMode = 0;
        } else {
            ValueHelper.setViewConcat("元/", smallUnitName, unitSelectText);
            if (midRatio.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) unitMode = 2;
            else unitMode = 1;
        }
        BigDecimal bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        //只有总数量时，按换算比率拆分成大、中、小单位数量
        int quantity = row.getInt(row.table.getFieldIndex("quantity"));
        // A row holding only a total quantity, with all three unit counts zero, is split using
        // integer division. With distinct unit names, bigQty is quantity / bigRatio (40 / 12 gives
        // 3), and ValueHelper.subtractScaledInt supplies the remainders for the middle and small
        // counts. With equal names, bigQty stays 0 and smallQty is quantity / bigRatio. The split
        // is written back to DSL, ZSL and XSL.
        if ((bigQty.compareTo(BigDecimal.ZERO) == 0
                && midQty.compareTo(BigDecimal.ZERO) == 0
                && smallQty.compareTo(BigDecimal.ZERO) == 0) && quantity != 0) {
            if (bigUnitName.equals(smallUnitName)) {
                //大小单位都一样
                bigQty = BigDecimal.ZERO;
                if (midRatio.intValue() == 0) {
                    midQty = BigDecimal.ZERO;
                } else {
                    midQty = BigDecimal.valueOf((ValueHelper.subtractScaledInt(bigRatio, bigQty.intValue(), quantity)) / midRatio.intValue());
                }
                smallQty = BigDecimal.valueOf(quantity / bigRatio.intValue());
            } else {
                bigQty = BigDecimal.valueOf(quantity / bigRatio.intValue());
                if (midRatio.intValue() == 0) {
                    midQty = BigDecimal.ZERO;
                } else {
                    midQty = BigDecimal.valueOf((ValueHelper.subtractScaledInt(bigRatio, bigQty.intValue(), quantity)) / midRatio.intValue());
                }
                smallQty = BigDecimal.valueOf(ValueHelper.subtractScaledInt(midRatio, midQty.intValue(), ValueHelper.subtractScaledInt(bigRatio, bigQty.intValue(), quantity)));
            }
            row.values[row.table.getFieldIndex("DSL")] = bigQty.toPlainString();
            row.values[row.table.getFieldIndex("ZSL")] = midQty.toPlainString();
            row.values[row.table.getFieldIndex("XSL")] = smallQty.toPlainString();
        }

        this.bigQty = bigQty;
        this.midQty= midQty;
        this.smallQty = smallQty;

        bigQtyInput.setText(formatDecimal(bigQty));
        midQtyInput.setText(formatDecimal(this.midQty));
        smallQtyInput.setText(formatDecimal(this.smallQty));

        this.dataRow = row;

        this.rowIndex = _rowIndex;

        updateQtyColors(rowNoView,row);
        // Posts message 2, which normally recomputes the price from the sale type and the price
        // tables.
        setXSLX(saleTypeId);

        // For a new row, or one that has an edit copy, the pending message 2 is cancelled and the
        // stored xtdj and jgjb are restored. Message 5 then redisplays the row's own unitPrice
        // instead of a freshly looked-up one.
        if (isNewRow || row.getExtra("editrow") != null) {
            uiHandler.removeMessages(2);
            setComTypeName(saleTypeName);
            systemPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            updateInputEnabled();
            uiHandler.sendEmptyMessage(5);
        }
        UUID productId = productInfo.getPpid();
        Date tempProduceDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
        int bigRateInt = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
        String bigUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String middleUnit = row.getString(row.table.getFieldIndex("zjldw"));
        String smallUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int middleRateInt = row.getInt(row.table.getFieldIndex("zjhsbl"));

        // Product, produce date and unit data go to SaveRecordTask on the shared single-thread
        // executor, so that task runs off the UI thread.
        CurrentApplication.singleThreadExecutor.execute(new SaveRecordTask(this, productId, tempProduceDate, bigRateInt, bigUnit, middleUnit, smallUnit, middleRateInt));

        ImageView imageView = this.imageView;
        String imgUrl = "";
        if (row.getExtra("imgUrl") != null) {
            imgUrl = row.getExtra("imgUrl").toString();
            loadImage(imgUrl, imageView);
        } else {
            UUID productId1 = row.getUuid(row.table.getFieldIndex("productId"));
            Table dbRel = SalesQueries.findAttachment(productId1, BillType.CPZP);
            if (dbRel.getRowCount() > 0) {
                Row dr3 = dbRel.getRow(0);
                String addr = dr3.getString(dr3.table.getFieldIndex("fileAddress"));
                StringBuilder urlBuilder;
                if (addr.trim().isEmpty()) {
                    urlBuilder = ValueHelper.newBuilder("https://");
                    urlBuilder.append(AppConfig.getServerAddress());
                    imgUrl = ValueHelper.appendFieldReturn(dr3.table, "weburl", dr3, urlBuilder);
                } else {
                    imgUrl = ValueHelper.appendFieldReturn(dr3.table, "fileName", dr3, ValueHelper.newBuilder(addr));
                }
                row.extras.put("imgUrl", imgUrl);
                loadImage(imgUrl, imageView);
            }else {
                loadImage(imgUrl,imageView);
            }
        }
        dataLoaded = true;
    }

    /**
     * Checks run in order, and only the first failing one shows its toast and returns false. The
     * first rejects any count above Integer.MAX_VALUE, another rejects a middle count while
     * midRatio is zero, and the last rejects a zero unitPrice unless the sale-type coefficient is
     * zero. It reads saleTypeInfo, so a sale type must already be resolved.
     */
    public boolean validateQuantities(BigDecimal bigQty, BigDecimal midQty, BigDecimal smallQty) {
        String errorMsg;
        if (bigQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                midQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0 ||
                smallQty.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) > 0) {
            errorMsg= "输入的数量过大，请重新输入！";
        }else if (bigQty.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(bigQty.multiply(bigRatio)) > 0) {
            errorMsg= "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
        } else if (midQty.compareTo(BigDecimal.ZERO) > 0 && midRatio.compareTo(BigDecimal.ZERO) == 0) {
            errorMsg= "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
        } else if (midQty.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(midQty.multiply(midRatio)) > 0) {
            errorMsg= "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
        }else if (unitPrice.compareTo(BigDecimal.ZERO)==0&&saleTypeInfo.price.compareTo(BigDecimal.ZERO)!=0)
        {
            errorMsg="该产品的单价为0，不允许正常销售!";
        } else return true;
        UiHelper.showToast(errorMsg);
        return false;
    }

    /**
     * Stores the index in the row's RowIndex extra and always rebuilds the header. With bindOnly
     * set, load() is skipped and dataLoaded is reset, so isLoaded reports false.
     */
    @Override
    public void bindItem(int index, final Row row, boolean bindOnly) {
        this.rowIndex = index;
        this.currentRow = row;
        row.extras.put("RowIndex", index);
        bindProductHeader();
        if (!bindOnly) {
            load();
        } else {
            dataLoaded = false;
        }
    }

    /**
     * Builds the concrete SalesTypeItemView and wires it up. context must be a MainActivity, or
     * the cast throws. All five inputs are attached to the activity and given touchListener, and
     * the image starts cleared.
     */
    public static SaleRowView4 create(Context context) {
        SalesTypeItemView v = new SalesTypeItemView(context, null, R.attr.list_item_upload_data);
        v.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(v.bigQtyInput);
        activity.attachInputField(v.smallQtyInput);
        activity.attachInputField(v.midQtyInput);
        activity.attachInputField(v.priceInput);
        activity.attachInputField(v.amountInput);
        v.owner = activity;

        v.priceInput.setOnTouchListener(v.touchListener);
        v.amountInput.setOnTouchListener(v.touchListener);
        v.bigQtyInput.setOnTouchListener(v.touchListener);
        v.midQtyInput.setOnTouchListener(v.touchListener);
        v.smallQtyInput.setOnTouchListener(v.touchListener);

        v.imageView.setImageBitmap(null);
        return v;
    }

    /**
     * Applies a price scheme row, but only when the session may change prices, the sale type is
     * not one of 1202 to 1209, and the row exists and is not read-only.
     */
    private void showPriceScheme(Row row) {
        if (!UserSession.isPrintEnabled) {
            UiHelper.showMessage(owner, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }

        if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204 || saleTypeId == 1205 ||
                saleTypeId == 1206 || saleTypeId == 1207 || saleTypeId == 1208 || saleTypeId == 1209) {
            UiHelper.showMessage(owner, "非正常销售时，不能给产品指定单价。");
            return;
        }
        if (row == null) return;
        if (row.getBoolean("isReadOnly")) return;

        // The 更多... entry opens the history price list at type 310 and level 3, or at type 304 and
        // level 10 for the return entry. The chosen item's dj is then applied at that level.
        if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {

            int priceLevel = 3;
            int type = 310;

            if (ValueHelper.fieldEquals(row.table, ("priceName"), row, "退货最近价")) {//退货
                priceLevel = 10;    //退货历史价格
                type = 304;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            Customer customer = Customer.findById(UserSession.warehouseId);
            PriceOption priceOption = new PriceOption();
            priceOption.id = UserSession.userId;
            PriceListView priceView = HistoryPriceListView.create(owner, productInfo, customer, priceOption, type);
            final int selectedLevel = priceLevel;
            priceView.setOnPriceItemClickedListener(item -> {
                // The callback dismisses the dialog through the priceDialog field, which is
                // assigned below before the dialog is shown.
                priceDialog.dismiss();
                if (item == null) return;
                applyPrice(item.getDecimal(item.table.getFieldIndex("dj"), -1), selectedLevel);
            });
            builder.setView(priceView);
            priceDialog = builder.create();
            priceDialog.show();
            // The window size, 300 x 400 dp, is applied after show().
            priceDialog.getWindow().setLayout(UiHelper.dpToPx(300f), UiHelper.dpToPx(400f));
        } else {
            // A bigPrice of "--" marks a scheme this customer cannot use; any other row has its
            // price and jgjb applied.
            if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
                UiHelper.showMessage(owner, "客户不能使用此价格方案。");
                return;
            }
            applyPrice(row.getDecimal(row.table.getFieldIndex("price"), -1), row.getInt(row.table.getFieldIndex("jgjb")));
        }
    }

    /**
     * Builds the stock text and hands it to uiHandler as message 1, so messageView is set on the
     * main thread. In client-sales mode, the balance uses the produce date when company info
     * exists and the stock on hand otherwise, and a balance of 0 shows 无库存. Other modes show **
     * placeholders beside the unit names.
     */
    public void updateStockLabel(UUID productId, Date tempProduceDate, int bigRateInt,
                                 String bigUnit, String middleUnit, String smallUnit, int middleRateInt) {
        UUID storeId = uuid;
        String text;
        if (UserSession.isClientSales) {
            int balance = UserSession.hasCompanyInfo ? SalesQueries.getStockBalance(productId, storeId, tempProduceDate) : SalesQueries.getStockOnHand(productId, storeId);
            text = balance == 0 ? "无库存" : SalesQueries.formatQuantityThreeUnits(balance, bigRateInt, middleRateInt, bigUnit, middleUnit, smallUnit);
        } else {
            text = ValueHelper.concatFour("**", bigUnit, "**", smallUnit);
        }
        uiHandler.sendMessage(uiHandler.obtainMessage(1, text));
    }

    /**
     * Applies a per-small-unit price, multiplying in the sale-type coefficient unless priceLevel
     * is 3, and shows it in the current unit. For example, price 2, coefficient 0.9, bigRatio 12
     * and level 1 in big mode show 21.60, and unitPrice becomes 1.80000000.
     */
    public final void applyPrice(BigDecimal price, int priceLevel) {
        //客户价格方案
        EditText target;
        BigDecimal amount;
        if (unitMode == 0) {
            target = priceInput;
            amount = price.multiply(bigRatio);
            amount = priceLevel != 3 ? amount.multiply(saleTypeInfo.price) : amount;
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && midRatio.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            target = priceInput;
            amount = price.multiply(midRatio);
            if (priceLevel != 3) {
                amount = amount.multiply(saleTypeInfo.price);
            } else {
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            target = priceInput;
            if (priceLevel != 3) {
                amount = price.multiply(saleTypeInfo.price);
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                amount = price;
                amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        ValueHelper.setEditStripped(amount, target);
        this.unitPrice = priceLevel != 3 ? price.multiply(saleTypeInfo.price) : price;
        unitPrice = unitPrice.setScale(8, BigDecimal.ROUND_HALF_UP);
        // The amount and the row values are updated only when some count is positive; the level is
        // set either way.
        double quantity = bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue();
        if (quantity > 0) {
            BigDecimal bigTotal = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));
            BigDecimal bigAmount = unitPrice.multiply(bigTotal)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            amountInput.setText(formatDecimal(bigAmount));
            dataRow.setDecimal("Price", unitPrice);
            dataRow.setDecimal("Amount", bigAmount);
            setEditRowValue(dataRow);
            sendPriceUpdateBroadcast();
        }

        setPriceLevel(priceLevel);
    }

    //选择指定单价前需判断修改单价的权限
    public static void showPriceScheme(SaleRowView4 cell, Row row) {
        cell.showPriceScheme(row);
    }

    /**
     * Handles a typed price only while priceInput has focus and a row is attached. The entered
     * value is converted back to a per-small-unit price with 8 decimals (18 in big mode with
     * bigRatio 12 gives 1.5). The level becomes 7, and with a positive count the amount is
     * recomputed and the edit copy saved.
     */
    public void onPriceInputChanged() {
        if (dataRow == null) return;
        if (!priceInput.hasFocus()) return;
        BigDecimal price = ValueHelper.parseEditDecimal(priceInput);
        if (unitMode == 0) {
            price = price.divide(bigRatio, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midRatio.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price = price.divide(midRatio, 8, RoundingMode.HALF_UP);
        }
        unitPrice = price;
        dataRow.setDecimal("Price", unitPrice);
        setPriceLevel(7);
        // The test sums the raw counts rather than small units, so any positive count qualifies.
        double quantity = bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue();
        if (quantity > 0) {
            BigDecimal bigTotal = bigQty.multiply(bigRatio).add(smallQty).add(midQty.multiply(midRatio));
            BigDecimal bigAmount = unitPrice.multiply(bigTotal)
                    .setScale(2, BigDecimal.ROUND_HALF_UP);
            amountInput.setText(formatDecimal(bigAmount));
            dataRow.setDecimal("Amount", bigAmount);
            setEditRowValue(dataRow);
            sendPriceUpdateBroadcast();
            saveEditRow();
        }
    }

    /**
     * Highlights the row number when the row holds any big, middle or small count, using a red
     * shape background with white text; otherwise the background is transparent with orange text.
     * The SDK checks pick the getColor, getDrawable and setBackground variants each API level
     * offers.
     */
    public void updateQtyColors(TextView view, Row row) {
        if (view == null) return;
        BigDecimal bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        if (bigQty.compareTo(BigDecimal.ZERO) == 0
                && midQty.compareTo(BigDecimal.ZERO) == 0
                && smallQty.compareTo(BigDecimal.ZERO) == 0) {


            view.setBackgroundColor(Color.TRANSPARENT);
            view.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? getResources().getColor(R.color.orange_main, null) : getResources().getColor(R.color.orange_main));

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                view.setBackground(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP
                        ? getContext().getDrawable(R.drawable.shape8_over_red)
                        : getResources().getDrawable(R.drawable.shape8_over_red)
                );
            else
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            view.setTextColor(Color.WHITE);

        }
    }

    /**
     * Validates the current input text rather than the committed fields; the small input is parsed
     * through ConvertUtils and the other two through ValueHelper.
     */
    public boolean validateInput() {
        BigDecimal bigQtyPreview = ValueHelper.parseDecimal(bigQtyInput);
        BigDecimal midQtyPreview = ValueHelper.parseDecimal(midQtyInput);
        BigDecimal smallQtyPreview = ConvertUtils.toBigDecimalOrZero(smallQtyInput.getText().toString());
        return validateQuantities(bigQtyPreview, midQtyPreview,smallQtyPreview);
    }

    @Override
    public boolean isLoaded() {
        return dataLoaded;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return arrivalListener;
    }

    public void setComTypeName(String name) {
        unitView.setText(name);
        unitView.setVisibility(VISIBLE);
    }

    /**
     * Dispatches the stepper buttons by view id. An increment is validated against the other two
     * inputs' current values before its input changes, and arrivalListener is notified even when
     * validation fails. A decrement does nothing when the committed count is already zero, and it
     * never goes below zero. Each accepted step calls recalculateRow, which commits all three
     * inputs.
     */
    public void onClick(View view) {
        BigDecimal preBigQtyNew = ValueHelper.readDecimal(bigQtyInput);
        BigDecimal preMidQtyNew = ValueHelper.readDecimal(midQtyInput);
        BigDecimal preSmallQtyNew = ValueHelper.readDecimal(smallQtyInput);
        if (view.getId() == bigIncBtn.getId()) {
            bigQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(bigQtyInput);
            BigDecimal qtyNew = old.add(BigDecimal.ONE);
            if (validateQuantities(qtyNew,preMidQtyNew, preSmallQtyNew)) {
                bigQtyInput.setText(formatDecimal(qtyNew, ""));
                UiHelper.focusEditText(bigQtyInput, false);
                recalculateRow();
            }
            if (arrivalListener != null) arrivalListener.onArrived(view);
            return;
        } else if (view.getId() == bigDecBtn.getId()) {
            if (bigQty.compareTo(BigDecimal.ZERO) == 0) return;
            bigQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(bigQtyInput);
            old = old.subtract(BigDecimal.ONE);
            old = old.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : old;
            bigQtyInput.setText(formatDecimal(old));
            UiHelper.focusEditText(bigQtyInput, false);
            recalculateRow();
            return;
        }else if (view.getId() == midIncBtn.getId()) {
            midQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(midQtyInput);
            BigDecimal qtyNew = old.add(BigDecimal.ONE);

            if (validateQuantities(preBigQtyNew, qtyNew,preSmallQtyNew)) {
                midQtyInput.setText(formatDecimal(qtyNew));
                UiHelper.focusEditText(midQtyInput, false);
                recalculateRow();
            }

            if (arrivalListener != null) arrivalListener.onArrived(view);
            return;
        } else if (view.getId() == midDecBtn.getId()) {
            if (midQty.compareTo(BigDecimal.ZERO) == 0) return;
            midQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(midQtyInput);
            old = old.subtract(BigDecimal.ONE);
            old = old.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : old;
            midQtyInput.setText(formatDecimal(old));
            UiHelper.focusEditText(midQtyInput, false);
            recalculateRow();
            return;
        }

        if (view.getId() == smallIncBtn.getId()) {
            smallQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(smallQtyInput);
            BigDecimal qtyNew = old.add(BigDecimal.ONE);

            if (validateQuantities(preBigQtyNew,preMidQtyNew, qtyNew)) {
                smallQtyInput.setText(formatDecimal(qtyNew));
                UiHelper.focusEditText(smallQtyInput, false);
                recalculateRow();
            }

            if (arrivalListener != null) arrivalListener.onArrived(view);
            return;
        } else if (view.getId() == smallDecBtn.getId()) {
            if (smallQty.compareTo(BigDecimal.ZERO) == 0) return;
            smallQtyInput.clearFocus();
            BigDecimal old = ValueHelper.parseDecimal(smallQtyInput);
            old = old.subtract(BigDecimal.ONE);
            old = old.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : old;
            smallQtyInput.setText(formatDecimal(old));
            UiHelper.focusEditText(smallQtyInput, false);
            recalculateRow();
        }
    }


    /**
     * Derives the unit price from a typed amount while amountInput has focus and some count is
     * positive. The amount, rounded to cents, is divided by the small-unit total to 8 decimals;
     * for example, 40.50 over 27 units gives 1.50000000. priceInput is rewritten while it lacks
     * focus, so onPriceInputChanged ignores that change. The level becomes 7 and the edit copy is
     * saved.
     */
    public void onAmountInputChanged() {
        if (dataRow == null) return;
        if (!amountInput.hasFocus()) return;
        double quantity = bigQty.doubleValue() + smallQty.doubleValue() + midQty.doubleValue();
        if (quantity > 0) {
            BigDecimal amout = ValueHelper.parseEditScaled(amountInput, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal totalQty = bigQty.multiply(bigRatio).add(midQty.multiply(midRatio)).add(smallQty);
            unitPrice = amout.divide(totalQty, 8, BigDecimal.ROUND_HALF_UP);
            priceInput.setText(calculateAmount(unitPrice, unitMode, bigRatio,midRatio));
            dataRow.setDecimal("Amount", amout);
            dataRow.setDecimal("price", unitPrice);
            setPriceLevel(7);
            setEditRowValue(dataRow);
            sendPriceUpdateBroadcast();
            saveEditRow();
        }
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener arrivalListener) {
        this.arrivalListener = arrivalListener;
    }

    @Override
    public void setRowNumber(int rowIndex) {
        if (rowNoView != null)
            ValueHelper.setTextSum(rowIndex, 1, rowNoView);
    }

    /**
     * Receives the chosen sale type row; setXSLX then resolves the price again through message 2.
     */
    public void onSaleTypeSelected(Row r) {
        int id = r.getInt(r.table.getFieldIndex("id"));
        setXSLX(id);
    }

    /** First-commit name of onClick (SalesTypeItemView calls it so). */
    public void onStepClick(View v) {
        onClick(v);
    }

    /** First-commit name of recalculateRow (SalesTypeItemView call it so). */
    public boolean updateQuantities() {
        return recalculateRow();
    }
}
