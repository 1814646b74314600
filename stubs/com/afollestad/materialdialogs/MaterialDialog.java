// Stand-in for Material Dialogs 0.9's com.afollestad.materialdialogs.MaterialDialog (served only with
// pre-AndroidX dependencies): the builder makes a plain AlertDialog; an input dialog holds an
// EditText and hands its text to the InputCallback when the positive button is pressed.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

public class MaterialDialog extends AlertDialog {
    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private EditText inputEditText;

    protected MaterialDialog(Context context) {
        super(context);
    }

    public EditText getInputEditText() {
        return inputEditText;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence content;
        private CharSequence positiveText = "确定";
        private CharSequence negativeText;
        private CharSequence inputHint;
        private CharSequence inputPrefill;
        private boolean inputAllowEmpty = true;
        private int inputType = -1;
        private InputCallback inputCallback;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(CharSequence title) { this.title = title; return this; }
        public Builder content(CharSequence content) { this.content = content; return this; }
        public Builder positiveText(CharSequence text) { this.positiveText = text; return this; }
        public Builder negativeText(CharSequence text) { this.negativeText = text; return this; }
        public Builder inputType(int type) { this.inputType = type; return this; }
        public Builder cancelable(boolean cancelable) { this.cancelable = cancelable; return this; }

        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmptyInput, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmptyInput;
            this.inputCallback = callback;
            return this;
        }

        public Builder input(CharSequence hint, CharSequence prefill, InputCallback callback) {
            return input(hint, prefill, true, callback);
        }

        public MaterialDialog build() {
            final MaterialDialog dialog = new MaterialDialog(context);
            if (title != null) dialog.setTitle(title);
            if (content != null) dialog.setMessage(content);
            dialog.setCancelable(cancelable);
            if (inputCallback != null) {
                EditText edit = new EditText(context);
                edit.setHint(inputHint);
                if (inputPrefill != null) edit.setText(inputPrefill);
                if (inputType != -1) edit.setInputType(inputType);
                dialog.inputEditText = edit;
                dialog.setView(edit);
            }
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, (d, which) -> {
                if (inputCallback != null) {
                    CharSequence text = dialog.inputEditText.getText();
                    if (inputAllowEmpty || text.length() > 0) inputCallback.onInput(dialog, text);
                }
            });
            if (negativeText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, (d, which) -> d.dismiss());
            }
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
