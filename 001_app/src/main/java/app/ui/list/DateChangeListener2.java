/*
 * Writes a date picked in the calendar dialog into the owning SaleItemView7. The formatted date is
 * shown in its input, stored in the current row's dyyscrq field and then passed on through
 * copyEditFields; a range pick uses only its start date.
 */
package app.ui.list;

import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class DateChangeListener2 implements CalendarPickerDialog.DateSelectListener {
    public final SaleItemView7 owner;

    public DateChangeListener2(SaleItemView7 owner) {
        this.owner = owner;
    }
    /*点击单天回调*/
    @Override
    public void onDateSelected(Date date) {
        owner.dateInput.setText(DateUtils.formatDate(date));
        // The stored value is read back from the input, so the row holds exactly the displayed
        // text.
        owner.currentRow.values[owner.currentRow.table.getFieldIndex("dyyscrq")] = owner.dateInput.getText().toString();
        this.owner.copyEditFields(this.owner.currentRow, new String[]{"dyyscrq"});
    }

    /*点击选择范围回调*/
    @Override
    public void onRangeSelected(Date startDate, Date endDate) {
        owner.dateInput.setText(DateUtils.formatDate(startDate));
        owner.currentRow.values[owner.currentRow.table.getFieldIndex("dyyscrq")] = owner.dateInput.getText().toString();
        this.owner.copyEditFields(this.owner.currentRow, new String[]{"dyyscrq"});
    }

}
