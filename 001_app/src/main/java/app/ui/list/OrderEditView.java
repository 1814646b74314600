/*
 * Holds the state an order-entry item needs: the customer, the sale-type and sale tables, the cart
 * rows, the warehouse id and several listeners, set through setters or directly through the public
 * fields. The editing helpers work on Row objects by column name. setXTDJ and setXtdjJgjb write
 * into currentRow, copyRowFields and copyEditFields push values into the Row stored under a row's
 * "editrow" extra, and buildReturnOrder maps a row onto a new SalesDetail2. Every amount formatter
 * here goes through formatAmountScaled, which turns a zero into a caller-chosen default. loadImage
 * and applyQuantityStyle style child views for one row.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.SalesDetail2;
import app.sales.query.CheckoutTempDao;
import app.config.SwipeCallback;
import app.sale.fragment2.EntryHandler;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

public class OrderEditView extends ConstraintLayout {

    /**
     * Kept from the constructor argument, alongside the context the base View holds and that
     * getContext() returns.
     */
    public Context context;
    public CheckoutTempDao.CheckoutTempListener dataRowChangeListener;
    public MainActivity teamBinding;
    public OnScanReadListener scanReadListener;

    /**
     * Held by reference exactly as passed to setShoppingCartList, so later changes the caller
     * makes to the list show through here.
     */
    public List<Row> shoppingCartList;
    /**
     * Starts at -1 until setOrderSaleType stores a value; getOrderSaleType returns it unchanged.
     */
    public int orderSaleType = -1;
    public boolean gwcShow = false; //是否显示购物车
    public boolean editable = false;
    public Table xslx = null;
    public Table saleTable = null;
    public int displayMode = 1;
    public int rowState = 0;
    /**
     * Defaults to the empty GUID from GuidHelper rather than null, so getStockID returns that
     * value until setStockID replaces it.
     */
    public UUID stockId = GuidHelper.emptyGuid();
    public Customer khda = null;

    public FlyAnimator.ArrivalListener newShopClick = null;
    public SwipeCallback.SwipeListener itemDeleteAdapter = null;//删除监听器

    public EntryHandler productOperator = null;
    public OnAddNewRowListener onAddNewRowListener=null;

    /**
     * Callback that receives the EditText a scan was read into; this view only stores it through
     * setScanReadListener.
     */
    public interface OnScanReadListener {
        void onScanRead(EditText editText);
    }

    /**
     * Callback for a newly added row and its list position; this view stores it through
     * setOnAddNewRowListener.
     */
    public interface OnAddNewRowListener {
        void onAddNewRow(Row row, int position);
    }


    /**
     * 被编辑的行
     */
    public Row currentRow;

    /**
     * Formats at scale 8 and returns an empty string for any zero, including 0.00, because
     * formatAmountScaled tests with compareTo rather than equals.
     */
    public String formatAmount(BigDecimal value) {
        return formatAmountScaled(value, 8, "");
    }

    /**
     * Writes the formatted price into currentRow's xtdj column and does nothing when no row is
     * being edited. Unlike formatAmount, a zero still goes through the formatter instead of
     * becoming an empty string.
     */
    public void setXTDJ(BigDecimal value) {
        if (currentRow != null) {
            String newValue = ValueHelper.formatScaledStripped(value, 8, 4);
            int idx = currentRow.table.getFieldIndex("xtdj");
            currentRow.values[idx] = newValue;
        }
    }

    /**
     * Stores the int as its decimal string in currentRow's xtdjjgjb column, so 2 becomes "2"; a
     * null currentRow makes this a no-op.
     */
    public void setXtdjJgjb(int i) {
        if (currentRow != null) {
            String newValue = String.valueOf(i);
            int idx = currentRow.table.getFieldIndex("xtdjjgjb");
            currentRow.values[idx] = newValue;
        }
    }

    /**
     * Maps one row onto a new SalesDetail2 for the given customer, reading each column by name and
     * converting its string with ConvertUtils. Both row and khda must be non-null, since both are
     * dereferenced directly.
     */
    public static SalesDetail2 buildReturnOrder(Row row, Customer khda) {
        // A fresh id is made first but is replaced by any id already stored under the row's "id"
        // extra. Storing a new id back means later calls for the same row build a detail with the
        // same id.
        UUID id = GuidHelper.generateGuidNow();
        if (row.getExtra("id") != null) {
            // The stored extra must be a UUID, or this cast fails.
            id = (UUID) row.getExtra("id");
        } else {
            row.extras.put("id", id);
        }
        SalesDetail2 sale = new SalesDetail2();
        sale.id = id;
        // The customer's id becomes the parent id, so details built with the same customer share
        // it.
        sale.parentId = khda.id;

        // memo and notes, set further down, both receive the same fixed text.
        sale.memo = "退货转订货";
        sale.productId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("ProductId")));
        sale.brandId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("BrandId")));
        sale.productionDate = ConvertUtils.toDate(row.getString(row.table.getFieldIndex("ProduceDate")));
        sale.quantity = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("Quantity")));
        sale.unitPrice = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("Price")));
        sale.amount = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("Amount")));
        // SaleType is read twice: salesType through row.getInt, and saleType further down through
        // ConvertUtils.toInt on the column's string.
        sale.salesType = row.getInt(row.table.getFieldIndex("SaleType"));
        // reverseBillId is taken from the PromotionID column, and reverseNo, further down, from
        // TeamNum.
        sale.reverseBillId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("PromotionID")));
        sale.promotionGroup = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("PromotionGroup")));

        sale.quantityPointRatio = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("SLJFXS")));
        sale.amountPointRatio = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("JEJFXS")));
        sale.points = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("JF")));
        sale.warehouseId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("CKCKID")));
        sale.saleType = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("SaleType")));
        sale.quoteType = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("bjlx")));
        sale.remark = row.getString(row.table.getFieldIndex("BZ"));

        sale.priceLevel = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("jgjb")));

        sale.hrDate = ConvertUtils.toDate(row.getString(row.table.getFieldIndex("hrscrq")));
        sale.systemPriceLevel = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("xtdjjgjb")));//系统价格级别
        sale.factoryPrice = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("sccjdj")));
        sale.factoryPriceLevel = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("sccjjgjb")));
        sale.printDate = ConvertUtils.toDate(row.getString(row.table.getFieldIndex("dyyscrq")));

        sale.exchangeId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("dhcbid")));
        sale.unitType = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("XSDWLX")));//销售单位类型
        // The three quantities and the three unit names below each come from their own column; no
        // conversion between units happens here.
        sale.baseQuantity = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("DSL")));
        sale.mainQuantity = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("ZSL")));
        sale.salesQuantity = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("XSL")));

        sale.baseUnit = row.getString(row.table.getFieldIndex("DDW"));
        sale.mainUnit = row.getString(row.table.getFieldIndex("ZDW"));
        sale.salesUnit = row.getString(row.table.getFieldIndex("XDW"));
        sale.reverseNo = ConvertUtils.toInt(row.getString(row.table.getFieldIndex("TeamNum")));

        sale.salesmanCost = ConvertUtils.toBigDecimalOrZero(row.getString(row.table.getFieldIndex("YWYCBJ")));
        sale.deliveryPlanId = ConvertUtils.toUuid(row.getString(row.table.getFieldIndex("fhjhid")));
        // rowId is read from the "RowId" column.
        sale.rowId = row.getInt(row.table.getFieldIndex("RowId"));

        sale.notes = "退货转订货";
        return sale;
    }

    /**
     * 加载图片
     *
     * @param path      图片路径
     * @param imageView ImageView
     */
    public void loadImage(String path, ImageView imageView) {

        // A real path is loaded as a bitmap, with the placeholder shown on error. An empty path or
        // the marker "noImage" loads the placeholder itself. path must be non-null because isEmpty
        // is called on it.
        BitmapTypeRequest request;
        if (!path.isEmpty() && !path.equals("noImage")) {
            DrawableTypeRequest builder = Glide.with(getContext()).fromString();
            builder.load(path);
            request = builder.asBitmap();
            request.error(R.drawable.addphoto_placeholder);
        } else {
            request = Glide.with(getContext()).load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();
        }
        // Both branches end in a bitmap request, so this single into call serves either one.
        request.into(imageView);
    }

    /**
     * The subtotal depends on topUnit. A topUnit of 0 multiplies quantity by price. A topUnit of 1
     * with a positive xtdj multiplies quantity by xtdj. Anything else returns the quantity itself
     * at scale 8 rather than a product. Example: quantity 3, price 2.5 and topUnit 0 give 7.5
     * formatted at scale 2, while topUnit 1 with xtdj 0 just formats 3. A zero result comes back
     * as "0".
     */
    public String formatSubtotal(BigDecimal quantity, int topUnit, BigDecimal price, BigDecimal xtdj) {
        BigDecimal subtotal;
        if (topUnit == 0) {
            subtotal = quantity.multiply(price);
        } else if (topUnit != 1 || xtdj.compareTo(BigDecimal.ZERO) <= 0) {
            return formatAmountScaled(quantity, 8, "0");
        } else {
            subtotal = quantity.multiply(xtdj);
        }
        return formatAmountScaled(subtotal, 2, "0");
    }

    /**
     * 应用数量样式
     *
     * @param txtQuantity
     * @param row
     */
    public void applyQuantityStyle(TextView txtQuantity, Row row) {
        // A zero quantity gets a transparent background with orange text; any other quantity gets
        // the shape8_over_red background with white text.
        if (txtQuantity == null) return;
        // The quantity column is read as a decimal and compared by compareTo, so 0 and 0.000 both
        // take the zero branch.
        BigDecimal quantity = row.getDecimal(row.table.getFieldIndex("quantity"), -1);
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            txtQuantity.setBackgroundColor(Color.TRANSPARENT);
            // color first holds the resource id and is then overwritten by the resolved color
            // value. The getColor form with a theme argument is used from API 23 on, and the
            // one-argument form below that.
            int color = R.color.orange_main;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                color = getResources().getColor(color, null);
            } else {
                color = getResources().getColor(color);
            }
            txtQuantity.setTextColor(color);
        } else {
            // Context.getDrawable needs API 21 and setBackground needs API 16; older levels fall
            // back to Resources.getDrawable and setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {//API 16
                Drawable drawable;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    drawable = this.getContext().getDrawable(R.drawable.shape8_over_red);
                } else {
                    drawable = getResources().getDrawable(R.drawable.shape8_over_red);
                }
                txtQuantity.setBackground(drawable);
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.shape8_over_red);
                txtQuantity.setBackgroundDrawable(drawable);
            }
            txtQuantity.setTextColor(Color.WHITE);
        }
    }

    /**
     * Sets a white background and full-width, wrap-content layout params at once; a parent that
     * assigns its own params later replaces these.
     */
    public OrderEditView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.setBackgroundColor(Color.WHITE);

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);

    }

    /**
     * Any value equal to zero by compareTo, whatever its scale, yields nullDefault; anything else
     * goes to ValueHelper.formatScaledStripped at the given scale. value must be non-null.
     */
    public String formatAmountScaled(BigDecimal value, int scale, String nullDefault) {
        return value.compareTo(BigDecimal.ZERO) == 0 ? nullDefault : ValueHelper.formatScaledStripped(value, scale, 4);
    }

    /**
     * Same as formatAmount, but the caller chooses the text returned for zero.
     */
    public String formatAmountDefault(BigDecimal value, String nullDefault) {
        return formatAmountScaled(value, 8, nullDefault);
    }

    /**
     * Copies a fixed list of columns from src into dst by name, as the strings getString returns,
     * and leaves dst's other columns untouched. Each name is looked up separately in each table,
     * so the two rows may order their columns differently. Adding a column to the copy means
     * adding both lookups here.
     */
    public static void copyRowFields(Row src, Row dst) {
        dst.values[dst.table.getFieldIndex("ProductId")] = src.getString(src.table.getFieldIndex("ProductId"));
        dst.values[dst.table.getFieldIndex("ProductName")] = src.getString(src.table.getFieldIndex("ProductName"));
        dst.values[dst.table.getFieldIndex("ProductModel")] = src.getString(src.table.getFieldIndex("ProductModel"));
        dst.values[dst.table.getFieldIndex("ProductBigUnitId")] = src.getString(src.table.getFieldIndex("ProductBigUnitId"));
        dst.values[dst.table.getFieldIndex("ProductBigUnitName")] = src.getString(src.table.getFieldIndex("ProductBigUnitName"));
        dst.values[dst.table.getFieldIndex("ProductSmallUnitId")] = src.getString(src.table.getFieldIndex("ProductSmallUnitId"));
        dst.values[dst.table.getFieldIndex("ProductSmallUnitName")] = src.getString(src.table.getFieldIndex("ProductSmallUnitName"));
        dst.values[dst.table.getFieldIndex("ProductConvertRate")] = src.getString(src.table.getFieldIndex("ProductConvertRate"));
        dst.values[dst.table.getFieldIndex("ProduceDate")] = src.getString(src.table.getFieldIndex("ProduceDate"));
        dst.values[dst.table.getFieldIndex("SaleType")] = src.getString(src.table.getFieldIndex("SaleType"));
        dst.values[dst.table.getFieldIndex("Quantity")] = src.getString(src.table.getFieldIndex("Quantity"));
        dst.values[dst.table.getFieldIndex("XSQuantity")] = src.getString(src.table.getFieldIndex("XSQuantity"));
        dst.values[dst.table.getFieldIndex("Price")] = src.getString(src.table.getFieldIndex("Price"));
        dst.values[dst.table.getFieldIndex("ShelfLife")] = src.getString(src.table.getFieldIndex("ShelfLife"));
        dst.values[dst.table.getFieldIndex("jgjb")] = src.getString(src.table.getFieldIndex("jgjb"));
        dst.values[dst.table.getFieldIndex("Amount")] = src.getString(src.table.getFieldIndex("Amount"));
        dst.values[dst.table.getFieldIndex("ProductNameOld")] = src.getString(src.table.getFieldIndex("ProductNameOld"));
        dst.values[dst.table.getFieldIndex("ConsignmentType")] = src.getString(src.table.getFieldIndex("ConsignmentType"));
        dst.values[dst.table.getFieldIndex("BrandId")] = src.getString(src.table.getFieldIndex("BrandId"));
        dst.values[dst.table.getFieldIndex("BrandName")] = src.getString(src.table.getFieldIndex("BrandName"));
        dst.values[dst.table.getFieldIndex("barCode")] = src.getString(src.table.getFieldIndex("barCode"));
        dst.values[dst.table.getFieldIndex("PromotionID")] = src.getString(src.table.getFieldIndex("PromotionID"));
        dst.values[dst.table.getFieldIndex("PromotionGroup")] = src.getString(src.table.getFieldIndex("PromotionGroup"));
        dst.values[dst.table.getFieldIndex("IsModel")] = src.getString(src.table.getFieldIndex("IsModel"));
        dst.values[dst.table.getFieldIndex("TeamNum")] = src.getString(src.table.getFieldIndex("TeamNum"));
        dst.values[dst.table.getFieldIndex("PromotionItemId")] = src.getString(src.table.getFieldIndex("PromotionItemId"));
        dst.values[dst.table.getFieldIndex("PromotionType")] = src.getString(src.table.getFieldIndex("PromotionType"));
        dst.values[dst.table.getFieldIndex("SLJFXS")] = src.getString(src.table.getFieldIndex("SLJFXS"));
        dst.values[dst.table.getFieldIndex("JEJFXS")] = src.getString(src.table.getFieldIndex("JEJFXS"));
        dst.values[dst.table.getFieldIndex("JF")] = src.getString(src.table.getFieldIndex("JF"));
        dst.values[dst.table.getFieldIndex("XTDJ")] = src.getString(src.table.getFieldIndex("XTDJ"));
        dst.values[dst.table.getFieldIndex("CKCKID")] = src.getString(src.table.getFieldIndex("CKCKID"));
        dst.values[dst.table.getFieldIndex("bjlx")] = src.getString(src.table.getFieldIndex("bjlx"));
        dst.values[dst.table.getFieldIndex("saletype")] = src.getString(src.table.getFieldIndex("saletype"));
        dst.values[dst.table.getFieldIndex("DDZBID")] = src.getString(src.table.getFieldIndex("DDZBID"));
        dst.values[dst.table.getFieldIndex("DDCBID")] = src.getString(src.table.getFieldIndex("DDCBID"));
        dst.values[dst.table.getFieldIndex("isNew")] = src.getString(src.table.getFieldIndex("isNew"));
        dst.values[dst.table.getFieldIndex("zjldwid")] = src.getString(src.table.getFieldIndex("zjldwid"));
        dst.values[dst.table.getFieldIndex("zjldw")] = src.getString(src.table.getFieldIndex("zjldw"));
        dst.values[dst.table.getFieldIndex("zjhsbl")] = src.getString(src.table.getFieldIndex("zjhsbl"));
        dst.values[dst.table.getFieldIndex("ZDSJ")] = src.getString(src.table.getFieldIndex("ZDSJ"));
        dst.values[dst.table.getFieldIndex("bz")] = src.getString(src.table.getFieldIndex("bz"));

        dst.values[dst.table.getFieldIndex("CLZDSJ")] = src.getString(src.table.getFieldIndex("CLZDSJ"));
        dst.values[dst.table.getFieldIndex("hrscrq")] = src.getString(src.table.getFieldIndex("hrscrq"));
        dst.values[dst.table.getFieldIndex("zjtm")] = src.getString(src.table.getFieldIndex("zjtm"));
        dst.values[dst.table.getFieldIndex("dyyscrq")] = src.getString(src.table.getFieldIndex("dyyscrq"));
        dst.values[dst.table.getFieldIndex("zdwtm")] = src.getString(src.table.getFieldIndex("zdwtm"));
        dst.values[dst.table.getFieldIndex("cplbid")] = src.getString(src.table.getFieldIndex("cplbid"));
        dst.values[dst.table.getFieldIndex("flbid")] = src.getString(src.table.getFieldIndex("flbid"));
        dst.values[dst.table.getFieldIndex("zcpid")] = src.getString(src.table.getFieldIndex("zcpid"));

        dst.values[dst.table.getFieldIndex("xtdjjgjb")] = src.getString(src.table.getFieldIndex("xtdjjgjb"));
        dst.values[dst.table.getFieldIndex("sccjdj")] = src.getString(src.table.getFieldIndex("sccjdj"));
        dst.values[dst.table.getFieldIndex("sccjjgjb")] = src.getString(src.table.getFieldIndex("sccjjgjb"));
        dst.values[dst.table.getFieldIndex("dhcbid")] = src.getString(src.table.getFieldIndex("dhcbid"));
        dst.values[dst.table.getFieldIndex("hhbh")] = src.getString(src.table.getFieldIndex("hhbh"));
        dst.values[dst.table.getFieldIndex("DSL")] = src.getString(src.table.getFieldIndex("DSL"));
        dst.values[dst.table.getFieldIndex("ZSL")] = src.getString(src.table.getFieldIndex("ZSL"));
        dst.values[dst.table.getFieldIndex("XSL")] = src.getString(src.table.getFieldIndex("XSL"));

        dst.values[dst.table.getFieldIndex("DDW")] = src.getString(src.table.getFieldIndex("DDW"));
        dst.values[dst.table.getFieldIndex("ZDW")] = src.getString(src.table.getFieldIndex("ZDW"));
        dst.values[dst.table.getFieldIndex("XDW")] = src.getString(src.table.getFieldIndex("XDW"));
        dst.values[dst.table.getFieldIndex("XSDWLX")] = src.getString(src.table.getFieldIndex("XSDWLX"));

        dst.values[dst.table.getFieldIndex("YWYCBJ")] = src.getString(src.table.getFieldIndex("YWYCBJ"));

        dst.values[dst.table.getFieldIndex("MRXSDW")] = src.getString(src.table.getFieldIndex("MRXSDW"));
        dst.values[dst.table.getFieldIndex("MRDYDW")] = src.getString(src.table.getFieldIndex("MRDYDW"));
        dst.values[dst.table.getFieldIndex("ZGSJ")] = src.getString(src.table.getFieldIndex("ZGSJ"));
        dst.values[dst.table.getFieldIndex("clzgsj")] = src.getString(src.table.getFieldIndex("clzgsj"));
        dst.values[dst.table.getFieldIndex("spsx")] = src.getString(src.table.getFieldIndex("spsx"));

        dst.values[dst.table.getFieldIndex("sfxsnxgjg")] = src.getString(src.table.getFieldIndex("sfxsnxgjg"));
        dst.values[dst.table.getFieldIndex("sfthnxgjg")] = src.getString(src.table.getFieldIndex("sfthnxgjg"));
        dst.values[dst.table.getFieldIndex("XSLX")] = src.getString(src.table.getFieldIndex("XSLX"));
        dst.values[dst.table.getFieldIndex("fhjhid")] = src.getString(src.table.getFieldIndex("fhjhid"));
        dst.values[dst.table.getFieldIndex("fhlx")] = src.getString(src.table.getFieldIndex("fhlx"));
    }


    /**
     * Copies only the named fields into the Row held in the "editrow" extra, by name through
     * setValue and getValue. It does nothing for a null row or a row without that extra, and the
     * extra must be a Row or the cast fails.
     */
    public void copyEditFields(Row row, String... fieldNames) {
        if (row == null) return;
        Object extra = row.getExtra("editrow");
        if (extra != null) {
            Row targetRow = (Row) extra;
            for (String fn : fieldNames) {
                // Values move as objects through getValue, unlike copyRowFields, which copies
                // getString results.
                targetRow.setValue(fn, row.getValue(fn));
            }
        }
    }

    public CheckoutTempDao.CheckoutTempListener getDataRowChangeListener() {
        return this.dataRowChangeListener;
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

    public EntryHandler getProductOperator() {
        return productOperator;
    }

    public Table getSaleTable() {
        return saleTable;
    }

    public List<Row> getShoppingCartList() {
        return shoppingCartList;
    }

    public UUID getStockID() {
        return stockId;
    }

    public Table getXSLX() {
        return xslx;
    }

    public void setDataRowChangeListener(CheckoutTempDao.CheckoutTempListener dataRowChangeListener) {
        this.dataRowChangeListener = dataRowChangeListener;
    }

    /**
     * Uses the same "editrow" target lookup as copyEditFields, but copies copyRowFields' full
     * column list instead of chosen names.
     */
    public void setEditRowValue(Row value) {
        if (value == null) return;
        Object extra = value.getExtra("editrow");
        if (extra != null) {
            Row targetRow = (Row) extra;
            copyRowFields(value, targetRow);
        }
    }

    /**
     * 设置是否显示购物车
     *
     * @param value
     */
    public void setGWCShow(boolean value) {
        gwcShow = value;
    }

    public void setKhda(Customer value) {
        this.khda = value;
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener value) {
        this.newShopClick = value;
    }

    public void setOnAddNewRowListener(OnAddNewRowListener listener) {
        this.onAddNewRowListener = listener;
    }

    public void setOnItemDeleteAdapter(SwipeCallback.SwipeListener adapter) {
        this.itemDeleteAdapter = adapter;
    }

    public void setOrderSaleType(int value) {
        this.orderSaleType = value;
    }

    public void setProductOperator(EntryHandler value) {
        this.productOperator = value;
    }

    /**
     * Stores the table that getSaleTable returns; this setter's name differs from the field and
     * getter names.
     */
    public void setSaleDataTable(Table value) {
        this.saleTable = value;
    }

    public void setScanReadListener(OnScanReadListener anIListener) {
        this.scanReadListener = anIListener;
    }

    public void setShoppingCartList(List<Row> value) {
        shoppingCartList = value;
    }

    /**
     * Stores any value, including null, replacing the empty-GUID default.
     */
    public void setStockID(UUID value) {
        stockId = value;
    }

    public void setXSLX(Table value) {
        xslx = value;
    }
}
