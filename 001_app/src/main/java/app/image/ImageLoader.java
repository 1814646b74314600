/*
 * Marker interface with no members; ImageLoadHelper casts its instance to GlideImageLoader.
 */
package app.image;

public interface ImageLoader {
}
