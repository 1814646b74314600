/*
 * Product line in the add-order list: binds the row layout's child views into the fields of
 * SaleRowView6 and wires their input. After the first onFinishInflate inflates the layout, the
 * notifier calls onViewChanged, which looks up each view and then attaches listeners. The price
 * unit text and unit icon open the unit picker. All six plus and minus buttons share
 * onQuantityClick. Each of the three quantity fields calls its own handler after every edit. The
 * product image opens an image fragment carrying a configured SaleItemFragment3. A listener is
 * attached only when its view exists in the layout.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.sales.Warehouse;
import app.customer.ui.ProductImageFragment2;
import app.order.ui.SaleItemFragment3;

import java.lang.ref.WeakReference;


public final class ProductOrderItemView extends SaleRowView6 implements HasViews, OnViewChangedListener {

    public ProductOrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context,attrs,defStyleAttr);
        // register this view with the binder while it is the current notifier
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        // Putting the previous notifier back means views constructed afterwards are not registered
        // with this row's binder.
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        // These two lookups need no cast, because internalFindViewById is generic and takes its
        // type from the target field.
        rowNumberView = finder.internalFindViewById(R.id.tvRowId);
        productInfoView = finder.internalFindViewById(R.id.tvProductName);
        comTypeView = (TextView) finder.internalFindViewById(R.id.comType);
        extraView = (TextView) finder.internalFindViewById(R.id.labZHCJJ);
        messageView = (TextView) finder.internalFindViewById(R.id.tvKC);
        unitLayout = (LinearLayout) finder.internalFindViewById(R.id.llDDW);
        bigMinusButton = (Button) finder.internalFindViewById(R.id.subtraction1);
        bigQuantityEdit = (EditText) finder.internalFindViewById(R.id.txtDDWSL);
        bigPlusButton = (Button) finder.internalFindViewById(R.id.addition1);
        bigUnitView = (TextView) finder.internalFindViewById(R.id.tvDDW);

        // Each unit level (big, middle, small) has a layout, a minus button, a quantity field, a
        // plus button and a unit label. A level missing from the layout leaves its fields null,
        // and the checks below allow for that.
        middleUnitLayout = (LinearLayout) finder.internalFindViewById(R.id.llFZDW);
        middleMinusButton = (Button) finder.internalFindViewById(R.id.subtraction2);
        middleQuantityEdit = (EditText) finder.internalFindViewById(R.id.txtFZDWSL);
        middlePlusButton = (Button) finder.internalFindViewById(R.id.addition2);
        middleUnitView = (TextView) finder.internalFindViewById(R.id.tvFZDW);

        smallUnitLayout = (LinearLayout) finder.internalFindViewById(R.id.llXDW);
        smallMinusButton = (Button) finder.internalFindViewById(R.id.subtraction3);
        smallQuantityEdit = (EditText) finder.internalFindViewById(R.id.txtXDWSL);
        smallPlusButton = (Button) finder.internalFindViewById(R.id.addition3);
        smallUnitView = (TextView) finder.internalFindViewById(R.id.tvXDW);

        priceEdit = (EditText) finder.internalFindViewById(R.id.txtDj);
        unitView = (TextView) finder.internalFindViewById(R.id.tv_price);
        amountEdit = (EditText) finder.internalFindViewById(R.id.txtJE);
        stockImage = (ImageView) finder.internalFindViewById(R.id.iv_image);
        produceDateView = (TextView) finder.internalFindViewById(R.id.tv_scrq);
        remarkView = (TextView) finder.internalFindViewById(R.id.tv_bz);
        promotionView = (TextView) finder.internalFindViewById(R.id.tv_lsxs);
        labelView = (TextView) finder.internalFindViewById(R.id.tv_other);

        // The unit icon is kept only as a local, because its only use is the click handler below.
        View ivDWLB = finder.internalFindViewById(R.id.iv_dwType);
        // Both the price unit text and the icon open the same picker, so tapping either one does
        // the same thing.
        if (unitView != null) {
            unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnitPicker();
                }
            });
        }
        if (ivDWLB != null) {
            ivDWLB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showUnitPicker();
                }
            });
        }
        // Each button passes the clicked View, so one handler serves all six buttons and has to
        // tell them apart from that argument.
        if (null != bigPlusButton) {
            bigPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != middlePlusButton) {
            middlePlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != smallPlusButton) {
            smallPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != bigMinusButton) {
            bigMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != middleMinusButton) {
            middleMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != smallMinusButton) {
            smallMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityClick(v);
                }
            });
        }
        if (null != stockImage) {
            stockImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The image fragment gets the product and the object from getKhda, and it
                    // wraps the sale fragment built below.
                    ProductImageFragment2 salesImageFragment2 = ProductImageFragment2.newInstance();
                    salesImageFragment2.product = getProduct();
                    getXSLX();
                    salesImageFragment2.dataManager = getKhda();

                    // The sale fragment is built with the same inputPanel and product operator. It
                    // receives this row's product, current row, "dhcbid" id, sale type, row saver
                    // and editing flag.
                    SaleItemFragment3 fragment = SaleItemFragment3.newInstance12(inputPanel, getProductOperator());

                    fragment.product = getProduct();

                    fragment.warehouse = getKhda();
                    getXSLX();
                    fragment.currentRow =currentRow;
                    fragment.tempId = currentRow.getUuid(currentRow.table.getFieldIndex("dhcbid"));
                    // The row must carry an Integer under "RowIndex"; any other type fails this
                    // cast.
                    fragment.rowIndex = (Integer) fragment.currentRow.getExtra("RowIndex");
                    fragment.storeInfo = Warehouse.loadById(tempId);
                    // Held through a WeakReference, so the fragment does not keep this row view
                    // alive.
                    fragment.saleOrderRef = new WeakReference<>(ProductOrderItemView.this);
                    fragment.saleType = saleType;
                    fragment.rowSaver = onAddNewRowListener;

                    fragment.editEnabled = editing;

                    // The sale fragment is set both as salesFragment and as imageListener, so
                    // image events reach the same object that edits the line.
                    salesImageFragment2.salesFragment = fragment;
                    salesImageFragment2.imageListener = fragment;

                    inputPanel.showFragment(salesImageFragment2, false);
                }
            });
        }

        // This is the same view as bigQuantityEdit, looked up again as a TextView. The watcher
        // runs after every text change, including text set by code, not only when focus changes.
        TextView bigQuantityNumber = (TextView)finder.internalFindViewById(R.id.txtDDWSL);
        if (null != bigQuantityNumber) {
            bigQuantityNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    onBigQuantityFocusChange();

                }
            });
        }
        // Same wiring for the middle unit quantity, calling its own handler after each change.
        TextView middleQuantityNumber = (TextView)finder.internalFindViewById(R.id.txtFZDWSL);
        if (null != middleQuantityNumber) {
            middleQuantityNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    onMiddleQuantityFocusChange();

                }
            });
        }
        // Same wiring for the small unit quantity. Each of the three fields gets its own handler,
        // so an edit triggers only the handler for its unit level.
        TextView smallQuantityNumber = (TextView)finder.internalFindViewById(R.id.txtXDWSL);
        if (null != smallQuantityNumber) {
            smallQuantityNumber.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    onSmallQuantityFocusChange();

                }

            });
        }
    }

    /**
     * Searches this view's own tree. The notifier uses it for every lookup in onViewChanged.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }


    public boolean inflated = false;

    @Override
    public void onFinishInflate() {

        // The guard keeps the layout from being inflated a second time when onFinishInflate is
        // called both by hand and by the framework.
        if (!inflated) {
            inflated = true;
            // The layout is inflated with this view as its parent, so its children become this
            // row's children before the notifier binds them.
            inflate(getContext(), com.ixrilor.fenxiao.R.layout.list_item_select_product_category_three_hh_add_order, this);
            binder.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }

    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();
}
