/*
 * Shows an agreement's fixed assets as a titled vertical list. create builds the row as an
 * AgreementDetailItemView, loads the asset table for the agreement's id through SalesQueries, and
 * hands it to an EmptyAwareRecyclerAdapter2 with the agreement as data source. Tapping a row opens
 * an image fragment on the host. The constructor casts its context, so the context must be a
 * MainActivity.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.EmptyAwareRecyclerAdapter2;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.customer.ui.GdzcImageFragment;
import app.sales.Agreement;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

public class FixedAssetView extends LinearLayout {

    public MainActivity host;
    public Agreement agreement;
    public EmptyAwareRecyclerAdapter2 adapter = null;

    public TextView titleView;
    public DelayBindRecyclerView recyclerView;


    public Agreement getClxy() {
        return agreement;
    }

    public void setClxy(Agreement agreement) {
        this.agreement = agreement;
    }

    public FixedAssetView(Context context) {
        super(context);

        host = (MainActivity)context;
    }

    public static FixedAssetView create(Context context, Agreement clxy){
        final FixedAssetView item = new AgreementDetailItemView(context);
        // Must come before titleView and recyclerView are used, since this class never assigns
        // those fields itself.
        item.onFinishInflate();
        item.setClxy(clxy);
        item.titleView.setText("固定资产");
        final Table table = SalesQueries.getAgreementAssets(item.getClxy().id);
        item.adapter = new EmptyAwareRecyclerAdapter2();
        item.adapter.dataSource = item.getClxy();

        item.adapter.setData(table);
        ValueHelper.setLinearLayout(RecyclerView.VERTICAL,false,item.recyclerView);
        item.adapter.itemClickListener = holder -> {
            GdzcImageFragment imgFragment = GdzcImageFragment.newInstance();
            // Maps the tapped adapter position straight to a table row, so the adapter's item
            // order must match the table's row order.
            Row row = table.getRow(holder.getAdapterPosition());
            imgFragment.requestParams = row;
            imgFragment.loadMode = 3;
            imgFragment.autoPlay = false;
            item.host.pushFragment(imgFragment,false);
        };

        item.recyclerView.setAdapter(item.adapter);
        return item;
    }
}
