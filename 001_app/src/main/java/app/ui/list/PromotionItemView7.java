/*
 * Renders one row of a category or promotion list for an adapter. bind reuses convertView or
 * creates and inflates a SelectProductTwoItemView, then fills the name, count, date, tag, remark
 * and tip views from a Row according to its flbid. A flbid equal to AppConfig.uuidTau marks a
 * month row, whose summary is loaded on an io thread and delivered on the main thread;
 * loadDisposable holds that subscription. Other rows get a count badge, a date range under
 * uuidAlpha, a tag under uuidKeyThree or uuidKeyFour, and a remark under uuidPhi. Colours are set
 * last, from the magazine flag.
 */
package app.ui.list;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;


import java.math.BigDecimal;
import java.util.Date;

public class PromotionItemView7 extends LinearLayout {
    public final String TAG = PromotionItemView7.class.getSimpleName();
    public TextView nameView, countView, dateView, remarkView, tagView;
    public TextView tipView;
    /**
     * Holds the subscription of the running month-summary load so that a later bind of this view
     * can dispose it.
     */
    private Disposable loadDisposable;

    public PromotionItemView7(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public static PromotionItemView7 bind(Context context, View convertView, Row data, boolean magazine) {
        PromotionItemView7 itemView;
        if (convertView == null) {
            itemView = new SelectProductTwoItemView(context, null, R.attr.list_item_promotion);
            itemView.onFinishInflate();
        } else {
            itemView = (PromotionItemView7) convertView;
        }

        if (data != null) {
            // A load still running for the view's previous row is disposed before any view is
            // touched, so its late result cannot land on the new row. This only happens when data
            // is non-null.
            if (itemView.loadDisposable != null) {
                itemView.loadDisposable.dispose();
                itemView.loadDisposable = null;
            }
            if (data.getBoolean("tip")) {
                itemView.tipView.setVisibility(VISIBLE);
            } else {
                itemView.tipView.setVisibility(GONE);
            }
            // month row: shows year-month and loads its summary in the background
            if (data.getUuid(data.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidTau) == 0) {
                itemView.remarkView.setVisibility(GONE);
                itemView.tagView.setVisibility(GONE);
                ValueHelper.setViewFromField(data.table, "CPLBMC", data, itemView.nameView);
                itemView.countView.setVisibility(GONE);
                itemView.dateView.setVisibility(VISIBLE);

                StringBuilder yearMonth = new StringBuilder();
                ValueHelper.appendFieldAndText(data.table, "year", data, yearMonth, "-");
                itemView.dateView.setText(yearMonth.append(data.getString(data.table.getFieldIndex("month"))).toString());

                // The summary query runs off the main thread and its result is delivered back for
                // the observer to touch the views; the row keeps showing the year-month until
                // then. A rebind of this view cancels the load.
                final PromotionItemView7 boundItem = itemView;
                // doOnSubscribe stores the Disposable as soon as subscribe is called, before the
                // emitter has run, so the dispose at the top of bind can also cancel a load that
                // has produced nothing yet.
                Observable.create(new MonthSummaryEmitter(itemView, data)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(d -> boundItem.loadDisposable = d).subscribe(new ReturnStatusObserver(itemView));
            } else {
                int count = data.getInt(data.table.getFieldIndex("count"));
                if (count == 0) {
                    ValueHelper.setViewFromField(data.table, "CPLBMC", data, itemView.nameView);
                    itemView.countView.setVisibility(GONE);
                } else {
                    ValueHelper.setViewFromField(data.table, "CPLBMC", data, itemView.nameView);
                    itemView.countView.setText(String.valueOf(count));
                    itemView.countView.setVisibility(VISIBLE);
                }

                if (data.getUuid(data.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidAlpha) == 0) {
                    itemView.dateView.setVisibility(VISIBLE);
                    // Only the first row of the promotion query is read, so the query must return
                    // at least one row for this ID.
                    Table eaTotal = SalesQueries.getPromotion(data.getUuid(data.table.getFieldIndex("ID")));
                    Row firstRow = eaTotal.getRow(0);
                    Date ksrq = firstRow.getDate(firstRow.table.getFieldIndex("ksrq"));
                    Date jsrq = firstRow.getDate(firstRow.table.getFieldIndex("jsrq"));
                    String ksrqStr = DateUtils.formatDate(ksrq);
                    String jsrqStr = DateUtils.formatDate(jsrq);
                    // A date in the current year drops its first five characters, so a formatDate
                    // result shaped like yyyy-MM-dd shows as MM-dd; dates in other years keep
                    // their full text.
                    if (DateUtils.format2(ksrq, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
                        ksrqStr = ksrqStr.substring(5);
                    }
                    if (DateUtils.format2(jsrq, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
                        jsrqStr = jsrqStr.substring(5);
                    }
                    itemView.dateView.setText(ksrqStr + "至" + jsrqStr);
                } else {
                    itemView.dateView.setVisibility(GONE);
                }

                // The tag is shown only for rows under those flbid groups whose own ID differs
                // from the group key, which excludes the group entry itself.
                if (data.getUuid(data.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyThree) && !data.getUuid(data.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyThree)) {
                    itemView.tagView.setText("新品");
                    itemView.tagView.setVisibility(VISIBLE);
                } else if (data.getUuid(data.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyFour) && !data.getUuid(data.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyFour)) {
                    itemView.tagView.setText("重点");
                    itemView.tagView.setVisibility(VISIBLE);
                } else {
                    itemView.tagView.setVisibility(GONE);
                }


                // The remark is shown only while UserSession.isPaused is set, the row is under
                // uuidPhi, and a bz field exists and is non-empty. The fieldNames check keeps
                // tables without bz from being read.
                if (UserSession.isPaused && data.getUuid(data.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidPhi) == 0 && data.table.fieldNames.contains("bz")
                    && !ValueHelper.fieldEquals(data.table, "bz", data, "")) {
                    itemView.remarkView.setVisibility(VISIBLE);
                    ValueHelper.appendFieldAndShow(data.table, "bz", data, ValueHelper.newBuilder("备注："), itemView.remarkView);
                } else {
                    itemView.remarkView.setVisibility(GONE);
                }
            }

        }
        // This runs even when data is null. Both branches set the name colour, the count colour
        // and the background, so a recycled view never keeps the other style.
        if (magazine) {
            itemView.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
            ValueHelper.setTextColorRes(context, R.color.white, itemView.nameView);
            ValueHelper.setTextColorRes(context, R.color.white, itemView.countView);
        } else {
            ValueHelper.setTextColorRes(context, R.color.productname_black, itemView.nameView);
            itemView.countView.setTextColor(context.getResources().getColor(R.color.text_gary_background));
            itemView.setBackgroundColor(0);
        }
        return itemView;
    }

    /**
     * Holds three counts that start at zero and an amount that starts at BigDecimal.ZERO.
     */
    public static class Totals {
        public int typeOneCount = 0;
        public int typeTwoCount = 0;
        public int typeThreeCount = 0;
        public BigDecimal totalAmount = BigDecimal.ZERO;
    }
}
