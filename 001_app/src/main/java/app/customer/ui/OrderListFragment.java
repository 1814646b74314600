/*
 * Lets the user pick a top-level category and then a subcategory, and shows the matching assets in
 * itemsPanel. Every query result is cached by category UUID, so each category query runs once per
 * id and map. onCategoryClick fills the subcategory list and the top-level asset list,
 * onItemSelected switches between them, and loadItems picks the cache by comparing against
 * selectedId. saveOrders turns the panel rows into a table, carries over attachment tables per
 * asset id and returns the table through activity.goBack. markTips flags categories that already
 * have items and refreshes the list on the main thread through uiHandler.
 */
package app.customer.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import app.adapter.CategoryAdapter;
import app.adapter.CategoryRecyclerAdapter;
import app.adapter.PlainRowAdapter;
import app.config.BillType;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.Bill;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.GuidHelper;

import java.util.UUID;

public class OrderListFragment extends BaseFragment {
    public com.ixrilor.android.control.SuperSwipeRefreshLayout refreshLayout;

    public ArrayMap<String, Row> itemsByName = new ArrayMap<>();
    public DelayBindRecyclerView rvItems;
    public ListView lvCategories;
    public FrameLayout emptyHint;
    public CategoryRecyclerAdapter itemsPanel;
    public Bill pageCache;
    /**
     * Subcategory tables, keyed by top-level category ID.
     */
    public ArrayMap<UUID, Table> itemsById = new ArrayMap<>();
    /**
     * Asset tables for a whole top-level category, keyed by selectedId.
     */
    public ArrayMap<UUID, Table> defaultItems = new ArrayMap<>();
    /**
     * Asset tables for single subcategories, keyed by currentId.
     */
    public ArrayMap<UUID, Table> otherItems = new ArrayMap<>();
    public CategoryAdapter categoryAdapter;
    public PlainRowAdapter itemAdapter;
    public UUID selectedId = GuidHelper.emptyGuid();
    public UUID currentId = GuidHelper.emptyGuid();

    public void onHideClick(View button) {
        emptyHint.setVisibility(View.GONE);
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        Row row = (Row) itemAdapter.getItem(position);
        UUID itemId = row.getUuid(row.table.getFieldIndex("ID"));
        currentId = itemId;
        // Row 0 is the 全部 entry set up by onCategoryClick, so its assets come straight from
        // defaultItems, which onCategoryClick has already filled for selectedId.
        if (position == 0) {
            itemsPanel.setData(defaultItems.get(selectedId));
        } else {
            loadItems(itemId);
        }
        categoryAdapter.selectedName = row.getString(row.table.getFieldIndex("ZCLBMC"));
        categoryAdapter.notifyDataSetChanged();
        emptyHint.setVisibility(View.GONE);
    }

    public void loadItems(UUID itemId) {
        DelayBindRecyclerView.RecyclerAdapter panel;
        SimpleArrayMap items;
        UUID id;
        // Only this id check chooses the cache; the other branch queries and reads by currentId,
        // not itemId, so callers set currentId first.
        if (itemId.equals(selectedId)) {
            if (!defaultItems.containsKey(selectedId))
                defaultItems.put(selectedId, SalesQueries.getAssetsByCategory(selectedId));
            panel = itemsPanel;
            items = defaultItems;
            id = selectedId;
        } else {
            if (!otherItems.containsKey(currentId))
                otherItems.put(currentId, SalesQueries.getAssetsByCategory(currentId));
            panel = itemsPanel;
            items = otherItems;
            id = currentId;
        }
        Table data = (Table) items.get(id);
        panel.setData(data);
    }

    public void onCategoryClick(View view) {
        // The view tag must hold the row index as an Integer, which this cast unboxes.
        int index = (int) view.getTag();
        Row row = categoryAdapter.getItem(index);
        int idIndex = row.table.getFieldIndex("ID");
        selectedId = row.getUuid(idIndex);
        categoryAdapter.selectedPosition = index;
        categoryAdapter.selectedName = "全部";
        categoryAdapter.notifyDataSetChanged();
        itemAdapter.selectedPosition = 0;
        if (!itemsById.containsKey(selectedId)) {
            itemsById.put(selectedId, SalesQueries.getAssetCategories(selectedId.toString()));
        }
        emptyHint.setVisibility(View.VISIBLE);
        Table items = itemsById.get(selectedId);
        // Tips are set on the shared thread pool while the rest of this method carries on; a
        // category gets tip true when any itemsByName row has a ZCLBID equal to its ID.
        CurrentApplication.threadPool.execute(() -> {
            //标记有资产的分类
            for (Row category : items.rows) {
                category.setBoolean("tip", false);
                for (String key : itemsByName.keySet()) {
                    UUID categoryId = category.getUuid(category.table.getFieldIndex("ID"));
                    Row item = itemsByName.get(key);
                    if (categoryId.equals(item.getUuid(item.table.getFieldIndex("ZCLBID")))) {
                        category.setBoolean("tip", true);
                        break;
                    }
                }
            }
        });
        Table categories = itemsById.get(selectedId);
        itemAdapter.clear();
        itemAdapter.addAll(categories.rows);
        // selectedPosition was reset to 0, so the first subcategory becomes currentId before the
        // top-level asset list is loaded.
        Row category = (Row) itemAdapter.getItem(itemAdapter.selectedPosition);
        currentId = category.getUuid(category.table.getFieldIndex("ID"));
        loadItems(selectedId);
    }


