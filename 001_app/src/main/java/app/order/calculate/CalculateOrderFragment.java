/*
 * Checkout screen that subclasses CheckoutFragment, binds its widgets, wires their listeners and
 * fills in the starting state of an order settlement. onCreate swaps in this fragment's own
 * view-change notifier so that its registration lands there. onCreateView keeps the root view, and
 * onViewCreated fires the notifier, which calls onViewChanged. onViewChanged looks up every widget
 * through internalFindViewById on that root. It then loads ticket defaults, the settlement
 * customer and balance, and the payment types, and sums the order amounts into the payable total.
 * The overridden work methods run the parent's code either on a background executor or on the main
 * thread, and onDestroyView drops every widget reference.
 */
package app.order.calculate;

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
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixrilor.android.control.BackButton;
import com.ixrilor.fenxiao.R;

import app.ui.dialog.SingleChoiceDialog;
import app.util2.ConvertUtils;
import app.util2.UiHelper;
import app.adapter.BoundItemAdapter;
import app.sales.query.SalesQueries;
import app.config.SettlementType;
import app.config.UserSession;
import app.config.AppConfig;
import app.data.Row;
import app.data.Table;
import app.util.bind.ValueHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;

/**
 * Checkout screen: binds the views of the parent fragment, shows the default
 * ticket header, the customer balance and the initial payment amounts, and runs
 * the parent's background and UI-thread work on the matching executors.
 */
