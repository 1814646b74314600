package app.customer.ui;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Table;

import g.a.f_2;
import g.a.i.b;

/**
 * Observer that loads a query result table into the host's group list. Completion, subscription
 * and errors are all ignored.
 */
public class DataObserver implements f_2 {
    public final AgreementCheckFragment host;
    
    public DataObserver(final AgreementCheckFragment fragment) {
        host = fragment;
    }
    
    @Override
    public void a() {
    }
    
    @Override
    public void a(final b disposable) {
    }
    
    @Override
    public void a(final Throwable t) {
    }
    
    @Override
    public void b(Object o) {
        // Assumes each emitted item is a Table. The adapter keeps both the table and its rows.
        Table dao = (Table)o;
        
        DelayBindRecyclerView.RecyclerAdapter adapter = host.groupData;
        adapter.data = dao;
        adapter.setItems(dao.rows);
    }
}
