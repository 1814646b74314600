/*
 * Hosts every page of the app as a BaseFragment kept in fragmentStack, and routes hardware keys,
 * scanned barcodes, notification taps, permission results and EventBus snackbar events to
 * whichever page is currentFragment. Startup goes through checkStorageAndInit, which checks free
 * space, waits for external storage and then calls showHomeFragment. That call creates the
 * NumberKeyboard held in inputController, so the keyboard and search-mode methods depend on it
 * having run. pushFragment, replaceFragment and popFragment keep fragmentStack and the support
 * FragmentManager in step, calling onPostLoad on pages leaving the top and onRefresh on the page
 * that arrives. syncServerTime reports this device to the server and stores the server clock in
 * DateUtils.
 */
package app.main;

import app.util2.ApkInstaller;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.jpush.android.api.JPushInterface;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;
import com.ixrilor.fenxiao.service.ApplicationService_;
import com.ixrilor.fenxiao.service.GpsService_;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import d.t.JsonUtil;


import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.net.Settings2;
import app.net.tcp.SocketClient;
import app.util.bind.ValueHelper;
import app.dialog.BaseFragment;
import app.dialog.ClearableEditText;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.FileUtils;
import app.util2.KeyboardKeyListener;
import app.util2.LocationUtils;
import app.util2.NumberKeyboard;
import app.util2.UiHelper;
import app.util2.UiUtils;
import app.scanner.BroadcastScanDriver;
import app.scanner.KeyCodeMap;
import app.scanner.ScanDriver;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.MessageListFragment;
import app.customer.ui.OutboundDetailFragment;
import app.customer.ui.SalesDashboardFragment;
import app.customer.ui.SplashFragment;
import app.customer.ui.SplashFragment3;
import app.config.AppConfig;
import app.config.DeviceType;
import app.config.LocateMode;
import app.config.UserSession;
import comm.packet.Packet;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Single activity whose content area (R.id.pnlMain) is swapped between BaseFragment pages. The
 * short public methods near the end are further names for the navigation, keyboard and permission
 * methods defined above them.
 */
public class MainActivity extends AppCompatActivity {
    public final String TAG = MainActivity.class.getSimpleName();

    /**
     * Filled lazily by getTimeKey and then reused, so every syncServerTime call in one activity
     * instance sends the same last_key.
     */
    public String timeKey = "";
    public boolean isPendingPermission;
    /**
     * Must be set before requestCameraPermission runs, because start3 is called on it either
     * directly or from the 10001 permission result.
     */
    public ScanDriver permissionCallback = null;
    public FrameLayout mainContainer;
    /**
     * Page that receives keys, barcodes and back presses; push, replace and pop keep it pointing
     * at the page they leave on top.
     */
    public BaseFragment currentFragment = null;
    public CoordinatorLayout coordinatorLayout;
    /**
     * Set by enterSearchMode and cleared by exitSearchMode; while true, the back key closes the
     * number keyboard instead of navigating.
     */
    public boolean isSearchMode = false;
    /**
     * Created in onResume and released in onDestroy; onPause leaves it held.
     */
    public PowerManager.WakeLock wakeLock;
    public boolean wakeLockEnabled = true;
    public LocationManager locationManager;
    /**
     * Ordered bottom to top; the last entry is the visible page, and index 0 is never removed by
     * replaceFragment or popFragment.
     */
    public List<BaseFragment> fragmentStack = new ArrayList<>();
    public IWXAPI wxApi;
    /**
     * Null until showHomeFragment runs, so every method that reaches into it assumes startup has
     * finished.
     */
    public NumberKeyboard inputController = null;
    /**
     * Version codes divided by 100 drop the last two digits: a stored code of 20503 and a current
     * code of 20517 both give 205, so showHomeFragment treats them as the same major version.
     */
    public long lastVersionMajor;
    public long currentVersionMajor;

    public long lastVersionCode;

    /**
     * Holds the installed version code from ApkInstaller, not a time; currentVersionMajor is
     * derived from it.
     */
    public long launchTime;

