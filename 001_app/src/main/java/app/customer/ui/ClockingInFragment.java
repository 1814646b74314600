/*
 * Runs the attendance sign-in and sign-out screen. An AMap location client feeds
 * onLocationChanged, which keeps the latest valid fix in lastLocation and rebuilds locationInfo
 * from it. signOut reads that state: it refuses to sign out without coordinates, stops the timer,
 * shows the result and uploads the record through AttendanceSync. A radio group switches between
 * the sign panel and a history list of XS_YWYKQZB rows for the current salesman, and loadRecords
 * narrows that list to a date range. Location updates and the map view follow onResume and
 * onPause.
 */
package app.customer.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.transition.AutoTransition;
import d.t.JsonUtil;
import androidx.transition.TransitionManager;

import app.dialog.BaseFragment;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.LocationUtils;
import app.util2.UiUtils;
import app.adapter.SimpleItemAdapter;
import app.config.UserSession;
import app.data.Table;
import app.location.LocationInfo;
import app.sales.AttendanceSync;

import java.util.Date;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;

public class ClockingInFragment extends BaseFragment implements AMapLocationListener {
    public TextView clockTimeText;
    public TextView weekText;
    public TextView timeText;
    public Button signOutButton;

    public LinearLayout signInLayout;
    public ListView recordList;
    public ImageView searchIcon;
    public RadioGroup radioGroup;
    public ScrollView emptyView;

    public RelativeLayout signInArea;
    public RelativeLayout signOutArea;
    public TextView addressText;

    public SimpleItemAdapter recordAdapter;
    public boolean firstLoad = true;

    /**
     * The upper bound is exclusive and moved one day forward, so that for an end day D the query
     * uses RQ < D+1 in yyyy-MM-dd form and rows from any time on D are included.
     */
    public void loadRecords(Date start, Date end) {
        String startDate = DateUtils.format2(start, "yyyy-MM-dd");
        String endDate = DateUtils.format2(DateUtils.addDays(end, 1), "yyyy-MM-dd");

        String sql = "select * from XS_YWYKQZB  where YWYID= ? and RQ>=? and RQ<? order by RQ desc";
        String[] args = new String[] {UserSession.salesmanGuid.toString(), startDate, endDate};
        // Only the first table of the result is used; its rows replace everything the adapter
        // held.
        Table table = DbUtils.queryHelper(sql, args).getTable(0);

        ArrayAdapter adapter = recordAdapter;
        adapter.clear();
        adapter.addAll(table.rows);
        recordAdapter.notifyDataSetChanged();
    }

    public TextView signInTimeText;
    public TextView signInAddressText;
    public TextView signOutTimeText;
    public TextView signOutAddressText;

    public RelativeLayout signInPanel;
    public RelativeLayout signOutPanel;
    public LinearLayout signOutContainer;

    public AttendanceSync signOutRecorder;
    public Table clockRecord;
    public String lastTime;
    public String signOutTime;
    public String startTime;
    public String endTime;
    public String lastAddress;
    public TextureMapView mapView;
    public AMap map;

    public static ClockInFragment newInstance() {
        return new ClockInFragment();
    }

    /**
     * signOutTime is only displayed and placed in the toast; the upload sends the coordinates and
     * the resolved address.
     */
    public final void signOut(String signOutTime) {
        // Coordinates stay 0.0 unless lastLocation passes LocationUtils.isValidLocation, so a
        // missing or invalid fix ends in the rejection below.
        double latitude = 0.0;
        double longitude = 0.0;
        String address = "";
        if (LocationUtils.isValidLocation(lastLocation)) {
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            address = locationInfo.resolveAddress();
        }

        // A zero latitude or longitude counts as no fix, so sign-out stops here with a snackbar
        // before the timer is touched or anything is uploaded.
        if (latitude == 0.0 || longitude == 0.0) {
            UiUtils.showSnackbar(activity.coordinatorLayout, "没有获取到定位的坐标，不允许签退", 0);
            return;
        }

        // 关闭定时器
        timerExecutor.shutdown();
        // Both the executor and the task are stopped before the upload, so the timer stays stopped
        // even when the upload then fails.
        timeoutTask.cancel();

        signOutTimeText.setText(signOutTime);
        signOutAddressText.setText(TextUtils.isEmpty(address) ? "没有获取到客户签退的定位地址" : address);

        // Animates the panel visibility changes made below inside signOutContainer.
        TransitionManager.beginDelayedTransition(signOutContainer, new AutoTransition());

        try {
            // Coordinates are sent as decimal strings. If this call throws, the broadcast, success
            // toast and panel switch are skipped and only the failure toast is shown.
            signOutRecorder.uploadQtRecord("" + latitude, "" + longitude, address);

            // 签退成功后发送广播
            Intent intent = new Intent("action.ixrilor.signOut");
            activity.sendBroadcast(intent);

            UiUtils.showToast("签退成功！签退时间" + signOutTime + (forceExit ? "。正在退出系统..." : ""));
            signInPanel.setVisibility(View.GONE);
            // 显示签退结果
            signOutPanel.setVisibility(View.VISIBLE);

            // In force-exit mode the button is disabled to block a second sign-out, and
            // CurrentApplication.startServices runs 2000 ms later through a Runnable posted on
            // radioGroup.
            if (forceExit) {
                signOutButton.setEnabled(false);
                radioGroup.postDelayed(new Runnable() {
                    public void run() {
                        CurrentApplication.startServices();
                    }
                }, 2000L);
            }
        } catch (Exception e) {
            e.printStackTrace();
            showToast("签退失败：" + e.getMessage());
        }
    }

