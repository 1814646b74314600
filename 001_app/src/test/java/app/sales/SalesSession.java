package app.sales;

import android.Manifest;
import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.FrmMaster_;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.config.AppConfig;
import app.config.UserSession;
import app.customer.ui.FirstConfigFragment;
import app.customer.ui.SalesDashboardFragment;
import app.dialog.BaseFragment;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.util2.AppUtils;
import app.util2.DateUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * What the job tests stand on (the host's part only): the company server replacement (stubs/server) on free
 * ports with a fresh copy of its seed data for each test, the device trusting its certificate, and the app
 * started as a user starts it on a fresh install: FrmMaster_, the first-run server setting pointed at
 * 127.0.0.1 and the port through the app's own FirstConfigFragment.applyServerConfig, the login of the seed
 * salesman demo/123456, the full sync the dashboard runs, and back out of what the app pushes over the
 * dashboard (clock-in, the training videos) until the dashboard (SalesDashboardFragment) is on screen.
 *
 * <p>Use: {@code @RunWith(RobolectricTestRunner.class) class XTest extends SalesSession}; in each test method
 * call {@link #login()} (or {@link #startToLogin()} + {@link #type(String, String)} for other users), then act
 * as the user: {@link #find(int)}, {@link #text(String)}, {@link #click(String)}, {@link #open(BaseFragment)},
 * {@link #pump(long)}, {@link #waitFor(String, long, BooleanSupplier)}, {@link #back()}; check the local
 * rows with app.util2.DbUtils and the server's with server.ServerRows.
 *
 * <p>Robolectric gives each test method a fresh application and data directory, but keeps the static fields
 * of the app's classes between the methods (and classes) run in one sandbox; a real start of the process
 * would begin with their initial values. So before each start the harness puts the settings caches of
 * AppConfig, UserSession, DateUtils, SyncManager and UploadManager back to the values they had before the
 * first login of the sandbox, and removes the files of an earlier test from the app's storage folder
 * (AppConfig.baseDir, computed once): each test is a fresh install that sees the current server port.
 */
public abstract class SalesSession {
    /** The seed data (stubs/server/seed.sql). */
    public static final String CUSTOMER = "10000000-0000-0000-0000-000000000001", WATER = "20000000-0000-0000-0000-000000000001",
            SALESMAN = "0c000000-0000-0000-0000-000000000001", BRAND = "22000000-0000-0000-0000-000000000001",
            ZERO = "00000000-0000-0000-0000-000000000000";

    protected static final String RECEIPT = "90000000-0000-0000-0000-000000000001";

    /** A prepayment of 50 that the salesman took today, as the server holds it. */
    protected static void serverReceipt() throws Exception {
        // server.Ops.now() stamps the row, so the prepayment counts as today's.
        server.ServerRows.exec("INSERT INTO CW_CQKDZB(ID, LX, WLDWID, PPID, KMID, JE, SSJE, SKJE, SKFY, BZ, CZR, CZRQ, YWYID, DJBH, sfzf, SFSC, HCDID, TJZT)"
                + " VALUES (?, '1928', ?, ?, '63000000-0000-0000-0000-000000000003', '50.00', '50.00', '0', '0', '', '张三', ?, ?, 'SK0001', '0', '1', ?, '0')",
                RECEIPT, CUSTOMER, BRAND, server.Ops.now(), SALESMAN, ZERO);
        // The detail row points at the header row through RECEIPT.
        server.ServerRows.exec("INSERT INTO CW_CQKDCB(ID, ZBID, JDFX, KMID, JE, CZRQ, HCDID, sfzf) VALUES (?, ?, '1', '63000000-0000-0000-0000-000000000003', '50.00', ?, ?, '0')",
                "90100000-0000-0000-0000-000000000001", RECEIPT, server.Ops.now(), ZERO);
    }

    /** The https port and the socket port of this test's server. */
    protected static int port, socketPort;
    protected FrmMaster_ activity;
    protected final List<Throwable> crashes = new ArrayList<>();

    @Rule
    public final TestName testName = new TestName();

    /**
     * True for a test whose spinners tell their listener of a new selection in the next layout, as on a device (a
     * settlement's payment spinner selects its row again from its own listener; Robolectric's default calls the
     * listener at once on every setSelection, which recurses there for ever).
     */
    protected boolean usesRealSpinnerSelection() {
        return false;
    }

    /** The server, with a fresh copy of its seed data for each test. */
    @Before
    public void startServer() throws Exception {
        // The test's name in the output separates one test's log from the next.
        System.out.println("[SalesSession] " + getClass().getSimpleName() + "." + testName.getMethodName());
        // Read when the spinners are created, so it is set before the app starts; stopServer
        // clears it for the next test.
        if (usesRealSpinnerSelection()) System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // A server that an earlier test left running would still hold its ports and its changed
        // rows; stopping it first gives this test fresh seed data.
        server.FakeCompanyServer.stop();
        // Port 0 lets the server take free ports, so a test never meets the ports of an earlier
        // one; start() returns the chosen pair, https first.
        System.setProperty("server.port", "0");
        System.setProperty("server.socketPort", "0");
        int[] ports = server.FakeCompanyServer.start();
        port = ports[0];
        socketPort = ports[1];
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
        // The accept-everything context serves only this one handshake, to read the certificate
        // the server presents; what the device then trusts is that certificate alone, kept in the
        // store below.
        try (SSLSocket socket = (SSLSocket) any.getSocketFactory().createSocket("127.0.0.1", port)) {
            socket.startHandshake();
            // Index 0 of the peer chain is the server's own certificate, so trusting it directly
            // needs no issuer.
            trusted.setCertificateEntry("company", socket.getSession().getPeerCertificates()[0]);
        }
        File store = File.createTempFile("device-trust", ".p12");
        store.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(store)) {
            trusted.store(out, "changeit".toCharArray());
        }
        // The properties reach code that builds its default trust managers from the JVM's trust
        // store; the password only has to match the one the store was written with above.
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext device = SSLContext.getInstance("TLS");
        device.init(null, factory.getTrustManagers(), null);
        // Both defaults are replaced, because a client may take its sockets from SSLContext's
        // default or from HttpsURLConnection's, and only connections made after this point pick
        // them up.
        SSLContext.setDefault(device);
        HttpsURLConnection.setDefaultSSLSocketFactory(device.getSocketFactory());
    }

    @After
    public void stopServer() throws Exception {
        // a question helper still waiting for its dialog would answer the next test's questions
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // answerLater's threads are named "user"; the join waits at most 1 s for each.
            if (t.getName().equals("user") || t == watcher) {
                t.interrupt();
                t.join(1000);
            }
        }
        if (activity != null) {
            SyncManager.paused = true; // the app's own stop flag: a sync still running ends at its next step
            // the dashboards' 5-minute timers (CleanupTimerTask calls SyncManager.start()) leave with this test
            for (SalesDashboardFragment d : dashboards) if (d.timer != null) d.timer.cancel();
            // Lets the running sync reach its next step and see the flag before the windows go.
            pump(200);
            // this test's windows leave with it: one left behind would lay its screen out in the next test's frames
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            // windows() returns a copy, so removing a window does not disturb this loop.
            for (View window : windows()) {
                if (!windows().contains(window)) continue; // a popup that left with its parent window
                global.getMethod("removeView", View.class, boolean.class).invoke(instance, window, true);
            }
        }
        server.FakeCompanyServer.stop();
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** Starts the app, sets the server, logs in as demo/123456 and waits for the dashboard after its full sync. */
    protected void login() throws Exception {
        startToLogin();
        type("demo", "123456");
        toDashboard();
    }

    /** The user types the name and password, agrees to the terms and presses 登录. */
    protected void type(String user, String password) throws Exception {
        ((EditText) find(R.id.etUserName)).setText(user);
        ((EditText) find(R.id.etPassword)).setText(password);
        // performClick toggles the box, so it is pressed only while unchecked; a second press
        // would withdraw the agreement.
        if (!((Checkable) find(R.id.cb_fwxy)).isChecked()) find(R.id.cb_fwxy).performClick();
        pump(600); // the login button ignores a second press within 500 ms
        find(R.id.btnLogin).performClick();
    }

    /**
     * After a login: waits for the dashboard and the end of its full sync (the "数据同步" progress), then goes
     * back (the back key, as the user) out of what the app pushed over it, until the dashboard is on screen.
     */
    protected void toDashboard() throws Exception {
        waitFor("the dashboard", 120_000, () -> dashboard() != null);
        // 300 s for the whole sync and the pushed screens; each quiet turn is one pump(100), so 10
        // of them make the second.
        long end = System.currentTimeMillis() + 300_000;
        int quiet = 0;
        while (quiet < 10) { // one second with the synced dashboard on top and no window over it
            if (System.currentTimeMillis() > end) throw new AssertionError("did not reach the dashboard after the full sync; on screen: "
                    + screen() + ": " + texts());
            pump(100);
            if (windows().size() > 1) { // the sync's progress, or a message the test must see
                quiet = 0;
                // A window counts as a message only once it has stayed 3 s with no progress text,
                // since the progress window closes and opens between the sync's steps.
                if (text("数据同步") == null && text("正在") == null && progressGone(3_000)) {
                    throw new AssertionError("a message over the dashboard: " + texts());
                }
            } else if (AppConfig.getLastUpdate().startsWith("1900")) { // the full sync has not ended yet
                quiet = 0;
            } else if (!(activity.currentFragment instanceof SalesDashboardFragment)) {
                quiet = 0;
                if (activity.currentFragment instanceof app.customer.ui.ClockingInFragment) { // the user leaves it once it shows the work time
                    app.customer.ui.ClockingInFragment clockIn = (app.customer.ui.ClockingInFragment) activity.currentFragment;
                    // Waits up to 50 × 100 ms = 5 s for the work time to fill in.
                    for (int i = 0; i < 50 && clockIn.clockTimeText != null && clockIn.clockTimeText.length() == 0; i++) pump(100);
                }
                back();
            } else {
                quiet++;
            }
        }
    }

    /** True when a window other than a progress window has stayed for ms (the progress comes and goes). */
    private boolean progressGone(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            pump(100);
            // False as soon as the extra window is gone or progress text shows again.
            if (windows().size() <= 1 || text("数据同步") != null || text("正在") != null) return false;
        }
        return true;
    }

    /** The dashboards this test reached; their timers stop with it. */
    final java.util.Set<SalesDashboardFragment> dashboards = new java.util.HashSet<>();

    /** The dashboard in the activity's fragment stack, or null. */
    protected SalesDashboardFragment dashboard() {
        for (Object f : activity.fragmentStack) {
            if (!(f instanceof SalesDashboardFragment)) continue;
            // Every dashboard seen is kept, so stopServer can cancel its timer even after it left
            // the stack; the first in stack order is returned.
            dashboards.add((SalesDashboardFragment) f);
            return (SalesDashboardFragment) f;
        }
        return null;
    }

    /** Opens a tile of the reports grid (dashboard tab 报表), as the user does. */
    protected void openReport(String title) throws Exception {
        // Page 1 of the pager is the reports tab.
        dashboard().viewPager.setCurrentItem(1);
        pump(1000);
        gridTile(title);
    }

    /** Presses a tile of the dashboard page's grid as the user does: scrolled to, its colour block takes the press. */
    protected void gridTile(String title) throws Exception {
        scrollTo(title);
        waitFor("the tile " + title, 30_000, () -> text(title) != null);
        View v = text(title), block = null;
        // Walks up from the label until an ancestor holds the colour block; a tile with no block
        // leaves block null and performClick throws.
        while (block == null && v.getParent() instanceof View) {
            v = (View) v.getParent();
            block = v.findViewById(R.id.framelayout);
        }
        block.performClick();
        pump(1000);
    }

    /** The user scrolls the dashboard page's grid to a tile. */
    protected void scrollTo(String title) throws Exception {
        for (View v : shown()) {
            if (v instanceof android.widget.GridView && v.getId() == R.id.gvMain) {
                android.widget.GridView grid = (android.widget.GridView) v;
                for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
                    // setSelection scrolls the grid so the tile gets a view; when titles repeat,
                    // the last position wins.
                    if (title.equals(((app.location.GridItem) grid.getAdapter().getItem(i)).title)) grid.setSelection(i);
                }
            }
        }
        pump(300);
    }

    /** The user presses the back key. */
    protected void back() throws Exception {
        // Down and up both go to the activity, as a real key press sends them.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump(500);
    }

    /** The class name of the screen on top. */
    protected String screen() {
        // Null before any screen is pushed.
        return activity.currentFragment == null ? null : activity.currentFragment.getClass().getSimpleName();
    }

    /** The device, FrmMaster_ and the first-run server setting, up to the login screen. */
    protected void startToLogin() throws Exception {
        startApp();
        configureServer();
    }

    /**
     * The first-run configuration (FirstConfigFragment) set to this test's server through the app's own
     * setting code: company code 127, host 127.0.0.1 and the port; waits for the login screen.
     */
    protected void configureServer() throws Exception {
        waitFor("the first-run configuration", 60_000, () -> activity.currentFragment instanceof FirstConfigFragment);
        ((FirstConfigFragment) activity.currentFragment).applyServerConfig("127", ".0.0.1:" + port);
        waitFor("the login", 60_000, () -> find(R.id.etUserName) != null);
    }

    /** A fresh install on a device with storage and the permissions granted; FrmMaster_ started for a user who has seen this version. */
    protected void startApp() throws Exception {
        startApp(true);
    }

    /**
     * A fresh install on a device with storage and the permissions granted; FrmMaster_ started. A new user
     * (seenVersion false) gets the privacy dialog and the guide first; one who has seen this version does not.
     */
    protected void startApp(boolean seenVersion) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 << 20 is 1,048,576 blocks in all, 1 << 19 is 524,288 free and available, so the app's
        // free-space checks find room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Application application = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_PHONE_NUMBERS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // the installed package's launcher icon (the manifest's android:icon; Robolectric's package leaves it 0)
        android.content.pm.PackageInfo installed = Shadows.shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName());
        // Set only when 0, so an icon the package already has stays.
        if (installed.applicationInfo.icon == 0) installed.applicationInfo.icon = R.drawable.ic_launcher;
        // Catches exceptions of the app's own threads; pump() turns the first into this test's
        // failure. It is set per start, so crashes go to this test's list.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            synchronized (crashes) {
                crashes.add(e);
            }
        });
        // Runs before the seen-version write and before the activity, so neither sees an earlier
        // test's settings or statics.
        freshProcess();
        // frames come with the clock that pump() advances (a layout listener that lays out again each frame,
        // as CustomerTabFragment's tab badge does, would otherwise keep the idle loop busy for ever)
        ShadowChoreographer.setPaused(true);
        if (seenVersion) { // a user who has seen this version: no privacy dialog and no guide
            // The current version code marks this version as seen, so the app skips the privacy
            // dialog and the guide.
            CurrentApplication.getAppComponent().edit().lastVersionCode().put((long) AppUtils.getVersionCode()).apply();
        }
        activity = Robolectric.buildActivity(FrmMaster_.class).setup().get();
    }

    /** The classes whose static fields cache settings, user and sync state (see the class comment). */
    static final Class<?>[] STATE = {AppConfig.class, UserSession.class, DateUtils.class, SyncManager.class, UploadManager.class};
    static Map<Field, Object> initial;

    /** The static state of a newly started process, and no files of an earlier test in the app's folder. */
    static void freshProcess() throws Exception {
        // The first call in a sandbox records the values, and it runs before that sandbox's first
        // login; later calls put those values back. Only non-final statics are kept, since a final
        // one cannot be set again.
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> c : STATE) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                    f.setAccessible(true);
                    initial.put(f, f.get(null));
                }
            }
        } else {
            // The values go back as the same references the first call read.
            for (Map.Entry<Field, Object> e : initial.entrySet()) e.getKey().set(null, e.getValue());
        }
        // Cleared before the settings are written below, so that write and the app both use this
        // test's application.
        CurrentApplication.appComponent = null; // the settings file of this test's application, not an earlier one's
        app.util2.UiHelper.alertDialog = null; // a message of an earlier test is not this one's
        // baseDir is computed once for the sandbox, so this empties the very folder the new test
        // will write to.
        delete(new File(AppConfig.baseDir));
    }

    static void delete(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // failed deletes are ignored.
        File[] children = f.listFiles();
        if (children != null) for (File c : children) delete(c);
        f.delete();
    }

    /** Opens a screen the way the code does (MainActivity.pushFragment) and lets it load. */
    protected <T extends BaseFragment> T open(T screen) throws Exception {
        // The activity is set before the push, as the app's own pushFragment callers do.
        screen.activity = activity;
        activity.pushFragment(screen, false);
        pump(1000);
        return screen;
    }

    /** Runs the main looper for ms milliseconds while the app's own threads work. */
    protected void pump(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        do {
            // Each turn moves the main looper's clock 20 ms and then sleeps 20 ms of real time, so
            // the app's background threads progress between turns. With ms of 0 it still runs one
            // turn.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            synchronized (crashes) {
                // A crash on any thread fails the test at the next pump, with the first crash as
                // the cause.
                if (!crashes.isEmpty()) throw new AssertionError("the app crashed", crashes.get(0));
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    protected void waitFor(String what, long ms, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("did not reach " + what + "; on screen: "
                    + screen() + ": " + texts());
            pump(100);
        }
    }

    @SuppressWarnings("unchecked")
    protected static List<View> windows() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            // mViews is WindowManagerGlobal's list of root views in the order they were added; a
            // copy is returned so callers may remove windows while iterating.
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new ArrayList<>((List<View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void collect(View v, List<View> out) {
        if (v == null || !v.isShown()) return; // a child removed while a helper thread walks the tree
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    static void collectAll(View v, List<View> out) {
        // Unlike collect(), this checks only the view's own visibility, so views not yet attached
        // or laid out are still found.
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectAll(((ViewGroup) v).getChildAt(i), out);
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
        // The last match wins, which is the top-most window's view.
        for (View v : shown()) if (v.getId() == id) found = v;
        return found;
    }

    /** The last shown text view whose text contains s. */
    protected static TextView text(String s) {
        TextView found = null;
        for (View v : shown()) {
            // Matches by contains, so a longer text that includes s also matches.
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(s)) found = (TextView) v;
        }
        return found;
    }

    /** The text of the last dialog the app showed. */
    protected static String lastDialogMessage() {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView m = d == null ? null : d.findViewById(android.R.id.message);
        return m == null ? null : m.getText().toString();
    }

    /** The user presses the category (the last row of the category list named one of names) once the list shows categories. */
    protected void pressCategory(android.widget.ListView list, android.widget.ListAdapter adapter, String... names) throws Exception {
        waitFor("the categories", 30_000, () -> adapter.getCount() > 0);
        int position = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            // The last row with any of the names wins; with none, position stays -1 and that is
            // what gets clicked.
            if (java.util.Arrays.asList(names).contains(((app.data.Row) adapter.getItem(i)).getString("CPLBMC"))) position = i;
        }
        list.performItemClick(null, position, position);
        pump(1000);
    }

    /**
     * The product row of this product that the product list's adapter makes and binds, as the list does (the product
     * grid of a placeholder layout gets no height under the host, so it lays out no rows); row reads the view's data row.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected <T extends View> T productRow(androidx.recyclerview.widget.RecyclerView.Adapter adapter, ViewGroup list, Class<T> type,
            java.util.function.Function<T, app.data.Row> row, String productId) throws Exception {
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder is created and bound for every row, and pump(200) lets the binding's own
            // work finish before the row is read.
            androidx.recyclerview.widget.RecyclerView.ViewHolder h = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            pump(200);
            // Product ids are compared ignoring case.
            if (type.isInstance(h.itemView) && row.apply(type.cast(h.itemView)).getString("ProductId").equalsIgnoreCase(productId)) return type.cast(h.itemView);
        }
        throw new AssertionError("no product row of " + productId);
    }

    /** Every text on screen, one string. */
    protected static String texts() {
        StringBuilder all = new StringBuilder();
        for (View v : shown()) if (v instanceof TextView) all.append(((TextView) v).getText()).append(" | ");
        return all.toString();
    }

    /**
     * Answers a dialog that the app shows and waits on (UiHelper's modal questions run a nested loop on the
     * main thread, so the test's own thread is inside that loop until the dialog closes): a helper thread
     * waits for a dialog window with a button or list row labelled exactly {@code label} and posts the user's press to the
     * main looper. Call it just before the press that brings the question up.
     */
    protected void answerLater(String label) {
        // The name "user" is how stopServer finds this thread to interrupt it.
        Thread user = new Thread(() -> {
            long end = System.currentTimeMillis() + 30_000;
            while (System.currentTimeMillis() < end && !Thread.currentThread().isInterrupted()) {
                TextView button = null;
                List<View> windows = windows();
                // Starts at 1: window 0 is the activity's own.
                for (int i = 1; i < windows.size(); i++) { // the windows over the activity's own
                    List<View> views = new ArrayList<>();
                    collectAll(windows.get(i), views); // maybe not laid out yet
                    for (View v : views) {
                        if (v instanceof TextView && ((TextView) v).getText().toString().equals(label)) button = (TextView) v;
                    }
                }
                if (button != null) {
                    // The press runs on the main thread, where the question's nested loop
                    // dispatches it; this thread then moves the clock until the dialog closes, at
                    // most 10 s.
                    new Handler(Looper.getMainLooper()).post(button::performClick);
                    modalTime(10_000);
                    return;
                }
                for (int i = 1; i < windows.size(); i++) { // a list question (UiHelper.showListChoice): the row with the label
                    List<View> views = new ArrayList<>();
                    collectAll(windows.get(i), views);
                    for (View v : views) {
                        if (!(v instanceof android.widget.ListView) || ((android.widget.ListView) v).getAdapter() == null) continue;
                        android.widget.ListView list = (android.widget.ListView) v;
                        for (int row = 0; row < list.getAdapter().getCount(); row++) {
                            // The row views are made by the adapter, since the list may not have
                            // laid out its rows yet.
                            View item = list.getAdapter().getView(row, null, list);
                            List<View> texts = new ArrayList<>();
                            collectAll(item, texts);
                            for (View t : texts) {
                                if (t instanceof TextView && ((TextView) t).getText().toString().equals(label)) {
                                    int position = row;
                                    new Handler(Looper.getMainLooper()).post(() ->
                                            list.performItemClick(item, position, list.getAdapter().getItemId(position)));
                                    modalTime(10_000);
                                    return;
                                }
                            }
                        }
                    }
                }
                // With 100 it does not return early: a paced wait that moves the clock only while
                // a question is up.
                modalTime(100);
            }
            // Interrupted by stopServer: nothing is recorded and no dialog is closed.
            if (Thread.currentThread().isInterrupted()) return; // the test has ended
            // no such button: the test fails with what was shown, and the question is closed so the test goes on
            synchronized (crashes) {
                crashes.add(new AssertionError("no dialog with \"" + label + "\"; on screen: " + texts()));
            }
            new Handler(Looper.getMainLooper()).post(() -> {
                if (app.util2.UiHelper.alertDialog != null) app.util2.UiHelper.alertDialog.dismiss();
            });
            modalTime(10_000);
        }, "user");
        user.setDaemon(true);
        user.start();
    }

    /**
     * While a modal question is up (UiHelper.alertDialog), for at most ms: the clock goes on (a frame each 16 ms),
     * as pump() can't advance it while the main thread sits in the question's nested loop. Without frames the
     * loop would wait for ever behind the layout the dialog scheduled.
     */
    static void modalTime(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            // With ms above 100, returns as soon as no question is up.
            if (app.util2.UiHelper.alertDialog == null && ms > 100) return;
            // 16 ms of clock for each 50 ms of real time, one frame per turn.
            if (app.util2.UiHelper.alertDialog != null) ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The app's modal messages (UiHelper's, which wait on the main thread) that watchModalMessages() read and closed, in order. */
    private final List<String> said = new ArrayList<>();
    private Thread watcher;

    /** From now on the app's modal messages are read, kept (said(), heard()) and closed, instead of waiting for ever. */
    protected void watchModalMessages() {
        watcher = new Thread(() -> {
            try {
                while (true) {
                    android.app.Dialog d = app.util2.UiHelper.alertDialog;
                    if (d != null && d.isShowing()) {
                        TextView m = d.findViewById(android.R.id.message);
                        synchronized (said) {
                            // "?" when the dialog has no message view.
                            said.add(m == null ? "?" : m.getText().toString());
                        }
                        // Dismissed on the main thread, which the nested loop runs.
                        new Handler(Looper.getMainLooper()).post(d::dismiss);
                        // At most 200 × 50 ms = 10 s; comparing by identity lets a following
                        // dialog be read in the next turn.
                        for (int i = 0; i < 200 && app.util2.UiHelper.alertDialog == d; i++) {
                            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
                            Thread.sleep(50);
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                // the test has ended
            }
        }, "watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /** What the app said since watchModalMessages(), in order. */
    protected List<String> said() {
        synchronized (said) {
            return new ArrayList<>(said);
        }
    }

    /** Whether the app said a message that contains text since watchModalMessages(). */
    protected boolean heard(String text) {
        return said().stream().anyMatch(s -> s.contains(text));
    }

    /**
     * The printer as the Me tab's pairing leaves it: Bluetooth on (as pairing needs it) with the app allowed to connect,
     * the printer found under a name, its address kept as the user's printer. With Bluetooth on, the app's RFCOMM
     * channel 1 gives each print a socket of its own; with it off, the app falls back to createRfcommSocketToServiceRecord,
     * which Robolectric answers with one socket for the whole test, closed by the first print that ends.
     */
    protected static void pairedPrinter(String mac) {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        // Bluetooth on makes the app give each print its own socket, as the comment above says.
        Shadows.shadowOf(adapter).setEnabled(true);
        Shadows.shadowOf(adapter.getRemoteDevice(mac)).setName("BTP-80");
        AppConfig.setPrinterMac(mac);
    }

    /**
     * What the app writes to the printer in the print under way: the far end of the Bluetooth socket it opened (a
     * print's link is connected until the print ends, and it can't end before its bytes are read here).
     */
    protected java.io.ByteArrayOutputStream printedNow() throws Exception {
        // Waits until the print under way has a Bluetooth link that reports connected, so the
        // socket read below exists.
        waitFor("the printer link", 30_000, () -> app.util2.PrintQueue.getInstance().current != null
                && app.util2.PrintQueue.getInstance().current.connection instanceof f.o.a.bluetooth.BluetoothConnection
                && ((f.o.a.bluetooth.BluetoothConnection) app.util2.PrintQueue.getInstance().current.connection).connected);
        return printedOn(((f.o.a.bluetooth.BluetoothConnection) app.util2.PrintQueue.getInstance().current.connection).socket.socket);
    }

    /** What the app writes to this Bluetooth socket, read at its far end as it comes. */
    public static java.io.ByteArrayOutputStream printedOn(android.bluetooth.BluetoothSocket socket) {
        // The sink is the far end: it reads what the app writes to the socket.
        java.io.InputStream sink = ((org.robolectric.shadows.ShadowBluetoothSocket) org.robolectric.shadow.api.Shadow.extract(socket)).getOutputStreamSink();
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                // read() gives -1 once the stream is closed, which ends the loop.
                for (int n; (n = sink.read(b)) >= 0; ) {
                    // Writes hold the stream's lock; a reader of the returned stream should hold
                    // it too.
                    synchronized (printed) {
                        printed.write(b, 0, n);
                    }
                }
            } catch (java.io.IOException e) {
                // the app closed the link
            }
        }, "printer");
        reader.setDaemon(true);
        reader.start();
        // Returned at once; the bytes arrive while the app prints.
        return printed;
    }

    protected void click(String label) throws Exception {
        waitFor("\"" + label + "\"", 30_000, () -> text(label) != null);
        // text() is looked up again, since the view may change between the wait and the press.
        text(label).performClick();
        pump(300);
    }
}
