package app.sales.query;
import android.content.ContentValues;
import android.database.Cursor;
import app.data.Table;
import app.util2.CacheCleaner;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.config.AppConfig;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SalesQueries {

    public static Table getSaleProducts(String productKey, final UUID customerId) {
        StringBuilder productIds = SalesQueries.findProductIdsByCode(productKey);
        // An empty id list would leave "in ()" in both branches, so an empty Table is returned
        // without querying.
        if (productIds.length() <= 0) {
            return new Table();
        }

        // productIds is a quoted, comma-separated id list used in both IN clauses of each branch
        String sql =
            "SELECT 0 RowID," +
                    "A.ID ProductId, " +
                    "A.CPMC ProductName, " +
                    "A.GGXH ProductModel, " +
                    "A.ZJJLDWID ProductBigUnitId, " +
                    "C.JLDWMC AS ProductBigUnitName, " +
                    "A.LSJLDWID ProductSmallUnitId, " +
                    "D.JLDWMC AS ProductSmallUnitName, " +
                    "A.ZLHSBL ProductConvertRate," +
                    "'2000-01-01' ProduceDate, " +
                    "g.xslx SaleType, " +
                    "0 Quantity," +
                    "g.sysl XSQuantity, " +
                    "(g.syje / g.sysl) Price, " +
                    "A.BZQ ShelfLife, " +
                    "0 jgjb, " +
                    "0 Amount, " +
                    "A.CPMC ProductNameOld," +
                    "0 ConsignmentType, " +
                    "F.ID BrandId, " +
                    "F.PPMC BrandName," +
                    "A.TM barcode, " +
                    "'' ddcbid," +
                    "'' ddzbid ," +
                    "'' PromotionID, " +
                    "0 PromotionGroup, " +
                    "0 IsModel," +
                    "0 TeamNum, " +
                    "'' PromotionItemId, " +
                    "0 PromotionType, " +
                    "A.SLJFXS SLJFXS, " +
                    "A.JEJFXS JEJFXS, " +
                    "0 isnew," +
                    "0 JF, " +
                    "0 DSL, " +
                    "0 XSL, " +
                    "(g.syje / g.sysl) XTDJ," +
                    "'' CKCKID, " +
                    "'' BJLX," +
                    "2 XSLX," +
                    "'' oldID," +
                    "a.zjldwid zjldwid," +
                    "ifnull(h.jldwmc,'') zjldw," +
                    "a.zjhsbl zjhsbl," +
                    "a.zdsj zdsj," +
                    "a.zgsj zgsj," +
                    "'' rkckid, '' bz," +
                    "0 OldQuantity  ," +
                    "a.clzdsj clzdsj," +
                    "a.clzgsj clzgsj," +
                    "a.cplbid as cplbid ," +
                    "b.flbid as flbid ," +
                    "'2000-01-01' hrscrq," +
                    "'2000-01-01' dyyscrq," +
                    "a.zjtm zjtm," +
                    "a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, " +
                    " 0 zsl,  C.JLDWMC ddw, " +
                    "ifnull(H.jldwmc, '') zdw, " +
                    "D.jldwmc xdw, " +
                    "0 xsdwlx, " +
                    "A.SFXSNXGJG SFXSNXGJG, " +
                    "A.SFTHNXGJG SFTHNXGJG, " +
                    "A.MRXSDW MRXSDW, " +
                    "A.MRDYDW MRDYDW,A.YWYCBJ YWYCBJ,A.SPSX SPSX,  " +
                    "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) " +
                    "when 1 then 1 else (case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) " +
                    "when 1 then 1 else 0 end) end) as lsxs,\n " +
                    "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n " +
                    "from xs_hhddcbhis g " +
                    "Left JOIN XS_CPDA A on a.id = g.cpid  " +
                    "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  " +
                    "LEFT JOIN XS_CPLB dl ON b.flbid = dl.ID  " +
                    "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  " +
                    "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  " +
                    "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  " +
                    "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0  " +
                    "left JOIN XS_PP  F ON F.ID = E.PPID  " +
                    "left join xs_hhddhis j on j.id = g.hhzbid  " +
                    "WHERE g.sysl > 0  and (a.id in (" + productIds +
                ") or (a.zcpid in (" + productIds +
                    ") and a.dkwlx = 2203))" +
                    "and j.khid = ?  " +
                "and f.id is not null  " +
                "and (a.dkwlx = 2201 or a.dkwlx = 2203) " +
            "union all " + "SELECT 0 RowID," +
                "A.ID ProductId, " +
                "A.CPMC ProductName, " +
                "A.GGXH ProductModel, " +
                "A.ZJJLDWID ProductBigUnitId, " +
                "C.JLDWMC AS ProductBigUnitName, " +
                "A.LSJLDWID ProductSmallUnitId, " +
                "D.JLDWMC AS ProductSmallUnitName, " +
                "A.ZLHSBL ProductConvertRate," +
                "'2000-01-01' ProduceDate, " +
                "g.xslx SaleType, " +
                "0 Quantity," +
                "g.sysl XSQuantity, " +
                "(g.syje / g.sysl) Price, " +
                "A.BZQ ShelfLife, " +
                "0 jgjb, " +
                "0 Amount, " +
                "A.CPMC ProductNameOld," +
                "0 ConsignmentType, " +
                "F.ID BrandId, " +
                "F.PPMC BrandName," +
                "A.TM barcode, " +
                "'' ddcbid," +
                "'' ddzbid ," +
                "'' PromotionID, " +
                "0 PromotionGroup, " +
                "0 IsModel," +
                "0 TeamNum, " +
                "'' PromotionItemId, " +
                "0 PromotionType, " +
                "A.SLJFXS SLJFXS, " +
                "A.JEJFXS JEJFXS, " +
                "0 isnew," +
                "0 JF, " +
                "0 DSL, " +
                "0 XSL, " +
                "(g.syje / g.sysl) XTDJ," +
                "'' CKCKID, " +
                "'' BJLX," +
                "2 XSLX," +
                "'' oldID," +
                "a.zjldwid zjldwid," +
                "ifnull(h.jldwmc,'') zjldw," +
                "a.zjhsbl zjhsbl," +
                "a.zdsj zdsj," +
                "a.zgsj zgsj," +
                "'' rkckid, " +
                "'' bz," +
                "0 OldQuantity  ," +
                "a.clzdsj clzdsj," +
                "a.clzgsj clzgsj,a.cplbid as cplbid ,b.flbid as flbid ," +
                "'2000-01-01' hrscrq," +
                "'2000-01-01' dyyscrq," +
                "a.zjtm zjtm,a.zdwtm zdwtm,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb , g.id dhcbid ,g.bz djbz,j.hhbh hhbh, " +
                "0 zsl,  " +
                "C.JLDWMC ddw, " +
                "ifnull(H.jldwmc, '') zdw, " +
                "D.jldwmc xdw," +
                "0 xsdwlx," +
                "A.SFXSNXGJG SFXSNXGJG, " +
                "A.SFTHNXGJG SFTHNXGJG, " +
                "A.MRXSDW MRXSDW, " +
                "A.MRDYDW MRDYDW,K.YWYCBJ YWYCBJ,K.SPSX SPSX,  " +
                "(case (select 1 from xs_ckzb where id in (select ckzbid from xs_ckcb where cpid = a.id  ) and khid = ? limit 0,1) " +
                "when 1 then 1 " +
                "else " +
                "(case (select 1 from xs_ckzbhis where id in (select ckzbid from xs_ckcbhis where cpid = a.id  ) and khid = ? limit 0,1) when 1 then 1 else 0 end) " +
                "end) as lsxs,\n " +
                "'00000000-0000-0000-0000-000000000000' fhjhid, 0 fhlx, b.cplbmc as cplbmc, dl.cplbmc as cpdlbmc, A.dybzq dybzq \n " +
                "from xs_hhddcbhis g left join xs_cpda k on g.cpid = k.id " +
                           "Left JOIN XS_CPDA A on a.zcpid = k.id and a.dkwlx <> 2202  " +
                           "LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID  " +
                           "LEFT JOIN XS_CPLB dl ON b.flbid = dl.id  " +
                           "LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  " +
                           "LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  " +
                           "LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  " +
                           "left JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0   " +
                           "left JOIN XS_PP  F ON F.ID = E.PPID  " +
                           "left join xs_hhddhis j on j.id = g.hhzbid  " +
                           "WHERE g.sysl > 0  and (a.id in (" + productIds +
                                          ") or (a.zcpid in (" + productIds +
                                          ") and a.dkwlx = 2203) ) " +
                                          "and j.khid = ?  " +
                                          "and f.id is not null  " +
                                          "and k.dkwlx = 2202 ";

        // Six placeholders, all bound to the customer id: per branch two for the lsxs sub-queries
        // and one for j.khid. Adding or moving a "?" in either branch shifts every later binding.
        String[] parameters = {customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString(), customerId.toString()};

        Table productTable;
        String orderSql;
        // When enabled, products this customer has an outbound record for, current or history,
        // come first; lsxs is 1 for them and 0 otherwise.
        if(AppConfig.isHistorySaleTopShow()) {
            orderSql = " order by lsxs desc, productName COLLATE LOCALIZED asc ";
        }else {
            orderSql = " order by  productName COLLATE LOCALIZED asc ";
        }
        // The order clause is appended after the second branch, so it sorts the whole union, using
        // the result column names lsxs and productName.
        productTable = DbUtils.queryHelper(sql + orderSql, parameters).getField(0);
        return productTable;
    }


    public static String getProductBm(final UUID productId, final UUID customerId) {
        String bm = "";
        // Returns an empty string when either id is the empty guid, without querying.
        if (!productId.equals(GuidHelper.emptyGuid()) && !customerId.equals(GuidHelper.emptyGuid())) {
            String sql = "SELECT A.BM FROM XS_CPBMQYDY A INNER JOIN XS_KHDA B ON A.QYID = B.BMQYID WHERE A.CPID = ? AND B.ID = ? ";
            String[] parameters = {productId.toString(), customerId.toString()};
            bm = DbUtils.queryStringArgs(sql, parameters);
        }


        return bm;
    }

    public static boolean hideCkcb(final UUID ckcbid)
    {
        ContentValues cv = new ContentValues();
        cv.put("SFSC", ConvertUtils.boolToString(true));
        // This sets SFSC instead of deleting the row. It returns true only when some row with this
        // id was updated.
        int rows = DbUtils.update2("XS_CKCB", cv, "ID = ?", new String[] { ckcbid.toString() });
        return rows > 0;
    }


    public static int getStockQuantity(final UUID productId, final UUID warehouseId) {
        // This reads only today's stock row for the product and warehouse, computed as opening +
        // in - out + adjustment - ycksl. If no row exists for today, the result depends on how
        // queryInt treats a null SUM.
        return DbUtils.queryInt("SELECT SUM(ZRKC + RKSL - CKSL + TZSL - ycksl) FROM XS_KC WHERE CPID = ?  AND CKID = ? AND RQ = ? ",
            new String[] { productId.toString(), warehouseId.toString(), DateUtils.getTodayString() });
    }

    public static Table getStocktakeSummary(final UUID userId) {
        String strSQL = "SELECT ZDR KHMC, SUBSTR(RQ, 12) CKLXMC, '' HJJE  FROM XS_PDZB WHERE SFSC <> 1 AND YWYID = ?";
        return DbUtils.queryHelper(strSQL, new String[]{userId.toString()}).getField(0);
    }

    /**
     * Returns the ids of products whose barcode columns contain the code, as a quoted,
     * comma-separated list. For example, two hits give "'id1','id2'" with no trailing comma. The
     * list is empty when nothing matches or the query throws.
     */
    public static StringBuilder findProductIdsByCode(final String code) {
        StringBuilder ret = new StringBuilder();

        try {
            // Rows where all three barcode columns are empty are excluded before matching.
            String strSQL = "select id from xs_cpda \n" +
                "where (not (zjtm ='' and tm = '' and zdwtm=''))\n" +
                "and (\n" +
                "zjtm like ? \n" +
                "or tm like ? \n" +
                "or zdwtm like ? \n" +
                ")\n";

            // The code is wrapped as "%code%" for a contains match. Any % or _ it holds still act
            // as wildcards.
            String[] parameters = { "%" + code + "%", "%" + code + "%", "%" + code + "%" };
            Cursor cursor = DbUtils.rawQueryWithArgs(strSQL, parameters);
            while(cursor.moveToNext()) {
                // Duplicates are skipped by a substring check against the text built so far, so an
                // id is appended at most once.
                if (ret.indexOf(cursor.getString(0).toString()) < 0) {
                    ret.append(String.format("'%1$s',", cursor.getString(0)));
                }
            }

            cursor.close();

            // This removes the comma left after the last quoted id.
            if (ret.length() > 0) {
                ret.deleteCharAt(ret.length() - 1);
            }
        } catch (Exception ex) {
            // a failed lookup yields an empty id list
        }

        return ret;
    }

    public static void setCkzbHidden(final UUID salesStockId, final int hidden) {
        ContentValues cv = new ContentValues();
        cv.put("SFSC", ConvertUtils.boolToString(hidden != 0));
        DbUtils.update2("XS_CKZB", cv, "id = ?", new String[] { salesStockId.toString() });
    }

    public static void markCkzbDone(final UUID salesStockId) {
        ContentValues cv = new ContentValues();
        cv.put("SFWC", "1");
        // Only rows already flagged SFSC are marked done. An unflagged record stays unchanged, and
        // no error is raised.
        DbUtils.update2("XS_CKZB", cv, "SFSC = ? and ID = ?", new String[] { ConvertUtils.boolToString(true), salesStockId.toString() });
    }

    public static Table getKhpdSummary(final UUID salesmanId) {
        String strSQL = "SELECT B.KHMC, SUBSTR(A.RQ, 12) CKLXMC, '' HJJE FROM XS_KHPDZB A " +
            "INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE SFSC <> 1 AND YWYID = ?";
        return DbUtils.queryHelper(strSQL, new String[] { salesmanId.toString() }).getField(0);

    }

    public static void setDdzbSfsc(final UUID orderId, final int sfsc) {
        String[] ids = { orderId.toString() };
        ContentValues values = new ContentValues();
        values.put("SFSC", sfsc);
        DbUtils.update2("XS_DDZB", values, "ID = ?", ids);
    }

    /**
     * Counts pending rows (SFSC = 0) for the customer across outbound, order, payment and
     * CW_CQKDZB tables. Any one row makes the result true.
     */
    public static boolean hasUnsyncedRecords(final UUID customerId) {
        int count = 0;
        count += DbUtils.queryInt("select count(*) from xs_ckzb where sfsc = '0' and khid = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM XS_HHDD WHERE SFSC = '0' and khid = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM CW_SFKCB INNER JOIN CW_SFKZB ON CW_SFKZB.ID = CW_SFKCB.SFKZBID WHERE SFSC = '0' AND KHID = ?", new String[]{customerId.toString()});
        count += DbUtils.queryInt("SELECT COUNT(*) FROM CW_CQKDZB WHERE SFSC = 0 AND WLDWID = ? ", new String[]{customerId.toString()});
        return count > 0;
    }

    public static Table getLastVisit(final String customerId) {
        String strSQL = "SELECT DDSJ , XCBFTX FROM XS_YWYKQCB WHERE KHID = ? AND DDSJ != LDSJ ORDER BY DDSJ DESC LIMIT 1";
        return DbUtils.queryHelper(strSQL, new String[] { customerId }).getField(0);
    }

    public static Table getOrderSummary(final UUID salesmanId) {
        String strSQL;
        String[] params = null;
        // A non-empty salesman id limits the summary to that salesman. The empty id lists orders
        // of all salesmen and binds no parameters.
        if (salesmanId.compareTo(ConvertUtils.emptyUuid) != 0) {
            strSQL = "SELECT " +
                     " B.KHMC, A.BZ AS CKLXMC, A.ZJE AS HJJE FROM XS_DDZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE " +
                     " A.SFSC <> 1 AND A.YWYID = ? AND (A.ZT = 101  or a.zt = 102 OR (A.ZT = 104 AND A.SFZF = 1))";
            params = new String[] { salesmanId.toString() };
        }
        else {
            strSQL = "SELECT " +
                     " B.KHMC, A.BZ AS CKLXMC, A.ZJE AS HJJE FROM XS_DDZB A INNER JOIN XS_KHDA B ON A.KHID = B.ID WHERE " +
                     " A.SFSC <> 1 AND (A.ZT = 101  or a.zt = 102  OR (A.ZT = 104 AND A.SFZF = 1))";
        }
        return DbUtils.queryHelper(strSQL, params).getField(0);
    }

    /**
     * Returns one page of 20 customers on the configured store's route, ordered by px. Page 0 is
     * the first page; page 2 gives offset 40.
     */
    public static Table getCustomerPage(final UUID lineId, int page) {
        String strSQL = "select * from (SELECT a.id,a.khmc,a.khbh,a.xxdz,a.bfzq, ifnull((select max(ddsj) from xs_ywykqcb cb where cb.khid = a.id ),'2000-01-01') zhbfsj, a.AliLat,a.AliLng,0 distance,a.khlbid,a.BMQYID,a.dh,a.KHJFXS,a.SPKH, a.lxr, b.px from XS_KHDA a LEFT JOIN XS_XLDY b ON b.KHID = a.ID \n" +
                        "WHERE  b.XLID = ? AND b.SFZF = 0 and a.sfzf = 0 ) a \n" +
                        " where 1 =1 \n" ;

        List<String> parameters = new ArrayList<>();
        // The first placeholder, b.XLID, is bound to the store id, not to lineId.
        parameters.add(AppConfig.getStoreId().toString());

        // The all-customers id adds no further filter.
        boolean special = lineId.equals(AppConfig.allCustomersId);
        if (!special) {
            // this id selects the customers not visited today
            if(lineId.toString().equals("00000000-0000-0000-0000-000000000002")) {
                // zhbfsj falls back to '2000-01-01' for customers never visited, so they count as
                // not visited today.
                strSQL += " and  a.zhbfsj < ? ";
                parameters.add(DateUtils.getTodayString());
            } else {
                // The empty guid matches every category because "? = ?" compares the empty guid
                // with itself. Any other id filters by KHLBID.
                strSQL += " and  (A.KHLBID = ? or ? = ? )";
                parameters.add(lineId.toString());
                parameters.add(lineId.toString());
                parameters.add(GuidHelper.emptyGuid().toString());
            }
        }

        strSQL = strSQL.concat(" ORDER BY px asc " + " limit ").concat("20 ")
            .concat("offset " + page * 20);



        String[] parmsReturn = new String[parameters.size()];
        parmsReturn = parameters.toArray(parmsReturn);
        return DbUtils.queryHelper(strSQL, parmsReturn).getField(0);
    }


    /**
     * Clears sync tables first, then deletes business data in one transaction. Any failure in this
     * list rolls back all of the list's deletions and returns false. clearSyncTables commits its
     * own transaction beforehand, so its deletions are not undone.
     */
    public static boolean resetDatabase() {
        try {
            clearSyncTables();
            String[] tables = new String[] {
                "xs_ddcb", "xs_ddzb", "xs_ckcb", "xs_ckzb", "xs_ckcbhis", "xs_ckzbhis", "cw_sfkcb",
                "cw_sfkzb", "xs_ckcwb", "xs_cpbmqydy", "XS_KHPDCB", "XS_KHPDZB", "XS_KHDATemp", "XS_HHDD",
                "XS_HHDDCB", "XS_HHDDHis", "XS_HHDDCBHis", "CW_CQKDZB", "CW_CQKDCB", "CW_CQKDZBHIS", "CW_CQKDCBHIS", "XS_PDCB", "XS_PDZB",
                "printModel", "xs_wxxp", "xs_skflb", "xy_clxy", "xy_fhjh", "xy_fhjhzx",
                "xy_khgdzc", "XY_XYJC", "zc_gdzc", "zc_gdzclb", "xs_gsda", "xy_clxy_cw",
                "xy_xymb", "XS_SYBPPDY"
            };

            // Each delete here is not guarded individually, so the first failing table aborts the
            // whole batch.
            DbUtils.beginTransaction2();
            for (int i = 0; i < tables.length; i++) {
                String sql = String.format("delete from %s", tables[i]);
                DbUtils.executeSql(sql);
            }
            DbUtils.commitTransaction();
            writeLog("系统初始化", "系统初始化。");
            return true;
        }
        catch (Exception ex) {
            DbUtils.rollbackTransaction();
            return false;
        }
    }


    public static boolean isPpActive(final UUID ppId) {
        String str = DbUtils.queryStringArgs("SELECT SFZF FROM XS_PP WHERE ID = ? ", new String[] { ppId.toString() });
        // When no row is found, the empty string is treated as true.
        return str.isEmpty() || ConvertUtils.toBoolean(str);
    }

    public static Table getMoveSummary(final UUID salesmanId) {
        String strSQL = " SELECT " +
                           " '移库数据' AS KHMC, A.CKLXMC, A.HJJE FROM XS_CKZB A WHERE " +
                           " A.SFSC <> 1 AND A.YWYID = ? AND (CKLXID = 308 OR CKLXID = 310 OR CKLXID = 311) ORDER BY CKLXID ";
        return DbUtils.queryHelper(strSQL, new String[]{salesmanId.toString()}).getField(0);
    }

    public static BigDecimal getBasePrice(final String productId) {
        return DbUtils.queryDecimal("select jgb from xt_mjcs where id = ?", new String[]{productId});
    }

    public static BigDecimal getCustomerPrice(final UUID customerId, final UUID productId) {
        // The customer's category is looked up so the price can match a rule set for that
        // category.
        UUID customerType = DbUtils.queryUuid(" SELECT KHLBID FROM XS_KHDA  WHERE ID = ? ", new String[] { customerId.toString() } );

        // A price row applies when it is assigned to this customer, to the customer's category, or
        // to everyone (both ids empty), and today lies within KSRQ..JSRQ. When several rules
        // match, which row queryDecimal returns is not fixed by any order clause.
        String strSQL = "SELECT A.DJ FROM XS_TJ A INNER JOIN XS_TJFP B ON A.ID = B.TJZBID WHERE a.sfzf = '0' and b.sfzf = '0' " +
                           "and A.CPID = ? AND (B.KHID = ? OR B.KHLBID = ? " +
                           "OR (B.KHID = '00000000-0000-0000-0000-000000000000' AND B.KHLBID = '00000000-0000-0000-0000-000000000000')) " +
                           "AND (A.JSRQ >= ?  AND ? >= A.KSRQ)";


        return DbUtils.queryDecimal(strSQL, new String[] { productId.toString(), customerId.toString(), customerType.toString(), DateUtils.getTodayString(), DateUtils.getTodayString() });
    }


    public static boolean clearSyncTables() {
        try {

            String[] tables = new String[] {
                "xt_yh", "xs_ywykqcb", "xs_ywykqzb", "xs_ywyda", "xs_txxx", "xs_tj",
                "xs_qyjg", "xs_ppkhye", "xs_ppcpdy", "xs_pp", "xs_khmb", "xs_khlb", "xs_khlx",
                "xs_khda", "xs_kc", "xs_jldw", "xs_gps", "xs_cxcb", "xs_cxzb", "xs_cpda",
                "xs_cplb", "xs_ck", "xs_xlda", "xs_xldy",
                "CW_KM", "xs_khdhkc", "xs_qykhhf", "XT_MJCS",
                "XT_BJLX", "Attachment", "RegionRelation", "XS_JPCPDA", "XS_JPCPLB",
                "XS_DJNR", "XS_BMQY", "SysLog", "XS_Position", "XS_QY",
                "XS_WJLX", "XS_YWYXLDY", "sys_sjgx", "XS_DZQMTP", "XS_PTXX", "xs_ywyrw",
                "rs_ygda", "XS_CLDA", "xs_searchHistory", "xs_ydxsph", "XS_YHCKDY", "cw_cqkdzb", "cw_cqkdcb"
            };
            DbUtils.beginTransaction2();

            for(int i = 0; i < tables.length; i++) {
                String sql = String.format("delete from %s", tables[i]);
                // A failing table is skipped while the remaining deletions in the transaction
                // still commit.
                try {
                    DbUtils.executeSql(sql);
                }catch (Exception e) {
                    // a table that cannot be cleared is skipped
                }
            }
            DbUtils.commitTransaction();
            // These two tables are cleared again through CacheCleaner after the commit.
            CacheCleaner.clear("delete from xs_gps");
            CacheCleaner.clear("delete from syslog");
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            DbUtils.rollbackTransaction();
            return false;
        }
    }

    public static boolean isCxzbValid(final UUID cxzbId) {
        // This is true only if the promotion is not voided and today lies within its start and end
        // dates.
        return DbUtils.queryInt("select 1 from xs_cxzb where id = ? and jsrq >= ? and ksrq <= ? and sfzf = 0 ",
            new String[] { cxzbId.toString(), DateUtils.getTodayString(), DateUtils.getTodayString() }) == 1;
    }



}
