/*
 * Serves the sales screens with static helpers over the local SQLite store through SqliteHelper,
 * plus two paths that talk to the server. Most methods build SQL, bind UUIDs and dates as text and
 * return the first Table of the result, often with pseudo rows keyed by AppConfig UUIDs for menu
 * entries. Position upload posts each row over encrypted HTTP, removes accepted rows from the
 * list, and only after an exception sends the rest over a SocketClient. saveOrder fetches an order
 * from the server and replaces its local header and detail rows in one transaction run on the
 * application thread pool. Session scope comes from static UserSession fields, which must be set
 * before the queries that bind them.
 */
package app.sales.query;

import android.app.Activity;
import android.content.ContentValues;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.ColumnType;
import app.data.Field2;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.net.Settings2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.SqliteHelper;
import app.util2.UiHelper;
import app.sales.VisitRecord;
import app.sales.Warehouse;
import app.net.tcp.SocketClient;
import comm.packet.Packet;
import d.t.JsonUtil;
import app.config.AppConfig;
import app.config.OrderState;
import app.config.OrderType2;
import app.config.UserSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Every member is static and the only shared field is tabTitles, so methods are called directly on
 * the class; only saveOrder moves its work off the calling thread.
 */
public class SalesRepository {
    /**
     * Labels for the pseudo category row built by getProductCategories: index 0 is used when the
     * parent id is the empty GUID, index 1 when it equals AppConfig.uuidEpsilon, so reordering the
     * two strings swaps those labels.
     */
    public static String[] tabTitles ={"扫码/查询","查询结果"};

    /**
     * Uploads each position row as a VisitRecord and removes the row from the passed list once the
     * server answers with code 0, so on return the list holds only rejected rows. An exception
     * from the request escapes at once and leaves the current row and every later one in the list,
     * which the socket fallback in syncPendingPositions relies on. The list must support
     * Iterator.remove.
     */
    public static void postPositions(List<Row> list) {
        for (Iterator<Row> iterator = list.iterator(); iterator.hasNext(); ) {
            Row row = iterator.next();
            VisitRecord visitRecord = new VisitRecord();
            // Values are read by column name through getFieldIndex, so the pending-position query
            // must return columns named id, ywyid, rq, addr, jwdlx, longitude, latitude and
            // customerId.
            visitRecord.id = row.getUuid(row.table.getFieldIndex("id"));
            visitRecord.isUpload = false;
            visitRecord.salesmanId = row.getUuid(row.table.getFieldIndex("ywyid"));
            visitRecord.visitTime = row.getDate(row.table.getFieldIndex("rq"));
            visitRecord.address = row.getString(row.table.getFieldIndex("addr"));
            visitRecord.locationType = row.getInt(row.table.getFieldIndex("jwdlx"));
            visitRecord.longitude = row.getDecimal(row.table.getFieldIndex("longitude"), -1);
            visitRecord.latitude = row.getDecimal(row.table.getFieldIndex("latitude"), -1);
            visitRecord.customerId = row.getUuid(row.table.getFieldIndex("customerId"));
            visitRecord.mobileId = DeviceUtils.getDeviceId2();


            // The record is turned into JSON, encrypted with DesUtils under DesUtils.KEY and
            // posted to api_Customer_updateLocation; a non-zero code leaves the row in the list
            // and it is not retried in this pass.
            Settings2 setting = new ArchiveDownloader().fetchPartitionedFile("api_Customer_updateLocation", DesUtils.encrypt(visitRecord.toJson().toString(), DesUtils.KEY));
            if(setting.code ==0){
                UUID id = row.getUuid(row.table.getFieldIndex("id"));
                // A failure of the local ISUPLOAD update is ignored: the row is still removed
                // below, so this pass treats it as sent even if the local flag was not changed.
                try {
                    SqliteHelper.execSql("UPDATE XS_Position SET ISUPLOAD = 1 WHERE id = ?", new String[]{id.toString()});
                } catch (Exception ex) {

                }
                // Removal goes through the iterator because the list is being walked; removing
                // through the list itself would make the next iterator step throw
                // ConcurrentModificationException.
                iterator.remove();
            }
        }
    }
    /**
     * Sends every locally pending position to the server. The HTTP path runs first; the socket
     * path runs only when postPositions throws, and then only over rows postPositions had not
     * removed. Example: with rows A, B and C, where A is accepted and the request for B throws,
     * the fallback sends B and C. When postPositions returns normally, rows it kept because of a
     * non-zero code are not sent by socket.
     */
    public static void syncPendingPositions() throws Exception{
        Table table = SalesQueries.getPendingUploadPositions();
        List<Row> list = table.rows;
        // Nothing is pending, so neither an HTTP request nor a socket connection is made.
        if (list.size() <= 0)
            return;
        try {
            postPositions(list);
        } catch (Exception ex) {
            // The HTTP failure is logged and swallowed; the method throws again only if the socket
            // server reports an error.
            SalesQueries.writeLog("客户端：客户定位数据http上传失败!", ex.getMessage());
            // One connection from UiHelper.getServerConfig serves all remaining rows and is closed
            // on both the normal exit and the error exit.
            SocketClient client = UiHelper.getServerConfig();
            for (Iterator<Row> iterator = list.iterator(); iterator.hasNext(); ) {
                Row row = iterator.next();
                // Each row is sent alone, wrapped in a one-element JSON array, with query code
                // 50101; a response of type 0 counts as accepted.
                Packet respPacket = client.sendQuery(50101, "[" + JsonUtil.toJson(row) + "]");
                // A null response neither marks the row nor stops the loop, so that row stays
                // pending locally while later rows are still sent.
                if(respPacket != null && respPacket.type==0) {
                    UUID id = row.getUuid(row.table.getFieldIndex("id"));
                    try {
                        // As on the HTTP path, a failing local update is ignored and the loop goes
                        // on.
                        SqliteHelper.execSql("UPDATE XS_Position SET ISUPLOAD = 1 WHERE id = ?", new String[]{id.toString()});
                    } catch (Exception ex2) {

                    }
                }else if(respPacket !=null){
                    // Any other response type aborts the whole sync: the error text is taken from
                    // the name field of the parsed response, the connection is closed before
                    // throwing, and rows after this one are not sent.
                    String message = JsonUtil.fromJson(respPacket.text).name;
                    client.disconnect();
                    throw new Exception("客户定位数据上传失败，错误信息：" + message);
                }
            }
            // Reached only when every remaining row was either accepted or got a null response.
            client.disconnect();
        }
    }

    /**
     * Sums DW and RJ over non-voided XS_CLDA rows whose CKID is one of the session company,
     * salesman or division ids. An aggregate without GROUP BY always yields exactly one row in
     * SQLite, so getRow(0) exists even when nothing matches; the sums are then NULL.
     */
    public static Row getStockSummary() {
        return SqliteHelper.queryHelper("select sum(DW) DW,sum(RJ) RJ from XS_CLDA where SFZF=0 and CKID in (?,?,?) ",
                new String[]{UserSession.companyId.toString(),UserSession.salesmanId.toString(),UserSession.divisionId.toString() }).getTable(0).getRow(0);
    }

    /**
     * Lists stock rows of the same three session ids with KYKC derived as ZRKC + RKSL - CKSL +
     * TZSL, for example 10 + 5 - 3 + 1 = 13, together with product weight, volume and conversion
     * columns. The inner join leaves out stock rows whose product has no XS_CPDA row.
     */
    public static Table getAvailableStock() {
        return SqliteHelper.queryHelper(
                "select (A.ZRKC + A.RKSL - A.CKSL + A.TZSL ) KYKC,C.DWZL,C.DWTJ  ,C.ZLHSBL,C.ZJHSBL  from XS_KC A  "  +
                        " inner join XS_CPDA C on C.ID=A.CPID " +
                        " where A.CKID in (?,?,?) ",new String[]{UserSession.companyId.toString(),UserSession.salesmanId.toString(),UserSession.divisionId.toString() }).getTable(0);
    }

