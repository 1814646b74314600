/*
 * Builds the cash-submission report screen: it finds its views, wires their listeners, applies the
 * print template settings and then loads the report. onCreate makes this fragment's own notifier
 * current, registers the fragment on it, and creates the printer helper and list adapter before
 * the base onCreate runs. onCreateView keeps the root view that internalFindViewById searches.
 * onViewCreated fires the notifier, which runs onViewChanged once the views exist. onDestroyView
 * clears the root and every bound view field, and printReport hands the base printing work to a
 * background task.
 */
package app.customer.ui;

import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.fenxiao.R;
import com.ixrilor.fenxiao.application.CurrentApplication;

import app.adapter.ContextBoundAdapter;
import app.config.AppConfig;
import app.config.UserSession;
import app.data.ResultSet;
import app.data.Row;
import app.data.Table;
import app.sales.SearchHistory;
import app.model.config.PrintSettings;
import app.main.client.settings.PrinterHelper;
import app.sales.query.SalesQueries;
import app.sales.query.SalesRepository;
import app.ui.dialog.CalendarPickerDialog;
import app.ui.dialog.DateShortcutDialog;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.CustomerAccountRow;
import app.util.bind.ValueHelper;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.PrefsUtils;
import app.util2.UiHelper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * The view fields assigned in onViewChanged, such as listView, searchEdit and showHcCheck, belong
 * to RefreshFragment; this class only binds them and clears them again in onDestroyView.
 */
public final class SubmitCashSearchFragment extends RefreshFragment implements HasViews, OnViewChangedListener {
  /**
   * Root of this fragment's layout; null before onCreateView and after onDestroyView, and
   * internalFindViewById returns null while it is null.
   */
  public View rootView;

  /**
   * Notifier that onCreate makes current while registering this fragment, and that onViewCreated
   * fires so onViewChanged runs against the new views.
   */
  public final OnViewChangedNotifier viewBinder = new OnViewChangedNotifier();

  /**
   * Raw type of the detail section in the print template; stays 0 when there is no template row,
   * no matching section or a parse failure, and is then copied into the profile's printAlsoDetail.
   */
  public int detailTemplateType;

