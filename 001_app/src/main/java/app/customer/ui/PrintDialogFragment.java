/*
 * A dialog that removes the title bar and stretches to the full screen width. It reports the
 * user's answer once through ChoiceListener. A click on the view with id btnPrint yields true. Any
 * other button that calls onButtonClick, and any cancel, yield false.
 */
package app.customer.ui;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

public class PrintDialogFragment extends DialogFragment {
    public String title = "";
    public String message = "";
    public WebView webView;
    public TextView titleView;
    public static interface ChoiceListener {
        void onChoice(boolean yesNo);
    }
    public ChoiceListener listener;
    public static PrintPreviewDialog create() {
        return new PrintPreviewDialog();
    }
    /**
     * The dialog is dismissed before the listener runs, and nothing is reported when no listener
     * is set.
     */
    public void onButtonClick(View v){

        this.dismiss();
        if(listener!=null)
            listener.onChoice(v.getId()==R.id.btnPrint);
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        if(listener!=null)
            listener.onChoice(false);
        super.onCancel(dialog);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature must be requested before the content view is created, so it is set
        // here rather than later.
        this.getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    @Override
    public void onStart() {
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The width is taken from the current display metrics, and the height wraps the content.
        this.getDialog().getWindow().setLayout(dm.widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
        super.onStart();
    }
}
