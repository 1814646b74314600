/*
 * Drives a settlement screen whose layout is fragment_sfk_submit. onCreate makes viewBinder the
 * current notifier and registers this fragment, onCreateView supplies rootView, and onViewCreated
 * fires the notifier, which runs onViewChanged. That method binds the views and hooks up the
 * submit and back buttons. It also adds watchers to amountInput and remarkInput that keep
 * collectAmount plus extraAmount equal to totalAmount, writing each accepted entry's counterpart
 * into the other field. It then fills printerHelper with the non-empty tables of cardData and
 * derives the header totals. confirmCollection, downloadCardData and submitReceipt hand the
 * superclass versions to a background task, and onDestroyView drops the bound view references.
 */
package app.receipt.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.UiHelper;
import app.util2.ConvertUtils;
import app.adapter.DetailAdapter;
import app.adapter.BoundItemAdapter;
import app.sales.query.SalesQueries;
import app.config.UserSession;
import app.config.AppConfig;
import app.ui.dialog.ConfirmDialog;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import androidx.fragment.app.FragmentActivity;

public final class SfkSubmitFragment extends CashReceiptFragment implements HasViews, OnViewChangedListener
{
    /**
     * The view returned by onCreateView. internalFindViewById searches only inside it, so every
     * lookup yields null before creation and after onDestroyView clears it.
     */
    public View rootView;
    /**
     * Made the current notifier during onCreate so that this fragment's registration lands on it;
     * onViewCreated later fires it to run onViewChanged.
     */
    public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

