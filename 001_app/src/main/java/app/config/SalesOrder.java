/*
 * Represents one sales order header in memory and moves it between the local XS_DDZB table, an
 * in-memory model with per-field change flags, and row tables for saving. load reads one header by
 * id through the setters and then clears the flags, so later setter calls mark only real edits.
 * loadSummary asks the server for today's order count and amount and falls back to a local query
 * when that request fails or times out. bindDetails must run before toDetailValues: it stores the
 * detail table and derives the gift, promotion, level and price flags from its rows.
 */
package app.config;

import android.database.Cursor;

import com.ixrilor.fenxiao.application.CurrentApplication;

import app.sales.AmountRecord;
import app.sales.Settlement;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.data.ColumnType;
import app.data.Row;
import app.data.RoundedDecimal;
import app.data.Table;
import app.net.Settings2;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 内存中的订单主表的表示
 *
 */
public class SalesOrder {

	/**
	 * 获取订单汇总信息，在线及本地保存的
	 * @param customerId 客户id
	 * @param salesmanId 业务员id
	 * @return 汇总信息
	 */
	public static AmountRecord loadSummary(UUID customerId, UUID salesmanId) {
		// Begin and end are both the current moment, so the summary covers a single day; the local
		// fallback widens the upper bound by one day.
		Date begin = DateUtils.now();
		Date end = DateUtils.now();
		// Runs on the thread pool; the JSON request body is encrypted before it is sent.
		Callable<Object> callable = () -> {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("ksrq", DateUtils.formatDate(begin));
			jsonObject.put("jsrq", DateUtils.formatDate(end));
			jsonObject.put("khid", customerId.toString());
			jsonObject.put("ywyid", salesmanId.toString());
			return new ArchiveDownloader().requestWithTimeout("count_xs_ddzb", DesUtils.encrypt(jsonObject.toString(), DesUtils.KEY));
		};

		AmountRecord result = new AmountRecord();
		// The request is submitted before the try so the wait below can be bounded.
		Future<Object> future = CurrentApplication.threadPool.submit(callable);
		try {
			// Waits at most 3 seconds; a timeout, a failed request, a wrong result type or a
			// missing row all throw and fall into the local branch.
			Settings2 settings2 = (Settings2) future.get(3, TimeUnit.SECONDS);
			//非网络原因，已经获得返回的结果
			Row row = settings2.source.getTable(0).getRow(0);

			// The count and amount are read from the first row of the first table in the response.
			result.count = row.getInt(row.table.getFieldIndex("ts"));
			// RoundingMode.UP rounds away from zero at 2 decimals, so 12.341 becomes 12.35 and
			// -1.231 becomes -1.24.
			result.amount = row.getDecimal(row.table.getFieldIndex("zje"), -1).setScale(2, RoundingMode.UP);
		} catch (Exception ignored) {
			// The local count filters on the customer only when the id is not the empty GUID;
			// otherwise it counts every matching order for the day.
			int localCount;
			if (!customerId.equals(GuidHelper.emptyGuid())) {
				localCount = DbUtils.queryInt("select count(*) from XS_DDZB where RQ>= ? AND RQ<= ? and zt = '101' " +
						" AND KHID = '" + customerId.toString() + "'", new String[]{
						DateUtils.formatDate(begin), DateUtils.formatDate(DateUtils.addDays(begin, 1))
				});
			} else {
				localCount = DbUtils.queryInt("select count(*) from XS_DDZB where RQ>= ? AND RQ<= ? and zt = '101' ", new String[]{
						DateUtils.formatDate(begin), DateUtils.formatDate(DateUtils.addDays(begin, 1))
				});
			}

			// Reads local headers from begin up to end plus one day for the same customer, and the
			// amounts are summed from that table.
			Table table = SalesQueries.queryOrderHeaders(
					customerId, begin, DateUtils.addDays(end, 1), 0, "");

			// Each sum adds hjje over rows whose DDLX1 has the given code and whose zt is 101.
			BigDecimal amount = table.sumWhere("hjje", "DDLX1", Integer.valueOf(1401), "zt", Integer.valueOf(101));
			BigDecimal addAmount = table.sumWhere("hjje", "DDLX1", Integer.valueOf(1407), "zt", Integer.valueOf(101));
			BigDecimal refundAmount = table.sumWhere("hjje", "DDLX1", Integer.valueOf(1403), "zt", Integer.valueOf(101));
			// Net amount is the 1401 sum plus the 1407 sum minus the 1403 sum, e.g. 100 + 20 - 30
			// = 90.
			BigDecimal localAmount = amount.add(addAmount).subtract(refundAmount);
			result.count = localCount;
			result.amount = localAmount;
		}
		return result;
	}

