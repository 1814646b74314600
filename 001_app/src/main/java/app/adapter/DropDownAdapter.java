/*
 * Feeds a list of strings to a drop-down list view, reusing row views through a holder stored in
 * each view's tag and highlighting the row at selectedPosition.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;

import java.util.List;

public class DropDownAdapter extends BaseAdapter {
    public Context context;
    public List<String> items;
    /**
     * Starts at 0 so the first item is highlighted; -1 turns off all recolouring in getView.
     */
    public int selectedPosition = 0;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder holder;
        // A recycled view already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (null != convertView) {
            holder = (DropDownViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_default_drop_down, null);
            holder = new DropDownViewHolder(convertView);
            convertView.setTag(holder);
        }
        holder.textView.setText(items.get(position));

        // With selectedPosition at -1 the colours are left unchanged, so a recycled row keeps the
        // style it had at its earlier position.
        if (this.selectedPosition != -1){
            if (this.selectedPosition == position) {
                // The selected row gets blue text on the checked background; every other row gets
                // unselected-colour text on white.
                ValueHelper.setTextColorRes(context, R.color.blue_main,holder.textView);
                holder.textView.setBackgroundResource(R.color.check_bg);
            } else {
                ValueHelper.setTextColorRes(context, R.color.drop_down_unselected,holder.textView);
                holder.textView.setBackgroundResource(R.color.white);
            }
        }

        return convertView;
    }

    public DropDownAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
    }

    public static class DropDownViewHolder {

        public TextView textView;

        public DropDownViewHolder(View itemView) {
            textView = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
