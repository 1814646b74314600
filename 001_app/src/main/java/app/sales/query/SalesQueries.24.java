package app.sales.query;

import android.content.ContentValues;

import app.config.AppConfig;
import app.config.DataUpdateRecord;
import app.config.SegmentActivity;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

public class SalesQueries {
	
	public static String[] columnNames2;
    
    public static Table loadCategoryCounts(UUID shID, UUID flbID, UUID ckID, int flag, boolean x)
    {
        ResultSet dataSet = null;
        String sql = "";
        ArrayList<String> paraNames = new ArrayList<String>();
        if (flag == 2)
        {
            // The uuidPhi branch lists individual customer stock rows with a positive SL instead
            // of categories. It binds shID, while the other branch binds the configured customer
            // id.
            if (flbID.equals(AppConfig.uuidPhi))
            {
                sql = "SELECT A.CPID ID,'"
                    + AppConfig.uuidPhi
                    + "' FLBID,A.SL QTBM,"
                    + "B.CPMC CPLBMC, 1 PX, a.xslx saleType, 0 count,0 tip FROM XS_KHDHKC A inner join xs_cpda B ON A.CPID = B.ID WHERE B.DKWLX = 2202 AND A.KHID = ? and a.sl > 0 ";
                paraNames.add(shID.toString());
            }
            else
            {
                sql = "SELECT A.ID, A.FLBID, A.QTBM, A.CPLBMC, 1 PX, COUNT(DISTINCT B.ID) COUNT,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_KHDHKC C ON C.CPID = B.ID "
                    + "INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 "
                    + " WHERE A.FLBID = ? AND C.KHID = ? and c.sl > 0 "
                    + "GROUP BY A.ID ";
                paraNames.add(flbID.toString());
                paraNames.add(AppConfig.getCustomerId().toString());
            }

            dataSet = DbUtils.queryHelper(sql, paraNames.toArray(new String[0]));
        }
        else
        {
            // When x is set or flag is 4, the stock filter is skipped, so every mapped product
            // counts and no warehouse parameter is bound. Otherwise a product counts if it has
            // positive stock net of YCKSL in ckID, or if SPSX = 1.
            if (x || flag == 4)
            {
                sql = "SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  "
                    + "where a.flbid = ? ";
            }
            else
            {
                sql = "SELECT A.ID,A.flbid as flbid ,A.QTBM, A.CPLBMC, 3 PX, count(distinct b.id) count,0 tip "
                    + "FROM XS_CPLB A "
                    + "INNER JOIN XS_CPDA B ON A.ID = B.CPLBID "
                    + "INNER JOIN XS_PPCPDY C ON C.CPID = B.ID AND C.SFZF = 0  "
                    + "LEFT JOIN XS_KC D ON D.CPID = B.ID WHERE ((D.ckid = ? and (D.ZRKC + D.RKSL - D.CKSL + D.TZSL - D.YCKSL) > 0) OR B.SPSX = 1) "
                    + "and a.flbid = ? ";
                // The warehouse id is added before the category id to match the placeholder order
                // in this SQL.
                paraNames.add(ckID.toString());
            }

            paraNames.add(flbID.toString());
            dataSet = DbUtils.queryHelper(sql + "group by a.id ORDER BY CPLBMC collate localized asc ", paraNames.toArray(new String[0]));
        }

        Table dc = dataSet.getTable(0);
        if (dc != null)
        {
            // The returned index is not used.
            dc.getFieldIndex("count");

            // The -1 argument is passed through to sumField as-is. The total it returns becomes
            // the count on the summary row labelled "全部".
            int count = dc.sumField("count", -1).intValue();

            fillCategorySummaryRow(dc, flbID, count, "全部");
        }

        return dc;
    }
   
