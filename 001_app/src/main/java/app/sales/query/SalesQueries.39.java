package app.sales.query;

import app.config.AppConfig;
import app.data.ResultSet;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {

	public static String[] values;

	/**
	 * Lists non-voided products with stock above zero for the given customer that match the
	 * keyword on name, codes, barcodes or model. It returns the first table of the result.
	 */
	public static Table findProductsByKeyword(String keywords, UUID customerId) {
		StringBuilder sb = null;
		// Both branches select the same columns and take the same parameters. When the setting is
		// on, products this customer has bought before (lsxs = 1, from current or history outbound
		// records) sort first. Otherwise the list sorts by name only.
		if(AppConfig.isHistorySaleTopShow()){
			sb = ValueHelper.newBuilder(
					"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, 0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, 0 zsl , "+
							"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx , A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n" +
									" FROM [XS_CPDA] A LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID left join xs_cplb cplb on cplb.id = a.cplbid left join xs_cplb dlb on dlb.id = cplb.flbid inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = ? AND G.KHID = ?  AND A.DKWLX <> 2202 AND G.SL > 0 "
				+ " order by lsxs desc, productName COLLATE LOCALIZED asc ");
				}else{
					sb = ValueHelper.newBuilder(
					"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, 0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, 0 zsl , "+
							"C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx , A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n" +
									" FROM [XS_CPDA] A LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID left join xs_cplb cplb on cplb.id = a.cplbid left join xs_cplb dlb on dlb.id = cplb.flbid inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = ? AND G.KHID = ?  AND A.DKWLX <> 2202 AND G.SL > 0 "
				+ " order by productName COLLATE LOCALIZED asc ");
				}
		// Placeholder order must follow the SQL text: two customer ids for the lsxs subqueries in
		// the select list, then eight keyword patterns, then the SFZF flag, then KHID. Both query
		// variants share this order, so adding a placeholder to one means editing this array for
		// both.
		return DbUtils.queryHelper(sb.toString(),
				new String[] { customerId.toString() ,customerId.toString(),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ValueHelper.concatThree("%",keywords,"%"),ConvertUtils.boolToString(false), customerId.toString()}).getTable(0);
	}

	/**
	 * The range is half-open, from the formatted date up to but not including the formatted next
	 * day. For example, passing 5 March queries rq >= formatDate(5 March) and rq < formatDate(6
	 * March).
	 */
	public static Table findSalesRecordsByDate(Date date) {
		ResultSet rs = DbUtils.queryHelper(
				"select * from xs_djnr where rq >= ? and rq < ?",
				new String[] { DateUtils.formatDate(date), DateUtils.formatDate(DateUtils.addDays(date, 1)) });
		// Callers must handle null, which is returned when the query yields no table.
		if (rs.getTableCount() > 0) {
			return rs.getTable(0);
		} else {
			return null;
		}
	}

	public static Table findBrandProducts(UUID customerId, UUID brandId) {
		return queryRecentSalePrices(customerId, brandId, 303);
	}

}
