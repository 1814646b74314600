/*
 * Binds the sale item layout to a sale record and keeps the two in step. onCreate makes presenter
 * the current notifier and registers this fragment with it. onCreateView supplies rootView, and
 * onViewCreated fires notifyViewChanged, which calls onViewChanged. That method looks up the
 * widgets through internalFindViewById, wires click, touch and text listeners, and fills units,
 * prices and stock from product and sourceRecord. When the record holds a quantity, it restores
 * the values and makes the record editingRecord, which the text watchers then write remark and
 * note edits into; onDestroyView drops the view references.
 */
package app.sale.fragment2;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SalesItemFragment extends SaleItemEditor implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated layout. It is set in onCreateView and cleared in onDestroyView; outside
     * that span internalFindViewById returns null.
     */
    public View rootView;
    /**
     * Collects the listeners registered during onCreate and tells them, from onViewCreated, that
     * the views exist.
     */
    public final OnViewChangedNotifier presenter = new OnViewChangedNotifier();

    /**
     * Binds, wires and fills the form once the view exists. The text watchers are attached before
     * the final restore sets the remark and note texts, so those setText calls also write into
     * editingRecord once it has been assigned.
     */
    @Override
    public void onViewChanged(HasViews view) {
        this.ddwRowLayout = view.internalFindViewById (R.id.llddw_layout);
        this.ddwUnitText = view.internalFindViewById (R.id.tvDDW);
        this.ddwPriceText = view.internalFindViewById (R.id.tvDDW2);
        this.ddwInput = view.internalFindViewById (R.id.txtDDWSL);
        this.ddwAmountInput = view.internalFindViewById (R.id.txtddj);
        this.ddwPlusButton = view.internalFindViewById (R.id.ddwSub);
        this.ddwButton = view.internalFindViewById (R.id.ddwAdd);
        this.zdwRowLayout = view.internalFindViewById (R.id.llzdw_layout);
        this.zdwUnitText = view.internalFindViewById (R.id.tvZDW);
        this.zdwPriceText = view.internalFindViewById (R.id.tvZDW2);
        this.zdwInput = view.internalFindViewById (R.id.txtZDWSL);
        this.zdwAmountInput = view.internalFindViewById (R.id.txtzdj);
        this.zdwPlusButton = view.internalFindViewById (R.id.zdwSub);
        this.zdwButton = view.internalFindViewById (R.id.zdwAdd);
        this.xdwUnitText = view.internalFindViewById (R.id.tvXDW);
        this.xdwPriceText = view.internalFindViewById (R.id.tvXDW2);
        this.xdwInput = view.internalFindViewById (R.id.txtXDWSL);
        this.unitPriceInput = view.internalFindViewById (R.id.txtxdj);
        this.xdwPlusButton = view.internalFindViewById (R.id.xdwSub);
        this.xdwButton = view.internalFindViewById (R.id.xdwAdd);
        this.xdwRow = view.internalFindViewById (R.id.ll_xslx_layout);
        this.xdwLabel = view.internalFindViewById (R.id.comType);
        this.totalAmountInput = view.internalFindViewById (R.id.txtzje);
        this.zdwRow = view.internalFindViewById (R.id.ll_jglb_layout);
        this.zdwLabel = view.internalFindViewById (R.id.tv_jgjb_name);
        this.ddwRow = view.internalFindViewById (R.id.ll_scrq_kc_layout);
        this.ddwLabel = view.internalFindViewById (R.id.tv_scrq);
        this.stockLabel = view.internalFindViewById (R.id.tv_kc);
        this.remarkInput = view.internalFindViewById (R.id.et_scrq);
        this.consignmentInput = view.internalFindViewById (R.id.tv_bz);

        this.statisticsView = view.internalFindViewById(R.id.tv_product_sale_count);
        this.expandIcon = view.internalFindViewById(R.id.iv_jiantou);
        this.detailPanel = view.internalFindViewById(R.id.cl_content);
        this.summaryPanel = view.internalFindViewById(R.id.cl_sale_count_layout);
        this.summaryStatisticsView = view.internalFindViewById(R.id.tv_product_sale_sum_count);
        this.totalAmountText = view.internalFindViewById(R.id.tv_product_sale_je_count);
        this.zpPriceErrorText = view.internalFindViewById(R.id.zptxtdjErr);
        this.txtErrorHint = view.internalFindViewById(R.id.txtdjErr);
        this.summaryTotalText = view.internalFindViewById(R.id.tv_dh_kc);

        // The delete button is only used here, so it is kept in a local rather than a field.
        final View deleteButton = view.internalFindViewById(R.id.tv_delete);
        OnClickListener listener;
        // expandIcon and summaryPanel both call toggleDetails; each listener is set only if the
        // layout contains that view.
        if (this.expandIcon != null) {
            listener = new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.toggleDetails();
                }
            };
            this.expandIcon.setOnClickListener (listener);
        }

        if (this.summaryPanel != null) {
            listener = new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.toggleDetails();
                }
            };
            this.summaryPanel.setOnClickListener (listener);
        }

        if (deleteButton != null) {
            deleteButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    final SalesItemFragment fragment = SalesItemFragment.this;
                    final BigDecimal ddwQty = ConvertUtils.toDecimal(fragment.ddwInput.getText());
                    final BigDecimal zdwQty = ConvertUtils.toDecimal(fragment.zdwInput.getText());
                    final BigDecimal xdwQty = ConvertUtils.toDecimal(fragment.xdwInput.getText());
                    // When all three quantities parse to zero there is nothing to delete, so only
                    // a toast is shown. Otherwise a confirmation built from the non-zero
                    // quantities is shown, and SaleDeleteListener handles the answer.
                    if (ddwQty.compareTo(BigDecimal.ZERO) == 0 && zdwQty.compareTo(BigDecimal.ZERO) == 0
                            && xdwQty.compareTo(BigDecimal.ZERO) == 0) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    } else {
                        // Zero quantities are left out of the summary. With 2, 0 and 5 entered it
                        // reads 2, bigUnit, 5, smallUnit, with no midUnitName part.
                        String content;
                        if (ddwQty.compareTo(BigDecimal.ZERO) != 0) {
                            content = ddwQty.toPlainString() + fragment.product.bigUnit;
                        } else {
                            content = "";
                        }
                        if (zdwQty.compareTo(BigDecimal.ZERO) != 0) {
                            content = ValueHelper.newBuilder(content).append(zdwQty.toPlainString()).append(fragment.product.midUnitName).toString();
                        }
                        final String summary = xdwQty.compareTo(BigDecimal.ZERO) != 0
                                ? ValueHelper.newBuilder(content).append(xdwQty.toPlainString()).append(fragment.product.smallUnit).toString() : content;
                        final StringBuilder builder = new StringBuilder();
                        final String message = ValueHelper.concat("您确定要删除吗？\n",
                                ValueHelper.appendText(fragment.xdwLabel, builder, "，", summary, "\n"));
                        // The dialog is built on the host activity; the title and button labels
                        // come from string resources.
                        final ConfirmDialog dialog = new ConfirmDialog(fragment.activity);
                        dialog.setTitle(R.string.tag);
                        dialog.message = message;
                        dialog.setPositiveButton(R.string.delete);
                        dialog.setNegativeButton(R.string.cancel);
                        dialog.listener = new SaleDeleteListener(fragment);
                        dialog.show();
                    }
                }
            });
        }
        // Each unit's minus and plus buttons go to one handler per unit, which receives the
        // clicked view to see which of the pair fired.
        if (this.ddwPlusButton != null)  {
            this.ddwPlusButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onDdwClicked(view2);
                }
            });
        }
        if (ddwButton != null) {
            ddwButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onDdwClicked(view2);
                }
            });
        }
        if (this.zdwPlusButton != null) {
            this.zdwPlusButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onZdwClicked(view2);
                }
            });
        }
        if (zdwButton != null) {
            zdwButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onZdwClicked(view2);
                }
            });
        }
        if (this.xdwPlusButton != null) {
            this.xdwPlusButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onXdwClicked(view2);
                }
            });
        }
        if (xdwButton != null) {
            xdwButton.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    SalesItemFragment.this.onXdwClicked(view2);
                }
            });
        }
        
        if (this.remarkInput != null) {
            this.remarkInput.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    final SalesItemFragment fragment = SalesItemFragment.this;
                    // The calendar is shown in the child fragment manager under the tag
                    // dateSelect, and DatePickerCallback receives the picked date.
                    final CalendarPickerDialog dialog = CalendarPickerDialog.newInstance();
                    dialog.dateListener = new DatePickerCallback(fragment);
                    dialog.showDialog(fragment.getChildFragmentManager(), "dateSelect");
                }
            });
        }
        
        if (this.consignmentInput != null)  {
            // A normal click opens the edit dialog for the note field. The touch listener below
            // sees the tap first and can consume it.
            this.consignmentInput.setOnClickListener (new OnClickListener() {
                @Override
                public void onClick(View view2) {
                    final EditText editText = SalesItemFragment.this.consignmentInput;
                    UiHelper.showEditDialog (editText, activity);
                }
            });
            this.consignmentInput.setOnTouchListener (new OnTouchListener() {
                @Override
                public boolean onTouch(View view2, MotionEvent motionEvent) {
                    final BaseFragment p = SalesItemFragment.this;
                    final EditText edittext = (EditText) view2;
                    final int action = motionEvent.getAction();

                    // A tap released on the right-hand drawable opens the editor
                    boolean handled = false;
                    // Only a release counts. Index 2 of getCompoundDrawables is the right-hand
                    // drawable, and the hit zone starts at width minus paddingRight minus that
                    // drawable's width: with width 400, padding 16 and a 48 px drawable, x above
                    // 336 qualifies. A hit asks the activity for camera permission and returns
                    // true, which consumes the tap so the click dialog does not open. Any other
                    // touch returns false and reaches the normal click handling.
                    if ((action == MotionEvent.ACTION_UP)) {
                        final float x = motionEvent.getX();
                        final boolean bx = (x > (float) (edittext.getWidth() - edittext.getPaddingRight() - edittext.getCompoundDrawables()[2].getIntrinsicWidth()));
                        if (bx) {
                            p.activity.requestCameraPermission();
                            handled = true;
                        }
                    }
                    return handled;
                }
            });
        }

        // et_scrq is the same view as remarkInput, looked up again. Each edit stores the Editable
        // in the dyyscrq field of editingRecord. While editingRecord is null, the text stays on
        // screen only.
        final TextView tv_scrq = view.internalFindViewById (R.id.et_scrq);
        if (tv_scrq != null) {
            tv_scrq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    final Row editingRecord = SalesItemFragment.this.editingRecord;
                    if (editingRecord != null) {
                        final Editable text = SalesItemFragment.this.remarkInput.getText();
                        editingRecord.setValue(editingRecord.table.getFieldIndex("dyyscrq"), text);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        final TextView tv_bz = view.internalFindViewById (R.id.tv_bz);
        if (tv_bz != null) {
            tv_bz.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Unlike the remark, the note is stored as a String directly in the values
                    // array at the bz index, without going through setValue.
                    final Row editingRecord = SalesItemFragment.this.editingRecord;
                    if (editingRecord != null) {
                        final String str = SalesItemFragment.this.consignmentInput.getText().toString();
                        editingRecord.values[editingRecord.table.getFieldIndex("bz")] = str;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        // The three quantity inputs report edits to this fragment through its delayed text
        // listener.
        this.ddwInput.setOnTextChangedDelayListener(this);
        this.zdwInput.setOnTextChangedDelayListener(this);
        this.xdwInput.setOnTextChangedDelayListener(this);
        final int color = getResources().getColor(R.color.blue_main);
        this.ddwInput.setCustomHighlightColor(color);
        this.zdwInput.setCustomHighlightColor(color);
        this.xdwInput.setCustomHighlightColor(color);
        this.ddwAmountInput.setCustomHighlightColor(color);
        this.zdwAmountInput.setCustomHighlightColor(color);
        this.unitPriceInput.setCustomHighlightColor(color);
        this.totalAmountInput.setCustomHighlightColor(color);

        // sourceRecord must already be set when the view is created; its fields are read below
        // without a null check.
        final Row sourceRecord = this.sourceRecord;
        // Focus is cleared before the inputs are refilled. The restore further down focuses the
        // first non-zero quantity.
        this.ddwInput.clearFocus();
        this.zdwInput.clearFocus();
        this.xdwInput.clearFocus();

        // Loads the sale type from the record's saleType field, replacing the fixed code passed in
        // onCreate.
        this.loadSaleType (sourceRecord.getInt(sourceRecord.table.getFieldIndex("saleType")));
        // Only the integer part of conversionRate is compared, so 1.5 also counts as 1. Such
        // products hide the ddw row, and the statistics views show smallUnit alone.
        if (this.product.conversionRate.intValue() == 1) {
            this.ddwRowLayout.setVisibility(View.GONE);
        }
        else {
            this.ddwUnitText.setText(this.product.bigUnit);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.bigUnit, this.ddwPriceText);
        }
        
        // The zdw row is made visible only for a non-zero midUnitRatio. Otherwise it keeps
        // whatever visibility the layout gives it.
        if (this.product.midUnitRatio != 0) {
            this.zdwRowLayout.setVisibility(View.VISIBLE);
            this.zdwUnitText.setText(this.product.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.midUnitName, this.zdwPriceText);
        }
        
        this.xdwUnitText.setText(this.product.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.smallUnit, this.xdwPriceText);
        this.ddwInput.setText("");
        this.ddwAmountInput.setText("");
        this.zdwInput.setText("");
        this.zdwAmountInput.setText("");
        this.xdwInput.setText("");
        this.unitPriceInput.setText("");
        if (this.product.conversionRate.intValue() == 1) {
            this.statisticsView.setValues("", "", this.product.smallUnit);
            this.summaryStatisticsView.setValues("", "", this.product.smallUnit);
        } else {
            this.statisticsView.setValues(this.product.bigUnit, this.product.midUnitName, this.product.smallUnit);
            this.summaryStatisticsView.setValues(this.product.bigUnit, this.product.midUnitName, this.product.smallUnit);
        }
        this.xdwLabel.setText(saleType.name);

        // Starting price. Outside paused mode it is the customer price for the warehouse, BrandId,
        // product and sale type, with a non-empty zcpid used instead of the product id. In paused
        // mode it is syje divided by sysl from the exchange history row, at scale 8 with half-up
        // rounding: 100 over 3 gives 33.33333333. The zero check keeps divide from throwing, so a
        // missing row or zero sysl leaves the price at zero.
        BigDecimal priceValue = BigDecimal.ZERO;
        if (!UserSession.isPaused) {
            UUID productId = this.product.productId;
            UUID pricingId = this.sourceRecord.getUuid(this.sourceRecord.table.getFieldIndex("zcpid"));
            if (!pricingId.equals(GuidHelper.emptyGuid())) {
                productId = pricingId;
            }
            priceValue = SalesQueries.queryCustomerPrice(this.warehouse.id, this.sourceRecord.getUuid(this.sourceRecord.table.getFieldIndex("BrandId")), productId, saleType.id);
        }
        else {
            BigDecimal exchangeAmount = BigDecimal.ZERO;
            BigDecimal quantity = BigDecimal.ZERO;
            final Row exchangeRecord = SalesQueries.loadExchangeHistoryRow(this.sourceRecord.getUuid(this.sourceRecord.table.getFieldIndex("dhcbid")));

            if (exchangeRecord != null) {
                quantity = exchangeRecord.getDecimal(exchangeRecord.table.getFieldIndex("syje"), -1);
                exchangeAmount = exchangeRecord.getDecimal(exchangeRecord.table.getFieldIndex("sysl"), -1);
            }
            if (exchangeAmount.doubleValue() != 0.0) {
                priceValue = quantity.divide(exchangeAmount,  8, BigDecimal.ROUND_HALF_UP);
            }
        }

        // priceType starts at 1. This PriceInfo becomes unitInfo and supplies the label and unit
        // price until the stored values replace it further down.
        final PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = 1;
        priceInfo.priceValue = priceValue;
        this.unitInfo = priceInfo;

        this.zdwLabel.setText(priceInfo.getPriceTypeName());
        // The shown unit price is priceValue times saleType.price. BigDecimal adds the scales, so
        // 2.50 times 1.2 gives 3.000.
        this.setUnitPrice(this.unitInfo.priceValue.multiply(saleType.price), 0);
        this.totalAmountInput.setText("");
        // The unit price and the three amount fields are disabled; only code sets their values.
        this.unitPriceInput.setEnabled(false);
        this.zdwAmountInput.setEnabled(false);
        this.ddwAmountInput.setEnabled(false);
        this.totalAmountInput.setEnabled(false);

        final ProductInfo productInfo = this.product;
        // sortOrder 1 hides ddwRow and skips this whole block. For such products the stock text,
        // the dyyscrq date, the quantity reset and the remaining-order text are not set here.
        if (productInfo.sortOrder == 1) {
            this.ddwRow.setVisibility(View.GONE);
        }
        else {
            // Fixed text shown when a customer-mode stock query returns zero. Outside customer
            // mode it is overwritten with the masked form.
            String pinyin = "无库存";
            // With company info, ddwLabel shows producedate and customer mode queries the balance
            // at that date. Without it, ddwLabel is hidden and the current stock on hand is
            // queried instead.
            if (UserSession.hasCompanyInfo) {
                final Date date = this.sourceRecord.getDate(this.sourceRecord.table.getFieldIndex("producedate"));
                this.ddwLabel.setText(DateUtils.formatDate(date));
                if (UserSession.isCustomerMode) {
                    int stock = SalesQueries.getStockBalance(this.product.getDisplayId(), UserSession.companyId, date);
                    if (stock != 0)
                        showStock(productInfo,  stock);
                    else
                        this.stockLabel.setText(pinyin);
                }
                else {
                    pinyin = ValueHelper.newBuilder("**").append(productInfo.bigUnit).toString();
                    if ((productInfo.conversionRate.intValue() == 1)) {
                        this.stockLabel.setText(pinyin);
                    } else {
                        pinyin = ValueHelper.newBuilderPair(pinyin, "**").append(productInfo.smallUnit).toString();
                        this.stockLabel.setText(pinyin);
                    }
                }
            }
            else {
                this.ddwLabel.setVisibility(View.GONE);
                if (UserSession.isCustomerMode) {
                    int stock = SalesQueries.getStockOnHand (this.product.getDisplayId(), UserSession.companyId);
                    if (stock != 0)
                        showStock (productInfo, stock);
                    else
                        this.stockLabel.setText(pinyin);
                }
                else {
                    pinyin = ValueHelper.newBuilder("**").append(productInfo.bigUnit).toString();
                    if ((productInfo.conversionRate.intValue() == 1)) {
                        this.stockLabel.setText(pinyin);
                    } else {
                        pinyin = ValueHelper.newBuilderPair(pinyin, "**").append(productInfo.smallUnit).toString();
                        this.stockLabel.setText(pinyin);
                    }
                }
            }
            // A dyyscrq equal to DateUtils.defaultDate() shows as an empty field; any other date
            // is formatted.
            final Date sourceDate = this.sourceRecord.getDate(this.sourceRecord.table.getFieldIndex("dyyscrq"));
            if (sourceDate.compareTo(DateUtils.defaultDate()) != 0) {
                this.remarkInput.setText(DateUtils.formatDate(sourceDate));
            }
            else {
                this.remarkInput.setText("");
            }
            this.consignmentInput.setText("");
            // Quantities are reset to zero before the remaining-order text and totals are computed
            // from them.
            this.ddwQuantity = (this.zdwQuantity = (this.xdwQuantity = BigDecimal.ZERO));
            this.summaryTotalText.setText (ValueHelper.newBuilder("订货剩余：").append(productInfo.formatQuantity(this.getStockQuantity())).toString());
            this.refreshTotals();
        }

        // The record's stored price type and price replace the starting price, so the queried
        // value lasts only until here. The unit price is then recomputed with the same
        // saleType.price factor.
        this.unitInfo.priceType = sourceRecord.getInt(sourceRecord.table.getFieldIndex("jgjb"));
        this.unitInfo.priceValue = sourceRecord.getDecimal(sourceRecord.table.getFieldIndex("price"), -1);
        final PriceInfo unitInfo = this.unitInfo;

        this.ddwInput.clearFocus();
        this.zdwInput.clearFocus();
        this.xdwInput.clearFocus();
        this.setUnitPrice(unitInfo.priceValue.multiply(saleType.price), 0);
        this.updateAmountText();
        this.zdwLabel.setText(this.unitInfo.getPriceTypeName());
        final BigDecimal ddwQty = sourceRecord.getDecimal(sourceRecord.table.getFieldIndex("dsl"), -1);
        final BigDecimal zdwQty = sourceRecord.getDecimal(sourceRecord.table.getFieldIndex("zsl"), -1);
        final BigDecimal xdwQty = sourceRecord.getDecimal(sourceRecord.table.getFieldIndex("xsl"), -1);
        // The restore runs when at least one of the quantities is non-zero. A record where all
        // three are zero is not loaded into the inputs and never becomes editingRecord.
        final boolean b = ddwQty.compareTo(BigDecimal.ZERO) != 0
                || zdwQty.compareTo(BigDecimal.ZERO) != 0
                || xdwQty.compareTo(BigDecimal.ZERO) != 0;

        if (b) {
            this.ddwInput.setText(ConvertUtils.formatDecimal(ddwQty));
            this.zdwInput.setText(ConvertUtils.formatDecimal(zdwQty));
            this.xdwInput.setText(ConvertUtils.formatDecimal(xdwQty));
            // Focus goes to the first non-zero quantity in ddw, zdw, xdw order, and its text is
            // selected so typing replaces it. With 0, 2 and 5, the zdw input is chosen.
            EditText focusedInput = null;
            if (ddwQty.compareTo(BigDecimal.ZERO) != 0) {
                this.ddwInput.requestFocus();
                focusedInput = this.ddwInput;
            }
            else if (zdwQty.compareTo(BigDecimal.ZERO) != 0) {
                this.zdwInput.requestFocus();
                focusedInput = this.zdwInput;
            }
            else if (xdwQty.compareTo(BigDecimal.ZERO) != 0) {
                this.xdwInput.requestFocus();
                focusedInput = this.xdwInput;
            }
            if (focusedInput != null)
                focusedInput.selectAll();
            
            // The stored amount fills the total field rather than being derived from the
            // quantities.
            final BigDecimal amount = sourceRecord.getDecimal(sourceRecord.table.getFieldIndex("amount"), -1);
            this.totalAmountInput.setText(ConvertUtils.formatDecimal(amount));
            // editingRecord is the same object as sourceRecord, so from here the text watchers
            // write straight into the source record.
            this.editingRecord = sourceRecord;

            // RowIndex in the record's extras is raised by one, so 3 becomes 4. The extras type
            // and ckid are set to consignmentType and the company id as text.
            final Integer rowIndex = (Integer) this.editingRecord.getExtra("RowIndex");
            this.editingRecord.extras.put("RowIndex", ValueHelper.addBoxed(rowIndex, 1));
            this.editingRecord.extras.put("type", consignmentType);
            this.editingRecord.extras.put("ckid", UserSession.companyId.toString());
        }
        // A dyyscrq of 2000-01-01 shows as empty, and any other value shows as its raw string.
        // This runs whether or not the restore happened, so it overrides the date text set
        // earlier.
        if (ValueHelper.fieldEquals(sourceRecord.table,"dyyscrq", sourceRecord, "2000-01-01")) {
            this.remarkInput.setText("");
        }
        else {
            this.remarkInput.setText(sourceRecord.getString(sourceRecord.table.getFieldIndex("dyyscrq")));
        }
        
        this.consignmentInput.setText(sourceRecord.getString(sourceRecord.table.getFieldIndex("bz")));
        // The three quantity inputs are handed to the activity to receive its focus listeners.
        final EditText[] priceFields = {
                ddwInput, zdwInput, xdwInput
        };

        this.refreshTotals();
        this.totalAmountInput.setDigits(2);
        this.activity.attachFocusListeners(priceFields);
        // Two 100 ms rotations about the view's centre, one from 0 to 180 degrees and one back.
        // fillAfter keeps each end angle once the rotation finishes.
        this.expandAnimation  = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.expandAnimation.setDuration(100);
        this.expandAnimation.setFillAfter(true);
        this.collapseAnimation = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.collapseAnimation.setDuration(100);
        this.collapseAnimation.setFillAfter(true);
    }
    
    /**
     * presenter is made the current notifier before registering, so this fragment is registered
     * with presenter. The previous notifier is restored after super.onCreate, leaving later
     * registrations elsewhere unaffected. The fixed sale type code loaded here is replaced from
     * the record in onViewChanged.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.presenter);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    public SalesItemFragment() {
        new HashMap<>();
    }

    /**
     * Looks up ids under rootView. It returns null before onCreateView or after onDestroyView, and
     * the binding code checks the optional views for null.
     */
    @Override
    public <T extends View> T internalFindViewById(int input) {
        View view = this.rootView;
        if (view == null) return null;
        return view.findViewById(input);
    }

    /**
     * Uses the parent class's view when it returns one; otherwise it inflates fragment_hhxs
     * without attaching, because the fragment manager adds the returned view to parent.
     */
    @Override
    public View onCreateView(LayoutInflater convertView, ViewGroup parent, Bundle savedInstanceState) {
        this.rootView = super.onCreateView(convertView, parent, savedInstanceState);
        if (rootView == null) {
            this.rootView = convertView.inflate(R.layout.fragment_hhxs, parent, false);
        }
        return this.rootView;
    }

    /**
     * Releases every bound widget so the fragment keeps no references into the destroyed
     * hierarchy. onViewChanged binds them again when a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.ddwRowLayout = null;
        this.ddwUnitText = null;
        this.ddwPriceText = null;
        this.ddwInput = null;
        this.ddwAmountInput = null;
        this.ddwPlusButton = null;
        this.ddwButton = null;
        this.zdwRowLayout = null;
        this.zdwUnitText = null;
        this.zdwPriceText = null;
        this.zdwInput = null;
        this.zdwAmountInput = null;
        this.zdwPlusButton = null;
        this.zdwButton = null;
        this.xdwUnitText = null;
        this.xdwPriceText = null;
        this.xdwInput = null;
        this.unitPriceInput = null;
        this.xdwPlusButton = null;
        this.xdwButton = null;
        this.xdwRow = null;
        this.xdwLabel = null;
        this.totalAmountInput = null;
        this.zdwRow = null;
        this.zdwLabel = null;
        this.ddwRow = null;
        this.ddwLabel = null;
        this.stockLabel = null;
        this.remarkInput = null;
        this.consignmentInput = null;
        this.statisticsView = null;
        this.expandIcon = null;
        this.detailPanel = null;
        this.summaryPanel = null;
        this.summaryStatisticsView = null;
        this.totalAmountText = null;
        this.txtErrorHint = null;
        this.summaryTotalText = null;
    }

    /**
     * notifyViewChanged runs after super.onViewCreated, when rootView is already set, so
     * onViewChanged can bind against it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.presenter.notifyViewChanged((HasViews) this);
    }
}
