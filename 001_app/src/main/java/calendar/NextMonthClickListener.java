/*
 * Moves the calendar view forward one month when clicked, sliding the new page in from the right.
 */
package calendar;

import android.view.View;

import com.ixrilor.calendarview.CalendarView;

public class NextMonthClickListener implements View.OnClickListener {
  public final CalendarView calendarView;

  public NextMonthClickListener(CalendarView calendarView) {this.calendarView = calendarView;}
  @Override
  public void onClick(View v) {
    // The animations are set before showNext so that this flip uses them.
    calendarView.flipper.setInAnimation(calendarView.inFromRight);
    calendarView.flipper.setOutAnimation(calendarView.outToLeft);
    calendarView.flipper.showNext();
    calendarView.nextMonth();
  }
}
