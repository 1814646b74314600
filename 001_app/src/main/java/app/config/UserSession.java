/*
 * Holds the logged-in session as process-wide static fields and derives settings from the local
 * database. The static initializer first calls loadUserProfile and then resets the session fields
 * to their defaults. The user profile and the company configuration are cached in
 * currentUserProfile and currentDownloader, and each is rebuilt on the first access while it is
 * null. The sale-date helpers combine the user's default day type with the company's stock policy
 * and fall back to today. Other helpers total stock weight and volume, resolve the DDWXS setting
 * through customer, user and company, build a non-workday message, and push the JPush id and tags.
 */
package app.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import cn.jpush.android.api.JPushInterface;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.data.Table;
import d.t.JsonUtil;
import app.main.MainActivity;
import app.prefs.PreferenceValue;
import app.sales.CompanyProfile;
import app.sales.PriceOption;
import app.sales.StockPolicyParser;
import app.model.config.PrintSettings;
import app.sales.query.SalesQueries;
import app.sales.query.ArchiveDownloader;
import app.sales.query.UserConfigManager;
import app.sales.query.SalesRepository;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类是用户信息保存的类
 */
public final class UserSession {

	public static String loginUserName;
	public static String companyName;
	public static String companyShortName;
	public static boolean isTrial;
	public static String divisionName;
	public static String customerName;
	public static boolean isMultiUser;
	/** The user's ZDHC setting (XT_YH.ZDHC, read at login): the prepayment and debt screens follow it. */
	public static boolean isFirstRun;
	public static int loginCount;
	public static boolean isOnline;
	public static String wareHouseCodeMin;
	public static String wareHouseCodeMax;
	public static String printerConfig;
	public static String versionNo;
	public static String vehicle;
	public static boolean isOfflineMode;
	public static boolean isWorkTime;
	public static boolean isCostAllowed;
	public static boolean hasCompanyInfo;
	public static boolean isNetworkReady;
	public static boolean isUploading;
	public static int pageSize;
	public static boolean isDeleteBillAllowed;
	public static int currentStatus;
	public static boolean isBillCollectable;
	public static boolean isPriceEditable;
	public static int currentDiscount;
	public static boolean isInventoryVisible;
	public static boolean isCrossSaleAllowed;
	public static int paymentMethod;
	public static String userName;

	/** 当前登录用户标识 */
	public static UUID userId;
	public static boolean isDownloading;
	public static boolean isDownloadAccounting;
	public static boolean isSyncing;
	public static boolean canFetchData;
	public static boolean isPaused;
	public static int timeoutSeconds;
	public static boolean isReadOnly;
	public static UUID lastOrderId;
	public static String lastErrorMessage;
	public static String lastSaveResult;
	public static UUID loginUserId;
	public static String appVersion;
	public static String loginTime;
	public static UUID companyId;
	public static UUID salesmanId;
	public static UUID stockId;
	/** 业务员Guid */
	public static UUID salesmanGuid;
	/** 业务员电话 */
	public static String salesmanPhone;
	public static String salesmanCode;
	/** 当前帐套 */
	public static UUID currentAccountId;
	public static UUID divisionId;
	public static UUID warehouseId;
	/** 当前选择的售日类型 */
	public static DeliveryMode currentSaleType;
	/** 订货价编码 */
	public static String defaultPriceCode;
	/** 开单日期开始 */
	public static String startDate;
	/** 开单日期截至 */
	public static String endDate;
	public static UUID currentCustomerId;
	/** 定位方式 */
	public static LocateMode positioningMode;
	public static int bulkLimit;
	public static String emptyText;
	public static boolean isAllowLogin;
	public static boolean canSalesProfitRef;
	public static boolean isMassDown;
	public static boolean showMsg;
	public static boolean isOpenedByPush;
	/** 用户的 DDWXS 设置，-1 表示未设置 */
	public static int userDdwxs;
	/** 公司的 DDWXS 设置，-1 表示未设置 */
	public static int companyDdwxs;
	public static boolean isPrinting;
	public static boolean isLogonSyncFlag;
	public static boolean printAllowed;
	public static UUID currentOrderGuid;
	public static boolean isLocked;
	public static UUID currentCheckId;
	public static PrintSettings currentUserProfile;
	public static CompanyProfile currentDownloader;

