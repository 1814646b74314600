/*
 * Collects a customer payment and prints its ticket. confirmCollection chooses a collection route
 * from the selected payment method. submitReceipt spreads the collected amount over the rows of
 * cardData, saves the receipt and builds a plain-text ticket, and the two listener fields lead
 * back into submitReceipt after a signature or a POS payment. The fields customer, cardData,
 * collectAmount and listAdapter must be filled before confirmCollection runs, while selectedCard,
 * signatureBitmap and signed carry the dialogs' choices into the submit step. The submitting flag
 * is cleared on cancellation, on most failure exits and after a successful submit.
 */
package app.receipt.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.android.control.DrawCustomerView;
import com.ixrilor.fenxiao.application.CurrentApplication;

import d.t.JsonUtil;

import app.dialog.BaseFragment;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;

import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import app.adapter.DetailAdapter;
import app.adapter.SelectableItemAdapter;
import app.sales.Customer;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.dialog.PrintSignPopup;
import app.ui.dialog.ConfirmDialog;
import app.customer.ui.CodeScanDialog;
import app.config.AppConfig;
import app.config.UserSession;
import app.payment.PaymentProvider;
import app.payment.PaymentRequest;
import app.payment.UmsPaymentProvider;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Views and submission state are public fields that the hosting code binds. The methods read
 * amountInput, contactInput, printGroup and listAdapter directly, so these must be assigned before
 * the methods that use them run.
 */
public class CashReceiptFragment extends BaseFragment {
    /**
     * 返回
     */
    public BackButton backButton;

    public TextView titleText;

    public ExpandableListView itemListView;

    public TextView totalText;

    /**
     * 交易总金额
     */
    public BigDecimal totalAmount = BigDecimal.ZERO;

    public EditText amountInput;

    public EditText remarkInput;

    public EditText contactInput;

    public TextView receivableText;

    public TextView changeText;

    public TextView cardTypeText;

    /**
     * 签名
     */
    public Bitmap signatureBitmap = null;

    /**
     * Turns true only in signatureCallback, after a drawn signature has been stamped and saved,
     * and is passed on to the print job.
     */
    public boolean signed = false;

    /**
     * 刷卡种类
     */
    public Row selectedCard = null;

    public Button submitButton;

    public View contentView;

    /**
     * The checked option read from this group becomes the number of copies that submitReceipt
     * prints, where zero or less means no print, and the value is written back to AppConfig when
     * it changes.
     */
    public RadioGroup printGroup;

    /**
     * 刷卡方式列表
     */
    public SelectableItemAdapter listAdapter;

    /**
     * 防止重复提交
     */
    public boolean submitting = false;

    /**
     * Handed unchanged to SalesQueries.saveCashReceipt together with the receipt.
     */
    public Map<UUID, Table> cardsById = new HashMap<>();

    public DetailAdapter printerHelper;

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public CashReceiptFragment() {
    }

    public static CashReceiptFragment newInstance() {
        return new SfkSubmitFragment();
    }

    public void lockAmount(boolean clear) {
        UiHelper.focusEditText(amountInput, false);
    }

    public void unlockAmount(boolean clear) {
        UiHelper.focusEditText(amountInput, false);
    }

    public void showAmount(boolean clear) {
        UiHelper.focusEditText(amountInput, false);
    }

    public void hideAmount(boolean clear) {
        UiHelper.focusEditText(amountInput, false);
    }

    public void setAmountEnabled(boolean enabled) {
        UiHelper.focusEditText(amountInput, false);
    }

    public void lockRemark(boolean clear) {
        UiHelper.focusEditText(remarkInput, false);
    }

    public void unlockRemark(boolean clear) {
        UiHelper.focusEditText(remarkInput, false);
    }

    /**
     * 刷卡收款金额
     */
    public BigDecimal collectAmount = BigDecimal.ZERO;

    public BigDecimal extraAmount = BigDecimal.ZERO;

    /**
     * Receipt lines: submitReceipt writes je and skje into every table it walks, then reads table
     * 0 as prepayment lines, table 1 as arrears lines and table 2 as payment lines. It calls clear
     * on the set once the ticket has been built.
     */
    public ResultSet cardData = null;

