/*
 * Customer search screen built on SearchFragment. onCreate registers the fragment with its own
 * OnViewChangedNotifier, and onViewCreated fires that notifier, which runs onViewChanged.
 * onViewChanged finds the widgets, attaches click, item, text, scroll and layout listeners, and
 * loads this category's search history from the local database. A keyword that is typed in or
 * picked from history is saved to history, then either loads all customers (category "ygcx") or
 * runs a keyword query. The overrides push both of these, and loading selected items, onto
 * BackgroundExecutor. Submit passes the ids of the selected rows, plus the typed text, to the
 * target fragment and pops back.
 */
package app.customer.ui;

import java.util.List;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrilor.android.control.FlowLayout;

import androidx.fragment.app.FragmentActivity;

import app.data.Row;
import app.ui.dialog.ConfirmDialog;
import app.ui.dialog.VoiceInputDialog;
import app.util2.DbUtils;
import app.util2.UiHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * 客户搜索fragment
 */
public final class CustomerSearchFragment extends SearchFragment implements HasViews, OnViewChangedListener {
    /**
     * Rows chosen in the results. They are filled by the superclass loadSelectedItems and read by
     * the submit button, which does nothing while the list is empty.
     */
    public List<Row> selectedItems = new ArrayList<>();
    public List<Row> historyRows;
    /**
     * The delete frame's translationY when the view is bound, used as its resting offset. It is
     * copied to baseTranslationY so the scroll animation has a point to return to.
     */
    public float deleteFrameTranslationY;
    public Button deleteHistoryButton;
    public Button chooseSubmitButton;

