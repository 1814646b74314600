/*
 * Provides the editable row of a return-order preview list. On the first finish-inflate it
 * inflates its layout into itself, then its notifier calls onViewChanged, which binds the unit,
 * quantity, price, amount, warehouse and date views into the inherited fields and attaches their
 * listeners. Clicks go to the inherited pickers and dialogs, the six plus and minus buttons share
 * adjustQuantity, and text watchers on the price, amount and three quantity edits call the
 * matching inherited handlers after each change.
 */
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
 * Each instance owns one notifier, and the alreadyInflated flag keeps layout inflation and
 * listener setup to a single run per view.
 */
public final class ReturnOrderEditItemView extends SaleItemView10 implements HasViews, OnViewChangedListener {
	public boolean alreadyInflated = false;
	public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

	/**
	 * This view is registered on its own notifier alone by making that notifier current briefly
	 * and then restoring the previous one. notifyViewChanged in onFinishInflate therefore reaches
	 * only this view.
	 */
	public ReturnOrderEditItemView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// A view id absent from the inflated layout leaves the matching field null, which is why
		// every listener below is attached behind a null check.
		rowNumberView = hasViews.internalFindViewById(R.id.tvRowId);
		productNameView = hasViews.internalFindViewById(R.id.tvProductName);
		saleTypeView = hasViews.internalFindViewById(R.id.comType);
		modelView = hasViews.internalFindViewById(R.id.tvProductModel);
		priceLevelView = hasViews.internalFindViewById(R.id.labZHCJJ);
		bigUnitRow = hasViews.internalFindViewById(R.id.llDDW);
		bigMinusButton = hasViews.internalFindViewById(R.id.subtraction1);
		bigQtyEdit = hasViews.internalFindViewById(R.id.txtDDWSL);
		bigPlusButton = hasViews.internalFindViewById(R.id.addition1);
		bigUnitText = hasViews.internalFindViewById(R.id.tvDDW);
		midUnitRow = hasViews.internalFindViewById(R.id.llFZDW);
		midMinusButton = hasViews.internalFindViewById(R.id.subtraction2);
		midQtyEdit = hasViews.internalFindViewById(R.id.txtFZDWSL);
		midPlusButton = hasViews.internalFindViewById(R.id.addition2);
		midUnitText = hasViews.internalFindViewById(R.id.tvFZDW);
		smallMinusButton = hasViews.internalFindViewById(R.id.subtraction3);
		smallQtyEdit = hasViews.internalFindViewById(R.id.txtXDWSL);
		smallPlusButton = hasViews.internalFindViewById(R.id.addition3);
		smallUnitText = hasViews.internalFindViewById(R.id.tvXDW);
		unitPriceEdit = hasViews.internalFindViewById(R.id.txtDj);
		unitSelectView = hasViews.internalFindViewById(R.id.tv_price);
		amountEdit = hasViews.internalFindViewById(R.id.txtJE);
		productImageView = hasViews.internalFindViewById(R.id.iv_image);
		warehouseTipView = hasViews.internalFindViewById(R.id.comBackStock);
		warehouseIcon = hasViews.internalFindViewById(R.id.iv_comBackStock_price);
		produceDateEdit = hasViews.internalFindViewById(R.id.et_scrq);
		produceDateRow = hasViews.internalFindViewById(R.id.rl_01);
		lsxsLabel = hasViews.internalFindViewById(R.id.tv_lsxs);
		// These two views are kept only to attach click listeners and are not stored in fields.
		View dwTypeView = hasViews.internalFindViewById(R.id.iv_dwType);
		View addNewRowView = hasViews.internalFindViewById(R.id.tv_addNewRow);
		if (warehouseTipView != null) {
			warehouseTipView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The badge and its price icon open the same back-stock dialog, so either tap
					// leads to setWarehouseId.
					showWarehousePicker(item -> setWarehouseId(item));
				}
			});
		}
		if (warehouseIcon != null) {
			warehouseIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showWarehousePicker(item -> setWarehouseId(item));
				}
			});
		}
		if (produceDateEdit != null) {
			produceDateEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The calendar holds the date the dialog opens on, and the same instance is
					// passed to onDateSet.
					Calendar calendar = Calendar.getInstance();
					calendar.clear();
					Date today;
					// An empty edit or the value 2000-01-01 counts as no date, so the picker opens
					// on today. Otherwise it opens on the date parsed from the edit.
					if (ValueHelper.editEquals(produceDateEdit, "") || ValueHelper.editEquals(produceDateEdit, "2000-01-01")) {
						today = DateUtils.getToday();
					} else {
						today = ValueHelper.parseEditDate(produceDateEdit);
					}
					calendar.setTime(today);
					// The chosen year, month and day are passed to onDateSet together with the
					// calendar built above.
					final DatePickerDialog dialog = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT,
							(picker, year, month, day) -> onDateSet(calendar, picker, year, month, day),
							calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

					// When the default day index is 1, the picker's built-in day spinner is found
					// by its framework resource name and disabled. The picker is then
					// re-initialised on the same date with DatePickerLimitListener2, which
					// receives the sale day offset, that spinner and the dialog.
					if (UserSession.getDefaultDayIndex() == 1) {
						NumberPicker daySpinner = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
						//将日期设置为不可以直接修改
						daySpinner.setEnabled(false);
						int maxDay = UserSession.getSaleDayOffset();
						dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
								new DatePickerLimitListener2(ReturnOrderEditItemView.this, maxDay, daySpinner, dialog));
					}
					// The dialog is shown only after the optional limit setup, so the disabled
					// spinner and the listener apply from the moment it appears.
					dialog.show();
				}
			});
		}
		if (unitSelectView != null) {
			unitSelectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showUnitPicker();
				}
			});
		}
		if (dwTypeView != null) {
			dwTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showUnitPicker();
				}
			});
		}
		if (saleTypeView != null) {
			saleTypeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showSaleTypeDialog();
				}
			});
		}
		if (priceLevelView != null) {
			priceLevelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.showPriceDialog();
				}
			});
		}
		if (addNewRowView != null) {
			addNewRowView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A tap builds a row in the current row's table, sets its RowIndex to one past
					// this row's position, copies the current row's fields and then resets it.
					// With rowPosition 4, the new row carries RowIndex 5 and the listener is given
					// index 4.
					Row newRow = currentRow.table.newRow();
					newRow.extras.put("RowIndex", rowPosition + 1);
					OrderEditView.copyRowFields(currentRow, newRow);
					resetRowValues(newRow);
					int index = rowPosition;

					// The listener is read into a local and null-checked, so with none set the tap
					// builds the row and goes no further.
					OrderEditView.OnAddNewRowListener listener = onAddNewRowListener;
					if (listener != null) {
						listener.onAddNewRow(newRow, index);
					}
				}
			});
		}
		// All six plus and minus buttons call adjustQuantity with the clicked view, which is how
		// that method learns which button was pressed.
		if (bigPlusButton != null) {
			bigPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (midPlusButton != null) {
			midPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (smallPlusButton != null) {
			smallPlusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (bigMinusButton != null) {
			bigMinusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (midMinusButton != null) {
			midMinusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (smallMinusButton != null) {
			smallMinusButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.adjustQuantity(view);
				}
			});
		}
		if (productImageView != null) {
			productImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ReturnOrderEditItemView.this.openImageFragment();
				}
			});
		}
		// txtDj is looked up again here as a TextView. It is the same view already bound to
		// unitPriceEdit.
		TextView priceText = hasViews.internalFindViewById(R.id.txtDj);
		if (priceText != null) {
			// These watchers run after every text change, including changes made with setText, and
			// call the inherited handlers without passing the text.
			priceText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onUnitPriceChanged();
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
		// The three quantity handlers wired below run on each text change of txtDDWSL, txtFZDWSL
		// and txtXDWSL, whatever their names suggest about focus.
		TextView ddwQuantityText = hasViews.internalFindViewById(R.id.txtDDWSL);
		if (ddwQuantityText != null) {
			ddwQuantityText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					ReturnOrderEditItemView.this.onBigQtyFocusChanged();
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
					ReturnOrderEditItemView.this.onMidQtyFocusChanged();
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
					ReturnOrderEditItemView.this.onSmallQtyFocusChanged();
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

	/**
	 * The flag stops a repeat call from inflating the layout again and adding a second set of
	 * watchers, while super still runs every time.
	 */
	@Override
	public void onFinishInflate() {
		if (!alreadyInflated) {
			alreadyInflated = true;
			ViewGroup.inflate(getContext(), R.layout.list_item_preview_tuihuo2dinghuo_edit_thxs, this);
			onViewChangedNotifier.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}
}
