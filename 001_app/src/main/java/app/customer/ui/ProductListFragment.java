/*
 * Product list screen that holds a scroll view, a plain list, an expandable list and their two
 * adapters, while newInstance builds and returns a new PaymentDetailFragment.
 */
package app.customer.ui;

import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ScrollView;

import app.adapter.ProductCellAdapter;
import app.adapter.SaleExpandableAdapter;
import app.dialog.BaseFragment;

public class ProductListFragment extends BaseFragment {

    public ScrollView scrollView;
    public ListView listView;
    public ExpandableListView expandableList;

    public ProductCellAdapter productController;
    public SaleExpandableAdapter dataPresenter;

    public static PaymentDetailFragment newInstance() {
        return new PaymentDetailFragment();
    }
}
