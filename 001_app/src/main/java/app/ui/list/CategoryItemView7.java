/*
 * Binds one Row into a list item that shows a name, an optional count, a date range, a tag and a
 * remark, and colours it by selection. bindView reuses convertView or builds a ProductCategoryItem
 * and forces its inflation. The row's "flbid" value then picks the branch. Rows equal to
 * AppConfig.uuidTau show year-month and load a value through StatisticsSingle on an io thread for
 * BalanceObserver on the main thread. Other rows show a count, a promotion date range, a tag and a
 * remark. Selection colours are applied even when row is null.
 */
package app.ui.list;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.util2.DateUtils;
import app.config.AppConfig;
import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;


import java.math.BigDecimal;
import java.util.Date;

public class CategoryItemView7 extends LinearLayout {
    public static final String TAG = CategoryItemView7.class.getSimpleName();
    public TextView productNameView;
    public TextView countView;
    public TextView tipView;
    public TextView tagView;
    public TextView dateRangeView;
    public TextView remarkView;

    public CategoryItemView7(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public static CategoryItemView7 bindView(Context context, View convertView, Row row, boolean isCheck) {

        // The cast comes before the null check, so convertView must be null or a
        // CategoryItemView7. A null convertView casts to null and is replaced below.
        CategoryItemView7 view = (CategoryItemView7)convertView;

        if (convertView == null) {
            view = new ProductCategoryItem(context, null, R.attr.list_item_promotion);
            // Called by hand because this view is built in code, not inflated from XML, so its
            // child views are bound before the lines below use them.
            view.onFinishInflate();
        }

        if (null != row) {
            if(row.getBoolean("tip")) {
                view.tipView.setVisibility(View.VISIBLE);
            } else {
                view.tipView.setVisibility(View.GONE);
            }

            // compareTo returning 0 means the row's flbid equals uuidTau.
            if (0 == row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidTau)) {
                ValueHelper.setViewFromField(row.table, "CPLBMC", row, view.productNameView);
                view.countView.setVisibility(View.GONE);

                view.dateRangeView.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                // Builds "year-month": the year is appended with a "-" suffix, then the month is
                // appended and the combined text is shown.
                ValueHelper.appendFieldWithSuffix(row.table, "year", row, stringBuilder, "-");
                ValueHelper.appendFieldAndShow(row.table, "month", row, stringBuilder, view.dateRangeView);

                // 隐藏标签
                view.tagView.setVisibility(View.GONE);

                // The StatisticsSingle work runs on an io thread, and the result is delivered to
                // BalanceObserver on the main thread, where the view may be changed.
                Observable
                        .create(new StatisticsSingle(view, row))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BalanceObserver(view));

            } else {

                int count = row.getInt(row.table.getFieldIndex("count"));
                // A count of 0 hides the badge. Any other value, negatives included, is shown as
                // text.
                if (0 == count) {
                    // 没有
                    ValueHelper.setViewFromField(row.table, "CPLBMC", row, view.productNameView);
                    view.countView.setVisibility(View.GONE);
                } else {
                    // 有数据
                    ValueHelper.setViewFromField(row.table, "CPLBMC", row, view.productNameView);
                    view.countView.setVisibility(View.VISIBLE);

                    view.countView.setText(String.valueOf(count));
                }

                if (0 == row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidAlpha)) {

                    view.dateRangeView.setVisibility(View.VISIBLE);

                    // Uses the first row of the promotion query for this row's ID. The start and
                    // end dates come from its ksrq and jsrq fields.
                    Row promotion = SalesQueries.getPromotion(row.getUuid(row.table.getFieldIndex("ID"))).getRow(0);
                    Date start = promotion.getDate(promotion.table.getFieldIndex("ksrq"));
                    Date end = promotion.getDate(promotion.table.getFieldIndex("jsrq"));

                    String startStr = DateUtils.formatDate(start);
                    String endStr = DateUtils.formatDate(end);

                    // For a date in the current year, substring(5) drops the first five
                    // characters. For text shaped as yyyy-MM-dd, that leaves MM-dd.
                    if (DateUtils.format2(start, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
                        startStr = startStr.substring(5);
                    }

                    if (DateUtils.format2(end, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
                        endStr = endStr.substring(5);
                    }

                    // The two dates are joined with "至".
                    view.dateRangeView.setText(startStr + "至" + endStr);

                } else {
                    view.dateRangeView.setVisibility(View.GONE);
                }

                // 显示标签
                if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyThree) && !row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyThree)) {

                    // 新品
                    view.tagView.setText("新品");
                    view.tagView.setVisibility(View.VISIBLE);

                } else if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyFour) && !row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyFour)) {

                    // 重点
                    view.tagView.setText("重点");
                    view.tagView.setVisibility(View.VISIBLE);

                } else {
                    view.tagView.setVisibility(View.GONE);
                }

                // The remark needs four conditions together: UserSession.isPaused, flbid equal to
                // uuidPhi, a "bz" column and a non-empty bz. Because && short-circuits,
                // fieldEquals never runs on a table without that column.
                if (UserSession.isPaused
                        && row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidPhi) == 0
                        && row.table.fieldNames.contains("bz")
                        && !ValueHelper.fieldEquals(row.table, "bz", row, "")) {
                    view.remarkView.setVisibility(VISIBLE);
                    StringBuilder stringBuilder = ValueHelper.newBuilder("备注：");
                    ValueHelper.appendFieldAndShow(row.table, "bz", row, stringBuilder, view.remarkView);

                } else {
                    view.remarkView.setVisibility(GONE);
                }

            }

        }

        // Colours are set on every call, so a recycled view does not keep its previous row's
        // selection look. A background of 0 is fully transparent.
        if (isCheck) {
            ValueHelper.setTextColorFromContext(context, R.color.white, view.productNameView);
            view.countView.setTextColor(context.getResources().getColor(R.color.white));
            view.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
        } else {
            ValueHelper.setTextColorFromContext(context, R.color.productname_black, view.productNameView);
            view.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            view.setBackgroundColor(0);
        }

        return view;
    }

    /**
     * Holds three integer counts and a BigDecimal amount, all starting at zero.
     */
    public static class QuantityTotals {
        public int unitCount = 0;
        public int giftCount = 0;
        public int sampleCount = 0;
        public BigDecimal amount = BigDecimal.ZERO;
    }
}
