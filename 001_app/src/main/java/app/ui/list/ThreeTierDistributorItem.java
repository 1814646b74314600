/*
 * Builds a sale line editor row whose quantity is entered in three columns, one per unit size,
 * each with its own decrease and increase buttons. On the first onFinishInflate it adds its
 * layout. onViewChanged, reached through the private notifier the constructor registers this view
 * with, then binds the SaleRowEditor fields and wires every listener. Clicks open pickers and
 * dialogs for production date, unit, sale type, base price, product images and warehouse. Text
 * watchers on the price, amount and three quantity fields hand each edit to the matching
 * SaleRowEditor method, and each wiring step is skipped when its view is absent.
 */
package app.ui.list;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Table;
import app.data.Row;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.sale.fragment.SaleItemFragment2;
import app.customer.ui.ProductImageFragment2;
import app.config.UserSession;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.Calendar;

/**
 * 三级经销商项，数量分3列显示
 **/
public final class ThreeTierDistributorItem extends SaleRowEditor implements HasViews, OnViewChangedListener {
    /**
     * Set on first inflation so onFinishInflate adds the layout once, even when it is called both
     * directly and by the framework.
     */
    public boolean alreadyInflated = false;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public ThreeTierDistributorItem(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);
        // register with this view's own notifier, then restore the previous one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        totalLabel = (TextView) hasViews.internalFindViewById(R.id.tv_product_sale_count);
        rowNumberLabel = (TextView) hasViews.internalFindViewById(R.id.tvRowId);
        productNameLabel = (TextView) hasViews.internalFindViewById(R.id.tvProductName);
        saleTypeLabel = (TextView) hasViews.internalFindViewById(R.id.comType);
        priceLevelLabel = (TextView) hasViews.internalFindViewById(R.id.labZHCJJ);
        bigUnitRow = (LinearLayout) hasViews.internalFindViewById(R.id.llDDW);
        bigDecButton = (Button) hasViews.internalFindViewById(R.id.subtraction1);
        bigQtyEdit = (EditText) hasViews.internalFindViewById(R.id.txtDDWSL);
        bigIncButton = (Button) hasViews.internalFindViewById(R.id.addition1);
        bigUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvDDW);
        middleUnitRow = (LinearLayout) hasViews.internalFindViewById(R.id.llFZDW);
        middleDecButton = (Button) hasViews.internalFindViewById(R.id.subtraction2);
        middleQtyEdit = (EditText) hasViews.internalFindViewById(R.id.txtFZDWSL);
        middleIncButton = (Button) hasViews.internalFindViewById(R.id.addition2);
        middleUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tvFZDW);
        smallUnitRow = (LinearLayout) hasViews.internalFindViewById(R.id.llXDW);
        smallDecButton = (Button) hasViews.internalFindViewById(R.id.subtraction3);
        smallQtyEdit = (EditText) hasViews.internalFindViewById(R.id.txtXDWSL);
        smallIncButton = (Button) hasViews.internalFindViewById(R.id.addition3);
        smallUnitNameLabel = (TextView) hasViews.internalFindViewById(R.id.tvXDW);
        priceEdit = (EditText) hasViews.internalFindViewById(R.id.txtDj);
        priceUnitLabel = (TextView) hasViews.internalFindViewById(R.id.tv_price);
        amountEdit = (EditText) hasViews.internalFindViewById(R.id.txtJE);
        saleTypeIcon = (ImageView) hasViews.internalFindViewById(R.id.iv_image);
        returnWarehouseLabel = (TextView) hasViews.internalFindViewById(R.id.comBackStock);
        warehouseIcon = (ImageView) hasViews.internalFindViewById(R.id.iv_comBackStock_price);
        produceDateEdit = (EditText) hasViews.internalFindViewById(R.id.et_scrq);
        hintLabel = (TextView) hasViews.internalFindViewById(R.id.textView_barCode);
        // These two views only need click handlers, so they are kept as locals instead of fields.
        View btnKind = hasViews.internalFindViewById(R.id.iv_dwType);
        View btnAdd = hasViews.internalFindViewById(R.id.tv_addNewRow);
        // Every listener is attached behind a null check because findViewById returns null for an
        // id the layout lacks; both warehouse views run fillDefaultDdzbid with a CheckIdListener
        // for this row.
        if (returnWarehouseLabel != null) {
            returnWarehouseLabel.setOnClickListener(v -> fillDefaultDdzbid(new CheckIdListener(this)));
        }
        if (warehouseIcon != null) {
            warehouseIcon.setOnClickListener(v -> fillDefaultDdzbid(new CheckIdListener(this)));
        }
        if (produceDateEdit != null) {
            // Tapping the production date field opens a holo light date picker hosted by
            // detailRow, seeded from the field's current date.
            produceDateEdit.setOnClickListener(v -> {
                Calendar cal = Calendar.getInstance();
                cal.clear();
                // an empty or placeholder date starts the picker at today
                cal.setTime(!ValueHelper.editEquals(produceDateEdit, "") && !ValueHelper.editEquals(produceDateEdit, "2000-01-01")
                        ? ValueHelper.parseEditDate(produceDateEdit) : DateUtils.getToday());
                // The chosen date goes to onDateSet together with cal, the calendar the picker was
                // opened on.
                DatePickerDialog dialog = new DatePickerDialog(detailRow, DatePickerDialog.THEME_HOLO_LIGHT, (view, year, month, day) -> onDateSet(cal, view, year, month, day), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // When getDefaultDayIndex is 1 the day column is disabled and the picker is reset
                // with a DayClampListener, so the user changes only year and month while the day
                // follows the limit from getSaleDayOffset.
                if (UserSession.getDefaultDayIndex() == 1) {
                    // The day column is found by the platform resource name day inside the
                    // dialog's DatePicker.
                    NumberPicker dayPicker = (NumberPicker) ValueHelper.findViewByResourceName("day", "id", "android", dialog.getDatePicker());
                    dayPicker.setEnabled(false);
                    int maxDay = UserSession.getSaleDayOffset();
                    // init both restores the starting date and installs the listener, so the clamp
                    // applies to every later change.
                    dialog.getDatePicker().init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), new DayClampListener(this, maxDay, dayPicker, dialog));
                }
                dialog.show();
            });
        }
        // The price unit label and the kind button both open the unit picker.
        if (priceUnitLabel != null) {
            priceUnitLabel.setOnClickListener(v -> showUnitPicker());
        }
        if (btnKind != null) {
            btnKind.setOnClickListener(v -> showUnitPicker());
        }
        if (saleTypeLabel != null) {
            saleTypeLabel.setOnClickListener(v -> {
                SaleRowEditor targetView = this;
                // The sale type picker opens only when getXSLX has more than one row; with one row
                // or none the click does nothing.
                if (targetView.getXSLX().getRowCount() > 1) {
                    BigDecimal bigDecimal = BigDecimal.ZERO;
                    // A price from findBrandProducts is tried first, only when isPriceEditable and
                    // isPrintEnabled are both on, and it is kept only if the dj value on its first
                    // row is nonzero.
                    if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                        Table priceList = SalesQueries.findBrandProducts(targetView.getProduct().productId, targetView.getKhda().id);
                        if (priceList != null && priceList.getRowCount() > 0) {
                            Row row = priceList.getRow(0);
                            BigDecimal listPrice = row.getDecimal(row.table.getFieldIndex("dj"), -1);
                            if (listPrice.compareTo(BigDecimal.ZERO) != 0) {
                                bigDecimal = listPrice;
                            }
                        }
                    }
                    // If that lookup gave no nonzero price, the price entry of getPriceInfo for
                    // the customer, product and getPpid is used.
                    if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                        bigDecimal = (BigDecimal) SalesQueries.getPriceInfo(targetView.getKhda().id, targetView.getProduct().productId, targetView.getProduct().getPpid())
                                .get("price");
                    }
                    Bundle args = ValueHelper.singleStringBundle("title", "选择销售类型");
                    // The dialog receives the current price unit name and the price scaled to that
                    // unit.
                    args.putString("unitName", targetView.priceUnitLabel.getText().toString());
                    // priceMode 0 multiplies by bigConvertRate, and priceMode 1 multiplies by
                    // middleConvertRate when that rate is positive; other modes keep the base
                    // price. For example, a base price of 2.5 with bigConvertRate 12 in mode 0
                    // gives 30.0, sent as the plain string 30.0.
                    if (targetView.priceMode == 0) {
                        BigDecimal x = bigDecimal;
                        BigDecimal y = targetView.bigConvertRate;
                        bigDecimal = x.multiply(y);
                    } else if (targetView.priceMode == 1 && targetView.middleConvertRate.compareTo(BigDecimal.ZERO) > 0) {
                        bigDecimal = bigDecimal.multiply(targetView.middleConvertRate);
                    }
                    args.putString("price", bigDecimal.toPlainString());
                    ListPickerDialog dialog = ListPickerDialog.newInstance(args);
                    dialog.itemData = targetView.getXSLX();
                    // The chosen sale type goes back to onSaleTypeSelected on this row.
                    dialog.showWithCallback(targetView.detailRow.getSupportFragmentManager(), result -> targetView.onSaleTypeSelected(result));
                }
            });
        }
        // The add-row view runs resetRow, and all six quantity buttons share
        // onQuantityButtonClick, which receives the pressed view.
        if (btnAdd != null) {
            btnAdd.setOnClickListener(v -> resetRow());
        }
        if (bigIncButton != null) {
            bigIncButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (middleIncButton != null) {
            middleIncButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (smallIncButton != null) {
            smallIncButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (bigDecButton != null) {
            bigDecButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (middleDecButton != null) {
            middleDecButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (smallDecButton != null) {
            smallDecButton.setOnClickListener(v -> onQuantityButtonClick(v));
        }
        if (saleTypeIcon != null) {
            saleTypeIcon.setOnClickListener(v -> {
                // Tapping the image icon opens an image fragment whose sales part is a
                // SaleItemFragment2 filled from this row's product, getKhda data, sale types, row
                // data, mode and price lock.
                ProductImageFragment2 imageFragment = ProductImageFragment2.newInstance();
                imageFragment.product = getProduct();
                getXSLX();
                imageFragment.dataManager = getKhda();
                SaleItemFragment2 itemFragment = SaleItemFragment2.newInstance(detailRow, getProductOperator());
                itemFragment.settings = getProduct();
                itemFragment.product = getKhda();
                itemFragment.itemList = getXSLX();
                // rowData becomes the record template, and its RowIndex value, read as an Integer,
                // becomes maxRowIndex.
                itemFragment.maxRowIndex = (Integer) (itemFragment.recordTemplate = rowData).getValue("RowIndex");
                // A WeakReference lets the fragment reach this row without keeping it from being
                // garbage-collected.
                itemFragment.orderHostRef = new WeakReference<>(this);
                itemFragment.consignmentType = mode;
                itemFragment.readOnlyMode = priceLocked;
                itemFragment.itemChangeListener = addRowListener;
                // The same SaleItemFragment2 serves as both the image fragment's sales fragment
                // and its image listener before the image fragment is shown through detailRow.
                imageFragment.salesFragment = itemFragment;
                imageFragment.imageListener = itemFragment;
                detailRow.showFragment(imageFragment, false);
            });
        }
        if (priceLevelLabel != null) {
            priceLevelLabel.setOnClickListener(v -> {
                BasePriceDialog priceDialog = BasePriceDialog.newInstance(getProduct(), getKhda());
                PriceInfo priceInfo = new PriceInfo();
                // The base price dialog starts from the current unitPrice, and its selection comes
                // back through an ItemSelectCallback bound to this row.
                priceInfo.priceValue = unitPrice;
                priceDialog.priceParams = priceInfo;
                priceDialog.listener = new ItemSelectCallback(this);
                priceDialog.show(detailRow.getSupportFragmentManager(), "priceDialog");
            });
        }
        // These watchers look up the same ids as priceEdit and amountEdit and forward each
        // finished change, typed or set in code, to onPriceChanged and onAmountChanged.
        TextView priceText = (TextView) hasViews.internalFindViewById(R.id.txtDj);
        if (priceText != null) {
            priceText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    ThreeTierDistributorItem.this.onPriceChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        TextView amountText = (TextView) hasViews.internalFindViewById(R.id.txtJE);
        if (amountText != null) {
            amountText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    ThreeTierDistributorItem.this.onAmountChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        // Each of the three quantity fields is watched the same way, forwarding to the handler for
        // its own unit size.
        TextView bigQtyText = (TextView) hasViews.internalFindViewById(R.id.txtDDWSL);
        if (bigQtyText != null) {
            bigQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    ThreeTierDistributorItem.this.onBigQtyChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        TextView middleQtyText = (TextView) hasViews.internalFindViewById(R.id.txtFZDWSL);
        if (middleQtyText != null) {
            middleQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    ThreeTierDistributorItem.this.onMiddleQtyChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
        TextView smallQtyText = (TextView) hasViews.internalFindViewById(R.id.txtXDWSL);
        if (smallQtyText != null) {
            smallQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable editable) {
                    ThreeTierDistributorItem.this.onSmallQtyChanged();
                }

                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Child lookups made by onViewChanged go through this view's findViewById.
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // Inflating only once matters because onFinishInflate may run more than once for the same
        // view, and a second inflate would add the layout's children again.
        if (!alreadyInflated) {
            alreadyInflated = true;
            ViewGroup.inflate(getContext(),
                    R.layout.list_item_select_product_category_three_th_distributor, this);
            // Notifying right after inflation binds the fields and listeners through onViewChanged
            // before super.onFinishInflate runs.
            onViewChangedNotifier.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
