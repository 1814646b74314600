package app.ui.list;

import androidx.appcompat.widget.AppCompatEditText;

import app.config.UserSession;
import app.sales.AgreementTemplate;
import app.sales.CompanyProfile;
import app.util2.UiHelper;

import g.a.f_2;
import g.a.i.b;

public class AgreementTemplatePresenter implements f_2 {
    public final AgreementFormView view;

    @Override
    public void a(b disposable) {
        UiHelper.showLoading(view.host, "正在加载", "正在加载协议模板，请稍等..");
    }

    @Override
    public void b(Object o) {
        AgreementTemplate tpl = (AgreementTemplate) o;
        // 如果没有输入内容，则填入协议模板
        AppCompatEditText fld = view.productModelEdit;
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
    public void a() {
        UiHelper.dismissProgress();
    }

    @Override
    public void a(Throwable ex) {
        UiHelper.dismissProgress();
        UiHelper.showToast("未能正常加载协议模板。");
    }
}
