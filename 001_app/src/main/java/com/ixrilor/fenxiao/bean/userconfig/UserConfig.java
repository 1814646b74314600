/*
 * Holds a user's sales, printing and warehouse settings as one object that Gson maps to and from
 * JSON by the @SerializedName keys. Gson builds it through the implicit no-argument constructor,
 * so each field's initializer is the value kept when its key is absent. Every boolean setting goes
 * through BoolTypeAdapter, which accepts text, numbers or booleans and writes 1 or 0. Int and
 * String settings use Gson's own handling. toString emits the same JSON form, and the class can
 * also travel through Java object streams.
 */
package com.ixrilor.fenxiao.bean.userconfig;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import app.util2.GuidHelper;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The serialVersionUID is fixed, so adding or removing fields does not change it and Java
 * serialization does not reject a stream over a computed UID mismatch; because it is static, Gson
 * leaves it out of the JSON.
 */
public class UserConfig implements Serializable {
    /**
     * 序列化
     */
    private static final long serialVersionUID = -2974501603979570105L;
    /**
     * 价格是否走浮动价
     */
    @SerializedName("xsqyqm")
    private int xsqyqm = 0;
    /**
     * 是否影响最低价下浮
     */
    @SerializedName("yxdyzdjxs")
    private int yxdyzdjxs = 0;
    /**
     * 离线登陆
     */
    @SerializedName("isOffLogin")
    private int isOffLogin = 0;
    /**
     * 登陆时间3
     */
    @SerializedName("loginTime3")
    private String loginTime3 = "";
    /**
     * 登陆时间2
     */
    @SerializedName("loginTime2")
    private String loginTime2 = "";
    /**
     * 是否存在客户限购单价
     */
    @SerializedName("sfclckxgdj")
    private int sfclckxgdj = 0;

    /**
     * Like the three loginTime fields and FHRQ, it starts as the empty string rather than null.
     */
    @SerializedName("loginWeek")
    private String loginWeek = "";

    /**
     * Int settings like this one carry no BoolTypeAdapter, so Gson's own int reading applies: 1 or
     * "1" reads as 1, but a JSON true or false under this key is not converted.
     */
    @SerializedName("sfktwxyz")
    private int sfktwxyz = 0;

    @SerializedName("loginTime1")
    private String loginTime1 = "";

    /**
     * Starts as a new Zdkhthrq, so getZdkhthrq returns an object before any JSON is read; a
     * present key replaces it with the parsed object, and an explicit JSON null sets it to null.
     */
    @SerializedName("zdkhthrq")
    private Zdkhthrq zdkhthrq = new Zdkhthrq();
    //region 打印格式配置参数
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("IsPrintBigPrice")
    private boolean IsPrintBigPrice = false;
    /**
     * Through the adapter this flag can arrive as true, "true", 1 or "1"; 0, "0", "FALSE" and ""
     * all read as false.
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isPrintBarCode")
    private boolean isPrintBarCode = false;
    /**
     * Without an adapter the value must be a JSON number or numeric text; when the key is absent
     * the -1 initializer stays.
     */
    @SerializedName("PrinterType")
    private int PrinterType = -1;
    @SerializedName("PrinterLength")
    private int PrinterLength = 48;
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("PrintBySmallUnit")
    private boolean PrintBySmallUnit = false;
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isPrintSerial")
    private boolean isPrintSerial = false;//是否打印流水单号
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isPrintEnlargeFont")
    private boolean isPrintEnlargeFont = false;//是否放大内容的字号
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isKCGLPrintDJAndJE")
    private boolean isKCGLPrintDJAndJE = false;//是否打印单价和金额
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isKCGLPrintIncludeZero")   //打印是否包含零库存
    private boolean isKCGLPrintIncludeZero = false;
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isXSHZBaoHanHongChong")
    private boolean isXSHZBaoHanHongChong = false;//是否包含红冲
    /**
     * Starts empty and is stored exactly as given; this class applies no format check.
     */
    @SerializedName("zdPrintMacAddress")
    private String zdPrintMacAddress = "";//自动打印蓝牙地址
    /**
     * One of five boolean settings that start true, with rbShowHC, isBigPriceSales, notLoadOOSYH
     * and DJKCAKCSB; the other booleans start false, so an absent key leaves different flags on or
     * off.
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("HistorySaleTopShow")
    private boolean HistorySaleTopShow = true;

    /**
     * Placed above its field and named with get rather than is; it returns ThSyXsZjj, which keeps
     * its false initializer unless the "ThSyXsZjj" key is present.
     */
    public boolean getThSyXsZjj() {
        return ThSyXsZjj;
    }

    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("ThSyXsZjj")
    private boolean ThSyXsZjj = false;
    //endregion

