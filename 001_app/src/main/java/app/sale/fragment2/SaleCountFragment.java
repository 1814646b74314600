/*
 * An Android fragment screen for entering one product line of a sale, with quantity, price and
 * gift quantity fields at big, mid and small unit levels, a total amount, a delivery date and a
 * remark. In onCreate the fragment makes its own OnViewChangedNotifier current, registers itself,
 * loads sale type 1201 and calls the superclass, then restores the previous notifier. onCreateView
 * keeps the inflated root in rootView, and onViewCreated fires the notifier, which runs
 * onViewChanged. That method looks up every widget through rootView, attaches click, touch and
 * text listeners, and then fills the screen from orderRowTemplate and the inherited product, sale
 * type and price state. Text watchers copy the delivery date and remark into whichever of
 * bigQtyOrderRow and giftOrderRow has been assigned, and onDestroyView clears rootView and every
 * view field.
 */
package app.sale.fragment2;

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

import app.data.Row;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;
import app.config.UserSession;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialog;
import app.sales.query.SalesQueries;
import app.util.bind.ValueHelper;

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
 * Implements HasViews so it can serve as the view finder passed to onViewChanged, and
 * OnViewChangedListener so the notifier can call that method once the fragment's view exists.
 */
public final class SaleCountFragment extends GiftSaleEditFragment implements HasViews, OnViewChangedListener {

