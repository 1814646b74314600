package app.util2;

import android.content.Context;

/** Dimension resources in dp units (the unit the text size setters take). */
public class DimenUtil {

    public static float getDimension(Context context, int dimenId) {
        // Pixels divided by screen density give dp. For example, 48px on a density-3 screen gives
        // 16.
        return context.getResources().getDimension(dimenId) / context.getResources().getDisplayMetrics().density;
    }

    /** Same as {@link DimenUtil#getDimension}. */
    public static float getDimen(Context context, int dimenId) {
        // The four names below all return the same dp value, not pixels.
        return getDimension(context, dimenId);
    }

    /** Same as {@link DimenUtil#getDimension}. */
    public static float getDimenPixels(Context context, int dimenId) {
        return getDimension(context, dimenId);
    }

    /** Same as {@link DimenUtil#getDimension}. */
    public static float getDimenSize(Context context, int dimenId) {
        return getDimension(context, dimenId);
    }

    /** Same as {@link DimenUtil#getDimension}. */
    public static float getDimensionPx(Context context, int dimenId) {
        return getDimension(context, dimenId);
    }
}
