/*
 * A list row that edits how much of one product to take under a return plan, in big, mid and small
 * units. It keeps an editable sale row in step with the fields. It loads lazily: bindItem fills
 * the label and then runs load() at once, or marks the row unloaded when checked. load() resolves
 * the product and its remaining plan quantity, then bindRow reads units, conversion rates,
 * quantities and sale type from the Row. Buttons, focus loss and the handler's queued messages
 * push edits through checkQuantities and commitQuantities, which write to currentRow, to a linked
 * "editrow" in the sale table and to the change listener. The fields currentRow, priceLevel and
 * saleTypeItem are shared by all these paths.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Observable;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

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
import app.sale.fragment2.SaleItemFragment2;
import app.sales.ReturnPlan;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import static app.util.bind.ValueHelper.addAndStoreField;
import static app.util.bind.ValueHelper.logConcat;
import static app.util.bind.ValueHelper.newBuilder;
import static app.util.bind.ValueHelper.parseEditDecimal;
import static app.util.bind.ValueHelper.parseEditDouble;
import static app.util.bind.ValueHelper.parseEditIntValue;
import static app.util.bind.ValueHelper.parseTrimmedDecimal;
import static app.util.bind.ValueHelper.putBundleDecimal;
import static app.util.bind.ValueHelper.setTextSum;
import static app.util.bind.ValueHelper.singleStringBundle;
import static app.util.bind.ValueHelper.sumDecimalProduct;
import static app.util.bind.ValueHelper.sumDecimalsToInt;

/**
 * 提货计划项商品
 *
 */
public class SaleRowEditor3 extends SaleItemView2 implements DelayBindRecyclerView.LazyItem {

    /**
     * Return plan whose remainingQuantity limits the committed total; set by showRemainder and may
     * be null, in which case commitQuantities skips the limit check.
     */
    public ReturnPlan quota;

    /**
     * Shown only when the product has pendingReview set; otherwise GONE.
     */
    public ImageView warningImage;

    /**
     * Receives the row number in setRowNumber and is also passed to highlightStock after each bind
     * or commit.
     */
    public TextView rowNumberView;

    /**
     * Text is set by handler message 1 from the message's String obj.
     */
    public TextView messageLabel;

    /**
     * Shows the product name followed by a smaller, coloured model text, built in bindItem.
     */
    public TextView productLabel;

    // 大单位
    public EditText bigEdit;
    public TextView bigUnitLabel;
    public Button bigPlusButton;
    public Button bigMinusButton;

    // 中单位
    public EditText midEdit;
    public TextView midUnitLabel;
    public Button midPlusButton;
    public Button midMinusButton;

    // 小单位
    public EditText smallEdit;
    public TextView smallUnitLabel;
    public Button smallPlusButton;
    public Button smallMinusButton;

    /**
     * Hidden for sale type id 1201, otherwise shows the sale type name.
     */
    public TextView saleTypeLabel;
    /**中小单位换算*/
    public LinearLayout smallLayout;
    /**大小单位换算*/
    public LinearLayout unitConvertLayout;
    /**中单位换算提示*/
    public LinearLayout midLayout;

    /** 错误提示 */
    public TextView errorLabel;

    /**
     * Holds the remaining/agreed/returned text whose first segment is tappable to fill the
     * quantity fields.
     */
    public TextView remainingLabel;

    /**
     * Visible only when gwcShow is set, checked on every bindRow.
     */
    public Button splitButton;

    /**
     * Target of loadProductImage; build clears its bitmap so a recycled view does not keep an old
     * image.
     */
    public ImageView detailImage;
    /**
     * Stays -1 until bindItem or bindRow supplies a position.
     */
    public int rowIndex = -1;

    /**
     * Mid-to-small rate read from zjhsbl; zero or less hides the mid layout and makes
     * checkQuantities reject any mid quantity.
     */
    public BigDecimal convertRate = BigDecimal.ZERO;
    /**
     * Big-to-small rate read from ProductConvertRate; used to turn big quantities into the total
     * and to scale the picker price.
     */
    public BigDecimal productConvertRate = BigDecimal.ZERO;
    /**
     * Chosen in bindRow and used by showSaleTypePicker to scale the unit price: 0 multiplies by
     * productConvertRate, 1 by convertRate (when positive), 2 leaves it unchanged.
     */
    public int priceMode = 0; // 0 大单位, 1 中单位, 2 小单位

    /**可编辑数量 dsl*/
    public BigDecimal bigQty = BigDecimal.ZERO;
    /**可编辑数量 zsl*/
    public BigDecimal midQty = BigDecimal.ZERO;
    /**可编辑数量 xsl*/
    public BigDecimal smallQty = BigDecimal.ZERO;

    /**
     * Null until setSaleType runs, so updateSaleTypeLabel and refreshRow need bindRow to have set
     * a type first.
     */
    public SaleType saleTypeItem = null;

    public ProductInfo product = null;

    /**
     * Read from BrandId in load and passed to the price query in refreshPrice.
     */
    public UUID brandId = GuidHelper.emptyGuid();

    public String bigUnitName = "";

    public String midUnitName = "";

    public String smallUnitName = "";

    /**
     * Last price level applied through setPriceLevel (never below 1); handler message 5 reapplies
     * it to the row.
     */
    public int priceLevel6;
    public String productName = "";
    public String productModel = "";

