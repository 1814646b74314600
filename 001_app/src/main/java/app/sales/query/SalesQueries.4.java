package app.sales.query;
import android.content.ContentValues;
import android.util.Log;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import app.sales.UserPermission;
import app.config.AttendanceRecord;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import app.json.JsonUtil;
import com.google.gson.JsonObject;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

public class SalesQueries
{
	public static String[] stringItems;
	public static String[] stringCodes;
	public static int[] intCodes;

	public static int countOverdueReceivables(UUID customerId)
	{
		UUID rootId = getRootCustomerId(customerId);
		if (getSafetyCreditDays(rootId).equals("--"))
		{
			return 0;
		}
		else
		{
			int days = Integer.parseInt(getSafetyCreditDays(rootId));
			Date limit = DateUtils.addDays(DateUtils.now(), -days);
			String root = rootId.toString();
			return DbUtils.queryInt("select count(*) from cw_yisk where khid = ? and ye > 0 and sfzf = 0 and rq < ? " + (UserSession.isFirstLoad ? "and ppid in (select distinct ppid from xs_ppkhye where khid = ? and (jrysk <>0 or jryisk <> 0 or jrye <> 0) and sfzf = 0 ) " : "and ppid in (select distinct ppid from xs_ppkhye where khid = ? and jrye < 0 and sfzf = 0 ) "), new String[]{root, DateUtils.formatDateTime(limit), root});
		}
	}


