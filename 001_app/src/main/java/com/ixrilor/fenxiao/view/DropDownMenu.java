/*
 * Vertical layout with three fixed children: a horizontal tab strip, a thin divider, and a frame
 * that later holds a dimming mask and a content frame of popup panels. setDropDownMenu fills the
 * strip and the panels, and the tab and mask click listeners then lead to selectTab and closeMenu.
 * selectedIndex holds the child index of the open tab within the strip, not the tab number, or -1
 * when closed. The strip alternates tab, separator, tab, so tab k sits at child 2k and owns panel
 * k.
 */
package com.ixrilor.fenxiao.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.shared.core.Styleable;
import app.ui.list.DropDownMenuClickListener;
import app.ui.list.DropDownMenuClickListener2;

import java.util.List;

/**
 * Describe: 可以定制颜色、Tab文本大小、Tab高度、未选中图标、选中图标、背景遮罩颜色等
 */
public class DropDownMenu extends LinearLayout {

    /**
     * Child index within tabLayout of the open tab, which is always even because selectTab only
     * stores even indices; -1 means no panel is open.
     */
    public int selectedIndex = -1;
    public int tabTextColor = 0XFFCCCCCC;
    public int tabSelectedColor = 0XFF890C85;
    public int tabNormalColor = 0XFF111111;
    public int maskColor = 0X88888888;
    public int tabTextSize = 14;
    public int selectedIconRes = 0;
    public int normalIconRes = 0;
    public float maskAlpha = 0.5f;
    /**
     * Field default only; the constructor overwrites it from attribute 5.
     */
    public int tabHeight = dpToPx(35f);

    public FrameLayout menuContainer;
    public LinearLayout tabLayout;
    public FrameLayout contentLayout;
    public View maskView;

    public DropDownMenu(Context context) {
        this(context, null);
    }

    public DropDownMenu(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DropDownMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(VERTICAL);

        // The indices below are positions in Styleable.DropDownMenu; each read falls back to the
        // field's initial value or a literal when the attribute is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, Styleable.DropDownMenu);
        int dividerColor = typedArray.getColor(10, 0XFFCCCCCC);
        tabTextColor = typedArray.getColor(0, tabTextColor);
        tabSelectedColor = typedArray.getColor(8, tabSelectedColor);
        tabNormalColor = typedArray.getColor(9, tabNormalColor);
        int tabBackgroundColor = typedArray.getColor(2, 0XFFFFFFFF);
        maskColor = typedArray.getColor(1, maskColor);
        // Read as a pixel size and later applied with COMPLEX_UNIT_PX, so the fallback of 14 means
        // 14 pixels, not 14 sp.
        tabTextSize = typedArray.getDimensionPixelSize(6, tabTextSize);
        selectedIconRes = typedArray.getResourceId(4, selectedIconRes);
        normalIconRes = typedArray.getResourceId(7, normalIconRes);
        maskAlpha = typedArray.getFloat(3, maskAlpha);
        tabHeight = typedArray.getDimensionPixelSize(5, dpToPx(35f));
        typedArray.recycle();

        // init tabs
        tabLayout = new LinearLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, tabHeight);
        tabLayout.setOrientation(HORIZONTAL);
        tabLayout.setBackgroundColor(tabBackgroundColor);
        tabLayout.setLayoutParams(params);
        // The explicit indices 0, 1 and 2 fix the order tab strip, divider, container that the
        // rest of the class relies on.
        addView(tabLayout, 0);