    /**
     * Copies a server result into local tables: row 0 of table 0 becomes one xs_ckzb header and
     * every row of table 1 becomes an xs_ckcb detail. Returns false at the first insert the helper
     * reports with a negative result. No transaction is opened here, so rows inserted before such
     * a failure stay unless the caller rolls back.
     */
    public static boolean saveWarehouseDoc(ResultSet  resultSet){
    	ContentValues cols = new ContentValues();
    	Row row =  resultSet.getTable(0).getRow(0);
    	cols.put("ID", row.getString(row.table.getFieldIndex("ID")));
		cols.put("gsid" , row.getString(row.table.getFieldIndex("gsid")));
		cols.put("DDZBID", row.getString(row.table.getFieldIndex("DDZBID")));
		cols.put("rkckid", row.getString(row.table.getFieldIndex("rkckid")));
		cols.put("CKCKID", row.getString(row.table.getFieldIndex("CKCKID")));
		cols.put("KHID", row.getString(row.table.getFieldIndex("KHID")));
		cols.put("YWYID", row.getString(row.table.getFieldIndex("YWYID")));
		cols.put("CKLXID", row.getString(row.table.getFieldIndex("CKLXID")));
		cols.put("CKLXMC", row.getString(row.table.getFieldIndex("CKLXMC")));
		cols.put("RQ", row.getString(row.table.getFieldIndex("RQ")));
		cols.put("HJJE", row.getString(row.table.getFieldIndex("HJJE")));
		cols.put("KHYE", row.getString(row.table.getFieldIndex("KHYE")));
		cols.put("SJK", row.getString(row.table.getFieldIndex("SJK")));
		cols.put("YSK", row.getString(row.table.getFieldIndex("YSK")));
		cols.put("ML", row.getString(row.table.getFieldIndex("ML")));
		cols.put("BZ", row.getString(row.table.getFieldIndex("BZ")));
		cols.put("CZRID", row.getString(row.table.getFieldIndex("CZRID")));
		cols.put("CZR", row.getString(row.table.getFieldIndex("CZR")));
		// SFSC is written as 1 rather than copied, so the stored header is marked as already
		// uploaded; each detail row below gets the same.
		cols.put("SFSC", "1");
		
		cols.put("PRINTID", row.getString(row.table.getFieldIndex("PRINTID")));
		cols.put("KHJFXS", row.getString(row.table.getFieldIndex("KHJFXS")));
		cols.put("JF", row.getString(row.table.getFieldIndex("JF")));
		cols.put("HCDID", row.getString(row.table.getFieldIndex("HCDID")));

		cols.put("SKJE", row.getString(row.table.getFieldIndex("SKJE")));
		cols.put("SKFY", row.getString(row.table.getFieldIndex("SKFY")));
		cols.put("SKSKFS", row.getString(row.table.getFieldIndex("SKSKFS")));
		cols.put("djly", row.getString(row.table.getFieldIndex("djly")));
		cols.put("sfzf", row.getString(row.table.getFieldIndex("sfzf")));
		cols.put("psywyid", row.getString(row.table.getFieldIndex("psywyid")));
		cols.put("DJLX", row.getString(row.table.getFieldIndex("DJLX")));
		cols.put("GCYWYID", row.getString(row.table.getFieldIndex("GCYWYID")));
		cols.put("jskhid", row.getString(row.table.getFieldIndex("jskhid")));
		cols.put("SFYZP", row.getString(row.table.getFieldIndex("SFYZP")));
		cols.put("SFYCX", row.getString(row.table.getFieldIndex("SFYCX")));
		cols.put("SFYTJ", row.getString(row.table.getFieldIndex("SFYTJ")));
		cols.put("SFBJ", row.getString(row.table.getFieldIndex("SFBJ")));
		cols.put("YWYCBJE", row.getString(row.table.getFieldIndex("YWYCBJE")));
		
    	// The header goes in first, so a false return at this point means no detail insert was
    	// attempted.
    	long flat = SqliteHelper.insert("xs_ckzb", cols);
    	
    	if(flat<0)
			return false;

    	// An empty table 1 is accepted: the loop does nothing and the method returns true with
    	// only the header stored.
    	Table tbCkcb = resultSet.getTable(1);
    	
	   	for (Iterator<Row> iterator = tbCkcb.rows.iterator(); iterator.hasNext();) {
			row = iterator.next();
			// The same ContentValues object is reused, so it is cleared first; otherwise keys left
			// from the previous insert would be sent with this detail row.
			cols.clear();
			cols.put("ID", row.getString(row.table.getFieldIndex("ID")));
			cols.put("CKZBID",row.getString(row.table.getFieldIndex("CKZBID")));
			cols.put("DDZBID",row.getString(row.table.getFieldIndex("DDZBID")));
			cols.put("CPID", row.getString(row.table.getFieldIndex("CPID")));
			cols.put("PPID",row.getString(row.table.getFieldIndex("PPID")));

			cols.put("SCRQ", row.getString(row.table.getFieldIndex("SCRQ")));
			cols.put("SL",row.getString(row.table.getFieldIndex("SL")));
			cols.put("DJ", row.getString(row.table.getFieldIndex("DJ")));
			cols.put("JE",row.getString(row.table.getFieldIndex("JE")));
			cols.put("XSLX",row.getString(row.table.getFieldIndex("XSLX")));

			cols.put("SFSC","1");
			cols.put("CXZBID",row.getString(row.table.getFieldIndex("CXZBID")));
			cols.put("PromotionGroup", row.getString(row.table.getFieldIndex("PromotionGroup")));
			cols.put("SFZF", row.getString(row.table.getFieldIndex("SFZF")));
			cols.put("SLJFXS",row.getString(row.table.getFieldIndex("SLJFXS")));
			cols.put("JEJFXS",row.getString(row.table.getFieldIndex("JEJFXS")));
			cols.put("JF", row.getString(row.table.getFieldIndex("JF")));
			cols.put("XTDJ", row.getString(row.table.getFieldIndex("XTDJ")));
			cols.put("CKCKID", row.getString(row.table.getFieldIndex("CKCKID")));
			cols.put("SaleType", row.getString(row.table.getFieldIndex("SaleType")));
			cols.put("BJLX", row.getString(row.table.getFieldIndex("BJLX")));
			cols.put("isNew", row.getString(row.table.getFieldIndex("isNew")));
			cols.put("ddcbid",row.getString(row.table.getFieldIndex("ddcbid")));
			cols.put("BZ",row.getString(row.table.getFieldIndex("BZ")));
			cols.put("jgjb", row.getString(row.table.getFieldIndex("jgjb")));
			cols.put("dyyscrq", row.getString(row.table.getFieldIndex("dyyscrq")));
			cols.put("DSL", row.getString(row.table.getFieldIndex("DSL")));


			cols.put("ZSL", row.getString(row.table.getFieldIndex("ZSL")));
			cols.put("XSL", row.getString(row.table.getFieldIndex("XSL")));
			cols.put("DDW", row.getString(row.table.getFieldIndex("DDW")));
			cols.put("ZDW", row.getString(row.table.getFieldIndex("ZDW")));
			cols.put("XDW", row.getString(row.table.getFieldIndex("XDW")));
			cols.put("XSDWLX", row.getString(row.table.getFieldIndex("XSDWLX")));
			cols.put("YWYCBJ", row.getString(row.table.getFieldIndex("YWYCBJ")));

			flat = SqliteHelper.insert("xs_ckcb", cols);
			if(flat<0)
				return false;
			
			
		}
	   	
    	return true;
    	
    }

    /**
     * Returns the YWYID stored on the local XS_DDZB header of the order, falling back to
     * defaultSaleman whenever the query yields the empty GUID.
     */
    public static UUID findSalesmanOfOrder(UUID id,UUID defaultSaleman){
        UUID salesmanId = SqliteHelper.queryUuid("SELECT YWYID FROM XS_DDZB WHERE ID = '" + id.toString() + "'", null);
        return GuidHelper.emptyGuid().equals(salesmanId) ? defaultSaleman : salesmanId ;
    }

    /**
     * Builds the product-category list for one parent id, optionally preceded by pseudo rows
     * joined with UNION ALL. The store-code row has PX 2, the tab row PX 3 and real categories PX
     * 4, so the final ORDER BY PX puts the store-code row first, then the tab row, then real
     * categories by name. Example: with flbId empty and a store set, the list starts with 商超编码,
     * then tabTitles[0], then the top-level categories.
     */
    public static Table getProductCategories(UUID flbId, UUID storeId) {
        int compareTo = flbId.compareTo(GuidHelper.emptyGuid());
        String sql = "";
        // The tab pseudo row is added both for the empty parent and for AppConfig.uuidEpsilon; its
        // label is tabTitles[1] only in the uuidEpsilon case.
        if (compareTo == 0 || flbId.compareTo(AppConfig.uuidEpsilon) == 0) {
            // Each pseudo fragment ends in UNION ALL and relies on a SELECT always being appended
            // after it, which both query branches below do. Its columns follow the order of the
            // real queries: id, parent id, QTBM, name, PX, sfbs, tip and count.
            sql = "SELECT '" + AppConfig.uuidEpsilon + "' ID,'" + AppConfig.uuidEpsilon
                    + "' FLBID,'0000' QTBM, '" + tabTitles[flbId.compareTo(AppConfig.uuidEpsilon) == 0 ? 1 : 0]
                    + "' CPLBMC, 3 PX, 0 sfbs,0 tip,0 count  UNION ALL ";
        }
        // The store-code row is offered only when storeId is not the empty GUID.
        if (storeId.compareTo(GuidHelper.emptyGuid()) != 0) {
            sql = sql + "SELECT '" + AppConfig.uuidKeyFive + "' ID,'" + AppConfig.uuidKeyFive
                    + "' FLBID,'0000' QTBM,'商超编码' CPLBMC, 2 PX, 0 sfbs,0 tip,0 count  UNION ALL ";
        }
        // For the top-level list each parent category is counted through its child categories:
        // count is the number of distinct products with SPSX 0 and a non-voided brand link under
        // any child. Parents without such products are dropped by the inner joins.
        if (flbId.compareTo(ConvertUtils.emptyUuid) == 0) {
            return SqliteHelper.query(sql
                    + " select a.id,a.flbid,a.qtbm,a.cplbmc,4 px,0 sfbs,0 tip,count(distinct b.id) count  from xs_cplb a inner join xs_cplb e on e.flbid=a.id  inner join xs_cpda b on e.id=b.cplbid  inner join xs_ppcpdy c on c.cpid=b.id AND C.SFZF = 0   inner join xs_pp d on d.id=c.ppid   where a.sfzf=0 and b.spsx=0 GROUP BY A.ID "
                    + " ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC  ").getTable(0);
        }
        // For a child list the categories directly under flbId are counted by their own products;
        // the trailing ORDER BY applies to the whole UNION ALL, so pseudo rows and real rows are
        // sorted together.
        Table table = SqliteHelper.queryHelper(sql
                + "SELECT DISTINCT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 4 PX, 0 sfbs,0 tip,count (distinct b.id) count FROM XS_CPLB A INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0  INNER JOIN XS_PP E ON E.ID = D.PPID "
                + "where A.FLBID = ?  and a.sfzf = 0 GROUP BY A.ID ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ",
                new String[]{flbId.toString()}).getTable(0);
        if (table != null) {
            table.getFieldIndex("count");
            // A summary row labelled 全部 is filled with the total of the count column; pseudo rows
            // carry count 0, so for category counts 3 and 5 the total is 8 with or without pseudo
            // rows.
            SalesQueries.fillCategorySummaryRow(table, flbId, table.sumField("count", -1).intValue(), "全部");
        }
        return table;
    }

    /**
     * Lists the items of promotions active today for a customer. The same SQL runs twice, once for
     * main items (SFZCP 1, saleType 1201) and once for the rest (SFZCP 0, saleType 1202), and the
     * second set is merged into the first. An empty promotionId matches every promotion through
     * the ? = empty-GUID test. When there is no main item, the other items are dropped and an
     * empty table is returned.
     */
    public static Table getPromotionProducts(UUID stockCenterId, UUID promotionId, boolean cpsx, UUID customerId) {
        // With cpsx, main items take their production date from XS_KC for the stock centre, or
        // 2000-01-01 when no stock row joins, while non-main items always get 2000-01-01. lsxs is
        // 1 when the customer appears on any current or archived outbound document containing the
        // product, else 0.
        String sql = "SELECT DISTINCT 0 RowID,B.id productID, B.CPMC productName,B.GGXH productModel,B.ZJJLDWID productBigUnitId,C.JLDWMC productBigUnitName,B.LSJLDWID productSmallUnitId, D.JLDWMC productSmallUnitName, B.ZLHSBL productConvertRate, "
                + (cpsx ? "CASE WHEN A.SFZCP = 0 THEN '2000-01-01' ELSE IFNULL(E.SCRQ,'2000-01-01') END " : "'2000-01-01'")
                + " AS produceDate,case when A.sfzcp = 1 then 1201 else 1202 end as saleType,0 quantity,'' xsQuantity, A.DJ price,B.BZQ shelfLife,5 JGJB,0.00 amount, B.CPMC productNameOld,0 consignmentType,PPCPDY.PPID brandId,F.PPMC brandName,B.TM barcode, A.CXZBID promotionId,0 promotionGroup,0 isModel,0 teamNum, A.ID promotionItemId, G.LX promotionType,"
                + "B.SLJFXS sljfxs,B.JEJFXS jejfxs,0 JF,0 DSL,0 ZSL,0 XSL,A.DJ XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' DDZBID,'' DDCBID, 0 ISNEW,B.ZJLDWID ZJLDWID,IFNULL(I.JLDWMC, '') ZJLDW,B.ZJHSBL zjhsbl,B.ZDSJ zdsj,B.ZGSJ zgsj,'' RKCKID,'' bz,0 oldQuantity,B.CLZDSJ clzdsj,B.CLZGSJ clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,G.ID CPLBID,K.ID FLBID,'0000000003' as cpdlbmc,"
                + "B.ZJTM ZJTM,B.ZDWTM ZDWTM,'' OLDID,'' ZCPID,0 XTDJJGJB, 0 SCCJDJ, 0 SCCJJGJB,'' DHCBID,'' HHBH, C.JLDWMC DDW, IFNULL(I.JLDWMC, '') ZDW, D.JLDWMC XDW, 0 XSDWLX,B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ,   "
                + "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = b.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = b.id ) and khid = ?  limit 0,1) when 1 then 1 else 0 end) end) as lsxs,"
                + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, j.cplbmc as cplbmc, B.dybzq dybzq "
                + "FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID = A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.ZJLDWID LEFT JOIN XS_KC E ON E.CPID = A.CPID  AND E.CKID = ? "
                + "INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID LEFT JOIN XS_CPLB J ON B.CPLBID = J.ID LEFT JOIN XS_CPLB K ON J.FLBID = K.ID "
                + "WHERE (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND A.SFZCP = ? and a.sfzf = '0'";
        // Bind order follows the placeholders: customer twice for the two lsxs subqueries, stock
        // centre for the XS_KC join, promotion id twice, today twice for the JSRQ >= today and
        // KSRQ <= today window, then the SFZCP flag.
        Table mainItems = SqliteHelper.queryHelper(sql,
                new String[]{customerId.toString(), customerId.toString(), stockCenterId.toString(), promotionId.toString(), promotionId.toString(),
                DateUtils.getTodayString(), DateUtils.getTodayString(), "1"}).getTable(0);
        Table otherItems = SqliteHelper.queryHelper(sql,
                new String[]{customerId.toString(), customerId.toString(), stockCenterId.toString(), promotionId.toString(), promotionId.toString(),
                DateUtils.getTodayString(), DateUtils.getTodayString(), "0"}).getTable(0);
        if (mainItems.getRowCount() > 0) {
            Row first = mainItems.getRow(0);
            // Only the promotion type of the first main row decides the mode: type 0 builds teams,
            // any other type appends the other items unchanged with the teamNum 0 the SQL gave
            // them.
            if (first.getInt(first.table.getFieldIndex("promotionType")) == 0) {
                //每个SFZCP=1的行编为一组，SFZCP=0的行随组附加并沿用其生产日期
                int size = mainItems.rows.size();
                // size is captured before the loop, so rows appended inside it are never visited
                // as team heads; team numbers are the 1-based position of the main row, stored as
                // strings.
                int i = 0;
                while (i < size) {
                    Row row = mainItems.getRow(i);
                    i++;
                    String teamNum = String.valueOf(i);
                    row.values[row.table.getFieldIndex("teamNum")] = teamNum;
                    // Example with main rows A and B: A is stamped 1, and each other item gets
                    // teamNum 1 and A's produceDate and is appended; then B is stamped 2 and the
                    // same is repeated with 2 and B's date.
                    for (Row other : otherItems.rows) {
                        other.values[other.table.getFieldIndex("teamNum")] = teamNum;
                        String produceDate = row.getString(row.table.getFieldIndex("produceDate"));
                        other.values[other.table.getFieldIndex("produceDate")] = produceDate;
                        mainItems.addRow(other);
                    }
                }
            } else {
                for (Row other : otherItems.rows) {
                    mainItems.addRow(other);
                }
            }
        }
        // Within a team the main item sorts ahead of its attached items, since 1201 precedes 1202
        // whether compared as number or as text.
        return mainItems.sort(new Field2("teamNum"), new Field2("saleType"));
    }

