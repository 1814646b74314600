/*
 * Builds the order settlement screen. onCreate installs this fragment's notifier and creates the
 * item adapter. onViewCreated then fires the notifier, which runs onViewChanged: it looks up the
 * widgets, wires the click handlers, loads the customer's balance and today's figures, and shows
 * sales (tables 0 and 1) minus returns (table 4). onDestroyView clears the widget fields so the
 * next onViewChanged fills them again. submitOrder hands the base class's submission to a
 * background task, and that task passes any throwable to the default uncaught handler.
 */
package app.sales.order;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import d.t.JsonUtil;

import app.adapter.SelectableItemAdapter;
import app.adapter.SelectableListAdapter2;
import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.SingleChoiceDialog;
import app.ui.list.BadgeView;
import app.util2.ConvertUtils;
import app.util2.DimenUtil;
import app.util2.GuidHelper;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * Widget, customer, order-document and amount fields are all inherited from OrderSubmitFragment;
 * this subclass only binds views, fills them and schedules work.
 */
public final class CalculateOrderTotalFragment extends OrderSubmitFragment implements HasViews, OnViewChangedListener {
    /**
     * Layout root searched by internalFindViewById; while it is null every lookup returns null,
     * which is why each listener below is wired only when its view was found.
     */
    public View rootView;
    /**
     * Per-instance notifier: onCreate makes it current while registering this listener, and
     * onViewCreated fires it to run onViewChanged.
     */
    public final OnViewChangedNotifier eventRegistry;

