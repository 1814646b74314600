/*
 * An ArrayAdapter of Row items that draws each row through PromotionRowView. It passes a checked
 * flag and the displayMode value. selectedPosition starts at 0, so the first row shows as checked
 * until a caller changes it.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.PromotionRowView;

public class CountedItemAdapter extends ArrayAdapter<Row>
{
    public int selectedPosition = 0;
    public Table dataTable;
    public int displayMode = 0;

    public CountedItemAdapter(Context context)
    {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isChecked = position == selectedPosition;
        return PromotionRowView.bind(getContext(), convertView, getItem(position), isChecked, displayMode);
    }
}
