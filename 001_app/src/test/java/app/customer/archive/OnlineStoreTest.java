package app.customer.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ixrilor.fenxiao.R;

import app.customer.ui.HostRoutes;
import app.customer.ui.OnlineStoreFragment;

import java.net.ProxySelector;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The online store (开通商城): on the store card the WeChat binding button shows the customer's binding QR code,
 * which the binding service (http://wx.ixrilor.example) makes for this customer and salesman; a salesman whose mall is
 * opened (XT_YH.SFKTLKSC) also gets the mall's binding code (http://wx.lkleke.example) and its mini program code.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineStoreTest extends VisitSession {

    static {
        // This is set at class load, so it is in place before the first login.
        System.setProperty("server.names", "service.example"); // the routed service host (company info at login) is in the server's certificate
    }

    @Test
    public void storeCardShowsTheCustomersBindingQrCode() throws Exception {
        // The hosts stay routed only for this test. The finally restores the selector route()
        // replaced.
        ProxySelector system = HostRoutes.route();
        try {
            // With SFKTLKSC = '1', the mall's second ticket and the mini program tab are shown.
            server.ServerRows.exec("UPDATE XT_YH SET SFKTLKSC = '1' WHERE YHM = 'demo'"); // the mall is opened
            routeTab();
            clickRow("东街便利店");
            waitFor("the store card", 30_000, () -> find(R.id.iv_wxbd) != null);
            find(R.id.iv_wxbd).performClick();
            waitFor("the QR screen", 30_000, () -> activity.currentFragment instanceof OnlineStoreFragment);
            OnlineStoreFragment store = (OnlineStoreFragment) activity.currentFragment;
            // This waits until a bitmap is drawn and the code type choice is visible.
            waitFor("the QR codes", 30_000, () -> store.qrImageView != null && store.qrImageView.getDrawable() instanceof BitmapDrawable
                    && store.typeGroup.getVisibility() == android.view.View.VISIBLE);

            // the services stored a binding ticket for this customer and salesman each; the codes on screen carry them
            List<Map<String, String>> tickets = server.ServerRows.select("SELECT * FROM WX_KHZHBD WHERE KHID = ? ORDER BY NAME", CUSTOMER);
            // ORDER BY NAME fixes the order of the two tickets, one per service.
            assertEquals(2, tickets.size());
            assertEquals("ixrilor", tickets.get(0).get("NAME"));
            assertEquals(SALESMAN, tickets.get(0).get("YWYID"));
            // Each decoded code carries the ID of its own ticket row.
            assertEquals("http://wx.ixrilor.example/WeiXin/KH_ZHBD?ticket=" + tickets.get(0).get("ID"), decode(store.qrImageView));
            assertEquals("lkleke", tickets.get(1).get("NAME"));
            assertEquals("http://wx.lkleke.example/WeiXin/KH_ZHBD?ticket=" + tickets.get(1).get("ID"), decode(store.miniProgramImageView));
            // the mall's mini program tab: its code names the mall account's lmid, the salesman and the customer
            find(R.id.rbXiaoChengXu).performClick();
            pump(300);
            assertEquals("示例平台", store.titleText.getText().toString());
            String mini = decode(store.miniProgramImageView);
            // The param is checked by substrings, so the key order inside it does not matter.
            assertTrue(mini, mini.startsWith("https://mall.example/xcx/kh_zhbd?param=") && mini.contains("\"lmid\":\"lm-0001\"")
                    && mini.contains("\"khid\":\"" + CUSTOMER + "\""));
        } finally {
            // This runs even when an assertion fails, so later tests see the old selector.
            ProxySelector.setDefault(system);
        }
    }

    /** The text of the QR code an image view shows (the whole picture is the code: read as a pure barcode). */
    static String decode(android.widget.ImageView view) throws Exception {
        Bitmap code = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel, row by row, with the width as stride.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // PURE_BARCODE reads the image as nothing but the code, with no search for it in a larger
        // picture.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