    /**
     * Stores an order delivered as a ResultSet: row 0 of table 0 goes to xs_HHDD and each row of
     * table 1 to xs_HHDDCB, all inside one transaction. Any negative insert result rolls back and
     * throws, so an insert failure leaves none of the order stored.
     */
    public static void saveReturnOrder(ResultSet  resultSet) throws Exception{
        SqliteHelper.beginTransaction2();

    	Row row =  resultSet.getTable(0).getRow(0);
    	ContentValues cols = new ContentValues();
		cols.put("ID", row.getString(row.table.getFieldIndex("ID")));
		cols.put("GSID" , row.getString(row.table.getFieldIndex("GSID")));
		cols.put("KHID", row.getString(row.table.getFieldIndex("KHID")));
		cols.put("RQ", row.getString(row.table.getFieldIndex("RQ")));
		cols.put("YWYID", row.getString(row.table.getFieldIndex("YWYID")));
		// The header's SFSC is forced to 1, while each detail row below copies SFSC from the
		// source row.
		cols.put("SFSC", "1");
		cols.put("HCDID", row.getString(row.table.getFieldIndex("HCDID")));
		cols.put("ZJE", row.getString(row.table.getFieldIndex("ZJE")));
		cols.put("CZR", row.getString(row.table.getFieldIndex("CZR")));
		cols.put("BZ", row.getString(row.table.getFieldIndex("BZ")));
		cols.put("SKJE", row.getString(row.table.getFieldIndex("SKJE")));
		cols.put("SKFY", row.getString(row.table.getFieldIndex("SKFY")));
		cols.put("YSK", row.getString(row.table.getFieldIndex("YSK")));
		cols.put("sfzf", row.getString(row.table.getFieldIndex("sfzf")));
		cols.put("SYJE", row.getString(row.table.getFieldIndex("SYJE")));
		cols.put("jskhid", row.getString(row.table.getFieldIndex("jskhid")));

		long flat = SqliteHelper.insert("xs_HHDD", cols);
		if(flat<0) {
			// The rollback comes before the throw so the transaction is closed when the caller
			// sees the exception.
			SqliteHelper.rollbackTransaction();
			throw new Exception("保存订还货主表失败！");
		}
		
    	Table tbCkcb = resultSet.getTable(1);
    	
	   	for (Iterator<Row> iterator = tbCkcb.rows.iterator(); iterator.hasNext();) {
			row = iterator.next();
			 cols.clear();
			cols.put("ID", row.getString(row.table.getFieldIndex("ID")));
			cols.put("HHZBID",row.getString(row.table.getFieldIndex("HHZBID")));
			cols.put("PPID", row.getString(row.table.getFieldIndex("PPID")));
			cols.put("CPID",row.getString(row.table.getFieldIndex("CPID")));
			cols.put("SL", row.getString(row.table.getFieldIndex("SL")));
			cols.put("JE",row.getString(row.table.getFieldIndex("JE")));
			cols.put("SFSC", row.getString(row.table.getFieldIndex("SFSC")));
			cols.put("sfzf", row.getString(row.table.getFieldIndex("sfzf")));
			cols.put("xslx", row.getString(row.table.getFieldIndex("xslx")));
			cols.put("TZSL", row.getString(row.table.getFieldIndex("TZSL")));
			cols.put("TZJE", row.getString(row.table.getFieldIndex("TZJE")));
			cols.put("SYSL", row.getString(row.table.getFieldIndex("SYSL")));

			flat = SqliteHelper.insert("xs_HHDDCB", cols);
			if(flat<0) {
				SqliteHelper.rollbackTransaction();
				throw new Exception("保存订还货从表失败！");
			}
		}
	   	// Reached only when every detail insert succeeded; an empty detail table commits the
	   	// header alone.
	   	SqliteHelper.commitTransaction();
    }

