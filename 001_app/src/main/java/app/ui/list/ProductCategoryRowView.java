/*
 * Builds one order-list row with quantity entry for three units, price, amount and a production
 * date. On its first onFinishInflate it inflates a fixed layout into itself, then the
 * AndroidAnnotations notifier calls onViewChanged. That method finds the child views, stores them
 * in fields inherited from SaleItemView3, and attaches click and text listeners that pass work to
 * inherited handlers. The constructor must register this view with its own notifier before
 * inflation, or onViewChanged never runs and none of these lookups happen. The add-row button
 * builds a new Row from this row's data and passes it to onAddNewRowListener.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.config.UserSession;
import app.data.Row;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import com.ixrilor.fenxiao.R;

import java.util.Calendar;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 产品类别-行视图：加载布局，并绑定 SaleItemView3 的控件与事件。
 */
public final class ProductCategoryRowView extends SaleItemView3 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and bound at most once per instance, even
     * if onFinishInflate is called again.
     */
    public boolean inflated = false;
    /**
     * Per-instance notifier whose only listener is this view, registered in the constructor and
     * fired from onFinishInflate.
     */
    public final OnViewChangedNotifier viewChangedNotifier = new OnViewChangedNotifier();

    public ProductCategoryRowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 临时切换当前通知器，以便把本视图注册为视图变化监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(viewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Puts the previous global notifier back, so other views being built keep registering on
        // their own notifier rather than this one.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews root) {
        // Runs once, from onFinishInflate after inflation; root is this view, so each lookup goes
        // through findViewById and returns null for an id missing from the inflated layout, which
        // is why every listener below is null-guarded.
        rowNumberView = root.internalFindViewById(R.id.tvRowId);
        productNameView = root.internalFindViewById(R.id.tvProductName);
        saleTypeView = root.internalFindViewById(R.id.comType);
        priceLevelView = root.internalFindViewById(R.id.labZHCJJ);
        unitRowLayout = root.internalFindViewById(R.id.llDDW);
        bigMinusButton = root.internalFindViewById(R.id.subtraction1);
        bigQtyEdit = root.internalFindViewById(R.id.txtDDWSL);
        bigPlusButton = root.internalFindViewById(R.id.addition1);
        bigUnitView = root.internalFindViewById(R.id.tvDDW);
        midPriceLayout = root.internalFindViewById(R.id.llFZDW);
        midMinusButton = root.internalFindViewById(R.id.subtraction2);
        midQtyEdit = root.internalFindViewById(R.id.txtFZDWSL);
        midPlusButton = root.internalFindViewById(R.id.addition2);
        midUnitView = root.internalFindViewById(R.id.tvFZDW);
        otherRowLayout = root.internalFindViewById(R.id.llXDW);
        otherMinusButton = root.internalFindViewById(R.id.subtraction3);
        otherQtyEdit = root.internalFindViewById(R.id.txtXDWSL);
        otherPlusButton = root.internalFindViewById(R.id.addition3);
        smallUnitView = root.internalFindViewById(R.id.tvXDW);
        priceEdit = root.internalFindViewById(R.id.txtDj);
        unitSpinnerView = root.internalFindViewById(R.id.tv_price);
        amountEdit = root.internalFindViewById(R.id.txtJE);
        dropdownIcon = root.internalFindViewById(R.id.iv_image);
        promoView = root.internalFindViewById(R.id.tv_lsxs);
        produceDateEdit = root.internalFindViewById(R.id.et_scrq);
        produceDateLayout = root.internalFindViewById(R.id.rl_01);
        View iconDwType = root.internalFindViewById(R.id.iv_dwType);
        View addRow = root.internalFindViewById(R.id.tv_addNewRow);
        // The price-unit text and the iv_dwType icon both open the same unit picker.
        if (unitSpinnerView != null) {
            unitSpinnerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }
        if (iconDwType != null) {
            iconDwType.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }

        if (saleTypeView != null) {
            saleTypeView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaleTypePicker();
                }
            });
        }
        if (priceLevelView != null) {
            priceLevelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }
        if (addRow != null) {
            addRow.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Creates the new row in the same table as this row's data and gives it this
                    // row's mode, the next row index (rowIndex 3 gives RowIndex 4) and tempId as
                    // the ckid string, so tempId must be non-null here; product fields come from
                    // row before defaults are filled.
                    Row newRow = rowData.table.newRow();
                    newRow.extras.put("type", mode);

                    Integer nextIndex = rowIndex + 1;
                    newRow.extras.put("RowIndex", nextIndex);

                    String ckid=tempId.toString();
                    newRow.extras.put("ckid", ckid);
                    OrderItemHelper.copyProductFields(row, newRow);
                    fillDefaults(newRow);
                    // Position of this row's data in the table, or -1 if it is not in the list; it
                    // is passed with the new row, and if no listener is set the new row is simply
                    // dropped.
                    int idx = rowData.table.rows.indexOf(rowData);
                    if (onAddNewRowListener != null) {
                        onAddNewRowListener.onAddNewRow(newRow, idx);
                    }
                }
            });
        }
        // All six plus and minus buttons go to onAdjustClick with the clicked view, so that
        // handler has to tell them apart by the view it receives.
        if (bigPlusButton != null) {
            bigPlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }
        if (midPlusButton != null) {
            midPlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }
        if (otherPlusButton != null) {
            otherPlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }
        if (bigMinusButton != null) {
            bigMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }
        if (midMinusButton != null) {
            midMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }
        if (otherMinusButton != null) {
            otherMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdjustClick(v);
                }
            });
        }

        // The dropdown icon opens the item editor for this row.
        if (dropdownIcon != null) {
            dropdownIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openItemEditor();
                }
            });
        }
        if (produceDateEdit != null) {
            produceDateEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty field or 2000-01-01 counts as no date and opens on today; otherwise
                    // the picker starts from the date parsed from the field.
                    final Calendar cal = Calendar.getInstance();
                    cal.clear();
                    cal.setTime(ValueHelper.editEquals(produceDateEdit, "") || ValueHelper.editEquals(produceDateEdit, "2000-01-01") ? DateUtils.getToday() : ValueHelper.parseEditDate(produceDateEdit));
                    // Calendar months are zero-based, as DatePickerDialog takes and returns them,
                    // so the month passes through unchanged; the chosen date goes to onDateSet
                    // together with cal.
                    DatePickerDialog dlg = new DatePickerDialog(context, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                            ProductCategoryRowView.this.onDateSet(cal, view, year, month, dayOfMonth);
                        }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                    // The day wheel is restricted only when the default day index is 1; any other
                    // value leaves the dialog as a plain date picker.
                    final boolean restrict = 1 == UserSession.getDefaultDayIndex();
                    if (restrict) {
                        // 锁定"日"选择器，由监听器限制可选日期
                        NumberPicker dp =   (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dlg.getDatePicker());
                        dp.setEnabled(false);
                        final int min = UserSession.getSaleDayOffset();
                        // Re-initialises the picker with the same date so the listener, built from
                        // the sale day offset, the day wheel and the dialog, receives each date
                        // change.
                        dlg.getDatePicker().init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                                new DayClampListener2(ProductCategoryRowView.this, min, dp, dlg));
                    }
                    dlg.show();
                }
            });
        }
        // afterTextChanged also fires when code sets the text, so these handlers run for
        // programmatic updates as well as typing; t1 is reused for the price, amount and three
        // quantity fields.
        TextView t1 = (TextView) root.internalFindViewById(R.id.txtDj);
        if (t1 != null) {
            t1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onPriceChanged();
                }
            });
        }
        t1 = (TextView) root.internalFindViewById(R.id.txtJE);
        if (t1 != null) {
            t1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onAmountChanged();
                }
            });
        }

        t1 = (TextView) root.internalFindViewById(R.id.txtDDWSL);
        if (t1 != null) {
            t1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onBigQtyChanged();
                }
            });
        }
        t1 = (TextView) root.internalFindViewById(R.id.txtFZDWSL);
        if (t1 != null) {
            t1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onMidQtyChanged();
                }
            });
        }
        t1 = (TextView) root.internalFindViewById(R.id.txtXDWSL);
        if (t1 != null) {
            t1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    onOtherQtyChanged();
                }
            });
        }
    }

    /**
     * Lookup used by onViewChanged; it searches this view's hierarchy and yields null for an id
     * not present.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // 只加载一次布局，并通知绑定控件
        if (!inflated) {
            inflated = true;
            // Inflation must come before the notify call, because the lookups in onViewChanged
            // search the children added here.
            ViewGroup.inflate(getContext(), R.layout.list_item_select_product_category_three_th_add_order, this);
            viewChangedNotifier.notifyViewChanged(this);
        }
        // Runs on every call, after binding on the first one, so the superclass already sees the
        // inflated children and filled fields.
        super.onFinishInflate();
    }
}
