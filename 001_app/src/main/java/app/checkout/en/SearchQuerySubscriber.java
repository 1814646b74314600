package app.checkout.en;

import app.data.Row;
import app.data.Table;
import app.sales.GiftUnit;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableEmitter;


public class SearchQuerySubscriber implements ObservableOnSubscribe<Table> {
    public final SalesCartFragment owner;
    public final String query;

    public SearchQuerySubscriber(SalesCartFragment owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void subscribe(ObservableEmitter<Table> e) {
        Table table = SalesCartFragment.buildProductListOf(owner, query);
        ObservableEmitter<Table> emitter = e;
        // A newer search text makes this result stale.
        if (!owner.searchPrefix.equals(query)) {
            // Completes without emitting, so the stale table never reaches the UI; giftUnit is
            // kept for the newer search.
            emitter.onComplete();
            return;
        }

        if (table == null) {
            emitter.onNext(new Table());
            emitter.onComplete();
            // Unit and quantity from speech apply to one search only, so they are cleared whatever
            // the outcome.
            owner.giftUnit = null;
            return;
        }
        // The unit and quantity are attached only when the match is unambiguous.
        if (table.getRowCount() == 1 && owner.giftUnit != null) {
            Row row = table.getRow(0);
            GiftUnit gift = owner.giftUnit;
            row.extras.put("yyxs", gift);
        }
        owner.giftUnit = null;
        emitter.onNext(table);
        emitter.onComplete();
    }
}
