/*
 * One-shot global-layout callback for SaleOrderEditFragment. Once the view tree has been laid out,
 * it copies the measured width of the owner's footer layout onto a gift layout. giftSmallLayout is
 * chosen when the product's midUnitRatio is 1, and giftLayout when it is 0; any other ratio leaves
 * both unchanged.
 */
package app.order.ui;

import android.os.Build;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

/**
 * 布局宽度调整器，在视图树布局完成后按底部布局的宽度设置对应布局的宽度
 */
public class LayoutWidthAdjuster implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * 持有的外部类引用，用于访问父Fragment的布局视图
     */
    public final SaleOrderEditFragment owner;

    /**
     * 构造函数，初始化布局宽度调整器
     *
     * @param owner 持有的外部类引用，用于访问布局视图
     */
    public LayoutWidthAdjuster(SaleOrderEditFragment owner) {
        this.owner = owner;
    }

    /**
     * 布局完成后的回调方法，根据产品单位信息设置不同布局的宽度
     */
    @Override
    public void onGlobalLayout() {
        // 移除当前监听器
        ViewTreeObserver observer = null;
        // The listener removes itself so it runs once. Below Jelly Bean it is never removed and
        // runs on every layout pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            observer = owner.footerLayout.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(this);
        }
        
        // 根据产品是否包含中间单位，设置不同布局的宽度
        if (owner.product.midUnitRatio == 1) {
            // The footer's width is only known after layout, and the height fills the parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(owner.footerLayout.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
            owner.giftSmallLayout.setLayoutParams(params);
        } else if (owner.product.midUnitRatio == 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(owner.footerLayout.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
            owner.giftLayout.setLayoutParams(params);
        }
    }
}
