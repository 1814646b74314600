package app.checkout.en;

import android.annotation.SuppressLint;
import android.widget.EditText;

import app.dialog.BaseFragment;
import app.data.Row;
import app.data.ResultSet;
import app.data.Table;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.FileUtils.ProgressListener;
import app.util2.UiHelper;
import app.sales.query.SalesQueries;
import app.config.AppConfig;
import app.config.UserSession;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.UUID;

public class CardPayment extends BaseFragment {

    public EditText remarkInput;

    public EditText amountInput;

    public String cardLabel;

    public ResultSet saleGroups;

    /**
     * Builds the printable delivery/return receipt into an empty builder.
     */
    @SuppressLint("DefaultLocale")
    public void appendReceipt(StringBuilder text, BigDecimal pointSum, String retailType, ProgressListener listener) {
        // Runs only when the builder is empty, so calling it a second time on the same builder
        // adds nothing. A non-empty builder is left exactly as it was.
        if (text.toString().length() == 0) {
            // Expects saleGroups to hold at least five tables. Index 0 is sales, 1 is processed
            // sales, 2 is returns, 3 is goods handed back and 4 is exchanges. Fewer tables fails
            // here before anything is appended.
            final int count = saleGroups.getTable(0).getCount()
                    + saleGroups.getTable(1).getCount()
                    + saleGroups.getTable(2).getCount()
                    + saleGroups.getTable(3).getCount()
                    + saleGroups.getTable(4).getCount();

            Table stockData = SalesQueries.loadBalances(SalesQueries.balanceQuery(getOrder().getCustomerId())).getTable(0);
            // The progress total counts every row of all five groups plus the brand balance rows,
            // and back order rows are added below. For example, 3 + 0 + 1 + 2 + 0 group rows plus
            // 4 balance rows plus 2 back orders gives a total of 12.
            int total = count + stockData.getCount();

            // remaining back orders are listed in mode 0, or in mode 1 when goods are handed back
            Table backOrder = null;
            // The back order table stays null in every other mode. The closing section checks for
            // null before listing it, so a mode other than 0 or 1 prints no back order block.
            if (AppConfig.getBackOrderMode() == 0 || (AppConfig.getBackOrderMode() == 1 && saleGroups.getTable(3).getCount() > 0)) {
                backOrder = SalesQueries.loadBackOrders("", getOrder().getCustomerId());
                total += backOrder.getCount();
            }
            String template;
            // Both branches print the same five sections in the same order. This branch adds the
            // production date and shelf life to each line; the other prints only name, quantity,
            // price and amount.
            if (UserSession.isShowShelfLife()) {
                // The header arguments are positional: %1$s is the centred company name, %2$s the
                // centred title, %3$s and %4$s the customer name and phone, and %5$s today's date.
                // The literal {打印次数} placeholder is passed through untouched by String.format.
                template = ValueHelper.withSeparator("", "=",
                        ValueHelper.builderOf("\r\n%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元\r\n{打印次数}"),
                        "\r\n商品名称，规格，生产日期*保质期(天)，数 量，单 价，金 额\r\n");

                text.append(String.format(
                        template,
                        UiHelper.centerText(AppConfig.getCompanyName()),
                        UiHelper.centerText("发货/退货/还货单" + retailType),
                        AppConfig.getCustomerName(),
                        AppConfig.getCustomerPhone(),
                        DateUtils.today()
                ));
                // Line numbering restarts at 1 for each section. appendFormat receives the current
                // index and a step of 1, and its result becomes the next index.
                int i = 1;
                // This section prints only when table 0 has the expected name and at least one
                // row. A table in that slot under a different name is skipped silently.
                if (saleGroups.getTable(0).getName().equals("Consignment") && saleGroups.getTable(0).getCount() > 0) {

                    ValueHelper.appendHeading("(销售产品信息)", "-", text, "\r\n");
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 0);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        // Progress is always reported as (0, total) and never as a running count,
                        // so the listener only learns the total.
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        // Big and small unit names are read here, but only the small unit is used
                        // in the quantity text.
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        // With small-unit quantities on, the quantity comes from the decimal
                        // "Quantity" plus the small unit name. Otherwise the row's preformatted
                        // "XSQuantity" string is printed as it is.
                        if (AppConfig.isSmallUnitQuantity()) {
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        }
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        // When prices are shown per big unit, the stored price is multiplied by
                        // the conversion rate. For example, 2.50 × 12 gives 30.00 after the
                        // two-place rounding below. The amount column is not scaled.
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("dyyscrq"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        // A product code looked up for this product and customer goes in front of
                        // the name. When no code is found, the row's "barCode" field is prepended
                        // instead.
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        // Indexes below 10 get a leading zero, so 7 prints as "07" and 12 prints
                        // as "12". Indexes of 100 and above widen the column.
                        String index = i < 10 ? "0" : "";
                        index += i;
                        // %7$s is the index, and %6$s the shelf life that follows the production
                        // date after "*". Price and amount are rounded half-up to two places.
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
                i = 1;
                // Unlike the other sections, this one checks only the row count and not the table
                // name.
                if (saleGroups.getTable(1).getCount() > 0) {
                    ValueHelper.appendHeadingTo("(处理销售产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 1);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("dyyscrq"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = i < 10 ? "0" : "";
                        index += i;
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(2).getName().equals("BackStock") && saleGroups.getTable(2).getCount() > 0) {

                    ValueHelper.appendHeadingTo("(退货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 2);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";

                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        // This produces the same two-digit padding as the other sections, built
                        // through ValueHelper.withNumber.
                        String index = i < 10 ? ValueHelper.withNumber("0", i) : ValueHelper.withNumber("", i);
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                DateUtils.formatDate(row.getDate("dyyscrq")),
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                // The handed-back section prints no price or amount. Instead it shows the quantity
                // handed back and what the customer still has outstanding.
                if (saleGroups.getTable(3).getName().equals("Also") && saleGroups.getTable(3).getCount() > 0) {
                    ValueHelper.appendHeadingTo("(还货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 3);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        String bigUnit = row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = SalesQueries.formatQuantity(
                                    row.getInt("Quantity"),
                                    row.getInt("ProductConvertRate"), row.getInt("zjhsbl"),
                                    row.getString("productBigUnitName"), row.getString("zjldw"),
                                    row.getString("productSmallUnitName"));
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price.multiply(hsbl);
                        row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        UUID productId = row.getUuid("ProductId");
                        UUID brandId = row.getUuid("BrandId");
                        // The outstanding quantity is looked up by customer, product, brand and
                        // sale type.
                        BigDecimal xsQuantity1 = BigDecimal.valueOf(SalesQueries.getRemainingQuantity(getOrder().getCustomerId(),
                                productId, brandId, row.getInt("saleType")));

                        // This row's quantity is subtracted only when a listener is given. The
                        // remaining figure therefore depends on whether the caller passes a
                        // listener.
                        if (listener != null) {
                            xsQuantity1 = xsQuantity1.subtract(xsQuantity);
                        }

                        // The remaining quantity and conversion rate are truncated to int before
                        // formatting. Fractional units are dropped, so 5.5 prints as 5.
                        String remain = SalesQueries.formatUnits(xsQuantity1.intValue(), hsbl.intValue(),
                                bigUnit, smallUnit);
                        String remainText;
                        // An empty formatted remainder is shown as zero in both units rather than
                        // left blank.
                        if (remain.equals(""))
                            remainText = ValueHelper.joinAll("还剩 0", bigUnit, "0", smallUnit);
                        else
                            remainText = ValueHelper.concat("还剩 ", remain);

                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        // Only the text before the first "--" in the name and model is kept. For
                        // example, "Tea,500g--old" prints as "Tea,500g".
                        if (productModel.contains("--"))
                            productModel = productModel.split("--", -1)[0];

                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        // This is a different layout from the other sections. %6$s is the index,
                        // followed by name, date*shelf life, the "还" quantity and the remainder.
                        template = "%6$s %1$s，%2$s*%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                DateUtils.formatDate(row.getDate("dyyscrq")),
                                qualityGuaranteePeriod,
                                ValueHelper.concat("还 ", quantity),
                                remainText,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(4).getName().equals("Exchange") && saleGroups.getTable(4).getCount() > 0) {
                    ValueHelper.appendHeadingTo("(换货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 4);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        String scrq = DateUtils.formatDate(row.getDate("ProduceDate"));
                        BigDecimal amount = row.getDecimal("Amount");
                        String qualityGuaranteePeriod = row.getString("ShelfLife") + "天";
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%7$s %1$s,%2$s*%6$s，%3$s，%4$s，%5$s\r\n";
                        Object[] args = {
                                productModel,
                                scrq,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                qualityGuaranteePeriod,
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
            } else {
                // This header matches the one above but drops the production date and shelf life
                // columns.
                template = ValueHelper.withSeparator("", "=",
                        ValueHelper.builderOf("\r\n%1$s\r\n%2$s\r\n购货单位：%3$s 电话：%4$s\r\n日期：%5$s 单位：元\r\n{打印次数}"),
                        "\r\n商品名称，规格，数 量，单 价，金 额\r\n");

                text.append(String.format(
                        template,
                        UiHelper.centerText(AppConfig.getCompanyName()),
                        UiHelper.centerText("发货/退货/还货单" + retailType),
                        AppConfig.getCustomerName(),
                        AppConfig.getCustomerPhone(),
                        DateUtils.today()
                ));
                int i = 1;
                if (saleGroups.getTable(0).getName().equals("Consignment") && saleGroups.getTable(0).getCount() > 0) {

                    ValueHelper.appendHeadingTo("(销售产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 0);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        // In this layout %5$s is the index and the remaining fields are name,
                        // quantity, price and amount.
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
                i = 1;
                if (saleGroups.getTable(1).getCount() > 0) {
                    ValueHelper.appendHeading("(处理销售产品信息)", "-", text, "\r\n");
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 1);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                // The returns section here prints no index, and i is not reset or advanced for it.
                if (saleGroups.getTable(2).getName().equals("BackStock") && saleGroups.getTable(2).getCount() > 0) {

                    ValueHelper.appendHeadingTo("(退货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 2);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        // Only in this section is the amount rounded when read. Everywhere else it
                        // is rounded while the arguments are built.
                        BigDecimal amount = row.getDecimal("Amount").setScale(2, RoundingMode.HALF_UP);
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        template = "%1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP).toString(),
                                amount
                        };
                        text.append(String.format(template, args));
                    }
                }

                i = 1;
                if (saleGroups.getTable(3).getName().equals("Also") && saleGroups.getTable(3).getCount() > 0) {
                    ValueHelper.appendHeadingTo("(还货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 3);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        String bigUnit = row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price.multiply(hsbl);
                        row.getDecimal("Amount");
                        UUID productId = row.getUuid("ProductId");
                        UUID brandId = row.getUuid("BrandId");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        // The remaining quantity is computed as in the other layout: the listener
                        // gates the subtraction, and values are truncated to int before
                        // formatting.
                        BigDecimal xsQuantity1 = BigDecimal.valueOf(SalesQueries.getRemainingQuantity(getOrder().getCustomerId(),
                                productId, brandId, row.getInt("saleType")));

                        if (listener != null) {
                            xsQuantity1 = xsQuantity1.subtract(xsQuantity);
                        }

                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = i < 10 ? ValueHelper.withNumber("0", i) : ValueHelper.withNumber("", i);
                        template = "%4$s %1$s，%2$s，%3$s\r\n";
                        Object[] args = {
                                productModel,
                                ValueHelper.concat("销售 ", quantity),
                                ValueHelper.builderOf("还剩").append(SalesQueries.formatUnits(
                                        xsQuantity1.intValue(), hsbl.intValue(),
                                        bigUnit, smallUnit)).toString(),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }

                i = 1;
                if (saleGroups.getTable(4).getName().equals("Exchange") && saleGroups.getTable(4).getCount() > 0) {
                    ValueHelper.appendHeadingTo("(换货产品信息)", "-", new StringBuilder(), "\r\n", text);
                    Iterator iterator = ValueHelper.rowIterator(saleGroups, 4);
                    while (iterator.hasNext()) {
                        Row row = (Row) iterator.next();
                        if (listener != null)
                            listener.onProgress(0, total);

                        BigDecimal xsQuantity = row.getDecimal("Quantity");
                        BigDecimal hsbl = row.getDecimal("ProductConvertRate");
                        row.getString("ProductBigUnitName");
                        String smallUnit = row.getString("ProductSmallUnitName");
                        String quantity;
                        if (AppConfig.isSmallUnitQuantity())
                            quantity = ValueHelper.withUnit(xsQuantity, new StringBuilder(), smallUnit);
                        else
                            quantity = row.getString("XSQuantity");
                        BigDecimal price = row.getDecimal("Price");
                        if (AppConfig.isBigUnitPrice())
                            price = price.multiply(hsbl);
                        BigDecimal amount = row.getDecimal("Amount");
                        row.getInt("SaleType");
                        String productModel = row.getString("ProductNameold") + "," + row.getString("ProductModel");
                        if (AppConfig.isShowProductCode()) {
                            String bm = SalesQueries.getProductCode(row.getUuid("ProductId"),
                                    getOrder().getCustomerId());

                            if (!bm.isEmpty())
                                productModel = ValueHelper.join(bm, ",", productModel);
                            else
                                productModel = ValueHelper.prependField(row, "barCode", new StringBuilder(), ",", productModel);
                        }
                        String index = (i < 10 ? ValueHelper.builderOf("0") : ValueHelper.builderOf("")).append(i).toString();
                        template = "%5$s %1$s，%2$s，%3$s，%4$s\r\n";
                        Object[] args = {
                                productModel,
                                quantity,
                                price.setScale(2, RoundingMode.HALF_UP).toString(),
                                amount.setScale(2, RoundingMode.HALF_UP),
                                index
                        };
                        i = ValueHelper.appendFormat(template, args, text, i, 1);
                    }
                }
            }

            // The totals are taken from whole tables, not from what was printed. Rows in sections
            // skipped because of a name mismatch still count here.
            BigDecimal heji = BigDecimal.ZERO;
            // The sales total is tables 0 and 1 each summed to two places. Tables 3 and 4 do not
            // count toward it.
            BigDecimal xsHeji = saleGroups.getTable(0).sum("Amount", 2).add(saleGroups.getTable(1).sum("Amount", 2));
            BigDecimal thHeji = BigDecimal.ZERO;
            thHeji = saleGroups.getTable(2).sum("Amount", 2);
            BigDecimal syye = getPaymentTable().sum("SYPPYE", 2);
            BigDecimal thje = getPaymentTable().sum("THJE", 2);
            BigDecimal ssje = getPaymentTable().sum("SSJE", 2);
            BigDecimal yhje = getPaymentTable().sum("YHJE", 2);
            BigDecimal swipeAmount = getPaymentTable().sum("SwipeAmount", 2);
            // Amount receivable = sales − return credit − discount − balance used − cash − card.
            // For example, 100 − 10 − 5 − 20 − 50 − 15 gives 0, and then the balance line is
            // skipped unless some balance was used.
            BigDecimal ysje = xsHeji.subtract(thje).subtract(yhje).subtract(syye).subtract(ssje).subtract(swipeAmount);

            // The grand total printed is sales minus the returns table total. For example, 120 −
            // 20 prints "合计：100".
            text.append(String.format(
                    ValueHelper.withSeparator("", "-", new StringBuilder(), "\r\n合计：%1$s，其中销售:%2$s，退货:%3$s\r\n"),
                    xsHeji.subtract(thHeji),
                    xsHeji, thHeji
            ));
            text.append(String.format("现金：%.2f", ssje));
            // The card payment appears only for a positive amount, and the discount only when it
            // is non-zero.
            if (swipeAmount.compareTo(BigDecimal.ZERO) > 0)
                text.append(String.format("， 刷卡%1$s：%2$.2f", cardLabel, swipeAmount));
            if (yhje.compareTo(BigDecimal.ZERO) != 0)
                text.append(String.format("，优惠：%.2f", yhje));
            text.append("\r\n");
            // The balance and receivable line is printed when either value is non-zero, and may be
            // negative.
            if (ysje.compareTo(BigDecimal.ZERO) != 0 || syye.compareTo(BigDecimal.ZERO) != 0) {
                text.append(String.format(
                        "使用余额：%.2f，应收：%.2f\r\n",
                        syye,
                        ysje
                ));
            }
            // heji is reused across three roles here: the customer's total balance, then total
            // points, then a dead reset inside the back order loop.
            heji = SalesQueries.getTotalBalance(getOrder().getCustomerId());
            if (heji.compareTo(BigDecimal.ZERO) != 0) {

                text.append(String.format(
                        "客户总余额:%.2f",
                        heji
                ));
            }
            if (stockData.getCount() > 0) {
                for (Row balance : stockData.getRows()) {
                    if (listener != null)
                        listener.onProgress(0, total);

                    BigDecimal jrye = balance.getDecimal("JRYE").setScale(2, RoundingMode.HALF_UP);
                    BigDecimal jrysk = balance.getDecimal("JRYSK").setScale(2, RoundingMode.HALF_UP);
                    BigDecimal jrysk2 = balance.getDecimal("JRYISK").setScale(2, RoundingMode.HALF_UP);
                    // Brands whose balance rounds to zero are skipped, even if their receivable
                    // figures are non-zero.
                    if (jrye.compareTo(BigDecimal.ZERO) == 0)
                        continue;

                    // Receivable columns are printed only when the session enables them.
                    // toPlainString avoids scientific notation.
                    text.append(UserSession.isShowReceivables()
                            ? String.format(
                            "\r\n品牌：%1$s 余额:%2$s  预收款：%3$s  应收款：%4$s",
                            balance.getString("PPMC"),
                            jrye.toPlainString(),
                            jrysk.toPlainString(),
                            jrysk2.toPlainString()
                    )
                            : String.format(
                            "\r\n品牌：%1$s 余额:%2$s",
                            balance.getString("PPMC"),
                            jrye.toPlainString()
                    )
                    );

                }
            }
            heji = SalesQueries.getTotalPoints(getOrder().getCustomerId());
            // The points line requires both a non-zero total and the session setting. pointSum is
            // not null-checked, but it is used only here.
            if (heji.compareTo(BigDecimal.ZERO) != 0 && UserSession.isShowPoints()) {
                text.append(String.format(
                        "\r\n本笔积分:%1$s分  总积分:%2$s分",
                        pointSum.setScale(2, RoundingMode.HALF_UP),
                        heji.setScale(2, RoundingMode.HALF_UP)
                ));
            }
            String productName;
            String backOrderPrompt = "";
            String productInfo;
            if (backOrder != null && backOrder.getCount() > 0) {
                // The heading is assigned in advance, so it prints even when no back order has a
                // positive remainder.
                backOrderPrompt = ValueHelper.withSeparator("剩余订还货：", "-", new StringBuilder(), "\r\n");
                for (Row row2 : backOrder.getRows()) {
                    productName = row2.getString("ProductName") + " " + row2.getString("ProductModel");
                    heji = BigDecimal.ZERO;
                    BigDecimal backOrderRemain = row2.getDecimal("XSQuantity");
                    // Quantities handed back in this receipt are subtracted only when a listener
                    // is present and table 3 contains the product. They are matched by product and
                    // sale type.
                    if (listener != null && saleGroups.getTable(3)
                            .findRow("ProductId", row2.getString("ProductId")) != null) {
                        listener.onProgress(0, total);
                        backOrderRemain = backOrderRemain.subtract(saleGroups.getTable(3)
                                .sumWhere("Quantity", "ProductId",
                                        row2.getString("ProductId"),
                                        "SaleType",
                                        row2.getString("SaleType")
                                ));
                    }

                    // Fully settled or over-settled lines are left out. The remainder is truncated
                    // to int for display.
                    if (backOrderRemain.compareTo(BigDecimal.ZERO) > 0) {
                        productInfo = SalesQueries.formatQuantity(
                                backOrderRemain.intValue(),
                                row2.getInt("ProductConvertRate"),
                                row2.getInt("zjhsbl"),
                                row2.getString("ProductBigUnitName"),
                                row2.getString("zjldw"),
                                row2.getString("ProductSmallUnitName")
                        );
                        // The quantity is padded so that name plus quantity fills the printer
                        // line, with one column kept for the space. For example, a 32-wide line
                        // and a 10-wide name right-align the quantity in 21 columns.
                        productInfo = UiHelper.alignRight(productInfo, UiHelper.getLineWidth() - UiHelper.getTextWidth(productName) - 1);
                        backOrderPrompt = ValueHelper.joinAll(backOrderPrompt, productName, productInfo, "\r\n");
                    }
                }
            }
            // This is always appended, so an empty back order block still leaves a blank line.
            text.append("\r\n" + backOrderPrompt);
            // The footer ends with a full-width "=" rule. The remark is taken from the input field
            // at the moment of printing.
            text.append(String.format(
                    "\r\n联系电话：%1$s，送货人：%2$s \r\n车牌号：%3$s，验收人签字：\r\n备注：%4$s\r\n%5$s\r\n" + UiHelper.lineOf("", "="),
                    UserSession.getContactPhone(),
                    UserSession.getDeliveryPerson(),
                    UserSession.getPlateNumber(),
                    remarkInput.getText(),
                    AppConfig.getFooter()
            ));
        }
    }

}
