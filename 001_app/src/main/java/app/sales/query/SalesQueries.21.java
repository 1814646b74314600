package app.sales.query;

import app.config.AppConfig;
import app.config.OrderType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class SalesQueries {
    public static Table queryProductCategories(UUID categoryId, UUID warehouseId, boolean onlyStock, int queryType, String[] searchResults) {
        UUID parsId = categoryId;
        ResultSet resultSet = null;
        ArrayList<String> params = new ArrayList<>();

        StringBuilder sql;

        // The empty categoryId builds the top-level list. It starts with fixed pseudo-rows, and
        // real parent categories follow with PX 5 so they sort after them.
        if (parsId.equals(GuidHelper.emptyGuid())) {
            // jr counts distinct products sold today by the current salesman with CKLXID 303. The
            // date window is today up to the start of tomorrow.
            int jr = DbUtils.queryInt("select count(distinct A.ID ) from xs_cpda a inner join xs_ckcb b on a.id = b.cpid inner join xs_ckzb c on c.id = b.ckzbid " +
                            "WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? ",
                    new String[]{DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)), UserSession.salesmanGuid.toString()});

            // yr does the same count for yesterday, from the start of yesterday up to the start of
            // today.
            int yr = DbUtils.queryInt("select count(distinct A.ID ) from xs_cpda a inner join xs_ckcb b on a.id = b.cpid inner join xs_ckzb c on c.id = b.ckzbid " +
                            "WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? ",
                    new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -1)), DateUtils.getTodayString(), UserSession.salesmanGuid.toString()});

            sql = new StringBuilder().append("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'00000000-0000-0000-0000-000000000000' FLBID,'0000' QTBM, '扫码/查询' CPLBMC,0 PX,0 tip, 0 COUNT ");
            // The today and yesterday rows are added only when queryType is 0. The "load" rows
            // carry a count of -1 instead of a real count.
            if (queryType == 0) {
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidXi).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '今日销售' CPLBMC,1 px , 0 tip, ").append(jr).append(" count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidPi).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载今日销售' CPLBMC,2 px, 0 tip, -1 count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidOmicron).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '昨日销售' CPLBMC,3 px , 0 tip, ").append(yr).append(" count ");
                sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidRho).append("' ID, '00000000-0000-0000-0000-000000000000' FLBID, '0000' QTBM, '加载昨日销售' CPLBMC,4 px, 0 tip, -1 count ");
            }
            sql.append("UNION ALL ").append("SELECT FLB.ID ID, FLB.FLBID FLBID, '0000' QTBM, FLB.CPLBMC CPLBMC , 5 PX,0 TIP, COUNT(DISTINCT CPDA.ID) COUNT FROM XS_CPLB FLB INNER JOIN XS_CPLB XLB ON XLB.FLBID = FLB.ID INNER JOIN XS_CPDA CPDA ON CPDA.CPLBID = XLB.ID INNER JOIN XS_PPCPDY DY ON DY.CPID = CPDA.ID AND DY.SFZF = 0 \n");

            // The left join adds no filter and no column to the select.
            if (!warehouseId.equals(GuidHelper.emptyGuid())) {
                sql.append(" left join xs_kc kc on kc.cpid = cpda.id and kc.ckid = '").append(warehouseId.toString()).append("'\n");
            }

            sql.append(" where NOT (cpda.DKWLX = 2202 AND cpda.SFFKWGLKC = '1') \n");

            // onlyStock uses a ? parameter, and it is the only one in this query. That is why
            // params is empty unless this branch runs.
            if (onlyStock) {
                sql.append(" and ( CPDA.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                params.add(warehouseId.toString());
                // With hasCompanyInfo, stock is grouped per CPID and SCRQ. A product then
                // qualifies if any one SCRQ batch has a positive balance.
                if (UserSession.hasCompanyInfo) {
                    sql.append(", SCRQ ");
                }
                // Products with spsx '1' are always included, whatever their stock level.
                sql.append(" HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or cpda.id in (select id from xs_cpda " +
                        "where sfzf = 0 and spsx = '1' ) )");
            }
            sql.append(" GROUP BY FLB.ID ");
            sql.append("ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");

            resultSet = DbUtils.queryHelper(sql.toString(), params.toArray(new String[0]));
        } else if (!parsId.equals(AppConfig.uuidEpsilon)) {
            if (parsId.equals(AppConfig.uuidXi)) {
                // The sales pseudo-categories list the real categories sold in that day's window.
                // FLBID is set to the pseudo id so that the rows link back to it.
                resultSet = DbUtils.queryHelper("SELECT A.ID, '" + parsId + "' FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, count(distinct b.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID  INNER JOIN XS_CKCB C ON C.CPID = B.ID INNER JOIN XS_CKZB D ON D.ID = C.CKZBID WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? group by a.id ORDER BY PX,CPLBMC COLLATE LOCALIZED asc",
                        new String[]{DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1)), UserSession.salesmanGuid.toString()});
            } else if (parsId.equals(AppConfig.uuidOmicron)) {
                resultSet = DbUtils.queryHelper("SELECT A.ID, '" + parsId + "' FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, count(distinct b.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON A.ID = B.CPLBID INNER JOIN XS_CKCB C ON C.CPID = B.ID INNER JOIN XS_CKZB D ON D.ID = C.CKZBID WHERE CKLXID = '303' AND RQ >= ? AND RQ < ? AND YWYID = ? group by a.id ORDER BY PX,CPLBMC COLLATE LOCALIZED asc",
                        new String[]{DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), -1)), DateUtils.getTodayString(), UserSession.salesmanGuid.toString()});
            } else {
                sql = new StringBuilder();
                sql.append((!warehouseId.equals(GuidHelper.emptyGuid())) ? "SELECT A.ID, A.FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, COUNT(distinct B.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  \n" : "SELECT A.ID, A.FLBID, '0000' QTBM, A.CPLBMC, 1 PX, 0 TIP, COUNT(distinct B.id) COUNT FROM XS_CPLB A INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  \n");
                if (!warehouseId.equals(GuidHelper.emptyGuid()))
                    sql.append(" left join xs_kc d on d.cpid = b.id and d.ckid = '").append(warehouseId.toString()).append("'\n");

                sql.append(" WHERE NOT (B.DKWLX = 2202 AND B.SFFKWGLKC = '1') \n");
                if (onlyStock) {
                    sql.append(" and ( B.ID IN (SELECT CPID FROM XS_KC WHERE CKID = ? GROUP BY CPID ");
                    params.add(warehouseId.toString());
                    if (UserSession.hasCompanyInfo) {
                        sql.append(", SCRQ ");
                    }
                    sql.append(" HAVING SUM(ZRKC + RKSL - CKSL + TZSL - YCKSL) > 0 ) or B.id in (select id from xs_cpda " +
                            "where sfzf = '0' and spsx = '1') )");
                }
                // This ? comes after the optional warehouse ?, so parsId must be added last to
                // params.
                sql.append(" and A.FLBID = ? GROUP BY A.ID ORDER BY PX,CPLBMC COLLATE LOCALIZED asc ");
                params.add(parsId.toString());

                resultSet = DbUtils.queryHelper(sql.toString(), params.toArray(new String[0]));
            }
            Table table = resultSet.getTable(0);
            table.getFieldIndex("count");
            // The value passed as -1 goes to sumField along with the field name. The resulting sum
            // becomes the count shown on the "全部" row.
            Integer sum = table.sumField("count", -1);

            String cplbmc = "全部";
            fillCategorySummaryRow(table, parsId, sum.intValue(), cplbmc);
            return table;
        } else {

            sql = new StringBuilder("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'")
                    .append(parsId).append("' FLBID,'0000' QTBM, '查询结果' CPLBMC , 2 PX, 0 tip, 0 COUNT ");
            // Each search term becomes a row under the "查询结果" header. A null searchResults returns
            // only the header.
            if (searchResults != null) {
                for (String s : searchResults) {
                    // quotes are doubled so the text stays inside the SQL literal
                    sql.append("UNION ALL ").append("SELECT '").append(AppConfig.uuidEpsilon).append("' ID,'")
                            .append(parsId).append("' FLBID,'0000' QTBM, '")
                            .append(String.valueOf(s).replace("'", "''")).append("' CPLBMC, 3 PX,0 tip, 0 COUNT  ");
                }
            }
            resultSet = DbUtils.query(sql.toString());
        }
        return resultSet.getTable(0);
    }


    public static Table queryCustomerSalesSummary(Date startDate, Date endDate) {
        UUID uuid = GuidHelper.emptyGuid();
        String sql = "";
        String[] params;
        // uuid is always the empty guid here, so only the first branch runs, and the customer
        // filter always gets "%%", which matches everything.
        if (uuid.compareTo(GuidHelper.emptyGuid()) == 0) {
            sql = "SELECT 0 ROWID, KHMC, DH, KHID, RQ, SUM(JE) JE, SUM(YHJE)YHJE,0 TYPE FROM ( " +
                    "SELECT a.LX, a.WLDWID as KHID, a.CZRQ RQ, CASE a.LX WHEN 1913 THEN case b.sfzwysk when '1' then 0 else -b.JE end ELSE (b.JE - a.YHJE) END AS JE, a.YHJE " +
                    "FROM [CW_CQKDZB] a left join cw_cqkdcb b on a.id = b.zbid " +
                    "union all select [DJLX], KHID, RQ,CASE DJLX WHEN 1913 THEN -JE ELSE JE END AS JE, YHJE  from [CW_SFKZB] )A " +
                    "LEFT JOIN [XS_KHDA] B ON A.[KHID] = B.ID " +
                    "where a.[RQ] >= ? and a.[RQ] < ? AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ?) " +
                    "GROUP BY A.KHID ";
            params = new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), "%%", "%%", "%%"};
        } else {
            sql = "SELECT 0 ROWID, KHMC, DH, KHID, RQ, SUM(JE) JE, SUM(YHJE)YHJE,0 TYPE FROM ( " +
                    "SELECT a.LX, a.WLDWID as KHID, a.CZRQ RQ, CASE a.LX WHEN 1913 THEN case b.sfzwysk when '1' then 0 else -b.JE end ELSE (b.JE - a.YHJE) END AS JE, a.YHJE " +
                    "FROM [CW_CQKDZB] a left join cw_cqkdcb b on a.id = b.zbid " +
                    "union all select [DJLX], KHID, RQ,CASE DJLX WHEN 1913 THEN -JE ELSE JE END AS JE, YHJE  from [CW_SFKZB] )A " +
                    "LEFT JOIN [XS_KHDA] B ON A.[KHID] = B.ID " +
                    "where a.[RQ] >= ? and a.[RQ] < ? AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ?) " +
                    "AND a.KHID = ? GROUP BY A.KHID ";
            params = new String[]{DateUtils.formatDateTime(startDate), DateUtils.formatDateTime(endDate), "%%", "%%", "%%", uuid.toString()};
        }

        return DbUtils.queryHelper(sql, params).getTable(0);
    }
    public static Table queryOutboundBills(int saleType, String searchValue, Date start, Date end, UUID custId, boolean requireEmail) {
        // The order of these parameters must follow the ? placeholders in the SQL: the two dates,
        // the empty-uuid/custId pair, custId, then the four LIKE patterns.
        ArrayList<String> params = new ArrayList<>();
        params.add(DateUtils.format2(start, "yyyy-MM-dd"));
        params.add(DateUtils.format2(end, "yyyy-MM-dd"));
        // When custId is the empty uuid, ? = ? is true, so the customer filter is skipped. In that
        // case line 183 limits the rows to the current salesman instead.
        params.add(ConvertUtils.emptyUuid.toString());
        params.add(custId.toString());
        params.add(custId.toString());
        // The first pattern is compared against '%%'. A searchValue of "" gives "%%", which
        // disables the text filter.
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");
        params.add("%" + searchValue + "%");

        String sql = " SELECT 0 ROWID,'' CKDH, CKZB.ID ZBID, CKZB.KHID, CKZB.CKCKID, CKZB.RKCKID,CKZB.GSID,CKZB.DDZBID ID, B.KHBH, B.KHMC, B.DH, CKZB.SFSC , B.ZJM," +
                "CKZB.HJJE, CKZB.SJK,CKZB.RQ, CKZB.ML, CKZB.CKLXMC, CKZB.CKLXID, CKZB.ID CKZBID,CKZB.KHYE,CKZB.YSK,CKZB.JF,CKZB.BZ," +
                "CKZB.SKJE,CKZB.SKFY, b.bmqyid, CKZB.PRINTID,ckzb.czr, CKZB.ywyid, CKZB.SFYZP, CKZB.SFYCX, CKZB.SFYTJ, " +
                "CKZB.SFBJ, 0 TYPE, CKZB.HCDID HCDID, CKZB.YWYCBJE YWYCBJE, sfyxy, pztdh, \n" +
                "0 IsExamine\n" +
                "FROM XS_CKZB CKZB INNER JOIN XS_CKCB CKCB ON CKCB.CKZBID = CKZB.ID INNER JOIN XS_KHDA B ON B.ID = CKZB.KHID " +
                "WHERE (CKZB.RQ >= ? AND CKZB.RQ < ?) AND (? = ? OR CKZB.KHID = ?) " +
                "AND ('%%' = ? OR B.ZJM LIKE ? OR B.KHMC LIKE  ? OR CKCB.BZ LIKE ?)";

        // cases are positions of the OrderType constants
        switch (OrderType.fromCode(saleType).ordinal()) {
            case 2:
            case 12:
                sql += " and ckzb.cklxid in (303,314)";
                break;
            case 3:
            case 13:
                sql += " and ckzb.cklxid in (304,315)";
                break;
            case 14:
                sql += " and ckzb.cklxid = 316";
                break;
            // Any other type filters on its own code as a bound parameter. That parameter is
            // appended after the nine already added, which matches its position at the end of the
            // SQL.
            default:
                sql += " and ckzb.cklxid = ?";
                params.add(String.valueOf(saleType));
                break;
        }

        if (custId.equals(GuidHelper.emptyGuid())) {
            sql += " and ckzb.ywyid = '" + UserSession.salesmanGuid.toString() + "' ";
        }
        // When requireEmail is false, only bills with no HCDID are kept. Bills whose ZBID is
        // referenced as another bill's HCDID are also excluded.
        if (!requireEmail)
            sql = sql + " AND HCDID = '00000000-0000-0000-0000-000000000000' AND ZBID NOT IN (SELECT HCDID FROM XS_CKZB WHERE HCDID <> '00000000-0000-0000-0000-000000000000' )";
        sql += " ORDER BY CKZB.RQ DESC";

        return DbUtils.queryHelper(sql, params.toArray(new String[0])).getTable(0);
    }




    /**
     * Inserts a row at position 0 that holds the empty guid as id, parentId as flbid and
     * categoryName. The count field is set only if the table has a "count" column, and it is
     * stored as a string.
     */
    public static void fillCategorySummaryRow(Table categoryTable, UUID parentId, int totalCount, String categoryName) {
        Row newRow = categoryTable.newRow();
        String generatedId = GuidHelper.emptyGuid().toString();
        newRow.values[newRow.table.getFieldIndex("id")] = generatedId;
        String parentIdStr = parentId.toString();
        newRow.values[newRow.table.getFieldIndex("flbid")] = parentIdStr;
        newRow.values[newRow.table.getFieldIndex("cplbmc")] = categoryName;
        if (categoryTable.fieldNames.contains("count")) {
            String formattedCount = String.valueOf(totalCount);
            newRow.values[newRow.table.getFieldIndex("count")] = formattedCount;
        }
        categoryTable.insertRow(newRow, 0);
    }
    public static String computeSalesTotals(OrderType orderType) {
        // The date range is from today through the start of tomorrow, and both ends are inclusive
        // because the upper bound uses <=.
        Table cklxid = DbUtils.queryHelper("select b.sl, c.zlhsbl,c.zjhsbl from xs_ckzb a left join xs_ckcb b on a.id = b.ckzbid left join xs_cpda c on b.cpid = c.id where cklxid = ? and a.rq >= ? and a.rq <= ? ", new String[]{orderType.code + "", DateUtils.getTodayString(), DateUtils.formatDate(DateUtils.addDays(DateUtils.now(), 1))}).getTable(0);

        int zxs = 0;
        int zlxs = 0;
        int zjxs = 0;

        // 遍历查询结果
        for (Row row : cklxid.rows) {
            // Each row is split into three unit levels by its two ratios. For example, sl=25,
            // zlhsbl=12 and zjhsbl=5 gives zl=2, zj=0 and a remainder of 1, because 25-24=1 is
            // less than 5.
            int sl = row.getInt(row.table.getFieldIndex("sl"));
            int zlhsbl = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));

            // A zero ratio would divide by zero below, so that row adds nothing to any of the
            // three totals.
            if (zlhsbl == 0)
                continue;

            int zl = sl / zlhsbl;

            // With a ratio of 1, every unit would land in the top level, so the top level is
            // forced to zero. The whole quantity then falls through to the middle and bottom
            // levels.
            if (zlhsbl == 1)
                zl = 0;

            int zj;
            if (zjhsbl > 0)
                zj = (sl - zl * zlhsbl) / zjhsbl;
            else
                zj = 0;

            zxs += zl;
            zlxs += zj;
            // Whatever is not counted in the top or middle level is added here. This means
            // zxs*zlhsbl + zlxs*zjhsbl + zjxs adds back up to the summed sl for each row.
            zjxs += sl - zl * zlhsbl - zj * zjhsbl;
        }

        // The result is the three totals separated by single spaces, in the order top, middle,
        // remainder.
        return zxs + " " + zlxs + " " + zjxs;
    }

}
