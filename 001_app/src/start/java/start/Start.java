package start;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.FrmMaster_;

import app.customer.ui.SalesDashboardFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The start (README): the host's part only. It starts the company server replacement of stubs/server on this
 * machine, lets the company's host name resolve to it (the JVM's hosts file, -Djdk.net.hosts.file), and runs the
 * launcher activity FrmMaster_ with CurrentApplication under Robolectric. It then does what a new user does on a
 * fresh install: agrees to the privacy terms, pages through the guide, enters the company code and domain on the
 * first-run configuration screen, logs in as the seed salesman (first with a wrong password), and waits for the
 * full sync and the dashboard. At each step it prints the texts on screen and writes target/start/NN-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi") // a common phone screen
public class Start {
    static final String CODE = "127", SUB = "example", DOMAIN = "com"; // the server's host: 127.example.com
    /**
     * OUT is the hosts file's directory, so the hosts file, the truststore and the PNGs all land
     * together; without the property, that directory is target/start.
     */
    static final File OUT = new File(System.getProperty("jdk.net.hosts.file", "target/start/hosts")).getParentFile();

    final List<Throwable> crashes = new ArrayList<>();
    FrmMaster_ activity;
    int step;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        // Pictures from earlier runs are removed so the NN numbering starts fresh.
        for (File old : OUT.listFiles((dir, name) -> name.endsWith(".png"))) old.delete();
        // host: the company server, reachable as <code>.<sub>.<domain> on the https port
        System.setProperty("server.port", System.getProperty("server.port", "443"));
        // Values given on the command line are kept; the defaults let https and http URLs without
        // a port reach the server.
        System.setProperty("server.httpPort", System.getProperty("server.httpPort", "80")); // the http:// hosts below
        System.setProperty("server.names", CODE + "." + SUB + "." + DOMAIN + ",service.example"); // names in its certificate
        int[] ports = server.FakeCompanyServer.start();
        // ports[0] is the TLS port the certificate is read from.
        trustServer(ports[0]);
        String hosts = System.getProperty("jdk.net.hosts.file");
        if (hosts != null) {
            // Every name the app may call resolves to 127.0.0.1. Without the property, nothing is
            // written and names resolve normally.
            Files.write(new File(hosts).toPath(), ("127.0.0.1 localhost " + CODE + "." + SUB + "." + DOMAIN + " service.example"
                    + " wx.ixrilor.example wx.lkleke.example api.example\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // device: storage mounted with free space, the permissions the user allows when asked
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // About a million blocks, half of them free and available, so external storage reads as
        // having free space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Application application = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the installed package's launcher icon (the manifest's android:icon; Robolectric's package leaves it 0)
        android.content.pm.PackageInfo installed = Shadows.shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        // Only filled in when Robolectric left it 0, so a real icon is never replaced.
        if (installed.applicationInfo.icon == 0) installed.applicationInfo.icon = R.drawable.ic_launcher;
        // a crash is reported here instead of ending the JVM
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace();
            synchronized (crashes) {
                crashes.add(e);
            }
        });

        // frames come with the clock that pump() advances (the customer tab's badge lays itself out again on
        // every layout, which would keep an idle loop busy for ever)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        activity = Robolectric.buildActivity(FrmMaster_.class).setup().get();
        // the user acts from a thread of its own, as the app's modal dialogs run nested loops on the main thread
        Throwable[] failed = {null};
        // A modal dialog's nested loop holds the main thread, so the taps come from this thread
        // while the main thread keeps pumping.
        Thread user = new Thread(() -> {
            try {
                user();
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "user");
        user.start();
        while (user.isAlive()) {
            pump(20);
        }
        // The user thread's failure is rethrown here; otherwise it would be lost with that thread.
        if (failed[0] != null) throw new AssertionError(failed[0]);
    }

    /** What a new user does. */
    void user() throws Exception {
        show("privacy");
        click("同意");

        waitFor("the guide or splash", () -> screen() != null);
        show("guide");
        androidx.viewpager.widget.ViewPager pager = ui(() -> (androidx.viewpager.widget.ViewPager) find(R.id.view_pager));
        if (pager != null) {
            int pages = ui(() -> pager.getAdapter().getCount());
            // Starts at 1 because page 0 is already on screen.
            for (int i = 1; i < pages; i++) {
                int page = i;
                ui(() -> { pager.setCurrentItem(page); return null; }); // swipe
                pump(300);
                show("guide");
            }
            ui(() -> {
                View next = null;
                // The last shown button wins, which is the one on the current page.
                for (View v : all(R.id.igGuid2)) if (v.isShown()) next = v;
                return next.performClick();
            });
        }

        waitFor("the first-run configuration", () -> find(R.id.etUserWebSite) != null || find(R.id.etUserName) != null);
        // The configuration screen appears only on a first run; otherwise the app goes straight to
        // the login.
        if (ui(() -> find(R.id.etUserWebSite)) != null) {
            ui(() -> {
                ((EditText) find(R.id.etUserWebSite)).setText(CODE);
                ((EditText) find(R.id.tvServerDomain)).setText(SUB);
                Spinner domains = (Spinner) find(R.id.dropKZM);
                for (int i = 0; i < domains.getCount(); i++) {
                    // Selects by the entry's text; if DOMAIN is not among the entries, the
                    // selection stays as it was.
                    if (DOMAIN.equals(String.valueOf(domains.getItemAtPosition(i)))) domains.setSelection(i);
                }
                return null;
            });
            show("first-run configuration");
            ui(() -> find(R.id.tv_submit).performClick());
            pump(500);
            show("printer question");
            click("取消");
            waitFor("the company confirmation", () -> text("请确认公司信息是否正确") != null);
            show("company");
            click("正确");
        }

        waitFor("the login", () -> find(R.id.etUserName) != null);
        show("login");
        // The wrong password comes first, so the refusal message is captured before the real
        // login.
        login("demo", "000000");
        waitFor("the refusal", () -> text("用户名或密码错误") != null);
        show("wrong password");
        click("确定");
        login("demo", "123456");
        // the dashboard, once the full sync's progress window is gone (or a message is up)
        waitFor("the dashboard", 60_000, () -> activity.currentFragment instanceof SalesDashboardFragment
                || "GuideTrainVideoFragment".equals(screen()));
        pump(3000);
        // Allows 300 s for the full sync; the wait ends when the sync text is gone or a message
        // with 确定 is up.
        waitFor("the end of the full sync", 300_000, () -> text("数据同步") == null || text("确定") != null);
        pump(2000);
        if ("ClockInFragment".equals(screen())) { // not signed in today: the app asks to clock in first
            show("clock-in");
            ui(() -> find(R.id.button_clock_sign).performClick());
            pump(3000);
            show("signed in");
            ui(() -> { activity.onBackPressed(); return null; });
            pump(1000);
        }
        show("dashboard");
        if ("GuideTrainVideoFragment".equals(screen())) { // the training videos' guide, shown once: back
            ui(() -> { activity.onBackPressed(); return null; });
            pump(1000);
            show("dashboard");
        }
        ViewGroup tabs = ui(() -> activity.currentFragment.getView() == null ? null : (ViewGroup) activity.currentFragment.getView().findViewById(R.id.rgTab));
        if (tabs != null) {
            int count = ui(() -> tabs.getChildCount());
            for (int i = 0, n = 0; i < count; i++) {
                int tab = i;
                // Only Checkable children are tabs, so the counter n numbers tabs 1 to 5.
                if (!ui(() -> tabs.getChildAt(tab) instanceof Checkable)) continue; // the five tabs (not their badges)
                ui(() -> tabs.getChildAt(tab).performClick());
                pump(1000);
                show("tab " + (++n));
            }
        }
    }

    void login(String user, String password) throws Exception {
        ui(() -> {
            ((EditText) find(R.id.etUserName)).setText(user);
            ((EditText) find(R.id.etPassword)).setText(password);
            // Clicked only when unchecked, since a click on a checked box would clear it.
            if (!((Checkable) find(R.id.cb_fwxy)).isChecked()) find(R.id.cb_fwxy).performClick();
            return null;
        });
        pump(600); // the login button ignores double clicks within 500 ms
        show("login " + user + "/" + password);
        ui(() -> find(R.id.btnLogin).performClick());
    }

    /** The device trusts the company server's certificate, as a phone has its company's certificate installed. */
    static void trustServer(int port) throws Exception {
        SSLContext any = SSLContext.getInstance("TLS");
        any.init(null, new TrustManager[] {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String type) {}
            public void checkServerTrusted(X509Certificate[] chain, String type) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        }}, null);
        Certificate certificate;
        try (SSLSocket socket = (SSLSocket) any.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            certificate = socket.getSession().getPeerCertificates()[0];
        }
        // The new store holds only this one certificate, so the default trust built from it
        // accepts only chains ending in it.
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("company", certificate);
        File file = new File(OUT, "truststore.p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "changeit".toCharArray());
        }
        // The system properties hand the same store to code that builds its own default trust
        // manager.
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // HttpsURLConnection keeps a default factory of its own, so it is set apart from
        // SSLContext's default.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @After
    public void stop() {
        server.FakeCompanyServer.stop();
    }

    // ---- the host: looper, windows, texts, pictures ----

    /** Runs the main looper for ms milliseconds while the app's own threads work. */
    void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Off the main thread, the caller only sleeps while the main thread keeps pumping; the
        // main looper is driven only from the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) { // the user waits; the main thread runs
            Thread.sleep(ms);
            return;
        }
        do {
            // idleFor advances the looper's clock by 20 ms and runs what is due; the real sleep
            // gives app and server threads time to work.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock goes on too
            synchronized (crashes) {
                // The first collected crash fails the test here, with that crash as the cause.
                if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    void waitFor(String what, BooleanSupplier done) throws Exception {
        waitFor(what, 60_000, done);
    }

    void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is evaluated on the main thread, where the views are read.
        while (!ui(done::getAsBoolean)) {
            if (System.currentTimeMillis() > end) {
                show("stopped before " + what);
                throw new AssertionError("did not reach " + what);
            }
            pump(100);
        }
    }

    /** Runs on the main thread (the user's taps and looks) and returns the result. */
    static <T> T ui(Callable<T> action) throws Exception {
        // Already on the main thread, the action runs directly, because posting and waiting would
        // have the main thread wait on itself.
        if (Looper.myLooper() == Looper.getMainLooper()) return action.call();
        FutureTask<T> task = new FutureTask<>(action);
        new Handler(Looper.getMainLooper()).post(task);
        try {
            // Fails with a TimeoutException if the main thread does not run the action within 120
            // s.
            return task.get(120, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            // Unwraps the exception so the action's own exception surfaces.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The class of the fragment on screen. */
    String screen() {
        return activity.currentFragment == null ? null : activity.currentFragment.getClass().getSimpleName();
    }

    @SuppressWarnings("unchecked")
    static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // A copy, so windows opened or closed meanwhile do not disturb the caller's iteration.
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static List<View> all(int id) {
        List<View> found = new ArrayList<>();
        for (View w : windows()) {
            List<View> views = new ArrayList<>();
            collect(w, views);
            for (View v : views) if (v.getId() == id) found.add(v);
        }
        return found;
    }

    /** The shown view with this id in the top-most window that has one. */
    static View find(int id) {
        View found = null;
        // The last shown match wins; windows are in the order they were added, so the match comes
        // from the newest window.
        for (View v : all(id)) if (v.isShown()) found = v;
        return found;
    }

    /** The shown text view (top-most window) whose text contains s. */
    static TextView text(String s) {
        TextView found = null;
        for (View w : windows()) {
            List<View> views = new ArrayList<>();
            collect(w, views);
            for (View v : views) {
                // As in find, the last match wins, so the match comes from the newest window.
                if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) found = (TextView) v;
            }
        }
        return found;
    }

    void click(String label) throws Exception {
        // Waits up to 60 s for the label to appear.
        waitFor("\"" + label + "\"", () -> text(label) != null);
        System.out.println("[start] click " + label);
        // The label is looked up again on the main thread, so the click goes to the newest match.
        ui(() -> text(label).performClick());
        pump(300);
    }

    /** Prints the texts of every window and writes the screen (windows drawn over each other) as a PNG. */
    void show(String name) throws Exception {
        pump(200);
        ui(() -> draw(name));
    }

    Void draw(String name) throws Exception {
        step++;
        System.out.println("[start] ---- " + step + " " + name + " (" + screen() + ")");
        List<View> windows = windows();
        for (View w : windows) {
            List<View> views = new ArrayList<>();
            collect(w, views);
            for (View v : views) {
                if (v instanceof TextView && v.isShown()) {
                    CharSequence t = ((TextView) v).getText();
                    // Empty fields print their hint instead.
                    if (t.length() == 0) t = ((TextView) v).getHint();
                    if (t != null && t.toString().trim().length() > 0) System.out.println("[start]   " + t.toString().trim().replace("\n", " / "));
                }
            }
        }
        View decor = activity.getWindow().getDecorView();
        // At least 1 by 1, since a bitmap cannot be created with a zero size.
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        windows.remove(decor); // the app's own window first, the dialogs over it
        windows.add(0, decor);
        for (View w : windows) {
            if (w.getWidth() == 0 || w.getHeight() == 0) continue;
            int[] at = new int[2];
            w.getLocationOnScreen(at);
            // A window other than the app's own that reports 0,0 is centred the way a dialog
            // shows; for example, a 300×200 dialog on a 720×1280 screen is drawn at 210,540.
            if (w != decor && at[0] == 0 && at[1] == 0) { // a dialog window: centred
                at[0] = (width - w.getWidth()) / 2;
                at[1] = (height - w.getHeight()) / 2;
            }
            // Everything drawn so far is dimmed before each dialog is drawn over it.
            if (w != decor) canvas.drawColor(0x66000000);
            canvas.save();
            canvas.translate(at[0], at[1]);
            w.draw(canvas);
            canvas.restore();
        }
        // For example, step 3 "first-run configuration" is written as
        // 03-first-run-configuration.png.
        File png = new File(OUT, String.format("%02d-%s.png", step, name.replaceAll("[^A-Za-z0-9]+", "-")));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start]   -> " + png);
        return null;
    }
}
