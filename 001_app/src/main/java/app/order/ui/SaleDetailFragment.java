/*
 * Shows one product's sale line and lets the user enter quantities in up to three units, with
 * price, total, date and remark loaded from a template row. onCreate makes lifecycleHelper the
 * current notifier so this fragment registers with it, onCreateView keeps the root that
 * internalFindViewById searches, and onViewCreated fires notifyViewChanged, which calls
 * onViewChanged. That method looks up the widgets, attaches the listeners and then fills the form
 * from rowTemplate, reading inherited state such as product, unitInfo and saleTypeInfo. Text
 * watchers copy date and remark edits back into currentRow, and onDestroyView nulls rootView and
 * the widget fields it lists.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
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

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so the AndroidAnnotations notifier can look up views through
 * internalFindViewById, and OnViewChangedListener so it receives onViewChanged once the layout
 * exists.
 */
public final class SaleDetailFragment
        extends SaleItemFragment3
        implements HasViews, OnViewChangedListener {
    /**
     * Holds the listener registered during onCreate; calling notifyViewChanged on it in
     * onViewCreated is what triggers onViewChanged.
     */
    public final OnViewChangedNotifier lifecycleHelper;

    /**
     * Root of the inflated layout; it is null before onCreateView and after onDestroyView, and in
     * both cases internalFindViewById returns null.
     */
    public View rootView;


    public SaleDetailFragment() {
        // Created in the constructor because onCreate installs it before super.onCreate runs.
        lifecycleHelper = new OnViewChangedNotifier();
        new HashMap();
    }

    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier helper = lifecycleHelper;
        // The swap must surround the registration: replaceNotifier makes lifecycleHelper current,
        // so registerOnViewChangedListener adds this fragment to it, and the earlier notifier is
        // put back once super.onCreate returns.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(helper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loads a fixed sale type code before super.onCreate; onViewChanged later reloads it from
        // the template's saleType field.
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The notifier finds views through this method, so every lookup is limited to rootView.
        View root = this.rootView;
        return root == null ? null : root.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view from the superclass is kept when there is one; otherwise the fragment inflates
        // its own layout without attaching it, because the framework adds the returned view to the
        // container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_hhddsb, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super so the base setup is finished; this fragment is passed as the host, so
        // onViewChanged searches the new root.
        lifecycleHelper.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fields are cleared after super.onDestroyView so the fragment instance does not keep
        // the destroyed view tree alive while it exists without a view.
        rootView = null;
        rowLayout = null;
        bigUnitLabel = null;
        smallUnitLabel = null;
        bigQuantityEdit = null;
        priceEdit = null;
        bigAddButton = null;
        bigSubButton = null;
        bigUnitLayout = null;
        bigUnitNameText = null;
        smallUnitNameText = null;
        smallQuantityEdit = null;
        smallPriceEdit = null;
        smallAddButton = null;
        smallSubButton = null;
        smallDescText = null;
        xDescText = null;
        xQuantityEdit = null;
        bigPriceEdit = null;
        xAddButton = null;
        xSubButton = null;
        summaryLayout = null;
        headerText = null;
        totalEdit = null;
        detailLayout = null;
        unitLabel = null;
        smallUnitLayout = null;
        priceLabel = null;
        stockLabel = null;
        dateEdit = null;
        remarkEdit = null;
        bigQuantityView = null;
        toggleArrow = null;
        mainPanel = null;
        altPanel = null;
        smallQuantityView = null;
        totalText = null;
        errorText = null;
        quantityHintText = null;
    }


    @Override
    public void onViewChanged(HasViews host) {
        rowLayout = (LinearLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.llddw_layout);
        bigUnitLabel = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvDDW);
        smallUnitLabel = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvDDW2);
        bigQuantityEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtDDWSL);
        priceEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtddj);
        bigAddButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.ddwSub);
        bigSubButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.ddwAdd);
        bigUnitLayout = (LinearLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.llzdw_layout);
        bigUnitNameText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvZDW);
        smallUnitNameText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvZDW2);
        smallQuantityEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtZDWSL);
        smallPriceEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtzdj);
        smallAddButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.zdwSub);
        smallSubButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.zdwAdd);
        smallDescText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvXDW);
        xDescText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tvXDW2);
        xQuantityEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtXDWSL);
        bigPriceEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtxdj);
        xAddButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.xdwSub);
        xSubButton = (Button) host.internalFindViewById(com.ixrilor.fenxiao.R.id.xdwAdd);
        summaryLayout = (LinearLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.ll_xslx_layout);
        headerText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.comType);
        totalEdit = (EditTextDelayOnChanged) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtzje);
        detailLayout = (LinearLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.ll_jglb_layout);
        unitLabel = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_jgjb_name);
        smallUnitLayout = (LinearLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.ll_scrq_kc_layout);
        priceLabel = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_scrq);
        stockLabel = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_kc);
        dateEdit = (EditText) host.internalFindViewById(com.ixrilor.fenxiao.R.id.et_scrq);
        remarkEdit = (EditText) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_bz);
        bigQuantityView = (StatisticsQuantityView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_product_sale_count);
        toggleArrow = (ImageView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.iv_jiantou);
        mainPanel = (ConstraintLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.cl_content);
        altPanel = (ConstraintLayout) host.internalFindViewById(com.ixrilor.fenxiao.R.id.cl_sale_count_layout);
        smallQuantityView = (StatisticsQuantityView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_product_sale_sum_count);
        totalText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_product_sale_je_count);
        hintText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.zptxtdjErr);
        errorText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.txtdjErr);
        quantityHintText = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_dh_kc);
        // The delete view is needed only for its click listener, so it is kept in a local and not
        // in a field.
        View deleteViewz = host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_delete);
        // The arrow and the count panel both call togglePanel, so a tap on either one shows or
        // hides the same content.
        if (toggleArrow != null) {
            toggleArrow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    togglePanel();
                }
            });
        }
        if (altPanel != null) {
            altPanel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    togglePanel();
                }
            });
        }
        if (deleteViewz != null) {
            deleteViewz.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Each quantity field is read as a decimal through
                    // ConvertUtils.toBigDecimalOrZero before the fields are compared with zero.
                    BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
                    BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallQuantityEdit.getText());
                    BigDecimal xQuantity = ConvertUtils.toBigDecimalOrZero(xQuantityEdit.getText());
                    // compareTo is used instead of equals because BigDecimal.equals also compares
                    // scale, so 0.00 would not equal BigDecimal.ZERO.
                    boolean isNoData = (bigQuantity.compareTo(BigDecimal.ZERO)==0) && (smallQuantity.compareTo(BigDecimal.ZERO)==0) && (xQuantity.compareTo(BigDecimal.ZERO)==0);
                    // When all three quantities are zero only a toast is shown and no dialog
                    // opens.
                    if (isNoData) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    } else {
                        // The message lists each non-zero quantity followed by its unit name, in
                        // big, middle and small order; for example 2 big and 5 small give the 2
                        // and the big unit name, then the 5 and the small unit name.
                        String content = "";
                        if (bigQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            // toPlainString keeps values such as 1E+1 out of exponent form in the
                            // message.
                            content += bigQuantity.toPlainString() + product.bigUnitName;
                        }
                        if (smallQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            content = ValueHelper.newBuilder(content).append(smallQuantity.toPlainString()).append(product.midUnitName).toString();
                        }
                        if (xQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            content = ValueHelper.newBuilder(content).append(xQuantity.toPlainString()).append(product.smallUnit).toString();
                        }

                        // The prompt comes first, then the header view's text, which is set to the
                        // sale type name further down, then a comma, the quantity text and a
                        // newline.
                        content = ValueHelper.concatStrings("您确定要删除吗？\n", ValueHelper.appendViewTextAndStrings(headerText, new StringBuilder(), "，", content, "\n"));

                        // The dialog is built on the hosting activity, and its listener is a
                        // ToggleResetListener that receives this fragment.
                        ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                        builder.setTitle(com.ixrilor.fenxiao.R.string.tag);
                        builder.message = content;
                        builder.setPositiveButton(com.ixrilor.fenxiao.R.string.delete);
                        builder.setNegativeButton(com.ixrilor.fenxiao.R.string.cancel);
                        builder.listener = new ToggleResetListener(SaleDetailFragment.this);
                        builder.show();
                    }
                }
            });
        }
        // Both big-unit buttons call onBigUnitClick with the clicked view, so one handler serves
        // the pair.
        if (bigAddButton != null) {
            bigAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBigUnitClick(view);
                }
            });
        }
        if (bigSubButton != null) {
            bigSubButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onBigUnitClick(view);
                }
            });
        }
        // Both middle-unit buttons share onSmallUnitClick, which also receives the clicked view.
        if (smallAddButton != null) {

            smallAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSmallUnitClick(view);
                }
            });
        }
        if (smallSubButton != null) {
            smallSubButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onSmallUnitClick(view);
                }
            });
        }
        // Both small-unit buttons share onXUnitClick in the same way.
        if (xAddButton != null) {

            xAddButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onXUnitClick(view);
                }
            });
        }
        if (xSubButton != null) {
            xSubButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onXUnitClick(view);
                }
            });
        }
        if (dateEdit != null)
            dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is captured for the dialog callback, which passes the chosen
                    // year, month and day to onDateSelected together with calendar.
                    SaleItemFragment3 fragment = SaleDetailFragment.this;
                    Calendar calendar = Calendar.getInstance();
                    calendar.clear();
                    // an empty or placeholder date opens the picker on the current date
                    calendar.setTime(!ValueHelper.textEquals(fragment.dateEdit, "") && !ValueHelper.textEquals(fragment.dateEdit, "2000-01-01")
                            ? ValueHelper.parseDate(fragment.dateEdit)
                            : DateUtils.now());
                    // Calendar months are zero-based and DatePickerDialog takes the same
                    // numbering, so calendar.get(Calendar.MONTH) is passed on unchanged.
                    DatePickerDialog dialog = new DatePickerDialog(fragment.activity, DatePickerDialog.THEME_HOLO_LIGHT,
                            (datePicker, year, month, day) -> fragment.onDateSelected(calendar, datePicker, year, month, day),
                            calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                    if (UserSession.getDefaultDayIndex() == 1) {
                        // the day column is locked; date changes are checked by the listener
                        NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
                        dayPicker.setEnabled(false);
                        // init replaces the picker's change listener with a DayLimitListener that
                        // gets the session's day offset, the day spinner and the dialog.
                        int dayLimit = UserSession.getSaleDayOffset();
                        dialog.getDatePicker().init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                                new DayLimitListener(fragment, dayLimit, dayPicker, dialog));
                    }
                    dialog.show();
                }
            });
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // A tap passes the remark field and the activity to UiHelper.showEditDialog.
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    BaseFragment fragment = SaleDetailFragment.this;
                    EditText editText = (EditText) view;
                    int action = motionEvent.getAction();
                    // handled falls to false for every other event, so normal touch handling
                    // continues and the click listener above still fires.
                    boolean handled = true;
                    // a touch released over the right-hand drawable
                    if (action == MotionEvent.ACTION_UP && motionEvent.getX() > editText.getWidth() - editText.getPaddingRight()
                            - editText.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        // Returning true for this ACTION_UP consumes it, so a release on the icon
                        // asks the activity for camera permission and does not open the edit
                        // dialog.
                        fragment.activity.requestCameraPermission();
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
        }
        // The date field is fetched again for its watcher, and every change to its text, including
        // setText calls, copies the text into currentRow's dyyscrq field.
        TextView textView = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.et_scrq);
        if (textView != null)
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(android.text.Editable s) {

                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // While no row is bound currentRow is null and the change is not recorded.
                    if (currentRow != null) {
                        currentRow.setValue(currentRow.table.getFieldIndex("dyyscrq"), dateEdit.getText());
                    }
                }
            });
        textView = (TextView) host.internalFindViewById(com.ixrilor.fenxiao.R.id.tv_bz);
        if (textView != null)
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(android.text.Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The remark string is written directly into the row's values array at the
                    // index of the bz field.
                    if (currentRow != null)
                        currentRow.values[currentRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
                }
            });

        // This fragment is the delayed text-change listener for all three quantity edits.
        bigQuantityEdit.setOnTextChangedDelayListener(this);
        smallQuantityEdit.setOnTextChangedDelayListener(this);
        xQuantityEdit.setOnTextChangedDelayListener(this);
        // The same blue highlight is applied to all seven number fields, the three quantities, the
        // three prices and the total.
        bigQuantityEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        smallQuantityEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        xQuantityEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        priceEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        smallPriceEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        bigPriceEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        totalEdit.setCustomHighlightColor(getResources().getColor(com.ixrilor.fenxiao.R.color.blue_main));
        // template is rowTemplate; the saved line is read from it below and, when it holds
        // quantities, it becomes currentRow.
        Row template = this.rowTemplate;
        bigQuantityEdit.clearFocus();
        smallQuantityEdit.clearFocus();
        xQuantityEdit.clearFocus();
        // Reloads the sale type from the template's saleType field, replacing the one loaded in
        // onCreate.
        loadSaleType(template.getInt(template.table.getFieldIndex("saleType")));
        int unitType = product.conversionRate.intValue();
        int dateVisibility = 8;
        // A conversionRate of 1 hides the big-unit row; otherwise it gets the big unit name and a
        // per-unit price caption.
        if (unitType == 1) {
            rowLayout.setVisibility(View.GONE);
        } else {
            bigUnitLabel.setText(product.bigUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), product.bigUnitName, smallUnitLabel);
        }
        // A non-zero midUnitRatio shows the middle-unit row with its names; at zero the row keeps
        // the visibility it had when inflated.
        if (product.midUnitRatio != 0) {
            bigUnitLayout.setVisibility(View.VISIBLE);
            bigUnitNameText.setText(product.midUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), product.midUnitName, smallUnitNameText);
        }
        smallDescText.setText(product.smallUnit);
        ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), product.smallUnit, xDescText);
        // dateText stays empty unless the template holds a date other than the placeholder.
        String dateText = "";
        // Quantity and price fields are cleared before the looked-up price and the template values
        // are written into them.
        bigQuantityEdit.setText("");
        priceEdit.setText("");
        smallQuantityEdit.setText("");
        smallPriceEdit.setText("");
        xQuantityEdit.setText("");
        bigPriceEdit.setText("");
        // With a single unit the two statistic views get only the small unit name.
        if (product.conversionRate.intValue() == 1) {
            bigQuantityView.setUnitNames("", "", product.smallUnit);
            smallQuantityView.setUnitNames("", "", product.smallUnit);
        } else {
            bigQuantityView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
            smallQuantityView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
        }
        headerText.setText(saleTypeInfo.name);
        BigDecimal priceValue = BigDecimal.ZERO;
        // When UserSession.isPaused is set, the price is the remaining amount divided by the
        // remaining quantity of the linked record; with 150 and 12 this gives 12.50000000, eight
        // places rounded half up.
        if (UserSession.isPaused) {
            BigDecimal quantity = BigDecimal.ZERO;
            Row exchangeRow = SalesQueries.loadExchangeHistoryRow(rowTemplate.getUuid(rowTemplate.table.getFieldIndex("dhcbid")));
            BigDecimal total;
            if (exchangeRow != null) {
                total = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("syje"), -1);
                quantity = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("sysl"), -1);
            } else {
                // Without a record, total takes the zero in quantity, and the guard below then
                // leaves priceValue at zero, so no division by zero happens.
                total = quantity;
            }
            if (quantity.doubleValue() != 0.0) {
                priceValue = total.divide(quantity, 8, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            UUID productId = product.productId;
            UUID templateProductId = rowTemplate.getUuid(rowTemplate.table.getFieldIndex("zcpid"));
            // The template's product id is used unless it equals the empty GUID, in which case the
            // current product's id is queried.
            UUID queryProductId = !templateProductId.equals(GuidHelper.emptyGuid()) ? templateProductId : productId;
            UUID customerId = warehouse.id;
            priceValue = SalesQueries.queryCustomerPrice(customerId, rowTemplate.getUuid(rowTemplate.table.getFieldIndex("BrandId")), queryProductId, saleTypeInfo.id);
        }
        // unitInfo starts with price type 1 and the looked-up price; the label and unit price use
        // it until the template's values replace both below.
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = 1;
        priceInfo.priceValue = priceValue;
        unitInfo = priceInfo;
        unitLabel.setText(priceInfo.getPriceTypeName());
        // The unit price is the base price times the sale type's price multiplier, so 10 with a
        // multiplier of 0.8 gives 8.
        setUnitPrice(unitInfo.priceValue.multiply(saleTypeInfo.price), 0);
        totalEdit.setText("");
        // Price and total fields are disabled, so only the quantities, date and remark take input.
        bigPriceEdit.setEnabled(false);
        smallPriceEdit.setEnabled(false);
        priceEdit.setEnabled(false);
        totalEdit.setEnabled(false);
        ProductInfo currentProduct = product;
        // A sortOrder of 1 hides the produce-date and stock section; any other value fills in the
        // produce date, stock text, date, remark and order balance.
        if (currentProduct.sortOrder == 1) {
            smallUnitLayout.setVisibility(View.GONE);
        } else {
            Date produceDate = rowTemplate.getDate(rowTemplate.table.getFieldIndex("producedate"));
            priceLabel.setText(DateUtils.formatDate(produceDate));
            // dateVisibility starts at 8, which is View.GONE, and becomes 0, which is
            // View.VISIBLE, when either session flag is set.
            if (UserSession.hasCompanyInfo || UserSession.isUploading) {
                dateVisibility = 0;
            }
            priceLabel.setVisibility(dateVisibility);
            // Outside customer mode the stock is masked with asterisks followed by unit names; in
            // customer mode the count for this product, the store's warehouse and the produce date
            // is formatted across three units, or a no-stock text is shown when it is zero.
            if (!UserSession.isCustomerMode) {
                String stockText = ValueHelper.newBuilder("**").append(currentProduct.bigUnitName).toString();
                if (currentProduct.conversionRate.intValue() != 1) {
                    stockText = ValueHelper.newBuilderPair(stockText, "**").append(currentProduct.smallUnit).toString();
                }
                stockLabel.setText(stockText);
            } else {
                int stockCount = SalesRepository.getStockCount(currentProduct.getDisplayId(), storeInfo.warehouseId, produceDate);
                if (stockCount != 0) {
                    ValueHelper.setViewConcat("   库存：",
                            SalesQueries.formatQuantityThreeUnits(stockCount, currentProduct.conversionRate.intValue(), currentProduct.midUnitRatio,
                                    currentProduct.bigUnitName, currentProduct.midUnitName, currentProduct.smallUnit),
                            stockLabel);
                } else {
                    stockLabel.setText("无库存");
                }
            }
            Date expiryDate = rowTemplate.getDate(rowTemplate.table.getFieldIndex("dyyscrq"));
            // A date equal to DateUtils.defaultDate() counts as unset and is shown as empty.
            if (expiryDate.compareTo(DateUtils.defaultDate()) != 0) {
                dateEdit.setText(DateUtils.formatDate(expiryDate));
            } else {
                dateEdit.setText("");
            }
            remarkEdit.setText("");
            // The inherited quantity fields are reset to zero before the order-balance hint and
            // refreshTotals run.
            BigDecimal zero = BigDecimal.ZERO;
            bigQuantity = zero;
            smallQuantity = zero;
            xQuantity = zero;
            quantityHintText.setText(ValueHelper.newBuilder("订货剩余：").append(product.formatQuantity(availableQuantity())).toString());
            refreshTotals();
        }
        // The template's stored price type and price replace the looked-up ones, and the unit
        // price, amount and label are recalculated from them.
        unitInfo.priceType = template.getInt(template.table.getFieldIndex("jgjb"));
        unitInfo.priceValue = template.getDecimal(template.table.getFieldIndex("price"), -1);
        PriceInfo currentInfo = unitInfo;
        bigQuantityEdit.clearFocus();
        smallQuantityEdit.clearFocus();
        xQuantityEdit.clearFocus();
        setUnitPrice(currentInfo.priceValue.multiply(saleTypeInfo.price), 0);
        refreshAmount();
        unitLabel.setText(unitInfo.getPriceTypeName());
        // These locals shadow the inherited quantity fields of the same names, which this block
        // leaves unchanged.
        BigDecimal bigQuantity = template.getDecimal(template.table.getFieldIndex("dsl"), -1);
        BigDecimal smallQuantity = template.getDecimal(template.table.getFieldIndex("zsl"), -1);
        BigDecimal xQuantity = template.getDecimal(template.table.getFieldIndex("xsl"), -1);
        // Runs when at least one of the three stored quantities is non-zero; all three fields are
        // filled, and focus goes to the first non-zero one in big, middle, small order.
        if (bigQuantity.compareTo(BigDecimal.ZERO) != 0 || smallQuantity.compareTo(BigDecimal.ZERO) != 0
                || xQuantity.compareTo(BigDecimal.ZERO) != 0) {
            bigQuantityEdit.setText(ConvertUtils.formatDecimal(bigQuantity));
            smallQuantityEdit.setText(ConvertUtils.formatDecimal(smallQuantity));
            xQuantityEdit.setText(ConvertUtils.formatDecimal(xQuantity));
            if (bigQuantity.compareTo(BigDecimal.ZERO) != 0) {
                bigQuantityEdit.requestFocus();
                bigQuantityEdit.selectAll();
            } else if (smallQuantity.compareTo(BigDecimal.ZERO) != 0) {
                smallQuantityEdit.requestFocus();
                smallQuantityEdit.selectAll();
            } else if (xQuantity.compareTo(BigDecimal.ZERO) != 0) {
                xQuantityEdit.requestFocus();
                xQuantityEdit.selectAll();
            }
            // The stored amount is taken from the template and written to totalEdit as it is.
            BigDecimal totalAmount = template.getDecimal(template.table.getFieldIndex("amount"), -1);
            totalEdit.setText(ConvertUtils.formatDecimal(totalAmount));
            // Only a template that holds quantities becomes currentRow, so only then do the date
            // and remark watchers write into it.
            currentRow = template;
            Integer rowIndex = ValueHelper.plus((Integer) template.getValue("RowIndex"), 1);
            template.extras.put("RowIndex", rowIndex);
            // The row's extras also carry the sale type and the store's warehouse id as a string.
            currentRow.extras.put("type", saleType);
            currentRow.extras.put("ckid", storeInfo.warehouseId.toString());
        }
        // The raw date string is used unless the column equals the placeholder; setting dateEdit
        // fires its watcher, which copies the text into currentRow when one is bound.
        if (!ValueHelper.columnEquals(template.table, "dyyscrq", template, "2000-01-01")) {
            dateText = template.getString(template.table.getFieldIndex("dyyscrq"));
        }
        dateEdit.setText(dateText);
        // Setting the remark likewise fires its watcher, so a bound row gets the template's own bz
        // text back.
        remarkEdit.setText(template.getString(template.table.getFieldIndex("bz")));
        refreshTotals();
        totalEdit.setDigits(2);
        EditText[] quantityEdits = {bigQuantityEdit, smallQuantityEdit, xQuantityEdit};
        // The three quantity edits are handed to the activity so it can attach its focus
        // listeners.
        activity.attachFocusListeners(quantityEdits);
        // Both arrow animations rotate about the arrow's centre over 100 ms, showAnimation from 0
        // to 180 degrees and hideAnimation back again; setFillAfter keeps the final angle so the
        // arrow stays turned after the animation ends.
        showAnimation = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        showAnimation.setDuration(100L);
        showAnimation.setFillAfter(true);
        hideAnimation = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        hideAnimation.setDuration(100L);
        hideAnimation.setFillAfter(true);
    }
}
