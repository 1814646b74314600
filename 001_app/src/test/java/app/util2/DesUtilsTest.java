package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** DES as the app sends it to the server: one line of Base64, and back again with the same key. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DesUtilsTest {
    private static final String JSON = "[{\"ywyid\":\"8e0c5a2e-1111-2222-3333-444455556666\",\"gxsj\":\"1900-01-01\",\"mc\":\"品牌A\"}]";

    @Test
    public void encryptsToOneLineAndDecryptsBack() {
        String sent = DesUtils.encrypt(JSON, "YOUR_KEY");
        // The encoded text has to stay on one line, so Base64 output that wraps lines would fail
        // this check.
        assertFalse(sent.contains("\n"));
        assertNotEquals(JSON, sent);
        assertEquals(JSON, DesUtils.decrypt(sent, "YOUR_KEY"));
    }

    /**
     * A wrong key is expected to surface as BadPaddingException from decrypt, not as garbled text.
     */
    @Test(expected = javax.crypto.BadPaddingException.class)
    public void anotherKeyDoesNotDecrypt() {
        DesUtils.decrypt(DesUtils.encrypt("{\"code\":0}", "YOUR_KEY"), "CHANGEME");
    }
}
