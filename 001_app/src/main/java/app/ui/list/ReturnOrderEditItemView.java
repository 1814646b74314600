package app.ui.list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.config.UserSession;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import java.util.Calendar;
import java.util.Date;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import com.ixrilor.fenxiao.R;

/**
 * Inflates its own layout on first onFinishInflate and wires the child views and click/text
 * listeners into fields declared by SaleItemView10.
 */
public final class ReturnOrderEditItemView extends SaleItemView10 implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	public ReturnOrderEditItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// The listener is registered on this view's own notifier. The previous global notifier is
		// swapped back in right away, so other views being built are not affected.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Runs once after inflation. Any id missing from the layout leaves its field null, which
		// is why every listener below is guarded.
		rowIdView = hasViews.internalFindViewById(R.id.tvRowId);
		productNameView = hasViews.internalFindViewById(R.id.tvProductName);
		typeView = hasViews.internalFindViewById(R.id.comType);
		productModelView = hasViews.internalFindViewById(R.id.tvProductModel);
		zhcjView = hasViews.internalFindViewById(R.id.labZHCJJ);
		ddwLayout = hasViews.internalFindViewById(R.id.llDDW);
		ddwSubtractButton = hasViews.internalFindViewById(R.id.subtraction1);
		ddwQuantityEdit = hasViews.internalFindViewById(R.id.txtDDWSL);
		ddwAddButton = hasViews.internalFindViewById(R.id.addition1);
		ddwUnitView = hasViews.internalFindViewById(R.id.tvDDW);
		fzdwLayout = hasViews.internalFindViewById(R.id.llFZDW);
		fzdwSubtractButton = hasViews.internalFindViewById(R.id.subtraction2);
		fzdwQuantityEdit = hasViews.internalFindViewById(R.id.txtFZDWSL);
		fzdwAddButton = hasViews.internalFindViewById(R.id.addition2);
		fzdwUnitView = hasViews.internalFindViewById(R.id.tvFZDW);
		xdwSubtractButton = hasViews.internalFindViewById(R.id.subtraction3);
		xdwQuantityEdit = hasViews.internalFindViewById(R.id.txtXDWSL);
		xdwAddButton = hasViews.internalFindViewById(R.id.addition3);
		xdwUnitView = hasViews.internalFindViewById(R.id.tvXDW);
		priceEdit = hasViews.internalFindViewById(R.id.txtDj);
		priceView = hasViews.internalFindViewById(R.id.tv_price);
		amountEdit = hasViews.internalFindViewById(R.id.txtJE);
		productImage = hasViews.internalFindViewById(R.id.iv_image);
		backStockView = hasViews.internalFindViewById(R.id.comBackStock);
		backStockPriceIcon = hasViews.internalFindViewById(R.id.iv_comBackStock_price);
		productionDateEdit = hasViews.internalFindViewById(R.id.et_scrq);
		detailLayout = hasViews.internalFindViewById(R.id.rl_01);
		historySalesView = hasViews.internalFindViewById(R.id.tv_lsxs);
		View dwTypeView = hasViews.internalFindViewById(R.id.iv_dwType);
		View addNewRowView = hasViews.internalFindViewById(R.id.tv_addNewRow);
		if (backStockView != null) {
			backStockView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The badge and its price icon open the same back-stock dialog, so either tap
					// leads to onBackStockSelected.
					showBackStockDialog(item -> onBackStockSelected(item));
				}
			});
		}
		if (backStockPriceIcon != null) {
			backStockPriceIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showBackStockDialog(item -> onBackStockSelected(item));
				}
			});
		}
		if (productionDateEdit != null) {
			productionDateEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Calendar calendar = Calendar.getInstance();
					// Clearing drops the current time of day, so only the date set on the next
					// line is carried into the picker.
					calendar.clear();
					Date today;
					// An empty field and the "2000-01-01" value are both treated as unset. In that
					// case the picker opens on today rather than on that date.
					if (ValueHelper.editEquals(productionDateEdit, "") || ValueHelper.editEquals(productionDateEdit, "2000-01-01")) {
						today = DateUtils.getToday();
					} else {
						today = ValueHelper.parseEditDate(productionDateEdit);
					}
					calendar.setTime(today);
					final DatePickerDialog dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
							(picker, year, month, day) -> checkUpProductionDate(calendar, picker, year, month, day),
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

					// With the default-day mode at 1, the day column cannot be edited directly.
					// The picker is re-initialised with a listener that keeps the date within
					// getSaleDayOffset days.
					if (UserSession.getDefaultDayIndex() == 1) {
						// The day spinner is looked up by the platform's internal "day" id. If a
						// theme has no such view, the next line fails.
						NumberPicker daySpinner = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
						//将日期设置为不可以直接修改
						daySpinner.setEnabled(false);
						int maxDay = UserSession.getSaleDayOffset();
						dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
								new DatePickerLimitListener2(ReturnOrderEditItemView.this, maxDay, daySpinner, dialog));
					}
					dialog.show();
				}
			});
		}
		if (priceView != null) {
			priceView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.selectPrice();
				}
			});
		}
		if (dwTypeView != null) {
			dwTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.selectPrice();
				}
			});
		}
		if (typeView != null) {
			typeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.selectUnitType();
				}
			});
		}
		if (zhcjView != null) {
			zhcjView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showZhcjDialog();
				}
			});
		}
		if (addNewRowView != null) {
			addNewRowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The new row is copied from the current row's fields and carries RowIndex one
					// past this row. The listener gets the current index so it can insert the new
					// row after this one.
					Row newRow = dataSource.table.newRow();
					newRow.extras.put("RowIndex", rowIndex + 1);
					OrderEditView.copyRowFields(currentRow, newRow);
					initNewRow(newRow);
					int index = rowIndex;

					OrderEditView.OnAddNewRowListener listener = onAddNewRowListener;
					if (listener != null) {
						listener.onAddNewRow(newRow, index);
					}
				}
			});
		}
		if (ddwAddButton != null) {
			ddwAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// All six plus and minus buttons share adjustQuantity, which tells them apart
					// by the clicked view.
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (fzdwAddButton != null) {
			fzdwAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (xdwAddButton != null) {
			xdwAddButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (ddwSubtractButton != null) {
			ddwSubtractButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (fzdwSubtractButton != null) {
			fzdwSubtractButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (xdwSubtractButton != null) {
			xdwSubtractButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (productImage != null) {
			productImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showProductImage();
				}
			});
		}
		// The price, amount and three quantity fields each recalculate on every text change. A
		// handler that writes into another of these fields will trigger that field's watcher in
		// turn.
		TextView priceText = hasViews.internalFindViewById(R.id.txtDj);
		if (priceText != null) {
			priceText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onPriceChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		TextView amountText = hasViews.internalFindViewById(R.id.txtJE);
		if (amountText != null) {
			amountText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onAmountChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		TextView ddwQuantityText = hasViews.internalFindViewById(R.id.txtDDWSL);
		if (ddwQuantityText != null) {
			ddwQuantityText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onDdwQuantityChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		TextView fzdwQuantityText = hasViews.internalFindViewById(R.id.txtFZDWSL);
		if (fzdwQuantityText != null) {
			fzdwQuantityText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onFzdwQuantityChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
		TextView xdwQuantityText = hasViews.internalFindViewById(R.id.txtXDWSL);
		if (xdwQuantityText != null) {
			xdwQuantityText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onXdwQuantityChanged();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});
		}
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return findViewById(id);
	}

	@Override
	public void onFinishInflate() {
		// The guard makes inflation and notification happen once, even if onFinishInflate is
		// called more than once.
		if (!alreadyInflated) {
			alreadyInflated = true;
			ViewGroup.inflate(getContext(), R.layout.list_item_preview_tuihuo2dinghuo_edit_thxs, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