	/**
	 * 加载订单
	 * @param orderId 订单id
	 * @return 订单主信息
	 */
	public static SalesOrder load(UUID orderId) {
		// Columns are read below by fixed position, so this select list and the indexes must
		// change together.
		Cursor cursor = DbUtils.rawQuery2(ValueHelper.newBuilder("SELECT ID, GSID, RQ, YWYID, YWYXM, KHID, " +
				"CZRID, CZR, ZJE, SJK, YSK, ML, SFSC, DDLX, ZT, SFZF, BZ, FHRQ, FHCKID, YSXDDJKC, mobileId, " +
				"ddbh, PSYWYID, djly, SFYZP, SFYCX, SFYTJ, SFBJ, printId, CLID, SFDJCLKC, YWYCBJE, phrq, " +
				"phrmc, psrmc, SFYXY FROM XS_DDZB ")
				.append(" where id = '").append(orderId.toString()).append("'").toString());
		// Stays null when no row matches the id, so callers get null for an unknown order.
		SalesOrder saleOrder = null;
		if (cursor.moveToNext()) {
			saleOrder = new SalesOrder();
			saleOrder.recordId = ConvertUtils.toUuid(cursor.getString(0));
			saleOrder.gsId = ConvertUtils.toUuid(cursor.getString(1));
			// orderDate is set before setDeliveryDate is called, because that setter copies
			// orderDate's time of day into the delivery date.
			saleOrder.orderDate = ConvertUtils.parseDate(cursor.getString(2));
			saleOrder.salesmanId = ConvertUtils.toUuid(cursor.getString(3));
			//index 4 YWYXM
			saleOrder.customerId = ConvertUtils.toUuid(cursor.getString(5));
			saleOrder.operatorId = ConvertUtils.toUuid(cursor.getString(6));
			saleOrder.operator = cursor.getString(7);
			//id=8 ZJE
			saleOrder.setTotalAmount(ConvertUtils.toBigDecimalOrZero(cursor.getString(8)));
			//index 9 SJK
			//index 10 YSK
			//index 11 ML
			saleOrder.setSubmitted(ConvertUtils.toBoolean(cursor.getString(12)));
			// Type and state codes are mapped to their enums here; the column values are parsed as
			// ints first.
			saleOrder.orderType = OrderType2.fromCode(ConvertUtils.toInt(cursor.getString(13)));
			saleOrder.orderState = OrderState.fromCode(ConvertUtils.toInt(cursor.getString(14)));
			//index 15 SFZF
			saleOrder.setRemark(cursor.getString(16));
			saleOrder.setDeliveryDate(ConvertUtils.parseDate(cursor.getString(17)));
			saleOrder.setDeliveryWarehouseId(ConvertUtils.toUuid(cursor.getString(18)));
			saleOrder.isReservedStock = ConvertUtils.toBoolean(cursor.getString(19));
			saleOrder.mobileId = cursor.getString(20);
			//index 21 ddbh
			saleOrder.orderNo = ConvertUtils.toInt(cursor.getString(21));
			//index 22 PSYWYID
			saleOrder.sourceCode = ConvertUtils.toInt(cursor.getString(23));
			saleOrder.setHasPicking(ConvertUtils.toBoolean(cursor.getString(24)));
			saleOrder.setExtra(ConvertUtils.toBoolean(cursor.getString(25)));
			saleOrder.setRecommended(ConvertUtils.toBoolean(cursor.getString(26)));
			saleOrder.setLocked(ConvertUtils.toBoolean(cursor.getString(27)));
			saleOrder.setPrintId(ConvertUtils.toUuid(cursor.getString(28)));
			saleOrder.setSourceId(ConvertUtils.toUuid(cursor.getString(29)));
			//index 30 SFDJCLKC
			saleOrder.setSubtotal(ConvertUtils.toBigDecimalOrZero(cursor.getString(31)));
			//index 32 phrq
			//index 33 phrmc
			//index 34 psrmc
			//index 35 SFYXY
			saleOrder.setReservedStock(ConvertUtils.toBoolean(cursor.getString(35)));
			// SFDJCLKC is looked up by name rather than by position.
			saleOrder.isLineChanged = ConvertUtils.toBoolean(cursor.getString(cursor.getColumnIndex("SFDJCLKC")));
			// The setters above raised change flags while loading; clearing them makes a freshly
			// loaded order look unedited.
			saleOrder.clearChangeFlags();
		}
		cursor.close();
		return saleOrder;
	}
	
