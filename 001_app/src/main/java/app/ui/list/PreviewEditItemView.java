package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import k.a.a.e.c_2;

/**
 * Inflated item view whose child views and listeners are bound through the c_2 binder.
 */
public final class PreviewEditItemView extends SaleItemView6 implements k.a.a.e.a, k.a.a.e.b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public PreviewEditItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static c_2.b is swapped in only while binding this instance and restored afterwards,
        // so other views keep their binder.
        c_2 oldBinder = c_2.b;
        c_2.b = binder;
        c_2.a((k.a.a.e.b) this);
        c_2.b = oldBinder;
    }

    /**
     * Find the view by the specified id.
     *
     * @param id the view's id
     * @return the view found
     */
    @Override @SuppressWarnings("unchecked")
    public <T extends View> T b(int id) {
        return (T) this.findViewById(id);
    }

    /**
     * Looks up every child view by id. Any of them can be null when absent from the layout, which
     * is why each listener is guarded.
     */
    @Override public void a(k.a.a.e.a finder) {
        this.rowIdView = finder.b(R.id.tvRowId);
        this.productNameView = finder.b(R.id.tvProductName);
        this.typeView = finder.b(R.id.comType);
        this.convertLabel = finder.b(R.id.labZHCJJ);
        this.suggestionView = finder.b(R.id.textView_suggestionPrice);
        this.stockView = finder.b(R.id.tvKC);
        this.primaryUnitRow = finder.b(R.id.llDDW);
        this.primaryMinus = finder.b(R.id.subtraction1);
        this.primaryQty = finder.b(R.id.txtDDWSL);
        this.primaryPlus = finder.b(R.id.addition1);
        this.primaryUnitView = finder.b(R.id.tvDDW);
        this.secondaryUnitRow = finder.b(R.id.llFZDW);
        this.secondaryMinus = finder.b(R.id.subtraction2);
        this.secondaryQty = finder.b(R.id.txtFZDWSL);
        this.secondaryPlus = finder.b(R.id.addition2);
        this.secondaryUnitView = finder.b(R.id.tvFZDW);
        this.tertiaryUnitRow = finder.b(R.id.llXDW);
        this.tertiaryMinus = finder.b(R.id.subtraction3);
        this.tertiaryQty = finder.b(R.id.txtXDWSL);
        this.tertiaryPlus = finder.b(R.id.addition3);
        this.tertiaryUnitView = finder.b(R.id.tvXDW);
        this.priceInput = finder.b(R.id.txtDj);
        this.priceView = finder.b(R.id.tv_price);
        this.amountInput = finder.b(R.id.txtJE);
        this.imageView = finder.b(R.id.iv_image);
        this.productionDateView = finder.b(R.id.tv_scrq);
        this.remarkView = finder.b(R.id.tv_bz);
        this.retailPriceView = finder.b(R.id.tv_lsxs);
        this.flagImageView = finder.b(R.id.iv_pzt_flag);
        this.priceErrorView = finder.b(R.id.txtdjErr);
        View unitType = finder.b(R.id.iv_dwType);

        // region click listener
        if (priceView != null) {
            priceView.setOnClickListener(new View.OnClickListener() {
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
        if (primaryPlus != null) {
            primaryPlus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (secondaryPlus != null) {
            secondaryPlus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (tertiaryPlus != null) {
            tertiaryPlus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (primaryMinus != null) {
            primaryMinus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (secondaryMinus != null) {
            secondaryMinus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (tertiaryMinus != null) {
            tertiaryMinus.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    PreviewEditItemView.this.onClick7(view);
                }
            });
        }
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    openDetailDialog();
                }
            });
        }
        // Every text change re-runs the matching quantity handler, not only a loss of focus.
        final TextView primaryQty = (TextView) finder.b(R.id.txtDDWSL);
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
        final TextView secondaryQty = (TextView) finder.b(R.id.txtFZDWSL);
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
        final TextView tertiaryQty = (TextView) finder.b(R.id.txtXDWSL);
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
     * The inflated flag stops a second inflation when create() or bindProduct() call this directly
     * and the framework calls it again.
     */
    @Override public void onFinishInflate() {
        if (!this.inflated) {
            this.inflated = true;
            View.inflate(getContext(), R.layout.list_item_preview_edit_xshh, this);
            binder.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }
}
