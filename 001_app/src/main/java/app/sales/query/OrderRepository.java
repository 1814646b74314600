/*
 * Gathers order lookups for the sales screens: fetching an order header from the server, reading
 * one detail row from the local XS_DDCB table, asking the server for an order's status and turning
 * a two-table ResultSet into a SalesOrder with its items. The two network calls run as jobs on
 * CurrentApplication.threadPool, and the calling thread blocks on the Future with a fixed timeout,
 * 4 seconds for the header and 8 for the status. Request payloads are encrypted with DesUtils.KEY
 * before sending. The local read and the ResultSet parsing fill the same Settlement fields, but
 * from differently named columns.
 */
package app.sales.query;

import android.database.Cursor;

import app.config.DownloadTypeSimple;
import app.config.OrderState;
import app.config.OrderType2;
import app.config.SalesOrder;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.sales.Settlement;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.StringUtils;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.application.CurrentApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class OrderRepository {
	/**
	 * Returns the server reply for the order header identified by orderId. A failure inside the
	 * request becomes a reply with code -1 and the exception message in name, while a timeout,
	 * interruption or job failure is rethrown unchecked through sneakyThrow.
	 */
	public Settings2 fetchOrderInfo(final UUID orderId) {
		try {
			Callable<Settings2> job = new Callable<Settings2>() {
				@Override
				public Settings2 call() {
					ArchiveDownloader api = new ArchiveDownloader();
					Settings2 response;
					//Params
					ArrayList<Map<String, String>> param = new ArrayList<Map<String, String>>(1);
					Map<String, String> param2 = new HashMap<String, String>(1);
					// Passes orderId under the ddzbid key, with param2 as the map and param as the
					// list; the list is what gets serialized and sent below.
					ValueHelper.putUuidMapAndList(orderId, param2, "ddzbid", param, param2);

					try {
						response = api.postRequest("get_xs_ddzb_info", DesUtils.encrypt(d.t.JsonUtil.toJson(param), DesUtils.KEY));
					} catch (Exception ex) {
						response = new Settings2();
						response.code = -1;
						response.name = ex.getMessage();
					}
					return response;
				}
			};
			Future<Settings2> submit = CurrentApplication.threadPool.submit(job);

			// Waits at most 4 seconds and then throws TimeoutException; the job itself is not
			// cancelled and may still finish in the background.
			return submit.get(4, TimeUnit.SECONDS);
		} catch (Throwable t) {
			// Rethrows checked exceptions such as TimeoutException or ExecutionException without
			// wrapping them, so callers see the original type even though the method declares
			// none.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Reads the XS_DDCB row whose ID equals detailId and returns it as a Settlement, or null when
	 * no row matches; only the first matching row is used. Every value is read as text and
	 * converted by ConvertUtils, and column names do not follow field names, e.g. CPID goes into
	 * orderId and SL into amountDue.
	 */
	public Settlement loadOrderDetail(final UUID detailId) {
		Settlement settle = null;
		Cursor cr = null;
		try {
			// Prepare sql query
			StringBuilder sql = new StringBuilder();
			sql.append("SELECT ");
			sql.append("[ID],");
			sql.append("[DDZBID],");
			sql.append("[CPID],");
			sql.append("[PPID],");
			sql.append("[PPMC],");
			sql.append("[JGJB],");
			sql.append("[SL],");
			sql.append("[DJ],");
			sql.append("[JE],");
			sql.append("[SFSC],");
			sql.append("[CXZBID],");
			sql.append("[PromotionGroup],");
			sql.append("[IsModel],");
			sql.append("[SFZF],");
			sql.append("[XSLX],");
			sql.append("[SCRQ],");
			sql.append("[CXZH],");
			sql.append("[CXCBID],");
			sql.append("[XTDJ],");
			sql.append("[BJLX],");
			sql.append("[RKCKID],");
			sql.append("[BZ],");
			sql.append("[hrscrq],");

			sql.append("[XTDJJGJB],");
			sql.append("[SCCJDJ],");
			sql.append("[SCCJJGJB],");
			sql.append("[DHCBID],");
			sql.append("[XSDWLX],");
			sql.append("[DSL],");
			sql.append("[ZSL],");
			sql.append("[XSL],");
			sql.append("[DDW],");
			sql.append("[ZDW],");
			sql.append("[XDW],");
			sql.append("[YWYCBJ],");
			sql.append("[FHJHID],");
			sql.append("[CZRQ]");
			sql.append(" FROM [XS_DDCB] ");
			sql.append("where id = ?");
			// The id is bound as an argument, so its text is not spliced into the SQL.
			cr = DbUtils.rawQueryWithArgs(sql.toString(), new String[]{detailId.toString()});
			// moveToNext on a fresh cursor moves to the first row; if it returns false, settle
			// stays null.
			if (cr.moveToNext()) {
				settle = new Settlement();
				settle.recordId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("ID")));            //ID
				settle.accountId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("DDZBID")));            //DDZBID
				settle.orderId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("CPID")));            //CPID
				settle.sourceId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("PPID")));            //PPID
				settle.remark = cr.getString(cr.getColumnIndex("PPMC"));            //PPMC
				settle.status = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("JGJB")));            //JGJB
				settle.amountDue = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("SL")));            //SL
				settle.amountPaid = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("DJ")));            //DJ
				settle.balance = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("JE")));            //JE
				settle.customerId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("CXZBID")));            //CXZBID
				settle.paymentMethod = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("PromotionGroup")));            //PromotionGroup
				settle.period = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("IsModel")));            //IsModel
				settle.version = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("XSLX")));            //XSLX
				settle.createdDate = ConvertUtils.toDate(cr.getString(cr.getColumnIndex("SCRQ")));            //SCRQ
				settle.sortOrder = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("CXZH")));            //CXZH
				settle.itemId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("CXCBID")));            //CXCBID
				settle.discount = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("XTDJ")));            //XTDJ
				settle.agentId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("BJLX")));            //BJLX
				settle.areaId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("RKCKID")));            //RKCKID
				settle.title = cr.getString(cr.getColumnIndex("BZ"));            //BZ
				settle.dueDate = ConvertUtils.toDate(cr.getString(cr.getColumnIndex("hrscrq")));            //hrscrq

				settle.count = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("XTDJJGJB")));            //XTDJJGJB
				settle.tax = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("SCCJDJ")));            //SCCJDJ
				settle.flag = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("SCCJJGJB")));            //SCCJJGJB
				settle.parentId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("DHCBID")));            //DHCBID
				settle.level = ConvertUtils.toInt(cr.getString(cr.getColumnIndex("XSDWLX")));            //XSDWLX
				settle.unitPrice = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("DSL")));            //DSL
				settle.totalPrice = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("ZSL")));            //ZSL
				settle.netPrice = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("XSL")));            //XSL
				settle.code = cr.getString(cr.getColumnIndex("DDW"));            //DDW
				settle.contact = cr.getString(cr.getColumnIndex("ZDW"));            //ZDW
				settle.address = cr.getString(cr.getColumnIndex("XDW"));            //XDW
				settle.quantity = ConvertUtils.toBigDecimalOrZero(cr.getString(cr.getColumnIndex("YWYCBJ")));            //YWYCBJ
				settle.productId = ConvertUtils.toUuid(cr.getString(cr.getColumnIndex("FHJHID")));            //FHJHID
				settle.startDate = ConvertUtils.toDate(cr.getString(cr.getColumnIndex("CZRQ")));            //CZRQ
			}
		} finally {
			// Closing in finally releases the cursor even when a conversion above throws.
			cr.close();
		}

		return settle;
	}

	/**
	 * Returns the order status as an int, or -1 when the lookup fails or the 8-second wait runs
	 * out. The job first asks the API; only when its reply code is non-zero does it fall back to
	 * downloading the status over a SocketClient connection.
	 */
	public int queryOrderStatus(final UUID ddid) {
		Callable<Settings2> job = new Callable() {
			@Override
			public Object call() throws Exception {
				Settings2 reply = null;
				//First, try to query from API
				reply = ValueHelper.createQuery("api_XSDD_queryOrderStatus", DesUtils.encrypt(ddid.toString(), DesUtils.KEY));
				// Fallback path: the socket reply bytes are decoded as UTF-8 and wrapped in a
				// Settings2 with code 0, so a successful download is handled like a successful API
				// reply and its text is parsed below.
				if (reply.code != 0) {
					SocketClient client = UiHelper.getServerConfig();
					byte[] replyData = client.downloadData(DownloadTypeSimple.HuoQuDingDanZhuangTai.code, ddid.toString());
					client.disconnect();

					String statusCode = StringUtils.bytesToString(replyData, "utf-8");
					reply = new Settings2();
					reply.code = 0;
					reply.remark = statusCode;
				}

				return reply;
			}
		};

		Future<Settings2> submit = CurrentApplication.threadPool.submit(job);
		try {
			// A reply with code 0 has its remark parsed by ConvertUtils.toInt; a null reply or any
			// other code falls through to -1.
			Settings2 reply = submit.get(8, TimeUnit.SECONDS);
			if (reply != null && reply.code == 0) {
				return ConvertUtils.toInt(reply.remark);
			}
		} catch (Exception ex) {
			final String msg = "网络错误";
			final String description = "获取订单状态错误。ddid:" + ddid.toString() + "，错误信息：" + ex.getMessage();
			SalesQueries.writeLog(msg, description);
		}
		return -1;
	}

	/**
	 * Builds a SalesOrder from rs, where table 0 holds the header and table 1 its detail rows. The
	 * header table must have at least one row, and only row 0 is read. The result is always marked
	 * submitted, and one Settlement per detail row is appended to items in table order.
	 */
	public SalesOrder parseSalesOrder(ResultSet rs) {
		SalesOrder neworder;
		//xs_ddzb
		Table mtable = rs.getTable(0);
		Table dtable = rs.getTable(1);
		// Get order info
		Row mrow = mtable.getRow(0);
		neworder = new SalesOrder();

		neworder.recordId = mrow.getUuid(mrow.table.getFieldIndex("id"));            //id
		neworder.gsId = mrow.getUuid(mrow.table.getFieldIndex("GSID"));            //id
		neworder.orderNo = mrow.getInt(mrow.table.getFieldIndex("ddbh"));            //ddbh
		neworder.customerId = mrow.getUuid(mrow.table.getFieldIndex("khid"));            //id
		neworder.salesmanId = mrow.getUuid(mrow.table.getFieldIndex("ywyid"));            //id
		neworder.setSourceId(mrow.getUuid(mrow.table.getFieldIndex("clid")));            //id
		neworder.orderDate = mrow.getDate(mrow.table.getFieldIndex("rq"));            //rq
		neworder.setDeliveryDate(mrow.getDate(mrow.table.getFieldIndex("fhrq")));            //fhrq
		neworder.setRemark(mrow.getString(mrow.table.getFieldIndex("bz")));            //bz
		neworder.setDeliveryWarehouseId(mrow.getUuid(mrow.table.getFieldIndex("fhckid")));            //id
		neworder.setTotalAmount(mrow.getDecimal(mrow.table.getFieldIndex("zje"), -1));            //zje
		neworder.setSubmitted(true);
		// ZT and ddlx hold integer codes that fromCode maps to their enum values.
		neworder.orderState = OrderState.fromCode(mrow.getInt(mrow.table.getFieldIndex("ZT")));            //zt
		neworder.orderType = OrderType2.fromCode(mrow.getInt(mrow.table.getFieldIndex("ddlx")));            //ddlx
		neworder.operatorId = mrow.getUuid(mrow.table.getFieldIndex("czrid"));            //czrid
		neworder.operator = mrow.getString(mrow.table.getFieldIndex("czr"));            //czr
		neworder.sourceCode = mrow.getInt(mrow.table.getFieldIndex("djly"));            //djly
		neworder.mobileId = mrow.getString(mrow.table.getFieldIndex("MOBILEID"));            //MOBILEID
		// These flags are read by column name through getBoolean, unlike the other fields, which
		// look up the index first.
		neworder.setHasPicking(mrow.getBoolean("sfyzp"));            //sfyzp
		neworder.setExtra(mrow.getBoolean("sfycx"));                //sfycx
		neworder.setRecommended(mrow.getBoolean("sfytj"));                //sfytj
		neworder.setLocked(mrow.getBoolean("sfbj"));                //sfbj
		neworder.setSubtotal(mrow.getDecimal(mrow.table.getFieldIndex("ywycbje"), -1));            //ywycbje
		neworder.setReservedStock(mrow.getBoolean("sfyxy"));                //sfyxy

		//xs_ddcb
		for (Row drow : dtable.rows) {

			Settlement item = new Settlement();
			item.recordId = drow.getUuid(drow.table.getFieldIndex("id"));            //id
			item.accountId = drow.getUuid(drow.table.getFieldIndex("ddzbid"));            //ddzbid
			// Here customerId comes from cxid, whereas loadOrderDetail fills it from CXZBID.
			item.customerId = drow.getUuid(drow.table.getFieldIndex("cxid"));                //cxid
			item.orderId = drow.getUuid(drow.table.getFieldIndex("cpid"));            //cpid
			item.sourceId = drow.getUuid(drow.table.getFieldIndex("ppid"));            //ppid
			item.amountDue = drow.getDecimal(drow.table.getFieldIndex("sl"), -1);            //sl
			item.balance = drow.getDecimal(drow.table.getFieldIndex("je"), -1);            //je
			item.amountPaid = drow.getDecimal(drow.table.getFieldIndex("dj"), -1);            //dj
			item.status = drow.getInt(drow.table.getFieldIndex("jgjb"));            //jgjb
			item.version = drow.getInt(drow.table.getFieldIndex("xslx"));            //xslx
			item.createdDate = drow.getDate(drow.table.getFieldIndex("scrq"));            //scrq
			item.sortOrder = drow.getInt(drow.table.getFieldIndex("cxzh"));            //cxzh
			item.itemId = drow.getUuid(drow.table.getFieldIndex("cxcbid"));            //cxcbid
			item.startDate = drow.getDate(drow.table.getFieldIndex("czrq"));            //czrq

			item.discount = drow.getDecimal(drow.table.getFieldIndex("xtdj"), -1);            //xtdj
			item.agentId = drow.getUuid(drow.table.getFieldIndex("bjlx"));            //bjlx
			item.title = drow.getString(drow.table.getFieldIndex("bz"));            //bz
			item.count = drow.getInt(drow.table.getFieldIndex("xtdjjgjb"));            //xtdjjgjb
			item.tax = drow.getDecimal(drow.table.getFieldIndex("sccjdj"), -1);            //sccjdj
			item.flag = drow.getInt(drow.table.getFieldIndex("sccjjgjb"));            //sccjjgjb
			item.parentId = drow.getUuid(drow.table.getFieldIndex("dhcbid"));            //dhcbid
			item.level = drow.getInt(drow.table.getFieldIndex("XSDWLX"));            //XSDWLX
			item.unitPrice = drow.getDecimal(drow.table.getFieldIndex("dsl"), -1);            //dsl
			item.totalPrice = drow.getDecimal(drow.table.getFieldIndex("zsl"), -1);            //zsl
			item.netPrice = drow.getDecimal(drow.table.getFieldIndex("xsl"), -1);            //xsl
			item.code = drow.getString(drow.table.getFieldIndex("ddw"));            //ddw
			item.contact = drow.getString(drow.table.getFieldIndex("zdw"));            //zdw
			item.address = drow.getString(drow.table.getFieldIndex("xdw"));            //xdw
			item.quantity = drow.getDecimal(drow.table.getFieldIndex("ywycbj"), -1);            //ywycbj
			item.productId = drow.getUuid(drow.table.getFieldIndex("fhjhid"));            //fhjhid
			item.dueDate = drow.getDate(drow.table.getFieldIndex("hrscrq"));            //hrscrq
			neworder.items.add(item);
		}
		return neworder;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable is thrown as is, and the
		// compiler treats T as unchecked at the call site. The RuntimeException return type is
		// never produced; it only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}

}
