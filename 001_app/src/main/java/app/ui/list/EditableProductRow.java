/*
 * Editable sale line row. On the first onFinishInflate it inflates its layout into itself, and
 * onViewChanged looks up each child view and wires it to SaleItemRowView behaviour. Clicks open
 * the warehouse, unit, sale type, price or detail dialogs, a date picker, or add a new row. The
 * six plus and minus buttons share one quantity handler. Text watchers on the price, amount and
 * three quantity inputs call the matching change method after each edit. Each listener is attached
 * only when its view exists, so a layout lacking an id simply loses that feature.
 */
package app.ui.list;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.config.UserSession;
import app.data.Row;

import java.util.Calendar;

public final class EditableProductRow extends SaleItemRowView
        implements HasViews, OnViewChangedListener {
    public EditableProductRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Makes this row's viewBinder the global notifier so the registration below attaches to
        // it, then restores the previous one. viewBinder is non-null here because field
        // initializers run after super().
        OnViewChangedNotifier oldVB = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldVB);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // Guards against inflating the layout a second time if onFinishInflate is called again.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_thxs, this);
            // notifyViewChanged calls onViewChanged on this row, so every child view is bound
            // before super.onFinishInflate runs.
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        // Unchecked cast: the type the caller assigns to decides T, so a mismatched view fails
        // with ClassCastException at the caller.
        return (T) findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews view) {
        // Each lookup returns null when the inflated layout has no such id, and the null checks
        // below rely on that.
        rowNumberView = view.internalFindViewById(R.id.tvRowId);
        productNameView = view.internalFindViewById(R.id.tvProductName);
        saleTypeView = view.internalFindViewById(R.id.comType);
        priceLevelView = view.internalFindViewById(R.id.labZHCJJ);

        // Big unit row: its layout, minus button, quantity input, plus button and unit name. The
        // next two groups repeat this for the middle and loose unit rows.
        unitRowLayout = view.internalFindViewById(R.id.llDDW);
        bigQtyMinus = view.internalFindViewById(R.id.subtraction1);
        bigQtyInput = view.internalFindViewById(R.id.txtDDWSL);
        bigQtyPlus = view.internalFindViewById(R.id.addition1);
        bigUnitNameView = view.internalFindViewById(R.id.tvDDW);

        smallRowLayout = view.internalFindViewById(R.id.llFZDW);
        smallQtyMinus = view.internalFindViewById(R.id.subtraction2);
        smallQtyInput = view.internalFindViewById(R.id.txtFZDWSL);
        smallQtyPlus = view.internalFindViewById(R.id.addition2);
        middleUnitNameView = view.internalFindViewById(R.id.tvFZDW);

        convertRowLayout = view.internalFindViewById(R.id.llXDW);
        looseQtyMinus = view.internalFindViewById(R.id.subtraction3);
        looseQtyInput = view.internalFindViewById(R.id.txtXDWSL);
        looseQtyPlus = view.internalFindViewById(R.id.addition3);
        smallUnitNameView = view.internalFindViewById(R.id.tvXDW);

        // Price input, unit selector and amount input; txtDj and txtJE also get text watchers
        // further down.
        priceInput = view.internalFindViewById(R.id.txtDj);
        unitSelectView = view.internalFindViewById(R.id.tv_price);
        amountInput = view.internalFindViewById(R.id.txtJE);

        rowIcon = view.internalFindViewById(R.id.iv_image);
        warehouseView = view.internalFindViewById(R.id.comBackStock);
        warehouseIcon = view.internalFindViewById(R.id.iv_comBackStock_price);

        produceDateInput = view.internalFindViewById(R.id.et_scrq);
        promoView = view.internalFindViewById(R.id.tv_lsxs);

        // Kept local because these two views are only needed to attach click listeners.
        View tvAddNewRow = view.internalFindViewById(R.id.tv_addNewRow);
        View ivDwType = view.internalFindViewById(R.id.iv_dwType);
        if (tvAddNewRow != null)
            tvAddNewRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    // The new row comes from currentRow3's table, while its product fields are
                    // copied from currentRow. RowIndex is one past this row's rowIndex, so row 3
                    // gives 4. ckid holds stockId as a string.
                    Row r = host.currentRow3.table.newRow();
                    r.extras.put("type", host.orderSaleType);
                    r.extras.put("RowIndex", (host.rowIndex + 1));
                    r.extras.put("ckid", host.stockId.toString());
                    SaleItemView2.copyProductFields(host.currentRow, r);
                    host.initNewRow(r);
                    // The new row goes to the listener together with currentRow3's position in its
                    // table. With no listener set, the row is built and initialised but not passed
                    // on.
                    int index = host.currentRow3.table.indexOfRow(host.currentRow3);
                    if (host.onAddNewRowListener != null)
                        host.onAddNewRowListener.onAddNewRow(r, index);
                }
            });

        if (warehouseView != null)
            warehouseView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    // The warehouse text and its icon open the same dialog, and the chosen value
                    // is passed to setReturnWarehouse.
                    host.showWarehouseDialog(host::setReturnWarehouse);
                }
            });


        if (warehouseIcon != null)
            warehouseIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showWarehouseDialog(host::setReturnWarehouse);
                }
            });



        if (produceDateInput != null)
            produceDateInput.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final EditableProductRow host = EditableProductRow.this;

                    final Calendar c = Calendar.getInstance();
                    // A non-zero sale day offset replaces the field's date with that day of the
                    // current month, so 5 gives the 5th. Values past the month's end roll into the
                    // next month because Calendar is lenient by default. Otherwise an empty field
                    // or 2000-01-01 counts as no date and opens at today, and any other text is
                    // parsed.
                    if (UserSession.getSaleDayOffset() != 0) {
                        c.set(Calendar.DATE, UserSession.getSaleDayOffset());

                    } else
                        c.setTime(ValueHelper.editEquals(host.produceDateInput, "") || ValueHelper.editEquals(host.produceDateInput, "2000-01-01") ? DateUtils.getToday() : ValueHelper.parseEditDate(host.produceDateInput));

                    // The chosen date goes to onProduceDateSet together with the same Calendar c.
                    DatePickerDialog dpd = new DatePickerDialog(host.context, AlertDialog.THEME_HOLO_LIGHT,
                            (datePicker, i, i1, i2) -> host.onProduceDateSet(c, datePicker, i, i1, i2),
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
                    );
                    // With default day index 1, the day spinner is found by its framework resource
                    // name and disabled. init then re-seeds the picker with c's date and a
                    // DayClampPickerListener built from the offset, replacing the date-changed
                    // listener.
                    boolean flag = UserSession.getDefaultDayIndex() == 1;
                    if (flag) {
                        NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dpd.getDatePicker());
                        dayPicker.setEnabled(false);
                        // The offset is read again and captured as final for the listener.
                        final int dayOffset = UserSession.getSaleDayOffset();
                        DatePicker.OnDateChangedListener dayChangedListener
                                = new DayClampPickerListener(host, dayOffset, dayPicker, dpd);
                        dpd.getDatePicker().init(c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH),
                                c.get(Calendar.DAY_OF_MONTH), dayChangedListener);
                    }
                    // show() comes after the optional init, so the dialog opens with the day
                    // setting already applied.
                    dpd.show();
                }
            });

        // The unit label and the unit-type icon both open the unit dialog, while the sale type
        // view opens the unit selector instead.
        if (unitSelectView != null)
            unitSelectView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showUnitDialog();
                }
            });
        if (ivDwType != null)
            ivDwType.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showUnitDialog();
                }
            });
        if (saleTypeView != null)
            saleTypeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showUnitSelector();
                }
            });
        if (priceLevelView != null)
            priceLevelView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showPriceDialog();
                }
            });

        // All six plus and minus buttons go to onQuantityButtonClick with the clicked view, so one
        // handler serves every unit row in both directions.
        if (bigQtyPlus != null)
            bigQtyPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (smallQtyPlus != null)
            smallQtyPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (looseQtyPlus != null)
            looseQtyPlus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (bigQtyMinus != null)
            bigQtyMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (smallQtyMinus != null)
            smallQtyMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (looseQtyMinus != null)
            looseQtyMinus.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        // Tapping the row icon opens the detail dialog.
        if (rowIcon != null)
            rowIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.openDetailDialog();
                }
            });

        // This looks up the same txtDj view that is bound to priceInput. A TextWatcher also fires
        // when text is set from code, so onPriceChanged runs after every change, typed or not.
        // Only afterTextChanged does any work.
        TextView priceEditText = view.internalFindViewById(R.id.txtDj);
        if (priceEditText != null)
            priceEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onPriceChanged();
                }
            });

        // Every change to the amount text, including text set from code, calls onAmountChanged.
        TextView amountEditText = view.internalFindViewById(R.id.txtJE);
        if (amountEditText != null)
            amountEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    EditableProductRow.this.onAmountChanged();
                }
            });

        // txtDDWSL, txtFZDWSL and txtXDWSL are the views bound to bigQtyInput, smallQtyInput and
        // looseQtyInput. Each of their watchers calls its own change method after any edit.
        TextView ddwQtyText = view.internalFindViewById(R.id.txtDDWSL);
        if (ddwQtyText != null)
            ddwQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onBigQtyChanged();
                }
            });

        TextView fzdwQtyText = view.internalFindViewById(R.id.txtFZDWSL);
        if (fzdwQtyText != null)
            fzdwQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onSmallQtyChanged();
                }
            });

        TextView xdwQtyText = view.internalFindViewById(R.id.txtXDWSL);
        if (xdwQtyText != null)
            xdwQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onLooseQtyChanged();
                }
            });

    }

}
