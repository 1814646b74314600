/*
 * A sale-entry cell for a product sold in up to three units (big, middle and small), each with
 * minus and plus buttons and a quantity field. The constructor registers with its own notifier,
 * and the first onFinishInflate inflates the layout and triggers onViewChanged. onViewChanged
 * finds every child view and attaches click handlers and text watchers. These call the inherited
 * editing methods: buttons and quantity fields drive onQuantityButtonClick, checkQuantities and
 * syncQuantities. Price and amount fields commit on each edit, and other controls open unit,
 * sale-type and price dialogs or ask the listener to add a row.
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
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.Customer;
import app.sales.PriceInfo;
import app.sales.query.SalesQueries;
import app.ui.dialog.BasePriceDialog;
import app.ui.dialog.ListPickerDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;


public final class ProductThreeUnitItem extends SaleItemRowView2 implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductThreeUnitItem(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The notifier is swapped in only while registering, then restored, so this view's
        // listener lands on its own notifier rather than the one that was current.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.injector);

        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Runs once, from the notify call in onFinishInflate. An id missing from the inflated layout
     * yields null, and each listener below is attached only when its view was found.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {

        this.rowNumberText = viewFinder.internalFindViewById(R.id.tvRowId);
        this.productNameText = viewFinder.internalFindViewById(R.id.tvProductName);
        this.comTypeText = viewFinder.internalFindViewById(R.id.comType);
        this.priceLevelText = viewFinder.internalFindViewById(R.id.labZHCJJ);
        this.stockText = viewFinder.internalFindViewById(R.id.tvKC);
        this.bigUnitLayout = viewFinder.internalFindViewById(R.id.llDDW);
        this.bigMinusButton = viewFinder.internalFindViewById(R.id.subtraction1);
        this.bigQtyEdit = viewFinder.internalFindViewById(R.id.txtDDWSL);
        this.bigPlusButton = viewFinder.internalFindViewById(R.id.addition1);
        this.bigUnitText = viewFinder.internalFindViewById(R.id.tvDDW);
        this.midUnitLayout = viewFinder.internalFindViewById(R.id.llFZDW);
        this.midMinusButton = viewFinder.internalFindViewById(R.id.subtraction2);
        this.midQtyEdit = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        this.midPlusButton = viewFinder.internalFindViewById(R.id.addition2);
        this.midUnitText = viewFinder.internalFindViewById(R.id.tvFZDW);
        this.smallUnitLayout = viewFinder.internalFindViewById(R.id.llXDW);
        this.smallMinusButton = viewFinder.internalFindViewById(R.id.subtraction3);
        this.smallQtyEdit = viewFinder.internalFindViewById(R.id.txtXDWSL);
        this.smallPlusButton = viewFinder.internalFindViewById(R.id.addition3);
        this.smallUnitText = viewFinder.internalFindViewById(R.id.tvXDW);
        this.priceEdit = viewFinder.internalFindViewById(R.id.txtDj);
        this.unitText = viewFinder.internalFindViewById(R.id.tv_price);
        this.amountEdit = viewFinder.internalFindViewById(R.id.txtJE);
        this.productImage = viewFinder.internalFindViewById(R.id.iv_image);
        this.produceDateText = viewFinder.internalFindViewById(R.id.tvSCRQ);
        this.infoText = viewFinder.internalFindViewById(R.id.tv_other);
        this.vehicleStockText = viewFinder.internalFindViewById(R.id.tv_clkc);
        final View dwTypeView = viewFinder.internalFindViewById(R.id.iv_dwType);
        final View tvAddNewRow = viewFinder.internalFindViewById(R.id.tv_addNewRow);
        // All six plus and minus buttons call onQuantityButtonClick with the clicked view, so one
        // method receives clicks for every unit and direction.
        if (bigPlusButton != null) {
            bigPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (midPlusButton != null) {
            midPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (smallPlusButton != null) {
            smallPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (bigMinusButton != null) {
            bigMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (midMinusButton != null) {
            midMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (smallMinusButton != null) {
            smallMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        // Both the price-unit label and the unit-type icon open the same unit picker.
        if (unitText != null) {
            unitText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }
        if (dwTypeView != null) {
            dwTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }
        if (comTypeText != null) {
            comTypeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The sale-type picker opens only when getXslx returns more than one row. With
                    // zero or one row, the click does nothing.
                    int count = getXslx().getRowCount();
                    if (count > 1) {
                        BigDecimal lastDj = BigDecimal.ZERO;
                        // 判断配置
                        boolean order = UserSession.lastPriceEnabled;
                        // The last-price lookup runs only when both the last-price and by-customer
                        // settings are on. It takes the dj of the first row returned for this
                        // product and the current customer, and treats a zero dj as no result.
                        if (order && UserSession.lastPriceByCustomer) {
                            Table lastY = SalesQueries.findBrandProducts(product.productId, UserSession.currentCustomerId);
                            if (lastY != null && lastY.getRowCount() > 0) {
                                Row row = lastY.getRow(0);
                                BigDecimal rowDj = row.getDecimal(row.table.getFieldIndex("dj"), -1);

                                if (rowDj.compareTo(BigDecimal.ZERO) != 0) {
                                    lastDj = rowDj;
                                }

                            }
                        }

                        // Falls back to the customer price lookup whenever no nonzero last price
                        // was found, including when the settings are off.
                        if (lastDj.compareTo(BigDecimal.ZERO) == 0) {
                            lastDj = (BigDecimal) SalesQueries.getPriceInfo(UserSession.currentCustomerId, product.productId,
                                    product.getPpid()).get("price");
                        }

                        Bundle b = ValueHelper.singleStringBundle("title", "选择销售类型");
                        // Scales the base price to the selected sale unit. Unit 0 multiplies by
                        // jhl. Unit 1 multiplies by zhl, skipped when zhl is zero or negative. Any
                        // other unit keeps the base price. Example: a base of 2.5 with jhl 12
                        // gives 30.0.
                        if (saleUnit == 0) {
                            lastDj = lastDj.multiply(jhl);
                        } else if (saleUnit == 1) {
                            if (zhl.compareTo(BigDecimal.ZERO) > 0) {
                                lastDj = lastDj.multiply(zhl);
                            }
                        }
                        // The dialog gets the current unit label and the scaled price as plain
                        // text, and lists the getXslx table. The chosen item goes to
                        // onSaleTypeSelected.
                        b.putString("unitName", unitText.getText().toString());
                        b.putString("price", lastDj.toPlainString());
                        ListPickerDialog dlg = ListPickerDialog.newInstance(b);
                        dlg.itemData = getXslx();
                        dlg.showWithCallback(presenter.getSupportFragmentManager(), selected -> onSaleTypeSelected(selected));
                    }
                }
            });
        }
        if (priceLevelText != null) {
            priceLevelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Opens the price dialog for this product and the current customer, preset to
                    // this row's priceLevel. The dialog reports back through a ForwardingListener2
                    // that wraps this cell.
                    BasePriceDialog dialog = BasePriceDialog.newInstance(product, Customer.findById(UserSession.currentCustomerId));
                    PriceInfo priceParams = new PriceInfo();
                    priceParams.priceType = priceLevel;
                    dialog.priceParams = priceParams;
                    dialog.selectedType = 308;
                    dialog.listener = new ForwardingListener2(ProductThreeUnitItem.this);

                    dialog.show(presenter.getSupportFragmentManager(), "priceDialog");
                }
            });
        }

        if (tvAddNewRow != null) {
            tvAddNewRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new row comes from pendingRow's table. It is tagged with the sale table
                    // index, the next row index and this row's id as ckid, then copies rowData's
                    // fields before its defaults are reset.
                    Row basedOn = ProductThreeUnitItem.this.pendingRow;
                    Row newRow = basedOn.table.newRow();
                    newRow.extras.put("type", saleTableIndex);
                    newRow.extras.put("RowIndex", rowIndex + 1);
                    newRow.extras.put("ckid", rowId.toString());
                    SaleItemView9.copyRowFields(rowData, newRow);
                    ProductThreeUnitItem.this.resetRowDefaults(newRow);

                    Row current = ProductThreeUnitItem.this.pendingRow;
                    // The insert position is where pendingRow sits in its table's rows list, or -1
                    // if it is not there. Without a listener, the new row is built but not passed
                    // on.
                    int adjustedPosition = current.table.rows.indexOf(current);
                    if (addNewRowListener != null) {
                        addNewRowListener.onAddRow(newRow, adjustedPosition);
                    }
                }
            });
        }
        if (productImage != null) {
            productImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProductDetail();
                }
            });
        }

        // Price and amount fields commit on every text change, whether typed or set in code.
        TextWatcher priceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                commitPriceEdit();
            }
        };
        // This has the same id as priceEdit, so it is the same view found above.
        final TextView txtDj = viewFinder.internalFindViewById(R.id.txtDj);
        if (txtDj != null) {
            txtDj.addTextChangedListener(priceWatcher);
        }

        // 为金额输入框 (txtJE) 添加 TextWatcher
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                commitAmountEdit();
            }
        };
        final TextView txtJE = viewFinder.internalFindViewById(R.id.txtJE);
        if (txtJE != null) {
            txtJE.addTextChangedListener(amountWatcher);
        }

        TextWatcher unitWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Edits that arrive before a row is bound are ignored.
                if (rowData == null) {
                    return;
                }
                // Only focused edits are checked, so values set in code while the field is
                // unfocused pass through. A rejected value is restored from bigQty after focus is
                // cleared. The restoring setText runs this watcher again but takes neither branch.
                if (bigQtyEdit.hasFocus() && !checkQuantities()) {
                    bigQtyEdit.clearFocus();
                    bigQtyEdit.setText(formatDecimal(bigQty));
                } else if (bigQtyEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    syncQuantities();
                }
            }
        };
        final TextView txtDDWSL = viewFinder.internalFindViewById(R.id.txtDDWSL);
        if (txtDDWSL != null) {
            txtDDWSL.addTextChangedListener(unitWatcher);
        }

        TextWatcher subUnitWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (rowData == null) {
                    return;
                }
                // Same rule for the middle unit: a rejected edit is restored from midQty, and an
                // accepted one calls syncQuantities.
                if (midQtyEdit.hasFocus() && !checkQuantities()) {
                    midQtyEdit.clearFocus();
                    midQtyEdit.setText(formatDecimal(midQty));
                } else if (midQtyEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    syncQuantities();
                }
            }
        };
        final TextView txtFZDWSL = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        if (txtFZDWSL != null) {
            txtFZDWSL.addTextChangedListener(subUnitWatcher);
        }

        TextWatcher thirdUnitWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (rowData == null) {
                    return;
                }
                // The small-unit counterpart, restoring from smallQty.
                if (smallQtyEdit.hasFocus() && !checkQuantities()) {
                    smallQtyEdit.clearFocus();
                    smallQtyEdit.setText(formatDecimal(smallQty));
                } else if (smallQtyEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    syncQuantities();
                }
            }
        };
        final TextView txtXDWSL = viewFinder.internalFindViewById(R.id.txtXDWSL);
        if (txtXDWSL != null) {
            txtXDWSL.addTextChangedListener(thirdUnitWatcher);
        }
    }

    /**
     * Unchecked cast: the type of the caller's field decides T. A wrong field type for an id fails
     * with ClassCastException at the assignment.
     */
    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag makes the three-unit layout be added and wired only once.
        // notifyViewChanged must follow inflate, because onViewChanged looks up the views that
        // inflate adds.
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_move, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