    /**
     * Each instance owns its own notifier. onCreate registers this fragment on it while it is the
     * current notifier, and onViewCreated fires it.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    /**
     * This runs on every view creation, so a recreated view loads orderRowTemplate again and
     * increments its RowIndex extra again. The steps run in a fixed order: view lookups, click and
     * touch listeners, text watchers, delayed-change listeners and highlight colours, then
     * population from the row. Many views are used below without a null check, such as the
     * quantity and price edits, the unit texts, the summary views and giftLayout, so the layout
     * must contain them.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {
        bigUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
        bigUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
        bigPriceUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
        bigQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
        bigPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
        bigQtySubButton = (Button) viewFinder.internalFindViewById(R.id.ddwSub);
        bigQtyButton = (Button) viewFinder.internalFindViewById(R.id.ddwAdd);
        midUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
        midUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
        midPriceUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
        midQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
        midPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
        midQtySubButton = (Button) viewFinder.internalFindViewById(R.id.zdwSub);
        midQtyButton = (Button) viewFinder.internalFindViewById(R.id.zdwAdd);
        smallUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
        smallPriceUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
        smallQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
        smallPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
        smallQtySubButton = (Button) viewFinder.internalFindViewById(R.id.xdwSub);
        smallQtyButton = (Button) viewFinder.internalFindViewById(R.id.xdwAdd);
        saleTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
        saleTypeText = (TextView) viewFinder.internalFindViewById(R.id.comType);
        amountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
        priceTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
        priceTypeText = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb_name);
        stockLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
        stockLabelText = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
        stockText = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
        deliveryDateEdit = (EditText) viewFinder.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
        topSummaryView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
        giftBigLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
        giftBigQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
        giftBigUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
        giftBigSubButton = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_sub);
        giftBigAddButton = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_add);
        giftMidLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
        giftMidQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
        giftMidUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
        giftMidSubButton = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_sub);
        giftMidAddButton = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_add);
        giftSmallLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
        giftSmallQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
        giftSmallUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
        giftSmallSubButton = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_sub);
        giftSmallAddButton = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_add);
        expandIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
        detailPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
        summaryPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
        bottomSummaryView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalAmountText = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
        giftLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
        quantityErrorText = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
        bigQtyErrorText = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
        // These two views are needed only to attach click listeners, so they stay local and are
        // not kept as fields or cleared in onDestroyView.
        View comTypeImg = viewFinder.internalFindViewById(R.id.comTypeImg);
        View tvDelete = viewFinder.internalFindViewById(R.id.tv_delete);
        // The layout, its text and its image each open the same sale type dialog, so a tap
        // anywhere on that row works.
        if (saleTypeLayout != null) {
            saleTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaleTypeDialog();
                }
            });
        }
        if (saleTypeText != null) {
            saleTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaleTypeDialog();
                }
            });
        }
        if (comTypeImg != null) {
            comTypeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaleTypeDialog();
                }
            });
        }
        // Both the price type row and its text open the price dialog.
        if (priceTypeLayout != null) {
            priceTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }
        if (priceTypeText != null) {
            priceTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }
        // The arrow icon and the summary panel both toggle the detail panel.
        if (expandIcon != null) {
            expandIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        if (summaryPanel != null) {
            summaryPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        // Delete reads all six quantities and stops with a toast when every one is zero. Otherwise
        // it builds a description of the non-zero parts and asks for confirmation. The actual
        // removal runs only through SecondaryToggleListener when the user confirms.
        if (tvDelete != null) {
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Main quantities are parsed from the edit text and fall back to zero, while
                    // gift quantities come through ValueHelper.decimalOf on the view itself.
                    BigDecimal ddw = ConvertUtils.toBigDecimalOrZero(bigQtyEdit.getText());
                    BigDecimal zdw = ConvertUtils.toBigDecimalOrZero(midQtyEdit.getText());
                    BigDecimal xdw = ConvertUtils.toBigDecimalOrZero(smallQtyEdit.getText());

                    BigDecimal giftDdw = ValueHelper.decimalOf(giftBigQtyEdit);
                    BigDecimal giftZdw = ValueHelper.decimalOf(giftMidQtyEdit);
                    BigDecimal giftXdw = ValueHelper.decimalOf(giftSmallQtyEdit);

                    // compareTo ignores scale, so "0" and "0.00" both count as zero here.
                    // BigDecimal.equals would treat them as different.
                    boolean bigIsZero = ddw.compareTo(BigDecimal.ZERO) == 0
                            && zdw.compareTo(BigDecimal.ZERO) == 0
                            && xdw.compareTo(BigDecimal.ZERO) == 0;

                    boolean giftIsZero = giftDdw.compareTo(BigDecimal.ZERO) == 0
                            && giftZdw.compareTo(BigDecimal.ZERO) == 0
                            && giftXdw.compareTo(BigDecimal.ZERO) == 0;

                    // Nothing is shown and no dialog opens when the main and gift quantities are
                    // all zero.
                    if (bigIsZero && giftIsZero) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }

                    String content = "";
                    String giftContent = "";

                    // Zero levels are skipped. For example, a big quantity of 2, a mid quantity of
                    // 0 and a small quantity of 5 produce "2" plus bigUnit, followed by "5" plus
                    // smallUnit, with nothing for the mid level.
                    if (!bigIsZero) {
                        String bigContent = "";
                        if (ddw.compareTo(BigDecimal.ZERO) != 0) {
                            // toPlainString keeps values such as 1E+1 out of the text and writes
                            // them as 10.
                            bigContent = ddw.toPlainString() + product.bigUnit;
                        }
                        if (zdw.compareTo(BigDecimal.ZERO) != 0) {
                            bigContent = ValueHelper.builder(bigContent)
                                    .append(zdw.toPlainString())
                                    .append(product.midUnitName)
                                    .toString();
                        }
                        if (xdw.compareTo(BigDecimal.ZERO) != 0) {
                            bigContent = ValueHelper.builder(bigContent)
                                    .append(xdw.toPlainString())
                                    .append(product.smallUnit)
                                    .toString();
                        }
                        // The main part is combined with the sale type text, a full-width comma
                        // separator and a trailing newline, so the sale type name labels that
                        // line.
                        content = ValueHelper.appendTextTo(saleTypeText, new StringBuilder(), "，",
                                bigContent, "\n");
                    }

                    // The gift description follows the same zero-skipping pattern. It is built
                    // only when at least one gift level is non-zero, so it is never empty when it
                    // is joined.
                    if (!giftIsZero) {
                        if (giftDdw.compareTo(BigDecimal.ZERO) != 0) {
                            giftContent = giftDdw.toPlainString() + product.bigUnit;
                        }
                        if (giftZdw.compareTo(BigDecimal.ZERO) != 0) {
                            giftContent = ValueHelper.builder(giftContent)
                                    .append(giftZdw.toPlainString())
                                    .append(product.midUnitName)
                                    .toString();
                        }
                        if (giftXdw.compareTo(BigDecimal.ZERO) != 0) {
                            giftContent = ValueHelper.builder(giftContent)
                                    .append(giftXdw.toPlainString())
                                    .append(product.smallUnit)
                                    .toString();
                        }
                        // The gift line is added after any main line under its own label, ending
                        // with a newline.
                        content = ValueHelper.join(content, "赠品，", giftContent, "\n");
                    }

                    // The message shown is the confirmation question followed by the main and gift
                    // lines built above.
                    String mesg = ValueHelper.concat("您确定要删除吗？\n", content);

                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(R.string.tag);
                    dialog.message = mesg;
                    dialog.setPositiveRes(R.string.delete);
                    dialog.setNegativeButton(R.string.cancel);
                    // The listener holds a reference to this fragment so the confirm action can
                    // act on its state.
                    dialog.listener = new SecondaryToggleListener(SaleCountFragment.this);
                    dialog.show();
                }
            });
        }


        // The minus and plus buttons of each level call the same handler and pass the clicked
        // view, so the handler must tell the direction from v.
        if (bigQtySubButton != null) {
            bigQtySubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onDdwStep(v);
                }
            });
        }
        if (bigQtyButton != null) {
            bigQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onDdwStep(v);
                }
            });
        }
        if (midQtySubButton != null) {
            midQtySubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onZdwStep(v);
                }
            });
        }
        if (midQtyButton != null) {
            midQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onZdwStep(v);
                }
            });
        }
        if (smallQtySubButton != null) {
            smallQtySubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onXdwStep(v);
                }
            });
        }
        if (smallQtyButton != null) {
            smallQtyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onXdwStep(v);
                }
            });
        }

        // Tapping the delivery date opens a calendar picker in the child fragment manager under
        // the tag "dateSelect". SecondaryDateBinder receives the chosen date for this fragment.
        if (deliveryDateEdit != null) {
            deliveryDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarPickerDialog picker = CalendarPickerDialog.newInstance();
                    picker.dateListener = new SecondaryDateBinder(SaleCountFragment.this);
                    picker.showDialog(getChildFragmentManager(), "dateSelect");
                }
            });
        }

        // The gift step buttons follow the same pattern as the main ones, with one handler per
        // unit level for both directions.
        if (giftBigAddButton != null) {
            giftBigAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftDdwStep(v);
                }
            });
        }
        if (giftBigSubButton != null) {
            giftBigSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftDdwStep(v);
                }
            });
        }
        if (giftMidAddButton != null) {
            giftMidAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftZdwStep(v);
                }
            });
        }
        if (giftMidSubButton != null) {
            giftMidSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftZdwStep(v);
                }
            });
        }
        if (giftSmallAddButton != null) {
            giftSmallAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftXdwStep(v);
                }
            });
        }
        if (giftSmallSubButton != null) {
            giftSmallSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftXdwStep(v);
                }
            });
        }
        // A tap on the remark opens an edit dialog bound to remarkEdit.
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            // The threshold is width minus right padding minus the drawable's width. For example,
            // with a width of 600, right padding of 20 and a drawable 48 wide, a release at x
            // greater than 532 requests camera permission. Returning true consumes that release,
            // so the normal click, which opens the edit dialog, does not follow. Every other event
            // returns false and is handled normally.
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    EditText edit = (EditText) v;
                    boolean handled = true;
                    // A release over the right-hand compound drawable counts as a tap on it
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > edit.getWidth()
                            - edit.getPaddingRight() - edit.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        activity.requestCameraPermission();
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
        }


        // This is the same view as deliveryDateEdit, found a second time. The watcher is attached
        // before population, so later setText calls in this method also fire it. It writes only
        // into order rows that are already assigned at that moment.
        TextView dateTextView = (TextView) viewFinder.internalFindViewById(R.id.et_scrq);
        if (dateTextView != null) {
            dateTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each assigned row gets the current date text in its "dyyscrq" column through
                    // setValue.
                    if (bigQtyOrderRow != null) {
                        bigQtyOrderRow.setValue(bigQtyOrderRow.table.getFieldIndex("dyyscrq"),
                                deliveryDateEdit.getText());
                    }
                    if (giftOrderRow != null) {
                        giftOrderRow.setValue(giftOrderRow.table.getFieldIndex("dyyscrq"),
                                deliveryDateEdit.getText());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // The remark watcher mirrors the date watcher. It writes the text as a String straight
        // into the values array at the "bz" index instead of going through setValue.
        TextView remarkTextView = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
        if (remarkTextView != null) {
            remarkTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (bigQtyOrderRow != null) {
                        bigQtyOrderRow.values[bigQtyOrderRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
                    }
                    if (giftOrderRow != null) {
                        giftOrderRow.values[giftOrderRow.table.getFieldIndex("bz")] = remarkEdit.getText().toString();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        // All ten numeric edits report delayed text changes to this fragment. Quantity, price,
        // amount and gift edits share one callback.
        bigQtyEdit.setOnTextChangedDelayListener(this);
        midQtyEdit.setOnTextChangedDelayListener(this);
        smallQtyEdit.setOnTextChangedDelayListener(this);
        bigPriceEdit.setOnTextChangedDelayListener(this);
        midPriceEdit.setOnTextChangedDelayListener(this);
        smallPriceEdit.setOnTextChangedDelayListener(this);
        amountEdit.setOnTextChangedDelayListener(this);
        giftBigQtyEdit.setOnTextChangedDelayListener(this);
        giftMidQtyEdit.setOnTextChangedDelayListener(this);
        giftSmallQtyEdit.setOnTextChangedDelayListener(this);


        // All ten numeric edits use the same highlight colour, which is resolved from resources
        // each time.
        bigQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        bigPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftBigQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftMidQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftSmallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));


        // Population starts here. Focus is cleared first, so the requestFocus below leaves a
        // single field focused. The row's saleType then replaces the 1201 loaded in onCreate.
        Row row = orderRowTemplate;
        clearAllFocus();
        loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));

        // intValue truncates, so a conversion rate of 1.5 also counts as 1 and hides the big unit
        // rows for both sale and gift.
        if (product.conversionRate.intValue() == 1) {
            bigUnitLayout.setVisibility(View.GONE);
            giftBigLayout.setVisibility(View.GONE);
        } else {
            bigUnitText.setText(product.bigUnit);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.bigUnit, bigPriceUnitText);
            giftBigUnitText.setText(product.bigUnit);
        }

        // The mid unit rows are made visible only when midUnitRatio is non-zero. Otherwise they
        // keep the visibility set by the layout.
        if (product.midUnitRatio != 0) {
            midUnitLayout.setVisibility(View.VISIBLE);
            midUnitText.setText(product.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.midUnitName, midPriceUnitText);
            giftMidLayout.setVisibility(View.VISIBLE);
            giftMidUnitText.setText(product.midUnitName);
        }

        // The small unit is always shown. Each price label is "元/" followed by that level's unit
        // name.
        smallUnitText.setText(product.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.smallUnit, smallPriceUnitText);
        giftSmallUnitText.setText(product.smallUnit);

        // All nine quantity and price fields are emptied before any stored values are loaded.
        bigQtyEdit.setText("");
        bigPriceEdit.setText("");
        giftBigQtyEdit.setText("");
        midQtyEdit.setText("");
        midPriceEdit.setText("");
        giftMidQtyEdit.setText("");
        smallQtyEdit.setText("");
        smallPriceEdit.setText("");
        giftSmallQtyEdit.setText("");

        // With a rate of 1, the summary views get empty big and mid unit names, so only the small
        // unit is labelled.
        if (product.conversionRate.intValue() == 1) {
            topSummaryView.setUnits("", "", product.smallUnit);
            bottomSummaryView.setUnits("", "", product.smallUnit);
        } else {
            topSummaryView.setUnits(product.bigUnit, product.midUnitName, product.smallUnit);
            bottomSummaryView.setUnits(product.bigUnit, product.midUnitName, product.smallUnit);
        }

        saleTypeText.setText(saleType.name);

        // The initial unit price is the price value multiplied by the sale type's price. For
        // example, 10 times 0.5 applies 5.
        priceInfo = createPriceInfo();
        priceTypeText.setText(this.priceInfo.getPriceTypeName());

        BigDecimal initPrice = priceInfo.priceValue.multiply(saleType.price);
        applyUnitPrice(initPrice, 0);
        amountEdit.setText("");

        // The three price edits and the amount edit are editable only when
        // UserSession.isPrintEnabled is set.
        if (UserSession.isPrintEnabled) {
            smallPriceEdit.setEnabled(true);
            midPriceEdit.setEnabled(true);
            bigPriceEdit.setEnabled(true);
            amountEdit.setEnabled(true);
        } else {
            smallPriceEdit.setEnabled(false);
            midPriceEdit.setEnabled(false);
            bigPriceEdit.setEnabled(false);
            amountEdit.setEnabled(false);
        }

        // When sortOrder is 1, the stock row is hidden and this whole block is skipped: stock
        // lookup, delivery date, remark reset, quantity reset and the first summary refresh.
        if (product.sortOrder == 1) {
            stockLayout.setVisibility(View.GONE);
        } else {
            // In production-date mode, the label shows the row's "producedate" and stock is looked
            // up for that date. Otherwise the label is hidden and plain on-hand stock is used.
            if (UserSession.useProductionDate) {
                Date productionDate = row.getDate(row.table.getFieldIndex("producedate"));
                stockLabelText.setText(DateUtils.formatDate(productionDate));

                // With stock hidden, a masked text is shown, such as "**" plus bigUnit, followed
                // by "**" plus smallUnit when the rate is not 1.
                if (!UserSession.showStock) {
                    String stockTextValue = ValueHelper.builder("**").append(product.bigUnit).toString();
                    if (product.conversionRate.intValue() != 1) {
                        stockTextValue = ValueHelper.builderWithSuffix(stockTextValue, "**").append(product.smallUnit).toString();
                    }
                    stockText.setText(stockTextValue);
                } else {
                    int stock = SalesQueries.getStockBalance(product.getDisplayId(), UserSession.warehouseId, productionDate);
                    // Any non-zero stock, including a negative one, goes to showStockWarning. Only
                    // exactly zero shows the no-stock text.
                    if (stock != 0) {
                        showStockWarning(product, stock);
                    } else {
                        stockText.setText("无库存");
                    }
                }
            } else {
                stockLabelText.setVisibility(View.GONE);
                if (!UserSession.showStock) {
                    String stockTextValue = ValueHelper.builder("**").append(product.bigUnit).toString();
                    if (product.conversionRate.intValue() != 1) {
                        stockTextValue = ValueHelper.builderWithSuffix(stockTextValue, "**").append(product.smallUnit).toString();
                    }
                    stockText.setText(stockTextValue);
                } else {
                    int stock = SalesQueries.getStockOnHand(product.getDisplayId(), UserSession.warehouseId);
                    if (stock != 0) {
                        showStockWarning(product, stock);
                    } else {
                        stockText.setText("无库存");
                    }
                }
            }

            // A delivery date equal to DateUtils.defaultDate() is shown as empty.
            Date deliveryDate = row.getDate(row.table.getFieldIndex("dyyscrq"));
            if (deliveryDate.compareTo(DateUtils.defaultDate()) != 0) {
                String deliveryDateStr = DateUtils.format(deliveryDate);
                deliveryDateEdit.setText(deliveryDateStr);
            } else {
                deliveryDateEdit.setText("");
            }
            remarkEdit.setText("");
            // The cached quantities and amount are reset to zero and the summary is refreshed
            // before the stored quantities are loaded below.
            BigDecimal zero = BigDecimal.ZERO;
            bigQty = zero;
            midQty = zero;
            smallQty = zero;
            amountValue = zero;
            refreshSummary();
        }

        // The row's stored price type and price override those from createPriceInfo. They are
        // applied first and then displayed.
        priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        applyPriceInfo(priceInfo);
        showPriceType(priceInfo);

        BigDecimal ddw = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zdw = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xdw = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        // This is true when any one of the three stored quantities is non-zero. A row with all
        // three zero loads no quantities at all and sets neither order row reference.
        boolean anyZero = ddw.compareTo(BigDecimal.ZERO) != 0
                || zdw.compareTo(BigDecimal.ZERO) != 0
                || xdw.compareTo(BigDecimal.ZERO) != 0;

        // For the gift sale type, the stored quantities go into the gift edits. Otherwise they go
        // into the main edits along with the stored amount.
        if (saleType.id == 1202) {
            // 赠品销售
            if (anyZero) {
                giftBigQtyEdit.setText(ConvertUtils.formatDecimal(ddw));
                giftMidQtyEdit.setText(ConvertUtils.formatDecimal(zdw));
                giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(xdw));

                // Focus goes to the first non-zero level, checked in big, mid, small order, and
                // its text is selected so typing replaces it.
                if (ddw.compareTo(BigDecimal.ZERO) != 0) {
                    giftBigQtyEdit.requestFocus();
                    giftBigQtyEdit.selectAll();
                } else if (zdw.compareTo(BigDecimal.ZERO) != 0) {
                    giftMidQtyEdit.requestFocus();
                    giftMidQtyEdit.selectAll();
                } else if (xdw.compareTo(BigDecimal.ZERO) != 0) {
                    giftSmallQtyEdit.requestFocus();
                    giftSmallQtyEdit.selectAll();
                }

                // The loaded row becomes the gift row. Its RowIndex extra is unboxed, so it must
                // be present as an Integer, and it is incremented by one, for example from 3 to 4.
                // The type and warehouse id extras are also stored on it.
                giftOrderRow = row;
                int index = (Integer) giftOrderRow.getExtra("RowIndex");
                index++;
                giftOrderRow.extras.put("RowIndex", Integer.valueOf(index));

                giftOrderRow.extras.put("type", orderType);
                giftOrderRow.extras.put("ckid", UserSession.warehouseId.toString());
            }
        } else {
            if (anyZero) {
                bigQtyEdit.setText(ConvertUtils.formatDecimal(ddw));
                midQtyEdit.setText(ConvertUtils.formatDecimal(zdw));
                smallQtyEdit.setText(ConvertUtils.formatDecimal(xdw));

                if (ddw.compareTo(BigDecimal.ZERO) != 0) {
                    bigQtyEdit.requestFocus();
                    bigQtyEdit.selectAll();
                } else if (zdw.compareTo(BigDecimal.ZERO) != 0) {
                    midQtyEdit.requestFocus();
                    midQtyEdit.selectAll();
                } else if (xdw.compareTo(BigDecimal.ZERO) != 0) {
                    smallQtyEdit.requestFocus();
                    smallQtyEdit.selectAll();
                }
                // Only the non-gift branch restores the stored amount.
                BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
                amountEdit.setText(ConvertUtils.formatDecimal(amount));

                // Here the loaded row becomes bigQtyOrderRow and gets the same RowIndex increment
                // and the same type and ckid extras as the gift case.
                bigQtyOrderRow = row;
                int index = (Integer) bigQtyOrderRow.getExtra("RowIndex");
                index++;
                bigQtyOrderRow.extras.put("RowIndex", Integer.valueOf(index));

                bigQtyOrderRow.extras.put("type", orderType);
                String id = UserSession.warehouseId.toString();
                bigQtyOrderRow.extras.put("ckid", id);
            }
        }

        // This overwrites whatever the production-date branch wrote into deliveryDateEdit above.
        // A stored value equal to "2000-01-01" is shown as an empty field, and anything else is
        // shown as its raw string.
        String date = ValueHelper.columnMatches(row.table, "dyyscrq", row, "2000-01-01") ? ""
                : row.getString(row.table.getFieldIndex("dyyscrq"));
        // The order row is now assigned, so this setText and the remark setText fire the watchers
        // and write the values back into that row.
        deliveryDateEdit.setText(date);
        remarkEdit.setText(row.getString(row.table.getFieldIndex("bz")));

        // The summary is refreshed again after the stored quantities are in place, and the amount
        // is then limited to 2 digits.
        refreshSummary();
        amountEdit.setDigits(2);

        EditText[] editTexts = new EditText[]{
                bigQtyEdit, midQtyEdit, smallQtyEdit,
                bigPriceEdit, midPriceEdit, smallPriceEdit, amountEdit,
                giftBigQtyEdit, giftMidQtyEdit, giftSmallQtyEdit
        };
        // All ten numeric edits are registered with the host activity.
        activity.registerEditTexts(editTexts);

        // Two 100 ms rotations about the icon's centre, from 0 to 180 degrees and back. fillAfter
        // keeps the arrow at its end angle after each rotation finishes.
        collapseAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(100);
        collapseAnimation.setFillAfter(true);

        expandAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(100);
        expandAnimation.setFillAfter(true);
        // LayoutWidthAdjuster is called on each global layout pass of giftLayout's view tree for
        // as long as it stays registered.
        giftLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthAdjuster(this));

        // Without a permission row whose id is "1202", the three gift quantity edits are disabled.
        // The gift step buttons are not changed here.
        if (permissionList.findRow("id", "1202") == null) {
            giftBigQtyEdit.setEnabled(false);
            giftMidQtyEdit.setEnabled(false);
            giftSmallQtyEdit.setEnabled(false);
        }
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this one must
     * remain.
     */
    public SaleCountFragment() {
        new HashMap<>();
    }