    @SerializedName("isPrintAlsoDetail")
    private int isPrintAlsoDetail = 0;

    /**
     * 现金收款后打印凭证的格式，0:二联，1：三联
     */
    @SerializedName("cashPrintStyle")
    private int cashPrintStyle = 0;

    /**
     * All nine warehouse fields start as the text of GuidHelper.emptyGuid(), not the empty string
     * that the login-time fields use, so an unset warehouse reads as that text.
     */
    public String getCLDD_FHCK() {
        return CLDD_FHCK;
    }

    public String getCLP_CKCK() {
        return CLP_CKCK;
    }

    public String getCLP_RKCK() {
        return CLP_RKCK;
    }

    public int getCLYHXGJG() {
        return CLYHXGJG;
    }

    public int getCashPrintStyle() {
        return cashPrintStyle;
    }

    /**
     * clxslx, thxslx, hhxslx and xsxslx each start at 1201 and read as plain ints, so each keeps
     * 1201 unless its own key appears.
     */
    public int getClxslx() {
        return clxslx;
    }

    public String getFHRQ() {
        return FHRQ;
    }

    public String getHHDD_FHCK() {
        return HHDD_FHCK;
    }

    public int getHhxslx() {
        return hhxslx;
    }

    public int getIsOffLogin() {
        return isOffLogin;
    }

    public int getIsPrintAlsoDetail() {
        return isPrintAlsoDetail;
    }

    /**
     * Defaults to 100 when the key is absent; neither the setter nor Gson limits the range, so 0
     * or a negative value is returned as stored.
     */
    public int getListMaxCount() {
        return listMaxCount;
    }

    public String getLoginTime1() {
        return loginTime1;
    }

    public String getLoginTime2() {
        return loginTime2;
    }

    public String getLoginTime3() {
        return loginTime3;
    }

    public String getLoginWeek() {
        return loginWeek;
    }

    public String getPTDD_FHCK() {
        return PTDD_FHCK;
    }

    public int getPrinterLength() {
        return PrinterLength;
    }

    public int getPrinterType() {
        return PrinterType;
    }

    public int getSFKXGYH() {
        return SFKXGYH;
    }

    public int getSfclckxgdj() {
        return sfclckxgdj;
    }

    public int getSfktwxyz() {
        return sfktwxyz;
    }

    public String getSwapDD_FHCK() {
        return SwapDD_FHCK;
    }

    public String getTHP_RKCK() {
        return THP_RKCK;
    }

    public int getThxslx() {
        return thxslx;
    }

    public int getXsqyqm() {
        return xsqyqm;
    }

    public int getXsxslx() {
        return xsxslx;
    }

    public int getYxdyzdjxs() {
        return yxdyzdjxs;
    }

    public int getYxgyzgjxs() {
        return yxgyzgjxs;
    }

    public String getZCP_CKCK() {
        return ZCP_CKCK;
    }

    public String getZCP_RKCK() {
        return ZCP_RKCK;
    }

    public int getZDJDPZZS() {
        return ZDJDPZZS;
    }

    public int getZDLDPZZS() {
        return ZDLDPZZS;
    }

    public int getZDPZQXD() {
        return ZDPZQXD;
    }

    /**
     * The field is bound to the lower-case key "zdyhdjkc", and key matching is case-sensitive, so
     * JSON carrying "ZDYHDJKC" leaves it at -1; toString also writes the lower-case key.
     */
    public int getZDYHDJKC() {
        return ZDYHDJKC;
    }

    public String getZdPrintMacAddress() {
        return zdPrintMacAddress;
    }

    /**
     * Returns the held object itself, so changes made through it show up in this UserConfig and in
     * its toString output.
     */
    public Zdkhthrq getZdkhthrq() {
        return zdkhthrq;
    }

    /**
     * The field name has an is prefix that its key "autoRefreshLocation" lacks, as with the two
     * barcode-display flags; JSON must use the key, not the field name.
     */
    public boolean isAutoRefreshLocation() {
        return isAutoRefreshLocation;
    }

    public boolean isBigPriceSales() {
        return isBigPriceSales;
    }

    public boolean isDJKCAKCSB() {
        return DJKCAKCSB;
    }

    public boolean isDingdanXianshiTiaoma() {
        return isDingdanXianshiTiaoma;
    }

    public boolean isHistorySaleTopShow() {
        return HistorySaleTopShow;
    }

