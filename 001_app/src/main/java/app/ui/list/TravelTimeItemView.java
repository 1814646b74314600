/*
 * Builds or reuses a route list row showing customer, address, the row's DDSJ time, and the time
 * from the previous row's LDSJ to this DDSJ. It also shows a base mode name looked up in the local
 * database by the row's tdyyid. New rows are created as TdListItemView and inflated by calling
 * onFinishInflate directly.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.util.Date;
import java.util.UUID;

public class TravelTimeItemView extends RelativeLayout {

    public TextView departTimeText;
    public TextView customerText;
    public TextView addressText;
    public TextView enRouteText;//在途
    public TextView baseModeText;

    /**
     * lastRow is read whenever row is non-null, so callers must supply a non-null previous row in
     * that case.
     */
    public static TravelTimeItemView bind(Context context,
                                          View convertView,
                                          Row row, Row lastRow) {
        TravelTimeItemView view;
        if (convertView == null) {
            view = new TdListItemView(context, null, R.attr.list_item_select_product_nomax);
            view.onFinishInflate();
        } else {
            view = (TravelTimeItemView) convertView;
        }
        if (row != null) {
            //客户
            ValueHelper.setViewFromField(row.table, "KHMC", row, view.customerText);
            //地址
            ValueHelper.setViewFromField(row.table, "addr", row, view.addressText);
            // Times are compared as HH:mm strings, so two times within the same minute count as
            // equal.
            String departTime = DateUtils.format2(row.getDate(row.table.getFieldIndex("DDSJ")), "HH:mm");
            view.departTimeText.setText(departTime);
            //在途
            Date encode = lastRow.getDate(lastRow.table.getFieldIndex("LDSJ"));
            // When lastRow has no LDSJ the en-route text is not set on this pass.
            if (encode != null) {
                String preDepartTime = DateUtils.format2(encode, "HH:mm");
                // Equal minutes show a dash placeholder instead of a zero duration; for example,
                // 09:15 and 09:15 give the dash.
                if (preDepartTime.equals(departTime)) {
                    view.enRouteText.setText("在途：--");
                } else {
                    // formatDuration receives the previous LDSJ first and this row's DDSJ second,
                    // both as HH:mm strings.
                    String enRouteTime = JsonUtil.formatDuration(preDepartTime, departTime);
                    view.enRouteText.setText(String.format("在途%s", enRouteTime));
                }
            }

            // baseId must be non-null here, because toString is called on it to build the query
            // argument.
            UUID baseId = row.getUuid(row.table.getFieldIndex("tdyyid"));
            String s = "SELECT MC FROM xs_basemode WHERE ID = ? ";
            // The id is passed as a bound query argument. An empty result shows the 无 fallback
            // instead of a blank field.
            String baseMode = DbUtils.queryStringArgs(s, new String[]{baseId.toString()});
            view.baseModeText.setText(baseMode.isEmpty() ? "无" : baseMode);

        }
        return view;
    }


    public TravelTimeItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }
}
