/*
 * Sale line detail screen on top of SaleItemFragment2, with AndroidAnnotations-style view binding.
 * onCreate registers the fragment with its own notifier, onCreateView supplies the root view, and
 * onViewCreated fires that notifier so onViewChanged runs. onViewChanged looks up the views, wires
 * click, touch and text listeners, and fills unit labels, prices, quantities, date, remark and
 * warehouse from recordTemplate. Watchers on the date and remark fields copy user edits back into
 * currentRecord, and for the remark also into pendingRecord. onDestroyView drops every bound view
 * reference so a recreated view is bound afresh.
 */
package app.sale.fragment;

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
import app.ui.list.SaleRowEditor;
import app.ui.list.SaleDetailView;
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


/**
 * View lookups go through rootView, so they only succeed between onCreateView and onDestroyView.
 */
public final class SaleDetailFragment extends SaleItemFragment2 implements HasViews, OnViewChangedListener
{
    /**
     * Set in onCreateView and cleared in onDestroyView. internalFindViewById returns null while it
     * is null.
     */
    public View rootView;

    public SaleDetailFragment()
    {
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps this fragment's binder into the static the current notifier for the time of creation and restores
        // the old one afterwards, so registration by super.onCreate reaches this binder.
        OnViewChangedNotifier bindedTemp = binder;
        OnViewChangedNotifier temp = OnViewChangedNotifier.replaceNotifier(bindedTemp);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // The price type is loaded before super.onCreate runs. onViewChanged later loads it again
        // from the template's saleType field.
        loadPriceType(1201);

        super.onCreate(savedInstanceState);
        // The previous notifier is put back so that registrations made after this fragment's
        // creation do not land on this fragment's binder.
        OnViewChangedNotifier.replaceNotifier(temp);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass view wins. The fragment_psthdd layout is inflated only when the
        // superclass returns none, and it is not attached to the container because the fragment
        // manager adds the returned view itself.
        if (rootView == null) rootView = inflater.inflate(R.layout.fragment_psthdd, container, false);
        return rootView;
    }

    @Override
    @SuppressWarnings({ "unchecked", "UnusedDeclaration" })
    public  <T extends View> T internalFindViewById(int id) {return (T)(rootView == null ? null : rootView.findViewById(id));}

    @Override
	public void onDestroyView()
	{
		super.onDestroyView();
        // Clearing rootView and all bound fields keeps the fragment from holding the destroyed
        // view tree. They are bound again in onViewChanged when a new view is created.
        rootView = null;

        rootLayout = null;
        bigUnitLabel = null;
        middleUnitLabel = null;
        bigUnitQuantityEdit = null;
        bigUnitPriceEdit = null;
        bigUnitPlusButton = null;
        bigUnitButton = null;
        middleLayout = null;
        smallUnitLabel = null;
        amountLabel = null;
        middleUnitQuantityEdit = null;
        middleUnitPriceEdit = null;
        middleUnitPlusButton = null;
        middleUnitButton = null;
        priceLabel = null;
        quantityLabel = null;
        smallUnitQuantityEdit = null;
        smallUnitPriceEdit = null;
        smallUnitPlusButton = null;
        smallUnitButton = null;
        bottomLeftLayout = null;
        saleTypeText = null;
        amountEdit = null;
        bottomRightLayout = null;
        priceSchemeText = null;
        dateEdit = null;
        remarkEdit = null;
        upperQuantityView = null;
        expandArrow = null;
        expandedPanel = null;
        collapsedPanel = null;
        lowerQuantityView = null;
        amountText = null;
        returnReasonEdit = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // This must run after super.onViewCreated, once rootView exists. It calls onViewChanged on
        // the listener registered in onCreate, which is this fragment.
        binder.notifyViewChanged(this);
    }

