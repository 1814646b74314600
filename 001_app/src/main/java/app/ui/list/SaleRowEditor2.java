/*
 * Drives one editable sales-order line in a product list: it binds a data Row into quantity, price
 * and amount fields, recomputes prices and totals, and writes results back to the bound row and to
 * a separate "editrow" kept for the order table. Prices are held per smallest unit in `price`; the
 * big-unit and mid-unit displays are derived by multiplying by `smallUnitRate` or `midUnitRate`.
 * Quantity input and the step buttons validate through `validateQuantities`, then `commitRow`
 * creates, updates or deletes the editrow and notifies the row-change listener. Sale-type changes
 * and price refreshes are serialized on the main-thread `uiHandler` through message codes 2, 5 and
 * 10, so `setSaleType` leads to `loadSalePrice`, which posts 5 to redisplay and save. Background
 * work such as row summaries and promotion checks runs through RxJava on the io scheduler and
 * returns results on the main thread.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import org.androidannotations.api.BackgroundExecutor;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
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

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.ProductInfo;
import app.config.SaleType;
import app.config.UserSession;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sale.fragment2.SaleEntryFragment;
import app.sales.GiftUnit;
import app.sales.PriceOption;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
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

/**
 * List item view that edits one sale line and implements the lazy-bind contract of
 * DelayBindRecyclerView. `bindItem` always runs, and the heavier `bindRow` runs either right away
 * or later from `load()`.
 */
public class SaleRowEditor2 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {
    public final String TAG = SaleRowEditor2.class.getSimpleName();
    public int rowIndex = -1;//列表索引
    public BigDecimal midUnitRate = BigDecimal.ZERO;//中单位换算比率
    public BigDecimal smallUnitRate = BigDecimal.ZERO;//小单位换算比率
    public int unitMode = 0;//0-大单位,1-中单位(无中单位时为小单位),2-小单位
    /**
     * Price before the sale-type ratio is applied, read from the row's xtdj field or from
     * SalesQueries in `loadSalePrice`.
     */
    public BigDecimal basePrice = BigDecimal.ZERO;
    /**
     * Quantity values cached from the edit fields by `bindRow` and `commitRow`. The total in
     * smallest units is dsl×smallUnitRate + zsl×midUnitRate + xsl.
     */
    public BigDecimal dslQuantity = BigDecimal.ZERO;
    public BigDecimal zslQuantity = BigDecimal.ZERO;
    public BigDecimal xslQuantity = BigDecimal.ZERO;
    /**
     * Unit price per smallest unit, kept at up to 8 decimals. Every amount is computed as price ×
     * total smallest-unit quantity, rounded half-up to 2 places.
     */
    public BigDecimal price = BigDecimal.ZERO;
    public SaleType saleTypeInfo = null;
    public ProductInfo product = null;
    public UUID brandId = GuidHelper.emptyGuid();
    public String produceDate = "2000-01-01";
    public String bigUnitName = "";
    public String midUnitName = "";
    public String smallUnitName = "";
    public String productName = "";
    public String productModel = "";
    public int stockFlag = 0;//spsx字段
    /**
     * History-price dialog built in `selectPriceScheme`; it is kept in a field so the item click
     * listener can dismiss it.
     */
    public AlertDialog priceDialog = null;
    /**
     * Order kind passed in by the host. It selects the sale-type table, the price bounds checked
     * in `applyPriceCheck`, and the values written to ConsignmentType and XSLX on new rows.
     */
    public int consignmentType = 0;
    /**
     * Cached result of `querySaleTable`, filled on first use by `getSaleTypeTable`.
     */
    public Table saleTypeTable = null;
    /**
     * Current price level of the line. 7 is set by manual price or amount edits, 6 by the
     * zero-price sale types, and 3 by the settlement price; `setPriceLevel` writes it to the row's
     * jgjb.
     */
    public int priceLevel5;
    /**
     * Row handed over by `bindItem`. `currentRow` is set from it only at the end of the binding
     * steps in `bindRow`.
     */
    public Row currentRow4;
    /**
     * Main-looper handler that serializes the line's UI updates. Code 1 shows a text message, 2
     * reloads sale type and price, 5 redisplays price and amount and saves, and 10 runs the
     * min/max price check. Any other code is ignored.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int i = msg.what;
            // Dispatch order is 1, then 2, then 5, then 10, written as nested inequality tests.
            if (i != 1) {
                if (i != 2) {
                    if (i != 5) {
                        if (i == 10) applyPriceCheck(SaleRowEditor2.this);
                    } else {
                        // Focus is cleared before setText so `onPriceEdited`, which returns unless
                        // priceEdit has focus, does not treat this refresh as a manual edit.
                        priceEdit.clearFocus();
                        priceEdit.setText(multiplyAmount(price, unitMode, smallUnitRate, midUnitRate));//刷新状态
                        setPriceLevel(priceLevel5);
                        // Total in smallest units. For example, dsl 2 × rate 12 + xsl 3 + zsl 1 ×
                        // mid rate 6 gives 33.
                        BigDecimal quantity2 = dslQuantity.multiply(smallUnitRate).add(xslQuantity);
                        quantity2 = quantity2.add(zslQuantity.multiply(midUnitRate));
                        // With a price of 1.5 and a quantity of 33, the amount is 49.50.
                        BigDecimal amount = price.multiply(quantity2).setScale(2, BigDecimal.ROUND_HALF_UP);
                        amountEdit.setText(formatDecimal(amount));
                        if (SaleRowEditor2.this.currentRow != null) {
                            SaleRowEditor2.this.currentRow.values[SaleRowEditor2.this.currentRow.table.getFieldIndex("price")] = price.toPlainString();
                            SaleRowEditor2.this.currentRow.values[SaleRowEditor2.this.currentRow.table.getFieldIndex("amount")] = amount.toPlainString();
                            SaleRowEditor2.this.currentRow.values[SaleRowEditor2.this.currentRow.table.getFieldIndex("jf")] = computeJf(amount, quantity2).toPlainString();
                        }
                        // Pushes the updated row to the host, then broadcasts so totals elsewhere
                        // refresh.
                        setEditRowValue(currentRow);
                        sendUpdateBroadcast();
                        // A zero quantity only updates the display; saving is skipped so lines
                        // with no quantity create no editrow.
                        if (quantity2.compareTo(BigDecimal.ZERO) > 0)
                            saveEditRow();
                    }
                } else {
                    // Order matters here: the sale type name must be shown first, then the price
                    // is loaded using `saleTypeInfo`, then a pending gift selection is applied,
                    // which may change the sale type again.
                    refreshSaleType(SaleRowEditor2.this);//刷新销售方式
                    loadSalePrice();//调用价格
                    applyPendingSelection(SaleRowEditor2.this);//商品选择后的处理
                }
            } else {
                // The message object for code 1 must be a String; otherwise the cast throws.
                messageView.setText((String) msg.obj);
            }
        }
    };
    /**
     * Returned by `isLoaded`. It is true after `bindRow` has run for the current item, and false
     * when `bindItem` deferred binding.
     */
    public boolean handled = false;
    public ImageView productImage;
    public TextView rowNumberView;
    public LinearLayout bigUnitRow;
    public TextView bigUnitView;
    public LinearLayout midUnitRow;
    public TextView midUnitView;
    public TextView smallUnitView;
    public EditText dslEdit;
    public Button dslPlusButton;
    public Button dslMinusButton;
    public EditText zslEdit;
    public Button zslPlusButton;
    public Button zslMinusButton;
    public LinearLayout xslRow;
    public EditText xslEdit;
    public Button xslPlusButton;
    public Button xslMinusButton;
    public TextView produceDateView;

    public TextView productNameView;
    public TextView saleTypeView;
    public TextView priceLevelView;
    public EditText priceEdit;
    public EditText amountEdit;
    public TextView priceUnitLabel;
    public LinearLayout stockRow;

