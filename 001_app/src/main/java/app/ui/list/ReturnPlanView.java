/*
 * Builds a panel titled 返还计划 that lists the delivery plan months of an Agreement in a vertical
 * recycler view. create builds and inflates an AgreementPlanItem and stores the agreement. It then
 * loads the months by the agreement's id and hands both the months and the agreement to a
 * SimpleEmptyRecyclerAdapter.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.util.bind.ValueHelper;
import app.data.Table;
import app.main.MainActivity;
import app.adapter.SimpleEmptyRecyclerAdapter;
import app.sales.Agreement;
import app.sales.query.SalesQueries;

public class ReturnPlanView extends LinearLayout {

    public MainActivity activity;
    public Agreement clxy;

    public TextView titleText;

    public DelayBindRecyclerView recyclerView;
    public SimpleEmptyRecyclerAdapter adapter = null;

    public Agreement getClxy() {
        return clxy;
    }

    public void setClxy(Agreement clxy) {
        this.clxy = clxy;
    }

    public static ReturnPlanView create(Context context, Agreement clxy) {
        ReturnPlanView v = new AgreementPlanItem(context);
        // titleText and recyclerView are used right after this, so inflation runs before them.
        v.onFinishInflate();
        v.setClxy(clxy);
        v.titleText.setText("返还计划");
        Table months = SalesQueries.getDeliveryPlanMonths(v.getClxy().id);
        v.adapter = new SimpleEmptyRecyclerAdapter();
        v.adapter.dataSource = v.getClxy();
        v.adapter.setData(months);
        ValueHelper.setLinearLayout(LinearLayout.VERTICAL, false, v.recyclerView);
        v.recyclerView.setAdapter(v.adapter);
        return v;
    }

    public ReturnPlanView(Context context) {
        super(context);
        // Because of this cast the view can only be created with a MainActivity as its context;
        // any other context throws ClassCastException.
        this.activity = (MainActivity) context;
    }
}
