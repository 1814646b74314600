/*
 * Holds the list, adapter, title and count text views, and a default warehouse name "正常库" for a
 * warehouse stock-count view. reloadData does not query anything; it calls activity.popFragment
 * with false, an empty string and true.
 */
package app.stocktake;

import android.widget.ListView;
import android.widget.TextView;

import app.dialog.BaseFragment;
import app.util2.GuidHelper;
import app.adapter.FlagItemAdapter;

import java.util.UUID;

public class StocktakeWarehouseFragment extends BaseFragment {

    public ListView listView;
    public FlagItemAdapter adapter;
    /**
     * The warehouse id starts as the empty GUID.
     */
    public UUID warehouseId = GuidHelper.emptyGuid();
    public String defaultWarehouseName = "正常库";
    public TextView titleText, countText, summaryText;

    public StocktakeWarehouseFragment() {
    }

    public static KcpdSearchDetailFragment newInstance() {
        return new KcpdSearchDetailFragment();
    }

    @Override
    public void reloadData() {
        activity.popFragment(false, "", true);
    }
}
