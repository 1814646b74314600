package app.sales.query;

import app.config.DateText;

/**
 * The sync-record names some callers use; the queries themselves are SalesQueries' (inherited).
 */
public class StateStore extends SalesQueries {

	/** Update time of one table in sys_sjgx (see SalesQueries.getSyncRecord). */
	public static DateText getDateText(String tableName) {
		return getSyncRecord(tableName);
	}

	public static DateText load(String tableName) {
		return getSyncRecord(tableName);
	}

	/** Stores the update time of one table in sys_sjgx (see SalesQueries.saveSyncRecord). */
	public static boolean saveDateText(DateText record) {
		return saveSyncRecord(record);
	}

	public static boolean save(DateText record) {
		return saveSyncRecord(record);
	}

}
