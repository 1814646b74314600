/*
 * Abstract base for sales-detail row views, holding shared state and helpers. It keeps slots for
 * listeners: row changes, swipe delete, adding rows, product entry and fly-animation arrival. It
 * also holds the current Row, the ResultSet plus the table index the sale table is read from, and
 * a price-config table that is loaded lazily. Static helpers turn an editing Row into a
 * SalesDetail2 and copy a fixed list of named fields from one Row to another. Instance helpers
 * load product images with Glide, colour stock labels, and format decimals and line amounts;
 * subclasses supply setRowNumber.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.sale.fragment2.EntryHandler;
import app.config.SwipeCallback;
import app.config.UserSession;
import app.main.MainActivity;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.UUID;

/*
* 销售明细行视图的基类，抽出共性
* */

public abstract class SaleItemView9 extends ConstraintLayout {

    /**
     * These listener slots start null and are filled only through their setters, so code that
     * reads them must allow for the unset case.
     */
    public CheckoutTempDao.CheckoutTempListener dataRowChangeListener = null;

    public SwipeCallback.SwipeListener deleteAdapter = null;

    public RowAddListener addNewRowListener = null;

    public EntryHandler productOperator = null;

    public FlyAnimator.ArrivalListener newShopClickListener = null;

    public Row rowData;
    public Context context;

    public boolean modified = false;
    /**
     * saleDataSet is attached with setSaleDataSet and read by getSaleTable. That method passes
     * this index straight to getTable, so the index needs a real value before the table is read.
     */
    public int saleTableIndex = -1;//销售明细表的索引位置
    public ResultSet saleDataSet = null;

    /**
     * Starts as GuidHelper's empty guid rather than null.
     */
    public UUID rowId = GuidHelper.emptyGuid();//获得数据表中的id
    public Table xslxTable = null;
    public MainActivity presenter;

    /**
     * Returns null while no data set is attached. Otherwise it returns the table at
     * saleTableIndex.
     */
    public Table getSaleTable()
    {
        if (saleDataSet != null)
            return saleDataSet.getTable(saleTableIndex);
        return null;
    }

    public void setSaleDataSet(ResultSet dataSet) {
        this.saleDataSet = dataSet;
    }

    public void setDataRowChangeListener(CheckoutTempDao.CheckoutTempListener listener) {
        dataRowChangeListener = listener;
    }

    public CheckoutTempDao.CheckoutTempListener getDataRowChangeListener() {
        return dataRowChangeListener;
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener listener) {
        this.newShopClickListener = listener;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return this.newShopClickListener;
    }

    public void setOnAddNewRowListener(RowAddListener listener) {
        this.addNewRowListener = listener;
    }


    abstract public void setRowNumber(int number);


    public void setOnDeleteItemAdapter(SwipeCallback.SwipeListener linRemoveAdapter) {
        this.deleteAdapter = linRemoveAdapter;
    }

    public SwipeCallback.SwipeListener getDeleteAdapter()
    {
        return this.deleteAdapter;
    }

    public void setProductOperator(EntryHandler paramProductOperator)
    {
        this.productOperator = paramProductOperator;
    }

    public EntryHandler getProductOperator()
    {
        return this.productOperator;
    }

    /**
     * Queries the config for UserSession.defaultPriceCode on first use and caches the result in
     * xslxTable. Later calls return the cached table even if defaultPriceCode has changed since. A
     * null query result is not cached, so the next call queries again.
     */
    public Table getXslx()
    {
        if (xslxTable == null)
        {
            xslxTable = SalesQueries.getConfigByIds(UserSession.defaultPriceCode,0);
        }
        return xslxTable;
    }

    /**
     * Callback through which a row view passes a newly built row, together with its row type, to
     * the code that registered it.
     */
    public interface RowAddListener{
        /*
        * 添加新的数据行
        * @param row  数据行
        * @param rowType  行类型
        * */
        void onAddRow(Row row, int rowType);
    }

