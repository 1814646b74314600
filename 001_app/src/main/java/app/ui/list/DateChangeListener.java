/*
 * Calendar callback for a PromotionEditListItemView that shows the picked date in produceDateEdit,
 * stores it in the row's dyyscrq field and passes that field to copyEditFields.
 */
package app.ui.list;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class DateChangeListener implements CalendarPickerDialog.DateSelectListener {
  public final PromotionEditListItemView page;

  public DateChangeListener(PromotionEditListItemView page) {
    this.page = page;
  }

  @Override public void onDateSelected(Date date) {
    page.produceDateEdit.setText(DateUtils.formatDate(date));
    // The row receives the formatted text read back from the view, not the Date object, so dyyscrq
    // holds the same string the user sees.
    page.currentRow.values[page.currentRow.table.getFieldIndex("dyyscrq")] = page.produceDateEdit.getText().toString();
    page.copyEditFields(page.currentRow, new String[] { "dyyscrq" });
  }

  @Override public void onRangeSelected(Date date1, Date date2) {
    // For a range, only the start date is used.
    page.produceDateEdit.setText(DateUtils.formatDate(date1));
    page.currentRow.values[page.currentRow.table.getFieldIndex("dyyscrq")] = page.produceDateEdit.getText().toString();
    page.copyEditFields(page.currentRow, new String[] { "dyyscrq" });
  }
}
