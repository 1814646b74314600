/*
 * Shows a list and, when a row is tapped, pops back to the previous fragment with a Message whose
 * what is BillType.XZYQ.code and whose obj is the row's CLCP value. reloadData pops back without
 * returning data.
 */
package app.customer.ui;

import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.dialog.BaseFragment;
import app.data.Row;
import app.adapter.EmptyStateListAdapter;
import app.config.BillType;

public class ListSelectFragment extends BaseFragment {

    public DelayBindRecyclerView recyclerView;
    public EmptyStateListAdapter dataSource = null;
    public String selectedCode;

    public static ListSelectFragment newInstance() {
        return new AgreementSelectFragment();
    }

    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }
    /// 列表选择某一个
    public void onItemClick(RecyclerView.ViewHolder viewHolder) {
        // The holder's current adapter position picks the row, so the row read is the one
        // displayed at the moment of the tap.
        int position = viewHolder.getAdapterPosition();

        Row r = this.dataSource.getItem(position);
        selectedCode = r.getString(r.table.getFieldIndex("CLCP"));
        Message message = new Message();
        message.what = BillType.XZYQ.code;
        message.obj = selectedCode;
        //带数据返回
        activity.popFragment(true, message, true);
    }

}
