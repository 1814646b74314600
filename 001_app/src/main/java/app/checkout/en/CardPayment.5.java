package app.checkout.en;

import android.content.DialogInterface;
import android.os.Handler;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.SelectableItemAdapter;
import app.customer.ui.CodeScanDialog;
import app.customer.ui.ImagePreviewDialog;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.DataTable;
import app.data.Row;
import app.dialog.BaseFragment;
import app.main.MainActivity;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.payment.UmsPaymentProvider;
import app.sales.CompanyProfile;
import app.sales.Customer;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PrintSignPopup;
import app.util2.ApkInstaller;
import app.util2.UiUtils;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class CardPayment extends BaseFragment {
	/** 刷卡列表 */
	public SelectableItemAdapter adapter;
	public RadioButton cashRadio;
	public RadioButton cashRadio2;
	public RadioButton cardRadio;
	public EditText amountInput;
	public TextView balanceView;
	public Spinner paymentSpinner;
	public UUID orderId;
	/** 原始总金额 */
	public BigDecimal totalAmount;
	public BigDecimal rounding;
	public String cardLabel;
	public Customer order;
	public BigDecimal deposit;
	public Row selectedCard;
	public BigDecimal creditAmount;
	public int itemIndex;
	/** 是否正在提交状态 */
	public boolean submitting;
	public boolean hasCredit;
	/** 是否同时收现金 */
	public boolean hasCash;
	public CompanyProfile settings;
	public PaymentProvider.PaymentListener callback;
	public PrintSignPopup.PrintSignListener bluetoothListener;

	/** 当点击发货收款按钮时，弹出确认框。通过了提交销售数据 */
	public void showSubmitConfirm() {
		// Both guards stop double taps; submitting stays true until a cancel, a failure or the
		// payment flow clears it.
		if (UiUtils.isShortInterval())
			return;
		// 防止发生多次提交……
		if (submitting)
			return;
		submitting = true;
		// 确认提交
		ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
		// The checkbox starts ticked only for a tax-free order that has a business licence.
		if (settings.getPztConfig().uploadEnabled) {
			if(!order.pztTaxFree)
				hasCredit=false;
			else if(!order.businessLicense.isEmpty())
				hasCredit=true;
			else
				hasCredit=false;
			builder.setCheckBox(
					getResources().getString(R.string.pzt_upload_info),
					hasCredit, new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							hasCredit = isChecked;
							if (isChecked) {
								// Ticking without a business licence is undone at once, so
								// hasCredit cannot be true without one.
								if (order.businessLicense.isEmpty()) {
									UiUtils.showToastById(R.string.pzt_no_yyzz);
									// 没有营业执照 不打勾
									buttonView.setChecked(false);
									hasCredit = false;
								}

							}
						}
					});
		}
		/** 当不是刷卡时，则允许设置收现金 */
		if (!cardRadio.isChecked()) {
			boolean checked = hasCash;
			builder.extraCheckListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					hasCash = isChecked;
				}
			};
			builder.extraChecked = checked;
		}
		builder.title = "询问";
		builder.setMessage(R.string.confirm_submit);
		builder.setContent(R.string.submit_over);
		builder.setNegativeButton(R.string.button_cancel);
		builder.autoHide = true;
		// Cancelling or declining releases the flag set above so the dialog can be opened again.
		builder.cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				submitting = false;
			}
		};
		builder.confirmListener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(boolean confirmed) {
				if (confirmed) {
					// 延时检查后在主线程处理提交
					g.a.b.a(new BalanceCheckSubscriber(CardPayment.this))
							.a(1000L, TimeUnit.MILLISECONDS)
							.b(g.a.n.a.c)
							.a(g.a.h.a.a.a())
							.a(new SubmitCallback(CardPayment.this));
				} else
					submitting = false;
			}
		};
		builder.show();
	}

	/** 根据刷卡金额选择刷卡方式并完成收款，然后提交 */
	public void submitPayment() {
		// Sums SwipeAmount across all payment rows; zero means nothing is charged by card and the
		// flow goes straight to submission.
		BigDecimal cardTotal = BigDecimal.ZERO;
		for (Row row : getPaymentTable().rows) {
			cardTotal = ValueHelper.sumDecimalWithField(row.table,
					"SwipeAmount", row, -1, cardTotal);
		}
		Handler handler;
		Runnable runnable;
		//如果卡不为0 则执行刷卡
		if (cardTotal.compareTo(BigDecimal.ZERO) != 0) {
			// The total shown is totalAmount minus deposit, e.g. 500 - 100 gives "400".
			final String message = String.format("本次交易总金额%1$s元，\n需要刷卡收款%2$s元。\n",
					totalAmount.subtract(deposit).toPlainString(),
					cardTotal.toPlainString());
			DataTable cardTable = adapter.dataTable;
			// With no card methods loaded the user is offered a re-download, and submitting is
			// cleared so the button works again.
			if (cardTable == null || cardTable.getRowCount() == 0) {
				CurrentApplication.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						ConfirmDialog.Builder builder = new ConfirmDialog.Builder(CardPayment.this.activity);
						builder.title = "提示信息";
						builder.message = "没有刷卡方式可供选择，是否重新数据下载？";
						builder.confirmText = "重新下载";
						builder.negativeText = "取消";
						builder.autoHide = false;
						builder.confirmListener = new ConfirmDialog.ConfirmListener() {
							@Override
							public void onConfirm(
									boolean confirmed) {
								if (confirmed) {
									downloadData();
								}
							}
						};
						builder.show();
					}
				});
				submitting = false;
				return;
			}
			// 选择刷卡方式
			Row selectedRow = UiUtils.showPreviewDialog(activity,
					"选择刷卡方式（点击空白区域取消选择）", adapter);
			// A null result means the user dismissed the chooser.
			if (selectedRow == null) {
				submitting = false;
				return;
			}
			selectedCard = selectedRow;
			String imagePath = selectedRow.getString(selectedRow.table
					.getFieldIndex("ewmlj"));
			int paymentId = selectedRow.getInt(selectedRow.table
					.getFieldIndex("skskfsid"));
			cardLabel = selectedRow.getString(selectedRow.table
					.getFieldIndex("SKFSMC"));
			// A path longer than two characters together with an id above 2403 selects the QR-code
			// flow; every other id falls through to the 2401, 2403 and plain-card checks below.
			if (imagePath.length() > 2 && paymentId > 2403) {
				// 扫码收款
				final CodeScanDialog scanDialog = new CodeScanDialog();
				scanDialog.pictureName = imagePath;
				scanDialog.pictureId = selectedRow
						.getUuid(selectedRow.table.getFieldIndex("ID"));
				scanDialog.description = cardLabel;
				scanDialog.totalAmount = cardTotal;
				scanDialog.resultListener = new ImagePreviewDialog.ResultListener() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							ConfirmDialog.Builder builder = new ConfirmDialog.Builder(
									CardPayment.this.activity);
							builder.title = "收款结算提示";
							builder.message = ValueHelper.appendTwoReturn(
									new StringBuilder(), message,
									"\n确认已经完成收款？");
							builder.autoHide = false;
							builder.confirmText = "确定";
							builder.negativeText = "取消";
							builder.confirmListener = new ConfirmDialog.ConfirmListener() {
								@Override
								public void onConfirm(boolean confirmed) {
									// 处理提交
									if (confirmed) {
										// With prices visible the print/sign popup is shown first;
										// otherwise the sale is submitted directly.
										if(UserSession.isPriceVisible()){
											PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
											printSignPopup.listener = bluetoothListener;
											printSignPopup.show();
										}else{
												submitSale();
										}
									} else {
										// Declining after a successful scan clears the chosen card
										// and releases the submitting flag.
										UiUtils.dismissProgress();
										MainActivity currentActivity = CardPayment.this.activity;
										UiUtils.showToast("取消发货收款！");
										selectedCard = null;
										submitting = false;
									}
								}
							};
							builder.show();
							return;
						}
						// Reached when the scan dialog reports failure or cancellation.
						MainActivity currentActivity = CardPayment.this.activity;
						UiUtils.showToast("取消发货收款！");
						selectedCard = null;
						submitting = false;
					}
				};
				scanDialog.setCancelable(true);
				scanDialog.show(
						CardPayment.this.activity.getFragmentManager(),
						"imageF");
				// The scan dialog's result listener now owns the rest of the flow, including
				// clearing submitting on cancel.
				return;
			}

			// Id 2401 with a non-zero card total is rejected, and the user must go back and edit.
			if (paymentId == 2401) {
				UiUtils.dismissProgress();
				UiUtils.showMessage(
						getActivity(),
						ValueHelper.concatStrings(message,
								"收款异常:不使用刷卡收款，但产生刷卡金额！请返回重新编辑。"), new Object[0]);
				submitting = false;
				return;
			}

			String confirmMessage = new StringBuilder().append(message)
					.append(paymentId != 2403 ? "确认已经完成刷卡收款？"
					: "确认使用银联商务POS进行收款？").toString();

			// Blocking confirmation; declining ends the submission and releases the submitting
			// flag.
			if (!UiUtils.showConfirmDialog(getActivity(), "收款结算提示", confirmMessage)) {
				UiUtils.dismissProgress();
				UiUtils.showToast("取消发货收款！");
				submitting = false;
				return;
			}

			// Id 2403 goes through the 银联商务 POS plugin instead of the direct submit path.
			if (paymentId == 2403) {
				// 银联商务POS收款
				UmsPaymentProvider paymentProvider = new UmsPaymentProvider(
						getActivity());
				// The provider is cached in AppConfig and read back just below to start the
				// payment.
				AppConfig.cachedCustomer = paymentProvider;
				paymentProvider.isReady();
				if (!ApkInstaller.isPackageInstalled("com.chinaums.mposplugin")) {
					UiUtils.dismissProgress();
					UiUtils.showMessage(getActivity(),
							ValueHelper.concatStrings(confirmMessage, "收款异常:未安装插件，请重新登录安装插件。"),
							new Object[0]);
				} else {
					UiUtils.showProgress("正在发送刷卡请求...");
					AppConfig.cachedProduct = new PaymentRequest();
					// 账户信息格式：商户号*终端号
					String unionStr[] = UserSession.emptyText.split("\\*", -1);
					if (unionStr.length < 2) {
						UiUtils.dismissProgress();
						UiUtils.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					} else if (unionStr[0].length() < 8) {
						UiUtils.dismissProgress();
						UiUtils.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					} else {
						// Both the merchant part and the terminal part must have at least 8
						// characters before a request is sent; every other outcome shows the
						// current account text and clears submitting.
						if (unionStr[1].length() >= 8) {
							PaymentRequest request = AppConfig.cachedProduct;
							request.merchantId = unionStr[0];
							request.terminalId = unionStr[1];
							// 金额单位：分
							request.amount = cardTotal.multiply(BigDecimal.valueOf(100L)).intValue();
							PaymentProvider provider = AppConfig.cachedCustomer;
							provider.listener = callback;
							provider.startPayment(AppConfig.cachedProduct);
							// Returns with submitting still true; the provider listener is what
							// ends this payment.
							return;
						}
						UiUtils.dismissProgress();
						UiUtils.showMessage(getActivity(),
								ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：")
										.append(UserSession.emptyText).toString(), new Object[0]);
					}
				}
				// Reached only when the plugin is missing or the account text is invalid.
				submitting = false;
				return;
			}
			UiUtils.dismissProgress();
			handler = CurrentApplication.mainHandler;
			runnable = new Runnable() {
				@Override
				public void run() {
					if(UserSession.isPriceVisible()){
						PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
						printSignPopup.listener = bluetoothListener;
						printSignPopup.show();
					}else{
						submitSale();
					}
				}
			};
		}else{
			handler = CurrentApplication.mainHandler;
			runnable = new Runnable() {
				@Override
				public void run() {
					if(UserSession.isPriceVisible()){
						PrintSignPopup printSignPopup = new PrintSignPopup(CardPayment.this.activity);
						printSignPopup.listener = bluetoothListener;
						printSignPopup.show();
					}else{
						submitSale();
					}
				}
			};
		}
		// Both branches finish on the main handler, since they show UI or submit the sale.
		handler.post(runnable);
	}
}
