package app.sales.query;

import app.config.AppConfig;
import app.config.BillType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 销售相关的 SQL 查询
 */
public class SalesQueries {

    /**
     * 在指定仓库中搜索产品
     *
     * @param searchText 搜索文本
     * @param warehouseId 仓库ID
     * @param showAll 是否显示全部 (true: 显示所有, false: 仅显示有库存)
     * @param customerId 客户ID
     * @return 可用产品列表
     */
    public static Table searchProductsInStock(String searchText, UUID warehouseId, boolean showAll, UUID customerId) {
        // Product ids are found first by code. If nothing matches, an empty Table is returned and
        // the database is never queried.
        StringBuilder productIds = findProductIdsByCode(searchText);
        if (productIds.length() <= 0) {
            return new Table();
        }

        ArrayList<String> params = new ArrayList<>();
        // The id list is pasted into the SQL as text, not bound with ?, so params holds only the
        // three ? values. The same list fills both "a.ID IN (" and "a.zcpid in (". Without
        // showAll, a row must also have positive computed stock or SPSX = 1.
        String sql = ValueHelper.wrapTwice(productIds, ValueHelper.concatStrings(
                !showAll
                        ? ValueHelper.concat(
                        "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,G.SCRQ ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew, a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, A.dybzq dybzq \n" +
                                " FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_KC G ON G.CPID = cpda.ID AND G.CKID = ? WHERE A.SFZF = 0 ",
                                " AND ((G.ZRKC + G.RKSL - G.CKSL + G.TZSL - G.YCKSL) > 0 OR A.SPSX = 1)")
                        : "SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,G.SCRQ ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID, 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew, a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, A.dybzq dybzq \n" +
                                " FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID LEFT JOIN XS_KC G ON G.CPID = cpda.ID AND G.CKID = ? WHERE A.SFZF = 0 ",
                        "AND a.ID IN ("),
                ") or (a.zcpid in (", ") and a.dkwlx = 2203) ");

        // 参数顺序：两个 khid = ? 为客户ID，G.CKID = ? 为仓库ID
        params.add(customerId.toString());
        // This is the second customer id, not a duplicate by mistake. Both khid = ? subqueries
        // come before G.CKID = ? in the SQL, so the order must stay customer, customer, warehouse.
        params.add(customerId.toString());
        // The warehouse id binds to G.CKID in the XS_KC join. Adding or moving any ? in the text
        // above means reordering these adds.
        params.add(warehouseId.toString());

        // When enabled, products flagged lsxs = 1 are listed first, meaning the customer has a
        // current or history outbound row for them. The name order is applied after that.
        boolean topShow = AppConfig.isHistorySaleTopShow();
        // ORDER BY has to come last, so it is appended only after the WHERE and IN parts are
        // complete.
        StringBuilder finalSql = ValueHelper.newBuilder(sql);
        if (topShow) {
            finalSql.append(" order by lsxs desc, productName COLLATE LOCALIZED asc");
        } else {
            finalSql.append(" order by productName COLLATE LOCALIZED asc");
        }

        // Only the first result table is used.
        return DbUtils.queryHelper(finalSql.toString(), params.toArray(new String[0])).getTable(0);
    }