	/**
	 * Replaced by a new GUID in the constructor; load then overwrites it with the stored id.
	 */
	public UUID recordId = GuidHelper.emptyGuid();
	public UUID gsId = GuidHelper.emptyGuid();
	/**
	 * 订单日期
	 */
	public Date orderDate = DateUtils.now();
	/**
	 * 业务员ID
	 */
	public UUID salesmanId = GuidHelper.emptyGuid();
	/**
	 * 客户ID
	 */
	public UUID customerId = GuidHelper.emptyGuid();
	/**
	 * 操作人ID
	 */
	public UUID operatorId = GuidHelper.emptyGuid();
	/**
	 * 操作人姓名
	 */
	public String operator = "";
	/**
	 * 总金额
	 */
	public BigDecimal totalAmount = BigDecimal.ZERO;
	/**
	 * Written to ywycbje by toValues and read from column 31 by load.
	 */
	public BigDecimal subtotal = BigDecimal.ZERO;
	/**
	 * 已上报
	 */
	public boolean isSubmitted = false;
	/**
	 * 订单类型
	 */
	public OrderType2 orderType = OrderType2.PTDD;
	/**
	 * 订单状态
	 */
	public OrderState orderState = OrderState.SB;
	/**
	 * 备注
	 */
	public String remark = "";
	/**
	 * 发货日期
	 */
	public Date deliveryDate = DateUtils.addDays(DateUtils.now(), 1);
	/**
	 * 交货仓库ID
	 */
	public UUID deliveryWarehouseId = GuidHelper.emptyGuid();
	/**
	 * Set directly by load from column 19 and written to ysxddjkc by toValues.
	 */
	public boolean isReservedStock = false;
	/**
	 * 移动端ID
	 */
	public String mobileId = "";
	/** 订单编号 (ddbh) */
	public int orderNo = 0;
	/**
	 * 订单来源
	 */
	public int sourceCode = 2602;
	/**
	 * 已配赠品
	 */
	public boolean hasPicking = false;
	/**
	 * 已配促销
	 */
	public boolean isExtra = false;
	/**
	 * 已配推荐
	 */
	public boolean isRecommended = false;
	public boolean isLocked = false;
	public UUID printId = GuidHelper.emptyGuid();
	/**
	 * 来源ID
	 */
	public UUID sourceId = GuidHelper.emptyGuid();
	/**
	 * Has no setter or change flag; load fills it from SFDJCLKC.
	 */
	public boolean isLineChanged;
	
	/**
	 * Each flag below is raised by its setter only when the new value differs from the stored one,
	 * and clearChangeFlags resets it.
	 */
	public boolean amountChanged = false;
	public boolean totalChanged = false;
	public boolean settledChanged = false;
	public boolean remarkChanged = false;
	public boolean dateChanged = false;
	public boolean warehouseChanged = false;
	public boolean pickingChanged = false;
	public boolean extraChanged = false;
	public boolean recommendedChanged = false;
	public boolean lockedChanged = false;
	public boolean printIdChanged = false;
	public boolean sourceChanged = false;
	public boolean reservedChanged = false;
	/**
	 * 标志位修改
	 */
	public boolean flagChanged = false;
	
