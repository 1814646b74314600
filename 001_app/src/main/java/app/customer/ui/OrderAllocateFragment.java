/*
 * Order allocation screen built on ShipOrderFragment, using the same notifier pattern as the
 * search screen: onCreate registers the fragment and onViewCreated runs onViewChanged.
 * onViewChanged binds the widgets and hands several of them to base-class fields under the base
 * class's names. It wires a confirmed submit, a retry on the hint text and the back action, then
 * totals the amounts in orderList. Vehicle capacity figures are read from a Bundle in pendingData
 * to fill the tonnage and volume progress views. It also sets the initial summary mode and the
 * print-count choice from AppConfig. The printing, server request and totals queries are moved
 * onto BackgroundExecutor.
 */
package app.customer.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.config.OrderType2;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.list.ProgressStatsView;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import d.t.JsonUtil;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 配货订单fragment
 */
public final class OrderAllocateFragment extends ShipOrderFragment implements HasViews, OnViewChangedListener {
    /**
     * The six capacity figures come from the pendingData Bundle keys. They stay 0.0 when
     * pendingData is not a Bundle.
     */
    public double selectedVolume;
    public double selectedTonnage;
    public double vehicleVolume;
    public double vehicleTonnage;
    public double vehicleGoodsVolume;
    public double vehicleGoodsTonnage;

    public TextView amountTextView;
    public FrameLayout contentFrame;
    public TextView customerContentTextView;
    public TextView hintTextView;
    public TextView orderCountTextView;
    public RadioGroup printCountGroup;
    public StatisticsQuantityView statisticsQuantityView;
    public TextView stockContentTextView;
    public RadioGroup summaryModeGroup;
    public ProgressStatsView tonnageTaskView;
    public TextView tonnageTextView;
    public TextView vehicleTextView;
    public ProgressStatsView volumeTaskView;
    public TextView volumeTextView;

