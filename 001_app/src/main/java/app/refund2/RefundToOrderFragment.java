/*
 * Screen for turning a customer's goods return into a replacement order: it lets the user pick a
 * print mode, preview a draft receipt, optionally sign, and then submit. A long key press, or
 * `confirmSubmit`, opens a confirm dialog, then the signature popup when prices are visible, and
 * finally `submit`. `submit` builds the return bill and a reversal order from `billTable` and the
 * lazily built `ppTable`, sends them encrypted to the server, and stores the result locally in one
 * transaction. It then adds customer points, prints, and starts a sync. The `submitting` flag is
 * shared across these steps so only one submission runs at a time.
 */
package app.refund2;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DrawCustomerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.dialog.BaseFragment;
import app.data.ColumnType;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DesUtils;
import app.util2.DeviceUtils;
import app.util2.GuidHelper;
import app.util2.ImageUtil2;
import app.util2.TicketHeadStore;
import app.util2.UiHelper;
import app.sales.Bill2;
import app.sales.Customer;
import app.sales.SalesDetail;
import app.sales.SalesDetail2;
import app.sales.SalesDocument;
import app.sales.SalesOrder;
import app.sales.SettlementRecord;
import app.sales.query.SaleOrderService;
import app.sales.query.SalesOrderService;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.ArchiveDownloader;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PrintSignPopup;
import app.config.AppConfig;
import app.config.OrderType;
import app.config.ReceiptFormatter;
import app.config.SettlementType;
import app.config.UserSession;
import app.scanner.KeyCodeMap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class RefundToOrderFragment extends BaseFragment {
	// 票头
	public List<String> titleList = new ArrayList<>();
	/**
	 * Shows the chosen ticket header as "默认票头：…", written by `TitleSelectCallback` after the user
	 * confirms a title.
	 */
	public TextView defaultTitleText;
	public TicketHeadStore titleStore = TicketHeadStore.getInstance();

	public LinearLayout mJskhLinearLayout;
	// 票据预览
	public TextView previewText;
	/**
	 * Passed as-is to `buildSaleBill`; it stays the empty GUID unless other code assigns it.
	 */
	public UUID recordId = GuidHelper.emptyGuid();
	public BigDecimal amountPaid;
	/**
	 * Chained assignment: `amountPaid` is set to zero first, then `amountTotal` takes the same
	 * value, so both start at zero.
	 */
	public BigDecimal amountTotal = amountPaid = BigDecimal.ZERO;
	public Table billTable = null;
	public Table ppTable = null;
	public Customer customer = null;
	/**
	 * Sale being reversed: passed to both bill builders and recorded as `printId` on the stored
	 * receipt document.
	 */
	public UUID saleId = GuidHelper.emptyGuid();
	public UUID docId = GuidHelper.emptyGuid();
	/**
	 * Forwarded unchanged to `buildSaleBill` as the order status.
	 */
	public int orderStatus = 0;

	// 打印选择
	public RadioButton radioNone, radioOption1, radioOption2;

	// 备注
	public EditText remarkInput;

	public TextView mTvkhmc;
	public TextView customerBalanceText;
	public TextView labZJE;
	public TextView feeTotalText;
	public BackButton backButton;

	/**
	 * Becomes true only after a drawn signature is confirmed, and is passed to the print job.
	 */
	public boolean signed = false;
	/**
	 * Stays null unless the signature popup was confirmed with a drawing; it feeds the base64
	 * field of the request, the stored signature images and the receipt record.
	 */
	public Bitmap signatureBitmap = null;

	// 标题弹窗
	public String selectedTitle = null;
	/**
	 * Index of the highlighted title, saved together with `selectedTitle` on confirm.
	 */
	public int selectedIndex = 0;

	@Override
	public void onKeyLongPress(int keyCode, KeyEvent event) {
		// The key code goes through the app config's `translateKey` when a config exists, then is
		// mapped to a `KeyCodeMap` constant whose ordinal picks the action.
		int keyOrdinal = KeyCodeMap.fromCode(CurrentApplication.config != null ? CurrentApplication.config.translateKey(keyCode, event) : keyCode).ordinal();
		switch (keyOrdinal) {
			case 33:
				// Ordinal 33 leaves the screen without requesting a reload.
				activity.popFragment(false, null, true);
				break;
			case 37:
				// Ordinal 37 starts the same confirm-then-submit flow as the submit button.
				confirmSubmit();
				break;
		}
	}

	@Override
	public void reloadData() {
		// A reload request is handled by popping this fragment with the reload flag set, not by
		// refreshing in place.
		activity.popFragment(true, null, true);
	}

	@Override
	public void hideKeyboard() {
		activity.enterSearchMode();
	}

	public void onFocusChanged(View view, boolean hasFocus) {
		if (hasFocus) {
			activity.exitSearchMode();
		} else {
			activity.enterSearchMode();
			try {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard when a field loses focus; any failure here is only
				// printed, so focus handling never throws.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void onDialogDismiss(DialogInterface dialog) { }

	public static RefundToOrderFragment newInstance() {
		// Returns a `SalesTotalFragment`, which must be a subtype of this class for the return to
		// compile.
		return new SalesTotalFragment();
	}

	/**
	 * Builds the per-line amount table on first call and caches it in `ppTable`. Later calls
	 * return the same instance, so edits made by `submit` persist across calls.
	 */
	public final Table getPpTable() {
		if (ppTable == null) {
			this.ppTable = new Table();
			this.ppTable.name = "PPTable";
			this.ppTable.addField("PPMC", ColumnType.String);
			this.ppTable.addField("PPYE", ColumnType.BigDecimal);
			this.ppTable.addField("SYPPYE", ColumnType.BigDecimal);
			this.ppTable.addField("FHJE", ColumnType.BigDecimal);
			this.ppTable.addField("SSJE", ColumnType.BigDecimal);
			this.ppTable.addField("YHJE", ColumnType.BigDecimal);
			this.ppTable.addField("YSJE", ColumnType.BigDecimal);
			this.ppTable.addField("THJE", ColumnType.BigDecimal);
			this.ppTable.addField("PPID", ColumnType.UUID);
			this.ppTable.addField("XSLX", ColumnType.Int);
			this.ppTable.addField("DJLX", ColumnType.Int);
			this.ppTable.addField("JE", ColumnType.BigDecimal);
			this.ppTable.addField("RowId", ColumnType.Int);
			this.ppTable.addField("ZWYS", ColumnType.Boolean);
			// Only the last five fields get explicit defaults: zero amounts, false flags and the
			// empty GUID.
			this.ppTable.addField("SwipeAmount", ColumnType.BigDecimal).setValue(0);
			this.ppTable.addField("SwipeFee", ColumnType.BigDecimal).setValue(0);
			this.ppTable.addField("sfzhpp", ColumnType.Boolean).setValue(false);
			this.ppTable.addField("dclje", ColumnType.BigDecimal).setValue(0.0D);
			this.ppTable.addField("yskcbid", ColumnType.UUID).setValue("00000000-0000-0000-0000-000000000000");
		}

		return ppTable;
	}

	public Row cachedRow = null;
	public SettlementType paymentMode = SettlementType.HHSKKH;
	public BigDecimal discount = BigDecimal.ZERO;

	/**
	 * Must only be reached after `confirmSubmit` set `submitting`. Every early return below clears
	 * that flag so the user can retry.
	 */
	public void submit() {
		UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
		if (UserSession.currentAccountId.compareTo(GuidHelper.emptyGuid()) == 0) {
			UiHelper.showMessage(activity, "公司对应错误，请核实！");
			UiHelper.dismissProgress();
			submitting = false;
			return;
		}
		if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
			UiHelper.showMessage(activity, "仓库对应错误，请核实！");
			UiHelper.dismissProgress();
			submitting = false;
			return;
		}
		if (customer == null) {
			UiHelper.showMessage(activity, "客户信息异常，请核实！");
			UiHelper.dismissProgress();
			submitting = false;
			return;
		}

		// When no radio button is checked, the mode stays 0, the same as choosing "none".
		int printType = 0;
		if (radioNone.isChecked()) {
			printType = 0;
		} else if (radioOption1.isChecked()) {
			printType = 1;
		} else if (radioOption2.isChecked()) {
			printType = 2;
		}
		// 判断现在的打印方式，如果与配置文件的打印方式不相等，更新配置文件
		if (!String.valueOf(printType).equals(AppConfig.getPrintNum())) {// 判断打印方式是否变化
			AppConfig.setPrintNum(String.valueOf(printType));
		}
		// Copied into a final local so the background subscriber can read it.
		final int selectedPrintType = printType;

		Observable.create(new ObservableOnSubscribe<Object>() {
			@Override
			public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
				BigDecimal points = BigDecimal.ZERO;
				// Cloned before the loop below changes `ppTable` rows. The return bill is built
				// from the original amounts, while the reversal order gets the rewritten rows.
				Table clone = getPpTable().clone();
				String remark = UiHelper.sanitizeFileName(remarkInput.getText().toString().trim());

				if (JsonUtil.isEmpty(remark)) {
					remark = "退货转订还货";
				}

				// Points apply only inside the session's date range. Example: a `jf` sum of 10.00
				// with a customer discount of 1.5 gives 15.00 points.
				if (UserSession.isInDateRange()) {
					points = billTable.sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
				}

				// One-row payment table with fixed zero card-payment values, passed as `info` to
				// both builders.
				final Table salesmanPayments = new Table();
				salesmanPayments.addField("skskfsid");
				salesmanPayments.addField("skfl");
				salesmanPayments.addField("skfde");
				salesmanPayments.addField("swipefee");
				salesmanPayments.addField("ewmlj");
				salesmanPayments.addField("skfsmc");
				Row info = salesmanPayments.newRow();
				info.values[info.table.getFieldIndex("skskfsid")] = "2401";
				info.values[info.table.getFieldIndex("skfl")] = "0.00";
				info.values[info.table.getFieldIndex("skfde")] = "0.00";
				info.values[info.table.getFieldIndex("swipefee")] = "0.00";
				info.values[info.table.getFieldIndex("ewmlj")] = "";
				info.values[info.table.getFieldIndex("skfsmc")] = "不使用刷卡";

				UUID salesmanId = UserSession.salesmanGuid;
				UUID billGuid = GuidHelper.generateGuidNow();

				SaleOrderService saleOrderService = new SaleOrderService();
				Bill2 bill = saleOrderService.buildSaleBill(
						docId
						, OrderType.TH
						, UserSession.currentAccountId
						, UserSession.companyId
						, customer.id
						, salesmanId
						, UserSession.userId
						, UserSession.loginUserId
						, UserSession.sessionKey
						, clone
						, billTable
						, points
						, remark
						, billGuid
						, null
						, recordId
						, orderStatus
						, saleId
						, info
						, paymentMode
						, false
						, false
						, null
				);

				// Rewrites each amount row for the reversal order. The return amount moves into
				// `FHJE`, `THJE` becomes "0.00", and `ssje`/`ysje` are negated. Example: THJE 50
				// and ssje 30 become FHJE 50, THJE 0.00 and ssje -30.
				for (Row row : getPpTable().rows) {
					row.setValue(row.table.getFieldIndex("FHJE"), row.getValue(row.table.getFieldIndex("THJE")));
					row.values[row.table.getFieldIndex("THJE")] = "0.00";
					String negated = row.getDecimal(row.table.getFieldIndex("ssje"), -1).negate().toPlainString();
					row.values[row.table.getFieldIndex("ssje")] = negated;
					negated = row.getDecimal(row.table.getFieldIndex("ysje"), -1).negate().toPlainString();
					row.values[row.table.getFieldIndex("ysje")] = negated;
				}
				SalesOrderService revService = new SalesOrderService();
				SalesOrder itemRetailOrderResult = revService.buildReversal(saleId, customer.id, salesmanId, 0,
						ConvertUtils.emptyUuid, billTable, remark, getPpTable(), null, info, SalesQueries.getRootCustomerId(customer.id));
				String tupianzb = "";
				// The signature is sent only when prices are visible and a signature exists;
				// otherwise `qmtpStr` is an empty string.
				if (UserSession.isPriceVisible() && signatureBitmap != null) {
					tupianzb = ImageUtil2.toBase64(JsonUtil.bitmapToBytes(signatureBitmap));
				}
				JsonObject requestJson = new JsonObject();
				requestJson.addProperty("qmtpStr", tupianzb);
				requestJson.add("hhddzb", itemRetailOrderResult.toJson());
				requestJson.add("thzb", bill.toJson());

				try {
					// The whole request (signature, replacement order and return bill) is sent as
					// one encrypted string, so the server gets both documents together.
					String content = DesUtils.encrypt(requestJson.toString(), DesUtils.KEY);
					ArchiveDownloader downloader = new ArchiveDownloader();
					Settings2 ir = downloader.fetchPartitionedFile("api_XSDD_saveTuihuo2Dinghuo", content);
					// The local transaction opens only after the server replies, so a network
					// failure lands in the catch before any local write.
					DbUtils.beginTransaction2();
					// A code of 0 takes the server's document numbers (`hhbh`, `thbh`) from the
					// reply and sets the settled, deleted and voided flags before saving. Any
					// other code saves both documents locally without those flags and stores the
					// signature images.
					if (ir.code == 0) {
						JsonObject jObject = new Gson().fromJson(ir.remark, JsonObject.class);
						for (SettlementRecord wmsPayment : itemRetailOrderResult.warehouseItems) {
							wmsPayment.settled = true;
						}
						for (SalesDetail itemRetailDetail : itemRetailOrderResult.detailItems) {
							itemRetailDetail.deleted = true;
						}
						itemRetailOrderResult.deleted = true;
						itemRetailOrderResult.note = jObject.get("hhbh").getAsString();
						for (SettlementRecord warehousePaymentItem : bill.settlements) {
							warehousePaymentItem.settled = true;
						}
						for (SalesDetail2 warehouseDetailItem : bill.details) {
							warehouseDetailItem.flagged = true;
						}
						bill.voided = true;
						bill.warehouseOrderNo = jObject.get("thbh").getAsString();
						revService.saveOrder(itemRetailOrderResult);
						saleOrderService.applyStockChange(bill);

						// A paused session also archives the replacement order.
						if (UserSession.isPaused) {
							revService.archiveOrder(itemRetailOrderResult);
						}
					} else {
						revService.saveOrder(itemRetailOrderResult);
						saleOrderService.applyStockChange(bill);
						if (UserSession.isPriceVisible() && signatureBitmap != null) {
							SalesQueries.saveSignatureImage(itemRetailOrderResult.recordId, signatureBitmap, false);
							SalesQueries.saveSignatureImage(bill.id, signatureBitmap, false);
						}
					}

					DbUtils.commitTransaction();
				} catch (Exception e) {
					// Rolls back, reports the error and returns, so points, printing and sync are
					// skipped for a failed save.
					DbUtils.rollbackTransaction();
					emitter.onError(e);
					SalesQueries.writeLog("退货转订还货错误", e.getMessage());
					submitting = false;
					return;
				}

				// 将积分进行累加
				if (UserSession.isInDateRange()) {
					// Rounded half-up to two places before being added. Example: 15.005 becomes
					// 15.01.
					points = points.setScale(2, BigDecimal.ROUND_HALF_UP);
					SalesQueries.addCustomerPoints(customer.id, points.doubleValue());
				}

				// Clears this customer's temporary cost rows tagged for this flow once the save
				// has committed.
				DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ", new String[]{customer.id.toString(), "退货转订货"});

				UiHelper.showProgress("正在打印......");
				// Print errors are only logged, so a saved submission still completes even if
				// printing fails.
				try {
					ReceiptFormatter formatter = new ReceiptFormatter(1);
					formatter.showPrintCount = true;
					Table billArg = billTable;
					String crkid = "";
					remarkInput.getText().toString();

					StringBuilder receipt = formatter.buildReturnReceipt(billArg, crkid, AppConfig.getPrinterType(), customer);

					String header = receipt.toString();
					// Only the printed text gets the time and "第1次打印" in place of the placeholder.
					// The stored document keeps the raw receipt text.
					header = header.replace("{打印次数}", "打印时间：" + DateUtils.getNowDateTime() + "  " + "第1次打印\r\n");

					SalesDocument sysBill = new SalesDocument();
					sysBill.id = GuidHelper.generateGuidNow();
					sysBill.type = "退货转订还货";
					sysBill.content = receipt.toString();
					// Two prints are recorded for any print mode above 0, otherwise one.
					sysBill.setPrintCount(selectedPrintType > 0 ? 2 : 1);
					sysBill.customerId = customer.id;
					sysBill.customerName = customer.name;
					sysBill.mobileId = DeviceUtils.getDeviceId2();
					sysBill.printId = saleId;
					sysBill.signature = JsonUtil.encodeBitmap(signatureBitmap);
					sysBill.setDeleted(false);
					sysBill.date = DateUtils.now();
					sysBill.userId = UserSession.userId;
					sysBill.insert();

					UiHelper.showPrintJob(activity, header, AppConfig.getPrinterMac(), true, selectedPrintType, signed);

					// Empties the bill lines and pricing record after printing so the lines cannot
					// be submitted twice.
					billTable.rows.clear();
					AppConfig.setPricingRecord(null);
				} catch (Exception e) {
					SalesQueries.writeLog("退货转订还货打印", e.getMessage());
				}
				SyncManager.start();

				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<Object>() {
			@Override
			public void onSubscribe(Disposable d) {
				UiHelper.showProgress("正在保存数据......");
			}

			@Override
			public void onNext(Object result) {
				UiHelper.showToast("提交成功！");
			}

			@Override
			public void onError(Throwable ex) {
				submitting = false;
				UiHelper.dismissProgress();
				DbUtils.rollbackTransaction();
				UiHelper.showMessage(activity, ex.getMessage());
			}

			@Override
			public void onComplete() {
				submitting = false;
				UiHelper.dismissProgress();
				activity.popFragment(false, null, true);
				activity.popFragment(true, "1", true);
			}
		});
	}

	/**
	 * Guards against double submission. It is set in `confirmSubmit` and cleared on cancel, on
	 * validation failure and when `submit` finishes or fails.
	 */
	public boolean submitting = false;
	public void confirmSubmit() {
		// Ignores taps that come too quickly after the previous one, before the flag is checked.
		if (UiHelper.isShortInterval()) {
			return;
		}
		// 如果正在提交，则不做任何操作
		if (submitting) {
			return;
		}

		// 本次提交开始，设置正在提交标志
		submitting = true;

		ConfirmDialog.ConfirmDialogBuilder dialog = new ConfirmDialog.ConfirmDialogBuilder(activity);
		dialog.title = "询问";
		dialog.message = "确认提交吗？";
		dialog.positiveText = "提交";
		dialog.negativeText = "取消";
		dialog.cancelable = true;
		dialog.cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				submitting = false;
			}
		};
		dialog.confirmListener = new ConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirm(boolean confirmed) {
				if (confirmed) {
					// When prices are visible, submission goes through the signature popup; its
					// confirm and cancel both call `submit`.
					if (UserSession.isPriceVisible()) {
						PrintSignPopup signPopup = new PrintSignPopup(activity);
						signPopup.listener = signCallback;
						signPopup.show();
					} else {
						RefundToOrderFragment.this.submit();
					}
				} else {
					submitting = false;
				}
			}
		};
		dialog.show();
	}

	public PrintSignPopup.PrintSignListener signCallback = new PrintSignPopup.PrintSignListener() {
		// Refuses an empty pad. The drawing is scaled to 550×80, stamped with the current time in
		// 18-pixel text 170 pixels from the right and 8 from the bottom, then saved. Submission
		// starts before the popup is dismissed.
		@Override public void onConfirm(DrawCustomerView signatureView, PopupWindow popupWindow) {
			if (!signatureView.hasDrawn) {
				UiHelper.showToast("您还没有签名!");
				return;
			}
			Bitmap signBitmap = signatureView.getChartBitmap();
			if (signBitmap == null) {
				return;
			}
			signatureBitmap = JsonUtil.scaleBitmap(signBitmap, 550D, 80D);
			Canvas canvas = new Canvas(signatureBitmap);
			Paint paint = new Paint();
			paint.setTextSize(18);
			paint.setStyle(Paint.Style.FILL);
			String time = DateUtils.getNowDateTime();
			canvas.drawText(time, signatureBitmap.getWidth() - 170, signatureBitmap.getHeight() - 8, paint);

			JsonUtil.saveBitmap(signatureBitmap, "signName");
			signed = true;
			submit();
			popupWindow.dismiss();
		}

		@Override public void onReset(DrawCustomerView signatureView) {
			signatureView.clear();
		}

		@Override public void onCancel(DrawCustomerView signatureView) {
			// Cancelling the signature still submits, leaving `signatureBitmap` as it was.
			submit();
		}
	};

	// 生成票据草稿预览
	public void loadPreview() {
		if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
			UiHelper.showMessage(activity, "仓库对应错误，请核实！");
			return;
		}
		if (customer == null) {
			UiHelper.showMessage(activity, "客户信息异常，请核实！");
			return;
		}
		Observable.create(new ObservableOnSubscribe<String>() {
			@Override
			public void subscribe(ObservableEmitter<String> emitter) {
				ReceiptFormatter formatter = new ReceiptFormatter(1);
				formatter.showBalance = false;
				formatter.showBalanceDetail = false;
				// Draft-only receipt settings: balances are hidden and the remaining-quantity
				// column is set to 3.
				formatter.remainQtyColumn = 3;

				Table billArg = billTable;
				remarkInput.getText().toString();
				StringBuilder buf = formatter.buildReturnReceipt(billArg, "(草稿)", AppConfig.getPrinterType(), customer);

				// The draft shows only the print time in place of the placeholder, with no print
				// count.
				String preview = buf.toString().replace("{打印次数}", "打印时间：" + DateUtils.getNowDateTime() + "\r\n");

				emitter.onNext(preview);
				emitter.onComplete();
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<String>() {
			@Override
			public void onNext(String result) {
				previewText.setText(result);
			}

			@Override
			public void onComplete() {
			}

			@Override
			public void onSubscribe(Disposable d) {
			}

			@Override
			public void onError(Throwable exception) {
				// Preview errors are only printed; `previewText` keeps its previous text.
				exception.printStackTrace();
			}
		});
	}
}
