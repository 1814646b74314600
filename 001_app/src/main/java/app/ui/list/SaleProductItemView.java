/*
 * Product line editor for a sale order, built on SaleRowEditor4, that inflates its layout into
 * itself once and then binds and wires its views. onViewChanged stores the row's text, edit,
 * button, layout and image views in inherited fields, then hooks them to inherited behaviour.
 * Clicks open the warehouse, unit, sale type, price level, date and image screens. The six
 * quantity buttons share one handler, and text watchers on the price, amount and three quantity
 * fields forward every edit. detailRow supplies both the context and the fragment manager for the
 * dialogs and fragments shown here.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sale.fragment.SaleItemEditor;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DateUtils;

import com.ixrilor.fenxiao.R;


import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;

public final class SaleProductItemView extends SaleRowEditor4
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    public boolean inflated = false;

    /**
     * The injector field is initialized before this body runs. Making it the current notifier only
     * for the registration call ties onViewChanged to this view's own notifier and leaves the
     * previous notifier in place for other views.
     */
    public SaleProductItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // Every lookup goes through internalFindViewById, so a view missing from the inflated
        // layout leaves its field null; each listener block below checks for null before wiring.
        this.rowNumberView = ((TextView) finder.internalFindViewById(R.id.tvRowId));
        this.productNameView = ((TextView) finder.internalFindViewById(R.id.tvProductName));
        this.saleTypeView = ((TextView) finder.internalFindViewById(R.id.comType));
        this.priceLevelView = ((TextView) finder.internalFindViewById(R.id.labZHCJJ));
        this.statusView = ((TextView) finder.internalFindViewById(R.id.tvKC));
        this.bigUnitLayout = ((LinearLayout) finder.internalFindViewById(R.id.llDDW));
        this.dslMinusButton = ((Button) finder.internalFindViewById(R.id.subtraction1));
        this.dslEdit = ((EditText) finder.internalFindViewById(R.id.txtDDWSL));
        this.dslPlusButton = ((Button) finder.internalFindViewById(R.id.addition1));
        this.bigUnitNameView = ((TextView) finder.internalFindViewById(R.id.tvDDW));
        this.conversionLayout = ((LinearLayout) finder.internalFindViewById(R.id.llFZDW));
        this.zslMinusButton = ((Button) finder.internalFindViewById(R.id.subtraction2));
        this.zslEdit = ((EditText) finder.internalFindViewById(R.id.txtFZDWSL));
        this.zslPlusButton = ((Button) finder.internalFindViewById(R.id.addition2));
        this.midUnitNameView = ((TextView) finder.internalFindViewById(R.id.tvFZDW));
        this.smallUnitLayout = ((LinearLayout) finder.internalFindViewById(R.id.llXDW));
        this.xslMinusButton = ((Button) finder.internalFindViewById(R.id.subtraction3));
        this.xslEdit = ((EditText) finder.internalFindViewById(R.id.txtXDWSL));
        this.xslPlusButton = ((Button) finder.internalFindViewById(R.id.addition3));
        this.smallUnitView = ((TextView) finder.internalFindViewById(R.id.tvXDW));
        this.priceEdit = ((EditText) finder.internalFindViewById(R.id.txtDj));
        this.unitView = ((TextView) finder.internalFindViewById(R.id.tv_price));
        this.amountEdit = ((EditText) finder.internalFindViewById(R.id.txtJE));
        this.productImageView = ((ImageView) finder.internalFindViewById(R.id.iv_image));
        this.warehouseView = ((TextView) finder.internalFindViewById(R.id.comBackStock));
        this.secondImageView = ((ImageView) finder.internalFindViewById(R.id.iv_comBackStock_price));
        this.produceDateView = ((TextView) finder.internalFindViewById(R.id.tv_scrq));
        this.dateEdit = ((EditText) finder.internalFindViewById(R.id.et_scrq));
        this.frozenStockView = ((TextView) finder.internalFindViewById(R.id.tvDJKC));
        this.messageView = ((TextView) finder.internalFindViewById(R.id.textView_barCode));
        // These two views are looked up only to attach click listeners; no field keeps them.
        View tvImageType = finder.internalFindViewById(R.id.iv_dwType);
        View tvAdd = finder.internalFindViewById(R.id.tv_addNewRow);
        // The warehouse label and the image next to it both open the same warehouse dialog, each
        // click with a new CkckidChangeListener bound to this row.
        if (this.warehouseView != null) {
            this.warehouseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.showWarehouseDialog(new CkckidChangeListener(SaleProductItemView.this));
                }
            });
        }
        if (this.secondImageView != null) {
            this.secondImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.showWarehouseDialog(new CkckidChangeListener(SaleProductItemView.this));
                }
            });
        }
        if (this.dateEdit != null) {
            this.dateEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView saleCurrent = SaleProductItemView.this;
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(
                        ConvertUtils.parseDate((Object) saleCurrent.dateEdit.getText().toString()));
                    // The dialog starts from today when the field is empty or holds the fixed
                    // placeholder compared here; otherwise it starts from the date parsed out of
                    // the field.
                    cal.setTime(ValueHelper.editEquals(saleCurrent.dateEdit, "") ||
                        ValueHelper.editEquals(saleCurrent.dateEdit, "2000-01-01")
                        ? DateUtils.getToday()
                        : ValueHelper.parseEditDate(saleCurrent.dateEdit));
                    // detailRow serves as the dialog's context. The year, the zero-based Calendar
                    // month that DatePicker also expects, and the day come from cal, and the
                    // chosen date is handed to onDateSet together with cal.
                    DatePickerDialog dialog = new DatePickerDialog(
                        saleCurrent.detailRow,
                        DatePickerDialog.THEME_HOLO_LIGHT,
                        (datePicker, year, month, day) -> saleCurrent.onDateSet(cal, datePicker, year, month, day),
                        cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                    // When the default day index is 1, the view found under the day id name in the
                    // android package is disabled, so the day cannot be turned by hand. The picker
                    // is then reset to the same date, with a DayPickerClampListener built from the
                    // sale day offset and the dialog as its date change listener.
                    if (UserSession.getDefaultDayIndex() == 1) {
                        NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName(
                            "day", "id", "android", dialog.getDatePicker());
                        dayPicker.setEnabled(false);
                        int offsetDays = UserSession.getSaleDayOffset();
                        DatePicker.OnDateChangedListener listener = new DayPickerClampListener(saleCurrent,
                            offsetDays,
                            dayPicker,
                            dialog);
                        dialog.getDatePicker().init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), listener);
                    }
                    // The dialog is shown only after the optional day setup, so it opens with that
                    // setup already applied.
                    dialog.show();
                }
            });
        }
        // The unit label and the unit type icon both open the same unit dialog.
        if (this.unitView != null) {
            this.unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.showUnitDialog();
                }
            });
        }
        if (tvImageType != null) {
            tvImageType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.showUnitDialog();
                }
            });
        }
        if (this.saleTypeView != null) {
            this.saleTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView saleProductItemView = SaleProductItemView.this;
                    // With one sale type or none there is nothing to choose, so the click does
                    // nothing.
                    if (saleProductItemView.getXSLX().getRowCount() <= 1) return;
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    // The price shown in the picker is resolved in order. When both history price
                    // flags are set, the dj value of the first row found for this product and the
                    // getKhda id is used if it is nonzero. If the price is still zero after that,
                    // the price entry of getPriceInfo is used.
                    if (UserSession.useHistoryPrice && UserSession.historyPriceEnabled) {
                        Table table = SalesQueries.findBrandProducts(
                            saleProductItemView.getProduct().productId,
                            saleProductItemView.getKhda().id);
                        // A null or empty table leaves the price at zero, so the getPriceInfo
                        // fallback below applies.
                        if (table != null && table.getRowCount() > 0) {
                            Row row = table.getRow(0);
                            int djIndex = row.table.getFieldIndex("dj");
                            BigDecimal bigDecimal2 = row.getDecimal(djIndex, -1);
                            // compareTo is used rather than equals, so a zero of any scale, such
                            // as 0.00, counts as zero.
                            if (bigDecimal2.compareTo(BigDecimal.ZERO) != 0) bigDecimal = bigDecimal2;
                        }
                    }
                    if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                        bigDecimal = (BigDecimal) SalesQueries.getPriceInfo(
                            saleProductItemView.getKhda().id,
                            saleProductItemView.getProduct().productId,
                            saleProductItemView.getProduct().getPpid()).get("price");
                    }
                    Bundle bundle = ValueHelper.singleStringBundle("title", "选择销售类型");
                    // The resolved price is scaled to the current unit mode. Mode 0 multiplies it
                    // by smallPerBigRate, mode 1 multiplies it by smallPerMidRate only when that
                    // rate is positive, and any other mode keeps it as is. For example, 2.50 in
                    // mode 0 with smallPerBigRate 12 gives 30.00.
                    if (saleProductItemView.unitMode == 0) {
                        bigDecimal = bigDecimal.multiply(saleProductItemView.smallPerBigRate);
                    } else if (saleProductItemView.unitMode == 1 && saleProductItemView.smallPerMidRate.compareTo(BigDecimal.ZERO) > 0) {
                        bigDecimal = bigDecimal.multiply(saleProductItemView.smallPerMidRate);
                    }
                    // The unit name passed to the picker is whatever the unit label displays at
                    // this moment.
                    bundle.putString("unitName", saleProductItemView.unitView.getText().toString());
                    // toPlainString keeps exponent notation out of the bundle; for example, a
                    // BigDecimal of 1E+1 is written as 10.
                    bundle.putString("price", bigDecimal.toPlainString());
                    ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
                    // The dialog lists the rows of getXSLX, and the picked item comes back through
                    // onSaleTypeSelected.
                    dialog.itemData = saleProductItemView.getXSLX();
                    dialog.showWithCallback(saleProductItemView.detailRow.getSupportFragmentManager(), it -> saleProductItemView.onSaleTypeSelected(it));
                }
            });
        }
        if (this.priceLevelView != null) {
            this.priceLevelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView jview = SaleProductItemView.this;
                    BasePriceDialog dialog = BasePriceDialog.newInstance(
                        jview.getProduct(),
                        jview.getKhda());
                    // The price dialog gets a new PriceInfo with only priceType set, taken from
                    // this row's priceLevel. ItemRefreshListener receives the dialog's result, and
                    // the dialog is shown under the tag priceDialog.
                    PriceInfo priceInfo = new PriceInfo();
                    priceInfo.priceType = jview.priceLevel;
                    dialog.priceParams = priceInfo;
                    dialog.listener = new ItemRefreshListener(jview);
                    dialog.show(jview.detailRow.getSupportFragmentManager(), "priceDialog");
                }
            });
        }
        if (tvAdd != null) {
            tvAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.resetEditRow();
                }
            });
        }
        // All six plus and minus buttons call the same onQuantityButtonClick. The clicked view
        // passed along is the only thing that tells the buttons apart in that call.
        if (this.dslPlusButton != null) {
            this.dslPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        if (this.zslPlusButton != null) {
            this.zslPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        if (this.xslPlusButton != null) {
            this.xslPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        if (this.dslMinusButton != null) {
            this.dslMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        if (this.zslMinusButton != null) {
            this.zslMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        if (this.xslMinusButton != null) {
            this.xslMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView.this.onQuantityButtonClick(v);
                }
            });
        }
        // The image click opens ProductImageFragment2 with a SaleItemEditor configured from this
        // row: its product, the getKhda source, the sale type list, the current row and its
        // RowIndex extra, the mode, the add-row listener and the price lock. The editor serves as
        // both the fragment's sales fragment and its image listener.
        if (this.productImageView != null) {
            this.productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleProductItemView imgView = SaleProductItemView.this;
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    fragment.product = imgView.getProduct();
                    imgView.getXSLX();
                    fragment.dataManager = imgView.getKhda();
                    SaleItemEditor editor = SaleItemEditor.newInstance7(imgView.detailRow,
                        imgView.getProductOperator());
                    editor.stockItem = imgView.getProduct();
                    editor.priceSchemeSource = imgView.getKhda();
                    editor.saleTypeList = imgView.getXSLX();
                    editor.templateRow = imgView.currentRow;
                    // The RowIndex extra is cast to Integer, so it must have been stored on
                    // currentRow as an Integer.
                    editor.rowCount = (Integer) imgView.currentRow.getExtra("RowIndex");
                    // The WeakReference lets the editor reach this row view without keeping it
                    // reachable for garbage collection.
                    editor.orderHostRef = new WeakReference<>(imgView);
                    editor.consignmentType = imgView.mode;
                    editor.rowUpdater = imgView.addRowListener;
                    editor.readOnlyMode = imgView.priceLocked;
                    fragment.salesFragment = editor;
                    fragment.imageListener = editor;
                    imgView.detailRow.showFragment(fragment, false);
                }
            });
        }
        // This lookup and the next four resolve the same ids as priceEdit, amountEdit, dslEdit,
        // zslEdit and xslEdit above, so the watchers sit on those bound fields.
        EditText priceEdit = (EditText) finder.internalFindViewById(R.id.txtDj);
        if (priceEdit != null) {
            // afterTextChanged also fires for text set by code, so a handler that writes into
            // another watched field re-enters that field's handler.
            priceEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SaleProductItemView.this.onPriceEdited();
                }
            });
        }
        EditText amountEdit = (EditText) finder.internalFindViewById(R.id.txtJE);
        if (amountEdit != null) {
            amountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SaleProductItemView.this.onAmountEdited();
                }
            });
        }
        // txtDDWSL goes to onBigQuantityChanged, txtFZDWSL to onSmallQuantityChanged and txtXDWSL
        // to onXslQuantityChanged; match handlers to fields by id when changing them.
        EditText dwslEdit = (EditText) finder.internalFindViewById(R.id.txtDDWSL);
        if (dwslEdit != null) {
            dwslEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SaleProductItemView.this.onBigQuantityChanged();
                }
            });
        }
        EditText fzdwslEdit = (EditText) finder.internalFindViewById(R.id.txtFZDWSL);
        if (fzdwslEdit != null) {
            fzdwslEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SaleProductItemView.this.onSmallQuantityChanged();
                }
            });
        }
        EditText xdwslEdit = (EditText) finder.internalFindViewById(R.id.txtXDWSL);
        if (xdwslEdit != null) {
            xdwslEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SaleProductItemView.this.onXslQuantityChanged();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag limits inflation and binding to the first call, so a repeated
        // onFinishInflate adds no second copy of the layout and no duplicate listeners or
        // watchers. The parent's onFinishInflate still runs on every call, after the binding.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_huanhuo_distributor, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
