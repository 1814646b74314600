/*
 * Builds or reuses a list row that shows a file name, an integer progress on a NumberProgressBar
 * and a speed string. All three are read by column name from a Row kept in a static field.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class DownloadItemView2 extends LinearLayout {
    public TextView fileNameText;
    public NumberProgressBar progressBar;
    public TextView speedText;
    /**
     * Static, so every instance and every call shares it; it holds the last non-null Row given to
     * obtainView.
     */
    public static Row helper;

    public DownloadItemView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static DownloadItemView2 obtainView(Context context, View view, Row data) {
        // A null data argument leaves helper as it was, so the row then shows the Row from the
        // previous call again.
        if (data != null) {
            DownloadItemView2.helper = data;
        }

        if (view == null) {
            DownloadFileItemView2 newView = new DownloadFileItemView2(context, (AttributeSet)null, R.attr.list_item_vertical);
            // Called by hand because a view made with new is never inflated by the framework.
            newView.onFinishInflate();
            view = newView;
        }

        ValueHelper.setViewFromField(DownloadItemView2.helper.table, "fileName", DownloadItemView2.helper, ((DownloadItemView2)view).fileNameText);
        // Column indexes for "progress" and "speed" are looked up by name on each call.
        int progress = DownloadItemView2.helper.getInt(DownloadItemView2.helper.table.getFieldIndex("progress"));
        String speed = DownloadItemView2.helper.getString(DownloadItemView2.helper.table.getFieldIndex("speed"));
        ((DownloadItemView2)view).progressBar.setProgress(progress);
        ((DownloadItemView2)view).speedText.setText(speed);
        return (DownloadItemView2)view;
    }
}
