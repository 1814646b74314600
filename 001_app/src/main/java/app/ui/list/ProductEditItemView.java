package app.ui.list;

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

import k.a.a.e.c_2;

/**
 * Editing row for a sale line with big, mid and small unit quantity editors, each with plus and
 * minus buttons.
 */
public final class ProductEditItemView
        extends SaleRowEditor3
        implements k.a.a.e.a, k.a.a.e.b {
    public boolean inflated = false;
    public final c_2 injector = new c_2();

    public ProductEditItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The shared static injector slot is swapped only around registration and restored
        // afterwards, so it must stay in this order.
        c_2 tmpInjector = c_2.b;
        c_2.b = injector;
        c_2.a((k.a.a.e.b) this);
        c_2.b = tmpInjector;
    }

    @Override
    public void a(k.a.a.e.a source) {
        rowNumberView = (TextView) source.b(R.id.tvRowId);
        productLabel = (TextView) source.b(R.id.tvProductName);
        saleTypeLabel = (TextView) source.b(R.id.comType);
        messageLabel = (TextView) source.b(R.id.tvKC);
        unitConvertLayout = (LinearLayout) source.b(R.id.llDDW);
        bigMinusButton = (Button) source.b(R.id.subtraction1);
        bigEdit = (EditText) source.b(R.id.txtDDWSL);
        bigPlusButton = (Button) source.b(R.id.addition1);
        bigUnitLabel = (TextView) source.b(R.id.tvDDW);
        midLayout = (LinearLayout) source.b(R.id.llFZDW);
        midMinusButton = (Button) source.b(R.id.subtraction2);
        midEdit = (EditText) source.b(R.id.txtFZDWSL);
        midPlusButton = (Button) source.b(R.id.addition2);
        midUnitLabel = (TextView) source.b(R.id.tvFZDW);
        smallLayout = (LinearLayout) source.b(R.id.llXDW);
        smallMinusButton = (Button) source.b(R.id.subtraction3);
        smallEdit = (EditText) source.b(R.id.txtXDWSL);
        smallPlusButton = (Button) source.b(R.id.addition3);
        smallUnitLabel = (TextView) source.b(R.id.tvXDW);
        detailImage = (ImageView) source.b(R.id.iv_image);
        errorLabel = (TextView) source.b(R.id.txtdjErr);
        splitButton = (Button) source.b(R.id.chk_selected);
        remainingLabel = (TextView) source.b(R.id.tv_xysl);
        warningImage = (ImageView) source.b(R.id.iv_pzt_flag);

        // Every listener is attached only when its view exists, so layouts lacking a control do
        // not throw.
        if (saleTypeLabel != null) {
            saleTypeLabel.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.showSaleTypePicker();
                }
            });
        }

        if (bigPlusButton != null) {
            bigPlusButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    // All six plus and minus buttons share onQuantityClick, which tells them apart
                    // by the clicked view.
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

        if (detailImage != null) {
            detailImage.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView.this.showEditDialog();
                }
            });
        }

        if (splitButton != null) {
            splitButton.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    ProductEditItemView item = ProductEditItemView.this;
                    // Deletion needs both an adapter and deleteEnabled; otherwise the click does
                    // nothing.
                    if (item.getItemDeleteAdapter() != null && item.deleteEnabled) {
                        item.getItemDeleteAdapter().deleteItem(item.rowItem);
                    }
                }
            });
        }

        // The edit fields are looked up again as TextView to attach watchers; each change in text
        // runs the matching FocusLost handler after every edit, not only on leaving focus.
        TextView bigEditText = (TextView) source.b(R.id.txtDDWSL);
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

        TextView midEditText = (TextView) source.b(R.id.txtFZDWSL);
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

        TextView smallEditText = (TextView) source.b(R.id.txtXDWSL);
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
    public <T extends View> T b(int viewId) {
        return (T) findViewById(viewId);
    }

    @Override
    public void onFinishInflate() {
        // Guarded so the layout is inflated and injected only once per instance.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_preview_edit_clxyfhcp, this);
            injector.a((k.a.a.e.a) this);
        }
        super.onFinishInflate();
    }
}
