package app.sales.query;

import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.sales.SalesDocument;
import app.config.AppConfig;
import java.math.BigDecimal;
import java.util.UUID;

public class SalesQueries {
		/**
		 * Lets a checked exception leave a method that declares none. The unchecked cast means the
		 * caller's "throw rethrow(e)" never returns and the original exception propagates
		 * unchanged.
		 */
		private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
			throw (T)thrown;
		}

		public static class Totals {
				public BigDecimal receivable = BigDecimal.ZERO;
				public BigDecimal received = BigDecimal.ZERO;
				public BigDecimal discount = BigDecimal.ZERO;
				public BigDecimal tax = BigDecimal.ZERO;
				public BigDecimal balance = BigDecimal.ZERO;
				public BigDecimal openingBalance = BigDecimal.ZERO;
				public BigDecimal netAmount = BigDecimal.ZERO;
				/**
				 * Default row cap of 2401 per query page. pageIndex starts at zero.
				 */
				public int rowLimit = 2401;
				public int pageIndex = 0;
				public int sortOrder = 0;
				public int status = 0;
		}

		public static Table getProductCategories2(UUID categoryId, UUID customerId) {
				// The first row is a fixed entry with the all-zero id, px 0 and qtbm '0000'. The
				// ordering by px puts it ahead of the per-customer rows (px 1), which are newest
				// first by rq.
				String sql = ValueHelper.appendUuid(ValueHelper.newBuilder("SELECT '00000000-0000-0000-0000-000000000000' ID,'"), AppConfig.uuidPhi, 
				"' FLBID,'0000' QTBM,'全部' CPLBMC,0 PX,'' rq, '' hhbh, '' bz, 0 count,0 tip ")
					.append(" union all select distinct a.id,'").append(categoryId.toString())
                    .append("' flbid,'000001' qtbm, a.hhbh cplbmc,1 px,a.rq,a.hhbh,a.bz, 0 count,0 tip from xs_hhddhis a")
					.append(" inner join xs_hhddcbhis b on a.id = b.hhzbid")
					.append(" inner join xs_ppcpdy c on b.cpid = c.cpid AND C.SFZF = 0 ")
					.append(" where a.khid = ? and a.sysl > 0 and b.sysl > 0 and a.sfzf = 0")
					.append(" order by px,rq desc ")
					.toString();
				// Only the customer id is bound. The category id is written into the SQL text as a
				// literal from UUID.toString.
				return DbUtils.queryHelper(sql, new String[]{customerId.toString()}).getTable(0);
		}

		public static String getAccountName(String id) {
				String sql = "SELECT KMMC FROM CW_KM WHERE ID = ?";
				return DbUtils.queryStringArgs(sql, new String[]{ id });
		}

		public static void deleteAttachment(UUID id) {
				try {
						DbUtils.executeStatement("DELETE FROM Attachment WHERE id = ?", 
						new String[] {
							id.toString()
						});
				} catch (Exception e) {
						// The "throw" keyword only satisfies the compiler's flow analysis. The
						// exception actually leaves from inside rethrow.
						throw rethrow(e);
				} 
		}

		/**
		 * Returns true only when all five updates commit. Any exception rolls the whole batch back
		 * and returns false.
		 */
		public static boolean clearDeletedFlags() {
				try {
						// Each statement binds false, true, false. Rows whose sfsc differs from
						// both boolean encodings are set to false, and rows already true or false
						// are left alone.
						String deliveryStatus1 = "update xs_ckzb set sfsc = ? where sfsc <> ? and sfsc <> ?";
						String deliveryStatus2 = "update XS_DDZB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String salesReceipt = "update CW_SFKCB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String confirmationNote= "update XS_HHDD set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						String attachmentSimple = "update XS_PDZB set sfsc = ? where  sfsc <> ? and sfsc <> ?";
						// The five updates run in one transaction so the tables never end up half
						// reset.
						DbUtils.beginTransaction2();
						String[] sqls = {
								deliveryStatus1,deliveryStatus2,salesReceipt,confirmationNote,attachmentSimple
						};
						for (int i = 0; i < sqls.length; i++) {
								DbUtils.executeStatement(sqls[i], new String[] { ConvertUtils.boolToString(false), ConvertUtils.boolToString(true), ConvertUtils.boolToString(false) });
						}
						DbUtils.commitTransaction();
						return true;
				} catch (Exception ex) {
						DbUtils.rollbackTransaction();
				} 
				return false;
		}

		public static Table getFixedAssets(UUID customerId) {
				String sql =
				ValueHelper.newBuilder("SELECT '' as KHGDZCID ")
					.append(", A.SL XZSL ")
					.append(", A.JE XZJE ")
					.append(", B.ZCLBID ")
					.append(", B.SL ")
					.append(", B.DJ ")
					.append(", B.ID GDZCID ")
					.append(", B.ZCMC ")
					.append(", B.ZCBM ")
					.append(", B.CD ")
					.append(", B.ZZS ")
					.append(", B.GGXH ")
									.append(", B.YHBZ ")
					.append(", C.JLDWMC ")
					.append(", D.FLBID ")
					.append("FROM XY_KHGDZC A ")
					.append("LEFT JOIN ZC_GDZC B ON A.GDZCID = B.ID ")
					.append("LEFT JOIN XS_JLDW C ON B.JLDWID = C.ID ")
					.append("INNER JOIN ZC_GDZCLB D ON B.ZCLBID = C.ID ")
					.append("WHERE A.XYID = ? AND A.SFZF = '0' AND B.SFZF = '0'")
					.toString(); 
				return DbUtils.queryHelper(sql, new String[] { customerId.toString() }).getTable(0);
		}

		public static Table getReceivableSummaries() {
				String sql =
				ValueHelper.newBuilder("SELECT ifnull(B.KHMC,'未关联上客户') khmc, C.PPMC AS CKLXMC, A.JE+A.SKJE AS HJJE ")
					.append("from cw_sfkcb A ")
					.append("INNER JOIN CW_SFKZB ZB ON A.SFKZBID = ZB.ID ")
					.append("left JOIN XS_KHDA B ON ZB.KHID = B.ID ")
					.append("left JOIN XS_PP C ON A.PPID = C.ID ")
					.append("where sfsc = '0' ")
					.append("union all ")
					.append("select ifnull(b.khmc,'未关联上客户') khmc,")
					.append("C.PPMC AS CKLXMC,")
					.append("A.JE AS HJJE ")
					.append(" from cw_cqkdzb A ")
					.append("left join xs_khda b on a.wldwid = b.id ")
					.append("left join xs_pp c on c.id = a.ppid ")
					.append("where sfsc = '0' ")
					.toString(); 
				return DbUtils.query(sql).getTable(0);
		}

		public static Table getReceivables(UUID customerId) {
				// Passing the empty GUID as the second argument to queryStockProducts selects the
				// receivables for this customer.
				return queryStockProducts(customerId, GuidHelper.emptyGuid());
		}

		//------------------------------历史应收账款-------------------
		public static Table getReceivableHistory(UUID customerId, UUID brandId) {
				// Only history rows with a remaining amount (syje > 0) are returned, oldest first.
				// fpje always starts at 0.00.
				String sql =	"select a.id,a.czrq,a.djbh djbh,a.je,a.syje syje ,0.00 fpje, a.bz from cw_cqkdzbhis a" +
								" where a.ppid = ? and a.wldwid = ? and a.syje > 0 order by a.czrq asc";
				return DbUtils.queryHelper(sql, new String[] {
					brandId.toString(), customerId.toString() 
				}).getTable(0);
		}

		public static void deleteOrderAndItems(UUID orderId) {
				String[] ids = new String[] { orderId.toString() };
				// Both statements bind the same id. The header is deleted first and the items
				// second, and no transaction groups them.
				DbUtils.executeWithArgs("delete from XS_DDZB where ID=?", ids);
				DbUtils.executeWithArgs("delete from XS_CKCB where DDZBID=?", ids);
		}

		// An empty salesman id selects the records of every salesman.
		public static Table getSalesmanRecords(UUID salesmanId) {
				// Binding the same id twice makes "? = ?" true only for the empty GUID. That
				// single query then serves both the "one salesman" and the "all salesmen" cases.
				String sql = "SELECT * FROM XS_YWYKQZB WHERE isUpload = 0 and (YWYID = ? or ? = ?)";
				return DbUtils.queryHelper(sql, new String[] { salesmanId.toString(), salesmanId.toString(), GuidHelper.emptyGuid().toString() }).getTable(0);
		}

		public static void deleteStockByWarehouse(UUID warehouseId) {
				DbUtils.executeStatement("delete from xs_kc where ckid = ?", new String[] { warehouseId
								.toString() });
		}

		//--------------------------------获取仓库-------------------------------------------
		public static Table getWarehouseList() {
				StringBuilder sql3 =
				ValueHelper.newBuilder("SELECT '")
					.append(GuidHelper.emptyGuid()).append("' ID, '不指定仓库' bjmc, 0 rowType, 2 SFZCK, '' zcckid, '' cklx ")
					.append("UNION ALL ")
					.append("SELECT '' ID, '主仓库' bjmc, 1 rowType, 1 SFZCK, '' zcckid, '' cklx ")
					.append(" UNION ALL ")
					.append("SELECT A.ID ID, A.CKMC BJMC, 0 rowType, A.SFZCK, A.ZCCKID ZCCKID, A.CKLX CKLX FROM XS_CK A INNER JOIN XS_YHCKDY B ON A.ID = B.CKID WHERE  A.SFZF = 0 UNION ALL ")
					.append("SELECT '' ID, '车辆仓库' bjmc, 1 rowType, 0 SFZCK, '' zcckid, '' cklx  ")
					.append("ORDER BY SFZCK DESC, rowType desc, ZCCKID, CKLX ");
				Table table = DbUtils.query(sql3.toString()).getTable(0);
				return table;
		}

		public static Table getSalesmanOrders(UUID salesmanId) {
				String sql = "SELECT * FROM XS_YWYKQCB WHERE ywyid = ? AND  sfsc = ? ORDER BY DDSJ ASC";
				return DbUtils.queryHelper(sql, new String[] { salesmanId.toString(), ConvertUtils.boolToString(false) }).getTable(0);
		}

		// Returns the warehouse only when it is assigned to the current user.
		public static Row findUserWarehouse(UUID warehouseId) {
				// The inner join with xs_yhckdy filters out warehouses that have no link row.
				// Voided warehouses return null as well.
				Table table = DbUtils.queryHelper("select a.* from xs_ck a inner join xs_yhckdy b on b.ckid = a.id where a.sfzf = '0' and a.id= ?",
					new String[] { warehouseId.toString() }).getTable(0);
				if (table.getRowCount() < 1) {
						return null;
				}
				return table.getRow(0);
		}

		public static Table getRegionOptions() {
				// Prepends an entry with the empty GUID and PX 0, so it sorts at or before the
				// real regions.
				ResultSet result = DbUtils.query(ValueHelper.newBuilder("SELECT '").append(GuidHelper.emptyGuid())
					.append("' ID,'<不设置区域>' BJMC, 0 PX UNION ALL  SELECT ID,QYMC bjmc,PX FROM XS_QY ORDER BY PX")
					.toString());
				// Returns null when the query yields no table, unlike most methods here, which
				// call getTable(0) directly.
				if (result.getTableCount() > 0) {
						return result.getTable(0);
				}
				return null;
		}

		public static Row findOutboundOrder(UUID orderId) {
				Table table = DbUtils.queryHelper("SELECT * FROM XS_CKZB WHERE ID= ?", new String[] { orderId.toString() }).getTable(0);
				if (table.getRowCount() <= 0) {
						return null;
				}
				return table.getRow(0);
		}

		public static Table getBjlxList() {
				return DbUtils.queryHelper("SELECT ID,BJMC,BJJC,BJSX,BJXX,PX FROM XT_BJLX WHERE SFZF = 0 ORDER BY PX", null).getTable(0);
		}

		public static Table getMainWarehouseOptions() {
				// The "b.id is not null" test makes the left join behave like an inner join. Only
				// main warehouses (SFZCK = 1) that have a user-warehouse link are listed.
				return DbUtils.query(ValueHelper.newBuilder("SELECT '").append(GuidHelper.emptyGuid())
					.append("' ID, '不指定仓库' bjmc UNION ALL  SELECT a.ID, a.CKMC AS BJMC FROM XS_CK a left join xs_yhckdy b on a.id = b.ckid  WHERE a.SFZCK = 1 AND a.SFZF = 0 and b.id is not null ")
					.toString()).getTable(0);
		}

		public static String getCustomerTypeName(UUID customerTypeId) {
				String sql = "SELECT LXMC FROM XS_KHLX WHERE ID = ?";
				String ret = DbUtils.queryStringArgs(sql, new String[] { customerTypeId.toString() });
				// A missing type maps to an empty string, never to null.
				if (ret == null) {
						return "";
				}
				return ret.toString();
		}

		public static Row findCustomer(UUID customerId) {
				ResultSet ret = DbUtils
						.queryHelper("select * from xs_khda where id = ? ", new String[] { customerId.toString() });
				// Both checks are needed. The result may hold no table, or a table with no rows,
				// and either case returns null.
				if (ret.getTableCount() > 0) {
						if (ret.getTable(0).getRowCount() > 0) {
								return ret.getTable(0).getRow(0);
						}
				}
				return null;
		}

		public static Table getSeriesList() {
				Table table = DbUtils.query(" SELECT  a.* FROM XS_XLDA a left join xs_ywyxldy b on a.id = b.xlid\n"
								+ "WHERE a.SFZF = 0 and b.sfzf = 0")
						.getTable(0);
				return table;
		}

		public static String getCustomerCategoryName2(UUID categoryId) {
				String sql = "SELECT B.KHLBMC || '_' || A.KHLBMC KHLBMC FROM XS_KHLB A INNER JOIN XS_KHLB B ON A.FLBID = B.ID WHERE A.ID = ?";
				String s1 = DbUtils.queryStringArgs(sql, new String[] { categoryId.toString() });
				// Joins the category to its parent through FLBID. A category without a parent
				// finds no row and yields "".
				if (s1 == null) {
						return "";
				}
				return s1.toString();
		}

		public static BigDecimal getSafetyCreditAmount(UUID customerId) {
				// Both the credit amount and the credit days are read from the settlement customer
				// when one is linked, not from the customer passed in.
				customerId = getRootCustomerId(customerId);
				String sql = "select aqqkje from xs_khda where id = ? ";
				return DbUtils.queryDecimal(sql, new String[] { customerId.toString() });
		}

		public static int getAvailableStock2(UUID productId) {
				// Available stock is zrkc - cksl + rksl + tzsl - ycksl, summed over main
				// warehouses only. For example 10 - 3 + 5 + 0 - 2 gives 10.
				String sql = " SELECT SUM(zrkc - cksl + rksl + tzsl - ycksl) KYKC "
					+" FROM  XS_KC A LEFT JOIN XS_CK B ON B.ID = A.CKID WHERE CPID = ? AND SFZCK = 1 ";
				return DbUtils.queryInt(sql, new String[] { productId.toString() });
		}

		public static Table getSeriesOptions() {
				Table table = DbUtils.query(" SELECT  id,xlmc as bjmc FROM XS_XLDA WHERE SFZF = 0 ").getTable(0);
				return table;
		}

		public static String getSafetyCreditDays(UUID customerId) {
				customerId = getRootCustomerId(customerId);
				int days = DbUtils.queryInt("select aqqkts from xs_khda where id = ? ", new String[] { customerId.toString() });
				// Zero days shows as "--". Any other count is shown as its digits, for example 30
				// becomes "30".
				return (days == 0) ? "--" : ValueHelper.concatIntString(days, "");
		}

		public static BigDecimal getProductPrice(UUID productId) {
				String sql = "SELECT JG FROM XS_CPDA WHERE ID = ?";
				BigDecimal ret = DbUtils.queryDecimal(sql, new String[] { productId.toString() });
				// A missing product or price reads as zero.
				if (ret == null) {
						return BigDecimal.ZERO;
				}
				return ret;
		}

		public static Row findEmployee(UUID salesmanId) {
				ResultSet result = DbUtils.queryHelper("select ygxm, zwmc, bmmc, dh, ywyid, zpdz from rs_ygda where ywyid = ?", 
					new String[] { salesmanId.toString() });
				Table table = result.getTable(0);
				if (table.getRowCount() < 1) {
						return null;
				}
				return table.getRow(0);
		}

		public static String getSeriesName(UUID seriesId) {
				String sql = " SELECT XLMC FROM XS_XLDA WHERE ID = ? ";
				String s1 = DbUtils.queryStringArgs(sql, new String[] { seriesId.toString() });
				if (s1 == null) {
						return "";
				}
				return s1;
		}

		public static Object reloadData(UUID documentId) {
				try {
						// Any failure, including a document that cannot be found, is printed and
						// swallowed. The method always returns null.
						SalesDocument docs = SalesDocument.findById(documentId);
						docs.upload();
				} catch (Exception e) {
						e.printStackTrace();
				}
				return null;
		}

		public static int countCustomerProducts(UUID customerId) {
				// The category id comes from KHLBID and is bound to the second placeholder. If the
				// customer has no row, the call to toString below depends on queryUuid not
				// returning null.
				UUID customerTypeId = DbUtils.queryUuid("SELECT KHLBID FROM XS_KHDA WHERE ID = ? ", new String[] { customerId.toString() });
				String sql =
				"select count(distinct b.cpid) from xs_tjfp a inner join xs_tj b on a.tjzbid = b.id"
							+ " inner join xs_ppcpdy c on c.cpid = b.cpid AND C.SFZF = 0 "
							+ " where (a.khid = ? or a.khlbid = ? or (a.khid = '00000000-0000-0000-0000-000000000000' and a.khlbid = '00000000-0000-0000-0000-000000000000')) and b.jsrq >= ? and b.ksrq <= ? "
					.toString();
				return DbUtils.queryInt(sql, new String[] { 
					customerId.toString(), 
					customerTypeId.toString(),
					DateUtils.getTodayString(), 
					DateUtils.getTodayString() 
				});
		}

		// Returns the settlement customer, or the customer itself when none is linked.
		public static UUID getRootCustomerId(UUID customerId) {
				String sql = "SELECT jskhda.ID FROM XS_KHDA khda "
				+ "inner join xs_khda jskhda on khda.jskhid = jskhda.id "
							+ "WHERE khda.ID = ? ";
				UUID jsKhid = DbUtils.queryUuid(sql, new String[] { customerId.toString() });
				// Relies on queryUuid returning the empty GUID, not null, when the join finds no
				// settlement customer. Otherwise compareTo would throw here.
				if (jsKhid.compareTo(GuidHelper.emptyGuid()) != 0) {
						return jsKhid;
				}
				return customerId;
		}

		public static void deleteWarehouseItems(UUID warehouseId) {
				DbUtils.executeStatement("delete from xs_ckcb where ddzbid = ?", new String[] { warehouseId
								.toString() });
		}

		public static boolean hasWarehouseItems(UUID orderId) {
				String sql = "SELECT 1 FROM XS_CKCB WHERE CKZBID = ? AND SFSC = ?";
				// True only when the query's first value is exactly 1. An order with no live items
				// yields something other than 1.
				return DbUtils.queryInt(sql, new String[] { orderId.toString(), ConvertUtils.boolToString(false) }) == 1;
		}

		public static Row findContract(UUID contractId) {
				return DbUtils.queryHelper("SELECT * FROM XY_CLXY WHERE ID = ?", new String[] { contractId.toString() }).getTable(0).getRow(0);
		}

}
