/*
 * Lays out the search screen's hot words once the hot container has been measured. On the first
 * global layout it removes itself and records the container size. It then adds up to eight
 * tappable text cells from the GJZ column of hotTable and appends each shown word to
 * mlHistoryItems. Any remaining rows go into a fresh HistoryAdapter bound to historyList. It reads
 * and writes SearchFragment fields directly, so hotTable, hotCount, hotContainer, historyList and
 * searchEditText must be set before layout happens.
 */
package app.customer.ui;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.HistoryAdapter;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

import java.util.List;

public class HotSearchLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SearchFragment host;

    public HotSearchLayoutListener(SearchFragment host) {
        this.host = host;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so that later layout passes do not add the cells a second time.
        this.host.hotContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        this.host.containerWidth = this.host.hotContainer.getWidth();
        this.host.containerHeight = this.host.hotContainer.getHeight();

        final SearchFragment fragment = this.host;
        // each hot word cell takes a quarter of the width and half of the height
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(fragment.containerWidth / 4 - 10, fragment.containerHeight / 2 - 10);
        // With a 400×120 container each cell is 90×50; the 5-pixel margin on every side brings it
        // to 100×60, which gives four cells across and two rows down.
        params.setMargins(5, 5, 5, 5);
        int i = 0;
        int historyIndex = 8;
        // With up to eight words (hotCount below 9) every row gets a cell whose click goes to
        // onTagClick. With nine or more, only the first eight rows get cells and clicks go to
        // onTagSelect.
        if (fragment.hotCount < 9) {
            for (; i < fragment.hotCount; i++) {
                final TextView view = new TextView(fragment.getActivity());
                // The tag holds the cell's row position in hotTable.
                view.setTag(Integer.valueOf(i));
                view.setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.search_hot_selector);
                view.setTextColor(fragment.activity.getResources().getColor(R.color.productName_black));
                view.setMaxLines(1);
                Row row = fragment.hotTable.getRow(i);
                ValueHelper.setViewFromField(row.table, "GJZ", row, view);
                List<String> hotWords = fragment.mlHistoryItems;
                Row wordRow = fragment.hotTable.getRow(i);
                hotWords.add(wordRow.getString(wordRow.table.getFieldIndex("GJZ")));
                fragment.hotContainer.addView(view, params);
                view.setOnClickListener(clicked -> fragment.onTagClick(view, clicked));
            }
        } else {
            for (; i < 8; i++) {
                final TextView view = new TextView(fragment.getActivity());
                view.setTag(Integer.valueOf(i));
                view.setGravity(Gravity.CENTER);
                view.setBackgroundResource(R.drawable.search_hot_selector);
                view.setTextColor(fragment.activity.getResources().getColor(R.color.productName_black));
                view.setMaxLines(1);
                Row row = fragment.hotTable.getRow(i);
                ValueHelper.setViewFromField(row.table, "GJZ", row, view);
                List<String> hotWords = fragment.mlHistoryItems;
                Row wordRow = fragment.hotTable.getRow(i);
                hotWords.add(wordRow.getString(wordRow.table.getFieldIndex("GJZ")));
                fragment.hotContainer.addView(view, params);
                view.setOnClickListener(clicked -> fragment.onTagSelect(view, clicked));
            }
        }

        // hot words beyond the first eight go into the history list
        Table table = new Table();
        // The history table has only the GJZ column. It stays empty when there are eight or fewer
        // hot words, so the history list then shows nothing.
        table.name = "search";
        table.addField("GJZ");
        if(this.host.hotCount > 8) {
            // historyIndex starts at 8, so with a hotCount of 11 rows 8, 9 and 10 are copied.
            for (; historyIndex < this.host.hotCount; historyIndex++) {
                Row newRow = table.newRow();
                Row headItem = this.host.hotTable.getRow(historyIndex);
                String hotWord = headItem.getString(headItem.table.getFieldIndex("GJZ"));
                newRow.values[newRow.table.getFieldIndex("GJZ")] = hotWord;
                table.addRow(newRow);
            }
        }
        this.host.historyAdapter = new HistoryAdapter(this.host.getActivity());
        HistoryAdapter historyAdapter = this.host.historyAdapter;
        historyAdapter.data = table;
        // Clearing before addAll leaves the adapter with exactly the overflow rows.
        historyAdapter.clear();
        historyAdapter.addAll(table.rows);
        // The search box is handed to the adapter before the adapter is attached to the list.
        this.host.historyAdapter.searchBox = this.host.searchEditText;
        this.host.historyList.setAdapter(this.host.historyAdapter);
    }
}
