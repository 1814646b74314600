/*
 * Turns a SaleItemEditView2 into a concrete order row: it inflates its row layout, binds the child
 * views to the inherited fields, and wires clicks and text edits to inherited logic. The
 * constructor registers the view with its own notifier. onFinishInflate inflates once and fires
 * it, and onViewChanged then sets every field before attaching any listener. Several handlers
 * carry their own logic: the sale-type dialog converts the price to the shown unit, the product
 * image opens an image screen paired with a sale edit screen, and each quantity field checks its
 * input and recalculates the row. sendRefreshMessage is deferred to a background task that later
 * calls the inherited version.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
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

import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.ListPickerDialog;
import app.order.ui2.SaleEditFragment;
import app.customer.ui.ProductImageFragment2;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;


/**
 * It must be built through the three-argument constructor, which is where the binding registration
 * happens.
 */
public final class OrderRowView
extends SaleItemEditView2
implements HasViews, OnViewChangedListener {

    /**
     * Ensures the layout is inflated and bound at most once per instance, even if onFinishInflate
     * is called again.
     */
    public boolean isInflated = false;
    /**
     * Holds only this view, so notifying it reaches onViewChanged on this instance alone.
     */
    public final OnViewChangedNotifier listeners = new OnViewChangedNotifier();

    public OrderRowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier saved = OnViewChangedNotifier.replaceNotifier(this.listeners);
        // Registration targets whichever notifier is current. Swapping in this.listeners for the
        // single call, then restoring the previous notifier, keeps this view out of notifiers used
        // by other views.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saved);
    }

    /**
     * A static bridge that lets the anonymous task in sendRefreshMessage reach the inherited
     * implementation. Calling sendRefreshMessage there instead would hit the override and schedule
     * yet another task every time.
     */
    public static void invokeSuperSendRefreshMessage(OrderRowView view) {
        view.super$sendRefreshMessage();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null for ids missing from the inflated layout; the checks in onViewChanged rely
        // on that.
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!this.isInflated) {
            this.isInflated = true;
            // Children are attached straight to this view, and this must happen before the notify
            // so the lookups find them.
            ViewGroup.inflate(this.getContext(), R.layout.list_item_select_product_category_three_order, this);
            this.listeners.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }

    @Override
    public void onViewChanged(final HasViews viewFinder) {
        // All fields are assigned before any listener below is attached, because the handlers read
        // them.
        OrderRowView.this.rowNumberView = viewFinder.internalFindViewById(R.id.tvRowId);
        OrderRowView.this.productNameView = viewFinder.internalFindViewById(R.id.tvProductName);
        OrderRowView.this.saleTypeView = viewFinder.internalFindViewById(R.id.comType);
        OrderRowView.this.stockView = viewFinder.internalFindViewById(R.id.tvKC);
        OrderRowView.this.bigUnitLayout = viewFinder.internalFindViewById(R.id.llDDW);
        OrderRowView.this.bigDecButton = viewFinder.internalFindViewById(R.id.subtraction1);
        OrderRowView.this.bigQtyEdit = viewFinder.internalFindViewById(R.id.txtDDWSL);
        OrderRowView.this.bigIncButton = viewFinder.internalFindViewById(R.id.addition1);
        OrderRowView.this.bigUnitName2 = viewFinder.internalFindViewById(R.id.tvDDW);
        OrderRowView.this.midUnitLayout = viewFinder.internalFindViewById(R.id.llFZDW);
        OrderRowView.this.midDecButton = viewFinder.internalFindViewById(R.id.subtraction2);
        OrderRowView.this.midQtyEdit = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        OrderRowView.this.midIncButton = viewFinder.internalFindViewById(R.id.addition2);
        OrderRowView.this.midUnitNameView = viewFinder.internalFindViewById(R.id.tvFZDW);
        // The field name rateLayout is used as it stands; it receives the small-unit container
        // llXDW.
        OrderRowView.this.rateLayout = viewFinder.internalFindViewById(R.id.llXDW);
        OrderRowView.this.smallDecButton = viewFinder.internalFindViewById(R.id.subtraction3);
        OrderRowView.this.smallQtyEdit = viewFinder.internalFindViewById(R.id.txtXDWSL);
        OrderRowView.this.smallIncButton = viewFinder.internalFindViewById(R.id.addition3);
        OrderRowView.this.smallUnitNameView = viewFinder.internalFindViewById(R.id.tvXDW);
        OrderRowView.this.priceEdit = viewFinder.internalFindViewById(R.id.txtDj);
        OrderRowView.this.priceUnitView = viewFinder.internalFindViewById(R.id.tv_price);
        OrderRowView.this.amountEdit = viewFinder.internalFindViewById(R.id.txtJE);
        OrderRowView.this.productImage = viewFinder.internalFindViewById(R.id.iv_image);
        OrderRowView.this.errorView = viewFinder.internalFindViewById(R.id.txtdjErr);
        final View iconView = viewFinder.internalFindViewById(R.id.iv_dwType);
        final View view = viewFinder.internalFindViewById(R.id.tv_addNewRow);
        // The unit icon and the price unit label both open the same unit dialog.
        if (iconView != null) {
            iconView.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.showUnitDialog();
                }
            });
        }
        if (OrderRowView.this.priceUnitView != null) {
            OrderRowView.this.priceUnitView.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.showUnitDialog();
                }
            });
        }
        // Tapping the sale type does nothing unless xslxTable has more than one row, so a single
        // choice cannot be changed.
        if (OrderRowView.this.saleTypeView != null) {
            OrderRowView.this.saleTypeView.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    final SaleItemEditView2 view = OrderRowView.this;
                    if (view.xslxTable.getRowCount() > 1) {
                        // The product price is fetched and then scaled to the unit shown in
                        // priceUnitView. Mode 0 multiplies it by bigToSmallRate, mode 1 by
                        // midToSmallRate when that rate is positive, and every other case leaves
                        // it unchanged. For example, a price of 2.50 with mode 0 and a rate of 12
                        // gives "30.00".
                        BigDecimal price = SalesQueries.getProductPrice(view.getProduct().productId);
                        Bundle bundle = ValueHelper.singleStringBundle("title", "\u9009\u62e9\u9500\u552e\u7c7b\u578b");
                        bundle.putString("unitName", view.priceUnitView.getText().toString());
                        BigDecimal bigDecimal = view.priceUnitMode == 0 ? price.multiply(view.bigToSmallRate) : (view.priceUnitMode == 1 ? (view.midToSmallRate.compareTo(BigDecimal.ZERO) > 0 ? price.multiply(view.midToSmallRate) : price) : price);
                        bundle.putString("price", bigDecimal.toPlainString());
                        ListPickerDialog dialog = ListPickerDialog.newInstance(bundle);
                        dialog.itemData = view.xslxTable;
                        // The dialog lists the rows of xslxTable and is shown through the
                        // adapter's support fragment manager. The chosen item goes to
                        // onSaleTypeChanged.
                        dialog.showWithCallback(view.productAdapter.getSupportFragmentManager(), selected -> view.onSaleTypeChanged(selected));
                    }
                }
            });
        }
        // The add-row button copies product fields from currentRow, not sourceRow, into a new row
        // from sourceRow's table and applies defaults. It passes rowIndex as the position, rather
        // than looking the row up in the table.
        if (view != null) {
            view.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView orderRowView = OrderRowView.this;
                    Row row = orderRowView.sourceRow.table.newRow();
                    ProductRowLayout.copyProductFields(orderRowView.currentRow, row);
                    orderRowView.applyDefaults(row);
                    int n = orderRowView.rowIndex;
                    ProductRowLayout.OnAddNewRowListener onAddNewRowListener = orderRowView.onAddNewRowListener;
                    // With no listener set, the new row is built and never handed on.
                    if (onAddNewRowListener != null) {
                        onAddNewRowListener.onAddNewRow(row, n);
                    }
                }
            });
        }
        // All six plus and minus buttons share onQtyButtonClick, which tells them apart by the
        // clicked view v.
        if (OrderRowView.this.bigIncButton != null) {
            OrderRowView.this.bigIncButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        if (OrderRowView.this.midIncButton != null) {
            OrderRowView.this.midIncButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        if (OrderRowView.this.smallIncButton != null) {
            OrderRowView.this.smallIncButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        if (OrderRowView.this.bigDecButton != null) {
            OrderRowView.this.bigDecButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        if (OrderRowView.this.midDecButton != null) {
            OrderRowView.this.midDecButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        if (OrderRowView.this.smallDecButton != null) {
            OrderRowView.this.smallDecButton.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView.this.onQtyButtonClick(v);
                }
            });
        }
        // The product image opens ProductImageFragment2 for the current product. It is paired with
        // a SaleEditFragment set up from the same product, the values of getKhda and getXSLX,
        // sourceRow and the add-row listener. The image fragment holds that fragment both as its
        // sales fragment and as its image listener.
        if (OrderRowView.this.productImage != null) {
            OrderRowView.this.productImage.setOnClickListener(new OnClickListener(){

                public void onClick(View v) {
                    OrderRowView view = OrderRowView.this;
                    ProductImageFragment2 fragment = ProductImageFragment2.newInstance();
                    fragment.product = view.getProduct();
                    SaleEditFragment saleEditFragment = SaleEditFragment.newInstance13(view.productAdapter, view.getProductOperator());
                    saleEditFragment.unitConfig = view.getProduct();
                    saleEditFragment.saleContext = view.getKhda();
                    saleEditFragment.roleStore = view.getXSLX();
                    saleEditFragment.templateRow = view.sourceRow;
                    // The "RowIndex" extra is cast and unboxed to Integer, so sourceRow must carry
                    // an Integer there; a missing value throws at this line.
                    saleEditFragment.rowCount = (Integer) saleEditFragment.templateRow.getExtra("RowIndex");
                    saleEditFragment.rowSaver = view.onAddNewRowListener;
                    fragment.salesFragment = saleEditFragment;
                    fragment.imageListener = saleEditFragment;
                    // The fragment is shown through the adapter with false as the flag.
                    view.productAdapter.showFragment(fragment, false);
                }
            });
        }
        // Only afterTextChanged does work; price edits go to onPriceEdited and amount edits to
        // onAmountChanged.
        TextView priceText = viewFinder.internalFindViewById(R.id.txtDj);
        if (priceText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderRowView.this.onPriceEdited();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            priceText.addTextChangedListener(watcher);
        }
        TextView amountText = viewFinder.internalFindViewById(R.id.txtJE);
        if (amountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderRowView.this.onAmountChanged();
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            amountText.addTextChangedListener(watcher);
        }
        // Each quantity watcher ignores changes until a row is bound, and reacts only while its
        // own field has focus, so text set from code does not trigger a recalculation.
        TextView unitOneCountText = viewFinder.internalFindViewById(R.id.txtDDWSL);
        if (unitOneCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderRowView view = OrderRowView.this;
                    if (view.currentRow == null) {
                        return;
                    }
                    // invalid input while editing restores the stored quantity
                    if (view.bigQtyEdit.hasFocus() && !view.checkQuantityInput()) {
                        // Focus is cleared before the stored quantity is written back. The setText
                        // fires this watcher again, but with focus gone it does nothing, which
                        // prevents a loop. For example, if checkQuantityInput rejects the typed
                        // text, bigQty is shown again.
                        view.bigQtyEdit.clearFocus();
                        view.bigQtyEdit.setText(view.formatAmount(view.bigQty));
                    } else if (view.bigQtyEdit.hasFocus()) {
                        view.recalcRow();
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitOneCountText.addTextChangedListener(watcher);
        }
        // Same rules for the middle unit: no row means no action, rejected input restores midQty
        // after focus is cleared, and accepted input recalculates the row.
        TextView unitTwoCountText = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        if (unitTwoCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderRowView view = OrderRowView.this;
                    if (view.currentRow == null) {
                        return;
                    }
                    if (view.midQtyEdit.hasFocus() && !view.checkQuantityInput()) {
                        view.midQtyEdit.clearFocus();
                        view.midQtyEdit.setText(view.formatAmount(view.midQty));
                    } else if (view.midQtyEdit.hasFocus()) {
                        view.recalcRow();
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitTwoCountText.addTextChangedListener(watcher);
        }
        // Same rules for the small unit, restoring smallQty on rejected input.
        TextView unitThreeCountText = viewFinder.internalFindViewById(R.id.txtXDWSL);
        if (unitThreeCountText != null) {
            TextWatcher watcher;
            watcher = new TextWatcher(){

                public void afterTextChanged(Editable editable) {
                    OrderRowView view = OrderRowView.this;
                    if (view.currentRow == null) {
                        return;
                    }
                    if (view.smallQtyEdit.hasFocus() && !view.checkQuantityInput()) {
                        view.smallQtyEdit.clearFocus();
                        view.smallQtyEdit.setText(view.formatAmount(view.smallQty));
                    } else if (view.smallQtyEdit.hasFocus()) {
                        view.recalcRow();
                    }
                }

                public void beforeTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }

                public void onTextChanged(CharSequence charSequence, int n, int n2, int n3) {
                }
            };
            unitThreeCountText.addTextChangedListener(watcher);
        }
    }

    // runs the base implementation as a delayed background task
    @Override
    public void sendRefreshMessage() {
        // The task carries the id "priceValueChange" and a 500 ms delay, so the inherited refresh
        // runs on the executor's thread half a second after the call returns. Any Throwable is
        // passed to the default uncaught-exception handler instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {

            @Override
            public void execute() {
                try {
                    OrderRowView.invokeSuperSendRefreshMessage(OrderRowView.this);
                }
                catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Reached only through invokeSuperSendRefreshMessage; it calls the base method directly and
     * skips this class's override.
     */
    private void super$sendRefreshMessage() {
        super.sendRefreshMessage();
    }

}
