package app.adapter.selector.data;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sales.ReturnPlan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * The cash-return plans of the selected agreement, one row each (year-month, planned and remaining
 * amount). The last one created is the shared instance the plan loader fills.
 */
public class ItemListener extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Holds the selector view the plan list belongs to. */
    public interface Listener {
    }

    public static ItemListener instance;

    public List<ReturnPlan> items = new ArrayList<>();
    public Listener listener;

    public ItemListener() {
        // Each new adapter replaces the static instance, so only the most recently built list is
        // the one the loader fills.
        instance = this;
    }

    @Override
    public int getItemCount() {
        // items is public and may be set to null, which shows an empty list.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // The 8 dp padding is scaled by density and truncated: density 2.75 gives 22 px.
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ReturnPlan plan = items.get(position);
        ((TextView) holder.itemView).setText(String.format("%d-%02d  %s / %s", plan.year, plan.month,
                plain(plan.amount), plain(plan.remainingAmount)));
    }

    private static String plain(BigDecimal value) {
        // A null amount shows as 0. stripTrailingZeros turns 120.50 into 120.5, and toPlainString
        // keeps 120 from printing as 1.2E+2.
        return value == null ? "0" : value.stripTrailingZeros().toPlainString();
    }
}
