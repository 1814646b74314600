/*
 * Totals the chosen sale rows, splits the amount owed into discount, cash and customer balance,
 * and wires up the payment screen for settling and printing a sale. onCreate registers the
 * fragment with its own OnViewChangedNotifier, onCreateView builds the hierarchy, and
 * onViewCreated fires that notifier so onViewChanged binds views, attaches listeners, reads
 * pendingData and fills the amounts. The check, dialog, download, print and submit overrides only
 * re-dispatch the inherited work: the check and dialog methods onto the UI thread, the others onto
 * a background thread. onDestroyView clears rootView and every bound view field.
 */
package app.checkout.en;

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
import app.ui.dialog.SingleChoiceDialog;
import app.sales.CompanyProfile;
import app.sales.Customer;
import app.sales.query.SalesQueries;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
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


/**
 * Screen that sums the selected sale rows, works out the split between discount, cash and balance,
 * and binds the payment controls. View fields live in CardPayment; this class fills them in onViewChanged
 * and clears them in onDestroyView.
 */
public final class SalesTotalFragment extends CardPayment implements HasViews, OnViewChangedListener {

    /**
     * Set in onCreateView and cleared in onDestroyView; internalFindViewById searches only this
     * view, so lookups between those two calls return null.
     */
    public View rootView;

    public SalesTotalFragment() {
        new HashMap<>();
    }