    // Binds the views of the layout and fills them from the record template.
    @Override
    public void onViewChanged(HasViews hasViews)
    {
        // A lookup yields null when the layout lacks the id. The listener wiring below skips
        // absent views, but the fill-in code from the delayed-listener setup onward dereferences
        // these fields directly, so the layout must provide them.
        rootLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llddw_layout);
        bigUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvDDW);
        middleUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvDDW2);
        bigUnitQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtDDWSL);
        bigUnitPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtddj);
        bigUnitPlusButton = (Button) hasViews.internalFindViewById(R.id.ddwSub);
        bigUnitButton = (Button) hasViews.internalFindViewById(R.id.ddwAdd);
        middleLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llzdw_layout);
        smallUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvZDW);
        amountLabel = (TextView) hasViews.internalFindViewById(R.id.tvZDW2);
        middleUnitQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtZDWSL);
        middleUnitPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzdj);
        middleUnitPlusButton = (Button) hasViews.internalFindViewById(R.id.zdwSub);
        middleUnitButton = (Button) hasViews.internalFindViewById(R.id.zdwAdd);
        priceLabel = (TextView) hasViews.internalFindViewById(R.id.tvXDW);
        quantityLabel = (TextView) hasViews.internalFindViewById(R.id.tvXDW2);
        smallUnitQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtXDWSL);
        smallUnitPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtxdj);
        smallUnitPlusButton = (Button) hasViews.internalFindViewById(R.id.xdwSub);
        smallUnitButton = (Button) hasViews.internalFindViewById(R.id.xdwAdd);
        bottomLeftLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_xslx_layout);
        saleTypeText = (TextView) hasViews.internalFindViewById(R.id.comType);
        amountEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzje);
        bottomRightLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_jglb_layout);
        priceSchemeText = (TextView) hasViews.internalFindViewById(R.id.tv_jgjb_name);
        dateEdit = (EditText) hasViews.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) hasViews.internalFindViewById(R.id.tv_bz);
        upperQuantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_count);
        expandArrow = (ImageView) hasViews.internalFindViewById(R.id.iv_jiantou);
        expandedPanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_content);
        collapsedPanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_sale_count_layout);
        lowerQuantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_sum_count);
        amountText = (TextView) hasViews.internalFindViewById(R.id.tv_product_sale_je_count);
        returnReasonEdit = (EditText) hasViews.internalFindViewById(R.id.et_thhck);
        View comTypeImage = hasViews.internalFindViewById(R.id.comTypeImg);
        View deleteView = hasViews.internalFindViewById(R.id.tv_delete);

        // Three views open the sale type dialog: the bottom-left area, its text and its icon.
        if (bottomLeftLayout != null)
            bottomLeftLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypeDialog();
                }
            });

        if (saleTypeText != null)
            saleTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypeDialog();
                }
            });

        if (comTypeImage != null)
            comTypeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypeDialog();
                }
            });

        // Both the bottom-right area and its text open the price scheme dialog.
        if (bottomRightLayout != null)
            bottomRightLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPriceSchemeDialog();
                }
            });

        if (priceSchemeText != null)
            priceSchemeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPriceSchemeDialog();
                }
            });

        // Both the arrow and the collapsed summary panel toggle between the expanded and collapsed
        // panels.
        if (expandArrow != null)
            expandArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePanel();
                }
            });

        if (collapsedPanel != null)
            collapsedPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    togglePanel();
                }
            });


        if (deleteView != null)
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BigDecimal smallUnitQuantityValue,  middleUnitQuantityValue, bigUnitQuantityValue;
                    // Empty or unparsable quantity text counts as zero, so a blank line reads as
                    // no sale content.
                    bigUnitQuantityValue = ConvertUtils.toBigDecimalOrZero(bigUnitQuantityEdit.getText());
                    middleUnitQuantityValue = ConvertUtils.toBigDecimalOrZero(middleUnitQuantityEdit.getText());
                    smallUnitQuantityValue = ConvertUtils.toBigDecimalOrZero(smallUnitQuantityEdit.getText());

                    boolean zeroQuantity = bigUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0
                            && middleUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0
                            && smallUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0;

                    // With all three units at zero, only a toast is shown and no confirmation
                    // dialog opens.
                    if (zeroQuantity) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    }
                    else
                    {
                        String message = "";
                        if (!zeroQuantity)
                        {
                            // Each nonzero quantity is written followed by its unit name, in big,
                            // middle, small order. For example, big 2, middle 0 and small 5 give
                            // "2" plus the big unit name, then "5" plus the small unit name, with
                            // nothing for the middle unit.
                            if (bigUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0)
                                message = bigUnitQuantityValue.toPlainString() + settings.bigUnitName;
                            if (middleUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0)
                                message = ValueHelper.newBuilder(message).append(middleUnitQuantityValue.toPlainString()).append(settings.midUnitName).toString();
                            if (smallUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0)
                                message = ValueHelper.newBuilder(message).append(smallUnitQuantityValue.toPlainString()).append(settings.smallUnit).toString();
                            StringBuilder textBuilder = new StringBuilder();
                            // The quantity text is combined with the current sale type text
                            // through ValueHelper.joinWithViewText, using the separator strings
                            // given here.
                            message = ValueHelper.joinWithViewText(saleTypeText, textBuilder, "，", message, "\n");
                        }

                        message = ValueHelper.concatStrings("您确定要删除吗？\n", message);

                        ConfirmDialog builder = new ConfirmDialog(activity);
                        builder.setTitle(R.string.tag);
                        builder.message = message;
                        builder.setPositiveButton(R.string.delete);
                        builder.setNegativeButton(R.string.cancel);
                        // The dialog's answer is passed to a PanelToggleListener bound to this
                        // fragment.
                        builder.listener = new PanelToggleListener(SaleDetailFragment.this);
                        builder.show();
                    }
                }
            });

        // Each unit has two buttons. Both route to the same handler for that unit and pass the
        // clicked view along.
        if (bigUnitPlusButton != null) bigUnitPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBigUnitClick(v);
            }
        });
        if (bigUnitButton != null) bigUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBigUnitClick(v);
            }
        });
        if (middleUnitPlusButton != null) middleUnitPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMiddleUnitClick(v);
            }
        });
        if (middleUnitButton != null) middleUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMiddleUnitClick(v);
            }
        });
        if (smallUnitPlusButton != null) smallUnitPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSmallUnitClick(v);
            }
        });
        if (smallUnitButton != null) smallUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSmallUnitClick(v);
            }
        });

        if (dateEdit != null)
            dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    final Calendar calendar = Calendar.getInstance();
                    // The calendar is cleared first so no leftover time fields remain before the
                    // date is set.
                    calendar.clear();

                    // An empty field, or the placeholder date string the watcher below stores for
                    // an empty field, opens the picker on today. Any other text is parsed as the
                    // starting date.
                    if (ValueHelper.editEquals(dateEdit, "") || ValueHelper.editEquals(dateEdit, "2000-01-01"))
                    {
                        calendar.setTime(DateUtils.getToday());
                    }
                    else {
                        Date datTemp = ValueHelper.parseEditDate(dateEdit);
                        calendar.setTime(datTemp);
                    }

                    DatePickerDialog dialog =  new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                        (picker, year, month, day) -> SaleDetailFragment.this.onDateSet(calendar, picker, year, month, day),
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));

                    // Only when getDefaultDayIndex returns 1 is the day column locked and clamped.
                    // Otherwise the dialog is a plain date picker.
                    boolean fixProduceDate = UserSession.getDefaultDayIndex() == 1;
                    if (fixProduceDate)
                    {
                        // The day column is locked; the listener keeps the day at the configured value.
                        final NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
                        dayPicker.setEnabled(false);
                        int maxDay = UserSession.getSaleDayOffset();

                        // init applies the same starting date again and installs DayClampListener
                        // as the date-changed listener. Clamping therefore happens on the first
                        // scroll of month or year, not when the dialog opens.
                        dialog
                            .getDatePicker()
                            .init(calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH),
                                new DayClampListener(SaleDetailFragment.this, maxDay, dayPicker, dialog)
                            );
                    }
                    dialog.show();
                }
            });

        if (returnReasonEdit != null)
            returnReasonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // The host fills the default value asynchronously and hands the result to
                    // setCustomerId through the callback.
                    getOrderHost().fillDefaultDdzbid(reason -> setCustomerId(reason));
                }
            });

        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A normal tap opens a text edit dialog for the remark.
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    EditText edit = (EditText) v;
                    SaleRowEditor host = getOrderHost();
                    boolean handled = true;
                    // A tap released on the right-hand drawable is handled by the host.
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > edit.getWidth() - edit.getPaddingRight()
                            - edit.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        host.detailRow.requestCameraPermission();
                        SaleDetailView.ScanReadListener listener = host.scanListener;
                        if (listener != null) listener.onScanRead(edit);
                    } else {
                        // Returning false for every other touch lets the normal click listener
                        // run. A handled release on the drawable is consumed, so no click follows
                        // it.
                        handled = false;
                    }
                    return handled;
                }
            });
        }

        // This is the same et_scrq view as dateEdit. It is looked up again only to attach the
        // watcher.
        TextView dateTextView = (TextView) hasViews.internalFindViewById(R.id.et_scrq);
        if (dateTextView != null) dateTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Edits reach the record only after a current record exists, which the template
                // path below sets when the template has any quantity.
                if (currentRecord != null)
                {
                    // An empty field stores the placeholder date string directly into the values
                    // array. Any other text goes through setValue.
                    if (ValueHelper.editEquals(dateEdit, ""))
                        currentRecord.values[currentRecord.table.getFieldIndex("ProduceDate")] = "2000-01-01";
                    else
                        currentRecord.setValue(currentRecord.table.getFieldIndex("ProduceDate"), dateEdit.getText());
                }

            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        TextView remarkTextView = (TextView) hasViews.internalFindViewById(R.id.tv_bz);
        if (remarkTextView != null) remarkTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The remark is copied into both the current and the pending record, whichever of
                // them exist.
                if (currentRecord != null)   currentRecord.values[currentRecord.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
                if (pendingRecord != null) pendingRecord.values[pendingRecord.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // All seven numeric fields report delayed text changes to this fragment. These calls
        // assume every field was found.
        bigUnitQuantityEdit.setOnTextChangedDelayListener(this);
        middleUnitQuantityEdit.setOnTextChangedDelayListener(this);
        smallUnitQuantityEdit.setOnTextChangedDelayListener(this);
        bigUnitPriceEdit.setOnTextChangedDelayListener(this);
        middleUnitPriceEdit.setOnTextChangedDelayListener(this);
        smallUnitPriceEdit.setOnTextChangedDelayListener(this);
        amountEdit.setOnTextChangedDelayListener(this);

        // The same highlight color is used for all seven numeric edits.
        final int editColor = getResources().getColor(R.color.blue_main);
        bigUnitQuantityEdit.setCustomHighlightColor(editColor);
        middleUnitQuantityEdit.setCustomHighlightColor(editColor);
        smallUnitQuantityEdit.setCustomHighlightColor(editColor);
        bigUnitPriceEdit.setCustomHighlightColor(editColor);
        middleUnitPriceEdit.setCustomHighlightColor(editColor);
        smallUnitPriceEdit.setCustomHighlightColor(editColor);
        amountEdit.setCustomHighlightColor(editColor);

        final Row template = recordTemplate;
        // Focus is cleared before the fields are filled, so focus is only set later when a
        // quantity is loaded.
        clearAllFocus();

        loadPriceType(template.getInt(template.table.getFieldIndex("saleType")));

        // A conversion rate of 1 means a single unit, so the big-unit row is hidden. Otherwise
        // that row shows the big unit name and a per-unit price label.
        if (settings.conversionRate.intValue() == 1) {
            rootLayout.setVisibility(View.GONE);
        } else
        {
            bigUnitLabel.setText(settings.bigUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), settings.bigUnitName, middleUnitLabel);
        }

        // The middle-unit row is shown only when a middle unit ratio is set.
        if (settings.midUnitRatio != 0) {
            middleLayout.setVisibility(View.VISIBLE);
            smallUnitLabel.setText(settings.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), settings.midUnitName, amountLabel);
        }

        priceLabel.setText(settings.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), settings.smallUnit, quantityLabel);

        // All quantity and price fields are emptied before the template's values are written.
        bigUnitQuantityEdit.setText("");

        bigUnitPriceEdit.setText("");
        middleUnitQuantityEdit.setText("");
        middleUnitPriceEdit.setText("");
        smallUnitQuantityEdit.setText("");
        smallUnitPriceEdit.setText("");

        // In the single-unit case both quantity summaries get blank big and middle unit names, so
        // only the small unit is named.
        if (settings.conversionRate.intValue() == 1) {
            upperQuantityView.setUnitNames("", "", settings.smallUnit);
            lowerQuantityView.setUnitNames("", "", settings.smallUnit);
        } else {
            upperQuantityView.setUnitNames(settings.bigUnitName, settings.midUnitName, settings.smallUnit);
            lowerQuantityView.setUnitNames(settings.bigUnitName, settings.midUnitName, settings.smallUnit);
        }

        saleTypeText.setText(priceType.name);

        salePrice = buildSalePrice();
        priceSchemeText.setText(salePrice.getPriceTypeName());

        // The unit price is the scheme value times the price type's factor. For example, 10 × 0.9
        // gives 9.0.
        BigDecimal priceValue = salePrice.priceValue.multiply(priceType.price);
        setUnitPrice(priceValue, 0);

        // 清空总金额
        amountEdit.setText("");
        // Price and amount fields are editable only when settings.isAvailable() returns true, and
        // read-only otherwise.
        if (settings.isAvailable()) {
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

        Date ProduceDateTime = template.getDate(template.table.getFieldIndex("ProduceDate"));
        // The default date means no produce date, which shows as an empty field. The text set here
        // is replaced further down by the dyyscrq value.
        if (ProduceDateTime.compareTo(DateUtils.defaultDate()) != 0) {
            dateEdit.setText(DateUtils.formatDate(ProduceDateTime));
        } else {
            dateEdit.setText("");
        }

        remarkEdit.setText("");

        // Tracked quantities and the last amount start at zero, and the summary is redrawn before
        // template values are applied.
        bigQuantity = BigDecimal.ZERO;
        middleQuantity = BigDecimal.ZERO;
        smallQuantity = BigDecimal.ZERO;
        lastAmount = BigDecimal.ZERO;

        refreshSummary();
        // salePriceTemp is the same object as salePrice, so writing jgjb and price into it changes
        // salePrice itself.
        PriceInfo salePriceTemp = salePrice;

        salePriceTemp.priceType = template.getInt(template.table.getFieldIndex("jgjb"));
        salePriceTemp.priceValue = template.getDecimal(template.table.getFieldIndex("price"), -1);
        applyPriceScheme(salePriceTemp);
        showSalePriceText(salePriceTemp);

        // The template stores big, middle and small quantities in the dsl, zsl and xsl fields.
        BigDecimal bigUnitQuantityValue = template.getDecimal(template.table.getFieldIndex("dsl"), -1);
        BigDecimal middleUnitQuantityValue = template.getDecimal(template.table.getFieldIndex("zsl"), -1);
        BigDecimal smallUnitQuantityValue = template.getDecimal(template.table.getFieldIndex("xsl"), -1);

        // Any nonzero quantity loads the template quantities into the fields and makes the
        // template the current record; focus goes to the first nonzero unit in big, middle, small
        // order.
        boolean zeroQuantity = bigUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0
                && middleUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0
                && smallUnitQuantityValue.compareTo(BigDecimal.ZERO) == 0;

        if (!zeroQuantity) {
            bigUnitQuantityEdit.setText(ConvertUtils.formatDecimal(bigUnitQuantityValue));
            middleUnitQuantityEdit.setText(ConvertUtils.formatDecimal(middleUnitQuantityValue));
            smallUnitQuantityEdit.setText(ConvertUtils.formatDecimal(smallUnitQuantityValue));

            if (bigUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0) {
                bigUnitQuantityEdit.requestFocus();
                bigUnitQuantityEdit.selectAll();
            } else if (middleUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0) {
                middleUnitQuantityEdit.requestFocus();
                middleUnitQuantityEdit.selectAll();
            } else if (smallUnitQuantityValue.compareTo(BigDecimal.ZERO) != 0) {
                smallUnitQuantityEdit.requestFocus();
                smallUnitQuantityEdit.selectAll();
            }

            BigDecimal smallQuantityTemp = template.getDecimal(template.table.getFieldIndex("amount"), -1);
            // The template's stored amount is shown as-is rather than computed again from quantity
            // and price.
            amountEdit.setText(ConvertUtils.formatDecimal(smallQuantityTemp));

            currentRecord = template;
            // RowIndex is raised by one on the template, for example from 3 to 4, now that it is
            // the current record.
            Integer index = ValueHelper.addBoxed((Integer) template.getExtra("RowIndex"), 1);
            template.extras.put("RowIndex", index);
        }

        // The placeholder date string in dyyscrq shows as an empty field. Any other value is shown
        // as stored.
        String date = ValueHelper.fieldEquals(template.table, "dyyscrq", template, "2000-01-01")
                ? "" : template.getString(template.table.getFieldIndex("dyyscrq"));
        dateEdit.setText(date);

        remarkEdit.setText(template.getString(template.table.getFieldIndex("bz")));

        // The summary is refreshed again now that quantities, date and remark hold the template's
        // values.
        refreshSummary();

        UUID warehouseId = template.getUuid(template.table.getFieldIndex("ckckid"));
        final UUID emptyGuid = GuidHelper.emptyGuid();

        // An empty GUID in ckckid means no warehouse was chosen, so the host's default from
        // getTHHCKDA is used. Otherwise the warehouse is loaded by its id.
        Warehouse selectedWarehouse = warehouseId.equals(emptyGuid) ?
            getOrderHost().getTHHCKDA() : Warehouse.loadById(warehouseId);

        showReturnReason(selectedWarehouse);

        amountEdit.setDigits(2);

        // The activity receives all seven numeric edits so it can attach its focus handling to
        // them.
        activity.attachFocusListeners(new EditText[] {
            bigUnitQuantityEdit,
            middleUnitQuantityEdit,
            smallUnitQuantityEdit,
            bigUnitPriceEdit,
            middleUnitPriceEdit,
            smallUnitPriceEdit,
            amountEdit
        });

        // Both arrow animations rotate about the arrow's centre in 100 ms, one from 0 to 180
        // degrees and the other back. setFillAfter keeps the final angle after each animation
        // ends.
        hideAnimation = new RotateAnimation(0, 180,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		hideAnimation.setDuration(100);
		hideAnimation.setFillAfter(true);

		showAnimation = new RotateAnimation(180, 0,Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		showAnimation.setDuration(100);
		showAnimation.setFillAfter(true);
    }

    /**
     * Each fragment has its own notifier, created as the instance is built and therefore ready
     * before onCreate swaps it in.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
}
