/*
 * Distribution order list item that wires its child views through the androidannotations notifier.
 * The constructor registers the view with its own binder, and onFinishInflate inflates
 * list_item_ucdistribution_order and fires that binder. onViewChanged then fills the inherited
 * view fields. Tapping the divider toggles the checkbox, and a check change on a bound row writes
 * "1" or "0" into the row's isChecked field and reports it to the click listener.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;


/**
 * 配送订单列表项布局
 */
public final class DistributionOrderItemView extends BillRowView implements HasViews, OnViewChangedListener {

	/**
	 * Guards onFinishInflate so the layout is inflated and views are bound at most once, however
	 * many times it is called.
	 */
	public boolean inflated;

	/**
	 * Registers with the static binder the same way as the other generated item views, restoring
	 * the previous the current notifier afterwards.
	 */
	public DistributionOrderItemView(Context context, AttributeSet attrs,
                                     int defStyle) {
		super(context, attrs, defStyle);
		inflated = false;
		binder = new OnViewChangedNotifier();
		OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
		OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
		OnViewChangedNotifier.replaceNotifier(previous);
	}

	/**
	 * Only this view is registered on binder, so notifying it runs onViewChanged for this view
	 * alone.
	 */
	public final OnViewChangedNotifier binder;

	@Override
	public void onFinishInflate() {
		if (!inflated) {
			inflated = true;
			// Inflate layout
			LinearLayout.inflate(getContext(), R.layout.list_item_ucdistribution_order, this);

			// Bind views
			binder.notifyViewChanged((HasViews) this);
		}
		super.onFinishInflate();
	}

	@Override
	public void onViewChanged(HasViews finder) {
		
		quantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
		
		rowIdView = (TextView) finder.internalFindViewById(R.id.tv_hh);
		
		customerView = (TextView) finder.internalFindViewById(R.id.tv_khmc);
		
		orderNoView = (TextView)finder.internalFindViewById(R.id.tv_ddbh);
		volumeView = (TextView)finder.internalFindViewById(R.id.tv_tj);
		typeView = (TextView)finder.internalFindViewById(R.id.tv_ddlx);
		amountView = (TextView)finder.internalFindViewById(R.id.tv_je);
		remarkView = (TextView)finder.internalFindViewById(R.id.tv_bz);
		statusView = (TextView)finder.internalFindViewById(R.id.tv_zt);
		weightView = (TextView)finder.internalFindViewById(R.id.tv_zl);
		printCountView = (TextView)finder.internalFindViewById(R.id.tv_dycs);

		checkBox = (CheckBox) finder.internalFindViewById(R.id.chk_state);
		
		// Each listener is attached only when its view is found, so the same code works on a
		// layout that lacks the divider or checkbox.
		dividerView = finder.internalFindViewById(R.id.view);
		if( dividerView != null )
			dividerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rowData != null) {
						// Toggling goes through setChecked, so the checkbox listener performs the
						// row update and callback. Nothing happens before a row is bound.
						boolean isChecked = !checkBox.isChecked();
						checkBox.setChecked(isChecked);
					}
				}
			});
		
		if (checkBox != null)
		{
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(rowData != null) {
						// The state is stored as the string "1" or "0". clickListener, if set,
						// then receives the row and the new state.
						String value = checkBox.isChecked()?"1":"0";
						rowData.values[rowData.table.getFieldIndex("isChecked")] = value;
						if(clickListener != null) {
							clickListener.onItemSelected(rowData, checkBox.isChecked());
						}
					}
				}

			});
		}
	}
	
	@Override
	public <T extends View> T internalFindViewById(int viewId) {
		// The finder passed to onViewChanged is this view, so lookups are plain findViewById calls
		// within it.
		return findViewById(viewId);
	}
	
}
