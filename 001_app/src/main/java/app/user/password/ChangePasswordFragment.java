package app.user.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import com.ixrilor.fenxiao.R;

import java.util.HashMap;

public final class ChangePasswordFragment extends ChangePasswordBase implements k.a.a.e.a, k.a.a.e.b {
    public View view;

    public final k.a.a.e.c_2 eventBus;

    public ChangePasswordFragment() {
        this.eventBus = new k.a.a.e.c_2();
        new HashMap<String, Object>();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public final <T extends View> T b(final int n) {
        if (this.view == null) {
            return null;
        }
        return (T)this.view.findViewById(n);
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View onCreateView = super.onCreateView(layoutInflater, viewGroup, bundle);
        View inflate;
        if ((this.view = onCreateView) == null) {
            inflate = layoutInflater.inflate(R.layout.fragment_change_user_password, viewGroup, false);
        }
        else {
            inflate = this.view;
        }
        this.view = inflate;
        return this.view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.view = null;
        this.EditTextChange = null;
        this.InputMobileId = null;
        this.InputPassword = null;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        final k.a.a.e.c_2 current = k.a.a.e.c_2.b;
        k.a.a.e.c_2.b = this.eventBus;
        k.a.a.e.c_2.a((k.a.a.e.b)this);
        super.onCreate(bundle);
        k.a.a.e.c_2.b = current;
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.eventBus.a((k.a.a.e.a)this);
    }

    @Override
    public final void a(final k.a.a.e.a viewFinder) {
        this.EditTextChange = viewFinder.b(R.id.etOldPwd);
        this.InputMobileId = viewFinder.b(R.id.etNewPwd);
        this.InputPassword = viewFinder.b(R.id.etConfirmPwd);
        final View backView = viewFinder.b(R.id.textView_title_back);
        final View submitView = viewFinder.b(R.id.btnSubmit);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    ChangePasswordFragment.this.reloadData();
                }
            });
        }
        if (submitView != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View 提交标记) {
                    if (ChangePasswordFragment.this.IsSaved <= 0) {
                        ++ChangePasswordFragment.this.IsSaved;
                        String s;
                        if (ValueHelper.editIsEmpty(ChangePasswordFragment.this.InputMobileId)) {
                            s = "\u65b0\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01";
                        }
                        else if (ChangePasswordFragment.this.InputMobileId.getText().toString().length() < 6) {
                            s = "\u5bc6\u7801\u4f4d\u6570\u4e0d\u80fd\u5c11\u4e8e\u0036\u4f4d\uff01";
                        }
                        else if (ValueHelper.editIsEmpty(ChangePasswordFragment.this.InputPassword)) {
                            s = "\u786e\u8ba4\u5bc6\u7801\u4e0d\u80fd\u4e3a\u7a7a\uff01";
                        }
                        else {
                            if (!ChangePasswordFragment.this.InputMobileId.getText().toString().equalsIgnoreCase(ChangePasswordFragment.this.InputPassword.getText().toString())) {
                                s = "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4\uff01";
                            }
                            else {
                                g.a.b.a(new PasswordChangeTask(ChangePasswordFragment.this)).b(g.a.n.a.b_3).a(g.a.h.a.a.a()).a(new PasswordChangeObserver(ChangePasswordFragment.this));
                                return;
                            }
                        }
                        UiHelper.showToast(s);
                        ChangePasswordFragment.this.IsSaved = 0;
                    }
                }
            });
        }
        final EditText[] array = { this.EditTextChange, this.InputMobileId, this.InputPassword };
        PasswordFields.configure(array);
        this.InputMobileId.addTextChangedListener(new NewPasswordWatcher(this));
    }

    public static class Builder extends k.a.a.c.b<Builder, ChangePasswordBase>
    {}

}
