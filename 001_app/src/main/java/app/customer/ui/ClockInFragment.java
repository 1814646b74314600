/*
 * Binds this attendance screen's views and drives same-day sign-in and sign-out, with map markers
 * for both and for the company's area. onCreate registers the fragment with its own eventBus
 * notifier. onCreateView then sets rootView, and onViewCreated fires the notifier. The notifier
 * calls onViewChanged, which looks up the views through internalFindViewById and attaches the
 * click handlers. onViewChanged also loads today's record to restore the panels and markers, and
 * starts the per-second timer when a sign-in has no sign-out yet. startTime, endTime, signOutTime,
 * lastAddress and lastTime are shared between the restore step and the handlers, which decide from
 * them whether sign-out is allowed.
 */
package app.customer.ui;

import androidx.transition.AutoTransition;
import org.androidannotations.api.BackgroundExecutor;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;
import androidx.transition.TransitionManager;

import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.LocationUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.adapter.SimpleItemAdapter;
import app.sales.AttendanceSyncTask;
import app.sales.CompanyProfile;
import app.sales.StockPolicyParser;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.DatePickerDialog2;
import app.ui.dialog.ShortcutDateDialog;
import app.config.UserSession;
import app.data.Row;
import app.util.bind.ValueHelper;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class ClockInFragment extends ClockingInFragment implements HasViews, OnViewChangedListener {
    /**
     * Shows one line picked at random from the clock_in_proverbs array each time the views are
     * bound.
     */
    public TextView proverbText;
	
    /**
     * Called through eventBus from onViewCreated, so rootView is already set and every lookup
     * below resolves against the inflated layout.
     */
    @Override
	public void onViewChanged(HasViews viewFinder) {
		radioGroup = (RadioGroup) viewFinder.internalFindViewById(R.id.radioGroup_clock);
		searchIcon = (ImageView) viewFinder.internalFindViewById(R.id.imageView_clock_calendar);
		signInLayout = (LinearLayout) viewFinder.internalFindViewById(R.id.linearLayout_clock_attendance);
		recordList = (ListView) viewFinder.internalFindViewById(R.id.listView_clock_search);
		emptyView = (ScrollView) viewFinder.internalFindViewById(R.id.llEmpty);
		weekText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_date);
		proverbText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_proverb);
		clockTimeText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_workTime);
		timeText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_time);
		signInTimeText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_signDate);
		signInAddressText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_signAddress);
		signInArea = (RelativeLayout) viewFinder.internalFindViewById(R.id.relativeLayout_not_sign);
		signInPanel = (RelativeLayout) viewFinder.internalFindViewById(R.id.relativeLayout_sign);
		signOutAddressText = (TextView) viewFinder.internalFindViewById(R.id.text_clock_signOutAddress);
		signOutTimeText = (TextView) viewFinder.internalFindViewById(R.id.textView_clock_signOutDate);
		signOutArea = (RelativeLayout) viewFinder.internalFindViewById(R.id.relativeLayout_not_signOut);
		signOutPanel = (RelativeLayout) viewFinder.internalFindViewById(R.id.relativeLayout_signOut);
		signOutContainer = (LinearLayout) viewFinder.internalFindViewById(R.id.linearLayout_signAndSignOut);
		signOutButton = (Button) viewFinder.internalFindViewById(R.id.button_clock_signOut2);
		
		// Buttons that only need a click handler stay local and are never stored in fields.
		View btn_clock_sign = viewFinder.internalFindViewById(R.id.button_clock_sign);
		View btn_clock_signOut = viewFinder.internalFindViewById(R.id.button_clock_signOut);
		View btn_clock_returnLocation = viewFinder.internalFindViewById(R.id.imageView_clock_returnLocation);
		View btn_back = viewFinder.internalFindViewById(R.id.textView_title_back);
		
		// Each lookup can return null if rootView is null or the id is absent, so each listener is
		// attached only after a null check.
		if (searchIcon != null) {
		    searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShortcutDateDialog picker = DatePickerDialog2.newInstance();
                    // The chosen dates go straight to loadRecords, which refreshes the record
                    // list.
                    picker.listener = ClockInFragment.this::loadRecords;
                    picker.show(activity.getSupportFragmentManager(), null);
                }
            });
    	}
		
        if (btn_clock_sign != null) {
            // 实现签到
            btn_clock_sign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DeviceUtils.isNetworkAvailable()) {
                        UiHelper.showSnackbar(activity.coordinatorLayout, "请检查网络是否可用", 0);
                        return;
                    }
                    
                    // 需要定位权限
                    if (!activity.requestLocationPermission()) return;
                    
                    // Both coordinates stay 0 unless lastLocation passes isValidLocation, so the
                    // check below refuses sign-in without a usable fix.
                    double lat = 0;
                    double lng = 0;
                    String address = "";
                    if (LocationUtils.isValidLocation(lastLocation)) {
                        lat = lastLocation.getLatitude();
                        lng = lastLocation.getLongitude();
                        address = locationInfo.resolveAddress();
                    }
                    
                    // 判断是否可以正常获取到定位结果
                    if (lat == 0 || lng == 0) {
                        UiHelper.showSnackbar(activity.coordinatorLayout, "没有获取到定位的坐标，不允许签到", 0);
                        return;
                    }
                    
                    // signOutTime holds the time of this sign-in as HH:mm. The sign-out handlers
                    // use it when no stored sign-in time (startTime) exists yet.
                    signOutTime = DateUtils.format2(DateUtils.now(), "HH:mm");
                    signInTimeText.setText(signOutTime); // 签到日期
                    
                    // 签到地址
                    signInAddressText.setText(TextUtils.isEmpty(address) ? "没有获取到客户签到的定位地址" : address);
                    
                    // 为布局变化添加过渡动画
                    TransitionManager.beginDelayedTransition(signOutContainer, new AutoTransition());
                    
                    // If uploadQdRecord throws, the timer is not started, the panels keep their
                    // sign-in layout and the error message is shown in a toast.
                    try {
                        signOutRecorder.uploadQdRecord(""+lat, ""+lng, address); // 保存签到记录
                        
                        // First run after 100 ms, then 1000 ms after each run finishes, so the
                        // running work time refreshes about once a second.
                        timerExecutor.scheduleWithFixedDelay(timeoutTask, 100, 1000, TimeUnit.MILLISECONDS); // 开启定时器
                        
                        // 签到成功广播
                        Intent signIn = new Intent("action.ixrilor.signIn");
                        activity.sendBroadcast(signIn);
                        
                        UiHelper.showToast("签到成功！签到时间" + signOutTime);
                        
                        // Hides the not-signed-in area and shows the signed-in panel, as the
                        // restore step does when today's record already has a sign-in.
                        signInArea.setVisibility(View.GONE);
                        signInPanel.setVisibility(View.VISIBLE);
                        
                    } catch (Exception e) {
                        showToast(ValueHelper.newBuilder("签到失败：").append(e.getMessage()).toString());
                        e.printStackTrace();
                    }
                }
            });
        }
        
        // 签退按钮
        if (btn_clock_signOut != null) {
            btn_clock_signOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sign-out needs a sign-in first: either one loaded from today's record
                    // (startTime) or one made in this session (signOutTime).
                    if (!DeviceUtils.isNetworkAvailable()) {
                        UiHelper.showSnackbar(activity.coordinatorLayout, "请检查网络是否可用", 0);
                        return;
                    }
                    
                    // 没有签到的时候不能签退
                    if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(signOutTime)) {
                        UiHelper.showToast("请先签到，再签退");
                        return;
                    }
                    
                    // 需要定位权限
                    if (!activity.requestLocationPermission()) return;
                    
                    // 检查签到和签退的时间间隔，签退时间在签到时间的8小时之后
                    // 如果已经签到过了，用上次的签到时间；如果没有签到，用本次签到的时间
                    String dateTxt = !TextUtils.isEmpty(startTime) ? lastAddress : signOutTime;
                    Date signInDate = DateUtils.parseWithPattern(dateTxt, "HH:mm");
                    // 计算签到时间和签退时间间隔
                    String time = DateUtils.format2(DateUtils.now(), "HH:mm");
                    // Both times are parsed from HH:mm only, so they share the same base date and
                    // their difference is the time of day between them.
                    Date signOutDate = DateUtils.parseWithPattern(time, "HH:mm");
                    
                    long interval = signOutDate.getTime() - signInDate.getTime();
                    // Integer division by 3,600,000 ms truncates to whole hours. Example: signed
                    // in 09:00, now 16:30 gives 27,000,000 ms, which is 7 hours, below 8, so the
                    // confirm dialog appears. A sign-out past midnight (23:00 to 01:00) gives a
                    // negative interval and also asks.
                    boolean timeFlag = interval / (60 * 60 * 1000) < 8 ? false : true;
                    
                    // 如果签退时间和签到时间不足8小时
                    if (timeFlag == false) {
                        // 对话框确认是否签退
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                        builder.title = "签退";
                        builder.message = "您上班时间不到8个小时，您确定要签退吗？";
                        builder.positiveText = "确定";
                        builder.negativeText = "取消";
                        // The click-time string is captured, so the sign-out records when the
                        // button was pressed, not when the dialog was confirmed.
                        builder.onConfirmListener = dialog -> onSignInConfirmed(time, dialog);
                        builder.show();
                        
                    } else {
                        signOut(time);
                    }
                }
            });
        }
        
        if (signOutButton != null) {
            // 再次签退按钮
            signOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!DeviceUtils.isNetworkAvailable()) {
                        UiHelper.showSnackbar(activity.coordinatorLayout, "请检查网络是否可用", 0);
                        return;
                    }
                    
                    // 没有签到的时候不能签退
                    if (TextUtils.isEmpty(startTime) && TextUtils.isEmpty(signOutTime)) {
                        UiHelper.showToast("请先签到，再签退");
                        return;
                    }
                    
                    // 需要定位权限
                    if (!activity.requestLocationPermission()) return;
                    
                    // 当前时间
                    String time = DateUtils.format2(DateUtils.now(), "HH:mm");
                    
                    // 对话框确认是否再次签退
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.title = "签退";
                    builder.message = "您已经签退过，是否要再次签退？再次签退会覆盖上次的签退信息。";
                    
                    // When forceExit is true the confirm button reads "签退退出" instead of "签退".
                    String signOutText = "签退" + (forceExit == true ? "退出" : "");
                    builder.positiveText = signOutText;
                    builder.negativeText = "取消";
                    builder.onConfirmListener = dialog -> onSignOutConfirmed(time, dialog);
                    builder.show();
                }
            });
        }
        
        if (btn_clock_returnLocation != null) {
            // 重新定位
            btn_clock_returnLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The old fix is discarded, then stopping and starting the client issues a
                    // fresh one-shot request using the options set below.
                    lastLocation = null;
                    locationClient.stopLocation();
                    locationClient.startLocation();
                }
            });
        }
        
        if (btn_back != null) {
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The title back button does not pop the screen directly; it delegates to
                    // reloadData.
                    reloadData();
                }
            });
        }
        
        // 更新工作时长
        showWorkTime();
        
        // 查询今日的打卡记录
        try {
            // On failure clockRecord keeps its previous value and only the message is shown; the
            // restore block below is skipped when it is null or empty.
            clockRecord = signOutRecorder.queryToday();
        } catch (Exception e2) {
            showToast(e2.getMessage());
        }
        
        // 初始化定位，并设置定位条件
		locationClient = new AMapLocationClient(activity);
		// 初始化定位参数
		AMapLocationClientOption option = new AMapLocationClientOption();
		ValueHelper.configureLocationOption(option,AMapLocationClientOption.AMapLocationMode.Hight_Accuracy,false,false,true);
		// 设置只定位一次
		option.setOnceLocation(true);
		// Asks the client to return the most recent fix for that single request.
		option.setOnceLocationLatest(true);
		locationClient.setLocationOption(option);
		
		// 显示顶部的日期
        weekText.setText(DateUtils.format2(DateUtils.now(), "MM-dd"));
        
        map = mapView.getMap();
        UiSettings mapSettings = map.getUiSettings();
        mapSettings.setScaleControlsEnabled(true);
        
        // 今日打卡记录
        if (clockRecord != null && clockRecord.getRowCount() > 0) {
            // Only the first row of today's record is read; any further rows are ignored.
            Row current = clockRecord.getRow(0);
            // 签到日期
            startTime = current.getString(current.table.getFieldIndex("QDSJ"));
            // 签退日期
            endTime = current.getString(current.table.getFieldIndex("QTSJ"));
            // 签到坐标
            double lat = current.getDouble(current.table.getFieldIndex("ALiLat"), -1);
            double lng = current.getDouble(current.table.getFieldIndex("ALiLng"), -1);
            // 签到地址
            String qdAddr = current.getString(current.table.getFieldIndex("addr"));
            
            // 签退坐标
            double qtLat = current.getDouble(current.table.getFieldIndex("qtlatitude"), -1);
            double qtLng = current.getDouble(current.table.getFieldIndex("qtlongitude"), -1);
            // 签退地址
            String qtAddr = current.getString(current.table.getFieldIndex("QTAddr"));
            
            // 签到成功
            if (!TextUtils.isEmpty(startTime)) {
                // The stored value is a full date-time; only HH:mm is kept, so that the sign-out
                // handler and formatDuration compare times of day.
                Date date = DateUtils.parseDate(startTime);
                lastAddress = DateUtils.format2(date, "HH:mm");
                signInTimeText.setText(lastAddress); // 签到日期
                signInArea.setVisibility(View.GONE);
                signInPanel.setVisibility(View.VISIBLE);
            }
            
            // 签退成功
            if (!TextUtils.isEmpty(endTime) && !endTime.equals("2000-01-01")) {
                Date date = DateUtils.parseDate(endTime);
                lastTime = DateUtils.format2(date, "HH:mm");
                signOutTimeText.setText(lastTime); // 签退日期
                signOutArea.setVisibility(View.GONE);
                signOutPanel.setVisibility(View.VISIBLE);
            }
            
            // 签到坐标
            if (lat != 0 && lng != 0) {
                if (TextUtils.isEmpty(qdAddr)) qdAddr = "没有获取到客户签到的定位地址";
                signInAddressText.setText(qdAddr); // 设置签到地址
                JsonUtil.addMarker(R.drawable.sign_marker, lat, lng, map);
            }
            
            // 签退坐标
            if (qtLat != 0 && qtLng != 0) {
                if (TextUtils.isEmpty(qtAddr)) qtAddr = "没有获取到客户签退的定位地址";
                signOutAddressText.setText(qtAddr); // 设置签退地址
                JsonUtil.addMarker(R.drawable.signout_marker, qtLat, qtLng, map);
            }
        }
        
        // 添加公司的定位地址
        CompanyProfile profile = CompanyProfile.findById(UserSession.currentAccountId);
        // Without a profile or stored coordinates, no company marker is drawn.
        boolean hasCompanyCoords = profile != null && profile.aliLat != null && profile.aliLng != null;
        LatLng latLng = hasCompanyCoords ? new LatLng(profile.aliLat.doubleValue(), profile.aliLng.doubleValue()) : null;
        
        // The company marker and circle are considered only for a positive latitude. Profiles
        // without coordinates are skipped silently.
        if (hasCompanyCoords && !(latLng.latitude <= 0)) {
            StockPolicyParser config = profile.getCompanyConfig();
            // Without fwConfig the marker and circle are not drawn, and a message asks the user to
            // resave the company profile; it is skipped if another alert is already showing.
            if (config != null && config.fwConfig != null) {
                JsonUtil.addMarker(R.drawable.marker_company, latLng.latitude, latLng.longitude, map);
                
                CircleOptions cir = new CircleOptions();
                cir.center(latLng);
                // The fw value sets the circle radius in metres around the company point.
                cir.radius(config.fwConfig.fw);
                // An alpha of 25 out of 255 gives a fill of about 10% opacity; the 100-alpha
                // border stays visible.
                cir.fillColor(Color.argb(25, 36, 122, 175)); // 填充色
                cir.strokeColor(Color.argb(100, 19, 165, 255)); // 边框颜色
                cir.strokeWidth(1);
                map.addCircle(cir);
                
            } else {
                if (!UiHelper.isAlertShowing()) {
                    UiHelper.showMessage((MainActivity)UiHelper.currentActivity, "未找到公司档案信息，请到后台【公司档案】-【系统设置】重新保存后下载数据");
                }
            }
        }
        
        // The executor and task are created only here, so the sign-in handler, which schedules on
        // them, relies on this binding having finished.
        timerExecutor = Executors.newScheduledThreadPool(1);
        timeoutTask = new ClockTimerTask(this);
        
        // 已签到但未签退（签退时间为2000-01-01）
        if (!TextUtils.isEmpty(startTime) && endTime.equals("2000-01-01")) {
            // 启动定时器
            timerExecutor.scheduleWithFixedDelay(timeoutTask, 100, 1000, TimeUnit.MILLISECONDS);
        }
        
        // 都不为空且不是2000-01-01，表示已经签退
        if (!TextUtils.isEmpty(startTime) && !TextUtils.isEmpty(endTime) && !endTime.equals("2000-01-01")) {
            // 签到和签退都成功，计算签到和签退的时间间隔
            String txt = JsonUtil.formatDuration(lastAddress, lastTime);
            timeText.setText(txt);
        }
		
		// 随机获取一句经典名言并显示出来
        String[] proverbs = getResources().getStringArray(R.array.clock_in_proverbs);
        // nextInt(1000) gives 0 to 999 and the modulo maps it onto the array. Example: with 5
        // proverbs, 837 % 5 picks index 2.
        int maxValue = new Random().nextInt(1000);
        String proverb = proverbs[maxValue % proverbs.length];
        proverbText.setText(proverb);
        
        // The listener is attached before the first tab is checked.
        radioGroup.setOnCheckedChangeListener(this::onTabChanged);
        
        JsonUtil.checkRadio(radioGroup, 0);
	}
    
    /**
     * The notifier private to this fragment, which holds its view-changed listener until
     * onViewCreated fires it.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
    /**
     * The inflated view, set in onCreateView and cleared in onDestroyView; internalFindViewById
     * returns null while it is null.
     */
    public View rootView;
    
    /**
     * While the fragment is being created, this.eventBus is made the current notifier so the
     * registration goes into it. The previous notifier is restored afterwards so that other
     * components keep their own.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        // 临时替换当前通知器，并注册本页面的视图监听
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(this.eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        
        // Initialize defined values.
        recordAdapter = new SimpleItemAdapter(getActivity(), ClockInFragment.this);
        signOutRecorder = new AttendanceSyncTask(getActivity(), ClockInFragment.this);
        
        super.onCreate(bundle);
        
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    
    public ClockInFragment() {
        new HashMap<>();
    }
    
    /**
     * Returns null before onCreateView or after onDestroyView, because the lookup goes through
     * rootView.
     */
    @Override
    public <T extends View> T internalFindViewById(final int n) {
        if (this.rootView == null) {
            return null;
        }
        return (T)this.rootView.findViewById(n);
    }
    
    @Override
    public void showWorkTime() {
        // 在后台线程中更新工作时长
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    // The parent's implementation runs on the BackgroundExecutor thread. Any
                    // Throwable is handed to the default uncaught-exception handler instead of
                    // being lost on that thread.
                    ClockInFragment.super.showWorkTime();
                }
                catch (Throwable t) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
                }
            }
        });
    }
    
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        // The parent's view is kept if it returns one; otherwise fragment_clockingin_main is
        // inflated without attaching it to the container.
        if ((this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle)) == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_clockingin_main, viewGroup, false);
        }
        return this.rootView;
    }
    
    @Override
    public void onDestroyView() {
        // Every view reference is cleared so the fragment does not hold the destroyed view tree;
        // the click handlers' null checks rely on a later rebind.
        super.onDestroyView();
        this.rootView = null;
        
        this.radioGroup = null;
        this.searchIcon = null;
        this.signInLayout = null;
        this.recordList = null;
        this.emptyView = null;
        this.weekText = null;
        this.proverbText = null;
        this.clockTimeText = null;
        this.timeText = null;
        this.signInTimeText = null;
        this.signInAddressText = null;
        this.signInArea = null;
        this.signInPanel = null;
        this.signOutAddressText = null;
        this.signOutTimeText = null;
        this.signOutArea = null;
        this.signOutPanel = null;
        this.signOutContainer = null;
        this.signOutButton = null;
    }
    
    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        super.onViewCreated(view, bundle);
        // This call triggers onViewChanged, which needs the rootView assigned in onCreateView.
        this.eventBus.notifyViewChanged(this);
    }
}
