/*
 * RxJava source that loads one agreement's return plans from the local xy_fhjh table and emits
 * them as a single list, followed by completion.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import android.database.Cursor;

import app.sales.Agreement;
import app.sales.ReturnPlan;
import app.util2.DbUtils;
import app.util2.GuidHelper;


import java.util.ArrayList;
import java.util.List;

public class PendingPlanLoader implements ObservableOnSubscribe<List<ReturnPlan>> {
	public final SelectorView repository;
	public final Agreement contract;

	public PendingPlanLoader(SelectorView repository, Agreement contract) {
		this.repository = repository;
		this.contract = contract;
	}

	@Override
	public void subscribe(ObservableEmitter<List<ReturnPlan>> e) throws Exception {
		// A null id or the empty GUID fails with an exception before any query runs; thrown from
		// subscribe, it reaches the subscriber as onError.
		if(contract.id == null) throw new Exception("xyid 不能为null。");
		if(contract.id.equals(GuidHelper.emptyGuid())) throw new Exception("xyid 不能为空。");

		List<ReturnPlan> plans = new ArrayList<>();
		// Filters on the agreement id plus fixed sfzf and lx values and a nonzero syje. No match
		// yields an empty list, which is still emitted.
		Cursor cursor = DbUtils.rawQueryWithArgs("" +
						"select [id], [cpid], [sl], [je], [cjsj], [sfzf], [year], [month], [lx], [sysl], [syje], xyid, ppid, kmid" +
						" from xy_fhjh " +
						" where xyid = ? and sfzf = '0' and lx = '1'" +
						" and syje <> 0"
				, new String[] {contract.id.toString()});
		while(cursor.moveToNext()) {
			ReturnPlan plan = new ReturnPlan();
			plan.loadFromCursor(cursor);
			plans.add(plan);
		}
		cursor.close();

		ObservableEmitter loadEmitter = e;
		loadEmitter.onNext(plans);
		loadEmitter.onComplete();
	}
}
