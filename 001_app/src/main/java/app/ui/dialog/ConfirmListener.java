package app.ui.dialog;

/**
 * 确认对话框的结果回调：确定为 true，取消为 false。
 */
public interface ConfirmListener extends ConfirmDialog.ConfirmListener {
}
