package app.sales.query;

import app.config.AppConfig;
import app.data.Field2;
import app.data.Table;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.UUID;

/**
 * 销售查询封装类
 */
public class SalesQueries
{
	/**
	 * 获取有效商品产品
	 * @param storeID 商品类别ID
	 * @param categoryID 新品/主打筛选标识
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Field2 queryProducts(UUID storeID, UUID categoryID, String strFilter)
	{
		// An empty strFilter yields the pattern "%%", which equals the literal '%%' test in the
		// WHERE clause, so the LIKE checks are skipped and every valid product is returned. The
		// constant columns shape each row like the other product queries so callers can read any
		// of them the same way.
		String sql = "SELECT 0 RowID," +
					 "A.ID ProductId," +
					 " A.CPMC ProductName," +
					 " A.GGXH ProductModel," +
					 " A.ZJJLDWID ProductBigUnitId," +
					 //默认大件单位 - 大件单位名称
					 " C.JLDWMC AS ProductBigUnitName," +
					 " A.LSJLDWID ProductSmallUnitId," +
					 //默认零售单位 - 零售单位名称
					 " D.JLDWMC AS ProductSmallUnitName," +
					 //零售单位- 转换比例
					 " A.ZLHSBL ProductConvertRate," +
					 //生产日期
					 "'2000-01-01' ProduceDate," +
					 " 0 SaleType," +
					 "0 Quantity," +
					 "'' XSQuantity," +
					 " 0 Price," +
					 " A.BZQ ShelfLife," +
					 " 0 jgjb," +
					 " 0 Amount," +
					 " A.CPMC ProductNameOld," +
					 " F.ID BrandId," +
					 " F.PPMC BrandName," +
					 //产品默认计量单位ID
					 //产品默认计量单位因数
					 "a.zjldwid," +
					 "ifnull(h.jldwmc,'') zjldw," +
					 "a.zjhsbl," +
					 "'' rkckid," +
					 //条码
					 " A.TM barcode," +
					 //盘点数量
					 " 0 PdClm," +
					 //是否赠品是否已匹配(是否已被产品组合规则匹配过)
					 " 0 PdZt," +
					 //产品类型（用于标记赠品）
					 " 0 PDLX ," +
					 "'' bz," +
					 //商家促销活动项次ID
					 " '' PromotionID," +
					 //类别
					 "A.CPLBID CPLBID,CPLB.FLBID FLBID," +
					 "0 DSL, 0 XSL,0 ZSL," +                                      
					 "C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,D.jldwmc xdw, " +          
					 "0 XTDJ " +
				"FROM XS_CPDA A " +
				//默认大件单位 - 大件单位名称
				"INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +                   
				//默认零售单位 - 零售单位名称
				"INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
				"LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
				//品牌与产品对应 
				"INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0 " +   
				//品牌
				"INNER JOIN XS_PP F ON F.ID = E.PPID " +
				//商品类别-类别
				"LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID " +  
				//有效
				"WHERE A.SFZF = 0 and a.spsx = 0 AND A.DKWLX <> 2202 " +
							"AND (CPLB.ID = ? OR ? = ? ) " +
							"AND ('%%' = ? OR A.ZJM LIKE ? OR A.CPBH LIKE ? OR A.TM LIKE ? OR A.CPMC LIKE ? OR A.ZJTM LIKE ? OR A.zdwtm LIKE ? OR A.GGXH LIKE ?) ";
		// Only one of these flags is ever added; a categoryID that matches none of the three
		// configured IDs adds no new or featured condition. These conditions are appended after
		// the bound placeholders, so the parameter order stays the same.
		if(categoryID.equals(AppConfig.newProductCategoryId))
		{
			sql += "AND A.SFXP = 1 ";
		}
		else if(categoryID.equals(AppConfig.featuredProductCategoryId))
		{
			sql += "AND A.SFZD = 1 ";
		}
		else if(categoryID.equals(AppConfig.newOrFeaturedCategoryId))
		{
			sql += "AND (A.SFXP =1 OR A.SFZD = 1 ) ";
		}
		// GROUP BY A.ID folds rows multiplied by the brand join back to one row per product.
		sql += "GROUP BY A.ID " +
								 " order by ProductNameOld,GGXH COLLATE LOCALIZED asc ";
		// Bind values fill the placeholders in text order: one for CPLB.ID, then storeID against
		// the empty GUID, which disables the category filter when storeID is the empty GUID, then
		// the filter pattern eight times, once for the '%%' test and once for each of the seven
		// LIKE columns. The count and order must match the SQL.
		Table table = DbUtils.query(sql, new String[]
			{
				storeID.toString(),          //CPLB.ID = ?
				storeID.toString(), GuidHelper.emptyGuid().toString(),
				"%" + strFilter + "%", 
				"%" + strFilter + "%",
				"%" + strFilter + "%", 
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
				"%" + strFilter + "%",
			});
		// Only the first field of the result table is returned to the caller.
		return table.getField(0);
	}

	/**
	 * 不限类别查询
	 * 
	 * @param categoryID
	 * @param storeID
	 * @param itemType
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Field2 findOrderProducts(UUID categoryID, UUID storeID,
			UUID itemType, String strFilter)
	{
		// Passes empty GUIDs as the first two arguments to the six-argument overload; what those
		// arguments select is decided there.
		return findOrderProducts(GuidHelper.emptyGuid(),
				GuidHelper.emptyGuid(), categoryID, storeID,
				itemType, strFilter);
	}

	/**
	 * 搜索条件为空
	 * 
	 * @param categoryID 大类ID
	 * @param storeID 类别ID
	 * @param itemType 订单ID
	 * @param warehouseID 客户ID
	 * @return 查询结果
	 */
	public static Field2 queryStockProducts(UUID categoryID, UUID storeID,
			UUID itemType, UUID warehouseID)
	{
		// An empty filter becomes the "%%" pattern, so the search condition matches every row.
		return queryStockProducts(categoryID, storeID,
				itemType, warehouseID, "");
	}

