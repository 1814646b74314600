/*
 * Observes the checkout submission stream. Subscribing shows a loading prompt, a value calls
 * confirmPayment on the host, and completion dismisses the prompt. An error dismisses the prompt,
 * clears host.submitting so another submit can start, and shows the error text in a confirm
 * dialog.
 */
package app.order.calculate;

import app.ui.dialog.ConfirmDialog;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SubmitObserver implements Observer<Object> {

   public final CheckoutFragment host;

   @Override
   public void onComplete() {
      UiHelper.dismissProgress();
   }

   @Override
   public void onSubscribe(Disposable disposable) {
      UiHelper.showLoading(host.activity, "提示", "正在提交请稍等...");
   }

   @Override
   public void onNext(Object s) {
      host.confirmPayment();
   }

   @Override
   public void onError(Throwable throwable) {
      UiHelper.dismissProgress();
      host.submitting = false;

      // "1" marks a failed balance check whose text is carried by the cause
      ConfirmDialog.ConfirmDialogBuilder dialog;
      if ("1".equals(throwable.getMessage())) {
         dialog = new ConfirmDialog.ConfirmDialogBuilder(host.activity);
         dialog.title = "提示";
         // For errors built by BalanceChecker, the cause holds the formatted balance and limit
         // message.
         dialog.message = throwable.getCause().getMessage();
      } else {
         dialog = new ConfirmDialog.ConfirmDialogBuilder(host.activity);
         dialog.title = "提示";
         dialog.message = throwable.getMessage();
      }

      dialog.confirmText = "确定";
      dialog.show();
   }

   public SubmitObserver(CheckoutFragment host) {
      this.host = host;
   }
}
