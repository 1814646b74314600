/*
 * Produces one stock description string for a sale row as an RxJava source. subscribe asks the
 * editor for the text using the editor's own stockId plus the request id, date, amount, label,
 * code, note and count captured at construction. It then emits that string and completes.
 */
package app.ui.list;

import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class RowSummaryTask implements ObservableOnSubscribe<String> {
	public final SaleRowEditor2 exporter;
	public final UUID requestId;
	public final Date date;
	public final BigDecimal amount;
	public final String label;
	public final String code;
	public final String note;
	public final int count;
	
	public RowSummaryTask(SaleRowEditor2 exporter, UUID requestId, Date date, BigDecimal amount, String label, String code, String note, int count) {
		this.exporter = exporter;
		this.requestId = requestId;
		this.date = date;
		this.amount = amount;
		this.label = label;
		this.code = code;
		this.note = note;
		this.count = count;
	}
	
	@Override
	public void subscribe(ObservableEmitter<String> e) {
		// The work runs on whatever scheduler subscribes, since nothing here chooses a thread.
		String text = exporter.stockTextOnDate(exporter.stockId, requestId, date, amount, label, code, note, count);
		// The cast expects a ObservableEmitter emitter; any other c_2 throws ClassCastException.
		ObservableEmitter<String> emitter = e;
		emitter.onNext(text);
		emitter.onComplete();
	}
}
