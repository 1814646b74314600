package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;

import android.app.AlertDialog;

import java.util.List;

/**
 * 单选对话框：列出 items，selectedIndex 项预先选中；点一项回调 listener.onItemSelected，
 * 确定/取消按钮回调 listener.onConfirm(true/false) 并关闭。
 */
public class SingleChoiceDialog {

    /** 选中了第 index 项 */
    public interface ChoiceListener {
        void onItemSelected(int index);

        /** 确定 (true) 或取消 (false) */
        void onConfirm(boolean confirmed);
    }

    public final Context context;
    public CharSequence title;
    public List<String> items;
    /**
     * -1 means that no item starts checked.
     */
    public int selectedIndex = -1;
    public ChoiceListener listener;
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;

    public SingleChoiceDialog(Context context) {
        this.context = context;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (title != null) {
            builder.setTitle(title);
        }
        // A null list shows an empty dialog instead of failing.
        String[] texts = items == null ? new String[0] : items.toArray(new String[0]);
        // A tap on an item only reports its index; the dialog stays open until a button is
        // pressed.
        builder.setSingleChoiceItems(texts, selectedIndex, (dialog, which) -> {
            if (listener != null) {
                listener.onItemSelected(which);
            }
        });
        builder.setPositiveButton("确定", (dialog, which) -> {
            if (listener != null) {
                listener.onConfirm(true);
            }
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            if (listener != null) {
                listener.onConfirm(false);
            }
        });
        builder.setCancelable(cancelable);
        // Runs on back press or an outside tap, which calls neither onConfirm; with cancelable
        // false this cannot happen.
        builder.setOnCancelListener(cancelListener);
        return builder.show();
    }
}
