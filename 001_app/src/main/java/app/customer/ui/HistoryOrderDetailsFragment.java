/*
 * Shows a history order's details: onViewChanged binds the header and list views, copies them into
 * the field names OrderDetailSubscriber fills, opens a progress dialog and starts the load.
 * loadBillDetailAsync runs on the RxJava io scheduler and its results reach OrderDetailSubscriber
 * on the main thread. Tapping a list row loads that row's bill on the application thread pool.
 * onCreate builds one IndexedItemAdapter2 and stores it as both billInfo and detailAdapter, so
 * list rows and detail share one adapter.
 */
package app.customer.ui;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.IndexedItemAdapter2;
import app.data.Row;
import app.ui.dialog.ProgressDialog2;
import app.util2.GuidHelper;

import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HistoryOrderDetailsFragment extends BillDetailFragment implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById returns null while it
     * is null.
     */
    public View rootView;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    public HistoryOrderDetailsFragment () {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    /**
     * Runs from onViewCreated through viewBinder; views missing from the layout come back null.
     */
    @Override
    public void onViewChanged(HasViews view) {
        nameView = view.internalFindViewById(R.id.textView_history_order_productName);
        codeView = view.internalFindViewById(R.id.textView_history_order_money);
        dateView = view.internalFindViewById(R.id.textView_history_order_repay);
        amountView = view.internalFindViewById(R.id.textView_history_order_orderCount);
        countView = view.internalFindViewById(R.id.textView_history_order_model);
        beginDateView = view.internalFindViewById(R.id.textView_history_order_complimentary);
        listView = view.internalFindViewById(R.id.listView_history_orderDetails_changelist);
        headerLayout = view.internalFindViewById(R.id.relativeLayout_history_order);
        emptyView = view.internalFindViewById(R.id.view_history_order_percent);
        // OrderDetailSubscriber fills the header and the list through these names.
        productNameText = nameView;
        specText = countView;
        amountText = codeView;
        pendingText = dateView;
        quantityText = amountView;
        remarkText = beginDateView;
        progressView = emptyView;
        detailListView = listView;

        View btnBack = view.internalFindViewById(R.id.textView_title_back);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }
        if (listView != null) {
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row comes from billInfo at the tapped position; a null row, or one whose
                    // ckzbid equals the empty GUID, loads nothing.
                    Row header = (Row) billInfo.getItem(position);
                    if (header != null) {
                        UUID billId = header.getUuid(header.table.getFieldIndex("ckzbid"));
                        if (billId.compareTo(GuidHelper.emptyGuid()) != 0) {
                            // The load runs on CurrentApplication.threadPool, off the UI thread.
                            CurrentApplication.threadPool.execute(() -> loadBillDetail(billId));
                        }
                    }
                }
            });
        }

        // The progress dialog is built only when billOwner is null and is reused afterwards; the
        // dialog's textView is written only if it is already showing, otherwise only the title and
        // message fields are set.
        if (billOwner == null) {
            ProgressDialog2 dialog = new ProgressDialog2(activity);
            billOwner = dialog;
            dialog.title = "历史记录";
            if (dialog.isShowing()) {
                dialog.textView.setText("历史记录");
            }
            dialog.message = "正在加载数据......";
            if (dialog.isShowing()) {
                dialog.textView.setText("正在加载数据......");
            }
        }
        // Shown on every view creation, before the load starts.
        billOwner.show();

        // The emitter is loadBillDetailAsync; work runs on the io scheduler and each result is
        // delivered on the main thread to OrderDetailSubscriber.
        Observable.create(this::loadBillDetailAsync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new OrderDetailSubscriber(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering it as view listener
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Created before super.onCreate so the adapter exists before any view is built; billInfo
        // and detailAdapter refer to this same adapter.
        billInfo = new IndexedItemAdapter2(getActivity(), this);
        detailAdapter = billInfo;
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass's view when it supplies one, otherwise inflates
        // fragment_history_order_change_details.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history_order_change_details, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewBinder.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the views bound in onViewChanged so the fragment keeps no reference to the
        // destroyed layout.
        rootView = null;
        nameView = null;
        codeView = null;
        dateView = null;
        amountView = null;
        countView = null;
        beginDateView = null;
        listView = null;
        emptyView = null;
    }
}
