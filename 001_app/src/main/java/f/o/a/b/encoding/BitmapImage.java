/*
 * Wraps an Android Bitmap decoded from a file as an ImageSource, so callers can rescale it in
 * place and read it one row of pixels at a time.
 */
package f.o.a.b.encoding;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapImage implements ImageSource {
    public Bitmap bitmap;

    public BitmapImage(String filename) {
        this.bitmap = BitmapFactory.decodeFile(filename);
    }

    @Override
    public boolean scale(int width, int height) {
        // Widths or heights of zero or less leave the bitmap unchanged and return false.
        if (width <= 0 || height <= 0) {
            return false;
        }
        this.bitmap = Bitmap.createScaledBitmap(this.bitmap, width, height, true);
        return true;
    }

    @Override
    public int[] getRow(int row) {
        // Rows past the bottom give null rather than an exception; each int in a returned row is a
        // packed ARGB color.
        if (row >= this.bitmap.getHeight()) {
            return null;
        }
        int width = this.bitmap.getWidth();
        int[] pixels = new int[width];
        this.bitmap.getPixels(pixels, 0, width, 0, row, width, 1);
        return pixels;
    }

    @Override
    public int getHeight() {
        return this.bitmap.getHeight();
    }

    @Override
    public int getWidth() {
        return this.bitmap.getWidth();
    }
}
