/*
 * Hosts three payment tabs in one container, chosen by a RadioGroup, and shows a running total for
 * them. onCheckedChanged checks a per-user permission row for each tab and swaps the chosen pane
 * into the container. updateAmounts keeps three stored amounts and redraws the total and the badge
 * count for the current tab. currentTab is shared by these paths and is null while no tab is
 * allowed. Leaving through reloadData asks for confirmation while any tab still holds rows.
 */
package app.receipt.ui;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.UserSession;
import app.data.Row;
import app.dialog.BaseFragment;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.ui.list.BadgeView;
import app.util.bind.ValueHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.List;
import java.util.UUID;

/**
 * Description: 收款页面
 */
public class ReceiptFragment extends BaseFragment
        implements RadioGroup.OnCheckedChangeListener, ReturnBase.ReturnCallback {

    public static ReceivePaymentFragment newInstance() {
        return new ReceivePaymentFragment();
    }

    /**
     * Returns true when tab number who (0, 1 or 2, checked against Field1, Field2 or Field3) is
     * denied; it then hides the list, shows the empty layout with a message and clears currentTab.
     * A null row counts as allowed, and any allowed or unknown number shows the list again.
     */
    private boolean applyPermissionGate(int who) {

            if (who == 0) {
                Row row = getPermissionChecker();
                boolean deny = (row != null) && (!row.getBoolean("Field1"));
                if (deny) {
                    listLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    permissionText.setText(String.format("\u60a8\u6ca1\u6709\u6536\u6b3e-\u9884\u6536\u7684\u6743\u9650%s", getString(R.string.no_permissions)));
                    currentTab = null;
                    return true;
                }
            }
            if (who == 1) {
                Row row = getPermissionChecker();
                boolean deny = (row != null) && (!row.getBoolean("Field2"));
                if (deny) {
                    listLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    permissionText.setText(String.format("\u60a8\u6ca1\u6709\u6536\u6b3e-\u5e94\u6536\u7684\u6743\u9650%s", getString(R.string.no_permissions)));
                    currentTab = null;
                    return true;
                }
            }
            if (who == 2) {
                Row row = getPermissionChecker();
                boolean deny = (row != null) && (!row.getBoolean("Field3"));
                if (deny) {
                listLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    permissionText.setText(String.format("\u60a8\u6ca1\u6709\u4ed8\u6b3e\u7684\u6743\u9650%s", getString(R.string.no_permissions)));
                    currentTab = null;
                    return true;
                }
            }
        listLayout.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);
        return false;
    }

    /**
     * Looks up the current user's permission row for a fixed template id through SalesQueries.
     */
    public static Row getPermissionChecker() {
        UUID templAttachmentID = UUID.fromString("E4B79CD6-9E3C-4302-BFCC-CED260196BDD");
        return SalesQueries.fetchUserCdPermission(UserSession.userId, templAttachmentID);
    }

    /**
     * Sums the rows still held by the three tab tables; with any pending, the fragment closes only
     * when showConfirmDialog returns true, otherwise it closes at once.
     */
    @Override
    public void reloadData() {
        // 在未保存数据就退出的时候进行提示
        int unsubmit = cashTab.table.getRowCount()
                + receiptTab.table.getRowCount() +
                refundTab.table.getRowCount();
        if (unsubmit > 0) {
            if (UiHelper.showConfirmDialog(getActivity(), "\u8be2\u95ee", "\u6709\u6570\u636e\u672a\u63d0\u4ea4\uff0c\u786e\u8ba4\u9000\u51fa\u5417\uff1f")) {
                activity.closeFragment(false, null, true);
            }
        } else {
            activity.closeFragment(false, null, true);
        }
    }

    @Override
    public void hideKeyboard() {
        activity.hideSoftKeyboard();
    }

    /**
     * Clears the container before adding the chosen tab's view, so only that pane is shown.
     */
    private void showTabView(PageDataView pane) {
        container.removeAllViews();
        container.addView(pane.getView());
    }

    /**
     * With no current tab, the previous autoRefresh value stays.
     */
    public void refreshState() {
        if (currentTab == null)
            return;
        autoRefresh = currentTab.hasNextPage();
    }

    /**
     * who selects the stored amount to replace: 1 received, 2 card, 0 paid plus the change amount;
     * other values still redraw. The total is received + card - paid, e.g. 100 + 50 - 30 gives
     * 120.00, whose integer part 120 is drawn bold at 1.2x size.
     */
    @SuppressLint("SetTextI18n")
    public void updateAmounts(BigDecimal amount, int who, BigDecimal changeAmount) {
        if (who == 1) {
            receivedAmount = amount;
        } else if (who == 2) {
            cardAmount = amount;
        } else if (who == 0) {
            paidAmount = amount;
            this.changeAmount = changeAmount;
        }
        BigDecimal total = receivedAmount.add(cardAmount).subtract(paidAmount);
        // setScale(2) always leaves a decimal point in the plain string, so indexOf(".") is at
        // least 1 and the spans cover the integer digits, plus a leading minus sign when the total
        // is negative.
        String tmp = total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
        SpannableString span = new SpannableString(tmp);
        // Bold style for integer part
        span.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                tmp.indexOf("."),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Relative font size for integer part
        span.setSpan(
                new RelativeSizeSpan(1.2f),
                0,
                tmp.indexOf("."),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Amounts are stored before this check, so calls made before the views are bound still
        // update them; only the drawing is skipped.
        if (totalText == null) return;
        totalText.setText(span);
        memberStat.setSmallValue(receivedAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        cashStat.setSmallValue(paidAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // changeAmount is not part of the total; its label shows only when it is nonzero, and a
        // zero amount clears the label.
        discountText.setText(this.changeAmount.compareTo(BigDecimal.ZERO) != 0 ? ValueHelper.newBuilder("\uff08\u8f6c\u9884\u6536\uff1a")
                .append(this.changeAmount.setScale(2, BigDecimal.ROUND_HALF_UP)).append(")").toString() : "");
        cardStat.setSmallValue(cardAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // 允许数据提交的提醒
        // With no tab selected (for example after a permission denial), the amounts are stored and
        // shown but no badge is set.
        if (currentTab == null) return;
        int rein = currentTab.getPageData().getRowCount();
        // Maps the page index to a badge: index 0 uses badge 2, 1 uses badge 0 and 2 uses badge 1,
        // so payItems needs at least three entries.
        int current = ((currentTab.getPageIndex()) + 2) % 3;
        if (rein > 0) {
            payItems.get(current).setText(String.valueOf(rein));
            payItems.get(current).show();
        } else {
            payItems.get(current).hide();
        }
    }

    public BigDecimal receivedAmount = BigDecimal.ZERO;
    public BigDecimal cardAmount = BigDecimal.ZERO;
    public BigDecimal paidAmount = BigDecimal.ZERO;
    public BigDecimal changeAmount = BigDecimal.ZERO;

    public List<BadgeView> payItems;

    // region RadioGroup的状态改变
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Runs before the switch, so autoRefresh reflects the tab being left.
        refreshState();
        PageDataView selection = null;
        switch (checkedId) {
            // The button ids map to gate numbers 2, 0 and 1 and to receiptTab, cashTab and
            // refundTab in that order; on denial the method returns with currentTab cleared and
            // the previous pane still in the container.
            case R.id.rbtnFK:
                if (applyPermissionGate(2)) {
                    return;
                }
                selection = receiptTab;
                break;
            case R.id.rbtnSK:
                if (applyPermissionGate(0)) {
                    return;
                }
                selection = cashTab;
                break;
            case R.id.rbtnSYSK:
                if (applyPermissionGate(1)) {
                    return;
                }
                selection = refundTab;
                break;
            // An unknown id shows a toast and keeps the current tab and pane.
            default:
                UiHelper.showToast("other");
                return;
        }
        currentTab = selection;
        showTabView(currentTab);
    }
    /**
     * Null before any tab is chosen and after a denied tab; refreshState and updateAmounts skip
     * their work then.
     */
    public PageDataView currentTab;

    public boolean autoRefresh = true;

    // region 成员
    public BackButton backButton;
    public RadioGroup radioGroup;
    public FrameLayout container;
    public Button refundButton;
    public Button collectButton;
    public Button printButton;
    public TextView totalText;
    public StatisticsQuantityView memberStat;
    public StatisticsQuantityView cardStat;
    public CollectMoneyPanel cashTab;
    public ReturnFragment receiptTab;
    public ReceivableFragment refundTab;
    public Customer selectedItem = null;
    public int selectedIndex = -1;
    public RelativeLayout emptyLayout;
    public TextView permissionText;
    public LinearLayout listLayout;
    public StatisticsQuantityView cashStat;
    public TextView discountText;
}
