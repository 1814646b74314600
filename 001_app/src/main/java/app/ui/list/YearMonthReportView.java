/*
 * Lazy list item that shows one year and month. create builds a PlanItemView2 for an Agreement.
 * Each bindItem call stores the row and loads right away: load titles the view with the row's year
 * and month and fills rvList with a new ContentBinder. That binder holds the table
 * SalesQueries.getDeliveryPlans returns for that month and the agreement's id.
 */
package app.ui.list;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.adapter.ContentBinder;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Agreement;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

/**
 * 计划上量
 */
public class YearMonthReportView extends LinearLayout implements DelayBindRecyclerView.LazyItem {

	public TextView tvTitle;
	public MainActivity host;

	public DelayBindRecyclerView rvList;

	public ContentBinder adapter;
	public Row data;
	public Agreement clxy;


	private Agreement getClxy() {
		return clxy;
	}

	public void setClxy(Agreement clxy) {
		this.clxy = clxy;
	}

	public YearMonthReportView(Context context) {
		super(context);
		adapter = null;

		// The context is cast directly, so it must be a MainActivity.
		host = (MainActivity) context;

	}

	public static YearMonthReportView create(Context context, Agreement clxy){
		PlanItemView2 nv = new PlanItemView2(context);
		nv.onFinishInflate();
		// clxy must be set before the first bindItem because load reads its id.
		nv.setClxy(clxy);
		return nv;
	}

	/**
	 * 计划上量明细单元格数据处理
	 */
	@Override
	public void bindItem(int index, Row row, boolean isForce) {
		data = row;
		load();
	}

	@Override
	public boolean isLoaded() {
		// Returns true unconditionally, since bindItem already calls load itself.
		return true;
	}

	@Override
	public void load() {

		tvTitle.setText(String.format("%1$s年%2$s月",data.getInt(data.table.getFieldIndex("year")),data.getInt(data.table.getFieldIndex("month"))));


		Table table = SalesQueries.getDeliveryPlans(data.getInt(data.table.getFieldIndex("year")),
				data.getInt(data.table.getFieldIndex("month")),getClxy().id);

		adapter = new ContentBinder();

		adapter.setData(table);

		ValueHelper.setLinearLayout(LinearLayout.VERTICAL, false, rvList);
		rvList.setAdapter(adapter);
	}


}
