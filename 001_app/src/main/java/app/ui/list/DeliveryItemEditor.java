/*
 * Edits one dated section of a bill: the header row of the section table holds year, month and a
 * cash Amount, and the rows after it are product lines shown in a nested list. bindItem picks the
 * section table at the item's list position and load fills the date, amount field and product
 * list. Typing an amount rewrites the bill summary's cash and grand totals, and picking a date
 * rejects a year-month already taken. Deleting a section removes it from the bill and takes its
 * amount and product quantities back out of the summary and of the first table, which aggregates
 * products.
 */
package app.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.ixrilor.android.control.DelayBindRecyclerView;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.banner.ListDiffCallback;
import app.main.MainActivity;
import app.adapter.ItemCallbacks;
import app.adapter.StatefulListAdapter;
import app.sales.Bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.List;

/**
 * 按年月录入金额及其商品行的可编辑列表项
 */
public class DeliveryItemEditor extends LinearLayout implements DelayBindRecyclerView.LazyItem {
	public TextView dateText;
	public EditText amountEdit;

	public DelayBindRecyclerView recyclerView;

	public boolean hasFocus;

	public Bill dataModel = null;
	public Table productList;
	/**
	 * Reports the editable flag, which load sets to true once the views are filled.
	 */
	@Override
	public boolean isLoaded() {
		return editable;
	}

	public Calendar calendar = Calendar.getInstance();
	public Table orderItem;
	public StatefulListAdapter.StateListener copyListener = null;
	public ItemCallbacks adapter = null;
	public boolean editable = true;
	public MainActivity mainActivity;
	public Row currentItem = null;
	public int position = 0;

	@Override
	public void load(){
		// Row 0 is the section header; a year of 0 means no date has been chosen, so a prompt is
		// shown instead of a year-month label.
		Row row = orderItem.getRow(0);
		dateText.setText(row.getInt(row.table.getFieldIndex("year")) == 0?
				"请选择日期":String.format("%1$s年%2$s月", orderItem.getRow(0).getInt(orderItem.getRow(0).table.getFieldIndex("year")), orderItem.getRow(0).getInt(orderItem.getRow(0).table.getFieldIndex("month"))));

		// The previous watcher is kept in the field's tag; removing it first stops watchers from
		// stacking on a recycled view and keeps the setText done by setEditRounded from firing
		// one.
		if (amountEdit.getTag() instanceof TextWatcher) {
			amountEdit.removeTextChangedListener((TextWatcher) amountEdit.getTag());
		}

		EditText view = amountEdit;
		Row row1 = orderItem.getRow(0);
		// Shows the header Amount rounded to two places half-up, e.g. 12.345 becomes 12.35.
		ValueHelper.setEditRounded(row1.getDecimal(row1.table.getFieldIndex("Amount"), -1), 2, RoundingMode.HALF_UP, view);
		amountEdit.setOnFocusChangeListener((v, hasFocus) -> this.hasFocus = hasFocus);
		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!hasFocus) return;

				// Focus is tracked so only user typing counts; an emptied field is ignored unless
				// the activity reports a connection error, and then it counts as 0.00.
				if (s.toString().isEmpty() && !mainActivity.isConnectionError()) return;

