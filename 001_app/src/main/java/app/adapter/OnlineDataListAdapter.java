/*
 * Raw array adapter of Row items with two layouts. Rows whose onlinedata field is true use
 * ProductItemView5; all others use UploadDataItemView7. getViewTypeCount and getItemViewType
 * declare these two types so that recycled views reach the matching builder. Both builders receive
 * the position, saleId and mode.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.data.Row;
import app.data.Table;
import app.ui.list.ProductItemView5;
import app.ui.list.UploadDataItemView7;
import app.util2.GuidHelper;

import java.util.UUID;

public final class OnlineDataListAdapter extends ArrayAdapter {
    public Object data;
    public int selectedPosition = -1;
    public UUID saleId = GuidHelper.emptyGuid();
    /**
     * Only its field names are read here, to check whether an onlinedata column exists. It must be
     * set before any view or type is requested.
     */
    public Table group = null;
    public int mode = 0;

    public OnlineDataListAdapter(Context context, Object accessor) {
        super(context, 0);
        data = accessor;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Row row = (Row) getItem(position);
        // Type 1 requires three things: the table has an onlinedata column, the row is non-null,
        // and its value is true. A table without the column gives 0 for every row.
        return (!group.fieldNames.contains("onlinedata") || row == null
                ? false
                : row.getBoolean("onlinedata")) ?
                1
                : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean selected = position == selectedPosition;
        Row row = (Row) getItem(position);
        // Uses the same test as getItemViewType, so a recycled view always comes from the builder
        // of its own type.
        boolean online = (!group.fieldNames.contains("onlinedata") || row == null
                ? false
                : row.getBoolean("onlinedata"));

        // Only the upload layout receives the selection flag; both receive position, mode and
        // saleId, in different argument orders.
        return online ?
                ProductItemView5.bind(getContext(), convertView, (Row) getItem(position), position, saleId, mode)
                : UploadDataItemView7.bind(getContext(), convertView, (Row) getItem(position), selected, position, mode, saleId);
    }
}