    /**
     * 确认提交（弹出刷卡）
     */
    public void confirmCollection() {
        // Both locals are set only on the two paths that fall through to the final post; every
        // other path returns first, after showing its own dialog or starting a payment.
        Handler handler;
        Runnable runnable;
        // Any nonzero amount, positive or negative, needs a payment method; only an exact zero
        // skips the method choice and asks a plain submit question.
        if (collectAmount.compareTo(BigDecimal.ZERO) != 0) {
            String collectInfo = String.format("本次交易总金额%1$s元，\n需要刷卡收款%2$s元。\n", totalAmount.toPlainString(), collectAmount.toPlainString());
            // With no methods loaded, the user is offered a fresh download, which refreshes the
            // list and calls this method again. submitting is cleared at once because the dialog
            // is only posted and does not hold this method.
            if (listAdapter.dataTable == null || listAdapter.dataTable.getRowCount() == 0) {
                CurrentApplication.mainHandler.post(() -> {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.title = "提示信息";
                    builder.message = "没有刷卡方式可供选择，是否重新数据下载？";
                    builder.confirmText = "重新下载";
                    builder.cancelText = "取消";
                    builder.cancelable = false;
                    builder.listener = result -> {
                        if (result) {
                            downloadCardData();
                        }
                    };
                    builder.show();
                });

                submitting = false;
                return;
            }
            // showListChoice returns the tapped row directly, so this method waits for it; tapping
            // outside the list gives null and cancels the submit.
            Row selected = UiHelper.showListChoice(activity, "选择刷卡方式（点击空白区域取消选择）", listAdapter);
            if (selected == null) {
                submitting = false;
                return;
            }
            selectedCard = selected;
            // The image path, the method id and the method name are read by field name from the
            // selected row's own table.
            String ewmlj = selectedCard.getString(selectedCard.table.getFieldIndex("ewmlj"));
            int type = selectedCard.getInt(selectedCard.table.getFieldIndex("skskfsid"));
            String skfsmc = selectedCard.getString(selectedCard.table.getFieldIndex("SKFSMC"));

            // 二维码收款方式
            if (ewmlj.length() > 2 && type > 2403) {

                // The scan dialog shows the method's image, name and amount, and this method
                // returns at once. The listener later goes to the signature popup when prices are
                // visible to the session, or straight to submitReceipt otherwise. A refusal clears
                // submitting and the chosen method.
                final CodeScanDialog csd = new CodeScanDialog();
                csd.imagePath = ewmlj;
                csd.pictureId = selectedCard.getUuid(selectedCard.table.getFieldIndex("ID"));
                csd.description = skfsmc;
                csd.amount = collectAmount;
                csd.listener = (result) -> {
                    if (result) {
                        if (UserSession.isPriceVisible()) {
                            PrintSignPopup psp = new PrintSignPopup(activity);
                            psp.listener = signatureCallback;
                            psp.show();
                        } else {
                            UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                            submitReceipt();
                        }
                    } else {
                        getActivity();
                        UiHelper.showToast("取消发货收款！");
                        submitting = false;
                        selectedCard = null;
                    }
                };

                // The dialog can be dismissed and is shown through the activity's support fragment
                // manager with an empty tag.
                csd.setCancelable(true);
                csd.show(getActivity().getSupportFragmentManager(), "");

                return;
            } else {
                // Method 2401 is refused whenever an amount remains to collect. Its message
                // reports that this method does not use card collection yet a card amount exists,
                // and the user must go back and edit.
                if (type == 2401) {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(getActivity(), collectInfo + "收款异常:不使用刷卡收款，但产生刷卡金额！请返回重新编辑。");
                    submitting = false;
                    return;
                }
                // The question added to the summary depends on the id: 2403 asks whether to
                // collect on the POS, and any other id asks whether the collection has already
                // been done.
                collectInfo += type != 2403 ? "确认已经完成刷卡收款？" : "确认使用银联商务POS进行收款？";
            }
            // 银联 或 非二维码收款方式
            if (!UiHelper.showConfirmDialog(getActivity(), "收款结算提示", collectInfo)) {
                UiHelper.dismissProgress();
                getActivity();
                UiHelper.showToast("取消发货收款！");
                submitting = false;
                return;
            }
            // For 2403 the payment runs through UmsPaymentProvider, and its result arrives in
            // payCallback. The provider and the request are kept in AppConfig static fields, which
            // a second payment would overwrite.
            if (type == 2403) { // 银联商务
                UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");

                AppConfig.cachedCustomer = new UmsPaymentProvider(getActivity());
                AppConfig.cachedCustomer.isReady();
                // The payment needs the plugin package installed on the device; without it the
                // flow stops with a message and clears submitting.
                boolean installed = AppUtils.isPackageInstalled("com.chinaums.mposplugin");
                if (!installed) {
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(getActivity(), collectInfo + "收款异常:未安装插件，请重新登录安装插件。");
                    submitting = false;
                    return;
                } else {
                    UiHelper.showProgress("正在发送刷卡请求...");
                    AppConfig.cachedProduct = new PaymentRequest();
                    String accountInfo = UserSession.posAccount;
                    // posAccount must hold two parts separated by an asterisk, each at least eight
                    // characters long; the first becomes the merchant id and the second the
                    // terminal id. For example "AAAAAAAA*BBBBBBBB" passes, while "AAAAAAAA" alone
                    // gives one part and is rejected. The limit -1 keeps an empty trailing part,
                    // so "AAAAAAAA*" fails on the length of the second part.
                    String[] accountParts = accountInfo.split("\\*", -1);
                    if (accountParts.length < 2) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), new StringBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                        submitting = false;
                        return;
                    }
                    if (accountParts[0].length() < 8) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), new StringBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                        submitting = false;
                        return;
                    }
                    if (accountParts[1].length() < 8) {
                        UiHelper.dismissProgress();
                        UiHelper.showMessage(getActivity(), new StringBuilder("终端账户信息异常，请正确设置账户信息！\n目前账户信息：").append(UserSession.posAccount).toString());
                        submitting = false;
                        return;
                    }

