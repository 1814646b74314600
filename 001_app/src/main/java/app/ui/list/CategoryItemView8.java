/*
 * Binds a category row into a reusable list item: bind either creates a new item or reuses the
 * recycled one, fills the name and count from the row, wires the click target with the list
 * position as its tag, and switches colours for the selected state.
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

//[分销] List_Item_View_类别列表
public class CategoryItemView8 extends LinearLayout {

  public static CategoryItemView8 bind(Context context, View convertView, Row row, boolean selected, View.OnClickListener addWishListener, String recentlyText, int position) {

    CategoryItemView8 itemView;
    // A new item comes from CategoryItemView9 and has onFinishInflate called by hand before
    // binding; a recycled convertView must already be a CategoryItemView8.
    if (convertView == null) {
      itemView = new CategoryItemView9(context);
      itemView.onFinishInflate();
    } else {
      itemView = (CategoryItemView8) convertView;
    }

    ValueHelper.setViewFromField(row.table, "ZCLBMC", row, itemView.categoryName);
    itemView.clickTarget.setOnClickListener(addWishListener);
    // The position tag lets one shared listener tell which item was clicked.
    itemView.clickTarget.setTag(position);
    // COUNT is rebound on every call, so text put in by recentlyText while selected does not
    // survive into a later unselected bind.
    ValueHelper.setViewFromField(row.table, "COUNT", row, itemView.countView);
    if(selected) {
      itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
      ValueHelper.setTextColorRes(context, R.color.white, itemView.categoryName);
      itemView.countView.setTextColor(context.getResources().getColor(R.color.white));
      // recentlyText must be non-null here; an empty one keeps the COUNT text.
      if (!recentlyText.isEmpty()) {
        itemView.countView.setText(recentlyText);
      }
    } else {
      itemView.setBackgroundColor(Color.TRANSPARENT);
      ValueHelper.setTextColorRes(context, R.color.productname_black, itemView.categoryName);
      ValueHelper.setTextColorRes(context, R.color.text_gary_background, itemView.countView);
    }
    // The tip column decides whether the tip marker shows.
    boolean tip = row.getBoolean("tip");
    itemView.tipView.setVisibility(tip ? View.VISIBLE : View.GONE);
    return itemView;
  }

  public TextView tipView;
  public TextView countView;
  public TextView categoryName;
  public TextView clickTarget;

  public CategoryItemView8(Context context) {
    super(context);
  }


}