    public boolean isKCGLPrintDJAndJE() {
        return isKCGLPrintDJAndJE;
    }

    public boolean isKCGLPrintIncludeZero() {
        return isKCGLPrintIncludeZero;
    }

    /**
     * The key is "NotLoadOOSYH" with a capital N while the field is notLoadOOSYH; absent the key,
     * it stays true.
     */
    public boolean isNotLoadOOSYH() {
        return notLoadOOSYH;
    }

    public boolean isPrintBarCode() {
        return isPrintBarCode;
    }

    /**
     * Field and key "IsPrintBigPrice" keep a capital I, as "IsPrintdfcl" does, unlike
     * "isPrintBarCode"; sending "isPrintBigPrice" would leave this at false.
     */
    public boolean isPrintBigPrice() {
        return IsPrintBigPrice;
    }

    public boolean isPrintBySmallUnit() {
        return PrintBySmallUnit;
    }

    public boolean isPrintEnlargeFont() {
        return isPrintEnlargeFont;
    }

    public boolean isPrintSerial() {
        return isPrintSerial;
    }

    public boolean isPrintdfcl() {
        return IsPrintdfcl;
    }

    public boolean isRbShowHC() {
        return rbShowHC;
    }

    public boolean isSyncSystemImages() {
        return syncSystemImages;
    }

    public boolean isXSHZBaoHanHongChong() {
        return isXSHZBaoHanHongChong;
    }

    public boolean isXiaoshouXianshiTiaoma() {
        return isXiaoshouXianshiTiaoma;
    }

    /**
     * Like every setter in this class, it only assigns the field; nothing is checked or saved.
     */
    public void setAutoRefreshLocation(boolean autoRefreshLocation) {
        isAutoRefreshLocation = autoRefreshLocation;
    }

    public void setBigPriceSales(boolean bigPriceSales) {
        isBigPriceSales = bigPriceSales;
    }

    public void setCLDD_FHCK(String CLDD_FHCK) {
        this.CLDD_FHCK = CLDD_FHCK;
    }

    public void setCLP_CKCK(String CLP_CKCK) {
        this.CLP_CKCK = CLP_CKCK;
    }

    public void setCLP_RKCK(String CLP_RKCK) {
        this.CLP_RKCK = CLP_RKCK;
    }

    public void setCLYHXGJG(int CLYHXGJG) {
        this.CLYHXGJG = CLYHXGJG;
    }

    public void setCashPrintStyle(int cashPrintStyle) {
        this.cashPrintStyle = cashPrintStyle;
    }

    public void setClxslx(int clxslx) {
        this.clxslx = clxslx;
    }

    public void setDJKCAKCSB(boolean DJKCAKCSB) {
        this.DJKCAKCSB = DJKCAKCSB;
    }

    public void setDingdanXianshiTiaoma(boolean dingdanXianshiTiaoma) {
        isDingdanXianshiTiaoma = dingdanXianshiTiaoma;
    }

    public void setFHRQ(String FHRQ) {
        this.FHRQ = FHRQ;
    }

    public void setHHDD_FHCK(String HHDD_FHCK) {
        this.HHDD_FHCK = HHDD_FHCK;
    }

    public void setHhxslx(int hhxslx) {
        this.hhxslx = hhxslx;
    }

    public void setHistorySaleTopShow(boolean historySaleTopShow) {
        HistorySaleTopShow = historySaleTopShow;
    }

    public void setIsOffLogin(int isOffLogin) {
        this.isOffLogin = isOffLogin;
    }

    public void setIsPrintAlsoDetail(int isPrintAlsoDetail) {
        this.isPrintAlsoDetail = isPrintAlsoDetail;
    }

    /**
     * The parameter drops the is prefix, so the field can be assigned without this;
     * setKCGLPrintIncludeZero and setXSHZBaoHanHongChong follow the same pattern.
     */
    public void setKCGLPrintDJAndJE(boolean KCGLPrintDJAndJE) {
        isKCGLPrintDJAndJE = KCGLPrintDJAndJE;
    }

    public void setKCGLPrintIncludeZero(boolean KCGLPrintIncludeZero) {
        isKCGLPrintIncludeZero = KCGLPrintIncludeZero;
    }

    public void setListMaxCount(int listMaxCount) {
        this.listMaxCount = listMaxCount;
    }

    public void setLoginTime1(String loginTime1) {
        this.loginTime1 = loginTime1;
    }

    public void setLoginTime2(String loginTime2) {
        this.loginTime2 = loginTime2;
    }

