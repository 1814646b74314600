package app.customer.ui;

import app.data.Table;
import app.sales.Customer;

import g.a.c_2;
import g.a.d_2;
import g.a.l.e.a.b;

public class DataLoader implements d_2<Table> {
    public final CustomerListFragment2 source;
    public final String key;

    @Override
    public void a(c_2<Table> emitter) {
        Table data = Customer.searchCustomers(key);
        // 仅当关键字仍是当前输入时才发送结果
        if (key.equals(source.currentKeyword)) {
            ((b.a) emitter).a(data);
            ((b.a) emitter).c();
        } else {
            ((b.a) emitter).c();
        }
    }

    public DataLoader(CustomerListFragment2 source, String key) {
        this.source = source;
        this.key = key;
    }
}
