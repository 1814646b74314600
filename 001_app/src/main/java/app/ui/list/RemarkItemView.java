/*
 * Fills an upload-data list row with the hhbh code. When the bz field is not empty it also shows a
 * remark line prefixed with a label; otherwise that line is hidden.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;

public class RemarkItemView extends LinearLayout {
    public TextView codeText;
    public TextView remarkText;

    public static RemarkItemView bind(Context context, View view, Row itemView1){
        RemarkItemView itemView;
        if(view ==null){
            // A freshly created DhxxGroupView has onFinishInflate called by hand, since the
            // framework only calls it after XML inflation.
            itemView = new DhxxGroupView(context, null, R.attr.list_item_upload_data);
            itemView.onFinishInflate();
        } else {
            itemView = (RemarkItemView)view;
        }
        if(itemView1 !=null){
            ValueHelper.setViewFromField(itemView1.table,"hhbh", itemView1,itemView.codeText);
            if(!ValueHelper.fieldEquals(itemView1.table,"bz",itemView1,"")){
                // The label builder is passed in, and the bz value is appended to it before the
                // result is set on remarkText.
                ValueHelper.appendFieldAndSetText(itemView1.table,"bz",itemView1,ValueHelper.newBuilder("备注："),itemView.remarkText);
                itemView.remarkText.setVisibility(VISIBLE);
            } else {
                // Hidden here and made visible again above when a recycled row has a remark.
                itemView.remarkText.setVisibility(GONE);
            }
        }
        return itemView;
    }

    public RemarkItemView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }
}
