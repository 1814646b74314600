package app.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import android.app.AlertDialog;

/**
 * 列表选择对话框：标题加一个列表，点某一项回调 clickListener(dialog, which) 并关闭。
 */
public class ListDialog {
    public final Context context;
    public CharSequence title;
    public ListAdapter adapter;
    public DialogInterface.OnClickListener clickListener;
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;

    public ListDialog(Context context) {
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
        builder.setAdapter(adapter, clickListener);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(cancelListener);
        return builder.show();
    }
}
