/*
 * Reports a suggestion submission through its RxJava events. Subscribing shows a loading
 * indicator. A response with code 0 clears the message box and the stored photo path and marks
 * success. Completion or error dismisses the indicator.
 */
package app.customer.ui;

import app.ui.dialog.ConfirmDialog;
import app.util2.UiHelper;
import app.config.AppConfig;
import app.net.Settings2;
import app.main.MainActivity;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SubmitObserver implements Observer {
    public final SuggestionFragment owner;
    /**
     * Stays false unless a response with code 0 arrives, so a completed stream with only nonzero
     * codes is reported as failed.
     */
    private boolean submitted;

    @Override
    public void onNext(Object t) {
        Settings2 response = (Settings2) t;
        if (response.code == 0) {
            owner.messageInput.setText("");
            AppConfig.lastPhotoPath = "";
            submitted = true;
        }
    }

    @Override
    public void onError(Throwable t) {
        // Under the Observer contract, onComplete is not called after onError, so this dialog is
        // the only result shown.
        UiHelper.dismissProgress();
        String ex = t.getMessage();
        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
        builder.positiveText = "确定";
        builder.title = "意见提交";
        builder.message = String.format("提交失败，错误信息：%s", ex);
        builder.show();
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
        if (submitted) {
            UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "提交成功。");
        } else {
            UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "提交失败。");
        }
    }

    @Override
    public void onSubscribe(Disposable d) {
        UiHelper.showLoading((MainActivity) UiHelper.currentActivity,"提交", "正在提交请稍等...");
    }

    public SubmitObserver(SuggestionFragment host) {
        owner = host;
    }
}
