/*
 * Handles the password-change result on the main thread: a loading dialog while the request runs,
 * cleared inputs when a value arrives, and a toast at the end. Both onComplete and onError reset
 * IsSaved to 0, which re-enables the submit button.
 */
package app.user.password;

import app.main.MainActivity;
import app.util2.UiHelper;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class PasswordChangeObserver implements Observer<Object> {
    public final ChangePasswordBase fragment;

    @Override
    public final void onSubscribe(final Disposable d) {
        // The current activity must be a MainActivity, or the cast throws.
        UiHelper.showLoading((MainActivity)UiHelper.currentActivity, "\u4fee\u6539\u5bc6\u7801", "\u6b63\u5728\u4fee\u6539\u5bc6\u7801\u002e\u002e\u002e\u002e\u002e\u8bf7\u7a0d\u7b49\uff01");
    }

    @Override
    public final void onComplete() {
        UiHelper.dismissProgress();
        UiHelper.showToast("\u5bc6\u7801\u4fee\u6539\u6210\u529f\uff01");
        this.fragment.IsSaved = 0;
    }

    @Override
    public void onError(final Throwable t) {
        UiHelper.dismissProgress();
        // The message is the response name that PasswordChangeTask placed in the Throwable.
        UiHelper.showToast(t.getMessage());
        this.fragment.IsSaved = 0;
    }

    @Override
    public final void onNext(final Object o) {
        // The emitted value itself is not used; any value clears all three inputs.
        final Integer n = (Integer)o;
        this.fragment.EditTextChange.setText((CharSequence)"");
        this.fragment.InputMobileId.setText((CharSequence)"");
        this.fragment.InputPassword.setText((CharSequence)"");
    }

    public PasswordChangeObserver(final ChangePasswordBase is) {
        this.fragment = is;
    }
}
