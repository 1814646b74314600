/*
 * Builds an order-entry form for one product by binding views to fields inherited from
 * OrderEditFragment, wiring their listeners, and filling the form from templateRow. onCreate
 * registers this fragment with a per-instance notifier, and onCreateView keeps the inflated root
 * so internalFindViewById can search it. onViewCreated then fires the notifier, which calls
 * onViewChanged to look up every widget and load the row. Edits flow back two ways: the
 * delayed-change inputs report to this fragment as their listener, while the date and remark
 * watchers write straight into mainRow and giftRow. onDestroyView drops the root and the bound
 * view references so none of them outlive the view.
 */
package app.order.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import app.data.Row;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Supplies the view lookup (HasViews) and the binding callback (OnViewChangedListener) that the
 * AndroidAnnotations notifier needs; the widget fields and the row, product and price state it
 * fills are inherited, not declared here.
 */
public final class OrderEntryFragment extends OrderEditFragment implements HasViews, OnViewChangedListener {

    /**
     * Root kept from onCreateView; internalFindViewById searches only this view, so lookups return
     * null before it is set and after onDestroyView clears it.
     */
    public View rootView;
    /**
     * Per-instance notifier that onCreate makes current while registering this fragment, and that
     * onViewCreated later fires to run onViewChanged.
     */
    public final OnViewChangedNotifier viewInjector = new OnViewChangedNotifier();

