/*
 * Handles the outcome of submitting a vehicle return order as an RxJava Observer, tied to one
 * ReturnOrderFragment and its cart of four row tables. onSubscribe shows a loading dialog and
 * onNext builds the receipt text from the cart tables. onNext then stores that text through
 * SalesQueries.insertDjnrRecord, starts the sync, broadcasts a new-order action and, if a print
 * count was chosen, sends the text to the printer. onComplete empties every cart table, pops the
 * fragments, deletes the customer's temporary return rows and shows a success toast. onError
 * clears the fragment's submitting flag and re-enables its reset button so the user can submit
 * again.
 */
package app.refund;

import android.os.Message;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.util2.DateUtils;
import app.util2.PrintQueue;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.config.PrintMode;
import app.config.ProductInfo;
import app.config.UserSession;
import app.config.AppConfig;
import app.config.ReceiptFormatter;


import java.math.BigDecimal;
import java.util.Iterator;
import java.util.UUID;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Callbacks arrive in Rx order: onSubscribe, then onNext, then onComplete or onError; the cart
 * mutated in onNext is the same object cleared in onComplete.
 */
public class RefundOrderTask implements Observer {
    /**
     * The fragment's customer, tag, notes, radio buttons and reset button are all read or changed
     * here, along with its host activity.
     */
    public final ReturnOrderFragment activity;
    /**
     * Tables 0 to 3 of this result set are the receipt sections; the same indexes select entries
     * of the fragment's tabNotes.
     */
    public final ResultSet cart;

    public RefundOrderTask(ReturnOrderFragment activity, ResultSet cart) {
        this.activity = activity;
        this.cart = cart;
    }

