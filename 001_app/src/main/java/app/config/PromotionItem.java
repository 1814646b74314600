/*
 * Holds one promotion line read from the local database by joining the line, promotion header,
 * product and brand-product tables. Constructors load it by line id, copy an existing row, or keep
 * the defaults. loadFromRow copies the columns into fields and builds a ProductInfo for the
 * product. loadChildren caches the lines of a promotion whose sfzf is '0', loadMainItem reloads
 * this object from the main-product line, and findItem looks up one line in this object's
 * promotion.
 */
package app.config;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PromotionItem {
	public ProductInfo product;
	/**
	 * The defaults are empty UUIDs, zero and "". An item whose load finds no row keeps them, with
	 * product left null.
	 */
	public UUID promotionId = ConvertUtils.emptyUuid;
	//促销名称
	public String promotionName = "";
	public UUID itemId = ConvertUtils.emptyUuid;
	public UUID productId = ConvertUtils.emptyUuid;
	//数量
	public BigDecimal quantity = BigDecimal.ZERO;
	public BigDecimal unitPrice = BigDecimal.ZERO;
	
	//标识是否为主产品
	public boolean isMainProduct = false;
	public String productName = "";
	//对应xs_cxzb表的DDWSL字段
	public BigDecimal orderedQuantity = BigDecimal.ZERO;
	//对应xs_cxzb表的XDWSL字段
	public BigDecimal soldQuantity = BigDecimal.ZERO ;
	
	public int saleType = 0;
	
	public final int getSaleType() {
		return saleType;
	}

	/**
	 * Appends ch count times, so (3, '-') gives "---", and a zero or negative count gives "".
	 */
	public final String repeatChar(int count, char ch) {
		String text = "";
		for (int i = 0; i < count; i++) {
			text += ch;
		}
		return text;
	}
	
	/**
	 * Callers append a where clause. The inner joins drop any line without a product or without a
	 * brand mapping whose SFZF is 0. ppmc is always an empty constant column.
	 */
	public String baseQuery = "select b.jsRQ,b.cxmc," +
			"a.cxzbid,a.id,a.sl,a.dj,a.Sfzcp,a.cpid,"
			+ "e.ppid,c.cpmc," + "c.bzq,c.ggxh,'' ppmc,"
			+ "c.sljfxs,c.jejfxs,c.tm,c.zjtm,B.DDWSL, B.XDWSL,B.LX "
			+ "from xs_cxcb a " + 
			"inner join xs_cxzb b on a.cxzbid = b.id " + 
			"inner join xs_cpda c on a.cpid = c.id "
			+ "inner join xs_ppcpdy e on e.cpid = c.id AND E.SFZF = 0  ";
	
	/**
	 * If no table or no row comes back, nothing is loaded and the fields keep their defaults.
	 */
	public PromotionItem(UUID id) {
		String sql = baseQuery + " where a.id = ?";
 		ResultSet rs = DbUtils.queryHelper(sql, new String[]{id.toString()});
		if (rs.getTableCount() > 0 && rs.getTable(0).getRowCount() > 0) {
			loadFromRow(rs.getTable(0).rows.get(0));
		}
	}
	 
	public PromotionItem(Row row) {
		loadFromRow(row);
	}
	
	public PromotionItem() {
		
	}
	
	public final void loadFromRow(Row row) {
		promotionId = row.getUuid(row.table.getFieldIndex("cxzbid"));
		promotionName = row.getString(row.table.getFieldIndex("cxmc"));
		itemId = row.getUuid(row.table.getFieldIndex("id"));
		productId = row.getUuid(row.table.getFieldIndex("cpid"));
		row.getUuid(row.table.getFieldIndex("ppid"));
		quantity = row.getDecimal(row.table.getFieldIndex("sl"), -1);
		unitPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
		isMainProduct = row.getBoolean("Sfzcp");
		productName = row.getString(row.table.getFieldIndex("cpmc"));
		row.getString(row.table.getFieldIndex("bzq"));
		row.getString(row.table.getFieldIndex("ggxh"));
		row.getString(row.table.getFieldIndex("ppmc"));
		row.getDecimal(row.table.getFieldIndex("sljfxs"), -1);
		row.getDecimal(row.table.getFieldIndex("jejfxs"), -1);
		orderedQuantity = row.getDecimal(row.table.getFieldIndex("DDWSL"), -1);
		soldQuantity = row.getDecimal(row.table.getFieldIndex("XDWSL"), -1);
		// saleType comes from the LX column of the promotion header.
		saleType = row.getInt(row.table.getFieldIndex("LX"));
		if (row.getString(row.table.getFieldIndex("tm")).equals("") == false) {
			row.getString(row.table.getFieldIndex("tm"));
		} else {
			if (row.getString(row.table.getFieldIndex("zjtm")).equals("") == false) {
				row.getString(row.table.getFieldIndex("zjtm"));
			}
		}
		// A new ProductInfo is built for every row loaded, from the product id just read.
		product = new ProductInfo(productId);
	}
	
	public List<PromotionItem> children  = null;
	/**
	 * Once children is set, the cached list is returned whatever promotionId is passed. No table
	 * gives null, while an empty table caches an empty list.
	 */
	public final List<PromotionItem> loadChildren(UUID promotionId) {
		if(children != null) {
			return children;
		}
		String sql = baseQuery + "  where a.cxzbid = ? and a.sfzf = '0'";
 		ResultSet rs = DbUtils.queryHelper(sql, new String[]{promotionId.toString()});
		if (rs.getTableCount() <= 0) {
			return null;
		}
		Table table = rs.getTable(0);
		children = new ArrayList<PromotionItem>();
		for(Row r :table.rows) {
			children.add(new PromotionItem(r));
		}
		return children;
	}
	
	/**
	 * This object's fields are overwritten from the first main-product line. The method returns
	 * false, leaving the fields untouched, when there is none.
	 */
	public final boolean loadMainItem(UUID promotionId) {
		String sql = baseQuery + "  where A.SFZCP='1' AND a.cxzbid = ?  and a.sfzf = '0' ";
 		ResultSet rs = DbUtils.queryHelper(sql, new String[]{promotionId.toString()});
		if (rs.getTableCount() <= 0) {
			return false;
		}
		Table table = rs.getTable(0);
		if (table.rows.size() <= 0) return false;
		loadFromRow(table.rows.get(0));
		return true;
	}
	
	/**
	 * The promotion id comes from this object's field, so the item must be loaded first. The
	 * parameters shadow the fields of the same name. The result is a new item or null.
	 */
	public PromotionItem findItem(UUID productId, boolean isMainProduct) {
		String sql = baseQuery + " where  a.CPID = ?  and a.cxzbid = ? and a.sfzcp = ? and a.sfzf = '0' ";
 		ResultSet rs = DbUtils.queryHelper(sql, new String[]{productId.toString(), promotionId.toString(), ConvertUtils.boolToString(isMainProduct)});
		if (rs.getTableCount() <= 0 ) {
			return null;
		}
		Table table = rs.getTable(0);
		if (table.rows.size() <= 0) return null;
		PromotionItem item = new PromotionItem();
		item.loadFromRow(table.rows.get(0));
		return item;
	}
}
