/*
 * Binds the sale entry form's views, wires their clicks and text watchers, and fills the form from
 * sourceRow, following the AndroidAnnotations notifier pattern. onCreate registers this fragment
 * on its own bindings notifier. onViewCreated fires that notifier, so onViewChanged runs once the
 * root view exists, looks views up through internalFindViewById, and then calls init and initData
 * in that order. initData shows the unit rows the sale config allows, along with price, stock and
 * remaining-quota hints, and restores quantities, date and remark from the row. When a quantity is
 * nonzero, it also makes that row currentRow, which the date and remark watchers write back into.
 */
package app.order.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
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
import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * 填写
 */
public final class SaleEntryFragment2 extends SaleItemFragment2 implements HasViews, OnViewChangedListener {

    /**
     * Runs through bindings after onViewCreated. Every lookup returns null while rootView is null,
     * which is why each listener below is attached only when its view was found.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        llddw_layout = (LinearLayout) hasViews.internalFindViewById(R.id.llddw_layout);
        tvDDW = (TextView) hasViews.internalFindViewById(R.id.tvDDW);
        tvDDW2 = (TextView) hasViews.internalFindViewById(R.id.tvDDW2);
        bigQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtDDWSL);
        priceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtddj);
        bigAddButton = (Button) hasViews.internalFindViewById(R.id.ddwSub);
        ddwAdd = (Button) hasViews.internalFindViewById(R.id.ddwAdd);
        llzdw_layout = (LinearLayout) hasViews.internalFindViewById(R.id.llzdw_layout);
        tvZDW = (TextView) hasViews.internalFindViewById(R.id.tvZDW);
        tvZDW2 = (TextView) hasViews.internalFindViewById(R.id.tvZDW2);
        zdwQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtZDWSL);
        zdwPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzdj);
        zdwAddButton = (Button) hasViews.internalFindViewById(R.id.zdwSub);
        zdwButton = (Button) hasViews.internalFindViewById(R.id.zdwAdd);
        tvXDW = (TextView) hasViews.internalFindViewById(R.id.tvXDW);
        tvXDW2 = (TextView) hasViews.internalFindViewById(R.id.tvXDW2);
        xdwQuantityEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtXDWSL);
        xdwPriceEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtxdj);
        xdwAddButton = (Button) hasViews.internalFindViewById(R.id.xdwSub);
        xdwAdd = (Button) hasViews.internalFindViewById(R.id.xdwAdd);
        ll_xslx_layout = (LinearLayout) hasViews.internalFindViewById(R.id.ll_xslx_layout);
        comType = (TextView) hasViews.internalFindViewById(R.id.comType);
        amountEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.txtzje);
        inputPanel = (LinearLayout) hasViews.internalFindViewById(R.id.ll_jglb_layout);
        tv_jgjb_name = (TextView) hasViews.internalFindViewById(R.id.tv_jgjb_name);
        summaryPanel = (LinearLayout) hasViews.internalFindViewById(R.id.ll_scrq_kc_layout);
        tv_kc = (TextView) hasViews.internalFindViewById(R.id.tv_kc);
        arrivalDateEdit = (EditText) hasViews.internalFindViewById(R.id.et_scrq);
        remarkEdit = (EditText) hasViews.internalFindViewById(R.id.tv_bz);
        bigQuantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_count);
        arrowImage = (ImageView) hasViews.internalFindViewById(R.id.iv_jiantou);
        expandPanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_content);
        collapsePanel = (ConstraintLayout) hasViews.internalFindViewById(R.id.cl_sale_count_layout);
        smallQuantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.tv_product_sale_sum_count);
        totalAmountText = (TextView) hasViews.internalFindViewById(R.id.tv_product_sale_je_count);
        errorText = (TextView) hasViews.internalFindViewById(R.id.txtdjErr);
        hintText = (TextView) hasViews.internalFindViewById(R.id.tv_dh_kc);
        // These two views only receive listeners, so they stay locals rather than fields that
        // onDestroyView would have to clear.
        View tv_delete = hasViews.internalFindViewById(R.id.tv_delete);
        View comTypeImg = hasViews.internalFindViewById(R.id.comTypeImg);

        // Both the arrow and the collapsed summary panel call toggleExpand, so tapping either one
        // flips the same expanded state.
        if (arrowImage != null) {
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpand();
                }
            });
        }
        if (collapsePanel != null) {
            collapsePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleExpand();
                }
            });
        }
        if (tv_delete != null) {
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_delete();
                }
            });
        }
        // The row, its label and its icon all open the same sale type picker, giving three tap
        // targets for one action.
        if (ll_xslx_layout != null) {
            ll_xslx_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypePicker();
                }
            });
        }
        if (comType != null) {
            comType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypePicker();
                }
            });
        }
        if (comTypeImg != null) {
            comTypeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSaleTypePicker();
                }
            });
        }
        // Each unit has a pair of step buttons that share one handler; the clicked view is passed
        // so the handler receives which button of the pair was pressed.
        if (bigAddButton != null) {
            bigAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBigQuantityClick(view);
                }
            });
        }
        if (ddwAdd != null) {
            ddwAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBigQuantityClick(view);
                }
            });
        }
        if (zdwAddButton != null) {
            zdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onZdwClick(view);
                }
            });
        }
        if (zdwButton != null) {
            zdwButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onZdwClick(view);
                }
            });
        }
        if (xdwAddButton != null) {
            xdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onXdwClick(view);
                }
            });
        }
        if (xdwAdd != null) {
            xdwAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onXdwClick(view);
                }
            });
        }
        if (arrivalDateEdit != null) {
            arrivalDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    et_scrq();
                }
            });
        }
        if (hintText != null) {
            hintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_dh_kc();
                }
            });
        }
        // A plain click on the remark field opens the edit dialog through tv_bz, unless the touch
        // listener below consumes the release.
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tv_bz();
                }
            });
            // 点击右侧图标
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    EditText text = (EditText) view;
                    boolean handled = true;
                    // Only a release whose x falls inside the right-hand compound drawable counts:
                    // with width 400, right padding 16 and a 48-wide icon, x must exceed 336.
                    // Returning true consumes that release, so the click listener above does not
                    // open the editor for that tap. Every other event returns false and follows
                    // the normal path.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && event.getX() > text.getWidth() - text.getPaddingRight()
                            - text.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        activity.requestCameraPermission();
                    } else {
                        handled = false;
                    }
                    return handled;
                }
            });
        }
        // This has the same id as arrivalDateEdit, so the watcher sees every change to the date
        // field, including the setText calls made in initData.
        TextView scrqText = (TextView) hasViews.internalFindViewById(R.id.et_scrq);
        if (scrqText != null) {
            scrqText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // 写回当前行
                    Row row = currentRow;
                    // Nothing is written while currentRow is null; initData assigns it only when
                    // the source row holds a nonzero quantity.
                    if (row != null) {
                        Editable text = arrivalDateEdit.getText();
                        row.setValue(row.table.getFieldIndex("dyyscrq"), text);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }
            });
        }
        TextView bzText = (TextView) hasViews.internalFindViewById(R.id.tv_bz);
        if (bzText != null) {
            bzText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    // 写回当前行
                    Row row = currentRow;
                    // Unlike the date watcher, this stores the remark as a String straight into
                    // the values array instead of calling setValue.
                    if (row != null) {
                        String text = remarkEdit.getText().toString();
                        row.values[row.table.getFieldIndex("bz")] = text;
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                }
            });
        }
        // These run only after every field above is bound, because both methods dereference the
        // bound views without null checks.
        init();
        initData();
    }

    /**
     * Asks for confirmation before deleting the entered sale. Each quantity text is parsed with
     * zero as the fallback, so blank fields count as 0, and when all three are zero only a toast
     * is shown. Otherwise the prompt lists the nonzero quantities with their unit names: big 2,
     * mid 0, small 3 gives 2 followed by the big unit name, then 3 followed by the small unit
     * name.
     */
    protected void tv_delete() {
        BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(bigQuantityEdit.getText());
        BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText());
        BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
        boolean isEmpty = bigQty.compareTo(BigDecimal.ZERO) == 0 && midQty.compareTo(BigDecimal.ZERO) == 0 && smallQty.compareTo(BigDecimal.ZERO) == 0;
        if (isEmpty) {
            UiHelper.showToast("还没有销售内容无需删除！");
            return;
        }
        String d = bigQty.compareTo(BigDecimal.ZERO) != 0 ? bigQty.toPlainString() + saleConfig.bigUnitName : "";

