/*
 * Shared base for the sale line-item views: a ConstraintLayout that carries the state each line
 * needs, namely the data row, the result set and row number that pick its table, the customer, and
 * the listeners and handler passed in through setters. Two static helpers work on rows outside any
 * view: buildReturnItem turns a table row into a SalesDetail2 return line, and copyRowValues
 * copies a fixed list of columns between rows, which setEditRowValue uses to push a row into its
 * linked edit row. Instance helpers format decimals for display, compute a line amount, query and
 * cache a sales-type table on first use, and load an image into an ImageView through Glide.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;


import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.ConvertUtils;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.sales.SalesDetail2;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.sales.query.CheckoutTempDao;
import app.config.DocumentStatus;
import app.config.UserSession;
import app.config.SwipeCallback.SwipeListener;
import app.sale.fragment2.EntryHandler;
import app.main.MainActivity;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * Subclasses supply setRowNumber and their own child views; this class inflates no layout.
 */
public abstract class BaseSaleItemView extends ConstraintLayout {

  /**
   * Builds a SalesDetail2 return line from one table row, reading every column by name through the
   * row's own table so the column order does not matter. khda must be non-null, because its id
   * becomes the line's parent id.
   */
  public static SalesDetail2 buildReturnItem(Row itemRow, Customer khda,
                                             int pdtType) {

    UUID returnItemInstanceId = GuidHelper.generateGuidNow();
    // The row keeps its line id in its extras under "id": an existing one is reused, otherwise the
    // GUID generated above is stored back, so building again from the same row gives a line with
    // the same id.
    if (itemRow.getExtra("id") != null) {
      returnItemInstanceId = (UUID)itemRow.getExtra("id");
    } else {
      itemRow.extras.put("id", returnItemInstanceId);
    }

    SalesDetail2 returnItem = new SalesDetail2();

    returnItem.id = returnItemInstanceId;
    returnItem.parentId = khda.id;

    Table t = itemRow.table;

    // pdtType picks the memo text: 0, 1 and 2 each have their own text, and any other value,
    // negatives included, falls to the last one.
    String beizhu = pdtType == 0 ? "车辆退货今日退货"
            : pdtType == 1 ? "车辆退货正常仓库退货"
            : pdtType == 2 ? "车辆退货处理仓库退货"
            : "车辆退货退货仓库退货";
    returnItem.memo = beizhu;
    // The notes text is the same for every pdtType.
    returnItem.notes = "车辆退货";
    returnItem.productId = ConvertUtils.toUuid(itemRow.getString(t.getFieldIndex("ProductId")));
    returnItem.brandId = ConvertUtils.toUuid(itemRow.getString(t.getFieldIndex("BrandId")));
    returnItem.productionDate =
            ConvertUtils.toDate(itemRow.getString(t.getFieldIndex("ProduceDate")));
    // Quantity, price and amount are copied as stored in the row; the amount is not recomputed
    // from quantity times price here.
    returnItem.quantity =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("Quantity")));
    returnItem.unitPrice =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("Price")));
    returnItem.amount =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("Amount")));
    // salesType and saleType are both filled from the same SaleType column, so they always hold
    // the same value.
    returnItem.salesType =
            ConvertUtils.toInt(itemRow.getString(t.getFieldIndex("SaleType")));
    // reverseBillId comes from the PromotionID column, read as a UUID with getUuid instead of
    // through ConvertUtils.
    returnItem.reverseBillId = itemRow.getUuid(t.getFieldIndex("PromotionID"));
    returnItem.saleType =
            ConvertUtils.toInt(itemRow.getString(t.getFieldIndex("SaleType")));
    returnItem.remark =
            (itemRow.getString(t.getFieldIndex("BZ")));
    returnItem.priceLevel =
            ConvertUtils.toInt(itemRow.getString(t.getFieldIndex("jgjb")));
    // systemPrice is read directly with getDecimal and -1 as its second argument, unlike the other
    // decimals, which go through a string conversion.
    returnItem.systemPrice = (itemRow.getDecimal(t.getFieldIndex("xtdj"), -1));
    returnItem.baseQuantity =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("DSL")));
    returnItem.mainQuantity =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("ZSL")));
    returnItem.salesQuantity =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("XSL")));
    returnItem.baseUnit = (itemRow.getString(t.getFieldIndex("DDW")));
    returnItem.mainUnit = (itemRow.getString(t.getFieldIndex("ZDW")));
    returnItem.salesUnit = (itemRow.getString(t.getFieldIndex("XDW")));
    returnItem.salesmanCost =
            ConvertUtils.toBigDecimalOrZero(itemRow.getString(t.getFieldIndex("YWYCBJ")));
    returnItem.rowId =
            itemRow.getInt(t.getFieldIndex("RowId"));
    return returnItem;
  }



  public Context context;
  public boolean initialized = false;
  /**
   * Starts at -1; getSaleTable uses it as the index of this line's table in saleTables, so it must
   * hold a valid index before that call.
   */
  public int rowNumber = -1;
  public Row dataRow;
  /**
   * Set through setSaleDataSet; while it is null, getSaleTable returns null.
   */
  public ResultSet saleTables = null;
  /**
   * Starts as the empty GUID.
   */
  public UUID uuid = GuidHelper.emptyGuid();
  public boolean editMode = false;

  public MainActivity owner;

  public EntryHandler productOperator = null;

  public OnAddNewRowListener onAddNewRowListener = null;

  public Customer khda = null;



  /**
   * Cache for getXSlx; null means not loaded yet.
   */
  public Table xSlx = null;

  public CheckoutTempDao.CheckoutTempListener dataRowChangeListener = null;
  public SwipeListener deleteAdapter = null;

  public BaseSaleItemView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.context = context;
    // Each line takes the full width of its parent and only the height its content needs.
    this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }


  /**
   * Formats with 8 decimals and gives an empty string for zero, so BigDecimal.ZERO shows as "".
   */
  public String formatDecimal(BigDecimal value) {
    return formatDecimal(value, "");
  }

  /**
   * Returns defaultValue when value is zero by compareTo, which ignores scale, so 0, 0.00 and 0E-5
   * all count as zero; other values go to ValueHelper.formatScaledStripped with the given decimals
   * and 4. value must be non-null, since compareTo is called on it.
   */
  public String formatDecimal(BigDecimal value, int decimals, String defaultValue) {
    if (value.compareTo(BigDecimal.ZERO) != 0) {
      int m = 4;
      return ValueHelper.formatScaledStripped(value, decimals, m);
    }
    return defaultValue;
  }

  /**
   * Same as the three-argument form with 8 decimals.
   */
  public String formatDecimal(BigDecimal value, String defaultValue) {
    if (value.compareTo(BigDecimal.ZERO) != 0) {
      int m = 4;
      return ValueHelper.formatScaledStripped(value, 8, m);
    }
    return defaultValue;
  }

  /**
   * Computes a line amount from quantity q1: i == 0 multiplies by a1, i == 1 multiplies by a2 only
   * when a2 is above zero, and every other case, including i == 1 with a2 zero or below, returns
   * q1 itself formatted with 8 decimals. For example q1 = 3, a1 = 2.5, i = 0 gives 7.5, formatted
   * with 2 decimals; a zero result becomes "0".
   */
  public String calculateAmount(BigDecimal q1, int i, BigDecimal a1, BigDecimal a2) {
    BigDecimal amount;
    if (i == 0) {
      amount = q1.multiply(a1);
    } else if(i == 1 && a2.compareTo(BigDecimal.ZERO) > 0) {
      amount = q1.multiply(a2);
    } else {
      return formatDecimal(q1, "0");
    }
    return formatDecimal(amount, 2, "0");
  }

  /**
   * Registered through setOnAddNewRowListener and kept in onAddNewRowListener; this class only
   * stores it.
   */
  public interface OnAddNewRowListener {
    void onRowAdded(Row product, int quantityOperation);
  }

  public CheckoutTempDao.CheckoutTempListener getDataRowChangeListener() {
    return dataRowChangeListener;
  }

  public SwipeListener getDeleteAdapter() {
    return deleteAdapter;
  }

  public Customer getKhda() {
    return khda;
  }

  public EntryHandler getProductOperator() {
    return productOperator;
  }

  /**
   * Returns the table at index rowNumber in saleTables, or null when no result set has been set.
   */
  public Table getSaleTable() {
    if (saleTables != null) {
      return saleTables.getTable(rowNumber);
    }
    return null;
  }

  public void setDataRowChangeListener(CheckoutTempDao.CheckoutTempListener dataRowChangeListener) {
    this.dataRowChangeListener = dataRowChangeListener;
  }

  /**
   * A row may carry a linked row under the "editrow" extra; when it does, this copies the row's
   * columns into it through copyRowValues. A null row, or a row without that extra, changes
   * nothing.
   */
  public void setEditRowValue(Row fromRow) {
    if (fromRow == null)
      return;

    Row editRow = (Row) fromRow.getExtra("editrow");
    if (editRow != null) {
      copyRowValues(fromRow, editRow);
    }
  }

  /**
   * Copies a fixed list of columns from fromRow to toRow: each is read with getString at the
   * source table's index and written into toRow.values at the target table's index for the same
   * name, so the two tables may order columns differently. Values land as strings even where the
   * source held another type, and columns not on the list keep their old values in toRow.
   */
  public static void copyRowValues(Row fromRow, Row toRow) {
    String productId = fromRow.getString(fromRow.table.getFieldIndex("ProductId"));
    toRow.values[toRow.table.getFieldIndex("ProductId")] = productId;
    String productName = fromRow.getString(fromRow.table.getFieldIndex("ProductName"));
    toRow.values[toRow.table.getFieldIndex("ProductName")] = productName;
    String productModel = fromRow.getString(fromRow.table.getFieldIndex("ProductModel"));
    toRow.values[toRow.table.getFieldIndex("ProductModel")] = productModel;
    String productBigUnitId = fromRow.getString(fromRow.table.getFieldIndex("ProductBigUnitId"));
    toRow.values[toRow.table.getFieldIndex("ProductBigUnitId")] = productBigUnitId;
    String productBigUnitName = fromRow.getString(fromRow.table.getFieldIndex("ProductBigUnitName"));
    toRow.values[toRow.table.getFieldIndex("ProductBigUnitName")] = productBigUnitName;
    String productSmallUnitId = fromRow.getString(fromRow.table.getFieldIndex("ProductSmallUnitId"));
    toRow.values[toRow.table.getFieldIndex("ProductSmallUnitId")] = productSmallUnitId;
    String productSmallUnitName = fromRow.getString(fromRow.table.getFieldIndex("ProductSmallUnitName"));
    toRow.values[toRow.table.getFieldIndex("ProductSmallUnitName")] = productSmallUnitName;
    String productConvertRate = fromRow.getString(fromRow.table.getFieldIndex("ProductConvertRate"));
    toRow.values[toRow.table.getFieldIndex("ProductConvertRate")] = productConvertRate;
    String quantity = fromRow.getString(fromRow.table.getFieldIndex("Quantity"));
    toRow.values[toRow.table.getFieldIndex("Quantity")] = quantity;
    String xSQuantity = fromRow.getString(fromRow.table.getFieldIndex("XSQuantity"));
    toRow.values[toRow.table.getFieldIndex("XSQuantity")] = xSQuantity;
    String price = fromRow.getString(fromRow.table.getFieldIndex("Price"));
    toRow.values[toRow.table.getFieldIndex("Price")] = price;
    String amount = fromRow.getString(fromRow.table.getFieldIndex("Amount"));
    toRow.values[toRow.table.getFieldIndex("Amount")] = amount;
    String brandId = fromRow.getString(fromRow.table.getFieldIndex("BrandId"));
    toRow.values[toRow.table.getFieldIndex("BrandId")] = brandId;
    String brandName = fromRow.getString(fromRow.table.getFieldIndex("BrandName"));
    toRow.values[toRow.table.getFieldIndex("BrandName")] = brandName;
    String saleType = fromRow.getString(fromRow.table.getFieldIndex("SaleType"));
    toRow.values[toRow.table.getFieldIndex("SaleType")] = saleType;
    String promotionID = fromRow.getString(fromRow.table.getFieldIndex("PromotionID"));
    toRow.values[toRow.table.getFieldIndex("PromotionID")] = promotionID;
    String zjldwid = fromRow.getString(fromRow.table.getFieldIndex("zjldwid"));
    toRow.values[toRow.table.getFieldIndex("zjldwid")] = zjldwid;
    String zjldw = fromRow.getString(fromRow.table.getFieldIndex("zjldw"));
    toRow.values[toRow.table.getFieldIndex("zjldw")] = zjldw;
    String zjhsbl = fromRow.getString(fromRow.table.getFieldIndex("zjhsbl"));
    toRow.values[toRow.table.getFieldIndex("zjhsbl")] = zjhsbl;
    String bz = fromRow.getString(fromRow.table.getFieldIndex("bz"));
    toRow.values[toRow.table.getFieldIndex("bz")] = bz;
    String jgjb = fromRow.getString(fromRow.table.getFieldIndex("jgjb"));
    toRow.values[toRow.table.getFieldIndex("jgjb")] = jgjb;
    String xtdj = fromRow.getString(fromRow.table.getFieldIndex("xtdj"));
    toRow.values[toRow.table.getFieldIndex("xtdj")] = xtdj;
    String productNameOld = fromRow.getString(fromRow.table.getFieldIndex("productNameOld"));
    toRow.values[toRow.table.getFieldIndex("productNameOld")] = productNameOld;
    String produceDate = fromRow.getString(fromRow.table.getFieldIndex("producedate"));
    toRow.values[toRow.table.getFieldIndex("producedate")] = produceDate;
    String barCode = fromRow.getString(fromRow.table.getFieldIndex("barCode"));
    toRow.values[toRow.table.getFieldIndex("barCode")] = barCode;
    String zjm = fromRow.getString(fromRow.table.getFieldIndex("zjm"));
    toRow.values[toRow.table.getFieldIndex("zjm")] = zjm;
    String zjtm = fromRow.getString(fromRow.table.getFieldIndex("zjtm"));
    toRow.values[toRow.table.getFieldIndex("zjtm")] = zjtm;
    String zdwtm = fromRow.getString(fromRow.table.getFieldIndex("zdwtm"));
    toRow.values[toRow.table.getFieldIndex("zdwtm")] = zdwtm;
    String cplbid = fromRow.getString(fromRow.table.getFieldIndex("cplbid"));
    toRow.values[toRow.table.getFieldIndex("cplbid")] = cplbid;
    String flbid = fromRow.getString(fromRow.table.getFieldIndex("flbid"));
    toRow.values[toRow.table.getFieldIndex("flbid")] = flbid;
    String ZDSJ = fromRow.getString(fromRow.table.getFieldIndex("ZDSJ"));
    toRow.values[toRow.table.getFieldIndex("ZDSJ")] = ZDSJ;
    String ZGSJ = fromRow.getString(fromRow.table.getFieldIndex("ZGSJ"));
    toRow.values[toRow.table.getFieldIndex("ZGSJ")] = ZGSJ;
    String SFXSNXGJG = fromRow.getString(fromRow.table.getFieldIndex("SFXSNXGJG"));
    toRow.values[toRow.table.getFieldIndex("SFXSNXGJG")] = SFXSNXGJG;
    String SFTHNXGJG = fromRow.getString(fromRow.table.getFieldIndex("SFTHNXGJG"));
    toRow.values[toRow.table.getFieldIndex("SFTHNXGJG")] = SFTHNXGJG;
    String DDW = fromRow.getString(fromRow.table.getFieldIndex("DDW"));
    toRow.values[toRow.table.getFieldIndex("DDW")] = DDW;
    String ZDW = fromRow.getString(fromRow.table.getFieldIndex("ZDW"));
    toRow.values[toRow.table.getFieldIndex("ZDW")] = ZDW;
    String XDW = fromRow.getString(fromRow.table.getFieldIndex("XDW"));
    toRow.values[toRow.table.getFieldIndex("XDW")] = XDW;
    String DSL = fromRow.getString(fromRow.table.getFieldIndex("DSL"));
    toRow.values[toRow.table.getFieldIndex("DSL")] = DSL;
    String ZSL = fromRow.getString(fromRow.table.getFieldIndex("ZSL"));
    toRow.values[toRow.table.getFieldIndex("ZSL")] = ZSL;
    String XSL = fromRow.getString(fromRow.table.getFieldIndex("XSL"));
    toRow.values[toRow.table.getFieldIndex("XSL")] = XSL;
    String YWYCBJ = fromRow.getString(fromRow.table.getFieldIndex("ywycbj"));
    toRow.values[toRow.table.getFieldIndex("ywycbj")] = YWYCBJ;
    String SPSX = fromRow.getString(fromRow.table.getFieldIndex("spsx"));
    toRow.values[toRow.table.getFieldIndex("spsx")] = SPSX;

  }

  public void setKhda(Customer khda) {
    this.khda = khda;
  }

  public void setOnAddNewRowListener(OnAddNewRowListener listener) {
    onAddNewRowListener = listener;
  }

  public void setOnDeleteItemAdapter(SwipeListener onDeleteItemAdapter) {
    deleteAdapter = onDeleteItemAdapter;
  }

  public void setProductOperator(EntryHandler operator) {
    productOperator = operator;
  }

  /**
   * Each subclass decides what setting its row number does.
   */
  public abstract void setRowNumber(int i);

  public void setSaleDataSet(ResultSet dataSet) {
    this.saleTables = dataSet;
  }



  /**
   * Queries the sales-type table on first use with the default price code and keeps it in xSlx;
   * later calls return the kept table, and a null result leaves the cache empty so the next call
   * queries again.
   */
  public Table getXSlx() {
    if(xSlx == null) {
      xSlx = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0,
              DocumentStatus.XSLX, 1);
    }
    return xSlx;
  }


  /**
   * imageId must be non-null. An empty id or the text "noImage" loads the placeholder drawable;
   * any other id is loaded as a bitmap with the same placeholder shown if loading fails. Both
   * paths end in into(target), so the target always gets a request.
   */
  public void loadImage(String imageId, ImageView target) {
    BitmapTypeRequest req;
    if (!imageId.isEmpty() && !imageId.equals("noImage")) {
      DrawableTypeRequest builder = Glide.with(getContext()).fromString();
      builder.load(imageId);
      req = builder.asBitmap();
      req.error(R.drawable.addphoto_placeholder);
    } else {
      req = Glide.with(getContext()).load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();

    }
    req.into(target);
  }
}
