/*
 * Abstracts an image as a size, an in-place rescale and rows of pixel ints.
 */
package f.o.a.b.encoding;

public interface ImageSource {
    int getHeight();

    int[] getRow(int row);

    int getWidth();

    boolean scale(int width, int height);
}