    /**
     * Copied from the row's fhjhid column in bindItem.
     */
    public UUID splitId = GuidHelper.emptyGuid();

    //商品的上下架状态
    public int productStatus = 0;

    /**记录销售类型表*/
    public Table saleTypeTable = null;

    /**
     * Row handed in by bindItem; load reads it, so bindItem must run before load.
     */
    public Row dataRow;
    /**主表销售类型(提货)*/
    public int consignmentType = 0;

    /**
     * On finger lift, lets the host prepare and refresh input state and then focuses the field. It
     * returns true to consume only the up event; other actions fall through to the EditText.
     */
    @SuppressLint("ClickableViewAccessibility")
    public View.OnTouchListener touchListener = (v, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            feedback.prepareInput();
            feedback.refreshInputState();
            v.requestFocus(); //获取焦点
            return true;
        }
        return false;
    };

    /**
    * Handles messages that should be run on the UI thread.
    */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            // Runs on the main looper, so worker results can post here to touch views. Message 1
            // sets messageLabel, 2 refreshes the sale type label and price (posted by
            // setSaleType), 5 reapplies the stored price level and saves a non-empty row, and 8
            // reloads the row through refreshRow.
            switch (inputMessage.what) {
                case 1:
                    messageLabel.setText((String) inputMessage.obj);
                    break;
                case 2:
                    updateSaleTypeLabel();
                    refreshPrice();
                    break;

                case 5: // 行刷新
                    setPriceLevel(priceLevel6);
                    setEditRowValue(currentRow);
                    // Total in small units is big × productConvertRate + small + mid ×
                    // convertRate; e.g. 2 big at 12, 1 mid at 6 and 3 small give 24 + 3 + 6 = 33,
                    // which is positive, so the row is saved; a zero total saves nothing.
                    if(bigQty.multiply(productConvertRate).add(smallQty).add(midQty.multiply(convertRate)).compareTo(BigDecimal.ZERO) > 0){
                        Row newRow;
                        Row oldRow = (Row) currentRow.getExtra("editrow");
                        // Reuses the row already linked as "editrow" so the save updates it;
                        // without a link, a new row is made from the same table and the product
                        // fields are copied in.
                        if (oldRow == null) {
                            newRow = currentRow.table.newRow();
                            copyProductFields(currentRow, newRow);
                        } else {
                            newRow = oldRow;
                        }
                        getDataRowChangeListener().onSave(buildSaleRecord(newRow, getKhda(), consignmentType));
                    }
                    break;

                case 8: // 行刷新
                    refreshRow();
                    break;
            }
        }
    };

    /**
     * Reports the initialized flag, which load sets and bindItem clears when the item is checked.
     */
    @Override
    public boolean isLoaded(){
        return initialized;}

    public boolean initialized = false;

    /**
     * Sets brand and product from dataRow. Uses a cached "fhjh" plan if present; otherwise it
     * queries the plan on the io scheduler and lets SaleCallback handle it on the main thread.
     * bindRow runs right after subscribing and does not wait for that result.
     */
    @Override
    public void load() {
        brandId = dataRow.getUuid(dataRow.table.getFieldIndex("BrandId"));
        setProduct(new ProductInfo(dataRow.getUuid(dataRow.table.getFieldIndex("productId"))));

        if (dataRow.getExtra("fhjh") != null){
            showRemainder((ReturnPlan) dataRow.getExtra("fhjh"));
        } else {
            Observable.create(new SalesRecordSubscriber(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new SaleCallback(this));
        }

        bindRow(dataRow, rowIndex);
        initialized = true;
    }

    /**
     * The context must be a MainActivity, or the cast throws. attrs is null and the default style
     * attribute is list_item_upload_data. onFinishInflate is called directly so the child views
     * exist before the three edits are registered with the activity and given touchListener.
     */
    public static SaleRowEditor3 build(Context context) {
        android.util.AttributeSet attrs = null;

        int defStyleAttr = R.attr.list_item_upload_data;
        ProductEditItemView editor = new ProductEditItemView(context, attrs, defStyleAttr);
        editor.onFinishInflate();
        MainActivity activity = (MainActivity) context;
        activity.attachInputField(editor.bigEdit);
        activity.attachInputField(editor.smallEdit);
        activity.attachInputField(editor.midEdit);
        editor.feedback = activity;
        editor.bigEdit.setOnTouchListener(editor.touchListener);
        editor.midEdit.setOnTouchListener(editor.touchListener);
        editor.smallEdit.setOnTouchListener(editor.touchListener);
        editor.detailImage.setImageBitmap(null);
        return editor;
    }

    /**
     * 构造方法
     *
     */
    public SaleRowEditor3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Copies dsl, zsl and xsl from the row into the quantity fields and edits, then applies
     * updateEditEnabled so only the fields allowed by priceLevel accept input.
     */
    public final void bindQuantities(Row row){
        // 更新界面数据
        bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        bigEdit.setText(formatDecimal(bigQty));
        midEdit.setText(formatDecimal(midQty));
        smallEdit.setText(formatDecimal(smallQty));
        //设置各输入框的可编辑性
        updateEditEnabled();
    }

    /**
     * Synchronous lookup by customer, product and brandId; the map's "price" entry is passed to
     * setXTDJ. Handler message 2 triggers it on the main thread.
     */
    public void refreshPrice() {
        Map map = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, brandId);
        setXTDJ((BigDecimal) map.get("price"));
    }

    private ProductInfo getProduct() {
        return product;
    }

    /**
     * The plan is stored even when null, so a later commit checks no limit. Returned equals agreed
     * minus remaining, e.g. 100 agreed and 30 remaining show 70 returned. Quantities are cut to
     * int before formatting.
     */
    public final void showRemainder(ReturnPlan rp) {
        quota = rp;
        if (rp == null) return;
        SpannableStringBuilder sb = new SpannableStringBuilder();

        String remaining = newBuilder("剩余：").append(product.formatQuantity(rp.remainingQuantity.intValue())).toString();
        sb.append(remaining);

        sb.append(" \r\n= ");

        sb.append(newBuilder("协议：").append(product.formatQuantity(rp.quantity.intValue())).toString());

        sb.append(" - ");

        sb.append("已返：" + product.formatQuantity(rp.quantity.intValue() - rp.remainingQuantity.intValue()));

        // A tap fills the edits with the remaining quantity split by splitQuantity, writing
        // values[2] to big, values[1] to mid and values[0] to small. With a conversion rate of 1,
        // the whole remainder goes to the small field. When enabled is false, every non-zero part
        // is filled; otherwise only the first non-zero of big, mid, small, e.g. parts [3,0,2] fill
        // big with 2 only.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                ProductInfo pi = new ProductInfo(quota.productId);
                int[] values = pi.splitQuantity(quota.remainingQuantity.intValue());
                if (pi.conversionRate.intValue() == 1) {
                    smallEdit.requestFocus();
                    smallEdit.setText("" + quota.remainingQuantity);
                } else if (enabled == false) {
                    if(values[2] > 0){
                        bigEdit.requestFocus();
                        bigEdit.setText("" + values[2]);
                    }
                    if(pi.midUnitRatio > 0){
                        if(values[1] > 0){
                            midEdit.requestFocus();
                            midEdit.setText("" + values[1]);
                        }
                    }
                    if(values[0] > 0){
                        smallEdit.requestFocus();
                        smallEdit.setText("" + values[0]);
                    }
                } else {
                    //仅填入一个输入框
                    if (values[2] > 0) {
                        bigEdit.requestFocus();
                        bigEdit.setText("" + values[2]);
                    } else if (pi.midUnitRatio > 0 && values[1] > 0) {
                        midEdit.requestFocus();
                        midEdit.setText("" + values[1]);
                    } else if (values[0] > 0) {
                        smallEdit.requestFocus();
                        smallEdit.setText("" + values[0]);
                    }
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the tappable text free of the default underline while colour comes from
                // the separate span.
                ds.setUnderlineText(false);
            }
        };
        // Both spans cover only the "剩余：" segment, so only that part reacts to taps and turns
        // blue.
        sb.setSpan(clickableSpan, 0, remaining.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue2)), 0, remaining.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        remainingLabel.setText(sb);
        // ClickableSpan receives taps only when the TextView uses a LinkMovementMethod.
        remainingLabel.setMovementMethod(LinkMovementMethod.getInstance()); //允许事件交互操作
    }

    /**
     * Wraps a SaleItemFragment2 configured with this row's product, customer, sale type table,
     * data row, warehouse, plan and consignment type inside a ProductImageFragment2, then pushes
     * it. RowIndex is unboxed from the row extra, so bindItem must have stored it.
     */
    public void showEditDialog() {
        ProductImageFragment2 frag = ProductImageFragment2.newInstance();
        frag.product = getProduct();
        // Makes sure saleTypeTable is loaded before the fragments are built; the return value is
        // not used here.
        getXSLX();
        frag.dataManager = getKhda();
        SaleItemFragment2 sif2 = SaleItemFragment2.newInstance19(feedback, getProductOperator());
        sif2.productInfo = getProduct();
        sif2.customer = getKhda();
        sif2.unitTable = getXSLX();
        sif2.templateRecord = dataRow;
        sif2.rowIndex = (Integer) dataRow.getExtra("RowIndex");
        sif2.warehouseId = getStockID();
        sif2.returnPlan = quota;
        sif2.consignmentType = consignmentType;
        sif2.addRowListener = onAddNewRowListener;
        sif2.readOnly = enabled;
        frag.salesFragment = sif2;
        frag.imageListener = sif2;

        feedback.pushFragment(frag, false);
    }

    /**
     * Does nothing with one sale type or none. The base price is the brand product's dj when both
     * session flags are on and it is non-zero; otherwise it is the queried price. It is then
     * scaled by priceMode, e.g. 2.5 with priceMode 0 and productConvertRate 12 shows 30. The
     * chosen item's id is passed to setSaleType.
     */
    public void showSaleTypePicker() {
        if(saleTypeTable.getRowCount() <= 1) return;
        BigDecimal saleTypePrice = BigDecimal.ZERO;
        if(UserSession.isPriceEditable && UserSession.isPrintEnabled){
            Table brandTab = SalesQueries.findBrandProducts(getProduct().productId,getKhda().id);
            if(brandTab != null && brandTab.getRowCount() > 0){
                Row row = brandTab.getRow(0);
                BigDecimal brandPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                if(brandPrice.compareTo(BigDecimal.ZERO) != 0) {
                    saleTypePrice = brandPrice;
                }
            }
        }
        if(saleTypePrice.compareTo(BigDecimal.ZERO) == 0) {
            Map priceMap = SalesQueries.getPriceInfo(getKhda().id, getProduct().productId, getProduct().getPpid());
            saleTypePrice = (BigDecimal) priceMap.get("price");
        }
        Bundle bundle = singleStringBundle("title", "选择销售类型");
        if(priceMode == 0){
            saleTypePrice = saleTypePrice.multiply(productConvertRate);
        }else if(priceMode == 1 && convertRate.compareTo(BigDecimal.ZERO) > 0){
            saleTypePrice = saleTypePrice.multiply(convertRate);
        }

        putBundleDecimal(bundle, "unitName", "销售类型", saleTypePrice, "price");
        ListPickerDialog dlg = ListPickerDialog.newInstance(bundle);
        dlg.itemData = getXSLX();
        dlg.showWithCallback(feedback.getSupportFragmentManager(), new ListPickerDialog.ItemSelectedCallback() {
            @Override
            public void onItemSelected(Row item) {
                setSaleType(item.getInt(item.table.getFieldIndex("id")));
            }
        });
    }

    /**
     * Gives 1, 2 or 3 for the first of big, mid, small whose field holds a positive value. It
     * gives 0 when none do or when enabled is false. updateEditEnabled treats 0 as unlocking all
     * three fields.
     */
    private int getXSDWLX() {
        int result = 0;
        if(enabled) {
            if (parseEditDouble(bigEdit) > 0) {
                result = 1;
            } else if (parseEditDouble(midEdit) > 0) {
                result = 2;
            } else if (parseEditIntValue(smallEdit) > 0) {
                result = 3;
            }
        }

        return result;
    }

    /**
     * Queries the sale type table once and caches it in saleTypeTable, so later calls reuse the
     * first result.
     */
    private Table getXSLX() {
        if (saleTypeTable == null) {
            String sql = "select * from xt_mjcs where fid = 1200 and lx = 0 and jgb = 0";
            saleTypeTable = DbUtils.query(sql).getTable(0);
        }

        return saleTypeTable;
    }

    /**销售类型副标题*/
    public final void updateSaleTypeLabel() {
        if (saleTypeItem.id == 1201) {
            saleTypeLabel.setText("");
            saleTypeLabel.setVisibility(INVISIBLE);
        } else {
            saleTypeLabel.setText(saleTypeItem.name);
            saleTypeLabel.setVisibility(VISIBLE);
        }
    }

    private void setProduct(ProductInfo p) {
        this.product = p;
    }

    /**行中后继操作*/
    public final void bindRow(Row row, int index) {
        currentRow = null;
        if (product.pendingReview) {
            warningImage.setVisibility(View.VISIBLE);
        } else {
            warningImage.setVisibility(View.GONE);
        }
        row.getString(row.table.getFieldIndex("ProduceDate"));
        bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        midUnitName = row.getString(row.table.getFieldIndex("ZJLDW"));
        smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        //中小单位之间的换算比例
        convertRate = row.getDecimal(row.table.getFieldIndex("zjhsbl"), -1);
        //大小单位之间的换算比例
        productConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        unitType = row.getInt(row.table.getFieldIndex("mrxsdw"));
        priceLevel = row.getInt(row.table.getFieldIndex("xsdwlx"));
        productStatus = row.getInt(row.table.getFieldIndex("spsx"));

        String b = bigUnitName;
        String m = midUnitName;
        String s = smallUnitName;
        bigUnitLabel.setText(b);

        midUnitLabel.setText(m);
        smallUnitLabel.setText(s);

        // 大小单位名称是否一致
        if(!b.equals(s)){
            unitConvertLayout.setVisibility(VISIBLE);
        }else{
            unitConvertLayout.setVisibility(INVISIBLE);
        }

        // The mid hint needs both a positive mid rate and a mid unit name.
        if(convertRate.compareTo(BigDecimal.ZERO) > 0 && !m.equals("")){
            midLayout.setVisibility(VISIBLE);
        }else{
            midLayout.setVisibility(GONE);
        }

        // Default unit type 1 (with big-price sales on) and type 2 give priceMode 0; other cases
        // that pass this test give 1, and the rest give 2.
        if((unitType == 1 && AppConfig.isBigPriceSales())
                ||(unitType == 2)
                ||(unitType == 3 && (convertRate.compareTo(BigDecimal.ZERO) > 0 && !"".equals(m)) || convertRate.compareTo(BigDecimal.ZERO) <= 0 || m.equals(""))){
            if(unitType == 1 && AppConfig.isBigPriceSales()){
                //大单位
                priceMode = 0;
            }else if(unitType == 2){
                priceMode = 0;
            }else{
                priceMode = 1;
            }
        }else{
            //最小单位
            priceMode = 2;
        }

        // Runs while currentRow is still null, so edit text changes here do not commit anything.
        bindQuantities(row);

        int rowId = row.getInt(row.table.getFieldIndex("rowid"));
        // A rowid of 0 marks a row not yet linked into the sale table; it gets the current
        // warehouse and copies producedate into dyyscrq.
        if (rowId == 0) {
            row.setUuid("ckckid", getStockID());
            row.setValue(row.table.getFieldIndex("dyyscrq"), row.getValue(row.table.getFieldIndex("producedate")));

        }

        // currentRow is restored only after all fields reflect the row, re-enabling the focus and
        // commit paths.
        currentRow = row;
        rowIndex = index;

        highlightStock(rowNumberView, row);

        // For cart rows or rows already linked to an edit row, applies the stored sale type and
        // updates the label now, removing the queued message 2. It keeps jgjb in priceLevel6 and
        // queues message 5 to reapply the level and save. Other rows get sale type 1204.
        if (gwcShow || row.getExtra("editrow") != null) {
            int saleType = row.getInt(row.table.getFieldIndex("saleType"));

            setSaleType(saleType);
            handler.removeMessages(2);
            updateSaleTypeLabel();
            row.getDecimal(row.table.getFieldIndex("xtdj"), -1);

            priceLevel6 = row.getInt(row.table.getFieldIndex("jgjb"));
            handler.sendEmptyMessage(5);
        } else {
            setSaleType(1204);
        }

        // The split button is tied to gwcShow alone.
        if(gwcShow){
            splitButton.setVisibility(View.VISIBLE);
        }else{
            splitButton.setVisibility(View.GONE);
        }
        //品牌编号
        UUID getBrandId = getProduct().getPpid();
        BigDecimal productConvertRate = row.getDecimal(row.table.getFieldIndex("ProductConvertRate"), -1);
        String productBigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
        String productZjDwName = row.getString(row.table.getFieldIndex("zjldw"));
        String productSmallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
        int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
        Observable.create(new StockTextSource(this, getBrandId, productConvertRate, productBigUnitName, productZjDwName, productSmallUnitName, zjhsbl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new TextObserver(this));

        //显示图片
        loadProductImage(row, detailImage);
    }

    /**
     * 数量点击事件
     * @param v 点击的组件
     */
    public void onQuantityClick(View v) {
        //更新对应数值
        BigDecimal nbig = parseTrimmedDecimal(bigEdit);
        BigDecimal nmid = parseTrimmedDecimal(midEdit);
        BigDecimal nsmall = parseTrimmedDecimal(smallEdit);

        //1加按钮判断
        if (v.getId() == bigPlusButton.getId()) {
            // An empty branch means the click is allowed to continue.
            if (bigEdit.isEnabled() || enabled == false) {

            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        } else if (v.getId() == bigMinusButton.getId()) {
            if (bigQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
        } else if (v.getId() == midPlusButton.getId()) {
            if (midEdit.isEnabled() || enabled == false) {
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        } else if (v.getId() == midMinusButton.getId()) {
            if (midQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
        } else if (v.getId() == smallPlusButton.getId()) {
            if (smallEdit.isEnabled() || enabled == false) {
            } else {
                UiHelper.showToastRes(feedback, R.string.msg_ddw);
                return;
            }
        } else if (v.getId() == smallMinusButton.getId()) {
            if (smallQty.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
        }


        BigDecimal newValue = BigDecimal.ZERO;
        // checkQuantities gets the new big value and the trimmed current mid and small text, so a
        // rejected increment leaves the field unchanged.
        if (v.getId() == bigPlusButton.getId()) {

            bigEdit.clearFocus();
            newValue = parseEditDecimal(bigEdit);
            newValue = newValue.add(BigDecimal.ONE);
            //dsl
            if (checkQuantities(newValue, nmid, nsmall)) {
                bigEdit.setText(formatDecimal(newValue));
                UiHelper.focusEditText(bigEdit, false);
                commitQuantities();
            }

            // Fires for a plus click whether or not the increment passed validation.
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
            return;

        } else if (v.getId() == bigMinusButton.getId()) {
            bigEdit.clearFocus();
            newValue = parseEditDecimal(bigEdit);

            newValue = newValue.subtract(BigDecimal.ONE);
            // Floors at zero, e.g. 0.5 − 1 = −0.5 becomes 0.
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            bigEdit.setText(formatDecimal(newValue));
            UiHelper.focusEditText(bigEdit, false);
            commitQuantities();
        } else if (v.getId() == midPlusButton.getId()) {
            midEdit.clearFocus();
            newValue = parseEditDecimal(midEdit);
            newValue = newValue.add(BigDecimal.ONE);
            if (checkQuantities(nbig, newValue, nsmall)) {
                midEdit.setText(formatDecimal(newValue));
                UiHelper.focusEditText(midEdit, false);
                commitQuantities();
            }
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }
            return;

        } else if (v.getId() == midMinusButton.getId()) {
            midEdit.clearFocus();
            newValue = parseEditDecimal(midEdit);

            newValue = newValue.subtract(BigDecimal.ONE);
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            midEdit.setText(formatDecimal(newValue));
            UiHelper.focusEditText(midEdit, false);
            commitQuantities();
        } else if (v.getId() == smallPlusButton.getId()) {
            smallEdit.clearFocus();
            newValue = parseEditDecimal(smallEdit);
            newValue = newValue.add(BigDecimal.ONE);
            if (checkQuantities(nbig, nmid, newValue)) {
                smallEdit.setText(formatDecimal(newValue));
                UiHelper.focusEditText(smallEdit, false);
                commitQuantities();
            }
            if (newShopClick != null) {
                newShopClick.onArrived(v);
            }


        } else if (v.getId() == smallMinusButton.getId()) {

            smallEdit.clearFocus();

            newValue = parseEditDecimal(smallEdit);

            newValue = newValue.subtract(BigDecimal.ONE);
            if (newValue.compareTo(BigDecimal.ZERO) < 0) {
                newValue = BigDecimal.ZERO;
            }
            smallEdit.setText(formatDecimal(newValue));
            UiHelper.focusEditText(smallEdit, false);

            commitQuantities();
        }
    }

    /**
     * 检验协议数量
     */
    public final boolean commitQuantities() {
        if (!isSaleTypeValid()) {
            return false;
        }

        //更新对应数值
        BigDecimal nbig = parseTrimmedDecimal(bigEdit);
        BigDecimal nmid = parseTrimmedDecimal(midEdit);
        BigDecimal nsmall = parseTrimmedDecimal(smallEdit);
        // This total becomes the row's quantity and is compared with the plan's remaining
        // quantity.
        BigDecimal small = sumDecimalProduct(nmid, convertRate, nbig.multiply(productConvertRate), nsmall);
        // Exceeding the plan only shows the error; commit continues and stores the values.
        if (quota != null && quota.remainingQuantity.compareTo(small) < 0) {
            errorLabel.setVisibility(VISIBLE);
            errorLabel.setError("");
            errorLabel.setText("数量大于协议剩余数量。");
        } else {
            hideError();
        }

        // Committed fields are updated after the check so the minus-button guards and focus
        // reverts use these values.
        bigQty = nbig;
        midQty = nmid;
        smallQty = nsmall;

        currentRow.setDecimal("quantity", small);
        // Amount is reset to "0.00" on each commit.
        currentRow.values[currentRow.table.getFieldIndex("Amount")] = "0.00";
        currentRow.setDecimal("DSL", bigQty);
        currentRow.setDecimal("ZSL", midQty);
        currentRow.setDecimal("XSL", smallQty);

        // Stores the unit lock level from the last focus change as XSDWLX.
        currentRow.setInt("XSDWLX", priceLevel);

        Table dt = getSaleTable();
        if (dt != null) {
            // A linked edit row gets fresh product fields. A quantity of 0 or less unlinks it by
            // resetting rowid to "0", removing it from the table and clearing the extra, and
            // reports onUpdate. Otherwise it reports onSave.
            if (currentRow.getExtra("editrow") != null) {
                Row editRow = (Row) currentRow.getExtra("editrow");
                copyProductFields(currentRow, editRow);
                if (currentRow.getInt(currentRow.table.getFieldIndex("quantity")) <= 0) {
                    currentRow.values[currentRow.table.getFieldIndex("rowid")] = "0";
                    dt.rows.remove(editRow);
                    currentRow.extras.put("editrow", null);
                    getDataRowChangeListener().onUpdate(buildSaleRecord(editRow, getKhda(), consignmentType));
                } else {
                    getDataRowChangeListener().onSave(buildSaleRecord(editRow, getKhda(), consignmentType));
                }
            } else {
                // Cart rows get a new edit row with the next rowid from addAndStoreField, are
                // linked through the "editrow" extra and are saved through the listener.
                if (gwcShow) {
                    Row editRow = dt.newRow();
                    currentRow.setInt("rowid", addAndStoreField(dt, "rowid", 1, editRow, "rowid"));
                    currentRow.extras.put("editrow", editRow);
                    copyProductFields(currentRow, editRow);
                    getDataRowChangeListener().onSave(buildSaleRecord(editRow, getKhda(), consignmentType));
                } else {
                    Table rowTable = getSaleTable();
                    if (rowTable != null) {
                        int saleLimit = AppConfig.getRowLimit();
                        // At or over the configured row limit, the row is reset instead of added.
                        // The sale type goes back to 1204 and quantities, rowid, quantity and
                        // amount are cleared. The edits are emptied and unlocked, and the row is
                        // rebound.
                        if (rowTable.getRowCount() >= saleLimit) {
                            logConcat("单据明细最大允许", saleLimit, "条，当前已大于录单上限，如需调整请到【系统设置-参数配置-单据明细最大条数】中进行设置");
                            Row row = currentRow;

                            // currentRow stays null while the edits are cleared so their focus
                            // handlers ignore the changes; it is restored before bindRow.
                            currentRow = null;
                            row.setInt("saleType", 1204);
                            row.values[row.table.getFieldIndex("DSL")] = "";
                            row.values[row.table.getFieldIndex("ZSL")] = "";
                            row.values[row.table.getFieldIndex("XSL")] = "";
                            row.values[row.table.getFieldIndex("RowId")] = "0";
                            row.values[row.table.getFieldIndex("quantity")] = "";
                            row.values[row.table.getFieldIndex("Amount")] = "";
                            bigEdit.setText("");
                            smallEdit.setText("");
                            midEdit.setText("");
                            bigEdit.clearFocus();
                            midEdit.clearFocus();
                            smallEdit.clearFocus();
                            bigEdit.setEnabled(true);
                            smallEdit.setEnabled(true);
                            midEdit.setEnabled(true);
                            currentRow = row;
                            bindRow(row, rowIndex);
                        } else {
                            // Under the limit, a new edit row is numbered, tagged with the
                            // consignment type and isNew, linked, filled from currentRow and
                            // appended to the table before the listener is notified.
                            Row editRow = rowTable.newRow();
                            currentRow.setInt("rowid", addAndStoreField(rowTable, "rowid", 1, editRow, "rowid"));
                            currentRow.setInt("ConsignmentType", consignmentType);
                            currentRow.setInt("XSLX", consignmentType);
                            currentRow.setInt("isNew",1);
                            currentRow.extras.put("editrow", editRow);
                            copyProductFields(currentRow, editRow);
                            rowTable.addRow(editRow);
                            getDataRowChangeListener().onDelete(buildSaleRecord(editRow, getKhda(), consignmentType));
                        }
                    }
                }
            }
        }
        highlightStock(rowNumberView, currentRow);
        return true;
    }
    /**
     * Reloads quantities, sale type and price level from currentRow with it detached, so focus
     * handlers skip. It drops any queued message 5 so an earlier save does not run, and resets
     * xtdj to zero. The sale type is reapplied only when it differs from saleTypeItem.
     */
    private void refreshRow() {
        Row dr = currentRow;
        currentRow = null;
        bindQuantities(dr);
        int saleTypeId = dr.getInt(dr.table.getFieldIndex("saleType"));
        handler.removeMessages(5);
        if (saleTypeId != saleTypeItem.id) {
            setSaleType(saleTypeId);
        }
        setPriceLevel(dr.getInt(dr.table.getFieldIndex("jgjb")));
        //把xtdj 重新设置为0
        setXTDJ(BigDecimal.ZERO);

        updateSaleTypeLabel();
        currentRow = dr;
    }

    /**
     * With an empty type table, it sets a placeholder type 0 and shows one message unless an alert
     * is already up; no refresh is queued. An id not in the table falls back to the first row,
     * e.g. requesting 9999 when absent takes row 0's id and writes it to currentRow. Removing
     * message 2 before sending it collapses repeated calls into one label and price refresh.
     */
    private void setSaleType(int saleTypeId) {
        if (getXSLX().getRowCount() < 1) {
            saleTypeItem = new SaleType(0, "无销售类型", BigDecimal.ZERO);
            if (!UiHelper.isAlertShowing()) {
                UiHelper.showMessage(feedback, "未找到销售类型，请到后台【用户权限】对应【销售类型】重新保存后下载数据");
            }
            return;
        }
        ArrayList<Row> drs = (ArrayList<Row>) getXSLX().findRows("id", Integer.valueOf(saleTypeId));
        BigDecimal priceRate;
        String name;
        if (drs.size() > 0) {
            Row first = drs.get(0);
            priceRate = first.getDecimal(first.table.getFieldIndex("jgb"), -1);
            name = drs.get(0).getString(drs.get(0).table.getFieldIndex("mc"));
        } else {
            Row dr = getXSLX().getRow(0);
            saleTypeId = dr.getInt(dr.table.getFieldIndex("id"));
            priceRate = dr.getDecimal(dr.table.getFieldIndex("jgb"), -1);
            name = dr.getString(dr.table.getFieldIndex("mc"));
        }
        saleTypeItem = new SaleType(saleTypeId, name, priceRate);
        if(currentRow != null){
            if(currentRow.getInt(currentRow.table.getFieldIndex("saleType")) != saleTypeId){
                currentRow.setInt("saleType", saleTypeId);
            }
        }

        handler.removeMessages(2);
        handler.sendEmptyMessage(2);
    }

    /**
     * Stores the position both in rowIndex and in the row's RowIndex extra, which showEditDialog
     * reads. The label styles only the model part, from the end of the name to the end of the
     * text. A checked item is left unloaded for later load; otherwise it loads at once.
     */
    @Override
    public void bindItem(int position, Row row, boolean checked) {
        rowIndex = position;
        dataRow = row;
        row.extras.put("RowIndex", position);
        splitId = dataRow.getUuid(dataRow.table.getFieldIndex("fhjhid"));
        productName = dataRow.getString(dataRow.table.getFieldIndex("productName"));
        productModel = dataRow.getString(dataRow.table.getFieldIndex("ProductModel"));
        String label = productName + " " +productModel;
        SpannableString ss = new SpannableString(label);
        ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.date_dialog_textColor)), productName.length(), label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        ss.setSpan(sizeSpan, productName.length(), label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        productLabel.setText(ss);
        // The number comes from the row's index in its table, not the adapter position.
        setRowNumber(dataRow.table.indexOfRow(dataRow));
        hideError();

        if (checked) {
            initialized = false;
        } else {
            load();
        }
    }

    /**
     * Levels below 1 become 1, e.g. 0 becomes 1. The row's jgjb is written, and the edit row
     * updated, only when currentRow exists and the value changed.
     */
    private void setPriceLevel(int priceLevel) {
        if (priceLevel < 1) {
            priceLevel = 1;
        }
        this.priceLevel6 = priceLevel;

        if (currentRow != null) {
            if (currentRow.getInt(currentRow.table.getFieldIndex("jgjb")) != priceLevel) {
                currentRow.setInt("jgjb", priceLevel);
                setEditRowValue(currentRow);
            }
        }
    }

    @Override
    public void setRowNumber(int number) {
        // Skips silently when the view has no row number label.
        if (rowNumberView != null) {
            setTextSum(number, 1, rowNumberView);
        }
    }

    /**
     * Returns false with a toast at the first failure. The checks are: no sale types, any unit
     * above Integer.MAX_VALUE (2147483647), unit conversion rules, then stock. Products with a
     * non-zero productStatus skip the stock check.
     */
    public boolean checkQuantities(BigDecimal xsldsl, BigDecimal xslzsl, BigDecimal xslxsl) {
        if (!isSaleTypeValid()) {
            return false;
        }
        String info = null;
        // Caps each unit at int range before the stock check turns the total into an int.
        if (xsldsl.compareTo(new BigDecimal(Integer.MAX_VALUE)) > 0
                || xslzsl.compareTo(new BigDecimal(Integer.MAX_VALUE)) > 0
                || xslxsl.compareTo(new BigDecimal(Integer.MAX_VALUE)) > 0) {
            info = "输入的数量过大，请重新输入！";
            UiHelper.showToast(info);
            return false;
        }
        if (xsldsl.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal productConvertRateNew = xsldsl.multiply(productConvertRate);
            if (NumberUtils.toDouble(productConvertRateNew) > 0) {
                info = "输入的大单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                UiHelper.showToast(info);
                return false;
            }
        }
        if (xslzsl.compareTo(BigDecimal.ZERO) > 0) {
            // A mid quantity needs a mid rate; with convertRate zero there is no way to turn it
            // into small units.
            if (convertRate.compareTo(BigDecimal.ZERO) == 0) {
                info = "中单位换算比率没有设置，无法输入中单位数量，请重新输入！";
                UiHelper.showToast(info);
                return false;
            }
            BigDecimal convertRateNew = xslzsl.multiply(convertRate);
            if (NumberUtils.toDouble(convertRateNew) > 0) {
                info = "输入的中单位数量无法根据换算比率转换成小单位数量，请重新输入！";
                UiHelper.showToast(info);
                return false;
            }
        }

        if (productStatus != 0) {
            return true;
        }
        UUID stockOwnerId = getStockID();
        UUID inventoryId = getProduct().getPpid();

        // Stock is checked for the current warehouse and product ppid against the combined total
        // of all three units.
        if (!hasStock(stockOwnerId, inventoryId, sumDecimalsToInt(xslzsl, convertRate, xsldsl.multiply(productConvertRate), xslxsl)) && productStatus == 0) {
            //提示无法超卖
            info = "库存不足！";
            UiHelper.showToast(info);
            return false;
        }
        return true;
    }

    @Override
    public void init2() {
        orderSaleType = consignmentType;
    }

    /**
     * Returns when currentRow is null, as during binding. If big still has focus and validation
     * fails, it reverts the text to the committed bigQty and stops. Otherwise it recomputes the
     * unit lock from the fields, applies it and commits only if big still has focus.
     */
    public void onBigFocusLost() {
        if (currentRow == null) {
            return;
        }
        //验证填写数量是否正确
        if (bigEdit.hasFocus()) {
            if(!validateQuantities()){
                bigEdit.clearFocus();
                bigEdit.setText(formatDecimal(bigQty));
                return;
            }
        }

        priceLevel = getXSDWLX();
        //更新编辑状态
        updateEditEnabled();

        if (bigEdit.hasFocus()) {
            commitQuantities();
        }
    }

    /**
     * 验证填写的数量是否合法
     */
    public boolean validateQuantities() {

        //更新对应数值
        return checkQuantities(parseEditDecimal(bigEdit), parseEditDecimal(midEdit), ConvertUtils.toBigDecimalOrZero((Object) smallEdit.getText().toString()));
    }

    /**
     * Same flow as onBigFocusLost for the mid field, reverting to midQty on failure.
     */
    public void onMidFocusLost() {
        if (currentRow == null) {
            return;
        }
        //验证填写数量是否正确
        if (midEdit.hasFocus()) {
            if(!validateQuantities()){
                midEdit.clearFocus();
                midEdit.setText(formatDecimal(midQty));
                return;
            }
        }

        priceLevel = getXSDWLX();
        //更新编辑状态
        updateEditEnabled();

        if (midEdit.hasFocus()) {
            commitQuantities();
        }
    }

    /**
     * Same flow as onBigFocusLost for the small field, reverting to smallQty on failure.
     */
    public void onSmallFocusLost() {
        if (currentRow == null) {
            return;
        }
        //验证填写数量是否正确
        if (smallEdit.hasFocus()) {
            if(!validateQuantities()){
                smallEdit.clearFocus();
                smallEdit.setText(formatDecimal(smallQty));
                return;
            }
        }

        priceLevel = getXSDWLX();
        //更新编辑状态
        updateEditEnabled();

        if (smallEdit.hasFocus()) {
            commitQuantities();
        }
    }

    /**
     * Returns early when already hidden, avoiding needless view updates on every bind.
     */
    public final void hideError() {
        if (errorLabel.getVisibility() == View.GONE) {
            return;
        }
        errorLabel.setVisibility(View.GONE);
        errorLabel.setError(null);
        errorLabel.setText("");
    }

    /**
     * Gates both checkQuantities and commitQuantities; an empty sale type table shows a message
     * and blocks the sale.
     */
    public final boolean isSaleTypeValid() {
        if (getXSLX().getRowCount() <= 0) {
            UiHelper.showMessage(feedback, "没有指定销售类型，无法完成销售。\n\n请到后台【资料】-【公共参数】-【销售类型】，"+
                    "为相应的销售单添加销售类型。\n\n添加完成之后终端进行数据下载。");
            return false;
        }

        return true;
    }

    /**
     * Level 0 unlocks all three edits, and 1, 2 or 3 leave only big, mid or small editable; e.g.
     * typing 5 in mid gives level 2, locking big and small until mid is cleared.
     */
    public final void updateEditEnabled() {
        bigEdit.setEnabled(priceLevel == 1 || priceLevel == 0);
        midEdit.setEnabled(priceLevel == 2 || priceLevel == 0);
        smallEdit.setEnabled(priceLevel == 3 || priceLevel == 0);
    }
}
