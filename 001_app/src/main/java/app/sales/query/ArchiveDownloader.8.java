package app.sales.query;

import app.config.AppConfig;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.HttpUploader;
import app.util2.UiHelper;
import base.json.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Download and sync routines for archive and order data.
public class ArchiveDownloader
{
	public MainActivity context = null;
	public ArchiveDownloader() { }
	public ArchiveDownloader(MainActivity context) { this.context = context; }

	public final void syncCompanyArchive(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "公司档案", table.rowCount()));
		String[] fields = new String[] { "ID", "gsmc", "sfzgs", "baidulat", "baidulng", "alilat", "alilng", "company_config", "pzt_config" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "xs_gsda", "公司档案", fs);
	}

	public final void syncProductStock(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "产品库存", table.rowCount()));
		String[] fields = new String[] { "ID", "GSID", "CKID", "CPID", "SCRQ", "KYKC", "XSKYKC", "ZRKC", "XSZRKC", "RKSL", "XSRKSL", "CKSL", "XSCKSL", "TZSL", "XSTZSL", "RQ", "YCKSL" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_KC", "产品库存", fs);
	}

	public final void syncWarehouseStock(Table table)
	{
		for (Row r : table.rows)
		{
			if (r == null)
				continue;
			StateStore.registerWarehouseId(r.getUuid(r.table.getFieldIndex("ckid")));
		}
		String[] fields = new String[] { "ID", "GSID", "CKID", "CPID", "SCRQ", "KYKC", "XSKYKC", "ZRKC", "XSZRKC", "RKSL", "XSRKSL", "CKSL", "XSCKSL", "TZSL", "XSTZSL", "RQ", "YCKSL", "sfzf" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "xs_kc", "库存", fs, "Id", false);
	}

	public final void syncCompetitorProducts(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "竞品产品档案", table.rowCount()));
		String[] fields = new String[] { "ID", "JPCPLBID", "CPBM", "CPBH", "CPMC", "GGXH", "TM", "ZJTM", "ZJM", "ZJJLDWID", "LSJLDWID", "ZLHSBL", "DWZL", "DHBS", "PJZL", "JG", "CBJG", "BZQ", "TQYJTS", "SFJLCP", "SFZF", "SLJFXS", "JEJFXS", "DKWLX", "ZCPID", "ZDSJ", "ZJLDWID", "ZJHSBL", "SFXP", "SFZD", "SFBP" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JPCPDA", "竞品产品档案", fs, "ID", false);
	}

	public final void syncCompetitorCategories(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "竞品产品类别", table.rowCount()));
		String[] fields = new String[] { "ID", "FLBID", "QTBM", "CPLBMC", "PX", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JPCPLB", "竞品产品类别", fs, "ID", false);
	}

	public final void syncCustomerCategories(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户类别", table.rowCount()));
		String[] fields = new String[] { "ID", "KHLBMC", "QTBM", "PX", "SFZF", "FLBID" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHLB", "客户类别", fs, "ID", false);
	}

	public final void syncCustomerTypes(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户类型", table.rowCount()));
		String[] fields = new String[] { "ID", "FLXID", "QTBM", "LXMC", "GXSJ", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHLX", "客户类型", fs, "ID", false);
	}

	public final void syncBrands(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "品牌档案", table.rowCount()));
		String[] fields = new String[] { "id", "ppmc", "sfzf", "sfzhpp", "skdypp" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_PP", "品牌档案", fs, "Id", false);
	}

	public final void syncEnumParams(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "枚举参数", table.rowCount()));
		String[] fields = new String[] { "ID", "FID", "MC", "XGDM", "BZ", "PX", "SFZF", "JGB", "LX" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XT_MJCS", "枚举参数", fs, "ID", false);
	}

	public final void syncBrandProductMap(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "品牌产品对应", table.rowCount()));
		String[] fields = new String[] { "ID", "GSID", "PPID", "CPID", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_PPCPDY", "品牌产品对应", fs, "Id", false);
	}

	public final void syncMeasureUnits(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "计量单位", table.rowCount()));
		String[] fields = new String[] { "ID", "JLDWMC", "PX", "SFZF" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_JLDW", "计量单位", fs, "ID", false);
	}

	public final void syncRegions(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "区域档案", table.rowCount()));
		String[] fields = new String[] { "ID", "QYMC", "PX" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_QY", "区域档案", fs);
	}

	public final void syncNewCustomers(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "新增客户", table.rowCount()));
		String[] fields = new String[] { "ID", "KHLBID", "CLID", "QYID", "KHBH", "KHMC", "ZJM", "LXR", "YZBM", "XXDZ", "DH", "CZ", "DZYJ", "BZ", "SFZF", "SPKH", "KHYE", "Latitude", "Longitude", "XLID", "KHJFXS", "KHJF", "SFSC", "ZT", "zcsj", "KHLXID" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRowsFiltered(table, "XS_KHDATemp", "新增客户", fs, "ID", true);
	}

	public final void syncCustomerDailyReport(Table table)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)......", "客户订还货日报", table.rowCount()));
		String[] fields = new String[] { "ID", "KHID", "PPID", "CPID", "SL", "JE", "dj", "XSLX", "TZSL", "TZJE" };
		List<Field2> fs = new ArrayList<Field2>();
		for (int j = 0; j < fields.length; )
			j = ValueHelper.addItemAndSum(fields[j], fs, j, 1);

		insertRows(table, "XS_KHDHKC", "客户订还货日报", fs);
	}

	public final void syncReturnBatch(ResultSet result)
	{
		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订还货批次单据主信息", result.getTable(0).rowCount()));
		List<Field2> columns = new ArrayList<Field2>();
		String[] names = new String[] { "Id", "GSID", "SYBID", "YWYID", "KHID", "ZJE", "SKFS", "SYKHYE", "XJJE", "SKJE", "SKFY", "YSJE", "YHJE", "RQ", "CZR", "SHR", "SFSH", "BZ", "HHBH", "companyGuid", "DYCS", "DYBZ", "SYJE", "GXSJ", "sfzf", "SYSL" };
		for (String name : names)
		{
			Field2 col = new Field2();
			col.name = name;
			columns.add(col);
		}
		insertRowsFiltered(result.getTable(0), "xs_hhddhis", "订还货批次单据主信息", columns, "Id", true);

		UiHelper.showProgress(String.format("正在同步%1$s(%2$s)...", "订还货批次单据明细", result.getTable(1).rowCount()));
		columns.clear();
		names = new String[] { "Id", "HHZBID", "PPID", "CPID", "JE", "SL", "GSID", "companyGuid", "BZ", "CZRQ", "XSLX", "TZSL", "TZJE", "SYSL", "SYJE", "sfzf", "GXSJ" };
		for (String name : names)
		{
			Field2 col = new Field2();
			col.name = name;
			columns.add(col);
		}
		insertRowsFiltered(result.getTable(1), "xs_hhddcbhis", "订还货批次单据明细", columns, "Id", true);
	}

	public boolean downloadReturnHistory(String gxsj, UUID customerGuid)
	{
		Map<String, Object> bag = new HashMap<String, Object>();
		bag.put("ywyid", UserSession.salesmanGuid.toString());
		bag.put("gxsj", gxsj);
		bag.put("khid", customerGuid.toString());
		List<Map<String, Object>> bags = new ArrayList<Map<String, Object>>();
		bags.add(bag);
		String param = JsonUtil.toJson(bags);

		try
		{
			Settings2 res = requestWithTimeout("download_ding_huo_history", DesUtils.encrypt(param, "CHANGEME"));
			if (0 == res.code)
			{
				syncReturnBatch(res.source);
				return true;
			}
			else
				StateStore.reportError("在线下载订还货历史返回错误！", "后台信息：" + res.name);
		}
		catch (Exception ex)
		{
			StateStore.reportError("在线下载订还货历史错误！", ex.getMessage());
		}

		// Fall back to the socket server when the online download fails.
		String errmsg = "下载用户订还货历史失败！请手动进行下载。";
		byte[] data;
		try
		{
			SocketClient tcpClient = UiHelper.getServerConfig();
			if (!tcpClient.isConnected())
				tcpClient.connect();

			UiHelper.showProgress("正在下载订还货历史单据...");
			data = tcpClient.downloadData(DownloadType.DownloadDinghuoHistory.code, param);
			tcpClient.disconnect();
		}
		catch (Exception ex)
		{
			UiHelper.showToast(errmsg);
			return false;
		}

		ResultSet source;
		try
		{
			Settings2 mixcom = JsonUtil.parseResult(new String(JsonUtil.decompress(data), "UTF-8"));
			source = mixcom.source;
			if (0 != mixcom.code)
			{
				UiHelper.showToast(mixcom.name);
				return false;
			}
		}
		catch (Exception ex)
		{
			errmsg = ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("解压用户订还货历史时出错。错误信息："));
			UiHelper.showToast(errmsg);
			return false;
		}
		syncReturnBatch(source);
		return true;
	}

	public final Settings2 postJson(URL url, String json) throws UnsupportedEncodingException
	{
		synchronized (this)
		{
			i.v client = new i.v();

			String fxUserId = "";
			String userName = "";
			if (UserSession.userId != null && !UserSession.userId.equals(GuidHelper.emptyGuid()))
				fxUserId = UserSession.userId.toString();
			try
			{
				userName = AppConfig.getLastLogin();
			}
			catch (Exception ignored)
			{
			}
			f.g.b.t jo = new f.g.b.t();
			jo.a("yhid", jo.a((Object) fxUserId));
			jo.a("dlyhm", jo.a((Object) userName));
			jo.a("mobileId", jo.a((Object) DeviceUtils.getDeviceId2()));
			jo.a("param", jo.a((Object) URLEncoder.encode(json, "UTF-8")));

			i.a0 requestBody = i.a0.a(i.u.a("application/json;charset=utf-8"), jo.toString());
			i.y.a builder = new i.y.a();
			builder.a(url);
			builder.a("Content-Type", "application/json");
			builder.a("fxRequest", "android");
			builder.a("POST", requestBody);

			i.e_2 call = client.a(builder.a());
			i.x realCall = (i.x) call;

			// The response body is DES-encrypted by the server.
			String baseBag = DesUtils.decrypt(realCall.a().g.d(), "CHANGEME");
			Settings2 res = new Settings2(baseBag);
			return res;
		}
	}

	public void downloadCardRates(String gxsj)
	{
		try
		{
			HttpUploader upload = new HttpUploader(AppConfig.getBlankText());
			upload.textParams.put("c", "downloadshuakafeilv");
			upload.textParams.put("gxsj", gxsj);
			UiHelper.showProgress("正在下载刷卡费率数据......");
			byte[] data = upload.upload();
			Settings2 mixcom = JsonUtil.parseResult(new String(data));
			if (0 == mixcom.code)
			{
				ResultSet source = mixcom.source;
				if (source.tableCount() > 0 && 0 < source.getTable(0).rowCount())
					syncSwipeFeeData(source.getTable(0));
				return;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		Map<String, Object> bag = new HashMap<String, Object>();
		bag.put("gxsj", gxsj);
		List<Map<String, Object>> bags = new ArrayList<Map<String, Object>>();
		bags.add(bag);
		String param = JsonUtil.toJson(bags);

		byte[] data;
		try
		{
			UiHelper.showProgress("正在下载刷卡费率数据......");
			SocketClient client = UiHelper.getServerConfig();
			if (!client.isConnected())
				client.connect();
			data = client.downloadData(DownloadType.DownloadShuakaFeilv.code, param);
			client.disconnect();
		}
		catch (Exception ex)
		{
			UiHelper.dismissProgress();
			UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("下载刷卡费率数据失败。错误信息：")));
			return;
		}

		try
		{
			UiHelper.showProgress(String.format("正在解压刷卡费率数据(%1$s)......", data.length));
			Settings2 mixcom = JsonUtil.parseResult(new String(JsonUtil.decompress(data), "UTF-8"));
			if (0 != mixcom.code)
			{
				UiHelper.dismissProgress();
				UiHelper.showMessage(context, mixcom.name);
				return;
			}
			syncSwipeFeeData(mixcom.source.getTable(0));
		}
		catch (Exception ex)
		{
			UiHelper.dismissProgress();
			UiHelper.showMessage(context, ValueHelper.appendExceptionMessage(ex, ValueHelper.newBuilder("解压刷卡费率数据时出错。错误信息：")));
		}
	}
}
