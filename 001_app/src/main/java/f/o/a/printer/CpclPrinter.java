package f.o.a.printer;

import f.o.a.b.encoding.ComplementStream;
import f.o.a.b.encoding.ImageSource;
import f.o.a.bluetooth.Connection;
import f.o.a.bluetooth.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Printer speaking CPCL: text with TEXT, images with the compressed-graphics command CG (binary
 * rows, a set bit prints black). Unless the output is part of the caller's own label, it is wrapped
 * in a label of its own ("! 0 200 200 height 1" ... PRINT).
 */
public class CpclPrinter extends ZebraPrinter {
	public CpclPrinter(Connection connection) {
		super(connection);
	}

	@Override
	public void printText(String text, int top, int left) throws ConnectionException {
		// The label is top plus 40 dots tall so the line of text fits below top; for example, top
		// 100 gives a 140-dot label.
		send("! 0 200 200 " + (top + 40) + " 1\r\nTEXT 7 0 " + left + " " + top + " " + text + "\r\nPRINT\r\n");
	}

	@Override
	public void printImage(ImageSource image, int x, int y, int width, int height, boolean insideFormat)
			throws ConnectionException {
		if (width > 0 && height > 0) {
			image.scale(width, height);
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ComplementStream stream = new ComplementStream(data);
			stream.write(lightBits(image));
			stream.close();
			StringBuilder head = new StringBuilder();
			if (!insideFormat) {
				// The label height covers the image rows plus the offset y; for example, 200 rows
				// at y 30 give a 230-dot label.
				head.append("! 0 200 200 ").append(image.getHeight() + y).append(" 1\r\n");
			}
			head.append("CG ").append(rowBytes(image)).append(' ').append(image.getHeight())
					.append(' ').append(x).append(' ').append(y).append(' ');
			send(head.toString());
			// The image bytes go out raw rather than through send, so no string conversion touches
			// the binary data.
			connection.write(data.toByteArray());
			send(insideFormat ? "\r\n" : "\r\nPRINT\r\n");
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
