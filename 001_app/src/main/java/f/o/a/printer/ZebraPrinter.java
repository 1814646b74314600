package f.o.a.printer;

import android.graphics.Color;

import f.o.a.b.encoding.BitmapImage;
import f.o.a.b.encoding.ImageSource;
import f.o.a.bluetooth.Connection;
import f.o.a.bluetooth.ConnectionException;

import java.io.ByteArrayOutputStream;

/**
 * A printer reached over a connection, speaking one printer language. Images are sent as one-bit
 * rows, eight dots a byte, most significant bit first, a set bit for a light dot (the language
 * streams complement them, since the printers mark set bits black).
 */
public abstract class ZebraPrinter implements PrinterDriver {
	public final Connection connection;

	protected ZebraPrinter(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Prints the image file at the given position (dots), at its own size, as a label of its own.
	 */
	public void printImage(String imagePath, int x, int y) throws ConnectionException {
		BitmapImage image = new BitmapImage(imagePath);
		// A file that cannot be decoded fails here, before anything is sent to the printer.
		if (image.bitmap == null) {
			throw new ConnectionException("Could not read image " + imagePath);
		}
		printImage(image, x, y, 0, 0, false);
	}

	/** Bytes of one image row. */
	protected static int rowBytes(ImageSource image) {
		// Rounds up to whole bytes: a 203-dot row takes 26 bytes, and its last five bits are
		// padding.
		return (image.getWidth() + 7) / 8;
	}

	/** The rows of the image as one-bit data, a set bit for a light (or transparent) pixel. */
	protected static byte[] lightBits(ImageSource image) {
		int width = image.getWidth();
		int bytesPerRow = rowBytes(image);
		ByteArrayOutputStream out = new ByteArrayOutputStream(bytesPerRow * image.getHeight());
		for (int row = 0; row < image.getHeight(); row++) {
			int[] pixels = image.getRow(row);
			byte[] bits = new byte[bytesPerRow];
			// Indices at or past width are padding bits; they stay light, so the end of each row
			// prints white.
			for (int i = bytesPerRow * 8 - 1; i >= 0; i--) {
				boolean light = true;
				if (i < width) {
					int p = pixels[i];
					// Weighted luminance from 0 to 255. For example, pure red (255, 0, 0) gives
					// 76, which is below 128, so the pixel is dark.
					int luminance = (Color.red(p) * 30 + Color.green(p) * 59 + Color.blue(p) * 11) / 100;
					// Pixels under half opacity count as light whatever their colour.
					light = Color.alpha(p) < 128 || luminance >= 128;
				}
				if (light) {
					bits[i / 8] |= (byte) (0x80 >> (i % 8));
				}
			}
			out.write(bits, 0, bits.length);
		}
		return out.toByteArray();
	}

	protected void send(String text) {
		connection.write(text.getBytes());
	}
}
