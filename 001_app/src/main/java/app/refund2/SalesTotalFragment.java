/*
 * Builds the settlement screen for a sales return. onCreate installs a notifier so that
 * onViewCreated triggers onViewChanged, which binds widgets, wires click handlers, and loads the
 * customer balance and ticket-header choices. It then groups the bill rows by payment brand into
 * the table from getPpTable() and fills each brand row's amounts. Finally it shows the summed
 * return amount and refreshes the preview. submit runs the inherited submission on a background
 * executor, and onDestroyView clears every bound view reference.
 */
package app.refund2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;

import com.ixrilor.fenxiao.R;

import app.config.AppConfig;
import app.util2.TicketHeadStore;
import app.config.SettlementType;
import app.config.UserSession;
import app.data.Row;
import app.data.Table;
import app.sales.query.SalesQueries;
import app.ui.dialog.SingleChoiceDialog;
import app.util.bind.ValueHelper;
import app.util2.ConvertUtils;
import app.util2.GuidHelper;
import app.util2.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;


/**
 * 销售退货
 * 结算界面
 */
public final class SalesTotalFragment extends RefundToOrderFragment implements HasViews, OnViewChangedListener {

		/**
		 * Holds the OnViewChangedListener registered during onCreate; onViewCreated fires it with
		 * this fragment as the view finder.
		 */
		public final OnViewChangedNotifier eventRegistry = new OnViewChangedNotifier();
		/**
		 * Set by onCreateView and read by internalFindViewById; once onDestroyView nulls it, every
		 * lookup returns null.
		 */
		public View rootView;

		public SalesTotalFragment() {
				new HashMap<>();
		}

