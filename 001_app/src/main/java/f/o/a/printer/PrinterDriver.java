package f.o.a.printer;

import f.o.a.bluetooth.ConnectionException;
import f.o.a.b.encoding.ImageSource;

/**
 * Both methods report failures as ConnectionException.
 */
public interface PrinterDriver {
	void printText(String text, int top, int left) throws ConnectionException;

	void printImage(ImageSource image, int top, int left, int width, int height, boolean invert)
			throws ConnectionException;
}
