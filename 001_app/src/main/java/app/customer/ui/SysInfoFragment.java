/*
 * Binds the views of a NetworkStatusFragment: the status labels, the server spinner and the
 * auto-choose check box. It then shows a loading dialog and posts message 0 to the StatusHandler
 * after 200 ms. When the check box is checked, the spinner is hidden and an empty store value is
 * written. When it is unchecked, the spinner is shown and the url of the selected configStore row
 * is written. Both branches then save the check-box state. The handler is created in onCreate,
 * before any view is bound.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.data.Row;
import app.main.MainActivity;
import app.util2.UiHelper;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SysInfoFragment extends NetworkStatusFragment implements HasViews , OnViewChangedListener {
  public final OnViewChangedNotifier binder = new OnViewChangedNotifier();

  public View rootView;

  @Override
  public void onViewChanged(final HasViews finder) {
    this.serverStatusText = (TextView)finder.internalFindViewById(R.id.lblWLZT);
    this.wifiStatusText = (TextView)finder.internalFindViewById(R.id.lblWIFI);
    this.mobileDataStatusText = (TextView)finder.internalFindViewById(R.id.lblYDSJ);
    this.gpsStatusText = (TextView)finder.internalFindViewById(R.id.lblGPS);
    this.companyNameText = (TextView)finder.internalFindViewById(R.id.lblRJGS);
    this.ipSpinner = (Spinner)finder.internalFindViewById(R.id.dropServer);
    this.ipText = (TextView)finder.internalFindViewById(R.id.lblFWIP);
    this.versionText = (TextView)finder.internalFindViewById(R.id.lblBBH);
    this.autoChooseBox = (CheckBox)finder.internalFindViewById(R.id.chkAutoChange);
    this.countText = (TextView)finder.internalFindViewById(R.id.lblPort);
    final View backButton = finder.internalFindViewById(R.id.textView_title_back);
    if (backButton != null) backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View p1) {
        // Back pops this fragment off the activity's stack.
        activity.popFragment(false, null, true);
      }
    });
    if (this.autoChooseBox != null) {
      autoChooseBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
          if (autoChooseBox.isChecked()) {
            ipSpinner.setVisibility(View.GONE);
            CurrentApplication.getAppComponent().getPrefs().getStore().put("").apply();
          } else {
            ipSpinner.setVisibility(View.VISIBLE);
            // With an empty configStore nothing is written, so the previously stored value stays.
            if (configStore.getRowCount() > 0) {
              // The spinner position is used directly as a configStore row index, so the spinner
              // must list the store's rows in the same order.
              final Row row = configStore.getRow(ipSpinner.getSelectedItemPosition());
              final String url = row.getString(row.table.getFieldIndex("url"));
              CurrentApplication.getAppComponent().getPrefs().getStore().put(url).apply();
            }

          }

          // The check-box flag is saved after the store value in both branches.
          CurrentApplication.getAppComponent().getPrefs().lineAutoChoose().put(autoChooseBox.isChecked()).apply();
        }
      });
    }

    this.title = "系统设置";
    // UiHelper.currentActivity is cast to MainActivity, so that activity must be the current one.
    final MainActivity activity = (MainActivity)UiHelper.currentActivity;
    UiHelper.showLoading(activity, "初始", "正在加载...请稍等！");
    // Further loading is left to the handler's message 0, posted 200 ms after the loading dialog
    // is shown.
    this.handler.sendEmptyMessageDelayed(0, 200);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(this.binder);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    // The handler must exist before super.onCreate and before view binding, because onViewChanged
    // posts to it.
    this.handler = new NetworkStatusFragment.StatusHandler(this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previous);
  }

  public SysInfoFragment() {
    // Leftover allocation of an unused map.
    new HashMap<>();
  }

  @Override
  public <T extends View >T  internalFindViewById(final int id) {
    T view;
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
      this.rootView = inflater.inflate(R.layout.fragment_sys_info, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    // Every view bound in onViewChanged is cleared here, so no old view is held after the view is
    // destroyed.
    super.onDestroyView();
    this.rootView = null;
    this.serverStatusText = null;
    this.wifiStatusText = null;
    this.mobileDataStatusText = null;
    this.gpsStatusText = null;
    this.companyNameText = null;
    this.ipSpinner = null;
    this.ipText = null;
    this.versionText = null;
    this.autoChooseBox = null;
    this.countText = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    this.binder.notifyViewChanged(this);
  }

}
