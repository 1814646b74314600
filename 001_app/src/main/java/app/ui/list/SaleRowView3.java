/*
 * Shows and edits one product line of a sales order, with counts in big, mid and small units, a
 * unit price and an amount, all kept in step with a data Row. bindItem or load calls
 * bindProductInfo and bindRow, which copy the Row into fields and inputs and pick a sale type
 * through setXSLX. setXSLX posts message 2 to the main-thread handler; that message looks up a
 * default or promotion price and then posts message 5, which writes the price and amount back to
 * the inputs and the Row. Quantity edits pass checkQuantities and then saveRow, which mirrors the
 * Row into an "editrow" in the sale table and reports temp records through the SaleRowAdapter2
 * listener. Price and amount edits store unitPrice as a price per small unit and set priceLevel;
 * notifyPriceChanged then posts message 10, which runs checkPriceLimits. While a Row is being
 * bound, the row field is null, so the focus-gated edit handlers and setPriceLevel leave it alone.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.Log;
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
import app.main.MainActivity;
import app.adapter.SaleRowAdapter2;
import app.sales.PriceOption;
import app.sales.Settlement;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ListDialog;
import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SaleRowView3  extends OrderItemHelper implements DelayBindRecyclerView.LazyItem
{
    /**
     * Written back to the row's "jgjb". Levels 1, 3 and 7 take part in the limit checks. Level 3
     * comes from history or promotion prices, 7 from manual price or amount edits, and 6 from sale
     * types that force a zero price.
     */
    public int priceLevel;
    public TextView rowNumberView;
    public TextView productNameView;
    /**
     * The row last given to bindItem. load binds it later when binding was deferred.
     */
    public Row currentRow;
    public TextView saleTypeView;
    public TextView priceLevelView;
    public TextView messageView;

    public LinearLayout bigUnitRow;
    public Button minusBigButton;
    public EditText bigQuantityInput;
    public Button plusBigButton;
    public TextView bigUnitNameView;
    public LinearLayout midUnitRow;
    public Button minusMidButton;
    public EditText midQuantityInput;
    public Button plusMidButton;
    public TextView midUnitNameView;
    public LinearLayout smallUnitRow;
    public Button minusSmallButton;
    public EditText smallQuantityInput;
    public Button plusSmallButton;
    public TextView smallUnitNameView;

    public EditText priceInput;
    public TextView priceUnitView;
    public EditText amountInput;
    public ImageView pictureView;
    public TextView produceDateView;
    public TextView promoView;
    public TextView errorView;

    public final String logTag = SaleRowView7.class.getSimpleName();
    /**
     * Stays -1 until bindItem or bindRow assigns a position.
     */
    public int rowIndex = -1;

    /**
     * Number of small units per mid unit, read from "zjhsbl". Zero or less means the product has
     * no usable mid unit: the mid row is hidden and the price is not shown per mid unit.
     */
    public BigDecimal midConvertRate = BigDecimal.ZERO;
    /**
     * Number of small units per big unit, read from "ProductConvertRate". Each total is big × this
     * rate + mid × midConvertRate + small.
     */
    public BigDecimal bigConvertRate = BigDecimal.ZERO;
    /**
     * When the picker lists only two units, index 1 is the small unit. bindRow follows this too:
     * it sets 1 for the small unit when there is no mid unit. So 1 counts as mid only where
     * midUnitName and midConvertRate are both set.
     */
    public int priceUnitMode = 0;  // 当前使用的哪个单位来填写单价。0：大单位；1：中单位；2：小单位

    /**
     * System price per small unit, from the price lookup in message 2 or from the row's "xtdj".
     */
    public BigDecimal defaultPrice = BigDecimal.ZERO;
    /**
     * The last saved counts. saveRow and setQuantities refresh them; the input text can run ahead
     * of them until the next save.
     */
    public BigDecimal bigQuantity = BigDecimal.ZERO;
    public BigDecimal midQuantity = BigDecimal.ZERO;
    public BigDecimal smallQuantity = BigDecimal.ZERO;
    /**
     * Price per small unit, usually at scale 8. Each amount is this times the total in small
     * units, rounded half-up to 2 places.
     */
    public BigDecimal unitPrice = BigDecimal.ZERO;
    /**
     * Read from "oldQuantity" and passed to the stock check as an int.
     */
    public BigDecimal oldQuantity = BigDecimal.ZERO;
    /**
     * Set only by setXSLX. Its price is a multiplier applied to base prices; a zero multiplier
     * makes the price forced and not editable.
     */
    public SaleType saleType = null;
    public ProductInfo product = null;
    public UUID brandId = GuidHelper.emptyGuid();
    /**
     * "2000-01-01" acts as the no-date value: bindRow shows an empty date for it.
     */
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";
    public String productName = "";
    public String productModel = "";
    /**
     * From "spsx". At 0 the stock check and price limit checks run and the price input takes only
     * unsigned decimals; any other value allows signed input.
     */
    public int priceMode = 0;

    /**
     * Handles messages on the main thread: 1 shows stock text, 2 recomputes the price for the sale
     * type, 5 pushes price and amount to the inputs and the row, 8 reapplies row data, and 10 runs
     * the price limit check.
     */
    public Handler uiHandler;
    /**
     * False while binding is deferred for a lazy list item; load sets it to true.
     */
    public boolean dataLoaded = false;
    /**
     * Kept in a field so the history list's click callback can dismiss the dialog it belongs to.
     */
    public AlertDialog priceDialog = null;
    public View.OnTouchListener touchListener;
    /**
     * From the row's "SFXSNXGJG". 1 allows price edits, 2 forbids them, and any other value falls
     * back to the session flag in getAllowModifyPrice.
     */
    public int priceScheme = 0;

    /**
     * Builds a row view and calls onFinishInflate directly, so the child views exist before they
     * are wired up. The context must be a MainActivity, because the cast fails otherwise. All five
     * numeric inputs are registered with the activity's input handling and share one touch
     * listener.
     */
    public static SaleRowView3 create(Context context){
        AddOrderItemView view = new AddOrderItemView(context, null, R.attr.list_item_upload_data);
        view.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(view.bigQuantityInput);
        activity.attachInputField(view.smallQuantityInput);
        activity.attachInputField(view.midQuantityInput);
        activity.attachInputField(view.priceInput);
        activity.attachInputField(view.amountInput);

        // Every input gets the same listener: on finger-up it restarts search mode on the input
        // panel and then moves focus to the touched field.
        view.priceInput.setOnTouchListener(view.touchListener);
        view.amountInput.setOnTouchListener(view.touchListener);
        view.bigQuantityInput.setOnTouchListener(view.touchListener);
        view.midQuantityInput.setOnTouchListener(view.touchListener);
        view.smallQuantityInput.setOnTouchListener(view.touchListener);

        // Messages, toasts and dialogs from this view use inputPanel as their parent.
        view.inputPanel = activity;

        // Starts with no image; bindRow later calls loadProductImage.
        view.pictureView.setImageBitmap(null);
        return view;
    }

    /**
     * Handles a tap on a price-scheme row. Price-edit permission is required unless mode is 1.
     * Sale type codes 1202–1208 are always refused, and 1209 is refused outside mode 1. A null or
     * read-only row is ignored. The remaining rows fall into three kinds: a "更多..." smallPrice
     * opens the history price list, a "--" bigPrice marks a scheme the customer can't use, and any
     * other row applies its own price and level.
     */
    public static void pickPriceScheme(SaleRowView3 view, Row row) {
        if (!UserSession.isDiscountAllowed() && view.mode != 1) {
            UiHelper.showMessage(view.inputPanel, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        }

        // saleType must already be set by setXSLX, or this dereference fails.
        int saleTypeCode = view.saleType.id;
        if (saleTypeCode == 1202 || saleTypeCode == 1203 || saleTypeCode == 1204
                || saleTypeCode == 1205 || saleTypeCode == 1206 || saleTypeCode == 1207
                || saleTypeCode == 1208 || (saleTypeCode == 1209 && view.mode != 1)) {
            UiHelper.showMessage(view.inputPanel, "非正常销售时，不能给产品指定单价。");
            return;
        }

        if (row == null)
            return;

        if (row.getBoolean("isReadOnly"))
            return;

        // The "more" entry opens a dialog listing past prices for this product and customer. The
        // chosen price is applied as level 3, so applyPrice uses it without the sale-type
        // multiplier.
        if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(view.inputPanel);
            final PriceOption option = new PriceOption();
            option.id = UserSession.userId;
            PriceListView v = HistoryPriceListView.create(view.inputPanel, view.getProduct(), view.getKhda(), option, 303);
            v.setOnPriceItemClickedListener(priceRow -> {
                // The dialog is dismissed before the chosen row is checked, so a null selection
                // still closes it without changing the price.
                view.priceDialog.dismiss();
                if (priceRow != null) {
                    BigDecimal price = priceRow.getDecimal(priceRow.table.getFieldIndex("dj"), -1);
                    view.applyPrice(price, 3);
                    StringBuilder sb = new StringBuilder();
                    sb.append("调用更多单价，选择历史价。 ").append(view.productName)
                            .append("，").append(view.productModel)
                            .append("，修改单价为：").append(price)
                            .append("，价格级别：");

                    // Logs the price change together with the level used.
                    ValueHelper.reportAppend(sb, 3, "修改单价");
                }
            });
            builder.setView(v);

            view.priceDialog = builder.create();
            view.priceDialog.show();
            view.priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));
        } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
            // Only levels 2 and 4 get a message; any other level on a "--" row is ignored without
            // a message.
            int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
            if (jgjb == 2) {
                UiHelper.showMessage(view.inputPanel, "客户不能使用此价格方案。");
            } else if (jgjb == 4) {
                UiHelper.showMessage(view.inputPanel, "客户不能使用此特价方案。");
            }
        } else {
            // An ordinary scheme row: its "price" is treated as a per-small-unit price and applied
            // with the row's own level.
            BigDecimal price = row.getDecimal(row.table.getFieldIndex("price"), -1);
            int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
            view.applyPrice(price, jgjb);
            StringBuilder sb = ValueHelper.newBuilder("从价格方案中选择单价。 ");
            sb.append(view.productName)
                    .append("，").append(view.productModel)
                    .append("，修改单价为：").append(price)
                    .append("，价格级别：");

            ValueHelper.reportAppend(sb, jgjb, "修改单价");
        }
    }

    /**
     * Takes a per-small-unit price and shows it in the current price unit. Big mode shows the
     * price × bigConvertRate. Mid mode shows the price × midConvertRate only when a mid unit
     * exists; any other mode shows the small-unit price. Level 3 keeps the price as given; every
     * other level multiplies it by the sale-type multiplier. For example, price 2.50,
     * bigConvertRate 12, multiplier 0.9 and level 1 in big mode show 27.00 and store unitPrice
     * 2.25.
     */
    public final void applyPrice(BigDecimal price, int jgjb) {
        // onPriceEdited and onAmountEdited return at once when their input lacks focus, so
        // clearing focus first keeps the text set below from being handled as a manual edit.
        priceInput.clearFocus();
        amountInput.clearFocus();
        if (priceUnitMode == 0) {
            if (jgjb == 3) {
                ValueHelper.setEditStripped(price.multiply(bigConvertRate).setScale(2, RoundingMode.HALF_UP), priceInput);
            } else {
                ValueHelper.setEditStripped(price.multiply(bigConvertRate).multiply(saleType.price).setScale(2, RoundingMode.HALF_UP), priceInput);
            }
        } else {
            if (midUnitName.equals("") || midConvertRate.compareTo(BigDecimal.ZERO) <= 0 || priceUnitMode != 1) {
                if (jgjb == 3) {
                    ValueHelper.setEditStripped(price.setScale(2, RoundingMode.HALF_UP), priceInput);
                } else {
                    ValueHelper.setEditStripped(price.multiply(saleType.price).setScale(2, RoundingMode.HALF_UP), priceInput);
                }
            } else {
                if (jgjb == 3) {
                    ValueHelper.setEditStripped(price.multiply(midConvertRate).setScale(2, RoundingMode.HALF_UP), priceInput);
                } else {
                    ValueHelper.setEditStripped(price.multiply(midConvertRate).multiply(saleType.price), priceInput);
                }
            }
        }

        // The stored price stays per small unit whatever unit is shown.
        if (jgjb == 3) {
            unitPrice = price.setScale(8, RoundingMode.HALF_UP);
        } else {
            unitPrice = price.multiply(saleType.price).setScale(8, RoundingMode.HALF_UP);
        }

        // The raw sum only tests whether any count is nonzero; the amount itself uses converted
        // units. For example, 2 big at rate 12 plus 3 small gives 27 units, and 2.25 × 27 = 60.75.
        double total = bigQuantity.doubleValue() + smallQuantity.doubleValue() + midQuantity.doubleValue();
        if (total > 0) {
            BigDecimal q = bigQuantity.multiply(bigConvertRate).add(smallQuantity).add(midQuantity.multiply(midConvertRate));
            BigDecimal amount = unitPrice.multiply(q).setScale(2, RoundingMode.HALF_UP);
            amountInput.setText(formatAmount(amount));
            // setEditRowValue copies the updated row into its edit row before sendPtcpUpdate runs.
            row.setDecimal("Price", unitPrice);
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            sendPtcpUpdate();
        }
        // The level is recorded before notifyPriceChanged queues the limit check that reads it.
        setPriceLevel(jgjb);
        notifyPriceChanged();
    }

    /**
     * Handles the six +/- buttons. A plus reads the current text, adds 1, validates all three
     * counts with checkQuantities, then sets the text, focuses the input and saves. A minus runs
     * only when the saved count is nonzero, drops by 1 and clamps at zero without validation. Ids
     * that match no button are ignored.
     */
    public void onQuantityButtonClick(View view) {
        // Both flags are cleared together only in the plus branches whose input is disabled during
        // editing, so only that case reaches the toast at the end.
        boolean handled = true;
        boolean plusHandled = true;
        BigDecimal dsl = ValueHelper.parseTrimmedDecimal(bigQuantityInput);
        BigDecimal mdl = ValueHelper.parseTrimmedDecimal(midQuantityInput);
        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(smallQuantityInput);
        if (view.getId() == plusBigButton.getId()) {
            // While editing, updateEditableFields disables every count input except the chosen
            // unit's, so a plus on a disabled input is refused instead of applied.
            if (bigQuantityInput.isEnabled() || !editing) {
                bigQuantityInput.clearFocus();
                dsl = ValueHelper.parseEditDecimal(bigQuantityInput);
                dsl = dsl.add(BigDecimal.ONE);
                if (checkQuantities(dsl, mdl, xsl)) {
                    bigQuantityInput.setText(formatAmount(dsl));
                    UiHelper.focusEditText(bigQuantityInput, false);
                    saveRow();
                }
                // newShopClick is called after any accepted plus press, even when checkQuantities
                // rejected the new count.
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                handled = false;
                plusHandled = false;
            }
        } else if (view.getId() == minusBigButton.getId()) {
            plusHandled = false;
            // The test uses the saved bigQuantity, not the text on screen, so an unsaved typed
            // value does not enable the minus button.
            if (bigQuantity.compareTo(BigDecimal.ZERO) != 0) {
                bigQuantityInput.clearFocus();
                dsl = ValueHelper.parseEditDecimal(bigQuantityInput);
                dsl = dsl.subtract(BigDecimal.ONE);
                // Fractional counts clamp to zero instead of going negative; for example, 0.5 − 1
                // gives 0.
                if (dsl.compareTo(BigDecimal.ZERO) < 0) {
                    dsl = BigDecimal.ZERO;
                }
                bigQuantityInput.setText(formatAmount(dsl));
                UiHelper.focusEditText(bigQuantityInput, false);
                saveRow();
            }
        } else if (view.getId() == plusMidButton.getId()) {
            if (midQuantityInput.isEnabled() || !editing) {
                midQuantityInput.clearFocus();
                mdl = ValueHelper.parseEditDecimal(midQuantityInput);
                mdl = mdl.add(BigDecimal.ONE);
                if (checkQuantities(dsl, mdl, xsl)) {
                    midQuantityInput.setText(formatAmount(mdl));
                    UiHelper.focusEditText(midQuantityInput, false);
                    saveRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                handled = false;
                plusHandled = false;
            }
        } else if (view.getId() == minusMidButton.getId()) {
            plusHandled = false;
            if (midQuantity.compareTo(BigDecimal.ZERO) != 0) {
                midQuantityInput.clearFocus();
                mdl = ValueHelper.parseEditDecimal(midQuantityInput);
                mdl = mdl.subtract(BigDecimal.ONE);
                if (mdl.compareTo(BigDecimal.ZERO) < 0) {
                    mdl = BigDecimal.ZERO;
                }
                midQuantityInput.setText(formatAmount(mdl));
                UiHelper.focusEditText(midQuantityInput, false);
                saveRow();
            }
        } else if (view.getId() == plusSmallButton.getId()) {
            if (smallQuantityInput.isEnabled() || !editing) {
                smallQuantityInput.clearFocus();
                xsl = ValueHelper.parseEditDecimal(smallQuantityInput);
                xsl = xsl.add(BigDecimal.ONE);
                if (checkQuantities(dsl, mdl, xsl)) {
                    smallQuantityInput.setText(formatAmount(xsl));
                    UiHelper.focusEditText(smallQuantityInput, false);
                    saveRow();
                }
                if (newShopClick != null) {
                    newShopClick.onArrived(view);
                }
            } else {
                handled = false;
                plusHandled = false;
            }
        } else if (view.getId() == minusSmallButton.getId()) {
            plusHandled = false;
            if (smallQuantity.compareTo(BigDecimal.ZERO) != 0) {
                smallQuantityInput.clearFocus();
                xsl = ValueHelper.parseEditDecimal(smallQuantityInput);
                xsl = xsl.subtract(BigDecimal.ONE);
                if (xsl.compareTo(BigDecimal.ZERO) < 0) {
                    xsl = BigDecimal.ZERO;
                }
                smallQuantityInput.setText(formatAmount(xsl));
                UiHelper.focusEditText(smallQuantityInput, false);
                saveRow();
            }
        } else {
            return;
        }

        // 加号按钮对应的数量框不可编辑时提示
        if (!handled && !plusHandled) {
            UiHelper.showToastRes(inputPanel, R.string.msg_ddw);
        }
    }

    /**
     * Sets up the main-thread message handler and the shared input touch listener. create needs
     * the listener before it can attach it.
     */
    public SaleRowView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        new ArrayList<>();
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // The text is built by the background stock query that bindRow starts.
                    case 1:
                        messageView.setText((String) msg.obj);
                        break;
                    // Recomputes the price for the current sale type. The lookup runs on the main
                    // thread and returns a default price and level. unitPrice is the default times
                    // the sale-type multiplier. For example, default 2.00 with multiplier 1 gives
                    // 2.00, and a promotion price of 1.80 replaces it with 1.80 at level 3.
                    case 2: {
                        refreshSaleTypeName();
                        refreshPriceEditable();
                        int saleTypeId = saleType.id;

                        HashMap<String, Object> map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
                        defaultPrice = (BigDecimal) map.get("price");
                        priceLevel = (Integer) map.get("jgjb");

                        // Unlike applyPrice, this path does not round unitPrice to 8 places.
                        unitPrice = defaultPrice.multiply(saleType.price);
                        // These sale type codes, or a zero multiplier, force a zero price at level
                        // 6. The default price is still stored as the system price.
                        if (saleTypeId == 1202 || saleTypeId == 1203 || saleTypeId == 1204
                                || saleTypeId == 1205 || saleTypeId == 1206 || saleTypeId == 1207
                                || saleTypeId == 1208
                                || saleTypeId == 1209
                                || saleType.price.compareTo(BigDecimal.ZERO) == 0) {
                            unitPrice = BigDecimal.ZERO;
                            priceLevel = 6;
                            setXTDJ(defaultPrice);
                        } else {
                            setXTDJ(defaultPrice);
                            BigDecimal promoPrice = BigDecimal.ZERO;
                            // Promotions are looked up only when the session allows both price
                            // edits and discounts. Only the first promotion row is used, and only
                            // when its "dj" is nonzero.
                            boolean bl = (UserSession.isPriceEditable
                                    && UserSession.isDiscountAllowed());
                            if (bl) {
                                Table tPromos = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                                if (tPromos != null) {
                                    if (tPromos.getRowCount() > 0) {
                                        Row promo = tPromos.getRow(0);
                                        promoPrice = promo.getDecimal(promo.table.getFieldIndex("dj"), -1);
                                    }
                                }
                            }
                            if (promoPrice.compareTo(BigDecimal.ZERO) != 0) {
                                unitPrice = promoPrice.multiply(saleType.price);
                                priceLevel = 3;
                            }
                        }

                        // Display and row updates run in message 5 after this message has
                        // finished.
                        uiHandler.sendEmptyMessage(5);

                        // The edit row is saved only when the line holds a positive quantity, so
                        // an empty line does not get an edit row created here.
                        if (bigQuantity.multiply(bigConvertRate).add(smallQuantity).add(midQuantity.multiply(midConvertRate)).compareTo(BigDecimal.ZERO) > 0) {
                            saveEditRow();
                        }

                        break;
                    }
                    // Shows unitPrice in the current price unit, recomputes the amount from the
                    // saved counts, and writes both straight into the row's "price" and "amount"
                    // values.
                    case 5: {
                        priceInput.clearFocus();
                        priceInput.setText(calcAmountText(unitPrice, priceUnitMode, bigConvertRate, midConvertRate));
                        setPriceLevel(priceLevel);
                        BigDecimal amount = unitPrice.multiply(bigQuantity.multiply(bigConvertRate)
                                .add(smallQuantity).add(midQuantity.multiply(midConvertRate))).setScale(2, RoundingMode.HALF_UP);
                        amountInput.setText(formatAmount(amount));
                        // row is null while bindRow is running; in that case only the inputs are
                        // updated.
                        if (row != null) {
                            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
                            row.values[row.table.getFieldIndex("amount")] = amount.toPlainString();
                        }
                        setEditRowValue(row);
                        sendPtcpUpdate();
                        break;
                    }
                    case 8:
                        // Reapplies the current row's stored values; see applyRowData.
                        applyRowData(SaleRowView3.this);
                        break;
                    case 10:
                        checkPriceLimits(SaleRowView3.this);
                        break;
                    default:
                        break;
                }
            }
        };

        // On finger-up it leaves and re-enters search mode on the input panel, then focuses the
        // touched field and consumes the event; any other action is not consumed.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_UP:
                        inputPanel.exitSearchMode();
                        inputPanel.enterSearchMode();
                        v.requestFocus();
                        return true;

                }

                return false;
            }
        };
    }

    /**
     * Checks the row's saved "Price" against minimum and maximum prices, but only for levels 1, 3
     * and 7. In mode 1 with priceMode 0 it uses the "clzdsj"/"clzgsj" limits. In modes 0 and 3 it
     * uses "zdsj"/"zgsj", and only when price edits are allowed and priceMode is 0. The first
     * limit broken shows a warning and returns; otherwise any error is hidden. For example, a
     * minimum of 5.00 and a price of 4.80 at level 7 warns with 5.00.
     */
    public static void checkPriceLimits(SaleRowView3 row) {
        if (row.row == null)
            return;

        BigDecimal price = row.row.getDecimal(row.row.table.getFieldIndex("Price"), -1);
        if (row.mode == 1 && row.priceMode == 0) {
            BigDecimal maxClPrice = row.row.getDecimal(row.row.table.getFieldIndex("clzgsj"), -1);
            BigDecimal minClPrice = row.row.getDecimal(row.row.table.getFieldIndex("clzdsj"), -1);
            if (price.compareTo(minClPrice) < 0) {
                if (row.priceLevel == 1
                        || row.priceLevel == 3
                        || row.priceLevel == 7) {

                    row.showPriceWarning(minClPrice, 0);
                    return;

                }
            }
            // A maximum of zero or less means no maximum; the minimum has no such guard.
            if (maxClPrice.doubleValue() > 0) {
                if (price.compareTo(maxClPrice) > 0) {
                    if (row.priceLevel == 1
                            || row.priceLevel == 3
                            || row.priceLevel == 7) {

                        row.showPriceWarning(maxClPrice, 1);
                        return;
                    }
                }
            }
        }

        if (row.mode == 0 || row.mode == 3) {
            if (row.getAllowModifyPrice()) {
                if (row.priceMode == 0) {
                    BigDecimal minPrice = row.row.getDecimal(row.row.table.getFieldIndex("zdsj"), -1);
                    BigDecimal maxPrice = row.row.getDecimal(row.row.table.getFieldIndex("zgsj"), -1);

                    if (price.compareTo(minPrice) < 0) {

                        if (row.priceLevel == 1
                                || row.priceLevel == 3
                                || row.priceLevel == 7) {
                            row.showPriceWarning(minPrice, 0);
                            return;
                        }
                    }

                    if (maxPrice.doubleValue() > 0) {
                        if (price.compareTo(maxPrice) > 0) {
                            if (row.priceLevel == 1
                                    || row.priceLevel == 3
                                    || row.priceLevel == 7) {
                                row.showPriceWarning(maxPrice, 1);
                                return;
                            }
                        }
                    }


                }
            }
        }

        row.hideError();
    }

    /**
     * Builds a warning from a per-small-unit limit, shown in the current price unit. In big mode
     * the limit is multiplied by bigConvertRate (for example 2.00 × 12 = 24). Mid mode with a mid
     * rate multiplies by midConvertRate; otherwise the small-unit value is shown. The parameter
     * mode selects below-minimum (0) or above-maximum (anything else), while this.mode is the
     * field.
     */
    public void showPriceWarning(BigDecimal dj, final int mode) {
        StringBuilder sb = new StringBuilder();
        String unitName;
        if (priceUnitMode == 1) {
            if (midConvertRate.compareTo(BigDecimal.ZERO) > 0) {
                ValueHelper.appendScaledProduct(dj, midConvertRate, 2, 4, sb);
                sb.append("/");
                unitName = midUnitName;
            } else {
                ValueHelper.appendWithSeparator(dj, sb, "/");
                unitName = smallUnitName;
            }
        } else if (priceUnitMode == 2) {
            ValueHelper.appendWithSeparator(dj, sb, "/");
            unitName = smallUnitName;
        } else {
            ValueHelper.appendScaledProduct(dj, bigConvertRate, 2, 4, sb);
            sb.append("/");
            unitName = bigUnitName;
        }
        String text = sb.append(unitName).toString();
        if (mode == 0) {
            // With the matching session permission and outside mode 1, the text is only a notice;
            // otherwise it asks the user to change the price.
            if (UserSession.isSaleAllowed() && this.mode != 1) {
                text = new StringBuilder().append("提示！产品最低售价(").append(text).append(")").toString();
            } else {
                text = new StringBuilder().append("低于最低价(").append(text).append(")，请调整").toString();
            }
        } else {
            if (UserSession.isMonthlyCollectionAllowed() && this.mode != 1) {
                text = new StringBuilder().append("提示！产品最高售价(").append(text).append(")").toString();
            } else {
                text = new StringBuilder().append("高于最高价(").append(text).append(")，请调整").toString();
            }
        }

        showError(text);
    }

    /**
     * Scheme 1 always allows price edits and 2 never does; any other value uses the session's
     * isPrintEnabled flag.
     */
    private boolean getAllowModifyPrice() {
        switch (priceScheme) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return UserSession.isPrintEnabled;
        }
    }

    /**
     * Reloads counts, sale type, price, level and amount from view.row, which must not be null.
     * view.row is cleared during the updates, so setPriceLevel and setXSLX do not write back into
     * it and the focus-gated handlers do nothing. It is restored at the end.
     */
    public static void applyRowData(SaleRowView3 view) {
        Row row = view.row;
        view.row = null;

        view.setQuantities(row);

        int xslx = row.getInt(row.table.getFieldIndex("saleType"));
        // Drops a queued message 5, so an earlier queued price display can't overwrite the price
        // loaded here.
        view.uiHandler.removeMessages(5);
        if (xslx != view.saleType.id) {
            // setXSLX queues message 2, which later recomputes the price from the lookup and the
            // new multiplier.
            view.setXSLX(xslx);
        }

        BigDecimal unitPrice = row.getDecimal(row.table.getFieldIndex("price"), -1);
        int newJgjb = row.getInt(row.table.getFieldIndex("jgjb"));
        view.priceLevel = newJgjb;
        // Levels 1, 3 and 7 are subject to limits, so a check is queued for them.
        if (newJgjb == 1
                || newJgjb == 3
                || newJgjb == 7) {
            view.postLoadPrice();
        }

        view.priceInput.setText(view.calcAmountText(unitPrice, view.priceUnitMode, view.bigConvertRate, view.midConvertRate));
        view.unitPrice = unitPrice.setScale(8, RoundingMode.HALF_UP);


        view.setPriceLevel(view.priceLevel);
        view.setXTDJ(view.unitPrice);

        view.refreshSaleTypeName();
        // The amount is taken as stored and only rounded, not recomputed from price × quantity.
        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP);
        view.amountInput.setText(view.formatAmount(amount));

        view.row = row;
    }

    /**
     * Saves the typed counts. It returns false only when no sale types exist, and true otherwise.
     * The total in small units comes from sumDecimalProduct over the three counts and their rates,
     * and the amount is unitPrice × total, rounded to 2 places. The row is then mirrored into the
     * sale table. An existing edit row is updated or removed. A locked view with no edit row
     * creates one. An unlocked view adds a new line unless the table is at its row limit.
     */
    public final boolean saveRow() {
        if (!checkSaleTypeSet()) {
            return false;
        }

        BigDecimal dsl = ValueHelper.parseTrimmedDecimal(bigQuantityInput);
        BigDecimal mdl = ValueHelper.parseTrimmedDecimal(midQuantityInput);
        BigDecimal xsl = ValueHelper.parseTrimmedDecimal(smallQuantityInput);
        BigDecimal x = dsl.multiply(bigConvertRate);
        BigDecimal q = ValueHelper.sumDecimalProduct(mdl, midConvertRate, x, xsl);
        BigDecimal dWJE = unitPrice.multiply(q).setScale(2, RoundingMode.HALF_UP);

        bigQuantity = dsl;
        midQuantity = mdl;
        smallQuantity = xsl;

        BigDecimal price = unitPrice;
        // The price value is rewritten only when it differs from unitPrice.
        if (ValueHelper.compareFieldTo(row.table, "price", row, -1, price) != 0) {
            row.values[row.table.getFieldIndex("price")] = unitPrice.toPlainString();
        }
        amountInput.setText(formatAmount(dWJE));

        row.setDecimal("quantity", q);
        row.setDouble("Amount", dWJE.doubleValue());
        row.setDecimal("DSL", bigQuantity);
        row.setDecimal("ZSL", midQuantity);
        row.setDecimal("XSL", smallQuantity);
        // Stores the unit type chosen by getSaleUnitType: 0 none, 1 big, 2 mid, 3 small.
        row.setInt("XSDWLX", rowNumber);

        Table t = getSaleTable();
        if (t != null) {
            if (row.getExtra("editrow") != null) {
                Row r = (Row) row.getExtra("editrow");
                copyProductFields(row, r);
                // A quantity of zero or less removes the line. The rowid is reset to "0", the edit
                // row leaves the table, the link is cleared, and its temp record is deleted.
                if (row.getInt(row.table.getFieldIndex("quantity")) <= 0) {
                    row.values[row.table.getFieldIndex("rowid")] = "0";
                    t.rows.remove(r);
                    row.extras.put("editrow", null);
                    OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                    Settlement record = createSaleRecord(r, getKhda(), mode);
                    ((SaleRowAdapter2) listener).deleteTempRecord(record);
                } else {
                    OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                    Settlement record = createSaleRecord(r, getKhda(), mode);
                    ((SaleRowAdapter2) listener).deleteTempItem(record);
                }

                // When the view is locked, the product operator also receives the updated row.
                if (locked) {
                    getProductOperator().applyFirst(row);
                }
            } else if (locked) {
                // A locked view with no edit row gets a new one with a rowid from
                // addAndStoreField, linked both ways through the extras.
                Row r = t.newRow();
                int rowid = ValueHelper.addAndStoreField(t, "rowid", 1, r, "rowid");
                row.setInt("rowid", rowid);
                row.extras.put("editrow", r);
                copyProductFields(row, r);
                if (row.getExtra("id") != null)
                    r.extras.put("id", row.getExtra("id"));
                getProductOperator().applyFirst(row);

                OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                Settlement record = createSaleRecord(r, getKhda(), mode);
                ((SaleRowAdapter2) listener).deleteTempItem(record);

            } else {
                Table saleTable = getSaleTable();
                if (saleTable != null) {
                    int BIL_ROW_LIMIT = AppConfig.getRowLimit();
                    // At the limit the line is reset instead of added. row is cleared first so the
                    // cleared inputs are ignored by the edit handlers. initNewRow restores
                    // defaults, the inputs are emptied and re-enabled, and bindRow rebinds the
                    // reset row.
                    if (saleTable.getRowCount() >= BIL_ROW_LIMIT) {
                        ValueHelper.toastConcat("单据明细最大允许", BIL_ROW_LIMIT, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");

                        Row tempRow = row;
                        row = null;
                        initNewRow(tempRow);
                        amountInput.setText("");
                        priceInput.setText("");

                        bigQuantityInput.setText("");
                        smallQuantityInput.setText("");
                        midQuantityInput.setText("");

                        bigQuantityInput.clearFocus();
                        midQuantityInput.clearFocus();
                        smallQuantityInput.clearFocus();
                        bigQuantityInput.setEnabled(true);
                        smallQuantityInput.setEnabled(true);
                        midQuantityInput.setEnabled(true);
                        row = tempRow;
                        bindRow(tempRow, rowIndex);
                    } else {
                        Row r = saleTable.newRow();
                        r.extras.put("type", mode);
                        // The new rowid is one more than getMaxLength returns for "rowid"; for
                        // example, 7 gives 8. Both the sale row and the list row carry it.
                        int nextRowId = saleTable.getMaxLength("rowid") + 1;
                        r.setInt("rowid", nextRowId);
                        row.setInt("rowid", nextRowId);
                        row.extras.put("editrow", r);
                        copyProductFields(row, r);
                        saleTable.addRow(r);
                        // Each added line gets a fresh GUID id, used when its temp record is saved
                        // just after.
                        r.extras.put("id", GuidHelper.generateGuidNow());

                        OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
                        Settlement record = createSaleRecord(r, getKhda(), mode);
                        ((SaleRowAdapter2) listener).saveTempItem(record);
                    }
                }
            }
        }

        // Runs on every path that gets past the sale-type check, including the row-limit reset.
        sendPtcpUpdate();

        applyQuantityStyle(rowNumberView, row);
        return true;
    }

    /**
     * Resets a row to a blank line. Sale type 1201 is set, counts, total, amount and unit type are
     * cleared, RowId becomes "0" and oldid an empty GUID. Level, price and system price come from
     * getJgMap.
     */
    public final void initNewRow(Row r) {
        Map<String, Object> jgMap = getJgMap();
        int jgjb = (Integer) jgMap.get("jgjb");
        BigDecimal price = (BigDecimal) jgMap.get("price");
        r.setInt("saleType", 1201);
        r.values[r.table.getFieldIndex("DSL")] = "";
        r.values[r.table.getFieldIndex("ZSL")] = "";
        r.values[r.table.getFieldIndex("XSL")] = "";
        r.values[r.table.getFieldIndex("RowId")] = "0";
        r.values[r.table.getFieldIndex("quantity")] = "";
        r.values[r.table.getFieldIndex("Amount")] = "";
        r.values[r.table.getFieldIndex("XSDWLX")] = "";
        r.values[r.table.getFieldIndex("oldid")] = GuidHelper.emptyGuid().toString();
        r.setInt("jgjb", jgjb);
        r.setDecimal("price", price);
        r.setDecimal("xtdj", price);
    }

    /**
     * Runs only when a row is bound and the amount input has focus, so only user typing counts.
     * With nonzero counts it derives a per-small-unit price = amount / total small units at scale
     * 8, level 7. For example, 60.00 for 2 big at rate 12 gives 2.50000000. It then updates the
     * display, the row, the edit row and the limit check.
     */
    public void onAmountEdited() {
        if (row == null)
            return;

        if (!amountInput.hasFocus())
            return;

        double sum = bigQuantity.doubleValue() + smallQuantity.doubleValue() + midQuantity.doubleValue();
        if (sum > 0) {
            BigDecimal amount = ValueHelper.parseEditScaled(amountInput, 2, 4);
            BigDecimal about = bigQuantity.multiply(bigConvertRate).add(midQuantity.multiply(midConvertRate)).add(smallQuantity);
            BigDecimal price = amount.divide(about, 8, RoundingMode.HALF_UP);
            priceLevel = 7;
            StringBuilder sb = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            sb.append(productName)
                    .append("，").append(productModel)
                    .append("，修改单价为：").append(price)
                    .append("，价格级别：");
            ValueHelper.reportAppend(sb, priceLevel, "修改单价");
            unitPrice = price;
            // priceInput lacks focus while the amount is being typed, so this text change is
            // ignored by onPriceEdited.
            priceInput.setText(calcAmountText(price, priceUnitMode, bigConvertRate, midConvertRate));
            row.setDecimal("Amount", amount);
            row.setDecimal("price", unitPrice);
            setPriceLevel(priceLevel);
            setEditRowValue(row);
            sendPtcpUpdate();
            notifyPriceChanged();
            saveEditRow();
        }
    }

    /**
     * Cancels background tasks with the id "priceValueChange", interrupting them if running, and
     * then queues the limit check.
     */
    public final void notifyPriceChanged() {
        BackgroundExecutor.cancelAll("priceValueChange", true);

        postLoadPrice();
    }

    /**
     * Runs only for user typing in the focused price input. It turns the typed price into a
     * per-small-unit price. Big mode divides by bigConvertRate; mid mode with a valid mid unit
     * divides by midConvertRate; otherwise the price is used as typed. For example, 30 per big
     * unit at rate 12 gives 2.50000000.
     */
    public void onPriceEdited() {
        if (row == null)
            return;

        if (!priceInput.hasFocus())
            return;

        BigDecimal price = ValueHelper.parseEditDecimal(priceInput);
        if (priceUnitMode == 0) {
            price = price.divide(bigConvertRate, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midConvertRate.compareTo(BigDecimal.ZERO) > 0 && priceUnitMode == 1) {
            price = price.divide(midConvertRate, 8, RoundingMode.HALF_UP);
        }

        priceLevel = 7;
        unitPrice = price;
        row.setDecimal("Price", price);

        setPriceLevel(priceLevel);
        StringBuilder sb = ValueHelper.newBuilder("手动修改单价。 ");
        sb.append(productName)
                .append("，").append(productModel)
                .append("，修改单价为：").append(price)
                .append("，价格级别：");
        ValueHelper.reportAppend(sb, priceLevel, "修改单价");

        double sum = bigQuantity.doubleValue() + smallQuantity.doubleValue() + midQuantity.doubleValue();
        // With nonzero counts the amount is recomputed and the edit row saved; with none, only the
        // price and level change.
        if (sum > 0) {
            BigDecimal y = bigQuantity.multiply(bigConvertRate).add(smallQuantity).add(midQuantity.multiply(midConvertRate));
            BigDecimal amount = unitPrice.multiply(y).setScale(2, RoundingMode.HALF_UP);
            amountInput.setText(formatAmount(amount));
            row.setDecimal("Amount", amount);
            setEditRowValue(row);
            sendPtcpUpdate();
            saveEditRow();
        }

        notifyPriceChanged();
    }

    /**
     * Runs when the big count changes. When the change comes from typing, all three counts are
     * validated first. On failure focus is cleared before the last saved count is restored, so the
     * restore is not taken as typing, and the handler stops. It then recomputes the unit type and
     * which inputs are enabled, and saves only when the input still has focus.
     */
    public void onBigQuantityChanged() {
        if (row == null)
            return;

        if (bigQuantityInput.hasFocus()) {
            if (!validateInputs()) {
                bigQuantityInput.clearFocus();
                bigQuantityInput.setText(formatAmount(bigQuantity));
                return;
            }
        }

        rowNumber = getSaleUnitType();
        updateEditableFields();
        if (bigQuantityInput.hasFocus()) {
            saveRow();
        }
    }

    /**
     * Same flow as onBigQuantityChanged, for the mid count.
     */
    public void onMidQuantityChanged() {
        if (row == null)
            return;

        if (midQuantityInput.hasFocus()) {
            if (!validateInputs()) {
                midQuantityInput.clearFocus();
                midQuantityInput.setText(formatAmount(midQuantity));
                return;
            }
        }

        rowNumber = getSaleUnitType();
        updateEditableFields();
        if (midQuantityInput.hasFocus()) {
            saveRow();
        }
    }

    /**
     * Parses all three inputs and applies the same checks as the plus buttons.
     */
    public boolean validateInputs() {
        BigDecimal dsl = ValueHelper.parseEditDecimal(bigQuantityInput);
        BigDecimal mdl = ValueHelper.parseEditDecimal(midQuantityInput);
        BigDecimal xsl = ConvertUtils.toBigDecimalOrZero(smallQuantityInput.getText().toString());
        return checkQuantities(dsl, mdl, xsl);
    }

    /**
     * While editing, the first input with a positive count sets the unit type: big 1, mid 2, small
     * 3, none 0. Outside editing it is always 0, so every input stays enabled. For example, big 0
     * and mid 2 give 2, and only the mid input stays editable.
     */
    private int getSaleUnitType() {
        int rowNumber = 0;
        if (editing) {
            if (ValueHelper.parseEditDouble(bigQuantityInput) > 0) {
                rowNumber = 1;
            } else if (ValueHelper.parseEditDouble(midQuantityInput) > 0) {
                rowNumber = 2;
            } else if (ValueHelper.parseEditIntValue(smallQuantityInput) > 0) {
                rowNumber = 3;
            }
        }
        return rowNumber;
    }

    /**
     * Same flow as onBigQuantityChanged, for the small count.
     */
    public void onSmallQuantityChanged() {
        if (row == null)
            return;

        if (smallQuantityInput.hasFocus()) {
            if (!validateInputs()) {
                smallQuantityInput.clearFocus();
                smallQuantityInput.setText(formatAmount(smallQuantity));
                return;
            }
        }

        rowNumber = getSaleUnitType();
        updateEditableFields();
        if (smallQuantityInput.hasFocus()) {
            saveRow();
        }
    }

    /**
     * Needs a bound row. It creates and links an edit row when none exists yet, copying product
     * fields and the id. It then passes the edit row's record to the adapter's deleteTempItem, and
     * also to the product operator when the view is locked.
     */
    public final void saveEditRow() {
        Row editRow = (Row) row.getExtra("editrow");
        if (editRow == null) {
            Table saleTable = getSaleTable();
            editRow = saleTable.newRow();
            row.extras.put("editrow", editRow);
            copyProductFields(row, editRow);
            if (row.getExtra("id") != null)
                editRow.extras.put("id", row.getExtra("id"));
        }

        OrderDetailTempDao.OrderDetailTempMarker listener = getDataRowChangeListener();
        Settlement record = createSaleRecord(editRow, getKhda(), mode);
        ((SaleRowAdapter2) listener).deleteTempItem(record);

        if (locked) {
            getProductOperator().applyFirst(row);
        }
    }

    /**
     * The picked row's "id" becomes the new sale type; setXSLX then recomputes the price.
     */
    public void onSaleTypeChanged(Row row) {
        setXSLX(row.getInt(row.table.getFieldIndex("id")));
    }

    /**
     * Fails at once, after a message dialog, when no sale types exist. Any count above
     * Integer.MAX_VALUE is refused as too large. With priceMode 0 the stock check gets the total
     * in small units as an int plus the old quantity. A zero unit price under a nonzero sale-type
     * multiplier is refused. Each refusal shows a toast and returns false.
     */
    public boolean checkQuantities(BigDecimal dsl, BigDecimal midQuantity,
                                          BigDecimal smallQuantity) {
        if (!checkSaleTypeSet()) {
            return false;
        }

        String message;

        if (dsl.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && midQuantity.compareTo(BigDecimal.valueOf(2147483647L)) <= 0
                && smallQuantity.compareTo(BigDecimal.valueOf(2147483647L)) <= 0) {
            if (priceMode == 0) {
                BigDecimal x = dsl.multiply(this.bigConvertRate);
                int q = ValueHelper.sumDecimalsToInt(midQuantity, this.midConvertRate, x, smallQuantity);
                if (!checkDateDefault(tempId, getProduct().getDisplayId(), DateUtils.parseDate(this.produceDate), q, oldQuantity.intValue())
                        && priceMode == 0) {
                    message = "库存不足！";
                    UiHelper.showToast(message);
                    return false;
                }
            }

            if (this.unitPrice.compareTo(BigDecimal.ZERO) == 0
                    && saleType.price.compareTo(BigDecimal.ZERO) != 0) {
                message = "该产品的单价为0，不允许正常销售!";
            } else if (dsl.compareTo(BigDecimal.ZERO) <= 0
                    || !(NumberUtils.toDouble(dsl.multiply(this.bigConvertRate)) > 0)) {
                if (midQuantity.compareTo(BigDecimal.ZERO) <= 0) {
                    return true;
                }
                if (midConvertRate.compareTo(BigDecimal.ZERO) == 0) {
                    message = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                } else {
                    if (!(NumberUtils.toDouble(midQuantity.multiply(midConvertRate)) > 0)) {
                        return true;
                    }
                    message = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                }
            } else {
                message = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
            }
        } else {
            message = "输入的数量过大，请重新输入！";
        }

        UiHelper.showToast(message);
        return false;
    }

    /**
     * Static entry point to the private setPriceLevel.
     */
    public static void applyPriceLevel(SaleRowView3 v, int priceLevel) {
        v.setPriceLevel(priceLevel);
    }

    /**
     * Levels below 1 are stored as 1; for example, 0 becomes 1. The label comes from AppConfig for
     * that level and is set only when it changes. The row's "jgjb" and edit row are updated only
     * when they differ.
     */
    private void setPriceLevel(int priceLevel) {
        if (priceLevel < 1)
            priceLevel = 1;
        this.priceLevel = priceLevel;
        String name = AppConfig.getPrinterName(priceLevel);
        if (!name.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(name);
        }

        if (row != null) {
            if (row.getInt(row.table.getFieldIndex("jgjb")) != priceLevel) {
                row.setInt("jgjb", priceLevel);
                setEditRowValue(row);
            }
        }
    }

    /**
     * Price and amount are enabled together, because either one can derive the other.
     */
    private void setDJEnable(boolean allowModify) {
        priceInput.setEnabled(allowModify);
        amountInput.setEnabled(allowModify);
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Runs the bind that bindItem put off for lazy items.
     */
    @Override
    public void load() {
        bindRow(currentRow, rowIndex);
        dataLoaded = true;
    }

    @Override
    public boolean isLoaded() {
        return dataLoaded;
    }

    /**
     * 取单价级别指定的 Map
     */
    private Map<String, Object> getJgMap() {
        // Uses the product's getPpid, not the row's brandId, unlike the lookup in message 2.
        return SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
    }

    /**
     * Records the position and row, and stores the index in the row's extras. Product info is
     * always bound; the full bindRow runs now only when lazy is false, otherwise load runs it
     * later.
     */
    @Override
    public void bindItem(int index, Row row, boolean lazy) {
        rowIndex = index;
        currentRow = row;
        row.extras.put("RowIndex", index);
        bindProductInfo();
        if (!lazy) {
            bindRow(this.currentRow, rowIndex);
            dataLoaded = true;
        } else {
            dataLoaded = false;
        }
    }

    /**
     * Builds the product title from deliveryType. 2201 shows the plain name, 2202 adds "(主)" and
     * 2203 adds "(子)"; any other type leaves the name out. The model part, from the end of the
     * name to the end of the text, is drawn smaller and in a separate colour. Title colour changes
     * only for those three types.
     */
    public final void bindProductInfo() {
        setProduct(new ProductInfo(currentRow.getUuid(currentRow.table.getFieldIndex("productId"))));
        this.productName = currentRow.getString(currentRow.table.getFieldIndex("productName"));
        this.productModel = currentRow.getString(currentRow.table.getFieldIndex("ProductModel"));
        // The number comes from the row's position in its table, not from the adapter index.
        setRowNumber(currentRow.table.indexOfRow(currentRow));

        this.promoView.setVisibility(currentRow.getBoolean("lsxs") ? View.VISIBLE : View.GONE);

        String temp = "";

        if (getProduct().deliveryType == 2201) {
            temp = this.getProduct().productName;
        }
        if (this.getProduct().deliveryType == 2202) {
            temp = this.getProduct().productName + "(主)";
        }
        if (this.getProduct().deliveryType == 2203) {
            temp = this.getProduct().productName + "(子)";
        }

        String text = new StringBuilder().append(temp).append(" ").append(productModel).toString();
        SpannableString sp = new SpannableString(text);
        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), temp.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new RelativeSizeSpan(0.8f), temp.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(sp);

        if (this.getProduct().deliveryType == 2201) {
            productNameView.setTextColor(getResources().getColor(R.color.text_color));
        } else if (this.getProduct().deliveryType == 2202) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));
        } else if (this.getProduct().deliveryType == 2203) {
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));
        }

        hideError();
    }

    @Override
    public void setRowNumber(int index) {
        if (rowNumberView != null) {
            ValueHelper.setTextSum(index, 1, rowNumberView);
        }
    }

    /**
     * Copies one Row into the view. row is cleared first, so the setText calls below are ignored
     * by the focus-gated handlers and setPriceLevel does not write back. Unit names, conversion
     * rates, default sale unit, unit type, price mode, old quantity and price are read in turn.
     * The row is reattached after the counts are set.
     */
    public final void bindRow(Row row, int rowIndex) {
        this.row = null;

        this.brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        this.produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));

        this.bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        this.midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        this.smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));

        BigDecimal zxz = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        this.midConvertRate = zxz;
        BigDecimal dxz = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        this.bigConvertRate = dxz;
        this.viewType = row.getInt(row.table.getFieldIndex("mrxsdw"));

        this.rowNumber = row.getInt(row.table.getFieldIndex("xsdwlx"));

        priceMode = row.getInt(row.table.getFieldIndex("spsx"));
        oldQuantity = row.getDecimal(row.table.getFieldIndex("oldQuantity"), -1);
        if (priceMode == 0) {
            priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else {
            priceInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
        unitPrice = row.getDecimal(row.table.getFieldIndex("Price"), -1);

        // The no-date value shows an empty label. Text is set only when it changes.
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateView.getText().equals("")) produceDateView.setText("");
        } else {
            if (!produceDateView.getText().equals(produceDate)) produceDateView.setText(produceDate);
        }

        String ddw = bigUnitName;
        String mdw = midUnitName;
        String xdw = smallUnitName;
        bigUnitNameView.setText(ddw);
        midUnitNameView.setText(mdw);
        smallUnitNameView.setText(xdw);

        // When the big and small unit names match, the big row is hidden but keeps its space.
        if (!ddw.equals(xdw)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }

        if (midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !mdw.equals("")) {
            midUnitRow.setVisibility(View.VISIBLE);
        } else {
            midUnitRow.setVisibility(View.GONE);
        }

        // viewType 2, or 1 when big-unit pricing is configured, prices per big unit (0). viewType
        // 3 with a valid mid unit prices per mid unit (1). Otherwise the small unit is used, as 2
        // when a mid unit exists and as 1 when it doesn't, matching the picker's list index.
        if ((viewType == 1 && AppConfig.isBigPriceSales()) || viewType == 2) {
            ValueHelper.setViewConcat("元/", ddw, priceUnitView);
            priceUnitMode = 0;
        } else {
            if (viewType == 3 && midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(mdw)) {
                ValueHelper.setViewConcat("元/", mdw, priceUnitView);
                priceUnitMode = 1;
            } else {
                ValueHelper.setViewConcat("元/", xdw, priceUnitView);
                if (midConvertRate.compareTo(BigDecimal.ZERO) > 0 && !mdw.equals("")) {
                    priceUnitMode = 2;
                } else {
                    priceUnitMode = 1;
                }
            }
        }

        setQuantities(row);

        // rowid 0 marks a line not yet in the sale table; its produce date is copied into
        // "dyyscrq".
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0) {
            Object value = row.getValue(row.table.getFieldIndex("producedate"));
            row.setValue(row.table.getFieldIndex("dyyscrq"), value);
        }

        this.row = row;
        this.rowIndex = rowIndex;
        applyQuantityStyle(rowNumberView, row);
        // An unlocked line with no edit row takes the configured default sale type, and the price
        // is recomputed by message 2. Otherwise the stored sale type is kept, the queued recompute
        // is cancelled, and the stored system price and level are shown through message 5.
        if (!this.locked && row.getExtra("editrow") == null) {
            setXSLX(AppConfig.getCopyCount());
        } else {
            setXSLX(row.getInt(row.table.getFieldIndex("saleType")));
            uiHandler.removeMessages(2);
            refreshSaleTypeName();
            defaultPrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel = row.getInt(row.table.getFieldIndex("jgjb"));
            if (priceLevel == 1
                    || priceLevel == 3
                    || priceLevel == 7) {
                postLoadPrice();
            }

            refreshPriceEditable();
            uiHandler.sendEmptyMessage(5);
        }

        // Values are read on the main thread before the background task. The stock text is built
        // on the single-thread executor and sent back as message 1.
        UUID productId = this.getProduct().getDisplayId();
        Date proceTime = DateUtils.parseDate(produceDate);
        BigDecimal conversionRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String ddw2 = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String zjldw = row.getString(row.table.getFieldIndex("zjldw"));
        String xdw2 = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
        CurrentApplication.singleThreadExecutor.execute(() -> {
            String message = SalesRepository.formatStockText(tempId, productId, proceTime,
                    conversionRate, ddw2, zjldw, xdw2, zjhsbl);
            uiHandler.sendMessage(uiHandler.obtainMessage(1, message));
        });

        loadProductImage(row, pictureView);
    }

    /**
     * Loads the three saved counts from the row into fields and inputs, then refreshes which
     * inputs are enabled.
     */
    public final void setQuantities(Row row) {
        bigQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        midQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        smallQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        bigQuantityInput.setText(formatAmount(bigQuantity));
        midQuantityInput.setText(formatAmount(midQuantity));
        smallQuantityInput.setText(formatAmount(smallQuantity));

        updateEditableFields();
    }

    /**
     * Unit type 0 enables every count input; 1, 2 or 3 leaves only that unit's input editable.
     */
    public final void updateEditableFields() {
        bigQuantityInput.setEnabled(rowNumber == 1 || rowNumber == 0);
        midQuantityInput.setEnabled(rowNumber == 2 || rowNumber == 0);
        smallQuantityInput.setEnabled(rowNumber == 3 || rowNumber == 0);
    }

    /**
     * The limit check is queued on the main thread, so it runs after the current work and reads
     * the updated price.
     */
    public void postLoadPrice() {
        uiHandler.sendEmptyMessage(10);
        Log.d(logTag, "loadPriceChagne: ");
    }

    /**
     * With no sale types, a placeholder type with id 0 and a zero multiplier is used. The warning
     * is shown unless another alert is up, and no recompute is queued. An unknown id falls back to
     * the first sale type and takes its id. The result is written to the row's "saleType" when it
     * differs.
     */
    private void setXSLX(int xslx) {
        BigDecimal price;
        String name;
        if (getXSLX().getRowCount() < 1) {
            saleType = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(inputPanel, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }

        ArrayList<Row> byID = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(xslx));
        if (byID.size() > 0) {
            price = byID.get(0).getDecimal(byID.get(0).table.getFieldIndex("jgb"), -1);
            name = byID.get(0).getString(byID.get(0).table.getFieldIndex("mc"));
        } else {
            Row row = getXSLX().getRow(0);
            xslx = row.getInt(row.table.getFieldIndex("id"));
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            name = row.getString(row.table.getFieldIndex("mc"));
        }

        saleType = new SaleType(xslx, name, price);
        if (row != null) {
            if (row.getInt(row.table.getFieldIndex("saleType")) != xslx) {
                row.setInt("saleType", xslx);
            }
        }

        // Removing before sending folds repeated calls into a single queued recompute.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    public final boolean checkSaleTypeSet() {
        if (getXSLX().getRowCount() <= 0) {
            UiHelper.showMessage(inputPanel, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
            return false;
        }

        return true;
    }

    public void refreshSaleTypeName() {
        saleTypeView.setText(saleType.name);
        saleTypeView.setVisibility(View.VISIBLE);
    }

    /**
     * Price editing is off when the sale-type multiplier is zero. In mode 1 it follows the
     * discount permission. In other modes it follows the row's scheme, so a row must be bound.
     */
    public final void refreshPriceEditable() {
        boolean editable = (saleType == null || saleType.price.compareTo(BigDecimal.ZERO) != 0);
        if (editable) {
            if (mode == 1) {
                editable = UserSession.isDiscountAllowed();
            } else {
                priceScheme = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
                editable = getAllowModifyPrice();
            }
        }

        setDJEnable(editable);
    }

    /**
     * Lists the price units with the current price in each. The big unit always appears; the mid
     * and small units follow only when the big and small names differ, and mid only when it has a
     * name. Index 0 shows unitPrice × bigConvertRate, index 1 of a three-entry list shows ×
     * midConvertRate, and the rest show the small-unit price. The chosen index becomes
     * priceUnitMode.
     */
    public void showUnitPicker() {
        final List localList = new ArrayList();
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, localList);
        if (!bigUnitName.equals(this.smallUnitName)) {
            if (!midUnitName.isEmpty()) {
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, localList);
            }
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, localList);
        }
        final List priceUnitArray = new ArrayList();
        for (int i = 0; i < localList.size(); ++i) {
            String priceLabel;
            if (i == 0) {
                priceLabel = formatAmountOr(unitPrice.multiply(bigConvertRate), 2, "0");
            } else if (i == 1 && localList.size() == 3) {
                priceLabel = formatAmountOr(unitPrice.multiply(midConvertRate), 2, "0");
            } else {
                priceLabel = formatQuantity(unitPrice, "0");
            }

            priceLabel = ValueHelper.newBuilder(priceLabel).append((String) localList.get(i)).toString();
            priceUnitArray.add(priceLabel);
        }

        ArrayAdapter localArrayAdapter = new ArrayAdapter(this.getContext(), R.layout.simple_spinner_item2, priceUnitArray);
        DialogInterface.OnClickListener localOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                String str3 = priceUnitView.getText().toString();
                // Picking the unit already shown changes nothing.
                if (!str3.equals(localList.get(i))) {
                    String str1 = (String) localList.get(i);
                    boolean bl = false;
                    // Focus moves off the price input while its text is replaced, so onPriceEdited
                    // ignores the change; focus is returned afterwards.
                    if (priceInput.hasFocus()) {
                        amountInput.requestFocus();
                        bl = true;
                    }
                    priceInput.setText(calcAmountText(unitPrice, i, bigConvertRate, midConvertRate));
                    if (bl) {
                        priceInput.requestFocus();
                    }
                    priceUnitView.setText(str1);
                    priceUnitMode = i;
                }
            }
        };

        ListDialog dialog = new ListDialog(getContext());
        dialog.titleText = "选择销售单位";
        dialog.setCancelable(true);
        dialog.setOnCancelListener(null);
        dialog.listener = localOnClickListener;
        dialog.listAdapter = localArrayAdapter;
        dialog.show();
    }

    public final void showError(String message) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setError("");
        errorView.setText(message);
    }

    /**
     * Returns early when the error view is already hidden.
     */
    public final void hideError() {
        if (errorView.getVisibility() == View.GONE) {
            return;
        }

        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }
}
