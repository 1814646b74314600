/*
 * Keeps a month label on a VisitReportFragment in step with its list: both callbacks read the
 * first visible row of listAdapter.history through the fragment's layoutManager, write a month
 * ending in 月 to hintText, and toggle emptyView.
 */
package app.customer.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.data.Row;
import app.data.Table;
import app.util2.DateUtils;

public class AssetScrollListener extends RecyclerView.OnScrollListener {
    public final VisitReportFragment fragment;

    public AssetScrollListener(VisitReportFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int dy) {
        // The label is recomputed from the row's rq date only while emptyView is hidden; a rowtype
        // 0 row on top returns early and leaves emptyView hidden.
        if (this.fragment.emptyView.getVisibility() == View.GONE) {
            Table table = this.fragment.listAdapter.history;
            if (table == null) {
                return;
            }
            int findFirstVisibleItemPosition = this.fragment.layoutManager.findFirstVisibleItemPosition();
            // A position of -1 or one past the table's end is not in history, so nothing is read.
            if (table.getRowCount() <= findFirstVisibleItemPosition || findFirstVisibleItemPosition == -1) {
                return;
            }
            Row row = table.getRow(findFirstVisibleItemPosition);
            if (row.getInt(row.table.getFieldIndex("rowtype")) == 0) {
                return;
            }
            this.fragment.hintText.setText(String.format("%s月", DateUtils.format2(row.getDate(row.table.getFieldIndex("rq")), "MM")));
        }
        this.fragment.emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onScrolled(RecyclerView rv, int scrollX, int scrollY) {
        int nextMonth;
        Table table = this.fragment.listAdapter.history;
        if (table == null || table.getRowCount() == 0) {
            return;
        }
        int fv = this.fragment.layoutManager.findFirstVisibleItemPosition();
        if (table.getRowCount() <= fv || fv == -1) {
            return;
        }
        Row row = table.getRow(fv);
        if (row.getInt(row.table.getFieldIndex("rowtype")) == 1) {
            return;
        }
        String firstMonth = row.getString(row.table.getFieldIndex("DJLXMC"));
        // Text longer than two characters keeps only what follows the last hyphen, e.g. a value
        // ending in -07 becomes 07; the result must parse as an integer below.
        if (firstMonth.length() > 2) {
            firstMonth = firstMonth.substring(firstMonth.lastIndexOf("-") + 1);
        }
        // On an upward scroll the label shows the month after the top row's, wrapping 12 to 1; at
        // position 0 emptyView is hidden instead.
        if (scrollY < 0) {
            if (fv == 0) {
                this.fragment.emptyView.setVisibility(View.GONE);
                return;
            }
            nextMonth = Integer.valueOf(firstMonth).intValue() + 1;
            if (nextMonth == 13) {
                nextMonth = 1;
            }
            this.fragment.hintText.setText(String.format("%s月", String.valueOf(nextMonth)));
            return;
        }
        this.fragment.hintText.setText(String.format("%s月", firstMonth));
    }
}
