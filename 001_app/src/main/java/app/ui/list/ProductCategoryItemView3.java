/*
 * Order-entry product row with quantity, price, amount, produce date, remark and photo controls;
 * edits to the remark and quantity are written back to the bound row. After the first
 * onFinishInflate the notifier calls onViewChanged, which looks up the children and wires the
 * listeners. The date field opens a calendar dialog, the remark field opens an edit dialog, plus
 * and minus go to onButtonClick, and the photo opens an image fragment. row, inputPanel and
 * productId come from PromotionSaleRowView and are read when each event fires, not when it is
 * wired.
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
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.config.ProductInfo;
import app.customer.ui.ProductImageFragment2;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;


public final class ProductCategoryItemView3 extends PromotionSaleRowView implements HasViews, OnViewChangedListener {

    public boolean inflated = false;
    public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

    public ProductCategoryItemView3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The static current notifier is swapped to this view's binder only for the registration call and
        // then restored, so nested views built in between keep their own binder.
        OnViewChangedNotifier saveBinder = OnViewChangedNotifier.replaceNotifier(binder);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(saveBinder);
    }

    @Override
    public void onViewChanged(HasViews finder) {
        tvGroup = finder.internalFindViewById(R.id.tv_product_sale_count);
        txtRowNumber = finder.internalFindViewById(R.id.tvRowId);
        tvProductTitle = finder.internalFindViewById(R.id.tvProductName);
        tvStatus = finder.internalFindViewById(R.id.tvKC);
        btnMinus = finder.internalFindViewById(R.id.subtraction);
        etQuantity = finder.internalFindViewById(R.id.txtSL);
        btnPlus = finder.internalFindViewById(R.id.addition);
        tvLabel = finder.internalFindViewById(R.id.tvDW);
        etPrice = finder.internalFindViewById(R.id.txtDj);
        etAmount = finder.internalFindViewById(R.id.txtJE);
        ivPhoto = finder.internalFindViewById(R.id.iv_image);
        tvProduceDate = finder.internalFindViewById(R.id.tv_scrq);
        etExpiryDate = finder.internalFindViewById(R.id.et_scrq);
        etRemark = finder.internalFindViewById(R.id.tv_bz);
        tvSpecialTag = finder.internalFindViewById(R.id.tv_lsxs);
        // A tap opens a CalendarPickerDialog with dismissHandled set and a ProduceDateListener for
        // this row. The dialog is shown through inputPanel's support fragment manager, so
        // inputPanel must be set before the tap.
        if (etExpiryDate != null)
            etExpiryDate.setOnClickListener(view -> {
                DateShortcutDialog dialog = CalendarPickerDialog.newInstance();
                dialog.dismissHandled = true;
                dialog.dateListener = new ProduceDateListener(this);
                dialog.show(inputPanel.getSupportFragmentManager(), null);
            });
        if (etRemark != null) {
            // A tap opens an edit dialog for the remark. Touches go to handleClearTouch, and its
            // boolean result decides whether the touch is consumed.
            etRemark.setOnClickListener(view -> UiHelper.showEditDialog(etRemark, inputPanel));
            etRemark.setOnTouchListener((v, event) -> handleClearTouch((EditText) v, event));

        }
        // Plus and minus share one handler, onButtonClick, which receives the clicked view.
        if (btnPlus != null) btnPlus.setOnClickListener(this::onButtonClick);
        if (btnMinus != null) {
            btnMinus.setOnClickListener(this::onButtonClick);
            btnMinus.setOnClickListener(this::onButtonClick);
            btnMinus.setOnClickListener(this::onButtonClick);
        }
        if (ivPhoto != null) {
            // The image fragment is built for productId at tap time, so a recycled row opens the
            // product it is bound to now.
            ivPhoto.setOnClickListener(v -> {
                ProductImageFragment2 fragment2 = ProductImageFragment2.newInstance();
                fragment2.product = new ProductInfo(productId);
                inputPanel.showFragment(fragment2, false);
            });
        }
        // This looks up tv_bz again, which is the same view as etRemark, so the watcher fires on
        // every remark change, including text set from code.
        TextView remark = finder.internalFindViewById(R.id.tv_bz);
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
                    String marker = etRemark.getText().toString();
                    // With no bound row the change is ignored.
                    if (row == null) return;
                    // The row's bz value is overwritten, and putEditRowValues is told of that
                    // single column, only when the text differs from what the row holds. This
                    // keeps an unchanged value from being stored again.
                    if (!ValueHelper.fieldEquals(row.table, "bz", row, marker)) {
                        row.values[row.table.getFieldIndex("bz")] = marker;
                        putEditRowValues(row, new String[]{"bz"});
                    }
                }
            });
        }
        // txtSL is the same view as etQuantity.
        TextView quantity = finder.internalFindViewById(R.id.txtSL);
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
                        // Only changes made while the quantity field has focus are committed. Text
                        // set from code while another view has focus is not.
                        if (etQuantity.hasFocus()) {
                            commitQuantity();
                        }
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes the layout inflate and the listeners attach only once, so repeated calls
        // do not stack duplicate watchers.
        if (!inflated) {
            inflated = true;
            inflate(getContext(), R.layout.list_item_select_product_category_three_ptcx_add_order, this);
            binder.notifyViewChanged((HasViews) this);
        }
        super.onFinishInflate();
    }
}
