/*
 * Abstract base for an order-line view built on ConstraintLayout. It holds the bound data row, the
 * document mode and listeners that a host installs through setters, and gives subclasses shared
 * helpers. These helpers check stock against session and warehouse rules, format quantities and
 * prices from the row's decimal columns, style the quantity label, and load product images through
 * Glide with a URL cached on the row. They also copy product columns from a row into the edit row
 * attached to it. The mode field picks both the table cached by getXSLX and the table returned by
 * getSaleTable, so it must be set before either is first called. A static factory turns a row into
 * a Settlement, reusing an id stored on the row.
 */
package app.ui.list;

import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.content.Intent;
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
import app.sales.Settlement;
import app.sales.Warehouse;
import app.sales.query.OrderDetailTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.UUID;

public abstract class OrderItemHelper extends ConstraintLayout {

    /**
     * Outside multi-user sessions every quantity is allowed. Otherwise the line passes if the
     * warehouse loaded by customerId has paymentEnabled, or if stock on hand covers the quantity.
     * For example, with 5 on hand and quantity 6 the result is false unless paymentEnabled is set.
     */
    public boolean isAllowed(UUID customerId, UUID productId, int quantity) {
        // Fixed at zero, so the stock comparison below uses stock on hand alone.
        @SuppressWarnings("all") final int reservedQuantity = 0;
        return UserSession.isMultiUser ? Warehouse.loadById(customerId).paymentEnabled || SalesQueries.getStockOnHand(productId, customerId) + reservedQuantity >= quantity : true;
    }

    public void sendPtcpUpdate() {
        // The intent is limited to this app's package, so only receivers inside the app get it.
        final Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        this.context.sendBroadcast(intent);
        // The same action string also goes onto the default EventBus, so both broadcast receivers
        // and bus subscribers are told.
        EventBus.getDefault().post("com.ixrilor.action.ptcp_update");
    }

    /**
     * Lazily fills and caches xslxTable from a query chosen by mode: 0 uses the config lookup, 1
     * and 3/4 use the same id-list query with last argument 2 or 1, and 2 looks up by
     * DocumentStatus.XSLX. A non-null cache is returned as is, so a later change to mode does not
     * change the result unless xslxTable is reset to null. Any other mode, such as the default -1,
     * leaves it null.
     */
    public Table getXSLX() {
        if(this.xslxTable == null) {
            switch(this.mode) {
                case 0: {
                    this.xslxTable = SalesQueries.getConfigByIds(UserSession.defaultPriceCode, 0);
                    break;
                }
                case 1: {
                    this.xslxTable = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 2);
                    break;
                }
                case 2: {
                    this.xslxTable = SalesQueries.findItemByFid(DocumentStatus.XSLX);
                    break;
                }
                case 3:
                case 4: {
                    this.xslxTable = SalesQueries.findItemsByIdList(UserSession.defaultPriceCode, 0, DocumentStatus.XSLX, 1);
                    break;
                }
            }
        }

