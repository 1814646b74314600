package app.customer.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import app.sales.SalesSession;
import app.ui.list.ProgressStatsView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Ops;
import server.ServerRows;

/** The salesman's figures: a customer's sales summary, the dashboard's targets and the personal task page. */
@RunWith(RobolectricTestRunner.class)
public class CustomerFiguresTest extends SalesSession {

    /** A van sale (type 303) to 东街便利店 on the server: 2 boxes of water (24 bottles). */
    static void serverSale(String id, String time, String amount) throws Exception {
        ServerRows.exec("INSERT INTO XS_CKZB(ID, GSID, KHID, YWYID, CKLXID, RQ, HJJE, SJK, CZR, HCDID, SFZF, SFSC, TJZT)"
                + " VALUES (?, '0a000000-0000-0000-0000-000000000001', ?, ?, '303', ?, ?, ?, '张三', ?, '0', '1', '0')",
                id, CUSTOMER, SALESMAN, time, amount, amount, ZERO);
        ServerRows.exec("INSERT INTO XS_CKCB(Id, CKZBID, CPID, PPID, SL, DJ, JE, XSLX, SFZF, DSL, ZSL, XSL, DDW, ZDW, XDW)"
                + " VALUES (?, ?, ?, ?, '24', '2.00', ?, '1201', '0', '2', '0', '0', '箱', '', '瓶')",
                id.replace("84000000", "84100000"), id, WATER, BRAND, amount);
    }

    static List<TextView> textsOf(View v) {
        List<TextView> out = new ArrayList<>();
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(textsOf(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /** Taps the row of a shown list that shows this text (the list's own view of the row when it has not laid it out). */
    @SuppressWarnings("unchecked")
    static boolean tapRow(String label) {
        for (View l : shown()) {
            if (!(l instanceof androidx.recyclerview.widget.RecyclerView) || ((androidx.recyclerview.widget.RecyclerView) l).getAdapter() == null) continue;
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) l;
            androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                for (TextView t : textsOf(holder.itemView)) {
                    if (t.getText().toString().equals(label)) {
                        View v = t;
                        while (!v.hasOnClickListeners() && v != holder.itemView) v = (View) v.getParent();
                        v.performClick();
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void check(ProgressStatsView card, String title, double target, double actual) {
        assertEquals(title, card.titleView.getText().toString());
        assertEquals(title, target, card.targetAmount, 0.001);
        assertEquals(title, actual, card.actualAmount, 0.001);
    }

    /** 客户销售汇总 sums the chosen customer's van sales of the day, by product. */
    @Test
    public void customerSalesSummary() throws Exception {
        serverSale("84000000-0000-0000-0000-000000000001", Ops.now(), "48.005"); // 3 decimals: the total is rounded to 2
        login();
        openReport("客户销售汇总");
        waitFor("the summary screen", 30_000, () -> activity.currentFragment instanceof app.customer.salequery.SaleCountFragment
                && ((app.customer.salequery.SaleCountFragment) activity.currentFragment).startDateView != null);
        app.customer.salequery.SaleCountFragment count = (app.customer.salequery.SaleCountFragment) activity.currentFragment;
        String today = app.util2.DateUtils.getTodayString();
        assertEquals(today, count.startDateView.getText().toString());
        assertEquals(today, count.endDateView.getText().toString());
        count.nameView.performClick(); // 点击选择客户: the customers by category (零售客户)
        waitFor("the customer chooser", 30_000, () -> activity.currentFragment instanceof app.customer.archive.CustomerChooseBaseFragment);
        pump(1000);
        assertTrue(texts(), tapRow("东街便利店"));
        waitFor("the summary", 30_000, () -> activity.currentFragment == count && count.totalInfoView.getText().toString().startsWith("合计金额："));
        assertEquals("东街便利店", count.nameView.getText().toString());
        assertEquals("合计金额：48.01", count.totalInfoView.getText().toString());
        assertEquals(1, count.adapter.getItemCount());
        ServerRows.exec("UPDATE SRV_OP SET OP = 'off' WHERE OP = 'querycustomersalecount'"); // the server fails the pull-up
        int toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
        new app.customer.salequery.LoadMoreListener(count).onLoadMore();
        waitFor("the failed pull-up", 30_000, () -> org.robolectric.shadows.ShadowToast.shownToastCount() > toasts);
        assertEquals(1, count.pageIndex); // the next pull-up asks for page 2 again
    }

    /**
     * The dashboard's cards show this month's targets (XS_YWYRW) against what the server counts
     * of the salesman's sales today and this month; the personal task page (个人中心 -> 我的任务) shows the same.
     */
    @Test
    public void dashboardAndTaskPageShowTargetsAgainstSales() throws Exception {
        String now = Ops.now();
        ServerRows.exec("UPDATE XS_YWYRW SET NF = ?, YF = ?", now.substring(0, 4), now.substring(5, 7));
        serverSale("84000000-0000-0000-0000-000000000001", now, "48.00");
        boolean firstDay = now.substring(8, 10).equals("01");
        if (!firstDay) serverSale("84000000-0000-0000-0000-000000000002", now.substring(0, 8) + "01 09:00:00", "100.00");
        login();
        PreSellDesktopFragment d = (PreSellDesktopFragment) dashboard();
        double days = java.time.YearMonth.parse(now.substring(0, 7)).lengthOfMonth();
        double today = 48, month = firstDay ? 48 : 148;
        waitFor("the month's sales", 30_000, () -> d.monthSalesCard.actualAmount == month);
        check(d.todayVisitCard, "今日拜访", 60 / days, 0);
        check(d.todaySalesCard, "今日销售", new java.math.BigDecimal(50000).divide(new java.math.BigDecimal(days), 2, java.math.RoundingMode.HALF_UP).doubleValue(), today);
        check(d.todayNewCard, "今日新增", 5 / days, 0);
        check(d.monthSalesCard, "本月销售", 50000, month);
        assertEquals("月度销售前五名，我排第1名/共1人", d.rankText.getText().toString()); // every salesman's month, asked with the empty id
        find(R.id.tvPersonalCenter_Desktop).performClick();
        waitFor("the personal centre", 30_000, () -> activity.currentFragment instanceof PersonalFragment && find(R.id.linearLayout_personal_myTask) != null);
        find(R.id.linearLayout_personal_myTask).performClick();
        waitFor("the task page", 30_000, () -> activity.currentFragment instanceof PersonalTaskFragment);
        PersonalTaskFragment t = (PersonalTaskFragment) activity.currentFragment;
        waitFor("the month's sales", 30_000, () -> t.monthSalesProgress != null && t.monthSalesProgress.actualAmount != 0);
        check(t.visitProgress, "今日拜访", d.todayVisitCard.targetAmount, 0);
        check(t.salesProgress, "今日销售", d.todaySalesCard.targetAmount, today);
        check(t.newCustomerProgress, "今日新增", d.todayNewCard.targetAmount, 0);
        check(t.monthSalesProgress, "本月销售", 50000, month);
    }
}
