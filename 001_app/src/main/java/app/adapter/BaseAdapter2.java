/*
 * Shows each row of a Table as a map task card with a customer name, an address, a sequence
 * number, an order count and a distance text worked out from the row's "jl" field. Callers must
 * set context before the list creates holders, because onCreateViewHolder inflates with it.
 * selectedItem must be set before a card can be tapped, because the click lambda calls it
 * directly. A tap on a card's distribution area reports the position, the row and the distance
 * text the card shows at that moment.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

public class BaseAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * data starts as an empty Table, and getItemCount also treats a null table as zero rows.
     */
    public Table data = new Table();
    public android.content.Context context;

    /**
     * Receives the tapped card's position, its row and its current distance text.
     */
    public DistanceClickListener selectedItem;
    
    @Override
    public int getItemCount() {
        return data == null ? 0 : data.getRowCount();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final int index = position;
        // This cast holds because onCreateViewHolder creates only MapTaskViewHolder instances.
        final MapTaskViewHolder mapTaskViewHolder = (MapTaskViewHolder) holder;
        Row row = data.rows.get(position);
        ValueHelper.setViewFromField(row.table, "KHMC", row, mapTaskViewHolder.nameView);
        ValueHelper.setViewFromField(row.table, "XXDZ", row, mapTaskViewHolder.addressView);
        ValueHelper.setTextSum(position, 1, mapTaskViewHolder.rowIdView);//在每一行的前方显示序号
        mapTaskViewHolder.countView.setText(String.valueOf(row.getInt(row.table.getFieldIndex("orderCount"))));
        // A jl of exactly 99999 leaves the distance blank. Other values are read as a double.
        // Under 500 is shown as is, so 320.5 gives "距离：320.50米". From 500 up to under 1000 the
        // value is divided by 500, so 750 gives "距离：1.50里". At 1000 and above it is divided by
        // 1000, so 2500 gives "距离：2.50公里".
        if (row.getInt(row.table.getFieldIndex("jl")) == 99999) {
            mapTaskViewHolder.distanceView.setText("");
        } else if (row.getDouble(row.table.getFieldIndex("jl"), -1) < 500) {
            mapTaskViewHolder.distanceView.setText(String.format("距离：%.2f米", row.getDouble(row.table.getFieldIndex("jl"), -1)));
        } else if (row.getDouble(row.table.getFieldIndex("jl"), -1) < 1000) {
            mapTaskViewHolder.distanceView.setText(String.format("距离：%.2f里", row.getDouble(row.table.getFieldIndex("jl"), -1) / 500));
        } else {
            mapTaskViewHolder.distanceView.setText(String.format("距离：%.2f公里", row.getDouble(row.table.getFieldIndex("jl"), -1) / 1000));
        }
        // The lambda captures this holder's index and views, so binding the holder again replaces
        // the listener. The distance argument is read from the view when the tap happens, not when
        // the holder is bound.
        mapTaskViewHolder.distributionLayout.setOnClickListener(v -> selectedItem.onDistanceClick(index,row, mapTaskViewHolder.distanceView.getText().toString()));
    }

    @Override

    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The inflate call has a null parent, so the item's root layout attributes are not
        // resolved against viewGroup.
        View mapTaskLayout = LayoutInflater.from(context).inflate(R.layout.list_item_distribution_task_map, null);
        return new MapTaskViewHolder(mapTaskLayout);

    }

    /**
     * Looks up the card's child views once, so each bind can reuse them.
     */
    public static class MapTaskViewHolder extends RecyclerView.ViewHolder {
    
        public TextView nameView;
        public TextView addressView;
        public TextView distanceView;
        public TextView countView;
        public TextView rowIdView;
        public LinearLayout distributionLayout;
        MapTaskViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.textView_customer_name);
            distributionLayout = (LinearLayout)itemView.findViewById(R.id.linearLayout_distribution);
            rowIdView = (TextView) itemView.findViewById(R.id.textView_customer_rowId);
            addressView = (TextView) itemView.findViewById(R.id.textView_customer_address);
            distanceView = (TextView) itemView.findViewById(R.id.textView_customer_distance);
            countView = (TextView) itemView.findViewById(R.id.textView_customer_count);
        }
    }

    
    /**
     * Implemented by the screen that owns the list, which handles a tap on a card's distance area.
     */
    public interface DistanceClickListener{
        void onDistanceClick(int position,Row row,String distance);
    }
}
