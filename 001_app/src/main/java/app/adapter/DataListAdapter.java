/*
 * Serves the rows of dataTable rather than the ArrayAdapter's own list: the count, the items and
 * the views all read dataTable.rows. AccountStatementRow builds each view and receives the shared
 * listener.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Table;
import app.ui.list.AccountStatementRow;

public class DataListAdapter extends ArrayAdapter
{
    public Table dataTable = new Table();
    public AccountStatementRow.AmountListener listener;

    public DataListAdapter(Context context)
    {
        super(context, 0);
    }

    @Override
    public int getCount()
    {
        // The count follows dataTable, so items added through the inherited add methods are never
        // shown.
        return this.dataTable.getRowCount();
    }

    @Override
    public Object getItem(int position)
    {
        return dataTable.rows.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Item ids are plain positions.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup outParent)
    {
        return AccountStatementRow.bindOrCreate(position, getContext(), contentView, dataTable.rows.get(position), listener);
    }
}
