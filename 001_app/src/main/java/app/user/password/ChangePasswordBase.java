/*
 * Holds the state shared by the change-password fragment, its background task and its observer:
 * the three password inputs and the IsSaved submit guard. newInstance returns a
 * ChangePasswordFragment carrying a fresh builder's arguments.
 */
package app.user.password;

import android.widget.EditText;

import app.dialog.BaseFragment;

public class ChangePasswordBase extends BaseFragment {
    // non-zero while a submit is in progress
    public int IsSaved;
    public EditText InputMobileId;
    public EditText InputPassword;
    public EditText EditTextChange;

    public ChangePasswordBase() {
        this.IsSaved = 0;
    }

    public static ChangePasswordBase newInstance() {
        final ChangePasswordFragment.Builder builder = ChangePasswordFragment.builder();
        final ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(builder.args());
        return fragment;
    }
}
