package app.ui.dialog;

import android.content.Context;

/**
 * 确认对话框（构建器写法），与 {@link ConfirmDialog} 相同。
 */
public class ConfirmDialogBuilder extends ConfirmDialog {
    /**
     * Adds nothing; it only passes the context to ConfirmDialog.
     */
    public ConfirmDialogBuilder(Context context) {
        super(context);
    }
}
