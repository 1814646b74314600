/*
 * Sets up one editable order line on top of SaleRowView7, in the AndroidAnnotations view-binding
 * style. The constructor registers the view as a listener on its own notifier; onFinishInflate
 * then inflates the layout once and notifies, which calls onViewChanged with the view itself as
 * finder. onViewChanged copies the child views into the inherited fields and wires clicks and text
 * watchers, most of which call back into inherited methods or open dialogs and fragments through
 * inputPanel. postPriceChange is overridden so the inherited recalculation runs as a delayed
 * background task.
 */
package app.ui.list;

import org.greenrobot.eventbus.EventBus;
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
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;
import app.sales.PriceInfo;
import app.sales.Warehouse;
import app.sales.query.SalesQueries;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.order.ui.OrderEditFragment;
import app.customer.ui.ProductImageFragment2;
import app.config.UserSession;

import com.google.gson.JsonObject;

import java.math.BigDecimal;


public final class OrderLineItemView extends SaleRowView7 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is inflated and bound only once, even if the method is
     * called more than once.
     */
    public boolean inflated = false;
    /**
     * Holds the listener registered in the constructor; notifying it is what drives onViewChanged.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();
    public View checkView;
    public TextView salePrice1View;
    public TextView salePrice2View;

    public OrderLineItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register with this view's own notifier while it is the current one
        OnViewChangedNotifier original = OnViewChangedNotifier.replaceNotifier(this.viewBinder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(original);
    }

    /**
     * Called when viewBinder is notified, which onFinishInflate does right after inflating; the
     * finder passed in is this view.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        // Every lookup goes through internalFindViewById, so a field stays null if the inflated
        // layout lacks that id; the wiring below checks each view for null for that reason.
        this.rowNumberText = finder.internalFindViewById(R.id.tvRowId);
        this.productNameText = finder.internalFindViewById(R.id.tvProductName);
        this.saleTypeText = finder.internalFindViewById(R.id.comType);
        this.priceLevelText = finder.internalFindViewById(R.id.labZHCJJ);
        this.statusText = finder.internalFindViewById(R.id.tvKC);
        this.bigUnitLayout = finder.internalFindViewById(R.id.llDDW);
        this.quantityMinusButton = finder.internalFindViewById(R.id.subtraction1);
        this.quantityEdit = finder.internalFindViewById(R.id.txtDDWSL);
        this.quantityPlusButton = finder.internalFindViewById(R.id.addition1);
        this.bigUnitText = finder.internalFindViewById(R.id.tvDDW);
        this.middleUnitLayout = finder.internalFindViewById(R.id.llFZDW);
        this.bigMinusButton = finder.internalFindViewById(R.id.subtraction2);
        this.bigQuantityEdit = finder.internalFindViewById(R.id.txtFZDWSL);
        this.bigPlusButton = finder.internalFindViewById(R.id.addition2);
        this.middleUnitText = finder.internalFindViewById(R.id.tvFZDW);
        this.middleQuantityLayout = finder.internalFindViewById(R.id.llXDW);
        this.middleMinusButton = finder.internalFindViewById(R.id.subtraction3);
        this.middleQuantityEdit = finder.internalFindViewById(R.id.txtXDWSL);
        this.middlePlusButton = finder.internalFindViewById(R.id.addition3);
        this.smallUnitText = finder.internalFindViewById(R.id.tvXDW);
        this.priceEdit = finder.internalFindViewById(R.id.txtDj);
        this.unitChoiceText = finder.internalFindViewById(R.id.tv_price);
        this.amountEdit = finder.internalFindViewById(R.id.txtJE);
        this.productImage = finder.internalFindViewById(R.id.iv_image);
        this.produceDateText = finder.internalFindViewById(R.id.tv_scrq);
        this.remarkText = finder.internalFindViewById(R.id.tv_lsxs);
        this.errorText = finder.internalFindViewById(R.id.txtdjErr);
        this.checkView = finder.internalFindViewById(R.id.chk_selected);
        this.extraLayout = finder.internalFindViewById(R.id.ll_zjj_content);
        this.salePrice1View = finder.internalFindViewById(R.id.tv_zjj1);
        this.salePrice2View = finder.internalFindViewById(R.id.tv_zjj2);
        this.promoTagText = finder.internalFindViewById(R.id.tvCXLabel);
        // These two views are needed only for wiring listeners and are not kept in fields.
        View imgUnit = finder.internalFindViewById(R.id.iv_dwType);
        View addRowButton = finder.internalFindViewById(R.id.tv_addNewRow);
        // The unit label and the unit icon both open the same unit picker.
        if (this.unitChoiceText != null) {
            this.unitChoiceText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.showUnitPicker();
                }
            });
        }
        if (imgUnit != null) {
            imgUnit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.showUnitPicker();
                }
            });
        }
        if (this.saleTypeText != null) {
            this.saleTypeText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleRowView7 that = OrderLineItemView.this;
                    // The sale-type picker opens only when getXSLX offers more than one row; with
                    // one or none a tap does nothing.
                    if (that.getXSLX().getRowCount() > 1) {
                        BigDecimal price = BigDecimal.ZERO;
                        // When both session flags are set, the first row of the brand-products
                        // lookup supplies the price if its dj value is non-zero; otherwise price
                        // stays zero and the getPriceInfo lookup below is used instead.
                        if (UserSession.isPriceEditable && UserSession.isPrintEnabled) {
                            Table table = SalesQueries.findBrandProducts(that.getProduct().productId, that.getKhda().id);
                            if (table != null && table.getRowCount() > 0) {
                                Row firstRow = table.getRow(0);
                                BigDecimal price2 = firstRow.getDecimal(firstRow.table.getFieldIndex("dj"),-1);
                                if (price2.compareTo(BigDecimal.ZERO) != 0) {
                                    price = price2;
                                }
                            }
                        }
                        if (price.compareTo(BigDecimal.ZERO) == 0) {
                            price = (BigDecimal) SalesQueries.getPriceInfo(that.getKhda().id, that.getProduct().productId, that.brandId).get("price");
                        }

                        Bundle bundle = ValueHelper.singleStringBundle("title","选择销售类型");
                        // The base price is scaled to the unit currently shown: unitMode 0
                        // multiplies by bigToSmallRate, e.g. 2.50 with a rate of 12 gives 30.00,
                        // and unitMode 1 multiplies by convertRate only when that rate is
                        // positive; any other case leaves the price unchanged.
                        if (that.unitMode == 0) {
                            price = price.multiply(that.bigToSmallRate);
                        } else if (that.unitMode == 1 && that.convertRate.compareTo(BigDecimal.ZERO) > 0) {
                            price = price.multiply(that.convertRate);
                        }
                        // The dialog receives the unit name and price as text; toPlainString keeps
                        // the price free of exponent notation.
                        bundle.putString("unitName", that.unitChoiceText.getText().toString());
                        bundle.putString("price", price.toPlainString());
                        ListPickerDialog listPickerDialog = ListPickerDialog.newInstance(bundle);
                        listPickerDialog.itemData = that.getXSLX();
                        // The chosen value comes back through the callback and is applied by
                        // reloadSaleType.
                        listPickerDialog.showWithCallback(that.inputPanel.getSupportFragmentManager(), value -> that.reloadSaleType(value));
                    }
                }
            });
        }
        if (this.priceLevelText != null) {
            this.priceLevelText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView that = OrderLineItemView.this;
                    BasePriceDialog dialog = BasePriceDialog.newInstance(that.getProduct(), that.getKhda());
                    PriceInfo info = new PriceInfo();
                    // The dialog is given the row's current priceLevel as priceType, and its
                    // listener is an OwnerCallbackForwarder built around this row.
                    info.priceType = that.priceLevel;
                    dialog.priceParams = info;
                    dialog.listener = new OwnerCallbackForwarder(that);
                    dialog.show(that.inputPanel.getSupportFragmentManager(), "priceDialog");
                }
            });
        }
        if (this.promoTagText != null) {
            this.promoTagText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SaleRowView7 that = OrderLineItemView.this;
                    if (that != null) {
                        // Rather than acting locally, the tap publishes a JSON command carrying
                        // the product id on the default EventBus, so whichever subscriber handles
                        // that cmd value reacts.
                        JsonObject json = new JsonObject();
                        json.addProperty("cmd", "ddsb_xzcx");
                        json.addProperty("cpid", that.productInfo.productId.toString());
                        EventBus.getDefault().post(json);
                    } else {
                        throw null;
                    }
                }
            });
        }
        // All six plus and minus buttons route to one handler, which receives the clicked view to
        // tell them apart.
        if (this.quantityPlusButton != null) {
            this.quantityPlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.bigPlusButton != null) {
            this.bigPlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.middlePlusButton != null) {
            this.middlePlusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.quantityMinusButton != null) {
            this.quantityMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.bigMinusButton != null) {
            this.bigMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.middleMinusButton != null) {
            this.middleMinusButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView.this.onQuantityButtonClick(view);
                }
            });
        }
        if (this.checkView != null) {
            this.checkView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView that = OrderLineItemView.this;
                    // The check view removes the row through the delete adapter, as a swipe would,
                    // but only while the row is locked and an adapter is set.
                    if (that.getDeleteAdapter() != null && that.locked) {
                        that.getDeleteAdapter().onSwiped(that.rowIndex);
                    }
                }
            });
        }
        if (addRowButton != null) {
            addRowButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView that = OrderLineItemView.this;
                    // The new row is created from the current row's table and tagged in extras
                    // with the row mode, the next index and the tempId as ckid, then given this
                    // row's product fields and reset.
                    Row row = that.currentRow.table.newRow();
                    Integer num = that.mode;
                    row.extras.put("type", num);
                    Integer num2 = that.rowIndex + 1;
                    row.extras.put("RowIndex", num2);
                    String uuid = that.tempId.toString();
                    row.extras.put("ckid", uuid);
                    OrderItemHelper.copyProductFields(that.row, row);
                    that.resetRow(row);
                    Row row2 = that.currentRow;
                    Table table = row2.table;
                    // indexOf gives the current row's position in its table's row list, or -1 if
                    // it is not there; the new row and that position are handed to the listener
                    // only when one is set.
                    int indexOf = table.rows.indexOf(row2);
                    OrderItemHelper.OnAddNewRowListener rowListener = that.onAddNewRowListener;
                    if (rowListener != null) {
                        rowListener.onAddNewRow(row, indexOf);
                    }
                }
            });
        }
        if (this.productImage != null) {
            this.productImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderLineItemView that = OrderLineItemView.this;
                    if (that != null) {
                        // The image tap opens an image fragment whose sales fragment is an
                        // OrderEditFragment configured for this row's product, customer, warehouse
                        // and mode; the same edit fragment also serves as the image listener.
                        ProductImageFragment2 productImageFragment = ProductImageFragment2.newInstance();
                        productImageFragment.product = that.getProduct();
                        that.getXSLX();
                        productImageFragment.dataManager = that.getKhda();
                        // newInstance11 receives inputPanel and getProductOperator; the edit
                        // fragment's restrictedMode mirrors the row's editing flag and lineWriter
                        // is the same add-row listener used by the add button.
                        OrderEditFragment orderEditFragment = OrderEditFragment.newInstance11(that.inputPanel, that.getProductOperator());
                        orderEditFragment.product = that.getProduct();
                        orderEditFragment.customer = that.getKhda();
                        orderEditFragment.userRights = that.getXSLX();
                        orderEditFragment.templateRow = that.currentRow;
                        // rowCount is read from the RowIndex extra of the current row, the same
                        // key the add-row handler writes.
                        orderEditFragment.rowCount = (Integer) orderEditFragment.templateRow.getExtra("RowIndex");
                        orderEditFragment.warehouse = Warehouse.loadById(that.tempId);
                        orderEditFragment.rowType = that.mode;
                        orderEditFragment.lineWriter = that.onAddNewRowListener;
                        orderEditFragment.restrictedMode = that.editing;
                        productImageFragment.salesFragment = orderEditFragment;
                        productImageFragment.imageListener = orderEditFragment;
                        that.inputPanel.showFragment(productImageFragment, false);
                        return;
                    }

                    throw null;
                }
            });
        }
        // The two sale-price views share identical handling and differ only in the Row each
        // carries.
        if (this.salePrice1View != null) {
            this.salePrice1View.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleRowView7 that = OrderLineItemView.this;
                    if (that != null) {
                        // Each sale-price view carries the Row it represents in its tag; an
                        // untagged view ignores the tap.
                        Row row = (Row) view.getTag();
                        if (row != null) {
                            that.chooseSalePrice(row);
                            return;
                        }
                        return;
                    }

                    throw null;
                }
            });
        }
        if (this.salePrice2View != null) {
            this.salePrice2View.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SaleRowView7 that = OrderLineItemView.this;
                    if (that != null) {
                        Row row = (Row) view.getTag();
                        if (row != null) {
                            that.chooseSalePrice(row);
                            return;
                        }
                        return;
                    }

                    throw null;
                }
            });
        }
        // The price field is looked up again by the same id as priceEdit; only afterTextChanged
        // acts, so each edit runs the handler once the text has been updated.
        TextView priceInput = finder.internalFindViewById(R.id.txtDj);
        if (priceInput != null) {
            priceInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    OrderLineItemView.this.onPriceEditChanged();
                }
            });
        }
        TextView totalInput = finder.internalFindViewById(R.id.txtJE);
        if (totalInput != null) {
            totalInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    OrderLineItemView.this.onAmountEditChanged();
                }
            });
        }
        // Each quantity field has its own change handler; txtXDWSL, the field kept as
        // middleQuantityEdit, goes to onMiddleQuantityEditChanged.
        TextView primaryQuantityInput = finder.internalFindViewById(R.id.txtDDWSL);
        if (primaryQuantityInput != null) {
            primaryQuantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    OrderLineItemView.this.onQuantityEditChanged();
                }
            });
        }
        TextView bigQuantityInput = finder.internalFindViewById(R.id.txtFZDWSL);
        if (bigQuantityInput != null) {
            bigQuantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    OrderLineItemView.this.onBigQuantityEditChanged();
                }
            });
        }
        TextView littleQuantityInput = finder.internalFindViewById(R.id.txtXDWSL);
        if (littleQuantityInput != null) {
            littleQuantityInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    OrderLineItemView.this.onMiddleQuantityEditChanged();
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Lookup used by onViewChanged; it searches this view's own hierarchy, so it finds
        // children only after the layout has been inflated.
        return findViewById(i);
    }

    // runs the base recalculation in the background, debounced by 500 ms
    @Override
    public void postPriceChange() {
        // The task is scheduled under the id priceValueChange with a 500 ms delay and an empty
        // serial, so the inherited recalculation runs off the UI thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {
            @Override
            public void execute() {
                try {
                    OrderLineItemView.super.postPriceChange();
                } catch (Throwable th) {
                    // A throwable from the inherited method goes to the default uncaught-exception
                    // handler rather than propagating into the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void onFinishInflate() {
        // The flag makes inflation and binding happen once even if this method is called more than
        // once.
        if (!this.inflated) {
            this.inflated = true;
            // Inflation must precede notifyViewChanged, because onViewChanged finds the children
            // by id in the inflated layout.
            inflate(getContext(), R.layout.list_item_select_product_category_three_add_order, this);
            this.viewBinder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