				// 用新金额替换本项旧金额，重算现金合计与总合计
				Row summary = getClxy().summary;
				// Worked through: XjAmount 300.00, stored Amount 100 and input 150 give 300.00 -
				// 100.00 + 150.00 = 350.00, and HjAmount becomes 350.00 plus CpAmount; the new
				// Amount is stored as a plain string with 0.00 passed as the conversion fallback.
				BigDecimal value1 = summary.getDecimal(summary.table.getFieldIndex("XjAmount"), -1);
				Row row = orderItem.getRow(0);
				BigDecimal subtract = value1.subtract(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP));
				Row row4 = orderItem.getRow(0);
				String amount = ConvertUtils.toBigDecimal(s.toString(), BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP)).toPlainString();
				row4.values[row4.table.getFieldIndex("Amount")] = amount;
				Row row2 = orderItem.getRow(0);
				BigDecimal add = subtract.add(row2.getDecimal(row2.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP));
				getClxy().summary.setDecimal("XjAmount", add);
				Row summary1 = getClxy().summary;
				Row summary2 = getClxy().summary;
				BigDecimal add2 = summary2.getDecimal(summary2.table.getFieldIndex("XjAmount"), -1);
				Row summary3 = getClxy().summary;
				summary1.setDecimal("HjAmount", add2.add(summary3.getDecimal(summary3.table.getFieldIndex("CpAmount"), -1)));
				// The state listener is cast to TabSelectListener and asked to select page 0 after
				// the totals change.
				if (copyListener != null) {
					((TabSelectListener) copyListener).onPageSelected(0);
				}
			}
		};
		amountEdit.addTextChangedListener(textWatcher);
		amountEdit.setTag(textWatcher);
		adapter = new ItemCallbacks();
		// The nested list gets a fresh product-line table holding every row after the header, so a
		// header-only section shows an empty list; the adapter also gets the bill, this item's
		// position as view mode and a holder for this editor.
		productList = Bill.productLineSchema();
		List<Row> rows = orderItem.rows;
		productList.addRows(rows.subList(1, rows.size()));
		adapter.setData(productList);
		adapter.roomInfo = getClxy();
		adapter.viewMode = position;
		adapter.itemMarker = new OwnerHolder(this);
		ValueHelper.setLinearLayout(RecyclerView.VERTICAL, false, recyclerView);
		recyclerView.setAdapter(adapter);
		editable = true;
	}

	@Override
	public void bindItem(int position, Row data, boolean reload) {
		currentItem = data;
		this.position = position;
		orderItem = getClxy().sections.tables.get(position);
		load();
	}


	/**
	 * 删除本项，并从汇总和首表商品中扣回其金额与数量
	 */
	public void deleteItem(boolean confirmed) {
		// Nothing happens unless the caller confirmed and a listener is set, since the host panel
		// is reached through that listener.
		if (!confirmed) return;
		if (copyListener == null) return;
		Table table = orderItem;
		Row currentItem = this.currentItem;
		String id = currentItem.getString(currentItem.table.getFieldIndex("id"));
		TabSelectListener selectListener = (TabSelectListener) copyListener;
		if (selectListener.host.getClxy().sections.tables.remove(table)) {
			table.resultSet = null;
		}
		// One table left means only the aggregate product table remains, so the summary is zeroed,
		// the sections are rebuilt with one empty product table, ids are refilled and the whole
		// list redraws.
		if (selectListener.host.getClxy().sections.getTableCount() == 1) {
			Bill.fillSummary(selectListener.host.getClxy().summary, 0, 0, 0, 0, 0);
			selectListener.host.getClxy().sections.clear();
			selectListener.host.getClxy().sections.addTable(Bill.productLineSchema());
			selectListener.host.fillIds();
			selectListener.host.adapter.notifyDataSetChanged();
		} else {
			// The row list is cloned before the row with this item's id is removed, so DiffUtil
			// compares old and new lists by id and animates just the removal.
			Table before = selectListener.host.rows.clone();
			Row removed = selectListener.host.rows.findRow("id", id);
			selectListener.host.rows.rows.remove(removed);
			DiffUtil.calculateDiff(new ListDiffCallback(before, selectListener.host.rows, "id", "id")).dispatchUpdatesTo(selectListener.host.adapter);
			ReturnPlanView2 panel = selectListener.host;
			Row summary = panel.getClxy().summary;
			BigDecimal removedAmount = BigDecimal.ZERO;
			for (int i = 0; i < table.rows.size(); i++) {
				Row line = table.getRow(i);
				// The header's cash Amount leaves XjAmount and the summary's year-month range is
				// recomputed from the sections that remain.
				if (i == 0) {
					BigDecimal xjAmount = summary.getDecimal(summary.table.getFieldIndex("XjAmount"), -1);
					summary.setDecimal("XjAmount", ValueHelper.subtractFieldDecimal(line.table, "Amount", line, -1, xjAmount));
					DateUtils.fillYearMonthRange(summary, panel.getClxy().sections);
				} else {
					String productId = line.getValue(line.table.getFieldIndex("ProductId")).toString();
					// Each product line is matched by ProductId in the aggregate first table and
					// its quantity deducted; a product at zero or below is dropped, and its line
					// amount is counted in removedAmount.
					Row product = panel.getClxy().sections.getTable(0).findRow("ProductId", productId);
					BigDecimal quantity = product.getDecimal(product.table.getFieldIndex("quantity"), -1);
					product.setDecimal("quantity", ValueHelper.subtractFieldDecimal(line.table, "quantity", line, -1, quantity));
					if (product.getDecimal(product.table.getFieldIndex("quantity"), -1).compareTo(BigDecimal.ZERO) <= 0) {
						panel.getClxy().sections.getTable(0).rows.remove(product);
						removedAmount = removedAmount.add(line.getDecimal(line.table.getFieldIndex("Amount"), -1));
					} else {
						BigDecimal lineAmount = line.getDecimal(line.table.getFieldIndex("Amount"), -1);
						product.setDecimal("Amount", product.getDecimal(product.table.getFieldIndex("Amount"), -1).subtract(lineAmount));
						removedAmount = removedAmount.add(lineAmount);
						String bigUnit = product.getString(product.table.getFieldIndex("ProductBigUnitName"));
						String middleUnit = product.getString(product.table.getFieldIndex("ZJLDW"));
						String smallUnit = product.getString(product.table.getFieldIndex("ProductSmallUnitName"));
						BigDecimal convertRate = product.getDecimal(product.table.getFieldIndex("ProductConvertRate"), -1);
						BigDecimal middleRate = product.getDecimal(product.table.getFieldIndex("ZJHSBL"), -1);
						BigDecimal smallQty = product.getDecimal(product.table.getFieldIndex("quantity"), -1);
						BigDecimal bigQty = BigDecimal.ZERO;
						// A middle unit counts only when its rate is positive and its name is
						// non-empty.
						boolean hasMiddleUnit = middleRate.compareTo(bigQty) > 0 && !middleUnit.equals("");
						// 把剩余数量拆成大、中、小单位
						BigDecimal middleQty;
						// Worked split: with distinct big and small units, rate 24, middle rate 6
						// and quantity 50, 50 = 2×24 + 2 and 2 = 0×6 + 2, giving big 2, middle 0,
						// small 2; with equal big and small units big stays 0 and, with a middle
						// unit, 50 gives middle 8, small 2.
						if (bigUnit.equals(smallUnit)) {
							if (hasMiddleUnit) {
								BigDecimal[] parts = smallQty.divideAndRemainder(middleRate);
								middleQty = parts[0];
								smallQty = parts[1];
							} else {
								middleQty = bigQty;
							}
						} else {
							BigDecimal[] parts = smallQty.divideAndRemainder(convertRate);
							if (hasMiddleUnit) {
								bigQty = parts[0];
								BigDecimal[] rest = parts[1].divideAndRemainder(middleRate);
								middleQty = rest[0];
								smallQty = rest[1];
							} else {
								BigDecimal big = parts[0];
								smallQty = parts[1];
								middleQty = bigQty;
								bigQty = big;
							}
						}
						// The product's old big, middle and small counts leave the summary before
						// the new split is stored and added back, so summary DSL, ZSL and XSL move
						// only by the difference.
						BigDecimal dsl = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
						summary.setDecimal("DSL", ValueHelper.subtractFieldDecimal(product.table, "DSL", product, -1, dsl));
						BigDecimal zsl = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
						summary.setDecimal("ZSL", ValueHelper.subtractFieldDecimal(product.table, "ZSL", product, -1, zsl));
						BigDecimal xsl = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
						summary.setDecimal("XSL", ValueHelper.subtractFieldDecimal(product.table, "XSL", product, -1, xsl));
						product.setDecimal("DSL", bigQty);
						product.setDecimal("ZSL", middleQty);
						product.setDecimal("XSL", smallQty);
						BigDecimal newDsl = summary.getDecimal(summary.table.getFieldIndex("DSL"), -1);
						summary.setDecimal("DSL", ValueHelper.addFieldDecimal(product.table, "DSL", product, -1, newDsl));
						BigDecimal newZsl = summary.getDecimal(summary.table.getFieldIndex("ZSL"), -1);
						summary.setDecimal("ZSL", ValueHelper.addFieldDecimal(product.table, "ZSL", product, -1, newZsl));
						BigDecimal newXsl = summary.getDecimal(summary.table.getFieldIndex("XSL"), -1);
						summary.setDecimal("XSL", ValueHelper.addFieldDecimal(product.table, "XSL", product, -1, newXsl));
					}
				}
			}
			// After the loop the removed product amounts leave CpAmount, HjAmount is rebuilt as
			// XjAmount plus CpAmount, FHCS drops by one and position 0 of the host adapter
			// redraws.
			summary.setDecimal("CpAmount", summary.getDecimal(summary.table.getFieldIndex("CpAmount"), -1).subtract(removedAmount));
			BigDecimal xjAmount = summary.getDecimal(summary.table.getFieldIndex("XjAmount"), -1);
			summary.setDecimal("HjAmount", ValueHelper.addFieldDecimal(summary.table, "CpAmount", summary, -1, xjAmount));
			summary.setDecimal("FHCS", summary.getDecimal(summary.table.getFieldIndex("FHCS"), -1).subtract(BigDecimal.ONE));
			panel.adapter.notifyItemChanged(0);
		}
	}

	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth, DatePicker view1, int year1, int month1, int day1) {
		// DatePicker months are zero-based, so 4 becomes 5.
		monthOfYear++;
		// Index 0 is the aggregate product table, so only section tables from index 1 are checked;
		// this editor's own section is among them, so re-picking its current year-month is also
		// reported as a duplicate.
		for (int i = 1; i < this.getClxy().sections.tables.size(); i++) {
			Row row = this.getClxy().sections.tables.get(i).rows.get(0);
			if (row.getInt(row.table.getFieldIndex("year")) == year) {
				Row row1 = this.getClxy().sections.tables.get(i).rows.get(0);
				if (row1.getInt(row1.table.getFieldIndex("month")) == monthOfYear) {
					UiHelper.showMessage(mainActivity, "日期重复，请重新选择", new Object[0]);
					return;
				}
			}
		}
		this.orderItem.rows.get(0).setInt("year", year);
		this.orderItem.rows.get(0).setInt("month", monthOfYear);
		if (DateUtils.fillYearMonthRange(this.getClxy().summary, this.getClxy().sections)) {
			if (this.copyListener != null) {
				((TabSelectListener) this.copyListener).onPageSelected(0);
			}
		}
		dateText.setText(String.format("%1$s年%2$s月", this.orderItem.getRow(0).getInt(this.orderItem.getRow(0).table.getFieldIndex("year")), this.orderItem.getRow(0).getInt(this.orderItem.getRow(0).table.getFieldIndex("month"))));
	}

	public static DeliveryItemEditor create(Context context, Bill model, StatefulListAdapter.StateListener listener) {
		// A PlanItemView3 is built and onFinishInflate is called directly so amountEdit exists
		// before it is wired; the context must be a MainActivity because of the cast.
		final DeliveryItemEditor editor = new PlanItemView3(context);
		editor.onFinishInflate();
		MainActivity mainActivity = (MainActivity) context;
		mainActivity.attachInputField(editor.amountEdit);
		editor.mainActivity = mainActivity;
		editor.amountEdit.setOnTouchListener(editor.touchListener);
		editor.setClxy(model);
		editor.setCopyListener(listener);
		return editor;
	}

	@SuppressLint("ClickableViewAccessibility")
	public View.OnTouchListener touchListener = (v, event) -> {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mainActivity.exitSearchMode();
			mainActivity.enterSearchMode();

			v.requestFocus();
			return true;
		}

		return false;
	};

	public DeliveryItemEditor(Context context) {
		super(context);
	}

	public Bill getClxy() {
		return dataModel;
	}

	public void setClxy(Bill dataModel) {
		this.dataModel = dataModel;
	}

	public void setCopyListener(StatefulListAdapter.StateListener copyListener) {
		this.copyListener = copyListener;
	}
}
