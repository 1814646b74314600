/*
 * Dialog with two DatePicker widgets for a start and an end date, reported together through
 * DateRangeListener when the positive button is pressed. The constructor inflates the layout,
 * starts both pickers at the same date with this dialog as their change listener, and can hide the
 * day column or the whole end section. onSaveInstanceState and onRestoreInstanceState carry both
 * dates across recreation under six fixed keys.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import java.lang.reflect.Field;

public class DatePickerRangeDialog extends AlertDialog
    implements DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

  /**
   * The two pickers are set independently; nothing here keeps the start before the end.
   */
  public final DatePicker startPicker, endPicker;
  public TextView startText;
  public final DateRangeListener listener;
  public LinearLayout endLayout;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    // The negative button also routes here and does nothing; with a null listener the positive
    // button only closes the dialog.
    if (which == DialogInterface.BUTTON_POSITIVE && this.listener != null) {
      // Clearing focus commits a value still being typed into a picker field, so the read-back
      // below sees it.
      startPicker.clearFocus();
      endPicker.clearFocus();
      // Months follow DatePicker and are zero-based, so March arrives as 2.
      listener.onDateSet(startPicker, startPicker.getYear()
                       , startPicker.getMonth(), startPicker.getDayOfMonth()
                       , endPicker, endPicker.getYear()
                       ,   endPicker.getMonth(),   endPicker.getDayOfMonth());
    }
  }

  public DatePickerRangeDialog(Context context, int theme, DateRangeListener onDateSetListener
      , int year, int monthOfYear, int dayOfMonth
      , boolean enableDaySpinner, int multiDateChoice, String text) {
    super(context, theme);

    this.listener = onDateSetListener;

    Context dialogContext = getContext();
    this.setButton(BUTTON_POSITIVE, "确 定", this);
    this.setButton(BUTTON_NEGATIVE, "取 消", this);
    this.setIcon(0);
    LayoutInflater inflater =
        (LayoutInflater) dialogContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View view = inflater.inflate(R.layout.date_picker_dialog, null);
    setView(view);
    startPicker = (DatePicker) view.findViewById(R.id.datePickerStart);
    endPicker   = (DatePicker) view.findViewById(R.id.datePickerEnd);
    startText    = (TextView)  view.findViewById(R.id.start_text);
    endLayout   = (LinearLayout) view.findViewById(R.id.end_layout);
    // Both pickers start at the same date, so with the end section hidden the reported end date
    // stays this initial date.
    startPicker.init(year, monthOfYear, dayOfMonth, this); // 加载当前（注意：onDateChanged方法是否触发需要加载DatePicker.init方法后才能触发）
    endPicker.init(year, monthOfYear, dayOfMonth, this);  // 加载当前（注意：onDateChanged方法是否触发需要加载DatePicker.init方法后才能触发）
    // When false, the day column of both pickers is hidden; the day value is still reported.
    if (!enableDaySpinner) {
      hideDaySpinner(startPicker);
      hideDaySpinner(endPicker);
    }
    // Only the value 1 hides the end section; any other value shows both pickers.
    if (multiDateChoice == 1) {
      endLayout.setVisibility(View.GONE);
    }
    // text must not be null; an empty string keeps the layout's own start label.
    if (!text.isEmpty()) {
      startText.setText(text);
    }
  }

  /**
   * Hide day spinner in this DatePickerRangeDialog.
   *
   * @param datePicker datePicker
   */
  public final void hideDaySpinner(DatePicker datePicker) {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        // From Lollipop on, the framework view id "day" is looked up; 0 means no such id exists
        // and nothing is hidden.
        int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
        if (daySpinnerId != 0) {
          View daySpinner = datePicker.findViewById(daySpinnerId);
          if (daySpinner != null) {
            daySpinner.setVisibility(View.GONE);
          }
        }
      } else {
        // Older versions reach the day spinner through a private field named mDaySpinner or
        // mDayPicker on the picker's class.
        Field[] datePickerfFields = datePicker.getClass().getDeclaredFields();
        for (Field datePickerField : datePickerfFields) {
          if ("mDaySpinner".equals(datePickerField.getName()) || "mDayPicker".equals(datePickerField.getName())) {
            datePickerField.setAccessible(true);
            Object dayPicker = new Object();
            try {
              dayPicker = datePickerField.get(datePicker);
            } catch (IllegalAccessException e) {
              e.printStackTrace();
            } catch (IllegalArgumentException e) {
              e.printStackTrace();
            }
            ((View) dayPicker).setVisibility(View.GONE);
          }
        }
      }
    } catch (Exception e) {
      // Any failure is only logged, so the picker keeps its day column.
      e.printStackTrace();
    }
  }

  @Override
  public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
    // Matches by view id, so only the picker that fired is re-initialised with its new date; the
    // other keeps its value.
    if (view.getId() == R.id.datePickerStart) {
      startPicker.init(year, monthOfYear, dayOfMonth, this);
    }
    if (view.getId() == R.id.datePickerEnd) {
      endPicker.init(year, monthOfYear, dayOfMonth, this);
    }
  }

  /**
   * The callback used to indicate the user is done filling in
   * the date.
   */
  public interface DateRangeListener {
    public void onDateSet(DatePicker view
        , int startYear, int startMonthOfYear, int startDayOfMonth
        , DatePicker view1, int endYear, int endMonthOfYear, int endDayOfMonth);
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    // Keys mirror onSaveInstanceState; getInt returns 0 for a missing key.
    int startYear = savedInstanceState.getInt("start_year");
    int startMonth = savedInstanceState.getInt("start_month");
    int startDay = savedInstanceState.getInt("start_day");
    startPicker.init(startYear, startMonth, startDay, this);
    int endYear = savedInstanceState.getInt("end_year");
    int endMonth = savedInstanceState.getInt("end_month");
    int endDay = savedInstanceState.getInt("end_day");
    endPicker.init(endYear, endMonth, endDay, this);
  }

  @Override
  public Bundle onSaveInstanceState() {
    Bundle savedInstanceState = super.onSaveInstanceState();
    savedInstanceState.putInt("start_year",  startPicker.getYear());
    savedInstanceState.putInt("start_month", startPicker.getMonth());
    savedInstanceState.putInt("start_day",   startPicker.getDayOfMonth());
    savedInstanceState.putInt("end_year",    endPicker.getYear());
    savedInstanceState.putInt("end_month",   endPicker.getMonth());
    savedInstanceState.putInt("end_day",     endPicker.getDayOfMonth());
    return savedInstanceState;
  }

  @Override
  public void onStop() {
    super.onStop();
  }
}