    /**
     * Runs once rootView exists. Past the click wiring, the bound views and the customer are used
     * without null checks, so the layout must contain every id looked up here.
     */
    @Override
    public void onViewChanged(HasViews receiver) {
        backButton = receiver.internalFindViewById(R.id.textView_title_back);
        titleText = receiver.internalFindViewById(R.id.lblKHMC);
        customerText = receiver.internalFindViewById(R.id.lblKHYE);
        summaryText = receiver.internalFindViewById(R.id.labZJE);
        orderTypeGroup = receiver.internalFindViewById(R.id.rgTab);
        printCountGroup = receiver.internalFindViewById(R.id.rgTabP);
        defaultTypeButton = receiver.internalFindViewById(R.id.rbtnP0);
        itemList = receiver.internalFindViewById(R.id.grid);
        totalText = receiver.internalFindViewById(R.id.lblBottom);
        remarkEdit = receiver.internalFindViewById(R.id.txtBZ);
        submitButton = receiver.internalFindViewById(R.id.rb_order_);
        printButton = receiver.internalFindViewById(R.id.rbDealOrder_);
        saveButton = receiver.internalFindViewById(R.id.rbSwapOrder_);
        cancelButton = receiver.internalFindViewById(R.id.rbRepayOrder_);
        offlineButton = receiver.internalFindViewById(R.id.rbReturnOrder_);
        statusText = receiver.internalFindViewById(R.id.txtMrpt);
        returnQuantityView = receiver.internalFindViewById(R.id.tvYSK);
        saleQuantityView = receiver.internalFindViewById(R.id.tvYISK);
        View submitView = receiver.internalFindViewById(R.id.miSubmit);
        if (submitView != null) {
            submitView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // isFastClick swallows repeated taps. A missing customer or one with the empty
                    // GUID gets a notice instead of the submit prompt, and a submit already in
                    // progress makes the tap do nothing.
                    if (!UiHelper.isFastClick()) {
                        ConfirmDialog.ConfirmDialogBuilder cb;
                        if (customer == null || customer.id.equals(GuidHelper.emptyGuid())) {
                            ConfirmDialog.ConfirmDialogBuilder cb2 = new ConfirmDialog.ConfirmDialogBuilder(activity);
                            cb2.title = "提示";
                            cb2.setMessage(R.string.msg_customId);
                            cb2.positiveText = "确定";
                            cb = cb2;
                        } else if (submitting) {
                            return;
                        } else {
                            ConfirmDialog.ConfirmDialogBuilder cb3 = new ConfirmDialog.ConfirmDialogBuilder(activity);
                            // The yes/no result of the prompt is handed to confirmSubmit.
                            cb3.listener = (boolean z) -> {
                                CalculateOrderTotalFragment.this.confirmSubmit(z);
                                return;
                            };
                            cb3.title = "询问";
                            cb3.message = "您确认要提交订单吗？";
                            cb3.positiveText = "提交";
                            cb3.negativeText = "取消";
                            cb = cb3;
                        }
                        cb.show();
                    }
                }
            });
        }
        if (statusText != null) {
            statusText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the ticket-header picker on itemNames, preselecting the index saved as
                    // printedCount; TicketHeadPickerListener records each pick and persists it on
                    // confirm, while cancel goes to onDialogDismiss.
                    MainActivity activity = CalculateOrderTotalFragment.this.activity;
                    List<String> items = itemNames;
                    int selectedIdx = printedCount;
                    SingleChoiceDialog.ChoiceListener listener = new TicketHeadPickerListener(CalculateOrderTotalFragment.this);
                    DialogInterface.OnCancelListener cancelListener = OrderSubmitFragment::onDialogDismiss;
                    SingleChoiceDialog dialog = new SingleChoiceDialog(activity);
                    dialog.title = "小票票头(点击取消时使用默认选择)";
                    dialog.items = items;
                    dialog.setCancelable(true);
                    dialog.selectedIndex = selectedIdx;
                    dialog.listener = listener;
                    dialog.setOnCancelListener(cancelListener);
                    dialog.show();
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CalculateOrderTotalFragment.this.activity.popFragment(false, null, true);
                }
            });
        }

        // Falls back to the customer id stored in AppConfig when none was handed in; the lines
        // below read customer.name and customer.id directly.
        if (customer == null) {
            customer = Customer.findById(AppConfig.getCustomerId());
        }

        BackButton bb = backButton;
        bb.title.setText("订单结算");
        bb.setSubtitle(customer.name);

        // pendingData must hold the order id as a string. The header list, saved header and its
        // index come from dataHelper, so the status line shows the stored default before any pick.
        orderId = ConvertUtils.toUuid((String) pendingData);
        itemNames = dataHelper.getItemNames();
        pendingMessage = dataHelper.getDefaultTicketHeader();
        printedCount = dataHelper.getDefaultPrintCount();
        statusText.setText(String.format("默认票头：%s", pendingMessage));

        // For the empty-GUID customer only the notice is shown; balance, totals, tabs, item list
        // and remark stay unfilled.
        if (customer.id.equals(GuidHelper.emptyGuid())) {
            ConfirmDialog.ConfirmDialogBuilder cd = new ConfirmDialog.ConfirmDialogBuilder(activity);
            cd.title = "提示";
            cd.setMessage(R.string.msg_customId);
            cd.positiveText = "确定";
            cd.show();
        } else {
            BigDecimal balance = SalesQueries.loadCustomerBalance(customer.id);
            titleText.setText(customer.name);
            // Money is rounded half-up to two decimals for display, e.g. a balance of 12.345 shows
            // as 12.35元.
            customerText.setText(String.format("%1$s元", balance.setScale(2, RoundingMode.HALF_UP)));

            // The two summary tiles show today's sales and today's receivable, each rounded the
            // same way.
            returnQuantityView.setSmallValue(customer.getTodaySales().setScale(2, RoundingMode.HALF_UP).toPlainString());
            saleQuantityView.setSmallValue(customer.getTodayReceivable().setScale(2, RoundingMode.HALF_UP).toPlainString());

            // orderConfig is a fresh selectable adapter over the main warehouse options, rebuilt
            // on every view binding.
            currentGroup = SalesQueries.getMainWarehouseOptions();
            orderConfig = new SelectableItemAdapter(activity);
            orderConfig.setDataTable(currentGroup);

            // Each row's Amount is rounded to two places before it is added: rows 10.005 and 5.004
            // in table 0 and 3.10 in table 4 give 10.01 + 5.00 - 3.10 = 11.91.
            saleAmount = BigDecimal.ZERO;
            Table deliverTable = orderDocument.getTable(0);
            Table dealTable = orderDocument.getTable(1);
            Table returnTable = orderDocument.getTable(4);
            for (Row row : deliverTable.rows) {
                saleAmount = saleAmount.add(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP));
            }
            for (Row row : dealTable.rows) {
                saleAmount = saleAmount.add(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP));
            }

            returnAmount = BigDecimal.ZERO;
            for (Row row : returnTable.rows) {
                returnAmount = returnAmount.add(row.getDecimal(row.table.getFieldIndex("Amount"), -1).setScale(2, RoundingMode.HALF_UP));
            }

            BigDecimal total = saleAmount.subtract(returnAmount);
            summaryText.setText(String.format("%1$s元", total));

            orderTypeGroup.setOnCheckedChangeListener(this::onOrderTypeChanged);

            // A stored print count, when present, is checked in the print-count group, but only
            // when it differs from the button already checked.
            if (AppConfig.getDdPrintNum() != null) {
                int currentPrintNum = ConvertUtils.toInt(AppConfig.getDdPrintNum());
                if (currentPrintNum != JsonUtil.getCheckedIndex(printCountGroup)) {
                    JsonUtil.checkRadio(printCountGroup, currentPrintNum);
                }
            }

            // Table i maps to the i-th tab button: submit, print, cancel, save, offline. Each
            // non-empty table gets a row-count badge, and the first non-empty one becomes the tab
            // if selectedIndex is still -1; counts 0,3,0,0,2 select tab 1 and badge tabs 1 and 4.
            for (int i = 0; i < orderDocument.getTableCount(); i++) {
                int count = orderDocument.getTable(i).getRowCount();
                View[] badgeRows = new View[]{submitButton, printButton, cancelButton, saveButton, offlineButton};
                if (selectedIndex == -1 && count > 0) {
                    selectedIndex = i;
                }

                if (count > 0) {
                    BadgeView badgeView = new BadgeView(activity, badgeRows[i]);
                    badgeView.setBadgeBackgroundColor(Color.parseColor("#ff7d4a"));
                    badgeView.setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
                    badgeView.setBadgePosition(6);
                    badgeView.setText("" + count);
                    badgeView.show();
                }
            }

            JsonUtil.checkRadio(orderTypeGroup, selectedIndex);

            // itemAdapter was created in onCreate, so it is ready by the time views are bound.
            itemList.setAdapter(itemAdapter);

            // Restores the remark kept on the fragment. setOnFocusChangeListener replaces any
            // earlier focus listener, so onRemarkFocusChange is the one remarkEdit keeps.
            remarkEdit.setText(remark);
            attachFocusListeners(new EditText[]{remarkEdit});
            remarkEdit.setOnFocusChangeListener(this::onRemarkFocusChange);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swap in this fragment's notifier while the base class is created, then restore the previous one
        OnViewChangedNotifier globalBus = eventRegistry;
        OnViewChangedNotifier oldCurrent = OnViewChangedNotifier.replaceNotifier(globalBus);
        // Registering while this notifier is current ties onViewChanged to this fragment's own
        // notifier rather than the one current before.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // The adapter is built before any view exists; onViewChanged later attaches it to the
        // list.
        this.itemAdapter = new SelectableListAdapter2(activity, this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(oldCurrent);
    }

    public CalculateOrderTotalFragment() {
        // Only the notifier is created here; everything else waits for onCreate and view creation.
        eventRegistry = new OnViewChangedNotifier();
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int i) {
        View view = rootView;
        if (view == null) {
            return null;
        }
        return view.findViewById(i);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // Uses a view from the base class when it supplies one and inflates the settlement layout
        // only when it returns null.
        rootView = super.onCreateView(inflater, group, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_uccalculateordertotal, group, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the root and widget references keeps the destroyed view hierarchy from being
        // held; onViewChanged rebinds them for the next view.
        this.rootView = null;

        backButton = null;
        titleText = null;
        customerText = null;
        summaryText = null;
        orderTypeGroup = null;
        printCountGroup = null;
        itemList = null;
        totalText = null;
        remarkEdit = null;
        submitButton = null;
        printButton = null;
        saveButton = null;
        cancelButton = null;
        offlineButton = null;
        statusText = null;
        returnQuantityView = null;
        saleQuantityView = null;
    }

    @Override
    public void submitOrder() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CalculateOrderTotalFragment.super.submitOrder();
                } catch (Throwable ex) {
                    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                    handler.uncaughtException(Thread.currentThread(), ex);
                }

            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Firing the notifier after the base setup is what runs onViewChanged, so the views are
        // bound only after rootView has been set.
        super.onViewCreated(view, savedInstanceState);
        eventRegistry.notifyViewChanged(this);
    }
}
