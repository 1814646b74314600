/*
 * Builds or recycles one category row of a list and fills it from a Row for the given position. A
 * new row is a DistributorCategoryItemView, which must extend this class since it is assigned to
 * it. A recycled convertView is cast back and refilled, and every branch resets the colours, so no
 * highlight from an earlier row remains.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.config.AppConfig;

import java.util.UUID;

public class CategoryItemView10 extends LinearLayout {


    public TextView nameView;
    public TextView countView;
    public TextView tipView;
    public TextView actionView;

    public static CategoryItemView10 bind(
            Context context,
            View convertView,
            Row row,
            int index,
            boolean selected,
            View.OnClickListener listener,
            String num
    )
    {
        CategoryItemView10 view;

        // A recycled convertView must be a view this method made earlier, or the cast below throws
        // ClassCastException.
        if(convertView == null ) {
            DistributorCategoryItemView newView = new DistributorCategoryItemView(context);
            newView.onFinishInflate();
            view = newView;
        }
        else {
            view = (CategoryItemView10)convertView;
        }

        if(row != null){
            ValueHelper.setViewFromField(row.table,"CPLBMC",row,view.nameView);

            view.actionView.setOnClickListener(listener);
            // The tag carries the position, so one shared listener can tell which row's action was
            // tapped.
            view.actionView.setTag(index);

            // Rows without a true "tip" value hide the tip view, which clears a tip left over on a
            // recycled view.
            if(row.getBoolean("tip")) view.tipView.setVisibility(VISIBLE);
            else view.tipView.setVisibility(GONE);

            ValueHelper.setViewFromField(row.table,"count",row, view.countView);
        }

        if(selected){
            view.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            // In the selected state num must not be null, and an empty num keeps the count bound
            // from the row.
            if(!num.equals("")) view.countView.setText(num);
            ValueHelper.setTextColorRes(context, R.color.white, view.nameView);
            ValueHelper.setTextColorRes(context, R.color.white, view.countView);
        }
        else {
            // The unselected path reads row with no null check, so row must be non-null here, and
            // its "id" field must hold a UUID.
            UUID id = row.getUuid(row.table.getFieldIndex("id"));
            // Ids equal to any of these eight AppConfig UUIDs get the orange name colour; every
            // other id gets black.
            if (id.equals(AppConfig.uuidPhi) ||
                    id.equals(AppConfig.uuidXi) ||
                    id.equals(AppConfig.uuidChi) ||
                    id.equals(AppConfig.uuidEpsilon) ||
                    id.equals(AppConfig.uuidKeyOne) ||
                    id.equals(AppConfig.uuidKeyFive) ||
                    id.equals(AppConfig.uuidSigma) ||
                    id.equals(AppConfig.uuidAlpha)) {
                view.nameView.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
            }
            else {
                view.nameView.setTextColor(context.getResources().getColor(R.color.productName_black));
            }
            view.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }

    public CategoryItemView10(Context context) {
        super(context);
    }
}