	// Session values set at login (xt_yh columns) and settings read by the screens
	public static boolean isPrintEnabled;
	public static boolean isCustomerMode;
	public static boolean isDownloadBusy;
	public static boolean brandSplitMode;
	public static String sessionKey = "";
	public static boolean isSalesmanMode;
	public static boolean isSyncWifiOnly;
	public static String posAccount = "";
	public static DeliveryMode deliveryMode = DeliveryMode.PaoDan;
	public static boolean multiStoreMode;
	public static boolean batchMode;
	public static boolean repayByBatch;
	/**
	 * UUID fields start as the empty UUID rather than null, so calls such as equals and compareTo
	 * on them (as in getDownloader and isDdwxsEnabled) work before login assigns real values.
	 */
	public static UUID ownerId = ConvertUtils.emptyUuid;
	public static UUID handleWarehouseId = ConvertUtils.emptyUuid;
	public static boolean isApproved;
	public static boolean splitReceivable;
	public static int roundingMode = -1;
	public static boolean batchEnabled;
	public static boolean multiWarehouse;
	public static boolean canPrintOrder;
	public static boolean warehouseChoiceEnabled;
	public static boolean allowDiscount;
	public static boolean batchPrepaid;
	public static DeliveryMode saleType = DeliveryMode.PaoDan;
	public static boolean isCheckedOut;
	public static UUID roleId = ConvertUtils.emptyUuid;
	public static UUID normalStoreId = ConvertUtils.emptyUuid;
	public static UUID handleStoreId = ConvertUtils.emptyUuid;
	public static String vehicleName = "";
	public static boolean showStock;
	public static boolean produceDateEnabled;
	public static boolean saleStockEnabled;
	public static boolean usePrepaidInCash;
	public static boolean isOnlineMode;
	public static int customerLevel = -1;
	public static boolean isDirty;
	public static UUID vehicleId = ConvertUtils.emptyUuid;
	public static String companyPhone = "";
	public static String latitude = "";
	public static String longitude = "";
	public static int stockSequence = 0;
	public static String pwxxInfo = "";
	public static String gsptxxInfo = "";
	public static String gspwxxInfo = "";
	public static UUID thhdyck = ConvertUtils.emptyUuid;
	public static boolean qybjlx;
	public static int skskfs = 0;
	public static int wjzdsclx = 0;
	public static boolean qyyefl;
	public static int xpgs = 0;
	public static UUID companyGuid = ConvertUtils.emptyUuid;
	public static boolean sfwxts;
	public static boolean skipStockCheck;
	public static boolean historyPriceEnabled;
	public static boolean isMultiUnitDisplay;
	public static boolean trackProduceDate;
	public static String operatorName = "";
	public static String staffName = "";
	public static boolean groupByStockType;
	public static boolean giftStockEnabled;
	public static UUID selectedBrandId = ConvertUtils.emptyUuid;
	public static boolean noReceivable;
	public static boolean hasEnterpriseStockRegist;
	public static boolean stockVisible;
	public static boolean showBalanceDetail;
	public static boolean customerApp;
	public static String salesmanName = "";
	public static String currentOrderNo = "";
	public static boolean hasExported;
	public static String ticketFoot = "";
	public static boolean sfktsc;
	public static boolean isBatchStock;
	public static boolean isProduceDateStock;
	public static boolean skipMatchCheck;
	public static boolean active;
	public static boolean useLastSalePrice;
	public static boolean useContractPrice;
	public static boolean useCarWarehouse;
	public static UUID extraStockSourceId = ConvertUtils.emptyUuid;
	public static boolean isClientSales;
	public static boolean showProduceDate;
	public static boolean customerPriceEnabled;
	public static boolean customerPriceAllowed;
	public static boolean priceEditable;
	public static boolean printEnabled;
	public static boolean useHistoryPrice;
	public static boolean lastPriceEnabled;
	public static boolean lastPriceByCustomer;
	public static boolean priceHistoryEnabled;
	public static boolean useLastPrice;
	public static boolean printReturnProduceDate;
	public static boolean trackExchangeOrders;
	public static boolean centerPromotionEnabled;
	public static boolean priceDialogEnabled;
	public static boolean isProSales;
	public static String delivererName = "";
	public static boolean hasCompany;
	public static boolean isCachedMode;
	public static boolean dealOrderEnabled;
	public static boolean brandSwitchEnabled;
	public static boolean canPrintPreview;
	public static boolean batchSaleEnabled;
	public static boolean limitPriceByDefault;
	public static boolean confirmPriceType;
	public static boolean newPriceRule;
	public static boolean jdpzRequired;
	public static boolean limitPrice;
	public static boolean useProductionDate;

