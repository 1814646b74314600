/*
 * Drives a product-picking screen built from a category list, a product RecyclerView, totals read
 * from totalRow and a detail container hosting a ListSelectorFragment. Adapters are created in
 * onCreate before the view exists. onViewCreated fires the notifier so onViewChanged binds views,
 * fills totals and categories, selects the first category and requests a reload. Update broadcasts
 * registered in onCreate trigger further reloads until onDestroy. splitUnits and
 * buildSelectedProducts run their inherited work on a background thread.
 */
package app.customer.ui;

import androidx.fragment.app.FragmentManager;
import org.androidannotations.api.BackgroundExecutor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;


import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.data.Row;
import app.data.Table;
import app.adapter.SaleProductAdapter2;
import app.adapter.ProductSelectAdapter;
import app.adapter.ActionItemAdapter;
import app.sales.query.SalesQueries;
import app.config.AppConfig;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SelectProductFragment extends OrderItemHelper implements HasViews, OnViewChangedListener {
    /**
     * Holds the activity's support fragment manager, which is set in onViewChanged and used to
     * commit the selector fragment.
     */
    public FragmentManager progressDialog;

    public View contentView;
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();
    /**
     * Filled with the two update actions in onCreate before the receiver is registered.
     */
    public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either update broadcast simply calls requestReload.
            SelectProductFragment.this.requestReload();
        }
    };

    @Override
    public void onViewChanged(HasViews hasViews) {
        quantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.select_product_statisticsQuantity);
        totalAmountView = (TextView) hasViews.internalFindViewById(R.id.select_product_hj_text);
        submitButton = (Button) hasViews.internalFindViewById(R.id.btn_payment);
        listView = (ListView) hasViews.internalFindViewById(R.id.lv_product_category);
        recyclerView = (DelayBindRecyclerView) hasViews.internalFindViewById(R.id.gridList);
        emptyLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        contentLayout = (RelativeLayout) hasViews.internalFindViewById(R.id.rl_shopping_cart);
        detailContainer = (FrameLayout) hasViews.internalFindViewById(R.id.popuWindowCategory_frameLayout);
        View btn_back = hasViews.internalFindViewById(R.id.textView_title_back);
        View finishButton = hasViews.internalFindViewById(R.id.select_product_finish);
        if (btn_back != null) {
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.popFragment(false, null, true);
                }
            });
        }
        if (finishButton != null) {
            finishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that UiHelper.isFastClick reports as fast are ignored, so repeated taps
                    // do not start splitUnits again.
                    if (!UiHelper.isFastClick()) {
                        SelectProductFragment.this.splitUnits();
                    }
                }
            });
        }
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Moves the highlight to the tapped category and resets itemId. The
                    // AppConfig.uuidSigma entry opens category selection through selectCategory;
                    // any other id reloads the list and hides the detail container.
                    adapter.hint = "";
                    adapter.selectedPosition = position;
                    adapter.notifyDataSetChanged();
                    Row item = adapter.getItem(position);
                    promotionId = item.getUuid(item.table.getFieldIndex("id"));
                    itemId = GuidHelper.emptyGuid();
                    if (promotionId.equals(AppConfig.uuidSigma)) {
                        selectedIndex = position;
                        selectCategory(position);
                    } else {
                        requestReload();
                        detailContainer.setVisibility(View.GONE);
                    }
                }
            });
        }
        // 设置数量和总价
        String _总价 = totalRow.getDecimal(totalRow.table.getFieldIndex("CpAmount"), -1).toPlainString();
        // Totals come from totalRow: CpAmount is shown as plain text, and DSL, ZSL and XSL are
        // passed as the three quantities in that order.
        totalAmountView.setText(_总价);
        String 赠送量 = totalRow.getString(totalRow.table.getFieldIndex("DSL"));
        String 试吃量 = totalRow.getString(totalRow.table.getFieldIndex("ZSL"));
        String 欠款量 = totalRow.getString(totalRow.table.getFieldIndex("XSL"));
        quantityView.setQuantities(赠送量, 试吃量, 欠款量);
        // Adds a clone of the table returned by createSchema to resultSet, rather than that table
        // itself.
        resultSet.addTable(createSchema().clone());
        progressDialog = activity.getSupportFragmentManager();
        // The product adapter is given the customer before any reload runs.
        dataManager.khdaId = customerId;
        Table categoryCounts = SalesQueries.loadCategoryCounts(null);
        selectedIndex = -1;
        // selectedIndex starts at -1 and is set only when the uuidSigma row is tapped. The list
        // highlight starts on row 0.
        adapter.selectedPosition = 0;
        adapter.setData(categoryCounts);
        listView.setAdapter(adapter);
        // With no category rows, promotionId keeps whatever value it already had.
        if (adapter.data != null && adapter.data.getRowCount() > 0) {
            Row row = adapter.getItem(0);
            promotionId = row.getUuid(row.table.getFieldIndex("id"));
        }
        itemId = GuidHelper.emptyGuid();
        // The first reload runs with the first category and an empty item id, and the detail
        // container starts hidden.
        requestReload();
        detailContainer.setVisibility(View.GONE);
        adapter.hint = "";
        // The selector fragment shares listAdapter, sends item taps to onListItemClick and other
        // clicks to hideDetail, and is committed into the detail container.
        ListSelectorFragment fragment = ListSelectorFragment.newInstance();
        fragment.adapter = listAdapter;
        fragment.itemClickListener = this::onListItemClick;
        fragment.clickListener = this::hideDetail;
        ValueHelper.commitFragment(progressDialog, R.id.popuWindowCategory_frameLayout, fragment);
        adapter.clickListener = this::onItemTagClick;
        // dataManager keeps a reference to the RecyclerView it is attached to, and item taps there
        // open showDetail.
        dataManager.recyclerView = recyclerView;
        final LinearLayoutManager manager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(dataManager);
        dataManager.itemClickListener = this::showDetail;
        // Runs on a background thread through the override below.
        buildSelectedProducts();
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Swaps in this fragment's notifier for the registration, then restores the previous one
        // after super.onCreate.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapters exist before super.onCreate and before any view callback, so onViewChanged
        // can use them directly.
        adapter = new ProductSelectAdapter(getActivity());
        listAdapter = new ActionItemAdapter(getActivity(), this);
        dataManager = new SaleProductAdapter2(getActivity());
        intentFilter.addAction("com.ixrilor.action.cx_update");
        intentFilter.addAction("com.ixrilor.action.ptcp_update");
        super.onCreate(bundle);
        // Registered in onCreate and unregistered in onDestroy, so the receiver lasts for the
        // fragment's whole life rather than for one view.
        getActivity().registerReceiver(updateReceiver, intentFilter);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void splitUnits() {
        // Runs the inherited splitUnits on a background thread; throwables go to the default
        // uncaught-exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SelectProductFragment.super.splitUnits();
                } catch (Throwable e1) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e1);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // A superclass root wins; otherwise the product-selection layout is inflated.
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_agreement_select_product, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        // Must pair with the registration in onCreate, because unregistering a receiver that was
        // never registered throws.
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Drops view references so the old layout is not held between onDestroyView and the next
        // bind.
        super.onDestroyView();
        contentView = null;
        quantityView = null;
        totalAmountView = null;
        listView = null;
        recyclerView = null;
        detailContainer = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        viewNotifier.notifyViewChanged(this);
    }

    @Override
    public void buildSelectedProducts() {
        // Uses the same background pattern as splitUnits, here for buildSelectedProducts.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SelectProductFragment.super.buildSelectedProducts();
                } catch (Throwable e1) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e1);
                }
            }
        });
    }
}
