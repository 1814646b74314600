/*
 * Runs one database query for an observable and emits the result once, then completes. The query
 * returns the distinct ids of xs_hhddcbhis rows for the given hhzbid whose product exists in
 * xs_cpda and whose sysl is above zero. It runs on whatever scheduler the subscriber chooses.
 */
package app.customer.archive;

import app.data.Table;
import app.util2.DbUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.UUID;

public class CustomerIdsOnSubscribe implements ObservableOnSubscribe<Table> {

	@Override
	public void subscribe(ObservableEmitter<Table> emitter) {
		Table customerIds = DbUtils.queryHelper(
                "select distinct a.id \n" +
                " from xs_hhddcbhis a\n" +
                "left join xs_cpda b on a.cpid = b.id\n" +
                " where \n" +
                "b.id is not null\n" +
                "and a.hhzbid = ? \n" +
                "and a.sysl > 0 ", new String[]{this.householdId.toString()}
		).getTable(0);
		emitter.onNext(customerIds);
		emitter.onComplete();
	}

	public final CustomerInfoAdapter.CustomerInfoItemView holder;

	public final UUID householdId;

	public CustomerIdsOnSubscribe(CustomerInfoAdapter.CustomerInfoItemView holder, UUID householdId) {
		this.holder = holder;
		this.householdId = householdId;
	}

}
