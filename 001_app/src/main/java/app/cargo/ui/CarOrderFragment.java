/*
 * Fragment where a vehicle's goods request is built, submitted and printed. The cart lives in
 * orderData: two tables picked by currentTab, printed as the "(正常)" and "(处理)" sections. Category
 * taps, barcode scans in onMessage, loading a day's sales and tab switches all set
 * currentCategoryId and currentProductId, then post message 7 to OrderHandler. On the main looper
 * that handler queries the products, links them to cart rows through mergeCartItems and binds
 * saleCartAdapter to productGrid. refreshCartBadge recomputes badges and unit totals after each
 * cart change. submitOrder checks and copies the cart before an Rx pipeline saves it, and
 * printOrder renders the receipt text, stores it and optionally prints it.
 */
package app.cargo.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ixrilor.android.control.DelayBindRecyclerView;
import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.CategoryAdapter;
import app.adapter.ProductListAdapter;
import app.adapter.SaleCartAdapter;
import app.config.AppConfig;
import app.config.PrintMode;
import app.config.ProductInfo;
import app.config.PromotionItem;
import app.config.ReceiptFormatter;
import app.config.ResultChecker;
import app.config.UserSession;
import app.data.ColumnType;
import app.data.Field2;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.dialog.BaseFragment;
import app.sales.BrandInfo;
import app.sales.Customer;
import app.sales.SalesBillDraft;
import app.sales.SalesDetail2;
import app.sales.SearchHistory;
import app.sales.query.CheckoutTempDao;
import app.sales.query.SalesQueries;
import app.sales.query.SyncManager;
import app.ui.dialog.RequireGoodsDialog;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.ConfirmListener;
import app.ui.list.BadgeView;
import app.ui.list.BaseSaleItemView;
import app.ui.list.HotKeyView;
import app.ui.list.ProgressStatsView;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.FlyAnimator;
import app.util2.GuidHelper;
import app.util2.NumberUtils;
import app.util2.PrefsUtils;
import app.util2.PrintQueue;
import app.util2.UiHelper;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;
import androidx.appcompat.widget.PopupMenu;

public class CarOrderFragment extends BaseFragment {
    public EditTextDelayOnChanged searchEdit;
    public ImageView searchClearIcon;
    public HotKeyView emptyView;
    public ConstraintLayout cartLayout;
    public CategoryAdapter categoryAdapter;
    public ProductListAdapter productAdapter;
    public SaleCartAdapter saleCartAdapter;
    public RadioButton radioTwo;
    public RadioButton radioOne;
    public RadioButton tabRadio0;
    public LinearLayout cartBar;
    public FragmentManager fragmentManager;
    public BadgeView cartBadge;
    public ConstraintLayout rootLayout;
    public RadioGroup orderTypeGroup;
    public Button dealOrderButton;
    public Button orderButton;
    public RelativeLayout bottomLayout;
    public StatisticsQuantityView statsView;
    public TextView amountText;
    public Button paymentButton;
    public ListView categoryList;
    public DelayBindRecyclerView productGrid;
    public Button cartButton;
    public ImageView cartIcon;
    public RelativeLayout searchBarLayout;
    public RelativeLayout tabLayout;
    public FrameLayout productPanel;
    public ImageView moreIcon;
    public ProgressStatsView tonStatsView;
    public ProgressStatsView volumeStatsView;
    public ImageView searchIcon;
    /**
     * Index of the orderData table being edited: 0 for the order radio button, 1 for the
     * deal-order one (see onParamClick). The printers label table 0 "(正常)" and table 1 "(处理)".
     */
    public int currentTab = 0;
    /**
     * One remark per orderData table, indexed like currentTab. The print routines print entry i
     * under table i's section when it is not empty.
     */
    public String[] remarks = new String[]{"", ""};
    /**
     * Holds the two cart tables. Much of the code reads tables 0 and 1 without checking, so it
     * must hold at least two tables before any handler, badge or print method runs.
     */
    public ResultSet orderData = null;
    /**
     * Warehouse/session ids for the two tabs. onParamClick copies one of them into currentUuid,
     * which is then passed to every product and category query.
     */
    public UUID orderUuid = GuidHelper.emptyGuid();
    public UUID dealOrderUuid = GuidHelper.emptyGuid();
    public UUID currentUuid = GuidHelper.emptyGuid();
    /**
     * Passed to the category and product queries and copied into saleCartAdapter.restricted. The
     * plain category branch of message 7 forces restricted back to false.
     */
    public boolean includeFlag = false;
    /**
     * Which category the product grid shows. The fixed id "10000000-0000-0000-0000-000000000000"
     * stands for the cart view, and the empty GUID together with an empty currentProductId yields
     * an empty grid.
     */
    public UUID currentCategoryId = GuidHelper.emptyGuid();
    public UUID currentProductId = GuidHelper.emptyGuid();
    /**
     * Position last set by onCategoryClick. onParamClick resets it to -1, and onCategorySelected
     * reads it to find the parent category.
     */
    public int selectedCategoryIndex = -1;
    public Bitmap cartBitmap = null;
    /**
     * Handler bound to the main looper. Background work and refresh requests post numbered
     * messages to it so that adapter updates run on the UI thread.
     */
    public OrderHandler handler = new OrderHandler(this);
    public PopupMenu printer = null;
    public FlyAnimator flyAnimator = null;
    public Customer customer = null;
    public SalesBillDraft billDraft = null;
    /**
     * Next RowId handed out by addDetailRows. Both print paths and submitOrder sort by RowId, so
     * increasing values keep restored rows in the order they were added.
     */
    public int rowCounter = 1;
    /**
     * Badge per orderData table. refreshCartBadge shows each one with its table's row count and
     * dereferences both entries, so both must be assigned first.
     */
    public BadgeView[] tabBadges = new BadgeView[2];
    /**
     * Re-entry guard for submitOrder. Every early-return path shown resets it to false before
     * returning.
     */
    public boolean isSubmitting = false;
    public int saleType = -1;
    public int backType = -1;
    public int stockType = -1;
    public int exchangeType = -1;
    public String lastKeyword = "";
    /**
     * Creates the FlyAnimator lazily on the first arrival, from rootLayout and cartIcon, so both
     * views must exist by then; later calls reuse the same animator.
     */
    public FlyAnimator.ArrivalListener flyListener = new FlyAnimator.ArrivalListener() {
        @Override
        public void onArrived(View view) {
            CarOrderFragment fragment = CarOrderFragment.this;
            if (fragment.flyAnimator == null) {
                fragment.flyAnimator = new FlyAnimator(fragment.activity, fragment.rootLayout, fragment.cartIcon);
            }
            CarOrderFragment.this.flyAnimator.animateToTarget(view);
        }
    };

