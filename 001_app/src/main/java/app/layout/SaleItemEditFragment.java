/*
 * Binds a sale-line editing form to a stored order row and keeps the two in step. The lifecycle
 * runs in a fixed order: onCreate makes listenerRegistry the current notifier and registers this
 * object, onCreateView keeps the root view, and onViewCreated notifies the registry, which calls
 * onViewChanged. onViewChanged then finds every view through internalFindViewById, wires click and
 * text listeners, sets up unit rows and stock figures, and copies quantities, price and remark
 * from baseOrderLine into either the sale inputs or the gift inputs. State inherited from
 * SaleOrderActivity (baseOrderLine, currentOrderLine, giftOrderLine, productInfo, priceInfo,
 * saleType) links these steps, and onDestroyView clears the view fields again.
 */
package app.layout;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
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
 * Extends SaleOrderActivity, so every view field, row, product and price object used here is
 * inherited state. It implements HasViews so the notifier can find views through
 * internalFindViewById, and OnViewChangedListener so onViewChanged runs once the view exists.
 */
public final class SaleItemEditFragment extends SaleOrderActivity implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated layout. It is null before onCreateView and again after onDestroyView,
     * and internalFindViewById returns null in both cases.
     */
    public View rootView;
    /**
     * Notifier private to this object. onCreate fills it and onViewCreated fires it, and that
     * firing is the only path into onViewChanged.
     */
    public final OnViewChangedNotifier listenerRegistry = new OnViewChangedNotifier();

    public SaleItemEditFragment() {
        // leftover allocation, the map is never kept
        new HashMap<>();
    }

    /**
     * Runs once per created view, from onViewCreated. Its order matters: views are found first,
     * then listeners are attached, then the form is cleared, and only after that are stored values
     * copied in. Any text the code sets after the delayed-change listeners are attached can reach
     * this object as a change callback.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {
        // Each lookup goes through internalFindViewById and so searches only under rootView. The
        // casts assume the layout has views of these types under these ids.
        this.bigUnitLayoutWrap = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
        this.bigUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
        this.bigUnitText2 = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
        this.largeQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
        this.largePriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
        this.midUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
        this.midUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
        this.midUnitText2 = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
        this.midQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
        this.midPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
        this.smallUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llxdw_layout);
        this.smallUnitText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
        this.smallUnitText2 = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
        this.smallQtyEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
        this.smallPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
        this.saleTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
        this.saleTypeText = (TextView) viewFinder.internalFindViewById(R.id.comType);
        this.amountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
        this.priceLevelLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
        this.priceLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb_name);
        this.productionDateLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
        this.stockText = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
        this.remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
        this.summaryView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
        this.giftBigUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
        this.giftBigUnitEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
        this.giftBigUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
        this.giftMidUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
        this.giftMidUnitEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
        this.giftMidUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
        this.giftSmallUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
        this.giftSmallUnitEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
        this.giftSmallUnitText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
        this.arrowIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
        this.expandPanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
        this.collapsePanel = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
        this.collapsedSummaryView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
        this.amountLabel = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
        this.bigUnitLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
        this.giftErrorText = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
        this.quantityErrorText = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
        this.warehouseDateText = (TextView) viewFinder.internalFindViewById(R.id.tv_zck_scrq);
        this.mainStockText = (TextView) viewFinder.internalFindViewById(R.id.tv_zck_kc);
        // These clickable views are kept only as locals because nothing outside this method needs
        // them after their listeners are set.
        View saleTypeIcon = viewFinder.internalFindViewById(R.id.comTypeImg);
        View deleteButton = viewFinder.internalFindViewById(R.id.tv_delete);
        View bigSubButton = viewFinder.internalFindViewById(R.id.ddwSub);
        View bigAddButton = viewFinder.internalFindViewById(R.id.ddwAdd);
        View midSubButton = viewFinder.internalFindViewById(R.id.zdwSub);
        View midAddButton = viewFinder.internalFindViewById(R.id.zdwAdd);
        View smallSubButton = viewFinder.internalFindViewById(R.id.xdwSub);
        View smallAddButton = viewFinder.internalFindViewById(R.id.xdwAdd);
        View giftBigAddButton = viewFinder.internalFindViewById(R.id.ddw_zp_add);
        View giftBigSubButton = viewFinder.internalFindViewById(R.id.ddw_zp_sub);
        View giftMidAddButton = viewFinder.internalFindViewById(R.id.zdw_zp_add);
        View giftMidSubButton = viewFinder.internalFindViewById(R.id.zdw_zp_sub);
        View giftSmallAddButton = viewFinder.internalFindViewById(R.id.xdw_zp_add);
        View giftSmallSubButton = viewFinder.internalFindViewById(R.id.xdw_zp_sub);
        // The sale-type row, its text and its icon all open the same sale-type dialog, so a tap
        // anywhere on that row behaves the same. Each null check skips a view the layout does not
        // contain.
        LinearLayout typeLayout = this.saleTypeLayout;
        if (typeLayout != null) {
            typeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.showSaleTypeDialog();
                }
            });
        }
        TextView typeText = this.saleTypeText;
        if (typeText != null) {
            typeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (saleTypeIcon != null) {
            saleTypeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.showSaleTypeDialog();
                }
            });
        }
        // The price-level row and its label both open the price dialog.
        LinearLayout levelLayout = this.priceLevelLayout;
        if (levelLayout != null) {
            levelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.showPriceDialog();
                }
            });
        }
        TextView levelText = this.priceLabel;
        if (levelText != null) {
            levelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.showPriceDialog();
                }
            });
        }
        // The arrow and the collapsed count panel both call togglePanel, so either one expands or
        // collapses the detail area.
        ImageView arrow = this.arrowIcon;
        if (arrow != null) {
            arrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.togglePanel();
                }
            });
        }
        ViewGroup countLayout = this.collapsePanel;
        if (countLayout != null) {
            countLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.togglePanel();
                }
            });
        }
        // The delete button first checks whether there is anything to delete. If there is, it
        // builds a summary of the entered sale and gift quantities and asks for confirmation
        // before anything is removed.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    boolean saleEmpty;
                    boolean giftEmpty;
                    SaleItemEditFragment fragment = SaleItemEditFragment.this;
                    // Sale quantities are read from the text with a default of zero, so an empty
                    // box counts as 0. Gift quantities are read through
                    // ValueHelper.parseChangedDecimal from the gift inputs.
                    BigDecimal bigCount = ConvertUtils.toBigDecimalOrZero(fragment.largeQtyEdit.getText());
                    BigDecimal midCount = ConvertUtils.toBigDecimalOrZero(fragment.midQtyEdit.getText());
                    BigDecimal smallCount = ConvertUtils.toBigDecimalOrZero(fragment.smallQtyEdit.getText());
                    BigDecimal giftBigCount = ValueHelper.parseChangedDecimal(fragment.giftBigUnitEdit);
                    BigDecimal giftMidCount = ValueHelper.parseChangedDecimal(fragment.giftMidUnitEdit);
                    BigDecimal giftSmallCount = ValueHelper.parseChangedDecimal(fragment.giftSmallUnitEdit);
                    // compareTo is used instead of equals so that values with different scales,
                    // such as 0.00 and 0, both count as zero. A group is empty only when all three
                    // of its tiers are zero.
                    if (BigDecimal.ZERO.compareTo(bigCount) == 0 && BigDecimal.ZERO.compareTo(midCount) == 0 && BigDecimal.ZERO.compareTo(smallCount) == 0) {
                        saleEmpty = true;
                    } else {
                        saleEmpty = false;
                    }
                    if (BigDecimal.ZERO.compareTo(giftBigCount) == 0 && BigDecimal.ZERO.compareTo(giftMidCount) == 0 && BigDecimal.ZERO.compareTo(giftSmallCount) == 0) {
                        giftEmpty = true;
                    } else {
                        giftEmpty = false;
                    }
                    // With no sale and no gift quantity, the handler only shows a toast and
                    // returns, and no dialog opens.
                    if (saleEmpty && giftEmpty) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }
                    // The message starts empty, so when only gifts are present it consists of the
                    // gift part alone.
                    String message = "";
                    if (!saleEmpty) {
                        String str = "";
                        // The tiers are appended big, then middle, then small, and any zero tier
                        // is skipped. For example, 2 big and 5 small with no middle gives "2" +
                        // bigUnitName + "5" + smallUnit. toPlainString keeps a value such as 1E+1
                        // written out as 10.
                        if (BigDecimal.ZERO.compareTo(bigCount) != 0) {
                            str = bigCount.toPlainString() + fragment.productInfo.bigUnitName;
                        }
                        if (BigDecimal.ZERO.compareTo(midCount) != 0) {
                            StringBuilder newBuilder2 = ValueHelper.newBuilder(str);
                            String plainString2 = midCount.toPlainString();
                            newBuilder2.append(plainString2);
                            newBuilder2.append(fragment.productInfo.midUnitName);
                            str = newBuilder2.toString();
                        }
                        if (BigDecimal.ZERO.compareTo(smallCount) != 0) {
                            StringBuilder newBuilder3 = ValueHelper.newBuilder(str);
                            String plainString3 = smallCount.toPlainString();
                            newBuilder3.append(plainString3);
                            newBuilder3.append(fragment.productInfo.smallUnit);
                            str = newBuilder3.toString();
                        }
                        // The sale part is combined with the current text of the sale-type view,
                        // the separator "，", the quantity string and a trailing newline.
                        StringBuilder builder = new StringBuilder();
                        message = ValueHelper.buildTextLine(fragment.saleTypeText, builder, "，", str, "\n");
                    }
                    String str3 = "";
                    // The gift part is built the same way from the gift inputs and joined after
                    // the sale part with its own prefix. When both parts are present, the message
                    // lists the sale first and the gift second.
                    if (!giftEmpty) {
                        if (BigDecimal.ZERO.compareTo(giftBigCount) != 0) {
                            str3 = giftBigCount.toPlainString() + fragment.productInfo.bigUnitName;
                        }
                        if (BigDecimal.ZERO.compareTo(giftMidCount) != 0) {
                            StringBuilder newBuilder5 = ValueHelper.newBuilder(str3);
                            String plainString5 = giftMidCount.toPlainString();
                            newBuilder5.append(plainString5);
                            newBuilder5.append(fragment.productInfo.midUnitName);
                            str3 = newBuilder5.toString();
                        }
                        if (BigDecimal.ZERO.compareTo(giftSmallCount) != 0) {
                            StringBuilder newBuilder6 = ValueHelper.newBuilder(str3);
                            String plainString6 = giftSmallCount.toPlainString();
                            newBuilder6.append(plainString6);
                            newBuilder6.append(fragment.productInfo.smallUnit);
                            str3 = newBuilder6.toString();
                        }
                        message = ValueHelper.join(message, "赠品，", str3, "\n");
                    }
                    // The question text is placed before the summary, and the dialog uses the
                    // activity as its context. Deletion happens only through the ExpandCallback
                    // set as the dialog listener, which is given this fragment.
                    String confirmMessage = ValueHelper.concat("您确定要删除吗？\n", message);
                    ConfirmDialog.Builder dialogBuilder = new ConfirmDialog.Builder(fragment.activity);
                    dialogBuilder.setTitle(R.string.tag);
                    dialogBuilder.message = confirmMessage;
                    dialogBuilder.setPositiveButton(R.string.delete);
                    dialogBuilder.setNegativeButton(R.string.cancel);
                    dialogBuilder.listener = new ExpandCallback(fragment);
                    dialogBuilder.show();
                }
            });
        }
        // The minus and plus buttons of each tier share one handler and pass the clicked view to
        // it. That view is the only thing that differs between the two calls of a pair.
        if (bigSubButton != null) {
            bigSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onBigUnitStep(view);
                }
            });
        }
        if (bigAddButton != null) {
            bigAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onBigUnitStep(view);
                }
            });
        }
        if (midSubButton != null) {
            midSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onMidUnitStep(view);
                }
            });
        }
        if (midAddButton != null) {
            midAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onMidUnitStep(view);
                }
            });
        }
        if (smallSubButton != null) {
            smallSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onSmallUnitStep(view);
                }
            });
        }
        if (smallAddButton != null) {
            smallAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onSmallUnitStep(view);
                }
            });
        }
        // The gift tier buttons follow the same pairing: add and subtract for one tier both call
        // that tier's gift handler with the clicked view.
        if (giftBigAddButton != null) {
            giftBigAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftBigUnitStep(view);
                }
            });
        }
        if (giftBigSubButton != null) {
            giftBigSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftBigUnitStep(view);
                }
            });
        }
        if (giftMidAddButton != null) {
            giftMidAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftMidUnitStep(view);
                }
            });
        }
        if (giftMidSubButton != null) {
            giftMidSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftMidUnitStep(view);
                }
            });
        }
        if (giftSmallAddButton != null) {
            giftSmallAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftSmallUnitStep(view);
                }
            });
        }
        if (giftSmallSubButton != null) {
            giftSmallSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment.this.onGiftSmallUnitStep(view);
                }
            });
        }
        // Tapping the remark field opens an edit dialog tied to that field instead of relying only
        // on inline typing.
        EditText editText = this.remarkEdit;
        if (editText != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    SaleItemEditFragment fragment = SaleItemEditFragment.this;
                    UiHelper.showEditDialog(fragment.remarkEdit, fragment.activity);
                }
            });
        }
        // This looks up the same id as remarkEdit, so the watcher is attached to the remark field
        // itself. Any change there, including text set from code, runs onTextChanged.
        TextView remarkText = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
        if (remarkText != null) {
            remarkText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The remark is written into field "bz" of each bound row that is not null. A
                    // remark set while neither row is bound is not stored anywhere by this
                    // watcher.
                    SaleOrderActivity saleOrderActivity = SaleItemEditFragment.this;
                    Row currentOrderLine = saleOrderActivity.currentOrderLine;
                    if (currentOrderLine != null) {
                        String remark = saleOrderActivity.remarkEdit.getText().toString();
                        // The row stores values in an array indexed by the table's field position.
                        // The write depends on the table having a "bz" field.
                        currentOrderLine.values[currentOrderLine.table.getFieldIndex("bz")] = remark;
                    }
                    Row giftOrderLine = saleOrderActivity.giftOrderLine;
                    if (giftOrderLine != null) {
                        String remark2 = saleOrderActivity.remarkEdit.getText().toString();
                        giftOrderLine.values[giftOrderLine.table.getFieldIndex("bz")] = remark2;
                    }
                }
            });
        }
        // This object receives the delayed change callbacks for all ten numeric inputs: three sale
        // quantities, three prices, the amount and three gift quantities. Edits in these fields
        // therefore reach the inherited change handling after a delay instead of on every
        // keystroke.
        this.largeQtyEdit.setOnTextChangedDelayListener(this);
        this.midQtyEdit.setOnTextChangedDelayListener(this);
        this.smallQtyEdit.setOnTextChangedDelayListener(this);
        this.largePriceEdit.setOnTextChangedDelayListener(this);
        this.midPriceEdit.setOnTextChangedDelayListener(this);
        this.smallPriceEdit.setOnTextChangedDelayListener(this);
        this.amountEdit.setOnTextChangedDelayListener(this);
        this.giftBigUnitEdit.setOnTextChangedDelayListener(this);
        this.giftMidUnitEdit.setOnTextChangedDelayListener(this);
        this.giftSmallUnitEdit.setOnTextChangedDelayListener(this);
        // All ten numeric inputs get the same highlight colour from the blue_main resource.
        this.largeQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.midQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.smallQtyEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.largePriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.midPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.smallPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.giftBigUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.giftMidUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.giftSmallUnitEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // baseOrderLine is the row being edited. It must not be null here, because its fields are
        // read directly below.
        Row baseOrderLine = this.baseOrderLine;
        // Focus is cleared before the stored sale type is applied and before fields are filled, so
        // focus can later be given only to the restored field, at the restore step below.
        clearFocusAll();
        applySaleType(baseOrderLine.getInt(baseOrderLine.table.getFieldIndex("saleType")));
        // A conversionRate whose int value is 1 hides the big-unit rows for both sale and gift.
        // Otherwise the big-unit names are filled in. The price label is "元/" followed by the unit
        // name, so a unit name X shows as "元/X".
        if (this.productInfo.conversionRate.intValue() == 1) {
            this.bigUnitLayoutWrap.setVisibility(View.GONE);
            this.giftBigUnitLayout.setVisibility(View.GONE);
        } else {
            this.bigUnitText.setText(this.productInfo.bigUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.bigUnitName, this.bigUnitText2);
            this.giftBigUnitText.setText(this.productInfo.bigUnitName);
        }
        // The middle-unit rows are shown only when midUnitRatio is not 0. When it is 0, their
        // visibility is left as the layout sets it.
        if (this.productInfo.midUnitRatio != 0) {
            this.midUnitLayout.setVisibility(View.VISIBLE);
            this.midUnitText.setText(this.productInfo.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.midUnitName, this.midUnitText2);
            this.giftMidUnitLayout.setVisibility(View.VISIBLE);
            this.giftMidUnitText.setText(this.productInfo.midUnitName);
        }
        // The small unit is always labelled because, unlike the other two tiers, it has no
        // condition to hide it.
        this.smallUnitText.setText(this.productInfo.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.productInfo.smallUnit, this.smallUnitText2);
        this.giftSmallUnitText.setText(this.productInfo.smallUnit);
        // All nine quantity and price inputs are cleared before any stored value is restored.
        // Because the delayed listeners are already attached, each cleared field may report a
        // change.
        this.largeQtyEdit.setText("");
        this.largePriceEdit.setText("");
        this.giftBigUnitEdit.setText("");
        this.midQtyEdit.setText("");
        this.midPriceEdit.setText("");
        this.giftMidUnitEdit.setText("");
        this.smallQtyEdit.setText("");
        this.smallPriceEdit.setText("");
        this.giftSmallUnitEdit.setText("");
        // With a conversionRate of 1, both summary views get only the small unit name, and empty
        // names for the other two tiers.
        if (this.productInfo.conversionRate.intValue() == 1) {
            this.summaryView.setUnitNames("", "", this.productInfo.smallUnit);
            this.collapsedSummaryView.setUnitNames("", "", this.productInfo.smallUnit);
        } else {
            this.summaryView.setUnitNames(this.productInfo.bigUnitName, this.productInfo.midUnitName, this.productInfo.smallUnit);
            this.collapsedSummaryView.setUnitNames(this.productInfo.bigUnitName, this.productInfo.midUnitName, this.productInfo.smallUnit);
        }
        // The sale type name and the price-type label come from freshly built state. The built
        // PriceInfo is kept in this.priceInfo and then overwritten from the stored row below.
        this.saleTypeText.setText(this.saleType.name);
        PriceInfo priceInfo = this.priceInfo = buildPriceInfo();
        this.priceLabel.setText(priceInfo.getPriceTypeName());
        // The starting price is the built price times saleType.price, passed with 0 as the second
        // argument. For example, 12.5 × 0.5 gives 6.25.
        updatePriceFields(this.priceInfo.priceValue.multiply(this.saleType.price), 0);
        this.amountEdit.setText("");
        // The three price inputs and the amount input are editable only when
        // productInfo.isLockedQuantity() returns true. Otherwise all four are disabled, so only
        // quantities can be entered.
        if (this.productInfo.isLockedQuantity()) {
            this.smallPriceEdit.setEnabled(true);
            this.midPriceEdit.setEnabled(true);
            this.largePriceEdit.setEnabled(true);
            this.amountEdit.setEnabled(true);
        } else {
            this.smallPriceEdit.setEnabled(false);
            this.midPriceEdit.setEnabled(false);
            this.largePriceEdit.setEnabled(false);
            this.amountEdit.setEnabled(false);
        }
        // A sortOrder of 1 hides the production-date area and skips all the stock lookups below.
        // It also skips the reset of remark, the last quantities and totalAmount that happens at
        // the end of this branch.
        if (this.productInfo.sortOrder == 1) {
            this.productionDateLayout.setVisibility(View.GONE);
        } else {
            // The stored production date is used for stock queries only in online mode. Offline
            // queries ignore it.
            Date date = baseOrderLine.getDate(baseOrderLine.table.getFieldIndex("producedate"));
            int stock;
            // Which stock query runs depends on whether the main warehouse id equals the empty
            // GUID and on the online flag. Online queries first apply the production date and then
            // query by date. Offline queries call showMainStock and take a figure that does not
            // depend on the date.
            if (this.mainWarehouse.warehouseId.equals(GuidHelper.emptyGuid())) {
                if (UserSession.isOnlineMode) {
                    applyProductionDate(date);
                    stock = SalesQueries.getStockQuantity(this.productInfo.productId, date);
                } else {
                    int availableStock = SalesQueries.getAvailableStock(this.productInfo.productId);
                    showMainStock();
                    stock = availableStock;
                }
            } else if (UserSession.isOnlineMode) {
                applyProductionDate(date);
                stock = SalesQueries.getStockBalance(this.productInfo.productId, this.mainWarehouse.warehouseId, date);
            } else {
                int stockOnHand = SalesQueries.getStockOnHand(this.productInfo.productId, this.mainWarehouse.warehouseId);
                showMainStock();
                stock = stockOnHand;
            }
            // Whichever branch ran, the main-warehouse figure is formatted by productInfo and
            // shown in mainStockText.
            this.mainStockText.setText(this.productInfo.formatQuantity(stock));
            Date date2 = baseOrderLine.getDate(baseOrderLine.table.getFieldIndex("producedate"));
            // Car-warehouse stock is queried only when isCachedMode is set, by date when online
            // and as current stock on hand when offline. A result of 0 shows a no-stock message
            // instead of the formatted count.
            if (UserSession.isCachedMode) {
                int carStock;
                if (UserSession.isOnlineMode) {
                    carStock = SalesQueries.queryDailyStock(this.productInfo.productId, this.carWarehouse.warehouseId, date2);
                } else {
                    carStock = SalesQueries.getStockOnHand(this.productInfo.productId, this.carWarehouse.warehouseId);
                }
                String formatCount = this.productInfo.formatQuantity(carStock);
                TextView stockView = this.stockText;
                StringBuilder newBuilder2 = ValueHelper.newBuilder("车库:");
                if (carStock == 0) {
                    formatCount = "无库存";
                }
                ValueHelper.appendAndShow(newBuilder2, formatCount, stockView);
            } else if (this.productInfo.conversionRate.intValue() == 1) {
                ValueHelper.appendAndShow(ValueHelper.newBuilder("车库:**"), this.productInfo.bigUnitName, this.stockText);
            } else {
                ValueHelper.appendAndShow(ValueHelper.newBuilder("车库:**").append(this.productInfo.bigUnitName).append("**"), this.productInfo.smallUnit, this.stockText);
            }
            // The remark, the three last-quantity values and totalAmount go back to zero or empty
            // before refreshSummary redraws the counts. This happens only when the production-date
            // area is shown.
            this.remarkEdit.setText("");
            BigDecimal zero = BigDecimal.ZERO;
            this.lastLargeQty = zero;
            this.lastMidQty = zero;
            this.lastSmallQty = zero;
            this.totalAmount = zero;
            refreshSummary();
        }
        // The stored price type ("jgjb") and price replace the values from buildPriceInfo. The
        // earlier updatePriceFields call therefore used the built price, while the values applied
        // here come from the row.
        this.priceInfo.priceType = baseOrderLine.getInt(baseOrderLine.table.getFieldIndex("jgjb"));
        this.priceInfo.priceValue = baseOrderLine.getDecimal(baseOrderLine.table.getFieldIndex("price"), -1);
        applyPriceInfo(this.priceInfo);
        setPriceLabel(this.priceInfo);
        // The stored quantity of each tier is read from "dsl", "zsl" and "xsl", which are copied
        // into the big, middle and small inputs respectively.
        BigDecimal dsl = baseOrderLine.getDecimal(baseOrderLine.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = baseOrderLine.getDecimal(baseOrderLine.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = baseOrderLine.getDecimal(baseOrderLine.table.getFieldIndex("xsl"), -1);
        // set when at least one of the three quantities is nonzero
        boolean hasZeroQuantity;
        // The stored quantities are only restored when at least one of dsl, zsl or xsl is nonzero. A
        // row with all three zero is neither restored nor bound to currentOrderLine or
        // giftOrderLine.
        if (dsl.compareTo(BigDecimal.ZERO) == 0 && zsl.compareTo(BigDecimal.ZERO) == 0 && xsl.compareTo(BigDecimal.ZERO) == 0) {
            hasZeroQuantity = false;
        } else {
            hasZeroQuantity = true;
        }
        // When saleType.id is 1202, the stored quantities go into the gift inputs and the row is
        // bound as giftOrderLine. For any other id, they go into the sale inputs and the row
        // becomes currentOrderLine.
        if (this.saleType.id == 1202) {
            if (hasZeroQuantity) {
                this.giftBigUnitEdit.setText(ConvertUtils.formatDecimal(dsl));
                this.giftMidUnitEdit.setText(ConvertUtils.formatDecimal(zsl));
                this.giftSmallUnitEdit.setText(ConvertUtils.formatDecimal(xsl));
                // Focus and selection go to the first nonzero tier, big before middle before
                // small, so that typing replaces that value. For example, with dsl 0, zsl 3 and
                // xsl 1, the middle gift field gets focus.
                if (BigDecimal.ZERO.compareTo(dsl) != 0) {
                    this.giftBigUnitEdit.requestFocus();
                    this.giftBigUnitEdit.selectAll();
                } else if (BigDecimal.ZERO.compareTo(zsl) != 0) {
                    this.giftMidUnitEdit.requestFocus();
                    this.giftMidUnitEdit.selectAll();
                } else if (BigDecimal.ZERO.compareTo(xsl) != 0) {
                    this.giftSmallUnitEdit.requestFocus();
                    this.giftSmallUnitEdit.selectAll();
                }
                // Binding the row makes the remark watcher and the other inherited handlers write
                // into this same row object.
                this.giftOrderLine = baseOrderLine;
                // RowIndex is read as an Integer extra, passed with 1 to ValueHelper.addBoxed, and
                // the result is stored back in the row's extras.
                Integer rowIndex = ValueHelper.addBoxed((Integer) baseOrderLine.getExtra("RowIndex"), 1);
                baseOrderLine.extras.put("RowIndex", rowIndex);
                // The row is tagged with saleTypeId and with the car warehouse id as a string.
                // ckid comes from carWarehouse, not mainWarehouse.
                this.giftOrderLine.extras.put("type", this.saleTypeId);
                this.giftOrderLine.extras.put("ckid", this.carWarehouse.warehouseId.toString());
            }
        } else if (hasZeroQuantity) {
            this.largeQtyEdit.setText(ConvertUtils.formatDecimal(dsl));
            this.midQtyEdit.setText(ConvertUtils.formatDecimal(zsl));
            this.smallQtyEdit.setText(ConvertUtils.formatDecimal(xsl));
            if (BigDecimal.ZERO.compareTo(dsl) != 0) {
                this.largeQtyEdit.requestFocus();
                this.largeQtyEdit.selectAll();
            } else if (BigDecimal.ZERO.compareTo(zsl) != 0) {
                this.midQtyEdit.requestFocus();
                this.midQtyEdit.selectAll();
            } else if (BigDecimal.ZERO.compareTo(xsl) != 0) {
                this.smallQtyEdit.requestFocus();
                this.smallQtyEdit.selectAll();
            }
            // Only the sale path restores the stored amount. The gift path leaves the amount field
            // empty.
            BigDecimal amount = baseOrderLine.getDecimal(baseOrderLine.table.getFieldIndex("amount"), -1);
            this.amountEdit.setText(ConvertUtils.formatDecimal(amount));
            this.currentOrderLine = baseOrderLine;
            Integer rowIndex = ValueHelper.addBoxed((Integer) baseOrderLine.getExtra("RowIndex"), 1);
            baseOrderLine.extras.put("RowIndex", rowIndex);
            this.currentOrderLine.extras.put("type", this.saleTypeId);
            this.currentOrderLine.extras.put("ckid", this.carWarehouse.warehouseId.toString());
        }
        // The remark is set after any row has been bound, so the remark watcher copies the
        // restored text into that row's "bz" field. refreshSummary then recomputes the displayed
        // counts from the restored inputs.
        this.remarkEdit.setText(baseOrderLine.getString(baseOrderLine.table.getFieldIndex("bz")));
        refreshSummary();
        // The amount input gets a digit setting of 2 through setDigits.
        this.amountEdit.setDigits(2);
        // The same ten numeric inputs are handed to the activity's focus handling, in the order
        // big, middle and small quantity, the three prices, the amount, then the three gift
        // quantities.
        EditText[] inputs = {this.largeQtyEdit, this.midQtyEdit, this.smallQtyEdit, this.largePriceEdit, this.midPriceEdit, this.smallPriceEdit, this.amountEdit, this.giftBigUnitEdit, this.giftMidUnitEdit, this.giftSmallUnitEdit};
        this.activity.attachFocusListeners(inputs);
        // The two rotations turn the arrow from 0 to 180 degrees and back, about its centre, in
        // 100 ms each. setFillAfter(true) keeps the final angle after the animation ends, so the
        // arrow stays pointing the new way.
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.expandRotation = rotateAnimation;
        rotateAnimation.setDuration(100);
        this.expandRotation.setFillAfter(true);
        RotateAnimation rotateAnimation3 = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.collapseRotation = rotateAnimation3;
        rotateAnimation3.setDuration(100);
        this.collapseRotation.setFillAfter(true);
        // ExpandWidthListener is attached to the big-unit layout's tree observer, so it runs on
        // global layout passes of the view tree.
        ExpandWidthListener layoutListener = new ExpandWidthListener(this);
        this.bigUnitLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // When saleTypeTable has no row whose id is "1202", all three gift quantity inputs are
        // disabled. This happens even if the gift path above has already filled them.
        if (this.saleTypeTable.findRow("id", "1202") == null) {
            this.giftBigUnitEdit.setEnabled(false);
            this.giftMidUnitEdit.setEnabled(false);
            this.giftSmallUnitEdit.setEnabled(false);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // make this fragment's notifier current while the base class is created
        OnViewChangedNotifier notifier = this.listenerRegistry;
        // Making listenerRegistry the current notifier while registering puts this object into
        // that registry and not into whichever notifier was current before. The earlier notifier
        // is kept so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // A sale type of 1201 is applied before super.onCreate. onViewChanged later replaces it
        // with the stored row's saleType.
        applySaleType(1201);
        super.onCreate(bundle);
        // The previous notifier is restored after the base creation, so later registrations by
        // other objects do not land in this object's registry.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    /**
     * The base class may supply the view. When it returns null, the fragment_clyhsq layout is
     * inflated without attaching it to the container. Either way, the result is kept in rootView
     * so that lookups can search it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        this.rootView = view;
        if (view == null) {
            this.rootView = inflater.inflate(R.layout.fragment_clyhsq, container, false);
        }
        return this.rootView;
    }

    /**
     * The base view teardown runs first, and then every view reference this class fills is
     * cleared, so the object does not hold views after destruction. onViewChanged fills them again
     * if a new view is created.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        this.bigUnitLayoutWrap = null;
        this.bigUnitText = null;
        this.bigUnitText2 = null;
        this.largeQtyEdit = null;
        this.largePriceEdit = null;
        this.midUnitLayout = null;
        this.midUnitText = null;
        this.midUnitText2 = null;
        this.midQtyEdit = null;
        this.midPriceEdit = null;
        this.smallUnitText = null;
        this.smallUnitText2 = null;
        this.smallQtyEdit = null;
        this.smallPriceEdit = null;
        this.saleTypeLayout = null;
        this.saleTypeText = null;
        this.amountEdit = null;
        this.priceLevelLayout = null;
        this.priceLabel = null;
        this.productionDateLayout = null;
        this.stockText = null;
        this.remarkEdit = null;
        this.summaryView = null;
        this.giftBigUnitLayout = null;
        this.giftBigUnitEdit = null;
        this.giftBigUnitText = null;
        this.giftMidUnitLayout = null;
        this.giftMidUnitEdit = null;
        this.giftMidUnitText = null;
        this.giftSmallUnitLayout = null;
        this.giftSmallUnitEdit = null;
        this.giftSmallUnitText = null;
        this.arrowIcon = null;
        this.expandPanel = null;
        this.collapsePanel = null;
        this.collapsedSummaryView = null;
        this.amountLabel = null;
        this.bigUnitLayout = null;
        this.giftErrorText = null;
        this.quantityErrorText = null;
        this.warehouseDateText = null;
        this.mainStockText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // The registry is notified only after the base view setup has run, so the view lookups in
        // onViewChanged find views inflated by onCreateView.
        this.listenerRegistry.notifyViewChanged(this);
    }

    /**
     * Searches only under rootView. Before onCreateView, or after onDestroyView, every lookup
     * returns null.
     */
    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        View view = this.rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(viewId);
    }
}
