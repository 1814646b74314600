package app.sales.query;

import app.data.Table;
import app.config.DateText;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.UUID;

/**
 * Builds the product search used by sales entry; returns the first field of the query helper's
 * result.
 */
public class StateStore extends SalesQueries {
	public static Table searchProducts(String name, UUID flbId, UUID categoryId, boolean isMember) {
		// an empty flbId means the product class filter is left out
		boolean isAll = flbId.compareTo(GuidHelper.emptyGuid()) == 0;

		String select = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, 0 SaleType, 0 Quantity,'' XSQuantity, a.jg Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl, '' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb,A.cplbid cplbid,cplb.flbid flbid,A.zjm zjm,A.zjtm zjtm,A.zdwtm zdwtm,A.BZQ ShelfLife, A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG,a.[zdsj] zdsj,a.[zgsj] zgsj,0 DSL, 0 XSL,0 ZSL,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw,A.ywycbj ywycbj, A.SPSX SPSX";
		String from = "FROM XS_CPDA A INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID WHERE A.SFZF = 0 ";
		// Each "OR ? = empty guid" lets a zero-guid argument switch that filter off; an empty name
		// gives "%%", which matches the first test and skips all text matches.
		String filter = "AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?)";

		// Both branches join the same text; the product class difference lies only in the filter
		// and the parameter list.
		String sql = isAll ? select + " " + from : select + "  " + from;
		if (!isMember) {
			sql = ValueHelper.concatStrings(sql, "and a.dkwlx <> 2202 ");
		}
		// The non-all branch adds two placeholders for flbid, so its parameter array must grow by
		// two to match.
		sql = ValueHelper.concatStrings(sql, isAll ? filter + " GROUP BY A.ID ORDER BY ProductName COLLATE LOCALIZED ASC " : filter + "  and (cplb.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') GROUP BY A.ID  ORDER BY ProductName COLLATE LOCALIZED ASC ");

		// Order must follow the placeholders: categoryId twice, the "%name%" pattern eight times,
		// then flbId twice only when the class filter is present.
		String[] params;
		if (isAll) {
			params = new String[]{categoryId.toString(), categoryId.toString(),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%")};
		}
		else {
			params = new String[]{categoryId.toString(), categoryId.toString(),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					ValueHelper.concatThree("%", name, "%"), ValueHelper.concatThree("%", name, "%"),
					flbId.toString(), flbId.toString()};
		}

		// A null name would make the pattern depend on how concatThree treats null.
		return DbUtils.queryHelper(sql, params).getTable(0);
	}

	/** Update time of one table in sys_sjgx (see SalesQueries.getSyncRecord). */
	public static DateText getDateText(String tableName) {
		return getSyncRecord(tableName);
	}

	public static DateText load(String tableName) {
		return getSyncRecord(tableName);
	}

	/** Stores the update time of one table in sys_sjgx (see SalesQueries.saveSyncRecord). */
	public static boolean saveDateText(DateText record) {
		return saveSyncRecord(record);
	}

	public static boolean save(DateText record) {
		return saveSyncRecord(record);
	}

}
