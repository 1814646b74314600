/*
 * Shows an asset row with its photo, name, quantity input, price and unit, loading the photo
 * lazily. bindItem fills the text fields on every bind and calls load only when the caller reports
 * the item as not loaded. load looks up the asset's photo table in the Bill given to create, keyed
 * by the row's KHGDZCID as a string. The pending flag records whether the photo has been set, and
 * notifyDelete reports the KHGDZCID string.
 */
package app.ui.list;

import android.content.Context;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import androidx.collection.SimpleArrayMap;
import d.t.JsonUtil;

import app.adapter.PlaceholderAdapter.StringSelectListener;
import app.data.Row;
import app.data.Table;
import app.image.ImageLoadHelper;
import app.main.MainActivity;
import app.sales.Bill;
import app.util.bind.ValueHelper;

import java.math.RoundingMode;

public class OrderItemView2 extends RelativeLayout implements DelayBindRecyclerView.LazyItem {

    public ImageView photoView;
    public ImageView playIcon;
    public TextView nameText;
    public EditText quantityEdit;
    public TextView priceText;
    public TextView unitText;

    public Row rowData;
    public boolean pending = true;
    public Bill clxy = null;
    public StringSelectListener deleteListener = null;
    public MainActivity activity;

    public Bill getClxy(){ return clxy;}

    public void setClxy(Bill args)
    {
        clxy = args;
    }

    public void setOnDeleteListener(StringSelectListener listener)
    {
        deleteListener = listener;
    }

    @Override
    public void load() {


        // Requires a Bill set through create or setClxy; with clxy null, getClxy().assetTables
        // throws NullPointerException.
        SimpleArrayMap photoTables = getClxy().assetTables;
        Table photoTable = (Table) photoTables.get(rowData.getUuid(rowData.table.getFieldIndex("KHGDZCID")).toString());

        if( photoTable != null && photoTable.rows.size() > 0)
        {
            // The play icon shows only when JsonUtil.isVideoExtension accepts the first file's FileExtension. The
            // thumbnail is requested at 40x40.
            playIcon.setVisibility( JsonUtil.isVideoExtension( photoTable.getRow(0).getString(photoTable.getRow(0).table.getFieldIndex("FileExtension"))) ? VISIBLE : GONE );
            ImageLoadHelper.load(activity, photoView, photoTable.getRow(0), 40, 40, "small_bitmap");
        }
        else {
            // With no table, or a table with no rows, the placeholder drawable is shown instead of
            // a loaded image.
            photoView.setImageResource(R.drawable.addphoto_placeholder);
        }
        // pending is cleared once the photo is set, and isLoaded returns its inverse.
        pending = false;


    }

    @Override
    public void bindItem(int position, Row row, boolean isLoaded) {
        this.rowData = row;
        // The quantity EditText is registered with the activity on each bind, before its value is
        // written from XZSL.
        activity.attachInputField(quantityEdit);
        activity.setFocusListeners(new EditText[] {quantityEdit});
        ValueHelper.setViewFromField(rowData.table, "ZCMC", rowData, nameText);
        ValueHelper.setEditFromField(rowData.table, "XZSL", rowData, quantityEdit);
        // XZJE is rounded half-up to two decimals and suffixed with 元; for example 12.345 is shown
        // as 12.35元.
        priceText.setText(String.format("%s元", rowData.getDecimal(rowData.table.getFieldIndex("XZJE"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()));
        ValueHelper.setViewFromField(rowData.table, "JLDWMC", rowData, unitText);
        // Text fields refresh on every bind, while the photo is fetched only when the caller
        // passes isLoaded false.
        if( !isLoaded ) load();
    }

    @Override
    public boolean isLoaded() {
        return !pending;
    }
    public void notifyDelete(boolean confirmed)
    {
        // Reports the row's KHGDZCID as a string rather than the row, and only when confirmed is
        // true and a listener is set.
        if( confirmed && deleteListener != null ) deleteListener.onSelect(this.rowData.getString(rowData.table.getFieldIndex("KHGDZCID")));
    }

    public OrderItemView2(Context context) {
        // context is cast to MainActivity here, so any other Context throws ClassCastException.
        super(context);
        activity = (MainActivity)context;
    }
    public static OrderItemView2 create(Context context, StringSelectListener deleteListener, Bill clxy)
    {
        // Builds a FacilityItemView3 and calls onFinishInflate by hand, since a view constructed
        // in code is never inflated.
        OrderItemView2 result = new FacilityItemView3(context);
        result.onFinishInflate();
        result.setOnDeleteListener(deleteListener);
        result.setClxy(clxy);
        return result;
    }
}