    /**
     * Registration must happen while this instance's notifier is current, which is why the swap
     * comes first. The previous notifier is restored after super.onCreate so that registrations
     * made elsewhere are not sent to this fragment.
     */
    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier eventBus = this.eventBus;
        OnViewChangedNotifier prevEventBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(prevEventBus);
    }

    /**
     * Returns null whenever there is no rootView, which is the case before onCreateView and after
     * onDestroyView. The cast to T is unchecked, so a wrong type fails only at the caller's
     * assignment.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    /**
     * Set in onCreateView and cleared in onDestroyView. All view lookups go through it.
     */
    public View rootView;

    /**
     * The superclass view is used when it returns one. fragment_clxs is inflated only when it
     * returns null, with attachToRoot false because the fragment manager attaches the view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clxs, container, false);
        }
        return rootView;
    }

    /**
     * Every field filled in onViewChanged is released here so the fragment does not keep the
     * destroyed views. The next onViewChanged fills them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        bigUnitLayout = null;
        bigUnitText = null;
        bigPriceUnitText = null;
        bigQtyEdit = null;
        bigPriceEdit = null;
        bigQtySubButton = null;
        bigQtyButton = null;
        midUnitLayout = null;
        midUnitText = null;
        midPriceUnitText = null;
        midQtyEdit = null;
        midPriceEdit = null;
        midQtySubButton = null;
        midQtyButton = null;
        smallUnitText = null;
        smallPriceUnitText = null;
        smallQtyEdit = null;
        smallPriceEdit = null;
        smallQtySubButton = null;
        smallQtyButton = null;
        saleTypeLayout = null;
        saleTypeText = null;
        amountEdit = null;
        priceTypeLayout = null;
        priceTypeText = null;
        stockLayout = null;
        stockLabelText = null;
        stockText = null;
        deliveryDateEdit = null;
        remarkEdit = null;
        topSummaryView = null;
        giftBigLayout = null;
        giftBigQtyEdit = null;
        giftBigUnitText = null;
        giftBigSubButton = null;
        giftBigAddButton = null;
        giftMidLayout = null;
        giftMidQtyEdit = null;
        giftMidUnitText = null;
        giftMidSubButton = null;
        giftMidAddButton = null;
        giftSmallLayout = null;
        giftSmallQtyEdit = null;
        giftSmallUnitText = null;
        giftSmallSubButton = null;
        giftSmallAddButton = null;
        expandIcon = null;
        detailPanel = null;
        summaryPanel = null;
        bottomSummaryView = null;
        totalAmountText = null;
        giftLayout = null;
        quantityErrorText = null;
        bigQtyErrorText = null;
    }

    /**
     * Lookups depend on rootView, so the notifier must fire only after onCreateView has set it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View lookups and listener wiring in a(...) happen only after this call. Before
        // onCreateView has set rootView, internalFindViewById(int) returns null for every id.
        eventBus.notifyViewChanged(this);
    }

}
