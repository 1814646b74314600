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
    /** title 的别名 */
    public CharSequence titleText;
    public ListAdapter adapter;
    /** adapter 的别名 */
    public ListAdapter listAdapter;
    public DialogInterface.OnClickListener clickListener;
    /** clickListener 的别名 */
    public DialogInterface.OnClickListener listener, onClickListener, itemClickListener, onItemClickListener, itemListener;
    public boolean cancelable = true;
    public DialogInterface.OnCancelListener cancelListener;

    public ListDialog(Context context) {
        this.context = context;
    }

    /** 点选一项：对话框和序号 */
    public interface SelectionCallback extends DialogInterface.OnClickListener {
        void onSelect(DialogInterface dialog, int which);

        @Override
        default void onClick(DialogInterface dialog, int which) {
            onSelect(dialog, which);
        }
    }

    /** 列表对话框的另一种写法：列表 items，回调 callback 或 onItemClick */
    public static class FallbackDialogProvider extends ListDialog {
        public ListAdapter items;
        public SelectionCallback callback;
        public DialogInterface.OnClickListener onItemClick;

        public FallbackDialogProvider(Context context) {
            super(context);
        }

        @Override
        public AlertDialog show() {
            // Fills only fields left unset, so adapter and clickListener set directly win over
            // items and callback. The values are written back and remain for later calls.
            if (adapter == null) {
                adapter = items;
            }
            if (clickListener == null) {
                // callback is preferred over onItemClick.
                clickListener = callback != null ? callback : onItemClick;
            }
            return super.show();
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public AlertDialog show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        CharSequence heading = title != null ? title : titleText;
        if (heading != null) {
            builder.setTitle(heading);
        }
        // clickListener first, then the aliases in array order; the first non-null one is used.
        DialogInterface.OnClickListener click = clickListener;
        DialogInterface.OnClickListener[] others = {listener, onClickListener, itemClickListener, onItemClickListener, itemListener};
        for (int i = 0; click == null && i < others.length; i++) {
            click = others[i];
        }
        // adapter wins over listAdapter.
        builder.setAdapter(adapter != null ? adapter : listAdapter, click);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(cancelListener);
        // Creates and shows a new dialog on every call and keeps no reference to it. The caller
        // must hold the returned dialog to close it.
        return builder.show();
    }
}
