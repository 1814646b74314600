package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 分享方式：短信（1）、QQ（2）、微信（3）或系统分享选择（4），交给 shareListener（AboutFragment2.shareVia 的代码）。
 */
public class ShareDialog extends DialogFragment {
    /** 选中的分享去处 */
    public interface ShareListener {
        void onShare(int target);
    }

    /**
     * This is a plain field, not an argument, so a fragment that the system recreates has it null,
     * and picks do nothing.
     */
    public ShareListener shareListener;

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("分享到")
                .setItems(new CharSequence[]{"短信", "QQ", "微信", "更多"}, (dialog, which) -> {
                    if (shareListener != null) {
                        // which is zero-based in item order, so 短信→1, QQ→2, 微信→3, 更多→4; reordering
                        // the items changes the codes sent.
                        shareListener.onShare(which + 1);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
