/*
 * Groups list-selection pieces as public fields for callers to set: an adapter, a container
 * layout, a ListView and both item and view click listeners. Its static factory builds a
 * PopupCategoryFragment.
 */
package app.customer.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.dialog.BaseFragment;

public class ListSelectorFragment extends BaseFragment {

    public ArrayAdapter adapter;
    public LinearLayout listContainer;
    public ListView listView;
    public AdapterView.OnItemClickListener itemClickListener;
    public View.OnClickListener clickListener;

    public static PopupCategoryFragment newInstance() {

        return new PopupCategoryFragment();
    }
}
