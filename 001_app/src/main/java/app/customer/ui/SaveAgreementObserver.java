/*
 * An RxJava observer tied to an AgreementEditFragment. It shows a loading dialog in the owner's
 * activity on subscribe. On completion or error it dismisses the dialog and shows a matching
 * toast, and it ignores emitted items.
 */
package app.customer.ui;

import app.util2.UiUtils;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class SaveAgreementObserver implements Observer<Object> {
    public final AgreementEditFragment owner;

    public SaveAgreementObserver(AgreementEditFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onComplete() {
        UiUtils.dismissProgress();
        UiUtils.showToast("加载完毕，请重新提交。");
    }

    @Override
    public void onSubscribe(Disposable disposable) {
        UiUtils.showLoading(this.owner.activity, "加载", "加载后台配置....");
    }

    @Override
    public void onError(Throwable th) {
        UiUtils.dismissProgress();
        UiUtils.showToast("加载后配置失败！");
    }

    @Override
    public void onNext(Object obj) {
    }
}