                    AppConfig.cachedProduct.merchantId = accountParts[0];
                    AppConfig.cachedProduct.terminalId = accountParts[1];
                    // The amount is sent in whole cents, so 12.34 becomes 1234; intValue drops any
                    // digits past the cent, so 12.345 also becomes 1234.
                    AppConfig.cachedProduct.amount = collectAmount.multiply(BigDecimal.valueOf(100)).intValue();
                    AppConfig.cachedCustomer.listener = payCallback;
                    // Returning here hands control to payCallback, and only its success path calls
                    // submitReceipt.
                    AppConfig.cachedCustomer.startPayment(AppConfig.cachedProduct);
                    return;
                }
            } else {
                // Any other method that is not a scan method, once confirmed, goes to the
                // signature popup when prices are visible or straight to the submit when they are
                // not.
                handler = CurrentApplication.mainHandler;
                runnable = () -> {
                    if (UserSession.isPriceVisible()) {
                        PrintSignPopup psp = new PrintSignPopup(activity);
                        psp.listener = signatureCallback;
                        psp.show();
                    } else {
                        UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                        submitReceipt();
                    }
                };
            }
        } else {
            // With nothing to collect, a cancelable yes/no dialog guards the submit. Both the
            // cancel listener and a No answer clear submitting so that another submit can start.
            handler = CurrentApplication.mainHandler;
            runnable = new Runnable() {
                @Override
                public void run() {
                    ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(activity);
                    builder.title = "询问";
                    builder.message = "确认提交吗？";
                    builder.confirmText = "提交";
                    builder.cancelText = "取消";
                    builder.cancelable = true;
                    builder.onCancelListener = dialog -> {
                        submitting = false;
                    };
                    builder.listener = new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm(boolean confirmed) {
                            if (confirmed) {
                                if (UserSession.isPriceVisible()) {
                                    PrintSignPopup psp = new PrintSignPopup(activity);
                                    psp.listener = signatureCallback;
                                    psp.show();
                                } else {
                                    UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                                    submitReceipt();
                                }
                            } else {
                                submitting = false;
                            }
                        }
                    };
                    builder.show();
                }
            };
        }
        // Only the method-choice path and the zero-amount path reach this post, and their dialog
        // work then runs on the main handler.
        handler.post(runnable);
    }

    /**
     * 提交收款
     */
    public void submitReceipt() {
        // A customer is required, and the check comes before the receipt id is made, so nothing is
        // saved without one.
        if (customer == null) {
            UiHelper.showMessage(getActivity(), "您没有选择客户。");
            submitting = false;
            return;
        }

        UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");

        // The same id goes to the save call and to the stored ticket record, which ties the two
        // together.
        UUID receiptId = GuidHelper.generateGuidNow();

        // Text from contactInput is trimmed and passed through sanitizeFileName before it is saved
        // as the receipt notes and printed after the remark label.
        final String notes = UiHelper.sanitizeFileName(contactInput.getText().toString().trim());

        // A positive amount is spread over the rows in table order, each row taking up to its je.
        // With 150 to collect and rows of je 100 and 80, the first row gets skje 100 and je 0,
        // leaving 50. The second gets skje 50 and je 30, and later rows are left untouched. Since
        // break only leaves the inner loop, each later table is entered and left at once.
        if (collectAmount.compareTo(BigDecimal.ZERO) > 0) {
            for (Table table : cardData.tables) {
                for (Row row : table.rows) {
                    if (collectAmount.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                    BigDecimal skje = row.getDecimal(row.table.getFieldIndex("je"), -1);
                    BigDecimal je;
                    if (collectAmount.compareTo(skje) >= 0) {
                        je = BigDecimal.ZERO;
                        collectAmount = collectAmount.subtract(skje);
                    } else {
                        // 收款金额不足，剩余部分留在 je 中
                        je = skje.subtract(collectAmount);
                        skje = collectAmount;
                        collectAmount = BigDecimal.ZERO;

                    }
                    row.values[row.table.getFieldIndex("je")] = je.toPlainString();
                    row.values[row.table.getFieldIndex("skje")] = skje.toPlainString();
                }
            }
        } else if (collectAmount.compareTo(BigDecimal.ZERO) < 0) {
            for (Table table : cardData.tables) {
                for (Row row : table.rows) {
                    if (collectAmount.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                    int sklx = row.getInt(row.table.getFieldIndex("sklx"));
                    BigDecimal je = row.getDecimal(row.table.getFieldIndex("je"), -1);
                    if (je.compareTo(BigDecimal.ZERO) > 0 && sklx != 0) {
                        continue;
                    }
                    BigDecimal skje = BigDecimal.ZERO;
                    switch (sklx) {
                        case 0:
                            // Example: collecting -30 against je 50 makes the amount 30, gives
                            // skje 30 and je 20, and ends the loop. Against je 20 instead, it
                            // gives skje 20 and je 0 and carries 10 on, now positive.
                            collectAmount = collectAmount.abs(); // 取绝对值
                            if (collectAmount.compareTo(je) <= 0) {
                                skje = collectAmount;
                                je = je.subtract(skje);
                                collectAmount = BigDecimal.ZERO;
                            } else {
                                collectAmount = collectAmount.subtract(je);
                                skje = je;
                                je = BigDecimal.ZERO;
                            }
                            break;
                        case 2:
                            // Here je is zero or below. Example: an amount of -30 is greater than
                            // je -50, so skje becomes -30 and je becomes -20. Against je -20 the
                            // amount carries -10 on, skje takes -20 and je becomes 0.
                            if (collectAmount.compareTo(je) > 0) {
                                skje = collectAmount;
                                je = je.subtract(skje);
                                collectAmount = BigDecimal.ZERO;
                            } else {
                                collectAmount = collectAmount.subtract(je);
                                skje = je;
                                je = BigDecimal.ZERO;
                            }
                            break;
                    }
                    // Every visited row is written back as plain strings, including rows whose
                    // sklx matched neither case.
                    row.values[row.table.getFieldIndex("je")] = je.toPlainString();
                    row.values[row.table.getFieldIndex("skje")] = skje.toPlainString();
                }
            }

        }

        try {
            // Network-type failures show a network message and any other exception shows its own
            // message; both return before sync, record or print.
            SalesQueries.saveCashReceipt(customer, signatureBitmap, cardData, notes, selectedCard, cardsById, receiptId);

        } catch (UnknownHostException | ConnectException | ExecutionException e) {

            UiHelper.dismissProgress();
            UiHelper.showMessage(getActivity(), "提交失败！\n网络状态差，请检查您的网络或稍后再试。");
            submitting = false;
            return;
        } catch (Exception e) {
            UiHelper.dismissProgress();
            UiHelper.showMessage(getActivity(), new StringBuilder("提交失败！").append(e.getMessage()).toString());
            submitting = false;
            return;
        }
        // Sync starts only after a successful save.
        SyncManager.start();

        StringBuilder sb = new StringBuilder();

        // Decides whether a placeholder for the print-count line goes into the ticket; it stays
        // true unless a template row turns it off.
        boolean printTimes = true;

        // The template's mbpz text is wrapped as the value of a "table" key so that ResultSet can
        // parse it; a parse error keeps the defaults.
        Table tempTable = SalesQueries.loadPrintModel(1);

        if (tempTable.getRowCount() > 0) {
            Row printManager = tempTable.getRow(0);
            Table mainTable = null;
            boolean parsed;
            try {
                ResultSet set = new ResultSet("{\"table\":" + printManager.getString(printManager.table.getFieldIndex("mbpz")) + "}");
                mainTable = set.getTable(0);
                parsed = true;
            } catch (Exception e) {
                parsed = false;
            }
            if (parsed) {
                boolean companyTitle = printManager.getBoolean("sfgsh");
                Row printBarRow = mainTable.findRow("name", "条码");
                int barRowType = 0;
                if (printBarRow != null) {
                    barRowType = printBarRow.getInt(printBarRow.table.getFieldIndex("type"));
                }
                Row printTitleRow = mainTable.findRow("name", "标题信息");
                String printTitle = "";
                if (printTitleRow != null) {
                    printTitle = printTitleRow.getString(printTitleRow.table.getFieldIndex("type"));
                }
                // A 打印次数 row whose type is anything but 1 turns off the print-count placeholder,
                // and a missing row keeps it.
                Row printTimesRow = mainTable.findRow("name", "打印次数");
                if (printTimesRow != null) {
                    if (printTimesRow.getInt(printTimesRow.table.getFieldIndex("type")) != 1) {
                        printTimes = false;
                    }
                }
                Row customerAddressRow = mainTable.findRow("name", "客户地址");
                int customerAddressType = 0;
                if (customerAddressRow != null) {
                    customerAddressType = customerAddressRow.getInt(customerAddressRow.table.getFieldIndex("type"));
                }
                Row expiredRow = mainTable.findRow("name", "产期");
                int printExpired = 0;
                if (expiredRow != null) {
                    printExpired = expiredRow.getInt(expiredRow.table.getFieldIndex("type"));
                }
                Row suggestSaleRow = mainTable.findRow("name", "建议零售价");
                int suggestSale = 0;
                if (suggestSaleRow != null) {
                    suggestSale = suggestSaleRow.getInt(suggestSaleRow.table.getFieldIndex("type"));
                }
                Row placeRow = mainTable.findRow("name", "保质期");
                int place = 0;
                if (placeRow != null) {
                    place = placeRow.getInt(placeRow.table.getFieldIndex("type"));
                }
                Row residualOrderRow = mainTable.findRow("name", "订货剩余量");
                if (residualOrderRow == null) {
                    residualOrderRow = mainTable.findRow("name", "订还货剩余量");
                }
                int residualOrder = 0;
                if (residualOrderRow != null) {
                    residualOrder = residualOrderRow.getInt(residualOrderRow.table.getFieldIndex("type"));
                }
                Row productPlaceRow = mainTable.findRow("name", "产地");
                int productPlace = 0;
                if (productPlaceRow != null) {
                    productPlace = productPlaceRow.getInt(productPlaceRow.table.getFieldIndex("type"));
                }

                Row customerBalanceRow = mainTable.findRow("name", "客户余额");
                int customerBalance = 0;
                if (customerBalanceRow != null) {
                    customerBalance = customerBalanceRow.getInt(customerBalanceRow.table.getFieldIndex("type"));
                }

                Row customerBalanceChartRow = mainTable.findRow("name", "客户余额明细");
                int customerBalanceChart = 0;
                if (customerBalanceChartRow != null) {
                    customerBalanceChart = customerBalanceChartRow.getInt(customerBalanceChartRow.table.getFieldIndex("type"));
                }

                Row customerResidualOrderRow = mainTable.findRow("name", "客户订货剩余量");
                if (customerResidualOrderRow == null) {
                    customerResidualOrderRow = mainTable.findRow("name", "客户订还货剩余量");
                }
                int customerResidualOrder = 0;
                if (customerResidualOrderRow != null) {
                    customerResidualOrder = customerResidualOrderRow.getInt(customerResidualOrderRow.table.getFieldIndex("type"));
                }

                Row specificationRow = mainTable.findRow("name", "规格型号");
                int specification = 0;
                if (specificationRow != null) {
                    specification = specificationRow.getInt(specificationRow.table.getFieldIndex("type"));
                }
                Row customerIntegralRow = mainTable.findRow("name", "客户积分");
                int customerIntegral = 0;
                if (customerIntegralRow != null) {
                    customerIntegral = customerIntegralRow.getInt(customerIntegralRow.table.getFieldIndex("type"));
                }
                Row printGiftRow = mainTable.findRow("name", "打印赠品价值");
                int printGift = 0;
                if (printGiftRow != null) {
                    printGift = printGiftRow.getInt(printGiftRow.table.getFieldIndex("type"));
                }
            }
        }

        ResultSet saveSet = this.cardData;
        Row cardRow = this.selectedCard;
        UUID customerId = customer.id;
        // The card column label starts as 刷卡 and becomes the chosen method's SKFSMC name when a
        // method was chosen; that name may be empty.
        String cardName = "刷卡";
        if (cardRow != null) {
            cardName = cardRow.getString(cardRow.table.getFieldIndex("SKFSMC"));
        }

        // Totals are summed as doubles: je, skje, yhje and YISK over tables 0 and 1, and only je
        // and skje over table 2.
        double totalGoodsJe = 0d, totalGoodsSkje = 0d, totalYisk = 0d, totalYhje = 0d;
        double discountGoodsJe = 0d, discountGoodsSkje = 0d;

        Table table = saveSet.getTable(0);
        for (Row row : table.rows) {
            totalGoodsJe += row.getDouble(row.table.getFieldIndex("je"), -1);
            totalGoodsSkje += row.getDouble(row.table.getFieldIndex("skje"), -1);
            totalYhje += row.getDouble(row.table.getFieldIndex("yhje"), -1);
            totalYisk += row.getDouble(row.table.getFieldIndex("YISK"), -1);
        }
        table = saveSet.getTable(1);
        for (Row row : table.rows) {
            totalGoodsJe += row.getDouble(row.table.getFieldIndex("je"), -1);
            totalGoodsSkje += row.getDouble(row.table.getFieldIndex("skje"), -1);
            totalYhje += row.getDouble(row.table.getFieldIndex("yhje"), -1);
            totalYisk += row.getDouble(row.table.getFieldIndex("YISK"), -1);
        }
        table = saveSet.getTable(2);
        for (Row row : table.rows) {
            discountGoodsJe += row.getDouble(row.table.getFieldIndex("je"), -1);
            discountGoodsSkje += row.getDouble(row.table.getFieldIndex("skje"), -1);
        }

        String customerName;
        String customerPhone;

        // A customer missing from the lookup prints with a blank name and phone.
        Row cusRow = SalesQueries.findCustomer(customerId);

        if (cusRow != null) {
            customerName = cusRow.getString(cusRow.table.getFieldIndex("khmc"));
            customerPhone = cusRow.getString(cusRow.table.getFieldIndex("dh"));
        } else {
            customerPhone = "";
            customerName = "";
        }

        // Ticket header: the centered shop header and title, then buyer, phone and the current
        // date-time, each line ended by CR LF.
        sb.append(String.format("%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元\r\n", UiHelper.centerTextDefault(AppConfig.getTicketHeader()), UiHelper.centerTextDefault("收/付款单"), customerName, customerPhone, DateUtils.getNowDateTime()));
        // The literal {打印次数} stays in the stored text and is replaced only in the copy sent to the
        // printer.
        if (printTimes) {
            sb.append("{打印次数}");
        }

        sb.append(UiHelper.centerTextWith("", "="));
        sb.append("\r\n");

        table = saveSet.getTable(0);
        if (table.getRowCount() > 0) {
            sb.append(UiHelper.centerTextWith("（收预收款）", "-"));
            sb.append("\r\n");
            // The card amount column, headed by the method name, appears only when a method was
            // chosen and its id is not 2401. The row format below applies the same test so that
            // header and columns match.
            if (cardRow != null) {
                if (cardRow.getInt(cardRow.table.getFieldIndex("skskfsid")) != 2401) {
                    sb.append("品牌，").append(cardName).append("，金额，应收，优惠").append("\r\n");
                } else {
                    sb.append("品牌，金额，应收，优惠\r\n");
                }
            } else {
                sb.append("品牌，金额，应收，优惠\r\n");
            }

            for (Row row : table.rows) {
                String row_display;
                if (cardRow != null) {
                    if (cardRow.getInt(cardRow.table.getFieldIndex("skskfsid")) != 2401) {
                        // Amounts are rounded half-up to two places, so a stored 12.345 prints as
                        // 12.35; with the card column a row reads brand, skje, JE, YISK, YHJE.
                        row_display = String.format("%1$s，%2$s，%3$s，%4$s，%5$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("skje"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YISK"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                    } else {
                        row_display = String.format("%1$s，%2$s，%3$s，%4$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YISK"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                    }
                } else {
                    row_display = String.format("%1$s，%2$s，%3$s，%4$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YISK"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                }
                sb.append(row_display);
            }
        }

        table = saveSet.getTable(1);
        if (table.getRowCount() > 0) {
            sb.append(UiHelper.centerTextWith("（收欠款）", "-"));
            sb.append("\r\n");
            // The card column follows the same rule as in the prepayment section, and this section
            // has no receivable column.
            if (cardRow != null) {
                if (cardRow.getInt(cardRow.table.getFieldIndex("skskfsid")) != 2401) {
                    sb.append("品牌，").append(cardName).append("，金额，优惠").append("\r\n");
                } else {
                    sb.append("品牌，金额，优惠\r\n");
                }
            } else {
                sb.append("品牌，金额，优惠\r\n");
            }

            for (Row row : table.rows) {
                String row_display;
                if (cardRow != null) {
                    if (cardRow.getInt(cardRow.table.getFieldIndex("skskfsid")) != 2401) {
                        row_display = String.format("%1$s，%2$s，%3$s，%4$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("skje"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                    } else {
                        row_display = String.format("%1$s，%2$s，%3$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                    }
                } else {
                    row_display = String.format("%1$s，%2$s，%3$s\r\n", row.getString(row.table.getFieldIndex("PPMC")), row.getDecimal(row.table.getFieldIndex("JE"), -1).setScale(2, RoundingMode.HALF_UP), row.getDecimal(row.table.getFieldIndex("YHJE"), -1).setScale(2, RoundingMode.HALF_UP));
                }
                sb.append(row_display);
            }
        }

        table = saveSet.getTable(2);
        if (table.getRowCount() > 0) {

            sb.append(UiHelper.centerTextWith("（付款）", "-"));

            sb.append("\r\n");
            sb.append("品牌，类型，金额\r\n");
            // Each payment line shows the account name, marked when sfzwysk is set, and the
            // negated sum of JE, YHJE and SKJE; JE -30, YHJE 0 and SKJE -5 print as 35.00.
            for (Row row : table.rows) {
                BigDecimal je = row.getDecimal(row.table.getFieldIndex("JE"), -1);
                BigDecimal yhje = row.getDecimal(row.table.getFieldIndex("YHJE"), -1);
                BigDecimal skje = row.getDecimal(row.table.getFieldIndex("SKJE"), -1);
                String row_display = String.format("%1$s，%2$s，%3$s\r\n",
                        row.getString(row.table.getFieldIndex("PPMC")),
                        row.getString(row.table.getFieldIndex("KMMC")) +
                                (row.getBoolean("sfzwysk") ? "(转预收款)" : ""),
                        je.add(yhje).add(skje).setScale(2, RoundingMode.HALF_UP)
                                .negate()
                                .toPlainString());
                sb.append(row_display);
            }
        }

        // Overall total is je + skje + yhje + YISK of tables 0 and 1, minus je and skje of table
        // 2. Example: one line with je 100, skje 50, yhje 5 and YISK 20, plus a payment with je
        // -30 and skje 0, gives overall 205. It also gives collected 100, card 50, receivable 20,
        // discount 5 and payments 30.
        String cardLabel = cardName.equals("") ? "刷卡" : cardName;
        String format = UiHelper.centerTextWith("", "-") + "\r\n总 合 计：%1$s元 " + cardLabel + "合计：%5$s元\r\n";
        format += "收款合计：%2$s元  应收款合计：%6$s元 优惠合计：%4$s元\r\n";
        format += "付款合计：%3$s元\r\n";
        sb.append(String.format(format,
                String.valueOf(NumberUtils.scaleDouble(totalGoodsJe + totalGoodsSkje + totalYhje + totalYisk - discountGoodsJe - discountGoodsSkje, 2)),
                String.valueOf(NumberUtils.scaleDouble(totalGoodsJe, 2)),
                String.valueOf(NumberUtils.scaleDouble(discountGoodsJe, 2).negate()),
                String.valueOf(NumberUtils.scaleDouble(totalYhje, 2)),
                String.valueOf(NumberUtils.scaleDouble(totalGoodsSkje - discountGoodsSkje, 2)),
                String.valueOf(NumberUtils.scaleDouble(totalYisk, 2))
        ));

        // Balance lines are added only when the ticket collects money, that is when table 0 or
        // table 1 has rows, and a zero total balance is left out.
        if (saveSet.getTable(0).getRowCount() > 0 || saveSet.getTable(1).getRowCount() > 0) {

            double customerBalance = SalesQueries.loadCustomerBalance(customerId).doubleValue();

            if (customerBalance != 0.0) {
                sb.append(String.format("客户总余额:%1$s元\r\n", NumberUtils.scaleDouble(customerBalance, 2)));
            }

            // The first table of getBrandBalances is walked brand by brand.
            Table salesRecords = SalesQueries.getBrandBalances(customerId).getTable(0);

            if (salesRecords.getRowCount() > 0) {
                // Brands whose JRYE rounds to zero are skipped; showBalanceDetail adds each
                // brand's prepaid and receivable figures to its line.
                for (Row dr : salesRecords.rows) {
                    BigDecimal jryskje = BigDecimal.valueOf(dr.getDouble(dr.table.getFieldIndex("JRYE"), -1)).setScale(2, RoundingMode.HALF_UP);

                    if (jryskje.compareTo(BigDecimal.ZERO) != 0) {
                        sb.append(UserSession.showBalanceDetail ? String.format("品牌：%1$s 余额:%2$s  预收款：%3$s  应收款：%4$s\r\n",
                                dr.getString(dr.table.getFieldIndex("PPMC")),
                                jryskje.setScale(2, RoundingMode.HALF_UP),
                                dr.getDecimal(dr.table.getFieldIndex("JRYSK"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString(),
                                dr.getDecimal(dr.table.getFieldIndex("JRYISK"), -1).setScale(2, RoundingMode.HALF_UP).toPlainString()) : String.format("品牌：%1$s 余额:%2$s\r\n",
                                dr.getString(dr.table.getFieldIndex("PPMC")),
                                jryskje.setScale(2, RoundingMode.HALF_UP)));
                    }
                }
            }

        }

        // The footer fills in the salesman phone, the salesman code, the session's loginTime
        // value, the notes and the configured ticket footer, and ends with a line of equals signs.
        sb.append(String.format("联系电话：%1$s，送货人：%2$s \r\n车牌号：%3$s，验收人签字：\r\n\r\n备注：%4$s\r\n%5$s\r\n" + UiHelper.centerTextWith("", "="), UserSession.getSalesmanPhone(), UserSession.salesmanCode, UserSession.loginTime, notes, AppConfig.getTicketFooter()));

        int printNumber;

        // The chosen copy count is saved to AppConfig only when its text differs from the stored
        // value.
        printNumber = JsonUtil.getCheckedIndex(printGroup);
        if (!(String.valueOf(printNumber).equals(AppConfig.getPrintNum()))) {
            AppConfig.setPrintNum(String.valueOf(printNumber));
        }

        // The stored record keeps the unprinted text with its placeholder, the converted signature
        // and the receipt id used by the save.
        String sign = JsonUtil.toBase64(signatureBitmap);
        Customer customer = this.customer;
        SalesQueries.insertDjnrRecord(customer.id, customer.name, sb.toString(), "收付款", 1, sign, receiptId);

        // Printing runs only for a positive count. The printer copy gets the print time and a
        // first-print label in place of the placeholder. A print error keeps the save and only
        // changes the progress text.
        if (printNumber > 0) {
            String content = sb.toString();
            content = content.replace("{打印次数}", new StringBuilder("打印时间：").append(DateUtils.getNowDateTime()).append("  第1次打印\r\n").toString());

            PrintQueue.reset();
            UiHelper.showProgress("正在进行打印......！");
            try {
                UiHelper.showPrintJob(activity, content, AppConfig.getPrinterMac(), true, printNumber, signed);
            } catch (Exception ex) {
                UiHelper.showProgress("数据提交成功，打印失败！如需可在收付款查询中再次打印。");
            }
        }

        cardData.clear();

        // Two fragments are popped on the UI thread; the toast and the cleared flag follow.
        activity.runOnUiThread(() -> {
            activity.popFragment(false, null, true);
            activity.popFragment(true, "1", true);
        });
        UiHelper.dismissProgress();
        UiHelper.showToast("提交成功！");
        submitting = false;

        // The finished broadcast goes out after a one-second delay.
        sendBroadcastDelayed("action.ixrilor.caiwu.shoufukuan.finished", null, 1, TimeUnit.SECONDS);
    }

    public Customer customer = null;

    /**
     * Drives the signature popup. A confirmed drawing is scaled, stamped and saved before
     * submitReceipt runs, and Reset clears the pad. Cancel submits without taking a new signature,
     * so signatureBitmap keeps whatever it held before.
     */
    public PrintSignPopup.PrintSignListener signatureCallback = new PrintSignPopup.PrintSignListener() {
        @Override
        public void onConfirm(DrawCustomerView signView, PopupWindow window) {
            // An empty pad keeps the popup open with a hint; a null bitmap from the pad returns
            // without submitting.
            if (signView.hasDrawn) {
                Bitmap orders = signView.getChartBitmap();
                if (orders == null) {
                    return;
                }
                // The drawing passes through scaleBitmap with 550 and 80. The current date-time is
                // then drawn as size-18 text, 170 pixels from the right edge and 8 above the
                // bottom. clone is the same object, so the stamp lands on signatureBitmap itself.
                signatureBitmap = JsonUtil.scaleBitmap(orders, 550d, 80d);

                // 在bitmap上绘制时间信息
                Bitmap clone = signatureBitmap;

                Canvas canvas = new Canvas(clone);
                Paint p = new Paint();
                p.setTextSize(18);
                p.setStyle(Paint.Style.FILL);
                canvas.drawText(DateUtils.getNowDateTime(), clone.getWidth() - 170, clone.getHeight() - 8, p);

                // The stamped bitmap is saved under signName and marked as signed before the
                // submit, and the popup is dismissed only after submitReceipt returns.
                JsonUtil.saveBitmap(signatureBitmap, "signName");
                signed = true;
                UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
                submitReceipt();
                window.dismiss();
            } else {
                UiHelper.showToast("您还没有签名!");
            }
        }

        @Override
        public void onReset(DrawCustomerView signView) {
            signView.clear();
        }

        @Override
        public void onCancel(DrawCustomerView signView) {
            // 不签名直接提交
            UiHelper.showLoading(activity, "结账打印", "正在提交,请稍候...");
            submitReceipt();
        }
    };

    /**
     * Receives the POS result. Amounts come back in cents and are shown in yuan, so 1234 reads as
     * 12.34. Success goes straight to submitReceipt without the signature popup.
     */
    public PaymentProvider.PaymentListener payCallback = new PaymentProvider.PaymentListener() {
        @Override
        public void onFailure(PaymentRequest result) {
            UiHelper.showMessage(getActivity(), new StringBuilder("很遗憾，支付失败！支付金额为：").append((double) result.amount / 100).append("元").toString());
            UiHelper.dismissProgress();
        }

        @Override
        public void onSuccess(PaymentRequest result) {
            UiHelper.showToast(new StringBuilder("恭喜，支付成功！支付金额为：").append((double) result.amount / 100).append("元").toString());
            UiHelper.dismissProgress();
            submitReceipt();
        }
    };

    public final void refreshList() {
        // Payment methods are reloaded into the adapter unless the session's getBulkLimit value
        // equals 2401, in which case the list stays as it was.
        if (UserSession.getBulkLimit() != 2401) {
            Table paymentTypes = SalesQueries.loadPaymentTypes();
            listAdapter.setDataTable(paymentTypes);
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 下载刷卡数据
     */
    public void downloadCardData() {
        UiHelper.showLoading(activity, "数据下载", "正在下载刷卡数据，请稍候......");
        try {
            // The download uses a fixed early start date. The list is then refreshed and
            // confirmCollection runs again, so a successful download resumes the collection. Any
            // exception is shown, and the progress closes in finally either way.
            ArchiveDownloader archiveDownloader = new ArchiveDownloader(activity);
            archiveDownloader.downloadCardRates("1900-01-01");
            refreshList();
            confirmCollection();
        } catch (Exception ex) {
            UiHelper.showMessage(activity, ex.getMessage());
        } finally {
            UiHelper.dismissProgress();
        }
    }
}
