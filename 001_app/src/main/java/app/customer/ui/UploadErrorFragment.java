/*
 * Shows the list of upload messages and highlights the one named by a pending Intent. When the
 * views are bound and pendingData is an Intent, its msg extra fills the text view and the
 * notification with its id is cancelled. The shared UiHelper.messages table then fills the list.
 * The row whose id column equals the Intent's id is selected, its message field is shown and its
 * isRead flag is set. Any other pendingData leaves the list without an adapter.
 */
package app.customer.ui;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import app.adapter.MessageAdapter;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UploadErrorFragment extends MessageListFragment implements HasViews , OnViewChangedListener {
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public View rootView;

  @Override
  public void onViewChanged(final HasViews finder) {
    this.emptyView = (TextView)finder.internalFindViewById(R.id.textView);
    this.listView = (ListView)finder.internalFindViewById(R.id.listView);
    this.title = "数据上传信息";
    {
      final Object obj = this.pendingData;
      if (obj != null) {
        if (obj instanceof Intent) {
          final Intent intent = (Intent)obj;
          final String message = intent.getStringExtra("msg");
          // A missing id extra gives 0, which is still passed to cancel and still matched against
          // the table.
          final int id = intent.getIntExtra("id", 0);
          this.emptyView.setText(message);
          final NotificationManager manager = UiHelper.getNotificationManager(this.activity);
          manager.cancel(id);
          this.messageTable = UiHelper.messages;
          this.listView.setAdapter(this.messageAdapter);
          // Item clicks go to a MessageItemClickListener bound to this fragment.
          this.listView.setOnItemClickListener(new MessageItemClickListener(this));
          final MessageAdapter adapter = this.messageAdapter;
          final Table table = this.messageTable;
          // A null table leaves the adapter unchanged, but the loop below still calls getRowCount,
          // so UiHelper.messages must be set.
          if (table != null) {
            adapter.clear();
            adapter.addAll(table.rows);
          }
          // Every row with a matching id is handled; with duplicates the last match keeps the
          // selection and the text, and all of them are marked read.
          for (int i = 0; i < this.messageTable.getRowCount(); i++) {
            final Row row = this.messageTable.getRow(i);
            final int idValue = row.getInt(row.table.getFieldIndex("id"));
            if (idValue == id) {
              final MessageAdapter adapter2 = this.messageAdapter;
              adapter2.selectedPosition = i;
              adapter2.notifyDataSetChanged();
              final TextView view = this.emptyView;
              final Row row2 = this.messageTable.getRow(i);
              // The row's message field replaces the msg text that was set from the Intent.
              ValueHelper.setViewFromField(row2.table, "message", row2, view);
              // Marks the shown message as read in the shared table, so other users of
              // UiHelper.messages see the change.
              this.messageTable.getRow(i).setBoolean("isRead", true);
            }
          }
          // The outer return is reached only when pendingData is null or not an Intent.
          return;
        }
      }
    }
    return;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    FragmentActivity activity2 = getActivity();
    // The adapter is created in onCreate and survives view recreation; onViewChanged only refills
    // it.
    this.messageAdapter = new MessageAdapter(activity2, this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  public UploadErrorFragment() {
    // Leftover allocation of an unused map.
    new HashMap<>();
  }

  @Override
  public <T extends View >T  internalFindViewById(final int id) {
    T view;
    // A null rootView makes every lookup return null.
    if (this.rootView == null) {
      view = null;
    } else {
      view = this.rootView.findViewById(id);
    }

    return view;
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    this.rootView = super.onCreateView(inflater, container, savedInstanceState);
    if (this.rootView == null) {
      this.rootView = inflater.inflate(R.layout.upload_error_window, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.rootView = null;
    this.emptyView = null;
    this.listView = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.binder.notifyViewChanged(this);
  }

}