	/**
	 * Written to sfdhbd by toValues.
	 */
	public boolean settledFlag = false;
	/**
	 * 序号
	 */
	public int sequence = 0;
	/**
	 * 明细行
	 */
	public List<Settlement> items = new ArrayList<>();
	/**
	 * 当前明细指向的表
	 */
	public Table detailTable = null;

	/**
	 * Each new order starts with a fresh id; load replaces it with the stored one.
	 */
	public SalesOrder() {
		recordId = GuidHelper.generateGuidNow();
	}
	
	/**
	 * Builds a one-row table whose column names match the header columns, with every value written
	 * as a string.
	 */
	public Table toValues() {
		Table table = new Table();
		table.addField("ID");
		table.addField("GSID");
		table.addField("RQ");
		table.addField("YWYID");
		table.addField("KHID");
		table.addField("CZRID");
		table.addField("CZR");
		table.addField("ZJE");
		table.addField("SFSC");
		table.addField("DDLX");
		table.addField("ZT");
		table.addField("bz");
		table.addField("fhrq");
		table.addField("fhckID");
		table.addField("ysxddjkc");
		table.addField("mobileid");
		// The column is typed Int with 2602 as its value, but the row value below is taken from
		// sourceCode.
		table.addField("djly", ColumnType.Int).setValue(2602);
		table.addField("SFYZP");
		table.addField("SFYCX");
		table.addField("SFYTJ");
		table.addField("SFBJ");
		table.addField("printid");
		table.addField("clid");
		table.addField("sybid");
		table.addField("ywycbje");
		table.addField("sfyxy");
		table.addField("sfdhbd");
		Row row = table.newRow();
		
		row.values[row.table.getFieldIndex("ID")] = recordId.toString();
		row.values[row.table.getFieldIndex("GSID")] = gsId.toString();
		row.values[row.table.getFieldIndex("RQ")] = DateUtils.formatDateTime(orderDate);
		row.values[row.table.getFieldIndex("YWYID")] = salesmanId.toString();
		row.values[row.table.getFieldIndex("KHID")] = customerId.toString();
		row.values[row.table.getFieldIndex("CZRID")] = operatorId.toString();
		row.values[row.table.getFieldIndex("CZR")] = operator;
		row.values[row.table.getFieldIndex("ZJE")] = totalAmount.toString();;
		row.values[row.table.getFieldIndex("SFSC")] = ConvertUtils.boolToString(isSubmitted);
		row.values[row.table.getFieldIndex("DDLX")] = String.valueOf(orderType.code);
		row.values[row.table.getFieldIndex("ZT")] = String.valueOf(orderState.code);
		row.values[row.table.getFieldIndex("bz")] = remark;
		// When the delivery time is exactly 00:00:00, the delivery date is rebuilt so it keeps its
		// day and takes orderDate's time of day. This changes deliveryDate and may set dateChanged
		// as a side effect of serializing.
		cal_tempDate:{
			String str_temp = DateUtils.formatDateTime(deliveryDate);
			if (str_temp.contains("00:00:00")) {
				Calendar tempCal1 = Calendar.getInstance();
				// Calendar.getInstance starts at the current time; only year, month and day are
				// replaced, with 1900 added because Date.getYear counts from 1900.
				tempCal1.set(deliveryDate.getYear() + 1900,deliveryDate.getMonth(),deliveryDate.getDate());
				// Through setDeliveryDate the time becomes orderDate's, e.g. 00:00:00 with an
				// order at 09:15:30 becomes the same day at 09:15:30.
				setDeliveryDate(tempCal1.getTime());
			}
		}
		row.values[row.table.getFieldIndex("fhrq")] = DateUtils.formatDateTime(deliveryDate);
		row.values[row.table.getFieldIndex("fhckID")] = deliveryWarehouseId.toString();;
		row.values[row.table.getFieldIndex("ysxddjkc")] = ConvertUtils.boolToString(isReservedStock);
		row.values[row.table.getFieldIndex("mobileid")] = mobileId;
		// sourceCode is turned into text through a StringBuilder helper.
		row.values[row.table.getFieldIndex("djly")] = ValueHelper.appendIntReturn(new StringBuilder(), sourceCode, "");
		row.values[row.table.getFieldIndex("SFYZP")] = ConvertUtils.boolToString(hasPicking);
		row.values[row.table.getFieldIndex("SFYCX")] = ConvertUtils.boolToString(isExtra);
		row.values[row.table.getFieldIndex("SFYTJ")] = ConvertUtils.boolToString(isRecommended);
		row.values[row.table.getFieldIndex("SFBJ")] = ConvertUtils.boolToString(isLocked);
		row.values[row.table.getFieldIndex("printid")] = printId.toString();
		row.values[row.table.getFieldIndex("clid")] = sourceId.toString();
		// sybid comes from the logged-in user's id, not from a field of this order.
		row.values[row.table.getFieldIndex("sybid")] = UserSession.loginUserId.toString();
		// toPlainString avoids exponent notation, so a value such as 1E+2 is written as 100.
		row.values[row.table.getFieldIndex("ywycbje")] = subtotal.toPlainString();
		// sfyxy is taken from reservedChanged, the field that setReservedStock and load store this
		// flag in.
		row.values[row.table.getFieldIndex("sfyxy")] = ConvertUtils.boolToString(reservedChanged);
		row.values[row.table.getFieldIndex("sfdhbd")] = ConvertUtils.boolToString(settledFlag);
		table.addRow(row);
		return table;
	}
	
