package app.customer.ui;

import java.math.BigDecimal;

/**
 * Posts the dashboard KPI figures, computed off the UI thread, to the stat cards.
 */
public class StatsUpdateTask implements Runnable {
    public final SalesDashboardFragment fragment;
    public final int visitTarget;
    public final int daysInMonth;
    public final int visitedCount;
    public final double dailySalesTarget;
    public final BigDecimal todaySales;
    public final int newTarget;
    public final int newCount;
    public final BigDecimal monthSalesTarget;
    public final BigDecimal monthSales;

    public StatsUpdateTask(SalesDashboardFragment fragment, int visitTarget, int daysInMonth, int visitedCount,
                           double dailySalesTarget, BigDecimal todaySales, int newTarget, int newCount,
                           BigDecimal monthSalesTarget, BigDecimal monthSales) {
        this.fragment = fragment;
        this.visitTarget = visitTarget;
        this.daysInMonth = daysInMonth;
        this.visitedCount = visitedCount;
        this.dailySalesTarget = dailySalesTarget;
        this.todaySales = todaySales;
        this.newTarget = newTarget;
        this.newCount = newCount;
        this.monthSalesTarget = monthSalesTarget;
        this.monthSales = monthSales;
    }

    @Override
    public void run() {
        fragment.bindStatCards(visitTarget, daysInMonth, visitedCount, dailySalesTarget, todaySales, newTarget,
                newCount, monthSalesTarget, monthSales);
    }
}