    public void setLoginTime3(String loginTime3) {
        this.loginTime3 = loginTime3;
    }

    public void setLoginWeek(String loginWeek) {
        this.loginWeek = loginWeek;
    }

    public void setNotLoadOOSYH(boolean notLoadOOSYH) {
        this.notLoadOOSYH = notLoadOOSYH;
    }

    public void setPTDD_FHCK(String PTDD_FHCK) {
        this.PTDD_FHCK = PTDD_FHCK;
    }

    public void setPrintBarCode(boolean printBarCode) {
        isPrintBarCode = printBarCode;
    }

    public void setPrintBigPrice(boolean printBigPrice) {
        IsPrintBigPrice = printBigPrice;
    }

    public void setPrintBySmallUnit(boolean printBySmallUnit) {
        PrintBySmallUnit = printBySmallUnit;
    }

    public void setPrintEnlargeFont(boolean printEnlargeFont) {
        isPrintEnlargeFont = printEnlargeFont;
    }

    public void setPrintSerial(boolean printSerial) {
        isPrintSerial = printSerial;
    }

    public void setPrintdfcl(boolean printdfcl) {
        IsPrintdfcl = printdfcl;
    }

    public void setPrinterLength(int printerLength) {
        PrinterLength = printerLength;
    }

    public void setPrinterType(int printerType) {
        PrinterType = printerType;
    }

    public void setRbShowHC(boolean rbShowHC) {
        this.rbShowHC = rbShowHC;
    }

    public void setSFKXGYH(int SFKXGYH) {
        this.SFKXGYH = SFKXGYH;
    }

    public void setSfclckxgdj(int sfclckxgdj) {
        this.sfclckxgdj = sfclckxgdj;
    }

    public void setSfktwxyz(int sfktwxyz) {
        this.sfktwxyz = sfktwxyz;
    }

    public void setSwapDD_FHCK(String SwapDD_FHCK) {
        this.SwapDD_FHCK = SwapDD_FHCK;
    }

    public void setSyncSystemImages(boolean syncSystemImages) {
        this.syncSystemImages = syncSystemImages;
    }

    public void setTHP_RKCK(String THP_RKCK) {
        this.THP_RKCK = THP_RKCK;
    }

    public void setThSyXsZjj(boolean thSyXsZjj) {
        ThSyXsZjj = thSyXsZjj;
    }

    public void setThxslx(int thxslx) {
        this.thxslx = thxslx;
    }

    public void setXSHZBaoHanHongChong(boolean XSHZBaoHanHongChong) {
        isXSHZBaoHanHongChong = XSHZBaoHanHongChong;
    }

    public void setXiaoshouXianshiTiaoma(boolean xiaoshouXianshiTiaoma) {
        isXiaoshouXianshiTiaoma = xiaoshouXianshiTiaoma;
    }

    public void setXsqyqm(int xsqyqm) {
        this.xsqyqm = xsqyqm;
    }

    public void setXsxslx(int xsxslx) {
        this.xsxslx = xsxslx;
    }

    public void setYxdyzdjxs(int yxdyzdjxs) {
        this.yxdyzdjxs = yxdyzdjxs;
    }

    public void setYxgyzgjxs(int yxgyzgjxs) {
        this.yxgyzgjxs = yxgyzgjxs;
    }

    public void setZCP_CKCK(String ZCP_CKCK) {
        this.ZCP_CKCK = ZCP_CKCK;
    }

    public void setZCP_RKCK(String ZCP_RKCK) {
        this.ZCP_RKCK = ZCP_RKCK;
    }

    public void setZDJDPZZS(int ZDJDPZZS) {
        this.ZDJDPZZS = ZDJDPZZS;
    }

    public void setZDLDPZZS(int ZDLDPZZS) {
        this.ZDLDPZZS = ZDLDPZZS;
    }

    public void setZDPZQXD(int ZDPZQXD) {
        this.ZDPZQXD = ZDPZQXD;
    }

    public void setZDYHDJKC(int ZDYHDJKC) {
        this.ZDYHDJKC = ZDYHDJKC;
    }

    public void setZdPrintMacAddress(String zdPrintMacAddress) {
        this.zdPrintMacAddress = zdPrintMacAddress;
    }