    public static OrderListFragment newInstance() {
        return new AssetFragment();
    }

    /**
     * With pending data the panel contents are saved and returned as a result; otherwise the
     * fragment goes back without one.
     */
    @Override
    public void reloadData() {
        //把内容存入pageCache
        if (this.pendingData != null) {
            saveOrders();
        } else {
            activity.goBack(false, null, true);
        }
    }

    public void saveOrders() {
        //把内容存入pageCache
        SimpleArrayMap assets = new ArrayMap<>();
        // Existing attachment tables are copied aside before the cache is cleared, so rows that
        // keep their KHGDZCID get their old table back.
        for (String key : pageCache.assetTables.keySet()) {
            assets.put(key, pageCache.assetTables.get(key));
        }
        pageCache.assetTables.clear();
        Table rows = Bill.assetSchema().clone();
        int index = 0;
        for (String key : itemsPanel.rowsById.keySet()) {
            Row row = itemsPanel.rowsById.get(key);
            String rowKey = row.getUuid(row.table.getFieldIndex("KHGDZCID")).toString();
            // A row with an empty GUID gets one generated from now plus index times 10 seconds;
            // the third row, at index 2, uses now plus 20 seconds, so ids from one pass differ in
            // time.
            if (rowKey == null || rowKey.isEmpty()
                    || rowKey.equals(GuidHelper.emptyGuid().toString())) {
                row.setUuid("KHGDZCID", GuidHelper.generateGuidAt(DateUtils.addSeconds(DateUtils.now(), index * 10)));
                rowKey = row.getUuid(row.table.getFieldIndex("KHGDZCID")).toString();
            }
            rows.addRow(row);
            // A row that already had an attachment table keeps it; any other row gets an empty
            // clone of the attachment schema.
            if (assets.containsKey(rowKey)) {
                ((SimpleArrayMap) pageCache.assetTables).put(rowKey,
                        assets.get(row.getUuid(row.table.getFieldIndex("KHGDZCID")).toString()));
            } else {
                Table attachments = Bill.attachmentSchema().clone();
                pageCache.assetTables.put(rowKey, attachments);
            }
            index++;
        }
        Message message = new Message();
        // The row table travels back in the message bundle under bean, with what set to the XZGDZC
        // code.
        message.what = BillType.XZGDZC.code;
        Bundle data = new Bundle();
        data.putSerializable("bean", rows);
        message.setData(data);
        activity.goBack(true, message, true);
    }

    @Override
    public void onPreLoad() {
        // Only a Message whose bill type has ordinal 11 refreshes the panel row at the position
        // stored in its bundle.
        if (pendingData instanceof Message) {
            Message message = (Message) pendingData;
            Bundle data = message.getData();
            if (BillType.fromCode(message.what).ordinal() == 11) {
                int position = data.getInt("position");
                itemsPanel.notifyItemChanged(position);
            }
        }
    }

    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // What 1 is the only message handled; markTips sends it so the category list refreshes
            // on the main thread wherever markTips runs.
            if (msg.what == 1) {
                categoryAdapter.notifyDataSetChanged();
            }
        }
    };

    public void markTips() {
        //标记已有资产的分类
        Table categories = categoryAdapter.table;
        // Same marking as in onCategoryClick, but over the whole category table and matching on
        // FLBID.
        for (Row category : categories.rows) {
            category.setBoolean("tip", false);
            for (String key : itemsByName.keySet()) {
                UUID categoryId = category.getUuid(category.table.getFieldIndex("ID"));
                Row item = itemsByName.get(key);
                if (categoryId.equals(item.getUuid(item.table.getFieldIndex("FLBID")))) {
                    category.setBoolean("tip", true);
                    break;
                }
            }
        }
        uiHandler.sendEmptyMessage(1);
    }
}
