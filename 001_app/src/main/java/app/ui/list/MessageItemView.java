/*
 * Builds or reuses a message list row view in the adapter convertView pattern, then fills the
 * index, type name, content and read marker from a Row. With a null row the view is returned
 * without filling, so a reused view keeps its earlier contents.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class MessageItemView extends LinearLayout {
    public TextView indexText;
    public TextView typeNameText;
    public TextView contentText;
    public LinearLayout readFlag;
    public MessageItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public static MessageItemView create(Context context, View convertView, Row row, int viewType) {
        MessageItemView messageItemView;
        if (convertView == null) {
            // A new view is built in code with R.attr.list_item_upload_data as its default style
            // attribute, so onFinishInflate is called by hand.
            messageItemView = new SystemInfoItemView(context, null, R.attr.list_item_upload_data);
            messageItemView.onFinishInflate();
        } else {
            // A non-null convertView must be a MessageItemView, or the cast throws.
            messageItemView = (MessageItemView) convertView;
        }
        if (row != null) {
            // The index label comes from viewType, not from the row.
            ValueHelper.setTextSum(viewType, 1, messageItemView.indexText);
            ValueHelper.setViewFromField(row.table, "MessageTypeName", row, messageItemView.typeNameText);
            messageItemView.contentText.setText(row.getString(row.table.getFieldIndex("MESSAGE")));
            // Both branches set the visibility, so a reused view never keeps the previous row's
            // read marker; GONE also frees the marker's space.
            if (row.getBoolean("isRead")) {
                messageItemView.readFlag.setVisibility(View.VISIBLE);
            } else {
                messageItemView.readFlag.setVisibility(View.GONE);
            }
        }
        return messageItemView;
    }
}
