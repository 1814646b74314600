/*
 * Feeds Row items to a list and hands each one to PromotionItemView7.bind, flagging the row whose
 * position equals selectedIndex as selected.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView7;

public final  class ActionItemAdapter extends ArrayAdapter {
	/**
	 * The default -1 matches no position, because positions start at 0, so no row shows as
	 * selected until a caller sets it.
	 */
	public int selectedIndex = -1;
	public Object  data;
	
	public ActionItemAdapter(Context context,Object data1)
	{
		super(context, 0);
		this.data= data1;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertView2=convertView;
		boolean isSelected = (position == selectedIndex);
		convertView2 = PromotionItemView7.bind(getContext(), convertView, (Row) getItem(position), isSelected);
		return convertView2;
	}
}
