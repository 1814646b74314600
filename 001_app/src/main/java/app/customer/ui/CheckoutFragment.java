/*
 * Runs the payment and receipt step for an agreement deposit: it takes a card and cash split, lets
 * the user pick a card method, and drives a QR scan, a UMS POS plugin payment or a manual
 * confirmation. It can then capture a signature, submit the Agreement and print a deposit slip.
 * Control flows from submitPayment through the scan dialog, the POS callback or a confirm dialog,
 * then optionally through PrintSignPopup via signListener, into submitOrder, then
 * Agreement.submit, and ends in printReceipt or a plain close. salesOrder, customer, operator,
 * operatorCode and the amount fields are read later without null checks, so they are expected to
 * be assigned before submitPayment runs. The submitting flag is cleared on each abort path, and
 * pendingSubmits lets submitOrder proceed once until a failure resets it.
 */
package app.customer.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.DrawCustomerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.AppUtils;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;
import app.adapter.SelectableItemAdapter;
import app.sales.Agreement;
import app.sales.Bill;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.sales.query.UploadManager;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.PrintSignPopup;
import app.config.AppConfig;
import app.config.UserSession;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.payment.UmsPaymentProvider;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 *
 * 结账打印
 *
 */
public class CheckoutFragment extends BaseFragment {
    public TextView hintView;
    public TextView titleView;
    public TextView payMethodsText;
    /**
     * Text of cardInput and cashInput is parsed into the agreement's card and cash amounts in
     * submitOrder; empty text counts as zero.
     */
    public EditText cardInput;
    public EditText cashInput;
    /**
     * After a successful submit, the checked index of this group is read as the number of receipt
     * copies; a positive index prints that many, otherwise the fragment closes without printing.
     */
    public RadioGroup payModeGroup;

    public static AgreementDepositFragment newInstance() {
        AgreementDepositFragment fragment = new AgreementDepositFragment();

        return fragment;
    }

    /**
     * Reloading refreshes nothing here; it asks whether to leave and closes the fragment only if
     * the user confirms.
     */
    @Override
    public void reloadData() {
        confirmExit();
    }

    /**
     * Holds the scaled, timestamped signature made in signListener.onConfirm; printReceipt encodes
     * it to Base64 and stores it with the receipt record. It stays null when the user skips
     * signing.
     */
    public Bitmap signBitmap = null;

    /**
     * Each of these four handlers passes the matching amount input to UiHelper.focusEditText with
     * false, whatever the focus argument is.
     */
    public void onCardDisabledConfirm(boolean focus) {
        UiHelper.focusEditText(cardInput, false);
    }

    public void onCardExceedConfirm(boolean focus) {
        UiHelper.focusEditText(cardInput, false);
    }

    public void onCashDisabledConfirm(boolean focus) {
        UiHelper.focusEditText(cashInput, false);
    }

    public void onCashExceedConfirm(boolean focus) {
        UiHelper.focusEditText(cashInput, false);
    }

    /**
     * Closing here passes false and a null result, unlike the successful paths in printReceipt and
     * submitOrder, which pass true and "1".
     */
    public void confirmExit() {
        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
        builder.title = "询问";
        builder.message = "确定返回？";
        builder.positiveText = "确定";
        builder.negativeText = "取消";
        builder.confirmListener = confirmed -> {
            if (confirmed) {
                activity.closeFragment(false, null, true);
            }
        };
        builder.show();
    }

    /**
     * Holds the card payment methods; submitPayment reads its dataTable and offers it in a choice
     * dialog.
     */
    public SelectableItemAdapter detailAdapter;
    /**
     * cardAmount above zero selects the card branch of submitPayment, and for the POS path it is
     * sent in cents; totalAmount and cardAmount appear in the confirmation text.
     */
    public BigDecimal totalAmount;
    public BigDecimal cardAmount;
    public BigDecimal cashAmount;

