/*
 * Shows and edits one product line on an order: it inflates its layout, binds the widgets into
 * fields declared by the superclass, and wires click, touch and text listeners to them. The price,
 * amount and quantity fields keep each other and the row in step: price times quantity gives the
 * amount, amount divided by quantity gives the price, and a quantity the check rejects is put
 * back. Each price or amount change cancels any pending refresh and queues a new one 500 ms later
 * on a background thread. Calls must follow this order: the constructor registers with this view's
 * own notifier, then onFinishInflate inflates the layout and fires that notifier, which runs
 * onViewChanged.
 */
package app.ui.list;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.android.control.PriceSchemeFlowLayout;
import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;
import app.data.Row;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;


public final class AddOrderProductView extends SaleItemView4 implements HasViews, OnViewChangedListener {
    /**
     * Guards onFinishInflate so the layout is added and the widgets are bound only once, even if
     * onFinishInflate is called again.
     */
    public boolean inflated = false;
    /**
     * This view's own notifier: the constructor registers the view as its listener, and
     * onFinishInflate fires it so that onViewChanged runs against the freshly inflated layout.
     */
    public final OnViewChangedNotifier inflater = new OnViewChangedNotifier();

    /**
     * The static current notifier is swapped for this view's own instance only around the registerOnViewChangedListener call, then
     * put back. Restoring it afterwards leaves the previous value in place for any other view
     * built later.
     */
    public AddOrderProductView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        OnViewChangedNotifier oldBus = OnViewChangedNotifier.replaceNotifier(inflater);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(oldBus);
    }

    /**
     * Lets the background task in requestRefresh reach the superclass refresh without going
     * through this class's override, which would only queue yet another task.
     */
    public static void callSuperRequestRefresh(AddOrderProductView addOrderProductView) {
        addOrderProductView.__superRequestRefresh();
    }

    private void __superRequestRefresh() {
        super.requestRefresh();
    }

    @Override
    public void onViewChanged(HasViews viewFinder) {
        // The widgets are looked up in the layout that onFinishInflate has just inflated into this
        // view, and are stored in fields inherited from the superclass.
        this.titleView = (TextView) viewFinder.internalFindViewById(R.id.tv_product_sale_count);
        this.rowNumberView = (TextView) viewFinder.internalFindViewById(R.id.tvRowId);
        this.productNameView = (TextView) viewFinder.internalFindViewById(R.id.tvProductName);
        this.noticeView = (TextView) viewFinder.internalFindViewById(R.id.tvKC);
        this.minusButton = (Button) viewFinder.internalFindViewById(R.id.subtraction);
        this.quantityEdit = (EditText) viewFinder.internalFindViewById(R.id.txtSL);
        this.plusButton = (Button) viewFinder.internalFindViewById(R.id.addition);
        this.unitView = (TextView) viewFinder.internalFindViewById(R.id.tvDW);
        this.priceEdit = (EditText) viewFinder.internalFindViewById(R.id.txtDj);
        this.priceUnitView = (TextView) viewFinder.internalFindViewById(R.id.tv_price);
        this.amountEdit = (EditText) viewFinder.internalFindViewById(R.id.txtJE);
        this.productImage = (ImageView) viewFinder.internalFindViewById(R.id.iv_image);
        this.productionDateEdit = (EditText) viewFinder.internalFindViewById(R.id.et_scrq);
        this.remarkEdit = (EditText) viewFinder.internalFindViewById(R.id.tv_bz);
        this.priceSchemeLayout = (PriceSchemeFlowLayout) viewFinder.internalFindViewById(R.id.priceSchemeFlowLayout);
        this.priceLevelView = (TextView) viewFinder.internalFindViewById(R.id.tv_jgjb);
        this.productionDateView = (TextView) viewFinder.internalFindViewById(R.id.tv_scrq);
        this.priceLabelView = (TextView) viewFinder.internalFindViewById(R.id.tv_lsxs);
        this.errorView = (TextView) viewFinder.internalFindViewById(R.id.txtdjErr);
        // A click on the production date opens a calendar picker through the input panel's
        // fragment manager, and DeliveryDatePickListener handles the chosen date for this view.
        final EditText editText = this.productionDateEdit;
        if (editText != null) {
            editText.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AddOrderProductView addOrderProductView = AddOrderProductView.this;
                    if (addOrderProductView == null) {
                        throw null;
                    }
                    DateShortcutDialog newInstance = CalendarPickerDialog.newInstance();
                    newInstance.dismissHandled = true;
                    newInstance.dateListener = new DeliveryDatePickListener(addOrderProductView);
                    newInstance.show(addOrderProductView.inputPanel.getSupportFragmentManager(), null);
                }
            });
        }
        final EditText editText2 = this.remarkEdit;
        if (editText2 != null) {
            editText2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    UiHelper.showEditDialog(AddOrderProductView.this.remarkEdit, AddOrderProductView.this.inputPanel);
                }
            });
            // Returning handleClearTouch's result lets that method decide whether the touch is
            // consumed; a consumed touch never reaches the click listener set just above.
            this.remarkEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override // android.view.View.OnTouchListener
                public final boolean onTouch(View view, MotionEvent motionEvent) {
                    return AddOrderProductView.this.handleClearTouch((EditText) view, motionEvent);
                }
            });
        }
        // Plus and minus both call onQuantityButtonClick, which receives the clicked view.
        Button button = this.plusButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AddOrderProductView.this.onQuantityButtonClick(view);
                }
            });
        }
        Button button2 = this.minusButton;
        if (button2 != null) {
            button2.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AddOrderProductView.this.onQuantityButtonClick(view);
                }
            });
        }
        ImageView imageView = this.productImage;
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public final void onClick(View view) {
                    AddOrderProductView addOrderProductView = AddOrderProductView.this;
                    if (addOrderProductView == null) {
                        throw null;
                    }
                    // A click on the image opens an image fragment for a ProductInfo built from
                    // this row's productId.
                    ProductImageFragment2 productImageFragment2 = ProductImageFragment2.newInstance();
                    productImageFragment2.product = new ProductInfo(addOrderProductView.productId);
                    addOrderProductView.inputPanel.showFragment(productImageFragment2, false);
                }
            });
        }
        TextView textView = (TextView) viewFinder.internalFindViewById(R.id.tv_bz);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    // The remark is written into the row's bz field only when it differs from the
                    // stored value, and only that field is then pushed through putEditRowValues;
                    // setting the same text again writes nothing.
                    String obj = AddOrderProductView.this.remarkEdit.getText().toString();
                    if (AddOrderProductView.this.row != null && !ValueHelper.fieldEquals(AddOrderProductView.this.row.table, "bz", AddOrderProductView.this.row, obj)) {
                        AddOrderProductView.this.row.values[AddOrderProductView.this.row.table.getFieldIndex("bz")] = obj;
                        AddOrderProductView addOrderProductView = AddOrderProductView.this;
                        addOrderProductView.putEditRowValues(addOrderProductView.row, new String[]{"bz"});
                    }
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
        }
        TextView priceText = (TextView) viewFinder.internalFindViewById(R.id.txtDj);
        if (priceText != null) {
            priceText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    // The focus check limits this to typing in the price field. When the amount
                    // watcher writes priceEdit while amountEdit has focus, this watcher skips, so
                    // the two watchers do not feed each other.
                    if (AddOrderProductView.this.row != null && AddOrderProductView.this.priceEdit.hasFocus()) {
                        BigDecimal parseEditDecimal = ValueHelper.parseEditDecimal(AddOrderProductView.this.priceEdit);
                        // Outside wholesale mode, the typed price covers ProductConvertRate base
                        // units and is divided down to 8 places, HALF_UP. For example, 12 with a
                        // rate of 6 gives 2.00000000. A rate of zero makes divide throw
                        // ArithmeticException.
                        if (!AddOrderProductView.this.wholesaleMode) {
                            parseEditDecimal = parseEditDecimal.divide(AddOrderProductView.this.row.getDecimal(AddOrderProductView.this.row.table.getFieldIndex("ProductConvertRate"), -1), 8, RoundingMode.HALF_UP);
                        }
                        AddOrderProductView.this.unitPrice = parseEditDecimal;
                        Row row = AddOrderProductView.this.row;
                        row.setValue("Price", parseEditDecimal);
                        AddOrderProductView.this.setPriceLevel(7);
                        if (!ValueHelper.editIsEmpty(AddOrderProductView.this.quantityEdit)) {
                            // Amount equals unit price times base quantity, where the quantity is
                            // multiplied by convertRate outside wholesale mode, rounded HALF_UP to
                            // 2 places. For example, unit price 2, quantity 3 and convertRate 6
                            // give 36.00, which is stored without its trailing zeros. An empty
                            // quantity leaves the amount untouched.
                            BigDecimal parseEditDecimal2 = AddOrderProductView.this.wholesaleMode ? ValueHelper.parseEditDecimal(AddOrderProductView.this.quantityEdit) : ValueHelper.parseEditDecimal(AddOrderProductView.this.quantityEdit).multiply(AddOrderProductView.this.convertRate);
                            BigDecimal stripTrailingZeros = AddOrderProductView.this.unitPrice.multiply(parseEditDecimal2).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
                            AddOrderProductView.this.amountEdit.setText(AddOrderProductView.this.formatAmount(stripTrailingZeros));
                            Row row2 = AddOrderProductView.this.row;
                            row2.setValue("Amount", stripTrailingZeros);
                            // When the row carries an "editrow" extra, its product fields are also
                            // copied into that row before sendPtcpUpdate.
                            if (AddOrderProductView.this.row.getExtra("editrow") != null) {
                                AddOrderProductView addOrderProductView = AddOrderProductView.this;
                                OrderItemHelper.copyProductFields(addOrderProductView.row, (Row) addOrderProductView.row.getExtra("editrow"));
                            }
                            AddOrderProductView.this.sendPtcpUpdate();
                        }
                        // Pending "priceValueChange" tasks are cancelled before requestRefresh
                        // queues a new one 500 ms out, so a burst of keystrokes ends in a single
                        // refresh after the last one.
                        BackgroundExecutor.cancelAll("priceValueChange", true);
                        AddOrderProductView.this.requestRefresh();
                    }
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
        }
        TextView amountText = (TextView) viewFinder.internalFindViewById(R.id.txtJE);
        if (amountText != null) {
            amountText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    // The same focus guard as in the price watcher, here on amountEdit: amount
                    // text written by the price watcher while priceEdit has focus is ignored.
                    if (AddOrderProductView.this.row != null && AddOrderProductView.this.amountEdit.hasFocus()) {
                        AddOrderProductView.this.setPriceLevel(7);
                        if (!ValueHelper.editIsEmpty(AddOrderProductView.this.quantityEdit)) {
                            // The unit price is the amount divided by the base quantity, to 8
                            // places. For example, amount 36, quantity 3 and convertRate 6 give
                            // 2.00000000, and outside wholesale mode the price field then shows
                            // that value times convertRate, 12, at 2 places. A quantity of zero
                            // makes divide throw ArithmeticException.
                            BigDecimal parseEditScaled = ValueHelper.parseEditScaled(AddOrderProductView.this.amountEdit, 2, 4);
                            BigDecimal divide = parseEditScaled.divide(AddOrderProductView.this.wholesaleMode ? ValueHelper.parseEditDecimal(AddOrderProductView.this.quantityEdit) : ValueHelper.parseEditDecimal(AddOrderProductView.this.quantityEdit).multiply(AddOrderProductView.this.convertRate), 8, BigDecimal.ROUND_HALF_UP);
                            AddOrderProductView.this.unitPrice = divide;
                            if (AddOrderProductView.this.wholesaleMode) {
                                AddOrderProductView.this.priceEdit.setText(AddOrderProductView.this.formatQuantity(divide, "0"));
                            } else {
                                AddOrderProductView.this.priceEdit.setText(AddOrderProductView.this.formatAmountOr(divide.multiply(AddOrderProductView.this.convertRate), 2, "0"));
                            }
                            Row row = AddOrderProductView.this.row;
                            row.setValue("Amount", parseEditScaled);
                            Row row2 = AddOrderProductView.this.row;
                            row2.setValue("price", AddOrderProductView.this.unitPrice);
                            if (AddOrderProductView.this.row.getExtra("editrow") != null) {
                                AddOrderProductView addOrderProductView = AddOrderProductView.this;
                                OrderItemHelper.copyProductFields(addOrderProductView.row, (Row) addOrderProductView.row.getExtra("editrow"));
                            }
                            AddOrderProductView.this.sendPtcpUpdate();
                        }
                        BackgroundExecutor.cancelAll("priceValueChange", true);
                        AddOrderProductView.this.requestRefresh();
                    }
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
        }
        TextView qtyText = (TextView) viewFinder.internalFindViewById(R.id.txtSL);
        if (qtyText != null) {
            qtyText.addTextChangedListener(new TextWatcher() {
                @Override // android.text.TextWatcher
                public final void afterTextChanged(Editable editable) {
                    BigDecimal bigDecimal;
                    if (AddOrderProductView.this.row != null) {
                        // A focused, valid quantity is saved through saveQuantity. Text set while
                        // the field is unfocused is ignored. Only a focused quantity that
                        // checkQuantityValid rejects reaches the reset below.
                        if (!AddOrderProductView.this.quantityEdit.hasFocus() || AddOrderProductView.this.checkQuantityValid()) {
                            if (AddOrderProductView.this.quantityEdit.hasFocus()) {
                                AddOrderProductView.this.saveQuantity();
                                return;
                            }
                            return;
                        }
                        // Focus is cleared before setText, so the watcher call that setText
                        // triggers sees no focus and returns without checking or saving again. The
                        // text is put back to xslQuantity in wholesale mode and to dslQuantity
                        // otherwise.
                        AddOrderProductView.this.quantityEdit.clearFocus();
                        EditText editText3 = AddOrderProductView.this.quantityEdit;
                        if (AddOrderProductView.this.wholesaleMode) {
                            bigDecimal = AddOrderProductView.this.xslQuantity;
                        } else {
                            bigDecimal = AddOrderProductView.this.dslQuantity;
                        }
                        editText3.setText(AddOrderProductView.this.formatAmount(bigDecimal));
                    }
                }

                @Override // android.text.TextWatcher
                public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                @Override // android.text.TextWatcher
                public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }
            });
        }
    }

    @Override // HasViews
    public final <T extends View> T internalFindViewById(int i) {
        return findViewById(i);
    }

    @Override
    public final void requestRefresh() {
        // The task id "priceValueChange" is the one the watchers cancel. After a 500 ms delay, the
        // superclass refresh runs on a background thread, and any Throwable is handed to the
        // default uncaught exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("priceValueChange", 500L, "") {
            @Override
            public final void execute() {
                try {
                    AddOrderProductView.callSuperRequestRefresh(AddOrderProductView.this);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override // android.view.View
    public void onFinishInflate() {
        // The notify must come after the inflate so that onViewChanged finds the widgets. The
        // superclass callback runs on every call, whether or not inflation happened this time.
        if (!this.inflated) {
            this.inflated = true;
            ViewGroup.inflate(getContext(), R.layout.list_item_select_product_category_three_zhcx_add_order, this);
            this.inflater.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
