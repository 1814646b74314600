package app.sales.query;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.UUID;

public class SalesQueries {
    /**
     * Returns at most 100 product rows for the customer, matched by keyword. hasInventory only
     * changes the second UNION ALL segment. Parameters are bound by position, so queryParams must
     * follow the "?" order of the full SQL text. Each segment has 12 placeholders, 24 in all. A
     * null customerId fails at toString before any query runs.
     */
    public static Table queryProducts(String keyword, UUID customerId, boolean hasInventory) {
        // Used twice: once for KC.CKID in the first segment's join, and once for the CKID of the
        // NOT IN subquery, which is the very last placeholder.
        UUID companyId = UserSession.companyId;

        // 参数顺序需与SQL中的占位符顺序一致
        ArrayList<String> queryParams = new ArrayList<>();
        
        // 第一段查询参数:
        // lsxs子查询: 2个参数 customerId
        queryParams.add(customerId.toString());
        // The same id fills both lsxs placeholders, for xs_ckzb and then xs_ckzbhis. lsxs is 1 if
        // either table has a row for this customer and product.
        queryParams.add(customerId.toString());
        
        // kc表连接: KC.CKID
        queryParams.add(companyId.toString());
        
        // WHERE条件: '%%' = ? 及7个LIKE，共8个keyword模糊查询参数
        queryParams.add(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(
                ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(ValueHelper.flushToListAndNew(
                ValueHelper.flushToListAndNew(new StringBuilder("%").append(keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword),
                        "%", queryParams, "%", keyword)
                .append("%")
                .toString());
        
        // G.KHID
        queryParams.add(customerId.toString());
        
        // 使用UNION ALL合并两段查询
        String sql;
        // Declared here and created empty in each branch, then used as the seed for the second
        // segment's LIKE parameters after the branches join.
        StringBuilder paramBuilder;
        // Both branches share the same first segment text. In the false branch, the second segment
        // joins xs_khdhkc on ZCP.ID instead of A.ID and also requires A.SPSX = 1.
        if(hasInventory){
            String sqlPart1 = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid," +
                    "'' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj zdsj,A.zgsj zgsj,'' rkckid, '' bz, 0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] zcp left join xs_cpda A on zcp.id = A.zcpid " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = zcp.ID left join xs_kc kc on kc.cpid = a.id AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 AND KC.CKID = ? " +
                    "left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? " +
                    "OR A.[CPMC] LIKE ? " +
                    "OR A.[ZJM] LIKE ?  " +
                    "OR A.[TM] LIKE ?  " +
                    "OR A.[ZJTM] LIKE ? " +
                    "OR A.[zdwtm] LIKE ?  " +
                    "OR A.[CPBH] LIKE ?  " +
                    "OR A.[GGXH] LIKE ?) " +
                    "AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 ";
            
            // UNION ALL 第二段：排除在该仓库有库存的商品
            String sqlPart2 = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj,A.zgsj,'' rkckid, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] ZCP left join xs_cpda A on zcp.id = a.zcpid LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = A.ID left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ?  OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 AND G.CPID NOT IN (SELECT CPID FROM XS_KC WHERE CKID = ? and (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0)";
            
            // UNION ALL keeps duplicates across the two segments; DISTINCT only applies within
            // each segment. The second segment takes only products with no positive stock at CKID,
            // using the same stock formula as the first segment's join.
            sql = sqlPart1 + sqlPart2;

            // 第二段的lsxs子查询参数及 '%%' = ? 参数
            queryParams.add(customerId.toString());
            // These next lines start the second segment's parameters. Its "?" order is lsxs twice,
            // then '%%' = ?, seven LIKEs, G.KHID, and finally CKID. Unlike the first segment,
            // there is no CKID before the WHERE.
            queryParams.add(customerId.toString());
            // This feeds '%%' = ?. An empty keyword gives "%%", so the OR group is true and no
            // keyword filter applies. With "ab" the value is "%ab%", which never equals '%%', so
            // the LIKEs decide. A null keyword becomes "%null%".
            queryParams.add("%" + keyword + "%");
            // Starts empty so the chain below builds the LIKE values for this segment only.
            paramBuilder = new StringBuilder();
        }else {
            String sqlPart1 = "SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid," +
                    "'' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj zdsj,A.zgsj zgsj,'' rkckid, '' bz, 0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid,'' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] zcp left join xs_cpda A on zcp.id = A.zcpid " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = zcp.ID left join xs_kc kc on kc.cpid = a.id AND (kc.ZRKC + kc.RKSL - kc.CKSL + kc.TZSL - KC.YCKSL) > 0 AND KC.CKID = ? " +
                    "left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? " +
                    "OR A.[CPMC] LIKE ? " +
                    "OR A.[ZJM] LIKE ?  " +
                    "OR A.[TM] LIKE ?  " +
                    "OR A.[ZJTM] LIKE ? " +
                    "OR A.[zdwtm] LIKE ?  " +
                    "OR A.[CPBH] LIKE ?  " +
                    "OR A.[GGXH] LIKE ?) " +
                    "AND A.SFZF = 0 AND G.KHID = ?  AND not (a.dkwlx = 2202 and a.sffkwglkc = '1') AND G.SL > 0 ";
            
            // UNION ALL 第二段：排除在该仓库有库存的商品，且只取 SPSX = 1 的商品
            String sqlPart2 = "UNION ALL SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, g.xslx SaleType,0 Quantity,G.SL XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.SLJFXS sljfxs, A.JEJFXS jejfxs,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' ckckid, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,A.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,A.zjhsbl zjhsbl,A.zdsj,A.zgsj,'' rkckid, '' bz,0 OldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'' oldid,a.cplbid as cplbid,b.flbid as flbid  ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW, A.SPSX SPSX,A.YWYCBJ YWYCBJ, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, A.dybzq dybzq FROM [XS_CPDA] ZCP LEFT JOIN XS_CPDA A ON ZCP.ID = A.ZCPID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP  F ON F.ID = E.PPID inner join xs_khdhkc G on G.PPID = E.PPID AND G.CPID = ZCP.ID left join xs_cplb b on b.id = a.cplbid WHERE ('%%' = ? OR A.[CPMC] LIKE ? OR A.[ZJM] LIKE ?  OR A.[TM] LIKE ?  OR A.[ZJTM] LIKE ?  OR A.[zdwtm] LIKE ?  OR A.[CPBH] LIKE ?  OR A.[GGXH] LIKE ?) AND A.SFZF = 0 AND G.KHID = ?  AND NOT (A.DKWLX = 2202 AND A.SFFKWGLKC = '1') AND G.SL > 0 AND A.SPSX = 1 AND G.CPID NOT IN (SELECT CPID FROM XS_KC WHERE CKID = ? and (ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0)";
            
            // Same UNION ALL layout as the other branch. The placeholder count and order are
            // identical, so the parameter code after the branches serves both.
            sql = sqlPart1 + sqlPart2;

            // 第二段的lsxs子查询参数及 '%%' = ? 参数
            queryParams.add(customerId.toString());
            // Second-segment lsxs placeholders, matching the order in the other branch.
            queryParams.add(customerId.toString());
            // Same '%%' = ? rule as above: an empty keyword turns off the name, code and barcode
            // filters in this segment.
            queryParams.add("%" + keyword + "%");
            // Empty seed for the seven LIKE parameters appended after the branches.
            paramBuilder = new StringBuilder();
        }

        // 第二段WHERE条件: 7个LIKE模糊查询参数
        queryParams.add(ValueHelper.flushAndReset(ValueHelper.flushAndReset(ValueHelper.flushAndReset(
                ValueHelper.flushAndReset(ValueHelper.flushAndReset(ValueHelper.flushAndReset(paramBuilder,
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams),
                        "%", keyword, "%", queryParams)
                .append("%")
                .append(keyword)
                .append("%")
                .toString());
        // G.KHID
        queryParams.add(customerId.toString());
        // NOT IN 子查询: CKID
        queryParams.add(companyId.toString());

        // 启用历史销售置顶时按 lsxs 优先排序
        StringBuilder finalSql;
        // ORDER BY and LIMIT follow the whole UNION ALL, so they sort and cut the combined rows,
        // not each segment. With history on, rows with lsxs = 1 come first, then names in
        // ascending order. The cap is 100 rows either way.
        if (AppConfig.isHistorySaleTopShow()) {
            // 启用历史销售置顶时，在整个UNION查询上添加排序
            finalSql = ValueHelper.newBuilder(sql)
                    .append(" order by lsxs desc, productName COLLATE LOCALIZED asc limit 0, 100");
        } else {
            // 未启用时，直接按商品名称排序
            finalSql = ValueHelper.newBuilder(sql)
                    .append(" order by productName COLLATE LOCALIZED asc limit 0, 100");
        }
        
        // Parameters are never spliced into this text; the keyword reaches the database only
        // through the bound values.
        String querySql = finalSql.toString();
        
        // Each bound value is passed as a string, including the UUIDs, so the columns compared
        // with them must accept the hyphenated text form.
        Table table = DbUtils.queryHelper(
                querySql
                , queryParams.toArray(new String[0])).getField(0);

        return table;
    }

}