	/**
	 * Maps each row of the bound detail table to a row of the saved detail layout; bindDetails has
	 * to run first.
	 */
	public Table toDetailValues() throws Exception{
		Table oldTable = this.detailTable;
		// detailTable is null until bindDetails sets it, and without it there is nothing to
		// convert.
		if (oldTable == null) {
			throw new Exception("没有指定明细数据，请设置setMxDataTable()");
		}
		
		List<Row> oldRows = oldTable.rows;
		Table table = new Table();
		table.addField("ID");
		table.addField("oldID");
		table.addField("DDZBID");
		table.addField("CPID");
		table.addField("SL");
		table.addField("oldQuantity");
		table.addField("DJ");
		table.addField("JE");
		table.addField("PPID");
		table.addField("CXZBID");
		table.addField("PromotionGroup");
		table.addField("IsModel");
		table.addField("JGJB");
		table.addField("XSLX");
		table.addField("SCRQ");
		table.addField("CXZH");
		table.addField("CXCBID");
		table.addField("XTDJ");
		table.addField("BJLX");
		table.addField("rkckid");
		table.addField("bz");
		table.addField("hrscrq");
		table.addField("dhcbid");
		table.addField("DSL");
		table.addField("ZSL");
		table.addField("XSL");
		table.addField("ddw");
		table.addField("zdw");
		table.addField("xdw");
		table.addField("xsdwlx");
		table.addField("ywycbj");
		table.addField("fhjhid");
		table.addField("czrq");
		
		for (Row oldRow : oldRows) {
			BigDecimal quantity = oldRow.getDecimal(oldRow.table.getFieldIndex("Quantity"), -1);
			BigDecimal price = oldRow.getDecimal(oldRow.table.getFieldIndex("Price"), -1);
			UUID promotionId = oldRow.getUuid(oldRow.table.getFieldIndex("PromotionID"));
			int jgjb = oldRow.getInt(oldRow.table.getFieldIndex("jgjb"));
			int promotionGroup = oldRow.getInt(oldRow.table.getFieldIndex("PromotionGroup"));
			UUID promotionItemId = oldRow.getUuid(oldRow.table.getFieldIndex("PromotionItemId"));
			UUID oldid = oldRow.getUuid(oldRow.table.getFieldIndex("oldId"));
			// Each line gets a time offset from now by lineSequence milliseconds, which then grows
			// by 100, giving offsets of 100, 200, 300 ms and so on. The counter is a field, so a
			// second call keeps counting from where the first stopped.
			Date czrq = DateUtils.addMillis(DateUtils.now(), lineSequence);
			lineSequence += 100;
			
			Row row = table.newRow();
			// An existing oldId is kept as the line id; only a line with the empty GUID gets a new
			// id built from its offset time, so ids of new lines follow row order.
			String newId = oldid.equals(GuidHelper.emptyGuid())?GuidHelper.generateGuidAt(czrq).toString() : oldid.toString();
			row.values[row.table.getFieldIndex("ID")] = newId;
			row.values[row.table.getFieldIndex("DDZBID")] = recordId.toString();
			row.values[row.table.getFieldIndex("CPID")] = oldRow.getString(oldRow.table.getFieldIndex("ProductId"));
			row.values[row.table.getFieldIndex("SL")] = quantity.toPlainString();
			row.values[row.table.getFieldIndex("DJ")] = price.toPlainString();
			row.values[row.table.getFieldIndex("JE")] = oldRow.getString(oldRow.table.getFieldIndex("Amount"));
			row.values[row.table.getFieldIndex("PPID")] = oldRow.getString(oldRow.table.getFieldIndex("BrandId"));
			row.values[row.table.getFieldIndex("CXZBID")] = promotionId.toString();
			row.values[row.table.getFieldIndex("PromotionGroup")] = String.valueOf(promotionGroup);
			row.values[row.table.getFieldIndex("IsModel")] = oldRow.getString(oldRow.table.getFieldIndex("IsModel"));
			row.values[row.table.getFieldIndex("JGJB")] = String.valueOf(jgjb);
			row.values[row.table.getFieldIndex("XSLX")] = oldRow.getString(oldRow.table.getFieldIndex("saleType"));
			row.values[row.table.getFieldIndex("SCRQ")] = oldRow.getString(oldRow.table.getFieldIndex("ProduceDate"));
			row.values[row.table.getFieldIndex("CXZH")] = oldRow.getString(oldRow.table.getFieldIndex("TeamNum"));
			row.values[row.table.getFieldIndex("CXCBID")] = promotionItemId.toString();

			int idx_xtdj = oldRow.table.getFieldIndex("xtdj");
			Object objXtdj = oldRow.getValue(idx_xtdj);
			RoundedDecimal xtdj_temp = null;
			// A missing or empty xtdj is written as 0.00; a BigDecimal is passed in plain
			// notation, and any other value is parsed from its string form.
			if (objXtdj == null || objXtdj.toString().isEmpty()) {
				xtdj_temp = new RoundedDecimal("0.00");
			}
			else {
				if (objXtdj instanceof BigDecimal) {
					RoundedDecimal xtdj = new RoundedDecimal(((BigDecimal) objXtdj).toPlainString());
					xtdj_temp = xtdj;
				}
				else {
					RoundedDecimal xtdj = new RoundedDecimal(oldRow.getString(idx_xtdj));
					xtdj_temp = xtdj;
				}
			}
			
			row.values[row.table.getFieldIndex("XTDJ")] = xtdj_temp.toString();
			row.values[row.table.getFieldIndex("BJLX")] = oldRow.getString(oldRow.table.getFieldIndex("bjlx"));
			row.values[row.table.getFieldIndex("rkckid")] = oldRow.getString(oldRow.table.getFieldIndex("rkckid"));
			row.values[row.table.getFieldIndex("bz")] = oldRow.getString(oldRow.table.getFieldIndex("bz"));
			row.values[row.table.getFieldIndex("hrscrq")] = oldRow.getString(oldRow.table.getFieldIndex("hrscrq"));
			row.values[row.table.getFieldIndex("dhcbid")] = oldRow.getUuid(oldRow.table.getFieldIndex("dhcbid")).toString();
			row.values[row.table.getFieldIndex("DSL")] = oldRow.getString(oldRow.table.getFieldIndex("DSL"));
			row.values[row.table.getFieldIndex("ZSL")] = oldRow.getString(oldRow.table.getFieldIndex("ZSL"));
			row.values[row.table.getFieldIndex("XSL")] = oldRow.getString(oldRow.table.getFieldIndex("XSL"));
			row.values[row.table.getFieldIndex("ddw")] = oldRow.getString(oldRow.table.getFieldIndex("ddw"));
			row.values[row.table.getFieldIndex("zdw")] = oldRow.getString(oldRow.table.getFieldIndex("zdw"));
			row.values[row.table.getFieldIndex("xdw")] = oldRow.getString(oldRow.table.getFieldIndex("xdw"));
			row.values[row.table.getFieldIndex("xsdwlx")] = oldRow.getString(oldRow.table.getFieldIndex("xsdwlx"));
			row.values[row.table.getFieldIndex("ywycbj")] = oldRow.getString(oldRow.table.getFieldIndex("ywycbj"));
			row.values[row.table.getFieldIndex("oldId")] = oldRow.getString(oldRow.table.getFieldIndex("oldId"));
			row.values[row.table.getFieldIndex("fhjhid")] = oldRow.getString(oldRow.table.getFieldIndex("fhjhid"));
			// The czrq column copies the source row's value; the offset time above is used only to
			// build new ids.
			row.values[row.table.getFieldIndex("czrq")] = oldRow.getString(oldRow.table.getFieldIndex("czrq"));
			table.addRow(row);
		}
		return table;
	}
	
