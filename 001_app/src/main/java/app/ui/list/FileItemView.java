/*
 * Builds or recycles a list row that shows a file's name.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.io.File;

public class FileItemView extends LinearLayout {
    public TextView nameText;

    public FileItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Reuses convertView when given, otherwise creates and inflates a new item view
    public static FileItemView bind(Context context, View convertView, File item) {
        FileItemView itemView;
        if (convertView == null) {
            // A view created in code is not inflated from XML, so onFinishInflate is called by
            // hand to load its layout before nameText is used.
            itemView = new FolderItemView(context, null, R.attr.list_item_select_product_nomax);
            itemView.onFinishInflate();
        } else {
            // convertView must be a FileItemView; any other view type throws ClassCastException
            // here.
            itemView = (FileItemView) convertView;
        }
        if (item != null) {
            itemView.nameText.setText(item.getName());
        }
        return itemView;
    }
}
