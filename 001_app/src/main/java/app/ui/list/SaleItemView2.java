/*
 * Provides a shared base for product-row views on sales screens: a white, full-width
 * ConstraintLayout that subclasses build in init2 and number through setRowNumber. Callers inject
 * state through setters (the ResultSet and order type that pick the config table, the warehouse
 * id, the customer, a shared shopping-cart list and several listeners), and the helper methods
 * read that state later. Rows are name-addressed Row objects: the static helpers copy product
 * columns between a row and the edit row held in its "editrow" extra, or turn a row into a
 * SalesDetail2 record. Stock checks and stock captions branch on UserSession flags.
 * loadProductImage resolves an image URL once, caches it in the row's extras and passes it to
 * Glide.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.BillType;
import app.config.DocumentStatus;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.customer.ui.SaleEventHost;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Abstract base for a single product row; concrete subclasses supply the layout in init2 and the
 * row numbering in setRowNumber, while this class holds the injected state and the shared
 * formatting, stock, copy and image helpers.
 */
public abstract class SaleItemView2 extends ConstraintLayout {
    /**
     * Kept from the constructor argument; sendUpdateBroadcast uses it to send the broadcast.
     */
    public Context context;
    /**
     * Used by handleClearTouch to ask for camera permission, so it must be assigned before a scan
     * icon can be tapped.
     */
    public MainActivity feedback;
    /**
     * The row that getXTDJ, setXTDJ and setXtdjJgjb read and write; while it is null, the getter
     * returns zero and the setters do nothing.
     */
    public Row currentRow;  // 当前正在使用的Row
    //基础配置数据源
    public ResultSet saleDataSet=null;
    /**
     * Index of the table in saleDataSet that getSaleTable returns; -1 means unset, and
     * getSaleTable then returns null.
     */
    public int orderSaleType=-1;
    public int unitType = 1;
    public boolean enabled = false;
    public boolean gwcShow = false;
    public int priceLevel=0;//价格级别
    /**
     * Starts as the empty GUID until setStockID supplies a warehouse.
     */
    public UUID stockId = GuidHelper.emptyGuid() ;
    public Customer khda = null;//客户档案
    /**
     * Set by setShoppingCartList as a shared reference to the caller's list, so
     * removeFromShoppingCart changes that same list.
     */
    public List<Row> shoppingCartList;
    // 新增行监听器
    public OnAddNewRowListener onAddNewRowListener = null;
    public CheckoutTempDao.CheckoutTempListener dataRowChangeListener = null;
    public FlyAnimator.ArrivalListener newShopClick = null;
    public SwipeCallback.SwipeListener itemDeleteAdapter = null;
    public SaleEventHost.EntryHandler productOperator =null;
    public ScanReadListener scanReadListener;
    /**
     * Called by handleClearTouch after the scan icon at the right edge of an EditText is tapped,
     * with that EditText as the argument.
     */
    public interface ScanReadListener {
        void onScanRead(EditText editText); // 通知扫描结果
    }
    /**
     * init2 is called from inside this constructor, so a subclass's own field initializers have
     * not run yet when it executes; the fields declared here already hold their defaults.
     */
    public SaleItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        // Opaque white background (ARGB 0xFFFFFFFF); full parent width and height that wraps the
        // content are set next.
        this.setBackgroundColor(0xFFFFFFFF);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        init2();
    }
    /**
     * Builds the subclass's child views; it runs only once, from the constructor.
     */
    public abstract void init2();

    /**
     * Returns strDefault when qty equals zero by value, so 0, 0.00 and 0E-8 all give the default.
     * Any other value goes to ValueHelper.formatScaledStripped with the given scale and a fixed 4.
     */
    public String formatScale(BigDecimal qty, int scale,String strDefault) {
        if (qty.compareTo(BigDecimal.ZERO) == 0) {
            return strDefault;
        }else {
            return ValueHelper.formatScaledStripped(qty, scale, 4);
        }
    }
    /**
     * Uses scale 8 but lets the caller choose the text shown for zero.
     */
    public String formatDecimalWithDefault(BigDecimal qty, String strDefault) {
        return formatScale(qty,8,strDefault);
    }
    /**
     * Uses scale 8; a zero quantity gives an empty string.
     */
    public String formatDecimal(BigDecimal qty) {
        return formatScale(qty,8,"");
    }
    public CheckoutTempDao.CheckoutTempListener getDataRowChangeListener() {
        return dataRowChangeListener;
    }
    public SwipeCallback.SwipeListener getItemDeleteAdapter() {
        return itemDeleteAdapter;
    }

    public Customer getKhda() {
        return khda;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return newShopClick;
    }

    public int getOrderSaleType() {
        return orderSaleType;
    }

    public SaleEventHost.EntryHandler getProductOperator() {
        return productOperator;
    }

    /**通过索引得到表**/
    public Table getSaleTable() {
        // Checks the bounds before indexing. For example, with 5 tables, an orderSaleType of 5 or
        // -1 returns null instead of calling getTable.
        if(saleDataSet==null || orderSaleType < 0 ||orderSaleType>=saleDataSet.getTableCount()) {
            return null;
        }
        return saleDataSet.getTable(orderSaleType);
    }

    public List<Row> getShoppingCartList() {
        return shoppingCartList;
    }

    public UUID getStockID() {
        return stockId;
    }
    /**
     * The parameter hides the orderSaleType field, so the result depends only on the argument.
     * Types 3 and 4 run the same query, and any value outside 0 to 4 returns null.
     */
    public Table querySaleTable(int orderSaleType) {
        switch (orderSaleType) {
            case 0: // 销售单
                return SalesQueries.getConfigByIds( UserSession.defaultPriceCode, 0);
            case 1: // 处理单
                return SalesQueries.findItemsByIdList( UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 2);
            case 2: // 还货单
                return SalesQueries.findItemByFid(DocumentStatus.XSLX);
            case 3: // 换货单
            case 4: // 退货单
                return SalesQueries.findItemsByIdList( UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 1);

            default:
                return null;
        }
    }
    /**
     * Sends the same action string on two channels: an Android broadcast limited by setPackage to
     * components in this app's package, and an EventBus post for in-process subscribers.
     */
    public void sendUpdateBroadcast() {
        Intent updateIntent = new Intent("com.ixrilor.action.ptcp_update");
        updateIntent.setPackage(AppUtils.packageName);
        context.sendBroadcast(updateIntent);
        EventBus.getDefault().post("com.ixrilor.action.ptcp_update");//同时在应用内部发送事件
    }
    /**
     * Reads the "xtdj" column of currentRow and rounds it to 2 places with HALF_UP, so a stored
     * 3.145 is returned as 3.15 and 3.144 as 3.14.
     */
    public BigDecimal getXTDJ() {
        if(currentRow==null) {
            return BigDecimal.ZERO;
        }
        Table table=currentRow.table;
        int item = table.getFieldIndex("xtdj");
        return  currentRow.getDecimal(item,-1).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Writes the formatted text straight into the values array, not through setValue. The stored
     * string keeps up to 8 decimals, while getXTDJ reads it back rounded to 2.
     */
    public void setXTDJ(BigDecimal value) {
        if(currentRow==null) return;
        String strValue = ValueHelper.formatScaledStripped(value,8,4);
        Table table = currentRow.table;
        int item = table.getFieldIndex("xtdj");
        currentRow.values[item] = strValue;
    }

    /**
     * Stores the integer price level as text in the "xtdjjgjb" column of currentRow; it is a no-op
     * while currentRow is null.
     */
    public void setXtdjJgjb(int value) {
        if(currentRow==null) return;
        String strValue = String.valueOf(value);
        Table table = currentRow.table;
        int item = table.getFieldIndex("xtdjjgjb");
        currentRow.values[item] = strValue;
    }

    /**
     * 检查指定商品在指定仓库是否有足够库存
     */
    public boolean hasStock(UUID warehouseId, UUID productId, int quantity) {
        // In salesman mode the stock lookup is skipped and any quantity counts as available.
        if(UserSession.isSalesmanMode) { //业务员模式可以不管库存
            return true;
        }
        int stock = SalesQueries.getStockOnHand( productId, warehouseId);
        // Equal stock counts as enough: 5 on hand for a quantity of 5 returns true, 4 returns
        // false.
        return (stock >= quantity);
    }

    /**
     * 检查指定商品在指定仓库是否有足够库存
     */
    public boolean hasStockOnDate(UUID warehouseId, UUID productId, Date riqi, int quantity) {
        // Same salesman-mode shortcut as hasStock, checked before any date logic.
        if(UserSession.isSalesmanMode) { //业务员模式可以不管库存
            return true;
        }
        int stock;
        // With company info, stock is the balance as of riqi; without it, the date is ignored and
        // current on-hand stock is used, as in hasStock.
        if(UserSession.hasCompanyInfo) { //按日期取库存
            stock = SalesQueries.getStockBalance( productId, warehouseId, riqi);
        } else {
            stock = SalesQueries.getStockOnHand( productId, warehouseId);
        }
        return (stock >= quantity);
    }


    /**
     * 格式化库存显示文本
     */
    public String stockText(UUID warehouseId, UUID productId, BigDecimal qty,String dsw, String mdw, String xdw, int zhl) {
        // Products whose spsx attribute is 1 get no stock caption.
        if (SalesQueries.getSpsx(productId)==1) {
            return "";
        }else if(!UserSession.isCustomerMode) {
            String caption=ValueHelper.concatStrings("**",dsw);
            if(!dsw.equals(xdw)) {
                caption = ValueHelper.concatThree(caption,"**",xdw);
            }
            return caption;
        } else {
            int stock = SalesQueries.getStockOnHand( productId, warehouseId);
            // Zero stock shows the fixed no-stock text instead of a unit breakdown.
            if (stock == 0) {
                return "无库存";
            }else {
                // qty.intValue() drops any fraction, so a qty of 2.7 passes 2 to the formatter.
                return SalesQueries.formatLongQuantityThreeUnits(stock, qty.intValue(),dsw, xdw, zhl, mdw);
            }
        }
    }


    /**
     * 格式化库存显示文本
     */
    public String stockTextOnDate(UUID warehouseId, UUID productId, Date riqi, BigDecimal qty, String dsw, String mdw, String xdw, int zhl) {
        // Same three branches as stockText; only the customer-mode stock lookup can use the dated
        // balance.
        if (SalesQueries.getSpsx(productId)==1) {
            return "";
        }else if(!UserSession.isCustomerMode) {
            String caption=ValueHelper.concatStrings("**",dsw);
            if(!dsw.equals(xdw)) {
                caption = ValueHelper.concatThree(caption,"**",xdw);
            }
            return caption;
        } else {
            int stock;
            // The company-info flag chooses between a stock balance as of riqi and current on-hand
            // stock, as in hasStockOnDate.
            if(UserSession.hasCompanyInfo) { //按日期取库存
                stock = SalesQueries.getStockBalance( productId, warehouseId, riqi);
            } else {
                stock = SalesQueries.getStockOnHand( productId, warehouseId);
            }
            if (stock == 0) {
                return "无库存";
            }else {
                return SalesQueries.formatLongQuantityThreeUnits(stock, qty.intValue(),dsw, xdw, zhl, mdw);
            }
        }
    }

    /***
     * 创建销售明细 SalesDetail2，把数据行转成对象
     * @param itemRow 处理数据源
     * @param khda 客户档案
     * @param saleType 单据类型
     */
    public static SalesDetail2 buildSaleRecord(Row itemRow, Customer khda, int saleType) {

        // A fresh id is always generated here, but it is replaced below when the row already has
        // an "id" extra.
        UUID orderId = GuidHelper.generateGuidNow();
        String memo;
        // saleType picks the memo label; 0 to 3 have their own labels, and every other value, 4
        // included, gets the return-order label.
        switch (saleType) {
            case 0:
                memo = "销售单";
                break;
            case 1:
                memo = "处理单";
                break;
            case 2:
                memo = "还货单";
                break;
            case 3:
                memo = "换货单";
                break;
            default:
                memo = "退货单";
                break;
        }


        // Reuses the id stored on the row, or stores the new one, so building a record from the
        // same row twice gives the same detail id.
        if(itemRow.getExtra("id")!=null){
            orderId = (UUID)itemRow.getExtra("id") ; //销售明细ID
        }else{
            itemRow.extras.put("id",orderId); //销售明细ID
        }

        SalesDetail2 sd = new SalesDetail2();

        sd.id = orderId;
        // khda is dereferenced here, so the customer argument must not be null.
        sd.parentId = khda.id;
        sd.memo = memo;
        // Every field below is read by column name from the row's own table; the numeric fields
        // pass through toBigDecimalOrZero, and ids and dates through ConvertUtils.
        sd.productId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("ProductId"))); //商品ID
        sd.brandId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("BrandId"))); //品牌ID
        sd.productionDate = ConvertUtils.toDate(itemRow.getString(itemRow.table.getFieldIndex("ProduceDate")));//生产日期
        sd.quantity = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("Quantity")));//数量
        sd.unitPrice = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("Price"))); //单价
        sd.amount = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("Amount"))); //金额
        // The detail's type comes from the saleType argument, while the saleType field set further
        // down is read from the row's "SaleType" column; the two can differ.
        sd.salesType = ConvertUtils.toInt(saleType);     //单据类型
        sd.reverseBillId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("PromotionID")));//返单ID
        sd.promotionGroup = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("PromotionGroup")));//促销组
        sd.quantityPointRatio = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("SLJFXS")));//数量积分系数
        sd.amountPointRatio = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("JEJFXS")));//金额积分系数
        sd.points = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("JF")));           //积分
        sd.systemPrice = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("XTDJ")));//系统单价
        sd.warehouseId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("CKCKID")));//CKCKID 仓库ID

        sd.saleType = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("SaleType")));     //销售类型
        sd.quoteType = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("bjlx")));//报价类型

        sd.remark = itemRow.getString(itemRow.table.getFieldIndex("BZ"));    //备注
        sd.priceLevel = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("jgjb")));   //价格级别

        sd.hrDate = ConvertUtils.toDate(itemRow.getString(itemRow.table.getFieldIndex("hrscrq"))); //换货生产日期

        sd.systemPriceLevel = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("xtdjjgjb")));//系统单价级别
        sd.factoryPrice = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("sccjdj")));//原生产厂价单价
        sd.factoryPriceLevel = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("sccjjgjb")));//原生产厂价级别
        sd.printDate = ConvertUtils.toDate(itemRow.getString(itemRow.table.getFieldIndex("dyyscrq"))); //打印样生产日期

        sd.exchangeId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("dhcbid")));//兑换产品ID

        sd.unitType = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("XSDWLX")));//销售单位类型

        sd.baseQuantity = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("DSL")));     //数量（小||大单位）
        sd.mainQuantity = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("ZSL")));     //数量（大）
        sd.salesQuantity = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("XSL")));     //数量（销售）
        sd.baseUnit = itemRow.getString(itemRow.table.getFieldIndex("DDW"));      //小｜大单位
        sd.mainUnit = itemRow.getString(itemRow.table.getFieldIndex("ZDW"));      //基本单位
        sd.salesUnit = itemRow.getString(itemRow.table.getFieldIndex("XDW"));
        sd.reverseNo = ConvertUtils.toInt(itemRow.getString(itemRow.table.getFieldIndex("TeamNum")));   //返单号
        sd.salesmanCost = ConvertUtils.toBigDecimalOrZero(itemRow.getString(itemRow.table.getFieldIndex("YWYCBJ"))); //业务员成本价

        sd.deliveryPlanId = ConvertUtils.toUuid(itemRow.getString(itemRow.table.getFieldIndex("fhjhid"))); //发货计划主表id
        sd.rowId = itemRow.getInt(itemRow.table.getFieldIndex("RowId"));  //行id
        // Every record built here carries the same fixed note text, whatever the sale type.
        sd.notes = "车销出库";

        return sd;
    }

    //按单位类型计算金额
    public String multiplyAmount(BigDecimal scaleA, int scaleA2, BigDecimal scaleB, BigDecimal scaleB2){
        // scaleA2 chooses the second factor. With 0, the product is scaleA × scaleB, so 3 × 2.50
        // gives 7.50, formatted at scale 2. With 1 and a positive scaleB2, the product is scaleA ×
        // scaleB2.
        BigDecimal tmpValue;
        if (scaleA2 == 0) {
            tmpValue = scaleA.multiply(scaleB);
        } else if (scaleA2 == 1 && scaleB2.compareTo(BigDecimal.ZERO) > 0) {
            tmpValue = scaleA.multiply(scaleB2);
        } else {
            // Other cases, including type 1 with scaleB2 zero or negative, return scaleA itself at
            // scale 8 without multiplying.
            return formatScale(scaleA, 8, "0");
        }
        // A zero product is shown as "0" through formatScale's default.
        return formatScale(tmpValue, 2, "0");
    }

    /**
     * 设置库存项目的高亮显示
     *
     * @param stockView 库存显示文本框
     * @param item 数据行
     */
    public void highlightStock(TextView stockView, Row item) {

        // A row without a stock view is skipped, so callers may pass null.
        if( stockView ==null ) {
            return;
        }
        //分别查三个值，决定
        BigDecimal dsl = item.getDecimal(item.table.getFieldIndex("dsl"),-1);
        BigDecimal zsl = item.getDecimal(item.table.getFieldIndex("zsl"),-1);
        BigDecimal xsl = item.getDecimal(item.table.getFieldIndex("xsl"),-1);
        boolean inStock=true;
        if (dsl.compareTo(BigDecimal.ZERO) == 0 && zsl.compareTo(BigDecimal.ZERO) == 0 && xsl.compareTo(BigDecimal.ZERO) == 0) {
            inStock=false;
        }
        Resources resources = this.getResources();
        if(!inStock) {
            // 三个数量都为零：透明背景，橙色文字
            stockView.setBackgroundColor(Color.TRANSPARENT);
            // From API 23 getColor takes a theme argument (null here); older devices use the
            // one-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                stockView.setTextColor(resources.getColor(R.color.orange_main,null));
            } else {
                stockView.setTextColor(resources.getColor(R.color.orange_main));
            }
        } else {
            // 有数量：红色背景
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    stockView.setBackground(getContext().getDrawable(R.drawable.shape8_over_red));
                } else {
                    stockView.setBackground(resources.getDrawable(R.drawable.shape8_over_red));
                }
            } else {
                stockView.setBackgroundDrawable(resources.getDrawable(R.drawable.shape8_over_red));
            }
            // 设置文本颜色为白色
            stockView.setTextColor(0xFFFFFFFF);
        }
    }

    /**
     * 复制产品字段
     * @param sourceRow 源数据行
     * @param targetRow 目标数据行
     */
    public static void copyProductFields(Row sourceRow, Row targetRow) {
        // Copies each listed column by name as a string, writing directly into targetRow.values.
        // Both tables are expected to contain every listed name, and each target index is looked
        // up separately, so the two tables may order their columns differently.
        String item;

        // 复制产品基本信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductId"));
        // Product identity and names come first; this block copies the id, name and model.
        targetRow.values[targetRow.table.getFieldIndex("ProductId")] = item; //ID

        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductName")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductModel"));
        targetRow.values[targetRow.table.getFieldIndex("ProductModel")] = item;

        // 复制单位信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductBigUnitId"));
        // The big and small unit ids, names and conversion rate move together so that the target's
        // unit data stays consistent.
        targetRow.values[targetRow.table.getFieldIndex("ProductBigUnitId")] = item; //大单位ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductBigUnitName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductBigUnitName")] = item; //大单位名称
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductSmallUnitId"));
        targetRow.values[targetRow.table.getFieldIndex("ProductSmallUnitId")] = item; //小单位ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductSmallUnitName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductSmallUnitName")] = item; //小单位名称
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductConvertRate"));
        targetRow.values[targetRow.table.getFieldIndex("ProductConvertRate")] = item; // 小单位转换率

        // 复制数量和金额信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProduceDate"));
        // Quantity, price and amount columns are copied as text without any recalculation, so the
        // target's amount matches the source's even if the target's price rules would differ.
        targetRow.values[targetRow.table.getFieldIndex("ProduceDate")] = item; // 生产日期
        item = sourceRow.getString(sourceRow.table.getFieldIndex("SaleType"));
        targetRow.values[targetRow.table.getFieldIndex("SaleType")] = item;// 订单类别 0=销售单,1=处理单，2.还货单，3.换货单，4.退货单
        item = sourceRow.getString(sourceRow.table.getFieldIndex("Quantity"));
        targetRow.values[targetRow.table.getFieldIndex("Quantity")] = item;// 数量
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XSQuantity"));
        targetRow.values[targetRow.table.getFieldIndex("XSQuantity")] = item; // 数量1(大单位)
        item = sourceRow.getString(sourceRow.table.getFieldIndex("Price"));
        targetRow.values[targetRow.table.getFieldIndex("Price")] = item; // 单价
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ShelfLife"));
        targetRow.values[targetRow.table.getFieldIndex("ShelfLife")] = item; // 保质期天数
        item = sourceRow.getString(sourceRow.table.getFieldIndex("jgjb"));
        targetRow.values[targetRow.table.getFieldIndex("jgjb")] = item; // 价格级别
        item = sourceRow.getString(sourceRow.table.getFieldIndex("Amount"));
        targetRow.values[targetRow.table.getFieldIndex("Amount")] = item;// 金额
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ProductNameOld"));
        targetRow.values[targetRow.table.getFieldIndex("ProductNameOld")] = item; // 产品名称(原)

        // 复制寄卖和营销信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ConsignmentType"));
        // Consignment type, brand and barcode are copied next.
        targetRow.values[targetRow.table.getFieldIndex("ConsignmentType")] = item; // 寄卖类别
        item = sourceRow.getString(sourceRow.table.getFieldIndex("BrandId"));
        targetRow.values[targetRow.table.getFieldIndex("BrandId")] = item; // 品牌ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("BrandName"));
        targetRow.values[targetRow.table.getFieldIndex("BrandName")] = item; // 品牌名称
        item = sourceRow.getString(sourceRow.table.getFieldIndex("barCode"));
        targetRow.values[targetRow.table.getFieldIndex("barCode")] = item;// 条码

        // 复制营销政策信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("PromotionID"));
        // The promotion columns, including the point coefficients and points, are copied so that
        // the target keeps the source's promotion grouping.
        targetRow.values[targetRow.table.getFieldIndex("PromotionID")] = item; // 返单ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("PromotionGroup"));
        targetRow.values[targetRow.table.getFieldIndex("PromotionGroup")] = item; // 返单组ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("IsModel"));
        targetRow.values[targetRow.table.getFieldIndex("IsModel")] = item; // 返单设置
        item = sourceRow.getString(sourceRow.table.getFieldIndex("TeamNum"));
        targetRow.values[targetRow.table.getFieldIndex("TeamNum")] = item; // 返单号
        item = sourceRow.getString(sourceRow.table.getFieldIndex("PromotionItemId"));
        targetRow.values[targetRow.table.getFieldIndex("PromotionItemId")] = item; // 促销政策ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("PromotionType"));
        targetRow.values[targetRow.table.getFieldIndex("PromotionType")] = item; // 是否促销产品
        item = sourceRow.getString(sourceRow.table.getFieldIndex("SLJFXS"));
        targetRow.values[targetRow.table.getFieldIndex("SLJFXS")] = item; // 返取数量积分系数
        item = sourceRow.getString(sourceRow.table.getFieldIndex("JEJFXS"));
        targetRow.values[targetRow.table.getFieldIndex("JEJFXS")] = item; // 返取金额积分系数
        item = sourceRow.getString(sourceRow.table.getFieldIndex("JF"));
        targetRow.values[targetRow.table.getFieldIndex("JF")] = item; // 积分

        // 复制价格和仓库信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XTDJ"));
        // The system unit price is copied with the warehouse id, so the target keeps the source's
        // price for that warehouse.
        targetRow.values[targetRow.table.getFieldIndex("XTDJ")] = item; // 系统单价(元/大(小)单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("CKCKID"));
        targetRow.values[targetRow.table.getFieldIndex("CKCKID")] = item; // 仓库ID

        // 复制报价和销售类型信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("bjlx"));
        // Both "SaleType" (above) and "saletype" are copied; each name is resolved on its own.
        targetRow.values[targetRow.table.getFieldIndex("bjlx")] = item; // 报价类型
        item = sourceRow.getString(sourceRow.table.getFieldIndex("saletype"));
        targetRow.values[targetRow.table.getFieldIndex("saletype")] = item; // 销售类型

        // 复制订单信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("DDZBID"));
        // The order header and line ids are copied as they are, tying the target to the same order
        // line.
        targetRow.values[targetRow.table.getFieldIndex("DDZBID")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("DDCBID"));
        targetRow.values[targetRow.table.getFieldIndex("DDCBID")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("isNew"));
        targetRow.values[targetRow.table.getFieldIndex("isNew")] = item; // 是新品

        // 复制关联产品信息
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zjldwid"));
        // The remaining columns cover main measuring units, dates, categories, price levels, the
        // three quantity and unit pairs, defaults, delivery plan fields and retail coefficients.
        targetRow.values[targetRow.table.getFieldIndex("zjldwid")] = item; // 主计量单位ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zjldw"));
        targetRow.values[targetRow.table.getFieldIndex("zjldw")] = item; // 主计量单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zjhsbl"));
        targetRow.values[targetRow.table.getFieldIndex("zjhsbl")] = item; // 主计量单位换算比率
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ZDSJ"));
        targetRow.values[targetRow.table.getFieldIndex("ZDSJ")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("bz"));
        targetRow.values[targetRow.table.getFieldIndex("bz")] = item; // 备注
        item = sourceRow.getString(sourceRow.table.getFieldIndex("CLZDSJ"));
        targetRow.values[targetRow.table.getFieldIndex("CLZDSJ")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("hrscrq"));
        targetRow.values[targetRow.table.getFieldIndex("hrscrq")] = item; // 换货生产日期
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zjtm"));
        targetRow.values[targetRow.table.getFieldIndex("zjtm")] = item; // 主计量条码
        item = sourceRow.getString(sourceRow.table.getFieldIndex("dyyscrq"));
        targetRow.values[targetRow.table.getFieldIndex("dyyscrq")] = item; // 打印样生产日期
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zdwtm"));
        targetRow.values[targetRow.table.getFieldIndex("zdwtm")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("cplbid"));
        targetRow.values[targetRow.table.getFieldIndex("cplbid")] = item; // 产品列表ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("flbid"));
        targetRow.values[targetRow.table.getFieldIndex("flbid")] = item; // 产品分类ID
        item = sourceRow.getString(sourceRow.table.getFieldIndex("zcpid"));
        targetRow.values[targetRow.table.getFieldIndex("zcpid")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("xtdjjgjb"));
        targetRow.values[targetRow.table.getFieldIndex("xtdjjgjb")] = item; // 系统单价价格级别
        item = sourceRow.getString(sourceRow.table.getFieldIndex("sccjdj"));
        targetRow.values[targetRow.table.getFieldIndex("sccjdj")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("sccjjgjb"));
        targetRow.values[targetRow.table.getFieldIndex("sccjjgjb")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("dhcbid"));
        targetRow.values[targetRow.table.getFieldIndex("dhcbid")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("hhbh"));
        targetRow.values[targetRow.table.getFieldIndex("hhbh")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("DSL"));
        targetRow.values[targetRow.table.getFieldIndex("DSL")] = item; // 数量（小|大单位)
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ZSL"));
        targetRow.values[targetRow.table.getFieldIndex("ZSL")] = item; // 数量（大)
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XSL"));
        targetRow.values[targetRow.table.getFieldIndex("XSL")] = item; // 数量（销售)
        item = sourceRow.getString(sourceRow.table.getFieldIndex("DDW"));
        targetRow.values[targetRow.table.getFieldIndex("DDW")] = item; // 小|大单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ZDW"));
        targetRow.values[targetRow.table.getFieldIndex("ZDW")] = item; // 基本单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XDW"));
        targetRow.values[targetRow.table.getFieldIndex("XDW")] = item; // 销售单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XSDWLX"));
        targetRow.values[targetRow.table.getFieldIndex("XSDWLX")] = item; // 销售单位类型
        item = sourceRow.getString(sourceRow.table.getFieldIndex("YWYCBJ"));
        targetRow.values[targetRow.table.getFieldIndex("YWYCBJ")] = item; // 业务员成本价
        item = sourceRow.getString(sourceRow.table.getFieldIndex("MRXSDW"));
        targetRow.values[targetRow.table.getFieldIndex("MRXSDW")] = item; // 默认销售单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("MRDYDW"));
        targetRow.values[targetRow.table.getFieldIndex("MRDYDW")] = item; // 默认打印单位
        item = sourceRow.getString(sourceRow.table.getFieldIndex("ZGSJ"));
        targetRow.values[targetRow.table.getFieldIndex("ZGSJ")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("clzgsj"));
        targetRow.values[targetRow.table.getFieldIndex("clzgsj")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("spsx"));
        targetRow.values[targetRow.table.getFieldIndex("spsx")] = item; // 商品属性
        item = sourceRow.getString(sourceRow.table.getFieldIndex("sfxsnxgjg"));
        targetRow.values[targetRow.table.getFieldIndex("sfxsnxgjg")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("sfthnxgjg"));
        targetRow.values[targetRow.table.getFieldIndex("sfthnxgjg")] = item;
        item = sourceRow.getString(sourceRow.table.getFieldIndex("XSLX"));
        targetRow.values[targetRow.table.getFieldIndex("XSLX")] = item; // 销售类型
        item = sourceRow.getString(sourceRow.table.getFieldIndex("fhjhid"));
        targetRow.values[targetRow.table.getFieldIndex("fhjhid")] = item; // 发货计划表id
        item = sourceRow.getString(sourceRow.table.getFieldIndex("fhlx"));
        targetRow.values[targetRow.table.getFieldIndex("fhlx")] = item; // 发货类型
        item = sourceRow.getString(sourceRow.table.getFieldIndex("lsxs"));
        targetRow.values[targetRow.table.getFieldIndex("lsxs")] = item; // 零售系数
        item = sourceRow.getString(sourceRow.table.getFieldIndex("dybzq"));
        targetRow.values[targetRow.table.getFieldIndex("dybzq")] = item;



    }

    /** First-commit name of copyProductFields (SaleRowEditor2 calls it so). */
    public static void copyEditProfile(Row sourceRow, Row targetRow) {
        // Delegates unchanged to copyProductFields.
        copyProductFields(sourceRow, targetRow);
    }

    /**
     * Synchronized on this view instance. A null or empty list, or a null row, returns early;
     * otherwise List.remove(Object) removes the first element equal to row, if there is one.
     */
    public synchronized void removeFromShoppingCart(Row row) {
        if (shoppingCartList == null) return;
        if (shoppingCartList.size() == 0) return;
        if (row == null) return;
        shoppingCartList.remove(row);
    }
    /**
     * Copies only the named fields, using getValue and setValue, into the edit row held in the
     * item's "editrow" extra. It does nothing if the item is null, there is no edit row, or no
     * field names are given.
     */
    public void copyEditFields(Row item, String... fields) {
        if (item ==null) return;
        // 获取编辑行作为目标
        Object editRowObj = item.getExtra("editrow");
        if (editRowObj != null) {
            Row editRow = (Row) editRowObj;
            for (String field : fields) {
                editRow.setValue(field,item.getValue(field));
            }
        }
    }
    /**
     * The resolved URL is cached in the row's "imgUrl" extra, so the attachment query runs only
     * until a URL has been found.
     */
    public void loadProductImage(Row productRow, ImageView imgProduct) {
        String imgUrl = "";
        if (productRow.getExtra("imgUrl") != null) {
            imgUrl = productRow.getExtra("imgUrl").toString();
        } else {
            // Looks up the product's picture attachments and uses only the first row returned.
            UUID productID = productRow.getUuid(productRow.table.getFieldIndex("productId"));
            Table dt = SalesQueries.findAttachment( productID, BillType.CPZP);
            if (dt.getRowCount()>0) {
                Row row1 = dt.getRow(0);
                String value =row1.getString(row1.table.getFieldIndex("fileAddress"));
                if(value.trim().isEmpty()) {
                    StringBuilder buffer = ValueHelper.newBuilder("https://");
                    buffer.append(AppConfig.getServerAddress());
                    imgUrl = ValueHelper.appendFieldReturn(row1.table, "weburl", row1, buffer);
                } else {
                    // Otherwise the file address is the base, followed by the "fileName" field.
                    StringBuilder buffer =ValueHelper.newBuilder(value);
                    imgUrl = ValueHelper.appendFieldReturn(row1.table, "fileName", row1, buffer);
                }
                productRow.extras.put("imgUrl", imgUrl); //存一下，下次直接取出来用
            }
        }
        // With no attachment the URL stays empty, nothing is cached, and loadImage shows the
        // placeholder; the query runs again on the next call.
        loadImage(imgUrl, imgProduct);
    }
    /**
     * The stockId parameter hides the field of the same name; the price is looked up for the
     * warehouse passed in, not the view's stored one.
     */
    public void fillFromCustomer(Row row, UUID stockId) {
        UUID goodsId = row.getUuid(row.table.getFieldIndex("productid"));
        UUID brandId = row.getUuid(row.table.getFieldIndex("brandid"));

        Map<String, Object> priceInfo = SalesQueries.getPriceInfo(
                stockId,
                goodsId,
                brandId
        );

        // 取价格字段
        Object priceValue = priceInfo.get("price");
        String price = priceValue.toString();
        // The price from the map is stored as text in the row's "xtdj" column, replacing whatever
        // was there.
        row.values[row.table.getFieldIndex("xtdj")] = price;
    }

    //加载产品图片
    public void loadImage(String imgName,ImageView imgProduct) {
        BitmapTypeRequest imgLoad = null;
        String imgBaseUrl = imgName;
        // An empty name or the literal "noImage" loads the placeholder drawable instead of a URL.
        if (imgBaseUrl.isEmpty() || imgBaseUrl.equals("noImage")) {
            imgLoad=Glide.with(getContext()).load(R.drawable.addphoto_placeholder2).asBitmap(); // 无图片 显示默认图片
        } else {
            // A URL is loaded as a bitmap, with the same placeholder shown if loading fails.
            DrawableTypeRequest builder=Glide.with(getContext()).fromString();
            builder.load(imgBaseUrl);
            imgLoad=builder.asBitmap();
            imgLoad.error(R.drawable.addphoto_placeholder2);
        }
        // Glide binds the request to imgProduct, so the same call both loads and displays the
        // image.
        imgLoad.into(imgProduct);
    }


    public void setOnItemDeleteAdapter(SwipeCallback.SwipeListener item) {
        this.itemDeleteAdapter = item;
    }
    /**
     * Stores the caller's list reference; removeFromShoppingCart changes that list.
     */
    public void setShoppingCartList(List<Row> mGWCList) {
        this.shoppingCartList=mGWCList;
    }
    public void setScanReadListener(ScanReadListener scanReadListener) {
        this.scanReadListener = scanReadListener;
    }
    public void setOnAddNewRowListener(OnAddNewRowListener listener) {
        this.onAddNewRowListener = listener;
    }

    /**
     * Copies every product column from row into the edit row held in its "editrow" extra; it does
     * nothing if the row is null or has no edit row.
     */
    public void setEditRowValue(Row row) {
        if (row==null)  return;
        Object editRowObj = row.getExtra("editrow");
        if (editRowObj != null) {
            Row editRow = (Row) editRowObj;
            copyProductFields(row, editRow);
        }
    }
    public void setNewShopClick(FlyAnimator.ArrivalListener item) {
        this.newShopClick = item;
    }

    public void setStockID(UUID stockID) {
        this.stockId = stockID;
    }

    public void setSaleDataSet(ResultSet dataSet) {
        this.saleDataSet = dataSet;
    }
    public void setOrderSaleType(int value) {
        this.orderSaleType = value;
    }
    public void setGWCShow(boolean value) {
        this.gwcShow = value;
    }
    public void setProductOperator(SaleEventHost.EntryHandler productOperator) {
        this.productOperator = productOperator;
    }
    /**
     * Lets the owner of the list tell the view its display position.
     */
    public abstract void setRowNumber(int value);
    public void setKhda(Customer ckh){
        this.khda = ckh;
    }
    public void setDataRowChangeListener(CheckoutTempDao.CheckoutTempListener listener) {
        this.dataRowChangeListener = listener;
    }
    /**
     * Handles a tap on the right-hand compound drawable used as a scan icon. With width 600, right
     * padding 20 and an icon 48 wide, a release at x > 532 counts as a hit.
     */
    public boolean handleClearTouch(EditText editText, MotionEvent event){
        // Index 2 of getCompoundDrawables is the right drawable (the order is left, top, right,
        // bottom).
        final int DRAWABLE_RIGHT = 2; // 右侧图标
        // Only the release event is checked, so down and move events fall through to false.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // 计算点击区域，判断是否点击了右侧图标
            if (event.getX() > editText.getWidth() - editText.getPaddingRight()
                    - editText.getCompoundDrawables()[DRAWABLE_RIGHT].getIntrinsicWidth()) {
                // 右侧扫描图标点击事件

                feedback.requestCameraPermission();

                if (scanReadListener != null) {
                    scanReadListener.onScanRead(editText);
                }
                // Returning true consumes the touch, so the EditText does not also react to the
                // tap on the icon.
                return true;
            }
        }
        return false; // false 让系统继续处理点击事件
    }
    // 新增行回调
    public interface OnAddNewRowListener {
        /**
         * Receives a newly added row together with its position.
         */
        void onAddNewRow(Row newRow, int position);
    }

    /** First-commit name of removeFromShoppingCart (SaleItemEditView, SaleItemRowView, SaleItemView6, SaleRowView10 call it so). */
    public void removeFromCart(Row row) {
        // Delegates to removeFromShoppingCart, so the same synchronization and early returns
        // apply.
        removeFromShoppingCart(row);
    }
}