    public View contentView;
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews hasViews) {
        orderCountTextView = (TextView) hasViews.internalFindViewById(R.id.tv_dj_count);
        amountTextView = (TextView) hasViews.internalFindViewById(R.id.tv_je);
        volumeTextView = (TextView) hasViews.internalFindViewById(R.id.tv_bc_rj);
        tonnageTextView = (TextView) hasViews.internalFindViewById(R.id.tv_bc_dw);
        statisticsQuantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.statisticsQuantity);
        this.submitButton = (Button) hasViews.internalFindViewById(R.id.btn_submit);
        vehicleTextView = (TextView) hasViews.internalFindViewById(R.id.tv_cl);
        this.tonnageTaskView = (ProgressStatsView) hasViews.internalFindViewById(R.id.taskDW);
        this.volumeTaskView = (ProgressStatsView) hasViews.internalFindViewById(R.id.taskRJ);
        stockContentTextView = (TextView) hasViews.internalFindViewById(R.id.tv_content_stock);
        customerContentTextView = (TextView) hasViews.internalFindViewById(R.id.tv_content_customer);
        this.hintTextView = (TextView) hasViews.internalFindViewById(R.id.tv_hint);
        summaryModeGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rg_summary_mode);
        printCountGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rg_print_count);
        contentFrame = (FrameLayout) hasViews.internalFindViewById(R.id.fl_content);
        View backView = hasViews.internalFindViewById(R.id.textView_title_back);
        // the base screen reads these views under its own names
        typeGroup = summaryModeGroup;
        countGroup = printCountGroup;
        contentLayout = contentFrame;
        // super.contentView is the base class's field and receives the stock summary text view.
        // This class's own contentView remains the inflated root.
        super.contentView = stockContentTextView;
        contentViewB = customerContentTextView;
        errorView = this.hintTextView;
        Button submitButton = this.submitButton;
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShipOrderFragment fragment = OrderAllocateFragment.this;
                    // isFastClick and the submitting flag together block a second submit. The flag
                    // is set before the dialog opens, and nothing in this class sets it back to
                    // false.
                    if (!UiHelper.isFastClick() && !fragment.submitting) {
                        fragment.submitting = true;
                        ConfirmDialog.Builder builder = new ConfirmDialog.Builder(fragment.activity);
                        builder.title = "\u8be2\u95ee";
                        builder.message = "\u786e\u5b9a\u8981\u63d0\u4ea4\u8ba2\u5355\u914d\u8d27\u5417\uff1f";
                        builder.positiveText = "\u63d0\u4ea4";
                        builder.negativeText = "\u53d6\u6d88";
                        // The dialog cannot be cancelled, so a button must be chosen, and the
                        // choice is handed to startShipping.
                        builder.cancelable = false;
                        builder.listener = result -> fragment.startShipping(result);
                        builder.show();
                    }
                }
            });
        }
        TextView hintTextView = this.hintTextView;
        if (hintTextView != null) {
            hintTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShipOrderFragment fragment = OrderAllocateFragment.this;
                    // Only a hint containing the checked text triggers a retry. The hint then
                    // shows a loading message and queryTotals runs again in the background.
                    if (fragment.hintTextView.getText().toString().contains("\u52a0\u8f7d\u51fa\u9519")) {
                        fragment.hintTextView.setText("\u6570\u636e\u52a0\u8f7d\u4e2d...");
                        fragment.queryTotals(fragment.orderList);
                    }
                }
            });
        }
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back reloads data through reloadData rather than popping the fragment.
                    OrderAllocateFragment.this.reloadData();
                }
            });
        }
        title = "\u8ba2\u5355\u914d\u8d27";
        vehicleTextView.setSelected(true);
        vehicleTextView.setText(UserSession.loginTime);
        // the outbound warehouses an order without one can be given (ShipOrderFragment's chooser)
        orderData = SalesQueries.getMainWarehouseOptions();
        // The warehouse and customer summaries of the orders are loaded as soon as there are orders.
        if (orderList.size() > 0) {
            queryTotals(orderList);
        }
        orderCountTextView.setText("" + orderList.size());
        BigDecimal total = BigDecimal.ZERO;
        for (Row row : orderList) {
            // Amount rules: ZDTHDD orders count negative, HHDD and ZDHHD orders count zero, and
            // all others add as they are. For example, 100.00 plain, 30.00 ZDTHDD and 50.00 HHDD
            // total 70.00.
            BigDecimal amount = row.getDecimal(row.table.getFieldIndex("zje"), -1);
            int orderType = row.getInt(row.table.getFieldIndex("ddlx"));
            if (orderType == OrderType2.ZDTHDD.code) {
                amount = amount.negate();
            }
            if (orderType == OrderType2.HHDD.code || orderType == OrderType2.ZDHHD.code) {
                amount = BigDecimal.ZERO;
            }
            total = total.add(amount);
        }
        // The total is rounded half up to two decimals and printed without exponent, so 70.005
        // shows as 70.01.
        amountTextView.setText(total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        // Capacity figures and quantities are taken only when the target data is a Bundle;
        // otherwise the labels and quantity view are left unchanged.
        Object extras = this.pendingData;
        if (extras instanceof Bundle) {
            Bundle bundle = (Bundle) extras;
            selectedVolume = bundle.getDouble("yxrj");
            selectedTonnage = bundle.getDouble("yxdw");
            vehicleVolume = bundle.getDouble("clrj");
            vehicleTonnage = bundle.getDouble("cldw");
            vehicleGoodsVolume = bundle.getDouble("clcprj");
            vehicleGoodsTonnage = bundle.getDouble("clcpdw");
            volumeTextView.setText("" + selectedVolume);
            tonnageTextView.setText("" + selectedTonnage);
            statisticsQuantityView.setQuantities(bundle.getString("yxdsl"), bundle.getString("yxzsl"), bundle.getString("yxxsl"));
        }
        ProgressStatsView tonnageTask = this.tonnageTaskView;
        double tonnage = vehicleTonnage;
        double goodsTonnage = vehicleGoodsTonnage;
        // The tonnage view gets the vehicle tonnage and the sum of selected tonnage plus goods
        // already on the vehicle. For example, vehicle 10, goods 3 and selected 4 pass 10 and 7.
        tonnageTask.setData("\u5428\u4f4d", tonnage, selectedTonnage + goodsTonnage, getResources().getColor(R.color.color_a1a1a1),
                getResources().getColor(R.color.text_orangeList_background), "\u5428");
        ProgressStatsView tonnageTaskForTitle = this.tonnageTaskView;
        int titleColor = getResources().getColor(R.color.text_color);
        tonnageTaskForTitle.titleView.setTextColor(titleColor);
        ProgressStatsView tonnageTaskForValue = this.tonnageTaskView;
        int valueColor = getResources().getColor(R.color.text_color);
        tonnageTaskForValue.amountView.setTextColor(valueColor);
        this.tonnageTaskView.setTrackColor(getResources().getColor(R.color.white));
        // Volume is set up like tonnage: the vehicle volume, and the loaded goods plus the
        // selected volume.
        this.volumeTaskView.setData("\u5bb9\u79ef", vehicleVolume, vehicleGoodsVolume + selectedVolume, getResources().getColor(R.color.color_a1a1a1),
                getResources().getColor(R.color.text_orangeList_background), "\u7acb\u65b9");
        ProgressStatsView volumeTaskForTitle = this.volumeTaskView;
        int volumeTitleColor = getResources().getColor(R.color.text_color);
        volumeTaskForTitle.titleView.setTextColor(volumeTitleColor);
        ProgressStatsView volumeTaskForValue = this.volumeTaskView;
        int volumeValueColor = getResources().getColor(R.color.text_color);
        volumeTaskForValue.amountView.setTextColor(volumeValueColor);
        this.volumeTaskView.setTrackColor(getResources().getColor(R.color.white));
        // The listener is attached before index 0 is checked. onTypeChanged is also called
        // directly with 0, so the first summary mode is applied.
        summaryModeGroup.setOnCheckedChangeListener(this::onTypeChanged);
        JsonUtil.checkRadio(summaryModeGroup, 0);
        onTypeChanged(summaryModeGroup, 0);
        RadioGroup group;
        // Print-count choice: a configured value of 1 checks index 1, 2 checks index 2, and any
        // other value, or none, checks index 0. The early returns skip the final default.
        if (AppConfig.getPrintNum() != null) {
            int printCount = ConvertUtils.toInt(AppConfig.getPrintNum());
            if (printCount == 1) {
                JsonUtil.checkRadio(printCountGroup, 1);
                return;
            }
            group = printCountGroup;
            if (printCount == 2) {
                JsonUtil.checkRadio(group, 2);
                return;
            }
        } else {
            group = printCountGroup;
        }
        JsonUtil.checkRadio(group, 0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Installs this fragment's notifier just long enough to register it during super.onCreate,
        // then restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public OrderAllocateFragment() {
        new HashMap<>();
    }

    @Override
    public void printOrders(ResultSet printOrders) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderAllocateFragment.super.printOrders(printOrders);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void requestServer(String sql, int newOrderCnt) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderAllocateFragment.super.requestServer(sql, newOrderCnt);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void queryTotals(List<Row> orderRows) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    OrderAllocateFragment.super.queryTotals(orderRows);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // Falls back to inflating fragment_order_allocate_vehicle, unattached, when the superclass
        // returns no view.
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(R.layout.fragment_order_allocate_vehicle, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Drops every view bound in onViewChanged, including the base class's submitButton, once
        // the superclass has torn its view down.
        super.onDestroyView();
        contentView = null;
        orderCountTextView = null;
        amountTextView = null;
        volumeTextView = null;
        tonnageTextView = null;
        statisticsQuantityView = null;
        submitButton = null;
        vehicleTextView = null;
        tonnageTaskView = null;
        volumeTaskView = null;
        stockContentTextView = null;
        customerContentTextView = null;
        hintTextView = null;
        summaryModeGroup = null;
        printCountGroup = null;
        contentFrame = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fires onViewChanged after contentView is set, so the lookups find the inflated widgets.
        onViewChangedNotifier.notifyViewChanged(this);
    }
}
