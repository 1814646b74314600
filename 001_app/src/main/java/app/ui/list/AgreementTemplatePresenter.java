/*
 * Receives an agreement template from an RxJava stream and writes it into an agreement form view.
 * A loading dialog is shown on subscribe, and each emitted template is filled in. The dialog is
 * dismissed on completion or on error, and an error also shows a toast.
 */
package app.ui.list;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;
import androidx.appcompat.widget.AppCompatEditText;

import app.config.UserSession;
import app.sales.AgreementTemplate;
import app.sales.CompanyProfile;
import app.util2.UiHelper;


public class AgreementTemplatePresenter implements Observer {
    public final AgreementFormView view;

    @Override
    public void onSubscribe(Disposable disposable) {
        UiHelper.showLoading(view.host, "正在加载", "正在加载协议模板，请稍等..");
    }

    @Override
    public void onNext(Object o) {
        AgreementTemplate tpl = (AgreementTemplate) o;
        // 如果没有输入内容，则填入协议模板
        AppCompatEditText fld = view.productModelEdit;
        // Only an empty field is filled, so text the user already typed is kept. Each {gsmc}
        // becomes the current account's company name and each {khmc} becomes view.getKhda().name.
        if (fld != null && fld.getText().toString().isEmpty()) {

            String application = tpl.template
                    .replace("{gsmc}", CompanyProfile.findById(UserSession.currentAccountId).companyName)
                    .replace("{khmc}", view.getKhda().name);
            view.setAgreementAsk(application);
        }
    }

    public AgreementTemplatePresenter(AgreementFormView view) {
        this.view = view;
    }

    @Override
    public void onComplete() {
        UiHelper.dismissProgress();
    }

    @Override
    public void onError(Throwable ex) {
        UiHelper.dismissProgress();
        UiHelper.showToast("未能正常加载协议模板。");
    }
}
