package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * 分享到微信：选“微信好友”（0）或“朋友圈”（1），交给 shareListener。
 */
public class ShareDialog extends DialogFragment {
    public static final int TARGET_SESSION = 0;
    public static final int TARGET_TIMELINE = 1;

    /** 选中的分享去处 */
    public interface ShareListener {
        void onShare(int target);
    }

    public ShareListener shareListener;

    public static ShareDialog newInstance() {
        return new ShareDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("分享到")
                .setItems(new CharSequence[]{"微信好友", "微信朋友圈"}, (dialog, which) -> {
                    if (shareListener != null) {
                        shareListener.onShare(which);
                    }
                })
                .setNegativeButton("取消", null)
                .create();
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }
}
