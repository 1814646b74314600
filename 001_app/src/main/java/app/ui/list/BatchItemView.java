/*
 * Shows one batch row in a lazily bound list. obtainView reuses or builds the item, stores the row
 * and the selection, and calls load. load fills the batch number and the dated stock-in text, then
 * reapplies the selection colors. The list can call isLoaded to learn whether load has run, and
 * bound is the flag it reads.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.data.Row;
import app.util2.DateUtils;

import com.ixrilor.android.control.DelayBindListView;
import com.ixrilor.fenxiao.R;

public class BatchItemView extends ConstraintLayout implements DelayBindListView.LazyLoadable {


    public TextView dateView;
    public TextView batchView;
    public Row row = null;
    public boolean selected = false;
    public boolean bound = false;


    public BatchItemView(Context context) {
        super(context, null, 0);
    }

    /**
     * Does not call the superclass, so only the stored flag and the colors change. batchView must
     * already be set, as it is after inflation.
     */
    @Override
    public void setSelected(boolean select) {
        selected = select;
        if (select) {
            this.setBackgroundColor(getContext().getResources().getColor(R.color.blue_main));
            this.batchView.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            this.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            this.batchView.setTextColor(getContext().getResources().getColor(R.color.ics_swatch_orange12));
        }
    }

    /**
     * Needs row to be set first. Selection is reapplied here so that a reused view's colors follow
     * its new state.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void load() {
        batchView.setText(row.getString("pch"));
        dateView.setText(DateUtils.formatDate(row.getDate("rq")) + " 入库");
        this.setSelected(selected);
        bound = true;
    }

    @Override
    public boolean isLoaded() {
        return bound;
    }

    public static BatchItemView obtainView(Context context, View convertView, Row binder, boolean selected) {
        BatchItemView view = null;
        if (convertView == null) {
            view = new BatchNumberItemView(context);
            view.onFinishInflate();
        } else {
            view = (BatchItemView) convertView;
        }

        view.row = binder;
        view.selected = selected;
        view.bound = true;

        view.load();

        return view;
    }

}
