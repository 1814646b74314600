package app.sales.query;

import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

// Static sales query builders: stock reports, sign-in records, receipts, order fees,
// customer plans and product sales.
public class SalesQueries {
    public static Table queryStockReport(String productIds, boolean filterByProducts, boolean includeZero) {
        ArrayList<String> params = new ArrayList<String>();
        // Today's date is the first parameter and binds to A.RQ, so product ids must be appended
        // after it, in the order of their placeholders.
        params.add(DateUtils.todayString());

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT 0 rowId, A.CPID ,SUM(A.zrkc + A.RKSL - A.CKSL + A.TZSL) jrkc, SUM(A.zrkc + A.RKSL - A.CKSL +A.TZSL - A.YCKSL) KYKC, ");
        sql.append("B.CPMC,B.GGXH,C.CKMC,D.JLDWMC ZJJLDWMC,E.JLDWMC LSJLDWMC,B.ZLHSBL,'' XSKYKC,");
        sql.append("'' XSYCKSL,F.JLDWMC zjldw,B.zjhsbl, 0 TYPE , DY.ppid , SUM(A.YCKSL) AS YCKSL , '' xsdj , '' jgjb , '' XSKYKCJE ,  '' XSYCKSLJE, '' XSJRKC \n");
        sql.append("FROM XS_KC A inner join xs_cpda B ON B.ID = A.CPID ");
        sql.append("LEFT JOIN XS_CK C ON C.ID = A.CKID ");
        sql.append("LEFT JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
        sql.append("LEFT JOIN XS_JLDW E ON E.ID = B.LSJLDWID ");
        sql.append("LEFT JOIN XS_JLDW F ON F.ID = B.ZJLDWID ");
        sql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0 ");
        sql.append("WHERE A.RQ = ? ");
        sql.append("   AND C.SFZCK = '1' ");

        String sqlStr = sql.toString();
        if (filterByProducts && productIds != null && productIds.length() > 0) {
            StringBuilder placeholders = new StringBuilder();
            for (String id : productIds.split(",")) {
                String value = id.trim();
                // Ids may arrive quoted or bare, so "'a', 'b'" and "a,b" bind the same values. A
                // lone "'" is shorter than 2 and is kept as is.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                if (placeholders.length() > 0) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                params.add(value);
            }
            // One "?" is added per id, so the placeholder count always equals the number of ids
            // pushed onto params.
            sqlStr = String.format("%1$s and B.zcpid in (%2$s) ", sqlStr, placeholders.toString());
        }
        if (!includeZero) {
            // This filter is appended before GROUP BY, so it restricts rows rather than groups.
            sqlStr += " and kykc <> 0 ";
        }

        sqlStr += " GROUP BY B.CPMC,B.GGXH,C.CKMC,D.JLDWMC,E.JLDWMC,F.JLDWMC,B.ZLHSBL,B.ZJHSBL order by C.CKMC COLLATE LOCALIZED asc ";

        // Parameter order follows placeholder order: the date first, then the product ids.
        Table dt = DbUtils.queryHelper(sqlStr, params.toArray(new String[]{})).getField(0);
        return dt;
    }

    public static Table querySignInOutRecords(Date targetDate, int locationType) {
        String sql = "";
        String startTime = DateUtils.toDateTimeString(targetDate);
        // The window is the day from targetDate to targetDate plus one, with both ends excluded by
        // the strict comparisons below.
        String endTime = DateUtils.toDateTimeString(DateUtils.addDays(targetDate, 1));

        if (locationType == 0) {
            // cari waktu dan lokasi-lokasi signint in nya
            sql += " select * from (select ID ,0 LX,'签到' LXMC,'0' KHID,'签到' KHMC,QDSJ SJ,QDSJ DDSJ,QDSJ LDSJ, ADDR,AliLat,AliLng, 0 SFTD,'' tdyyid from XS_YWYKQZB ";

            // cari waktu lokasi-lokasi signint out nya
            sql += "  union all ";
            sql += "  select ID ID,1 LX,'签退' LXMC,'1' KHID,'签退' KHMC,QTSJ SJ,QTSJ DDSJ,QTSJ LDSJ,QTAddr ADDR,QTLatitude AliLat,QTLongitude AliLng,0 SFTD,'' tdyyid from XS_YWYKQZB ";

            // cari lokasi-lokasi kunjungan beserta registered coordinatenya
            sql += "  union all ";
            sql += "  select A.ID ID,2 LX,'客户' LXMC,A.KHID KHID,B.KHMC KHMC,A.DDSJ SJ,A.DDSJ DDSJ,A.LDSJ LDSJ,B.XXDZ ADDR,B.AliLat AliLat,B.AliLng AliLng, A.SFTD SFTD, A.tdyyid tdyyid ";
            sql += "  from XS_YWYKQCB A inner join XS_KHDA B on A.KHID = B.ID)";
            // SJ is the shared time column across all three unions, so a single range applies to
            // sign-in, sign-out and visit rows alike.
            sql += " where SJ >? and SJ < ? ";
            sql += "  order by SJ ";
        } else {
            // This branch returns fewer columns than the first one, because SFTD and tdyyid are
            // absent. It also keeps only rows with positive coordinates.
            sql += " select * from (select ID ID,0 LX,'签到' LXMC,'0' KHID,'签到' KHMC,QDSJ SJ,QDSJ DDSJ,QDSJ LDSJ,ADDR ADDR,AliLat AliLat,AliLng AliLng from XS_YWYKQZB ";

            // cari lokasi-lokasi signin out nya
            sql += "  union all ";
            sql += "  select ID ID,1 LX,'签退' LXMC,'1' KHID,'签退' KHMC,QTSJ SJ,QTSJ DDSJ,QTSJ LDSJ,QTAddr ADDR,QTLatitude AliLat,QTLongitude AliLng from XS_YWYKQZB ";

            // cari lokasi kunjungan-lokasi kunjungan
            sql += " union all";
            sql += "  select A.ID ID,2 LX,'客户' LXMC,A.KHID KHID,B.KHMC KHMC,A.DDSJ SJ,A.DDSJ DDSJ,A.LDSJ LDSJ,B.XXDZ ADDR,B.AliLat AliLat,B.AliLng AliLng";
            sql += "  from XS_YWYKQCB A inner join XS_KHDA B on A.KHID = B.ID)";
            sql += " where SJ > ? and SJ < ? and AliLat>0 and AliLng>0";
            sql += " order by SJ ";
        }
        String[] args = new String[]{startTime, endTime};
        Table dt = DbUtils.queryHelper(sql, args).getField(0);

        return dt;
    }

    public static Table queryStockCheckList(Date startDate, Date endDate, UUID warehouseId) {
        String sql = "SELECT ID, RQ, PDR FROM XS_PDZB WHERE CKID = ? AND RQ >= ? AND RQ < ? ";

        // RQ runs from startDate included up to endDate excluded. warehouseId must not be null.
        Table dt = DbUtils.queryHelper(sql, new String[]{warehouseId.toString(), DateUtils.toDateTimeString(startDate), DateUtils.toDateTimeString(endDate)}).getField(0);
        return dt;
    }

    public static Table queryReceiptOrders(Date startDate, Date endDate, UUID customerId, String searchValue) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT A.ID,A.KHID,A.YWYID,B.KHMC,B.DH,A.ZJE HJJE,A.HCBZ,A.RQ, B.BMQYID, A.BZ, 0 type, 0 rowId,");
        sql.append("A.HCDID HCDID, SUM(C.SJK) SJK, SUM(C.YSK) YSK, SUM(C.SYKHYE) KHYE, SUM(C.ML) ML, SUM(C.SWIPEAMOUNT) SKJE ");
        sql.append("FROM XS_HHDD A INNER JOIN XS_KHDA B ON A.KHID = B.ID ");
        sql.append("LEFT JOIN XS_CKCWB C ON C.CKZBID = A.ID ");
        // Each "?" is bound positionally. The customer id fills the first two, then the empty
        // GUID, then the search pattern five times. If customerId equals the empty GUID, the
        // customer condition holds for every row.
        sql.append("WHERE (B.ID = ? or ? = ?) AND ('%%' = ? OR B.KHMC LIKE ? OR B.KHBH LIKE ? OR B.ZJM LIKE ? OR B.LXR LIKE ?) AND C.YSKCBID = '00000000-0000-0000-0000-000000000000' ");
        if (startDate != null && endDate != null) {
            sql.append("AND A.RQ >= ? ");
            sql.append(" AND A.RQ < ? ");
        }
        sql.append("GROUP BY A.ID order by a.rq desc");

        // An empty searchValue gives "%%", which matches the '%%' = ? test, so the name filter is
        // skipped. A null value becomes "%null%".
        String customerCode = "%" + searchValue + "%";

        String[] params;
        // The date pair is appended only when both dates are set, which keeps the array length
        // equal to the placeholder count: 10 with dates, 8 without.
        if (startDate != null && endDate != null) {
            params = new String[]{customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString(), customerCode, customerCode, customerCode, customerCode, customerCode, DateUtils.toDateTimeString(startDate), DateUtils.toDateTimeString(endDate)};
        } else {
            params = new String[]{customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString(), customerCode, customerCode, customerCode, customerCode, customerCode};
        }
        Table dt = DbUtils.queryHelper(sql.toString(), params).getField(0);

        return dt;
    }

