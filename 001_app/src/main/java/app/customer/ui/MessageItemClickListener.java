/*
 * Handles a tap on a message row. It marks the row as selected in the adapter and redraws the
 * list, shows the message text in the fragment's emptyView, and flags the row as read. It then
 * cancels the system notification whose id equals the row's id column.
 */
package app.customer.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.data.Row;
import app.util2.UiHelper;

public class MessageItemClickListener implements AdapterView.OnItemClickListener {

    public final MessageListFragment host;

    public MessageItemClickListener(MessageListFragment host) {
        this.host = host;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes messageTable.rows directly, so the adapter must list the rows in
        // the same order as the table.
        Row messageRow = this.host.messageTable.rows.get(position);
        int messageId = messageRow.getInt(messageRow.table.getFieldIndex("id"));
        this.host.messageAdapter.selectedPosition = position;
        this.host.messageAdapter.notifyDataSetChanged();
        Row selectedRow = this.host.messageTable.rows.get(position);
        this.host.emptyView.setText(selectedRow.getString(selectedRow.table.getFieldIndex("message")));
        this.host.messageTable.rows.get(position).setBoolean("isRead", true);

        UiHelper.getNotificationManager((Context) host.activity).cancel(messageId);
    }
}
