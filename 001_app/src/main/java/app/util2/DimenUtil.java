package app.util2;

import android.content.Context;

/** Dimension resources in dp units (the unit the text size setters take). */
public class DimenUtil {

    public static float getDimension(Context context, int dimenId) {
        return context.getResources().getDimension(dimenId) / context.getResources().getDisplayMetrics().density;
    }
}
