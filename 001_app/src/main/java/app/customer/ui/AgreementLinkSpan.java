/*
 * A clickable span for the agreement text on the login screen. Tapping it flips the login
 * fragment's fwxyCheckBox, and the text is drawn without an underline.
 */
package app.customer.ui;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class AgreementLinkSpan extends ClickableSpan {
        public final LoginFragment dialog;

        public AgreementLinkSpan(LoginFragment dialog) {
            this.dialog = dialog;
        }

        // 点击链接文字时切换勾选状态
        @Override
        public void onClick(View widget) {
            dialog.fwxyCheckBox.setChecked(!dialog.fwxyCheckBox.isChecked());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    }
