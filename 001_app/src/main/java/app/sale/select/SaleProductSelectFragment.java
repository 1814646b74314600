/*
 * Builds and wires the concrete product picker. onCreate creates the three adapters and registers
 * a receiver for two update broadcasts, onCreateView inflates the layout, and onViewCreated fires
 * the view-changed notifier so onViewChanged can look up views and attach listeners. onViewChanged
 * then loads the categories, shows products of the first one, installs the popup list fragment and
 * connects the grid adapter to the shared cart map. The payment button copies the cart into a new
 * product-line table and returns it to the previous screen through closeFragment. Tip flags are
 * recomputed on the thread pool after binding and whenever an update broadcast arrives.
 */
package app.sale.select;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.LinearLayoutManager;

import app.data.Row;
import app.data.Table;
import app.util2.GuidHelper;
import app.adapter.ActionItemAdapter;
import app.adapter.GridAdapterImpl;
import app.adapter.ObjectHolderView;
import app.sales.Bill;
import app.config.AppConfig;
import app.config.BillType;
import app.sales.query.SalesQueries;
import app.customer.ui.ListSelectorFragment;
import app.customer.ui.PopupCategoryFragment;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


public final class SaleProductSelectFragment extends BaseSaleProductSelectFragment implements HasViews, OnViewChangedListener {
    /**
     * Notifier owned by this fragment; it calls onViewChanged once the view exists.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    public final IntentFilter updateFilter = new IntentFilter();

    /**
     * Root of the inflated layout: null before onCreateView and after onDestroyView.
     * internalFindViewById searches under it.
     */
    public View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static the current notifier points at this fragment's eventBus only while the adapters and the
        // superclass are created, then gets its earlier value back at line 287.
        OnViewChangedNotifier bus = eventBus;
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(bus);
        // Registered while eventBus is the current notifier, so eventBus is the one that will call
        // onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapters are created here, before any view exists, so they are ready when
        // onViewChanged configures them.
        categoryAdapter = new ObjectHolderView(getActivity(), this);
        productListAdapter = new ActionItemAdapter(getActivity(), this);
        gridAdapter = new GridAdapterImpl(getActivity(), this);
        updateFilter.addAction("com.ixrilor.action.cx_update");
        updateFilter.addAction("com.ixrilor.action.ptcp_update");

