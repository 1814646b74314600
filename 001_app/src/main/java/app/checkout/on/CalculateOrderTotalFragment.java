/*
 * Settlement screen built on CardPayment. onCreate registers the fragment with its own
 * OnViewChangedNotifier and onCreateView keeps the root view. onViewCreated then fires that
 * notifier, so onViewChanged looks up the views, attaches listeners and fills the screen. The due
 * total is the signed sum of the Amount of sale rows in saleGroups, while the customer balance and
 * pay mode come from SalesQueries. Watchers on the three amount fields forward focused edits to
 * handleCommand. Eight base methods are overridden to run their base version either posted to the
 * UI thread or as a background task, and onDestroyView clears each view field that onViewChanged
 * bound.
 */
package app.checkout.on;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import app.adapter.BoundItemAdapter;
import app.config.AppConfig;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.main.MainActivity;
import app.sales.query.SalesQueries;
import app.ui.dialog.SingleChoiceDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import androidx.fragment.app.FragmentActivity;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import app.checkout.en.CardPayment;


/**
 * 结算详情界面
 */
public final class CalculateOrderTotalFragment extends CardPayment implements HasViews, OnViewChangedListener {
    /**
     * Root of the inflated layout, set in onCreateView and cleared in onDestroyView; every
     * internalFindViewById lookup searches below it.
     */
    public View rootView;
    /**
     * Notifier that is made current during onCreate so this fragment is registered on it;
     * onViewCreated fires it, which leads to onViewChanged.
     */
    public final OnViewChangedNotifier eventHub;

    /**
     * eventHub is created here; the view fields stay null until onViewChanged binds them.
     */
    public CalculateOrderTotalFragment() {
        this.eventHub = new OnViewChangedNotifier();
        new HashMap();
    }

