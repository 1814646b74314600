/*
 * Runs a login screen that checks the entered credentials and then signs the user in. It first
 * tries an encrypted HTTP request, falls back to a socket login, and can instead check the user
 * offline against the locally stored user row. doLogin validates input, stores userName and
 * password in fields, and subscribes loginObservable on an IO thread. Its results reach
 * loginCallback, which vets the returned row, copies its columns into the static UserSession,
 * resets local state when the user or salesman changed, and then calls enterHome. enterHome picks
 * the next fragment from UserSession.currentSaleType. The offline path, checkOfflineLogin, fills
 * the same UserSession fields from local columns, so the two paths must stay in step.
 */
package app.customer.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.jpush.android.api.JPushInterface;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.service.GpsService_;

import androidx.appcompat.widget.PopupMenu;
import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.net.Settings2;
import app.util2.GuidHelper;
import app.util2.AppUtils;
import app.util2.UiHelper;
import app.util2.PrefsUtils;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.DeviceUtils;
import app.util2.DesUtils;
import app.util2.ConvertUtils;
import app.util2.FileUtils;
import app.config.UserSession;
import app.config.LocateMode;
import app.config.DeliveryMode;
import app.config.AppConfig;
import app.config.TextTriple;
import app.sales.query.SalesQueries;
import app.sales.query.ArchiveDownloader;
import app.net.tcp.SocketClient;
import app.data.Table;
import app.data.Row;
import app.data.ResultSet;
import comm.packet.Packet;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;


