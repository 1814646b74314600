/*
 * Customer detail screen. loadDetail fetches a sales summary through ArchiveDownloader, stores it
 * in detail and posts message 1 to updateHandler, which copies the figures into the text views and
 * ends the progress dialog and the swipe refresh. The handler is bound to the looper of the thread
 * that creates the fragment, so UI updates run there even when loadDetail is called elsewhere.
 * onDestroy drops pending messages so none arrive afterwards, and reloadData pops this fragment.
 */
package app.customer.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrilor.android.control.SuperSwipeRefreshLayout;

import app.config.SummaryStats;
import app.dialog.BaseFragment;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ProgressDialog2;
import app.util2.GuidHelper;

import java.util.UUID;

/**
 * 客户详情
 */
public class CustomerDetailFragment extends BaseFragment {
    public ImageView iconView;
    public TextView nameView;
    public TextView codeView;
    public TextView levelView;
    public TextView typeView;
    public TextView countView;
    public TextView amountView;
    public TextView totalView;
    public TextView balanceView;
    public TextView rateView;
    public TextView scoreView;
    public SuperSwipeRefreshLayout swipeRefresh;
    public ProgressBar progressBar;
    public TextView statusView;
    public ImageView arrowView;
    public ProgressDialog2 progressDialog;
    /**
     * Starts as the empty GUID until a customer is known.
     */
    public UUID customerId = GuidHelper.emptyGuid();
    public SummaryStats detail = null;
    /**
     * Looper.myLooper is read at field initialisation, tying the handler to the creating thread.
     */
    public Handler updateHandler = new Handler(Looper.myLooper()) {
        /**
         * 明细加载完成后(what == 1)更新界面
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    amountView.setText(String.valueOf(detail.amount));
                    scoreView.setText(String.valueOf(detail.doneCount));
                    // toPlainString avoids exponent form, so a BigDecimal printed as 1E+3 by
                    // valueOf shows here as 1000.
                    balanceView.setText(detail.amount.toPlainString());
                    countView.setText(String.valueOf(detail.onlineCount));
                    rateView.setText(String.valueOf(detail.pendingCount));
                    totalView.setText(detail.discount.toPlainString());

                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(false);
                        // The progress bar is hidden only when a swipe refresh layout exists.
                        progressBar.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    public void reloadData() {
        activity.popFragment(false, null, true);
    }

    public static CompanyCustomerFragment newInstance() {
        return new CompanyCustomerFragment();
    }

    public void setCustomerId(UUID customerId) {
        throw null;
    }

    /**
     * 加载明细
     */
    public synchronized void loadDetail(UUID customerId) {
        ArchiveDownloader helper = new ArchiveDownloader(activity);
        this.detail = helper.fetchSalesmanSales(customerId);
        // A null summary posts nothing and leaves the views as they were.
        if (this.detail != null) this.updateHandler.sendEmptyMessage(1);
    }

    @Override
    public void onDestroy() {
        if (this.updateHandler != null) {
            // A null token removes every pending message and callback of this handler.
            this.updateHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

}
