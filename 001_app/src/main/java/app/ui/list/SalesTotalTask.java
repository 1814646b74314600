/*
 * Computes a sales total for a date range as an RxJava source that emits one BigDecimal and
 * completes. Six summing queries run in turn over the same two bound dates. Each result is rounded
 * to two places before being combined.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;
import app.util2.DateUtils;
import app.util2.DbUtils;


import java.math.BigDecimal;
import java.util.Date;

public class SalesTotalTask implements ObservableOnSubscribe<BigDecimal> {
	public final SelectableProductItem reportOwner;
	public final Date startDate;
	public final Date endDate;
	
	public SalesTotalTask(SelectableProductItem reportOwner, Date startDate, Date endDate) {
		this.reportOwner = reportOwner;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	@Override
	public void subscribe(ObservableEmitter<BigDecimal> e) {
		// Both dates are formatted the same way and bound to every query. The range is rq >= start
		// and rq < end, so the end date itself is excluded.
		String[] args = new String[] { DateUtils.formatDate(startDate), DateUtils.formatDate(endDate) };
		// Each sum is rounded half-up to two decimals before combining, so 10.005 becomes 10.01
		// before it is added.
		BigDecimal outerStockAmount = DbUtils.queryDecimal("select sum(hjje) je from xs_ckzbhis where cklxid in('303', '317') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal stockAmount = DbUtils.queryDecimal("select sum(hjje) je from xs_ckzb where cklxid in('303', '317') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal exitAmount = DbUtils.queryDecimal("select sum(hjje) je from xs_ckzb where cklxid in('304') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal outer_exitAmount = DbUtils.queryDecimal("select sum(hjje) je from xs_ckzbhis where cklxid in('304') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal orderAmount1=DbUtils.queryDecimal("select sum(zje) je from xs_ddzb where ddlx in('1401','1407') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		BigDecimal orderAmount2=DbUtils.queryDecimal("select sum(zje) je from xs_ddzb where ddlx in('1403') and rq >= ? and rq < ?", args).setScale(2,BigDecimal.ROUND_HALF_UP);
		// The total is both stock sums minus both exit sums plus both order sums. For example, 100
		// + 50 − 20 − 10 + 30 + 5 gives 155.00.
		BigDecimal total = BigDecimal.ZERO.add(outerStockAmount).add(stockAmount).subtract(exitAmount).subtract(outer_exitAmount).add(orderAmount1).add(orderAmount2);
		ObservableEmitter<BigDecimal> emitter = e;
		emitter.onNext(total);
		emitter.onComplete();
	}
}
