/*
 * Edits one line of a sale order for a product sold in up to three units, with quantity, price and
 * amount inputs, sale-type and price-scheme pickers, a production-date picker, a warehouse picker,
 * a remark and a delete action. onCreate installs this fragment's own notifier while the base
 * class is created. onViewCreated then fires onViewChanged, which binds every view, attaches
 * listeners and fills the form from templateRecord and orderParams. Date and remark edits are
 * written straight into currentRecord, and the remark also into draftRecord, while the numeric
 * inputs report through delayed change callbacks to this fragment. onDestroyView drops every view
 * reference, so lookups return null until a view is created again.
 */
package app.sale.fragment2;

import android.app.DatePickerDialog;
import android.content.res.Resources;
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

import app.ui.list.SaleRowView10;
import app.config.UserSession;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.ui.dialog.ConfirmDialog;
import app.dialog.BaseFragment;
import app.data.Row;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * The view fields it assigns are inherited from SaleOrderEditor; this class binds them to the
 * fragment_swap layout and wires their listeners.
 */
public final class SwapFragment extends SaleOrderEditor
        implements HasViews, OnViewChangedListener {

    /**
     * Root of the inflated layout, set in onCreateView and cleared in onDestroyView; every view
     * lookup goes through it.
     */
    public View rootView;

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        View rootView1 = this.rootView;
        return rootView1 == null ? null : rootView1.findViewById(resId);
    }

    /**
     * Notifier that onCreate installs while the base class is created and that onViewCreated fires
     * to run onViewChanged.
     */
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews finder) {
        // The big, middle and small unit rows each get a unit label, a price-unit label, quantity
        // and price inputs and two step buttons.
        ddwLayout = (LinearLayout) finder.internalFindViewById(R.id.llddw_layout);
        bigUnitLabel = (TextView) finder.internalFindViewById(R.id.tvDDW);
        ddwUnitLabel = (TextView) finder.internalFindViewById(R.id.tvDDW2);
        bigUnitQuantityEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtDDWSL);
        bigUnitPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtddj);
        bigUnitSubButton = (Button) finder.internalFindViewById(R.id.ddwSub);
        bigUnitAddButton = (Button) finder.internalFindViewById(R.id.ddwAdd);

        priceLayout = (LinearLayout) finder.internalFindViewById(R.id.llzdw_layout);
        zdwLabel = (TextView) finder.internalFindViewById(R.id.tvZDW);
        priceLabel = (TextView) finder.internalFindViewById(R.id.tvZDW2);
        middleUnitQuantityEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtZDWSL);
        middleUnitPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzdj);
        zdwMinusButton = (Button) finder.internalFindViewById(R.id.zdwSub);
        zdwPlusButton = (Button) finder.internalFindViewById(R.id.zdwAdd);

        xdwLabel = (TextView) finder.internalFindViewById(R.id.tvXDW);
        xdwUnitLabel = (TextView) finder.internalFindViewById(R.id.tvXDW2);
        smallUnitQuantityEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtXDWSL);
        smallUnitPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtxdj);
        smallUnitAddButton = (Button) finder.internalFindViewById(R.id.xdwSub);
        smallUnitSubButton = (Button) finder.internalFindViewById(R.id.xdwAdd);

        bottomLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_xslx_layout);
        saleTypeView = (TextView) finder.internalFindViewById(R.id.comType);

        amountEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzje);
        summaryLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_jglb_layout);
        gradeView = (TextView) finder.internalFindViewById(R.id.tv_jgjb_name);
        dateEdit = (EditText) finder.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) finder.internalFindViewById(R.id.tv_bz);
        primaryQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_count);
        toggleIcon = (ImageView) finder.internalFindViewById(R.id.iv_jiantou);
        expandLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_content);
        collapseLayout = (ConstraintLayout) finder.internalFindViewById(R.id.cl_sale_count_layout);
        this.secondaryQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        this.amountTextView = (TextView) finder.internalFindViewById(R.id.tv_product_sale_je_count);
        errorView = (TextView) finder.internalFindViewById(R.id.txtdjErr);
        thhckInput = (EditText) finder.internalFindViewById(R.id.et_thhck);
        View saleTypeIcon = finder.internalFindViewById(R.id.comTypeImg);
        View deleteView = finder.internalFindViewById(R.id.tv_delete);

        // The row, its text and its icon all open the same sale-type dialog; each gets a listener
        // only if it exists in the layout.
        if (bottomLayout != null) {
            bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (saleTypeView != null) {
            saleTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (saleTypeIcon != null) {
            saleTypeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.showSaleTypeDialog();
                }
            });
        }
        // The summary row and the grade text both open the price-scheme dialog.
        if (summaryLayout != null) {
            summaryLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.showPriceSchemeDialog();
                }
            });
        }
        if (gradeView != null) {
            gradeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.showPriceSchemeDialog();
                }
            });
        }
        // The arrow icon and the collapsed summary both toggle the detail panel.
        if (toggleIcon != null) {
            toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.toggleDetailPanel();
                }
            });
        }
        if (collapseLayout != null) {
            collapseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.toggleDetailPanel();
                }
            });
        }
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment fragment = SwapFragment.this;
                    BigDecimal ddwQuantity = ConvertUtils.toBigDecimalOrZero(fragment.bigUnitQuantityEdit.getText());
                    BigDecimal zdwQuantity = ConvertUtils.toBigDecimalOrZero(fragment.middleUnitQuantityEdit.getText());
                    BigDecimal xdwQuantity = ConvertUtils.toBigDecimalOrZero(fragment.smallUnitQuantityEdit.getText());
                    // compareTo is used instead of equals because BigDecimal.equals also compares
                    // scale, so a typed 0.00 would not equal ZERO.
                    boolean empty = ddwQuantity.compareTo(BigDecimal.ZERO) == 0
                            && zdwQuantity.compareTo(BigDecimal.ZERO) == 0
                            && xdwQuantity.compareTo(BigDecimal.ZERO) == 0;
                    if (empty) {
                        // Nothing has been entered, so only a toast is shown and no dialog opens.
                        UiHelper.showToast("\u8fd8\u6ca1\u6709\u9500\u552e\u5185\u5bb9\u65e0\u9700\u5220\u9664\uff01");
                    } else {
                        String content = "";
                        if (!empty) {
                            // Only non-zero quantities go into the message, each followed by its
                            // unit name. For example, big 2 and small 3 give 2 with the big unit
                            // name followed by 3 with the small unit name, and the sale type text
                            // and a separator are put in front.
                            if (ddwQuantity.compareTo(BigDecimal.ZERO) != 0) {
                                content = ddwQuantity.toPlainString() + fragment.orderParams.bigUnitName;
                            }
                            if (zdwQuantity.compareTo(BigDecimal.ZERO) != 0) {
                                content = content + zdwQuantity.toPlainString() + fragment.orderParams.midUnitName;
                            }
                            if (xdwQuantity.compareTo(BigDecimal.ZERO) != 0) {
                                content = content + xdwQuantity.toPlainString() + fragment.orderParams.smallUnit;
                            }
                            content = fragment.saleTypeView.getText() + "\uff0c" + content + "\n";
                        }
                        String message = "\u60a8\u786e\u5b9a\u8981\u5220\u9664\u5417\uff1f\n" + content;
                        ConfirmDialog dialog = new ConfirmDialog(fragment.activity);
                        dialog.setTitle(R.string.tag);
                        dialog.message = message;
                        dialog.setPositiveButton(R.string.delete);
                        dialog.setNegativeButton(R.string.cancel);
                        // The listener acts only on confirm, clearing both records and leaving the
                        // fragment.
                        dialog.listener = new SwapDeleteConfirmListener(fragment);
                        dialog.show();
                    }
                }
            });
        }
        // Each pair of step buttons shares one handler, which receives the clicked view.
        if (bigUnitSubButton != null) {
            bigUnitSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onDdwStepClick(view);
                }
            });
        }
        if (bigUnitAddButton != null) {
            bigUnitAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onDdwStepClick(view);
                }
            });
        }
        if (zdwMinusButton != null) {
            zdwMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onZdwStepClick(view);
                }
            });
        }
        if (zdwPlusButton != null) {
            zdwPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onZdwStepClick(view);
                }
            });
        }
        if (smallUnitAddButton != null) {
            smallUnitAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onXdwStepClick(view);
                }
            });
        }
        if (smallUnitSubButton != null) {
            smallUnitSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment.this.onXdwStepClick(view);
                }
            });
        }
        if (dateEdit != null) {
            dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleOrderEditor editor = SwapFragment.this;
                    Calendar instance = Calendar.getInstance();
                    instance.clear();
                    // "2000-01-01" stands for an unset production date
                    instance.setTime(!editor.dateEdit.getText().toString().equals("")
                            && !editor.dateEdit.getText().toString().equals("2000-01-01")
                            ? DateUtils.parseDate(editor.dateEdit.getText().toString())
                            : DateUtils.now());
                    // The holo theme shows the picker as spinners, which is what gives it a day
                    // NumberPicker to look up below. The chosen date goes to onDateSet together
                    // with the starting calendar.
                    DatePickerDialog dialog = new DatePickerDialog(editor.activity, DatePickerDialog.THEME_HOLO_LIGHT,
                            (picker, year, month, day) -> editor.onDateSet(instance, picker, year, month, day),
                            instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
                    if (UserSession.getDefaultDayIndex() == 1) {
                        // the day is fixed by the settings, so the day column is locked
                        NumberPicker dayPicker = (NumberPicker) dialog.getDatePicker()
                                .findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
                        dayPicker.setEnabled(false);
                        // The sale day offset is the day that MaxDayDateChangedListener pins on
                        // each month or year change. init both sets the starting date and installs
                        // that listener.
                        int maxDay = UserSession.getSaleDayOffset();
                        dialog.getDatePicker().init(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH),
                                instance.get(Calendar.DAY_OF_MONTH),
                                new MaxDayDateChangedListener(editor, maxDay, dayPicker, dialog));
                    }
                    dialog.show();
                }
            });
        }
        if (thhckInput != null) {
            thhckInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleOrderEditor editor = SwapFragment.this;
                    // cachedRow holds the row view only weakly; the row view opens its
                    // selectReturnWarehouse picker and hands the chosen warehouse back to
                    // onWarehouseChanged.
                    WeakReference<SaleRowView10> ref = editor.cachedRow;
                    (ref == null ? null : ref.get())
                            .selectReturnWarehouse(warehouse -> editor.onWarehouseChanged(warehouse));
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SwapFragment fragment = SwapFragment.this;
                    // A plain tap opens text input for the remark. Taps on the right-hand icon are
                    // consumed by the touch listener below and never become a click.
                    UiHelper.showTextInput(fragment.remarkEdit, fragment.activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    BaseFragment fragment = SwapFragment.this;
                    EditText text = (EditText) view;
                    int action = event.getAction();
                    boolean handled = true;
                    // a tap released on the right-hand drawable of the field
                    if (action == MotionEvent.ACTION_UP && event.getX() > text.getWidth() - text.getPaddingRight()
                            - text.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        // Index 2 of getCompoundDrawables is the right drawable. With width 600,
                        // right padding 20 and a 48 px drawable, an up event at x above 532 asks
                        // for camera permission.
                        fragment.activity.requestCameraPermission();
                    } else {
                        // Returning false leaves every other event to the view itself, including
                        // the tap that opens text input.
                        handled = false;
                    }
                    return handled;
                }
            });
        }
        // Looks up the same view as dateEdit a second time. Each change copies the text into the
        // hrscrq field of currentRecord, including the setText calls made further down while the
        // form is filled, when currentRecord may still be null.
        TextView dateView = (TextView) finder.internalFindViewById(R.id.et_scrq);
        if (dateView != null) {
            dateView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    SaleOrderEditor editor = SwapFragment.this;
                    Row record = editor.currentRecord;
                    if (record != null) {
                        String value = editor.dateEdit.getText().toString();
                        record.values[record.table.getFieldIndex("hrscrq")] = value;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
        }
        // The remark is written to the bz field of currentRecord and of draftRecord, each only
        // when that record exists.
        TextView remarkView = (TextView) finder.internalFindViewById(R.id.tv_bz);
        if (remarkView != null) {
            remarkView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    SaleOrderEditor editor = SwapFragment.this;
                    Row record = editor.currentRecord;
                    if (record != null) {
                        String value = editor.remarkEdit.getText().toString();
                        record.values[record.table.getFieldIndex("bz")] = value;
                    }
                    Row backRecord = editor.draftRecord;
                    if (backRecord != null) {
                        String value = editor.remarkEdit.getText().toString();
                        backRecord.values[backRecord.table.getFieldIndex("bz")] = value;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
        }
        // This fragment receives the delayed change callbacks of all seven numeric inputs, and all
        // seven get the same highlight colour.
        bigUnitQuantityEdit.setOnTextChangedDelayListener(this);
        middleUnitQuantityEdit.setOnTextChangedDelayListener(this);
        smallUnitQuantityEdit.setOnTextChangedDelayListener(this);
        bigUnitPriceEdit.setOnTextChangedDelayListener(this);
        middleUnitPriceEdit.setOnTextChangedDelayListener(this);
        smallUnitPriceEdit.setOnTextChangedDelayListener(this);
        amountEdit.setOnTextChangedDelayListener(this);
        bigUnitQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        middleUnitQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallUnitQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        bigUnitPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        middleUnitPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallUnitPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // template is the same object as templateRecord, so writes made through templateRecord
        // below are also seen through template.
        Row template = this.templateRecord;
        clearAllFocus();
        // The template's saleType replaces the starting sale type loaded in onCreate.
        loadSaleType(template.getInt(template.table.getFieldIndex("saleType")));
        // With a conversion rate of 1, the big-unit row is hidden and the quantity views show only
        // the small unit name; otherwise both rows of labels get the big unit name.
        if (orderParams.conversionRate.intValue() == 1) {
            ddwLayout.setVisibility(View.GONE);
        } else {
            bigUnitLabel.setText(orderParams.bigUnitName);
            ddwUnitLabel.setText("\u5143/" + orderParams.bigUnitName);
        }
        // The middle-unit row is shown only when midUnitRatio is non-zero.
        if (orderParams.midUnitRatio != 0) {
            priceLayout.setVisibility(View.VISIBLE);
            zdwLabel.setText(orderParams.midUnitName);
            priceLabel.setText("\u5143/" + orderParams.midUnitName);
        }
        xdwLabel.setText(orderParams.smallUnit);
        xdwUnitLabel.setText("\u5143/" + orderParams.smallUnit);
        // All inputs are blanked before any template value is applied, so nothing from an earlier
        // fill remains.
        bigUnitQuantityEdit.setText("");
        bigUnitPriceEdit.setText("");
        middleUnitQuantityEdit.setText("");
        middleUnitPriceEdit.setText("");
        smallUnitQuantityEdit.setText("");
        smallUnitPriceEdit.setText("");
        if (orderParams.conversionRate.intValue() == 1) {
            primaryQuantityView.setUnitNames("", "", orderParams.smallUnit);
            secondaryQuantityView.setUnitNames("", "", orderParams.smallUnit);
        } else {
            primaryQuantityView.setUnitNames(orderParams.bigUnitName, orderParams.midUnitName, orderParams.smallUnit);
            secondaryQuantityView.setUnitNames(orderParams.bigUnitName, orderParams.midUnitName, orderParams.smallUnit);
        }
        saleTypeView.setText(saleType.name);
        // The scheme is first priced at its own value times the sale type's price; its priceType
        // and priceValue are then replaced from the template further down.
        PriceInfo priceInfo = priceScheme = buildPriceScheme();
        gradeView.setText(priceInfo.getPriceTypeName());
        applyPrice(priceScheme.priceValue.multiply(saleType.price), 0);
        amountEdit.setText("");
        // The price and amount inputs can be edited only when isLockedQuantity returns true.
        if (orderParams.isLockedQuantity()) {
            smallUnitPriceEdit.setEnabled(true);
            middleUnitPriceEdit.setEnabled(true);
            bigUnitPriceEdit.setEnabled(true);
            amountEdit.setEnabled(true);
        } else {
            smallUnitPriceEdit.setEnabled(false);
            middleUnitPriceEdit.setEnabled(false);
            bigUnitPriceEdit.setEnabled(false);
            amountEdit.setEnabled(false);
        }
        // The 2000-01-01 sentinel is replaced by the session sale date, which is also written back
        // into the template.
        String productionDate = this.templateRecord.getString(this.templateRecord.table.getFieldIndex("hrscrq"));
        if (productionDate.equals("2000-01-01")) {
            productionDate = UserSession.getSaleDateText();
            this.templateRecord.values[this.templateRecord.table.getFieldIndex("hrscrq")] = productionDate;
        }
        dateEdit.setText(productionDate);
        remarkEdit.setText("");
        // Quantities and amount are reset to zero and shown before the template's values are read.
        BigDecimal zero = BigDecimal.ZERO;
        bigUnitQuantity = zero;
        middleUnitQuantity = zero;
        smallUnitQuantity = zero;
        amountValue = zero;
        refreshDisplayTexts();
        // The template's jgjb and price override the freshly built scheme, so the price shown is
        // the one stored in the template.
        priceScheme.priceType = template.getInt(template.table.getFieldIndex("jgjb"));
        priceScheme.priceValue = template.getDecimal(template.table.getFieldIndex("price"), -1);
        setPriceText(priceScheme);
        applyPriceScheme(priceScheme);
        BigDecimal dsl = template.getDecimal(template.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = template.getDecimal(template.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = template.getDecimal(template.table.getFieldIndex("xsl"), -1);
        // Quantities are copied from the template unless all three are zero, and the first
        // non-zero field, big before middle before small, gets focus with its text selected.
        if (!(dsl.compareTo(BigDecimal.ZERO) == 0 && zsl.compareTo(BigDecimal.ZERO) == 0
                && xsl.compareTo(BigDecimal.ZERO) == 0)) {
            bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(dsl));
            middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(zsl));
            smallUnitQuantityEdit.setText(ConvertUtils.formatDecimal(xsl));
            if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                bigUnitQuantityEdit.requestFocus();
                bigUnitQuantityEdit.selectAll();
            } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                middleUnitQuantityEdit.requestFocus();
                middleUnitQuantityEdit.selectAll();
            } else if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                smallUnitQuantityEdit.requestFocus();
                smallUnitQuantityEdit.selectAll();
            }
            // Only a template holding some quantity becomes currentRecord. Its RowIndex extra is
            // raised by one (for example, 3 becomes 4), and its type and ckid extras come from
            // consignmentType and the session warehouse.
            BigDecimal amount = template.getDecimal(template.table.getFieldIndex("amount"), -1);
            amountEdit.setText(ConvertUtils.formatDecimal(amount));
            this.currentRecord = template;
            Integer rowIndex = (Integer) template.getExtra("RowIndex") + 1;
            template.extras.put("RowIndex", rowIndex);
            this.currentRecord.extras.put("type", consignmentType);
            this.currentRecord.extras.put("ckid", UserSession.warehouseId.toString());
        }
        // The sentinel in this same object was already replaced above, so the blanking branch runs
        // only if the session sale date is itself the sentinel. Otherwise the field is set to the
        // template date whenever the two differ.
        String templateDate = template.getString(template.table.getFieldIndex("hrscrq"));
        if (templateDate.equals("2000-01-01")) {
            if (!dateEdit.getText().toString().equals("")) {
                dateEdit.setText("");
            }
        } else if (!dateEdit.getText().toString().equals(templateDate)) {
            dateEdit.setText(templateDate);
        }
        remarkEdit.setText(template.getString(template.table.getFieldIndex("bz")));
        refreshDisplayTexts();
        // With the empty guid in ckckid, the cached row view supplies the warehouse through
        // getTHHCKDA; any other id is loaded with Warehouse.loadById.
        UUID warehouseId = template.getUuid(template.table.getFieldIndex("ckckid"));
        Warehouse returnWarehouse;
        if (warehouseId.equals(GuidHelper.emptyGuid())) {
            WeakReference<SaleRowView10> ref = this.cachedRow;
            returnWarehouse = (ref == null ? null : ref.get()).getTHHCKDA();
        } else {
            returnWarehouse = Warehouse.loadById(warehouseId);
        }
        showExchange(returnWarehouse);
        amountEdit.setDigits(2);
        EditText[] inputs = {bigUnitQuantityEdit, middleUnitQuantityEdit, smallUnitQuantityEdit,
                bigUnitPriceEdit, middleUnitPriceEdit, smallUnitPriceEdit, amountEdit};
        // The activity attaches its focus listeners to the same seven numeric inputs that report
        // delayed changes.
        activity.attachFocusListeners(inputs);
        // Two 100 ms half turns about the view's centre, 0 to 180 and 180 to 0; setFillAfter keeps
        // the final angle after each one ends.
        hideAnimation = new RotateAnimation(0.0F, 180.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        hideAnimation.setDuration(100L);
        hideAnimation.setFillAfter(true);
        showAnimation = new RotateAnimation(180.0F, 0.0F,
                Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        showAnimation.setDuration(100L);
        showAnimation.setFillAfter(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs onViewChanged only now, because the layout views can be found only through
        // rootView, which onCreateView has just set.
        this.lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        ddwLayout = null;
        bigUnitLabel = null;
        ddwUnitLabel = null;
        bigUnitQuantityEdit = null;
        bigUnitPriceEdit = null;
        bigUnitSubButton = null;
        bigUnitAddButton = null;
        priceLayout = null;
        zdwLabel = null;
        priceLabel = null;
        middleUnitQuantityEdit = null;
        middleUnitPriceEdit = null;
        zdwMinusButton = null;
        zdwPlusButton = null;
        xdwLabel = null;
        xdwUnitLabel = null;
        smallUnitQuantityEdit = null;
        smallUnitPriceEdit = null;
        smallUnitAddButton = null;
        smallUnitSubButton = null;
        bottomLayout = null;
        saleTypeView = null;
        amountEdit = null;
        summaryLayout = null;
        gradeView = null;
        dateEdit = null;
        remarkEdit = null;
        primaryQuantityView = null;
        toggleIcon = null;
        expandLayout = null;
        collapseLayout = null;
        secondaryQuantityView = null;
        amountTextView = null;
        errorView = null;
        this.thhckInput = null;
    }


    public SwapFragment() {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        {
            // register this fragment with its own notifier while the base class is created
            final OnViewChangedNotifier lifecycleHelper = this.lifecycleHelper;
            final OnViewChangedNotifier oldInstance = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            loadSaleType(1201);
            super.onCreate(savedInstanceState);
            OnViewChangedNotifier.replaceNotifier(oldInstance);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.fragment_swap, container, false);
        }
        return rootView;
    }

}