    /**
     * Downloads order orderId from the server and replaces its local copy. With bool false,
     * adjustStock is first called for each previously stored detail and, in multi-user mode,
     * deductStock for each new one; with bool true, as resendOrder passes, no stock method is
     * called. The work runs as a Callable on CurrentApplication.threadPool while the caller waits,
     * and the method either returns true or throws a RuntimeException; it never returns false.
     */
    public static boolean saveOrder(final UUID orderId,final  UUID printId,final boolean bool){
        Callable<Boolean> callable = ()->{
            try {
                    // Begin, commit and rollback are all called inside this callable, so they
                    // happen on the same pool thread; the network request below also runs while
                    // the transaction is open.
                    SqliteHelper.beginTransaction2();
                    HashMap<String, String> now = new HashMap<>();
                    List oList = new ArrayList();
                    now.put("ddzbid", orderId.toString());
                    oList.add(now);
                    // The request body is a JSON array holding one map, [{"ddzbid": orderId}],
                    // encrypted with DesUtils before sending.
                    String jsonString = JsonUtil.toJson(oList);
                    ArchiveDownloader apiRequest = new ArchiveDownloader();
                    Settings2 setting = apiRequest.requestWithTimeout("get_xs_ddzb_info", DesUtils.encrypt(jsonString, DesUtils.KEY));
                    // A non-zero code aborts before any local change; the catch below rolls back
                    // and rethrows it like any other error.
                    if (setting.code != 0) {
                        throw new Exception("获取数据失败：" + setting.name);
                    } else {
                        ResultSet resultSet = setting.source;
                        Row row = resultSet.getTable(0).getRow(0);
                        Table tbDdzb = resultSet.getTable(0);
                        // sfyck is read once here and also stored as YSXDDJKC; together with ddlx
                        // it decides below whether the old quantities are passed to adjustStock.
                        boolean YSXDDJKC = row.getBoolean("sfyck");
                        int ddlx = row.getInt(row.table.getFieldIndex("ddlx"));
                        UUID fhckid = row.getUuid(row.table.getFieldIndex("fhckid"));
                        // The warehouse named by fhckid is loaded once because its paymentEnabled
                        // flag is checked for every detail row.
                        Warehouse warehouse = Warehouse.loadById(fhckid);
                        ContentValues cols = new ContentValues();
                        cols.put("ID", orderId.toString());
                        cols.put("gsid", row.getString(row.table.getFieldIndex("gsid")));
                        cols.put("rq", row.getString(row.table.getFieldIndex("rq")));
                        cols.put("ywyid", row.getString(row.table.getFieldIndex("ywyid")));
                        // Several header values are fixed rather than copied: ywyxm empty, sjk,
                        // ysk and ml 0, sfsc 1, sfzf 0 and sfdjclkc 0, while printID comes from
                        // the caller.
                        cols.put("ywyxm", "");
                        cols.put("khid", row.getString(row.table.getFieldIndex("KHID")));
                        cols.put("czrid", row.getString(row.table.getFieldIndex("czrid")));
                        cols.put("czr", row.getString(row.table.getFieldIndex("czr")));
                        cols.put("zje", row.getString(row.table.getFieldIndex("zje")));
                        cols.put("sjk", "0");
                        cols.put("ysk", "0");
                        cols.put("ml", "0");
                        cols.put("sfsc", "1");
                        cols.put("ddlx", row.getString(row.table.getFieldIndex("ddlx")));
                        cols.put("zt", row.getString(row.table.getFieldIndex("zt")));
                        cols.put("sfzf", "0");
                        cols.put("BZ", row.getString(row.table.getFieldIndex("BZ")));
                        cols.put("FHRQ", row.getString(row.table.getFieldIndex("FHRQ")));
                        cols.put("fhckid", row.getString(row.table.getFieldIndex("fhckid")));
                        cols.put("YSXDDJKC", row.getString(row.table.getFieldIndex("sfyck")));
                        cols.put("mobileId", row.getString(row.table.getFieldIndex("mobileId")));
                        cols.put("ddbh", row.getString(row.table.getFieldIndex("ddbh")));
                        cols.put("PSYWYID", row.getString(row.table.getFieldIndex("PSYWYID")));
                        cols.put("djly", row.getString(row.table.getFieldIndex("djly")));
                        cols.put("SFYZP", row.getString(row.table.getFieldIndex("SFYZP")));
                        cols.put("SFYCX", row.getString(row.table.getFieldIndex("SFYCX")));
                        cols.put("SFYTJ", row.getString(row.table.getFieldIndex("SFYTJ")));
                        cols.put("SFBJ", row.getString(row.table.getFieldIndex("SFBJ")));
                        cols.put("printID", printId.toString());
                        cols.put("CLID", row.getString(row.table.getFieldIndex("CLID")));
                        cols.put("phrq", row.getString(row.table.getFieldIndex("phrq")));
                        cols.put("phrmc", row.getString(row.table.getFieldIndex("phrmc")));
                        cols.put("psrmc", row.getString(row.table.getFieldIndex("psrmc")));
                        cols.put("sfdjclkc", "0");
                        cols.put("ywycbje",row.getString(row.table.getFieldIndex("ywycbje")));
                        // sfyxy is optional in the server response; when that column is absent the
                        // header stores 0 instead of looking up a missing field.
                        if (tbDdzb.fieldNames.contains("sfyxy")) {
                            cols.put("sfyxy", row.getString(row.table.getFieldIndex("sfyxy")));
                        } else {
                            cols.put("sfyxy","0");
                        }

                        // Delete-then-insert means repeating the save for one id leaves a single
                        // header row for orderId.
                        SqliteHelper.delete("xs_ddzb", "id = ? ", new String[]{orderId.toString()});
                        long flat = SqliteHelper.insert("xs_ddzb", cols);
                        if (flat < 0) {
                            throw new Exception("订单保存失败！");
                        }
                        Table tbDdcb = resultSet.getTable(1);
                        if (!bool){
                            // The old detail quantities must be read before the detail delete
                            // below, or they would no longer exist.
                            ResultSet tmpDdcb = SqliteHelper.queryHelper("select cpid, sl from xs_ddcb where ddzbid = ?",new String[]{orderId.toString()});
                            if(tmpDdcb.getTableCount()>0&&tmpDdcb.getTable(0).getRowCount()>0){
                                Table tbTmp = tmpDdcb.getTable(0);
                                // Old quantities go to adjustStock only when sfyck is set and the
                                // order type is not OrderType2.ZDTHDD; an order with no stored
                                // details skips this step.
                                if(YSXDDJKC&&ddlx!= OrderType2.ZDTHDD.code){
                                    for(Iterator<Row> it = tbTmp.rows.iterator();it.hasNext();){
                                        Row row_b = it.next();
                                        SalesQueries.adjustStock(fhckid,row_b.getUuid(row_b.table.getFieldIndex("cpid")),row_b.getInt(row_b.table.getFieldIndex("sl")));
                                    }
                                }
                            }
                        }
                        // All local detail rows of the order are replaced by the server's lines,
                        // matched on ddzbid.
                        SqliteHelper.delete("xs_ddcb", "ddzbid = ? ", new String[]{orderId.toString()});
                        for(Iterator<Row> iterator = tbDdcb.rows.iterator();iterator.hasNext();) {
                            row = iterator.next();
                            cols.clear();
                            cols.put("ID", row.getString(row.table.getFieldIndex("ID")));
                            cols.put("ddzbid", orderId.toString());
                            cols.put("cpid", row.getString(row.table.getFieldIndex("cpid")));
                            cols.put("ppid", row.getString(row.table.getFieldIndex("ppid")));
                            cols.put("ppmc", "");
                            cols.put("jgjb", row.getString(row.table.getFieldIndex("jgjb")));
                            // The local sl column is filled from the server column fhsl and cxzbid
                            // from cxid.
                            cols.put("sl", row.getString(row.table.getFieldIndex("fhsl")));
                            cols.put("dj", row.getString(row.table.getFieldIndex("dj")));
                            cols.put("je", row.getString(row.table.getFieldIndex("je")));
                            cols.put("sfsc", "1");
                            cols.put("cxzbid", row.getString(row.table.getFieldIndex("cxid")));
                            cols.put("promotiongroup", row.getString(row.table.getFieldIndex("promotiongroup")));
                            cols.put("IsModel", "0");
                            cols.put("SFZF", "0");
                            cols.put("xslx", row.getString(row.table.getFieldIndex("xslx")));
                            cols.put("xslx", row.getString(row.table.getFieldIndex("xslx")));
                            cols.put("scrq", row.getString(row.table.getFieldIndex("scrq")));
                            cols.put("cxzh", row.getString(row.table.getFieldIndex("cxzh")));
                            cols.put("CXCBID", row.getString(row.table.getFieldIndex("CXCBID")));
                            cols.put("xtdj", row.getString(row.table.getFieldIndex("xtdj")));
                            cols.put("BJLX", row.getString(row.table.getFieldIndex("BJLX")));
                            // RKCKID is always written as the empty GUID, and fhjhid falls back to
                            // it when the server response has no fhjhid column.
                            cols.put("RKCKID", GuidHelper.emptyGuid().toString());
                            cols.put("BZ", row.getString(row.table.getFieldIndex("BZ")));
                            cols.put("hrscrq", row.getString(row.table.getFieldIndex("hrscrq")));
                            cols.put("XTDJJGJB", row.getString(row.table.getFieldIndex("XTDJJGJB")));
                            cols.put("SCCJDJ", row.getString(row.table.getFieldIndex("SCCJDJ")));
                            cols.put("SCCJJGJB", row.getString(row.table.getFieldIndex("SCCJJGJB")));
                            cols.put("DHCBID", row.getString(row.table.getFieldIndex("DHCBID")));
                            cols.put("DSL", row.getString(row.table.getFieldIndex("DSL")));
                            cols.put("ZSL", row.getString(row.table.getFieldIndex("ZSL")));
                            cols.put("XSL", row.getString(row.table.getFieldIndex("XSL")));
                            cols.put("DDW", row.getString(row.table.getFieldIndex("DDW")));
                            cols.put("ZDW", row.getString(row.table.getFieldIndex("ZDW")));
                            cols.put("XDW", row.getString(row.table.getFieldIndex("XDW")));
                            cols.put("XSDWLX", row.getString(row.table.getFieldIndex("XSDWLX")));
                            cols.put("ywycbj", row.getString(row.table.getFieldIndex("ywycbj")));
                            cols.put("fhjhid",tbDdcb.fieldNames.contains("fhjhid")?row.getString(row.table.getFieldIndex("fhjhid")):GuidHelper.emptyGuid().toString());
                            cols.put("czrq", row.getString(row.table.getFieldIndex("czrq")));

                            flat = SqliteHelper.insert("XS_DDCB", cols);
                            if (flat < 0) {
                                throw new Exception("订单明细保存失败！");
                            }
                            // deductStock runs per line only when bool is false, the session is
                            // multi-user, the order type is not ZDTHDD and the warehouse lacks
                            // paymentEnabled; it uses fhsl, the same quantity stored above.
                            if (!bool && UserSession.isMultiUser && ddlx!= OrderType2.ZDTHDD.code && !warehouse.paymentEnabled) {
                                try {
                                    SalesQueries.deductStock(fhckid,row.getUuid("cpid"), row.getInt("fhsl"));
                                } catch (Exception e) {
                                    // A deduction failure is logged with the order and product id
                                    // but does not abort, so the order is still committed.
                                    SalesQueries.writeLog("在线保存成功，下载到本地终端，冻结库存出错！" + orderId.toString() + "，cpid:" + row.getString("cpid"), e.getMessage());
                                }
                            }
                        }

                        SqliteHelper.commitTransaction();
                        return true;
                    }
                } catch (Exception ex) {
                    // Any exception, including a failed insert turned into one above, undoes every
                    // delete and insert of this call before being rethrown to the Future.
                    SqliteHelper.rollbackTransaction();
                    throw ex;
                }
        };
        try{
            // get() blocks the calling thread until the worker finishes; any failure, including an
            // interruption, reaches the caller as a RuntimeException whose message is built from
            // the caught exception's message.
            return CurrentApplication.threadPool.submit(callable).get();
        }catch (Exception ex){
            throw  new RuntimeException("订单保存失败："+ ex.getMessage());
        }
    }

    /**
     * Stock for one product that uses the date-specific lookup whenever the session tracks stock
     * by batch or production date.
     */
    public static int getStockCount(UUID productId,UUID warehouseId,Date date) {
        return getStockQuantity(productId,warehouseId,date,true);
    }

    /**
     * Chooses among four SalesQueries lookups. With a warehouse, batch or production-date tracking
     * plus byDate gives getStockBalance for that date, otherwise getStockOnHand. With the empty
     * GUID as warehouse, the same test picks getStockQuantity for the date, otherwise
     * getAvailableStock2. Example: isProduceDateStock true, byDate false and a real warehouse lead
     * to getStockOnHand.
     */
    public static int getStockQuantity(UUID productId, UUID warehouseId, Date date, boolean byDate) {
        boolean batchStock = UserSession.isBatchStock || UserSession.isProduceDateStock;
        if (!warehouseId.equals(GuidHelper.emptyGuid())) {
            return batchStock && byDate ? SalesQueries.getStockBalance(productId, warehouseId, date)
                    : SalesQueries.getStockOnHand(productId, warehouseId);
        }
        return batchStock && byDate ? SalesQueries.getStockQuantity(productId, date) : SalesQueries.getAvailableStock2(productId);
    }

    /**
     * Lists the distinct days that have orders in one state. OrderState.PH reads headers with zt
     * 104 by their own date; every other state reads zt 105 orders by the date of their linked
     * outbound document. Both windows run from date1 inclusive to the day after date2 exclusive,
     * so every time on date2 is included.
     */
    public static ResultSet getOrderDates(OrderState orderState,  Date date1,  Date date2,  UUID userId){
        String sql = "";
        String[] args = new String[0];
        if(orderState == OrderState.PH){
            sql = "select distinct date(rq) rq from xs_ddzb " +
                    " where zt=104 and (rq >= ? AND rq < ? ) and (ywyid = ? or ? = ? ) and (clid = ? or clid = '00000000-0000-0000-0000-000000000000')" ;
            // Bind order: start, day after date2, userId twice and the empty GUID so that an empty
            // userId disables the salesman filter, then the logged-in user for clid, which also
            // accepts the empty GUID.
            args=new String[]{DateUtils.formatDate(date1),DateUtils.formatDate(DateUtils.addDays(date2,1)), userId.toString(),userId.toString(), GuidHelper.emptyGuid().toString(),UserSession.loginUserId.toString()};
        }else{
            // The LEFT JOIN acts as an inner join because the WHERE clause tests ckzb.rq, so
            // orders without an outbound document never appear.
            sql = "select distinct date(ckzb.rq) rq from xs_ddzb ddzb " +
                    " left join xs_ckzb ckzb on ckzb.ddzbid = ddzb.id " +
                    " where zt=105 and (ckzb.rq >= ? AND ckzb.rq < ? )" +
                    "  and (ddzb.ywyid = ? or ? = ? ) ";
            args=new String[]{DateUtils.formatDate(date1),DateUtils.formatDate(DateUtils.addDays(date2,1)), userId.toString(),userId.toString(), GuidHelper.emptyGuid().toString()};
        }
        return SqliteHelper.queryHelper(sql,args);
    }

    /**
     * Same half-open day window as getOrderDates over xs_ckzb, filtered by document type
     * centerType and salesman; an empty customerId matches every customer.
     */
    public static ResultSet getDeliveryDates(UUID userId,UUID customerId, int centerType,Date date1,Date date2){
        String sql = " select distinct date(rq) rq from xs_ckzb " +
                " where cklxid = ? " +
                " and ywyid = ? " +
                " and (? = '00000000-0000-0000-0000-000000000000' or khid = ?) " +
                " and rq >= ? and rq < ? ";
        String[] args = new String[]{centerType + "",userId.toString(),customerId.toString(),customerId.toString(),
                DateUtils.formatDate(date1),DateUtils.formatDate(DateUtils.addDays(date2,1))};
        return SqliteHelper.queryHelper(sql,args);
    }

    /**
     * Same pattern over XS_HHDD headers, with no document-type filter.
     */
    public static ResultSet getHhddDates(UUID userId,UUID customerId, Date date1, Date date2){
        String sql = "select distinct date(rq) rq from XS_HHDD " +
                "where  ywyid=?  " +
                "and (? = '00000000-0000-0000-0000-000000000000' or khid = ?) " +
                " and rq >= ? and rq < ? ";
        String[] args = new String[]{userId.toString(),customerId.toString(),customerId.toString(),
                DateUtils.formatDate(date1),DateUtils.formatDate(DateUtils.addDays(date2,1))};
        return SqliteHelper.queryHelper(sql,args);
    }