    /**
     * Called once the view exists. The views must be found before the listeners and initial values
     * below use them. The closing block writes field text before InputTextBinder is attached, so
     * that watcher does not see the initial values.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        this.backButton = (BackButton) hasViews.internalFindViewById(R.id.textView_title_back);
        titleText = (TextView) hasViews.internalFindViewById(R.id.tv_hjje);
        amountInput = (EditText) hasViews.internalFindViewById(R.id.et_sk);
        remarkInput = (EditText) hasViews.internalFindViewById(R.id.et_xj);
        contactInput = (EditText) hasViews.internalFindViewById(R.id.et_bz);
        itemListView = (ExpandableListView) hasViews.internalFindViewById(R.id.elv_detail);
        printGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rg_print_count);
        this.submitButton = (Button) hasViews.internalFindViewById(R.id.btnSubmit);
        totalText = (TextView) hasViews.internalFindViewById(R.id.tv_je);
        receivableText = (TextView) hasViews.internalFindViewById(R.id.tv_yh);
        changeText = (TextView) hasViews.internalFindViewById(R.id.tv_ys);
        cardTypeText = (TextView) hasViews.internalFindViewById(R.id.tv_sk);
        contentView = hasViews.internalFindViewById(R.id.ll_je_info);

        // A lookup returns null when the id is absent from the view, so each listener is attached
        // only to a view that was found.
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param1View) {
                    // Two guards against duplicate submission: taps that arrive within a short
                    // interval are dropped, and a set submitting flag blocks further taps.
                    if (UiHelper.isShortInterval())
                        return;
                    if (SfkSubmitFragment.this.submitting)
                        return;
                    BigDecimal customerBalance = SalesQueries.getCustomerBalance(AppConfig.getCustomerId());
                    BigDecimal cardSum = BigDecimal.ZERO;
                    // The amount already collected, read from field YISK of table 0 of cardData;
                    // the three sums below all start from zero.
                    BigDecimal prepaid = ValueHelper.readRecordDecimal(SfkSubmitFragment.this.cardData, 0, "YISK", "YISK", -1);
                    BigDecimal amountSum = cardSum;
                    BigDecimal discountSum = amountSum;
                    // Each row of table 1 adds its skje, je and yhje values to the running totals,
                    // looked up through the row's own table.
                    for (Row row : SfkSubmitFragment.this.cardData.getTable(1).rows) {
                        cardSum = ValueHelper.sumDecimalWithField(row.table, "skje", row, -1, cardSum);
                        amountSum = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, amountSum);
                        discountSum = ValueHelper.sumDecimalWithField(row.table, "yhje", row, -1, discountSum);
                    }
                    // Net change against the customer's balance. Example: skje 50, je 100, yhje 10
                    // and YISK 200 give 50 + 100 + 10 - 200 = -40.
                    BigDecimal balanceChange = cardSum.add(amountSum).add(discountSum).subtract(prepaid);
                    // The credit check runs only for a negative change. The balance passed is the
                    // current balance minus that change, so -40 on a balance of 500 tests 540.
                    // When over the limit, the message shows the balance and the safety credit
                    // rounded half-up to two places, and nothing is submitted.
                    if (balanceChange.compareTo(BigDecimal.ZERO) < 0 && SalesQueries.isOverCreditLimit(SfkSubmitFragment.this.customer.id, customerBalance.subtract(balanceChange))) {
                        BigDecimal safetyCredit = SalesQueries.getSafetyCreditAmount(SfkSubmitFragment.this.customer.id);
                        String str = String.format(getString(R.string.sfk_submit_check), customerBalance.setScale(2, BigDecimal.ROUND_HALF_UP), safetyCredit.setScale(2, BigDecimal.ROUND_HALF_UP));
                        UiHelper.showMessage(SfkSubmitFragment.this.activity, str, new Object[0]);
                    } else {
                        // The flag is set before the background confirmation starts, so a second
                        // tap that arrives meanwhile is ignored.
                        SfkSubmitFragment.this.submitting = true;
                        SfkSubmitFragment.this.confirmCollection();
                    }
                }
            });
        }

        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View param1View) {
                    SfkSubmitFragment.this.reloadData();
                }
            });
        }
        // The same et_sk view as amountInput, looked up again to attach the entry watcher.
        TextView textView = (TextView) hasViews.internalFindViewById(R.id.et_sk);
        if (textView != null)
            textView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable param1Editable) {
                    CashReceiptFragment fragment = SfkSubmitFragment.this;
                    // Only typing while the field has focus is handled. Every rejecting path below
                    // moves focus to remarkInput before rewriting this field. The cash watcher
                    // writes here only while its own field has focus. Both kinds of programmatic
                    // change therefore return at this check instead of looping.
                    if (!fragment.amountInput.hasFocus())
                        return;
                    BigDecimal bigDecimal = ValueHelper.parseEditDecimal(fragment.amountInput);
                    String str1 = "";
                    // Assigned only on rejecting paths, each of which reaches the final setText;
                    // accepting paths return before it.
                    EditText amountView;
                    // 2401: the current user may not take card payments
                    if (bigDecimal.compareTo(BigDecimal.ZERO) == 0 || UserSession.getBulkLimit() != 2401) {
                        // Positive total: accepted entries run from 0 to totalAmount. With a total
                        // of 100, entering 30 sets collectAmount to 30 and extraAmount to 70 and
                        // writes 70 to remarkInput; entering 120 or -5 raises a dialog.
                        if (fragment.totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                            if (bigDecimal.compareTo(fragment.totalAmount) > 0) {
                                ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(fragment.getActivity());
                                confirmDialogBuilder.title = "注意";
                                confirmDialogBuilder.message = "输入的刷卡金额大于当前合计金额，请重新输入";
                                confirmDialogBuilder.positiveText = "确定";
                                confirmDialogBuilder.cancelable = false;
                                confirmDialogBuilder.listener = dialog -> fragment.unlockAmount(dialog);
                                confirmDialogBuilder.show();
                                fragment.remarkInput.requestFocus();
                                amountView = fragment.amountInput;
                                // The field is put back to the last accepted collectAmount, or
                                // emptied when that is zero.
                                if (fragment.collectAmount.compareTo(BigDecimal.ZERO) != 0)
                                    str1 = fragment.collectAmount.stripTrailingZeros().toPlainString();
                            } else {
                                if (bigDecimal.compareTo(BigDecimal.ZERO) >= 0) {
                                    fragment.collectAmount = bigDecimal;
                                    fragment.extraAmount = fragment.totalAmount.subtract(bigDecimal);
                                    // Rounded half-up to two places, then trailing zeros are
                                    // stripped: 70.00 shows as 70 and 12.50 as 12.5.
                                    fragment.remarkInput.setText(fragment.extraAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                                    return;
                                }
                                ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(fragment.getActivity());
                                confirmDialogBuilder.title = "注意";
                                confirmDialogBuilder.message = "输入的刷卡金额小于0，请重新输入";
                                confirmDialogBuilder.positiveText = "确定";
                                confirmDialogBuilder.cancelable = false;
                                confirmDialogBuilder.listener = dialog -> fragment.showAmount(dialog);
                                confirmDialogBuilder.show();
                                fragment.remarkInput.requestFocus();
                                amountView = fragment.amountInput;
                                if (fragment.collectAmount.compareTo(BigDecimal.ZERO) != 0)
                                    str1 = fragment.collectAmount.stripTrailingZeros().toPlainString();
                            }
                        } else {
                            // Inside this branch the total is not positive, so this test holds
                            // only for a zero total, where any entry is accepted: entering 5 gives
                            // extraAmount -5.
                            if (fragment.totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
                                fragment.collectAmount = bigDecimal;
                                fragment.extraAmount = fragment.totalAmount.subtract(bigDecimal);
                                fragment.remarkInput.setText(fragment.extraAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                                return;
                            }
                            // Negative total: accepted entries run from totalAmount up to 0. With
                            // -50, entering -20 gives extraAmount -30; -60 fails here, and 10
                            // fails the sign test below.
                            if (bigDecimal.compareTo(fragment.totalAmount) < 0) {
                                ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(fragment.getActivity());
                                confirmDialogBuilder.title = "注意";
                                confirmDialogBuilder.message = "输入的刷卡金额金额不正确，请重新输入";
                                confirmDialogBuilder.positiveText = "确定";
                                confirmDialogBuilder.cancelable = false;
                                confirmDialogBuilder.listener = dialog -> fragment.hideAmount(dialog);
                                confirmDialogBuilder.show();
                                fragment.remarkInput.requestFocus();
                                amountView = fragment.amountInput;
                                if (fragment.collectAmount.compareTo(BigDecimal.ZERO) != 0)
                                    str1 = fragment.collectAmount.stripTrailingZeros().toPlainString();
                            } else {
                                if (bigDecimal.compareTo(BigDecimal.ZERO) <= 0) {
                                    fragment.collectAmount = bigDecimal;
                                    fragment.extraAmount = fragment.totalAmount.subtract(bigDecimal);
                                    fragment.remarkInput.setText(fragment.extraAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                                    return;
                                }
                                ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(fragment.getActivity());
                                confirmDialogBuilder.title = "注意";
                                confirmDialogBuilder.message = "输入的刷卡金额大于0，请重新输入";
                                confirmDialogBuilder.positiveText = "确定";
                                confirmDialogBuilder.cancelable = false;
                                confirmDialogBuilder.listener = dialog -> fragment.setAmountEnabled(dialog);
                                confirmDialogBuilder.show();
                                fragment.remarkInput.requestFocus();
                                amountView = fragment.amountInput;
                                if (fragment.collectAmount.compareTo(BigDecimal.ZERO) != 0)
                                    str1 = fragment.collectAmount.stripTrailingZeros().toPlainString();
                            }
                        }
                    } else {
                        // Blocked user with a nonzero entry: the dialog says card amounts are
                        // turned off for this user, and the entry is rolled back.
                        ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(fragment.getActivity());
                        confirmDialogBuilder.title = "注意";
                        confirmDialogBuilder.message = "当前用户设置的刷卡收款方式为【不使用刷卡】，不能输入刷卡金额。如需修改，请联系后台管理人员，在【用户管理】-【用户权限】修改刷卡收款方式。";
                        confirmDialogBuilder.positiveText = "确定";
                        confirmDialogBuilder.cancelable = false;
                        confirmDialogBuilder.listener = dialog -> fragment.lockAmount(dialog);
                        confirmDialogBuilder.show();
                        fragment.remarkInput.requestFocus();
                        amountView = fragment.amountInput;
                        if (fragment.collectAmount.compareTo(BigDecimal.ZERO) != 0)
                            str1 = fragment.collectAmount.stripTrailingZeros().toPlainString();
                    }
                    amountView.setText(str1);
                }

                @Override
                public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

                @Override
                public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}
            });
        TextView cashView = (TextView) hasViews.internalFindViewById(R.id.et_xj);
        if (cashView != null)
            cashView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable param1Editable) {

                    // Same focus guard as the amount watcher. The rewrites of remarkInput below
                    // happen after focus has moved to amountInput, so they return here.
                    if (!remarkInput.hasFocus())
                        return;
                    BigDecimal bigDecimal = ValueHelper.parseEditDecimal(remarkInput);
                    // For the 2401 user the cash amount must equal the total, which leaves the
                    // card portion at zero. For example, total 100 with cash 100 passes, while
                    // cash 60 does not.
                    if (totalAmount.subtract(bigDecimal).compareTo(BigDecimal.ZERO) == 0 || UserSession.getBulkLimit() != 2401) {
                        // The cash amount must lie between 0 and the total, on whichever side of
                        // zero the total is, so the card amount stays within the same range.
                        if (bigDecimal.compareTo(totalAmount.max(BigDecimal.ZERO)) <= 0
                                && (totalAmount.signum() == 0 || bigDecimal.compareTo(totalAmount.min(BigDecimal.ZERO)) >= 0)) {
                            // Examples: total 100 and cash 30 put 70 in amountInput; total -50 and
                            // cash -20 put -30. A zero total admits any non-positive cash, so cash
                            // -5 gives collectAmount 5.
                            extraAmount = bigDecimal;
                            collectAmount = totalAmount.subtract(bigDecimal);
                            amountInput.setText(collectAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                        } else {
                            // Out of range: the dialog is shown, focus moves to amountInput, and
                            // remarkInput is put back to the last accepted extraAmount, or emptied
                            // when that is zero.
                            ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                            confirmDialogBuilder.title = "注意";
                            confirmDialogBuilder.message = "输入的现金金额大于当前合计金额，请重新输入";
                            confirmDialogBuilder.positiveText = "确定";
                            confirmDialogBuilder.cancelable = false;
                            confirmDialogBuilder.listener = dialog -> lockRemark(dialog);
                            confirmDialogBuilder.show();
                            amountInput.requestFocus();
                            TextView remarkInput = SfkSubmitFragment.this.remarkInput;
                            String extraText = "";
                            if (extraAmount.compareTo(BigDecimal.ZERO) != 0)
                                extraText = extraAmount.stripTrailingZeros().toPlainString();
                            remarkInput.setText(extraText);
                        }
                    } else {
                        // Cash that differs from the total would leave a nonzero card amount,
                        // which this user may not take, so the entry is refused and rolled back.
                        ConfirmDialog.ConfirmDialogBuilder confirmDialogBuilder = new ConfirmDialog.ConfirmDialogBuilder(getActivity());
                        confirmDialogBuilder.title = "注意";
                        confirmDialogBuilder.message = "当前用户设置的刷卡收款方式为【不使用刷卡】，不能输入刷卡金额。如需修改，请联系后台管理人员，在【用户管理】-【用户权限】修改刷卡收款方式。";
                        confirmDialogBuilder.positiveText = "确定";
                        confirmDialogBuilder.cancelable = false;
                        confirmDialogBuilder.listener = dialog -> unlockRemark(dialog);
                        confirmDialogBuilder.show();
                        amountInput.requestFocus();
                        TextView remarkInput = SfkSubmitFragment.this.remarkInput;
                        String str = "";
                        if (extraAmount.compareTo(BigDecimal.ZERO) != 0)
                            str = extraAmount.stripTrailingZeros().toPlainString();
                        remarkInput.setText(str);
                    }

                }

                @Override
                public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}

                @Override
                public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {}
            });
        // The header shows a fixed title with the customer's name as subtitle.
        BackButton button = this.backButton;
        button.title.setText("收付款结算");
        button.setSubtitle(customer.name);
        DetailAdapter adapter = this.printerHelper;
        ResultSet data = cardData;
        // Groups are rebuilt from scratch, so running this method again does not duplicate them.
        adapter.groups.clear();
        // only tables that contain rows are listed
        for (Table table : data.tables) {
            if (table.getRowCount() > 0) {
                adapter.groups.add(table);
            }
        }
        // Total to settle: je of table 0 plus je of table 1, minus the je values in table 2 whose
        // sfzwysk equals "0". Example: 300 + 50 - 20 = 330.
        totalAmount = ValueHelper.readRecordDecimal(cardData, 0, "je", "je", -1).add(ValueHelper.readRecordDecimal(cardData, 1, "je", "je", -1))
                .subtract(cardData.getTable(2).sumWhere("je", "sfzwysk", "0"));
        // The discount sums yhje of tables 0 and 1. The receivable is yisk of table 0, read in
        // lower case here, while the submit check reads YISK.
        BigDecimal discount = ValueHelper.readRecordDecimal(cardData, 0, "yhje", "yhje", -1).add(ValueHelper.readRecordDecimal(cardData, 1, "yhje", "yhje", -1));
        BigDecimal receivable = ValueHelper.readRecordDecimal(cardData, 0, "yisk", "yisk", -1);
        titleText.setText(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // The breakdown row appears only when either figure is nonzero. The gross shown is total
        // plus discount plus receivable, e.g. 330 + 10 + 40 = 380.
        if (discount.compareTo(BigDecimal.ZERO) != 0 || receivable.compareTo(BigDecimal.ZERO) != 0) {
            contentView.setVisibility(View.VISIBLE);
            totalText.setText(totalAmount.add(discount).add(receivable).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            receivableText.setText(ValueHelper.startBuilder(" ( ").append(discount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" 优惠 ) ")
                    .toString());
            changeText.setText(ValueHelper.startBuilder(" ( ").append(receivable.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()).append(" 应收 ) ")
                    .toString());
        }
        itemListView.setAdapter(this.printerHelper);
        // The initial split puts the whole total in remarkInput and nothing in amountInput. This
        // matches extraAmount = totalAmount and collectAmount = 0, so the two watchers start from
        // a consistent pair.
        amountInput.setText("");
        remarkInput.setText(totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
        extraAmount = totalAmount;
        collectAmount = BigDecimal.ZERO;
        attachFocusListeners(new EditText[]{contactInput});
        EditText[] texts = {remarkInput, amountInput};
        activity.setFocusListeners(texts);
        refreshList();
        // The print-count radio selection comes from the configured print number converted with
        // ConvertUtils.toInt; index 0 is used when none is set.
        if (AppConfig.getPrintNum() != null) {
            int count = ConvertUtils.toInt(AppConfig.getPrintNum());
            JsonUtil.setCheckedIndex(printGroup, count);
        } else {
            JsonUtil.setCheckedIndex(printGroup, 0);
        }
        // Added after the initial texts, so InputTextBinder sees only later edits; it runs
        // alongside the entry watcher attached above.
        amountInput.addTextChangedListener(new InputTextBinder(this));
    }

    /**
     * registerOnViewChangedListener adds this fragment to whichever notifier is current, which is
     * why the swap comes first. Both adapters are created before super.onCreate runs.
     */
    @Override
    public void onCreate(Bundle bundle) {
        OnViewChangedNotifier eventBus = viewBinder;
        // this notifier is current while the superclass creates the fragment
        OnViewChangedNotifier eventBus1 = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener((OnViewChangedListener) this);

        FragmentActivity activity = getActivity();
        listAdapter = new BoundItemAdapter(activity, this);
        activity = getActivity();
        printerHelper = new DetailAdapter(activity, this);
        super.onCreate(bundle);
        // Reinstates the notifier that was current before, so the swap covers only this call.
        OnViewChangedNotifier.replaceNotifier(eventBus1);
    }



