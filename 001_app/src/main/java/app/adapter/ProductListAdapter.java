/*
 * An ArrayAdapter whose items are cast to Row and drawn by PromotionItemView10, with a checked
 * flag for the row at selectedPosition. The initial -1 matches no row. The data value is only
 * stored.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.PromotionItemView10;

public final class ProductListAdapter extends ArrayAdapter
{

    public int selectedPosition = -1;
    public Object data;

    /**
     * 创建表行选择器适配器
     * @param context 产生视图的上下文
     * @param data 附加数据
     */
    public ProductListAdapter(Context context, Object data)
    {
        super(context, 0);

        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isChecked = position == selectedPosition;

        return PromotionItemView10.bind(getContext(), convertView, (Row) getItem(position), isChecked);
    }

}
