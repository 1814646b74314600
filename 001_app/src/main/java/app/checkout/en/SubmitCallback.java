/*
 * Observes the payment-submission check. It shows a progress dialog while subscribed and calls
 * submitPayment when an item arrives. On error it hides the progress, clears the submitting flag
 * and shows the error text in a confirm dialog.
 */
package app.checkout.en;

import app.ui.dialog.ConfirmDialog;
import app.util2.UiHelper;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;


public class SubmitCallback implements Observer<Object> {
    public final CardPayment owner;

    public SubmitCallback(CardPayment owner) {
        this.owner = owner;
    }

    @Override
    public void onSubscribe(Disposable d){
        UiHelper.showLoading(owner.activity, "提示", "正在提交请稍等...");
    }

    @Override
    public void onComplete(){
        UiHelper.dismissProgress();
    }

    @Override
    public void onNext(Object o){
        owner.submitPayment();
    }

    @Override
    public void onError(Throwable e){
        ConfirmDialog.ConfirmDialogBuilder dialog;
        UiHelper.dismissProgress();
        // Clearing the flag lets the user start another submission after this failure.
        owner.submitting = false;

        // Message "1" marks a prepared message carried in the cause.
        if ("1".equals(e.getMessage())) {
            dialog = new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
            dialog.title = "提示";
            // BalanceCheckSubscriber's credit-limit error, for example, shows its formatted
            // balance and limit instead of the marker text 1.
            dialog.message = e.getCause().getMessage();
        } else {
            dialog = new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
            dialog.title = "提示";
            dialog.message = e.getMessage();
        }
        dialog.positiveText = "确定";
        dialog.show();
    }
}
