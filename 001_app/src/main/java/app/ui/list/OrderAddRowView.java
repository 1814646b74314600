/*
 * Turns a SaleRowEditView into a concrete editable order row: it inflates its own row layout,
 * binds the layout's child views to the fields it inherits, and routes clicks and text edits to
 * inherited handlers. The constructor registers the view with its private notifier.
 * onFinishInflate then inflates the layout once and fires that notifier, which calls
 * onViewChanged. onViewChanged first assigns every view field and only then attaches listeners, so
 * a handler never runs before the fields it reads are set. The add-row button is the one handler
 * with its own logic: it clones the product onto a new table row and passes it to a listener.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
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

import app.data.Row;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.config.UserSession;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import java.util.Calendar;
import java.util.Date;


/**
 * It must be built through the three-argument constructor, because that constructor registers the
 * view for binding. The six plus and minus buttons all share onQuantityClick, which receives the
 * clicked view and so must tell the buttons apart itself.
 */
public final class OrderAddRowView
extends SaleRowEditView
implements HasViews, OnViewChangedListener {

    /**
     * Guards onFinishInflate so the layout is inflated and bound at most once per instance; a
     * second inflation would append a second copy of every child and rebind the fields to the
     * first match found.
     */
    public boolean isInflated = false;
    /**
     * Holds this view as its only registered listener, so notifyViewChanged on it reaches
     * onViewChanged here and nowhere else.
     */
    public final OnViewChangedNotifier listeners = new OnViewChangedNotifier();

    public OrderAddRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(this.listeners);
        // registerOnViewChangedListener adds to whichever notifier is current. replaceNotifier
        // makes this.listeners current for just this call and returns the previous one, which is
        // restored straight after so views built later are not registered here.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saved);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches only this view's subtree and returns null when the id is absent from the
        // inflated layout, which is why onViewChanged null-checks each view before use. The
        // generic return is unchecked, so a type mismatch surfaces as a ClassCastException at the
        // field assignment.
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.isInflated) {
            this.isInflated = true;
            // Inflating with this view as parent attaches the layout's children directly to it;
            // this must happen before the notify below, or every lookup in onViewChanged would
            // return null.
            ViewGroup.inflate(this.getContext(), R.layout.list_item_select_product_category_three_huanhuo_add_order, this);
            this.listeners.notifyViewChanged((HasViews) this);
        }
        // Runs on every call, including repeats skipped by the guard, and only after the fields
        // are bound.
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        // The fields are filled before any listener is attached further down, since all the click
        // and text handlers read them.
        OrderAddRowView.this.rowNumberText = viewFinder.internalFindViewById(R.id.tvRowId);
        OrderAddRowView.this.productNameText = viewFinder.internalFindViewById(R.id.tvProductName);
        OrderAddRowView.this.saleTypeText = viewFinder.internalFindViewById(R.id.comType);
        OrderAddRowView.this.priceLevelText = viewFinder.internalFindViewById(R.id.labZHCJJ);
        OrderAddRowView.this.messageText = viewFinder.internalFindViewById(R.id.tvKC);
        OrderAddRowView.this.bigUnitLayout = viewFinder.internalFindViewById(R.id.llDDW);
        OrderAddRowView.this.bigDecrementButton = viewFinder.internalFindViewById(R.id.subtraction1);
        OrderAddRowView.this.bigQuantityEdit = viewFinder.internalFindViewById(R.id.txtDDWSL);
        OrderAddRowView.this.bigIncrementButton = viewFinder.internalFindViewById(R.id.addition1);
        OrderAddRowView.this.bigUnitNameText = viewFinder.internalFindViewById(R.id.tvDDW);
        OrderAddRowView.this.middleUnitLayout = viewFinder.internalFindViewById(R.id.llFZDW);
        OrderAddRowView.this.middleDecrementButton = viewFinder.internalFindViewById(R.id.subtraction2);
        OrderAddRowView.this.middleQuantityEdit = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        OrderAddRowView.this.middleIncrementButton = viewFinder.internalFindViewById(R.id.addition2);
        OrderAddRowView.this.middleUnitNameText = viewFinder.internalFindViewById(R.id.tvFZDW);
        OrderAddRowView.this.smallUnitLayout = viewFinder.internalFindViewById(R.id.llXDW);
        OrderAddRowView.this.smallDecrementButton = viewFinder.internalFindViewById(R.id.subtraction3);
        OrderAddRowView.this.smallQuantityEdit = viewFinder.internalFindViewById(R.id.txtXDWSL);
        OrderAddRowView.this.smallIncrementButton = viewFinder.internalFindViewById(R.id.addition3);
        OrderAddRowView.this.smallUnitNameText = viewFinder.internalFindViewById(R.id.tvXDW);
        OrderAddRowView.this.priceEdit = viewFinder.internalFindViewById(R.id.txtDj);
        OrderAddRowView.this.unitNameText = viewFinder.internalFindViewById(R.id.tv_price);
        OrderAddRowView.this.amountEdit = viewFinder.internalFindViewById(R.id.txtJE);
        OrderAddRowView.this.productImage = viewFinder.internalFindViewById(R.id.iv_image);
        OrderAddRowView.this.produceDateText = viewFinder.internalFindViewById(R.id.tv_scrq);
        OrderAddRowView.this.salesFlagText = viewFinder.internalFindViewById(R.id.tv_lsxs);
        OrderAddRowView.this.produceDateEdit = viewFinder.internalFindViewById(R.id.et_scrq);
        OrderAddRowView.this.priceRowLayout = viewFinder.internalFindViewById(R.id.rl_01);
        // These two views are kept only as locals because they serve solely as click targets.
        final View iconView = viewFinder.internalFindViewById(R.id.iv_dwType);
        final View view = viewFinder.internalFindViewById(R.id.tv_addNewRow);
        // The unit name text and the unit icon open the same unit picker, so either can be tapped.
        if (OrderAddRowView.this.unitNameText != null) {
            OrderAddRowView.this.unitNameText.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.showUnitPicker();
                }
            });
        }
        if (iconView != null) {
            iconView.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.showUnitPicker();
                }
            });
        }
        if (OrderAddRowView.this.saleTypeText != null) {
            OrderAddRowView.this.saleTypeText.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.showSaleTypeDialog();
                }
            });
        }
        // The add-row button creates a row in the source row's table and tags its extras with the
        // current mode, the next index and the temporary id. For example, rowIndex 3 gives
        // RowIndex 4. It then copies the product fields from sourceRow and lets initNewRow fill
        // the rest.
        if (view != null) {
            view.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView orderAddRowView = OrderAddRowView.this;
                    Row row = orderAddRowView.sourceRow.table.newRow();
                    row.extras.put("type", orderAddRowView.mode);
                    row.extras.put("RowIndex", orderAddRowView.rowIndex + 1);
                    // tempId is read through toString(), so it has to be non-null whenever this
                    // button is tapped.
                    row.extras.put("ckid", orderAddRowView.tempId.toString());
                    OrderItemHelper.copyProductFields(orderAddRowView.sourceRow, row);
                    orderAddRowView.initNewRow(row);
                    // The position handed to the listener is where sourceRow sits in table.rows,
                    // not the new RowIndex; indexOf yields -1 if sourceRow is not in that list.
                    // With no listener set, the new row is built and then dropped.
                    int n = orderAddRowView.sourceRow.table.rows.indexOf(orderAddRowView.sourceRow);
                    OrderItemHelper.OnAddNewRowListener rowListener = orderAddRowView.onAddNewRowListener;
                    if (rowListener != null) {
                        rowListener.onAddNewRow(row, n);
                    }
                }
            });
        }
        // All six plus and minus buttons go to one handler, which gets the clicked view v to
        // decide which unit to change and in which direction.
        if (OrderAddRowView.this.bigIncrementButton != null) {
            OrderAddRowView.this.bigIncrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        if (OrderAddRowView.this.middleIncrementButton != null) {
            OrderAddRowView.this.middleIncrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        if (OrderAddRowView.this.smallIncrementButton != null) {
            OrderAddRowView.this.smallIncrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        if (OrderAddRowView.this.bigDecrementButton != null) {
            OrderAddRowView.this.bigDecrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        if (OrderAddRowView.this.middleDecrementButton != null) {
            OrderAddRowView.this.middleDecrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        if (OrderAddRowView.this.smallDecrementButton != null) {
            OrderAddRowView.this.smallDecrementButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.onQuantityClick(v);
                }
            });
        }
        // Tapping the product image opens the product's detail screen.
        if (OrderAddRowView.this.productImage != null) {
            OrderAddRowView.this.productImage.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.openDetailFragment();
                }
            });
        }
        if (OrderAddRowView.this.priceLevelText != null) {
            OrderAddRowView.this.priceLevelText.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderAddRowView.this.showPriceDialog();
                }
            });
        }
        // Tapping the production date field opens a date picker that starts on the field's current
        // date.
        if (OrderAddRowView.this.produceDateEdit != null) {
            OrderAddRowView.this.produceDateEdit.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    final SaleRowEditView view = OrderAddRowView.this;
                    final Calendar calendar = Calendar.getInstance();
                    calendar.setTime(ConvertUtils.parseDate((Object) view.produceDateEdit.getText().toString()));
                    // an empty field or the placeholder date falls back to today
                    Date date = !ValueHelper.textEquals(view.produceDateEdit, "") && !ValueHelper.textEquals(view.produceDateEdit, "2000-01-01") ? ValueHelper.parseEditDate(view.produceDateEdit) : DateUtils.getToday();
                    calendar.setTime(date);
                    // Calendar.MONTH is zero-based, the same as the monthOfYear the dialog expects
                    // and returns, so values pass through without adjustment. The chosen date goes
                    // to onProduceDateSet along with the shared calendar.
                    DatePickerDialog dialog = new DatePickerDialog(view.context, DatePickerDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener(){

                        public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                            view.onProduceDateSet(calendar, datePicker, year, monthOfYear, dayOfMonth);
                        }
                    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    // When the default day index is 1, the framework's day spinner is looked up by
                    // its resource name in the android package and disabled. The picker is then
                    // given a DatePickerClamp built from the sale day offset, that spinner and the
                    // dialog.
                    if (UserSession.getDefaultDayIndex() == 1) {
                        NumberPicker day = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
                        day.setEnabled(false);
                        int index = UserSession.getSaleDayOffset();
                        // init is called again with the same date only to attach the clamp as the
                        // date-changed listener; the displayed date does not move.
                        dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), new DatePickerClamp(view, index, day, dialog));
                    }
                    dialog.show();
                }
            });
        }
        // This is the same view as priceEdit, since both come from txtDj. Only afterTextChanged
        // does work, and it fires on every change, including text set from code.
        TextView priceText = viewFinder.internalFindViewById(R.id.txtDj);
        if (priceText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderAddRowView.this.onPriceChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            priceText.addTextChangedListener(watcher);
        }
        // Edits to the amount go to onAmountChanged, so price and amount each have their own
        // recalculation entry point.
        TextView amountText = viewFinder.internalFindViewById(R.id.txtJE);
        if (amountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderAddRowView.this.onAmountChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            amountText.addTextChangedListener(watcher);
        }
        // Each of the three quantity fields reports to its own handler, so big, middle and small
        // unit quantities are recalculated separately.
        TextView unitOneCountText = viewFinder.internalFindViewById(R.id.txtDDWSL);
        if (unitOneCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderAddRowView.this.onBigQuantityChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitOneCountText.addTextChangedListener(watcher);
        }
        TextView unitTwoCountText = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        if (unitTwoCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderAddRowView.this.onMiddleQuantityChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitTwoCountText.addTextChangedListener(watcher);
        }
        TextView unitThreeCountText = viewFinder.internalFindViewById(R.id.txtXDWSL);
        if (unitThreeCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderAddRowView.this.onSmallQuantityChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitThreeCountText.addTextChangedListener(watcher);
        }
    }
}