    /**
     * Stores the given reference, null included; after setZdkhthrq(null), getZdkhthrq returns null
     * rather than the initial object.
     */
    public void setZdkhthrq(Zdkhthrq zdkhthrq) {
        this.zdkhthrq = zdkhthrq;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    /**
     * 普通订单发货仓库
     */
    @SerializedName("PTDD_FHCK")
    private String PTDD_FHCK = GuidHelper.emptyGuid().toString();
    /**
     * 领售出库仓库
     */
    @SerializedName("CLDD_FHCK")
    private String CLDD_FHCK = GuidHelper.emptyGuid().toString();
    /**
     * 换货订单发货仓库
     */
    @SerializedName("HHDD_FHCK")
    private String HHDD_FHCK = GuidHelper.emptyGuid().toString();
    /**
     * 订货单发货仓库
     */
    @SerializedName("SwapDD_FHCK")
    private String SwapDD_FHCK = GuidHelper.emptyGuid().toString();
    /**
     * 仓库转移出库仓库
     */
    @SerializedName("ZCP_CKCK")
    private String ZCP_CKCK = GuidHelper.emptyGuid().toString();
    /**
     * 调拨出库仓库
     */
    @SerializedName("CLP_CKCK")
    private String CLP_CKCK = GuidHelper.emptyGuid().toString();
    /**
     * 仓库转移入库仓库
     */
    @SerializedName("ZCP_RKCK")
    private String ZCP_RKCK = GuidHelper.emptyGuid().toString();
    /**
     * 调拨入库仓库
     */
    @SerializedName("CLP_RKCK")
    private String CLP_RKCK = GuidHelper.emptyGuid().toString();
    /**
     * 退货入库仓库
     */
    @SerializedName("THP_RKCK")
    private String THP_RKCK = GuidHelper.emptyGuid().toString();
    /**
     * 日结日期
     */
    @SerializedName("FHRQ")
    private String FHRQ = "";
    /**
     * 退货类型
     */
    @SerializedName("thxslx")
    private int thxslx = 1201;
    /**
     * 换货类型
     */
    @SerializedName("hhxslx")
    private int hhxslx = 1201;
    /**
     * 销售类型
     */
    @SerializedName("xsxslx")
    private int xsxslx = 1201;
    /**
     * 领料销售类型
     */
    @SerializedName("clxslx")
    private int clxslx = 1201;
    /**
     * 列表最大显示数量
     */
    @SerializedName("listMaxCount")
    private int listMaxCount = 100;

    /**
     * Defaults to true, so JSON without "rbShowHC" keeps it true, while "rbShowHC":0 or "false"
     * turns it off through BoolTypeAdapter.
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("rbShowHC")
    private boolean rbShowHC = true;

    /**
     * 打印页尾是否打印打印吊牌与否，汇总结算吊牌
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("IsPrintdfcl")
    private boolean IsPrintdfcl = false;

    /**
     * 同步系统图片
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("syncSystemImages")
    private boolean syncSystemImages = false;

    /**
     * 是否开启了大价格模式
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("isBigPriceSales")
    private boolean isBigPriceSales = true;
    /**
     * 退货是否影响最低价
     */
    @SerializedName("zdyhdjkc")
    private int ZDYHDJKC = -1;
    /**
     * 不加载下架商品
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("NotLoadOOSYH")
    private boolean notLoadOOSYH = true;
    /**
     * 是否影响最高折扣
     */
    @SerializedName("yxgyzgjxs")
    private int yxgyzgjxs = 0;
    /**
     * 单据库存按库存上报.
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("DJKCAKCSB")
    private boolean DJKCAKCSB = true;

    /**
     * 领料优惠修改价格
     */
    @SerializedName("CLYHXGJG")
    private int CLYHXGJG = 0;

    /**
     * 是否可修改优惠
     */
    @SerializedName("SFKXGYH")
    private int SFKXGYH = -1;
    /**
     * 单品折扣区间段
     */
    @SerializedName("ZDPZQXD")
    private int ZDPZQXD = 0;
    /**
     * 最低单品折扣
     */
    @SerializedName("ZDJDPZZS")
    private int ZDJDPZZS = 0;
    /**
     * 最低领料单品折扣
     */
    @SerializedName("ZDLDPZZS")
    private int ZDLDPZZS = 0;

    /**
     * 是否自动更新位置信息
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("autoRefreshLocation")
    private boolean isAutoRefreshLocation = false;

    /**
     * 是否在销售开单界面显示商品的条码号
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("xiaoshouXianshiTiaoma")
    private boolean isXiaoshouXianshiTiaoma = false;
    /**
     * 是否在订单界面显示商品的条码号
     */
    @JsonAdapter(BoolTypeAdapter.class)
    @SerializedName("dingdanXianshiTiaoma")
    private boolean isDingdanXianshiTiaoma = false;
}
