/*
 * Builds the editable sale line over SaleRowView, with quantity entry in a big, a middle and a
 * small unit. The first onFinishInflate inflates the layout once and fires the row's notifier.
 * onViewChanged then fills the inherited views by id and wires their events to inherited methods:
 * the sales type text opens a sale type dialog, all six plus and minus buttons go to one quantity
 * handler, the image opens a product dialog, and each quantity field reports every text change.
 * Views absent from the layout stay null and get no listener.
 */
package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ProductQuantityEditItem extends SaleRowView
        implements HasViews, OnViewChangedListener {

    /**
     * Set true on the first onFinishInflate; later calls skip both inflation and binding.
     */
    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public ProductQuantityEditItem(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        // Registers this row with binder; the previous static notifier is put back so views built
        // around this one keep their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.binder);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // These lookups work only after the layout is inflated into this row, which is why binding
        // waits for notifyViewChanged in onFinishInflate.
        this.rowNumberView = (TextView)hasViews.internalFindViewById(R.id.tvRowId);
        this.productNameView = (TextView)hasViews.internalFindViewById(R.id.tvProductName);
        this.saleTypeView = (TextView)hasViews.internalFindViewById(R.id.comType);
        this.messageView = (TextView)hasViews.internalFindViewById(R.id.tvKC);
        // Each unit has its own group of views: a layout, a minus button, a quantity field, a plus
        // button and a unit label.
        this.bigUnitLayout = (LinearLayout)hasViews.internalFindViewById(R.id.llDDW);
        this.primaryMinusButton = (Button)hasViews.internalFindViewById(R.id.subtraction1);
        this.primaryQuantityEdit = (EditText)hasViews.internalFindViewById(R.id.txtDDWSL);
        this.primaryPlusButton = (Button)hasViews.internalFindViewById(R.id.addition1);
        this.bigUnitView = (TextView)hasViews.internalFindViewById(R.id.tvDDW);
        this.middleUnitLayout = (LinearLayout)hasViews.internalFindViewById(R.id.llFZDW);
        this.secondaryMinusButton = (Button)hasViews.internalFindViewById(R.id.subtraction2);
        this.secondaryQuantityEdit = (EditText)hasViews.internalFindViewById(R.id.txtFZDWSL);
        this.secondaryPlusButton = (Button)hasViews.internalFindViewById(R.id.addition2);
        this.middleUnitView = (TextView)hasViews.internalFindViewById(R.id.tvFZDW);
        this.smallUnitLayout = (LinearLayout)hasViews.internalFindViewById(R.id.llXDW);
        this.thirdMinusButton = (Button)hasViews.internalFindViewById(R.id.subtraction3);
        this.thirdQuantityEdit = (EditText)hasViews.internalFindViewById(R.id.txtXDWSL);
        this.thirdPlusButton = (Button)hasViews.internalFindViewById(R.id.addition3);
        this.smallUnitView = (TextView)hasViews.internalFindViewById(R.id.tvXDW);
        this.clearImage = (ImageView)hasViews.internalFindViewById(R.id.iv_image);
        this.errorView = (TextView)hasViews.internalFindViewById(R.id.txtdjErr);
        this.agreementView = (TextView)hasViews.internalFindViewById(R.id.tv_xysl);

        // Tapping the sales type text opens the inherited sale type dialog.
        if (this.saleTypeView != null) {
            this.saleTypeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.showSaleTypeDialog();
                }
            });
        }

        // All six plus and minus buttons share one handler and pass the tapped view, so that
        // handler must tell them apart from v itself.
        if (this.primaryPlusButton != null) {
            this.primaryPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        if (this.secondaryPlusButton != null) {
            this.secondaryPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        if (this.thirdPlusButton != null) {
            this.thirdPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        // Minus buttons go to the same handler as the plus buttons; only the view passed in
        // differs.
        if (this.primaryMinusButton != null) {
            this.primaryMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        if (this.secondaryMinusButton != null) {
            this.secondaryMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        if (this.thirdMinusButton != null) {
            this.thirdMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.onQuantityButtonClick(v);
                }
            });
        }

        // Despite the field's name, tapping this image opens the product dialog.
        if (this.clearImage != null) {
            this.clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ProductQuantityEditItem.this.showProductDialog();
                }
            });
        }

        // This looks up the same id as primaryQuantityEdit again, so the watcher lands on that
        // field.
        TextView bigQtyText = (TextView) hasViews.internalFindViewById(R.id.txtDDWSL);
        if (bigQtyText != null) {
            bigQtyText.addTextChangedListener(new TextWatcher() {
                // Only afterTextChanged acts; the other two callbacks are required by TextWatcher
                // and do nothing.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every change to the text, typed or set in code, not only when
                    // focus leaves the field.
                    ProductQuantityEditItem.this.onPrimaryFocusLost();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }

        // The middle-unit field is watched the same way; each change calls onSecondaryFocusLost.
        TextView midQtyText = (TextView) hasViews.internalFindViewById(R.id.txtFZDWSL);
        if (midQtyText != null) {
            midQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ProductQuantityEditItem.this.onSecondaryFocusLost();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }

        // The small-unit field is watched the same way; each change calls onThirdFocusLost.
        TextView smallQtyText = (TextView) hasViews.internalFindViewById(R.id.txtXDWSL);
        if (smallQtyText != null) {
            smallQtyText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ProductQuantityEditItem.this.onThirdFocusLost();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int resId) {
        // Looks up ids inside this row's own tree; the notifier's hasViews lookups resolve to this
        // method.
        return this.findViewById(resId);
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second call from inflating the layout again and attaching every
        // listener and watcher a second time.
        if (!inflated) {
            inflated = true;
            // ViewGroup.inflate is the static View.inflate, which attaches the layout's views as
            // children of this row.
            ViewGroup.inflate(this.getContext(), R.layout.list_item_preview_edit_bd_clxyfhcp, this);
            this.binder.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }
}
