/*
 * Reads the cached "gs" count from the host's row, queries the route's customer count and caches
 * it when the value is negative, clamps it to zero, stores it as the "xlbf" extra and posts it to
 * the host.
 */
package app.ui.list;

import app.config.AppConfig;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

public class CodeFetchTask
		implements Runnable {
	public final ProductCategoryItemView host;

	@Override
	public void run() {
		int cnt = host.data.getInt(host.data.table.getFieldIndex("gs"));
		if (cnt < 0) {
			cnt = SalesQueries.countRouteCustomers(AppConfig.getRouteId());
			host.data.setInt("gs", cnt);
		}
		if (cnt < 0)
			cnt = 0;
		host.data.extras.put("xlbf", ValueHelper.concatIntString(cnt, ""));
		host.postVisitCount(cnt);
	}

	public CodeFetchTask(ProductCategoryItemView host) {
		this.host = host;
	}
}
