/*
 * Shows an agreement deposit screen where one total, taken from the sales order's commissionRate,
 * is split between a card amount and a cash amount. onCreate registers the fragment with its own
 * notifier, onViewCreated fires it, and onViewChanged then binds views, wires the back and submit
 * controls, installs two text watchers that keep the two amounts summing to the total while edits
 * are accepted, and fills the starting values. Submitting, printing and card-data download run
 * their base-class implementations on a background executor.
 */
package app.customer.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;

import androidx.fragment.app.FragmentActivity;
import d.t.JsonUtil;

import app.adapter.BoundItemAdapter;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.config.AppConfig;
import app.config.UserSession;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * HasViews lets the notifier look views up inside rootView, and OnViewChangedListener receives the
 * callback once that view exists.
 */
public final class AgreementDepositFragment extends CheckoutFragment implements HasViews, OnViewChangedListener {
  /**
   * Layout root set in onCreateView; it is null before creation and after onDestroyView, and then
   * every lookup returns null.
   */
  public View rootView;

  /**
   * Notifier this fragment registers with in onCreate and fires in onViewCreated.
   */
  public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  /**
   * Runs once the layout exists; any lookup may return null, so click and text listeners are
   * attached only to views that were found.
   */
  @Override
  public void onViewChanged(final HasViews hasViews) {
    titleView = hasViews.internalFindViewById(R.id.agreementDeposit_price);
    hintView = hasViews.internalFindViewById(R.id.agreementDeposit_brand);
    cardInput = hasViews.internalFindViewById(R.id.agreementDeposit_card_text);
    cashInput = hasViews.internalFindViewById(R.id.agreementDeposit_cash_text);
    payModeGroup = hasViews.internalFindViewById(R.id.agreementDeposit_radioGroup);
    final View agreementDepositBack = hasViews.internalFindViewById(R.id.agreementDeposit_back);
    final View agreementDepositSubmitBtn = hasViews.internalFindViewById(R.id.agreementDeposit_submit_btn);
    if (agreementDepositBack != null) {
      agreementDepositBack.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          confirmExit();
        }
      });
    }
    if (agreementDepositSubmitBtn != null) {
      agreementDepositSubmitBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          /** 提交数据 */
          if (!UiHelper.isFastDoubleClick() && !submitting) {
            // Both the fast-double-click guard and the submitting flag must pass; the flag is
            // raised before submitOrder queues its background work, so taps are ignored while it
            // stays true.
            submitting = true;
            submitOrder();
          }
        }
      });
    }
    final TextView agreementDepositCardText = hasViews.internalFindViewById(R.id.agreementDeposit_card_text);
    if (agreementDepositCardText != null) {
      agreementDepositCardText.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
          /** 刷卡金额通过编辑触发 */
          if (cardInput.hasFocus()) {
            // The watcher acts only while the card field has focus; the cash watcher writes into
            // this field with setText, and without the focus check each watcher would react to the
            // other's update.
            final BigDecimal decimal = ValueHelper.parseDecimal(cardInput);
            String text = "";
            EditText target;
            // A nonzero card amount is refused when UserSession.skskfs equals 2401: a
            // non-cancelable dialog appears and the field is set back to the last accepted
            // cardAmount, or emptied when that is zero.
            if (decimal.compareTo(BigDecimal.ZERO) != 0 && UserSession.skskfs == 2401) {
              final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
              builder.title = "\u6ce8\u610f";
              builder.message = "\u5f53\u524d\u7528\u6237\u8bbe\u7f6e\u7684\u5237\u5361\u6536\u6b3e\u65b9\u5f0f\u4e3a\u3010\u4e0d\u4f7f\u7528\u5237\u5361\u3011\uff0c\u4e0d\u80fd\u8f93\u5165\u5237\u5361\u91d1\u989d\u3002\u5982\u9700\u4fee\u6539\uff0c\u8bf7\u8054\u7cfb\u540e\u53f0\u7ba1\u7406\u4eba\u5458\uff0c\u5728\u3010\u7528\u6237\u7ba1\u7406\u3011-\u3010\u7528\u6237\u6743\u9650\u3011\u4fee\u6539\u5237\u5361\u6536\u6b3e\u65b9\u5f0f\u3002";
              builder.positiveText = "\u786e\u5b9a";
              builder.cancelable = false;
              builder.confirmListener = dialog -> onCardDisabledConfirm(dialog);
              builder.show();
              cardInput.requestFocus();
              target = cardInput;
              if (cardAmount.compareTo(BigDecimal.ZERO) != 0) {
                text = cardAmount.stripTrailingZeros().toPlainString();
              }
            } else {
              // An amount up to totalAmount is accepted and the rest goes to cash. Example: total
              // 100 and card 30.5 store cardAmount 30.5 and cashAmount 69.5; card 30 writes 70 to
              // the cash field, since setScale(2) gives 70.00 and stripTrailingZeros drops the
              // zeros.
              if (decimal.compareTo(totalAmount) <= 0) {
                cardAmount = decimal;
                final BigDecimal cash = cashAmount = totalAmount.subtract(decimal);
                cashInput.setText(cash.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                // Returning here skips the reset at the end, so the typed text stays as entered.
                return;
              }
              // A card amount above the total is refused the same way: a dialog, then the card
              // field is reset to the previous cardAmount.
              final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
              builder.title = "\u6ce8\u610f";
              builder.message = "\u8f93\u5165\u7684\u5237\u5361\u91d1\u989d\u5927\u4e8e\u5f53\u524d\u5408\u8ba1\u91d1\u989d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165";
              builder.positiveText = "\u786e\u5b9a";
              builder.cancelable = false;
              builder.confirmListener = dialog -> onCardExceedConfirm(dialog);
              builder.show();
              cashInput.requestFocus();
              target = cardInput;
              if (cardAmount.compareTo(BigDecimal.ZERO) != 0) {
                text = cardAmount.stripTrailingZeros().toPlainString();
              }
            }
            // The text is empty unless a nonzero previous amount exists, so a zero amount clears
            // the field instead of showing 0.
            target.setText(text);
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
      });
    }
    final TextView agreementDepositCashText = hasViews.internalFindViewById(R.id.agreementDeposit_cash_text);
    if (agreementDepositCashText != null) {
      agreementDepositCashText.addTextChangedListener(new TextWatcher() {
        @Override
        public void afterTextChanged(Editable editable) {
          /** 现金金额通过编辑触发 */
          if (cashInput.hasFocus()) {
            // Mirror of the card watcher: cash typed here hands totalAmount minus cash to the card
            // side. Example: total 100 and cash 40 give cardAmount 60, and the card field shows
            // 60.
            final BigDecimal decimal = ValueHelper.parseDecimal(cashInput);
            String text = "";
            EditText target;
            // The refusal test is on the card share the cash entry implies: with skskfs 2401, any
            // cash value other than the full total leaves a nonzero card amount, so it is refused
            // and the cash field goes back to cashAmount.
            if (totalAmount.subtract(decimal).compareTo(BigDecimal.ZERO) != 0 && UserSession.skskfs == 2401) {
              final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
              builder.title = "\u6ce8\u610f";
              builder.message = "\u5f53\u524d\u7528\u6237\u8bbe\u7f6e\u7684\u5237\u5361\u6536\u6b3e\u65b9\u5f0f\u4e3a\u3010\u4e0d\u4f7f\u7528\u5237\u5361\u3011\uff0c\u4e0d\u80fd\u8f93\u5165\u5237\u5361\u91d1\u989d\u3002\u5982\u9700\u4fee\u6539\uff0c\u8bf7\u8054\u7cfb\u540e\u53f0\u7ba1\u7406\u4eba\u5458\uff0c\u5728\u3010\u7528\u6237\u7ba1\u7406\u3011-\u3010\u7528\u6237\u6743\u9650\u3011\u4fee\u6539\u5237\u5361\u6536\u6b3e\u65b9\u5f0f\u3002";
              builder.positiveText = "\u786e\u5b9a";
              builder.cancelable = false;
              builder.confirmListener = dialog -> onCashDisabledConfirm(dialog);
              builder.show();
              cardInput.requestFocus();
              target = cashInput;
              if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
                text = cashAmount.stripTrailingZeros().toPlainString();
              }
            } else {
              if (decimal.compareTo(totalAmount) <= 0) {
                cashAmount = decimal;
                final BigDecimal card = cardAmount = totalAmount.subtract(decimal);
                cardInput.setText(card.setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString());
                return;
              }
              // Cash above the total is refused with a dialog, and the field is reset to the
              // previous cashAmount or emptied.
              final ConfirmDialog.Builder builder = new ConfirmDialog.Builder(getActivity());
              builder.title = "\u6ce8\u610f";
              builder.message = "\u8f93\u5165\u7684\u73b0\u91d1\u91d1\u989d\u5927\u4e8e\u5f53\u524d\u5408\u8ba1\u91d1\u989d\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165";
              builder.positiveText = "\u786e\u5b9a";
              builder.cancelable = false;
              builder.confirmListener = dialog -> onCashExceedConfirm(dialog);
              builder.show();
              cardInput.requestFocus();
              target = cashInput;
              if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
                text = cashAmount.stripTrailingZeros().toPlainString();
              }
            }
            target.setText(text);
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
      });
    }
    // Starting values are set after the listeners are attached: commissionRate, rounded half-up to
    // two places, fills the title view and the cash field and becomes totalAmount, so the split
    // starts as all cash.
    this.customerId = SalesQueries.getRootCustomerId(this.salesOrder.customerId);
    ValueHelper.setViewRounded(this.salesOrder.commissionRate, 2, RoundingMode.HALF_UP, this.titleView);
    ValueHelper.setViewRounded(this.salesOrder.commissionRate, 2, RoundingMode.HALF_UP, this.cashInput);
    this.totalAmount = this.salesOrder.commissionRate;
    // Only the cash field gets the focus listeners, while both fields are registered with the host
    // activity.
    this.attachFocusListeners(new EditText[]{this.cashInput});
    final EditText[] texts = {this.cardInput, this.cashInput};
    this.activity.registerEditTexts(texts);
    this.refreshDetails();
    // The pay-mode radio group is checked with the stored print number converted to an int, or
    // with 0 when none is stored.
    if (AppConfig.getPrintNum() != null) {
      final int payMode = ConvertUtils.toInt(AppConfig.getPrintNum());
      JsonUtil.checkRadio(this.payModeGroup, payMode);
    } else {
      JsonUtil.checkRadio(this.payModeGroup, 0);
    }
    // This further watcher is added after the split watcher, so both run on each card edit.
    cardInput.addTextChangedListener(new SearchTextWatcher(this));
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // The fragment's own notifier is swapped in only while registerOnViewChangedListener attaches
    // this fragment, and then the previous one is restored. detailAdapter is built before
    // super.onCreate, so it exists while the base class's onCreate runs.
    final OnViewChangedNotifier notifier = this.viewBinder;
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(notifier);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    final FragmentActivity activity = getActivity();
    detailAdapter = new BoundItemAdapter(activity, this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public AgreementDepositFragment() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(final int id) {
    // Returns null when no view exists; the null checks in onViewChanged rely on this.
    return this.rootView == null ? null : this.rootView.findViewById(id);
  }

  @Override
  public void printReceipt(final int type) {
    // Moves the base printReceipt off the calling thread; any Throwable goes to the default
    // uncaught handler, so failures are reported as on an ordinary thread instead of being lost in
    // the executor.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AgreementDepositFragment.super.printReceipt(type);
        } catch (final Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    // Uses the base class's view when it supplies one; otherwise it inflates
    // fragment_agreement_deposit without attaching it to container.
    if ((this.rootView = super.onCreateView(inflater, container, savedInstanceState)) == null) {
      this.rootView = inflater.inflate(R.layout.fragment_agreement_deposit, container, false);
    }

    return this.rootView;
  }

  @Override
  public void onDestroyView() {
    // Drops the view references so the destroyed hierarchy isn't held; onViewChanged binds them
    // again for the next view.
    super.onDestroyView();
    this.rootView = null;
    this.titleView = null;
    this.cardInput = null;
    this.cashInput = null;
    this.payModeGroup = null;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Firing the notifier after super is what runs onViewChanged for the new view.
    this.viewBinder.notifyViewChanged(this);
  }

  @Override
  public void submitOrder() {
    // Same background hand-off as printReceipt, for the base submit.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AgreementDepositFragment.super.submitOrder();
        } catch (final Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }

  @Override
  public void downloadCardData() {
    // Same background hand-off, for the base card-data download.
    BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
      @Override
      public void execute() {
        try {
          AgreementDepositFragment.super.downloadCardData();
        } catch (final Throwable e) {
          Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
        }
      }
    });
  }
}
