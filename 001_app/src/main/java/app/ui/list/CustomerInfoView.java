package app.ui.list;

import android.content.Context;
import android.view.View;

import com.ixrilor.fenxiao.R;

import app.customer.ui.ArrearsFragment;
import app.customer.ui.ProductListFragment;
import app.config.AppConfig;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.receipt.ui.ReceiptFragment;
import app.sales.Customer;
import app.util.bind.ValueHelper;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import k.a.a.e.a;
import k.a.a.e.c_2;

/**
 * Customer info card. Views are looked up through the finder callback a(a) once the layout has
 * been inflated into this view.
 */
public final class CustomerInfoView extends CustomerArrearsView
        implements a, k.a.a.e.b {
    public boolean inflated = false;
    public final c_2 bus = new c_2();

    public CustomerInfoView(Context context) {
        super(context);

        // The shared static c_2.b is swapped for this view's own bus only while registering, then
        // restored, so other views keep their bus.
        c_2 old = c_2.b;
        c_2.b = this.bus;
        c_2.a((k.a.a.e.b) this);
        c_2.b = old;

    }

    @Override
    public void a(a finder) {
        nameView = finder.b(R.id.textView_customerInfo_number);
        balanceView = finder.b(R.id.textView_customerInfo_integral);
        arrearsList = finder.b(R.id.itemInfo_clxyRecyclerView);
        overdueList = finder.b(R.id.itemInfo_gdzcRecyclerView);
        creditBalanceView = finder.b(R.id.textView_customerInfo_totalBalance);
        receivableView = finder.b(R.id.textView_customerInfo_prepayment);
        arrearsCountView = finder.b(R.id.textView_customerInfo_arrearsCount);
        receivedView = finder.b(R.id.textView_customerInfo_arrears);
        owingView = finder.b(R.id.textView_customerInfo_canArrears);
        durationView = finder.b(R.id.textView_customerInfo_canArrears_longTime);//最长欠款期
        limitView = finder.b(R.id.textView_customerInfo_canArrears_quota);
        overdueCountView = finder.b(R.id.textView_customerInfo_overdueArrears);
        totalOverdueView = finder.b(R.id.textView_customerInfo_totalOverdueArrears);
        longestOverdueView = finder.b(R.id.textView_customerInfo_longDateOverdueArrears);
        //下列设置监听器
        final View zeView = finder.b(R.id.linearLayout_customerInfo_prepayment);
        final View arView = finder.b(R.id.linearLayout_customerInfo_arrears);
        final View OWView = finder.b(R.id.relativeLayout_customerInfo_incomeArrears);

        if (zeView != null) {
            zeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    BaseFragment f = ProductListFragment.newInstance();
                    // The customer's parent id is read when clicked, not when bound, so it follows
                    // whichever customer is shown at that time.
                    f.pendingData = getKhda().getParent().id;
                    UiHelper.notifyActivity(f, false);
                }
            });
        }

        if (arView != null) {
            arView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    BaseFragment f = ArrearsFragment.newInstance();
                    f.pendingData = getKhda().getParent().id;
                    UiHelper.notifyActivity(f, false);
                }
            });
        }

        if(OWView!=null) {
            OWView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Collecting arrears needs an active visit: an empty guid means no store has
                    // been entered.
                    if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "客户收欠款需要先进店, 请点击开始拜访进店后，再操作收欠款");
                    }else if(!AppConfig.getCustomerId().equals(getKhda().id)) {
                        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, ValueHelper.newBuilder("当前正在拜访【").append(AppConfig.getCustomerName()).append("】客户，需先离店之后，再拜访该客户进行收欠款").toString());
                    }else {
                        ReceiptFragment f = ReceiptFragment.newInstance();
                        // The receipt is built for the visited customer id, which the previous
                        // check has shown equals this card's customer.
                        f.customer = Customer.findById(AppConfig.getCustomerId());
                        UiHelper.notifyActivity(f, false);
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T b(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // The guard keeps repeated calls from inflating the layout twice and adding duplicate
        // children.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_customer_info, this);
            // Binding runs after inflate so that findViewById can reach the new children.
            this.bus.a((a) this);
        }

        super.onFinishInflate();
    }
}