    /**
     * Runs after the view exists: finds each widget, attaches listeners, then loads templateRow
     * into the form. Click listeners are null-guarded, but the delayed-listener setup and loading
     * steps further down dereference fields directly, so the layout must contain those ids.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        // Big-unit header row; it is hidden further down when product.conversionRate is 1.
        headerLayout                = (LinearLayout)           finder.internalFindViewById(R.id.llddw_layout);
        headerText                  = (TextView)               finder.internalFindViewById(R.id.tvDDW);
        priceLabel                  = (TextView)               finder.internalFindViewById(R.id.tvDDW2);

        // Big-unit quantity and price inputs, wired as one pair per unit row; the mid and small
        // rows below follow the same pattern.
        bigUnitQtyEdit              = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtDDWSL);
        bigPriceEdit                   = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtddj);
        priceLevelButton            = (Button)                 finder.internalFindViewById(R.id.ddwSub);
        bigUnitButton               = (Button)                 finder.internalFindViewById(R.id.ddwAdd);

        mainUnitLayout              = (LinearLayout)           finder.internalFindViewById(R.id.llzdw_layout);
        mainUnitLabel               = (TextView)               finder.internalFindViewById(R.id.tvZDW);
        quantityLabel               = (TextView)               finder.internalFindViewById(R.id.tvZDW2);

        midUnitQtyEdit              = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtZDWSL);
        midPriceEdit                = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzdj);
        midUnitButton               = (Button)                 finder.internalFindViewById(R.id.zdwSub);
        bigUnitAddButton            = (Button)                 finder.internalFindViewById(R.id.zdwAdd);
        remainderLabel              = (TextView)               finder.internalFindViewById(R.id.tvXDW);
        summaryLabel                = (TextView)               finder.internalFindViewById(R.id.tvXDW2);
        smallUnitQtyEdit            = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtXDWSL);
        smallPriceEdit              = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtxdj);
        smallUnitButton             = (Button)                 finder.internalFindViewById(R.id.xdwSub);
        smallUnitAddButton          = (Button)                 finder.internalFindViewById(R.id.xdwAdd);

        detailLayout                = (LinearLayout)           finder.internalFindViewById(R.id.ll_xslx_layout);
        saleTypeText                = (TextView)               finder.internalFindViewById(R.id.comType);
        totalAmountEdit             = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzje);
        priceLayout                 = (LinearLayout)           finder.internalFindViewById(R.id.ll_jglb_layout);
        priceText                   = (TextView)               finder.internalFindViewById(R.id.tv_jgjb_name);

        quantityLayout              = (LinearLayout)           finder.internalFindViewById(R.id.ll_scrq_kc_layout);
        hintText                    = (TextView)               finder.internalFindViewById(R.id.tv_scrq);
        statusText                  = (TextView)               finder.internalFindViewById(R.id.tv_kc);
        deliveryDateEdit            = (EditText)               finder.internalFindViewById(R.id.et_scrq);
        remarkEdit                  = (EditText)               finder.internalFindViewById(R.id.tv_bz);
        summaryView                 = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_count);

        // Gift quantity rows mirror the sale rows, one per unit, and take the quantities when the
        // row's sale type id is 1202.
        giftBigLayout               = (LinearLayout)           finder.internalFindViewById(R.id.ll_zp_ddw);
        giftBigQtyEdit              = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_ddwsl);
        giftBigLabel                = (TextView)               finder.internalFindViewById(R.id.tv_zp_ddw);
        giftBigAddButton            = (Button)                 finder.internalFindViewById(R.id.ddw_zp_sub);
        giftBigButton               = (Button)                 finder.internalFindViewById(R.id.ddw_zp_add);

        giftMidLayout               = (LinearLayout)           finder.internalFindViewById(R.id.ll_zp_zdw);
        giftMidQtyEdit              = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_zdwsl);
        giftMidLabel                = (TextView)               finder.internalFindViewById(R.id.tv_zp_zdw);
        giftMidAddButton            = (Button)                 finder.internalFindViewById(R.id.zdw_zp_sub);
        giftMidButton               = (Button)                 finder.internalFindViewById(R.id.zdw_zp_add);

        giftSmallLayout             = (LinearLayout)           finder.internalFindViewById(R.id.ll_zp_xdw);
        giftSmallQtyEdit            = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_xdwsl);
        giftSmallLabel              = (TextView)               finder.internalFindViewById(R.id.tv_zp_xdw);
        giftSmallAddButton          = (Button)                 finder.internalFindViewById(R.id.xdw_zp_sub);
        giftSmallButton             = (Button)                 finder.internalFindViewById(R.id.xdw_zp_add);

        // Arrow and panels used by toggleDetailPanel; the arrow's rotation animations are built at
        // the end of this method.
        expandArrow                 = (ImageView)              finder.internalFindViewById(R.id.iv_jiantou);
        detailPanel                 = (ConstraintLayout)       finder.internalFindViewById(R.id.cl_content);
        collapsedPanel              = (ConstraintLayout)       finder.internalFindViewById(R.id.cl_sale_count_layout);
        footerSummaryView           = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalMoneyText              = (TextView)               finder.internalFindViewById(R.id.tv_product_sale_je_count);
        footerLayout                = (LinearLayout)           finder.internalFindViewById(R.id.llDDW);

        stockErrorText              = (TextView)               finder.internalFindViewById(R.id.zptxtdjErr);
        priceErrorText              = (TextView)               finder.internalFindViewById(R.id.txtdjErr);

        // These two views are only needed to attach listeners, so they stay local and are not
        // cleared in onDestroyView.
        final View comTypeImg      = finder.internalFindViewById(R.id.comTypeImg);
        final View tv_delete      = finder.internalFindViewById(R.id.tv_delete);



        // The sale-type row, its text and its icon all call openSaleTypePicker, so a tap anywhere
        // on the row opens the same picker.
        if (detailLayout !=null ){
        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSaleTypePicker();
            }
        });}
        if (saleTypeText !=null ){
        saleTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                openSaleTypePicker();
            }
        });}
        if (comTypeImg !=null){
            comTypeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    openSaleTypePicker();
                }
            });
        }
        // The price row and its text both open the price scheme dialog.
        if (priceLayout !=null){

            priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showPriceSchemeDialog();
                }
            });
        }
        if (priceText !=null){
            priceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    showPriceSchemeDialog();
                }
            });
        }
        // Both the arrow and the collapsed summary panel toggle the detail panel, so either can
        // expand or collapse it.
        if (expandArrow !=null ){
        expandArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                toggleDetailPanel();
            }
        });}
        if (collapsedPanel !=null){
            collapsedPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    toggleDetailPanel();
                }
            });
        }


        // Delete only asks for confirmation here; the actual removal is left to
        // ConfirmDialogBridge when the dialog's positive button fires.
        if(tv_delete!=null){
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BigDecimal bigUnitQty;
                    BigDecimal midUnitQty;
                    BigDecimal smallUnitQty;

                    // toBigDecimalOrZero turns empty text into zero, so an untouched unit field
                    // counts as no quantity.
                    bigUnitQty = ConvertUtils.toBigDecimalOrZero(bigUnitQtyEdit.getText());
                    midUnitQty = ConvertUtils.toBigDecimalOrZero(midUnitQtyEdit.getText());
                    smallUnitQty = ConvertUtils.toBigDecimalOrZero(smallUnitQtyEdit.getText());

                    BigDecimal bigUnitQty_zs;
                    BigDecimal midUnitQty_zs;
                    BigDecimal smallUnitQty_zs;

                    // Gift quantities are read through ValueHelper.parseChangedDecimal rather than
                    // the converter used for sale quantities.
                    bigUnitQty_zs = ValueHelper.parseChangedDecimal(giftBigQtyEdit);
                    midUnitQty_zs = ValueHelper.parseChangedDecimal(giftMidQtyEdit);
                    smallUnitQty_zs = ValueHelper.parseChangedDecimal(giftSmallQtyEdit);

                    // compareTo is used instead of equals because BigDecimal.equals also compares
                    // scale, so 0 and 0.00 would differ; compareTo treats both as zero.
                    boolean isQtyZero =  bigUnitQty.compareTo(BigDecimal.ZERO) == 0 &&
                            midUnitQty.compareTo(BigDecimal.ZERO) == 0 &&
                            smallUnitQty.compareTo(BigDecimal.ZERO) == 0 ;

                    boolean isQtyZs_Zero =  bigUnitQty_zs.compareTo(BigDecimal.ZERO) == 0 &&
                            midUnitQty_zs.compareTo(BigDecimal.ZERO) == 0 &&
                            smallUnitQty_zs.compareTo(BigDecimal.ZERO) == 0 ;

                    // With no sale and no gift quantity there is nothing to confirm, so a toast is
                    // shown and no dialog opens.
                    if (isQtyZero && isQtyZs_Zero) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }

                    // The sale line is built only from units whose quantity is nonzero, each
                    // number followed by its unit name; for big 2, mid 0, small 5 it becomes 2
                    // plus the big unit name, then 5 plus the small unit name, with the mid unit
                    // skipped.
                    String qty_str="";

                    if (!isQtyZero){
                        if (bigUnitQty.compareTo(BigDecimal.ZERO) != 0)
                            qty_str +=  bigUnitQty.toPlainString() + product.bigUnitName;
                        if (midUnitQty.compareTo(BigDecimal.ZERO) != 0) {
                            qty_str = ValueHelper.newBuilder(qty_str).append(midUnitQty.toPlainString()).append(product.midUnitName).toString();
                        }
                        if (smallUnitQty.compareTo(BigDecimal.ZERO) != 0) {
                            qty_str = ValueHelper.newBuilder(qty_str).append(smallUnitQty.toPlainString()).append(product.smallUnit).toString();
                        }
                        // The unit text is combined with the sale type's text, the separator and a
                        // trailing newline through appendTextAndJoin to form the first line of the
                        // prompt.
                        qty_str = ValueHelper.appendTextAndJoin( saleTypeText, new StringBuilder(), "，", qty_str, "\n");
                    }

                    // The gift line is built the same way from the three gift quantities and
                    // appended after the sale line.
                    String gift_str = "";

                    if (!isQtyZs_Zero) {
                        if (bigUnitQty_zs.compareTo(BigDecimal.ZERO) != 0)
                            gift_str +=  bigUnitQty_zs.toPlainString() + product.bigUnitName;
                        if (midUnitQty_zs.compareTo(BigDecimal.ZERO) != 0) {
                            gift_str = ValueHelper.newBuilder(gift_str).append(midUnitQty_zs.toPlainString()).append(product.midUnitName).toString();
                        }
                        if (smallUnitQty_zs.compareTo(BigDecimal.ZERO) != 0) {
                            gift_str = ValueHelper.newBuilder(gift_str).append(smallUnitQty_zs.toPlainString()).append(product.smallUnit).toString();
                        }
                        qty_str = ValueHelper.concatFour(qty_str, "赠品，", gift_str, "\n");
                    }

                    // The question is prepended last so it heads the message above the sale and
                    // gift lines.
                    qty_str =  ValueHelper.concatTwo("您确定要删除吗？\n", qty_str);

                    // The dialog is owned by the hosting activity and uses the delete and cancel
                    // string resources for its buttons.
                    final ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity);
                    builder.setTitle(R.string.tag);
                    builder.message = qty_str;
                    builder.setPositive(R.string.delete);
                    builder.setNegative(R.string.cancel);
                    builder.listener = new ConfirmDialogBridge(OrderEntryFragment.this);
                    builder.show();

                }
            });
        }


        // Buttons are paired by the handler they call, not by their names: priceLevelButton and
        // bigUnitButton call onBigUnitClick, midUnitButton and bigUnitAddButton call
        // onMidUnitClick, and the two small-unit buttons call onSmallUnitClick.
        if (priceLevelButton !=null){
            priceLevelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onBigUnitClick(v);
                }
            });}
            if (bigUnitButton !=null)
        bigUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBigUnitClick(v);
            }
        });
            if (midUnitButton !=null)
        midUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onMidUnitClick(v);
            }
        });
            if (bigUnitAddButton !=null)
        bigUnitAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onMidUnitClick(v);
            }
        });
            if (smallUnitAddButton !=null)
        smallUnitAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSmallUnitClick(v);
            }
        });
            if (smallUnitButton !=null)
        smallUnitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onSmallUnitClick(v);
            }
        });
            // Tapping the date field opens a calendar dialog instead of the keyboard;
            // DateTextBinder receives the chosen date for this fragment.
            if (deliveryDateEdit !=null)
        deliveryDateEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                dialog.dateListener = new DateTextBinder(OrderEntryFragment.this);
                // The child fragment manager ties the dialog to this fragment rather than to the
                // activity.
                dialog.showDialog(getChildFragmentManager(), "dateSelect");
            }
        });
            // Each gift unit row's two buttons share one handler: big ones call onGiftBigClick,
            // mid ones onGiftMidClick, small ones onGiftSmallClick.
            if (giftBigAddButton !=null)
        giftBigAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftBigClick(v);
            }
        });
            if (giftBigButton !=null)
        giftBigButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftBigClick(v);
            }
        });
            if (giftMidAddButton !=null)
        giftMidAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftMidClick(v);
            }
        });
            if (giftMidButton !=null)
        giftMidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftMidClick(v);
            }
        });
            if (giftSmallButton !=null)
        giftSmallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftSmallClick(v);
            }
        });
            if (giftSmallAddButton !=null)
        giftSmallAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onGiftSmallClick(v);
            }
        });
            // A tap on the remark field opens an edit dialog, while a touch released on its
            // right-hand drawable requests camera permission instead.
            if (remarkEdit != null){
                remarkEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UiHelper.showEditDialog(remarkEdit,activity);
                    }
                });
                remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        EditText et = (EditText) v;

                        if (event.getAction() == MotionEvent.ACTION_UP)      {
                            // getCompoundDrawables returns left, top, right and bottom, so index 2
                            // is the right drawable; with width 600, right padding 20 and a
                            // 48-wide icon the icon starts at 532, and any release with x above
                            // 532 counts as hitting it.
                            int rightDrawableStart = et.getWidth() - et.getPaddingRight() - et.getCompoundDrawables()[2].getIntrinsicWidth();

                            // Returning true consumes the touch, so the click listener does not
                            // also open the edit dialog.
                            if (event.getX() > rightDrawableStart) {activity.requestCameraPermission();
                                return true;
                            }
                        }
                        // Any other touch falls through to normal handling, which lets the click
                        // listener open the edit dialog.
                        return false;
                    }
                });
            }


        // Looks up the same id as deliveryDateEdit and copies each change into the dyyscrq field
        // of whichever rows are assigned.
        final TextView dateEdit =         finder.internalFindViewById(R.id.et_scrq);
        if (dateEdit != null) {
            dateEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    // Each row is updated only if it is set; mainRow and giftRow are assigned
                    // further down, and only when the loaded row has a nonzero quantity.
                    if (mainRow != null) {
                        final String text = deliveryDateEdit.getText().toString();
                        final Row row = mainRow;
                        row.values[row.table.getFieldIndex("dyyscrq")] = text;
                    }
                    if (giftRow != null) {
                        final String text = deliveryDateEdit.getText().toString();
                        final Row row = giftRow;
                        row.values[row.table.getFieldIndex("dyyscrq")] = text;
                    }
                }

                @Override
                public void afterTextChanged(final Editable s) {}
            });
        }
        // Same mirroring for the remark: each change is copied into the bz field of the assigned
        // rows.
        final TextView remarkEditEditor =        finder.internalFindViewById(R.id.tv_bz);
        if (remarkEditEditor != null) {
            remarkEditEditor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
                    if (mainRow != null) {
                        final String text = remarkEdit.getText().toString();
                        final Row row = mainRow;
                        row.values[row.table.getFieldIndex("bz")] = text;
                    }
                    if (giftRow != null) {
                        final String text = remarkEdit.getText().toString();
                        final Row row = giftRow;
                        row.values[row.table.getFieldIndex("bz")] = text;
                    }
                }

                @Override
                public void afterTextChanged(final Editable s) {}
            });
        }


        // This fragment receives the delayed change callbacks for all ten numeric inputs: sale
        // quantities, prices, total amount and gift quantities.
        bigUnitQtyEdit.setOnTextChangedDelayListener(this);
        midUnitQtyEdit.setOnTextChangedDelayListener(this);
        smallUnitQtyEdit.setOnTextChangedDelayListener(this);
        bigPriceEdit.setOnTextChangedDelayListener(this);
        midPriceEdit.setOnTextChangedDelayListener(this);
        smallPriceEdit.setOnTextChangedDelayListener(this);
        totalAmountEdit.setOnTextChangedDelayListener(this);
        giftBigQtyEdit.setOnTextChangedDelayListener(this);
        giftMidQtyEdit.setOnTextChangedDelayListener(this);
        giftSmallQtyEdit.setOnTextChangedDelayListener(this);

        // The ten numeric inputs share one highlight color from the resources.
        bigUnitQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midUnitQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallUnitQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        bigPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        midPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftBigQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftMidQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftSmallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        totalAmountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

        // Everything loaded below comes from templateRow; it may later become mainRow or giftRow.
        final Row row = templateRow;

        // Focus is cleared first; the quantity load below may then request it for the first
        // nonzero unit.
        clearAllFocus();

        // The row's saleType replaces the default sale type that onCreate set.
        loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));

        // When conversionRate is 1 the big-unit sale row and gift row are hidden; otherwise they
        // get the big unit name and a price label built from the prefix plus that name.
        if (product.conversionRate.intValue() == 1) {
            headerLayout.setVisibility(View.GONE);
            giftBigLayout.setVisibility(View.GONE);
        } else {
            headerText.setText(product.bigUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), product.bigUnitName, priceLabel);
            giftBigLabel.setText(product.bigUnitName);
        }

        // Mid-unit rows are shown only when midUnitRatio is nonzero; otherwise their visibility is
        // left as the layout sets it.
        if (product.midUnitRatio != 0) {
            mainUnitLayout.setVisibility(View.VISIBLE);
            mainUnitLabel.setText(product.midUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), product.midUnitName, quantityLabel);
            giftMidLayout.setVisibility(View.VISIBLE);
            giftMidLabel.setText(product.midUnitName);
        }

        // The small unit is always labeled, since it is the only unit shown for every product.
        remainderLabel.setText(product.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), product.smallUnit, summaryLabel);
        giftSmallLabel.setText(product.smallUnit);

        // All quantity and price inputs are emptied before the row's values are written, so
        // nothing from an earlier load is left in them.
        bigUnitQtyEdit.setText("");
        bigPriceEdit.setText("");
        giftBigQtyEdit.setText("");
        midUnitQtyEdit.setText("");
        midPriceEdit.setText("");
        giftMidQtyEdit.setText("");
        smallUnitQtyEdit.setText("");
        smallPriceEdit.setText("");
        giftSmallQtyEdit.setText("");

        // With conversionRate 1 the summaries get empty big and mid names and show only the small
        // unit.
        if (product.conversionRate.intValue() == 1) {
            summaryView.setUnitNames("", "", product.smallUnit);
            footerSummaryView.setUnitNames("", "", product.smallUnit);
        } else {
            summaryView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
            footerSummaryView.setUnitNames(product.bigUnitName, product.midUnitName, product.smallUnit);
        }

        saleTypeText.setText(saleType.name);
        // The price scheme is rebuilt and the unit prices are set from its value multiplied by the
        // sale type's price, with 0 as the second argument.
        priceScheme = buildPriceScheme();
        priceText.setText(priceScheme.getPriceTypeName());
        updatePrices(priceScheme.priceValue.multiply(saleType.price), 0);
        totalAmountEdit.setText("");
        //根据商品是否可编辑启用价格和金额输入
        if (product.isLockedQuantity()) {
            smallPriceEdit.setEnabled(true);
            midPriceEdit.setEnabled(true);
            bigPriceEdit.setEnabled(true);
            totalAmountEdit.setEnabled(true);
        } else {
            smallPriceEdit.setEnabled(false);
            midPriceEdit.setEnabled(false);
            bigPriceEdit.setEnabled(false);
            totalAmountEdit.setEnabled(false);
        }
        // When sortOrder is 1 the whole date, stock and remark block is hidden and skipped,
        // including the reset of the running totals.
        if (product.sortOrder == 1) {
            quantityLayout.setVisibility(View.GONE);
        } else {
            final Date produceDate = row.getDate(row.table.getFieldIndex("producedate"));
            hintText.setText(DateUtils.formatDate(produceDate));
            // The production date is shown only when the session has company info or is uploading;
            // the delivery date field uses the same rule further down.
            hintText.setVisibility(UserSession.hasCompanyInfo || UserSession.isUploading ? View.VISIBLE : View.GONE);

            // In customer mode, stock is queried for this product, warehouse and production date;
            // otherwise a placeholder built from the unit names is shown.
            if (UserSession.isCustomerMode) {
                final int stock = SalesRepository.getStockCount(product.getDisplayId(), warehouse.warehouseId, produceDate);
                // A nonzero stock is formatted across the three units from conversionRate and
                // midUnitRatio; zero shows a fixed no-stock text instead.
                if (stock != 0) {
                    ValueHelper.concatAndSetText("   库存：", SalesQueries.formatQuantityThreeUnits(stock, product.conversionRate.intValue(), product.midUnitRatio, product.bigUnitName, product.midUnitName, product.smallUnit), statusText);
                } else {
                    statusText.setText("无库存");
                }
            } else {
                // The placeholder gets a second segment with the small unit only when
                // conversionRate is not 1.
                String s = ValueHelper.newBuilder("**").append(product.bigUnitName).toString();
                if (product.conversionRate.intValue() != 1) {
                    s = ValueHelper.newBuilderPair(s, "**").append(product.smallUnit).toString();
                }
                statusText.setText(s);
            }


            final Date jhDate = row.getDate(row.table.getFieldIndex("dyyscrq"));
            // A date equal to DateUtils.defaultDate() counts as unset and leaves the field empty.
            if (jhDate.compareTo(DateUtils.defaultDate()) != 0) {
                deliveryDateEdit.setText(DateUtils.formatDate(jhDate));
            }else {
                deliveryDateEdit.setText("");
            }
            remarkEdit.setText("");

            // The chained assignment resets all four running totals to zero before the summaries
            // are redrawn.
            bigUnitQty = midUnitQty = smallUnitQty = totalMoney = BigDecimal.ZERO;
            refreshSummaryViews();
        }
        // The scheme built from the product is overwritten with the row's stored price level
        // (jgjb) and price before it is shown and applied, so the row's saved price wins.
        priceScheme.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        priceScheme.priceValue = row.getDecimal(row.table.getFieldIndex("price"),-1);
        showPriceScheme(priceScheme);
        applyPriceScheme(priceScheme);

        // The stored big, mid and small quantities decide which rows are filled and which field
        // takes focus.
        final BigDecimal bigQty = row.getDecimal(row.table.getFieldIndex("dsl"),-1);
        final BigDecimal midQty = row.getDecimal(row.table.getFieldIndex("zsl"),-1);
        final BigDecimal smallQty = row.getDecimal(row.table.getFieldIndex("xsl"),-1);
        // quantities are loaded when at least one unit is non-zero
        final boolean hasQty = bigQty.compareTo(BigDecimal.ZERO) != 0 || midQty.compareTo(BigDecimal.ZERO) != 0 || smallQty.compareTo(BigDecimal.ZERO) != 0;
        // Sale type id 1202 routes the quantities into the gift inputs and makes this row giftRow;
        // any other id uses the sale inputs plus the stored amount and makes it mainRow. With all
        // quantities zero, neither row is assigned here.
        if (saleType.id == 1202) {
            if (hasQty) {
                giftBigQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
                giftMidQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
                giftSmallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));
                // Focus goes to the first nonzero unit in the order big, mid, small, and selectAll
                // lets typing replace its value.
                if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                    giftBigQtyEdit.requestFocus();
                    giftBigQtyEdit.selectAll();
                } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
                    giftMidQtyEdit.requestFocus();
                    giftMidQtyEdit.selectAll();
                } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                    giftSmallQtyEdit.requestFocus();
                    giftSmallQtyEdit.selectAll();
                }
                giftRow = row;
                // The row's RowIndex extra is incremented by one, and its type and warehouse id
                // (as a string) are recorded in its extras.
                row.extras.put("RowIndex", ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1));
                giftRow.extras.put("type", rowType);
                giftRow.extras.put("ckid", this.warehouse.warehouseId.toString());
            }
        } else {
            if (hasQty) {
                bigUnitQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
                midUnitQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
                smallUnitQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));
                if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                    bigUnitQtyEdit.requestFocus();
                    bigUnitQtyEdit.selectAll();
                } else if (midQty.compareTo(BigDecimal.ZERO) != 0) {
                    midUnitQtyEdit.requestFocus();
                    midUnitQtyEdit.selectAll();
                } else if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                    smallUnitQtyEdit.requestFocus();
                    smallUnitQtyEdit.selectAll();
                }

                // Only sale rows carry a stored amount into the total field; gift rows leave it
                // empty.
                BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"),-1);
                totalAmountEdit.setText(ConvertUtils.formatDecimal(amount));


                mainRow = row;
                row.extras.put("RowIndex", ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1));
                mainRow.extras.put("type", rowType);
                mainRow.extras.put("ckid", this.warehouse.warehouseId.toString());
            }
        }

        // The delivery date field is shown only when the session has company info or is uploading.
        deliveryDateEdit.setVisibility(UserSession.hasCompanyInfo || UserSession.isUploading ? View.VISIBLE : View.GONE);
        // The raw dyyscrq text is checked against a fixed placeholder date, which clears the
        // field; any other value is written only if it differs, because setText fires the watcher
        // that copies the date into the rows.
        String jhdate = row.getString(row.table.getFieldIndex("dyyscrq"));
        if (jhdate.equals("2000-01-01")) {
            if (!ValueHelper.editEquals(deliveryDateEdit, "")) {
                deliveryDateEdit.setText("");
            }
        } else {
            if (!ValueHelper.editEquals(deliveryDateEdit, jhdate))
                deliveryDateEdit.setText(jhdate);
        }
        // Setting the remark fires its watcher, which copies the text back into whichever rows
        // were just assigned.
        String bz = row.getString(row.table.getFieldIndex("bz"));
        remarkEdit.setText(bz);
        // Summaries are redrawn after the quantities and amount are loaded, so they reflect the
        // row instead of the zeroed totals.
        refreshSummaryViews();

        // The total amount input is limited to two decimal places.
        totalAmountEdit.setDigits(2);

        // The activity attaches its focus handling to the same ten inputs that use the delayed
        // change listener.
        activity.attachFocusListeners(new EditText[]{bigUnitQtyEdit, midUnitQtyEdit, smallUnitQtyEdit, bigPriceEdit, midPriceEdit, smallPriceEdit, totalAmountEdit, giftBigQtyEdit, giftMidQtyEdit, giftSmallQtyEdit});

        // Two 100 ms rotations about the arrow's center flip it between 0 and 180 degrees;
        // setFillAfter keeps the final angle so the arrow stays turned after the animation.
        collapseAnimation = new RotateAnimation(0.0f, 180.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(100L);
        collapseAnimation.setFillAfter(true);
        expandAnimation = new RotateAnimation(180.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(100L);
        expandAnimation.setFillAfter(true);

        // LayoutWidthListener runs on every global layout pass of the footer.
        footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthListener(this));
        // Without a user-rights row whose id is 1202, the three gift quantity inputs are disabled.
        if (userRights.findRow("id", "1202") == null) {
            giftBigQtyEdit.setEnabled(false);
            giftMidQtyEdit.setEnabled(false);
            giftSmallQtyEdit.setEnabled(false);
        }
    }


    /**
     * Registers this fragment for binding and sets an initial sale type before the superclass is
     * created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // the view notifier is swapped in only while the superclass is created
        final OnViewChangedNotifier former = OnViewChangedNotifier.replaceNotifier(viewInjector);
        // Registering while viewInjector is current ties onViewChanged to this fragment's own
        // notifier, which onViewCreated fires later.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Sale type 1201 is only a starting value; onViewChanged replaces it with the row's
        // saleType.
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        // Restoring the earlier notifier leaves later registrations unaffected by this fragment.
        OnViewChangedNotifier.replaceNotifier(former);
    }

    public OrderEntryFragment() {
        new HashMap<>();
    }

    /**
     * Lookup used by onViewChanged; it returns null rather than throwing when no root view is
     * held.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView==null ? null : (T)rootView.findViewById(id);
    }

    /**
     * Uses the superclass's view when it provides one, and inflates fragment_ddsb only when it
     * returns null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        if (rootView==null)
            rootView = inflater.inflate(R.layout.fragment_ddsb, container, false);
        return rootView;
    }

    /**
     * The fragment can outlive its view, so the root and every bound view field are cleared here;
     * the next onCreateView and onViewChanged bind them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        headerLayout = null;
        headerText = null;
        priceLabel = null;
        bigUnitQtyEdit = null;
        bigPriceEdit = null;
        priceLevelButton = null;
        bigUnitButton = null;
        mainUnitLayout = null;
        mainUnitLabel = null;
        quantityLabel = null;
        midUnitQtyEdit = null;
        midPriceEdit = null;
        midUnitButton = null;
        bigUnitAddButton = null;
        remainderLabel = null;
        summaryLabel = null;
        smallUnitQtyEdit = null;
        smallPriceEdit = null;
        smallUnitButton = null;
        smallUnitAddButton = null;
        detailLayout = null;
        saleTypeText = null;
        totalAmountEdit = null;
        priceLayout = null;
        priceText = null;
        quantityLayout = null;
        hintText = null;
        statusText = null;
        deliveryDateEdit = null;
        remarkEdit = null;
        summaryView = null;
        giftBigLayout = null;
        giftBigQtyEdit = null;
        giftBigLabel = null;
        giftBigAddButton = null;
        giftBigButton = null;
        giftMidLayout = null;
        giftMidQtyEdit = null;
        giftMidLabel = null;
        giftMidAddButton = null;
        giftMidButton = null;
        giftSmallLayout = null;
        giftSmallQtyEdit = null;
        giftSmallLabel = null;
        giftSmallAddButton = null;
        giftSmallButton = null;
        expandArrow = null;
        detailPanel = null;
        collapsedPanel = null;
        footerSummaryView = null;
        totalMoneyText = null;
        footerLayout = null;
        stockErrorText = null;
        priceErrorText = null;
    }

    /**
     * The superclass runs first, then the notifier calls onViewChanged, which needs rootView
     * already set by onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewInjector.notifyViewChanged(this);
    }

}