    @Override
    public void onComplete() {
        for (Table t : cart.tables) t.rows.clear();

        // The fragment pops go through runOnUiThread so they work whichever thread delivers this
        // callback; the second pop carries a Message whose what is 2.
        activity.activity.runOnUiThread(() -> {
            activity.activity.popFragment(false, null, true);
            Message m2 = new Message();
            m2.what = 2;
            activity.activity.popFragment(true, m2, true);
        });

        AppConfig.setInventoryRecord(null);
        // Removes this customer's rows whose djdymk equals the vehicle return label, using bound
        // parameters rather than string concatenation.
        DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ", new String[]{
                activity.customer.id.toString(),
                "车辆退货"});
        UiHelper.showToast("车辆退货提交成功！");
        // The progress dialog shown in onSubscribe is closed here on success; onError and a failed
        // print close it on their paths.
        UiHelper.dismissProgress();
    }

    @Override
    public void onNext(Object result) {
        Integer selTag = (Integer) result;
        final ReturnOrderFragment parentFrg = activity;
        ResultSet aryRestItemBills = cart;
        // The selected tag id is read before formatting and is passed to insertDjnrRecord as the
        // record's tag.
        UUID curTagId = parentFrg.selectedItemTag.id;
        // Removal goes through the iterator so the list can change while it is walked; rows
        // flagged isjrthh are dropped from table 1 of the cart itself, not just from the printout.
        Iterator<Row> iter = aryRestItemBills.getTable(1).rows.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            if (row.getBoolean("isjrthh")) iter.remove();
        }
        StringBuilder strBulder = new StringBuilder();
        // When the formatter with argument 3 reports loaded, the custom layout below fills the
        // builder; otherwise it stays empty and the fallbacks after the layout take over.
        ReceiptFormatter pf = new ReceiptFormatter(3);
        String[] tabNotes = parentFrg.tabNotes;
        if (pf.loaded) {
            strBulder.append(UiHelper.centerTextDefault(AppConfig.getTicketHeader()) + "\r\n");
            strBulder.append(UiHelper.centerTextDefault(pf.titleText) + "\r\n");
            strBulder.append(ValueHelper.appendTwoReturn(ValueHelper.newBuilder("退货车辆："), UserSession.loginTime, "\r\n"));
            strBulder.append(ValueHelper.newBuilder("申请日期：").append(DateUtils.getNowDateTime()).append("\r\n").toString());
            // The {打印次数} placeholder stays in the stored text and is replaced with the print time
            // only in the printed copy.
            if (pf.showPrintCount) strBulder.append("{打印次数}");
            strBulder.append(UiHelper.centerTextWith("", "="));
            strBulder.append("\r\n");
            // BM9000 printers get a fixed column header; headerEnabled chooses quantity-first or
            // quantity-last column order.
            if (AppConfig.getPrinterType() == PrintMode.BM9000) {
                if (pf.headerEnabled) {
                    strBulder.append(" 商品     数量     单价    金额\r\n");
                } else {
                    strBulder.append(" 商品     单价     金额    数量\r\n");
                }
            } else {
                // Remaining width is shared as three equal gaps: with a line width of 32 and label
                // widths 7, 4, 4 and 4, the labels end at 19, leaving 13, so each gap is 13 / 3 =
                // 4; a non-positive remainder gives gaps of 0.
                int maxLineWitdh = UiHelper.getLineWidth();
                int iFirstLength = UiHelper.measureWidth("   商品");
                int iSecondLength = iFirstLength + UiHelper.measureWidth("数量");
                int iThirdLength = iSecondLength + UiHelper.measureWidth("单价");
                int iForthLength = iThirdLength + UiHelper.measureWidth("金额");
                int iRestLnegh = maxLineWitdh - iForthLength;
                String spaceBlk = UiHelper.centerText("", iRestLnegh > 0 ? iRestLnegh / 3 : 0);
                boolean isDisPlayNum = pf.headerEnabled;
                strBulder.append("   商品" + spaceBlk);
                if (isDisPlayNum) {
                    ValueHelper.appendFour(strBulder, "数量", spaceBlk, "单价", spaceBlk);
                    strBulder.append("金额");
                } else {
                    ValueHelper.appendFour(strBulder, "单价", spaceBlk, "金额", spaceBlk);
                    strBulder.append("数量");
                }
                strBulder.append("\r\n");
            }
            // This line width drives every wrapping and padding calculation in the item loops.
            int iLinWith = UiHelper.getLineWidth();
            // These grand totals collect the big, middle and small unit counts and the amount
            // across all printed tables for the footer.
            int total = 0, midTotal = 0, smallTotal = 0;
            BigDecimal sumAmount = BigDecimal.ZERO;
            // headerEnabled prints each item over several lines (name and barcode, then quantity,
            // price and amount); the else branch prints one compact line per item.
            if (pf.headerEnabled) {
                int large = 0, middle = 0, small = 0, total1 = 0;
                String strTagDesc = "";
                for (int i = 0; i < 4; i++) {
                    Table rows = cart.getTable(i);
                    // Tables 2 and 3 are printed only while isDownloadBusy is true, and tables
                    // without rows are skipped entirely, including their notes and subtotal.
                    if (!UserSession.isDownloadBusy && (i == 2 || i == 3)) continue;
                    if (cart.getTable(i).getRowCount() == 0) {
                        continue;
                    }
                    // The section label depends on the table index; table 1 shows loginTime
                    // instead of a fixed label when isDownloadBusy is false.
                    strTagDesc = i == 0 ? "今日退货" : (i == 1 ? (UserSession.isDownloadBusy ? "正常库" : UserSession.loginTime) : (i == 2 ? "处理库" : (i == 3 ? "退货库" : strTagDesc)));
                    String Tag = "(" + strTagDesc + "产品信息)";
                    strBulder.append(UiHelper.centerTextWith(Tag, "-"));
                    strBulder.append("\r\n");
                    // The formatter returns two header strings for the table; ops[0] goes before
                    // the warehouse text and ops[1] on its own line, each omitted when empty.
                    String[] ops = pf.buildOrderHeader(rows);
                    // The warehouse is looked up per table: table 1 by route group id, table 2 by
                    // region id through findWarehouse, table 3 by category id; table 0 gets no
                    // warehouse text.
                    if (pf.showReturnWarehouse) {
                        if (!ops[0].isEmpty()) {
                            strBulder.append(ops[0]);
                            strBulder.append("    ");
                        }
                        Row warehouseRow;
                        if (i == 1) {
                            warehouseRow = SalesQueries.getWarehouse(AppConfig.getRouteGroupId());
                            // A missing warehouse row, or one with sfzf set, prints the label with
                            // an empty name.
                            if (warehouseRow == null || warehouseRow.getBoolean("sfzf"))
                                strBulder.append("退入仓库：\r\n");
                            else {
                                strBulder.append("退入仓库：");
                                ValueHelper.appendFieldWithSuffix(warehouseRow.table, "ckmc", warehouseRow, strBulder, "\r\n");
                            }

                        } else if (i == 2) {
                            warehouseRow = SalesQueries.findWarehouse(AppConfig.getRegionUuid());
                            if (warehouseRow == null || warehouseRow.getBoolean("sfzf"))
                                strBulder.append("退入仓库：\r\n");
                            else {
                                strBulder.append("退入仓库：");
                                ValueHelper.appendFieldWithSuffix(warehouseRow.table, "ckmc", warehouseRow, strBulder, "\r\n");
                            }
                        } else if (i == 3) {
                            warehouseRow = SalesQueries.getWarehouse(AppConfig.getCategoryId());
                            if (warehouseRow == null || warehouseRow.getBoolean("sfzf"))
                                strBulder.append("退入仓库：\r\n");
                            else {
                                strBulder.append("退入仓库：");
                                ValueHelper.appendFieldWithSuffix(warehouseRow.table, "ckmc", warehouseRow, strBulder, "\r\n");
                            }
                        }
                    } else {
                        if (!ops[0].isEmpty()) strBulder.append(ops[0]).append("    \r\n");
                    }
                    if (!ops[1].isEmpty()) strBulder.append(ops[1]).append("\r\n");
                    // Per-table counters restart here so each section's subtotal covers only its
                    // own rows.
                    large = 0;
                    middle = 0;
                    small = 0;
                    int num = 1;
                    BigDecimal amount = BigDecimal.ZERO;
                    for (int r = 0; r < cart.getTable(i).getRowCount(); r++) {
                        Row row = cart.getTable(i).getRow(r);
                        // Product details are loaded per row here only for the storage location
                        // printed further down.
                        ProductInfo goodsInfo = new ProductInfo(row.getUuid(row.table.getFieldIndex("ProductId")));
                        String strItemInfo = "";
                        strItemInfo = ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, new StringBuilder(), " ");
                        if (pf.showSpec) {
                            strItemInfo = ValueHelper.appendFieldSuffixReturn(row.table, "productModel", row, ValueHelper.newBuilder(strItemInfo), " ");
                        }
                        // Item numbers are padded to two digits: 1 becomes "01", while 12 stays
                        // "12".
                        String itemNumStr = (num < 10 ? ValueHelper.newBuilder("0") : ValueHelper.newBuilder("")).append(num).toString();
                        String strSaleType = "";
                        // The sale type's bz text from the system config is shown in brackets
                        // before the name when non-empty.
                        Table tblSaletype = SalesQueries.getSystemConfig(row.getInt(row.table.getFieldIndex("SaleType")));
                        if (tblSaletype.getRowCount() > 0) {
                            Row rowSaleType = tblSaletype.getRow(0);
                            strSaleType = rowSaleType.getString(rowSaleType.table.getFieldIndex("bz"));
                            if (strSaleType.length() > 0) strSaleType = ValueHelper.concatThree("[", strSaleType, "]");
                        }
                        strItemInfo = ValueHelper.concatFour(itemNumStr, " ", strSaleType, strItemInfo);
                        String strTCode = "";
                        // barcodeColumn 1 prints the zjtm code, 2 prints barCode, and any other
                        // value prints no code.
                        if (pf.barcodeColumn == 1)
                            strTCode = UiHelper.firstField(row.getString(row.table.getFieldIndex("zjtm")));
                        else if (pf.barcodeColumn == 2)
                            strTCode = ValueHelper.newBuilder("").append(UiHelper.firstField(row.getString(row.table.getFieldIndex("barCode")))).toString();
                        StringBuilder sbCurLine = null;
                        int rightSpaceNum = 0;
                        // The code is right-aligned: a name of width 40 on a 32-wide line gets 32
                        // - 40 + 32 - 8 = 16 padding before an 8-wide code, ending on the second
                        // line.
                        if (UiHelper.measureWidth(strItemInfo) > iLinWith) {
                            sbCurLine = ValueHelper.newBuilder(strItemInfo);
                            rightSpaceNum = iLinWith - UiHelper.measureWidth(strItemInfo) + iLinWith;
                            rightSpaceNum -= UiHelper.measureWidth(strTCode);
                        } else {
                            int totalLen = UiHelper.measureWidth(strItemInfo) + UiHelper.measureWidth(strTCode);
                            sbCurLine = ValueHelper.newBuilder(strItemInfo);
                            // If the name fits but name plus code does not, the code moves to its
                            // own line, padded by width minus code width, e.g. 32 - 8 = 24.
                            if (totalLen > iLinWith) {
                                sbCurLine.append("\r\n");
                                rightSpaceNum = iLinWith - UiHelper.measureWidth(strTCode);
                            } else {
                                rightSpaceNum = iLinWith - UiHelper.measureWidth(strItemInfo);
                                rightSpaceNum -= UiHelper.measureWidth(strTCode);
                            }
                        }
                        sbCurLine.append(UiHelper.centerText("", rightSpaceNum)).append(strTCode);
                        strBulder.append(sbCurLine.toString()).append("\r\n");
                        String priceInfo = "", strAmount = "";
                        // XSQuantity is printed as stored text, while the unit split below works
                        // from the numeric Quantity.
                        String strQTy = row.getString(row.table.getFieldIndex("XSQuantity"));
                        // With isCheckStock the price is shown per big unit (rate times unit
                        // price, e.g. 12 × 1.5 = 18), otherwise per small unit.
                        if (pf.showPriceAmount) {
                            int prdRatio = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                            String strMinPrdUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
                            String strMaxPrdUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
                            double realPrice = row.getDouble(row.table.getFieldIndex("Price"), -1);
                            double comPrice = prdRatio * realPrice;

                            if (AppConfig.isCheckStock()) {
                                priceInfo = NumberUtils.round(comPrice, 2) + "/" + strMaxPrdUnit;
                            } else {
                                priceInfo = NumberUtils.round(realPrice, 2) + "/" + strMinPrdUnit;
                            }
                            // Amount is read at scale 4 and formatted with two decimals for the
                            // line.
                            BigDecimal bm = row.getDecimal(row.table.getFieldIndex("Amount"), 4);
                            strAmount = String.format("%.2f", bm);
                        }
                        // The quantity, price and amount columns use a third of the width each,
                        // shifted by 4: on a 32-wide line that gives 14, 10 and 6.
                        int partWidth = iLinWith / 3;
                        strItemInfo = UiHelper.centerText(strQTy, partWidth + 4) + UiHelper.centerText(priceInfo, partWidth) + UiHelper.centerText(strAmount, partWidth - 4);
                        strBulder.append(strItemInfo).append("\r\n");
                        String strDateInfo = "";
                        // Production date prints only when the session has company info and the
                        // formatter enables it; a dyyscrq of "2000-01-01" falls back to
                        // ProduceDate.
                        if (UserSession.hasCompanyInfo && pf.showProduceDate) {
                            if (row.table.fieldNames.contains("dyyscrq")) {
                                if (row.getString("dyyscrq").compareTo("2000-01-01") == 0) {
                                    strDateInfo = ValueHelper.newBuilder("   生产日期：").append(DateUtils.formatDate(row.getDate("ProduceDate"))).toString();
                                } else {
                                    strDateInfo = ValueHelper.newBuilder("   生产日期：").append(DateUtils.formatDate(row.getDate("dyyscrq"))).toString();
                                }
                            } else {
                                strDateInfo = ValueHelper.newBuilder("   生产日期：").append(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("ProduceDate")))).toString();
                            }
                            strBulder.append(strDateInfo).append("\r\n");
                        }
                        // The storage location line is skipped when the location is null or empty.
                        if (pf.showStorageLocation) {
                            String location = goodsInfo.location;
                            if (location != null && !location.isEmpty()) {
                                strBulder.append("库位：").append(goodsInfo.getLocation()).append("\r\n");
                            }
                        }
                        String strRemark = row.getString(row.table.getFieldIndex("bz"));
                        if (!strRemark.isEmpty()) ValueHelper.appendConcatThree("   ", strRemark, "\r\n", strBulder);
                        // split the quantity into big, middle and small units
                        int strPrice = row.getInt(row.table.getFieldIndex("Quantity"));
                        int iPBL = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                        int zjhsbl = row.getInt(row.table.getFieldIndex("zjhsbl"));
                        int large1 = strPrice / iPBL;
                        large1 = iPBL == 1 ? 0 : large1;
                        int middle1 = 0;
                        if (zjhsbl > 0) {
                            middle1 = ValueHelper.differenceQuotient(large1, iPBL, strPrice, zjhsbl);
                        }
                        int small1 = strPrice - iPBL * large1 - zjhsbl * middle1;
                        large += large1;
                        middle += middle1;
                        small += small1;
                        // The amount is rounded half-up to two decimals after each addition, so
                        // the subtotal matches the rounded line amounts.
                        amount = amount.add(row.getDecimal("Amount")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        num++;
                    }
                    // Each table's note from tabNotes is printed after its items when non-empty.
                    if (!tabNotes[i].isEmpty())
                        ValueHelper.appendToBuilder(ValueHelper.newBuilder("备注："), tabNotes[i], "\r\n", strBulder);
                    String buffer = "";
                    // Quantity and amount subtotals share one line when their combined width fits,
                    // with padding between; otherwise the amount moves to the next line, indented.
                    if (pf.showQtySubtotal) {
                        buffer = ValueHelper.concatStringIntString(ValueHelper.buildMixedString("   数量小计：", large, "大 ", middle, "中 "), small, "小");
                    }
                    if (pf.showAmountSubtotal) {
                        if (buffer.length() > 0) {
                            int iRestLength = UiHelper.getLineWidth();
                            String bufAmount = ValueHelper.appendPlainDecimal(amount, ValueHelper.newBuilder("金额小计："));
                            iRestLength = iRestLength - UiHelper.measureWidth(buffer) - UiHelper.measureWidth(bufAmount);
                            StringBuilder newAmount = iRestLength > 0 ?
                                    ValueHelper.newBuilderPair(buffer, UiHelper.centerText("", iRestLength)) :
                                    ValueHelper.newBuilderPair(buffer, "\r\n  ");
                            newAmount.append(bufAmount);
                            buffer = newAmount.toString();
                        } else {
                            buffer = ValueHelper.appendPlainDecimal(amount, ValueHelper.newBuilder("  金额小计："));
                        }
                    }
                    // The value returned from appendPairSum becomes total, the big-unit figure
                    // printed in the grand total line.
                    total1 = ValueHelper.appendPairSum(strBulder, buffer, "\r\n", total1, large);
                    total = total1;
                    midTotal = midTotal + middle;
                    smallTotal = smallTotal + small;
                    sumAmount = sumAmount.add(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
                }

            } else {
                // Compact layout: number, barcode, sale type, name, prices, amount and date run
                // together on one line, with the quantity right-aligned at the end.
                int large = 0, middle = 0, small = 0, total1 = 0;
                String strTagDesc = "";
                for (int i = 0; i < 4; i++) {
                    Table rows = cart.getTable(i);
                    if (!UserSession.isDownloadBusy && (i == 2 || i == 3)) continue;
                    if (rows.getRowCount() == 0) continue;
                    strTagDesc = i == 0 ? "今日退货" : (i == 1 ? (UserSession.isDownloadBusy ? "正常库" : UserSession.loginTime) : (i == 2 ? "处理库" : (i == 3 ? "退货库" : strTagDesc)));
                    String Tag = "(" + strTagDesc + "产品信息)";
                    strBulder.append(UiHelper.centerTextWith(Tag, "-"));
                    strBulder.append("\r\n");
                    String[] ops = pf.buildOrderHeader(rows);

                    if (pf.showReturnWarehouse) {
                        if (!ops[0].isEmpty()) {
                            strBulder.append(ops[0]);
                            strBulder.append("    ");
                        }
                        if (i == 1) {
                            Row oneRow = SalesQueries.getWarehouse(AppConfig.getRouteGroupId());
                            if (oneRow != null && !oneRow.getBoolean("sfzf")) {
                                strBulder.append("退入仓库：");
                                ValueHelper.appendFieldWithSuffix(oneRow.table, "ckmc", oneRow, strBulder, "\r\n");
                            } else strBulder.append("退入仓库：" + "\r\n");
                        } else if (i == 2) {
                            Row oneRow = SalesQueries.findWarehouse(AppConfig.getRegionUuid());
                            if (oneRow != null && !oneRow.getBoolean("sfzf")) {
                                strBulder.append("退入仓库：");
                                strBulder.append(oneRow.getString(oneRow.table.getFieldIndex("ckmc"))).append("\r\n");
                            } else strBulder.append("退入仓库：" + "\r\n");
                        } else if (i == 3) {
                            Row oneRow = SalesQueries.getWarehouse(AppConfig.getCategoryId());
                            if (oneRow != null && !oneRow.getBoolean("sfzf")) {
                                strBulder.append("退入仓库：");
                                strBulder.append(oneRow.getString(oneRow.table.getFieldIndex("ckmc"))).append("\r\n");
                            } else strBulder.append("退入仓库：" + "\r\n");
                        }
                    } else {
                        if (!ops[0].isEmpty()) strBulder.append(ops[0]).append("    \r\n");
                    }
                    if (!ops[1].isEmpty()) strBulder.append(ops[1]).append("\r\n");
                    large = 0;
                    middle = 0;
                    small = 0;
                    int num = 1;
                    BigDecimal amount = BigDecimal.ZERO;
                    for (int r = 0; r < rows.getRowCount(); r++) {
                        Row row = rows.getRow(r);
                        String itemNumStr = (num < 10 ? ValueHelper.newBuilder("0") : ValueHelper.newBuilder("")).append(num).toString();
                        String strItemInfo = "", strTCode = "", strSaleType = "";
                        // The barcode is wrapped in spaces; a code that trims to empty is dropped
                        // so no stray space is printed.
                        if (pf.barcodeColumn == 1)
                            strTCode = ValueHelper.newBuilder(" ").append(UiHelper.firstField(row.getString(row.table.getFieldIndex("zjtm")))).append(" ").toString();
                        else if (pf.barcodeColumn == 2)
                            strTCode = ValueHelper.newBuilder(" ").append(UiHelper.firstField(row.getString(row.table.getFieldIndex("barCode")))).append(" ").toString();
                        else strTCode = " ";
                        if (strTCode.trim().isEmpty()) strTCode = "";
                        strItemInfo = itemNumStr + strTCode;
                        Table tblSaletype = SalesQueries.getSystemConfig(row.getInt(row.table.getFieldIndex("SaleType")));
                        if (tblSaletype.getRowCount() > 0) {
                            Row rowSaleType = tblSaletype.getRow(0);
                            strSaleType = rowSaleType.getString(rowSaleType.table.getFieldIndex("bz"));
                            if (strSaleType.length() > 0) strSaleType = ValueHelper.concatThree("[", strSaleType, "]");
                        }
                        String strName = ValueHelper.appendFieldReturn(row.table, "productName", row, ValueHelper.newBuilderPair(" ", strSaleType));
                        if (pf.showSpec)
                            strName = ValueHelper.appendFieldReturn(row.table, "productModel", row,
                                    ValueHelper.newBuilderPair(strName, " "));
                        strItemInfo = strItemInfo + strName;
                        String priceInfo = "", amount1 = "", qty = "";
                        if (pf.showPriceAmount) {
                            int prdRatio = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                            String strMinPrdUnit = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
                            String strMaxPrdUnit = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
                            double realPrice = row.getDouble(row.table.getFieldIndex("Price"), -1);
                            double comPrice = prdRatio * realPrice;
                            // Both prices are shown here: per big unit (rate times price) and per
                            // small unit.
                            priceInfo = ValueHelper.newBuilderPair("", " ").append(NumberUtils.round(comPrice, 2))
                                    .append("/").append(strMaxPrdUnit).append(" ")
                                    .append(NumberUtils.round(realPrice, 2)).append("/").append(strMinPrdUnit)
                                    .append(" ").toString();
                            BigDecimal bm = row.getDecimal(row.table.getFieldIndex("Amount"), 4);
                            amount1 = ValueHelper.newBuilder(String.format("%.2f", bm)).append(" ").toString();
                        }
                        String strDateInfo = "";
                        if (UserSession.hasCompanyInfo && pf.showProduceDate) {
                            if (row.table.fieldNames.contains("dyyscrq")) {
                                if (row.getString(row.table.getFieldIndex("dyyscrq")).compareTo("2000-01-01") != 0)
                                    strDateInfo = ValueHelper.newBuilder("  生产日期：").append(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("dyyscrq")))).toString();
                                else
                                    strDateInfo = ValueHelper.newBuilder("  生产日期：").append(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("ProduceDate")))).toString();

                            } else
                                strDateInfo = ValueHelper.newBuilder("  生产日期：").append(DateUtils.formatDate(row.getDate(row.table.getFieldIndex("ProduceDate")))).toString();
                        }
                        strItemInfo = strItemInfo + priceInfo + amount1 + strDateInfo;
                        // The quantity gets four trailing spaces before it is placed at the end of
                        // the line.
                        qty = ValueHelper.appendFieldSuffixReturn(row.table, "XSQuantity", row, new StringBuilder(), "    ");
                        // The last wrapped line's used width is width mod line width: text of 40
                        // on a 32-wide line uses 8, so a quantity that fits goes in the remaining
                        // 24 columns, otherwise on a new full-width line.
                        int iResLen = UiHelper.measureWidth(strItemInfo) % iLinWith;
                        if (UiHelper.measureWidth(qty) + iResLen > iLinWith) {
                            strItemInfo = ValueHelper.newBuilderPair(strItemInfo, "\r\n").append(UiHelper.centerText(qty, iLinWith)).toString();
                        } else {
                            iResLen = iLinWith - UiHelper.measureWidth(strItemInfo) % iLinWith;
                            strItemInfo = ValueHelper.newBuilder(strItemInfo).append(UiHelper.centerText(qty, iResLen)).toString();
                        }
                        strBulder.append(strItemInfo).append("\r\n");
                        ProductInfo goodsInfo = new ProductInfo(row.getUuid(row.table.getFieldIndex("ProductId")));
                        if (pf.showStorageLocation) {
                            String location = goodsInfo.location;
                            if (location != null && !location.isEmpty()) {
                                strBulder.append("库位：").append(goodsInfo.getLocation()).append("\r\n");
                            }
                        }
                        String strRemark = row.getString(row.table.getFieldIndex("bz"));
                        if (!strRemark.isEmpty()) ValueHelper.appendConcatThree("   ", strRemark, "\r\n", strBulder);

                        // split the quantity into big, middle and small units
                        int strPrice = row.getInt("Quantity");
                        int iPBL = row.getInt("ProductConvertRate");
                        int zjhsbl = row.getInt("zjhsbl");
                        int large1 = strPrice / iPBL;
                        large1 = iPBL == 1 ? 0 : large1;
                        int middle1 = 0;
                        if (zjhsbl > 0) {
                            middle1 = ValueHelper.differenceQuotient(large1, iPBL, strPrice, zjhsbl);

                        }
                        int small1 = strPrice - iPBL * large1 - zjhsbl * middle1;
                        large += large1;
                        middle += middle1;
                        small += small1;
                        // Same half-up rounding after each addition as in the detailed layout.
                        amount = amount.add(row.getDecimal("Amount")).setScale(2, BigDecimal.ROUND_HALF_UP);
                        num++;
                    }
                    if (!tabNotes[i].isEmpty())
                        ValueHelper.appendToBuilder(ValueHelper.newBuilder("备注："), tabNotes[i], "\r\n", strBulder);

                    String buffer = "";
                    if (pf.showQtySubtotal) {
                        buffer = ValueHelper.concatStringIntString(ValueHelper.buildMixedString("数量小计：", large, "大 ", middle, "中 "), small, "小");
                    }
                    if (pf.showAmountSubtotal) {
                        if (buffer.length() > 0) {
                            int iRestLength = UiHelper.getLineWidth();
                            String bufAmount = ValueHelper.appendPlainDecimal(amount, ValueHelper.newBuilder("金额小计："));
                            iRestLength = iRestLength - UiHelper.measureWidth(buffer) - UiHelper.measureWidth(bufAmount);
                            // Padding fills the gap between the two subtotals when positive;
                            // otherwise the amount starts a new indented line.
                            if (iRestLength > 0)
                                buffer = ValueHelper.concatThree(buffer, UiHelper.centerText("", iRestLength), bufAmount);
                            else buffer = ValueHelper.concatThree(buffer, "\r\n  ", bufAmount);
                        } else {
                            buffer = ValueHelper.appendPlainDecimal(amount, ValueHelper.newBuilder("  金额小计："));
                        }
                    }
                    total1 = ValueHelper.appendPairSum(strBulder, buffer, "\r\n", total1, large);
                    total = total1;
                    midTotal = midTotal + middle;
                    smallTotal = smallTotal + small;
                    sumAmount = sumAmount.add(amount).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
            }

            // The footer puts both grand totals on one line when their widths fit within the line,
            // else on two lines.
            strBulder.append(UiHelper.centerTextWith("", "-"));
            strBulder.append("\r\n");
            String allNum = "数量总计：" + total + "大 " + midTotal + "中 " + smallTotal + "小";
            String allMoey = ValueHelper.appendPlainDecimal(sumAmount, ValueHelper.newBuilder("金额总计："));
            int lineW = UiHelper.getLineWidth();
            int lastspace = lineW - UiHelper.measureWidth(allNum) - UiHelper.measureWidth(allMoey);
            if (lastspace > 0) {
                String spaceTm = UiHelper.centerText("", lastspace);
                strBulder.append(allNum);
                strBulder.append(spaceTm);
                strBulder.append(allMoey);
                strBulder.append("\r\n");
            } else {
                strBulder.append(ValueHelper.buildMixedString("数量总计：", total, "大 ", midTotal, "中 ").append(smallTotal)
                        .append("小\r\n").toString());
                strBulder.append("金额总计：" + sumAmount.toPlainString() + "\r\n");
            }


            // The signature line puts the salesperson label, a gap of half the line width minus
            // 10, then the storekeeper label.
            strBulder.append(ValueHelper.newBuilder("业务员：").append(UiHelper.centerTextDefault("", (iLinWith / 2) - 10)).toString());
            strBulder.append("库管：" + "\r\n");
        }
        // If the custom layout produced nothing, the fragment builds the receipt; if that is also
        // empty, a default template with header, title, login time and current time is used,
        // followed by the fragment's summary text.
        if (strBulder.toString().length() == 0) parentFrg.buildPrintReceipt(strBulder, cart, parentFrg.tabNotes);
        if (strBulder.toString().length() == 0) {
            strBulder.append(String.format(ValueHelper.newBuilder("\r\n%1$s\r\n%2$s\r\n退货车辆：%3$s 申请日期：%4$s\r\n{打印次数}").append(UiHelper.centerTextWith("", "=")).append("\r\n商品名称，规格，数 量\r\n").append(UiHelper.centerTextWith("", "-")).append("\r\n").toString(), UiHelper.centerTextDefault(AppConfig.getTicketHeader()), UiHelper.centerTextDefault("车辆退货单"), UserSession.loginTime, DateUtils.getNowDateTime()));
            strBulder.append(parentFrg.buildSummaryText(cart));
        }
        // Print count: third radio checked means 0; otherwise the second gives 1 and the first
        // gives 2, and neither checked leaves 0.
        int iPrtCount = 0;
        boolean isSetPrint = parentFrg.radioThird.isChecked() ? false : true;
        if (isSetPrint) {
            if (parentFrg.radioSecond.isChecked()) iPrtCount = 1;
            else if (parentFrg.radioFirst.isChecked()) iPrtCount = 2;
        }
        // The chosen count is written to config only when it differs from the stored value.
        if (!String.valueOf(iPrtCount).equals(AppConfig.getPrintNum()))
            AppConfig.setPrintNum(String.valueOf(iPrtCount));
        // The saved receipt still holds the placeholder; the status argument is 2 when a print
        // follows and 1 otherwise.
        SalesQueries.insertDjnrRecord(UserSession.salesmanGuid, UserSession.lastErrorMessage, strBulder.toString(), "车辆退货",
                iPrtCount > 0 ? 2 : 1, "", curTagId);
        // Sync and the new-order broadcast happen before printing, so a print failure leaves the
        // record stored and syncing.
        SyncManager.start();
        parentFrg.sendBroadcastAction("action_new_order", null);
        if (iPrtCount > 0) {
            // Only the printed copy gets the placeholder replaced with the print time and a
            // first-print marker.
            String printStr = strBulder.toString().replace("{打印次数}", ValueHelper.newBuilder("打印时间：").append(DateUtils.getNowDateTime()).append("  第1次打印\r\n").toString());
            PrintQueue.reset();
            try {
                UiHelper.showPrintJob(parentFrg.activity, printStr, AppConfig.getPrinterMac(), false, iPrtCount, false);
            } catch (Exception e) {
                UiHelper.showMessage(parentFrg.activity, "数据提交成功，打印失败！可能是打印机没有开启或尚未进行打印机配置，请到【其它-打印机配置】中进行设置");
                parentFrg.activity.runOnUiThread(() -> parentFrg.popCart());
                UiHelper.dismissProgress();
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        activity.submitting = false;
        UiHelper.dismissProgress();
        UiHelper.showMessage(activity.activity, e.getMessage());
        activity.resetButton.setEnabled(true);

    }

    @Override
    public void onSubscribe(Disposable disposable) {
        UiHelper.showLoading(activity.activity, "数据提交", "正在提交,请稍候...");

    }
}