        super.onCreate(savedInstanceState);
        // Pairs with unregisterReceiver in onDestroy; both calls use the host activity.
        getActivity().registerReceiver(updateReceiver, updateFilter);
        OnViewChangedNotifier.replaceNotifier(previous);

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        final View view = rootView;
        // Returns null before the view is created and after it is destroyed.
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A layout returned by the superclass takes precedence; this layout is inflated only when
        // that call returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
            rootView = inflater.inflate(R.layout.fragment_select_product_select, container,
                    false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(updateReceiver);
        super.onDestroy();
    }
    @Override
    public void onDestroyView() {
        // Drops the view references so the fragment does not keep the destroyed view hierarchy.
        super.onDestroyView();
        this.rootView = null;
        this.paymentButton = null;
        this.categoryListView = null;
        this.productGrid = null;
        this.categoryPopupLayout = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view source, after rootView has been
        // set.
        eventBus.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews view){
        // Any of these is null if the layout lacks the id; the listener setup below checks each
        // before use.
        paymentButton = view.internalFindViewById(R.id.btn_payment);
        categoryListView = view.internalFindViewById(R.id.lv_product_category);
        productGrid = view.internalFindViewById(R.id.gridList);
        saleProductLayout = view.internalFindViewById(R.id.relativeLayout_main_saleProduct);
        categoryPopupLayout = view.internalFindViewById(R.id.popuWindowCategory_frameLayout);

        // 添加标题栏的的返回事件
        View titleBack = view.internalFindViewById(R.id.textView_title_back);
        if (paymentButton != null) {
            paymentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // 复制购物车中的商品行，交给上一界面
                    Table transferData = Bill.productLineSchema().clone();
                    // Each cart entry becomes one row of a clone of the product-line schema,
                    // filled by Bill.copyProductLine; the rows follow the ArrayMap's key order.
                    for (String key : gridAdapter.cartItems.keySet()) {
                        Row productLine = transferData.newRow();
                        Bill.copyProductLine(productLine, gridAdapter.cartItems.get(key));
                        transferData.addRow(productLine);
                    }

                    Message selectedProductMessage = new Message();
                    // In the result message, what carries the XZCP bill-type code and obj the
                    // anchor view; the bundle holds the copied lines as "bean" and selectedBean as
                    // "bean2". Passing true to closeFragment delivers it, while the back button
                    // passes no message.
                    selectedProductMessage.what = BillType.XZCP.code;
                    selectedProductMessage.obj = anchorView;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("bean", transferData);
                    bundle.putSerializable("bean2", selectedBean);
                    selectedProductMessage.setData(bundle);
                    activity.closeFragment(true, selectedProductMessage, true);
                }
            });
        }
        if (titleBack != null) {
            titleBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.closeFragment(false, null, true);

                }
            });
        }
        // 设置监听事件，当点击列表中一项时，刷新右边商品信息
        if (categoryListView != null) {
            categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                    // Clearing the hint and updating the selection first highlights the tapped
                    // category even when its popup does not open.
                    categoryAdapter.hint = "";
                    categoryAdapter.selectedPosition = position;
                    categoryAdapter.notifyDataSetChanged();

                    Row category = categoryAdapter.getItem(position);
                    categoryId = category.getUuid(category.table.getFieldIndex("id"));
                    // The product filter is reset so the grid shows the whole category unless a
                    // popup entry is picked later.
                    productId = GuidHelper.emptyGuid();
                    // Only the uuidAlpha category opens the popup list through selectCategory. Any
                    // other category reloads the grid directly, keeps the popup hidden and leaves
                    // selectedIndex unchanged.
                    if (categoryId.equals(AppConfig.uuidAlpha)) {
                        selectedIndex = position;
                        selectCategory(selectedIndex);

                    } else {
                        refreshProducts();
                        categoryPopupLayout.setVisibility(View.GONE);
                    }
                }
            });
        }
        fragmentManager = activity.getSupportFragmentManager();

        // The session id is copied to the adapter at bind time.
        gridAdapter.sessionId = sessionId;
        Table categories = SalesQueries.loadCategoryCounts(null);
        // Initial state: no popup category is chosen, and the first category is highlighted and
        // used as the filter with no product filter, so the grid lists that category's products.
        selectedIndex = -1;
        categoryAdapter.selectedPosition = 0;
        categoryAdapter.setData(categories);
        categoryListView.setAdapter(categoryAdapter);
        Row category = categoryAdapter.getItem(0);
        categoryId = category.getUuid(category.table.getFieldIndex("id"));
        productId = GuidHelper.emptyGuid();
        refreshProducts();

        categoryPopupLayout.setVisibility(View.GONE);
        categoryAdapter.hint = "";

        PopupCategoryFragment categoryFragment;
        // The popup fragment shares productListAdapter, so the updates selectCategory makes to
        // that adapter show in the popup; its item clicks and outside clicks go to
        // onProductItemClick and hidePopup.
        categoryFragment = ListSelectorFragment.newInstance();
        categoryFragment.adapter = productListAdapter;
        categoryFragment.itemClickListener = this::onProductItemClick;
        categoryFragment.clickListener = this::hidePopup;
        fragmentManager.beginTransaction().replace(R.id.popuWindowCategory_frameLayout, categoryFragment).commit();

        categoryAdapter.clickListener = this::onCategoryClick;
        gridAdapter.recyclerView = productGrid;
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        productGrid.setLayoutManager(layoutManager);
        // The grid adapter has to use this fragment's cartItems before markTips runs, because
        // markTips reads the cart through the adapter.
        gridAdapter.cartItems = cartItems;
        productGrid.setAdapter(gridAdapter);
        gridAdapter.itemClickListener = this::openDetail;
        // Tips are computed off the main thread; markTips posts its own repaint through
        // messageHandler.
        CurrentApplication.threadPool.execute(this::markTips);
    }

    public final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either update action recomputes the category tips in the background, the same way as
            // after binding.
            CurrentApplication.threadPool.execute(SaleProductSelectFragment.this::markTips);
        }
    };

}
