/*
 * On any button click, writes 1 to the shared DialogWrapper's result and stores the clicked
 * button's which value in its style field. It does not dismiss the dialog itself.
 */
package app.dialog;

import android.content.DialogInterface;

public class ClickResultListener implements DialogInterface.OnClickListener {
    public final DialogWrapper state;

    public ClickResultListener(DialogWrapper state) {
        this.state = state;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        state.result = 1;
        state.style = which;
    }

}
