package app.ui.dialog.confirm;

import app.ui.dialog.ConfirmDialog;

/**
 * 确认对话框的结果回调（与 ConfirmDialog.ConfirmListener 相同）。
 */
public interface ConfirmDialogListener extends ConfirmDialog.ConfirmListener {
}
