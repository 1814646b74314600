/*
 * Binds the plan-total row layout to the ShipmentPlanView fields and attaches four click handlers:
 * a brand picker, an expense subject picker, a date range dialog and a product catalog opener.
 * Both pickers query their tables through SalesQueries inside the click. Each picker uses its own
 * counter from the parent class to allow only one dialog at a time. allocateProducts moves the
 * parent's work onto a BackgroundExecutor thread.
 */
package app.ui.list;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.adapter.CountedItemAdapter;
import app.config.AppConfig;
import app.customer.ui.OrderItemHelper;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.ui.dialog.DatePickerRangeDialog;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SalePlanTotalItem extends ShipmentPlanView implements HasViews, OnViewChangedListener {

	public boolean inflated = false;
	public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

	@Override
	public void onViewChanged(HasViews find) {
		this.amountInput = (EditText) find.internalFindViewById(R.id.item_planTotal_xj_text);
		this.amountView = (TextView) find.internalFindViewById(R.id.item_planTotal_xj2_text);
		this.startDateView = (TextView) find.internalFindViewById(R.id.item_planTotal_date_start);
		this.endDateView = (TextView) find.internalFindViewById(R.id.item_planTotal_date_end);
		this.quantityView = (StatisticsQuantityView) find.internalFindViewById(R.id.item_planTotal_cp_text);
		this.productAmountView = (TextView) find.internalFindViewById(R.id.item_planTotal_cp_je_text);
		this.countInput = (EditText) find.internalFindViewById(R.id.item_planTotal_num_text);
		this.listView = (DelayBindRecyclerView) find.internalFindViewById(R.id.item_planTotal_recyclerview);
		this.brandView = (TextView) find.internalFindViewById(R.id.item_planTotal_selectPp);
		this.subjectView = (TextView) find.internalFindViewById(R.id.item_planTotal_selectKm);
		View dates = find.internalFindViewById(R.id.item_planTotal_date_layout);
		View products = find.internalFindViewById(R.id.tv_select_products);

		// Each clickable view may be absent from the layout; a missing one simply gets no handler.
		if (this.brandView != null){
			this.brandView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The counter is incremented before the test. The first tap takes it from 0 to
					// 1 and opens the dialog; a second tap while it is open takes it to 2 and is
					// ignored.
					byte state = ++pickerDepth;
					if (state <= 1) {
						Table brandTable = SalesQueries.queryBrandsForSalesman();
						// A null or empty brand table shows a toast, and the counter is reset so
						// the next tap can try again.
						if (brandTable != null && brandTable.getRowCount() >= 1) {
							CountedItemAdapter itemAdapter = new CountedItemAdapter(getContext());
							itemAdapter.dataTable = brandTable;
							itemAdapter.clear();
							itemAdapter.addAll(brandTable.rows);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
							alertDialogBuilder.setTitle("选择品牌");
							// The selection handler receives the whole brand table and the clicked
							// index.
							DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
								onBrandSelected(brandTable, dialog, i);
							};
							alertDialogBuilder.setAdapter(itemAdapter, onClickListener);
							DialogInterface.OnDismissListener dialogListener = (DialogInterface dialogInterface) -> {
								onPickerDismissed(dialogInterface);
							};
							alertDialogBuilder.setOnDismissListener(dialogListener);
							alertDialogBuilder.create();
							AlertDialog alertDialog = alertDialogBuilder.show();
							// The window size is set after show(), converting 300 by 600 dp to
							// pixels.
							alertDialog.getWindow().setLayout(UiHelper.dpToPx(300), UiHelper.dpToPx(600));
						} else {
							UiHelper.showToast("没有找到相应的品牌");
							pickerDepth = (byte) 0; // *这里是直接置0的，所以上面就必须调用前++ *
						}
					}
				}
			});
		}
		if (this.subjectView != null){
			this.subjectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Uses the same one-dialog guard as the brand picker, with a separate counter.
					++pendingDialogs;
					if (pendingDialogs <= 1) {
						String prefix = "0503";
						Table subjectTable = SalesQueries.findSubjectByPrefix(prefix);
						if (subjectTable == null) {
							UiHelper.showToast("没有找到相应的费用类型");
						} else {
							// Wraps each row's "kmmc" value in a single-key map, so SimpleAdapter
							// can place it in text1 of simple_list_item_1.
							List<Map<String,Object>> listData = new ArrayList<>();
							for (Row row : subjectTable.rows) {
								Map<String,Object> object = new HashMap<>();
								object.put("kmmc",row.getString(row.table.getFieldIndex("kmmc")));
								listData.add(object);
							}
							ListAdapter listAdapter = new SimpleAdapter(
									getContext(),
									listData,
									android.R.layout.simple_list_item_1,
									new String[] {"kmmc"},
									new int[] {android.R.id.text1}
							);
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
							alertDialogBuilder.setTitle("选择费用科目");
							DialogInterface.OnClickListener onClickListener = (dialog, i) -> {
								onSubjectSelected(subjectTable, dialog, i);
							};
							alertDialogBuilder.setAdapter(listAdapter, onClickListener);
							DialogInterface.OnDismissListener dialogListener = (DialogInterface dialogInterface) -> {
								onDialogDismissed(dialogInterface);
							};
							alertDialogBuilder.setOnDismissListener(dialogListener);
							alertDialogBuilder.create();
							AlertDialog alertDialog = alertDialogBuilder.show();
							alertDialog.getWindow().setLayout(UiHelper.dpToPx(300), UiHelper.dpToPx(400));
						}
					}
				}
			});
		}
		if (dates != null){
			dates.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog opens at the year, month and day held in calendar. Its callback
					// passes the start and end parts to onDateRangeSet.
					new DatePickerRangeDialog(activity, 0,
							(picker, year, month, day, endYear, endMonth, endDay, flag) -> onDateRangeSet(picker,
									year, month, day, endYear, endMonth, endDay, flag), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
							calendar.get(Calendar.DAY_OF_MONTH), false, 2, "").show();
				}
			});
		}
		if (products != null){
			products.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Does nothing without a listener. The listener must be a TabSelectListener,
					// whose host supplies the agreement and the fragment host.
					if (listener != null){
						ReturnPlanView2 adapter = ((TabSelectListener) listener).host;
						// 打开产品目录。
						OrderItemHelper iMainClxyFragment = OrderItemHelper.newInstance();
						iMainClxyFragment.customerId = AppConfig.getCustomerId();
						// A single expression stores the agreement as rowFactory and its summary
						// as totalRow, before the catalog fragment is pushed.
						iMainClxyFragment.totalRow = (iMainClxyFragment.rowFactory = adapter.getClxy()).summary;
						adapter.host.pushFragment(iMainClxyFragment, false);
					}
				}
			});
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends View> T internalFindViewById(int id) {
		return (T) this.findViewById(id);
	}

	@Override
	public void allocateProducts() {
		// Runs the parent's allocateProducts off the UI thread. Any throwable goes to the default
		// uncaught-exception handler instead of being lost inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					SalePlanTotalItem.super.allocateProducts();
				} catch (Throwable th) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
				}
			}
		});
	}

	@Override
	public void onFinishInflate() {
		// Inflates the layout only once, even if onFinishInflate is called again, and then fires
		// the binder so onViewChanged assigns the fields.
		if (!this.inflated) {
			this.inflated = true;
			SalePlanTotalItem.inflate(this.getContext(), R.layout.list_item_agreement_operation_plan_total_item, this);
			this.binder.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	/**
	 * 终端陈列汇总（行）。
	 */
	public SalePlanTotalItem(Context context) {
		super(context);
		// Registers this view with its own binder, then restores the previous current notifier.
		OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.binder);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(current);
	}

}
