/*
 * Drives a two-level list. loadItems fills detailList with category counts under parentId, selects
 * the first row and records its ID in selectedId. loadDetails then fills secondList with products
 * for that ID. The adapters must be assigned before either method runs, and loadItems must run
 * first.
 */
package app.customer.ui;

import android.widget.ListView;

import app.adapter.SelectableListAdapter4;
import app.adapter.SimpleRowAdapter;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util2.GuidHelper;

import java.util.UUID;

public class SyncListFragment extends BaseFragment {
    public ListView detailList,mainList,secondList;
    public SelectableListAdapter4 itemAdapter;
    public SelectableListAdapter4 detailAdapter;
    public SimpleRowAdapter secondAdapter;
    public UUID parentId = GuidHelper.emptyGuid();
    public UUID selectedId = GuidHelper.emptyGuid();
   //是否有修改权限
    public static boolean hasSavedFlag() {
        UUID id = UserSession.userId;
        UUID groupId = UUID.fromString("B8F4AB42-B5A0-4C97-8CDF-E28032B61D1C");
        Row row = SalesQueries.fetchUserCdPermission(id,groupId);
        return row == null || row.getBoolean("Field1");
    }
    public final void loadItems(){
        Table t =  SalesRepository.getCategoryCounts(parentId);
        // The selection is reset to 0 so the first row is the one whose ID is recorded below.
        itemAdapter.selectedIndex=0;
        itemAdapter.clear();
        itemAdapter.addAll(t.rows);
        detailList.setAdapter(itemAdapter);
        if (itemAdapter.getCount() > 0) {
            Row row =  (Row)itemAdapter.getItem(itemAdapter.selectedIndex);
            selectedId = row.getUuid(row.table.getFieldIndex("ID"));
        }else{
            // An empty result stores the empty GUID, which makes loadDetails skip its search.
            selectedId = GuidHelper.emptyGuid();
        }

    }
    public final void loadDetails(){
        // With no category selected, secondList keeps its previous contents.
        if(selectedId.compareTo(GuidHelper.emptyGuid())==0)
            return;
        Table t = SalesQueries.searchProducts("",GuidHelper.emptyGuid(),selectedId,true);
        // -1 leaves no product row selected after a reload.
        secondAdapter.selectedIndex = -1;
        secondAdapter.table = t;
        secondAdapter.clear();
        secondAdapter.addAll(secondAdapter.table.rows);
        secondList.setAdapter(secondAdapter);

    }
}
