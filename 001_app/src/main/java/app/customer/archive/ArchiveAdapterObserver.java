/*
 * Receives a Table of customer history from an RxJava stream and shows it in the tab's recycler
 * view. It wires bill-detail and month-navigation listeners into a fresh adapter and hides the
 * first text view once data arrives.
 */
package app.customer.archive;

import android.view.View;

import app.adapter.CustomerHistoryAdapter;
import app.data.Table;
import app.dialog.BillDetailPresenter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class ArchiveAdapterObserver implements Observer<Table> {
    public final CustomerVisitFragment.TabItemView callback;

    public ArchiveAdapterObserver(final CustomerVisitFragment.TabItemView tabItem) {
        callback = tabItem;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onError(Throwable e) {
    }

    @Override
    public void onNext(Table value) {
        // A new adapter is built for each emitted table, so a repeated emission replaces the list
        // instead of adding to it.
        CustomerHistoryAdapter historyAdapter = new CustomerHistoryAdapter(callback.getContext());
        historyAdapter.actionListener = new BillDetailPresenter(callback.getContext());
        historyAdapter.monthClickListener = new ArchiveHistoryNavListener(this);
        callback.binding.recyclerView.setAdapter(historyAdapter);
        historyAdapter.history = value;
        callback.binding.firstText.setVisibility(View.GONE);
    }

    @Override
    public void onComplete() {
    }
}