    public SfkSubmitFragment() {
        super();
        new HashMap<>();
    }


    /**
     * The null checks in onViewChanged rely on this returning null, rather than throwing, when
     * rootView is absent.
     */
    @Override
    public <T extends View> T internalFindViewById(int i) {
        View view = this.rootView;
        return (view == null) ? null : (T) view.findViewById(i);
    }

    /**
     * The superclass view is kept when it supplies one. Otherwise the layout is inflated without
     * attaching it to the container, because the fragment framework adds the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.rootView == null)
            this.rootView = layoutInflater.inflate(R.layout.fragment_sfk_submit, viewGroup, false);
        return this.rootView;
    }

    /**
     * Clears the view references after the superclass teardown so the fragment does not keep the
     * destroyed hierarchy and later lookups return null.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.rootView = null;
        backButton = null;
        titleText = null;
        amountInput = null;
        remarkInput = null;
        contactInput = null;
        itemListView = null;
        printGroup = null;
        submitButton = null;
        totalText = null;
        receivableText = null;
        changeText = null;
        contentView = null;
    }

    /**
     * Firing the notifier here, after onCreateView has set rootView, lets onViewChanged find the
     * views through internalFindViewById.
     */
    @Override
    public void onViewCreated(View paramView, Bundle paramBundle) {
        super.onViewCreated(paramView, paramBundle);
        viewBinder.notifyViewChanged((HasViews) this);
    }

