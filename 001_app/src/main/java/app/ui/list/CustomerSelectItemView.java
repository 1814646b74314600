/*
 * Fills a customer selection row from a Row: the index count, ppmc name, JE amount, KMMC type, a
 * badge driven by SFZWYSK, and a flag driven by fhjhid. It then sets the highlight background from
 * isMain. With no view supplied, bind builds a ProfileItemView and calls onFinishInflate so that
 * its child views can be set before use.
 */
package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;

import java.math.RoundingMode;

public class CustomerSelectItemView extends LinearLayout {

    // 此处全部公开，设置对象的数据
    public TextView indexView;
    public TextView nameView;
    public TextView typeView;
    public TextView amountView;
    public TextView badgeView;
    public TextView flagView;

    /**
     * recycleView is cast unchecked, so it must be null or a CustomerSelectItemView. isMain alone
     * decides the background.
     */
    public static CustomerSelectItemView bind(Context context, View recycleView, Row record, boolean isMain, int position) {

        // 转型并获得对象
        CustomerSelectItemView view = (CustomerSelectItemView) recycleView;

        // 没有可复用的视图时，就新建对象，并查找控件
        if (view == null) {
            view = new ProfileItemView(context, null, R.attr.list_item_select_product_nomax);
            view.onFinishInflate();
        }

        // 注意此处判null，无null时填充，有null时什么都不填充，而且也要更新背景
        if (record != null) {

            // 可以填充
            ValueHelper.setTextSum(position, 1, view.indexView);
            ValueHelper.setViewFromField(record.table, "ppmc", record, view.nameView);
            // JE is rounded to two places with HALF_UP, so 12.345 shows as 12.35 and 12.344 as
            // 12.34.
            ValueHelper.setViewRounded(record.getDecimal(record.table.getFieldIndex("JE"), -1), 2, RoundingMode.HALF_UP, view.amountView);
            view.typeView.setText(record.getString(record.table.getFieldIndex("KMMC")));

            // 判断显示
            if (record.getBoolean("SFZWYSK")) {
                view.badgeView.setVisibility(VISIBLE);
            } else {
                view.badgeView.setVisibility(GONE);
            }

            // id为空时隐藏标记
            if (record.getUuid(record.table.getFieldIndex("fhjhid")).equals(GuidHelper.emptyGuid())) {
                view.flagView.setVisibility(GONE);
            } else {
                view.flagView.setVisibility(VISIBLE);
            }
        } // if

        // 显示焦点背景
        if (isMain) {
            view.setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.radioButton_customerMain_color));
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
        }

        return view;

    } // bind()

    public CustomerSelectItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
