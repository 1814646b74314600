package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.customer.ui.CameraFragment3;
import app.customer.ui.CustomerInfoFragment;
import app.customer.ui.CustomerMainFragment;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.util2.DbUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The entry photo and the leave, and the rules under them: with 进店拍照 on, the visit opens the camera; the camera keeps the
 * salesman until a photo is taken, the visit cannot end without it; the entry photo is stored and uploaded;
 * then the salesman leaves the store for the next one, and the leave time reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLeaveTest extends VisitSession {

    /** The store-visit host (the screen under the camera). */
    CustomerInfoFragment host() {
        for (Object f : activity.fragmentStack) if (f instanceof CustomerInfoFragment) return (CustomerInfoFragment) f;
        throw new AssertionError("no store visit on screen: " + screen());
    }

    /** Presses the visit's tab (0 拜访, 1 拍照, 2 协议, 3 红冲, 4 业务, 5 离店). */
    void tab(int index) throws Exception {
        host().tabGroup.getChildAt(index).performClick();
        pump(800);
    }

    /** The camera screen: the user presses the shutter; the camera hands the app its picture (no camera under the host). */
    void takePhoto() throws Exception {
        waitFor("the camera", 30_000, () -> activity.currentFragment instanceof CameraFragment3 && find(R.id.camera_press) != null);
        CameraFragment3 camera = (CameraFragment3) activity.currentFragment;
        find(R.id.camera_press).performClick();
        pump(300);
        handOverPicture(camera);
    }

    @Test
    public void entryPhotoIsStoredAndUploadedThenLeave() throws Exception {
        server.ServerRows.exec("UPDATE XT_YH SET SFJDPZ = '1' WHERE YHM = 'demo'"); // 进店拍照 on
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // on WiFi (photos upload on WiFi only, the setting's default)
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        Shadows.shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        Shadows.shadowOf(network).setActiveNetworkInfo(wifi);
        System.setProperty("fenxiao.location", "30.2752,120.1561");
        routeTab();
        tapInStore();

        // the visit starts and opens the camera at once; the camera does not let the salesman go without a photo
        waitFor("the camera", 30_000, () -> activity.currentFragment instanceof CameraFragment3 && find(R.id.camera_finish) != null);
        assertEquals(UUID.fromString(CUSTOMER), AppConfig.getCustomerId());
        find(R.id.camera_finish).performClick();
        pump(300);
        assertEquals("请先拍照再提交！", ShadowToast.getTextOfLatestToast());
        find(R.id.camera_back).performClick();
        pump(300);
        assertTrue(activity.currentFragment instanceof CameraFragment3);
        // no camera opened under the host: the press takes no picture, and the shutter stays live for the next one
        CameraFragment3 shutter = (CameraFragment3) activity.currentFragment;
        find(R.id.camera_press).performClick();
        pump(300);
        assertNull(shutter.cameraView.camera);
        assertFalse(shutter.isTakingPhoto);

        takePhoto();
        find(R.id.camera_finish).performClick();
        waitFor("the visit again", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        // 收付款 in the visit, with a receipt page kept from another store (西街超市): it opens for this store
        app.receipt.ui.ReceiptFragment kept = app.receipt.ui.ReceiptFragment.newInstance();
        kept.selectedItem = app.sales.Customer.findById(UUID.fromString("10000000-0000-0000-0000-000000000002"));
        AppConfig.setAccountRecord(kept);
        waitFor("the visit's 收付款", 30_000, () -> find(R.id.radBtnSFK) != null);
        find(R.id.radBtnSFK).performClick();
        waitFor("the receipt screen", 30_000, () -> activity.currentFragment == kept && find(R.id.rbtnSK) != null);
        assertEquals(CUSTOMER, kept.selectedItem.id.toString());
        AppConfig.setAccountRecord(null);
        activity.onBackPressed();
        waitFor("the visit after the receipt screen", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        // back to the route list and into the visited store again: its screen is built anew, its tabs still switch
        CustomerInfoFragment visiting = host();
        activity.onBackPressed();
        pump(800);
        clickRow("东街便利店");
        waitFor("the visit once more", 30_000, () -> activity.currentFragment == visiting && find(R.id.rgTab) != null);

        // the 拍照 tab saves the visit with its entry photo
        tab(1);
        assertEquals(1, visiting.currentTab);
        waitFor("the photo tab", 30_000, () -> find(R.id.button_camera_submit) != null);
        find(R.id.button_camera_submit).performClick();
        pump(500);
        UUID visitId = AppConfig.uuidSession;
        Table photos = DbUtils.queryHelper("select * from Attachment where ZBID = ? and AttachmentTypeId = '2508'",
                new String[] {visitId.toString()}).getTable(0);
        assertEquals(1, photos.getRowCount());
        Row photo = photos.getRow(0);
        assertTrue(new File(photo.getString("FileAddress") + photo.getString("FileName")).length() > 0);
        String photoId = photo.getString("ID");
        waitFor("the photo upload", 60_000, () -> !rows("SELECT * FROM ATTACHMENT WHERE ID = ?", photoId).isEmpty());
        Map<String, String> uploaded = rows("SELECT * FROM ATTACHMENT WHERE ID = ?", photoId).get(0);
        assertEquals(visitId.toString(), uploaded.get("ZBID"));
        assertEquals("2508", uploaded.get("ATTACHMENTTYPEID"));
        waitFor("the photo marked uploaded", 30_000, () -> DbUtils.queryInt("select count(*) from Attachment where ID = ? and SFSC = 1", new String[] {photoId}) == 1);

        // leave through the 离店 tab
        tab(5);
        waitFor("the leave tab", 30_000, () -> find(R.id.button_out_submit) != null);
        pump(1200);
        find(R.id.button_out_submit).performClick();
        pump(500);
        waitFor("the leave question", 30_000, () -> text("您确定离店吗？") != null);
        assertEquals("您确定离店吗？\n下一家：西街超市", text("您确定离店吗？").getText().toString());
        pressInTopWindow("离店并\n拜访下一家");
        pump(1000);
        assertEquals(EMPTY, AppConfig.getCustomerId());
        Row visit = visit();
        assertTrue(visit.getDate("LDSJ").after(visit.getDate("DDSJ"))); // the visit is closed
        assertEquals("西街超市", AppConfig.currentCustomer.getString("KHMC")); // the next store's card
        assertTrue(activity.currentFragment instanceof CustomerInfoFragment);
        CustomerMainFragment customers = null; // the customer tab's title names the store after it
        for (BaseFragment f : dashboard().fragments) if (f instanceof CustomerMainFragment) customers = (CustomerMainFragment) f;
        assertEquals("下一家：南门小卖部", customers.infoView.getText().toString());
        // the leave time reaches the server
        waitFor("the leave time on the server", 60_000, () -> {
            List<Map<String, String>> sent = rows("SELECT DDSJ, LDSJ FROM XS_YWYKQCB WHERE ID = ?", visitId.toString());
            return !sent.isEmpty() && !sent.get(0).get("LDSJ").equals(sent.get(0).get("DDSJ"));
        });

        // the route's last store: leaving it, there is no next store, and the title names none
        activity.onBackPressed();
        pump(800);
        System.setProperty("fenxiao.location", "30.2700,120.1580");
        clickRow("南门小卖部");
        waitFor("the last store's card", 30_000, () -> find(R.id.btnInStore) != null);
        tapInStore();
        takePhoto();
        find(R.id.camera_finish).performClick();
        waitFor("the last store's visit", 30_000, () -> activity.currentFragment instanceof CustomerInfoFragment);
        tab(1);
        waitFor("the photo tab", 30_000, () -> find(R.id.button_camera_submit) != null);
        find(R.id.button_camera_submit).performClick();
        pump(500);
        tab(5);
        waitFor("the leave tab", 30_000, () -> find(R.id.button_out_submit) != null);
        pump(1200);
        find(R.id.button_out_submit).performClick();
        waitFor("the leave question", 30_000, () -> text("您确定离店吗？") != null);
        assertEquals("您确定离店吗？\n没有下一家客户", text("您确定离店吗？").getText().toString());
        pressInTopWindow("离店");
        pump(1000);
        assertEquals("当前拜访客户：无", customers.titleView.getText().toString());
        assertEquals("", customers.infoView.getText().toString());
    }

    /**
     * The jump store (跳店): from the store card without entering; the jump is refused without its photo;
     * with the photo (and at the door) the jump is recorded as a closed visit with its photo, and uploaded.
     */
    @Test
    public void jumpStoreNeedsAPhotoThenIsRecorded() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        System.setProperty("fenxiao.location", "30.2752,120.1561");
        routeTab();
        clickRow("东街便利店");
        waitFor("the store card", 30_000, () -> find(R.id.btnJumpStore) != null);
        pump(2500); // a location fix
        find(R.id.btnJumpStore).performClick();
        waitFor("the jump store screen", 30_000, () -> activity.currentFragment instanceof app.customer.ui.JumpStoreFragment && find(R.id.button_jump_submit) != null);

        find(R.id.button_jump_submit).performClick();
        pump(300);
        assertEquals("请先拍照", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.currentFragment instanceof app.customer.ui.JumpStoreFragment);

        find(R.id.image_jumpStore_camera).performClick();
        takePhoto();
        find(R.id.camera_finish).performClick();
        waitFor("the jump store screen again", 30_000, () -> activity.currentFragment instanceof app.customer.ui.JumpStoreFragment);
        app.customer.ui.JumpStoreFragment jump = (app.customer.ui.JumpStoreFragment) activity.currentFragment;
        String jumpId = jump.locationHelper.id.toString();
        int thumbs = jump.imageContainer.getChildCount();
        jump.imageContainer.getChildAt(0).performClick();
        waitFor("the photo preview", 30_000, () -> activity.currentFragment instanceof app.customer.ui.PreviewPagerFragment);
        activity.onBackPressed();
        waitFor("the jump store screen after the preview", 30_000, () -> activity.currentFragment == jump);
        assertEquals(thumbs, jump.imageContainer.getChildCount()); // the photo shows once after its preview
        assertEquals(1, jump.dataTable.getRowCount());
        pump(2500); // a location fix on this screen
        find(R.id.button_jump_submit).performClick();
        waitFor("the jump saved", 30_000, () -> !(activity.currentFragment instanceof app.customer.ui.JumpStoreFragment));

        Table record = DbUtils.queryHelper("select * from XS_YWYKQCB where ID = ?", new String[] {jumpId}).getTable(0);
        assertEquals(1, record.getRowCount());
        assertEquals(CUSTOMER, record.getRow(0).getString("KHID"));
        assertEquals(1, DbUtils.queryInt("select count(*) from Attachment where ZBID = ? and AttachmentTypeId = '2510'", jumpId));
        assertEquals(EMPTY, AppConfig.getCustomerId()); // a jump is no visit
        waitFor("the jump on the server", 60_000, () -> !rows("SELECT * FROM XS_YWYKQCB WHERE ID = ?", jumpId).isEmpty());
    }

    /** Presses the view of the top window (a dialog) whose text is exactly this. */
    static void pressInTopWindow(String label) {
        List<android.view.View> views = new java.util.ArrayList<>();
        List<android.view.View> windows = windows();
        all(windows.get(windows.size() - 1), views);
        for (android.view.View v : views) {
            if (v.isShown() && v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(label)) {
                while (!v.hasOnClickListeners() && v.getParent() instanceof android.view.View) v = (android.view.View) v.getParent();
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the dialog: " + texts());
    }

    static List<Map<String, String>> rows(String sql, String... args) {
        try {
            return server.ServerRows.select(sql, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
