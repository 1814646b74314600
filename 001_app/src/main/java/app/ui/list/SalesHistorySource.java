/*
 * Emits the customer's most recent sale or order as a one-row Table, then completes.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.data.Table;
import app.util2.DbUtils;
import app.sales.Customer;


public class SalesHistorySource implements ObservableOnSubscribe<Table> {

	public final CustomerItemView dataSource;
	public final Customer customer;

	@Override public void subscribe(ObservableEmitter<Table> e) {
		// The union of two sale tables and one order table is sorted by rq descending, and limit
		// 0,1 keeps only the newest row; the same customer id fills each of the three
		// placeholders.
		String sql =
				"select '销售' lbmc, hjje, rq from xs_ckzb\n" +
						"where cklxid = 303\n" +
						" and khid = ?\n" +
						"union\n" +
						"select '销售' lbmc, hjje, rq from xs_ckzbhis\n" +
						"where cklxid = 303\n" +
						" and khid = ?\n" +
						"union\n" +
						"select '订单' lbmc, zje hjje, rq from xs_ddzb\n" +
						"where ddlx = 1401\n" +
						" and khid = ?\n" +
						"order by rq desc\n" +
						"limit 0,1\n";
		final String id = customer.id.toString();
		String[] params = {id, id, id};
		// The query runs on whichever thread subscribes, and an exception thrown here reaches the
		// observer as onError.
		Table result = DbUtils.queryHelper(sql, params).getTable(0);
		// The cast relies on the emitter being the library's ObservableEmitter implementation.
		ObservableEmitter<Table> emitter = e;
		emitter.onNext(result);
		emitter.onComplete();
	}

	public SalesHistorySource(CustomerItemView dataSource, Customer customer) {
		this.dataSource = dataSource;
		this.customer = customer;
	}
}
