/*
 * A single row in a sales-entry list: it shows one product with big, middle and small unit
 * quantities, a unit price and an amount, and mirrors every quantity change into a separate sale
 * table. bindItem, load and bindRow copy row fields into the view's cached state and widgets,
 * while commitRow and the main-thread handler push edits back into the row and its linked
 * "editrow" entry. Quantities are always converted to small units as big × bigRate + middle ×
 * middleRate + small. That total drives the stock checks, the amount and the temp-record calls on
 * the adapter. The row field is set to null during rebinding, and the focus handlers skip their
 * work while it is null.
 */
package app.ui.list;

import android.content.Context;
import android.content.DialogInterface;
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
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.main.MainActivity;
import app.sales.SalesDetail;
import app.sales.CustomerStock;
import app.sales.query.SalesQueries;
import app.adapter.SaleRowAdapter2;
import app.ui.dialog.ListDialog;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.UserSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * List row view that the lazy-binding recycler can fill in two stages: bindItem first, then load
 * when a full bind is required.
 */
public class SaleRowView6 extends OrderItemHelper implements DelayBindRecyclerView.LazyItem {
    /**
     * Row from the list's data table that this view currently shows; set by bindItem and read by
     * loadRow and the stock checks.
     */
    public Row currentRow;
    public TextView rowNumberView;
    public TextView productInfoView;
    public TextView comTypeView;
    public TextView extraView;
    public TextView messageView;
    public LinearLayout unitLayout;
    public Button bigMinusButton;
    public EditText bigQuantityEdit;
    public Button bigPlusButton;
    public TextView bigUnitView;
    public LinearLayout middleUnitLayout;
    public Button middleMinusButton;
    public EditText middleQuantityEdit;
    public Button middlePlusButton;
    public TextView middleUnitView;
    public LinearLayout smallUnitLayout;
    public Button smallMinusButton;
    public EditText smallQuantityEdit;
    public Button smallPlusButton;
    public TextView smallUnitView;
    public EditText priceEdit;
    public TextView unitView;
    public EditText amountEdit;
    public ImageView stockImage;
    public TextView produceDateView;
    public TextView remarkView;
    public TextView promotionView;
    public TextView labelView;
    /**
     * Adapter position of the bound row; -1 until bindItem or bindRow stores one.
     */
    public int rowIndex = -1;
    /**
     * Number of small units in one middle unit, read from "zjhsbl"; zero or less means the middle
     * unit is hidden and cannot take quantities.
     */
    public BigDecimal middleRate;
    public BigDecimal bigRate;
    /**
     * Index into the unit-picker list that the price field is shown for; 0 is the big unit, and 1
     * or 2 depends on whether a middle unit exists.
     */
    public int unitMode;
    public int saleType;
    /**
     * Quantities last committed or read from the row, one per unit, kept so that the minus buttons
     * and invalid-input reverts have a value to fall back to.
     */
    public BigDecimal bigQty;
    public BigDecimal middleQty;
    public BigDecimal smallQty;
    public BigDecimal unitPrice;
    /**
     * Quantity already saved for this row before editing, passed to the date-based stock check so
     * that the stock held by this row is not counted twice.
     */
    public BigDecimal oldQty;
    public ProductInfo product;
    /**
     * Production date text; "2000-01-01" is the value treated as "no date", both here and in
     * bindRow.
     */
    public String produceDate;
    public String bigUnitName;
    public String middleUnitName;
    public String smallUnitName;
    public String productName;
    public String productModel;
    /**
     * Value of the "spsx" field; only 0 triggers the production-date stock check in checkStock.
     */
    public int stockType;
    /**
     * Handler on the main looper that takes message codes: 1 sets the stock text, 2 applies a
     * sale-type name and refreshes the price, 5 redraws price and amount, and 8 reloads quantities
     * and amount from the row.
     */
    public Handler uiHandler;
    /**
     * Returned by isLoaded; true once bindRow has run for the current binding.
     */
    public boolean dirty;
    /**
     * Shared by the price, amount and quantity fields (see create) so that a tap restarts the
     * input panel's search mode and moves focus to the tapped field.
     */
    public View.OnTouchListener touchListener;

