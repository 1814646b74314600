package app.util2;

import android.util.Base64;

/** Image bytes as the Base64 text the server takes. */
public class ImageUtil2 {

    public static String toBase64(byte[] imageBytes) {
        // NO_WRAP keeps the text on one line, with no line breaks inserted.
        return Base64.encodeToString(imageBytes, Base64.NO_WRAP);
    }

    /** Same as {@link ImageUtil2#toBase64}. */
    public static String encode(byte[] imageBytes) {
        return toBase64(imageBytes);
    }

    /** Same as {@link ImageUtil2#toBase64}. */
    public static String encodeImage(byte[] imageBytes) {
        return toBase64(imageBytes);
    }
}
