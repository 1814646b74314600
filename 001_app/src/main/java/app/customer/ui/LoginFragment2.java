/*
 * Builds the login screen once its layout exists. It binds the credential fields, checkboxes and
 * labels and wires the login button, popup menu and checkbox listeners. It then fills in company
 * info, the logo, the version, the agreement text and saved credentials. It also installs the key
 * scanner for the configured device type, warns when storage is low and, when automatic logon is
 * saved, starts a login at once. onCreate routes registration to this fragment's notifier, and
 * onViewCreated fires it so onViewChanged runs. onDestroyView clears every bound view.
 * offlineLogin runs on a background thread and focusView on the UI thread.
 */
package app.customer.ui;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

import android.app.ActionBar;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import androidx.appcompat.widget.PopupMenu;

import app.util.bind.ValueHelper;
import com.bumptech.glide.Glide;
import app.util2.AppUtils;
import app.util2.FileUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;
import app.main.MainActivity;
import app.scanner.GenericKeyScanner;
import app.scanner.FunKeyScanner;
import app.scanner.Idata95KeyScanner;
import app.scanner.S300KeyScanner;
import app.scanner.UrovoKeyScanner;
import app.scanner.XiaoBangKeyScanner;
import app.scanner.ZhiKeTongKeyScanner;
import app.scanner.ScannerBase;
import app.config.AppConfig;
import app.config.DeviceType;