    /**
     * Runs the superclass confirmation in a BackgroundExecutor task with no delay, off the UI
     * thread. Any Throwable is passed to the default uncaught-exception handler instead of being
     * lost inside the task.
     */
    @Override
    public void confirmCollection() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute()
            {
                try
                {
                    // The qualified super call reaches the CashReceiptFragment implementation, not
                    // this override, so the task does not schedule itself again.
                    app.receipt.ui.SfkSubmitFragment.super.confirmCollection();
                    return;
                }
                catch (Throwable localThrowable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), localThrowable);
                }
            }
        });
    }

    /**
     * Same pattern as confirmCollection: the superclass download runs in a background task, and
     * failures go to the default uncaught-exception handler.
     */
    @Override
    public void downloadCardData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute()
            {
                try
                {
                    app.receipt.ui.SfkSubmitFragment.super.downloadCardData();
                    return;
                }
                catch (Throwable localThrowable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), localThrowable);
                }
            }
        });
    }

    /**
     * Submission follows the same pattern: the caller returns at once while the superclass work
     * continues on the background thread.
     */
    @Override
    public void submitReceipt() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "")
        {
            @Override
            public void execute()
            {
                try
                {
                    app.receipt.ui.SfkSubmitFragment.super.submitReceipt();
                    return;
                }
                catch (Throwable localThrowable)
                {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), localThrowable);
                }
            }
        });
    }
}
