package app.customer.ui;

import android.widget.ArrayAdapter;

import app.data.Table;

import g.a.f_2;
import g.a.i.Disposable;

public class ListUpdateObserver implements f_2 {
    public final CustomerListFragment2 customerListFragment2;

    @Override
    public void b(Object o) {
        Table table = (Table) o;
        ArrayAdapter adapter = this.customerListFragment2.nearbyAdapter;
        adapter.clear();
        adapter.addAll(table.rows);
        this.customerListFragment2.nearbyAdapter.notifyDataSetChanged();
    }

    @Override
    public void a(Disposable disposable) {
    }

    @Override
    public void a() {
    }

    @Override
    public void a(Throwable th) {
    }

    public ListUpdateObserver(CustomerListFragment2 customerListFragment2) {
        this.customerListFragment2 = customerListFragment2;
    }
}