    /**
     * The sign tab shows the sign-in layout and hides the search icon and history list; the search
     * tab does the reverse.
     */
    public void onTabChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case com.ixrilor.fenxiao.R.id.radioButton_clock_sign:
                searchIcon.setVisibility(View.GONE);
                signInLayout.setVisibility(View.VISIBLE);
                recordList.setVisibility(View.GONE);
                break;
            case com.ixrilor.fenxiao.R.id.radioButton_clock_search:
                searchIcon.setVisibility(View.VISIBLE);
                signInLayout.setVisibility(View.GONE);
                recordList.setVisibility(View.VISIBLE);

                // The unfiltered history, newest RQ first, is queried only on the first visit to
                // the search tab. Later visits keep the list as it is, including any date-filtered
                // result from loadRecords.
                if (firstLoad) {
                    String sql = "select * from  XS_YWYKQZB where YWYID= ? order by  RQ  desc";
                    String[] args = new String[] {UserSession.salesmanGuid.toString()};
                    Table table = DbUtils.queryHelper(sql, args).getTable(0);

                    ArrayAdapter adapter = recordAdapter;
                    adapter.clear();
                    adapter.addAll(table.rows);
                    // The empty view is shown when the query returns no rows.
                    recordList.setEmptyView(emptyView);
                    recordList.setAdapter(recordAdapter);
                    firstLoad = false;
                }
                break;
            default:
        }
    }

    /**
     * Both confirmation callbacks ignore a false flag; otherwise they pass the chosen time to
     * signOut.
     */
    public void onSignInConfirmed(String clockTime, boolean times) {
        if (!times) {
            return;
        }

        signOut(clockTime);
    }

    public void onSignOutConfirmed(String clockTime, boolean times) {
        if (!times) {
            return;
        }

        signOut(clockTime);
    }

    /**
     * Bound to the looper of the thread that creates the fragment. Each message carries an address
     * string in obj; an empty string, or an addressText that is null, leaves the text unchanged.
     */
    public Handler uiHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            String address = (String)message.obj;
            if (!TextUtils.isEmpty(address) && addressText != null) {
                addressText.setText(address);
            }
        }
    };

    /**
     * The configured work time is read as an eight-character HHmmHHmm string; for example
     * "08301730" is shown as 08:30-17:30. A string shorter than eight characters makes substring
     * throw.
     */
    public void showWorkTime() {
        String workTime = UserSession.getLoginTimeFromConfig();
        String startHours = workTime.substring(0, 2);
        String startMinutes = workTime.substring(2, 4);
        String endHours = workTime.substring(4, 6);
        String endMinutes = workTime.substring(6, 8);

        // The text is set on the UI thread, so this method may be called from a background thread.
        activity.runOnUiThread(()-> {
            clockTimeText.setText(String.format("%s:%s-%s:%s", startHours, startMinutes, endHours, endMinutes));
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent. The map view receives onCreate with the saved state here,
        // before its onResume, onPause and onDestroy calls elsewhere in this class.
        View contentView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_clockingin_main, (ViewGroup)null);
        mapView = (TextureMapView)contentView.findViewById(com.ixrilor.fenxiao.R.id.textureMapView_clock);
        mapView.onCreate(savedInstanceState);
        return contentView;
    }

    public void onDestroy() {
        super.onDestroy();

        timerExecutor.shutdown();
        timeoutTask.cancel();
        // Removes any pending address messages, so none reach the views after the fragment is
        // destroyed.
        uiHandler.removeCallbacksAndMessages(null);

        if (mapView != null)
            mapView.onDestroy();
    }

    /**
     * locationClient must be assigned before onResume, which registers the listener and starts
     * location.
     */
    public AMapLocationClient locationClient = null;
    public AMapLocation lastLocation = null;
    public LocationInfo locationInfo = null;

    /**
     * 强制退出系统
     */
    public boolean forceExit = false;

    /**
     * Invalid fixes and a repeat of the same object are ignored. Any other fix becomes
     * lastLocation and locationInfo is rebuilt from it. Only the first accepted fix moves the map;
     * later fixes update state without panning.
     */
    public void onLocationChanged(AMapLocation aMapLocation) {
        if (!LocationUtils.isValidLocation(aMapLocation)) {
            return;
        }

        // 同一个定位对象，跳过
        if (lastLocation != null && lastLocation == aMapLocation) {
            return;
        }

        // 缓存最后的当前位置
        AMapLocation prevLocation = lastLocation;

        // 更新最后的位置
        lastLocation = aMapLocation;

        // 第一次获取到的位置，显示到地图
        if (prevLocation == null) {
            // 初始化位置信息
            locationInfo = new LocationInfo(aMapLocation);
            // 在地图上显示初始定位的位置
            JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), map, aMapLocation.getAccuracy());
            JsonUtil.moveMapTo(aMapLocation.getLatitude(), aMapLocation.getLongitude(), map);
            return;
        }else {
            // 初始化位置信息
            locationInfo = new LocationInfo(aMapLocation);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Updates stop while paused and restart in onResume, so lastLocation holds the last fix
        // received before the pause.
        locationClient.unRegisterLocationListener(this);
        locationClient.stopLocation();
        mapView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        locationClient.setLocationListener(this);
        locationClient.startLocation();
        mapView.onResume();
    }

    /**
     * signOut and onDestroy call into both timeoutTask and timerExecutor, so both must be set
     * before either of those runs.
     */
    public TimerTask timeoutTask;
    public ScheduledExecutorService timerExecutor;
}
