/*
 * Writes a date chosen in the calendar picker, formatted by DateUtils.formatDate, into the remark
 * input of the SaleItemEditor it was built with, and ignores range selections.
 */
package app.sale.fragment2;

import app.ui.dialog.CalendarPickerDialog.DateSelectListener;
import app.util2.DateUtils;

import java.util.Date;

public class DatePickerCallback implements DateSelectListener {
   public final SaleItemEditor fragment;

   @Override
   public final void onDateSelected(Date date) {
      this.fragment.remarkInput.setText(DateUtils.formatDate(date));
   }

   @Override
   public final void onRangeSelected(Date start, Date end) {
   }

   public DatePickerCallback(SaleItemEditor fragmentIn) {
      this.fragment = fragmentIn;
   }
}