    /**
     * Builds the customer-category menu for one parent id. The empty id gives parent categories
     * that have customers in the set from buildCustomerIdSubquery, AppConfig.uuidKappa gives
     * categories of customers on the current route, and any other id gives its child categories.
     * In the first two cases a category named 业务员 gets PX 1 and others PX 5, so it sorts first.
     * Sorting happens before addVisitGroups, so pseudo rows stay where that method places them.
     */
    public static Table getCustomerGroups( UUID flbId){
        String sql = "";
        if(flbId.equals(GuidHelper.emptyGuid())) {
            // No WHERE clause is needed here because the customer restriction is part of the KHDA
            // join condition.
            sql = new StringBuilder(
                    "SELECT DISTINCT FLB.ID,FLB.KHLBMC,FLB.FLBID AS FLBID , 0 GS, "
                    + "CASE WHEN FLB.KHLBMC = '业务员' THEN '1' ELSE '5' END "
                    + "AS PX  FROM XS_KHLB FLB INNER JOIN XS_KHLB KHLB "
                    + "ON FLB.ID = KHLB.FLBID INNER JOIN "
                    + "XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID "
                    + "AND KHDA.ID IN ").append(SalesQueries.buildCustomerIdSubquery()).toString();
        }else if(flbId.equals(AppConfig.uuidKappa)){
            // The route id is pasted into the SQL as a quoted literal; an empty route id makes the
            // OR test true and lists categories from every route, and only non-voided route
            // assignments count.
            String strStoreId = " '" + AppConfig.getRouteId().toString() + "' ";
            sql = "SELECT DISTINCT KHLB.ID, KHLB.KHLBMC, '"
                    +flbId+"' FLBID , 0 GS, "
                    + "CASE WHEN KHLB.KHLBMC = '业务员' THEN '1' ELSE '5' END AS "
                    + "PX FROM XS_KHLB KHLB "
                    + "INNER JOIN XS_KHDA KHDA ON KHLB.ID = "
                    + "KHDA.KHLBID INNER JOIN XS_XLDY XLDY "
                    + "ON XLDY.KHID = KHDA.ID "
                    + "WHERE (XLDY.XLID = "
                    + strStoreId + " OR "
                    + strStoreId + " = '00000000-0000-0000-0000-000000000000') "
                    + "AND XLDY.SFZF = 0 AND KHDA.ID IN "
                    + SalesQueries.buildCustomerIdSubquery();
        }else{
            sql = new StringBuilder(
                    "SELECT DISTINCT KHLB.ID,KHLB.KHLBMC, KHLB.FLBID, 0 GS, 5 PX "
                            + "FROM XS_KHLB KHLB INNER JOIN XS_KHDA KHDA ON KHDA.KHLBID = KHLB.ID "
                            + "WHERE KHLB.FLBID = '").append(flbId.toString()).append("' AND KHDA.ID IN ").append(SalesQueries.buildCustomerIdSubquery()).toString();
        }
        // px is sorted as Int, which matters because the first two branches produce it as the text
        // '1' or '5'.
        Table table = SqliteHelper.query(sql).getTable(0).
                sort(new Field2("px", ColumnType.Int), new Field2("khlbmc"));
        // The return value is not needed since addVisitGroups changes the passed non-null table in
        // place.
        addVisitGroups(table,flbId);
        return table;
    }

