package app.widget;

import android.view.View;
import android.widget.RadioGroup;

/**
 * 用 RadioGroup 做的页签。
 */
public final class TabUtils {
    private TabUtils() {
    }

    /** 选中第 index 个页签 */
    public static void selectTab(RadioGroup group, int index) {
        // An out-of-range index gives a null child, so the call does nothing.
        View child = group.getChildAt(index);
        if (child != null) {
            group.check(child.getId());
        }
    }
}
