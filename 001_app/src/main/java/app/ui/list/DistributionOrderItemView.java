package app.ui.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * 配送订单列表项布局
 */
public final class DistributionOrderItemView extends BillRowView implements a, b {

	public boolean inflated;

	/**
	 * Registers with the static binder the same way as the other generated item views, restoring
	 * the previous c_2.b afterwards.
	 */
	public DistributionOrderItemView(Context context, AttributeSet attrs,
                                     int defStyle) {
		super(context, attrs, defStyle);
		inflated = false;
		binder = new c_2();
		c_2 previous = c_2.b;
		c_2.b = binder;
		c_2.a((b) this);
		c_2.b = previous;
	}

	public final c_2 binder;

	@Override
	public void onFinishInflate() {
		if (!inflated) {
			inflated = true;
			// Inflate layout
			LinearLayout.inflate(getContext(), R.layout.list_item_ucdistribution_order, this);

			// Bind views
			binder.a((a) this);
		}
		super.onFinishInflate();
	}

	@Override
	public void a(a finder) {
		
		quantityView = (StatisticsQuantityView) finder.b(R.id.statisticsQuantity);
		
		tvItemNo = (TextView) finder.b(R.id.tv_hh);
		
		tvCustomerName = (TextView) finder.b(R.id.tv_khmc);
		
		tvOrderNo = (TextView)finder.b(R.id.tv_ddbh);
		tvSubmit = (TextView)finder.b(R.id.tv_tj);
		tvOrderType = (TextView)finder.b(R.id.tv_ddlx);
		tvAmount = (TextView)finder.b(R.id.tv_je);
		tvRemark = (TextView)finder.b(R.id.tv_bz);
		tvState = (TextView)finder.b(R.id.tv_zt);
		tvGrade = (TextView)finder.b(R.id.tv_zl);
		tvPrintCount = (TextView)finder.b(R.id.tv_dycs);

		chkState = (CheckBox) finder.b(R.id.chk_state);
		
		// Tapping the click area toggles the checkbox, which fires the change listener below.
		// Nothing happens until rowData is set.
		clickArea = finder.b(R.id.view);
		if( clickArea != null )
			clickArea.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (rowData != null) {
						boolean isChecked = !chkState.isChecked();
						chkState.setChecked(isChecked);
					}
				}
			});
		
		if (chkState != null)
		{
			chkState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(rowData != null) {
						// The checked state is written into the row's isChecked field as "1" or
						// "0" before the listener is told. The listener is called only when one is
						// set.
						String value = chkState.isChecked()?"1":"0";
						rowData.values[rowData.table.getFieldIndex("isChecked")] = value;
						if(clickListener != null) {
							clickListener.onItemChecked(rowData, chkState.isChecked());
						}
					}
				}

			});
		}
	}
	
	@Override
	public <T extends View> T b(int viewId) {
		return findViewById(viewId);
	}
	
}