    /**
     * Adds menu pseudo rows for the chosen parent id and returns the table, first creating an
     * empty one when table is null. A row inserted at index 0 goes on top; for the empty id six
     * rows are each inserted at index 0, so they end in reverse order: 历史拜访, 查询, 今天已拜访, 附近客户,
     * 线路拜访, 超期未拜访, followed by the original rows.
     */
    public static Table addVisitGroups(Table table,UUID flbId){
        Table table1 =  table;

        // Rows are filled by getFieldIndex, so every column written below must exist; the created
        // table has exactly id, khlbmc, flbid, gs, px and rq.
        if(table1 == null){
            table1 = new Table();
            table1.addField("id", ColumnType.UUID);
            table1.addField("khlbmc", ColumnType.String);
            table1.addField("flbid", ColumnType.UUID);
            table1.addField("gs", ColumnType.Int).setValue(0);
            table1.addField("px", ColumnType.Int).setValue(0);
            table1.addField("rq", ColumnType.Date).setValue("2000-01-01");
        }

        // Only the empty parent gets the top-level entries; each branch after it adds the rows for
        // one of those entries.
        if(flbId.equals(ConvertUtils.emptyUuid) ) {
            Row row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidLambda.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "超期未拜访";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidKappa.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "线路拜访";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidBeta.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "附近客户";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "0";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidMu.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "今天已拜访";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidOmega.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "查询";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidIota.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "历史拜访";
            row.values[row.table.getFieldIndex("flbid")] = "00000000-0000-0000-0000-000000000000";
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);
        }else if(flbId.equals(AppConfig.uuidIota)){
            // For the uuidIota entry one row is appended per day from today back getVisitDays
            // days, both ends included, so a setting of 7 yields 8 rows. Each row keeps id
            // uuidIota, uses px i and stores the day as yyyy-MM-dd in rq.
            String str;
            Date dt=DateUtils.now();
            int bfts = AppConfig.getVisitDays();
            for(int i=0;i<=bfts;i++){
                Date tmpDate = DateUtils.addDays(dt,-i);
                // Label format: MM-dd and a space, then 今日 or a week marker, then the weekday name
                // from DateUtils.getWeekDay, then /今天 or /N天前.
                str = DateUtils.format2(tmpDate,"MM-dd")+" ";
                if(i == 0){
                    str += "今日";
                }else{
                    int tmpDays = 0;//距本周日的天数
                    // tmpDays stays 0 when getWeekDay returns none of the seven names, which
                    // labels days as if today were Sunday.
                    switch(DateUtils.getWeekDay(DateUtils.format2(dt,"yyyy-MM-dd"))){
                        case "周一":tmpDays = 6;break;
                        case "周二":tmpDays = 5;break;
                        case "周三":tmpDays = 4;break;
                        case "周四":tmpDays = 3;break;
                        case "周五":tmpDays = 2;break;
                        case "周六":tmpDays = 1;break;
                        case "周日":tmpDays = 0;
                    }
                    // tmpDays + i is the distance from the past day to the coming Sunday, so below
                    // 7 means the same Monday-to-Sunday week as today and below 14 the week
                    // before. Example: on a Wednesday tmpDays is 4; two days back gives 6 and 本,
                    // three days back gives 7 and 上, ten days back gives 14 and no marker.
                    if((tmpDays+i)<7){
                        str +="本";
                    }else if((tmpDays+i)<14){
                        str +="上";
                    }else{
                        str +="";//不用显示更上周
                    }
                }
                str = str + DateUtils.getWeekDay(DateUtils.format2(tmpDate,"yyyy-MM-dd"));
                str += "/" + ((i==0)?"今天":(i+"天前"));

                Row row = table1.newRow();
                row.setUuid("id",AppConfig.uuidIota);
                row.values[row.table.getFieldIndex("khlbmc")] = str;
                row.setUuid("flbid",flbId);
                row.values[row.table.getFieldIndex("gs")] = "-1";
                row.values[row.table.getFieldIndex("px")] = "" + i;
                row.values[row.table.getFieldIndex("rq")] = DateUtils.format2(tmpDate,"yyyy-MM-dd");
                table1.rows.add(row);
            }
        }else if(flbId.equals(AppConfig.uuidMu)){
            // The uuidMu entry, labelled 今天已拜访 in the top-level list, gets a single 全部 row on top
            // whose id and parent id are both uuidMu.
            Row row = table1.newRow();
            row.setUuid("id",AppConfig.uuidMu);
            row.values[row.table.getFieldIndex("khlbmc")] = "全部";
            row.setUuid("flbid",AppConfig.uuidMu);
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);
        }else if(flbId.equals(AppConfig.uuidKappa)) {
            // For the uuidKappa entry, 全部客户 is placed on top and 未拜访 directly under it; the 未拜访
            // row uses a fixed literal id rather than an AppConfig constant.
            Row row = table1.newRow();
            row.setUuid("id",AppConfig.uuidKappa);
            row.values[row.table.getFieldIndex("khlbmc")] = "全部客户";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = "00000000-0000-0000-0000-000000000002";
            row.values[row.table.getFieldIndex("khlbmc")] = "未拜访";
            row.setUuid("flbid",AppConfig.uuidKappa);
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(1,row);
        }else if(flbId.equals(AppConfig.uuidLambda)){
            Row row = table1.newRow();
            row.setUuid("id",AppConfig.uuidLambda);
            row.values[row.table.getFieldIndex("khlbmc")] = "全部";
            row.setUuid("flbid",AppConfig.uuidLambda);
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);
        }else if(flbId.equals(AppConfig.uuidBeta)) {
            // For the uuidBeta entry three rows go in at indexes 0, 1 and 2, keeping the order
            // 附近客户(500米), 未定位客户, 云客户 above any existing rows; the last reuses uuidBeta as its id.
            Row row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidDelta.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "附近客户(500米)";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "0";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidTheta.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "未定位客户";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "0";
            row.values[row.table.getFieldIndex("px")] = "1";
            table1.rows.add(1,row);

            row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidBeta.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "云客户";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "0";
            row.values[row.table.getFieldIndex("px")] = "1";
            table1.rows.add(2,row);
        }else if(flbId.equals(AppConfig.uuidOmega)){
            // The uuidOmega entry gets one 查询 row whose id is AppConfig.uuidAlt.
            Row row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = AppConfig.uuidAlt.toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "查询";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "0";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);
        }else {
            // Any other parent gets a 全部 row with the empty GUID as id and the parent as flbid.
            Row row = table1.newRow();
            row.values[row.table.getFieldIndex("id")] = GuidHelper.emptyGuid().toString();
            row.values[row.table.getFieldIndex("khlbmc")] = "全部";
            row.setUuid("flbid",flbId);
            row.values[row.table.getFieldIndex("gs")] = "-1";
            row.values[row.table.getFieldIndex("px")] = "0";
            table1.rows.add(0,row);
        }
        return table1;
    }

    /**
     * Pages through customers whose days since the stored zhbfsj exceed their cycle bfzq, 20 per
     * page: page 0 is rows 1 to 20, page 2 starts at offset 40; a visit 10 days ago with bfzq 7
     * qualifies. The SQL order by ZJM decides which customers fall on a page, and the in-memory
     * sort by khmc only reorders those 20. The zhbfsj column returned is recomputed from the
     * latest ddsj in xs_ywykqcb, defaulting to 2000-01-01.
     */
    public static Table getOverdueCustomers(UUID flbId,int page) {
        return SqliteHelper.queryHelper(
                new StringBuilder(
                        "SELECT a.id,a.khmc,a.khbh,a.xxdz,a.bfzq,"
                                + "ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = a.id ),'2000-01-01') "
                                + "zhbfsj, a.AliLat,a.AliLng,0 distance,a.khlbid,a.BMQYID,a.dh,a.KHJFXS,a.SPKH,a.lxr from XS_KHDA a "
                                + "where (julianday('now') - julianday(a.zhbfsj)) > a.bfzq and a.sfzf = 0 "
                                + " and (a.khlbid = ? or ? = '00000000-0000-0000-0000-000000000000') and a.id in ").append(SalesQueries.buildCustomerIdSubquery()).toString()
                        + " ORDER BY UPPER(ZJM),khmc COLLATE LOCALIZED asc"
                        + " limit 20 offset "+page*20
                ,new String[]{flbId.toString(),flbId.toString()}).getTable(0).sort(new Field2("khmc"));
    }

    /**
     * Lists products whose ZCPID is productId, for a customer holding an xs_khdhkc row on
     * productId with sale type saleType; XSQuantity carries that row's sl and Price is 0. Products
     * with DKWLX 2202 and SFFKWGLKC 1 are excluded, and with cpsx the production date comes only
     * from XS_KC rows with positive available stock.
     */
    public static Table queryRepayItems(UUID productId,int saleType,UUID stockCenterId,UUID customerId,boolean cpsx) {
        String sql = "SELECT DISTINCT 0 RowID,A.ID ProductId, A.CPMC  ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, "
                + "C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,"
                + (cpsx?" IFNULL(KC.SCRQ,'2000-01-01') ":" '2000-01-01' ")
                + " ProduceDate, dhkc.XSLX SaleType,0 Quantity,dhkc.sl  XSQuantity,0 Price,A.BZQ ShelfLife,0 jgjb,0 Amount,"
                + "A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup, "
                + "0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, "
                + "0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX, dhkc.XSLX,'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,"
                + "a.zjhsbl,a.zdsj,a.zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,k.id as flbid ,k.cplbmc as cpdlbmc,"
                + "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm, ? zcpid,0 xtdjjgjb,0 sccjdj, 0 sccjjgjb,"
                + "dhkc.ID dhcbid,'' hhbh,0 zsl, C.JLDWMC ddw, ifnull(h.jldwmc, '') zdw, D.jldwmc "
                + "xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG,A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,0 isNew,'' ddcbid,'' ddzbid, A.SPSX SPSX,A.YWYCBJ YWYCBJ,  (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ?  limit 0,1) "
                + "when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ?  limit 0,1) "
                + "when 1 then 1 else 0 end) end) as lsxs,\n"
                + "'00000000-0000-0000-0000-000000000000' fhjhid, 1 fhlx, b.cplbmc as cplbmc, A.dybzq dybzq\n"
                + "  FROM XS_CPDA zcp left join xs_khdhkc dhkc on zcp.id = dhkc.cpid "
                + "left join xs_cpda a on zcp.id = a.zcpid "
                + " LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID "
                + " left join xs_cplb k on b.flbid = k.id "
                + " LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID "
                + " LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID "
                + " LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid "
                + " INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
                + " INNER JOIN XS_PP  F ON F.ID = E.PPID "
                + " LEFT JOIN XS_KC KC ON KC.CPID = A.ID and kc.ckid = ? and (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 "
                + " WHERE not(a.dkwlx = '2202' and a.sffkwglkc = '1') AND A.ZCPID = ? and dhkc.khid = ? and dhkc.xslx = ?";
        // With history-first display, products the customer bought before (lsxs 1) sort ahead;
        // otherwise ordering starts with a.zcpid.
        sql += AppConfig.isHistorySaleTopShow()
                ? " order by lsxs desc, a.zcpid, a.dkwlx, b.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc "
                : " order by  a.zcpid, a.dkwlx, b.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc ";
        // Bind order matches the placeholders: productId for the zcpid output column, customer
        // twice for lsxs, stock centre for XS_KC, productId for the ZCPID filter, customer for
        // dhkc.khid, then saleType as text.
        return SqliteHelper.queryHelper(sql,new String[]{productId.toString(),customerId.toString(),customerId.toString(),stockCenterId.toString(),productId.toString(),customerId.toString(),String.valueOf(saleType)}).getTable(0);
    }

    /**
     * Lists products on the customer's XS_HHDDCB lines, current or archived, within parent
     * category cpdm and optionally child category cplbId. Archived rows are taken only for header
     * ids absent from XS_HHDD, so an order present in both tables is read once, and DISTINCT
     * collapses repeated products. The date filter applies only when both dates are given and,
     * unlike the date lists above, uses date2 itself as the exclusive bound.
     */
    public static Table getReturnProducts(UUID customerId, UUID cpdm, UUID cplbId, Date date1, Date date2) {
        String sql = "SELECT DISTINCT 0 ROWID,C.ID PRODUCTID,C.CPMC PRODUCTNAME,"
                    +"C.GGXH PRODUCTMODEL,F.ID PRODUCTBIGUNITID, F.JLDWMC PRODUCTBIGUNITNAME,"
                    +"G.ID PRODUCTSMALLUNITID, G.JLDWMC PRODUCTSMALLUNITNAME,"
                    +"C.ZLHSBL PRODUCTCONVERTRATE,0 QUANTITY,'' XSQUANTITY,0 AMOUNT,"
                    +"C.CPMC PRODUCTNAMEOLD, E.ID BRANDID,E.PPMC BRANDNAME,"

                    +"C.TM BARCODE, '' GSID, C.JG PRICE,"
                    +"0 XSLX, '' PROMOTIONID,"
                    +"H.ID ZJLDWID, H.JLDWMC ZJLDW ,'' BZ, "
            		+"'2000-01-01' PRODUCEDATE, C.CPLBID CPLBID,"
            		+"I.FLBID FLBID,C.ZJM ZJM,C.ZJTM ZJTM,C.ZDWTM ZDWTM,C.ZGSJ ZGSJ, C.ZDSJ ZDSJ,C.ZJHSBL ZJHSBL, "
                    +"0 DSL,0 ZSL,0 XSL,"
                    +"F.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,  G.jldwmc xdw , c.spsx spsx "
                    +"FROM (SELECT HHZBID,CPID FROM XS_HHDDCB "
                    +"UNION ALL SELECT HHZBID,CPID FROM XS_HHDDCBHIS "
                    +"WHERE HHZBID NOT IN (SELECT ID FROM XS_HHDD )) A "
                    +"INNER JOIN (SELECT ID,KHID,RQ FROM XS_HHDD UNION ALL "
                    +"SELECT ID,KHID,RQ FROM XS_HHDDHIS WHERE ID NOT IN (SELECT ID FROM XS_HHDD ))"
                    +" B ON A.HHZBID = B.ID INNER JOIN XS_CPDA C ON C.ID = A.CPID  "
                    +"INNER JOIN XS_PPCPDY D ON D.CPID = C.ID AND D.SFZF = 0   "
                    +"INNER JOIN XS_PP E ON E.ID = D.PPID  LEFT JOIN XS_JLDW F ON F.ID = C.ZJJLDWID "
                    +"LEFT JOIN XS_JLDW G ON G.ID = C.LSJLDWID "
                    +"LEFT JOIN  XS_JLDW H ON H.ID = C.ZJLDWID "
                    +"LEFT JOIN XS_CPLB I ON I.ID = C.CPLBID "
                    +"WHERE (C.CPLBID = ? OR ? = ? ) AND B.KHID = ? and I.flbid = ? ";

        // Arguments are collected in a list because the date placeholders are appended
        // conditionally; order: cplbId twice and the empty GUID for the optional category test,
        // customer, then cpdm.
        List<String> args = new ArrayList<>();
        args.add(cplbId.toString());
        args.add(cplbId.toString());
        args.add(GuidHelper.emptyGuid().toString());
        args.add(customerId.toString());
        args.add(cpdm.toString());

        if(date1!=null&&date2!=null) {
            sql +="and b.rq >= ? and b.rq < ? ";
            args.add(DateUtils.formatDate(date1));
            args.add(DateUtils.formatDate(date2));
        }
        sql += " order by productName COLLATE LOCALIZED asc ";
        return SqliteHelper.queryHelper(sql,args.toArray(new String[args.size()])).getTable(0);
    }

    /**
     * Lists the customer's xs_khdhkc products with positive sl as two SELECTs joined by UNION: the
     * first takes those products themselves, the second takes products whose zcpid points at one
     * of them and whose dkwlx is 2203. UNION also removes rows both parts return identically.
     * AppConfig.uuidPhi as cpdm drops the category filters; otherwise parent category cpdm and,
     * unless cplbId is empty, child category cplbId must match.
     */
    public static Table queryRepayProducts(UUID cpdm,UUID cplbId,UUID stockCenterId,UUID customerId,boolean cpsx) {
        List<String> args = new ArrayList<>();
        StringBuilder sb =  new StringBuilder("SELECT DISTINCT 0 RowID,B.ID ProductId, B.CPMC "
                +" ProductName, B.GGXH ProductModel, B.ZJJLDWID ProductBigUnitId, "
                +"C.JLDWMC AS ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, "
                +"D.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,")
                .append(cpsx?" IFNULL(KC.SCRQ,'2000-01-01') ":" '2000-01-01' ")
                .append(" ProduceDate, A.XSLX SaleType, 0 Quantity,A.SL XSQuantity, ifnull(a.dj,0) Price, B.BZQ ShelfLife, 0 jgjb, "
                +"0 Amount, B.CPMC ProductNameOld,0 ConsignmentType, G.ID BrandId, "
                +"G.PPMC BrandName,B.TM barcode, '' PromotionID, 0 PromotionGroup, "
                +"0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, B.SLJFXS sljfxs, B.JEJFXS jejfxs,"
                +"0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,"
                +"0 XSLX,'' oldID,B.zjldwid ZJLDWID, ifnull(E.jldwmc,'') zjldw, B.zjhsbl zjhsbl, B.zdsj zdsj,B.zgsj zgsj,'' rkckid, "
                +"'' bz,0 OldQuantity  ,b.clzdsj clzdsj,b.clzgsj clzgsj,b.cplbid as cplbid, flb.id as flbid , flb.cplbmc as cpdlbmc ,"
                +"'2000-01-01' hrscrq,'2000-01-01' dyyscrq,b.zjtm zjtm,b.zdwtm zdwtm,a.cpid zcpid,0 xtdjjgjb,0 sccjdj, 0 sccjjgjb,"
                +"A.ID dhcbid, '' hhbh,  0 zsl,"
                +"  C.JLDWMC ddw, ifnull(E.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,"
                +"B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,0 isNew,'' ddcbid,'' "
                +"ddzbid, B.SPSX SPSX,B.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb "
                +"where cpid = b.id  ) and khid = ?  limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis "
                +"where id in (select ckzbid from xs_ckcbhis where cpid = b.id  ) and khid = ?  limit 0,1) when 1 then 1 "
                +"else 0 end) end) as lsxs,"
                +"'00000000-0000-0000-0000-000000000000' fhjhid, (case when b.dkwlx = 2202 then 1 else 0 end)  fhlx, cplb.cplbmc as cplbmc, B.dybzq dybzq, b.dkwlx as dkwlx \n"
                +"FROM XS_KHDHKC A left JOIN XS_CPDA B ON B.ID = a.cpid  "
                +"INNER JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID INNER JOIN XS_CPLB FLB ON CPLB.FLBID = FLB.ID  "
                +"LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID  "
                +"LEFT JOIN  XS_JLDW E ON E.ID = B.zjldwid  "
                +"INNER JOIN XS_PPCPDY F ON F.CPID = B.ID AND F.SFZF = 0   INNER JOIN XS_PP G ON G.ID = F.PPID  "
                +"LEFT JOIN XS_KC KC ON KC.CPID = B.ID AND KC.CKID = ?  "
                +" where a.sl > 0 and not(b.dkwlx = 2202 and b.sffkwglkc = '1') ");
        // args is filled in the order the placeholders appear: customer twice for lsxs, stock
        // centre for XS_KC, then the optional category values, then the customer for the khid
        // test.
        args.add(customerId.toString());
        args.add(customerId.toString());
        args.add(stockCenterId.toString());
        // sb2 refers to the same builder as sb, not a copy, so appends through either name extend
        // one statement.
        StringBuilder sb2 = sb;
        if(!cpdm.equals(AppConfig.uuidPhi)){
            sb2.append(" and FLB.ID = ? AND (CPLB.ID = ? OR  ? = '00000000-0000-0000-0000-000000000000') and a.khid = ? ");
            args.add(cpdm.toString());
            args.add(cplbId.toString());
            args.add(cplbId.toString());
        }else {
            sb2.append(" and A.KHID = ? ");
        }
        // Added after the branch because each branch ends with exactly one khid placeholder.
        args.add(customerId.toString());

        // In this part fhlx is always 1, while the first part gives 1 only for dkwlx 2202; KC here
        // joins on the product from xs_khdhkc rather than on the listed product.
        sb2.append("union SELECT DISTINCT 0 RowID,B.ID ProductId, B.CPMC "
                +" ProductName, B.GGXH ProductModel, B.ZJJLDWID ProductBigUnitId, "
                +"C.JLDWMC AS ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, "
                +"D.JLDWMC AS ProductSmallUnitName, B.ZLHSBL ProductConvertRate,")
                .append(cpsx?" IFNULL(KC.SCRQ,'2000-01-01') ":" '2000-01-01' ")
                .append(" ProduceDate, A.XSLX SaleType, 0 Quantity,A.SL XSQuantity, ifnull(a.dj,0) Price, B.BZQ ShelfLife, 0 jgjb, "
                +"0 Amount, B.CPMC ProductNameOld,0 ConsignmentType, G.ID BrandId, "
                +"G.PPMC BrandName,B.TM barcode, '' PromotionID, 0 PromotionGroup, "
                +"0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, B.SLJFXS sljfxs, B.JEJFXS jejfxs,"
                +"0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,"
                +"0 XSLX,'' oldID,B.zjldwid ZJLDWID, ifnull(E.jldwmc,'') zjldw, B.zjhsbl zjhsbl, B.zdsj zdsj,B.zgsj zgsj,'' rkckid, "
                +"'' bz,0 OldQuantity  ,b.clzdsj clzdsj,b.clzgsj clzgsj,b.cplbid as cplbid, flb.id as flbid,flb.cplbmc as cpdlbmc,"
                +"'2000-01-01' hrscrq,'2000-01-01' dyyscrq,b.zjtm zjtm,b.zdwtm zdwtm,b.zcpid zcpid,0 xtdjjgjb,0 sccjdj, 0 sccjjgjb,"
                +"A.ID dhcbid, '' hhbh,  0 zsl,"
                +"  C.JLDWMC ddw, ifnull(E.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,"
                +"B.SFXSNXGJG SFXSNXGJG, B.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,0 isNew,'' ddcbid,'' "
                +"ddzbid, B.SPSX SPSX,B.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb "
                +"where cpid = b.id  ) and khid = ?  limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis "
                +"where id in (select ckzbid from xs_ckcbhis where cpid = b.id  ) and khid = ?  limit 0,1) when 1 then 1 "
                +"else 0 end) end) as lsxs,"
                +"'00000000-0000-0000-0000-000000000000' fhjhid, 1 fhlx, cplb.cplbmc as cplbmc, B.dybzq dybzq, b.dkwlx as dkwlx "
                +"FROM XS_CPDA zcp INNER JOIN XS_KHDHKC A  ON A.CPID = zcp.ID  "
                +"left join xs_cpda b on zcp.id = b.zcpid "
                +"INNER JOIN XS_CPLB CPLB ON B.CPLBID = CPLB.ID INNER JOIN XS_CPLB FLB ON CPLB.FLBID = FLB.ID  "
                +"LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID  "
                +"LEFT JOIN  XS_JLDW E ON E.ID = B.zjldwid  "
                +"INNER JOIN XS_PPCPDY F ON F.CPID = B.ID AND F.SFZF = 0   INNER JOIN XS_PP G ON G.ID = F.PPID  "
                +"LEFT JOIN XS_KC KC ON KC.CPID = zcp.ID AND KC.CKID = ?  "
                +"where b.dkwlx = 2203 and a.sl > 0 " );
        args.add(customerId.toString());
        args.add(customerId.toString());
        args.add(stockCenterId.toString());
        if(!cpdm.equals(AppConfig.uuidPhi)){
            sb2.append(" and FLB.ID = ? AND (CPLB.ID = ? OR  ? = '00000000-0000-0000-0000-000000000000') and a.khid = ? ");
            args.add(cpdm.toString());
            args.add(cplbId.toString());
            args.add(cplbId.toString());
        }else {
            sb2.append(" and A.KHID = ? ");
        }
        args.add(customerId.toString());
        // ORDER BY after a UNION may only name result columns, which is why it uses the aliases
        // lsxs, zcpid, producedate, dkwlx, cplbmc and productName without table prefixes.
        if(AppConfig.isHistorySaleTopShow()){
            sb2.append(" order by lsxs desc, zcpid, producedate asc, dkwlx, cplbmc COLLATE LOCALIZED asc "
                    + ", productName COLLATE LOCALIZED asc ");
        }else{
            sb2.append(" order by zcpid, producedate asc, dkwlx, cplbmc COLLATE LOCALIZED asc "
                    + ", productName COLLATE LOCALIZED asc ");
        }
        return SqliteHelper.queryHelper(sb2.toString(),args.toArray(new String[]{})).getTable(0);
    }

    /**
     * Lists non-voided products, optionally filtered by child category categoryId and parent
     * category flbId, where the empty GUID disables either filter. Each product joins a second
     * product row cpda: the one its zcpid points to, or itself when sffkwglkc is 1. KC reads that
     * row's stock and KCKC the product's own; kykc sums ZRKC + RKSL - CKSL + TZSL - YCKSL, e.g. 10
     * + 4 - 3 + 0 - 2 = 9, and is 0 when no stock row joins.
     */
    public static Table getAvailableProducts(UUID flbId, UUID categoryId,  UUID stockCenterId,boolean instock,boolean cpsx,UUID customerId) {
        String sql = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC "
                +"ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, "
                +"C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId,"
                +"D.JLDWMC AS ProductSmallUnitName,A.ZLHSBL ProductConvertRate, "
                +(cpsx?" ifnull(kc.scrq,'2000-01-01') ":" '2000-01-01' ")
                +" ProduceDate,1201 SaleType,0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, "
                +"0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, "
                +"F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, "
                +"0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS,"
                +"0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' oldID,'' rkckid,b.cplbmc cplbmc,'' cpdlbmc,'' ddzbid, '' ddcbid,0 isNew,"
                +"a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.zdsj zdsj, A.ZJM ZJM, "
                +"'' bz,0 OldQuantity,a.clzdsj clzdsj,a.cplbid as cplbid,b.flbid as flbid, '2000-01-01' hrscrq, '2000-01-01' dyyscrq,"
                +"a.zjtm zjtm,a.zdwtm zdwtm, a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh, 0 zsl, "
                +"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc "
                +"xdw, 0 xsdwlx, ifnull(sum(KCKC.ZRKC + KCKC.RKSL - KCKC.CKSL + KCKC.TZSL- KCKC.ycksl),0) kykc, a.zgsj zgsj, a.clzgsj clzgsj, a.sfxsnxgjg sfxsnxgjg,"
                +"a.sfthnxgjg sfthnxgjg,a.mrxsdw mrxsdw, a.mrdydw mrdydw, a.spsx spsx,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in "
                +"(select ckzbid from xs_ckcb where cpid = a.id ) and khid = ?  limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in"
                +" (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ?  limit 0,1) when 1 then 1 else 0 end) end) as lsxs, \n"
                +"'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, a.dybzq dybzq\n"
                +" FROM xs_cpda a INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) "
                +"INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON "
                +"D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY "
                +"E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID "
                +"left join xs_cplb b on b.id = a.cplbid "
                +"LEFT JOIN XS_KC KC ON KC.CPID = cpda.ID and kc.ckid = ? and (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - kc.YCKSL) <> 0 "
                +"LEFT JOIN XS_KC KCKC ON KCKC.CPID = a.ID and KCKC.ckid = ? and (KCKC.ZRKC + KCKC.RKSL - KCKC.CKSL + KCKC.TZSL - KCKC.YCKSL) <> 0 "
                +"WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') "
                +"AND (b.FLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') ";

        // When instock is false only products with positive stock or SPSX 1 are kept: with cpsx
        // the test runs per KC row before grouping by product and production date, giving one line
        // per date; without cpsx it runs on the summed stock in HAVING. When instock is true no
        // stock test is applied.
        if(!instock) {
            sql += cpsx? " AND ((KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1) GROUP BY a.ID, kc.scrq ":" GROUP BY a.ID  HAVING "
                    +"SUM(KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 OR A.SPSX = 1";
        } else {
            sql += cpsx?" GROUP BY a.ID, kc.scrq ":" GROUP BY a.ID ";
        }
        sql += (AppConfig.isHistorySaleTopShow()?" order by lsxs desc, b.cplbmc COLLATE LOCALIZED asc "
        :" order by b.cplbmc COLLATE LOCALIZED asc ")
        + ", productName COLLATE LOCALIZED asc"
        + ", zcpid asc, producedate asc, a.dkwlx asc ";
        // Bind order: customer twice for lsxs, stock centre for KC and again for KCKC, categoryId
        // twice, flbId twice.
        return SqliteHelper.queryHelper(sql,new String[]{customerId.toString(),customerId.toString(),stockCenterId.toString(),stockCenterId.toString(),categoryId.toString(),categoryId.toString(),flbId.toString(),flbId.toString()}).getTable(0);
    }

    /**
     * Reads today's per-brand balances for a customer from XS_PPKHYE. With sfcz only brands with
     * JRYSK above 0 are listed and PPID and KHID are added; otherwise brands with a non-zero JRYE.
     * Only rows whose RQ equals today's string match, so a day with no stored balance gives an
     * empty table.
     */
    public static Table getBrandBalances(UUID customerId, boolean sfcz){
        String sql;
        if(sfcz){
            sql = "select distinct B.PPMC,"
                    + " A.JRYE, A.JRYSK, A.PPID, A.KHID "
                    + "from XS_PPKHYE A inner join XS_PP B on B.ID = A.PPID "
                    + "where KHID = ? and RQ = ? "
                    + " and A.JRYSK > 0 ";
        }else{
            sql = "select distinct B.PPMC,"
                    + " A.JRYE, A.JRYSK "
                    + "from XS_PPKHYE A inner join XS_PP B on B.ID = A.PPID "
                    + "where KHID = ? and RQ = ? "
                    + " and A.JRYE <> 0 ";
        }
        return SqliteHelper.queryHelper(sql,new String[]{customerId.toString(),DateUtils.getTodayString()}).getTable(0);

    }

    /**
     * Maps an order type code to its display name; any code other than 1401, 1403, 1405, 1406 and
     * 1407 gives the empty string.
     */
    public static String getOrderTypeName(int k){
        String sql = "";
        switch(k){
            case 1401: sql = "订单";break;
            case 1403: sql = "退货单";break;
            case 1405: sql = "换货单";break;
            case 1406: sql = "还货单";break;
            case 1407: sql = "处理单";break;
        }
        return sql;
    }

    /**
     * Reads the customer's visit times after dateMax and before the start of the next day, ordered
     * by ddsj ascending, and parses the value returned. When none is found, 23:59:59 of that day
     * is used instead, so the result never precedes dateMax. The stored ddsj must parse with the
     * yyyy-MM-dd HH:mm:ss pattern used below.
     */
    public static Date getLastVisitTime(Date dateMax,UUID id){
        String time = SqliteHelper.queryStringArgs("select ddsj from xs_ywykqcb a where a.khid = ? and (a.ddsj > ? and a.ddsj < ?) order by ddsj  "
                ,new String[]{id.toString(),DateUtils.formatDateTime(dateMax),DateUtils.formatDate(DateUtils.addDays(dateMax,1))});
        if(time == null || time.equals("")){
            time = DateUtils.formatDate(dateMax) + " 23:59:59";
            dateMax = DateUtils.parseWithPattern(time,"yyyy-MM-dd HH:mm:ss");
        }else{
            dateMax = DateUtils.parseWithPattern(time,"yyyy-MM-dd HH:mm:ss");
        }
        return dateMax;
    }

    /**
     * Shows the check_upload toast when the given table has rows with SFSC 0; for XS_DDZB, matched
     * without regard to case, only orders in state 101 count. The table name is concatenated into
     * the SQL, so it must name an existing table.
     */
    public static void checkNotUploaded(Activity context,String tableNmae){
        String sql;
        sql = "SELECT COUNT(*) FROM " + tableNmae + " WHERE SFSC = 0";
        if( tableNmae.compareToIgnoreCase("XS_DDZB") == 0)
            sql = sql +" AND ZT = '101' ";
        int count = SqliteHelper.queryIntValue(sql);
        if(count> 0){
            UiHelper.showToastRes(context, R.string.check_upload);
        }
    }

    /**
     * Reads the detail lines of one order whose SFSC matches boolToString(false), renaming columns
     * through aliases to the item names used by the other queries here, such as oldId, ProductId,
     * Quantity, Price, saleType, ProduceDate, TeamNum and PromotionItemId.
     */
    public static Table getOrderItems(UUID orderId){
        String SALESQRY_DDCBREFRESH = "SELECT a.ID as oldId ,a.DDZBID ,a.CPID as ProductId,a.PPID as BrandId,"
                +"a.PPMC ,a.JGJB ,a.SL as Quantity ,a.DJ as Price ,a.JE as Amount,a.SFSC ,a.CXZBID as PromotionID, "
                +"a.PromotionGroup ,a.IsModel ,a.SFZF ,a.XSLX as saleType,a.SCRQ as ProduceDate ,a.CXZH as TeamNum, a.CXCBID as PromotionItemId,a.XTDJ ,"
                +"a.BJLX ,a.RKCKID ,a.BZ ,a.hrscrq ,a.XTDJJGJB ,a.SCCJDJ ,a.SCCJJGJB ,"
                +"a.DHCBID ,a.XSDWLX ,a.DSL ,a.ZSL ,a.XSL ,a.DDW ,a.ZDW ,a.XDW ,a.YWYCBJ ,a.FHJHID ,a.czrq\n "
                +" FROM XS_DDCB a "
                +"  WHERE a.DDZBID = ? "
                +" AND a.SFSC = ?";
        ResultSet resultSet = SqliteHelper.queryHelper(SALESQRY_DDCBREFRESH,new String[]{orderId.toString(),ConvertUtils.boolToString(false)});
        return resultSet.getTable(0);

    }


    /**
     * Maps an order status code from 101 to 107 to its display name; any other code gives the
     * empty string. 104 and 105 are the states getOrderDates filters on.
     */
    public static String getOrderStatusName(int k){
        String result = "";
        switch (k){
            case 101 : result = "已申报";break;
            case 102 : result = "已审核";break;
            case 103 : result = "已调度";break;
            case 104 : result = "已配货";break;
            case 105 : result = "已发货";break;
            case 106 : result = "整单移库";break;
            case 107 : result = "部分移库";break;
        }
        return result;
    }

    /**
     * True when XS_CXFP assigns the promotion to this customer, to the customer's category with no
     * specific customer, or to everyone with both ids empty. The category is read first from
     * XS_KHDA and bound as the second argument.
     */
    public static boolean isPromotionAllowed(UUID customerId,UUID promotionId){
        UUID khLb = SqliteHelper.queryUuid("SELECT KHLBID FROM XS_KHDA WHERE ID = ?",new String[]{customerId.toString()});
        String sql = "select 1 from xs_cxfp where " +
                "(KHID = ? OR (KHLBID = ? AND KHID = '00000000-0000-0000-0000-000000000000') " +
                "OR (KHLBID = '00000000-0000-0000-0000-000000000000' AND KHID = '00000000-0000-0000-0000-000000000000')) " +
                "AND CXZBID = ? ";
        return  SqliteHelper.queryBoolean(sql,new String[]{customerId.toString(),khLb.toString(),promotionId.toString()});
    }

    /**
     * Counts distinct products per category, using only products with SPSX 0 and a non-voided
     * brand link. The empty id lists parent categories counted through their children with PX 4;
     * any other id lists its direct children with PX 1. The empty case binds nothing, hence an
     * empty argument array.
     */
    public static Table getCategoryCounts(UUID flbId){
        List<String> args = new ArrayList<>();
        String sql="";
        ResultSet resultSet;
        if(flbId.equals(GuidHelper.emptyGuid())) {
            sql = "SELECT FLB.ID ID, FLB.FLBID FLBID, '0000' QTBM, FLB.CPLBMC CPLBMC , 4 PX,"
                    +"0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID "
                    +"INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID AND CPDA.SPSX = 0 INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID "
                    +"AND DY.SFZF = 0  "
                    +" GROUP BY FLB.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
        }else{
            sql = "SELECT A.ID, A.FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, "
                    +"COUNT(DISTINCT B.ID) COUNT FROM XS_CPLB A INNER JOIN "
                    +"XS_CPDA B ON B.CPLBID = A.ID AND B.SPSX = 0 "
                    +"INNER JOIN XS_PPCPDY C ON C.CPID = B.ID "
                    +"AND C.SFZF = 0  "
                    +"WHERE "
                    + "A.FLBID = ? GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ";
            args.add(flbId.toString());
        }
        resultSet = SqliteHelper.queryHelper(sql,args.toArray(new String[]{}));
        return resultSet.getTable(0);
    }

    /**
     * Counts the user's outbound documents of types 303, 304, 309, 314 and 315 whose SFSC differs
     * from boolToString(true) and whose RQ compares as text greater than today's date string.
     */
    public static int countWarehouseDocs(UUID userId){
        String sql = " SELECT  COUNT(1) FROM XS_CKZB A WHERE  A.SFSC <> ? "
                + "AND A.RQ > ?AND A.YWYID = ? "
                + "AND (A.CKLXID = 304 OR A.CKLXID = 303  "
                +"OR A.CKLXID=309 OR A.CKLXID = 314 OR A.CKLXID = 315) ";
        return SqliteHelper.queryInt(sql,new String[]{ConvertUtils.boolToString(true),DateUtils.getTodayString(),userId.toString()});
    }

    /**
     * True when at least one XS_YHCKDY row links the warehouse and that warehouse also has an
     * xs_ck row.
     */
    public static boolean isWarehouseBound(UUID warehouseId){
        String sql = "select count(*) from XS_YHCKDY a inner join xs_ck b on a.ckid = b.id where a.ckid = ? ";
        return SqliteHelper.queryInt(sql,new String[]{warehouseId.toString()}) != 0;
    }

    /**
     * Looks up the promotion name in XS_CXZB; the id is placed into the SQL text as a quoted
     * literal.
     */
    public static String getPromotionName(UUID cxzbID) {
        return SqliteHelper.queryString("SELECT CXMC FROM XS_CXZB WHERE ID = '"+cxzbID.toString()+"'");
    }

    /**
     * Re-downloads an order with bool true, so saveOrder calls no stock method, and keeps the
     * printId already stored on the local header.
     */
    public static boolean resendOrder(UUID oldId) {
        return saveOrder(oldId, SqliteHelper.queryUuid("select printId FROM XS_DDZB WHERE ID = ? ",new String[]{oldId.toString()}), true);
    }

    /**
     * Builds the stock text shown next to a product. Outside customer mode the quantity is hidden
     * and only units appear, for example **box**bottle, or **box when both units are the same. In
     * customer mode the stock from getStockCount is formatted over three units with the conversion
     * rate truncated to an int, and a stock of 0 gives 无库存.
     */
    public static String formatStockText(UUID stockCenterId, UUID productId, Date date,BigDecimal productConvertRate, String firstUnit, String unitTemplate, String secondUnit, int decimals) {
        if(SalesQueries.getSpsx(productId) == 1) {//商品属性为1的是不需要显示库存
            return "";
        }
        int quantity;
        if (!UserSession.isCustomerMode) {
            String stockText = "**"+ firstUnit;
            if (!firstUnit.equals(secondUnit)) {
                stockText = stockText + "**" + secondUnit;
            }
            return stockText;
        }
        quantity = 0;
        // getStockCount always passes byDate true, so the date-specific lookup is used whenever
        // batch or production-date stock is on; a negative result is formatted like any non-zero
        // quantity.
        quantity += getStockCount(productId, stockCenterId, date);
        if (quantity == 0) {
            return "无库存";
        } else {
            return SalesQueries.formatLongQuantityThreeUnits(quantity, productConvertRate.intValue(), firstUnit, secondUnit, decimals, unitTemplate);
        }
    }

    /**
     * Lists the non-voided child categories of containerGroupId as lxmc with gs, the number of
     * categories directly under each child. Subquery b first collects the children, then counts
     * categories whose parent is one of them; ifnull turns a child with no sub-categories into 0,
     * and a child with three gets gs 3. Both placeholders take containerGroupId.
     */
    public static Table getCustomerTypes(UUID containerGroupId) {
        Table table = SqliteHelper.queryHelper(
                    "select a.id, a.khlbmc lxmc, ifnull(b.gs,0) gs from xs_khlb a "
                 +  "left join ( "
                 +  "select flbid, count(*) gs from xs_khlb a "
                 +  "inner join (select a.id from xs_khlb a where a.flbid = ? ) b on a.flbid = b.id "
                 +  "group by a.flbid ) b on a.id = b.flbid "
                 +  "where a.flbid = ? and a.sfzf = 0 "
                ,new String[]{containerGroupId.toString(), containerGroupId.toString()}).
                getTable(0);
        return table;
    }

    /**
     * Reads non-voided XY_CLXY rows whose hcdid is the empty GUID, newest xycjsj first; the empty
     * customerId reads them for every customer instead of one.
     */
    public static Table getVisitNotes(UUID customerId) {
        ResultSet resultSet = null;
        if(customerId.compareTo(GuidHelper.emptyGuid()) == 0){
            resultSet = SqliteHelper.query("SELECT * FROM XY_CLXY WHERE SFZF = '0' and hcdid ='00000000-0000-0000-0000-000000000000' order by xycjsj desc");
        }else{
            resultSet = SqliteHelper.queryHelper("SELECT * FROM XY_CLXY WHERE KHID = ? AND SFZF = '0' and hcdid ='00000000-0000-0000-0000-000000000000' order by xycjsj desc"
                    ,new String[]{customerId.toString()});
        }
        return resultSet.getTable(0);
    }

    //获取品类名称
    public  static Table getCategoryNames(UUID id){
        // Returns id, flbid and cplbmc of every category directly under id; no sfzf filter is
        // applied, so voided categories are included.
        Table table = SqliteHelper.queryHelper(
                 "select id, flbid, cplbmc from xs_cplb\n" +
                          "where flbid = ?",
                  new String[]{id.toString()}
        ).getTable(0);
        return table;
    }

}
