package app.user.password;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the new password field: while it holds fewer than 6 characters it shows the same
 * message the submit check gives, so the rule is seen while typing.
 */
public class NewPasswordWatcher implements TextWatcher {
    public final ChangePasswordBase fragment;

    public NewPasswordWatcher(final ChangePasswordBase fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An empty field clears the error rather than showing it, so the message appears only once
        // typing has started.
        if (s.length() > 0 && s.length() < 6) {
            this.fragment.InputMobileId.setError("\u5bc6\u7801\u4f4d\u6570\u4e0d\u80fd\u5c11\u4e8e\u0036\u4f4d\uff01");
        } else {
            // At 6 or more characters the earlier error is removed.
            this.fragment.InputMobileId.setError(null);
        }
    }
}
