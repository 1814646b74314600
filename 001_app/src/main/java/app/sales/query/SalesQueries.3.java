package app.sales.query;

import android.content.ContentValues;
import android.database.Cursor;

import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.OrderState;
import app.config.OrderType;
import app.config.OrderType2;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.sales.PztUploader;
import app.sales.SalesDetail;
import app.sales.SalesOrder;
import app.sales.SalesOrder2;
import app.sales.SettlementRecord;
import app.server.ServerConfig;
import comm.packet.Packet;
import app.util2.CacheCleaner;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import common.json.JsonUtil;
import f.g.b.t;
import app.util.bind.ValueHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {
	public static String[] columnNames2;

	
	/*
	 * 上传状态为待上传的业务单
	 */
	public static boolean uploadPendingOrders() {
		boolean flag = true;
		SalesOrder order = null;
		ArrayList<SalesOrder> orders = new ArrayList();

		DbUtils.executeSql("UPDATE XS_HHDD SET SFSC='0' WHERE SFSC <> '1' ");

		Cursor rs = DbUtils.rawQuery2("SELECT  [ID],[GSID],[SYBID],[KHID],[RQ],[YWYID],[SFSC],[HCBZ],[HCDID],[ZJE],[CZR]\n"
				+",[BZ],[SKJE],[SKFY],[SKSKFS],[YSK],[mobileId],[sfzf],[SYJE],[jskhid] FROM XS_HHDD WHERE SFSC = '0' " + "order by rq ");

		while (rs.moveToNext()) {
			order = new SalesOrder();
			order.recordId = ValueHelper.readCursorUuid(rs, "ID");
			order.groupId = ValueHelper.readCursorUuid(rs, "GSID");
			order.sybId = ValueHelper.readCursorUuid(rs, "SYBID");
			order.customerId = ValueHelper.readCursorUuid(rs, "KHID");
			order.date = ValueHelper.readCursorDate(rs, "RQ");
			order.salesmanId = ValueHelper.readCursorUuid(rs, "YWYID");
			order.exchangeFlag = ValueHelper.readCursorInt(rs, "HCBZ");
			order.exchangeOrderId = ValueHelper.readCursorUuid(rs, "HCDID");
			order.totalAmount = ValueHelper.readCursorDecimal(rs, "ZJE");
			order.operator = rs.getString(rs.getColumnIndex("CZR"));
			order.remark = rs.getString(rs.getColumnIndex("BZ"));
			order.receivedAmount = ValueHelper.readCursorDecimal(rs, "SKJE");
			order.receivableFee = ValueHelper.readCursorDecimal(rs, "SKFY");
			order.payType = ValueHelper.readCursorInt(rs, "SKSKFS");
			order.unpaidAmount = ValueHelper.readCursorDecimal(rs, "YSK");
			order.mobileId = rs.getString(rs.getColumnIndex("mobileId"));
			order.voided = ValueHelper.readCursorBoolean(rs, "sfzf");
			order.remainAmount = ValueHelper.readCursorDecimal(rs, "SYJE");
			order.settlementCustomerId = ValueHelper.readCursorUuid(rs, "jskhid");

			// 查询 XS_HHDDCB 明细
			String sql = "SELECT [ID],[HHZBID],[PPID],[CPID],[SL],[JE],[SFSC],[GSID],[BZ],[sfzf],[xslx],[TZSL],[TZJE],[SYSL] "
					+ "FROM XS_HHDDCB " + "WHERE HHZBID = ?";
			Cursor rs2 = DbUtils.rawQueryWithArgs(sql, new String[] { order.recordId.toString() });
			while (rs2.moveToNext()) {
				SalesDetail detail = new SalesDetail();
				detail.recordId = ValueHelper.readCursorUuid(rs2, "ID");
				detail.mainId = ValueHelper.readCursorUuid(rs2, "HHZBID");
				detail.brandId = ValueHelper.readCursorUuid(rs2, "PPID");
				detail.productId = ValueHelper.readCursorUuid(rs2, "CPID");
				detail.quantity = ValueHelper.readCursorInt(rs2, "SL");
				detail.amount = ValueHelper.readCursorDecimal(rs2, "JE");
				detail.groupId = ValueHelper.readCursorUuid(rs2, "GSID");
				detail.remark = rs2.getString(rs2.getColumnIndex("BZ"));
				detail.saleType = ValueHelper.readCursorInt(rs2, "xslx");
				detail.adjustQty = ValueHelper.readCursorDecimal(rs2, "TZSL");
				detail.adjustAmount = ValueHelper.readCursorDecimal(rs2, "TZJE");
				detail.remainQty = ValueHelper.readCursorInt(rs2, "SYSL");

				order.detailItems.add(detail);
			}
			rs2.close();

			// 查询 XS_CKCWB 收款记录
			sql = "SELECT [Id],[CKZBID],[PPID],[HJJE],[SYKHYE],[SJK],[YSK],[ML],[SFSC],[ZWYS],"
					+ "[SwipeAmount],[SwipeFee],[SwipeType],[yskcbid],[XSPPID],[XSSKZPC],[mjid]\n"
					+ "FROM [XS_CKCWB] WHERE ckzbid = ?";
			rs2 = DbUtils.rawQueryWithArgs(sql, new String[] { order.recordId.toString() });
			while (rs2.moveToNext()) {
				SettlementRecord settlement = new SettlementRecord();
				settlement.recordId = ValueHelper.readCursorUuid(rs2, "Id");
				settlement.warehouseId = ValueHelper.readCursorUuid(rs2, "CKZBID");
				settlement.batchId = ValueHelper.readCursorUuid(rs2, "PPID");
				settlement.totalAmount = ValueHelper.readCursorDecimal(rs2, "HJJE");
				settlement.creditBalance = ValueHelper.readCursorDecimal(rs2, "SYKHYE");
				settlement.cashReceived = ValueHelper.readCursorDecimal(rs2, "SJK");
				settlement.grossProfit = ValueHelper.readCursorDecimal(rs2, "ML");
				settlement.pending = ValueHelper.readCursorBoolean(rs2, "ZWYS");
				settlement.swipeAmount = ValueHelper.readCursorDecimal(rs2, "SwipeAmount");
				settlement.swipeFee = ValueHelper.readCursorDecimal(rs2, "SwipeFee");
				settlement.swipeType = ValueHelper.readCursorInt(rs2, "SwipeType");
				settlement.receivableBatchId = ValueHelper.readCursorUuid(rs2, "yskcbid");
				settlement.salesSlipId = ValueHelper.readCursorUuid(rs2, "XSSKZPC");
				settlement.mjId = ValueHelper.readCursorInt(rs2, "mjid");

				order.warehouseItems.add(settlement);
			}
			rs2.close();

			orders.add(order);
		}
		rs.close();

		for (SalesOrder order2 : orders) {
			t gsonObj = new t();
			gsonObj.a("qmtpStr", gsonObj.a((Object) ""));
			gsonObj.a("hhddzb", order2.toJson());
			Settings2 query = ValueHelper.createQuery("api_XSDD_saveKHDH",
					DesUtils.encrypt(gsonObj.toString(), "CHANGEME"));

			if (query.code == 0) {
				String[] args = new String[] { order2.recordId.toString() };
				DbUtils.executeWithArgs("update xs_hhdd set sfsc = '1' where id = ?", args);
				DbUtils.executeWithArgs("update xs_hhddcb set sfsc = '1' where hhzbid = ?", args);
				DbUtils.executeWithArgs("update XS_CKCWB set sfsc = '1' where ckzbid = ?", args);
			} else {
				flag = false;
			}
		}
		return flag;
	}

	/**
	 * 上传 xs_khpdzb / xs_khpdcb 数据
	 */
	public static void uploadCustomerCheckRecords(boolean throwException) {
		UUID id = null;
		Table mainTab = null;
		Table subTab = null;
		Packet pack = null;
		
		ContentValues values = new ContentValues();
		values.put("SFSC", "-1");
		String sfsc = ConvertUtils.boolToString(false);
		
		//将之前的数据不是已上传的全部改为-1
		DbUtils.update2("XS_KHPDZB", values, "SFSC = ? AND  YWYID = ? ", new String[] {sfsc, UserSession.salesmanGuid.toString()});
		
		ResultSet rs = DbUtils.queryHelper("SELECT * FROM XS_KHPDZB WHERE SFSC <> 1 AND YWYID = ?", new String[] {UserSession.salesmanGuid.toString()});
		mainTab = rs.getTable(0);
		// 一旦有上传失败, 之后的主表数据都不再上传
		boolean allSubSuccess = true;
		
		for (Row vr : mainTab.rows) {
			id = vr.getUuid(vr.table.getFieldIndex("ID"));
			rs = DbUtils.queryHelper("SELECT * FROM XS_KHPDCB WHERE ZBID = ? AND SFSC <> 1 ", new String[] {id.toString()});
			subTab = rs.getTable(0);
			
			//根据ID查询出要上传服务器的数据
			RedFlushOrder redFlush = new RedFlushOrder();
			SalesOrder2 redFlushOrder = redFlush.loadHeader(id);
			redFlushOrder.items = redFlush.loadDetails(id);
			
			boolean flag = redFlush.uploadOrder(redFlushOrder);
			if (flag) {
				String localDid = ConvertUtils.boolToString(true);
				String[] strings = new String[] {localDid, id.toString()};
				DbUtils.executeWithArgs("update xs_khpdzb set sfsc = ? where id = ?", strings);
				DbUtils.executeWithArgs("update XS_KHPDCB set sfsc = ? where ZBID = ?", strings);
			}else{
				ServerConfig serverConfig = UiHelper.getServerConfig();
				for (Row vr1 : subTab.rows) {
					UUID idCb = vr1.getUuid(vr1.table.getFieldIndex("ID"));
					String remarks = vr1.getString(vr1.table.getFieldIndex("bz"));
					String newRemarks = UiHelper.sanitizeFileName(remarks);
					vr1.values[vr1.table.getFieldIndex("bz")] = newRemarks;
					try {
						pack = serverConfig.sendQuery(90032, "[" + JsonUtil.rowToJson(vr1) + "]");
						if (pack != null) {
							if (pack.type != 0 || pack.text.equals("")) {
								Settings2 s = JsonUtil.parseResult(pack.text);
								RuntimeException e = new RuntimeException(s.name);
								throw e;
							} else {
								SalesQueries.setRecordDeleteFlag("XS_KHPDCB", idCb, 1);
								continue;
							}
						}
					} catch (RuntimeException e2) {
						if (!throwException) {
							RuntimeException e3 = new RuntimeException(e2.toString());
							throw e3;
						}
					}
					allSubSuccess = false;
				}

				// 主表数据上传
				try {
					if (allSubSuccess == false) {
						// 有子表数据上传失败则更新数据表中本次数据的上传状态
						String[] upArgs = { sfsc,id.toString() };
						DbUtils.executeStatement("UPDATE XS_KHPDZB SET SFSC = ? WHERE ID = ?", upArgs);
					} else {
						pack = serverConfig.sendQuery(90031, "[" + JsonUtil.rowToJson(vr) + "]");
						if (pack != null) {
							if (pack.type != 0 || pack.text.equals("")) {
								Settings2 s = JsonUtil.parseResult(pack.text);
								if (!throwException){
									throw new RuntimeException(s.name);
								}else{
									UiHelper.showToast(s.name);
									//如果上传服务器失败, 则跳过这次循环进行下次循环
									allSubSuccess = false;
									continue;
								}
							} else {
								SalesQueries.setRecordDeleteFlag("xs_khpdzb", id, 1);
								continue;
							}
						} else {
							String[] upArgs = { sfsc,id.toString() };
							DbUtils.executeStatement("UPDATE XS_KHPDZB SET SFSC = ? WHERE ID = ?", upArgs);
							continue;
						}
					}
				} catch (RuntimeException e2) {
					if (!throwException) {
						throw new RuntimeException(e2.getMessage());
					} else {
						allSubSuccess = false;
						// 如果上传服务器失败, 则跳过这次循环进行下次循环
						continue;
					}
				}
				
				allSubSuccess = false;
			}
		}
	}

	/**
	 * 上传 xs_pztdh 数据
	 */
	public static void uploadPztdhRecords(boolean throwException) throws Exception {

		ResultSet rs = DbUtils.query("select ckzbid, pztdh from xs_pztdh where sfsc = '0'");
		if (rs.getTableCount() > 0) {
			if (rs.getTable(0).getRowCount() > 0) {
				for (Row r : rs.getTable(0).rows) {
					PztUploader up = new PztUploader();
					up.voucherId = r.getUuid(r.table.getFieldIndex("ckzbid"));
					up.pztNo = r.getString(r.table.getFieldIndex("pztdh"));
					//调用上传接口，执行上传操作
					try {
						Settings2 response = up.upload();
						if (response == null || response.code != 0) {
							if (!throwException){
								throw new Exception(response.name);
							}else{
								continue;
							}
						}
						//本地操作
						if (!up.uploaded) {
							up.uploaded = true;
							up.failed = true;
						}
						ContentValues databaseRow = new ContentValues();
						if (up.failed)
							databaseRow.put("sfsc", ConvertUtils.boolToString(up.uploaded));
						DbUtils.update2("xs_pztdh", databaseRow, " ckzbid = ? ",
								new String[] { up.voucherId.toString() });
					} catch (Exception e) {
						if (!throwException) {
							throw e;
						}
					}
				}
			}
		}

	}

	/**
	 * 上传 xy_fhjhzx 数据
	 */
	public static void uploadFhjhzxRecords(boolean throwException) throws Exception {

		ResultSet ld = DbUtils.query("select distinct xyid from xy_fhjhzx where sfsc = '0'");
		if (ld.getTableCount() > 0) {
			if (ld.getTable(0).getRowCount() > 0) {
				ArchiveDownloader downloader = new ArchiveDownloader();
				for (Row row : ld.getTable(0).rows) {
					String qmtpstr = JsonUtil.tableToJson(DbUtils.queryHelper("select * from xy_fhjhzx where sfsc = '0' and xyid = ?",
							new String[] { row.getString(row.table.getFieldIndex("xyid")) }).getTable(0));
					try {
						Settings2 Settings2 = downloader.requestWithTimeout("fhjhzx_upload", DesUtils.encrypt(qmtpstr, "CHANGEME"));
						if (Settings2.code == 0) {
							DbUtils.executeStatement("update xy_fhjhzx set sfsc = '1' where xyid = ? and sfsc = '0'",
									new String[] { row.getUuid(row.table.getFieldIndex("xyid")).toString() });
						} else if (throwException) {
							continue; // 上传失败则跳过
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// 通过服务端接口上传
					ServerConfig serverConfig = UiHelper.getServerConfig();
					Packet pack = serverConfig.sendQuery(90035, qmtpstr);
					if (pack.type == 0) {
						DbUtils.executeStatement("update xy_fhjhzx set sfsc = '1' where xyid = ? and sfsc = '0'",
								new String[] { row.getUuid(row.table.getFieldIndex("xyid")).toString() });
					} else if (!throwException) {
						Settings2 settings2 = JsonUtil.parseResult(pack.text);
						throw new Exception(settings2.name);
					}
				}
			}
		}

	}

	public static boolean hasUnsyncedData() {
		if (SalesQueries.hasPendingStockDocs(ConvertUtils.emptyUuid)) {
			return true;
		} else if (SalesQueries.hasPendingDeliveryDocs(ConvertUtils.emptyUuid)) {
			return true;
		} else if (getOrderSummary(ConvertUtils.emptyUuid).getRowCount() > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.XS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.CLXS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.TH) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.PSXS) > 0) {
			return true;
		} else if (countInventoryRecords(ConvertUtils.emptyUuid, OrderType.PSTH) > 0) {
			return true;
		} else if (countOrdersByType(OrderType2.ZDHHD, OrderState.FH) > 0) {
			return true;
		} else if (countOrdersByType(OrderType2.HHDD, OrderState.FH) > 0) {
			return true;
		} else if (DbUtils.queryIntValue("select count(*) as A from XS_DZQMTP where SFSC=0") > 0) {
			return true;
		}else {
			return false;
		}
	}

	// 检查历史订单数量
	public static int checkOrderHistoryQuantities(UUID orderId) {
		int totalSalesQty = 0;
		int totalRemainingQty = 0;

		String sql = "select * from xs_hhddcbhis where hhzbid = ? ";
		ResultSet dbTable = DbUtils.queryHelper(sql, new String[] { orderId.toString() });
		Table table = dbTable.getTable(0);

		if (table.getRowCount() <= 0) {
			return 0;
		} else {
			for (Row row : table.rows) {
				totalSalesQty += row.getInt(row.table.getFieldIndex("sl"));
				totalRemainingQty += row.getInt(row.table.getFieldIndex("sysl"));
			}

			if (totalSalesQty != totalRemainingQty) {
				return -2;
			}
		}

		return 0;
	}

	//查询未上传的出库单据记录
	public static Table queryCheckoutRecords(UUID salesmanId) {
		String theSQL = "";
		String[] args = new String[0];

		if (UserSession.currentSaleType != DeliveryMode.PeiSong && UserSession.currentSaleType != DeliveryMode.ChunPeisong) {
			theSQL = "SELECT  B.KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.SFSC <> 1 AND A.YWYID = ? AND A.CKLXID IN(304, 303, 314,315, 309,317 ) ";
			args = new String[] {salesmanId.toString()};
		} else {
			theSQL = "SELECT  B.KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.SFSC <> 1 AND A.CKLXID IN(304, 303, 314,315, 309,317 ) ";
		}

		return DbUtils.queryHelper(theSQL, args).getTable(0);
	}

	public static void updateReportCount(UUID customerId, int reportCount) {
		try {
			String localID = DbUtils.queryStringArgs("select id from xs_ywykqcb where khid = ? and kqzbid = ?  and (ddsj >= ? and ddsj < ?) order by ddsj desc", 
					new String[] {customerId.toString(),
					UserSession.salesmanGuid.toString(), DateUtils.getTodayString(),
					DateUtils.format2(DateUtils.addDays(DateUtils.now(), 1), "yyyy-MM-dd")});
			UUID localId = null;
			if (localID == null || localID.trim().equals("")) {
			} else {
				localId = UUID.fromString(localID);
			}

			boolean flag = false;

			if (localId == null) {
				localId = saveVisitRecord(UserSession.salesmanGuid, customerId, 1);
				flag = true;
			}
			
			String sql = "";
			String[] args = null;

			//新建记录时同时更新 ldsj
			if (flag && AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
				sql = " UPDATE XS_YWYKQCB SET SBDDS = SBDDS + ?,sfsc = 0,ldsj = ?  WHERE id = ?";
				Date theDate = DateUtils.addSeconds(DateUtils.now(), 1);
				args = new String[3];
				args[0] = "" + reportCount;
				args[1] = 	DateUtils.format2(theDate, "yyyy-MM-dd HH:mm:ss");
				args[2] = localId.toString();
			} else {
				sql = " UPDATE XS_YWYKQCB SET SBDDS = SBDDS + ?,sfsc = 0  WHERE id = ?";
				args = new String[2];
				args[0] = "" + reportCount;
				args[1] = localId.toString();
			}

			DbUtils.executeStatement(sql, args);
			
		} catch (Exception e) {
			try {
				writeLog("更新业务员报单数据错误", e.getMessage());
			} catch (Exception e2) {
			}
		}
	}

	public static void purgeExpiredRecords() {
		try {
			
			DbUtils.beginTransaction2();

			// 删除保留天数之前的数据, 未设置时默认 60 天
			Date theDate = DateUtils.now();
			int timeOutSeconds = UserSession.timeoutSeconds == 0 ? -60 : -UserSession.timeoutSeconds;
			theDate = DateUtils.addDays(theDate, timeOutSeconds);
			String dateStr = DateUtils.format2(theDate, "yyyy-MM-dd");
			String sql = "";
			String[] args = null;

			sql = "DELETE FROM XS_CKZB WHERE RQ < ? AND (SFWC = ? OR SFSC = ?)";
			args = new String[3];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			args[2] = ConvertUtils.boolToString(true);
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_CKCB WHERE CKZBID NOT IN(SELECT ID FROM XS_CKZB)");

			sql = "DELETE FROM XS_KHPDZB WHERE RQ < ? AND SFSC = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_KHPDCB WHERE ZBID NOT IN (SELECT ID FROM XS_KHPDZB)");

			sql = "DELETE FROM XS_DDZB WHERE RQ < ?  AND SFSC = ?";
			args = new String[2];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_DDCB WHERE DDZBID NOT IN(SELECT ID FROM XS_DDZB)");

			sql = "DELETE FROM XS_CXZB WHERE JSRQ < ?";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_CXCB WHERE CXZBID NOT IN(SELECT ID FROM XS_CXZB)");
			DbUtils.executeSql("DELETE FROM XS_CXFP WHERE CXZBID NOT IN(SELECT ID FROM XS_CXZB)");

			sql = "DELETE FROM XS_TJ WHERE JSRQ < ?";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			DbUtils.executeSql("DELETE FROM XS_TJFP WHERE TJZBID NOT IN(SELECT ID FROM XS_TJ)");

			sql = "delete from xs_ywykqcb where kqzbid in(select ywyid from xs_ywykqzb where rq <= ?  and isupload = 1) and sfsc = ? and ldsj <= ?";
			args = new String[3];
			args[0] = dateStr;
			args[1] = ConvertUtils.boolToString(true);
			args[2] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "delete from xs_ywykqzb where rq <= ? and isupload = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM XS_HHDDCB WHERE HHZBID IN (SELECT ID FROM XS_HHDD WHERE RQ <= ? and sfsc = 1)";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			
			sql = "DELETE FROM XS_HHDD WHERE RQ <= ? and sfsc = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);
			
			CacheCleaner.executeSql("DELETE FROM SysLog WHERE IsUpLoad= 1 and date < ? ", new String[] {
					dateStr });
			DbUtils.executeSql("DELETE FROM XS_Position WHERE IsUpLoad= 1 ");
			
			CacheCleaner.executeSql("DELETE FROM XS_Gps WHERE IsUpLoad= 1 and Date < ?", new String[] {
					dateStr });

			sql = "DELETE FROM XS_KHDATemp WHERE zcsj < ? and sfsc = 1";
			args = new String[1];
			args[0] = dateStr;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM XS_PDZB WHERE RQ < ? AND SFSC = 1 ";
			String recordDate = DateUtils.format2(DateUtils.addDays(DateUtils.now(), timeOutSeconds), "yyyy-MM-dd");
			args = new String[1];
			args[0] = recordDate;
			DbUtils.executeStatement(sql, args);
			
			sql = "DELETE FROM XS_PDCB WHERE RQ < ? AND SFSC = 1 ";
			DbUtils.executeStatement(sql, args);

			// 清理主表, 子表中余额为 0 的数据
			DbUtils.executeSql("DELETE FROM CW_CQKDZBHIS WHERE  syje = 0 and id not in (select yskcbid from xs_ckcwb )");
			DbUtils.executeSql("DELETE FROM cw_cqkdcbhis WHERE  syje = 0 and zbid not in (select id from cw_cqkdzbhis )");

			sql = "delete from xs_hhddcbhis where hhzbid in (select a.id from xs_hhddhis a where a.rq < ? and a.sysl = 0 or a.sfzf = 1) ";
			theDate = DateUtils.now();
			theDate = DateUtils.addDays(theDate, timeOutSeconds);
			recordDate = DateUtils.format2(theDate, "yyyy-MM-dd");
			args = new String[1];
			args[0] = recordDate;
			DbUtils.executeStatement(sql, args);

			sql = "DELETE FROM xs_hhddhis WHERE sysl = 0 and rq < ? or sfzf = 1 ";
			theDate = DateUtils.now();
			int daySeconds = UserSession.timeoutSeconds == 0 ? -60 : -UserSession.timeoutSeconds;
			theDate = DateUtils.addDays(theDate, daySeconds);
			String theDateStr = DateUtils.format2(theDate, "yyyy-MM-dd");
			args = new String[1];
			args[0] = theDateStr;
			DbUtils.executeStatement(sql, args);
			
			theDate = DateUtils.now();
			DbUtils.executeStatement("delete from xs_ywyrw where nf<? and yf<?",
					new String[] { DateUtils.format2(theDate, "yyyy"),
							DateUtils.format2(theDate, "MM") });
			DbUtils.executeSql("delete from XS_YWYYDXSQS");
			
			DbUtils.commitTransaction();
		} catch (RuntimeException e) {
			DbUtils.rollbackTransaction();
			String exceptionInfo = e.getMessage();
			System.out.println(exceptionInfo);
		}
	}
	
	public static Row findLastCheckoutRecord(UUID recordId) {
		String sql = "SELECT * FROM XS_CKZB WHERE ID = ?";
		ResultSet rs = DbUtils.queryHelper(sql, new String[] { recordId.toString() });
		Row r = null;
		
		for (Row row : rs.getTable(0).rows) {
			r = row;
		}
		
		return r;
	}
}
