/*
 * Dialog fragment listing rows of a Table through a MessageAdapter and showing the selected row's
 * message text. Subclasses bind messageView, listView and adapter; newInstance returns
 * UploadErrorDialog, which does that binding.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.adapter.MessageAdapter;
import app.data.Row;
import app.data.Table;

public class ListDialogFragment extends DialogFragment {
  public TextView messageView;
  public ListView listView;
  public Table dataSet;
  public MessageAdapter adapter;

  public void onItemClicked(AdapterView parent, View view, int position, long id) {
    MessageAdapter adapter = this.adapter;
    // Stores the tapped position as selected and redraws the list so the highlight moves; the same
    // position indexes dataSet.rows, so adapter and table must hold the same rows in the same
    // order.
    this.adapter.selectedPosition = adapter.selectedPosition = position;
    adapter.notifyDataSetChanged();
    TextView messageView = this.messageView;
    Row row = dataSet.rows.get(position);

    String message = row.getString(row.table.getFieldIndex("message"));
    messageView.setText(message);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    {
      int style, theme;
      super.onCreate(savedInstanceState);
      style = 1;
      theme = android.R.style.Theme_Holo_Light_Dialog;
      setStyle(style, theme);
    }
  }

  public static ListDialogFragment newInstance() {
    {
      return new UploadErrorDialog();
    }
  }

  @Override
  public void onResume() {
    {
      super.onResume();
    }
  }
}
