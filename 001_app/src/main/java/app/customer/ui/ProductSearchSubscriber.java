/*
 * Searches the local xs_cpda table for rows where any of seven text columns contains the owning
 * StockFragment's latest search text. It emits the matching ids as one quoted, comma-separated
 * string on an RxJava observable. The emit happens only while the keyword captured at construction
 * is still the owner's lastSearch, and the observable completes once a query has run.
 */
package app.customer.ui;

import android.database.Cursor;
import android.util.Log;

import app.util.bind.ValueHelper;
import app.util2.DbUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;

public class ProductSearchSubscriber implements ObservableOnSubscribe<String> {
    public final StockFragment owner;
    public final String keyword;

    public ProductSearchSubscriber(StockFragment owner, String keyword) {
        this.owner = owner;
        this.keyword = keyword;
    }

    @Override
    public void subscribe(ObservableEmitter<String> e) {
        // With no search text the query is skipped: searchKeyword is cleared and the method
        // returns without emitting or completing.
        if(owner.lastSearch.isEmpty()){
            owner.searchKeyword ="";
            return;
        }
        String keyword = owner.lastSearch;
        // There is one "%keyword%" pattern for each placeholder, seven in all, matching the seven
        // columns of the LIKE clause below; for example, "abc" becomes "%abc%".
        String[] args = new String[] { ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%"),
                ValueHelper.concatThree("%", keyword, "%") };
        ArrayList<String> ids = new ArrayList<>();
        final Cursor cursor = DbUtils
                .rawQueryWithArgs("select id from xs_cpda where " +
                        "(cpmc like ? or ggxh like ? or zjm like ? or cpbh like ? " +
                        "or tm like ? or zjtm like ? or zdwtm like ?)", args);
        while(cursor.moveToNext()) {
            String id1= cursor.getString(0);
            ids.add(id1);
        }
        cursor.close();
        // Only emit if no newer search has replaced this keyword.
        if (this.keyword == owner.lastSearch) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0, len = ids.size(); i < len; i++) {
                sb.append(ValueHelper.newBuilder("'").append(ids.get(i)).append("'").toString());
                if (i < len - 1) {
                    sb.append(",");
                }
            }
            // An empty result still yields a list element, so no ids gives "''", while ids a and b
            // give "'a','b'".
            if (ids.size() <= 0) {
                sb.append("''");
            }
            Log.d(StockFragment.TAG, ValueHelper.newBuilder("subscribe: ")
                    .append(sb.toString()).toString());
            e.onNext(sb.toString());
        }
        e.onComplete();
    }
}
