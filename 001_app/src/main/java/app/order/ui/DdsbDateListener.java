package app.order.ui;

import app.ui.dialog.DateSelectListener;
import app.util2.DateUtils;

import java.util.Date;

/**
 * 日期选择回调类，用于监听和处理日期选择事件
 */
public class DdsbDateListener implements DateSelectListener {
    // 外部类实例引用，用于访问外部类的成员变量和方法
    public final SaleOrderEditFragment owner;

    /**
     * 构造函数
     * @param owner 外部类实例，用于访问外部类成员
     */
    public DdsbDateListener(SaleOrderEditFragment owner) {
        this.owner = owner;
    }

    /**
     * 日期选择回调方法
     * @param selectedDate 用户选择的日期
     */
    @Override
    public void onDateSelected(Date selectedDate)
    {
        // 格式化日期并设置到交货日期编辑框
        owner.deliveryDateEdit.setText(DateUtils.formatDate(selectedDate));
    }

    /**
     * 日期范围选择回调方法（空实现）
     * @param startDate 开始日期
     * @param endDate 结束日期
     */
    @Override
    public void onRangeSelected(Date startDate, Date endDate)
    {
    }
}
