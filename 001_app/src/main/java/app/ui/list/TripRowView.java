/*
 * Binds one visit record into a timeline row: customer, address, arrival and leave times, stay
 * duration, four money totals and travel time. Each total is a separate database query, run on the
 * thread that calls bind, covering this visit's customer from the visit start up to the time
 * SalesRepository.getLastVisitTime returns. A total of zero shows "--". The travel time comes from
 * nextRow, so a caller passing a non-null row must also pass a non-null nextRow.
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
import app.sales.query.SalesRepository;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

public class TripRowView extends RelativeLayout {
    public TextView customerNameView;
    public TextView addressView;
    public TextView startTimeView;
    public TextView endTimeView;
    public TextView durationView;
    public TextView orderAmountView;
    public TextView outboundAmountView;
    public TextView returnAmountView;
    public TextView settlementAmountView;
    public TextView  inTransitView;

    public TripRowView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    public static TripRowView bind(Context context, View view, Row row, Row nextRow) {

        // A recycled view must be a TripRowView, or the cast fails.
        final TripRowView item = view != null
                ? (TripRowView) view
                : new VisitTimeView(context, null, R.attr.list_item_select_product_nomax);

        if (view == null) {
            ((VisitTimeView) item).onFinishInflate();
        }

        if (row != null) {
            // 客户名称
            ValueHelper.setViewFromField(row.table, "KHMC", row, item.customerNameView);
            // 地址
            ValueHelper.setViewFromField(row.table,"addr", row, item.addressView);

            // 开始时间
            Date start = row.getDate(row.table.getFieldIndex("DDSJ"));
            String startTime = DateUtils.format2(start, "HH:mm");
            item.startTimeView.setText(startTime);
            // 结束时间
            Date last = row.getDate(row.table.getFieldIndex("LDSJ"));
            String endTime = DateUtils.format2(last, "HH:mm");
            // An end time that is missing or equal to the start shows "--".
            if (last == null || start.getTime() == last.getTime()) {
                item.endTimeView.setText("--");
            } else {
                item.endTimeView.setText(endTime);
            }

            // 拜访时长（开始时间 - 结束时间）：
            if (start.equals(last)) {
                item.durationView.setText("--");
            } else {
                // The duration is computed from HH:mm strings, so seconds are lost, as in 09:05 to
                // 09:40.
                String duration = JsonUtil.formatDuration(startTime, endTime);
                item.durationView.setText(duration);
            }

            // 本次订单
            UUID customerId = row.getUuid(row.table.getFieldIndex("KHID"));
            // Upper bound of the time window shared by the four queries below.
            Date nextVisit = SalesRepository.getLastVisitTime(start, customerId);
            // Sums the ZJE column of XS_HHDD for this customer, with both window ends excluded.
            BigDecimal billAmount = DbUtils.queryDecimal("select sum(ZJE) from XS_HHDD where rq > ? and rq < ? and khid=?",
                    new String[]{DateUtils.formatDateTime(start), DateUtils.formatDateTime(nextVisit), customerId.toString()});

            if (billAmount.compareTo(BigDecimal.ZERO) == 0) {
                item.orderAmountView.setText("--");
            } else {
                // Rounded half-up to 2 places, then trailing zeros are stripped: 12.345 shows
                // "12.35" and 10.00 shows "10".
                item.orderAmountView.setText(billAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
            }

            // 本次出库
            nextVisit = SalesRepository.getLastVisitTime(start, customerId);
            // Joins headers to detail lines and sums line amounts: type 304 is subtracted, 303 and
            // 317 are added, others count 0. The start bound here is inclusive.
            BigDecimal outAmount = DbUtils.queryDecimal("select sum(case  when  a.cklxid = 304 then -b.je when a.cklxid = 303 or a.cklxid = 317 then b.je else 0 end ) hjje from xs_ckzb a inner join xs_ckcb b on a.id = b.ckzbid  where (a.rq >= ? and a.rq < ?) and a.khid = ? ",
                    new String[]{DateUtils.formatDateTime(start), DateUtils.formatDateTime(nextVisit), customerId.toString()});

            if (outAmount.compareTo(BigDecimal.ZERO) == 0) {
                item.outboundAmountView.setText("--");
            } else {
                item.outboundAmountView.setText(outAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
            }

            // 本次订单合计（XS_DDZB）
            nextVisit = SalesRepository.getLastVisitTime(start, customerId);
            // DISTINCT over header id, amount and type keeps each order's ZJE counted once, even
            // though the join to detail rows yields one row per line. Type 1403 is subtracted,
            // while 1401 and 1407 are added.
            final String returnOrderSql = "select sum(case when ddlx = 1403 then -ZJE when ddlx = 1401 or ddlx = 1407 then zje else 0 end) from (select DISTINCT A.ID, A.ZJE, A.DDLX from XS_DDZB a inner join xs_ddcb b on a.id = b.ddzbid where a.rq>? and a.rq<? and a.khid=?)";
            BigDecimal returnAmount = DbUtils.queryDecimal(returnOrderSql,
                    new String[]{DateUtils.formatDateTime(start), DateUtils.formatDateTime(nextVisit), customerId.toString()});

            if (returnAmount.compareTo(BigDecimal.ZERO) == 0) {
                item.returnAmountView.setText("--");
            } else {
                item.returnAmountView.setText(returnAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
            }

            // 本次结算
            nextVisit = SalesRepository.getLastVisitTime(start, customerId);
            // Type 1913 is subtracted and every other type is added.
            String sql = "select sum(case when lx = 1913 then -JE else JE end ) from CW_CQKDZB where CZRQ > ? and CZRQ < ? and WLDWID = ? ";
            BigDecimal amount = DbUtils.queryDecimal(sql,
                    new String[]{DateUtils.formatDateTime(start), DateUtils.formatDateTime(nextVisit), customerId.toString()});
            // A null sum is treated as zero, so it shows "--".
            if (amount == null) {
                amount = BigDecimal.ZERO;
            }
            if (amount.compareTo(BigDecimal.ZERO) == 0) {
                item.settlementAmountView.setText("--");
            } else {
                item.settlementAmountView.setText(amount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
            }


            // 在途：下一行(nextRow)的 LDSJ 与本行开始时间之差
            Date nextLast = nextRow.getDate(nextRow.table.getFieldIndex("LDSJ"));
            // When the next row has no LDSJ, the travel text is left as it was.
            if (nextLast != null) {
                String nextStart = DateUtils.format2(nextLast, "HH:mm");
                // Equal HH:mm values show the travel label with "--".
                if (nextStart.equals(startTime)) {
                    item.inTransitView.setText("在途：--");
                } else {
                    // Travel time runs from the next row's leave time to this row's start time.
                    String relayTime = JsonUtil.formatDuration(nextStart, startTime);
                    item.inTransitView.setText(String.format("在途%s", relayTime));
                }
            }
        }

        return item;
    }
}