import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment {
    /**
     * doLogin refuses to go on while this box is unchecked and prompts to accept the service
     * agreement and privacy policy.
     */
    public CheckBox fwxyCheckBox;

    /**
     * Copied from the trimmed edit text by doLogin just before subscribing; loginObservable sends
     * it and loginCallback later compares the server's password column against it and saves it as
     * the last login name.
     */
    public String userName;
    /**
     * Sent in the login request, then compared with the server row's mm column and stored in
     * preferences when remember-password is checked.
     */
    public String password;
    /**
     * Filled only by the socket fallback inside loginObservable; it stays null when the HTTP path
     * succeeded or the socket call returned nothing, and null is reported as error "1".
     */
    public Packet response;
    /**
     * Reset to false at the start of each online attempt; while true, loginCallback drops both
     * results and errors so a cancelled login has no effect.
     */
    public boolean loginAborted = false;
    public PopupMenu resetMenu;
    /**
     * Obtained fresh from UiHelper.getServerConfig for each fallback attempt and disconnected
     * right after its single login call.
     */
    public SocketClient socketClient;
    /**
     * Its state is saved as rpChecked after a successful online login, and only a checked box
     * saves the password itself.
     */
    public CheckBox rememberPasswordBox;
    public CheckBox autoLogonBox;
    public EditText passwordEdit;
    public EditText usernameEdit;
    public TextView versionText;
    public TextView companyNameText;
    public TextView companyWebSiteText;
    public ImageView logoImage;
    public ImageView moreMenuButton;
    public TextView fwxyText;

    public static LoginFragment2 newInstance() {
        return new LoginFragment2();
    }

    /**
     * On an Enter key-down it clears focus from the user name field and moves it to the password
     * field; returning false leaves the key event to the default handling as well.
     */
    public boolean onPasswordKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            this.usernameEdit.clearFocus();
            UiHelper.requestFocus(passwordEdit, false);
        }
        return false;
    }
    /**
     * Final step of every successful login, whether online, offline fallback or onPreLoad. It
     * updates version bookkeeping, then routes by sale type code: codes 604 and 609 with no
     * vehicle id go to the vehicle dispatch page, the five listed codes go to the dashboard and
     * start GPS tracking, and any other code only shows an error.
     */
    public final void enterHome(){
        try{
            // Runs before anything else so old records are gone before the home screen loads.
            SalesQueries.purgeExpiredRecords();
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = packageInfo.versionName;
            String oldVersion = AppConfig.readConfigNode("version", "");
            // When the installed versionName differs from the stored one, the last-update marker
            // is reset to 1900-01-01; loginCallback skips its user-switch checks while that marker
            // contains "1900".
            if (!version.equals(oldVersion)) {
                AppConfig.writeConfigNode("Gxsj", "1900-01-01");
                AppConfig.lastUpdate = "1900-01-01";
                AppConfig.writeConfigNode("Version", version);
            }
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        UiHelper.showProgress("登录成功，正在加载主界面......");
        int saleType = UserSession.currentSaleType.code;
        // loginUserId holds the vehicle id (CLID) from the login row, so an empty GUID means no
        // vehicle is assigned; these users get the dispatch page instead of the dashboard.
        if ((saleType == 604 || saleType == 609) && UserSession.loginUserId.equals(GuidHelper.emptyGuid())) {
            UiHelper.dismissProgress();

            this.activity.pushFragment(VehicleDispatchPage.newInstance(), false);
            return;
        }
        switch (saleType) {
            case 603:
            case 604:
            case 605:
            case 607:
            case 609:
                PreSellDesktopFragment dashboard =SalesDashboardFragment.newInstance();
                // The service-running flag is persisted before the dashboard is pushed and the GPS
                // service is started.
                CurrentApplication.getAppComponent().edit().serviceRunning().put(true).apply();
                activity.pushFragment(dashboard, false);
                activity.locationManager = (LocationManager) LoginFragment.this.activity.getSystemService("location");
                // Watches the secure location_providers_allowed setting so the activity's observer
                // hears when the user turns location providers on or off.
                activity.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("location_providers_allowed"), false, LoginFragment.this.activity.gpsSettingsObserver);
                // From Android O on, a background app may not start a plain service, so the GPS
                // service is started as a foreground service; older versions use the plain start.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent i = new Intent();
                    i.setClass(LoginFragment.this.activity, GpsService_.class);
                    activity.startForegroundService(i);
                } else {
                    GpsService_.intent(activity).start();
                }
                UiHelper.dismissProgress();
                // A .nomedia file keeps the Android media scanner from indexing a folder; the
                // product photo and shop front folders each get one so their pictures stay out of
                // the gallery.
                String nofile = AppConfig.baseDir + ".nomedia";
                if (FileUtils.isEmptyString(nofile)){
                        FileUtils.deleteFile(nofile);
                }
                String goodsPicDir = AppConfig.getAttachmentDir() +
                        "产品照片/";
                nofile = goodsPicDir + ".nomedia";
                FileUtils.isEmptyString(nofile);
                FileUtils.createFile(nofile);

                String customerPicDir = AppConfig.getAttachmentDir() +
                        "客户店面/";
                nofile = customerPicDir + ".nomedia";
                if (!FileUtils.isEmptyString(nofile))
                    FileUtils.createFile(nofile);
                // Returning here skips the fallback error below, which is reached only for a sale
                // type code other than the five cases.
                return;
        }
        UiHelper.showMessage(LoginFragment.this.activity, "用户类型既不是手持终端车辆配送也不是手持终端车辆销售,请先核实用户类型!");
        UiHelper.dismissProgress();

    }
    /**
     * Login button handler. Before any network work it asks once for READ_PHONE_NUMBERS (Android O
     * and later) and once for READ_PHONE_STATE, counting each request in shared preferences. A
     * request ends the call, so the user must press login again; once a counter reaches 1, login
     * goes on even without the grant.
     */
    public void doLogin() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_PHONE_NUMBERS") != PackageManager.PERMISSION_GRANTED) {


            int i = CurrentApplication.getAppComponent().getSharedPreferences().getInt("read_phone_number", 0);
            if (i < 1) {
                ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.READ_PHONE_NUMBERS"}, 0);
                CurrentApplication.getAppComponent().getSharedPreferences().edit().putInt("read_phone_number", i + 1).apply();
                return;
            }
        }
        if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
            int i = CurrentApplication.getAppComponent().getSharedPreferences().getInt("read_phone_state", 0);
            if (i < 1) {
                ActivityCompat.requestPermissions(this.activity, new String[]{"android.permission.READ_PHONE_STATE"}, 0);
                CurrentApplication.getAppComponent().getSharedPreferences().edit().putInt("read_phone_state", i + 1).apply();
                return;
            }
        }
        // Drops a second tap that arrives within 500 ms so two logins are not started.
        if (UiHelper.isDoubleClick(500)) {
            return;
        }
        if (!fwxyCheckBox.isChecked()) {
            UiHelper.showMessage(this.activity, "登录前请先阅读并同意服务协议和隐私政策!");
            return;
        }
        // Both inputs are trimmed, so a value of only spaces counts as empty and is rejected with
        // focus moved to that field.
        final String username = this.usernameEdit.getText().toString().trim();
        final String password = this.passwordEdit.getText().toString().trim();
        if ("".equals(username)) {
            UiHelper.showMessageAndFocus(getActivity(), "用户名不能为空。", usernameEdit);
            return;
        }
        if ("".equals(password)) {
            UiHelper.showMessageAndFocus(getActivity(), "密码不能为空。", passwordEdit);
            return;
        }
        // Stored before the network check so the offline path, which never reaches the field
        // assignments below, still sees the name and password; lastErrorMessage holds the name
        // that loginCallback later looks up in XT_YH.
        UserSession.lastErrorMessage = username;
        UserSession.userName = username;
        UserSession.lastSaveResult = password;
        // Without a network the user chooses between opening system settings and logging in
        // offline; both choices end this call, and after opening settings the user has to press
        // login again.
        if (!DeviceUtils.isNetworkAvailable()) {
            if(UiHelper.showConfirm(this.activity, "提示",
                    "网络可能未开启：点击确定开启WIFI或移动数据，点击取消离线登录。", "开启网络", "离线登录")){
                LoginFragment.this.activity.startActivity(new Intent("android.settings.SETTINGS"));
            } else {
                LoginFragment.this.offlineLogin(username, password);
            }
            return;
        }
        // These fields must be set before subscribing because loginObservable reads them on the IO
        // thread.
        this.userName = username;
        this.password = password;
        this.loginAborted = false;
        UiHelper.showLoading(this.activity, "登录", "正在登录，请稍等...");
        UiHelper.sendDialogMessage("", "", 0, -1, new DialogCancelListener(this));
        // subscribeOn with no observeOn means every loginCallback method runs on the IO thread
        // that ran subscribe, and onNext runs inside the emitter call.
        loginObservable.subscribeOn(Schedulers.io())
                .subscribe(loginCallback);

    }
    /**
     * Created once as a field, so each subscribe reruns the whole login. Failures are reported as
     * a Throwable whose message is "1" or "2" and whose cause carries the text for the user. "1"
     * marks a failure where loginCallback offers offline login, and "2" marks a refusal that is
     * only shown.
     */
    public Observable<Table> loginObservable=Observable.create(new ObservableOnSubscribe<Table>() {
        @Override
        public void subscribe(ObservableEmitter<Table> e) {
            try {
                UiHelper.showLoading(LoginFragment.this.activity, "登录", "正在进行登录验证，请稍候......");
                TextTriple loginInfo;
                try {
                    loginInfo = new TextTriple();
                    // The triple carries the activity's time key, name and password; the HTTP
                    // request sends the key as lastKey and the socket fallback sends the whole
                    // triple.
                    loginInfo.title = LoginFragment.this.activity.getTimeKey();
                    loginInfo.subtitle = LoginFragment.this.userName;
                    loginInfo.detail = LoginFragment.this.password;
                    try {
                        ArchiveDownloader httpHelper = new ArchiveDownloader();
                        // The request is a single map of device, version and credential fields,
                        // wrapped in a one-element list, serialized to JSON, DES-encrypted with
                        // DesUtils.KEY and posted as the yhlogin request.
                        HashMap<String, Object> m_yh = new HashMap();
                        m_yh.put("versionCode", "" + AppUtils.getVersionCode());
                        m_yh.put("type", "android");
                        m_yh.put("key", AppConfig.uuidAltTwo.toString());
                        m_yh.put("lastKey", loginInfo.title);
                        m_yh.put("mobileid", DeviceUtils.getDeviceId2());
                        m_yh.put("mobileName", Build.MODEL);
                        m_yh.put("phone", DeviceUtils.getPhoneNumber());
                        m_yh.put("versionName", AppUtils.getVersionName());
                        m_yh.put("sdkversionName", Build.VERSION.RELEASE);
                        m_yh.put("userName", loginInfo.subtitle);
                        m_yh.put("userPwd", loginInfo.detail);
                        List<HashMap<String, Object>> params = new ArrayList<HashMap<String, Object>>();
                        params.add(m_yh);
                        String json = JsonUtil.toJson(params);
                        String content = DesUtils.encrypt(json, DesUtils.KEY);
                        Settings2 rm2 = httpHelper.requestWithTimeout("yhlogin", content);
                        // Code 0 means success and the first table of the result goes to onNext;
                        // any other code is a "2" failure carrying the server's name text.
                        if (rm2.code == 0) {
                            Table tab = rm2.source.getTable(0);
                            e.onNext(tab);
                        } else {
                            e.onError(new Throwable("2", new Throwable(rm2.name)));
                        }
                        // Returning here skips the socket path; the finally block still calls
                        // onComplete.
                        return;
                    } catch (Exception e1) {
                        // 在线登录失败时改用服务器直连登录
                        SalesQueries.writeLog("web在线登录失败", e1.getMessage());
                        // Any exception in the HTTP path, a timeout included, falls back to a
                        // direct socket login with the same triple; its reply is left in response
                        // and checked below.
                        socketClient = UiHelper.getServerConfig();
                        LoginFragment.this.response = socketClient.login(loginInfo);
                        socketClient.disconnect();
                    }
                } catch (Exception e3) {
                    SalesQueries.writeLog("登录失败", "登录请求错误，转入离线登录。错误信息：" + e3.toString());
                    e.onError(new Throwable("1", new Throwable(e3.getMessage())));
                    return;
                }

                // A null reply from the socket login is also a "1" failure, with the network state
                // written to the log.
                if (LoginFragment.this.response == null) {
                    SalesQueries.writeLog("登录失败", "submit_resp == null 为能正常获取返回值。网络连接：" + UiHelper.getNetworkState());
                    e.onError(new Throwable("1", new Throwable("登录失败！未能正常获取用户数据！")));
                } else {
                    // A nonzero packet type means the server refused; its parsed name text becomes
                    // a "2" failure.
                    if (LoginFragment.this.response.type != 0) {
                        Settings2 rm2 = JsonUtil.parseResponse(response.text);
                        e.onError(new Throwable("2", new Throwable(rm2.name)));
                    } else {
                        try {
                            Table tab = JsonUtil.parseResponse(response.text).source.getTable(0);
                            // A reply with no rows is treated as an unknown user rather than
                            // passed to onNext, because onNext reads row 0 directly.
                            if (tab.getRowCount() > 0) {
                                e.onNext(tab);
                            } else {
                                e.onError(new Throwable("2", new Throwable("登录失败，请重试！未找到用户记录！")));
                            }
                        } catch (JSONException jsonException) {
                            e.onError(new Throwable("1", new Throwable(jsonException.getMessage())));
                            jsonException.printStackTrace();
                        }
                    }
                }

            } catch (Exception e2) {
                e.onError(new Throwable("2", new Throwable(e2.getMessage())));
            } finally {
                // RxJava's create emitter ignores onComplete after onError, so
                // loginCallback.onComplete runs only on the success path.
                e.onComplete();
            }

        }
    });
    /**
     * Receives the user table from loginObservable. onNext checks the row and builds the session;
     * failures found in it go straight to this observer's own onError, not through the emitter.
     */
    public Observer<Table> loginCallback=new Observer<Table>() {
        @Override
        public void onSubscribe(Disposable disposable) {

        }

        @Override
        public void onNext(Table table) {
            // A cancelled login ignores a late result.
            if (LoginFragment.this.loginAborted) {
                return;
            }
            Row row = table.getRow(0);
            String password = row.getString(row.table.getFieldIndex("mm"));
            boolean sfzf = row.getBoolean("sfzf");
            UUID CLID = row.getUuid(row.table.getFieldIndex("CLID"));
            UUID YWYID = row.getUuid(row.table.getFieldIndex("YWYID"));
            int YHZCLX = row.getInt(row.table.getFieldIndex("YHZCLX"));
            UUID CKID = row.getUuid(row.table.getFieldIndex("CKID"));

            Date X = row.getDate(row.table.getFieldIndex("SERVERDATE"));
            // Absolute gap in milliseconds between device and server clocks, used below once the
            // account checks pass.
            long difference = Math.abs(System.currentTimeMillis() - X.getTime());
            // The checks run in order and the first one that fails is reported as a "2" error:
            // password mismatch, disabled user, then the vehicle, warehouse and salesman checks,
            // which apply only to the account type codes named in each condition.
            if (!password.trim().equals(LoginFragment.this.password.trim())) {
                onError(new Throwable("2", new Throwable("用户名或密码错误！")));
            } else if (sfzf) {
                onError(new Throwable("2", new Throwable("此用户已禁用！")));
            } else if ((CLID.compareTo(GuidHelper.emptyGuid()) == 0) && (YHZCLX == 605))  {
                onError(new Throwable("2", new Throwable("该用户未设置车辆，请联系系统管理员进行设置。设置说明：系统管理—用户管理—指定车辆。")));
            } else if ((CKID.compareTo(GuidHelper.emptyGuid()) == 0) && (YHZCLX == 605)) {
                onError(new Throwable("2", new Throwable("该车辆未设置仓库，请联系系统管理员进行设置。设置说明：基本参数—车辆档案—指定仓库。")));
            } else if ((YWYID.compareTo(GuidHelper.emptyGuid()) == 0) && (YHZCLX == 603 || YHZCLX == 605)) {
                onError(new Throwable("2", new Throwable("请先对应业务员。设置说明：系统管理—用户管理—指定业务员。")));
            } else {
                // Integer division truncates to whole minutes: a 95000 ms gap gives 1, which
                // neither blocks nor warns, 125000 ms gives 2, which only shows the toast, and
                // anything over 30 minutes stops the login before any session field is set.
                long mins = difference / 60000L;
                if (mins > 30L) {
                    UiHelper.showMessage(LoginFragment.this.getActivity(), "终端时间与服务时间相差超过30分钟。\n请终端校对时间后重新登录。");
                    return;
                }
                // Saves the server time together with the elapsed-realtime reading taken at the
                // same moment.
                DateUtils.serverTimeOffset = X.getTime();
                DateUtils.elapsedOffset = SystemClock.elapsedRealtime();
                if (mins > 1L)
                    UiHelper.showToast("终端时间与服务时间相差超过1分钟。\n建议进行时间校对。");
                UserSession.userId = row.getUuid(row.table.getFieldIndex("ID"));
                UserSession.sessionKey = row.getString(row.table.getFieldIndex("YHMS"));
                UserSession.loginUserId = CLID;
                UserSession.companyId = CKID;
                UserSession.salesmanGuid = YWYID;
                UserSession.companyName = row.getString(row.table.getFieldIndex("GSMC"));
                UserSession.companyShortName = row.getString(row.table.getFieldIndex("GSJC"));
                UserSession.companyPhone = row.getString(row.table.getFieldIndex("DH"));
                UserSession.loginTime = row.getString(row.table.getFieldIndex("CH"));
                UserSession.currentAccountId = row.getUuid(row.table.getFieldIndex("GSID"));
                UserSession.warehouseId = row.getUuid(row.table.getFieldIndex("YWYKHID"));
                UserSession.isPrintEnabled = row.getBoolean("XGDJ");
                UserSession.latitude = row.getString(row.table.getFieldIndex("LATITUDE"));
                UserSession.longitude = row.getString(row.table.getFieldIndex("LONGITUDE"));
                UserSession.isCustomerMode = row.getBoolean("CKKC");
                UserSession.hasCompanyInfo = row.getBoolean("DYSCRQ");
                UserSession.stockSequence = row.getInt(row.table.getFieldIndex("CKSX"));
                UserSession.canPrintOrder = row.getBoolean("SKXS");
                UserSession.stockId = row.getUuid(row.table.getFieldIndex("SYBID"));
                UserSession.divisionName = row.getString(row.table.getFieldIndex("SYBMC"));
                UserSession.customerName = row.getString(row.table.getFieldIndex("PTXX"));
                UserSession.pwxxInfo = row.getString(row.table.getFieldIndex("PWXX"));
                UserSession.gsptxxInfo = row.getString(row.table.getFieldIndex("GSPTXX"));
                UserSession.gspwxxInfo = row.getString(row.table.getFieldIndex("GSPWXX"));
                // An empty price code from the server is replaced with 1201, the same fallback the
                // offline path uses.
                UserSession.setPriceCode(row.getString(row.table.getFieldIndex("XSLXLB")));
                if (UserSession.defaultPriceCode.equals("")) {
                    UserSession.setPriceCode("1201");
                }
                // Dates arrive dot-separated and are stored dash-separated, e.g. A.B.C becomes
                // A-B-C.
                UserSession.startDate = row.getString(row.table.getFieldIndex("JFKSRQ")).replace(".", "-");
                UserSession.endDate = row.getString(row.table.getFieldIndex("JFJSRQ")).replace(".", "-");
                UserSession.isCrossSaleAllowed = row.getBoolean("XGYH");
                UserSession.isPriceEditable = row.getBoolean("ZHCJJ");
                UserSession.isInventoryVisible = row.getBoolean("YXSYYE");
                UserSession.isSalesmanMode = row.getBoolean("YXFKC");
                UserSession.thhdyck = row.getUuid(row.table.getFieldIndex("THHDYCK"));
                UserSession.isFirstRun = row.getBoolean("ZDHC");

                UserSession.isDownloadBusy = false;
                UserSession.salesmanId = row.getUuid(row.table.getFieldIndex("CLKID"));
                UserSession.divisionId = row.getUuid(row.table.getFieldIndex("THKID"));
                UserSession.isDownloadBusy = row.getBoolean("QYXNK");
                UserSession.customerLevel = row.getInt(row.table.getFieldIndex("YHFS"));
                UserSession.isLocked = true;
                UserSession.isLocked = row.getBoolean("THXGDJ");
                UserSession.isNetworkReady = row.getBoolean("ZDSHKH");
                // The positioning mode is also written to preferences as DingWeiFangShi, so the
                // code outlives this static session.
                UserSession.positioningMode = LocateMode.fromCode(row.getInt(row.table.getFieldIndex("DWFS")));
                PrefsUtils.putInt2("DingWeiFangShi", UserSession.positioningMode.code);
                UserSession.salesmanCode = row.getString(row.table.getFieldIndex("YWYXM"));
                UserSession.isOnline = row.getBoolean("JCKHWZ");
                UserSession.qybjlx = row.getBoolean("QYBJLX");
                UserSession.skskfs = row.getInt(row.table.getFieldIndex("SKSKFSID"));
                UserSession.wjzdsclx = row.getInt(row.table.getFieldIndex("WJZDSCLX"));
                UserSession.pageSize = row.getInt(row.table.getFieldIndex("WJZDXZLX"));
                UserSession.isApproved = row.getBoolean("SFJDPZ");
                UserSession.isDirty = row.getBoolean("SFLDPZ");
                UserSession.emptyText = row.getString(row.table.getFieldIndex("SKYHXX"));
                // The sale type is looked up by the raw type code; the PaoDan mode always forces
                // isCustomerMode on, whatever CKKC said.
                UserSession.currentSaleType = DeliveryMode.getCodeMap().get(YHZCLX);
                if (UserSession.currentSaleType == DeliveryMode.PaoDan)
                    UserSession.isCustomerMode = true;
                UserSession.qyyefl = row.getBoolean("QYYEFL");
                UserSession.sfktsc = row.getBoolean("SFKTSC");
                UserSession.isMultiUser = row.getBoolean("YSXDDJKC");
                UserSession.hasExported = row.getBoolean("YSJDXZKC");
                UserSession.xpgs = row.getInt(row.table.getFieldIndex("XPGS"));
                UserSession.isUploading = row.getBoolean("DDSBSCRQ");
                UserSession.isDownloading = row.getBoolean("JDXZLSSJ");
                UserSession.isPaused = row.getBoolean("SFDHSYFPC");
                UserSession.isSyncing = row.getBoolean("SFYSKSYFPC");
                UserSession.timeoutSeconds = row.getInt(row.table.getFieldIndex("ZDLSSJBCTS"));
                UserSession.isReadOnly = row.getBoolean("zdyldy");
                UserSession.companyGuid = row.getUuid(row.table.getFieldIndex("companyGuid"));
                UserSession.sfwxts = row.getBoolean("sfwxts");
                UserSession.userDdwxs = row.getInt(row.table.getFieldIndex("ddwxs"));
                UserSession.companyDdwxs = row.getInt(row.table.getFieldIndex("gsddwxs"));
                UserSession.isOpenedByPush = row.getBoolean("MRYS_YXZHPP");
                UserSession.isSyncWifiOnly = row.getBoolean("SFFPPSXJ");
                UserSession.lastOrderId = row.getUuid(row.table.getFieldIndex("GCYWYID"));
                UserSession.isTrial = row.getBoolean("SFKTLKSC");
                UserSession.currentCheckId = row.getUuid(row.table.getFieldIndex("yhzid"));
                // User-switch checks run only once the last-update marker has left its 1900 reset
                // value; a fresh or just reset install accepts any user.
                if (!AppConfig.getLastUpdate().contains("1900")) {
                    // A different login name than last time is blocked outright while unsynced
                    // data exists; otherwise the user must confirm a reset or the login stops.
                    if (!LoginFragment.this.userName.equals(AppConfig.getLastLogin())) {
                        if (Boolean.valueOf(SalesQueries.hasUnsyncedData()).booleanValue()) {
                            UiHelper.showMessage(LoginFragment.this.activity, "切换用户发现,还有以前用户的未上传数据,请用原账户登录,将数据上传完毕之后再试。"
                                    , Integer.valueOf(2000));
                            return;
                        }
                        if (UiHelper.showConfirm(LoginFragment.this.activity, "提示",
                                "切换用户将会初始化系统,导致原用户信息丢失,确定要进行用户的切换吗?", "初始化", "取消")) {
                            UiHelper.showLoading(LoginFragment.this.activity,
                                    "初始化", "正在初始系统配置信息,请稍等......");
                            SalesQueries.writeLog("切换用户" + AppConfig.getLastLogin() + "->" + LoginFragment.this.userName, "");
                            // resetUserState clears the sync markers and sync tables. Picking the
                            // second button, 全部清除, in the next prompt also resets the whole
                            // database, while keeping sales data skips that step.
                            LoginFragment.this.resetUserState();
                            if (!UiHelper.showConfirm(LoginFragment.this.activity, "提示",
                                    "请确认是否保留原用户的销售数据？\n如选择保留，系统将只清除用户基础数据。", "保留销售数据", "全部清除")) {
                                UiHelper.showLoading(LoginFragment.this.activity, "初始化",
                                        "正在清理数据库信息,请稍等......");
                                SalesQueries.resetDatabase();
                            }
                        } else {
                            UiHelper.showToast("当前登录用户与之前用户不同，不允许登录，需要初始化数据！");
                            return;
                        }
                    }
                    // Looks up the salesman id stored locally for this name; if it differs from
                    // the one just received, the same confirm-and-reset flow runs, and declining
                    // ends the login.
                    ResultSet userQuery = DbUtils.queryHelper("SELECT SalesManId FROM XT_YH WHERE NAME = ?", new String[]{UserSession.lastErrorMessage});
                    Table queryTab = userQuery.getTable(0);
                    if (queryTab.getRowCount() > 0) {
                        Row query_row = queryTab.getRow(0);
                        String beforeSgId = query_row.getString(query_row.table.getFieldIndex("SalesManId"));
                        if (!beforeSgId.equals(UserSession.salesmanGuid.toString())) {
                            if (UiHelper.showConfirm(LoginFragment.this.activity, "提示",
                                    "用户更换业务员换将会初始化系统,导致原用户信息丢失,确定要登录吗?", "初始化", "取消")) {
                                UiHelper.showLoading(LoginFragment.this.activity, "初始化",
                                        "正在初始系统配置信息,请稍等......");
                                StringBuilder logInfo = new StringBuilder();
                                logInfo.append("切换业务员");
                                query_row = queryTab.getRow(0);
                                logInfo.append(query_row.getString(query_row.table.getFieldIndex("SalesManId")));
                                logInfo.append("->");
                                logInfo.append(UserSession.salesmanGuid.toString());
                                SalesQueries.writeLog(logInfo.toString(), "");
                                LoginFragment.this.resetUserState();
                                if (!UiHelper.showConfirm(LoginFragment.this.activity, "提示",
                                        "请确认是否保留原用户的销售数据？\n如选择保留，系统将只清除用户基础数据。", "保留销售数据", "全部清除")) {
                                    UiHelper.showLoading(LoginFragment.this.activity, "初始化",
                                            "正在清理数据库信息,请稍等......");
                                    SalesQueries.resetDatabase();
                                }
                            } else {
                                UiHelper.showToast("当前登录用户与之前用户不同，不允许登录，需要初始化数据！");
                                return;
                            }
                        }
                    }
                }
                // Reached only when every check passed or the reset was accepted; the name is
                // stored as the last login for the next switch check.
                AppConfig.setLastLogin(LoginFragment.this.userName);
                try {
                    // A failed save is only shown, and login continues into the home screen.
                    SalesQueries.saveLoginUser();
                } catch (Exception e) {
                    UiHelper.showMessage(LoginFragment.this.activity, "错误信息:" + e.toString());
                }
                UserSession.loadUserProfile();
                UiHelper.showProgress("登录成功，正在加载主界面......");
                // The password is saved only when the box is checked, while both checkbox states
                // are saved on every success.
                if (rememberPasswordBox.isChecked())
                    PrefsUtils.putString2("remember_password", LoginFragment.this.password);
                PrefsUtils.putBoolean2("rpChecked", rememberPasswordBox.isChecked());
                PrefsUtils.putBoolean2("automaticLogon", autoLogonBox.isChecked());

                // The push registration id is read here and uploaded on the shared thread pool so
                // the upload does not hold up the switch to the home screen.
                final String regID = JPushInterface.getRegistrationID(LoginFragment.this.activity);
                CurrentApplication.threadPool.execute(() -> UserSession.uploadJPushId(regID));
                UserSession.setJPushTags(LoginFragment.this.activity);
                enterHome();
            }
        }

        @Override
        public void onError(Throwable e) {
            UiHelper.dismissProgress();
            if (LoginFragment.this.loginAborted) {
                return;
            }
            switch (e.getMessage()) {
                case "1":
                    // On a "1" failure the user may try offline login with the same name and
                    // password; declining or failing the offline check moves focus back to the
                    // user name.
                    if (UiHelper.showConfirm(LoginFragment.this.activity, "询问",
                            e.getCause().getMessage() + "\r\n是否转入离线登录模式??",
                            "离线登录", "取消")) {
                        UiHelper.showProgress("转入离线登录状态");
                        if (LoginFragment.this.checkOfflineLogin(LoginFragment.this.userName, LoginFragment.this.password)) {
                            LoginFragment.this.enterHome();
                            return;
                        }
                    }
                    LoginFragment.this.focusView(LoginFragment.this.usernameEdit);
                    break;
                case "2":
                    focusView(LoginFragment.this.usernameEdit);
                    SalesQueries.writeLog("登录失败", e.getCause().getMessage());
                    UiHelper.showMessage(LoginFragment.this.activity,
                            "登录时出错。\n错误信息：" + e.getCause().getMessage());
                    break;
            }

        }

        @Override
        public void onComplete() {
            // Runs only after a successful emission, since the emitter drops onComplete after
            // onError.
            UiHelper.dismissProgress();
        }
    };
    @SuppressLint("HandlerLeak")
    public Handler infoHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Bundle b = msg.getData();
                String title = b.getString("title");
                String webSite = b.getString("web_site");
                PrefsUtils.putString2("company_name", title);
                companyNameText.setText(title);
                companyWebSiteText.setText(webSite);
            }
        }
    };

    /**
     * Enter on this field triggers doLogin on key-down; returning false leaves the event to
     * default handling too.
     */
    public boolean onLoginKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
            doLogin();
        }
        return false;
    }

    public void focusView(View view) {
        view.requestFocus();
    }

    /**
     * When pendingData is a JSON object with type 1, this skips the login form and goes straight
     * to enterHome using whatever UserSession already holds; a missing type key is only logged.
     */
    @Override
    public void onPreLoad() {
        if (this.pendingData == null)
            return;
        try {
            if (((JSONObject) this.pendingData).getInt("type") == 1)
                enterHome();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reloadData() {
        UiHelper.exitOnDoubleBack();
    }

    /**
     * Fetches the company name for the configured server address and posts it to infoHandler, so
     * it may run off the main thread. The tag is the text before the first dot, e.g. x.y gives x.
     * An address with no dot makes substring throw, and, like every other error here, that is only
     * printed.
     */
    public void loadCompanyInfo() {
        try {
            String webSite = AppConfig.getServerAddress();
            String tag = "";
            if (webSite.equals("")) return;

            tag = webSite.substring(0, webSite.indexOf('.'));
            String result = SalesQueries.sendCompanyInfo(this.activity, tag);
            Settings2 rm = JsonUtil.parseResponse(result);

            ResultSet rs = rm.source;
            Table tab = rs.getTable(0);

            Row row = tab.getRow(0);
            String companyName = row.getString(row.table.getFieldIndex("gsmc"));
            Message infoMessage = this.infoHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("title", companyName);
            bundle.putString("web_site", AppConfig.getServerAddress());
            infoMessage.setData(bundle);
            infoMessage.what = 1;
            infoMessage.sendToTarget();

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Puts the device back into a first-sync state: the last-update marker goes back to
     * 1900-01-01, route and customer selection are cleared, and the sync tables are emptied. Each
     * failure shows a message and dismisses progress, and the caller is not told.
     */
    public void resetUserState() {
        try {
            AppConfig.setLastUpdate("1900-01-01");
            AppConfig.setRouteId(GuidHelper.emptyGuid());
            AppConfig.writeConfigNode("CustomerName", "");
            AppConfig.customerName = "";
            AppConfig.setCustomerId(GuidHelper.emptyGuid());
        } catch (Exception e) {
            UiHelper.showMessage(this.activity,
                    "重置终端更新时间失败,请重新登录......");
            UiHelper.dismissProgress();
            return;
        }
        if (!SalesQueries.clearSyncTables()) {
            UiHelper.showMessage(this.activity,
                    "清理数据库信息时失败,请重新登录再试......");
            UiHelper.dismissProgress();
            return;
        }
    }

    /**
     * Handles three menu items; the reset item opens system initialization only when
     * ResetFragment.needsInitialization allows it. Every path returns true, so unknown items are
     * consumed as well.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.connect_setting:
                SysInfoFragment statusFragment = NetworkStatusFragment.newInstance();
                this.activity.pushFragment(statusFragment, false);
                return true;
            case R.id.reset:
                if (ResetFragment.needsInitialization()) {
                    SysInitFragment  sysInitFragment = new SysInitFragment();
                    this.activity.pushFragment(sysInitFragment, false);
                } else {
                    UiHelper.showNoPermission("您没有初始化程序的权限！", this.activity);
                }
                return true;
            case R.id.set_running_permission:
                this.activity.pushFragment(WebViewFragment2.newInstance(), false);
                return true;
        }
        return true;
    }

    /**
     * Checks a login against local data in this order: the profile must allow offline login, the
     * user row must exist, the stored password must match exactly, and the current weekday and
     * time must be allowed. Each failure shows a message and returns false. Only after all checks
     * pass does it copy the local row into UserSession and return true.
     */
    public final boolean checkOfflineLogin(String userName, String password) {
        UserSession.loadUserProfile();
        if (!ConvertUtils.toBoolean((Object) Integer.valueOf(UserSession.getUserProfile().offLoginMode)))
        {
            UiHelper.showMessage(this.activity, "当前用户不允许离线登录！");
            return false;
        }
        Table tab = SalesQueries.loadUserByName(userName);

        if (tab != null && tab.getRowCount() != 0) {

            Row row = tab.getRow(0);
            // The comparison is exact and case-sensitive; doLogin has already trimmed the typed
            // password.
            if (!row.getString(row.table.getFieldIndex("Mm")).equals(password)) {
                UiHelper.showMessage(this.activity, "密码输入错误！");
                focusView(passwordEdit);
                return false;
            }

            String dates="";
            // Each rule that rejects the login puts its message in dates and breaks out of this
            // block, and a break with dates still empty means allowed.
            timeCheck:
            {
                //当前日期不在工作日判断
                String workday=UserSession.getUserProfile().loginWeek;
                if(!workday.equalsIgnoreCase("")) {
                    String[] dateArr = workday.split("\\|", -1);
                    Date date = DateUtils.now();
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(date);
                    // Calendar numbers Sunday as 1, so the index becomes Monday 0 through Saturday
                    // 5 and Sunday -1, which is moved to 6. With loginWeek 1|1|1|1|1|0|0, a
                    // Saturday reads index 5, "0", and is refused, as is any day whose slot is
                    // missing.
                    int w = cal.get(Calendar.DAY_OF_WEEK) - 1 - 1;
                    if (w == -1) w = 6;
                    if(dateArr.length<=w || !dateArr[w]   .equalsIgnoreCase("1")  ){
                        dates=UserSession.getNotWorkdayMessage(dateArr);
                        break timeCheck;
                    }
                }

                //当前时间登录时间段是否符合
                String jsonstr= DbUtils.queryString("SELECT user_config from xt_yh");
                // An empty user_config places no time limit on login.
                if(jsonstr.isEmpty()){
                    break timeCheck;
                }

                // Backslashes are removed and the text lowercased before parsing, so keys such as
                // LoginTime1 still match logintime1.
                jsonstr=jsonstr.replace("\\","");
                JSONObject obj;
                try {
                    obj = new JSONObject(jsonstr.toLowerCase());
                } catch (JSONException e) {
                    SalesQueries.writeLog("解析json",e.getMessage());
                    break timeCheck;
                }

                // 没有有效时间段时允许登录
                boolean canUse=true;
                String timestr;
                String ranges="";
                int nowTime=ConvertUtils.toInt(DateUtils.format2(DateUtils.now(),"HHmm"));
                ArrayList<String> timearr=new ArrayList<String>();
                try {
                    if(obj.has("logintime1"))
                        timearr.add(obj.getString("logintime1"));
                    if (obj.has("logintime2"))
                        timearr.add(obj.getString("logintime2"));
                    if (  obj.has("logintime3"))
                        timearr.add(obj.getString("logintime3"));
                }catch (JSONException e){
                    break timeCheck;
                }
                    for(int i=0;i<timearr.size();i++){
                        timestr=timearr.get(i);
                    // A range must be exactly eight digits, HHmm start then HHmm end, e.g.
                    // 08001730 gives 800 to 1730, and both ends are inclusive. At 09:30 nowTime is
                    // 930, which matches, and the break allows the login even if earlier ranges
                    // failed.
                    if (timestr == null || timestr.isEmpty() || timestr.length() != 8){
                        continue;
                    }
                    int bt= ConvertUtils.toInt(timestr.substring(0,4));
                    int et= ConvertUtils.toInt(timestr.substring(4));
                    if(nowTime>=bt&&nowTime<=et){
                        break timeCheck;
                    }else{
                        // Each range that did not match is listed in the message as HH:mm-HH:mm,
                        // numbered by its place in the list.
                        ranges=ranges+"\r\n时间段"+(i+1)+
                                "："+timestr.substring(0,2)+":"+timestr.substring(2,4)+
                                "-"+timestr.substring(4,6)+":"+timestr.substring(6);
                        canUse=false;
                    }
                }
                if(!canUse)
                    dates =  "当前时间【"+DateUtils.format2(DateUtils.now(),"HH:mm")+
                            "】不在系统允许登陆时间段内！请在规定时间段内登陆。\r\n系统允许登陆的时间段为："+ranges;
            }

            if (!"".equals(dates)) {
                UiHelper.showMessage(this.activity, dates);
                return false;
            }

            // Same session fields as the online path, but read from local column names; several
            // flags are stored as text and go through ConvertUtils.toBoolean.
            UserSession.lastErrorMessage = userName;
            UserSession.userName = userName;
            UserSession.lastSaveResult = password;
            UserSession.userId = row.getUuid(row.table.getFieldIndex("Id"));
            UserSession.sessionKey = row.getString(row.table.getFieldIndex("Description"));
            UserSession.loginUserId = row.getUuid(row.table.getFieldIndex("VehicleId"));
            UserSession.companyId = row.getUuid(row.table.getFieldIndex("StockId"));
            UserSession.salesmanGuid = row.getUuid(row.table.getFieldIndex("SalesManId"));
            UserSession.companyName = row.getString(row.table.getFieldIndex("CompanyName"));
            UserSession.companyShortName = row.getString(row.table.getFieldIndex("CompanySimpleName"));
            UserSession.companyPhone = row.getString(row.table.getFieldIndex("CompanyPhone"));
            UserSession.loginTime = row.getString(row.table.getFieldIndex("VehicleNum"));
            UserSession.currentAccountId = row.getUuid(row.table.getFieldIndex("CompanyId"));
            UserSession.warehouseId = row.getUuid(row.table.getFieldIndex("SalerCustomerId"));
            UserSession.isPrintEnabled = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("AllowModifyPrice")));
            UserSession.isLocked = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("AllowModifyPriceReturn")));
            UserSession.latitude = row.getString(row.table.getFieldIndex("Latitude"));
            UserSession.longitude = row.getString(row.table.getFieldIndex("Longitude"));
            UserSession.isCustomerMode = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("AllowLookStock")));
            UserSession.hasCompanyInfo = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("PrintProduceDate")));
            UserSession.stockSequence = row.getInt(row.table.getFieldIndex("StockSequence"));
            int YHZCLX = row.getInt(row.table.getFieldIndex("AccountType"));
            UserSession.currentSaleType = DeliveryMode.getCodeMap().get(YHZCLX);

            UserSession.stockId = row.getUuid(row.table.getFieldIndex("DivisionId"));
            UserSession.divisionName = row.getString(row.table.getFieldIndex("DivisionName"));

            UserSession.canPrintOrder = Boolean.parseBoolean(row.getString(row.table.getFieldIndex("SwipeForSale")));

            UserSession.customerName = row.getString(row.table.getFieldIndex("PTXX"));
            UserSession.pwxxInfo = row.getString(row.table.getFieldIndex("PWXX"));
            UserSession.gsptxxInfo = row.getString(row.table.getFieldIndex("GSPTXX"));
            UserSession.gspwxxInfo = row.getString(row.table.getFieldIndex("GSPWXX"));


            UserSession.setPriceCode(row.getString(row.table.getFieldIndex("SaleTypeList")));
            UserSession.isDownloadBusy = row.getBoolean("QYXNK");
            UserSession.customerLevel = row.getInt(row.table.getFieldIndex("YHFS"));

            if (UserSession.defaultPriceCode.equals("")) {
                UserSession.setPriceCode("1201");
            }

            UserSession.startDate = row.getString(row.table.getFieldIndex("JFKSRQ")).replace(".", "-");
            UserSession.endDate = row.getString(row.table.getFieldIndex("JFJSRQ")).replace(".", "-");
            UserSession.isCrossSaleAllowed = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("XGYH")));
            UserSession.isPriceEditable = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("ZHCJJ")));
            UserSession.isInventoryVisible = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("YXSYYE")));
            UserSession.isSalesmanMode = ConvertUtils.toBoolean((Object) row.getString(row.table.getFieldIndex("YXFKC")));
            UserSession.thhdyck = row.getUuid(row.table.getFieldIndex("ZDTHHCK"));

            UserSession.salesmanId = row.getUuid(row.table.getFieldIndex("CLCKID"));
            UserSession.divisionId = row.getUuid(row.table.getFieldIndex("THCKID"));


            UserSession.isFirstRun = ConvertUtils.toBoolean((Object)
                    row.getString(row.table.getFieldIndex("ZDHC")));
            UserSession.isNetworkReady = row.getBoolean("ZDSHKH");

            UserSession.positioningMode = LocateMode.fromCode(row.getInt(row.table.getFieldIndex("DWFS")));

            PrefsUtils.putInt2("DingWeiFangShi", UserSession.positioningMode.code);

            UserSession.salesmanCode = row.getString(row.table.getFieldIndex("ywyxm"));
            UserSession.isOnline = row.getBoolean("jckhwz");
            UserSession.qybjlx = row.getBoolean("QYBJLX");
            UserSession.skskfs = row.getInt(row.table.getFieldIndex("SKSKFS"));
            UserSession.emptyText = row.getString(row.table.getFieldIndex("SKARGS"));
            UserSession.wjzdsclx = row.getInt(row.table.getFieldIndex("WJZDSCLX"));
            UserSession.pageSize = row.getInt(row.table.getFieldIndex("WJZDXZLX"));
            UserSession.isApproved = row.getBoolean("SFJDPZ");
            UserSession.isDirty = row.getBoolean("SFLDPZ");

            UserSession.qyyefl = row.getBoolean("qyyefl");
            // As online, the PaoDan mode forces isCustomerMode on; this runs after AllowLookStock
            // was read so it takes priority.
            if (UserSession.currentSaleType == DeliveryMode.PaoDan) {
                UserSession.isCustomerMode = true;
            }

            UserSession.hasExported = row.getBoolean("ysjdxzkc");
            UserSession.isMultiUser = row.getBoolean("ysxddjkc");


            UserSession.xpgs = row.getInt(row.table.getFieldIndex("xpgs"));
            UserSession.isUploading = row.getBoolean("ddsbscrq");
            UserSession.isDownloading = row.getBoolean("jdxzlssj");

            UserSession.isSyncing = row.getBoolean("SFYSKSYFPC");
            UserSession.isPaused = row.getBoolean("SFDHSYFPC");

            UserSession.timeoutSeconds = row.getInt(row.table.getFieldIndex("ZDLSSJBCTS"));
            UserSession.isReadOnly = row.getBoolean("zdyldy");
            UserSession.companyGuid = row.getUuid(row.table.getFieldIndex("companyGuid"));
            UserSession.sfwxts = row.getBoolean("sfwxts");
            UserSession.userDdwxs = row.getInt(row.table.getFieldIndex("ddwxs"));
            UserSession.companyDdwxs = row.getInt(row.table.getFieldIndex("gsddwxs"));
            UserSession.isOpenedByPush = row.getBoolean("MRYS_YXZHPP");
            UserSession.isSyncWifiOnly = row.getBoolean("SFFPPSXJ");
            UserSession.lastOrderId = row.getUuid(row.table.getFieldIndex("GCYWYID"));
            UserSession.isTrial = row.getBoolean("SFKTLKSC");
            UserSession.currentCheckId = row.getUuid(row.table.getFieldIndex("yhzid"));

            SalesQueries.writeLog("离线登录", userName + "于" + new Date() + "离线登录成功。");

            return true;
        }
        // Reached when the lookup returned null or no rows.
        UiHelper.showMessage(this.activity, "用户不存在！");
        return false;

    }

    /**
     * Offline entry used by doLogin when there is no network; on success it goes home, otherwise
     * focus returns to the user name field.
     */
    public void offlineLogin(String userName, String pw) {
        if (checkOfflineLogin(userName, pw)) {
            UiHelper.showLoading(this.activity, "离线登录", "正在离线登录");
            enterHome();
        } else {
            focusView(usernameEdit);
        }
    }
}
