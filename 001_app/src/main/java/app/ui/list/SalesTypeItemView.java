/*
 * Binds a sales entry row with big, mid and small quantity units and wires all its interactions.
 * onFinishInflate inflates the row layout once and fires binder. onViewChanged then assigns
 * labels, unit rows with step buttons and inputs, price, amount and price-scheme views to
 * SaleRowView4 fields, attaches click handlers and text watchers, and finally loads customerInfo.
 * Clicks open the unit dialog, the sale-type picker, the base-price dialog, a new-row action or
 * the product image screen. Price, amount and quantity edits feed back into the row through
 * SaleRowView4 methods.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.data.Row;
import app.data.Table;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.customer.ui.ProductImageFragment2;
import app.layout.SaleEntryFragment;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.config.ProductInfo;
import app.config.UserSession;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.UUID;


// 销售类型列表项视图。
public final class SalesTypeItemView extends SaleRowView4 implements HasViews, OnViewChangedListener {
    /**
     * Set before inflating, so a second onFinishInflate call cannot add the layout again.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public SalesTypeItemView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        // 临时替换当前通知器以注册本视图，然后恢复原通知器。
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            ViewGroup.inflate(this.getContext(), R.layout.list_item_select_product_category_three_back, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(HasViews caller) {
        // Any id missing from the layout leaves its field null; the null checks below skip wiring
        // listeners on such fields.
        this.rowNoView = caller.internalFindViewById(R.id.tvRowId);
        this.nameView = caller.internalFindViewById(R.id.tvProductName);
        this.unitView = caller.internalFindViewById(R.id.comType);
        this.lastSaleView = caller.internalFindViewById(R.id.labZHCJJ);
        this.levelView = caller.internalFindViewById(R.id.textView_suggestionPrice);
        this.messageView = caller.internalFindViewById(R.id.tvKC);

        // Big-unit group: row container, minus button, quantity input, plus button and unit label.
        // The mid and small groups below follow the same order.
        this.bigUnitRow = caller.internalFindViewById(R.id.llDDW);
        this.bigDecBtn = caller.internalFindViewById(R.id.subtraction1);
        this.bigQtyInput = caller.internalFindViewById(R.id.txtDDWSL);
        this.bigIncBtn = caller.internalFindViewById(R.id.addition1);
        this.bigUnitLabel = caller.internalFindViewById(R.id.tvDDW);

        this.midRow = caller.internalFindViewById(R.id.llFZDW);
        this.midDecBtn = caller.internalFindViewById(R.id.subtraction2);
        this.midQtyInput = caller.internalFindViewById(R.id.txtFZDWSL);
        this.midIncBtn = caller.internalFindViewById(R.id.addition2);
        this.midUnitLabel = caller.internalFindViewById(R.id.tvFZDW);

        this.smallRow = caller.internalFindViewById(R.id.llXDW);
        this.smallDecBtn = caller.internalFindViewById(R.id.subtraction3);
        this.smallQtyInput = caller.internalFindViewById(R.id.txtXDWSL);
        this.smallIncBtn = caller.internalFindViewById(R.id.addition3);
        this.smallUnitLabel = caller.internalFindViewById(R.id.tvXDW);

        this.priceInput = caller.internalFindViewById(R.id.txtDj);
        this.unitSelectText = caller.internalFindViewById(R.id.tv_price);
        this.amountInput = caller.internalFindViewById(R.id.txtJE);
        this.imageView = caller.internalFindViewById(R.id.iv_image);
        this.dateText = caller.internalFindViewById(R.id.tv_scrq);
        this.priceSchemeLayout = caller.internalFindViewById(R.id.rl_01);
        this.priceSchemeFlow = caller.internalFindViewById(R.id.priceSchemeFlowLayout);
        View dwTypeView = caller.internalFindViewById(R.id.iv_dwType);
        View addNewRowView = caller.internalFindViewById(R.id.tv_addNewRow);
        // The unit text and the unit-type icon both open the same unit dialog.
        if (this.unitSelectText != null) {
            this.unitSelectText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.showUnitDialog();
                }
            });
        }
        if (dwTypeView != null) {
            dwTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.showUnitDialog();
                }
            });
        }
        if (this.unitView != null) {
            this.unitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    // The sale-type picker opens only when there is more than one sale type; with
                    // one or none the click does nothing.
                    if (thisRow.getXSlx().getRowCount() > 1) {
                        BigDecimal price = BigDecimal.ZERO;
                        // The last deal price is tried first, and only when both session switches
                        // are on; the first row's dj value is used unless it is zero.
                        if (UserSession.priceHistoryEnabled && UserSession.useLastPrice) {
                            Table lastPrices = SalesQueries.findBrandProducts(thisRow.productInfo.productId, UserSession.warehouseId);
                            if (lastPrices != null && lastPrices.getRowCount() > 0) {
                                Row first = lastPrices.getRow(0);
                                BigDecimal lastPrice = first.getDecimal(first.table.getFieldIndex("dj"), -1);
                                if (lastPrice.compareTo(BigDecimal.ZERO) != 0) {
                                    price = lastPrice;
                                }
                            }
                        }
                        // Zero here means no usable last price was found, so the price is taken
                        // from getPriceInfo for the session warehouse and this product.
                        if (price.compareTo(BigDecimal.ZERO) == 0) {
                            UUID warehouseId = UserSession.warehouseId;
                            ProductInfo product = thisRow.productInfo;
                            price = (BigDecimal) SalesQueries.getPriceInfo(warehouseId, product.productId, product.getPpid()).get("price");
                        }
                        Bundle bundle = ValueHelper.singleStringBundle("title", "\u9009\u62e9\u9500\u552e\u7c7b\u578b");
                        // The unit name currently shown and the scaled price are handed to the
                        // picker as strings.
                        bundle.putString("unitName", thisRow.unitSelectText.getText().toString());
                        int unitMode = thisRow.unitMode;
                        // 按当前单位换算价格
                        if (unitMode == 0) {
                            // A price of 2.50 with bigRatio 24 shows 60.00. Mode 1 scales by
                            // midRatio only when it is positive, and any other mode keeps the base
                            // price.
                            price = price.multiply(thisRow.bigRatio);
                        } else if (unitMode == 1 && thisRow.midRatio.compareTo(BigDecimal.ZERO) > 0) {
                            price = price.multiply(thisRow.midRatio);
                        }
                        bundle.putString("price", price.toPlainString());
                        ListPickerDialog picker = ListPickerDialog.newInstance(bundle);
                        // The picker lists the same sale-type table that was counted above, and
                        // passes the chosen entry to onSaleTypeSelected.
                        picker.itemData = thisRow.getXSlx();
                        picker.showWithCallback(thisRow.owner.getSupportFragmentManager(), selection -> thisRow.onSaleTypeSelected(selection));
                    }
                }
            });
        }
        if (addNewRowView != null) {
            addNewRowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.prepareNewRow();
                }
            });
        }
        if (this.lastSaleView != null) {
            this.lastSaleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    // The base-price dialog starts from the row's current deal price, runs in mode
                    // 310, and reports back through ForwardingListener.
                    BasePriceDialog inst = BasePriceDialog.newInstance(thisRow.productInfo, thisRow.customerInfo);
                    PriceInfo zhcjjValue = new PriceInfo();
                    zhcjjValue.priceValue = thisRow.unitPrice;
                    inst.priceParams = zhcjjValue;
                    inst.selectedType = 310;
                    inst.listener = new ForwardingListener(thisRow);
                    inst.show(thisRow.owner.getSupportFragmentManager(), "priceDialog");
                }
            });
        }
        if (this.bigIncBtn != null) {
            // All six step buttons share onStepClick; the clicked view passed in is the only thing
            // that tells them apart.
            this.bigIncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.midIncBtn != null) {
            this.midIncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.smallIncBtn != null) {
            this.smallIncBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.bigDecBtn != null) {
            this.bigDecBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.midDecBtn != null) {
            this.midDecBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.smallDecBtn != null) {
            this.smallDecBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView.this.onStepClick(view);
                }
            });
        }
        if (this.imageView != null) {
            this.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    // The image screen gets a SaleEntryFragment as both its sales fragment and its
                    // image listener, so the entry form opens together with the image view.
                    ProductImageFragment2 f = ProductImageFragment2.newInstance();
                    f.product = thisRow.productInfo;
                    thisRow.getXSlx();
                    SaleEntryFragment f2 = SaleEntryFragment.newInstance2(thisRow.owner, thisRow.getProductOperator());
                    f2.product = thisRow.productInfo;
                    // The price scheme uses the session warehouse id, the same lookup that fills
                    // customerInfo at the end of binding.
                    f2.priceScheme = Customer.findById(UserSession.warehouseId);
                    f2.dataSource = thisRow.getXSlx();
                    f2.templateRow = thisRow.currentRow;
                    // RowIndex is read from currentRow and cast to Integer; a stored value of any
                    // other type throws here.
                    f2.rowIndex = (Integer) thisRow.currentRow.getValue("RowIndex");
                    // Client info is loaded by this row's uuid, and rowNumber is passed on as the
                    // consignment type.
                    f2.clientInfo = Warehouse.loadById(thisRow.uuid);
                    f2.consignmentType = thisRow.rowNumber;
                    // Saving in the entry form reports back through this row's add-new-row
                    // listener.
                    f2.saveCallback = thisRow.onAddNewRowListener;
                    f.salesFragment = f2;
                    f.imageListener = f2;
                    thisRow.owner.showFragment(f, false);
                }
            });
        }
        // txtDj is the same view as priceInput. The watcher fires after every change, including
        // text set by code.
        TextView djView = caller.internalFindViewById(R.id.txtDj);
        if (djView != null) {
            djView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SalesTypeItemView.this.onPriceInputChanged();
                }
            });
        }
        // Amount edits reach onAmountInputChanged in the same way, after every change.
        TextView jeView = caller.internalFindViewById(R.id.txtJE);
        if (jeView != null) {
            jeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SalesTypeItemView.this.onAmountInputChanged();
                }
            });
        }
        TextView ddwslView = caller.internalFindViewById(R.id.txtDDWSL);
        if (ddwslView != null) {
            ddwslView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    // Quantity edits are ignored until a data row is bound. Only a focused field
                    // counts as user input, so text set by code on an unfocused field is not
                    // processed again.
                    if (thisRow.dataRow != null) {
                        if (thisRow.bigQtyInput.hasFocus() && !thisRow.validateInput()) {
                            // Focus is cleared before the text is reset, so the watcher fired by
                            // that setText sees no focus and does not validate again; the field
                            // reverts to the stored bigQty.
                            thisRow.bigQtyInput.clearFocus();
                            thisRow.bigQtyInput.setText(thisRow.formatDecimal(thisRow.bigQty));

                        } else if (thisRow.bigQtyInput.hasFocus()) {
                            // Valid input is pushed into the row through updateQuantities.
                            thisRow.updateQuantities();
                        }
                    }
                }
            });
        }
        TextView fzdwslView = caller.internalFindViewById(R.id.txtFZDWSL);
        if (fzdwslView != null) {
            fzdwslView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    if (thisRow.dataRow != null) {
                        // Same rules as the big-unit input, except that the field reverts to
                        // midQty.
                        if (thisRow.midQtyInput.hasFocus() && !thisRow.validateInput()) {
                            thisRow.midQtyInput.clearFocus();
                            thisRow.midQtyInput.setText(thisRow.formatDecimal(thisRow.midQty));

                        } else if (thisRow.midQtyInput.hasFocus()) {
                            thisRow.updateQuantities();
                        }
                    }
                }
            });
        }
        TextView xdwslView = caller.internalFindViewById(R.id.txtXDWSL);
        if (xdwslView != null) {
            xdwslView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    SalesTypeItemView thisRow = SalesTypeItemView.this;
                    if (thisRow.dataRow != null) {
                        // Same rules again; the field reverts to smallQty.
                        if (thisRow.smallQtyInput.hasFocus() && !thisRow.validateInput()) {
                            thisRow.smallQtyInput.clearFocus();
                            thisRow.smallQtyInput.setText(thisRow.formatDecimal(thisRow.smallQty));

                        } else if (thisRow.smallQtyInput.hasFocus()) {
                            thisRow.updateQuantities();
                        }
                    }
                }
            });
        }
        // Loaded last, after every view is bound, using the session warehouse id as the key.
        this.customerInfo = Customer.findById(UserSession.warehouseId);
    }

    @SuppressWarnings({"all"})
    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Returns the child with the given id, cast unchecked to the type the caller assigns it
        // to.
        return (T) findViewById(i);
    }
}