        if (midQty.compareTo(BigDecimal.ZERO) != 0) {
            d = ValueHelper.newBuilder(d).append(midQty.toPlainString()).append(saleConfig.midUnitName).toString();
        }
        if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
            d = ValueHelper.newBuilder(d).append(smallQty.toPlainString()).append(saleConfig.smallUnit).toString();
        }
        StringBuilder sb = new StringBuilder();
        // The sale type text from comType and the quantity text are joined by ValueHelper with a
        // separator and a trailing newline, then placed under the question.
        CharSequence m = ValueHelper.appendViewTextAndStrings(comType, sb, "，", d, "\n");
        String s = ValueHelper.concatStrings("您确定要删除吗？\n", m);
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
        builder.setTitle(R.string.tag);
        builder.message = s;
        builder.setPositive(R.string.delete);
        builder.setNegative(R.string.cancel);
        // The confirm action itself belongs to SecondaryConfirmListener, which is given this
        // fragment.
        builder.confirmListener = new SecondaryConfirmListener(this);
        builder.show();
    }

    /**
     * Shows the calendar picker as a child fragment under the tag dateSelect; the picked date goes
     * to SecondaryDateListener, which holds this fragment.
     */
    protected void et_scrq() {
        DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
        dialog.dateListener = new SecondaryDateListener(this);
        dialog.show(getChildFragmentManager(), "dateSelect");
    }

    // 引用剩余库存
    protected void tv_dh_kc() {
        // The remaining quantity is truncated to int and split by the sale config. From the uses
        // below, index 2 fills the big unit, index 1 the middle unit and index 0 the small unit.
        int count = stockInfo.remainingQuantity.intValue();
        int[] incInfo = saleConfig.splitQuantity(count);
        // A conversion rate of 1 puts the whole count into the small field unsplit, and the split
        // result goes unused.
        if (saleConfig.conversionRate.intValue() == 1) {
            // 没有大单位
            xdwQuantityEdit.requestFocus();
            xdwQuantityEdit.setText(count + "");
            return;
        }
        // Verified products get only the first nonzero unit, checked in big, middle, small order;
        // the middle unit is skipped when midUnitRatio is not positive. With a split of {3, 0, 2},
        // only the big field receives 2.
        if (productInfo.isVerified()) {
            // 只填第一个非零单位
            if (incInfo[2] > 0) {
                bigQuantityEdit.requestFocus();
                bigQuantityEdit.setText(incInfo[2] + "");
            } else if (saleConfig.midUnitRatio > 0 && incInfo[1] > 0) {
                zdwQuantityEdit.requestFocus();
                zdwQuantityEdit.setText(incInfo[1] + "");
            } else if (incInfo[0] > 0) {
                xdwQuantityEdit.requestFocus();
                xdwQuantityEdit.setText(incInfo[0] + "");
            }
            return;
        }
        // Otherwise every nonzero unit is filled and each takes focus in turn, so focus ends on
        // the last one filled: {3, 0, 2} puts 2 in big and 3 in small and leaves focus on small.
        // Units that are zero keep whatever text they already had.
        if (incInfo[2] > 0) {
            bigQuantityEdit.requestFocus();
            bigQuantityEdit.setText(incInfo[2] + "");
        }
        if (saleConfig.midUnitRatio > 0) {
            if (incInfo[1] > 0) {
                zdwQuantityEdit.requestFocus();
                zdwQuantityEdit.setText(incInfo[1] + "");
            }
        }
        if (incInfo[0] > 0) {
            xdwQuantityEdit.requestFocus();
            xdwQuantityEdit.setText(incInfo[0] + "");
        }
    }

    protected void tv_bz() {
        UiHelper.showEditDialog(remarkEdit, activity);
    }

    /**
     * Makes this fragment the delayed text-change listener of all three quantity edits, and gives
     * every quantity, price and amount edit the same highlight color.
     */
    protected void init() {
        // 数量大单位
        bigQuantityEdit.setOnTextChangedDelayListener(this);
        // 数量中单位
        zdwQuantityEdit.setOnTextChangedDelayListener(this);
        // 数量小单位
        xdwQuantityEdit.setOnTextChangedDelayListener(this);
        bigQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        priceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
    }

    /**
     * Fills the form from sourceRow. Display setup comes first; then the price from buildPrice is
     * replaced by the row's stored price level and value; then saved quantities, date and remark
     * are restored. The arrow animations are created last.
     */
    protected void initData() {
        Row row = sourceRow;
        // Focus is cleared first so that the later focus requests land on the field chosen for
        // this row.
        bigQuantityEdit.clearFocus();
        zdwQuantityEdit.clearFocus();
        xdwQuantityEdit.clearFocus();
        // The row's saleType replaces the value that onCreate loaded before the view existed.
        loadSaleType(row.getInt(row.table.getFieldIndex("saleType")));
        // Uses the same rate-of-1 test as tv_dh_kc: the big unit row is hidden; otherwise it shows
        // the big unit name and its per-unit price label.
        if (saleConfig.conversionRate.intValue() == 1) {
            llddw_layout.setVisibility(View.GONE);
        } else {
            tvDDW.setText(saleConfig.bigUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), saleConfig.bigUnitName, tvDDW2);
        }
        // The middle unit row is made visible only for a nonzero midUnitRatio; otherwise it keeps
        // its layout visibility.
        if (saleConfig.midUnitRatio != 0) {
            llzdw_layout.setVisibility(View.VISIBLE);
            tvZDW.setText(saleConfig.midUnitName);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), saleConfig.midUnitName, tvZDW2);
        }
        tvXDW.setText(saleConfig.smallUnit);
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), saleConfig.smallUnit, tvXDW2);

        // All quantity and price fields start empty before any stored values are restored below.
        bigQuantityEdit.setText("");
        priceEdit.setText("");
        zdwQuantityEdit.setText("");
        zdwPriceEdit.setText("");
        xdwQuantityEdit.setText("");
        xdwPriceEdit.setText("");

        // 生成统计模块样式
        if (saleConfig.conversionRate.intValue() == 1) {
            // With a single unit, only the small unit name reaches the statistics views and the
            // other two names are blank.
            bigQuantityView.setUnitNames("", "", saleConfig.smallUnit);
            smallQuantityView.setUnitNames("", "", saleConfig.smallUnit);
        } else {
            bigQuantityView.setUnitNames(saleConfig.bigUnitName, saleConfig.midUnitName, saleConfig.smallUnit);
            smallQuantityView.setUnitNames(saleConfig.bigUnitName, saleConfig.midUnitName, saleConfig.smallUnit);
        }
        comType.setText(saleMode.name);
        // 计算单价
        priceInfo = buildPrice();
        tv_jgjb_name.setText(priceInfo.getPriceTypeName());
        // The shown price is the built price times the sale mode's price multiplier: 12.50 and 0.8
        // give 10.000.
        setPrice(priceInfo.priceValue.multiply(saleMode.price), 0);

        amountEdit.setText("");
        // Prices and the amount are disabled here, so only the quantity fields accept typing.
        xdwPriceEdit.setEnabled(false);
        zdwPriceEdit.setEnabled(false);
        priceEdit.setEnabled(false);
        amountEdit.setEnabled(false);

        // A sortOrder of 1 hides the stock, date and hint panel and skips all of that panel's
        // setup, including the refreshSummary call inside this branch.
        if (saleConfig.sortOrder == 1) {
            summaryPanel.setVisibility(View.GONE);
        } else {
            // Outside customer mode no stock is queried. The text is a placeholder followed by the
            // big unit name and, when a big unit exists, the small unit name as well.
            if (!UserSession.isCustomerMode) {
                String text = ValueHelper.newBuilder("**")
                        .append(saleConfig.bigUnitName)
                        .toString();
                if (saleConfig.conversionRate.intValue() != 1) {
                    text = ValueHelper.newBuilderPair(text, "**")
                            .append(saleConfig.smallUnit)
                            .toString();
                }
                tv_kc.setText(text);
            } else {
                // In customer mode, stock is queried with the config's display id and the
                // session's company id. A result of 0 shows a fixed no-stock text; anything else
                // is formatted across big, middle and small units.
                UUID productCode = saleConfig.getDisplayId();
                int qty = SalesQueries.getStockQuantity(productCode, UserSession.companyId);
                if (qty == 0) {
                    tv_kc.setText("无库存");
                } else {
                    String text = SalesQueries.formatLongQuantityThreeUnits(
                            qty,
                            saleConfig.conversionRate.intValue(),
                            saleConfig.bigUnitName,
                            saleConfig.smallUnit,
                            saleConfig.midUnitRatio,
                            saleConfig.midUnitName
                    );
                    ValueHelper.setViewConcat("   库存：", text, tv_kc);
                }
            }
            // The stored date is shown only when it differs from DateUtils.defaultDate();
            // otherwise the field is blanked.
            Date dateQty = sourceRow.getDate(sourceRow.table.getFieldIndex("dyyscrq"));
            if (dateQty.compareTo(DateUtils.defaultDate()) != 0) {
                String dateShortStr = DateUtils.formatDate(dateQty);
                arrivalDateEdit.setText(dateShortStr);
            } else {
                arrivalDateEdit.setText("");
            }
            remarkEdit.setText("");

            // The three running quantities are reset to zero before the summary is refreshed.
            bigQuantity = BigDecimal.ZERO;
            smallQuantity = BigDecimal.ZERO;
            xdwQuantity = BigDecimal.ZERO;
            // The hint reads remaining = agreed - already returned, each formatted by the sale
            // config: an agreed 50 with 30 remaining shows 30, 50 and 20. Only the first segment,
            // up to the length of slb, gets the colored span.
            SpannableStringBuilder sb = new SpannableStringBuilder();
            String slb = ValueHelper.newBuilder("剩余：")
                    .append(saleConfig.formatQuantity(stockInfo.remainingQuantity.intValue()))
                    .toString();
            sb.append(slb);
            sb.append(" \r\n= ");
            sb.append(ValueHelper.newBuilder("协议：")
                    .append(saleConfig.formatQuantity(stockInfo.quantity.intValue()))
                    .toString());
            sb.append(" - ");
            sb.append("已返：" + saleConfig.formatQuantity(stockInfo.quantity.subtract(stockInfo.remainingQuantity).intValue()));
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.blue2));
            sb.setSpan(colorSpan, 0, slb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            hintText.setText(sb);
            refreshSummary();
        }

        // Whatever buildPrice chose, the row's stored price level and price now override it, and
        // the label is refreshed to match.
        priceInfo.priceType = row.getInt(row.table.getFieldIndex("jgjb"));
        priceInfo.priceValue = row.getDecimal(row.table.getFieldIndex("price"), -1);
        applyPrice(priceInfo);
        tv_jgjb_name.setText(priceInfo.getPriceTypeName());

        // The quantities are compared with compareTo, so 0 and 0.00 both count as zero.
        BigDecimal dslCompare = row.getDecimal(row.table.getFieldIndex("dsl"), -1);
        BigDecimal zslCompare = row.getDecimal(row.table.getFieldIndex("zsl"), -1);
        BigDecimal xslCompare = row.getDecimal(row.table.getFieldIndex("xsl"), -1);
        boolean allZero = dslCompare.compareTo(BigDecimal.ZERO) == 0
                && zslCompare.compareTo(BigDecimal.ZERO) == 0
                && xslCompare.compareTo(BigDecimal.ZERO) == 0;
        // Restored only when at least one of the three quantities is nonzero; the first nonzero field
        // gets focus and has its text selected.
        if (!allZero) {
            bigQuantityEdit.setText(ConvertUtils.formatDecimal(dslCompare));
            zdwQuantityEdit.setText(ConvertUtils.formatDecimal(zslCompare));
            xdwQuantityEdit.setText(ConvertUtils.formatDecimal(xslCompare));

            if (dslCompare.compareTo(BigDecimal.ZERO) != 0) {
                bigQuantityEdit.requestFocus();
                bigQuantityEdit.selectAll();
            } else if (zslCompare.compareTo(BigDecimal.ZERO) != 0) {
                zdwQuantityEdit.requestFocus();
                zdwQuantityEdit.selectAll();
            } else if (xslCompare.compareTo(BigDecimal.ZERO) != 0) {
                xdwQuantityEdit.requestFocus();
                xdwQuantityEdit.selectAll();
            }
            // The stored amount is restored only together with nonzero quantities; otherwise
            // amountEdit stays empty from the earlier reset.
            BigDecimal zje = row.getDecimal(row.table.getFieldIndex("amount"), -1);
            amountEdit.setText(ConvertUtils.formatDecimal(zje));

            // From here on, the date and remark watchers write into this row. RowIndex is
            // increased by one, and the type and warehouse id are recorded in the row's extras.
            currentRow = row;
            currentRow.extras.put("RowIndex", ValueHelper.addBoxed((Integer) currentRow.getExtra("RowIndex"), 1));
            currentRow.extras.put("type", typeId);
            currentRow.extras.put("ckid", uuidHolder.warehouseId.toString());
        }

        // A stored 2000-01-01 is shown as a blank field. When currentRow is set, the date watcher
        // writes this blank text back into dyyscrq.
        if (ValueHelper.fieldEquals(row.table, "dyyscrq", row, "2000-01-01")) {
            arrivalDateEdit.setText("");
        } else {
            ValueHelper.setEditFromField(row.table, "dyyscrq", row, this.arrivalDateEdit);
        }
        // When currentRow is this row, setting the remark fires the remark watcher, which writes
        // the same text back to bz.
        remarkEdit.setText(row.getString(row.table.getFieldIndex("bz")));

        refreshSummary();

        amountEdit.setDigits(2);

        EditText[] editArray = new EditText[]{bigQuantityEdit, zdwQuantityEdit, xdwQuantityEdit};
        activity.registerEditTexts(editArray);

        // Both arrow animations rotate 180 degrees about the view's center over 100 ms. fillAfter
        // keeps the final angle, so the arrow stays turned until the reverse animation runs.
        showAnimation = new RotateAnimation(0f, 180f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        showAnimation.setDuration(100);
        showAnimation.setFillAfter(true);
        hideAnimation = new RotateAnimation(180f, 0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        hideAnimation.setDuration(100);
        hideAnimation.setFillAfter(true);
    }

    /**
     * bindings is made the current notifier while this fragment registers and super.onCreate runs,
     * and the previous notifier is restored afterwards so later registrations go elsewhere.
     * loadSaleType(1201) runs before any row is available; initData later replaces it with the
     * row's own sale type.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(bindings);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Root of this fragment's view. internalFindViewById returns null while it is null, which is
     * before onCreateView and after onDestroyView.
     */
    public View rootView;
    /**
     * Fired by onViewCreated to run onViewChanged on the current view hierarchy.
     */
    public final OnViewChangedNotifier bindings = new OnViewChangedNotifier();
    private final HashMap<Integer, View> views = new HashMap<>();

    public SaleEntryFragment2() {
    }

    /**
     * The cast to T is unchecked, so a wrong view type surfaces only at the caller's own cast, as
     * in onViewChanged.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        if (rootView == null) return null;
        return (T) rootView.findViewById(id);
    }

    /**
     * Prefers a view from the superclass and inflates fragment_clxyddsb only when that returns
     * null. In both cases rootView is recorded before returning, and every lookup depends on it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        if ((view = super.onCreateView(inflater, container, savedInstanceState)) != null) {
            rootView = view;
            return view;
        }
        view = inflater.inflate(R.layout.fragment_clxyddsb, container, false);
        rootView = view;
        return view;
    }

    /**
     * After the superclass runs, rootView and every view field bound in onViewChanged are cleared,
     * so the fragment no longer references the destroyed hierarchy; the next onViewCreated binds
     * them again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        llddw_layout = null;
        tvDDW = null;
        tvDDW2 = null;
        bigQuantityEdit = null;
        priceEdit = null;
        bigAddButton = null;
        ddwAdd = null;
        llzdw_layout = null;
        tvZDW = null;
        tvZDW2 = null;
        zdwQuantityEdit = null;
        zdwPriceEdit = null;
        zdwAddButton = null;
        zdwButton = null;
        tvXDW = null;
        tvXDW2 = null;
        xdwQuantityEdit = null;
        xdwPriceEdit = null;
        xdwAddButton = null;
        xdwAdd = null;
        ll_xslx_layout = null;
        comType = null;
        amountEdit = null;
        inputPanel = null;
        tv_jgjb_name = null;
        summaryPanel = null;
        tv_kc = null;
        arrivalDateEdit = null;
        remarkEdit = null;
        bigQuantityView = null;
        arrowImage = null;
        expandPanel = null;
        collapsePanel = null;
        smallQuantityView = null;
        totalAmountText = null;
        errorText = null;
        hintText = null;

    }

    /**
     * Fires bindings after the superclass, which runs onViewChanged and therefore init and
     * initData for each new view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindings.notifyViewChanged(this);
    }

}