		@Override
		public void onViewChanged(HasViews viewFinder) {
				// Runs after onViewCreated, through eventRegistry, so each findViewById below sees
				// the inflated layout.
				radioOption2 = viewFinder.internalFindViewById(R.id.rbtn2);
				radioOption1 = viewFinder.internalFindViewById(R.id.rbtn1);
				radioNone = viewFinder.internalFindViewById(R.id.rbtn0);
				customerBalanceText = viewFinder.internalFindViewById(R.id.lblKHYE);
				labZJE = viewFinder.internalFindViewById(R.id.labZJE);
				remarkInput = viewFinder.internalFindViewById(R.id.txtBZ);
				feeTotalText = viewFinder.internalFindViewById(R.id.lblFYHJ);
				mTvkhmc = viewFinder.internalFindViewById(R.id.tvJSKH);
				mJskhLinearLayout = viewFinder.internalFindViewById(R.id.llJSKH);
				backButton = viewFinder.internalFindViewById(R.id.textView_title_back);
				previewText = viewFinder.internalFindViewById(R.id.tv_PrintInfo);
				defaultTitleText = viewFinder.internalFindViewById(R.id.txtMrpt);

				View miSubmit = viewFinder.internalFindViewById(R.id.miSubmit);

				if (defaultTitleText!=null) {
						defaultTitleText.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										SalesTotalFragment fragment = SalesTotalFragment.this;
										TitleSelectCallback callback = new TitleSelectCallback(fragment);
										// Cancelling goes to the parent's onDialogDismiss; the
										// dialog title says a cancel keeps the default header.
										DialogInterface.OnCancelListener cancelListener = RefundToOrderFragment::onDialogDismiss;
										SingleChoiceDialog dialog = new SingleChoiceDialog(fragment.activity);
										dialog.title = "小票票头(点击取消时使用默认选择)";
										dialog.items = fragment.titleList;
										dialog.setCancelable(true);
										// Preselects the index taken from the ticket-head store
										// further down, or the last value the callback stored.
										dialog.selectedIndex = fragment.selectedIndex;
										dialog.listener = callback;
										dialog.setOnCancelListener(cancelListener);
										dialog.show();
								}
						});
				}

				if (miSubmit!=null) {
						miSubmit.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										confirmSubmit();
								}
						});
				}

				if (backButton!=null) {
						backButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
										reloadData();
								}
						});
				}

				// The header names, the default header and selectedIndex all come from the shared
				// TicketHeadStore instance.
				titleList = TicketHeadStore.getInstance().getItemNames();
				selectedTitle = TicketHeadStore.getInstance().getDefaultTicketHeader();
				selectedIndex = TicketHeadStore.getInstance().getDefaultPrintCount();

				defaultTitleText.setText(String.format("默认票头：%s", selectedTitle));

				backButton.title.setText("结账打印");
				backButton.setSubtitle(customer.name);

				// When the customer's root id differs from its own id, the settlement-customer row
				// is shown with the root customer's khmc.
				java.util.UUID parent = SalesQueries.getRootCustomerId(customer.id);

				if (!parent.equals(customer.id))
				{
						mJskhLinearLayout.setVisibility(View.VISIBLE);
						Table customerInfo = SalesQueries.loadCustomerInfo(parent);
						// getRow(0) requires loadCustomerInfo to return at least one row for the
						// root customer.
						Row parentCustomer = customerInfo.getRow(0);
						ValueHelper.setViewFromField(parentCustomer.table, "khmc", parentCustomer, mTvkhmc);
				}

				// The balance is read for the root customer and rounded half-up to two places, for
				// example 12.345 becomes 12.35.
				amountTotal = SalesQueries.loadCustomerBalance(SalesQueries.getRootCustomerId(customer.id));
				BigDecimal balance = amountTotal.setScale(2, RoundingMode.HALF_UP);
				customerBalanceText.setText(String.format("客户余额:%1$s", balance));
				BigDecimal totalAmount = BigDecimal.ZERO;
				// Consignment types 2 and 3 add zero, type 4 subtracts its Amount, and any other
				// type adds it. For example, rows of 100 (type 1), 30 (type 4) and 50 (type 2)
				// give 100 - 30 + 0 = 70.
				for (Row row : billTable.rows) {
						int consignmentType = row.getInt(row.table.getFieldIndex("ConsignmentType"));
						BigDecimal sale;

						if (consignmentType == 3 || consignmentType == 2) {
								sale = BigDecimal.ZERO;
						} else {
								if (consignmentType == 4) {
										sale = row.getDecimal(row.table.getFieldIndex("Amount"),2).multiply(BigDecimal.valueOf(-1L));
								} else {
										sale = row.getDecimal(row.table.getFieldIndex("Amount"),2);
								}
						}

						totalAmount = totalAmount.add(sale);
				}

				// Both fields start as this total. discount is written to the main-brand row's
				// ssje below, while amountPaid is replaced at the end by the brand-table sum.
				amountPaid = totalAmount;
				discount = totalAmount;
				// A print number of 1 or 2 picks radioOption1 or radioOption2; any other value, or
				// none, keeps radioNone.
				RadioButton jsbtn = radioNone;

				if (AppConfig.getPrintNum()!=null) {
						int skBz = ConvertUtils.toInt(AppConfig.getPrintNum());

						if (skBz==1) {
								jsbtn = radioOption1;
						} else if (skBz==2) {
								jsbtn = radioOption2;
						}
				}

				jsbtn.setChecked(true);
				attachFocusListeners(new EditText[]{remarkInput});
				remarkInput.setOnFocusChangeListener(this::onFocusChanged);
				// The fee total is visible only when isSyncWifiOnly is set, the same flag that
				// skips the main-brand row below.
				feeTotalText.setVisibility(UserSession.isSyncWifiOnly ? View.VISIBLE : View.GONE);

				// payType is fixed to HHSKKH, so the second loop further down is the one that
				// fills the brand rows.
				SettlementType payType = SettlementType.HHSKKH;
				// Clearing the table and cachedRow makes every run of onViewChanged rebuild the
				// brand rows from scratch.
				getPpTable().rows.clear();
				cachedRow = null;
				// mainBrand stays the empty GUID when isSyncWifiOnly is set, so no bill brand is
				// then marked as main.
				java.util.UUID mainBrand = GuidHelper.emptyGuid();
				Row row2 = null;

				if (!UserSession.isSyncWifiOnly) {
						row2 = SalesQueries.getMainBrand();
						mainBrand = row2.getUuid(row2.table.getFieldIndex("id"));
				}

				BigDecimal allCount = BigDecimal.ZERO;
				BigDecimal promoAmount = BigDecimal.ZERO;

				for (Row bill : billTable.rows) {
						// A bill row is skipped only when it has a non-empty PromotionId and its
						// saleType is 1202.
						if (bill.getUuid(bill.table.getFieldIndex("PromotionId")).compareTo(GuidHelper.emptyGuid()) == 0 || bill.getInt(bill.table.getFieldIndex("saleType")) != 1202) {
								java.util.UUID brandId = SalesQueries.getPaymentBrandId(bill.getUuid(bill.table.getFieldIndex("BrandId")));
								java.util.UUID wardId = UserSession.currentAccountId;
								BigDecimal balance1 = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(brandId, SalesQueries.getRootCustomerId(customer.id)), 2);
								String ppmc = SalesQueries.getBrandName(brandId);
								Row b1 = null;

								// Linear search for a brand row already created for this PPID, so
								// that each brand gets a single row.
								for (Row r2 : getPpTable().rows) {
										if (brandId.compareTo(r2.getUuid(r2.table.getFieldIndex("PPID"))) == 0) {
												b1 = r2;
												break;
										}
								}

								BigDecimal amount = bill.getDecimal(bill.table.getFieldIndex("Amount"),2);

								// The first bill of a brand creates its row with THJE equal to the
								// amount at two places and FHJE "0". The row is marked sfzhpp and
								// kept as cachedRow when the brand is the main brand.
								if (b1 == null) {
										b1 = getPpTable().newRow();
										b1.values[b1.table.getFieldIndex("PPMC")] = ppmc;
										b1.setDecimal("PPYE", balance1);
										b1.setInt("SYPPYE", 0);
										String zStr = amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
										b1.values[b1.table.getFieldIndex("THJE")] = zStr;
										b1.values[b1.table.getFieldIndex("FHJE")] = "0";
										b1.setInt("JE", 0);
										b1.setInt("YHJE", 0);
										b1.setInt("YSJE", 0);
										b1.setUuid("PPID", brandId);
										b1.setInt("DJLX", 4);
										b1.setInt("RowId", 0);
										b1.setBoolean("sfzhpp", mainBrand.equals(brandId));

										if (mainBrand.equals(brandId)) {
												cachedRow = b1;
										}

										getPpTable().addRow(b1);
								} else {
										// Later bills of the same brand add to THJE, for example
										// 20.00 then 15.50 gives "35.50".
										BigDecimal sumStr = ValueHelper.addFieldDecimal(b1.table, "thje", b1, -1, amount);
										String f = sumStr.setScale(2, RoundingMode.HALF_UP).toPlainString();
										b1.values[b1.table.getFieldIndex("THJE")] = f;
								}

								// allCount adds the raw Amount of every included bill, without the
								// consignment-type sign used for totalAmount.
								allCount = allCount.add(amount);
						}
				}

				// promoAmount is still zero here, so v1 is the negated return sum; for example, an
				// allCount of 35.50 gives -35.50, written to the main row's je.
				BigDecimal v1 = promoAmount.subtract(allCount);

				if (!UserSession.isSyncWifiOnly) {
						// When no bill used the main brand, a zero-amount main-brand row with DJLX
						// 1 is created. Otherwise the existing row is removed, so that the addRow
						// below puts it at the end of the table in both cases.
						if (cachedRow == null) {

								java.util.UUID wardId = UserSession.currentAccountId;
								BigDecimal balance11 = NumberUtils.scaleDecimal(SalesQueries.getPrepaidBalance(mainBrand, SalesQueries.getRootCustomerId(customer.id)), 2);
								String ppmc1 = row2.getString(row2.table.getFieldIndex("ppmc"));
								cachedRow = getPpTable().newRow();
								cachedRow.values[cachedRow.table.getFieldIndex("PPMC")] = ppmc1;
								cachedRow.setDecimal("PPYE", balance11);
								cachedRow.setInt("SYPPYE", 0);
								cachedRow.setInt("FHJE", 0);
								cachedRow.setInt("THJE", 0);
								cachedRow.setInt("JE", 0);
								cachedRow.setInt("YHJE", 0);
								cachedRow.setInt("YSJE", 0);
								cachedRow.setUuid("PPID", mainBrand);
								cachedRow.setInt("DJLX", 1);
								// RowId is taken from the row count before this row is added, plus
								// one.
								cachedRow.setInt("RowId", getPpTable().getRowCount() + 1);
								cachedRow.values[cachedRow.table.getFieldIndex("sfzhpp")] = "1";

						} else {
								getPpTable().rows.remove(cachedRow);
						}

						getPpTable().addRow(cachedRow);
						String newJe = v1.setScale(2, RoundingMode.HALF_UP).toPlainString();
						cachedRow.values[cachedRow.table.getFieldIndex("je")] = newJe;
						cachedRow.values[cachedRow.table.getFieldIndex("yhje")] = "0.00";
						String z = discount.setScale(2, RoundingMode.HALF_UP).toPlainString();
						// In the HHSKKH loop below, ssje is recomputed for every row, including
						// this one.
						cachedRow.values[cachedRow.table.getFieldIndex("ssje")] = z;
						cachedRow.setDecimal("SwipeFee", BigDecimal.ZERO);
						cachedRow.values[cachedRow.table.getFieldIndex("SwipeAmount")] = "0.00";

				}

				if (payType == SettlementType.YinSKKH) {

						for (Row ppRow : getPpTable().rows) {
								ppRow.values[ppRow.table.getFieldIndex("syppye")] = "0.00";
								ppRow.values[ppRow.table.getFieldIndex("ysje")] = "0.00";
								if (ppRow.getBoolean("sfzhpp") && !UserSession.isSyncWifiOnly) {
										continue;
								}
								BigDecimal fhJe = ppRow.getDecimal(ppRow.table.getFieldIndex("fhje"), -1);
								BigDecimal thJe = ValueHelper.subtractFieldDecimal(ppRow.table, "thje", ppRow, -1, fhJe).setScale(2, RoundingMode.HALF_UP);
								ppRow.values[ppRow.table.getFieldIndex("ssje")] = "0.00";
								String value = thJe.toPlainString();
								ppRow.values[ppRow.table.getFieldIndex("ysje")] = value;
						}
				} else {
						// Each row gets syppye and ysje set to "0.00" and ssje set to thje minus
						// fhje at two places. With FHJE at 0, ssje equals THJE, for example 35.50
						// - 0 = "35.50".
						for (Row row : getPpTable().rows) {
								row.values[row.table.getFieldIndex("syppye")] = "0.00";
								row.values[row.table.getFieldIndex("ysje")] = "0.00";

								BigDecimal fhje = row.getDecimal(row.table.getFieldIndex("fhje"), -1);
								BigDecimal ssje = ValueHelper.subtractFieldDecimal(row.table, "thje", row, -1, fhje).setScale(2, RoundingMode.HALF_UP);
								String ssjeStr = ssje.toPlainString();
								row.values[row.table.getFieldIndex("ssje")] = ssjeStr;
								row.values[row.table.getFieldIndex("ysje")] = "0.00";
						}
				}

				v1 = BigDecimal.ZERO;
				amountPaid = v1;

				// Sums thje over the brand rows left after excluding DJLX "3", starting from zero.
				for (Row ppRow : (ArrayList<Row>) (ArrayList) getPpTable().excludeRows("DJLX", (Object) "3")) {
						v1 = ValueHelper.sumDecimalWithField(ppRow.table, "thje", ppRow, -1, v1);
				}

				// The label shows the plain string of the sum, and loadPreview runs only after all
				// totals are set.
				amountPaid = v1;
				labZJE.setText(String.format("%1$s", v1.toPlainString()));
				loadPreview();

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {

				// Swapping in eventRegistry makes the registration below, and anything registered
				// during super.onCreate, land on this fragment's notifier. The previous notifier
				// is restored afterwards so other views are unaffected.
				OnViewChangedNotifier old = OnViewChangedNotifier.replaceNotifier(eventRegistry);

				OnViewChangedNotifier.registerOnViewChangedListener(this);

				super.onCreate(savedInstanceState);

				OnViewChangedNotifier.replaceNotifier(old);

		}

		/**
		 * Calls the parent's submit directly; calling submit here would reach the override and
		 * post the task again instead of doing the work.
		 */
		private  void superRunInBackground() {
				super.submit();

		}

		/**
		 * Static bridge so the anonymous background task can reach the private super call.
		 */
		public static void callSuperRunInBackground(SalesTotalFragment fragment){
				fragment.superRunInBackground();
		}

		@Override
		public <T extends View> T internalFindViewById(int childId) {
				return rootView == null ? null : rootView.findViewById(childId);
		}

		@Override
		public void submit() {
				// The task uses an empty id and serial and a zero delay, so it is queued to run at
				// once.
				BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

						@Override
						public void execute() {
								try {
										callSuperRunInBackground(SalesTotalFragment.this);
								} catch (Throwable error) {
										// Any failure in the submission is handed to the thread's
										// default uncaught-exception handler rather than
										// swallowed.
										Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
								}

						}

				});
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				// The parent's view is used when it supplies one; otherwise the return layout is
				// inflated without attaching it to the container.
				rootView = super.onCreateView(inflater, container, savedInstanceState);

				if (rootView == null) {
						rootView = inflater.inflate(R.layout.fragment_calculate_sales_total_tuihuo2dinghuo, container, false);
				}

				return rootView;
		}

		@Override
		public void onDestroyView() {
				// Nulling every bound view lets the destroyed view hierarchy be released while the
				// fragment instance lives on.
				super.onDestroyView();
				rootView = null;
				radioOption1 = null;
				radioOption2 = null;
				radioNone = null;
				customerBalanceText = null;
				labZJE = null;
				remarkInput = null;
				feeTotalText = null;
				mTvkhmc = null;
				mJskhLinearLayout = null;
				backButton = null;
				previewText = null;
				defaultTitleText = null;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				// Fires onViewChanged now that the view exists and rootView can resolve ids.
				eventRegistry.notifyViewChanged(this);
		}


}
