/*
 * Message screen whose reloadData returns to the previous fragment and then prunes read entries
 * from the shared UiHelper.messages table. A null table is skipped. Its adapter, list, empty view
 * and table fields are not used in the code shown here.
 */
package app.customer.ui;

import android.widget.ListView;
import android.widget.TextView;

import app.dialog.BaseFragment;
import app.util2.UiHelper;
import app.adapter.MessageAdapter;
import app.data.Row;
import app.data.Table;

//所有消息展示布局
public class MessageListFragment extends BaseFragment {
    public MessageAdapter messageAdapter;
    public ListView listView;
    public TextView emptyView;
    public Table messageTable;

    //返回并删除已读消息
    @Override
    public void reloadData() {
        //返回上一级布局
        activity.popFragment(false, null, true);
        //如果消息表里面有数据，则删除已读消息
        Table messages = UiHelper.messages;
        if (messages != null) {
            // Counting down from the last row means a removal never shifts a row still to be
            // visited. For example, with 3 rows, indices 2, 1 and 0 are checked in that order.
            int index = messages.getRowCount();
            //逆向循环删除
            while(--index >= 0) {
                Row row = UiHelper.messages.getRow(index);
                //删除已读消息
                if (row.getBoolean("isRead")) {
                    UiHelper.messages.removeRow(index);
                }
            }
        }
    }

    public static UploadErrorFragment newInstance() {
        return new UploadErrorFragment();
    }
}
