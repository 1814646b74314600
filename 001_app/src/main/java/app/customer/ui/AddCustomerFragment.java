/*
 * Add-customer screen built on CustomerListFragment4. onCreate makes eventRegistry the current
 * notifier while the superclass starts. onCreateView produces the layout, and onViewCreated then
 * fires onViewChanged, which binds views, wires the back, add and row clicks, checks the Field2
 * right and loads the list. A broadcast receiver registered in onCreate and removed in onDestroy
 * reloads the list on request. Tapping a row opens CustomerEditFragment with that row's ID, while
 * the add link opens it with no data.
 */
package app.customer.ui;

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

import com.ixrilor.fenxiao.R;

import app.adapter.FormItemAdapter;
import app.data.Row;
import app.dialog.BaseFragment;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 添加客户
 */
public final class AddCustomerFragment extends CustomerListFragment4 implements HasViews, OnViewChangedListener {
    public View rootView;
    /**
     * Holds the listeners registered while it is the current notifier; onViewCreated notifies them
     * once the view exists.
     */
    public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();

    /**
     * 刷新客户
     */
    public final IntentFilter intentFilter = ValueHelper.newEmptyIntentFilter();
    /**
     * Receiving the "action.ixrilor.newCustomerList" broadcast reloads the list. It is registered
     * in onCreate and unregistered in onDestroy, so it also fires while the view is gone.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadCustomerList();
        }
    };

    @Override
    public void onViewChanged(final HasViews rootView) {
        // Each lookup returns null while rootView is null, and onDestroyView clears these fields
        // again.
        radioGroup = rootView.internalFindViewById(R.id.rg_addCustomer);
        summaryText = rootView.internalFindViewById(R.id.lblMessage);
        listView = rootView.internalFindViewById(R.id.grid);
        emptyView = rootView.internalFindViewById(R.id.llEmpty);
        View btnBack_addCustomer = rootView.internalFindViewById(R.id.btn_back_addCustomer),
            text_add = rootView.internalFindViewById(R.id.text_add_customer);
        // Back goes through reloadData, the same path onConfirm takes after the permission notice.
        if (btnBack_addCustomer != null) btnBack_addCustomer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadData();
            }
        });
        if (text_add != null) text_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pushed without pendingData, unlike the row click below, which hands the customer
                // ID to the same fragment.
                activity.pushFragment(CustomerEditFragment.newInstance(), true);
            }
        });
        if (listView != null)
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Negative positions are ignored.
                    if (position >= 0) {
                        Row row = (Row) adapter.getItem(position);
                        // Rows whose ZT field is 1 count as already reviewed; they get a toast and
                        // are not opened for editing.
                        if (row.getInt(row.table.getFieldIndex("ZT")) == 1) {
                            UiHelper.showToast("您选择的客户已审核，请核实!");
                            return;
                        }
                        BaseFragment editDialog = CustomerEditFragment.newInstance();
                        Bundle bundle = new Bundle();
                        int index = row.table.getFieldIndex("ID");
                        // The UUID in column ID travels as a string under customerID, inside a
                        // Message with what set to 1 that becomes the edit fragment's pendingData
                        // before it is pushed.
                        bundle.putString("customerID", row.getUuid(index).toString());
                        Message msg = Message.obtain();
                        msg.setData(bundle);
                        msg.what = 1;
                        editDialog.pendingData = msg;
                        activity.pushFragment(editDialog, true);
                    }
                }
            });
        // 权限检查
        Row right = StaffListFragment.getUserRight();
        // A null rights row passes, so only a row whose Field2 is false blocks adding customers.
        boolean pass = right == null || right.getBoolean("Field2");
        if (!pass) { // 新增客户权限检查
            ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
            builder.title = "提示";
            builder.confirmText = "确定";
            builder.cancelable = false;
            builder.message = "您没有添加客户的权限！" + getString(R.string.no_permissions);
            builder.confirmListener = this::onConfirm;
            builder.show();
            // Returning here skips loadCustomerList and the category listener, so the list stays
            // empty behind the non-cancelable notice.
            return;
        }
        loadCustomerList();
        // The category listener is attached only after the first load has been started.
        radioGroup.setOnCheckedChangeListener(this::onCategoryChecked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 切换当前的视图变化通知器
        OnViewChangedNotifier prevRegistry = OnViewChangedNotifier.replaceNotifier(eventRegistry);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter gets this fragment as its second argument and is created once per fragment,
        // so it outlives view recreation.
        adapter = new FormItemAdapter(getActivity(), this);
        intentFilter.addAction("action.ixrilor.newCustomerList");
        super.onCreate(savedInstanceState);
        // Registered against the activity after super.onCreate; onDestroy unregisters it, pairing
        // each onCreate with one onDestroy.
        getActivity().registerReceiver(refreshReceiver, intentFilter);
        // 恢复之前的通知器
        OnViewChangedNotifier.replaceNotifier(prevRegistry);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Null before onCreateView and after onDestroyView, which is what lets the null checks in
        // onViewChanged skip wiring.
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(refreshReceiver); // 注销接收器
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views are dropped so the destroyed layout is not held; onViewChanged rebinds them for
        // the next view.
        this.rootView = null;
        this.radioGroup = null;
        this.summaryText = null;
        this.listView = null;
        this.emptyView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass wins; the add-customer layout is inflated only when it
        // returns null.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // 最后使用默认根布局文件
        if (rootView == null) rootView =
            inflater.inflate(R.layout.fragment_ucaddcustomer, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged now that rootView is set, so its lookups succeed.
        eventRegistry.notifyViewChanged(this);
    }

    /** Closing the no-permission notice leaves the screen, since nothing was loaded. */
    public void onConfirm(boolean confirmed) {
        reloadData();
    }
}
