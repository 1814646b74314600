package app.adapter.selector.data;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.selector.common.ItemEvents;
import app.sales.Agreement;
import app.ui.list.SelectorView;
import app.ui.list.SelectorViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The agreements of the cash-return selector, one row each (code and title); index is the selected
 * one. Tapping another agreement selects it and loads that agreement's return plans into the
 * selector.
 */
public class StateStore extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<Agreement> items = new ArrayList<>();
    public int index = -1;
    public ItemEvents.Listener listener;

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        int pad = (int) (8 * parent.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        Agreement agreement = items.get(position);
        TextView view = (TextView) holder.itemView;
        view.setText(agreement.code + "  " + agreement.title);
        boolean selected = position == index;
        view.setTextColor(selected ? Color.WHITE : Color.parseColor("#333333"));
        view.setBackgroundColor(selected ? Color.parseColor("#1E90FF") : Color.TRANSPARENT);
        // The adapter position is read at click time, not at bind time, so a click still hits the
        // right row after items move. NO_POSITION (-1) is rejected by select.
        view.setOnClickListener(v -> select(holder.getAdapterPosition()));
    }

    /** Selects the agreement at the position and loads its return plans. */
    public void select(int position) {
        // Out-of-range positions do nothing, and so does tapping the agreement already selected,
        // so its plans are not reloaded.
        if (position < 0 || position >= getItemCount() || position == index) return;
        index = position;
        // Rebinds every row so the previous selection loses its highlight.
        notifyDataSetChanged();
        Agreement agreement = items.get(position);
        // Plans load only when the listener is a SelectorViewListener; with any other listener
        // only the highlight changes.
        if (listener instanceof SelectorViewListener) {
            SelectorView selector = ((SelectorViewListener) listener).selector;
            selector.pendingTask = agreement;
            SelectorView.load(selector, agreement);
        }
    }
}
