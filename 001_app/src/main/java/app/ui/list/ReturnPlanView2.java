/*
 * Shows a bill's return plan as a titled vertical list with one entry per table in the bill's
 * sections. create builds the view as an AgreementPlanItemView and stores the bill. It then fills
 * a one-column table of ids and hands it to a StatefulListAdapter, with the bill as data source
 * and a TabSelectListener as the empty callback.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.StatefulListAdapter;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Bill;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

public class ReturnPlanView2 extends LinearLayout {
    public StatefulListAdapter adapter = null;
    public Table rows = new Table();
    public Bill plan = null;
    public TextView titleView;
    public DelayBindRecyclerView recyclerView;
    public TextView extraView;

    public MainActivity host;

    public Bill getClxy() {
        return plan;
    }

    public void setClxy(Bill plan) {
        this.plan = plan;
    }

    public ReturnPlanView2(Context context) {
        super(context);
    }

    public static ReturnPlanView2 create(Context context, Bill plan){
        ReturnPlanView2 item = new AgreementPlanItemView(context);
        item.onFinishInflate();
        item.host = (MainActivity)context;
        item.setClxy(plan);
        item.titleView.setText("返还计划");
        // The id column must exist before fillIds runs, because fillIds looks up its index by
        // name.
        item.rows.addField("id", ColumnType.Int);
        item.fillIds();

        item.adapter = new StatefulListAdapter();
        item.adapter.setData(item.rows);
        item.adapter.dataSource = item.getClxy();
        item.adapter.emptyCallback = new TabSelectListener(item);
        ValueHelper.setLinearLayout(RecyclerView.VERTICAL,false,item.recyclerView);
        item.recyclerView.setAdapter(item.adapter);
        return item;
    }

    public void fillIds() {
        // Clearing first makes the row count equal the section table count on every call; for
        // example, three tables always give three rows, each with a new random code.
        rows.rows.clear();
        for(int i=0; i<getClxy().sections.tables.size(); i++) {
            Row r = rows.newRow();
            String id = DateUtils.randomCode();
            r.values[r.table.getFieldIndex("id")] = id;
            rows.addRow(r);
        }
    }
}