  @Override
  public void onViewChanged(HasViews finder) {
    listView = finder.internalFindViewById(R.id.grid);
    tvDiscount = finder.internalFindViewById(R.id.lblYHJE);
    tvTotalSubmit = finder.internalFindViewById(R.id.lblSJJE);
    tvReceivable = finder.internalFindViewById(R.id.lblYSJE);
    tvTotalAccount = finder.internalFindViewById(R.id.lblXSJE);
    tvOrderAmount = finder.internalFindViewById(R.id.lblDHJE);
    tvBalance = finder.internalFindViewById(R.id.lblSYYE);
    tvPaidIn = finder.internalFindViewById(R.id.lblSKJE);
    tvPaidOut = finder.internalFindViewById(R.id.lblFKJE);
    tvCashCollected = finder.internalFindViewById(R.id.lblSwipeJE);
    tvFee = finder.internalFindViewById(R.id.lblSwipeFee);
    dateEdit = finder.internalFindViewById(R.id.dtpDate);
    startTimeEdit = finder.internalFindViewById(R.id.startTime);
    endTimeEdit = finder.internalFindViewById(R.id.endTime);
    layoutBody = finder.internalFindViewById(R.id.llHeader);
    tvRefundTransfer = finder.internalFindViewById(R.id.lblYTKZYS);
    tvPayTransfer = finder.internalFindViewById(R.id.lblFKZYS);
    showHcCheck = finder.internalFindViewById(R.id.chbHongChong);
    tvGoodsAmount = finder.internalFindViewById(R.id.lblHHJE);
    scrollView = finder.internalFindViewById(R.id.llEmpty);
    tvDepositCash = finder.internalFindViewById(R.id.lblYJXJ);
    tvDepositCard = finder.internalFindViewById(R.id.lblYJSK);
    headerLayout = finder.internalFindViewById(R.id.llCashCount);
    arrowIcon = finder.internalFindViewById(R.id.iv_jiantou);
    expandLayout = finder.internalFindViewById(R.id.ll_cash_count_detail);
    recyclerView = finder.internalFindViewById(R.id.delayBindRecyclerView);
    iconSearch = finder.internalFindViewById(R.id.iv_search);
    searchEdit = finder.internalFindViewById(R.id.search_et_input);
    iconClear = finder.internalFindViewById(R.id.search_iv_delete);
    progressHelper = finder.internalFindViewById(R.id.searchHotKeyView);
    panelLayout = finder.internalFindViewById(R.id.ll_search_layout);
    bottomLayout = finder.internalFindViewById(R.id.llUploadInfo);
    swipeRefresh = finder.internalFindViewById(R.id.ssrl);
    final View view = finder.internalFindViewById(R.id.itUpload);
    final View searchBackground = finder.internalFindViewById(R.id.ll_search_background_layout);
    final View speechButton = finder.internalFindViewById(R.id.tv_speech);
    final View printReportButton = finder.internalFindViewById(R.id.textView_print_cashReport);
    final View backButton = finder.internalFindViewById(R.id.textView_title_back);
    final CompoundButton compoundButton = finder.internalFindViewById(R.id.chbPrintdfcl);
    if (view != null) {
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          UploadDataFragment uploadFragment = UploadDataFragment.newInstance();
          SubmitCashSearchFragment.this.activity.showFragment(uploadFragment, true);
        }
      });
    }
    // The header and the arrow both call toggleExpandPanel, so tapping either one opens or closes
    // the same cash count panel.
    if (headerLayout != null) {
      headerLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment.this.toggleExpandPanel();
        }
      });
    }
    if (arrowIcon != null) {
      arrowIcon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment.this.toggleExpandPanel();
        }
      });
    }
    // The search icon opens the search box and also calls showLoading; tapping the background
    // behind the box calls hideLoading.
    if (iconSearch != null) {
      iconSearch.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          RefreshFragment base = SubmitCashSearchFragment.this;
          base.showSearchBox();
          base.showLoading();
        }
      });
    }
    if (searchBackground != null) {
      searchBackground.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment.this.hideLoading();
        }
      });
    }
    if (searchEdit != null) {
      searchEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment.this.showLoading();
        }
      });
    }
    // With text in the box, the keyword is recorded in search history under the key khcx_xj, the
    // box is cleared and the report is reloaded. With an empty box, the search field collapses
    // back to the icon.
    if (iconClear != null) {
      iconClear.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          RefreshFragment base = SubmitCashSearchFragment.this;
          if (ValueHelper.editTrimmedLength(base.searchEdit) > 0) {
            // remember the cleared keyword in the search history
            SearchHistory history = ValueHelper.createCounter(base.searchEdit, "khcx_xj");
            // If no history entry exists, a new row goes into xs_searchHistory with sypl set to
            // "1". Otherwise the use count of the existing entry is raised by 1.
            if (history == null) {
              UUID uuid = ValueHelper.currentUuid();
              String keyword = ValueHelper.trimmedChangedText(base.searchEdit);
              ContentValues values = new ContentValues();
              ValueHelper.putUuidValues(uuid, values, "id", "lx", "khcx_xj");
              ValueHelper.putValuesWithTime(values, "gjz", keyword, "gxsj");
              values.put("sypl", "1");
              DbUtils.insert("xs_searchHistory", values);
            } else {
              ValueHelper.setCounterSum(history.useCount, 1, history);
            }
            base.searchEdit.setText("");
            // queryString is cleared together with the text, so the reload runs with an empty
            // query.
            base.queryString = "";
            base.loadReport();
          } else {
            base.searchEdit.setVisibility(View.GONE);
            base.iconSearch.setVisibility(View.VISIBLE);
            base.iconClear.setVisibility(View.GONE);
            base.hideLoading();
          }
        }
      });
    }
    if (speechButton != null) {
      speechButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment fragment = SubmitCashSearchFragment.this;
          // The voice dialog opens only when record permission is granted. Recognised speech comes
          // back to this fragment through HostTitleListener.
          if (fragment.activity.hasRecordPermission()) {
            VoiceInputDialog dialog = VoiceInputDialog.newInstance();
            String[] listeningTexts = {"\u6211\u5728\u503e\u542c..."};
            String[] hintTexts = {"\u6211\u5728\u542c\uff0c\u8bd5\u7740\u8bf4...",
                "\u8bf7\u8bf4\u51fa\u95e8\u5e97\u7684\u540d\u79f0\uff0c\u5982..."};
            String[] exampleTexts = {"\u67d0\u67d0\u8d85\u5e02", "\u67d0\u67d0\u6279\u53d1\u8d85\u5e02"};
            dialog.listeningTexts = listeningTexts;
            dialog.hintTexts = hintTexts;
            dialog.exampleTexts = exampleTexts;
            dialog.resultListener = new HostTitleListener(fragment);
            dialog.showDialog(fragment.getChildFragmentManager(), "voice");
          }
        }
      });
    }
    if (printReportButton != null) {
      printReportButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment fragment = SubmitCashSearchFragment.this;
          // The printing flag ignores taps while a print is running; it is set before printReport
          // queues its background task.
          if (!fragment.printing) {
            // Printing is refused with a message only when the list is empty, all three totals
            // read exactly "0.00" and depositCash is zero. The totals are compared as formatted
            // strings, so another zero form such as "0" does not count as empty.
            if (fragment.listAdapter.getCount() == 0 && fragment.cashCollectedValue.equals("0.00")
                && fragment.totalAccountText.equals("0.00") && fragment.cardFeeText.equals("0.00")
                && fragment.depositCash.compareTo(BigDecimal.ZERO) == 0) {
              UiHelper.showMessage(fragment.activity, "\u6ca1\u6709\u6570\u636e\u53ef\u4f9b\u6253\u5370\u3002", new Object[0]);
            } else {
              fragment.printing = true;
              fragment.printReport();
            }
          }
        }
      });
    }
    if (dateEdit != null) {
      dateEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment fragment = SubmitCashSearchFragment.this;
          CalendarPickerDialog dialog = CalendarPickerDialog.newInstance();
          // The chosen date comes back through DatePickListener2; the dialog is shown on the
          // activity's fragment manager, not the child manager.
          dialog.dismissHandled = true;
          dialog.dateListener = new DatePickListener2(fragment);
          dialog.showDialog(fragment.activity.getSupportFragmentManager(), null);
        }
      });
    }
    if (startTimeEdit != null) {
      startTimeEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          RefreshFragment base = SubmitCashSearchFragment.this;
          // The picker starts from the current "HH:mm" text, so "08:30" splits into 8 and 30. The
          // last argument true makes it a 24-hour picker. The picked time goes to onStartTimeSet.
          String[] parts = base.startTimeEdit.getText().toString().split(":", -1);
          new TimePickerDialog(base.activity, (picker, hour, minute) -> base.onStartTimeSet(picker, hour, minute),
              Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
        }
      });
    }
    if (endTimeEdit != null) {
      endTimeEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          RefreshFragment base = SubmitCashSearchFragment.this;
          // Same seeding as the start time, from the end field's text; the picked time goes to
          // onEndTimeSet.
          String[] parts = base.endTimeEdit.getText().toString().split(":", -1);
          new TimePickerDialog(base.activity, (picker, hour, minute) -> base.onEndTimeSet(picker, hour, minute),
              Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
        }
      });
    }
    if (backButton != null) {
      backButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          SubmitCashSearchFragment.this.activity.closeFragment(true, "", true);
        }
      });
    }
    if (showHcCheck != null) {
      // The new state is saved through applySettings on the shared executor, away from the UI
      // thread. loadReport starts right after the save is queued, without waiting for it.
      showHcCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          RefreshFragment base = SubmitCashSearchFragment.this;
          boolean checked = base.showHcCheck.isChecked();
          CurrentApplication.executor.execute(() -> RefreshFragment.applySettings(checked));
          base.loadReport();
        }
      });
    }
    if (compoundButton != null) {
      compoundButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
          // The profile is written only when the new state differs from AppConfig's current value,
          // and only when a profile exists.
          if (AppConfig.isPrintDfclEnabled() != b) {
            PrintSettings settings = UserSession.getUserProfile();
            if (settings != null) {
              settings.printDfcl = b;
              UserSession.saveUserProfile(settings);
            }
          }
        }
      });
    }
    // Arrow rotations about the arrow's own centre: 0 to 180 degrees and back again, 100 ms each.
    // setFillAfter keeps the final angle after each animation ends.
    expandAnimation = new RotateAnimation(0.0F, 180.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    expandAnimation.setDuration(100L);
    expandAnimation.setFillAfter(true);
    collapseAnimation = new RotateAnimation(180.0F, 0.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    collapseAnimation.setDuration(100L);
    collapseAnimation.setFillAfter(true);
    // The report date starts as today each time the views are bound.
    dateEdit.setText(DateUtils.today());
    Context context = activity;
    // Builds a fixed header row: ten columns set to 14sp in the order_input colour, on a light
    // grey background, with no click handler. The row is added above the list and also given to
    // the adapter as headerRow.
    CustomerAccountRow row = CustomerAccountRow.createOrBind(context, null, null, false, 0);
    row.setBackgroundColor(context.getResources().getColor(R.color.light_gary_background));
    row.indexView.setTextSize(14.0F);
    row.indexView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.totalAmountView.setTextSize(14.0F);
    row.totalAmountView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.customerNameView.setTextSize(14.0F);
    row.customerNameView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.balanceView.setTextSize(14.0F);
    row.balanceView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.profitView.setTextSize(14.0F);
    row.profitView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.receivedView.setTextSize(14.0F);
    row.receivedView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.costView.setTextSize(14.0F);
    row.costView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.unreceivedView.setTextSize(14.0F);
    row.unreceivedView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.settledView.setTextSize(14.0F);
    row.settledView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.typeNameView.setTextSize(14.0F);
    row.typeNameView.setTextColor(ContextCompat.getColor(context, R.color.order_input));
    row.setOnClickListener(null);
    contentBinding = row;
    layoutBody.addView(row);
    listAdapter.headerRow = contentBinding;
    contentBinding.setOnTouchListener(new RefreshFragment.ForwardTouchListener());
    listView.setOnTouchListener(new RefreshFragment.ForwardTouchListener());
    // This runs after the listener is attached. If the stored rbShowHC value differs from the
    // box's current state, the listener fires: it saves the flag again and loads the report once
    // before the final loadReport below.
    showHcCheck.setChecked(PrefsUtils.getBoolean("rbShowHC", false));
    // scrollView is shown in place of the list whenever the adapter has no rows.
    listView.setEmptyView(scrollView);
    // read the report template; a malformed configuration keeps the defaults
    Table templates = SalesQueries.loadPrintModel(4);
    parseTemplate:
    {
      // The mbpz column holds a JSON array. Wrapping it as {"table": ...} lets ResultSet read it
      // as a table. Any parse error leaves the labelled block, so detailTemplateType and the three
      // show flags keep their earlier values.
      if (templates.getRowCount() > 0) {
        Row templateRow = templates.getRow(0);
        Table sections;
        try {
          sections = new ResultSet("{\"table\":" + templateRow.getString(templateRow.table.getFieldIndex("mbpz")) + "}").getTable(0);
        } catch (Exception e) {
          break parseTemplate;
        }
        // Sections are matched by their name column. The detail section keeps its raw type number;
        // the fee, stock and card sections only test whether their type equals 1.
        Row detailRow = sections.findRow("name", "\u5355\u636e\u660e\u7ec6");
        if (detailRow != null) {
          detailTemplateType = detailRow.getInt(detailRow.table.getFieldIndex("type"));
        }
        Row feeRow = sections.findRow("name", "\u8d39\u7528\u660e\u7ec6");
        if (feeRow != null) {
          showFeeDetail = feeRow.getInt(feeRow.table.getFieldIndex("type")) == 1;
        }
        Row stockRow = sections.findRow("name", "\u5e93\u5b58\u5408\u8ba1");
        if (stockRow != null) {
          showStockSummary = stockRow.getInt(stockRow.table.getFieldIndex("type")) == 1;
        }
        Row cardRow = sections.findRow("name", "\u5237\u5361\u660e\u7ec6");
        if (cardRow != null) {
          showCardDetail = cardRow.getInt(cardRow.table.getFieldIndex("type")) == 1;
        }
      }
    }
    // The detail type is saved to the user profile every time the views are bound, including the
    // default 0 when no template applied.
    int detailType = detailTemplateType;
    PrintSettings printSettings = UserSession.getUserProfile();
    if (printSettings != null) {
      printSettings.printAlsoDetail = detailType;
      UserSession.saveUserProfile(printSettings);
    }
    attachFocusListeners(new EditText[]{searchEdit});
    // The hot keys use the same key khcx_xj that the clear button writes into search history. A
    // tapped hot key is handled by TextUpdateListener2.
    progressHelper.setCommandKey("khcx_xj");
    progressHelper.setHotKeyClickListener(new TextUpdateListener2(this));
    // Typing reaches SearchTextWatcher6 only after 500 ms pass with no further change.
    EditTextDelayOnChanged delayEdit = searchEdit;
    SearchTextWatcher6 textListener = new SearchTextWatcher6(this);
    delayEdit.delayMillis = 500;
    delayEdit.delayListener = textListener;
    searchEdit.setOnFocusChangeListener(this::onSearchFocusChanged);
    // the upload info bar is only shown while there is data left to upload
    int visibility = 0;
    if (SalesRepository.countWarehouseDocs(UserSession.userId) <= 0
        && SalesQueries.getOrderSummary(UserSession.userId).getRowCount() <= 0
        && SalesQueries.getReceivableSummaries().getRowCount() <= 0) {
      // 8 is View.GONE and 0 is View.VISIBLE. The bar is hidden only when the warehouse document
      // count, the order summary rows and the receivable summary rows are all zero.
      visibility = 8;
    }
    bottomLayout.setVisibility(visibility);
    swipeRefresh.setOnPullRefreshListener(new RefreshListener5(this));
    // The first load runs only after every listener, the header row and the template flags are in
    // place.
    loadReport();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // replaceNotifier makes viewBinder current, so registerOnViewChangedListener adds this
    // fragment to it. The previous notifier is put back after super.onCreate. The printer helper
    // and adapter exist before the base onCreate runs.
    OnViewChangedNotifier lastViewBinder = OnViewChangedNotifier.replaceNotifier(viewBinder);
    printerService = new PrinterHelper(getActivity());
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    FragmentActivity bindingContext = getActivity();
    listAdapter = new ContextBoundAdapter(bindingContext, this);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(lastViewBinder);
  }

  public SubmitCashSearchFragment() {
    new HashMap<>();
  }

  @Override
  public <T extends View> T internalFindViewById(final int id) {
    if (rootView == null) {
      return null;
    }
    return rootView.findViewById(id);
  }

  @Override
  public void printReport() {
      BackgroundExecutor.Task task = new BackgroundExecutor.Task("", 0L, "") {
        @Override
        public void execute() {
          try {
            SubmitCashSearchFragment.super.printReport();
          } catch (Throwable e) {
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
          }
        }
      };

       BackgroundExecutor.execute(task);
   }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle readyToInject) {
    // The base class's view is used when it supplies one; otherwise fragment_submit_cash_search is
    // inflated without attaching it to parent. Either way it becomes the root for id lookups.
    rootView = super.onCreateView(inflater, parent, readyToInject);
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.fragment_submit_cash_search, parent, false);
    }
    return rootView;
  }

  @Override
  public void onDestroyView() {
    // Every view field is set to null so nothing keeps the destroyed layout alive. The next
    // onViewChanged binds them all again.
    super.onDestroyView();
    rootView = null;
    listView = null;
    tvDiscount = null;
    tvTotalSubmit = null;
    tvReceivable = null;
    tvTotalAccount = null;
    tvOrderAmount = null;
    tvBalance = null;
    tvPaidIn = null;
    tvPaidOut = null;
    tvCashCollected = null;
    tvFee = null;
    dateEdit = null;
    startTimeEdit = null;
    endTimeEdit = null;
    layoutBody = null;
    tvRefundTransfer = null;
    tvPayTransfer = null;
    showHcCheck = null;
    tvGoodsAmount = null;
    scrollView = null;
    tvDepositCash = null;
    tvDepositCard = null;
    headerLayout = null;
    arrowIcon = null;
    expandLayout = null;
    recyclerView = null;
    iconSearch = null;
    searchEdit = null;
    iconClear = null;
    progressHelper = null;
    panelLayout = null;
    bottomLayout = null;
    swipeRefresh = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // Notifying after the base call means onViewChanged runs while rootView is set, so its lookups
    // find the views.
    super.onViewCreated(view, savedInstanceState);
    viewBinder.notifyViewChanged(this);
  }
}
