package app.sales.query;

import app.config.AppConfig;
import app.data.PriceList;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {

    /**
     * Returns one row per outbound document, deposit, receipt or swipe payment, merged by UNION
     * ALL. The outer SELECT picks columns by name, so every branch must alias its columns to the
     * same seventeen names, and the branches must line up column by column.
     */
    public static PriceList queryOutbound(String tenantId, Date from, Date to, boolean includeRed, int type) {
        // All four LIKE parameters receive the same %tenantId% pattern. The ? = '%%' test matches
        // every row only when tenantId is empty.
        return DbUtils.queryHelper(
            "SELECT ID,RQ, HJJE, SJK, YSK, KHMC, KHLBMC, ML,KHBH,CKLXID,KHYE, KHID, HCDID, SKJE, SKFY,CKLXMC, ZJM  FROM ("
                // type 1 takes the amounts from the outbound header, otherwise from the outbound lines
                + (type == 1
                ? "SELECT DISTINCT A.ID ID, A.RQ RQ, A.HJJE HJJE, A.SJK SJK, A.YSK YSK, B.KHMC KHMC, D.KHLBMC KHLBMC, A.ML ML, B.KHBH KHBH, A.CKLXID CKLXID, A.KHYE KHYE, A.KHID KHID, A.HCDID HCDID, (CASE A.CKLXID WHEN '304' THEN -A.SKJE ELSE A.SKJE END) AS SKJE, A.SKFY SKFY, A.CKLXMC CKLXMC,B.ZJM ZJM  FROM XS_CKZB A INNER JOIN XS_CKCWB C ON C.CKZBID = A.ID "
                + "LEFT JOIN XS_KHDA B ON A.KHID = B.ID LEFT JOIN XS_KHLB D ON D.ID = B.KHLBID "
                + "WHERE (A.CKLXID = 303 OR A.CKLXID = 304 OR A.CKLXID = 312 OR A.CKLXID = 314 OR A.CKLXID = 315 OR A.CKLXID = 316 OR A.CKLXID = 309 or A.CKLXID = 317) "
                : "SELECT A.ID ID, A.RQ RQ, C.JE HJJE, A.SJK SJK, A.YSK YSK, B.KHMC KHMC, D.KHLBMC KHLBMC, A.ML ML, B.KHBH KHBH, A.CKLXID CKLXID, A.KHYE KHYE, A.KHID KHID, A.HCDID HCDID, A.SKJE SKJE, A.SKFY SKFY, A.CKLXMC CKLXMC,B.ZJM ZJM  FROM XS_CKZB A INNER JOIN XS_CKCB C ON C.CKZBID = A.ID "
                + "LEFT JOIN XS_KHDA B ON A.KHID = B.ID LEFT JOIN XS_KHLB D ON D.ID = B.KHLBID " +
                "WHERE (A.CKLXID = 303 OR A.CKLXID = 304 OR A.CKLXID = 312 OR A.CKLXID = 314 OR A.CKLXID = 315 OR A.CKLXID = 316 OR A.CKLXID = 309 or A.CKLXID = 317) ")
                +
                "UNION ALL SELECT A.ID ID, B.RQ RQ, A.HJJE HJJE, A.SJK SJK, 0 YSK,IFNULL(C.KHMC,'') KHMC, IFNULL(E.KHLBMC,'') KHLBMC, 0 ML,C.KHBH KHBH, D.LX CKLXID,0 KHYE, C.ID KHID, B.HCDID HCDID,(CASE B.CKLXID WHEN '304' THEN -A.SWIPEAMOUNT ELSE A.SWIPEAMOUNT END) AS SKJE, A.SWIPEFEE SKFY,D.MC CKLXMC,C.ZJM ZJM  FROM XS_CKCWB A INNER JOIN XS_CKZB B ON A.CKZBID = B.ID LEFT JOIN XS_KHDA C ON C.ID = B.KHID LEFT JOIN XS_KHLB E ON E.ID = C.KHLBID LEFT JOIN XT_MJCS D ON D.ID = A.MJID WHERE A.MJID IN ('2901','2902') "
                +
                " UNION ALL SELECT A.ID ID, A.RQ RQ, SUM(B.HJJE) HJJE, SUM(B.SJK) SJK, SUM(B.YSK) YSK, IFNULL(C.KHMC,'') || (CASE A.HCDID WHEN '00000000-0000-0000-0000-000000000000' THEN '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, B.ML ML, IFNULL(C.KHBH,'') KHBH,1906 CKLXID, SUM(B.SYKHYE) KHYE,A.KHID KHID, A.HCDID HCDID, SUM(B.SWIPEAMOUNT) SKJE, SUM(B.SWIPEFEE) SKFY, '订还货'CKLXMC, C.ZJM ZJM  FROM XS_HHDD A INNER JOIN XS_CKCWB B ON A.ID = B.CKZBID LEFT JOIN XS_KHDA C ON C.ID = A.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID WHERE B.YSKCBID = '00000000-0000-0000-0000-000000000000' GROUP BY A.ID "
                +
                "UNION ALL SELECT A.ID ID, B.RQ RQ, CASE A.KXLB WHEN 0 THEN -SUM(A.JE)ELSE SUM(A.JE+A.YHJE+A.SKJE+A.YiSK) END AS HJJE,CASE WHEN A.SFZWYSK = 1 THEN 0 WHEN A.KXLB = 0 THEN -SUM(A.JE) ELSE SUM(A.JE) END AS SJK, SUM(A.YiSK) YSK,IFNULL(C.KHMC,'') || (CASE WHEN A.HCDID = '00000000-0000-0000-0000-000000000000' then '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC,SUM(A.YHJE) ML, IFNULL(C.KHBH,'') KHBH, CASE A.KXLB  WHEN 1 THEN  1928 WHEN 2 THEN 1933 ELSE 1913 END AS CKLXID,0 KHYE,B.KHID KHID, A.hcdid HCDID, SUM(A.SKJE) SKJE,SUM(A.SKFY) SKFY, CASE A.KXLB  WHEN 1 THEN '收预收款' WHEN 2 THEN '收欠款' ELSE E.KMMC END || (CASE A.SFZWYSK WHEN 1 THEN '-转预收' ELSE '' END) AS CKLXMC,C.ZJM ZJM FROM CW_SFKCB A INNER JOIN CW_SFKZB B ON A.SFKZBID =  B.ID LEFT JOIN XS_KHDA C ON C.ID = B.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID LEFT JOIN CW_KM E ON A.KMID = E.ID GROUP BY B.ID,A.KXLB,A.HCDID,A.KMID "
                +
                " UNION ALL SELECT ID, RQ, SUM(JE) JE,SUM(SJK) SJK,SUM(YSK) YSK,KHMC,KHLBMC,sum(ML) ml,KHBH,CKLXID,KHYE,KHID,HCDID,SUM(SKJE) SKJE,SUM(SKFY)SKFY,CKLXMC,ZJM FROM( SELECT A.[ID] ID, A.[CZRQ] RQ, CASE WHEN LX = '1913' THEN -A.[JE] ELSE A.[JE] END AS JE, CASE WHEN B.[SFZWYSK] = 1 THEN 0 WHEN A.[LX] = '1913' THEN -A.[SJJE] ELSE A.[SJJE] END AS SJK, CASE WHEN A.[LX] = '1913' THEN -A.[YSK] ELSE A.[YSK] END AS YSK, IFNULL(C.KHMC,'') || (CASE WHEN A.HCDID = '00000000-0000-0000-0000-000000000000' then '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, CASE WHEN A.[LX] = '1913' THEN -A.[YHJE] ELSE A.[YHJE] END AS ML, IFNULL(C.KHBH,'') KHBH, A.[LX] CKLXID,0 KHYE,A.[WLDWID] KHID, A.[HCDID] HCDID, CASE WHEN A.[LX] = '1913' THEN -A.SKJE ELSE A.SKJE END AS SKJE,A.SKFY SKFY, CASE LX WHEN '1928' THEN '收预收款' WHEN '1933' THEN '收欠款' ELSE E.[KMMC] END || (CASE B.SFZWYSK WHEN 1 THEN '-转预收款' ELSE '' END) AS CKLXMC, C.ZJM ZJM, A.PRINTID PRINTID,A.LX LX,B.KMID,B.[SFZWYSK] FROM [CW_CQKDZB] A INNER JOIN [CW_CQKDCB] B ON A.[ID] = B.[ZBID] LEFT JOIN [XS_KHDA] C ON C.[ID] = A.[WLDWID] LEFT JOIN [XS_KHLB] D ON D.[ID] = C.[KHLBID] LEFT JOIN [CW_KM] E ON B.[KMID] = E.[ID] GROUP BY A.id ) a GROUP BY PRINTID,LX,KMID,sfzwysk, hcdid "
                +
                " UNION ALL SELECT A.ID ID, A.RQ RQ, A.YJJE HJJE, A.XJJE SJK, 0.00 YSK, IFNULL(C.KHMC,'') || (CASE B.HCDID WHEN '00000000-0000-0000-0000-000000000000' THEN '' ELSE '-红冲' END) AS KHMC, IFNULL(D.KHLBMC,'') KHLBMC, 0.00 ML, IFNULL(C.KHBH,'') KHBH,1000 CKLXID, 0.00 KHYE, A.KHID KHID, B.HCDID, A.SKJE SKJE, A.SKFY SKFY, '客户押金' CKLXMC, C.ZJM ZJM  FROM XY_CLXY_CW A INNER JOIN XY_CLXY B ON B.ID = A.XYID LEFT JOIN XS_KHDA C ON C.ID = A.KHID LEFT JOIN XS_KHLB D ON D.ID = C.KHLBID "
                +
                " ) WHERE (? = '%%' OR KHMC LIKE ? OR ZJM LIKE ? OR KHBH LIKE ? ) AND RQ >= ? AND RQ <= ? " +
                (includeRed ? "" : "and hcdid = '00000000-0000-0000-0000-000000000000' ") +
                "ORDER BY RQ, (case cklxid when 1928 then 0 when 1933 then 1 else 2 end) ",
            new String[]{
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                ValueHelper.concatThree("%", tenantId, "%"),
                DateUtils.format2(from, "yyyy-MM-dd HH:mm:ss"),
                DateUtils.format2(to, "yyyy-MM-dd HH:mm:ss")
            }
        ).getTable(0);
    }

    public static PriceList queryProductsWithDiscount(
        String keyword,
        UUID customerId,
        double earliestProfitRate,
        double maxProfitRate,
        double rejectProfitRate,
        double rejectApplyRate,
        int saleType
    ) {
        // Delegates with an empty GUID in the second position. Every other argument is passed
        // through unchanged.
        return queryCustomersNearby(
            keyword,
            GuidHelper.emptyGuid(),
            customerId,
            earliestProfitRate,
            maxProfitRate,
            rejectProfitRate,
            rejectApplyRate,
            saleType);
    }

    /**
     * Lists the products on this customer's archived order lines that still have a quantity left.
     * The first branch matches a product directly. The second branch reaches products through
     * their zcpid parent when the ordered item has dkwlx 2202. Rows with no brand are excluded by
     * f.id is not null.
     */
    public static PriceList queryProductsForCustomer(String tenantId, UUID customerId, UUID warehouseId) {
        // The returned ids are pasted straight into two IN (...) lists in each branch, so they
        // must already be a comma-separated list that is valid SQL.
        StringBuilder productIds = findProductIdsByCode(tenantId);
        // With no ids the IN lists would be empty, which is an SQL syntax error, so an empty table
        // is returned instead of running the query.
        if (productIds.length() <= 0) {
            return new PriceList();
        }

        // Price is the remaining amount divided by the remaining quantity. For example, syje 30
        // and sysl 4 gives 7.5 once the value is cast to float. Without the cast, integer division
        // would give 7. The sysl > 0 filter keeps the divisor from being zero.
        String sql =
            "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (cast(g.syje as float) / g.sysl) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 isnew,0 JF, 0 DSL, 0 XSL, (cast(g.syje as float) / g.sysl) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX, "
                + " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
                + "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n "
                + "from xs_hhddcbhis g Left JOIN XS_CPDA A on a.id = g.cpid  LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   left JOIN XS_PP  F ON F.ID = E.PPID  left JOIN xs_kc  I ON G.cpid = i.cpid and i.ckid = ?  left join xs_hhddhis j on j.id = g.hhzbid  WHERE g.sysl > 0  and (a.dkwlx = 2201 or a.dkwlx = 2203)"
                + "AND ((A.ID IN ("
                + productIds
                + ")) or (a.zcpid in ("
                + productIds
                + ") and a.dkwlx = 2203)) and j.khid = ?  and f.id is not null "
                +

                "union all "
                + "SELECT 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(i.scrq,'2000-01-01') ProduceDate, g.xslx SaleType, 0 Quantity,g.sysl XSQuantity, (g.syje / g.sysl*1.0) Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' ddcbid,'' ddzbid,'' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS SLJFXS, A.JEJFXS JEJFXS, 0 isnew,0 JF, 0 DSL, 0 XSL, (g.syje / g.sysl*1.0) XTDJ,'' CKCKID, '' BJLX,2 XSLX,'' oldID,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, '' bz,0 OldQuantity  ,a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh,  0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,K.YWYCBJ YWYCBJ,K.SPSX SPSX, "
                + " (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,\n"
                + " '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n "
                + "from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id Left JOIN XS_CPDA A on a.zcpid = k.id and a.dkwlx <> 2202  LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   left JOIN XS_PP  F ON F.ID = E.PPID  left JOIN xs_kc  I ON G.cpid = i.cpid and i.ckid = ?  left join xs_hhddhis j on j.id = g.hhzbid  WHERE g.sysl > 0 AND ((A.ID IN ("
                + productIds
                + ")) or (a.zcpid in ("
                + productIds
                + ") and a.dkwlx = 2203))and j.khid = ?  and f.id is not null and k.dkwlx = 2202 ";

        // The order of these values must match the ? placeholders in the SQL text: customer,
        // customer and warehouse, then customer for the first branch, and the same four again for
        // the union branch. Adding or moving a placeholder shifts every later binding.
        String[] parameters = new String[]{
            customerId.toString(),
            customerId.toString(),
            warehouseId.toString(),
            customerId.toString(),
            customerId.toString(),
            customerId.toString(),
            warehouseId.toString(),
            customerId.toString()
        };

        // Products already sold to this customer come first when the setting is on
        boolean sortByHistorySale = AppConfig.isHistorySaleTopShow();
        // The ORDER BY is added after the UNION ALL, so it sorts the merged rows of both branches.
        // The lsxs column is 1 when this customer appears on a current or archived outbound line
        // for the product, so sorting it descending puts those products first.
        sql = sql
            + (sortByHistorySale
            ? " order by lsxs desc, productName COLLATE LOCALIZED asc"
            : " order by productName COLLATE LOCALIZED asc");

        // Only the first result table is used.
        return DbUtils.queryHelper(sql, parameters).getTable(0);
    }

}
