/*
 * A sale row that lets the user set a product's quantity in up to three units, edit price and
 * amount, and open detail dialogs. The constructor registers the row with its own notifier.
 * onFinishInflate inflates the row layout once and fires it, and onViewChanged then fills the
 * fields inherited from SaleItemView8 by view id and wires the listeners. Clicks and edits go to
 * inherited methods: the unit text and price icon to showUnitDialog, the six plus and minus
 * buttons to onQuantityClick, each quantity edit to its own edited hook, and the stock image to a
 * product image dialog.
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

import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.sale.fragment.SaleItemFragment;


import java.lang.ref.WeakReference;

public final class ProductSelectRow extends SaleItemView8 implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier binder;

    public boolean inflated = false;

    /**
     * The constructor swaps the static current notifier to this view's binder, registers this view, then puts
     * the previous value back. Other views built the same way depend on that restore, so keep the
     * three steps in this order.
     */
    public ProductSelectRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.binder = new OnViewChangedNotifier();
        OnViewChangedNotifier previousRegisterContext = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousRegisterContext);
    }

    @Override
    public final void onViewChanged(HasViews viewFinder) {
        // Any lookup may return null when the layout lacks that id. The listener blocks below
        // check for null before wiring, while these plain assignments just store the null.
        this.indexLabel = (TextView) viewFinder.internalFindViewById(R.id.tvRowId);
        this.nameView = (TextView) viewFinder.internalFindViewById(R.id.tvProductName);
        this.comTypeView = (TextView) viewFinder.internalFindViewById(R.id.comType);
        this.unitLabel = (TextView) viewFinder.internalFindViewById(R.id.labZHCJJ);
        this.lastSalePriceView = (TextView) viewFinder.internalFindViewById(R.id.textView_suggestionPrice);
        this.stockView = (TextView) viewFinder.internalFindViewById(R.id.tvKC);
        this.unitRow = (LinearLayout) viewFinder.internalFindViewById(R.id.llDDW);
        this.bigMinusButton = (Button) viewFinder.internalFindViewById(R.id.subtraction1);
        this.bigQuantityEdit = (EditText) viewFinder.internalFindViewById(R.id.txtDDWSL);
        this.bigPlusButton = (Button) viewFinder.internalFindViewById(R.id.addition1);
        this.bigUnitName = (TextView) viewFinder.internalFindViewById(R.id.tvDDW);
        // Field names and ids do not pair up one to one: smallUnitRow and smallQuantityEdit hold
        // the llFZDW and txtFZDWSL widgets, and middleUnitRow and middleQuantityEdit hold llXDW
        // and txtXDWSL.
        this.smallUnitRow = (LinearLayout) viewFinder.internalFindViewById(R.id.llFZDW);
        this.smallMinusButton = (Button) viewFinder.internalFindViewById(R.id.subtraction2);
        this.smallQuantityEdit = (EditText) viewFinder.internalFindViewById(R.id.txtFZDWSL);
        this.smallPlusButton = (Button) viewFinder.internalFindViewById(R.id.addition2);
        this.middleUnitName = (TextView) viewFinder.internalFindViewById(R.id.tvFZDW);
        this.middleUnitRow = (LinearLayout) viewFinder.internalFindViewById(R.id.llXDW);
        this.middleMinusButton = (Button) viewFinder.internalFindViewById(R.id.subtraction3);
        this.middleQuantityEdit = (EditText) viewFinder.internalFindViewById(R.id.txtXDWSL);
        this.middlePlusButton = (Button) viewFinder.internalFindViewById(R.id.addition3);
        this.smallUnitName = (TextView) viewFinder.internalFindViewById(R.id.tvXDW);
        this.priceEdit = (EditText) viewFinder.internalFindViewById(R.id.txtDj);
        this.unitSpinnerText = (TextView) viewFinder.internalFindViewById(R.id.tv_price);
        this.amountEdit = (EditText) viewFinder.internalFindViewById(R.id.txtJE);
        this.stockIcon = (ImageView) viewFinder.internalFindViewById(R.id.iv_image);
        this.produceDateView = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
        this.remarkView = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
        this.messageView = (TextView) viewFinder.internalFindViewById(R.id.textView_barCode);
        this.frozenStockView = (TextView) viewFinder.internalFindViewById(R.id.tvDJKC);
        ImageView iv_product_flag = (ImageView) viewFinder.internalFindViewById(R.id.iv_pzt_flag);
        this.productIcon = iv_product_flag;
        // The price icon is kept only as a local, since its click does the same as the unit
        // text's.
        View iv_price_text = viewFinder.internalFindViewById(R.id.iv_price);
        if (this.unitSpinnerText != null) {
            this.unitSpinnerText.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.showUnitDialog();
                }
            });
        }
        if (iv_price_text != null) {
            iv_price_text.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ProductSelectRow.this.showUnitDialog();
                }
            });
        }
        // The clicked view is passed on, and it is the only thing that tells the six button calls
        // apart inside onQuantityClick.
        if (this.bigPlusButton != null) {
            this.bigPlusButton.setOnClickListener(new View.OnClickListener() {

                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.smallPlusButton != null) {
            this.smallPlusButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.middlePlusButton != null) {
            this.middlePlusButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.bigMinusButton != null) {
            this.bigMinusButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.smallMinusButton != null) {
            this.smallMinusButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.middleMinusButton != null) {
            this.middleMinusButton.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    ProductSelectRow.this.onQuantityClick(v);
                }
            });
        }
        if (this.stockIcon != null) {
            this.stockIcon.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    // Builds a ProductImageFragment2 whose salesFragment is a SaleItemFragment set
                    // up for this row; the same fragment also serves as the dialog's image
                    // listener, and the dialog is shown through detailRow.
                    ProductSelectRow self = ProductSelectRow.this;
                    ProductImageFragment2 dialog = ProductImageFragment2.newInstance();
                    dialog.product = self.getProduct();
                    self.getXSLX();
                    dialog.dataManager = self.getKhda();
                    // newInstance5 takes detailRow and the product operator; product and warehouse
                    // are then set from the same getProduct and getKhda values the image dialog
                    // received.
                    SaleItemFragment fragment = SaleItemFragment.newInstance5(self.detailRow, self.getProductOperator());
                    fragment.product = self.getProduct();
                    fragment.warehouse = self.getKhda();
                    self.getXSLX();
                    // currentRow must be set before the image is tapped, because its table and its
                    // dhcbid uuid are read directly; its RowIndex extra must hold an Integer for
                    // the cast below.
                    Row r = self.currentRow;
                    fragment.templateRow = r;
                    fragment.orderId = r.getUuid(r.table.getFieldIndex("dhcbid"));
                    fragment.rowIndex =  (Integer)fragment.templateRow.getExtra("RowIndex");
                    // A WeakReference lets the fragment reach this row without keeping the view
                    // from being garbage collected.
                    fragment.saleTableRef = new WeakReference<>(self);
                    fragment.consignmentType = self.saleIndex;
                    fragment.updateListener = self.addRowListener;
                    // consignmentType takes saleIndex and readOnly takes priceLocked as they stand
                    // at the moment of the tap.
                    fragment.readOnly = self.priceLocked;
                    dialog.salesFragment = fragment;
                    dialog.imageListener = fragment;
                    self.detailRow.showFragment(dialog, false);
                }
            });
        }
        // txtDDWSL is looked up again as a TextView to attach a watcher; it is the same widget as
        // bigQuantityEdit. Each watcher acts only in afterTextChanged, so its hook runs once per
        // change, after the text is updated, including changes made by code through setText.
        TextView textView = (TextView) viewFinder.internalFindViewById(R.id.txtDDWSL);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable s) {
                    ProductSelectRow.this.onBigQuantityEdited();
                }

                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        // txtFZDWSL, also held in smallQuantityEdit, reports to onMiddleQuantityEdited.
        TextView midQtyText = (TextView) viewFinder.internalFindViewById(R.id.txtFZDWSL);
        if (midQtyText != null) {
            midQtyText.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable s) {
                    ProductSelectRow.this.onMiddleQuantityEdited();
                }

                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
        // txtXDWSL, also held in middleQuantityEdit, reports to onSmallQuantityEdited.
        TextView smallQtyText = (TextView) viewFinder.internalFindViewById(R.id.txtXDWSL);
        if (smallQtyText != null) {
            smallQtyText.addTextChangedListener(new TextWatcher() {
                public final void afterTextChanged(Editable s) {
                    ProductSelectRow.this.onSmallQuantityEdited();
                }

                public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public final void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

    @Override
    public final <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    public void onFinishInflate() {
        // The flag lets inflation and binding happen only on the first call, even if
        // onFinishInflate is called more than once.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_hh_distributor, this);
            this.binder.notifyViewChanged((HasViews) this);
        }
        // The superclass hook runs after the children and fields exist.
        super.onFinishInflate();
    }
}
