/*
 * Sale bill detail screen built on RedFlushFragment2 and wired through an androidannotations-style
 * view notifier. onCreate installs this fragment's notifier while the OrderListAdapter and the
 * base class are set up. onCreateView inflates fragment_sale_detail when the base class returns no
 * view. After onViewCreated the notifier calls onViewChanged, which copies any passed-in source
 * and details into the base fields, looks up the views, attaches click handlers for the map, menu,
 * title, red-flush modify button and list rows, and then fills the header. onDestroyView drops the
 * cached root and the view references it lists.
 */
package app.customer.ui;

import app.data.Table;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.widget.PopupMenu;

import app.data.Row;
import app.dialog.BaseFragment;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;
import app.adapter.OrderListAdapter;
import app.config.ProductInfo;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaleDetailFragment extends RedFlushFragment2 implements HasViews, OnViewChangedListener {
    public Table details;
    public app.data.ResultSet source;

    /**
     * Receives this fragment as listener during onCreate, and fires onViewChanged from
     * onViewCreated.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();


    public View rootView;

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no root, so lookups return null.
        if (rootView == null) return null;
        return (T) rootView.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super, so the base class has finished its own view setup before views are
        // looked up and bound.
        binder.notifyViewChanged(this);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The base class may supply the layout; only when it returns null is fragment_sale_detail
        // inflated, unattached, into the container's layout parameters.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_sale_detail, container, false);
        return rootView;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Clearing these fields lets a later onCreateView and onViewChanged bind fresh views
        // rather than ones from the destroyed layout.
        rootView = null;

        listView = null;
        titleBackView = null;
        warehouseCodeView = null;
        customerNameView = null;
        totalAmountView = null;
        addressView = null;
        mapLocationView = null;
        paymentView = null;
        remarkView = null;
        orderInfoLayout = null;
        addressLayout = null;
        quantityView = null;
        pztFlagView = null;
        menuView = null;
        pztLayout = null;
        pztPhoneView = null;
        paymentInfoView = null;
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // The bill-detail callers hand the online result and the lines over as source/details;
        // the base class shows them from cursorList/resultSet.
        if (source != null) {
            cursorList = source;
        }
        if (details != null) {
            resultSet = details;
        }

        listView = finder.internalFindViewById(R.id.grid);
        infoLayout = finder.internalFindViewById(R.id.llHeader);
        titleBackView = finder.internalFindViewById(R.id.textView_title_back);
        warehouseCodeView = finder.internalFindViewById(R.id.tv_ckbh);
        customerNameView = finder.internalFindViewById(R.id.tv_khmc);
        totalAmountView = finder.internalFindViewById(R.id.tv_hjje);
        addressView = finder.internalFindViewById(R.id.tv_dz);
        mapLocationView = finder.internalFindViewById(R.id.textView_mapLocation);
        paymentView = finder.internalFindViewById(R.id.tv_sfk);
        remarkView = finder.internalFindViewById(R.id.tv_bz);
        orderInfoLayout = finder.internalFindViewById(R.id.ll_order_info);
        addressLayout = finder.internalFindViewById(R.id.ll_dz);
        quantityView = finder.internalFindViewById(R.id.statisticsQuantity);
        pztFlagView = finder.internalFindViewById(R.id.iv_pzt_flag);
        menuView = finder.internalFindViewById(R.id.iv_menu);
        pztLayout = finder.internalFindViewById(R.id.ll_pzt);
        pztPhoneView = finder.internalFindViewById(R.id.tv_pzt_dh);
        paymentInfoView = finder.internalFindViewById(R.id.tvSkxx);
        View btnRedModify = finder.internalFindViewById(R.id.btnRedModify);

        if(mapLocationView != null) {
            mapLocationView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // When the location view still shows this fixed placeholder text, a toast is
                    // shown instead; otherwise the map fragment receives the current order as
                    // pending data.
                    if (ValueHelper.viewEquals(mapLocationView, "未定位")) {
                        UiHelper.showToast("客户没有定位，无法查看地图。可以通过进店给客户定位");
                        return;
                    }
                    BaseFragment mapLocationFragment = MapLocateFragment.newInstance();
                    mapLocationFragment.pendingData = order;
                    activity.showFragment(mapLocationFragment, false);
                }
            });
        }

        if(menuView != null) {
            menuView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup is built on the first tap and then reused, so item visibility is
                    // fixed from the orderType at that moment.
                    if (popupMenu == null) {
                        popupMenu = new PopupMenu(activity, menuView);
                        popupMenu.getMenuInflater().inflate(R.menu.menu_ckcx_detail, popupMenu.getMenu());
                        // Order types 5 and 6 hide items 3 to 5 and show items 6 and 7; any other
                        // type gets the reverse. Items are picked by position in menu_ckcx_detail,
                        // so reordering that menu changes which items are toggled.
                        if(orderType == 5 || orderType == 6){
                            popupMenu.getMenu().getItem(3).setVisible(false);
                            popupMenu.getMenu().getItem(4).setVisible(false);
                            popupMenu.getMenu().getItem(5).setVisible(false);

                            popupMenu.getMenu().getItem(6).setVisible(true);
                            popupMenu.getMenu().getItem(7).setVisible(true);
                        }else{
                            popupMenu.getMenu().getItem(3).setVisible(true);
                            popupMenu.getMenu().getItem(4).setVisible(true);
                            popupMenu.getMenu().getItem(5).setVisible(true);

                            popupMenu.getMenu().getItem(6).setVisible(false);
                            popupMenu.getMenu().getItem(7).setVisible(false);
                        }
                        popupMenu.setOnMenuItemClickListener(new OrderMenuClickListener(SaleDetailFragment.this));
                    }
                    popupMenu.show();
                }
            });
        }

        if(titleBackView != null) {
            titleBackView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title text calls the inherited reloadData.
                    reloadData();
                }
            });
        }

        if (btnRedModify != null) {
            btnRedModify.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkRedFlushModify();
                }
            });
        }

        AdapterView listView;
        // A local copy of the field is used for the null check; the listener itself is still set
        // through the field.
        if ((listView = this.listView) != null) {
            this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapterView, View view,
                                        int position, long id) {
                    // The clicked row comes from the adapter by position; its cpid column gives
                    // the UUID of the product whose images are opened.
                    Row data = (Row) adapter.getItem(position);
                    if (data != null) {
                        UUID cpid = data.getUuid(
                                data.table.getFieldIndex("cpid"));
                        ProductImageFragment2 productImageFragment = ProductImageFragment2.newInstance();
                        productImageFragment.product
                                = new ProductInfo(cpid);
                        activity.showFragment(productImageFragment, false);
                    }
                }
            });
        }

        // These lines have no null checks, so the layout must contain both the title view and the
        // grid.
        titleBackView.setText(title);
        this.listView.setAdapter(adapter);
        // The header is filled after the adapter is attached to the list.
        refreshOrderInfo();
    }

    public SaleDetailFragment() {
        new HashMap<>();
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        // Use this fragment's notifier while the adapter and the base class are set up.
        OnViewChangedNotifier prev = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity context = getActivity();
        // The adapter is created before super.onCreate runs, so it already exists during the base
        // class setup.
        adapter = new OrderListAdapter(context, this);

        super.onCreate(savedInstanceState);
        // Restoring the saved notifier ends the window in which new registrations go to binder.
        OnViewChangedNotifier.replaceNotifier(prev);
    }
}
