/*
 * Base ConstraintLayout for sale-line views: it holds the shared state (current row, data set and
 * sale index, customer, product, listeners) and helpers that subclasses call. Barcode text is
 * looked up on the application thread pool and returned to the caller's Handler as message 11,
 * while sendProductMessage posts the row's product and barcode fields as a delayed message 10.
 * Product images come from the row's cached "imgUrl" extra or an attachment query, and are shown
 * through Glide. Formatting helpers turn decimals and stock into display text, copy helpers push
 * fields into a row's "editrow" extra, and sendPtcpUpdate announces changes. The row field must be
 * set before the price-permission getters run, and saleDataSet and saleIndex must be set before
 * getSaleTable or fillDefaultDdzbid.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.BillType;
import app.config.DocumentStatus;
import app.config.ProductInfo;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sale.fragment2.EntryHandler;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.AppUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class SaleDetailView extends ConstraintLayout {

    /**
     * Chooses which table getSaleTable returns from saleDataSet, and which query arguments getXSLX
     * uses; -1 means no sale table has been chosen yet.
     */
    public int saleIndex = -1;
    public boolean enabled = false;
    public Context context;
    /**
     * While this stays null, getSaleTable returns null.
     */
    public ResultSet saleDataSet = null;
    public int mode = 1;
    public int state = 0;
    /**
     * Current row read by getAllowModifyPrice and getAllowModifyPrice_Return, which do not
     * null-check it, and written by setXTDJ and setXtdjJgjb, which do.
     */
    public Row row;
    public UUID saleId = GuidHelper.emptyGuid();
    public Customer customerFile = null;
    public ProductInfo product = null;
    public boolean priceLocked = false;
    /**
     * Cache for getXSLX; once filled it is reused, and it is queried again only when set back to
     * null.
     */
    public Table xslxTable = null;
    public FlyAnimator.ArrivalListener newShopClick = null;
    public EntryHandler productOperator = null;
    public AddNewRowListener addRowListener = null;
    public MainActivity detailRow;

    public SaleDetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Kept so sendPtcpUpdate can send its broadcast through the constructing context.
        this.context = context;
        this.setBackgroundColor(Color.WHITE);
    }

    public void loadBarcodeText(final UUID pid, final String zjtm, final String zdwtm, final String lstm, final UUID ckid, final Handler handler) {
        // The query runs on CurrentApplication.threadPool, off the calling thread, and the text
        // comes back only through the handler. The handler must therefore belong to a thread that
        // processes its messages.
        CurrentApplication.threadPool.execute(new Runnable() {
            @Override
            public void run() {
                String bm = SalesQueries.getProductBm(pid, ckid);
                String barcodes = "";

                // This condition holds only when bm is empty and zjtm is the only non-empty
                // barcode. For example, bm "" with zjtm "A,B" gives "大条码:A", and bm "X" gives
                // "商超编码:X". When bm is empty and more than one barcode is set, the text stays
                // empty.
                if ((!TextUtils.isEmpty(bm) || (!TextUtils.isEmpty(zjtm) && TextUtils.isEmpty(zdwtm)
                        && TextUtils.isEmpty(lstm))) && TextUtils.isEmpty(bm)) {
                    barcodes = concatBarcode(zjtm, zdwtm, lstm);
                } else if (!TextUtils.isEmpty(bm)) {
                    barcodes = ValueHelper.concatStrings("商超编码:", bm);
                }
                // An empty string is still sent, so the receiver always gets a message with what
                // 11 for each call.
                Message msg = handler.obtainMessage();
                msg.obj = barcodes;
                msg.what = 11;
                msg.sendToTarget();
            }
        });
    }

    /**
     * When all three codes are present, only the zjtm and lstm parts are shown and zdwtm is left
     * out. Otherwise each non-empty code is appended after its label. With zjtm empty, the text
     * begins with the two-space separator, for example "  中条码:5".
     */
    private String concatBarcode(String zjtm, String zdwtm, String lstm) {
        StringBuilder bdr = new StringBuilder();
        if (!TextUtils.isEmpty(zjtm) && !TextUtils.isEmpty(zdwtm) && !TextUtils.isEmpty(lstm)) {
            bdr.append("大条码:").append(trimAfterComma(zjtm))
                    .append("  小条码:").append(trimAfterComma(lstm));
        } else {
            if (!TextUtils.isEmpty(zjtm)) {
                bdr.append("大条码:").append(trimAfterComma(zjtm));
            }
            if (!TextUtils.isEmpty(zdwtm)) {
                bdr.append("  中条码:").append(trimAfterComma(zdwtm));
            }
            if (!TextUtils.isEmpty(lstm)) {
                bdr.append("  小条码:").append(trimAfterComma(lstm));
            }

        }
        return bdr.toString();
    }

    /**
     * Keeps the text before the first comma: "123,456" gives "123", ",9" gives "", and text with
     * no comma comes back unchanged. s must not be null, since contains is called on it directly.
     */
    public String trimAfterComma(String s) {
        if (s.contains(",")) {
            return s.substring(0, s.indexOf(","));
        }
        return s;
    }

    public void loadProductImage(Row row, ImageView imgView) {
        String imgUrl = "";
        String fileAddress = "";
        // A URL already stored in the row's extras skips the attachment query, so each row is
        // queried at most once after it gets an image.
        if (row.getExtra("imgUrl") != null) {
            imgUrl = row.getExtra("imgUrl").toString();
        } else {
            // The attachment query runs on the calling thread, and only the first matching
            // attachment row is used.
            Table other = SalesQueries.findAttachment(row.getUuid(row.table.getFieldIndex("productId")), BillType.CPZP);
            if (other.getRowCount() > 0) {
                Row t = other.getRow(0);
                fileAddress = t.getString(t.table.getFieldIndex("fileAddress"));
                if (fileAddress.trim().isEmpty()) {
                    imgUrl = ValueHelper.appendFieldReturn(t.table, "weburl", t, ValueHelper.newBuilder("https://").append(app.config.AppConfig.getServerAddress()));
                } else {
                    imgUrl = ValueHelper.appendFieldReturn(t.table, "fileName", t, ValueHelper.newBuilder(fileAddress));
                }
                // The URL is cached only when an attachment exists. A row without one keeps imgUrl
                // "" and shows the placeholder, and it repeats the query on every call.
                row.extras.put("imgUrl", imgUrl);
            }
        }
        loadImage(imgUrl, imgView);
    }

    public void loadImage(String imgUrl, ImageView imageView) {
        BitmapTypeRequest builder;
        // An empty URL or the "noImage" marker shows the placeholder directly. imgUrl must not be
        // null.
        if (imgUrl.isEmpty() || imgUrl.equals("noImage")) {
            builder = Glide.with(getContext()).load((Integer) R.drawable.addphoto_placeholder).asBitmap();
        } else {
            DrawableTypeRequest request = Glide.with(getContext()).fromString();
            request.load(imgUrl);
            builder = request.asBitmap();
            // Remote loads fall back to the same placeholder when Glide fails to fetch the URL.
            builder.error(R.drawable.addphoto_placeholder);
        }
        builder.into(imageView);
    }

    // 格式化库存
    public String formatStock(UUID ckid, UUID pid, Date kcrq, BigDecimal sl, String ddw, String zdw, String xdw, int bzjld) {
        // Products whose spsx query returns 1 show no stock text at all.
        boolean spsx = SalesQueries.getSpsx(pid) == 1;
        if (spsx) {
            return "";
        }
        // Outside customer mode no stock is queried: the result is "**" plus ddw, followed by "**"
        // and xdw when the two units differ.
        if (!UserSession.isCustomerMode) {
            String s = ValueHelper.concatStrings("**", ddw);
            if (!ddw.equals(xdw)) {
                s = ValueHelper.concatThree(s, "**", xdw);
            }
            return s;
        }
        // With company info the stock balance is taken as of kcrq, and otherwise the on-hand stock
        // is used. sl is passed through intValue, so any fraction is dropped.
        int stock = UserSession.hasCompanyInfo ? SalesQueries.getStockBalance(pid, ckid, kcrq) : SalesQueries.getStockOnHand(pid, ckid);
        if (stock == 0) {
            return "无库存";
        } else {
            return SalesQueries.formatLongQuantityThreeUnits(stock, sl.intValue(), ddw, xdw, bzjld, zdw);
        }
    }

    public void highlightQuantities(TextView tv, Row row) {
        if (tv == null) {
            return;
        }
        // The three quantity columns decide the style. When all three are zero, the text is orange
        // with no background. When any of them is non-zero, the text is white on the
        // shape8_over_red background.
        BigDecimal dsl = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        if (dsl.compareTo(BigDecimal.ZERO) == 0 &&
                zsl.compareTo(BigDecimal.ZERO) == 0 &&
                xsl.compareTo(BigDecimal.ZERO) == 0) {
            tv.setBackgroundColor(0);
            // The two-argument getColor exists from API 23, so older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextColor(getResources().getColor(R.color.orange_main, null));
            } else {
                tv.setTextColor(getResources().getColor(R.color.orange_main));
            }
        } else {
            // setBackground needs API 16 and Context.getDrawable needs API 21, so each branch uses
            // the newest call the device supports.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    tv.setBackground(getContext().getDrawable(R.drawable.shape8_over_red));
                } else {
                    tv.setBackground(getResources().getDrawable(R.drawable.shape8_over_red));
                }
            } else {
                tv.setBackgroundDrawable(getResources().getDrawable(R.drawable.shape8_over_red));
            }
            tv.setTextColor(Color.WHITE);
        }
    }

    public String formatNonZeroDecimal(BigDecimal d, String s) {
        // compareTo ignores scale, so both 0 and 0.00 count as zero and return the fallback s.
        // Other values are formatted with scale 8 through ValueHelper.
        if (d.compareTo(BigDecimal.ZERO) != 0) {
            return ValueHelper.formatScaledStripped(d, 8, 4);
        }
        return s;
    }

    public String formatDecimal(BigDecimal d) {
        // A zero value shows as an empty string.
        return formatNonZeroDecimal(d, "");
    }

    /** First-commit name used by SaleItemEditor (same as formatDecimal). */
    public String formatNumber(BigDecimal d) {
        return formatDecimal(d);
    }

    /** First-commit name used by SaleRowEditor (same as formatDecimal). */
    public String formatAmountText(BigDecimal d) {
        return formatDecimal(d);
    }

    public String formatDecimalWithScale(BigDecimal d, int s, String dv) {
        // Same as formatNonZeroDecimal, except the caller picks the scale s.
        if (d.compareTo(BigDecimal.ZERO) != 0) {
            return ValueHelper.formatScaledStripped(d, s, 4);
        }
        return dv;
    }

    public String formatAmount(BigDecimal sl, int state, BigDecimal bzjld, BigDecimal dj) {
        BigDecimal je;
        // The state argument shadows the field of the same name. With state 0 the result is sl
        // times bzjld. With state 1 and a positive dj it is sl times dj; for example, sl 3 and dj
        // 2.5 give 7.5, formatted at scale 2. Any other case returns sl itself, so state 1 with dj
        // 0 and sl 3 gives the formatted 3, not an amount.
        if (state == 0) {
            je = sl.multiply(bzjld);
        } else if (state == 1 && dj.compareTo(BigDecimal.ZERO) > 0) {
            je = sl.multiply(dj);
        } else {
            return formatNonZeroDecimal(sl, "0");
        }
        // A product that comes out to zero shows as "0", not as an empty string.
        return formatDecimalWithScale(je, 2, "0");
    }

    public Customer getKhda() {
        return customerFile;
    }

    public void setKhda(Customer khda) {
        customerFile = khda;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public void setProduct(ProductInfo product) {
        this.product = product;
    }

    public void setEditRowValue(Row row) {
        if (row == null) {
            return;
        }
        // Copies the full product field set from row into the Row stored under its "editrow"
        // extra. Nothing happens when row is null or has no such extra.
        Object value = row.getExtra("editrow");
        if (value != null) {
            copyProductFields(row, (Row) value);
        }
    }

    public void copyToEditRow(Row originrow, String... args) {
        if (originrow == null) {
            return;
        }
        // Copies only the columns named in args, by name, from originrow to its "editrow" Row. No
        // names, a null row or a missing extra all leave the row unchanged.
        Object value = originrow.getExtra("editrow");
        if (value != null) {
            Row row = (Row) value;
            for (String field : args) {
                row.setValue(field, originrow.getValue(field));
            }
        }
    }

    /**
     * 复制产品相关字段到编辑行
     *
     * @param s 源行
     * @param d 目标行
     */
    public static void copyProductFields(Row s, Row d) {
        // Each column is found by name separately in the source and the target table, so the two
        // may order their columns differently. Every value goes through getString, so the target
        // receives string values.
        String productId = s.getString(s.table.getFieldIndex("ProductId"));
        d.values[d.table.getFieldIndex("ProductId")] = productId;
        String productName = s.getString(s.table.getFieldIndex("ProductName"));
        d.values[d.table.getFieldIndex("ProductName")] = productName;
        String productModel = s.getString(s.table.getFieldIndex("ProductModel"));
        d.values[d.table.getFieldIndex("ProductModel")] = productModel;
        String productBigUnitId = s.getString(s.table.getFieldIndex("ProductBigUnitId"));
        d.values[d.table.getFieldIndex("ProductBigUnitId")] = productBigUnitId;
        String productBigUnitName = s.getString(s.table.getFieldIndex("ProductBigUnitName"));
        d.values[d.table.getFieldIndex("ProductBigUnitName")] = productBigUnitName;
        String productSmallUnitId = s.getString(s.table.getFieldIndex("ProductSmallUnitId"));
        d.values[d.table.getFieldIndex("ProductSmallUnitId")] = productSmallUnitId;
        String productSmallUnitName = s.getString(s.table.getFieldIndex("ProductSmallUnitName"));
        d.values[d.table.getFieldIndex("ProductSmallUnitName")] = productSmallUnitName;
        String productConvertRate = s.getString(s.table.getFieldIndex("ProductConvertRate"));
        d.values[d.table.getFieldIndex("ProductConvertRate")] = productConvertRate;
        String produceDate = s.getString(s.table.getFieldIndex("ProduceDate"));
        d.values[d.table.getFieldIndex("ProduceDate")] = produceDate;
        String saleType = s.getString(s.table.getFieldIndex("SaleType"));
        d.values[d.table.getFieldIndex("SaleType")] = saleType;
        String quantity = s.getString(s.table.getFieldIndex("Quantity"));
        d.values[d.table.getFieldIndex("Quantity")] = quantity;
        String xsQuantity = s.getString(s.table.getFieldIndex("XSQuantity"));
        d.values[d.table.getFieldIndex("XSQuantity")] = xsQuantity;
        String price = s.getString(s.table.getFieldIndex("Price"));
        d.values[d.table.getFieldIndex("Price")] = price;
        String shelfLife = s.getString(s.table.getFieldIndex("ShelfLife"));
        d.values[d.table.getFieldIndex("ShelfLife")] = shelfLife;
        String jgjb = s.getString(s.table.getFieldIndex("jgjb"));
        d.values[d.table.getFieldIndex("jgjb")] = jgjb;
        String amount = s.getString(s.table.getFieldIndex("Amount"));
        d.values[d.table.getFieldIndex("Amount")] = amount;
        String productNameOld = s.getString(s.table.getFieldIndex("ProductNameOld"));
        d.values[d.table.getFieldIndex("ProductNameOld")] = productNameOld;
        String consignmentType = s.getString(s.table.getFieldIndex("ConsignmentType"));
        d.values[d.table.getFieldIndex("ConsignmentType")] = consignmentType;
        String brandId = s.getString(s.table.getFieldIndex("BrandId"));
        d.values[d.table.getFieldIndex("BrandId")] = brandId;
        String brandName = s.getString(s.table.getFieldIndex("BrandName"));
        d.values[d.table.getFieldIndex("BrandName")] = brandName;
        String barCode = s.getString(s.table.getFieldIndex("barCode"));
        d.values[d.table.getFieldIndex("barCode")] = barCode;
        String promotionId = s.getString(s.table.getFieldIndex("PromotionID"));
        d.values[d.table.getFieldIndex("PromotionID")] = promotionId;
        String promotionGroup = s.getString(s.table.getFieldIndex("PromotionGroup"));
        d.values[d.table.getFieldIndex("PromotionGroup")] = promotionGroup;
        String isModel = s.getString(s.table.getFieldIndex("IsModel"));
        d.values[d.table.getFieldIndex("IsModel")] = isModel;
        String teamNum = s.getString(s.table.getFieldIndex("TeamNum"));
        d.values[d.table.getFieldIndex("TeamNum")] = teamNum;
        String promotionItemId = s.getString(s.table.getFieldIndex("PromotionItemId"));
        d.values[d.table.getFieldIndex("PromotionItemId")] = promotionItemId;
        String promotionType = s.getString(s.table.getFieldIndex("PromotionType"));
        d.values[d.table.getFieldIndex("PromotionType")] = promotionType;
        String sljfxs = s.getString(s.table.getFieldIndex("SLJFXS"));
        d.values[d.table.getFieldIndex("SLJFXS")] = sljfxs;
        String jejfxs = s.getString(s.table.getFieldIndex("JEJFXS"));
        d.values[d.table.getFieldIndex("JEJFXS")] = jejfxs;
        String jf = s.getString(s.table.getFieldIndex("JF"));
        d.values[d.table.getFieldIndex("JF")] = jf;
        String xtdj = s.getString(s.table.getFieldIndex("XTDJ"));
        d.values[d.table.getFieldIndex("XTDJ")] = xtdj;
        String ckckid = s.getString(s.table.getFieldIndex("CKCKID"));
        d.values[d.table.getFieldIndex("CKCKID")] = ckckid;
        String bjlx = s.getString(s.table.getFieldIndex("bjlx"));
        d.values[d.table.getFieldIndex("bjlx")] = bjlx;
        String xslx = s.getString(s.table.getFieldIndex("XSLX"));
        d.values[d.table.getFieldIndex("XSLX")] = xslx;
        String ddzbid = s.getString(s.table.getFieldIndex("DDZBID"));
        d.values[d.table.getFieldIndex("DDZBID")] = ddzbid;
        String ddcbid = s.getString(s.table.getFieldIndex("DDCBID"));
        d.values[d.table.getFieldIndex("DDCBID")] = ddcbid;
        String isNew = s.getString(s.table.getFieldIndex("isNew"));
        d.values[d.table.getFieldIndex("isNew")] = isNew;
        String zjldwid = s.getString(s.table.getFieldIndex("zjldwid"));
        d.values[d.table.getFieldIndex("zjldwid")] = zjldwid;
        String zjldw = s.getString(s.table.getFieldIndex("zjldw"));
        d.values[d.table.getFieldIndex("zjldw")] = zjldw;
        String zjhsbl = s.getString(s.table.getFieldIndex("zjhsbl"));
        d.values[d.table.getFieldIndex("zjhsbl")] = zjhsbl;
        String zdsj = s.getString(s.table.getFieldIndex("ZDSJ"));
        d.values[d.table.getFieldIndex("ZDSJ")] = zdsj;
        String bz = s.getString(s.table.getFieldIndex("bz"));
        d.values[d.table.getFieldIndex("bz")] = bz;
        String clzdsj = s.getString(s.table.getFieldIndex("CLZDSJ"));
        d.values[d.table.getFieldIndex("CLZDSJ")] = clzdsj;
        String hrscrq = s.getString(s.table.getFieldIndex("hrscrq"));
        d.values[d.table.getFieldIndex("hrscrq")] = hrscrq;
        String zjtm = s.getString(s.table.getFieldIndex("zjtm"));
        d.values[d.table.getFieldIndex("zjtm")] = zjtm;
        String dyyscrq = s.getString(s.table.getFieldIndex("dyyscrq"));
        d.values[d.table.getFieldIndex("dyyscrq")] = dyyscrq;
        String zdwtm = s.getString(s.table.getFieldIndex("zdwtm"));
        d.values[d.table.getFieldIndex("zdwtm")] = zdwtm;
        String cplbid = s.getString(s.table.getFieldIndex("cplbid"));
        d.values[d.table.getFieldIndex("cplbid")] = cplbid;
        String flbid = s.getString(s.table.getFieldIndex("flbid"));
        d.values[d.table.getFieldIndex("flbid")] = flbid;
        String zcpid = s.getString(s.table.getFieldIndex("zcpid"));
        d.values[d.table.getFieldIndex("zcpid")] = zcpid;
        String xtdjjgjb = s.getString(s.table.getFieldIndex("xtdjjgjb"));
        d.values[d.table.getFieldIndex("xtdjjgjb")] = xtdjjgjb;
        String sccjdj = s.getString(s.table.getFieldIndex("sccjdj"));
        d.values[d.table.getFieldIndex("sccjdj")] = sccjdj;
        String sccjjgjb = s.getString(s.table.getFieldIndex("sccjjgjb"));
        d.values[d.table.getFieldIndex("sccjjgjb")] = sccjjgjb;
        String dhcbid = s.getString(s.table.getFieldIndex("dhcbid"));
        d.values[d.table.getFieldIndex("dhcbid")] = dhcbid;
        String hhbh = s.getString(s.table.getFieldIndex("hhbh"));
        d.values[d.table.getFieldIndex("hhbh")] = hhbh;
        String dsl = s.getString(s.table.getFieldIndex("DSL"));
        d.values[d.table.getFieldIndex("DSL")] = dsl;
        String zsl = s.getString(s.table.getFieldIndex("ZSL"));
        d.values[d.table.getFieldIndex("ZSL")] = zsl;
        String xsl = s.getString(s.table.getFieldIndex("XSL"));
        d.values[d.table.getFieldIndex("XSL")] = xsl;
        String ddw = s.getString(s.table.getFieldIndex("DDW"));
        d.values[d.table.getFieldIndex("DDW")] = ddw;
        String zdw = s.getString(s.table.getFieldIndex("ZDW"));
        d.values[d.table.getFieldIndex("ZDW")] = zdw;
        String xdw = s.getString(s.table.getFieldIndex("XDW"));
        d.values[d.table.getFieldIndex("XDW")] = xdw;
        String xsdwlx = s.getString(s.table.getFieldIndex("XSDWLX"));
        d.values[d.table.getFieldIndex("XSDWLX")] = xsdwlx;
        String ywycbj = s.getString(s.table.getFieldIndex("YWYCBJ"));
        d.values[d.table.getFieldIndex("YWYCBJ")] = ywycbj;
        String fhjhid = s.getString(s.table.getFieldIndex("FHJHID"));
        d.values[d.table.getFieldIndex("FHJHID")] = fhjhid;
        String spsx = s.getString(s.table.getFieldIndex("spsx"));
        d.values[d.table.getFieldIndex("spsx")] = spsx;
        String mrxsdw = s.getString(s.table.getFieldIndex("MRXSDW"));
        d.values[d.table.getFieldIndex("MRXSDW")] = mrxsdw;
        String fhlx = s.getString(s.table.getFieldIndex("fhlx"));
        d.values[d.table.getFieldIndex("fhlx")] = fhlx;
    }

    public void sendPtcpUpdate() {
        // setPackage limits the broadcast to this app. The same action string is then posted on
        // the default EventBus, so broadcast receivers and EventBus subscribers both get the
        // update.
        Intent intent = new Intent("com.ixrilor.action.ptcp_update");
        intent.setPackage(AppUtils.packageName);
        context.sendBroadcast(intent);
        EventBus.getDefault().post("com.ixrilor.action.ptcp_update");
    }

    /** First-commit names of sendPtcpUpdate (SaleItemEditor: updateSummary, SaleRowEditor4: refreshTotal). */
    public void updateSummary() {
        sendPtcpUpdate();
    }

    public void refreshTotal() {
        sendPtcpUpdate();
    }


    public boolean getAllowModifyPrice() {
        // Column SFXSNXGJG set to 1 allows price changes and 2 forbids them. Any other value, such
        // as 0, falls back to UserSession.isPrintEnabled.
        int pc = row.getInt(row.table.getFieldIndex("SFXSNXGJG"));
        switch (pc) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return UserSession.isPrintEnabled;
        }
    }

    public boolean getAllowModifyPrice_Return() {
        // Return-side counterpart of getAllowModifyPrice: it reads SFTHNXGJG, and values other
        // than 1 or 2 fall back to UserSession.isLocked.
        int pc = row.getInt(row.table.getFieldIndex("SFTHNXGJG"));
        switch (pc) {
            case 1:
                return true;
            case 2:
                return false;
            default:
                return UserSession.isLocked;
        }
    }

    public Table getXSLX() {
        // Computed only once: saleIndex 1 queries with (2, 0), 3 or 4 with (1, 0), and any other
        // index with (0, -1). Later changes to saleIndex have no effect until xslxTable is
        // cleared.
        if (xslxTable == null) {
            switch (saleIndex) {
                case 1:
                    xslxTable = SalesQueries.findItemsByFidAndType(DocumentStatus.XSLX, 2, 0);
                    break;
                case 3:
                case 4:
                    xslxTable = SalesQueries.findItemsByFidAndType(DocumentStatus.XSLX, 1, 0);
                    break;
                default:
                    xslxTable = SalesQueries.findItemsByFidAndType(DocumentStatus.XSLX, 0, -1);
            }
        }
        return xslxTable;
    }

    public void setXTDJ(BigDecimal d) {
        if (row != null) {
            // Unlike formatNonZeroDecimal, zero is formatted rather than blanked, so a zero price
            // is still written to the xtdj column.
            String s = ValueHelper.formatScaledStripped(d, 8, 4);
            row.values[row.table.getFieldIndex("xtdj")] = s;
        }
    }

    public void setXtdjJgjb(int jgjb) {
        if (row != null) {
            String s = String.valueOf(jgjb);
            row.values[row.table.getFieldIndex("xtdjjgjb")] = s;
        }
    }

    public Table getSaleTable() {
        if (saleDataSet != null) {
            // saleIndex is passed as it stands, so it must name a table that exists in the data
            // set.
            return saleDataSet.getTable(saleIndex);
        }
        return null;
    }

    public void fillDefaultDdzbid(Row dibrow) {
        Table saleTable = getSaleTable();
        // Only a row whose ddzbid is the empty GUID is filled. It takes the first sale row with a
        // non-empty ddzbid and stops; when none is found, the row is left unchanged. saleDataSet
        // must be set, because the returned table is iterated without a null check.
        UUID dibId = dibrow.getUuid(dibrow.table.getFieldIndex("ddzbid"));
        if (dibId.equals(GuidHelper.emptyGuid())) {
            for (Row saleRow : saleTable.rows) {
                UUID targetId = saleRow.getUuid(saleRow.table.getFieldIndex("ddzbid"));
                if (!targetId.equals(GuidHelper.emptyGuid())) {
                    String s = saleRow.getString(saleRow.table.getFieldIndex("ddzbid"));
                    dibrow.values[dibrow.table.getFieldIndex("ddzbid")] = s;
                    break;
                }
            }
        }
    }

    public void setSaleDataSet(ResultSet dataSet) {
        saleDataSet = dataSet;
    }

    public void setProductOperator(EntryHandler productOperator) {
        this.productOperator = productOperator;
    }

    public EntryHandler getProductOperator() {
        return productOperator;
    }

    public interface ScanReadListener {
        void onScanRead(EditText p);
    }

    public void setScanReadListener(ScanReadListener listener) {
        scanListener = listener;
    }

    public ScanReadListener scanListener;

    public interface AddNewRowListener {
        void onRowAdded(Row row, int index);
    }

    public void setOnAddNewRowListener(AddNewRowListener listener) {
        addRowListener = listener;
    }

    public void sendProductMessage(Row row, Handler handler) {
        // 发送产品信息消息
        handler.removeMessages(10);
        Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        String ppid = row.getString(row.table.getFieldIndex("productId"));
        bundle.putString("productId", ppid);
        String zjtm = row.getString(row.table.getFieldIndex("zjtm"));
        bundle.putString("zjtm", zjtm);
        String zdwtm = row.getString(row.table.getFieldIndex("zdwtm"));
        bundle.putString("zdwtm", zdwtm);
        // The value of the barcode column travels under the key "lstm".
        String lstm = row.getString(row.table.getFieldIndex("barcode"));
        bundle.putString("lstm", lstm);
        msg.setData(bundle);
        msg.what = 10;
        handler.sendMessageDelayed(msg, 100);
    }

    public void setNewShopClick(FlyAnimator.ArrivalListener listener) {
        newShopClick = listener;
    }

    /** First-commit name of formatAmount (SaleItemEditor call it so). */
    public String formatUnitPrice(BigDecimal sl, int state, BigDecimal bzjld, BigDecimal dj) {
        return formatAmount(sl, state, bzjld, dj);
    }

    /** First-commit name of formatAmount (SaleRowEditor call it so). */
    public String formatPriceForUnit(BigDecimal sl, int state, BigDecimal bzjld, BigDecimal dj) {
        return formatAmount(sl, state, bzjld, dj);
    }
}
