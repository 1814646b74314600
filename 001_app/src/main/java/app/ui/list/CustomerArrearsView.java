package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.CategoryRecyclerAdapter;
import app.adapter.FormBinder;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.util2.DbUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;

/**
 * Customer card on the visit screen: the customer's number, balance and credit terms, the display
 * agreements (陈列协议) of the customer and the fixed assets placed under those agreements. The
 * views are bound by the inflating subclass, CustomerInfoView.
 */
public class CustomerArrearsView extends LinearLayout {

    /** Receives taps in the two lists: an agreement id, or an asset row. */
    public interface ArrearsListener {
        void onCustomerSelected(UUID agreementId);

        void onRecordSelected(Row record);
    }

    public TextView nameView;
    public TextView balanceView;
    public TextView creditBalanceView;
    public TextView receivableView;
    public TextView arrearsCountView;
    public TextView receivedView;
    public TextView owingView;
    public TextView durationView;
    public TextView limitView;
    public TextView overdueCountView;
    public TextView totalOverdueView;
    public TextView longestOverdueView;
    public DelayBindRecyclerView arrearsList;
    public DelayBindRecyclerView overdueList;

    public final FormBinder arrearsAdapter = new FormBinder();
    public final CategoryRecyclerAdapter overdueAdapter;
    public Customer customer;
    public ArrearsListener listener;

    public CustomerArrearsView(Context context) {
        super(context);
        overdueAdapter = new CategoryRecyclerAdapter(context);
    }

    public Customer getKhda() {
        return customer;
    }

    /** Builds and inflates the card for a customer; load() fills it. */
    public static CustomerArrearsView create(Context context, Customer customer, ArrearsListener listener) {
        // The inflating subclass is built in code, so onFinishInflate is called directly to bind
        // its views before the customer and listener are set.
        CustomerInfoView view = new CustomerInfoView(context);
        view.onFinishInflate();
        view.customer = customer;
        view.listener = listener;
        return view;
    }

    /**
     * Shows the customer's archive figures (number, balance, credit amount and term) and
     * loads the agreement and asset lists in the background.
     */
    public void load() {
        // Without a customer the card stays empty and nothing is loaded.
        if (customer == null) {
            return;
        }
        // This query runs on the calling thread; only the two lists are loaded in the background.
        Table archive = DbUtils.queryHelper(
                "select KHBH, KHYE, AQQKJE, AQQKTS from XS_KHDA where ID = ?",
                new String[]{customer.id.toString()}).getTable(0);
        // If the archive has no row, the four texts keep what they had.
        if (archive != null && archive.getRowCount() > 0) {
            Row row = archive.getRow(0);
            setText(nameView, row.getString(row.table.getFieldIndex("KHBH")));
            setText(creditBalanceView, row.getString(row.table.getFieldIndex("KHYE")));
            setText(limitView, row.getString(row.table.getFieldIndex("AQQKJE")));
            setText(durationView, row.getString(row.table.getFieldIndex("AQQKTS")) + "天");
        }
        // The id is copied so that the background work does not read the customer field, which may
        // be reassigned.
        final UUID customerId = customer.id;
        // The two loads are independent and may finish in either order; each result is delivered
        // on the main thread to its own observer.
        Observable.create(emitter -> {
            emitter.onNext(SalesRepository.getVisitNotes(customerId));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ProtocolListCallback(this));
        Observable.create(emitter -> {
            emitter.onNext(SalesQueries.getCustomerAgreementAssets(customerId));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new DataBindObserver(this));
    }

    private static void setText(TextView view, String text) {
        // Views missing from the inflated layout stay null and are skipped.
        if (view != null) {
            view.setText(text);
        }
    }
}
