/*
 * Fills the order detail screen and wires its buttons. onCreate registers the fragment with its
 * own eventBus, and onViewCreated then fires onViewChanged. onViewChanged finds the views and
 * reads "orderId|type|customerId" from pendingData. It fills the header from one of two sources:
 * with a single table in dataSet it queries the order and customer, and with more tables it uses
 * the master row in table 0 and detail rows in table 1. It then totals the rows' quantities into
 * the statistics view. printOrderDetail and showMap run the superclass work on BackgroundExecutor,
 * and onDestroyView clears the view references that onViewChanged set.
 */
package app.customer.ui;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ContextHolder;
import app.adapter.OnlineDataListAdapter;
import app.config.AppConfig;
import app.config.OrderState;
import app.config.OrderType2;
import app.config.WorkflowStep;
import app.data.Field2;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.ThreeButtonDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.DbUtils;
import app.util2.UiHelper;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Looks up views through rootView and receives the view-changed callback from eventBus.
 */
public final class OrderDetailFragment extends OrderDetailFragment4 implements HasViews, OnViewChangedListener {
    /**
     * Holds the view that internalFindViewById searches; it is null before onCreateView and after
     * onDestroyView, and lookups then return null.
     */
    public View rootView;

    @Override
    public void onViewChanged(HasViews finder) {
        // Runs each time the view is created, after dataSet has been loaded, because the body
        // reads dataSet tables without checking for none.
        this.listView = (ListView) finder.internalFindViewById(R.id.grid);
        this.orderNoView = (TextView) finder.internalFindViewById(R.id.tv_ddbh);
        this.customerView = (TextView) finder.internalFindViewById(R.id.tv_khmc);
        totalView = (TextView) finder.internalFindViewById(R.id.tv_hjje);
        volumeView = (TextView) finder.internalFindViewById(R.id.tv_rj);
        unitView = (TextView) finder.internalFindViewById(R.id.tv_dw);
        printCountView = (TextView) finder.internalFindViewById(R.id.tv_dycs);
        titleBackView = (TextView) finder.internalFindViewById(R.id.textView_title_back);
        footerView = finder.internalFindViewById(R.id.btnCopy);
        statistics = (StatisticsQuantityView) finder.internalFindViewById(R.id.statisticsQuantity);
        // The copy button is also footerView, so the copy handler and the HHDD hiding further down
        // act on the same view.
        final View copyButton = footerView;
        final View printButton = finder.internalFindViewById(R.id.btnPrint);
        View actionButton = copyButton;
        if (actionButton != null) {
            actionButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OrderDetailFragment4 fragment = OrderDetailFragment.this;
                    // Copying is refused unless the customer id held in AppConfig equals this
                    // order's customerId; compareTo returning non-zero means they differ.
                    if (AppConfig.getCustomerId().compareTo(fragment.customerId) != 0) {
                        UiHelper.showMessage(fragment.activity, "无法离店后复制单据，请先进店！", new Object[0]);
                    } else if (!SalesQueries.checkCustomerArrears(fragment.activity, fragment.customerId, "单据复制")
                            && !SalesQueries.checkOverdueDebt(fragment.activity, fragment.customerId, "单据复制")) {
                        // If paymentRecord is non-null, the user picks from a three-button dialog
                        // and the choice goes to onMenuSelected; the return skips printOrderDetail
                        // on this path.
                        if (AppConfig.paymentRecord != null) {
                            ThreeButtonDialog dialog = new ThreeButtonDialog(fragment.activity);
                            dialog.titleText = "复制单据";
                            dialog.contentText = Html.fromHtml("<font color='red'>有正在编辑未提交的订单，需取消之后才能复制单据！</font><br/>取消：取消当前操作。<br/><font color='#3cbff3'>完成订单</font>：放弃复制单据，去完成正在编辑还未提交的订单。<br/><font color='red'>复制单据</font>：还未提交的订单内容将被取消，复制当前单据。");
                            dialog.leftText = "复制单据";
                            dialog.middleText = "完成订单";
                            dialog.rightText = "取消";
                            dialog.listener = m -> fragment.onMenuSelected(m);
                            dialog.show();
                            return;
                        }
                        // This call is the override below, which runs the superclass version on a
                        // background thread.
                        fragment.printOrderDetail();
                    }
                }
            });
        }
        if (printButton != null) {
            printButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OrderDetailFragment.this.printOrder();
                }
            });
        }
        TextView textView = titleBackView;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    OrderDetailFragment.this.goBack();
                }
            });
        }
        // pendingData must split into at least three parts or the index reads throw; "x|2|y" gives
        // keys [x, 2, y], and the limit -1 keeps trailing empty parts, so "x|2|" still yields
        // three.
        Object arg = pendingData;
        if (arg != null && !arg.toString().equals("")) {
            String[] keys = pendingData.toString().split("\\|", -1);
            orderId = ConvertUtils.toUuid(keys[0]);
            extraType = ConvertUtils.toInt(keys[1]);
            customerId = ConvertUtils.toUuid(keys[2]);
        }
        // The header is added to listView before its adapter is set, as ListView on older Android
        // releases requires.
        View headerLayout = LayoutInflater.from(getActivity()).inflate(R.layout.dfc_order_detail_head, null);
        itemList = (RecyclerView) headerLayout.findViewById(R.id.rv_zt);
        addressView = (TextView) headerLayout.findViewById(R.id.tv_dz);
        paymentView = (TextView) headerLayout.findViewById(R.id.tv_sfk);
        remarkView = (TextView) headerLayout.findViewById(R.id.tv_bz);
        mapLocationView = (TextView) headerLayout.findViewById(R.id.textView_mapLocation);
        mapLocationView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                (OrderDetailFragment.this).onMapClick(view);
            }
        });
        orderInfoView = (TextView) headerLayout.findViewById(R.id.tv_order_info);
        // The horizontal RecyclerView in the header shows the workflow steps that contextHolder
        // holds.
        itemList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        itemList.setLayoutManager(layoutManager);
        listView.addHeaderView(headerLayout);
        itemList.setAdapter(contextHolder);
        listView.setAdapter(onlineAdapter);

        Table group;
        // With exactly one table, its rows are the list and the order header comes from local
        // queries; otherwise table 0 is the master row and table 1 holds the detail lines.
        if (dataSet.getTableCount() == 1) {
            group = dataSet.getTable(0);
            // orderId must be set by this point, since it is turned into the query argument with
            // toString.
            Table orderTable = DbUtils.queryHelper("SELECT A.*, B.KHMC,B.BaiDuLat,B.BaiDuLng FROM XS_DDZB A LEFT JOIN XS_KHDA B ON A.KHID = B.ID WHERE A.ID = ? ", new String[]{orderId.toString()}).getTable(0);
            Row orderRow = null;
            if (orderTable != null && orderTable.getRowCount() > 0) {
                orderRow = orderTable.getRow(0);
            }
            currentRow = orderRow;
            if (currentRow != null) {
                ValueHelper.setViewFromField(currentRow.table, "ddbh", currentRow, orderNoView);
                ValueHelper.setViewFromField(currentRow.table, "khmc", currentRow, customerView);
                String note = currentRow.getString(currentRow.table.getFieldIndex("bz"));
                // Relies on getString returning a non-null string; the remark view is shown only
                // when there is text.
                if (!note.isEmpty()) {
                    remarkView.setVisibility(View.VISIBLE);
                    ValueHelper.setViewConcat("备注：", note, remarkView);
                }
                orderType = currentRow.getInt(currentRow.table.getFieldIndex("ddlx"));
                // The total is rounded half-up to two places and negated for ZDTHDD orders, e.g.
                // 12.345 becomes 12.35 and then -12.35.
                BigDecimal totalAmount = currentRow.getDecimal(currentRow.table.getFieldIndex("zje"), -1).setScale(2, RoundingMode.HALF_UP);
                if (orderType == OrderType2.ZDTHDD.code) {
                    totalAmount = totalAmount.negate();
                }
                totalView.setText(totalAmount.toPlainString());
                titleBackView.setText(SalesRepository.getOrderTypeName(orderType));
                customerKey = currentRow.getUuid(currentRow.table.getFieldIndex("KHID"));
                // Loads the customer with two levels of category names, but only the XXDZ address
                // is read from it here.
                Table customerTable = DbUtils.queryHelper("SELECT A.*,B.KHLBMC KHLBMC,C.KHLBMC FLBMC FROM XS_KHDA A LEFT JOIN XS_KHLB B ON A.KHLBID = B.ID LEFT JOIN XS_KHLB C ON B.FLBID = C.ID WHERE A.ID = ? ", new String[]{customerKey.toString()}).getTable(0);
                Row customerRow = null;
                if (customerTable != null && customerTable.getRowCount() > 0) {
                    customerRow = customerTable.getRow(0);
                }
                Row customer = customerRow;
                if (customer != null) {
                    String address = customer.getString(customer.table.getFieldIndex("XXDZ"));
                    if (!address.isEmpty()) {
                        ValueHelper.setViewConcat("地址：", address, addressView);
                    }
                }

                // Sums JRYSK and JRYISK over every balance row of the root customer of
                // customerKey, each sum rounded half-up to two places.
                Table balance = SalesQueries.getBrandBalances(SalesQueries.getRootCustomerId(customerKey)).getTable(0);
                TextView paymentTextView = paymentView;
                balance.getFieldIndex("JRYSK");
                String ysk = String.valueOf(balance.sumField("JRYSK", -1).setScale(2, RoundingMode.HALF_UP));
                balance.getFieldIndex("JRYISK");
                paymentTextView.setText("预收：" + ysk + "，应收：" + balance.sumField("JRYISK", -1).setScale(2, RoundingMode.HALF_UP));
            }
        } else {
            // Copies each detail row into a new table as string values and adds an onlinedata
            // field set to "1" on every copy.
            Table sourceTable = dataSet.getTable(1);
            Table mergedTable = new Table();
            List<String> fieldNames = sourceTable.fieldNames;
            mergedTable.addFields(fieldNames);
            mergedTable.addField(new Field2("onlinedata"));
            for (Row sourceRow : sourceTable.rows) {
                Row destinationRow = mergedTable.newRow();
                for (String fieldName : fieldNames) {
                    destinationRow.setValue(fieldName, sourceRow.getString(fieldName));
                }
                destinationRow.values[destinationRow.table.getFieldIndex("onlinedata")] = "1";
                mergedTable.addRow(destinationRow);
            }

            Table masterTable = dataSet.getTable(0);
            // With no master row, the method returns before the adapter gets rows or the
            // statistics are filled.
            if (masterTable == null || masterTable.getRowCount() <= 0) {
                return;
            }
            currentRow = masterTable.getRow(0);
            itemList.setVisibility(View.VISIBLE);
            // The workflow steps built from the master row replace the header list's items.
            contextHolder.items = WorkflowStep.buildSteps(currentRow);
            contextHolder.notifyDataSetChanged();
            ValueHelper.setViewFromField(currentRow.table, "ddbh", currentRow, orderNoView);
            ValueHelper.setViewFromField(currentRow.table, "khmc", currentRow, customerView);
            String note = currentRow.getString(currentRow.table.getFieldIndex("bz"));
            if (!note.isEmpty()) {
                remarkView.setVisibility(View.VISIBLE);
                ValueHelper.setViewConcat("备注：", note, remarkView);
            }
            customerKey = currentRow.getUuid(currentRow.table.getFieldIndex("KHID"));
            orderType = currentRow.getInt(currentRow.table.getFieldIndex("ddlx"));
            BigDecimal totalAmount = currentRow.getDecimal(currentRow.table.getFieldIndex("zje"), -1).setScale(2, RoundingMode.HALF_UP);
            if (orderType == OrderType2.ZDTHDD.code) {
                totalAmount = totalAmount.negate();
            }
            totalView.setText(totalAmount.toPlainString());
            titleBackView.setText(SalesRepository.getOrderTypeName(orderType));
            int printCount = currentRow.getInt(currentRow.table.getFieldIndex("dycs"));
            // A dycs of zero or less shows the not-printed text; 3, for example, shows the printed
            // text with 3.
            String printText = printCount <= 0 ? "后台未打印" : ValueHelper.concatStringIntString("后台打印", printCount, "次");
            printCountView.setText(printText);
            TextView paymentTextView = paymentView;
            StringBuilder paymentBuilder = ValueHelper.newBuilder("预收：");
            paymentBuilder.append(currentRow.getDecimal(currentRow.table.getFieldIndex("ysk"), -1).setScale(2, RoundingMode.HALF_UP)).append("，应收：");
            paymentBuilder.append(currentRow.getDecimal(currentRow.table.getFieldIndex("yisk"), -1).setScale(2, RoundingMode.HALF_UP));
            paymentTextView.setText(paymentBuilder.toString());
            String address = currentRow.getString(currentRow.table.getFieldIndex("XXDZ"));
            if (!address.isEmpty()) {
                ValueHelper.setViewConcat("地址：", address, addressView);
            }
            // The settlement summary is shown only for orders whose zt equals the FH state code.
            if (currentRow.getInt(currentRow.table.getFieldIndex("zt")) == OrderState.FH.code) {
                orderInfoView.setVisibility(View.VISIBLE);
                BigDecimal totalMoney = currentRow.getDecimal(currentRow.table.getFieldIndex("hjje"), -1);
                StringBuilder infoBuilder = ValueHelper.newBuilder("销售单号：");
                infoBuilder.append(currentRow.getInt(currentRow.table.getFieldIndex("ckdh"))).append("，合计金额：").append(totalMoney.setScale(2, RoundingMode.HALF_UP)).append("，收款方式：");
                String paymentInfo = ValueHelper.appendFieldReturn(currentRow.table, "skfsmc", currentRow, infoBuilder);
                BigDecimal card = currentRow.getDecimal(currentRow.table.getFieldIndex("skje"), -1);
                if (card.compareTo(BigDecimal.ZERO) != 0) {
                    paymentInfo = ValueHelper.newBuilderPair(paymentInfo, "，刷卡：").append(card.setScale(2, RoundingMode.HALF_UP)).toString();
                }
                BigDecimal receivable = currentRow.getDecimal(currentRow.table.getFieldIndex("ysk1"), -1);
                if (receivable.compareTo(BigDecimal.ZERO) != 0) {
                    paymentInfo = ValueHelper.newBuilderPair(paymentInfo, "，应收款：").append(receivable.setScale(2, RoundingMode.HALF_UP)).toString();
                }
                BigDecimal discount = currentRow.getDecimal(currentRow.table.getFieldIndex("mlje"), -1);
                if (discount.compareTo(BigDecimal.ZERO) != 0) {
                    paymentInfo = ValueHelper.newBuilderPair(paymentInfo, "，优惠：").append(discount.setScale(2, RoundingMode.HALF_UP)).toString();
                }
                // Cash is whatever hjje has left after card, discount and receivable, e.g. 100 -
                // 30 - 5 - 20 = 45; each part is appended only when it is non-zero.
                BigDecimal cash = totalMoney.subtract(card).subtract(discount).subtract(receivable);
                if (cash.compareTo(BigDecimal.ZERO) != 0) {
                    paymentInfo = ValueHelper.newBuilderPair(paymentInfo, "，现金：").append(cash.setScale(2, RoundingMode.HALF_UP)).toString();
                }
                orderInfoView.setText(paymentInfo);
            }
            group = mergedTable;
        }

        // HHDD orders hide the copy button.
        if (orderType == OrderType2.HHDD.code) {
            footerView.setVisibility(View.GONE);
        }
        if (hasNoLocation()) {
            mapLocationView.setText("未定位");
        }

        // The adapter's rows are replaced by the chosen group, and its mode is set to the order
        // type.
        OnlineDataListAdapter adapter = onlineAdapter;
        adapter.group = group;
        adapter.clear();
        adapter.addAll(group.rows);
        onlineAdapter.mode = orderType;

        // More than one table means detail rows use je and fhsl; otherwise they use amount and sl.
        boolean merged = dataSet.getTableCount() > 1;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal amount = quantity;
        BigDecimal cost = quantity;
        double primary = 0.0;
        double secondary = 0.0;
        double total = 0.0;

        for (Row row : onlineAdapter.group.rows) {
            int quantityValue;
            if (merged) {
                amount = ValueHelper.sumDecimalWithField(row.table, "je", row, -1, amount);
                quantityValue = row.getInt(row.table.getFieldIndex("fhsl"));
            } else {
                amount = ValueHelper.sumDecimalWithField(row.table, "amount", row, -1, amount);
                quantityValue = row.getInt(row.table.getFieldIndex("sl"));
            }

            // quantity adds up dwzl times count and cost adds up dwtj times count, for every row
            // whatever its unit type.
            BigDecimal unitWeight = row.getDecimal(row.table.getFieldIndex("dwzl"), -1);
            quantity = quantity.add(unitWeight.multiply(BigDecimal.valueOf(quantityValue)));
            BigDecimal unitPrice = row.getDecimal(row.table.getFieldIndex("dwtj"), -1);
            cost = cost.add(unitPrice.multiply(BigDecimal.valueOf(quantityValue)));

            // Unit type 0 means the count is in base units and gets split; types 1 and 2 mean the
            // count is already in big or middle units; any other type adds the whole count to the
            // single-unit total.
            int unitType = row.getInt(row.table.getFieldIndex("xsdwlx"));
            int bigUnitRate = row.getInt(row.table.getFieldIndex("zlhsbl"));
            int smallUnitRate = row.getInt(row.table.getFieldIndex("zjhsbl"));

            // Split the base quantity into whole and middle units; what is left counts as single units
            if (unitType == 0) {
                // zlhsbl must be non-zero here, or the integer division throws.
                int primaryCount = quantityValue / bigUnitRate;
                int secondaryCount = smallUnitRate > 0
                        ? ValueHelper.differenceQuotient(primaryCount, bigUnitRate, quantityValue, smallUnitRate)
                        : 0;
                // With zjhsbl at 0, a count of 25 and a rate of 12 give 2 big units, 0 middle and
                // 1 single.
                int remainder = quantityValue - primaryCount * bigUnitRate - smallUnitRate * secondaryCount;
                // A big-unit rate of 1 zeroes both counts and leaves quantityValue whole, so the
                // full count goes to the single-unit total.
                if (bigUnitRate == 1) {
                    primaryCount = 0;
                    secondaryCount = 0;
                } else {
                    quantityValue = remainder;
                }
                primary += primaryCount;
                secondary += secondaryCount;
            } else if (unitType == 1) {
                double value = quantityValue;
                double ratio = bigUnitRate;
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                // Adds the fractional count of big units, e.g. 18 / 12 = 1.5; continue keeps it
                // out of the single total.
                primary += value / ratio;
                continue;
            } else if (unitType == 2) {
                double value = quantityValue;
                double ratio = smallUnitRate;
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                Double.isNaN(value);
                Double.isNaN(ratio);
                // Adds the fractional count of middle units, divided by zjhsbl, and likewise skips
                // the single total.
                secondary += value / ratio;
                continue;
            }

            double value = quantityValue;
            Double.isNaN(value);
            Double.isNaN(value);
            Double.isNaN(value);
            Double.isNaN(value);
            total += value;
        }

        // The "#.##" pattern gives at most two decimals and drops zeros, so 1.5 prints "1.5" and
        // 2.0 prints "2".
        DecimalFormat format = new DecimalFormat("#.##");
        statistics.setQuantities(format.format(primary), format.format(secondary), format.format(total));
        String unitText;
        if (quantity.compareTo(BigDecimal.ZERO) == 0) {
            unitText = "0";
        } else {
            // Divides the weight by 1000, rounding down to four places and removing trailing
            // zeros, so 12345 shows "12.345".
            unitText = quantity.divide(BigDecimal.valueOf(1000L), 4, BigDecimal.ROUND_FLOOR).stripTrailingZeros().toPlainString();
        }
        unitView.setText(unitText);
        volumeView.setText(cost.compareTo(BigDecimal.ZERO) == 0 ? "0" : ValueHelper.formatScaledStripped(cost, 3, 4));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // eventBus is made the current notifier so that the registration attaches this fragment to
        // it; the previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(eventBus);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are created before super.onCreate runs and before onViewChanged assigns
        // them to the lists.
        onlineAdapter = new OnlineDataListAdapter(getActivity(), this);
        contextHolder = new ContextHolder(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public OrderDetailFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int androidId) {
        View viewGroup = rootView;
        // Returns null when there is no root view; onViewChanged checks only some of the results
        // for null.
        return viewGroup == null ? null : (T) viewGroup.findViewById(androidId);
    }

    @Override
    public void printOrderDetail() {
        // The task has an empty id, no delay and an empty serial; any throwable from the
        // superclass goes to the default uncaught-exception handler of the executing thread.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderDetailFragment.super.printOrderDetail();
                } catch (Throwable throwable) {
                    Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
                    Thread current = Thread.currentThread();
                    fallback.uncaughtException(current, throwable);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    public void showMap() {
        // Same background pattern as printOrderDetail, here for the superclass showMap.
        BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderDetailFragment.super.showMap();
                } catch (Throwable throwable) {
                    Thread.UncaughtExceptionHandler fallback = Thread.getDefaultUncaughtExceptionHandler();
                    Thread current = Thread.currentThread();
                    fallback.uncaughtException(current, throwable);
                }
            }
        };
        BackgroundExecutor.execute(task);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the superclass view if it supplies one; otherwise it inflates
        // fragment_add_order_detail without attaching it to container.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            View view = inflater.inflate(R.layout.fragment_add_order_detail, container, false);
            rootView = view;
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These references are set again by onViewChanged the next time the view is created.
        rootView = null;
        listView = null;
        orderNoView = null;
        customerView = null;
        totalView = null;
        volumeView = null;
        unitView = null;
        printCountView = null;
        titleBackView = null;
        footerView = null;
        statistics = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This fires onViewChanged with this fragment as finder, so the lookups search the
        // rootView set in onCreateView.
        eventBus.notifyViewChanged(this);
    }

    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();
}
