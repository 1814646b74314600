package app.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Table;
import app.data.Row;
import app.ui.list.ProductPriceItemView;

/**
 * Rows come from the ArrayAdapter's own list. The selection, clickListener and selectedName go to
 * every bind, so changes show on the next getView.
 */
public class ProductCategoryAdapter extends ArrayAdapter<Row> {
    public final String TAG = ProductCategoryAdapter.class.getSimpleName();
    /** 数据集 */
    public Table table;

    /** 项点击侦听 */
    public View.OnClickListener clickListener;

    /** 选中项序号（从0开始）*/
    public int selectedPosition = -1;

    /** 空数据字符串内容 */
    public String selectedName = "";

    /** 构造函数 */
    public ProductCategoryAdapter(Context context) {
        super(context, 0);
    }

    /** 配置视图内容 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs on every row bind.
        Log.d(TAG, "getView: " + TAG);
        return ProductPriceItemView.bind(getContext(), convertView, getItem(position),
                position, (position == selectedPosition), clickListener, selectedName);
    }
}
