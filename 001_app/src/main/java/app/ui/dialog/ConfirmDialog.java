package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import android.app.AlertDialog;

/**
 * 确认对话框：标题、内容、确定/取消（可选中间按钮）。
 * 点击确定回调 listener.onConfirm(true)，点击取消回调 onConfirm(false)。
 * 字段先设好，再调用 show()。
 */
public class ConfirmDialog {

    /** 确认结果回调 */
    public interface ConfirmListener {
        void onConfirm(boolean confirmed);
    }

    /** 以 onResult 接收结果的回调 */
    public interface Listener extends ConfirmListener {
        void onResult(boolean confirmed);

        /**
         * Implementers write only onResult; onConfirm forwards to it.
         */
        @Override
        default void onConfirm(boolean confirmed) {
            onResult(confirmed);
        }
    }

    /** 以 callback 接收结果的回调 */
    public interface Callback extends ConfirmListener {
        void callback(boolean confirmed);

        /**
         * Implementers write only callback; onConfirm forwards to it.
         */
        @Override
        default void onConfirm(boolean confirmed) {
            callback(confirmed);
        }
    }

    /** 与 ConfirmDialog 相同，按“构建器”的写法使用 */
    public static class ConfirmDialogBuilder extends ConfirmDialog {
        public ConfirmDialogBuilder(Context context) {
            super(context);
        }
    }

    /** 与 ConfirmDialog 相同，按“构建器”的写法使用 */
    public static class Builder extends ConfirmDialog {
        public Builder(Context context) {
            super(context);
        }
    }

    public final Context context;
    public CharSequence title;
    /** title 的别名 */
    public CharSequence titleText;
    public CharSequence message;
    /** message 的别名 */
    public CharSequence content;
    public CharSequence messageText, contentText;
    public CharSequence positiveText;
    /** positiveText 的别名 */
    public CharSequence confirmText, submitText, posButtonText;
    public CharSequence negativeText;
    /** negativeText 的别名 */
    public CharSequence cancelText, cancelStr;
    public CharSequence neutralText;
    /**
     * Also gates touch-outside closing: when false, neither back nor an outside touch closes the
     * dialog.
     */
    public boolean cancelable = true;
    public boolean canceledOnTouchOutside = true;
    /** 只显示确定按钮 */
    public boolean singleButton;
    public boolean hideCancel;
    /** false 时不显示取消按钮 */
    public boolean showNegative = true;
    public View customView;
    public ConfirmListener listener;
    /** listener 的别名 */
    public ConfirmListener confirmListener, onConfirmListener, onConfirm, callback, onPositive, onResult,
            resultCallback, onPosListener, positiveListener;
    public DialogInterface.OnClickListener neutralListener;
    public DialogInterface.OnCancelListener cancelListener;
    /** cancelListener 的别名 */
    public DialogInterface.OnCancelListener onCancelListener, negativeListener;
    public DialogInterface.OnDismissListener dismissListener;

    /**
     * Null until create(). Each create() or show() replaces it with a new AlertDialog.
     */
    private AlertDialog dialog;

    /** The shown dialog's cancel button, set by build() (e.g. for a countdown text). */
    public Button button;

    /** Optional checkbox under the message (setCheckBox). */
    public CharSequence checkBoxText;
    public boolean checkBoxChecked;
    public CompoundButton.OnCheckedChangeListener checkBoxListener;
    /** A second checkbox, shown when extraCheckListener is set; labelled extraCheckText (default 收现金). */
    public CharSequence extraCheckText;
    public boolean extraChecked;
    public CompoundButton.OnCheckedChangeListener extraCheckListener;
    /** false: a touch outside the dialog does not close it. */
    public boolean autoHide = true;

    public void setCheckBox(CharSequence text, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        this.checkBoxText = text;
        this.checkBoxChecked = checked;
        this.checkBoxListener = listener;
    }