  //商品
    public static Table loadStockReport(UUID ppID, UUID flbID, UUID ckid, boolean TZ,
			boolean showZero, int orderBy, String glid, boolean isUseKCLX, boolean isLoadPPJG) {
		StringBuilder sbSql = new StringBuilder();
		ArrayList<String> glidIds = (glid != null && glid.length() > 0) ? splitIdList(glid)
				: new ArrayList<String>();
		// 按批号分组
		if (TZ) {
			sbSql.append(" SELECT A.CKID, A.CPID, A.SCRQ, B.GGXH, B.CPMC, C.JLDWMC LSJLDWMC, D.JLDWMC ZJJLDWMC, B.ZLHSBL, B.CPBH,'' XSDJ,");
			sbSql.append("F.CKMC, SUM(A.ZRKC) ZRKC , ''");
			sbSql.append(" XSZRKC, SUM(A.RKSL) RKSL, ''");
			sbSql.append(" XSRKSL, SUM(A.CKSL) CKSL , ''");
			sbSql.append(" XSCKSL, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL ) KYKC, ''");
			sbSql.append(" XSKYKC, SUM(A.TZSL) TZSL, ''");
			sbSql.append(" XSTZSL,SUM(A.YCKSL) YCKSL,''");
			sbSql.append(" XSYCKSL,E.CPLBMC, '' XSJE, G.JLDWMC zjldw,B.zjhsbl,B.ZJM ZJM,");
			sbSql.append("DY.PPID, 1 jgjb, B.tm tm, B.zjtm zjtm, B.zdwtm zdwtm,");
			sbSql.append("B.YWYCBJ YWYCBJX, B.YWYCBJ*B.ZJHSBL YWYCBJZ, ");
			sbSql.append("B.YWYCBJ*B.ZLHSBL YWYCBJD, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) * B.YWYCBJ YWYCBJE ");

			sbSql.append(", sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) SYKC, '' XSSYKC ");

			// 仓库类型
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			} else {
				sbSql.append(",0 cklx ");
			}

			sbSql.append("FROM XS_KC A ");
			sbSql.append("INNER JOIN XS_CPDA B ON B.ID = A.CPID ");
			sbSql.append("INNER JOIN XS_JLDW C ON C.ID = B.LSJLDWID ");
			sbSql.append("INNER JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
			sbSql.append("LEFT JOIN XS_JLDW G ON G.ID = B.ZJLDWID ");
			sbSql.append("INNER JOIN XS_CPLB E ON E.ID = B.CPLBID ");
			sbSql.append("INNER JOIN XS_CK F ON F.ID =A.CKID ");
			sbSql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0  WHERE ");
			// Placeholders bind in order: category id, category id, the uuidNu constant, ppID (or
			// uuidNu), ppID (or uuidNu), uuidNu, today's date. So a row matches its exact
			// category, or the parent category when flbID equals uuidNu, or every category when
			// ppID is uuidEpsilon or uuidNu.
			sbSql.append("(b.cplbid = ? or (? = ? and e.flbid = ? ) or ( ? = ? )) AND A.RQ = ? and b.spsx = 0 and B.SFZF = 0 AND DY.SFZF = 0 ");
			if (glid != null && glid.length() > 0) {
				sbSql.append(" and (b.zcpid in (");
				// Adds one placeholder per parsed id so the IN list always has as many markers as
				// the values appended to paraList.
				for (int i = 0; i < glidIds.size(); i++) {
					sbSql.append(i == 0 ? "?" : ",?");
				}
				sbSql.append(")) ");
			}
			// An empty warehouse id means every warehouse whose ZCCKID is the current warehouse
			// id, merged into one result. Any other value restricts the query to that single
			// warehouse.
			if (ckid.equals(GuidHelper.emptyGuid())) {
				sbSql.append(" and A.CKID IN (SELECT ID FROM XS_CK WHERE ZCCKID = '");
				sbSql.append(SegmentActivity.warehouseId.toString());
				sbSql.append("' )");
			} else {
				sbSql.append(" and A.CKID =  '");
				sbSql.append(ckid.toString());
				sbSql.append("' ");
			}

			// Grouping by production date gives one row per product per batch. Grouping by cklx as
			// well keeps warehouse types apart when they are selected.
			sbSql.append(" GROUP BY A.CPID, A.SCRQ ");
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			}

			if (!showZero) {
				// Rows whose available stock nets to exactly zero are dropped. Negative balances
				// are still shown.
				sbSql.append("HAVING SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) <> 0 ");
			}
		}
		// 按商品分组
		else {
			sbSql.append(" SELECT A.CKID, A.CPID, B.GGXH, B.CPMC, C.JLDWMC AS LSJLDWMC, ");
			sbSql.append("D.JLDWMC AS ZJJLDWMC, B.ZLHSBL, B.CPBH,'' XSDJ, ");
			sbSql.append("SUM(A.ZRKC) AS ZRKC, ''");
			sbSql.append(" XSZRKC,  SUM(A.RKSL) AS RKSL, ''");
			sbSql.append(" XSRKSL,  SUM(A.CKSL) AS CKSL, ''");
			sbSql.append(" XSCKSL, SUM(a.ZRKC + a.RKSL - a.CKSL + a.TZSL ) AS KYKC, ''");
			sbSql.append(" XSKYKC,  SUM(A.TZSL) AS TZSL, ''");
			sbSql.append(" XSTZSL,SUM(A.YCKSL) AS YCKSL, ''");
			sbSql.append(" XSYCKSL, E.CPLBMC, F.CKMC, '' XSJE , ");
			sbSql.append("G.JLDWMC ZJLDW,B.ZJHSBL,B.ZJM ZJM, ");
			sbSql.append("DY.PPID,");
			sbSql.append("1 jgjb,  B.tm tm, B.zjtm zjtm, B.zdwtm zdwtm,");
			sbSql.append("B.YWYCBJ YWYCBJX, B.YWYCBJ*B.ZJHSBL YWYCBJZ, ");
			sbSql.append("B.YWYCBJ*B.ZLHSBL YWYCBJD, SUM((a.ZRKC + a.RKSL - a.CKSL + a.TZSL)*B.YWYCBJ) YWYCBJE  ");

			sbSql.append(", sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) SYKC, '' XSSYKC ");

			// 仓库类型
			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			} else {
				sbSql.append(",0 cklx ");
			}

