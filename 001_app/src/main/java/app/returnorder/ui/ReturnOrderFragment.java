/*
 * Edits one return-order line. The fragment binds its layout through an androidannotations
 * notifier, wires the unit, price, date, remark, warehouse and delete controls, and fills them
 * from the row in recordList. onCreate registers the fragment in its own notifier scope, and
 * onCreateView stores the root view that internalFindViewById searches. onViewCreated then fires
 * the notifier, which runs onViewChanged, so view lookup only works after onCreateView.
 * onDestroyView drops every bound view reference again.
 */
package app.returnorder.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.OrderEditView;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ReturnOrderFragment extends SaleDetailFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    /**
     * Private notifier scope. The listener registered during onCreate belongs to it, and it is
     * fired once the views exist.
     */
    public final OnViewChangedNotifier bindScope = new OnViewChangedNotifier();

    public ReturnOrderFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View root = rootView;
        // Returns null when there is no root, that is, before onCreateView or after onDestroyView.
        return root == null ? null : root.findViewById(id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the scope that was active before, so it can be restored once
        // this fragment has registered. Registration therefore lands in bindScope, not in whatever
        // scope was current.
        OnViewChangedNotifier oldScope = OnViewChangedNotifier.replaceNotifier(bindScope);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // This sale type is loaded before super.onCreate. onViewChanged reloads the sale type from
        // the row's saleType field.
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldScope);
    }

    @Override
    public void onViewChanged(HasViews finder) {
         // Each lookup may yield null. The click wiring below checks for null, but the seven
         // quantity, price and amount edits and the label views are used later without checks, so
         // the layout must contain them.
         boxRow = (LinearLayout) finder.internalFindViewById(R.id.llddw_layout);
         boxLabel = (TextView) finder.internalFindViewById(R.id.tvDDW);
         pieceLabel = (TextView) finder.internalFindViewById(R.id.tvDDW2);
         boxEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtDDWSL);
         priceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtddj);
         boxAddButton = (Button) finder.internalFindViewById(R.id.ddwSub);
         boxSubButton = (Button) finder.internalFindViewById(R.id.ddwAdd);
         pieceRow = (LinearLayout) finder.internalFindViewById(R.id.llzdw_layout);
         pieceLabelText = (TextView) finder.internalFindViewById(R.id.tvZDW);
         pieceUnitText = (TextView) finder.internalFindViewById(R.id.tvZDW2);
         pieceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtZDWSL);
         bigPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzdj);
         pieceAddButton = (Button) finder.internalFindViewById(R.id.zdwSub);
         pieceSubButton = (Button) finder.internalFindViewById(R.id.zdwAdd);
         returnLabel = (TextView) finder.internalFindViewById(R.id.tvXDW);
         returnUnitText = (TextView) finder.internalFindViewById(R.id.tvXDW2);
         returnEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtXDWSL);
         smallPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtxdj);
         returnAddButton = (Button) finder.internalFindViewById(R.id.xdwSub);
         addButton = (Button) finder.internalFindViewById(R.id.xdwAdd);
         pieceLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_xslx_layout);
         saleTypeText = (TextView) finder.internalFindViewById(R.id.comType);
         amountEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzje);
         priceLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_jglb_layout);
         priceText = (TextView) finder.internalFindViewById(R.id.tv_jgjb_name);
         produceDateEdit = (EditText) finder.internalFindViewById(R.id.et_scrq);
         remarkEdit = (EditText) finder.internalFindViewById(R.id.tv_bz);
         boxQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_count);
         expandIcon = (ImageView) finder.internalFindViewById(R.id.iv_jiantou);
         detailPanel = (ConstraintLayout) finder.internalFindViewById(R.id.cl_content);
         summaryPanel = (ConstraintLayout) finder.internalFindViewById(R.id.cl_sale_count_layout);
         summaryQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_sum_count);
         totalText = (TextView) finder.internalFindViewById(R.id.tv_product_sale_je_count);
         returnText = (EditText) finder.internalFindViewById(R.id.et_thhck);
        View saleTypeIcon = finder.internalFindViewById(R.id.comTypeImg);
        View deleteButton = finder.internalFindViewById(R.id.tv_delete);
        // Three views open the sale type dialog: the type row, its text and its icon. The price
        // row and its text open the price dialog, and the arrow icon and summary panel both toggle
        // the detail panel.
        if (pieceLayout != null) {
            pieceLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.showSaleTypeDialog();
                }
            });
        }

        if (saleTypeText != null) {
            saleTypeText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.showSaleTypeDialog();
                }
            });
        }

        if (saleTypeIcon != null) {
            saleTypeIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.showSaleTypeDialog();
                }
            });
        }

        if (priceLayout != null) {
            priceLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.showPriceDialog();
                }
            });
        }

        if (priceText != null) {
            priceText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.showPriceDialog();
                }
            });
        }

        if (expandIcon != null) {
            expandIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.toggleDetailPanel();
                }
            });
        }

        if (summaryPanel != null) {
            summaryPanel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment.this.toggleDetailPanel();
                }
            });
        }

        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ReturnOrderFragment fragment = ReturnOrderFragment.this;
                    BigDecimal boxQty = ConvertUtils.toBigDecimalOrZero(fragment.boxEdit.getText());
                    BigDecimal pieceQty = ConvertUtils.toBigDecimalOrZero(fragment.pieceEdit.getText());
                    BigDecimal returnQty = ConvertUtils.toBigDecimalOrZero(fragment.returnEdit.getText());
                    // compareTo is used instead of equals, so a value such as 0.00 still counts as
                    // zero regardless of its scale.
                    boolean hasRow = boxQty.compareTo(BigDecimal.ZERO) != 0
                            || pieceQty.compareTo(BigDecimal.ZERO) != 0
                            || returnQty.compareTo(BigDecimal.ZERO) != 0;
                    if (!hasRow) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    } else {
                        String summary = "";
                        if (hasRow) {
                            if (boxQty.compareTo(BigDecimal.ZERO) != 0) {
                                // The summary lists only the non-zero units. For example, box 2,
                                // piece 0 and small 5 gives "2", the big unit name, "5", then the
                                // small unit name. Below, the sale type text, a separator and a
                                // newline are added in front and behind.
                                summary = boxQty.toPlainString() + fragment.saleConfig.bigUnitName;
                            }
                            if (pieceQty.compareTo(BigDecimal.ZERO) != 0) {
                                summary = ValueHelper.newBuilder(summary).append(pieceQty.toPlainString()).append(fragment.saleConfig.midUnitName).toString();
                            }
                            if (returnQty.compareTo(BigDecimal.ZERO) != 0) {
                                summary = ValueHelper.newBuilder(summary).append(returnQty.toPlainString()).append(fragment.saleConfig.smallUnit).toString();
                            }
                            StringBuilder summaryBuilder = new StringBuilder();
                            summaryBuilder.append(ValueHelper.getViewText(fragment.saleTypeText)).append("，").append(summary).append("\n");
                            summary = summaryBuilder.toString();
                        }
                        String message = "您确定要删除吗？\n" + summary;
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(fragment.activity);
                        builder.setTitle(R.string.tag);
                        builder.message = message;
                        builder.setPositiveButton(R.string.delete);
                        builder.setNegativeButton(R.string.cancel);
                        // The actual clearing happens in DeleteConfirmListener, which empties the
                        // current and draft rows and refreshes the activity.
                        builder.confirmListener = new DeleteConfirmListener(fragment);
                        builder.show();
                    }
                }
            });
        }

        // Both box buttons share one handler, which gets the clicked view so it can tell them
        // apart. The piece and small-unit button pairs work the same way.
        if (boxAddButton != null) {
            boxAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onBoxButtonClick(view);
                }
            });
        }

        if (boxSubButton != null) {
            boxSubButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onBoxButtonClick(view);
                }
            });
        }

        if (pieceAddButton != null) {
            pieceAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onPieceButtonClick(view);
                }
            });
        }

        if (pieceSubButton != null) {
            pieceSubButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onPieceButtonClick(view);
                }
            });
        }

        if (returnAddButton != null) {
            returnAddButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onReturnButtonClick(view);
                }
            });
        }

        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ReturnOrderFragment.this.onReturnButtonClick(view);
                }
            });
        }
        if (produceDateEdit != null) {
            produceDateEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaleDetailFragment fragment = ReturnOrderFragment.this;
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    // The dialog starts at today when the field is empty or holds "2000-01-01",
                    // the value the date watcher below stores for an empty field. Otherwise it
                    // starts at the date parsed from the field.
                    Date baseDate = ValueHelper.editEquals(fragment.produceDateEdit, "") || ValueHelper.editEquals(fragment.produceDateEdit, "2000-01-01")
                            ? DateUtils.getToday()
                            : ValueHelper.parseEditDate(fragment.produceDateEdit);
                    calendar.setTime(baseDate);
                    // The calendar is captured by the callback, so onDateSet receives it together
                    // with the chosen year, month and day.
                    android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(
                            fragment.activity,
                            DatePickerDialog.THEME_HOLO_LIGHT,
                            (view, year, monthOfYear, dayOfMonth) -> fragment.onDateSet(calendar, view, year, monthOfYear, dayOfMonth),
                            calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                    // With default day index 1, the platform's internal day spinner is looked up
                    // by resource name and disabled. A clamp listener then caps the day at
                    // getSaleDayOffset().
                    boolean lockDayPicker = UserSession.getDefaultDayIndex() == 1;
                    if (lockDayPicker) {
                        NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", datePickerDialog.getDatePicker());
                        dayPicker.setEnabled(false);
                        int maxDay = UserSession.getSaleDayOffset();
                        // init resets the picker to the same date and attaches the clamp listener
                        // in one call.
                        datePickerDialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                            new DatePickerClampListener(fragment, maxDay, dayPicker, datePickerDialog));
                    }
                    datePickerDialog.show();
                }
            });
        }
        if (returnText != null) {
            returnText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    SaleDetailFragment fragment = ReturnOrderFragment.this;
                    // The owner's warehouse picker reports the chosen warehouse back through
                    // setWarehouseId.
                    fragment.getOwner().showWarehousePicker(warehouse -> fragment.setWarehouseId(warehouse));
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    SaleDetailFragment fragment = ReturnOrderFragment.this;
                    EditText editText = (EditText) view;
                    OrderEditView owner = fragment.getOwner();
                    // A tap released on the right-hand drawable hands the field to the owner's scan listener
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The right-hand drawable (index 2) starts at width minus right padding
                        // minus the icon width. For example, width 600, padding 20 and a 48 px
                        // icon give x > 532. That drawable must exist for the lookup to work.
                        if (event.getX() > ((float) ((editText.getWidth() - editText.getPaddingRight()) - editText.getCompoundDrawables()[2].getIntrinsicWidth()))) {
                            owner.teamBinding.requestCameraPermission();
                            OrderEditView.OnScanReadListener scanReadListener = owner.scanReadListener;
                            if (scanReadListener != null) {
                                scanReadListener.onScanRead(editText);
                            }
                            // Consuming the ACTION_UP keeps the ordinary click, and with it the
                            // edit dialog, from firing on a scan tap.
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        // This is the same view as produceDateEdit, looked up again so a text watcher can be
        // attached.
        TextView produceDateText = (TextView) finder.internalFindViewById(R.id.et_scrq);
        if (produceDateText != null) {
            produceDateText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            if (ReturnOrderFragment.this.currentRecord != null) {
                                String text = ReturnOrderFragment.this.produceDateEdit.getText().toString();
                                Row record = ReturnOrderFragment.this.currentRecord;
                                // An empty date is stored as "2000-01-01", the value the date
                                // dialog and the loading code below treat as unset. Only
                                // currentRecord is updated here, while the remark watcher below
                                // writes to both rows.
                                if (((text == null || text.isEmpty()) ? 1 : 0) != 0) {
                                    text = "2000-01-01";
                                }
                                record.values[record.table.getFieldIndex("ProduceDate")] = text;
                            }
                        }
                    });
        }

        TextView remarkTag = (TextView) finder.internalFindViewById(R.id.tv_bz);
        if (remarkTag != null) {
            remarkTag.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable editable) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                            // Each remark edit is copied into both the current row and the draft
                            // row, whichever of them exist.
                            Row currentRecord = ReturnOrderFragment.this.currentRecord;
                            if (currentRecord != null) {
                                currentRecord.values[currentRecord.table.getFieldIndex("bz")] =remarkEdit.getText().toString();
                            }
                            Row draftRecord = ReturnOrderFragment.this.draftRecord;
                            if (draftRecord != null) {
                                draftRecord.values[draftRecord.table.getFieldIndex("bz")] =  remarkEdit.getText().toString();
                            }

                        }
                    });
        }


        // This fragment receives the delayed text-change callbacks from all seven quantity, price
        // and amount edits.
        this.boxEdit.setOnTextChangedDelayListener(this);
        this.pieceEdit.setOnTextChangedDelayListener(this);
        this.returnEdit.setOnTextChangedDelayListener(this);
        this.priceEdit.setOnTextChangedDelayListener(this);
        this.bigPriceEdit.setOnTextChangedDelayListener(this);
        this.smallPriceEdit.setOnTextChangedDelayListener(this);
        this.amountEdit.setOnTextChangedDelayListener(this);

        int blue = getResources().getColor(R.color.blue_main);
        this.boxEdit.setCustomHighlightColor(blue);
        this.pieceEdit.setCustomHighlightColor(blue);
        this.returnEdit.setCustomHighlightColor(blue);
        this.priceEdit.setCustomHighlightColor(blue);
        this.bigPriceEdit.setCustomHighlightColor(blue);
        this.smallPriceEdit.setCustomHighlightColor(blue);
        this.amountEdit.setCustomHighlightColor(blue);

        // Loading starts here. recordList is the row being edited, and its values drive every
        // field set below.
        Row row = this.recordList;
        clearAllFocus();
        // The row's own sale type replaces the one loaded in onCreate before any unit labels are
        // set.
        int saleType = row.getInt(row.table.getFieldIndex("saleType"));
        loadSaleType(saleType);

        // When conversionRate's intValue is 1, the box row is hidden. Otherwise its label and "元/"
        // price unit show the big unit name.
        if (this.saleConfig.conversionRate.intValue() == 1) {
            this.boxRow.setVisibility(View.GONE);
        } else{
            boxLabel.setText(saleConfig.bigUnitName);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), saleConfig.bigUnitName, pieceLabel);
        }


        // The middle-unit row appears only when the saleConfig has a non-zero piece rate.
        if (this.saleConfig.midUnitRatio != 0) {
            this.pieceRow.setVisibility(View.VISIBLE);
            pieceLabelText.setText(saleConfig.midUnitName);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), saleConfig.midUnitName, pieceUnitText);
        }

        // The small-unit row is always labelled, whatever the conversion rate.
        this.returnLabel.setText(saleConfig.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.saleConfig.smallUnit, this.returnUnitText);
        this.boxEdit.setText("");
        this.priceEdit.setText("");
        this.pieceEdit.setText("");
        this.bigPriceEdit.setText("");
        this.returnEdit.setText("");
        this.smallPriceEdit.setText("");
        // With a conversion rate of 1, both quantity views get only the small unit name. Otherwise
        // they get all three unit names.
        if (this.saleConfig.conversionRate.intValue() == 1) {
            this.boxQuantityView.setValues("", "", this.saleConfig.smallUnit);
            summaryQuantityView.setValues("", "", this.saleConfig.smallUnit);
        } else {
            this.boxQuantityView.setValues(saleConfig.bigUnitName, saleConfig.midUnitName, saleConfig.smallUnit);
            summaryQuantityView.setValues( saleConfig.bigUnitName, saleConfig.midUnitName, saleConfig.smallUnit);
        }
        this.saleTypeText.setText(currentSaleType.name);
        // The price shown at first is priceValue times the sale type price. Below, priceType and
        // priceValue are replaced from the row's jgjb and price fields and passed to
        // applyPriceInfo and showPriceText.
        PriceInfo priceInfo = buildPriceInfo();
        this.priceInfo = priceInfo;
        this.priceText.setText(priceInfo.getPriceTypeName());
        setUnitPrice(priceInfo.priceValue.multiply(currentSaleType.price), 0);
        this.amountEdit.setText("");
        // Editing of the three unit prices and the amount follows saleConfig.isLockedQuantity():
        // false disables all four edits, true enables them.
        if (!this.saleConfig.isLockedQuantity()) {
            this.smallPriceEdit.setEnabled(false);
            this.bigPriceEdit.setEnabled(false);
            this.priceEdit.setEnabled(false);
            this.amountEdit.setEnabled(false);
        } else {
            this.smallPriceEdit.setEnabled(true);
            this.bigPriceEdit.setEnabled(true);
            this.priceEdit.setEnabled(true);
            this.amountEdit.setEnabled(true);
        }
        // All four running totals start at zero before the quantity views are drawn. BigDecimal is
        // immutable, so sharing one ZERO instance among them is harmless.
        BigDecimal bigDecimal = BigDecimal.ZERO;
        this.boxCount = bigDecimal;
        this.pieceCount = bigDecimal;
        this.returnCount = bigDecimal;
        this.totalAmount = bigDecimal;
        refreshQuantityViews();
        this.priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        this.priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        applyPriceInfo(this.priceInfo);
        showPriceText(this.priceInfo);
        BigDecimal cases = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal pieces = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal returns = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        // The row counts as filled when any of dsl, zsl or xsl is non-zero. Only then are the
        // edits filled and the row adopted as currentRecord.
        boolean hasQuantity = cases.compareTo(BigDecimal.ZERO) != 0 || pieces.compareTo(BigDecimal.ZERO) != 0 || returns.compareTo(BigDecimal.ZERO) != 0;
        // Fill the edits from the stored row and take it over as the current record
        if (hasQuantity) {
            this.boxEdit.setText(ConvertUtils.formatDecimal(cases));
            this.pieceEdit.setText(ConvertUtils.formatDecimal(pieces));
            this.returnEdit.setText(ConvertUtils.formatDecimal(returns));
            EditText target;
            // Focus goes to the first non-zero unit in the order box, piece, small, with its text
            // selected. For example, dsl 0, zsl 3 and xsl 2 focuses the piece edit.
            if (cases.compareTo(BigDecimal.ZERO) != 0) {
                target = this.boxEdit;
                target.requestFocus();
                target.selectAll();
            } else if (pieces.compareTo(BigDecimal.ZERO) != 0) {
                target = this.pieceEdit;
                target.requestFocus();
                target.selectAll();
            } else if (returns.compareTo(BigDecimal.ZERO) != 0) {
                target = this.returnEdit;
                target.requestFocus();
                target.selectAll();
            }

            BigDecimal total = row.getDecimal(row.table.getFieldIndex("amount"), -1);
            this.amountEdit.setText(ConvertUtils.formatDecimal(total));
            this.currentRecord = row;
            // The RowIndex extra goes up by one through ValueHelper.addBoxed each time a filled
            // row is bound here.
            Integer rowIndex = (Integer) row.getExtra("RowIndex");
            rowIndex = ValueHelper.addBoxed(rowIndex, 1);
            row.extras.put("RowIndex", rowIndex);
        }

        // The produce date field is shown only when the session has company info.
        if (UserSession.hasCompanyInfo) {
        this.produceDateEdit.setVisibility(View.VISIBLE);
        } else {
            produceDateEdit.setVisibility(View.GONE);
        }

        String dateValue = row.getString(row.table.getFieldIndex("ProduceDate"));
        // A stored "2000-01-01" with company info present is replaced by the session's sale date.
        // The date is also written into currentRecord when the row was adopted above.
        if (dateValue.equals("2000-01-01") && UserSession.hasCompanyInfo) {
            String date = UserSession.getSaleDateText();
            produceDateEdit.setText(date);
            if (currentRecord != null) {
                currentRecord.values[currentRecord.table.getFieldIndex("ProduceDate")] = date;
            }
        } else if (!ValueHelper.editEquals(produceDateEdit, dateValue)) {
        produceDateEdit.setText(dateValue);
        }

        // Default day index 2 locks the whole date field. Index 1, handled in the click listener,
        // only locks the day spinner.
        if (UserSession.getDefaultDayIndex() == 2) {
            produceDateEdit.setEnabled(false);
        } else {
            produceDateEdit.setEnabled(true);
        }

        // Setting the remark fires the remark watcher, which copies it into the current and draft
        // rows.
        remarkEdit.setText(row.getString(row.table.getFieldIndex("bz")));
        refreshQuantityViews();


        UUID warehouseId = row.getUuid(row.table.getFieldIndex("ckckid"));
        // An empty GUID in ckckid falls back to the owner's getTHHCKDA() warehouse. Any other id
        // is loaded through Warehouse.loadById.
        showReturnInfo(warehouseId.equals(GuidHelper.emptyGuid()) ? getOwner().getTHHCKDA() : Warehouse.loadById(warehouseId));
        this.amountEdit.setDigits(2);
        EditText[] viewsToBind = {this.boxEdit, this.pieceEdit, this.returnEdit, this.priceEdit, this.bigPriceEdit, this.smallPriceEdit, this.amountEdit};
        // The activity attaches its focus listeners to the same seven edits that report delayed
        // text changes.
        this.activity.attachFocusListeners(viewsToBind);
        // The two rotations turn about the view's centre, 0 to 180 degrees and back, in 100 ms
        // each. setFillAfter keeps the icon at its end angle once a turn finishes.
        this.expandAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.expandAnimation.setDuration(100L);
        this.expandAnimation.setFillAfter(true);
        this.collapseAnimation = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.collapseAnimation.setDuration(100L);
        this.collapseAnimation.setFillAfter(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If the parent class supplies a view it is kept, otherwise fragment_thzdh is inflated.
        // Either way it is stored so internalFindViewById can search it.
        this.rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.fragment_thzdh, container, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Every bound view reference is cleared once the view is destroyed, and
        // internalFindViewById then returns null.
        this.rootView = null;
        this.boxRow = null;
        this.boxLabel = null;
        this.pieceLabel = null;
        this.boxEdit = null;
        this.priceEdit = null;
        this.boxAddButton = null;
        this.boxSubButton = null;
        this.pieceRow = null;
        this.pieceLabelText = null;
        this.pieceUnitText = null;
        this.pieceEdit = null;
        this.bigPriceEdit = null;
        this.pieceAddButton = null;
        this.pieceSubButton = null;
        this.returnLabel = null;
        this.returnUnitText = null;
        this.returnEdit = null;
        this.smallPriceEdit = null;
        this.returnAddButton = null;
        this.addButton = null;
        this.pieceLayout = null;
        this.saleTypeText = null;
        this.amountEdit = null;
        this.priceLayout = null;
        this.priceText = null;
        this.produceDateEdit = null;
        this.remarkEdit = null;
        this.boxQuantityView = null;
        this.expandIcon = null;
        this.detailPanel = null;
        this.summaryPanel = null;
        this.summaryQuantityView = null;
        this.totalText = null;
        this.returnText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires onViewChanged for the listener registered in bindScope during onCreate. It
        // has to run after rootView is set, or every lookup returns null.
        this.bindScope.notifyViewChanged((HasViews) this);
    }
}
