/*
 * List row that shows a file thumbnail from a Row, with a play overlay for video files. bindItem
 * stores the row and loads right away unless the list is scrolling; in that case isLoaded reports
 * false until load runs.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.Row;
import app.image.ImageLoadHelper;

public class ImageItemView extends LinearLayout implements DelayBindRecyclerView.LazyItem
{
    public Row row = null;
    public ImageView thumbnail;
    public ImageView playIcon;
    public boolean bound = false;

    public static ImageItemView create(Context context)
    {
        // Builds an ImageItemView2 with the list_item_upload_data style attribute and calls
        // onFinishInflate on it directly.
        ImageItemView2 self = new ImageItemView2(context, null, R.attr.list_item_upload_data);
        self.onFinishInflate();
        return self;
    }

    @Override
    public void load()
    {
        // The row must be set by bindItem first; a null row throws here.
        playIcon.setVisibility(JsonUtil.isVideoExtension(row.getString(row.table.getFieldIndex("FileExtension"))) ? View.VISIBLE : View.GONE);
        ImageLoadHelper.load(getContext(), thumbnail, row, 80, 80, "small_bitmap");
        bound = true;
    }

    public ImageItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void bindItem(int position, Row row, boolean isScrolling)
    {
        this.row = row;
        if (!isScrolling)
            load();
        else
            bound = false;
    }

    @Override
    public boolean isLoaded()
    {
        return bound;
    }
}
