package app.checkout.en;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import com.ixrilor.fenxiao.bean.PZTOrderDetail;

import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.net.Settings2;
import app.dialog.BaseFragment;
import app.util2.AppUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.GuidHelper;
import app.util2.PrintQueue;
import app.util2.UiHelper;
import app.adapter.SelectableItemAdapter;
import app.core.main.config.AppConfig;
import app.config.ProductInfo;
import app.config.ReceiptFormatter;
import app.config.UserSession;
import app.sales.Bill2;
import app.sales.CompanyProfile;
import app.sales.Customer;
import app.sales.PztOrderSubmitter;
import app.sales.ReceivableBill;
import app.core.main.model.ReceivableItem;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.query.ArchiveDownloader;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class CardPayment extends BaseFragment {

    public SelectableItemAdapter adapter;
    public RadioButton cashRadio;
    public RadioButton cashRadio2;
    public RadioButton cardRadio;
    public EditText amountInput;
    public TextView amountView;
    public EditText remarkInput;
    public LinearLayout bottomLayout;
    public Spinner paymentSpinner;
    public LinearLayout cardPanel;
    public TextView changeLabel;
    public UUID customerId;
    public UUID accountId;
    public UUID groupId;
    public UUID detailId;
    public UUID cashBrandId;
    public UUID batchId;
    public BigDecimal cashAmount;
    public String cardLabel;
    public ResultSet saleGroups;
    public Customer order;
    public BigDecimal discount;
    public UUID printId;
    public boolean hasSignature;
    public Bitmap qrBitmap;
    public Table activeTable;
    public int itemIndex;
    public boolean hasCash;
    public boolean hasCredit;
    public CompanyProfile settings;
    public boolean isCancelled;

    public void showPrintPreview() {
        Table ppgTable2;
        Table ptTable2;
        // An empty company, warehouse or customer id stops the preview before any table is
        // touched.
        if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "公司对应错误，请核实！");
            return;
        }
        if (UserSession.warehouseId.compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "仓库对应错误，请核实！");
            return;
        }
        if (AppConfig.getCustomerId().compareTo(GuidHelper.emptyGuid()) == 0) {
            UiHelper.showMessage(activity, "客户信息异常，请核实！");
            return;
        }
        UiHelper.showLoading(activity, "打印预览", "正在创建预览界面(0%)...");
        // The progress counter is shared by both receipt sections, so the percent runs across both
        // calls and can pass 100 when each section reports its own total.
        itemIndex = 0;
        // The payment and active tables are cloned so that distributeAmounts changes only the
        // preview copies and not the live tables.
        Table ppgTable = getPaymentTable();
        if (ppgTable != null) {
            ppgTable2 = getPaymentTable().clone();
        } else {
            ppgTable2 = null;
        }
        if (activeTable != null) {
            ptTable2 = activeTable.clone();
        } else {
            ptTable2 = null;
        }
        distributeAmounts(ppgTable2, ptTable2);
        BigDecimal creditSales = BigDecimal.ZERO;
        BigDecimal returned = BigDecimal.ZERO;
        BigDecimal exchangeTotal = BigDecimal.ZERO;
        BigDecimal alsoTotal = BigDecimal.ZERO;
        BigDecimal totalMinus = BigDecimal.ZERO;
        // Consignment and Handle totals are read from fixed table positions 0 and 1, and BackStock
        // from position 2. Each total is discounted by the customer rate only inside the session
        // date range.
        if ((saleGroups.getTable(0).name.equals("Consignment") && saleGroups.getTable(0).getRowCount() > 0) || (saleGroups.getTable(1).name.equals("Handle") && saleGroups.getTable(1).getRowCount() > 0)) {
            if (UserSession.isInDateRange()) {
                creditSales = saleGroups.getTable(0).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
            if (UserSession.isInDateRange()) {
                exchangeTotal = saleGroups.getTable(1).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
        }
        for (int i = 0; i < saleGroups.getTableCount(); i++) {
            if (saleGroups.getTable(i).name.equals("Also") && saleGroups.getTable(i).getRowCount() > 0 && UserSession.isInDateRange()) {
                alsoTotal = saleGroups.getTable(i).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
            }
        }
        if (saleGroups.getTable(2).name.equals("BackStock") && saleGroups.getTable(2).getRowCount() > 0 && UserSession.isInDateRange()) {
            returned = saleGroups.getTable(2).sumField("jf", 2).multiply(AppConfig.getCustomerDiscount());
        }
        if (UserSession.isInDateRange()) {
            // Net amount is consignment plus exchange plus also, minus returns. Outside the date
            // range it stays zero.
            totalMinus = creditSales.add(exchangeTotal).subtract(returned).add(alsoTotal);
        }
        StringBuilder sb = new StringBuilder();
        ReceiptFormatter format = new ReceiptFormatter(1);
        format.printBarcode = hasCredit;
        format.appendSalesReceipt(
                sb,
                saleGroups,
                ppgTable2,
                totalMinus,
                amountInput.getText().toString(),
                "(草稿)",
                AppConfig.getOperatorName(),
                order.id,
                "刷卡",
                null,
                ptTable2,
                (current, total) -> {
                    itemIndex++;
                    double percent = 100.0 * itemIndex / total;
                    int p = (int) percent;
                    UiHelper.showProgress("正在创建预览界面(" + p + "%)...");
                });
        appendReceipt(sb, totalMinus, "(草稿)", (current, total) -> {
            itemIndex++;
            double percent = 100.0 * itemIndex / total;
            int p = (int) percent;
            UiHelper.showProgress("正在创建预览界面(" + p + "%)...");
        });
        UiHelper.dismissProgress();
        String receipt = sb.toString();
        String printDate = String.valueOf(DateUtils.getNowDateTime());
        String ss = new StringBuilder("打印时间：").append(printDate).append("\r\n").toString();
        receipt = receipt.replace("{打印次数}", ss);
        final String receipt2 = receipt;
        UiHelper.showPreviewDialog(activity, receipt, new UiHelper.PrintCallback() {
            @Override
            public void onConfirm() {
                try {
                    UiHelper.showLoading(activity, "打印预览", "正在打印......");
                    PrintQueue.prepare();
                    UiHelper.showPrintJob(activity, receipt2, AppConfig.getPrinterMac(), true, 1, false);
                    isCancelled = false;
                    UiHelper.dismissProgress();
                    UiHelper.showToast("打印完成");
                } catch (Exception e) {
                    isCancelled = false;
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");
                    SalesQueries.writeLog("销售结账打印预览", e.toString(), true);
                }
            }

            @Override
            public void onCancel() {
                isCancelled = false;
                UiHelper.dismissProgress();
            }
        });
    }

    public void downloadData() {
        // Downloading is refused while unsynced local data exists, so that the full download does
        // not overwrite pending records.
        if (SalesQueries.hasUnsyncedData(UserSession.salesmanGuid)) {
            UiHelper.showMessage(activity, "终端有待上传数据，请先到数据上传模块进行手动上传");
            return;
        }

        UiHelper.showLoading(activity, "数据下载", "正在下载刷卡数据，请稍候......");
        try {
            // Downloading from "1900-01-01" fetches the whole archive, not just the changes since
            // the last download.
            new ArchiveDownloader(activity).downloadSince("1900-01-01");

            Table template_table = SalesQueries.queryCardRecords();
            adapter.setDataTable(template_table);
            adapter.notifyDataSetChanged();

            submitPayment();

        } catch (Exception e) {
            UiHelper.showMessage(activity, e.getMessage());
        } finally {
            UiHelper.dismissProgress();
        }
    }

    /**
     * Matches on the PPID column and returns the first match, or null when there is none.
     */
    public final Row findItemById(Table table, UUID productId) {
        for (Row row : table.rows) {
            if (productId.compareTo(row.getUuid(row.table.getFieldIndex("PPID"))) == 0) {
                return row;
            }
        }
        return null;
    }

    /**
     * Builds and stores the final receipt, optionally prints it, clears the current sale, and
     * uploads bills to 票证通 when hasCash is set. The success toast is shown even if printing or the
     * upload failed.
     */
    public static void submitSale(CardPayment fragment, Table ppgTable, Table ptTable, SalesBillDraft cardDraft) {
        SyncManager.start();
        int printCount;
        StringBuilder sb = new StringBuilder();
        // The barcode is the compact timestamp plus a two-digit counter that wraps at 100. For
        // example, pageMode 105 gives suffix "05". pageMode is advanced on every call.
        AppConfig.barCode = DateUtils.getNowCompact() + String.format("%02d", (AppConfig.pageMode++) % 100);
        int paySel = 1;
        ReceiptFormatter format = new ReceiptFormatter(paySel);
        format.printBarcode = fragment.hasCredit;
        format.appendSalesReceipt(
                sb,
                fragment.saleGroups,
                ppgTable,
                cardDraft.totalAmount,
                fragment.amountInput.getText().toString(),
                "",
                AppConfig.getOperatorName(),
                fragment.order.id,
                fragment.cardLabel,
                null,
                ptTable,
                null);
        fragment.appendReceipt(sb, cardDraft.totalAmount, "", null);
        // 打印份数，0 表示不打印
        if (fragment.cardRadio.isChecked()) {
            printCount = 0;
        } else if (fragment.cashRadio2.isChecked()) {
            printCount = 1;
        } else {
            printCount = fragment.cashRadio.isChecked() ? 2 : 0;
        }
        if (!String.valueOf(printCount).equals(AppConfig.getPrintNum())) {
            AppConfig.setPrintNum(String.valueOf(printCount));
        }
        String receipt;
        try {

            String qrCode = d.t.b0.a(fragment.qrBitmap);

            UUID customerId = fragment.order.id;
            Row customerRecord = SalesQueries.loadCustomerInfo(fragment.order.id).getRow(0);
            String customerName = customerRecord.getString(customerRecord.table.getFieldIndex("khmc"));
            // The record type passed to insertDjnrRecord is 2 when at least one copy will be
            // printed and 1 otherwise. The printer is only contacted in the first case.
            boolean isCard = printCount > 0;
            // The receipt text is stored before the "{打印次数}" placeholder is replaced, so the saved
            // copy keeps the placeholder.
            SalesQueries.insertDjnrRecord(customerId, customerName, sb.toString(), "销售单", isCard ? 2 : 1, qrCode, cardDraft.id);

            receipt = sb.toString();
            String printDate = new StringBuilder().append("打印时间：").append(DateUtils.getNowDateTime()).toString();
            String ss = new StringBuilder().append(printDate).append("  第1次打印").append("\r\n").toString();
            receipt = receipt.replace("{打印次数}", ss);
            if (isCard) {
                UiHelper.showProgress("正在打印......");
                PrintQueue.prepare();
                String printerMac = AppConfig.getPrinterMac();
                boolean append = true;
                UiHelper.showPrintJob(fragment.activity, receipt, printerMac, append, printCount, fragment.hasSignature);
            }

        } catch (Exception ex) {
            SalesQueries.writeLog("打印失败！", ex.getMessage());
            UiHelper.showMessage(fragment.getActivity(), "打印失败！请确认打印机已开机或蓝牙连接正常。");
        }

        // Clearing the in-memory sale rows and the temp outbound rows for this customer happens
        // whether or not printing succeeded.
        for (int i = 0; i < fragment.saleGroups.getTableCount(); i++) {
            fragment.saleGroups.getTable(i).rows.clear();
        }
        AppConfig.setSaleDetailFragment((SaleDetailFragment) null);

        String sql = "delete from xs_ckcbtemp where khid = ? and djdymk = ? ";
        DbUtils.executeStatement(sql, new String[]{fragment.order.id.toString(), "车销出库"});

        if (fragment.hasCash) {
            // The map is keyed by bill id, so every bill in every line group is uploaded at most
            // once. Bills with no pzt-enabled products are skipped because buildPztOrder returns
            // null for them.
            HashMap<UUID, PztOrderSubmitter> uploadMap = new HashMap<UUID, PztOrderSubmitter>();
            if (cardDraft.goodsLines != null && cardDraft.goodsLines.size() > 0) {
                for (Bill2 order : cardDraft.goodsLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter submitter = fragment.buildPztOrder(list);
                    if (submitter != null) {
                        uploadMap.put(order.id, submitter);
                    }
                }
            }
            if (cardDraft.returnLines != null && cardDraft.returnLines.size() > 0) {
                for (Bill2 order : cardDraft.returnLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter cashBill = fragment.buildPztOrder(list);
                    if (cashBill != null) {
                        uploadMap.put(order.id, cashBill);
                    }
                }
            }
            if (cardDraft.exchangeLines != null && cardDraft.exchangeLines.size() > 0) {
                for (Bill2 order : cardDraft.exchangeLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter cashBill = fragment.buildPztOrder(list);
                    if (cashBill != null) {
                        uploadMap.put(order.id, cashBill);
                    }
                }
            }
            if (cardDraft.giftLines != null && cardDraft.giftLines.size() > 0) {
                for (Bill2 order : cardDraft.giftLines) {
                    List<SalesDetail2> list = order.details;
                    PztOrderSubmitter submitter = fragment.buildPztOrder(list);
                    if (submitter != null) {
                        uploadMap.put(order.id, submitter);
                    }
                }
            }
            StringBuilder errorMessage = new StringBuilder();
            UiHelper.showProgress("正在同步到票证通......");
            boolean result = true;
            // A response code of 0 or above counts as success. A null response or a negative code
            // marks the whole upload as failed and adds a line to the error text.
            for (UUID itemId : uploadMap.keySet()) {
                Settings2 json = uploadMap.get(itemId).submit(itemId);
                if (json != null) {
                    if (json.code >= 0) continue;
                    errorMessage.append(json.name).append("\n");
                } else {
                    errorMessage.append("同步失败！").append("\n");
                }
                result = false;
            }
            if (!result) {
                String prompt = fragment.getString(com.ixrilor.fenxiao.R.string.pzt_upload_error);
                UiHelper.showMessage(fragment.getActivity(), new StringBuilder().append(prompt).append("\n").append(errorMessage.toString()).toString());
            } else {
                boolean blnInstall = AppUtils.isPackageInstalled(fragment.getResources().getString(com.ixrilor.fenxiao.R.string.pzt_app_package_name));
                if (blnInstall) {
                    fragment.showPztAppDialog();
                } else {
                    UiHelper.showToastById(com.ixrilor.fenxiao.R.string.pzt_upload_ok);
                }
            }
            SyncManager.start();
        }
        UiHelper.showToast("提交成功！");
    }

    /**
     * Marks every visit record for sync and checks all of its items. It then applies result table
     * 2 to each bill group, which includes otherLines, unlike the upload in submitSale.
     */
    public static void applySubmitResult(CardPayment fragment, SalesBillDraft draft, Settings2 result) {
        for (ReceivableBill bill : draft.visitRecords) {
            bill.needsSync = true;
            Iterator<ReceivableItem> iterator = bill.getItems().iterator();
            while (iterator.hasNext()) {
                iterator.next().checked = true;
            }
        }

        Table resultTable = result.data.getTable(2);

        if (draft.goodsLines != null && draft.goodsLines.size() > 0) {
            for (Bill2 order2 : draft.goodsLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.returnLines != null && draft.returnLines.size() > 0) {
            for (Bill2 order2 : draft.returnLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.exchangeLines != null && draft.exchangeLines.size() > 0) {
            for (Bill2 order2 : draft.exchangeLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.giftLines != null && draft.giftLines.size() > 0) {
            for (Bill2 order2 : draft.giftLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }

        if (draft.otherLines != null && draft.otherLines.size() > 0) {
            for (Bill2 order2 : draft.otherLines) {
                fragment.applyBillResult(order2, resultTable);
            }
        }
    }

    /**
     * Decides whether a bill keeps its id or gets a new one. groupId is the CKLXID bill type, and
     * table is the bill's row set, which may be flagged as new.
     */
    public final UUID resolveId(UUID oldId, UUID customerId, int groupId, Table table) {
        // An empty old id always yields a fresh id. A non-empty old id with an empty customer id
        // is returned unchanged, with no database check.
        if (!oldId.equals(GuidHelper.emptyGuid())) {
            if (customerId.equals(GuidHelper.emptyGuid())) {
                return oldId;
            }
            // If no order with this id exists locally, control falls through and a fresh id is
            // generated.
            if (SalesQueries.loadOrder(oldId).getRowCount() > 0) {
                UUID printId = this.printId;
                List<UUID> idList = new ArrayList<>();
                //检查销售开单单据打印次数是否大于1
                Table orders = DbUtils.query("SELECT ID FROM XS_CKZB WHERE PRINTID = ? AND CKLXID = ?", new String[]{printId.toString(), String.valueOf(groupId)}).getTable(0);
                for (Row order : orders.rows) {
                    UUID id = order.getUuid(order.table.getFieldIndex("ID"));
                    idList.add(id);
                }
                // XS_CKZB is queried by print id and type, and rows are counted in pairs, so a
                // count of 4 rows gives 2 prints. A count of 2 or 3 gives 1 and the old id is
                // kept.
                int printedCount = idList.size() / 2;
                // Type 312 is counted one row per print, so 2 rows with this type already count as
                // 2 prints.
                if (groupId == 312) {
                    printedCount = idList.size();
                }
                // After more than one print the bill gets a fresh id, and every row in the table
                // is flagged isNew so it is saved as new rather than overwriting the printed bill.
                if (printedCount > 1) {
                    oldId = GuidHelper.generateGuidNow();
                    for (Row row2 : table.rows) {
                        row2.setBoolean("isNew", true);
                    }
                }
                return oldId;
            }
        }
        // A fresh id is the fallback both for an empty old id and for an id with no stored order.
        return GuidHelper.generateGuidNow();
    }

    /**
     * Converts sale details into a 票证通 order, using the fragment's settings and order for the
     * token and entity code.
     */
    public final PztOrderSubmitter buildPztOrder(List<SalesDetail2> allItems) {
        PztOrderSubmitter submitter = new PztOrderSubmitter();
        for (SalesDetail2 saleItem : allItems) {
            ProductInfo productInfo = new ProductInfo(saleItem.productId);
            if (!productInfo.pztEnabled) {
                continue;
            }
            PZTOrderDetail item = new PZTOrderDetail();
            // Only the first comma-separated barcode is used. split with -1 keeps empty fields, so
            // a leading comma yields an empty code.
            item.setProcode(productInfo.barcodes.split(",", -1)[0]);
            item.setProname(productInfo.name);
            item.setProSpec(productInfo.spec);
            item.setValiddate(productInfo.validDate);
            item.setProUnit(productInfo.unit);
            item.setProIpc(saleItem.printDate);
            // countMode 2 replaces the sold quantity with a fixed count, and priceMode 2 replaces
            // the unit price with a fixed price. Total is always price times count, so a fixed
            // price of 3 and a count of 4 give 12.
            if (settings.getPztConfig().countMode == 2) {
                item.setProCount(settings.getPztConfig().fixedCount);
            } else {
                // intValue truncates fractional quantities, so 2.7 is sent as 2.
                item.setProCount(saleItem.quantity.intValue());
            }
            int d = settings.getPztConfig().priceMode;
            if (d == 2) {
                item.setPrice(settings.getPztConfig().fixedPrice);
            } else {
                item.setPrice(saleItem.unitPrice);
            }
            item.setTotal(item.getPrice().multiply(new BigDecimal(new StringBuilder("").append(item.getProCount()).toString())));
            submitter.details.add(item);
        }
        // Returns null when no detail line is pzt-enabled, so callers skip that bill.
        if (submitter.details.size() > 0) {
            submitter.token = settings.getPztConfig().token;
            submitter.entityCode = order.businessLicense;
            return submitter;
        }
        return null;
    }

}
