/*
 * Binds Row items as CategoryItemView2 rows. Each row receives its position, whether it is the
 * selected one, the shared click listener and the empty-data text.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Table;
import app.data.Row;
import app.ui.list.CategoryItemView2;

public class OptionItemAdapter extends ArrayAdapter<Row> {
    // 数据集
    public Table dataSet;
    // 项点击激活
    public View.OnClickListener clickListener;
    // 选中项序号（从0开始）
    public int selectedPosition = -1;
    // 空数据字符串内容
    public String emptyText = "";

    // 构造函数
    public OptionItemAdapter(Context context) {
        super(context, 0);
    }

    // 配置视图内容
    @Override public View getView(int position, View convertView, ViewGroup parent) {
        return CategoryItemView2.bind(getContext(), convertView, getItem(position), position, (position == selectedPosition), clickListener, emptyText);
    }
}
