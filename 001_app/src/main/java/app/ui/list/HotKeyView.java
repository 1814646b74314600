/*
 * Shows up to ten saved search keywords of one kind, read from the xs_searchHistory table, in a
 * recycler list where each entry shows its keyword and use count, and reports a tapped keyword to
 * a listener. The kind is the commandKey given to setCommandKey, so that call belongs before
 * loadHotKeys. loadHotKeys queries the table, gives the new list to the adapter and triggers a
 * full refresh. The adapter copies its click listener into each view holder when the holder is
 * created, so the listener should be set before rows are first laid out.
 */
package app.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import app.sales.SearchHistory;
import app.util2.DbUtils;

import java.util.ArrayList;
import java.util.List;

public class HotKeyView extends LinearLayout {

    public DelayBindRecyclerView recyclerView;
    public RadioGroup radioGroup;
    /**
     * Stays null until loadHotKeys runs; after that it is the same list object the adapter reads.
     */
    public List<SearchHistory> hotKeys = null;
    /**
     * Matched against the LX column; with the empty default, only rows whose LX equals the empty
     * string come back.
     */
    public String commandKey = "";
    public HotKeyAdapter adapter = new HotKeyAdapter();
    /**
     * A value of 1 orders keywords alphabetically; any other value orders them by use count,
     * highest first.
     */
    public int searchMode = 0;

    public void loadHotKeys() {
        List<SearchHistory> dataList;
        Cursor c1;
        // The two branches differ only in ORDER BY; "limit 0, 10" keeps at most the first ten rows
        // in that order, and an empty result leaves an empty list.
        if (searchMode == 1) {
            // COLLATE LOCALIZED is Android's SQLite collation that sorts by the device locale
            // rather than by raw character codes.
            String sql = "select id, lx, gjz, gxsj, sypl from xs_searchHistory " +
                    "where LX = ? order by gjz COLLATE LOCALIZED asc limit 0, 10";
            c1 = DbUtils.rawQueryWithArgs(sql, new String[]{commandKey});
            dataList = new ArrayList<>();
            while (c1.moveToNext()) {
                SearchHistory hotKey = new SearchHistory();
                hotKey.fillFromCursor(c1);
                dataList.add(hotKey);
            }
            c1.close();
        } else {
            String sql = "select id, lx, gjz, gxsj, sypl from xs_searchHistory " +
                    "where LX = ? order by SYPL desc limit 0, 10";
            c1 = DbUtils.rawQueryWithArgs(sql, new String[]{commandKey});
            dataList = new ArrayList<>();
            while (c1.moveToNext()) {
                SearchHistory hotKey = new SearchHistory();
                hotKey.fillFromCursor(c1);
                dataList.add(hotKey);
            }
            c1.close();
        }
        // Replaces the list rather than appending to it; notifyDataSetChanged rebinds every
        // visible row because no finer change is reported.
        hotKeys = dataList;
        adapter.hotKeys = hotKeys;
        adapter.notifyDataSetChanged();
    }

    /**
     * Only holders created after this call get the listener; existing holders keep the one they
     * received at creation.
     */
    public void setHotKeyClickListener(OnHotKeyClickListener listener) {
        adapter.clickListener = listener;
    }

    public interface OnHotKeyClickListener {
        void onHotKeyClick(String hotKey);
    }

    public HotKeyView(Context context) {
        this(context, null);
    }

    public HotKeyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HotKeyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static class HotKeyAdapter extends RecyclerView.Adapter {

        public List<SearchHistory> hotKeys = null;
        public HotKeyView.OnHotKeyClickListener clickListener = null;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View mView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_item_search_hot_key, null);
            HotKeyViewHolder a = new HotKeyViewHolder(mView);
            // Copied once here; rebinding a recycled holder in onBindViewHolder does not update
            // it.
            a.clickListener = clickListener;
            return a;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            HotKeyViewHolder holder = (HotKeyViewHolder) viewHolder;
            if (hotKeys != null) {
                SearchHistory hotKey = hotKeys.get(position);
                holder.keyNameView.setText(hotKey.keyword);
                // The count text is useCount followed by a fixed suffix.
                holder.keyCountView.setText(hotKey.useCount + "次");
            }
        }

        @Override
        public int getItemCount() {
            if (hotKeys == null)
                return 0;
            return hotKeys.size();
        }

        public static class HotKeyViewHolder extends RecyclerView.ViewHolder {

            public TextView keyNameView = null;
            public TextView keyCountView = null;
            public OnHotKeyClickListener clickListener = null;

            public HotKeyViewHolder(View itemView) {
                super(itemView);
                keyNameView = itemView.findViewById(R.id.tvKeyName);
                keyCountView = itemView.findViewById(R.id.tvKeyCount);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends the text currently shown, so the reported keyword is whatever was
                        // last bound to this holder.
                        if (clickListener != null)
                            clickListener.onHotKeyClick(keyNameView.getText().toString());
                    }
                });
            }

        }

    }

    public void setCommandKey(String key) {
        commandKey = key;
    }

    /** Shows the hot-key panel again, e.g. while a search box is empty. */
    public void show() {
        setVisibility(View.VISIBLE);
    }

    /** Hides the hot-key panel, e.g. once search results are shown in its place. */
    public void hide() {
        setVisibility(View.GONE);
    }



}
