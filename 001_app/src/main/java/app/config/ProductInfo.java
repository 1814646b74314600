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
    public UUID ppid;
    public String barcode;
    public UUID bigUnitId;
    public String bigUnitName;
    public int sortOrder;
    public boolean pendingReview;
    public int saleMode;
    public int discountMode;
    public BigDecimal maxQuantity;
    public BigDecimal minQuantity;
    public BigDecimal spareAmount;
    public BigDecimal clearAmount;
    public int deliveryType;
    public String questionTitle;
    public UUID cachedPpid;
    public UUID rawProductId;
    public int defaultSaleUnit;
    public int defaultPayUnit;
    public String bigUnitLabel;
    public String smallUnitLabel;
    public boolean stockEnabled;
    public String location;
    public int bigToSmallRatio;
    public BigDecimal salesRate;
    public BigDecimal amountRate;
    public UUID productId;
    public String productName;
    public String spec;
    public String bigUnit;
    public String smallUnit;
    public BigDecimal conversionRate;
    public UUID unitId;
    public UUID brandId;
    public int deliveryType1;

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
        bigUnitName = "";
        sortOrder = 0;
        pendingReview = false;
        saleMode = 0;
        discountMode = 0;
        maxQuantity = BigDecimal.ZERO;
        minQuantity = BigDecimal.ZERO;
        spareAmount = BigDecimal.ZERO;
        clearAmount = BigDecimal.ZERO;
        deliveryType = 2201;
        questionTitle = "";
        cachedPpid = GuidHelper.emptyGuid();
        rawProductId = GuidHelper.emptyGuid();
        defaultSaleUnit = 0;
        defaultPayUnit = 0;
        bigUnitLabel = "";
        smallUnitLabel = "";
        stockEnabled = true;
        bigToSmallRatio = 0;
        location = "";
        amountRate = salesRate = BigDecimal.ZERO;
    }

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
        bigUnitName = "";
        sortOrder = 0;
        pendingReview = false;
        saleMode = 0;
        discountMode = 0;
        maxQuantity = BigDecimal.ZERO;
        minQuantity = BigDecimal.ZERO;
        spareAmount = BigDecimal.ZERO;
        clearAmount = BigDecimal.ZERO;
        deliveryType = 2201;
        questionTitle = "";
        cachedPpid = GuidHelper.emptyGuid();
        rawProductId = GuidHelper.emptyGuid();
        defaultSaleUnit = 0;
        defaultPayUnit = 0;
        bigUnitLabel = "";
        smallUnitLabel = "";
        stockEnabled = true;
        location = "";
        bigToSmallRatio = 0;
        amountRate = salesRate = BigDecimal.ZERO;
        Table table = SalesQueries.getProductDetail(arg1);
        if (table.getRowCount() > 0) {
            loadFromRow(table.getRow(0));
        }
    }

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

    public final UUID getPpid() {
        if (ppid == null || ppid.equals(GuidHelper.emptyGuid())) {
            String sql = "select ppid from xs_ppcpdy\n"
                    + "where cpid = ?\n"
                    + "and sfzf = '0'\n"
                    + "limit 0,1";
            ppid = DbUtils.queryUuid(sql, new String[]{productId.toString()});
        }
        return ppid;
    }

    public UUID getDisplayId() {
        if (deliveryType == 2202 && !stockEnabled) {
            return rawProductId;
        }
        if (deliveryType == 2203 && !stockEnabled) {
            return rawProductId;
        }
        return productId;
    }

    public final PriceInfo resolvePrice(Customer customer) {
        HashMap<String, Object> priceFields = SalesQueries.getPriceInfo(customer.id, productId, GuidHelper.emptyGuid());
        PriceInfo result = new PriceInfo();
        result.priceType = ConvertUtils.toInt(priceFields.get("jgjb"));
        BigDecimal dbPrice = ConvertUtils.toBigDecimalOrZero(priceFields.get("price"));
        result.priceValue = dbPrice;
        if (dbPrice.compareTo(BigDecimal.ZERO) != 0) {
            return result;
        }
        BigDecimal brandPrice = BigDecimal.ZERO;
        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
            Table brandTable = SalesQueries.findBrandProducts(productId, customer.id);
            if (brandTable != null && brandTable.getRowCount() > 0) {
                Row row = brandTable.getRow(0);
                brandPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
            }
        }
        if (brandPrice.compareTo(BigDecimal.ZERO) != 0) {
            result.priceValue = brandPrice;
            result.priceType = 3;
        } else {
            result.priceValue = BigDecimal.ZERO;
            result.priceType = 1;
        }
        return result;
    }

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
        bigUnitId = row.getUuid(row.table.getFieldIndex("zjldwid"));
        bigUnitName = row.getString(row.table.getFieldIndex("zjldw"));
        bigToSmallRatio = row.getInt(row.table.getFieldIndex("zjhsbl"));
        if (!row.getString(row.table.getFieldIndex("tm")).equals("")) {
            barcode = row.getString(row.table.getFieldIndex("tm"));
        } else if (!row.getString(row.table.getFieldIndex("zjtm")).equals("")) {
            barcode = row.getString(row.table.getFieldIndex("zjtm"));
        }
        sortOrder = row.getInt(row.table.getFieldIndex("spsx"));
        pendingReview = row.getBoolean("sfpztsp");
        saleMode = row.getInt(row.table.getFieldIndex("sfxsnxgjg"));
        minQuantity = row.getDecimal(row.table.getFieldIndex("zgsj"), -1);
        maxQuantity = row.getDecimal(row.table.getFieldIndex("zdsj"), -1);
        spareAmount = row.getDecimal(row.table.getFieldIndex("clzdsj"), -1);
        clearAmount = row.getDecimal(row.table.getFieldIndex("clzgsj"), -1);
        deliveryType = row.getInt(row.table.getFieldIndex("dkwlx"));
        questionTitle = row.getString(row.table.getFieldIndex("zdwtm"));
        cachedPpid = row.getUuid(row.table.getFieldIndex("cplbid"));
        rawProductId = row.getUuid(row.table.getFieldIndex("zcpid"));
        defaultSaleUnit = row.getInt(row.table.getFieldIndex("mrxsdw"));
        defaultPayUnit = row.getInt(row.table.getFieldIndex("mrdydw"));
        discountMode = row.getInt(row.table.getFieldIndex("sfthnxgjg"));
        bigUnitLabel = row.getString(row.table.getFieldIndex("zjm"));
        smallUnitLabel = row.getString(row.table.getFieldIndex("zjtm"));
        stockEnabled = row.getBoolean("SFFKWGLKC");
        location = row.getString(row.table.getFieldIndex("CFWZ"));
    }

    public final String formatQuantity(int quantity) {
        return SalesQueries.formatQuantityThreeUnits(quantity, conversionRate.intValue(), bigToSmallRatio, bigUnit, bigUnitName, smallUnit);
    }

    public final String formatPrice(int priceAmount) {
        return SalesQueries.formatQuantityWithUnits(priceAmount, conversionRate.intValue(), bigToSmallRatio, bigUnit, bigUnitName, smallUnit);
    }

    public int[] splitQuantity(int totalQuantity) {
        int[] parts = new int[3];
        parts[2] = totalQuantity / conversionRate.intValue();
        if (bigToSmallRatio > 0) {
            parts[1] = ValueHelper.subtractScaledInt(conversionRate, parts[2], totalQuantity) / bigToSmallRatio;
        }
        parts[0] = ValueHelper.subtractScaledInt(conversionRate, parts[2], totalQuantity) - parts[1] * bigToSmallRatio;
        return parts;
    }

    public String getLocation() {
        return location;
    }

    public boolean isAvailable() {
        return stockEnabled;
    }
}