    /** A second line under the message. */
    public void setContent(int resId) {
        this.content = context.getString(resId);
    }

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setTitle(int resId) {
        this.title = context.getString(resId);
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessage(int resId) {
        this.message = context.getString(resId);
    }

    public void setPositiveButton(CharSequence text) {
        this.positiveText = text;
    }

    public void setPositiveButton(int resId) {
        this.positiveText = context.getString(resId);
    }

    public void setPositiveButton(CharSequence text, ConfirmListener listener) {
        this.positiveText = text;
        this.listener = listener;
    }

    public void setNegativeButton(CharSequence text) {
        this.negativeText = text;
    }

    public void setNegativeButton(int resId) {
        this.negativeText = context.getString(resId);
    }

    public void setConfirmText(CharSequence text) {
        this.positiveText = text;
    }

    public void setConfirmText(int resId) {
        this.positiveText = context.getString(resId);
    }

    public void setCancelText(CharSequence text) {
        this.negativeText = text;
    }

    public void setCancelText(int resId) {
        this.negativeText = context.getString(resId);
    }

    public void setPositive(int resId) {
        this.positiveText = context.getString(resId);
    }

    public void setNegative(int resId) {
        this.negativeText = context.getString(resId);
    }

    public void setPositiveRes(int resId) {
        this.positiveText = context.getString(resId);
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        this.canceledOnTouchOutside = cancel;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    public AlertDialog create() {
        // Takes the first non-null of the message aliases. When both message and content are set
        // they are joined instead, e.g. "Delete?" and "Cannot undo" become "Delete?\nCannot undo".
        CharSequence msg = first(message, content, messageText, contentText);
        if (message != null && content != null) {
            msg = message + "\n" + content;
        }
        // Among each group of aliases, the first non-null in the listed order wins; later ones are
        // ignored.
        CharSequence pos = first(positiveText, confirmText, submitText, posButtonText);
        CharSequence neg = first(negativeText, cancelText, cancelStr);
        ConfirmListener result = first(listener, confirmListener, onConfirmListener, onConfirm, callback, onPositive,
                onResult, resultCallback, onPosListener, positiveListener);
        DialogInterface.OnCancelListener onCancel = first(cancelListener, onCancelListener, negativeListener);
        CharSequence heading = title != null ? title : titleText;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (heading != null) {
            builder.setTitle(heading);
        }
        if (msg != null) {
            builder.setMessage(msg);
        }
        // A custom view replaces the checkbox panel. Checkbox settings have no effect while
        // customView is set.
        if (customView != null) {
            builder.setView(customView);
        } else if (checkBoxText != null || extraCheckListener != null) {
            builder.setView(buildCheckPanel());
        }
        // The confirm button is always added, labelled "确定" when no text is given. With no
        // listener a click only closes the dialog.
        builder.setPositiveButton(pos != null ? pos : "确定", (d, which) -> {
            if (result != null) {
                result.onConfirm(true);
            }
        });
        // The cancel button has no default label. Without a cancel text it is not shown, even when
        // showNegative is true. Any one of the three hiding flags removes it.
        if (neg != null && !singleButton && !hideCancel && showNegative) {
            builder.setNegativeButton(neg, (d, which) -> {
                // Only this button reports false. Back or an outside touch goes to onCancel and
                // never calls the result listener.
                if (result != null) {
                    result.onConfirm(false);
                }
            });
        }
        if (neutralText != null) {
            builder.setNeutralButton(neutralText, neutralListener);
        }
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(onCancel);
        builder.setOnDismissListener(dismissListener);
        dialog = builder.create();
        // Closing on an outside touch needs all three flags true.
        dialog.setCanceledOnTouchOutside(cancelable && canceledOnTouchOutside && autoHide);
        return dialog;
    }

    private View buildCheckPanel() {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. density 2.0 gives 32 px of side padding.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, 0, pad, 0);
        if (checkBoxText != null) {
            CheckBox box = new CheckBox(context);
            box.setText(checkBoxText);
            box.setChecked(checkBoxChecked);
            box.setOnCheckedChangeListener(checkBoxListener);
            panel.addView(box);
        }
        // The second checkbox appears only when its listener is set. extraCheckText alone shows
        // nothing.
        if (extraCheckListener != null) {
            CheckBox box = new CheckBox(context);
            box.setText(extraCheckText != null ? extraCheckText : "收现金");
            box.setChecked(extraChecked);
            box.setOnCheckedChangeListener(extraCheckListener);
            panel.addView(box);
        }
        return panel;
    }

    public AlertDialog show() {
        // Every call builds a new AlertDialog. dismiss() and isShowing() then refer only to the
        // latest one.
        create().show();
        return dialog;
    }

    /** Shows the dialog and keeps its cancel button in {@link #button}. */
    public ConfirmDialog build() {
        show();
        // getButton returns the button only once the dialog has been shown, so this must come
        // after show().
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    @SafeVarargs
    private static <T> T first(T... values) {
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