    /**
     * The date bounds are formatted as "yyyy-MM-dd HH:mm:ss", for example 2000-01-01 00:00:00, and
     * compared as text against RQ.
     */
    public static Table querySalesSummaryByCustomer(Date startDate, Date endDate, boolean includeReversed) {
        // Without includeReversed only orders that have no reversal document are counted.
        Table dt = DbUtils.queryHelper(ValueHelper.concatStrings(
                !includeReversed ? ValueHelper.concatStrings("select B.KHMC,sum(C.HJJE) hjje,sum(c.sykhye) sykhye,sum(c.sjk) sjk,sum(c.ysk) ysk, sum(c.ml) yhje,sum(c.swipeamount) skje, sum(c.swipeFee) skfy from XS_HHDD A inner join XS_KHDA B on A.KHID=B.ID inner join xs_ckcwb c on c.ckzbid = a.id where RQ >= ? and RQ < ? and yskcbid = '00000000-0000-0000-0000-000000000000' ",
                        "AND A.HCDID = '00000000-0000-0000-0000-000000000000' ") :
                        "select B.KHMC,sum(C.HJJE) hjje,sum(c.sykhye) sykhye,sum(c.sjk) sjk,sum(c.ysk) ysk, sum(c.ml) yhje,sum(c.swipeamount) skje, sum(c.swipeFee) skfy from XS_HHDD A inner join XS_KHDA B on A.KHID=B.ID inner join xs_ckcwb c on c.ckzbid = a.id where RQ >= ? and RQ < ? and yskcbid = '00000000-0000-0000-0000-000000000000' ",
                " group by a.id "
        ), new String[]{DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"), DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss")}).getField(0);
        return dt;
    }

    public static Table queryOrderFeeDetails(List<UUID> orderIds) {
        StringBuilder sb = new StringBuilder();
        for (UUID uuid : orderIds) {
            sb.append(String.format("'%1$s',", uuid.toString()));
        }
        // orderIds must not be empty: with no ids the builder is empty and deleteCharAt(-1) throws
        // StringIndexOutOfBoundsException. This removes only the trailing comma, so two ids give
        // "'a','b'".
        sb.deleteCharAt(sb.length() - 1);
        Table dt = DbUtils.query("SELECT A.ID,A.DDZBID,A.LX,A.MC,A.SFSR,A.JE,A.BZ,B.DDBH,'0' XJ,'0'SK,'' ckzbid FROM XS_DDFSCWB A INNER JOIN XS_DDZB B ON A.DDZBID = B.ID WHERE DDZBID IN ( " + sb.toString() + " ) AND A.SFZF = 0 ORDER BY B.DDBH ").getField(0);
        return dt;
    }

    public static Table queryCustomerPlanList(UUID workerGuid, Date start, Date end, String customerName, UUID customerId) {
        // Unlike the other queries, the upper date bound here is inclusive (<=).
        String sql = " select a.id,a.khid,b.khmc,a.bz,a.rq,0 type,0 rowid, a.hcdid hcdid from XS_KHPDZB a inner join XS_KHDA b on a.khid=b.id where a.ywyid=? and a.rq >= ? and a.rq <=? and b.khmc like ? and ( b.id = ? or ? =? ) order by a.rq desc, hcdid ";
        String khbh = "%" + customerName + "%";
        // Argument order matches the placeholders: worker, the two dates, the name pattern, then
        // the customer id twice and the empty GUID.
        String[] args = new String[]{workerGuid.toString(), DateUtils.toDateTimeString(start), DateUtils.toDateTimeString(end), khbh, customerId.toString(), customerId.toString(), GuidHelper.emptyGuid().toString()};
        Table dt = DbUtils.queryHelper(sql, args).getField(0);
        return dt;
    }

    public static Table queryRecentSalePrices(UUID cpId, UUID khId, int xsType) {
        // Current and history tables are unioned. History rows are dropped when their header ID is
        // still in XS_CKZB, so a document appears only once.
        String sql = ValueHelper.newBuilder("SELECT A.DJ,A.SL,B.RQ,jgjb FROM (SELECT DJ, SL, CKZBID, XSLX, JGJB, cxzbid,cpid FROM XS_CKCB UNION ALL SELECT DJ,SL,CKZBID,XSLX, JGJB,cxzbid,cpid FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB)) A INNER JOIN (SELECT ID, KHID,CKLXID, HCDID, RQ FROM XS_CKZB UNION ALL SELECT ID, KHID,CKLXID, HCDID, RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB)) B ON A.CKZBID = B.ID WHERE CXZBID = ? AND B.KHID = ? AND A.CPID = ? ")
                .append(xsType == 317 ? "" : "AND A.XSLX = 1201 ").append("AND B.CKLXID = ? AND B.HCDID = '00000000-0000-0000-0000-000000000000' AND A.JGJB <> 4 ")
                .append("ORDER BY B.RQ DESC ").toString();
        // This order must match the placeholders: CXZBID, then KHID, then CPID, then CKLXID.
        String[] args = new String[]{ConvertUtils.defaultId.toString(), khId.toString(), cpId.toString(), String.valueOf(xsType)};
        Table dt = DbUtils.queryHelper(sql, args).getField(0);

        return dt;
    }

    public static Table queryCustomerProductSales(UUID clientId, UUID warehouseId, int documentType, UUID categoryId, Date beginDate, Date endDate) {
        StringBuilder sql = new StringBuilder();
        // The first placeholder, XSQuantity, is filled with documentType, so the parameter list
        // starts with that value before the WHERE arguments.
        sql.append("SELECT DISTINCT 0 ROWID, A.CPID ProductId,C.CPMC ProductName,C.GGXH ProductModel,C.ZJJLDWID ProductBigUnitId,E.JLDWMC ProductBigUnitName,C.LSJLDWID ProductSmallUnitId,F.JLDWMC ProductSmallUnitName,  C.ZLHSBL ProductConvertRate, '2000-01-01' ProduceDate, 0 SaleType,0 Quantity,? XSQuantity,0 Price, C.BZQ ShelfLife,0 jgjb,0 Amount,C.CPMC ProductNameOld, 0 ConsignmentType,  DY.PPID BrandId,D.PPMC BrandName,C.TM barcode,'' PromotionID,0 PromotionGroup, 0 IsModel, 0 TeamNum, '' PromotionItemId, 0 PromotionType,C.SLJFXS SLJFXS,C.JEJFXS JEJFXS, 0 JF, 0 DSL, 0 XSL, 0 XTDJ, '' CKCKID, '' bjlx,0 XSLX,'' ddzbid,'' ddcbid,0 isNew,c.zjldwid,ifnull(h.jldwmc,'') zjldw,c.zjhsbl,c.zdsj,c.zgsj,'' bz ,c.clzdsj clzdsj,c.clzgsj clzgsj,c.cplbid as cplbid,g.flbid as flbid ,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,c.zjtm zjtm,c.zdwtm zdwtm,c.zcpid zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb, '' dhcbid , '' hhbh,  0 zsl,  E.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, F .jldwmc xdw, 0 xsdwlx, C.SFXSNXGJG SFXSNXGJG, C.SFTHNXGJG SFTHNXGJG , C.MRXSDW MRXSDW, C.MRDYDW MRDYDW, C.SPSX SPSX,C.YWYCBJ YWYCBJ, 1 lsxs, \n");
        sql.append("'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, g.cplbmc as cplbmc, c.dybzq dybzq, c.dkwlx\n");
        sql.append("  FROM ");
        // This is the same current plus history union as the recent-price query, so a row kept in
        // both tables is counted once.
        sql.append("(SELECT CPID, CKZBID FROM XS_CKCB UNION ALL SELECT CPID, CKZBID FROM XS_CKCBHIS WHERE CKZBID NOT IN (SELECT ID FROM XS_CKZB )) A ");
        sql.append(" INNER JOIN ");
        sql.append("(SELECT ID,KHID,CKLXID,RQ FROM XS_CKZB UNION ALL SELECT ID,KHID,CKLXID,RQ FROM XS_CKZBHIS WHERE ID NOT IN (SELECT ID FROM XS_CKZB )) B ON A.CKZBID = B.ID ");
        sql.append(" inner join xs_cpda C ON A.CPID = C.ID ");
        sql.append(" INNER JOIN XS_PPCPDY DY ON DY.CPID = C.ID AND DY.SFZF = 0 ");
        sql.append("  INNER JOIN XS_PP D ON D.ID = DY.PPID ");
        sql.append(" LEFT JOIN XS_JLDW E ON E.ID = C.ZJJLDWID");
        sql.append(" LEFT JOIN XS_JLDW F ON F.ID = C.LSJLDWID");
        sql.append(" LEFT JOIN ");
        sql.append(" XS_JLDW h ON H.ID = c.zjldwid");
        sql.append(" left join xs_cplb g on g.id = c.cplbid");
        sql.append(" left join xs_kc kc on a.cpid = kc.cpid\n");
        sql.append(" WHERE ");
        sql.append("B.KHID = ? AND B.CKLXID = ? AND B.RQ > ? AND B.RQ < ? ");
        sql.append("AND (C.CPLBID = ? OR ? = '00000000-0000-0000-0000-000000000000') \n");
        // A product is listed either when the given warehouse has positive available stock or when
        // SPSX is '1', whatever its stock.
        sql.append("and ((KC.CKID = ? AND (KC.ZRKC + KC.RKSL - KC.CKSL + KC.TZSL - KC.YCKSL) > 0 ) OR c.SPSX = '1') ");
        sql.append(" order by ");
        sql.append(" g.cplbmc COLLATE LOCALIZED asc , zcpid, dkwlx, productName COLLATE LOCALIZED asc ");

        Table resultTable = DbUtils.queryHelper(sql.toString(), new String[]{
                String.valueOf(documentType),//1. XS_QUANTITY
                clientId.toString(),//2. B.KHID
                String.valueOf(documentType),//3. B.CKLXID
                DateUtils.toDateTimeString(beginDate),//4. B.RQ > start date
                DateUtils.toDateTimeString(endDate),//5. B.RQ < end date
                categoryId.toString(),//6. C.CPLBID
                categoryId.toString(),//7. C.CPLBID
                warehouseId.toString()//8. KC.CKID
        }).getField(0);

        return resultTable;
    }

}
