package app.customer.ui;

import app.data.Table;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Shows the customers found for the typed keyword (DataLoader) in the customer list.
 */
public class CustomerSearchObserver implements Observer<Table> {
    public final CustomerListFragment2 fragment;

    public CustomerSearchObserver(CustomerListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(Table table) {
        fragment.nearbyAdapter.clear();
        fragment.nearbyAdapter.addAll(table.rows);
        fragment.nearbyAdapter.notifyDataSetChanged();
        // the search result is the whole list, so no further page is loaded
        fragment.refreshLayout.showNoMoreFooter(fragment.footerView);
        fragment.finishLoading();
    }

    @Override
    public void onError(Throwable e) {
        UiHelper.showToast("查询客户失败：" + e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
