package app.sales.query;

import app.config.DateText;
import app.config.DownloadType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.UiHelper;
import util.json.JsonUtil;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

// Download routines for the sales archives. Each one requests a named archive,
// falls back to the socket client when the request does not succeed, unpacks
// the reply into a table and hands that table to its sync method.
public class ArchiveDownloader {

	public boolean downloadBrandArchive() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载品牌档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_PP");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载品牌档案......");
			Settings2 result = requestDownload("Download_XS_PP", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_PP.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压品牌档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncBrands(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}



	public boolean downloadRegionArchive() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_QY");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域档案......");
			Settings2 result = requestDownload("Download_xs_qy", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncRegions(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	public boolean downloadRegionPrice() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域价...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_qyjg");
			params.put("ywyid", UserSession.userId.toString());
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域价......");
			Settings2 result = requestDownload("Download_XS_QYJG", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QYJG.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域价数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRegionPrice(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	// 区域客户划分。
	public boolean downloadRegionCustomerDivision() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载区域客户划分...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_qykhhf");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);

			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载区域客户划分......");
			Settings2 result = requestDownload("Download_xs_qykhhf", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_QYKHHF.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压区域客户划分数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRegionCustomerDivision(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 *品牌产品对应 
	 */
	public final boolean downloadBrandProductMapping() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载品牌产品对应...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_PPCPDY");
			params.put("ywyid", syncToUser);
			params.put("gxsj", db.dateText);
			params.put("gsid", UserSession.companyId.toString());//公司ID
			ArrayList paramList = new ArrayList();
			paramList.add(params);
			syncAt = JsonUtil.toJson(paramList);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载品牌产品对应......");
			Settings2 result = requestDownload("DOWNLOAD_XS_SYBPPDY", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_SYBPPDY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压品牌产品对应数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncBrandProductMap(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 *事业部品牌对应
	 */
	public final boolean downloadBusinessBrandMapping() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载事业部品牌对应...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_SYBPPDY");
			params.put("ywyid", syncToUser);
			params.put("gxsj", db.dateText);
			params.put("gsid", UserSession.companyId.toString());//公司ID
			ArrayList paramList = new ArrayList();
			paramList.add(params);
			syncAt = JsonUtil.toJson(paramList);
			String json = DesUtils.encrypt(syncAt, "CHANGEME");
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载事业部品牌对应......");
			Settings2 result = requestWithTimeout("download_xs_sybppdy_syb", json);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_SYBPPDY_SYB.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压事业部品牌对应数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String jsonStr = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(jsonStr);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncBrandCorrespondence(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 特价
	 */
	public boolean downloadSpecialPrice() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载特价...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_TJ");
			params.put("ywyid", UserSession.userId.toString());
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载特价......");
			Settings2 result = requestDownload("Download_XS_TJ", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_TJ.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压特价数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncSpecialPrice(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}
	}

	/**
	 * 特价分配
	 */
	public boolean downloadSpecialPriceAllocation() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {

			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载特价分配...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_TJFP");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载特价分配......");
			Settings2 result = requestDownload("DOWNLOAD_XS_TJFP", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_TJFP.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压特价分配数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}

				tb = source.getTable(0);
			} else {
				tb = result.source.getTable(0);
			}
			syncSpecialPriceAllocation(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);

			return true;
		}

	}

	public boolean downloadFileTypes() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载文件类型...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_WJLX");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载文件类型......");
			Settings2 result = requestDownload("DOWNLOAD_XS_WJLX", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_WJLX.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压文件类型数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncFileType(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 下载业务员管辖的线路档案.
	 * @return 下载了网络数据返回true,如果是离线服务则直接返回false
	 */
	public boolean downloadLineArchive() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载线路档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_XLDA");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载线路档案......");
			Settings2 result = requestDownload("Download_XS_XLDA", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_XLDA.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压线路档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncLineArchive(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

	/**
	 * 线路对应档案.
	 * @return 下载了网络数据返回true,如果是离线服务则直接返回false
	 */
	public boolean downloadLineMapping() throws Exception {
		if (AppConfig.offline) {
			return false;
		} else {
			Date newSyncAt = null;
			String syncAt = null, syncToUser = null;
			DateText db = null;
			ResultSet source = null;
			int code = 0;
			String name = null, remark = null, token = null;
			boolean enabled = false;
			Table tb = null;
			SocketClient client = null;
			byte[] data = null;
			HashMap params = ValueHelper.newLoggedMap("正在下载线路对应档案...");
			syncToUser = UserSession.userId.toString();
			db = StateStore.getSyncRecord("XS_XLDY");
			params.put("ywyid", syncToUser);
			syncAt = ValueHelper.putAndSerializeList(params, "gxsj", db.dateText, params);
			newSyncAt = DateUtils.now();
			UiHelper.showProgress("正在下载线路对应档案......");
			Settings2 result = requestDownload("Download_XS_XLKHDY", syncAt);
			if (result.code != 0) {
				client = UiHelper.getServerConfig();
				if (!client.isConnected())
					client.connect();
				data = client.downloadData(DownloadType.DOWNLOAD_XS_XLKHDY.code, syncAt);
				client.disconnect();
				UiHelper.showProgress(String.format("正在解压线路对应档案数据(%1$s)......", data.length));
				data = JsonUtil.unzip(data);

				String json = new String(data, "UTF-8");
				result = JsonUtil.parseSettings(json);
				code = result.code;
				name = result.name;
				source = result.source;
				remark = result.remark;
				token = result.token;
				enabled = result.enabled;
				if (code != 0) {// 发生异常时无源数据,不要执行以下代码
					throw new Exception(name);
				}
				tb = source.getTable(0);

			} else {
				tb = result.source.getTable(0);
			}
			syncRoutes(tb);
			db.setDateText(newSyncAt);
			StateStore.saveSyncRecord(db);
			return true;
		}
	}

}
