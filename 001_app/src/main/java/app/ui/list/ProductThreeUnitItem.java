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


/**
 * Row view for a product sold in up to three units (large, sub, third), each with its own count
 * editor and plus/minus buttons, plus price and amount editors that commit on every text change.
 */
public final class ProductThreeUnitItem extends SaleItemRowView2 implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductThreeUnitItem(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // The current injector in the static slot is saved and restored around the registration,
        // so building one row leaves the slot as it was for whoever set it.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.injector);

        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Binds every child view by id and attaches all listeners; it runs after inflation, so any id
     * absent from the layout comes back null and its listener is skipped.
     */
    @Override
    public void onViewChanged(HasViews viewFinder) {

        this.rowIdView = viewFinder.internalFindViewById(R.id.tvRowId);
        this.productNameView = viewFinder.internalFindViewById(R.id.tvProductName);
        this.unitTypeView = viewFinder.internalFindViewById(R.id.comType);
        this.zhcjjView = viewFinder.internalFindViewById(R.id.labZHCJJ);
        this.stockView = viewFinder.internalFindViewById(R.id.tvKC);
        this.unitLayout = viewFinder.internalFindViewById(R.id.llDDW);
        this.subtractUnitButton = viewFinder.internalFindViewById(R.id.subtraction1);
        this.unitCountEdit = viewFinder.internalFindViewById(R.id.txtDDWSL);
        this.addUnitButton = viewFinder.internalFindViewById(R.id.addition1);
        this.unitNameView = viewFinder.internalFindViewById(R.id.tvDDW);
        this.subUnitLayout = viewFinder.internalFindViewById(R.id.llFZDW);
        this.subtractSubUnitButton = viewFinder.internalFindViewById(R.id.subtraction2);
        this.subUnitCountEdit = viewFinder.internalFindViewById(R.id.txtFZDWSL);
        this.addSubUnitButton = viewFinder.internalFindViewById(R.id.addition2);
        this.subUnitNameView = viewFinder.internalFindViewById(R.id.tvFZDW);
        this.unitLayout3 = viewFinder.internalFindViewById(R.id.llXDW);
        this.subtractThirdUnitButton = viewFinder.internalFindViewById(R.id.subtraction3);
        this.thirdUnitCountEdit = viewFinder.internalFindViewById(R.id.txtXDWSL);
        this.addThirdUnitButton = viewFinder.internalFindViewById(R.id.addition3);
        this.thirdUnitNameView = viewFinder.internalFindViewById(R.id.tvXDW);
        this.priceEdit = viewFinder.internalFindViewById(R.id.txtDj);
        this.priceView = viewFinder.internalFindViewById(R.id.tv_price);
        this.amountEdit = viewFinder.internalFindViewById(R.id.txtJE);
        this.productImageView = viewFinder.internalFindViewById(R.id.iv_image);
        this.productionDateView = viewFinder.internalFindViewById(R.id.tvSCRQ);
        this.otherInfoView = viewFinder.internalFindViewById(R.id.tv_other);
        this.clearStockView = viewFinder.internalFindViewById(R.id.tv_clkc);
        final View dwTypeView = viewFinder.internalFindViewById(R.id.iv_dwType);
        final View tvAddNewRow = viewFinder.internalFindViewById(R.id.tv_addNewRow);
        // All six plus/minus buttons share one handler, which tells them apart by the clicked
        // view.
        if (addUnitButton != null) {
            addUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (addSubUnitButton != null) {
            addSubUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (addThirdUnitButton != null) {
            addThirdUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (subtractUnitButton != null) {
            subtractUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (subtractSubUnitButton != null) {
            subtractSubUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }
        if (subtractThirdUnitButton != null) {
            subtractThirdUnitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (priceView != null) {
            priceView.setOnClickListener(new View.OnClickListener() {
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
        if (unitTypeView != null) {
            unitTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The sale-type picker opens only when there is more than one type to choose
                    // from; with one or none, the tap does nothing.
                    int count = getXslx().getRowCount();
                    if (count > 1) {
                        BigDecimal lastDj = BigDecimal.ZERO;
                        // 判断配置
                        boolean order = UserSession.lastPriceEnabled;
                        // The last sold price for this customer is used only when both the
                        // last-price setting and the per-customer setting are on.
                        if (order && UserSession.lastPriceByCustomer) {
                            Table lastY = SalesQueries.queryLastSales(product.productId, UserSession.currentCustomerId);
                            if (lastY != null && lastY.getRowCount() > 0) {
                                Row row = lastY.getRow(0);
                                BigDecimal rowDj = row.getDecimal(row.table.getFieldIndex("dj"), -1);

                                // A stored last price of zero counts as no price, so the code
                                // falls through to the price lookup below.
                                if (rowDj.compareTo(BigDecimal.ZERO) != 0) {
                                    lastDj = rowDj;
                                }

                            }
                        }

                        if (lastDj.compareTo(BigDecimal.ZERO) == 0) {
                            lastDj = (BigDecimal) SalesQueries.queryPrice(UserSession.currentCustomerId, product.productId,
                                    product.getPpid()).get("price");
                        }

                        Bundle b = ValueHelper.singleStringBundle("title", "选择销售类型");
                        // The looked-up price is per base unit, so it is scaled to the unit shown.
                        // For example, 2.50 with a large-unit rate of 12 shows 30.00. The middle
                        // rate is applied only when it is positive; otherwise the base price is
                        // kept.
                        if (unitMode == 0) {
                            lastDj = lastDj.multiply(bigConvertRate);
                        } else if (unitMode == 1) {
                            if (middleConvertRate.compareTo(BigDecimal.ZERO) > 0) {
                                lastDj = lastDj.multiply(middleConvertRate);
                            }
                        }
                        b.putString("unitName", priceView.getText().toString());
                        b.putString("price", lastDj.toPlainString());
                        ListPickerDialog dlg = ListPickerDialog.newInstance(b);
                        dlg.itemData = getXslx();
                        dlg.show(hostActivity.fragmentManager(), selected -> onSaleTypeSelected(selected));
                    }
                }
            });
        }
        if (zhcjjView != null) {
            zhcjjView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The base-price dialog is opened with type 308 and with the row's current
                    // price source, and its result is forwarded back to this row.
                    BasePriceDialog dialog = BasePriceDialog.newInstance(product, Customer.findById(UserSession.currentCustomerId));
                    PriceInfo priceParams = new PriceInfo();
                    priceParams.source = priceSource;
                    dialog.priceParams = priceParams;
                    dialog.selectedType = 308;
                    dialog.listener = new ForwardingListener2(ProductThreeUnitItem.this);

                    dialog.show(hostActivity.fragmentManager(), "priceDialog");
                }
            });
        }

        if (tvAddNewRow != null) {
            tvAddNewRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new row copies this row's type and fields and gets index rowIndex + 1,
                    // then its defaults are reset. It is offered at this row's current position in
                    // the backing table, not at its adapter position.
                    Row basedOn = ProductThreeUnitItem.this.sourceRow;
                    Row newRow = basedOn.table.newRow();
                    newRow.values.put("type", rowType);
                    newRow.values.put("RowIndex", rowIndex + 1);
                    newRow.values.put("ckid", rowId.toString());
                    ProductRowHelper.copyRowFields(rowData, newRow);
                    ProductThreeUnitItem.this.resetRowDefaults(newRow);

                    Row current = ProductThreeUnitItem.this.sourceRow;
                    int adjustedPosition = current.table.rows.indexOf(current);
                    if (addNewRowListener != null) {
                        addNewRowListener.onAddRow(newRow, adjustedPosition);
                    }
                }
            });
        }
        if (productImageView != null) {
            productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openProductDetail();
                }
            });
        }

        // Each edit in the price or amount field is committed at once, including edits made by
        // code, so setText on these fields also triggers a commit.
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
                // The count watchers ignore edits before a row is bound and react only while their
                // own field has focus. Programmatic setText calls therefore do not recalculate,
                // and the reset below does not loop back into this watcher.
                if (rowData == null) {
                    return;
                }
                // On invalid input, focus is dropped first and the last accepted count is written
                // back. Because focus is already gone when that text lands, the watcher sees a
                // non-focused field and does nothing.
                if (unitCountEdit.hasFocus() && !validateInputs()) {
                    unitCountEdit.clearFocus();
                    unitCountEdit.setText(formatCount(unitCount));
                } else if (unitCountEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    recalculateAmounts();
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
                if (subUnitCountEdit.hasFocus() && !validateInputs()) {
                    subUnitCountEdit.clearFocus();
                    subUnitCountEdit.setText(formatCount(subUnitCount));
                } else if (subUnitCountEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    recalculateAmounts();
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
                if (thirdUnitCountEdit.hasFocus() && !validateInputs()) {
                    thirdUnitCountEdit.clearFocus();
                    thirdUnitCountEdit.setText(formatCount(thirdUnitCount));
                } else if (thirdUnitCountEdit.hasFocus()) {
                    // 调用 recalculateAmounts()
                    recalculateAmounts();
                }
            }
        };
        final TextView txtXDWSL = viewFinder.internalFindViewById(R.id.txtXDWSL);
        if (txtXDWSL != null) {
            txtXDWSL.addTextChangedListener(thirdUnitWatcher);
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        return (T) findViewById(resId);
    }

    /**
     * Inflation and binding happen once only, because onFinishInflate may be called both by the
     * factory and by the framework.
     */
    @Override
    public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_move, this);
            this.injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
