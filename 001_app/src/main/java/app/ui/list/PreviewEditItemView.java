/*
 * Builds this list row's content in code and binds its children through AndroidAnnotations'
 * OnViewChangedNotifier. The constructor registers the instance on its own binder, and on the
 * first onFinishInflate the layout is inflated into the view and the binder calls back
 * onViewChanged with this view as the finder. onViewChanged fills the inherited view fields by id
 * and attaches click listeners and text watchers that forward to inherited handlers. Registration
 * must happen before onFinishInflate, or the notification reaches no listener and every field
 * stays unset.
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
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


/**
 * Inflated item view whose child views and listeners are bound through the OnViewChangedNotifier binder.
 */
public final class PreviewEditItemView extends SaleItemView6 implements HasViews, OnViewChangedListener {

    /**
     * Guards inflation and binding so they happen at most once per instance, even if
     * onFinishInflate is called again.
     */
    public boolean inflated = false;
    /**
     * Per-instance notifier whose only listener is this view; notifyViewChanged in onFinishInflate
     * is what triggers onViewChanged.
     */
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public PreviewEditItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static current notifier is swapped in only while binding this instance and restored afterwards,
        // so other views keep their binder.
        OnViewChangedNotifier oldBinder = OnViewChangedNotifier.replaceNotifier(binder);
        // Registration lands on whichever notifier is current, so it must sit between the two
        // replaceNotifier calls to reach this instance's binder.
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(oldBinder);
    }

    /**
     * Find the view by the specified id.
     *
     * @param id the view's id
     * @return the view found
     */
    @Override @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own hierarchy and returns null when the id is absent; the unchecked
        // cast means a wrong target type fails with ClassCastException at the caller's assignment,
        // not here.
        return (T) this.findViewById(id);
    }

    /**
     * The finder is this view, passed from onFinishInflate after inflation. A lookup whose id is
     * missing leaves its field null, which is why each listener below is attached only after a
     * null check.
     */
    @Override public void onViewChanged(HasViews finder) {
        this.rowNumberView = finder.internalFindViewById(R.id.tvRowId);
        this.productNameView = finder.internalFindViewById(R.id.tvProductName);
        this.comTypeNameView = finder.internalFindViewById(R.id.comType);
        this.lastPriceView = finder.internalFindViewById(R.id.labZHCJJ);
        this.stockLabelView = finder.internalFindViewById(R.id.textView_suggestionPrice);
        this.messageView = finder.internalFindViewById(R.id.tvKC);
        this.bigUnitLayout = finder.internalFindViewById(R.id.llDDW);
        this.decreaseBigButton = finder.internalFindViewById(R.id.subtraction1);
        this.bigQuantityInput = finder.internalFindViewById(R.id.txtDDWSL);
        this.increaseBigButton = finder.internalFindViewById(R.id.addition1);
        this.bigUnitNameView = finder.internalFindViewById(R.id.tvDDW);
        this.conversionLayout = finder.internalFindViewById(R.id.llFZDW);
        this.decreaseMidButton = finder.internalFindViewById(R.id.subtraction2);
        this.midQuantityInput = finder.internalFindViewById(R.id.txtFZDWSL);
        this.increaseMidButton = finder.internalFindViewById(R.id.addition2);
        this.midUnitNameView = finder.internalFindViewById(R.id.tvFZDW);
        this.smallUnitLayout = finder.internalFindViewById(R.id.llXDW);
        this.decreaseSmallButton = finder.internalFindViewById(R.id.subtraction3);
        this.smallQuantityInput = finder.internalFindViewById(R.id.txtXDWSL);
        this.increaseSmallButton = finder.internalFindViewById(R.id.addition3);
        this.smallUnitNameView = finder.internalFindViewById(R.id.tvXDW);
        this.convertedQuantityInput = finder.internalFindViewById(R.id.txtDj);
        this.unitSelectView = finder.internalFindViewById(R.id.tv_price);
        this.amountInput = finder.internalFindViewById(R.id.txtJE);
        this.productImageView = finder.internalFindViewById(R.id.iv_image);
        this.produceDateView = finder.internalFindViewById(R.id.tv_scrq);
        this.remarkView = finder.internalFindViewById(R.id.tv_bz);
        this.salesHintView = finder.internalFindViewById(R.id.tv_lsxs);
        this.promotionImageView = finder.internalFindViewById(R.id.iv_pzt_flag);
        this.errorView = finder.internalFindViewById(R.id.txtdjErr);
        // Kept local because it is only needed to give the unit picker a second tap target.
        View unitType = finder.internalFindViewById(R.id.iv_dwType);

        // region click listener
        if (unitSelectView != null) {
            unitSelectView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    showUnitPicker();
                }
            });
        }
        if (unitType != null) {
            unitType.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    showUnitPicker();
                }
            });
        }
        // The six plus and minus buttons all share onClick7; the clicked view passed in is the
        // only thing that tells them apart at this call.
        if (increaseBigButton != null) {
            increaseBigButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (increaseMidButton != null) {
            increaseMidButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (increaseSmallButton != null) {
            increaseSmallButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (decreaseBigButton != null) {
            decreaseBigButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (decreaseMidButton != null) {
            decreaseMidButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (decreaseSmallButton != null) {
            decreaseSmallButton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        // Tapping the product image opens the detail dialog.
        if (productImageView != null) {
            productImageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openDetailDialog();
                }
            });
        }
        // Looks the same id up again as a TextView instead of reusing bigQuantityInput.
        // afterTextChanged fires on every edit, including programmatic setText, so onBigFocusLost
        // runs on each text change, not only when focus leaves.
        final TextView primaryQty = (TextView) finder.internalFindViewById(R.id.txtDDWSL);
        if (primaryQty != null) {
            primaryQty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override public void afterTextChanged(Editable s) {
                    PreviewEditItemView.this.onBigFocusLost();
                }
            });
        }
        // Same wiring for the second quantity field: every text change calls onMidFocusLost.
        final TextView secondaryQty = (TextView) finder.internalFindViewById(R.id.txtFZDWSL);
        if (secondaryQty != null) {
            secondaryQty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override public void afterTextChanged(Editable s) {
                    PreviewEditItemView.this.onMidFocusLost();
                }
            });
        }
        // Same wiring for the third quantity field: every text change calls onSmallFocusLost.
        final TextView tertiaryQty = (TextView) finder.internalFindViewById(R.id.txtXDWSL);
        if (tertiaryQty != null) {
            tertiaryQty.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override public void afterTextChanged(Editable s) {
                    PreviewEditItemView.this.onSmallFocusLost();
                }
            });
        }
        // endregion
    }

    /**
     * Inflation must precede notifyViewChanged so the id lookups find the children. Notification
     * precedes super.onFinishInflate, so the fields are already filled when the superclass method
     * runs.
     */
    @Override public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            // Passing this as the root attaches the inflated children directly under this view.
            View.inflate(getContext(), R.layout.list_item_preview_edit_xshh, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
