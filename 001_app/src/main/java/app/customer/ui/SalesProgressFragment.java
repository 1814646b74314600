/*
 * Builds the salesman's task progress view. loadStatistics reads this month's target row for the
 * current salesman, today's visited customers, today's new temporary customers and a sales
 * summary. It turns the monthly targets into daily ones by dividing by the number of days in the
 * month. It then posts the results to the UI thread, where showStatistics fills three daily
 * progress bars and one monthly bar. openTaskDetail passes a task id to a detail screen.
 */
package app.customer.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.ui.list.ProgressStatsView;
import app.dialog.BaseFragment;
import app.data.ResultSet;
import app.data.Row;
import app.config.SummaryStats;
import app.config.UserSession;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DbUtils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import lecho.lib.hellocharts.view.LineChartView;

/**
 * 任务
 * @see PersonalTaskFragment
 */
public class SalesProgressFragment extends BaseFragment {
    public LinearLayout progressContainer;
    public LineChartView lineChart;
    public LinearLayout chartContainer;
    public ProgressStatsView visitProgress;
    public ProgressStatsView salesProgress;
    public ProgressStatsView newCustomerProgress;
    public ProgressStatsView monthSalesProgress;

    public TextView titleText;

    /**
     * 统计
     */
    public void loadStatistics() {
        //表，该业务员这个月的指标
        ResultSet table = DbUtils.queryHelper("select * from xs_ywyrw where nf = ? and yf = ? and sfzf = 0 and ywyid = ? ",
                new String[]{DateUtils.format2(DateUtils.now(),"yyyy"),DateUtils.format2(DateUtils.now(),"MM"),UserSession.salesmanGuid.toString()});
        // The target query above matches the four-digit year, the two-digit month, rows whose sfzf
        // is 0 and the current salesman's id.
        Date today = DateUtils.getToday();
        String todayLocKeyword = DateUtils.format2(DateUtils.now(),"yyyy-MM-dd");
        // Visits are counted over the half-open range from today's start to the next day's start.
        int visitedCount = SalesQueries.countCustomersInPeriod(today, DateUtils.addDays(today,1));
        //本日新增客户
        ResultSet tableTemp = DbUtils.queryHelper("select * from XS_KHDATemp where zcsj like ?", new String[]{todayLocKeyword + "%"});
        //月度销售
        SummaryStats saleTodayStat = new ArchiveDownloader(activity).fetchSalesmanSales(UserSession.salesmanGuid);
        BigDecimal salesShiShou = BigDecimal.ZERO;
        BigDecimal saleElectronic = saleTodayStat.amount;
        BigDecimal salesJinE = saleTodayStat.discount;
        // Stays 0 when the temporary-customer query returns no table or no rows; otherwise it is
        // the row count of customers whose zcsj starts with today's yyyy-MM-dd.
        int tempCus = 0;
        if (tableTemp.getTableCount() > 0 && tableTemp.getTable(0).getRowCount() > 0)
            tempCus = tableTemp.getTable(0).getRowCount();
        BigDecimal salesYingShou = BigDecimal.ZERO;
        // Despite its name, this holds the number of days in the current month, for example 30,
        // and every monthly target is divided by it.
        int dayOfMonth = DateUtils.daysInMonth(DateUtils.now());
        // Going through Double.toString gives an exact decimal such as 30.0 for the division
        // below.
        final BigDecimal dayOfMonthBd = new BigDecimal(Double.toString(dayOfMonth));
        int target1 = 0;//新增
        int target2 = 0;//拜访
        double target3d = 0;//销售
        // Without a target row, every target and the monthly sales target stay zero, so the bars
        // show zero targets.
        if (table.getTableCount() > 0 && table.getTable(0).getRowCount() > 0) {
            Row row = table.getTable(0).getRow(0);
            target1 = row.getInt(row.table.getFieldIndex("ydxzkh"));
            target2 = row.getInt(row.table.getFieldIndex("ydbfkh"));
            salesShiShou = row.getDecimal(row.table.getFieldIndex("ydxsje"), -1);
            // For example, a monthly sales target of 3000 over 30 days gives 100.00, rounded
            // half-up to two places.
            BigDecimal dailySale = salesShiShou.divide(dayOfMonthBd, 2, BigDecimal.ROUND_HALF_UP);
            target3d = dailySale.doubleValue();
        }
        // Final copies are needed because the anonymous Runnable below can only capture final
        // locals.
        final int target1f = target1;
        final int target2f = target2;
        final double target3d_f = target3d;
        final BigDecimal salesShiShou_f = salesShiShou;
        final BigDecimal salesJinE_f = salesJinE;
        final BigDecimal saleElectronic_f = saleElectronic;

        final int todayCustomerCount = visitedCount;
        final int todayCustomerTemp = tempCus;
        final int finalMonth = dayOfMonth;
        // The queries above run on the calling thread; only the view updates are posted to the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showStatistics(target2f,finalMonth,todayCustomerCount,target3d_f,salesJinE_f,target1f,todayCustomerTemp,salesShiShou_f,saleElectronic_f);
            }
        });
    }

    public static PersonalTaskFragment newInstance() {
        return new PersonalTaskFragment();
    }

    /**
     * 进度条
     * @param showTarget2 拜访
     * @param showTarget3d 销售
     */
    public void showStatistics(int showTarget2,int monthofDay,int todayCustomerCount,double showTarget3d,BigDecimal salesJinE_f,int showTarget1,int todayCustomerTemp,BigDecimal salesShiShou_f,BigDecimal saleElectronic) {
        int bgColor = getResources().getColor(R.color.title_bg_gray);
        int fgColor = getResources().getColor(R.color.task_main_progress);
        visitProgress.setTextColors(getResources().getColor(R.color.color_666666));
        // The daily visit target is the monthly target divided by the days in the month, for
        // example 60 / 30 = 2.0 visits, compared with today's visited count.
        visitProgress.setData("今日拜访", ((double)showTarget2) /monthofDay, todayCustomerCount, bgColor, fgColor,"家", "今日任务");
        salesProgress.setTextColors(getResources().getColor(R.color.color_666666));
        // The daily sales bar compares the per-day target with the summary's discount value.
        salesProgress.setData("今日销售", showTarget3d, salesJinE_f.doubleValue(), bgColor, fgColor,"元", "今日任务");
        newCustomerProgress.setTextColors(getResources().getColor(R.color.color_666666));
        // New customers use the same per-day split, for example 15 / 30 = 0.5 against today's
        // temporary customer count.
        newCustomerProgress.setData("今日新增", ((double)showTarget1) /monthofDay, todayCustomerTemp, bgColor, fgColor,"家", "今日任务");
        monthSalesProgress.setTextColors(getResources().getColor(R.color.color_666666));
        // Monthly bar compares the whole monthly target with the month's sales from the salesman summary.
        monthSalesProgress.setData("本月销售", salesShiShou_f.doubleValue(), saleElectronic.doubleValue(), bgColor, fgColor,"元", "本月任务");
    }

    public void openTaskDetail(UUID yeWuYuanRenWuId, View view) {
        BaseFragment discount = CustomerDetailFragment.newInstance();
        // The task id travels to the detail screen through pendingData, set before the fragment is
        // shown.
        discount.pendingData = yeWuYuanRenWuId;
        activity.showFragment(discount,false);
    }
}