public final class CalculateOrderFragment extends CheckoutFragment
	implements HasViews, OnViewChangedListener {
	/**
	 * Root returned from onCreateView; while it is null (before the view exists or after
	 * onDestroyView) every internalFindViewById lookup yields null.
	 */
	private View rootView;

	/**
	 * Notifier that holds this fragment as its only listener; it is active only during onCreate
	 * and is fired from onViewCreated.
	 */
	private final OnViewChangedNotifier   eventBus = new OnViewChangedNotifier();

	public CalculateOrderFragment() {
		new HashMap<>();
	}

	@Override
	public void onCreate(Bundle bundle) {
		// replaceNotifier hands back the notifier that was active before, and it is restored after
		// the parent's onCreate, so only this fragment's registration goes into eventBus.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(eventBus);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Built before the parent's onCreate, so the adapter already exists when onViewChanged
		// later gives it the payment-type table.
		paymentAdapter = new BoundItemAdapter(getActivity(), this);
		super.onCreate(bundle);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		return rootView == null ? null : rootView.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
		// The parent's view wins; only when it returns null is the layout inflated, with
		// attachToRoot false because the fragment manager attaches the returned view itself.
		if ((rootView = super.onCreateView(inflater, group, bundle)) == null) {
			rootView = inflater.inflate(R.layout.fragment_calculate_order, group, false);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The fragment can outlive its view, so every widget field is cleared; a later
		// onViewChanged re-binds them all against the next root.
		rootView = null;
		printCopiesGroup = null;
		rbSKJE = null;
		rbContinental = null;
		rbWeixin = null;
		hintView = null;
		totalAmountView = null;
		cardContainer = null;
		bzEdit = null;
		errorView = null;
		discountInput = null;
		cardInput = null;
		changeInput = null;
		settleCustomerText = null;
		settleCustomerLayout = null;
		payTypeSpinner = null;
		cardButton = null;
		paymentLayout = null;
		discountButton = null;
		backButton = null;
		titleView = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs only after rootView has been set, so the lookups in onViewChanged resolve against
		// the inflated layout.
		eventBus.notifyViewChanged(this);
	}

	//讲模型的值显示在界面上
	@Override
	public void onViewChanged(HasViews hasViews) {
		// Listener wiring below checks each view for null, but later steps use titleView,
		// backButton, settleCustomerLayout, payTypeSpinner and the inputs directly, so the layout
		// has to contain those ids.
		printCopiesGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rgTabP);
		rbSKJE = (RadioButton) hasViews.internalFindViewById(R.id.rbtn2);
		rbContinental = (RadioButton) hasViews.internalFindViewById(R.id.rbtn1);
		rbWeixin = (RadioButton) hasViews.internalFindViewById(R.id.rbtn0);
		hintView = (TextView) hasViews.internalFindViewById(R.id.lblKHYE);
		totalAmountView = (TextView) hasViews.internalFindViewById(R.id.labZJE);
		cardContainer = (LinearLayout) hasViews.internalFindViewById(R.id.grid);
		bzEdit = (EditText) hasViews.internalFindViewById(R.id.txtBZ);
		errorView = (TextView) hasViews.internalFindViewById(R.id.lblFYHJ);
		discountInput = (EditText) hasViews.internalFindViewById(R.id.txtYHJE);
		cardInput = (EditText) hasViews.internalFindViewById(R.id.txtSKJE);
		changeInput = (EditText) hasViews.internalFindViewById(R.id.txtSSJE);
		settleCustomerText = (TextView) hasViews.internalFindViewById(R.id.tvJSKH);
		settleCustomerLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llJSKH);
		payTypeSpinner = (Spinner) hasViews.internalFindViewById(R.id.spSKFS);
		cardButton = (TextView) hasViews.internalFindViewById(R.id.tvSKJE);
		paymentLayout = (LinearLayout) hasViews.internalFindViewById(R.id.llSK);
		discountButton = (TextView) hasViews.internalFindViewById(R.id.tvYHJE);
		backButton = (BackButton) hasViews.internalFindViewById(R.id.textView_title_back);
		titleView = (TextView) hasViews.internalFindViewById(R.id.txtMrpt);
		View submitView = hasViews.internalFindViewById(R.id.miSubmit);

		if (titleView != null) {
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog offers pendingCodes, preselects unusedCounter, and hands a pick
					// to AvatarPickerListener; cancelling goes to
					// CheckoutFragment.onDialogDismissed.
					CalculateOrderFragment fragment = CalculateOrderFragment.this;
					AvatarPickerListener choiceListener = new AvatarPickerListener(fragment);
					SingleChoiceDialog dialog = new SingleChoiceDialog(fragment.activity);
					dialog.title = "小票票头(点击取消时使用默认选择)";
					dialog.items = fragment.pendingCodes;
					dialog.setCancelable(true);
					dialog.selectedIndex = fragment.unusedCounter;
					dialog.listener = choiceListener;
					dialog.setOnCancelListener(CheckoutFragment::onDialogDismissed);
					dialog.show();
				}
			});
		}
		if (submitView != null) {
			submitView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckoutFragment fragment = CalculateOrderFragment.this;
					// ignore repeated taps while a submit is already running
					if (!UiHelper.isFastClick() && !fragment.submitting) {
						// The flag is set before the chain starts, so taps during the one-second
						// delay and the balance check are turned away by the test above.
						fragment.submitting = true;
						// BalanceChecker runs on a new thread, its result arrives 1000 ms later
						// on the main thread, and SubmitObserver receives it.
						Observable.create(new BalanceChecker(fragment)).delay(1000L, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new SubmitObserver(fragment));
					}
				}
			});
		}
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CalculateOrderFragment.this.activity.goBack();
				}
			});
		}
		if (payTypeSpinner != null) {
			payTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
					// The spinner position is passed through unchanged; -1 stands for no
					// selection.
					CalculateOrderFragment.this.onPayTypeSelected(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					CalculateOrderFragment.this.onPayTypeSelected(-1);
				}
			});
		}
		// Same view as discountInput, looked up again only to attach its watcher.
		TextView discountInputView = (TextView) hasViews.internalFindViewById(R.id.txtYHJE);
		if (discountInputView != null) {
			discountInputView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					CheckoutFragment fragment = CalculateOrderFragment.this;
					// Only text typed into the focused field triggers a recalculation; text set
					// from code into fields without focus does not start another recalculate.
					if (fragment.discountInput.hasFocus()) {
						// pendingCommand tells recalculate which of the three amount fields the
						// user edited.
						fragment.pendingCommand = "command_yhje_changed";
						fragment.recalculate();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {}
			});
		}
		TextView receivedInputView = (TextView) hasViews.internalFindViewById(R.id.txtSKJE);
		if (receivedInputView != null) {
			receivedInputView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					CheckoutFragment fragment = CalculateOrderFragment.this;
					if (fragment.cardInput.hasFocus()) {
						fragment.pendingCommand = "command_skje_changed";
						fragment.recalculate();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {}
			});
		}
		TextView changeInputView = (TextView) hasViews.internalFindViewById(R.id.txtSSJE);
		if (changeInputView != null) {
			changeInputView.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable editable) {
					CheckoutFragment fragment = CalculateOrderFragment.this;
					if (fragment.changeInput.hasFocus()) {
						fragment.pendingCommand = "command_ssje_changed";
						fragment.recalculate();
					}
				}

				@Override
				public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence text, int start, int before, int count) {}
			});
		}

		// Ticket defaults feed the header dialog: names as its items, the default header for the
		// title text, and the default print count as its preselected index.
		pendingCodes = ticketConfig.getItemNames();
		tempText = ticketConfig.getDefaultTicketHeader();
		unusedCounter = ticketConfig.getDefaultPrintCount();
		titleView.setText(String.format("默认票头：%s",tempText));

		backButton.title.setText("订还货结账");
		backButton.setSubtitle(UserSession.customerName);

		UUID clientId; //结算客户
		// The root customer is the settlement customer; when it differs from the current customer,
		// its khmc field is shown in the extra row.
		clientId=SalesQueries.getRootCustomerId(AppConfig.getCustomerId());

		//如果客户不相等，就显示 后台客户资料
		if(!clientId.equals(AppConfig.getCustomerId())){
			settleCustomerLayout.setVisibility(View.VISIBLE);
			// getRow(0) expects the detail query to return at least one row.
			Row customerRow = SalesQueries.loadCustomerDetail(clientId).getRow(0);
			ValueHelper.setViewFromField(customerRow.table, "khmc", customerRow, settleCustomerText);
		}

		//初始默认账户余额
		BigDecimal value = SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(AppConfig.getCustomerId()));
		// The root customer's balance is shown rounded half-up to two places, so 12.345 displays
		// as 12.35.
		hintView.setText(String.format("客户余额:%1$s", value.setScale(2, BigDecimal.ROUND_HALF_UP)));

		// pendingData has to hold a Table; anything else throws ClassCastException here.
		orderTable =(Table)pendingData;
		// Clears old child views so that running onViewChanged again does not stack them.
		if (cardContainer.getChildCount()>0) cardContainer.removeAllViews();

		// Levels 0, 1 and 2 give steps of 0.1, 1 and 10; any other level leaves roundingStep as it
		// was.
		switch (UserSession.customerLevel){
			case 0:
				roundingStep = BigDecimal.valueOf(0.1);
				break;
			case 1:
				roundingStep = BigDecimal.valueOf(1);
				break;
			case 2:
				roundingStep = BigDecimal.valueOf(10);
				break;
		}

		if (AppConfig.getPrintNum()!= null ){

			// Stored value 1 checks rbContinental and 2 checks rbSKJE; any other value, or no
			// stored value, checks rbWeixin.
			Integer indexPayType=ConvertUtils.toInt(AppConfig.getPrintNum());
			if(indexPayType==1){
				rbContinental.setChecked(true);
			}else if(indexPayType==2){
				rbSKJE.setChecked(true);
			}else {
				rbWeixin.setChecked(true);
			}

		}else {
			rbWeixin.setChecked(true);
		}

		//付款类型
		ArrayAdapter<String> sBonusAdapter = new ArrayAdapter<>(activity, R.layout.white_spinner_item,
			getResources().getStringArray(R.array.skfs_array));
		// The closed spinner uses the white item layout, and the open list uses the platform
		// dropdown layout.
		sBonusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		payTypeSpinner.setAdapter(sBonusAdapter);

		//表格中的支付方式
		Table  cardTable = SalesQueries.loadPaymentTypes();
		// Payment types are loaded into the adapter, and the notify call refreshes any list bound
		// to it.
		paymentAdapter.setDataTable(cardTable);
		paymentAdapter.notifyDataSetChanged();

		//遍历获得  所需的款项
		BigDecimal fu = BigDecimal.ZERO;
		// Adds the Amount field of each order row into fu at scale 2, starting from zero; an empty
		// order gives a payable total of zero.
		for (Row row : orderTable.rows) {
			fu = ValueHelper.sumDecimalWithField(row.table,"Amount",row,2,fu);
		}
		payableTotal =fu;
		// In this mode all three amounts are forced to zero and the payment section is hidden;
		// errorView is shown at the end for the same flag.
		if(UserSession.isSyncWifiOnly){
			changeAmount=BigDecimal.ZERO;
			cardAmount=BigDecimal.ZERO;
			discountAmount=BigDecimal.ZERO;
			paymentLayout.setVisibility(View.GONE);
		}else {
			// computeRounding runs first, and the subtraction then reads discountAmount, e.g.
			// payable 105.30 minus discount 0.30 gives a change amount of 105.00.
			computeRounding();
			changeAmount=payableTotal.subtract(discountAmount);
			cardAmount =BigDecimal.ZERO;
			// cardAmount is zero at this point, so a zero change amount leaves the field empty
			// instead of showing 0.00.
			if(changeAmount.compareTo(cardAmount)!=0){
				ValueHelper.setEditScaled(changeAmount, 2, 4,changeInput);
			}else{
				changeInput.setText("");
			}

			// A zero discount also shows as an empty field.
			if(discountAmount.compareTo(BigDecimal.ZERO)!=0){
				ValueHelper.setEditScaled(discountAmount, 2, 4,discountInput);
			}else{
				discountInput.setText("");
			}

		}

		//客户表
		SettlementType settlementType=SettlementType.HHSKKH;
		// The current customer's sklbid selects the settlement type; 0 keeps HHSKKH, and a null
		// from fromCode falls back to HHSKKH below.
		Row row = SalesQueries.loadCustomerDetail(AppConfig.getCustomerId()).getRow(0);
		int SettlementTypeID = row.getInt(row.table.getFieldIndex("sklbid"));
		if(SettlementTypeID!=0) {
			settlementType=SettlementType.fromCode(SettlementTypeID);
		}

		setPayType(settlementType == null ? SettlementType.HHSKKH : settlementType);
		// The remark field gets the shared focus listeners and starts with the order number.
		attachFocusListeners(new EditText[]{bzEdit});
		bzEdit.setText(orderNo);

		if (UserSession.isSyncWifiOnly){
			errorView.setVisibility(View.VISIBLE);
		}else {
			errorView.setVisibility(View.GONE);
		}

	}

	@Override
	public void confirmPayment() {
		// The parent's confirmPayment runs on the background executor, so this call returns at
		// once; a Throwable goes to the default uncaught-exception handler instead of being lost
		// in the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					CalculateOrderFragment.super.confirmPayment();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void downloadDataAndReload() {
		// Same background dispatch as confirmPayment, used for the parent's download and reload.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					CalculateOrderFragment.super.downloadDataAndReload();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void submitOrder() {
		// Submission also runs off the main thread, with failures sent to the default
		// uncaught-exception handler.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					CalculateOrderFragment.super.submitOrder();
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void onCardAmountChanged() {
		// Posts the parent's handler to the main thread with no delay, so background work can call
		// it and still touch the widgets.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CalculateOrderFragment.super.onCardAmountChanged();
			}
		}, 0L);
	}

	@Override
	public void onChangeAmountChanged() {
		// Same main-thread posting for the change-amount handler.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CalculateOrderFragment.super.onChangeAmountChanged();
			}
		}, 0L);
	}

	@Override
	public void onDiscountAmountChanged() {
		// Same main-thread posting for the discount-amount handler.
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				CalculateOrderFragment.super.onDiscountAmountChanged();
			}
		}, 0L);
	}
}