import java.util.HashMap;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class LoginFragment2 extends LoginFragment implements HasViews, OnViewChangedListener {
    public View contentView;
    /**
     * Holds the listener registered in onCreate and is fired from onViewCreated.
     */
    public final OnViewChangedNotifier viewNotifier = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each lookup goes through contentView, so it yields null before onCreateView. Several of
        // these views are later used without null checks, so the layout must define them.
        rememberPasswordBox = (CheckBox) hasViews.internalFindViewById(R.id.cbRememberPassword);
        autoLogonBox = (CheckBox) hasViews.internalFindViewById(R.id.automaticLogon);
        passwordEdit = (EditText) hasViews.internalFindViewById(R.id.etPassword);
        usernameEdit = (EditText) hasViews.internalFindViewById(R.id.etUserName);
        versionText = (TextView) hasViews.internalFindViewById(R.id.text_login_version);
        companyNameText = (TextView) hasViews.internalFindViewById(R.id.tv_company_name);
        companyWebSiteText = (TextView) hasViews.internalFindViewById(R.id.tv_company_webSite);
        moreMenuButton = (ImageView) hasViews.internalFindViewById(R.id.menu_more);
        logoImage = (ImageView) hasViews.internalFindViewById(R.id.iv_image);
        fwxyCheckBox = (CheckBox) hasViews.internalFindViewById(R.id.cb_fwxy);
        fwxyText = (TextView) hasViews.internalFindViewById(R.id.tv_fwxy);
        View v = hasViews.internalFindViewById(R.id.btnLogin);
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { LoginFragment2.this.doLogin(); }
            });
        }
        if (moreMenuButton != null) {
            moreMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu is built on the first tap and reused afterwards.
                    if (resetMenu == null) {
                        (resetMenu = new PopupMenu(activity, moreMenuButton)).getMenuInflater().inflate(R.menu.reset_menu, resetMenu.getMenu());
                        resetMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
                    }
                    resetMenu.show();
                }
            });
        }
        if (autoLogonBox != null) {
            autoLogonBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // 自动登录时同时记住密码
                    if (autoLogonBox.isChecked()) {
                        rememberPasswordBox.setChecked(true);
                    }
                }
            });
        }
        if (fwxyCheckBox != null) {
            fwxyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Saves the agreement state on every toggle; the restore step further down
                    // reads it back.
                    PrefsUtils.putBoolean2("fwxyChecked", fwxyCheckBox.isChecked());
                }
            });
        }
        String company_name = PrefsUtils.getStringOrEmpty("company_name");
        // With no cached company name, the info is fetched in the background. Otherwise the cached
        // name and the server address go to infoHandler as message 1, so the labels are filled
        // through the handler rather than here.
        if (company_name.equals("")) {
            // 使用全局线程池加载公司信息
            CurrentApplication.threadPool.execute(this::loadCompanyInfo);
        } else {
            Message msg = infoHandler.obtainMessage();
            Bundle data = ValueHelper.singleStringBundle("title", company_name);
            data.putString("web_site", AppConfig.getServerAddress());
            msg.setData(data);
            msg.what = 1;
            msg.sendToTarget();
        }
        String host = CurrentApplication.getAppComponent().serverUrl().get();
        // The alternate logo drawable is loaded when the server URL contains ".example." or when
        // AppConfig.isFastCloud() returns true.
        if ((!host.equals("") && host.contains(".example.")) || AppConfig.isFastCloud()) {
            Glide.with(activity)
                    .load(R.drawable.lk_fast_colud)
                    .asBitmap()
                    .into(logoImage);
        }
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // If the package lookup fails, the version label keeps its layout text.
            versionText.setText("版本号：" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException el) {
            el.printStackTrace();
        }
        String str = "我已阅读和同意《星川分销平台服务协议》《星川分销平台隐私政策》";
        SpannableString spannableString = new SpannableString(str);
        AgreementLinkSpan agreementLinkSpan = new AgreementLinkSpan(this);
        AgreementSpan agreementSpan = new AgreementSpan(this);
        PrivacyPolicySpan privacyPolicySpan = new PrivacyPolicySpan(this);
        // The indices follow the string. Characters 0 to 7 are the lead-in, 7 to 19 are the first
        // bracketed title (12 characters) and 19 to 31 are the second, and each range gets its own
        // span.
        spannableString.setSpan(agreementLinkSpan, 0,7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(agreementSpan, 7,19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, 19,31, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan what = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        // One colour span covers both titles. Its exclusive bounds keep it from growing onto text
        // inserted at either edge.
        spannableString.setSpan(what, 7, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // A transparent highlight stops a tapped span from flashing a background colour.
        fwxyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        fwxyText.setText(spannableString);
        // Without this movement method, clickable spans in the text would not receive taps.
        fwxyText.setMovementMethod(LinkMovementMethod.getInstance());
        long versionCode = AppUtils.getVersionCode();
        // Records the running version code as the last seen one.
        CurrentApplication.getAppComponent().edit().lastVersionCode().put(versionCode).apply();
        try {
            // Any failure while showing the action bar is only printed and does not stop setup.
            ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.show();
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        DeviceType deviceType = AppConfig.getDeviceType();
        MainActivity main = activity;
        ScannerBase scannerBase;
        // Picks the key scanner for the configured device type. An unlisted type shows a toast,
        // calls startServices and leaves scannerBase null, so no scanner is installed.
        switch (deviceType) {
            case AndroidPhone:
                scannerBase = new GenericKeyScanner(main);
                break;
            case Idata95:
                scannerBase = new Idata95KeyScanner(main);
                break;
            case S300:
                scannerBase = new S300KeyScanner(main);
                break;
            case H900:
                scannerBase = new FunKeyScanner(main);
                break;
            case XiaoBang:
                scannerBase = new XiaoBangKeyScanner(main);
                break;
            case ZhiKeTong:
                scannerBase = new ZhiKeTongKeyScanner(main);
                break;
            case Urovo:
                scannerBase = new UrovoKeyScanner(main);
                break;
            default:
                UiHelper.showToast("设备类型不正确，程序无法正常运行，程序即将退出。");
                CurrentApplication.startServices();
                scannerBase = null;
                break;
        }
        if (scannerBase != null) {
            CurrentApplication.setConfig(scannerBase);
        }
        // Key presses in the two fields are handed to onPasswordKey and onLoginKey.
        usernameEdit.setOnKeyListener(this::onPasswordKey);
        passwordEdit.setOnKeyListener(this::onLoginKey);
        long space = FileUtils.getAvailableStorage();
        // Integer division gives whole mebibytes: 15,728,640 bytes becomes 15, which is below 20,
        // so the warning is shown.
        if ((space / 1024 / 1024) < 20) {
            UiHelper.showMessage(getActivity(), ValueHelper
                            .newBuilder("检测到存储空间仅剩")
                            .append(FileUtils.formatFileSize(space))
                            .append("\n您可以提前进行文件整理，保证程序能够正常工作！")
                            .toString());
        }
        // 恢复保存的登录信息
        rememberPasswordBox.setChecked(PrefsUtils.getBoolean2("rpChecked", true));
        // Defaults to false, so the agreement box starts unchecked until the user ticks it once.
        fwxyCheckBox.setChecked(PrefsUtils.getBoolean2("fwxyChecked", false));
        String login = AppConfig.getLastLogin();
        usernameEdit.setText(login);
        // The password is restored only when rpChecked is stored as true. With no stored value,
        // the box above still shows checked because its default is true, but this read defaults to
        // false, so the field stays empty.
        String pwd = PrefsUtils.getBooleanOrFalse("rpChecked") ? PrefsUtils.getStringOrEmpty("remember_password") : "";
        passwordEdit.setText(pwd);
        EditText[] texts = new EditText[]{ usernameEdit, passwordEdit };
        activity.setFocusListeners(texts);
        boolean isAutoLogon = PrefsUtils.getBoolean2("automaticLogon", false);
        // Automatic logon forces both boxes on, reloads the saved name and password and logs in
        // immediately, while view setup is still running.
        if (isAutoLogon) {
            autoLogonBox.setChecked(true);
            rememberPasswordBox.setChecked(true);
            String currentUserName = AppConfig.getLastLogin();
            usernameEdit.setText(currentUserName);
            String currentPassword = PrefsUtils.getStringOrEmpty("remember_password");
            passwordEdit.setText(currentPassword);
            doLogin();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(viewNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    public LoginFragment2() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void offlineLogin(String userName, String password) {
        // Runs the inherited offline login off the UI thread. Any throwable is passed to the
        // default uncaught-exception handler instead of staying inside the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    LoginFragment2.super.offlineLogin(userName, password);
                } catch (Throwable e1) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e1);
                }
            }
        });
    }

    @Override
    public void focusView(View target) {
        // Posts the focus request to the UI thread so callers on background threads can use it.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                target.requestFocus();
            }
        }, 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // A root from the superclass takes precedence; the login layout is inflated only when that
        // call returns null.
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_login, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every bound view so the destroyed layout is neither held nor touched before the
        // next onViewChanged rebinds them.
        contentView = null;
        rememberPasswordBox = null;
        autoLogonBox = null;
        passwordEdit = null;
        usernameEdit = null;
        versionText = null;
        companyNameText = null;
        companyWebSiteText = null;
        moreMenuButton = null;
        logoImage = null;
        fwxyCheckBox = null;
        fwxyText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        viewNotifier.notifyViewChanged(this);
    }
}