    /**
     * 按关键字搜索产品
     */
    public static Table searchProductsByKeyword(String keyword, UUID parentCategoryId, UUID categoryId, UUID warehouseId) {
        ResultSet query;
        // Both branches bind the same seven parameters. They differ only in ProduceDate: this
        // branch reads kc.scrq from the warehouse stock join, with '2000-01-01' when there is no
        // stock row.
        if (UserSession.useStockProduceDate) {
            // The seven ? are bound in order: kc.ckid, A.CPLBID, the category-off check, two LIKE
            // patterns, b.flbid, and the parent-category-off check.
            ArrayList<String> params = new ArrayList<>();
            params.add(warehouseId.toString());
            // The category id is added twice, once for the match and once for the comparison with
            // the all-zero literal. A value equal to that literal turns the category filter off.
            params.add(categoryId.toString());
            params.add(categoryId.toString());
            // The helper call must leave exactly one LIKE pattern in params before this add runs,
            // so the two LIKE ? are both filled. The keyword is wrapped in % on both sides, so a
            // keyword of "ab" gives "%ab%" and matches anywhere in the concatenated fields. An
            // empty keyword gives "%%", which matches every row whose concatenation is not null.
            params.add(ValueHelper.addThenStartNext(new StringBuilder().append("%").append(keyword), "%", params, "%", keyword).append("%").toString());
            // The parent category is also added twice, for b.flbid and for the all-zero check.
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());

            query = DbUtils.queryHelper("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,ifnull(kc.scrq, '2000-01-01') ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld," +
                            "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj, A.[ZJM] ZJM, '' bz ,0 OldQuantity  ," +
                            "a.clzdsj clzdsj,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid , '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw,0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx FROM XS_CPDA A INNER JOIN xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? " +
                            "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid " +
                            "WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  and (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            "ORDER BY ZJM,ProductModel,productName COLLATE LOCALIZED asc",
                    params.toArray(new String[0]));
        } else {
            // This branch keeps the same parameter order as the one above, because the SQL text
            // has the same ? positions.
            ArrayList<String> params = new ArrayList<>();
            params.add(warehouseId.toString());
            params.add(categoryId.toString());
            params.add(categoryId.toString());
            params.add(ValueHelper.addThenStartNext(new StringBuilder().append("%").append(keyword), "%", params, "%", keyword).append("%").toString());
            params.add(parentCategoryId.toString());
            params.add(parentCategoryId.toString());

            // ProduceDate is the fixed '2000-01-01' here. The XS_KC join and its warehouse
            // parameter are still present, so the bind order stays the same.
            query = DbUtils.queryHelper("SELECT distinct 0 RowID,A.ID ProductId, A.CPMC ProductName, A.GGXH ProductModel, A.ZJJLDWID ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.LSJLDWID ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,'2000-01-01' ProduceDate, 0 SaleType, 0 Quantity,'' XSQuantity, 0 Price, A.BZQ ShelfLife, 0 jgjb, 0 Amount, A.CPMC ProductNameOld,"+
                            "0 ConsignmentType, F.ID BrandId, F.PPMC BrandName,A.TM barcode, '' PromotionID, 0 PromotionGroup, 0 IsModel,0 TeamNum, '' PromotionItemId, 0 PromotionType, A.[SLJFXS] SLJFXS, A.[JEJFXS] JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' CKCKID, '' BJLX,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,a.[zjldwid] zjldwid,ifnull(h.jldwmc,'') zjldw,a.[zjhsbl] zjhsbl,a.[zdsj] zdsj,a.[zgsj] zgsj, A.[ZJM] ZJM, '' bz ,0 OldQuantity  ,"+
                            "a.clzdsj clzdsj ,a.clzgsj clzgsj,a.cplbid as cplbid,b.flbid as flbid , '2000-01-01' hrscrq,'2000-01-01' dyyscrq, a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , '' dhcbid, '' hhbh, 0 zsl, C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG  SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,a.ywycbj ywycbj,A.SPSX spsx FROM XS_CPDA A INNER JOIN xs_cpda cpda on (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? "+
                            "INNER JOIN XS_JLDW C ON C.ID = A.ZJJLDWID INNER JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = A.zjldwid INNER JOIN XS_PPCPDY E ON E.CPID = A.ID AND E.SFZF = 0  INNER JOIN XS_PP F ON F.ID = E.PPID left join xs_cplb b on b.id = a.cplbid "+
                            "WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and a.sffkwglkc='1') AND (A.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') AND (((cpda.ZJM || cpda.CPBH || cpda.TM || cpda.CPMC || cpda.ZJTM || cpda.ZDWTM || cpda.GGXH) LIKE ?) or (a.sffkwglkc = '0' and ((a.ZJM || a.CPBH || a.TM || a.CPMC || a.ZJTM || a.ZDWTM || a.GGXH) LIKE ?)))  and (b.flbid = ? OR ? = '00000000-0000-0000-0000-000000000000') " +
                            "ORDER BY ZJM,ProductModel,productName COLLATE LOCALIZED asc",
                    params.toArray(new String[0]));
        }
        // Only the first result table is returned.
        return query.getTable(0);
    }

    /**
     * 获取单据附件
     */
    public static Table getAttachments(UUID billId, BillType billType) {
        // The bill type is bound as its numeric code in text form, and only rows with sfzf = '0'
        // are returned.
        return DbUtils.queryHelper(
                "SELECT ID , FileName , FileAddress , WebUrl , FileSize , OperatorDate , FileExtension , SFSC FROM Attachment where zbid = ? AND AttachmentTypeId = ? and sfzf = '0'",
                new String[]{billId.toString(), String.valueOf(billType.code)}).getTable(0);
    }

    /**
     * 根据客户和出库类型查找历史出库产品
     */
    public static Table findProductsByCustomer(UUID customerId, int outboundType, UUID categoryId) {
        // Parameters follow the ? positions in the text. The first ? is the XSQuantity column and
        // receives outboundType. After it come KHID, CKLXID and the category pair. The history
        // tables are unioned only for rows whose CKZBID or ID is absent from XS_CKZB, so a bill
        // found in both tables is not counted twice. The production date comes from the outbound
        // line when either session flag is set, and is '2000-01-01' otherwise.
        return DbUtils.queryHelper(ValueHelper.appendAndBuild(ValueHelper.newBuilder(
                        "SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,C.ZLHSBL ProductConvertRate,"),
                (UserSession.useStockProduceDate || UserSession.useProduceDate) ? " A.SCRQ " : " '2000-01-01' ",
                " ProduceDate,0 SaleType,0 Quantity,? XSQuantity,0 Price,C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld,  dy.PPID BrandId,D.PPMC BrandName,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL, 0 XTDJ,'' bjlx,'' oldid,c.zjldwid,"+
                        "ifnull(h.jldwmc, '') zjldw,c.zjhsbl,'' rkckid,c.zdsj,c.zgsj,C.TM barcode, '' bz,0 OldQuantity ,"+
                        "c.clzdsj clzdsj,c.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq, c.zjtm zjtm,c.zdwtm zdwtm,c.cplbid as cplbid,k.id as flbid, k.cplbmc as cpdlbmc , '' zcpid ,'' dhcbid,'' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F.jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG, C.MRXSDW MRXSDW, C.MRDYDW MRDYDW,C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc  "+
                        "FROM (SELECT CPID,SCRQ,CKZBID FROM XS_CKCB UNION ALL SELECT CPID,SCRQ,CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A  "+
                        "INNER JOIN (SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID   "+
                        "inner join xs_cpda C ON A.CPID = C.ID  "+
                        "inner join xs_ppcpdy dy on dy.cpid = c.id AND DY.SFZF = 0   "+
                        "INNER JOIN XS_PP D ON D.ID = dy.PPID  "+
                        "LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID "+
                        "LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID "+
                        "LEFT JOIN  XS_JLDW h ON H.ID = c.zjldwid "+
                        "left join xs_cplb g on g.id = c.cplbid "+
                        "left join xs_cplb k on g.flbid = k.id  "+
                        "WHERE B.KHID = ? AND B.CKLXID = ? AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000')  order by g.cplbmc COLLATE LOCALIZED asc , productName COLLATE LOCALIZED asc"
                ),
                new String[]{String.valueOf(outboundType), customerId.toString(), String.valueOf(outboundType), categoryId.toString(), categoryId.toString()}).getTable(0);
    }

}
