/*
 * Adds AndroidAnnotations view binding to OutboundDetailFragment for the sales order information
 * screen. onCreate installs this fragment's notifier, registers the fragment and creates the
 * HeaderRowAdapter before super.onCreate runs. onViewCreated then fires onViewChanged, which finds
 * the header fields, item list and error stub, makes the title back view call reloadData, and
 * starts loadDetail. fetchDetail runs the superclass load on a background thread. onDestroyView
 * clears the view references, so a new view is looked up afresh.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.FragmentActivity;

import app.adapter.HeaderRowAdapter;

import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SalesOrderInfoFragment extends OutboundDetailFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    public void onCreate(Bundle savedInstanceState) {
        // 临时替换当前通知器，以便注册视图变化监听
        OnViewChangedNotifier notifier = this.lifecycleHelper;
        // The previous notifier is put back after super.onCreate, so only registrations made
        // during this window go to lifecycleHelper.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity hostActivity = this.getActivity();
        // The adapter is created before super.onCreate, so it is already assigned while the
        // superclass's onCreate runs.
        this.itemAdapter = new HeaderRowAdapter(hostActivity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public SalesOrderInfoFragment(){
        new HashMap<>();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Lookups go through internalFindViewById, so they search rootView and give null for ids
        // the layout lacks.
        photoView = (ImageView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.imageView_customer_photo);
        customerNameView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_customer_name);
        addressView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_customer_address);
        orderNoView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_storage_number);
        dateView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_date);
        amountView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_money);
        statusLayout = (LinearLayout)viewFinder.internalFindViewById(R.id.linearLayout_redModify_tag);
        sourceView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_documentType);
        remarkView = (TextView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_remarks);
        itemListView = (ListView)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.listView_listData);
        errorStub = (ViewStub)viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.viewStub_networkError);

        View backView = viewFinder.internalFindViewById(com.ixrilor.fenxiao.R.id.textView_title_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    SalesOrderInfoFragment.this.reloadData();
                }
            });
        }

        // Loading starts only after every view field above has been looked up, so the loaded
        // detail has views to fill.
        loadDetail();
    }

    /**
     * Returns null while no view exists, that is before onCreateView and after onDestroyView.
     */
    public <T extends View> T internalFindViewById(int id) {
        return this.rootView == null ? null : this.rootView.findViewById(id);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept; otherwise the sales order layout is inflated without
        // attaching it to container.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_load_sales_order_information_main, container, false);
        }

        return this.rootView;
    }

    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.photoView = null;
        this.customerNameView = null;
        this.addressView = null;
        this.orderNoView = null;
        this.dateView = null;
        this.amountView = null;
        this.statusLayout = null;
        this.sourceView = null;
        this.remarkView = null;
        this.itemListView = null;
        this.errorStub = null;

    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.lifecycleHelper.notifyViewChanged((HasViews)this);
    }

    /**
     * Runs the superclass fetchDetail as a background task with no delay. Any Throwable is passed
     * to the default uncaught exception handler on the worker thread, so it is not silently
     * dropped by the executor.
     */
    @Override
    public void fetchDetail() {
        // 在后台线程中执行父类的加载
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SalesOrderInfoFragment.super.fetchDetail();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }

            }
        });
    }
}
