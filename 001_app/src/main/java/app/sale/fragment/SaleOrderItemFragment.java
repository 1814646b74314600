/*
 * Drives the screen for editing one sale line. It binds the widgets, wires their click, touch and
 * text listeners, and fills quantities, prices, unit labels, stock, dates and the warehouse from
 * templateRow and stockItem. onCreate makes binder the current notifier while the superclass is
 * created, then puts the previous notifier back. onCreateView stores the root in rootView, which
 * internalFindViewById searches. onViewCreated then fires binder, which runs onViewChanged to bind
 * and fill the form. Later edits to the produce date and remark are written back into the held
 * rows, and onDestroyView drops every held view.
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
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.config.UserSession;
import app.ui.list.SaleRowEditor4;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * 销售明细编辑界面
 */
public final class SaleOrderItemFragment extends SaleItemEditor implements HasViews, OnViewChangedListener {
    /**
     * Root of this fragment's layout. internalFindViewById returns null while this is null, that
     * is before onCreateView and after onDestroyView.
     */
    public View rootView;
    /**
     * Notifier owned by this fragment. onCreate registers the fragment on it, and onViewCreated
     * fires it so that onViewChanged runs.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // replaceNotifier returns the notifier that was current, which is kept here so it can be
        // restored after super.onCreate.
        var prevBus = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.replaceNotifier(binder);
        // Registration goes to binder because binder was made current just above, so
        // binder.notifyViewChanged later calls onViewChanged on this fragment.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Price info is loaded before the superclass is created; onViewChanged loads it again
        // using the row's saleType.
        this.loadPriceInfo(1201);
        super.onCreate(savedInstanceState);
        // Restores the earlier notifier, so that listeners registered from here on are not added
        // to this fragment's binder.
        OnViewChangedNotifier.replaceNotifier(prevBus);
    }

    public SaleOrderItemFragment(){
        new HashMap<>();
    }

    /**
     * Lookup used by onViewChanged. It searches only inside rootView, so every id resolves to null
     * before onCreateView and after onDestroyView.
     */
    @Override
    public <T extends View> T internalFindViewById(int resourceId) {
        return rootView == null ? null : rootView.findViewById(resourceId);
    }