	/**
	 * 按搜索条件查询
	 * 
	 * @param categoryID 大类ID
	 * @param storeID 类别ID
	 * @param itemType 订单ID
	 * @param warehouseID 客户ID
	 * @param strFilter 搜索条件
	 * @return 查询结果
	 */
	public static Field2 queryStockProducts(UUID categoryID, UUID storeID,
			UUID itemType, UUID warehouseID, String strFilter)
	{
		// First half: returnable order lines whose product is 2201 or 2203. Price and XTDJ divide
		// remaining amount by remaining quantity; the sysl > 0 condition keeps the divisor
		// nonzero, so an amount of 30 over a quantity of 4 gives a price of 7.5. The cast to float
		// stops integer division from truncating.
		String selectFormat1="SELECT 0 RowID,A.ID ProductId, a.cpmc ProductName, "
				+ "A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, "
				+ "C.JLDWMC AS ProductBigUnitName,"
				+ "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, "
				+ "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, "
				+ "g.xslx SaleType,"
				+ "0 Quantity,"
				+ "g.sysl XSQuantity,"
				+ "g.syje syje,"
				+ "g.bz djbz, "
				+ "(cast(g.syje as float) / g.sysl) Price, "
				+ "A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, "
				+ "F.ID BrandId, F.PPMC BrandName,"
				+ "A.TM barcode,'' ddcbid,'' ddzbid ,'' PromotionID, 0 PromotionGroup, "
				+ "0 IsModel,0 TeamNum, '' PromotionItemId, "
				+ "0 PromotionType, "
				+ "A.SLJFXS sljfxs, "
				+ "A.JEJFXS jejfxs, "
				+ "0 isnew,"
				+ "0 JF, "
				+ "0 DSL, "
				+ "0 XSL, "
				+ "(cast(g.syje as float) / g.sysl) XTDJ,"
				+ "'' CKCKID, "
				+ "'' BJLX,"
				+ "2 XSLX,'' oldID,"
				+ "a.zjldwid zjldwid,"
				+ "ifnull(h.jldwmc,'') zjldw,"
				+ "a.zjhsbl zjhsbl,"
				+ "a.zdsj zdsj,a.zgsj zgsj,"
				+ "'' rkckid, '' bz,"
				+ "0 OldQuantity  ,"
				+ "a.clzdsj clzdsj,a.clzgsj clzgsj,"
				+ "a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,"
				+ "a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, "
				+ "0 sccjdj, 0 sccjjgjb, g.id dhcbid ,j.hhbh hhbh, "
				+ "0 zsl,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, "
				+ "D.jldwmc xdw, 0 xsdwlx, a.dkwlx DKWLX,"
				+ "A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, "
				+ "A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,"
				+ "A.YWYCBJ YWYCBJ, "
				+ "   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
				+ "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, "
				+ "b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n"
				+ "from xs_hhddcbhis g Left JOIN XS_CPDA A on a.id = g.cpid  "
				+ "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  "
				+ "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  "
				+ "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  "
				+ "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  "
				+ "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  "
				+ "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 "
				+ "  left JOIN XS_PP  F ON F.ID = E.PPID  "
				+ "left join xs_hhddhis j on j.id = g.hhzbid  "
				+ "left join xt_mjcs m on m.id = g.xslx  "
				+ "WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '"
				+ GuidHelper.emptyGuid()
				+ "') "
				+ "and j.khid = ?  "
				+ "and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? OR A.[GGXH] LIKE ?) "
				+ "and f.id is not null  and (a.dkwlx = 2201 or a.dkwlx = 2203) "
				+ " and ('00000000-0000-0000-0000-000000000000' = ? or b.flbid = ?) "
				+ "and ('00000000-0000-0000-0000-000000000000' = ? or b.id = ?) ";				

		// Second half: order lines whose product k is matched to products A through a.zcpid, so
		// prices and the SFXSNXGJG, MRXSDW and dybzq flags come from k while names and units come
		// from A. This half has no float cast, so its price follows the column types.
		String resultSql = "union all SELECT 0 RowID,A.ID ProductId, a.cpmc ProductName, A.GGXH ProductModel, "
				+ "A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,"
				+ "A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, "
				+ "A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType, "
				+ "0 Quantity,g.sysl XSQuantity,g.syje syje,g.bz djbz, "
				+ "(g.syje / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, "
				+ "A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,"
				+ "A.TM barcode, '' ddcbid,'' ddzbid ,'' PromotionID, 0 PromotionGroup, "
				+ "0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, "
				+ "A.SLJFXS sljfxs, A.JEJFXS jejfxs, 0 isnew,0 JF, 0 DSL, 0 XSL, "
				+ "(g.syje / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,"
				+ "a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,"
				+ "a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,"
				+ "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid,"
				+ "'2000-01-01' hrscrq,'2000-01-01' dyyscrq,"
				+ "a.zjtm zjtm,a.zdwtm zdwtm,a.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , "
				+ "g.id dhcbid ,j.hhbh hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, "
				+ "D.jldwmc xdw, 0 xsdwlx, a.dkwlx DKWLX,k.SFXSNXGJG SFXSNXGJG, k.SFTHNXGJG SFTHNXGJG, "
				+ "K.MRXSDW MRXSDW, K.MRDYDW MRDYDW, A.SPSX SPSX,a.YWYCBJ YWYCBJ, "
				+ "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
				+ "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, "
				+ "dl.cplbmc as cpdlbmc, k.dybzq dybzq \n"
				+ " from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id "
				+ "Left JOIN XS_CPDA A on a.zcpid = k.id   LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  "
				+ "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  "
				+ "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  "
				+ "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  "
				+ "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  "
				+ "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  "
				+ "left JOIN XS_PP  F ON F.ID = E.PPID  "
				+ "left join xs_hhddhis j on j.id = g.hhzbid  "
				+ "left join xt_mjcs m on m.id = g.xslx  "
				+ "WHERE g.sysl > 0 and (g.hhzbid = ? or ? = '"
				+ GuidHelper.emptyGuid()
				+ "') "
				+ "and j.khid = ?  "
				+ "and ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ? OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ? OR A.[CPBH] LIKE ? OR A.[GGXH] LIKE ?) "
				+ "and f.id is not null  and ((k.DKWLX = '2202' and k.sffkwglkc = '0') or (a.dkwlx = '2203' and a.sffkwglkc = '1' ) ) "
				+ " and ('00000000-0000-0000-0000-000000000000' = ? or b.flbid = ?)  "
				+ "and ('00000000-0000-0000-0000-000000000000' = ? or b.id = ?) ";				

		String resultSql1 = selectFormat1 + resultSql;
		String resultsql2="";
		// lsxs is 1 when this customer has any current or history outbound record for the product.
		// When the config flag is set, lsxs sorts first so those products rise to the top.
		if (AppConfig.isHistorySaleTopShow())
		{
			// Both orderings keep only the first 100 rows of the combined union.
			resultsql2=" order by lsxs desc, zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc limit 0, 100 ";
		} 
		else
		{
			resultsql2=" order by zcpid, dkwlx, cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc limit 0, 100 ";
		}
		// The parameter array covers both halves of the UNION ALL, with 17 values each, in the
		// order their placeholders appear: warehouseID twice for the lsxs subqueries, itemType
		// twice for the order test, warehouseID for j.khid, the filter pattern eight times, then
		// categoryID twice and storeID twice. Adding a placeholder to either half means adding a
		// value here in the same position.
		Table table = DbUtils.query(resultSql1 + resultsql2,
				new String[]
						{
						warehouseID.toString() , warehouseID.toString() ,itemType.toString(),itemType.toString(), warehouseID.toString() ,
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						categoryID.toString(), categoryID.toString(),
						storeID.toString(), storeID.toString(),
						warehouseID.toString() ,warehouseID.toString() , 
						itemType.toString(), itemType.toString(),
						warehouseID.toString() ,
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						"%" + strFilter + "%",
						categoryID.toString(), categoryID.toString(),
						storeID.toString(), storeID.toString()
						
				});
		return table.getField(0);
	}

}
