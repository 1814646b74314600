/*
 * Drives the customer home grid for the customer given by AppConfig.getCustomerId(). Each tap
 * opens a screen for that customer, and today's figures for that customer are loaded as one text
 * and one count per grid slot. onClick2 opens one screen per key at position 0 and a different one
 * at any other position, reusing screens cached in AppConfig where they exist. loadStatistics
 * fills the parallel summaries and counts arrays by slot index and stops a running pull refresh on
 * the UI thread. refreshItems then copies each summary into the matching GridItem. The statistics
 * load runs on onPreLoad and whenever the fragment is shown again.
 */
package app.customer.ui;

import android.util.Log;
import android.widget.GridView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.checkout.en.SalesCartFragment;
import app.config.AppConfig;
import app.config.DeliveryMode;
import app.config.UserSession;
import app.dialog.BaseFragment;
import app.dialog.ItemAdapter;
import app.location.GridItem;
import app.main.MainActivity;
import app.order.calculate.ProductSelectionFragment;
import app.order.calculate.SelectProductOrderFragment;
import app.receipt.ui.ReceiptFragment;
import app.receipt.ui.SfkListFragment;
import app.refund2.ReturnOrderProductFragment;
import app.refund2.SalesOrderFragment;
import app.sales.AmountRecord;
import app.sales.Bill2;
import app.sales.Customer;
import app.sales.SalesOrder;
import app.sales.order.DeliveryOrderFragment;
import app.sales.order.OrderListFragment;
import app.sales.query.SalesQueries;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class HomeGridFragment extends BaseFragment implements GridItem.OnItemClickListener {

    public ItemAdapter adapter;
    public GridView gridView;
    public SuperSwipeRefreshLayout refreshLayout;
    public List<GridItem> items;
    /**
     * loadStatistics writes slots 0 to 4 only. Slot 5 stays null, and refreshItems copies that
     * null into the sixth item.
     */
    public String [] summaries = new String[6];
    public int [] counts = new int[6];
    public int [] gridColors = new int[] {
            R.color.main_grid_item1,R.color.main_grid_item2, R.color.main_grid_item4,
            R.color.main_grid_item3, R.color.main_grid_item0, R.color.main_grid_item5 };

    /**
     * These codes are the item.key cases that onClick2 switches on; Tuihuo2Dinghuo has a case only
     * in the position 0 branch.
     */
    public String[] menuCodes = new String[] {
            "CXCK","DDSB","PSRW","SFK","DHGL","Tuihuo2Dinghuo"
    };


    /**
     * 点击事件
     *
     * @param item item
     * @param position position
     */
    @Override
    public void onClick2(GridItem item, int position) {
        // fragment stays null when a check fails or a key has no case, and then nothing is pushed.
        // The default branch has no Tuihuo2Dinghuo case, so that key acts only at position 0.
        BaseFragment fragment = null;
        String permission = "您没有配送的权限！";
        switch (position) {
            case 0:
                switch (item.key) {
                    case "DHGL":
                        // This key is refused outright in ChunPeisong sale mode, and then for a
                        // missing price-field permission, before any arrears check runs.
                        if (UserSession.currentSaleType==DeliveryMode.ChunPeisong){
                            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);return;
                        }
                        if (!ProductSelectionFragment.isPriceFieldAllowed()) {
                            UiHelper.showNoPermission("您没有订还货录单的权限！",activity);return;
                        }
                        // A screen is chosen only when both checks return false; the last argument
                        // names the operation being checked. A screen cached in
                        // AppConfig.orderRecord is reused; otherwise a new one is built.
                        if (!SalesQueries.checkCustomerArrears(this.activity ,AppConfig.getCustomerId(), "订还货")
                                && !SalesQueries.checkOverdueDebt(this.activity, AppConfig.getCustomerId(), "订还货")) {
                            fragment = AppConfig.orderRecord;
                            if (fragment == null) {
                                fragment = new SelectProductOrderFragment();
                            }
                        }
                        break;
                    case "CXCK":
                        if (!SalesQueries.checkCustomerArrears(this.activity ,AppConfig.getCustomerId(),  "销售") &&
                                !SalesQueries.checkOverdueDebt(this.activity, AppConfig.getCustomerId(), "销售")) {
                            fragment = AppConfig.stockRecord;
                            if (fragment == null) {
                                fragment = SalesCartFragment.newInstance();
                            }
                        }
                        break;
                    case "SFK":
                        // Receipts have no arrears check. The cast assumes that any cached
                        // accountRecord is a ReceiptFragment, and the selected customer is set
                        // again on every tap, including for a reused screen.
                        fragment =  AppConfig.accountRecord;
                        if (fragment == null) {
                            fragment = ReceiptFragment.newInstance();
                        }
                        ((ReceiptFragment)fragment).selectedItem = Customer.findById(AppConfig.getCustomerId());
                        break;
                    case "DDSB":
                        if (UserSession.currentSaleType==DeliveryMode.ChunPeisong){
                            UiHelper.showMessageRes(getActivity(), R.string.psyhwsqtz);return;
                        }
                        if (!SalesQueries.checkCustomerArrears(this.activity ,AppConfig.getCustomerId(),  "申报")  &&
                                !SalesQueries.checkOverdueDebt(this.activity, AppConfig.getCustomerId(), "申报")) {
                            // The customer is assigned only when the checks pass, inside the same
                            // block that chooses the screen.
                            fragment = AppConfig.paymentRecord;
                            if (fragment == null) {
                                fragment = app.sales.order.DeliveryOrderFragment.newInstance() ;
                            }
                            ((DeliveryOrderFragment) fragment).salesOrder = Customer.findById(AppConfig.getCustomerId());
                        }
                        break;
                    case "PSRW":
                        // Delivery task screens are never cached: when permission is present, a
                        // new one is built on each tap, and both branches handle this key the same
                        // way.
                        if (app.checkout.on.DeliveryOrderFragment.hasDeliveryPermission()) {
                            fragment = app.checkout.on.DeliveryOrderFragment.newInstance(activity);
                            ((app.checkout.on.DeliveryOrderFragment) fragment).customerId = AppConfig.getCustomerId();
                        } else {
                            UiHelper.showNoPermission(permission,activity);
                        }
                        break;
                    case "Tuihuo2Dinghuo":
                        // A cached pricingRecord screen is reused as it is; only a newly built one
                        // has the activity assigned.
                        if (SalesOrderFragment.isBarcodeEnabled()) {
                            fragment = AppConfig.pricingRecord;
                            if (fragment == null) {
                                fragment = new ReturnOrderProductFragment();
                                fragment.activity = activity;
                            }
                        }else UiHelper.showNoPermission("退货转订还货需要退货及订还货的权限！",activity);
                        break;
                }
                break;
            default:
                switch (item.key) {
                    case "DHGL":
                        // Every screen in this branch is newly created and gets the current
                        // customer id through its own field.
                        fragment =  ReturnOrderFragment.newInstance();
                        ((OrderListFragment2) fragment).customerId = AppConfig.getCustomerId();
                        break;
                    case "CXCK":
                        fragment = CalendarQueryFragment.newInstance();
                        ((CalendarQueryFragment) fragment).requestId = AppConfig.getCustomerId();
                        break;
                    case "SFK":
                        fragment = SfkListFragment.newInstance(activity);
                        ((SfkListFragment) fragment).requestId = AppConfig.getCustomerId();
                        break;
                    case "DDSB":
                        fragment =  OrderListFragment.createSearchFragment(activity);
                        ((OrderListFragment) fragment).customerId = AppConfig.getCustomerId();
                        break;
                    case "PSRW":
                        if (app.checkout.on.DeliveryOrderFragment.hasDeliveryPermission()) {
                            fragment = app.checkout.on.DeliveryOrderFragment.newInstance(activity);
                            ((app.checkout.on.DeliveryOrderFragment) fragment).customerId = AppConfig.getCustomerId();
                        } else {
                            UiHelper.showNoPermission(permission,activity);
                        }
                        break;
                }
                break;
        }
        if (fragment != null) {
            activity.pushFragment(fragment,false);
        }
    }

    public void loadStatistics() {
        // Bind values for both status counts: dates from today to tomorrow, both ends inclusive,
        // plus the current customer id.
        String[] where = new String[] {
                DateUtils.getTodayString(),
                DateUtils.formatDate(DateUtils.addDays(DateUtils.getToday(), 1)),
                AppConfig.getCustomerId().toString() };
        // Rows with status 104 go into undeliveredCount and rows with 105 into deliveredCount.
        // Their sum becomes the slot count: for example, 3 and 2 give 已配送:2未配送:3 with counts[2] =
        // 5.
        int undeliveredCount = DbUtils.queryInt("select count(*) from XS_DDZB where RQ>= ? AND RQ<= ? and ZT = 104 AND KHID =? ", where);
        int deliveredCount = DbUtils.queryInt("select count(*) from XS_DDZB where RQ>= ? AND RQ<= ? and ZT = 105 AND KHID =? ", where);
        summaries[2] = "已配送:" + deliveredCount + "未配送:" + undeliveredCount;
        counts[2] = deliveredCount + undeliveredCount;
        SalesAmountTask task = new SalesAmountTask(this);
        // SalesAmountTask computes the receipt total on the shared pool, and this thread blocks
        // for up to 20 seconds waiting for it. A timeout, an interruption, a task failure, a wrong
        // type or a null result all land in the catch block, which shows -- with count 0.
        Future<?> future = CurrentApplication.threadPool.submit(task);
        try {
            BigDecimal totalReceived = (BigDecimal) future.get(20,TimeUnit.SECONDS);
            summaries[3] = "今日收付款:" + totalReceived.toPlainString() + "元";
            // counts[3] records only that money moved, not how much: any non-zero total sets it to
            // 1, and a zero total leaves it unchanged.
            if (totalReceived.compareTo(BigDecimal.ZERO) != 0) {
                counts[3] = 1;
            }
        } catch (Exception e) {
            summaries[3] = "今日收付款: --";
            counts[3] = 0;
        }
        // Slots 4, 0 and 1 each show a count and an amount for the current customer and salesman,
        // and each takes that count as the slot count.
        AmountRecord returnSummary = SalesOrder.queryCountSummary(AppConfig.getCustomerId(),UserSession.salesmanGuid,false);
        summaries[4] = "今日订还货 " + returnSummary.count + "单 " + returnSummary.amount + "元";
        counts[4] = returnSummary.count;
        AmountRecord salesSummary = Bill2.loadSalesSummary(AppConfig.getCustomerId(),UserSession.salesmanGuid,false);
        summaries[0] = "今日销售 " + salesSummary.count + "单 " + salesSummary.amount.toPlainString() + "元";
        counts[0] = salesSummary.count;

        AmountRecord orderSummary = app.config.SalesOrder.loadSummary(AppConfig.getCustomerId(),UserSession.salesmanGuid);
        summaries[1] = "今日订单 " + orderSummary.count + "单 " + orderSummary.amount + "元";
        counts[1] =  orderSummary.count;
        // Only a refresh started by a pull is stopped, and only if the layout still exists. The
        // check runs on the UI thread because it touches a view.
        activity.runOnUiThread(() -> {
            if (refreshLayout == null) return;
            if (refreshLayout.refreshing) { // 下拉刷新
                refreshLayout.setRefreshing(false);
            }
        });

        //更新列表
        refreshItems();
    }

    public final String TAG = HomeGridFragment.class.getSimpleName();
    public void refreshItems() {
        // The loop walks items by index against summaries, so items must hold at most six entries.
        // An item gets showIcon only when it already had text and the new summary differs. For
        // example, 今日订单 1单 5元 replaced by 今日订单 2单 9元 sets it, while the first load from null or
        // empty text does not. showIcon is never cleared here.
        for (int i = 0; i < items.size(); i++){
            String s = items.get(i).altText;
            s = (s == null ? "" : s);
            if (!s.isEmpty() && !s.equals(summaries[i])){
                items.get(i).showIcon = true;
            }
            items.get(i).altText = summaries[i];
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The statistics reload each time the fragment becomes visible again; hiding only logs.
        Log.d(TAG, "onHiddenChanged: " + hidden);
        if (!hidden)
            loadStatistics();
    }

    @Override
    public void onPreLoad() {
        loadStatistics();
    }

    /**
     * Returns a BusinessFragment with the activity set, not an instance of this class.
     */
    public static BusinessFragment newInstance(MainActivity activity) {
        BusinessFragment fragment = new BusinessFragment();
        fragment.activity = activity;
        return fragment;
    }
}
