/*
 * Shows one upload-data keyword in a list. getOrCreate reuses a recycled view or builds a
 * SearchHistoryItemView with the list_item_upload_data style attribute. When a row is given, it
 * shows both icons, puts the row's "GJZ" value into keywordText and stores the shared input field.
 * The background is set from the selection state on every call.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class UploadDataItemView4 extends LinearLayout {
    public ImageView iconFirst;
    public ImageView iconSecond;
    public TextView keywordText;
    /**
     * Null until getOrCreate is called with a non-null row.
     */
    public EditText inputField = null;

    public UploadDataItemView4(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static UploadDataItemView4 getOrCreate(Context context, View view, Row data, EditText input, boolean isSelected) {
        UploadDataItemView4 result;
        if (view == null) {
            result = new SearchHistoryItemView(context, null, R.attr.list_item_upload_data);
            result.onFinishInflate();
        } else {
            result = (UploadDataItemView4) view;
        }
        // With a null row, a recycled view keeps its previous icons, keyword text and input field;
        // only the background is updated.
        if(data!=null) {
            result.inputField = input;
            result.iconFirst.setVisibility(VISIBLE);
            result.iconSecond.setVisibility(VISIBLE);
            ValueHelper.setViewFromField(data.table, "GJZ", data, result.keywordText);
        }
        // The background is set in both branches so a recycled view does not keep the previous
        // item's highlight.
        if (isSelected) {
            result.setBackgroundColor(context.getResources().getColor(R.color.radioButton_customerMain_color));
        } else {
            result.setBackgroundColor(Color.TRANSPARENT);
        }
        return result;
    }
}
