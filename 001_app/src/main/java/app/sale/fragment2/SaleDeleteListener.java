/*
 * When the delete prompt is confirmed, clears the editor's current record, tells the editor's
 * change listener that the record went from that row to null, then asks the activity to refresh. A
 * declined prompt does nothing.
 */
package app.sale.fragment2;

import app.data.Row;
import app.ui.dialog.ConfirmDialog.ConfirmListener;

public class SaleDeleteListener implements ConfirmListener {
   public final SaleItemEditor fragment;

   @Override
   public final void onConfirm(boolean confirmed) {
      if (confirmed) {
         SaleItemEditor editor = this.fragment;
         // The record is captured before both clearRecord calls, so the change listener still
         // receives the old row.
         Row record = editor.editingRecord;
         editor.clearRecord(record);
         editor.clearRecord((Row) null);
         editor.onChangeListener.applyBoth(record, null);
         this.fragment.activity.refreshState(false, null, true);
      }

   }

   public SaleDeleteListener(SaleItemEditor fragmentIn) {
      this.fragment = fragmentIn;
   }
}