    /**
     * Looks up every view through the finder, wires the listeners and fills the settlement screen.
     * A null finder result leaves its listener unset, but hintText, backButton, cardPanel, cardListLayout, remarkInput,
     * paymentSpinner, discountInput and amountInput are later used without a null check.
     */
    @Override
    public void onViewChanged(HasViews finder) {
        this.backButton = (BackButton) finder.internalFindViewById(R.id.textView_title_back);
        this.cashRadio = (RadioButton) finder.internalFindViewById(R.id.rbtn2);
        this.cashRadio2 = (RadioButton) finder.internalFindViewById(R.id.rbtn1);
        this.cardRadio = (RadioButton) finder.internalFindViewById(R.id.rbtn0);
        this.receivedLabel = (TextView) finder.internalFindViewById(R.id.lblKHYE);
        this.balanceText = (TextView) finder.internalFindViewById(R.id.labZJE);
        this.cardListLayout = (LinearLayout) finder.internalFindViewById(R.id.grid);
        this.remarkInput = (EditText) finder.internalFindViewById(R.id.txtBZ);
        this.amountView = (TextView) finder.internalFindViewById(R.id.lblFYHJ);
        this.amountInput = (EditText) finder.internalFindViewById(R.id.txtYHJE);
        this.cashInput = (EditText) finder.internalFindViewById(R.id.txtSKJE);
        this.discountInput = (EditText) finder.internalFindViewById(R.id.txtSSJE);
        this.discountLabel = (TextView) finder.internalFindViewById(R.id.tvYHJE);
        this.cashButton = (TextView) finder.internalFindViewById(R.id.tvSKJE);
        this.creditLabel = (TextView) finder.internalFindViewById(R.id.tvJSKH);
        this.cardPanel = (LinearLayout) finder.internalFindViewById(R.id.llJSKH);
        this.paymentSpinner = (Spinner) finder.internalFindViewById(R.id.spSKFS);
        this.bottomLayout = (LinearLayout) finder.internalFindViewById(R.id.llSK);
        this.hintText = (TextView) finder.internalFindViewById(R.id.txtMrpt);
        // The two menu views get click listeners but are not stored in fields, so onDestroyView
        // has nothing to clear for them.
        View miSubmit = finder.internalFindViewById(R.id.miSubmit);
        View miPrint = finder.internalFindViewById(R.id.miPrint);
        if (this.hintText != null) {
            this.hintText.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    CalculateOrderTotalFragment fragment = CalculateOrderTotalFragment.this;
                    MainActivity activity = fragment.activity;
                    List<String> ticketList = fragment.couponCodes;
                    int ticketIndex = fragment.printCopies;
                    AvatarPickerCallback selectedListener = new AvatarPickerCallback(fragment);
                    DialogInterface.OnCancelListener cancelListener = CardPayment::onDismiss;
                    // The dialog lists couponCodes with the printCopies index preselected; a pick
                    // goes to AvatarPickerCallback and a cancel to CardPayment.onDismiss, built
                    // fresh on each tap from the current field values.
                    SingleChoiceDialog dialog = new SingleChoiceDialog(activity);
                    dialog.title = "小票票头(点击取消时使用默认选择)";
                    dialog.items = ticketList;
                    dialog.setCancelable(true);
                    dialog.selectedIndex = ticketIndex;
                    dialog.listener = selectedListener;
                    dialog.setOnCancelListener(cancelListener);
                    dialog.show();
                }
            });
        }
        if (miSubmit != null) {
            miSubmit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showSubmitConfirm();
                }
            });
        }
        if (miPrint != null) {
            miPrint.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Taps inside the short interval are ignored, and the isPrinting flag blocks a
                    // second preview while one is running.
                    if (!UiHelper.isFastClick()) {
                        if (!UserSession.isReadOnly) {
                            UiHelper.showToast("该用户后台未开启打印预览权限！");
                        } else if (!isPrinting) {
                            // isPrinting is set on the UI thread before printInBackground queues
                            // its task, so a second tap sees it at once.
                            isPrinting = true;
                            printInBackground();
                        }
                    }
                }
            });
        }
        if (this.backButton != null) {
            this.backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    reloadData();
                }
            });
        }
        if (this.paymentSpinner != null) {
            this.paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The spinner position goes straight to onPaymentTypeSelected; -1 means nothing is
                // selected.
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                    onPaymentTypeSelected(i);
                }

                public void onNothingSelected(AdapterView<?> adapterView) {
                    onPaymentTypeSelected(-1);
                }
            });
        }
        // txtYHJE is looked up again as a local TextView only to attach the watcher; the watcher
        // itself reads the amountInput field bound above.
        TextView amountInput = (TextView) finder.internalFindViewById(R.id.txtYHJE);
        if (amountInput != null) {
            amountInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    // Only edits made while the field has focus reach handleCommand, so text that
                    // code writes into an unfocused field, such as the amounts set below, is not
                    // treated as a command.
                    if (CalculateOrderTotalFragment.this.amountInput.hasFocus()) {
                        // The command name is stored in errorMessage right before handleCommand;
                        // the cashInput and discountInput watchers do the same with their own
                        // names.
                        errorMessage = "command_yhje_changed";
                        handleCommand();
                    }
                }
            });
        }
        TextView cashInput = (TextView) finder.internalFindViewById(R.id.txtSKJE);
        if (cashInput != null) {
            cashInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    if (CalculateOrderTotalFragment.this.cashInput.hasFocus()) {
                        errorMessage = "command_skje_changed";
                        handleCommand();
                    }
                }
            });
        }
        TextView discountInput = (TextView) finder.internalFindViewById(R.id.txtSSJE);
        if (discountInput != null) {
            discountInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                }

                public void afterTextChanged(Editable editable) {
                    if (CalculateOrderTotalFragment.this.discountInput.hasFocus()) {
                        errorMessage = "command_ssje_changed";
                        handleCommand();
                    }
                }
            });
        }
        // couponCodes become the header dialog's items, printCopies the index preselected in it,
        // and cardNo the default header text shown in hintText.
        this.couponCodes = appConfig.getItemNames();
        this.cardNo = appConfig.getDefaultTicketHeader();
        this.printCopies = appConfig.getDefaultPrintCount();
        this.hintText.setText(String.format("默认票头：%s", new Object[]{this.cardNo}));
        this.backButton.title.setText("结账打印");
        this.backButton.setSubtitle(AppConfig.getCustomerName());
        // When the current customer has a different root customer, the panel is shown with the
        // root's khmc; getRow(0) expects loadCustomerInfo to return at least one row.
        UUID rootCustomerId = SalesQueries.getRootCustomerId(AppConfig.getCustomerId());
        if (!rootCustomerId.equals(AppConfig.getCustomerId())) {
            this.cardPanel.setVisibility(View.VISIBLE);
            TextView textView = this.creditLabel;
            Row row = SalesQueries.loadCustomerInfo(rootCustomerId).getRow(0);
            ValueHelper.setViewFromField(row.table, "khmc", row, textView);
        }
        // pendingData is an ArrayList whose slot 0 holds the sale groups, slot 3 the remark and
        // slot 5 the tables that give cashBatchId; no other slot is read here.
        if (this.pendingData != null) {
            ArrayList arrayList = (ArrayList) this.pendingData;
            this.saleGroups = (ResultSet) arrayList.get(0);
            this.remarkInput.setText((String) arrayList.get(3));
            // The loop below overwrites cashBatchId for each row of table 0, so with several rows
            // the id of the last row is kept.
            this.pendingTables = (ResultSet) arrayList.get(5);
            // The sale bill of a delivery is the delivery of its order: resolveId keeps the order id.
            for (Row order : this.pendingTables.getTable(0).rows) this.cashBatchId = order.getUuid(order.table.getFieldIndex("id"));
        }
        // The shared settlement code (CardPayment) reads the customer, the salesman, the company profile and the
        // return-plan table; a delivery settlement has no return-plan rows.
        this.order = app.sales.Customer.findById(AppConfig.getCustomerId());
        this.orderId = UserSession.salesmanGuid; // the bill's salesman: the one who delivers
        this.settings = app.sales.CompanyProfile.findById(UserSession.currentAccountId);
        // activeTable starts as an empty Table each time the views are bound.
        this.activeTable = new Table();
        // Old children are removed so that a repeated binding does not add cards to a list that is
        // already filled.
        if (this.cardListLayout.getChildCount() > 0) {
            this.cardListLayout.removeAllViews();
        }
        // The balance is read for the root customer, not for the current one.
        this.customerBalance = SalesQueries.getCustomerBalance(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
        // Shown with two decimals, half-up: a balance of 12.345 is displayed as 12.35.
        this.receivedLabel.setText(String.format("客户余额:%1$s", new Object[]{this.customerBalance.setScale(2, RoundingMode.HALF_UP)}));
        // Any other customer level leaves roundingUnit unchanged.
        switch (UserSession.customerLevel) {
            // roundingUnit by customer level: 0 gives 0.1, 1 gives 1 and 2 gives 10;
            // BigDecimal.valueOf(0.1d) yields exactly 0.1 because it goes through Double.toString.
            case 0:
                this.roundingUnit = BigDecimal.valueOf(0.1d);
                break;
            case 1:
                this.roundingUnit = BigDecimal.valueOf(1);
                break;
            case 2:
                this.roundingUnit = BigDecimal.valueOf(10);
                break;
        }
        // The spinner entries come from the skfs_array resource, while the BoundItemAdapter gets
        // the payment-type table from SalesQueries; the two are filled separately.
        ArrayAdapter arrayAdapter = new ArrayAdapter(this.activity, R.layout.white_spinner_item, getResources().getStringArray(R.array.skfs_array));
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.paymentSpinner.setAdapter(arrayAdapter);
        Table paymentTypes = SalesQueries.loadPaymentTypes();
        // notifyDataSetChanged makes views bound to the adapter redraw with the new table.
        this.adapter.setDataTable(paymentTypes);
        this.adapter.notifyDataSetChanged();
        // Rows of every table except the one named Exchange are summed by ConsignmentType; for
        // example, Amounts 100 (type 1), 20 (type 4) and 30 (type 2) give 100 - 20 + 0 = 80.
        BigDecimal bigDecimal = BigDecimal.ZERO;
        for (Table table : this.saleGroups.tables) {
            if (!table.name.equals("Exchange")) {
                for (Row row : table.rows) {
                    int consignmentType = row.getInt(row.table.getFieldIndex("ConsignmentType"));
                    // 类型 2、3 不计入应收，类型 4 按负数计入
                    switch (consignmentType) {
                        case 2:
                        case 3:
                            bigDecimal = bigDecimal.add(BigDecimal.ZERO);
                            break;
                        case 4:
                            bigDecimal = bigDecimal.add(row.getDecimal(row.table.getFieldIndex("Amount"), 2).multiply(BigDecimal.valueOf(-1)));
                            break;
                        default:
                            // Any other type, including 0 and 1, adds its Amount unchanged.
                            bigDecimal = bigDecimal.add(row.getDecimal(row.table.getFieldIndex("Amount"), 2));
                            break;
                    }
                }
            }
        }
        this.totalAmount = bigDecimal;
        // With isSyncWifiOnly set, all three amounts are zero and the payment area is hidden.
        if (UserSession.isSyncWifiOnly) {
            this.cashAmount = BigDecimal.ZERO;
            this.cardAmount = BigDecimal.ZERO;
            this.couponAmount = BigDecimal.ZERO;
            this.bottomLayout.setVisibility(View.GONE);
        } else {
            // calcRounding is called before couponAmount is read; with a total of 105.37 and a
            // couponAmount of 0.37, cashAmount is 105.00 and goes into discountInput.
            calcRounding();
            this.cashAmount = this.totalAmount.subtract(this.couponAmount);
            this.cardAmount = BigDecimal.ZERO;
            // A zero amount leaves the field empty instead of showing 0, both here and for
            // amountInput below.
            if (this.cashAmount.compareTo(BigDecimal.ZERO) != 0) {
                ValueHelper.setEditScaled(this.cashAmount, 2, 4, this.discountInput);
            } else {
                this.discountInput.setText("");
            }
            if (this.couponAmount.compareTo(BigDecimal.ZERO) != 0) {
                // Two decimals, half-up, and toPlainString: 0.375 is shown as 0.38, never in
                // exponent form.
                this.amountInput.setText(this.couponAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            } else {
                this.amountInput.setText("");
            }
        }
        // Pay mode comes from the customer's sklbid: 0 keeps HHSKKH, another code goes through
        // SettlementType.fromCode, and a code that it maps to null falls back to HHSKKH.
        SettlementType settlementType = SettlementType.HHSKKH;
        Row customerRow = SalesQueries.loadCustomerDetail(AppConfig.getCustomerId()).getRow(0);
        int payModeCode = customerRow.getInt(customerRow.table.getFieldIndex("sklbid"));
        if (payModeCode != 0) {
            settlementType = SettlementType.fromCode(payModeCode);
        }
        if (settlementType == null) {
            settlementType = SettlementType.HHSKKH;
        }
        // setPayMode always receives a non-null type because of the fallback above.
        setPayMode(settlementType);
        // The stored print number picks the radio button: 1 checks cashRadio2 (rbtn1), 2 checks
        // cashRadio (rbtn2), and any other value or none checks cardRadio (rbtn0).
        if (AppConfig.getDdPrintNum() != null) {
            switch (ConvertUtils.toInt(AppConfig.getDdPrintNum())) {
                case 1:
                    this.cashRadio2.setChecked(true);
                    break;
                case 2:
                    this.cashRadio.setChecked(true);
                    break;
                default:
                    this.cardRadio.setChecked(true);
                    break;
            }
        } else {
            this.cardRadio.setChecked(true);
        }
        // setOnFocusChangeListener replaces any focus listener the view already has, so for
        // remarkInput the listener set just after attachFocusListeners is the one that stays.
        attachFocusListeners(new EditText[]{this.remarkInput});
        this.remarkInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean z) {
                onInputFocusChanged(view, z);
            }
        });
        // amountView is visible only when isSyncWifiOnly is set, the same case that hides
        // bottomLayout.
        this.amountView.setVisibility(!UserSession.isSyncWifiOnly ? View.GONE : View.VISIBLE);
    }


    @Override
    public void checkDiscountAmount() {
        // The base handler is posted through UiThreadExecutor with a 0 delay instead of running in the
        // caller's call stack; showUploadError, showPztAppDialog, checkSwipeAmount and
        // checkCashAmount use the same pattern.
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                CalculateOrderTotalFragment.super.checkDiscountAmount();
            }
        }, 0L);
    }


    /**
     * Returns null before onCreateView and after onDestroyView, when rootView is unset; otherwise
     * searches the root view's tree by id.
     */
    @Override
    public <T extends View> T internalFindViewById(int i) {
        if (this.rootView == null) {
            return null;
        }
        return this.rootView.findViewById(i);
    }

    /**
     * The message is captured as final so the posted runnable can pass it to the base method after
     * this call has returned.
     */
    @Override
    public void showUploadError(final String str) {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                CalculateOrderTotalFragment.super.showUploadError(str);
            }
        }, 0L);
    }

    @Override
    public void showPztAppDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                CalculateOrderTotalFragment.super.showPztAppDialog();
            }
        }, 0L);
    }

    @Override
    public void submitPayment() {
        // The base method runs as a BackgroundExecutor task; any Throwable goes to the default uncaught
        // handler instead of being lost in the task. printInBackground and downloadData do the
        // same.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    CalculateOrderTotalFragment.super.submitPayment();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void printInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    CalculateOrderTotalFragment.super.printInBackground();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void downloadData() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            public void execute() {
                try {
                    CalculateOrderTotalFragment.super.downloadData();
                } catch (Throwable th) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), th);
                }
            }
        });
    }

    @Override
    public void checkSwipeAmount() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                CalculateOrderTotalFragment.super.checkSwipeAmount();
            }
        }, 0L);
    }

    @Override
    public void checkCashAmount() {
        UiThreadExecutor.runTask("", new Runnable() {
            public void run() {
                CalculateOrderTotalFragment.super.checkCashAmount();
            }
        }, 0L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // 在 super.onCreate 期间使用本界面的视图通知器，结束后恢复原通知器
        OnViewChangedNotifier eventBus = this.eventHub;
        // The global the current notifier must be restored after super.onCreate, otherwise later screens would
        // send events to this screen's notifier.
        OnViewChangedNotifier previous = OnViewChangedNotifier.replaceNotifier(eventBus);
        // Registration goes to whichever notifier is current, here eventHub, so the
        // notifyViewChanged call in onViewCreated reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        FragmentActivity activity = getActivity();
        // The adapter is built before super.onCreate, so it already exists while the base onCreate
        // runs.
        this.adapter = new BoundItemAdapter(activity, this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previous);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // A view returned by the base class is used as is; otherwise the settlement layout is
        // inflated without attaching, and the fragment manager adds it to the container.
        this.rootView = super.onCreateView(layoutInflater, viewGroup, bundle);
        if (this.rootView == null) {
            this.rootView = layoutInflater.inflate(R.layout.fragment_calculate_order_total_new, viewGroup, false);
        }
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        // View fields are cleared after the base teardown so the fragment does not keep the old
        // view tree alive; internalFindViewById then returns null.
        super.onDestroyView();
        this.rootView = null;
        this.backButton = null;
        this.cashRadio = null;
        this.cashRadio2 = null;
        this.cardRadio = null;
        this.receivedLabel = null;
        this.balanceText = null;
        this.cardListLayout = null;
        this.remarkInput = null;
        this.amountView = null;
        this.amountInput = null;
        this.cashInput = null;
        this.discountInput = null;
        this.discountLabel = null;
        this.cashButton = null;
        this.creditLabel = null;
        this.cardPanel = null;
        this.paymentSpinner = null;
        this.bottomLayout = null;
        this.hintText = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Fired after super.onViewCreated, when rootView is already set, so the lookups in
        // onViewChanged find the new views.
        this.eventHub.notifyViewChanged(this);
    }
}
