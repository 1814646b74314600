/*
 * Fills a product category list row. bind reuses or creates the view and writes the name, tip flag
 * and count from the row. It then styles the row as checked or unchecked; an unchecked row whose
 * id matches one of eight AppConfig UUIDs gets an orange name.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.data.Row;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class ProductCountItemView extends LinearLayout {

    public TextView nameText;
    public TextView countText;
    public TextView actionView;
    public TextView tipText;

    public static ProductCountItemView bind(Context context, View itemView, Row row, int pos, boolean checked, View.OnClickListener listener, String count){
        ProductCountItemView thisItemView;
        if(itemView == null){
            thisItemView=new SelectProductCategoryBackItem(context);
            thisItemView.onFinishInflate();
        } else {
            thisItemView=(ProductCountItemView)itemView;
        }
        if (row != null){
            ValueHelper.setViewFromField(row.table,"CPLBMC",row,thisItemView.nameText);
            thisItemView.actionView.setOnClickListener(listener);
            // Storing the position as a tag lets one shared listener tell which row's action view
            // was clicked.
            thisItemView.actionView.setTag(pos);
            if (row.getBoolean("tip")){
                thisItemView.tipText.setVisibility(VISIBLE);
            }else {
                thisItemView.tipText.setVisibility(GONE);
            }
            int quantity = row.getInt(row.table.getFieldIndex("count"));
            // A negative count shows empty text, while zero and above show the number, e.g. -1
            // gives blank and 3 gives "3".
            if(quantity < 0){
                thisItemView.countText.setText("");
            } else {
                thisItemView.countText.setText(String.valueOf(quantity));
            }
        }
        if (checked){
            thisItemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            // A non-empty count argument replaces the row's count on a checked row only; count
            // must not be null, since equals is called on it.
            if(!count.equals("")){
                thisItemView.countText.setText(count);
            }
            ValueHelper.setTextColorRes(context, R.color.white, thisItemView.nameText);
            ValueHelper.setTextColorRes(context, R.color.white, thisItemView.countText);
        }else {
            // This branch reads the row id without a null check, so row must be non-null whenever
            // checked is false.
            UUID idRow = row.getUuid(row.table.getFieldIndex("id"));
            if (idRow.equals(AppConfig.uuidEpsilon) || idRow.equals(AppConfig.uuidKeyNine) || idRow.equals(AppConfig.uuidKeyTen) ||
                    idRow.equals(AppConfig.uuidEta) || idRow.equals(AppConfig.uuidKeyEleven) ||
                    idRow.equals(AppConfig.uuidKeyTwelve) || idRow.equals(AppConfig.uuidOmicron) ||
                    idRow.equals(AppConfig.uuidRho)) {
                thisItemView.nameText.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
            } else {
                thisItemView.nameText.setTextColor(context.getResources().getColor(R.color.productName_black));
            }
            // Colors are reset on every unchecked bind so a recycled view does not keep the white
            // text from a checked state.
            thisItemView.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            thisItemView.setBackgroundColor(Color.TRANSPARENT);
        }
        return thisItemView;
    }

    public ProductCountItemView(Context context) {
        super(context);
    }
}
