/*
 * Payment screen fragment that binds its views and hosts three tabs, a CollectMoneyPanel, a
 * ReturnFragment and a ReceivableFragment, whose totals all feed updateAmounts. On submit it
 * checks that there is data and that no return plan is overdrawn, then opens a CashReceiptFragment
 * with the three tables. onCreate installs its own view notifier, and onViewCreated fires it,
 * which runs onViewChanged to look up views through rootView and wire the listeners. onDestroyView
 * drops all the view references.
 */
package app.receipt.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.BoundItemAdapter;
import app.data.ResultSet;
import app.data.Row;
import app.sales.Agreement;
import app.sales.ReturnPlan;
import app.ui.list.BadgeView;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

//收款
public final class ReceivePaymentFragment extends ReceiptFragment implements HasViews, OnViewChangedListener {

    /**
     * Looks up every view by id, wires the submit and back buttons and the tab radio group, and
     * builds the three tabs and the badges. It runs on each view creation, so the tabs and badges
     * are rebuilt each time.
     */
    @Override
    public void onViewChanged(HasViews finder) {

        backButton = finder.internalFindViewById(R.id.textView_title_back);
        radioGroup = finder.internalFindViewById(R.id.rgTab);
        container = finder.internalFindViewById(R.id.frgSFK);
        totalText = finder.internalFindViewById(R.id.tv_total_amount);
        collectButton = finder.internalFindViewById(R.id.rbtnSK_);
        refundButton = finder.internalFindViewById(R.id.rbtnSYSK_);
        printButton = finder.internalFindViewById(R.id.rbtnFK_);
        listLayout = finder.internalFindViewById(R.id.linearLayout_payment_content);
        emptyLayout = finder.internalFindViewById(R.id.relativeLayout_payment_permissions);
        permissionText = finder.internalFindViewById(R.id.textView_payment_loading);
        cardStat = finder.internalFindViewById(R.id.tv_fk);
        memberStat = finder.internalFindViewById(R.id.tv_sqk);
        cashStat = finder.internalFindViewById(R.id.tv_ysk);
        discountText = finder.internalFindViewById(R.id.tvFkZysk);


        // If the layout has no submit button, no submit handling is attached.
        View btn = finder.internalFindViewById(R.id.btnSubmit);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReceivePaymentFragment self = ReceivePaymentFragment.this;
                    // selectedIndex works as a busy flag. The body runs only if it was -1 or lower
                    // before this click, and each path through the body sets it back to -1.
                    int index = ++self.selectedIndex;


                    if (index <= 0) {
                        self.refreshState();
                        if (self.autoRefresh) {
                            // Submission is refused when all three tabs have no rows.
                            if (self.cashTab.table.getRowCount() <= 0 && self.refundTab.table.getRowCount() <= 0 && self.receiptTab.table.getRowCount() <= 0) {
                                self.selectedIndex = -1;
                                UiHelper.showMessage(self.getActivity(),"未添加数据，请添加数据再提交！");
                            }
                            else {
                                // total returned amount per plan (fhjhid), rows without a plan are skipped
                                Map<UUID, BigDecimal> tempMap = new HashMap<UUID, BigDecimal>();
                                // Example: two rows on one plan with je 30 and 20 put 50 under
                                // that plan's id.
                                Iterator<Row> it = self.receiptTab.table.rows.listIterator();
                                while (it.hasNext()) {
                                    Row row = it.next();
                                    UUID uuid = row.getUuid(row.table.getFieldIndex("fhjhid"));
                                    if (!uuid.equals(GuidHelper.emptyGuid()))
                                    {
                                        UUID key = row.getUuid(row.table.getFieldIndex("fhjhid"));
                                        BigDecimal amount = row.getDecimal(row.table.getFieldIndex("je"), -1);
                                        if (tempMap.containsKey(key))
                                            amount = amount.add(tempMap.get(row.getUuid(row.table.getFieldIndex("fhjhid"))));
                                        tempMap.put(row.getUuid(row.table.getFieldIndex("fhjhid")), amount);
                                    }
                                }

                                // Each plan's summed return is checked against the remainingAmount
                                // of its ReturnPlan. The first plan that exceeds it aborts the
                                // submit with a message giving the agreement title and code, year,
                                // month, and the remaining and total amounts rounded half up to
                                // two decimals. For example, remaining 40 against a total of 50
                                // blocks the submit. HashMap iteration order decides which plan is
                                // reported when several exceed.
                                Iterator<UUID> keyIt = tempMap.keySet().iterator();
                                while (keyIt.hasNext()) {
                                    UUID uuid = keyIt.next();
                                    ReturnPlan record = ReturnPlan.findById(uuid);
                                    BigDecimal returnAmount = tempMap.get(uuid);
                                    if (record.remainingAmount.compareTo(returnAmount) < 0) {
                                        Agreement agreement = record.getAgreement();
                                        String agreementTitle = agreement.title;
                                        String agreementCode = agreement.code;
                                        String year = record.year + "年";
                                        String month = record.month + "月 ";
                                        String remaining = record.remainingAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                                        String total = "，本次合计返还：" + returnAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
                                        self.selectedIndex = -1;
                                        UiHelper.showMessage(self.activity
                                                , agreementTitle + "(" + agreementCode + ")\n\r" + year + month + "剩余：" + remaining + total + "，超出协议剩余金额，无法完成协议返还。");

                                        return;
                                    }
                                }
                                // All checks have passed. The three tables are combined in cash,
                                // refund, receipt order and passed to the next fragment together
                                // with the selected customer and the refund tab's brandRows.
                                CashReceiptFragment fragment = CashReceiptFragment.newInstance();
                                ResultSet table = new ResultSet();
                                table.addTable(self.cashTab.table);
                                table.addTable(self.refundTab.table);
                                table.addTable(self.receiptTab.table);

                                fragment.customer = self.selectedItem;
                                fragment.cardData = table;
                                fragment.cardsById = self.refundTab.brandRows;
                               self.activity.showFragment(fragment,false);
                            }
                        }
                        self.selectedIndex = -1;
                    }
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }
        // This fragment itself handles tab switching.
        radioGroup.setOnCheckedChangeListener(this);


