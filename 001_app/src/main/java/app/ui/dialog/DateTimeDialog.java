/*
 * Date-and-time picker dialog fragment that reports the chosen moment through
 * OnDateChosenListener. The base class holds the picker fields and the listener and removes the
 * window title. newInstance returns DateTimeDialogWrapper, which inflates the layout, binds the
 * pickers and wires the buttons.
 */
package app.ui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Date;

/**
 * 对话框：选择日期和时间。
 */
public class DateTimeDialog extends DialogFragment {

    public DatePicker datePicker;
    public TimePicker timePicker;
    public Context hostContext = this.getActivity();

    public interface OnDateChosenListener {
        void onDateChosen(Date when);
    }

    /**
     * While this is null, a submit tap still closes the dialog but the chosen date is dropped.
     */
    public OnDateChosenListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * 创建并返回对话框对象
     */
    public static DateTimeDialogWrapper newInstance() {
        return new DateTimeDialogWrapper();
    }
}
