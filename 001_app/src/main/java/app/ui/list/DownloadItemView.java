/*
 * Fills one row of a download list from a Row. The file name is cut from the row's weburl, and a
 * size field is handed to ValueHelper together with sizeText. The progress value chooses the
 * status text, its colour and the bar position.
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

public class DownloadItemView extends LinearLayout {
    public TextView statusText;
    public TextView sizeText;
    public NumberProgressBar progressBar;
    public String url;
    public String fileName;

    public DownloadItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * When view is null, a DownloadFileItemView is created and onFinishInflate is called by hand.
     * Otherwise the passed view must already be a DownloadItemView, or the cast fails. A null item
     * leaves the view's contents unchanged.
     */
    public static DownloadItemView bind(Context context, View view, Row item, int position) {
        DownloadItemView itemView;
        if (view == null) {
            itemView = new DownloadFileItemView(context, null, R.attr.list_item_vertical);
            itemView.onFinishInflate();
        } else {
            itemView = (DownloadItemView) (view);
        }
        if (item != null) {
            itemView.url = item.getString(item.table.getFieldIndex("weburl"));
            // The name is everything after the last slash, so ".../files/report.pdf" gives
            // "report.pdf". With no slash, lastIndexOf returns -1 and the whole url is kept.
            itemView.fileName = itemView.url.substring(itemView.url.lastIndexOf("/") + 1);

            StringBuilder val = new StringBuilder(itemView.fileName);
            val.append(" ");
            ValueHelper.appendFieldAndShow(item.table, "FileDisplaySize", item, val, itemView.sizeText);

            int progress = item.getInt(item.table.getFieldIndex("progress"));
            // Negative values are status codes: -3 means cancelled, -2 failed and -1 waiting. Zero
            // and values below -3 clear the status, and any positive value means downloading.
            if (progress == -3) {
                itemView.statusText.setTextColor(itemView.getResources().getColor(R.color.ics_swatch_orange14));
                itemView.statusText.setText(R.string.text_download_cancel);
            } else if (progress == -2) {
                itemView.statusText.setTextColor(itemView.getResources().getColor(R.color.ics_swatch_red13));
                itemView.statusText.setText(R.string.text_download_fail);
            } else if (progress == -1) {
                itemView.statusText.setTextColor(itemView.getResources().getColor(R.color.ics_swatch_orange14));
                itemView.statusText.setText(R.string.text_download_waiting);
            } else if (progress <= 0) {
                itemView.statusText.setText("");
            } else {
                itemView.statusText.setTextColor(itemView.getResources().getColor(R.color.ics_swatch_blue13));
                itemView.statusText.setText(R.string.text_downloading);
            }
            // Codes are clamped, so -2 (failed) draws an empty bar.
            itemView.progressBar.setProgress(progress < 0 ? 0 : progress);
        }
        return itemView;
    }
}
