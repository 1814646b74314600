/*
 * Row binder for return history lines. bind reuses convertView or builds a HistoryOrderChangeItem,
 * then fills the index, date and remark. It shows one quantity line whose label and source field
 * depend on whether ckzbid holds a non-empty GUID.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.sales.query.SalesQueries;
import app.util2.GuidHelper;
import app.util.bind.ValueHelper;

import java.util.UUID;

public class ReturnItemView extends LinearLayout {

  public TextView indexText;
  public TextView dateText;
  public TextView remarkText;
  public TextView statusText;
  public TextView statusIcon;

  public static ReturnItemView bind(Context context, View convertView, Row row, int position) {
    ReturnItemView plan2;
    if (convertView == null) {
      // HistoryOrderChangeItem must be a subclass of this view, and it is set up by calling
      // onFinishInflate directly.
      plan2 = new HistoryOrderChangeItem(context, null, R.attr.list_item_upload_data);
      plan2.onFinishInflate();
    } else {
      plan2 = (ReturnItemView) convertView;
    }
    if (row != null) {
      ValueHelper.setTextSum(position, 1, plan2.indexText);
      ValueHelper.setViewFromField(row.table, "rq", row, plan2.dateText);
      ValueHelper.setViewFromField(row.table, "bz", row, plan2.remarkText);
      // The quantity is formatted with zlhsbl and zjhsbl as conversion rates and with the three
      // unit names ddwmc, zdwmc and xdwmc.
      final UUID returnOrderId = row.getUuid(row.table.getFieldIndex("ckzbid"));
      final int xsjldwbl = row.getInt(row.table.getFieldIndex("zlhsbl"));
      final int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
      final String bigUnit = row.getString(row.table.getFieldIndex("ddwmc"));
      final String middleUnit = row.getString(row.table.getFieldIndex("zdwmc"));
      final String smallUnit = row.getString(row.table.getFieldIndex("xdwmc"));
      final int approveNum = row.getInt(row.table.getFieldIndex("dhsl"));
      final int returnQuantity = row.getInt(row.table.getFieldIndex("hhsl"));
      // A ckzbid that differs from the empty GUID shows the icon and the hhsl quantity under the
      // 还货 label; the empty GUID hides the icon and shows dhsl under 订还货. ckzbid must not be null,
      // since compareTo is called on it.
      if (returnOrderId.compareTo(GuidHelper.emptyGuid()) != 0) {
        plan2.statusIcon.setVisibility(VISIBLE);
        plan2.statusText.setText(String.format("还货：%s",
            SalesQueries.formatQuantityThreeUnits(returnQuantity, xsjldwbl,zjhsbl, bigUnit, middleUnit, smallUnit)));
      }else{
        plan2.statusIcon.setVisibility(GONE);
        plan2.statusText.setText(String.format("订还货：%s",
            SalesQueries.formatQuantityThreeUnits(approveNum, xsjldwbl,zjhsbl, bigUnit, middleUnit, smallUnit)));
      }
    }
    return plan2;
  }

  public ReturnItemView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
