/*
 * Quantity row for one product. It inflates its layout into itself once, binds twenty-one views to
 * fields of SaleItemEditRow and wires three unit lines (big, mid, small), each with a minus
 * button, a quantity edit and a plus button. All six buttons call onQuantityClick with the clicked
 * view. Each edit's watcher acts only while a row is set and that edit has focus. Input that fails
 * validateInput is replaced by the stored quantity; valid input saves the row. The constructor's
 * notifier swap and the one-time inflate work as in the other views of this package.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;


public final class SelectAgreementProductView extends SaleItemEditRow
        implements HasViews, OnViewChangedListener {

    public final OnViewChangedNotifier injector = new OnViewChangedNotifier();
    /**
     * Set on the first onFinishInflate so later calls neither add the layout again nor bind the
     * views and listeners a second time.
     */
    public boolean inflated = false;

    public SelectAgreementProductView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        // register this view with its own notifier, then restore the previous one
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(injector);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    /**
     * Reached through injector.notifyViewChanged from onFinishInflate with this view as finder. An
     * id absent from the layout leaves its field null, which is why each listener below is
     * attached only after a null check.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        productImage = finder.internalFindViewById(R.id.iv_image);
        productNameText = finder.internalFindViewById(R.id.tvProductName);
        modelText = finder.internalFindViewById(R.id.tvProductModel);
        priceUnitText = finder.internalFindViewById(R.id.tv_price);
        priceText = finder.internalFindViewById(R.id.txtDj);
        rowNumberText = finder.internalFindViewById(R.id.tvRowId);
        bigUnitRow = finder.internalFindViewById(R.id.llDDW);
        bigMinusButton = finder.internalFindViewById(R.id.subtraction1);
        bigQuantityEdit = finder.internalFindViewById(R.id.txtDDWSL);
        bigPlusButton = finder.internalFindViewById(R.id.addition1);
        bigUnitText = finder.internalFindViewById(R.id.tvDDW);
        midUnitRow = finder.internalFindViewById(R.id.llFZDW);
        midMinusButton = finder.internalFindViewById(R.id.subtraction2);
        midQuantityEdit = finder.internalFindViewById(R.id.txtFZDWSL);
        midPlusButton = finder.internalFindViewById(R.id.addition2);
        midUnitText = finder.internalFindViewById(R.id.tvFZDW);
        smallUnitRow = finder.internalFindViewById(R.id.llXDW);
        smallMinusButton = finder.internalFindViewById(R.id.subtraction3);
        smallQuantityEdit = finder.internalFindViewById(R.id.txtXDWSL);
        smallPlusButton = finder.internalFindViewById(R.id.addition3);
        smallUnitText = finder.internalFindViewById(R.id.tvXDW);

        // The six button listeners are alike and all call onQuantityClick. The clicked view is
        // passed along, so the handler can tell the buttons apart by view.
        if (bigPlusButton != null) {
            bigPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }
        if (midPlusButton != null) {
            midPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }
        if (smallPlusButton != null) {
            smallPlusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }
        if (bigMinusButton != null) {
            bigMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }
        if (midMinusButton != null) {
            midMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }
        if (smallMinusButton != null) {
            smallMinusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SelectAgreementProductView.this.onQuantityClick(view);
                }
            });
        }

        // Looked up again by id; this is the same view as bigQuantityEdit, so the watcher's focus
        // test applies to the field it watches.
        TextView big = (TextView) finder.internalFindViewById(R.id.txtDDWSL);
        if (big != null) {
            big.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // With no row bound, text changes in this field are ignored.
                    if (SelectAgreementProductView.this.row != null) {
                        // Because of &&, validateInput runs only for a focused edit. Text set from
                        // code on an unfocused edit skips both branches.
                        if ((SelectAgreementProductView.this.bigQuantityEdit.hasFocus()) && (
                                !SelectAgreementProductView.this.validateInput())) {
                            // Focus is cleared before setText. setText fires this watcher again,
                            // and without focus neither branch runs, so the restore neither
                            // re-validates nor saves. Example: with bigQuantity at 2, typing an
                            // invalid value puts back formatAmount(2).
                            SelectAgreementProductView.this.bigQuantityEdit.clearFocus();
                            SelectAgreementProductView.this.bigQuantityEdit.setText(
                                    SelectAgreementProductView.this.formatAmount(
                                            SelectAgreementProductView.this.bigQuantity));
                        } else if (SelectAgreementProductView.this.bigQuantityEdit.hasFocus()) {
                            // A valid, focused edit saves the row on every text change, so each
                            // keystroke that passes validation is written.
                            SelectAgreementProductView.this.saveRow();
                        }
                    }
                }
            });
        }

        // Same lookup as for the big unit; this is midQuantityEdit.
        TextView mid = (TextView) finder.internalFindViewById(R.id.txtFZDWSL);
        if (mid != null) {
            mid.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (SelectAgreementProductView.this.row != null) {
                        // Same rules as the big-unit watcher: validation only while focused.
                        if ((SelectAgreementProductView.this.midQuantityEdit.hasFocus()) && (
                                !SelectAgreementProductView.this.validateInput())) {
                            // Clearing focus first keeps the following setText from re-entering
                            // either branch; midQuantity is the value restored.
                            SelectAgreementProductView.this.midQuantityEdit.clearFocus();
                            SelectAgreementProductView.this.midQuantityEdit.setText(
                                    SelectAgreementProductView.this.formatAmount(
                                            SelectAgreementProductView.this.midQuantity));
                        } else if (SelectAgreementProductView.this.midQuantityEdit.hasFocus()) {
                            // Valid, focused input saves the row on each change.
                            SelectAgreementProductView.this.saveRow();
                        }
                    }
                }
            });
        }

        // Same lookup as above; this is smallQuantityEdit.
        TextView small = (TextView) finder.internalFindViewById(R.id.txtXDWSL);
        if (small != null) {
            small.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                        int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (SelectAgreementProductView.this.row != null) {
                        // Same rules again, for the small unit.
                        if ((SelectAgreementProductView.this.smallQuantityEdit.hasFocus()) && (
                                !SelectAgreementProductView.this.validateInput())) {
                            // Focus is cleared before the restore so the re-fired watcher does
                            // nothing; smallQuantity supplies the text.
                            SelectAgreementProductView.this.smallQuantityEdit.clearFocus();
                            SelectAgreementProductView.this.smallQuantityEdit.setText(
                                    SelectAgreementProductView.this.formatAmount(
                                            SelectAgreementProductView.this.smallQuantity));
                        } else if (SelectAgreementProductView.this.smallQuantityEdit.hasFocus()) {
                            // Valid, focused input saves the row on each change.
                            SelectAgreementProductView.this.saveRow();
                        }
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: the caller's target type must match the view with that id.
        return (T) this.findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        if (!inflated) {
            inflated = true;
            // ViewGroup.inflate is the static View.inflate; it attaches
            // list_item_select_agreement_product under this view as root.
            ViewGroup.inflate(this.getContext(), R.layout.list_item_select_agreement_product, this);
            injector.notifyViewChanged((HasViews) this);
        }
        // Runs on every call, after the fields and listeners are bound.
        super.onFinishInflate();
    }
}
