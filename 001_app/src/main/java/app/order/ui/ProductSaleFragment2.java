/*
 * Sets up the product sale edit screen. After the view exists, onViewChanged looks up every widget
 * and wires its click, touch and text listeners. It then fills the unit labels, price, stock line,
 * delivery date and saved quantities from templateRow and product. The order of calls matters:
 * onCreate makes viewBinder current and registers this fragment, onCreateView stores rootView, and
 * onViewCreated fires notifyViewChanged, which reaches onViewChanged. The saved row becomes
 * giftRow (sale type 1202) or productRow (any other type) only when it holds a non-zero quantity,
 * and the date and remark watchers write into whichever row is set. onDestroyView drops the view
 * references again.
 */
package app.order.ui;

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

import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DateShortcutDialog;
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
 * Implements HasViews so the notifier can look views up through internalFindViewById, and
 * OnViewChangedListener so it receives onViewChanged once the layout exists. The widget fields it
 * assigns are inherited, not declared here.
 */
public final class ProductSaleFragment2 extends SaleOrderEditFragment implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated layout. It is null before onCreateView and after onDestroyView, and
     * every internalFindViewById lookup goes through it.
     */
    public View rootView;
    /**
     * Per-fragment notifier. onCreate makes it current so the registration lands on it, and
     * onViewCreated uses it to trigger onViewChanged.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    /**
     * Runs after onViewCreated via viewBinder.notifyViewChanged. Lookups can return null, so
     * listener wiring is guarded by null checks. The fill-in code further down dereferences the
     * edits, labels, templateRow and product directly, so those must all be present.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        productLayout = (LinearLayout) finder.internalFindViewById(R.id.llddw_layout);
        productStockText = (TextView) finder.internalFindViewById(R.id.tvDDW);
        productLabel = (TextView) finder.internalFindViewById(R.id.tvDDW2);
        largeQtyEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtDDWSL);
        largePriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtddj);
        largeSubButton = (Button) finder.internalFindViewById(R.id.ddwSub);
        largeAddButton = (Button) finder.internalFindViewById(R.id.ddwAdd);
        largeUnitLayout = (LinearLayout) finder.internalFindViewById(R.id.llzdw_layout);
        largeUnitLabel = (TextView) finder.internalFindViewById(R.id.tvZDW);
        productUnitLabel = (TextView) finder.internalFindViewById(R.id.tvZDW2);
        middleQtyEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtZDWSL);
        middlePriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzdj);
        middleSubButton = (Button) finder.internalFindViewById(R.id.zdwSub);
        middleAddButton = (Button) finder.internalFindViewById(R.id.zdwAdd);
        middleLabel = (TextView) finder.internalFindViewById(R.id.tvXDW);
        smallUnitLabel = (TextView) finder.internalFindViewById(R.id.tvXDW2);
        smallQtyEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtXDWSL);
        smallPriceEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtxdj);
        smallSubButton = (Button) finder.internalFindViewById(R.id.xdwSub);
        xdwAddButton = (Button) finder.internalFindViewById(R.id.xdwAdd);
        summaryLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_xslx_layout);
        productNameText = (TextView) finder.internalFindViewById(R.id.comType);
        amountEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.txtzje);
        priceLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_jglb_layout);
        priceText = (TextView) finder.internalFindViewById(R.id.tv_jgjb_name);
        unitsLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_scrq_kc_layout);
        unitLabel = (TextView) finder.internalFindViewById(R.id.tv_scrq);
        unitText = (TextView) finder.internalFindViewById(R.id.tv_kc);
        deliveryDateEdit = (EditText) finder.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) finder.internalFindViewById(R.id.tv_bz);
        productQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_count);
        giftLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_zp_ddw);
        giftLargeEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_ddwsl);
        giftLargeLabel = (TextView) finder.internalFindViewById(R.id.tv_zp_ddw);
        giftLargeSubButton = (Button) finder.internalFindViewById(R.id.ddw_zp_sub);
        giftLargeAddButton = (Button) finder.internalFindViewById(R.id.ddw_zp_add);
        giftMiddleLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_zp_zdw);
        giftMiddleEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_zdwsl);
        giftMiddleLabel = (TextView) finder.internalFindViewById(R.id.tv_zp_zdw);
        giftMiddleSubButton = (Button) finder.internalFindViewById(R.id.zdw_zp_sub);
        giftMiddleAddButton = (Button) finder.internalFindViewById(R.id.zdw_zp_add);
        giftSmallLayout = (LinearLayout) finder.internalFindViewById(R.id.ll_zp_xdw);
        giftSmallEdit = (EditTextDelayOnChanged) finder.internalFindViewById(R.id.et_zp_xdwsl);
        giftSmallLabel = (TextView) finder.internalFindViewById(R.id.tv_zp_xdw);
        giftSmallSubButton = (Button) finder.internalFindViewById(R.id.xdw_zp_sub);
        giftSmallAddButton = (Button) finder.internalFindViewById(R.id.xdw_zp_add);
        expandIcon = (ImageView) finder.internalFindViewById(R.id.iv_jiantou);
        expandedPanel = (ConstraintLayout) finder.internalFindViewById(R.id.cl_content);
        collapsedPanel = (ConstraintLayout) finder.internalFindViewById(R.id.cl_sale_count_layout);
        giftQuantityView = (StatisticsQuantityView) finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalText = (TextView) finder.internalFindViewById(R.id.tv_product_sale_je_count);
        footerLayout = (LinearLayout) finder.internalFindViewById(R.id.llDDW);
        giftStockErrorText = (TextView) finder.internalFindViewById(R.id.zptxtdjErr);
        priceErrorText = (TextView) finder.internalFindViewById(R.id.txtdjErr);
        // These two views are kept only as locals; they are used here just to attach click
        // listeners.
        View comTypeImgView = finder.internalFindViewById(R.id.comTypeImg);
        View deleteView = finder.internalFindViewById(R.id.tv_delete);

        // The summary row, the name text and its image all open the sale type dialog, so a tap
        // anywhere on that row behaves the same.
        LinearLayout summary = this.summaryLayout;
        if (summary != null) {
            summary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.showSaleTypeDialog();
                }
            });
        }

        TextView productName = this.productNameText;
        if (productName != null) {
            productName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.showSaleTypeDialog();
                }
            });
        }

        if (comTypeImgView != null) {
            comTypeImgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.showSaleTypeDialog();
                }
            });
        }

        // Both the price row and its text open the price dialog.
        LinearLayout priceLayoutRef = this.priceLayout;
        if (priceLayoutRef != null) {
            priceLayoutRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.showPriceDialog();
                }
            });
        }

        TextView priceTextRef = this.priceText;
        if (priceTextRef != null) {
            priceTextRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.showPriceDialog();
                }
            });
        }

        // The arrow icon and the collapsed panel share one toggle handler.
        ImageView expandIconRef = this.expandIcon;
        if (expandIconRef != null) {
            expandIconRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.togglePanel();
                }
            });
        }

        ViewGroup collapsedPanelRef = this.collapsedPanel;
        if (collapsedPanelRef != null) {
            collapsedPanelRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.togglePanel();
                }
            });
        }

        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2 fragment = ProductSaleFragment2.this;

                    // Regular quantities parse the edit text with a zero fallback, while gift
                    // quantities go through ValueHelper.parseChangedDecimal on the widget. Each is
                    // then compared to zero with compareTo, so 0 and 0.00 both count as empty.
                    BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(fragment.largeQtyEdit.getText());
                    BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(fragment.middleQtyEdit.getText());
                    BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(fragment.smallQtyEdit.getText());

                    BigDecimal giftBigQty = ValueHelper.parseChangedDecimal(fragment.giftLargeEdit);
                    BigDecimal giftMidQty = ValueHelper.parseChangedDecimal(fragment.giftMiddleEdit);
                    BigDecimal giftSmallQty = ValueHelper.parseChangedDecimal(fragment.giftSmallEdit);

                    boolean mainEmpty = bigQty.compareTo(BigDecimal.ZERO) == 0
                            && midQty.compareTo(BigDecimal.ZERO) == 0
                            && smallQty.compareTo(BigDecimal.ZERO) == 0;
                    boolean giftEmpty = giftBigQty.compareTo(BigDecimal.ZERO) == 0
                            && giftMidQty.compareTo(BigDecimal.ZERO) == 0
                            && giftSmallQty.compareTo(BigDecimal.ZERO) == 0;

                    // When both groups are all zero there is nothing to remove, so only a toast is
                    // shown and no dialog opens.
                    if (mainEmpty && giftEmpty) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }

                    // Builds the quantity text from the non-zero units only, in large, middle,
                    // small order. For example, 2 large, 0 middle and 3 small yields "2" plus
                    // bigUnitName followed by "3" plus smallUnit, and the middle unit is left out.
                    // The result is then combined with the product name view and separators.
                    String mainText = "";
                    if (!mainEmpty) {
                        if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                            mainText = bigQty.toPlainString() + fragment.product.bigUnitName;
                        }
                        if (midQty.compareTo(BigDecimal.ZERO) != 0) {
                            mainText = ValueHelper.newBuilder(mainText)
                                    .append(midQty.toPlainString())
                                    .append(fragment.product.midUnitName)
                                    .toString();
                        }
                        if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                            mainText = ValueHelper.newBuilder(mainText)
                                    .append(smallQty.toPlainString())
                                    .append(fragment.product.smallUnit)
                                    .toString();
                        }
                        mainText = ValueHelper.appendViewTextAndStrings(fragment.productNameText, new StringBuilder(), "，", mainText, "\n");
                    }

                    // Gift quantities are built the same way and appended to mainText after a gift
                    // label, so one message can list both groups.
                    String giftText = "";
                    if (!giftEmpty) {
                        if (giftBigQty.compareTo(BigDecimal.ZERO) != 0) {
                            giftText = giftBigQty.toPlainString() + fragment.product.bigUnitName;
                        }
                        if (giftMidQty.compareTo(BigDecimal.ZERO) != 0) {
                            giftText = ValueHelper.newBuilder(giftText)
                                    .append(giftMidQty.toPlainString())
                                    .append(fragment.product.midUnitName)
                                    .toString();
                        }
                        if (giftSmallQty.compareTo(BigDecimal.ZERO) != 0) {
                            giftText = ValueHelper.newBuilder(giftText)
                                    .append(giftSmallQty.toPlainString())
                                    .append(fragment.product.smallUnit)
                                    .toString();
                        }
                        mainText = ValueHelper.concatFour(mainText, "赠品，", giftText, "\n");
                    }

                    // This handler itself changes no quantities. What happens after the user
                    // confirms is up to DdsbConfirmListener, which receives the fragment.
                    String confirmMessage = ValueHelper.concatStrings("您确定要删除吗？\n", mainText);

                    ConfirmDialog.ConfirmDialogBuilder builder =
                            new ConfirmDialog.ConfirmDialogBuilder(fragment.activity);
                    builder.setTitle(R.string.tag);
                    builder.message = confirmMessage;
                    builder.setPositiveButton(R.string.delete);
                    builder.setNegativeButton(R.string.cancel);
                    builder.listener = new DdsbConfirmListener(fragment);
                    builder.show();
                }
            });
        }

        // The add and subtract buttons of each unit call one shared handler per unit. Any
        // difference between adding and subtracting must come from the view passed in.
        Button largeSubRef = this.largeSubButton;
        if (largeSubRef != null) {
            largeSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onLargeUnitStep(view);
                }
            });
        }

        Button largeAddRef = this.largeAddButton;
        if (largeAddRef != null) {
            largeAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onLargeUnitStep(view);
                }
            });
        }

        Button middleSubRef = this.middleSubButton;
        if (middleSubRef != null) {
            middleSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onMiddleUnitStep(view);
                }
            });
        }

        Button middleAddRef = this.middleAddButton;
        if (middleAddRef != null) {
            middleAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onMiddleUnitStep(view);
                }
            });
        }

        Button smallSubRef = this.smallSubButton;
        if (smallSubRef != null) {
            smallSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onSmallUnitStep(view);
                }
            });
        }

        Button xdwAddRef = this.xdwAddButton;
        if (xdwAddRef != null) {
            xdwAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onSmallUnitStep(view);
                }
            });
        }

        // Tapping the date field opens a date dialog instead of typing. DdsbDateListener receives
        // the fragment, and the tag "dateSelect" names the dialog in the child fragment manager.
        EditText dateEditRef = this.deliveryDateEdit;
        if (dateEditRef != null) {
            dateEditRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2 fragment = ProductSaleFragment2.this;
                    CalendarPickerDialog calendarDialog = DateShortcutDialog.newInstance();
                    calendarDialog.dateListener = new DdsbDateListener(fragment);
                    calendarDialog.show(fragment.getChildFragmentManager(), "dateSelect");
                }
            });
        }

        // Gift buttons follow the same pattern as the regular ones, with one handler per gift unit
        // for both directions.
        Button giftLargeAddRef = this.giftLargeAddButton;
        if (giftLargeAddRef != null) {
            giftLargeAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftLargeStep(view);
                }
            });
        }

        Button giftLargeSubRef = this.giftLargeSubButton;
        if (giftLargeSubRef != null) {
            giftLargeSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftLargeStep(view);
                }
            });
        }

        Button giftMiddleAddRef = this.giftMiddleAddButton;
        if (giftMiddleAddRef != null) {
            giftMiddleAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftMiddleStep(view);
                }
            });
        }

        Button giftMiddleSubRef = this.giftMiddleSubButton;
        if (giftMiddleSubRef != null) {
            giftMiddleSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftMiddleStep(view);
                }
            });
        }

        Button giftSmallAddRef = this.giftSmallAddButton;
        if (giftSmallAddRef != null) {
            giftSmallAddRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftSmallStep(view);
                }
            });
        }

        Button giftSmallSubRef = this.giftSmallSubButton;
        if (giftSmallSubRef != null) {
            giftSmallSubRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2.this.onGiftSmallStep(view);
                }
            });
        }

        // A plain tap on the remark field opens an edit dialog bound to remarkEdit.
        EditText remarkEditRef = this.remarkEdit;
        if (remarkEditRef != null) {
            remarkEditRef.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment2 fragment = ProductSaleFragment2.this;
                    UiHelper.showEditDialog(fragment.remarkEdit, fragment.activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    BaseFragment base = ProductSaleFragment2.this;
                    EditText touchedEdit = (EditText) view;

                    // A tap released on the right-hand drawable opens the editor
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The hit zone is the strip at the right edge: x beyond the width, minus
                        // the right padding, minus the intrinsic width of the right compound
                        // drawable (index 2). With width 300, padding 10 and a 24-wide drawable,
                        // releases past x = 266 qualify. Returning true consumes the event, so the
                        // click listener does not also fire.
                        if (event.getX() > (float) (touchedEdit.getWidth() - touchedEdit.getPaddingRight()) - (float) touchedEdit.getCompoundDrawables()[2].getIntrinsicWidth()) {
                            base.activity.requestCameraPermission();
                            return true;
                        }
                    }
                    // Every other touch returns false and falls through to normal click handling.
                    return false;
                }
            });
        }

        // The same view ids are looked up again to attach text watchers. A text change writes
        // dyyscrq into whichever of productRow and giftRow exist. Both are null until saved quantities
        // assign them below.
        TextView dateEditView = (TextView) finder.internalFindViewById(R.id.et_scrq);
        if (dateEditView != null) {
            dateEditView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    SaleOrderEditFragment fragment = ProductSaleFragment2.this;
                    // The date is stored through setValue with the Editable itself, while the
                    // remark watcher below writes a String straight into values. Both look the
                    // field index up again on every change and skip a row that is null.
                    Row ddwRowRef = fragment.productRow;
                    if (ddwRowRef != null) {
                        Editable value = fragment.deliveryDateEdit.getText();
                        int index = ddwRowRef.table.getFieldIndex("dyyscrq");
                        ddwRowRef.setValue(index, value);
                    }
                    Row zpRowRef = fragment.giftRow;
                    if (zpRowRef != null) {
                        Editable value = fragment.deliveryDateEdit.getText();
                        int index = zpRowRef.table.getFieldIndex("dyyscrq");
                        zpRowRef.setValue(index, value);
                    }
                }

                // Only onTextChanged does any work; the other two callbacks are empty.
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        TextView remarkEditView = (TextView) finder.internalFindViewById(R.id.tv_bz);
        if (remarkEditView != null) {
            remarkEditView.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    // Remark edits are mirrored into the bz field of both bound rows, so a gift
                    // row and a regular row keep the same remark.
                    SaleOrderEditFragment fragment = ProductSaleFragment2.this;
                    Row ddwRowRef = fragment.productRow;
                    if (ddwRowRef != null) {
                        String text = fragment.remarkEdit.getText().toString();
                        int index = ddwRowRef.table.getFieldIndex("bz");
                        ddwRowRef.values[index] = text;
                    }
                    Row zpRowRef = fragment.giftRow;
                    if (zpRowRef != null) {
                        String text = fragment.remarkEdit.getText().toString();
                        int index = zpRowRef.table.getFieldIndex("bz");
                        zpRowRef.values[index] = text;
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }

        // All ten numeric edits, covering quantities, prices, amount and gifts, report their
        // delayed text changes to this fragment.
        this.largeQtyEdit.setOnTextChangedDelayListener(this);
        this.middleQtyEdit.setOnTextChangedDelayListener(this);
        this.smallQtyEdit.setOnTextChangedDelayListener(this);
        this.largePriceEdit.setOnTextChangedDelayListener(this);
        this.middlePriceEdit.setOnTextChangedDelayListener(this);
        this.smallPriceEdit.setOnTextChangedDelayListener(this);
        this.amountEdit.setOnTextChangedDelayListener(this);
        this.giftLargeEdit.setOnTextChangedDelayListener(this);
        this.giftMiddleEdit.setOnTextChangedDelayListener(this);
        this.giftSmallEdit.setOnTextChangedDelayListener(this);
        // The same blue highlight colour is set on the same ten edits.
        this.largeQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.middleQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.smallQtyEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.largePriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.middlePriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.smallPriceEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.giftLargeEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.giftMiddleEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.giftSmallEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));
        this.amountEdit.setCustomHighlightColor(this.getResources().getColor(R.color.blue_main));

        // From here on the screen is filled from templateRow, which is used without a null check
        // and must be set before the view is bound.
        ProductSaleFragment2 fragment = this;
        Row row = fragment.templateRow;
        fragment.clearAllFocus();
        // onCreate had loaded sale type 1201; here the value in the row's saleType field is passed
        // instead.
        fragment.loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));
        // With a conversion rate of 1, the large-unit and large-gift rows are hidden. Otherwise
        // the large labels show bigUnitName, and the price label gets the fixed prefix followed by
        // that name.
        if (fragment.product.conversionRate.intValue() == 1) {
            productLayout.setVisibility(View.GONE);
            giftLayout.setVisibility(View.GONE);
        } else {
            productStockText.setText(fragment.product.bigUnitName);
            ValueHelper.appendAndSetText(ValueHelper.newBuilder("元/"), fragment.product.bigUnitName, productLabel);
            giftLargeLabel.setText(fragment.product.bigUnitName);
        }
        // The middle-unit rows become visible only when midUnitRatio is non-zero. The small-unit
        // labels below are filled in every case.
        if (fragment.product.midUnitRatio != 0) {
            largeUnitLayout.setVisibility(View.VISIBLE);
            largeUnitLabel.setText(fragment.product.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), fragment.product.midUnitName, productUnitLabel);
            giftMiddleLayout.setVisibility(View.VISIBLE);
            giftMiddleLabel.setText(fragment.product.midUnitName);
        }
        middleLabel.setText(fragment.product.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), fragment.product.smallUnit, smallUnitLabel);
        giftSmallLabel.setText(fragment.product.smallUnit);
        // All nine quantity and price edits start empty. Saved values are written further down
        // only if the row has a non-zero quantity.
        largeQtyEdit.setText("");
        largePriceEdit.setText("");
        giftLargeEdit.setText("");
        middleQtyEdit.setText("");
        middlePriceEdit.setText("");
        giftMiddleEdit.setText("");
        smallQtyEdit.setText("");
        smallPriceEdit.setText("");
        giftSmallEdit.setText("");
        // With a rate of 1, both quantity summaries get empty names for the large and middle
        // units, so only the small unit name appears.
        if (fragment.product.conversionRate.intValue() == 1) {
            productQuantityView.setUnitNames("", "", fragment.product.smallUnit);
            fragment.giftQuantityView.setUnitNames("", "", fragment.product.smallUnit);
        } else {
            productQuantityView.setUnitNames(fragment.product.bigUnitName, fragment.product.midUnitName, fragment.product.smallUnit);
            StatisticsQuantityView giftQuantity = fragment.giftQuantityView;
            giftQuantity.setUnitNames(fragment.product.bigUnitName, fragment.product.midUnitName, fragment.product.smallUnit);
        }
        // Default price: buildPriceParams produces the parameters, and updatePrice receives
        // priceValue times saleType.price. For example, a priceValue of 10 and a sale type price
        // of 0.5 give 5. The row's own jgjb and price overwrite these params further down.
        productNameText.setText(fragment.saleType.name);
        fragment.priceParams = fragment.buildPriceParams();
        priceText.setText(fragment.priceParams.getPriceTypeName());
        fragment.updatePrice(fragment.priceParams.priceValue.multiply(fragment.saleType.price), 0);
        amountEdit.setText("");
        // Price and amount edits are editable only when the session allows discounts; otherwise
        // all four are disabled.
        if (UserSession.isDiscountAllowed()) {
            smallPriceEdit.setEnabled(true);
            middlePriceEdit.setEnabled(true);
            largePriceEdit.setEnabled(true);
            amountEdit.setEnabled(true);
        } else {
            smallPriceEdit.setEnabled(false);
            middlePriceEdit.setEnabled(false);
            largePriceEdit.setEnabled(false);
            amountEdit.setEnabled(false);
        }
        // With sortOrder 1 the date and stock line is hidden, and the whole else block is skipped.
        // That includes the delivery date fill and the resets of the quantities and amountValue.
        if (fragment.product.sortOrder == 1) {
            unitsLayout.setVisibility(View.GONE);
        } else {
            int visibility;
            Row row2 = fragment.templateRow;
            Date date = row2.getDate(row2.table.getFieldIndex("producedate"));
            unitLabel.setText(DateUtils.formatDate(date));
            TextView unitLabelRef = unitLabel;
            // 0 and 8 are View.VISIBLE and View.GONE. The date label shows only when the session
            // has company info or is uploading.
            if (UserSession.hasCompanyInfo || UserSession.isUploading) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            unitLabelRef.setVisibility(visibility);

            // Outside customer mode the stock line shows masked "**" text with unit names instead
            // of a count. A second masked part with smallUnit is added only when the rate is not
            // 1.
            if (!UserSession.isCustomerMode) {
                String stockText = ValueHelper.newBuilder("**").append(fragment.product.bigUnitName).toString();
                if (fragment.product.conversionRate.intValue() != 1) {
                    stockText = ValueHelper.newBuilderPair(stockText, "**").append(fragment.product.smallUnit).toString();
                }
                unitText.setText(stockText);
            } else {
                // In customer mode the stock count is fetched for the product, warehouse and
                // produce date, then formatted across the three units. A count of 0 shows a fixed
                // text instead.
                int stockCount = SalesRepository.getStockCount(fragment.product.getDisplayId(), fragment.sessionInfo.warehouseId, date);
                if (stockCount != 0) {
                    String stockValue = SalesQueries.formatLongQuantityThreeUnits(
                            stockCount,
                            fragment.product.conversionRate.intValue(),
                            fragment.product.bigUnitName,
                            fragment.product.smallUnit,
                            fragment.product.midUnitRatio,
                            fragment.product.midUnitName);
                    ValueHelper.setViewConcat("   库存：", stockValue, unitText);
                } else {
                    unitText.setText("无库存");
                }
            }

            // The delivery date field is filled only when the stored date differs from
            // DateUtils.defaultDate(); otherwise it is cleared. This method assigns productRow and
            // giftRow only further down.
            Row row3 = fragment.templateRow;
            Date deliveryDate = row3.getDate(row3.table.getFieldIndex("dyyscrq"));
            if (deliveryDate.compareTo(DateUtils.defaultDate()) != 0) {
                deliveryDateEdit.setText(DateUtils.formatDate(deliveryDate));
            } else {
                deliveryDateEdit.setText("");
            }
            remarkEdit.setText("");
            // The running quantities and the amount are zeroed before refreshQuantityViews, so the
            // summaries start from nothing.
            fragment.largeQty = fragment.middleQty = fragment.smallQty = BigDecimal.ZERO;
            fragment.amountValue = BigDecimal.ZERO;
            fragment.refreshQuantityViews();
        }
        // The saved price type and price overwrite the defaults set above. applyPrice and
        // showPrice then run, in that order, on the same params object.
        fragment.priceParams.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        fragment.priceParams.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        fragment.applyPrice(fragment.priceParams);
        fragment.showPrice(fragment.priceParams);
        // The three saved quantities decide both which fields receive values and whether the row
        // is bound. If all are zero, every quantity edit stays empty and no row is bound.
        BigDecimal bigQty = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal midQty = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal smallQty = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        boolean allZero = bigQty.compareTo(BigDecimal.ZERO) == 0
                && midQty.compareTo(BigDecimal.ZERO) == 0
                && smallQty.compareTo(BigDecimal.ZERO) == 0;

        // Saved quantities go into the gift fields for sale type 1202, otherwise into the regular fields
        if (fragment.saleType.id == 1202) {
            if (!allZero) {
                fragment.giftLargeEdit.setText(ConvertUtils.formatDecimal(bigQty));
                fragment.giftMiddleEdit.setText(ConvertUtils.formatDecimal(midQty));
                fragment.giftSmallEdit.setText(ConvertUtils.formatDecimal(smallQty));

                // Focus goes to the first non-zero unit in large, middle, small order, with its
                // text selected. For example, 0, 4, 2 focuses the middle edit, and 0, 0, 2 focuses
                // the small one.
                boolean focused = false;
                if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                    fragment.giftLargeEdit.requestFocus();
                    fragment.giftLargeEdit.selectAll();
                    focused = true;
                }
                if (!focused && midQty.compareTo(BigDecimal.ZERO) != 0) {
                    fragment.giftMiddleEdit.requestFocus();
                    fragment.giftMiddleEdit.selectAll();
                    focused = true;
                }
                if (!focused && smallQty.compareTo(BigDecimal.ZERO) != 0) {
                    fragment.giftSmallEdit.requestFocus();
                    fragment.giftSmallEdit.selectAll();
                }

                // The row becomes giftRow (or productRow below) only when it has a non-zero quantity.
                // The text watchers then write into it. RowIndex goes up by one each time a row is
                // bound.
                fragment.giftRow = row;
                Integer rowIndex = ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1);
                row.extras.put("RowIndex", rowIndex);
                // Each bound row is tagged with rowType and with the warehouse id as text, the
                // same way in both branches.
                fragment.giftRow.extras.put("type", fragment.rowType);
                fragment.giftRow.extras.put("ckid", fragment.sessionInfo.warehouseId.toString());
            }
        } else if (!allZero) {
            // Regular sale types fill the three regular quantity edits and use the same
            // first-non-zero focus rule as the gift branch.
            fragment.largeQtyEdit.setText(ConvertUtils.formatDecimal(bigQty));
            fragment.middleQtyEdit.setText(ConvertUtils.formatDecimal(midQty));
            fragment.smallQtyEdit.setText(ConvertUtils.formatDecimal(smallQty));

            boolean focused = false;
            if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                fragment.largeQtyEdit.requestFocus();
                fragment.largeQtyEdit.selectAll();
                focused = true;
            }
            if (!focused && midQty.compareTo(BigDecimal.ZERO) != 0) {
                fragment.middleQtyEdit.requestFocus();
                fragment.middleQtyEdit.selectAll();
                focused = true;
            }
            if (!focused && smallQty.compareTo(BigDecimal.ZERO) != 0) {
                fragment.smallQtyEdit.requestFocus();
                fragment.smallQtyEdit.selectAll();
            }

            // Only the regular branch restores the saved amount; for a gift row, amountEdit stays
            // as cleared earlier.
            BigDecimal amountValue = row.getDecimal(row.table.getFieldIndex("amount"), -1);
            fragment.amountEdit.setText(ConvertUtils.formatDecimal(amountValue));

            fragment.productRow = row;
            Integer rowIndex = ValueHelper.addBoxed((Integer) row.getExtra("RowIndex"), 1);
            row.extras.put("RowIndex", rowIndex);
            fragment.productRow.extras.put("type", fragment.rowType);
            fragment.productRow.extras.put("ckid", fragment.sessionInfo.warehouseId.toString());
        }

        // The delivery date edit follows the same visibility rule as the date label above.
        int deliveryDateVisibility;
        EditText deliveryDateView = fragment.deliveryDateEdit;
        if (UserSession.hasCompanyInfo || UserSession.isUploading) {
            deliveryDateVisibility = 0;
        } else {
            deliveryDateVisibility = 8;
        }
        deliveryDateView.setVisibility(deliveryDateVisibility);

        // The row's dyyscrq text is compared with a fixed literal: on a match the field is
        // cleared, otherwise it shows that text. editEquals skips setText when the field already
        // matches. Each setText fires the watcher, which writes into productRow or giftRow, and
        // these are bound by now when quantities exist.
        String deliveryDateText = row.getString(row.table.getFieldIndex("dyyscrq"));
        if (deliveryDateText.equals("2000-01-01")) {
            if (!ValueHelper.editEquals(fragment.deliveryDateEdit, "")) {
                fragment.deliveryDateEdit.setText("");
            }
        } else if (!ValueHelper.editEquals(fragment.deliveryDateEdit, deliveryDateText)) {
            fragment.deliveryDateEdit.setText(deliveryDateText);
        }

        // The remark is restored last. With a bound row, this setText writes the same bz value
        // back through the watcher.
        fragment.remarkEdit.setText(row.getString(row.table.getFieldIndex("bz")));
        fragment.refreshQuantityViews();
        // setDigits(2) is applied to the amount edit only, not to the quantity or price edits.
        fragment.amountEdit.setDigits(2);

        // The same ten numeric edits are handed to the activity so it can attach its focus
        // listeners.
        EditText[] fields = {
                fragment.largeQtyEdit,
                fragment.middleQtyEdit,
                fragment.smallQtyEdit,
                fragment.largePriceEdit,
                fragment.middlePriceEdit,
                fragment.smallPriceEdit,
                fragment.amountEdit,
                fragment.giftLargeEdit,
                fragment.giftMiddleEdit,
                fragment.giftSmallEdit
        };
        fragment.activity.attachFocusListeners(fields);

        // Two mirror-image rotations about the view centre, 0 to 180 degrees and back, each
        // lasting 100 ms. setFillAfter keeps the final angle, so the arrow stays turned once the
        // animation ends.
        fragment.expandAnim = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        fragment.expandAnim.setDuration(100L);
        fragment.expandAnim.setFillAfter(true);
        fragment.collapseAnim = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        fragment.collapseAnim.setDuration(100L);
        fragment.collapseAnim.setFillAfter(true);
        // LayoutWidthAdjuster receives the fragment and is called when the footer's view tree lays
        // out.
        fragment.footerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthAdjuster(fragment));

        // Gift quantities stay disabled when sale type 1202 is not available
        if (fragment.saleTypeList.findRow("id", "1202") == null) {
            fragment.giftLargeEdit.setEnabled(false);
            fragment.giftMiddleEdit.setEnabled(false);
            fragment.giftSmallEdit.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle savedState) {
        // Make this fragment's notifier current while the base class is created
        OnViewChangedNotifier bus = viewBinder;
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(bus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        // Sale type 1201 is loaded before super.onCreate runs; onViewChanged later loads the type
        // stored in templateRow.
        loadSaleType(1201);

        super.onCreate(savedState);
        // Restoring previous leaves the notifier that was current before this call in place for
        // any other code.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public ProductSaleFragment2() {
        new HashMap<>();
    }

    /**
     * Returns null, not an exception, when no root view exists; this is why the lookups in
     * onViewChanged can yield null.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = rootView;
        if (view == null) return null;
        return view.findViewById(id);
    }

    /**
     * The base class may already supply a view. Only when it returns null is fragment_clddsb
     * inflated, without attaching it to container, because the framework adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = super.onCreateView(inflater, container, savedState);
        rootView = view;
        if (view == null) {
            rootView = inflater.inflate(R.layout.fragment_clddsb, container, false);
        }
        return rootView;
    }

    /**
     * rootView and each view field assigned in onViewChanged are set to null after the base class
     * tears its view down. A new view goes through onViewChanged again and reassigns them.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        productLayout = null;
        productStockText = null;
        productLabel = null;
        largeQtyEdit = null;
        largePriceEdit = null;
        largeSubButton = null;
        largeAddButton = null;
        largeUnitLayout = null;
        largeUnitLabel = null;
        productUnitLabel = null;
        middleQtyEdit = null;
        middlePriceEdit = null;
        middleSubButton = null;
        middleAddButton = null;
        middleLabel = null;
        smallUnitLabel = null;
        smallQtyEdit = null;
        smallPriceEdit = null;
        smallSubButton = null;
        xdwAddButton = null;
        summaryLayout = null;
        productNameText = null;
        amountEdit = null;
        priceLayout = null;
        priceText = null;
        unitsLayout = null;
        unitLabel = null;
        unitText = null;
        deliveryDateEdit = null;
        remarkEdit = null;
        productQuantityView = null;
        giftLayout = null;
        giftLargeEdit = null;
        giftLargeLabel = null;
        giftLargeSubButton = null;
        giftLargeAddButton = null;
        giftMiddleLayout = null;
        giftMiddleEdit = null;
        giftMiddleLabel = null;
        giftMiddleSubButton = null;
        giftMiddleAddButton = null;
        giftSmallLayout = null;
        giftSmallEdit = null;
        giftSmallLabel = null;
        giftSmallSubButton = null;
        giftSmallAddButton = null;
        expandIcon = null;
        expandedPanel = null;
        collapsedPanel = null;
        giftQuantityView = null;
        totalText = null;
        footerLayout = null;
        giftStockErrorText = null;
        priceErrorText = null;
    }

    /**
     * Binding runs after the base class's onViewCreated, so onViewChanged sees the created view.
     * notifyViewChanged reaches the listener that onCreate registered on viewBinder.
     */
    @Override
    public void onViewCreated(View view, Bundle savedState) {
        super.onViewCreated(view, savedState);
        viewBinder.notifyViewChanged(this);
    }
}
