package f.o.a.printer;

import f.o.a.b.encoding.ImageSource;
import f.o.a.b.encoding.RunLengthStream;
import f.o.a.bluetooth.Connection;
import f.o.a.bluetooth.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Printer speaking ZPL: text with ^A0/^FD, images with ^GFA in ZPL's compressed hex (run-length
 * characters G-Y, g-z). Unless the output is part of the caller's own label, it is wrapped in
 * ^XA ... ^XZ.
 */
public class ZplPrinter extends ZebraPrinter {
	public ZplPrinter(Connection connection) {
		super(connection);
	}

	@Override
	public void printText(String text, int top, int left) throws ConnectionException {
		send("^XA^FO" + left + "," + top + "^A0N,25,25^FD" + text + "^FS^XZ");
	}

	@Override
	public void printImage(ImageSource image, int x, int y, int width, int height, boolean insideFormat)
			throws ConnectionException {
		if (width > 0 && height > 0) {
			image.scale(width, height);
		}
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			RunLengthStream stream = new RunLengthStream(data);
			stream.write(lightBits(image));
			stream.close();
			// ^GFA's two totals and bytes-per-row count the uncompressed bytes, even though
			// compressed data follows. For example, 26 bytes a row by 100 rows gives 2600 for both
			// totals.
			int total = rowBytes(image) * image.getHeight();
			StringBuilder head = new StringBuilder();
			if (!insideFormat) {
				head.append("^XA");
			}
			head.append("^FO").append(x).append(',').append(y).append("^GFA,").append(total).append(',')
					.append(total).append(',').append(rowBytes(image)).append(',');
			send(head.toString());
			connection.write(data.toByteArray());
			// ^FS ends the graphic field; ^XZ is added only when this call opened the label with
			// ^XA.
			send(insideFormat ? "^FS" : "^FS^XZ");
		} catch (IOException e) {
			throw new ConnectionException(e.getMessage());
		}
	}
}