    /**
     * Loads the payment types into the adapter unless UserSession.getBulkLimit() returns 2401, in
     * which case the adapter keeps whatever table it already had.
     */
    public final void refreshDetails() {
        if (UserSession.getBulkLimit() != 2401) {
            Table dt = SalesQueries.loadPaymentTypes();
            detailAdapter.setDataTable(dt);
            detailAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts as the empty GUID; submitOrder refuses to submit while it still equals
     * ConvertUtils.emptyUuid, and printReceipt looks up the customer name with it.
     */
    public UUID customerId;
    /**
     * Set to the method picked in submitPayment; submitOrder takes skskfsid and skfl from it and
     * falls back to type 2401 with a zero rate when it is null. A cancelled scan resets it.
     */
    public Row selectedPayment = null;
    public boolean signed;
    public String cardName;
    /**
     * Cleared on every path that abandons a submission, so it can tell whether a submission is
     * still under way.
     */
    public boolean submitting = false;
    /**
     * Generated once per fragment instance in the constructor and passed with the stored receipt
     * record.
     */
    public UUID receiptId;

    /**
     * Builds the deposit slip text, stores it as a record, prints it the given number of copies
     * and closes the fragment with result "1". The copy count is also saved to AppConfig when it
     * differs from the stored value.
     */
    public void printReceipt(int copies) {
        UiHelper.showLoading(activity, "提示", "正在创建打印模板......");

        StringBuilder str = new StringBuilder();
        boolean showPrintTimes = true;
        // Print model 1 holds a JSON array in column mbpz; wrapping it as {"table": ...} lets
        // ResultSet parse it as a table whose rows are named fields with a type.
        Table tRet = SalesQueries.loadPrintModel(1);
        parse:
        if (tRet.getRowCount() > 0) {
            Row row = tRet.getRow(0);
            Table table;
            try {
                ResultSet resultSet = new ResultSet("{\"table\":" + row.getString(row.table.getFieldIndex("mbpz")) + "}");
                table = resultSet.getTable(0);
            } catch (Exception e) {
                // A malformed template skips the rest of the block and leaves showPrintTimes true,
                // so the print-count line still appears.
                break parse;
            }

            row.getBoolean("sfgsh");
            Row rowField = table.findRow("name", "条码");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "标题信息");
            if (rowField != null) {
                rowField.getString(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "打印次数");
            // The print-count line is shown when the template has no 打印次数 row or that row's type
            // is 1; any other type hides it.
            showPrintTimes = rowField == null || rowField.getInt(rowField.table.getFieldIndex("type")) == 1;
            rowField = table.findRow("name", "客户地址");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "产期");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "建议零售价");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "保质期");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "订货剩余量");
            if (rowField == null) {
                rowField = table.findRow("name", "订还货剩余量");
            }
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "产地");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "客户余额");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "客户余额明细");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "客户订货剩余量");
            if (rowField == null) {
                rowField = table.findRow("name", "客户订还货剩余量");
            }
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
            rowField = table.findRow("name", "规格型号");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }

            rowField = table.findRow("name", "客户积分");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }

            rowField = table.findRow("name", "打印赠品价值");
            if (rowField != null) {
                rowField.getInt(rowField.table.getFieldIndex("type"));
            }
        }

        // Header lines: the centered ticket header and title, then the customer name and code, the
        // agreement code and the current time, each ended with CRLF for the printer.
        Agreement currentOrder = salesOrder;
        Customer currentCustomer = customer;
        str.append(String.format("%1$s\r\n%2$s\r\n购货单位：%3$s\r\n联系电话：%4$s\r\n协议编号：%5$s\r\n日期：%6$s\r\n",
                UiHelper.centerTextDefault(AppConfig.getTicketHeader()), UiHelper.centerTextDefault("协议押金单"),
                currentCustomer.name,
                currentCustomer.code, currentOrder.code, DateUtils.getNowDateTime()));

        // {打印次数} is a placeholder; the stored record keeps it, and only the printed copy replaces
        // it with the print time.
        if (showPrintTimes) {
            str.append("{打印次数}");
        }

        str.append(UiHelper.centerTextWith("", "="));
        str.append("\r\n");
        // The amount line uses commissionRate rounded half-up to two places, the same value
        // printed as the grand total below.
        str.append(String.format(ValueHelper.joinBuilder("", "-",
                new StringBuilder().append("品牌：综合品牌\r\n金额：%1$s元\r\n"), "\r\n"),
                currentOrder.commissionRate.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        // The card label gets the card name in parentheses only when payAmount rounds above zero;
        // for example 0.004 rounds to 0.00 and prints no name.
        str.append(String.format("刷卡合计%1$s：%2$s元\r\n现金合计：%3$s元\r\n总 合 计：%4$s元\r\n", currentOrder.payAmount.setScale(2, RoundingMode.HALF_UP).compareTo(BigDecimal.ZERO) > 0 ? ValueHelper.concatThree("(", cardName, ")") : "", currentOrder.payAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), currentOrder.cashAmount.setScale(2, RoundingMode.HALF_UP).toPlainString(), currentOrder.commissionRate.setScale(2, RoundingMode.HALF_UP).toPlainString()));
        str.append(String.format("联系电话：%1$s\r\n协议签订业务员：%2$s \r\n验收人签字：\r\n" + UiHelper.centerTextWith("", "="), UserSession.getSalesmanPhone(), UserSession.salesmanName));

        // The comparison is done on strings, so a stored "02" differs from copies = 2 and is
        // overwritten with "2".
        if (!String.valueOf(copies)
                .equals(AppConfig.getPrintNum())) {
            AppConfig.setPrintNum(String.valueOf(copies));
        }

        // A missing customer row yields an empty name instead of an error.
        Row cusRow = SalesQueries.findCustomer(customerId);
        String customerName = cusRow != null ? cusRow.getString(cusRow.table.getFieldIndex("khmc")) : "";
        String signature = JsonUtil.toBase64(signBitmap);
        // The stored text is taken before the placeholder is replaced, so the saved record still
        // holds the {打印次数} token.
        SalesQueries.insertDjnrRecord(customerId, customerName, str.toString(), "押金", 1, signature, receiptId);

        //
        // 总是添加打印次数标记到打印内容中
        //
        String printString = str.toString().replace("{打印次数}", ValueHelper.newBuilder("打印时间：")
                .append(DateUtils.getNowDateTime())
                .append("  第1次打印\r\n")
                .toString());

        // Print errors are shown and logged but not rethrown, so the fragment still closes below
        // whether or not printing worked.
        try {
            PrintQueue.reset();
            UiHelper.showProgress("正在打印......");
            UiHelper.showPrintJob(activity, printString, AppConfig.getPrinterMac(), false, copies, false);
        } catch (Exception e) {
            UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");

            SalesQueries.writeLog("协议押金收取打印失败", e.toString(),
                    true);
        }

        submitting = false;
        // The close is posted through runOnUiThread, so it does not depend on the thread of the
        // Agreement.submit callback that calls printReceipt.
        activity.runOnUiThread(() -> activity.closeFragment(true, "1", true));
        UiHelper.dismissProgress();
    }

    /**
     * Fetches card rate data from the 1900-01-01 start date, reloads the method list and retries
     * submitPayment. Any exception is shown as a message, and the loading dialog is dismissed in
     * every case.
     */
    public void downloadCardData() {
        UiHelper.showLoading(activity, "数据下载", "正在下载刷卡数据，请稍候......");
        try {
            ArchiveDownloader ad = new ArchiveDownloader(activity);
            ad.downloadCardRates("1900-01-01");
            refreshDetails();
            submitPayment();
        } catch (Exception e) {
            UiHelper.showMessage(activity, e.getMessage());
        } finally {
            UiHelper.dismissProgress();
        }
    }

    /**
     * Picks a submission path from cardAmount and the chosen card method. Each path either reaches
     * submitOrder (directly, through the signature popup or through the POS callback) or clears
     * submitting and returns.
     */
    public void submitPayment() {
        Handler mainHandler;
        Runnable runnable;
        // A zero or negative card amount skips method selection and only asks for confirmation, in
        // the else branch.
        if (cardAmount.compareTo(BigDecimal.ZERO) > 0) {
            String tipInfo = String.format("本次交易总金额%1$s元，\n需要刷卡收款%2$s元。\n", totalAmount.toPlainString(), cardAmount.toPlainString());
            Table dataTable = detailAdapter.dataTable;
            // When there are no methods to choose from, the user is offered a redownload, and
            // downloadCardData calls back into submitPayment after refreshing.
            if (dataTable == null || dataTable.getRowCount() == 0) {
                CurrentApplication.mainHandler.post(() -> {
                    ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                    builder.title = "提示信息";
                    builder.message = "没有刷卡方式可供选择，是否重新数据下载？";
                    builder.positiveText = "重新下载";
                    builder.negativeText = "取消";
                    builder.cancelable = false;
                    builder.confirmListener = confirmed -> {
                        if (confirmed) {
                            downloadCardData();
                        }
                    };
                    builder.show();
                });
                submitting = false;
                return;
            }
            // showListChoice returns the picked row, or null when the user taps outside the list;
            // null abandons the submission.
            Row row = UiHelper.showListChoice(activity, "选择刷卡方式（点击空白区域取消选择）", detailAdapter);
            if (row == null) {
                submitting = false;
                return;
            }
            selectedPayment = row;
            String scanID = row.getString(row.table.getFieldIndex("ewmlj"));
            int skskfsid = row.getInt(row.table.getFieldIndex("skskfsid"));
            cardName = row.getString(row.table.getFieldIndex("SKFSMC"));

            // 扫码
            if (scanID.length() > 2 && skskfsid > 2403) {
                // The QR path is taken when ewmlj holds more than two characters and skskfsid is
                // above 2403. For example 2404 with a path qualifies, but 2403 never does. The
                // dialog shows that image with the card amount, and its listener goes on to
                // signing or submitOrder.
                CodeScanDialog codeScan = new CodeScanDialog();
                codeScan.imagePath = scanID;
                codeScan.pictureId = row.getUuid(row.table.getFieldIndex("ID"));
                codeScan.description = cardName;
                codeScan.amount = cardAmount;
                codeScan.listener = confirmed -> {
                    if (confirmed) {
                        // 签名打印
                        if (UserSession.isPriceVisible()) {
                            PrintSignPopup printSignPopup = new PrintSignPopup(activity);
                            printSignPopup.listener = signListener;
                            printSignPopup.show();
                        } else {
                            UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                            submitOrder();
                        }
                    } else {
                        getActivity();
                        UiHelper.showToast("取消发货收款！");
                        submitting = false;
                        selectedPayment = null;
                    }
                };

                codeScan.setCancelable(true);
                codeScan.show(getActivity().getSupportFragmentManager(), "");

                // 扫码操作后免除后继操作，直接退出
                return;
            }
            // 2401 is the method whose message says card collection is not used, so a positive
            // card amount with it is rejected.
            if (skskfsid == 2401) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(getActivity(), ValueHelper.concatStrings(tipInfo, "收款异常:不使用刷卡收款，但产生刷卡金额！请返回重新编辑。"));
                submitting = false;
                return;
            }
            // askConfirm returns the user's answer directly; declining shows a toast and abandons
            // the submission.
            String currentOut = tipInfo + (skskfsid != 2403
                    ? "确认已经完成刷卡收款？" : "确认使用银联商务POS进行收款？");
            if (!UiHelper.askConfirm(getActivity(), "收款结算提示", currentOut)) {
                UiHelper.dismissProgress();
                getActivity();
                UiHelper.showToast("取消发货收款！");
                submitting = false;
                return;
            }

            // For 2403 the UMS POS path runs: the provider and request are kept in AppConfig, the
            // POS plugin package must be installed, and posAccount must hold merchant and terminal
            // IDs separated by '*'.
            if (skskfsid == 2403) {
                UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                (AppConfig.cachedCustomer = new UmsPaymentProvider(getActivity())).isReady();
                if (!AppUtils.isPackageInstalled("com.chinaums.mposplugin")) {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(getActivity(), ValueHelper.concatStrings(currentOut, "收款异常:未安装插件，请重新登录安装插件。"));
                } else {
                    UiHelper.showProgress("正在发送刷卡请求...");
                    AppConfig.cachedProduct = new PaymentRequest();
                    // The -1 limit keeps empty parts, so "12345678*" gives two parts and then
                    // fails the length check on the empty terminal ID. Each of the first two parts
                    // needs at least eight characters.
                    final String[] walletID = UserSession.posAccount.split("\\*", -1);
                    if (walletID.length < 2) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                    } else if (walletID[0].length() < 8) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                    } else if (walletID[1].length() < 8) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), ValueHelper.newBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                    } else {
                        PaymentRequest request = AppConfig.cachedProduct;
                        request.merchantId = walletID[0];
                        request.terminalId = walletID[1];
                        // The amount goes to the plugin in cents, truncated: 12.34 becomes 1234,
                        // and 12.345 also becomes 1234.
                        request.amount = cardAmount.multiply(BigDecimal.valueOf(100L)).intValue();
                        PaymentProvider provider = AppConfig.cachedCustomer;
                        provider.listener = posCallback;
                        provider.startPayment(AppConfig.cachedProduct);
                        // Returns without clearing submitting; posCallback either submits the
                        // order or clears the flag.
                        return;
                    }
                }
                // Reached only when the plugin is missing or the account string is rejected.
                submitting = false;
                return;
            }

            //
            // 签名打印
            //
            mainHandler = CurrentApplication.mainHandler;
            // Any other card method is taken as already paid; the posted runnable shows the
            // signature popup when prices are visible and otherwise submits at once.
            runnable = () -> {
                if (UserSession.isPriceVisible()) {
                    PrintSignPopup printSignPopup = new PrintSignPopup(activity);
                    printSignPopup.listener = signListener;
                    printSignPopup.show();
                } else {
                    UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                    submitOrder();
                }
            };
        } else {
            mainHandler = CurrentApplication.mainHandler;
            // Cash-only path: the confirm dialog is cancelable, and both a cancel and a negative
            // answer clear submitting.
            runnable = () -> {
                ConfirmDialog.Builder builder = new ConfirmDialog.Builder(activity);
                builder.title = "询问";
                builder.message = "确认提交吗？";
                builder.positiveText = "提交";
                builder.negativeText = "取消";
                builder.cancelable = true;
                builder.cancelListener = dialog -> submitting = false;
                builder.confirmListener = confirmed -> {
                    if (confirmed) {
                        if (UserSession.isPriceVisible()) {
                            // 签名打印
                            PrintSignPopup printSignPopup = new PrintSignPopup(activity);
                            printSignPopup.listener = signListener;
                            printSignPopup.show();
                        } else {
                            submitOrder();
                        }
                    } else {
                        submitting = false;
                    }
                };
                builder.show();
            };
        }
        // Both remaining branches hand their dialog to CurrentApplication.mainHandler instead of
        // showing it inline.
        mainHandler.post(runnable);
    }

    /**
     * Sets the amounts to zero, the customer to the empty GUID and a fresh receiptId, and builds
     * the three callback objects used by the submission flow.
     */
    public CheckoutFragment() {
        totalAmount = BigDecimal.ZERO;
        cardAmount = BigDecimal.ZERO;
        cashAmount = BigDecimal.ZERO;

        customerId = GuidHelper.emptyGuid();
        cardName = "";

        receiptId = GuidHelper.generateGuidNow();
        pendingSubmits = 0;
        // submitOrder sends message 1 here, so the loading dialog is shown on the main looper
        // whatever thread submitOrder runs on.
        progressHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case 1:
                        UiHelper.showLoading(activity, "提示", "正在提交,请稍候...");
                        break;
                }
            }
        };

        // The plugin reports amounts in cents, and dividing by 100.0 turns 1234 into 12.34 for
        // display. Success continues to submitOrder; failure clears submitting so the user can
        // retry.
        posCallback = new PaymentProvider.PaymentListener() {
            @Override
            public void onSuccess(PaymentRequest request) {
                double money = ((double) request.amount) / 100.0;
                String s = ValueHelper.newBuilder("恭喜，支付成功！支付金额为：").append(money).append("元").toString();
                UiHelper.showToast(s);
                UiHelper.dismissProgress();
                submitOrder();
            }

            @Override
            public void onFailure(PaymentRequest request) {
                double money = ((double) request.amount) / 100.0;
                String f = ValueHelper.newBuilder("很遗憾，支付失败！支付金额为：").append(money).append("元").toString();
                UiHelper.showMessage(getActivity(), f);
                UiHelper.dismissProgress();
                submitting = false;
            }
        };

        // onCancel skips signing and still submits; onReset only clears the drawing.
        signListener = new PrintSignPopup.PrintSignListener() {
            @Override
            public void onCancel(DrawCustomerView drawer) {
                UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                submitOrder();
            }

            @Override
            public void onReset(DrawCustomerView drawer) {
                drawer.clear();
            }

            @Override
            public void onConfirm(DrawCustomerView drawer, PopupWindow popupWindow) {
                // With no strokes, the popup stays open and a toast is shown. A null bitmap also
                // leaves the popup open and submits nothing.
                if (drawer.hasDrawn) {
                    Bitmap bitmap = drawer.getChartBitmap();
                    if (bitmap != null) {
                        // The signature is scaled to 550 by 80, and the time is drawn 170 pixels
                        // from the right edge and 8 above the bottom so it fits inside the strip.
                        double desiredWidth = 550.0;
                        double desiredHeight = 80.0;

                        signBitmap = JsonUtil.scaleBitmap(bitmap, desiredWidth, desiredHeight);

                        //
                        // 添加日期到签名位图
                        //
                        Canvas canvas = new Canvas(signBitmap);
                        Paint paint = new Paint();// 新建paint
                        paint.setTextSize(18.0F);// 设置字体大小
                        paint.setStyle(Paint.Style.FILL);
                        String dateTime = DateUtils.getNowDateTime();
                        canvas.drawText(dateTime, signBitmap.getWidth() - 170, signBitmap.getHeight() - 8, paint);

                        // Saved under "signName"; signed is set before submitOrder, so later steps
                        // see the signature as captured.
                        JsonUtil.saveBitmap(signBitmap, "signName");
                        signed = true;

                        UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                        submitOrder();

                        popupWindow.dismiss();
                    }
                } else {
                    UiHelper.showToast("您还没有签名!");
                }
            }
        };
    }

    /**
     * operator and operatorCode are passed to SalesQueries.saveAgreementPhotos after a successful
     * submit; salesOrder and customer supply the printed slip's fields.
     */
    public String operatorCode;
    public Agreement salesOrder;
    public Customer customer;
    public Bill operator;
    /**
     * Counts calls to submitOrder; only the call that raises it to 1 goes on.
     */
    public int pendingSubmits;
    public Handler progressHandler;

    /**
     * Synchronized together with the counter, so concurrent triggers such as the signature popup,
     * the POS callback and the confirm dialog submit only once. The counter is reset only for a
     * missing customer or a failed submit, so after a success any further call returns at once.
     */
    public synchronized void submitOrder() {
        ++pendingSubmits;
        if (pendingSubmits > 1) {
            return;
        }

        if (customerId.compareTo(ConvertUtils.emptyUuid) == 0) {
            pendingSubmits = 0;
            UiHelper.showMessage(getActivity(), "您没有选择客户。");
            submitting = false;
            return;
        }

        progressHandler.sendEmptyMessage(1);

        // With no selected method the type is 2401 and the rate is zero. The fee is commissionRate
        // × skfl rounded half-up to two places; for example 1000 × 0.006 = 6.00.
        int payType = 2401;
        BigDecimal p = BigDecimal.ZERO;
        if (selectedPayment != null) {
            payType = selectedPayment.getInt(selectedPayment.table.getFieldIndex("skskfsid"));
            p = selectedPayment.getDecimal(selectedPayment.table.getFieldIndex("skfl"), -1);
        }
        // 付款类型
        salesOrder.payType = payType;
        // 刷卡手续费
        salesOrder.payFee = salesOrder.commissionRate.multiply(p).setScale(2, BigDecimal.ROUND_HALF_UP);
        // 刷卡手续费费率
        salesOrder.payRate = p;
        // Empty inputs count as zero; any other text goes to the BigDecimal string constructor as
        // it is.
        salesOrder.cashAmount = cashInput.getText().toString().isEmpty() ? new BigDecimal(0) : new BigDecimal(cashInput.getText().toString());
        salesOrder.payAmount = cardInput.getText().toString().isEmpty() ? new BigDecimal(0) : new BigDecimal(cardInput.getText().toString());

        salesOrder.submit(new Agreement.Listener() {

            @Override
            public void onSuccess(Agreement bill) {
                UiHelper.dismissProgress();
                // Sync, upload and printing happen only when the photos are saved; otherwise the
                // callback ends with the loading dialog dismissed.
                if (SalesQueries.saveAgreementPhotos(operator, operatorCode)) {
                    SyncManager.start();
                    UploadManager.start2();

                    // A positive checked index is used as the copy count for printReceipt.
                    int printNum = JsonUtil.getCheckedIndex(payModeGroup);
                    if (printNum > 0) {
                        printReceipt(printNum);
                    } else {
                        activity.runOnUiThread(() -> {
                            UiHelper.dismissProgress();
                            activity.closeFragment(true, "1", true);
                        });
                    }
                }
            }

            @Override
            public void onFailure(Agreement bill, Exception e) {
                // Resetting both flags lets the user submit again after an error.
                pendingSubmits = 0;
                submitting = false;
                UiHelper.dismissProgress();
                UiHelper.showMessage(activity, e.getMessage());
            }
        });
    }

    /**
     * Built in the constructor; posCallback is attached to the UMS provider and signListener to
     * each PrintSignPopup.
     */
    public PaymentProvider.PaymentListener posCallback;
    public PrintSignPopup.PrintSignListener signListener;
}
