/*
 * Holds one product's catalog record (names, unit ids and names, unit ratios, barcodes, price
 * limits and flags) and turns it into sales decisions. The id constructor fetches the detail row
 * through SalesQueries and copies it in with loadFromRow, while the no-arg constructor leaves
 * every field at an empty default. The other methods read those fields. Sale and discount modes
 * fall back to UserSession flags, getPpid lazily queries and caches the mapping id, resolvePrice
 * consults price and brand queries, and the unit helpers split or format a quantity by
 * conversionRate and midUnitRatio.
 */
package app.config;

import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class ProductInfo {
    public Date createTime;
    public int packSize;
    /**
     * Starts as the empty GUID and is filled lazily by getPpid; loadFromRow does not set it.
     */
    public UUID ppid;
    public String barcode;
    public UUID bigUnitId;
    public UUID smallUnitId;
    public UUID midUnitId;
    public String bigUnitName;
    public String midUnitName;
    public int sortOrder;
    public boolean pendingReview;
    /**
     * Values other than 1 or 2, including the default 0, defer to a session flag in
     * isLockedQuantity.
     */
    public int saleMode;
    /**
     * Values other than 1 or 2, including the default 0, defer to a session flag in
     * isDiscountable.
     */
    public int discountMode;
    public BigDecimal maxPrice;
    public BigDecimal minPrice;
    public BigDecimal spareAmount;
    public BigDecimal clearAmount;
    /**
     * Defaults to 2201; getDisplayId swaps ids only for 2202 and 2203.
     */
    public int deliveryType;
    public String midBarcode;
    public UUID categoryId;
    public UUID zcpId;
    public int defaultSaleUnit;
    public int defaultPrintUnit;
    public String helpCode;
    public String bigBarcode;
    /**
     * Defaults to true. When false together with deliveryType 2202 or 2203, getDisplayId reports
     * zcpId instead of productId.
     */
    public boolean stockEnabled;
    public String location;
    /**
     * Divisor for the middle slot in splitQuantity; 0 leaves that slot at 0.
     */
    public int midUnitRatio;
    public BigDecimal salesRate;
    public BigDecimal amountRate;
    public UUID productId;
    public String productName;
    public String spec;
    public String bigUnit;
    public String smallUnit;
    /**
     * Its integer part is the divisor for the top slot in splitQuantity and is passed to both
     * formatters, so it must be at least 1 before splitting.
     */
    public BigDecimal conversionRate;
    public UUID unitId;
    public UUID brandId;
    public int deliveryType1;
    /** xs_cpda.sfzf: 1 when the product is voided (set by the id constructor). */
    public int deleted;

    /**
     * Sets empty strings, empty GUIDs, zero decimals, today's date, deliveryType 2201 and
     * stockEnabled true; deleted stays 0.
     */
    public ProductInfo() {
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        productId = GuidHelper.emptyGuid();
        productName = "";
        spec = "";
        bigUnit = "";
        smallUnit = "";
        conversionRate = BigDecimal.ZERO;
        createTime = DateUtils.getToday();
        packSize = 0;
        unitId = GuidHelper.emptyGuid();
        brandId = GuidHelper.emptyGuid();
        ppid = GuidHelper.emptyGuid();
        barcode = "";
        bigUnitId = GuidHelper.emptyGuid();
        smallUnitId = GuidHelper.emptyGuid();
        midUnitId = GuidHelper.emptyGuid();
        bigUnitName = "";
        midUnitName = "";
        sortOrder = 0;
        pendingReview = false;
        saleMode = 0;
        discountMode = 0;
        maxPrice = BigDecimal.ZERO;
        minPrice = BigDecimal.ZERO;
        spareAmount = BigDecimal.ZERO;
        clearAmount = BigDecimal.ZERO;
        deliveryType = 2201;
        midBarcode = "";
        categoryId = GuidHelper.emptyGuid();
        zcpId = GuidHelper.emptyGuid();
        defaultSaleUnit = 0;
        defaultPrintUnit = 0;
        helpCode = "";
        bigBarcode = "";
        stockEnabled = true;
        midUnitRatio = 0;
        location = "";
        amountRate = salesRate = BigDecimal.ZERO;
    }

    /**
     * Applies the same defaults as the no-arg constructor, then overwrites them from the product's
     * detail row.
     */
    public ProductInfo(UUID arg1) {
        GuidHelper.emptyGuid();
        GuidHelper.emptyGuid();
        productId = GuidHelper.emptyGuid();
        productName = "";
        spec = "";
        bigUnit = "";
        smallUnit = "";
        conversionRate = BigDecimal.ZERO;
        createTime = DateUtils.getToday();
        packSize = 0;
        unitId = GuidHelper.emptyGuid();
        brandId = GuidHelper.emptyGuid();
        ppid = GuidHelper.emptyGuid();
        barcode = "";
        bigUnitId = GuidHelper.emptyGuid();
        smallUnitId = GuidHelper.emptyGuid();
        midUnitId = GuidHelper.emptyGuid();
        bigUnitName = "";
        midUnitName = "";
        sortOrder = 0;
        pendingReview = false;
        saleMode = 0;
        discountMode = 0;
        maxPrice = BigDecimal.ZERO;
        minPrice = BigDecimal.ZERO;
        spareAmount = BigDecimal.ZERO;
        clearAmount = BigDecimal.ZERO;
        deliveryType = 2201;
        midBarcode = "";
        categoryId = GuidHelper.emptyGuid();
        zcpId = GuidHelper.emptyGuid();
        defaultSaleUnit = 0;
        defaultPrintUnit = 0;
        helpCode = "";
        bigBarcode = "";
        stockEnabled = true;
        location = "";
        midUnitRatio = 0;
        amountRate = salesRate = BigDecimal.ZERO;
        Table table = SalesQueries.getProductDetail(arg1);
        // With no matching row the object keeps its defaults and deleted stays 0. Only the first
        // row is read when several match.
        if (table.getRowCount() > 0) {
            loadFromRow(table.getRow(0));
            deleted = table.getRow(0).getInt(table.getFieldIndex("sfzf"));
        }
    }

    /**
     * saleMode 1 forces true and 2 forces false. Every other value, including the default 0,
     * returns UserSession.isPrintEnabled.
     */
    public boolean isLockedQuantity() {
        switch (saleMode) {
            default: {
                return UserSession.isPrintEnabled;
            }
            case 1: {
                return true;
            }
            case 2: {
                return false;
            }
        }
    }

    /**
     * Uses the same three-way rule on discountMode: 1 gives true, 2 gives false, and anything else
     * falls back to UserSession.isLocked.
     */
    public boolean isDiscountable() {
        switch (discountMode) {
            default: {
                return UserSession.isLocked;
            }
            case 1: {
                return true;
            }
            case 2: {
                return false;
            }
        }
    }

    /**
     * Queries only while ppid is null or the empty GUID and stores the answer, so later calls
     * reuse it. If the query yields null or the empty GUID, the next call queries again.
     */
    public final UUID getPpid() {
        if (ppid == null || ppid.equals(GuidHelper.emptyGuid())) {
            // Takes the first non-voided mapping row for this product, so productId must already
            // be set.
            String sql = "select ppid from xs_ppcpdy\n"
                    + "where cpid = ?\n"
                    + "and sfzf = '0'\n"
                    + "limit 0,1";
            ppid = DbUtils.queryUuid(sql, new String[]{productId.toString()});
        }
        return ppid;
    }

    /**
     * For example, deliveryType 2202 with stockEnabled false returns zcpId, while 2202 with
     * stockEnabled true, or the default 2201, returns productId.
     */
    public UUID getDisplayId() {
        if (deliveryType == 2202 && !stockEnabled) {
            return zcpId;
        }
        if (deliveryType == 2203 && !stockEnabled) {
            return zcpId;
        }
        return productId;
    }

    /**
     * customer must be non-null, since its id keys both lookups.
     */
    public final PriceInfo resolvePrice(Customer customer) {
        HashMap<String, Object> priceFields = SalesQueries.getPriceInfo(customer.id, productId, GuidHelper.emptyGuid());
        PriceInfo result = new PriceInfo();
        result.priceType = ConvertUtils.toInt(priceFields.get("jgjb"));
        BigDecimal dbPrice = ConvertUtils.toBigDecimalOrZero(priceFields.get("price"));
        result.priceValue = dbPrice;
        // A non-zero stored price wins outright and keeps the price level read from jgjb.
        if (dbPrice.compareTo(BigDecimal.ZERO) != 0) {
            return result;
        }
        BigDecimal brandPrice = BigDecimal.ZERO;
        // Brand price is consulted only when both session flags are on; otherwise brandPrice stays
        // zero.
        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table brandTable = SalesQueries.findBrandProducts(productId, customer.id);
            if (brandTable != null && brandTable.getRowCount() > 0) {
                Row row = brandTable.getRow(0);
                // Only the first row's dj column is used.
                brandPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            }
        }
        // Either way the jgjb level is replaced: 3 marks a brand price and 1 a zero price. For
        // example, a stored price of 0 and a brand dj of 12.50 give priceValue 12.50 and priceType
        // 3, while with the flags off the result is 0 with type 1.
        if (brandPrice.compareTo(BigDecimal.ZERO) != 0) {
            result.priceValue = brandPrice;
            result.priceType = 3;
        } else {
            result.priceValue = BigDecimal.ZERO;
            result.priceType = 1;
        }
        return result;
    }

    /**
     * Copies columns by name from a detail row, so the row's table must contain every column
     * listed. Fields not listed here, such as ppid, brandId, unitId, createTime and deleted, are
     * left untouched.
     */
    public final void loadFromRow(Row row) {
        productId = row.getUuid(row.table.getFieldIndex("id"));
        productName = row.getString(row.table.getFieldIndex("cpmc"));
        spec = row.getString(row.table.getFieldIndex("ggxh"));
        packSize = row.getInt(row.table.getFieldIndex("bzq"));
        conversionRate = row.getDecimal(row.table.getFieldIndex("zlhsbl"), -1);
        bigUnit = row.getString(row.table.getFieldIndex("zjjldw"));
        smallUnit = row.getString(row.table.getFieldIndex("lsjldw"));
        salesRate = row.getDecimal(row.table.getFieldIndex("SLJFXS"), -1);
        amountRate = row.getDecimal(row.table.getFieldIndex("JEJFXS"), -1);
        bigUnitId = row.getUuid(row.table.getFieldIndex("zjjldwid"));
        bigUnitName = bigUnit;
        smallUnitId = row.getUuid(row.table.getFieldIndex("lsjldwid"));
        midUnitId = row.getUuid(row.table.getFieldIndex("zjldwid"));
        midUnitName = row.getString(row.table.getFieldIndex("zjldw"));
        midUnitRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));
        // Barcode prefers tm, then zjtm. If both are empty, the previous value (an empty string
        // after construction) is kept.
        if (!row.getString(row.table.getFieldIndex("tm")).equals("")) {
            barcode = row.getString(row.table.getFieldIndex("tm"));
        } else if (!row.getString(row.table.getFieldIndex("zjtm")).equals("")) {
            barcode = row.getString(row.table.getFieldIndex("zjtm"));
        }
        sortOrder = row.getInt(row.table.getFieldIndex("spsx"));
        pendingReview = row.getBoolean("sfpztsp");
        saleMode = row.getInt(row.table.getFieldIndex("sfxsnxgjg"));
        maxPrice = row.getDecimal(row.table.getFieldIndex("zgsj"), -1);
        minPrice = row.getDecimal(row.table.getFieldIndex("zdsj"), -1);
        spareAmount = row.getDecimal(row.table.getFieldIndex("clzdsj"), -1);
        clearAmount = row.getDecimal(row.table.getFieldIndex("clzgsj"), -1);
        deliveryType = row.getInt(row.table.getFieldIndex("dkwlx"));
        midBarcode = row.getString(row.table.getFieldIndex("zdwtm"));
        categoryId = row.getUuid(row.table.getFieldIndex("cplbid"));
        zcpId = row.getUuid(row.table.getFieldIndex("zcpid"));
        defaultSaleUnit = row.getInt(row.table.getFieldIndex("mrxsdw"));
        defaultPrintUnit = row.getInt(row.table.getFieldIndex("mrdydw"));
        discountMode = row.getInt(row.table.getFieldIndex("sfthnxgjg"));
        helpCode = row.getString(row.table.getFieldIndex("zjm"));
        // bigBarcode always takes zjtm, even when zjtm was also used as the fallback barcode
        // above.
        bigBarcode = row.getString(row.table.getFieldIndex("zjtm"));
        stockEnabled = row.getBoolean("SFFKWGLKC");
        location = row.getString(row.table.getFieldIndex("CFWZ"));
    }

    /**
     * Passes conversionRate truncated to an int, so a ratio of 12.5 is used as 12.
     */
    public final String formatQuantity(int quantity) {
        return SalesQueries.formatQuantityThreeUnits(quantity, conversionRate.intValue(), midUnitRatio, bigUnit, midUnitName, smallUnit);
    }

    public final String formatPrice(int priceAmount) {
        return SalesQueries.formatQuantityWithUnits(priceAmount, conversionRate.intValue(), midUnitRatio, bigUnit, midUnitName, smallUnit);
    }

    /**
     * parts[2] counts whole conversionRate units by integer division; for example, 25 with
     * conversionRate 12 gives 2. A conversionRate whose integer part is 0 throws
     * ArithmeticException.
     */
    public int[] splitQuantity(int totalQuantity) {
        int[] parts = new int[3];
        parts[2] = totalQuantity / conversionRate.intValue();
        if (midUnitRatio > 0) {
            // Skipped when midUnitRatio is 0 or less, so parts[1] stays 0 and the next step
            // subtracts nothing.
            parts[1] = ValueHelper.subtractScaledInt(conversionRate, parts[2], totalQuantity) / midUnitRatio;
        }
        // The first slot is what subtractScaledInt returns for the top count, minus parts[1] times
        // midUnitRatio.
        parts[0] = ValueHelper.subtractScaledInt(conversionRate, parts[2], totalQuantity) - parts[1] * midUnitRatio;
        return parts;
    }

    public String getLocation() {
        return location;
    }

    /**
     * Reports stockEnabled, so it is true by default.
     */
    public boolean isAvailable() {
        return stockEnabled;
    }
}
