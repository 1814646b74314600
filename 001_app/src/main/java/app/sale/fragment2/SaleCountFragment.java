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
import app.core.sale.dialog.CalendarPickerDialogFactory;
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


public final class SaleCountFragment extends GiftSaleEditFragment implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews viewFinder) {
        ddwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llddw_layout);
        ddwText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
        ddwPriceText = (TextView) viewFinder.internalFindViewById(R.id.tvDDW2);
        ddwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtDDWSL);
        ddwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtddj);
        ddwSubButton = (Button) viewFinder.internalFindViewById(R.id.ddwSub);
        ddwAddButton = (Button) viewFinder.internalFindViewById(R.id.ddwAdd);
        zdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.llzdw_layout);
        zdwText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW);
        zdwPriceText = (TextView) viewFinder.internalFindViewById(R.id.tvZDW2);
        zdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtZDWSL);
        zdwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzdj);
        zdwSubButton = (Button) viewFinder.internalFindViewById(R.id.zdwSub);
        zdwAddButton = (Button) viewFinder.internalFindViewById(R.id.zdwAdd);
        xdwText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
        xdwPriceText = (TextView) viewFinder.internalFindViewById(R.id.tvXDW2);
        xdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtXDWSL);
        xdwPriceEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtxdj);
        xdwSubButton = (Button) viewFinder.internalFindViewById(R.id.xdwSub);
        xdwAddButton = (Button) viewFinder.internalFindViewById(R.id.xdwAdd);
        saleTypeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_xslx_layout);
        comTypeText = (TextView) viewFinder.internalFindViewById(R.id.comType);
        totalAmountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.txtzje);
        gradeLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_jglb_layout);
        gradeNameText = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb_name);
        productionDateLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_scrq_kc_layout);
        productionDateText = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
        stockText = (TextView) viewFinder.internalFindViewById(R.id.tv_kc);
        productionDateEdit = (EditText) viewFinder.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
        saleCountView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
        giftDdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_ddw);
        giftDdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_ddwsl);
        giftDdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_ddw);
        giftDdwSubButton = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_sub);
        giftDdwAddButton = (Button) viewFinder.internalFindViewById(R.id.ddw_zp_add);
        giftZdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_zdw);
        giftZdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_zdwsl);
        giftZdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_zdw);
        giftZdwSubButton = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_sub);
        giftZdwAddButton = (Button) viewFinder.internalFindViewById(R.id.zdw_zp_add);
        giftXdwLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.ll_zp_xdw);
        giftXdwCountEdit = (EditTextDelayOnChanged) viewFinder.internalFindViewById(R.id.et_zp_xdwsl);
        giftXdwText = (TextView) viewFinder.internalFindViewById(R.id.tv_zp_xdw);
        giftXdwSubButton = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_sub);
        giftXdwAddButton = (Button) viewFinder.internalFindViewById(R.id.xdw_zp_add);
        arrowImage = (ImageView) viewFinder.internalFindViewById(R.id.iv_jiantou);
        contentLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_content);
        saleCountLayout = (ConstraintLayout) viewFinder.internalFindViewById(R.id.cl_sale_count_layout);
        saleSumCountView = (StatisticsQuantityView) viewFinder.internalFindViewById(R.id.tv_product_sale_sum_count);
        saleJeCountText = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_je_count);
        llDdwContainer = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
        giftPriceErrText = (TextView) viewFinder.internalFindViewById(R.id.zptxtdjErr);
        priceErrText = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
        View comTypeImg = viewFinder.internalFindViewById(R.id.comTypeImg);
        View tvDelete = viewFinder.internalFindViewById(R.id.tv_delete);
        if (saleTypeLayout != null) {
            saleTypeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSaleTypeDialog();
                }
            });
        }
        if (comTypeText != null) {
            comTypeText.setOnClickListener(new View.OnClickListener() {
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
        if (gradeLayout != null) {
            gradeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }
        if (gradeNameText != null) {
            gradeNameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPriceDialog();
                }
            });
        }
        if (arrowImage != null) {
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        if (saleCountLayout != null) {
            saleCountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        if (tvDelete != null) {
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The regular quantities are read with ConvertUtils and the gift quantities
                    // with ValueHelper. Both are compared with compareTo, so a value such as 0.00
                    // counts as zero.
                    BigDecimal ddw = ConvertUtils.toDecimal(ddwCountEdit.getText());
                    BigDecimal zdw = ConvertUtils.toDecimal(zdwCountEdit.getText());
                    BigDecimal xdw = ConvertUtils.toDecimal(xdwCountEdit.getText());

                    BigDecimal giftDdw = ValueHelper.decimalOf(giftDdwCountEdit);
                    BigDecimal giftZdw = ValueHelper.decimalOf(giftZdwCountEdit);
                    BigDecimal giftXdw = ValueHelper.decimalOf(giftXdwCountEdit);

                    boolean bigIsZero = ddw.compareTo(BigDecimal.ZERO) == 0
                            && zdw.compareTo(BigDecimal.ZERO) == 0
                            && xdw.compareTo(BigDecimal.ZERO) == 0;

                    boolean giftIsZero = giftDdw.compareTo(BigDecimal.ZERO) == 0
                            && giftZdw.compareTo(BigDecimal.ZERO) == 0
                            && giftXdw.compareTo(BigDecimal.ZERO) == 0;

                    // When nothing is entered in either group, only a toast is shown and no
                    // confirmation dialog opens.
                    if (bigIsZero && giftIsZero) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                        return;
                    }

                    // The message lists only non-zero units. For example, 2 big units and 5 small
                    // units give "2" + bigUnit + "5" + smallUnit, and the middle unit is omitted.
                    String content = "";
                    String giftContent = "";

                    if (!bigIsZero) {
                        String bigContent = "";
                        if (ddw.compareTo(BigDecimal.ZERO) != 0) {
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
                        content = ValueHelper.appendTextTo(comTypeText, new StringBuilder(), "，",
                                bigContent, "\n");
                    }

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
                        content = ValueHelper.join(content, "赠品，", giftContent, "\n");
                    }

                    String mesg = ValueHelper.concat("您确定要删除吗？\n", content);

                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitleRes(R.string.tag);
                    dialog.message = mesg;
                    dialog.setPositiveRes(R.string.delete);
                    dialog.setNegativeRes(R.string.cancel);
                    // The deletion itself happens in SecondaryToggleListener, only when the
                    // positive button is pressed.
                    dialog.listener = new SecondaryToggleListener(SaleCountFragment.this);
                    dialog.show();
                }
            });
        }


        if (ddwSubButton != null) {
            ddwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onDdwStep(v);
                }
            });
        }
        if (ddwAddButton != null) {
            ddwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onDdwStep(v);
                }
            });
        }
        if (zdwSubButton != null) {
            zdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onZdwStep(v);
                }
            });
        }
        if (zdwAddButton != null) {
            zdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onZdwStep(v);
                }
            });
        }
        if (xdwSubButton != null) {
            xdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onXdwStep(v);
                }
            });
        }
        if (xdwAddButton != null) {
            xdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onXdwStep(v);
                }
            });
        }

        if (productionDateEdit != null) {
            productionDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CalendarPickerDialog picker = CalendarPickerDialogFactory.newInstance();
                    picker.dateListener = new SecondaryDateBinder(SaleCountFragment.this);
                    picker.showDialog(getChildFragmentManager(), "dateSelect");
                }
            });
        }

        if (giftDdwAddButton != null) {
            giftDdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftDdwStep(v);
                }
            });
        }
        if (giftDdwSubButton != null) {
            giftDdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftDdwStep(v);
                }
            });
        }
        if (giftZdwAddButton != null) {
            giftZdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftZdwStep(v);
                }
            });
        }
        if (giftZdwSubButton != null) {
            giftZdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftZdwStep(v);
                }
            });
        }
        if (giftXdwAddButton != null) {
            giftXdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftXdwStep(v);
                }
            });
        }
        if (giftXdwSubButton != null) {
            giftXdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleCountFragment.this.onGiftXdwStep(v);
                }
            });
        }
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    EditText edit = (EditText) v;
                    boolean handled = true;
                    // A release over the right-hand compound drawable counts as a tap on it
                    if (event.getAction() == MotionEvent.ACTION_UP && event.getX() > edit.getWidth()
                            - edit.getPaddingRight() - edit.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        activity.onDrawableTapped();
                    } else {
                        handled = false;
                    }
                    // Returning false for other touches lets normal EditText handling, including
                    // the click listener, still run.
                    return handled;
                }
            });
        }


        TextView dateTextView = (TextView) viewFinder.internalFindViewById(R.id.et_scrq);
        if (dateTextView != null) {
            dateTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each edit is mirrored into whichever order row is currently bound, and both
                    // rows are updated if both exist.
                    if (bigQtyOrderRow != null) {
                        bigQtyOrderRow.setValue(bigQtyOrderRow.table.getFieldIndex("dyyscrq"),
                                productionDateEdit.getText());
                    }
                    if (giftOrderRow != null) {
                        giftOrderRow.setValue(giftOrderRow.table.getFieldIndex("dyyscrq"),
                                productionDateEdit.getText());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        TextView remarkTextView = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
        if (remarkTextView != null) {
            remarkTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (bigQtyOrderRow != null) {
                        // The remark is written straight into the values array, unlike the
                        // production date, which goes through setValue.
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

        ddwCountEdit.setOnTextChangedDelayListener(this);
        zdwCountEdit.setOnTextChangedDelayListener(this);
        xdwCountEdit.setOnTextChangedDelayListener(this);
        ddwPriceEdit.setOnTextChangedDelayListener(this);
        zdwPriceEdit.setOnTextChangedDelayListener(this);
        xdwPriceEdit.setOnTextChangedDelayListener(this);
        totalAmountEdit.setOnTextChangedDelayListener(this);
        giftDdwCountEdit.setOnTextChangedDelayListener(this);
        giftZdwCountEdit.setOnTextChangedDelayListener(this);
        giftXdwCountEdit.setOnTextChangedDelayListener(this);


        ddwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        ddwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftDdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftZdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        giftXdwCountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        totalAmountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));


        Row row = currentRow;
        // The listeners above are already attached, so the setText calls below fire the text
        // watchers and delayed listeners.
        clearAllFocus();
        loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));

        // A product with a single unit hides the big-unit rows, and only the small unit is used in
        // the summaries.
        if (product.conversionRate.intValue() == 1) {
            ddwLayout.setVisibility(View.GONE);
            giftDdwLayout.setVisibility(View.GONE);
        } else {
            ddwText.setText(product.bigUnit);
            ValueHelper.appendAndShow(ValueHelper.builder("元/"), product.bigUnit, ddwPriceText);
            giftDdwText.setText(product.bigUnit);
        }

        // The middle-unit rows are made visible only when middleUnitFlag is non-zero. Otherwise
        // they keep their layout visibility.
        if (product.midUnitRatio != 0) {
            zdwLayout.setVisibility(View.VISIBLE);
            zdwText.setText(product.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.builder("元/"), product.midUnitName, zdwPriceText);
            giftZdwLayout.setVisibility(View.VISIBLE);
            giftZdwText.setText(product.midUnitName);
        }

        xdwText.setText(product.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.builder("元/"), product.smallUnit, xdwPriceText);
        giftXdwText.setText(product.smallUnit);

        ddwCountEdit.setText("");
        ddwPriceEdit.setText("");
        giftDdwCountEdit.setText("");
        zdwCountEdit.setText("");
        zdwPriceEdit.setText("");
        giftZdwCountEdit.setText("");
        xdwCountEdit.setText("");
        xdwPriceEdit.setText("");
        giftXdwCountEdit.setText("");

        if (product.conversionRate.intValue() == 1) {
            saleCountView.setUnits("", "", product.smallUnit);
            saleSumCountView.setUnits("", "", product.smallUnit);
        } else {
            saleCountView.setUnits(product.bigUnit, product.midUnitName, product.smallUnit);
            saleSumCountView.setUnits(product.bigUnit, product.midUnitName, product.smallUnit);
        }

        comTypeText.setText(saleType.name);

        priceInfo = buildPriceInfo();
        gradeNameText.setText(this.priceInfo.getPriceTypeName());

        // The starting price is the grade price scaled by the sale type factor. For example, 10.00
        // × 0.9 gives 9.00, which is passed to applyUnitPrice with unit index 0.
        BigDecimal initPrice = priceInfo.priceValue.multiply(saleType.price);
        applyUnitPrice(initPrice, 0);
        totalAmountEdit.setText("");

        if (UserSession.allowModifyPrice) {
            xdwPriceEdit.setEnabled(true);
            zdwPriceEdit.setEnabled(true);
            ddwPriceEdit.setEnabled(true);
            totalAmountEdit.setEnabled(true);
        } else {
            xdwPriceEdit.setEnabled(false);
            zdwPriceEdit.setEnabled(false);
            ddwPriceEdit.setEnabled(false);
            totalAmountEdit.setEnabled(false);
        }

        // When stockFlag is 1, the date and stock section is hidden and the resets below are
        // skipped, so the quantity fields keep the blank values set earlier.
        if (product.sortOrder == 1) {
            productionDateLayout.setVisibility(View.GONE);
        } else {
            if (UserSession.useProductionDate) {
                Date productionDate = row.getDate(row.table.getFieldIndex("producedate"));
                productionDateText.setText(DateUtils.format(productionDate));

                // When stock display is off, a masked placeholder such as "**" + bigUnit is shown,
                // and the small unit is added only for products with more than one unit.
                if (!UserSession.showStock) {
                    String stockTextValue = ValueHelper.builder("**").append(product.bigUnit).toString();
                    if (product.conversionRate.intValue() != 1) {
                        stockTextValue = ValueHelper.builderWithSuffix(stockTextValue, "**").append(product.smallUnit).toString();
                    }
                    stockText.setText(stockTextValue);
                } else {
                    int stock = SalesQueries.getStockBalance(product.getDisplayId(), UserSession.warehouseId, productionDate);
                    // A stock of zero shows "无库存". Any other value, including a negative one, goes
                    // to showStockWarning.
                    if (stock != 0) {
                        showStockWarning(product, stock);
                    } else {
                        stockText.setText("无库存");
                    }
                }
            } else {
                productionDateText.setVisibility(View.GONE);
                if (!UserSession.showStock) {
                    String stockTextValue = ValueHelper.builder("**").append(product.bigUnit).toString();
                    if (product.conversionRate.intValue() != 1) {
                        stockTextValue = ValueHelper.builderWithSuffix(stockTextValue, "**").append(product.smallUnit).toString();
                    }
                    stockText.setText(stockTextValue);
                } else {
                    int stock = SalesQueries.getTotalStockBalance(product.getDisplayId(), UserSession.warehouseId);
                    if (stock != 0) {
                        showStockWarning(product, stock);
                    } else {
                        stockText.setText("无库存");
                    }
                }
            }

            Date deliveryDate = row.getDate(row.table.getFieldIndex("dyyscrq"));
            // The empty date sentinel is shown as an empty field rather than as a formatted date.
            if (deliveryDate.compareTo(DateUtils.emptyDate()) != 0) {
                String deliveryDateStr = DateUtils.format(deliveryDate);
                productionDateEdit.setText(deliveryDateStr);
            } else {
                productionDateEdit.setText("");
            }
            remarkEdit.setText("");
            BigDecimal zero = BigDecimal.ZERO;
            bigQty = zero;
            midQty = zero;
            smallQty = zero;
            amountValue = zero;
            refreshSummary();
        }

        // The stored price grade and price replace what buildPriceInfo produced above, so the
        // row's saved values win over the defaults.
        priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        fillPriceInfo(priceInfo);
        showPriceType(priceInfo);

        BigDecimal ddw = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zdw = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xdw = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        // This is true when any one of the three stored quantities is zero, not when all are. A
        // row with all three non-zero loads no quantities at all and sets neither order row
        // reference.
        boolean anyZero = ddw.compareTo(BigDecimal.ZERO) == 0
                || zdw.compareTo(BigDecimal.ZERO) == 0
                || xdw.compareTo(BigDecimal.ZERO) == 0;

        // Rows whose sale type code is 1202 load their quantities into the gift fields and become
        // giftOrderRow. Every other code fills the regular fields and the total amount, and the
        // row becomes bigQtyOrderRow. Only one of the two row references is set here.
        if (saleType.id == 1202) {
            // 赠品销售
            if (anyZero) {
                giftDdwCountEdit.setText(ConvertUtils.toText(ddw));
                giftZdwCountEdit.setText(ConvertUtils.toText(zdw));
                giftXdwCountEdit.setText(ConvertUtils.toText(xdw));

                if (ddw.compareTo(BigDecimal.ZERO) != 0) {
                    giftDdwCountEdit.requestFocus();
                    giftDdwCountEdit.selectAll();
                } else if (zdw.compareTo(BigDecimal.ZERO) != 0) {
                    giftZdwCountEdit.requestFocus();
                    giftZdwCountEdit.selectAll();
                } else if (xdw.compareTo(BigDecimal.ZERO) != 0) {
                    giftXdwCountEdit.requestFocus();
                    giftXdwCountEdit.selectAll();
                }

                giftOrderRow = row;
                // The cast unboxes the "RowIndex" extra, so the row must already carry an Integer
                // there or this line throws. The stored index is then advanced by one.
                int index = (Integer) giftOrderRow.getExtra("RowIndex");
                index++;
                giftOrderRow.extras.put("RowIndex", Integer.valueOf(index));

                giftOrderRow.extras.put("type", orderType);
                giftOrderRow.extras.put("ckid", UserSession.warehouseId.toString());
            }
        } else {
            if (anyZero) {
                ddwCountEdit.setText(ConvertUtils.toText(ddw));
                zdwCountEdit.setText(ConvertUtils.toText(zdw));
                xdwCountEdit.setText(ConvertUtils.toText(xdw));

                if (ddw.compareTo(BigDecimal.ZERO) != 0) {
                    ddwCountEdit.requestFocus();
                    ddwCountEdit.selectAll();
                } else if (zdw.compareTo(BigDecimal.ZERO) != 0) {
                    zdwCountEdit.requestFocus();
                    zdwCountEdit.selectAll();
                } else if (xdw.compareTo(BigDecimal.ZERO) != 0) {
                    xdwCountEdit.requestFocus();
                    xdwCountEdit.selectAll();
                }
                BigDecimal amount = row.getDecimal(row.table.getFieldIndex("amount"), -1);
                totalAmountEdit.setText(ConvertUtils.toText(amount));

                bigQtyOrderRow = row;
                // This has the same precondition as the gift branch: "RowIndex" must be present as
                // an Integer before the increment.
                int index = (Integer) bigQtyOrderRow.getExtra("RowIndex");
                index++;
                bigQtyOrderRow.extras.put("RowIndex", Integer.valueOf(index));

                bigQtyOrderRow.extras.put("type", orderType);
                String id = UserSession.warehouseId.toString();
                bigQtyOrderRow.extras.put("ckid", id);
            }
        }

        // This overwrites whatever the production-date branch wrote into productionDateEdit above.
        // A stored value equal to "2000-01-01" is shown as an empty field, and anything else is
        // shown as its raw string.
        String date = ValueHelper.columnMatches(row.table, "dyyscrq", row, "2000-01-01") ? ""
                : row.getString(row.table.getFieldIndex("dyyscrq"));
        productionDateEdit.setText(date);
        remarkEdit.setText(row.getString(row.table.getFieldIndex("bz")));

        refreshSummary();
        // The total amount is limited to 2 decimal places.
        totalAmountEdit.setDigits(2);

        EditText[] editTexts = new EditText[]{
                ddwCountEdit, zdwCountEdit, xdwCountEdit,
                ddwPriceEdit, zdwPriceEdit, xdwPriceEdit, totalAmountEdit,
                giftDdwCountEdit, giftZdwCountEdit, giftXdwCountEdit
        };
        activity.registerEditTexts(editTexts);

        collapseAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(100);
        collapseAnimation.setFillAfter(true);

        expandAnimation = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(100);
        expandAnimation.setFillAfter(true);
        // Width adjustment runs on every global layout pass of the big-unit container, not just
        // once.
        llDdwContainer.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWidthAdjuster(this));

        // Without permission id "1202", the gift quantity fields are disabled, but any values
        // already loaded above stay in them.
        if (permissionList.findRow("id", "1202") == null) {
            giftDdwCountEdit.setEnabled(false);
            giftZdwCountEdit.setEnabled(false);
            giftXdwCountEdit.setEnabled(false);
        }
    }

    public SaleCountFragment() {
        // The map is created and then discarded, so construction keeps no state.
        new HashMap<>();
    }

    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier eventBus = this.eventBus;
        OnViewChangedNotifier prevEventBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The sale type is loaded with code 1201 before super.onCreate runs, so saleType is
        // non-null by the time a(...) reads saleType.name and saleType.priceFactor.
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(prevEventBus);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // This returns null once onDestroyView has cleared rootView, so any lookup after the view
        // is torn down yields null.
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    public View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A layout supplied by the superclass takes precedence. fragment_clxs is inflated only
        // when the superclass returns none.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_clxs, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Every view field is nulled here, so listeners or delayed callbacks that still fire after
        // destruction would see null fields.
        super.onDestroyView();
        this.rootView = null;
        ddwLayout = null;
        ddwText = null;
        ddwPriceText = null;
        ddwCountEdit = null;
        ddwPriceEdit = null;
        ddwSubButton = null;
        ddwAddButton = null;
        zdwLayout = null;
        zdwText = null;
        zdwPriceText = null;
        zdwCountEdit = null;
        zdwPriceEdit = null;
        zdwSubButton = null;
        zdwAddButton = null;
        xdwText = null;
        xdwPriceText = null;
        xdwCountEdit = null;
        xdwPriceEdit = null;
        xdwSubButton = null;
        xdwAddButton = null;
        saleTypeLayout = null;
        comTypeText = null;
        totalAmountEdit = null;
        gradeLayout = null;
        gradeNameText = null;
        productionDateLayout = null;
        productionDateText = null;
        stockText = null;
        productionDateEdit = null;
        remarkEdit = null;
        saleCountView = null;
        giftDdwLayout = null;
        giftDdwCountEdit = null;
        giftDdwText = null;
        giftDdwSubButton = null;
        giftDdwAddButton = null;
        giftZdwLayout = null;
        giftZdwCountEdit = null;
        giftZdwText = null;
        giftZdwSubButton = null;
        giftZdwAddButton = null;
        giftXdwLayout = null;
        giftXdwCountEdit = null;
        giftXdwText = null;
        giftXdwSubButton = null;
        giftXdwAddButton = null;
        arrowImage = null;
        contentLayout = null;
        saleCountLayout = null;
        saleSumCountView = null;
        saleJeCountText = null;
        llDdwContainer = null;
        giftPriceErrText = null;
        priceErrText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View lookups and listener wiring in a(...) happen only after this call. Before
        // onCreateView has set rootView, internalFindViewById(int) returns null for every id.
        eventBus.notifyViewChanged(this);
    }

}
