package app.sales.query;

import app.config.UserSession;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.UUID;

public class SalesQueries {
	public static String[] columnNames2;

	// Builds the promotion product query and its bound arguments. With a warehouse set, products in stock
	// there come first, followed by promoted products without stock in that warehouse today.
	public static Table queryPromotionProducts(String filterText, UUID categoryId, UUID warehouseId, UUID promotionId) {
		// Holds the bound arguments in the exact order their placeholders appear in the final SQL
		// text. Every branch must keep this count and order in step with its SQL, or values bind
		// to the wrong conditions.
		ArrayList list = new ArrayList<>();
		String sql;
		// Calls compareTo on warehouseId, so a null id throws here. Any other id picks the
		// warehouse branch, which binds two SELECTs joined by UNION ALL.
		if (warehouseId.compareTo(ConvertUtils.emptyUuid) != 0) {
			if (UserSession.hasCompanyInfo) {
				// These eight arguments belong to the first SELECT. They must follow its
				// placeholder order: name pattern, warehouse, promotion id twice, today twice,
				// category id twice. The nine added after the branch fill the second SELECT, so
				// the warehouse query takes 17 arguments in total.
				list.add("%" + filterText + "%");
				list.add(warehouseId.toString());
				list.add(promotionId.toString());
				// The promotion id is bound twice because its OR clause has two placeholders: one
				// compared with G.ID and one compared with the literal in the SQL. The second
				// comparison lets a single value switch off the promotion filter. The category id
				// below is bound twice in the same way.
				list.add(promotionId.toString());
				// Today is bound against both the end date (JSRQ >= today) and the start date
				// (KSRQ <= today). This keeps only promotions whose date range includes today.
				list.add(DateUtils.getTodayString());
				list.add(DateUtils.getTodayString());
				list.add(categoryId.toString());
				list.add(categoryId.toString());
				if (UserSession.isSalesmanMode) {
					// Only rows with a positive computed stock (ZRKC + RKSL - CKSL + TZSL - YCKSL)
					// in the given warehouse are kept here, and their production date comes from
					// the stock row. The select lists of both halves must match in column count
					// and order for UNION ALL.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, IFNULL(E.SCRQ,'2000-01-01') ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM BarCode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID,'' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,B.zjtm zjtm,B.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG , b.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID  AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, ''bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				} else {
					// This is the same as the salesman query, except that the second half also
					// requires B.SPSX = 1. Promoted products without stock are listed here only
					// when that flag is set.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, IFNULL(E.SCRQ,'2000-01-01') ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM BarCode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID,'' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,B.zjtm zjtm,B.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG , b.SFTHNXGJG SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID  AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,5 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, ''bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc,'') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx, b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG, B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID  LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = 1 AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND B.SPSX = 1 AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL - ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				}
			} else {
				// This argument list is identical to the company-info branch. The SQL in this
				// branch has the same placeholders in the same order, even though its first half
				// adds a GROUP BY.
				list.add("%" + filterText + "%");
				list.add(warehouseId.toString());
				list.add(promotionId.toString());
				list.add(promotionId.toString());
				list.add(DateUtils.getTodayString());
				list.add(DateUtils.getTodayString());
				list.add(categoryId.toString());
				list.add(categoryId.toString());
				if (UserSession.isSalesmanMode) {
					// Without company info, the first half groups its rows and uses a fixed
					// production date instead of the stock row's date. It also returns 0 rather
					// than 5 in jgjb.
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl ,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID  INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1'  AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')  GROUP BY A.CPID, A.DJ,B.CPMC, B.GGXH,B.ZJJLDWID, C.JLDWMC ,B.LSJLDWID, D.JLDWMC , B.ZLHSBL, B.BZQ,F.PPMC, B.TM, B.ZJTM,B.ZDWTM,B.SLJFXS, B.JEJFXS, A.PPID, A.CXZBID",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL -ycksl) > 0 ) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				} else {
					sql = ValueHelper.concatStrings(" SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl ,b.zdsj zdsj,b.zgsj zgsj,'' rkckid,'' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_KC E ON E.CPID = A.CPID AND (E.ZRKC + E.RKSL - E.CKSL + E.TZSL - E.YCKSL) > 0 INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID  INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1'  AND G.CXMC LIKE ? AND E.CKID = ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000')  GROUP BY A.CPID, A.DJ,B.CPMC, B.GGXH,B.ZJJLDWID, C.JLDWMC ,B.LSJLDWID, D.JLDWMC , B.ZLHSBL, B.BZQ,F.PPMC, B.TM, B.ZJTM,B.ZDWTM,B.SLJFXS, B.JEJFXS, A.PPID, A.CXZBID",
							" UNION ALL  SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,0 ConsignmentType,PPCPDY.PPID BrandId,  F.PPMC BrandName,B.TM barcode, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS sljfxs, B.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,'' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,b.zdsj zdsj,b.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' oldid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID =A.CPID LEFT JOIN XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (G.JSRQ >= ? AND G.KSRQ <= ?) AND B.SPSX = 1 AND A.CPID NOT IN ( SELECT CPID FROM XS_KC WHERE CKID = ? AND RQ = ? AND (ZRKC + RKSL - CKSL + TZSL -ycksl) > 0 )  AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ");
				}
			}
			// These nine arguments belong to the second SELECT. They must follow its placeholder
			// order: name pattern, promotion id twice, today twice, warehouse, today, category id
			// twice.
			list.add("%" + filterText + "%");
			list.add(promotionId.toString());
			list.add(promotionId.toString());
			list.add(DateUtils.getTodayString());
			list.add(DateUtils.getTodayString());
			// This is the CKID placeholder of the NOT IN subquery. It is used with the RQ date
			// below to leave out products that already have stock in this warehouse today.
			list.add(warehouseId.toString()); // CKID
			list.add(DateUtils.getTodayString()); // RQ
			list.add(categoryId.toString());
			list.add(categoryId.toString());
		} else {
			// With no warehouse there is no stock join and no date condition. Only five arguments
			// are bound: name pattern, promotion id twice, category id twice.
			list.add("%" + filterText + "%");
			list.add(promotionId.toString());
			list.add(promotionId.toString());
			list.add(categoryId.toString());
			list.add(categoryId.toString());

			// This single SELECT lists its columns in a different order from the warehouse
			// queries. Callers should read columns by alias rather than by position.
			sql = " SELECT distinct 0 RowId, A.CPID ProductId, B.CPMC ProductName, B.GGXH ProductModel,B.ZJJLDWID ProductBigUnitId, C.JLDWMC ProductBigUnitName,B.LSJLDWID ProductSmallUnitId, D.JLDWMC ProductSmallUnitName,   B.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate,1201 SaleType, 0 Quantity,'' XSQuantity, A.DJ Price,B.BZQ ShelfLife,0 jgjb, 0.00 Amount,B.CPMC ProductNameOld,PPCPDY.PPID BrandId,  F.PPMC BrandName, A.CXZBID PromotionID,0 PromotionGroup,0 ISMODEL,0 TEAMNUM,a.id PromotionItemId,G.LX PromotionType,B.SLJFXS SLJFXS, B.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL ,A.DJ XTDJ,''bjlx,'' oldID,b.zjldwid zjldwid,ifnull(I.jldwmc, '') zjldw,b.zjhsbl zjhsbl,'' rkckid,b.zdsj zdsj,b.zgsj zgsj,B.TM barcode, '' bz,0 OldQuantity,b.clzdsj clzdsj,b.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq ,b.cplbid as cplbid,k.id flbid,b.zjtm zjtm,b.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(I.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,b.SFXSNXGJG SFXSNXGJG, b.SFTHNXGJG  SFTHNXGJG , B.MRXSDW MRXSDW, B.MRDYDW MRDYDW,B.SPSX SPSX,B.YWYCBJ YWYCBJ, j.cplbmc as cplbmc, B.dybzq dybzq  FROM XS_CXCB A INNER JOIN XS_CPDA B ON B.ID = A.CPID LEFT JOIN  XS_JLDW C ON C.ID = B.ZJJLDWID LEFT JOIN  XS_JLDW D ON D.ID = B.LSJLDWID LEFT JOIN  XS_JLDW I ON I.ID = B.zjldwid INNER JOIN XS_PP F ON F.ID = PPCPDY.PPID INNER JOIN XS_PPCPDY PPCPDY ON PPCPDY.CPID = B.ID AND PPCPDY.SFZF = 0  INNER JOIN XS_CXZB G ON G.ID = A.CXZBID left join xs_cplb j on b.cplbid = j.id left join xs_cplb k on j.flbid = k.id WHERE A.SFZCP = '1' AND G.CXMC LIKE ? AND (G.ID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (j.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') ";
		}

		// The ORDER BY is appended after the whole UNION ALL, so it sorts the combined rows by
		// category name and then product name. It refers to the aliases cplbmc and productName,
		// which every SQL variant above must keep. COLLATE LOCALIZED is the Android SQLite
		// collation for locale-aware text order. Only the first table of the query result is
		// returned.
		return DbUtils.queryHelper(
				ValueHelper.concatStrings(sql, " order by cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc "), (String[]) list.toArray(new String[0])).getTable(0);
	}

}
