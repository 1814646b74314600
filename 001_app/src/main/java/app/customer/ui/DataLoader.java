/*
 * Runs a customer search for one keyword and emits the result only if the fragment's current
 * search text still equals that keyword; otherwise it completes without emitting, so an outdated
 * search produces no data.
 */
package app.customer.ui;

import app.data.Table;
import app.sales.Customer;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;


public class DataLoader implements ObservableOnSubscribe<Table> {
    public final CustomerListFragment2 source;
    public final String key;

    @Override
    public void subscribe(ObservableEmitter<Table> emitter) {
        // The query runs before the keyword check, so a search that has gone stale still costs a
        // full lookup.
        Table data = Customer.searchCustomers(key);
        // 仅当关键字仍是当前输入时才发送结果
        if (key.equals(source.searchText)) {
            emitter.onNext(data);
            emitter.onComplete();
        } else {
            emitter.onComplete();
        }
    }

    public DataLoader(CustomerListFragment2 source, String key) {
        this.source = source;
        this.key = key;
    }
}
