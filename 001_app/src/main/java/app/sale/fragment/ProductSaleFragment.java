/*
 * Shows and edits one product sale line by binding its quantity, price, stock, production-date and
 * remark widgets, wiring their listeners and filling them from templateRow. The lifecycle sets the
 * order: onCreate registers this fragment with its own OnViewChangedNotifier, onCreateView sets
 * rootView, and onViewCreated fires the notifier, which calls onViewChanged to look up views
 * through internalFindViewById. A price is first looked up from an exchange history row or a
 * customer price query, then replaced by the price stored in the row, while stored quantities,
 * amount, date and remark are restored into the inputs. Text watchers write the date and remark
 * back into currentRow, and onDestroyView drops the view references.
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

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Implements HasViews so the notifier can hand this fragment to onViewChanged as the source of
 * views, and OnViewChangedListener to receive that call.
 */
public final class ProductSaleFragment extends SaleItemFragment implements HasViews, OnViewChangedListener {

    /**
     * Root of the inflated layout; set in onCreateView and cleared in onDestroyView, so view
     * lookups return null outside that span.
     */
    public View rootView;
    /**
     * Per-fragment notifier; onCreate registers this fragment on it and onViewCreated fires it,
     * which runs onViewChanged once the layout exists.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Runs after the layout is created. It binds fields to view ids, attaches click, touch and
     * text listeners, then fills the widgets from templateRow. Listeners are attached only to
     * views that were found, but the quantity and price inputs are used without a null check, so
     * the layout must contain them.
     */
    @Override
    public void onViewChanged(HasViews views) {
        bigUnitLayout = (LinearLayout) views.internalFindViewById(R.id.llddw_layout);
        bigUnitLabel = (TextView) views.internalFindViewById(R.id.tvDDW);
        bigUnitPriceLabel = (TextView) views.internalFindViewById(R.id.tvDDW2);
        bigUnitInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtDDWSL);
        bigUnitPriceInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtddj);
        bigUnitSubButton = (Button) views.internalFindViewById(R.id.ddwSub);
        bigUnitAddButton = (Button) views.internalFindViewById(R.id.ddwAdd);

        // 中单位
        zdwLayout = (LinearLayout) views.internalFindViewById(R.id.llzdw_layout);
        middleUnitLabel = (TextView) views.internalFindViewById(R.id.tvZDW);
        zdwPriceUnitText = (TextView) views.internalFindViewById(R.id.tvZDW2);
        smallUnitInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtZDWSL);
        middleUnitPriceInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtzdj);
        zdwSubButton = (Button) views.internalFindViewById(R.id.zdwSub);
        zdwAddButton = (Button) views.internalFindViewById(R.id.zdwAdd);

        // 小单位
        xUnitLabel = (TextView) views.internalFindViewById(R.id.tvXDW);
        xdwPriceUnitText = (TextView) views.internalFindViewById(R.id.tvXDW2);
        xUnitInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtXDWSL);
        basePriceInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtxdj);
        xdwSubButton = (Button) views.internalFindViewById(R.id.xdwSub);
        xdwAddButton = (Button) views.internalFindViewById(R.id.xdwAdd);

        // 详情信息布局
        detailPanel = (LinearLayout) views.internalFindViewById(R.id.ll_xslx_layout);
        saleTypeText = (TextView) views.internalFindViewById(R.id.comType); // 销售类型
        amountInput = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtzje); // 金额
        summaryPanel = (LinearLayout) views.internalFindViewById(R.id.ll_jglb_layout); // 价格类别
        priceText = (TextView) views.internalFindViewById(R.id.tv_jgjb_name);
        // 生产日期,库存
        stockLayout = (LinearLayout) views.internalFindViewById(R.id.ll_kc);
        produceDateText = (TextView) views.internalFindViewById(R.id.tv_scrq);
        stockText = (TextView) views.internalFindViewById(R.id.tv_kc);
        produceDateEdit = (EditText) views.internalFindViewById(R.id.et_scrq); // EditText 生产日期
        remarkInput = (EditText) views.internalFindViewById(R.id.tv_bz);//备注
        // 底部统计
        statisticsView = (StatisticsQuantityView) views.internalFindViewById(R.id.tv_product_sale_count);
        toggleIcon = (ImageView) views.internalFindViewById(R.id.iv_jiantou); // 箭头
        expandedPanel = (ConstraintLayout) views.internalFindViewById(R.id.cl_content);
        collapsedPanel = (ConstraintLayout) views.internalFindViewById(R.id.cl_sale_count_layout);
        statisticsViewCopy = (StatisticsQuantityView) views.internalFindViewById(R.id.tv_product_sale_sum_count);
        amountText = (TextView) views.internalFindViewById(R.id.tv_product_sale_je_count);
        amountLabel = (TextView) views.internalFindViewById(R.id.zptxtdjErr);
        stockErrorText = (TextView) views.internalFindViewById(R.id.txtdjErr);
        quantityLabel = (TextView) views.internalFindViewById(R.id.tv_dh_kc);
        frozenText = (TextView) views.internalFindViewById(R.id.tv_kc_dj);
        View tv_delete = views.internalFindViewById(R.id.tv_delete); // 删除
        // The arrow icon and the collapsed summary panel both toggle the detail panel, so either
        // can be tapped.
        if (toggleIcon != null) {
            toggleIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel(); // 展开
                }
            });
        }
        if (collapsedPanel != null){
            collapsedPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        if (tv_delete != null)
            tv_delete.setOnClickListener(new View.OnClickListener() {
                // Builds a confirmation from the three quantity inputs;
                // ConvertUtils.toBigDecimalOrZero is used for each, and compareTo rather than
                // equals is used so 0 and 0.00 both count as zero.
                @Override
                public void onClick(final View v) {
                    // 大中小单位清空
                    BigDecimal bigCount = ConvertUtils.toBigDecimalOrZero(bigUnitInput.getText());
                    BigDecimal minCount = ConvertUtils.toBigDecimalOrZero(smallUnitInput.getText());
                    BigDecimal smallCount = ConvertUtils.toBigDecimalOrZero(xUnitInput.getText());
                    // With all three quantities at zero there is nothing to delete, so only a
                    // toast is shown and no dialog opens.
                    if (bigCount.compareTo(BigDecimal.ZERO) ==0 && minCount.compareTo(BigDecimal.ZERO) ==0 && smallCount.compareTo(BigDecimal.ZERO)==0){
                        // 提示还没有销售的内容无需删除
                        UiHelper.showToast("还没有销售内容无需删除！");
                    }else {
                        String countView;
                        String count = "";
                        // Each nonzero quantity is appended with its unit name; for example big 2,
                        // middle 0, small 5 gives "2" + bigUnit + "5" + smallUnit, and the zero
                        // middle part is skipped.
                        if (bigCount.compareTo(BigDecimal.ZERO) !=0)
                            count = bigCount.toPlainString() + product.bigUnit;
                        if (minCount.compareTo(BigDecimal.ZERO) !=0)
                            count = ValueHelper.newBuilder(count).append(minCount.toPlainString()).append(product.midUnitName).toString();
                        if (smallCount.compareTo(BigDecimal.ZERO) !=0)
                            count = ValueHelper.newBuilder(count).append(smallCount.toPlainString()).append(product.smallUnit).toString();
                        StringBuilder builder = new StringBuilder();
                        // The message places the prompt first, then the sale type text and the
                        // quantity string joined by the given separator and newline.
                        countView = ValueHelper.concat("您确定要删除吗？\n",
                                ValueHelper.appendText(saleTypeText, builder, "，", count, "\n"));
                        ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                        dialog.setTitle(R.string.tag);
                        dialog.message = countView;
                        dialog.setPositiveButton(R.string.delete);
                        dialog.setNegativeButton(R.string.cancel);
                        // The confirm result is handled by ConfirmDialogListener2, which is given
                        // this fragment.
                        dialog.listener = new ConfirmDialogListener2(ProductSaleFragment.this);
                        dialog.show();
                    }
                }
            });
        // ddw +- 点击
        if (bigUnitSubButton != null)
            bigUnitSubButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both the sub and the add button for this row call the same handler and pass
                    // the clicked view to it.
                    onDdwClick(v);
                }
            });
        if (bigUnitAddButton != null)
            bigUnitAddButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDdwClick(v);
                }
            });
        //zdw +- 点击
        if (zdwSubButton != null)
            zdwSubButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onZdwClick(v);
                }
            });
        if (zdwAddButton != null)
            zdwAddButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onZdwClick(v);
                }
            });
        // xdw +- 点击
        if (xdwSubButton != null)
            xdwSubButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onXdwClick(v);
                }
            });
        if (xdwAddButton != null)
            xdwAddButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onXdwClick(v);
                }
            });
        // 生产日期
        if (null != produceDateEdit){
            produceDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The date picker reports its choice to a DatePickerListener built for this
                    // fragment; the child fragment manager ties the dialog to this fragment.
                    DateShortcutDialog dateDialog = CalendarPickerDialog.newInstance();
                    dateDialog.dateListener = new DatePickerListener(ProductSaleFragment.this);
                    dateDialog.show(getChildFragmentManager(), "dateSelect");
                }
            });
        }
        // A plain click on the remark field opens an edit dialog for it instead of typing in
        // place.
        if (null != remarkInput){
            remarkInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 备注
                    UiHelper.showEditDialog(remarkInput, activity);
                }
            });
            remarkInput.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    // Only the finger-up event is checked; a touch is treated as a tap on the
                    // right-hand compound drawable when its x lies within that drawable's width
                    // from the right padding edge.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        EditText et = (EditText) v;
                        // 点击右侧图标
                        if(event.getX() > et.getWidth() - et.getPaddingRight() - et.getCompoundDrawables()[2].getIntrinsicWidth()){
                            activity.requestCameraPermission();
                            // Returning true consumes the touch, so the click listener that opens
                            // the edit dialog does not also run.
                            handled = true;
                        }
                    }
                    return  handled;
                }
            });
        }
        // Looks up the same et_scrq view as produceDateEdit again, only to attach a text watcher
        // to it.
        TextView textScrq  = (TextView)views.internalFindViewById(R.id.et_scrq);
        if (textScrq != null) {
            textScrq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Every change to the production date text is copied into dyyscrq of
                    // currentRow; while currentRow is null the text changes only on screen.
                    Row saleLine = currentRow;
                    if (saleLine != null) {
                        Editable text = produceDateEdit.getText();
                        saleLine.setValue(saleLine.table.getFieldIndex("dyyscrq"), text);
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }


        TextView remarkTextView = (TextView)views.internalFindViewById(R.id.tv_bz);
        if (remarkTextView != null) {

            remarkTextView.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    Row line = currentRow;
                    if (line != null) {
                        String remark = remarkInput.getText().toString();
                        // The remark is written straight into the row's values array at the bz
                        // index, not through setValue as the date is.
                        line.values[line.table.getFieldIndex("bz")] = remark;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }

        // This fragment receives the delayed text-change callbacks of the three quantity inputs.
        bigUnitInput.setOnTextChangedDelayListener(this);
        smallUnitInput.setOnTextChangedDelayListener(this);
        xUnitInput.setOnTextChangedDelayListener(this);
        bigUnitInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        smallUnitInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xUnitInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        bigUnitPriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        middleUnitPriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        basePriceInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountInput.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

        // From here on the widgets are filled from templateRow, referred to as saleLine.
        Row saleLine = templateRow;
        bigUnitInput.clearFocus();//清除焦点
        smallUnitInput.clearFocus();
        xUnitInput.clearFocus();
        // The sale type is loaded from the row before saleType.name and saleType.price are used
        // further down.
        loadSaleType(saleLine.getInt(saleLine.table.getFieldIndex("saleType")));
        //按单位显示价格，根据产品的单位类型展示
        if (this.product.conversionRate.intValue() == 1) {
            bigUnitLayout.setVisibility(View.GONE);
        } else {
            bigUnitLabel.setText(this.product.bigUnit);
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.bigUnit, bigUnitPriceLabel);
        }
        // The middle-unit row is shown only when midUnitRatio is nonzero.
        if (this.product.midUnitRatio != 0) {
            zdwLayout.setVisibility(View.VISIBLE);
            middleUnitLabel.setText(this.product.midUnitName);
            TextView tvZdw2 = this.zdwPriceUnitText;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.midUnitName, tvZdw2);
        }
        xUnitLabel.setText(this.product.smallUnit);
        TextView tvXdw2 = this.xdwPriceUnitText;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.smallUnit, tvXdw2);
        // Inputs are emptied first so no text from an earlier product remains before the stored
        // values are restored.
        bigUnitInput.setText("");
        bigUnitPriceInput.setText("");
        smallUnitInput.setText("");
        middleUnitPriceInput.setText("");
        xUnitInput.setText("");
        basePriceInput.setText("");
        // With a conversion rate of 1 the statistics views get only the small unit and empty
        // strings for the other two.
        if (this.product.conversionRate.intValue() == 1) {
            statisticsView.setUnits("","",this.product.smallUnit);
            statisticsViewCopy.setUnits("","",this.product.smallUnit);
        } else {
            ProductInfo info = this.product;
            statisticsView.setUnits(info.bigUnit, info.midUnitName, info.smallUnit);
            ProductInfo info2 = this.product;
            statisticsViewCopy.setUnits(info2.bigUnit, info2.midUnitName, info2.smallUnit);
        }
        // 显示销售类型
        saleTypeText.setText(saleType.name);
        BigDecimal price = BigDecimal.ZERO;
        // In this mode the unit price is the syje amount divided by the sysl quantity from the
        // exchange history row found through dhcbid.
        if (UserSession.isPaused) {
            BigDecimal totalWeights = BigDecimal.ZERO;
            Row row3 = templateRow;
            Row exchangeRow = SalesQueries.loadExchangeHistoryRow(row3.getUuid(row3.table.getFieldIndex("dhcbid")));
            BigDecimal totalWeight;
            if (exchangeRow != null) {
                totalWeight = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("syje"), -1);
                totalWeights = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("sysl"), -1);
            } else {
                totalWeight = totalWeights;
            }
            // Division only runs for a nonzero quantity; a missing row or zero quantity leaves the
            // price at zero. For example syje 120 and sysl 48 give 2.50000000 at 8 decimals,
            // rounded half up.
            if (totalWeights.doubleValue() != 0) {
                price = totalWeight.divide(totalWeights, 8, RoundingMode.HALF_UP);
            }
        } else {
            UUID productId = this.product.productId;
            Row row4 = templateRow;
            UUID temp = row4.getUuid(row4.table.getFieldIndex("zcpid"));
            UUID actualProductId;
            // zcpid is used as the product for the price query when it is not the empty GUID;
            // otherwise the product's own id is used.
            if (!temp.equals(GuidHelper.emptyGuid())) {
                actualProductId = temp;
            }else{
                actualProductId = productId;
            }
            // warehouse.id is passed as the customer id, with the row's BrandId and the sale type
            // id.
            UUID customerId = warehouse.id;
            Row row5 = templateRow;
            price = SalesQueries.queryCustomerPrice(customerId,
                    row5.getUuid(row5.table.getFieldIndex("BrandId")),
                             actualProductId, saleType.id);
        }
        // The looked-up price is stored with price type 1 and shown multiplied by saleType.price;
        // both values are replaced from the row further down.
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = 1;

        priceInfo.priceValue = price;
        this.priceInfo = priceInfo;

        priceText.setText(priceInfo.getPriceTypeName());
        this.updatePriceFields(this.priceInfo.priceValue.multiply(saleType.price), 0);
        amountInput.setText("");
        // Price and amount inputs are disabled, so prices can only come from the lookup or the
        // stored row.
        basePriceInput.setEnabled(false);
        middleUnitPriceInput.setEnabled(false);
        bigUnitPriceInput.setEnabled(false);
        amountInput.setEnabled(false);
        Row row6 = templateRow;
        // A nonzero oldQuantity is shown after "冻结：" in the product's formatted quantity;
        // otherwise the text is cleared.
        if (row6.getInt(row6.table.getFieldIndex("oldQuantity")) != 0) {

            StringBuilder sb = ValueHelper.newBuilder("冻结：");
            ProductInfo folder = this.product;
            Row row7 = templateRow;
            sb.append(folder.formatQuantity(row7.getInt(row7.table.getFieldIndex("oldQuantity"))));
            frozenText.setText(sb.toString());

        } else {
            frozenText.setText("");
        }
        ProductInfo product2 = this.product;
        // A sortOrder of 1 hides stock and frozen quantity and skips the stock, date, remark and
        // counter setup in the else branch.
        if (product2.sortOrder == 1) {

            stockLayout.setVisibility(View.GONE);
            frozenText.setVisibility(View.GONE);

        } else {

            String formatDate;
            // With company info the row's producedate is shown and, in customer mode, stock is
            // queried as of that date; without it the date label is hidden and current stock on
            // hand is queried.
            if (UserSession.hasCompanyInfo) {
                Row row8 = templateRow;
                Date queryDate = row8.getDate(row8.table.getFieldIndex("producedate"));
                produceDateText.setText(DateUtils.formatDate(queryDate));
                if (UserSession.isCustomerMode) {
                    int balance = SalesQueries.getStockBalance(this.product.getDisplayId(), UserSession.companyId, queryDate);
                    // A balance of zero shows "无库存" instead of calling showStock.
                    if (balance != 0){
                        showStock(product2, balance);
                    } else {
                        formatDate = "无库存";
                        stockText.setText(formatDate);
                    }
                } else {

                    // Outside customer mode no stock is queried; the text is built from "**" and
                    // the big unit, with the small unit added when the conversion rate is not 1.
                    formatDate = ValueHelper.newBuilder("**").append(product2.bigUnit).toString();
                    if (product2.conversionRate.intValue() != 1) {
                        formatDate = ValueHelper.newBuilderPair(formatDate, "**").append(product2.smallUnit).toString();
                    }
                    stockText.setText(formatDate);
                }
            } else {

                produceDateText.setVisibility(View.GONE);
                if (UserSession.isCustomerMode) {
                    int stockInHand = SalesQueries.getStockOnHand(this.product.getDisplayId(), UserSession.companyId);
                    if (stockInHand != 0){
                        showStock(product2, stockInHand);
                    } else {
                        formatDate = "无库存";
                        stockText.setText(formatDate);
                    }
                } else {
                    formatDate = ValueHelper.newBuilder("**").append(product2.bigUnit).toString();
                    if (product2.conversionRate.intValue() != 1) {
                        formatDate = ValueHelper.newBuilderPair(formatDate, "**").append(product2.smallUnit).toString();
                    }
                    stockText.setText(formatDate);
                }
            }
            Row row10 = templateRow;
            Date productionDate = row10.getDate(row10.table.getFieldIndex("dyyscrq"));
            // A production date equal to DateUtils.defaultDate() is shown as blank.
            if (productionDate.compareTo(DateUtils.defaultDate()) != 0) {
                produceDateEdit.setText(DateUtils.formatDate(productionDate));
            } else {
                produceDateEdit.setText("");
            }
            remarkInput.setText("");
            // The three unit counters start at zero before the remaining order quantity and
            // statistics are computed.
            BigDecimal zero = BigDecimal.ZERO;
            bigUnitCount = zero;
            smallUnitCount = zero;
            xUnitCount = zero;
            quantityLabel.setText(ValueHelper.newBuilder("订货剩余：").append(this.product.formatQuantity(getStockQuantity())).toString());
            refreshStatistics();
        }
        // The row's stored jgjb and price replace the price found above, and the price fields are
        // recalculated from them.
        this.priceInfo.priceType = saleLine.getInt(saleLine.table.getFieldIndex("jgjb"));
        this.priceInfo.priceValue = saleLine.getDecimal(saleLine.table.getFieldIndex("price"), -1);
        PriceInfo currentPrice = this.priceInfo;
        // 回显详情
        bigUnitInput.clearFocus();
        smallUnitInput.clearFocus();
        xUnitInput.clearFocus();
        updatePriceFields(currentPrice.priceValue.multiply(saleType.price), 0);
        // The amount is recalculated after the price fields change.
        this.refreshAmount();

        priceText.setText(this.priceInfo.getPriceTypeName());

        // The stored quantities are restored only when at least one is nonzero; otherwise the
        // inputs stay empty and currentRow is not set here.
        BigDecimal dsl = saleLine.getDecimal(saleLine.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = saleLine.getDecimal(saleLine.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = saleLine.getDecimal(saleLine.table.getFieldIndex("xsl"), -1);
        // 显示点单信息
        if (dsl.compareTo(BigDecimal.ZERO) == 0 && zsl.compareTo(BigDecimal.ZERO) == 0 && xsl.compareTo(BigDecimal.ZERO) == 0) {

        } else {
            bigUnitInput.setText(ConvertUtils.formatDecimal(dsl));
            smallUnitInput.setText(ConvertUtils.formatDecimal(zsl));
            xUnitInput.setText(ConvertUtils.formatDecimal(xsl));

            // Focus and selection go to the first nonzero quantity, checked in the order dsl, zsl,
            // xsl, so typing replaces that value.
            if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                bigUnitInput.requestFocus();
                bigUnitInput.selectAll();
            } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                smallUnitInput.requestFocus();
                smallUnitInput.selectAll();
            } else if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                xUnitInput.requestFocus();
                xUnitInput.selectAll();
            }
            BigDecimal amount = saleLine.getDecimal(saleLine.table.getFieldIndex("amount"), -1);
            amountInput.setText(ConvertUtils.formatDecimal(amount));
            // Setting currentRow here makes the date and remark watchers write later text changes
            // into this row.
            this.currentRow = saleLine;
            // The RowIndex extra of the row is increased by 1 through
            // ValueHelper.addToTableIntegerValue and stored back.
            Integer rowIndex = ValueHelper.addToTableIntegerValue((Integer) saleLine.getExtra("RowIndex"), 1);
            saleLine.extras.put("RowIndex", rowIndex);
        }
        // 回显，生产日期
        if (ValueHelper.fieldEquals(saleLine.table, "dyyscrq", saleLine, "2000-01-01")) {
            // A stored dyyscrq equal to "2000-01-01" is shown blank; otherwise its string value is
            // shown. Because these setText calls run after currentRow may have been set, the
            // watchers write the value back into that row.
            produceDateEdit.setText("");
        } else {
            EditText produceDateEdit = this.produceDateEdit;
            String formattedDate = saleLine.getString(saleLine.table.getFieldIndex("dyyscrq"));
            produceDateEdit.setText(formattedDate);
        }
        String tempString = saleLine.getString(saleLine.table.getFieldIndex("bz"));
        remarkInput.setText(tempString);

        // Statistics are refreshed again so they match the restored quantities.
        this.refreshStatistics();

        // The amount input is limited to 2 decimal digits.
        amountInput.setDigits(2);
        EditText[] fields = {this.bigUnitInput, this.smallUnitInput, this.xUnitInput};
        // The activity attaches its focus handling to the three quantity inputs.
        activity.attachFocusListeners(fields);

        // Two 100 ms rotations about the view's centre, 0 to 180 and 180 to 0 degrees;
        // setFillAfter keeps the end angle after each finishes.
        this.slideInAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.slideInAnimation.setDuration(100L);
        this.slideInAnimation.setFillAfter(true);
        this.slideOutAnimation = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.slideOutAnimation.setDuration(100L);
        this.slideOutAnimation.setFillAfter(true);
    }

    public ProductSaleFragment() {
        new HashMap<>();
    }

    /**
     * Returns null when rootView is not set, that is before onCreateView or after onDestroyView.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View v = rootView;
        return v == null ? null : v.findViewById(id);
    }

    /**
     * Firing the binder here runs onViewChanged after onCreateView has set rootView, so the
     * lookups find views.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged(this);
    }

    /**
     * Drops references to the destroyed views; they are bound again the next time onViewCreated
     * fires the binder.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        bigUnitLayout = null;
        bigUnitLabel = null;
        bigUnitPriceLabel = null;
        bigUnitInput = null;
        bigUnitPriceInput = null;
        bigUnitSubButton = null;
        bigUnitAddButton = null;
        zdwLayout = null;
        middleUnitLabel = null;
        zdwPriceUnitText = null;
        smallUnitInput = null;
        middleUnitPriceInput = null;
        zdwSubButton = null;
        zdwAddButton = null;
        xUnitLabel = null;
        xdwPriceUnitText = null;
        xUnitInput = null;
        basePriceInput = null;
        xdwSubButton = null;
        xdwAddButton = null;
        detailPanel = null;
        saleTypeText = null;
        amountInput = null;
        summaryPanel = null;
        priceText = null;
        stockLayout = null;
        produceDateText = null;
        stockText = null;
        produceDateEdit = null;
        remarkInput = null;
        statisticsView = null;
        toggleIcon = null;
        expandedPanel = null;
        collapsedPanel = null;
        statisticsViewCopy = null;
        amountText = null;
        stockErrorText = null;
        quantityLabel = null;
        frozenText = null;
    }

    /**
     * replaceNotifier makes this fragment's binder current so registerOnViewChangedListener
     * attaches the fragment to it; the previous notifier is restored after super.onCreate so later
     * registrations go to it. Sale type 1201 is loaded before super.onCreate runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 临时切换为本页面的通知器，注册视图绑定监听
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Uses the view from the superclass when it returns one, otherwise inflates fragment_pshhdd;
     * rootView must be set here for internalFindViewById to work.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_pshhdd, container, false);
        }
        return rootView;
    }

}
