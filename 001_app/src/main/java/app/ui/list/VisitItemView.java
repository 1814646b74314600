/*
 * Binds one visit record plus that day's visit summary: the date, the number of customers visited
 * and the day's total from SalesQueries for csrq, then the record's type name, customer, time and
 * address. A null view is replaced by a new VisitTitleView.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 拜访视图项：显示拜访记录信息
 */
public class VisitItemView extends RelativeLayout {
    // 字段
    public TextView dateView;
    public TextView visitCountView;
    public TextView amountView;
    public TextView nameView;
    public TextView timeView;
    public TextView customerNameView;
    public TextView addressView;

    public VisitItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 将拜访记录及当日拜访统计绑定到视图
     * @param context 上下文
     * @param view 可重用的视图
     * @param dataSource 数据表
     * @param csrq 查询基准日期
     * @param row 数据行
     * @return 视图
     */
    public static VisitItemView bind(Context context, View view, Table dataSource, Date csrq, Row row) {
        VisitItemView templateView = (VisitItemView)view;
        if(view == null)
        {
            templateView = new VisitTitleView(context, null, R.attr.list_item_select_product_nomax);
            templateView.onFinishInflate();
        }
        // Without a table or row the view is returned unfilled, so a reused view keeps its old
        // text.
        if(dataSource == null || row == null) return templateView;
        templateView.dateView.setText(DateUtils.formatDate(csrq));
        // The day runs from csrq to csrq plus one day; both queries run on every bind, on the
        // caller's thread.
        int cnt = SalesQueries.countCustomersInPeriod(csrq, DateUtils.addDays(csrq, 1));
        // Zero shows 今日无拜访; otherwise a count such as 3 becomes 共拜访3家.
        templateView.visitCountView.setText(cnt > 0 ? ValueHelper.concatStringIntString("共拜访", cnt, "家") : "今日无拜访");
        templateView.amountView.setText(SalesQueries.getDailyTotal(csrq).toPlainString());

        String khmc = row.getString(row.table.getFieldIndex("khmc"));
        // An empty customer name falls back to UserSession.sessionKey.
        if(khmc.isEmpty())
            khmc = UserSession.sessionKey;
        ValueHelper.setViewFromField(row.table, "LXMC", row, templateView.nameView);
        templateView.customerNameView.setText(khmc);
        // The sj date is shown as hours and minutes only, e.g. 14:05.
        templateView.timeView.setText(DateUtils.format2(row.getDate(row.table.getFieldIndex("sj")), "HH:mm"));
        ValueHelper.setViewFromField(row.table, "addr", row, templateView.addressView);
        return templateView;
    }
}
