/*
 * An ArrayAdapter of Row items drawn by CustomerSelectItemView, which gets both a checked flag and
 * the row's position. selectedPosition starts at -1, which matches no position, so no row is
 * checked until a caller sets it.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.CustomerSelectItemView;

/**
 * <p>
 * 为 ListView 提供数据表行的适配器，
 * 支持显示当前选中项。
 * </p>
 */
public class PositionedItemAdapter extends ArrayAdapter<Row>
{
	public int selectedPosition = -1;
	/**
	 * 创建表行选择器适配器
	 * @param context 产生视图的上下文
	 */
	public PositionedItemAdapter(Context context)
	{
		super( context, 0 );
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		boolean isChecked = position == selectedPosition;
		return CustomerSelectItemView.bind( getContext(), convertView, getItem( position ), isChecked, position );
	}
}
