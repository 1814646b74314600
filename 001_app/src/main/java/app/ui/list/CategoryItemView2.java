/*
 * Binds one category row into a reusable list item that shows a name, a tag marker, a count and an
 * action button. It also colours the item by whether it is the highlighted one. The static bind
 * either builds and inflates a new ProductCategoryMoveItem or reuses the passed view. It then
 * fills the fields from the row and applies one of two colour schemes.
 */
package app.ui.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.config.AppConfig;

import java.util.UUID;

/**
 * 产品分类
 */
public class CategoryItemView2 extends LinearLayout {

    public TextView nameText;

    public TextView tagView;

    public TextView countText;

    public TextView actionButton;

    public CategoryItemView2(Context context) {
        super(context);
    }


    /**
     * The action button's tag carries status, so one shared listener can tell items apart. The
     * non-highlighted branch reads the row's id, so that branch needs a non-null data.
     */
    public static CategoryItemView2 bind(Context context, View view, Row data,int status, boolean showAction, View.OnClickListener actionListener, String value) {
        CategoryItemView2 itemView;
        if (view == null) {
            itemView = new ProductCategoryMoveItem(context);
            // A view built in code gets no inflation callback from the framework, so
            // onFinishInflate is called here to attach the child views before the fields below are
            // touched.
            itemView.onFinishInflate();
        } else {
            itemView = (CategoryItemView2) view;
        }
        if (data != null) {
            ValueHelper.setViewFromField(data.getTable(), "CPLBMC", data, itemView.nameText);
            itemView.actionButton.setOnClickListener(actionListener);
            itemView.actionButton.setTag(status);

            if (data.getBoolean("tip")) {
                itemView.tagView.setVisibility(VISIBLE);
            } else {
                itemView.tagView.setVisibility(GONE);
            }
            // A negative count blanks the text: -1 shows nothing, while 0 shows "0".
            int state = data.getInt(data.getTable().getFieldIndex("count"));
            if (state < 0) {
                itemView.countText.setText("");
            } else {
                itemView.countText.setText(state + "");
            }
        }
        if (showAction) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            


            // In the highlighted state a non-empty value replaces the count that was just written
            // from the row.
            if (!TextUtils.isEmpty(value)) {
               itemView.countText.setText(value);
            }
            ValueHelper.setTextColorRes(context, R.color.white, itemView.nameText);
            ValueHelper.setTextColorRes(context, R.color.white, itemView.countText);

        } else {
            UUID uuid = data.getUuid(data.getTable().getFieldIndex("id"));
            // Ids matching any of these nine AppConfig ids get a yellow name; every other id uses
            // the standard black.
            if (uuid.equals(AppConfig.uuidAlpha) || uuid.equals(AppConfig.uuidGamma) ||
                    uuid.equals(AppConfig.uuidXi) || uuid.equals(AppConfig.uuidEpsilon) ||
                    uuid.equals(AppConfig.uuidKeyFive) || uuid.equals(AppConfig.uuidZeta) ||
                    uuid.equals(AppConfig.uuidPi) || uuid.equals(AppConfig.uuidOmicron)
                    || uuid.equals(AppConfig.uuidRho)) {
                itemView.nameText.setTextColor(context.getResources().getColor(R.color.txt_yellow));
            } else {
                itemView.nameText.setTextColor(context.getResources().getColor(R.color.productName_black));
            }
            itemView.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            // Colour 0 is fully transparent, which clears the blue background a recycled,
            // previously highlighted view may still carry.
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }

}
