/*
 * A spinner adapter over the rows in the ArrayAdapter's list. SpinnerItemView draws the closed
 * spinner with getItemView and each entry of the open list with getDropDownItemView. Items are
 * cast to Row, so only Row objects may be added.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.SpinnerItemView;

/**
 * <p>该类为 Spinner 下拉视图提供不同的样式</p>
 */
public final class DropdownItemAdapter extends ArrayAdapter {

    public Object extra;

    public DropdownItemAdapter(Context context, Object extra) {

        super(context, 0);
        this.extra = extra;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return SpinnerItemView.getDropDownItemView(getContext(), convertView, (Row) getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return SpinnerItemView.getItemView(getContext(), convertView, (Row) getItem(position));
    }
}
