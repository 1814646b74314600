/*
 * A list row for entering a product quantity in up to three units (big, medium, small), keeping
 * its Row and a cart table in step. Binding happens in two stages. bindItem always fills the
 * header, then either loads at once or marks the row as not loaded while the list scrolls. load
 * reads unit names and ratios, fills the quantity boxes, starts background work for the stock text
 * and for matching an already chosen cart entry, and loads the image. Background work reports back
 * through the main-thread handler. Typing and the plus/minus buttons end in recalculateQuantities,
 * which writes the small-unit total to selectedRow, adds, updates or removes the linked cart row,
 * and broadcasts an update.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.util2.AppUtils;
import app.util2.UiHelper;
import app.util2.FlyAnimator;
import app.util2.DateUtils;
import app.main.MainActivity;
import app.sales.GiftUnit;
import app.sales.query.SalesQueries;
import app.config.ProductInfo;
import app.config.BillType;
import app.config.UserSession;
import app.config.AppConfig;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

//商品数量输入item view（大、中、小三个单位）
public class ProductQuantityView2 extends SaleItemView11 implements DelayBindRecyclerView.LazyItem {

    public TextView titleText, productNameText, productModelText, totalText,
            bigUnitNameText, mediumUnitNameText, smallUnitNameText;
    public Button increaseDslButton, decreaseDslButton, increaseZslButton, decreaseZslButton, increaseXslButton, decreaseXslButton;
    public EditText dslEdit, zslEdit, xslEdit;
    public LinearLayout xslRow, bigUnitRow, convertRateRow;
    public ImageView productImage;
    public EditText remarkEdit;
    public TextView produceDateText;

    /**
     * Log tag used by bindData.
     */
    public final String tag = ProductQuantityView2.class.getSimpleName();

    /**
     * Index in the list, -1 until bindItem runs; load saves it before binding and writes it back
     * afterwards.
     */
    public int position = -1;
    public String productName;
    /**
     * Copies DSL, ZSL and XSL from the row into the three quantity fields and edit boxes, then
     * fills the remark box from bz. It does not set selectedRow. load and rebindCurrent keep
     * selectedRow null while it runs, so code reacting to the box changes sees no current row.
     */
    @SuppressLint("SetTextI18n")
    public final void bindData(Row item) {
        int dsl_index = item.table.getFieldIndex("dsl");
        BigDecimal dsl = item.getDecimal(dsl_index, -1);
        int zsl_index = item.table.getFieldIndex("zsl");
        BigDecimal zsl = item.getDecimal(zsl_index, -1);
        int xsl_index = item.table.getFieldIndex("xsl");
        BigDecimal xsl = item.getDecimal(xsl_index, -1);
        dslQuantity = dsl;
        zslQuantity = zsl;
        xslQuantity = xsl;
        // compareTo ignores scale, so both 0 and 0.00 count as zero and leave the box empty
        // instead of showing a zero.
        if (dslQuantity.compareTo(BigDecimal.ZERO) != 0) {
            dslEdit.setText(formatDecimal(dslQuantity));
        } else {
            dslEdit.setText("");
        }
        if (zslQuantity.compareTo(BigDecimal.ZERO) != 0) {
            zslEdit.setText(formatDecimal(zslQuantity));
        } else {
            zslEdit.setText("");
        }
        if (xslQuantity.compareTo(BigDecimal.ZERO) != 0) {
            xslEdit.setText(formatDecimal(xslQuantity));
        } else {
            xslEdit.setText("");
        }
        //remark
        int bz_index = item.table.getFieldIndex("bz");
        String remark = item.getString(bz_index);
        Log.d(tag, ValueHelper.newBuilder("bindData: ").append(remark).toString());
        ValueHelper.setViewFromField(item.table,"bz",item,remarkEdit);
    }

    /**
     * Reads from pendingRow, so bindItem sets that first. While the list is scrolling, this header
     * is the only part that gets bound.
     */
    public final void bindHeader() {
        //序号
        ValueHelper.setTextSum(position, 1, titleText);

        //商品名称
        int productName_index = pendingRow.table.getFieldIndex("productName");
        productName = pendingRow.getString(productName_index);
        productNameText.setText(productName);

        //商品型号
        ValueHelper.setViewFromField(pendingRow.table,"ProductModel",pendingRow,productModelText);

    }

    /**
     * Both ratios come from the row in load and drive recalculateQuantities: total = big ×
     * convertRate + medium × bigToMediumRatio + small. With convertRate 24, ratio 6 and boxes 1,
     * 2, 3, the total is 24 + 12 + 3 = 39 small units.
     */
    public BigDecimal bigToMediumRatio = BigDecimal.ZERO;    //中间单位换算比例
    public BigDecimal convertRate = BigDecimal.ZERO;       //大件单位换算比例

    /**
     * These mirror the three edit boxes. The minus buttons check these values, not the box text,
     * to decide whether there is anything to decrease.
     */
    public BigDecimal dslQuantity = BigDecimal.ZERO;
    public BigDecimal zslQuantity = BigDecimal.ZERO;
    public BigDecimal xslQuantity = BigDecimal.ZERO;

    /**
     * load treats 2000-01-01 as no produce date and shows an empty date text for it.
     */
    public Date produceDate = DateUtils.parseDate("2000-01-01");
    public String bigUnitName = "";
    public String mediumUnitName = "";
    public String smallUnitName = "";
    public ProductInfo productInfo = null;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    totalText.setText((String) msg.obj);
                    break;
                case 8:
                    //重新绑定当前行的数量显示
                    rebindCurrent(ProductQuantityView2.this);
                    break;
            }
        }
    };

    //转换数量
    public void refreshConvertedQuantities() {
        if (UserSession.isCustomerMode) {
            if (null != selectedRow) { //避免selectedRow为空引起的空指针异常
                int zjhsbl_index = selectedRow.table.getFieldIndex("zjhsbl");
                int zjhsbl = selectedRow.getInt(zjhsbl_index);
                int convertRate_index = selectedRow.table.getFieldIndex("ProductConvertRate");
                BigDecimal convertRate = selectedRow.getDecimal(convertRate_index, -1);
                int xsQuantity_index = selectedRow.table.getFieldIndex("XSQuantity");
                int xsQuantity = selectedRow.getInt(xsQuantity_index);
                String dslText = "", zslText = "", xslText = "";
                if (xsQuantity != 0) {
                    int dsl = 0, zsl = 0, xsl = 0;
                    //xsQuantity = dsl * convertRate + zsl * zjhsbl + xsl
                    if (convertRate.intValue() == 1) {    //转换率为1
                        dsl = 0;
                        zsl = 0;
                        xsl = xsQuantity;
                    } else {
                        int zjldwid_index = selectedRow.table.getFieldIndex("zjldwid");
                        // The medium unit is used only when the row has a non-empty zjldwid and a
                        // non-zero zjhsbl; otherwise only big and small parts are produced.
                        if (selectedRow.getUuid(zjldwid_index).compareTo(GuidHelper.emptyGuid()) != 0 && zjhsbl != 0) {
                            dsl = xsQuantity / convertRate.intValue();
                            zsl = (xsQuantity - dsl * convertRate.intValue()) / zjhsbl;
                            xsl = ValueHelper.subtractScaledInt(convertRate, dsl, xsQuantity) - zjhsbl * zsl;
                        } else { //选择了两个单位，不用乘中间单位比例
                            dsl = xsQuantity / convertRate.intValue();
                            xsl = ValueHelper.subtractScaledInt(convertRate, dsl, xsQuantity) - zjhsbl * 0;
                        }
                    }
                    // Zero parts are written as empty text, so such a box shows nothing rather
                    // than 0.
                    dslText = dsl != 0 ? formatQuantity(dsl) : "";
                    zslText = zsl != 0 ? formatQuantity(zsl) : "";
                    xslText = xsl != 0 ? ValueHelper.concatStringInt(xslText, xsl) : "";
                    dslEdit.setText(dslText);
                    zslEdit.setText(zslText);
                    xslEdit.setText(xslText);
                } else {
                    // A zero total writes "0" to the small box when it is visible, otherwise to
                    // the big box.
                    int xslVisible = xslEdit.getVisibility();
                    xslText = "0";
                    if (xslVisible == View.VISIBLE) {
                        xslEdit.setText(xslText);
                    } else {
                        dslEdit.setText(xslText);
                    }
                }
            }
        }
    }

    //当商品数量改变时，更新数量并同步到购物车行
    public final void recalculateQuantities() {
        dslQuantity = ValueHelper.parseTrimmedDecimal(dslEdit);
        zslQuantity = ValueHelper.parseTrimmedDecimal(zslEdit);
        xslQuantity = ValueHelper.parseTrimmedDecimal(xslEdit);
        BigDecimal sum = dslQuantity.multiply(convertRate)
                .add(zslQuantity.multiply(bigToMediumRatio))
                .add(xslQuantity);
        if (xslEdit.getText().toString().trim().isEmpty() && zslEdit.getText().toString().trim().isEmpty() && dslEdit.getText().toString().trim().isEmpty()) {
            selectedRow.setInt("sfpd", 0);      //三个数量都为空
        } else {
            selectedRow.setInt("sfpd", 1);
        }
        selectedRow.setDecimal("quantity",sum);
        selectedRow.setDecimal("DSL",dslQuantity);
        selectedRow.setDecimal("ZSL",zslQuantity);
        selectedRow.setDecimal("XSL",xslQuantity);
        //同步到购物车行
        Table saleTable = getSaleTable();
        if(null != saleTable) {
            // A row already linked through the editrow extra is updated in place. A total of 0 or
            // less resets rowid to "0", removes the linked row from the cart and drops the link,
            // so the next change goes through one of the adding branches.
            if (null != selectedRow.getExtra("editrow")) {      //更新购物车内数据
                Row editrow = (Row)selectedRow.getExtra("editrow");
                copyRowFields(selectedRow,editrow);

                if (selectedRow.getInt(selectedRow.table.getFieldIndex("quantity")) <= 0) {
                    selectedRow.values[selectedRow.table.getFieldIndex("rowid")] ="0";
                    saleTable.rows.remove(editrow);
                    selectedRow.extras.put("editrow", null);
                }
                
            } else if (selected) {  //购物车内添加数据
                Row editrow = saleTable.newRow();
                int rowid = ValueHelper.addAndStoreField(saleTable, "rowid", 1, editrow, "rowid");
                selectedRow.setInt("rowid",rowid);
                selectedRow.extras.put("editrow", editrow);
                copyRowFields(selectedRow,editrow);
            } else {        //购物车内添加数据
                final Table table = getSaleTable();
                Row newRow = table.newRow();
                int rowid = ValueHelper.addAndStoreField(table, "rowid", 1, newRow, "rowid");
                selectedRow.setInt("rowid",rowid);
                selectedRow.extras.put("editrow", newRow);
                copyRowFields(selectedRow,newRow);
                table.addRow(newRow);
            }
        }
        // setPackage limits the broadcast to receivers in this app's package.
        Intent i = new Intent("com.ixrilor.action.ptcp_update");
        i.setPackage(AppUtils.packageName);
        context.sendBroadcast(i);

        //刷新显示库存字段
        updateStockColor(titleText, selectedRow);
    }

    //实例化item view
    public static ProductQuantityView2 createView(final Context context) {
        ProductCategoryKcpdView v = new ProductCategoryKcpdView(context, null, com.ixrilor.fenxiao.R.attr.list_item_upload_data);
        v.onFinishInflate();
        MainActivity mainActivity = (MainActivity) context;
        mainActivity.attachInputField(v.dslEdit);
        mainActivity.attachInputField(v.xslEdit);
        mainActivity.attachInputField(v.zslEdit);
        v.saleAdapter = mainActivity;
        //输入框的触摸事件
        v.dslEdit.setOnTouchListener(v.touchListener);
        v.zslEdit.setOnTouchListener(v.touchListener);
        v.xslEdit.setOnTouchListener(v.touchListener);

        //清空图片
        v.productImage.setImageBitmap(null);

        v.selectedRow = null;
        return v;
    }

    /**
     * Re-fills the quantity boxes from the current row, with selectedRow cleared during bindData
     * and restored afterwards. The handler runs it on the main thread for message 8.
     */
    public static void rebindCurrent(ProductQuantityView2 v) {
        Row selectedRow = v.selectedRow;
        v.selectedRow = null;
        v.bindData(selectedRow);
        v.selectedRow = selectedRow;
    }

    //格式化商品数量
    public final String formatQuantity(double value) {
        String ret = "";
        if (value == 0) {
            return ret;
        }
        if (value % 1 == 0.0) {
            ret = String.format("%1$d", (int) value);
        } else {
            ret = String.valueOf(value);
        }
        return ret;
    }

    /**
     * While scrolling, only the header is bound and dataBound is set to false, so isLoaded reports
     * false until load runs for this row.
     */
    @Override
    public void bindItem(int rowIndex, Row row, boolean isScrolling) {
        position = rowIndex;
        pendingRow = row;
        bindHeader();
        if (!isScrolling) {
            load();
        } else {
            dataBound = false;
        }
    }

    @Override
    public void load() {
        Row row = pendingRow;
        int position = this.position;
        selectedRow = null;
        //单位名称、生产日期、换算比例
        int productId_index = row.table.getFieldIndex("productId");
        UUID productId = row.getUuid(productId_index);
        productInfo = new ProductInfo(productId);
        int ProductProduceDate_index = row.table.getFieldIndex("ProduceDate");
        produceDate = row.getDate(ProductProduceDate_index);
        int ProductBigUnitName_index = row.table.getFieldIndex("ProductBigUnitName");
        bigUnitName = row.getString(ProductBigUnitName_index);
        int zjldw_index = row.table.getFieldIndex("ZJLDW");
        mediumUnitName = row.getString(zjldw_index);
        int ProductSmallUnitName_index = row.table.getFieldIndex("ProductSmallUnitName");
        smallUnitName = row.getString(ProductSmallUnitName_index);
        int zjhsbl_index = row.table.getFieldIndex("zjhsbl");
        bigToMediumRatio = row.getDecimal(zjhsbl_index, -1);
        int ProductConvertRate_index = row.table.getFieldIndex("ProductConvertRate");
        convertRate = row.getDecimal(ProductConvertRate_index, -1);
        //生产日期
        if (produceDate.equals(DateUtils.parseDate("2000-01-01"))) {
            if (!produceDateText.getText().equals("")) {
                produceDateText.setText("");
            }
        } else {
            if (!produceDateText.getText().equals(DateUtils.format2(produceDate, "yyyy-MM-dd"))) {
                produceDateText.setText(DateUtils.format2(produceDate, "yyyy-MM-dd"));
            }
        }

        String productBigUnitName = bigUnitName;
        String productSmallUnitName = smallUnitName;
        String productMediumUnitName = mediumUnitName;
        bigUnitNameText.setText(productBigUnitName);
        mediumUnitNameText.setText(productMediumUnitName);
        smallUnitNameText.setText(productSmallUnitName);
        // The big-unit row is shown only when the big and small unit names differ; INVISIBLE keeps
        // its space in the layout.
        if (!productBigUnitName.equals(productSmallUnitName)) {
            bigUnitRow.setVisibility(View.VISIBLE);
        } else {
            bigUnitRow.setVisibility(View.INVISIBLE);
        }
        // The medium-unit row needs both a ratio above zero and a non-empty medium unit name; GONE
        // removes its space.
        if (bigToMediumRatio.compareTo(BigDecimal.ZERO) > 0 && !mediumUnitName.equals("")) {
            convertRateRow.setVisibility(View.VISIBLE);
        } else {
            convertRateRow.setVisibility(View.GONE);
        }

        //商品数量
        bindData(row);
        selectedRow = row;
        this.position = position;

        //刷新显示库存字段
        updateStockColor(titleText, row);

        // The stock task receives its own values, read from the row at this point, with the medium
        // ratio as an int.
        UUID productId2 = productInfo.productId;
        int ProductProduceDate_index2 = row.table.getFieldIndex("ProduceDate");
        Date produceDate = row.getDate(ProductProduceDate_index2);
        int ProductConvertRate_index2 = row.table.getFieldIndex("ProductConvertRate");
        BigDecimal convertRate2 = row.getDecimal(ProductConvertRate_index2, -1);
        int ProductBigUnitName_index2 = row.table.getFieldIndex("ProductBigUnitName");
        String bigUnitName = row.getString(ProductBigUnitName_index2);
        int zjldw_index2 = row.table.getFieldIndex("zjldw");
        String mediumUnitName = row.getString(zjldw_index2);
        int ProductSmallUnitName_index2 = row.table.getFieldIndex("ProductSmallUnitName");
        String smallUnitName = row.getString(ProductSmallUnitName_index2);
        int zjhsbl_index2 = row.table.getFieldIndex("zjhsbl");
        int zjhsbl = row.getInt(zjhsbl_index2);

        //异步:显示包装文本
        CurrentApplication.singleThreadExecutor.execute(
                new PendingSaveTask(this, productId2, produceDate, convertRate2, bigUnitName,
                        mediumUnitName, smallUnitName, zjhsbl));

        //优先使用缓存的图片地址
        ImageView productImage = this.productImage;
        String imgUrl = "";
        if (null != row.getExtra("imgUrl")) {
            imgUrl = row.getExtra("imgUrl").toString();
            loadImage(imgUrl, productImage);
        } else {
            int productId_index3 = row.table.getFieldIndex("productId");
            UUID productId3 = row.getUuid(productId_index3);
            Table attachmentsTable = SalesQueries.findAttachment(productId3, BillType.CPZP);
            if (attachmentsTable.getRowCount() > 0) {
                Row attachRow = attachmentsTable.getRow(0);
                int fileAddress_index = attachRow.table.getFieldIndex("fileAddress");
                String fileAddress = attachRow.getString(fileAddress_index);
                if (fileAddress.trim().isEmpty()) {
                    imgUrl = ValueHelper.appendFieldReturn(attachRow.table,"weburl", attachRow, ValueHelper.newBuilder("https://").append(AppConfig.getServerAddress()));
                } else {
                    imgUrl = ValueHelper.appendFieldReturn(attachRow.table,"fileName", attachRow, ValueHelper.newBuilder(fileAddress));
                }
                row.extras.put("imgUrl", imgUrl);
                loadImage(imgUrl, productImage);
            } else {
                loadImage(imgUrl, productImage);
            }
        }
        //在后台查找已选中的相同商品行
        if (null == row.getExtra("editrow") && !selected) {
            CurrentApplication.singleThreadExecutor.execute(() -> {
                ArrayList<Row> sameProList = new ArrayList<>();
                Row selectedItem = null;
                for (Row selectedRow : selectedRows) {
                    int productId_index4 = row.table.getFieldIndex("productId");
                    UUID ProductId = row.getUuid(productId_index4);
                    int ProductProduceDate_index3 = row.table.getFieldIndex("ProduceDate");
                    Date ProductProduceDate = row.getDate(ProductProduceDate_index3);

                    int productId_index5 = selectedRow.table.getFieldIndex("productId");
                    UUID ProductId1 = selectedRow.getUuid(productId_index5);
                    int produceDate_index = selectedRow.table.getFieldIndex("ProduceDate");
                    Date ProductProduceDate1 = selectedRow.getDate(produceDate_index);
                    if (ProductId.equals(ProductId1) && ProductProduceDate.equals(ProductProduceDate1)) {
                        int saleType_index = row.table.getFieldIndex("saleType");
                        int SaleType = row.getInt(saleType_index);
                        int saleType_index1 = selectedRow.table.getFieldIndex("saleType");
                        int SaleType1 = selectedRow.getInt(saleType_index1);
                        if (SaleType == SaleType1) {      //saleType也相同
                            selectedItem = selectedRow;
                            break;
                        } else {                    //saleType不同
                            sameProList.add(selectedRow);
                        }
                    }
                }
                if (null == selectedItem) {
                    if (sameProList.size() == 0) {
                        return;
                    } else {
                        selectedItem = sameProList.get(0);
                    }
                }
                removeSelected(selectedItem);
                copyRowFields(selectedItem,row);
                Object rowidObj = selectedItem.getValue(selectedItem.table.getFieldIndex("rowid"));
                row.setValue(row.table.getFieldIndex("rowid"),rowidObj);
                row.extras.put("editrow",selectedItem);
                handler.sendEmptyMessage(8);
            });
        }

        //处理赠送数量
        if (null != selectedRow && null != selectedRow.getExtra("yyxs") && selectedRow.getExtra("yyxs") instanceof GiftUnit) {
            GiftUnit giftUnit = (GiftUnit) selectedRow.getExtra("yyxs");
            if (null != giftUnit && null != giftUnit.unitName && !giftUnit.unitName.isEmpty()
                    && giftUnit.quantity != 0) {
                int chooseStatus = 0;
                //需对比大中小三个单位
                if (productInfo.conversionRate.intValue() == 1) {
                    chooseStatus = 3;
                } else {
                    if (productInfo.bigUnitId.equals(giftUnit.unitName)) {
                        chooseStatus = 1;
                    } else if (productInfo.midUnitId.equals(giftUnit.unitName)) {
                        chooseStatus = 2;
                    } else if (productInfo.smallUnitId.equals(giftUnit.unitName)) {
                        chooseStatus = 3;
                    }
                }
                EditText currentSelectedEdit = null;
                if (chooseStatus == 1) {
                    dslEdit.requestFocus();
                    currentSelectedEdit = dslEdit;
                } else if (chooseStatus == 2) {
                    zslEdit.requestFocus();
                    currentSelectedEdit = zslEdit;
                } else {
                    xslEdit.requestFocus();
                    currentSelectedEdit = xslEdit;
                }
                currentSelectedEdit.setText(String.valueOf(giftUnit.quantity));
            }
            selectedRow.extras.put("yyxs", null);
        }

        // Marks the row as fully loaded for isLoaded.
        dataBound = true;
    }

    /**
     * Looks up the stock balance for the product, this view's uniqueId and the produce date, and
     * stores it on the current row as xsQuantity. It then posts the text through handler message
     * 1, so the TextView changes on the main thread. Outside customer mode the amount is masked as
     * ** followed by the unit names. In customer mode it is formatted over the three units, and an
     * empty result shows 无库存.
     */
    public void refreshStockText(UUID productId, Date produceDate, BigDecimal convertRate,
                                 String bigUnitName, String mediumUnitName, String smallUnitName,
                                 int zjhsbl) {
        int realtimeStockQuantity = SalesQueries.getStockBalance(productId, uniqueId, produceDate);
        if(null != selectedRow) {
            selectedRow.setInt("xsQuantity",realtimeStockQuantity);
        }
        String stockQuantity = "";
        if (!UserSession.isCustomerMode) {
            stockQuantity = ValueHelper.concatStrings("**", bigUnitName);
            if (!bigUnitName.equals(smallUnitName)) {
                stockQuantity = ValueHelper.concatThree(stockQuantity, "**", smallUnitName);
            }
        } else {
            stockQuantity = SalesQueries.formatLongQuantityThreeUnits(realtimeStockQuantity,
                    convertRate.intValue(),
                    bigUnitName, smallUnitName,
                    zjhsbl, mediumUnitName);

            if (stockQuantity.equals("")) {
                stockQuantity = "无库存";
            }
        }
        Handler h = handler;
        h.sendMessage(h.obtainMessage(1, stockQuantity));
    }

    @Override
    public boolean isLoaded() {
        return dataBound;
    }

    public boolean dataBound = false;
    public Row pendingRow = null;

    public ProductQuantityView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    //松开时交给输入处理并让输入框获取焦点
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() != MotionEvent.ACTION_UP) {
                return false;
            }
            saleAdapter.prepareInput();
            saleAdapter.onInputTouched();
            v.requestFocus();
            return true;
        }
    };

    /**
     * Dispatches by view id to one of six plus/minus actions on the three boxes. Each clears
     * focus, parses the box, adds or subtracts 1, writes the value back and runs
     * recalculateQuantities so the row and cart follow, then refocuses the box. The plus buttons
     * also fire newShopClickListener when it is set.
     */
    public void onClick6(final View v) {
        if (v.getId() == increaseDslButton.getId()) {
            dslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(dslEdit);
            number = number.add(BigDecimal.ONE);
            dslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(dslEdit, false);
            FlyAnimator.ArrivalListener x = newShopClickListener;
            if (null != x) x.onArrived(v);
            return;
        }
        if (v.getId() == decreaseDslButton.getId()) {
            // Does nothing when the stored big quantity is already zero.
            if (dslQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            dslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(dslEdit);
            // A box holding 0.5 becomes -0.5 here and is then clamped to 0.
            number = number.subtract(BigDecimal.ONE);
            // 不能为负数
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            dslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(dslEdit, false);
            return;
        }

        if (v.getId() == increaseZslButton.getId()) {
            zslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(zslEdit);
            number = number.add(BigDecimal.ONE);
            zslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(zslEdit, false);
            FlyAnimator.ArrivalListener x = newShopClickListener;
            if (null != x) x.onArrived(v);
            return;
        }
        if (v.getId() == decreaseZslButton.getId()) {
            // Same zero check and clamp as the big unit, applied to the medium box.
            if (zslQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            zslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(zslEdit);
            number = number.subtract(BigDecimal.ONE);
            // 不能为负数
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            zslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(zslEdit, false);
            return;
        }

        if (v.getId() == increaseXslButton.getId()) {
            xslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(xslEdit);
            number = number.add(BigDecimal.ONE);
            xslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(xslEdit, false);
            FlyAnimator.ArrivalListener x = newShopClickListener;
            if (null != x) x.onArrived(v);
            return;
        }
        if (v.getId() == decreaseXslButton.getId()) {
            // Same zero check and clamp, applied to the small box.
            if (xslQuantity.compareTo(BigDecimal.ZERO) == 0) {
                return;
            }
            xslEdit.clearFocus();
            BigDecimal number = ValueHelper.parseEditDecimal(xslEdit);
            number = number.subtract(BigDecimal.ONE);
            // 不能为负数
            if (number.compareTo(BigDecimal.ZERO) < 0) {
                number = BigDecimal.ZERO;
            }
            xslEdit.setText(formatDecimal(number));
            recalculateQuantities();
            UiHelper.focusEditText(xslEdit, false);
            return;
        }
    }

}