        // New tab objects are created on every view creation. ReturnFragment and
        // ReceivableFragment also receive the selected customer.
        cashTab = new CollectMoneyPanel(activity, this);
        receiptTab = new ReturnFragment(activity, this, selectedItem);
        refundTab =  new ReceivableFragment(activity, this, selectedItem);

        // All three tabs report to the same updateAmounts, so a change in any tab goes to one
        // handler.
        cashTab.totalsListener = this::updateAmounts;
        receiptTab.totalsListener = this::updateAmounts;
        refundTab.totalsListener = this::updateAmounts;

        // This is called after the tabs and listeners exist, so any check-change callback it
        // triggers through the listener registered above finds them in place.
        JsonUtil.checkRadio(radioGroup, 1);

        payItems = new ArrayList<BadgeView>();
        // One orange badge is made per action button and kept in payItems in collect, refund,
        // print order.
        for (View item : new View[]{collectButton, refundButton, printButton}) {
            BadgeView badgeView = new BadgeView(activity, item);
            badgeView.setBadgeBackgroundColor(ContextCompat.getColor(activity, R.color.orange_main));
            badgeView.setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
            badgeView.setBadgePosition(6);
            payItems.add(badgeView);
        }
        // selectedItem must be set before the view is created, because its name fills the
        // subtitle.
        backButton.title.setText("收付款");
        backButton.setSubtitle(selectedItem.name);
    }


    /**
     * Returns null whenever rootView is unset, that is, outside the span between onCreateView and
     * onDestroyView.
     */
    @Override
    public <T extends View> T internalFindViewById(int id) { return rootView == null ? null : rootView.findViewById(id); }

    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    /**
     * The listener must be registered while this fragment's notifier is current so that it lands
     * in eventBus. The previous notifier is restored afterwards so other code keeps its own. The
     * BoundItemAdapter reference is not kept.
     */
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier previousEventBus = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        new BoundItemAdapter(activity, this);

        super.onCreate(bundle);

        OnViewChangedNotifier.replaceNotifier(previousEventBus);
    }

    public ReceivePaymentFragment() {
        new HashMap<>();
    }

    public View rootView;

    /**
     * Uses the superclass's view when there is one and inflates fragment_sfk only when that
     * returns null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragment_sfk, container, false);
        }
        return rootView;
    }

    /**
     * Clears every view reference so none outlives the view. onViewChanged assigns them again on
     * the next creation.
     */
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;

        backButton = null;
        radioGroup = null;
        container = null;
        totalText = null;
        collectButton = null;
        refundButton = null;
        printButton = null;
        listLayout = null;
        emptyLayout = null;
        permissionText = null;
        memberStat = null;
        cardStat = null;
        cashStat = null;
        discountText = null;
    }

    /**
     * Firing the notifier here runs onViewChanged after onCreateView has set rootView, which
     * internalFindViewById depends on.
     */
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        eventBus.notifyViewChanged(this);
    }
}
