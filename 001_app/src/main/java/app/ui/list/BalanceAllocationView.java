/*
 * Shows one brand's balance allocation row and keeps its amount fields consistent with a target
 * total. create reads the stored amounts from a Row, derives totalAmount, fills the inputs and
 * enables or hides controls from UserSession flags. Each change handler parses one input and
 * checks it against totalAmount, the balance or both. On success it gives the remainder to the
 * next field, writes every amount back to the Row through persistAmounts and, for the used and
 * swipe fields, notifies the static RefreshListener. On rejection it shows a toast or warning
 * dialog and resets the input, mostly from the last accepted field value.
 */
package app.ui.list;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.customer.ui.AllocationFragment;
import app.customer.ui.AmountDialog;
import app.sales.query.ArchiveDownloader;
import app.main.MainActivity;
import app.ui.dialog.ConfirmDialog;
import app.config.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * The BigDecimal fields hold the last accepted amounts, and error paths use them to restore an
 * input after a rejected edit. The EditText fields do not map to the amounts by name: the field
 * mapping below is what create and the handlers use.
 */
public class BalanceAllocationView extends LinearLayout {
	/**
	 * Static, so one listener is shared by every instance; it is replaced through
	 * setRefreshListenner.
	 */
	public static RefreshListener refreshListener;
	public TextView balanceText;
	public TextView brandNameText;
	public EditText usedAmountInput;
	/**
	 * Shows and edits swipeAmount, not cashAmount.
	 */
	public EditText cashAmountInput;
	/**
	 * Shows and edits cashAmount.
	 */
	public EditText deliveredCashInput;
	/**
	 * Shows and edits discountAmount.
	 */
	public EditText creditInput;
	public EditText arrearsInput;
	public CheckBox autoCheckBox;
	public Button allocateButton;
	public TextView amountText;
	public TextView cashClearButton;
	public TextView creditClearButton;
	public TextView useButton;
	public String brandCode = "";
	public BigDecimal balance = BigDecimal.ZERO;
	public BigDecimal shippedAmount = BigDecimal.ZERO;
	public BigDecimal returnedAmount = BigDecimal.ZERO;
	public BigDecimal usedAmount = BigDecimal.ZERO;
	public BigDecimal cashAmount = BigDecimal.ZERO;
	public BigDecimal swipeAmount = BigDecimal.ZERO;
	public BigDecimal discountAmount = BigDecimal.ZERO;
	public BigDecimal arrearsAmount = BigDecimal.ZERO;
	public BigDecimal paidAmount = BigDecimal.ZERO;
	/**
	 * Set in create as shipped minus paid minus returned, rounded to two places, and used as the
	 * limit by every handler; for example 500 shipped, 50 paid and 100 returned give 350.00.
	 */
	public BigDecimal totalAmount = BigDecimal.ZERO;
	public Row dataStore = null;
	/**
	 * When false, cashAmountInput is disabled, and onUsedAmountChanged then puts the remainder
	 * into cashAmount instead of swipeAmount.
	 */
	public boolean cashEditable = true;
	public boolean autoFillArrears = false;
	public Table batchInfo = null;
	public Activity activity;
	/**
	 * Receives the amount chosen in the allocation fragment. Only a value different from
	 * usedAmount is written to the input, and onUsedAmountChanged(false) then recomputes the other
	 * fields without firing onAmountSettled.
	 */
	public AmountDialog.AmountListener amountListener = new AmountDialog.AmountListener()
	{
		@Override
		public void onAmountConfirmed(BigDecimal value) {
			if (value.compareTo(usedAmount) != 0) {
				usedAmountInput.setText(value.toPlainString());
				onUsedAmountChanged(false);
			}
		}
	};
	/**
	 * Given to the allocation fragment as its confirm listener, so confirming there downloads and
	 * reopens through reloadData.
	 */
	public AmountDialog.ActionListener refreshCallback = new AmountDialog.ActionListener()
	{

		@Override
		public void onAction() {
			reloadData();
		}
	};

