/*
 * Shows the change-password form, binds its views through an OnViewChangedNotifier, and on submit
 * validates the inputs before starting the request. onCreate registers the fragment on its own
 * notifier, and onViewCreated fires that notifier so onViewChanged binds fields and listeners. A
 * valid submit runs PasswordChangeTask on an IO thread, with PasswordChangeObserver on the main
 * thread handling the result and resetting IsSaved.
 */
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

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ChangePasswordFragment extends ChangePasswordBase implements HasViews, OnViewChangedListener {
    public View view;

    /**
     * Notifier owned by this fragment: onCreate registers the fragment on it and onViewCreated
     * fires it.
     */
    public final OnViewChangedNotifier eventBus;

    public ChangePasswordFragment() {
        this.eventBus = new OnViewChangedNotifier();
        new HashMap<String, Object>();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public final <T extends View> T internalFindViewById(final int n) {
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
        final OnViewChangedNotifier current = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(current);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Runs after super, so the view from onCreateView is in place for internalFindViewById.
        this.eventBus.notifyViewChanged(this);
    }

    @Override
    public final void onViewChanged(final HasViews viewFinder) {
        // EditTextChange binds to the old-password field, InputMobileId to the new-password field
        // and InputPassword to the confirmation field.
        this.EditTextChange = viewFinder.internalFindViewById(R.id.etOldPwd);
        this.InputMobileId = viewFinder.internalFindViewById(R.id.etNewPwd);
        this.InputPassword = viewFinder.internalFindViewById(R.id.etConfirmPwd);
        final View backView = viewFinder.internalFindViewById(R.id.textView_title_back);
        final View submitView = viewFinder.internalFindViewById(R.id.btnSubmit);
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
                    // Raising the counter makes further taps do nothing until a failure path below
                    // or the observer sets it back to 0.
                    if (ChangePasswordFragment.this.IsSaved <= 0) {
                        ++ChangePasswordFragment.this.IsSaved;
                        String s;
                        // Checks stop at the first failure, in this order: new password empty, new
                        // password under 6 characters, confirmation empty, the two differing. A
                        // 5-character new password yields the second message, and the old-password
                        // field is not checked here.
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
                            if (!ChangePasswordFragment.this.InputMobileId.getText().toString().equals(ChangePasswordFragment.this.InputPassword.getText().toString())) {
                                s = "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4\uff01";
                            }
                            else {
                                // IsSaved stays raised on this path; the observer clears it on
                                // completion or error.
                                Observable.create(new PasswordChangeTask(ChangePasswordFragment.this)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new PasswordChangeObserver(ChangePasswordFragment.this));
                                return;
                            }
                        }
                        // Every validation failure ends here and re-enables submit.
                        UiHelper.showToast(s);
                        ChangePasswordFragment.this.IsSaved = 0;
                    }
                }
            });
        }
        final EditText[] array = { this.EditTextChange, this.InputMobileId, this.InputPassword };
        this.activity.setFocusListeners(array);
        // InputMobileId is used without a null check, so the new-password view must exist in the
        // layout.
        this.InputMobileId.addTextChangedListener(new NewPasswordWatcher(this));
    }

    /**
     * Its build creates the concrete fragment and attaches the collected arguments.
     */
    public static class Builder extends FragmentBuilder<Builder, ChangePasswordBase> {
        @Override
        public ChangePasswordBase build() {
            ChangePasswordFragment fragment = new ChangePasswordFragment();
            fragment.setArguments(args);
            return fragment;
        }
    }

}
