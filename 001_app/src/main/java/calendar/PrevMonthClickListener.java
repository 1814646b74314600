/*
 * Moves the calendar view back one month when clicked, sliding the new page in from the left.
 */
package calendar;

import android.view.View;

import com.ixrilor.calendarview.CalendarView;

public class PrevMonthClickListener implements View.OnClickListener {
  public final CalendarView calendarView;

  public PrevMonthClickListener(CalendarView calendarView) {this.calendarView = calendarView;}
  @Override
  public void onClick(View v) {
    // The animations are set before showPrevious so that this flip uses them.
    calendarView.flipper.setInAnimation(calendarView.inFromLeft);
    calendarView.flipper.setOutAnimation(calendarView.outToRight);
    calendarView.flipper.showPrevious();
    calendarView.previousMonth();
  }
}
