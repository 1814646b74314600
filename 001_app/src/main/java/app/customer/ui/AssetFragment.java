/*
 * Shows product categories in a ListView, the assets of the selected category in a recycler list,
 * and a ListSelectorFragment in a side frame. It reruns markTips on the shared thread pool
 * whenever an update.asset.status broadcast arrives. onCreate installs this fragment's own
 * OnViewChangedNotifier, registers the fragment with it, builds the three adapters and registers
 * the receiver, then restores the previous notifier. onViewCreated fires that notifier, which
 * calls onViewChanged to look up views, wire clicks, load categories, pick the first one and cache
 * its assets in defaultItems. Finish always calls saveOrders, while back saves only when
 * pendingData is set; onDestroyView drops view references and onDestroy unregisters the receiver.
 */
package app.customer.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapter.PlainRowAdapter;
import app.adapter.CategoryAdapter;
import app.adapter.CategoryAdapter;
import app.adapter.CategoryRecyclerAdapter;
import app.adapter.SaleTagButton;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.UUID;

public final class AssetFragment extends OrderListFragment implements HasViews, OnViewChangedListener {
    /**
     * 组件事件总线
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * 视图根
     */
    public View rootView;

    /**
     * 资产状态变化的广播过滤
     */
    public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * 收到资产状态变化后在线程池中刷新
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OrderListFragment orderListFragment = AssetFragment.this;
            // Runs markTips on the application thread pool rather than on the thread that delivers
            // the broadcast; broadcasts arrive only between registerReceiver in onCreate and
            // unregisterReceiver in onDestroy.
            CurrentApplication.threadPool.execute(() -> orderListFragment.markTips());
        }
    };

    @Override
    public void onViewChanged(HasViews finder) {
        // Lookups go through internalFindViewById, so each returns null while rootView is unset;
        // the three fields found here are cleared again in onDestroyView.
        this.lvCategories = (ListView) finder.internalFindViewById(R.id.asset_category_listView);
        rvItems = (DelayBindRecyclerView) finder.internalFindViewById(R.id.asset_info_recyclerView);
        emptyHint = (FrameLayout) finder.internalFindViewById(R.id.asset_categoryTwo_frameLayout);
        View backView = finder.internalFindViewById(R.id.asset_title_back);   // 回退
        View finishView = finder.internalFindViewById(R.id.asset_finish_btn);   // 完成

        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderListFragment fragment = AssetFragment.this;
                    // With pendingData set, back goes through saveOrders just as the finish button
                    // does; without it the fragment is popped and nothing is saved.
                    if (fragment.pendingData != null) {
                        fragment.saveOrders();
                    } else {
                        fragment.activity.popFragment(false, null, true);
                    }
                }
            });
        }

        if (finishView != null) {
            finishView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AssetFragment.this.saveOrders();
                }
            });
        }

        // 分类监听事件
        AdapterView categoryList = this.lvCategories;
        if (categoryList != null) {
            categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    OrderListFragment fragment = AssetFragment.this;
                    // emptyHint is the frame that holds the ListSelectorFragment committed at the
                    // end of onViewChanged, so any category click hides that second list.
                    fragment.emptyHint.setVisibility(View.GONE);
                    CategoryAdapter adapter = fragment.categoryAdapter;
                    adapter.selectedPosition = position;

                    Row row = adapter.getItem(position);
                    // selectedName comes from the clicked row's COUNT column; the adapter is
                    // redrawn with it at the end of this handler.
                    adapter.selectedName = row.getString(row.table.getFieldIndex("COUNT"));

                    // 选中的分类有变化或正在编辑产品时，重新加载商品
                    UUID currentSelectedId = fragment.selectedId;
                    CategoryAdapter categoryAdapter = fragment.categoryAdapter;
                    Row categoryRow = categoryAdapter.getItem(categoryAdapter.selectedPosition);
                    // Items reload when the clicked category's ID differs from selectedId or when
                    // currentId is not the empty GUID; clicking the already selected category
                    // while nothing is being edited only redraws the highlight. selectedId is not
                    // null here because onViewChanged sets it on every path.
                    if (currentSelectedId.compareTo(categoryRow.getUuid(categoryRow.table.getFieldIndex("ID"))) != 0 ||
                            fragment.currentId.compareTo(GuidHelper.emptyGuid()) != 0) {
                        // currentId is reset first, so a later click on the same category no
                        // longer forces a reload.
                        fragment.currentId = GuidHelper.emptyGuid();   // 将正在编辑的产品 id 设为空
                        CategoryAdapter categoryAdapter2 = fragment.categoryAdapter;
                        Row selectRow = categoryAdapter2.getItem(categoryAdapter2.selectedPosition);
                        fragment.selectedId = selectRow.getUuid(selectRow.table.getFieldIndex("ID")); // 新选择的分类 id 赋值
                        fragment.loadItems(fragment.selectedId);
                    }

                    // Runs even when nothing was reloaded, so the highlight follows the new
                    // selectedPosition.
                    fragment.categoryAdapter.notifyDataSetChanged(); // 通知列表更新
                }
            });
        }

        // 商品列表初始化
        rvItems.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));   // 布局
        Table table = SalesQueries.getProductCategories();   // 产品分类
        CategoryAdapter adapter = this.categoryAdapter;
        // selectedPosition is set to 0 before rows are added so the first category becomes the
        // default choice below.
        adapter.selectedPosition = 0;
        adapter.table = table;
        // Clearing before addAll keeps rows from doubling when the view is rebuilt and
        // onViewChanged runs again.
        adapter.clear();
        adapter.addAll(table.rows);
        UUID selectedId;
        // 默认选第一个
        if (this.categoryAdapter.getCount() > 0) {
            CategoryAdapter categoryAdapter = this.categoryAdapter;
            Row row = categoryAdapter.getItem(categoryAdapter.selectedPosition);
            selectedId = row.getUuid(row.table.getFieldIndex("ID"));
        } else {  // 如果列表里没有分类项，则设为空guid
            selectedId = GuidHelper.emptyGuid();
        }
        this.selectedId = selectedId;


        // listView 的 点击事件
        this.categoryAdapter.clickListener = this::onCategoryClick;
        // 将 categoryAdapter 与 lvCategories 进行关联
        this.lvCategories.setAdapter(this.categoryAdapter);


        // 查询默认商品
        SimpleArrayMap h2 = this.defaultItems;
        UUID uuid = this.selectedId;
        // defaultItems caches the asset table per category ID; the entry written here is read
        // straight back to fill itemsPanel.
        h2.put(uuid, SalesQueries.getAssetsByCategory(uuid));

        // 初始化 商品
        CategoryRecyclerAdapter infoAdapter = this.itemsPanel;
        // itemsPanel is given the same itemsByName map object the fragment holds.
        infoAdapter.rowsById = this.itemsByName;
        infoAdapter.setData(this.defaultItems.get(this.selectedId));
        rvItems.setAdapter(this.itemsPanel);  // 与rvItems 进行 关联

        // Called only after the adapters are bound; it is the same call the broadcast receiver
        // makes.
        CurrentApplication.threadPool.execute(this::markTips);

        // 右边第二个详细商品列表
        PopupCategoryFragment selectorFragment = ListSelectorFragment.newInstance();
        // The selector shares itemAdapter with this fragment and reports item and hide clicks back
        // to onItemSelected and onHideClick.
        selectorFragment.adapter = this.itemAdapter;
        selectorFragment.itemClickListener = this::onItemSelected;
        selectorFragment.clickListener = this::onHideClick;

        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        // Committed into the same frame that emptyHint refers to, so hiding emptyHint hides this
        // selector as well.
        ValueHelper.commitFragment(supportFragmentManager, R.id.asset_categoryTwo_frameLayout, selectorFragment);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier installs eventBus as the current notifier and returns the previous one;
        // registering here puts this fragment on eventBus, which is how notifyViewChanged in
        // onViewCreated reaches onViewChanged.
        OnViewChangedNotifier eventBus = this.eventBus;
        OnViewChangedNotifier eventBus2 = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();

        // The adapters are built before any view exists because onViewChanged uses them as soon as
        // it runs.
        categoryAdapter = new CategoryAdapter(activity, this);
        FragmentActivity activity2 = getActivity();
        itemAdapter = new PlainRowAdapter(activity2, this);
        FragmentActivity activity3 = getActivity();
        itemsPanel = new SaleTagButton(activity3, this);

        // 注册数据状态有变化的广播
        intentFilter.addAction("update.asset.status");
        super.onCreate(savedInstanceState);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives as long as the
        // fragment instance, not its view.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        // Restoring the previous notifier keeps registrations made by other components later on
        // out of this fragment's eventBus.
        OnViewChangedNotifier.replaceNotifier(eventBus2);   // 还原原先的事件总线
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        View rootView = this.rootView;
        // Returns null before onCreateView sets rootView and after onDestroyView clears it.
        return rootView == null ? null : rootView.findViewById(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is used when it supplies one; otherwise fragment_asset is inflated
        // with attachToRoot false, leaving the attaching to the fragment manager.
        View orderListFragment = super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = orderListFragment;
        if (orderListFragment == null) {
            this.rootView = inflater.inflate(R.layout.fragment_asset, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // Uses getActivity, so the host must still be attached when this runs, before
        // super.onDestroy.
        getActivity().unregisterReceiver(this.refreshReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Dropping the view references lets the old view hierarchy be collected; onViewChanged
        // assigns them again on the next onViewCreated.
        super.onDestroyView();
        this.rootView = null;
        this.lvCategories = null;
        this.rvItems = null;
        this.emptyHint = null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after super.onViewCreated, when rootView is already set, so the lookups in
        // onViewChanged find their views.
        this.eventBus.notifyViewChanged(this);
    }
}
