/*
 * Fills a sign-in record row from a Row. It shows the month-day and weekday, the sign-in time and
 * address, and then either a not-signed-out state or the sign-out time, address and worked hours
 * and minutes. bind reuses root, or builds a ClockSearchItemView and calls onFinishInflate on it;
 * a null row leaves the view unchanged.
 */
package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.util2.DateUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignInRecordItemView extends LinearLayout {
    public TextView monthDayView;
    public TextView weekdayView;
    public TextView signInTimeView;
    public TextView signInAddressView;
    public TextView durationView;
    public TextView signOutTimeView;
    public TextView signOutAddressView;
    public RelativeLayout signOutContainer;

    public SignInRecordItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    public static SignInRecordItemView bind(Context context, View root, Row row) {
        SignInRecordItemView view;
        if (root == null) {
            ClockSearchItemView rowBinder = new ClockSearchItemView(context, null, R.attr.list_item_upload_data);
            rowBinder.onFinishInflate();
            view = rowBinder;
        } else {
            view = (SignInRecordItemView) root;
        }
        if (row != null) {
            Date sourceDate = row.getDate(row.table.getFieldIndex("RQ"));
            String month_day = DateUtils.format2(sourceDate, "MM-dd");
            view.monthDayView.setText(month_day);
            // The date is formatted with its time and then re-parsed with a date-only pattern.
            // Parsing from position 0 stops after yyyy-MM-dd, so the weekday comes from midnight
            // of the RQ day. SimpleDateFormat without a locale uses the default locale for the
            // EEEE name.
            String newFormat = DateUtils.format2(sourceDate, "yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat str = new  SimpleDateFormat("yyyy-MM-dd");
            Date formatDate = str.parse(newFormat, new ParsePosition(0));
            Calendar cal = Calendar.getInstance();
            cal.setTime(formatDate);
            SimpleDateFormat weekdayFormat = new SimpleDateFormat("EEEE");
            String weekStr = weekdayFormat.format(cal.getTime());
            view.weekdayView.setText(weekStr);
            Date enterDate = row.getDate(row.table.getFieldIndex("QDSJ"));
            String hour_minute = DateUtils.format2(enterDate, "HH:mm");
            view.signInTimeView.setText("签到" + hour_minute);
            String inTime = DateUtils.format2(enterDate, "yyyy-MM-dd HH:mm:ss");
            // An empty address hides the sign-in address view; a non-empty one shows it again,
            // since a reused view may have been hidden by an earlier empty row.
            if (!ValueHelper.fieldEquals(row.table, "addr", row, "")) {
                view.signInAddressView.setVisibility(VISIBLE);
                ValueHelper.bindValue(row.table, "addr", row, view.signInAddressView);
            } else {
                view.signInAddressView.setVisibility(GONE);
            }
            Date leaveDate = row.getDate(row.table.getFieldIndex("QTSJ"));
            hour_minute = DateUtils.format2(leaveDate, "HH:mm");
            // Any QTSJ whose time of day formats as 00:00 takes this branch, which clears the
            // duration and the sign-out address.
            if (hour_minute.equals("00:00")) {//未签退的格式
                view.signOutTimeView.setText("未签退");
                view.durationView.setText("");
                view.signOutAddressView.setText("");
            } else {
                view.signOutTimeView.setText("签退" + hour_minute);
                String outTime = DateUtils.format2(leaveDate, "yyyy-MM-dd HH:mm:ss");
                //两段时间之间的日期差 转化成天 小时 分钟
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Both times are converted to yyyy-MM-dd HH:mm:ss text and back, which drops
                // seconds below that precision and milliseconds. The difference is split into
                // days, hours and minutes, but only hours and minutes are shown. For example, 26 h
                // 5 min (93,900,000 ms) gives days 1, hours 2 and minutes 5, shown as 2时5分. A
                // sign-out earlier than the sign-in gives negative values.
                try {
                    Date d1 = df.parse(outTime);
                    Date d2 = df.parse(inTime);
                    long diff = d1.getTime() - d2.getTime();
                    long days = diff / (1000 * 60 * 60 * 24);
                    long hours = (diff - days * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    long minutes = (diff - days * (1000 * 60 * 60 * 24) - hours * (1000 * 60 * 60)) / (60 * 1000);
                    String IS = "上班时长：" + hours + "时" + minutes + "分";
                    view.durationView.setText(IS);
                } catch (ParseException e) {
                    e.printStackTrace();
                    view.durationView.setText("");
                }
                ValueHelper.bindValue(row.table, "QTAddr", row, view.signOutAddressView);
            }

        }
        return view;
    }
}