	static {
		loadUserProfile();
		userId = ConvertUtils.emptyUuid;
		isDownloading = false;
		isDownloadAccounting = false;
		isSyncing = false;
		canFetchData = false;
		isPaused = false;
		timeoutSeconds = 60;
		isReadOnly = false;
		lastOrderId = GuidHelper.emptyGuid();
		lastErrorMessage = "";
		lastSaveResult = "";
		loginUserId = ConvertUtils.emptyUuid;
		appVersion = "";
		loginTime = "";
		companyId = ConvertUtils.emptyUuid;
		salesmanId = ConvertUtils.emptyUuid;
		stockId = ConvertUtils.emptyUuid;
		salesmanGuid = ConvertUtils.emptyUuid;
		salesmanPhone = "";
		salesmanCode = "";
		currentAccountId = ConvertUtils.emptyUuid;
		divisionId = ConvertUtils.emptyUuid;
		warehouseId = ConvertUtils.emptyUuid;
		currentSaleType = DeliveryMode.PaoDan;
		defaultPriceCode = "1201";
		// "1900-01-01" marks an unset date: isInDateRange treats any bound containing 1900 as
		// outside the range.
		startDate = "1900-01-01";
		endDate = "1900-01-01";
		currentCustomerId = ConvertUtils.emptyUuid;
		positioningMode = LocateMode.BuDingwei;
		bulkLimit = 0;
		emptyText = "";
		isAllowLogin = true;
		canSalesProfitRef = false;
		isMassDown = false;
		showMsg = false;
		isOpenedByPush = false;
		userDdwxs = -1;
		companyDdwxs = -1;
		isPrinting = false;
		isLogonSyncFlag = false;
		printAllowed = false;
		currentOrderGuid = ConvertUtils.emptyUuid;
		isLocked = false;
		currentCheckId = GuidHelper.emptyGuid();
		currentUserProfile = null;
		currentDownloader = null;
	}

	/**
	 * Reads the printerScale field of the user profile through ConvertUtils.toBoolean. The first
	 * profile access may query XT_YH through getUserProfile.
	 */
	public static boolean isSaleAllowed() {
		return ConvertUtils.toBoolean(getUserProfile().printerScale);
	}

