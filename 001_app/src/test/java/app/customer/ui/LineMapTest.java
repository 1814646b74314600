package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.NaviLatLng;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.activity.NaviActivity;

import app.data.Row;
import app.data.Table;
import app.sales.SalesSession;
import app.util2.DbUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Maps and location: the route/line map on the customer tab, with the devices a salesman uses there
 * (voice input to search a store, the pins of the synced customers inside the map's visible area, navigation to a pin, a
 * customer card scanned by the camera or a PDA's scanner), and locating a customer without a position.
 */
@RunWith(RobolectricTestRunner.class)
public class LineMapTest extends SalesSession {

    /**
     * Keeps the rows' order, so the assertions below also check the order the query returns.
     */
    static List<String> names(Table t) {
        List<String> names = new ArrayList<>();
        for (Row r : t.rows) names.add(r.getString("KHMC"));
        return names;
    }

    /**
     * On the customer tab: the salesman says a store's name (voice input) and the customer search takes it; the line
     * map pins the synced customers inside its visible area; the pin of 东街便利店 opens its info window,
     * whose 导航 starts the in-app navigation (no AMap app installed) from the device's position to the store,
     * which plans the drive and starts; the store's customer card scanned with the phone's camera opens its visit.
     */
    @Test
    public void voiceSearchPinsNavigationAndCardScan() throws Exception {
        // The device position the app reads: "30.2740,120.1550" becomes the navigation start
        // asserted below (30.274, 120.155).
        System.setProperty("fenxiao.location", "30.2740,120.1550");
        try {
            // The card number the scans below send; it has to match this customer's SPKH.
            server.ServerRows.exec("UPDATE XS_KHDA SET SPKH = '8800001' WHERE ID = ?", CUSTOMER); // 东街便利店's customer card
            login();
            ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(2);
            pump(1000);
            CustomerTabFragment tab = (CustomerTabFragment) ((SalesDashboardFragment) activity.currentFragment).fragments.get(2);
            // voice input: the salesman says the store's name, the customer search takes it
            System.setProperty("fenxiao.speech.text", "西街超市");
            tab.getView().findViewById(R.id.tv_speech).performClick();
            waitFor("the spoken name in the search", 30_000, () -> tab.searchEdit.isShown() && "西街超市".equals(tab.searchEdit.getText().toString()));
            tab.getView().findViewById(R.id.rbDealOrder).performClick(); // the map tab
            pump(1000);
            // Index 1 of the customer tab's pages is the map; rbDealOrder switches to it.
            LineMapFragment map = (LineMapFragment) tab.tabFragments.get(1);
            // aMap stays null until the map is ready, so both are awaited.
            waitFor("the store pins", 30_000, () -> map.aMap != null && pin(map, "东街便利店") != null);
            // what the map pins: the customers inside the box it shows, by their short code (DJBLD, NMXMB, XJCS)
            assertEquals(List.of("东街便利店", "南门小卖部", "西街超市"),
                    names(map.queryCustomers(new LatLng(30.280, 120.140), new LatLng(30.260, 120.170))));
            // the north-east corner only: 东街 (30.275, 120.156); 西街 lies west of it, 南门 south
            assertEquals(List.of("东街便利店"),
                    names(map.queryCustomers(new LatLng(30.276, 120.151), new LatLng(30.272, 120.157))));
            // Only markers on screen are searched; null if the pin is outside the view.
            Marker pin = pin(map, "东街便利店");
            map.aMap.performMarkerClick(pin);
            pump(500);
            find(R.id.button_infoWindow_lineMap_navi).performClick();
            // Takes the intent off the queue, so a second call would not return it again.
            Intent navi = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(NaviActivity.class.getName(), navi.getComponent().getClassName());
            NaviLatLng start = navi.getParcelableExtra("start"), end = navi.getParcelableExtra("end");
            assertEquals(30.274, start.getLatitude(), 1e-6);
            assertEquals(120.155, start.getLongitude(), 1e-6);
            // The end is the store's own position, not the device's.
            assertEquals(30.275, end.getLatitude(), 1e-6);
            assertEquals(120.156, end.getLongitude(), 1e-6);
            // The started activity is only recorded, so the test builds NaviActivity from the same
            // intent.
            Robolectric.buildActivity(NaviActivity.class, navi).setup();
            pump(500);
            assertTrue(AMapNavi.getInstance(RuntimeEnvironment.getApplication()).isNavigating());
            // the customer's card scanned on the map (the phone's camera scanner): the store visit opens
            System.setProperty("fenxiao.scan.code", "8800001");
            tab.getView().findViewById(R.id.tvScaner).performClick();
            waitFor("the store visit of the scanned card", 30_000, () -> activity.currentFragment instanceof HomeFragment2);
            assertEquals("东街便利店", app.config.AppConfig.currentCustomer.getString("KHMC"));
            leaveTheStoreScreen();
        } finally {
            // The properties are cleared even on failure, so the next test does not start with
            // this position, scan or speech.
            System.clearProperty("fenxiao.location");
            System.clearProperty("fenxiao.scan.code");
            System.clearProperty("fenxiao.speech.text");
        }
    }

    /**
     * The same card scanned with a PDA's built-in scanner (a Urovo device, as the company's setting names it): its
     * scan manager decodes the card and broadcasts it, the app hands it to the map, the store visit opens.
     */
    @Test
    public void pdaScannerReadsACustomerCardOnTheMap() throws Exception {
        try {
            server.ServerRows.exec("UPDATE XS_KHDA SET SPKH = '8800001' WHERE ID = ?", CUSTOMER);
            server.ServerRows.exec("UPDATE XS_GSDA SET SRV_DEVICE = '8'"); // the devices of the company are Urovo PDAs
            login();
            ((SalesDashboardFragment) activity.currentFragment).viewPager.setCurrentItem(2);
            pump(1000);
            CustomerTabFragment tab = (CustomerTabFragment) ((SalesDashboardFragment) activity.currentFragment).fragments.get(2);
            tab.getView().findViewById(R.id.rbDealOrder).performClick(); // the map tab
            pump(1000);
            // The same property stands for the scanned code whichever scanner the company's
            // setting names.
            System.setProperty("fenxiao.scan.code", "8800001");
            tab.getView().findViewById(R.id.tvScaner).performClick();
            waitFor("the store visit of the scanned card", 30_000, () -> activity.currentFragment instanceof HomeFragment2);
            assertEquals("东街便利店", app.config.AppConfig.currentCustomer.getString("KHMC"));
            leaveTheStoreScreen();
        } finally {
            System.clearProperty("fenxiao.scan.code");
        }
    }

    /**
     * Back out of the store screen the scan opened: its lists would otherwise still lay out (and read the database)
     * while the next test starts a fresh app.
     */
    void leaveTheStoreScreen() throws Exception {
        // Returns to the dashboard and lets pending layouts run before the next test starts the
        // app again.
        back();
        waitFor("the dashboard again", 30_000, () -> activity.currentFragment instanceof SalesDashboardFragment);
        pump(500);
    }

    /**
     * Matches the marker's title against the customer name exactly; null when none matches.
     */
    static Marker pin(LineMapFragment map, String name) {
        for (Marker m : map.aMap.getMapScreenMarkers()) if (name.equals(m.getTitle())) return m;
        return null;
    }

    static final String SOUTH = "10000000-0000-0000-0000-000000000003";

    /** Presses the view with exactly this text in the top-most window (a dialog over the screen). */
    void press(String label) throws Exception {
        // More than one window means a dialog is over the screen; only the top-most one is
        // searched.
        waitFor("a dialog with " + label, 30_000, () -> {
            List<View> w = windows();
            return w.size() > 1 && inWindow(w.get(w.size() - 1), label) != null;
        });
        List<View> w = windows();
        inWindow(w.get(w.size() - 1), label).performClick();
        pump(500);
    }

    /** The last view with exactly this text in the window (a dialog's button comes after its title). */
    static View inWindow(View v, String label) {
        // Depth-first: a later child's match replaces an earlier one, and a TextView counts only
        // when nothing under it matched.
        View found = null;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View t = inWindow(((android.view.ViewGroup) v).getChildAt(i), label);
                if (t != null) found = t;
            }
        }
        if (found == null && v instanceof TextView && label.equals(((TextView) v).getText().toString()) && v.isShown()) found = v;
        return found;
    }

    /**
     * A customer with no position (南门小卖部) is located from the address book: its locate button asks
     * "该客户未定位...", 定位 opens the locate map at the device's position, 保存 (without an address: AMap's web
     * geocoder is out of reach, so the app asks first) stores the position on the server (api_Customer_updateLocation)
     * and in the local customer archive.
     */
    @Test
    public void locatesACustomerWithoutPosition() throws Exception {
        System.setProperty("fenxiao.location", "30.2702,120.1581");
        try {
            // All four coordinates are set to '0' so the customer has no position in the synced
            // data.
            server.ServerRows.exec("UPDATE XS_KHDA SET ALiLat = '0', ALiLng = '0', Latitude = '0', Longitude = '0' WHERE ID = ?", SOUTH);
            login();
            SalesDashboardFragment dashboard = (SalesDashboardFragment) activity.currentFragment;
            dashboard.viewPager.setCurrentItem(3);
            pump(1000);
            StaffListFragment contacts = (StaffListFragment) dashboard.fragments.get(3);
            waitFor("the address book", 30_000, () -> contacts.listView.getAdapter() != null && contacts.listView.getAdapter().getItemCount() > 3);
            // The list lays out only visible rows, so it scrolls one position at a time until the
            // row appears, up to the item count.
            for (int i = 0; row(contacts.listView, "南门小卖部") == null && i < contacts.listView.getAdapter().getItemCount(); i++) {
                contacts.listView.scrollToPosition(i); // the user scrolls down to it
                pump(300);
            }
            row(contacts.listView, "南门小卖部").findViewById(R.id.imageView_list_location).performClick();
            press("定位");
            waitFor("the locate map at the device's position", 30_000, () -> activity.currentFragment instanceof LocateFragment
                    && !((LocateFragment) activity.currentFragment).latitudeText.isEmpty());
            LocateFragment locate = (LocateFragment) activity.currentFragment;
            // the address comes from AMap's web geocoder, which this host can't reach: the app asks whether to save without it
            find(R.id.tvSubmit).performClick();
            press("确定");
            waitFor("the position saved", 30_000, () -> !(activity.currentFragment instanceof LocateFragment));
            List<Map<String, String>> saved = server.ServerRows.select("SELECT ALILAT, ALILNG, XXDZ FROM XS_KHDA WHERE ID = ?", SOUTH);
            // Stored as the same digits the location property gave, not rounded.
            assertEquals("30.2702", saved.get(0).get("ALILAT"));
            assertEquals("120.1581", saved.get(0).get("ALILNG"));
            assertEquals("30.2702", DbUtils.queryString("select AliLat from XS_KHDA where ID = ?", new String[]{SOUTH}));
            // the address book's row now offers navigation to it
            waitFor("navigation offered for 南门小卖部", 10_000, () -> row(contacts.listView, "南门小卖部") != null
                    && row(contacts.listView, "南门小卖部").findViewById(R.id.imageView_list_navigation).getVisibility() == View.VISIBLE);
        } finally {
            System.clearProperty("fenxiao.location");
        }
    }

    /** The row of the address book that shows this name. */
    static View row(RecyclerView list, String name) {
        // Only rows that are laid out are children, so a row scrolled out of view returns null.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textView_list_name);
            if (text != null && name.equals(text.getText().toString())) return list.getChildAt(i);
        }
        return null;
    }
}