    /**
     * Uses the view built by the superclass and inflates fragment_psswapdd only when that view is
     * null. The result is kept in rootView for later lookups.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_psswapdd, container, false);
        }
        return rootView;
    }

    /**
     * Drops the root and each bound widget so no views are held once the view is gone;
     * onViewChanged binds them again for a new view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        bigUnitLayout = null;
        bigUnitText = null;
        bigPriceLabel = null;
        bigQuantityField = null;
        bigPriceField = null;
        ddwSubButton = null;
        ddwAddButton = null;
        smallUnitLayout = null;
        smallUnitText = null;
        smallPriceLabel = null;
        smallQuantityField = null;
        smallPriceField = null;
        smallSubButton = null;
        zdwAddButton = null;
        xUnitLabel = null;
        xUnitText = null;
        xQuantityField = null;
        xPriceField = null;
        xSubButton = null;
        xAddButton = null;
        detailLayout = null;
        productNameText = null;
        amountField = null;
        dateLayout = null;
        priceSchemeText = null;
        produceDateField = null;
        remarkField = null;
        bigUnitSummary = null;
        expandArrow = null;
        detailPanel = null;
        stockLayout = null;
        smallUnitLabel = null;
        stockText = null;
        bigUnitLabel = null;
        collapsedPanel = null;
        smallUnitSummary = null;
        totalAmountText = null;
        errorText = null;
        exchangeField = null;
    }

    /**
     * Fires binder only after the view exists and rootView is set, so that onViewChanged can find
     * the widgets.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binder.notifyViewChanged(this);
    }

    /**
     * Binds each widget by id, wires the listeners, and then fills the form from templateRow. The
     * listener setup checks each view for null, but the fill part that follows uses the quantity,
     * price, label and panel fields directly, so the layout has to contain them.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        bigUnitLayout = finder.internalFindViewById(R.id.llddw_layout);
        bigUnitText = finder.internalFindViewById(R.id.tvDDW);
        bigPriceLabel = finder.internalFindViewById(R.id.tvDDW2);
        bigQuantityField = finder.internalFindViewById(R.id.txtDDWSL);
        bigPriceField = finder.internalFindViewById(R.id.txtddj);
        ddwSubButton = finder.internalFindViewById(R.id.ddwSub);
        ddwAddButton = finder.internalFindViewById(R.id.ddwAdd);
        smallUnitLayout = finder.internalFindViewById(R.id.llzdw_layout);
        smallUnitText = finder.internalFindViewById(R.id.tvZDW);
        smallPriceLabel = finder.internalFindViewById(R.id.tvZDW2);
        smallQuantityField = finder.internalFindViewById(R.id.txtZDWSL);
        smallPriceField = finder.internalFindViewById(R.id.txtzdj);
        smallSubButton = finder.internalFindViewById(R.id.zdwSub);
        zdwAddButton = finder.internalFindViewById(R.id.zdwAdd);
        xUnitLabel = finder.internalFindViewById(R.id.tvXDW);
        xUnitText = finder.internalFindViewById(R.id.tvXDW2);
        xQuantityField = finder.internalFindViewById(R.id.txtXDWSL);
        xPriceField = finder.internalFindViewById(R.id.txtxdj);
        xSubButton = finder.internalFindViewById(R.id.xdwSub);
        xAddButton = finder.internalFindViewById(R.id.xdwAdd);
        detailLayout = finder.internalFindViewById(R.id.ll_xslx_layout);
        productNameText = finder.internalFindViewById(R.id.comType);
        amountField = finder.internalFindViewById(R.id.txtzje);
        dateLayout = finder.internalFindViewById(R.id.ll_jglb_layout);
        priceSchemeText = finder.internalFindViewById(R.id.tv_jgjb_name);
        produceDateField = finder.internalFindViewById(R.id.et_scrq);
        remarkField = finder.internalFindViewById(R.id.tv_bz);
        bigUnitSummary = finder.internalFindViewById(R.id.tv_product_sale_count);
        expandArrow = finder.internalFindViewById(R.id.iv_jiantou);
        detailPanel = finder.internalFindViewById(R.id.cl_content);
        stockLayout = finder.internalFindViewById(R.id.ll_scrq_kc_layout);
        smallUnitLabel = finder.internalFindViewById(R.id.tv_scrq);
        stockText = finder.internalFindViewById(R.id.tv_kc);
        bigUnitLabel = finder.internalFindViewById(R.id.tv_kc_dj);
        collapsedPanel = finder.internalFindViewById(R.id.cl_sale_count_layout);
        smallUnitSummary = finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalAmountText = finder.internalFindViewById(R.id.tv_product_sale_je_count);
        errorText = finder.internalFindViewById(R.id.txtdjErr);
        exchangeField = finder.internalFindViewById(R.id.et_thhck);
        var productImage = finder.internalFindViewById(R.id.comTypeImg);
        var deleteView = finder.internalFindViewById(R.id.tv_delete);
        // The sale line area, the product name and the product image all open the sale type
        // picker; each is wired only if it exists in the layout.
        if (detailLayout != null) {
            detailLayout.setOnClickListener(v -> showSaleTypePicker());
        }
        if (productNameText != null) {
            productNameText.setOnClickListener(v -> showSaleTypePicker());
        }
        if (productImage != null) {
            productImage.setOnClickListener(v -> showSaleTypePicker());
        }
        // Both the price scheme row and its name text open the price scheme dialog.
        if (dateLayout != null) {
            dateLayout.setOnClickListener(v -> showPriceSchemeDialog());
        }
        if (priceSchemeText != null) {
            priceSchemeText.setOnClickListener(v -> showPriceSchemeDialog());
        }
        // The arrow and the collapsed summary both toggle the detail panel.
        if (expandArrow != null) {
            expandArrow.setOnClickListener(v -> toggleDetailPanel());
        }
        if (collapsedPanel != null) {
            collapsedPanel.setOnClickListener(v -> toggleDetailPanel());
        }
        if (deleteView != null) {
            deleteView.setOnClickListener(v -> {
                // Each quantity text is read through toBigDecimalOrZero before the zero test.
                BigDecimal bigQuantity = ConvertUtils.toBigDecimalOrZero(bigQuantityField.getText());
                BigDecimal smallQuantity = ConvertUtils.toBigDecimalOrZero(smallQuantityField.getText());
                BigDecimal unitQuantity = ConvertUtils.toBigDecimalOrZero(xQuantityField.getText());
                // compareTo is used instead of equals so that zeros of different scale, such as 0
                // and 0.00, all count as zero.
                boolean isZero = bigQuantity.compareTo(BigDecimal.ZERO) == 0
                    && smallQuantity.compareTo(BigDecimal.ZERO) == 0
                    && unitQuantity.compareTo(BigDecimal.ZERO) == 0;
                if (isZero) {
                    UiHelper.showToast("还没有销售内容无需删除！");
                } else {
                    // Builds a text from the non-zero quantities, each followed by its unit name;
                    // for example 2 big and 3 small gives "2" + bigUnitName + "3" + smallUnit.
                    // This text is then passed with productNameText, a full-width comma and a
                    // newline to appendViewTextAndStrings.
                    var detail = "";
                    if (!isZero) {
                        if (bigQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            detail = bigQuantity.toPlainString() + stockItem.bigUnitName;
                        }
                        if (smallQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            detail = ValueHelper.newBuilder(detail).append(smallQuantity.toPlainString()).append(stockItem.midUnitName).toString();
                        }
                        if (unitQuantity.compareTo(BigDecimal.ZERO) != 0) {
                            detail = ValueHelper.newBuilder(detail).append(unitQuantity.toPlainString()).append(stockItem.smallUnit).toString();
                        }
                        detail = ValueHelper.appendViewTextAndStrings(productNameText, new StringBuilder(), "，", detail, "\n");
                    }
                    // The dialog message puts the question first and the detail line after it;
                    // SaleConfirmListener receives the choice made in the dialog.
                    var detailMessage = ValueHelper.concatStrings("您确定要删除吗？\n", detail);
                    var dlgBuilder = new ConfirmDialogBuilder(activity);
                    dlgBuilder.setTitle(R.string.tag);
                    dlgBuilder.message = detailMessage;
                    dlgBuilder.setPositiveButton(R.string.delete);
                    dlgBuilder.setNegativeButton(R.string.cancel);
                    dlgBuilder.listener = new SaleConfirmListener(this);
                    dlgBuilder.show();
                }
            });
        }
        // The minus and plus buttons of each unit share one step handler: onBigUnitStep,
        // onZUnitStep or onXUnitStep.
        if (ddwSubButton != null) {
            ddwSubButton.setOnClickListener(this::onBigUnitStep);
        }
        if (ddwAddButton != null) {
            ddwAddButton.setOnClickListener(this::onBigUnitStep);
        }
        if (smallSubButton != null) {
            smallSubButton.setOnClickListener(this::onZUnitStep);
        }
        if (zdwAddButton != null) {
            zdwAddButton.setOnClickListener(this::onZUnitStep);
        }
        if (xSubButton != null) {
            xSubButton.setOnClickListener(this::onXUnitStep);
        }
        if (xAddButton != null) {
            xAddButton.setOnClickListener(this::onXUnitStep);
        }
        if (produceDateField != null) {
          produceDateField.setOnClickListener(v -> {
              Calendar calendar = Calendar.getInstance();
              // The calendar is cleared first so that leftover fields from getInstance do not mix
              // with the date set next. The same calendar is later handed to onDateSet.
              calendar.clear();
              // "2000-01-01" stands for an empty date
              calendar.setTime(!ValueHelper.editEquals(produceDateField, "") && !ValueHelper.editEquals(produceDateField, "2000-01-01")
                  ? ValueHelper.parseEditDate(produceDateField) : DateUtils.now());
              DatePickerDialog dialog = new DatePickerDialog(activity, DatePickerDialog.THEME_HOLO_LIGHT,
                  (datePicker, year, month, day) -> onDateSet(calendar, datePicker, year, month, day),
                  calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
              if (UserSession.getDefaultDayIndex() == 1) {
                  // the day column is locked and driven by the listener
                  NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
                  // Looks up the platform "day" id inside the date picker by name; the cast treats
                  // that view as a NumberPicker.
                  dayPicker.setEnabled(false);
                  // The offset from getSaleDayOffset is passed with the day picker and the dialog
                  // to DayOfMonthClamp, which becomes the picker's change listener.
                  int fixedDay = UserSession.getSaleDayOffset();
                  dialog.getDatePicker()
                      .init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                          new DayOfMonthClamp(this, fixedDay, dayPicker, dialog));
              }
              dialog.show();
          });
        }
    if (exchangeField != null) {
      exchangeField.setOnClickListener(v -> {
          // The host editor is reached through the weak orderHostRef. It shows its warehouse
          // dialog, and the chosen warehouse goes to onWarehouseChanged.
          WeakReference<SaleRowEditor4> editor = orderHostRef;
          (editor == null ? null : editor.get()).showWarehouseDialog(warehouse -> onWarehouseChanged(warehouse));
      });
    }
        if (remarkField != null) {
            // A tap opens an edit dialog for the remark; the touch listener below decides when the
            // camera is used instead.
            remarkField.setOnClickListener(v -> UiHelper.showEditDialog(remarkField, activity));
            remarkField.setOnTouchListener((v, event) -> {
                var editText = (EditText) v;
                // The hit test checks whether the touch x lies past the width, less the right
                // padding and the right drawable's width. For example, a width of 600, padding of
                // 20 and a 48-wide icon make x > 532 a hit, which requests camera permission and
                // consumes the event.
                if (event.getAction() == MotionEvent.ACTION_UP
                    && event.getX() > editText.getWidth() - editText.getPaddingRight() - editText.getCompoundDrawables()[2].getIntrinsicWidth()) {
                    activity.requestCameraPermission();
                    return true;
                }
                return false;
            });
        }
        // The same et_scrq view is looked up again as a TextView to attach the watcher.
        var producedDateView = (TextView) finder.internalFindViewById(R.id.et_scrq);
        if (producedDateView != null) {
            producedDateView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Mirrors each change into currentRow's hrscrq field. An empty field is stored
                    // as 2000-01-01, and any other text is set through setValue.
                    if (currentRow != null) {
                        if (ValueHelper.editEquals(produceDateField, "")) {
                            currentRow.values[currentRow.table.getFieldIndex("hrscrq")] = "2000-01-01";
                        } else {
                            currentRow.setValue(currentRow.table.getFieldIndex("hrscrq"), produceDateField.getText());
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        var remarkView = (TextView) finder.internalFindViewById(R.id.tv_bz);
        if (remarkView != null) {
            remarkView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The remark text is copied into the bz field of currentRow and of
                    // previousRow, each only when it is set.
                    if (currentRow != null) {
                        currentRow.values[currentRow.table.getFieldIndex("bz")] = remarkField.getText().toString();
                    }
                    if (previousRow != null) {
                        previousRow.values[previousRow.table.getFieldIndex("bz")] = remarkField.getText().toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // Each quantity, price and amount field reports delayed text changes to this fragment.
        bigQuantityField.setOnTextChangedDelayListener(this);
        smallQuantityField.setOnTextChangedDelayListener(this);
        xQuantityField.setOnTextChangedDelayListener(this);
        bigPriceField.setOnTextChangedDelayListener(this);
        smallPriceField.setOnTextChangedDelayListener(this);
        xPriceField.setOnTextChangedDelayListener(this);
        amountField.setOnTextChangedDelayListener(this);
        bigQuantityField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        smallQuantityField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        xQuantityField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        bigPriceField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        smallPriceField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        xPriceField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        amountField.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        // isNew is set further down to true when the row already holds any non-zero quantity.
        boolean isNew;
        var row = templateRow;
        clearAllFocus();
        // Price info is loaded for the saleType stored in the row.
        loadPriceInfo(row.getInt(row.table.getFieldIndex("saleType")));
        // intValue truncates, so a rate of 1.5 hides the big unit row just as 1 does. Any other
        // rate shows the big unit name and its 元/ price label.
        if (stockItem.conversionRate.intValue() == 1) {
            bigUnitLayout.setVisibility(View.GONE);
        } else {
            bigUnitText.setText(stockItem.bigUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), stockItem.bigUnitName, bigPriceLabel);
        }
        // The middle unit row is made visible only when midUnitRatio is non-zero.
        if (stockItem.midUnitRatio != 0) {
            smallUnitLayout.setVisibility(View.VISIBLE);
            smallUnitText.setText(stockItem.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), stockItem.midUnitName, smallPriceLabel);
        }
        xUnitLabel.setText(stockItem.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), stockItem.smallUnit, xUnitText);
        // All quantity and price fields start blank; the row's own values are applied further
        // down.
        bigQuantityField.setText("");
        bigPriceField.setText("");
        smallQuantityField.setText("");
        smallPriceField.setText("");
        xQuantityField.setText("");
        xPriceField.setText("");
        // With a rate of 1, both summaries get only the small unit name and empty big and middle
        // names.
        if (stockItem.conversionRate.intValue() == 1) {
            bigUnitSummary.setUnitNames("", "", stockItem.smallUnit);
            smallUnitSummary.setUnitNames("", "", stockItem.smallUnit);
        } else {
            bigUnitSummary.setUnitNames(stockItem.bigUnitName, stockItem.midUnitName, stockItem.smallUnit);
            smallUnitSummary.setUnitNames(stockItem.bigUnitName, stockItem.midUnitName, stockItem.smallUnit);
        }
        productNameText.setText(productInfo.name);
        priceInfo = buildPriceInfo();
        priceSchemeText.setText(priceInfo.getPriceTypeName());
        // The price passed to setUnitPrices is priceValue times productInfo.price, with 0 as the
        // second argument.
        setUnitPrices(priceInfo.priceValue.multiply(productInfo.price), 0);
        amountField.setText("");
        // The price and amount fields are editable only when stockItem reports a locked quantity.
        if (stockItem.isLockedQuantity()) {
            xPriceField.setEnabled(true);
            smallPriceField.setEnabled(true);
            bigPriceField.setEnabled(true);
            amountField.setEnabled(true);
        } else {
            xPriceField.setEnabled(false);
            smallPriceField.setEnabled(false);
            bigPriceField.setEnabled(false);
            amountField.setEnabled(false);
        }
        // A non-zero oldQuantity is shown as a 冻结 (frozen) amount formatted by stockItem;
        // otherwise the label is cleared.
        if (templateRow.getInt(templateRow.table.getFieldIndex("oldQuantity")) != 0) {
            var msg = ValueHelper.newBuilder("冻结：").append(stockItem.formatQuantity(templateRow.getInt(templateRow.table.getFieldIndex("oldQuantity")))).toString();
            bigUnitLabel.setText(msg);
        } else {
            bigUnitLabel.setText("");
        }
        // When sortOrder is 1, the stock area is hidden, and the stock lookup, the produce date
        // and the quantity reset below are all skipped.
        if (stockItem.sortOrder == 1) {
            stockLayout.setVisibility(View.GONE);
        } else {
            // With company info, the produce date label is shown and stock is the balance as of
            // producedate. Without it, the label is hidden and stock on hand is queried.
            if (UserSession.hasCompanyInfo) {
                var currentDate = templateRow.getDate(templateRow.table.getFieldIndex("producedate"));
                smallUnitLabel.setText(DateUtils.formatDate(currentDate));
                var saleSum = "无库存";
                // While isDownloadBusy is false, the stock text is a ** placeholder per unit name.
                // When it is true, the stock is queried, and a result of 0 keeps 无库存 (no stock).
                if (!UserSession.isDownloadBusy) {
                    saleSum = ValueHelper.newBuilder("**").append(stockItem.bigUnitName).toString();
                    if (stockItem.conversionRate.intValue() != 1) {
                        saleSum = ValueHelper.newBuilderPair(saleSum, "**").append(stockItem.smallUnit).toString();
                    }
                    stockText.setText(saleSum);
                } else {
                    var sum = SalesQueries.getStockBalance(stockItem.getDisplayId(), UserSession.companyId, currentDate);
                    if (sum != 0) {
                        showStock(stockItem, sum);
                    } else {
                        stockText.setText(saleSum);
                    }
                }
            } else {
                smallUnitLabel.setVisibility(View.GONE);
                var saleSum = "无库存";
                if (!UserSession.isDownloadBusy) {
                    saleSum = ValueHelper.newBuilder("**").append(stockItem.bigUnitName).toString();
                    if (stockItem.conversionRate.intValue() != 1) {
                        saleSum = ValueHelper.newBuilderPair(saleSum, "**").append(stockItem.smallUnit).toString();
                    }
                    stockText.setText(saleSum);
                } else {
                    var sum = SalesQueries.getStockOnHand(stockItem.getDisplayId(), UserSession.companyId);
                    if (sum != 0) {
                        showStock(stockItem, sum);
                    } else {
                        stockText.setText(saleSum);
                    }
                }
            }
            var producedDate = templateRow.getDate(templateRow.table.getFieldIndex("dyyscrq"));
            // A dyyscrq equal to DateUtils.defaultDate leaves the field empty; any other date is
            // shown formatted.
            if(producedDate.compareTo(DateUtils.defaultDate()) != 0) {
                produceDateField.setText(DateUtils.formatDate(producedDate));
            } else {
                produceDateField.setText("");
            }
            remarkField.setText("");
            // The running quantities and the last amount are reset to zero before the views are
            // refreshed.
            bigUnitQuantity = smallUnitQuantity = xUnitQuantity = lastAmount = BigDecimal.ZERO;
            refreshQuantityViews();
        }
        // The price type and value from the row replace those from buildPriceInfo, and are then
        // applied to the fields and shown as the scheme.
        priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        applyPriceInfo(priceInfo);
        showPriceScheme(priceInfo);
        var bigQuantity = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        var smallQuantity = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        var unitQuantity = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        // The row counts as filled in when any one of the three quantities is non-zero. The fields
        // are then loaded from the row, and focus goes to the first
        // non-zero quantity in big, middle, small order.
        isNew = bigQuantity.compareTo(BigDecimal.ZERO) != 0
            || smallQuantity.compareTo(BigDecimal.ZERO) != 0
            || unitQuantity.compareTo(BigDecimal.ZERO) != 0;
        if (isNew) {
            bigQuantityField.setText(ConvertUtils.formatDecimal(bigQuantity));
            smallQuantityField.setText(ConvertUtils.formatDecimal(smallQuantity));
            xQuantityField.setText(ConvertUtils.formatDecimal(unitQuantity));
            if (bigQuantity.compareTo(BigDecimal.ZERO) != 0) {
                bigQuantityField.requestFocus();
                bigQuantityField.selectAll();
            } else if (smallQuantity.compareTo(BigDecimal.ZERO) != 0) {
                smallQuantityField.requestFocus();
                smallQuantityField.selectAll();
            } else if (unitQuantity.compareTo(BigDecimal.ZERO) != 0) {
                xQuantityField.requestFocus();
                xQuantityField.selectAll();
            }
            // The stored amount is shown as is. currentRow becomes this row so that later date and
            // remark edits write back to it. Its RowIndex extra goes up by one; the Integer cast
            // needs that extra to be already set.
            var amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
            amountField.setText(ConvertUtils.formatDecimal(amount));
            currentRow = row;
            row.extras.put("RowIndex", (Integer) row.getExtra("RowIndex") + 1);
        }
        // Runs for every sortOrder, so the date field is set even when the stock branch above was
        // skipped. A value of 2000-01-01 shows as empty.
        if (ValueHelper.fieldEquals(row.table, "dyyscrq", row, "2000-01-01")) {
            produceDateField.setText("");
        } else {
            ValueHelper.setEditFromField(row.table, "dyyscrq", row, produceDateField);
        }
        // Setting the remark fires the remark watcher, which copies the same text back into the
        // rows that are set.
        remarkField.setText(row.getString(row.table.getFieldIndex("bz")));
        refreshQuantityViews();
        var ckid = row.getUuid(row.table.getFieldIndex("ckckid"));
        Warehouse warehouse;
        // An empty ckckid takes the host editor's warehouse from getTHHCKDA; any other id loads
        // that warehouse.
        if (ckid.equals(GuidHelper.emptyGuid())) {
            WeakReference<SaleRowEditor4> editor = orderHostRef;
            warehouse = (editor == null ? null : editor.get()).getTHHCKDA();
        } else {
            warehouse = Warehouse.loadById(ckid);
        }
        showExchangeLabel(warehouse);
        // Limits the amount field to two decimal digits.
        amountField.setDigits(2);
        var editors = new EditText[]{bigQuantityField,
            smallQuantityField,
            xQuantityField,
            bigPriceField,
            smallPriceField,
            xPriceField,
            amountField};
        // The seven number fields, quantities then prices then amount, are handed to the activity
        // for focus handling.
        activity.attachFocusListeners(editors);
        // Two 100 ms rotations about the view's own centre, 0 to 180 and 180 to 0. setFillAfter
        // keeps the end angle after each one finishes.
        collapseAnim = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnim.setDuration(100);
        collapseAnim.setFillAfter(true);
        expandAnim = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnim.setDuration(100);
        expandAnim.setFillAfter(true);
    }
}