	public static BigDecimal sumTodayPayments()
	{
		String today = DateUtils.getTodayString();
		Date start = DateUtils.parseDate(today + " 00:00:00");
		Date end = DateUtils.addDays(start, 1);
		Table payments = queryOutbound("", start, end, true, 1);
		BigDecimal total = BigDecimal.ZERO;
		Iterator it = payments.rows.iterator();
		while (it.hasNext())
		{
			Row r = (Row) it.next();
			final int fIFKID = r.table.getFieldIndex("CKLXID");
			if (r.getInt(fIFKID) == 304)
				total = total.subtract(r.getDecimal(r.table.getFieldIndex("SJK"), -1));
			else
				total = total.add(r.getDecimal(r.table.getFieldIndex("SJK"), -1));
		}
		return total.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal loadTodaySales()
	{
		Callable<BigDecimal> task = new Callable<BigDecimal>()
		{
			@Override
			public BigDecimal call()
			{
				JsonObject jo = new JsonObject();
				jo.addProperty("ywyid", UserSession.salesmanGuid.toString());
				String input = DesUtils.encrypt(jo.toString(), "CHANGEME");
				Settings2 resp = new ApiRequest().callService("load_xstj_today", input);
				return resp.code == 0 ? new BigDecimal(resp.remark) : BigDecimal.ZERO;
			}
		};

		Future<BigDecimal> f = CurrentApplication.requestExecutor.submit(task);
		BigDecimal result;

		try
		{
			result = f.get(4, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result = sumSalesOnDate(DateUtils.now());
		}

		return result;
	}

	public static void saveLoginUser()
	{
		String oldUserConfig = "";

		try
		{
			oldUserConfig = DbUtils.queryString("SELECT user_config from xt_yh");
			DbUtils.beginTransaction2();
			DbUtils.executeStatement(" DELETE FROM [XT_YH] WHERE Id = ?; ", new String[]
					{UserSession.userId.toString()});
			ContentValues values = new ContentValues();
			values.put("Id", UserSession.userId.toString());
			values.put("Name", UserSession.lastErrorMessage);
			values.put("Mm", UserSession.lastSaveResult);
			values.put("Description", UserSession.sessionKey);
			values.put("VehicleId", UserSession.loginUserId.toString());
			values.put("StockId", UserSession.companyId.toString());
			values.put("SalesManId", UserSession.salesmanGuid.toString());
			values.put("CompanyName", UserSession.defaultDeptName);
			values.put("CompanySimpleName", UserSession.defaultWarehouseName);
			values.put("CompanyPhone", UserSession.defaultSalesmanName);
			values.put("VehicleNum", UserSession.loginTime);
			values.put("CompanyId", UserSession.currentAccountId.toString());
			values.put("SalerCustomerId", UserSession.warehouseId.toString());
			values.put("AllowModifyPrice", ConvertUtils.boolToString(UserSession.isPrintEnabled));
			values.put("AllowModifyPriceReturn", ConvertUtils.boolToString(UserSession.isLocked));
			values.put("Latitude", (UserSession.lastSyncTime));
			values.put("Longitude", (UserSession.lastLoginDate));
			values.put("AllowLookStock", ConvertUtils.boolToString(UserSession.isCustomerMode));
			values.put("PrintProduceDate", ConvertUtils.boolToString(UserSession.hasCompanyInfo));
			values.put("StockSequence", String.valueOf(UserSession.reportDays));
			values.put("AccountType", String.valueOf(UserSession.currentSaleType.code));
			values.put("DivisionId", UserSession.stockId.toString());
			values.put("DivisionName", UserSession.currentOrderNo);
			values.put("SwipeForSale", String.valueOf(UserSession.canPrintOrder));
			values.put("PTXX", UserSession.currentCustomerName);
			values.put("PWXX", UserSession.pwxx);
			values.put("GSPTXX", UserSession.currentWarehouseId);
			values.put("SaleTypeList", UserSession.defaultPriceCode);
			values.put("JFKSRQ", UserSession.startDate);
			values.put("JFJSRQ", UserSession.endDate);
			values.put("XGYH", ConvertUtils.boolToString(UserSession.isCrossSaleAllowed));
			values.put("ZHCJJ", ConvertUtils.boolToString(UserSession.isPriceEditable));
			values.put("YXSYYE", ConvertUtils.boolToString(UserSession.isInventoryVisible));
			values.put("YXFKC", ConvertUtils.boolToString(UserSession.isSalesmanMode));
			values.put("ZDTHHCK", UserSession.customerGuid.toString());
			values.put("CLCKID", UserSession.salesmanId.toString());
			values.put("THCKID", UserSession.divisionId.toString());
			values.put("ZDHC", Boolean.valueOf(UserSession.isFirstRun));
			values.put("QYXNK", ConvertUtils.boolToString(UserSession.isDownloadBusy));
			values.put("YHFS", Integer.valueOf(UserSession.customerLevel));
			values.put("ZDSHKH", ConvertUtils.boolToString(UserSession.isNetworkReady));
			values.put("DWFS", ("" + UserSession.positioningMode.code));
			values.put("ywyxm", (UserSession.salesmanCode));
			values.put("JCKHWZ", ConvertUtils.boolToString(UserSession.isOnline));
			values.put("QYBJLX", ConvertUtils.boolToString(UserSession.isSyncEnabled));
			values.put("SKSKFS", "0");
			values.put("SKFL", "0");
			values.put("SKFDE", "0");
			values.put("SKARGS", UserSession.emptyText);
			values.put("WJZDSCLX", ("" + UserSession.defaultDays));
			values.put("WJZDXZLX", ("" + UserSession.pageSize));
			values.put("SFJDPZ", ConvertUtils.boolToString(UserSession.isApproved));
			values.put("SFLDPZ", ConvertUtils.boolToString(UserSession.isDirty));
			values.put("qyyefl", ConvertUtils.boolToString(UserSession.isFirstLoad));
			values.put("sfktsc", ConvertUtils.boolToString(UserSession.hasDownloadError));
			values.put("ysxddjkc", ConvertUtils.boolToString(UserSession.isMultiUser));
			values.put("ysjdxzkc", ConvertUtils.boolToString(UserSession.hasExported));
			values.put("xpgs", Integer.valueOf(UserSession.retryCount));
			values.put("ddsbscrq", ConvertUtils.boolToString(UserSession.isUploading));
			values.put("jdxzlssj", ConvertUtils.boolToString(UserSession.isDownloading));
			values.put("SFYSKSYFPC", ConvertUtils.boolToString(UserSession.isSyncing));
			values.put("SFDHSYFPC", ConvertUtils.boolToString(UserSession.isPaused));
			values.put("ZDLSSJBCTS", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.timeoutSeconds))));
			values.put("ZDYLDY", ConvertUtils.boolToString(UserSession.isReadOnly));
			values.put("companyGuid", UserSession.currentGuid.toString());
			values.put("sfwxts", ConvertUtils.boolToString(UserSession.isAutoSync));
			values.put("ddwxs", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.minDiscount))));
			values.put("gsddwxs", Integer.valueOf(ConvertUtils.toInt(Integer.valueOf(UserSession.maxDiscount))));
			values.put("user_config", oldUserConfig);
			values.put("SFFPPSXJ", ConvertUtils.boolToString(UserSession.isSyncWifiOnly));
			values.put("GCYWYID", UserSession.lastOrderId.toString());
			values.put("MRYS_YXZHPP", ConvertUtils.boolToString(UserSession.isOpenedByPush));
			values.put("GSPWXX", UserSession.currentRoute);
			values.put("SFKTLKSC", Boolean.valueOf(UserSession.isTrial));
			values.put("yhzid", UserSession.currentCheckId.toString());
			if (DbUtils.insert("XT_YH", values) < 0)
				writeLog("\u4fdd\u5b58\u7528\u6237\u767b\u9646\u6570\u636e\u5931\u8d25", "\u7528\u6237" + UserSession.lastErrorMessage);
			DbUtils.commitTransaction();
			UserSession.getUserProfile();
		}
		catch (Exception e)
		{
			DbUtils.rollbackTransaction();
			throw e;
		}
	}

	public static Table queryBrandsForSalesman()
	{
		String sql = "select a.id, a.ppmc, a.sfzhpp, 0 qkje, '' ysje, 0 px from xs_pp a\n"
				+ "left join xs_sybppdy b on a.id = b.ppid\n"
				+ "left join xs_ywyda c on b.sybid = c.ywylbid\n"
				+ "where a.sfzf = 0 \n"
				+ "and b.sfzf = '0' \n"
				+ "and c.id = '"
				+ UserSession.salesmanGuid
				+ "' and (a.id = a.SKDYPP or a.SKDYPP = '00000000-0000-0000-0000-000000000000')";
		ResultSet ds = DbUtils.query(sql);
		if (ds.tables.size() <= 0)
		{
			return null;
		}
		if (ds.getTable(0).rows.size() > 0)
		{
			return ds.getTable(0).sort(new Field2("sfzhpp", Field2.Direction.DESC), new Field2("ppmc"));
		}
		else
			return null;
	}

	public static void uploadGpsData()
	{
		if (getUnuploadedGps(UserSession.salesmanGuid, 20).getRowCount() <= 0)
			return;
		try
		{
			uploadGpsLocations();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			SocketClient client = UiHelper.getServerConfig();
			Packet response;
			while (true)
			{
				Table gpsList = getUnuploadedGps(UserSession.salesmanGuid, 20);
				if (gpsList.getRowCount() <= 0)
				{
					client.disconnect();
					return;
				}
				response = client.sendQuery(40101, JsonUtil.toJson(gpsList));
				if (response != null && response.type == 0)
				{
					for (Row r : gpsList.rows)
						markGpsUploaded(r.getUuid(r.table.getFieldIndex("id")));
					continue;
				}
				// without any response the batch is sent again
				if (response != null)
					break;
			}
			Settings2 result = JsonUtil.parseResult(response.text);
			String message = result.name;
			client.disconnect();
			throw new RuntimeException("GPS\u6570\u636e\u4e0a\u4f20\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + message);
		}
	}

	public static UUID findLatestCheckinId(UUID attendanceId, UUID customerId)
	{
		UUID id = null;
		try
		{
			Table t = DbUtils.query("SELECT id FROM XS_YWYKQCB where khid = ? and ddsj = ldsj and kqzbid = ? and (ddsj >= ? and ddsj < ?) ORDER BY DDSJ DESC LIMIT 1", new String[]
					{customerId.toString(), attendanceId.toString(), DateUtils.getTodayString(),
					 DateUtils.format2(
							 DateUtils.addDays(DateUtils.now(), 1),
							 "yyyy-MM-dd")
					}).getTable(0);
			if (t.getRowCount() <= 0)
			{
				AttendanceRecord asm = null;
				StockRefreshTask task = new StockRefreshTask(customerId, attendanceId);
				Future f = CurrentApplication.backgroundExecutor.submit(task);
				try
				{
					Settings2 result = (Settings2) f.get(5, TimeUnit.SECONDS);
					if (result.code == 0)
					{
						asm = AttendanceRecord
								.fromQuery(
										result.source
												.getTable(0).getRow(0)
								);
						asm.submitted = true;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				if (asm != null)
				{
					JsonUtil.saveAttendanceRecord(asm);
					return asm.id;
				}
				else
					return null;
			}
			Row r = t.getRow(0);
			id = r.getUuid(r.table.getFieldIndex("id"));
			return id;
		}
		catch (Exception e)
		{
			Log.e(SalesQueries.class.getSimpleName(), e.getMessage());
			return null;
		}
	}

	public static Row fetchUserCdPermission(UUID userGroupId, UUID cdId)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("yhzid", userGroupId.toString());
			jsonObject.put("cdid", cdId.toString());
			String data = DesUtils.encrypt(jsonObject.toString(), "CHANGEME");

			ApiRequest request = new ApiRequest();
			String apiName = "get_xt_yhzqx";
			Settings2 result = request.callService(apiName, data);
			if (result.code == 0)
			{
				Table t = result.source.getTable(0);
				if (t.getRowCount() > 0)
				{
					Row row = t.getRow(0);
					UserPermission permission = new UserPermission();
					permission.id = row.getUuid(row.table.getFieldIndex("id"));
					permission.cdid = row.getUuid(row.table.getFieldIndex("cdid"));
					permission.yhzid = row.getUuid(row.table.getFieldIndex("yhzid"));
					permission.field1 = row.getBoolean("Field1");
					permission.field2 = row.getBoolean("Field2");
					permission.field3 = row.getBoolean("Field3");
					permission.field4 = row.getBoolean("Field4");
					permission.field5 = row.getBoolean("Field5");
					permission.field6 = row.getBoolean("Field6");
					permission.field7 = row.getBoolean("Field7");
					permission.field8 = row.getBoolean("Field8");
					permission.field9 = row.getBoolean("Field9");
					permission.field10 = row.getBoolean("Field10");
					permission.field11 = row.getBoolean("Field11");
					permission.field12 = row.getBoolean("Field12");
					permission.field13 = row.getBoolean("Field13");
					permission.field14 = row.getBoolean("Field14");
					permission.field15 = row.getBoolean("Field15");
					permission.field16 = row.getBoolean("Field16");
					permission.field17 = row.getBoolean("Field17");
					permission.field18 = row.getBoolean("Field18");
					permission.field19 = row.getBoolean("Field19");
					permission.field20 = row.getBoolean("Field20");
					try
					{
						DbUtils.beginTransaction2();
						DbUtils.executeSql("delete from xt_yhzqxs where id = '" + permission.id.toString() + "'");
						permission.save();
						DbUtils.commitTransaction();
					}
					catch (Exception e)
					{
						DbUtils.rollbackTransaction();
						e.printStackTrace();
					}
					return row;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			writeLog("\u83b7\u53d6\u6743\u9650\u9519\u8bef", e.getMessage());
		}
		final String sql = "SELECT ID, CDID, Field1, Field2, Field3, Field4, Field5, Field6, Field7, Field8, Field9, Field10\n" +
				",Field11, Field12, Field13, Field14, Field15, Field16, Field17, Field18, Field19, Field20\n" +
				"\tFROM XT_YHZQXS where YHZID = ? and cdid = ? ";
		ResultSet rs = DbUtils.query(sql, new String[]
				{userGroupId.toString(), cdId.toString()});
		if (rs.getTableCount() > 0)
		{
			if (rs.getTable(0).getRowCount() > 0)
				return rs.getTable(0).getRow(0);
			else
				return null;
		}
		return null;
	}

	public static void syncPendingOrders(boolean throwOnError) throws Exception
	{
		Table pending = getSalesmanOrders(UserSession.salesmanGuid);
		if (pending.rows.size() <= 0)
			return;
		for (Row r : pending.rows)
		{
			UUID orderId = r.getUuid(r.table.getFieldIndex("ID"));
			int code = -1;
			String explain = "";
			AttendanceRecord checkin = AttendanceRecord.findById(orderId);
			if (!JsonUtil.uploadAttendanceRecord(checkin))
			{
				SocketClient sc = UiHelper.getServerConfig();
				Packet resp = sc.sendQuery(10102, new StringBuilder("[").append(JsonUtil.toJson(r)).append("]")
						.toString());
				sc.disconnect();
				if (resp != null && resp.type == 0)
					code = 0;
				else
					explain = resp != null ? resp.text : "";
			}
			else
				code = 0;
			if (code == 0)
			{
				ContentValues values = new ContentValues();
				values.put("SFSC", ConvertUtils.boolToString(true));
				DbUtils.update2("XS_YWYKQCB", values, "ID = ?", new String[]
						{orderId.toString()});
			}
			else if (!throwOnError)
				throw new Exception("");
		}
	}

	public static int countDistinctProducts()
	{
		Date today = DateUtils.now();
		String sql = "select count(distinct cpid) a from xs_pdzb a\n" +
				"left join xs_pdcb b on a.id = b.zbid\n" +
				"where a.rq >= ? and a.rq < ? \n" +
				"and b.sfpd = 1";
		return DbUtils.queryInt(sql, new String[]
				{DateUtils.getTodayString(),
				 DateUtils.formatDate(DateUtils.addDays(today, 1))
				});
	}

	public static String buildCustomerIdSubquery()
	{
		boolean paged = UserSession.currentSaleType == DeliveryMode.PeiSong || UserSession.currentSaleType == DeliveryMode.ChunPeisong;
		String sql = new StringBuilder("( SELECT DISTINCT A.ID FROM XS_KHDA A INNER JOIN XS_XLDY B ON A.ID = B.KHID " +
				"INNER JOIN XS_YWYXLDY C ON C.XLID = B.XLID " +
				"WHERE C.YWYID = ").append("'")
				.append(UserSession.salesmanGuid.toString()).append("' AND A.SFZF = 0 AND B.SFZF = 0 AND C.SFZF = 0 ")
				.toString();
		if (paged)
			sql += " UNION SELECT DISTINCT KHID FROM XS_DDZB  WHERE ZT = '104' AND SFZF = 0 ";
		sql += " ) ";
		return sql;
	}

	public static String formatConvertedQuantity(UUID productId, int quantity)
	{
		Table pt = getProductDetail(productId);
		if (pt != null && pt.getRowCount() > 0)
		{
			Row r = pt.getRow(0);
				return formatQuantityThreeUnits(quantity, r.getInt(r.table.getFieldIndex("zlhsbl")),
						r.getString(r.table.getFieldIndex("zjjldw")),
						r.getString(r.table.getFieldIndex("lsjldw")),
						r.getInt(r.table.getFieldIndex("zjhsbl")),
						r.getString(r.table.getFieldIndex("zjldw")));
		}
		else
			return String.valueOf(quantity);
	}

	public static void uploadCustomerArchives()
	{
		String sql = "SELECT * FROM XS_KHDATemp WHERE SFSC = 0";
		Table temp = DbUtils.query(sql).getTable(0);
		for (Row r : temp.rows)
		{
			int code = -1;
			UUID id = r.getUuid(r.table.getFieldIndex("Id"));
			String explain = "";
			try
			{
				String json;
				JsonObject jo = new JsonObject();
				jo.addProperty("khid", r.getString(r.table.getFieldIndex("id")));
				jo.addProperty("khmc", r.getString(r.table.getFieldIndex("khmc")));
				jo.addProperty("khlbid", r.getString(r.table.getFieldIndex("khlbid")));
				jo.addProperty("spkh", r.getString(r.table.getFieldIndex("spkh")));
				jo.addProperty("khbh", r.getString(r.table.getFieldIndex("khbh")));
				jo.addProperty("xlid", r.getString(r.table.getFieldIndex("xlid")));
				jo.addProperty("qyid", r.getString(r.table.getFieldIndex("qyid")));
				jo.addProperty("lxr", r.getString(r.table.getFieldIndex("lxr")));
				jo.addProperty("xxdz", r.getString(r.table.getFieldIndex("xxdz")));
				jo.addProperty("dh", r.getString(r.table.getFieldIndex("dh")));
				jo.addProperty("lat", r.getString(r.table.getFieldIndex("AliLat")));
				jo.addProperty("lng", r.getString(r.table.getFieldIndex("AliLng")));
				jo.addProperty("bz", r.getString(r.table.getFieldIndex("bz")));
				jo.addProperty("khlxid", r.getString(r.table.getFieldIndex("khlxid")));
				jo.addProperty("khjfxs", Integer.valueOf(1));
				jo.addProperty("bfzq", r.getString(r.table.getFieldIndex("bfzq")));
				jo.addProperty("skfsid", r.getString(r.table.getFieldIndex("sklbid")));
				jo.addProperty("zdshkh", Boolean.valueOf(r.getInt(r.table.getFieldIndex("zt")) == 1));
				jo.addProperty("ywyid", r.getString(r.table.getFieldIndex("ywyid")));
				jo.addProperty("xldyid", r.getString(r.table.getFieldIndex("xldyid")));
				jo.addProperty("qykhhfid", r.getString(r.table.getFieldIndex("qykhhfid")));
				jo.addProperty("czr", r.getString(r.table.getFieldIndex("ywyms")));
				json = jo.toString();
				String data = DesUtils.encrypt(json, "CHANGEME");
				Settings2 result = new ApiRequest().callApi("api_Customer_saveCustomer", data);
				if (result.code == 0)
					code = 0;
				else
				{
					code = -2;
					explain = result.name;
				}
			}
			catch (Exception e)
			{
				code = -1;
			}
			if (code == -2)
			{
				String bz = r.getString(r.table.getFieldIndex("BZ"));
				bz = UiHelper.sanitizeFileName(bz);
				r.values[r.table.getFieldIndex("bz")] = bz;
				String json = new StringBuilder("[").append(JsonUtil.toJson(r)).append("]").toString();
				SocketClient client = UiHelper.getServerConfig();
				Packet response = client.sendQuery(8001, json);
				client.disconnect();
				if (response != null)
				{
					code = response.type;
					explain = response.text;
				}
				else
					explain = "\u7ec8\u7aef\u63d0\u793a\uff1a\u672a\u80fd\u8fde\u63a5\u7684\u670d\u52a1\u7aef\uff01";
			}
			if (code == 0)
			{
				ContentValues values = new ContentValues();
				values.put("sfsc", Integer.valueOf(1));
				DbUtils.update2("XS_KHDATemp", values, " id = ?", new String[]
						{id.toString()});
			}
			else
			{
				if (code != 0)
				{
					throw new RuntimeException("\u65b0\u589e\u5ba2\u6237\u6863\u6848\u6570\u636e\u4e0a\u4f20\u5931\u8d25\uff0c\u9519\u8bef\u4fe1\u606f\uff1a" + explain);
				}
			}
		}
	}

}
