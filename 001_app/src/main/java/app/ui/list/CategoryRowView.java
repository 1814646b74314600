/*
 * Binds one category list row from a data Row: the "CPLBMC" field goes into the name text, the
 * "count" field into the count text, the "tip" flag shows or hides the tip label, and the action
 * button gets the caller's listener with the count as its tag. The selected state then sets the
 * colour scheme, and a selected row can show the current filter text where the count was.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.config.AppConfig;
import app.util.bind.ValueHelper;

import java.util.UUID;

/**
 * 品类列表Item
 */

public class CategoryRowView extends LinearLayout {

    public	TextView	productNameText;
    public	TextView	countText;
    public	TextView	tipText;
    public	TextView	actionButton;

    public CategoryRowView(Context context) {
        super(context);
    }

    /**
     * Reuses convertView, which is cast directly, so it must be a CategoryRowView or null. When it
     * is null, a new SelectProductCategoryItemView2 is created and onFinishInflate is called by
     * hand before any of its text views are touched.
     */
    @SuppressWarnings("deprecation")
    public static CategoryRowView bind(Context context, View convertView, Row row, int count, boolean select,
    View.OnClickListener listener, String newCurrentFilterCategory) {
        CategoryRowView view = (CategoryRowView) convertView;
        if (view == null) {
            view = new SelectProductCategoryItemView2(context);
            view.onFinishInflate();
        }

        if( row != null ) {
            ValueHelper.setViewFromField(row.table,"CPLBMC",row, view.productNameText);
            view.actionButton.setOnClickListener(listener);

            // The count is stored as the button's tag, so the shared listener can read it back
            // from the clicked view.
            view.actionButton.setTag(count);
            if( row.getBoolean("tip") )
                view.tipText.setVisibility(VISIBLE);
            else
                view.tipText.setVisibility(GONE);
            ValueHelper.setViewFromField(row.table, "count", row, view.countText);

        }

        // A selected row with a non-empty filter string shows that string in the count text,
        // replacing the value bound above. An empty string leaves the bound count as it is. Name
        // and count then turn white.
        if (select) {
            view.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            if(newCurrentFilterCategory.equals("")){

            }else{
                view.countText.setText( newCurrentFilterCategory );
            }
            ValueHelper.setTextColorRes(context,R.color.white,view.productNameText);
            ValueHelper.setTextColorRes(context,R.color.white,view.countText);
        } else {
            // An unselected row looks up its own id. If the id matches any of the nine AppConfig
            // ids listed, the name turns orange; otherwise it is black. The background is reset to
            // transparent so a recycled view loses the blue it had while selected.
            UUID id = row.getUuid(row.table.getFieldIndex("id"));
            if (id.equals(AppConfig.uuidPhi) || id.equals(AppConfig.uuidXi) || id.equals(AppConfig.uuidChi) || id.equals(AppConfig.uuidEpsilon)
                    || id.equals(AppConfig.uuidKeyOne) || id.equals(AppConfig.uuidKeyFive) || id.equals(AppConfig.uuidSigma) || id.equals(AppConfig.uuidAlpha) || id.equals(AppConfig.uuidTau)) {
                view.productNameText.setTextColor(context.getResources().getColor(R.color.text_orangeList_background));
            } else {
                view.productNameText.setTextColor(context.getResources().getColor(R.color.productName_black));
            }
            view.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;
    }


}
