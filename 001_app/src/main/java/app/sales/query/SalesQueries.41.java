package app.sales.query;

import app.config.AppConfig;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SalesQueries {

	public static String[] values;

	/**
	 * Splits a total count of small units into big, middle and small parts joined by "|". Example:
	 * aiTot 25, aiBr 12, aiSr 0 gives 2 big units, no middle part and 1 small unit, so the text
	 * starts with "2" + asBUnit + "|" and then the helper appends the 1 small unit.
	 */
	public static String format(int aiTot, int aiBr, int aiSr, String asBUnit, String asSUnit, String asUnit) {
		//aiTot：总数 aiBr：大单位换算比率 aiSr：中单位换算比率 asBUnit，asSUnit，asUnit：大中小单位

		String lsRtn = "";

		// A zero total short-circuits before any division, so zero ratios are allowed when aiTot
		// is 0.
		if (aiTot == 0) {
			// 零 返回 “|"
			lsRtn = "|";
		} else if (aiBr == 0 && aiSr == 0) {
			// 换算比率全为零 抛出异常
			throw new ArithmeticException("\u6574\u96f6\u6362\u7b97\u6bd4\u7387\u4e0d\u80fd\u4e3a0\u3002");
		} else {
			// aiBr is always the divisor below, so aiBr of zero with a nonzero aiSr still ends in
			// Java's integer division ArithmeticException.
			int liBQ = 0, liSQ = 0, liQ = 0;

			// 如无“中”单位，则认为“中”单位数视同为零
			if (aiSr > 0 && asSUnit.isEmpty())
				aiSr = 0;

			// 大单位数
			liBQ = aiTot / aiBr;
			// 中单位数
			if (aiSr > 0)
				liSQ = ValueHelper.differenceQuotient(liBQ, aiBr, aiTot, aiSr);
			// 小单位数
			liQ = aiTot - liBQ * aiBr - liSQ * aiSr;
			// 拼接显示
			if (liBQ != 0)
				lsRtn = liBQ + asBUnit + "|";
			else
				lsRtn = "|";
			// The middle part is written only when there is a count and a unit name for it;
			// otherwise the text goes straight to the small part.
			if (!(liSQ == 0 || asSUnit.isEmpty())) {
				lsRtn = lsRtn + liSQ + asSUnit + "|";
			}
			// A zero small part adds nothing, so an exact multiple of big units ends with the "|"
			// separator.
			if (liQ != 0) {
				lsRtn = ValueHelper.concatStringIntString(lsRtn, liQ, asUnit);
			}
		}

		return lsRtn;
	}

	public static void updateSfsc(UUID pmID, boolean sfsc)
	{
		// The flag is written as the string form from ConvertUtils, the same form the queries here
		// bind for SFZF and SFSC.
		DbUtils.executeStatement("update attachment set sfsc = ? where id = ?",
				new String[]{ConvertUtils.boolToString(sfsc), pmID.toString()});
	}

	public static Table getStockLines(UUID aCXRId) {

		return DbUtils.query(
				" SELECT CPDA.ID AS CPID," +
						"CPDA.CPMC, " +
						"CPDA.GGXH, " +
						"JLDW.JLDWMC AS ZJJLDWMC," +
						"LSJLDW.JLDWMC AS LSJLDWMC," +
						" CPDA.ZLHSBL," +
						" CKCB.DJ," +
						" CKCB.SL," +
						" CKCB.SCRQ," +
						" CKCB.DYYSCRQ," +
						" CKCB.Id AS CKCBID," +
						" CKCB.XSLX," +
						"CKCB.JE Amount, CPDA.zjhsbl, ifnull(h.jldwmc, '') zjldw, cxzbid ,CPDA.TM,CPDA.ZJTM,CPDA.ZDWTM,ppcpdy.ppid ppid," +
						"ckcb.xsdwlx,ckcb.dsl,ckcb.zsl,ckcb.xsl,ckcb.ddw,ckcb.zdw,ckcb.xdw,CKCB.BZ AS BZ,CKCB.JGJB JGJB,ckcb.cxzbid PromotionID,CKCB.YWYCBJ YWYCBJ, FHJHID" +
						" FROM XS_CKCB CKCB LEFT JOIN XS_CPDA CPDA ON CKCB.CPID = CPDA.ID" +
						" LEFT JOIN XS_JLDW JLDW ON CPDA.ZJJLDWID = JLDW.ID" +
						" LEFT JOIN XS_JLDW LSJLDW ON CPDA.LSJLDWID = LSJLDW.ID" +
						" LEFT JOIN XS_JLDW h ON H.ID = CPDA.zjldwid" +
						" INNER JOIN XS_CKZB CKZB ON CKZB.ID = CKCB.CKZBID" +
						" LEFT JOIN XT_MJCS MJ ON MJ.ID = CKCB.XSLX" +
						" left join xs_ppcpdy ppcpdy on ppcpdy.cpid = cpda.id and ppcpdy.SFZF = 0 " +
						" WHERE " +
						"CKZB.ID = ? ", new String[]{aCXRId.toString()}).getField(0);
	}

	public static Table searchProducts(String asProductNameKey, UUID aCustomerId) {
		StringBuilder lsSQL = new StringBuilder();
		String lsCustomer = aCustomerId.toString();
		//是否把历史销售产品排到最前显示
		if(AppConfig.isHistorySaleTopShow()){
			// Same query as the else branch; only the ORDER BY differs, putting products this
			// customer has bought (lsxs = 1) first.
			lsSQL.append("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, ")
					.append("A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,")
					.append("ifnull(kc.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sl XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,")
					.append("0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,")
					.append("'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,")
					.append("a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, ")
					.append("0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, ")
					.append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, ")
					.append("(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n ")
					.append("FROM [XS_CPDA] A ")
					.append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
					.append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
					.append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
					.append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ")
					.append(" INNER JOIN XS_PP  F ON F.ID = E.PPID ")
					.append("inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID  ")
					.append("left join xs_kc kc on a.id = kc.cpid ")
					.append("left join xs_ck ck on kc.ckid = ck.id and ck.sfzck = 1 ")
					.append("left join xs_cplb cplb on cplb.id = a.cplbid ")
					.append("left join xs_cplb dlb on cplb.flbid = dlb.id ")
					.append("WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  ")
					.append("OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) ")
					.append("AND A.SFZF = ? AND G.KHID = ? ")
					.append(" AND A.DKWLX <> 2202 ")
					.append("AND G.SL > 0 ")
					.append(" and (ck.sfzck = 1 or ck.sfzck is null) ");

			// lsxs is 1 when the product appears on a current or archived sales document for this
			// customer, else 0, so descending order lists those first.
			lsSQL.append(" order by lsxs desc, productName COLLATE LOCALIZED asc ");
			// Parameter order must follow the placeholders: the two customer ids in the lsxs
			// subqueries, then eight LIKE patterns, then the SFZF flag, then the customer for
			// G.KHID. The first pattern is compared with '%%', so an empty key matches every
			// product.
			return DbUtils.query(lsSQL.toString(), new String[]{
					lsCustomer,
					lsCustomer,
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ConvertUtils.boolToString(false),
					lsCustomer
			}
			).getField(0);
		}else{
			lsSQL.append("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, ")
					.append("A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,")
					.append("ifnull(kc.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sl XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld, F.ID BrandId, F.PPMC BrandName, '' PromotionID, 0 PromotionGroup, 0 IsModel,")
					.append("0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS, A.JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' BJLX,")
					.append("'' oldID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,'' rkckid,a.zdsj,a.zgsj,A.TM barcode, '' bz,0 OldQuantity,")
					.append("a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,cplb.flbid as flbid,'' zcpid ,'' dhcbid,'' hhbh, ")
					.append("0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, ")
					.append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.SPSX SPSX,A.YWYCBJ YWYCBJ, ")
					.append("(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 ")
					.append("else 0 end) end) as lsxs,'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, cplb.cplbmc as cplbmc, dlb.cplbmc as cpdlbmc\n ")
					.append("FROM [XS_CPDA] A ")
					.append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
					.append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
					.append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
					.append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ")
					.append(" INNER JOIN XS_PP  F ON F.ID = E.PPID ")
					.append("inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID  ")
					.append("left join xs_kc kc on a.id = kc.cpid ")
					.append("left join xs_ck ck on kc.ckid = ck.id and ck.sfzck = 1 ")
					.append("left join xs_cplb cplb on cplb.id = a.cplbid ")
					.append("left join xs_cplb dlb on cplb.flbid = dlb.id ")
					.append("WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  ")
					.append("OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ? OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) ")
					.append("AND A.SFZF = ? AND G.KHID = ? ")
					.append(" AND A.DKWLX <> 2202 ")
					.append("AND G.SL > 0 ")
					.append(" and (ck.sfzck = 1 or ck.sfzck is null) ");
			// Alphabetical only; lsxs is still selected but not used for ordering here.
			lsSQL.append(" order by  productName COLLATE LOCALIZED asc ");
			return DbUtils.query(lsSQL.toString(), new String[]{
					lsCustomer,
					lsCustomer,
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ValueHelper.concatThree("%", asProductNameKey, "%"),
					ConvertUtils.boolToString(false),
					lsCustomer
			}
			).getField(0);
		}

	}

	public static Table searchProductsByScope(String aProductTypeKey, UUID aProductTypeId, UUID aProductSubTypeId, UUID aAreaID) {
		String lsSelect =
				"SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId," +
						"A.SFXSNXGJG SFXSNXGJG, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate, " +
						"0 SaleType, 0 Quantity,'' XSQuantity, 0 Price,0 Amount, A.CPMC ProductNameOld,A.TM barcode, " +
						"F.ID BrandId, F.PPMC BrandName, '' PromotionID,'' GSID,a.zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl,a.zdsj,a.zgsj, " +
						"'' bz , '2000-01-01' producedate, 0 xtdj, 0 jgjb,A.cplbid,cplb.flbid flbid,A.zjm,A.zjtm,A.zdwtm, 0 xslx,0 DSL,0 ZSL,0 XSL,C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw,  D.jldwmc xdw , a.spsx spsx " +
						"FROM XS_CPDA A " +
						"INNER join xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) " +
						"INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID " +
						"INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID " +
						"LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid " +
						"INNER JOIN XS_PPCPDY E ON E.CPID = A.ID  " +
						"INNER JOIN XS_PP F ON F.ID = E.PPID " +
						"LEFT JOIN XS_CPLB CPLB ON A.CPLBID = CPLB.ID ";
		// An empty area id selects the branch without the area join; that branch is also the only
		// one that filters on aProductTypeKey.
		return (
				aAreaID.compareTo(GuidHelper.emptyGuid()) != 0 ? DbUtils.query(
						lsSelect +
								" inner join XS_CPBMQYDY M on M.CPID=A.ID " +
								" WHERE " +
								"A.SFZF = 0 " +
								" and M.QYID=? " +
								" AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"AND (CPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"  " +
								"AND E.SFZF = 0 " +
								" GROUP BY A.ID " +
								" ORDER BY " +
								"A.ZCPID, A.DKWLX, ProductNameOld,GGXH,productName COLLATE LOCALIZED asc ", new String[]{
								aAreaID.toString(),
								aProductSubTypeId.toString(),
								aProductSubTypeId.toString(),
								aProductTypeId.toString(),
								aProductTypeId.toString()
						}
				) : DbUtils.query(
						lsSelect +
								"  WHERE " +
								"A.SFZF = 0 " +
								"AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								"AND (CPLB.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
								" AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or" +
								" (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?))) " +
								" AND E.SFZF = 0 " +
								" GROUP BY A.ID " +
								" ORDER BY " +
								"CPLB.cplbmc COLLATE LOCALIZED asc ,A.ZCPID, A.DKWLX,  productName COLLATE LOCALIZED asc ", new String[]{
								aProductSubTypeId.toString(),
								aProductSubTypeId.toString(),
								aProductTypeId.toString(),
								aProductTypeId.toString(),
								ValueHelper.concatThree("%", aProductTypeKey, "%"),
								ValueHelper.concatThree("%", aProductTypeKey, "%")
						}
				)
		).getField(0);
	}

	/**
	 * aType 0 reads product data from XS_CPDA and any other value from XS_JPCPDA. The table name
	 * is built into the SQL text because a table cannot be a bound parameter.
	 */
	public static Table getStockCheckLines(UUID aKHPDZBId, int aType) {
		return DbUtils.query(
				"SELECT" +
						" A.CPID, A.SL, A.DJ, A.JE, A.SCRQ, A.ZTSL, A.CLMSL, B.CPMC, " +
						"B.ZLHSBL,B.ZJHSBL, B.GGXH, C.JLDWMC AS DDWMC, D.JLDWMC AS XDWMC,IFNULL(E.JLDWMC, '') ZJLDWMC " +
						"FROM XS_KHPDCB A " +
						"INNER JOIN " +
						(aType == 0 ? "XS_CPDA" : "XS_JPCPDA") +
						" B ON A.CPID = B.ID " +
						"INNER JOIN XS_JLDW C ON B.ZJJLDWID = C.ID " +
						"INNER JOIN XS_JLDW D ON B.LSJLDWID = D.ID " +
						"LEFT JOIN XS_JLDW E ON B.ZJLDWID = E.ID " +
						"WHERE A.ZBID = ? ", new String[]{
						aKHPDZBId.toString()
				}
		).getField(0);
	}

	// 用基础路径替换路径的首字符
	public static String prependPath(String asPath) {
		// The first character of asPath is dropped and replaced by the base path. Null or empty
		// input returns "" without touching the configuration.
		if (asPath != null && asPath.length() > 0) {
			StringBuilder lsb = new StringBuilder();
			lsb.append(AppConfig.getBasePath());
			lsb.append(asPath.substring(1));
			return lsb.toString();
		} else {
			return "";
		}
	}

	public static BigDecimal getAmount(UUID aCustomerId, UUID aProductId) {
		// Passing the empty id leaves the third lookup key unset, so the price depends only on
		// customer and product.
		return getLastSalePrice(aCustomerId, aProductId, GuidHelper.emptyGuid());
	}

	/**
	 * 得到子仓明细
	 */
	public static Table getStockLinesOfZone(UUID aCXRId) {
		// Lines are returned only while their header row has SFSC false.
		return DbUtils.query(" SELECT A.* FROM XS_CKCB A LEFT JOIN XS_CKZB B ON B.ID = A.CKZBID WHERE A.CKZBID = ? AND B.SFSC = ? ", new String[]{
				aCXRId.toString(),
				ConvertUtils.boolToString(false)
		}).getField(0);
	}

	/**
	 * 获取盘点盘货状态
	 * 0 已盘货
	 * 1 正在盘货
	 * -1 不在盘货
	 *
	 * @param aPDId 盘点ID
	 * @return 盘点状态
	 */
	public static int getCheckStatus(UUID aPDId) {

		// The order of checks matters: a row with a non-empty HCDID reports 0 even if its date
		// would also match the second check.
		int pcstatus = DbUtils.queryInt(" SELECT 1 FROM XS_KHPDZB  WHERE  HCDID <> '00000000-0000-0000-0000-000000000000' AND ID = ? ", new String[]{
				aPDId.toString()
		});

		if (pcstatus == 1) {
			return 0;
		}

		// A row dated before today counts as in progress; anything else, including an unknown id,
		// falls through to -1.
		pcstatus = DbUtils.queryInt(" SELECT 1 FROM XS_KHPDZB  WHERE ID = ? AND RQ < ?", new String[]{
				aPDId.toString(),
				DateUtils.getTodayString()
		});

		if (pcstatus == 1) {
			return 1;
		}

		return -1;
	}

	public static int getSubCustomerStock(UUID aCustomerId, UUID aProductId) {
		// Sums stock of every product whose zcpid is aProductId, that is the products linked under
		// it, for one customer.
		return DbUtils.queryInt("select sum(sl) " +
						"from xs_khdhkc a " +
						"inner join xs_cpda b on a.cpid = b.id " +
						"inner join xs_ppcpdy c on c.cpid = b.id and c.SFZF = 0 " +
						"where b.zcpid = ? and a.khid = ?",
				new String[]{
						aProductId.toString(),
						aCustomerId.toString()
				});
	}

	/**
	 * 根据上游客户代码（SPKH）查到客户ID，再取该客户的信息
	 */
	public static Table getCustomersBySpkh(String aSPKH) {

		StringBuilder lsSQL = new StringBuilder();
		List<String> names = new ArrayList<>();

		// The id is limited to customers inside the current scope subquery before the detail is
		// loaded.
		lsSQL.append("SELECT KHDA.id FROM [XS_KHDA] KHDA  WHERE KHDA.SPKH = ? \n")
				.append(" and khda.id in ")
				.append(getCustomerScopeSql());

		names.add(aSPKH);

		UUID khid = DbUtils.queryUuid(lsSQL.toString(), names.toArray(new String[names.size()]));
		return loadCustomerDetail(khid);
	}

	public static Table findCustomers(String asName, UUID aId) {
		return searchCustomers(asName, false, aId);
	}

	public static String formatOrDash(int value) {
		// Zero is shown as "--" instead of "0"; any other value, negative included, is printed as
		// is.
		if (value == 0) {
			// 零 返回 “--"
			return "--";
		}
		return String.valueOf(value);
	}

	public static Table getStockLinesOrdered(UUID aCXRId) {
		return DbUtils.query(
				" SELECT a.*,b.hcdid FROM XS_CKCB a left join xs_ckzb b on a.ckzbid = b.id WHERE a.CKZBID = ? ORDER BY a.rowid asc",
				new String[]{aCXRId.toString()}
		).getField(0);
	}

	/**
	 * Maps types 1 to 5 onto query codes; any other value falls back to 1.
	 */
	public static int getCodeForType(int aiType) {

		int liQueryType = 1;

		switch (aiType) {
			case 1:
				liQueryType = 1401;
				break;
			case 2:
				liQueryType = 1407;
				break;
			case 3:
				liQueryType = 1406;
				break;
			case 4:
				liQueryType = 1405;
				break;
			case 5:
				liQueryType = 1403;
				break;
		}

		return liQueryType;
	}

	/**
	 * 获取产品的仓库库存
	 *
	 * @param id       产品id
	 * @param storeid  仓库id
	 * @return 仓库库存
	 */
	public static int getStockOnHand(UUID id, UUID storeid) {

		// Available stock is ZRKC + RKSL - CKSL + TZSL - ycksl for one product in one warehouse.
		// Example: 100 + 20 - 30 + 5 - 10 gives 85.
		return DbUtils.queryInt(
				" SELECT DISTINCT SUM(ZRKC+RKSL-CKSL+TZSL-ycksl) KYKC FROM  XS_KC A WHERE CPID = ? AND CKID = ? GROUP BY CPID",
				new String[]{
						id.toString(),
						storeid.toString(),
				}
		);
	}

	/**
	 * 获取产品
	 *
	 * @param asKey 查找产品的关键字
	 * @return 返回查找到的 Table
	 */
	public static Table findProducts(String asKey) {

		// An empty id, zero amounts and -1 give an unfiltered lookup by key only.
		return queryProductsWithDiscount(asKey, GuidHelper.emptyGuid(), 0.0, 0.0, 0.0, 0.0, -1);
	}
}
