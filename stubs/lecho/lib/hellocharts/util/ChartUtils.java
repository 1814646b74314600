// Stand-in for HelloCharts 1.5.8's lecho.lib.hellocharts.util.ChartUtils (the default colour palette).
package lecho.lib.hellocharts.util;

import android.graphics.Color;

public class ChartUtils {
    public static final int DEFAULT_COLOR = Color.parseColor("#DFDFDF");
    public static final int DEFAULT_DARKEN_COLOR = Color.parseColor("#DDDDDD");
    public static final int COLOR_BLUE = Color.parseColor("#33B5E5");
    public static final int COLOR_VIOLET = Color.parseColor("#AA66CC");
    public static final int COLOR_GREEN = Color.parseColor("#99CC00");
    public static final int COLOR_ORANGE = Color.parseColor("#FFBB33");
    public static final int COLOR_RED = Color.parseColor("#FF4444");
    public static final int[] COLORS = new int[]{COLOR_BLUE, COLOR_VIOLET, COLOR_GREEN, COLOR_ORANGE, COLOR_RED};
    private static int colorIndex = 0;

    public static synchronized int nextColor() {
        if (colorIndex >= COLORS.length) colorIndex = 0;
        return COLORS[colorIndex++];
    }

    public static int pickColor() {
        return COLORS[(int) Math.round(Math.random() * (COLORS.length - 1))];
    }

    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        int alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        hsv[1] = Math.min(hsv[1] * 1.1f, 1.0f);
        hsv[2] = hsv[2] * 0.9f;
        int darkColor = Color.HSVToColor(hsv);
        return Color.argb(alpha, Color.red(darkColor), Color.green(darkColor), Color.blue(darkColor));
    }
}