    /**
     * Sets every cached value to a neutral default so that a view used before its first bind holds
     * zeros and empty names, not nulls.
     */
    public SaleRowView6(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        this.middleRate = BigDecimal.ZERO;
        this.bigRate = BigDecimal.ZERO;
        this.unitMode = 0;
        this.saleType = 0;
        this.bigQty = BigDecimal.ZERO;
        this.middleQty = BigDecimal.ZERO;
        this.smallQty = BigDecimal.ZERO;
        this.unitPrice = BigDecimal.ZERO;
        this.oldQty = BigDecimal.ZERO;
        this.product = null;
        // Sentinel date meaning "no production date"; bindRow clears the date label when it sees
        // this value.
        this.produceDate = "2000-01-01";
        this.bigUnitName = "";
        this.middleUnitName = "";
        this.smallUnitName = "";
        this.productName = "";
        this.productModel = "";
        this.stockType = 0;
        // Runs on the main looper, so the messages posted from applySaleType and bindRow always
        // update widgets on the UI thread.
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The codes are checked in turn; any code other than 1, 2, 5 or 8 is ignored.
                int i = msg.what;
                if (i != 1) {
                    if (i != 2) {
                        if (i != 5) {
                            if (i != 8) {
                                return;
                            }
                            // Code 8 is delegated to updateAmount, which detaches the row while it
                            // rewrites the fields.
                            SaleRowView6.updateAmount(SaleRowView6.this);
                            return;
                        }
                        // Focus is cleared before the price text is replaced so that the price
                        // field does not keep stale input under focus while it is rewritten.
                        SaleRowView6.this.priceEdit.clearFocus();
                        SaleRowView6.this.priceEdit.setText(SaleRowView6.this.calcAmountText(SaleRowView6.this.unitPrice, SaleRowView6.this.unitMode, SaleRowView6.this.bigRate, SaleRowView6.this.middleRate));
                        // Amount = price × total small units. For example, bigRate 12, middleRate
                        // 6, quantities 2/1/3 give 24+6+3 = 33 units; at price 1.5 that is 49.50.
                        BigDecimal zaccount = SaleRowView6.this.unitPrice.multiply(SaleRowView6.this.bigQty.multiply(SaleRowView6.this.bigRate).add(SaleRowView6.this.smallQty).add(SaleRowView6.this.middleQty.multiply(SaleRowView6.this.middleRate)));
                        // Rounded half-up to two decimals, so 49.495 becomes 49.50; the same
                        // rounded value goes both to the field and to the row.
                        BigDecimal zaccount2 = zaccount.setScale(2, BigDecimal.ROUND_HALF_UP);
                        SaleRowView6.this.amountEdit.setText(SaleRowView6.this.formatAmount(zaccount2));
                        // The row is null while a rebind is under way; in that case only the
                        // widgets are refreshed.
                        Row row = SaleRowView6.this.row;
                        if (row != null) {
                            row.values[row.table.getFieldIndex("price")] = SaleRowView6.this.unitPrice.toPlainString();
                            Row row2 = SaleRowView6.this.row;
                            row2.values[row2.table.getFieldIndex("amount")] = zaccount2.toPlainString();
                        }
                        // Called even when the row is null; setEditRowValue and sendPtcpUpdate
                        // then pass the updated state on.
                        SaleRowView6.this.setEditRowValue(SaleRowView6.this.row);
                        SaleRowView6.this.sendPtcpUpdate();
                        return;
                    }
                    // Code 2: shows the sale-type name carried in msg.obj, looks up the matching
                    // price again, and then queues code 5 to redraw price and amount.
                    SaleRowView6.this.setComTypeName((String) msg.obj);
                    // updatePrice replaces unitPrice, so the code 5 message queued next shows the
                    // new price.
                    SaleRowView6.this.updatePrice();
                    SaleRowView6.this.uiHandler.sendEmptyMessage(5);
                    // The temp record is refreshed only when some quantity is entered; a row with
                    // zero total units is left out of the sale table here.
                    BigDecimal countTep = SaleRowView6.this.bigQty.multiply(SaleRowView6.this.bigRate).add(SaleRowView6.this.smallQty).add(SaleRowView6.this.middleQty.multiply(SaleRowView6.this.middleRate));
                    if (countTep.compareTo(BigDecimal.ZERO) > 0) {
                        // make sure the row has a sale table entry and report the change
                        Row editRow = (Row) SaleRowView6.this.row.getExtra("editrow");
                        if (editRow == null) {
                            editRow = SaleRowView6.this.getSaleTable().newRow();
                            SaleRowView6.this.row.extras.put("editrow", editRow);
                            OrderItemHelper.copyProductFields(SaleRowView6.this.row, editRow);
                            if (SaleRowView6.this.row.getExtra("id") != null) {
                                Object oldid = SaleRowView6.this.row.getExtra("id");
                                editRow.extras.put("id", oldid);
                            }
                        }
                        ((SaleRowAdapter2) SaleRowView6.this.getDataRowChangeListener()).deleteTempItem(OrderItemHelper.createSaleRecord(editRow, SaleRowView6.this.getKhda(), SaleRowView6.this.mode));
                    }
                    return;
                }
                // Code 1: shows the stock or unit text that bindRow posted.
                SaleRowView6.this.messageView.setText((String) msg.obj);
            }
        };
        this.dirty = false;
        // Only the finger-up event is consumed, so scrolling and other gestures still reach the
        // list.
        this.touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false for every other action lets the field handle presses and moves
                // in its usual way.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }
                // Search mode is exited and entered again so the input panel restarts for the
                // field about to take focus.
                SaleRowView6.this.inputPanel.exitSearchMode();
                SaleRowView6.this.inputPanel.enterSearchMode();
                v.requestFocus();
                return true;
            }
        };
    }

    /**
     * Returns which unit holds a quantity, checked in the order big (1), middle (2), small (3); 0
     * when nothing is entered or the view is not in editing mode. The result becomes rowNumber and
     * decides which fields updateEditState enables.
     */
    private int getSaleUnitType() {
        boolean editing = this.editing;
        int unitType = 0;
        if (editing) {
            // The first positive field wins, so entering both big and small quantities reports 1.
            if (ValueHelper.parseEditDouble(this.bigQuantityEdit) > 0.0d) {
                unitType = 1;
            } else if (ValueHelper.parseEditDouble(this.middleQuantityEdit) > 0.0d) {
                unitType = 2;
            } else if (ValueHelper.parseEditInt(this.smallQuantityEdit) > 0) {
                unitType = 3;
            }
        }
        return unitType;
    }

    /**
     * Price data for this customer and product; needs both getKhda() and the product to be set.
     */
    private Map<String, Object> getJgMap() {
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * Recomputes unitPrice. In paused sessions it comes from the exchange history's remaining
     * amount and quantity; otherwise it is the customer price for the product and sale type. The
     * result is also passed to setXTDJ.
     */
    private void updatePrice() {
        // Paused sessions price from what is left on the exchange history row for this row's
        // "dhcbid".
        if (UserSession.isPaused) {
            BigDecimal remainQty = BigDecimal.ZERO;
            // A null result means no history for this row; both remaining values then stay zero
            // and the price is not changed.
            Row jfRow = SalesQueries.loadExchangeHistoryRow(this.row.getUuid(this.row.table.getFieldIndex("dhcbid")));
            BigDecimal remainAmount;
            if (jfRow != null) {
                remainAmount = jfRow.getDecimal(jfRow.table.getFieldIndex("syje"), -1);
                remainQty = jfRow.getDecimal(jfRow.table.getFieldIndex("sysl"), -1);
            } else {
                // remainQty is still zero here, so no history leaves both values at zero.
                remainAmount = remainQty;
            }
            // unit price is the remaining amount per remaining quantity
            if (remainQty.doubleValue() != 0.0d) {
                // Division to 8 decimal places half-up, e.g. remaining amount 90 over remaining
                // quantity 30 gives 3.00000000; a zero quantity skips the division and keeps the
                // previous price.
                this.unitPrice = remainAmount.divide(remainQty, 8, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            // Prices by the "zcpid" product when it is set, otherwise by the row's own product id.
            UUID uuid = getProduct().productId;
            UUID fhpid = this.row.getUuid(this.row.table.getFieldIndex("zcpid"));
            // An empty GUID in "zcpid" means there is no separate product to price by.
            if (!fhpid.equals(GuidHelper.emptyGuid())) {
                uuid = fhpid;
            }
            this.unitPrice = SalesQueries.queryCustomerPrice(getKhda().id, this.row.getUuid(this.row.table.getFieldIndex("BrandId")), uuid, this.saleType);
        }
        // Runs in both branches, so setXTDJ always receives the current price, even when it was
        // left unchanged.
        setXTDJ(this.unitPrice);
    }

    /**
     * First, cheap stage of binding: it sets the product, name, model, displayed row number and
     * promotion badge from currentRow, with no database queries.
     */
    public final void loadRow() {
        setProduct(new ProductInfo(this.currentRow.getUuid(this.currentRow.table.getFieldIndex("productId"))));
        this.productName = this.currentRow.getString(this.currentRow.table.getFieldIndex("productName"));
        this.productModel = this.currentRow.getString(this.currentRow.table.getFieldIndex("ProductModel"));
        // The position is the row's index in its own table, not the adapter position stored in
        // rowIndex.
        setRowNumber(this.currentRow.table.indexOfRow(this.currentRow));
        // The promotion label is visible only when the "lsxs" flag is true.
        if (this.currentRow.getBoolean("lsxs")) {
            this.promotionView.setVisibility(View.VISIBLE);
        } else {
            this.promotionView.setVisibility(View.GONE);
        }
    }

    /**
     * Offers the price per big, middle and small unit as a dialog list; the chosen index becomes
     * unitMode and the price field is rewritten in that unit.
     */
    public void showUnitPicker() {
        List<String> unitList = new ArrayList<>();
        // The big unit always comes first, so index 0 is always the big unit.
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.bigUnitName, unitList);
        // When the big and small unit names match, the product has one unit and the list has one
        // entry.
        if (!this.bigUnitName.equals(this.smallUnitName)) {
            if (!this.middleUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.middleUnitName, unitList);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), this.smallUnitName, unitList);
        }
        List<String> dropList = new ArrayList<>();
        // Entry prices are shown per listed unit: per-small-unit price × bigRate for index 0, ×
        // middleRate for index 1 when a middle entry exists, and the plain price otherwise. E.g.
        // price 1.5, bigRate 12, middleRate 6 lists 18, 9 and 1.5.
        for (int i = 0; i < unitList.size(); i++) {
            String content;
            if (i == 0) {
                content = formatAmountOr(this.unitPrice.multiply(this.bigRate), 2, "0");
            } else if (i != 1 || unitList.size() != 3) {
                content = formatQuantity(this.unitPrice, "0");
            } else {
                content = formatAmountOr(this.unitPrice.multiply(this.middleRate), 2, "0");
            }
            dropList.add(ValueHelper.newBuilder(content).append(unitList.get(i)).toString());
        }
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, dropList);
        // Does nothing when the chosen unit is already shown.
        DialogInterface.OnClickListener listener = (dialogInterface, which) -> {
            if (!this.unitView.getText().toString().equals(unitList.get(which))) {
                // If the price field had focus, focus is moved to the amount field while the price
                // text is replaced, then given back.
                boolean lastPriceFocus = false;
                String title = unitList.get(which);
                if (this.priceEdit.hasFocus()) {
                    this.amountEdit.requestFocus();
                    lastPriceFocus = true;
                }
                this.priceEdit.setText(calcAmountText(this.unitPrice, which, this.bigRate, this.middleRate));
                if (lastPriceFocus) {
                    this.priceEdit.requestFocus();
                }
                this.unitView.setText(title);
                // Stored as the list index, so it matches the index values that calcAmountText and
                // bindRow use.
                this.unitMode = which;
            }
        };
        // Cancelling closes the dialog without a listener, leaving unitMode and the price
        // unchanged.
        ListDialog dialog = new ListDialog(getContext());
        dialog.title = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.listener = listener;
        dialog.adapter = listAdapter;
        dialog.show();
    }

    /**
     * Reloads the three quantities from the row, then shows the row's "Amount" rounded half-up to
     * two decimals.
     */
    public static void updateAmount(SaleRowView6 view) {
        Row row = view.row;
        // The row is detached during the update so the focus-change handlers, which return early
        // on a null row, do not commit while the fields are rewritten.
        view.row = null;
        view.updateFromRow(row);
        // Read after updateFromRow, from the same row that is reattached afterwards.
        BigDecimal amountBigDecimal = row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, BigDecimal.ROUND_HALF_UP);
        view.amountEdit.setText(view.formatAmount(amountBigDecimal));
        view.row = row;
    }

    /**
     * Copies "dsl", "zsl" and "xsl" into the cached quantities and their fields, then enables only
     * the fields that the current rowNumber allows.
     */
    public final void updateFromRow(Row row) {
        int idx = row.table.getFieldIndex("dsl");
        this.bigQty = row.getDecimal(idx, -1);
        int idx2 = row.table.getFieldIndex("zsl");
        this.middleQty = row.getDecimal(idx2, -1);
        int idx3 = row.table.getFieldIndex("xsl");
        this.smallQty = row.getDecimal(idx3, -1);
        this.bigQuantityEdit.setText(formatAmount(this.bigQty));
        this.middleQuantityEdit.setText(formatAmount(this.middleQty));
        this.smallQuantityEdit.setText(formatAmount(this.smallQty));
        // Depends on rowNumber already being set, which bindRow does before it calls this method.
        updateEditState();
    }

    /**
     * Resolves the sale type's display name from the XSLX table. An unknown id falls back to type
     * 1201 and a default name. The name is then applied on the UI thread through handler code 2.
     */
    private void applySaleType(int saleType) {
        String comTypeNameText;
        // Looks up by "id"; only the first match is used.
        ArrayList<Row> listXled = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(saleType));
        if (listXled.size() > 0) {
            Row m = listXled.get(0);
            int iMc = m.table.getFieldIndex("mc");
            comTypeNameText = m.getString(iMc);
        } else {
            comTypeNameText = "正常销售";
            saleType = 1201;
        }
        Row row = this.row;
        // Writes only when the value differs, so rebinding an unchanged row does not modify it.
        if (row != null && row.getInt(row.table.getFieldIndex("saleType")) != saleType) {
            this.row.setInt("saleType", saleType);
        }
        this.saleType = saleType;
        // Drops any code 2 still queued so that only the latest sale type is applied, with one
        // price refresh.
        this.uiHandler.removeMessages(2);
        Message message = this.uiHandler.obtainMessage();
        message.what = 2;
        message.obj = comTypeNameText;
        message.sendToTarget();
    }

    /**
     * Full bind. It caches units, rates and the price from the row, builds the product and
     * remaining-stock label, and lays out the unit fields and price unit. Then it attaches the
     * row, applies the sale type and posts the stock text. The row is attached only after
     * updateFromRow runs.
     */
    public final void bindRow(Row row, int position) {
        // Detached first so the focus handlers ignore the field changes made during binding; it is
        // reattached further down.
        this.row = null;
        int idx = row.table.getFieldIndex("SaleType");
        this.saleType = row.getInt(idx);
        int idx2 = row.table.getFieldIndex("productName");
        this.productName = row.getString(idx2);
        int idx3 = row.table.getFieldIndex("spsx");
        this.stockType = row.getInt(idx3);
        int idx4 = row.table.getFieldIndex("ProduceDate");
        this.produceDate = row.getString(idx4);
        int idx5 = row.table.getFieldIndex("ProductBigUnitName");
        this.bigUnitName = row.getString(idx5);
        int idx6 = row.table.getFieldIndex("ZJLDW");
        this.middleUnitName = row.getString(idx6);
        int idx7 = row.table.getFieldIndex("ProductSmallUnitName");
        this.smallUnitName = row.getString(idx7);
        int idx8 = row.table.getFieldIndex("zjhsbl");
        this.middleRate = row.getDecimal(idx8, -1);
        int idx9 = row.table.getFieldIndex("ProductConvertRate");
        this.bigRate = row.getDecimal(idx9, -1);
        int idx10 = row.table.getFieldIndex("oldQuantity");
        this.oldQty = row.getDecimal(idx10, -1);
        int idx11 = row.table.getFieldIndex("mrxsdw");
        // viewType comes from "mrxsdw" and picks the unit shown next to the price below.
        this.viewType = row.getInt(idx11);
        int idx12 = row.table.getFieldIndex("xsdwlx");
        // rowNumber comes from "xsdwlx" and uses the same 0–3 unit codes as getSaleUnitType.
        this.rowNumber = row.getInt(idx12);
        int idx13 = row.table.getFieldIndex("Price");
        this.unitPrice = row.getDecimal(idx13, -1);
        // Text colour depends on the product's delivery type; any type other than 2201, 2202 and
        // 2203 keeps the current colour.
        if (getProduct().deliveryType == 2201) {
            this.productInfoView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (getProduct().deliveryType == 2202) {
            this.productInfoView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (getProduct().deliveryType == 2203) {
            this.productInfoView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }
        // A zero "XSQuantity" is filled once, from the exchange history or the customer stock, and
        // written back so that later binds skip the lookup.
        int xsQuantity = this.currentRow.getInt(this.currentRow.table.getFieldIndex("XSQuantity"));
        if (xsQuantity == 0) {
            // Paused sessions read the count from the exchange history; no history gives 0.
            if (UserSession.isPaused) {
                int idx14 = row.table.getFieldIndex("dhcbid");
                UUID dhcbId = row.getUuid(idx14);
                Row jfRow = SalesQueries.loadExchangeHistoryRow(dhcbId);
                if (jfRow != null) {
                    int idx15 = jfRow.table.getFieldIndex("sl");
                    xsQuantity = jfRow.getInt(idx15);
                } else {
                    xsQuantity = 0;
                }
            } else {
                // Other sessions read the customer's stock record for "dhcbid"; if there is none,
                // the count stays 0.
                int idx16 = row.table.getFieldIndex("dhcbid");
                UUID gcpid = row.getUuid(idx16);
                CustomerStock customerStock = CustomerStock.findById(gcpid);
                if (customerStock != null) {
                    xsQuantity = customerStock.quantity;
                }
            }
            // Written back even when the lookup found nothing, so the stored value stays 0.
            this.currentRow.setInt("XSQuantity", xsQuantity);
        }
        String productNameInfo = this.productName;
        // Types 2202 and 2203 get a suffix after the name, which changes the offsets used by the
        // spans below.
        if (getProduct().deliveryType == 2202) {
            productNameInfo = ValueHelper.newBuilder(productNameInfo).append("(主)").toString();
        } else if (getProduct().deliveryType == 2203) {
            productNameInfo = ValueHelper.newBuilder(productNameInfo).append("(子)").toString();
        }
        // The label is the name, a separator, the model, then the remaining count spread across
        // the three units.
        String productInfo = ValueHelper.newBuilderPair(productNameInfo, " ").append(this.productModel).append(" 剩余").append(SalesQueries.formatLongQuantityThreeUnits(xsQuantity, this.bigRate.intValue(), this.bigUnitName, this.smallUnitName, this.middleRate.intValue(), this.middleUnitName)).toString();
        // Span offsets assume one separator character between the name and the model. With name
        // length 7 and model "1L", the model span is 7 to 10 and the remaining-stock span runs
        // from 10 to the end.
        int startIndex = productNameInfo.length();
        int p2e = this.productModel.length() + startIndex + 1;
        SpannableString ss = new SpannableString(productInfo);
        // The separator and model are drawn in one colour; the remaining-stock text is drawn in
        // another colour at 80% size.
        ss.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), productNameInfo.length(), p2e, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.blue_main)), p2e, productInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new RelativeSizeSpan(0.8f), p2e, productInfo.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.productInfoView.setText(ss);
        // The remark is shown only when the table has a "djbz" column and the value is not empty;
        // otherwise the view is hidden.
        if (row.table.fieldNames.contains("djbz")) {
            int idx17 = row.table.getFieldIndex("djbz");
            String djbz = row.getString(idx17);
            if (!djbz.equals("")) {
                this.remarkView.setText(djbz);
                if (this.remarkView.getVisibility() == View.GONE) {
                    this.remarkView.setVisibility(View.VISIBLE);
                }
            } else if (this.remarkView.getVisibility() == View.VISIBLE) {
                this.remarkView.setVisibility(View.GONE);
            }
        } else if (this.remarkView.getVisibility() == View.VISIBLE) {
            this.remarkView.setVisibility(View.GONE);
        }
        // The sentinel date shows as an empty label. Text is set only when it changes, to avoid
        // needless relayout.
        if (this.produceDate.equals("2000-01-01")) {
            if (!this.produceDateView.getText().equals("")) {
                this.produceDateView.setText("");
            }
        } else if (!this.produceDateView.getText().equals(this.produceDate)) {
            this.produceDateView.setText(this.produceDate);
        }
        String bigUnitNameText = this.bigUnitName;
        String middleUnitNameText = this.middleUnitName;
        String smallUnitNameText = this.smallUnitName;
        this.bigUnitView.setText(bigUnitNameText);
        this.middleUnitView.setText(middleUnitNameText);
        this.smallUnitView.setText(smallUnitNameText);
        // One unit means there is no unit block to choose from; INVISIBLE keeps its space so rows
        // stay aligned.
        if (bigUnitNameText.equals(smallUnitNameText)) {
            this.unitLayout.setVisibility(View.INVISIBLE);
        } else {
            this.unitLayout.setVisibility(View.VISIBLE);
        }
        // A middle unit needs both a positive rate and a name; if either is missing, its block is
        // removed.
        if (this.middleRate.compareTo(BigDecimal.ZERO) <= 0 || middleUnitNameText.equals("")) {
            this.middleUnitLayout.setVisibility(View.GONE);
        } else {
            this.middleUnitLayout.setVisibility(View.VISIBLE);
        }
        // Big unit (mode 0) when viewType is 2, or when it is 1 and big-unit pricing is enabled.
        // Middle unit (mode 1) when viewType is 3 and a middle unit exists. Otherwise the small
        // unit, whose index is 2 or 1 depending on whether a middle unit exists.
        if ((this.viewType == 1 && AppConfig.isBigPriceSales()) || this.viewType == 2) {
            ValueHelper.setViewConcat("元/", bigUnitNameText, this.unitView);
            this.unitMode = 0;
        } else if (this.viewType == 3 && this.middleRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(middleUnitNameText)) {
            ValueHelper.setViewConcat("元/", middleUnitNameText, this.unitView);
            this.unitMode = 1;
        } else {
            // The small unit is the last picker entry, so its index depends on whether a middle
            // entry sits before it.
            ValueHelper.setViewConcat("元/", smallUnitNameText, this.unitView);
            if (this.middleRate.compareTo(BigDecimal.ZERO) > 0 && !middleUnitNameText.equals("")) {
                this.unitMode = 2;
            } else {
                this.unitMode = 1;
            }
        }
        // Runs while the row is still detached, so setting the quantity texts does not trigger
        // commits.
        updateFromRow(row);
        int idx18 = row.table.getFieldIndex("rowid");
        // A row without a sale-table id ("rowid" 0) gets its production date copied into
        // "dyyscrq".
        if (row.getInt(idx18) == 0) {
            int idx19 = row.table.getFieldIndex("producedate");
            Object oldProduceDate = row.getValue(idx19);
            int idx20 = row.table.getFieldIndex("dyyscrq");
            row.setValue(idx20, oldProduceDate);
        }
        // Attached here; from now on the focus handlers and commitRow act on this row.
        this.row = row;
        this.rowIndex = position;
        applyQuantityStyle(this.rowNumberView, row);
        // Re-read because applySaleType may have just written a corrected value.
        this.saleType = row.getInt(row.table.getFieldIndex("saleType"));
        // Unlocked rows with no linked sale-table row go through the full code 2 path, which
        // queries the price again and may create the temp record.
        if (!this.locked && row.getExtra("editrow") == null) {
            applySaleType(this.saleType);
        } else {
            // Locked or already-linked rows cancel the queued code 2, show the name directly and
            // only redraw price and amount. The stored price is kept, and the temp record is not
            // touched.
            applySaleType(this.saleType);
            this.uiHandler.removeMessages(2);
            ArrayList<Row> listXled = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(this.saleType));
            String comTypeNameText;
            if (listXled.size() > 0) {
                Row m = listXled.get(0);
                int iMc = m.table.getFieldIndex("mc");
                comTypeNameText = m.getString(iMc);
            } else {
                comTypeNameText = "正常销售";
            }
            setComTypeName(comTypeNameText);
            this.uiHandler.sendEmptyMessage(5);
        }
        // The stock figure is for the "zcp" product and this row's temp id; it is drawn from a
        // different source depending on the session flags.
        UUID mainProductId = getProduct().zcpId;
        Date productionDate = row.getDate(row.table.getFieldIndex("ProduceDate"));
        BigDecimal convertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String num1 = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String num2 = row.getString(row.table.getFieldIndex("zjldw"));
        String num3 = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int converRate2 = row.getInt(row.table.getFieldIndex("zjhsbl"));
        String title;
        // With stock display off, only the unit names are shown behind masks, and the small unit
        // appears only when it differs from the big one.
        if (!UserSession.showStock) {
            title = ValueHelper.concatStrings("**", num1);
            if (!num1.equals(num3)) {
                title = title + "**" + num3;
            }
        } else {
            // Outside uploads and without company info the stock on hand is used; otherwise the
            // balance for the production date is used.
            title = SalesQueries.formatLongQuantityThreeUnits(!UserSession.isUploading && !UserSession.hasCompanyInfo ? SalesQueries.getStockOnHand(mainProductId, this.tempId) : SalesQueries.getStockBalance(mainProductId, this.tempId, productionDate), convertRate.intValue(), num1, num3, converRate2, num2);
            // An empty formatted result means no stock, and a fixed label is shown instead.
            if (title.equals("")) {
                title = "无库存";
            }
        }
        // Posted as code 1 so that the text is set on the main looper after the work above.
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(1, title));
        // Loads the stock image for this row into stockImage.
        loadProductImage(row, this.stockImage);
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    public ProductInfo getProduct() {
        return this.product;
    }

    /**
     * Reads the three fields as typed and checks them with checkStock; the small field is read
     * through a converter that yields zero for input it cannot parse.
     */
    public boolean checkValue() {
        BigDecimal bigBigDecimal = ValueHelper.parseTrimmedDecimal(this.bigQuantityEdit);
        BigDecimal middleBigDecimal = ValueHelper.parseTrimmedDecimal(this.middleQuantityEdit);
        // The small quantity is read through ConvertUtils, which yields zero when the text cannot
        // be parsed.
        BigDecimal smallBigDecimal = ConvertUtils.toBigDecimalOrZero((Object) this.smallQuantityEdit.getText().toString().trim());
        return checkStock(bigBigDecimal, middleBigDecimal, smallBigDecimal);
    }

    /**
     * Validates a proposed big/middle/small quantity. It rejects values above the int range,
     * production-date stock shortfalls, a zero price for sale type 1201, and totals above the
     * remaining order or customer stock. Each rejection shows a toast and returns false.
     */
    public boolean checkStock(BigDecimal bigCount, BigDecimal middleCount, BigDecimal smallCount) {
        String msg;
        // Each quantity is later summed into an int, so anything above 2147483647 is rejected
        // first.
        if (bigCount.compareTo(BigDecimal.valueOf(2147483647L)) <= 0 && middleCount.compareTo(BigDecimal.valueOf(2147483647L)) <= 0 && smallCount.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            // Only rows with "spsx" 0 are checked against dated stock, using the total in small
            // units and the row's previous quantity.
            if (this.stockType == 0) {
                UUID mainProductId = getProduct().zcpId;
                Date date = DateUtils.parseDate(this.produceDate);
                BigDecimal bigSmallCount = bigCount.multiply(this.bigRate);
                // The total is built from the middle quantity, middleRate, the big quantity
                // already converted (bigCount × bigRate) and the small quantity.
                if (!checkDateDefault(this.tempId, mainProductId, date, ValueHelper.sumDecimalsToInt(middleCount, this.middleRate, bigSmallCount, smallCount), this.oldQty.intValue())) {
                    UiHelper.showToast("库存不足！");
                    return false;
                }
            }
            // Sale type 1201 may not be sold at a zero price; other sale types may.
            if (this.unitPrice.compareTo(BigDecimal.ZERO) == 0 && this.saleType == 1201) {
                msg = "该产品的单价为0，不允许正常销售!";
            } else if (bigCount.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.toDouble(bigCount.multiply(this.bigRate)) > 0.0d) {
                msg = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            } else {
                // A middle quantity needs a middle conversion rate; with a zero rate it cannot be
                // converted to small units.
                if (middleCount.compareTo(BigDecimal.ZERO) > 0) {
                    // Checked before the conversion so that a missing rate gives its own message.
                    if (this.middleRate.compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("中单位换算比率没有设置，无法输入中单位数量，请重新输入！");
                        return false;
                    }
                    if (NumberUtils.toDouble(middleCount.multiply(this.middleRate)) > 0.0d) {
                        UiHelper.showToast("输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！");
                        return false;
                    }
                }
                // New total for this row in small units, e.g. 2 big × 12 + 1 middle × 6 + 3 small
                // = 33.
                int oQuantity = ValueHelper.sumDecimalsToInt(middleCount, this.middleRate, bigCount.multiply(this.bigRate), smallCount);
                int iQty;
                // With "fhlx" 1 outside paused sessions the limit is shared: every row in the sale
                // table with the same "zcpid", sale type and "fhlx" 1 counts toward it.
                if (!UserSession.isPaused && this.currentRow.getInt(this.currentRow.table.getFieldIndex("fhlx")) == 1) {
                    // sum the quantities of all rows sharing the same product and sale type
                    iQty = 0;
                    for (Row row : getSaleTable().rows) {
                        UUID main = row.getUuid(row.table.getFieldIndex("zcpid"));
                        if (ValueHelper.uuidFieldEquals(this.currentRow.table, "zcpid", this.currentRow, main)) {
                            if (row.getInt(row.table.getFieldIndex("saleType")) == this.currentRow.getInt(this.currentRow.table.getFieldIndex("saleType")) && row.getInt(row.table.getFieldIndex("fhlx")) == 1) {
                                iQty = ValueHelper.readFieldPlus(row.table, "quantity", row, iQty);
                            }
                        }
                    }
                } else {
                    // Otherwise only this row's saved quantity counts.
                    iQty = this.row.getInt(this.row.table.getFieldIndex("quantity"));
                }
                // Replaces this row's old quantity with the new one. For example, other rows 10
                // plus this row's 5 gives 15; a new quantity of 8 gives 15 - 5 + 8 = 18.
                int totalQuantity = iQty - this.row.getInt(this.row.table.getFieldIndex("quantity")) + oQuantity;
                if (UserSession.isPaused) {
                    // Paused sessions compare against the remaining quantity of the sales detail
                    // for "dhcbid".
                    if (SalesDetail.findById(this.currentRow.getUuid(this.currentRow.table.getFieldIndex("dhcbid"))).remainQty >= totalQuantity) {
                        return true;
                    }
                } else {
                    // Other sessions compare against the customer's stock for this product,
                    // "zcpid" and sale type; a missing record fails the check.
                    UUID juid = this.row.getUuid(this.row.table.getFieldIndex("zcpid"));
                    CustomerStock stock = CustomerStock.findByCustomerProductType(getKhda().id, getProduct().getDisplayId(), juid, this.saleType);
                    // The total may equal the remaining quantity; it may not exceed it.
                    if (stock != null && stock.quantity >= totalQuantity) {
                        return true;
                    }
                }
                // Reached when the remaining order or stock quantity is too small or missing.
                UiHelper.showToast("订货剩余不足！");
                return false;
            }
        } else {
            // Reached only when a quantity is above the int range.
            msg = "输入的数量过大，请重新输入！";
        }
        UiHelper.showToast(msg);
        return false;
    }

    /**
     * Tells the lazy recycler whether bindRow has run for the current item; a false value leads it
     * to call load.
     */
    @Override
    public boolean isLoaded() {
        return this.dirty;
    }

    /**
     * When loadAll is true, only the cheap loadRow stage runs and dirty is false until load is
     * called; otherwise the full bind runs at once. The position is also stored in the row's
     * "RowIndex" extra.
     */
    @Override
    public void bindItem(int position, Row row, boolean loadAll) {
        this.rowIndex = position;
        this.currentRow = row;
        row.extras.put("RowIndex", Integer.valueOf(position));
        loadRow();
        // Binds fully at once and marks the item loaded.
        if (!loadAll) {
            bindRow(this.currentRow, this.rowIndex);
            this.dirty = true;
            return;
        }
        this.dirty = false;
    }

    /**
     * Second stage, after a bindItem call with loadAll set to true; it needs currentRow and
     * rowIndex from that call.
     */
    @Override
    public void load() {
        bindRow(this.currentRow, this.rowIndex);
        this.dirty = true;
    }

    /**
     * Always makes the label visible, even when the name is empty.
     */
    public void setComTypeName(String name) {
        this.comTypeView.setText(name);
        this.comTypeView.setVisibility(View.VISIBLE);
    }

    /**
     * Code 0 enables all three quantity fields; codes 1, 2 and 3 enable only the big, middle or
     * small field. The other fields are locked until the chosen one is cleared again.
     */
    public final void updateEditState() {
        this.bigQuantityEdit.setEnabled(this.rowNumber == 1 || this.rowNumber == 0);
        this.middleQuantityEdit.setEnabled(this.rowNumber == 2 || this.rowNumber == 0);
        this.smallQuantityEdit.setEnabled(this.rowNumber == 3 || this.rowNumber == 0);
    }

    /**
     * Handles the six plus/minus buttons, told apart by view id. Plus adds one unit only if
     * checkStock accepts the new total; minus subtracts one, stops at zero and skips the stock
     * check. Each accepted change is committed at once.
     */
    public void onQuantityClick(View view) {
        BigDecimal bigValue = ValueHelper.parseTrimmedDecimal(this.bigQuantityEdit);
        BigDecimal middleValue = ValueHelper.parseTrimmedDecimal(this.middleQuantityEdit);
        BigDecimal smallValue = ValueHelper.parseTrimmedDecimal(this.smallQuantityEdit);
        // The same int-range guard as in checkStock, applied to the current field values before
        // any button acts.
        if (bigValue.compareTo(BigDecimal.valueOf(2147483647L)) > 0 || middleValue.compareTo(BigDecimal.valueOf(2147483647L)) > 0 || smallValue.compareTo(BigDecimal.valueOf(2147483647L)) > 0) {
            UiHelper.showToast("输入的数量过大，请重新输入！");
        } else if (view.getId() == this.bigPlusButton.getId()) {
            // Focus is cleared first so the focus-change handler does not run checkValue on the
            // old text while the new value is written.
            if (this.bigQuantityEdit.isEnabled() || !this.editing) {
                this.bigQuantityEdit.clearFocus();
                BigDecimal current = ValueHelper.parseEditDecimal(this.bigQuantityEdit);
                BigDecimal increased = current.add(BigDecimal.ONE);
                // Only the big quantity is raised; the other two are checked as currently typed.
                if (checkStock(increased, middleValue, smallValue)) {
                    this.bigQuantityEdit.setText(formatQuantity(increased, ""));
                    UiUtils.focusEditText(this.bigQuantityEdit, false);
                    commitRow();
                }
                // The arrival animation callback fires even when the stock check rejects the
                // increase.
                FlyAnimator.ArrivalListener arrivalListener = this.newShopClick;
                if (arrivalListener != null) {
                    arrivalListener.onArrived(view);
                }
                return;
            }
            // The big field is locked because another unit is in use (see updateEditState).
            UiUtils.showToastRes(this.inputPanel, R.string.msg_ddw);
        } else if (view.getId() == this.bigMinusButton.getId()) {
            // Compares the committed quantity (bigQty), not the text in the field.
            if (this.bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            this.bigQuantityEdit.clearFocus();
            BigDecimal current = ValueHelper.parseEditDecimal(this.bigQuantityEdit);
            BigDecimal decreased = current.subtract(BigDecimal.ONE);
            // Clamps at zero, so "0.5" minus one gives 0, not -0.5.
            BigDecimal clamped = decreased.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : decreased;
            this.bigQuantityEdit.setText(formatAmount(clamped));
            UiUtils.focusEditText(this.bigQuantityEdit, false);
            // The decrease is committed without a stock check, because lowering a quantity cannot
            // exceed stock.
            commitRow();
        } else if (view.getId() == this.middlePlusButton.getId()) {
            // Same flow as the big plus button, applied to the middle field.
            if (this.middleQuantityEdit.isEnabled() || !this.editing) {
                this.middleQuantityEdit.clearFocus();
                BigDecimal current = ValueHelper.parseEditDecimal(this.middleQuantityEdit);
                BigDecimal increased = current.add(BigDecimal.ONE);
                if (checkStock(bigValue, increased, smallValue)) {
                    this.middleQuantityEdit.setText(formatAmount(increased));
                    UiUtils.focusEditText(this.middleQuantityEdit, false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener arrivalListener = this.newShopClick;
                if (arrivalListener != null) {
                    arrivalListener.onArrived(view);
                }
                return;
            }
            UiUtils.showToastRes(this.inputPanel, R.string.msg_ddw);
        } else if (view.getId() == this.middleMinusButton.getId()) {
            // Same zero guard and clamp as the big minus button, for the middle unit.
            if (this.middleQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            this.middleQuantityEdit.clearFocus();
            BigDecimal current = ValueHelper.parseEditDecimal(this.middleQuantityEdit);
            BigDecimal decreased = current.subtract(BigDecimal.ONE);
            BigDecimal clamped = decreased.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : decreased;
            this.middleQuantityEdit.setText(formatAmount(clamped));
            UiUtils.focusEditText(this.middleQuantityEdit, false);
            commitRow();
        } else if (view.getId() == this.smallPlusButton.getId()) {
            // Same flow as the big plus button, applied to the small field.
            if (this.smallQuantityEdit.isEnabled() || !this.editing) {
                this.smallQuantityEdit.clearFocus();
                BigDecimal current = ValueHelper.parseEditDecimal(this.smallQuantityEdit);
                BigDecimal increased = current.add(BigDecimal.ONE);
                if (checkStock(bigValue, middleValue, increased)) {
                    this.smallQuantityEdit.setText(formatAmount(increased));
                    UiUtils.focusEditText(this.smallQuantityEdit, false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener arrivalListener = this.newShopClick;
                if (arrivalListener != null) {
                    arrivalListener.onArrived(view);
                }
                return;
            }
            UiUtils.showToastRes(this.inputPanel, R.string.msg_ddw);
        } else if (view.getId() == this.smallMinusButton.getId()) {
            // Same zero guard and clamp as the big minus button, for the small unit.
            if (this.smallQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            this.smallQuantityEdit.clearFocus();
            BigDecimal current = ValueHelper.parseEditDecimal(this.smallQuantityEdit);
            BigDecimal decreased = current.subtract(BigDecimal.ONE);
            BigDecimal clamped = decreased.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : decreased;
            this.smallQuantityEdit.setText(formatAmount(clamped));
            UiUtils.focusEditText(this.smallQuantityEdit, false);
            commitRow();
        }
    }

    /**
     * Validates the big field while it has focus and restores the committed quantity if the check
     * fails. It then recomputes which unit is in use, updates which fields are enabled, and
     * commits when the field still has focus.
     */
    public void onBigQuantityFocusChange() {
        if (this.row == null) {
            return;
        }
        // A failed check clears focus and restores bigQty, so an invalid entry never reaches the
        // row.
        if (this.bigQuantityEdit.hasFocus() && !checkValue()) {
            this.bigQuantityEdit.clearFocus();
            this.bigQuantityEdit.setText(formatAmount(this.bigQty));
            return;
        }
        // Recomputed from all three fields, so clearing the only entered quantity makes rowNumber
        // 0 and enables every field again.
        this.rowNumber = getSaleUnitType();
        updateEditState();
        // Commits only while the field still has focus.
        if (this.bigQuantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * Same steps as onBigQuantityFocusChange, applied to the middle field.
     */
    public void onMiddleQuantityFocusChange() {
        if (this.row == null) {
            return;
        }
        if (this.middleQuantityEdit.hasFocus() && !checkValue()) {
            this.middleQuantityEdit.clearFocus();
            this.middleQuantityEdit.setText(formatAmount(this.middleQty));
            return;
        }
        this.rowNumber = getSaleUnitType();
        updateEditState();
        if (this.middleQuantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * Same steps as onBigQuantityFocusChange, applied to the small field.
     */
    public void onSmallQuantityFocusChange() {
        if (this.row == null) {
            return;
        }
        if (this.smallQuantityEdit.hasFocus() && !checkValue()) {
            this.smallQuantityEdit.clearFocus();
            this.smallQuantityEdit.setText(formatAmount(this.smallQty));
            return;
        }
        this.rowNumber = getSaleUnitType();
        updateEditState();
        if (this.smallQuantityEdit.hasFocus()) {
            commitRow();
        }
    }

    /**
     * Writes the typed quantities, the price and the amount into the row, then keeps the linked
     * sale-table row in step. It removes that row when the quantity drops to zero, and creates one
     * when a quantity first appears, unless the row limit is reached. Requires a non-null row and
     * always returns true.
     */
    public final boolean commitRow() {
        BigDecimal bigValue = ValueHelper.parseTrimmedDecimal(this.bigQuantityEdit);
        BigDecimal middleValue = ValueHelper.parseTrimmedDecimal(this.middleQuantityEdit);
        BigDecimal smallValue = ValueHelper.parseTrimmedDecimal(this.smallQuantityEdit);
        BigDecimal bigBigDecimal = bigValue.multiply(this.bigRate);
        // Total in small units; the arguments match the formula big × bigRate + middle ×
        // middleRate + small.
        BigDecimal quantity = ValueHelper.sumDecimalProduct(middleValue, this.middleRate, bigBigDecimal, smallValue);
        // Amount at the current per-small-unit price, rounded half-up to two decimals on the next
        // line.
        BigDecimal zaccount = this.unitPrice.multiply(quantity);
        BigDecimal zaccount2 = zaccount.setScale(2, BigDecimal.ROUND_HALF_UP);
        this.bigQty = bigValue;
        this.middleQty = middleValue;
        this.smallQty = smallValue;
        // The price is written only when it differs from the stored value.
        if (ValueHelper.compareFieldTo(this.row.table, "price", this.row, -1, this.unitPrice) != 0) {
            this.row.values[this.row.table.getFieldIndex("price")] = this.unitPrice.toPlainString();
        }
        this.amountEdit.setText(formatAmount(zaccount2));
        // The quantity, amount and per-unit counts are stored before the linked row is copied, so
        // the copy below carries the new values.
        this.row.setDecimal("quantity", quantity);
        this.row.setDouble("Amount", zaccount2.doubleValue());
        this.row.setDecimal("DSL", this.bigQty);
        this.row.setDecimal("ZSL", this.middleQty);
        this.row.setDecimal("XSL", this.smallQty);
        this.row.setInt("XSDWLX", this.rowNumber);
        // With no sale table, only this row and the fields are updated.
        Table table = getSaleTable();
        if (table != null) {
            // An existing linked row is refreshed from this row.
            if (this.row.getExtra("editrow") != null) {
                Row editrow = (Row) this.row.getExtra("editrow");
                OrderItemHelper.copyProductFields(this.row, editrow);
                // A zero or negative total drops the linked row. This row's "rowid" goes back to
                // 0, the link is cleared and the adapter is told to delete the record.
                if (this.row.getInt(this.row.table.getFieldIndex("quantity")) <= 0) {
                    this.row.values[this.row.table.getFieldIndex("rowid")] = "0";
                    // Removing the row from the table is what drops this line from the sale
                    // table's rows.
                    table.rows.remove(editrow);
                    this.row.extras.put("editrow", null);
                    ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempRecord(OrderItemHelper.createSaleRecord(editrow, getKhda(), this.mode));
                } else {
                    ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempItem(OrderItemHelper.createSaleRecord(editrow, getKhda(), this.mode));
                }
            } else if (!this.locked) {
                // Unlocked rows with no link get a new sale-table row, unless the table has
                // reached the configured limit.
                Table table2 = getSaleTable();
                if (table2 != null) {
                    // At or above the limit, the entry is refused: a message is logged and the row
                    // is reset to an empty 1201 entry.
                    int limit = AppConfig.getRowLimit();
                    if (table2.getRowCount() >= limit) {
                        ValueHelper.log("单据明细最大允许", limit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                        // reset the row to an empty entry and rebind it
                        Row resetRow = this.row;
                        // Detached while it is reset; bindRow attaches it again at the end.
                        this.row = null;
                        resetRow.setInt("saleType", 1201);
                        resetRow.values[resetRow.table.getFieldIndex("DSL")] = "";
                        resetRow.values[resetRow.table.getFieldIndex("ZSL")] = "";
                        resetRow.values[resetRow.table.getFieldIndex("XSL")] = "";
                        resetRow.values[resetRow.table.getFieldIndex("RowId")] = "0";
                        resetRow.values[resetRow.table.getFieldIndex("quantity")] = "";
                        resetRow.values[resetRow.table.getFieldIndex("Amount")] = "";
                        resetRow.values[resetRow.table.getFieldIndex("XSDWLX")] = "0";
                        // An empty GUID clears "oldid" along with the other reset fields.
                        resetRow.values[resetRow.table.getFieldIndex("oldid")] = GuidHelper.emptyGuid().toString();
                        this.amountEdit.setText("");
                        this.priceEdit.setText("");
                        this.bigQuantityEdit.setText("");
                        this.smallQuantityEdit.setText("");
                        this.middleQuantityEdit.setText("");
                        // Rebinding redraws labels, units and sale type from the cleared values.
                        bindRow(resetRow, this.rowIndex);
                        this.bigQuantityEdit.clearFocus();
                        this.middleQuantityEdit.clearFocus();
                        this.smallQuantityEdit.clearFocus();
                        // All three fields are enabled again, since no unit is in use after the
                        // reset.
                        this.bigQuantityEdit.setEnabled(true);
                        this.smallQuantityEdit.setEnabled(true);
                        this.middleQuantityEdit.setEnabled(true);
                    } else {
                        // The new linked row takes the next "rowid" after the table's current
                        // maximum. The same id goes on this row, and the pair is linked through
                        // the "editrow" extra.
                        Row r = table2.newRow();
                        r.extras.put("type", this.mode);
                        // getMaxLength is read before the new row is added, so ids are numbered
                        // from the rows already in the table.
                        int newRowId = table2.getMaxLength("rowid") + 1;
                        r.setInt("rowid", newRowId);
                        this.row.setInt("rowid", newRowId);
                        this.row.extras.put("editrow", r);
                        OrderItemHelper.copyProductFields(this.row, r);
                        table2.addRow(r);
                        // A fresh GUID identifies the new record for the adapter's saveTempItem.
                        UUID newId = GuidHelper.generateGuidNow();
                        r.extras.put("id", newId);
                        ((SaleRowAdapter2) getDataRowChangeListener()).saveTempItem(OrderItemHelper.createSaleRecord(r, getKhda(), this.mode));
                    }
                }
            } else {
                // Locked rows with no link get a new row whose "rowid" is assigned through
                // addAndStoreField. Any existing "id" extra is copied so the adapter sees the same
                // record identity.
                Row r2 = table.newRow();
                int idx2 = ValueHelper.addAndStoreField(table, "rowid", 1, r2, "rowid");
                this.row.setInt("rowid", idx2);
                this.row.extras.put("editrow", r2);
                OrderItemHelper.copyProductFields(this.row, r2);
                // Carrying over the "id" extra keeps the record identity the adapter already
                // holds.
                if (this.row.getExtra("id") != null) {
                    Object oldid = this.row.getExtra("id");
                    r2.extras.put("id", oldid);
                }
                ((SaleRowAdapter2) getDataRowChangeListener()).deleteTempItem(OrderItemHelper.createSaleRecord(r2, getKhda(), this.mode));
            }
        }
        // Runs on every path, including the reset path, so listeners always hear about the commit.
        sendPtcpUpdate();
        // Restyles the row number view for the updated row.
        applyQuantityStyle(this.rowNumberView, this.row);
        return true;
    }

    /**
     * Displays the given index with an offset of 1 and does nothing when the number view is
     * absent.
     */
    @Override
    public void setRowNumber(int rowNumber) {
        if (this.rowNumberView != null) {
            ValueHelper.setTextSum(rowNumber, 1, this.rowNumberView);
        }
    }

    /**
     * Has an empty body; calling it has no effect.
     */
    public final void updateFromRowAndEnable() {
    }

    /**
     * Builds a ProductOrderItemView, connects its quantity fields to the activity's input handling
     * and installs the shared touch listener. The context must be a MainActivity, or the cast
     * fails.
     */
    public static SaleRowView6 create(Context context) {
        ProductOrderItemView itemView = new ProductOrderItemView(context, null, R.attr.list_item_upload_data);
        // Called directly so that the child views are looked up before they are used below.
        itemView.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        // Only the three quantity fields are attached to the activity's input; the price and
        // amount fields receive only the touch listener.
        activity.attachInputField(itemView.bigQuantityEdit);
        activity.attachInputField(itemView.smallQuantityEdit);
        activity.attachInputField(itemView.middleQuantityEdit);
        itemView.inputPanel = activity;
        // The same listener object serves all five fields, since it acts on whichever view it
        // receives.
        itemView.priceEdit.setOnTouchListener(itemView.touchListener);
        itemView.amountEdit.setOnTouchListener(itemView.touchListener);
        itemView.bigQuantityEdit.setOnTouchListener(itemView.touchListener);
        itemView.middleQuantityEdit.setOnTouchListener(itemView.touchListener);
        itemView.smallQuantityEdit.setOnTouchListener(itemView.touchListener);
        return itemView;
    }
}
