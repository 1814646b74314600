/*
 * Sales summary screen with a date range, five tabs with badges, a result list, and a search box
 * that has saved search history and voice input. onCreate creates the list adapter and registers
 * for view notification; onViewCreated then triggers onViewChanged, which binds the views, wires
 * the click handlers and sets the initial state. A committed search records its keyword in the
 * xs_searchHistory table before the summary is reloaded. Printing runs on a background executor,
 * and the dialogShowing flag keeps further taps from starting another print while it is set.
 */
package app.customer.ui;

import app.util.bind.ValueHelper;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrilor.android.control.EditTextDelayOnChanged;
import com.ixrilor.android.control.StatisticsQuantityView;
import com.ixrilor.fenxiao.R;

import app.adapter.SummaryAdapter;
import app.data.Table;
import app.sales.SearchHistory;
import app.ui.dialog.VoiceInputDialog;
import app.ui.list.BadgeView;
import app.ui.list.HotKeyView;
import app.util2.DateUtils;
import app.util2.DbUtils;
import app.util2.DimenUtil;

import d.t.JsonUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SaleSummaryFragment extends SalesSummaryFragment implements HasViews, OnViewChangedListener {

    @Override
    public void printSummary() {
        // Runs the inherited print on a worker thread; any Throwable is passed to the default
        // uncaught exception handler instead of being dropped.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    SaleSummaryFragment.super.printSummary();
                } catch (Throwable e) {Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);}
            }
        });
    }

    public View rootView;

    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    public SaleSummaryFragment() {
        new HashMap<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to inflating the sale summary layout when the superclass supplies no view.
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sale_summary, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Drops all bound views so the fragment keeps nothing of the destroyed hierarchy;
        // onViewChanged binds fresh ones.
        super.onDestroyView();
        rootView = null;
        listView = null;
        tabGroup = null;
        totalText = null;
        quantityView = null;
        scrollView = null;
        startDateText = null;
        endDateText = null;
        firstButton = null;
        secondButton = null;
        thirdButton = null;
        fourthButton = null;
        fifthButton = null;
        clearImage = null;
        searchEdit = null;
        searchIcon = null;
        loadingView = null;
        dataLayout = null;
    }

    @Override
    public <T extends View> T internalFindViewById(int idRes) {
        return rootView == null ? null : (T) rootView.findViewById(idRes);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier.notifyViewChanged(this);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        listView = (ListView) hasViews.internalFindViewById(R.id.lvList);
        tabGroup = (RadioGroup) hasViews.internalFindViewById(R.id.rgTab);
        totalText = (TextView) hasViews.internalFindViewById(R.id.tvAmount);
        quantityView = (StatisticsQuantityView) hasViews.internalFindViewById(R.id.statisticsQuantity);
        scrollView = (ScrollView) hasViews.internalFindViewById(R.id.llEmpty);
        startDateText = (TextView) hasViews.internalFindViewById(R.id.tvStart);
        endDateText = (TextView) hasViews.internalFindViewById(R.id.tvEnd);
        firstButton = (Button) hasViews.internalFindViewById(R.id.rb_order_);
        secondButton = (Button) hasViews.internalFindViewById(R.id.rbDealOrder_);
        thirdButton = (Button) hasViews.internalFindViewById(R.id.rbRepayOrder_);
        fourthButton = (Button) hasViews.internalFindViewById(R.id.rbSwapOrder_);
        fifthButton = (Button) hasViews.internalFindViewById(R.id.rbReturnOrder_);
        clearImage = (ImageView) hasViews.internalFindViewById(R.id.iv_search);
        searchEdit = (EditTextDelayOnChanged) hasViews.internalFindViewById(R.id.search_et_input);
        searchIcon = (ImageView) hasViews.internalFindViewById(R.id.search_iv_delete);
        loadingView = (HotKeyView) hasViews.internalFindViewById(R.id.searchHotKeyView);
        dataLayout = (ConstraintLayout) hasViews.internalFindViewById(R.id.ll_search_layout);
        View llSearchView = hasViews.internalFindViewById(R.id.ll_search_background_layout);
        View voiceSearchView = hasViews.internalFindViewById(R.id.tv_speech);
        View printView = hasViews.internalFindViewById(R.id.miPrint);
        View returnView = hasViews.internalFindViewById(R.id.textView_title_back);

        // Both date labels pass the tapped view to showDatePicker, so one method serves the start
        // and the end date.
        if (startDateText != null) {
            startDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(v);
                }
            });
        }
        if (endDateText != null) {
            endDateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDatePicker(v);
                }
            });
        }
        // clearImage (iv_search) opens the search UI by calling showSearch and then showContent.
        if (clearImage != null) {
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSearch();
                    showContent();
                }
            });
        }
        if (llSearchView != null) {
            llSearchView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideContent();
                }
            });
        }
        if (searchEdit != null) {
            searchEdit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showContent();
                }
            });
        }
        // searchIcon commits the search when the trimmed text is non-empty; otherwise it collapses
        // the search bar back to the clearImage button.
        if (searchIcon != null) {
            searchIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ValueHelper.editTrimmedLength(searchEdit) > 0) {
                        // Looks up an existing history entry for the typed keyword under the
                        // cpcx_xs tag. A null result means a new row is inserted; otherwise that
                        // entry's useCount is raised by 1.
                        SearchHistory counter = ValueHelper.createCounter(searchEdit, "cpcx_xs");
                        if (counter == null) {
                            UUID uuid = ValueHelper.currentUuid();
                            String searchValue = ValueHelper.trimmedChangedText(searchEdit);
                            // 执行插入操作
                            ContentValues values = new ContentValues();
                            ValueHelper.putUuidValues(uuid, values, "id", "lx", "cpcx_xs");
                            ValueHelper.putValuesWithTime(values, "gjz", searchValue, "gxsj");
                            values.put("sypl", "1");
                            DbUtils.insert("xs_searchHistory", values);
                        } else {
                            ValueHelper.setCounterSum(counter.useCount, 1, counter);
                        }
                        // Both the new-keyword and repeat-keyword paths end by emptying the box
                        // and reloading the summary.
                        searchEdit.setText("");
                        loadSummary();
                    } else {
                        // Empty input: hide the edit box and this icon, show clearImage again, and
                        // hide the content panel.
                        searchEdit.setVisibility(View.GONE);
                        clearImage.setVisibility(View.VISIBLE);
                        searchIcon.setVisibility(View.GONE);
                        hideContent();
                    }
                }
            });
        }
        if (voiceSearchView != null) {
            voiceSearchView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without record permission the voice dialog is not opened at all.
                    if(!activity.checkRecordPermission()){
                        return;
                    }
                    VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                    String[] words = {"我在倾听..."};
                    String[] descriptions = {"我在听，试着说...", "请说出产品名称，如..."};
                    String[] exceptions = {"某某酸奶", "某某薯片"};
                    dialog.listeningTexts = words;
                    dialog.hintTexts = descriptions;
                    dialog.exampleTexts = exceptions;
                    // The recognised text comes back through a TextResultListener bound to this
                    // fragment.
                    dialog.resultListener = new TextResultListener(SaleSummaryFragment.this);
                    dialog.showDialog(getChildFragmentManager(), "voice");
                }
            });
        }
        if (printView != null) {
            printView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A tap while dialogShowing is true starts no new print; printing can be
                    // triggered again only after the flag turns false.
                    if(!dialogShowing) {
                        dialogShowing = true;
                        printSummary();
                    }
                }
            });
        }
        if (returnView != null) {
            // 设置返回事件
            returnView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    reloadData();
                }
            });
        }

        // 界面初始化
        if (pendingData != null) {
            // With pendingData the range runs from the start of the month to today. The end is
            // formatted first, and only then is the same Calendar moved to day 1 for the start; on
            // the 17th this gives the 1st to the 17th. Reversing the two steps would put the 1st
            // into both fields.
            Calendar instance = Calendar.getInstance();
            instance.setTime(DateUtils.getToday());
            endDateText.setText(DateUtils.formatDate(instance.getTime()));
            instance.set(Calendar.DAY_OF_MONTH, 1);
            startDateText.setText(DateUtils.formatDate(instance.getTime()));
      } else {
            // Without pendingData the range is a single day: both ends are today.
            startDateText.setText(DateUtils.getTodayString());
            endDateText.setText(DateUtils.getTodayString());
        }

        // Five empty tables are added, the same count as the five tab buttons bound above.
        saleData.addTable(new Table());
        saleData.addTable(new Table());
        saleData.addTable(new Table());
        saleData.addTable(new Table());
        saleData.addTable(new Table());

        tabGroup.setOnCheckedChangeListener(this::onCheckedChanged);
        // scrollView (llEmpty) replaces the list on screen while the adapter has no rows.
        listView.setEmptyView(scrollView);
        listView.setAdapter(adapter);

        View[] sectionLayouts = {firstButton, secondButton, thirdButton, fourthButton, fifthButton};
        // The loop runs to sectionViews.length but indexes sectionLayouts, which has five entries,
        // so sectionViews must not be longer than five.
        for(int i = 0; i < sectionViews.length; i++) {
            sectionViews[i] = new BadgeView(getActivity(), sectionLayouts[i]);
            sectionViews[i].setBadgeBackgroundColor(getResources().getColor(R.color.orange_main));
            sectionViews[i].setTextSize(DimenUtil.getDimension(getActivity(), R.dimen.badge_size));
            sectionViews[i].setBadgePosition(6);
        }

        JsonUtil.checkTab(tabGroup, 0);

        attachFocusListeners(new EditText[]{searchEdit});
        // The hot-key view uses the same cpcx_xs tag as the search history, and its taps go to
        // StatusTextListener.
        loadingView.setCommandKey("cpcx_xs");
        loadingView.setHotKeyClickListener(new StatusTextListener(this));
        EditTextDelayOnChanged delayedEdit = searchEdit;
        // Text changes in searchEdit are handed to DelayedChangeListener with the delay set to 500
        // ms.
        DelayedChangeListener delayedChangeListener = new DelayedChangeListener(this);
        delayedEdit.delayMillis = 500;
        delayedEdit.delayListener = delayedChangeListener;

        searchEdit.setOnFocusChangeListener(this::onSearchFocusChange);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registers onViewChanged with this fragment's notifier during creation, then restores the
        // previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The adapter is created before super.onCreate and before onViewChanged attaches it to
        // listView.
        adapter = new SummaryAdapter(getActivity(), this);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
}
