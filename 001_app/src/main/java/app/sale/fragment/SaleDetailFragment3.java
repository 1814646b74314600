/*
 * Fills a sale-line detail screen for one product with up to three units (ddw, zdw, xdw) and wires
 * its inputs back into the current row. onCreate makes this fragment's own OnViewChangedNotifier
 * current while the superclass is created, onCreateView supplies rootView, and onViewCreated fires
 * the notifier, which calls onViewChanged. That method looks every view up in rootView, attaches
 * click, touch and text listeners, then loads sale type, units, prices, stock text, quantities,
 * date and remark from lineTemplate. onDestroyView drops rootView and the bound views, so lookups
 * return null until a new view exists.
 */
package app.sale.fragment;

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
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Implements HasViews so the notifier can hand this fragment to onViewChanged, which then finds
 * views through internalFindViewById.
 */
public final class SaleDetailFragment3 extends SaleDetailFragment2 implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches only this
     * view, so lookups outside that window give null.
     */
    public View rootView;

    /**
     * Per-fragment notifier: onCreate registers this fragment in it and onViewCreated fires it
     * once the view exists.
     */
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    /**
     * Lookups come first, then listeners, then content. The text watchers on the date and remark
     * fields are attached before those fields are filled further down, so each later setText on
     * them also writes into currentLine whenever it is set.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // Several names do not match the ids they hold: ddwSubButton is bound to ddwSub and
        // ddwButton to ddwAdd. The zdw and xdw button fields are also crossed between rows. The
        // click handlers below key on the row, not the field name.
        unitLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llddw_layout);
        ddwLabel = (TextView) hasViews.internalFindViewById(R.id.tvDDW);
        xdwLabel = (TextView) hasViews.internalFindViewById(R.id.tvDDW2);
        ddwEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtDDWSL);
        ddwPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtddj);
        ddwSubButton = (Button) hasViews.internalFindViewById(R.id.ddwSub);
        ddwButton = (Button) hasViews.internalFindViewById(R.id.ddwAdd);
        zdwLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llzdw_layout);
        zdwLabel = (TextView) hasViews.internalFindViewById(R.id.tvZDW);
        zdwUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvZDW2);
        zdwEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtZDWSL);
        zdwPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzdj);
        zdwSubButton = (Button) hasViews.internalFindViewById(R.id.zdwSub);
        zdwButton = (Button) hasViews.internalFindViewById(R.id.zdwAdd);
        xdwLabelView = (TextView) hasViews.internalFindViewById(R.id.tvXDW);
        xdwUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvXDW2);
        xdwEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtXDWSL);
        xdwPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtxdj);
        xdwSubButton = (Button) hasViews.internalFindViewById(R.id.xdwSub);
        xdwButton = (Button) hasViews.internalFindViewById(R.id.xdwAdd);
        quantityLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_xslx_layout);
        customerNameView = (TextView) hasViews.internalFindViewById(R.id.comType);
        amountView = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzje);
        priceLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_jglb_layout);
        priceView = (TextView) hasViews.internalFindViewById(R.id.tv_jgjb_name);
        stockLayout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_scrq_kc_layout);
        stockView = (TextView) hasViews.internalFindViewById(R.id.tv_scrq);
        stockInfoView = (TextView) hasViews.internalFindViewById(R.id.tv_kc);
        dateEdit = (EditText) hasViews.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) hasViews.internalFindViewById(R.id.tv_bz);
        statisticsView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_count);
        toggleImage = (ImageView) hasViews.internalFindViewById(R.id.iv_jiantou);
        detailPanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_content);
        summaryPanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_sale_count_layout);
        summaryStatisticsView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalAmountView = (TextView) hasViews.internalFindViewById(R.id.tv_product_sale_je_count);
        ddwRowLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llDDW);
        errorView = (TextView) hasViews.internalFindViewById(R.id.txtdjErr);
        hintView = (TextView) hasViews.internalFindViewById(R.id.tv_kc_dj);
        // These two views only receive listeners and are not kept in fields.
        View saleTypeImage = hasViews.internalFindViewById(R.id.comTypeImg);
        View deleteView = hasViews.internalFindViewById(R.id.tv_delete);
        // The quantity row, the customer name and the sale-type image all open the same sale-type
        // dialog; each listener is skipped when its view is absent from the layout.
        if (quantityLayout != null) {
            quantityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.showSaleTypeDialog();
                }
            });
        }
        if (customerNameView != null) {
            customerNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.showSaleTypeDialog();
                }
            });
        }
        if (saleTypeImage != null) {
            saleTypeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.showSaleTypeDialog();
                }
            });
        }
        // Both the price row and its label open the price-scheme dialog.
        if (priceLayout != null) {
            priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.showPriceSchemeDialog();
                }
            });
        }
        if (priceView != null) {
            priceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.showPriceSchemeDialog();
                }
            });
        }
        // The arrow image and the summary panel both toggle the detail panel.
        if (toggleImage != null) {
            toggleImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.toggleDetailPanel();
                }
            });
        }
        if (summaryPanel != null) {
            summaryPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.toggleDetailPanel();
                }
            });
        }
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3 fragment = SaleDetailFragment3.this;
                    // Reads the three counts straight from the edit texts rather than from the
                    // quantity fields, so the check matches what is on screen at the moment of the
                    // click.
                    BigDecimal ddwCount = ConvertUtils.toBigDecimalOrZero(fragment.ddwEdit.getText());
                    BigDecimal zdwCount = ConvertUtils.toBigDecimalOrZero(fragment.zdwEdit.getText());
                    BigDecimal xdwCount = ConvertUtils.toBigDecimalOrZero(fragment.xdwEdit.getText());
                    // Deletion is refused with a toast only when all three counts compare equal to
                    // zero; compareTo ignores scale, so a value such as 0.00 counts as zero too.
                    boolean isZeroQuantity = (ddwCount.compareTo(BigDecimal.ZERO) == 0 && zdwCount.compareTo(BigDecimal.ZERO) == 0 && xdwCount.compareTo(BigDecimal.ZERO) == 0) ? true : false;
                    if (isZeroQuantity) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    }
                    else {
                        String deleteAlarm = "";
                        if (!isZeroQuantity) {
                            // The message lists each non-zero count followed by its unit name, in
                            // big, middle, small order; for counts 2, 0 and 5 the middle unit is
                            // left out entirely.
                            if (ddwCount.compareTo(BigDecimal.ZERO) != 0) {
                                deleteAlarm = ddwCount.toPlainString() + fragment.productInfo.bigUnitName;
                            }
                            if (zdwCount.compareTo(BigDecimal.ZERO) != 0) {
                                deleteAlarm = ValueHelper.newBuilder(deleteAlarm).append(zdwCount.toPlainString()).append(fragment.productInfo.midUnitName).toString();
                            }
                            if (xdwCount.compareTo(BigDecimal.ZERO) != 0) {
                                deleteAlarm = ValueHelper.newBuilder(deleteAlarm).append(xdwCount.toPlainString()).append(fragment.productInfo.smallUnit).toString();
                            }
                            deleteAlarm = ValueHelper.appendViewTextAndStrings(fragment.customerNameView, new StringBuilder(), "，", deleteAlarm, "\n");
                        }

                        String alarm = ValueHelper.concatStrings("您确定要删除吗？\n", deleteAlarm);
                        // This handler only builds and shows the dialog; it changes no row itself,
                        // and the dialog's listener receives the fragment to act on the answer.
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(fragment.activity);
                        builder.setTitle(R.string.tag);
                        builder.message = alarm;
                        builder.setPositiveButton(R.string.delete);
                        builder.setNegativeButton(R.string.cancel);
                        builder.listener = new DeleteConfirmListener(fragment);
                        builder.show();
                    }
                }
            });
        }
        // Both step buttons of a row call one handler with the clicked view, so anything that
        // tells adding from subtracting has to come from that view.
        if (ddwSubButton != null) {
            ddwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onDdwStepClick(view);
                }
            });
        }
        if (ddwButton != null) {
            ddwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onDdwStepClick(view);
                }
            });
        }
        if (zdwSubButton != null) {
            zdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onZdwStepClick(view);
                }
            });
        }
        if (zdwButton != null) {
            zdwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onZdwStepClick(view);
                }
            });
        }
        if (xdwSubButton != null) {
            xdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onXdwStepClick(view);
                }
            });
        }
        if (xdwButton != null) {
            xdwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3.this.onXdwStepClick(view);
                }
            });
        }
        // Shown through the child fragment manager, so the calendar dialog belongs to this
        // fragment; the chosen date goes to DateSelectListener2.
        if (dateEdit != null) {
            dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3 fragment = SaleDetailFragment3.this;
                    CalendarPickerDialog dialog = CalendarPickerDialog.newInstance();
                    dialog.dateListener = new DateSelectListener2(fragment);
                    dialog.showDialog(fragment.getChildFragmentManager(), "dateSelect");
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleDetailFragment3 fragment = SaleDetailFragment3.this;
                    UiHelper.showSoftInput(fragment.remarkEdit, fragment.activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    BaseFragment fragment = SaleDetailFragment3.this;
                    EditText text = (EditText) view;
                    // With a width of 600, right padding of 16 and a 48-wide right drawable, an
                    // ACTION_UP at x above 536 counts. Index 2 of getCompoundDrawables is the
                    // right drawable, which the field must have because it is read without a null
                    // check.
                    int action = event.getAction();
                    boolean handled = true;
                    // Releasing the touch over the right-hand drawable of the remark field
                    if (action == MotionEvent.ACTION_UP && event.getX() > text.getWidth() - text.getPaddingRight()
                            - text.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        fragment.activity.requestCameraPermission();
                    } else {
                        handled = false;
                    }
                    // Returning true consumes the touch, so the field's own touch handling and its
                    // click listener do not run for it; any other touch returns false and is
                    // handled as usual.
                    return handled;
                }
            });
        }
        // Looks up et_scrq, the same view as dateEdit, and copies its text into the dyyscrq field
        // of currentLine on every change; with no currentLine the text is not stored. The Editable
        // itself is handed to setValue.
        TextView consignmentText = (TextView) hasViews.internalFindViewById(R.id.et_scrq);
        if (consignmentText != null) {
            consignmentText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    SaleDetailFragment2 fragment = SaleDetailFragment3.this;
                    Row currentRow = fragment.currentLine;
                    if (currentRow != null) {
                        Editable text = fragment.dateEdit.getText();
                        currentRow.setValue(currentRow.table.getFieldIndex("dyyscrq"), text);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
        }
        // Writes the remark as a String directly into the row's values array at field bz, rather
        // than through setValue as the date watcher does.
        TextView remarkText = (TextView) hasViews.internalFindViewById(R.id.tv_bz);
        if (remarkText != null) {
            remarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    SaleDetailFragment2 fragment = SaleDetailFragment3.this;
                    Row currentRow = fragment.currentLine;
                    if (currentRow != null) {
                        String remark = fragment.remarkEdit.getText().toString();
                        currentRow.values[currentRow.table.getFieldIndex("bz")] = remark;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            });
        }
        // From here the bound fields are used without null checks, so the layout must contain
        // these ids. This fragment receives the delayed change callbacks of all seven number
        // fields.
        this.ddwEdit.setOnTextChangedDelayListener(this);
        this.zdwEdit.setOnTextChangedDelayListener(this);
        this.xdwEdit.setOnTextChangedDelayListener(this);
        this.ddwPriceEdit.setOnTextChangedDelayListener(this);
        this.zdwPriceEdit.setOnTextChangedDelayListener(this);
        this.xdwPriceEdit.setOnTextChangedDelayListener(this);
        this.amountView.setOnTextChangedDelayListener(this);
        this.ddwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.zdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.xdwEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.ddwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.zdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.xdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.amountView.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // onCreate already applied sale type 1201; this replaces it with the template's saleType
        // value.
        Row lineTemplate = this.lineTemplate;
        clearAllFocus();
        loadSaleType(lineTemplate.getInt(lineTemplate.table.getFieldIndex("saleType")));
        // A conversion rate of 1 hides the big-unit row and, further down, leaves only the small
        // unit name in both statistics views.
        if (this.productInfo.conversionRate.intValue() == 1) {
            this.unitLayout.setVisibility(View.GONE);
        }
        else {
            this.ddwLabel.setText(this.productInfo.bigUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), this.productInfo.bigUnitName, this.xdwLabel);
        }
        // The middle-unit row is made visible only for a non-zero midUnitRatio; otherwise it keeps
        // the visibility the layout gives it.
        if (this.productInfo.midUnitRatio != 0) {
            this.zdwLayout.setVisibility(View.VISIBLE);
            this.zdwLabel.setText(this.productInfo.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.midUnitName, this.zdwUnitLabel);
        }
        this.xdwLabelView.setText(this.productInfo.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.smallUnit, this.xdwUnitLabel);
        // Blanked here so the template values applied further down start from empty fields.
        this.ddwEdit.setText("");
        this.ddwPriceEdit.setText("");
        this.zdwEdit.setText("");
        this.zdwPriceEdit.setText("");
        this.xdwEdit.setText("");
        this.xdwPriceEdit.setText("");
        if (this.productInfo.conversionRate.intValue() == 1) {
            this.statisticsView.setUnitNames("", "", this.productInfo.smallUnit);
            this.summaryStatisticsView.setUnitNames("", "", this.productInfo.smallUnit);
        }
        else {
            ProductInfo productInfo = this.productInfo;
            this.statisticsView.setUnitNames(productInfo.bigUnitName, productInfo.midUnitName, productInfo.smallUnit);
            this.summaryStatisticsView.setUnitNames(productInfo.bigUnitName, productInfo.midUnitName, productInfo.smallUnit);
        }
        this.customerNameView.setText(saleType.name);
        // The price scheme from buildOrderLine is shown first; the unit price is its priceValue
        // times the sale type's price, for example 12.50 times 0.8 gives 10.000, since
        // BigDecimal.multiply adds the scales.
        this.orderLine = buildOrderLine();
        this.priceView.setText(this.orderLine.getPriceTypeName());
        setUnitPrice(orderLine.priceValue.multiply(saleType.price), 0);
        this.amountView.setText("");
        // && binds tighter than ||: price and amount fields are editable for a locked quantity
        // with consignmentType other than 1, or for consignmentType 1 when discounts are allowed.
        // With consignmentType 1 and no discount right they stay disabled even for a locked
        // quantity.
        if (this.productInfo.isLockedQuantity() && this.consignmentType != 1
                || UserSession.isDiscountAllowed() && this.consignmentType == 1) {
            this.xdwPriceEdit.setEnabled(true);
            this.zdwPriceEdit.setEnabled(true);
            this.ddwPriceEdit.setEnabled(true);
            this.amountView.setEnabled(true);
        }
        else {
            this.xdwPriceEdit.setEnabled(false);
            this.zdwPriceEdit.setEnabled(false);
            this.ddwPriceEdit.setEnabled(false);
            this.amountView.setEnabled(false);
        }
        // A non-zero oldQuantity is shown as a frozen hint through formatQuantity; zero clears the
        // hint.
        if (this.lineTemplate.getInt(this.lineTemplate.table.getFieldIndex("oldQuantity")) != 0) {
            String freezeAlarm = ValueHelper.newBuilder("冻结：").append(this.productInfo.formatQuantity(this.lineTemplate.getInt(this.lineTemplate.table.getFieldIndex("oldQuantity")))).toString();
            this.hintView.setText(freezeAlarm);
        }
        else {
            this.hintView.setText("");
        }
        // With sortOrder 1 the stock row is hidden and this whole branch is skipped, including the
        // date and remark reset and the zeroing of quantities.
        if (this.productInfo.sortOrder == 1) {
            this.stockLayout.setVisibility(View.GONE);
        }
        else {
            String stockInfo;
            // With company info the template's production date is shown and stock is queried for
            // that date; without it the date view is hidden and stock on hand is queried without a
            // date.
            if (UserSession.hasCompanyInfo) {
                Date cpdate = this.lineTemplate.getDate(this.lineTemplate.table.getFieldIndex("producedate"));
                this.stockView.setText(DateUtils.formatDate(cpdate));
                // Outside customer mode no stock query is made; the text holds only ** markers and
                // unit names, with the small unit added when the conversion rate is not 1.
                if (!UserSession.isCustomerMode) {
                    stockInfo = ValueHelper.newBuilder("**").append(this.productInfo.bigUnitName).toString();
                    if (this.productInfo.conversionRate.intValue() != 1) {
                        stockInfo = ValueHelper.newBuilderPair(stockInfo, "**").append(this.productInfo.smallUnit).toString();
                    }
                    this.stockInfoView.setText(stockInfo);
                }
                else {
                    int kucunCount = SalesQueries.getStockBalance(this.productInfo.getDisplayId(), UserSession.companyId, cpdate);
                    // Any non-zero balance, negative included, goes to showStockInfo; only exactly
                    // zero shows the no-stock text.
                    if (kucunCount != 0) {
                        showStockInfo(this.productInfo, kucunCount);
                    }
                    else {
                        this.stockInfoView.setText("无库存");
                    }
                }
            }
            else {
                this.stockView.setVisibility(View.GONE);
                if (!UserSession.isCustomerMode) {
                    stockInfo = ValueHelper.newBuilder("**").append(this.productInfo.bigUnitName).toString();
                    if (this.productInfo.conversionRate.intValue() != 1) {
                        stockInfo = ValueHelper.newBuilderPair(stockInfo, "**").append(this.productInfo.smallUnit).toString();
                    }
                    this.stockInfoView.setText(stockInfo);
                }
                else {
                    int kucunCount = SalesQueries.getStockOnHand(this.productInfo.getDisplayId(), UserSession.companyId);
                    if (kucunCount != 0) {
                        showStockInfo(this.productInfo, kucunCount);
                    }
                    else {
                        this.stockInfoView.setText("无库存");
                    }
                }
            }
            // The date is compared without a null check, so the template must hold a date here;
            // the default date shows as an empty field.
            Date consignmentDate = this.lineTemplate.getDate(this.lineTemplate.table.getFieldIndex("dyyscrq"));
            if (consignmentDate.compareTo(DateUtils.defaultDate()) != 0) {
                this.dateEdit.setText(DateUtils.formatDate(consignmentDate));
            }
            else {
                this.dateEdit.setText("");
            }
            this.remarkEdit.setText("");
            // All three quantities and lastAmount are reset to zero before the views are
            // refreshed.
            this.ddwQuantity = this.zdwQuantity = this.xdwQuantity
                    = this.lastAmount = BigDecimal.ZERO;
            refreshQuantityViews();
        }
        // Overwrites the price scheme from buildOrderLine with the template's jgjb and price, so
        // the template's saved price wins before the text and order line are applied.
        this.orderLine.priceType = lineTemplate.getInt(lineTemplate.table.getFieldIndex("jgjb"));
        this.orderLine.priceValue = lineTemplate.getDecimal(lineTemplate.table.getFieldIndex("price"), -1);
        setPriceText(this.orderLine);
        applyOrderLine(this.orderLine);
        BigDecimal ddwqty = lineTemplate.getDecimal(lineTemplate.table.getFieldIndex("dsl"), -1);
        BigDecimal zdwqty = lineTemplate.getDecimal(lineTemplate.table.getFieldIndex("zsl"), -1);
        BigDecimal xdwqty = lineTemplate.getDecimal(lineTemplate.table.getFieldIndex("xsl"), -1);
        // isZero is true only when all three quantities are zero. Focus goes to the first
        // non-zero unit, in big, middle, small order.
        boolean isZero = ddwqty.compareTo(BigDecimal.ZERO) == 0 && zdwqty.compareTo(BigDecimal.ZERO) == 0
                && xdwqty.compareTo(BigDecimal.ZERO) == 0;
        if (!isZero) {
            this.ddwEdit.setText((ConvertUtils.formatDecimal(ddwqty)));
            this.zdwEdit.setText((ConvertUtils.formatDecimal(zdwqty)));
            this.xdwEdit.setText((ConvertUtils.formatDecimal(xdwqty)));
            if (ddwqty.compareTo(BigDecimal.ZERO) != 0) {
                this.ddwEdit.requestFocus();
                this.ddwEdit.selectAll();
            }
            else if (zdwqty.compareTo(BigDecimal.ZERO) != 0) {
                this.zdwEdit.requestFocus();
                this.zdwEdit.selectAll();
            }
            else if (xdwqty.compareTo(BigDecimal.ZERO) != 0) {
                this.xdwEdit.requestFocus();
                this.xdwEdit.selectAll();
            }
            // The amount and currentLine are set only when some quantity is non-zero; for an
            // all-zero template currentLine keeps its earlier value and RowIndex is untouched.
            BigDecimal amount = lineTemplate.getDecimal(lineTemplate.table.getFieldIndex("amount"), -1);
            this.amountView.setText((ConvertUtils.formatDecimal(amount)));
            this.currentLine = lineTemplate;
            Integer index = ValueHelper.addBoxed((Integer) lineTemplate.getExtra("RowIndex"), 1);
            lineTemplate.extras.put("RowIndex", index);
        }
        // Runs after the earlier date handling and overrides it: the literal 2000-01-01 gives an
        // empty field, any other value is copied in. With the date watcher attached, this text is
        // written back into currentLine's dyyscrq.
        if (ValueHelper.fieldEquals(lineTemplate.table, "dyyscrq",
                lineTemplate, "2000-01-01")) {
            this.dateEdit.setText("");
        }
        else {
            EditText dateEdit = this.dateEdit;
            ValueHelper.setEditFromField(lineTemplate.table,
                    "dyyscrq", lineTemplate, dateEdit);
        }
        // The remark watcher likewise copies this text back into the bz field of currentLine.
        this.remarkEdit.setText(lineTemplate.getString(lineTemplate.table.getFieldIndex("bz")));
        this.refreshQuantityViews();
        this.amountView.setDigits(2);
        // All seven number fields are registered with the activity together.
        EditText[] editTexts = {
                this.ddwEdit, this.zdwEdit, this.xdwEdit, this.ddwPriceEdit, this.zdwPriceEdit, this.xdwPriceEdit, this.amountView};
        this.activity.registerEditTexts(editTexts);
        // Two 100 ms rotations about the view centre, 0 to 180 degrees and back; setFillAfter
        // keeps the end angle after each one runs.
        this.slideInAnimation = new RotateAnimation(0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.slideInAnimation.setDuration(100);
        this.slideInAnimation.setFillAfter(true);
        this.slideOutAnimation = new RotateAnimation(180, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.slideOutAnimation.setDuration(100);
        this.slideOutAnimation.setFillAfter(true);
    }

    /**
     * Swaps in this fragment's notifier so registerOnViewChangedListener adds this fragment to it,
     * runs super.onCreate meanwhile, then restores the previous notifier. loadSaleType(1201) runs
     * before the superclass's onCreate and is later replaced in onViewChanged by the template's
     * sale type.
     */
    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public SaleDetailFragment3() {
        new HashMap<>();
    }

    /**
     * Returns null instead of throwing when no view exists; the result type follows the assignment
     * target, so a wrong view type fails at the caller's cast.
     */
    @Override
    public <T extends View> T internalFindViewById(int resource) {
        return rootView == null ? null : rootView.findViewById(resource);
    }

    /**
     * Keeps a view supplied by the superclass; only when it returns null is fragment_psptdd
     * inflated unattached, since the fragment manager adds the returned view to the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_psptdd, container, false);
        }
        return rootView;
    }

    /**
     * Drops references to the destroyed view hierarchy so the fragment does not hold it after the
     * view is gone; lookups through internalFindViewById then return null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        unitLayout = null;
        ddwLabel = null;
        xdwLabel = null;
        ddwEdit = null;
        ddwPriceEdit = null;
        ddwSubButton = null;
        ddwButton = null;
        zdwLayout = null;
        zdwLabel = null;
        zdwUnitLabel = null;
        zdwEdit = null;
        zdwPriceEdit = null;
        zdwSubButton = null;
        zdwButton = null;
        xdwLabelView = null;
        xdwUnitLabel = null;
        xdwEdit = null;
        xdwPriceEdit = null;
        xdwSubButton = null;
        xdwButton = null;
        quantityLayout = null;
        customerNameView = null;
        amountView = null;
        priceLayout = null;
        priceView = null;
        stockLayout = null;
        stockView = null;
        stockInfoView = null;
        dateEdit = null;
        remarkEdit = null;
        statisticsView = null;
        toggleImage = null;
        detailPanel = null;
        summaryPanel = null;
        summaryStatisticsView = null;
        totalAmountView = null;
        errorView = null;
        hintView = null;
    }

    /**
     * Fires the notifier only after super, once the view exists and rootView is set, so
     * onViewChanged can find every id.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }
}