    public TextView messageView;
    public TextView errorView;
    public ImageView promoIcon;//促销品标志
    public TextView historyLabel;//是否执行过历史单价计算
    public LinearLayout priceRow;
    public TextView priceTipView;
    public TextView cxLabel;//体现该商品是否正在执行促销
    public Button addButton;
    public TextView stockInfoView;
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (view, motionEvent) -> {
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            feedback.exitSearchMode();
            feedback.enterSearchMode();
            view.requestFocus();
            return true;
        }
        return false;
    };
    /**
     * Price-adjust permission read from the row's SFXSNXGJG field: 1 allows, 2 denies, and any
     * other value falls back to the session permission.
     */
    public int modifyMode = 0;

    public SaleRowEditor2(Context context, AttributeSet attributeSet, int res) {
        super(context, attributeSet, res);
    }

    @Override
    public void setRowNumber(int number) {
        //行号
        if (rowNumberView != null) {
            // Positions are zero-based, so row 0 is shown as "1".
            rowNumberView.setText(String.valueOf(number + 1));
        }
    }

    /**
     * Returns 1, 2 or 3 for the first of dsl, zsl, xsl holding a positive value, and 0 when none
     * do or the view is disabled. `updateQuantityEnabled` uses it to lock the other two fields.
     */
    private int getQuantityType() {
        int sl = 0;
        if (enabled) {
            if (ValueHelper.parseEditDouble(dslEdit) > 0) {
                sl = 1;//大单位数量
            } else if (ValueHelper.parseEditDouble(zslEdit) > 0) {
                sl = 2;//中单位数量
            } else if (ValueHelper.parseEditIntValue(xslEdit) > 0) {
                sl = 3;//小单位数量
            }
        }
        return sl;
    }

    /**
     * Copies unit names, rates, price and quantities from the row into fields and views, and picks
     * the price display unit. For rows already in the cart or edited, it restores the stored sale
     * type and price; otherwise it selects a default sale type, which triggers a fresh price load.
     * It then starts the async summary, promotion and stock checks.
     */
    public final void bindRow(Row row, int position) {
        // Nulling currentRow first makes the quantity and price change handlers, which return on
        // null, ignore the setText calls made while binding.
        currentRow = null;
        if (product.pendingReview) {
            promoIcon.setVisibility(View.VISIBLE);//该产品是促销品
        } else {
            promoIcon.setVisibility(View.GONE);
        }

        brandId = row.getUuid(row.table.getFieldIndex("BrandId"));
        produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        midUnitRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        smallUnitRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);//小单位转大单位比率
        unitType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        priceLevel = row.getInt(row.table.getFieldIndex("xsdwlx"));
        stockFlag = row.getInt(row.table.getFieldIndex("spsx"));
        priceEdit.setInputType(stockFlag == 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);//spsx为0时不允许输入负数
        price = row.getDecimal(row.table.getFieldIndex("Price"), -1);
        // "2000-01-01" is the same value as the field default and is shown as an empty date. The
        // text is only replaced when it differs.
        if (produceDate.equals("2000-01-01")) {
            if (!produceDateView.getText().equals("")) {
                produceDateView.setText("");
            }
        } else {
            if (!produceDateView.getText().equals(produceDate)) {
                produceDateView.setText(produceDate);
            }
        }
        bigUnitView.setText(bigUnitName);
        midUnitView.setText(midUnitName);
        smallUnitView.setText(smallUnitName);


        // When the big and small unit names match, the big-unit row stays INVISIBLE and keeps its
        // layout space, while the mid row below is removed with GONE when there is no mid unit.
        if (!bigUnitName.equals(smallUnitName)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }
        // A mid unit counts as present only when its rate is positive and its name is non-empty;
        // the same test is repeated below and in `onPriceEdited`.
        if (midUnitRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) {
            midUnitRow.setVisibility(View.VISIBLE);
        } else {
            midUnitRow.setVisibility(View.GONE);
        }

        // Picks the display unit. unitType 2, or 1 when big-unit pricing is configured, gives big
        // (0); 3 with a mid unit gives mid (1); everything else gives small, coded 2 when a mid
        // unit exists and 1 when it does not, matching the index layout of `showUnitPicker`.
        if ((unitType == 1 && AppConfig.isBigPriceSales()) || unitType == 2) {
            ValueHelper.setPrefixedText("元/", bigUnitName, priceUnitLabel);
            unitMode = 0;
        } else if (unitType == 3 && midUnitRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(midUnitName)) {//中单位
            ValueHelper.setPrefixedText("元/", midUnitName, priceUnitLabel);
            unitMode = 1;
        } else {
            // Falls through to the smallest unit, for example unitType 3 on a product without a
            // mid unit.
            ValueHelper.setPrefixedText("元/", smallUnitName, priceUnitLabel);
            //如果中单位比率大于0并且中单位不是空的情况下
            if (midUnitRate.compareTo(BigDecimal.ZERO) > 0 && !midUnitName.equals("")) {
                unitMode = 2;
            } else {
                unitMode = 1;
            }
        }

        dslQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        zslQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        xslQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        dslEdit.setText(formatDecimal(dslQuantity));
        zslEdit.setText(formatDecimal(zslQuantity));
        xslEdit.setText(formatDecimal(xslQuantity));
        // `priceLevel` was read from xsdwlx above, so only the unit that already holds a quantity
        // stays editable.
        updateQuantityEnabled();
        //高亮显示
        highlightStock(rowNumberView, row);
        // Rows not yet saved have rowid 0 and get a ckckid value from `getStockID`.
        if (row.getInt(row.table.getFieldIndex("rowid")) == 0)
            row.setUuid("ckckid", getStockID());//原来没有保存行的时候加入一个ID作为标识
        // From here on the change handlers act on this row.
        currentRow = row;
        rowIndex = position;
        // Rows already in the cart (gwcShow) or with an editrow keep their stored sale type and
        // price.
        if (gwcShow || row.getExtra("editrow") != null) {
            setSaleType(row.getInt(row.table.getFieldIndex("saleType")));//必须先做处理,因为showSaleTypeName中有所使用
            // `setSaleType` just posted message 2, which would reload and overwrite the stored
            // price. Removing it keeps the saved price, and message 5 below redisplays it.
            uiHandler.removeMessages(2);
            showSaleTypeName();

            basePrice = row.getDecimal(row.table.getFieldIndex("xtdj"), -1);
            priceLevel5 = row.getInt(row.table.getFieldIndex("jgjb"));
            // Levels 1, 3 and 7 are the ones checked against min/max prices, so only they queue
            // message 10.
            if (priceLevel5 == 1 || priceLevel5 == 3 || priceLevel5 == 7)
                requestPriceRefresh();
            updatePriceEditable();

            // Redisplays the stored price and amount after the sale type and editability are set.
            uiHandler.sendEmptyMessage(5);

        } else {
            // New lines use the configured default sale type id. If that id is not in the table,
            // `setSaleType` falls back to the table's first row, and its message 2 loads the
            // price.
            setSaleType(AppConfig.getLineCount());
        }
        // These locals shadow the fields of the same name; note midUnitRate here is read as an
        // int.
        UUID productId = getProduct().getDisplayId();
        Date produceDate=DateUtils.parseDate(this.produceDate);
        BigDecimal smallUnitRate= row.getDecimal(row.table.getFieldIndex("ProductConvertRate"),-1);//小单位转大单位比率
        String bigUnitName=row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String midUnitName=row.getString(row.table.getFieldIndex("zjldw"));
        String smallUnitName=row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int midUnitRate=row.getInt(row.table.getFieldIndex("zjhsbl"));
        // Runs RowSummaryTask on the io scheduler and delivers its result to TitleObserver on the
        // main thread, so the view must still be showing this row when the result arrives.
        Observable.create(new RowSummaryTask(this,productId,produceDate,smallUnitRate,bigUnitName,midUnitName,smallUnitName,midUnitRate))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TitleObserver(this));

        loadProductImage(row,productImage);

        if (null!=getKhda()) {
                // Runs only when `getKhda()` returns an object, since the loader needs it.
                Observable.create(new SaleDetailLoader(this))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new PromotionListObserver(this));

        }
        //单行检查促销情况
        Row row2=currentRow;
        // Rows already flagged isCX show the label right away; the others hide it and run
        // CxCheckSingle in the background.
        if (ConvertUtils.toBoolean(row2.getExtra("isCX"))){
            cxLabel.setVisibility(View.VISIBLE);
        }else {
            cxLabel.setVisibility(View.GONE);
            Observable.create(new CxCheckSingle(this,row2))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoadingVisibilityObserver(this));
        }

    }
    /**
     * For example, modifyMode 2 gives false even if the user holds the session permission.
     */
    private boolean getAllowModifyPrice() {
        //1-允许调价，2-不允许调价，其它按用户权限
        return modifyMode != 1 ? (modifyMode != 2 ? UserSession.isPrintEnabled : false) : true;
    }

    /**
     * Looks up price info for the current customer id, product and brand id.
     */
    private Map<String, Object> getJgMap() {
        ProductInfo product = getProduct();
        return SalesQueries.getPriceInfo(getKhda().id, product.productId, product.getPpid());
    }

    /**
     * Text-change handler for the price field. It turns the typed per-unit price into a
     * per-smallest-unit price, marks the level as 7, and recomputes amount and jf when any
     * quantity is set.
     */
    public void onPriceEdited() {
        if (currentRow == null) return;
        // Only user typing counts; programmatic setText is done while the field is unfocused.
        if (!priceEdit.hasFocus()) return;

        BigDecimal price2 = ValueHelper.parseEditDecimal(priceEdit);
        // For example, 18 typed per big unit with smallUnitRate 12 is stored as 1.50000000 per
        // smallest unit. When unitMode is the smallest unit, the value is used as typed.
        if (unitMode == 0) {
            price2 = price2.divide(smallUnitRate, 8, RoundingMode.HALF_UP);
        } else if (!midUnitName.equals("") && midUnitRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            price2 = price2.divide(midUnitRate, 8, RoundingMode.HALF_UP);
        }

        // Must be set before `setPriceLevel` so the jgjb field and the later check record a manual
        // price.
        priceLevel5 = 7;//修改单价
        price = price2;//这里一定要赋值 price即价格

        //先标记单价修改，再保存值
        currentRow.setDecimal("Price", price2);
        setPriceLevel(priceLevel5);//必须在修改后再通知主程序保存到网格和历史行
        StringBuilder msg = ValueHelper.newBuilder("手动修改单价。 ");
        msg.append(productName);
        msg.append("，");
        ValueHelper.appendDecimalPart(msg, productModel, "，修改单价为：", price2, "，价格级别：");
        ValueHelper.reportAppend(msg, priceLevel5, "修改单价");
        double dslquantity2 = dslQuantity.doubleValue();
        double xslquantity2 = xslQuantity.doubleValue();
        double zslquantity2 = zslQuantity.doubleValue();
        // The double sum is only a non-zero test; the amount itself is computed in BigDecimal.
        if ((dslquantity2 + xslquantity2 + zslquantity2) > 0) {
            BigDecimal quantity = dslQuantity.multiply(smallUnitRate).add(xslQuantity);
            quantity = quantity.add(zslQuantity.multiply(midUnitRate));
            // Uses the new per-smallest-unit price, so the amount matches what the row stores.
            BigDecimal amount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));//重设金额

            currentRow.setDecimal("Amount", amount);

            currentRow.values[currentRow.table.getFieldIndex("JF")] = computeJf(amount, quantity).toPlainString();
            setEditRowValue(currentRow);
            sendUpdateBroadcast();
            saveEditRow();
        }
        // Cancels pending price tasks and queues the min/max check (message 10).
        notifyPriceChange();
    }

    /**
     * Text-change handler for the amount field. It derives the unit price as amount ÷ total
     * smallest-unit quantity and writes both back; nothing happens while all quantities are zero.
     */
    public void onAmountEdited() {
        if (currentRow == null) return;
        if (!amountEdit.hasFocus()) return;
        double quantityDouble = dslQuantity.doubleValue();
        quantityDouble += xslQuantity.doubleValue();
        quantityDouble += zslQuantity.doubleValue();
        // The amount cannot be spread without a quantity, so edits made with zero quantities are
        // ignored.
        if (quantityDouble > 0) {
            BigDecimal newAmount = ValueHelper.parseEditScaled(amountEdit, 2, BigDecimal.ROUND_HALF_UP);
            BigDecimal quantity = dslQuantity.multiply(smallUnitRate).add(zslQuantity.multiply(midUnitRate)).add(xslQuantity);
            // For example, amount 50.00 over 33 units gives 1.51515152 per unit at 8 places,
            // half-up.
            BigDecimal newPrice = newAmount.divide(quantity, 8, RoundingMode.HALF_UP);

            priceLevel5 = 7;//修改单价
            StringBuilder msg = ValueHelper.newBuilder("手动修改金额导致单价变化。 ");
            msg.append(productName);
            msg.append("，");
            ValueHelper.appendDecimalPart(msg, productModel, "，修改单价为：", newPrice, "，价格级别：");
            ValueHelper.reportAppend(msg, priceLevel5, "修改单价");

            price = newPrice;
            // Shows the new price converted to the current display unit; priceEdit is unfocused,
            // so `onPriceEdited` ignores it.
            priceEdit.setText(multiplyAmount(newPrice, unitMode, smallUnitRate, midUnitRate));

            currentRow.setDecimal("Amount", newAmount);
            currentRow.setDecimal("price", price);

            currentRow.values[currentRow.table.getFieldIndex("JF")] = computeJf(newAmount, quantity).toPlainString();
            // The level is written to the row before the row is pushed to the host.
            setPriceLevel(priceLevel5);//必须在修改后再通知主程序保存到网格和历史行
            setEditRowValue(currentRow);
            sendUpdateBroadcast();//更新数据显示
            notifyPriceChange();
            saveEditRow();
        }
    }

    /**
     * Enables or disables the price and amount fields together. A sale type with ratio 0 always
     * locks them; order sale type 1 follows the discount permission; otherwise the row's SFXSNXGJG
     * value decides through `getAllowModifyPrice`.
     */
    public final void updatePriceEditable() {
        // A null saleTypeInfo counts as editable.
        boolean enabled = saleTypeInfo == null || saleTypeInfo.price.compareTo(BigDecimal.ZERO) != 0;
        if (!enabled) {//销售类型价格比为0时不允许调价
            setDJEnable(false);
        } else if (getOrderSaleType() == 1) {
            setDJEnable(UserSession.isDiscountAllowed());
        } else {
            // Requires currentRow to be bound.
            modifyMode = currentRow.getInt(currentRow.table.getFieldIndex("SFXSNXGJG"));//是否允许调整价格
            setDJEnable(getAllowModifyPrice());
        }
    }

    /**
     * Computes the system price for the current sale type and writes it to the row. It posts
     * message 5 last, because that message reads `price` and `priceLevel5` set here.
     */
    public void loadSalePrice() {
        updatePriceEditable();
        int saleType = saleTypeInfo.id;
        HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
        basePrice = (BigDecimal) priceInfo.get("price");
        priceLevel5 = (Integer) priceInfo.get("jgjb");
        // The sale-type ratio scales the base price; for example, base 2.00 × ratio 0.9 gives
        // 1.80.
        price = basePrice.multiply(saleTypeInfo.price);
        // The code's own comment marks ids 1202–1209 as non-normal sale types. These, and any type
        // with ratio 0, get price 0 and level 6, but the base price is still recorded.
        if (saleType == 1202 || saleType == 1203 || saleType == 1204 || saleType == 1205 || saleType == 1206 || saleType == 1207 || saleType == 1208 || saleType == 1209 || saleTypeInfo.price.compareTo(BigDecimal.ZERO) == 0) {
            //非正常销售类型，单价置0
            price = BigDecimal.ZERO;
            priceLevel5 = 6;
            setXTDJ(basePrice);
            setXtdjJgjb(6);
        } else {
            setXTDJ(basePrice);
            setXtdjJgjb(priceLevel5);
            BigDecimal printPrice = BigDecimal.ZERO;
            // The settlement price from the first matching brand-product row only applies when
            // both session flags are set.
            if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                Table settleTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
                if (settleTable != null && settleTable.getRowCount() > 0) {
                    Row row = settleTable.getRow(0);
                    printPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                }
            }
            //该单价不为0时使用该单价
            if (printPrice.compareTo(BigDecimal.ZERO) != 0) {
                // A non-zero settlement price replaces the base price, is scaled by the same
                // ratio, and uses level 3.
                price = printPrice.multiply(saleTypeInfo.price);
                priceLevel5 = 3;
            }
            // sccjdj and sccjjgjb keep the computed price and level apart from the editable Price
            // field.
            currentRow.values[currentRow.table.getFieldIndex("sccjdj")] = price.toPlainString();
            currentRow.values[currentRow.table.getFieldIndex("sccjjgjb")] = String.valueOf(priceLevel5);
        }
        //必须放在最后
        uiHandler.sendEmptyMessage(5);
    }

    /**
     * Opens the product image page with an embedded sales entry fragment configured from this
     * line's product, customer object, sale-type table and template row.
     */
    public void openProductDialog() {
        ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
        imageFragment.product = getProduct();
        getSaleTypeTable();
        imageFragment.dataManager = getKhda();
        SaleEntryFragment fragment = SaleEntryFragment.newInstance17(feedback, getProductOperator());
        fragment.productInfo = getProduct();
        fragment.hostSelection = getKhda();
        fragment.permissions = getSaleTypeTable();
        fragment.templateRecord = currentRow4;
        // Reads the RowIndex extra stored by `bindItem`; it must be set, or the Integer cast and
        // unboxing fail.
        fragment.rowCount = (Integer) fragment.templateRecord.getExtra("RowIndex");//RowIndex行下标
        fragment.saleTypeCode = consignmentType;
        fragment.rowEditor = onAddNewRowListener;
        fragment.readOnly = enabled;
        imageFragment.salesFragment = fragment;
        imageFragment.imageListener = fragment;
        feedback.pushFragment(imageFragment, false);
    }

    /**
     * Shows a list of the sale types with a reference price in the current display unit. Choosing
     * one calls `setSaleType`, which reloads the price through message 2.
     */
    public void showSaleTypePicker() {

        // With one sale type or fewer there is nothing to choose.
        if (getSaleTypeTable().getRowCount() <= 1) return;

        ListPickerDialog.ItemSelectedCallback onTypeSelected = new ListPickerDialog.ItemSelectedCallback() {
            @Override
            public void onItemSelected(Row row) {
                setSaleTypeOf(SaleRowEditor2.this, row.getInt(row.table.getFieldIndex("id")));
            }
        };

        // Reference price: the settlement dj when the permissions allow it and it is non-zero,
        // otherwise the customer base price.
        BigDecimal price2 = BigDecimal.ZERO;
        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table settleTable = SalesQueries.findBrandProducts(getProduct().productId, getKhda().id);
            if (settleTable != null && settleTable.getRowCount() > 0) {
                Row row = settleTable.getRow(0);
                BigDecimal rowPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                if (rowPrice.compareTo(BigDecimal.ZERO) != 0) price2 = rowPrice;
            }
        }
        if (price2.compareTo(BigDecimal.ZERO) == 0) {
            price2 = (BigDecimal) SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId).get("price");
        }
        Bundle params = ValueHelper.singleStringBundle("title", "选择销售类型");
        // Converted to the unit shown on the price label; for example, 1.5 per smallest unit with
        // rate 12 shows 18.
        if (unitMode == 0) {
            price2 = price2.multiply(smallUnitRate);
        } else if (unitMode == 1 && midUnitRate.compareTo(BigDecimal.ZERO) > 0) {
            price2 = price2.multiply(midUnitRate);
        }
        params.putString("unitName", priceUnitLabel.getText().toString());
        params.putString("price", price2.toPlainString());

        ListPickerDialog dlg = ListPickerDialog.newInstance(params);
        dlg.itemData = getSaleTypeTable();
        dlg.showWithCallback(feedback.getSupportFragmentManager(), onTypeSelected);
    }

    /**
     * Lists the available price units with the current price in each. The index picked becomes
     * `unitMode`, so the list order must stay big, optional mid, small.
     */
    public void showUnitPicker() {
        ArrayList<String> list = new ArrayList<>();
        List<String> list2 = list;//适配器中的值
        ValueHelper.appendToList(ValueHelper.newBuilder("元/"), bigUnitName, list);
        // A single-unit product offers only its big-unit entry; without a mid unit the list is big
        // then small, so index 1 is the smallest unit and matches unitMode 1 as set in `bindRow`.
        if (!bigUnitName.equals(smallUnitName)) {
            if (!midUnitName.isEmpty())
                ValueHelper.appendToList(ValueHelper.newBuilder("元/"), midUnitName, list);
            ValueHelper.appendToList(ValueHelper.newBuilder("元/"), smallUnitName, list);
        }

        ArrayList<String> list3 = new ArrayList<>();
        // Builds the display texts: index 0 is price × smallUnitRate, index 1 is price ×
        // midUnitRate only when there are three entries, and any other index is the base price.
        for (int i = 0; i < list.size(); i++) {
            String str;
            if (i == 0) {
                // For example, price 1.5 with smallUnitRate 12 gives "18.00" followed by the unit
                // label.
                str = formatScale(price.multiply(smallUnitRate), 2, "0");
            } else if (i == 1 && list.size() == 3) {
                str = formatScale(price.multiply(midUnitRate), 2, "0");
            } else {
                str = formatDecimalWithDefault(price, "0");
            }
            list3.add(ValueHelper.newBuilder(str).append(list.get(i)).toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.simple_spinner_item2, list3);

        // `list2` holds the bare labels, which are compared with the price label text to skip
        // choosing the current unit.
        DialogInterface.OnClickListener onGroupSelected = (dialogInterface, i) -> {
            if (!priceUnitLabel.getText().toString().equals(list2.get(i))) {
                //判断是否需要顺延焦点，更新单位，更新价格的值
                String unitName = list2.get(i);

                boolean shouldFocus = false;
                // Focus is moved away while the converted price is set, so `onPriceEdited` does
                // not see a manual edit, and then given back.
                if (priceEdit.hasFocus()) {
                    amountEdit.requestFocus();
                    shouldFocus = true;
                }
                priceEdit.setText(multiplyAmount(price, i, smallUnitRate, midUnitRate));//对价格进行换算
                if (shouldFocus) {
                    priceEdit.requestFocus();
                }
                priceUnitLabel.setText(unitName);//按钮单位
                // Assigned after setText, so the conversion above uses the new index passed
                // explicitly.
                unitMode = i;
            }
        };
        ListDialog listDialog = new ListDialog(getContext());
        listDialog.title = "选择销售单位";
        listDialog.setCancelable(true);
        listDialog.setOnCancelListener(null);
        listDialog.itemListener = onGroupSelected;
        listDialog.adapter = adapter;
        listDialog.show();//展示列表
    }

    /**
     * Requires `saleTypeInfo` to be set first, which is why `bindRow` calls `setSaleType` before
     * this.
     */
    public final void showSaleTypeName() {
        saleTypeView.setText(saleTypeInfo.name);
        saleTypeView.setVisibility(View.VISIBLE);
    }

    /**
     * Resolves a sale type id against the table and stores its id, name and ratio (jgb). It
     * updates the row's saleType when it differs, then queues one message 2 for the name and price
     * refresh.
     */
    private void setSaleType(int saleType) {
        // With an empty table a placeholder type with ratio 0 is used; the alert is only shown
        // when no other alert is already on screen, and no refresh is queued.
        if (getSaleTypeTable().getRowCount() < 1) {
            saleTypeInfo = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing())
                UiHelper.showMessage(feedback, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            return;
        }
        // The cast relies on `findRows` returning an ArrayList.
        ArrayList<Row> foundSaleType = (ArrayList<Row>) getSaleTypeTable().findRows("id", saleType);//查找该字段下等于saleType的行记录
        BigDecimal price;
        String name;
        if (foundSaleType.size() > 0) {
            price = foundSaleType.get(0).getDecimal(foundSaleType.get(0).table.getFieldIndex("jgb"), -1);
            name = foundSaleType.get(0).getString(foundSaleType.get(0).table.getFieldIndex("mc"));
        } else {
            // Unknown ids fall back to the first sale type, and `saleType` is replaced so the row
            // stores the fallback id.
            Row row = getSaleTypeTable().getRow(0);//取第一个值
            saleType = row.getInt(row.table.getFieldIndex("id"));//获取第一个id
            price = row.getDecimal(row.table.getFieldIndex("jgb"), -1);
            name = row.getString(row.table.getFieldIndex("mc"));
        }
        saleTypeInfo = new SaleType(saleType, name, price);

        // Only written when it differs, which keeps an unchanged row untouched.
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != saleType) {
            currentRow.setInt("saleType", saleType);
        }
        // Removing before sending collapses repeated calls into a single pending refresh.
        uiHandler.removeMessages(2);
        uiHandler.sendEmptyMessage(2);
    }

    /**
     * Ensures the line has an editrow, creating one from the sale table and copying profile fields
     * and any id extra, then sends it to the row-change listener as an update. Callers must have
     * bound currentRow.
     */
    public final void saveEditRow() {
        // The editrow is stored in the row's extras, and its presence later decides between update
        // and first save in `commitRow`.
        Row row = (Row) currentRow.getExtra("editrow");
        if (row == null) {
            Table saleTable = getSaleTable();
            row = saleTable.newRow();
            currentRow.extras.put("editrow", row);
            copyEditProfile(currentRow, row);
            if(currentRow.getExtra("id")!=null) {
                Object id = currentRow.getExtra("id");
                row.extras.put("id",id);
            }
        }
        // In cart mode the line is also handed to the product operator.
        getDataRowChangeListener().onUpdate(buildSaleRecord(row, getKhda(), consignmentType));
        if (gwcShow) {
            getProductOperator().applyFirst(currentRow);
        }
    }

    /**
     * Reads the three quantity fields, recomputes quantity, amount and jf, and writes them to the
     * row. It then deletes, updates or creates the editrow and notifies the listener. Returns
     * false only when no sale type is configured.
     */
    public final boolean commitRow() {
        boolean allowSave;
        // Without any sale type, nothing is written.
        if (!checkSaleTypeSet()) allowSave = false;
        else allowSave = true;

        if (allowSave) {
            BigDecimal dslQuantity2 = ValueHelper.parseTrimmedDecimal(dslEdit);
            BigDecimal zslQuantity2 = ValueHelper.parseTrimmedDecimal(zslEdit);
            BigDecimal xslQuantity2 = ValueHelper.parseTrimmedDecimal(xslEdit);
            // For example, 2, 1 and 3 in the fields with rates 12 and 6 give 33 smallest units.
            BigDecimal quantity = dslQuantity2.multiply(smallUnitRate).add(zslQuantity2.multiply(midUnitRate)).add(xslQuantity2);
            BigDecimal amount = price.multiply(quantity).setScale(2, BigDecimal.ROUND_HALF_UP);

            BigDecimal origprice = price;
            dslQuantity = dslQuantity2;
            zslQuantity = zslQuantity2;
            xslQuantity = xslQuantity2;
            // Writes price only when the row's stored price differs from the current value.
            if (ValueHelper.compareFieldTo(currentRow.table, "price", currentRow, -1, origprice) != 0) {
                currentRow.values[currentRow.table.getFieldIndex("price")] = price.toPlainString();
            }

            amountEdit.setText(formatDecimal(amount));//设置金额

            currentRow.setDecimal("quantity", quantity);
            currentRow.setDouble("Amount", amount.doubleValue());

            currentRow.setDecimal("DSL", dslQuantity);
            currentRow.setDecimal("ZSL", zslQuantity);
            currentRow.setDecimal("XSL", xslQuantity);
            currentRow.setInt("XSDWLX", priceLevel);
            currentRow.values[currentRow.table.getFieldIndex("JF")] = computeJf(amount, quantity).toPlainString();

            Table saleTable = getSaleTable();//加入行明细到主表
            if (saleTable != null) {
                Row editRow = null;
                // An existing editrow is updated, or removed when the quantity drops to zero.
                if (currentRow.getExtra("editrow") != null) {
                    editRow = (Row) currentRow.getExtra("editrow");
                    copyEditProfile(currentRow, editRow);
                    // Zero quantity turns the line back into an unsaved row: rowid 0, editrow
                    // detached from the table and extras, and a delete notice sent.
                    if (currentRow.getInt(currentRow.table.getFieldIndex("quantity")) <= 0) {
                        //如果数量为零时，从保存到数据库的移出
                        currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0"; //只要行被删除了，现在的行索引就需要被置为零
                        saleTable.rows.remove(editRow);//从表中移除
                        currentRow.extras.put("editrow", null);//将editrow重新置空，为了避免删除之后的行继续操作，影响真实表数据
                        getDataRowChangeListener().onDelete(buildSaleRecord(editRow, getKhda(), consignmentType));
                    } else {
                        getDataRowChangeListener().onUpdate(buildSaleRecord(editRow, getKhda(), consignmentType));
                    }
                    if (gwcShow) {
                        getProductOperator().applyFirst(currentRow);
                    }
                } else {
                    // In cart mode a new editrow gets the next rowid and is handed to the product
                    // operator before the update notice.
                    if (gwcShow) {
                        editRow = saleTable.newRow();
                        // The next rowid is taken from the table's rowid field plus 1 and stored
                        // on both rows.
                        int xh = ValueHelper.addAndStoreField(saleTable, "rowid", 1, editRow, "rowid");
                        currentRow.setInt("rowid", xh);
                        currentRow.extras.put("editrow", editRow);
                        copyEditProfile(currentRow, editRow);
                        //如果有ID,则赋值
                        if(currentRow.getExtra("id")!=null){
                            Object id = currentRow.getExtra("id");
                            editRow.extras.put("id",id);
                        }
                        getProductOperator().applyFirst(currentRow);

                        getDataRowChangeListener().onUpdate(buildSaleRecord(editRow, getKhda(), consignmentType));
                    } else {
                        // Outside cart mode a new line is only added while the table is below the
                        // configured row limit.
                        saleTable = getSaleTable();
                        if (saleTable != null) {
                            int rowlimit = AppConfig.getRowLimit();
                            // At or over the limit the line is reset to its product defaults and
                            // rebound instead of being saved.
                            if (saleTable.getRowCount() >= rowlimit) {
                                ValueHelper.logConcat("单据明细最大允许", rowlimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                                // currentRow is nulled so that the setText and setEnabled calls
                                // below do not re-enter `commitRow` through the change handlers.
                                Row tempRow = currentRow;//销售单明细大于执行限制条数的处理
                                currentRow = null;
                                fillFromProduct(tempRow);
                                amountEdit.setText("");
                                priceEdit.setText("");
                                dslEdit.setText("");
                                xslEdit.setText("");
                                zslEdit.setText("");
                                dslEdit.clearFocus();
                                zslEdit.clearFocus();
                                xslEdit.clearFocus();
                                dslEdit.setEnabled(true);
                                xslEdit.setEnabled(true);
                                zslEdit.setEnabled(true);
                                currentRow = tempRow;
                                bindRow(tempRow, rowIndex);
                            } else {
                                // Marks the row as new with the order kind and links a fresh
                                // editrow, which is added to the table.
                                editRow = saleTable.newRow();
                                int xh = ValueHelper.addAndStoreField(saleTable, "rowid", 1, editRow, "rowid");
                                currentRow.setInt("rowid", xh);
                                currentRow.setInt("ConsignmentType", consignmentType);
                                currentRow.setInt("XSLX", consignmentType);
                                currentRow.setInt("isNew", 1);
                                currentRow.extras.put("editrow", editRow);
                                copyEditProfile(currentRow, editRow);

                                saleTable.addRow(editRow);

                                // Each new editrow gets a freshly generated id, which later saves
                                // and deletes carry through `buildSaleRecord`.
                                UUID uuId = GuidHelper.generateGuidNow();
                                editRow.extras.put("id", uuId);

                                // First save uses onSave; later changes use onUpdate or onDelete.
                                getDataRowChangeListener().onSave(buildSaleRecord(editRow, getKhda(), consignmentType));
                            }
                        }
                    }
                }

            }

            // Runs after every accepted commit so totals and stock highlighting reflect the new
            // quantities.
            sendUpdateBroadcast();
            highlightStock(rowNumberView, currentRow);
        }
        return allowSave;
    }

    /**
     * Handles the six +/- buttons. Plus adds 1 after validation and commits; minus subtracts 1,
     * floors at 0 and commits. The arrival animation listener fires after any plus branch that
     * passes its enabled test.
     */
    public void onStepClick(View v) {
        BigDecimal decimal1 = ValueHelper.parseTrimmedDecimal(dslEdit);
        BigDecimal decimal2 = ValueHelper.parseTrimmedDecimal(zslEdit);
        BigDecimal decimal3 = ValueHelper.parseTrimmedDecimal(xslEdit);

        //如果点击dsl+按钮
        if (v.getId() == dslPlusButton.getId()) {
            // A plus click is processed when the field is enabled or the view itself is disabled;
            // otherwise control leaves the if chain and reaches the toast at the end.
            if (dslEdit.isEnabled() || enabled == false) {
                dslEdit.clearFocus();
                decimal1 = ValueHelper.parseEditDecimal(dslEdit);
                decimal1 = decimal1.add(BigDecimal.ONE);
                if (validateQuantities(decimal1, decimal2, decimal3)) {
                    dslEdit.setText(formatDecimal(decimal1));
                    UiHelper.focusEditText(dslEdit,false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener onArrived = newShopClick;
                if (onArrived != null) {
                    onArrived.onArrived(v);
                }
                return;
            }
        } else if (v.getId() == dslMinusButton.getId()) {
            // Minus does nothing when the cached quantity is already zero.
            if (dslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            dslEdit.clearFocus();
            decimal1 = ValueHelper.parseEditDecimal(dslEdit);
            decimal1 = decimal1.subtract(BigDecimal.ONE);
            // For example, 0.5 minus 1 is floored to 0 rather than going negative.
            if (decimal1.compareTo(BigDecimal.ZERO) < 0) decimal1 = BigDecimal.ZERO;
            dslEdit.setText(formatDecimal(decimal1));
            UiHelper.focusEditText(dslEdit,false);
            commitRow();
            return;
        } else if (v.getId() == zslPlusButton.getId()) {
            if (zslEdit.isEnabled() || !enabled) {
                zslEdit.clearFocus();
                decimal2 = ValueHelper.parseEditDecimal(zslEdit);
                decimal2 = decimal2.add(BigDecimal.ONE);
                if (validateQuantities(decimal1, decimal2, decimal3)) {
                    zslEdit.setText(formatDecimal(decimal2));
                    UiHelper.focusEditText(zslEdit,false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener onArrived = newShopClick;
                if (onArrived != null) {
                    onArrived.onArrived(v);
                }
                return;
            }
        } else if (v.getId() == zslMinusButton.getId()) {
            if (zslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
            zslEdit.clearFocus();
            decimal2 = ValueHelper.parseEditDecimal(zslEdit);
            decimal2 = decimal2.subtract(BigDecimal.ONE);

            if (decimal2.compareTo(BigDecimal.ZERO) < 0) decimal2 = BigDecimal.ZERO;
            zslEdit.setText(formatDecimal(decimal2));
            UiHelper.focusEditText(zslEdit,false);
            commitRow();
            return;
        } else if (v.getId() == xslPlusButton.getId()) {
            if (xslEdit.isEnabled() || !enabled) {
                xslEdit.clearFocus();
                decimal3 = ValueHelper.parseEditDecimal(xslEdit);
                decimal3 = decimal3.add(BigDecimal.ONE);

                if (validateQuantities(decimal1, decimal2, decimal3)) {
                    xslEdit.setText(formatDecimal(decimal3));
                    UiHelper.focusEditText(xslEdit,false);
                    commitRow();
                }
                FlyAnimator.ArrivalListener onArrived = newShopClick;
                if (onArrived != null) {
                    onArrived.onArrived(v);
                }
                return;
            }
        } else {
            // Any other view id returns without action.
            if (v.getId() == xslMinusButton.getId()) {
                if (xslQuantity.compareTo(BigDecimal.ZERO) == 0) return;
                xslEdit.clearFocus();
                decimal3 = ValueHelper.parseEditDecimal(xslEdit);
                decimal3 = decimal3.subtract(BigDecimal.ONE);

                if (decimal3.compareTo(BigDecimal.ZERO) < 0) decimal3 = BigDecimal.ZERO;
                xslEdit.setText(formatDecimal(decimal3));
                UiHelper.focusEditText(xslEdit,false);
                commitRow();
            }
            return;
        }
        //数量框不可编辑时的提示
        UiHelper.showToastRes(feedback, R.string.msg_ddw);
    }

    /**
     * Sets the line's price level (raised to at least 1), refreshes the level name only when it
     * changed, and writes jgjb to the row plus the host copy only when it differs.
     */
    private void setPriceLevel(int level) {
        if (level < 1) level = 1;
        priceLevel5 = level;
        String name = AppConfig.getPrinterName(level);//显示价格级别名称
        if (!name.equals(priceLevelView.getText().toString())) {
            priceLevelView.setText(name);
        }
        if (currentRow != null && currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != level) {
            currentRow.setInt("jgjb", level);
            setEditRowValue(currentRow);
        }
    }

    /**
     * Applies a price chosen from the price-scheme list. "更多..." opens the history price dialog,
     * "--" rows are refused with a message, and other rows apply their price and level.
     */
    public final void selectPriceScheme(final Row row) {

        // Consignment type 1 skips the permission check.
        if (!UserSession.isPrintEnabled && consignmentType != 1) {
            UiHelper.showMessage(feedback, "没有修改单价的权限，不能选择指定价格方案。");
            return;
        } else {
            int xtype = saleTypeInfo.id;//销售类型
            // Sale types 1202–1208 are always refused; 1209 is refused except for consignment type
            // 1.
            if (xtype == 1202 || xtype == 1203 || xtype == 1204 || xtype == 1205 || xtype == 1206 || xtype == 1207 || xtype == 1208 || (xtype == 1209 && consignmentType != 1)) {
                UiHelper.showMessage(feedback, "非正常销售时，不能给产品指定单价。");
                return;
            }
        }

        // Null and read-only rows are ignored after the permission checks.
        if (row == null) return;
        if (row.getBoolean("isReadOnly")) return;
        if (ValueHelper.fieldEquals(row.table, "smallPrice", row, "更多...")) {

            // History level and request code are 3 and 303, or 10 and 304 when consignmentType is
            // 4.
            int priceType = 3;
            int requestCode = 303;
            if (consignmentType == 4) {
                priceType = 10;
                requestCode = 304;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.feedback);
            PriceOption option = new PriceOption();
            option.id = UserSession.userId;
            PriceListView view = HistoryPriceListView.create(this.feedback, getProduct(), getKhda(), option, requestCode);
            int historyPriceType = priceType;
            // The chosen history price is applied with the history level; a null item only closes
            // the dialog.
            view.setOnPriceItemClickedListener(item -> {
                priceDialog.dismiss();
                if (item != null) {
                    BigDecimal price = item.getDecimal(item.table.getFieldIndex("dj"), -1);//选中的单价
                    applyPrice(price, historyPriceType);
                    StringBuilder msg = new StringBuilder();
                    msg.append("调用更多单价，选择历史价。 ");
                    msg.append(productName);
                    msg.append("，");
                    ValueHelper.appendDecimalPart(msg, productModel, "，修改单价为：", price, "，价格级别：");
                    ValueHelper.reportAppend(msg, historyPriceType, "修改单价");
                }
            });
            builder.setView(view);
            priceDialog = builder.create();
            priceDialog.show();
            // The size is set after show(), once the dialog window exists.
            priceDialog.getWindow().setLayout(UiHelper.dpToPx(300.0F), UiHelper.dpToPx(400.0F));

        } else if (ValueHelper.fieldEquals(row.table, "bigPrice", row, "--")) {
            // Only jgjb 2 and 4 show a reason; other "--" rows return silently.
            int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
            if (jgjb == 2) {
                UiHelper.showMessage(feedback, "客户不能使用此价格方案。");
            } else if (jgjb == 4) {
                UiHelper.showMessage(feedback, "客户不能使用此特价方案。");
            }
            return;
        } else {
            // Row prices are passed as per-smallest-unit values with their own level.
            BigDecimal price2 = row.getDecimal(row.table.getFieldIndex("price"), -1);
            int jgjb = row.getInt(row.table.getFieldIndex("jgjb"));
            applyPrice(price2, jgjb);
            StringBuilder msg = ValueHelper.newBuilder("从价格方案中选择单价。 ");
            msg.append(productName);
            msg.append("，");
            ValueHelper.appendDecimalPart(msg, productModel, "，修改单价为：", price2, "，价格级别：");
            ValueHelper.reportAppend(msg, jgjb, "修改单价");
        }
    }

    /**
     * Resets a row to an empty line for its product: sale type 1201, blank quantities, amount and
     * unit type, rowid 0, and the customer's current price and level in price and xtdj.
     */
    public final void fillFromProduct(Row row) {
        ProductInfo info = new ProductInfo(row.getUuid(row.table.getFieldIndex("productid")));
        HashMap<String, Object> priceInfo = SalesQueries.getPriceInfo(getKhda().id, info.productId, info.getPpid());
        int level = (Integer) priceInfo.get("jgjb");
        BigDecimal rowPrice = (BigDecimal) priceInfo.get("price");
        row.setInt("saleType", 1201);
        row.values[row.table.getFieldIndex("DSL")] = "";
        row.values[row.table.getFieldIndex("ZSL")] = "";
        row.values[row.table.getFieldIndex("XSL")] = "";
        row.values[row.table.getFieldIndex("RowId")] = "0";
        row.values[row.table.getFieldIndex("quantity")] = "";
        row.values[row.table.getFieldIndex("Amount")] = "";
        row.values[row.table.getFieldIndex("XSDWLX")] = "";
        row.setInt("jgjb", level);
        row.setDecimal("price", rowPrice);
        row.setDecimal("xtdj", rowPrice);
    }

    /**
     * Shows and stores a chosen per-smallest-unit price. Display is per current unit at 2 places,
     * storage at 8 places. Level 3 skips the sale-type ratio, every other level multiplies by it.
     * Amount is recomputed when quantities exist.
     */
    public final void applyPrice(BigDecimal price2, int level) {
        priceEdit.clearFocus();
        amountEdit.clearFocus();
        BigDecimal displayPrice;
        BigDecimal pricePerBase;
        BigDecimal pricePerProduct;
        if (unitMode == 0) {
            pricePerBase = price2.multiply(smallUnitRate);
            // For example, price 1.5, rate 12 and ratio 0.9 at level 1 display 16.20; at level 3
            // they display 18.00.
            if (level == 3)
                displayPrice = pricePerBase.setScale(2, BigDecimal.ROUND_HALF_UP);
            else
                displayPrice = pricePerBase.multiply(saleTypeInfo.price).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else if (!midUnitName.equals("") && midUnitRate.compareTo(BigDecimal.ZERO) > 0 && unitMode == 1) {
            pricePerBase = price2.multiply(midUnitRate);
            if (level == 3)
                displayPrice = pricePerBase.setScale(2, BigDecimal.ROUND_HALF_UP);
            else
                displayPrice = pricePerBase.multiply(saleTypeInfo.price).setScale(2, BigDecimal.ROUND_HALF_UP);
        } else {
            pricePerBase = price2;
            if (level == 3)
                displayPrice = price2.setScale(2, BigDecimal.ROUND_HALF_UP);
            else
                displayPrice = price2.multiply(saleTypeInfo.price).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        ValueHelper.setEditStripped(displayPrice, priceEdit);

        // Storage for the same example is 1.35000000 at level 1, or 1.50000000 at level 3.
        if (level != 3) {
            pricePerProduct = price2.multiply(saleTypeInfo.price).setScale(8, BigDecimal.ROUND_HALF_UP);
        } else {
            pricePerProduct = price2.setScale(8, BigDecimal.ROUND_HALF_UP);
        }
        price = pricePerProduct;
        double dslquantity2 = dslQuantity.doubleValue();
        double xslquantity2 = xslQuantity.doubleValue();
        double zslquantity2 = zslQuantity.doubleValue();
        // Without any quantity only `price` and the level change; the row's Price field is left as
        // it was.
        if ((dslquantity2 + xslquantity2 + zslquantity2) > 0) {
            BigDecimal totalQuantity = dslQuantity.multiply(smallUnitRate).add(xslQuantity).add(zslQuantity.multiply(midUnitRate));
            BigDecimal amount = price.multiply(totalQuantity).setScale(2, BigDecimal.ROUND_HALF_UP);
            amountEdit.setText(formatDecimal(amount));

            currentRow.setDecimal("Price", pricePerProduct);
            currentRow.setDecimal("Amount", amount);//重算金额

            setEditRowValue(currentRow);
            sendUpdateBroadcast();
        }
        setPriceLevel(level);//必须在修改后再通知主程序保存到网格和历史行
        notifyPriceChange();
    }

    /**
     * Returns true when the proposed quantities can be sold. The checks run in order: sale type
     * configured, each value at most Integer.MAX_VALUE, whole smallest-unit conversions, mid rate
     * set, non-zero price for normal sale types, and stock when stockFlag is 0. Each failure shows
     * its own message.
     */
    public boolean validateQuantities(BigDecimal dslQuantity2, BigDecimal zslQuantity2, BigDecimal xslQuantity2) {
        if (!checkSaleTypeSet()) {
            return false;
        } else {
            String errorMessage;
            if (dslQuantity2.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && zslQuantity2.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0 && xslQuantity2.compareTo(BigDecimal.valueOf(Integer.MAX_VALUE)) <= 0) {
                // For example, 0.5 big units at rate 12 is 6 and passes, while 0.3 gives 3.6 and
                // is rejected.
                if (dslQuantity2.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.fractionalPart(dslQuantity2.multiply(smallUnitRate)) > 0)
                    errorMessage = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                else if (zslQuantity2.compareTo(BigDecimal.ZERO) > 0 && midUnitRate.compareTo(BigDecimal.ZERO) == 0)
                    errorMessage = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                else if (zslQuantity2.compareTo(BigDecimal.ZERO) > 0 && NumberUtils.fractionalPart(zslQuantity2.multiply(midUnitRate)) > 0)
                    errorMessage = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                else if (price.compareTo(BigDecimal.ZERO) == 0 && saleTypeInfo.price.compareTo(BigDecimal.ZERO) != 0) {
                    // This case returns without the generic toast below.
                    UiHelper.showToast("该产品的单价为0，不允许正常销售!");
                    return false;
                } else {
                    // The stock reservation is only attempted for products with spsx 0.
                    if (stockFlag == 0) {
                        Row curRow = currentRow;
                        UUID stockId = product.getDisplayId();
                        Date expireTime = ConvertUtils.toDate(produceDate);
                        // Total smallest-unit quantity combined by ValueHelper into an int.
                        int quantity = ValueHelper.sumDecimalsToInt(zslQuantity2, midUnitRate, dslQuantity2.multiply(smallUnitRate), xslQuantity2);
                        if (!getProductOperator().recordEntry(curRow, stockId, expireTime, quantity) && stockFlag == 0) {
                            errorMessage = "库存不足！";
                            showStockWarning(errorMessage);
                            return false;
                        }
                        // Clears a stock warning left by an earlier failure, but leaves price
                        // warnings in place.
                        if (errorView.getText().toString().indexOf("库存不足！") >= 0) {
                            hideStockWarning();
                        }
                    }
                    return true;
                }
            } else {
                errorMessage = "输入的数量过大，请重新输入！";
            }
            UiHelper.showToast(errorMessage);
            return false;
        }
    }

    /**
     * True when at least one sale type exists; otherwise shows guidance to configure sale types in
     * the back office.
     */
    public final boolean checkSaleTypeSet() {
        if (getSaleTypeTable().getRowCount() > 0) return true;
        UiHelper.showMessage(feedback, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
        return false;
    }

    /**
     * Deferred-bind entry point: binds the row saved by `bindItem` and marks the item loaded.
     */
    @Override
    public void load() {
        bindRow(currentRow4, rowIndex);//绑定编辑行产品数据
        handled = true;
    }

    /**
     * Returns the jf value as sljfxs × quantity + jejfxs × the passed amount, rounded by
     * `NumberUtils.round2`. It returns zero outside the session's date range or when `price` is
     * zero. Callers pass the line amount as the first argument.
     */
    public final BigDecimal computeJf(BigDecimal price2, BigDecimal quantity) {
        if (!UserSession.isInDateRange() || price.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        BigDecimal rxjf = ValueHelper.multiplyFieldDecimal(currentRow.table, "sljfxs", currentRow, -1, quantity);
        BigDecimal hsjf = ValueHelper.multiplyFieldDecimal(currentRow.table, "jejfxs", currentRow, -1, price2);
        return NumberUtils.round2(rxjf.add(hsjf));
    }

    @Override //复制固定值到用于上传的编辑行
    public void copyEditFields(Row record, String... fieldNames) {
        // A null record or one without an editrow is ignored.
        if (record == null) return;
        Object editRow = record.getExtra("editrow");
        if (editRow != null) {//当editRow不为空时，复制该行的固定值到editrow行
            Row targetRow = (Row) editRow;
            for (String value : fieldNames) {
                targetRow.setValue(value, record.getValue(value));
            }
        }
    }

    /**
     * Called for every item bind. It stores the row and its extras, fills name, model and number,
     * and then binds fully unless this is a payload rebind, in which case full binding waits for
     * `load()`.
     */
    @Override
    public void bindItem(int position, Row record, boolean payload) {
        rowIndex = position;
        currentRow4 = record;
        // RowIndex and type are read later by `openProductDialog`.
        currentRow4.extras.put("RowIndex", position);
        currentRow4.extras.put("type", consignmentType);
        product = new ProductInfo(currentRow4.getUuid(currentRow4.table.getFieldIndex("productId")));
        productName = currentRow4.getString(currentRow4.table.getFieldIndex("productName"));
        productModel = currentRow4.getString(currentRow4.table.getFieldIndex("ProductModel"));
        // The number comes from the row's position in its table, not the adapter position.
        setRowNumber(currentRow4.table.indexOfRow(currentRow4));//设置该行的行号
        historyLabel.setVisibility(currentRow4.getBoolean("lsxs") ? View.VISIBLE : View.GONE);

        // deliveryType 2201 shows the plain name, 2202 adds "(主)" and 2203 adds "(子)"; any other
        // type shows no name, only the model.
        String productTitle = getProduct().deliveryType == 2201 ? getProduct().productName : "";
        if (getProduct().deliveryType == 2202) productTitle = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(主)");
        if (getProduct().deliveryType == 2203) productTitle = ValueHelper.appendTwoReturn(new StringBuilder(), getProduct().productName, "(子)");
        String content = ValueHelper.newBuilderPair(productTitle, " ").append(productModel).toString();
        SpannableString spanText = new SpannableString(content);
        // The colour and 0.8 size spans cover everything after the title, that is the separator
        // and the model.
        spanText.setSpan(new ForegroundColorSpan(androidx.core.content.ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), productTitle.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanText.setSpan(new RelativeSizeSpan(0.8f), productTitle.length(), content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        productNameView.setText(spanText);

        if (getProduct().deliveryType == 2201)
            productNameView.setTextColor(getResources().getColor(R.color.text_color));

        else if (getProduct().deliveryType == 2202)
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_orange16));

        else if (getProduct().deliveryType == 2203)
            productNameView.setTextColor(getResources().getColor(R.color.ics_swatch_green16));

        // A recycled view may still show the previous row's warning.
        hideStockWarning();//重绑定时需要清除errorText

        // A payload rebind leaves `handled` false so the list later calls `load()`.
        if (!payload) {
            bindRow(currentRow4, rowIndex);//绑定编辑行产品数据
            handled=true;
        } else {
            handled=false;//载入标记重置
        }

    }

    /**
     * Price and amount always share one enabled state, since editing either changes the price.
     */
    private void setDJEnable(boolean enabled) {
        priceEdit.setEnabled(enabled);
        amountEdit.setEnabled(enabled);
    }


    /**
     * Queried once for the current consignmentType and reused on later calls.
     */
    private Table getSaleTypeTable() {
        if (saleTypeTable == null) {
            saleTypeTable = querySaleTable(consignmentType);
        }
        return saleTypeTable;
    }

    /**
     * Checks the row's stored Price against min/max bounds and shows a warning, or clears the
     * warning area when no bound is broken. Only levels 1, 3 and 7 are checked, and the min test
     * runs before the max test.
     */
    public static void applyPriceCheck(SaleRowEditor2 self) {//价格的第二次判断
        if (self.currentRow == null) return;
        BigDecimal rowPrice = self.currentRow.getDecimal(self.currentRow.table.getFieldIndex("Price"), -1);

        // Consignment type 1 uses the clzdsj/clzgsj bounds.
        if (self.consignmentType == 1 && self.stockFlag == 0) {
            BigDecimal maxPrice = self.currentRow.getDecimal(self.currentRow.table.getFieldIndex("clzgsj"), -1);
            BigDecimal minPrice = self.currentRow.getDecimal(self.currentRow.table.getFieldIndex("clzdsj"), -1);
            // A price below the minimum warns with flag 0 and stops.
            if (rowPrice.compareTo(minPrice) < 0 && (self.priceLevel5 == 1 || self.priceLevel5 == 3 || self.priceLevel5 == 7)) {
                self.showPriceWarning(minPrice, 0);
                return;
            }
            if (maxPrice.doubleValue() > 0 && rowPrice.compareTo(maxPrice) > 0 && (self.priceLevel5 == 1 || self.priceLevel5 == 3 || self.priceLevel5 == 7)) {
                self.showPriceWarning(maxPrice, 1);
                return;
            }
        }
        // Types 0 and 3 use zdsj/zgsj, and only when price editing is allowed and spsx is 0.
        if ((self.consignmentType == 0 || self.consignmentType == 3) && self.getAllowModifyPrice() && self.stockFlag == 0) {//允许调价且spsx为0
            BigDecimal minPrice = self.currentRow.getDecimal(self.currentRow.table.getFieldIndex("zdsj"), -1);
            BigDecimal maxPrice = self.currentRow.getDecimal(self.currentRow.table.getFieldIndex("zgsj"), -1);
            if (rowPrice.compareTo(minPrice) < 0 && (self.priceLevel5 == 1 || self.priceLevel5 == 3 || self.priceLevel5 == 7)) {
                self.showPriceWarning(minPrice, 0);
                return;
            }
            //前提是最高价必须有值
            if (maxPrice.doubleValue() > 0 && rowPrice.compareTo(maxPrice) > 0 && (self.priceLevel5 == 1 || self.priceLevel5 == 3 || self.priceLevel5 == 7)) {
                self.showPriceWarning(maxPrice, 1);
                return;
            }
        }
        // No warning applies, so any previous message, including a stock one, is hidden.
        self.hideStockWarning();
    }

    /**
     * Formats the bound in the current display unit and shows it as a warning; `min` 0 means the
     * minimum, any other value the maximum.
     */
    public void showPriceWarning(BigDecimal price, int min) {
        StringBuilder summaryText = new StringBuilder();
        // For example, a per-unit bound of 1.5 with rate 12 in unitMode 0 shows as "18.00/" plus
        // the big unit name.
        switch (unitMode) {
            case 1:
                if (midUnitRate.compareTo(BigDecimal.ZERO) > 0) {
                    ValueHelper.appendScaled(price, midUnitRate, 2, BigDecimal.ROUND_HALF_UP, summaryText);
                    summaryText.append("/");
                    summaryText.append(midUnitName);
                } else {
                    ValueHelper.appendStripped(price, summaryText, "/");
                    summaryText.append(smallUnitName);
                }
                break;
            case 2:
                ValueHelper.appendStripped(price, summaryText, "/");
                summaryText.append(smallUnitName);
                break;
            default:
                ValueHelper.appendScaled(price, smallUnitRate, 2, BigDecimal.ROUND_HALF_UP, summaryText);
                summaryText.append("/");
                summaryText.append(bigUnitName);
                break;
        }
        String priceText = summaryText.toString();//显示某单位价格值
        summaryText = new StringBuilder();
        // Users whose session flag allows it, outside consignment type 1, get a softer "提示" text;
        // others are told to adjust.
        if (min == 0) {
            if (UserSession.isSaleAllowed() && consignmentType != 1) {
                ValueHelper.appendThree(summaryText, "提示！产品最低售价(", priceText, ")");
            } else {
                ValueHelper.appendThree(summaryText, "低于最低价(", priceText, ")，请调整");
            }
        } else {
            if (UserSession.isMonthlyCollectionAllowed() && consignmentType != 1) {
                ValueHelper.appendThree(summaryText, "提示！产品最高售价(", priceText, ")");
            } else {
                ValueHelper.appendThree(summaryText, "高于最高价(", priceText, ")，请调整");
            }
        }
        showStockWarning(summaryText.toString());
    }

    /**
     * Lazy-bind state for DelayBindRecyclerView.
     */
    @Override
    public boolean isLoaded() {
        return handled;
    }

    @Override
    public void init2() {
        orderSaleType = consignmentType;
    }


    /**
     * Text-change handler for the dsl field. Valid or programmatic changes recompute which unit is
     * editable, and user edits commit. Invalid typed input is reverted to the cached quantity.
     */
    public void onDslChanged() {
        if (currentRow == null) return;
        // Unfocused changes skip validation, because they come from code such as `bindRow` or the
        // step buttons.
        if (!dslEdit.hasFocus() || isInputValid()) {
            priceLevel = getQuantityType();
            updateQuantityEnabled();
            if (dslEdit.hasFocus()) {
                commitRow();
            }
        } else {
            // Focus is dropped before the revert so the restored text does not re-enter this
            // branch.
            dslEdit.clearFocus();
            dslEdit.setText(formatDecimal(dslQuantity));//恢复旧的显示值
        }
    }

    public ProductInfo getProduct() {
        return product;
    }

    /**
     * Same flow as `onDslChanged` for the zsl field.
     */
    public void onZslChanged() {
        if (currentRow == null) return;
        if (!zslEdit.hasFocus() || isInputValid()) {
            priceLevel = getQuantityType();
            updateQuantityEnabled();
            if (zslEdit.hasFocus()) {
                commitRow();
            }
        } else {
            zslEdit.clearFocus();
            zslEdit.setText(formatDecimal(zslQuantity));//恢复旧的显示值
        }
    }

    /**
     * Same flow as `onDslChanged` for the xsl field.
     */
    public void onXslChanged() {
        if (currentRow == null) return;
        if (!xslEdit.hasFocus() || isInputValid()) {
            priceLevel = getQuantityType();
            updateQuantityEnabled();//根据输入的值改变是否能够输入
            if (xslEdit.hasFocus()) {
                commitRow();
            }
        } else {
            xslEdit.clearFocus();
            xslEdit.setText(formatDecimal(xslQuantity));//恢复旧的显示值
        }
    }

    /**
     * Validates the three fields as currently typed.
     */
    public boolean isInputValid() {
        BigDecimal dslQuantity2 = ValueHelper.parseEditDecimal(dslEdit);
        BigDecimal zslQuantity2 = ValueHelper.parseEditDecimal(zslEdit);
        // xsl is parsed through ConvertUtils, unlike the other two fields.
        BigDecimal xslQuantity2 = ConvertUtils.toDecimal(xslEdit.getText().toString());
        return validateQuantities(dslQuantity2, zslQuantity2, xslQuantity2);
    }

    /**
     * Cancels queued background tasks tagged "priceValueChange" and then queues the min/max check.
     */
    public final void notifyPriceChange() {
        BackgroundExecutor.cancelAll("priceValueChange", true);//发送单价改变的通知
        requestPriceRefresh();
    }

    /**
     * Factory for the concrete view. The context must be a MainActivity, since it receives the
     * input fields and becomes `feedback`.
     */
    public static SaleRowEditor2 create(Context context) {
        SaleRowEditor2 view = new EditableProductItemView(context, null, R.attr.list_item_upload_data);
        // Called by hand so the child views are looked up before the fields below are used.
        view.onFinishInflate();
        ((MainActivity) context).attachInputField(view.dslEdit);
        ((MainActivity) context).attachInputField(view.xslEdit);
        ((MainActivity) context).attachInputField(view.zslEdit);
        ((MainActivity) context).attachInputField(view.priceEdit);
        ((MainActivity) context).attachInputField(view.amountEdit);
        // Must be set before any dialog or message helper that uses feedback runs.
        view.feedback = ((MainActivity) context);
        // All five numeric fields share the listener that toggles search mode.
        view.priceEdit.setOnTouchListener(view.touchListener);
        view.amountEdit.setOnTouchListener(view.touchListener);
        view.dslEdit.setOnTouchListener(view.touchListener);
        view.zslEdit.setOnTouchListener(view.touchListener);
        view.xslEdit.setOnTouchListener(view.touchListener);
        // Clears any image left in the view.
        view.productImage.setImageBitmap(null);//清空之前设置的图片
        return view;
    }

    /**
     * Shows a message in the error view; the empty setError call also shows the field's error
     * marker.
     */
    public final void showStockWarning(String msg) {
        errorView.setVisibility(View.VISIBLE);
        errorView.setError("");
        errorView.setText(msg);
    }

    /**
     * Queues message 10; the check runs later on the main thread, after current edits.
     */
    public void requestPriceRefresh() {
        uiHandler.sendEmptyMessage(10);
        Log.d(TAG, "loadPriceChagne: ");
    }

    /**
     * Static bridge used from the handler, which runs as an anonymous class.
     */
    public static void refreshSaleType(SaleRowEditor2 self) {
        self.showSaleTypeName();
    }

    /**
     * priceLevel 0 enables all three fields; 1, 2 or 3 enables only the field for that unit.
     */
    public final void updateQuantityEnabled() {
        //根据数量录入的单位类型确定哪一个可编辑
        dslEdit.setEnabled(priceLevel == 1 || priceLevel == 0);
        zslEdit.setEnabled(priceLevel == 2 || priceLevel == 0);
        xslEdit.setEnabled(priceLevel == 3 || priceLevel == 0);
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    /**
     * Clears the text and error marker; when the view is already GONE there is nothing to reset.
     */
    public final void hideStockWarning() {
        if (errorView.getVisibility() == View.GONE) return;
        errorView.setVisibility(View.GONE);
        errorView.setError(null);
        errorView.setText("");
    }

    /**
     * Static bridge to the private `setSaleType`, used by the picker callback.
     */
    public static void setSaleTypeOf(SaleRowEditor2 self, int saleType) {
        self.setSaleType(saleType);
    }

    /**
     * Applies a GiftUnit left in the row's "yyxs" extra. It picks the quantity field whose unit
     * name matches, switches to sale type 1202 ("赠品") when it has a gift, and types the quantity.
     * The extra is then cleared so it runs only once.
     */
    public static void applyPendingSelection(SaleRowEditor2 self) {
        if (self.currentRow4 != null && self.currentRow4.getExtra("yyxs") != null && self.currentRow4.getExtra("yyxs") instanceof GiftUnit) {
            GiftUnit giftObject = (GiftUnit) self.currentRow4.getExtra("yyxs");
            // Requires a unit name and a non-zero quantity; otherwise only the extra is cleared.
            if (giftObject != null && giftObject.unitName != null && !giftObject.unitName.isEmpty() && giftObject.quantity != 0) {
                int targetUnits = 0;
                // A conversion rate of 1 always uses the smallest-unit field. Otherwise the unit
                // is matched by name, with the big unit tried first; no match leaves targetUnits
                // at 0 and nothing is entered.
                if (self.product.conversionRate.intValue() == 1) {
                    targetUnits = 3;
                } else if (self.product.bigUnit.equals(giftObject.unitName)) {
                    targetUnits = 1;//显示数量在大单位上
                } else if (self.product.midUnitName.equals(giftObject.unitName)) {
                    targetUnits = 2;
                } else if (self.product.smallUnit.equals(giftObject.unitName)) {
                    targetUnits = 3;
                }

                Log.d(self.TAG, ValueHelper.newBuilder("yyxs: zp:").append(giftObject.hasGift).toString());
                Log.d(self.TAG, ValueHelper.newBuilder("yyxs: ").append(giftObject.hasGift).toString());//调试信息
                if (targetUnits != 0) {//单位不为0
                    // `setSaleType` here posts another message 2, which finds the extra already
                    // cleared and skips this step.
                    if (giftObject.hasGift) {//有赠品时,销售类型等于赠品
                        self.setSaleType(1202);
                        self.saleTypeInfo = new SaleType(1202, "赠品", BigDecimal.ZERO);
                        if (self.currentRow != null) {
                            self.currentRow.values[self.currentRow.table.getFieldIndex("saleType")] = "1202";
                        }
                        self.showSaleTypeName();
                        self.loadSalePrice();//调用价格
                    }
                    // Focus is requested first so the change handler treats the setText as user
                    // input and commits it.
                    switch (targetUnits) {
                        case 1:
                            self.dslEdit.requestFocus();
                            self.dslEdit.setText(giftObject.quantity + "");
                            break;
                        case 2:
                            self.zslEdit.requestFocus();
                            self.zslEdit.setText(giftObject.quantity + "");
                            break;
                        default:
                            self.xslEdit.requestFocus();
                            self.xslEdit.setText(giftObject.quantity + "");
                            break;
                    }
                }
            }
            // Cleared even when nothing was applied.
            self.currentRow4.extras.put("yyxs", null);
        }
    }

    /**
     * Static bridge to `selectPriceScheme`.
     */
    public static void selectPriceSchemeOf(final SaleRowEditor2 self, final Row row) {
        self.selectPriceScheme(row);
    }

    /**
     * Static bridge to the private `setPriceLevel`.
     */
    public static void setPriceLevelOf(SaleRowEditor2 self, int level) {
        self.setPriceLevel(level);
    }
}
