package app.ui.list;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

/**
 * Generated-style row view: the constructor registers this as the binder's view source, and
 * onFinishInflate inflates the layout once and then wires fields through a(a).
 */
public final class ProductCategoryItemView3 extends PromotionSaleRowView implements a, b {

    public boolean inflated = false;
    public final c_2 binder = new c_2();

    public ProductCategoryItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static c_2.b is swapped to this view's binder only for the registration call and
        // then restored, so nested views built in between keep their own binder.
        c_2 saveBinder = c_2.b;
        c_2.b = binder;
        c_2.a((b) this);
        c_2.b = saveBinder;
    }

    @Override
    public void a(a finder) {
        saleCountText = finder.b(R.id.tv_product_sale_count);
        rowIdText = finder.b(R.id.tvRowId);
        productNameText = finder.b(R.id.tvProductName);
        stockText = finder.b(R.id.tvKC);
        subtractButton = finder.b(R.id.subtraction);
        quantityEdit = finder.b(R.id.txtSL);
        addButton = finder.b(R.id.addition);
        unitText = finder.b(R.id.tvDW);
        priceEdit = finder.b(R.id.txtDj);
        amountEdit = finder.b(R.id.txtJE);
        productImage = finder.b(R.id.iv_image);
        productionDateLabel = finder.b(R.id.tv_scrq);
        productionDateEdit = finder.b(R.id.et_scrq);
        remarkEdit = finder.b(R.id.tv_bz);
        salesText = finder.b(R.id.tv_lsxs);
        // Every finder lookup can return null when the layout lacks that id, so each listener is
        // attached only after a null check.
        if (productionDateEdit != null)
            productionDateEdit.setOnClickListener(view -> {
                DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                dialog.dismissHandled = true;
                // The picked production date is delivered back to this row through
                // ProduceDateListener.
                dialog.dateListener = new ProduceDateListener(this);
                dialog.show(host.getDialogFragmentManager(), null);
            });
        if (remarkEdit != null) {
            remarkEdit.setOnClickListener(view -> UiHelper.showEditDialog(remarkEdit, host));
            remarkEdit.setOnTouchListener((v, event) -> handleClearTouch((EditText) v, event));

        }
        if (addButton != null) addButton.setOnClickListener(this::onButtonClick);
        if (subtractButton != null) {
            subtractButton.setOnClickListener(this::onButtonClick);
            subtractButton.setOnClickListener(this::onButtonClick);
            subtractButton.setOnClickListener(this::onButtonClick);
        }
        if (productImage != null) {
            productImage.setOnClickListener(v -> {
                ProductImageFragment2 fragment2 = ProductImageFragment2.newInstance();
                fragment2.productInfo = new ProductInfo(productId);
                host.showFragment(fragment2, false);
            });
        }
        // This looks up the same id as remarkEdit, and the watcher reads remarkEdit, so both refer
        // to the one remark field.
        TextView remark = finder.b(R.id.tv_bz);
        if (remark != null) {
            remark.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    String marker = remarkEdit.getText().toString();
                    // Text can change before a row is bound, and such edits are ignored.
                    if (row == null) return;
                    // The row is written and edit values are pushed only when the text differs
                    // from the stored "bz" value, so rebinding the same text causes no extra edit.
                    if (!ValueHelper.fieldEquals(row.table, "bz", row, marker)) {
                        row.values[row.table.columnIndex("bz")] = marker;
                        putEditRowValues(row, new String[]{"bz"});
                    }
                }
            });
        }
        TextView quantity = finder.b(R.id.txtSL);
        if (quantity != null) {
            quantity.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (row != null) {
                        // Only typing while the quantity field has focus commits; text set
                        // programmatically during binding, without focus, does not trigger
                        // commitQuantity.
                        if (quantityEdit.hasFocus()) {
                            commitQuantity();
                        }
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The inflated flag makes a second onFinishInflate call skip inflating the layout again
        // and rebinding.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_ptcx_add_order, this);
            binder.a((a) this);
        }
        super.onFinishInflate();
    }
}
