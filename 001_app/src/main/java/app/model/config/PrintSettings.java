/*
 * Holds a flat set of settings as public fields, each mapped by @SerializedName to the JSON key
 * Gson reads and writes, and each given a default in its initializer. When Gson builds an instance
 * through the implicit no-argument constructor, keys absent from the JSON leave those defaults in
 * place. Serializable lets a whole instance be passed through Java serialization, and toString
 * turns it back into JSON with the same keys.
 */
package app.model.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import app.util2.GuidHelper;

import java.io.Serializable;

public class PrintSettings implements Serializable {
    @SerializedName("xsqyqm") public int offlineLoginMode = 0;
    @SerializedName("yxdyzdjxs") public int printerScale = 0;
    @SerializedName("isOffLogin") public int offLoginMode = 0;
    @SerializedName("sfclckxgdj") public int sfclMode = 0;
    @SerializedName("loginWeek") public String loginWeek = "";
    /**
     * Starts as a fresh TypedValue rather than null, so readers can use its type and value before
     * any JSON is loaded; Gson writes it as a nested object under this key.
     */
    @SerializedName("zdkhthrq") public TypedValue defaultTypeValue = new TypedValue();
    @SerializedName("IsPrintBigPrice") public boolean printBigPrice = false;
    @SerializedName("isPrintBarCode") public boolean printBarCode = false;
    /**
     * 打印机类型
     */
    @SerializedName("PrinterType") public int printerType = -1;
    /**
     * 打印机打印的字符长度
     */
    @SerializedName("PrinterLength") public int printerLength = 48;
    @SerializedName("PrintBySmallUnit") public boolean printBySmallUnit = false;
    @SerializedName("isPrintSerial") public boolean printSerial = false;
    @SerializedName("isKCGLPrintDJAndJE") public boolean printKcglDjAndJe = false;
    /**
     * 库存管理打印包括数量为0的商品
     */
    @SerializedName("isKCGLPrintIncludeZero") public boolean printKcglIncludeZero = false;
    @SerializedName("zdPrintMacAddress") public String printMacAddress = "";
    @SerializedName("HistorySaleTopShow") public boolean historySaleTopShow = true;
    /**
     * 打印汇总之后是否连带打印明细
     */
    @SerializedName("isPrintAlsoDetail") public int printAlsoDetail = 0;
    @SerializedName("cashPrintStyle") public int cashPrintStyle = 0;
    /**
     * These ids are kept as strings, each starting as the text of GuidHelper.emptyGuid(), so
     * comparing one with a UUID needs the string form or a parse back to UUID.
     */
    @SerializedName("PTDD_FHCK") public String ptddFhck = GuidHelper.emptyGuid().toString();
    @SerializedName("CLDD_FHCK") public String cldFhck = GuidHelper.emptyGuid().toString();
    @SerializedName("HHDD_FHCK") public String hhddFhck = GuidHelper.emptyGuid().toString();
    @SerializedName("SwapDD_FHCK") public String swapddFhck = GuidHelper.emptyGuid().toString();
    @SerializedName("ZCP_CKCK") public String zcpCkck = GuidHelper.emptyGuid().toString();
    @SerializedName("CLP_CKCK") public String clpCkck = GuidHelper.emptyGuid().toString();
    @SerializedName("ZCP_RKCK") public String zcpRkck = GuidHelper.emptyGuid().toString();
    @SerializedName("CLP_RKCK") public String clpRkck = GuidHelper.emptyGuid().toString();
    @SerializedName("THP_RKCK") public String thpRkck = GuidHelper.emptyGuid().toString();

    /**
     * 发货日期
     */
    @SerializedName("FHRQ") public String shipDate = "";
    /**
     * 退货单据默认销售类型
     */
    @SerializedName("thxslx") public int returnSalesType = 1201;
    /**
     * 换货单据默认销售类型
     */
    @SerializedName("hhxslx") public int exchangeSalesType = 1201;
    /**
     * 销售单据默认销售类型
     */
    @SerializedName("xsxslx") public int saleSalesType = 1201;
    /**
     * processSalesType starts at 1201, the same default as the three sales types declared above
     * it.
     */
    @SerializedName("clxslx") public int processSalesType = 1201;
    /**
     * 列表最多显示的单据数量
     */
    @SerializedName("listMaxCount") public int listMaxCount = 100;
    @SerializedName("IsPrintdfcl") public boolean printDfcl = false;
    @SerializedName("syncSystemImages") public boolean syncImages = false;
    @SerializedName("isBigPriceSales") public boolean bigPriceSales = true;
    @SerializedName("zdyhdjkc") public int customPriceLimit = -1;
    @SerializedName("NotLoadOOSYH") public boolean notLoadOutOfStock = true;
    @SerializedName("yxgyzgjxs") public int maxSupplierCount = 0;

    @Override public String toString() {
        return new Gson().toJson(this);
    }
}
