/*
 * Reports whether a result set or a single table has any row. hasAnyRow stops at the first table
 * with a row and is false for zero tables.
 */
package app.config;

import app.data.ResultSet;
import app.data.Table;

public class ResultChecker {	
	
	public boolean hasAnyRow(ResultSet rs) {
		int tc = rs.getTableCount();
		for (int tix = 0; tix < tc; tix++) {
			if (hasRow(rs.getTable(tix))) {
				return true;
			}
		}
		return false;
	}
	
	public boolean hasRow(Table t) {
		return t.getRowCount() > 0;
	}
}
