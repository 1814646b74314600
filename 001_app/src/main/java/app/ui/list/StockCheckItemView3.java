/*
 * Builds one stock-check row for a product. The first onFinishInflate inflates its layout and
 * notifies its injector, whose onViewChanged call binds the inherited SaleProductEditView fields
 * and attaches listeners. Clicks open a date picker for the production date or the unit picker,
 * step quantities through a shared handler, or call saveSaleDetail. The price and amount boxes
 * recompute each other from the three quantities, and quantity edits call recalculate. Every text
 * watcher acts only while rowData is set and its own box has focus, so values written by code do
 * not start another recalculation.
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

import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;

import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.math.RoundingMode;


/**
 * The fields assigned in onViewChanged belong to the base class, which is why they are written
 * through super.
 */
public final class StockCheckItemView3 extends SaleProductEditView implements HasViews, OnViewChangedListener {
    /**
     * Set before inflating, so repeated onFinishInflate calls neither inflate again nor attach
     * listeners twice.
     */
    public boolean inflated = false;
    /**
     * Notifier that holds this view as its listener; notifyViewChanged on it runs onViewChanged.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    /**
     * No child view exists yet here; lookups wait until the layout is inflated in onFinishInflate.
     */
    public StockCheckItemView3(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // register this view with its own notifier while that notifier is the current one
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews views) {
        super.indexText = (TextView)views.internalFindViewById(R.id.tvRowId);
        super.nameText = (TextView)views.internalFindViewById(R.id.tvProductName);
        super.modelText = (TextView)views.internalFindViewById(R.id.tvProductModel);
        super.bigUnitLayout = (LinearLayout)views.internalFindViewById(R.id.llDDW);
        super.bigMinusButton = (Button)views.internalFindViewById(R.id.subtraction1);
        super.bigQuantityEdit = (EditText)views.internalFindViewById(R.id.txtDDWSL);
        super.bigPlusButton = (Button)views.internalFindViewById(R.id.addition1);
        super.bigUnitText = (TextView)views.internalFindViewById(R.id.tvDDW);
        super.midLayout = (LinearLayout)views.internalFindViewById(R.id.llFZDW);
        super.midMinusButton = (Button)views.internalFindViewById(R.id.subtraction2);
        super.midQuantityEdit = (EditText)views.internalFindViewById(R.id.txtFZDWSL);
        super.midPlusButton = (Button)views.internalFindViewById(R.id.addition2);
        super.midUnitText = (TextView)views.internalFindViewById(R.id.tvFZDW);
        // rateLayout receives the llXDW container, the row holding the third quantity box.
        super.rateLayout = (LinearLayout)views.internalFindViewById(R.id.llXDW);
        super.smallMinusButton = (Button)views.internalFindViewById(R.id.subtraction3);
        super.smallQuantityEdit = (EditText)views.internalFindViewById(R.id.txtXDWSL);
        super.smallPlusButton = (Button)views.internalFindViewById(R.id.addition3);
        super.smallUnitText = (TextView)views.internalFindViewById(R.id.tvXDW);
        super.priceEdit = (EditText)views.internalFindViewById(R.id.txtDj);
        super.saleUnitText = (TextView)views.internalFindViewById(R.id.tv_price);
        super.amountEdit = (EditText)views.internalFindViewById(R.id.txtJE);
        super.productImage = (ImageView)views.internalFindViewById(R.id.iv_image);
        super.produceDateText = (TextView)views.internalFindViewById(R.id.tv_scrq);
        View unitTypeView = views.internalFindViewById(R.id.iv_dwType);
        if (super.produceDateText != null) {
            super.produceDateText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The calendar dialog is used through its DateShortcutDialog type.
                    // dismissHandled is set before showing, the chosen date reaches this view
                    // through ProduceDateListener2, and the dialog is shown on productInfo's
                    // fragment manager with no tag.
                    DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                    dialog.dismissHandled = true;
                    dialog.dateListener = new ProduceDateListener2(StockCheckItemView3.this);
                    dialog.show(productInfo.getSupportFragmentManager(), null);
                }
            });
        }

        if (super.saleUnitText != null) {
            super.saleUnitText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }

        if (unitTypeView != null) {
            unitTypeView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showUnitPicker();
                }
            });
        }

        if (super.bigPlusButton != null) {
            super.bigPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.midPlusButton != null) {
            super.midPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.smallPlusButton != null) {
            super.smallPlusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.bigMinusButton != null) {
            super.bigMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.midMinusButton != null) {
            super.midMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.smallMinusButton != null) {
            super.smallMinusButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    onQuantityButtonClick(v);
                }
            });
        }

        if (super.productImage != null) {
            // Tapping the picture saves the row detail instead of opening an image screen.
            super.productImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    saveSaleDetail();
                }
            });
        }

        TextView textView = (TextView)views.internalFindViewById(R.id.txtDj);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // The focus check prevents a loop. The amount watcher writes priceEdit with
                    // setText while amountEdit holds focus, so this watcher skips that change; the
                    // reverse holds for the amount box.
                    if (rowData != null && priceEdit.hasFocus()) {
                        BigDecimal unitPrice = ValueHelper.parseEditDecimal(priceEdit);
                        // The typed price is per selected unit and is converted to a price per
                        // base quantity. Index 0 divides by midToSmallRate, and index 1 with a
                        // non-empty midUnitName divides by bigToMidRate, both at 8 places rounding
                        // half up. Example: 24 at index 0 with midToSmallRate 12 gives 2.00000000.
                        if (selectedUnitIndex == 0) {
                            unitPrice = unitPrice.divide(midToSmallRate, 8, RoundingMode.HALF_UP);
                        } else if (!midUnitName.equals("") && selectedUnitIndex == 1) {
                            unitPrice = unitPrice.divide(bigToMidRate, 8, RoundingMode.HALF_UP);
                        }

                        price = unitPrice;
                        rowData.setDecimal("Price", unitPrice);
                        double big = bigQuantity.doubleValue();
                        double small = smallQuantity.doubleValue();
                        double mid = midQuantity.doubleValue();
                        // With all three quantities zero only the price is stored; the amount box
                        // and the row edit are left alone.
                        if (big + small + mid > 0.0D) {
                            // Quantities are summed in base units: big times midToSmallRate, plus
                            // small, plus mid times bigToMidRate. Example: big 2, mid 1 and small
                            // 3 with rates 12 and 6 give 24 + 3 + 6 = 33, so a price of 2 yields
                            // 66. The box shows 66.00, while Amount keeps the unrounded product.
                            BigDecimal totalQuantity = bigQuantity.multiply(midToSmallRate).add(smallQuantity).add(midQuantity.multiply(bigToMidRate));
                            BigDecimal amount = price.multiply(totalQuantity);
                            amountEdit.setText(formatAmount(amount.setScale(2, BigDecimal.ROUND_HALF_UP)));
                            rowData.setDecimal("Amount", amount);
                            setEditRowValue(rowData);
                            sendPtcpUpdate();
                        }
                    }

                }
            });
        }

        textView = (TextView)views.internalFindViewById(R.id.txtJE);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    if (rowData != null && amountEdit.hasFocus()) {
                        double big = bigQuantity.doubleValue();
                        double small = smallQuantity.doubleValue();
                        double mid = midQuantity.doubleValue();
                        // The same positive-quantity check comes before the division below; with
                        // no quantities the typed amount is ignored.
                        if (big + small + mid > 0.0D) {
                            BigDecimal amount = ValueHelper.parseEditScaled(amountEdit, 2, 4);
                            BigDecimal bigInSmall = bigQuantity.multiply(midToSmallRate);
                            BigDecimal midInSmall = midQuantity.multiply(bigToMidRate);
                            // Price is the amount divided by the total in base units, at 8 places.
                            // Example: 66 over 33 gives 2.00000000, and priceEdit then shows it
                            // through calcAmount with the current unit index and both rates.
                            price = amount.divide(bigInSmall.add(midInSmall).add(smallQuantity), 8, BigDecimal.ROUND_HALF_UP);
                            priceEdit.setText(calcAmount(price, selectedUnitIndex, midToSmallRate, bigToMidRate));
                            rowData.setDecimal("Amount", amount);
                            rowData.setDecimal("price", price);
                            // The changed row is passed to setEditRowValue and sendPtcpUpdate
                            // follows, the same order as in the price watcher.
                            setEditRowValue(rowData);
                            sendPtcpUpdate();
                        }
                    }

                }
            });
        }

        textView = (TextView)views.internalFindViewById(R.id.txtDDWSL);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    // All three quantity boxes share recalculate; the focus check keeps values set
                    // from code from calling it.
                    if (rowData != null && bigQuantityEdit.hasFocus()) {
                        recalculate();
                    }

                }
            });
        }

        textView = (TextView)views.internalFindViewById(R.id.txtFZDWSL);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    if (rowData != null && midQuantityEdit.hasFocus()) {
                        recalculate();
                    }

                }
            });
        }

        textView = (TextView)views.internalFindViewById(R.id.txtXDWSL);
        if (textView != null) {
            textView.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                    if (rowData != null && smallQuantityEdit.hasFocus()) {
                        recalculate();
                    }

                }
            });
        }

    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The layout must be inflated before notifyViewChanged so the lookups find their views;
        // super.onFinishInflate runs on every call.
        if (!this.inflated) {
            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_select_product_category_three_khpd, this);
            this.injector.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }
}
