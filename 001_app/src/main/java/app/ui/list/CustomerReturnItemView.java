/*
 * Shows one return agreement row for a given customer: its name, a status badge and the date of an
 * earlier return. bindItem fills the name and status at once. It then either starts load or, for a
 * selected item, leaves bound false so the lazy list knows load is still due. load queries the
 * database on the io scheduler and writes the date label on the main thread. createItem builds the
 * concrete item and attaches the customer, which load needs.
 */
package app.ui.list;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.Row;
import app.sales.Customer;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import java.util.Date;
import java.util.UUID;

public class CustomerReturnItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem {
    public CustomerReturnItemView(Context context) {
        super(context);
    }

    public Customer customer;
    public int completedColor;
    public boolean bound = false;
    public int uncheckedColor;
    public int checkedColor;
    public TextView titleView;
    public TextView statusView;
    public TextView lastReturnView;

    @Override
    public boolean isLoaded() {
        return bound;
    }

    public Row row = null;
    public String statusText;

    @Override
    public void load() {
        // Looks up the previous return date in the background and shows it on the main thread
        Observable.create(emitter -> {
            // customer must be set by createItem before load runs, because its id is a query
            // argument.
            Customer khda = customer;
            UUID xyid = row.getUuid("ID");
            // LIMIT 1,1 skips the newest row and returns the second most recent execution time, so
            // the label shows the return before the latest one.
            String date = DbUtils.queryStringArgs("select zxsj from XY_FHJHZX where khid = ? and xyid = ? order by zxsj desc limit 1,1", new String[]{khda.id.toString(), xyid.toString()});
            Date returnDate = TextUtils.isEmpty(date) ? null : DateUtils.parseDate(date);
            ObservableEmitter createEmitter = emitter;
            // RxJava 2 rejects a null item, so when no date is found onError runs and the label is
            // cleared.
            createEmitter.onNext(returnDate);
            createEmitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(Object o) {
                Date date = (Date) o;
                lastReturnView.setText(String.format("上次返还 %1$s %2$s", DateUtils.format2(date, "yy-MM-dd"), DateUtils.getWeekDay(DateUtils.format2(date, "yyyy-MM-dd"))));
            }

            @Override
            public void onError(Throwable e) {
                lastReturnView.setText("");
            }

            @Override
            public void onComplete() {

            }
        });

        // Set as soon as the query is started, not when its result arrives.
        bound = true;
    }

    @Override
    public void bindItem(int position, Row row, boolean selected) {
        this.row = row;

        boolean sfsh = row.getBoolean("isExamine");
        boolean xysfwc = this.row.getBoolean("xysfwc");

        ValueHelper.setViewFromField(row.table, "XYMC", row, titleView);

        // Not examined gives the unchecked style, examined but not finished gives the checked
        // style, and both flags true give the completed style.
        if (!sfsh) {
            statusView.setTextColor(uncheckedColor);
            statusView.setBackgroundResource(R.drawable.corner_shape_history2);
            statusText = "未审核";
        } else if (!xysfwc) {
            statusView.setTextColor(checkedColor);
            statusView.setBackgroundResource(R.drawable.corner_shape_history4);

            statusText = "已审核";
        } else {
            statusView.setTextColor(completedColor);
            statusView.setBackgroundResource(R.drawable.corner_shape_history1);

            statusText = "已完成";
        }
        statusView.setText(statusText);
        // The badge is hidden for the checked state and shown for the other two.
        statusView.setVisibility(statusText.equals("已审核") ? View.GONE : View.VISIBLE);

        if (!selected) load();
        else
            this.bound = false;
    }

    public static CustomerReturnItemView createItem(Context context, Customer customer) {
        // The returned item is built in code, so onFinishInflate is called by hand to set up its
        // child views before the customer is attached.
        CustomerClxyItemView customerClxyItemView = new CustomerClxyItemView(context);
        customerClxyItemView.onFinishInflate();
        ((CustomerReturnItemView) customerClxyItemView).setKhda(customer);

        return customerClxyItemView;
    }


    private void setKhda(Customer khda) {
        customer = khda;
    }
}