        return this.xslxTable;
    }

    /**
     * Reads the xtdj column and rounds it to two places with HALF_UP, so a stored 3.145 comes back
     * as 3.15. With no bound row the result is zero.
     */
    public BigDecimal getXTDJ() {
        BigDecimal result;
        if(this.row != null) {
            result = this.row.getDecimal(this.row.table.getFieldIndex("xtdj"), -1).setScale(2, RoundingMode.HALF_UP);
        }
        else {
            result = BigDecimal.ZERO;
        }

        return result;
    }

    /**
     * Stores the price in the xtdj column as text from ValueHelper.formatScaledStripped with
     * arguments 8 and 4. The getter's two-place rounding is not applied here. Does nothing while
     * no row is bound.
     */
    public void setXTDJ(BigDecimal dj) {
        if(this.row != null) {
            String priceText = ValueHelper.formatScaledStripped(dj, 8, 4);
            this.row.values[this.row.table.getFieldIndex("xtdj")] = priceText;
        }
    }

    /**
     * Outside multi-user sessions this always passes. Otherwise the stock for the date, from
     * SalesRepository, plus warehousingQuantity must reach quantity, unless the warehouse has
     * paymentEnabled. For example, stock 3 plus warehousing 2 against quantity 5 passes, since 5
     * is not below 5.
     */
    public boolean checkDate(UUID customerId, UUID productId, Date date, int quantity, int warehousingQuantity, boolean isCheck) {
        if(!UserSession.isMultiUser) {
            return true;
        }

        int availableStock = SalesRepository.getStockQuantity(productId, customerId, date, isCheck) + warehousingQuantity;
        boolean skipStockCheck = Warehouse.loadById(customerId).paymentEnabled;
        return !(!skipStockCheck && availableStock < quantity);
    }

    /**
     * Same check with isCheck set to true.
     */
    public boolean checkDateDefault(UUID customerId, UUID productId, Date date, int quantity, int warehousingQuantity) {
        return this.checkDate(customerId, productId, date, quantity, warehousingQuantity, true);
    }

    /**
     * Builds the stock text for a line. For spsx 1 it returns an empty string at once. When not in
     * customer mode it returns unit labels joined with "**" and no quantity. In customer mode it
     * looks up stock, returns a fixed no-stock text for zero, and otherwise formats the stock
     * across the unit labels.
     */
    public String getStockText(UUID customerId, UUID productId, BigDecimal dsl, String fhdwdm, String zdw, String dyzdw, int quantity) {
        int sumStock;
        String result;

        if(SalesQueries.getSpsx(productId) == 1) return "";

        if(!UserSession.isCustomerMode) {
            // fhdwdm must not be null here, since equals is called on it next.
            result = ValueHelper.concat("**", fhdwdm);

            // The second label is added only when it differs, so equal units are not shown twice.
            if (!fhdwdm.equals(dyzdw)) {
                result = ValueHelper.join(result, "**", dyzdw);
            }

            return result;
        }

        int stock;
        // An empty GUID means no specific customer, so the general available stock is used instead
        // of the per-customer figure.
        if(!customerId.equals(GuidHelper.emptyGuid())) {
            stock = SalesQueries.getStockOnHand(productId, customerId);
        }
        else {
            stock = SalesQueries.getAvailableStock2(productId);
        }

        // Only exactly zero gets the fixed text; a negative stock still goes through the
        // formatter.
        if(stock == 0) return "无库存";

        sumStock = stock;

        // dsl is passed through intValue, which drops any fraction, so a dsl of 12.7 arrives as
        // 12.
        return SalesQueries.formatLongQuantityThreeUnits(sumStock, dsl.intValue(), fhdwdm, dyzdw, quantity, zdw);
    }

    /**
     * Builds a Settlement from one order row and the shop. The record id is kept in the row's
     * extras under "id", so repeated calls for the same row give the same recordId. A fresh GUID
     * is stored only on the first call.
     */
    public static Settlement createSaleRecord(Row dataRow, Customer shop, int mode) {
        UUID recordId = GuidHelper.generateGuidNow();
        if(dataRow.getExtra("id") != null) {
            recordId = (UUID) dataRow.getExtra("id");
        }
        else {
            dataRow.extras.put("id", recordId);
        }

        String typeName;
        // Modes 0 to 3 each get their own fixed label. Every other value, including 4 and
        // negatives, falls to the default label.
        switch (mode) {
            case 0:
                typeName = "销售订单";
                break;
            case 1:
                typeName = "处理订单";
                break;
            case 2:
                typeName = "还货订单";
                break;
            case 3:
                typeName = "换货订单";
                break;
            default:
                typeName = "退货订单";
        }

        Settlement sale = new Settlement();
        // Settlement fields are filled from row columns by name. The field names do not follow the
        // column names (Quantity goes to amountDue, Price to amountPaid, dsl to unitPrice), so
        // trace a value by the column named in each call.
        sale.recordId      = recordId;
        sale.companyId      = shop.id;
        sale.companyName    = typeName;
        sale.accountId = GuidHelper.emptyGuid();
        sale.orderId     = dataRow.getUuid(dataRow.table.getFieldIndex("ProductId"));
        sale.sourceId    = dataRow.getUuid(dataRow.table.getFieldIndex("BrandId"));
        sale.remark         = dataRow.getString(dataRow.table.getFieldIndex("BrandName"));
        sale.status = dataRow.getInt(dataRow.table.getFieldIndex("jgjb"));
        sale.amountDue       = dataRow.getDecimal(dataRow.table.getFieldIndex("Quantity"), (-1));
        sale.amountPaid         = dataRow.getDecimal(dataRow.table.getFieldIndex("Price"), (-1));
        sale.balance        = dataRow.getDecimal(dataRow.table.getFieldIndex("Amount"), (-1));
        sale.customerId     = dataRow.getUuid(dataRow.table.getFieldIndex("PromotionID"));
        sale.paymentMethod          = dataRow.getInt(dataRow.table.getFieldIndex("PromotionGroup"));
        sale.period          = dataRow.getInt(dataRow.table.getFieldIndex("IsModel"));
        sale.version      = dataRow.getInt(dataRow.table.getFieldIndex("SaleType"));
        sale.createdDate       = dataRow.getDate(dataRow.table.getFieldIndex("ProduceDate"));
        sale.sortOrder       = dataRow.getInt(dataRow.table.getFieldIndex("TeamNum"));
        sale.itemId = dataRow.getUuid(dataRow.table.getFieldIndex("PromotionItemId"));
        sale.discount = dataRow.getDecimal(dataRow.table.getFieldIndex("XTDJ"), (-1));
        sale.agentId        = dataRow.getUuid(dataRow.table.getFieldIndex("bjlx"));
        sale.areaId        = dataRow.getUuid(dataRow.table.getFieldIndex("rkckid"));
        sale.title          = dataRow.getString(dataRow.table.getFieldIndex("bz"));
        sale.dueDate       = dataRow.getDate(dataRow.table.getFieldIndex("hrscrq"));
        sale.parentId        = dataRow.getUuid(dataRow.table.getFieldIndex("dhcbid"));
        sale.level        = dataRow.getInt(dataRow.table.getFieldIndex("XSDWLX"));
        sale.unitPrice            = dataRow.getDecimal(dataRow.table.getFieldIndex("dsl"), (-1));
        sale.totalPrice            = dataRow.getDecimal(dataRow.table.getFieldIndex("zsl"), (-1));
        sale.netPrice            = dataRow.getDecimal(dataRow.table.getFieldIndex("xsl"), (-1));
        sale.code           = dataRow.getString(dataRow.table.getFieldIndex("ddw"));
        sale.contact           = dataRow.getString(dataRow.table.getFieldIndex("zdw"));
        sale.address           = dataRow.getString(dataRow.table.getFieldIndex("xdw"));
        sale.quantity             = dataRow.getDecimal(dataRow.table.getFieldIndex("ywycbj"), (-1));
        sale.productId        = dataRow.getUuid(dataRow.table.getFieldIndex("fhjhid"));
        // startDate is the creation time of this record, not a value from the row.
        sale.startDate       = DateUtils.now();
        return sale;
    }

    /**
     * Result set whose tables getSaleTable indexes by mode.
     */
    public ResultSet saleDataSet = null;
    /**
     * Host activity; handleClearTouch calls it to request camera permission, so it must be set
     * before that touch handling runs.
     */
    public MainActivity inputPanel;

    public OrderDetailTempDao.OrderDetailTempMarker dataRowChangeListener;
    /**
     * Row map held for subclasses and reached through setMap and getMap.
     */
    public androidx.collection.ArrayMap<String, Row> rowMap;
    /**
     * Row bound to this view; the xtdj getter and setter read and write it.
     */
    public Row row;
    /**
     * Document mode. The default -1 makes getSaleTable return null and leaves getXSLX without a
     * table.
     */
    public int mode = -1;
    public boolean locked = false;

    public int viewType = 1;
    public int rowNumber = 0;
    /**
     * Both ids start as the empty GUID, the same value getStockText treats as no customer.
     */
    public UUID tempId = GuidHelper.emptyGuid();
    public UUID dataId = GuidHelper.emptyGuid();
    public Customer customer = null;
    public Context context;

    public boolean editing = false;
    /**
     * Cache filled by getXSLX.
     */
    public Table xslxTable = null;

    public SwipeCallback.SwipeListener deleteAdapter = null;
    public FlyAnimator.ArrivalListener newShopClick = null;
    public SaleEventHost.EntryHandler productOperator = null;

    public OnAddNewRowListener onAddNewRowListener = null;

    /**
     * Gives the view a white background and layout params of full parent width with
     * content-wrapped height.
     */
    public OrderItemHelper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setBackgroundColor(Color.WHITE);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    /**
     * A row whose dsl, zsl and xsl are all zero gets a transparent background and orange text. Any
     * non-zero count gets the red rounded background with white text. For example, 0, 0, 1 is
     * highlighted. row must not be null.
     */
    public void applyQuantityStyle(TextView quantityLabel, Row row) {
        if (quantityLabel == null) return;

        BigDecimal dsl = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = row.getDecimal(row.table.getFieldIndex("xsl"), -1);

        boolean isZero = dsl.compareTo(BigDecimal.ZERO) == 0
                && zsl.compareTo(BigDecimal.ZERO) == 0
                && xsl.compareTo(BigDecimal.ZERO) == 0;

        if (isZero) {
            quantityLabel.setBackgroundColor(0);
            // From Android M, getColor takes a theme argument; older releases need the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                quantityLabel.setTextColor(getResources().getColor(R.color.orange_main, null));
            else
                quantityLabel.setTextColor(getResources().getColor(R.color.orange_main));
            return;
        }

        // setBackground exists from Jelly Bean and Context.getDrawable from Lollipop, so each
        // older release falls back to the older call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                quantityLabel.setBackground(getContext().getDrawable(R.drawable.shape8_over_red));
            else
                quantityLabel.setBackground(getResources().getDrawable(R.drawable.shape8_over_red));
        }
        else
            quantityLabel.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
        quantityLabel.setTextColor(Color.WHITE);
    }

    /**
     * Zero formats as an empty string rather than a number.
     */
    public String formatAmount(BigDecimal amount) {
        return formatQuantity(amount, "");
    }

    /**
     * A non-zero value is formatted with the given precision and 4; zero returns fallback. value
     * must not be null.
     */
    public String formatAmountOr(BigDecimal value, int precision, String fallback) {
        return value.compareTo(BigDecimal.ZERO) != 0
                ? ValueHelper.formatScaledStripped(value, precision, 4) : fallback;
    }

    /**
     * spsx 0 multiplies zsl by xssc. spsx 1 with a positive xsl multiplies zsl by xsl. Any other
     * case returns zsl itself through formatQuantity, not a product. For example, zsl 3, spsx 0
     * and xssc 2.5 give 7.5, which is formatted with precision 2, and a zero product shows "0".
     */
    public String calcAmountText(BigDecimal zsl, int spsx, BigDecimal xssc, BigDecimal xsl) {
        BigDecimal result;
        if      (spsx == 0) result = zsl.multiply(xssc);
        else if (spsx == 1 && xsl.compareTo(BigDecimal.ZERO) > 0) result = zsl.multiply(xsl);
        else return formatQuantity(zsl, "0");
        return formatAmountOr(result, 2, "0");
    }

    /**
     * Zero returns fallback; other values are formatted with arguments 8 and 4, the same call
     * setXTDJ uses.
     */
    public String formatQuantity(BigDecimal qty, String fallback) {
        return qty.compareTo(BigDecimal.ZERO) != 0
                ? ValueHelper.formatScaledStripped(qty, 8, 4) : fallback;
    }

    /**
     * An empty URL or the "noImage" marker loads the placeholder drawable directly. A real URL
     * loads as a bitmap with that placeholder shown on error. imageUrl must not be null.
     */
    public void loadImage(String imageUrl, ImageView target) {
        final BitmapTypeRequest request;

        if(!imageUrl.isEmpty() && !imageUrl.equals("noImage")) {
            final DrawableTypeRequest builder = Glide.with(getContext()).fromString();
            builder.load(imageUrl);
            request = builder.asBitmap();
            request.error(R.drawable.addphoto_placeholder);
        }
        else {
            request = Glide.with(getContext()).load(Integer.valueOf(R.drawable.addphoto_placeholder)).asBitmap();
        }

        request.into(target);
    }

    /**
     * The first CPZP attachment of the row's product gives the URL. If its fileAddress is blank,
     * the URL starts from https and the configured server address, with the weburl column;
     * otherwise it starts from fileAddress with the fileName column. The result is cached in the
     * row's extras under "imgUrl", so later binds skip the query. A product with no attachment is
     * not cached and is queried again on each call.
     */
    public void loadProductImage(Row row, ImageView imageModel) {
        String value;
        if(row.getExtra("imgUrl") != null) {
            value = row.getExtra("imgUrl").toString();
        }
        else {
            Table attachments = SalesQueries.findAttachment(row.getUuid(row.table.getFieldIndex("productId")), BillType.CPZP);
            if(attachments.getRowCount() > 0) {
                Row attachment = attachments.getRow(0);
                String fileAddress = attachment.getString(attachment.table.getFieldIndex("fileAddress"));

                if(fileAddress.trim().isEmpty()) {
                    StringBuilder builder = ValueHelper.newBuilder("https://");
                    builder.append(AppConfig.getServerAddress());
                    value = ValueHelper.appendField(attachment.table, "weburl", attachment, builder);
                }
                else {
                    value = ValueHelper.appendField(attachment.table, "fileName", attachment, ValueHelper.newBuilder(fileAddress));
                }

                row.extras.put("imgUrl", value);
            }
            else {
                value = "";
            }
        }

        this.loadImage(value, imageModel);
    }

    /**
     * Stores the price entry from the price lookup for this customer, product and brand into xtdj
     * as raw text. Unlike setXTDJ, this text is not passed through the formatter.
     */
    public void copyCustomerInfo(Row row, UUID customerId) {
        String price = SalesQueries.getPriceInfo(customerId, row.getUuid(row.table.getFieldIndex("productid")),
                row.getUuid(row.table.getFieldIndex("brandid")))
                .get("price").toString();
        row.values[row.table.getFieldIndex("xtdj")] = price;
    }

    /**
     * Copies a fixed list of product, unit, promotion and price columns, by name, from source to
     * destination. Each value is moved as the text that getString returns. Columns not in the list
     * keep their destination values, and both tables need every listed column.
     */
    public static void copyProductFields(Row source, Row destination) {
        String productid=source.getString(source.table.getFieldIndex("ProductId"));
        destination.values[destination.table.getFieldIndex("ProductId")] = productid;

        String productname=source.getString(source.table.getFieldIndex("ProductName"));
        destination.values[destination.table.getFieldIndex("ProductName")] = productname;

        String productmodel=source.getString(source.table.getFieldIndex("ProductModel"));
        destination.values[destination.table.getFieldIndex("ProductModel")] = productmodel;

        String productbigunitid=source.getString(source.table.getFieldIndex("ProductBigUnitId"));
        destination.values[destination.table.getFieldIndex("ProductBigUnitId")] = productbigunitid;

        String productbigunitname=source.getString(source.table.getFieldIndex("ProductBigUnitName"));
        destination.values[destination.table.getFieldIndex("ProductBigUnitName")] = productbigunitname;

        String productsmallunitid=source.getString(source.table.getFieldIndex("ProductSmallUnitId"));
        destination.values[destination.table.getFieldIndex("ProductSmallUnitId")] = productsmallunitid;

        String productsmallunitname=source.getString(source.table.getFieldIndex("ProductSmallUnitName"));
        destination.values[destination.table.getFieldIndex("ProductSmallUnitName")] = productsmallunitname;

        String productconvertrate=source.getString(source.table.getFieldIndex("ProductConvertRate"));
        destination.values[destination.table.getFieldIndex("ProductConvertRate")] = productconvertrate;

        String producdeDate=source.getString(source.table.getFieldIndex("ProduceDate"));
        destination.values[destination.table.getFieldIndex("ProduceDate")] = producdeDate;

        String saleType=source.getString(source.table.getFieldIndex("SaleType"));
        destination.values[destination.table.getFieldIndex("SaleType")] = saleType;

        String quantity=source.getString(source.table.getFieldIndex("Quantity"));
        destination.values[destination.table.getFieldIndex("Quantity")] = quantity;

        String XSquantity=source.getString(source.table.getFieldIndex("XSQuantity"));
        destination.values[destination.table.getFieldIndex("XSQuantity")] = XSquantity;

        String price=source.getString(source.table.getFieldIndex("Price"));
        destination.values[destination.table.getFieldIndex("Price")] = price;

        String shelfLife=source.getString(source.table.getFieldIndex("ShelfLife"));
        destination.values[destination.table.getFieldIndex("ShelfLife")] = shelfLife;

        String jgjb=source.getString(source.table.getFieldIndex("jgjb"));
        destination.values[destination.table.getFieldIndex("jgjb")] = jgjb;

        String amount=source.getString(source.table.getFieldIndex("Amount"));
        destination.values[destination.table.getFieldIndex("Amount")] = amount;

        String productNameOld=source.getString(source.table.getFieldIndex("ProductNameOld"));
        destination.values[destination.table.getFieldIndex("ProductNameOld")] = productNameOld;

        String brandid=source.getString(source.table.getFieldIndex("BrandId"));
        destination.values[destination.table.getFieldIndex("BrandId")] = brandid;

        String BrandName=source.getString(source.table.getFieldIndex("BrandName"));
        destination.values[destination.table.getFieldIndex("BrandName")] = BrandName;

        String barCode=source.getString(source.table.getFieldIndex("barCode"));
        destination.values[destination.table.getFieldIndex("barCode")] = barCode;

        String PromotionID=source.getString(source.table.getFieldIndex("PromotionID"));
        destination.values[destination.table.getFieldIndex("PromotionID")] = PromotionID;

        String PromotionGroup=source.getString(source.table.getFieldIndex("PromotionGroup"));
        destination.values[destination.table.getFieldIndex("PromotionGroup")] = PromotionGroup;

        String IsModel=source.getString(source.table.getFieldIndex("IsModel"));
        destination.values[destination.table.getFieldIndex("IsModel")] = IsModel;

        String TeamNum=source.getString(source.table.getFieldIndex("TeamNum"));
        destination.values[destination.table.getFieldIndex("TeamNum")] = TeamNum;

        String PromotionItemId=source.getString(source.table.getFieldIndex("PromotionItemId"));
        destination.values[destination.table.getFieldIndex("PromotionItemId")] = PromotionItemId;

        String PromotionType=source.getString(source.table.getFieldIndex("PromotionType"));
        destination.values[destination.table.getFieldIndex("PromotionType")] = PromotionType;

        String SLJFXS=source.getString(source.table.getFieldIndex("SLJFXS"));
        destination.values[destination.table.getFieldIndex("SLJFXS")] = SLJFXS;

        String JEJFXS=source.getString(source.table.getFieldIndex("JEJFXS"));
        destination.values[destination.table.getFieldIndex("JEJFXS")] = JEJFXS;


        String JF=source.getString(source.table.getFieldIndex("JF"));
        destination.values[destination.table.getFieldIndex("JF")] = JF;

        String XTDJ=source.getString(source.table.getFieldIndex("XTDJ"));
        destination.values[destination.table.getFieldIndex("XTDJ")] = XTDJ;

        String bjlx=source.getString(source.table.getFieldIndex("bjlx"));
        destination.values[destination.table.getFieldIndex("bjlx")] = bjlx;

        String oldID=source.getString(source.table.getFieldIndex("oldID"));
        destination.values[destination.table.getFieldIndex("oldID")] = oldID;

        String zjldwid=source.getString(source.table.getFieldIndex("zjldwid"));
        destination.values[destination.table.getFieldIndex("zjldwid")] = zjldwid;

        String zjldw=source.getString(source.table.getFieldIndex("zjldw"));
        destination.values[destination.table.getFieldIndex("zjldw")] = zjldw;

        String zjhsbl=source.getString(source.table.getFieldIndex("zjhsbl"));
        destination.values[destination.table.getFieldIndex("zjhsbl")] = zjhsbl;

        String zdsj=source.getString(source.table.getFieldIndex("ZDSJ"));
        destination.values[destination.table.getFieldIndex("ZDSJ")] = zdsj;

		String rkckid=source.getString(source.table.getFieldIndex("rkckid"));
        destination.values[destination.table.getFieldIndex("rkckid")] = rkckid;

        String oldQuantity=source.getString(source.table.getFieldIndex("oldQuantity"));
        destination.values[destination.table.getFieldIndex("oldQuantity")] = oldQuantity;

        String bz=source.getString(source.table.getFieldIndex("bz"));
        destination.values[destination.table.getFieldIndex("bz")] = bz;

        String clzdsj=source.getString(source.table.getFieldIndex("CLZDSJ"));
        destination.values[destination.table.getFieldIndex("CLZDSJ")] = clzdsj;

        String hrscrq=source.getString(source.table.getFieldIndex("hrscrq"));
        destination.values[destination.table.getFieldIndex("hrscrq")] = hrscrq;

        String zjtm=source.getString(source.table.getFieldIndex("zjtm"));
        destination.values[destination.table.getFieldIndex("zjtm")] = zjtm;

        String zdwtm=source.getString(source.table.getFieldIndex("zdwtm"));
        destination.values[destination.table.getFieldIndex("zdwtm")] = zdwtm;

        String cplbid=source.getString(source.table.getFieldIndex("cplbid"));
        destination.values[destination.table.getFieldIndex("cplbid")] = cplbid;


        String cplbmc=source.getString(source.table.getFieldIndex("cplbmc"));
        destination.values[destination.table.getFieldIndex("cplbmc")] = cplbmc;

        String cpdlbmc=source.getString(source.table.getFieldIndex("cpdlbmc"));
        destination.values[destination.table.getFieldIndex("cpdlbmc")] = cpdlbmc;

        String flbid=source.getString(source.table.getFieldIndex("flbid"));
        destination.values[destination.table.getFieldIndex("flbid")] = flbid;

        String zcpid=source.getString(source.table.getFieldIndex("zcpid"));
        destination.values[destination.table.getFieldIndex("zcpid")] = zcpid;

        String dhcbid=source.getString(source.table.getFieldIndex("dhcbid"));
        destination.values[destination.table.getFieldIndex("dhcbid")] = dhcbid;

        String hhbh=source.getString(source.table.getFieldIndex("hhbh"));
        destination.values[destination.table.getFieldIndex("hhbh")] = hhbh;


        String dsl=source.getString(source.table.getFieldIndex("DSL"));
        destination.values[destination.table.getFieldIndex("DSL")] = dsl;

        String zsl=source.getString(source.table.getFieldIndex("ZSL"));
        destination.values[destination.table.getFieldIndex("ZSL")] = zsl;

        String xsl=source.getString(source.table.getFieldIndex("XSL"));
        destination.values[destination.table.getFieldIndex("XSL")] = xsl;

        String ddw=source.getString(source.table.getFieldIndex("DDW"));
        destination.values[destination.table.getFieldIndex("DDW")] = ddw;

        String zdw=source.getString(source.table.getFieldIndex("ZDW"));
        destination.values[destination.table.getFieldIndex("ZDW")] = zdw;

        String xdw=source.getString(source.table.getFieldIndex("XDW"));
        destination.values[destination.table.getFieldIndex("XDW")] = xdw;

        String xsdwlx=source.getString(source.table.getFieldIndex("XSDWLX"));
        destination.values[destination.table.getFieldIndex("XSDWLX")] = xsdwlx;

        String sfxsnxgjg=source.getString(source.table.getFieldIndex("SFXSNXGJG"));
        destination.values[destination.table.getFieldIndex("SFXSNXGJG")] = sfxsnxgjg;

        String sfthnxgjg=source.getString(source.table.getFieldIndex("SFTHNXGJG"));
        destination.values[destination.table.getFieldIndex("SFTHNXGJG")] = sfthnxgjg;

        String mrxsdw=source.getString(source.table.getFieldIndex("MRXSDW"));
        destination.values[destination.table.getFieldIndex("MRXSDW")] = mrxsdw;

        String mrdydw=source.getString(source.table.getFieldIndex("MRDYDW"));
        destination.values[destination.table.getFieldIndex("MRDYDW")] = mrdydw;

        String zgsj=source.getString(source.table.getFieldIndex("ZGSJ"));
        destination.values[destination.table.getFieldIndex("ZGSJ")] = zgsj;

        String clzgsj=source.getString(source.table.getFieldIndex("CLZGSJ"));
        destination.values[destination.table.getFieldIndex("CLZGSJ")] = clzgsj;



        String ywycbj=source.getString(source.table.getFieldIndex("YWYCBJ"));
        destination.values[destination.table.getFieldIndex("YWYCBJ")] = ywycbj;



        String spsx=source.getString(source.table.getFieldIndex("spsx"));
        destination.values[destination.table.getFieldIndex("spsx")] = spsx;

        String dyyscrq=source.getString(source.table.getFieldIndex("dyyscrq"));
        destination.values[destination.table.getFieldIndex("dyyscrq")] = dyyscrq;

        String lsxs=source.getString(source.table.getFieldIndex("lsxs"));
        destination.values[destination.table.getFieldIndex("lsxs")] = lsxs;

        String fhjhid=source.getString(source.table.getFieldIndex("fhjhid"));
        destination.values[destination.table.getFieldIndex("fhjhid")] = fhjhid;

        String fhlx=source.getString(source.table.getFieldIndex("fhlx"));
        destination.values[destination.table.getFieldIndex("fhlx")] = fhlx;
    }

    /** First-commit name of copyProductFields (SaleItemView4 calls it so). */
    public static void copyRow(Row source, Row destination) {
        // Delegates unchanged, so both names copy the same column list.
        copyProductFields(source, destination);
    }


    /**
     * Copies only the named fields into the Row stored under the "editrow" extra. A null row, a
     * row without that extra, or no field names changes nothing.
     */
    public void putEditRowValues(Row row, String... fieldNames) {
        if (row == null) {
            return;
        }
        Object editRow = row.getExtra("editrow");

        if (editRow != null) {
            Row target = (Row)editRow;
            int count = fieldNames.length;

            for(int index = 0; index < count; ++index) {
                String fieldName = fieldNames[index];
                target.setValue(fieldName, row.getValue(fieldName));
            }
        }
    }

    /**
     * Full-column version of putEditRowValues: the edit row gets the whole copyProductFields list.
     */
    public void setEditRowValue(Row row) {
        if(row == null) return;
        Object editRow = row.getExtra("editrow");
        if(editRow != null) {
            copyProductFields(row, (Row) editRow);
        }
    }

    public void setMap(androidx.collection.ArrayMap<String, Row> map) {
        this.rowMap = map;
    }

    public void setDataRowChangeListener(OrderDetailTempDao.OrderDetailTempMarker listener) {
        this.dataRowChangeListener = listener;
    }

    public void setNewShopClick(final FlyAnimator.ArrivalListener listener) {
        this.newShopClick = listener;
    }

    /**
     * Each subclass decides how a row number is stored and shown.
     */
    public abstract void setRowNumber(int rowNumber);

    public void setProductOperator(SaleEventHost.EntryHandler operator) {
        this.productOperator = operator;
    }

    public void setOnDeleteItemAdapter(SwipeCallback.SwipeListener deleteItemAdapter) {
        this.deleteAdapter = deleteItemAdapter;
    }

    /**
     * Customer used by this line, also read back through getKhda.
     */
    public void setKhda(Customer customer) {
        this.customer = customer;
    }

    public SaleEventHost.EntryHandler getProductOperator() {
        return this.productOperator;
    }

    public SwipeCallback.SwipeListener getDeleteAdapter() {
        return this.deleteAdapter;
    }

    public Customer getKhda() {
        return this.customer;
    }

    public FlyAnimator.ArrivalListener getNewShopClick() {
        return this.newShopClick;
    }

    public OrderDetailTempDao.OrderDetailTempMarker getDataRowChangeListener() {
        return this.dataRowChangeListener;
    }

    public androidx.collection.ArrayMap<String, Row> getMap() {
        return this.rowMap;
    }

    /**
     * Called from handleClearTouch with the field that was tapped, after camera permission has
     * been requested.
     */
    public static interface ScanReadListener {

        public void onScanRead(EditText editText);

    }

    /**
     * Callback that receives a row and a position; this view only stores it.
     */
    public interface OnAddNewRowListener {
        void onAddNewRow(Row row, int position);
    }

    public void setOnAddNewRowListener(OnAddNewRowListener listener) {
        this.onAddNewRowListener = listener;
    }

    public void setSaleDataSet(ResultSet dataSet) {
        saleDataSet = dataSet;
    }

    /**
     * mode is used as the table index and is bounds-checked, so a missing data set or an
     * out-of-range mode, such as the default -1, gives null.
     */
    public Table getSaleTable() {
        return saleDataSet != null && mode >= 0 && mode < saleDataSet.getTableCount()
                ? saleDataSet.getTable(mode) : null;
    }

    public ScanReadListener scanReadListener;

    public void setScanReadListener(ScanReadListener listener) {
        this.scanReadListener = listener;
    }

    /**
     * Only ACTION_UP is handled, so down and move events return false and pass through. The field
     * must have a right compound drawable (index 2), or reading its width fails. For example, with
     * width 600, right padding 20 and a 48-pixel drawable, any release past x = 532 requests
     * camera permission, notifies scanReadListener, and returns true to consume the event.
     */
    public boolean handleClearTouch(EditText editText, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP) return false;

        // a release over the right-hand compound drawable counts as a tap on it
        int width       = editText.getWidth() - editText.getPaddingRight();
        int drawableW   = editText.getCompoundDrawables()[2].getIntrinsicWidth();
        if (event.getX() > (width - drawableW)) {
            inputPanel.requestCameraPermission();
            if (scanReadListener != null) scanReadListener.onScanRead(editText);
            return true;
        }

        return false;
    }
}