    /**
     * Builds the request receipt into one string, saves it as a record, starts sync, broadcasts
     * "action_new_order" and, when a print copy is selected, sends the text to the printer. The
     * formatter flags decide which optional parts appear. If the formatter path yields nothing,
     * appendPrintBody supplies the text instead.
     */
    public static void printOrder(CarOrderFragment fragment, ResultSet data, UUID billId) {
        StringBuilder builder = new StringBuilder();
        ReceiptFormatter formatter = new ReceiptFormatter(2);
        String[] remarkLines = fragment.remarks;
        if (formatter.headerEnabled) {
            builder.append(UiHelper.centerTextDefault(AppConfig.getTicketHeader()) + "\r\n");
            builder.append(UiHelper.centerTextDefault(formatter.titleText) + "\r\n");
            // The vehicle line prints UserSession.loginTime after the label, and the date line
            // prints the current date-time.
            String vehicleLine = ValueHelper.appendPairToString(new StringBuilder().append("要货车辆："), UserSession.loginTime, "\r\n");
            String dateLine = ValueHelper.newBuilder("申请日期：").append(DateUtils.getNowDateTime()).append("\r\n").toString();
            builder.append(vehicleLine);
            builder.append(dateLine);
            // "{打印次数}" is a placeholder. The saved record keeps it, and only the copy sent to the
            // printer has it replaced, near the end of this method.
            if (formatter.showPrintCount) {
                builder.append("{打印次数}");
            }
            builder.append(UiHelper.centerTextWith("", "="));
            builder.append("\r\n");
            // BM9000 printers get a fixed header string. Other printers get a header built from
            // measured widths so the four columns spread across the line.
            if (AppConfig.getPrinterType() == PrintMode.BM9000) {
                builder.append(formatter.headerEnabled ? " 商品     数量     单价    金额\r\n"
                        : " 商品     单价     金额    数量\r\n");
            } else {
                // The header widths are cumulative: each end value adds a label's width to the
                // previous one. The spare width left after all four labels is split into three
                // equal gaps, and a negative spare gives zero gaps. Example: a 48-wide line with
                // labels totalling 20 leaves 28, so each gap is 9 wide.
                int lineWidth = UiHelper.getLineWidth();
                int productWidth = UiHelper.measureWidth("   商品");
                int quantityEnd = UiHelper.measureWidth("数量") + productWidth;
                int priceEnd = UiHelper.measureWidth("单价") + quantityEnd;
                int spare = lineWidth - (UiHelper.measureWidth("金额") + priceEnd);
                String gap = UiHelper.centerText("", spare > 0 ? spare / 3 : 0);
                boolean quantityFirst = formatter.headerEnabled;
                builder.append("   商品");
                builder.append(gap);
                if (quantityFirst) {
                    ValueHelper.appendFour(builder, "数量", gap, "单价", gap);
                    builder.append("金额");
                } else {
                    ValueHelper.appendFour(builder, "单价", gap, "金额", gap);
                    builder.append("数量");
                }
                builder.append("\r\n");
            }
            // The line width is captured once here; the row layout and the signature line below
            // both use it.
            int lineWidth = UiHelper.getLineWidth();
            BigDecimal totalAmount = BigDecimal.ZERO;
            int totalBig;
            int totalMiddle;
            int totalSmall;
            if (formatter.headerEnabled) {
                totalMiddle = 0;
                totalSmall = 0;
                totalBig = 0;
                // Exactly two tables are printed, in order 0 then 1. Empty tables produce no
                // section at all, including no subtotal.
                for (int tableIndex = 0; tableIndex < 2; tableIndex++) {
                    Table table = data.getTable(tableIndex);
                    if (table.getRowCount() != 0) {
                        builder.append(UiHelper.centerTextWith("要货申请单"
                                + (tableIndex == 0 ? "(正常)" : "(处理)"), "-") + "\r\n");
                        // Rows are sorted by RowId first, so the printed line numbers follow the
                        // order in which rows were added rather than storage order. This sort
                        // changes the passed-in table itself.
                        table.sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
                        String[] headerLines = formatter.buildOrderHeader(table);
                        if (formatter.showOutWarehouse) {
                            if (!headerLines[0].isEmpty()) {
                                builder.append(headerLines[0]);
                                builder.append("    ");
                            }
                            Row warehouse;
                            // Table 0 looks its warehouse up with AppConfig.getDiscountId(), and
                            // table 1 with AppConfig.getCategoryUuid(). A missing row, or one
                            // whose sfzf flag is true, prints the label with no name.
                            if (tableIndex == 0) {
                                warehouse = SalesQueries.findWarehouse(AppConfig.getDiscountId());
                                if (warehouse == null || warehouse.getBoolean("sfzf")) {
                                    builder.append("出库仓库：\r\n");
                                } else {
                                    builder.append("出库仓库：");
                                    ValueHelper.appendFieldWithSuffix(warehouse.table, "ckmc", warehouse, builder, "\r\n");
                                }
                            } else {
                                warehouse = SalesQueries.findWarehouse(AppConfig.getCategoryUuid());
                                if (warehouse == null || warehouse.getBoolean("sfzf")) {
                                    builder.append("出库仓库：\r\n");
                                } else {
                                    builder.append("出库仓库：");
                                    ValueHelper.appendFieldWithSuffix(warehouse.table, "ckmc", warehouse, builder, "\r\n");
                                }
                            }
                        } else if (!headerLines[0].isEmpty()) {
                            builder.append(headerLines[0]);
                            builder.append("    \r\n");
                        }
                        if (!headerLines[1].isEmpty()) {
                            builder.append(headerLines[1]);
                            builder.append("\r\n");
                        }
                        BigDecimal subtotalAmount = BigDecimal.ZERO;
                        int rowIndex = 0;
                        int middleCount = 0;
                        int bigCount = 0;
                        int lineNo = 1;
                        int smallCount = 0;
                        while (rowIndex < table.getRowCount()) {
                            Row row = table.getRow(rowIndex);
                            // Loaded here per row only for its location, which is printed further
                            // down when showStorageLocation is set.
                            ProductInfo product = new ProductInfo(row.getUuid(row.table.getFieldIndex("ProductId")));
                            StringBuilder nameBuilder = new StringBuilder();
                            String name = ValueHelper.appendFieldSuffixReturn(row.table, "productName", row, nameBuilder, " ");
                            if (formatter.showSpec) {
                                StringBuilder modelBuilder = ValueHelper.newBuilder(name);
                                name = ValueHelper.appendFieldSuffixReturn(row.table, "productModel", row, modelBuilder, " ");
                            }
                            // A row whose SaleType has a system config row with a non-empty bz
                            // gets that text wrapped in brackets before the product name. With no
                            // config row, or an empty bz, nothing is added.
                            Table saleTypeTable = SalesQueries.getSystemConfig(row.getInt(row.table.getFieldIndex("SaleType")));
                            String saleTypeTag;
                            if (saleTypeTable.getRowCount() > 0) {
                                Row saleTypeRow = saleTypeTable.getRow(0);
                                saleTypeTag = saleTypeRow.getString(saleTypeRow.table.getFieldIndex("bz"));
                                if (saleTypeTag.length() > 0) {
                                    saleTypeTag = ValueHelper.concatThree("[", saleTypeTag, "]");
                                }
                            } else {
                                saleTypeTag = "";
                            }
                            String title = ValueHelper.concatTwo(saleTypeTag, name);
                            // Line numbers are zero-padded to two digits below 10 (7 becomes "07",
                            // 12 stays "12"), followed by a space and the title.
                            String line = ValueHelper.concatThree(lineNo < 10 ? ValueHelper.concatInt("0", lineNo)
                                    : ValueHelper.concatInt("", lineNo), " ", title);
                            // barcodeColumn 1 prints the zjtm barcode and 2 prints barCode; any
                            // other value leaves the code column empty.
                            int codeType = formatter.barcodeColumn;
                            String code;
                            if (codeType == 1) {
                                code = UiHelper.formatBarcode(row.getString(row.table.getFieldIndex("zjtm")));
                            } else if (codeType == 2) {
                                code = ValueHelper.newBuilder("")
                                        .append(UiHelper.formatBarcode(row.getString(row.table.getFieldIndex("barCode")))).toString();
                            } else {
                                code = "";
                            }
                            int lineTextWidth = UiHelper.measureWidth(line);
                            int remaining;
                            StringBuilder lineBuilder;
                            int padding;
                            if (lineTextWidth > lineWidth) {
                                lineBuilder = ValueHelper.newBuilder(line);
                                remaining = lineWidth - UiHelper.measureWidth(line) + lineWidth;
                                padding = remaining - UiHelper.measureWidth(code);
                            } else {
                                int textWidth = UiHelper.measureWidth(line);
                                if (UiHelper.measureWidth(code) + textWidth > lineWidth) {
                                    lineBuilder = ValueHelper.builderOf(line, "\r\n");
                                    padding = lineWidth - UiHelper.measureWidth(code);
                                } else {
                                    lineBuilder = ValueHelper.newBuilder(line);
                                    remaining = lineWidth - UiHelper.measureWidth(line);
                                    padding = remaining - UiHelper.measureWidth(code);
                                }
                            }
                            builder.append(lineBuilder.append(UiHelper.centerText("", padding)).append(code).toString());
                            builder.append("\r\n");
                            // XSQuantity holds the display form of the quantity, which submitOrder
                            // fills from formatQuantityThreeUnits. It is printed as is.
                            String quantityText = row.getString(row.table.getFieldIndex("XSQuantity"));
                            String priceText;
                            String amountValue;
                            // With isBigPriceSales the unit price is multiplied by
                            // ProductConvertRate and labelled with the big unit: 1.50 per small
                            // unit at rate 12 prints 18.00/big unit. Otherwise the small-unit
                            // price is shown. The amount always gets two decimals.
                            if (formatter.showPriceAmount) {
                                int convertRate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                                String smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
                                String bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
                                double price = row.getDouble(row.table.getFieldIndex("Price"), -1);
                                double rate = convertRate;
                                priceText = AppConfig.isBigPriceSales() ? NumberUtils.scaleDouble(rate * price, 2) + "/" + bigUnitName
                                        : NumberUtils.scaleDouble(price, 2) + "/" + smallUnitName;
                                amountValue = String.format("%.2f", row.getDecimal(row.table.getFieldIndex("Amount"), 4));
                            } else {
                                priceText = "";
                                amountValue = "";
                            }
                            // The three columns split the width in thirds, with four units moved
                            // from the amount column to the quantity column. Example: width 48
                            // gives columns of 20, 16 and 12.
                            int columnWidth = lineWidth / 3;
                            builder.append(UiHelper.centerText(quantityText, columnWidth + 4) + UiHelper.centerText(priceText, columnWidth)
                                    + UiHelper.centerText(amountValue, columnWidth - 4));
                            builder.append("\r\n");
                            // The dyyscrq date is used only when the table has that column and its
                            // value is not the default literal that the barcode query in onMessage
                            // selects for it. Otherwise ProduceDate is printed.
                            if (UserSession.hasCompanyInfo && formatter.showProduceDate) {
                                StringBuilder dateBuilder;
                                int dateIndex;
                                if (row.table.fieldNames.contains("dyyscrq")) {
                                    if (row.getString(row.table.getFieldIndex("dyyscrq")).compareTo("2000-01-01") != 0) {
                                        dateBuilder = ValueHelper.newBuilder("   生产日期：");
                                        dateIndex = row.table.getFieldIndex("dyyscrq");
                                    } else {
                                        dateBuilder = new StringBuilder();
                                        dateBuilder.append("   生产日期：");
                                        dateIndex = row.table.getFieldIndex("ProduceDate");
                                    }
                                } else {
                                    dateBuilder = new StringBuilder();
                                    dateBuilder.append("   生产日期：");
                                    dateIndex = row.table.getFieldIndex("ProduceDate");
                                }
                                builder.append(dateBuilder.append(DateUtils.formatDate(row.getDate(dateIndex))).toString());
                                builder.append("\r\n");
                            }
                            if (formatter.showStorageLocation) {
                                String location = product.location;
                                if (location != null && !location.isEmpty()) {
                                    builder.append("库位：");
                                    builder.append(product.location);
                                    builder.append("\r\n");
                                }
                            }
                            // Non-empty row remarks are printed on their own indented line under
                            // the item.
                            String remark = row.getString(row.table.getFieldIndex("bz"));
                            if (!remark.isEmpty()) {
                                ValueHelper.appendThreeTo("   ", remark, "\r\n", builder);
                            }
                            // Splits the stored quantity into big, middle and small units.
                            // Example: quantity 27, rate 12, no middle rate gives big 2, middle 0,
                            // small 27-24 = 3. A rate of 1 forces big to 0, so everything counts
                            // as small. A rate of 0 would throw ArithmeticException on the
                            // division.
                            int quantity = row.getInt(row.table.getFieldIndex("Quantity"));
                            int convertRate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                            int middleRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
                            int big = quantity / convertRate;
                            if (convertRate == 1) {
                                big = 0;
                            }
                            int middle;
                            if (middleRate > 0) {
                                middle = ValueHelper.appendPairSum(big, convertRate, quantity, middleRate);
                            } else {
                                middle = 0;
                            }
                            bigCount += big;
                            middleCount += middle;
                            smallCount += quantity - convertRate * big - middleRate * middle;
                            // The running amount is rounded half-up to two decimals after each
                            // row, so the subtotal matches the sum of the printed two-decimal
                            // amounts.
                            subtotalAmount = ValueHelper.appendDecimal(row.table, "Amount", row, -1, subtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            rowIndex++;
                            lineNo++;
                        }
                        // The per-table remark from remarks is printed after the last item of that
                        // table's section.
                        if (!remarkLines[tableIndex].isEmpty()) {
                            ValueHelper.appendBuiltTo(ValueHelper.newBuilder("备注："), remarkLines[tableIndex], "\r\n", builder);
                        }
                        String subtotal;
                        if (formatter.showQtySubtotal) {
                            subtotal = ValueHelper.appendIntToString(ValueHelper.newBuilderWithCounts("   数量小计：", bigCount, "大 ",
                                    middleCount, "中 "), smallCount, "小");
                        } else {
                            subtotal = "";
                        }
                        // When both subtotals are enabled, they share one line with a gap if the
                        // two fit in the width. Otherwise the amount starts on the next line after
                        // a two-space indent. An amount alone gets the indented label.
                        if (formatter.showAmountSubtotal) {
                            if (subtotal.length() > 0) {
                                int width = UiHelper.getLineWidth();
                                String amountSubtotal = ValueHelper.appendDecimalToString(subtotalAmount, ValueHelper.newBuilder("金额小计："));
                                int gapWidth = width - UiHelper.measureWidth(subtotal) - UiHelper.measureWidth(amountSubtotal);
                                subtotal = (gapWidth > 0 ? ValueHelper.builderOf(subtotal, UiHelper.centerText("", gapWidth))
                                        : ValueHelper.builderOf(subtotal, "\r\n  ")).append(amountSubtotal).toString();
                            } else {
                                subtotal = ValueHelper.appendDecimalToString(subtotalAmount, ValueHelper.newBuilder("  金额小计："));
                            }
                        }
                        // The helper's return value becomes the running big-unit total, while the
                        // middle and small totals are added directly below. All three feed the
                        // grand-total line.
                        totalBig = ValueHelper.appendLineAndSum(builder, subtotal, "\r\n", totalBig, bigCount);
                        totalMiddle += middleCount;
                        totalSmall += smallCount;
                        // The grand amount is rounded to two decimals after each table, just as
                        // the subtotals are after each row.
                        totalAmount = totalAmount.add(subtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
            } else {
                // Compact layout: each item is a single line holding the number, code, sale-type
                // tag, name, prices, amount and date, with the quantity pushed to the end of its
                // last wrapped row.
                totalBig = 0;
                totalMiddle = 0;
                totalSmall = 0;
                for (int tableIndex = 0; tableIndex < 2; tableIndex++) {
                    Table table = data.getTable(tableIndex);
                    if (table.getRowCount() != 0) {
                        builder.append(UiHelper.centerTextWith("要货申请单"
                                + (tableIndex == 0 ? "(正常)" : "(处理)"), "-") + "\r\n");
                        table.sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
                        String[] headerLines = formatter.buildOrderHeader(table);
                        if (formatter.showOutWarehouse) {
                            if (!headerLines[0].isEmpty()) {
                                builder.append(headerLines[0]);
                                builder.append("    ");
                            }
                            if (tableIndex == 0) {
                                Row warehouse = SalesQueries.findWarehouse(AppConfig.getDiscountId());
                                if (warehouse != null && !warehouse.getBoolean("sfzf")) {
                                    builder.append("出库仓库：");
                                    ValueHelper.appendFieldWithSuffix(warehouse.table, "ckmc", warehouse, builder, "\r\n");
                                } else {
                                    builder.append("出库仓库：\r\n");
                                }
                            } else {
                                Row warehouse = SalesQueries.findWarehouse(AppConfig.getCategoryUuid());
                                if (warehouse != null && !warehouse.getBoolean("sfzf")) {
                                    builder.append("出库仓库：");
                                    ValueHelper.appendFieldWithSuffix(warehouse.table, "ckmc", warehouse, builder, "\r\n");
                                } else {
                                    builder.append("出库仓库：\r\n");
                                }
                            }
                        } else if (!headerLines[0].isEmpty()) {
                            builder.append(headerLines[0]);
                            builder.append("    \r\n");
                        }
                        if (!headerLines[1].isEmpty()) {
                            builder.append(headerLines[1]);
                            builder.append("\r\n");
                        }
                        BigDecimal subtotalAmount = BigDecimal.ZERO;
                        int rowIndex = 0;
                        int middleCount = 0;
                        int smallCount = 0;
                        int bigCount = 0;
                        int lineNo = 1;
                        while (rowIndex < table.getRowCount()) {
                            Row row = table.getRow(rowIndex);
                            StringBuilder lineBuilder = new StringBuilder();
                            // The line number is zero-padded the same way as in the other layout.
                            lineBuilder.append((lineNo < 10 ? ValueHelper.newBuilder("0") : ValueHelper.newBuilder("")).append(lineNo).toString());
                            int codeType = formatter.barcodeColumn;
                            String code;
                            if (codeType == 1) {
                                code = ValueHelper.newBuilder(" ")
                                        .append(UiHelper.formatBarcode(row.getString(row.table.getFieldIndex("zjtm")))).append(" ").toString();
                            } else if (codeType != 2) {
                                code = "";
                            } else {
                                code = ValueHelper.newBuilder(" ")
                                        .append(UiHelper.formatBarcode(row.getString(row.table.getFieldIndex("barCode")))).append(" ").toString();
                            }
                            // A code that is only the surrounding spaces (empty barcode) is
                            // dropped so that no stray blanks appear.
                            if (code.trim().isEmpty()) {
                                code = "";
                            }
                            lineBuilder.append(code);
                            Table saleTypeTable = SalesQueries.getSystemConfig(row.getInt(row.table.getFieldIndex("SaleType")));
                            String saleTypeTag;
                            if (saleTypeTable.getRowCount() > 0) {
                                Row saleTypeRow = saleTypeTable.getRow(0);
                                saleTypeTag = saleTypeRow.getString(saleTypeRow.table.getFieldIndex("bz"));
                                if (saleTypeTag.length() > 0) {
                                    saleTypeTag = ValueHelper.concatThree("[", saleTypeTag, "]");
                                }
                            } else {
                                saleTypeTag = "";
                            }
                            StringBuilder nameBuilder = ValueHelper.builderOf(" ", saleTypeTag);
                            String name = ValueHelper.appendFieldReturn(row.table, "productName", row, nameBuilder);
                            if (formatter.showSpec) {
                                StringBuilder modelBuilder = ValueHelper.builderOf(name, " ");
                                name = ValueHelper.appendFieldReturn(row.table, "productModel", row, modelBuilder);
                            }
                            lineBuilder.append(name);
                            String priceText;
                            // The compact price part lists the big-unit price, the small-unit
                            // price and the amount, each followed by a space.
                            if (formatter.showPriceAmount) {
                                int convertRate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                                String smallUnitName = row.getString(row.table.getFieldIndex("ProductSmallUnitName"));
                                String bigUnitName = row.getString(row.table.getFieldIndex("ProductBigUnitName"));
                                double price = row.getDouble(row.table.getFieldIndex("Price"), -1);
                                double rate = convertRate;
                                priceText = ValueHelper.newBuilder(ValueHelper.newBuilderPair("", " ").append(NumberUtils.scaleDouble(rate * price, 2))
                                        .append("/").append(bigUnitName).append(" ").append(NumberUtils.scaleDouble(price, 2)).append("/")
                                        .append(smallUnitName).append(" ").toString())
                                        .append(String.format("%.2f", row.getDecimal(row.table.getFieldIndex("Amount"), 4))).append(" ")
                                        .toString();
                            } else {
                                priceText = "";
                            }
                            StringBuilder withPrice = lineBuilder.append(priceText);
                            String produceDate;
                            if (UserSession.hasCompanyInfo && formatter.showProduceDate) {
                                StringBuilder dateBuilder;
                                int dateIndex;
                                if (row.table.fieldNames.contains("dyyscrq")) {
                                    if (row.getString(row.table.getFieldIndex("dyyscrq")).compareTo("2000-01-01") != 0) {
                                        dateBuilder = ValueHelper.newBuilder("  生产日期：");
                                        dateIndex = row.table.getFieldIndex("dyyscrq");
                                    } else {
                                        dateBuilder = new StringBuilder();
                                        dateBuilder.append("  生产日期：");
                                        dateIndex = row.table.getFieldIndex("ProduceDate");
                                    }
                                } else {
                                    dateBuilder = new StringBuilder();
                                    dateBuilder.append("  生产日期：");
                                    dateIndex = row.table.getFieldIndex("ProduceDate");
                                }
                                produceDate = dateBuilder.append(DateUtils.formatDate(row.getDate(dateIndex))).toString();
                            } else {
                                produceDate = "";
                            }
                            StringBuilder withDate = withPrice.append(produceDate);
                            StringBuilder quantityBuilder = new StringBuilder();
                            // The quantity text carries four trailing spaces, which count toward
                            // its measured width when it is placed.
                            String quantityText = ValueHelper.appendFieldSuffixReturn(row.table, "XSQuantity", row, quantityBuilder, "    ");
                            String lineText = withDate.toString();
                            // width already used on the last printed line
                            int usedWidth = UiHelper.measureWidth(lineText) % lineWidth;
                            StringBuilder outputLine;
                            String quantityColumn;
                            // If the quantity cannot fit in the space left on the last wrapped
                            // row, it moves to a new line and is centred across the full width.
                            // Example: width 32 and text width 40 leave 8 used; a quantity of
                            // width 10 fits and is centred in the remaining 24.
                            if (UiHelper.measureWidth(quantityText) + usedWidth > lineWidth) {
                                outputLine = ValueHelper.builderOf(lineText, "\r\n");
                                quantityColumn = UiHelper.centerText(quantityText, lineWidth);
                            } else {
                                outputLine = ValueHelper.newBuilder(lineText);
                                quantityColumn = UiHelper.centerText(quantityText, lineWidth - UiHelper.measureWidth(lineText) % lineWidth);
                            }
                            builder.append(outputLine.append(quantityColumn).toString());
                            builder.append("\r\n");
                            ProductInfo product = new ProductInfo(row.getUuid(row.table.getFieldIndex("ProductId")));
                            if (formatter.showStorageLocation) {
                                String location = product.location;
                                if (location != null && !location.isEmpty()) {
                                    builder.append("库位：");
                                    builder.append(product.location);
                                    builder.append("\r\n");
                                }
                            }
                            String remark = row.getString(row.table.getFieldIndex("bz"));
                            if (!remark.isEmpty()) {
                                ValueHelper.appendThreeTo("   ", remark, "\r\n", builder);
                            }
                            // Same big/middle/small split as in the other layout, so both layouts
                            // report identical subtotals.
                            int quantity = row.getInt(row.table.getFieldIndex("Quantity"));
                            int convertRate = row.getInt(row.table.getFieldIndex("ProductConvertRate"));
                            int middleRate = row.getInt(row.table.getFieldIndex("zjhsbl"));
                            int big = quantity / convertRate;
                            if (convertRate == 1) {
                                big = 0;
                            }
                            int middle;
                            if (middleRate > 0) {
                                middle = ValueHelper.appendPairSum(big, convertRate, quantity, middleRate);
                            } else {
                                middle = 0;
                            }
                            bigCount += big;
                            middleCount += middle;
                            smallCount += quantity - convertRate * big - middleRate * middle;
                            subtotalAmount = ValueHelper.appendDecimal(row.table, "Amount", row, -1, subtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            rowIndex++;
                            lineNo++;
                        }
                        if (!remarkLines[tableIndex].isEmpty()) {
                            ValueHelper.appendBuiltTo(ValueHelper.newBuilder("备注："), remarkLines[tableIndex], "\r\n", builder);
                        }
                        String subtotal;
                        if (formatter.showQtySubtotal) {
                            subtotal = ValueHelper.appendIntToString(ValueHelper.newBuilderWithCounts("数量小计：", bigCount, "大 ",
                                    middleCount, "中 "), smallCount, "小");
                        } else {
                            subtotal = "";
                        }
                        if (formatter.showAmountSubtotal) {
                            if (subtotal.length() > 0) {
                                int width = UiHelper.getLineWidth();
                                String amountSubtotal = ValueHelper.appendDecimalToString(subtotalAmount, ValueHelper.newBuilder("金额小计："));
                                int gapWidth = width - UiHelper.measureWidth(subtotal) - UiHelper.measureWidth(amountSubtotal);
                                subtotal = (gapWidth > 0 ? ValueHelper.builderOf(subtotal, UiHelper.centerText("", gapWidth))
                                        : ValueHelper.builderOf(subtotal, "\r\n  ")).append(amountSubtotal).toString();
                            } else {
                                subtotal = ValueHelper.appendDecimalToString(subtotalAmount, ValueHelper.newBuilder("  金额小计："));
                            }
                        }
                        totalBig = ValueHelper.appendLineAndSum(builder, subtotal, "\r\n", totalBig, bigCount);
                        totalMiddle += middleCount;
                        totalSmall += smallCount;
                        totalAmount = totalAmount.add(subtotalAmount).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
            }
            // After both sections, a rule line and the grand totals are printed. Quantity and
            // amount totals share one line when they fit, and are otherwise split onto two lines.
            builder.append(UiHelper.centerTextWith("", "-"));
            builder.append("\r\n");
            String quantityTotal = "数量总计：" + totalBig + "大 " + totalMiddle + "中 " + totalSmall + "小";
            String amountTotal = ValueHelper.appendDecimalToString(totalAmount, ValueHelper.newBuilder("金额总计："));
            int gapWidth = UiHelper.getLineWidth() - UiHelper.measureWidth(quantityTotal) - UiHelper.measureWidth(amountTotal);
            if (gapWidth > 0) {
                String gap = UiHelper.centerText("", gapWidth);
                builder.append(quantityTotal);
                builder.append(gap);
                builder.append(amountTotal);
                builder.append("\r\n");
            } else {
                builder.append(ValueHelper.newBuilderWithCounts("数量总计：", totalBig, "大 ", totalMiddle, "中 ").append(totalSmall)
                        .append("小\r\n").toString());
                builder.append("金额总计：" + totalAmount.toPlainString() + "\r\n");
            }
            // The signature line places the second label roughly mid-line, using a blank field of
            // half the width minus 10.
            builder.append(ValueHelper.newBuilder("业务员：").append(UiHelper.centerTextIn("", lineWidth / 2 - 10)).toString())
                    .append("库管：\r\n");
        }
        // If the formatter path produced nothing, appendPrintBody fills the builder with its own
        // simpler layout, using the same remarks.
        if (builder.toString().length() == 0) {
            fragment.appendPrintBody(builder, data, fragment.remarks);
        }
        // Last resort if the builder is still empty: a format string with header, vehicle, date
        // and the placeholder, then "name, model" and quantity per row.
        if (builder.toString().length() == 0) {
            builder.append(String.format(ValueHelper.appendRuleToString("", "=",
                    ValueHelper.newBuilder("\r\n%1$s\r\n要货车辆：%2$s 申请日期：%3$s\r\n{打印次数}"),
                    "\r\n商品名称，规格，数 量\r\n"), UiHelper.centerTextDefault(AppConfig.getTicketHeader()), UserSession.loginTime,
                    DateUtils.getNowDateTime()));
            for (int tableIndex = 0; tableIndex < 2; tableIndex++) {
                if (data.getTable(tableIndex).getRowCount() != 0) {
                    builder.append(UiHelper.centerTextWith("车辆要货单"
                            + (tableIndex == 0 ? "(正常)" : "(处理)"), "-") + "\r\n");
                    int rowCount = data.getTable(tableIndex).getRowCount();
                    Object[] args;
                    for (int rowIndex = 0; rowIndex < rowCount;
                         rowIndex = ValueHelper.appendFormatAndAdd("%1$s，%2$s\r\n", args, builder, rowIndex, 1)) {
                        Row row = data.getTable(tableIndex).getRow(rowIndex);
                        String quantity = row.getString(row.table.getFieldIndex("XSQuantity"));
                        args = new Object[2];
                        StringBuilder nameBuilder = new StringBuilder();
                        ValueHelper.appendFieldWithSuffix(row.table, "ProductNameold", row, nameBuilder, ", ");
                        args[0] = ValueHelper.appendFieldReturn(row.table, "ProductModel", row, nameBuilder);
                        args[1] = quantity;
                    }
                }
            }
        }
        // The tabRadio0 choice always means 0, meaning no printing. Otherwise radioOne gives 1,
        // radioTwo gives 2, and no selection gives 0. The value is passed on to printText.
        int printMode;
        if (!fragment.tabRadio0.isChecked()) {
            if (fragment.radioOne.isChecked()) {
                printMode = 1;
            } else if (fragment.radioTwo.isChecked()) {
                printMode = 2;
            } else {
                printMode = 0;
            }
        } else {
            printMode = 0;
        }
        // The choice is saved only when it differs from the stored string, so the setting persists
        // to the next receipt.
        if (!String.valueOf(printMode).equals(AppConfig.getPrintNum())) {
            AppConfig.setPrintNum(String.valueOf(printMode));
        }
        // The record is stored with flag 2 when a print copy is requested and 1 otherwise. The
        // stored text still holds the print-count placeholder.
        SalesQueries.insertDjnrRecord(UserSession.userId, UserSession.userName, builder.toString(), "车辆要货", printMode > 0 ? 2 : 1, "", billId);
        // Sync is started and the new-order broadcast is sent before printing, so a printer
        // failure cannot undo the save.
        SyncManager.start();
        fragment.sendBroadcastAction("action_new_order", null);
        if (printMode > 0) {
            try {
                // Only the printed copy gets the placeholder replaced with the current time and a
                // "first print" note.
                String text = builder.toString()
                        .replace("{打印次数}", "打印时间：" + DateUtils.getNowDateTime() + "  第1次打印\r\n");
                PrintQueue.reset();
                UiHelper.printText(fragment.activity, text, AppConfig.getPrinterMac(), false, printMode, false);
            } catch (Exception e) {
                UiHelper.dismissProgress();
                UiHelper.showMessage(fragment.activity,
                        "车辆要货数据提交成功，打印失败！可能是打印机没有开启或尚未进行打印机配置，请到【系统设置-打印机配置】中进行设置",
                        new Object[0]);
            }
        }
    }

    /**
     * Links cart rows to the matching rows of a freshly loaded product list.
     */
    public void mergeCartItems(Table productTable) {
        // For each cart row of the current tab, looks for the first product row with the same
        // productId and ProduceDate. Cart rows with no such product row are not added here.
        for (Row cartRow : this.orderData.getTable(this.currentTab).rows) {
            Iterator<Row> iterator = productTable.rows.iterator();
            int j = -1;
            // The loop leaves j at the matched row's index, or -1 once the iterator runs out. A
            // row that matches productId but has a different ProduceDate keeps the search going.
            while (true) {
                if (!iterator.hasNext()) {
                    j = -1;
                    break;
                }
                Row row = iterator.next();
                j++;
                UUID productId = row.getUuid(row.table.getFieldIndex("productId"));
                if (!ValueHelper.uuidFieldEquals(cartRow.table, "productId", cartRow, productId)) {
                    continue;
                }
                String produceDate = row.getString(row.table.getFieldIndex("ProduceDate"));
                if (ValueHelper.fieldEqualsReversed(cartRow.table, "ProduceDate", cartRow, produceDate)) {
                    break;
                }
            }
            if (j != -1) {
                Row nRow = productTable.getRow(j);
                // An exact match is reused only when neither row carries a PromotionID other than
                // the empty GUID. Promotional cart rows therefore always get their own line.
                boolean matchProduce = true;
                UUID productId = nRow.getUuid(nRow.table.getFieldIndex("productId"));
                if (ValueHelper.uuidFieldEquals(cartRow.table, "productId", cartRow, productId)) {
                    String produceDate = nRow.getString(nRow.table.getFieldIndex("ProduceDate"));
                    if (!ValueHelper.fieldEqualsReversed(cartRow.table, "ProduceDate", cartRow, produceDate)
                            || !nRow.getUuid(nRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())
                            || !cartRow.getUuid(cartRow.table.getFieldIndex("PromotionID")).equals(GuidHelper.emptyGuid())) {
                        matchProduce = false;
                    }
                } else {
                    matchProduce = false;
                }
                // A product row already linked to an earlier cart row (editrow set) is not
                // overwritten. In that case, as for promotions, a copy of the cart row is inserted
                // directly after the match, at j+1.
                if (matchProduce && nRow.getExtra("editrow") == null) {
                    BaseSaleItemView.copyRowValues(cartRow, nRow);
                    Object val = cartRow.getValue(cartRow.table.getFieldIndex("rowid"));
                    nRow.setValue(nRow.table.getFieldIndex("rowid"), val);
                } else {
                    nRow = productTable.newRow();
                    BaseSaleItemView.copyRowValues(cartRow, nRow);
                    productTable.insertRow(nRow, j + 1);
                }
                // Both branches point the displayed row at its cart row through editrow, which is
                // the link the grid uses to edit cart data.
                nRow.extras.put("editrow", cartRow);
            }
        }
    }

    /**
     * Handles a scanned code. An empty string only beeps. A lookup that returns no rows shows a
     * "not registered" toast and plays the error sound. Otherwise the matching products are shown
     * in the grid through showProducts.
     */
    @Override
    public void onMessage(String message) {
        if (message.equals("")) {
            UiHelper.playSound(R.raw.beep);
            return;
        }
        Table data;
        // With company info a single query resolves code and customer context. Without it, the
        // code is first turned into a list of product ids, and an empty list skips the database
        // entirely.
        if (UserSession.hasCompanyInfo) {
            data = SalesQueries.loadProductsForCustomer(message, this.currentUuid);
        } else {
            UUID warehouseId = this.currentUuid;
            StringBuilder productIds = SalesQueries.findProductIdsByCode(message);
            if (productIds.length() <= 0) {
                data = new Table();
            } else {
                // The id list fills two IN clauses, matching products by their own ID or by zcpid
                // when dkwlx is 2203. The warehouse id is bound to the single parameter on the
                // stock join. Columns with fixed literals give the same shape as cart rows.
                data = DbUtils.query(ValueHelper.concatTwo(ValueHelper.appendIdsTwice(productIds,
                        ValueHelper.newBuilder("SELECT distinct 0 RowId,A.[ID] ProductId,A.[CPMC] ProductName,A.[GGXH] ProductModel,A.[ZJJLDWID] ProductBigUnitId, C.JLDWMC AS ProductBigUnitName,A.[LSJLDWID] ProductSmallUnitId, D.JLDWMC AS ProductSmallUnitName,A.[ZLHSBL] ProductConvertRate,'2000-01-01' ProduceDate,0 SaleType,0 Quantity, ''XSQuantity,0 Price,A.[BZQ] ShelfLife,0 jgjb, 0 Amount, A.CPMC ProductNameOld,0 ConsignmentType, E.PPID BrandId,F.PPMC BrandName,A.TM barcode,'' PromotionID,0 PromotionGroup,0 IsModel,0 TeamNum,'' PromotionItemId,0 PromotionType, A.SLJFXS SLJFXS,A.JEJFXS JEJFXS,0 JF, 0 DSL, 0 XSL,0 XTDJ,'' CKCKID,'' BJLX,0 XSLX,'' oldID,'' ddzbid,'' ddcbid,0 isNew ,a.zjldwid zjldwid,ifnull(h.jldwmc,'') zjldw,a.zjhsbl zjhsbl,a.zdsj zdsj,a.zgsj zgsj,'' rkckid, A.ZJM ZJM, '' bz,0 oldQuantity,a.clzdsj clzdsj,a.clzgsj clzgsj,'2000-01-01' hrscrq,'2000-01-01' dyyscrq,a.zjtm zjtm,a.zdwtm zdwtm,a.cplbid as cplbid,b.flbid as flbid,'' zcpid,0 xtdjjgjb, 0 sccjdj, 0 sccjjgjb,'' dhcbid,'' hhbh, 0 zsl,  C.JLDWMC ddw, ifnull(H.jldwmc, '') zdw, D.jldwmc xdw, 0 xsdwlx,A.SFXSNXGJG SFXSNXGJG, A.SFTHNXGJG SFTHNXGJG, A.MRXSDW MRXSDW, A.MRDYDW MRDYDW,A.ywycbj ywycbj, A.SPSX SPSX    FROM [XS_CPDA] A INNER JOIN xs_cpda cpda ON (cpda.id = a.zcpid or (a.sffkwglkc = '1' and cpda.id = a.id)) LEFT JOIN XS_KC kc on kc.cpid = cpda.id and kc.ckid = ? LEFT JOIN XS_CPLB B ON A.CPLBID = B.ID LEFT JOIN XS_JLDW C ON C.ID = A.ZJJLDWID LEFT JOIN XS_JLDW D ON D.ID = A.LSJLDWID LEFT JOIN  XS_JLDW h ON H.ID = a.zjldwid INNER JOIN XS_PPCPDY  E ON E.CPID = A.ID AND E.SFZF = 0 INNER JOIN XS_PP F ON F.ID = E.PPID WHERE A.SFZF = 0 AND not(A.DKWLX = 2202 and A.SFFKWGLKC = '1') AND a.ID IN ("),
                        ") or (a.zcpid in (", ") and a.dkwlx = 2203) "),
                        "ORDER BY ZJM,ProductModel,productName COLLATE LOCALIZED asc"), new String[]{warehouseId.toString()})
                        .getTable(0);
            }
        }
        if (data.getRowCount() <= 0) {
            UiHelper.showToast(message + "条码未注册！");
            UiHelper.playSound(R.raw.error);
        } else {
            showProducts(data);
        }
    }

    /**
     * Only a call with generateBill true while no submission is in flight starts work. Everything
     * else returns silently, so repeated taps cannot submit twice.
     */
    public void submitOrder(boolean generateBill) {
        if (generateBill && !isSubmitting) {
            isSubmitting = true;
            UiHelper.showLoading(activity, "数据提交", "正在提交,请稍候...");
            // An empty companyId is rejected with a message; only a non-empty one proceeds to
            // build the data.
            if (UserSession.companyId.compareTo(GuidHelper.emptyGuid()) != 0) {
                ResultSet savingData = new ResultSet();
                // Each cart table is sorted by RowId in place, and a clone is added to savingData.
                // All later edits and removals apply to savingData.
                for (int i = 0; i < orderData.getTableCount(); i++) {
                    orderData.getTable(i).sort(new Field2[]{new Field2("RowId", ColumnType.Int)});
                    savingData.addTable(orderData.getTable(i).clone());
                }
                int orderRowCount = 0;
                for (int i2 = 0; i2 < 2; i2++) {
                    Iterator<Row> iterator = savingData.getTable(i2).rows.iterator();
                    while (iterator.hasNext()) {
                        Row order = iterator.next();
                        // Rows with zero Quantity are removed from the data being saved. Any other
                        // row counts toward orderRowCount.
                        if (order.getDecimal(order.table.getFieldIndex("Quantity"), -1).compareTo(BigDecimal.ZERO) != 0) {
                            // A row with SaleType 1201 and zero amount aborts the whole
                            // submission, naming that product, before anything is saved.
                            if (order.getInt(order.table.getFieldIndex("SaleType")) == 1201
                                    && order.getDecimal(order.table.getFieldIndex("amount"), 2).compareTo(BigDecimal.ZERO) == 0) {
                                isSubmitting = false;
                                UiHelper.dismissProgress();
                                FragmentActivity currentActivity = getActivity();
                                StringBuilder builder = new StringBuilder();
                                UiHelper.showMessage(currentActivity,
                                        ValueHelper.appendFieldSuffixReturn(order.table, "productName", order, builder,
                                                "，正常销售，金额不能为0。"),
                                        new Object[0]);
                                return;
                            }
                            // XSQuantity is rewritten as text from the quantity, both conversion
                            // rates and the three unit names. The printed receipts read this text.
                            String orderKey = SalesQueries.formatQuantityThreeUnits(order.getInt(order.table.getFieldIndex("Quantity")),
                                    order.getInt(order.table.getFieldIndex("ProductConvertRate")),
                                    order.getInt(order.table.getFieldIndex("zjhsbl")),
                                    order.getString(order.table.getFieldIndex("productBigUnitName")),
                                    order.getString(order.table.getFieldIndex("zjldw")),
                                    order.getString(order.table.getFieldIndex("productSmallUnitName")));
                            order.values[order.table.getFieldIndex("XSQuantity")] = orderKey;
                            String saleType;
                            // ProductNameold gets a prefix. SaleType above 1200 adds the system
                            // remark in parentheses. Otherwise a non-empty PromotionID adds "(组促)"
                            // when the promotion's saleType is 1 and "(普促)" for other types. Text
                            // after "--" in ProductName is dropped.
                            if (order.getInt(order.table.getFieldIndex("SaleType")) > 1200) {
                                saleType = SalesQueries.getSystemRemark(order.getInt(order.table.getFieldIndex("SaleType")));
                            } else {
                                saleType = "";
                            }
                            String productName = order.getString(order.table.getFieldIndex("ProductName")).split("--", -1)[0];
                            String orderString;
                            if (saleType.isEmpty()) {
                                StringBuilder builder;
                                if (order.getUuid(order.table.getFieldIndex("PromotionID")).compareTo(GuidHelper.emptyGuid()) != 0) {
                                    PromotionItem p = new PromotionItem();
                                    p.loadMainItem(order.getUuid(order.table.getFieldIndex("promotionId")));
                                    String promotionTag;
                                    if (p.saleType == 1) {
                                        builder = ValueHelper.newBuilder("");
                                        promotionTag = "(组促)";
                                    } else {
                                        builder = ValueHelper.newBuilder("");
                                        promotionTag = "(普促)";
                                    }
                                    builder.append(promotionTag);
                                } else {
                                    builder = ValueHelper.newBuilder("");
                                }
                                orderString = builder.append(productName).toString();
                            } else {
                                orderString = "(" + saleType + ")" + productName;
                            }
                            order.values[order.table.getFieldIndex("ProductNameold")] = orderString;
                            orderRowCount++;
                        } else {
                            iterator.remove();
                        }
                    }
                }
                // When every row had zero quantity, the user is asked to enter products and
                // paymentButton is enabled again.
                if (orderRowCount <= 0) {
                    isSubmitting = false;
                    UiHelper.dismissProgress();
                    UiHelper.showMessage(activity, "请录入要申报的产品信息！", new Object[0]);
                    paymentButton.setEnabled(true);
                    return;
                }
                // SubmitOrderSubscriber runs on the IO scheduler and SubmitObserver receives its
                // result on the main thread. Both get the prepared savingData.
                Observable.create(new SubmitOrderSubscriber(this, savingData)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new SubmitObserver(this, savingData));
                return;
            }
            isSubmitting = false;
            UiHelper.dismissProgress();
            UiHelper.showMessage(activity, "数据提交失败，终端账户无对应车辆仓库，请联系后台文员对应车辆仓库，然后重新登录本系统！",
                    new Object[0]);
        }
    }

    /**
     * Clears the current tab's cart and reselects the tab's default category: index 5 on tab 0
     * when more than 5 categories exist, index 1 on tab 1 when more than one exists, otherwise 0.
     * These defaults match onParamClick.
     */
    public void onUndoLoad(View view) {
        orderData.getTable(currentTab).rows.clear();
        int categoryCount = categoryAdapter.getCount();
        selectCategory(currentTab == 0 ? (categoryCount > 5 ? 5 : 0) : (categoryCount > 1 ? 1 : 0));
        refreshCartBadge();
    }

    /**
     * A shake vibrates and asks the activity for the camera permission.
     */
    @Override
    public void onShake() {
        UiHelper.vibrate();
        this.activity.requestCameraPermission();
    }

    /**
     * Deletes this customer's saved temp cart rows stored under the "车辆要货" label. customer must be
     * set, since its id is read directly.
     */
    public final void clearCartTemp() {
        DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ",
                new String[]{customer.id.toString(), "车辆要货"});
    }

    public void clearCartTempAll() {
        DbUtils.executeStatement("delete from xs_ckcbtemp where khid = ? and djdymk = ? ",
                new String[]{customer.id.toString(), "车辆要货"});
    }

    /**
     * Category tip flags are computed on the thread pool, and message 6 then repaints the category
     * list on the main thread. The badges and totals below are computed on the calling thread.
     */
    public void refreshCartBadge() {
        CurrentApplication.threadPool.execute(() -> {
            ResultSet data = orderData;
            if (data == null) {
                return;
            }
            if (data.getTableCount() == 0) {
                return;
            }
            // The background task exits early if orderData is missing, empty or has no table for
            // the current tab.
            if (orderData.getTableCount() <= currentTab) {
                return;
            }
            Table table = categoryAdapter.table;
            int tableRowCount = table.getRowCount();
            Table curTable = orderData.getTable(currentTab);
            int cartRowCount = curTable.getRowCount();
            // A category is flagged when any cart row with a positive quantity has that category
            // id as its flbid, the parent id stored by addDetailRows.
            for (int i = 0; i < tableRowCount; i++) {
                Row row = table.getRow(i);
                row.setValue("tip", false);
                String rowId = row.getString(row.table.getFieldIndex("id"));
                for (int j = 0; j < cartRowCount; j++) {
                    // Stops scanning a category if the cart table changed size while this task was
                    // running, rather than reading past its end.
                    if (cartRowCount != curTable.getRowCount()) {
                        break;
                    }
                    Row cartRow = curTable.getRow(j);
                    if (rowId.equals(cartRow.getString(cartRow.table.getFieldIndex("flbid")))
                            && cartRow.getInt(cartRow.table.getFieldIndex("quantity")) > 0) {
                        row.setValue("tip", true);
                        break;
                    }
                }
            }
            handler.sendEmptyMessage(6);
        });
        // The amount total sums every cart table, but the big/middle/small counts cover only the
        // current tab, using the same split as printOrder.
        int tableCount = this.orderData.getTableCount();
        double total = 0.0d;
        int bigQty = 0;
        int smallQty = 0;
        int midQty = 0;
        for (int i0 = 0; i0 < tableCount; i0++) {
            Table curTable = this.orderData.getTable(i0);
            int rowCount = curTable.getRowCount();
            for (int j0 = 0; j0 < rowCount; j0++) {
                Row order = curTable.getRow(j0);
                total = ValueHelper.sumFieldWithDouble(order.table, "Amount", order, 2, total);
                if (i0 == this.currentTab) {
                    int mainQty = order.getInt(order.table.getFieldIndex("Quantity"));
                    int saleRate = order.getInt(order.table.getFieldIndex("ProductConvertRate"));
                    int subRate = order.getInt(order.table.getFieldIndex("zjhsbl"));
                    int big = mainQty / saleRate;
                    if (saleRate == 1) {
                        big = 0;
                    }
                    int middle;
                    if (subRate > 0) {
                        middle = ValueHelper.appendPairSum(big, saleRate, mainQty, subRate);
                    } else {
                        middle = 0;
                    }
                    bigQty += big;
                    midQty += middle;
                    smallQty += mainQty - saleRate * big - subRate * middle;
                }
            }
        }
        // The cart badge shows the row count across all tables and is hidden at zero. Each tab
        // badge shows its own table's row count.
        int totalQty = this.orderData.getTotalRows();
        if (totalQty > 0) {
            this.cartBadge.setText(String.valueOf(totalQty));
            this.cartBadge.show();
        } else {
            this.cartBadge.hide();
        }
        this.updateCartIcon();
        for (int it = 0; it < 2; it++) {
            int rc = this.orderData.getTable(it).getRowCount();
            if (rc > 0) {
                this.tabBadges[it].setText(String.valueOf(rc));
                this.tabBadges[it].show();
            } else {
                this.tabBadges[it].hide();
            }
        }
        this.statsView.setData(String.valueOf(bigQty), String.valueOf(midQty), String.valueOf(smallQty));
        this.amountText.setText(String.format("%.2f", Double.valueOf(total)));
    }

    /**
     * Pops this fragment, then pops again with a message whose what is 2 and the true flag.
     */
    public void showPrintDialog() {
        this.activity.popFragment(false, null, true);
        final Message message = new Message();
        message.what = 2;
        this.activity.popFragment(true, message, true);
    }

    /**
     * Skipped when AppConfig.reportRecord is set. Otherwise the saved temp rows under the two
     * labels are appended to tables 0 and 1 respectively.
     */
    public final void loadWarehouseStock() {
        if (AppConfig.reportRecord != null) {
            return;
        }
        CheckoutTempDao dao = new CheckoutTempDao();
        addDetailRows(this.orderData.getTable(0), dao.queryItems(customer.id, "车辆要货正常仓库要货"));
        addDetailRows(this.orderData.getTable(1), dao.queryItems(customer.id, "车辆要货处理仓库要货"));
    }

    /**
     * Shows emptyView and cartLayout together; hideLoadingBar hides only cartLayout.
     */
    public final void showLoadingBar() {
        this.emptyView.show();
        this.cartLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the cart list. Each non-empty table gets a header row (type -1, with typeName, ckid
     * and djlx) followed by its cart rows, which are tagged with type 0 or 1 and that table's
     * ckid. editMode is turned on.
     */
    public final void loadCartFromSalesHistory() {
        this.cartBar.setVisibility(View.VISIBLE);
        this.cartIcon.setImageBitmap(this.cartBitmap);
        SaleCartAdapter adapter = this.saleCartAdapter;
        adapter.editMode = true;
        final Table table = new Table();
        table.addField("typeName");
        table.addField("ckid");
        table.addField("djlx");
        final List<Row> rows = new ArrayList<Row>();
        Row row;
        if (this.orderData.getTable(0).getRowCount() > 0) {
            row = table.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "正常品要货";
            row.setUuid("ckid", this.getOrderUuid(0));
            row.setInt("djlx", 0);
            table.addRow(row);
            row.extras.put("type", -1);
            rows.add(row);
            for (final Row tableRow : this.orderData.getTable(0).rows) {
                tableRow.extras.put("ckid", this.getOrderUuid(0));
                tableRow.extras.put("type", 0);
                rows.add(tableRow);
            }
        }
        if (this.orderData.getTable(1).getRowCount() > 0) {
            row = table.newRow();
            row.values[row.table.getFieldIndex("typeName")] = "处理品要货";
            row.setUuid("ckid", this.getOrderUuid(1));
            row.setInt("djlx", 1);
            table.addRow(row);
            row.extras.put("type", -1);
            rows.add(row);
            for (final Row tableRow : this.orderData.getTable(1).rows) {
                tableRow.extras.put("ckid", this.getOrderUuid(1));
                tableRow.extras.put("type", 1);
                rows.add(tableRow);
            }
        }
        // The list mixes header rows from a local table with the cart's own rows, so edits in the
        // adapter act on orderData directly.
        adapter.setItems(rows);
    }

    /**
     * index must be a valid adapter position. The two special category ids load today's or
     * yesterday's sales through loadSales. Any other category refreshes the grid and hides the
     * product panel.
     */
    public void selectCategory(int index) {
        CategoryAdapter adapter = this.categoryAdapter;
        adapter.selectedName = "";
        adapter.selectedPosition = index;
        adapter.notifyDataSetChanged();
        Row category = this.categoryAdapter.getItem(index);
        this.currentCategoryId = category.getUuid(category.table.getFieldIndex("id"));
        this.currentProductId = GuidHelper.emptyGuid();
        if (this.currentCategoryId.equals(AppConfig.uuidPi)) {
            loadSales(DateUtils.now());
        } else if (this.currentCategoryId.equals(AppConfig.uuidRho)) {
            loadSales(DateUtils.addDays(DateUtils.now(), -1));
        } else {
            sendRefreshProducts();
            this.productPanel.setVisibility(View.GONE);
        }
    }

    /**
     * The tapped view's tag holds its category position. A missing row ends the call.
     */
    public void onCategoryClick(final View viw) {
        int index = (Integer) viw.getTag();
        this.selectedCategoryIndex = index;
        final Row selectedCategory = this.categoryAdapter.getItem(index);
        if (selectedCategory == null) {
            return;
        }
        // Every category other than the two sales-day ids opens the side panel of subcategories.
        // The sales-day ids go through selectCategory.
        if (!(this.currentCategoryId = selectedCategory.getUuid(selectedCategory.table.getFieldIndex("id"))).equals(AppConfig.uuidPi)
                && !this.currentCategoryId.equals(AppConfig.uuidRho)) {
            // Search history is passed to the category query. Each subcategory is flagged when a
            // cart row of the current tab has a positive quantity and a cplbid equal to its id.
            final String[] pgHistory = SalesQueries.findSearchHistory("cpcx_yh");
            final Table table = SalesQueries.queryProductCategories(this.currentCategoryId, this.currentUuid, this.includeFlag,
                    this.currentTab, pgHistory);
            final Table cart = this.orderData.getTable(this.currentTab);
            for (int j = 0; j < table.getRowCount(); ++j) {
                final Row product = table.getRow(j);
                product.setValue("tip", false);
                final String productId = product.getString(product.table.getFieldIndex("id"));
                for (final Row cartRow : cart.rows) {
                    if (ValueHelper.fieldEqualsReversed(cartRow.table, "cplbid", cartRow, productId)
                            && cartRow.getInt(cartRow.table.getFieldIndex("quantity")) > 0) {
                        product.setValue("tip", true);
                        break;
                    }
                }
            }
            ProductListAdapter adapter = this.productAdapter;
            adapter.selectedPosition = 0;
            adapter.clear();
            adapter.addAll(table.rows);
            this.productAdapter.notifyDataSetChanged();
            this.productPanel.setVisibility(View.VISIBLE);
            // The first subcategory becomes the selection and its id becomes currentProductId.
            // This assumes the query returned at least one row.
            final Row firstProduct = (Row) this.productAdapter.getItem(0);
            CategoryAdapter categories = this.categoryAdapter;
            categories.selectedPosition = index;
            categories.selectedName = firstProduct.getString(firstProduct.table.getFieldIndex("CPLBMC"));
            this.categoryAdapter.notifyDataSetChanged();
            this.currentProductId = firstProduct.getUuid(firstProduct.table.getFieldIndex("id"));
            this.sendRefreshProducts();
            return;
        }
        this.selectCategory(index);
    }

    /**
     * On focus the activity is told, and emptyView is shown when the box is blank. On blur the
     * keyboard is hidden and a non-blank term is recorded.
     */
    public void onFocusChanged(final View viw, final boolean hasFocus) {
        if (this.searchEdit == null) {
            return;
        }
        if (hasFocus) {
            this.activity.onSearchFocus();
            if (ValueHelper.editTrimmedLength(this.searchEdit) <= 0) {
                this.showLoadingBar();
            }
        } else {
            try {
                ((InputMethodManager) this.getActivity().getSystemService("input_method"))
                        .hideSoftInputFromWindow(viw.getWindowToken(), 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A term with no history row is inserted with type "cpcx_yh" and a use count of 1; a
            // known term has its counter increased by one instead.
            if (ValueHelper.editTrimmedLength(this.searchEdit) > 0) {
                SearchHistory history = ValueHelper.findSearchHistory(this.searchEdit, "cpcx_yh");
                if (null == history) {
                    UUID uuid = ValueHelper.currentUuid();
                    String trim = ValueHelper.trimmedChangedText(this.searchEdit);
                    ContentValues cv = new ContentValues();
                    ValueHelper.putUuidValues(uuid, cv, "id", "lx", "cpcx_yh");
                    ValueHelper.putValuesWithTime(cv, "gjz", trim, "gxsj");
                    cv.put("sypl", "1");
                    DbUtils.insert("xs_searchHistory", cv);
                } else {
                    ValueHelper.setCounterSum(history.useCount, 1, history);
                }
            }
            this.hideLoadingBar();
        }
    }

    /**
     * A non-empty current tab needs confirmation, because loading replaces the cart. The date
     * dialog opens only on the positive choice.
     */
    public final void loadSales(final Date checkDate) {
        if (this.orderData.getTable(this.currentTab).getRowCount() > 0) {
            ConfirmDialog dialog = new ConfirmDialog(this.activity);
            dialog.title = "提示";
            dialog.message = "购物车有已添加的产品，选择加载后，将清除购物车数据，重新加载，是否继续加载？";
            dialog.positiveText = "加载";
            dialog.negativeText = "取消";
            dialog.listener = new ConfirmListener() {
                @Override
                public void onConfirm(boolean userAction) {
                    if (userAction) {
                        CarOrderFragment.this.showDatePicker(checkDate);
                    }
                }
            };
            dialog.show();
        } else {
            this.showDatePicker(checkDate);
        }
    }

    /**
     * After a load: an empty current tab shows a "no sales" toast, clears the grid and deletes the
     * temp rows. Otherwise the cart opens with an undo snackbar that calls onUndoLoad.
     */
    public static void refreshSales(CarOrderFragment fragment, Date date) {
        boolean isToday = DateUtils.isSameDay(date, DateUtils.now());
        fragment.productPanel.setVisibility(View.GONE);
        if (fragment.orderData.getTable(fragment.currentTab).getRowCount() <= 0) {
            UiHelper.showToast(isToday ? "没有今日销售！" : "没有昨日销售");
            fragment.saleCartAdapter.clearItems();
            fragment.refreshCartBadge();
            fragment.productGrid.setAdapter(fragment.saleCartAdapter);
            fragment.clearCartTemp();
        } else {
            fragment.openCart();
            fragment.refreshCartBadge();
            UiHelper.showSnackbar(fragment.activity.coordinatorLayout,
                    isToday ? "加载今日销售完成" : "加载昨日销售完成", 0, view -> fragment.onUndoLoad(view),
                    "撤销加载");
        }
    }

    /**
     * Rebuilds one cart row per saved detail, merging product master data with the saved
     * quantities and prices.
     */
    public final void addDetailRows(Table table, List<SalesDetail2> details) {
        for (SalesDetail2 detail : details) {
            Row row = table.newRow();
            ProductInfo product = new ProductInfo(detail.productId);
            BrandInfo brand = BrandInfo.findById(detail.brandId);
            // The product's category row supplies cplbid and its parent flbid. If no row is found,
            // both stay the empty GUID, and the row will then flag no category.
            Cursor cursor = DbUtils.rawQuery("SELECT ID, [FLBID], [QTBM], [CPLBMC], [PX], [SFZF] FROM [XS_CPLB] where id = ? ",
                    new String[]{product.categoryId.toString()});
            UUID categoryId = GuidHelper.emptyGuid();
            UUID parentCategoryId = GuidHelper.emptyGuid();
            if (cursor.moveToNext()) {
                categoryId = ValueHelper.cursorUuid(cursor, "ID");
                parentCategoryId = ValueHelper.cursorUuid(cursor, "FLBID");
                cursor.getString(cursor.getColumnIndex("CPLBMC"));
            }
            cursor.close();
            row.extras.put("id", detail.id);
            // rowCounter is incremented per row, so restored rows keep increasing RowIds.
            row.setInt("RowId", rowCounter++);
            row.values[row.table.getFieldIndex("ProductId")] = product.productId.toString();
            row.values[row.table.getFieldIndex("ProductName")] = product.productName;
            row.values[row.table.getFieldIndex("ProductModel")] = product.spec;
            row.setUuid("ProductBigUnitId", product.bigUnitId);
            row.values[row.table.getFieldIndex("ProductBigUnitName")] = product.bigUnitName;
            row.setUuid("ProductSmallUnitId", product.smallUnitId);
            row.values[row.table.getFieldIndex("ProductSmallUnitName")] = product.smallUnit;
            row.setInt("ProductConvertRate", product.conversionRate.intValue());
            row.values[row.table.getFieldIndex("Quantity")] = detail.quantity.toPlainString();
            row.values[row.table.getFieldIndex("XSQuantity")] = "";
            row.values[row.table.getFieldIndex("Price")] = detail.unitPrice.toPlainString();
            row.values[row.table.getFieldIndex("Amount")] = detail.amount.toPlainString();
            row.setUuid("BrandId", product.getPpid());
            row.values[row.table.getFieldIndex("BrandName")] = brand.name;
            row.setInt("SaleType", detail.saleType);
            row.values[row.table.getFieldIndex("PromotionID")] = detail.reverseBillId.toString();
            row.setUuid("zjldwid", product.midUnitId);
            row.values[row.table.getFieldIndex("zjldw")] = product.midUnitName;
            row.setInt("zjhsbl", product.midUnitRatio);
            row.values[row.table.getFieldIndex("bz")] = detail.remark;
            row.values[row.table.getFieldIndex("xtdj")] = detail.systemPrice.toPlainString();
            row.setInt("jgjb", detail.priceLevel);
            row.values[row.table.getFieldIndex("producedate")] = DateUtils.formatDate(detail.productionDate);
            row.values[row.table.getFieldIndex("ProductNameold")] = product.productName;
            row.values[row.table.getFieldIndex("cplbid")] = categoryId.toString();
            row.values[row.table.getFieldIndex("flbid")] = parentCategoryId.toString();
            row.values[row.table.getFieldIndex("zjm")] = product.helpCode;
            row.values[row.table.getFieldIndex("zjtm")] = product.bigBarcode;
            row.values[row.table.getFieldIndex("barCode")] = product.barcode;
            row.values[row.table.getFieldIndex("zdwtm")] = product.midBarcode;
            row.values[row.table.getFieldIndex("ZDSJ")] = product.minPrice.toPlainString();
            row.values[row.table.getFieldIndex("ZGSJ")] = product.maxPrice.toPlainString();
            row.setInt("SFXSNXGJG", product.saleMode);
            row.setInt("SFTHNXGJG", product.discountMode);
            row.values[row.table.getFieldIndex("DDW")] = detail.baseUnit;
            row.values[row.table.getFieldIndex("ZDW")] = detail.mainUnit;
            row.values[row.table.getFieldIndex("XDW")] = detail.salesUnit;
            row.values[row.table.getFieldIndex("DSL")] = detail.baseQuantity.toPlainString();
            row.values[row.table.getFieldIndex("ZSL")] = detail.mainQuantity.toPlainString();
            row.values[row.table.getFieldIndex("XSL")] = detail.salesQuantity.toPlainString();
            row.values[row.table.getFieldIndex("ywycbj")] = detail.salesmanCost.toPlainString();
            row.setInt("spsx", product.sortOrder);
            // A restored row's editrow points at itself.
            row.extras.put("editrow", row);
            table.addRow(row);
        }
    }

    /**
     * Shows scan results: the category list marks the uuidEpsilon entry, then the rows are merged
     * with the cart and bound directly, without going through message 7.
     */
    public final void showProducts(Table data) {
        for (int i = 0; i < this.categoryAdapter.getCount(); i++) {
            Row item = this.categoryAdapter.getItem(i);
            if (item.getUuid(item.table.getFieldIndex("ID")).compareTo(AppConfig.uuidEpsilon) == 0) {
                this.categoryAdapter.selectedPosition = i;
                break;
            }
        }
        this.currentCategoryId = AppConfig.uuidEpsilon;
        this.saleCartAdapter.editMode = false;
        this.updateCartIcon();
        CategoryAdapter adapter = this.categoryAdapter;
        adapter.selectedName = "1";
        adapter.notifyDataSetChanged();
        this.saleCartAdapter.restricted = this.includeFlag;
        this.mergeCartItems(data);
        this.saleCartAdapter.setData(data);
        this.productGrid.setAdapter(this.saleCartAdapter);
        this.productPanel.setVisibility(View.GONE);
    }

    /**
     * Simpler receipt: numbered name/model lines with the quantity right-aligned, per-table piece
     * totals when both tables have rows, then a grand piece count and amount.
     */
    public void appendPrintBody(final StringBuilder printContent, final ResultSet orderSet, final String[] remarks) {
        printContent.append(UiHelper.centerTextDefault(AppConfig.getTicketHeader()) + "\r\n");
        printContent.append(UiHelper.centerTextDefault("要货申请单") + "\r\n");
        final String vehicleLine = ValueHelper.appendPairToString(new StringBuilder().append("要货车辆："), UserSession.loginTime, "\r\n");
        final String dateLine = ValueHelper.newBuilder("申请日期：").append(DateUtils.getNowDateTime()).append("\r\n").toString();
        // Unlike printOrder, this layout always includes the print-count placeholder, before the
        // vehicle line.
        printContent.append("{打印次数}");
        printContent.append(vehicleLine);
        printContent.append(dateLine);
        printContent.append(UiHelper.centerTextWith("", "="));
        printContent.append("\r\n");
        if (AppConfig.getPrinterType() == PrintMode.BM9000) {
            printContent.append("   商品名称                 数量" + "\r\n");
        } else {
            printContent.append("   商品名称                           数量" + "\r\n");
        }
        BigDecimal totalCount = BigDecimal.ZERO;
        // Six units are kept back from the printer width for this layout's alignment and signature
        // line.
        final int lineWidth = UiHelper.getLineWidth() - 6;

        // Counts non-empty tables. The per-table "合计" line is printed only when both have rows.
        int tableCount = 0;
        for (final Table table : orderSet.tables) {
            if (table.getRowCount() > 0) {
                tableCount++;
            }
        }
        BigDecimal totalAmount = totalCount;
        BigDecimal gsl = totalAmount;

        for (int tableIndex = 0; tableIndex < 2; tableIndex++) {
            if (orderSet.getTable(tableIndex).getRowCount() != 0) {
                printContent.append(UiHelper.centerTextWith("要货申请单" + ((tableIndex == 0) ? "(正常)" : "(处理)"), "-") + "\r\n");
                int j = 1;
                for (int k = 0; k < orderSet.getTable(tableIndex).getRowCount(); ++k) {
                    final Row orderItem = orderSet.getTable(tableIndex).getRow(k);
                    StringBuilder build = new StringBuilder();
                    ValueHelper.appendFieldWithSuffix(orderItem.table, "productName", orderItem, build, " ");
                    final String text = ValueHelper.appendFieldSuffixReturn(orderItem.table, "productModel", orderItem, build, " ");
                    final String qty = orderItem.getString(orderItem.table.getFieldIndex("XSQuantity"));
                    // Pieces are quantity divided by ProductConvertRate to 8 decimals: 30 at rate
                    // 12 adds 2.5. A rate of 0 would make BigDecimal.divide throw.
                    gsl = gsl.add(orderItem.getDecimal(orderItem.table.getFieldIndex("quantity"), -1)
                            .divide(orderItem.getDecimal(orderItem.table.getFieldIndex("ProductConvertRate"), -1), 8, BigDecimal.ROUND_HALF_UP));
                    totalAmount = ValueHelper.appendDecimal(orderItem.table, "amount", orderItem, -1, totalAmount);
                    final String prefix = (j < 10 ? ValueHelper.newBuilder("0") : ValueHelper.newBuilder("")).append(j).toString();
                    final Table saleTypeTable = SalesQueries.getSystemConfig(orderItem.getInt(orderItem.table.getFieldIndex("SaleType")));
                    String saleType;
                    if (saleTypeTable.getRowCount() > 0) {
                        final Row saleTypeRow = saleTypeTable.getRow(0);
                        saleType = saleTypeRow.getString(saleTypeRow.table.getFieldIndex("bz"));
                        if (saleType.length() > 0) {
                            saleType = ValueHelper.concatThree("[", saleType, "]");
                        }
                    } else {
                        saleType = "";
                    }
                    final String qty2 = ValueHelper.concatFour(prefix, " ", saleType, text);
                    StringBuilder lineBuilder;
                    int padding;
                    // Same right-alignment rule as printOrder. An overlong label wraps once and
                    // the padding spans two widths (width 26, label 30, quantity 4: 26-30+26-4 =
                    // 18).
                    if (UiHelper.measureWidth(qty2) > lineWidth) {
                        lineBuilder = ValueHelper.newBuilder(qty2);
                        padding = lineWidth - UiHelper.measureWidth(qty2) + lineWidth - UiHelper.measureWidth(qty);
                    } else {
                        final int width1 = UiHelper.measureWidth(qty2);
                        final int widthBoth = UiHelper.measureWidth(qty) + width1;
                        lineBuilder = new StringBuilder();
                        lineBuilder.append(qty2);
                        if (widthBoth > lineWidth) {
                            lineBuilder.append("\r\n");
                            padding = lineWidth - UiHelper.measureWidth(qty);
                        } else {
                            padding = lineWidth - UiHelper.measureWidth(qty2) - UiHelper.measureWidth(qty);
                        }
                    }
                    printContent.append(lineBuilder.append(UiHelper.centerText("", padding)).append(qty).toString());
                    printContent.append("\r\n");
                    final String remark = orderItem.getString(orderItem.table.getFieldIndex("bz"));
                    if (!remark.isEmpty()) {
                        ValueHelper.appendThree(printContent, "   ", remark, "\r\n");
                    }
                    j++;
                }
                if (tableCount > 1) {
                    printContent.append(String.format("合计：%.2f件\r\n", gsl));
                }
                if (!remarks[tableIndex].isEmpty()) {
                    printContent.append("备注：");
                    printContent.append(remarks[tableIndex]);
                    printContent.append("\r\n");
                }
                // The table's pieces go into the grand total and gsl restarts at zero for the next
                // table. totalAmount keeps accumulating across both tables.
                totalCount = totalCount.add(gsl);
                gsl = BigDecimal.ZERO;
            }
        }
        ValueHelper.appendRule("", "-", printContent, "\r\n");
        printContent.append(String.format("总计：%.2f件", totalCount));
        printContent.append(String.format("    总金额：%.2f元", totalAmount));
        printContent.append("\r\n业务员：" + UiHelper.centerTextIn("", lineWidth / 2 - 10) + "库管：\r\n");
    }

    /**
     * Switches tab and session id, reloads the top-level categories and selects the tab's default
     * index (5 or 1, as in onUndoLoad). It then clears the product choice and refreshes the grid
     * and badges.
     */
    public void onParamClick(RadioGroup group, int checkedId) {
        if (checkedId == R.id.rbDealOrder) {
            this.currentTab = 1;
            this.currentUuid = this.dealOrderUuid;
        } else if (checkedId == R.id.rbOrder) {
            this.currentTab = 0;
            this.currentUuid = this.orderUuid;
        }
        this.selectedCategoryIndex = -1;
        final Table orderCategory = SalesQueries.queryProductCategories(GuidHelper.emptyGuid(), this.currentUuid, this.includeFlag,
                this.currentTab, null);
        int selectedIndex = 0;
        if (this.currentTab == 0 && orderCategory.getRowCount() > 5) {
            selectedIndex = 5;
        }
        if (this.currentTab == 1 && orderCategory.getRowCount() > 1) {
            selectedIndex = 1;
        }
        CategoryAdapter adapter = this.categoryAdapter;
        adapter.selectedPosition = selectedIndex;
        // The adapter's table is replaced as well as its items, because refreshCartBadge walks
        // categoryAdapter.table.
        adapter.table = orderCategory;
        adapter.clear();
        adapter.addAll(orderCategory.rows);
        this.categoryList.setAdapter(this.categoryAdapter);
        Row firstCategory = this.categoryAdapter.getItem(selectedIndex);
        this.currentCategoryId = firstCategory.getUuid(firstCategory.table.getFieldIndex("id"));
        this.currentProductId = GuidHelper.emptyGuid();
        this.sendRefreshProducts();
        this.refreshCartBadge();
        this.productPanel.setVisibility(View.GONE);
    }

    /**
     * Picks a subcategory from the side panel. The parent comes from selectedCategoryIndex, so
     * onCategoryClick must have run first.
     */
    public void onCategorySelected(final AdapterView parentAdapter, final View viw, final int position, final long index) {
        final Row category = this.categoryAdapter.getItem(this.selectedCategoryIndex);
        final Row currentProduct = (Row) this.productAdapter.getItem(position);
        this.categoryAdapter.selectedName = currentProduct.getString(currentProduct.table.getFieldIndex("CPLBMC"));
        this.categoryAdapter.notifyDataSetChanged();
        ProductListAdapter adapter = this.productAdapter;
        adapter.selectedPosition = position;
        adapter.notifyDataSetChanged();
        this.currentCategoryId = category.getUuid(category.table.getFieldIndex("id"));
        this.currentProductId = currentProduct.getUuid(currentProduct.table.getFieldIndex("id"));
        this.sendRefreshProducts();
        this.productPanel.setVisibility(View.GONE);
    }

    /**
     * The dialog gets a host holding this fragment and the date. Nothing is shown when there is no
     * fragment manager.
     */
    public final void showDatePicker(final Date checkDate) {
        final RequireGoodsDialog dp = RequireGoodsDialog.newInstance();
        dp.host = new RequireGoodsHostImpl(this, checkDate);
        FragmentManager fm = this.getFragmentManager();
        if (fm != null) {
            dp.show(fm, null);
        }
    }

    /**
     * Flips the print-ticket item's check state, stored under "move_print_receipt". Always returns
     * true, so every item counts as handled.
     */
    public static boolean onPrintMenuToggle(MenuItem printItem, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.miPrintTicket) {
            final boolean checked = !printItem.isChecked();
            PrefsUtils.putBoolean2("move_print_receipt", checked);
            printItem.setChecked(checked);
        }
        return true;
    }

    /**
     * Host handed to the load dialog: the dialog reads the type codes from the fragment and loads
     * the sales of the chosen date into it.
     */
    public static class RequireGoodsHostImpl implements RequireGoodsDialog.RequireGoodsHost {
        /**
         * Fragment that receives the load and the date to load, both fixed at construction.
         */
        public final CarOrderFragment fragment;
        public final Date selectedDate;

        public RequireGoodsHostImpl(CarOrderFragment fragment, Date selectedDate) {
            this.fragment = fragment;
            this.selectedDate = selectedDate;
        }
    }

    /**
     * Returns a SelectProductMoveFragment, the concrete type created for this screen.
     */
    public static CarOrderFragment newInstance() {
        return new SelectProductMoveFragment();
    }

    /**
     * Restoring reloads the temp rows and switches to the first non-empty tab. Declining deletes
     * the temp rows.
     */
    public void onRestoreCart(boolean restore) {
        if (restore) {
            loadWarehouseStock();
            checkCartNotEmpty();
        } else {
            clearCartTempAll();
        }
    }

    /**
     * Any index other than 0 returns the deal-order id.
     */
    public final UUID getOrderUuid(int index) {
        if (index == 0) {
            return this.orderUuid;
        }
        return this.dealOrderUuid;
    }

    public void hideProductPanel(View view) {
        this.productPanel.setVisibility(View.GONE);
    }

    /**
     * The grid refresh is always posted as message 7, so it runs on the main looper after the
     * current call returns.
     */
    public final void sendRefreshProducts() {
        this.handler.sendEmptyMessage(7);
    }

    /**
     * Does nothing in the cart view. Otherwise it hides cartBar and shows the full or empty cart
     * icon depending on whether any table has rows.
     */
    public final void updateCartIcon() {
        if (this.currentCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
            return;
        }
        this.cartBar.setVisibility(View.GONE);
        ResultChecker checker = new ResultChecker();
        if (checker.hasAnyRow(orderData)) {
            this.cartIcon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.shopping_cart_full));
        } else {
            this.cartIcon.setImageBitmap(BitmapFactory.decodeResource(this.getResources(), R.drawable.shopping_cart));
        }
    }

    public final void hideLoadingBar() {
        this.cartLayout.setVisibility(View.GONE);
    }

    /**
     * Selects the first table that has rows and opens the cart. Empty data does nothing.
     */
    public void checkCartNotEmpty() {
        if (orderData.isEmpty()) {
            return;
        }
        for (int i = 0; i < orderData.getTableCount(); i++) {
            if (orderData.getTable(i).getRowCount() > 0) {
                d.t.JsonUtil.checkRadio(orderTypeGroup, i);
                openCart();
                return;
            }
        }
    }

    /**
     * Already in the cart view: nothing happens. An empty current tab gets a hint toast. Otherwise
     * the cart id is set and the grid refreshed.
     */
    public void openCart() {
        if (this.currentCategoryId.compareTo(UUID.fromString("10000000-0000-0000-0000-000000000000")) != 0) {
            if (this.orderData.getTable(this.currentTab).getRowCount() > 0) {
                this.currentCategoryId = UUID.fromString("10000000-0000-0000-0000-000000000000");
                this.sendRefreshProducts();
            } else {
                UiHelper.showToast("购物车中还没有添加任何产品！选择产品所在的大类，对产品直接进行编辑即可添加。");
            }
        }
    }

    public final void showSearchBar() {
        this.searchEdit.setVisibility(View.VISIBLE);
        this.searchEdit.requestFocus();
        this.searchIcon.setVisibility(View.GONE);
        this.searchClearIcon.setVisibility(View.VISIBLE);
        this.hideKeyboard(this.searchEdit);
    }

    /**
     * Holds the fragment through a WeakReference, so pending messages do not keep it alive.
     * Messages arriving after it is collected are dropped.
     */
    public static class OrderHandler extends Handler {

        public WeakReference<CarOrderFragment> owner = null;

        public OrderHandler(final CarOrderFragment owner) {
            super(Looper.getMainLooper());
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            WeakReference<CarOrderFragment> reference = owner;
            if (reference == null) {
                return;
            }
            final CarOrderFragment inMapOutObj = reference.get();
            if (inMapOutObj == null) {
                return;
            }
            // Codes: 1 opens the search bar with msg.obj as text, 6 repaints the category list,
            // and 7 rebuilds the product grid.
            switch (msg.what) {
                case 1: {
                    inMapOutObj.showSearchBar();
                    inMapOutObj.searchEdit.setText(msg.obj.toString());
                    break;
                }
                case 6: {
                    inMapOutObj.categoryAdapter.notifyDataSetChanged();
                    break;
                }
                case 7: {
                    try {
                        inMapOutObj.saleCartAdapter.editMode = false;
                        inMapOutObj.saleCartAdapter.setSelectedIndex(inMapOutObj.currentTab);
                        inMapOutObj.saleCartAdapter.restricted = inMapOutObj.includeFlag;
                        inMapOutObj.saleCartAdapter.sessionId = inMapOutObj.currentUuid;
                        inMapOutObj.updateCartIcon();
                        DelayBindRecyclerView showProducts;
                        Table table;
                        // With no category and no product, an empty table is bound. The cart id
                        // instead builds the cart list and returns without rebinding the grid.
                        if (inMapOutObj.currentProductId.equals(GuidHelper.emptyGuid())
                                && inMapOutObj.currentCategoryId.equals(GuidHelper.emptyGuid())) {
                            table = new Table();
                            inMapOutObj.saleCartAdapter.setData(table);
                            showProducts = inMapOutObj.productGrid;
                        } else {
                            if (inMapOutObj.currentCategoryId.toString().equals("10000000-0000-0000-0000-000000000000")) {
                                inMapOutObj.loadCartFromSalesHistory();
                                return;
                            }
                            // The two sales-day ids load detail rows for today or yesterday. Any
                            // other category loads products with restricted cleared, a query that
                            // depends on whether company info exists.
                            if (inMapOutObj.currentCategoryId.compareTo(AppConfig.uuidKeyOne) == 0) {
                                table = SalesQueries.loadSalesDetailRows(true, 303, 309, 312, 315, inMapOutObj.currentProductId, false, DateUtils.now(), inMapOutObj.currentUuid);
                            } else if (inMapOutObj.currentCategoryId.equals(AppConfig.uuidKeyThree)) {
                                table = SalesQueries.loadSalesDetailRows(true, 303, 309, 312, 315, inMapOutObj.currentProductId, false,
                                        DateUtils.addDays(DateUtils.now(), -1), inMapOutObj.currentUuid);
                            } else {
                                inMapOutObj.saleCartAdapter.restricted = false;
                                table = UserSession.hasCompanyInfo
                                        ? SalesQueries.getProductsByCategory(inMapOutObj.currentCategoryId, inMapOutObj.currentProductId,
                                        inMapOutObj.currentUuid, inMapOutObj.includeFlag)
                                        : SalesQueries.findStockedProducts(inMapOutObj.currentCategoryId, inMapOutObj.currentProductId,
                                        inMapOutObj.currentUuid, inMapOutObj.includeFlag);
                            }
                            // Cart rows are linked before binding, so edits in the grid change
                            // orderData directly.
                            inMapOutObj.mergeCartItems(table);
                            inMapOutObj.saleCartAdapter.setData(table);
                            showProducts = inMapOutObj.productGrid;
                        }
                        showProducts.setAdapter(inMapOutObj.saleCartAdapter);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                }
            }
        }
    }
}
