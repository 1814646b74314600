/*
 * Abstract base for product rows in order lists. It is a full-width constraint layout that holds
 * the current row, the customer, the sale table and several listener slots set by the hosting
 * screen, and it offers shared helpers. Two static helpers move order data between rows: one packs
 * a row's columns into a StockRecord, the other copies product columns by name from one row to
 * another. The instance helpers load a product image with a placeholder, colour a quantity label
 * by whether it is zero, format numbers with a default text for zero, and compute a line amount
 * from quantity, sale type and prices.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.config.SwipeCallback;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.StockRecord;
import app.sales.query.ExchangeDetailTempDao;
import app.util.bind.ValueHelper;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;


import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public abstract class ProductRowLayout extends ConstraintLayout {
    public Context context;
    public boolean loaded = false;
    public Row currentRow;
    public Customer khda = null;

    /**
     * These listener, table and helper slots stay null until their setters below are called; the
     * getters return them as stored.
     */
    public ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener = null;

    public Table saleTable = null;

    public FlyAnimator.ArrivalListener newShopClick = null;
    public SwipeCallback.SwipeListener deleteAdapter = null;

    public ProductRowLayout.OnAddNewRowListener onAddNewRowListener = null;

    public MainActivity productAdapter;
    public List<Row> rows; //数据源
    public EntryHandler productOperator = null;

    public ProductRowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // Every row fills the parent's width and takes the height of its content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * 把订货数据表中的一行记录封装成StockRecord实例
     */
    public static StockRecord buildProductRow(Row dailyRow, Customer customer) {
        StockRecord daxsDaxsRow = new StockRecord();
        // A fresh GUID is drawn on every call but used only when the row has no stored id. Storing
        // the new id in the row's extras makes later calls on the same row return the same
        // recordId. An existing "id" extra must be a UUID, or the cast throws ClassCastException.
        UUID daxsRowId = GuidHelper.generateGuidNow();
        if (dailyRow.getExtra("id") != null)
            daxsRowId = (UUID) dailyRow.getExtra("id");
        else {
            dailyRow.extras.put("id", daxsRowId);
        }
        daxsDaxsRow.recordId = daxsRowId;
        // productId takes the customer's id and brandId is always the empty GUID. The row's own
        // BrandId and ProductId values go to customerId and warehouseId below.
        daxsDaxsRow.productId = customer.id;
        daxsDaxsRow.brandId = GuidHelper.emptyGuid();
        // Each column is found by name in the row's own table rather than by a fixed position.
        int fieldIndex = dailyRow.table.getFieldIndex("BrandId");
        UUID customerId = dailyRow.getUuid(fieldIndex);
        daxsDaxsRow.customerId = customerId;
        fieldIndex = dailyRow.table.getFieldIndex("ProductId");
        UUID productId = dailyRow.getUuid(fieldIndex);
        daxsDaxsRow.warehouseId = productId;
        fieldIndex = dailyRow.table.getFieldIndex("Quantity");
        int quantity = dailyRow.getInt(fieldIndex);
        daxsDaxsRow.quantity = quantity;
        fieldIndex = dailyRow.table.getFieldIndex("Amount");
        // The Amount column is stored in the record's price field.
        BigDecimal amount = dailyRow.getDecimal(fieldIndex, -1);

        daxsDaxsRow.price = amount;
        fieldIndex = dailyRow.table.getFieldIndex("GSID");
        UUID gsid = dailyRow.getUuid(fieldIndex);
        daxsDaxsRow.unitId = gsid;
        fieldIndex = dailyRow.table.getFieldIndex("bz");
        String bz = dailyRow.getString(fieldIndex);
        daxsDaxsRow.remark = bz;
        fieldIndex = dailyRow.table.getFieldIndex("saleType");
        int saleType = dailyRow.getInt(fieldIndex);
        daxsDaxsRow.status = saleType;
        // Price-related columns map onto differently named record fields: xtdj to taxAmount, Price
        // to discountAmount, and jgjb to sortNo.
        fieldIndex = dailyRow.table.getFieldIndex("xtdj");
        BigDecimal xtdj = dailyRow.getDecimal(fieldIndex, -1);
        daxsDaxsRow.taxAmount = xtdj;//系统单价
        fieldIndex = dailyRow.table.getFieldIndex("Price");
        BigDecimal price = dailyRow.getDecimal(fieldIndex, -1);
        daxsDaxsRow.discountAmount = price;//商品单价
        fieldIndex = dailyRow.table.getFieldIndex("jgjb");
        int price2 = dailyRow.getInt(fieldIndex);
        daxsDaxsRow.sortNo = price2;
        // The dsl, zsl and xsl decimals fill profit, payable and paid, in that order.
        fieldIndex = dailyRow.table.getFieldIndex("dsl");
        BigDecimal dsl = dailyRow.getDecimal(fieldIndex, -1);
        daxsDaxsRow.profit = dsl;
        fieldIndex = dailyRow.table.getFieldIndex("zsl");
        BigDecimal zsl = dailyRow.getDecimal(fieldIndex, -1);
        daxsDaxsRow.payable = zsl;
        fieldIndex = dailyRow.table.getFieldIndex("xsl");
        BigDecimal xsl = dailyRow.getDecimal(fieldIndex, -1);
        daxsDaxsRow.paid = xsl;

        // ProduceDate is carried over as the record's createTime.
        fieldIndex = dailyRow.table.getFieldIndex("ProduceDate");
        Date ProduceDate = dailyRow.getDate(fieldIndex);
        daxsDaxsRow.createTime = ProduceDate;

        return daxsDaxsRow;
    }

    /**
     * Loads the image into the view as a bitmap through Glide. imgUrl must not be null, because
     * isEmpty is called on it first.
     */
    public void loadImage(String imgUrl, ImageView ivImage) {
        BitmapTypeRequest request;
        // An empty URL or the literal "noImage" loads the placeholder directly. A real URL falls
        // back to the same placeholder only if that load fails.
        if (!imgUrl.isEmpty() && !imgUrl.equals("noImage")) {
            DrawableTypeRequest builder = Glide.with(this.getContext()).fromString();
            builder.load(imgUrl);
            request = builder.asBitmap();

            // The error drawable is set on the request before into() starts the load.
            request.error(R.drawable.addphoto_placeholder);
        } else {
            request = Glide.with(this.getContext()).load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();
        }
        request.into(ivImage);
    }


    /**
     * Styles a quantity label from the row's quantity column: zero gives orange text on a
     * transparent background, and anything else gives white text on the shape8_over_red drawable.
     * A null label is ignored, but the row itself must not be null.
     */
    public void applyQuantityStyle(TextView tvTC, Row dataRow) {
        if (tvTC == null) {
            return;
        }
        int fieldIndex = dataRow.table.getFieldIndex("quantity");
        BigDecimal quantity = dataRow.getDecimal(fieldIndex, -1);
        int color;
        // compareTo treats 0 and 0.00 as equal where equals would not, so any zero scale counts as
        // zero.
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            // Each SDK branch uses the call available at that level: theme-aware getColor from M,
            // Context.getDrawable from Lollipop, setBackground from Jelly Bean, and the older
            // calls below those levels.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                color = getResources().getColor(R.color.orange_main, null);
            } else {
                color = getResources().getColor(R.color.orange_main);
            }
            tvTC.setBackgroundColor(Color.TRANSPARENT);
            tvTC.setTextColor(color);
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Drawable drawable;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    drawable = this.getContext().getDrawable(R.drawable.shape8_over_red);
                } else {
                    drawable = getResources().getDrawable(R.drawable.shape8_over_red);
                }
                tvTC.setBackground(drawable);
            } else {
                tvTC.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            }
            tvTC.setTextColor(Color.WHITE);
        }
    }

    /**
     * Zero formats as an empty string, so a zero amount shows as blank text.
     */
    public String formatAmount(BigDecimal amount) {
        return formatDecimal(amount, "");
    }

    /**
     * BigDecimal 格式化数量，为0时返回默认文本
     */
    public String formatDecimal(BigDecimal numValue, String defaultText) {
        String result;
        // A zero of any scale, such as 0.000, returns the default text; a null value throws
        // because compareTo is called on it.
        if (numValue.compareTo(BigDecimal.ZERO) == 0) {
            result = defaultText;
        } else {
            // Non-zero values are formatted at scale 8 by ValueHelper.
            result = ValueHelper.formatScaledStripped(numValue, 8, 4);
        }
        return result;
    }

    //从原行拷贝商品相关字段，GSID取当前账号
    public static void copyProductFields(Row SourceRow, Row targetRow) {

        // Every column is read as a String and stored as that String in the target, whatever its
        // type in the source. Indexes are resolved separately per table, so the two rows may order
        // their columns differently. Target columns not named here keep their existing values.
        String ProductId = SourceRow.getString(SourceRow.table.getFieldIndex("ProductId"));
        targetRow.values[targetRow.table.getFieldIndex("ProductId")] = ProductId;


        String ProductName = SourceRow.getString(SourceRow.table.getFieldIndex("ProductName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductName")] = ProductName;

        String ProductModel = SourceRow.getString(SourceRow.table.getFieldIndex("ProductModel"));
        targetRow.values[targetRow.table.getFieldIndex("ProductModel")] = ProductModel;

        String ProductBigUnitId = SourceRow.getString(SourceRow.table.getFieldIndex("ProductBigUnitId"));
        targetRow.values[targetRow.table.getFieldIndex("ProductBigUnitId")] = ProductBigUnitId;

        String ProductBigUnitName = SourceRow.getString(SourceRow.table.getFieldIndex("ProductBigUnitName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductBigUnitName")] = ProductBigUnitName;

        String ProductSmallUnitId = SourceRow.getString(SourceRow.table.getFieldIndex("ProductSmallUnitId"));
        targetRow.values[targetRow.table.getFieldIndex("ProductSmallUnitId")] = ProductSmallUnitId;
        String ProductSmallUnitName = SourceRow.getString(SourceRow.table.getFieldIndex("ProductSmallUnitName"));
        targetRow.values[targetRow.table.getFieldIndex("ProductSmallUnitName")] = ProductSmallUnitName;

        String ProductConvertRate = SourceRow.getString(SourceRow.table.getFieldIndex("ProductConvertRate"));
        targetRow.values[targetRow.table.getFieldIndex("ProductConvertRate")] = ProductConvertRate;

        // Quantity and Amount are copied as well, so the target starts with the source's quantity
        // and amount rather than empty values.
        String Quantity = SourceRow.getString(SourceRow.table.getFieldIndex("Quantity"));
        targetRow.values[targetRow.table.getFieldIndex("Quantity")] = Quantity;

        String XSQuantity = SourceRow.getString(SourceRow.table.getFieldIndex("XSQuantity"));
        targetRow.values[targetRow.table.getFieldIndex("XSQuantity")] = XSQuantity;

        String Amount = SourceRow.getString(SourceRow.table.getFieldIndex("Amount"));
        targetRow.values[targetRow.table.getFieldIndex("Amount")] = Amount;

        String productNameOld = SourceRow.getString(SourceRow.table.getFieldIndex("productNameOld"));
        targetRow.values[targetRow.table.getFieldIndex("productNameOld")] = productNameOld;

        String brandId = SourceRow.getString(SourceRow.table.getFieldIndex("BrandId"));
        targetRow.values[targetRow.table.getFieldIndex("BrandId")] = brandId;

        String brandName = SourceRow.getString(SourceRow.table.getFieldIndex("BrandName"));
        targetRow.values[targetRow.table.getFieldIndex("BrandName")] = brandName;

        String barCode = SourceRow.getString(SourceRow.table.getFieldIndex("barCode"));
        targetRow.values[targetRow.table.getFieldIndex("barCode")] = barCode;

        // UserSession.currentAccountId must be set before this runs, since toString is called on
        // it.
        String GSID = UserSession.currentAccountId.toString();
        targetRow.values[targetRow.table.getFieldIndex("GSID")] = GSID;

        String xtdj = SourceRow.getString(SourceRow.table.getFieldIndex("xtdj"));
        targetRow.values[targetRow.table.getFieldIndex("xtdj")] = xtdj;

        String Price = SourceRow.getString(SourceRow.table.getFieldIndex("Price"));
        targetRow.values[targetRow.table.getFieldIndex("Price")] = Price;

        String saleType = SourceRow.getString(SourceRow.table.getFieldIndex("saleType"));
        targetRow.values[targetRow.table.getFieldIndex("saleType")] = saleType;

        String zjldwid = SourceRow.getString(SourceRow.table.getFieldIndex("zjldwid"));
        targetRow.values[targetRow.table.getFieldIndex("zjldwid")] = zjldwid;

        String zjldw = SourceRow.getString(SourceRow.table.getFieldIndex("zjldw"));
        targetRow.values[targetRow.table.getFieldIndex("zjldw")] = zjldw;

        String zjhsbl = SourceRow.getString(SourceRow.table.getFieldIndex("zjhsbl"));
        targetRow.values[targetRow.table.getFieldIndex("zjhsbl")] = zjhsbl;

        String bz = SourceRow.getString(SourceRow.table.getFieldIndex("bz"));
        targetRow.values[targetRow.table.getFieldIndex("bz")] = bz;

        String cplbid = SourceRow.getString(SourceRow.table.getFieldIndex("cplbid"));
        targetRow.values[targetRow.table.getFieldIndex("cplbid")] = cplbid;

        String flbid = SourceRow.getString(SourceRow.table.getFieldIndex("flbid"));
        targetRow.values[targetRow.table.getFieldIndex("flbid")] = flbid;

        String zjm = SourceRow.getString(SourceRow.table.getFieldIndex("zjm"));
        targetRow.values[targetRow.table.getFieldIndex("zjm")] = zjm;

        String zjtm = SourceRow.getString(SourceRow.table.getFieldIndex("zjtm"));
        targetRow.values[targetRow.table.getFieldIndex("zjtm")] = zjtm;

        String zdwtm = SourceRow.getString(SourceRow.table.getFieldIndex("zdwtm"));
        targetRow.values[targetRow.table.getFieldIndex("zdwtm")] = zdwtm;

        String ZDSJ = SourceRow.getString(SourceRow.table.getFieldIndex("ZDSJ"));
        targetRow.values[targetRow.table.getFieldIndex("ZDSJ")] = ZDSJ;

        String ZGSJ = SourceRow.getString(SourceRow.table.getFieldIndex("ZGSJ"));
        targetRow.values[targetRow.table.getFieldIndex("ZGSJ")] = ZGSJ;

        String DSL = SourceRow.getString(SourceRow.table.getFieldIndex("DSL"));
        targetRow.values[targetRow.table.getFieldIndex("DSL")] = DSL;

        String ZSL = SourceRow.getString(SourceRow.table.getFieldIndex("ZSL"));
        targetRow.values[targetRow.table.getFieldIndex("ZSL")] = ZSL;

        String XSL = SourceRow.getString(SourceRow.table.getFieldIndex("XSL"));
        targetRow.values[targetRow.table.getFieldIndex("XSL")] = XSL;

        String ProduceDate = SourceRow.getString(SourceRow.table.getFieldIndex("ProduceDate"));
        targetRow.values[targetRow.table.getFieldIndex("ProduceDate")] = ProduceDate;

        String jgjb = SourceRow.getString(SourceRow.table.getFieldIndex("jgjb"));
        targetRow.values[targetRow.table.getFieldIndex("jgjb")] = jgjb;

        String SFXSNXGJG = SourceRow.getString(SourceRow.table.getFieldIndex("SFXSNXGJG"));
        targetRow.values[targetRow.table.getFieldIndex("SFXSNXGJG")] = SFXSNXGJG;

        String spsx = SourceRow.getString(SourceRow.table.getFieldIndex("spsx"));
        targetRow.values[targetRow.table.getFieldIndex("spsx")] = spsx;


    }

    /**
     * 按指定精度格式化数量，为0时返回默认文本
     */
    public String formatOrDefault(BigDecimal numValue, int
            scale, String defaultText) {
        String result;
        // Same zero rule as formatDecimal, but the scale comes from the caller; computeAmountText
        // passes 2.
        if (numValue.compareTo(BigDecimal.ZERO) == 0) {
            result = defaultText;
        } else {
            result = ValueHelper.formatScaledStripped(numValue, scale, 4);
        }
        return result;
    }

    /**
     * 计算商品总金额
     *
     * @param quantity   数量
     * @param saleType   商品基本单位
     * @param unitPrice  箱单价
     * @param piecePrice 支单价
     */
    public String computeAmountText(BigDecimal quantity, int
            saleType, BigDecimal unitPrice, BigDecimal piecePrice) {
        // Example: quantity 3, saleType 0 and unitPrice 12.5 give 37.5, formatted at scale 2. A
        // product equal to zero returns "0".
        BigDecimal result;
        if (saleType == 0) {
            result = quantity.multiply(unitPrice);
        } else {
            // Type 1 uses the piece price only when it is positive. Type 1 with a zero or negative
            // piece price, or any type other than 0 and 1, returns the quantity itself formatted
            // at scale 8, not an amount. For example, quantity 3, type 1 and piecePrice 0 return
            // the formatted 3. unitPrice is touched only for type 0 and piecePrice only for type
            // 1.
            if (saleType == 1 && piecePrice.compareTo(BigDecimal.ZERO) > 0) {
                result = quantity.multiply(piecePrice);
            } else {
                return formatDecimal(quantity, "0");
            }
        }
        return formatOrDefault(result, 2, "0");
    }

    public ExchangeDetailTempDao.ExchangeDetailTempMarker getDataRowChangeListener() {
        return dataRowChangeListener;
    }

    public SwipeCallback.SwipeListener getDeleteAdapter() {
        return deleteAdapter;
    }

    public Customer getKhda() {
        return khda;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return newShopClick;
    }

    public EntryHandler getProductOperator() {
        return productOperator;
    }

    public Table getSaleTable() {
        return saleTable;
    }


    /**
     * 删除订单列表中的商品
     */
    public synchronized void removeRow(Row row) {
        // The method is synchronized on this view, so removals through it never overlap; a null or
        // empty list makes it a no-op.
        if (this.rows == null) {
            return;
        }
        if (this.rows.size() == 0) {
            return;
        }
        // List.remove(Object) drops only the first element equal to row and leaves the list
        // unchanged if row is absent.
        this.rows.remove(row);
    }

    public void setDataRowChangeListener(ExchangeDetailTempDao.ExchangeDetailTempMarker dataRowChangeListener) {
        this.dataRowChangeListener = dataRowChangeListener;
    }

    /**
     * Stores the table that getSaleTable returns.
     */
    public void setDataTable(Table saleTable) {
        this.saleTable = saleTable;
    }

    public void setKhda(Customer khda) {
        this.khda = khda;
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener newShopClick) {
        this.newShopClick = newShopClick;
    }

    public void setOnAddNewRowListener(ProductRowLayout.OnAddNewRowListener listener) {
        this.onAddNewRowListener = listener;
    }

    public void setOnDeleteItemAdapter(SwipeCallback.SwipeListener deleteAdapter) {
        this.deleteAdapter = deleteAdapter;
    }

    public void setProductOperator(EntryHandler productOperator) {
        this.productOperator = productOperator;
    }

    public abstract void setRowNumber(int rowNumber);

    /**
     * Callback taking a row and an integer quantity, installed through setOnAddNewRowListener.
     */
    public interface OnAddNewRowListener {
        void onAddNewRow(Row dataRow, int quantity);
    }

    /** First-commit name of computeAmountText (SaleItemEditView2 call it so). */
    public String formatUnitPrice(BigDecimal quantity, int
            saleType, BigDecimal unitPrice, BigDecimal piecePrice) {
        // Passes the same arguments straight through, so both method names return identical text.
        return computeAmountText(quantity, saleType, unitPrice, piecePrice);
    }
}
