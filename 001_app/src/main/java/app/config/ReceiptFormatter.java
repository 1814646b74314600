/*
 * Builds the plain-text body of printed tickets and reports in StringBuilders: a sales receipt
 * with product sections, fees, payments and balances, a ticket for returns turned into orders, and
 * two stock daily reports. The int constructor reads one print template into the public flags, and
 * the receipt builders and formatProductSection use those flags to decide which optional lines to
 * write. appendSalesReceipt calls formatProductSection once per non-empty order table and owns the
 * gift, rebate and display cost array that the first section fills. Widths come from UiHelper for
 * the given PrintMode, every printed line ends in CRLF, and long loops report progress to an
 * optional listener.
 */
package app.config;

import app.util2.StringUtils;
import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.bind.ValueHelper;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.NumberUtils;
import app.util2.UiHelper;
import app.util2.FileUtils.ProgressListener;
import app.sales.Agreement;
import app.sales.Bill2;
import app.sales.Customer;
import app.sales.ReturnPlan;
import app.sales.query.SalesQueries;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * 打印格式引擎：负责构建各种单据打印内容。
 */
@SuppressLint("DefaultLocale")
public final class ReceiptFormatter {

    // ======================== 格式化常量 ========================
    // 行分隔
    private static final String RULER_SOLID       = "=";
    /**
     * Fill characters handed to UiHelper.fillLine: the solid one frames headers, totals and the
     * footer, the dashed one separates product sections from the totals.
     */
    private static final String RULER_DASHED      = "-";

    /**
     * True only after the int constructor parsed the template; appendSalesReceipt writes nothing
     * while it is false, and the no-argument constructor leaves it false with every flag at the
     * default below.
     */
    public boolean loaded = false;
    /**
     * Read from the sfgsh template column for every template type; in formatProductSection true
     * selects the multi-line layout with aligned quantity, price and amount columns, false the
     * single-line layout.
     */
    public boolean headerEnabled = true;
    /**
     * Raw template value, not a flag: formatProductSection treats 0 as 1 when picking which
     * barcode column to fall back on, and shows a barcode beside the name only when this is
     * non-zero and AppConfig.isDisplayStock() holds.
     */
    public int barcodeColumn = 0;
    /**
     * Printed centred on the sales receipt, followed directly by the billLabel argument.
     */
    public String titleText = "";
    /**
     * When true, the receipt writers append a literal braced placeholder after the date line
     * rather than a count.
     */
    public boolean showPrintCount = true;
    public boolean showAddress = false;
    public boolean showProduceDate = false;
    public boolean showSuggestedPrice = false;
    public boolean showShelfLife = false;
    /**
     * Used only for return sections (orderType 3, subType 0) to append the quantity the customer
     * still has to return.
     */
    public boolean showOrderRemain = false;
    public boolean showOrigin = false;
    public boolean showBalance = true;
    public boolean showBalanceDetail = false;
    /**
     * Raw template value; together with AppConfig.getRemainOrderMode() it decides whether
     * appendSalesReceipt queries the customer's outstanding order list and whether that list is
     * printed.
     */
    public int remainQtyColumn = 0;
    public boolean showSpec = true;
    public boolean showPoints = true;
    public boolean showOutWarehouse = false;
    public boolean showPriceAmount = false;
    public boolean showQtySubtotal = false;
    public boolean showAmountSubtotal = false;
    /**
     * When true and a barcode was resolved, the multi-line layout inserts a {{tm:...}} token on
     * its own line after the price line.
     */
    public boolean printBarcode = false;
    public boolean showReturnWarehouse = false;
    public boolean showGiftValue = false;
    /**
     * Makes buildOrderHeader add an {{ewm:...}} token that carries the bill's short link.
     */
    public boolean showBillQrCode = false;
    public boolean showStorageLocation = false;

