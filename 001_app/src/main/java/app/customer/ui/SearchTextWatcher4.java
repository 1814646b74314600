/*
 * Delayed text listener for ProductSearchFragment. For non-empty text it resets the category and
 * product filters, searches products by the text and hides the empty view.
 */
package app.customer.ui;

import android.text.Editable;

import androidx.appcompat.widget.AppCompatEditText;

import com.ixrilor.android.control.EditTextDelayOnChanged;

import app.util2.GuidHelper;

public class SearchTextWatcher4 implements EditTextDelayOnChanged.OnTextChangedDelayListener {
    public final ProductSearchFragment owner;

    public SearchTextWatcher4(ProductSearchFragment productSearchActivity) {
        this.owner = productSearchActivity;
    }

    /**
     * 搜索框文本改变搜索产品
     */
    @Override
    public void onDelayedTextChanged(AppCompatEditText appCompatEditText, Editable editable) {
        // Nothing happens while the owner's scanButton is null.
        if (this.owner.scanButton == null) {
            return;
        }
        if (editable.toString().length() > 0) {
            ProductSearchFragment fragment = this.owner;
            String string = editable.toString();
            // Category 0 and the empty productId are set before searchProducts runs, so the search
            // sees the reset state.
            fragment.selectCategory(0);
            fragment.productId = GuidHelper.emptyGuid();
            fragment.searchProducts(string);
            this.owner.hideEmptyView();
        }
    }
}
