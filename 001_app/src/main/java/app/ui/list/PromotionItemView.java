/*
 * Binds one Row to a recyclable list row. bindOrCreate reuses or builds the view, cancels any load
 * still pending from an earlier bind, then picks a layout by the row's flbid. The uuidTau kind
 * shows a year-month label and starts an asynchronous load. Every other kind shows a name plus an
 * optional date range, tag and remark. Selection styling is applied last on either path.
 */
package app.ui.list;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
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

public class PromotionItemView extends LinearLayout {
	public TextView nameText;
	public TextView subText;
	public TextView dateRangeText;
	public TextView tagText;
	public TextView remarkText;
	public TextView tipView;
	/**
	 * Holds the subscription of the load started for a uuidTau row so that a later bind can cancel
	 * it.
	 */
	private Disposable loadDisposable;

	public static PromotionItemView bindOrCreate(Context context, View convertView, Row row, boolean selected) {
		PromotionItemView item;
		if (convertView == null) {
			item = new ProductCategoryItemView2(context, null, R.attr.list_item_promotion);
			item.onFinishInflate();
		} else {
			item = (PromotionItemView) convertView;
		}
		if (row != null) {
			// Disposing stops the previous row's load from delivering into this recycled view once
			// it shows another row.
			if (item.loadDisposable != null) {
				item.loadDisposable.dispose();
				item.loadDisposable = null;
			}
			if (row.getBoolean("tip")) {
				item.tipView.setVisibility(View.VISIBLE);
			} else {
				item.tipView.setVisibility(View.GONE);
			}
			if(row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidTau)==0){
				item.remarkText.setVisibility(View.GONE);
				item.tagText.setVisibility(View.GONE);
				ValueHelper.setViewFromField(row.table,"CPLBMC", row, item.nameText);
				item.subText.setVisibility(View.GONE);
				item.dateRangeText.setVisibility(View.VISIBLE);
				// The label is built from the year field with a dash suffix, followed by the month
				// text.
				StringBuilder yearMonth = new StringBuilder();
				ValueHelper.appendFieldWithSuffix(row.table,"year",row,yearMonth,"-");
				item.dateRangeText.setText(yearMonth
						.append(row.getString(row.table.getFieldIndex("month"))).toString());
				final PromotionItemView boundItem = item;
				// Loading runs on an io thread and delivers on the main thread. doOnSubscribe
				// stores the disposable as soon as subscription begins, so the next bind can
				// cancel even an unfinished load.
				Observable
						.create(new MonthlyStatsLoader(item, row))
						.subscribeOn(Schedulers.io())
						.observeOn(AndroidSchedulers.mainThread())
						.doOnSubscribe(new Consumer<Disposable>() {
							@Override
							public void accept(Disposable d) {
								boundItem.loadDisposable = d;
							}
						})
						.subscribe(new ReturnStatusObserver2(item));
			}else{
			ValueHelper.setViewFromField(row.table, "CPLBMC", row, item.nameText);
			item.subText.setVisibility(GONE);
			if (row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidAlpha) == 0) {
				item.dateRangeText.setVisibility(VISIBLE);
				// The date range comes from the first row of the promotion looked up by this row's
				// ID.
				Table activityTable = SalesQueries.getPromotion(row.getUuid(row.table.getFieldIndex("ID")));
				Row activity = activityTable.getRow(0);
				Date date1 = activity.getDate(activity.table.getFieldIndex("ksrq"));
				Date date2 = activity.getDate(activity.table.getFieldIndex("jsrq"));
				String display1 = DateUtils.formatDate(date1);
				String display2 = DateUtils.formatDate(date2);
				// A date in the current year drops the first five characters of its formatted
				// text. The two ends are checked separately, so only one of them may be shortened.
				if (DateUtils.format2(date1, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
					display1 = display1.substring(5);
				}
				if (DateUtils.format2(date2, "yyyy").equals(DateUtils.format2(DateUtils.now(), "yyyy"))) {
					display2 = display2.substring(5);
				}
				item.dateRangeText.setText(display1 + "至" + display2);
			} else {
				item.dateRangeText.setVisibility(GONE);
			}
			// The ID check keeps the row whose own ID equals the key from being tagged.
			if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyThree)
					&& !row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyThree)) {
				item.tagText.setText("新品");
				item.tagText.setVisibility(VISIBLE);
			} else if (row.getUuid(row.table.getFieldIndex("flbid")).equals(AppConfig.uuidKeyFour)
					&& !row.getUuid(row.table.getFieldIndex("ID")).equals(AppConfig.uuidKeyFour)) {
				item.tagText.setText("重点");
				item.tagText.setVisibility(VISIBLE);
			} else {
				item.tagText.setVisibility(GONE);
			}
			// The remark shows only when the session is paused, flbid is uuidPhi and the table has
			// a non-empty bz column.
			if (UserSession.isPaused
					&& row.getUuid(row.table.getFieldIndex("flbid")).compareTo(AppConfig.uuidPhi) == 0) {
				if (row.table.fieldNames.contains("bz") && !ValueHelper.fieldEquals(row.table,"bz",row, "")) {
					item.remarkText.setVisibility(VISIBLE);
					ValueHelper.appendFieldAndShow(row.table,"bz",row,ValueHelper.newBuilder("备注："),item.remarkText);
				} else {
					item.remarkText.setVisibility(GONE);
				}
			} else {
				item.remarkText.setVisibility(GONE);
			}
		}
		}
		// Styling runs even when row is null, so selection still updates on a recycled view.
		if (selected) {
			item.setBackgroundColor(context.getResources().getColor(R.color.blue_main));
			ValueHelper.setTextColorRes(context, R.color.white, item.nameText);
			ValueHelper.setTextColorRes(context, R.color.white, item.subText);
		} else {
			ValueHelper.setTextColorRes(context, R.color.productname_black, item.nameText);
			item.subText.setTextColor(context.getResources().getColor(R.color.text_gary_background));
			// 0 is fully transparent, which clears the highlight left by an earlier selected bind.
			item.setBackgroundColor(0);
		}
		return item;
	}

	public static class Totals {
		public int count = 0;
		public int sequence = 0;
		public int index = 0;
		public BigDecimal total = BigDecimal.ZERO;
	}

	public PromotionItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