    /**
     * 从打印模板加载打印格式设置
     * @param type 模板类型（1、2、3 各自读取不同的字段）
     */
    public ReceiptFormatter(int type) {
        // Only row 0 of the loaded template is read; its mbpz column holds the item list and its
        // sfgsh column the layout switch.
        Table tableConfig = SalesQueries.loadPrintModel(type);
        // With no template row, loaded stays false and every flag keeps its field default, so
        // appendSalesReceipt prints nothing.
        if (tableConfig.getRowCount() <= 0) {
            loaded = false;
            return;
        }
        Row configRow = tableConfig.getRow(0);
        Table formatTable;
        try {
            // The stored item list is wrapped as {"table": ...} so ResultSet can parse it as table
            // 0; a parse failure returns before headerEnabled is read, leaving all fields at their
            // defaults and loaded false.
            formatTable = new ResultSet("{\"table\":" + configRow.getString(configRow.table.getFieldIndex("mbpz")) + "}").getTable(0);
        } catch (Exception e) {
            loaded = false;
            return;
        }

        // Read before the switch, so it is set for every template type, including types other than
        // 1 to 3.
        headerEnabled = configRow.getBoolean("sfgsh");

        Row row;
        // Each case finds an item row by its name label and reads its type column; a missing row
        // keeps the field's current value. Flags become true only when type equals 1, while
        // barcodeColumn and remainQtyColumn keep the raw int and titleText the string. Type 1
        // fills the sales receipt flags; types 2 and 3 read the same items except the warehouse
        // flag, showOutWarehouse for 2 and showReturnWarehouse for 3. Any other type reads nothing
        // here yet still ends with loaded true.
        switch (type) {
            case 1:
                row = formatTable.findRow("name", "\u6761\u7801");
                if (row != null) barcodeColumn = row.getInt(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6807\u9898\u4fe1\u606f");
                if (row != null) titleText = row.getString(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6253\u5370\u6b21\u6570");
                if (row != null) showPrintCount = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5ba2\u6237\u5730\u5740");
                if (row != null) showAddress = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u4ea7\u671f");
                if (row != null) showProduceDate = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5efa\u8bae\u96f6\u552e\u4ef7");
                if (row != null) showSuggestedPrice = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u4fdd\u8d28\u671f");
                if (row != null) showShelfLife = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u8ba2\u8d27\u5269\u4f59\u91cf");
                // Two alternate labels are accepted for the same setting; the second is looked up
                // only when the first has no row.
                if (row == null) {
                    row = formatTable.findRow("name", "\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf");
                }
                if (row != null) showOrderRemain = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u4ea7\u5730");
                if (row != null) showOrigin = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5ba2\u6237\u4f59\u989d");
                if (row != null) showBalance = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5ba2\u6237\u4f59\u989d\u660e\u7ec6");
                if (row != null) showBalanceDetail = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5ba2\u6237\u8ba2\u8d27\u5269\u4f59\u91cf");
                // Same fallback as above: the second label is tried only when the first is absent,
                // and the result is kept as the raw int.
                if (row == null) {
                    row = formatTable.findRow("name", "\u5ba2\u6237\u8ba2\u8fd8\u8d27\u5269\u4f59\u91cf");
                }
                if (row != null) remainQtyColumn = row.getInt(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u89c4\u683c\u578b\u53f7");
                if (row != null) showSpec = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5ba2\u6237\u79ef\u5206");
                if (row != null) showPoints = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u6253\u5370\u8d60\u54c1\u4ef7\u503c");
                if (row != null) showGiftValue = row.getInt(row.table.getFieldIndex("type")) == 1;
                break;

            case 2:
                row = formatTable.findRow("name", "\u6761\u7801");
                if (row != null) barcodeColumn = row.getInt(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6807\u9898\u4fe1\u606f");
                if (row != null) titleText = row.getString(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6253\u5370\u6b21\u6570");
                if (row != null) showPrintCount = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u51fa\u5e93\u4ed3\u5e93");
                if (row != null) showOutWarehouse = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5355\u4ef7\u548c\u91d1\u989d");
                if (row != null) showPriceAmount = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u751f\u4ea7\u65e5\u671f");
                if (row != null) showProduceDate = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u6570\u91cf\u5c0f\u8ba1");
                if (row != null) showQtySubtotal = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u91d1\u989d\u5c0f\u8ba1");
                if (row != null) showAmountSubtotal = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u89c4\u683c\u578b\u53f7");
                if (row != null) showSpec = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5355\u53f7\u4e8c\u7ef4\u7801");
                if (row != null) showBillQrCode = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u4ea7\u54c1\u5b58\u653e\u4f4d\u7f6e");
                if (row != null) showStorageLocation = row.getInt(row.table.getFieldIndex("type")) == 1;
                break;

            case 3:
                row = formatTable.findRow("name", "\u6761\u7801");
                if (row != null) barcodeColumn = row.getInt(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6807\u9898\u4fe1\u606f");
                if (row != null) titleText = row.getString(row.table.getFieldIndex("type"));
                row = formatTable.findRow("name", "\u6253\u5370\u6b21\u6570");
                if (row != null) showPrintCount = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u9000\u5165\u4ed3\u5e93");
                if (row != null) showReturnWarehouse = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5355\u4ef7\u548c\u91d1\u989d");
                if (row != null) showPriceAmount = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u751f\u4ea7\u65e5\u671f");
                if (row != null) showProduceDate = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u6570\u91cf\u5c0f\u8ba1");
                if (row != null) showQtySubtotal = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u91d1\u989d\u5c0f\u8ba1");
                if (row != null) showAmountSubtotal = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u89c4\u683c\u578b\u53f7");
                if (row != null) showSpec = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u5355\u53f7\u4e8c\u7ef4\u7801");
                if (row != null) showBillQrCode = row.getInt(row.table.getFieldIndex("type")) == 1;
                row = formatTable.findRow("name", "\u4ea7\u54c1\u5b58\u653e\u4f4d\u7f6e");
                if (row != null) showStorageLocation = row.getInt(row.table.getFieldIndex("type")) == 1;
                break;
        }

        // Reached only after a template row was found and parsed, whatever the type value.
        loaded = true;
    }

    /**
     * 构建单号字段和单号二维码，返回 [单号, 二维码]
     */
    public final String[] buildOrderHeader(Table order) {
        // Both slots default to empty strings, so callers can concatenate the result without null
        // checks when the order has no bill.
        String[] header = {"", ""};
        // The ckzbid extra, when present, must hold a UUID; any other type makes the cast below
        // throw.
        Object billId = order.extras.containsKey("ckzbid") ? order.extras.get("ckzbid") : null;
        if (billId != null) {
            Bill2 bill = Bill2.findById((UUID) billId);
            if (bill != null) {
                String billNo = bill.warehouseOrderNo;
                // Both slots stay empty when the bill is not found or its warehouse order number
                // is null or empty; the QR slot is filled only when the number exists and
                // showBillQrCode is set.
                if (billNo != null && !billNo.isEmpty()) {
                    header[0] = ValueHelper.newBuilder("\u5355\u53f7\uff1a").append(bill.warehouseOrderNo).toString();
                    if (showBillQrCode) {
                        StringBuilder q = new StringBuilder().append("{{ewm:");
                        AppConfig.getHttpsPrefix();
                        // The QR token opens with {{ewm: and a link made of the configured server
                        // address and the /s/ path, then takes the bill's shortUrlKey and the
                        // closing braces.
                        header[1] = ValueHelper.finish(q.append("https://").append(AppConfig.getServerAddress()).append("/s/"),
                                bill.shortUrlKey, "}}");
                    }
                }
            }
        }
        return header;
    }

    /**
     * 打印库存日报表
     */
    public void appendStockReport(final StringBuilder builder, final Table stockRows, final int reportType, final PrintMode mode, boolean includeZeroStock, ProgressListener listener) {
        // Read once per report; when false, no price or amount line follows any product.
        boolean supportsAmountPrinting = AppConfig.isPrintAmount();
        int length = builder.length();
        int totalBigUnit = 0;
        // Whatever the caller already put in the builder is deleted, so the builder ends up
        // holding only this report.
        builder.delete(0, length);

        // 标题
        builder.append(String.format("\r\n%1$s\r\n%2$s\r\n\u5e93\u5b58\u65e5\u671f\uff1a%3$s \u5355\u4f4d\uff1a\u5143",
                UiHelper.center(AppConfig.getTicketHeader(), mode), UiHelper.center("\u5e93\u5b58\u65e5\u62a5\u8868", mode),
                DateUtils.today()));
        builder.append(includeZeroStock ? "  \u5305\u542b0\u5e93\u5b58" : "  \u4e0d\u542b0\u5e93\u5b58");
        builder.append("\r\n");

        // 仓库和打印人
        int totalLineWidth = UiHelper.getLineWidth();
        // The line is split into three equal cells after reserving 3 columns; e.g. a 32-column
        // line gives (32 - 3) / 3 = 9 with integer division.
        int cellWidth = (totalLineWidth - 3) / 3;
        String operator = ValueHelper.builderOf("\u6253\u5370\u4eba\uff1a").append(UserSession.operatorName).toString();
        builder.append("\u4ed3\u5e93\uff1a\u4e3b\u4ed3\u5e93");
        // The operator text is right-aligned in whatever width remains after the fixed warehouse
        // label on the same line.
        builder.append(UiHelper.alignRight(operator, totalLineWidth - UiHelper.measureWidth("\u4ed3\u5e93\uff1a\u4e3b\u4ed3\u5e93"), mode));
        builder.append("\r\n");

        // 标题分割线
        builder.append(UiHelper.fillLine("", RULER_SOLID, mode));
        builder.append("\r\n");

        // The totalKy counters sum available stock (kykc) split into big, middle and small units;
        // totalBigUnit, totalMidUnit and totalSmallUnit sum frozen stock (ycksl) the same way.
        int totalRows = stockRows.getRowCount();
        int totalKyMidUnit = 0;
        int totalKyBigUnit = 0;
        int totalMidUnit = 0;
        int productIndex = 1;
        int totalKySmallUnit = 0;
        int totalSmallUnit = 0;
        // Progress is reported as a 1-based row number against the row count, for heading rows as
        // well as product rows.
        for (int row = 0; row < totalRows; row++) {
            // 进度回调
            if (listener != null) {
                listener.onProgress(row + 1, totalRows);
            }
            Row productRow = stockRows.getRow(row);
            // Rows with type 1 are warehouse headings: they print a centred name, restart the
            // per-warehouse numbering and add nothing to the totals.
            if (productRow.getInt(productRow.table.getFieldIndex("type")) == 1) {
                // 仓库分组标题
                builder.append(UiHelper.centerTextWith(productRow.getString(productRow.table.getFieldIndex("ckmc")), "-"));
                builder.append("\r\n");
                productIndex = 1;
            } else {
                // Reads the same columns as appendStockDetailReport and splits the small-unit
                // counts below in the same way.
                int kykc = productRow.getInt(productRow.table.getFieldIndex("kykc"));
                int ycksl = productRow.getInt(productRow.table.getFieldIndex("ycksl"));
                int bigUnitRatio = productRow.getInt(productRow.table.getFieldIndex("ZLHSBL"));
                int midUnitRatio = productRow.getInt(productRow.table.getFieldIndex("zjhsbl"));
                // Big units are the whole multiples of ZLHSBL; a ratio of 1 means there is no
                // separate big unit, so the count is forced to 0 and everything stays in small
                // units. E.g. kykc 53 with ratio 12 gives 4 big units.
                int kyBigUnit = kykc / bigUnitRatio;
                int ycksBigUnit = ycksl / bigUnitRatio;
                if (bigUnitRatio == 1) {
                    kyBigUnit = 0;
                    ycksBigUnit = 0;
                }
                int kyMidUnit;
                int ycksMidUnit;
                // Middle units are computed by ValueHelper.midUnits only when the product has a
                // middle ratio; otherwise the middle count is 0.
                if (midUnitRatio > 0) {
                    kyMidUnit = ValueHelper.midUnits(kyBigUnit, bigUnitRatio, kykc, midUnitRatio);
                    ycksMidUnit = ValueHelper.midUnits(ycksBigUnit, bigUnitRatio, ycksl, midUnitRatio);
                } else {
                    kyMidUnit = 0;
                    ycksMidUnit = 0;
                }
                totalKyBigUnit += kyBigUnit;
                totalKyMidUnit += kyMidUnit;
                // The small count is whatever remains after the big and middle parts, so the three
                // parts always add back up to the original count; e.g. 53 with ratio 12 and no
                // middle unit gives 53 - 4 * 12 = 5.
                totalKySmallUnit += kykc - kyBigUnit * bigUnitRatio - kyMidUnit * midUnitRatio;
                totalBigUnit += ycksBigUnit;
                totalMidUnit += ycksMidUnit;
                totalSmallUnit += ycksl - bigUnitRatio * ycksBigUnit - midUnitRatio * ycksMidUnit;
                // Numbers 1 to 9 get a leading zero so the two-digit column stays aligned: 7
                // prints as 07, 12 stays 12.
                String indexText = ValueHelper.join(productIndex, "");
                if (productIndex < 10) {
                    indexText = ValueHelper.concat("0", indexText);
                }
                StringBuilder productLine = ValueHelper.startBuilder(indexText, " ");
                ValueHelper.appendColumn(productRow.table, "cpmc", productRow, productLine, " ");
                String productName = ValueHelper.finishWithColumn(productRow.table, "ggxh", productRow, productLine);
                // reportType 0 prints the available quantity on the name line; any other value
                // prints the name alone and then an available cell and a frozen cell underneath.
                if (reportType == 0) {
                    // The quantity text arrives with | separators, which are removed before its
                    // width is measured.
                    String availableText = productRow.getString(productRow.table.getFieldIndex("xskykc")).replaceAll("\\|", "");
                    // Taking the name width modulo the line width gives the width of its last
                    // printed row; e.g. a 40-column name on a 32-column line leaves 8 columns used
                    // on the second row.
                    int nameWidth = UiHelper.measure(productName, mode) % totalLineWidth;
                    int lineLen = UiHelper.measure(availableText, mode) + nameWidth;
                    builder.append(productName);
                    String stockText;
                    // When the quantity does not fit after the name's last row, it moves to its
                    // own line and is right-aligned across the full width; otherwise it fills the
                    // rest of the current row.
                    if (lineLen > totalLineWidth) {
                        builder.append("\r\n");
                        stockText = UiHelper.alignRight(availableText, totalLineWidth, mode);
                    } else {
                        stockText = UiHelper.alignRight(availableText, totalLineWidth - UiHelper.measureWidth(productName) % totalLineWidth, mode);
                    }
                    builder.append(stockText);
                    builder.append("\r\n");
                    // Price line: with big-unit pricing, XSDJ is multiplied by ZLHSBL and the
                    // ZJJLDWMC unit name is shown; otherwise XSDJ is shown with LSJLDWMC. E.g. 2.5
                    // times 12 rounds to 30.00, strips to 3E+1 and prints as 30 through
                    // toPlainString.
                    if (supportsAmountPrinting) {
                        StringBuilder priceBuilder;
                        int unitColumn;
                        if (AppConfig.isBigPriceSales()) {
                            // 大单位售价
                            priceBuilder = new StringBuilder();
                            BigDecimal unitPrice = productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1);
                            priceBuilder.append(ValueHelper.multiplyByColumn(productRow.table, "ZLHSBL", productRow, -1, unitPrice)
                                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            priceBuilder.append("/");
                            unitColumn = productRow.table.getFieldIndex("ZJJLDWMC");
                        } else {
                            // 小单位售价
                            priceBuilder = new StringBuilder();
                            priceBuilder.append(productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1)
                                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            priceBuilder.append("/");
                            unitColumn = productRow.table.getFieldIndex("LSJLDWMC");
                        }
                        String priceText = priceBuilder.append(productRow.getString(unitColumn)).toString();
                        // Amount is XSKYKCJE rounded to two places with trailing zeros stripped,
                        // so 120.50 prints as 120.5, followed by a fixed suffix.
                        String amountText = ValueHelper.finish(new StringBuilder(),
                                productRow.getDecimal(productRow.table.getFieldIndex("XSKYKCJE"), -1).setScale(2, RoundingMode.HALF_UP)
                                        .stripTrailingZeros().toPlainString(),
                                "\u5143");
                        // Price and amount are right-aligned in two of the three equal cells
                        // computed above.
                        builder.append(UiHelper.alignRight(priceText, cellWidth, mode));
                        builder.append(UiHelper.alignRight(amountText, cellWidth, mode));
                        builder.append("\r\n");
                    }
                } else {
                    // Same price and amount rules as the reportType 0 branch, but the name stands
                    // alone and the available and frozen quantities get one cell each on the next
                    // line.
                    String availableText = ValueHelper.builderOf("   \u53ef\u7528\uff1a")
                            .append(productRow.getString(productRow.table.getFieldIndex("xskykc")).replaceAll("\\|", "")).toString();
                    String frozenText = ValueHelper.builderOf("   \u51bb\u7ed3\uff1a")
                            .append(productRow.getString(productRow.table.getFieldIndex("xsycksl")).replaceAll("\\|", "")).toString();
                    builder.append(productName);
                    builder.append("\r\n");
                    builder.append(UiHelper.alignRight(availableText, cellWidth, mode));
                    builder.append(UiHelper.alignRight(frozenText, cellWidth, mode));
                    builder.append("\r\n");
                    // The unit name is appended through finishWithColumn here instead of reading
                    // the column index directly; the resulting text is the same price and unit
                    // pair.
                    if (supportsAmountPrinting) {
                        StringBuilder priceBuilder;
                        Table priceTable;
                        String unitColumn;
                        if (AppConfig.isBigPriceSales()) {
                            // 大单位售价
                            priceBuilder = new StringBuilder();
                            BigDecimal unitPrice = productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1);
                            priceBuilder.append(ValueHelper.multiplyByColumn(productRow.table, "ZLHSBL", productRow, -1, unitPrice)
                                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            priceBuilder.append("/");
                            priceTable = productRow.table;
                            unitColumn = "ZJJLDWMC";
                        } else {
                            // 小单位售价
                            priceBuilder = new StringBuilder();
                            priceBuilder.append(productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1)
                                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
                            priceBuilder.append("/");
                            priceTable = productRow.table;
                            unitColumn = "LSJLDWMC";
                        }
                        String priceText = ValueHelper.finishWithColumn(priceTable, unitColumn, productRow, priceBuilder);
                        String amountText = ValueHelper.finish(new StringBuilder(),
                                productRow.getDecimal(productRow.table.getFieldIndex("XSKYKCJE"), -1).setScale(2, RoundingMode.HALF_UP)
                                        .stripTrailingZeros().toPlainString(),
                                "\u5143");
                        builder.append(UiHelper.alignRight(priceText, cellWidth, mode));
                        builder.append(UiHelper.alignRight(amountText, cellWidth, mode));
                        builder.append("\r\n");
                    }
                }
                // Only product rows advance the number; heading rows reset it instead.
                productIndex++;
            }
        }

        // 库存日报合计
        builder.append(UiHelper.fillLine("", RULER_SOLID, mode));
        builder.append("\r\n");
        // The first + adds the two big-unit ints numerically before any string joins, and the
        // middle and small sums are parenthesised for the same reason; e.g. 3 available plus 2
        // frozen big units prints 5, not 32.
        String totalQty = totalKyBigUnit + totalBigUnit + "\u5927" + (totalKyMidUnit + totalMidUnit) + "\u4e2d"
                + (totalKySmallUnit + totalSmallUnit) + "\u5c0f";
        stockRows.getFieldIndex("XSKYKCJE");
        // The grand amount is the available-stock amount column plus the frozen-stock amount
        // column over the whole table, rounded to two places; heading rows take part in both sums.
        BigDecimal availableAmount = stockRows.sumField("XSKYKCJE", -1);
        stockRows.getFieldIndex("XSYCKSLJE");
        String totalAmount = availableAmount.add(stockRows.sumField("XSYCKSLJE", -1)).setScale(2, RoundingMode.HALF_UP).toPlainString();
        // The available and frozen totals are printed again separately after the combined figure,
        // each as big, middle and small counts.
        String kyCombined = totalKyBigUnit + "\u5927" + totalKyMidUnit + "\u4e2d" + totalKySmallUnit + "\u5c0f";
        String ksCombined = totalBigUnit + "\u5927" + totalMidUnit + "\u4e2d" + totalSmallUnit + "\u5c0f";
        builder.append("\u5408\u8ba1\u6570\u91cf\uff1a");
        builder.append(totalQty);
        // Appended after the combined quantity: a break, the available breakdown, then the frozen
        // breakdown, and finally the amount line.
        ValueHelper.appendAll(builder, "\r\n", "  \u5305\u62ec\uff1a(\u53ef\u7528)", kyCombined, "  (\u51bb\u7ed3)");
        ValueHelper.appendAll(builder, ksCombined, "\r\n", "\u5408\u8ba1\u91d1\u989d\uff1a", totalAmount);
        builder.append("\r\n\u6253\u5370\u65f6\u95f4\uff1a");
        builder.append(DateUtils.now());
        builder.append("\r\n");
        builder.append("\r\n");
    }

    /**
     * 打印销售小票
     */
    public void appendSalesReceipt(final StringBuilder builder, final ResultSet orderData, final Table moneyList,
                            BigDecimal pointsAdded, String customerRemark, String billLabel, PrintMode mode,
                            UUID customerId, String cardTypeName, Bundle lakalaBundle,
                            Table feeBT, ProgressListener listener) {

        // With no parsed template the builder is left untouched, so the caller receives no receipt
        // text at all.
        if (!loaded) {
            return;
        }
        // 赠品、返利、陈列金额
        BigDecimal[] giftAmounts = new BigDecimal[3];
        // Slots 0, 1 and 2 hold the gift, rebate and display cost totals; only the table 0 section
        // call below receives this array and adds to it.
        giftAmounts[0] = BigDecimal.ZERO;
        giftAmounts[1] = BigDecimal.ZERO;
        giftAmounts[2] = BigDecimal.ZERO;

        // 进度总行数
        int totalRows = orderData.getTable(0).getRowCount();
        // The progress total counts every row that will call back: the five order tables, the
        // brand balance records, the payment rows, the outstanding order rows when queried and the
        // fee rows.
        totalRows += orderData.getTable(1).getRowCount();
        totalRows += orderData.getTable(2).getRowCount();
        totalRows += orderData.getTable(3).getRowCount();
        totalRows += orderData.getTable(4).getRowCount();
        // Brand balances are looked up for the root customer of customerId, while the points and
        // the outstanding order query below use customerId itself.
        Table prepayRecords = SalesQueries.getBrandBalances(SalesQueries.getRootCustomerId(customerId)).getTable(0);
        totalRows += prepayRecords.getRowCount();
        totalRows += moneyList.getRowCount();

        // 客户剩余订还货
        Table unreturnedTable;
        // The outstanding order list is skipped only when both remainQtyColumn and the
        // remain-order mode are non-zero and either both differ from 1 or table 3 is empty. E.g.
        // column 0 always queries; column 1 with mode 1 queries only when table 3 has rows; column
        // 2 with mode 2 skips.
        if (remainQtyColumn != 0 && AppConfig.getRemainOrderMode() != 0
                && (remainQtyColumn != 1 && AppConfig.getRemainOrderMode() != 1 || orderData.getTable(3).getRowCount() <= 0)) {
            unreturnedTable = null;
        } else {
            // Lists products with a positive outstanding quantity for the customer, joined to a
            // brand mapping, with the sale type's bz prefixed in parentheses when present and rows
            // ordered by name and model.
            unreturnedTable = DbUtils.query("SELECT case when (m.bz = '' or m.bz is null) then a.cpmc else ('(' || m.bz || ')' || a.cpmc )end as ProductName, A.GGXH ProductModel,  C.JLDWMC AS ProductBigUnitName, D.JLDWMC AS ProductSmallUnitName, A.ZLHSBL ProductConvertRate,A.id ProductId , h.jldwmc zjldw ,G.SL XSQuantity  ,a.zjhsbl , G.xslx SaleType FROM [XS_CPDA] A  LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID  LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID  LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid  inner join xs_khdhkc G on G.CPID = A.ID  left join xt_mjcs m on m.id = g.xslx inner join xs_ppcpdy dy on dy.cpid = a.id AND DY.SFZF = 0  inner join xs_pp pp on pp.id = dy.ppid WHERE A.SFZF = ? AND G.KHID = ?  AND G.SL > 0 ORDER BY ProductName,ProductModel ",
                    new String[]{ConvertUtils.toDbBool(false), customerId.toString()}).getTable(0);
            totalRows += unreturnedTable.getRowCount();
        }
        // The fee table is optional; null means no fee section is printed and no fee rows are
        // counted.
        if (feeBT != null) {
            totalRows += feeBT.getRowCount();
        }

        // 产品信息列表
        String productInfoText = "";
        // Sections are concatenated in table order 0 to 4 and empty tables are skipped, so their
        // headings are omitted too.
        if (orderData.getTable(0).getRowCount() > 0) {
            productInfoText = formatProductSection(orderData.getTable(0), 0, 0, mode, listener, totalRows, giftAmounts);
        }
        if (orderData.getTable(1).getRowCount() > 0) {
            productInfoText = ValueHelper.builderOf(productInfoText).append(formatProductSection(orderData.getTable(1), 1, 0, mode, listener, totalRows)).toString();
        }
        if (orderData.getTable(2).getRowCount() > 0) {
            productInfoText = ValueHelper.builderOf(productInfoText).append(formatProductSection(orderData.getTable(2), 2, 0, mode, listener, totalRows)).toString();
        }
        if (orderData.getTable(3).getRowCount() > 0) {
            productInfoText = ValueHelper.builderOf(productInfoText).append(formatProductSection(orderData.getTable(3), 3, 0, mode, listener, totalRows)).toString();
        }
        if (orderData.getTable(4).getRowCount() > 0) {
            productInfoText = ValueHelper.builderOf(productInfoText).append(formatProductSection(orderData.getTable(4), 4, 0, mode, listener, totalRows)).toString();
        }

        // 销售总计
        BigDecimal skTotal = orderData.getTable(0).sumField("Amount", 2).add(orderData.getTable(1).sumField("Amount", 2));
        // 退货总计
        BigDecimal thTotal = orderData.getTable(2).sumField("Amount", 2);
        // Sales total adds the Amount of tables 0 and 1 and the return total takes table 2; tables
        // 3 and 4 appear in the list but do not enter these totals.
        BigDecimal returnAmount = BigDecimal.ZERO;
        BigDecimal discount = BigDecimal.ZERO;
        BigDecimal prepayUsed = BigDecimal.ZERO;
        BigDecimal actualReceived = BigDecimal.ZERO;
        BigDecimal cardPayment = BigDecimal.ZERO;
        // Each payment column is summed over every payment row: SYPPYE as prepaid balance used,
        // THJE as return amount, SSJE as cash, YHJE as discount and SwipeAmount as card.
        for (Row moneyItem : moneyList.rows) {
            prepayUsed = ValueHelper.addColumn(moneyItem.table, "SYPPYE", moneyItem, 2, prepayUsed);
            returnAmount = ValueHelper.addColumn(moneyItem.table, "THJE", moneyItem, 2, returnAmount);
            actualReceived = ValueHelper.addColumn(moneyItem.table, "SSJE", moneyItem, 2, actualReceived);
            discount = ValueHelper.addColumn(moneyItem.table, "YHJE", moneyItem, 2, discount);
            cardPayment = ValueHelper.addColumn(moneyItem.table, "SwipeAmount", moneyItem, 2, cardPayment);
        }

        // 客户总余额
        BigDecimal customerBalance = SalesQueries.getCustomerBalance(SalesQueries.getRootCustomerId(customerId));
        // What is still owed on this sale; e.g. sales 500 minus discount 20, prepaid 100 and cash
        // 300 leaves 80.
        BigDecimal netReceivable = skTotal.subtract(returnAmount).subtract(discount).subtract(prepayUsed)
                .subtract(actualReceived).subtract(cardPayment);
        // Collects YSK from the fee rows below and is later subtracted from the receivable that is
        // turned into prepayment.
        BigDecimal szFeeTotal = BigDecimal.ZERO;

        // 客户余额明细
        String balanceDetailText;
        BigDecimal receivableTotal;
        BigDecimal prepayTotal;
        // The balance detail block is built only when brand balance records exist; its heading has
        // three 10-wide right-aligned columns when receivables are split, otherwise one 9-wide
        // balance column.
        if (prepayRecords.getRowCount() > 0) {
            String detailHeader = UiHelper.fillLine("\u5ba2\u6237\u4f59\u989d\u660e\u7ec6", "-", mode) + "\r\n";
            if (UserSession.splitReceivable) {
                String receivableCol = UiHelper.alignRight("\u5e94\u6536\u6b3e ", 10, mode);
                String prepaidCols = UiHelper.alignRight("\u9884\u6536\u6b3e ", 10, mode) + receivableCol;
                String columns = UiHelper.alignRight("\u4f59\u989d  ", 10, mode) + prepaidCols;
                balanceDetailText = ValueHelper.builderOf(detailHeader)
                        .append(UiHelper.alignLeft(" \u54c1\u724c", UiHelper.lineWidthFor(mode) - UiHelper.measureWidth(columns), mode))
                        .append(columns).append("\r\n").toString();
            } else {
                balanceDetailText = ValueHelper.builderOf(detailHeader)
                        .append(UiHelper.alignLeft("\u54c1\u724c", UiHelper.getLineWidth() - 9, mode))
                        .append(UiHelper.alignLeft("\u4f59\u989d", 9, mode)).append("\r\n").toString();
            }
            // Prepaid and receivable totals are summed over every record, including those skipped
            // below for a zero balance, and are used in the split balance line.
            prepayTotal = BigDecimal.ZERO;
            receivableTotal = BigDecimal.ZERO;
            for (Row prepayRecord : prepayRecords.rows) {
                if (listener != null) {
                    listener.onProgress(0, totalRows);
                }
                // Each figure is rounded to two places before summing, so the totals match the
                // printed values.
                BigDecimal balanceVal = prepayRecord.getDecimal(prepayRecord.table.getFieldIndex("JRYE"), -1).setScale(2, RoundingMode.HALF_UP);
                BigDecimal prepaidVal = prepayRecord.getDecimal(prepayRecord.table.getFieldIndex("JRYSK"), -1).setScale(2, RoundingMode.HALF_UP);
                BigDecimal receivableVal = prepayRecord.getDecimal(prepayRecord.table.getFieldIndex("JRYISK"), -1).setScale(2, RoundingMode.HALF_UP);
                prepayTotal = prepayTotal.add(prepaidVal);
                receivableTotal = receivableTotal.add(receivableVal);
                // Brands with a zero JRYE balance print no line but still add to the prepaid and
                // receivable totals.
                if (balanceVal.compareTo(BigDecimal.ZERO) != 0) {
                    // In split mode the brand name is left-aligned into the width left after the
                    // three value columns; otherwise it takes the line width minus 9.
                    if (UserSession.splitReceivable) {
                        String receivableCol = UiHelper.alignRight(receivableVal.toPlainString(), 10, mode);
                        String prepaidCols = UiHelper.alignRight(prepaidVal.toPlainString(), 10, mode) + receivableCol;
                        String columns = UiHelper.alignRight(balanceVal.toPlainString(), 10, mode) + prepaidCols;
                        balanceDetailText = ValueHelper.builderOf(balanceDetailText)
                                .append(UiHelper.alignLeft(prepayRecord.getString(prepayRecord.table.getFieldIndex("PPMC")),
                                        UiHelper.lineWidthFor(mode) - UiHelper.measureWidth(columns), mode))
                                .append(columns).append("\r\n").toString();
                    } else {
                        balanceDetailText = ValueHelper.builderOf(balanceDetailText)
                                .append(UiHelper.alignLeft(prepayRecord.getString(prepayRecord.table.getFieldIndex("PPMC")),
                                        UiHelper.lineWidthFor(mode) - 9, mode))
                                .append(UiHelper.alignRight(balanceVal.toPlainString(), 9, mode)).append("\r\n").toString();
                    }
                }
            }
        } else {
            balanceDetailText = "";
            prepayTotal = BigDecimal.ZERO;
            receivableTotal = BigDecimal.ZERO;
        }

        // 暂未收款的应收金额
        BigDecimal szZipj = BigDecimal.ZERO;
        // The field map keys are lowercase, so FHPP is lowercased before the lookup; when that
        // column exists, rows with FHPP set are left out of the sum below.
        boolean addSingle = moneyList.fieldMap.containsKey("FHPP".toLowerCase());
        for (Row my : moneyList.rows) {
            if (listener != null) {
                listener.onProgress(0, totalRows);
            }
            // Sums ysje over rows flagged zwys, the not-yet-collected receivable that the existing
            // comment describes.
            if (my.getBoolean("zwys") && (!addSingle || !my.getBoolean("FHPP"))) {
                szZipj = ValueHelper.addColumn(my.table, "ysje", my, -1, szZipj);
            }
        }
        // Current customer points, later shown alone or, for a draft, with this sale's points
        // added.
        BigDecimal totalPoints = SalesQueries.getCustomerPoints(customerId);

        // 剩余订还货清单
        String noticeText;
        // The list starts with a heading line; every product line ends in CRLF and is appended
        // only when its remaining quantity is positive.
        if (unreturnedTable != null && unreturnedTable.getRowCount() > 0) {
            noticeText = ValueHelper.appendTitleLine("\u5269\u4f59\u8ba2\u8fd8\u8d27", "-", new StringBuilder(), "\r\n");
            for (Row product : unreturnedTable.rows) {
                StringBuilder productInfo = new StringBuilder();
                ValueHelper.appendColumn(product.table, "ProductName", product, productInfo, " ");
                String productText = ValueHelper.finishWithColumn(product.table, "ProductModel", product, productInfo);
                BigDecimal remainQty = product.getDecimal(product.table.getFieldIndex("XSQuantity"), -1);
                // When a listener is given and table 3 holds the product, the quantity in table 3
                // for the same ProductId and SaleType is subtracted from the outstanding amount.
                if (listener != null && orderData.getTable(3).findRow("ProductId", product.getString(product.table.getFieldIndex("ProductId"))) != null) {
                    listener.onProgress(0, totalRows);
                    // 减去本次还货的数量
                    remainQty = remainQty.subtract(orderData.getTable(3)
                            .sumWhere("Quantity", "ProductId", product.getString(product.table.getFieldIndex("ProductId")), "SaleType",
                                    product.getString(product.table.getFieldIndex("SaleType"))));
                }
                // The three-unit quantity is right-padded to fill the line after the name, minus
                // one column.
                if (remainQty.compareTo(BigDecimal.ZERO) > 0) {
                    noticeText = ValueHelper.concat4(noticeText, productText,
                            UiHelper.padRight(SalesQueries.formatQuantityThreeUnits(remainQty.intValue(),
                                    product.getInt(product.table.getFieldIndex("ProductConvertRate")),
                                    product.getInt(product.table.getFieldIndex("zjhsbl")),
                                    product.getString(product.table.getFieldIndex("ProductBigUnitName")),
                                    product.getString(product.table.getFieldIndex("zjldw")),
                                    product.getString(product.table.getFieldIndex("ProductSmallUnitName"))),
                                    UiHelper.getLineWidth() - UiHelper.measureWidth(productText) - 1),
                            "\r\n");
                }
            }
        } else {
            noticeText = "";
        }
        // Drops the trailing CRLF, including the heading's when no product line followed, because
        // the printing step below adds its own break.
        if (noticeText.length() >= 2) {
            noticeText = noticeText.substring(0, noticeText.length() - 2);
        }

        // Row 0 of the customer detail is read without a count check, so the customer must exist.
        Row customerRow = SalesQueries.loadCustomerDetail(customerId).getRow(0);

        // 标题居中
        builder.append(UiHelper.center(AppConfig.getTicketHeader(), mode) + "\r\n");
        // Centred title: the configured ticket header, then titleText followed by billLabel.
        builder.append(UiHelper.center(this.titleText + billLabel, mode) + "\r\n");

        // 流水号
        if (UserSession.getUserProfile().printSerial) {
            // A serial line from AppConfig.barCode is printed only when the user profile enables
            // it.
            ValueHelper.appendTo(ValueHelper.builderOf("\u6d41\u6c34\u53f7\uff1a"), AppConfig.barCode, "\r\n", builder);
        }

        StringBuilder customerLine = new StringBuilder();
        StringBuilder customerName = ValueHelper.builderOf("\u8d2d\u8d27\u5355\u4f4d\uff1a");
        // The customer name is left-aligned to 25 columns so the phone label starts at the same
        // column on every ticket.
        StringBuilder phoneLine = customerLine
                .append(UiHelper.alignLeft(ValueHelper.finishWithColumn(customerRow.table, "khmc", customerRow, customerName), 25, mode))
                .append(" \u7535\u8bdd\uff1a");
        builder.append(ValueHelper.finishWithColumnAnd(customerRow.table, "dh", customerRow, phoneLine, "\r\n"));

        // The address line depends only on showAddress, which only type 1 templates set.
        if (showAddress) {
            StringBuilder addressLine = ValueHelper.builderOf("\u5ba2\u6237\u5730\u5740\uff1a");
            builder.append(ValueHelper.finishWithColumnAnd(customerRow.table, "xxdz", customerRow, addressLine, "\r\n"));
        }

        builder.append(ValueHelper.builderOf("\u65e5\u671f\uff1a").append(DateUtils.now()).append(" \u5355\u4f4d\uff1a\u5143\r\n")
                .toString());
        // The placeholder is written on its own, with no line break after it.
        if (showPrintCount) {
            builder.append("{\u6253\u5370\u6b21\u6570}");
        }

        builder.append(UiHelper.fillLine("", RULER_SOLID, mode) + "\r\n");

        // BM9000 uses a fixed header string; other modes spread the four labels with three equal
        // gaps taken from the spare width.
        if (mode == PrintMode.BM9000) {
            builder.append(" \u5546\u54c1     \u6570\u91cf     \u5355\u4ef7    \u91d1\u989d\r\n");
        } else {
            int pageWidth = UiHelper.getLineWidth();
            int headerWidth = UiHelper.measureWidth("   \u5546\u54c1");
            headerWidth += UiHelper.measureWidth("\u6570\u91cf");
            headerWidth += UiHelper.measureWidth("\u5355\u4ef7");
            // Spare width is the line width minus the four labels' widths; e.g. a 48-column line
            // with labels totalling 19 gives 29 / 3 = 9 spaces per gap, and negative space gives
            // no gap.
            int length = pageWidth - (UiHelper.measureWidth("\u91d1\u989d") + headerWidth);
            int gap;
            if (length > 0) {
                gap = length / 3;
            } else {
                gap = 0;
            }
            String fill = UiHelper.padTo("", gap);
            builder.append("   \u5546\u54c1");
            builder.append(fill);
            builder.append("\u6570\u91cf");
            builder.append(fill);
            builder.append("\u5355\u4ef7");
            builder.append(fill);
            builder.append("\u91d1\u989d");
            builder.append("\r\n");
        }
        builder.append(productInfoText);

        // Sums the fee amount column over the fee rows and feeds the total formula below.
        BigDecimal szAmountt = BigDecimal.ZERO;
        // 陈列费用返还中的刷卡和现金
        BigDecimal feeCardTotal = BigDecimal.ZERO;
        // Card and cash paid inside fee rows; both are later taken out of the received total so
        // money already counted in the fees is not shown twice.
        BigDecimal feeCashTotal = BigDecimal.ZERO;
        String cardLabel;
        // For each fee row: YSK goes into szFeeTotal, amount into szAmountt, skje and xjje into
        // the fee card and cash totals, and YHJE is subtracted from the discount. Those four
        // columns are cast to BigDecimal, so they must not be null.
        if (feeBT != null && feeBT.getRowCount() > 0) {
            // 陈列费用返还
            builder.append(UiHelper.fillLine("\u9648\u5217\u8d39\u7528\u8fd4\u8fd8", "-", mode) + "\r\n");
            // Agreements are cached by xyId so each agreement is loaded once per receipt, however
            // many fee rows refer to it.
            HashMap<Object, Object> protocolMap = new HashMap<>(1);
            HashMap<Object, Object> recordMap = new HashMap<>(1);
            for (Row protocol : feeBT.rows) {
                if (listener != null) {
                    listener.onProgress(0, totalRows);
                }
                // The plan must exist: its ids and period fields are read without a null check.
                ReturnPlan returnPlan = ReturnPlan.findById(protocol.getUuid(protocol.table.getFieldIndex("fhjhid")));
                szFeeTotal = szFeeTotal.add((BigDecimal) protocol.getValue("YSK"));
                BigDecimal itemTotal = protocol.getDecimal(protocol.table.getFieldIndex("amount"), -1);
                szAmountt = szAmountt.add(itemTotal);
                BigDecimal cash = (BigDecimal) protocol.getValue("skje");
                BigDecimal cash2 = (BigDecimal) protocol.getValue("xjje");
                BigDecimal feeDiscount = (BigDecimal) protocol.getValue("YHJE");
                feeCardTotal = feeCardTotal.add(cash);
                feeCashTotal = feeCashTotal.add(cash2);
                // Adding the negated fee discount lowers the discount shown in the payment
                // section.
                discount = discount.add(feeDiscount.negate());

                recordMap.put(returnPlan.recordId, returnPlan);

                // Each fee entry prints the agreement code and title, then on an indented line the
                // plan's year-month, amount and card figures.
                Agreement protocolInfo;
                if (!protocolMap.containsKey(returnPlan.xyId)) {
                    protocolInfo = returnPlan.getAgreement();
                    protocolMap.put(returnPlan.xyId, protocolInfo);
                } else {
                    protocolInfo = (Agreement) protocolMap.get(returnPlan.xyId);
                }
                // 协议编号 - 协议名
                builder.append(protocolInfo.code);
                builder.append(" - ");
                ValueHelper.append3(builder, protocolInfo.title, "\r\n", "    ");
                builder.append(returnPlan.year);
                builder.append("-");
                builder.append(returnPlan.month);
                String amount;
                // A zero amount prints as twelve spaces so the card figure still lines up with the
                // lines that have an amount.
                if (itemTotal.compareTo(BigDecimal.ZERO) != 0) {
                    ValueHelper.append3(builder, "    ", "\u91d1\u989d\uff1a", "  ");
                    amount = itemTotal.setScale(2, RoundingMode.HALF_UP).toPlainString();
                } else {
                    amount = "            ";
                }
                builder.append(amount);
                // Card figure is written only when it is non-zero.
                if (cash.compareTo(BigDecimal.ZERO) != 0) {
                    ValueHelper.append3(builder, "    ", "\u5237\u5361\uff1a", "  ");
                    builder.append(cash.setScale(2, RoundingMode.HALF_UP).toPlainString());
                }
                builder.append("\r\n");
            }

            // Total line: the fee amount sum and the card sum are each printed only when non-zero.
            builder.append("              \u5408\u8ba1\uff1a");
            if (szAmountt.compareTo(BigDecimal.ZERO) != 0) {
                builder.append(String.format("%.2f", szAmountt));
            }
            // The card label in the payment line falls back to a fixed default only when fee rows
            // paid by card and cardTypeName is empty; otherwise cardTypeName is used as given.
            if (feeCardTotal.compareTo(BigDecimal.ZERO) != 0) {
                builder.append(String.format("          %.2f", feeCardTotal));
                if (TextUtils.isEmpty(cardTypeName)) {
                    cardLabel = "\u5237\u5361";
                } else {
                    cardLabel = cardTypeName;
                }
            } else {
                cardLabel = cardTypeName;
            }
            builder.append("\r\n");
            builder.append(UiHelper.fillLine("", RULER_DASHED, mode) + "\r\n");
            // Receipt total = sales - returns - display fees, e.g. 500 - 40 - 60 = 400; szAmountt
            // goes to %.2f directly as a BigDecimal.
            builder.append(String.format("\u5408\u8ba1\uff1a%.2f = \u9500\uff1a%.2f - \u9000\uff1a%.2f - \u9648\uff1a%.2f\r\n",
                    Double.valueOf(skTotal.doubleValue() - thTotal.doubleValue() - szAmountt.doubleValue()),
                    Double.valueOf(skTotal.doubleValue()), Double.valueOf(thTotal.doubleValue()), szAmountt));
        } else {
            // Without fee rows the total is just sales minus returns, and the card label is
            // cardTypeName as given.
            builder.append(UiHelper.fillLine("", RULER_DASHED, mode) + "\r\n");
            builder.append(String.format("\u5408\u8ba1\uff1a%.2f = \u9500\uff1a%.2f - \u9000\uff1a%.2f\r\n",
                    Double.valueOf(skTotal.doubleValue() - thTotal.doubleValue()),
                    Double.valueOf(skTotal.doubleValue()), Double.valueOf(thTotal.doubleValue())));
            cardLabel = cardTypeName;
        }

        // Each payment line below is printed only when its figure is non-zero, compared through
        // doubleValue.
        builder.append("\u6536\u6b3e\u4fe1\u606f\uff1a\r\n");

        // 使用预收款（余额）
        if (prepayUsed.doubleValue() != 0.0) {
            // In split receivable mode the used balance is labelled as prepayment, otherwise as
            // balance; the amount is the same.
            builder.append(UserSession.splitReceivable
                    ? String.format("  \u4f7f\u7528\u9884\u6536\u6b3e\uff1a%.2f", Double.valueOf(prepayUsed.doubleValue()))
                    : String.format("  \u4f7f \u7528\u4f59 \u989d\uff1a%.2f", Double.valueOf(prepayUsed.doubleValue())));
            builder.append("\r\n");
        }

        // 优惠
        if (discount.doubleValue() != 0.0) {
            // The discount already includes the negated fee discounts added in the fee loop.
            builder.append(String.format("  \u4f18      \u60e0\uff1a%.2f", Double.valueOf(discount.doubleValue())));
            builder.append("\r\n");
        }

        // 应收款
        BigDecimal yingshoukuan = netReceivable.subtract(szZipj);
        // Receivable = net owed minus the not-yet-collected part; e.g. 80 owed with 30 flagged
        // leaves 50.
        if (yingshoukuan.compareTo(BigDecimal.ZERO) != 0) {
            builder.append(String.format("  \u5e94  \u6536  \u6b3e\uff1a%.2f", Double.valueOf(yingshoukuan.doubleValue())));
            builder.append("\r\n");
        }
        // 转为预收款的应收款
        BigDecimal toPrepaid = szZipj.subtract(szFeeTotal);
        // The flagged receivable less the fee YSK sum is printed as the part moved into
        // prepayment; e.g. 30 flagged and 10 fee YSK prints 20.
        if (toPrepaid.doubleValue() != 0.0) {
            builder.append(String.format("  \u5e94  \u6536  \u6b3e\uff1a%.2f \u8f6c\u4e3a\u9884\u6536\u6b3e",
                    Double.valueOf(toPrepaid.doubleValue())));
            builder.append("\r\n");
        }
        builder.append("\r\n");

        // 实收合计
        double totalReceived = cardPayment.add(actualReceived).subtract(feeCardTotal).subtract(feeCashTotal).doubleValue();
        // Received total = card + cash - fee card - fee cash; e.g. card 200 and cash 100 with 50
        // fee card prints 250.
        builder.append(String.format("\u5b9e\u6536\u5408\u8ba1\uff1a%.2f", Double.valueOf(totalReceived)));
        builder.append("\r\n");
        // Breakdown in parentheses after a non-zero total: the card part and the cash part, each
        // after taking out its fee share and each only when non-zero.
        if (totalReceived != 0.0) {
            builder.append("      \uff08");
            // The card label is built into the format pattern itself, with the amount placeholder
            // after it.
            if (cardPayment.subtract(feeCardTotal).doubleValue() != 0.0) {
                builder.append(String.format(ValueHelper.concat3("", cardLabel, "\uff1a%.2f  "),
                        Double.valueOf(cardPayment.subtract(feeCardTotal).doubleValue())));
            }
            if (actualReceived.subtract(feeCashTotal).doubleValue() != 0.0) {
                builder.append(String.format("\u73b0\u91d1\uff1a%.2f",
                        Double.valueOf(actualReceived.subtract(feeCashTotal).doubleValue())));
            }
            builder.append("\uff09\r\n");
        }

        // A line with the bundle's lkxj and lksk strings is printed only when the bundle holds the
        // lksk key.
        if (lakalaBundle != null && lakalaBundle.containsKey("lksk")) {
            builder.append(ValueHelper.builderOf("\u4e50\u5ba2\u73b0\u91d1\uff1a").append(lakalaBundle.getString("lkxj"))
                    .append(" \u4e50\u5ba2\u5237\u5361\uff1a").append(lakalaBundle.getString("lksk")).append("\r\n")
                    .toString());
        }

        // 积分（草稿时总积分加上本笔积分）
        if (showPoints && UserSession.isInDateRange()) {
            // For a draft bill, which billLabel marks with a fixed label, the total adds this
            // sale's points, since they are not in the stored total yet.
            builder.append(billLabel.equals("(\u8349\u7a3f)")
                    ? String.format("\u603b\u79ef\u5206\uff1a%.2f \u672c\u7b14\u79ef\u5206\uff1a%.2f\r\n",
                    Double.valueOf(totalPoints.add(pointsAdded).doubleValue()), Double.valueOf(pointsAdded.doubleValue()))
                    : String.format("\u603b\u79ef\u5206\uff1a%.2f \u672c\u7b14\u79ef\u5206\uff1a%.2f\r\n",
                    Double.valueOf(totalPoints.doubleValue()), Double.valueOf(pointsAdded.doubleValue())));
        }

        // The brand detail block is printed only when the template asks for it and at least its
        // heading was built.
        if (showBalanceDetail && balanceDetailText.length() > 0) {
            builder.append(balanceDetailText);
        }

        // 客户总余额（草稿时按本单金额推算）
        String BalanceToRemain;
        // No balance line when the stored balance is exactly zero; for a draft the balance is
        // projected from this sale.
        if (customerBalance.compareTo(BigDecimal.ZERO) != 0 && showBalance) {
            if (billLabel.equals("(\u8349\u7a3f)")) {
                // Draft balance = stored balance - receivable + |turned into prepayment| - prepaid
                // used; e.g. 1000 - 50 + 30 - 100 = 880.
                BigDecimal draftBalance = customerBalance.subtract(yingshoukuan).add(toPrepaid.abs()).subtract(prepayUsed);
                if (UserSession.splitReceivable) {
                    BalanceToRemain = String.format("\u5ba2\u6237\u603b\u4f59\u989d:%.2f = \u9884\u6536\uff1a%.2f - \u5e94\u6536\uff1a%.2f\r\n",
                            draftBalance, prepayTotal.add(toPrepaid.abs()).subtract(prepayUsed), receivableTotal.add(yingshoukuan));
                } else {
                    BalanceToRemain = String.format("\u5ba2\u6237\u603b\u4f59\u989d:%.2f\r\n", draftBalance);
                }
            } else if (UserSession.splitReceivable) {
                BalanceToRemain = String.format("\u5ba2\u6237\u603b\u4f59\u989d:%.2f = \u9884\u6536\uff1a%.2f - \u5e94\u6536\uff1a%.2f\r\n",
                        customerBalance, prepayTotal, receivableTotal);
            } else {
                BalanceToRemain = String.format("\u5ba2\u6237\u603b\u4f59\u989d:%.2f\r\n", customerBalance);
            }
        } else {
            BalanceToRemain = "";
        }

        if (showBalance && BalanceToRemain.length() > 0) {
            builder.append(BalanceToRemain);
        }

        // The outstanding order list is printed unless both remainQtyColumn and the remain-order
        // mode are 2, the case in which it was not queried.
        if ((remainQtyColumn != 2 || AppConfig.getRemainOrderMode() != 2) && noticeText.length() > 0) {
            builder.append(noticeText + "\r\n");
        }

        builder.append("\r\n");
        // Footer block: salesman phone and staff name, the loginTime value after its label, and an
        // empty signature label.
        builder.append("\u8054\u7cfb\u7535\u8bdd\uff1a" + UserSession.getSalesmanPhone() + " \u9001\u8d27\u4eba\uff1a" + UserSession.staffName + "\r\n");
        String vehicleLine = "\u8f66\u53f7\uff1a" + UserSession.loginTime;
        builder.append(vehicleLine + "\r\n\u9a8c\u6536\u4eba\u7b7e\u5b57\uff1a\r\n");

        // 本次销售的赠品、返利、陈列金额
        StringBuilder xsTotalPrice = new StringBuilder();
        // The lead label is exactly 4 characters, so a length above 4 below means at least one
        // gift, rebate or display amount was appended.
        xsTotalPrice.append("\u672c\u6b21\u9500\u552e");
        // Only non-zero cost totals are shown, and they stay zero unless table 0 was printed with
        // showGiftValue set.
        if (showGiftValue) {
            if (giftAmounts[0].compareTo(BigDecimal.ZERO) != 0) {
                xsTotalPrice.append(String.format("\u8d60\u54c1\u91d1\u989d:%s", giftAmounts[0]));
            }
            if (giftAmounts[1].compareTo(BigDecimal.ZERO) != 0) {
                xsTotalPrice.append(String.format("\u8fd4\u5229\u91d1\u989d:%s", giftAmounts[1]));
            }
            if (giftAmounts[2].compareTo(BigDecimal.ZERO) != 0) {
                xsTotalPrice.append(String.format("\u9648\u5217\u91d1\u989d:%s", giftAmounts[2]));
            }
        }

        // 备注（"本次销售"之后有内容才打印金额部分）
        boolean hasRemark = customerRemark.length() > 0;
        // The remark line is written when either part exists, with a | between the remark and the
        // amounts only when both are present.
        boolean hasGiftText = xsTotalPrice.length() > 4;
        if (hasRemark || hasGiftText) {
            ValueHelper.appendTo(ValueHelper.builderOf("\u5907\u6ce8\uff1a")
                            .append(hasRemark ? UiHelper.formatRemark(customerRemark) : "")
                            .append(hasRemark && hasGiftText ? "|" : ""),
                    hasGiftText ? xsTotalPrice.toString() : "", "\r\n", builder);
        }

        // 打印留言板
        if (AppConfig.getTicketFooter().length() > 0) {
            // The configured footer text is printed under a solid ruler only when it is not empty.
            builder.append(UiHelper.fillLine("", RULER_SOLID, mode));
            builder.append("\r\n" + AppConfig.getTicketFooter() + "\r\n");
        }
    }

    /**
     * 打印库存日明细报表
     */
    public void appendStockDetailReport(final StringBuilder builder, final Table stockTable, final int reportType, boolean includeZeroStock,
                                 boolean showProduceDate, String tableTitle, PrintMode mode, ProgressListener listener, boolean showTypeGrouping) {
        // Read once per report; when false, the price and amount line from appendDetailPrice is
        // skipped.
        boolean supportsAmountPrinting = AppConfig.isPrintAmount();
        int length = builder.length();
        // CKLX value of the last group heading printed; starting at 0 makes the first non-zero
        // type print a heading.
        int lastKcxz = 0;
        // Any earlier builder content is discarded, so the builder ends up holding only this
        // report.
        builder.delete(0, length);

        // 标题
        builder.append(String.format("\r\n%1$s\r\n%2$s\r\n\u5e93\u5b58\u65e5\u671f\uff1a%3$s \u5355\u4f4d\uff1a\u5143",
                UiHelper.center(AppConfig.getTicketHeader(), mode), UiHelper.center("\u5e93\u5b58\u65e5\u62a5\u8868", mode),
                DateUtils.today()));
        builder.append(includeZeroStock ? "  \u5305\u542b0\u5e93\u5b58" : "  \u4e0d\u542b0\u5e93\u5b58");
        builder.append("\r\n");

        // 仓库和打印人
        int totalLineWidth = UiHelper.getLineWidth();
        // The text after the warehouse label comes from UserSession.loginTime.
        String warehouse = ValueHelper.newBuilder("\u4ed3\u5e93\uff1a").append(UserSession.loginTime).toString();
        String operator = ValueHelper.builderOf("\u6253\u5370\u4eba\uff1a").append(UserSession.operatorName).toString();
        builder.append(warehouse);
        builder.append(UiHelper.alignRight(operator, totalLineWidth - UiHelper.measureWidth(warehouse), mode));
        builder.append("\r\n");

        // 标题分割线
        builder.append(UiHelper.fillLine("", RULER_SOLID, mode));
        builder.append("\r\n");

        // Per-group amount subtotal, reset after each group subtotal is printed.
        BigDecimal totalAmount = BigDecimal.ZERO;
        int totalRows = stockTable.getRowCount();
        // 合计
        int totalKy22 = 0;
        // The counters ending in 2 are grand totals and are never reset; totalKy1 to totalKs3 are
        // group subtotals cleared after each group subtotal.
        int totalKy12 = 0;
        int totalKy32 = 0;
        int productIndex = 1;
        // 小计
        int totalKy1 = 0;
        int totalKy2 = 0;
        int totalKy3 = 0;
        int totalKs1 = 0;
        int totalKs2 = 0;
        int totalKs3 = 0;
        String currentKcxz = "";
        int totalKs32 = 0;
        int totalKs22 = 0;
        int totalKs12 = 0;
        // Progress is reported with a 1-based row number against the row count.
        for (int row = 0; row < totalRows; row++) {
            // 进度回调
            if (listener != null) {
                listener.onProgress(row + 1, totalRows);
            }
            Row productRow = stockTable.getRow(row);
            // CKLX drives grouping: a heading is printed each time the type changes, provided the
            // session and the showTypeGrouping argument both enable grouping.
            int productType = productRow.getInt(productRow.table.getFieldIndex("CKLX"));
            // The switch maps three type codes to heading labels; any other code keeps the
            // previous label, and every heading restarts the product numbering.
            if (productType != 0 && productType != lastKcxz && UserSession.groupByStockType && showTypeGrouping) {
                // 库存类型变化时打印分组标题
                switch (productType) {
                    case 2001:
                        currentKcxz = "\u6b63\u5e38";
                        break;
                    case 2002:
                        currentKcxz = "\u5904\u7406";
                        break;
                    case 2003:
                        currentKcxz = "\u9000\u8d27";
                        break;
                    default:
                        break;
                }
                // appendTitleLine builds a ruled heading that still holds the %1$s placeholder,
                // which String.format then fills.
                builder.append(String.format(ValueHelper.appendTitleLine("(%1$s\u4ea7\u54c1\u4fe1\u606f)", "-", new StringBuilder(), "\r\n"),
                        currentKcxz));
                lastKcxz = productType;
                productIndex = 1;
            } else if (row == 0 && !showTypeGrouping) {
                // Without type grouping, one heading with tableTitle is printed before the first
                // row only.
                builder.append(String.format(ValueHelper.appendTitleLine("(%1$s\u4ea7\u54c1\u4fe1\u606f)", "-", new StringBuilder(), "\r\n"),
                        tableTitle));
            }
            // Same big, middle and small split as in appendStockReport: a ratio of 1 leaves big
            // units at 0 and the small part is the remainder.
            int kykc = productRow.getInt(productRow.table.getFieldIndex("kykc"));
            int ycksl = productRow.getInt(productRow.table.getFieldIndex("ycksl"));
            int bigUnitRatio = productRow.getInt(productRow.table.getFieldIndex("ZLHSBL"));
            int midUnitRatio = productRow.getInt(productRow.table.getFieldIndex("zjhsbl"));
            int kyBigUnit = kykc / bigUnitRatio;
            int ycksBigUnit = ycksl / bigUnitRatio;
            if (bigUnitRatio == 1) {
                kyBigUnit = 0;
                ycksBigUnit = 0;
            }
            int kyMidUnit;
            int ycksMidUnit;
            if (midUnitRatio > 0) {
                kyMidUnit = ValueHelper.midUnits(kyBigUnit, bigUnitRatio, kykc, midUnitRatio);
                ycksMidUnit = ValueHelper.midUnits(ycksBigUnit, bigUnitRatio, ycksl, midUnitRatio);
            } else {
                kyMidUnit = 0;
                ycksMidUnit = 0;
            }
            // The remainders make each quantity's three parts sum back to the original small-unit
            // count.
            int kySmallUnit = kykc - kyBigUnit * bigUnitRatio - kyMidUnit * midUnitRatio;
            int ycksSmallUnit = ycksl - bigUnitRatio * ycksBigUnit - midUnitRatio * ycksMidUnit;

            // Grand totals are summed for every row, whether or not grouping is on.
            totalKy12 += kyBigUnit;
            totalKy22 += kyMidUnit;
            totalKy32 += kySmallUnit;
            totalKs12 += ycksBigUnit;
            totalKs22 += ycksMidUnit;
            totalKs32 += ycksSmallUnit;

            // Numbers 1 to 9 get a leading zero; 12 stays 12.
            String indexText = ValueHelper.join(productIndex, "");
            if (productIndex < 10) {
                indexText = ValueHelper.concat("0", indexText);
            }
            StringBuilder productLine = ValueHelper.startBuilder(indexText, " ");
            ValueHelper.appendColumn(productRow.table, "cpmc", productRow, productLine, " ");
            String productName = ValueHelper.finishWithColumn(productRow.table, "ggxh", productRow, productLine);
            String outDate;
            // The showProduceDate argument, not the field of the same name, decides whether the
            // scrq date follows the name.
            if (showProduceDate) {
                outDate = productRow.getString(productRow.table.getFieldIndex("scrq"));
            } else {
                outDate = "";
            }
            // Three equal cells after reserving 3 columns; e.g. 32 columns give 9.
            int cellWidth = (totalLineWidth - 3) / 3;
            // Looking one row ahead lets the group subtotal be printed right after the last row of
            // each type.
            int nextRow = row + 1;
            boolean lastRow = nextRow >= stockTable.getRowCount();
            boolean hasNext = nextRow < stockTable.getRowCount();
            boolean isTypeChanged;
            if (hasNext) {
                Row nextProductRow = stockTable.getRow(nextRow);
                isTypeChanged = productType != nextProductRow.getInt(nextProductRow.table.getFieldIndex("cklx"));
            } else {
                isTypeChanged = false;
            }
            // A subtotal is due when a next row exists with a different type; the last row is
            // handled by lastRow.
            boolean isSubTotal = hasNext && isTypeChanged;

            // Group subtotals accumulate alongside the grand totals and are cleared only when a
            // group subtotal is printed.
            totalKy1 += kyBigUnit;
            totalKy2 += kyMidUnit;
            totalKy3 += kySmallUnit;
            totalKs1 += ycksBigUnit;
            totalKs2 += ycksMidUnit;
            totalKs3 += ycksSmallUnit;

            // 当前小计金额
            totalAmount = totalAmount.add(productRow.getDecimal(productRow.table.getFieldIndex("XSJE"), -1).setScale(2, RoundingMode.HALF_UP));
            // reportType 0 prints the remaining stock after the name and date; other values print
            // two rows of three cells each with the current, yesterday, in, out, adjust and frozen
            // quantities.
            if (reportType == 0) {
                // Pipes are removed before width checks; the same wrap rule as appendStockReport
                // moves the quantity to its own line when it does not fit.
                String stockText = productRow.getString(productRow.table.getFieldIndex("xssykc")).replaceAll("\\|", "");
                String lineFirst = ValueHelper.concat3(productName, " ", outDate);
                // Width of the last printed row of name plus date, found by taking the modulo of
                // the line width.
                int size1 = UiHelper.measure(lineFirst, mode) % totalLineWidth;
                String stockCell;
                if (UiHelper.measure(stockText, mode) + size1 > totalLineWidth) {
                    builder.append(lineFirst);
                    builder.append("\r\n");
                    stockCell = UiHelper.alignRight(stockText, totalLineWidth, mode);
                } else {
                    builder.append(lineFirst);
                    stockCell = UiHelper.alignRight(stockText, totalLineWidth - UiHelper.measureWidth(lineFirst) % totalLineWidth, mode);
                }
                builder.append(stockCell);
                builder.append("\r\n");
                if (supportsAmountPrinting) {
                    // Price line uses XSJE as the amount and its own fixed column widths.
                    appendDetailPrice(builder, productRow, mode);
                }
            } else {
                // The date is right-aligned into the width after the name; when showProduceDate is
                // false it is an empty string.
                builder.append(ValueHelper.builderOf(productName)
                        .append(UiHelper.alignRight(outDate, totalLineWidth - UiHelper.measureWidth(productName), mode)).toString());
                builder.append("\r\n");
                String currentText = ValueHelper.concat3("\u5f53\u524d:",
                        productRow.getString(productRow.table.getFieldIndex("xskykc")).replaceAll("\\|", ""), " ");
                String yesterdayText = ValueHelper.finish(ValueHelper.builderOf("\u6628\u65e5:"),
                        productRow.getString(productRow.table.getFieldIndex("xszrkc")).replaceAll("\\|", ""), " ");
                String inText = ValueHelper.finish(ValueHelper.builderOf("\u4eca\u5165:"),
                        productRow.getString(productRow.table.getFieldIndex("xsrksl")).replaceAll("\\|", ""), " ");
                String outText = ValueHelper.finish(ValueHelper.builderOf("\u4eca\u51fa:"),
                        productRow.getString(productRow.table.getFieldIndex("XSCKSL")).replaceAll("\\|", ""), " ");
                String adjustText = ValueHelper.finish(ValueHelper.builderOf("\u8c03\u6574:"),
                        productRow.getString(productRow.table.getFieldIndex("xstzsl")).replaceAll("\\|", ""), " ");
                String frozenText = ValueHelper.finish(ValueHelper.builderOf("\u51bb\u7ed3:"),
                        productRow.getString(productRow.table.getFieldIndex("xsycksl")).replaceAll("\\|", ""), " ");
                // Each row starts with three spaces, then three cells left-aligned to cellWidth.
                String combinedShow1 = ValueHelper.builderOf("   ").append(UiHelper.alignLeft(currentText, cellWidth, mode))
                        .append(UiHelper.alignLeft(yesterdayText, cellWidth, mode))
                        .append(UiHelper.alignLeft(inText, cellWidth, mode)).toString();
                String combinedShow2 = ValueHelper.builderOf("   ").append(UiHelper.alignLeft(outText, cellWidth, mode))
                        .append(UiHelper.alignLeft(adjustText, cellWidth, mode))
                        .append(UiHelper.alignLeft(frozenText, cellWidth, mode)).toString();
                builder.append(combinedShow1);
                builder.append("\r\n");
                builder.append(combinedShow2);
                builder.append("\r\n");
                if (supportsAmountPrinting) {
                    appendDetailPrice(builder, productRow, mode);
                }
            }
            // 库存类型小计
            if (showTypeGrouping && UserSession.groupByStockType && (lastRow || isSubTotal)) {
                // Printed when grouping is on and the group ends; it shows the combined quantity,
                // the available and frozen breakdowns and the amount subtotal, then clears the
                // subtotals.
                String kyCombined = totalKy1 + "\u5927" + totalKy2 + "\u4e2d" + totalKy3 + "\u5c0f";
                String subTotalAmount = totalAmount.toString();
                ValueHelper.appendAll(builder, "\u6570\u91cf\u5c0f\u8ba1\uff1a",
                        totalKy1 + totalKs1 + "\u5927" + (totalKy2 + totalKs2) + "\u4e2d" + (totalKy3 + totalKs3) + "\u5c0f", "\r\n",
                        "  \u5305\u62ec\uff1a(\u53ef\u7528)");
                builder.append(kyCombined);
                builder.append("  (\u51bb\u7ed3)");
                builder.append(totalKs1);
                builder.append("\u5927");
                builder.append(totalKs2);
                builder.append("\u4e2d");
                builder.append(totalKs3);
                builder.append("\u5c0f");
                ValueHelper.appendAll(builder, "\r\n", "\u91d1\u989d\u5c0f\u8ba1\uff1a", subTotalAmount, "\r\n");
                // Clearing here makes the next group's subtotal start from zero.
                totalAmount = BigDecimal.ZERO;
                totalKy1 = 0;
                totalKy2 = 0;
                totalKy3 = 0;
                totalKs1 = 0;
                totalKs2 = 0;
                totalKs3 = 0;
            }
            productIndex++;
        }

        // 列表分割线
        builder.append(UiHelper.fillLine("", RULER_SOLID, mode));
        builder.append("\r\n");

        // 合计
        String kyCombined = totalKy12 + "\u5927" + totalKy22 + "\u4e2d" + totalKy32 + "\u5c0f";
        // The grand amount is summed over the whole table rather than from the group subtotals,
        // then rounded to two places.
        stockTable.getFieldIndex("XSJE");
        String Amount = stockTable.sumField("XSJE", -1).setScale(2, RoundingMode.HALF_UP).toString();
        // As in appendStockReport, the first + adds the big-unit ints numerically before any
        // string joins.
        ValueHelper.appendAll(builder, "\u5408\u8ba1\u6570\u91cf\uff1a",
                totalKy12 + totalKs12 + "\u5927" + (totalKy22 + totalKs22) + "\u4e2d" + (totalKy32 + totalKs32) + "\u5c0f", "\r\n",
                "  \u5305\u62ec\uff1a(\u53ef\u7528)");
        builder.append(kyCombined);
        builder.append("  (\u51bb\u7ed3)");
        builder.append(totalKs12);
        builder.append("\u5927");
        builder.append(totalKs22);
        builder.append("\u4e2d");
        builder.append(totalKs32);
        builder.append("\u5c0f");
        builder.append("\r\n");
        builder.append("\u5408\u8ba1\u91d1\u989d\uff1a");
        builder.append(Amount);
        builder.append("\r\n\u6253\u5370\u65f6\u95f4\uff1a");
        builder.append(DateUtils.now());
        builder.append("\r\n");
        builder.append("\r\n");
    }

    /**
     * 库存明细中单价和金额一行
     */
    private static void appendDetailPrice(StringBuilder builder, Row productRow, PrintMode mode) {
        // Writes one price and amount line for a detail report row: big-unit pricing multiplies
        // XSDJ by ZLHSBL and uses the ZJJLDWMC unit name, otherwise XSDJ with LSJLDWMC; the amount
        // is XSJE. Both are rounded to two places with trailing zeros stripped, so 2.5 times 12
        // prints as 30.
        StringBuilder priceBuilder;
        Table priceTable;
        String unitColumn;
        if (AppConfig.isBigPriceSales()) {
            // 大单位售价
            priceBuilder = new StringBuilder();
            BigDecimal unitPrice = productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1);
            priceBuilder.append(ValueHelper.multiplyByColumn(productRow.table, "ZLHSBL", productRow, -1, unitPrice)
                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            priceBuilder.append("/");
            priceTable = productRow.table;
            unitColumn = "ZJJLDWMC";
        } else {
            // 小单位售价
            priceBuilder = new StringBuilder();
            priceBuilder.append(productRow.getDecimal(productRow.table.getFieldIndex("XSDJ"), -1)
                    .setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
            priceBuilder.append("/");
            priceTable = productRow.table;
            unitColumn = "LSJLDWMC";
        }
        String priceText = ValueHelper.finishWithColumn(priceTable, unitColumn, productRow, priceBuilder);
        String amountText = ValueHelper.finish(new StringBuilder(),
                productRow.getDecimal(productRow.table.getFieldIndex("XSJE"), -1).setScale(2, RoundingMode.HALF_UP)
                        .stripTrailingZeros().toPlainString(),
                "\u5143");
        // A blank lead cell, 8 columns wide for BM9000 and 12 otherwise, indents the two 9-column
        // right-aligned cells under the product name.
        builder.append(UiHelper.alignRight("", mode == PrintMode.BM9000 ? 8 : 12, mode));
        builder.append(UiHelper.alignRight(priceText, 9, mode));
        builder.append(UiHelper.alignRight(amountText, 9, mode));
        builder.append("\r\n");
    }

    /**
     * 打印退货转订还货单
     */
    public StringBuilder buildReturnReceipt(Table products, String inout, PrintMode mode, Customer cust) {
        // Builds a fresh builder and returns it; unlike the other writers it does not check
        // loaded, so the flags used here keep their defaults if no template was parsed.
        StringBuilder costTotalStrb = new StringBuilder();

        costTotalStrb.append(UiHelper.center(AppConfig.getTicketHeader(), mode) + "\r\n");
        costTotalStrb.append(UiHelper.center("\u9000\u8d27\u8f6c\u8ba2\u8fd8\u8d27" + inout, mode) + "\r\n");

        // The name is left-aligned to 25 columns; cust.code is the value placed after the phone
        // label.
        ValueHelper.appendTo(new StringBuilder()
                        .append(UiHelper.alignLeft(ValueHelper.builderOf("\u8d2d\u8d27\u5355\u4f4d\uff1a").append(cust.name).toString(), 25, mode))
                        .append(" \u7535\u8bdd\uff1a"),
                cust.code, "\r\n", costTotalStrb);

        // Address line depends on showAddress, which only type 1 templates set.
        if (showAddress) {
            ValueHelper.appendTo(ValueHelper.builderOf("\u5ba2\u6237\u5730\u5740\uff1a"), cust.address, "\r\n", costTotalStrb);
        }

        costTotalStrb.append(ValueHelper.builderOf("\u65e5\u671f\uff1a").append(DateUtils.now()).append(" \u5355\u4f4d\uff1a\u5143\r\n")
                .toString());
        if (showPrintCount) {
            costTotalStrb.append("{\u6253\u5370\u6b21\u6570}");
        }

        costTotalStrb.append(UiHelper.fillLine("", RULER_SOLID, mode) + "\r\n");

        // Fixed column header, with BM9000 using the shorter spacing.
        costTotalStrb.append(mode == PrintMode.BM9000
                ? " \u5546\u54c1     \u6570\u91cf     \u5355\u4ef7    \u91d1\u989d\r\n"
                : "   \u5546\u54c1          \u6570\u91cf          \u5355\u4ef7        \u91d1\u989d\r\n");

        costTotalStrb.append(UiHelper.fillLine("", RULER_DASHED, mode) + "\r\n");

        // Column width for quantity, price and amount: 6 for BM9000, 10 otherwise.
        int lineCount;
        if (mode == PrintMode.BM9000) {
            lineCount = 6;
        } else {
            lineCount = 10;
        }
        int pageWidth = UiHelper.getLineWidth();
        BigDecimal totalAmount0 = BigDecimal.ZERO;
        int productIndex = 1;
        int xl_smallUnit = 0;
        int xl_bigUnit = 0;
        int xl_middleUnit = 0;

        // Per product: dsl, zsl and xsl are summed as ints for the total line and amount into the
        // grand total, then the name line and a detail line are written.
        for (Row productRow : products.rows) {
            BigDecimal price = productRow.getDecimal(productRow.table.getFieldIndex("price"), -1).setScale(2, RoundingMode.HALF_UP);
            BigDecimal amount = productRow.getDecimal(productRow.table.getFieldIndex("amount"), -1).setScale(2, RoundingMode.HALF_UP);
            String Quantity = productRow.getString(productRow.table.getFieldIndex("XSQuantity"));
            String outDate = productRow.getString(productRow.table.getFieldIndex("produceDate"));
            // The unit totals add the stored per-unit columns, not a split of XSQuantity.
            xl_bigUnit = ValueHelper.addIntColumn(productRow.table, "dsl", productRow, xl_bigUnit);
            xl_middleUnit = ValueHelper.addIntColumn(productRow.table, "zsl", productRow, xl_middleUnit);
            xl_smallUnit = ValueHelper.addIntColumn(productRow.table, "xsl", productRow, xl_smallUnit);
            totalAmount0 = totalAmount0.add(amount);

            StringBuilder cardCostStrb = new StringBuilder();
            // Both ternary branches are cast to Object so append takes the padded text for 1 to 9
            // and the number otherwise.
            cardCostStrb.append(productIndex < 10 ? (Object) ValueHelper.prefixInt("0", productIndex) : (Object) Integer.valueOf(productIndex));
            cardCostStrb.append(" ");
            ValueHelper.appendColumn(productRow.table, "ProductName", productRow, cardCostStrb, " ");
            // 规格型号
            String productName = ValueHelper.finishWithColumn(productRow.table, "ProductModel", productRow, cardCostStrb);
            // Price and amount are formatted with two decimals and right-aligned to the column
            // width, while the quantity text is left-aligned.
            String priceText = UiHelper.alignRight(String.format("%.2f", price), lineCount, mode);
            String jestr = UiHelper.alignRight(String.format("%.2f", amount), lineCount, mode);
            String detailLine = UiHelper.alignLeft(Quantity, lineCount, mode) + " " + priceText + " " + jestr;

            costTotalStrb.append(productName);
            costTotalStrb.append("\r\n");
            // The detail line is padded to the page width.
            costTotalStrb.append(UiHelper.padTo(detailLine, pageWidth));
            // The production date line depends on the session setting, not on the template's
            // showProduceDate.
            if (UserSession.printReturnProduceDate) {
                costTotalStrb.append("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a" + outDate);
            }
            costTotalStrb.append("\r\n");

            productIndex++;
        }

        costTotalStrb.append(UiHelper.fillLine("", RULER_DASHED, mode) + "\r\n");

        // Only non-zero unit totals are written, in big, middle, small order; e.g. 3, 0 and 5 give
        // the big and small parts only, followed by four spaces and the amount.
        String totalUnited;
        if (xl_bigUnit != 0) {
            totalUnited = ValueHelper.joinInt("", xl_bigUnit, "\u5927");
        } else {
            totalUnited = "";
        }
        if (xl_middleUnit != 0) {
            totalUnited = ValueHelper.joinInt(totalUnited, xl_middleUnit, "\u4e2d");
        }
        // 数量和金额
        String xl_smallUnitStr = ValueHelper.startBuilder(xl_smallUnit != 0 ? ValueHelper.joinInt(totalUnited, xl_smallUnit, "\u5c0f") : totalUnited, "    ")
                .append(totalAmount0.setScale(2, RoundingMode.HALF_UP).toPlainString()).toString();
        costTotalStrb.append("\u5408\u8ba1\uff1a");
        // The quantity and amount text is padded into the width left after the total label.
        costTotalStrb.append(UiHelper.padRight(xl_smallUnitStr, pageWidth - UiHelper.measureWidth("\u5408\u8ba1\uff1a")));
        costTotalStrb.append("\r\n");
        costTotalStrb.append(UiHelper.fillLine("", RULER_DASHED, mode) + "\r\n");

        // This footer labels the staff name differently from the sales receipt; the signature
        // label follows the loginTime line.
        costTotalStrb.append("\u8054\u7cfb\u7535\u8bdd\uff1a" + UserSession.getSalesmanPhone() + " \u4e1a\u52a1\u5458\uff1a" + UserSession.staffName + "\r\n");
        String tmpStr = "\u8f66\u53f7\uff1a" + UserSession.loginTime;
        costTotalStrb.append(tmpStr + "\r\n\u9a8c\u6536\u4eba\u7b7e\u5b57\uff1a\r\n");

        if (AppConfig.getTicketFooter().length() > 0) {
            costTotalStrb.append(UiHelper.fillLine("", RULER_SOLID, mode));
            costTotalStrb.append("\r\n" + AppConfig.getTicketFooter() + "\r\n");
        }

        // The caller owns the returned builder; nothing is kept in this object.
        return costTotalStrb;
    }

    /**
     * Leaves loaded false and every flag at its default; formatProductSection and
     * buildReturnReceipt still run with those defaults.
     */
    public ReceiptFormatter() {}

    /**
     * 格式化订单商品区段
     */
    public final String formatProductSection(Table orderTable, int orderType, int subType) {
        // Uses the configured printer type, no progress listener, a zero total and no cost array,
        // so gift totals are not collected.
        return formatProductSection(orderTable, orderType, subType, AppConfig.getPrinterType(), null, 0);
    }

    /**
     * Same as the full form without a cost array; appendSalesReceipt uses it for tables 1 to 4.
     */
    public final String formatProductSection(Table orderTable, int orderType, int subType, PrintMode mode, ProgressListener listener, int totalRows) {
        // Passing null skips the gift, rebate and display cost accumulation for this section.
        return formatProductSection(orderTable, orderType, subType, mode, listener, totalRows, null);
    }

    /**
     * 格式化订单商品区段
     * @param giftAmounts 不为空时累计赠品、返利、陈列的成本金额
     */
    public final String formatProductSection(
            Table orderTable, int orderType, int subType,
            PrintMode mode, ProgressListener listener, int totalRows,
            BigDecimal[] giftAmounts) {

        // orderType 0 to 4 picks the section heading and subType 1 its order variant; any other
        // orderType gets no heading line.
        StringBuilder productBuilder = new StringBuilder();
        String title;
        switch (orderType) {
            case 0:
                title = subType == 1 ? "(\u8ba2\u5355\u4ea7\u54c1\u4fe1\u606f)" : "(\u9500\u552e\u4ea7\u54c1\u4fe1\u606f)";
                productBuilder.append(UiHelper.fillLine(title, RULER_DASHED, mode));
                productBuilder.append("\r\n");
                break;
            case 1:
                title = subType == 1 ? "(\u5904\u7406\u8ba2\u5355\u4ea7\u54c1\u4fe1\u606f)" : "(\u5904\u7406\u9500\u552e\u4ea7\u54c1\u4fe1\u606f)";
                productBuilder.append(UiHelper.fillLine(title, RULER_DASHED, mode));
                productBuilder.append("\r\n");
                break;
            case 2:
                title = subType == 1 ? "(\u9000\u8d27\u8ba2\u5355\u4ea7\u54c1\u4fe1\u606f)" : "(\u9000\u8d27\u4ea7\u54c1\u4fe1\u606f)";
                productBuilder.append(UiHelper.fillLine(title, RULER_DASHED, mode));
                productBuilder.append("\r\n");
                break;
            case 3:
                title = subType == 1 ? "(\u8fd8\u8d27\u8ba2\u5355\u4ea7\u54c1\u4fe1\u606f)" : "(\u8fd8\u8d27\u4ea7\u54c1\u4fe1\u606f)";
                productBuilder.append(UiHelper.fillLine(title, RULER_DASHED, mode));
                productBuilder.append("\r\n");
                break;
            case 4:
                title = subType == 1 ? "(\u6362\u8d27\u8ba2\u5355\u4ea7\u54c1\u4fe1\u606f)" : "(\u6362\u8d27\u4ea7\u54c1\u4fe1\u606f)";
                productBuilder.append(UiHelper.fillLine(title, RULER_DASHED, mode));
                productBuilder.append("\r\n");
                break;
            default:
                break;
        }

        // Section amount, rounded to two places after each add.
        BigDecimal sectionAmount = BigDecimal.ZERO;
        // 大、中、小单位数量小计
        double SL1 = 0.0;
        // Unit subtotals are doubles because recalculated single-unit quantities can be
        // fractional, e.g. 2.5 big units.
        double SL2 = 0.0;
        double SL3 = 0.0;
        int index = 1;
        // Progress calls pass 0 as the current position with the receipt-wide total.
        for (Row productRow : orderTable.getRows()) {
            // 进度回调
            if (listener != null) {
                listener.onProgress(0, totalRows);
            }
            // xtdj is the cost price used for gift values; Quantity is always in small units.
            BigDecimal costPrice = productRow.getDecimal("xtdj");
            int Quantity = productRow.getInt("Quantity");
            int zhl1 = productRow.getInt("ProductConvertRate");
            int zhl2 = productRow.getInt("zjhsbl");
            String BigUnitName = productRow.getString("ProductBigUnitName");
            String smalUnitName = productRow.getString("ProductSmallUnitName");
            String middleUnitName = productRow.getString("zjldw");
            // xsdwlx is the sale unit kind: 0 means mixed units; 1, 2 and others mean big, middle
            // and small only.
            int op_int = productRow.getInt("xsdwlx");
            BigDecimal big = productRow.getDecimal("dsl");
            BigDecimal middle = productRow.getDecimal("zsl");
            BigDecimal small = productRow.getDecimal("xsl");
            long bigRate = zhl1;
            long midRate = zhl2;
            long qty = Quantity;
            // Checks the stored unit columns against Quantity; e.g. 2 big at 12 plus 5 small is
            // 29, so a Quantity of 30 triggers the rebuild below.
            BigDecimal tmpQuantity = big.multiply(BigDecimal.valueOf(bigRate)).add(middle.multiply(BigDecimal.valueOf(midRate))).add(small);
            // 录入的单位数量与总数量不符时，按销售单位重新换算
            if (tmpQuantity.compareTo(BigDecimal.valueOf(qty)) != 0 && op_int != 0) {
                // Rebuild puts all of Quantity into the sale unit: kind 1 divides by the big ratio
                // to two places (30 / 12 = 2.50), kind 2 divides by the middle ratio, any other
                // kind keeps it all in small units.
                middle = BigDecimal.ZERO;
                if (op_int == 1) {
                    big = BigDecimal.valueOf(qty).divide(BigDecimal.valueOf(bigRate), 2, RoundingMode.HALF_UP);
                    small = BigDecimal.ZERO;
                } else {
                    big = BigDecimal.ZERO;
                    small = BigDecimal.valueOf(qty);
                    if (op_int == 2) {
                        middle = small.divide(BigDecimal.valueOf(midRate), 2, RoundingMode.HALF_UP);
                        small = BigDecimal.ZERO;
                    }
                }
            }

            BigDecimal productTotal = productRow.getDecimal("Amount");
            // Rounding after each add keeps the subtotal at two decimals, as printed.
            sectionAmount = sectionAmount.add(productTotal).setScale(2, RoundingMode.HALF_UP);
            String productTitle;
            // Mixed units: the quantity text comes from the small-unit setting, the stored
            // XSQuantity text, or a formatted split when that text is blank.
            if (op_int == 0) {
                if (AppConfig.isSmallUnitQuantity()) {
                    // 按小单位打印数量
                    productTitle = ValueHelper.join(Quantity, smalUnitName);
                } else {
                    productTitle = productRow.getString("XSQuantity");
                    if (NumberUtils.isBlank(productTitle) || TextUtils.isEmpty(productTitle)) {
                        productTitle = SalesQueries.formatQuantity(Quantity, zhl1, zhl2, BigUnitName, middleUnitName, smalUnitName);
                    }
                }
                // Same split as the stock reports: a big ratio of 1 gives no big units and the
                // small part is the remainder.
                int bigCount = Quantity / zhl1;
                if (zhl1 == 1) {
                    bigCount = 0;
                }
                int midCount;
                if (zhl2 > 0) {
                    midCount = ValueHelper.midUnits(bigCount, zhl1, Quantity, zhl2);
                } else {
                    midCount = 0;
                }
                int smallCount = Quantity - bigCount * zhl1 - midCount * zhl2;
                SL1 += bigCount;
                SL2 += midCount;
                SL3 += smallCount;
            } else {
                // Single-unit kinds print the one unit's quantity and add all three unit values,
                // possibly rebuilt above, to the subtotals.
                StringBuilder singleDataCon;
                if (op_int == 1) {
                    singleDataCon = new StringBuilder();
                    ValueHelper.appendQuantity(big, singleDataCon, BigUnitName);
                } else if (op_int == 2) {
                    singleDataCon = new StringBuilder();
                    ValueHelper.appendQuantity(middle, singleDataCon, middleUnitName);
                } else {
                    singleDataCon = new StringBuilder();
                    ValueHelper.appendQuantity(small, singleDataCon, smalUnitName);
                }
                productTitle = singleDataCon.toString();
                SL1 += big.doubleValue();
                SL2 += middle.doubleValue();
                SL3 += small.doubleValue();
            }

            // 默认打印单位
            int printUnit;
            // mrdydw is optional; without it the default print unit is 1.
            if (productRow.table.getFieldNames().contains("mrdydw")) {
                printUnit = productRow.getInt("mrdydw");
            } else {
                printUnit = 1;
            }
            // Price is per small unit and is scaled to the unit chosen for printing; priceRate
            // records the scale for the suggested price.
            BigDecimal factor = productRow.getDecimal("Price");
            String priceUnit;
            long priceRate = 1;
            // The big unit is used when big-unit pricing is on for mixed units, when a big-unit
            // sale has print unit 1, or when the print unit is 2; e.g. price 2.5 with ratio 12
            // prints 30.00 per big unit.
            if ((!AppConfig.isBigPriceSales() || op_int != 0) && ((op_int != 1 || printUnit != 1) && printUnit != 2)) {
                // Otherwise the middle unit is used for a middle sale with print unit 1, or print
                // unit 3 when a middle ratio exists; every other case stays per small unit.
                if (op_int == 2 && printUnit == 1 || printUnit == 3 && zhl2 > 0) {
                    factor = factor.multiply(BigDecimal.valueOf(midRate));
                    priceRate = midRate;
                    priceUnit = middleUnitName;
                } else {
                    priceUnit = smalUnitName;
                }
            } else {
                factor = factor.multiply(BigDecimal.valueOf(bigRate));
                priceRate = bigRate;
                priceUnit = BigUnitName;
            }

            // 赠品、返利、陈列的成本金额
            int saleType = productRow.getInt("SaleType");
            // Cost values are collected only for sales sections (orderType 0) with showGiftValue
            // and a cost array given.
            if (orderType == 0 && (showGiftValue && giftAmounts != null)) {
                // Cost = xtdj times Quantity, rounded; e.g. 1.25 times 24 is 30.00, added to the
                // slot for the matching SaleType2 code.
                BigDecimal itemTotal = costPrice.multiply(BigDecimal.valueOf(qty)).setScale(2, RoundingMode.HALF_UP);
                if (saleType == SaleType2.ZP.getCode()) {
                    giftAmounts[0] = giftAmounts[0].add(itemTotal);
                } else if (saleType == SaleType2.FL.getCode()) {
                    giftAmounts[1] = giftAmounts[1].add(itemTotal);
                } else if (saleType == SaleType2.CLF.getCode()) {
                    giftAmounts[2] = giftAmounts[2].add(itemTotal);
                }
            }

            // 销售类型标记
            Table saleTypeTable = SalesQueries.getSystemConfig(saleType);
            // The sale type's bz, when non-empty, is wrapped in square brackets and printed before
            // the name.
            String KHDHKC;
            if (saleTypeTable.getRowCount() > 0) {
                KHDHKC = saleTypeTable.getRow(0).getString("bz");
                if (KHDHKC.length() > 0) {
                    KHDHKC = ValueHelper.concat3("[", KHDHKC, "]");
                }
            } else {
                KHDHKC = "";
            }

            String name1 = productRow.getString("ProductName");
            String pm = productRow.getString("ProductModel");
            UUID productId = productRow.getUuid("ProductId");
            Row DyRow = null;
            // The first product definition row, when one exists, enables the suggested price and
            // origin lines; without it both are skipped.
            Table SPDY = SalesQueries.queryProductById(productId);
            if (SPDY.getRowCount() > 0) {
                DyRow = SPDY.getRow(0);
            }
            // Starting barcode from the product code lookup for the configured customer; the
            // fallbacks below apply only when it is empty.
            String goodString = SalesQueries.getProductCode(productId, AppConfig.getCustomerId());

            // 建议零售价
            BigDecimal recommendPrice;
            String recommendPriceStr;
            // The suggested price is the last sale price scaled by priceRate so it matches the
            // printed price unit; a zero result prints nothing.
            if (DyRow != null && (recommendPrice = SalesQueries.getLastSalePrice(AppConfig.getCustomerId(), productId,
                    productRow.getUuid("BrandId"))).compareTo(BigDecimal.ZERO) != 0) {
                recommendPrice = recommendPrice.multiply(BigDecimal.valueOf(priceRate));
                recommendPriceStr = String.format(ValueHelper.concat("\r\n    \u5efa\u8bae\u96f6\u552e\u4ef7\uff1a%.2f/", priceUnit), recommendPrice);
            } else {
                recommendPriceStr = "";
            }

            // 还货单显示剩余可还数量
            String remainText;
            // Remaining-to-return text only for return sections (orderType 3, subType 0) with
            // showOrderRemain.
            if (orderType == 3 && subType == 0 && showOrderRemain) {
                UUID brandId = productRow.getUuid("BrandId");
                UUID CPID = productRow.getUuid("ProductId");
                String exchangeNo = productRow.getString("hhbh");
                String singleDataCon0;
                // With exchange tracking and an exchange number, the remainder is SYSL from the
                // history row named by dhcbid, printed in three units.
                if (UserSession.trackExchangeOrders && !TextUtils.isEmpty(exchangeNo)) {
                    BigDecimal shift = BigDecimal.valueOf(DbUtils.queryScalar("SELECT SYSL FROM XS_HHDDCBHIS WHERE ID = ? ",
                            new String[]{productRow.getString("dhcbid")}));
                    // When a listener is given, this line's Quantity is taken off the remainder,
                    // in both branches.
                    if (listener != null) {
                        shift = shift.subtract(BigDecimal.valueOf(qty));
                    }
                    singleDataCon0 = SalesQueries.formatQuantityThreeUnits(shift.intValue(), productRow.getInt("productconvertrate"),
                            productRow.getInt("zjhsbl"), BigUnitName, middleUnitName, smalUnitName);
                } else {
                    // Otherwise the customer's quantity for this product, brand and sale type is
                    // used, plus that of zcpid for products whose dkwlx has the listed code,
                    // printed in two units.
                    BigDecimal bigDecimal = BigDecimal.valueOf(SalesQueries.queryCustomerQuantity(AppConfig.getCustomerId(), CPID, brandId,
                            productRow.getInt("saleType")));
                    Table SPRow = SalesQueries.queryProductById(CPID);
                    // Row 0 of the product lookup is read without a count check.
                    if (SPRow.getRow(0).getInt("dkwlx") == 2203) {
                        bigDecimal = bigDecimal.add(BigDecimal.valueOf(SalesQueries.queryCustomerQuantity(AppConfig.getCustomerId(),
                                SPRow.getRow(0).getUuid("zcpid"), brandId, productRow.getInt("saleType"))));
                    }
                    if (listener != null) {
                        bigDecimal = bigDecimal.subtract(BigDecimal.valueOf(qty));
                    }
                    singleDataCon0 = SalesQueries.formatQuantityTwoUnits(bigDecimal.intValue(), zhl1, BigUnitName, smalUnitName);
                }
                StringBuilder remainBuilder;
                // An empty formatted remainder prints explicit zero big and zero small counts
                // instead.
                if (singleDataCon0.equals("")) {
                    remainBuilder = new StringBuilder();
                    remainBuilder.append(" \u8fd8\u5269 0");
                    remainBuilder.append(BigUnitName);
                    remainBuilder.append("0");
                    remainBuilder.append(smalUnitName);
                } else {
                    remainBuilder = ValueHelper.startBuilder(" \u8fd8\u5269 ", singleDataCon0);
                }
                remainText = remainBuilder.toString();
            } else {
                remainText = "";
            }

            // 名称中 "--" 之后的部分不打印
            if (name1.contains("--")) {
                // Only the text before the first -- in the product name is printed.
                name1 = name1.split("--", -1)[0];
            }

            // 条码：按模板设置选取对应单位的条码
            int barcodeIndex = this.barcodeColumn;
            // 0 is treated as 1 here, so a template without a barcode item uses the same source as
            // setting 1.
            if (barcodeIndex == 0) {
                barcodeIndex = 1;
            }
            // Barcode source: mixed units with setting 1, or a big-unit sale, fall back to zjtm.
            // E.g. setting 1 with kind 2 falls back to zdwtm; setting 2 with kind 0 uses barCode;
            // setting 3 with kind 0 and stock display off clears the barcode.
            if (barcodeIndex == 1 && op_int == 0 || op_int == 1 && (AppConfig.isDisplayStock() || barcodeIndex != 0)) {
                if (goodString.length() <= 0) {
                    goodString = UiHelper.cleanBarcode(productRow.getString("zjtm"));
                }
            } else if ((barcodeIndex != 2 && !AppConfig.isDisplayStock() || op_int != 0)
                    && (op_int != 3 || !AppConfig.isDisplayStock() && barcodeIndex == 0)) {
                // Within this branch a middle-unit sale falls back to zdwtm; every other kind
                // clears the barcode.
                if (op_int != 2 || !AppConfig.isDisplayStock() && barcodeIndex == 0) {
                    goodString = "";
                } else if (goodString.length() <= 0) {
                    goodString = UiHelper.cleanBarcode(productRow.getString("zdwtm"));
                }
            } else if (goodString.length() <= 0) {
                goodString = UiHelper.cleanBarcode(productRow.getString("barCode"));
            }

            // The barcode shown beside the name needs a non-zero template setting and stock
            // display on; the resolved barcode can still be printed as a token through
            // printBarcode.
            String 显示的条码;
            // Tests the template field itself, not the 0-as-1 value used for source selection.
            if (this.barcodeColumn != 0 && AppConfig.isDisplayStock()) {
                显示的条码 = goodString;
            } else {
                显示的条码 = "";
            }
            // Barcode token on its own lines, used only in the multi-line non-return layout.
            String Documentss = printBarcode && !goodString.isEmpty() ? ValueHelper.concat3("\r\n{{tm:", goodString, "}}\r\n") : "";
            // The remark is trimmed, so a remark of spaces prints nothing.
            String beizhu = productRow.getString("bz").trim();
            // dybzq is preferred as shelf-life text; when it is empty, ShelfLife gets a fixed
            // suffix appended.
            String sam = productRow.getString("dybzq");
            String Shelf_time = productRow.getString("ShelfLife");
            String shelfLifeText;
            // No shelf-life text unless showShelfLife is set and at least one of the two columns
            // has content.
            if (showShelfLife && (!sam.isEmpty() || !Shelf_time.isEmpty())) {
                StringBuilder shelfBuilder = ValueHelper.builderOf("\u4fdd\u8d28\u671f\uff1a");
                if (sam.isEmpty()) {
                    sam = ValueHelper.concat(Shelf_time, "\u5929");
                }
                shelfLifeText = shelfBuilder.append(sam).toString();
            } else {
                shelfLifeText = "";
            }

            String beforeDate2;
            // Multi-line layout: a title line, then either the return line with its remaining
            // quantity or the quantity, price and amount columns.
            if (headerEnabled) {
                // Title line: padded number, sale-type tag, trimmed name and, when showSpec is
                // set, the model.
                String lineHead = ValueHelper.concat4(index < 10 ? ValueHelper.prefixInt("0", index) : ValueHelper.prefixInt("", index),
                        " ", KHDHKC, name1);
                if (showSpec) {
                    lineHead = ValueHelper.concat(lineHead, pm);
                }
                // Page width is read again here and reused for all wrapping in this row.
                int pageWidth = UiHelper.getLineWidth();
                // 条码放得下时与名称同行
                boolean lblShow;
                // The barcode joins the title line only when name, space and barcode fit; e.g. 20
                // + 1 + 13 fits 48, and the name is padded to 48 - 13 - 2 = 33.
                if (显示的条码.length() > 0 && pageWidth >= UiHelper.measureWidth(lineHead + " " + 显示的条码)) {
                    lineHead = ValueHelper.concatThree(UiHelper.alignLeft(lineHead, pageWidth - UiHelper.measureWidth(显示的条码) - 2, mode), " ", 显示的条码);
                    lblShow = true;
                } else {
                    lblShow = false;
                }
                String titleLine = ValueHelper.concat(lineHead, "\r\n");
                // Return rows print the shelf life, a fixed label, the quantity and the remainder;
                // the barcode leads the line only when it was not on the title line.
                if (orderType == 3 && subType == 0) {
                    StringBuilder returnBuilder;
                    // With the barcode already on the title line, the return line starts with
                    // three spaces instead.
                    if (lblShow) {
                        returnBuilder = ValueHelper.builderOf("   ");
                        returnBuilder.append(shelfLifeText.length() == 0 ? "" : ValueHelper.concat(shelfLifeText, " "));
                        returnBuilder.append("\u8fd8 ");
                    } else {
                        returnBuilder = ValueHelper.startBuilder(显示的条码, " ");
                        returnBuilder.append(shelfLifeText.length() == 0 ? "" : ValueHelper.concat(shelfLifeText, " "));
                        returnBuilder.append("\u8fd8 ");
                    }
                    String singleDateToShow = returnBuilder.append(productTitle).append(remainText).toString();
                    String singleDateToShow1;
                    // Production date needs company info in the session and showProduceDate;
                    // dyyscrq is used when the column exists and differs from 2000-01-01,
                    // otherwise ProduceDate.
                    if (UserSession.hasCompanyInfo && showProduceDate) {
                        StringBuilder dateBuilder;
                        Date date;
                        if (productRow.table.getFieldNames().contains("dyyscrq")) {
                            if (productRow.getString("dyyscrq").compareTo("2000-01-01") != 0) {
                                dateBuilder = ValueHelper.builderOf("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a");
                                date = productRow.getDate("dyyscrq");
                            } else {
                                dateBuilder = new StringBuilder();
                                dateBuilder.append("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a");
                                date = productRow.getDate("ProduceDate");
                            }
                        } else {
                            dateBuilder = new StringBuilder();
                            dateBuilder.append("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a");
                            date = productRow.getDate("ProduceDate");
                        }
                        singleDateToShow1 = dateBuilder.append(DateUtils.formatDate(date)).toString();
                    } else {
                        singleDateToShow1 = "";
                    }
                    // The suggested price is appended after the date text when enabled and a
                    // product definition exists.
                    if (showSuggestedPrice && DyRow != null) {
                        singleDateToShow1 = ValueHelper.concat(singleDateToShow1, recommendPriceStr);
                    }
                    String cpcd;
                    String singleDateToShow2;
                    // Origin comes from cpcd and is wrapped with a three-space indent; blank or
                    // null values print nothing.
                    if (showOrigin && DyRow != null && (cpcd = DyRow.getString("cpcd")) != null && !cpcd.trim().equals("")) {
                        singleDateToShow2 = ValueHelper.builderOf("\r\n")
                                .append(UiHelper.wrapIndented(ValueHelper.builderOf("\u4ea7\u5730\uff1a").append(cpcd.trim()).toString(), "   ", pageWidth))
                                .toString();
                    } else {
                        singleDateToShow2 = "";
                    }
                    // The return block is the title line, the return line, the date and price, the
                    // origin, and the wrapped remark when one exists.
                    beforeDate2 = titleLine + singleDateToShow + singleDateToShow1 + singleDateToShow2 + (beizhu.length() > 0
                            ? ValueHelper.startBuilder("", "\r\n").append(UiHelper.wrapIndented("\u5907\u6ce8\uff1a" + beizhu, "   ", pageWidth)).toString() : "");
                } else {
                    // Column width for quantity, price and amount: 6 for BM9000, 10 otherwise.
                    int length;
                    if (mode == PrintMode.BM9000) {
                        length = 6;
                    } else {
                        length = 10;
                    }
                    // Shelf label with a trailing space, or empty when there is no shelf-life
                    // text.
                    String shelfLifeLabel = ValueHelper.concat(shelfLifeText, " ");
                    if (shelfLifeText.isEmpty()) {
                        shelfLifeLabel = "";
                    }
                    // A quantity as wide as the column gets a trailing space so it does not touch
                    // the right-aligned price.
                    if (UiHelper.measureWidth(productTitle) >= length) {
                        productTitle = ValueHelper.concat(productTitle, " ");
                    }
                    // Columns: quantity left-aligned, price per unit right-aligned, a space, then
                    // the amount right-aligned.
                    String afterSub = UiHelper.alignLeft(productTitle, length, mode)
                            + UiHelper.alignRight(String.format("%.2f/" + priceUnit, factor), length, mode)
                            + " " + UiHelper.alignRight(String.format("%.2f", productTotal), length, mode);
                    String singleDateToShow;
                    // With the barcode on the title line, this line holds only the shelf label and
                    // the columns.
                    if (lblShow) {
                        int shelfWidth = UiHelper.measureWidth(shelfLifeLabel);
                        // When they fit, the columns are pushed to the right edge after the shelf
                        // label; otherwise the amount moves to its own line, right-aligned.
                        if (UiHelper.measureWidth(afterSub) + shelfWidth <= pageWidth) {
                            singleDateToShow = ValueHelper.builderOf(shelfLifeLabel)
                                    .append(UiHelper.alignRight("", UiHelper.lineWidthFor(mode) - UiHelper.measureWidth(shelfLifeLabel) - UiHelper.measureWidth(afterSub), mode))
                                    .append(afterSub).toString();
                        } else {
                            String amountText = String.format("%.2f", productTotal);
                            singleDateToShow = ValueHelper.builderOf(shelfLifeLabel).append(UiHelper.alignLeft(productTitle, length, mode))
                                    .append(UiHelper.alignRight(String.format("%.2f/" + priceUnit, factor), length, mode)).append("\r\n")
                                    .append(UiHelper.alignRight("", pageWidth - UiHelper.measureWidth(amountText), mode)).append(amountText).toString();
                        }
                    } else {
                        // Without the barcode on the title line, the barcode leads this line when
                        // everything fits.
                        int shelfWidth = UiHelper.measureWidth(shelfLifeLabel);
                        int contentWidth = UiHelper.measureWidth(afterSub) + shelfWidth;
                        // Otherwise the barcode and shelf label take one padded line and the
                        // columns another.
                        if (UiHelper.measureWidth(显示的条码 + " ") + contentWidth <= pageWidth) {
                            singleDateToShow = UiHelper.padTo(显示的条码 + " " + shelfLifeLabel + afterSub, pageWidth);
                        } else {
                            String barcodeLine = UiHelper.padTo(显示的条码 + shelfLifeLabel, pageWidth);
                            String detailLine = UiHelper.padTo(UiHelper.alignLeft(productTitle, length, mode)
                                    + UiHelper.alignRight(String.format("%.2f/" + priceUnit, factor), length, mode) + " "
                                    + UiHelper.padTo(String.format("%.2f", productTotal), length), pageWidth);
                            singleDateToShow = ValueHelper.concat(ValueHelper.concat(barcodeLine, "\r\n"), detailLine);
                        }
                    }
                    String singleDateToShow1;
                    // Same date choice as the return branch: dyyscrq unless it is absent or equals
                    // 2000-01-01.
                    if (UserSession.hasCompanyInfo && showProduceDate) {
                        StringBuilder dateBuilder;
                        Date date;
                        if (productRow.table.getFieldNames().contains("dyyscrq")
                                && productRow.getString("dyyscrq").compareTo("2000-01-01") != 0) {
                            dateBuilder = ValueHelper.builderOf("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a");
                            date = productRow.getDate("dyyscrq");
                        } else {
                            dateBuilder = ValueHelper.builderOf("\r\n   \u751f\u4ea7\u65e5\u671f\uff1a");
                            date = productRow.getDate("ProduceDate");
                        }
                        singleDateToShow1 = dateBuilder.append(DateUtils.formatDate(date)).append("").toString();
                    } else {
                        singleDateToShow1 = "";
                    }
                    if (showSuggestedPrice && DyRow != null) {
                        singleDateToShow1 = ValueHelper.concat(singleDateToShow1, recommendPriceStr);
                    }
                    String cpcd;
                    String singleDateToShow2;
                    // Origin wrapped with a three-space indent; blank or null values print
                    // nothing.
                    if (showOrigin && DyRow != null && (cpcd = DyRow.getString("cpcd")) != null && !cpcd.trim().equals("")) {
                        singleDateToShow2 = ValueHelper.builderOf("\r\n")
                                .append(UiHelper.wrapIndented(ValueHelper.builderOf("\u4ea7\u5730\uff1a").append(cpcd.trim()).toString(), "   ", pageWidth))
                                .toString();
                    } else {
                        singleDateToShow2 = "";
                    }
                    // Non-return block: title line, columns, barcode token, date and suggested
                    // price, origin, then the wrapped remark.
                    beforeDate2 = titleLine + singleDateToShow + Documentss + singleDateToShow1 + singleDateToShow2 + (beizhu.length() > 0
                            ? ValueHelper.startBuilder("", "\r\n").append(UiHelper.wrapIndented("\u5907\u6ce8\uff1a" + beizhu, "   ", pageWidth)).toString() : "");
                }
            } else {
                // Single-line layout: number, shown barcode, sale-type tag, name and optional
                // model, then the rest on the same line.
                String lineHead = ValueHelper.startBuilder(index < 10 ? ValueHelper.prefixInt("0", index) : ValueHelper.prefixInt("", index), " ")
                        .append(显示的条码.length() > 0 ? ValueHelper.concat(显示的条码, " ") : "").append(KHDHKC).append(name1).append(" ").toString();
                if (showSpec) {
                    lineHead = ValueHelper.concat(lineHead, pm);
                }
                String singleDateToShow;
                // Return rows show the shelf life, a fixed label, the quantity and the remainder
                // instead of price and amount.
                if (orderType == 3 && subType == 0) {
                    singleDateToShow = ValueHelper.startBuilder(lineHead, " ").append(shelfLifeText.length() == 0 ? "" : ValueHelper.concat(shelfLifeText, " "))
                            .append("\u8fd8 ").append(productTitle).append(remainText).toString();
                } else {
                    // Other rows append the quantity, the price per unit and the amount, then the
                    // shelf-life text with no separator.
                    StringBuilder lineBuilder = new StringBuilder().append(lineHead).append(" ").append(productTitle).append(" ")
                            .append(String.format(ValueHelper.concat("%.2f/", priceUnit), factor)).append(" ")
                            .append(String.format("%.2f", productTotal));
                    singleDateToShow = lineBuilder.append(shelfLifeText).toString();
                }
                String singleDateToShow1;
                // The date and remark follow on the same line; the date uses dyyscrq unless it is
                // absent or equals 2000-01-01.
                if (UserSession.hasCompanyInfo && showProduceDate) {
                    if (productRow.table.getFieldNames().contains("dyyscrq")) {
                        if (productRow.getString("dyyscrq").compareTo("2000-01-01") != 0) {
                            singleDateToShow1 = ValueHelper.builderOf(" ").append(DateUtils.formatDate(productRow.getDate("dyyscrq"))).append("")
                                    .append(beizhu.length() > 0 ? ValueHelper.concat(" ", beizhu) : "").toString();
                        } else {
                            singleDateToShow1 = ValueHelper.builderOf(" ").append(DateUtils.formatDate(productRow.getDate("ProduceDate"))).append("")
                                    .append(beizhu.length() > 0 ? ValueHelper.builderOf(" ").append(beizhu).toString() : "").toString();
                        }
                    } else {
                        singleDateToShow1 = ValueHelper.builderOf(" ").append(DateUtils.formatDate(productRow.getDate("ProduceDate"))).append("")
                                .append(beizhu.length() > 0 ? ValueHelper.builderOf(" ").append(beizhu).toString() : "").toString();
                    }
                } else {
                    // Without a date, only the remark is appended, after a space.
                    singleDateToShow1 = beizhu.length() > 0 ? ValueHelper.concat(" ", beizhu) : "";
                }
                // The suggested price follows after two spaces when enabled and a product
                // definition exists.
                String tmPre = ValueHelper.concat(singleDateToShow, singleDateToShow1);
                if (showSuggestedPrice && DyRow != null) {
                    tmPre = ValueHelper.concat3(tmPre, "  ", recommendPriceStr);
                }
                String cpcd;
                String singleDateToShow2;
                // Origin goes on a new line without wrapping in this layout.
                if (showOrigin && DyRow != null && (cpcd = DyRow.getString("cpcd")) != null && !cpcd.trim().equals("")) {
                    singleDateToShow2 = ValueHelper.builderOf("\r\n\u4ea7\u5730\uff1a").append(cpcd.trim()).toString();
                } else {
                    singleDateToShow2 = "";
                }
                beforeDate2 = ValueHelper.concat(tmPre, singleDateToShow2);
            }
            // Numbering counts every row in the table, starting at 1 for each section.
            index++;
            // Each product block ends with CRLF.
            productBuilder.append(beforeDate2);
            productBuilder.append("\r\n");
        }

        // 数量小计，金额小计
        DecimalFormat df = new DecimalFormat("#.##");
        // #.## drops trailing zeros, so 2.50 prints as 2.5 and 3.0 as 3.
        String singleDataCon1 = String.format("\u6570\u91cf\u5c0f\u8ba1\uff1a%s\u5927  %s\u4e2d  %s\u5c0f", df.format(SL1),
                df.format(SL2), df.format(SL3));
        // The amount subtotal is the two-decimal sum built in the loop.
        String singleDataCon2 = String.format("\u91d1\u989d\u5c0f\u8ba1\uff1a%s", sectionAmount.toPlainString());
        // The two subtotal texts are measured to see whether they share one line.
        int qtyWidth = UiHelper.measureWidth(singleDataCon1);
        int usedWidth = UiHelper.measureWidth(singleDataCon2) + qtyWidth;
        // Any spare width becomes padding between the quantity and amount subtotals; with none
        // they go on two lines, and the section ends with CRLF.
        int size = UiHelper.getLineWidth() - usedWidth;
        // The returned text includes the heading, every product block and the subtotal lines.
        return ValueHelper.finish(productBuilder, size > 0
                ? ValueHelper.concat3(singleDataCon1, UiHelper.padTo("", size), singleDataCon2)
                : ValueHelper.concat3(singleDataCon1, "\r\n", singleDataCon2), "\r\n");
    }
}