    /**
     * Runs before onCreate, so it only reads the previous version code from the application
     * component and the current one from ApkInstaller and splits both into major parts.
     */
    public MainActivity() {
        lastVersionCode = CurrentApplication.getAppComponent().lastVersionCode().get();
        launchTime = ApkInstaller.getVersionCode();
        lastVersionMajor = lastVersionCode / 100L;
        currentVersionMajor = launchTime / 100L;
        new Date();
        // Message what 1000 sets the JPush alias to the String carried in message.obj, with
        // sequence 0.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == 1000) {
                    JPushInterface.setAlias(MainActivity.this, 0, (String) message.obj);
                }
            }
        };
    }

    /**
     * The dialog cannot be cancelled and its only button exits the whole app through
     * UiHelper.exitApp, so the user cannot return to the current page.
     */
    public void showExitDialog(String exitMessage) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示");
        dialog.setMessage(exitMessage);
        DialogInterface.OnClickListener exitListener = (d, i) -> {
            d.dismiss();
            UiHelper.exitApp();
        };
        dialog.setPositiveButton(getText(R.string.exit), exitListener);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Hides the keyboard through the NumberKeyboard controller rather than through
     * InputMethodManager.
     */
    public void hideSystemKeyboard(View v) {
        inputController.hideKeyboard(v);
    }

    /**
     * Startup entry point: either blocks with a low-space dialog whose button finishes the
     * activity, or continues to the home page and the IWXAPI registration.
     */
    public void checkStorageAndInit() {
        getWindow().setBackgroundDrawableResource(R.color.white);
        long left = FileUtils.getAvailableStorage();
        // 1048576 bytes is one MiB; for example 8388608 free bytes gives 8, which is below 10, so
        // the dialog is shown and initialisation stops there.
        if (left / 1048576L < 10L) {
            ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(this);
            builder.title = "提示";
            builder.message = ValueHelper.newBuilder("检测到存储空间仅剩").append(FileUtils.formatFileSize(left)).append("\n不足以保证程序能够正常工作！请删SD卡中不用的文件释放空间！").toString();
            builder.positiveText = "确定";
            builder.listener = (v) -> {
                finish();
            };
            builder.show();
        } else {
            // The notification is posted once, guarded by remind, however many 500 ms rounds the
            // loop waits.
            NotificationManager notifier = UiUtils.getNotificationManager(this);
            boolean remind = false;

            // Wait until external storage is mounted, showing a notification meanwhile
            while (!Environment.getExternalStorageState().equals("mounted")) {
                if (!remind) {
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "fenxiao_channel");
                    builder.setSmallIcon(R.drawable.ic_launcher);
                    builder.setTicker("分销程序正在启动，请稍等！");
                    builder.setContentTitle("分销程序正在启动中");
                    builder.setContentText("等待手机完成系统启动设置。");
                    builder.setAutoCancel(true);
                    notifier.notify(1001, builder.build());
                    remind = true;
                }

                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                }
            }

            // Only cancels when the loop actually posted notification 1001.
            if (remind) {
                notifier.cancel(1001);
            }

            // Must precede anything that touches inputController, because this call creates it.
            showHomeFragment();
            // The result of registerApp is stored in AppConfig so other code can check whether
            // registration succeeded.
            this.wxApi = WXAPIFactory.createWXAPI(this, "wx88888888", true);
            AppConfig.setWxApiRegistered(this.wxApi.registerApp("wx88888888"));
            // Listens for the IWXAPI refresh broadcast; the receiver is registered here with no
            // matching unregister in this activity.
            WxRegisterReceiver register = new WxRegisterReceiver(this);
            registerReceiver(register, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        }
    }

    /**
     * True when the last key recorded by the number keyboard is -5 or 55006; requires
     * inputController to exist.
     */
    public boolean isConnectionError() {
        return this.inputController.lastKeyCode == -5 || this.inputController.lastKeyCode == 55006;
    }

    /**
     * Does nothing unless the application config exists and is enabled.
     */
    public void enterSearchMode() {
        if (CurrentApplication.config != null && CurrentApplication.config.enabled) {
            this.isSearchMode = true;
            // Lowercases whatever is already typed so later input matches the buffer's case.
            this.inputController.inputBuffer = this.inputController.inputBuffer.toLowerCase();
            int code = this.inputController.keyboardView.getVisibility();
            // 8 and 4 are View.GONE and View.INVISIBLE; the keyboard view is made visible only
            // from those two states.
            if (code == 8 || code == 4) {
                this.inputController.keyboardView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Returning true consumes the key; returning false lets the platform handle it further.
     * Concurrent presses and auto-repeats are always consumed and reach no page.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (UiUtils.isConcurrentKeyDown()) {
            return true;
        } else if (event.getRepeatCount() != 0) {
            return true;
        } else {
            boolean scan = false;
            if (CurrentApplication.config != null) {
                // Keys are mapped through the device config first, so every comparison below uses
                // the translated code.
                keyCode = CurrentApplication.config.translateKey(keyCode, event);
            }

            // Only this key makes the method return true once the page has also seen it.
            if (keyCode == KeyEvent.KEYCODE_SOFT_RIGHT) {
                scan = true;
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (currentFragment != null && currentFragment.popupWindow != null && currentFragment.popupWindow.isShowing()) {
                    currentFragment.popupWindow.dismiss();
                } else if (isSearchMode) {
                    exitSearchMode();
                } else {
                    onBackPressed();
                    if (currentFragment != null) {
                        currentFragment.popupWindow = null;
                    }
                }

                return true;
            }

            // On XiaoBang devices the scanner key switches the broadcast scanner to continuous
            // mode; the cast assumes scanDevice is a BroadcastScanDriver there.
            if (keyCode == KeyCodeMap.Scanner.code && AppConfig.getDeviceType() == DeviceType.XiaoBang) {
                ((BroadcastScanDriver) CurrentApplication.config.scanDevice).continuous = true;
            }

            // The page receives both onKeyDown and onKeyUp for the translated key during this
            // single down event.
            if (currentFragment != null) {
                currentFragment.onKeyDown(keyCode, event);
                currentFragment.onKeyUp(keyCode, event);
            }

            // False for every key except the translated KEYCODE_SOFT_RIGHT, so most keys continue
            // to default handling.
            return scan;
        }
    }

    /**
     * Repeats are consumed; otherwise the page's onKeyLongPress gets the untranslated keyCode,
     * while the return value is decided by the translated one.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() != 0) {
            return true;
        } else {
            int code = keyCode;
            if (CurrentApplication.config != null) {
                code = CurrentApplication.config.translateKey(keyCode, event);
            }

            // Only a translated code of 106 reports the key-up as consumed.
            boolean scan = code == 106;
            if (currentFragment != null) {
                currentFragment.onKeyLongPress(keyCode, event);
            }

            return scan;
        }
    }

    /**
     * Handles taps on notifications routed back to this activity, whose extras carry a command and
     * the notification id.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        int command = intent.getIntExtra("command", -1);
        int notifyId = intent.getIntExtra("id", 0);
        NotificationManager notifier = UiUtils.getNotificationManager(this);
        // The notification id defaults to 0 when the extra is absent, and it is cancelled before
        // the command is checked.
        notifier.cancel(notifyId);
        Bundle bundle;
        String text;
        // Command 1 opens the message list with the whole intent as its data, but only when
        // UiHelper.messages is not null; any command other than 1 or 2 is ignored.
        if (command == 1) {
            if (UiHelper.messages == null) {
                return;
            }

            BaseFragment frag = MessageListFragment.newInstance();
            frag.pendingData = intent;
            this.pushFragment(frag, false);
        } else {
            if (command != 2) {
                return;
            }

            // Command 2 needs the json extra; without it nothing happens.
            bundle = intent.getExtras();
            String title = bundle.getString("title");
            text = bundle.getString("msg");
            String message = bundle.getString("json");
            if (message == null) {
                return;
            }

            try {
                JSONObject body = new JSONObject(message);
                // Only messagetype 1 opens the outbound detail page with the parsed JSONObject as
                // its data; other types are parsed and dropped, and malformed JSON is printed and
                // ignored.
                if (body.getInt("messagetype") == 1) {
                    UiUtils.showMessage(this, text);
                    BaseFragment frag = OutboundDetailFragment.newInstance();
                    frag.pendingData = body;
                    this.pushFragment(frag, false);
                }
                return;
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }

    }

    /**
     * Each request code follows the same pattern: when granted, camera continues through
     * permissionCallback.start3 while the others simply return. When denied, the dialog depends on
     * shouldShowRequestPermissionRationale.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AlertDialog.Builder builder;
        switch (requestCode) {
            case 10001:
                // Only the first result is read, matching the single permission each request in
                // this class asks for.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.permissionCallback.start3();
                } else if (!this.shouldShowRequestPermissionRationale("android.permission.CAMERA")) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("缺少拍照权限，点击下方“设置权限”，选择“权限”并允许相机权限，再重新打开应用");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse(ValueHelper.newBuilder("package:").append(ApkInstaller.packageName).toString()));
                        this.startActivity(intent);
                    };
                    builder.setPositiveButton("设置权限", listener);
                    builder.create().show();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("注意");
                    builder.setMessage("扫描界面需要获取拍照权限!");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        this.requestPermissions(new String[]{"android.permission.CAMERA"}, 10001);
                    };
                    builder.setPositiveButton("获取权限", listener);
                    builder.setCancelable(true);
                    builder.create().show();
                }
                break;
            case 10004:
                // Granted audio, location and storage results return without further action; the
                // caller is expected to try again.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (!this.shouldShowRequestPermissionRationale("android.permission.RECORD_AUDIO")) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("缺少录音权限，点击下方“设置权限”，选择“权限”并允许录音权限，再重新再试");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse(ValueHelper.newBuilder("package:").append(ApkInstaller.packageName).toString()));
                        this.startActivity(intent);
                    };
                    builder.setPositiveButton("设置权限", listener);
                    builder.create().show();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("注意");
                    builder.setMessage("语音搜索需要麦克的权限，没有权限此功能无法使用!");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        this.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 10004);
                    };
                    builder.setPositiveButton("获取权限", listener);
                    builder.setCancelable(true);
                    builder.create().show();
                }
                break;
            case 10005:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (!this.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("缺少定位的权限，点击下方“设置权限”，选择“权限”并允许定位权限，再重新再试");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse(ValueHelper.newBuilder("package:").append(ApkInstaller.packageName).toString()));
                        this.startActivity(intent);
                    };
                    builder.setPositiveButton("设置权限", listener);
                    builder.create().show();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("注意");
                    builder.setMessage("此功能需要需要开启定位的权限才能正常工作!");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10005);
                    };
                    builder.setPositiveButton("获取权限", listener);
                    builder.setCancelable(true);
                    builder.create().show();
                }
                break;
            // Last case, so it needs no break.
            case 10006:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                if (!this.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("提示");
                    builder.setMessage("缺少访问设备上文件内容的权限，此权限为本应用的关键核心权限，无此权限应用将无法配置数据文件，后续基础数据下载，单据申报等都无正常工作!\n点击下方“设置权限”，选择“权限”并允许存储权限，再重新再试");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                        intent.setData(Uri.parse(ValueHelper.newBuilder("package:").append(ApkInstaller.packageName).toString()));
                        this.startActivity(intent);
                    };
                    builder.setPositiveButton("设置权限", listener);
                    builder.create().show();
                } else {
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle("注意");
                    builder.setMessage("缺少存储、访问设备上文件内容的权限，此权限为本应用的关键核心权限，无此权限应用将无法配置数据文件，后续基础数据下载，单据申报等都无正常工作!");
                    DialogInterface.OnClickListener listener = (foo, bar) -> {
                        this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10006);
                    };
                    builder.setPositiveButton("获取权限", listener);
                    builder.setCancelable(true);
                    builder.create().show();
                }
        }

    }

    /**
     * Always reports touch events as unhandled at activity level.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Blocking call that sends a JSON status record, first encrypted through ArchiveDownloader
     * and, if no reply comes, in plain text through a SocketClient query 10104. Any exception,
     * including a missing JSON key in the reply, is swallowed and leaves the DateUtils offsets
     * untouched.
     */
    public void syncServerTime() {
        try {
            String keyDigit = this.getTimeKey();
            // Stops early when the time key is empty.
            if (keyDigit.length() == 0) {
                return;
            }

            JSONStringer json = new JSONStringer();
            json.object();
            json.key("command").value("0");
            json.key("name").value(UserSession.lastErrorMessage);
            json.key("last_key").value(keyDigit);
            json.key("mobile_imei").value(DeviceUtils.getDeviceId2());
            json.endObject();
            String postData = json.toString();
            String reply = "";
            try {
                // A reply counts only when the downloader returns code 0; its remark becomes the
                // reply text.
                String encrypted = DesUtils.encrypt(postData, DesUtils.KEY);
                ArchiveDownloader ad = new ArchiveDownloader();
                Settings2 dm = ad.fetchPartitionedFile("api_User_testOnLine", encrypted);
                if (dm.code == 0) {
                    reply = dm.remark;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Fall back to the socket connection when the web call gave no answer
            if (reply.length() <= 0) {
                SocketClient client = UiHelper.getServerConfig();
                Packet packet = client.sendQuery(10104, postData);
                client.disconnect();
                reply = packet.text;
            }

            // An empty reply from both channels ends the method without changes.
            if (reply.length() > 0) {
                JSONObject response = new JSONObject(reply);
                String command = response.getString("command");
                if (command.equals("0")) {
                    String remark = response.getString("return_code");
                    if (remark.equals("0")) {
                        Date rq = DateUtils.parseDate(response.getString("rq"));
                        Date now = DateUtils.now();
                        // The difference is truncated to whole minutes: 7 minutes (420000 ms)
                        // gives 7 and is logged, while 5 minutes 59 seconds gives 5 and is not.
                        long sec = Math.abs(now.getTime() - rq.getTime());
                        sec /= 60000L;
                        if (sec > 5L) {
                            String phoneTime = DateUtils.getNowDateTime();
                            String severTime = DateUtils.formatDateTime(rq);
                            SalesQueries.writeLog("手机时间与后台时间差超过5分钟。", "手机时间：" + phoneTime + "，后台系统时间：" + severTime);
                        }

                        // Stores the server time together with the elapsed-realtime reading taken
                        // at the same moment, so DateUtils holds a matched pair.
                        DateUtils.serverTimeOffset = rq.getTime();
                        DateUtils.elapsedOffset = SystemClock.elapsedRealtime();
                    } else if (remark.equals("-1")) {
                        this.showExitDialog(this.getString(R.string.msg_exitSystem_out_line));
                    } else if (remark.equals("-2")) {
                        this.showExitDialog(response.getString("message"));
                    }

                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * EventBus subscriber, active only between onResume and onPause. A null intent is ignored,
     * which is what onResume's direct call relies on.
     */
    @Subscribe
    public void showSnackbarMessage(Intent intent) {
        if (intent == null) {
            return;
        }

        // Only this action shows a snackbar with the intent's message extra.
        if (intent.getAction().equals("event.ixrilor.show_snackbar.message")) {
            UiUtils.showSnackbar(this.coordinatorLayout, intent.getStringExtra("message"), 0);
        }
    }

    /**
     * Enables the soft input for the field, the opposite of attachInputField.
     */
    public void bindInputField(EditText editText) {
        this.inputController.setSoftInputEnabled(editText, true);
    }

    /**
     * Makes frag current and visible. With replace the old top page is removed from the stack and
     * the FragmentManager; without it the old top page is only hidden. Example: stack [A, B]
     * pushing C gives [A, C] with replace and [A, B, C] without.
     */
    public void pushFragment(BaseFragment frag, boolean replace) {
        this.currentFragment = frag;
        this.currentFragment.activity = this;
        UiUtils.hideKeyboard(this);
        // On an empty stack neither branch does anything to an old page, and frag simply becomes
        // the first entry.
        if (replace) {
            if (this.fragmentStack.size() > 0) {
                BaseFragment prev = this.fragmentStack.get(this.fragmentStack.size() - 1);

                try {
                    prev.onPostLoad();
                } catch (Exception e) {
                }

                JsonUtil.removeFragment(getSupportFragmentManager(), prev);
                // The slot is nulled before being removed, the same two steps popFragment uses.
                this.fragmentStack.set(this.fragmentStack.size() - 1, null);
                this.fragmentStack.remove(this.fragmentStack.size() - 1);
            }
        } else if (this.fragmentStack.size() > 0) {
            BaseFragment prev = this.fragmentStack.get(this.fragmentStack.size() - 1);

            try {
                prev.onPostLoad();
            } catch (Exception e) {
            }

            JsonUtil.hideFragment(getSupportFragmentManager(), prev);
        }

        this.fragmentStack.add(frag);
        // A page already known to the FragmentManager is shown again instead of being added a
        // second time under its class name tag.
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags != null && frags.contains(frag)) {
            JsonUtil.showFragment(frag.getFragmentManager(), frag);
        } else {
            JsonUtil.addFragment(getSupportFragmentManager(), R.id.pnlMain, frag, frag.getClass().getSimpleName());
        }

        // The activity title follows the page's title field.
        this.setTitle(frag.title);
        frag.hideKeyboard();

        // onRefresh runs last, after the page is attached or shown and its keyboard is hidden; its
        // exceptions are ignored.
        try {
            frag.onRefresh();
        } catch (Exception e) {
        }

    }

    /**
     * Disables the soft input for the field and routes its keys through the number keyboard, so
     * inputController must exist.
     */
    public void attachInputField(EditText editText) {
        inputController.setSoftInputEnabled(editText, false);
        editText.setOnKeyListener(new KeyboardKeyListener(this.inputController, editText));
        UiUtils.selectAllOnFocus(editText);
    }

    /**
     * Removes a page from the FragmentManager only when it is added there and is no longer in
     * fragmentStack, so pages on the stack are never dropped through here.
     */
    public void detachFragment(BaseFragment fragment) {
        List<Fragment> frags = getSupportFragmentManager().getFragments();
        if (frags == null) {
            return;
        }

        if (fragment == null) {
            return;
        }

        if (frags.contains(fragment) && !this.fragmentStack.contains(fragment)) {
            JsonUtil.removeFragment(getSupportFragmentManager(), fragment);
        }

    }

    /**
     * Navigates to frag by unwinding the stack from the top, stopping at the first
     * SalesDashboardFragment or at frag itself. Example: [S, Dashboard, X, Y] with frag Z removes
     * Y and X, then gives [S, Dashboard, Z]. With one page or fewer it only pushes, and param and
     * autoLoad are not applied.
     */
    public void replaceFragment(BaseFragment frag, boolean autoLoad, Object param) {
        if (this.fragmentStack.size() > 1) {
            UiUtils.hideKeyboard(this);

            // The loop stops before index 0, so the bottom page is never examined or removed.
            for (int i = this.fragmentStack.size() - 1; i > 0; --i) {
                BaseFragment prev = this.fragmentStack.get(i);
                // A dashboard stays in place and frag is shown or added above it, then appended to
                // the stack.
                if (prev instanceof SalesDashboardFragment) {
                    List<Fragment> frags = getSupportFragmentManager().getFragments();
                    if (frags != null) {
                        if (frags.contains(frag)) {
                            JsonUtil.showFragment(getSupportFragmentManager(), frag);
                        } else {
                            JsonUtil.addFragment(getSupportFragmentManager(), R.id.pnlMain, frag, frag.getClass().getSimpleName());
                        }
                    }

                    this.fragmentStack.add(frag);
                    if (param != null) {
                        frag.pendingData = param;
                    }

                    if (autoLoad) {
                        frag.onPreLoad();
                    }
                } else if (frag != prev) {
                    this.fragmentStack.remove(i);

                    try {
                        prev.onPostLoad();
                    } catch (Exception e) {
                    }

                    JsonUtil.removeFragment(getSupportFragmentManager(), prev);
                    continue;
                } else {
                    JsonUtil.showFragment(getSupportFragmentManager(), frag);
                    if (param != null) {
                        frag.pendingData = param;
                    }

                    if (autoLoad) {
                        frag.onPreLoad();
                    }
                }

                // Both stopping branches end the same way: refresh, hide the keyboard, make frag
                // current and return. This onRefresh is not guarded against exceptions.
                frag.onRefresh();
                frag.hideKeyboard();
                this.currentFragment = frag;
                return;
            }

            // Reached only when everything above index 0 was removed; pendingData is set before
            // pushFragment so onRefresh sees it, and onPreLoad runs afterwards.
            if (param != null) {
                frag.pendingData = param;
            }

            this.pushFragment(frag, false);
            if (autoLoad) {
                frag.onPreLoad();
            }
        } else {
            // With at most one page there is nothing to unwind.
            this.pushFragment(frag, false);
        }

    }

    /**
     * Closes the top page and reveals the one below it, passing param as pendingData and
     * optionally calling onPreLoad. Nothing happens with a single page or when a
     * SalesDashboardFragment is on top, so the dashboard cannot be popped here.
     */
    public void popFragment(boolean autoLoad, Object param, boolean detach) {
        if (this.fragmentStack.size() > 1) {
            UiUtils.hideKeyboard(this);
            BaseFragment prev = (BaseFragment) ValueHelper.fromEnd(this.fragmentStack, 1);
            if (prev instanceof SalesDashboardFragment) {
                return;
            }

            BaseFragment frag;
            // detach removes the leaving page from the FragmentManager; otherwise it is only
            // hidden and can be shown again if pushed later.
            if (detach) {
                frag = (BaseFragment) ValueHelper.fromEnd(this.fragmentStack, 1);

                try {
                    frag.onPostLoad();
                } catch (Exception e) {
                }

                JsonUtil.removeFragment(getSupportFragmentManager(), frag);
            } else {
                frag = (BaseFragment) ValueHelper.fromEnd(this.fragmentStack, 1);

                try {
                    frag.onPostLoad();
                } catch (Exception e) {
                }

                JsonUtil.hideFragment(getSupportFragmentManager(), frag);
            }

            // The slot is nulled first and then removed, shrinking the stack by one.
            this.fragmentStack.set(this.fragmentStack.size() - 1, null);
            this.fragmentStack.remove(this.fragmentStack.size() - 1);
            // The new top becomes current and is shown, and the title follows it.
            this.currentFragment = (BaseFragment) ValueHelper.fromEnd(this.fragmentStack, 1);
            JsonUtil.showFragment(getSupportFragmentManager(), this.currentFragment);
            this.setTitle(this.currentFragment.title);
            if (param != null) {
                this.currentFragment.pendingData = param;
            }

            // Order on the revealed page: pendingData, then onPreLoad when asked, then
            // hideKeyboard, then onRefresh with exceptions ignored.
            if (autoLoad) {
                this.currentFragment.onPreLoad();
            }

            this.currentFragment.hideKeyboard();

            try {
                this.currentFragment.onRefresh();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Every field gets the click listener; ClearableEditText fields are not given the focus
     * listener.
     */
    public void setFocusListeners(EditText... args) {
        for (EditText et : args) {
            if (!(et instanceof ClearableEditText)) {
                et.setOnFocusChangeListener(this.editFocusListener);
            }
            et.setOnClickListener(this.editClickListener);

        }
    }

    /**
     * Uses the platform input method with SHOW_FORCED, unlike the number keyboard paths.
     */
    public void showSystemKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService("input_method");
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Blank or null barcodes are dropped. The posted task reads currentFragment when it runs, so a
     * page switched in meanwhile receives the barcode.
     */
    public void sendToFragment(String barcode) {
        if (this.currentFragment != null && barcode != null && !barcode.trim().equals("")) {
            this.runOnUiThread(() -> {
                this.currentFragment.onMessage(barcode);
            });
        }
    }

    public void onMonitorEvent(String barcode) {
        sendToFragment(barcode);
    }

    /**
     * Asks for the camera only on phone-type devices running Android M or later without the
     * permission; in every other case start3 runs at once. A granted request continues in
     * onRequestPermissionsResult.
     */
    public final void requestCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED && AppConfig.getDeviceType() == DeviceType.AndroidPhone && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{"android.permission.CAMERA"}, 10001);
        } else {
            this.permissionCallback.start3();
        }

    }

    /**
     * Built once from the current time as ten digits, month through second, and kept for the rest
     * of the activity's life.
     */
    public String getTimeKey() {
        if (timeKey.isEmpty()) {
            long time = System.currentTimeMillis();
            Date date = new Date(time);
            this.timeKey = DateUtils.format2(date, "MMddHHmmss");

        }
        return this.timeKey;
    }

    /**
     * Hides the number keyboard and clears search mode; several of the extra names below forward
     * here.
     */
    public void exitSearchMode() {
        this.inputController.hide();
        this.isSearchMode = false;
    }

    /**
     * Each call creates a fresh NumberKeyboard before pushing the splash page; onActivityResult
     * also calls this again after a successful 10001 result.
     */
    public final void showHomeFragment() {
        this.inputController = new NumberKeyboard(this);
        BaseFragment frag;
        // A different start screen is shown when the major version changed since the last run
        if (currentVersionMajor == lastVersionMajor) {
            frag = SplashFragment.newInstance();
        } else {
            frag = SplashFragment3.newInstance();
        }
        this.pushFragment(frag, false);
    }

    /**
     * Returns true when location use can go ahead now; false means a request was started and the
     * answer arrives with code 10005.
     */
    public boolean requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 10005);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same contract as the location check, for audio with request code 10004.
     */
    public boolean requestAudioPermission() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 10004);
            return false;
        } else {
            return true;
        }
    }

    /**
     * For request 10001, a cancelled result closes the activity and OK restarts at the home page;
     * other codes and results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 10001:
                if (resultCode == RESULT_CANCELED) {
                    this.finish();
                } else if (resultCode == RESULT_OK) {
                    this.showHomeFragment();
                }
        }

    }

    /**
     * Back is handed to the current page's reloadData rather than popping anything; the activity
     * finishes only when no page is current.
     */
    @Override
    public void onBackPressed() {
        if (this.currentFragment != null) {
            this.currentFragment.reloadData();
        } else {
            this.finish();
        }

    }

    /**
     * Stops both background services and exits the app before releasing the wake lock.
     */
    @Override
    public void onDestroy() {
        GpsService_.intent(getApplication()).stop();
        ApplicationService_.intent(getApplication()).stop();
        UiHelper.exitApp();
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Turns sound off through UiUtils before normal menu handling.
        UiUtils.setSoundEnabled(false);
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Paired with the registration in onResume so this subscriber receives events only while
        // resumed.
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty, so no saved state is restored.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        // When enabled, a held lock is released before a new one is made, so repeated resumes keep
        // one lock rather than stacking them.
        super.onResume();
        if (this.wakeLockEnabled) {
            if (this.wakeLock != null && this.wakeLock.isHeld()) {
                this.wakeLock.release();
            }
            PowerManager manager = (PowerManager) this.getSystemService("power");
            // A partial wake lock tagged with this class name keeps the CPU running.
            this.wakeLock = manager.newWakeLock(PowerManager.ON_AFTER_RELEASE | PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getCanonicalName());
            this.wakeLock.acquire();
        }

        // Passes null, which showSnackbarMessage ignores.
        showSnackbarMessage(null);
        EventBus eventBus = EventBus.getDefault();
        // The check avoids registering twice, which EventBus rejects with an exception.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }

    }

    /**
     * The super call is skipped, so the framework does not record view or fragment state for this
     * activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(this.TAG, "onSaveInstanceState: ");
    }

    /**
     * The order matters: leaving search mode and hiding the keyboard first lets enterSearchMode
     * start from a hidden keyboard, then the tapped field takes focus.
     */
    public View.OnClickListener editClickListener = (editText) -> {
        this.exitSearchMode();
        this.hideSystemKeyboard(editText);
        this.enterSearchMode();
        editText.requestFocus();
    };

    /**
     * Constructed with a null handler, so onChange may run off the main thread. Only in the
     * GaojingduDingwei and GPS positioning modes does a disabled gps provider trigger the settings
     * prompt.
     */
    public final ContentObserver gpsSettingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (UserSession.positioningMode == LocateMode.GaojingduDingwei || UserSession.positioningMode == LocateMode.GPS) {
                if (!locationManager.isProviderEnabled("gps")) {
                    LocationUtils.promptGpsSettings();
                }
            }
        }
    };

    /**
     * In touch mode the first tap on a field only gives it focus; performClick turns that tap into
     * a click, so editClickListener still runs.
     */
    public View.OnFocusChangeListener editFocusListener = (v, hasFocus) -> {
        if (hasFocus && v.isInTouchMode()) {
            v.performClick();
        }

    };

    /**
     * Hides the number keyboard whenever the field gains focus.
     */
    public View.OnFocusChangeListener inputFocusListener = (v, hasFocus) -> {
        if (hasFocus) {
            inputController.hideKeyboard();
        }

    };

    // ------------------------------------------------------------------ names the pages call
    // Other names under which the pages call the fragment-stack, keyboard and permission methods above.

    /** The pages show their dialogs with this fragment manager. */
    public FragmentManager getCurrentFragment() {
        return getSupportFragmentManager();
    }

    /**
     * Ends in the current page's reloadData, or finishes the activity when no page is current.
     */
    public void goBack() {
        onBackPressed();
    }

    /** A page kept aside (AppConfig.set*Record(null)) is dropped from the fragment manager. */
    public void release(BaseFragment fragment) {
        // Does nothing for a page still on fragmentStack.
        detachFragment(fragment);
    }

    /**
     * These three names push with the same replace semantics as pushFragment.
     */
    public void showFragment(BaseFragment frag, boolean replace) {
        pushFragment(frag, replace);
    }

    public void switchFragment(BaseFragment frag, boolean replace) {
        pushFragment(frag, replace);
    }

    public void openFragment(BaseFragment frag, boolean replace) {
        pushFragment(frag, replace);
    }

    /**
     * All the three-argument names from here to refreshState, including refresh and setBusy, close
     * the top page through popFragment.
     */
    public void closeFragment(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void goBack(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void finishFragment(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void refresh(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void navigate(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void closePage(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void refreshScreen(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void setBusy(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void refreshState(boolean autoLoad, Object param, boolean detach) {
        popFragment(autoLoad, param, detach);
    }

    public void attachFocusListeners(EditText... args) {
        setFocusListeners(args);
    }

    public void registerEditTexts(EditText... args) {
        setFocusListeners(args);
    }

    public void registerInput(EditText editText) {
        attachInputField(editText);
    }

    public void registerInputField(EditText editText) {
        attachInputField(editText);
    }

    public void registerEdit(EditText editText) {
        attachInputField(editText);
    }

    public void registerEditText(EditText editText) {
        attachInputField(editText);
    }

    public FragmentManager getDialogFragmentManager() {
        return getSupportFragmentManager();
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    public FragmentManager getDialogManager() {
        return getSupportFragmentManager();
    }

    public FragmentManager obtainFragmentManager() {
        return getSupportFragmentManager();
    }

    /**
     * These names hide the number keyboard and leave search mode; they do not touch the system
     * input method.
     */
    public void hideSoftKeyboard() {
        exitSearchMode();
    }

    public void hideSoftInput() {
        exitSearchMode();
    }

    public void hideKeyboard() {
        exitSearchMode();
    }

    /** A page added a child form (e.g. the product page's sale entry): the number keyboard is hidden. */
    public void onChildFragmentAdded() {
        exitSearchMode();
    }

    public void prepareInput() {
        exitSearchMode();
    }

    public void showInputPanel() {
        enterSearchMode();
    }

    public void onInputTouched() {
        enterSearchMode();
    }

    public void refreshInputState() {
        enterSearchMode();
    }

    public void onSearchFocus() {
        enterSearchMode();
    }

    public void onSearchFocused() {
        enterSearchMode();
    }

    /**
     * start3 on permissionCallback runs now or after the camera permission result.
     */
    public void startScan() {
        requestCameraPermission();
    }

    /**
     * These checks can start a permission request as a side effect; false means the request is
     * pending.
     */
    public boolean hasRecordPermission() {
        return requestAudioPermission();
    }

    public boolean canStartVoiceInput() {
        return requestAudioPermission();
    }

    public boolean checkRecordPermission() {
        return requestAudioPermission();
    }
}
