package app.sales;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.FrmMaster_;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.customer.ui.FirstConfigFragment;
import app.customer.ui.SalesDashboardFragment;
import app.dialog.BaseFragment;
import app.util2.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * What the sales and receipt tests stand on: the company server replacement on free ports, and the app
 * started as a user starts it (FrmMaster_, the first-run server setting pointed at 127.0.0.1 and the port,
 * the login of the seed salesman demo/123456, and the dashboard's full sync of the local data).
 */
public abstract class SalesSession {
    /** The seed data (stubs/server/seed.sql). */
    public static final String CUSTOMER = "10000000-0000-0000-0000-000000000001", WATER = "20000000-0000-0000-0000-000000000001",
            SALESMAN = "0c000000-0000-0000-0000-000000000001", BRAND = "22000000-0000-0000-0000-000000000001",
            ZERO = "00000000-0000-0000-0000-000000000000";

    protected static final String RECEIPT = "90000000-0000-0000-0000-000000000001";

    /** A prepayment of 50 that the salesman took today, as the server holds it. */
    protected static void serverReceipt() throws Exception {
        server.ServerRows.exec("INSERT INTO CW_CQKDZB(ID, LX, WLDWID, PPID, KMID, JE, SJJE, SKJE, SKFY, BZ, CZR, CZRQ, YWYID, DJBH, sfzf, SFSC, HCDID, TJZT)"
                + " VALUES (?, '1928', ?, ?, '63000000-0000-0000-0000-000000000003', '50.00', '50.00', '0', '0', '', '张三', ?, ?, 'SK0001', '0', '1', ?, '0')",
                RECEIPT, CUSTOMER, BRAND, server.Ops.now(), SALESMAN, ZERO);
        server.ServerRows.exec("INSERT INTO CW_CQKDCB(ID, ZBID, JDFX, KMID, JE, CZRQ, HCDID, sfzf) VALUES (?, ?, '1', '63000000-0000-0000-0000-000000000003', '50.00', ?, ?, '0')",
                "90100000-0000-0000-0000-000000000001", RECEIPT, server.Ops.now(), ZERO);
    }

    static int port;
    protected FrmMaster_ activity;
    final List<Throwable> crashes = new ArrayList<>();

    /** The server, with a fresh copy of its seed data for each test. */
    @Before
    public void startServer() throws Exception {
        System.setProperty("server.port", "0");
        System.setProperty("server.socketPort", "0");
        port = server.FakeCompanyServer.start()[0];
        trustServer();
    }

    /** The device trusts the company server's certificate (as if installed on the phone). */
    static void trustServer() throws Exception {
        SSLContext any = SSLContext.getInstance("TLS");
        any.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String type) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        try (SSLSocket socket = (SSLSocket) any.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            trusted.setCertificateEntry("company", socket.getSession().getPeerCertificates()[0]);
        }
        File store = File.createTempFile("device-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext device = SSLContext.getInstance("TLS");
        device.init(null, factory.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(device.getSocketFactory());
    }

    @After
    public void stopServer() {
        server.FakeCompanyServer.stop();
    }

    /** Starts the app, sets the server, logs in as demo and waits for the dashboard and its full sync. */
    protected void login() throws Exception {
        startToLogin();
        ((EditText) find(R.id.etUserName)).setText("demo");
        ((EditText) find(R.id.etPassword)).setText("123456");
        if (!((Checkable) find(R.id.cb_fwxy)).isChecked()) find(R.id.cb_fwxy).performClick();
        pump(600);
        find(R.id.btnLogin).performClick();
        waitFor("the dashboard and its sync", 150_000,
                () -> activity.currentFragment instanceof SalesDashboardFragment && windows().size() == 1);
    }

    /** The device, FrmMaster_ and the first-run server setting, up to the login screen. */
    protected void startToLogin() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
        });
        // a user who has seen this version: no privacy dialog and no guide
        CurrentApplication.getAppComponent().edit().lastVersionCode().put((long) AppUtils.getVersionCode()).apply();
        activity = Robolectric.buildActivity(FrmMaster_.class).setup().get();
        waitFor("the first-run configuration", 60_000, () -> activity.currentFragment instanceof FirstConfigFragment);
        ((FirstConfigFragment) activity.currentFragment).applyServerConfig("127", ".0.0.1:" + port);
        waitFor("the login", 60_000, () -> find(R.id.etUserName) != null);
    }

    /** Opens a screen the way the code does (MainActivity.pushFragment) and lets it load. */
    protected <T extends BaseFragment> T open(T screen) throws Exception {
        screen.activity = activity;
        activity.pushFragment(screen, false);
        pump(1000);
        return screen;
    }

    /** Runs the main looper for ms milliseconds while the app's own threads work. */
    protected void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            synchronized (crashes) {
                if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    protected void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("did not reach " + what + "; on screen: " + texts());
            pump(100);
        }
    }

    @SuppressWarnings("unchecked")
    protected static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void collect(View v, List<View> out) {
        if (!v.isShown()) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The shown views of every window, top-most window last. */
    protected static List<View> shown() {
        List<View> views = new ArrayList<>();
        for (View w : windows()) collect(w, views);
        return views;
    }

    /** The last shown view with this id. */
    protected static View find(int id) {
        View found = null;
        for (View v : shown()) if (v.getId() == id) found = v;
        return found;
    }

    /** The last shown text view whose text contains s. */
    protected static TextView text(String s) {
        TextView found = null;
        for (View v : shown()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) found = (TextView) v;
        }
        return found;
    }

    /** Every text on screen, one string. */
    protected static String texts() {
        StringBuilder all = new StringBuilder();
        for (View v : shown()) if (v instanceof TextView) all.append(((TextView) v).getText()).append(" | ");
        return all.toString();
    }

    /**
     * Answers a dialog that the app shows and waits on (UiHelper's modal questions run a nested loop on the
     * main thread): a helper thread waits for the button and posts the user's press to the main looper.
     */
    protected void answerLater(String label) {
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end) {
                TextView button = text(label);
                if (button != null) {
                    new android.os.Handler(Looper.getMainLooper()).post(button::performClick);
                    return;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    protected void click(String label) throws Exception {
        waitFor("\"" + label + "\"", 30_000, () -> text(label) != null);
        text(label).performClick();
        pump(300);
    }
}
