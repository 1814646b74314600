/*
 * Array adapter of Row items rendered by ProductNameView with the row, a selection flag, the
 * recycled view, the position and the shared click listener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.ui.list.ProductNameView;

public class SelectableItemAdapter2 extends ArrayAdapter<Row>
{
    /**
     * -1 leaves every item unselected; any other value marks the item at that index.
     */
    public int selectedPosition = -1;
    /**
     * The same listener goes to every item view, and it is null until assigned.
     */
    public View.OnClickListener clickListener;
    public SelectableItemAdapter2(Context context)
    {
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        boolean isSelected = (selectedPosition ==position);

        return ProductNameView.bind(getContext(),getItem(position),isSelected,convertView,position,clickListener);
    }
}
