/*
 * Binds and fills the sale-entry form for one product. onCreate registers this fragment with its
 * own OnViewChangedNotifier, onCreateView inflates or reuses the view, and onViewCreated fires the
 * notifier, so onViewChanged runs once rootView is set; there it looks up every widget, wires
 * click, touch and text listeners, and loads the form from saleConfig and templateRow. Produce
 * date and remark edits write straight into editingRow, while quantity, price and amount edits
 * report to this fragment through delayed callbacks. The delete view confirms through
 * ClearSaleConfirmListener, and onDestroyView drops all widget references.
 */
package app.order.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.config.ProductInfo;
import app.config.UserSession;
import app.data.Row;
import app.ui.dialog.ConfirmDialogBuilder;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Widget fields, editingRow, templateRow, saleConfig, priceInfo and saleType are declared in
 * SaleItemFragment; this class assigns and reads them.
 */
public final class ProductSaleFragment extends SaleItemFragment implements HasViews, OnViewChangedListener {

    /**
     * Private notifier: onCreate registers this fragment on it, and onViewCreated fires it with
     * this fragment as the view finder.
     */
    public final OnViewChangedNotifier scope = new OnViewChangedNotifier();

    /**
     * finder is this fragment, so each lookup goes through internalFindViewById on rootView and
     * yields null for ids the layout lacks.
     */
    @Override
    public void onViewChanged(final HasViews finder) {
        // Listener wiring below checks each view for null, but the quantity, price and amount
        // edits, the unit labels and the layouts are used later without checks, so the layout must
        // contain them.
        this.rowLayout = (LinearLayout)finder.internalFindViewById(R.id.llddw_layout);
        this.boxLabel = (TextView)finder.internalFindViewById(R.id.tvDDW);
        this.boxUnitLabel = (TextView)finder.internalFindViewById(R.id.tvDDW2);
        this.boxQuantityEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtDDWSL);
        this.boxPriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtddj);
        this.boxAddButton = (Button)finder.internalFindViewById(R.id.ddwSub);
        this.boxQuantityButton = (Button)finder.internalFindViewById(R.id.ddwAdd);
        this.boxLayout = (LinearLayout)finder.internalFindViewById(R.id.llzdw_layout);
        this.middleLabel = (TextView)finder.internalFindViewById(R.id.tvZDW);
        this.middleUnitLabel = (TextView)finder.internalFindViewById(R.id.tvZDW2);
        this.middleQuantityEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtZDWSL);
        this.middlePriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtzdj);
        this.zdwSubButton = (Button)finder.internalFindViewById(R.id.zdwSub);
        this.zdwAddButton = (Button)finder.internalFindViewById(R.id.zdwAdd);
        // The small-unit label is only given its text further down, so it stays a local.
        TextView smallLabel = (TextView)finder.internalFindViewById(R.id.tvXDW);
        this.largeUnitLabel = (TextView)finder.internalFindViewById(R.id.tvXDW2);
        this.largeQuantityEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtXDWSL);
        this.largePriceEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtxdj);
        this.xdwSubButton = (Button)finder.internalFindViewById(R.id.xdwSub);
        this.xdwAddButton = (Button)finder.internalFindViewById(R.id.xdwAdd);
        this.quantityLayout = (LinearLayout)finder.internalFindViewById(R.id.ll_xslx_layout);
        this.saleTypeText = (TextView)finder.internalFindViewById(R.id.comType);
        this.amountEdit = (EditTextDelayOnChanged)finder.internalFindViewById(R.id.txtzje);
        this.priceLayout = (LinearLayout)finder.internalFindViewById(R.id.ll_jglb_layout);
        this.priceText = (TextView)finder.internalFindViewById(R.id.tv_jgjb_name);
        this.produceDateEdit = (EditText)finder.internalFindViewById(R.id.et_scrq);
        this.remarkEdit = (EditText)finder.internalFindViewById(R.id.tv_bz);
        this.quantityView = (StatisticsQuantityView)finder.internalFindViewById(R.id.tv_product_sale_count);
        this.expandArrow = (ImageView)finder.internalFindViewById(R.id.iv_jiantou);
        this.detailPanel = (ConstraintLayout)finder.internalFindViewById(R.id.cl_content);
        this.summaryPanel = (ConstraintLayout)finder.internalFindViewById(R.id.cl_sale_count_layout);
        this.summaryQuantityView = (StatisticsQuantityView)finder.internalFindViewById(R.id.tv_product_sale_sum_count);
        this.amountText = (TextView)finder.internalFindViewById(R.id.tv_product_sale_je_count);
        // comTypeImg and tvDelete only receive click listeners and are not kept in fields.
        View comTypeImg = finder.internalFindViewById(R.id.comTypeImg);
        View tvDelete = finder.internalFindViewById(R.id.tv_delete);
        // quantityLayout, saleTypeText and comTypeImg all open the sale-type dialog; priceLayout
        // and priceText both open the price dialog.
        if (this.quantityLayout != null) {
            this.quantityLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (this.saleTypeText != null) {
            this.saleTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (comTypeImg != null) {
            comTypeImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.showSaleTypeDialog();
                }
            });
        }
        if (this.priceLayout != null) {
            this.priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.showPriceDialog();
                }
            });
        }
        if (this.priceText != null) {
            this.priceText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.showPriceDialog();
                }
            });
        }
        // The arrow and the summary panel both toggle the detail panel.
        if (this.expandArrow != null) {
            this.expandArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.togglePanel();
                }
            });
        }
        if (this.summaryPanel != null) {
            this.summaryPanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.togglePanel();
                }
            });
        }
        if (tvDelete != null) {
            tvDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment fragment = ProductSaleFragment.this;
                    // compareTo is used rather than equals so values such as 0 and 0.00 both count
                    // as zero.
                    BigDecimal bigQty = ConvertUtils.toBigDecimalOrZero(fragment.boxQuantityEdit.getText());
                    BigDecimal midQty = ConvertUtils.toBigDecimalOrZero(fragment.middleQuantityEdit.getText());
                    BigDecimal smallQty = ConvertUtils.toBigDecimalOrZero(fragment.largeQuantityEdit.getText());
                    // status is 1 only when all three quantities are zero, in which case a toast
                    // replaces the dialog.
                    int status =
                            bigQty.compareTo(BigDecimal.ZERO) == 0 && midQty.compareTo(BigDecimal.ZERO) == 0
                                    && smallQty.compareTo(BigDecimal.ZERO) == 0 ? 1 : 0;
                    if (status != 0) {
                        UiHelper.showToast("还没有销售内容无需删除！");
                    } else {
                        String saleItemSummary = "";
                        if (status == 0) {
                            // The summary lists only non-zero quantities, each followed by its
                            // unit name; e.g. box 2, middle 0, small 5 gives "2" + bigUnitName +
                            // "5" + smallUnit.
                            if (bigQty.compareTo(BigDecimal.ZERO) != 0) {
                                // toPlainString avoids exponent notation, so a value of 1E+2 is
                                // written as 100.
                                saleItemSummary = bigQty.toPlainString() + fragment.saleConfig.bigUnitName;
                            }
                            if (midQty.compareTo(BigDecimal.ZERO) != 0) {
                                saleItemSummary =
                                        ValueHelper.newBuilder(saleItemSummary).append(midQty.toPlainString()).append(fragment.saleConfig.midUnitName).toString();
                            }
                            if (smallQty.compareTo(BigDecimal.ZERO) != 0) {
                                saleItemSummary =
                                        ValueHelper.newBuilder(saleItemSummary).append(smallQty.toPlainString()).append(fragment.saleConfig.smallUnit).toString();
                            }
                            StringBuilder sb = new StringBuilder();
                            saleItemSummary = ValueHelper.appendViewTextAndStrings(fragment.saleTypeText, sb, "，", saleItemSummary, "\n");
                        }
                        String message = ValueHelper.concatStrings("您确定要删除吗？\n", saleItemSummary);
                        ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialogBuilder(fragment.activity);
                        confirmDialogBuilder.setTitle(R.string.tag);
                        confirmDialogBuilder.message = message;
                        confirmDialogBuilder.setPositiveButton(R.string.delete);
                        confirmDialogBuilder.setNegativeButton(R.string.cancel);
                        // Cancelling does nothing, because ClearSaleConfirmListener returns on a
                        // No answer; only Yes clears the row and leaves the screen.
                        confirmDialogBuilder.listener = new ClearSaleConfirmListener(fragment);
                        confirmDialogBuilder.show();
                    }
                }
            });
        }
        // Both buttons of each unit row share one handler and pass it the clicked view:
        // onBoxClick, onMiddleClick and onLargeClick.
        if (this.boxAddButton != null) {
            this.boxAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onBoxClick(view);
                }
            });
        }

        if (this.boxQuantityButton != null) {
            this.boxQuantityButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onBoxClick(view);
                }
            });
        }

        if (this.zdwSubButton != null) {
            this.zdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onMiddleClick(view);
                }
            });
        }
        if (this.zdwAddButton != null) {
            this.zdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onMiddleClick(view);
                }
            });
        }
        if (this.xdwSubButton != null) {
            this.xdwSubButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onLargeClick(view);
                }
            });
        }
        if (this.xdwAddButton != null) {
            this.xdwAddButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment.this.onLargeClick(view);
                }
            });
        }
        if (this.produceDateEdit != null) {
            this.produceDateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleItemFragment fragment = ProductSaleFragment.this;
                    Calendar instance = Calendar.getInstance();
                    instance.clear();
                    // An empty edit or 2000-01-01 is treated as no date and the picker starts on
                    // DateUtils.getToday(); otherwise it starts on the parsed edit text.
                    instance.setTime(!ValueHelper.editEquals(fragment.produceDateEdit, "") && !ValueHelper.editEquals(fragment.produceDateEdit, "2000-01-01") ? ValueHelper.parseEditDate(fragment.produceDateEdit) : DateUtils.getToday());
                    // THEME_HOLO_LIGHT gives the spinner-style picker; on confirm setProduceDate
                    // receives instance with the chosen year, zero-based month and day.
                    DatePickerDialog datePickerDialog = new DatePickerDialog(fragment.activity, DatePickerDialog.THEME_HOLO_LIGHT, (datePicker, i, i2, i3) -> fragment.setProduceDate(instance, datePicker, i, i2, i3), instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH));
                    // With getDefaultDayIndex() 1 the day spinner, looked up by
                    // ValueHelper.findViewByResourceName with "day" in the android package, is
                    // disabled, and BaseDayLimitListener sets the day from getSaleDayOffset()
                    // whenever year or month change, so only those two are picked by hand.
                    if (UserSession.getDefaultDayIndex() == 1) {
                        NumberPicker daysEditText = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", datePickerDialog.getDatePicker());
                        daysEditText.setEnabled(false);
                        int defDay = UserSession.getSaleDayOffset();
                        // init keeps the same starting date and is the call that installs the
                        // date-changed listener.
                        datePickerDialog.getDatePicker().init(instance.get(Calendar.YEAR), instance.get(Calendar.MONTH), instance.get(Calendar.DAY_OF_MONTH), new BaseDayLimitListener(fragment, defDay, daysEditText, datePickerDialog));
                    }
                    datePickerDialog.show();
                }
            });
        }
        if (this.remarkEdit != null) {
            this.remarkEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ProductSaleFragment fragment = ProductSaleFragment.this;
                    // A plain tap hands the remark edit to UiHelper.showEditDialog.
                    UiHelper.showEditDialog(fragment.remarkEdit, fragment.activity);
                }
            });
            this.remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override 
                public boolean onTouch(View view, MotionEvent event) {
                    ProductSaleFragment fragment = ProductSaleFragment.this;
                    EditText editText = (EditText) view;
                    // 抬起点落在右侧图标区域内时才处理
                    if (event.getAction() != MotionEvent.ACTION_UP || event.getX() <= (editText.getWidth() - editText.getPaddingRight()) - editText.getCompoundDrawables()[2].getIntrinsicWidth()) {
                        // Returning false lets the tap reach the click listener and normal text
                        // handling.
                        return false;
                    }
                    // A release on the icon calls requestCameraPermission and returns true so the
                    // event is consumed.
                    fragment.activity.requestCameraPermission();
                    return true;
                }
            });
        }
        // Same view as produceDateEdit; every text change, including the setText calls later in
        // this method, stores the Editable itself, not a String, in editingRow's ProduceDate
        // field, and nothing is stored while editingRow is null.
        TextView et_scrq = finder.internalFindViewById(R.id.et_scrq);
        if (et_scrq != null) {
            et_scrq.addTextChangedListener(new TextWatcher() {
                @Override 
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    Row editingRow = ProductSaleFragment.this.editingRow;
                    if (editingRow != null) {
                        Editable text = ProductSaleFragment.this.produceDateEdit.getText();
                        editingRow.setValue(editingRow.table.getFieldIndex("ProduceDate"), text);
                    }
                }
            });
        }

        // Same view as remarkEdit; changes store the text as a String directly into
        // editingRow.values at the bz index.
        TextView tv_bz = finder.internalFindViewById(R.id.tv_bz);
        if (tv_bz != null) {
            tv_bz.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override 
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                    Row editingRow = ProductSaleFragment.this.editingRow;
                    if (editingRow != null) {
                        String text = ProductSaleFragment.this.remarkEdit.getText().toString();
                        editingRow.values[editingRow.table.getFieldIndex("bz")] = text;
                    }
                }
            });
        }

        // All seven numeric edits get this fragment as their delayed text-change listener and the
        // blue_main highlight colour.
        this.boxQuantityEdit.setOnTextChangedDelayListener(this);
        this.middleQuantityEdit.setOnTextChangedDelayListener(this);
        this.largeQuantityEdit.setOnTextChangedDelayListener(this);
        this.boxPriceEdit.setOnTextChangedDelayListener(this);
        this.middlePriceEdit.setOnTextChangedDelayListener(this);
        this.largePriceEdit.setOnTextChangedDelayListener(this);
        this.amountEdit.setOnTextChangedDelayListener(this);
        this.boxQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.middleQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.largeQuantityEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.boxPriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.middlePriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.largePriceEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        this.amountEdit.setCustomHighlightColor(getResources().getColor(R.color.blue_main));
        // templateRow must already be set when the view is created; its saleType, jgjb, price,
        // dsl, zsl, xsl, amount, ProduceDate and bz fields fill the form.
        Row tempRow = this.templateRow;
        clearAllFocus();
        // Loading the row's saleType here replaces sale type 1201 loaded in onCreate.
        loadSaleType(tempRow.getInt(tempRow.table.getFieldIndex("saleType")));
        // If conversionRate holds a fraction, intValue() drops it, so 1.5 also counts as 1 and
        // hides rowLayout.
        if (this.saleConfig.conversionRate.intValue() == 1) {
            this.rowLayout.setVisibility(View.GONE);
        } else {
            this.boxLabel.setText(this.saleConfig.bigUnitName);
            TextView boxUnitLabel = this.boxUnitLabel;
            // The box price label reads 元/ followed by the big unit name.
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.saleConfig.bigUnitName, boxUnitLabel);
        }
        // A non-zero midUnitRatio shows boxLayout with the middle unit's name and its per-unit
        // price label.
        if (this.saleConfig.midUnitRatio != 0) {
            this.boxLayout.setVisibility(View.VISIBLE);
            this.middleLabel.setText(this.saleConfig.midUnitName);
            TextView boxUnitLabel2 = this.middleUnitLabel;
            ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.saleConfig.midUnitName, boxUnitLabel2);
        }
        // The small unit row is always labelled, whatever the ratios.
        smallLabel.setText(this.saleConfig.smallUnit);
        TextView largeUnitLabel = this.largeUnitLabel;
        ValueHelper.appendAndShow(ValueHelper.newBuilder("元/"), this.saleConfig.smallUnit, largeUnitLabel);
        // All six quantity and price edits start empty before the template values are applied.
        this.boxQuantityEdit.setText("");
        this.boxPriceEdit.setText("");
        this.middleQuantityEdit.setText("");
        this.middlePriceEdit.setText("");
        this.largeQuantityEdit.setText("");
        this.largePriceEdit.setText("");
        // With a rate of 1 the quantity views get only the small unit name; otherwise all three
        // unit names.
        if (this.saleConfig.conversionRate.intValue() == 1) {
            this.quantityView.setQuantities("", "", this.saleConfig.smallUnit);
            this.summaryQuantityView.setQuantities("", "", this.saleConfig.smallUnit);
        } else {
            StatisticsQuantityView statisticsQuantityView = this.quantityView;
            ProductInfo productInfo = this.saleConfig;
            statisticsQuantityView.setQuantities(productInfo.bigUnitName, productInfo.midUnitName, productInfo.smallUnit);
            StatisticsQuantityView statisticsQuantityView2 = this.summaryQuantityView;
            ProductInfo productInfo2 = this.saleConfig;
            statisticsQuantityView2.setQuantities(productInfo2.bigUnitName, productInfo2.midUnitName, productInfo2.smallUnit);
        }
        // saleTypeText shows the name of the sale type just loaded, and priceText the name of the
        // freshly built price info.
        this.saleTypeText.setText(this.saleType.name);
        this.priceInfo = buildPriceInfo();
        this.priceText.setText(this.priceInfo.getPriceTypeName());
        // The starting unit price is priceValue times saleType.price; BigDecimal.multiply adds
        // scales, e.g. 10.00 × 0.8 = 8.000.
        applyUnitPrice(this.priceInfo.priceValue.multiply(this.saleType.price), 0);
        this.amountEdit.setText("");
        // isLockedQuantity() true enables the three price edits and the amount edit; false
        // disables all four.
        if (this.saleConfig.isLockedQuantity()) {
            this.largePriceEdit.setEnabled(true);
            this.middlePriceEdit.setEnabled(true);
            this.boxPriceEdit.setEnabled(true);
            this.amountEdit.setEnabled(true);
        } else {
            this.largePriceEdit.setEnabled(false);
            this.middlePriceEdit.setEnabled(false);
            this.boxPriceEdit.setEnabled(false);
            this.amountEdit.setEnabled(false);
        }
        // With getDefaultDayIndex() 2 and either hasCompanyInfo or isUploading set, the produce
        // date edit is locked; it shows the sale date only when the row already holds that date
        // and hasCompanyInfo is set, else the row's own date.
        if (UserSession.getDefaultDayIndex() == 2 && (UserSession.hasCompanyInfo || UserSession.isUploading)) {
            this.produceDateEdit.setEnabled(false);
            String saleDate = UserSession.getSaleDateText();
            Row row = this.templateRow;
            String string = row.getString(row.table.getFieldIndex("ProduceDate"));
            if (string.equals(saleDate) && UserSession.hasCompanyInfo) {
                this.produceDateEdit.setText(saleDate);
                Row row2 = this.templateRow;
                row2.values[row2.table.getFieldIndex("ProduceDate")] = saleDate;
            } else if (!ValueHelper.editEquals(this.produceDateEdit, string)) {
                this.produceDateEdit.setText(string);
            }
        } else {
            this.produceDateEdit.setEnabled(true);
        }
        this.remarkEdit.setText("");
        // Quantities and lastAmount restart at zero for this product.
        this.boxQuantity = this.middleQuantity = this.largeQuantity = this.lastAmount = BigDecimal.ZERO;
        refreshQuantityViews();
        // Price level and price come from the template row's jgjb and price fields, overriding
        // what buildPriceInfo set.
        this.priceInfo.priceType = tempRow.getInt(tempRow.table.getFieldIndex("jgjb"));
        this.priceInfo.priceValue = tempRow.getDecimal(tempRow.table.getFieldIndex("price"), -1);
        refreshPrice(this.priceInfo);
        showPriceText(this.priceInfo);
        BigDecimal decimal = tempRow.getDecimal(tempRow.table.getFieldIndex("dsl"), -1);
        BigDecimal decimal2 = tempRow.getDecimal(tempRow.table.getFieldIndex("zsl"), -1);
        BigDecimal decimal3 = tempRow.getDecimal(tempRow.table.getFieldIndex("xsl"), -1);
        // 任一数量不为零时，载入模板行的数量与金额并把它设为当前编辑行
        int anyZero = decimal.compareTo(BigDecimal.ZERO) == 0 && decimal2.compareTo(BigDecimal.ZERO) == 0 && decimal3.compareTo(BigDecimal.ZERO) == 0 ? 0 : 1;
        if (anyZero != 0) {
            this.boxQuantityEdit.setText(ConvertUtils.formatDecimal(decimal));
            this.middleQuantityEdit.setText(ConvertUtils.formatDecimal(decimal2));
            this.largeQuantityEdit.setText(ConvertUtils.formatDecimal(decimal3));
            // Focus goes to the first non-zero quantity in the order box, middle, large, with its
            // text selected; e.g. dsl 0, zsl 3, xsl 2 focuses the middle edit.
            if (decimal.compareTo(BigDecimal.ZERO) != 0) {
                this.boxQuantityEdit.requestFocus();
                this.boxQuantityEdit.selectAll();
            } else if (decimal2.compareTo(BigDecimal.ZERO) != 0) {
                this.middleQuantityEdit.requestFocus();
                this.middleQuantityEdit.selectAll();
            } else if (decimal3.compareTo(BigDecimal.ZERO) != 0) {
                this.largeQuantityEdit.requestFocus();
                this.largeQuantityEdit.selectAll();
            }
            // The amount is loaded only in this branch, so a row whose quantities are all zero
            // leaves the amount edit empty.
            BigDecimal decimal4 = tempRow.getDecimal(tempRow.table.getFieldIndex("amount"), -1);
            this.amountEdit.setText(ConvertUtils.formatDecimal(decimal4));
            // editingRow and templateRow now share one object, so the date and remark watchers
            // write into the template row.
            this.editingRow = tempRow;
            // RowIndex is replaced by ValueHelper.addBoxed of its old value and 1; type and ckid,
            // the warehouse id as a String, are stored beside it.
            Integer rowIndex = ValueHelper.addBoxed((Integer) tempRow.getExtra("RowIndex"), 1);
            tempRow.extras.put("RowIndex", rowIndex);
            this.editingRow.extras.put("type", this.typeCode);
            Row row7 = this.editingRow;
            String ckid = this.cashierId.warehouseId.toString();
            row7.extras.put("ckid", ckid);
        }
        String string2 = tempRow.getString(tempRow.table.getFieldIndex("ProduceDate"));
        // A stored 2000-01-01 is shown as an empty edit; with editingRow set, that setText makes
        // the watcher store the empty text back into ProduceDate.
        if (string2.equals("2000-01-01")) {
            if (!ValueHelper.editEquals(this.produceDateEdit, "")) {
                this.produceDateEdit.setText("");
            }
        } else if (!ValueHelper.editEquals(this.produceDateEdit, string2)) {
            this.produceDateEdit.setText(string2);
        }
        // The remark setText also reaches editingRow through the bz watcher.
        this.remarkEdit.setText(tempRow.getString(tempRow.table.getFieldIndex("bz")));
        refreshQuantityViews();
        this.amountEdit.setDigits(2);
        // The activity attaches its focus listeners to the seven numeric edits.
        EditText[] editTexts = {this.boxQuantityEdit, this.middleQuantityEdit, this.largeQuantityEdit, this.boxPriceEdit, this.middlePriceEdit, this.largePriceEdit, this.amountEdit};
        this.activity.attachFocusListeners(editTexts);
        // The arrow turns 0 to 180 degrees to expand and back to collapse, pivoting on its own
        // centre for 100 ms; setFillAfter(true) keeps the end angle after the animation.
        this.expandAnimation = new RotateAnimation(0.0f, 180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.expandAnimation.setDuration(100L);
        this.expandAnimation.setFillAfter(true);
        this.collapseAnimation = new RotateAnimation(180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        this.collapseAnimation.setDuration(100L);
        this.collapseAnimation.setFillAfter(true);
    }

    @Override 
    public void onCreate(Bundle bundle) {
        // The scope notifier is current only while this fragment registers, then the previous
        // notifier is restored, so the listener lands in scope alone.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.scope);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Sale type 1201 is loaded before super.onCreate and is later replaced by the template
        // row's type in onViewChanged.
        loadSaleType(1201);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public ProductSaleFragment() {
        new HashMap<>();
    }

    /**
     * Set by onCreateView and cleared by onDestroyView.
     */
    public android.view.View rootView;

   /**
    * Returns null before onCreateView and after onDestroyView instead of touching a missing view.
    */
   @Override
   public <T extends android.view.View> T internalFindViewById(int i) {
      View rootView = this.rootView;
      if (rootView == null) {
         return null;
      }
      return rootView.findViewById(i);
   }

   
   @Override 
   public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
      // The superclass's view is kept if it returns one; otherwise the layout is inflated with
      // attachToRoot false, leaving the fragment machinery to add it to container.
      this.rootView = super.onCreateView(inflater, container, savedInstanceState);
      if (this.rootView == null) {
         this.rootView = inflater.inflate(R.layout.fragment_khthddsb, container, false);
      }
      return this.rootView;
   }

   
   @Override 
   public void onDestroyView() {
      // Every widget reference is dropped with the view so the destroyed hierarchy is not held;
      // onViewChanged binds fresh ones next time.
      super.onDestroyView();
      this.rootView = null;
      this.rowLayout = null;
      this.boxLabel = null;
      this.boxUnitLabel = null;
      this.boxQuantityEdit = null;
      this.boxPriceEdit = null;
      this.boxAddButton = null;
      this.boxQuantityButton = null;
      this.boxLayout = null;
      this.middleLabel = null;
      this.middleUnitLabel = null;
      this.middleQuantityEdit = null;
      this.middlePriceEdit = null;
      this.zdwSubButton = null;
      this.zdwAddButton = null;
      this.middleUnitLabel = null;
      this.largeUnitLabel = null;
      this.largeQuantityEdit = null;
      this.largePriceEdit = null;
      this.xdwSubButton = null;
      this.xdwAddButton = null;
      this.quantityLayout = null;
      this.saleTypeText = null;
      this.amountEdit = null;
      this.priceLayout = null;
      this.priceText = null;
      this.produceDateEdit = null;
      this.remarkEdit = null;
      this.quantityView = null;
      this.expandArrow = null;
      this.detailPanel = null;
      this.summaryPanel = null;
      this.summaryQuantityView = null;
      this.amountText = null;
   }
   
   @Override 
   public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
      // The notifier fires after super.onViewCreated, when rootView from onCreateView is set, so
      // onViewChanged can find views.
      super.onViewCreated(view, savedInstanceState);
      this.scope.notifyViewChanged(this);
   }
}
