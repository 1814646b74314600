package app.sales.query;

import app.config.AppConfig;
import app.config.OrderType;
import app.config.OrderType2;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;
import comm.ServerConfig;
import comm.packet.Packet;
import common.json.JsonUtil;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {
	public static String[] columnNames2;

	public static Table queryProducts(UUID unitId, int orderType, UUID brandId, Date startDate, Date endDate) {
		String sql = "SELECT DISTINCT 0 ROWID, "
				+ "A.CPID ProductId,"
				+ "C.CPMC ProductName,C.GGXH ProductModel,"
				+ "C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,"
				+ "C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName, "
				+ "C.ZLHSBL ProductConvertRate,";
		// Without company info and outside an upload, ProduceDate is fixed, so DISTINCT collapses
		// each product to a single row; otherwise one row per product and produce date.
		if (UserSession.hasCompanyInfo || UserSession.isUploading) {
			sql = sql + " A.SCRQ ";
		} else {
			sql = sql + " '2000-01-01' ";
		}
		sql = sql + " ProduceDate,"
				+ "0 SaleType,"
				+ "0 Quantity,"
				+ "? XSQuantity,"
				+ "0 Price,"
				+ "C.BZQ ShelfLife,"
				+ "0 jgjb,"
				+ "0 Amount,"
				+ "C.CPMC ProductNameOld, "
				+ "dy.PPID BrandId,"
				+ "D.PPMC BrandName,"
				+ "'' PromotionID,"
				+ "0 PromotionGroup, "
				+ "0 IsModel, "
				+ "0 TeamNum, "
				+ "'' PromotionItemId, "
				+ "0 PromotionType,"
				+ "C.SLJFXS SLJFXS,"
				+ "C.JEJFXS JEJFXS,"
				+ "0 JF, "
				+ "0 DSL, "
				+ "0 XSL,"
				+ "0 XTDJ,"
				+ "'' bjlx,"
				+ "'' oldid,"
				+ "c.zjldwid,"
				+ "ifnull(h.jldwmc, '') zjldw,"
				+ "c.zjhsbl,"
				+ "'' rkckid,"
				+ "c.zdsj,"
				+ "c.zgsj,"
				+ "C.TM barcode, "
				+ "'' bz,"
				+ "0 OldQuantity ,"
				+ "c.clzdsj clzdsj,"
				+ "c.clzgsj clzgsj,"
				+ "'2000-01-01' hrscrq,"
				+ "'2000-01-01' dyyscrq, "
				+ "c.zjtm zjtm,"
				+ "c.zdwtm zdwtm,"
				+ "c.cplbid as cplbid,"
				+ "k.id as flbid,"
				+ "k.cplbmc as cpdlbmc , '' zcpid,'' dhcbid,'' hhbh, "
				+ " 0 zsl, " +
				" E.JLDWMC ddw, " +
				"ifnull(H.jldwmc, '') zdw, " +
				"F.jldwmc xdw, " +
				"0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG, C.MRXSDW MRXSDW, C.MRDYDW MRDYDW,C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs,"+
				" '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,"
				+ " g.cplbmc as cplbmc ";
		// Current detail lines are combined with archived ones whose header is no longer in
		// XS_CKZB, so an order present in both tables contributes rows only once.
		sql = sql + " FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A "
				+ " INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID";
		sql += " inner join xs_cpda C ON A.CPID = C.ID "
				+ " inner join xs_ppcpdy dy on dy.cpid = c.id AND DY.SFZF = 0  "
				+ " INNER JOIN XS_PP D ON D.ID = dy.PPID ";
		sql = sql + " LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID"
				+ " LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID"
				+ " LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "
				+ "left join xs_cplb g on g.id = c.cplbid "
				+ " left join xs_cplb k on g.flbid = k.id "
				+ " WHERE B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? "
				+ "AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
				+ "order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";
		// Positional binds in SQL order: XSQuantity takes orderType, then KHID, CKLXID, the two RQ
		// bounds, then brandId twice for the CPLBID match and the all-zero-UUID check.
		String[] params = new String[]{String.valueOf(orderType), unitId.toString(), String.valueOf(orderType),
				DateUtils.formatDate(startDate), DateUtils.formatDate(endDate), brandId.toString(), brandId.toString()};

		Table table = DbUtils.queryHelper(sql, params).getField(0);
		return table;
	}

	public static void uploadOutbound(OrderType cklx, UUID ckzbid) {
		Row orderRow = findWarehouseOrder(ckzbid);
		int type = cklx.code;
		if (orderRow == null) return;

		try {
			// If the settlement submit reports success, the two-step upload below is skipped; if
			// it throws, the error is logged and the two-step upload runs instead.
			if (SalesQueries.submitSettlementOrder(ckzbid)){
				return;
			}
		} catch (Exception ex) {
			SalesQueries.writeLog("在线上传车辆调拨错误。ckzbid:" + ckzbid, ex.getMessage());
		}

		ServerConfig config = null;
		try {
			config = UiHelper.getServerConfig();
			Table table = SalesQueries.getStockLinesOfZone(ckzbid);
			try {
				// Detail lines go first; 308 selects the 3080x commands and every other type
				// selects 3100x.
				Packet resp = config.sendQuery(type == 308 ? 30802 : 31002, JsonUtil.toJson(table));
				if (resp == null) {
					throw new RuntimeException("上传明细失败！resp == null,cklx=" + cklx + ",ckzbid=" + ckzbid.toString());
				} else if (resp.type != 0) {
					Settings2 result = JsonUtil.fromJson(resp.text);
					throw new RuntimeException(result.name);
				} else {
					// Detail rows are marked uploaded only after the server replies with type 0.
					DbUtils.executeStatement("UPDATE XS_CKCB SET SFSC = 1 WHERE ckzbid = ?", new String[]{ckzbid.toString()});
					UiHelper.showToast(type == 308 ? "车辆要货单上传完成。" : "车辆退货单上传完成。");
				}
			} catch (RuntimeException ex) {
				throw new RuntimeException(ex.getMessage());
			}

			// The header is sent only once hasWarehouseItems reports false for this order, and
			// only then is it hidden and marked done.
			if (!SalesQueries.hasWarehouseItems(ckzbid)) {
				Packet resp = config.sendQuery(type == 308 ? 30801 : 31001, "[" + JsonUtil.toJson(orderRow) + "]");
				if (resp == null) {
					throw new RuntimeException("上传主信息失败！resp == null,cklx=" + cklx + ",ckzbid=" + ckzbid.toString());
				} else if (resp.type != 0 || resp.text.equals("")) {
					Settings2 result = JsonUtil.fromJson(resp.text);
					throw new RuntimeException(result.name);
				} else {
					SalesQueries.setCkzbHidden(ckzbid, 1);
					SalesQueries.markCkzbDone(ckzbid);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The connection is closed on every path, including the failure paths above.
			if (config != null) config.disconnect();
		}
	}

	/**
	 * Builds the category list with date rows put in front: a "last month" row first, then one row
	 * per order day with the newest first, then the categories.
	 */
	public static Table queryCategoryDays(int orderType, UUID customerId) {
		String sql1 = "SELECT COUNT(DISTINCT CPID) FROM XS_DDCB A " +
				"INNER JOIN XS_DDZB B ON A.DDZBID = B.ID " +
				"INNER JOIN XS_CPDA C ON C.ID = A.CPID " +
				"INNER JOIN XS_CPLB D ON C.CPLBID = D.ID " +
				"WHERE B.KHID = '" + customerId + "' AND B.DDLX = '" + orderType + "' AND B.RQ >= ? " +
				" AND B.RQ < ? ";

		String sql3 = "SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, count(distinct b.id)count, 100 px,0 tip FROM XS_CPLB A " +
				"INNER JOIN XS_CPDA B ON A.ID = B.CPLBID " +
				"INNER JOIN XS_DDCB C ON C.CPID = B.ID " +
				"INNER JOIN XS_DDZB D ON D.ID = C.DDZBID " +
				"WHERE D.KHID = ? AND D.DDLX = ? " +
				"GROUP BY A.ID " +
				"ORDER BY CPLBMC collate localized asc";

		String[] params3 = new String[]{customerId.toString(), String.valueOf(orderType)};
		Table table = DbUtils.queryHelper(sql3, params3).getField(0);

		String sql4 = "SELECT distinct SUBSTR(rq,1,10) rq FROM xs_ddzb where khid = ? and ddlx = ? ORDER BY RQ DESC ";
		String[] params4 = new String[]{customerId.toString(), String.valueOf(orderType)};
		Table table4 = DbUtils.queryHelper(sql4, params4).getField(0);
		int i = 1;
		for (Row r : table4.rows) {
			Date date1 = r.getDate(r.table.getFieldIndex("rq"));
			String value = DateUtils.formatDate(date1);

			// Each day counts as [day, day + 1), so on 2024-05-03 the count covers 05-03 00:00 up
			// to but not including 05-04.
			String[] params5 = new String[]{DateUtils.formatDate(date1), DateUtils.formatDate(DateUtils.addDays(date1, 1))};
			int count = DbUtils.queryInt(sql1, params5);

			String value2 = DateUtils.format2(date1, "MM月dd日");
			Row r2 = table.newRow();
			r2.setUuid("id", AppConfig.uuidKeySix);
			r2.setValue("FLBID", "");
			r2.setValue("QTBM", value);
			r2.setValue("cplbmc", value2);
			r2.setInt("px", i++);
			r2.setValue("count", String.valueOf(count));
			r2.setValue("tip", "0");
			// Days are read newest first and each one is inserted at index 0, so the oldest day
			// ends up on top with the highest px.
			table.insertRow(r2, 0);
		}

		// This row covers the last 30 days through tomorrow, and inserting it at index 0 with px 0
		// puts it above every day row.
		int count2 = DbUtils.queryInt(sql1, new String[]{
				DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)),
				DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1))
		});
		Row row2 = table.newRow();
		row2.setUuid("id", AppConfig.uuidKeyEight);
		row2.setValue("FLBID", "");
		row2.setValue("QTBM", "");
		row2.setValue("cplbmc", "全部（最近一月）");
		row2.setValue("px", "0");
		row2.setValue("count", String.valueOf(count2));
		row2.setValue("tip", "0");
		table.insertRow(row2, 0);

		return table;
	}

	public static Table queryOrderHeader(UUID orderMid, int orderType) {
		String sql = "select id,ywyxm,rq,zje,bz,ddbh,ywyid,ddlx from xs_ddzb where id = ? and ddlx = ? ";

		int type = 0;
		// Any orderType outside 0 to 4 leaves type at 0.
		switch (orderType) {
			case 0:
				type = OrderType2.PTDD.code;
				break;
			case 1:
				type = OrderType2.CLDD.code;
				break;
			case 2:
				type = OrderType2.HHDD.code;
				break;
			case 3:
				type = OrderType2.ZDHHD.code;
				break;
			case 4:
				type = OrderType2.ZDTHDD.code;
				break;
		}
		String[] params = {orderMid.toString(), type + ""};
		Table table = DbUtils.queryHelper(sql, params).getField(0);
		return table;
	}

}
