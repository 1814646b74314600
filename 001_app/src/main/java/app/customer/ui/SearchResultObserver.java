/*
 * Receives product search results as a Table and applies them to a ProductSearchFragment. In
 * load-more mode it appends rows, or on an empty page shows the no-more footer and ends the
 * refresh. Otherwise it replaces the adapter's rows, shows productRefresh only when nothing was
 * found and shows a "no results" toast only if the search field has text. Both errors and
 * completion end the refresh state through resetRefresh.
 */
package app.customer.ui;

import android.view.View;

import app.adapter.DelayListAdapter;
import app.data.Table;
import app.main.MainActivity;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SearchResultObserver implements Observer {
    public final ProductSearchFragment fragment;

    public SearchResultObserver(ProductSearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(Object content) {
        Table data = (Table) content;
        if (fragment.loadingMore) {
            if (data.getRowCount() > 0) {
                fragment.productAdapter.addAll(data.rows);
            } else {
                // An empty load-more page steps selectedCategoryIndex back by one.
                fragment.selectedCategoryIndex--;
                fragment.billRefresh.showNoMoreFooter(fragment.footerView);
                ProductSearchFragment.resetRefresh(fragment);
            }
        } else {
            if (data.getRowCount() > 0) {
                fragment.productRefresh.setVisibility(View.GONE);
            } else {
                fragment.productRefresh.setVisibility(View.VISIBLE);
                // The toast is skipped when the field is empty, so clearing the search never
                // reports "无查询结果".
                if (ValueHelper.editIsEmpty(fragment.searchView.editText) == false) {
                    MainActivity activity = fragment.activity;
                    UiHelper.showToast("无查询结果");
                }
            }
            DelayListAdapter adapter = fragment.productAdapter;
            // Selection is reset to -1 before the old rows are cleared, so no stale position
            // points into the new list.
            adapter.selectedPosition = -1;
            adapter.clear();
            adapter.addAll(data.rows);
        }
    }

    @Override
    public void onError(Throwable e) {
        // The refresh is ended and the error message shown as a toast; the adapter keeps its rows.
        ProductSearchFragment.resetRefresh(fragment);
        UiHelper.showToast(e.getMessage());
    }

    @Override
    public void onComplete() {
        ProductSearchFragment.resetRefresh(fragment);
    }
}
