/*
 * Receives Table values from an RxJava stream and loads each into the host fragment's groupData
 * adapter; completion, subscription and errors are ignored.
 */
package app.customer.ui;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.data.Table;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class DataObserver implements Observer {
    public final AgreementCheckFragment host;
    
    public DataObserver(final AgreementCheckFragment fragment) {
        host = fragment;
    }
    
    @Override
    public void onComplete() {
    }
    
    @Override
    public void onSubscribe(final Disposable disposable) {
    }
    
    @Override
    public void onError(final Throwable t) {
    }
    
    @Override
    public void onNext(Object o) {
        // A non-Table emission fails this cast with ClassCastException.
        Table dao = (Table)o;
        
        DelayBindRecyclerView.RecyclerAdapter adapter = host.groupData;
        adapter.data = dao;
        // Both the whole table and its rows are handed to the adapter.
        adapter.setItems(dao.rows);
    }
}
