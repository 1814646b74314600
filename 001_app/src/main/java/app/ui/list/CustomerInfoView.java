/*
 * Customer information list item that attaches list_item_customer_info, assigns the balance,
 * credit and arrears fields inherited from CustomerArrearsView, and wires three tap targets. Two
 * taps open a product list or an arrears screen for the parent id of getKhda(). The third opens a
 * receipt screen only when the customer id stored in AppConfig matches getKhda().id.
 */
package app.ui.list;

import org.androidannotations.api.view.OnViewChangedNotifier;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.HasViews;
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


public final class CustomerInfoView extends CustomerArrearsView
        implements HasViews, OnViewChangedListener {
    public boolean inflated = false;
    public final OnViewChangedNotifier bus = new OnViewChangedNotifier();

    public CustomerInfoView(Context context) {
        super(context);

        // The shared static current notifier is swapped for this view's own bus only while registering, then
        // restored, so other views keep their bus.
        OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(this.bus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);
        OnViewChangedNotifier.replaceNotifier(old);

    }

    @Override
    public void onViewChanged(HasViews finder) {
        nameView = finder.internalFindViewById(R.id.textView_customerInfo_number);
        balanceView = finder.internalFindViewById(R.id.textView_customerInfo_integral);
        arrearsList = finder.internalFindViewById(R.id.itemInfo_clxyRecyclerView);
        overdueList = finder.internalFindViewById(R.id.itemInfo_gdzcRecyclerView);
        creditBalanceView = finder.internalFindViewById(R.id.textView_customerInfo_totalBalance);
        receivableView = finder.internalFindViewById(R.id.textView_customerInfo_prepayment);
        arrearsCountView = finder.internalFindViewById(R.id.textView_customerInfo_arrearsCount);
        receivedView = finder.internalFindViewById(R.id.textView_customerInfo_arrears);
        owingView = finder.internalFindViewById(R.id.textView_customerInfo_canArrears);
        durationView = finder.internalFindViewById(R.id.textView_customerInfo_canArrears_longTime);//最长欠款期
        limitView = finder.internalFindViewById(R.id.textView_customerInfo_canArrears_quota);
        overdueCountView = finder.internalFindViewById(R.id.textView_customerInfo_overdueArrears);
        totalOverdueView = finder.internalFindViewById(R.id.textView_customerInfo_totalOverdueArrears);
        longestOverdueView = finder.internalFindViewById(R.id.textView_customerInfo_longDateOverdueArrears);
        //下列设置监听器
        final View zeView = finder.internalFindViewById(R.id.linearLayout_customerInfo_prepayment);
        final View arView = finder.internalFindViewById(R.id.linearLayout_customerInfo_arrears);
        final View OWView = finder.internalFindViewById(R.id.relativeLayout_customerInfo_incomeArrears);

        if (zeView != null) {
            zeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // getKhda() is read at tap time, not at bind time, so the fragment gets the
                    // parent id of whichever customer the view holds at that moment.
                    BaseFragment f = ProductListFragment.newInstance();
                    f.pendingData = getKhda().getParent().id;
                    UiHelper.notifyActivity(f, false);
                }
            });
        }

        if (arView != null) {
            arView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Same flow as the tap above, but opens ArrearsFragment with that same parent
                    // id as pendingData.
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
                    // Three cases: a stored customer id equal to the empty GUID shows a message to
                    // start a visit first; a different stored id shows a message naming that
                    // customer and asking to leave it first; only a match with getKhda().id opens
                    // ReceiptFragment.
                    if (AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, "客户收欠款需要先进店, 请点击开始拜访进店后，再操作收欠款");
                    }else if(!AppConfig.getCustomerId().equals(getKhda().id)) {
                        UiHelper.showMessage((MainActivity) UiHelper.currentActivity, ValueHelper.newBuilder("当前正在拜访【").append(AppConfig.getCustomerName()).append("】客户，需先离店之后，再拜访该客户进行收欠款").toString());
                    }else {
                        ReceiptFragment f = ReceiptFragment.newInstance();
                        // The receipt target is looked up by AppConfig's customer id, which at
                        // this point equals getKhda().id.
                        f.selectedItem = Customer.findById(AppConfig.getCustomerId());
                        UiHelper.notifyActivity(f, false);
                    }
                }
            });
        }
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    @Override
    public void onFinishInflate() {
        // inflated keeps the layout from being attached twice; notifyViewChanged runs
        // onViewChanged, so fields and listeners exist before super.onFinishInflate.
        if (!this.inflated) {

            this.inflated = true;
            inflate(this.getContext(), R.layout.list_item_customer_info, this);
            this.bus.notifyViewChanged((HasViews) this);
        }

        super.onFinishInflate();
    }
}