			sbSql.append("FROM  XS_KC A ");
			sbSql.append("INNER JOIN XS_CPDA B ON B.ID = A.CPID ");
			sbSql.append("INNER JOIN XS_JLDW C ON C.ID = B.LSJLDWID ");
			sbSql.append("INNER JOIN XS_JLDW D ON D.ID = B.ZJJLDWID ");
			sbSql.append("LEFT JOIN XS_JLDW  G ON G.ID = B.ZJLDWID ");
			sbSql.append("INNER JOIN XS_CPLB E ON E.ID = B.CPLBID ");
			sbSql.append("INNER JOIN XS_CK   F ON F.ID = A.CKID ");
			sbSql.append("left JOIN XS_PPCPDY DY ON DY.CPID = B.ID AND DY.SFZF = 0 ");
			sbSql.append("WHERE ");
			sbSql.append(" (b.cplbid = ? or (? = ? and e.flbid = ? ) or (? = ?)) AND A.RQ = ? and b.spsx = 0  and B.SFZF = 0 AND DY.SFZF = 0 ");
			if (glid != null && glid.length() > 0) {
				sbSql.append(" and (b.zcpid in (");
				for (int i = 0; i < glidIds.size(); i++) {
					sbSql.append(i == 0 ? "?" : ",?");
				}
				sbSql.append(")) ");
			}
			// 库存为所有仓库的合并
			if (ckid.equals(GuidHelper.emptyGuid())) {
				sbSql.append(" and A.CKID IN (SELECT ID FROM XS_CK WHERE ZCCKID = '");
				sbSql.append(SegmentActivity.warehouseId.toString());
				sbSql.append("' )");
			}
			// 某一仓库
			else {
				sbSql.append(" and A.CKID =  '");
				sbSql.append(ckid.toString());
				sbSql.append("' ");
			}

			sbSql.append(" GROUP BY A.CPID ");

			if (isUseKCLX) {
				sbSql.append(",f.cklx ");
			}