	/**
	 * Returns false as soon as the parser carries a policy. Otherwise it shows the
	 * missing-company-archive prompt, skipped while another alert is showing so repeated calls do
	 * not stack dialogs, and returns true so callers fall back to their defaults.
	 */
	public static boolean hasNoCompanyArchive(StockPolicyParser downloadAnalyser) {
		if (downloadAnalyser != null && downloadAnalyser.policy != null) {
			return false;
		}
		if (!UiHelper.isAlertShowing())
			UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "未找到公司档案信息，请到后台【公司档案】-【系统设置】" +
					"重新保存后下载数据", new Object[0]);
		return true;
	}

	/** 可用库存的总重量 */
	public static BigDecimal getStockWeight() {
		// Sums KYKC × DWZL over every available-stock row; for example, rows (10, 2.5) and (4, 1)
		// give 25 + 4 = 29. A null table gives zero rather than throwing.
		Table stockTable = SalesRepository.getAvailableStock();
		if (stockTable == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal total = BigDecimal.ZERO;
		for (Row row : stockTable.rows) {
			total = total.add(row.getDecimal(row.table.getFieldIndex("KYKC"), -1)
					.multiply(row.getDecimal(row.table.getFieldIndex("DWZL"), -1)));
		}
		return total;
	}

	/** 可用库存的总体积 */
	public static BigDecimal getStockVolume() {
		// Same loop as getStockWeight but multiplies by DWTJ; for example, rows (3, 0.2) and (5,
		// 0.1) give 0.6 + 0.5 = 1.1.
		Table stockTable = SalesRepository.getAvailableStock();
		if (stockTable == null) {
			return BigDecimal.ZERO;
		}
		BigDecimal total = BigDecimal.ZERO;
		for (Row row : stockTable.rows) {
			total = total.add(row.getDecimal(row.table.getFieldIndex("KYKC"), -1)
					.multiply(row.getDecimal(row.table.getFieldIndex("DWTJ"), -1)));
		}
		return total;
	}

	/**
	 * Reads the DW column of the summary row from SalesRepository, or zero when no row comes back.
	 */
	public static BigDecimal getVehicleTonnage() {
		Row vehicleRow = SalesRepository.getStockSummary();
		if (vehicleRow == null) {
			return BigDecimal.ZERO;
		}
		return vehicleRow.getDecimal(vehicleRow.table.getFieldIndex("DW"), -1);
	}

	/**
	 * Reads the RJ column of the same summary row, with the same zero fallback.
	 */
	public static BigDecimal getVehicleVolume() {
		Row vehicleRow = SalesRepository.getStockSummary();
		if (vehicleRow == null) {
			return BigDecimal.ZERO;
		}
		return vehicleRow.getDecimal(vehicleRow.table.getFieldIndex("RJ"), -1);
	}

	/**
	 * Picks the date string from the user's day type. Type 1 is a day of the current month, passed
	 * through formatMonthDate; type 2 is a literal date held in value. Any other type defers to
	 * the company policy, where 1 and 2 mean the same, and falls back to today when there is no
	 * account, no policy, or a policy of another type. For example, type 1 with value "31" in a
	 * 30-day month gives the 30th. A non-numeric value throws NumberFormatException here, unlike
	 * getSaleDayOffset, which catches conversion errors.
	 */
	public static String getSaleDateText() {
		Date now = DateUtils.now();
		int dayType = ConvertUtils.toInt(getUserProfile().defaultTypeValue.type);
		switch (dayType) {
			case 1: // 某号
				return formatMonthDate(Integer.parseInt(getUserProfile().defaultTypeValue.value));
			case 2: // 固定日期
				return getUserProfile().defaultTypeValue.value;
			default: // 按公司配置，否则取系统日期
				if (getDownloader() != null) {
					StockPolicyParser info = getDownloader().getCompanyConfig();
					// hasNoCompanyArchive may show a prompt here as a side effect when the company
					// config has no policy.
					if (!hasNoCompanyArchive(info)) {
						StockPolicyParser.StockPolicy policy = info.policy;
						if (policy.type == 1) {
							return formatMonthDate(Integer.parseInt(policy.value));
						}
						if (policy.type == 2) {
							return policy.value;
						}
					}
				}
				return DateUtils.formatDate(now);
		}
	}

	/**
	 * 获取销售日期
	 * 
	 * @return
	 */
	public static int getSaleDayOffset() {
		// User type 1 returns the user's value, or 0 if the conversion throws. User type 0 uses
		// the company policy: policy type 0 gives 0 and type 1 gives the policy value. Every other
		// path, including no account, a missing archive, policy type 2 or user type 2, ends at the
		// final return 0.
		int dayType = ConvertUtils.toInt(getUserProfile().defaultTypeValue.type);

		switch (dayType) {
			case 1:
				try {
					return ConvertUtils
							.toInt(getUserProfile().defaultTypeValue.value);
				} catch (Exception e) {
					return 0;
				}

			case 0: {
				if (getDownloader() == null) return 0;
				StockPolicyParser info = getDownloader()
						.getCompanyConfig();
				if (hasNoCompanyArchive(info)) return 0;
				switch (info.policy.type) {
					case 0:
						return 0;
					case 1:
						return ConvertUtils.toInt(getDownloader()
								.getCompanyConfig().policy.value);
				}
				break;
			}
		}
		return 0;
	}

	/** 当前经销商配置 */
	public static CompanyProfile getDownloader() {
		// Returns null while no account is selected (empty GUID). Otherwise it looks up the
		// CompanyProfile once and caches it in currentDownloader, so after currentAccountId
		// changes, currentDownloader must be reset to null for the new account to load. A null
		// lookup result is not cached and is retried on the next call.
		if (currentAccountId.equals(GuidHelper.emptyGuid()))
			return null;
		if (currentDownloader != null)
			return currentDownloader;
		currentDownloader = CompanyProfile.findById(currentAccountId);
		return currentDownloader;
	}

	/**
	 * 是否在销售日期范围内
	 * 
	 * @return
	 */
	public static boolean isInDateRange() {
		// Rejects either bound that still holds the 1900 placeholder. Only after and before reject
		// a date, so a start or end equal to getToday still counts as in range.
		if (startDate.contains("1900") || endDate.contains("1900"))
			return false;
		Date start = DateUtils.parseDate(startDate);
		if (start.after(DateUtils.getToday()))
			return false;
		Date end = DateUtils.parseDate(endDate);
		if (end.before(DateUtils.getToday()))
			return false;
		return true;
	}

	/**
	 * @return 用户配置的售日类型，未配置时取公司配置的类型
	 */
	public static int getDefaultDayIndex() {
		// A user day type other than -1 and 0 wins; for example, user type 2 returns 2. Types -1
		// and 0 fall through to the company policy type, or to 0 when there is no account or
		// archive.
		int dayType = ConvertUtils.toInt(getUserProfile().defaultTypeValue.type);
		if (dayType != -1 && dayType != 0) {
			return dayType;
		}
		if (getDownloader() == null) return 0;
		StockPolicyParser info = getDownloader().getCompanyConfig();
		if (hasNoCompanyArchive(info)) return 0;
		return info.policy.type;
	}

	/** 获取业务员手机号 */
	public static String getSalesmanPhone() {
		// Looks the phone up from rs_ygda by salesmanGuid only while the cached value is empty, so
		// an empty result is queried again on the next call.
		if (UserSession.salesmanPhone.isEmpty()) {
			UserSession.salesmanPhone = DbUtils.queryStringArgs(
					"select dh from rs_ygda where ywyid = ? ",
					new String[] { UserSession.salesmanGuid.toString() });
		}
		return UserSession.salesmanPhone;
	}

	/** 获取登录用户的配置信息 */
	public static PrintSettings getUserProfile() {
		// Builds the profile on the first call from the XT_YH row whose Id is userId. Only the id
		// and user_config are carried into PriceOption, and UserConfigManager turns them into the
		// PrintSettings cached in currentUserProfile. With no matching row, options is passed
		// without userConfig.
		if (currentUserProfile == null) {
			UUID loginId = UserSession.userId;
			String sql = "select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n"
					+ ",[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n"
					+ ",[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n"
					+ ",[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n"
					+ ",[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n"
					+ ",[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n"
					+ ",[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n"
					+ ",[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n"
					+ ",[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n"
					+ " FROM [XT_YH]  where Id = ?";
			Cursor cs = DbUtils.rawQueryWithArgs(
					sql, new String[]{loginId.toString()});
			PriceOption options = new PriceOption();
			options.id = loginId;
			try {
				if (cs.moveToNext()) {
					cs.getString(cs.getColumnIndex("Name"));
					options.userConfig = cs.getString(cs.getColumnIndex("user_config"));
					ConvertUtils.toUuid(cs.getString(cs.getColumnIndex("yhzid")));
				}
			} finally {
				// Closing in finally releases the cursor even when a column lookup throws.
				cs.close();
			}
			currentUserProfile = new UserConfigManager(options).queryUserConfig();
		}
		return currentUserProfile;
	}

	/**
	 * Parses user_config from the first xt_yh row straight into currentUserProfile, without the
	 * id-based query that getUserProfile uses. If data has been downloaded before (last update is
	 * not the 1900 placeholder) but the config is empty, it prompts the user to re-save
	 * permissions in the back office. Because the static initializer calls this method, any
	 * exception is caught and only logged, and a logging failure is only printed, so class loading
	 * is not aborted.
	 */
	public static void loadUserProfile() {
		try {
			Table resultTable = DbUtils.query("select * from xt_yh").getTable(0);
			if (resultTable.getRowCount() > 0) {
				Row userRow = resultTable.getRow(0);
				String configStr = userRow.getString(userRow.table
						.getFieldIndex("user_config"));
				currentUserProfile = UserConfigManager.parseUserConfig(configStr);

				if (!AppConfig.getLastUpdate().equals("1900-01-01") && (configStr == null || configStr.isEmpty())) {
					if (!UiHelper.isAlertShowing()) {
						UiHelper.showMessage((MainActivity) UiHelper.currentActivity,
								"未找到用户权限信息，请到后台【用户管理】-【用户权限】重新保存后下载数据", new Object[0]);
					}
					return;
				}
			}
		} catch (Exception e) {
			try {
				SalesQueries.writeLog("初始化UserProfile时错误！", e.getMessage());
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * These three checks each read one profile field through ConvertUtils.toBoolean, so whichever
	 * runs first may trigger the database load in getUserProfile.
	 */
	public static boolean isDiscountAllowed() {
		return ConvertUtils.toBoolean(getUserProfile().sfclMode);
	}

	public static boolean isPriceVisible() {
		return ConvertUtils.toBoolean(getUserProfile().offlineLoginMode);
	}

	public static boolean isMonthlyCollectionAllowed() {
		return ConvertUtils.toBoolean(getUserProfile().maxSupplierCount);
	}

	/** 本月指定的日期，超出月末时取月末 */
	@SuppressLint("DefaultLocale")
	public static String formatMonthDate(int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.roll(Calendar.DAY_OF_MONTH, -1);
		int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
		String month = DateUtils.format(DateUtils.now(), "yyyy-MM");
		if (lastDay < day) {
			return String.format("%s-%d", month, lastDay);
		}
		if (day < 10) {
			return String.format("%s-0%d", month, day);
		}
		return String.format("%s-%d", month, day);
	}

	/** 客户未设置 DDWXS 时依次取用户、公司的设置 */
	public static boolean isDdwxsEnabled(UUID customerId) {
		// Resolution order is the customer's XS_KHDA.DDWXS when a non-empty id is given, then
		// userDdwxs, then companyDdwxs, with -1 meaning unset at each level. Only a final value of
		// 1 returns true. For example, customer -1 and user 0 give false without ever consulting
		// the company value.
		int setting;
		if (customerId.compareTo(GuidHelper.emptyGuid()) != 0) {
			setting = DbUtils.queryInt("SELECT DDWXS FROM XS_KHDA WHERE ID = ?",
					new String[]{customerId.toString()});
		} else {
			setting = -1;
		}
		if (setting == -1) {
			setting = userDdwxs;
		}
		if (setting == -1) {
			setting = companyDdwxs;
		}
		return setting == 1;
	}

	/**
	 * Sends a one-element JSON list holding jgid and yhid, DES-encrypted with DesUtils.KEY, to
	 * upload_jpush_id. Failures are only printed, so the caller never learns whether the upload
	 * succeeded.
	 */
	public static void uploadJPushId(String jpushId) {
		ArchiveDownloader client = new ArchiveDownloader();
		HashMap<String, String> map = new HashMap<>(1);
		map.put("jgid", jpushId);
		map.put("yhid", userId.toString());
		ArrayList<HashMap<String, String>> list = new ArrayList<>(1);
		list.add(map);
		String json = JsonUtil.toJson(list);
		try {
			client.requestWithTimeout("upload_jpush_id", DesUtils.encrypt(json, DesUtils.KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null profile is ignored. Otherwise it repeats getUserProfile's XT_YH read to build a
	 * PriceOption carrying the id and the stored user_config, then hands the profile to
	 * UserConfigManager to save. currentUserProfile itself is not changed here.
	 */
	public static void saveUserProfile(PrintSettings profile) {
		if (profile == null) {
			return;
		}
		UUID loginId = UserSession.userId;
		String sql = "select [Id],[Name],[Mm],[Description],[VehicleId],[StockId],[SalesManId]\n"
				+ ",[CompanyName],[CompanySimpleName],[CompanyPhone],[VehicleNum],[CompanyId],[SalerCustomerId]\n"
				+ ",[AllowModifyPrice],[Latitude],[Longitude],[AllowLookStock],[PrintProduceDate],[StockSequence]\n"
				+ ",[AccountType],[DivisionId],[DivisionName],[SwipeForSale],[PTXX],[PWXX],[GSPTXX],[GSPWXX]\n"
				+ ",[SaleTypeList],[JFKSRQ],[JFJSRQ],[XGYH],[ZHCJJ],[YXSYYE],[ZDTHHCK],[CLCKID],[THCKID],[YXFKC]\n"
				+ ",[ZDHC],[QYXNK],[YHFS],[ZDSHKH],[DWFS],[AllowModifyPriceReturn],[ywyxm],[JCKHWZ],[QYBJLX],[SKSKFS]\n"
				+ ",[SKFL],[SKFDE],[WJZDSCLX],[WJZDXZLX],[SFJDPZ],[SFLDPZ],[SKARGS],[QYYEFL],[SFKTSC],[YSXDDJKC]\n"
				+ ",[YSJDXZKC],[XPGS],[ddsbscrq],[JDXZLSSJ],[SFYSKSYFPC],[SFDHSYFPC],[ZDLSSJBCTS],[zdyldy],[companyguid]\n"
				+ ",[sfwxts],[DDWXS],[GSDDWXS],[MRYS_YXZHPP],[user_config],[GCYWYID],[SFFPPSXJ],[SFKTLKSC], [yhzid] \n"
				+ " FROM [XT_YH]  where Id = ?";
		Cursor cs = DbUtils.rawQueryWithArgs(
				sql, new String[]{loginId.toString()});
		PriceOption options = new PriceOption();
		options.id = loginId;
		try {
			if (cs.moveToNext()) {
				cs.getString(cs.getColumnIndex("Name"));
				options.userConfig = cs.getString(cs.getColumnIndex("user_config"));
				ConvertUtils.toUuid(cs.getString(cs.getColumnIndex("yhzid")));
			}
		} finally {
			cs.close();
		}
		new UserConfigManager(options).saveUserConfig(profile);
	}

	/**
	 * 以当前公司标识设置极光推送的标签
	 */
	public static void setJPushTags(Context context) {
		// The tag is the server address up to its first '.', lower-cased, and it is sent to JPush
		// with sequence 1000 whenever no tag is stored or the stored one differs. The stored
		// preference is only read here, never written. A server address without '.' makes
		// substring throw.
		String tag = new PreferenceValue(
				CurrentApplication.getAppComponent().context, "userJPushTag", "").get();
		String currentCompanyId = AppConfig.getServerAddress();
		String temp = currentCompanyId.substring(0,
				currentCompanyId.indexOf('.')).toLowerCase();
		if (tag.isEmpty() || !tag.equals(temp)) {
			HashSet<String> tags = new HashSet<String>(1);
			tags.add(temp);
			JPushInterface.setTags(context, 1000, tags);
		}
	}

	public static boolean isPrintAllowedFlag() {
		return printAllowed;
	}

	public static boolean isAllowLogin() {
		return isAllowLogin;
	}

	/** 今天不在工作日中的提示，days 依次为星期一至星期天，"0" 表示非工作日 */
	public static String getNotWorkdayMessage(String[] days) {
		StringBuilder builder = new StringBuilder("今天");
		builder.append(DateUtils.getWeekName(DateUtils.now()));
		builder.append("不在工作日中，工作日为：");
		for (int i = 0; i < 7; i++) {
			if (!days[i].equalsIgnoreCase("0")) {
				String dayName;
				switch (i) {
					case 0:
						dayName = "星期一、";
						break;
					case 1:
						dayName = "星期二、";
						break;
					case 2:
						dayName = "星期三、";
						break;
					case 3:
						dayName = "星期四、";
						break;
					case 4:
						dayName = "星期五、";
						break;
					case 5:
						dayName = "星期六、";
						break;
					case 6:
						dayName = "星期天、";
						break;
					default:
						continue;
				}
				builder.append(dayName);
			}
		}
		int last = builder.lastIndexOf("、");
		return last < 0 ? builder.toString() : builder.deleteCharAt(last).toString();
	}

	/**
	 * Null or empty input keeps the current code, which starts as the value set in the static
	 * block.
	 */
	public static void setPriceCode(String str) {
		if (str == null || str.equals("")) {
			return;
		}
		defaultPriceCode = str;
	}

	/**
	 * isFirstRun is never assigned in this class, so this stays false unless other code sets the
	 * field.
	 */
	public static boolean isFirstLoad() {
		return isFirstRun;
	}

	public static boolean canFetchData() {
		return canFetchData;
	}

	/**
	 * @return 未设置时为2401
	 */
	public static int getBulkLimit() {
		// Any nonzero bulkLimit, including a negative one, is returned unchanged.
		if (bulkLimit == 0) {
			return 2401;
		}
		return bulkLimit;
	}

	public static UUID getSalesmanGuid() {
		return salesmanGuid;
	}

	public static String getSalesmanCode() {
		return salesmanCode;
	}

	public static UUID getLoginUserId() {
		return loginUserId;
	}

	public static String getLoginTime() {
		return loginTime;
	}

	/** 用户配置中的 loginTime1，缺省为 "00002359" */
	public static String getLoginTimeFromConfig() {
		// Reads user_config from xt_yh directly rather than from the cached profile. A missing
		// loginTime1 key, or a JSON parse error (which is logged), gives the default.
		String configStr = DbUtils.queryString("SELECT user_config from xt_yh");
		try {
			JSONObject config = new JSONObject(configStr);
			if (config.has("loginTime1")) {
				return config.getString("loginTime1");
			}
		} catch (JSONException e) {
			SalesQueries.writeLog("解析json", e.getMessage());
		}
		return "00002359";
	}

	public static boolean isCompanyInfoLoaded() {
		return hasCompanyInfo;
	}

	/**
	 * Returns the stored isCostAllowed flag as is; nothing is computed or queried.
	 */
	public static boolean hasCost() {
		return isCostAllowed;
	}

	public static boolean isPrinting() {
		return isPrinting;
	}
}