    /**
     * Builds a SalesDetail2 for the given customer from one editing Row. The row's "id" extra is
     * reused when present; otherwise a fresh guid is created and written back into the extra.
     * Repeated calls for the same row therefore give entries with the same id. deploceInstock 0
     * picks the normal-warehouse memo, and any other value picks the handling memo.
     */
    public static SalesDetail2 createSaleEntry(Row record, Customer customer,int deploceInstock) {

        // 生成新单据

        UUID guid = GuidHelper.getGuid();

        //行中已有id时沿用，否则把新id记入该行
        if(record.getExtra("id")!=null)
        {
            // The extra must hold a UUID, because it is cast directly.
            guid=(UUID)record.getExtra("id");
        }else{
            record.extras.put("id",guid);
        }

        SalesDetail2 entry = new SalesDetail2();

        entry.id = guid;//表ID
        entry.parentId = customer.id;//客户id
        entry.memo = (deploceInstock==0)?"车辆要货正常仓库要货":"车辆要货处理仓库要货";//备注
        entry.notes = "车辆要货";//备注
        //商品id
        entry.productId = ConvertUtils.toUuid(record.getString(record.table.getFieldIndex("ProductId")));
        entry.brandId = ConvertUtils.toUuid(record.getString(record.table.getFieldIndex("BrandId")));

        entry.productionDate = ConvertUtils.toDate(record.getString(record.table.getFieldIndex("ProduceDate")));

        entry.quantity = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("Quantity")));
        entry.unitPrice = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("Price")));
        // The amount is taken from the row's own "Amount" column, not recomputed from quantity
        // times price.
        entry.amount = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("Amount")));

        entry.salesType = ConvertUtils.toInt(record.getString(record.table.getFieldIndex("SaleType")));
        entry.reverseBillId = record.getUuid(record.table.getFieldIndex("PromotionID"));

        // SaleType is parsed a second time, so salesType and saleType always carry the same
        // number.
        int saleType = ConvertUtils.toInt(record.getString(record.table.getFieldIndex("SaleType")));
        entry.saleType = saleType;

        entry.remark = record.getString(record.table.getFieldIndex("BZ"));
        entry.priceLevel = ConvertUtils.toInt(record.getString(record.table.getFieldIndex("jgjb")));
        entry.systemPrice = record.getDecimal(record.table.getFieldIndex("xtdj"), -1);


        // The base, main and sales quantities come from DSL, ZSL and XSL, each falling back
        // through toBigDecimalOrZero. Their unit names come from DDW, ZDW and XDW.
        entry.baseQuantity = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("DSL")));
        entry.mainQuantity = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("ZSL")));
        entry.salesQuantity = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("XSL")));
        entry.baseUnit = record.getString(record.table.getFieldIndex("DDW"));
        entry.mainUnit = record.getString(record.table.getFieldIndex("ZDW"));
        entry.salesUnit = record.getString(record.table.getFieldIndex("XDW"));

        entry.salesmanCost = ConvertUtils.toBigDecimalOrZero(record.getString(record.table.getFieldIndex("YWYCBJ")));

        // RowId is read as an int, while most other fields go through getString and a converter.
        entry.rowId = record.getInt(record.table.getFieldIndex("RowId"));

        return entry;
    }

    /*
    * 加载商品图片，无图片时显示占位图
    * */


    public void loadProductImage(String Goods_branduuid,ImageView im)
    {
        // Goods_branduuid must not be null, since isEmpty is called on it. An empty string or the
        // marker "noImage" loads the placeholder drawable directly. Any other value is loaded as a
        // string source with the placeholder set as its error image, so a failed load also ends on
        // the placeholder.
        BitmapTypeRequest iamgerequest;
        if(!Goods_branduuid.isEmpty()&&!Goods_branduuid.equals("noImage")) {
            DrawableTypeRequest builder = Glide.with(getContext()).fromString();
            builder.load(Goods_branduuid);
            iamgerequest = builder.asBitmap();
            iamgerequest.error(R.drawable.addphoto_placeholder);


        }else{
            iamgerequest= Glide.with(getContext()).load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();
        }
        // Both branches build a bitmap request, and this single into(im) call starts it.
        iamgerequest.into(im);
    }

    /*
    * 设置库存颜色
    * tv为参与控制的组件，作为参数传入。
    * */
    public void applyStockColor(TextView tv, Row row)
    {
        // A null view is ignored. Stock counts as none only when dsl, zsl and xsl all compare
        // equal to zero; that case clears the background and uses orange text. If any one is
        // non-zero, for example dsl 0, zsl 2, xsl 0, the label gets the red shape8_over_red
        // background and white text.
        if (tv==null)return;
        // 有库存时变成红色区分
        BigDecimal ds=row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zs=row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xs=row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        if(ds.compareTo(BigDecimal.ZERO)==0
                &&zs.compareTo(BigDecimal.ZERO)==0
                &&xs.compareTo(BigDecimal.ZERO)==0){
            //无库存
            tv.setBackgroundColor(Color.TRANSPARENT);
            // getColor with a theme argument exists from M onward, so older versions fall back to
            // the one-argument form.
            tv.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?getResources().getColor(R.color.orange_main, null):getResources().getColor(R.color.orange_main));
        }else{
            //有库存
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // setBackground exists only from Jelly Bean onward, hence setBackgroundDrawable
                // below it. Context.getDrawable exists from Lollipop onward, so older versions
                // fall back to Resources.getDrawable.
                tv.setBackground(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP? this.getContext().getDrawable(R.drawable.shape8_over_red):getResources().getDrawable(R.drawable.shape8_over_red));
            }else{
                tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            }

            tv.setTextColor(Color.WHITE);

        }
    }

    /**
     * Zero gives an empty string. Any other value goes through formatDecimalOrDefault at scale 8,
     * half-up.
     */
    public String formatDecimal(BigDecimal bigDecimal) {
        return formatDecimalOrDefault(bigDecimal, "");
    }

    /**
     * Any zero, whatever its scale (0 or 0.00), returns the fallback s. Other values are formatted
     * by ValueHelper.formatScaledStripped at the given scale with ROUND_HALF_UP.
     */
    public String formatDecimalScaled(BigDecimal bigDecimal, int scale, String s) {
        return (bigDecimal.compareTo(BigDecimal.ZERO) == 0) ? s : ValueHelper.formatScaledStripped(bigDecimal, scale, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * plan 0 multiplies quantity by old. plan 1 multiplies by price only when price is above zero;
     * otherwise it returns the quantity itself, formatted. Any other plan also returns the
     * formatted quantity. A product is formatted at scale 2, and zero becomes "0". Example:
     * quantity 3, old 2.5 and plan 0 give 7.5 passed to formatDecimalScaled at scale 2. The same
     * quantity with plan 1 and price 0 returns 3 as formatted by formatDecimalOrDefault.
     */
    public String calcAmount(BigDecimal quantity, int plan, BigDecimal old,
                                BigDecimal price) {
        BigDecimal total;
        int scale = 2;
        switch (plan) {
            case 0:
                total = quantity.multiply(old);
                scale = 2;
                break;
            case 1:
                if (price.compareTo(BigDecimal.ZERO) > 0) {
                    total = quantity.multiply(price);
                } else {
                    return formatDecimalOrDefault(quantity, "0");
                }
                break;
            default:
                return formatDecimalOrDefault(quantity, "0");
        }

        return formatDecimalScaled(total, scale, "0");

    }

    /**
     * Keeps the context in a field and sets MATCH_PARENT width with WRAP_CONTENT height, so the
     * row fills its container's width and takes its content's height.
     */
    public SaleItemView9(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shared by formatDecimal and calcAmount: zero returns s, and anything else is rounded half-up
     * at scale 8.
     */
    public String formatDecimalOrDefault(BigDecimal bigDecimal, String s) {
        return bigDecimal.compareTo(BigDecimal.ZERO) == 0 ? s : ValueHelper.formatScaledStripped(bigDecimal, 8, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * Copies this row's fields into the row kept in its "editrow" extra. The direction is always
     * from the shown row to the edit row. A null row or a missing extra does nothing.
     */
    public void setEditRowValue(Row row) {
        if (row == null)
            return;

        Row newRow = (Row) row.getExtra("editrow");
        if (newRow != null) {
            copyRowFields(row, newRow);
        }
    }

    /**
     * Copies a fixed list of columns by name. Each name is looked up in its own row's table, so
     * source and target may order their columns differently. Every value is read with getString
     * and stored as that string, whatever type the source column held. Columns not named here keep
     * their old values in the target.
     */
    public static void copyRowFields(Row source, Row target) {

        String srcValue = source.getString(source.table.getFieldIndex("ProductId"));
        target.values[target.table.getFieldIndex("ProductId")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductName"));
        target.values[target.table.getFieldIndex("ProductName")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductModel"));
        target.values[target.table.getFieldIndex("ProductModel")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductBigUnitId"));
        target.values[target.table.getFieldIndex("ProductBigUnitId")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductBigUnitName"));
        target.values[target.table.getFieldIndex("ProductBigUnitName")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductSmallUnitId"));
        target.values[target.table.getFieldIndex("ProductSmallUnitId")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductSmallUnitName"));
        target.values[target.table.getFieldIndex("ProductSmallUnitName")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ProductConvertRate"));
        target.values[target.table.getFieldIndex("ProductConvertRate")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("Quantity"));
        target.values[target.table.getFieldIndex("Quantity")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("XSQuantity"));
        target.values[target.table.getFieldIndex("XSQuantity")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("Price"));
        target.values[target.table.getFieldIndex("Price")] = srcValue;

        srcValue = source.getString(source.table.getFieldIndex("Amount"));
        target.values[target.table.getFieldIndex("Amount")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("BrandId"));
        target.values[target.table.getFieldIndex("BrandId")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("BrandName"));
        target.values[target.table.getFieldIndex("BrandName")] = srcValue;

        srcValue = source.getString(source.table.getFieldIndex("SaleType"));
        target.values[target.table.getFieldIndex("SaleType")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("PromotionID"));
        target.values[target.table.getFieldIndex("PromotionID")] = srcValue;


        srcValue = source.getString(source.table.getFieldIndex("zjldwid"));
        target.values[target.table.getFieldIndex("zjldwid")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("zjldw"));
        target.values[target.table.getFieldIndex("zjldw")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("zjhsbl"));
        target.values[target.table.getFieldIndex("zjhsbl")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("bz"));
        target.values[target.table.getFieldIndex("bz")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("jgjb"));
        target.values[target.table.getFieldIndex("jgjb")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("xtdj"));
        target.values[target.table.getFieldIndex("xtdj")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("productNameOld"));
        target.values[target.table.getFieldIndex("productNameOld")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("producedate"));
        target.values[target.table.getFieldIndex("producedate")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("barCode"));
        target.values[target.table.getFieldIndex("barCode")] = srcValue;

        srcValue = source.getString(source.table.getFieldIndex("zjm"));
        target.values[target.table.getFieldIndex("zjm")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("zjtm"));
        target.values[target.table.getFieldIndex("zjtm")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("zdwtm"));
        target.values[target.table.getFieldIndex("zdwtm")] = srcValue;

        srcValue = source.getString(source.table.getFieldIndex("cplbid"));
        target.values[target.table.getFieldIndex("cplbid")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("flbid"));
        target.values[target.table.getFieldIndex("flbid")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ZDSJ"));
        target.values[target.table.getFieldIndex("ZDSJ")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ZGSJ"));
        target.values[target.table.getFieldIndex("ZGSJ")] = srcValue;

        srcValue = source.getString(source.table.getFieldIndex("SFXSNXGJG"));
        target.values[target.table.getFieldIndex("SFXSNXGJG")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("SFTHNXGJG"));
        target.values[target.table.getFieldIndex("SFTHNXGJG")] = srcValue;
        // DDW/ZDW/XDW and DSL/ZSL/XSL are the unit and quantity columns createSaleEntry reads.
        // Copying them keeps an entry built from the target in line with the source.
        srcValue = source.getString(source.table.getFieldIndex("DDW"));
        target.values[target.table.getFieldIndex("DDW")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ZDW"));
        target.values[target.table.getFieldIndex("ZDW")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("XDW"));
        target.values[target.table.getFieldIndex("XDW")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("DSL"));
        target.values[target.table.getFieldIndex("DSL")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("ZSL"));
        target.values[target.table.getFieldIndex("ZSL")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("XSL"));
        target.values[target.table.getFieldIndex("XSL")] = srcValue;



        srcValue = source.getString(source.table.getFieldIndex("ywycbj"));
        target.values[target.table.getFieldIndex("ywycbj")] = srcValue;
        srcValue = source.getString(source.table.getFieldIndex("spsx"));
        target.values[target.table.getFieldIndex("spsx")] = srcValue;
    }

}
