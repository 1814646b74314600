/*
 * Full-screen popup holding a signature drawing view and confirm, reset and cancel buttons that
 * forward to a PrintSignListener. Construct it, assign listener, then call show; each button
 * passes the signature view to the matching callback.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ixrilor.android.control.DrawCustomerView;
import com.ixrilor.fenxiao.R;

public class PrintSignPopup implements View.OnClickListener {
    public PopupWindow popupWindow;
    public DrawCustomerView signView;
    public View contentView;
    /**
     * Must be assigned before any button is tapped, since onClick calls it without a null check.
     */
    public PrintSignListener listener;

    public interface PrintSignListener {
        void onConfirm(DrawCustomerView signature, PopupWindow popupWindow);
        void onReset(DrawCustomerView signature);
        void onCancel(DrawCustomerView signature);
    }

    public PrintSignPopup(Context context){
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_window_print_sign_name, null);
        signView = (DrawCustomerView) contentView.findViewById(R.id.popupWindow_print_sign_name);
        Button confirm = (Button) contentView.findViewById(R.id.popupWindow_print_confirm);
        Button reset = (Button) contentView.findViewById(R.id.popupWindow_print_reset);
        Button cancel = (Button) contentView.findViewById(R.id.popupWindow_print_cancel);
        confirm.setOnClickListener(this);
        reset.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    public void show(){
        // Each call builds a new window, so popupWindow refers to the one shown most recently.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        // Shown centred with no offset; show must run before a cancel tap, which dismisses
        // popupWindow.
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.popupWindow_print_confirm:
                // Confirm hands over the popup itself, so the listener decides when to close it;
                // reset leaves it open, and only cancel closes it here.
                listener.onConfirm(signView, popupWindow);
                break;
            case R.id.popupWindow_print_reset:
                listener.onReset(signView);
                break;
            case R.id.popupWindow_print_cancel:
                listener.onCancel(signView);
                popupWindow.dismiss();
                break;
            default:
                break;
        }
    }
}
