/*
 * Continues after a confirmation dialog. A positive answer for request id uuidKeyEleven reloads
 * the stock rows and then runs checkAndLoad, and uuidKeyTwelve or uuidRho opens the confirm
 * dialog. A negative answer or any other id does nothing.
 */
package app.refund;

import app.config.AppConfig;
import app.ui.dialog.ConfirmDialog.ConfirmListener;

import java.util.UUID;

/**
 * 确认后按请求类型继续对应操作
 */
public class PermissionGrantListener implements ConfirmListener {
    public final ReturnOrderFragment presenter;
    public final UUID requestId;

    public PermissionGrantListener(ReturnOrderFragment presenter, UUID requestId) {
        this.presenter = presenter;
        this.requestId = requestId;
    }

    @Override
    public void onConfirm(boolean res) {
        if (res) {
            if (requestId.equals(AppConfig.uuidKeyEleven)) {

                presenter.loadStockRows();
                presenter.checkAndLoad();
            } else if (requestId.equals(AppConfig.uuidKeyTwelve) || requestId.equals(AppConfig.uuidRho)) {
                presenter.openConfirmDialog();
            }
        }
    }
}
