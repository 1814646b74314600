package app.sale.fragment;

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
 * Binds the product-sale line view; one row per big, middle and small unit, each with quantity,
 * price and +/- buttons. Implements both view-lookup and binding-callback roles so the binder in
 * onViewCreated can resolve views through b(int).
 */
public final class ProductSaleFragment extends SaleItemFragment implements HasViews, OnViewChangedListener {

    public View rootView;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    /**
     * Binding callback; runs after onViewCreated once rootView is set, so every lookup below
     * returns null only if the layout lacks that id.
     */
    @Override
    public void onViewChanged(HasViews views) {
        ddwLayout = (LinearLayout) views.internalFindViewById(R.id.llddw_layout);
        ddwUnitText = (TextView) views.internalFindViewById(R.id.tvDDW);
        ddwPriceUnitText = (TextView) views.internalFindViewById(R.id.tvDDW2);
        ddwQuantityEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtDDWSL);
        ddwPriceEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtddj);
        ddwSubButton = (Button) views.internalFindViewById(R.id.ddwSub);
        ddwAddButton = (Button) views.internalFindViewById(R.id.ddwAdd);

        // 中单位
        zdwLayout = (LinearLayout) views.internalFindViewById(R.id.llzdw_layout);
        zdwUnitText = (TextView) views.internalFindViewById(R.id.tvZDW);
        zdwPriceUnitText = (TextView) views.internalFindViewById(R.id.tvZDW2);
        zdwQuantityEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtZDWSL);
        zdwPriceEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtzdj);
        zdwSubButton = (Button) views.internalFindViewById(R.id.zdwSub);
        zdwAddButton = (Button) views.internalFindViewById(R.id.zdwAdd);

        // 小单位
        xdwUnitText = (TextView) views.internalFindViewById(R.id.tvXDW);
        xdwPriceUnitText = (TextView) views.internalFindViewById(R.id.tvXDW2);
        xdwQuantityEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtXDWSL);
        xdwPriceEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtxdj);
        xdwSubButton = (Button) views.internalFindViewById(R.id.xdwSub);
        xdwAddButton = (Button) views.internalFindViewById(R.id.xdwAdd);

        // 详情信息布局
        saleTypeLayout = (LinearLayout) views.internalFindViewById(R.id.ll_xslx_layout);
        typeText = (TextView) views.internalFindViewById(R.id.comType); // 销售类型
        amountEdit = (EditTextDelayOnChanged) views.internalFindViewById(R.id.txtzje); // 金额
        priceTypeLayout = (LinearLayout) views.internalFindViewById(R.id.ll_jglb_layout); // 价格类别
        gradeName = (TextView) views.internalFindViewById(R.id.tv_jgjb_name);
        // 生产日期,库存
        stockLayout = (LinearLayout) views.internalFindViewById(R.id.ll_kc);
        produceDateText = (TextView) views.internalFindViewById(R.id.tv_scrq);
        stockText = (TextView) views.internalFindViewById(R.id.tv_kc);
        produceDateEdit = (EditText) views.internalFindViewById(R.id.et_scrq); // EditText 生产日期
        remarkEdit = (EditText) views.internalFindViewById(R.id.tv_bz);//备注
        // 底部统计
        saleCountView = (StatisticsQuantityView) views.internalFindViewById(R.id.tv_product_sale_count);
        arrowImage = (ImageView) views.internalFindViewById(R.id.iv_jiantou); // 箭头
        contentLayout = (ConstraintLayout) views.internalFindViewById(R.id.cl_content);
        saleCountLayout = (ConstraintLayout) views.internalFindViewById(R.id.cl_sale_count_layout);
        saleSumCountView = (StatisticsQuantityView) views.internalFindViewById(R.id.tv_product_sale_sum_count);
        saleAmountCountText = (TextView) views.internalFindViewById(R.id.tv_product_sale_je_count);
        giftPriceErrorText = (TextView) views.internalFindViewById(R.id.zptxtdjErr);
        priceErrorText = (TextView) views.internalFindViewById(R.id.txtdjErr);
        orderRemainText = (TextView) views.internalFindViewById(R.id.tv_dh_kc);
        frozenText = (TextView) views.internalFindViewById(R.id.tv_kc_dj);
        View tv_delete = views.internalFindViewById(R.id.tv_delete); // 删除
        // Arrow and the bottom statistics bar both toggle the same detail panel.
        if (arrowImage != null) {
            arrowImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel(); // 展开
                }
            });
        }
        if (saleCountLayout != null){
            saleCountLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDetailPanel();
                }
            });
        }
        // Delete only asks for confirmation when at least one unit quantity is non-zero; with all
        // three at zero it shows a toast and changes nothing.
        if (tv_delete != null)
            tv_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 大中小单位清空
                    BigDecimal bigCount = ConvertUtils.toBigDecimalOrZero(ddwQuantityEdit.getText());
                    BigDecimal minCount = ConvertUtils.toBigDecimalOrZero(zdwQuantityEdit.getText());
                    BigDecimal smallCount = ConvertUtils.toBigDecimalOrZero(xdwQuantityEdit.getText());
                    if (bigCount.compareTo(BigDecimal.ZERO) ==0 && minCount.compareTo(BigDecimal.ZERO) ==0 && smallCount.compareTo(BigDecimal.ZERO)==0){
                        // 提示还没有销售的内容无需删除
                        UiHelper.showToast("还没有销售内容无需删除！");
                    }else {
                        String countView;
                        String count = "";
                        // Builds a quantity summary such as "2箱3盒" by appending only the non-zero
                        // units in big, middle, small order.
                        if (bigCount.compareTo(BigDecimal.ZERO) !=0)
                            count = bigCount.toPlainString() + product.bigUnit;
                        if (minCount.compareTo(BigDecimal.ZERO) !=0)
                            count = ValueHelper.newBuilder(count).append(minCount.toPlainString()).append(product.midUnitName).toString();
                        if (smallCount.compareTo(BigDecimal.ZERO) !=0)
                            count = ValueHelper.newBuilder(count).append(smallCount.toPlainString()).append(product.smallUnit).toString();
                        StringBuilder builder = new StringBuilder();
                        // The message prepends the sale type text and the quantity summary to the
                        // confirm question.
                        countView = ValueHelper.concat("您确定要删除吗？\n",
                                ValueHelper.appendText(typeText, builder, "，", count, "\n"));
                        ConfirmDialogBuilder dialog = new ConfirmDialogBuilder(activity);
                        dialog.setTitle(R.string.tag);
                        dialog.message = countView;
                        dialog.setPositiveButton(R.string.delete);
                        dialog.setNegativeButton(R.string.cancel);
                        dialog.listener = new ConfirmDialogListener2(ProductSaleFragment.this);
                        dialog.show();
                    }
                }
            });
        // ddw +- 点击
        if (ddwSubButton != null)
            ddwSubButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDdwClick(v);
                }
            });
        if (ddwAddButton != null)
            ddwAddButton.setOnClickListener(new android.view.View.OnClickListener() {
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
                    DateShortcutDialog dateDialog = CalendarPickerDialog.newInstance();
                    dateDialog.dateListener = new DatePickerListener(ProductSaleFragment.this);
                    dateDialog.show(getChildFragmentManager(), "dateSelect");
                }
            });
        }
        if (null != remarkEdit){
            remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 备注
                    UiHelper.showEditDialog(remarkEdit, activity);
                }
            });
            remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    boolean handled = false;
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        EditText et = (EditText) v;
                        // 点击右侧图标
                        if(event.getX() > et.getWidth() - et.getPaddingRight() - et.getCompoundDrawables()[2].getIntrinsicWidth()){
                            activity.onRemarkIconClick();
                            handled = true;
                        }
                    }
                    return  handled;
                }
            });
        }
        TextView textScrq  = (TextView)views.internalFindViewById(R.id.et_scrq);
        if (textScrq != null) {
            textScrq.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Writes the production date into the current row on every edit; nothing is
                    // written while currentRow is null, which covers the setText calls made before
                    // currentRow is assigned further down.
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
                        String remark = remarkEdit.getText().toString();
                        // Stores the remark directly into the row's value array, unlike the date
                        // field which goes through setValue.
                        line.values[line.table.getFieldIndex("bz")] = remark;
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        }

        // Quantity edits report through the delayed-change listener on this fragment rather than a
        // plain TextWatcher.
        ddwQuantityEdit.setOnTextChangedDelayListener(this);
        zdwQuantityEdit.setOnTextChangedDelayListener(this);
        xdwQuantityEdit.setOnTextChangedDelayListener(this);
        ddwQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        ddwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        zdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        xdwPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));

        Row saleLine = templateRow;
        ddwQuantityEdit.clearFocus();//清除焦点
        zdwQuantityEdit.clearFocus();
        xdwQuantityEdit.clearFocus();
        // Sale type must be loaded before saleTypeInfo is read for the type text and price factor
        // below.
        loadSaleType(saleLine.getInt(saleLine.table.getFieldIndex("saleType")));
        //按单位显示价格，根据产品的单位类型展示
        if (this.product.conversionRate.intValue() == 1) {
            ddwLayout.setVisibility(View.GONE);
        } else {
            ddwUnitText.setText(this.product.bigUnit);
            TextView tvDdw2 = ddwPriceUnitText;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.bigUnit, tvDdw2);
        }
        if (this.product.midUnitRatio != 0) {
            zdwLayout.setVisibility(View.VISIBLE);
            zdwUnitText.setText(this.product.midUnitName);
            TextView tvZdw2 = this.zdwPriceUnitText;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.midUnitName, tvZdw2);
        }
        xdwUnitText.setText(this.product.smallUnit);
        TextView tvXdw2 = this.xdwPriceUnitText;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.product.smallUnit, tvXdw2);
        ddwQuantityEdit.setText("");
        ddwPriceEdit.setText("");
        zdwQuantityEdit.setText("");
        zdwPriceEdit.setText("");
        xdwQuantityEdit.setText("");
        xdwPriceEdit.setText("");
        if (this.product.conversionRate.intValue() == 1) {
            saleCountView.setUnits("","",this.product.smallUnit);
            saleSumCountView.setUnits("","",this.product.smallUnit);
        } else {
            ProductInfo info = this.product;
            saleCountView.setUnits(info.bigUnit, info.midUnitName, info.smallUnit);
            ProductInfo info2 = this.product;
            saleSumCountView.setUnits(info2.bigUnit, info2.midUnitName, info2.smallUnit);
        }
        // 显示销售类型
        typeText.setText(saleTypeInfo.name);
        BigDecimal price = BigDecimal.ZERO;
        // In this session mode the unit price is the exchange record's remaining amount over
        // remaining quantity, e.g. 150 / 12 = 12.50000000 at 8 decimals HALF_UP; with no record or
        // zero quantity the price stays zero, avoiding division by zero.
        if (UserSession.isPaused) {
            BigDecimal totalWeights = BigDecimal.ZERO;
            Row row3 = templateRow;
            Row exchangeRow = SalesQueries.getExchangeHistoryItem(row3.getUuid(row3.table.getFieldIndex("dhcbid")));
            BigDecimal totalWeight;
            if (exchangeRow != null) {
                totalWeight = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("syje"), -1);
                totalWeights = exchangeRow.getDecimal(exchangeRow.table.getFieldIndex("sysl"), -1);
            } else {
                totalWeight = totalWeights;
            }
            if (totalWeights.doubleValue() != 0) {
                price = totalWeight.divide(totalWeights, 8, RoundingMode.HALF_UP);
            }
        } else {
            UUID productId = this.product.productId;
            Row row4 = templateRow;
            UUID temp = row4.getUuid(row4.table.getFieldIndex("zcpid"));
            UUID actualProductId;
            // A non-empty zcpid overrides the product id used for the customer price lookup.
            if (!temp.equals(GuidHelper.emptyGuid())) {
                actualProductId = temp;
            }else{
                actualProductId = productId;
            }
            UUID customerId = customer.id;
            Row row5 = templateRow;
            price = SalesQueries.queryCustomerPrice(customerId,
                    row5.getUuid(row5.table.getFieldIndex("BrandId")),
                             actualProductId, saleTypeInfo.code);
        }
        PriceInfo priceInfo = new PriceInfo();
        priceInfo.priceType = 1;

        priceInfo.priceValue = price;
        this.priceInfo = priceInfo;

        gradeName.setText(priceInfo.getPriceTypeName());
        // Display price is the base price scaled by the sale type's factor.
        this.updatePriceFields(this.priceInfo.priceValue.multiply(saleTypeInfo.factor), 0);
        amountEdit.setText("");
        // Prices and amount are read-only here; only quantities are editable.
        xdwPriceEdit.setEnabled(false);
        zdwPriceEdit.setEnabled(false);
        ddwPriceEdit.setEnabled(false);
        amountEdit.setEnabled(false);
        Row row6 = templateRow;
        // A non-zero oldQuantity is shown as a frozen quantity formatted in product units.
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
        // Stock display mode 1 hides both the stock row and the frozen text, and also skips the
        // date, remark and totals reset in the else branch.
        if (product2.stockDisplayMode == 1) {

            stockLayout.setVisibility(View.GONE);
            frozenText.setVisibility(View.GONE);

        } else {

            String formatDate;
            if (UserSession.hasCompanyInfo) {
                Row row8 = templateRow;
                Date queryDate = row8.getDate(row8.table.getFieldIndex("producedate"));
                produceDateText.setText(DateUtils.formatDate(queryDate));
                if (UserSession.isCustomerMode) {
                    // With company info the balance is queried as of the row's production date;
                    // without it, stock on hand is used and the production date label is hidden.
                    int balance = SalesQueries.getStockBalance(this.product.getDisplayId(), UserSession.companyId, queryDate);
                    if (balance != 0){
                        showStock(product2, balance);
                    } else {
                        formatDate = "无库存";
                        stockText.setText(formatDate);
                    }
                } else {

                    // Outside customer mode the stock figure is masked as "**" per unit.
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
            // The default date marks an unset production date and is shown as empty.
            if (productionDate.compareTo(DateUtils.defaultDate()) != 0) {
                produceDateEdit.setText(DateUtils.formatDate(productionDate));
            } else {
                produceDateEdit.setText("");
            }
            remarkEdit.setText("");
            BigDecimal zero = BigDecimal.ZERO;
            ddwTotal = zero;
            zdwTotal = zero;
            xdwTotal = zero;
            orderRemainText.setText(ValueHelper.newBuilder("订货剩余：").append(this.product.formatQuantity(getStockQuantity())).toString());
            refreshStatistics();
        }
        // Price level and price are then overwritten from the saved line, so the looked-up price
        // above only survives until here.
        this.priceInfo.priceType = saleLine.getInt(saleLine.table.getFieldIndex("jgjb"));
        this.priceInfo.priceValue = saleLine.getDecimal(saleLine.table.getFieldIndex("price"), -1);
        PriceInfo currentPrice = this.priceInfo;
        // 回显详情
        ddwQuantityEdit.clearFocus();
        zdwQuantityEdit.clearFocus();
        xdwQuantityEdit.clearFocus();
        updatePriceFields(currentPrice.priceValue.multiply(saleTypeInfo.factor), 0);
        this.toggleDetailPanelValue();

        gradeName.setText(this.priceInfo.getPriceTypeName());

        BigDecimal dsl = saleLine.getDecimal(saleLine.table.getFieldIndex("dsl"), -1);
        BigDecimal zsl = saleLine.getDecimal(saleLine.table.getFieldIndex("zsl"), -1);
        BigDecimal xsl = saleLine.getDecimal(saleLine.table.getFieldIndex("xsl"), -1);
        // 显示点单信息
        if (dsl.compareTo(BigDecimal.ZERO) != 0 && zsl.compareTo(BigDecimal.ZERO) != 0 && xsl.compareTo(BigDecimal.ZERO) != 0) {

        } else {
            ddwQuantityEdit.setText(ConvertUtils.formatDecimal(dsl));
            zdwQuantityEdit.setText(ConvertUtils.formatDecimal(zsl));
            xdwQuantityEdit.setText(ConvertUtils.formatDecimal(xsl));

            // Focus goes to the largest unit that has a quantity, with its text selected for
            // overwrite.
            if (dsl.compareTo(BigDecimal.ZERO) != 0) {
                ddwQuantityEdit.requestFocus();
                ddwQuantityEdit.selectAll();
            } else if (zsl.compareTo(BigDecimal.ZERO) != 0) {
                zdwQuantityEdit.requestFocus();
                zdwQuantityEdit.selectAll();
            } else if (xsl.compareTo(BigDecimal.ZERO) != 0) {
                xdwQuantityEdit.requestFocus();
                xdwQuantityEdit.selectAll();
            }
            BigDecimal amount = saleLine.getDecimal(saleLine.table.getFieldIndex("amount"), -1);
            amountEdit.setText(ConvertUtils.formatDecimal(amount));
            this.currentRow = saleLine;
            // Increments the row's RowIndex extra by one each time the line is bound.
            Integer rowIndex = ValueHelper.addBoxed((Integer) saleLine.getExtra("RowIndex"), 1);
            saleLine.extras.put("RowIndex", rowIndex);
        }
        // 回显，生产日期
        if (ValueHelper.fieldEquals(saleLine.table, "dyyscrq", saleLine, "2000-01-01")) {
            produceDateEdit.setText("");
        } else {
            EditText produceDateEdit = this.produceDateEdit;
            String formattedDate = saleLine.getString(saleLine.table.getFieldIndex("dyyscrq"));
            produceDateEdit.setText(formattedDate);
        }
        String tempString = saleLine.getString(saleLine.table.getFieldIndex("bz"));
        remarkEdit.setText(tempString);

        this.refreshStatistics();

        amountEdit.setDigits(2);
        EditText[] fields = {this.ddwQuantityEdit, this.zdwQuantityEdit, this.xdwQuantityEdit};
        activity.attachFocusListeners(fields);

        // The arrow rotates 0→180 on expand and back on collapse around its centre; fillAfter
        // keeps the final angle.
        this.slideInAnimation = new RotateAnimation(0.0f, 180.0f, 1, 0.5f, 1, 0.5f);
        this.slideInAnimation.setDuration(100L);
        this.slideInAnimation.setFillAfter(true);
        this.slideOutAnimation = new RotateAnimation(180.0f, 0.0f, 1, 0.5f, 1, 0.5f);
        this.slideOutAnimation.setDuration(100L);
        this.slideOutAnimation.setFillAfter(true);
    }

    public ProductSaleFragment() {
        new HashMap<>();
    }

    /**
     * Returns null before onCreateView or after onDestroyView, since rootView is cleared there.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        View v = rootView;
        return v == null ? null : v.findViewById(id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.binder.notifyViewChanged(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;
        ddwLayout = null;
        ddwUnitText = null;
        ddwPriceUnitText = null;
        ddwQuantityEdit = null;
        ddwPriceEdit = null;
        ddwSubButton = null;
        ddwAddButton = null;
        zdwLayout = null;
        zdwUnitText = null;
        zdwPriceUnitText = null;
        zdwQuantityEdit = null;
        zdwPriceEdit = null;
        zdwSubButton = null;
        zdwAddButton = null;
        xdwUnitText = null;
        xdwPriceUnitText = null;
        xdwQuantityEdit = null;
        xdwPriceEdit = null;
        xdwSubButton = null;
        xdwAddButton = null;
        saleTypeLayout = null;
        typeText = null;
        amountEdit = null;
        priceTypeLayout = null;
        gradeName = null;
        stockLayout = null;
        produceDateText = null;
        stockText = null;
        produceDateEdit = null;
        remarkEdit = null;
        saleCountView = null;
        arrowImage = null;
        contentLayout = null;
        saleCountLayout = null;
        saleSumCountView = null;
        saleAmountCountText = null;
        priceErrorText = null;
        orderRemainText = null;
        frozenText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 临时切换为本页面的通知器，注册视图绑定监听
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.loadSaleType(1201);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass view when it supplies one and inflates the default layout only
        // otherwise.
        if ((rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
            rootView = inflater.inflate(R.layout.fragment_pshhdd, container, false);
        }
        return rootView;
    }

}