    /**
     * Binds the views, wires their listeners and fills the screen once the view hierarchy exists.
     */
    @Override
    public void onViewChanged(HasViews hasViews) {
        // The radio buttons map in reverse id order (cashRadio is rbtn2, cardRadio is rbtn0),
        // which is what the print-count switch below relies on when it checks one of them.
        cashRadio = (RadioButton) hasViews.internalFindViewById(R.id.rbtn2);
        cashRadio2 = (RadioButton) hasViews.internalFindViewById(R.id.rbtn1);
        cardRadio = (RadioButton) hasViews.internalFindViewById(R.id.rbtn0);
        receivedLabel = (TextView) hasViews.internalFindViewById(R.id.lblKHYE);
        balanceText = (TextView) hasViews.internalFindViewById(R.id.labZJE);
        cardListLayout = (LinearLayout) hasViews.internalFindViewById(R.id.grid);
        remarkInput = (EditText) hasViews.internalFindViewById(R.id.txtBZ);
        amountView = (TextView) hasViews.internalFindViewById(R.id.lblFYHJ);
        amountInput = (EditText) hasViews.internalFindViewById(R.id.txtYHJE);
        cashInput = (EditText) hasViews.internalFindViewById(R.id.txtSKJE);
        discountInput = (EditText) hasViews.internalFindViewById(R.id.txtSSJE);
        // These three use the same ids as amountInput, cashInput and discountInput, so each pair
        // of fields refers to one EditText, and text set through either name shows in the same
        // view.
        couponAmountInput = (EditText) hasViews.internalFindViewById(R.id.txtYHJE);
        cardAmountInput = (EditText) hasViews.internalFindViewById(R.id.txtSKJE);
        cashAmountInput = (EditText) hasViews.internalFindViewById(R.id.txtSSJE);
        discountLabel = (TextView) hasViews.internalFindViewById(R.id.tvYHJE);
        cashButton = (TextView) hasViews.internalFindViewById(R.id.tvSKJE);
        creditLabel = (TextView) hasViews.internalFindViewById(R.id.tvJSKH);
        cardPanel = (LinearLayout) hasViews.internalFindViewById(R.id.llJSKH);
        paymentSpinner = (Spinner) hasViews.internalFindViewById(R.id.spSKFS);
        bottomLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llSK);
        backButton = (BackButton) hasViews.internalFindViewById(R.id.textView_title_back);
        changeLabel = (TextView) hasViews.internalFindViewById(R.id.tv_total_info);
        hintText = (TextView) hasViews.internalFindViewById(R.id.txtMrpt);
        // The submit and print views are kept only as locals because nothing but their click
        // listeners needs them.
        View submitButton = hasViews.internalFindViewById(R.id.miSubmit);
        View printButton = hasViews.internalFindViewById(R.id.miPrint);
        // Tapping the header hint opens a cancelable single-choice list of the configured item
        // names, preselected at printCopies; AvatarSelectCallback gets the choice and a cancel
        // goes to CardPayment::onDismiss.
        if (hintText != null) {
            hintText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SalesTotalFragment fragment = SalesTotalFragment.this;
                    AvatarSelectCallback headerListener = new AvatarSelectCallback(fragment);
                    DialogInterface.OnCancelListener cancelListener = CardPayment::onDismiss;
                    SingleChoiceDialog dialog = new SingleChoiceDialog(activity);
                    dialog.title = "小票票头(点击取消时使用默认选择)";
                    dialog.items = couponCodes;
                    dialog.setCancelable(true);
                    dialog.selectedIndex = printCopies;
                    dialog.listener = headerListener;
                    dialog.setOnCancelListener(cancelListener);
                    dialog.show();
                }
            });
        }
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showSubmitConfirm();
                }
            });
        }
        if (printButton != null) {
            printButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Quick repeated taps are dropped, users without the print-preview right get a
                    // toast, and isPrinting is set before the background print starts, so taps
                    // made while it is still true do nothing.
                    if (!UiHelper.isFastClick()) {
                        if (!UserSession.canPrintPreview) {
                            UiHelper.showToast("该用户后台未开启打印预览权限！");
                        } else if (!isPrinting) {
                            isPrinting = true;
                            printInBackground();
                        }
                    }
                }
            });
        }
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    goBack();
                }
            });
        }
        // Losing the selection is reported as position -1, so onPaymentTypeSelected must accept an
        // index outside the adapter range.
        if (paymentSpinner != null) {
            paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    onPaymentTypeSelected(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    onPaymentTypeSelected(-1);
                }
            });
        }
        // Each watcher acts only while its field has focus, so text set from code, such as the
        // amounts filled further down this method, does not fire handleCommand; errorMessage
        // carries the command name that handleCommand reads.
        TextView yhjeView = (TextView) hasViews.internalFindViewById(R.id.txtYHJE);
        if (yhjeView != null) {
            yhjeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (amountInput.hasFocus()) {
                        errorMessage = "command_yhje_changed";
                        handleCommand();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
        TextView skjeView = (TextView) hasViews.internalFindViewById(R.id.txtSKJE);
        if (skjeView != null) {
            skjeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (cashInput.hasFocus()) {
                        errorMessage = "command_skje_changed";
                        handleCommand();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }
        TextView ssjeView = (TextView) hasViews.internalFindViewById(R.id.txtSSJE);
        if (ssjeView != null) {
            ssjeView.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (discountInput.hasFocus()) {
                        errorMessage = "command_ssje_changed";
                        handleCommand();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            });
        }

        // Header names, the default header and the default count come from the injected config
        // before pendingData is read, and the hint shows the default header.
        couponCodes = appConfig.getItemNames();
        cardNo = appConfig.getDefaultTicketHeader();
        printCopies = appConfig.getDefaultPrintCount();
        hintText.setText(String.format("默认票头：%s", cardNo));

        // pendingData is expected as a list holding the sale ResultSet at index 0, the selected
        // UUIDs at 1, the print id at 2 and an optional remark at 3.
        if (pendingData != null) {
            ArrayList dataList = (ArrayList) pendingData;
            saleGroups = (ResultSet) dataList.get(0);
            printId = (UUID) dataList.get(2);
            selectedIds = (List<UUID>) dataList.get(1);
            customerId = UserSession.lastOrderId;
            // Each selected id loads its last checkout record; orderId, order and payMode are
            // overwritten on every pass, so the last id decides them, while CKLXID chooses which
            // id/DDZBID field pair receives this record (303, 304, 309, 317, anything else).
            if (selectedIds != null) {
                for (UUID d : selectedIds) {
                    Row row = SalesQueries.findLastCheckoutRecord(d);
                    int flag = row.getInt(row.table.getFieldIndex("CKLXID"));
                    orderId = row.getUuid(row.table.getFieldIndex("YWYID"));
                    order = Customer.findById(row.getUuid(row.table.getFieldIndex("KHID")));
                    payMode = row.getInt(row.table.getFieldIndex("djlx"));
                    switch (flag) {
                        case 303:
                            cashBatchId = d;
                            cashBrandId = row.getUuid(row.table.getFieldIndex("DDZBID"));
                            break;
                        case 304:
                            detailId = d;
                            accountId = row.getUuid(row.table.getFieldIndex("DDZBID"));
                            break;
                        case 309:
                            groupId = d;
                            batchId2 = row.getUuid(row.table.getFieldIndex("DDZBID"));
                            break;
                        case 317:
                            vanSaleBatchId = d;
                            vanSaleBrandId = row.getUuid(row.table.getFieldIndex("DDZBID"));
                            break;
                        default:
                            backStockBatchId = d;
                            couponId = row.getUuid(row.table.getFieldIndex("DDZBID"));
                            break;
                    }


                }
            } else {
                // With no selected ids the current salesman and the configured customer are used,
                // and payMode is 1; if the configured customer id is the empty GUID, order keeps
                // whatever value it already held.
                orderId = UserSession.salesmanGuid;
                if (!AppConfig.getCustomerId().equals(GuidHelper.emptyGuid())) {
                    order = Customer.findById(AppConfig.getCustomerId());
                }
                payMode = 1;
            }

            if (dataList.size() > 3) {
                if (dataList.get(3) != null) {
                    remarkInput.setText(dataList.get(3).toString());
                }
            }

        }

        // From here on order must be non-null, because its id drives the header subtitle, the
        // root-customer lookup, the balance and the settlement type.
        backButton.title.setText("结账打印");
        Row infoRow = SalesQueries.loadCustomerInfo(order.id).getRow(0);
        backButton.setSubtitle(infoRow.getString(infoRow.table.getFieldIndex("khmc")));
        // When the customer rolls up to a different root customer, the root's name is shown in the
        // otherwise hidden panel.
        UUID rootId = SalesQueries.getRootCustomerId(order.id);
        if (!rootId.equals(order.id)) {
            cardPanel.setVisibility(View.VISIBLE);
            Row rootRow = SalesQueries.loadCustomerInfo(rootId).getRow(0);
            creditLabel.setText(rootRow.getString(rootRow.table.getFieldIndex("khmc")));
        }

        if (cardListLayout.getChildCount() > 0) {
            cardListLayout.removeAllViews();
        }


        // The balance is read for the root customer, not the order's own customer, and shown at
        // two decimals with HALF_UP, so 12.345 displays as 12.35.
        customerBalance = SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(order.id));
        receivedLabel.setText(String.format("客户余额:%1$s", customerBalance.setScale(2, RoundingMode.HALF_UP)));


        // Levels 0, 1 and 2 give units 0.1, 1 and 10; any other level leaves roundingUnit at its
        // previous value.
        switch (UserSession.customerLevel) {
            case 0:
                roundingUnit = BigDecimal.valueOf(0.1);
                break;

            case 1:
                roundingUnit = BigDecimal.valueOf(1);
                break;

            case 2:
                roundingUnit = BigDecimal.valueOf(10);
                break;
        }

        // The spinner lists the fixed payment-method names from resources, while the payment-type
        // table goes separately to the bound adapter created in onCreate.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity,
                R.layout.white_spinner_item,
                getResources().getStringArray(R.array.skfs_array));
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentSpinner.setAdapter(spinnerArrayAdapter);

        Table payTypes = SalesQueries.loadPaymentTypes();
        adapter.setDataTable(payTypes);
        adapter.notifyDataSetChanged();

        // Tables named Exchange and rows of ConsignmentType 2 or 3 are skipped, type 4 rows count
        // negatively, and all other rows count positively. For rows 100 (type 1), 30 (type 4) and
        // 20 (type 2), amount ends at 70, positiveSum grows by 100 and negativeSum by 30; both
        // sums add to their existing values rather than starting at zero here.
        BigDecimal amount = BigDecimal.ZERO;
        for (Table table : saleGroups.tables) {
            if (table.name.equals("Exchange"))
                continue;

            for (Row row : table.rows) {
                BigDecimal rowAmount;
                int type = row.getInt(row.table.getFieldIndex("ConsignmentType"));
                BigDecimal p = BigDecimal.ZERO;
                if (type == 3 || type == 2) {
                    continue;
                } else if (type == 4) {
                    rowAmount = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
                    rowAmount = rowAmount.multiply(BigDecimal.valueOf(-1));
                    negativeSum = negativeSum.add(rowAmount.abs());
                } else {
                    rowAmount = row.getDecimal(row.table.getFieldIndex("Amount"), 2);
                    positiveSum = positiveSum.add(rowAmount);
                }
                amount = amount.add(rowAmount);
            }
        }

        totalAmount = amount;
        // deposit holds the already-active total, which is subtracted from the sale total when the
        // remaining amount is worked out.
        deposit = getActiveTotal();

        if (UserSession.isSyncWifiOnly) {
            couponAmount = cardAmount = cashAmount2 = BigDecimal.ZERO;

            bottomLayout.setVisibility(View.GONE);

        } else {
            // calcRounding sets couponAmount before the remaining amount is worked out. The
            // remaining amount uses cardAmount before it is reset to zero. For example, a total of
            // 70, a deposit of 10, a card of 0 and a discount of 0.5 leave 59.5.
            calcRounding();
            cashAmount2 = totalAmount.subtract(deposit).subtract(cardAmount).subtract(couponAmount);
            cardAmount = BigDecimal.ZERO;
            // A remaining amount of exactly zero leaves the field empty rather than showing 0.00,
            // and the discount field is handled the same way.
            if (cashAmount2.compareTo(BigDecimal.ZERO) != 0) {
                discountInput.setText(cashAmount2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            } else {
                discountInput.setText("");
            }
            amountInput.setText(couponAmount.compareTo(BigDecimal.ZERO) != 0
                    ? couponAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()
                    : "");
        }


        // The customer's sklbid picks the settlement type; 0 keeps HHSKKH, and a code that
        // fromCode cannot map (null) also falls back to HHSKKH.
        SettlementType settlementType = SettlementType.HHSKKH;
        Row customerRow = SalesQueries.loadCustomerDetail(order.id).getRow(0);
        int tempPayType = customerRow.getInt(customerRow.table.getFieldIndex("sklbid"));
        if (tempPayType != 0) {
            settlementType = SettlementType.fromCode(tempPayType);
        }

        setPayMode(settlementType == null ? SettlementType.HHSKKH : settlementType);

        // 1 and 2 pick the matching radio button, anything else falls back to rbtn0
        if (AppConfig.getPrintNum() != null) {
            switch (ConvertUtils.toInt(AppConfig.getPrintNum())) {
                case 1:
                    cashRadio2.setChecked(true);
                    break;
                case 2:
                    cashRadio.setChecked(true);
                    break;
                default:
                    cardRadio.setChecked(true);
                    break;
            }
        } else {
            cardRadio.setChecked(true);
        }

        // Only the remark field gets the shared focus handling, and its focus changes then go to
        // onInputFocusChanged.
        attachFocusListeners(new EditText[]{remarkInput});

        remarkInput.setOnFocusChangeListener(this::onInputFocusChanged);

        amountView.setVisibility(UserSession.isSyncWifiOnly ? View.VISIBLE : View.GONE);

        // The company profile for the current account and the order's printBarcode flag are loaded
        // last, after all views are filled.
        settings = CompanyProfile.findById(UserSession.currentAccountId);
        hasCredit = order.printBarcode;
    }

    @Override
    public void checkDiscountAmount() {
        // Runs the base implementation through the UiThreadExecutor with no delay instead of
        // calling it directly here.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalFragment.super.checkDiscountAmount();
            }
        }, 0L);
    }

    /**
     * Like the other check overrides, this always posts the base method to the UI thread with no
     * delay, even when the caller is already on it, so the check runs after the current UI work
     * finishes.
     */
    @Override
    public void checkSwipeAmount() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalFragment.super.checkSwipeAmount();
            }
        }, 0L);
    }

    @Override
    public void checkCashAmount() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalFragment.super.checkCashAmount();
            }
        }, 0L);
    }

    /**
     * The base dialog is shown from the UI thread, as dialogs must be.
     */
    @Override
    public void showPztAppDialog() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                SalesTotalFragment.super.showPztAppDialog();
            }
        }, 0L);
    }

    @Override
    public void downloadData() {
        // Base work runs on the BackgroundExecutor. Any throwable goes to the default
        // uncaught-exception handler, so failures surface the same way as on other threads.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SalesTotalFragment.super.downloadData();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    /**
     * Called from the print button after isPrinting is set; the base print runs off the UI thread,
     * and any throwable goes to the default uncaught-exception handler.
     */
    @Override
    public void printInBackground() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SalesTotalFragment.super.printInBackground();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    /**
     * Submission runs off the UI thread the same way, so the base submitPayment must not touch
     * views directly.
     */
    @Override
    public void submitPayment() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SalesTotalFragment.super.submitPayment();
                } catch (Throwable ex) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
                }
            }
        });
    }

    /**
     * Installed as the current notifier during onCreate so this fragment's registration lands in
     * it, then fired from onViewCreated.
     */
    public final OnViewChangedNotifier eventBus = new OnViewChangedNotifier();

    @Override
    public <T extends View> T internalFindViewById(int i) {
        // Returns null once onDestroyView has cleared rootView, which is why every listener setup
        // in onViewChanged checks for null first.
        return rootView == null ? null : (T) rootView.findViewById(i);
    }

    /**
     * A view supplied by the base class is kept; only if it returns null is the sales-total layout
     * inflated, with attachToRoot false because the fragment manager adds the view to its
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_calculate_sales_total, container, false);
        }

        return rootView;
    }

    /**
     * The base teardown runs first; then every bound view field is cleared so the fragment holds
     * no views after its hierarchy is gone, and internalFindViewById returns null until
     * onCreateView runs again.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView = null;

        cashRadio = null;
        cashRadio2 = null;
        cardRadio = null;
        receivedLabel = null;
        balanceText = null;
        cardListLayout = null;
        remarkInput = null;
        amountView = null;
        amountInput = null;
        cashInput = null;
        discountInput = null;
        discountLabel = null;
        cashButton = null;
        creditLabel = null;
        cardPanel = null;
        paymentSpinner = null;
        bottomLayout = null;
        backButton = null;
        changeLabel = null;
        hintText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        {
            // this fragment's notifier is current only while the base class is being created
            OnViewChangedNotifier parent = OnViewChangedNotifier.replaceNotifier(eventBus);
            // Registering while eventBus is current ties onViewChanged to this fragment's notifier
            // rather than the one in use before.
            OnViewChangedNotifier.registerOnViewChangedListener(this);
            FragmentActivity context = getActivity();
            // The adapter is created before super.onCreate so that code running during the base
            // creation already sees it.
            adapter = new BoundItemAdapter(context, this);
            super.onCreate(savedInstanceState);
            // Restoring the previous notifier keeps later registrations elsewhere from landing in
            // this fragment's eventBus.
            OnViewChangedNotifier.replaceNotifier(parent);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The base class sees the view first, and then the notifier runs onViewChanged against it.
        super.onViewCreated(view, savedInstanceState);
        // Views are bound through this registration only after the hierarchy exists, so onViewChanged never
        // runs against a null rootView.
        eventBus.notifyViewChanged(this);
    }
}
