/*
 * Holds the app's process-wide settings in public static fields and moves them between three
 * stores: a one-row sysConfig database table (readConfigNode and writeConfigNode), the profile
 * returned by UserSession.getUserProfile, and shared preferences. Many getters are lazy: they
 * return the cached field and go to a store only while the field still holds its empty value ("",
 * the empty GUID, -1, 0 or a cleared loaded flag), and the matching setters write the store and
 * the field together. loadSettingsFromXml copies values out of PrivateConfig.xml into sysConfig.
 * The class also derives server names, IPs and attachment paths from the server address, steps
 * through customerList for next and previous customer, and keeps open screens that it releases
 * through stateHolder.
 */
package app.config;

import com.bumptech.glide.BitmapRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.ImageView;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.FileUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.util.Logger2;
import app.util.bind.ValueHelper;
import app.net.Settings2;
import app.sales.ArrivalStore;
import app.model.BillTypeNames;
import app.model.config.PrintSettings;
import app.sales.query.SalesQueries;
import app.customer.ui.HomeFragment2;
import app.checkout.en.SalesCartFragment;
import app.refund2.SalesOrderFragment;
import app.order.calculate.ProductSelectionFragment;
import app.receipt.ui.ReceiptFragment;
import app.sales.order.DeliveryOrderFragment;
import app.inventory.stocktake.StocktakeFragment;
import app.stocktake.StockCountFragment;
import app.cargo.ui.BaseWarehouseFragment;
import app.refund.OrderEditFragment;
import app.main.MainActivity;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.location.LocationInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AppConfig
{
    /**
     * Cached server address. Empty means not read yet, and getServerAddress then loads it from the
     * ServerAddress node in lower case.
     */
    public static String serverAddress = "";
    public static boolean configLoaded;
    public static boolean configSaved;
    public static String serverHost;
    public static ArrivalStore arrivalStore;
    public static HomeFragment2 jeHandler;
    public static UUID uuidAlpha;
    /**
     * The chained assignment stores one converted UUID in both uuidBeta and uuidAlpha, so the two
     * always start equal.
     */
    public static UUID uuidBeta = uuidAlpha =
            ConvertUtils.toUuid("11111111-1111-1111-1111-111111111111");
    public static UUID uuidGamma;
    /**
     * Same pattern as above: uuidDelta and uuidGamma receive one shared value.
     */
    public static UUID uuidDelta = uuidGamma =
            ConvertUtils.toUuid("22222222-2222-2222-2222-222222222222");
    public static UUID uuidEpsilon = ConvertUtils.toUuid
            ("33333333-3333-3333-3333-333333333333");
    public static UUID uuidZeta =
            ConvertUtils.toUuid("44444444-4444-4444-4444-444444444444");
    public static UUID uuidEta =
            ConvertUtils.toUuid("55555555-5555-5555-5555-555555555555");
    /**
     * Static fields initialise in textual order, so uuidEpsilon already holds its converted value
     * here and uuidTheta starts equal to it.
     */
    public static UUID uuidTheta = uuidEpsilon;
    public static UUID uuidIota =
            ConvertUtils.toUuid("10000000-0000-0000-0000-000000000001");
    public static UUID uuidKappa =
            ConvertUtils.toUuid("10000000-0000-0000-0000-000000000002");
    public static UUID uuidLambda =
            ConvertUtils.toUuid("10000000-0000-0000-0000-000000000003");
    public static UUID uuidMu =
            ConvertUtils.toUuid("10000000-0000-0000-0000-000000000004");
    /**
     * Default day count, the same value getVisitDays passes as its node default.
     */
    public static int visitDays = 15;
    /**
     * Zero means not read yet. getShakeSensitivity also rereads while the value is below 1000.
     */
    public static int shakeSensitivity = 0;
    public static UUID uuidNu =
            ConvertUtils.toUuid("AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA");
    public static UUID uuidXi =
            ConvertUtils.toUuid("AAAAAAAA-BBBB-BBBB-BBBB-BBBBBBBBBBBB");
    public static UUID uuidOmicron =
            ConvertUtils.toUuid("AAAAAAAA-BBBB-BBBB-BBBB-BBBBBBBBBBBC");
    public static UUID uuidPi =
            ConvertUtils.toUuid("68BE9679-C074-7841-8F8D-A9AA00BDBD4E");
    public static UUID uuidRho =
            ConvertUtils.toUuid("E1E08DEE-409A-21FA-85EF-A9AA00BDC9CB");
    public static UUID uuidSigma =
            ConvertUtils.toUuid("AAAAAAAA-CCCC-CCCC-CCCC-CCCCCCCCCCCC");
    public static UUID uuidTau =
            ConvertUtils.toUuid("AAAAAAAA-DDDD-DDDD-DDDD-DDDDDDDDDDDD");
    static {
        ConvertUtils.toGuid("AAAAAAAA-FFFF-FFFF-FFFF-FFFFFFFFFFFF");
    }
    public static UUID uuidUpsilon =
            ConvertUtils.toUuid("AAAAAAAA-EEEE-EEEE-EEEE-EEEEEEEEEEEE");
    public static UUID uuidPhi =
            ConvertUtils.toUuid("DDDDDDDD-AAAA-DDDD-DDDD-DDDDDDDDDDDD");
    public static UUID uuidChi =
            ConvertUtils.toUuid("BBBBBBBB-BBBB-BBBB-BBBB-BBBBBBBBBBBB");
    /**
     * Built from the same text as uuidXi, so the two compare equal.
     */
    public static UUID uuidPsi =
            ConvertUtils.toUuid("AAAAAAAA-BBBB-BBBB-BBBB-BBBBBBBBBBBB");
    public static UUID uuidOmega =
            ConvertUtils.toUuid("10000000-0000-0000-0000-100000000001");
    public static UUID uuidAlt =
            ConvertUtils.toUuid("10000000-0000-0000-0000-100000000002");
    public static UUID uuidAltTwo =
            ConvertUtils.toUuid("6021E93D-FAFB-4636-851C-5E1A0348808D");
    static {
        CurrentApplication.getInstance();
    }
    /**
     * Root folder for the app's files: storage root plus package name plus a trailing separator.
     * The paths below just append a file name to it. They are computed once at class load, so a
     * later change to baseDir does not reach them.
     */
    public static String baseDir =
            FileUtils.storageRoot + AppUtils.packageName
                    + File.separator;
    public static String configPath = baseDir + "Config.xml";
    public static String privateConfigPath = baseDir + "PrivateConfig.xml";
    public static String stampImagePath = baseDir + "Gongzhang.jpg";
    public static final String ptStampImagePath = baseDir + "PTGongzhang.jpg";
    public static String userAgreementUrl = "http://fenxiao.vendor.example/app/android/fx_fwxy.htm";
    public static String privacyPolicyUrl = "http://fenxiao.vendor.example/app/android/fx_private_policy.htm";
    public static String serverAddressIp = "";
    public static String lastLogin = "";
    public static String printerMac = "";
    /**
     * The empty GUID means no customer has been chosen. getCustomerId then tries the CustomerId
     * node, and isDefaultCustomer treats the empty GUID as the default customer.
     */
    public static UUID customerId = GuidHelper.emptyGuid();
    static {
        GuidHelper.emptyGuid();
    }
    public static String customerName = "";
    public static String customerPhone = "";
    /**
     * Stays null until loadSettingsFromXml sets it from PrivateConfig.xml.
     */
    public static Integer companyId = null;
    public static String lastUpdate = "";
    public static UUID routeId = GuidHelper.emptyGuid();
    public static String ticketHeader = "";
    public static String ticketFooter = "";
    public static String printNum = "";
    public static String ddPrintNum = "";
    /**
     * Three-state cache for isHuangYi: -1 not read yet, 1 true, 0 false.
     */
    public static int huangYiFlag = -1;
    public static String photoFolder = "";
    public static int pageMode = 1;
    public static String barCode = "";
    /**
     * Starts at 9006. fetchServerPort replaces it only when the server reports a positive port,
     * and mirrors it into the ServerPort node.
     */
    public static int printerPort = 9006;
    /**
     * Initial value only. getPrinterType overwrites it and falls back to T9, not to this value.
     */
    public static PrintMode printerType = PrintMode.BanMa;
    public static DeviceType deviceType = DeviceType.AndroidPhone;
    static {
        FillMode.getCodeMap().get(-1);
    }
    /**
     * Same text as the default getDzcbs passes to readConfigNode.
     */
    public static String dzcbs = "55";
    /**
     * The only final UUID in this group, and it is parsed with UUID.fromString rather than
     * ConvertUtils.toUuid.
     */
    public static final UUID uuidFixed =
            UUID.fromString("0f14e28f-0194-4ea2-8a17-a3e700ddd8f1");
    public static UUID uuidKeyOne = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAAAAAAAAAAA");
    public static UUID uuidKeyTwo = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF0");
    public static UUID uuidKeyThree = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF1");
    public static UUID uuidKeyFour = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF2");
    public static UUID uuidKeyFive = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF3");
    public static UUID uuidKeySix = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF4");
    public static UUID uuidKeySeven = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF5");
    /**
     * Differs from its siblings in the fourth group and shares its last group with uuidKeyFive, so
     * the two are distinct values.
     */
    public static UUID uuidKeyEight = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FEFF-AAFAFAFAFAF3");
    public static UUID uuidKeyNine = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF6");
    public static UUID uuidKeyTen = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFAF7");
    public static UUID uuidKeyEleven = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFBF6");
    public static UUID uuidKeyTwelve = ConvertUtils.toUuid("AAAAAAAA-FFFF"
            + "-CCCC-FFFF-AAFAFAFAFCF6");
    static {
        GuidHelper.emptyGuid();
    }
    public static LocationInfo cachedSettingsA = null;
    public static LocationInfo cachedSettingsB = null;
    public static UUID uuidSession = GuidHelper.emptyGuid();
    /**
     * Must be set before any record setter or setJeHandler receives null, because those call
     * release on it.
     */
    public static MainActivity stateHolder = null;
    /**
     * Taken only around the write-back in writeXmlAttribute, so two writers do not write the file
     * at once. readXmlAttribute does not take it.
     */
    public static Object xmlLock = new Object();
    /**
     * Set once fetchServerPort gets a reply, so later calls return the cached port without asking
     * again. A timeout or error leaves it false, so the next call retries.
     */
    public static boolean settingsFlagLoaded = false;
    public static PaymentProvider cachedCustomer = null;
    public static PaymentRequest cachedProduct = null;
    public static String customerFolder = "";
    /**
     * Set by setCustomerFolder together with customerFolder. It has no loaded flag.
     */
    public static UUID customerUuidCache = GuidHelper.emptyGuid();
    /**
     * Each UUID cache below pairs with a loaded flag. The getter converts the matching profile
     * field while the flag is false, and only the setter sets the flag, so before a set each
     * getter call converts the profile field again.
     */
    public static UUID storeUuidCache = GuidHelper.emptyGuid();
    public static boolean storeUuidLoaded = false;
    public static UUID companyUuidCache = GuidHelper.emptyGuid();
    public static boolean companyUuidLoaded = false;
    public static UUID exchangeUuidCache = GuidHelper.emptyGuid();
    public static boolean exchangeUuidLoaded = false;
    public static UUID discountUuidCache = GuidHelper.emptyGuid();
    public static boolean discountUuidLoaded = false;
    public static UUID settingsUuidCache = GuidHelper.emptyGuid();
    public static boolean settingsUuidLoaded = false;
    public static UUID routeGroupUuidCache = GuidHelper.emptyGuid();
    public static boolean routeGroupUuidLoaded = false;
    public static UUID regionUuidCache = GuidHelper.emptyGuid();
    public static boolean regionUuidLoaded = false;
    public static UUID categoryUuidCache = GuidHelper.emptyGuid();
    public static boolean categoryUuidLoaded = false;
    public static UUID categoryIdCache = GuidHelper.emptyGuid();
    public static boolean categoryIdLoaded = false;
    /**
     * Text of a day offset copied from the profile's shipDate. getDeviceCode turns it into a date.
     */
    public static String deviceCode = "";
    public static boolean deviceCodeLoaded = false;
    /**
     * -1 until setVisitCategory, which also stores the value under the preference key
     * visit_default_category.
     */
    public static int visitCategory = -1;
    public static UUID uuidCache = null;
    /**
     * List that getNextCustomer and getPrevCustomer step through, positioned by currentCustomer.
     */
    public static Table customerList = null;
    public static Row currentCustomer = null;
    /**
     * Open screens are kept here so other code can reach them. Each has a setter that releases the
     * old instance through stateHolder when it is given null.
     */
    public static SalesCartFragment stockRecord = null;
    public static SalesOrderFragment pricingRecord = null;
    public static ProductSelectionFragment orderRecord = null;
    public static DeliveryOrderFragment paymentRecord = null;
    public static ReceiptFragment accountRecord = null;
    public static StocktakeFragment visitRecord = null;
    public static StockCountFragment routeRecord = null;
    public static BaseWarehouseFragment reportRecord = null;
    public static OrderEditFragment inventoryRecord = null;
    public static boolean initFlag = true;
    public static String pendingRecord = null;
    /** True while a sync holds the server connection; the sync manager waits for it to clear. */
    public static boolean portFetched = false;
    /** Customer category last chosen in the customer list. */
    public static UUID customerCategoryId = GuidHelper.emptyGuid();
    /** Text of a suggestion not yet sent. */
    public static String suggestionDraft = "";
    /** Set while the user switches accounts. */
    public static boolean userSwitching = false;
    /**
     * Both arrays hold seven entries, so an index that is valid in one is valid in the other.
     */
    public static final int[] statusCodes = {303, 317, 309, 312, 304, 308, 310};
    public static final String[] statusLabels = {"销售", "处理", "还货", "换货", "退货", "要货", "退货申请"};
    public static String lastPhotoPath = "";
    public static String lastAttachmentPath = "";
    /**
     * Each of these three reads one profile flag whose name differs from the method name
     * (printBySmallUnit, printDfcl, printSerial). Trace them by the field, not by the method name.
     */
    public static boolean isSmallUnitQuantity() { return UserSession.getUserProfile().printBySmallUnit; }
    public static boolean isPrintDfclEnabled() { return UserSession.getUserProfile().printDfcl; }
    public static boolean isAutoSave() { return UserSession.getUserProfile().printSerial; }
    /**
     * Reads column KHJFXS of the XS_KHDA row whose ID is the current customer. The id comes from
     * getCustomerId, so this follows its lazy load from the CustomerId node.
     */
    public static BigDecimal getCustomerDiscount()
    {
        String sql = "SELECT KHJFXS FROM XS_KHDA WHERE ID = ? ";
        return DbUtils.queryDecimal(sql, new String[]{getCustomerId().toString()});
    }
    /**
     * Lookup order: cached field, then the LastLogin node, then shared preferences. A preferences
     * value is cached even when empty, and an empty cache makes the next call look again.
     */
    public static String getLastLogin() {
        if(lastLogin.equals("") ) {
            String login = readConfigNode("LastLogin", "");
            if(login != null && !login.equals("")) {
                lastLogin = login;
            } else {
                lastLogin = CurrentApplication.getAppComponent().getSharedPreferences().getString("LastLogin", "");
            }
        }
        return lastLogin;
    }
    /**
     * Writes both the sysConfig node and the preference, so either fallback in getLastLogin finds
     * the value.
     */
    public static void setLastLogin(String login) { writeConfigNode("LastLogin", login); CurrentApplication.getAppComponent().getSharedPreferences().edit().putString("LastLogin", login).apply(); lastLogin = login; }
    public static int getRowLimit() { return UserSession.getUserProfile().listMaxCount; }
    /**
     * Text that does not parse as an int becomes 100: "abc" gives 100, "50" gives 50. When there
     * is no profile, nothing is saved.
     */
    public static void setRowLimit(String value) { int rowLimit = 100; try { rowLimit = Integer.parseInt(value); } catch(Exception e) { }
    PrintSettings settings = UserSession.getUserProfile();
    if(settings != null) {
    settings.listMaxCount = rowLimit;
    UserSession.saveUserProfile(settings);
}
}
    /**
     * Converts the profile's ptddFhck. storeUuidLoaded becomes true only in setStoreId.
     */
    public static UUID getStoreId() {
        if(!storeUuidLoaded) {
            storeUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().ptddFhck);
        }
        return storeUuidCache;
    }
    /** Local copies of attachments sit under baseDir, at the server's relative FileAddress. */
    public static String getLocalRootPath() {
        return baseDir;
    }
    public static String getAttachmentDir() {
        // Takes the label before the first dot of the server address, or the whole address when
        // it has no dot.
        int dotPos = getServerAddress().indexOf(".");
        String compId = dotPos >= 0 ? getServerAddress().substring(0, dotPos) : getServerAddress();
        // For server address "abc.host.com" this gives baseDir + "Attachment/abc/". A leading dot
        // (dotPos 0) gives an empty label here, whereas the path builders further down test pos0 >
        // 0 and keep the whole address in that case.
        return baseDir + "Attachment/" + compId + "/";
    }
    /**
     * Precedence: the profile's printerType when it is not -1, then the Printer node parsed as an
     * int, then T9. Any exception, such as a missing profile or a non-numeric node, also yields
     * T9. The printerType field is updated on each path.
     */
    public static PrintMode getPrinterType() {
        try {
            PrintSettings settings = UserSession.getUserProfile();
            if(settings.printerType != -1) {
                return printerType = PrintMode.fromCode(settings.printerType);
            }
            String printer = readConfigNode("Printer", "");
            if(printer != null && !printer.equals("")) {
                printerType = PrintMode.fromCode(Integer.parseInt(printer));
            } else {
                printerType = PrintMode.T9;
            }
        } catch(Exception e) {
            printerType = PrintMode.T9;
        }
        return printerType;
    }
    /**
     * A non-empty profile MAC is returned without being cached, so while printerMac is empty every
     * call rereads the profile. Only a MAC taken from the PrinterMac node is cached.
     */
    public static String getPrinterMac() {
        if(printerMac.equals("") ) {
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null && !printSettings.printMacAddress.isEmpty()) {
                return printSettings.printMacAddress;
            }
            String mac = readConfigNode("PrinterMac", "");
            if(mac != null && !mac.equals("")) {
                printerMac = mac;
            }
        }
        return printerMac;
    }
    /**
     * Base64-encodes the UTF-8 text of the session user id, then swaps '+' for '-', '/' for '_'
     * and '=' for '@' so the token can travel in a query string. A 36-character UUID text is 36
     * bytes, which encodes to 48 characters with no padding.
     */
    public static String buildWebsiteUrl() {
        String domain = getServerDomain();
        UUID uuid = UserSession.userId;
        String encodedUuid = uuid.toString();
        encodedUuid =
                Base64.encodeToString(encodedUuid.getBytes(Charset.forName("utf-8")), Base64.NO_WRAP);
        encodedUuid = encodedUuid.replace('+', '-');
        encodedUuid = encodedUuid.replace('/', '_');
        encodedUuid = encodedUuid.replace('=', '@');
        encodedUuid = encodedUuid.replace(' ', '。');
        // The website parameter is getServerDomain's result: the server address with scheme and
        // known host suffixes removed.
        String url =
                String.format("http://guanjia.vendor.example/?website=%s&yhstr=%s", domain, encodedUuid);
        return url;
    }
    /**
     * Shows 无 both when there is no current customer and when the current one is last in the list.
     * In those cases getNextCustomer returns currentCustomer itself (or null), and the reference
     * comparison catches that.
     */
    public static String getNextCustomerLabel() {
        if(getNextCustomer() != null && getNextCustomer() != currentCustomer) {
            Row next = getNextCustomer();
            return String.format("下一家\n%s", next.getString(next.table.getFieldIndex("KHMC")));
        }
        return "下一家\n无";
    }
    /**
     * Mirror of getNextCustomerLabel. The first row gets 无 because getPrevCustomer then returns
     * currentCustomer.
     */
    public static String getPrevCustomerLabel() {
        if(getPrevCustomer() != null && getPrevCustomer() != currentCustomer) {
            Row prev = getPrevCustomer();
            return String.format("上一家\n%s", prev.getString(prev.table.getFieldIndex("KHMC")));
        }
        return "上一家\n无";
    }
    /**
     * Also copies the address into serverHost on each call; getServerUrlPart and getServerDomain
     * read that field. An empty result is not cached, so the node is read again next time.
     */
    public static String getServerAddress() {
        if(serverAddress.equals("")) {
            serverAddress = readServerAddress();
        }
        serverHost = serverAddress;
        return serverAddress;
    }
    /**
     * Migrates PrivateConfig.xml into sysConfig: server address (after getServerHostName's domain
     * rewrite), last login, printer MAC, company id, update time, device type and printer type.
     * Each value gets a default when its attribute is missing. readXmlAttribute returns null when
     * the file cannot be read and "" when a node is missing, so both cases are checked.
     */
    public static void loadSettingsFromXml() {
        String addr = getServerHostName();
        writeConfigNode("serveraddress", addr);
        String login = readXmlAttribute(privateConfigPath, "Application/Config/LastLogin", "Name");
        if(login == null) {
            login = "";
        }
        setLastLogin(login);
        String mac = readXmlAttribute(privateConfigPath,
                "Application/Config/PrinterMac", "MacAddress");
        if(mac == null) {
            mac = "";
        }
        // A MAC is kept only when it contains ':'. "00:11:22:33:44:55" is saved, while "" or
        // "001122334455" leaves the stored MAC as it was.
        if(mac.indexOf(':') >= 0) {
            setPrinterMac(mac);
        }
        String compId = readXmlAttribute(privateConfigPath,
                "Application/Config/CompanyID", "ID");
        // A missing company id becomes "-1", the same as the companyid column default set by
        // writeConfigNode.
        if(compId == null) {
            compId = "-1";
        }
        int compIdValue = NumberUtils.toInt(compId);
        writeConfigNode("CompanyID", new Integer(compIdValue).toString());
        companyId = compIdValue;
        String update = readXmlAttribute(privateConfigPath,
                "Application/Config/Update", "Gxsj");
        // Missing or empty update time becomes "1900-01-01", the same default the gxsj column and
        // getLastUpdate use.
        if(update == null || update.equals("")) {
            update = "1900-01-01";
        }
        writeConfigNode("Gxsj", update);
        lastUpdate = update;
        String deviceTypeStr = readXmlAttribute
                (privateConfigPath, "Application/Config/Device", "Type");
        if(deviceTypeStr == null || deviceTypeStr.equals("")) {
            deviceTypeStr = "1";
        }
        // parseInt is not guarded here. A non-numeric Type throws out of this method, and the
        // printer-type step below does not run.
        int deviceTypeCode = Integer.parseInt(deviceTypeStr);
        DeviceType deviceType = DeviceType.fromCode(deviceTypeCode);
        writeConfigNode("DeviceType", String.valueOf(deviceType.code));
        AppConfig.deviceType = deviceType;
        String printerIdStr = readXmlAttribute
                (privateConfigPath, "Application/Config/Printer", "Value");
        if(printerIdStr == null || printerIdStr.equals("")) {
            printerIdStr = PrintMode.T9.code + "";
        }
        int printerId = Integer.parseInt(printerIdStr);
        // Option 0 is stored as the profile's printerLength.
        setPrinterType(PrintMode.fromCode(printerId), 0);
    }
    /**
     * Asks the server for its connection port at most once per successful reply. The query runs on
     * the shared thread pool while this thread waits up to 4 seconds. On code 0, a positive remark
     * becomes printerPort, and other codes are logged. The current printerPort is returned in
     * every case, including errors.
     */
    public static int fetchServerPort() {
        try {
            if(!settingsFlagLoaded) {
                Callable<Settings2> task = new Callable<Settings2>() {
                    @Override
                    public Settings2 call() throws Exception {
                        Settings2 setting = ValueHelper.createQuery("api_DataDownload_queryNewCW",
                                DesUtils.encrypt("", DesUtils.KEY));
                        return setting;
                    }
                };
                Future<Settings2> future0 = CurrentApplication.threadPool.submit(task);
                try {
                    // On timeout, get throws TimeoutException, which the catch below logs. The
                    // task is not cancelled and may still finish in the pool.
                    Settings2 result = future0.get(4, TimeUnit.SECONDS);
                    if(result.code == 0) {
                        int port = ConvertUtils.toInt(result.remark);
                        if(port > 0) {
                            printerPort = port;
                        }
                    } else {
                        SalesQueries.writeLog("获取服务端连接端口返回错误信息", result.name);
                    }
                    // The ServerPort node is rewritten only when its text differs from the port,
                    // for example stored "9006" and port 9006 causes no write.
                    String portStr = readConfigNode("ServerPort", "");
                    if(!("" + printerPort).equals(portStr)) {
                        writeConfigNode("ServerPort", "" + printerPort);
                    }
                    settingsFlagLoaded = true;
                } catch(Exception e) {
                    SalesQueries.writeLog("获取服务端连接出现异常", e.getMessage());
                }
            }
        } catch(Exception e) {
        }
        return printerPort;
    }
    /**
     * The preference key isPrintDJJE, once present, overrides the profile flag printKcglDjAndJe.
     * setPrintAmount updates that key only if it already exists, so the profile stays the source
     * until something else creates the key.
     */
    public static boolean isPrintAmount() {
        if(PrefsUtils.hasKey("isPrintDJJE")) {
            return PrefsUtils.getBoolean2("isPrintDJJE", false);
        } else {
            return UserSession.getUserProfile().printKcglDjAndJe;
        }
    }
    public static UUID getDiscountId() {
        if(!discountUuidLoaded) {
            discountUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().zcpCkck);
        }
        return discountUuidCache;
    }
    public static UUID getCategoryId() {
        if(!categoryIdLoaded) {
            categoryIdCache = ConvertUtils.toUuid(UserSession.getUserProfile().thpRkck);
        }
        return categoryIdCache;
    }
    /**
     * Clears the chosen customer in both the sysConfig nodes and the cached fields and resets
     * uuidSession. It also drops the arrival store from memory and preferences through
     * saveArrival(null).
     */
    public static void resetCustomer() {
        setCustomerId(GuidHelper.emptyGuid());
        writeConfigNode("CustomerName", "");
        customerName = "";
        new BigDecimal("0.00");
        writeConfigNode("CustomerBarCode", "");
        if(GuidHelper.emptyGuid() == null) {
            GuidHelper.emptyGuid();
        }
        writeConfigNode("CustomerPhone", "");
        customerPhone = "";
        uuidSession = GuidHelper.emptyGuid();
        saveArrival((ArrivalStore)null);
    }
    public static int getPageCount() {
        return UserSession.getUserProfile().returnSalesType;
    }
    /**
     * A non-empty node that is not a valid UUID makes UUID.fromString throw
     * IllegalArgumentException, which is not caught here.
     */
    public static UUID getCustomerId() {
        if(customerId.compareTo(GuidHelper.emptyGuid()) == 0) {
            String id = readConfigNode("CustomerId", "");
            if(id != null && !id.equals("")) {
                customerId = UUID.fromString(id);
            }
        }
        return customerId;
    }
    /**
     * Lazy read of the CustomerName node. After resetCustomer the node is "", which readConfigNode
     * reports as the default "", so the name stays empty.
     */
    public static String getCustomerName() {
        if(customerName.equals("")) {
            String name = readConfigNode("CustomerName", "");
            if(name != null && !name.equals("")) {
                customerName = name;
            }
        }
        return customerName;
    }
    public static String getCustomerPhone() {
        if(customerPhone.equals("")) {
            String phone = readConfigNode("CustomerPhone", "");
            if(phone != null && !phone.equals("")) {
                customerPhone = phone;
            }
        }
        return customerPhone;
    }
    /**
     * Default "0" applies both as the readConfigNode default and when the node yields null or "".
     * After the first call printNum is never empty.
     */
    public static String getPrintNum() {
        if(printNum.equals("")) {
            String num = readConfigNode("PrintNum", "0");
            if(num != null && !num.equals("")) {
                printNum = num;
            } else {
                printNum = "0";
            }
        }
        return printNum;
    }
    /**
     * readConfigNode returns "1900-01-01" for a missing or empty node, so that date is what gets
     * cached in that case.
     */
    public static String getLastUpdate() {
        if(lastUpdate.equals("")) {
            String update = readConfigNode("Gxsj", "1900-01-01");
            if(update != null && !update.equals("")) {
                lastUpdate = update;
            }
        }
        return lastUpdate;
    }
    /**
     * Same shape as getPrintNum, using the DDPrintNum node.
     */
    public static String getDdPrintNum() {
        if(ddPrintNum.equals("")) {
            String num = readConfigNode("DDPrintNum", "0");
            if(num != null && !num.equals("")) {
                ddPrintNum = num;
            } else {
                ddPrintNum = "0";
            }
        }
        return ddPrintNum;
    }
    /**
     * Rereads the DZCBS node on each call. An empty node keeps the previous value, which starts at
     * "55".
     */
    public static String getDzcbs() {
        try {
            String num = readConfigNode("DZCBS", "55");
            if(num != null && !num.equals("")) {
                dzcbs = num;
            }
        } catch(Exception e) {
        }
        return dzcbs;
    }
    public static final String getBlankText() {
        return d.t.JsonUtil.serviceUrl("");
    }
    /**
     * Rereads on each call. A non-numeric node throws into the catch, and the previous deviceType
     * is returned.
     */
    public static DeviceType getDeviceType() {
        try {
            String num = readConfigNode("DeviceType", "1");
            if(num != null && !num.equals("")) {
                deviceType = DeviceType.fromCode(Integer.parseInt(num));
            }
        } catch(Exception e) {
        }
        return deviceType;
    }
    public static String getHttpsPrefix() {
        return "https://";
    }
    /**
     * Defaults to true: a missing node gives "true", and an empty value or an exception gives 1.
     * Boolean.parseBoolean accepts only "true" in any case, so "yes" caches 0.
     */
    public static boolean isHuangYi() {
        if(huangYiFlag != -1) {
            return huangYiFlag == 1 ? true : false;
        }
        try {
            String num = readConfigNode("HuangYiHuang", "true");
            if(num == null || num.equals("")) {
                huangYiFlag = 1;
            } else {
                huangYiFlag = Boolean.parseBoolean(num) ? 1 : 0;
            }
        } catch(Exception e) {
            huangYiFlag = 1;
        }
        return huangYiFlag == 1 ? true : false;
    }
    /**
     * True exactly when getCustomerId still holds the empty GUID after its lazy read.
     */
    public static boolean isDefaultCustomer() {
        if(getCustomerId().equals(GuidHelper.emptyGuid())) {

            return true;
        }
        return false;
    }
    /**
     * Getter and setter must use the same key text, letter for letter.
     */
    public static boolean isFastCloud() {
        return PrefsUtils.getBoolean2("isFastColudBeiJing", false);
    }
    public static void setFastCloud(boolean enabled) {
        PrefsUtils.putBoolean("isFastColudBeiJing", enabled);
    }
    /**
     * Writes the profile field clpCkck, which getCategoryUuid reads. The first comparison skips
     * the profile save when the UUID is unchanged. uuid must not be null: equals(null) is false,
     * so the code reaches uuid.toString() and throws after the cache field is already set.
     */
    public static void setCategoryUuid(UUID uuid) {
        if(!categoryUuidCache.equals(uuid)) {
            categoryUuidCache = uuid;
            categoryUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.clpCkck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getCategoryId through the profile field thpRkck.
     */
    public static void setCategoryId(UUID uuid) {
        if(!categoryIdCache.equals(uuid)) {
            categoryIdCache = uuid;
            categoryIdLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.thpRkck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getSettingsId through the profile field swapddFhck.
     */
    public static void setSettingsId(UUID uuid) {
        if(!settingsUuidCache.equals(uuid)) {
            settingsUuidCache = uuid;
            settingsUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.swapddFhck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getRegionUuid through the profile field zcpRkck.
     */
    public static void setRegionUuid(UUID uuid) {
        if(!regionUuidCache.equals(uuid)) {
            regionUuidCache = uuid;
            regionUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.zcpRkck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getStoreId through the profile field ptddFhck, and is the only place
     * storeUuidLoaded is set.
     */
    public static void setStoreId(UUID uuid) {
        if(!storeUuidCache.equals(uuid)) {
            storeUuidCache = uuid;
            storeUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.ptddFhck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getDiscountId through the profile field zcpCkck.
     */
    public static void setDiscountId(UUID uuid) {
        if(!discountUuidCache.equals(uuid)) {
            discountUuidCache = uuid;
            discountUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.zcpCkck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getExchangeSalesTypeId through the profile field hhddFhck.
     */
    public static void setExchangeSalesTypeId(UUID uuid) {
        if(!exchangeUuidCache.equals(uuid)) {
            exchangeUuidCache = uuid;
            exchangeUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.hhddFhck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getRouteGroupId through the profile field clpRkck.
     */
    public static void setRouteGroupId(UUID uuid) {
        if(!routeGroupUuidCache.equals(uuid)) {
            routeGroupUuidCache = uuid;
            routeGroupUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.clpRkck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * Pairs with getCompanyUuid through the profile field cldFhck.
     */
    public static void setCompanyUuid(UUID uuid) {
        if(!companyUuidCache.equals(uuid)) {
            companyUuidCache = uuid;
            companyUuidLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.cldFhck = uuid.toString();
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    /**
     * A preference key, once present, overrides the profile's historySaleTopShow. isBigPriceSales
     * below works the same way.
     */
    public static boolean isHistorySaleTopShow() {
        if(PrefsUtils.hasKey("HistorySaleTopShow")) {
            return PrefsUtils.getBoolean2("HistorySaleTopShow", true);
        } else {
            return UserSession.getUserProfile().historySaleTopShow;
        }
    }
    /**
     * Reads the node directly and lower-cases it, for example "Shop.Host.COM" becomes
     * "shop.host.com". Any error or empty node gives "". It does not touch serverAddress, and
     * loadCustomerPhoto calls it directly.
     */
    public static String readServerAddress() {
        String addr = "";
        try {
            String address = readConfigNode("ServerAddress", "");
            if(address != null && !address.equals("")) {
                addr = address.toLowerCase();
            }
        } catch(Exception e) { }
        return addr;
    }
    /**
     * Returns the in-memory store when set. Otherwise it deserialises the Base64 text that
     * saveArrival stored under arrivalStore. The decoded object is not kept in arrivalStore, so
     * each call decodes again until saveArrival runs. An empty preference, which is what
     * saveArrival(null) writes, gives null.
     */
    public static ArrivalStore loadArrival() {
        try {
            if(arrivalStore != null) {
                return arrivalStore;
            }
            String arrivalStoreStr = CurrentApplication.getAppComponent().getSharedPreferences().getString("arrivalStore", "");
            if(arrivalStoreStr != null && !arrivalStoreStr.equals("")) {
                byte[] bytes = Base64.decode(arrivalStoreStr, Base64.DEFAULT);
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                ObjectInputStream ois = new ObjectInputStream(bais);
                return (ArrivalStore)ois.readObject();
            }
            return null;
        } catch(IOException e) {
            e.printStackTrace();
        } catch(ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * The field is set first, so the in-memory copy is kept even if serialisation fails.
     * ArrivalStore must be Serializable: otherwise writeObject throws NotSerializableException, an
     * IOException, and the preference keeps its old text.
     */
    public static void saveArrival(ArrivalStore store) {
        arrivalStore = store;
        try {
            if(store == null) {
                CurrentApplication.getAppComponent().getSharedPreferences().edit().putString("arrivalStore", "").apply();
                return;
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            ObjectOutputStream objectStream = new ObjectOutputStream(stream);
            objectStream.writeObject(arrivalStore);
            objectStream.flush();
            byte[] bytes = stream.toByteArray();
            stream.flush();
            stream.close();
            String encoded = Base64.encodeToString(bytes, Base64.DEFAULT);
            CurrentApplication.getAppComponent().getSharedPreferences().edit().putString("arrivalStore", encoded).apply();
        } catch(IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * shipDate holds a day offset as text, and the result is now plus that many days, formatted by
     * DateUtils.formatDate. A negative offset is replaced with 1 and saved, so "-3" gives tomorrow
     * and "0" gives today. An empty value gives "", and non-numeric text makes parseInt throw.
     */
    public static String getDeviceCode() {
        if(!deviceCodeLoaded) {
            deviceCode = UserSession.getUserProfile().shipDate;
            deviceCodeLoaded = true;
        }
        if(!TextUtils.isEmpty(deviceCode)) {
            int days = Integer.parseInt(deviceCode);
            if(days < 0) {
                days = 1;
                setDeviceCode("1");
            }
            return DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), days));
        } else {
            return "";
        }
    }
    /**
     * Converts the profile's hhddFhck until setExchangeSalesTypeId sets the loaded flag.
     */
    public static UUID getExchangeSalesTypeId() {
        if(!exchangeUuidLoaded) {
            exchangeUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().hhddFhck);
        }
        return exchangeUuidCache;
    }
    /**
     * Reads the profile's exchangeSalesType, the field setDefaultPageSize writes with its 1201
     * floor.
     */
    public static int getDefaultPageSize() {
        return UserSession.getUserProfile().exchangeSalesType;
    }
    public static boolean isBigPriceSales() {
        if(PrefsUtils.hasKey("isBigPriceSales")) {
            return PrefsUtils.getBoolean2("isBigPriceSales", true);
        } else {
            return UserSession.getUserProfile().bigPriceSales;
        }
    }
    /**
     * Reads printAlsoDetail, written by setRowsPerPage without any floor.
     */
    public static int getRowsPerPage() {
        return UserSession.getUserProfile().printAlsoDetail;
    }
    /**
     * Reads the profile flag printBarCode.
     */
    public static boolean isDisplayStock() {
        return UserSession.getUserProfile().printBarCode;
    }
    /**
     * Reads the same profile flag printBigPrice as isPrintBigPrice, which takes the profile as a
     * parameter instead.
     */
    public static boolean isCheckStock() {
        return UserSession.getUserProfile().printBigPrice;
    }
    public static boolean isPrintBigPrice(PrintSettings settings) {
        return settings.printBigPrice;
    }
    /**
     * Skips the save when the code is unchanged. Because the flag is set here, getDeviceCode stops
     * rereading shipDate.
     */
    public static void setDeviceCode(String code) {
        if(!deviceCode.equals(code)) {
            deviceCode = code;
            deviceCodeLoaded = true;
            PrintSettings printSettings = UserSession.getUserProfile();
            if(printSettings != null) {
                printSettings.shipDate = code;
                UserSession.saveUserProfile(printSettings);
            }
        }
    }
    public static void setVisitCategory(int category) {
        PrefsUtils.putInt("visit_default_category", category);
        visitCategory = category;
    }
    /**
     * Unlike the count setters below, this stores the value with no lower bound.
     */
    public static void setRowsPerPage(int count) {
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.printAlsoDetail = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Values below 1201 are raised to 1201 before saving: 50 becomes 1201, and 1300 stays 1300.
     * The four setters below apply the same floor.
     */
    public static void setPageCount(int count) {
        if(count < 1201) {
            count = 1201;
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.returnSalesType = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Writes exchangeSalesType, which getDefaultPageSize reads.
     */
    public static void setDefaultPageSize(int count) {
        if(count < 1201) {
            count = 1201;
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.exchangeSalesType = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Writes cashPrintStyle, which getLineCount reads.
     */
    public static void setLineCount(int count) {
        if(count < 1201) {
            count = 1201;
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.cashPrintStyle = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Writes saleSalesType, which getCopyCount reads.
     */
    public static void setCopyCount(int count) {
        if(count < 1201) {
            count = 1201;
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.saleSalesType = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Writes processSalesType, which getItemCount reads.
     */
    public static void setItemCount(int count) {
        if(count < 1201) {
            count = 1201;
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.processSalesType = count;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * The preference is updated only when the key already exists, while the profile flag is
     * written whenever a profile exists. This keeps isPrintAmount's choice of source unchanged.
     */
    public static void setPrintAmount(boolean enabled) {
        if(PrefsUtils.hasKey("isPrintDJJE")) {
            PrefsUtils.putBoolean("isPrintDJJE", enabled);
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.printKcglDjAndJe = enabled;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Same pattern as setPrintAmount, using the includeZero key and the profile's
     * printKcglIncludeZero.
     */
    public static void setIncludeZero(boolean enabled) {
        if(PrefsUtils.hasKey("includeZero")) {
            PrefsUtils.putBoolean("includeZero", enabled);
        }
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.printKcglIncludeZero = enabled;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * Writes the Printer node, the field and the profile. getPrinterType prefers the profile
     * value, so the profile is what later reads see.
     */
    public static void setPrinterType(PrintMode mode, int option) {
        writeConfigNode("Printer", new Integer(mode.code).toString());
        printerType = mode;
        PrintSettings printSettings = UserSession.getUserProfile();
        if(printSettings != null) {
            printSettings.printerType = mode.code;
            printSettings.printerLength = option;
            UserSession.saveUserProfile(printSettings);
        }
    }
    /**
     * The empty GUID clears the folder. Otherwise the path is photo folder + Attachment/<server
     * label>/<category name><customer name>/客户盘点/<first six characters of the compact
     * time>/<characters six and seven>/. The category is looked up for getCustomerId(), not for
     * id, and the name comes from the cached customerName field.
     */
    public static void setCustomerFolder(UUID id) {
        customerUuidCache = id;
        String folder;
        if(id.compareTo(GuidHelper.emptyGuid()) == 0) {
            folder = "";
        } else {
            String today = DateUtils.getNowCompact();
            int pos0 = getServerAddress().indexOf(".");
            String compId = getServerAddress();
            if(pos0 > 0) {
                compId = getServerAddress().substring(0, pos0);
            }
            String compName = SalesQueries.getCustomerCategoryName(getCustomerId());
            folder = new StringBuilder(getPhotoFolder()).append("Attachment").append(File.separator).append(compId).append(File.separator).append(compName).append(UiHelper.sanitizeFileName(customerName)).append(File.separator).append("客户盘点").append(File.separator).append(today, 0, 6).append(File.separator).append(today, 6, 8).append(File.separator).toString();
        }
        customerFolder = folder;
    }
    /**
     * Rereads the node on each call. Non-numeric text keeps the previous value, which starts at
     * 15.
     */
    public static int getVisitDays() {
        try {
            String v = readConfigNode("visitDays", "15");
            if(v != null && !v.equals("")) {
                visitDays = Integer.parseInt(v);
            }
        } catch(Exception e) { }
        return visitDays;
    }
    /**
     * How the customer's remaining order/return stock is listed on sales receipts, read from the
     * "RemainOrderMode" node like visitDays: 0 always, 1 only when goods are handed back, 2 never.
     * No node or a non-numeric value gives 0.
     */
    public static int getRemainOrderMode() {
        try {
            return Integer.parseInt(readConfigNode("RemainOrderMode", "0"));
        } catch(Exception e) {
            return 0;
        }
    }
    /**
     * Lazy read of the RouteId node while routeId is the empty GUID. Malformed text throws from
     * UUID.fromString.
     */
    public static UUID getRouteId() {
        if(routeId.compareTo(GuidHelper.emptyGuid()) == 0) {
            String id = readConfigNode("RouteId", "");
            if(id != null && !id.equals("")) {
                routeId = UUID.fromString(id);
            }
        }
        return routeId;
    }
    /**
     * Order: cached header, then the printTicketHeadStr preference, then session values, where
     * later non-empty ones win: customerName over gsptxxInfo over divisionName. The
     * session-derived header is cached too, so later session changes are not seen until
     * ticketHeader is emptied.
     */
    public static String getTicketHeader() {
        if(!TextUtils.isEmpty(ticketHeader)) {
            return ticketHeader;
        }
        String header = PrefsUtils.getStringOrEmpty("printTicketHeadStr");
        if(!TextUtils.isEmpty(header)) {
            ticketHeader = header;
            return header;
        }
        ticketHeader = UserSession.divisionName;
        if(!UserSession.gsptxxInfo.equals("")) {
            ticketHeader = UserSession.gsptxxInfo;
        }
        if(!UserSession.customerName.equals("")) {
            ticketHeader = UserSession.customerName;
        }
        return ticketHeader;
    }
    /**
     * pwxxInfo wins over gspwxxInfo. When both are empty, the previous footer is returned, because
     * the field is never reset here.
     */
    public static String getTicketFooter() {
        if(!UserSession.gspwxxInfo.equals("")) {
            ticketFooter = UserSession.gspwxxInfo;
        }
        if(!UserSession.pwxxInfo.equals("")) {
            ticketFooter = UserSession.pwxxInfo;
        }
        return ticketFooter;
    }
    /**
     * A PhotoFolder node is used only when that directory exists or can be created; otherwise the
     * previous value stays. With no node, baseDir is used. Callers append "Attachment" straight
     * onto the result, so a configured folder needs a trailing separator, which baseDir already
     * has.
     */
    public static String getPhotoFolder() {
        try {
            String folder = readConfigNode("PhotoFolder", "");
            if(folder != null && folder != "") {
                File file = new File(folder);
                if(file.exists() || file.mkdirs()) {
                    photoFolder = folder;
                }
            } else {
                photoFolder = baseDir;
            }
        } catch(Exception e) {
            photoFolder = baseDir;
        }
        return photoFolder;
    }
    /**
     * Gives the local path of the customer's KHDM attachment. Only the first row is used. With no
     * row, a fresh path is built under a new GUID folder.
     */
    public static String buildPhotoPath(UUID customerId, String photoStyle) {
        String path = "";
        Table table =
                SalesQueries.findAttachment(customerId, BillType.KHDM);
        String today = DateUtils.getNowCompact();
        if(table.getRowCount() > 0) {
            Row r0 = table.getRow(0);
            String webUrl = r0.getString(r0.table.getFieldIndex("FileAddress"));
            // Empty FileAddress: photo folder "/sd/app/" and WebUrl "/Attachment/x/a.jpg" give
            // "/sd/app/Attachment/x/a.jpg". The part up to the last separator,
            // "/sd/app/Attachment/x/", is saved back as FileAddress so the next call takes the
            // other branch.
            if(webUrl.isEmpty()) {
                StringBuilder sb = new StringBuilder(getPhotoFolder());
                sb.append(r0.getString
                                (r0.table.getFieldIndex("WebUrl")).substring(1));
                ContentValues values = new ContentValues();
                values.put("FileAddress", sb.toString().substring
                        (0, sb.toString().lastIndexOf(File.separator) + 1));
                SalesQueries.updateAttachment(r0.getUuid
                        (r0.table.getFieldIndex("ID")), values);
                path = sb.toString();
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append(r0.getString(r0.table.getFieldIndex("FileAddress")));
                sb.append(r0.getString(r0.table.getFieldIndex("FileName")));
                path = sb.toString();
            }
        } else {
            StringBuilder photoPathBuilder = new StringBuilder(getPhotoFolder());
            // Joins the customer's category A to its parent C and yields "parent_child_". A
            // category without a parent finds no row through the inner join, so the name falls
            // back to 暂无类别.
            String sql =
                    "SELECT C.KHLBMC || '_' || A.KHLBMC || '_' AS MC FROM XS_KHLB A INNER JOIN XS_KHDA B ON B.KHLBID = A.ID INNER JOIN XS_KHLB C ON A.FLBID = C.ID WHERE B.ID = ? ";
            String catName = DbUtils.queryStringArgs
                    (sql, new String[]{customerId.toString()});
            if(catName == null || catName.isEmpty()) {
                catName = "暂无类别";
            }
            catName = UiHelper.sanitizeFileName(catName);
            int pos0 = getServerAddress().indexOf(".");
            String compId = getServerAddress();
            if(pos0 > 0) {
                compId = getServerAddress().substring(0, pos0);
            }
            // Layout: Attachment/<server label>/<category names><style>/客户店面/<first six characters
            // of the compact time>/<characters six and seven>/<new GUID>/<category
            // names><style>_<compact time>.jpg. The GUID level gives each new photo its own
            // folder.
            photoPathBuilder.append("Attachment").append(File.separator).append(compId).append(File.separator).append(catName).append(UiHelper.sanitizeFileName(photoStyle)).append(File.separator).append("客户店面").append(File.separator).append(today.substring(0, 6)).append(File.separator).append(today.substring(6, 8)).append(File.separator).append(GuidHelper.generateGuidNow()).append(File.separator).append(catName).append(UiHelper.sanitizeFileName(photoStyle)).append("_").append(today).append(".jpg");
            path = photoPathBuilder.toString();
        }
        return path;
    }
    /**
     * Types other than the three listed map to "", which leaves an empty folder level, two
     * separators in a row, before the month.
     */
    public static String buildAgreementPhotoDir(int type) {
        String typeName;
        if(type == BillType.GDZC.code) {
            typeName = "固定资产";
        } else if(type == BillType.XYZP.code) {
            typeName = "协议照片";
        } else if(type == BillType.XYJC.code) {
            typeName = "协议检查";
        } else {
            typeName = "";
        }
        checkFileName(typeName);
        int pos0 = getServerAddress().indexOf(".");
        String compId = getServerAddress();
        if(pos0 > 0) {
            compId = getServerAddress().substring(0, pos0);
        }
        StringBuilder builder = new StringBuilder(getPhotoFolder());
        // The month level here uses the yyyyMM format rather than slicing the compact time, and
        // there is no day level.
        String month = DateUtils.format(DateUtils.now(), "yyyyMM");
        return builder.append("Attachment").append(File.separator).append(compId).append(File.separator).append("协议照片").append(File.separator).append(typeName).append(File.separator).append(month).append(File.separator).toString();
    }
    /**
     * checkFileName throws on a folderName containing any forbidden character before any path is
     * built. The day levels come from the compact time, as in buildVisitPhotoDir.
     */
    public static String buildProductPhotoDir(UUID productId, String folderName) {
        checkFileName(folderName);
        String today = DateUtils.getNowCompact();
        int pos0 = getServerAddress().indexOf(".");
        String compId = getServerAddress();
        if(pos0 > 0) {
            compId = getServerAddress().substring(0, pos0);
        }
        return new StringBuilder(getPhotoFolder()).append("Attachment").append(File.separator).append(compId).append(File.separator).append("产品照片").append(File.separator).append(folderName).append(File.separator).append(today, 0, 6).append(File.separator).append(today, 6, 8).append(File.separator).toString();
    }
    /**
     * Same server-label rule as the other builders: a dot at position 0 or no dot keeps the whole
     * address.
     */
    public static String buildVisitPhotoDir() {
        String today = DateUtils.getNowCompact();
        String address = getServerAddress();
        int pos0 = address.indexOf(".");
        String compId = pos0 > 0 ? address.substring(0, pos0) : address;
        return new StringBuilder(getPhotoFolder()).append("Attachment").append(File.separator).append(compId).append(File.separator).append("客户拜访").append(File.separator).append(today, 0, 6).append(File.separator).append(today, 6, 8).append(File.separator).toString();
    }
    public static String getTypeName(int type) {
        return BillTypeNames.getName(type);
    }
    /**
     * Removes the scheme and the listed host suffixes, so an address made of a label plus one of
     * those suffixes reduces to the label. Each replace removes every occurrence, anywhere in the
     * text.
     */
    public static String getServerDomain() {
        String domain = getServerUrlPart();
        domain = domain.replace("http://", "");
        domain = domain.replace("https://", "");
        domain = domain.replace(".vendor.example", "");
        domain = domain.replace(".vendor-cn.example", "");
        domain = domain.replace(".vendor2.example", "");
        domain = domain.replace(".vendor2-cn.example", "");
        return domain;
    }
    public static int getCopyCount() {
        return UserSession.getUserProfile().saleSalesType;
    }
    public static int getLineCount() {
        return UserSession.getUserProfile().cashPrintStyle;
    }
    public static int getItemCount() {
        return UserSession.getUserProfile().processSalesType;
    }
    public static UUID getSettingsId() {
        if(!settingsUuidLoaded) {
            settingsUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().swapddFhck);
        }
        return settingsUuidCache;
    }
    public static UUID getRouteGroupId() {
        if(!routeGroupUuidLoaded) {
            routeGroupUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().clpRkck);
        }
        return routeGroupUuidCache;
    }
    public static UUID getRegionUuid() {
        if(!regionUuidLoaded) {
            regionUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().zcpRkck);
        }
        return regionUuidCache;
    }
    public static UUID getCategoryUuid() {
        if(!categoryUuidLoaded) {
            categoryUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().clpCkck);
        }
        return categoryUuidCache;
    }
    public static UUID getCompanyUuid() {
        if(!companyUuidLoaded) {
            companyUuidCache = ConvertUtils.toUuid(UserSession.getUserProfile().cldFhck);
        }
        return companyUuidCache;
    }
    /**
     * Falls back to getServerAddress, which in turn sets serverHost, when the field is null or
     * empty.
     */
    public static String getServerUrlPart() {
        if(serverHost == null || "".equals(serverHost)) {
            serverHost = getServerAddress();
        }
        return serverHost;
    }
    /**
     * Cached IP, else the ServerAddressIP node in lower case, else a DNS lookup of the server
     * address, which is cached and written back to the node. A failed lookup stores "", so the
     * next call looks up again.
     */
    public static String getServerIp() {
        if(serverAddressIp.equals("") ) {
            try {
                String addrStr = readConfigNode("ServerAddressIP", "");
                if(addrStr != null && !addrStr.equals("")) {
                    serverAddressIp = addrStr.toLowerCase();
                }
            } catch(Exception e) { }
        }
        if(serverAddressIp.equals("") ) {
            String address = getServerAddress();
            if(address.length() <= 0) {
                return "";
            }
            // Blocks the calling thread until the lookup ends, so calling this on the main thread
            // stalls it for that time.
            String ip = resolveHostAddress(address);
            serverAddressIp = ip;
            setServerAddressIp(ip);
        }
        return serverAddressIp;
    }
    public static void setServerAddressIp(String ip) {
        writeConfigNode("ServerAddressIP", ip.toString());
    }
    // Resolves the host on a worker thread and waits until the lookup finishes.
    public static String resolveHostAddress(String address) {
        final String host = address.toLowerCase().replace("https://", "").replace("http://", "");
        // Single-element arrays let the anonymous Runnable hand results back, because captured
        // locals must be effectively final.
        final int[] done = {0};
        final String[] result = {""};
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress byName = InetAddress.getByName(host);
                    result[0] = byName.getHostAddress();
                } catch(Exception e) {
                    Logger2.errorWithTag("FenXiao", e.getMessage());
                }
                done[0] = 1;
            }
        }).start();
        // Polls every 200 ms. On failure the worker still sets done, so the loop ends and "" is
        // returned.
        while(done[0] == 0) {
            try {
                Thread.sleep(200L);
            } catch(Exception e) { }
        }
        return result[0];
    }
    /**
     * Reads the Address attribute from PrivateConfig.xml, lower-cases it and replaces either of
     * two older host suffixes with the current one. A missing file or node gives "".
     */
    public static String getServerHostName() {
        String address = "";
        try {
            String compId = readXmlAttribute(privateConfigPath,
                    "Application/Config/ServerAddress", "Address");
            if(compId == null || compId.equals("")) {
                compId = "";
            }
            address = compId;
            address = address.toLowerCase();
        } catch(Exception e) {
        }
        if(address.contains(".legacy.example")) {
            address = address.replace(".legacy.example", ".vendor.example");
        } else if(address.contains(".legacy2.example")) {
            address = address.replace(".legacy2.example", ".vendor.example");
        }
        return address;
    }
    /**
     * Returns the row after currentCustomer in customerList. When currentCustomer is last, when
     * there is no list, or when it is null, currentCustomer itself is returned, and the label
     * methods rely on that.
     */
    public static Row getNextCustomer() {
        Row current = currentCustomer;
        if(current != null) {
            Table list = customerList;
            if(list != null) {
                int index = list.indexOfRow(current) + 1;
                if(index >= customerList.getRowCount()) {
                    return currentCustomer;
                }
                return customerList.getRow(index);
            }
        }
        return currentCustomer;
    }
    /**
     * Mirror of getNextCustomer: on the first row, index 0 - 1 = -1, so currentCustomer itself
     * comes back.
     */
    public static Row getPrevCustomer() {
        Row current = currentCustomer;
        if(current != null) {
            Table list = customerList;
            if(list != null) {
                int index = list.indexOfRow(current) - 1;
                if(index < 0) {
                    return currentCustomer;
                }
                return customerList.getRow(index);
            }
        }
        return currentCustomer;
    }
    /**
     * Values of 1000 or more are returned straight from the cache. Otherwise the node is read with
     * default 4000, and anything under 1000, for example 500, becomes 4000.
     */
    public static int getShakeSensitivity() {
        int current = shakeSensitivity;
        if(current != 0 && current >= 1000) {
            return current;
        }
        try {
            String v = readConfigNode("shakeSensitivity", "4000");
            if(v != null && !v.equals("")) {
                shakeSensitivity = Integer.parseInt(v);
            }
        } catch(Exception e) { }
        if(shakeSensitivity < 1000) {
            shakeSensitivity = 4000;
        }
        return shakeSensitivity;
    }
    /**
     * Scales uniformly by one factor chosen by width. A bitmap at least targetWidth wide is fitted
     * to targetWidth; otherwise it is fitted to targetHeight. For target 400×300, an 800×600
     * bitmap gives factor 0.5 and 400×300, while 200×100 gives factor 3.0 and 600×300.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float widthScale = (float) targetWidth / width;
        float heightScale = (float) targetHeight / height;
        Matrix matrix = new Matrix();
        if(width >= targetWidth) {
            matrix.postScale(widthScale, widthScale);
        } else {
            matrix.postScale(heightScale, heightScale);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }
    public static void loadCustomerPhoto(final Context context, UUID customerId, final ImageView view) {
        Row row = SalesQueries.findEmployee(customerId);
        if(row == null) {
            return;
        }
        String url = "https://" + readServerAddress() + row.getString(row.table.getFieldIndex("zpdz"));
        BitmapRequestBuilder<String, Bitmap> bitmapRequest = Glide.with(context).load(url).asBitmap();
        bitmapRequest = bitmapRequest.centerCrop();
        bitmapRequest = bitmapRequest.error(com.ixrilor.fenxiao.R.drawable.sales_image);
        bitmapRequest = bitmapRequest.placeholder(com.ixrilor.fenxiao.R.drawable.sales_image);
        bitmapRequest.into(new BitmapImageViewTarget(view) {
            @Override
            protected void setResource(Bitmap bitmap) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                drawable.setCircular(true);
                view.setImageDrawable(drawable);
            }
        });
    }
    /**
     * Reads column nodeName from the first row of sysConfig. The default comes back when the table
     * or column is missing, when there are no rows, when the value is empty, or when anything
     * throws; a throw is also logged.
     */
    public static String readConfigNode(String nodeName, String defaultValue) {
        try {
            if(!DbUtils.tableExists("sysConfig")) {
                return defaultValue;
            }
            if(!DbUtils.columnExists("sysConfig", nodeName)) {
                return defaultValue;
            }
            ResultSet resultSet = DbUtils.query("select * from sysConfig");
            if(resultSet.getTableCount() > 0 && resultSet.getTable(0).getRowCount() > 0) {
                Row row = resultSet.getTable(0).getRow(0);
                // An empty value counts as unset, so a node written as "" reads back as the
                // caller's default.
                if(row.getString(row.table.getFieldIndex(nodeName)).equals("")) {
                    return defaultValue;
                }
                Row firstRow = resultSet.getTable(0).getRow(0);
                return firstRow.getString(firstRow.table.getFieldIndex(nodeName));
            }
            return defaultValue;
        } catch(Exception e) {
            SalesQueries.writeLog("读取节点出错，读取的节点：" + nodeName, e.getMessage());
            return defaultValue;
        }
    }
    /**
     * Creates the table with one default row on first use, adds a text column named after the
     * lower-cased node when it is missing, and makes sure a row exists. It then updates the column
     * with no where clause. Errors are logged, not thrown, so callers still update their in-memory
     * fields.
     */
    public static void writeConfigNode(String nodeName, String nodeValue) {
        try {
            if(!DbUtils.tableExists("sysconfig")) {
                DbUtils.execSql("create table sysconfig( companyid int not null default(-1),serveraddress nvarchar(50) not null default(''),devicetype int not null default(1),lastlogin nvarchar(255) not null default(''),printermac nvarchar(255) not null default(''),gxsj nvarchar(255) not null default('1900-01-01'),createDate not null default('2000-01-01') )");
                DbUtils.execSql("insert into sysConfig(CompanyID,ServerAddress,DeviceType,LastLogin,PrinterMac,gxsj,createDate) values(-1,'',1,'0001','','1900-01-01','"
                        + DateUtils.getNowString() + "')");
            }
            if(!DbUtils.columnExists("sysconfig", nodeName.toLowerCase())) {
                // nodeName is placed into the SQL text, so it must be a plain column name. A
                // failed ALTER is ignored, and the update below then fails and is logged.
                String sql = "alter table sysconfig add " + nodeName.toLowerCase().trim()
                        + " nvarchar(255) not null default('')";
                try {
                    DbUtils.executeSql(sql);
                } catch(Exception e) { }
            }
            if(DbUtils.query("select 1 from sysConfig").getTable(0).getRowCount() <= 0) {
                DbUtils.execSql("insert into sysConfig(CompanyID,ServerAddress,DeviceType,LastLogin,PrinterMac,gxsj, createDate) values(-1,'',1,'0001','','1900-01-01', '"
                        + DateUtils.getNowString() + "')");
            }
            ContentValues values = new ContentValues();
            values.put(nodeName, nodeValue);
            DbUtils.updateRows("sysConfig", values, null, null);
        } catch(Exception e) {
            SalesQueries.writeLog("写入 sysconfig 节点报错。nodeName:" + nodeName + ",nodeValue:" + nodeValue,
                    e.getMessage(), false);
        }
    }
    /**
     * Walks nodePath one name at a time, taking the first matching descendant at any depth, since
     * getElementsByTagName is not limited to children. Returns "" when a step finds nothing, the
     * attribute text ("" when absent, per DOM) on success, and null when reading or parsing fails,
     * for example when the file is missing.
     */
    public static String readXmlAttribute(String path, String nodePath, String attributeName) {
        String value = null;
        ByteArrayInputStream stream = null;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            File file = new File(path);
            FileInputStream fileStream = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            fileStream.read(bytes);
            fileStream.close();
            stream = new ByteArrayInputStream(bytes);
            Document document = builder.parse(stream);
            String[] names = nodePath.split("/");
            Element element = null;
            for(int i = 0; i < names.length; i++) {
                NodeList nodes;
                if(i == 0) {
                    nodes = document.getElementsByTagName(names[i]);
                } else {
                    nodes = element.getElementsByTagName(names[i]);
                }
                if(nodes.getLength() == 0) {
                    return "";
                }
                element = (Element) nodes.item(0);
            }
            value = element.getAttribute(attributeName);
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(Exception e) { }
            }
        }
        return value;
    }
    /**
     * Walks nodePath like readXmlAttribute, but creates missing steps as children of the previous
     * element. The first name must already exist, because element is still null there. It then
     * sets the attribute and writes the whole document back, indented, under xmlLock. Errors are
     * only printed.
     */
    @SuppressLint("NewApi")
    public static void writeXmlAttribute(String path, String nodePath, String attributeName, String value) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        ByteArrayInputStream stream = null;
        Element element = null;
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            File file = new File(path);
            FileInputStream fileStream = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            fileStream.read(bytes);
            fileStream.close();
            stream = new ByteArrayInputStream(bytes);
            Document document = builder.parse(stream);
            String[] names = nodePath.split("/");
            for(int i = 0; i < names.length; i++) {
                NodeList nodes;
                if(i == 0) {
                    nodes = document.getElementsByTagName(names[i]);
                } else {
                    nodes = element.getElementsByTagName(names[i]);
                }
                if(nodes.getLength() == 0) {
                    Element child = document.createElement(names[i]);
                    element.appendChild(child);
                    element = child;
                } else {
                    element = (Element) nodes.item(0);
                }
            }
            element.setAttribute(attributeName, value);
            synchronized(xmlLock) {
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty("indent", "yes");
                transformer.transform(new DOMSource(document),
                        new StreamResult(new FileOutputStream(path)));
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(Exception e) { }
            }
        }
    }
    /**
     * Throws on the first forbidden character found, checked in the order \ / : * ? " < > |, so
     * the message names that character. Otherwise returns true. A null name throws
     * NullPointerException.
     */
    public static boolean checkFileName(String name) {
        if(name.contains("\\")) {
            throw new RuntimeException("文件名称不允许有“\\”!");
        }
        if(name.contains("/")) {
            throw new RuntimeException("文件名称不允许有“/”!");
        }
        if(name.contains(":")) {
            throw new RuntimeException("文件名称不允许有“:”!");
        }
        if(name.contains("*")) {
            throw new RuntimeException("文件名称不允许有“*”!");
        }
        if(name.contains("?")) {
            throw new RuntimeException("文件名称不允许有“?”!");
        }
        if(name.contains("\"")) {
            throw new RuntimeException("文件名称不允许有“\"”!");
        }
        if(name.contains("<")) {
            throw new RuntimeException("文件名称不允许有“<”!");
        }
        if(name.contains(">")) {
            throw new RuntimeException("文件名称不允许有“>”!");
        }
        if(name.contains("|")) {
            throw new RuntimeException("文件名称不允许有“|”!");
        }
        return true;
    }
    /**
     * Null releases the current screen through stateHolder before clearing the field. A non-null
     * fragment replaces the old one with no release. The setters below follow the same pattern.
     */
    public static void setStockRecord(SalesCartFragment fragment) {
        if(fragment == null) {
            stateHolder.release(stockRecord);
        }
        stockRecord = fragment;
    }
    public static void setPricingRecord(SalesOrderFragment fragment) {
        if(fragment == null) {
            stateHolder.release(pricingRecord);
        }
        pricingRecord = fragment;
    }
    public static void setOrderRecord(ProductSelectionFragment fragment) {
        if(fragment == null) {
            stateHolder.release(orderRecord);
        }
        orderRecord = fragment;
    }
    public static void setPaymentRecord(DeliveryOrderFragment fragment) {
        if(fragment == null) {
            stateHolder.release(paymentRecord);
        }
        paymentRecord = fragment;
    }
    public static void setAccountRecord(ReceiptFragment fragment) {
        if(fragment == null) {
            stateHolder.release(accountRecord);
        }
        accountRecord = fragment;
    }
    public static void setVisitRecord(StocktakeFragment fragment) {
        if(fragment == null) {
            stateHolder.release(visitRecord);
        }
        visitRecord = fragment;
    }
    public static void setRouteRecord(StockCountFragment fragment) {
        if(fragment == null) {
            stateHolder.release(routeRecord);
        }
        routeRecord = fragment;
    }
    public static void setReportRecord(BaseWarehouseFragment fragment) {
        if(fragment == null) {
            stateHolder.release(reportRecord);
        }
        reportRecord = fragment;
    }
    public static void setInventoryRecord(OrderEditFragment fragment) {
        if(fragment == null) {
            stateHolder.release(inventoryRecord);
        }
        inventoryRecord = fragment;
    }
    /**
     * Unlike the record setters, this releases only when a previous handler exists.
     */
    public static void setJeHandler(HomeFragment2 handler) {
        if(handler == null) {
            HomeFragment2 previous = jeHandler;
            if(previous != null) {
                stateHolder.release(previous);
            }
        }
        jeHandler = handler;
    }
    /**
     * Set the list and the current row before using the next and previous label methods, since
     * both read these fields.
     */
    public static void setCustomerList(Table table) {
        customerList = table;
    }
    public static void setCurrentCustomer(Row row) {
        currentCustomer = row;
    }
    /**
     * Writes only the sysConfig node. resetCustomer clears the same node.
     */
    public static void setCustomerBarCode(String code) {
        writeConfigNode("CustomerBarCode", code.toString());
    }
    public static void setCustomerName(String name) {
        writeConfigNode("CustomerName", name.toString());
        customerName = name;
    }
    /**
     * Writes the node first, so getRouteId finds it after a restart. A null id throws before
     * anything is written.
     */
    public static void setRouteId(UUID id) {
        writeConfigNode("RouteId", id.toString());
        routeId = id;
    }
    // Intentionally does nothing.
    public static void setReserved(boolean enabled) { }
    public static void setCustomerPhone(String phone) {
        writeConfigNode("CustomerPhone", phone.toString());
        customerPhone = phone;
    }
    /**
     * The node is written before the field. resetCustomer uses this with the empty GUID, which
     * getCustomerId treats as unset.
     */
    public static void setCustomerId(UUID id) {
        writeConfigNode("CustomerId", id.toString());
        customerId = id;
    }
    /**
     * Updates the Gxsj node that getLastUpdate and loadSettingsFromXml use.
     */
    public static void setLastUpdate(String update) {
        writeConfigNode("Gxsj", update.toString());
        lastUpdate = update;
    }
    public static void setPrintNum(String num) {
        writeConfigNode("PrintNum", num);
        printNum = num;
    }
    /**
     * Storing the MAC in the field makes getPrinterMac stop consulting the profile.
     */
    public static void setPrinterMac(String mac) {
        writeConfigNode("PrinterMac", mac);
        printerMac = mac;
    }
    /** Result of the last WeChat registerApp call. */
    public static boolean wxApiRegistered = false;
    public static void setWxApiRegistered(boolean registered) {
        wxApiRegistered = registered;
    }
    /**
     * Name of a price level (jgjb), as the price rows name them: 1 标准价, 2 价格方案, 3 最近价,
     * 4 特价, 5 促销价, 7 变价, 12 承包价. Other levels have no name ("").
     */
    public static String getPrinterName(int priceLevel) {
        switch (priceLevel) {
            case 1: return "标准价";
            case 2: return "价格方案";
            case 3: return "最近价";
            case 4: return "特价";
            case 5: return "促销价";
            case 7: return "变价";
            case 12: return "承包价";
            default: return "";
        }
    }
}
