/*
 * Receives dates from a calendar picker for a SaleProductEditView. The date is shown formatted in
 * the form's produceDateText, and that same text is stored in the row's ProduceDate field.
 * copyEditRowFields then receives only that one field.
 */
package app.ui.list;

import app.data.Row;
import app.ui.dialog.CalendarPickerDialog;
import app.util2.DateUtils;

import java.util.Date;

public class ProduceDateListener2 implements CalendarPickerDialog.DateSelectListener {

    public final SaleProductEditView form;

    @Override
    public void onDateSelected(Date date) {
        this.form.produceDateText.setText(DateUtils.formatDate(date));
        Row row = this.form.rowData;
        // The stored value is read back from the text view, so the row holds exactly the formatted
        // string on screen.
        row.values[row.table.getFieldIndex("ProduceDate")] = this.form.produceDateText.getText().toString();
        this.form.copyEditRowFields(this.form.rowData, new String[]{"ProduceDate"});
    }

    @Override
    public void onRangeSelected(Date date1, Date date2) {
        // For a range, only the start date is used and the end date is ignored.
        this.form.produceDateText.setText(DateUtils.formatDate(date1));
        Row row = this.form.rowData;
        row.values[row.table.getFieldIndex("ProduceDate")] = this.form.produceDateText.getText().toString();
        this.form.copyEditRowFields(this.form.rowData, new String[]{"ProduceDate"});
    }

    public ProduceDateListener2(SaleProductEditView form) {
        this.form = form;
    }
}