    /**
     * Root view from onCreateView. internalFindViewById searches only under it, so every lookup
     * returns null before the view exists and after onDestroyView clears it.
     */
    public View contentView;
    /**
     * Per-instance notifier. onCreate installs it for the listener registration, and onViewCreated
     * fires it.
     */
    public final OnViewChangedNotifier onViewChangedNotifier = new OnViewChangedNotifier();

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Lookups go through internalFindViewById and return null for ids missing from the layout,
        // so each listener below is attached only when its view was found.
        searchEditText = (EditText) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.search_et_input);
        deleteImageView = (ImageView) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.search_iv_delete);
        resultList = (ListView) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.listView_search_result);
        this.historyListView = (ListView) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.listView_search_history);
        this.deleteHistoryButton = (Button) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.button_search_deleteHistory);
        hotFlowLayout = (FlowLayout) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.search_flowLayout_hot);
        hotTitleTextView = (TextView) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.search_title_hot);
        deleteFrame = (FrameLayout) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.framelayout_search_delete);
        this.micImageView = (ImageView) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.search_iv_mic);
        historyLayout = (RelativeLayout) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.rl_history_layout);
        resultLayout = (LinearLayout) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.ll_result_layout);
        chooseSubmitButton = (Button) hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.button_search_choose_submit);
        View backView = hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.image_search_back);
        View searchView = hasViews.internalFindViewById(com.ixrilor.fenxiao.R.id.text_search);
        ImageView deleteView = deleteImageView;
        if (deleteView != null) {
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerSearchFragment.this.searchEditText.setText("");
                }
            });
        }
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Back leaves the search screen through the activity's popFragment, with the
                    // same arguments that submit uses.
                    CustomerSearchFragment.this.activity.popFragment(false, null, true);
                }
            });
        }
        if (searchView != null) {
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchFragment fragment = CustomerSearchFragment.this;
                    // The trimmed input is stored in searchKeyword before it is tested, so "  abc
                    // " searches "abc", while input of only spaces becomes empty and shows a toast
                    // instead.
                    if (!(fragment.searchKeyword = fragment.searchEditText.getText().toString().trim()).isEmpty()) {
                        fragment.showResultView();
                        fragment.saveSearchHistory();
                        // The result view is shown and the keyword saved to history before loading
                        // starts. Category "ygcx" loads every customer item rather than filtering
                        // by the keyword, and both branches return at once because the overrides
                        // run the work in the background.
                        if (fragment.searchCategory.equals("ygcx")) {
                            fragment.loadAllCustomerItems();
                        } else {
                            fragment.queryByKeyword(fragment.searchKeyword);
                        }
                    } else {
                        UiHelper.showToast("\u60a8\u8fd8\u6ca1\u6709\u8f93\u5165\u4efb\u4f55\u5185\u5bb9");
                    }
                }
            });
        }
        Button submitButton = chooseSubmitButton;
        if (submitButton != null) {
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerSearchFragment fragment = CustomerSearchFragment.this;
                    // loadSelectedItems is overridden below to run on a background thread, so the
                    // superclass version is called directly and selectedItems is filled before it
                    // is read here.
                    CustomerSearchFragment.super.loadSelectedItems();
                    // With nothing selected the click has no effect and the screen stays open.
                    if (fragment.selectedItems.size() > 0) {
                        ArrayList<String> list = new ArrayList<>();
                        String content = fragment.searchEditText.getText().toString();
                        for (Row row : fragment.selectedItems) {
                            // Each id is read from the "id" column, found by name in the row's own
                            // table.
                            list.add(row.getString(row.table.getFieldIndex("id")));
                        }
                        // The target receives a Message with what 99999 and a Bundle holding "ids"
                        // and "strContent". strContent is the raw input, not trimmed as it is for
                        // searching. onPreLoad runs on the target before this fragment is popped.
                        Message message = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("ids", list);
                        bundle.putString("strContent", content);
                        message.setData(bundle);
                        message.what = 99999;
                        fragment.targetFragment.pendingData = message;
                        fragment.targetFragment.onPreLoad();
                        fragment.activity.popFragment(false, null, true);
                    }
                }
            });
        }
        Button deleteHistoryButton = this.deleteHistoryButton;
        if (deleteHistoryButton != null) {
            deleteHistoryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SearchFragment fragment = CustomerSearchFragment.this;
                    FragmentActivity activity = fragment.getActivity();
                    // The dialog hands its result straight to clearHistory, which decides from it
                    // whether to clear anything.
                    ConfirmDialog.ConfirmListener listener = result -> fragment.clearHistory(result);
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.title = "\u6e05\u7a7a\u641c\u7d22\u5386\u53f2";
                    dialog.message = "\u786e\u8ba4\u6e05\u7a7a\u641c\u7d22\u5386\u53f2\u5417\uff1f";
                    dialog.positiveText = "\u6e05\u7a7a";
                    dialog.negativeText = "\u53d6\u6d88";
                    dialog.setCancelable(true);
                    dialog.listener = listener;
                    dialog.setOnCancelListener(null);
                    dialog.customView = null;
                    dialog.cancelListener = null;
                    // The dialog can be dismissed by back or by touching outside it. No cancel or
                    // dismiss listeners are set, so such a dismissal runs nothing here.
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.dismissListener = null;
                    dialog.show();
                }
            });
        }
        ImageView micImageView = this.micImageView;
        if (micImageView != null) {
            micImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CustomerSearchFragment fragment = CustomerSearchFragment.this;
                    // Voice input opens only when requestAudioPermission returns true; otherwise
                    // the click does nothing.
                    if (fragment.activity.requestAudioPermission()) {
                        // The mic icon is switched to the speech_mic drawable before the dialog
                        // opens. SpeechDialogListener receives the recognised result.
                        fragment.micImageView.setImageBitmap(BitmapFactory.decodeResource(fragment.getResources(),
                                com.ixrilor.fenxiao.R.drawable.speech_mic));
                        VoiceInputDialog dialog = VoiceInputDialog.newInstance();
                        dialog.resultCallback = new SpeechDialogListener(fragment);
                        dialog.show(fragment.getChildFragmentManager(), "voice");
                    }
                }
            });
        }
        AdapterView<?> historyView = this.historyListView;
        if (historyView != null) {
            historyView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SearchFragment fragment = CustomerSearchFragment.this;
                    // The clicked position indexes directly into the history adapter's rows, and
                    // the keyword comes from the "GJZ" column. Unlike the search button, this path
                    // also writes the keyword into the input box.
                    Row row = fragment.historyAdapter.data.rows.get(position);
                    if (!(fragment.searchKeyword = row.getString(row.table.getFieldIndex("GJZ"))).isEmpty()) {
                        fragment.showResultView();
                        fragment.searchEditText.setText(fragment.searchKeyword);
                        fragment.saveSearchHistory();
                        if (fragment.searchCategory.equals("ygcx")) {
                            fragment.loadAllCustomerItems();
                        } else {
                            fragment.queryByKeyword(fragment.searchKeyword);
                        }
                    }
                }
            });
        }
        initEditTexts(searchEditText);
        // Loads history rows whose LX column contains the category, ranked by SYPL descending. For
        // category "ygcx" the pattern is "%ygcx%". The table is kept in historyTable and its rows
        // in historyRows.
        historyRows = (historyTable = DbUtils.query("select * from xs_searchHistory where LX like ? order by SYPL desc",
                new String[]{"%" + searchCategory + "%"}).getTable(0)).getRows();
        deleteFrameTranslationY = deleteFrame.getTranslationY();
        // The scroll, hot-word and voice listeners read these views under their own names.
        scrollTarget = deleteFrame;
        baseTranslationY = deleteFrameTranslationY;
        hotContainer = hotFlowLayout;
        hotTable = historyTable;
        // The hot-word count equals the number of history rows loaded for this category.
        hotCount = historyRows.size();
        historyList = historyListView;
        keywordInput = searchEditText;
        micIcon = micImageView;
        hotFlowLayout.getViewTreeObserver().addOnGlobalLayoutListener(new HotSearchLayoutListener(this));
        searchEditText.addTextChangedListener(new SearchInputWatcher(this));
        // Taps on search results go to this fragment's onItemClick.
        resultList.setOnItemClickListener(this::onItemClick);
        this.historyListView.setOnScrollListener(new ScrollAnimationListener(this));
    }

    @Override
    public void onCreate(Bundle bundle) {
        // replaceNotifier returns the notifier it displaces. Installing this fragment's notifier
        // first makes registerOnViewChangedListener attach to it, and the previous one is restored
        // after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        super.onCreate(bundle);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public CustomerSearchFragment() {
        new HashMap<>();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        View view = contentView;
        return view == null ? null : view.findViewById(id);
    }

    @Override
    public void queryByKeyword(String content) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomerSearchFragment.super.queryByKeyword(content);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadSelectedItems() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomerSearchFragment.super.loadSelectedItems();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void loadAllCustomerItems() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    CustomerSearchFragment.super.loadAllCustomerItems();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        // If the superclass supplies no view, fragment_customer_search is inflated without
        // attaching it to the container, as a fragment's view must be.
        if ((contentView = super.onCreateView(inflater, group, bundle)) == null) {
            contentView = inflater.inflate(com.ixrilor.fenxiao.R.layout.fragment_customer_search, group, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        // Clears every bound view after the superclass teardown so they are not held past the
        // view's life. A new view is bound again through onViewChanged.
        super.onDestroyView();
        contentView = null;
        searchEditText = null;
        deleteImageView = null;
        resultList = null;
        historyListView = null;
        deleteHistoryButton = null;
        hotFlowLayout = null;
        deleteFrame = null;
        micImageView = null;
        historyLayout = null;
        resultLayout = null;
        chooseSubmitButton = null;
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        // Must run after onCreateView has set contentView, because onViewChanged resolves every
        // view through internalFindViewById on it.
        onViewChangedNotifier.notifyViewChanged(this);
    }
}
