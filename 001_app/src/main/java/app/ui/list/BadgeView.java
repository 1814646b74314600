package app.ui.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge laid over a target view (a tab button, a cart button, a section row). The
 * target is moved into a FrameLayout that takes its place in the parent, and the badge sits in
 * that frame at one of the positions below. The badge starts hidden; show() and hide() toggle it.
 */
public class BadgeView extends TextView {
    public static final int POSITION_TOP_LEFT = 1;
    public static final int POSITION_TOP_RIGHT = 2;
    public static final int POSITION_BOTTOM_LEFT = 3;
    public static final int POSITION_BOTTOM_RIGHT = 4;
    public static final int POSITION_CENTER = 5;
    /** On the right edge, centred vertically (used for rows and tabs laid out side by side). */
    public static final int POSITION_RIGHT_CENTER = 6;

    public View target;
    public int badgePosition = POSITION_TOP_RIGHT;
    public int badgeColor = Color.RED;
    public int badgeMargin;

    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        this.badgeMargin = dipToPixels(5);
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        setGravity(Gravity.CENTER);
        int padding = dipToPixels(5);
        setPadding(padding, 0, padding, 0);
        // The drawable is built from badgeColor; assigning the field alone does not recolour the
        // badge, so use setBadgeBackgroundColor.
        applyBackground();
        setVisibility(View.GONE);
        // Attaching happens in the constructor, so it uses the default TOP_RIGHT; a position
        // chosen afterwards needs setBadgePosition to move the badge.
        if (target != null) {
            attachTo(target);
        }
    }

    /** Puts the target into a frame in its parent's slot so the badge can be drawn over it. */
    private void attachTo(View target) {
        ViewParent parent = target.getParent();
        // A target that has no ViewGroup parent yet stays where it is; the badge then has no
        // parent, and show() makes nothing appear.
        if (!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup group = (ViewGroup) parent;
        // The params and index are read before removal so that the frame takes the target's exact
        // slot and size, while the target fills the frame.
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        int index = group.indexOfChild(target);
        group.removeView(target);
        FrameLayout container = new FrameLayout(getContext());
        group.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(this, badgeLayoutParams());
        group.invalidate();
    }

    private FrameLayout.LayoutParams badgeLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Unknown position values fall through to top right.
        switch (badgePosition) {
            case POSITION_TOP_LEFT:
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.setMargins(badgeMargin, badgeMargin, 0, 0);
                break;
            case POSITION_BOTTOM_LEFT:
                params.gravity = Gravity.LEFT | Gravity.BOTTOM;
                params.setMargins(badgeMargin, 0, 0, badgeMargin);
                break;
            case POSITION_BOTTOM_RIGHT:
                params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
                params.setMargins(0, 0, badgeMargin, badgeMargin);
                break;
            // The centre position uses no margin.
            case POSITION_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            case POSITION_RIGHT_CENTER:
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                params.setMargins(0, 0, badgeMargin, 0);
                break;
            case POSITION_TOP_RIGHT:
            default:
                params.gravity = Gravity.RIGHT | Gravity.TOP;
                params.setMargins(0, badgeMargin, badgeMargin, 0);
                break;
        }
        return params;
    }

    private void applyBackground() {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(dipToPixels(8));
        background.setColor(badgeColor);
        setBackground(background);
    }

    /**
     * The result is truncated: 5dp at density 1.5 is 7.5, which gives 7 px.
     */
    private int dipToPixels(int dip) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics());
    }

    public void setBadgePosition(int position) {
        this.badgePosition = position;
        // Before attaching, the position is only stored; it takes effect when a FrameLayout parent
        // exists.
        if (getParent() instanceof FrameLayout) {
            setLayoutParams(badgeLayoutParams());
        }
    }

    public void setBadgeBackgroundColor(int color) {
        this.badgeColor = color;
        applyBackground();
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