        // init divider line below tab strip
        View view = new View(getContext());
        LinearLayout.LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(0.5f));
        view.setLayoutParams(dividerParams);
        view.setBackgroundColor(dividerColor);
        addView(view, 1);

        // menu container
        menuContainer = new FrameLayout(context);
        menuContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(menuContainer, 2);
    }

    /**
     * Converts dp to pixels and rounds half up by adding 0.5 before truncating; for example 35 dp
     * at density 2.0 gives 70 + 0.5 = 70.5, truncated to 70, and 0.5 dp at density 1.0 gives
     * exactly 1.
     */
    public int dpToPx(float dp) {
        double r = 0.5;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float f = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
        return (int) (f + r);
    }

    /**
     * Builds the tab strip from tabTexts, with a separator between two tabs, and the panels from
     * popupViews (panel i belongs to tab i). The panels and the mask stay hidden until a tab is
     * clicked; a click on the mask closes the menu.
     */
    public void setDropDownMenu(List<String> tabTexts, List<View> popupViews) {
        // Each tab has zero width and weight 1, so tabs share the strip equally; a separator
        // follows every tab except the last, giving 2n-1 children for n tabs.
        for (int i = 0; i < tabTexts.size(); i++) {
            TextView tab = new TextView(getContext());
            tab.setSingleLine();
            tab.setEllipsize(TextUtils.TruncateAt.END);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, tabTextSize);
            tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f));
            tab.setTextColor(tabNormalColor);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, 0, normalIconRes, 0);
            tab.setText(tabTexts.get(i));
            tab.setPadding(dpToPx(5f), 0, dpToPx(5f), 0);
            tab.setOnClickListener(new DropDownMenuClickListener2(this, tab));
            tabLayout.addView(tab);
            if (i < tabTexts.size() - 1) {
                // separators take tabTextColor (attribute 0, light grey by default)
                View separator = new View(getContext());
                separator.setLayoutParams(new LayoutParams(dpToPx(0.5f), LayoutParams.MATCH_PARENT));
                separator.setBackgroundColor(tabTextColor);
                tabLayout.addView(separator);
            }
        }

        // The mask is added before the content frame, so the panels draw above it inside
        // menuContainer; both start hidden.
        maskView = new View(getContext());
        maskView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        maskView.setBackgroundColor(maskColor);
        maskView.setOnClickListener(new DropDownMenuClickListener(this));
        maskView.setVisibility(GONE);
        menuContainer.addView(maskView);

        contentLayout = new FrameLayout(getContext());
        contentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        contentLayout.setVisibility(GONE);
        menuContainer.addView(contentLayout);
        // Panels are added in list order, so panel k must belong to tab k; popupViews needs at
        // least as many entries as tabTexts for the i / 2 lookup in selectTab.
        for (View popupView : popupViews) {
            popupView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            popupView.setVisibility(GONE);
            contentLayout.addView(popupView);
        }
    }

    /**
     * Visits only the even children, the tabs, and compares them with the clicked view by
     * identity; a view that is not a tab just resets every tab and hides every panel.
     */
    public static void selectTab(DropDownMenu dropDownMenu, View v) {
        System.out.println(dropDownMenu.selectedIndex);
        for (int i = 0; i < dropDownMenu.tabLayout.getChildCount(); i += 2) {
            if (v == dropDownMenu.tabLayout.getChildAt(i)) {
                // Clicking the tab that is already open closes the whole menu.
                if (dropDownMenu.selectedIndex == i) {
                    dropDownMenu.closeMenu();
                } else {
                    // Entry animations run only when going from closed to open; switching from one
                    // open tab to another leaves the frame and mask as they are.
                    if (dropDownMenu.selectedIndex == -1) {
                        dropDownMenu.contentLayout.setVisibility(VISIBLE);
                        dropDownMenu.contentLayout.setAnimation(AnimationUtils.loadAnimation(dropDownMenu.getContext(), R.anim.dd_menu_in));
                        dropDownMenu.maskView.setVisibility(VISIBLE);
                        dropDownMenu.maskView.setAnimation(AnimationUtils.loadAnimation(dropDownMenu.getContext(), R.anim.dd_mask_in));
                    }
                    // Example with three tabs: children 0, 2 and 4 are tabs, so clicking child 4
                    // shows panel 2 and stores 4 in selectedIndex.
                    dropDownMenu.contentLayout.getChildAt(i / 2).setVisibility(VISIBLE);
                    dropDownMenu.selectedIndex = i;
                    ((TextView) dropDownMenu.tabLayout.getChildAt(i)).setTextColor(dropDownMenu.tabSelectedColor);
                    ((TextView) dropDownMenu.tabLayout.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownMenu.getResources().getDrawable(dropDownMenu.selectedIconRes), null);
                }
            } else {
                ((TextView) dropDownMenu.tabLayout.getChildAt(i)).setTextColor(dropDownMenu.tabNormalColor);
                ((TextView) dropDownMenu.tabLayout.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, null, dropDownMenu.getResources().getDrawable(dropDownMenu.normalIconRes), null);
                // Every other tab gets its normal colour and icon back and its panel hidden, so at
                // most one panel stays visible.
                dropDownMenu.contentLayout.getChildAt(i / 2).setVisibility(GONE);
            }
        }
    }

    /**
     * Does nothing when already closed. Resets only the open tab's look, hides the frame and mask
     * with exit animations and clears selectedIndex; the open panel keeps its own visibility
     * inside the hidden frame until selectTab changes it.
     */
    public void closeMenu() {
        if (selectedIndex != -1) {
            ((TextView) tabLayout.getChildAt(selectedIndex)).setTextColor(tabNormalColor);
            ((TextView) tabLayout.getChildAt(selectedIndex)).setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(normalIconRes), null);
            contentLayout.setVisibility(View.GONE);
            contentLayout.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_out));
            maskView.setVisibility(View.GONE);
            maskView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_out));
            selectedIndex = -1;
        }
    }

    /**
     * 设置Tab是否可以点击
     */
    public void setTabClickable(boolean clickable) {
        // Steps by 2 so that only tabs change clickability and separators are skipped.
        for (int i = 0; i < tabLayout.getChildCount(); i += 2) {
            tabLayout.getChildAt(i).setClickable(clickable);
        }
    }

    public void setTabText(String text) {
        // Renames the open tab only; while the menu is closed the call has no effect.
        if (selectedIndex != -1) {
            ((TextView) tabLayout.getChildAt(selectedIndex)).setText(text);
        }
    }

}
