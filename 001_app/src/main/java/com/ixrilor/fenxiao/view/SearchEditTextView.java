/*
 * Search box that inflates its own layout holding an edit field and a clear icon, and acts as the
 * listener for both. After each text change the icon is shown only while the field is not empty, a
 * click on the icon empties the field, and setText and getText pass straight through to the edit
 * field. The hint comes from attribute 0 of Styleable.SearchEditTextView.
 */
package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.fenxiao.R;

import app.shared.core.Styleable;

public class SearchEditTextView extends ConstraintLayout implements TextWatcher, View.OnClickListener {

    public ImageView clearView;
    public EditText editText;

    public SearchEditTextView(Context context) {
        this(context, null);
    }

    public SearchEditTextView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchEditTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating into this view must come first, because the findViewById calls below look up
        // views from that layout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_customer_search_box_layout, this);

        editText = findViewById(R.id.txt_dd);
        editText.addTextChangedListener(this);

        clearView = findViewById(R.id.iv_clear);
        clearView.setOnClickListener(this);

        editText.getText();

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, Styleable.SearchEditTextView);
        if (typedArray != null) {
            String hint = typedArray.getString(0);
            editText.setHint(hint);
        }
    }

    @Override
    public void onClick(View view) {
        // Clearing the field triggers afterTextChanged, which then hides the clear icon.
        editText.setText("");
    }

    @Override
    public void beforeTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

    }

    @Override
    public void onTextChanged(final CharSequence charSequence, final int i, final int i1, final int i2) {

    }

    @Override
    public void afterTextChanged(final Editable editable) {
        // Runs after every edit, including programmatic ones through setText.
        clearView.setVisibility(editable.length() > 0 ? VISIBLE : GONE);
    }

    public void setText(CharSequence text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }
}
