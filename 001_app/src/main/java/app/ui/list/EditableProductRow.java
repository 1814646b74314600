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

/**
 * Editable product row; wires its child views and the handlers for quantity, price, amount, date
 * and back-stock.
 */
public final class EditableProductRow extends SaleItemRowView
        implements HasViews, OnViewChangedListener {
    public EditableProductRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Swaps in this view's notifier only while registering, then restores the previous one, so
        // the listener attaches to viewBinder and not to an outer notifier.
        OnViewChangedNotifier oldVB = OnViewChangedNotifier.replaceNotifier(viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(oldVB);
    }

    public boolean inflated = false;
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    @Override
    public void onFinishInflate() {
        // The guard makes a second onFinishInflate call, including the manual one made when a view
        // is built in code, inflate the layout once only.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_thxs, this);
            // Fields are bound here through onViewChanged, so they are null until inflation has
            // run.
            viewBinder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onViewChanged(HasViews view) {
        // Each lookup may return null if the layout lacks that id; the listeners below check for
        // null before attaching.
        productRowIdView = view.internalFindViewById(R.id.tvRowId);
        productNameView = view.internalFindViewById(R.id.tvProductName);
        comTypeView = view.internalFindViewById(R.id.comType);
        zhcjjLabel = view.internalFindViewById(R.id.labZHCJJ);

        ddwLayout = view.internalFindViewById(R.id.llDDW);
        ddwMinusButton = view.internalFindViewById(R.id.subtraction1);
        ddwQtyEdit = view.internalFindViewById(R.id.txtDDWSL);
        ddwPlusButton = view.internalFindViewById(R.id.addition1);
        ddwView = view.internalFindViewById(R.id.tvDDW);

        fzdwLayout = view.internalFindViewById(R.id.llFZDW);
        fzdwMinusButton = view.internalFindViewById(R.id.subtraction2);
        fzdwQtyEdit = view.internalFindViewById(R.id.txtFZDWSL);
        fzdwPlusButton = view.internalFindViewById(R.id.addition2);
        fzdwView = view.internalFindViewById(R.id.tvFZDW);

        xdwLayout = view.internalFindViewById(R.id.llXDW);
        xdwMinusButton = view.internalFindViewById(R.id.subtraction3);
        xdwQtyEdit = view.internalFindViewById(R.id.txtXDWSL);
        xdwPlusButton = view.internalFindViewById(R.id.addition3);
        xdwView = view.internalFindViewById(R.id.tvXDW);

        priceEdit = view.internalFindViewById(R.id.txtDj);
        priceView = view.internalFindViewById(R.id.tv_price);
        amountEdit = view.internalFindViewById(R.id.txtJE);

        productImageView = view.internalFindViewById(R.id.iv_image);
        backStockView = view.internalFindViewById(R.id.comBackStock);
        backStockPriceIcon = view.internalFindViewById(R.id.iv_comBackStock_price);

        productionDateEdit = view.internalFindViewById(R.id.et_scrq);
        retailPriceView = view.internalFindViewById(R.id.tv_lsxs);

        View tvAddNewRow = view.internalFindViewById(R.id.tv_addNewRow);
        View ivDwType = view.internalFindViewById(R.id.iv_dwType);
        if (tvAddNewRow != null)
            tvAddNewRow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    // The new row copies type, next index, stock id and product fields from this
                    // row, then is handed to the listener with this row's table position.
                    Row r = host.currentRow3.table.newRow();
                    r.extras.put("type", host.rowType);
                    r.extras.put("RowIndex", (host.rowIndex + 1));
                    r.extras.put("ckid", host.stockId.toString());
                    ProductRowSupport.copyProductFields(host.currentRow, r);
                    host.initNewRow(r);
                    int index = host.currentRow3.table.indexOfRow(host.currentRow3);
                    if (host.onAddNewRowListener != null)
                        host.onAddNewRowListener.onAddNewRow(r, index);
                }
            });

        if (backStockView != null)
            backStockView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.chooseBackStock(host::applyBackStock);
                }
            });


        if (backStockPriceIcon != null)
            backStockPriceIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.chooseBackStock(host::applyBackStock);
                }
            });



        if (productionDateEdit != null)
            productionDateEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    final EditableProductRow host = EditableProductRow.this;

                    final Calendar c = Calendar.getInstance();
                    // A non-zero offset overrides the day only; year and month stay the current
                    // ones.
                    if (UserSession.getSaleDayOffset() != 0) {
                        c.set(Calendar.DATE, UserSession.getSaleDayOffset());

                    } else
                        c.setTime(ValueHelper.editEquals(host.productionDateEdit, "") || ValueHelper.editEquals(host.productionDateEdit, "2000-01-01") ? DateUtils.getToday() : ValueHelper.parseEditDate(host.productionDateEdit));

                    DatePickerDialog dpd = new DatePickerDialog(host.context, AlertDialog.THEME_HOLO_LIGHT,
                            (datePicker, i, i1, i2) -> host.onDateSet(c, datePicker, i, i1, i2),
                            c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)
                    );
                    // When this setting is 1 the day wheel is disabled and a listener clamps
                    // changes to the given day.
                    boolean flag = UserSession.getDefaultDayIndex() == 1;
                    if (flag) {
                        // Fetches the platform's internal day picker by its resource name; this
                        // throws if the id is not found in the dialog.
                        NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dpd.getDatePicker());
                        dayPicker.setEnabled(false);
                        final int dayOffset = UserSession.getSaleDayOffset();
                        DatePicker.OnDateChangedListener dayChangedListener
                                = new DayClampPickerListener(host, dayOffset, dayPicker, dpd);
                        dpd.getDatePicker().init(c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH),
                                c.get(Calendar.DAY_OF_MONTH), dayChangedListener);
                    }
                    dpd.show();
                }
            });

        if (priceView != null)
            priceView.setOnClickListener(new View.OnClickListener() {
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
        if (comTypeView != null)
            comTypeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showUnitSelector();
                }
            });
        if (zhcjjLabel != null)
            zhcjjLabel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.showPriceDialog();
                }
            });

        if (ddwPlusButton != null)
            ddwPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (fzdwPlusButton != null)
            fzdwPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (xdwPlusButton != null)
            xdwPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (ddwMinusButton != null)
            ddwMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (fzdwMinusButton != null)
            fzdwMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (xdwMinusButton != null)
            xdwMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.onQuantityButtonClick(view);
                }
            });

        if (productImageView != null)
            productImageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    EditableProductRow host = EditableProductRow.this;
                    host.openDetailDialog();
                }
            });

        // This looks up the same id as priceEdit again; each watcher fires on every edit,
        // including text set by code, so the handlers must not loop by setting their own field.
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
