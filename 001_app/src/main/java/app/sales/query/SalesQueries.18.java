package app.sales.query;

import app.data.Table;
import app.util2.DbUtils;
import app.config.AppConfig;
import java.util.ArrayList;
import java.util.UUID;

// Builds and runs sales product queries.
public class SalesQueries {

    public static Table queryProducts(String keyword, UUID warehouseId, boolean historySale, UUID customerId) {
        StringBuilder wherePart = findProductIdsByCode(keyword);

        // No matching products
        if (wherePart.length() <= 0) {
            // An empty id list would produce "IN ()", so the database is never queried in that
            // case.
            return new Table();
        }

        // Build the main SQL query
        StringBuilder builder = new StringBuilder("SELECT DISTINCT 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel, A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName, A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName, A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity,")
                .append(" ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld, 0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID,")
                .append(" 0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF,")
                .append(" 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew,")
                .append(" a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid,")
                .append("A.ZJM ZJM,'' bz ,0 oldQuantity ,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,")
                .append("a.zdwtm zdwtm,a.cplbid cplbid,b.flbid flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,")
                .append("'' dhcbid,'' hhbh,  0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,")
                .append("A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG , A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,")
                .append("A.YWYCBJ YWYCBJ,A.SPSX SPSX, ")
                .append("   (case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else ")
                .append("(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) end) as lsxs,")
                .append(" '00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx,")
                .append(" A.dybzq dybzq \n")
                .append(" FROM [XS_CPDA] A ")
                .append("INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) ")
                .append("LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ")
                .append("LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ")
                .append("LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ")
                .append("LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ")
                .append("INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  ")
                .append("INNER JOIN XS_PP F ON F.ID = E.PPID ")
                .append("LEFT JOIN XS_KC G ON ")
                .append("G.CPID = cpda.ID AND G.CKID = ? ")
                .append("WHERE A.SFZF = 0 ");

        // Unless the flag is set, only products with stock in the warehouse are returned
        if (!historySale) {
            // G comes from a LEFT JOIN, so a product with no stock row yields NULL here, and NULL
            // > 0 is not true. Such products are left out along with those whose computed stock is
            // zero or negative.
            builder.append("AND (G.ZRKC + G.RKSL - G.CKSL + G.TZSL - G.YCKSL) > 0 ");
        }

        // Add product filter conditions
        builder.append("AND a.ID IN (").append(wherePart).append(")");
        // The same id list is inserted a second time, so products whose zcpid is in the list and
        // whose dkwlx is 2203 also match.
        builder.append(" or (a.zcpid in (").append(wherePart).append(") and a.dkwlx = 2203) ");

        // Prepare binding parameters for ? in SQL
        ArrayList<String> params = new ArrayList<>();
        // Parameters bind by position, so this order must follow the order of the ? marks in the
        // SQL text: both khid markers in the lsxs column come before G.CKID in the join.
        // Reordering the appends above means reordering these. A null customerId throws
        // NullPointerException here.
        params.add(customerId.toString());   // khid in xs_ckzb
        params.add(customerId.toString());   // khid in xs_ckzbhis
        // A null warehouseId throws NullPointerException here, even when historySale is true.
        params.add(warehouseId.toString());  // G.CKID

        // Determine whether to sort products by historical sales first
        boolean isHistorySaleTopShow = AppConfig.isHistorySaleTopShow();
        // lsxs is 1 when the customer appears on any sale containing the product in either xs_ckzb
        // or xs_ckzbhis, otherwise 0. Sorting it descending puts previously sold products first.
        String subFix = isHistorySaleTopShow
                ? " order by lsxs desc, productName COLLATE LOCALIZED asc"
                : " order by productName COLLATE LOCALIZED asc";

        // Final SQL = main query + sorting
        builder.append(subFix);

        // Execute query and return result
        return DbUtils.queryHelper(builder.toString(), params.toArray(new String[0])).getField(0);
    }
}
