/*
 * Binds a product category row into a list item showing the name, an optional count, a new or key
 * product tag and a tip marker. It has a highlighted and a plain colour scheme. bind reuses the
 * given view or builds and inflates a ProductCategoryTwoItem. Each visibility is set on both sides
 * of its condition, so a recycled view carries nothing over.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.GuidHelper;
import app.config.AppConfig;

import java.util.UUID;

public class PromotionItemView3 extends LinearLayout {

    public TextView nameText;

    public TextView countText;

    public TextView tagText;

    public TextView tipView;

    public PromotionItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static PromotionItemView3 bind(Context context, View view, Row data, boolean showAction
    ) {
        PromotionItemView3 itemView;
        if (view == null) {
            itemView = new ProductCategoryTwoItem(context, null, R.attr.list_item_promotion);
            itemView.onFinishInflate();
        } else {
            itemView = (PromotionItemView3) view;
        }
        if (data != null) {
            int count = data.getInt(data.getTable().getFieldIndex("count"));
            // A count of 0 hides the count view; any other value, negative included, is shown as
            // it is.
            if (count == 0) {
                ValueHelper.setViewFromField(data.getTable(), "CPLBMC", data, itemView.nameText);
                itemView.countText.setVisibility(GONE);
            } else {
                itemView.countText.setVisibility(VISIBLE);
                ValueHelper.setViewFromField(data.getTable(), "CPLBMC", data, itemView.nameText);
                itemView.countText.setText(String.valueOf(count));
            }

            //打上新品与重点标签
            final UUID flbid = data.getUuid(data.getTable().getFieldIndex("flbid"));
            final UUID cpid = data.getUuid(data.getTable().getFieldIndex("ID"));
            // The 新品 tag needs flbid to equal uuidKeyThree, and the 重点 tag needs uuidKeyFour.
            // Either tag also needs an ID other than the empty guid, so a row with the empty guid
            // as ID gets no tag.
            if (flbid.equals(AppConfig.uuidKeyThree) && !cpid.equals(GuidHelper.emptyGuid())) {//新品
                itemView.tagText.setVisibility(VISIBLE);
                itemView.tagText.setText("新品");
            } else if (flbid.equals(AppConfig.uuidKeyFour) && !cpid.equals(GuidHelper.emptyGuid())) {//重点
                itemView.tagText.setVisibility(VISIBLE);
                itemView.tagText.setText("重点");
            } else {
                itemView.tagText.setVisibility(GONE);
            }
            // tipView follows the row's boolean tip flag.
            boolean hasHList = data.getBoolean("tip");
            if (hasHList) {
                itemView.tipView.setVisibility(VISIBLE);
            } else {
                itemView.tipView.setVisibility(GONE);
            }
        }
        // These colours are applied even when data is null. In the plain state, background 0 is
        // transparent and clears the blue left by an earlier highlighted bind.
        if (showAction) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ValueHelper.setTextColorRes(context, R.color.white, itemView.nameText);
            ValueHelper.setTextColorRes(context, R.color.white, itemView.countText);
        } else {
            ValueHelper.setTextColorRes(context, R.color.productname_black, itemView.nameText);
            itemView.countText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }
}
