package app.shared.core;

import com.ixrilor.fenxiao.R;

/**
 * 自定义控件的属性数组（res/values/attrs_shell.xml），下标即控件读取时用的序号。
 */
public final class Styleable {
    /** 0: 最大高度 */
    public static final int[] DelayBindRecyclerView = R.styleable.DelayBindRecyclerView;
    /** 0 文字色, 1 遮罩色, 2 标签栏底色, 3 遮罩透明度, 4 选中图标, 5 标签栏高度, 6 文字大小, 7 未选中图标, 8 选中色, 9 未选中色, 10 分隔线色 */
    public static final int[] DropDownMenu = R.styleable.DropDownMenu;
    /** 0: 提示文字 */
    public static final int[] SearchEditTextView = R.styleable.SearchEditTextView;
    /** 0 高度, 1 宽度 */
    public static final int[] SwitchButton = R.styleable.SwitchButton;

    /**
     * The numbered lists above are positions in each array; reordering attributes in the resource
     * file changes them.
     */
    private Styleable() {
    }
}