	/**
	 * Starts at 100 and grows by 100 for each detail row converted.
	 */
	public int lineSequence = 100;
	
	/**
	 * The value is passed through sanitizeFileName before storing, and remarkChanged is raised
	 * only when the incoming text differs from the stored remark.
	 */
	public void setRemark(String value) {
		if (!remark.equals(value)) {
			remark = UiHelper.sanitizeFileName(value);
			remarkChanged = true;
		}
	}
	
	/**
	 * Keeps only the year, month and day of the argument and takes the time of day from orderDate.
	 * The comparison uses the full timestamp, so a new value on the same day with another time
	 * still counts as a change.
	 */
	public void setDeliveryDate(Date deliveryDate) {
		if (this.deliveryDate.compareTo(deliveryDate) != 0) {
		    Calendar tempCal1 = Calendar.getInstance();
		    tempCal1.setTime(deliveryDate);

		    Calendar tempCal2 = Calendar.getInstance();
		    tempCal2.setTime(orderDate);
		    tempCal2.set(Calendar.YEAR, tempCal1.get(Calendar.YEAR));
		    tempCal2.set(Calendar.MONTH, tempCal1.get(Calendar.MONTH));
		    tempCal2.set(Calendar.DATE, tempCal1.get(Calendar.DATE));
		    this.deliveryDate = tempCal2.getTime();
			this.dateChanged = true;
		}
	}
	
