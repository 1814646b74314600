/*
 * A selector panel for one customer that loads its data off the main thread. create builds the
 * concrete view, stores the customer, then runs a source on the io scheduler and delivers its
 * result to an observer on the main thread. load repeats that pattern for a given agreement.
 */
package app.ui.list;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.selector.data.ItemListener;
import app.adapter.selector.data.StateStore;
import app.sales.Agreement;
import app.sales.Customer;


public class SelectorView extends LinearLayout {
    public SelectorView(Context context) {
        // Passes no attributes and a zero default style.
        super(context , null,0);
    }
    public OnSelectedListener selectedListener = null;
    public RecyclerView listView;
    public RecyclerView selectedListView;
    /**
     * The interface declares no methods.
     */
    public interface OnSelectedListener
    {

    }
    public void setFhjhSelectedListener(SelectorView.OnSelectedListener selectedListener){this.selectedListener = selectedListener;}

    public StateStore loader = null;
    public ItemListener dataSource = null;
    public Customer khda = null;
    public Agreement pendingTask = null;
    public Customer getKhda() {
        return khda;
    }

    public void setKhda(Customer khda) {
        this.khda = khda;
    }

    public static SelectorView create(Context context, Customer khda){
        // The concrete instance is a CashSelectionView.
        CashSelectionView view = new CashSelectionView(context);
        view.onFinishInflate();
        // The customer is stored before the subscription below starts.
        view.setKhda(khda);
        // subscribeOn(Schedulers.io()) runs the source on a background thread, and
        // observeOn(AndroidSchedulers.mainThread()) hands results to the observer on the UI
        // thread, where it may touch views.
        Observable.create(new UnfinishedContractSource(view)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SalesCallbackObserver(view));

        return view;
    }

    public static void load(SelectorView view, Agreement agreement) {
        // Same threading as in create: the agreement's source runs on io and ProfitLoadSubscriber
        // receives its result on the main thread.
        Observable.create(new PendingPlanLoader(view, agreement)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ProfitLoadSubscriber(view));
    }
}
