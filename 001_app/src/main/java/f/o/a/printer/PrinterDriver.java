package f.o.a.printer;

import f.o.a.bluetooth.ConnectionException;
import f.o.a.b.encoding.ImageSource;

/**
 * Both methods report failures as ConnectionException. Positions are in dots; an image of width or
 * height 0 keeps its size, and insideFormat says the output goes into a label the caller has opened.
 */
public interface PrinterDriver {
	void printText(String text, int top, int left) throws ConnectionException;

	void printImage(ImageSource image, int x, int y, int width, int height, boolean insideFormat)
			throws ConnectionException;
}
