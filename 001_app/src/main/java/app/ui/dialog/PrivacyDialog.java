package app.ui.dialog;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.main.MainActivity;

/**
 * 首次运行（或大版本更新后）的隐私提示：可以点开《服务协议》《隐私政策》；
 * 同意后继续启动，不同意则退出程序。
 */
public class PrivacyDialog {

    /** 点了协议链接：0 服务协议，1 隐私政策 */
    public interface PrivacyListener {
        void showDocument(int index);
    }

    public final MainActivity activity;
    public PrivacyListener listener;

    public PrivacyDialog(MainActivity activity) {
        this.activity = activity;
    }

    public void show() {
        SpannableStringBuilder text = new SpannableStringBuilder();
        text.append("欢迎使用分销！我们依据相关法律制定了");
        appendLink(text, "《服务协议》", 0);
        text.append("和");
        appendLink(text, "《隐私政策》", 1);
        text.append("，请您在使用前仔细阅读并充分理解。点击“同意”即表示您已阅读并同意上述条款。");

        TextView message = new TextView(activity);
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        message.setPadding(padding, padding, padding, 0);
        message.setText(text);
        // Without LinkMovementMethod the spans still look like links but taps never reach onClick.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        // The dialog cannot be cancelled, so the only ways out are agreeing, which continues
        // startup, or refusing, which finishes the activity.
        new AlertDialog.Builder(activity)
                .setTitle("服务协议和隐私政策")
                .setView(message)
                .setCancelable(false)
                .setPositiveButton("同意", (dialog, which) -> activity.checkStorageAndInit())
                .setNegativeButton("不同意", (dialog, which) -> activity.finish())
                .show();
    }

    private void appendLink(SpannableStringBuilder text, String label, final int index) {
        // The start offset is taken before the label is appended, so the span covers exactly the
        // label; with EXCLUSIVE_EXCLUSIVE, text appended later does not join the link.
        int start = text.length();
        text.append(label);
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // With no listener set, tapping a link does nothing.
                if (listener != null) {
                    listener.showDocument(index);
                }
            }
        }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
