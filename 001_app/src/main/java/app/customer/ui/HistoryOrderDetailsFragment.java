package app.customer.ui;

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

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Shows a customer's historical orders. Tapping a row loads that bill's details off the main
 * thread.
 */
public final class HistoryOrderDetailsFragment extends BillDetailFragment implements a, b {

    public View rootView;
    public final c_2 viewBinder = new c_2();

    public HistoryOrderDetailsFragment () {
        // The map is created and discarded.
        new HashMap<>();
    }

    @Override
    public <T extends View> T b(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void a(a view) {
        nameView = view.b(R.id.textView_history_order_productName);
        codeView = view.b(R.id.textView_history_order_money);
        dateView = view.b(R.id.textView_history_order_repay);
        amountView = view.b(R.id.textView_history_order_orderCount);
        countView = view.b(R.id.textView_history_order_model);
        beginDateView = view.b(R.id.textView_history_order_complimentary);
        listView = view.b(R.id.listView_history_orderDetails_changelist);
        headerLayout = view.b(R.id.relativeLayout_history_order);
        emptyView = view.b(R.id.view_history_order_percent);

        View btnBack = view.b(R.id.textView_title_back);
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
                    Row header = (Row) billInfo.getItem(position);
                    if (header != null) {
                        UUID billId = header.getUuid(header.table.getFieldIndex("ckzbid"));
                        // Rows without a bill id (the empty GUID) are ignored, so no detail load
                        // is started for them.
                        if (billId.compareTo(GuidHelper.emptyGuid()) != 0) {
                            CurrentApplication.threadPool.execute(() -> loadBillDetail(billId));
                        }
                    }
                }
            });
        }

        // The progress dialog is created once and reused. Text is pushed to its view only when it
        // is already showing.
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
        billOwner.show();

        // History records load on a background scheduler, and OrderDetailSubscriber receives the
        // results back on the main thread.
        g.a.b.a(this::loadHistoryRecords)
                .b(g.a.n.a.b_3)
                .a(g.a.h.a.a.a())
                .a(new OrderDetailSubscriber(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Make this fragment's notifier current while registering it as view listener
        c_2 previous = c_2.b;
        c_2.b = viewBinder;
        c_2.a((b) this);
        // The adapter must exist before super.onCreate, because the item-click handler reads
        // billInfo.
        billInfo = new IndexedItemAdapter2(getActivity(), this);
        super.onCreate(savedInstanceState);
        c_2.b = previous;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_history_order_change_details, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding runs after the view exists, so b(int) can resolve ids.
        viewBinder.a((a) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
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