	/**
	 * Passed with the download request in reloadData.
	 */
	public UUID requestId = null;
	/**
	 * Created at most once by startSync; later calls reuse it and only reset state to 2.
	 */
	public Thread workerThread = null;
	public int state = 0;

	// Builds the generated view and fills it from the given row.
	public static BalanceAllocationView create(Activity activity, Row store, UUID mainId, boolean autoFillArrears) {
		// onFinishInflate is called directly here, before any widget field is read below.
		final BalanceAllocationView result = new SalesTotalView(activity, null, R.attr.list_item_upload_data);
		result.onFinishInflate();
		final MainActivity mainActivity = (MainActivity)activity;
		mainActivity.attachInputField(result.usedAmountInput);
		mainActivity.attachInputField(result.cashAmountInput);
		mainActivity.attachInputField(result.deliveredCashInput);
		mainActivity.attachInputField(result.creditInput);
		mainActivity.attachInputField(result.arrearsInput);
		mainActivity.setFocusListeners(new EditText[] {
			result.usedAmountInput,result.cashAmountInput,result.deliveredCashInput, result.creditInput,result.arrearsInput
		});
		// dataStore is assigned further down, before the setChecked call near the end of create
		// can fire this listener, so the write to "zwys" has a row to go to.
		result.autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				result.dataStore.setBoolean("zwys", result.autoCheckBox.isChecked());
			}
		});
		result.activity = activity;
		result.autoFillArrears = autoFillArrears;
		result.dataStore = store;
		// These reads become the last accepted values that the handlers later compare against and
		// restore from.
		result.balance = store.getDecimal(store.table.getFieldIndex("PPYE"), -1);
		result.usedAmount = store.getDecimal(store.table.getFieldIndex("SYPPYE"), -1);
		result.arrearsAmount = store.getDecimal(store.table.getFieldIndex("ysje"), -1);
		result.cashAmount = store.getDecimal(store.table.getFieldIndex("ssje"), -1);
		result.swipeAmount = store.getDecimal(store.table.getFieldIndex("swipeamount"), -1);
		result.discountAmount = store.getDecimal(store.table.getFieldIndex("yhje"), -1);
		result.shippedAmount = store.getDecimal(store.table.getFieldIndex("fhje"), -1);
		result.returnedAmount = store.getDecimal(store.table.getFieldIndex("xyfhje"), -1);
		result.paidAmount = store.getDecimal(store.table.getFieldIndex("thje"), -1);
		result.totalAmount = result.shippedAmount.subtract(result.paidAmount).subtract(result.returnedAmount)
				.setScale(2, RoundingMode.HALF_UP);
		ValueHelper.setViewFromField(store.table, "ppmc", store, result.brandNameText);
		// A zero amount leaves its input empty instead of showing 0.00; the handlers follow the
		// same rule.
		if (result.usedAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditRounded(result.usedAmount, 2, RoundingMode.HALF_UP, result.usedAmountInput);
		} else {
			result.usedAmountInput.setText("");
		}
		if (result.arrearsAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditRounded(result.arrearsAmount, 2, RoundingMode.HALF_UP, result.arrearsInput);
		} else {
			result.arrearsInput.setText("");
		}
		if (result.swipeAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(result.swipeAmount, 2, 4, result.cashAmountInput);
		} else {
			result.cashAmountInput.setText("");
		}
		if (result.cashAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(result.cashAmount, 2, 4, result.deliveredCashInput);
		} else {
			result.deliveredCashInput.setText("");
		}
		if (result.discountAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(result.discountAmount, 2, 4, result.creditInput);
		} else {
			result.creditInput.setText("");
		}
		String balanceText;
		// A zero balance shows a placeholder dash instead of 0.00.
		if (result.balance.compareTo(BigDecimal.ZERO) != 0) {
			balanceText = String.format("\u4f59\u989d:%1$s",
					result.balance.setScale(2, RoundingMode.HALF_UP));
		} else {
			balanceText = "\u4f59\u989d:--";
		}
		UiHelper.setWrappedText(result.balanceText, balanceText);
		// The checkbox starts hidden and is shown only when arrears are negative, the same rule
		// persistAmounts applies after each edit.
		result.autoCheckBox.setVisibility(View.GONE);
		if (result.arrearsAmount.compareTo(BigDecimal.ZERO) < 0) {
			result.autoCheckBox.setVisibility(View.VISIBLE);
		}
		// A bulk limit equal to this exact value turns off cash editing; the field is also
		// cleared, although swipeAmount keeps its stored value.
		if (UserSession.getBulkLimit() == 2401) {
			result.cashEditable = false;
		}
		if (!result.cashEditable) {
			result.cashAmountInput.setText("");
		}
		result.cashAmountInput.setEnabled(result.cashEditable);
		result.cashClearButton.setEnabled(result.cashEditable);
		// With credit disabled, onDeliveredCashChanged sends the remainder to arrears instead of
		// to discount.
		if (!UserSession.isCrossSaleAllowed) {
			result.creditInput.setText("");
			result.creditInput.setEnabled(false);
			result.creditClearButton.setEnabled(false);
		}
		// Stays zero, so diff below is simply shipped minus paid.
		BigDecimal availableBalance = BigDecimal.ZERO;
		result.usedAmountInput.setEnabled(false);
		result.useButton.setEnabled(false);
		result.allocateButton.setEnabled(false);
		BigDecimal diff = result.shippedAmount.subtract(result.paidAmount).add(availableBalance);
		// The used-balance controls open only for a positive balance and a non-negative diff; for
		// example balance 200 with 500 shipped and 50 paid gives diff 450, so they are enabled.
		if (result.balance.compareTo(BigDecimal.ZERO) > 0 && diff.doubleValue() >= 0) {
			result.usedAmountInput.setEnabled(true);
			result.useButton.setEnabled(true);
			result.allocateButton.setEnabled(true);
		}
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		result.allocateButton.setVisibility(
				(UserSession.isFirstRun && UserSession.isSyncing) ? View.VISIBLE : View.INVISIBLE);
		// setChecked(true) fires the listener above, so "zwys" is stored as true, and disabling
		// the box keeps the user from clearing it.
		if (result.autoFillArrears && result.arrearsAmount.compareTo(BigDecimal.ZERO) < 0) {
			result.autoCheckBox.setChecked(true);
			result.autoCheckBox.setEnabled(false);
			result.autoCheckBox.setVisibility(View.VISIBLE);
		}
		// The label reads net = shipped minus paid, minus returned; with 500 shipped, 50 paid and
		// 100 returned it shows 350.00, 450.00 and 100.00.
		if (result.shippedAmount.subtract(result.paidAmount).compareTo(BigDecimal.ZERO) == 0
			&& result.returnedAmount.compareTo(BigDecimal.ZERO) == 0) {
			result.amountText.setText("\u91d1\u989d\uff1a--");
		} else {
			result.amountText.setText(String.format("\u91d1\u989d\uff1a%.2f = \u9500%.2f - \u8fd4%.2f",
				result.shippedAmount.subtract(result.paidAmount).subtract(result.returnedAmount),
					result.shippedAmount.subtract(result.paidAmount),
					result.returnedAmount));
		}
		result.requestId = mainId;
		return result;
	}

	/**
	 * Clearing focus first lets any pending focus-change handling on the used-amount input run
	 * before the dialog opens.
	 */
	public void allocateBatch() {
		usedAmountInput.clearFocus();
		if (!UserSession.isSyncing) {
			UiHelper.showMessage(activity, "\u60a8\u7684\u7cfb\u7edf\u6ca1\u6709\u542f\u7528\u4f7f\u7528\u5206\u6279\u6b21\u7684\u529f\u80fd\uff01\u8981\u4f7f\u7528\u8be5\u529f\u80fd\u8bf7\u8054\u7cfb\u540e\u53f0\u6587\u5458\u5728\u540e\u53f0\u7cfb\u7edf\u4e2d\u3010\u516c\u53f8\u6863\u6848\u3011\u6a21\u5757\u8fdb\u8bbe\u7f6e\u3002");
			return;
		}
		// With no batch rows the user is offered a reload; reloadData posts another allocateBatch
		// call, so the check runs again after the download.
		if (batchInfo == null || batchInfo.getRowCount() <= 0) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.message = "\u8be5\u54c1\u724c\u6ca1\u6709\u6279\u6b21\u4fe1\u606f\uff0c\u65e0\u6cd5\u8fdb\u884c\u5206\u914d\uff01\u91cd\u65b0\u52a0\u5ba2\u6237\u6279\u6b21\u4fe1\u606f\u5417\uff1f";
			builder.title = "\u63d0\u793a\u4fe1\u606f";
			builder.confirmText = "\u52a0\u8f7d";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					if (confirmed) {
						reloadData();
					}
				}
			};
			builder.cancelText = "\u53d6\u6d88";
			// Cancelling only dismisses the dialog.
			builder.cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
				}
			};
			builder.show();
		} else {
			// The fragment gets the brand name, the "ppye" and "syppye" amounts, totalAmount and
			// the batch table. It cannot be cancelled, and its results come back through
			// amountListener and refreshCallback.
			AllocationFragment fragment = new AllocationFragment();
			dataStore.getUuid(dataStore.table.getFieldIndex("ppid"));
			fragment.amountInput = dataStore.getString(dataStore.table.getFieldIndex("ppmc"));
			fragment.amount = dataStore.getDecimal(dataStore.table.getFieldIndex("ppye"), -1);
			fragment.discount = dataStore.getDecimal(dataStore.table.getFieldIndex("syppye"), -1);
			fragment.price = totalAmount;
			fragment.dataTable = batchInfo;
			fragment.setCancelable(false);
			fragment.amountListener = this.amountListener;
			fragment.confirmListener = this.refreshCallback;
			fragment.show(activity.getFragmentManager(), "ysksyfpc");
		}
	}

	public void startSync() {
		// Only the first call starts a thread.
		if (workerThread == null) {
			PollTask task = new PollTask(this);
			workerThread = new Thread(task);
			workerThread.start();
		}
		state = 2;
	}

	public static void setRefreshListenner(RefreshListener listener) {
		// The condition amounts to assigning whenever the new listener differs from the current
		// one.
		if (refreshListener == null || refreshListener != listener) {
			refreshListener = listener;
		}
	}

	public BalanceAllocationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void reloadData() {
		// Requests the prepayment history from a fixed early start date for requestId.
		new ArchiveDownloader((MainActivity)activity).downloadPrepaymentHistory("1900-01-01", requestId);
		// Posting to the main handler runs the listener update and allocateBatch after the current
		// main-thread work returns.
		CurrentApplication.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (refreshListener != null) {
					refreshListener.onItemUpdated(dataStore, BalanceAllocationView.this);
				}
				allocateBatch();
			}
		});
	}

	// Writes the amounts back to the row; the checkbox is only shown for negative arrears.
	public final void persistAmounts() {
		dataStore.setDecimal("SYPPYE", usedAmount);
		dataStore.setDecimal("SwipeAmount", swipeAmount);
		dataStore.setDecimal("SSJE", cashAmount);
		dataStore.setDecimal("YHJE", discountAmount);
		dataStore.setDecimal("YSJE", arrearsAmount);
		// Unchecking in the else branch fires the checkbox listener, which writes false to "zwys".
		if (arrearsAmount.compareTo(BigDecimal.ZERO) < 0) {
			autoCheckBox.setVisibility(View.VISIBLE);
		} else {
			autoCheckBox.setChecked(false);
			autoCheckBox.setVisibility(View.GONE);
		}
	}

	public void onCashChanged() {
		// The value entered here is the swipe amount.
		BigDecimal cashAmount = ValueHelper.parseTrimmedDecimal(cashAmountInput);
		BigDecimal limit = totalAmount;
		String errorMessage = null;
		// The sign must match totalAmount; with a zero total any non-zero entry is rejected by one
		// of these two checks.
		if (cashAmount.compareTo(BigDecimal.ZERO) < 0 && totalAmount.compareTo(BigDecimal.ZERO) >= 0) {
			errorMessage = "\u5237\u5361\u91d1\u989d\u4e0d\u80fd\u672a\u8d1f\u6570\uff01";
		}
		if (cashAmount.compareTo(BigDecimal.ZERO) > 0 && totalAmount.compareTo(BigDecimal.ZERO) <= 0) {
			errorMessage = "\u5237\u5361\u91d1\u989d\u4e0d\u80fd\u672a\u6b63\u6570\uff01";
		}
		// This rejection clears the input instead of restoring swipeAmount.
		if (errorMessage != null) {
            UiHelper.showToast(errorMessage);
			usedAmountInput.requestFocus();
			cashAmountInput.setText("");
			return;
		}
		// The used amount is read from its input text, not from usedAmount.
		BigDecimal currentUsed = ConvertUtils.toBigDecimalOrZero((Object) usedAmountInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal sum = currentUsed.add(cashAmount.abs());
		// Used plus the swipe magnitude may not exceed the total's magnitude; with total 350, used
		// 100 and swipe 300 the sum 400 is rejected and the message shows 250.
		if (sum.compareTo(limit.abs()) > 0) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = ValueHelper.newBuilder("\u8f93\u5165\u7684\u5237\u5361\u91d1\u989d\u5e94\u5c0f\u4e8e\u7b49\u4e8e\u91d1\u989d\uff1a")
					.append(limit.subtract(currentUsed).toPlainString()).toString();
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					cashAmountInput.requestFocus();
				}
			};
			builder.show();
			usedAmountInput.requestFocus();
			if (swipeAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditRounded(swipeAmount, 2, RoundingMode.HALF_UP, cashAmountInput);
			} else {
				cashAmountInput.setText("");
			}
			return;
		}
		// With total 350, swipe 200 and usedAmount 100, cashAmount becomes 50, while discount and
		// arrears are reset to zero.
		swipeAmount = cashAmount;
		this.cashAmount = limit.subtract(cashAmount).subtract(usedAmount);
		discountAmount = BigDecimal.ZERO;
		arrearsAmount = BigDecimal.ZERO;
		persistAmounts();
		if (this.cashAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(this.cashAmount, 2, 4, deliveredCashInput);
		} else {
			deliveredCashInput.setText("");
		}
		creditInput.setText("");
		arrearsInput.setText("");
		if (refreshListener != null) {
			refreshListener.onAmountChanged(dataStore, false);
		}
	}

	public void onDeliveredCashChanged() {
		final BigDecimal deliveredCash = ValueHelper.parseEditScaled(deliveredCashInput, 2, 4);
		final BigDecimal limit = totalAmount;
		int errorCode = 0;
		// For a negative total, delivered cash must lie between the total and zero. The remaining
		// amount also may not exceed the total's magnitude minus returnedAmount: total -100, cash
		// -30 and swipe 0 leave -70, which is rejected when returnedAmount is 40 because 70
		// exceeds 60.
		if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
			if (deliveredCash.compareTo(BigDecimal.ZERO) > 0 || deliveredCash.compareTo(limit) < 0) {
				errorCode = -1;
			} else {
				BigDecimal total = limit.subtract(deliveredCash).subtract(swipeAmount);
				if (total.abs().compareTo(limit.abs().subtract(returnedAmount)) > 0) {
					errorCode = -1;
				}
			}
		} else {
			if (deliveredCash.compareTo(BigDecimal.ZERO) < 0) {
				errorCode = -2;
			}
		}
		final BigDecimal currentUsed = ConvertUtils.toBigDecimalOrZero((Object) usedAmountInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		final BigDecimal inputCash = ConvertUtils.toBigDecimalOrZero((Object) cashAmountInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		// This sum check runs last, so it can turn a -2 result into -1 and show the
		// larger-than-shipped message instead.
		BigDecimal sum = currentUsed.add(inputCash).add(deliveredCash);
		if (sum.abs().compareTo(limit.abs()) > 0) {
			errorCode = -1;
		}
		if (errorCode == -1) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u73b0\u91d1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u53d1\u8d27\u91d1\u989d";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					deliveredCashInput.requestFocus();
				}
			};
			builder.show();
			creditInput.requestFocus();
			if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditRounded(cashAmount, 2, RoundingMode.HALF_UP, deliveredCashInput);
			} else {
				deliveredCashInput.setText("");
			}
			return;
		}
		if (errorCode == -2) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u91d1\u989d\u4e0d\u80fd\u4e3a\u8d1f\u6570\uff01";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					deliveredCashInput.requestFocus();
				}
			};
			builder.show();
			creditInput.requestFocus();
			if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditRounded(cashAmount, 2, RoundingMode.HALF_UP, deliveredCashInput);
			} else {
				deliveredCashInput.setText("");
			}
			return;
		}
		// The remainder goes to discount when credit is enabled and to arrears otherwise; total
		// 350, used 100, swipe 200 and cash 30 leave 20.
		cashAmount = deliveredCash;
		if (creditInput.isEnabled()) {
			discountAmount = limit.subtract(usedAmount).subtract(swipeAmount).subtract(cashAmount);
			arrearsAmount = BigDecimal.ZERO;
			if (discountAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditScaled(discountAmount, 2, 4, creditInput);
			} else {
				creditInput.setText("");
			}
			arrearsInput.setText("");
		} else {
			discountAmount = BigDecimal.ZERO;
			arrearsAmount = limit.subtract(usedAmount).subtract(swipeAmount).subtract(cashAmount);
			creditInput.setText("");
			if (arrearsAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditScaled(arrearsAmount, 2, 4, arrearsInput);
			} else {
				arrearsInput.setText("");
			}
		}
		persistAmounts();
	}

	public void onCreditChanged() {
		final BigDecimal creditAmount = ValueHelper.parseEditDecimal(creditInput);
		final BigDecimal limit = totalAmount;
		int errorCode = 0;
		// Same sign rules as delivered cash, without the returnedAmount check.
		if (totalAmount.compareTo(BigDecimal.ZERO) < 0) {
			if (creditAmount.compareTo(BigDecimal.ZERO) > 0 || creditAmount.compareTo(limit) < 0) {
				errorCode = -1;
			}
		} else {
			if (creditAmount.compareTo(BigDecimal.ZERO) < 0) {
				errorCode = -2;
			}
		}
		final BigDecimal currentUsedAmount = ConvertUtils.toBigDecimalOrZero((Object) usedAmountInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		// This local holds the swipe input's text and hides the cashAmount field, which is read
		// below through this.
		final BigDecimal cashAmount = ConvertUtils.toBigDecimalOrZero((Object) cashAmountInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		final BigDecimal deliveredCash = ConvertUtils.toBigDecimalOrZero((Object) deliveredCashInput.getText().toString().trim()).setScale(2, BigDecimal.ROUND_HALF_UP);
		BigDecimal sum = currentUsedAmount.add(cashAmount).add(deliveredCash).add(creditAmount);
		if (sum.abs().compareTo(limit.abs()) > 0) {
			errorCode = -1;
		}
		if (errorCode == -1) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u73b0\u91d1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e\u53d1\u8d27\u91d1\u989d";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					creditInput.requestFocus();
				}
			};
			builder.show();
			deliveredCashInput.requestFocus();
			if (discountAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditScaled(discountAmount, 2, 4, creditInput);
			} else {
				creditInput.setText("");
			}
			return;
		}
		if (errorCode == -2) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u91d1\u989d\u4e0d\u80fd\u4e3a\u8d1f\u6570\uff01";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					creditInput.requestFocus();
				}
			};
			builder.show();
			deliveredCashInput.requestFocus();
			if (discountAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditScaled(discountAmount, 2, 4, creditInput);
			} else {
				creditInput.setText("");
			}
			return;
		}
		discountAmount = creditAmount;
		// Arrears take what is left; for example 350 - 100 - 200 - 30 - 15 gives 5.
		arrearsAmount = limit.subtract(usedAmount).subtract(swipeAmount).subtract(this.cashAmount).subtract(discountAmount);
		persistAmounts();
		if (arrearsAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(arrearsAmount, 2, 4, arrearsInput);
		} else {
			arrearsInput.setText("");
		}
	}

	public void onUsedAmountChanged(boolean settlesAmount) {
		final BigDecimal spentAmount = ValueHelper.parseTrimmedDecimal(usedAmountInput);
		final BigDecimal limit = totalAmount;
		// The entered amount may not exceed the available balance.
		if (spentAmount.compareTo(balance) > 0) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u4f7f\u7528\u54c1\u724c\u4f59\u989d\u8d85\u8fc7\u4e86\u53ef\u7528\u4f59\u989d\u3002";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					usedAmountInput.requestFocus();
				}
			};
			builder.show();
			arrearsInput.requestFocus();
			if (usedAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditRounded(usedAmount, 2, RoundingMode.HALF_UP, usedAmountInput);
			} else {
				usedAmountInput.setText("");
			}
			return;
		}
		// A positive amount may not exceed the total; a negative or zero entry skips this check.
		if (spentAmount.compareTo(limit) > 0 && spentAmount.compareTo(BigDecimal.ZERO) > 0) {
			ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
			builder.title = "\u8b66\u544a";
			builder.confirmText = "\u786e\u5b9a";
			builder.message = "\u8f93\u5165\u7684\u4f7f\u7528\u54c1\u724c\u4f59\u989d\u8d85\u8fc7\u4e86\u53d1\u8d27\u91d1\u989d\u3002";
			builder.confirmListener = new ConfirmDialog.ConfirmListener() {

				@Override
				public void onConfirm(boolean confirmed) {
					usedAmountInput.requestFocus();
				}
			};
			builder.show();
			arrearsInput.requestFocus();
			if (usedAmount.compareTo(BigDecimal.ZERO) != 0) {
				ValueHelper.setEditRounded(usedAmount, 2, RoundingMode.HALF_UP, usedAmountInput);
			} else {
				usedAmountInput.setText("");
			}
			return;
		}
		// The remainder total minus used goes to swipe while the swipe input is enabled, otherwise
		// to cash; total 350 with 100 used gives 250.
		usedAmount = spentAmount;
		if (cashAmountInput.isEnabled()) {
			swipeAmount = limit.subtract(usedAmount);
			cashAmount = BigDecimal.ZERO;
		} else {
			swipeAmount = BigDecimal.ZERO;
			cashAmount = limit.subtract(usedAmount);
		}
		discountAmount = BigDecimal.ZERO;
		arrearsAmount = BigDecimal.ZERO;
		persistAmounts();
		if (swipeAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(swipeAmount, 2, 4, cashAmountInput);
		} else {
			cashAmountInput.setText("");
		}
		if (cashAmount.compareTo(BigDecimal.ZERO) != 0) {
			ValueHelper.setEditScaled(cashAmount, 2, 4, deliveredCashInput);
		} else {
			deliveredCashInput.setText("");
		}
		creditInput.setText("");
		arrearsInput.setText("");
		if (refreshListener != null) {
			refreshListener.onAmountChanged(dataStore, false);
			// Only callers passing true get onAmountSettled; the dialog callback passes false.
			if (settlesAmount) {
				refreshListener.onAmountSettled(dataStore);
			}
		}
	}

	/**
	 * Callbacks the view fires through the static refreshListener after reloads and amount edits.
	 */
	public interface RefreshListener {
		public void onItemUpdated(Row store, BalanceAllocationView current);
		public void onAmountChanged(Row store, boolean updateInputFields);
		public void onAmountSettled(Row store);
	}
}
