/*
 * Describes a sale type by id, name and price. loadById reads one row of xt_mjcs, taking column 0
 * as id, 2 as name and 7 as price through ConvertUtils.toBigDecimalOrZero. An unknown id throws,
 * and the cursor is closed either way.
 */
package app.config;

import android.database.Cursor;

import app.util2.ConvertUtils;
import app.util2.DbUtils;

import java.math.BigDecimal;

public class SaleType {
	public String name;
	public int id;
	public BigDecimal price = new BigDecimal(0);
	public SaleType(int id, String name, BigDecimal price) {
		this.name = name;
		this.id = id;
		this.price = price;
	}
	
	public SaleType() {
	}
	
	public static SaleType loadById(int id) throws Exception {
		String sql = "select id, fid, mc, xgdm, bz, px, sfzf, jgb, lx " + 
				" from xt_mjcs " +
				" where id = " + id;
		Cursor c;
		c=DbUtils.rawQuery2(sql);
				
		try {
			if (c.moveToNext()) {
				SaleType st  = new SaleType();
				st.id = c.getInt(0);
				st.name = c.getString(2);
				st.price = ConvertUtils.toBigDecimalOrZero(c.getString(7));
				return st;
			}
			else {
				throw new Exception("没又找到指定id:" + id + "的销售类型。");
			}
		}finally {
			c.close();
		}
	}
}
