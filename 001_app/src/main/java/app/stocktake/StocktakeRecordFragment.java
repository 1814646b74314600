/*
 * Lists stock-count records for one warehouse over a date range. loadRecords maps the checked tab
 * to a warehouse id taken from UserSession, queries SalesQueries and replaces the adapter's
 * contents. Tab changes and setDateRange both end by calling loadRecords.
 */
package app.stocktake;

import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.adapter.SimpleItemAdapter2;
import app.config.UserSession;
import app.sales.query.SalesQueries;

import d.t.JsonUtil;

import java.util.Date;
import java.util.UUID;

public class StocktakeRecordFragment extends BaseFragment {

    public RadioGroup tabGroup;
    public ListView listView;
    public ScrollView emptyView;
    public SimpleItemAdapter2 adapter;
    public UUID warehouseId = GuidHelper.emptyGuid();
    /**
     * The default range runs from now to one day later.
     */
    public Date startDate = DateUtils.now();
    public Date endDate = DateUtils.addDays(DateUtils.now(), 1);
    /**
     * The field is static, so the last checked tab index is shared by every instance.
     */
    public static int selectedTabIndex = 0;

    public StocktakeRecordFragment() {
    }

    public static KcpdSearchFragment newInstance() {
        return new KcpdSearchFragment();
    }

    public final void loadRecords() {
        // Index 0 maps to the company id, 1 to the salesman id and 2 to the division id. Any other
        // index keeps the previous warehouseId.
        selectedTabIndex = JsonUtil.getCheckedIndex(tabGroup);
        switch (selectedTabIndex) {
            case 0:
                warehouseId = UserSession.companyId;
                break;
            case 1:
                warehouseId = UserSession.salesmanId;
                break;
            case 2:
                warehouseId = UserSession.divisionId;
                break;
        }
        Table table = SalesQueries.queryStockCheckList(startDate, endDate, warehouseId);
        // clear followed by addAll replaces the list instead of appending to it.
        adapter.clear();
        adapter.addAll(table.rows);
    }

    public void onTabChanged(RadioGroup group, int checkedId) {
        loadRecords();
    }

    public void setDateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        // One day is added to the end date, so picking the 5th as the end queries up to the 6th.
        this.endDate = DateUtils.addDays(endDate, 1);
        loadRecords();
    }
}
