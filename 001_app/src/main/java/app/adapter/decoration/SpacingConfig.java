package app.adapter.decoration;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Item spacing for a RecyclerView, in dp. The horizontal and vertical spacing go after each item
 * (right and bottom); entries of spacingMap under "left_decoration", "top_decoration",
 * "right_decoration" and "bottom_decoration" set that edge of every item.
 */
public class SpacingConfig extends RecyclerView.ItemDecoration {
    public static final String LEFT_DECORATION = "left_decoration";
    public static final String TOP_DECORATION = "top_decoration";
    public static final String RIGHT_DECORATION = "right_decoration";
    public static final String BOTTOM_DECORATION = "bottom_decoration";

    public final HashMap<String, Integer> spacingMap = new HashMap<>();
    public int horizontalSpacing;
    public int verticalSpacing;

    public SpacingConfig() {
    }

    /**
     * Sets one edge through its key. getItemOffsets reads only the four *_DECORATION keys.
     */
    public SpacingConfig(String key, int spacing) {
        spacingMap.put(key, spacing);
    }

    public void setSpacing(int spacing) {
        this.horizontalSpacing = spacing;
        this.verticalSpacing = spacing;
    }

    public void setHorizontalSpacing(int spacing) {
        this.horizontalSpacing = spacing;
    }

    public void setVerticalSpacing(int spacing) {
        this.verticalSpacing = spacing;
    }

    private static int dp(View view, int value) {
        // Values are in dp and are converted on every call with the view's display metrics, then
        // truncated: 5 dp at density 1.5 gives 7 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, view.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Right and bottom start from the general spacing. The map entries below are applied after
        // it and override it, while left and top keep RecyclerView's values unless the map sets
        // them.
        outRect.right = dp(view, horizontalSpacing);
        outRect.bottom = dp(view, verticalSpacing);
        Integer value = spacingMap.get(LEFT_DECORATION);
        if (value != null) outRect.left = dp(view, value);
        value = spacingMap.get(TOP_DECORATION);
        if (value != null) outRect.top = dp(view, value);
        value = spacingMap.get(RIGHT_DECORATION);
        if (value != null) outRect.right = dp(view, value);
        value = spacingMap.get(BOTTOM_DECORATION);
        if (value != null) outRect.bottom = dp(view, value);
    }
}
