/*
 * Row editor for one sale line that inflates list_item_preview_edit_clxyfhcp into itself and wires
 * its controls to handlers inherited from SaleRowEditor3. The constructor registers the view with
 * its own OnViewChangedNotifier, and onFinishInflate inflates the layout once and notifies it.
 * onViewChanged then assigns the labels, images, split button and three quantity rows (big, mid
 * and small units, each with minus button, edit text, plus button and unit label), and attaches
 * click and text listeners. These fields and listeners exist only after that first
 * onFinishInflate.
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


public final class ProductEditItemView
        extends SaleRowEditor3
        implements HasViews, OnViewChangedListener {
    /**
     * Set on the first onFinishInflate, so a repeated call neither inflates the layout again nor
     * attaches a second set of listeners.
     */
    public boolean inflated = false;
    /**
     * Holds the registration made in the constructor. notifyViewChanged on it is what runs
     * onViewChanged.
     */
    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();

    public ProductEditItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        OnViewChangedNotifier tmpInjector = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(tmpInjector);
    }

    /**
     * Called from notifyViewChanged after the layout is inflated. source is this view, so every
     * lookup searches this row's own children.
     */
    @Override
    public void onViewChanged(HasViews source) {
        rowNumberView = (TextView) source.internalFindViewById(R.id.tvRowId);
        productLabel = (TextView) source.internalFindViewById(R.id.tvProductName);
        saleTypeLabel = (TextView) source.internalFindViewById(R.id.comType);
        messageLabel = (TextView) source.internalFindViewById(R.id.tvKC);
        unitConvertLayout = (LinearLayout) source.internalFindViewById(R.id.llDDW);
        bigMinusButton = (Button) source.internalFindViewById(R.id.subtraction1);
        bigEdit = (EditText) source.internalFindViewById(R.id.txtDDWSL);
        bigPlusButton = (Button) source.internalFindViewById(R.id.addition1);
        bigUnitLabel = (TextView) source.internalFindViewById(R.id.tvDDW);
        midLayout = (LinearLayout) source.internalFindViewById(R.id.llFZDW);
        midMinusButton = (Button) source.internalFindViewById(R.id.subtraction2);
        midEdit = (EditText) source.internalFindViewById(R.id.txtFZDWSL);
        midPlusButton = (Button) source.internalFindViewById(R.id.addition2);
        midUnitLabel = (TextView) source.internalFindViewById(R.id.tvFZDW);
        smallLayout = (LinearLayout) source.internalFindViewById(R.id.llXDW);
        smallMinusButton = (Button) source.internalFindViewById(R.id.subtraction3);
        smallEdit = (EditText) source.internalFindViewById(R.id.txtXDWSL);
        smallPlusButton = (Button) source.internalFindViewById(R.id.addition3);
        smallUnitLabel = (TextView) source.internalFindViewById(R.id.tvXDW);
        detailImage = (ImageView) source.internalFindViewById(R.id.iv_image);
        errorLabel = (TextView) source.internalFindViewById(R.id.txtdjErr);
        // The view with id chk_selected must be a Button, since it is cast and stored as
        // splitButton.
        splitButton = (Button) source.internalFindViewById(R.id.chk_selected);
        remainingLabel = (TextView) source.internalFindViewById(R.id.tv_xysl);
        warningImage = (ImageView) source.internalFindViewById(R.id.iv_pzt_flag);

        // Each listener is attached only when its view was found, so a layout without one of these
        // ids simply lacks that action instead of failing.
        if (saleTypeLabel != null) {
            saleTypeLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.showSaleTypePicker();
                }
            });
        }

        // All six plus and minus buttons share onQuantityClick. The clicked view is its only
        // argument, and so the only thing that tells it which unit and direction was pressed.
        if (bigPlusButton != null) {
            bigPlusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        if (midPlusButton != null) {
            midPlusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        if (smallPlusButton != null) {
            smallPlusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        if (bigMinusButton != null) {
            bigMinusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        if (midMinusButton != null) {
            midMinusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        if (smallMinusButton != null) {
            smallMinusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.onQuantityClick(view);
                }
            });
        }

        // Tapping detailImage calls showEditDialog.
        if (detailImage != null) {
            detailImage.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.showEditDialog();
                }
            });
        }

        // A tap forwards rowIndex to the item delete adapter's onSwiped, acting like a swipe of
        // this row. It does so only while an adapter is set and enabled is true; otherwise the tap
        // does nothing.
        if (splitButton != null) {
            splitButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView item = ProductEditItemView.this;
                    if (item.getItemDeleteAdapter() != null && item.enabled) {
                        item.getItemDeleteAdapter().onSwiped(item.rowIndex);
                    }
                }
            });
        }

        // The three edits are looked up again as TextView under the same ids as bigEdit, midEdit
        // and smallEdit. afterTextChanged fires on every change, including any setText call on
        // these fields. So the FocusLost handlers run per keystroke, not only when focus leaves.
        TextView bigEditText = (TextView) source.internalFindViewById(R.id.txtDDWSL);
        if (bigEditText != null) {
            bigEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    ProductEditItemView.this.onBigFocusLost();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        TextView midEditText = (TextView) source.internalFindViewById(R.id.txtFZDWSL);
        if (midEditText != null) {
            midEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    ProductEditItemView.this.onMidFocusLost();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }

        TextView smallEditText = (TextView) source.internalFindViewById(R.id.txtXDWSL);
        if (smallEditText != null) {
            smallEditText.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {
                    ProductEditItemView.this.onSmallFocusLost();
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_clxyfhcp, this);
            injector.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
