package app.customer.ui;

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

import d.a.p.m0;

import app.util.bind.ValueHelper;
import f.e.a.g_2;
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
import app.storage.prefs.AppPrefsEditor;

import java.util.HashMap;

import k.a.a.d.h_2;
import k.a.a.e.a;
import k.a.a.e.b;
import k.a.a.e.c_2;

public final class LoginFragment2 extends AgreementDialog implements a, b {
    public View contentView;
    public final c_2 viewNotifier = new c_2();

    @Override
    public void a(a hasViews) {
        rememberPasswordBox = (CheckBox) hasViews.b(R.id.cbRememberPassword);
        autoLogonBox = (CheckBox) hasViews.b(R.id.automaticLogon);
        passwordEdit = (EditText) hasViews.b(R.id.etPassword);
        userNameEdit = (EditText) hasViews.b(R.id.etUserName);
        versionText = (TextView) hasViews.b(R.id.text_login_version);
        companyNameText = (TextView) hasViews.b(R.id.tv_company_name);
        companyWebSiteText = (TextView) hasViews.b(R.id.tv_company_webSite);
        moreMenuButton = (ImageView) hasViews.b(R.id.menu_more);
        logoImage = (ImageView) hasViews.b(R.id.iv_image);
        fwxyCheckBox = (CheckBox) hasViews.b(R.id.cb_fwxy);
        fwxyText = (TextView) hasViews.b(R.id.tv_fwxy);
        View v = hasViews.b(R.id.btnLogin);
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
                    if (resetMenu == null) {
                        (resetMenu = new m0(activity, moreMenuButton)).a().inflate(R.menu.reset_menu, resetMenu.b);
                        resetMenu.e = item -> onResetMenuItemSelected(item);
                    }
                    resetMenu.b();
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
                    PrefsUtils.putBoolean2("fwxyChecked", fwxyCheckBox.isChecked());
                }
            });
        }
        String company_name = PrefsUtils.getStringOrEmpty("company_name");
        if (company_name.equals("")) {
            // 使用全局线程池加载公司信息
            CurrentApplication.threadPool.execute(this::loadCompanyInfo);
        } else {
            Message msg = handler.obtainMessage();
            Bundle data = ValueHelper.singleStringBundle("title", company_name);
            data.putString("web_site", AppConfig.getWebSite());
            msg.setData(data);
            msg.what = 1;
            msg.sendToTarget();
        }
        String host = CurrentApplication.getAppComponent().serverUrl().b();
        if ((!host.equals("") && host.contains(".example.")) || AppConfig.isFastCloud()) {
            g_2.a(activity)
                    .a(R.drawable.lk_fast_colud)
                    .d()
                    .a(logoImage);
        }
        PackageInfo packageInfo;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            versionText.setText("版本号：" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException el) {
            el.printStackTrace();
        }
        String str = "我已阅读和同意《星川分销平台服务协议》《星川分销平台隐私政策》";
        SpannableString spannableString = new SpannableString(str);
        AgreementLinkSpan agreementLinkSpan = new AgreementLinkSpan(this);
        AgreementSpan agreementSpan = new AgreementSpan(this);
        PrivacyPolicySpan privacyPolicySpan = new PrivacyPolicySpan(this);
        spannableString.setSpan(agreementLinkSpan, 0,7, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(agreementSpan, 7,19, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        spannableString.setSpan(privacyPolicySpan, 19,31, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ForegroundColorSpan what = new ForegroundColorSpan(getResources().getColor(R.color.blue));
        spannableString.setSpan(what, 7, 31, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fwxyText.setHighlightColor(getResources().getColor(android.R.color.transparent));
        fwxyText.setText(spannableString);
        fwxyText.setMovementMethod(LinkMovementMethod.getInstance());
        long versionCode = AppUtils.getVersionCode();
        AppPrefsEditor editor = CurrentApplication.getAppComponent().edit();
        k.a.a.d.a versionField = new k.a.a.d.f_2<>(editor, "lastVersionCode");
        versionField.a.a.putLong(versionField.b, versionCode);
        h_2.a(((AppPrefsEditor) versionField.a).a);
        try {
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
        switch (deviceType) {
            case General:
                scannerBase = new GenericKeyScanner(main);
                break;
            case Idata95:
                scannerBase = new Idata95KeyScanner(main);
                break;
            case S300:
                scannerBase = new S300KeyScanner(main);
                break;
            case FunCode:
                scannerBase = new FunKeyScanner(main);
                break;
            case XiaoBang:
                scannerBase = new XiaoBangKeyScanner(main);
                break;
            case ZhiKeTong:
                scannerBase = new ZhiKeTongKeyScanner(main);
                break;
            case UROVO:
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
        userNameEdit.setOnKeyListener(this::onKeyDown);
        passwordEdit.setOnKeyListener(this::onKeyUp);
        long space = FileUtils.getAvailableStorage();
        if ((space / 1024 / 1024) < 20) {
            UiHelper.showMessage(getActivity(), ValueHelper
                            .newBuilder("检测到存储空间仅剩")
                            .append(FileUtils.formatFileSize(space))
                            .append("\n您可以提前进行文件整理，保证程序能够正常工作！")
                            .toString());
        }
        // 恢复保存的登录信息
        rememberPasswordBox.setChecked(PrefsUtils.getBoolean2("rpChecked", true));
        fwxyCheckBox.setChecked(PrefsUtils.getBoolean2("fwxyChecked", false));
        String login = AppConfig.getLastLogin();
        userNameEdit.setText(login);
        String pwd = PrefsUtils.getBooleanOrFalse("rpChecked") ? PrefsUtils.getStringOrEmpty("remember_password") : "";
        passwordEdit.setText(pwd);
        EditText[] texts = new EditText[]{ userNameEdit, passwordEdit };
        activity.setFocusListeners(texts);
        boolean isAutoLogon = PrefsUtils.getBoolean2("automaticLogon", false);
        if (isAutoLogon) {
            autoLogonBox.setChecked(true);
            rememberPasswordBox.setChecked(true);
            String currentUserName = AppConfig.getLastLogin();
            userNameEdit.setText(currentUserName);
            String currentPassword = PrefsUtils.getStringOrEmpty("remember_password");
            passwordEdit.setText(currentPassword);
            doLogin();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        c_2 previous = c_2.b;
        c_2.b = viewNotifier;
        c_2.a((b) this);
        super.onCreate(bundle);
        c_2.b = previous;
    }

    public LoginFragment2() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T b(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void loginInBackground(String userName, String password) {
        k.a.a.a.a(new k.a.a.a.b("", 0L, "") {
            @Override
            public void a() {
                try {
                    LoginFragment2.super.loginInBackground(userName, password);
                } catch (Throwable e1) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e1);
                }
            }
        });
    }

    @Override
    public void focusView(View target) {
        k.a.a.b.a("", new Runnable() {
            @Override
            public void run() {
                target.requestFocus();
            }
        }, 0L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_login, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView = null;
        rememberPasswordBox = null;
        autoLogonBox = null;
        passwordEdit = null;
        userNameEdit = null;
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
        viewNotifier.a((a) this);
    }
}
