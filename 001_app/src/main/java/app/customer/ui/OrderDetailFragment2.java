/*
 * Shows one order's detail list and lets the user confirm saving changes. onViewChanged binds
 * views and builds a list header. It then numbers promotion groups by writing the same group
 * number into the cxzh field of each related detail row, before the rows reach the list adapter.
 * When the order table is present, it fills labels, title, amounts and print count from the first
 * order row, and hands the detail rows to orderModel, which sends item taps to recalculateSplit.
 * showMap and saveOrder run their base implementations on a background thread. The two adapters
 * are created in onCreate so they exist when onViewChanged attaches them.
 */
package app.customer.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.ixrilor.fenxiao.R;

import app.util2.GuidHelper;
import app.util2.UiHelper;
import app.util2.DbUtils;
import app.adapter.SelectableDataAdapter;
import app.adapter.ContextHolder;
import app.sales.query.SalesRepository;
import app.ui.dialog.ConfirmDialog;
import app.config.PromotionItem;
import app.config.UserSession;
import app.config.SaleType2;
import app.config.WorkflowStep;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

@SuppressLint("SetTextI18n")
public final class OrderDetailFragment2 extends OrderEditFragment implements HasViews, OnViewChangedListener {
    public View rootView;
    public final OnViewChangedNotifier lifecycleHelper = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return rootView == null ? null : rootView.findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews parent) {
        tipView = parent.internalFindViewById(R.id.tv_ddbh);
        priceView = parent.internalFindViewById(R.id.tv_khmc);
        totalAmountView = parent.internalFindViewById(R.id.tv_hjje);
        totalWeightView = parent.internalFindViewById(R.id.tv_rj);
        totalCountView = parent.internalFindViewById(R.id.tv_dw);
        goodsListView = parent.internalFindViewById(R.id.lv_detail);
        statisticsView = parent.internalFindViewById(R.id.statisticsQuantity);
        saveButton = parent.internalFindViewById(R.id.btn_submit);
        remarkView = parent.internalFindViewById(R.id.tv_dycs);
        progressBar = parent.internalFindViewById(R.id.pb);
        View buttonBack = parent.internalFindViewById(R.id.textView_title_back);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view2) {
                    OrderEditFragment owner = OrderDetailFragment2.this;
                    // The button is disabled at once so repeated taps can't start a second save;
                    // the unchanged branch turns it back on before leaving through popFragment.
                    owner.saveButton.setEnabled(false);
                    if (!owner.dataChanged) {
                        UiHelper.showToast("未修改订单数据");
                        owner.saveButton.setEnabled(true);
                        owner.activity.popFragment(false, null, true);
                    } else {
                        ConfirmDialog.ConfirmDialogBuilder builder = new ConfirmDialog.ConfirmDialogBuilder(owner.activity);
                        builder.title = "询问";
                        builder.message = "确定修改订单吗？";
                        builder.positiveText = "确定";
                        builder.negativeText = "取消";
                        builder.cancelable = false;
                        // The answer goes to onSaveResult; the button stays disabled in this
                        // branch.
                        builder.listener = result -> owner.onSaveResult(result);
                        builder.show();
                    }
                }
            });
        }
        if (buttonBack != null) {
            buttonBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OrderDetailFragment2.this.reloadData();
                }
            });
        }

        // The header is inflated without a parent, and its views are looked up on headerView
        // itself, because it is not part of the fragment layout reached through rootView.
        android.view.View headerView = LayoutInflater.from(getActivity()).inflate(
                R.layout.dfc_order_detail_head,
                null
        );
        recyclerView = headerView.findViewById(R.id.rv_zt);
        profitView = headerView.findViewById(R.id.tv_dz);
        discountView = headerView.findViewById(R.id.tv_sfk);
        rateView = headerView.findViewById(R.id.tv_bz);
        hintView = headerView.findViewById(R.id.textView_mapLocation);
        hintView.setOnClickListener(this::onMapClick);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Horizontal layout for the workflow-step strip that detailAdapter fills from the order
        // row below.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        goodsListView.addHeaderView(headerView);
        recyclerView.setAdapter(detailAdapter);
        goodsListView.setAdapter(orderModel);
        // Table 0 holds the order header and table 1 its detail rows.
        Table orderData = dialogHelper.getTable(0);
        Table detailData = dialogHelper.getTable(1);
        // Number each promotion and mark the rows that belong to it with the same group number
        int batchNumber = 1;
        // Each pass starts a group at a row that has a promotion id, is not yet grouped (cxzh 0)
        // and is not a gift (xslx ZP). Rows stamped by an earlier pass fail the cxzh test, and
        // batchNumber rises once per group, giving 1, 2, 3 in row order.
        for (Row row : detailData.rows) {
            if (row.getUuid(row.table.getFieldIndex("cxcbid")).equals(GuidHelper.emptyGuid())
                    || row.getInt(row.table.getFieldIndex("cxzh")) != 0
                    || row.getInt(row.table.getFieldIndex("xslx")) == SaleType2.ZP.code) {
                continue;
            }
            UUID promotionId = row.getUuid(row.table.getFieldIndex("cxcbid"));
            PromotionItem promotion = new PromotionItem(promotionId);
            // For sale type 0, only gift rows join the group, and only when their quantity fits
            // the promotion's product list scaled by how many times the buying row meets the
            // promotion quantity.
            if (promotion.saleType == 0) {
                row.values[row.table.getFieldIndex("cxzh")] = String.valueOf(batchNumber);
                int fhsl = row.getInt(row.table.getFieldIndex("fhsl"));
                int promoQty = promotion.quantity.intValue();
                // This is integer division, so the promotion quantity must be nonzero; fhsl 7 with
                // a quantity of 3 gives a multiplier of 2.
                int multiplier = fhsl / promoQty;
                // Lists the promotion's product ids and per-set quantities from XS_CXCB, keeping
                // only rows with SFZCP 0.
                Table fullQty = DbUtils.queryHelper(
                        "SELECT CPID, SL FROM XS_CXCB WHERE CXZBID = ? AND SFZCP = 0 ",
                        new String[]{ promotion.promotionId.toString() }
                ).getTable(0);
                for (Row row1 : detailData.rows) {
                    UUID rowPromoId = row1.getUuid(row1.table.getFieldIndex("cxcbid"));
                    // Candidates are ungrouped gift rows that carry a promotion id; the next check
                    // keeps only those of the same promotion.
                    if (rowPromoId.equals(GuidHelper.emptyGuid())
                            || row1.getInt(row1.table.getFieldIndex("cxzh")) != 0
                            || row1.getInt(row1.table.getFieldIndex("xslx")) != SaleType2.ZP.code) {
                        continue;
                    }
                    PromotionItem rowPromo = new PromotionItem(rowPromoId);
                    if (!rowPromo.promotionId.equals(promotion.promotionId)) {
                        continue;
                    }
                    boolean matches = false;
                    for (Row fullRow : fullQty.rows) {
                        UUID goodsId = fullRow.getUuid(fullRow.table.getFieldIndex("cpid"));
                        // A gift row joins when its cpid equals a listed product whose SL times
                        // the multiplier equals its fhsl. With a multiplier of 2, a listed SL of 1
                        // matches a gift row with fhsl 2 but not one with fhsl 3.
                        if (ValueHelper.uuidFieldEquals(row1.table, "cpid", row1, goodsId)
                                && fullRow.getInt(fullRow.table.getFieldIndex("sl")) * multiplier
                                == row1.getInt(row1.table.getFieldIndex("fhsl"))) {
                            matches = true;
                            break;
                        }
                    }
                    // Unmatched gift rows keep cxzh 0 and can still be claimed by a later group of
                    // the same promotion, but they never start a group themselves.
                    if (matches) {
                        row1.values[row1.table.getFieldIndex("cxzh")] = String.valueOf(batchNumber);
                    }
                }
            } else {
                // For any other sale type, every ungrouped row of the same promotion, gifts
                // included, gets this group number.
                row.values[row.table.getFieldIndex("cxzh")] = String.valueOf(batchNumber);
                for (Row row1 : detailData.rows) {
                    UUID rowPromoId = row1.getUuid(row1.table.getFieldIndex("cxcbid"));
                    if (rowPromoId.equals(GuidHelper.emptyGuid())
                            || row1.getInt(row1.table.getFieldIndex("cxzh")) != 0) {
                        continue;
                    }
                    PromotionItem rowPromo = new PromotionItem(rowPromoId);
                    if (rowPromo.promotionId.equals(promotion.promotionId)) {
                        row1.values[row1.table.getFieldIndex("cxzh")] = String.valueOf(batchNumber);
                    }
                }
            }
            batchNumber++;
        }
        if (orderData != null) {
            // Only the first order row is used, and its values feed every label below.
            currentItem = orderData.getRow(0);
            int visible = View.VISIBLE;
            recyclerView.setVisibility(visible);
            // Workflow steps are rebuilt from the order row, and the strip is redrawn with
            // notifyDataSetChanged.
            detailAdapter.items = WorkflowStep.buildSteps(currentItem);
            detailAdapter.notifyDataSetChanged();
            UUID customerId = currentItem.getUuid(currentItem.table.getFieldIndex("KHID"));
            ValueHelper.setViewFromField(currentItem.table, "ddbh", currentItem, tipView);
            ValueHelper.setViewFromField(currentItem.table, "khmc", currentItem, priceView);
            int zjeIndex = currentItem.table.getFieldIndex("zje");
            totalAmountView.setText(
                    ValueHelper.formatScaledPlain(currentItem, zjeIndex, -1, 2, 4)
            );
            String bz = currentItem.getString(currentItem.table.getFieldIndex("bz"));
            // The remark line is made visible only when bz has text; otherwise it keeps its layout
            // visibility.
            if (!bz.isEmpty()) {
                rateView.setVisibility(visible);
                ValueHelper.setViewConcat("备注：", bz, rateView);
            }
            title = SalesRepository.getOrderTypeName(
                            currentItem.getInt(currentItem.table.getFieldIndex("ddlx"))
                    ) + "明细";
            getActivity().setTitle(title);
            int yskIndex = currentItem.table.getFieldIndex("ysk");
            // Both amounts are rounded half-up to two places before display, so 12.345 shows as
            // 12.35.
            BigDecimal yskValue = currentItem.getDecimal(yskIndex, -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            int yiskIndex = currentItem.table.getFieldIndex("yisk");
            BigDecimal yiskValue = currentItem.getDecimal(yiskIndex, -1).setScale(2, BigDecimal.ROUND_HALF_UP);
            discountView.setText(
                    ValueHelper.newBuilder("预收：")
                            .append(yskValue)
                            .append("，应收：")
                            .append(yiskValue)
                            .toString()
            );
            String xxdz = currentItem.getString(currentItem.table.getFieldIndex("XXDZ"));
            if (!xxdz.isEmpty()) {
                ValueHelper.setViewConcat("地址：", xxdz, profitView);
            }
            int dycsIndex = currentItem.table.getFieldIndex("dycs");
            // A print count of zero or less shows the not-printed text; a count of 3 shows the
            // printed text with 3 and the times suffix.
            int dycs = currentItem.getInt(dycsIndex);
            remarkView.setText(
                    dycs <= 0 ? "后台未打印"
                              : ValueHelper.concatStringIntString("后台打印", dycs, "次")
            );
            // Stock checking in the row adapter follows a per-customer setting read for the
            // order's KHID.
            boolean enabled = UserSession.isDdwxsEnabled(customerId);
            orderModel.stockCheckEnabled = enabled;
            orderModel.flag = orderData.getRow(0).getBoolean("sfyck");
            orderModel.table = detailData;
            // The adapter is cleared before rows are added, so a repeated onViewChanged does not
            // duplicate lines.
            orderModel.clear();
            orderModel.addAll(detailData.rows);
            orderModel.onItemClick = this::recalculateSplit;
            if (isLocationMissing()) {
                hintView.setText("未定位");
            }
            // Totals are refreshed last, after the adapter holds the grouped detail rows.
            refreshTotals();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(lifecycleHelper);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Both adapters are created before super.onCreate, well before onViewCreated triggers
        // onViewChanged, which attaches them to the lists.
        detailAdapter = new ContextHolder(getActivity(), this);
        orderModel = new SelectableDataAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public OrderDetailFragment2() {
        new HashMap<>();
    }

    @Override
    public void showMap() {
        // The base showMap runs on BackgroundExecutor's thread, and any Throwable is passed to the
        // default uncaught-exception handler rather than being dropped inside the task.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderDetailFragment2.super.showMap();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                            Thread.currentThread(),
                            ex
                    );
                }
            }
        });
    }

    @Override
    public void saveOrder() {
        // Uses the same background hand-off as showMap, so everything in the base saveOrder runs
        // off the main thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderDetailFragment2.super.saveOrder();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(
                            Thread.currentThread(),
                            ex
                    );
                }
            }
        });
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
        // The base class may supply a view; otherwise fragment_dfc_order_detail is inflated, and
        // rootView must be set before onViewCreated runs the bindings.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_dfc_order_detail, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops the references taken from the root layout so they are not used after the view is
        // destroyed.
        super.onDestroyView();
        this.rootView = null;
        tipView = null;
        priceView = null;
        totalAmountView = null;
        totalWeightView = null;
        totalCountView = null;
        goodsListView = null;
        statisticsView = null;
        saveButton = null;
        remarkView = null;
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged, so binding, grouping and label filling all happen once the view
        // exists.
        lifecycleHelper.notifyViewChanged(this);
    }
}
