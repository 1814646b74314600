/*
 * Lists upload error rows and shows the message of the selected one, binding its views through an
 * OnViewChangedNotifier. onCreate makes this fragment's notifier current and registers it,
 * onCreateView inflates the layout into rootView, and onViewCreated fires onViewChanged, which
 * finds views through internalFindViewById, fills the adapter from dataSet and selects the first
 * row. onDestroyView clears the view references.
 */
package app.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.adapter.MessageAdapter;
import app.data.Row;
import app.data.Table;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UploadErrorDialog extends ListDialogFragment
    implements HasViews, OnViewChangedListener {
  public View rootView;
  public final OnViewChangedNotifier bindingHelper = new OnViewChangedNotifier();

  @Override
  public void onViewChanged(HasViews views) {
    messageView = (TextView) views.internalFindViewById(R.id.textView);
    this.listView = (ListView) views.internalFindViewById(R.id.listView);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView parent, View view, int position, long id) {
        onItemClicked(parent, view, position, id);
      }
    });
    // The first row is selected and its message shown on every view creation.
    adapter.selectedPosition = 0;
    Table dataSet = this.dataSet;
    // Without a dataSet the adapter keeps its old contents, but the lines below still read
    // dataSet, so it must be set before the view is created.
    if (dataSet != null) {
      MessageAdapter adapter = this.adapter;
      adapter.clear();
      adapter.addAll(dataSet.rows);
    }

    adapter.notifyDataSetChanged();
    TextView messageView = this.messageView;
    Table dataSet2 = this.dataSet;
    Row firstRow = dataSet2.getRow(0);

    messageView.setText(firstRow.getString(firstRow.table.getFieldIndex("message")));
  }

  @Override
  public void onCreate(Bundle savedState) {
    {
      // make this dialog's notifier current while the base class is created, then restore the previous one
      OnViewChangedNotifier bus = bindingHelper, previous = OnViewChangedNotifier.replaceNotifier(bus);
      OnViewChangedNotifier.registerOnViewChangedListener(this);
      // Built before super.onCreate so the adapter exists when the views are bound.
      adapter = new MessageAdapter(getActivity(), this);
      super.onCreate(savedState);
      OnViewChangedNotifier.replaceNotifier(previous);
    }
  }

  public UploadErrorDialog() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(int id) {
    {
      View view;
      // Returns null before onCreateView and after onDestroyView.
      return (view = rootView) == null ? null : (T) view.findViewById(id);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    {
      // A view from the base class wins; the layout is inflated only when it returns null.
      if ((rootView = super.onCreateView(inflater, container, savedState)) == null)
             {rootView = inflater.inflate(R.layout.upload_error_window, container, false);}
      return rootView;
    }
  }

  @Override
  public void onDestroyView() {
    {
      super.onDestroyView();

      rootView = null; messageView = null; listView = null;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedState) {
    {
      super.onViewCreated(view, savedState);
      // Runs the binding in onViewChanged now that rootView is set.
      bindingHelper.notifyViewChanged(this);
    }
  }
}