	/**
	 * Stores the detail table and sets five header flags from its rows; with autoSort the rows'
	 * czrq values are rewritten in row order.
	 */
	public void bindDetails(Table oldTable, boolean autoSort) {
		this.detailTable = oldTable;
		int index = 1;
		boolean anyGift = false;
		boolean anyPromotion = false;
		boolean anyLevel4 = false;
		boolean anyChanged = false;
		boolean anyDispatch = false;
		
		for (Row row : oldTable.rows) {
		    // A zero quantity keeps a row from counting toward the promotion, gift, level 4 and
		    // price-change flags; dispatch has no such test.
		    double quantity = row.getDouble(row.table.getFieldIndex("Quantity"), -1);
		    
		    // Each any-flag, once true, skips its check for the remaining rows.
		    if (!anyPromotion && row.getUuid(row.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0
		    		&& quantity != 0) {
		    	anyPromotion = true;
		    }
		    if (!anyGift && row.getInt(row.table.getFieldIndex("saleType")) == SaleType2.ZP.getCode()
		    		&& quantity != 0) {
		    	anyGift = true;
		    }
		    if (!anyLevel4 && row.getInt(row.table.getFieldIndex("jgjb")) == 4
		    		&& quantity != 0) {
		    	anyLevel4 = true;
		    }
		    // Price and xtdj are compared at 4 decimals with HALF_UP, so 1.23456 and 1.2346 count
		    // as equal and no change is flagged.
		    if (!anyChanged && row.getDecimal(row.table.getFieldIndex("price"), -1).setScale(4, RoundingMode.HALF_UP).compareTo(row.getDecimal(row.table.getFieldIndex("xtdj"), -1).setScale(4, RoundingMode.HALF_UP)) != 0
		    		&& quantity != 0) {
		    	anyChanged = true;
		    }
		    // Any row with a non-empty fhjhid sets the dispatch flag, whatever its quantity.
		    if (!row.getUuid(row.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
				anyDispatch = true;
		    }
		    // Rows get czrq values of orderDate plus 1, 2, 3 seconds and so on, in table order.
		    if (autoSort) {
			    row.values[row.table.getFieldIndex("czrq")] = DateUtils.formatDateTime(DateUtils.addSeconds(orderDate, index++));
		    }
		}
		// The setters raise change flags only for flags whose value actually differs.
		setHasPicking(anyGift);
		setExtra(anyPromotion);
		setRecommended(anyLevel4);
		setLocked(anyChanged);
		setReservedStock(anyDispatch);
	}

	/**
	 * A real change raises settledChanged.
	 */
	public void setSubmitted(boolean submitted) {
		if (isSubmitted != submitted) {
			isSubmitted = submitted;
			settledChanged = true;
		}
	}

	public void setSubtotal(BigDecimal subtotal) {
		// compareTo ignores scale, so setting 1.00 over 1.0 is not a change.
		if (this.subtotal.compareTo(subtotal) != 0) {
			this.subtotal = subtotal;
			totalChanged = true;
		}
	}

	/**
	 * The value is held in reservedChanged, not isReservedStock, and a change raises flagChanged;
	 * clearChangeFlags does not reset it.
	 */
	public void setReservedStock(boolean reservedStock) {
		if (reservedChanged != reservedStock) {
			reservedChanged = reservedStock;
			flagChanged = true;
		}
	}

	/**
	 * UUIDs are compared with equals, so an equal id in another object does not raise
	 * sourceChanged.
	 */
	public void setSourceId(UUID sourceId) {
		if (!this.sourceId.equals(sourceId)) {
			this.sourceId = sourceId;
			sourceChanged = true;
		}
	}

	public void setHasPicking(boolean hasPicking) {
		if (this.hasPicking != hasPicking) {
			this.hasPicking = hasPicking;
			pickingChanged = true;
		}
	}

	public void setPrintId(UUID printId) {
		if (!this.printId.equals(printId)) {
			this.printId = printId;
			this.printIdChanged = true;
		}
	}

	public void setExtra(boolean extra) {
		if (this.isExtra != extra) {
			this.isExtra = extra;
			extraChanged = true;
		}
	}

	public void setRecommended(boolean recommended) {
		if (this.isRecommended != recommended) {
			this.isRecommended = recommended;
			recommendedChanged = true;
		}
	}

	public void setLocked(boolean locked) {
		if (this.isLocked != locked) {
			this.isLocked = locked;
			lockedChanged = true;
		}
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		// Compared with compareTo like subtotal, so a difference only in scale leaves
		// amountChanged false.
		if (this.totalAmount.compareTo(totalAmount) != 0) {
			this.totalAmount = totalAmount;
			amountChanged = true;
		}
	}

	public void setDeliveryWarehouseId(UUID deliveryWarehouseId) {
		if (!this.deliveryWarehouseId.equals(deliveryWarehouseId)) {
			this.deliveryWarehouseId = deliveryWarehouseId;
			warehouseChanged = true;
		}
	}

	/**
	 * Resets thirteen change flags; reservedChanged is left as is because it holds the stored flag
	 * value.
	 */
	public final void clearChangeFlags(){
		totalChanged = false;
		flagChanged = false;
		lockedChanged = false;
		recommendedChanged = false;
		extraChanged = false;
		pickingChanged = false;
		amountChanged = false;
		sourceChanged = false;
		printIdChanged = false;
		remarkChanged = false;
		warehouseChanged = false;
		dateChanged = false;
		settledChanged = false;
	}
}
