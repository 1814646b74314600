package app.sales.query;

import app.config.AppConfig;
import app.config.PromotionItem;
import app.data.ColumnType;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.UUID;

public class SalesQueries {
    public static String[] columnNames2;
    public static int[] columnTypes;

    /**
     * 获取商品品类列表
     */
    public static Table loadCategories(UUID customerId, UUID warehouseId, int type, boolean hasFilter, boolean isGift, boolean isReturn) {
        String queryStr;
        ArrayList<String> params = new ArrayList<String>();

        // Type 2 lists only categories of products the customer holds in XS_KHDHKC with a positive
        // quantity, plus a return-goods row and a scan/query row.
        if (type == 2) {
            params.add(customerId.toString());
            StringBuilder returnQuery = new StringBuilder();
            returnQuery.append("SELECT FLB.ID ID, FLB.CPLBMC CPLBMC, 0 TIP, COUNT(DISTINCT B.ID) COUNT, 9 PX ");
            returnQuery.append("FROM XS_KHDHKC A ");
            returnQuery.append("LEFT JOIN XS_CPDA B ON A.CPID = B.ID ");
            returnQuery.append("LEFT JOIN XS_CPLB C ON B.CPLBID = C.ID ");
            returnQuery.append("LEFT JOIN XS_CPLB FLB ON C.FLBID = FLB.ID ");
            returnQuery.append("INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ");
            returnQuery.append(" WHERE A.SL > 0 AND not(B.DKWLX == '2202' and B.sffkwglkc = '1') AND A.KHID = ? ");
            returnQuery.append(" GROUP BY FLB.ID ");
            returnQuery.append(" UNION ALL ");
            if (isReturn) {
                returnQuery.append(" SELECT '").append(AppConfig.uuidPhi).append("' ID, '还货' CPLBMC, 0 TIP, (select count(cpid) ");
                returnQuery.append(" from (SELECT  A.ID cpid");
                returnQuery.append(" from xs_hhddcbhis g ");
                returnQuery.append(" Left JOIN XS_CPDA A on a.id = g.cpid ");
                returnQuery.append(" LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ");
                returnQuery.append(" LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ");
                returnQuery.append(" LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ");
                returnQuery.append(" LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ");
                returnQuery.append(" left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  ");
                returnQuery.append(" left JOIN XS_PP  F ON F.ID = E.PPID ");
                returnQuery.append(" left join xs_hhddhis j on j.id = g.hhzbid ");
                returnQuery.append(" left join xt_mjcs m on m.id = g.xslx ");
                returnQuery.append(" WHERE g.sysl > 0 ");
                returnQuery.append(" and j.khid = ? ");
                returnQuery.append(" and f.id is not null");
                returnQuery.append(" and not (a.dkwlx = 2201 and a.sffkwglkc = '1') ");
                returnQuery.append(" union all ");
                returnQuery.append(" SELECT A.ID cpid");
                returnQuery.append(" from xs_hhddcbhis g ");
                returnQuery.append(" left join xs_cpda k on g.cpid = k.id ");
                returnQuery.append(" Left JOIN XS_CPDA A on (a.zcpid = k.id and a.dkwlx <> 2202) ");
                returnQuery.append(" LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID ");
                returnQuery.append(" LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID ");
                returnQuery.append(" LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID ");
                returnQuery.append(" LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid ");
                returnQuery.append(" left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 ");
                returnQuery.append(" left JOIN XS_PP  F ON F.ID = E.PPID ");
                returnQuery.append(" left join xs_hhddhis j on j.id = g.hhzbid ");
                returnQuery.append(" left join xt_mjcs m on m.id = g.xslx ");
                returnQuery.append(" WHERE g.sysl > 0 ");
                returnQuery.append(" and j.khid = ?  ");
                returnQuery.append(" and f.id is not null");
                returnQuery.append(" and k.dkwlx = 2202" + " ) a ) COUNT, 0 PX ");
                // The return-goods count has two placeholders, one in each half of the inner
                // union, so this value and the one added after the if/else together cover both.
                params.add(customerId.toString());
            } else {
                returnQuery.append(" SELECT '").append(AppConfig.uuidPhi).append("' ID, '还货' CPLBMC, 0 TIP, (SELECT COUNT(DISTINCT A.CPID) FROM XS_KHDHKC A INNER JOIN XS_PPCPDY B ON A.CPID = B.CPID AND B.SFZF = 0 ");
                returnQuery.append(" WHERE A.KHID = ? AND A.SL > 0) COUNT, 0 PX ");
            }

            // This value binds the placeholder in whichever return-goods row was chosen above; the
            // first customer id, added at the start of this branch, binds the placeholder in the
            // main category query.
            params.add(customerId.toString());
            returnQuery.append("UNION ALL SELECT '").append(AppConfig.uuidEpsilon).append("' ID, '扫码/查询' CPLBMC, 0 TIP, 0 COUNT, 1 PX ");
            queryStr = returnQuery.toString();
        } else {
            String innerQuery = "SELECT FLB.ID ID, FLB.CPLBMC CPLBMC, COUNT(DISTINCT A.ID) COUNT, 0 TIP, 99 PX FROM XS_CPLB FLB INNER JOIN XS_CPLB CPLB ON FLB.ID = CPLB.FLBID INNER JOIN XS_CPDA A ON A.CPLBID = CPLB.ID INNER JOIN XS_PPCPDY B ON B.CPID = A.ID AND B.SFZF = 0 ";
            if (!hasFilter && type != 4) {
                // Stock on hand is computed as opening stock plus received minus shipped plus
                // adjustments minus pending shipments; a product also qualifies without stock when
                // SPSX is '1'.
                innerQuery += "LEFT JOIN XS_KC KC ON KC.CPID = A.ID WHERE (KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR A.SPSX = '1' ";
                params.add(warehouseId.toString());
            }

            innerQuery += "GROUP BY FLB.ID ";
            innerQuery += "UNION ALL SELECT '" + AppConfig.uuidXi + "' ID, '历史销售' CPLBMC, (SELECT COUNT(DISTINCT A.CPID) FROM " +
                    "(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A INNER JOIN " +
                    "(SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                    "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 " +
                    " WHERE B.KHID = ? AND B.RQ >= ? AND B.RQ < ? AND CKLXID = '303') COUNT, 0 TIP, 0 PX ";

            params.add(customerId.toString());
            // The history window covers the last 30 days through tomorrow, so with an exclusive
            // upper bound today's sales still count; for example, run on the 10th, dates from the
            // 10th of the previous month up to but not including the 11th qualify.
            params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)));
            params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)));
            innerQuery += "union all select '" + AppConfig.uuidEpsilon + "' id, '扫码/查询' cplbmc, 0 count, 0 tip, 2 px ";

            if (type != 0) {
                // columnNames2 and columnTypes are indexed by type, so both arrays must hold an
                // entry at every nonzero type passed in, or this line throws.
                innerQuery += "UNION ALL SELECT '" + AppConfig.uuidChi + "' ID, '" + columnNames2[type] + "' CPLBMC, (SELECT COUNT(DISTINCT A.CPID) FROM " +
                        "(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS) A INNER JOIN " +
                        "(SELECT ID, RQ, KHID, CKLXID FROM XS_CKZB UNION ALL SELECT ID,RQ,KHID, CKLXID FROM XS_CKZBHIS ) B ON A.CKZBID = B.ID " +
                        "INNER JOIN XS_PPCPDY C ON C.CPID = A.CPID AND C.SFZF = 0 " +
                        " WHERE B.KHID = ? AND B.RQ >= ? AND B.RQ < ? AND CKLXID = '" + columnTypes[type] + "') COUNT, 0 TIP, 1 PX ";
                // These three values bind the customer and date placeholders of the row appended
                // just above, in the same order as the history row.
                params.add(customerId.toString());
                params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -30)));
                params.add(DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)));
            } else {
                innerQuery += "UNION ALL SELECT '" + AppConfig.uuidKeyOne + "' ID, '新品/重点/费用" + "' CPLBMC," +
                        "(SELECT COUNT(1) FROM XS_CPDA A INNER JOIN XS_PPCPDY B ON A.ID = B.CPID AND B.SFZF = 0 " +
                        "WHERE (SFXP =1 OR SFZD = 1 OR SPSX = 1) AND DKWLX <> '2202') COUNT, 0 TIP, 3 PX ";

                // The special-price row is only added when the customer has at least one such
                // product; the promotion row below is added even when its count is zero.
                int customerProductCount = countCustomerProducts(customerId);
                if (customerProductCount > 0)
                    innerQuery += "union all select '" + AppConfig.uuidSigma + "' ID, '特价' cplbmc, " + customerProductCount + " count, 0 tip, 5 px ";

                if (!isGift) {
                    int promoCount = getCustomerPromotions(customerId).getRowCount();
                    innerQuery += "union all select '" + AppConfig.uuidAlpha + "' ID, '促销' cplbmc, " + promoCount + " count, 0 tip, 6 px ";
                }

                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                GuidHelper.emptyGuid();
                DateUtils.defaultDate();
                GuidHelper.emptyGuid();
                DateUtils.now();
                BigDecimal amount = BigDecimal.ZERO;
                innerQuery += "union all select '" + AppConfig.uuidTau + "' ID, '陈列协议' cplbmc, "
                        + DbUtils.queryScalar("select count(*) a from (\nselect distinct a.xyid, a.year, a.month from xy_fhjh a\nleft join xy_clxy b on a.xyid = b.id \nwhere b.sfzf = '0'\nand b.isExamine = '1'\nand b.xysfwc = '0'\nand a.sfzf = '0'\n and b.hcdid ='00000000-0000-0000-0000-000000000000'\nand ((a.lx = 3 and a.sysl > 0) or (a.lx = 1 and a.syje > 0)) \n and b.khid = ?\n) a\n",
                        new String[]{customerId.toString()})
                        + " count, 0 tip, 7 px ";
            }

            UUID spCzgsId2 = getCustomerBmqyId(customerId);
            // A customer whose BMQY id is the empty GUID gets no supermarket-code row.
            if (!spCzgsId2.equals(GuidHelper.emptyGuid())) {
                innerQuery += "union all SELECT '" + AppConfig.uuidKeyFive + "' ID, '商超编码' CPLBMC, (select count(distinct a.cpid) from xs_cpbmqydy a inner join xs_ppcpdy b on a.cpid = b.cpid AND B.SFZF = 0 where a.qyid = '" + spCzgsId2.toString() + "') count, 0 tip, 7 PX ";
            }

            queryStr = innerQuery;
        }

        // Rows are sorted first by the PX value each union part assigns, then by name, so fixed
        // entries such as scan/query and history appear before the real categories, which use 9 or
        // 99.
        queryStr += "ORDER BY PX, CPLBMC COLLATE LOCALIZED ASC ";
        String[] sqlParams = new String[params.size()];
        params.toArray(sqlParams);
        // The order of values in params must match the order of the ? placeholders as they appear
        // in queryStr; every branch above adds its values in the same order in which it appends
        // its SQL.
        ResultSet rs = DbUtils.queryHelper(queryStr, sqlParams);
        return rs.getTable(0);
    }

    /**
     * 获取商品价格列表
     */
    public static Table loadPriceTable(UUID customerId, UUID productId, UUID productUnitId, int orderType, PromotionItem promotionItem, int xsType) {
        Table productTable = getProductDetail(productId);
        Row productRow = productTable.getRow(0);
        // zlhsbl and zxhsbl are read from the first row of the product detail, so the product must
        // exist, or getRow(0) has no row to return.
        int zlhsbl = productRow.getInt(productRow.table.getFieldIndex("zlhsbl"));
        int zxhsbl = productRow.getInt(productRow.table.getFieldIndex("zjhsbl"));
        String zjjldw = productRow.getString(productRow.table.getFieldIndex("zjjldw"));
        String zjldw = productRow.getString(productRow.table.getFieldIndex("zjldw"));
        String lsjldw = productRow.getString(productRow.table.getFieldIndex("lsjldw"));

        Table priceTable = new Table();
        priceTable.addField("priceName", ColumnType.String);

        priceTable.addField("bigPrice", ColumnType.String);

        priceTable.addField("smallPrice", ColumnType.String);

        priceTable.addField("bigUnitName", ColumnType.String);

        priceTable.addField("middleUnitName", ColumnType.String);

        priceTable.addField("smallUnitName", ColumnType.String);

        priceTable.addField("price", ColumnType.String);

        priceTable.addField("jgjb", ColumnType.String);

        priceTable.addField("rq", ColumnType.String);

        priceTable.addField("sl", ColumnType.String).setValue("");

        priceTable.addField("ddwsl", ColumnType.String);

        priceTable.addField("zdwsl", ColumnType.String);

        priceTable.addField("xdwsl", ColumnType.String);

        priceTable.addField("isReadOnly", ColumnType.Boolean).setValue(false);

        BigDecimal price = getCustomerPrice(customerId, productId);
        Row row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "特价";
        row.values[row.table.getFieldIndex("jgjb")] = "4";
        row.values[row.table.getFieldIndex("rq")] = "";
        // A zero special price is turned into null so fillPriceFields receives no price rather
        // than a zero price; the other price rows below apply the same rule.
        if (price.doubleValue() == 0) price = null;
        fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        price = getUnitPrice(customerId, productId, productUnitId);
        row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "价格方案";
        row.values[row.table.getFieldIndex("jgjb")] = "2";
        row.values[row.table.getFieldIndex("rq")] = "";
        fillPriceFields(row, price.doubleValue() == 0 ? null : price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        if (promotionItem != null && promotionItem.unitPrice.compareTo(BigDecimal.ZERO) > 0) {
            price = promotionItem.unitPrice;
            // For saleType 0 the promotion price covers the whole promotion quantity and is
            // divided to get a unit price; BigDecimal.divide throws when the exact quotient has no
            // terminating decimal form, for example 10 divided by 3.
            if (promotionItem.saleType == 0) {
                price = price.divide(promotionItem.quantity);
            }
            row = priceTable.newRow();
            row.values[row.table.getFieldIndex("priceName")] = "促销价";
            row.values[row.table.getFieldIndex("jgjb")] = "5";
            row.values[row.table.getFieldIndex("rq")] = "";
            fillPriceFields(row, price.doubleValue() == 0 ? null : price, zlhsbl, zjjldw, zjldw, lsjldw);
            priceTable.addRow(row);
        }

        // 承包价
        if (xsType == 308 || xsType == 310) {
            price = DbUtils.queryDecimal("select YWYCBJ from XS_CPDA where ID=?", new String[]{productId.toString()});
            row = priceTable.newRow();
            row.values[row.table.getFieldIndex("priceName")] = "承包价";
            row.values[row.table.getFieldIndex("jgjb")] = "12";
            row.values[row.table.getFieldIndex("rq")] = "";
            if (price.doubleValue() == 0)
                fillPriceFields(row, null, zlhsbl, zjjldw, zjldw, lsjldw);
            else
                fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
            priceTable.addRow(row);
        }

        price = getProductPrice(productId);
        row = priceTable.newRow();
        row.values[row.table.getFieldIndex("priceName")] = "标准价";
        row.values[row.table.getFieldIndex("jgjb")] = "1";
        row.values[row.table.getFieldIndex("rq")] = "";
        fillPriceFields(row, price, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(row);

        // The last sale price fills the read-only suggested row, which stays blank unless that
        // price is positive.
        BigDecimal rowPrice = getLastSalePrice(customerId, productId, productUnitId);

        Row suggestedRow = priceTable.newRow();
        suggestedRow.values[suggestedRow.table.getFieldIndex("priceName")] = "建议零售价";
        suggestedRow.values[suggestedRow.table.getFieldIndex("rq")] = "";
        suggestedRow.setBoolean("isReadOnly", true);
        fillPriceFields(suggestedRow, rowPrice.compareTo(BigDecimal.ZERO) > 0 ? rowPrice : null, zlhsbl, zjjldw, zjldw, lsjldw);
        priceTable.addRow(suggestedRow);

        Table relatedTable;
        if (xsType == 308 || xsType == 310)
            relatedTable = queryRecentSalePrices(productId, customerId, xsType);
        else
            relatedTable = findBrandProducts(productId, customerId);

        // The recent-price rows go after the suggested row, labelled with the given prefix; the
        // trailing number is passed through as a parameter.
        fillPriceRows(relatedTable, suggestedRow, priceTable, zlhsbl, zxhsbl, zjjldw, zjldw, lsjldw, "最近", 3);


        // Order type 4 also lists recent return prices, read from sale history with type 304.
        if (orderType == 4) {
            relatedTable = queryRecentSalePrices(productId, customerId, 304);
            fillPriceRows(relatedTable, suggestedRow, priceTable, zlhsbl, zxhsbl, zjjldw, zjldw, lsjldw, "退货", 10);
        }

        return priceTable;
    }

    /**
     * 获取商品列表
     */
    public static Table loadProducts(UUID categoryId, int xsType, UUID warehouseId, boolean hasFilter) {
        ArrayList<String> params = new ArrayList<String>();

        ResultSet rs;
        // For xsType 2 the customer comes from AppConfig instead of a parameter, so it must be set
        // before this is called.
        if (xsType == 2) {
            StringBuilder queryStr = new StringBuilder();
            // The return-goods pseudo category lists products directly rather than subcategories,
            // and the product quantity is returned in the QTBM column.
            if (categoryId.equals(AppConfig.uuidPhi)) { // 还货
                queryStr.append("SELECT A.CPID ID,'").append(AppConfig.uuidPhi);
                queryStr.append("' FLBID,A.SL QTBM,B.CPMC CPLBMC, 1 PX, a.xslx saleType, 0 count,0 tip FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID WHERE B.DKWLX = 2202 AND A.KHID = ? and a.sl > 0 ");
                params.add(AppConfig.getCustomerId().toString());
            } else {
                queryStr.append("SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, 1 PX, COUNT(DISTINCT B.ID) COUNT,0 tip ");
                queryStr.append("FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID ");
                queryStr.append("INNER JOIN XS_KHDHKC C ON C.CPID = B.ID ");
                queryStr.append("INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ");
                queryStr.append("WHERE A.FLBID = ? AND C.KHID = ? and c.sl > 0 ");
                queryStr.append("GROUP BY A.ID ");

                params.add(categoryId.toString());
                params.add(AppConfig.getCustomerId().toString());
            }

            String[] sqlParams = new String[params.size()];
            params.toArray(sqlParams);

            rs = DbUtils.queryHelper(queryStr.toString(), sqlParams);
        } else {
            StringBuilder queryStr = new StringBuilder();
            // With no filter, or for type 4, every subcategory is listed regardless of stock;
            // otherwise only those holding a product in stock in the given warehouse, or with SPSX
            // set, are listed.
            if (!hasFilter || xsType == 4)
                queryStr.append("SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 where a.flbid = ? ");
            else {
                queryStr.append("SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0 ");
                queryStr.append("LEFT JOIN XS_KC D ON D.CPID = B.ID WHERE ((D.ckid = ? and (D.ZRKC + D.RKSL - D.CKSL + D.TZSL - D.YCKSL) > 0) OR B.SPSX = 1) and a.flbid = ? ");
                params.add(warehouseId.toString());
            }

            queryStr.append("group by a.id ORDER BY CPLBMC collate localized asc ");
            // categoryId is added last because its placeholder follows the warehouse placeholder
            // in the filtered query.
            params.add(categoryId.toString());
            String[] sqlParams = new String[params.size()];
            params.toArray(sqlParams);

            rs = DbUtils.queryHelper(queryStr.toString(), sqlParams);

        }
        Table table = rs.getTable(0);
        if (table != null) {
            table.getFieldIndex("count");

            // The counts of all rows are summed into a summary row labelled 全部 for the whole
            // category.
            int allCount = table.sumField("count", -1).intValue();
            fillCategorySummaryRow(table, categoryId, allCount, "全部");
        }
        return table;
    }


}