			if (!showZero) {
				sbSql.append("HAVING sum(a.ZRKC + a.RKSL - a.CKSL + a.TZSL) <> 0 ");
			}
		}

		// The order of this array must match the seven placeholders before the optional glid list.
		// The glid ids are appended after it because their IN clause comes later in the SQL.
		String[] paras = new String[] { flbID.toString(),
				flbID.toString(),
				AppConfig.uuidNu.toString(),
				ppID.equals(AppConfig.uuidEpsilon) ? AppConfig.uuidNu
						.toString() : ppID.toString(),
				ppID.equals(AppConfig.uuidEpsilon) ? AppConfig.uuidNu
						.toString() : ppID.toString(),
				AppConfig.uuidNu.toString(),
				DateUtils.getTodayString() };
		ArrayList<String> paraList = new ArrayList<String>(Arrays.asList(paras));
		paraList.addAll(glidIds);
		ResultSet dataSet = DbUtils.queryHelper(sbSql.toString(), paraList.toArray(new String[0]));
		Table dc = dataSet.getTable(0);
		// Sorting is always by warehouse type first. With isUseKCLX false every row has cklx 0, so
		// only the second key decides the order.
		if (orderBy == 0) {
			dc.sort(new Field2("cklx"), new Field2("cpmc"));
		} else if (orderBy == 1) {
			dc.sort(new Field2("cklx"), new Field2("kykc"));
		} else {
			dc.sort(new Field2("cklx"), new Field2("kykc", Field2.SortOrder.DESC));
		}
		if (isLoadPPJG) {
			for (Row r : dc.rows) {
				// Quantities are read as int, so any fractional stock is truncated before being
				// formatted or priced.
				int kykc = r.getInt(r.table.getFieldIndex("KYKC"));
				int ycksl = r.getInt(r.table.getFieldIndex("ycksl"));
				int zlhsbl = r.getInt(r.table.getFieldIndex("ZLHSBL"));
				int zjhsbl = r.getInt(r.table.getFieldIndex("ZJHSBL"));
				String zjjldwmc = r.getString(r.table.getFieldIndex("ZJJLDWMC"));
				String zjldw = r.getString(r.table.getFieldIndex("ZJLDW"));
				String lsjldwmc = r.getString(r.table.getFieldIndex("LSJLDWMC"));
			
				String xskykc=formatQuantity(kykc, zlhsbl,
							zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSKYKC")] = xskykc;
				String xszrkc=formatQuantity(r.getInt(r.table.getFieldIndex("ZRKC")), zlhsbl,
								zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSZRKC")] = xszrkc;

				String xscksl=formatQuantity(r.getInt(r.table.getFieldIndex("CKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSCKSL")] = xscksl;
				
				String xsrksl=formatQuantity(r.getInt(r.table.getFieldIndex("RKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("XSRKSL")] = xsrksl;
				
				String xsycksl=formatQuantity(r.getInt(r.table.getFieldIndex("YCKSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("xsycksl")] = xsycksl;
				
				String xstzsl=formatQuantity(r.getInt(r.table.getFieldIndex("TZSL")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				
				r.values[r.table.getFieldIndex("xstzsl")] = xstzsl;
				String xssykc=formatQuantity(r.getInt(r.table.getFieldIndex("sykc")), zlhsbl,
				zjhsbl, zjjldwmc, zjldw, lsjldwmc);
				r.values[r.table.getFieldIndex("xssykc")] = xssykc;
				

				// A price lookup is made for every row, so the cost grows with the row count. It
				// expects a "price" entry and throws if that entry is null.
				HashMap<String, Object> ppjg = getPriceInfo(
						SegmentActivity.customerId,
						r.getUuid(r.table.getFieldIndex("cpid")),
						r.getUuid(r.table.getFieldIndex("ppid")));
				BigDecimal xsdj1 = (BigDecimal) ppjg.get("price");
				String ppxsdj = xsdj1.toPlainString();
				r.values[r.table.getFieldIndex("xsdj")] = ppxsdj;

				Object jgjb = ppjg.get("jgjb");
				int jgjbid = r.table.getFieldIndex("jgjb");
				r.setValue(jgjbid, jgjb);

				// The sales amount is the price times available stock plus YCKSL. For example, a
				// price of 2.50 with 10 + 4 units gives 35.00.
				BigDecimal ykje = xsdj1
						.multiply(BigDecimal.valueOf(kykc + ycksl));
				r.setDecimal("XSJE", ykje);

			}
		}

		return dc;
	}
    
    /**
     * 加载商品类别
     */
    public static Table loadCategoryOptions( UUID flbid,  UUID ckid,
			boolean v,
			boolean x)
    {
        String sql = "";
        // Each header row is joined with UNION ALL. PX 1 and 2 keep these headers ahead of the
        // real categories, which have PX 6, under the final ORDER BY.
        if (flbid.compareTo(AppConfig.uuidEpsilon) != 0)
        {
            sql += "SELECT '" + AppConfig.uuidNu + "' ID, '" + AppConfig.uuidNu
                    + "' FLBID, '全部' CPLBMC, 1 PX UNION ALL ";
        }

        if (flbid.compareTo(GuidHelper.emptyGuid()) == 0)
        {
            sql += "SELECT '" + AppConfig.uuidEpsilon + "' ID,'"
                    + AppConfig.uuidEpsilon + "' FLBID, '扫码/查询' CPLBMC, 2 PX UNION ALL ";
        }

        if (flbid.compareTo(AppConfig.uuidEpsilon) == 0)
        {
            sql += "SELECT '" + AppConfig.uuidEpsilon + "' ID,'"
                    + AppConfig.uuidEpsilon + "' FLBID, '查询结果' CPLBMC, 2 PX UNION ALL ";
        }

        ResultSet dataSet = null;
        String[] paras = null;
        // For an empty flbid, this returns the top-level categories that own products holding
        // stock. The placeholder pair ckid = emptyGuid widens the match to every warehouse under
        // the current warehouse.
        if (flbid.compareTo(ConvertUtils.emptyUuid) == 0)
        {
            sql += "select DISTINCT ID,FLBID, CPLBMC, 6 PX from xs_cplb where id in (";

            sql += "select distinct a.flbid as flbid from xs_cplb a ";
            sql += "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID  ";
            sql += "INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0  ";
            sql += "INNER JOIN XS_PP E ON E.ID = D.PPID ";
            sql += "INNER JOIN XS_KC F ON F.CPID = B.ID ";
            sql += "WHERE (F.CKID = ? OR (? = ? and f.ckid in (select id from xs_ck where zcckid = ? ))) AND B.SPSX = 0 ";

            // Stock filtering only applies when x is false. With v set, grouping adds the
            // production date, so a product is included if any single batch nets to non-zero.
            if (!x)
            {
                if (v)
                {
                    sql += " GROUP BY F.CPID,F.CKID, F.SCRQ HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
                else
                {
                    sql += " GROUP BY F.CPID,F.CKID HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
            }

            sql += ") AND SFZF = 0 ";
            paras = new String[]
            { ckid.toString(), ckid.toString(), GuidHelper.emptyGuid().toString(),
                    SegmentActivity.warehouseId.toString() };
        }
        else
        {
            sql += "SELECT DISTINCT A.ID,A.flbid as flbid , A.CPLBMC, 6 PX ";
            sql += "FROM XS_CPLB A ";
            sql += "INNER JOIN XS_CPDA B ON B.CPLBID = A.ID ";
            sql += " INNER JOIN XS_PPCPDY D ON D.CPID = B.ID AND D.SFZF = 0 ";
            sql += " INNER JOIN XS_PP E ON E.ID = D.PPID ";
            sql += "INNER JOIN XS_KC F ON F.CPID = B.ID ";
            sql += "WHERE (F.CKID = ? OR (? = ? and f.ckid in (select id from xs_ck where zcckid = ? ))) AND B.SPSX = 0 AND A.FLBID = ? AND A.SFZF = 0 ";

            if (!x)
            {
                if (v)
                {
                    sql += " GROUP BY F.CPID, F.SCRQ,F.CKID  HAVING SUM(F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
                else
                {
                    // HAVING is applied per product and warehouse group, not to a SUM.
                    sql += " GROUP BY F.CPID, F.CKID HAVING (F.ZRKC + F.RKSL - F.CKSL + F.TZSL - F.YCKSL) <> 0 ";
                }
            }

            paras = new String[]
            { ckid.toString(), ckid.toString(), GuidHelper.emptyGuid().toString(),
                    SegmentActivity.warehouseId.toString(), flbid.toString() };
        }

        dataSet = DbUtils.queryHelper(sql + " ORDER BY PX , CPLBMC COLLATE LOCALIZED asc ",
                paras);

        return dataSet.getTable(0);
    }
    
    /**
     * 填充商品价格字段
     */
    public static void fillPriceFields(Row row, BigDecimal xsdj, int zlhsbl,
            String jldw1, String jldw2, String jldw3)
    {
        // A null price fills display placeholders and blank unit names so the row can still be
        // shown.
        if (xsdj == null)
        {
            row.values[row.table.getFieldIndex("bigPrice")] = "--";
            row.values[row.table.getFieldIndex("smallPrice")] = "--";
            row.values[row.table.getFieldIndex("price")] = "0.00";
            row.values[row.table.getFieldIndex("bigUnitName")] = "";
            row.values[row.table.getFieldIndex("middleUnitName")] = "";
            row.values[row.table.getFieldIndex("smallUnitName")] = "";
        }
        else
        {
            // The big-unit price is the unit price times ZLHSBL, rounded to 3 places. For example,
            // 1.2345 × 12 gives 14.814.
            row.setDouble("bigPrice",NumberUtils.scaleDouble(xsdj.doubleValue() * zlhsbl, 3).doubleValue());
            row.setDouble("smallPrice",xsdj.setScale(3, BigDecimal.ROUND_HALF_UP).doubleValue());
            row.setDouble("price",xsdj.doubleValue());
            row.values[row.table.getFieldIndex("bigUnitName")] = jldw1;
            row.values[row.table.getFieldIndex("middleUnitName")] = jldw2;
            row.values[row.table.getFieldIndex("smallUnitName")] = jldw3;
        }
    }
    

    // 减少定货未还可用数量
	public static Row deductRemainingStock(UUID dhwhgzbmxid,
			BigDecimal sl, BigDecimal je) throws Exception {
		ResultSet result = DbUtils
				.queryHelper(
						"select * from xs_hhddcbhis where id = ?",
						new String[] { dhwhgzbmxid.toString() });
		Table dt = result.getTable(0);
		// This assumes the record exists. Reading row 0 of an empty result fails before any update
		// happens.
		Row r = dt.getRow(0);
		int sysl = r.getInt(r.table.getFieldIndex("sysl"));
		BigDecimal syje = r.getDecimal(r.table.getFieldIndex("syje"), -1);
		// Both amounts are compared as whole numbers: the requested quantity is truncated by
		// intValue, so 2.9 is treated as 2.
		if (sysl < sl.intValue()) {
			throw new Exception("订还货剩余量不足！");
		} else {
			sysl -= sl.intValue();
			// Once the quantity reaches zero, the remaining amount is forced to zero instead of
			// subtracted, so rounding leftovers are cleared.
			if (sysl == 0) {
				syje = BigDecimal.ZERO;
			} else {
				syje = syje.subtract(je);
			}

			r.setInt("sysl", sysl);
			r.setDecimal("syje", syje);

			// The database is updated after the in-memory row, with the amount passed as a double
			// string. A failed update leaves the returned row already changed.
			DbUtils.executeStatement(
					"update xs_hhddcbhis set sysl = ? , syje = ? where id = ? ",
					new String[] { sysl + "",
							syje.doubleValue() + "", dhwhgzbmxid.toString() });
		}
		return r;
	}    
    
	// 保存数据更新时间，存在则更新，否则插入
	public static boolean saveUpdateTime(DataUpdateRecord record) {
		boolean success = true;
		Table dt = DbUtils.queryHelper("select * from sys_sjgx where id = ?",
				new String[] { record.id }).getTable(0);
		ContentValues values = new ContentValues();
		long affected;
		// The existence check and the write are separate statements, so two concurrent callers for
		// a new id can both take the insert path.
		if (dt.getRowCount() <= 0) {
			values.put("id", record.id);
			values.put("gxsj", record.updateTime);
			affected = DbUtils.insert("sys_sjgx", values);
		} else {
			values.put("gxsj", record.updateTime);
			affected = DbUtils.update("sys_sjgx", values, "id = ?",
					new String[] { record.id });
		}
		// Returns false when no row is inserted or updated. Otherwise it returns true.
		return affected <= 0L ? false : success;
	}

	// 拆分逗号分隔的ID列表（可带单引号）
	private static ArrayList<String> splitIdList(String list) {
		ArrayList<String> ids = new ArrayList<String>();
		for (String part : list.split(",")) {
			String id = part.trim();
			// Only ids wrapped in single quotes are unquoted, and doubled quotes inside are
			// collapsed. For example, 'a''b' becomes a'b. Empty parts are kept as empty ids.
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1).replace("''", "'");
			}
			ids.add(id);
		}
		return ids;
	}
   
}
